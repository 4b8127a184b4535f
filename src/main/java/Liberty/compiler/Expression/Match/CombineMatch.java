package Liberty.compiler.Expression.Match;

import Liberty.compiler.Expression.Expression;
import Liberty.compiler.Expression.Operator;
import Liberty.compiler.Expression.OperatorExpression;

import java.util.Collection;
import java.util.HashSet;

/**
 * An expression matching pattern.  This is like OperatorMatch but is less
 * strict.  OperatorMatch requires that the subpatterns match with particular
 * child nodes of the matched expression.  However, for associative operators
 * we may want to ignore in which subtree of a combination operator the items
 * we are searching for lie.  If a CombineMatch finds a subpattern that matches
 * an expression it stops.
 */
public class CombineMatch extends ExpressionMatch {

    private HashSet<Operator> allowed_ops;
    private ExpressionMatch[] sub_patterns;

    public CombineMatch(Operator[] allowed_ops, ExpressionMatch[] sub_patterns) {
        if (allowed_ops == null) this.allowed_ops = null;
        else {
            this.allowed_ops = new HashSet<Operator>(allowed_ops.length);
            for (Operator op : allowed_ops) this.allowed_ops.add(op);
        }
        // The array is kept by reference, so later changes to it change this pattern.
        this.sub_patterns = sub_patterns;
    }

    public CombineMatch(
        Collection<Operator> allowed_ops,
        Collection<ExpressionMatch> sub_patterns
    ) {
        if (allowed_ops == null) this.allowed_ops = null;
        else this.allowed_ops = new HashSet<Operator>(allowed_ops);
        this.sub_patterns = sub_patterns.toArray(new ExpressionMatch[0]);
    }

    /**
     * Sub-patterns are tried on the whole node first, and the first hit ends the search without
     * looking at children. Otherwise the node must be an allowed operator, and every child must
     * match this same pattern recursively.
     */
    public boolean matches(Expression exp) {
        for (ExpressionMatch match : sub_patterns) {
            if (match.matches(exp)) {
                matched = exp;
                return true;
            }
        }

        // A leaf that no sub-pattern matches fails the whole match.
        if (!(exp instanceof OperatorExpression)) return false;

        OperatorExpression op_exp = (OperatorExpression) exp;
        // A null operator set allows any operator.
        if (allowed_ops != null) {
            if (!allowed_ops.contains(op_exp.getOperator())) return false;
        }

        // An operator node with no children matches vacuously.
        for (int i = 0; i < op_exp.getArity(); ++i) {
            // Recursive calls overwrite matched. It is set back to exp only after every child
            // succeeds.
            if (!matches(op_exp.getChild(i))) return false;
        }

        matched = exp;
        return true;
    }

}
