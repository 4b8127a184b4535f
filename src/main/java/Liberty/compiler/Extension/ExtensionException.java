/*
 * Checked exception with a message; only package classes can construct it.
 */
package Liberty.compiler.Extension;

public class ExtensionException extends Exception {
    ExtensionException(String cause) { 
        super(cause); 
    }
}
