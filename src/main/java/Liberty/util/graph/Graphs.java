package Liberty.util.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Searches and dominance computations on graphs and trees.
 */
public class Graphs {

    /**
     * Every node of the graph in reverse postorder of a depth-first search from the entry, so that
     * a node comes before the nodes it reaches other than along a back edge. Nodes that the entry
     * does not reach follow, searched in turn.
     */
    public static <N> List<N> dfsList(AbstractSingleEntryDirectedGraph<N, ?> graph) {
        List<N> roots = new ArrayList<N>();
        roots.add(graph.getEntry());
        roots.addAll(graph.getNodes());
        return reversePostorder(graph, roots);
    }

    /**
     * Searches from each root not yet seen and appends that search's reverse postorder.
     */
    static <N> List<N> reversePostorder(DirectedGraph<N, ?> graph, Collection<N> roots) {
        List<N> result = new ArrayList<N>();
        Set<N> visited = new HashSet<N>();
        for (N root : roots) {
            if (!visited.add(root)) {
                continue;
            }
            List<N> postorder = new ArrayList<N>();
            Deque<N> nodes = new ArrayDeque<N>();
            Deque<Iterator<N>> succs = new ArrayDeque<Iterator<N>>();
            nodes.push(root);
            succs.push(graph.getSuccessors(root).iterator());
            while (!nodes.isEmpty()) {
                if (succs.peek().hasNext()) {
                    N next = succs.peek().next();
                    if (visited.add(next)) {
                        nodes.push(next);
                        succs.push(graph.getSuccessors(next).iterator());
                    }
                } else {
                    postorder.add(nodes.pop());
                    succs.pop();
                }
            }
            Collections.reverse(postorder);
            result.addAll(postorder);
        }
        return result;
    }

    /**
     * The dominance frontier of every node: the nodes where its dominance ends. Nodes that the
     * entry does not reach have an empty frontier.
     */
    public static <N> Map<N, Set<N>> computeDominanceFrontiers(AbstractSingleEntryDirectedGraph<N, ?> graph,
                                                               SimpleTree<N> tree) {
        Map<N, Set<N>> frontiers = new HashMap<N, Set<N>>();
        List<N> bottomUp = new ArrayList<N>(reachable(tree, tree.getEntry()));
        Collections.reverse(bottomUp);
        for (N node : bottomUp) {
            Set<N> frontier = new HashSet<N>();
            for (N succ : graph.getSuccessors(node)) {
                if (!node.equals(tree.getParent(succ))) {
                    frontier.add(succ);
                }
            }
            for (N child : tree.getChildren(node)) {
                for (N w : frontiers.get(child)) {
                    if (!node.equals(tree.getParent(w))) {
                        frontier.add(w);
                    }
                }
            }
            frontiers.put(node, frontier);
        }
        for (N node : graph.getNodes()) {
            if (!frontiers.containsKey(node)) {
                frontiers.put(node, new HashSet<N>());
            }
        }
        return frontiers;
    }

    /**
     * node and every node below it in the tree, parents before their children.
     */
    public static <N> Set<N> reachable(SimpleTree<N> tree, N node) {
        Set<N> result = new LinkedHashSet<N>();
        Deque<N> stack = new ArrayDeque<N>();
        stack.push(node);
        while (!stack.isEmpty()) {
            N top = stack.pop();
            result.add(top);
            for (N child : tree.getChildren(top)) {
                stack.push(child);
            }
        }
        return result;
    }

    /**
     * Depth-first walk of the tree from its entry: procedure.run(parent, child) on entering each
     * node (a null parent for the entry) and procedure.run_pop(child) on leaving it.
     */
    public static <N> void dfs(SimpleTree<N> tree, BinaryProcedure2<? super N, ? super N> procedure) {
        Deque<N> nodes = new ArrayDeque<N>();
        Deque<Iterator<N>> children = new ArrayDeque<Iterator<N>>();
        N entry = tree.getEntry();
        procedure.run(null, entry);
        nodes.push(entry);
        children.push(tree.getChildren(entry).iterator());
        while (!nodes.isEmpty()) {
            if (children.peek().hasNext()) {
                N child = children.peek().next();
                procedure.run(nodes.peek(), child);
                nodes.push(child);
                children.push(tree.getChildren(child).iterator());
            } else {
                procedure.run_pop(nodes.pop());
                children.pop();
            }
        }
    }
}
