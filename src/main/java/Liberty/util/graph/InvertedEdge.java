package Liberty.util.graph;

/**
 * An edge seen in reverse: its source is the wrapped edge's destination and its destination the
 * wrapped edge's source.
 */
public class InvertedEdge<N, E extends Graph.Edge<N>> implements Graph.Edge<N> {
    private final E edge;

    public InvertedEdge(E edge) {
        this.edge = edge;
    }

    public N getSource() {
        return edge.getDest();
    }

    public N getDest() {
        return edge.getSource();
    }

    public boolean equals(Object obj) {
        return obj instanceof InvertedEdge && edge.equals(((InvertedEdge<?, ?>) obj).edge);
    }

    public int hashCode() {
        return edge.hashCode();
    }
}
