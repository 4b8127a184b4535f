package Liberty.compiler.Expression;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Type.Type;
import Liberty.compiler.Type.Typeable;

import java.util.Vector;
import java.util.regex.Pattern;

/**
 * An Expression beginning with an Operator and followed by zero or more
 * Expressions.
 */
public class OperatorExpression extends Expression
{
    /**
     * The first constructor ensures that a fixed operator arity equals children.length.
     */
    private Operator operator;
    private Expression[] children;
    private Type type;

    static Pattern PREFIX = Tokenizer.LPAREN;

    /**
     * Construct an OperatorExpression with the specified Operator and subtree
     * Expression arguments.
     *
     * @param  op  Operator
     * @param  children  Subtree Expression arguments
     * @param  type  Type of this Expression
     */
    public OperatorExpression(Operator op, Expression[] children, Type type)
    {
        if (type == null)
        {
            // With no type given, the type comes from child 0, so at least one child is required
            // in that case.
            this.type = children[0].getType();
        }
        else
        {
            this.type = type;
        }
        // Arity -1 accepts any number of children, including zero.
        if(op.getArity() != -1 && op.getArity() != children.length)
        {
            throw new ExpressionException("operator " + op.getName() +
                " requires " + op.getArity() + " children (" + children.length +
                " provided)");
        }
        operator = op;
        this.children = children;
    }

    /**
     * Construct an OperatorExpression with the specified Operator and subtree
     * Expression arguments.  The type is set to the type of child 0.
     *
     * @param  op  Operator
     * @param  children  Subtree Expression arguments
     */
    public OperatorExpression(Operator op, Expression[] children)
    {
        this(op, children, null);
    }

    /**
     * Construct an OperatorExpression by scanning the Printed form of the the
     * OperatorExpression from the specified Tokenizer.  This method is designed
     * to be synchronized with the member prettyPrint for
     * OperatorExpression.
     *
     * @param  tokenizer  Tokenizer containing the Printed representation of
     *       the specified OperatorExpression
     */
    public OperatorExpression(Tokenizer tokenizer)
    {
        type = null;
        tokenizer.eat(Tokenizer.LPAREN);
        // Any registered name right after the parenthesis is taken as a prefix operator. So an
        // atom spelled like one, such as "abs", cannot start an infix expression.
        if(tokenizer.lookingAt(Operator.PREFIX) &&
                Operator.exists(tokenizer.group()))
        {
            tokenizer.eat(Operator.PREFIX);
            String op_name = tokenizer.group();

            Vector<Expression> children = new Vector<Expression>();
            // Children are read up to the closing parenthesis, and their count picks the operator.
            // For example, "(- x)" finds UMINUS and "(- x y)" finds MINUS.
            while(!tokenizer.lookingAt(Tokenizer.RPAREN))
            {
                children.add(Expression.read(tokenizer));
            }
            try
            {
                operator = Operator.lookup(op_name, children.size());
            }
            catch (ExpressionException e)
            {
                // A failed lookup is passed to the tokenizer's inputError with the lookup's own
                // message.
                tokenizer.inputError(e.getMessage());
            }
            this.children = new Expression[children.size()];
            for(int i = 0; i < children.size(); i++)
            {
                this.children[i] = children.elementAt(i);
            }
        }
        else
        {
            // The infix form always has exactly two children, so only two-input operators are
            // looked up.
            this.children = new Expression[2];
            this.children[0] = Expression.read(tokenizer);
            tokenizer.eat(Operator.PREFIX);
            String op_name = tokenizer.group();
            try
            {
                operator = Operator.lookup(op_name,2);
            }
            catch (ExpressionException e)
            {
                tokenizer.inputError("binary operator expected");
            }
            this.children[1] = Expression.read(tokenizer);
        }

        tokenizer.eat(Tokenizer.RPAREN);
        // Without a ":type" suffix the type is child 0's, matching prettyPrint. An empty prefix
        // form such as "(f)" must therefore carry a suffix, since it has no child 0.
        if(tokenizer.lookingAt(Tokenizer.COLON))
        {
            tokenizer.eat(Tokenizer.COLON);
            type = Type.construct(tokenizer);
        }
        else
        {
            type = this.children[0].getType();
        }
    }

