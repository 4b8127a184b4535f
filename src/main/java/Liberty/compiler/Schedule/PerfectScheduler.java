package Liberty.compiler.Schedule;

import Liberty.compiler.IR.Region;

/**.
 * Abstraction responsible for scheduling of <code>
 * ControlBlock</code> to generate schedule which are perfect
 * on account of precedence as well as conflict constraints
 */

public class PerfectScheduler extends Scheduler {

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
