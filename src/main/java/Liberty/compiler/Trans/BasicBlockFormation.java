package Liberty.compiler.Trans;

import Liberty.compiler.Extension.Profile;
import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IR.CodeContainer;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.ControlLink;
import Liberty.compiler.IR.ImmOperand;
import Liberty.compiler.IR.LabelConstant;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Semantics;
import Liberty.compiler.Machine.Instruction;
import Liberty.compiler.View.LinearView;

import java.util.Iterator;

/**.
 * 
 * Splits <code>ControlBlock</code> hierarchies into basic blocks.
 * In creating the basic blocks, the following
 * rules are followed: (1) A subroutine call and the following jump may be placed at the
 *  end of a basic block.
 * 
 * (2) When the constructed BasicBlock is to be placed into a SuperBlock.
 * Liberty permits implicit fallthrough between BasicBlocks to facilitate this.
 *
 */
public class BasicBlockFormation {

    /**.
     *
     * This method converts the target *ControlBlock* hierarchy into a hierarchy
     * that strictly adheres to basic block formation rules. That is, the
     * <code>ControlBlock</code> must either end with a branch (in which case no operation
     * can follow it), or with call followed by unconditional jump
     *
     * @param target
     *      the hierarchy that is to be converted to a strict BB hierarchy
     *
     */
	public static void formStrictBB(CodeContainer target) {

		// A null target is ignored.
		if (target == null)
			return;

		LinearView<ControlBlock> cbs = new LinearView<ControlBlock>(
				ControlBlock.class, target);

		for (ControlBlock cb : cbs) {
			// Strict mode: a non-call branch may only be followed by a special branch.
			splitControlBlock(cb, true);
		}
	} // end of method

    /**.
     * This method transforms the given <code>CodeContainer</code> hierarchy to a
     * comformant version. That is the subroutine calls are followed by jumps,
     * or are at the end of the <code>ControlBlock</code>
     *
     * @param target
     *
     */
	public static void transform(CodeContainer target) {

		if (target == null)
			return;

		LinearView<ControlBlock> cbs = new LinearView<ControlBlock>(
				ControlBlock.class, target);

		for (ControlBlock cb : cbs) {
			// Lenient mode: a non-call branch may be followed by any branch.
			splitControlBlock(cb, false);
		}
	} // end of method

    /**.
     *  Given a *ControlBlock*, this method ensures, that the *ControlBlock* follows
     * the standard basic block formation rules. These rules are :
     * (1) A *ControlBlock* must end with an *Operation*, which must be either a branch,
     * or a subroutine call
     * (2) A call may be followed by a branch in the same *ControlBlock*
     *
     * If, upon parsing the *ControlBlock*, this method determines that these rules are
     * about to be violated, the *ControlBlock* is split at the appropriate location.
     * The split location depends on the strict parameter.
     *
     * @param cb
     *              Control block that is being parsed.
     * @param strict
     *              If this parameter is set, a branch may only be followed by a
     *              special branch; otherwise a branch may be followed by any branch
     */
	public static void splitControlBlock(ControlBlock cb, boolean strict) {

		// newcb starts equal to cb, so the do-while ends after a pass that makes no split. After a
		// split, the next pass reparses the new block.
		ControlBlock newcb = cb; // !!! IMPORTANT don't remove !!!

		do {
			cb = newcb;
			Iterator<Operation> operations = new LinearView<Operation>(
					Operation.class, cb).iterator();

			Operation nextOper = null;
			Operation oper;

			// The first operation is primed here. A block with zero or one operation is never
			// split, because every check needs a following operation.
			if (operations.hasNext()) {
				nextOper = operations.next();
			}

			while (operations.hasNext()) {
				oper = nextOper;
				nextOper = operations.next();

				// Calls count as branches to Semantics but may be followed by other code, so they
				// never force a split.
				if (Semantics.isBranch(oper) && !Semantics.isCall(oper)) {
					if ((strict && !(Semantics.isBranch(nextOper)
							&& nextOper.getInstruction().isSpecial()))
							|| (!strict && !Semantics.isBranch(nextOper))) {
						newcb = (ControlBlock) cb.split(oper);
						oper.getInstruction().getSemantics()
								.getOperator().prettyPrint(new PrettyPrinter());

						// A conditional branch can fall through. An explicit control operation
						// with a new label guided by the branch's is added to reach newcb.
						if (!Semantics.isUnconditionalBranch(oper)) {
							Operation linkOper =
								new Operation(oper.getModule(), oper.getModule()
									.newLabel(Operation.class, oper), Instruction.Control);
							cb.appendChild(linkOper);
							linkOper.addSrcOperand(new ImmOperand(linkOper,
									new LabelConstant(newcb.getLabel())));
							Iterator<ControlLink> outLinkIter =
								oper.getOutLinks().iterator();
							// The fallthrough weight is the block weight minus the summed out-link
							// weights. A block of 100 with branch links totalling 30 gives 70 to
							// newcb. Without a block profile the fallthrough gets none.
							double profileWeight = 0.0;
							ControlLink outLink = null;
							Profile profile = null;
							if (cb.getProfile() != null) {
								while (outLinkIter.hasNext()) {
									outLink =
										outLinkIter.next();
									profileWeight +=
										outLink.getProfile().getWeight();
								}
								profileWeight =
									cb.getProfile().getWeight() - 
										profileWeight;
								profile = new Profile(profileWeight);
								newcb.setProfile(new Profile(profileWeight));
							}
							ControlLink.link(linkOper, newcb, profile);
						}
						// Stops this pass; the outer loop rescans starting from newcb.
						break;
					}
				}
			}// while()
		} while (newcb != cb);

	}// end of method

}
