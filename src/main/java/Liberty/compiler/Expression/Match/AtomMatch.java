/*
 * Tests whether an expression is a leaf whose atom's runtime class is in an allowed set. A visitor
 * answers false for every operator expression, and on success it records the leaf in the inherited
 * matched field.
 */
package Liberty.compiler.Expression.Match;

import Liberty.compiler.Expression.AtomicExpression;
import Liberty.compiler.Expression.Expression;
import Liberty.compiler.Expression.ExpressionVisitor;
import Liberty.compiler.Expression.OperatorExpression;
import Liberty.compiler.Type.Typeable;

import java.util.Collection;
import java.util.HashSet;

/**
 * A leaf expression matching pattern.  This will match for any leaf-expression
 * whose atom is of an allowed type.
 */
public class AtomMatch extends ExpressionMatch {

    private HashSet<Class> value_types;

    public AtomMatch(Class[] value_types) {
        this.value_types = new HashSet<Class>(value_types.length);
        for (Class clss : value_types) {
            this.value_types.add(clss);
        }
    }

    public AtomMatch(Collection<Class> value_types) {
        this.value_types = new HashSet<Class>(value_types);
    }

    public boolean matches(Expression exp) {
        // A new visitor is made on each call; being an inner class, it reads value_types and
        // writes matched on this pattern.
        return exp.accept(new Visitor(), null);
    }

    private class Visitor extends ExpressionVisitor<Object, Boolean> {

        public Boolean atomicExp(AtomicExpression exp, Object data) {
            Typeable atom = exp.getAtom();
            // The lookup uses the exact runtime class, so an atom whose class is a subclass of an
            // allowed class does not match.
            if (value_types.contains(atom.getClass())) {
                matched = exp;
                return true;
            } else {
                return false;
            }
        }

        public Boolean operatorExp(OperatorExpression exp, Object data) {
            return false;
        }

    }

}