    /**
     * Determine if this OperatorExpression has the same Operator and subtrees
     * as that specified.
     *
     * @param  obj  Object to be compared to this OperatorExpression
     *
     * @return  True if the specified Object and this OperatorExpression have
     *          exactly the same form, and false otherwise
     */
    public boolean equals(Object obj)
    {
        if(obj != null && obj instanceof OperatorExpression)
        {
            OperatorExpression opExpr = (OperatorExpression)obj;
            // Equality compares the operator, the number of children and then each child in
            // order. The hash below sums the child hash codes, so equal expressions hash alike.
            if(!opExpr.getOperator().equals(getOperator()) || opExpr.getArity() != getArity())
            {
                return false;
            }
            for(int i = 0; i < getArity(); i++)
            {
                if(!opExpr.getChild(i).equals(getChild(i)))
                {
                    return false;
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Compute a hash code for this OperatorExpression.  The method may be
     * called more than once during the lifetime of an Object, but must return
     * the same value for all invocations.  If two Objects are compared using
     * their equals methods, and those methods indicate Object equality, then
     * their hash codes must be equal.  If two Objects are compared for
     * equality, however, their hash codes need not be equal.
     */
    public int hashCode()
    {
        // Summing makes the hash independent of child order, so (a + b) and (b + a) hash alike.
        // This is allowed because unequal objects may share a hash.
        int hash = 0;
        for(int i = 0; i < getArity(); i++)
        {
            hash += getChild(i).hashCode();
        }
        return hash;
    }

    /**
     * Get the Operator of this OperatorExpression
     *
     * @return  The Operator of this OperatorExpression
     */
    public Operator getOperator()
    {
        return operator;
    }

    /**
     * Get the arity of this OperatorExpression, which is the number of
     * subtrees of the Operator
     *
     * @return  The arity of this OperatorExpression
     */
    public int getArity()
    {
        return children.length;
    }

    /**
     * Get the subtree with the specified index of this OperatorExpression
     *
     * @param  n  Index of the subtree to return
     *
     * @return  The subtree with the specified index
     */
    public Expression getChild(int n)
    {
        if(n >= 0 && n < children.length)
        {
            return children[n];
        }
        else
        {
            throw new ExpressionException("no subexpression #" + n +
                    " exists");
        }
    }

    /**
     * Get the type of this Expression
     *
     * @return  Type of this Expression
     */
    public Type getType()
    {
        return type;
    }

    /**
     * Write a Printed representation of this Expression to the specified
     * PrettyPrinter.  No newline character is printed at the end.  Note
     * that the String representation of this Expression does not contain
     * spaces around balanced parentheses, commas, etc.  This is to permit
     * automatic segregation of the Printed form of a Expression of Expressions
     * into multiple lines.
     *
     * @param  p  Destination for the print
     */
    public void prettyPrint(PrettyPrinter p)
    {
        p.print("(");
        // Infix printing needs both the infix flag and exactly two children, as in "(a + b)".
        // Otherwise the operator comes first, as in "(abs x)".
        if (operator.isInfix() && children.length == 2)
        {
            children[0].prettyPrint(p);
            p.print(" ");
            operator.prettyPrint(p);
            p.print(" ");
            children[1].prettyPrint(p);
        }
        else
        {
            operator.prettyPrint(p);
            for(int i = 0; i < children.length; i++)
            {
                p.print(" ");
                children[i].prettyPrint(p);
            }
        }
        p.print(")");
        // The ":type" suffix appears only when the type differs from child 0's, which is what the
        // reader assumes when it is absent, e.g. "(a < b):T", or when there is no child 0.
        if(children.length == 0 || !type.equals(children[0].getType()))
        {
            p.print(":");
            type.prettyPrint(p);
        }
    }

    /**
     * Get a brief description of the type of this ExpressionObject, to be used
     * for error messages.
     *
     * @return  A string representing the type of this ExpressionObject
     */
    public String toPrintString()
    {
        return toString();
    }

    /**
     * Return the value of this expression as an instance of the specified
     * class, if possible.
     *
     * @param  clss  Class of return
     * @return the value of this expression as an instance of the specified
     *       class, if possible; otherwise null
     */
    public <Typ extends Typeable> Typ toValue(Class<Typ> clss)
    {
        // Only atoms reduce to a single value, so an operator expression always returns null.
        return null;
    }

    public boolean contains(Expression expr)
    {
        if(expr instanceof OperatorExpression)
        {
            OperatorExpression opExpr = (OperatorExpression)expr;
            // The whole expression is checked first and then each child recursively, so an
            // expression contains itself and every subexpression.
            if(getOperator() == opExpr.getOperator() &&
                    getArity() == opExpr.getArity() && equals(opExpr))
            {
                return true;
            }
        }
        for(int i = 0; i < getArity(); i++)
        {
            if(getChild(i).contains(expr))
            {
                return true;
            }
        }
        return false;
    }

    public <Arg,Ret> Ret accept(ExpressionVisitor<Arg,Ret> visitor, Arg arg)
    {
        return visitor.operatorExp(this, arg);
    }
}
