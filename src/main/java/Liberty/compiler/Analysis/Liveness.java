package Liberty.compiler.Analysis;

import Liberty.compiler.Extension.Extension;
import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.IR.CodeContainer;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.Machine.Register;
import Liberty.compiler.View.CFGView;
import Liberty.util.graph.Graphs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Analysis <Code>Liveness</Code> is a flow analysis algorithm that
 * computes, for each operation, the set of live-in and live-out
 * registers at that operation.
 *
 * <p>ControlBlocks and Procedures are legal analysis targets.
 *
 * <p> After analysis, each Operation in the target carries a
 * <Code>Liveness.Result</Code> extension holding its live-in and
 * live-out registers.
 *
 * @see Register
 */

public class Liveness
{
    /**
     * Patterns used to parse in contents of result.
     */

    static public final Pattern livein = Pattern.compile("^in:");
    /**
     * Each pattern marks one section of the printed form. prettyPrint writes "in:" and "out:", and
     * the Tokenizer constructor reads them back.
     */
    static public final Pattern liveout = Pattern.compile("^out:");

    /**
     * The legal set are the permissible target source types.
     */
    
    private static final List<Class> LEGAL;

    static {
	// Matching is on the exact class, so subclasses are rejected.
	LEGAL = new ArrayList<Class>();
	LEGAL.add(Procedure.class);
	LEGAL.add(ControlBlock.class);
    };
    /**
     * <Code>Result</Code> is an Extension that is tied to an
     * Operation.  The extension contains two sets, one
     * of live-in registers and the other a set of live-out
     * registers.
     */

    public static class Result
	implements Extension
    {
	private Module module;
	private final HashSet<Register> in, out;

	public Result(Module module, 
		      HashSet<Register> in, 
		      HashSet<Register> out)
	{
	    this.module = module;
	    // The given sets are kept directly. getLiveIns and getLiveOuts expose them only as
	    // read-only views.
	    this.in = in;
	    this.out = out;
	    return;
	};

	public Result(Module module, Tokenizer tokenizer)
	{
	    this.module = module;
	    this.in = new HashSet<Register>();
	    this.out = new HashSet<Register>();
	    // in-part follows
	    tokenizer.eat(livein);
	    // Registers up to "out:" are live-in, and those up to the closing paren are live-out. The
	    // paren is left unconsumed.
	    while (!tokenizer.lookingAt(liveout))
	    {
		Register reg = Register.read(module.getMachine(), tokenizer);
		this.in.add(reg);
	    }

	    // out-part follows
	    tokenizer.eat(liveout);
	    while (!tokenizer.lookingAt(Tokenizer.RPAREN))
	    {
		Register reg = Register.read(module.getMachine(), tokenizer);
		this.out.add(reg);
	    }
	    return;
	};

	public Module getModule()
	{
	    return module;
	};

	public String getName() { return "live_regs"; };

	public void prettyPrint(PrettyPrinter p)
	{
	    p.print("(live_regs ");
	    p.newLine();
	    p.addIndent();
	    p.print("in:");
	    Iterator inIter = this.in.iterator();
	    while (inIter.hasNext())
	    {
		Register reg = (Register)inIter.next();
		p.print(" ");
		reg.prettyPrint(p);
	    }

	    p.newLine();

	    p.print("out:");
	    Iterator outIter = this.out.iterator();
	    while (outIter.hasNext())
	    {
		Register reg = (Register)outIter.next();
		p.print(" ");
		reg.prettyPrint(p);
	    }
	    p.unIndent();
	    p.print(")");
	    return;
	};

	public Iterator<Register> inIterator()
	{
	    return in.iterator();
	};

	public Iterator<Register> outIterator()
	{
	    return out.iterator();
	};

	public Set<Register> getLiveIns() 
	{
	    return Collections.unmodifiableSet(in); 
	};

	public Set<Register> getLiveOuts() 
	{
	    return Collections.unmodifiableSet(out); 
	};

	public boolean containsLiveIn(Register reg)
	{
	    return in.contains(reg);
	};
	
	public boolean containsLiveOut(Register reg)
	{
	    return out.contains(reg);
	};
    };

