package Liberty.compiler.Opti;

import Liberty.compiler.Analysis.AnalysisError;
import Liberty.compiler.Analysis.UpwardsExposedUses;
import Liberty.compiler.Expression.Expression;
import Liberty.compiler.IR.CodeContainer;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.ImmOperand;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.IR.Semantics;
import Liberty.compiler.View.LinearView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Constant propagation on non-SSA code, using reaching definitions and upwards exposed uses.
 */
public class ConstantPropagation {

    private static final List<Class> LEGAL = new ArrayList<Class>();

    static {
        LEGAL.add(Procedure.class);
        LEGAL.add(ControlBlock.class);
    }

    public static boolean isLegal(CodeContainer target) {
        // Exact class match: subclasses of the legal containers are not accepted.
        return LEGAL.contains(target.getClass());
    }

    public static void transform(CodeContainer target) {

        if (target == null) {
            throw new AnalysisError("Constant propagation cannot be applied on a null target");
        }
        if (!LEGAL.contains(target.getClass())) {
            throw new AnalysisError("Constant propagation cannot be applied on " + target.getClass().getName());
        }
        LinearView<Operation> operView = new LinearView<Operation>(Operation.class, target);
        boolean repeat = true;
        while (repeat) { /* Propagate code can cause further propagation opportunities */
            repeat = false;
            Iterator operIter = operView.iterator();
            while (operIter.hasNext()) {
                Operation s = (Operation) operIter.next();
                boolean evaluate = true;
                /* For an operation to be a candidate for constant propagation it
                 * must admit only a single reaching definition in all of its
                 * use operands.
                 */
                Iterator useIter = s.getRegSrcOperands().iterator();
                while (useIter.hasNext()) {
                    RegOperand use = (RegOperand) useIter.next();
                    Iterator<RegOperand> defIter = use.getReachingDefs().iterator();
                    // A use with no reaching definition keeps the operation from being evaluated.
                    if (!defIter.hasNext()) {
                        evaluate = false;
                    } else {
                        RegOperand def = defIter.next();
                        // Only a sole reaching definition that is a copy is substituted. Several
                        // definitions, or a non-copy, leave the operand and block evaluation.
                        if (defIter.hasNext() || !Semantics.isCopy(def.getOperation())) {
                            evaluate = false;
                        } else {
                            /* Candidate
                             */
                            repeat = true;
                            /*
                             * replace the current RegOperand in this operation
                             * with an ImmOperand built from the def's source
                             */
                            Operation d = def.getOperation();
                            s.replaceSrcOperand(use, new ImmOperand(s, d.getSrcOperand(0).toExpression()));
                            /*
                             * if there is not another use and def of the same
                             * register, then we need to update the upward
                             * exposed uses info for that register
                             */
                            boolean update = true;
                            // If another source of s still reads a register that d defines, s is
                            // still a use of def, so its entry in def's upwards exposed uses must
                            // stay.
                            Iterator destIter = d.getDestOperands().iterator();
                            while (destIter.hasNext()) {
                                RegOperand d_def = (RegOperand) destIter.next();
                                /* check to see if d_def is found as an src operand elsewhere in s */
                                Iterator srcIter = s.getRegSrcOperands().iterator();
                                while (srcIter.hasNext()) {
                                    RegOperand s_use = (RegOperand) srcIter.next();
                                    if (s_use != use) {
                                        if (d_def.getRegister().equals(s_use.getRegister())) {
                                            update = false;
                                        }
                                    }
                                }
                            }
                            if (update) {
                                /*
                                 * remove s from uu chain of def
                                 */
                                UpwardsExposedUses.Result def_upwardsExposedUses
                                        = (UpwardsExposedUses.Result) def.getExtension(UpwardsExposedUses.Result.class);
                                // With no upwards exposed uses result attached to def, there is
                                // nothing to update.
                                if (def_upwardsExposedUses != null) {
                                    def_upwardsExposedUses.remove(s);
                                }
                            }
                        }
                    }
                }
                // Also true when s has no register sources at all. If toValueExp yields null, s is
                // left unchanged; otherwise all its sources collapse into one immediate.
                if (evaluate) {
                    Expression new_rhs = Semantics.toValueExp(s, s.getInstruction().getSemantics());
                    if (new_rhs != null) {
                        s.removeSrcOperands(s.getSrcOperands());
                        s.addSrcOperand(new ImmOperand(s, new_rhs));
                    }
                }
            }
        }
    }
}
