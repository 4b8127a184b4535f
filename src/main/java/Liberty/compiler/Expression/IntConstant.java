package Liberty.compiler.Expression;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Type.Type;
import Liberty.compiler.Type.Typeable;

import java.util.regex.Pattern;

/**
 * An integer constant
 */
public class IntConstant extends ExpressionObject implements Typeable
{
   /**
    * This shares the tokenizer's integer pattern with the reader below.
    */
   static Pattern PREFIX = Tokenizer.INT;

    private long value;
    private Type type;

    /**
     * Construct an IntConstant object with the specified value and type
     *
     * @param value  Value of the IntConstant
     * @param type  Type of the IntConstant
     */
    public IntConstant(long value, Type type)
    {
        this.value = value;
        this.type = type;

        // As with FloatConstant, the given type must be Int or a subtype of it, or construction
        // throws.
        if(!type.isSub(Type.Int))
        {
            throw new ExpressionException("Type " + type.toString() +
                    " cannot be the type of an integer constant.");
        }
    }

    /**
     * Construct an IntConstant object with the specified value with the
     * built-in type 'Int'
     *
     * @param value  Value of the IntConstant
     */
    public IntConstant(long value)
    {
        this.value = value;
        this.type = Type.Int;
    }

    /**
     * Construct an IntConstant object , which is printed in the format
     * in which it is read:  value:type, if the type is not 'Int'
     * @param tokenizer Contains next input to read
     *
     */
    public IntConstant(Tokenizer tokenizer)
    {
        tokenizer.eat(PREFIX);
        // Digits beyond the long range, such as 9223372036854775808, make Long.parseLong throw
        // NumberFormatException rather than wrap around.
        value = Long.parseLong(tokenizer.group());
        // The ":type" suffix is optional and defaults to Int. This mirrors prettyPrint, which
        // omits it only when the type equals Int.
        if(tokenizer.lookingAt(Tokenizer.COLON))
        {
            tokenizer.eat(Tokenizer.COLON);
            type = Type.construct(tokenizer);
            if(!type.isSub(Type.Int))
            {
                throw new ExpressionException("Type " + type.toString() +
                        " cannot be the type of an integer constant.");
            }
        }
        else
        {
            type = Type.Int;
        }
    }

    /**
     * Get the value of this IntConstant
     *
     * @return  The value of this IntConstant
     */
    public long getValue()
    {
        return value;
    }

    /**
     * Two IntConstants are equal when they have the same value and type.
     */
    public boolean equals(Object obj)
    {
        return (obj instanceof IntConstant) && ((IntConstant)obj).value == value
                && ((IntConstant)obj).type.equals(type);
    }

    public int hashCode()
    {
        return Long.hashCode(value);
    }

    /**
     * Get the Type of this IntConstant
     *
     * @return  Type of this IntConstant
     */
    public Type getType()
    {
        return type;
    }

    /**
     * Write a Printed representation of this IntConstant to the specified
     * PrettyPrinter.  No newline character is printed at the end.  Note
     * that the String representation of this IntConstant does not contain
     * spaces around balanced parentheses, commas, etc.  This is to permit
     * automatic segregation of the Printed form of a Program into multiple
     * lines.
     *
     * @param  p  Destination for the print
     */
    public void prettyPrint(PrettyPrinter p)
    {
       p.print(Long.toString(value));
        // For example, 5 of type Int prints "5", and 5 of another Int subtype T prints "5:T".
        if(!type.equals(Type.Int))
        {
            p.print(":");
            type.prettyPrint(p);
        }
    }

    /**
     * Get a brief description of the type of this ExpressionObject, to be used
     * for error messages.
     *
     * @return  A string representing the type of this ExpressionObject
     */
    public String toPrintString()
    {
        return toString();
    }
}
