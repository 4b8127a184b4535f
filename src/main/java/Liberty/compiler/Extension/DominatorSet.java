package Liberty.compiler.Extension;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.Label;
import Liberty.compiler.IR.Module;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This class represents a (dom_set) extension, which contains
 * the set of dominators defined for a given location within the program.
 */
public class DominatorSet implements Extension {

    // The set of ControlBlocks that dominate a location
    Set<ControlBlock> domSet;

    // The immediate dominator for the given location
    ControlBlock idom;

    // A basic Watcher for resolving forward references
    // in dominator lists
    private class DomWatcher implements Label.Watcher {

        /**
         * Runs once a forward-referenced label gets its code. It adds the block, sets idom if this
         * is the idom label, and lowers the pending count.
         */
        public void defined(Code c) {
            // Throws ClassCastException if the label's code is not a ControlBlock.
            domSet.add(ControlBlock.class.cast(c));
            // idomLabel is null when no idom clause was read, and equals(null) is false.
            if (c.getLabel().getString().equals(idomLabel)) {
                idom = ControlBlock.class.cast(c);
            }
            watcherCount--;
        }

    }

    // These are used to determine if all of the forward references in
    // the dom_set have been fulfilled by the time we're done
    // reading it in, since we're allowing forward references.
    private int watcherCount;
    /**
     * Null when the input had no idom clause or the set was built from blocks.
     */
    private String idomLabel;

    // Pattern to match the immediate dominator keyword
    private static final Pattern IDOM = Pattern.compile("idom");

    /**
     * Does not track the idom label, so this can be true while idom is still null.
     */
    public boolean isConsistent() { return watcherCount == 0; }

    // Create a dominator set from a given set of ControlBlocks
    public DominatorSet(ControlBlock immDom, Set<ControlBlock> set) {

        // The set is kept by reference, not copied.
        domSet = set;
        idom = immDom;
        watcherCount = 0;

    }

    // Create a dominator set from the contents of a module file.
    public DominatorSet(Module module, Tokenizer tokenizer) {

        domSet = new HashSet<ControlBlock>();
        watcherCount = 0;
        // Expects "(idom = L)(A, B, ...)" or just "(A, ...)". The "(dom_set" prefix and the final
        // ")" are consumed by ExtensionObject.create.
        tokenizer.eat(Tokenizer.LPAREN);

        if (tokenizer.lookingAt(IDOM)) {
            tokenizer.eat(IDOM);
            tokenizer.eat(Tokenizer.EQ);
            tokenizer.eat(Tokenizer.LABEL);
            idomLabel = tokenizer.group();
            // An undefined idom label leaves idom null here. It is filled in later only if the
            // same label also appears in the list below.
            Label label = module.getLabel(idomLabel);
            if (label.getCode() != null)
                idom = ControlBlock.class.cast(label.getCode());
            tokenizer.eat(Tokenizer.RPAREN);
            tokenizer.eat(Tokenizer.LPAREN);
        }

        // An empty list "()" skips the loop entirely.
        while (tokenizer.match(Tokenizer.LABEL)) {

            String labelStr = tokenizer.group();
            Label label = module.getLabel(labelStr);
            if (label.getCode() == null) {
                label.addWatcher(new DomWatcher());
                // Each unresolved entry adds one watcher, including a repeated label. The set
                // still holds the block once.
                watcherCount++;
            }
            else {
                domSet.add(ControlBlock.class.cast(label.getCode()));
            }

            if (tokenizer.lookingAt(Tokenizer.COMMA)) {
                tokenizer.eat(Tokenizer.COMMA);
            }
            else {
                // A missing comma ends the list, and the next token must then be ")".
                break;
            }

        }

        tokenizer.eat(Tokenizer.RPAREN);

    }

    // Determines whether cb is in the dominator set.
    public boolean contains(ControlBlock cb) { return domSet.contains(cb); }
    /**
     * Null when there is no idom clause or its label is still unresolved.
     */
    public ControlBlock getIdom() { return idom; }

    // Prints the extension to the given printer.
    public void prettyPrint(PrettyPrinter p) {

        p.print("(dom_set ");

        if (idom != null) {
            p.print("(");
            p.print("idom = ");
            p.print(idom.getLabel().getString());
            p.print(")");
        }

        p.print("(");
        // Order follows the set's iterator, so a HashSet read from input prints in no fixed order.
        Iterator<ControlBlock> iter = domSet.iterator();
        while (iter.hasNext()) {
            p.print(iter.next().getLabel().toPrintString());
            if (iter.hasNext()) { p.print(", "); }
        }
        p.print(")");

        p.print(")");

    }

    // Returns the name for this extension.
    public String getName() { return "dom_set"; }

}
