package Liberty.compiler.Extension;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.IR.Label;
import Liberty.compiler.IR.Module;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A list of labels that are targets of a call.
 */
public class CallTargets implements Extension {

    private Module module;
    private ArrayList<Label> targets;

    // Creates the extension object with the given list of labels.
    public CallTargets(Module module, Collection<Label> targets) {
        this.module = module;
        // Copied, so later changes to the caller's collection do not affect this list.
        this.targets = new ArrayList<Label>(targets);
    }

    public CallTargets(Module module, Tokenizer tokenizer) {

        this.module = module;
        this.targets = new ArrayList<Label>();

        // Reads labels up to the closing parenthesis. That parenthesis is left for
        // ExtensionObject.create to consume.
        while (!tokenizer.lookingAt(Tokenizer.RPAREN)) {

            tokenizer.eat(Tokenizer.LABEL);
            String label_name = tokenizer.group();
            Label label = module.getLabel(label_name);
            targets.add(label);

        }

    }

    // Returns the enclosing module.
    public Module getModule() { return module; }

    // Returns the name for this extension.
    public String getName() { return "call_targets"; }

    // Returns the list of targets.
    public List<Label> getTargets() { return Collections.unmodifiableList(targets); }

    // Prints the extension to the given printer.
    public void prettyPrint(PrettyPrinter p) {

        // Mirrors the parse format: a space before each label. With no targets this prints
        // "(call_targets)".
        p.print("(call_targets");
        Iterator<Label> iterator = targets.iterator();
        while (iterator.hasNext()) {
            Label target = iterator.next();
            p.print(" ");
            target.prettyPrint(p);
        }
        p.print(")");

    }

    // Returns string representation of this call_targets extension
    public String toString() {
        // Builds the text with the same printer used for module files.
        StringWriter r = new StringWriter(); 
        PrettyPrinter p = new PrettyPrinter(r);
        prettyPrint(p);
        p.close();
        return r.toString();
    }

}
