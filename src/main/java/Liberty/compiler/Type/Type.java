/*
 * Root of the type hierarchy: each type reports a length and decides whether it is a sub of
 * another, and isSuper runs that test the other way. construct picks a parser from the text's
 * prefix, and the shared constants cover common types.
 */
package Liberty.compiler.Type;

import Liberty.compiler.IO.Tokenizer;

public abstract class Type extends TypeObject {

	public abstract int getLength();
	public abstract boolean isSub(Type t);
	public final boolean isSuper(Type t) {
		return t.isSub(this);
	}
	
	/**
	 * Pointer is tried before array, and any other text goes to BasicType.
	 */
	public static Type construct(Tokenizer tokenizer) {
		if (tokenizer.lookingAt(PointerType.PREFIX))
			return new PointerType(tokenizer);
		
		if (tokenizer.lookingAt(ArrayType.PREFIX))
			return new ArrayType(tokenizer);
		
		return new BasicType(tokenizer);
	}
	
	
	public static Type Unknown = new BasicType(BasicType.UNKNOWN, -1);
	public static Type Void    = new BasicType(BasicType.VOID, 0);
	/**
	 * Predicates are one-bit ints.
	 */
	public static Type Pred    = new BasicType(BasicType.INT, 1);
	public static Type Int     = new BasicType(BasicType.INT, -1);
	public static Type Uint    = new BasicType(BasicType.UINT, -1);
	public static Type Float   = new BasicType(BasicType.FLOAT, -1);
	public static Type CharArray = new ArrayType(-1,
			                          new BasicType(BasicType.INT, 8));
	

}
