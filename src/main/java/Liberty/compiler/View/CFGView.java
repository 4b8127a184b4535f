/*
 * Presents the Code nodes of one type under a container as a single-entry directed graph whose
 * edges are the nodes' own control edges, so graph algorithms can run over it without copying.
 * Nodes and edges are read live from the container and nodes on each call. For ControlBlock views,
 * computeDomSet and computePdomSet run the shared dominator algorithm, then walk the resulting
 * immediate-dominator tree with DomCompute to build each block's full dominator set and attach it
 * to the block. The post-dominator pass does the same over an InvertedCFGView of the same
 * container.
 */
package Liberty.compiler.View;

import Liberty.compiler.Extension.DominatorSet;
import Liberty.compiler.Extension.PostDominatorSet;
import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.CodeContainer;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.ControlEdge;
import Liberty.compiler.IR.Module;
import Liberty.util.graph.AbstractSingleEntryDirectedGraph;
import Liberty.util.graph.DirectedGraph;
import Liberty.util.graph.Dominator;
import Liberty.util.graph.Graph;
import Liberty.util.graph.SimpleTree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.functor.BinaryProcedure;

/**
 * This view allows a private view on the CFG.
 */
public class CFGView<Kind extends Code>
    extends AbstractSingleEntryDirectedGraph<Kind, ControlEdge<Kind>>
    implements ViewInterface {
  /**
   * Class filter passed to every container and edge query, so only nodes and edges of this kind
   * are seen.
   */
  private Class<Kind> type;
  private CodeContainer container;

    /**
     * Rejects an empty container, or a start node that is not one of its descendants of the given
     * type, by throwing ViewError before any field is set.
     */
    public CFGView(Class<Kind> type, CodeContainer cont, Kind start) {

        if (cont.isEmpty()) {
      throw new ViewError("CFGView is empty");
    }

    if (cont.getDescendants(type).contains(start) == false) {
      throw new ViewError("Start node not in given container");
    }

    this.container = cont;
    this.type = type;
    this.setEntry(start);
  }

  /**
   * This constructor assumes the entry to be the first code node.
   */
  public CFGView(Class<Kind> type, CodeContainer container) {
    this(type, container, container.getFirstDescendant(type));
  }

    //================================================= DirectedGraph methods =====

  Set<Kind> getEntries() {
    HashSet<Kind> result = new HashSet<Kind>();

    return result;
  }

  Set<Kind> getExits() {
    HashSet<Kind> result = new HashSet<Kind>();

    return result;
  }

    /**
     * Edges come straight from the node, filtered by the view's type; the view keeps no edge state
     * of its own.
     */
    public Set<ControlEdge<Kind>> getPredEdges(Kind code) {
    return code.getInEdges(type);
  }

    public Set<ControlEdge<Kind>> getSuccEdges(Kind code) {
    return code.getOutEdges(type);
  }

    /**
     * Queried from the container on every call, so later changes to the container show up in the
     * graph.
     */
    public Set<Kind> getNodes() {
    return container.getDescendants(type);
  }

    /**
     * Each edge is an out-edge of its source node, so gathering the successor edges of every node
     * yields every edge whose source is in the view, and the HashSet drops repeats.
     */
    public Set<ControlEdge<Kind>> getEdges() {
    HashSet<ControlEdge<Kind>> set = new HashSet<ControlEdge<Kind>>();
    Iterator<Kind>             nodeIter = nodeIterator();
      while (nodeIter.hasNext()) {
        Kind node = nodeIter.next();

      set.addAll(getSuccEdges(node));
    }

    return set;
  }

    @Override
    public Iterator<ControlEdge<Kind>> edgeIterator() {
    // Builds a fresh edge set on each call, which costs a full pass over all nodes.
    return getEdges().iterator();
  }

  /**
   * Implements a nice and human-readable toString method.
   * @return a string describing this graph
   */
  @Override
  public String toString() {
    // Output is one line per node: the node label, an arrow, then each successor label preceded by
    // two spaces.
    StringBuffer      result = new StringBuffer("Nodes: (in no particular order)");
    Iterator<Kind>    nodeIter = nodeIterator();
      while (nodeIter.hasNext()) {
        Kind node = nodeIter.next();

      result.append("\n" + node.getLabel() + " -> ");

      Iterator<Kind> neighbors = getSuccessors(node).iterator();

        while (neighbors.hasNext()) {
        result.append("  " + (neighbors.next()).getLabel());
      }
    }

    return result.toString();
  }

  // get the corresponding module and return it.. assuming one module perfunction
  public Module getModule() {
    // The module is read from the entry node alone.
    return getEntry().getModule();
  }

    /**
     * A helper class used to compute dominator sets.
     */
    public static final class DomCompute implements BinaryProcedure {
        /**
         * Maps each visited block to its full dominator set; each block owns its own HashSet.
         */
        HashMap<ControlBlock, Set<ControlBlock>> domMap;
        /**
         * Maps each visited block to the parent it was visited under, its immediate dominator; a
         * null parent is stored as null.
         */
        HashMap<ControlBlock, ControlBlock>      idomMap = new HashMap<ControlBlock, ControlBlock>();

        public DomCompute() {
            super();
            domMap = new HashMap<ControlBlock, Set<ControlBlock>>();
        }

        /**
         * The parent must already have been passed in as a child, or its set lookup yields null
         * and addAll fails, so the visit must reach parents first, as a DFS from the tree entry
         * does. For a chain A, B, C the calls (null,A), (A,B), (B,C) give A {A}, B {B,A} and C
         * {C,B,A}.
         */
        public void run(Object parent, Object child) {
            Set<ControlBlock> domSet;

            // A child seen again reuses its existing set instead of starting afresh.
            if ((domSet = domMap.get(child)) == null) {
                domSet = new HashSet<ControlBlock>();
                domMap.put(ControlBlock.class.cast(child), domSet);
            }

            // add child as a domset member
            domSet.add(ControlBlock.class.cast(child));

            // set idom
            idomMap.put(ControlBlock.class.cast(child), ControlBlock.class.cast(parent));

            // union of child's dom set with parent's dom set
            if (parent != null) {
                domSet.addAll(domMap.get(ControlBlock.class.cast(parent)));
            }
        }

        public HashMap<ControlBlock, Set<ControlBlock>> getDomSets() {
            return domMap;
        }

        public ControlBlock getIdom(ControlBlock c) {
            return idomMap.get(c);
        }
    }

    /**
     * Calculates the dominators set for all nodes in the CFG.
     * @throws RuntimeException if this view is not on a CFG
     */
    public void computeDomSet() {
        // Compares Class objects by identity, so a view typed by a subclass of ControlBlock is
        // also rejected.
        if (type != ControlBlock.class) {
            throw new RuntimeException("computeDomSet is valid only in ControlBlock");
        }

        SimpleTree<Kind> idomTree = Dominator.computeDominators(this);
        DomCompute       bp = new DomCompute();

        // Walks the immediate-dominator tree from its entry, so each block's parent is its
        // immediate dominator and its dominator set is the union of blocks on its path to the
        // root.
        idomTree.visit(bp, idomTree.getEntry(), Graph.Search.DFS, DirectedGraph.Direction.SUCC);

       HashMap<ControlBlock, Set<ControlBlock>> domMap = bp.getDomSets();


        // Only blocks reached in the tree walk get a DominatorSet; the raw iterator is why the
        // unchecked cast below is needed.
        for (Iterator iterator = domMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<ControlBlock, Set<ControlBlock>> entry = (Map.Entry<ControlBlock, Set<ControlBlock>>) iterator.next();

            DominatorSet ds = new DominatorSet(bp.getIdom(entry.getKey()), entry.getValue());

            entry.getKey().setDominators(ds);
        }
    }

    /**
     * Calculates the post-dominators set for all nodes in the CFG.
     * @throws RuntimeException if this view is not on a CFG
     */
    public void computePdomSet() {
        if (type != ControlBlock.class) {
            throw new RuntimeException("computePdomSet is valid only in ControlBlock");
        }

        // Built on the same container but entered at its last ControlBlock rather than at this
        // view's entry; dominators over the reversed edges are the post-dominators of the original
        // graph.
        InvertedCFGView<ControlBlock> invertedView = new InvertedCFGView<ControlBlock>(ControlBlock.class, container);
        SimpleTree<ControlBlock>      idomTree = Dominator.computeDominators(invertedView);
        DomCompute                    bp = new DomCompute();

        idomTree.visit(bp, idomTree.getEntry(), Graph.Search.DFS, DirectedGraph.Direction.SUCC);

       HashMap<ControlBlock, Set<ControlBlock>> domMap = bp.getDomSets();


        for (Iterator iterator = domMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<ControlBlock, Set<ControlBlock>> entry = (Map.Entry<ControlBlock, Set<ControlBlock>>) iterator.next();

            PostDominatorSet ds = new PostDominatorSet(bp.getIdom(entry.getKey()),entry.getValue());

            entry.getKey().setPostDominators(ds);
        }
    }


}
