/*
 * Renders a directed graph of labelled Code items as text: a listing of each node's successors, or
 * Graphviz DOT written to a PrintWriter. Both walk the node iterator and identify nodes only by
 * their labels.
 */
package Liberty.compiler.IR;

import Liberty.util.graph.DirectedGraph;
import Liberty.util.graph.Graph;

import java.io.PrintWriter;
import java.util.Iterator;

public class CodeGraph
{
  public static<Kind extends Code>String toString(DirectedGraph<Kind,?> digraph)
  {
    StringBuffer result = new StringBuffer("My Nodes: (in no particular order)");
    Iterator<Kind> nodeIter = digraph.nodeIterator();
    while(nodeIter.hasNext())
    {
      Kind node = nodeIter.next();
      // Each node gets its own line, "label -> " followed by its successors' labels each preceded
      // by two spaces; a node without successors ends at the arrow.
      result.append("\n"+node.getLabel().toString()+" -> ");
      Iterator<Kind> neighbors = digraph.getSuccessors(node).iterator();
      while(neighbors.hasNext())
        result.append("  "+neighbors.next().getLabel().toString());
    }
    return result.toString();
  }

  public static void toDotFormat(DirectedGraph<? extends Code,? extends Graph.Edge<? extends Code>> digraph,String name,PrintWriter w)
  {
    w.print("digraph ");
    w.print(name);
    w.println(" {");
    Iterator<? extends Code> nodeIter = digraph.nodeIterator();
    while(nodeIter.hasNext())
    {
      // Nodes are declared before edges, so a node with no edges still appears in the drawing.
      w.print(nodeIter.next().getLabel().toSimpleString());
      w.println(";");
    }
    Iterator<? extends Graph.Edge<? extends Code>> edgeIter = digraph.edgeIterator();
    while(edgeIter.hasNext())
    {
      Graph.Edge<? extends Code> edge = edgeIter.next();
      w.print(edge.getSource().getLabel().toSimpleString());
      w.print(" -> ");
      w.print(edge.getDest().getLabel().toSimpleString());
      w.println(";");
    }
    w.println("}");
  }
}
