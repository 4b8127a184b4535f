package Liberty.compiler.Opti;

/**.
 * Exception class for optimization error
 *
 */
@SuppressWarnings("serial")
public class OptiError extends Error {

	public OptiError(String s) {
		// Extends Error, so callers need not declare or catch it.
		super(s);
	}
}