    /**
     * Analyze the target for live-ins and live-outs, and then
     * repackage the result as an extension and attach it to the
     * target.  If the target is null or the target is not
     * legal, then an AnalysisError is thrown.
     */

    public static void analyze(CodeContainer target)
    {
	if (target == null)
	    throw new AnalysisError("Liveness analysis cannot be applied on " +
				    "a null target");
	if (!LEGAL.contains(target.getClass()))
	    throw new AnalysisError("Liveness analysis cannot be applied on " +
				    target.getClass().getName());

	//Maps for Transfer function
	HashMap<Operation, HashSet<Register>> IN = new HashMap<Operation, HashSet<Register>>();
	HashMap<Operation, HashSet<Register>> OUT = new HashMap<Operation, HashSet<Register>>();
	HashMap<Operation, HashSet<Register>> GEN = new HashMap<Operation, HashSet<Register>>();
	HashMap<Operation, HashSet<Register>> KILL = new HashMap<Operation, HashSet<Register>>();

	CFGView<Operation> cfg = new CFGView<Operation>(Operation.class, target);

	//Fill IN, OUT, GEN, KILL maps
	Iterator nodeIter = cfg.getNodes().iterator();
	while (nodeIter.hasNext()) {
	    Operation s = (Operation)nodeIter.next();
	    HashSet<Register> gen = new HashSet<Register>();
	    HashSet<Register> kill = new HashSet<Register>();
	    // KILL is every register the operation defines.
	    for (int i=0; i < s.getNumDestOperands(); i++) {
		kill.add(s.getDestOperand(i).getRegister());
	    }
	    for (int i=0; i < s.getNumSrcOperands(); i++) {
		// Only register sources count as uses; other source operands are ignored.
		if (s.getSrcOperand(i) instanceof RegOperand) { 
		    gen.add(((RegOperand)(s.getSrcOperand(i))).getRegister());
		}
	    }
	    // This is a may analysis using union. Sets start small, IN equal to GEN and OUT empty, and
	    // grow to the smallest solution.
	    IN.put(s, new HashSet<Register>(gen));
	    OUT.put(s, new HashSet<Register>());
	    GEN.put(s, gen);
	    KILL.put(s, kill);
	}

	boolean repeat = true;
	while (repeat)
	{
	    repeat = false;
	    // Liveness flows backward, so the depth-first list is walked in reverse to visit most
	    // successors before their predecessors.
	    List<Operation> ops = Graphs.dfsList(cfg);
	    for (ListIterator<Operation> operIter = 
		     ops.listIterator(ops.size());
		 operIter.hasPrevious(); )
	    {
		Operation current = operIter.previous();
		HashSet<Register> new_out = new HashSet<Register>();
		Iterator succIter = cfg.getSuccessors(current).iterator();
		// An operation with no successors has an empty live-out.
		while (succIter.hasNext()) {
		    Operation oper = (Operation)succIter.next();
		    new_out.addAll(IN.get(oper));
		}
		// IN is recomputed only when OUT changes. The initial IN of GEN matches an empty OUT.
		if (!new_out.equals(OUT.get(current))) {
		    repeat = true;
		    OUT.put(current, new HashSet<Register>(new_out));
		    HashSet<Register> new_in = new HashSet<Register>(GEN.get(current));
		    // in = gen ∪ (out − kill). For r1 = r2 + r3 with out {r1, r4}, in is {r2, r3, r4}.
		    new_out.removeAll(KILL.get(current));
		    new_in.addAll(new_out);
		    
		    IN.put(current, new_in);
		}
	    }
	}

	Iterator keyIter = IN.keySet().iterator();
	while (keyIter.hasNext()) {
	    Operation s = (Operation)keyIter.next();
	    // Each operation receives its own IN and OUT sets, since every update stores a new set.
	    s.addExtension(new Result(s.getModule(), IN.get(s), OUT.get(s)));
	}
	return;
    }
};
