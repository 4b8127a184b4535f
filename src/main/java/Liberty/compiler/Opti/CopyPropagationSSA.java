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
 * SSA copy propagation driven by a worklist. Def/use chains must already be built.
 */
public class CopyPropagationSSA {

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
            throw new AnalysisError("Copy propagation cannot be applied on a null target");
        }
        if (!LEGAL.contains(target.getClass())) {
            throw new AnalysisError("Copy propagation cannot be applied on " + target.getClass().getName());
        }

        LinkedList<Operation> workList = new LinkedList<Operation>(target.getDescendants(Operation.class));

        while (!workList.isEmpty()) {
            Operation s = workList.removeFirst();

            // A copy that carries control flow links stays, since removing it would drop them.
            if (Semantics.isCopy(s) && s.getOutLinks().isEmpty()) {
                /* record info */
                RegOperand dest = s.getDestOperand(0);
                RegOperand src = (RegOperand) s.getSrcOperand(0);
                /* the dest is defined once, then any uses of the def has to be updated to
                 * use its immediate src. In a SSA form, all defs are unique
                 */

                Set<RegOperand> src_defs = src.getReachingDefs();
                if (src_defs == null) {
                    throw new OptiError("Must have def/use chain before performing copy propagation " + src.getOperation().getLabel() + "." + src);
                }
                if (src_defs.size() == 0) {
                    /* it is possible that the source of the move is not defined, for example,
                     * it is the $fp reg, if so we just continue
                     */
                    continue;
                } else if (src_defs.size() != 1) {
                    throw new OptiError("A src operand has more than 1 reaching defs in SSA -- " + src.toLabel());
                }
                RegOperand src_def = src_defs.iterator().next();
                /* remove itself in the use chain of the src's src def */
                src_def.removeUpwardsExposedUse(src);

                Set<RegOperand> dest_uses = dest.getUpwardsExposedUses();
                if (dest_uses == null) {
                    throw new OptiError("Must have def/use chain before performing copy propagation " + dest.getOperation().getLabel() + "." + dest);
                }
                Iterator destUseIter = dest_uses.iterator();
                while (destUseIter.hasNext()) {
                    // Each use of the copy's dest is rewired, in both directions, to the copy's
                    // source register and that register's definition.
                    RegOperand dest_use = (RegOperand) destUseIter.next();
                    /* make them to use src reg */
                    dest_use.setRegister(src.getRegister());
                    /* make the src's def the reaching def of the use */
                    dest_use.removeReachingDef(dest);
                    dest_use.addReachingDef(src_def);
                    /* add the use into the use chain of the src's src def too */
                    src_def.addUpwardsExposedUse(dest_use);
                    // The user may itself be a copy whose source just changed, so it is queued
                    // again, at most once.
                    if (!workList.contains(dest_use.getOperation())) {
                        workList.add(dest_use.getOperation());
                    }
                }
                // The copy has no users left; it and its label leave the module.
                s.getParent().removeChild(s);
                s.getModule().undefLabel(s.getLabel());

            }
        }
    }
}
