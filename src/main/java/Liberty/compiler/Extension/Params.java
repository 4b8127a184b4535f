package Liberty.compiler.Extension;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.IR.Module;
import Liberty.compiler.Machine.Register;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

/**
 *  The list of parameters, each held in a register and/or
 *  at a memory offset.
 *
 */
public class Params extends AbstractList<Params.Param> implements Extension {

    private Module module;

    public static class Param {
        Register reg; // null if the parameter is in memory
        int      off; // -1 if the parameter is not in memory

        /**
         * At least one location is required: e.g. (r, -) for a register, (-, 8) for memory. A
         * negative offset means the parameter is not in memory.
         */
        public Param(Register r, int o) {
            reg = r;
            off = o;
	    // Rejects "(-, -)", which has a null register and offset -1.
	    if(reg == null && off < 0)
	        throw new ExtensionError("A parameter cannot be neither in memory nor in registers");
        }
 
        public Register getRegister() { return reg; }
        public int      getOffset()   { return off; }
    }

    private ArrayList<Param> param_list;

    public Params(Module module, Tokenizer tokenizer) {
        this.param_list = new ArrayList<Param>();
        this.module = module;

	// Each parameter is "(reg, off)" with "-" for an absent part. The closing parenthesis is left
	// for ExtensionObject.create.
	while (!tokenizer.lookingAt(Tokenizer.RPAREN)) {

	    Register reg;
	    int      offset;

	    tokenizer.eat(Tokenizer.LPAREN);

	    if (tokenizer.lookingAt(Tokenizer.MINUS)) {
		tokenizer.eat(Tokenizer.MINUS);
		reg = null;
	    } else {
	        reg = Register.read(module.getMachine(), tokenizer);
	    }

	    tokenizer.eat(Tokenizer.COMMA);

	    if (tokenizer.lookingAt(Tokenizer.MINUS)) {
		tokenizer.eat(Tokenizer.MINUS);
		offset = -1;
	    } else {
		// A "-" offset was handled above, so this must be an INT token.
		tokenizer.eat(Tokenizer.INT);
		offset = Integer.parseInt(tokenizer.group());
	    }

	    tokenizer.eat(Tokenizer.RPAREN);

	    param_list.add(new Param(reg, offset));
	}
    }

    // Returns the enclosing module.
    public Module getModule() { return module; }

    // Returns the name for this extension.
    public String getName() { return "params"; }

    // Returns the parameter at the given index
    public Param get(int i) { 
        // An out-of-range index raises ExtensionError, not IndexOutOfBoundsException.
        if((i < 0) || (i >= param_list.size())) 
	    throw new ExtensionError("Invalid parameter index " + i); 

	return param_list.get(i); 
    }
    /**
     * AbstractList builds iteration and equality from get and size. List.add is unsupported, so
     * only addParam appends.
     */
    public int size() { return this.param_list.size(); }

    // Adds a parameter to the parameter list
    public void addParam(Register reg, int off) {
        // Validated by the Param constructor, which throws on a null register with a negative
        // offset.
        param_list.add(new Param(reg, off));
    }

    /**
     * Prints this object in the correct format for module files.
     */
    public void prettyPrint(PrettyPrinter p) {
	p.print("(params");
        Iterator<Param> it = param_list.iterator();
        while (it.hasNext()) {
            Param param = it.next();
	    p.print(" ("); 

	    if (param.reg != null)
	        param.reg.prettyPrint(p);
	    else
	        p.print("-");

	    p.print(",");

	    // Any negative offset prints as "-", so an offset of -5 reads back as -1.
	    if (param.off >= 0)
	        p.print(Integer.toString(param.off));
	    else
	        p.print("-");

	    p.print(")");
	}
	p.print(")");
    }
}
