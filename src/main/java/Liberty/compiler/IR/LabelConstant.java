/*
 * A typed integer constant whose value is a Label, built directly or parsed from a tokenizer. When
 * no type is given, the type defaults to the module machine's label type. An explicit type must be
 * a subtype of Int, or IRError is thrown. Printing appends " : type" only when the type differs
 * from that default, mirroring the optional colon-and-type form the parsing constructor accepts.
 */
package Liberty.compiler.IR;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Type.Type;
import Liberty.compiler.Type.Typeable;

import java.util.regex.Pattern;

public class LabelConstant extends IRObject implements Typeable {
    
    public static Pattern PREFIX = Label.PREFIX; 

    private Label value;
    private Type type;

    // The given type must be an integer subtype.
    public LabelConstant(Label value, Type type) {
        super(value.getModule());
        this.value = value;
        this.type = type;
        if (!type.isSub(Type.Int))
            throw new IRError("Type " + type.toString()
                    + " cannot be the type of a label constant.");
    }
        
    /**
     * Takes the machine's label type as is, without the Int-subtype test.
     */
    public LabelConstant(Label value) {
        super(value.getModule());
        this.value = value;
        this.type = value.getModule().getMachine().getLabelType();
    }

    public LabelConstant(Module module, Tokenizer tokenizer) {
        super(module);
        tokenizer.eat(PREFIX);
        // getLabel creates the label if it is not yet known, so a constant may name a label that
        // is defined later.
        value = module.getLabel(tokenizer.group());
        // The colon is optional; without it the machine's label type is used.
        if (tokenizer.lookingAt(Tokenizer.COLON)) {
            tokenizer.eat(Tokenizer.COLON);
            type = Type.construct(tokenizer);
            if (!type.isSub(Type.Int))
                throw new IRError("Type " + type.toString()
                                + " cannot be the type of a label constant.");
        } else {
                type = module.getMachine().getLabelType();
            }

    }
    // default to labelType
    public LabelConstant(Tokenizer tokenizer) {
        this(Module.getCurrentModule(), tokenizer);
    }

    public Label getValue() { return value; }
    public Type getType() { return type; }

    public void prettyPrint(PrettyPrinter p) {
        value.prettyPrint(p);
        // don't print if labelType
        if (!type.equals(getModule().getMachine().getLabelType())) {
            p.print(" : ");
            type.prettyPrint(p);
        }
    }

    public String toPrintString() {return this.toString();}
}
