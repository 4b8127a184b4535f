/*
 * Unchecked error raised when a type breaks a rule, such as void with nonzero width.
 */
package Liberty.compiler.Type;

public class TypeException extends RuntimeException {
	public TypeException(String cause) { super(cause); }
}
