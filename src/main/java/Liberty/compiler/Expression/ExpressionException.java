package Liberty.compiler.Expression;

/**
 * Thrown to indicate that an Expression is incorrect
 */
public class ExpressionException extends RuntimeException
{
    /**
     * Construct a ExpressionException object with the specified cause
     *
     * @param  cause  String describing the cause of this ExpressionException
     */
    ExpressionException(String cause)
    {
        // This exception is unchecked and can only be created within this package.
        super(cause);
    }
}
