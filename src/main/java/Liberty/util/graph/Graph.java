package Liberty.util.graph;

import java.util.Iterator;

/**
 * A graph of nodes N joined by edges E.
 */
public interface Graph<N, E extends Graph.Edge<N>> {

    /**
     * An edge from a source node to a destination node.
     */
    interface Edge<N> {
        N getSource();
        N getDest();
    }

    /**
     * An edge that holds its two ends. Edges with equal ends are equal.
     */
    class SimpleEdge<N> implements Edge<N> {
        protected N src;
        protected N dst;

        public SimpleEdge(N src, N dst) {
            this.src = src;
            this.dst = dst;
        }

        public N getSource() {
            return src;
        }

        public N getDest() {
            return dst;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof SimpleEdge)) {
                return false;
            }
            SimpleEdge<?> edge = (SimpleEdge<?>) obj;
            return java.util.Objects.equals(src, edge.src) && java.util.Objects.equals(dst, edge.dst);
        }

        public int hashCode() {
            return java.util.Objects.hash(src, dst);
        }
    }

    /**
     * The order in which a search visits the nodes.
     */
    enum Search { DFS }

    Iterator<N> nodeIterator();

    Iterator<E> edgeIterator();
}
