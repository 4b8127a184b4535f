/*
 * Computes reaching definitions over the operations of one procedure or control block and records,
 * on each register source operand, which definitions of its register can reach it. analyze builds
 * an operation-level graph, derives GEN and KILL sets from destination operands, iterates IN and
 * OUT to a fixed point, then filters each operation's IN set by register. Results are stored as
 * the Result extension, which keeps destination-operand labels and resolves them back to operands
 * through the module each time it is iterated.
 */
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

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains functions for doing reaching def analysis for an operation. Each
 * operation's in-list indicate the ops whose dest operand value reaches the current
 * operation.
 */
public class ReachingDefs {
  /**
   * Matched against the target's exact class, so subclasses of these two are rejected.
   */
  private static final List<Class> LEGAL = new ArrayList<Class>();
  static {
    LEGAL.add(Procedure.class);
    LEGAL.add(ControlBlock.class);
  }

  public static class Result extends AbstractSet<RegOperand> implements Extension {
    // labels of the reaching dest operands
    private Module module;
    /**
     * Keeping labels lets the Tokenizer constructor fill the set from text without the operands at
     * hand.
     */
    private final HashSet<String> defLabels;

    public Result(Module module) {
      this.module = module;
      defLabels = new HashSet<String>();
    }

    public Result(Module module, HashSet<RegOperand> operands) {
      this.module = module;
      defLabels = new HashSet<String>();
      for (RegOperand o : operands) {
        defLabels.add(o.toLabel());
      }
    }

    public Result(Module module, Tokenizer tokenizer) {
      this.module = module;
      defLabels = new HashSet<String>();
      // Reads label tokens up to the closing parenthesis, which stays unread.
      while (!tokenizer.lookingAt(Tokenizer.RPAREN)) {
        tokenizer.eat(Tokenizer.LABEL);
        defLabels.add(tokenizer.group());
      }
    }

    public Module getModule() {
      return module;
    }

    public String getName() {
      return "<==";
    }

    public Iterator<RegOperand> iterator() {
      HashSet<RegOperand> result = new HashSet<RegOperand>();
      for (String label : defLabels) {
        // Each label is split at its last dot: the part before names the operation, and the part
        // after must be 'd' plus a destination index, so a label ending in ".d2" yields that
        // operation's third destination operand. Lookup runs on every call.
        int index = label.lastIndexOf('.');
        if (label.charAt(index + 1) != 'd') {
          throw new AnalysisError("ReachingDef.Result expects a dest operand, but got " + label);
        }
        Operation oper = (Operation) module.getLabel(label.substring(0, index)).getCode();
        result.add(oper.getDestOperand(Integer.parseInt(label.substring(index + 2))));
      }
      return result.iterator();
    }

    /**
     * Counts labels, so it needs no module lookup.
     */
    public int size() {
      return defLabels.size();
    }

    public boolean add(RegOperand o) {
      return defLabels.add(o.toLabel());
    }

    public void remove(RegOperand o) {
      defLabels.remove(o.toLabel());
    }

    public void prettyPrint(PrettyPrinter p) {
      p.print("(<== ");
      for (String label : defLabels) {
        p.print(" " + label);
      }
      p.print(")");
    }
  }

  /**
   * Whether the target is a legal target for this analysis.
   */
  public static boolean isLegal(CodeContainer target) {
    return LEGAL.contains(target.getClass());
  }

  /**
   * Perform reaching defs analysis over the given target container.
   */
  @SuppressWarnings("unchecked")
  public static void analyze(CodeContainer target) {
    if (target == null) {
      throw new AnalysisError("ReachingDefs analysis cannot be applied on a null target");
    }

    if (!LEGAL.contains(target.getClass())) {
      throw new AnalysisError("ReachingDefs analysis cannot be applied on " + target.getClass().getName());
    }

    HashMap<Operation, HashSet<RegOperand>> IN = new HashMap<Operation, HashSet<RegOperand>>();
    HashMap<Operation, HashSet<RegOperand>> OUT = new HashMap<Operation, HashSet<RegOperand>>();
    HashMap<Operation, HashSet<RegOperand>> GEN = new HashMap<Operation, HashSet<RegOperand>>();
    HashMap<Operation, HashSet<RegOperand>> KILL = new HashMap<Operation, HashSet<RegOperand>>();
    CFGView<Operation> cfg = new CFGView<Operation>(Operation.class, target);
    // Gathers every definition of each register in the target; KILL sets are built from these.
    HashMap<Register, HashSet<RegOperand>> reg_to_defs = new HashMap<Register, HashSet<RegOperand>>();

    // initialize GEN, IN and OUT; OUT starts out as GEN
    for (Operation s : cfg.getNodes()) {
      HashSet<RegOperand> gen = new HashSet<RegOperand>();
      for (RegOperand def : s.getDestOperands()) {
        gen.add(def);
        Register r = def.getRegister();
        if (!reg_to_defs.containsKey(r)) {
          reg_to_defs.put(r, new HashSet());
        }
        reg_to_defs.get(r).add(def);
      }
      GEN.put(s, gen);
      IN.put(s, new HashSet());
      // OUT starts as GEN, so an operation's definitions reach its successors even if its IN never
      // changes.
      OUT.put(s, new HashSet(gen));
    }

    // initialize KILL
    for (Operation s : cfg.getNodes()) {
      HashSet<RegOperand> kill = new HashSet<RegOperand>();
      for (RegOperand def : s.getDestOperands()) {
        // KILL includes the operation's own definitions, which GEN restores when OUT is formed.
        // E.g. if A and B both write r1, KILL(A) holds both, and OUT(A) keeps A's definition but
        // drops B's.
        kill.addAll(reg_to_defs.get(def.getRegister()));
      }
      KILL.put(s, kill);
    }

    // iterate until IN and OUT reach a fixed point
    boolean repeat = true;
    HashSet new_in;
    HashSet new_out;
    // Sets only grow from their starting values, so the loop ends once a full pass changes no IN
    // set.
    while (repeat) {
      repeat = false;
      for (Operation current : Graphs.dfsList(cfg)) {
        new_in = new HashSet();
        for (Operation pred : cfg.getPredecessors(current)) {
          new_in.addAll(OUT.get(pred));
        }

        // calculate the RD_out
        // the out just contains all the defs that are generated within it block or
        // the ones that goes through the block
        if (!new_in.equals(IN.get(current))) {
          // OUT is recomputed only when IN changed, since GEN and KILL are fixed.
          repeat = true;
          // update RD_in
          IN.put(current, new HashSet(new_in));
          new_out = new HashSet(GEN.get(current));
          new_in.removeAll(KILL.get(current));
          new_out.addAll(new_in);
          OUT.put(current, new_out);
        }
      }
      // repeat this procedure if RD_in is changed
    }

    // attach reaching defs results
    for (Operation s : IN.keySet()) {
      for (RegOperand use : s.getRegSrcOperands()) {
        HashSet<RegOperand> use_defs = new HashSet<RegOperand>();
        for (RegOperand def : IN.get(s)) {
          // A definition without a register is reported on standard output but still compared,
          // matching only uses that also lack one.
          if (def.getRegister() == null) {
            System.out.println(def.getOperation().getLabel() + " " + def + " does not have a register");
          }

          // Registers are compared by identity, so only definitions of the same Register object
          // reach a use.
          if (use.getRegister() == def.getRegister()) {
            use_defs.add(def);
          }
        }
        // Every register source gets a Result, empty when no definition reaches it.
        use.addExtension(new Result(s.getModule(), use_defs));
      }
    }
  }
}
