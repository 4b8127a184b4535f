/*
 * Gives heap types defaults of unknown length, no subtype relation and empty printed text.
 */
package Liberty.compiler.Type;

import Liberty.compiler.IO.PrettyPrinter;

public abstract class HeapType extends Type {
	public int getLength() {
		return -1;
	}
	

	public boolean isSub(Type t) {
		return false;
	}
	

	public void prettyPrint(PrettyPrinter p) {}
	
	public String toPrintString() {
		return "";
	}
}
