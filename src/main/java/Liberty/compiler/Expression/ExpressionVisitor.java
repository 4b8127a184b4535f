package Liberty.compiler.Expression;

/**
 * A visitor of Expressions.
 *
 * @param <Arg> Type of the argument passed to the visit methods
 * @param <Ret> Type of the return
 */
public abstract class ExpressionVisitor<Arg,Ret>
{
    /**
     * There is one method per concrete Expression subclass, and each subclass's accept calls its
     * own method.
     */
    public abstract Ret atomicExp(AtomicExpression expr, Arg arg);
    public abstract Ret operatorExp(OperatorExpression expr, Arg arg);
}
