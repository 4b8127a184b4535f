package Liberty.compiler.Opti;

import Liberty.compiler.Analysis.AnalysisError;
import Liberty.compiler.Analysis.ImmDominatingCopies;
import Liberty.compiler.IR.CodeContainer;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.IR.Semantics;
import Liberty.compiler.Machine.Register;
import Liberty.compiler.View.LinearView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Non-SSA copy propagation in one pass. Each use's operation must carry an ImmDominatingCopies
 * result, and each copy's dest must have upwards exposed uses.
 */
public class CopyPropagation {
	/*
	 * pre-condition: dominatingCopies (result of that analysis is dependent on
	 * upward exposed uses)
	 */

	private static final List<Class> LEGAL = new ArrayList<Class>();

	static {
		LEGAL.add(Procedure.class);
		LEGAL.add(ControlBlock.class);
	}

	public static void transform(CodeContainer target) {

		if (target == null) {
			throw new AnalysisError(
					"Copy propagation cannot be applied on a null target");
		}
		if (!LEGAL.contains(target.getClass())) {
			throw new AnalysisError(
					"Copy propagation cannot be applied on "
							+ target.getClass().getName());
		}

		LinearView<Operation> operView = new LinearView<Operation>(
				Operation.class, target);

		Iterator operIter = operView.iterator();
		while (operIter.hasNext()) {
			Operation s = (Operation) operIter.next();
			if (Semantics.isCopy(s)) {
				/* record info */
				Register src_reg = ((RegOperand) s.getSrcOperand(0)).getRegister();
				/* and try to propagate copy */
				boolean remove_s = true;
				Iterator useIter = s.getDestOperand(0).getUpwardsExposedUses()
						.iterator();
				while (useIter.hasNext()) {
					RegOperand use = (RegOperand) useIter.next();
					Operation u = use.getOperation();
					ImmDominatingCopies.Result u_immDominatingCopies = u
							.getExtension(ImmDominatingCopies.Result.class);
					// A use is rewritten only where s is an immediately dominating copy for it,
					// and not in a copy, whose own propagation rests on the register it read;
					// any other use keeps the copy alive.
					if (!Semantics.isCopy(u) && u_immDominatingCopies.contains(s)) {
						/* replace with src of copy */
						u.replaceSrcOperand(use, new RegOperand(u, src_reg));
					} else {
						remove_s = false;
					}
				}
				// Also true when the copy has no uses. A copy carrying control links stays, so
				// the flow it carries stays.
				if (remove_s && s.getOutLinks().isEmpty()) {
					s.getParent().removeChild(s);
				}
			}
		}
	}
}
