package Liberty.compiler.Expression;

import Liberty.compiler.IO.PrettyPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * An Operator in an Expression
 */
public class Operator extends ExpressionObject
{
    /**
     * A token is either a run of symbol characters or a lowercase identifier. The symbol run is
     * greedy, so "<=" is read as a single name and is only found because it is registered as one.
     */
    static Pattern PREFIX =
            Pattern.compile("^(([;+\\-*/%<>=&|!\\^@?]+)|([a-z][A-Za-z_0-9]*))");

    /**
     * This registry holds every Operator by name, and one name may carry several arities, as "-"
     * does for MINUS and UMINUS. It must be declared before the constants at the end of the class,
     * because static fields initialize in textual order and every constructor adds to this map.
     */
    private static HashMap<String,ArrayList<Operator>> all =
            new HashMap<String,ArrayList<Operator>>();

    private String name;
    private int arity;
    private boolean is_infix;

    /**
     * Construct an Operator with the specified name and arity
     *
     * @param  name  Name of this Operator
     * @param  arity  Number of Expression required as inputs to this
     *       Operator, or -1 indicating a variable number of inputs
     * @param is_infix  if true, this operator is printed with infix form
     *        if there are two inputs
     */
    public Operator(String name, int arity, boolean is_infix)
    {
        this.name = name;
        this.arity = arity;
        // The infix flag is kept only for arity 2 or variable arity and dropped for any other
        // fixed arity.
        this.is_infix = is_infix && (arity == 2 || arity == -1);
        ArrayList<Operator> list = all.get(name);
        if(list == null)
        {
            list = new ArrayList<Operator>();
            all.put(name,list);
        }
        // A second operator with the same name and arity is rejected, and so is any operator added
        // after a variable-arity one of the same name.
        for(int i = 0; i < list.size(); i++)
        {
            Operator op = list.get(i);
            if(op.arity == this.arity || op.arity == -1)
            {
                // cannot have two operators with same name,
                // unless they have different arities
            throw new ExpressionException("An operator with name " + name +
                      " and arity " + op.arity + " already exists." );
            }
        }
        list.add(this);
    }

    /**
     * Construct an Operator (infix if it has two inputs)
     * with the specified name and arity
     *
     * @param  name  Name of this Operator
     * @param  arity  Number of Expression required as inputs to this
     *       Operator, or -1 indicating a variable number of inputs
     */
    public Operator(String name, int arity)
    {
        this(name,arity,true);
    }

    /**
     * Get the name of this Operator
     *
     * @return  Name of this Operator
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the arity of this Operator
     *
     * @return  Arity of this Operator
     */
    public int getArity()
    {
        return arity;
    }

    /**
     * Is this operator printed with infix notation when
     * it has two inputs?
     *
     * @return true if this operator has infix printing
     */
    public boolean isInfix()
    {
       return is_infix;
    }

    /**
     * Lookup the Operator with the specified name and arity
     *
     * @param name The required name
     * @param arity The required arity
     * @return The Operator with the specified name and arity
     */
    public static Operator lookup(String name, int arity)
    {
        // "if" is accepted as another spelling of "?", the name under which IF is registered.
        if (name.equals("if"))
        {
            name = "?";
        }
        ArrayList<Operator> list = all.get(name);
        if(list != null)
        {
            for(int i = 0; i < list.size(); i++)
            {
                Operator op = list.get(i);
                // A variable-arity operator matches any requested arity, and the first match in
                // registration order wins.
                if(op.arity == arity || op.arity == -1)
                {
                    return op;
                }
            }
        }
        throw new ExpressionException("cannot find operator with name "
                + name + " and arity " + arity);
    }

    /**
     * Determines if an Operator exists for the specified name
     *
     * @return  true if the specified name exists as an operator,
     *          or false otherwise
     */
    public static boolean exists(String name)
    {
        // This checks the name only, so lookup can still fail for an arity that is not registered.
        return all.get(name) != null;
    }

    /**
     * Verifies if this Operator equals the input Operator
     *
     * @param obj  The supposed equal Operator
     *
     * @return  true if this Operator equals obj, false otherwise
     */
    public boolean equals(Object obj)
    {
        // Identity is enough because registration keeps each name and arity to a single instance.
        return (this == obj);
    }

    /**
     * Writes a Printed representation of this Operator name to the specified
     * PrettyPrinter.  No newline character is printed at the end.  Note
     * that the String representation of this Operator does not contain
     * spaces around balanced parentheses, commas, etc.  This is to permit
     * automatic segregation of the Printed form of an Operator expression
     * of Expressions into multiple lines.
     *
     * @param  p  Destination for the print
     */
    public void prettyPrint(PrettyPrinter p)
    {
        p.print(name);
    }

    /**
     * Gets name of this Operator
     *
     * @return  Name of this Operator
     */
    public String toPrintString()
    {
        return name;
    }

    /**
     * Each constant registers itself when the class initializes, so loading Operator fills the
     * registry.
     */
    public static Operator SEMI = new Operator(";",2);

    public static Operator PLUS = new Operator("+",2);
    public static Operator MINUS = new Operator("-",2);
    public static Operator MULT = new Operator("*",2);
    public static Operator DIV = new Operator("/",2);
    public static Operator MOD = new Operator("%",2);
    public static Operator UMINUS = new Operator("-",1);

    public static Operator LT = new Operator("<",2);
    public static Operator GT = new Operator(">",2);
    public static Operator LE = new Operator("<=",2);
    public static Operator GE = new Operator(">=",2);
    public static Operator EQ = new Operator("==",2);
    public static Operator NE = new Operator("!=",2);

    public static Operator ASGN = new Operator("=",2);

    public static Operator AND = new Operator("&",2);
    public static Operator LSH = new Operator("<<",2);
    public static Operator RSH = new Operator(">>",2);
    public static Operator OR = new Operator("|",2);
    public static Operator NOT = new Operator("!",1);
    public static Operator XOR = new Operator("^",2);

    public static Operator IF  = new Operator("?",2);
    public static Operator GOTO  = new Operator("goto",1);

    /**
     * These print in prefix form even with two inputs, e.g. "(sxt x 8)" rather than "(x sxt 8)".
     */
    public static Operator AT = new Operator("@",2,false);

    public static Operator SXT = new Operator("sxt",2,false);
    public static Operator ZXT = new Operator("zxt",2,false);

    public static Operator ABS = new Operator("abs",1);
}
