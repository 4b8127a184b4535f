package Liberty.compiler.IR;

import Liberty.compiler.Expression.Expression;
import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Type.Type;

import java.util.regex.Pattern;

/**
 * One initializer: an expression placed at an offset within its parent Data.
 */
public class DataInit extends IRObject  {
    
    private Type type;
    private int offset;
    private Expression init;
    protected Data parent;
    
    /**
     * Magic string so we know when to parse a DataInit versus a Region.
     * To be fair, the parser should really understand a closing square bracket and not worry about this.
     */
    static public Pattern PREFIX = Pattern.compile("[0-9]+[ ]*\\=");
    
    public DataInit(Module module, Type type, int offset, Expression init) {
        super(module);
        this.type = type;
        this.offset = offset;
        this.init = init;
        this.parent = null;
    }
    
    public DataInit(Module module, Tokenizer tokenizer) {
        super(module);
        // Parses "offset = expr". type stays null, and parent is filled in later by Data.addInit
        // or Data.addInits.
        tokenizer.match(Tokenizer.INT);
        offset = Integer.parseInt(tokenizer.group());
        tokenizer.eat(Tokenizer.EQ);
        init = Expression.read(tokenizer);
    }
    
    public int getOffset() {
        return offset;
    }
    
    public Type getType() {
        return type;
    }
    
    public Expression getExpr() {
        return init;
    }
    
    public Data getParent() {
        return parent;
    }

    public void prettyPrint(PrettyPrinter p) {
        // Prints the same "offset = expr" form the parser reads. The type is not printed.
        p.print(Integer.toString(offset)+" = ");
	init.prettyPrint(p);
    }
    
    public String toPrintString() {
        return toString();
    }
    
}
