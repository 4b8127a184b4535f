package Liberty.compiler.Expression;

import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Type.Type;
import Liberty.compiler.Type.Typeable;

/**
 * An Expression or Expression substitution
 */
public abstract class Expression extends ExpressionObject implements Typeable
{
    /**
     * The constructor is package-private, so every Expression subclass lives in this package.
     */
    Expression()
    {
    }

    public abstract Type getType();

    /**
     * Return the value of this expression as an instance of the specified
     * class, if possible.
     *
     * @param  clss  Class of return
     * @return the value of this expression as an instance of the specified
     *       class, if possible; otherwise null
     */
    public abstract <Typ extends Typeable> Typ toValue(Class<Typ> clss);

    /**
     * Constructs an Expression from raw input, making no assumptions
     * concerning the type of the Expression.
     *
     * @param tokenizer Contains the next input characters
     *
     * @return Constructed Expression
     */
    public static Expression read(Tokenizer tokenizer)
    {
        // One token of lookahead decides the form: an opening parenthesis starts an
        // OperatorExpression, and anything else is read as an atom.
        if(tokenizer.lookingAt(OperatorExpression.PREFIX))
        {
            return new OperatorExpression(tokenizer);
        }
        else
        {
            return new AtomicExpression(tokenizer);
        }
    }

    public abstract boolean contains(Expression expr);

    /**
     * Each subclass must supply equality together with a hash code that agrees with it.
     */
    public abstract boolean equals(Object obj);
    public abstract int hashCode();
    public abstract <Arg,Ret> Ret accept(ExpressionVisitor<Arg,Ret> visitor,
                                         Arg arg);
}
