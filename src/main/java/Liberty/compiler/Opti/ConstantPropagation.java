package Liberty.compiler.Opti;

import Liberty.compiler.Analysis.AnalysisError;
import Liberty.compiler.Analysis.UpwardsExposedUses;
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
                /* A use operand is a candidate for constant propagation when its
                 * only reaching definition moves a constant into its register.
                 */
                Iterator useIter = s.getRegSrcOperands().iterator();
                while (useIter.hasNext()) {
                    RegOperand use = (RegOperand) useIter.next();
                    Iterator<RegOperand> defIter = use.getReachingDefs().iterator();
                    // A use with no reaching definition is left alone.
                    if (defIter.hasNext()) {
                        RegOperand def = defIter.next();
                        Operation d = def.getOperation();
                        int index = s.indexOfSrcOperand(use);
                        // Several definitions, a definition that is not a move of a constant, or a
                        // source slot that takes no immediate (no hidden source does) leave the use.
                        if (!defIter.hasNext() && Semantics.isMove(d) && (d.getSrcOperand(0) instanceof ImmOperand)
                                && index < s.getInstruction().getSrcNum()
                                && s.getInstruction().getSrc(index).conforms(d.getSrcOperand(0))) {
                            /* Candidate
                             */
                            repeat = true;
                            /*
                             * remove use from uu chain of def, while use is still in s
                             */
                            UpwardsExposedUses.Result def_upwardsExposedUses
                                    = def.getExtension(UpwardsExposedUses.Result.class);
                            // With no upwards exposed uses result attached to def, there is
                            // nothing to update.
                            if (def_upwardsExposedUses != null) {
                                def_upwardsExposedUses.remove(use);
                            }
                            /*
                             * replace the current RegOperand in this operation
                             * with an ImmOperand holding the def's constant
                             */
                            s.replaceSrcOperand(use, new ImmOperand(s, d.getSrcOperand(0).toExpression()));
                        }
                    }
                }
            }
        }
    }
}
