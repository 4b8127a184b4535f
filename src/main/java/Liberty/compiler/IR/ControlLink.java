package Liberty.compiler.IR;

import Liberty.compiler.Expression.Expression;
import Liberty.compiler.Extension.Profile;
import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;

import java.util.regex.Pattern;

/**
 * A control-flow link from an Operation to a ControlBlock. Each constructor registers the link in
 * the source's out-flows, and setDest adds it to the destination's in-flows.
 */
public class ControlLink extends IRObject {
    private Operation src;
    private ControlBlock dest;
    
    /**
     * We really should have the parser return labels instead of simple strings.
     * That would avoid us having to parse labels multiple times.
     */
    static Pattern PREFIX = Pattern.compile("->");
    
    /**
     * Resolves a forward reference once the label is given its code.
     */
    private class DestWatcher implements Label.Watcher {
        public void defined(Code code) {
            setDest(code);
        }
    }
    
    /**
     * Constructs a new edge in a control flow graph.
     */
    public ControlLink(Operation src, ControlBlock dest) {
        super(src.getModule());
        this.src = src;
        this.src.addExplicitOutFlow(this);
        this.dest = dest;
        this.dest.addExplicitInFlow(this);
    }
    
    public ControlLink(Operation src, Label dest_label) {
        super(src.getModule());
        this.src = src;
	// dest stays null until the label is defined, so getDest may return null until then.
	this.dest = null;
        this.src.addExplicitOutFlow(this);

        Code dest_code = dest_label.getCode();
        if (dest_code == null) {
            dest_label.addWatcher(new DestWatcher());
        } else {
            setDest(dest_code);
        }
    }
    
    public ControlLink(Operation src, Tokenizer tokenizer) {
        super(src.getModule());
        this.src = src;
        this.src.addExplicitOutFlow(this);

	// Expects "->" followed by a label token. The label is created in the module if it does not
	// exist yet.
	tokenizer.eat(PREFIX);
	tokenizer.eat(Label.PREFIX);
        Label dest_label = module.getLabel(tokenizer.group());
        Code dest_code = dest_label.getCode();
	if (dest_code == null)
	    dest_label.addWatcher(new DestWatcher());
	else
	    setDest(dest_code);
         
        readExtensions(tokenizer);
    }
    
    void setDest(Code code) {
        try {
            // A destination that is not a control block raises an IRError naming its actual class.
            dest = (ControlBlock)code;
        } catch (ClassCastException e) {
            throw new IRError("Flow destination " +
                                code.getLabel().getString() + " is a " +
                                code.getClass().getName() +
                                ", not a control block!");
        }
        // The link is registered only after the cast succeeds, so a wrong target never gets an
        // in-flow.
        dest.addExplicitInFlow(this);
    }
    
    void unsetDest() {
        // Requires a resolved dest.
        dest.removeExplicitInFlow(this);
        dest = null;
    }
    
    public Operation getSource() {
        return src;
    }
    
    /**
     * This can return <tt>null</tt> if this control link is a place holder
     * for another label which has not yet been defined.
     */
    public ControlBlock getDest() {
        return dest;
    }
    
    public Profile getProfile() {
        return getExtension(Profile.class);
    }

    public void setProfile(Profile profile) {
        removeExtension(Profile.class);
        if (profile != null) { addExtension(profile); }
    }
    
    public void redirectDest(ControlBlock new_dest) {
        // The branch target operand must name the same block as the link it takes. Only when this
        // link is that one is the operand rewritten; a fall-through link, or a link of an operation
        // that is not a branch, changes no operand.
        Expression target = Semantics.isBranch(src) ? Semantics.getBranchTarget(src) : null;
        Operand operand = target == null ? null : target.toValue(Operand.class);
        LabelConstant old = operand == null ? null : operand.toValue(LabelConstant.class);
        boolean taken = old != null && old.getValue().getString().equals(dest.getLabel().getString());
	// Unset before set, so the old block drops this link from its in-flows.
	unsetDest();
	setDest(new_dest);
        if (taken)
            src.replaceSrcOperand(operand, new ImmOperand(src, new LabelConstant(new_dest.getLabel())));
    }
    
    public void unlink() {
        getSource().removeExplicitOutFlow(this);
        // Requires a resolved dest. The dest field itself is left set.
        getDest().removeExplicitInFlow(this);
    }

    /**
     * Inserts a new scheduling barrier, as necessary, such that src can be
     * linked directly to dest. If scheduling barriers are needed, new labels
     * dest will be redirected to the last barrier inserted.
     *
     * This is tricky.  If the source is in one region and the destination is in
     * another, we need to get an entry or exit annotation in there.
     *
     * If either end isn't in a region, we skip adding barriers for it.
     */ 

    public static void link(Operation src, ControlBlock dest, Profile profile) {
        Region src_region = src.getAncestor(Region.class);
        Region dest_region = dest.getAncestor(Region.class);

        ControlBlock real_dest = dest;

        // When crossing a region boundary the result is the chain src -> exit block -> entry block
        // -> dest. Each barrier is added only for an end that lies in a region, and both barriers
        // carry the same profile.
        if (src_region != dest_region) {
            // check if we need entry/exit blocks

            if (dest_region != null && !(dest instanceof EntryBlock)) {
                // need entry block
                real_dest = new EntryBlock(dest_region, dest, profile);
            }

            if (src_region != null
                && src.getAncestor(ExitBlock.class) == null) {
                // need exit block
                real_dest = new ExitBlock(src_region, real_dest, profile);
            }
        }

        // and link src to real_dest with the right profile.
        ControlLink flow = new ControlLink(src, real_dest);
        // A null profile just leaves the link without one.
        flow.setProfile(profile);
    }
    
    public void prettyPrint(PrettyPrinter p) {
        p.print("-> ");
        // Requires a resolved dest.
        dest.getLabel().prettyPrint(p);
        p.print(" ");
        printExtensions(p, false);
    }

    public String toPrintString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getSource().getLabel().getString());
        buf.append(" -> ");
        buf.append(getDest().getLabel().getString());
        return buf.toString();
    }
}
