/*
 * Unchecked error raised when a view is built from invalid input.
 */
package Liberty.compiler.View;

public class ViewError extends Error {
    ViewError(String cause){
    super(cause);
  }

}
