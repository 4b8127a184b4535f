/*
 * Models a pointer as a bit width and the type it points to, parsed from text such as
 * "ptr32(int8)" and printed back the same way. A width of -1 and a notype base mark the parts left
 * unwritten.
 */
package Liberty.compiler.Type;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;

import java.util.regex.Pattern;

public class PointerType extends Type {
	public static final Pattern PREFIX =
		Pattern.compile("ptr([1-9][0-9]*)?");
	
	private int length; //bit width
	private Type base;
	
	public PointerType(int length, Type base ) {
		this.length = length;
		this.base = base;
	}

	/**
	 * Pointer of the given width to an unknown type.
	 */
	public PointerType(int length) {
		this(length, new BasicType(BasicType.UNKNOWN, -1));
	}
	
	public PointerType(Tokenizer tokenizer) {
		tokenizer.eat(PREFIX);

		String len = tokenizer.group(1);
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
	
	public int getLength() {
		return length;
	}

	public Type getBaseType() {
		return base;
	}

	/**
	 * A pointer is a sub of notype whose width is unknown or equal. It is also a sub of a pointer
	 * whose width is unknown or equal and whose base is a super of its own base: ptr32(int8) is a
	 * sub of ptr(int32) because int8 is a sub of int32.
	 */
	public boolean isSub(Type T) {
		if ( T instanceof BasicType ) {
			BasicType bt = (BasicType) T;
			return bt.getBase()==BasicType.UNKNOWN && 
			     (bt.getLength()==-1 || bt.getLength()==length);
			
		} else if ( T instanceof PointerType ) {
			PointerType pt = (PointerType) T;
			return (pt.length==-1 || pt.length==length) && base.isSub(pt.base);
		}

		return false;
	}

	public boolean equals(Object o) {
		if ( !(o instanceof PointerType))
			return false;
		
		PointerType t = (PointerType)o;
		return (length == t.length && base.equals(t.base));
	}

	public String toPrintString() {
		return this.toString();
	}

	public void prettyPrint(PrettyPrinter p) {
		p.print("ptr");

		if ( length != -1 )
			p.print(Integer.toString(length));

		if ( !base.equals(BasicType.Unknown) ) {
			p.print("(");
			base.prettyPrint(p);
			p.print(")");
		}
	}

}
