/*
 * Implemented by anything that can report its Type.
 */
package Liberty.compiler.Type;

public interface Typeable {
	public Type getType();
	
}
