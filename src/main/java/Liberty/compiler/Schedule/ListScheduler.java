package Liberty.compiler.Schedule;

import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.CodeContainer;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.IR.Region;
import Liberty.compiler.IR.Semantics;

import java.util.ArrayList;
import java.util.List;

/**.
 * The <code>ListScheduler</code> is an abstraction responsible for
 * scheduling of <code>ControlBlock</code> to generate code with valid
 * register operations which scheduled together within a given
 * scheduled time frame.
 */

public class ListScheduler extends Scheduler {

    /**
     * The ready list, filled and drained through updateReadyList as operations become schedulable.
     * It has no initializer and package access, so it is null until assigned.
     */
    List<Operation> ready;

    /**.
     * This is the interface method which schedules all <code>
     * ControlBlock</code> belonging to the <code>region</code>
     * currently in focus.
     *
     * @param region the <code>Region</code> on which scheduling
     *                 is to be performed
     */
    @Override
    public void schedule(Region region) {
        for (ControlBlock cb : region.getDescendants(ControlBlock.class))
            schedule(cb);
    }

    /**.
     *    This method accepts a <code>ControlBlock</code> and schedules
     *    all its <code>Operations</code>.
     *
     * @param cb reference to a <code>ControlBlock</code> that needs
     *           to be scheduled
     */
    public void schedule(ControlBlock cb) {
        List<Operation> opers = new ArrayList<Operation>();
        for (Code code : cb.getChildren())
            opers.add((Operation) code);
        // chain[i] is the longest chain of operations after opers[i], each depending on the one
        // before it. An operation that depends on an earlier one is not ready yet.
        int[] chain = new int[opers.size()];
        ready = new ArrayList<Operation>(opers);
        for (int i = opers.size() - 1; i >= 0; i--)
            for (int j = i + 1; j < opers.size(); j++)
                if (depends(opers.get(j), opers.get(i))) {
                    chain[i] = Math.max(chain[i], chain[j] + 1);
                    ready.remove(opers.get(j));
                }
        // The placed operations gather at the front of the block, the others follow in their old
        // order. The longest chain goes next, on a tie the operation that stood earlier.
        for (int placed = 0; placed < opers.size(); placed++) {
            Operation next = ready.get(0);
            for (Operation oper : ready) {
                int i = opers.indexOf(oper), j = opers.indexOf(next);
                if (chain[i] > chain[j] || (chain[i] == chain[j] && i < j))
                    next = oper;
            }
            cb.addChildBefore(next, cb.getChild(placed));
            updateReadyList(next);
        }
    }

    /**.
     * This method distinguishes the readiness of a scheduled operation
     * and add the operation to/ remove the operation from the ready list.
     *
     * @param oper operation that needs to check for readiness
     */
    protected void updateReadyList(Operation oper) {
        ready.remove(oper);
        // The operations not yet placed follow oper, in their old order. One that depends on oper
        // becomes ready when it depends on none of those before it.
        CodeContainer cb = oper.getParent();
        for (Code code = cb.getChildAfter(oper); code != null; code = cb.getChildAfter(code)) {
            boolean free = depends((Operation) code, oper);
            for (Code before = cb.getChildAfter(oper); free && before != code;
                 before = cb.getChildAfter(before))
                free = !depends((Operation) code, (Operation) before);
            if (free)
                ready.add((Operation) code);
        }
    }

    /**
     * True when later, which stands after earlier in their block, must stay after it: one of them
     * is a branch (calls and returns are branches too), a special operation or carries control
     * links; both touch memory and one of them stores; or one writes a register (compared by its
     * Register) that the other reads, as a source or a predicate, or writes.
     */
    private boolean depends(Operation later, Operation earlier) {
        List<List<RegOperand>> regs = new ArrayList<List<RegOperand>>();
        for (Operation oper : new Operation[] {later, earlier}) {
            if (Semantics.isBranch(oper) || oper.getInstruction().isSpecial()
                || !oper.getOutLinks().isEmpty())
                return true;
            List<RegOperand> list = new ArrayList<RegOperand>(oper.getDestOperands());
            list.addAll(oper.getRegSrcOperands());
            list.addAll(oper.getPredOperands());
            regs.add(list);
        }
        if ((Semantics.isStore(later) || Semantics.isStore(earlier))
            && (Semantics.isLoad(later) || Semantics.isStore(later))
            && (Semantics.isLoad(earlier) || Semantics.isStore(earlier)))
            return true;
        for (RegOperand a : regs.get(0))
            for (RegOperand b : regs.get(1))
                if (a.getRegister().equals(b.getRegister())
                    && (later.containsDestOperand(a) || earlier.containsDestOperand(b)))
                    return true;
        return false;
    }
}
