package Liberty.compiler.Analysis;

import Liberty.compiler.Extension.Profile;
import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.Label;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.IR.Semantics;
import Liberty.compiler.View.LinearView;
import Liberty.util.graph.AbstractSingleEntryDirectedGraph;
import Liberty.util.graph.Graph;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <Code>CallGraph</Code> extends the abstract
 * <Code>AbstractSingleEntryDirectedGraph</Code> class to provide a
 * directed graph having procedures as nodes and call summary
 * information on the arcs.
 *
 * @see Graph
 */

public class CallGraph
    extends AbstractSingleEntryDirectedGraph<Procedure, CallGraph.Edge> 
{
    /**
     * Every procedure of the module is a key in in_edges and out_edges from construction on, even
     * with no calls, so getNodes covers all procedures.
     */
    private Module module;
    LinearView<Procedure> proc_list;
    HashSet<Edge> edges;
    HashMap<Procedure, HashSet<Edge>> in_edges;
    HashMap<Procedure, HashSet<Edge>> out_edges;

    /**
     * <code>Edge</code> is the call-graph edge that carries IR call site
     * and profile information between Procedures.
     */

    public class Edge
	extends Graph.SimpleEdge<Procedure>
    {
	private Operation callSite;
	private Profile profile;

	/**
	 * Construct a edge given the call site, destination procedure,
	 * and additional profile information
	 */
	Edge(Operation callSite, Procedure dest, Profile profile) 
	{
	    // The source is the procedure enclosing the call site. It is null when the call site has
	    // no Procedure ancestor.
	    super(callSite.getAncestor(Procedure.class), dest);
 	    if 	(src == null)
 	    { 
		throw new AnalysisError("Call site " + 
					callSite.getLabel() + 
					" is not contained in a procedure!");
	    }
	    // Building an Edge registers it in the graph's edge sets. Both procedures must already
	    // have entries in in_edges and out_edges, which the CallGraph constructor adds before
	    // create_edges runs.
	    this.callSite = callSite; // set the call site;
	    this.profile = profile;   // set the profile info;
	    CallGraph.this.edges.add(this);
	    CallGraph.this.out_edges.get(src).add(this);
	    CallGraph.this.in_edges.get(dst).add(this);
	};

	/**
	 * Construct an edge given a call site and destination.
	 * The profile information field is left null.
	 */
	Edge(Operation callSite, Procedure dest) 
	{
	    this(callSite, dest, null);
	};

	/**
	 * CallGraph Edges that have the same callsite and dest
	 * are equal.
	 */

	public boolean equals(Object o)
	{
	    // Equality uses the identity of the call site and destination and ignores the profile.
	    if (o == null || !(o instanceof Edge))
		return false;
	    Edge edge = (Edge)o;
	    return edge.callSite == this.callSite &&
		   edge.dst == this.dst;
	};

	public Operation getCallSite() { return callSite; };
	public Profile getProfile()    { return profile; };

	/**
	 * Emit in pretty-printed form to PrettyPrinter.
	 */

	public void prettyPrint(PrettyPrinter p)
	{
	    p.print((getSource()).getLabel().suffix());
	    p.print(" -> ");
	    p.print((getDest()).getLabel().suffix());
	    p.print("  (");
	    p.print(callSite.getLabel().getString());
	    p.print(", ");
	    // Without a profile the weight is left out, giving "(site, )".
	    if (profile != null)
		p.print(profile.getWeight());
	    p.print(")");
	    return;
	};

	/**
	 * Emit in pretty-printed form to a string.
	 */

	public String toString() 
	{
	    StringWriter stringWriter = new StringWriter();
	    PrettyPrinter p = new PrettyPrinter(stringWriter);
	    prettyPrint(p);
	    p.close();
	    return stringWriter.toString();	
	};
    };

    /**
     * Construct a <Code>CallGraph</Code> for the entire module.
     */

    public CallGraph(Module module)
    {
	this.module = module;
	proc_list = new LinearView<Procedure>(Procedure.class, module);
	edges = new HashSet<Edge>();
	in_edges = new HashMap<Procedure, HashSet<Edge>>();
	out_edges = new HashMap<Procedure, HashSet<Edge>>();

	// main is found by its exact label string "proc:main". The first loop also gives every
	// procedure empty edge sets, which the Edge constructor looks up.
	Procedure main = null;
	Iterator procIter = proc_list.iterator();
	while (procIter.hasNext())
	{
	    Procedure proc = (Procedure)procIter.next();
	    if (proc.getLabel().getString().equals("proc:main"))
		main = proc;
	    in_edges.put(proc, new HashSet<Edge>());
	    out_edges.put(proc, new HashSet<Edge>());
	};

	if (main == null)
	    throw new AnalysisError("this module contains no main()");

	// Edges are built before the entry is set. super.setEntry is called because this class's own
	// setEntry always throws.
	create_edges();
	super.setEntry(main);
    };

    private void create_edges()
    {
	LinearView<Operation> op_list = 
	    new LinearView<Operation>(Operation.class, module);
	Iterator opIter = op_list.iterator();
	while (opIter.hasNext())
	{
	    Operation oper = (Operation)opIter.next();
	    List<Label> call_targets = Semantics.getCallTargets(oper);
	    
	    // A null target list marks an operation that is not a call.
	    if (call_targets == null) continue;

	    // if the call is a single-target then grab the profile
	    // info from the call site.

	    Profile profile = (call_targets.size() == 1) ? 
		oper.getProfile() : null;

	    Iterator targetIter = call_targets.iterator();
	    while (targetIter.hasNext())
	    {
		Label target = (Label)targetIter.next();
		Code target_code = target.getCode();
		// Targets without code get no edge and are skipped silently.
		if (target_code == null) continue;
		if (!(target_code instanceof Procedure))
		    throw new AnalysisError("Call target " + target + 
					    " for call " + 
					    oper.getLabel().
					    getString()+ 
					    " is noot a procedure!");
		Procedure callee = (Procedure)target_code;
		new Edge(oper, callee, profile);
	    }
	};
    };
	
    /**
     * This operation is not permitted: Set the entry node.  The entry
     * node is automatically constructed as the procedure named main.
     */

    public void setEntry(Procedure proc)
    {
	// The entry is always the procedure labelled main.
	throw new UnsupportedOperationException("cannot set the entry of " +
						"a call graph");
    }
    
    /**
     * Return the set of procedures contained in this graph.
     */

    public Set<Procedure> getNodes() { return in_edges.keySet(); }

    /**
     * Iterates in proc_list order, unlike getNodes, which returns the hashed key set.
     */
    public Iterator<Procedure> nodeIterator() 
    { 
	return proc_list.iterator(); 
    };

    /**
     * Return a Set of the edges that flow into the specified
     * procedure.
     */

    public Set<Edge> getPredEdges(Procedure proc) 
    { 
	// Returns the live set and not a copy. The result is null for a procedure that is not in this
	// module.
	return in_edges.get(proc); 
    };

    /**
     * Return a Set of the edges that flow out of the specified
     * procedure.
     */

    public Set<Edge> getSuccEdges(Procedure proc)
    {
	return out_edges.get(proc); 
    };


    public Set<Edge> getEdges() { return edges; };

    public Set<Edge> getEdges(Procedure proc)
    { 
	throw new UnsupportedOperationException(); 
    };

    /**
     * Emit pretty-printed form to PrettyPrinter.
     */

    public void prettyPrint(PrettyPrinter p)
    {
	p.println("Call graph for " + module.getName());
	p.newLine();

	p.println("Procedures:");
	{
	    p.addIndent();
	    {
		Iterator<Procedure> nodeIter = nodeIterator();
		while (nodeIter.hasNext())
		    p.println(nodeIter.next().getLabel().suffix());
	    }
	    p.unIndent();
	}
	p.newLine();

	p.println("Call arcs:");
	{
	    Iterator<Edge> edgeIter = edgeIterator();
	    p.addIndent();
	    while (edgeIter.hasNext())
	    {
		edgeIter.next().prettyPrint(p);
		p.newLine();
	    }
	    p.unIndent();
	}
    };

    /**
     * Return the call graph in pretty-printed form as a single
     * string.
     */

    public String toString() 
    {
	StringWriter stringWriter = new StringWriter();
	PrettyPrinter p = new PrettyPrinter(stringWriter);
	prettyPrint(p);
	p.close();
	return stringWriter.toString();	
    };

    /**
     * Return the call graph in dot-format to the supplied
     * PrintWriter <code>w</code>.  If <code>edge_labels</code> is true,
     * then callsite names are shown on the edges of the call graph.  If
     * <code>profiles</code> is true, then any profile information is
     * overlayed.
     */

    public void toDotFormat(PrintWriter w, boolean edge_labels,
			    boolean profiles) 
    {
	w.print("digraph ");
	w.print("CG__" + module.getName());
	w.println(" {");
	Iterator procIter = proc_list.iterator();
	while (procIter.hasNext())
	{
	    Procedure proc = (Procedure)procIter.next();
	    // toSimpleString serves as the dot node identifier and suffix as the visible label.
	    w.print(proc.getLabel().toSimpleString());
	    w.print(" [label=\"");
	    w.print(proc.getLabel().suffix()); 
	    if (profiles)
	    {
		Profile p = proc.getProfile();
		if (p != null)
		    w.format("(%1$.1e)", p.getWeight());
	    }
	    w.println("\"];");
	};
	Iterator edgeIter = edges.iterator();
	while (edgeIter.hasNext())
	{
	    Edge edge = (Edge)edgeIter.next();
	    w.print((edge.getSource()).getLabel().toSimpleString());
	    w.print(" -> ");
	    w.print((edge.getDest()).getLabel().toSimpleString());

	    // Edge profiles are shown only when edge_labels is also true.
	    if (edge_labels)
	    { 
		w.print(" [label=\"");
		w.print(edge.getCallSite().getLabel().suffix());
		
		if (profiles)
		{
		    Profile p = edge.getProfile();
		    if (p != null)
			w.format("(%1$.1e)", p.getWeight());
		}
		w.print("\"]");
	    }
	    w.println(";");
	};
	w.println("}");
    };

    public void toDotFormat(String file, 
			    boolean edge_labels, 
			    boolean profiles)
    {
	try {
	    FileWriter fw = new FileWriter(file);
	    toDotFormat(new PrintWriter(fw), edge_labels, profiles);
	    fw.close();
	} catch (IOException e) {
	    // I/O failures become an unchecked AnalysisError, so callers handle no checked exception.
	    throw new AnalysisError("Cannot open output file " + 
				    file + ": " + e.toString());
	}
    };

};
