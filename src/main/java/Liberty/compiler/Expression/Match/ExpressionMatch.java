/*
 * Base of the patterns: matches tests an expression, and getMatch returns whatever a subclass
 * stored in matched, which is null until then.
 */
package Liberty.compiler.Expression.Match;

import Liberty.compiler.Expression.Expression;

/**
 * An expression matching pattern.
 */
public abstract class ExpressionMatch {

    Expression matched = null;

    ExpressionMatch() { }

    public abstract boolean matches(Expression exp);

    public Expression getMatch() {
        return matched;
    }

}
