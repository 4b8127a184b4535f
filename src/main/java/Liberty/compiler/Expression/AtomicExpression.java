package Liberty.compiler.Expression;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Printed;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.IO.TypeableReader;
import Liberty.compiler.Type.Type;
import Liberty.compiler.Type.Typeable;

import java.util.regex.Pattern;

/**
 * An Expression consisting of a single Variable, Label, StringConstant,
 * IntConstant, or FloatConstant.
 */
public class AtomicExpression extends Expression
{
    private  Typeable atom;
    /**
     * Matches a name that starts with an uppercase letter and is immediately followed by an
     * opening parenthesis, such as "Max(".
     */
    static Pattern
         PREFIX = Pattern.compile("[A-Z][A-Za-z_0-9]*\\(");


    /**
     * Construct an AtomicExpression based on the specified atom, which may
     * be the name of a Variable or Label, or a constant.
     *
     * @param  atom  Name of the Variable, Label, or constant
     */
    public AtomicExpression(Typeable atom)
    {
        this.atom = atom;
    }

    /**
     * Construct an AtomicExpression by scanning the Printed form of the the
     * AtomicExpression from the specified Tokenizer.
     *
     * @param  tokenizer  Tokenizer containing the Printed representation of
     *       the specified AtomicExpression
     */
    public AtomicExpression(Tokenizer tokenizer)
    {
        // TypeableReader decides from the upcoming input which kind of atom is built.
        atom = TypeableReader.read(tokenizer);
    }

    /**
     * Determine if this AtomicExpression has the same atom as that specified.
     *
     * @param  obj  Object to be compared to this AtomicExpression
     *
     * @return  True if the specified Object and this AtomicExpression have
     *          exactly the same form, and false otherwise
     */
    public boolean equals(Object obj)
    {
        if(obj != null && obj instanceof AtomicExpression)
        {
            // Two atom expressions are equal exactly when their atoms are equal, so hashCode below
            // must stay derived from the atom alone.
            return getAtom().equals(((AtomicExpression)obj).getAtom());
        }
        else
        {
            return false;
        }
    }

    /**
     * Compute a hash code for this AtomicExpression.  The method may be called
     * more than once during the lifetime of an Object, but must return the
     * same value for all invocations.  If two Objects are compared using
     * their equals methods, and those methods indicate Object equality, then
     * their hash codes must be equal.  If two Objects are compared for
     * equality, however, their hash codes need not be equal.
     */
    public int hashCode()
    {
        return getAtom().hashCode();
    }

    /**
     * Get the type of this AtomicExpression, which is the type of the
     * underlying Typeable.
     *
     * @return  The type of this AtomicExpression
     */
    public Type getType()
    {
        return atom.getType();
    }

    /**
     * Get the atom of this AtomicExpression, which may be an instance of
     * any of the following classes: Expression (a constant expression),
     * Label, or Variable.
     *
     * @return  The atom of this AtomicExpression
     */
    public Typeable getAtom()
    {
        return atom;
    }

    /**
     * Get a brief description of the type of this ExpressionObject, to be used
     * for error messages.
     *
     * @return  A string representing the type of this ExpressionObject
     */
    public String toPrintString()
    {
        return "atom";
    }

    /**
     * Write a Printed representation of this AtomicExpression to the specified
     * PrettyPrinter.  No newline character is printed at the end.  Note
     * that the String representation of this AtomicExpression does not
     * contain spaces around balanced parentheses, commas, etc.  This is
     * to permit automatic segregation of the Printed form of a Labeled into
     * multiple lines.
     *
     * @param  p  Destination for the print
     */
    public void prettyPrint(PrettyPrinter p)
    {
        // When TypeableReader gives no prefix for the atom's class, none is printed. Otherwise the
        // prefix and a space come before the atom.
        String prefix = TypeableReader.getPrefix(atom.getClass());
        if(prefix != null)
        {
            p.print(prefix + " ");
        }
        try
        {
            // Every printable atom class must extend Printed. If one does not, the cast failure
            // becomes an ExpressionException that names the class.
            ((Printed)atom).prettyPrint(p);
        }
        catch(ClassCastException c)
        {
            throw new ExpressionException("Attempt to print an AtomicExpression" +
                    " containing an instance of the non-printable class "
                    + atom.getClass().getName());
        }
    }

    /**
     * Return the value of this expression as an instance of the specified
     * class, if possible.
     *
     * @param  clss  Class of return
     * @return the value of this expression as an instance of the specified
     *       class, if possible; otherwise null
     */
    public <Typ extends Typeable> Typ toValue(Class<Typ> clss)
    {
        // For example, toValue(IntConstant.class) on an atom holding an IntConstant returns that
        // constant, while FloatConstant.class returns null.
        if(clss.isInstance(atom))
        {
            return clss.cast(atom);
        }
        else
        {
            return null;
        }
    }

    /**
     * An atom has no subexpressions, so containing an expression means being equal to it.
     */
    public boolean contains(Expression expr)
    {
        return equals(expr);
    }

    public <Arg,Ret> Ret accept(ExpressionVisitor<Arg,Ret> visitor, Arg arg)
    {
        return visitor.atomicExp(this, arg);
    }
}
