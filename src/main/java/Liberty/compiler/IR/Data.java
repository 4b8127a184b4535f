/*
 * Holds one data item: a size, an alignment and an ordered list of initializers, each pointing
 * back to this item through its parent field. It is built either directly with a size and
 * alignment or by parsing its text form, and prettyPrint writes that same form back out.
 * Control-edge queries are not supported on data.
 */
package Liberty.compiler.IR;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class Data extends CodeAtom {
    private int size;
    private int align;
    private Vector<DataInit> inits;
    
    private Data(Module module, String label) {
        super(module, label);
        inits = new Vector<DataInit>();
    }
    
    public Data(Module module, String label, Tokenizer tokenizer) {
        this(module, label);
	parse(tokenizer);
    }
    
    public Data(Module module, String label, int size, int align) {
        this(module, label);
        this.size = size;
        this.align = align;
    }
    
    /**
     * Sets the back-reference so the initializer's getParent returns this item.
     */
    public void addInit(DataInit init) {
        inits.add(init);
	init.parent = this;
    }
    
    /**
     * Reserves room for all new entries at once, then adds them in the collection's iteration
     * order, setting each parent.
     */
    public void addInits(Collection<DataInit> inits) {
        this.inits.ensureCapacity(this.inits.size()+inits.size());
        Iterator<DataInit> it = inits.iterator();
        while (it.hasNext()) {
            DataInit init = it.next();
            init.parent = this;
            this.inits.add(init);
        }
    }
    
    public int getSize() {
        return size;
    }
    
    public int getAlign() {
        return align;
    }
    
    public Iterator<DataInit> getInitsIter() {
        return inits.iterator();
    }
    
    public int getInitsNum() {
        return inits.size();
    }
    
    public DataInit getInit(int i) {
        return inits.elementAt(i);
    }

    /**
     * Writes "label: size @ align <extensions>" and then the initializers in brackets, one per
     * line and comma-separated, or " [] " when there are none, ending with ";". The alignment part
     * is left out only when align is -1.
     */
    public void prettyPrint(PrettyPrinter p) {
        p.print(getLabel().getString()+": ");
	p.print(Integer.toString(size));
	if (align != -1)
	    p.print(" @ "+Integer.toString(align));
	p.print(" ");
        printExtensions(p, false);
	int init_size = inits.size();

	if (init_size == 0)
	    p.print(" [] ");
	else {
	    p.newLine();
	    p.print(" [ ");
	    inits.elementAt(0).prettyPrint(p);
	    p.addIndent();
	    for (int i = 1; i < init_size; i++) {
		p.print(",");
		p.newLine();
		inits.elementAt(i).prettyPrint(p);
	    }
	    p.print(" ] ");
	    p.unIndent();
	}
	p.println(";");
    }

    /**
     * Reads "size [@ align] <ext...> [ inits ];". The loop continues while the next text looks
     * like "digits =", for example "8 @ 4 <> [0 = a, 4 = b];" gives size 8, align 4 and two
     * initializers. Each initializer is followed by either ']' or a comma.
     */
    private void parse(Tokenizer tokenizer) {
	tokenizer.eat(Tokenizer.INT);
	size = Integer.parseInt(tokenizer.group());
	if (tokenizer.match(Tokenizer.AT)) {
	    tokenizer.eat(Tokenizer.INT);
	    align = Integer.parseInt(tokenizer.group());
	}
	this.readExtensions(tokenizer);
	tokenizer.eat(Tokenizer.LBRACK);

	while (tokenizer.lookingAt(DataInit.PREFIX)) {
	    this.addInit(new DataInit(this.getModule(), tokenizer));
	    if (tokenizer.lookingAt(Tokenizer.RBRACK))
		break;
	    tokenizer.eat(Tokenizer.COMMA);
	}
	tokenizer.eat(Tokenizer.RBRACK);
	tokenizer.eat(Tokenizer.SEMICOLON);
    }

    public String getTypeString() {
	return "di";
    }
    
    /**
     * Data has no control flow, so both edge queries throw.
     */
    public <Kind extends Code> Set<ControlEdge<Kind>> getInEdges(Class<Kind> c) {
        throw new UnsupportedOperationException();
    }

    public <Kind extends Code> Set<ControlEdge<Kind>> getOutEdges(Class<Kind> c) {
        throw new UnsupportedOperationException();
    }
}
