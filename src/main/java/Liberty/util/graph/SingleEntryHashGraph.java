/*
 * Keeps a single-entry graph in hash maps from each node to its outgoing and incoming edge sets,
 * plus one set of all edges. A node exists once it is a key of the successor map.
 */
package Liberty.util.graph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A single-entry graph built by adding its nodes and edges, kept in hash sets.
 */
public class SingleEntryHashGraph<N, E extends Graph.Edge<N>>
    extends AbstractSingleEntryDirectedGraph<N, E> {
    private final Map<N, Set<E>> succEdges = new HashMap<N, Set<E>>();
    private final Map<N, Set<E>> predEdges = new HashMap<N, Set<E>>();
    private final Set<E> edges = new HashSet<E>();

    public SingleEntryHashGraph(N entry) {
        setEntry(entry);
        // The entry is made a node at once, so it counts even before any edge touches it.
        addNode(entry);
    }

    public void addNode(N node) {
        if (!succEdges.containsKey(node)) {
            succEdges.put(node, new HashSet<E>());
            predEdges.put(node, new HashSet<E>());
        }
    }

    /**
     * Adds the edge, and its ends as nodes.
     */
    public void addEdge(E edge) {
        // Both ends are registered first, so the two get calls below find a set.
        addNode(edge.getSource());
        addNode(edge.getDest());
        edges.add(edge);
        succEdges.get(edge.getSource()).add(edge);
        predEdges.get(edge.getDest()).add(edge);
    }

    public Set<N> getNodes() {
        return succEdges.keySet();
    }

    public Set<E> getEdges() {
        return edges;
    }

    public Set<E> getSuccEdges(N node) {
        return succEdges.get(node);
    }

    public Set<E> getPredEdges(N node) {
        return predEdges.get(node);
    }
}
