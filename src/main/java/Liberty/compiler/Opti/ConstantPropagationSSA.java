package Liberty.compiler.Opti;

import Liberty.compiler.Analysis.AnalysisError;
import Liberty.compiler.Expression.Expression;
import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.CodeContainer;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.ImmOperand;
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
 * SSA constant propagation driven by a worklist. Def/use chains must already be built.
 */
public class ConstantPropagationSSA {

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
            throw new AnalysisError("Constant propagation cannot be applied on a null target");
        }
        if (!LEGAL.contains(target.getClass())) {
            throw new AnalysisError("Constant propagation cannot be applied on " + target.getClass().getName());
        }

        // Seeded with every operation. Users gain entries again as their operands become
        // immediates.
        LinkedList<Operation> workList = new LinkedList<Operation>(target.getDescendants(Operation.class));

        while (!workList.isEmpty()) {
            Operation s = workList.removeFirst();

            /* check whether it's a phi node, if it's the case, check whether it can be
             * converted into a mov
             */
            if (Semantics.isPhi(s) && (s.getSrcOperand(0) instanceof ImmOperand)) {
                Expression c = s.getSrcOperand(0).toExpression();
                boolean allTheSame = true;
                for (int i = 1; i < s.getNumSrcOperands(); i++) {
                    if (!s.getSrcOperand(i).toExpression().equals(c)) {
                        allTheSame = false;
                        break;
                    }
                }
                if (!allTheSame) {
                    continue;
                }
                // The label takes the old prefix, ".new" and a global counter so it stays unique;
                // the phi's label is undefined afterwards.
                Operation new_s = new Operation(s.getModule(), s.getLabel().prefix() + ".new" + Operation.count++, "mov");
                // The operand objects move to new_s rather than being copied, so the dest's
                // existing use chain stays attached.
                s.getDestOperand(0).setOperation(new_s);
                new_s.addDestOperand(s.getDestOperand(0));
                s.getSrcOperand(0).setOperation(new_s);
                new_s.addSrcOperand(s.getSrcOperand(0));
                s.getParent().replaceChild(s, new_s);
                s.getModule().undefLabel(s.getLabel());
                // new_s is a mov of the constant, so the branch below propagates it to the uses
                // that still name the phi's dest.
                s = new_s;
            }
            // A mov that carries control flow links stays, since removing it would drop them.
            if (Semantics.isMove(s) && (s.getSrcOperand(0) instanceof ImmOperand) && s.getOutLinks().isEmpty()) {
                RegOperand dest = s.getDestOperand(0);
                Expression c = s.getSrcOperand(0).toExpression();
                /* the dest is defined once, then any uses of the def has to be updated to
                 * its immediate constant value. In a SSA form, all defs are unique
                 */
                Set<RegOperand> dest_uses = dest.getUpwardsExposedUses();
                // Null means def/use chains were never computed.
                if (dest_uses == null) {
                    throw new OptiError("Must have def/use chain before performing copy propagation "
                            + dest.getOperation().getLabel() + "." + dest);
                }
                Iterator destUseIter = dest_uses.iterator();
                boolean kept = false;
                while (destUseIter.hasNext()) {
                    RegOperand dest_use = (RegOperand) destUseIter.next();
                    Operation u = dest_use.getOperation();
                    int index = u.indexOfSrcOperand(dest_use);
                    // A source slot that takes no immediate (no hidden source does) keeps its
                    // register, and so the mov; a phi takes any source.
                    if (!Semantics.isPhi(u) && !(index < u.getInstruction().getSrcNum()
                            && u.getInstruction().getSrc(index).conforms(s.getSrcOperand(0)))) {
                        kept = true;
                        continue;
                    }
                    /* change loc */
                    dest_use.removeReachingDef(dest);
                    dest.removeUpwardsExposedUse(dest_use);
                    /* change to an imm operand */

                    u.replaceSrcOperand(dest_use, new ImmOperand(u, c));

                    // u may now be a constant mov or phi itself, so it is queued again, at most
                    // once.
                    if (!workList.contains(u)) {
                        workList.add(u);
                    }
                }
                /* the mov can now be eliminated, unless a use kept its register */
                if (!kept) {
                    s.getParent().removeChild(s);
                    s.getModule().undefLabel(s.getLabel());
                }
            }

        }

    }
}
