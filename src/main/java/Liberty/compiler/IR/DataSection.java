/*
 * Holds data items in a container that has no control flow. Both edge queries return new empty
 * sets, and the most-frequent-descendant query always returns null.
 */
package Liberty.compiler.IR;

import Liberty.compiler.IO.Tokenizer;

import java.util.HashSet;
import java.util.Set;

public class DataSection extends CodeContainer {
    public DataSection(Module module, String label) {
        super(module, label);
    }
    
    /**
     * Extensions are read before children because the text form puts the <...> block first.
     */
    public DataSection(Module module, String label, Tokenizer tokenizer) {
        this(module, label);
        readExtensions(tokenizer);
        readChildren(tokenizer);
    }
    
    public DataSection create(String label) {
        return new DataSection(getModule(), label);
    }

    public String getTypeString() {
        return "ds";
    }
    
    protected <Kind extends Code> Kind getMostFrequentDescendant(Class<Kind> c, double cutoff) {
        return null;
    }

    public <Kind extends Code> Set<ControlEdge<Kind>> getInEdges(Class<Kind> c) {
        return new HashSet<ControlEdge<Kind>>();
    }

    public <Kind extends Code> Set<ControlEdge<Kind>> getOutEdges(Class<Kind> c) {
        return new HashSet<ControlEdge<Kind>>();
    }
}
