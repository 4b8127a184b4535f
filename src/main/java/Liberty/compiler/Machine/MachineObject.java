/*
 * Base for objects owned by a Machine: keeps the owning machine and requires subclasses to give a
 * print string.
 */
package Liberty.compiler.Machine;

import Liberty.compiler.IO.Printed;

public abstract class MachineObject extends Printed {
    public MachineObject(Machine machine) { this.machine = machine; }
    public final Machine getMachine() { return machine; }
    Machine machine;
    public abstract  String toPrintString();
}
