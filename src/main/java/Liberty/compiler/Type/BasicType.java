/*
 * Represents scalar types as a kind code plus a width, where a width of -1 means unknown.
 * Instances are built directly or parsed from text, checked so that void keeps width 0, ordered by
 * isSub, and printed back as the kind name followed by any known width.
 */
package Liberty.compiler.Type;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;

import java.util.regex.Pattern;

public class BasicType extends Type {
	/**
	 * Matches a type name followed by an optional width, e.g. "int32", "void0" or "int". A missing
	 * width is unknown (-1), except void's, which is 0.
	 */
	public static final Pattern PREFIX =
		Pattern.compile("(notype|void|int|uint|float)(0|[1-9][0-9]*)?");

	
	/**
	 * Kind codes; UNKNOWN is the "notype" kind, which isSub lets match any kind.
	 */
	public static final int UNKNOWN = 0;
	public static final int VOID = 1;
	public static final int INT = 2;
	public static final int UINT = 3;
	public static final int FLOAT = 4;
	
	private int base;
	private int length;
	
	public BasicType(int base, int length) {
		this.base = base;
		this.length = length;
		if (base == VOID && length != 0)
			throw new TypeException("the length of void type must be zero");
	}
	
	public BasicType(Tokenizer tokenizer) {
		tokenizer.eat(PREFIX);

		String bstr = tokenizer.group(1);
		if (bstr.equals("notype"))
			base = UNKNOWN;
		else if (bstr.equals("void"))
			base = VOID;
		else if (bstr.equals("int"))
			base = INT;
		else if (bstr.equals("uint"))
			base = UINT;
		else if (bstr.equals("float"))
			base = FLOAT;
		else
			throw new Error("Something's wrong with the implementation");
		
		String len = tokenizer.group(2);
		if ( len != null )
			length = Integer.parseInt(len);
		else if (base != VOID)
			length = -1;

		// Reached with a nonzero length only when a width was written on void, as in "void8",
		// which fails here.
		if (base==VOID && length != 0)
			throw new TypeException("the length of void type must be zero");
	}

	
	public int getLength() {
		return length;
	}

	public int getBase() {
		return base;
	}

	/**
	 * A subtype needs the same kind, or a notype target, and a width no wider than the target's
	 * unless the target's is unknown. So int8 is a sub of int32 and of int, but int32 is not a sub
	 * of int8.
	 */
	public boolean isSub(Type t) {
		if (t == null || !(t instanceof BasicType))
			return false;
		
		BasicType bt = (BasicType) t;
		return (bt.base == UNKNOWN || bt.base == base) &&
		       (bt.length == -1 || bt.length >= length);
	}

	public boolean equals(Object o) {
		if (o==null || ! (o instanceof BasicType))
			return false;
		
		BasicType bt = (BasicType) o;
		return bt.base == base && bt.length == length;
	}
	

	public String toPrintString() {
		return this.toString();

	}

	public void prettyPrint(PrettyPrinter p) {
		if ( base == UNKNOWN ) 
			p.print("notype");
		else if ( base == VOID ) 
			p.print("void");
		else if ( base == INT )
			p.print("int");
		else if ( base == UINT )
			p.print("uint");
		else if ( base == FLOAT )
			p.print("float");
		else
			throw new Error("Something's wrong with the implementation");

		if ( length != -1 )
			p.print(Integer.toString(length));
	}
	
	/**
	 * Shared unknown instance that array and pointer printing compare against to decide whether to
	 * leave out the base.
	 */
	public static BasicType Unknown = new BasicType(UNKNOWN, -1);
}
