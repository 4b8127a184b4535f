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
 * This class represents a (pdom_set) extension, which contains
 * the set of post-dominators defined for a given location within the program.
 */
public class PostDominatorSet implements Extension {

    // The set of ControlBlocks that post-dominate a location
    Set<ControlBlock> pdomSet;

    // The immediate post-dominator for the given location
    ControlBlock ipdom;

    // A basic Watcher for resolving forward references
    // in post-dominator lists
    private class PdomWatcher implements Label.Watcher {

        /**
         * Runs once a forward-referenced label gets its code. It adds the block, sets ipdom if
         * this is the ipdom label, and lowers the pending count.
         */
        public void defined(Code c) {
            // Throws ClassCastException if the label's code is not a ControlBlock.
            pdomSet.add(ControlBlock.class.cast(c));
            // ipdomLabel is null when no ipdom clause was read, and equals(null) is false.
            if (c.getLabel().getString().equals(ipdomLabel)) {
                ipdom = ControlBlock.class.cast(c);
            }
            watcherCount--;
        }

    }

    // These are used to determine if all of the forward references in
    // the pdom_set have been fulfilled by the time we're done
    // reading it in, since we're allowing forward references.
    private int watcherCount;
    /**
     * Null when the input had no ipdom clause or the set was built from blocks.
     */
    private String ipdomLabel;

    // Pattern to match the immediate post-dominator keyword
    private static final Pattern IPDOM = Pattern.compile("ipdom");

    /**
     * Does not track the ipdom label, so this can be true while ipdom is still null.
     */
    public boolean isConsistent() { return watcherCount == 0; }

    // Create a Post-Dominator set from a given set of ControlBlocks
    public PostDominatorSet(ControlBlock immPdom, Set<ControlBlock> set) {

        // The set is kept by reference, not copied.
        pdomSet = set;
        ipdom = immPdom;
        watcherCount = 0;

    }

    // Create a post-dominator set from the contents of a module file.
    public PostDominatorSet(Module module, Tokenizer tokenizer) {

        pdomSet = new HashSet<ControlBlock>();
        watcherCount = 0;
        // Expects "(ipdom = L)(A, B, ...)" or just "(A, ...)". The "(pdom_set" prefix and the
        // final ")" are consumed by ExtensionObject.create.
        tokenizer.eat(Tokenizer.LPAREN);

        if (tokenizer.lookingAt(IPDOM)) {
            tokenizer.eat(IPDOM);
            tokenizer.eat(Tokenizer.EQ);
            tokenizer.eat(Tokenizer.LABEL);
            ipdomLabel = tokenizer.group();
            // An undefined ipdom label leaves ipdom null here. It is filled in later only if the
            // same label also appears in the list below.
            Label label = module.getLabel(ipdomLabel);
            if (label.getCode() != null)
                ipdom = ControlBlock.class.cast(label.getCode());
            tokenizer.eat(Tokenizer.RPAREN);
            tokenizer.eat(Tokenizer.LPAREN);
        }

        // An empty list "()" skips the loop entirely.
        while (tokenizer.match(Tokenizer.LABEL)) {

            String labelStr = tokenizer.group();
            Label label = module.getLabel(labelStr);
            if (label.getCode() == null) {
                label.addWatcher(new PdomWatcher());
                // Each unresolved entry adds one watcher, including a repeated label. The set
                // still holds the block once.
                watcherCount++;
            }
            else {
                pdomSet.add(ControlBlock.class.cast(label.getCode()));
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

    // Determines whether cb is in the post-dominator set.
    public boolean contains(ControlBlock cb) { return pdomSet.contains(cb); }
    /**
     * Null when there is no ipdom clause or its label is still unresolved.
     */
    public ControlBlock getIpdom() { return ipdom; }

    // Prints the extension to the given printer.
    public void prettyPrint(PrettyPrinter p) {

        p.print("(pdom_set ");

        if (ipdom != null) {
            p.print("(");
            p.print("ipdom = ");
            p.print(ipdom.getLabel().getString());
            p.print(")");
        }

        p.print("(");
        // Order follows the set's iterator, so a HashSet read from input prints in no fixed order.
        Iterator<ControlBlock> iter = pdomSet.iterator();
        while (iter.hasNext()) {
            p.print(iter.next().getLabel().toPrintString());
            if (iter.hasNext()) { p.print(", "); }
        }
        p.print(")");

        p.print(")");

    }

    // Returns the name for this extension.
    public String getName() { return "pdom_set"; }

}
