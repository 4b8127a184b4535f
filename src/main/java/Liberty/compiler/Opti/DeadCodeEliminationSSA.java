package Liberty.compiler.Opti;

import Liberty.compiler.Analysis.AnalysisError;
import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.CodeContainer;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.IR.Semantics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * SSA dead code elimination. An operation is dropped when none of its dests has a use; its
 * sources' definitions are then queued again, since they may have just lost their last use.
 */
public class DeadCodeEliminationSSA {

    private static final List<Class> LEGAL = new ArrayList<Class>();

    static {
        LEGAL.add(Procedure.class);
        LEGAL.add(ControlBlock.class);
    }

    public static boolean isLegal(Code code) {
        return LEGAL.contains(code.getClass());
    }

    public static void transform(CodeContainer target) {
        if (target == null) {
            throw new AnalysisError("Dead code elimination cannot be applied on a null target");
        }
        if (!LEGAL.contains(target.getClass())) {
            throw new AnalysisError("Dead code elimination cannot be applied on " + target.getClass().getName());
        }

        LinkedList<Operation> workList = new LinkedList<Operation>(target.getDescendants(Operation.class));
        while (!workList.isEmpty()) {
            Operation s = workList.removeFirst();
            /* operations with no definition, operations with implicit definitions and operations
             * that carry control flow links are not candidates for dead code elimination.
             */
            if ((s.getNumDestOperands() == 0)
                    || (Semantics.isCall(s)) || !s.getOutLinks().isEmpty()) {
                continue;
            }

            /* check if any of the dests have uses, if it does, then s cannot be eliminated,
             * if not, we eliminate it from the function.
             * 
             * If eliminated, we need to remove all of the uses that it introduced in upward
             * exposed uses of the defs in the reaching def information (so that we can do
             * recursive dead code elimination)
             */
            boolean remove = true;
            Iterator destIter = s.getDestOperands().iterator();
            while (destIter.hasNext()) {
                RegOperand dest = (RegOperand) destIter.next();
                Set<RegOperand> dest_uses = dest.getUpwardsExposedUses();
                if (dest_uses == null) {
                    throw new OptiError("Must have def/use chain before performing dead code elimination " + s.getLabel() + "." + dest);
                }
                // One live dest keeps the whole operation.
                if (dest_uses.size() > 0) {
                    remove = false;
                    break;
                }
            }

            if (!remove) {
                continue;
            }

            /* if s is removed, we need to remove all of uses that it introduced if s's src operands
             * have only one reaching def */
            Iterator srcIter = s.getRegSrcOperands().iterator();
            while (srcIter.hasNext()) {
                RegOperand src = (RegOperand) srcIter.next();
                Set<RegOperand> src_defs = src.getReachingDefs();
                if (src_defs == null) {
                    throw new OptiError("Must have def/use chain before performing copy propagation " + src.getOperation().getLabel() + "." + src);
                }
                // An undefined source has no definition to unlink.
                if (src_defs.size() == 0) {
                    continue;
                } else if (src_defs.size() != 1) {
                    throw new OptiError("A src operand has more than 1 reaching defs in SSA -- " + src.toLabel());
                }
                RegOperand src_def = src_defs.iterator().next();
                // For example, with a = 1 and an unused b = a + 1, removing b empties a's use set,
                // so a is removed when it is visited again.
                src_def.removeUpwardsExposedUse(src);
                if (!workList.contains(src_def.getOperation())) {
                    workList.add(src_def.getOperation());
                }
            }
            s.getParent().removeChild(s);
            s.getModule().undefLabel(s.getLabel());
        }
    }
}
