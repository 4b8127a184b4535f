/*
 * Checked exception carrying a message, built only within this package.
 */
package Liberty.compiler.Machine;

public class MachineException extends Exception {
    MachineException(String cause) {
	super(cause);
    }
}
