package Liberty.compiler.Expression;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Type.Type;
import Liberty.compiler.Type.Typeable;

import java.util.regex.Pattern;

/**
 *  A floating-point constant
 */
public class FloatConstant extends ExpressionObject implements Typeable
{
    /**
     * This shares the tokenizer's float pattern, whose match is handed to Double.parseDouble
     * below.
     */
    static Pattern PREFIX =  Tokenizer.FLOAT;

    private double value;
    private Type type;

    /**
     * Construct a FloatConstant object with the specified value and type
     *
     * @param value  Value of the FloatConstant
     * @param type  Type of the FloatConstant
     */
    public FloatConstant(double value, Type type)
    {
        this.value = value;
        this.type = type;
        // The type is stored before the check, but a failing check throws, so no FloatConstant is
        // handed out with a type outside Float.
        if(!type.isSub(Type.Float))
        {
            throw new ExpressionException("Type " + type.toString() +
                " cannot be the type of a floating-point constant.");
        }
    }

    /**
     * Construct a FloatConstant object with the specified value with the
     * built-in type 'Float'
     *
     * @param value  Value of the FloatConstant
     */
    public FloatConstant(double value)
    {
        this.value = value;
        // No type check is needed here because Float itself is used.
        this.type = Type.Float;
    }

    /**
     * Construct a FloatConstant object , which is printed in the format
     * in which it is read:  value:type, if the type is not 'Float'
     * @param tokenizer Contains next input to read
     *
     */
    public FloatConstant(Tokenizer tokenizer)
    {
        tokenizer.eat(PREFIX);
        value = Double.parseDouble(tokenizer.group());
        // The ":type" suffix is optional and defaults to Float. This matches prettyPrint, which
        // omits the suffix exactly when the type equals Float.
        if(tokenizer.lookingAt(Tokenizer.COLON))
        {
            tokenizer.eat(Tokenizer.COLON);
            type = Type.construct(tokenizer);
            if(!type.isSub(Type.Float))
            {
                throw new ExpressionException("Type " + type.toString() +
                        " cannot be the type of a floating-point constant.");
            }
        }
        else
        {
            type = Type.Float;
        }
    }

    /**
     * Get the value of this FloatConstant
     *
     * @return  The value of this FloatConstant
     */
    public double getValue()
    {
        return value;
    }

    /**
     * Two FloatConstants are equal when they have the same value and type.
     */
    public boolean equals(Object obj)
    {
        return (obj instanceof FloatConstant)
                && Double.compare(((FloatConstant)obj).value, value) == 0
                && ((FloatConstant)obj).type.equals(type);
    }

    public int hashCode()
    {
        return Double.hashCode(value);
    }

    /**
     * Get the Type of this FloatConstant
     *
     * @return  Type of this FloatConstant
     */
    public Type getType()
    {
        return type;
    }

    /**
     * Write a Printed representation of this FloatConstant to the specified
     * PrettyPrinter.  No newline character is printed at the end.  Note
     * that the String representation of this FloatConstant does not contain
     * spaces around balanced parentheses, commas, etc.  This is to permit
     * automatic segregation of the Printed form of a Program into multiple
     * lines.
     *
     * @param  p  Destination for the print
     */
    public void prettyPrint(PrettyPrinter p)
    {
        // Double.toString may use exponent form, e.g. 1e10 prints as "1.0E10" and 0.5 as "0.5".
        p.print(Double.toString(value));
        // A Float subtype T prints as "2.5:T", while plain Float prints only "2.5".
        if(!type.equals(Type.Float))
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
