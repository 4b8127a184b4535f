/*
 * Models an array as an element count and a base type, parsed from text such as "arr[4](int32)"
 * and printed back in the same form. A count of -1 and a notype base stand for parts left
 * unwritten, and printing omits both.
 */
package Liberty.compiler.Type;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;

import java.util.regex.Pattern;

public class ArrayType extends Type {
	public static final Pattern PREFIX =
		Pattern.compile("arr(\\[([1-9][0-9]*)\\])?");

	private int length;
	private Type base;

	public ArrayType(int length, Type base) {
		this.length = length;
		this.base = base;
	}
	/**
	 * Reads the prefix, then an optional base in parentheses, so "arr" alone gives count -1 and an
	 * unknown base.
	 */
	public ArrayType(Tokenizer tokenizer) {
		tokenizer.eat(PREFIX);

		String len = tokenizer.group(2);
		if (len==null)
			length = -1;
		else 
			length = Integer.parseInt(len);
		
		if (tokenizer.lookingAt(Tokenizer.LPAREN)) {
			tokenizer.eat(Tokenizer.LPAREN);
			base = Type.construct(tokenizer);
			tokenizer.eat(Tokenizer.RPAREN);
		} else {
			base = new BasicType(BasicType.UNKNOWN, -1);
		}
	}
	

	/**
	 * Total length is count times base length: arr[4](int32) gives 4 * 32 = 128, and it is -1 if
	 * either is unknown.
	 */
	public int getLength() {
		if (length==-1 || base.getLength()==-1)
			return -1;
		else
			return length * base.getLength();
	}

	public Type getBaseType() {
		return base;
	}
	public int getElementNum() {
		return length;
	}

	/**
	 * Element counts are not compared here. An array is a sub of the unknown basic type, or of an
	 * array whose base its own base is a sub of.
	 */
	public boolean isSub(Type T) {
		if(T instanceof BasicType) {
			BasicType bt = (BasicType) T;
			return bt.getBase() == BasicType.UNKNOWN 
			&& bt.getLength() == -1;
		} else if(T instanceof ArrayType) {
			ArrayType at = (ArrayType) T;
			return base.isSub(at.base);
		}

		return false;
	}


	public boolean equals(Object o) {
		if ( o==null || !(o instanceof ArrayType) )
			return false;

		ArrayType t = (ArrayType)o;
		return (length == t.length && base.equals(t.base));
	}
	
	public String toPrintString() {
		StringBuffer b = new StringBuffer("arr");
		if ( length != -1 )
			b.append("[").append(length).append("]");

		if ( !base.equals(BasicType.Unknown) ) 
			b.append('(').append(base.toPrintString()).append(')');

		return b.toString();		
	}

	public void prettyPrint(PrettyPrinter p) {
		p.print("arr");
		if (length != -1)
			p.print("["+Integer.toString(length)+"]");

		if ( !base.equals(BasicType.Unknown)) {
			p.print("(");
			base.prettyPrint(p);
			p.print(")");
		}
	}
}
