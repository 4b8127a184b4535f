package Liberty.compiler.Analysis;

import Liberty.compiler.Extension.Extension;
import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.IR.CodeContainer;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.Label;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.IR.Semantics;
import Liberty.compiler.Machine.Register;
import Liberty.compiler.View.CFGView;
import Liberty.util.graph.Graphs;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Analysis <Code>ImmDominatingCopies</Code> is a forward flow analysis
 * that computes, for each operation, the set of copy operations that
 * reach it along every path of the control flow graph without either
 * of their registers being redefined in between.
 *
 * <p> After analysis, each Operation in the target carries an
 * <Code>ImmDominatingCopies.Result</Code> extension holding that set.
 *
 * @see CFGView
 */

public class ImmDominatingCopies
{

    /**
     * The legal set are the permissible target source types.
     */
    
    private static final List<Class> LEGAL;

    static {
	// LEGAL.contains compares Class objects exactly, so subclasses of these types are rejected.
	LEGAL = new ArrayList<Class>();
	LEGAL.add(Procedure.class);
	LEGAL.add(ControlBlock.class);
    };

    /**
     * <Code>Result</Code> is an Extension that is tied to
     * Operations within the IR dag.
     */

    public static class Result
	extends AbstractSet<Operation>
	implements Extension
    {
	private Module module;
	/**
	 * Copies are stored by label, so the set can be printed and read back as labels.
	 */
	private final HashSet<Label> copyLabels;

	public Result(Module module, HashSet<Operation> opers)
	{
	    this.module = module;
	    this.copyLabels = new HashSet<Label>();
	    Iterator opIter = opers.iterator();
	    while (opIter.hasNext())
	    {
		Operation s = (Operation)opIter.next();
		copyLabels.add(s.getLabel());
	    }
	    return;
	};

	public Result(Module module, Tokenizer tokenizer)
	{
	    this.module = module;
	    this.copyLabels = new HashSet<Label>();
	    // Reads labels until a closing paren but leaves the paren unconsumed.
	    while (!tokenizer.lookingAt(Tokenizer.RPAREN))
	    {
		tokenizer.eat(Tokenizer.LABEL);
		copyLabels.add(module.getLabel(tokenizer.group()));
	    }
	    return;
	};

	public Module getModule()
	{
	    return module;
	};

	public String getName() { return "immediate_dominating_copies"; };

	public void prettyPrint(PrettyPrinter p)
	{
	    p.print("(immediate_dominating_copies");
	    {
		Iterator labelIter = copyLabels.iterator();
		while (labelIter.hasNext())
		{
		    Label lab = (Label)labelIter.next();
		    p.print(" ");
		    lab.prettyPrint(p);
		}
	    }
	    p.print(")");
	    return;
	};

	public Iterator<Operation> iterator()
	{
	    // Each call resolves the labels to operations in a fresh set.
	    HashSet<Operation> result = new HashSet<Operation>();
	    Iterator labelIter = copyLabels.iterator();
	    while (labelIter.hasNext())
	    {
		Label lab = (Label)labelIter.next();
		result.add((Operation)lab.getCode());
	    }
	    return result.iterator();
	};

	public int size() { return copyLabels.size(); };
	public boolean add(Operation oper) 
	{ 
	    return copyLabels.add(oper.getLabel()); 
	};
	public boolean remove(Operation oper)
	{
	    return copyLabels.remove(oper.getLabel());
	};
    };

    /**
     * Analyze the target and create an analysis result, and then
     * repackage the result as an Extension and attach it to the
     * target.  If the target is null or the target is not
     * legal, then an AnalysisError is thrown.
     */

