/*
 * Builds the immediate-dominator tree of a single-entry graph. Nodes reached from the entry are
 * numbered by their reverse-postorder position, and a dominator map that starts with the entry as
 * its own dominator is refined pass by pass until no entry changes. The map is then turned into a
 * SimpleTree rooted at the entry, so nodes the entry does not reach get no place in the tree.
 */
package Liberty.util.graph;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dominators of a single-entry graph.
 */
public class Dominator {

    /**
     * Computes the immediate-dominator tree of the nodes reached from the entry, after Cooper,
     * Harvey and Kennedy: each node's dominator is the meet of its processed predecessors, walked
     * in reverse postorder until nothing changes.
     */
    public static <N> SimpleTree<N> computeDominators(AbstractSingleEntryDirectedGraph<N, ?> graph) {
        N entry = graph.getEntry();
        List<N> order = Graphs.reversePostorder(graph, Collections.singletonList(entry));
        Map<N, Integer> number = new HashMap<N, Integer>();
        for (int i = 0; i < order.size(); i++) {
            number.put(order.get(i), i);
        }
        Map<N, N> idom = new HashMap<N, N>();
        idom.put(entry, entry);
        boolean changed = true;
        while (changed) {
            changed = false;
            // The search starts at the entry, so it is first in order; skipping index 0 keeps the
            // entry's self-entry fixed.
            for (N node : order.subList(1, order.size())) {
                N newIdom = null;
                for (N pred : graph.getPredecessors(node)) {
                    // Predecessors without a dominator yet, either unreached or later in the first
                    // pass, are left out of the meet.
                    if (!idom.containsKey(pred)) {
                        continue;
                    }
                    newIdom = newIdom == null ? pred : intersect(pred, newIdom, idom, number);
                }
                if (!newIdom.equals(idom.get(node))) {
                    idom.put(node, newIdom);
                    changed = true;
                }
            }
        }
        SimpleTree<N> tree = new SimpleTree<N>(entry);
        for (N node : order.subList(1, order.size())) {
            tree.addChild(idom.get(node), node);
        }
        return tree;
    }

    private static <N> N intersect(N a, N b, Map<N, N> idom, Map<N, Integer> number) {
        while (!a.equals(b)) {
            while (number.get(a) > number.get(b)) {
                a = idom.get(a);
            }
            while (number.get(b) > number.get(a)) {
                b = idom.get(b);
            }
        }
        return a;
    }
}
