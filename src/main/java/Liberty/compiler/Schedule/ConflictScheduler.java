package Liberty.compiler.Schedule;

import Liberty.compiler.IR.Region;

/**.
 * The <code>ConflictScheduler</code> is an abstraction responsible for
 * scheduling of <code>ControlBlock</code> to generate code with valid
 * register operations which scheduled together within a given
 * scheduled time frame.
 */

public class ConflictScheduler extends Scheduler {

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
        new ListScheduler().schedule(region);
    }

}
