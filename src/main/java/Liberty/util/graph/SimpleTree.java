package Liberty.util.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.functor.BinaryProcedure;

/**
 * A tree rooted at its entry, each node with one parent.
 */
public class SimpleTree<N> {
    private final N entry;
    private final Map<N, N> parents = new HashMap<N, N>();
    private final Map<N, List<N>> children = new HashMap<N, List<N>>();

    public SimpleTree(N entry) {
        this.entry = entry;
    }

    public N getEntry() {
        return entry;
    }

    public void addChild(N parent, N child) {
        parents.put(child, parent);
        List<N> list = children.get(parent);
        if (list == null) {
            list = new ArrayList<N>();
            children.put(parent, list);
        }
        list.add(child);
    }

    /**
     * The parent of node, or null for the entry and for a node not in the tree.
     */
    public N getParent(N node) {
        return parents.get(node);
    }

    public List<N> getChildren(N node) {
        List<N> list = children.get(node);
        return list == null ? Collections.<N>emptyList() : Collections.unmodifiableList(list);
    }

    /**
     * Runs procedure on (parent, child) for start and each node below it, every parent before its
     * children. start comes with a null parent.
     */
    public void visit(BinaryProcedure<? super N, ? super N> procedure, N start,
                      Graph.Search search, DirectedGraph.Direction direction) {
        Deque<N> stack = new ArrayDeque<N>();
        procedure.run(null, start);
        stack.push(start);
        while (!stack.isEmpty()) {
            N parent = stack.pop();
            for (N child : getChildren(parent)) {
                procedure.run(parent, child);
                stack.push(child);
            }
        }
    }
}
