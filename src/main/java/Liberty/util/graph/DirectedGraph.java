package Liberty.util.graph;

import java.util.Set;

/**
 * A graph whose edges lead from their source to their destination.
 */
public interface DirectedGraph<N, E extends Graph.Edge<N>> extends Graph<N, E> {

    /**
     * The way a walk follows the edges.
     */
    enum Direction { SUCC }

    Set<N> getSuccessors(N node);

    Set<N> getPredecessors(N node);

    Set<E> getSuccEdges(N node);

    Set<E> getPredEdges(N node);
}
