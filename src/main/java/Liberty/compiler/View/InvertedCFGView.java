/*
 * Presents a set of code nodes as a control-flow graph with every edge direction swapped, so
 * running the dominator algorithm over it yields post-dominators. Each node's original out-edges
 * serve as its predecessor edges and its original in-edges as its successor edges, each wrapped in
 * a new InvertedEdge on every query. Unlike the forward view, the node set is fixed when the view
 * is built.
 */
package Liberty.compiler.View;

import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.CodeContainer;
import Liberty.compiler.IR.ControlEdge;
import Liberty.compiler.IR.Module;
import Liberty.util.graph.AbstractSingleEntryDirectedGraph;
import Liberty.util.graph.InvertedEdge;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This view allows a private view on the CFG.
 */
public class InvertedCFGView<Kind extends Code>
    extends AbstractSingleEntryDirectedGraph<Kind, InvertedEdge<Kind, ControlEdge<Kind>>>
    implements ViewInterface {
  private Class<Kind> type;
    /**
     * The set given to the constructor is kept by reference, not copied, so later changes to it
     * show through getNodes.
     */
    private HashSet<Kind> items;

    /**
     * Same checks as the forward view, but against the supplied set, so the start must be one of
     * its members.
     */
    public InvertedCFGView(Class<Kind> type, HashSet<Kind> items, Kind start) {
        if (items.isEmpty()) {
            throw new ViewError("CFGView is empty");
        }

        if (items.contains(start) == false) {
            throw new ViewError("Start node not in given items");
        }

    this.type = type;
    this.items = items;
    this.setEntry(start);
  }

  /**
   * This constructor assumes the entry to be the last code node.
   */
  public InvertedCFGView(Class<Kind> type, CodeContainer container) {
    // Uses the container's last descendant of the type as entry, so reversed walks begin at the
    // end of the code.
    this(type, container.getDescendants(type), container.getLastDescendant(type));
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
     * Wraps each original edge without touching the node's own edge sets; a new set and new
     * wrappers are made on every call.
     */
    protected Set<InvertedEdge<Kind, ControlEdge<Kind>>> wrapEdges(Set<ControlEdge<Kind>> edges) {
        Set<InvertedEdge<Kind, ControlEdge<Kind>>> iedges = new HashSet<InvertedEdge<Kind, ControlEdge<Kind>>>();
    InvertedEdge<Kind, ControlEdge<Kind>> iedge;

        for (Iterator iterator = edges.iterator(); iterator.hasNext(); ) {
            ControlEdge<Kind> edge = (ControlEdge<Kind>) iterator.next();

            iedge = new InvertedEdge<Kind, ControlEdge<Kind>>(edge);
            iedges.add(iedge);
    }

    return iedges;
  }

    /**
     * The reversal happens here: original out-edges are reported as incoming, and original
     * in-edges, below, as outgoing.
     */
    public Set<InvertedEdge<Kind, ControlEdge<Kind>>> getPredEdges(Kind code) {
        return wrapEdges(code.getOutEdges(type));
  }

    public Set<InvertedEdge<Kind, ControlEdge<Kind>>> getSuccEdges(Kind code) {
        return wrapEdges(code.getInEdges(type));
  }

    public Set<Kind> getNodes() {
        // Read-only wrapper, so callers cannot change the node set through the view.
        return Collections.unmodifiableSet(items);
  }

    public Set<InvertedEdge<Kind, ControlEdge<Kind>>> getEdges() {
        HashSet<InvertedEdge<Kind, ControlEdge<Kind>>> set = new HashSet<InvertedEdge<Kind, ControlEdge<Kind>>>();
    Iterator<Kind>             nodeIter = nodeIterator();
      while (nodeIter.hasNext()) {
        Kind node = nodeIter.next();
      // Each original edge is an in-edge of its target, so collecting every node's successor edges
      // gathers each edge whose target is in the view.
      set.addAll(getSuccEdges(node));

    }

    return set;
  }

    @Override
    public Iterator<InvertedEdge<Kind, ControlEdge<Kind>>> edgeIterator() {
    return getEdges().iterator();
  }

  /**
   * Implements a nice and human-readable toString method.
   * @return a string describing this graph
   */
  @Override
  public String toString() {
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

    public Module getModule() {
        // get the corresponding module and return it.. assuming one module perfunction
    return getEntry().getModule();
  }
}
