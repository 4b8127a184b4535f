package Liberty.compiler.Expression;

import Liberty.compiler.IO.Printed;

/**
 * An object that may occur in an Expression.  This object may be an Expression,
 * an Operator, or a constant.
 */
public abstract class ExpressionObject extends Printed
{
    /**
     * The constructor is package-private, so only classes in this package extend it, and all of
     * them are Printed.
     */
    ExpressionObject()
    {
    }

    /**
     * Gets a brief description of the type of this ExpressionObject, to be used
     * for error messages.
     *
     * @return  A string representing the type of this ExpressionObject
     */
    public abstract String toPrintString();
}
