/*
 * Unchecked error with a message; only package classes can construct it.
 */
package Liberty.compiler.Extension;

public class ExtensionError extends Error {
    ExtensionError(String cause) {
        super(cause);
    }
}
