package Liberty.compiler.Schedule;

import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Region;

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

    }

    /**.
     *    This method accepts a <code>ControlBlock</code> and schedules
     *    all its <code>Operations</code>.
     *
     * @param cb reference to a <code>ControlBlock</code> that needs
     *           to be scheduled
     */
    public void schedule(ControlBlock cb) {

    }

    /**.
     * This method distinguishes the readiness of a scheduled operation
     * and add the operation to/ remove the operation from the ready list.
     *
     * @param oper operation that needs to check for readiness
     */
    protected void updateReadyList(Operation oper) {

    }
}
