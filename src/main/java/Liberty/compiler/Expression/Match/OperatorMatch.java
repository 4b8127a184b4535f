package Liberty.compiler.Expression.Match;

import Liberty.compiler.Expression.Expression;
import Liberty.compiler.Expression.Operator;
import Liberty.compiler.Expression.OperatorExpression;

import java.util.Collection;
import java.util.HashSet;

/**
 * Matches an operator expression whose arity is equal to the number of
 * sub_patterns given and whose operator is one of the given allowed_operators
 * (unless allowed_operators is null which means it can be any operator with
 * that arity).
 */
public class OperatorMatch extends ExpressionMatch {

    private HashSet<Operator> allowed_ops;
    private ExpressionMatch[] sub_patterns;

    public OperatorMatch(
        Operator[] allowed_ops,
        ExpressionMatch[] sub_patterns
    ) {
        // A null operator set means any operator of the right arity.
        if (allowed_ops == null) this.allowed_ops = null;
        else {
            this.allowed_ops = new HashSet<Operator>(allowed_ops.length);
            for (Operator op : allowed_ops) this.allowed_ops.add(op);
        }
        // The array is kept by reference, not copied.
        this.sub_patterns = sub_patterns;
    }

    public OperatorMatch(
        Collection<Operator> allowed_ops,
        Collection<ExpressionMatch> sub_patterns
    ) {
        if (allowed_ops == null) this.allowed_ops = null;
        else this.allowed_ops = new HashSet<Operator>(allowed_ops);
        this.sub_patterns = sub_patterns.toArray(new ExpressionMatch[0]);
    }

    public boolean matches(Expression exp) {

        if (!(exp instanceof OperatorExpression)) return false;

        OperatorExpression op_exp = (OperatorExpression) exp;
        if (allowed_ops != null) {
            if (!allowed_ops.contains(op_exp.getOperator())) return false;
        }

        // Arity must equal the pattern count exactly, so there is no partial or variadic match.
        if (sub_patterns.length != op_exp.getArity()) return false;

        // Children are checked in order and checking stops at the first failure. Earlier
        // sub-patterns may already have updated their own matches.
        for (int i = 0; i < sub_patterns.length; ++i) {
            // A null sub-pattern is a wildcard for that child, but the child still counts toward
            // the arity.
            if (sub_patterns[i] == null) continue;
            if (!sub_patterns[i].matches(op_exp.getChild(i))) return false;
        }

        matched = op_exp;
        return true;

    }

}
