/*
 * Stores an immediate operand of an operation as one Expression, written as "I(expr)". Its type
 * and typed-value queries are delegated to that expression, and the expression can be replaced in
 * place, as EntryBlock.reconnect does to retarget a label.
 */
package Liberty.compiler.IR;

import Liberty.compiler.Expression.AtomicExpression;
import Liberty.compiler.Expression.Expression;
import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Type.Type;
import Liberty.compiler.Type.Typeable;

import java.util.regex.Pattern;

public class ImmOperand extends Operand {
    public static final Pattern PREFIX = Pattern.compile("I\\(");
    
    private Expression expr;
    
    public ImmOperand(Operation operation, Tokenizer tokenizer) {
        super(operation);
        tokenizer.match(PREFIX);
        expr = Expression.read(tokenizer);
        tokenizer.match(Tokenizer.RPAREN);
    }
    
    public ImmOperand(Operation operation, Expression expr) {
        super(operation);
        this.expr = expr;
    }
    
    /**
     * Wraps a bare value, such as a LabelConstant, in an AtomicExpression.
     */
    public ImmOperand(Operation operation, Typeable value) {
        this(operation, new AtomicExpression(value));
    }
    
    public Type getType() {
        return expr.getType();
    }
    
    public void prettyPrint(PrettyPrinter p) {
        p.print("I(");
        expr.prettyPrint(p);
        p.print(")");
    }
    
    public String toPrintString() {
        StringBuffer buf = new StringBuffer("I(");
        buf.append(expr.toPrintString());
        buf.append(")");
        return buf.toString();
    }

    /**
     * The new operand belongs to operation o but refers to this operand's same Expression object.
     */
    public ImmOperand copy(Operation o) {
        return new ImmOperand(o, expr);
    }
    
    public Expression toExpression() {
        return expr;
    }

    /**
     * Returns whatever the expression yields for the requested class. ControlLink.redirectDest
     * uses this to find a LabelConstant target.
     */
    public <Typ extends Typeable> Typ toValue(Class<Typ> clss) {
        return expr.toValue(clss);
    }
    
    public void setExpression(Expression expr) {
        this.expr = expr;
    }
    
    public void setExpression(Typeable value) {
        expr = new AtomicExpression(value);
    }
}
