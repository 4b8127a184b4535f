package Liberty.compiler.Expression;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Type.ArrayType;
import Liberty.compiler.Type.BasicType;
import Liberty.compiler.Type.Type;
import Liberty.compiler.Type.Typeable;

import java.util.regex.Pattern;

/**
 * A string constant
 */
public class StringConstant extends ExpressionObject implements Typeable
{
    /**
     * Lookahead needs only the opening quote, and the full PATTERN decides where the string ends.
     */
    static Pattern PREFIX = Tokenizer.DQUOTE;

    /**
     * Matches a double-quoted string in which \" does not end the string, so "say \"hi\"" is read
     * as one token.
     */
    private static Pattern PATTERN = Pattern.compile("\"(\\\\\"|[^\"])*\"");

    private String value;
    private Type type;

    /**
     * Construct a StringConstant object with the specified value and type
     *
     * @param value  Value of the StringConstant
     * @param type  Type of the StringConstant
     */
    public StringConstant(String value, Type type)
    {
        this.value = value;
        this.type = type;
        // The given type must be CharArray or a subtype of it, or construction throws.
        if(!type.isSub(Type.CharArray))
        {
            throw new ExpressionException("Type " + type.toString() +
                " cannot be the type of a string constant.");
        }
    }

    /**
     * Construct an StringConstant object with the specified value with the
     * built-in type 'CharArray' with length set to the length of the specified
     * String. The type will always print out, unlike the other constants.
     *
     * @param value  Value of the StringConstant
     */
    public StringConstant(String value)
    {
        this.value = value;
        // The array length is value.length() of the given text, e.g. 3 for abc.
        this.type = new ArrayType(value.length(), new BasicType(BasicType.INT, 8));
    }

    /**
     * Construct an StringConstant object , which is printed in the format
     * in which it is read:  "value":type
     * @param tokenizer Contains next input to read
     *
     */
    public StringConstant(Tokenizer tokenizer)
    {
        tokenizer.eat(PATTERN);
        // The stored value keeps its surrounding quotes and escapes exactly as read, so
        // prettyPrint can write it back unchanged.
        value = tokenizer.group();
        if(tokenizer.lookingAt(Tokenizer.COLON))
        {
            tokenizer.eat(Tokenizer.COLON);
            type = Type.construct(tokenizer);
            if(!type.isSub(Type.CharArray))
            {
                throw new ExpressionException("Type " + type.toString() +
                        " cannot be the type of a string constant.");
            }
        }
        else
        {
            // Without a suffix the type defaults to CharArray. prettyPrint always writes the
            // suffix, so printed strings always carry ":type".
            type = Type.CharArray;
        }
    }

    /**
     * Get the value of this StringConstant
     *
     * @return  The value of this StringConstant
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Get the Type of this StringConstant
     *
     * @return  Type of this StringConstant
     */
    public Type getType()
    {
        return type;
    }

    /**
     * Write a Printed representation of this StringConstant to the specified
     * PrettyPrinter.  No newline character is printed at the end.  Note
     * that the String representation of this StringConstant does not contain
     * spaces around balanced parentheses, commas, etc.  This is to permit
     * automatic segregation of the Printed form of a Program into multiple
     * lines.
     *
     * @param  p  Destination for the print
     */
    public void prettyPrint(PrettyPrinter p)
    {
        p.print(value);
        p.print(":");
        type.prettyPrint(p);
    }

    /**
     * Get a brief description of the type of this ExpressionObject, to be used
     * for error messages.
     *
     * @return  A string representing the type of this ExpressionObject
     */
    public String toPrintString()
    {
        // This returns the stored text itself, which includes the quotes when it was read from
        // input.
        return value;
    }
}
