package Liberty.compiler.IR;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * A label is unbound while code is null; its watchers are notified once, when it becomes bound.
 */
public class Label extends IRObject {

    static Pattern PREFIX = Tokenizer.LABEL;

    private String string;

    private Code code;

    private ArrayList<Watcher> watchers;

    // watchers are only kept while the label has no code yet
    Label(Module module, String string, Code code) {
        super(module);
        this.string = string;
        this.code = code;
        if (this.code == null) {
            watchers = new ArrayList<Watcher>();
        }
    }

    Label(Module module, String string) {
        this(module, string, null);
    }

    Label(Module module, Tokenizer tokenizer) {
        super(module);
        tokenizer.eat(PREFIX);
        this.string = tokenizer.group();
        this.code = null;
        watchers = new ArrayList<Watcher>();
    }

    Label(Tokenizer tokenizer) {
        this(Module.getCurrentModule(),tokenizer);
    }

    /**
     * Identity equality. The module's map keeps one Label per string, and hashing the string stays
     * consistent with this.
     */
    public boolean equals(Object obj) {
        return obj == this;
    }

    public int hashCode() {
        return string.hashCode();
    }

    public void prettyPrint(PrettyPrinter p) {
        p.print(string);
    }

    public String toPrintString() {return this.toString();}

    /**
     * For example, "op:main.3" becomes "op_main_3".
     */
    public String toSimpleString() {
        // replace colons and periods so the label can be used as a plain name
        return string.replace(':','_').replace('.','_');
    }

    /**
     * For example, "op:main.3" gives "main.3".
     */
    public String suffix() {
        // suffix of this label, starting immediately after the colon
        int colon = string.indexOf(':');
        if (colon == -1)
            throw new IRError("Label " + string + " does not contain a colon!");

        return string.substring(colon+1);
    }

    // The prefix of this label is all characters up to the last period.
    //
    public String prefix() {
        // skip the trailing digits
        int index = string.length()-1;
        // Walks back over the trailing digits; for example, "op:main.3" gives "op:main", and a
        // label without trailing digits is returned unchanged.
        while (Character.isDigit(string.charAt(index))) {
            index--;
        }
	// no trailing number
	if (index == string.length()-1)
	    return string;
        return string.substring(0,string.lastIndexOf('.'));
    }

    public String getString() {
        return string;
    }
    public int length() {return string.length();}

    public Code getCode() {
        return code;
    }

    /**
     * Binding is one-way: rebinding to the same code is allowed, but different code is an error.
     * Watchers get the code passed in, and the list is then dropped, so they are told only once.
     */
    void setCode(Code code) {
        // null -> non-null
        if (this.code == null)
            this.code = code;
        else if (this.code != code)
            throw new IRError("label `" + this.getString()
                + "' already exists with other code!");

        // notify all waiting parties
        if (watchers != null) {
            Iterator iterator = watchers.iterator();
            while (iterator.hasNext()) {
                Watcher w = (Watcher) iterator.next();
                w.defined(code);
            }
        }
        // don't let old references remain
        watchers = null;
    }

    /**
     * Returns the label to the unbound state with a fresh, empty watcher list.
     */
    void unsetCode() {
        code = null;
        watchers = new ArrayList<Watcher>();
    }

    /**
     * Only unbound labels accept watchers; a bound label has no list left to add to.
     */
    public void addWatcher(Watcher watcher) {
        if (this.code != null) {
            throw new IRError("Cannot add a watcher to label " +
                string + "; label already defined.");
        }
        watchers.add(watcher);
    }

    /**
     * For example, "op:main.12" gives 12; a label without trailing digits gives -1.
     */
    int
      getNumber() {
        // find the number suffix, if any
        int index = string.length() - 1;
        while (Character.isDigit(string.charAt(index)))
            index--;
        if (index == string.length() - 1)
            return -1;
        else
            return Integer.parseInt(string.substring(index + 1));
    }

    public static interface Watcher {
        void defined(Code code);
    }
}
