package Liberty.compiler.Expression.Match;

import Liberty.compiler.Expression.Expression;
import Liberty.compiler.Expression.OperatorExpression;

/**
 * Matches whenever the sub pattern matches anywhere in the given
 * expression.  This will do a DFS through the expression.
 */
public class ContainMatch extends ExpressionMatch {

    private ExpressionMatch inner;

    public ContainMatch(ExpressionMatch inner) {
        this.inner = inner;
    }

    public boolean matches(Expression exp) {

        // Pre-order search: the node is tried before its children, and children are tried left to
        // right.
        if (inner.matches(exp)) {
            matched = exp;
            return true;
        } else if (exp instanceof OperatorExpression) {
            OperatorExpression op_exp = (OperatorExpression) exp;
            for (int i = 0; i < op_exp.getArity(); ++i) {
                if (matches(op_exp.getChild(i))) {
                    // On success matched is always the expression passed in, not the inner hit.
                    matched = exp;
                    return true;
                }
            }
        }

        return false;
    }

}
