package Liberty.util.graph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A directed graph entered at one node. Subclasses give the nodes and the edges; an edge may lead
 * out of the graph, but successors and predecessors are always nodes of the graph.
 */
public abstract class AbstractSingleEntryDirectedGraph<N, E extends Graph.Edge<N>>
    implements DirectedGraph<N, E> {
    private N entry;

    public N getEntry() {
        return entry;
    }

    public void setEntry(N entry) {
        this.entry = entry;
    }

    public abstract Set<N> getNodes();

    public abstract Set<E> getEdges();

    /**
     * Walks the nodes in depth-first order from the entry (see Graphs.dfsList), so a node comes
     * after the nodes that reach it. remove() takes a node out of this walk only.
     */
    public Iterator<N> nodeIterator() {
        return Graphs.dfsList(this).iterator();
    }

    public Iterator<E> edgeIterator() {
        return getEdges().iterator();
    }

    public Set<N> getSuccessors(N node) {
        return ends(getSuccEdges(node), true);
    }

    public Set<N> getPredecessors(N node) {
        return ends(getPredEdges(node), false);
    }

    private Set<N> ends(Set<E> edges, boolean dest) {
        Set<N> nodes = getNodes();
        Set<N> result = new HashSet<N>();
        for (E edge : edges) {
            N end = dest ? edge.getDest() : edge.getSource();
            if (nodes.contains(end)) {
                result.add(end);
            }
        }
        return result;
    }
}
