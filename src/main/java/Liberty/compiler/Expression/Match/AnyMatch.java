package Liberty.compiler.Expression.Match;

import Liberty.compiler.Expression.Expression;

/**
 * Matches any expression.  Useful when you want to search through an
 * expression for a pattern rather than to just try to match the expression as
 * a whole.
 */
public class AnyMatch extends ExpressionMatch {

    @Override
    public boolean matches(Expression e) {
        // Always succeeds and records e, even when e is null.
        matched = e;
        return true;
    }

}