    public static void analyze(CodeContainer target)
    {
	if (target == null)
	    throw new AnalysisError("ImmediateDominatingCopies analysis " +
				    "cannot be applied on a " +
				    "null target");
	if (!LEGAL.contains(target.getClass()))
	    throw new AnalysisError("ImmediateDominatingCopies analysis " +
				    "cannot be applied on " +
				    target.getClass().getName());

	//Maps for Transfer function
		HashMap<Operation, HashSet<Operation>> IN = new HashMap<Operation, HashSet<Operation>>();
		HashMap<Operation, HashSet<Operation>> OUT = new HashMap<Operation, HashSet<Operation>>();
		HashMap<Operation, HashSet<Operation>> GEN = new HashMap<Operation, HashSet<Operation>>();
		HashMap<Operation, HashSet<Operation>> KILL = new HashMap<Operation, HashSet<Operation>>();

	CFGView<Operation> cfg = new CFGView<Operation>(Operation.class, target);
		
	//Create temporary set of all copy instructions	
		HashSet<Operation> allCopies = new HashSet<Operation>();

	//Remember the copies that define or use each register
		HashMap<Register, HashSet<Operation>> reg_to_copies = new HashMap<Register, HashSet<Operation>>();

	 //Fill allCopies with the copy instructions
		//Initialize GEN in this step
		Iterator nodeIter = cfg.getNodes().iterator();
		while (nodeIter.hasNext()) {
			Operation s = (Operation)nodeIter.next();
			GEN.put(s, new HashSet<Operation>());
			if (Semantics.isCopy(s)) {
				allCopies.add(s);
				//Add all copies, dest and src registers to reg_to_copies				
				GEN.get(s).add(s);
				
				// A copy is indexed under both its destination and source register. Redefining
				// either one ends the copy's validity.
				Register dst_reg = s.getDestOperand(0).getRegister();
				if (!reg_to_copies.containsKey(dst_reg)) {
					reg_to_copies.put(dst_reg, new HashSet<Operation>());
				}
				reg_to_copies.get(dst_reg).add(s);

				// The copy's first source operand must be a RegOperand, or this cast fails.
				Register src_reg = ((RegOperand)s.getSrcOperand(0)).getRegister();
				if (!reg_to_copies.containsKey(src_reg)) {
					reg_to_copies.put(src_reg, new HashSet<Operation>());
				}
				reg_to_copies.get(src_reg).add(s);
			}
		}

	 //Create the IN, OUT, KILL maps for the main analysis
		//Initialize KILL for all nodes
		Iterator killNodeIter = cfg.getNodes().iterator();
		while (killNodeIter.hasNext()) {
			Operation s = (Operation)killNodeIter.next();
			HashSet<Operation> kill = new HashSet<Operation>();
			Iterator destIter = s.getDestOperands().iterator();
			while (destIter.hasNext()) {
			    // Every destination operand is assumed to be a RegOperand.
			    RegOperand dst = (RegOperand)destIter.next();
			    if (reg_to_copies.containsKey(dst.getRegister())) { 
				kill.addAll(reg_to_copies.get(dst.getRegister()));
			    }
			}
			// A copy kills other copies that read or write its destination but not itself. For c1:
			// r1=r2 and c2: r1=r3, c2 kills c1 yet keeps c2.
			if (Semantics.isCopy(s)) {
				//A copy does not kill itself
				kill.remove(s); 
			}
			
			KILL.put(s, kill);
			//Initialize IN and OUT with allCopies
					IN.put(s, new HashSet<Operation>(allCopies));
			OUT.put(s, new HashSet<Operation>(allCopies));
			OUT.get(s).removeAll(kill);
		}
		
	boolean repeat = true;
	while (repeat)
		{
			repeat = false;
			// Depth-first order visits most predecessors first. Passes repeat until one changes no
			// IN set.
			Iterator dfsIter = Graphs.dfsList(cfg).iterator();
			while (dfsIter.hasNext())
			{
				Operation current = (Operation)dfsIter.next();
						
				HashSet<Operation> new_in = new HashSet<Operation>();
				Iterator<Operation> predIter = cfg.getPredecessors(current).iterator();
				// An operation with no predecessors, such as the entry, gets an empty IN.
				if (predIter.hasNext())	{
									new_in.addAll(OUT.get(predIter.next()));
					while (predIter.hasNext()) {
						new_in.retainAll(OUT.get(predIter.next()));
					}
				}

				// OUT is recomputed only when IN changes.
				if (!new_in.equals(IN.get(current))) {
					repeat = true;
					IN.put(current, new HashSet<Operation>(new_in));

					HashSet<Operation> new_out = new HashSet<Operation>(GEN.get(current));
					new_in.removeAll(KILL.get(current));
					new_out.addAll(new_in);

					OUT.put(current, new_out);
				}
			}
		}

		//Attach the immediate dominating copies to the code as extensions
	Iterator keyIter = IN.keySet().iterator();
		while (keyIter.hasNext()) {
			Operation s = (Operation)keyIter.next();
			// The extension holds IN, the copies valid on entry to the operation.
			s.addExtension(new Result(s.getModule(), IN.get(s)));
	    }
	    return;
    };
};
