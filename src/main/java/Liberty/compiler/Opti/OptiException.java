package Liberty.compiler.Opti;

/**.
 * Exception class for optimization error
 *
 */
@SuppressWarnings("serial")
public class OptiException extends Exception {
	/**.
	 * default constructor
	 *
	 * @param s
	 * error message
	 */
	public OptiException(String s) {
		// Checked counterpart of OptiError, so callers must declare or catch it.
		super(s);
	}
}
