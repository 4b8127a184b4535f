/*
 * Base for type objects, each of which must supply its printed text.
 */
package Liberty.compiler.Type;

import Liberty.compiler.IO.Printed;

public abstract class TypeObject extends Printed {
	public abstract String toPrintString();
}
