/*
 * Unchecked error for invalid IR; only this package can construct it.
 */
package Liberty.compiler.IR;

public class IRError extends Error {

    IRError(String cause) {
        super(cause);
    }
}
