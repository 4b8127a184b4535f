package Liberty.compiler.IR;

import Liberty.compiler.Extension.DominatorSet;
import Liberty.compiler.Extension.PostDominatorSet;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Machine.Instruction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Container class for a unit of code containing no inner control flow.
 */
public class ControlBlock extends CodeContainer {
    
    /**
     * Links whose destination is this block. Only ControlLink changes this list, through
     * addExplicitInFlow and removeExplicitInFlow.
     */
    private ArrayList<ControlLink> in_flows = new ArrayList<ControlLink>();

    /**
     * Constructs a new ControlBlock belonging to <tt>module</tt> with label
     * <tt>label</tt>.
     */
    public ControlBlock(Module module, String label) {
        super(module);
        // The label is looked up through the module before this block is defined under it, so
        // links already waiting on that label can find this block.
        this.label = module.getLabel(label);
        module.defineLabel(label, this);
    }
    
    /**
     * Constructor used by the parser.
     */
    public ControlBlock(Module module, String label, Tokenizer tokenizer) {
        this(module, label);
        readExtensions(tokenizer);
        readChildren(tokenizer);
    }
    
    /**
     * Creates a new, empty control block with the given label.
     */
    public ControlBlock create(String label) {
        return new ControlBlock(getModule(), label);
    }

    public String getTypeString() {
        return "cb";
    }
    
    /**
     * A block counts as empty when its only child is a single Control operation.
     */
    public boolean isEmpty() {
         return numChildren() == 1 && getFirstChild() instanceof Operation &&
         ((Operation)getFirstChild()).getInstruction() == Instruction.Control;
    }
    
    /**
     * Breaks up this control block into two around the given operation.
     * All code after <tt>spot</tt> will be moved into a newly created control
     * block.
     */
    public ControlBlock breakup(Operation spot) {

        // spot must be a direct child of this block. An operation nested deeper is rejected.
        if (spot.parent != this) {
            throw new IRError(spot.getLabel() + " is not a member of " +
                                getLabel());
        }
        
        // The new block gets a fresh label from newLabel, so each breakup names a new block.
        ControlBlock new_cb = new ControlBlock(module,
						module.newLabel(ControlBlock.class, this));

	// add new guy after the current guy
	parent.addChildAfter(new_cb, this);

    // getChildAfter(spot) is asked again on each pass, so appendChild must take the code out of
    // this block. The loop ends once spot is the last child.
    for (Code code = getChildAfter(spot); code != null; code = getChildAfter(spot)) {
        new_cb.appendChild(code);
    }

        return new_cb;
    }
    
    void addExplicitInFlow(ControlLink flow) {
        in_flows.add(flow);
    }
    
    void removeExplicitInFlow(ControlLink flow) {
        in_flows.remove(flow);
    }
    
    List<ControlLink> getInLinks() {
        // Read-only view. Changes go through addExplicitInFlow and removeExplicitInFlow.
        return Collections.unmodifiableList(in_flows);
    }
    
    // -- Graph methods --
    
    public <Kind extends Code> Set<ControlEdge<Kind>> getInEdges(Class<Kind> type) {
        // Builds one edge per in-link, with both ends lifted to Kind. Links whose lifted ends are
        // equal collapse into one edge in the set.
        HashSet<ControlEdge<Kind>> result = new HashSet<ControlEdge<Kind>>();
        Iterator flowIterator = in_flows.iterator();
        while (flowIterator.hasNext()) {
            ControlLink flow = (ControlLink)flowIterator.next();
            result.add(new ControlEdge<Kind>(
                                flow.getSource().getEquivTarget(type),
                                getEquivTarget(type), flow));
        }

        return result;
    }

    public <Kind extends Code> Set<ControlEdge<Kind>> getOutEdges(Class<Kind> type) {
        HashSet<ControlEdge<Kind>> result = new HashSet<ControlEdge<Kind>>();
        // Out-edges come from the out-links of every descendant operation, not just the last one.
        Iterator operIterator = getDescendants(Operation.class).iterator();
        while (operIterator.hasNext()) {
            Operation oper = (Operation)operIterator.next();
            Iterator linkIterator = oper.getOutLinks().iterator();
            while (linkIterator.hasNext()) {
                ControlLink flow = (ControlLink)linkIterator.next();
                result.add(new ControlEdge<Kind>(
                                    flow.getSource().getEquivTarget(type),
                                    flow.getDest().getEquivTarget(type),
                                    flow));
            }
        }

        return result;
    }

    public void setDominators(DominatorSet domSet) {
        // The old set is removed first because addExtension throws when that class is already
        // present. Passing null only clears it.
        removeExtension(DominatorSet.class);
        if (domSet != null) {
            addExtension(domSet);
        }
    }
    
    public DominatorSet getDominators() {
        return getExtension(DominatorSet.class);
    }
    
    public void setPostDominators(PostDominatorSet pdomSet) {
        removeExtension(PostDominatorSet.class);
        if (pdomSet != null) {
            addExtension(pdomSet);
        }
    }
    
    public PostDominatorSet getPostDominators() {
        return getExtension(PostDominatorSet.class);
    }
}
