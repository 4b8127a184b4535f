package Liberty.compiler.IR;

import Liberty.compiler.Expression.AtomicExpression;
import Liberty.compiler.Expression.Expression;
import Liberty.compiler.Extension.Profile;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Machine.Instruction;

import java.util.Set;

/**
 * Contains the beginning of a region.
 */
public class EntryBlock extends ControlBlock {
    /**
     * Name of the body block, kept from disconnect until reconnect. It is null before the first
     * disconnect.
     */
    private String tmp_flow_target; // for seralization/deserialization

    /**
     * Special constructor used by the parser
     */
    public EntryBlock(Module module, String label) {
        super(module, label);
        this.tmp_flow_target = null;
    }

    /**
     * Special constructor used by the parser
     */
    public EntryBlock(Module module, String label, Tokenizer tokenizer) {
        super(module, label, tokenizer);
    }
    
    /**
     * Upon construction, this entry block creates its entry flow to the given
     * target.
     */
    public EntryBlock(Region region, ControlBlock target,
                        Profile profile) {
        // The operation label is built from this block's label suffix plus ".1".
        super(region.getModule(), region.newEntryName());
        setProfile(profile);
        Operation op = new Operation(module,
                "op:" + getLabel().suffix()+".1",
                Instruction.Control);
        // The operand's label and the ControlLink both name target. disconnect and reconnect keep
        // the two in step.
        Operand operand = new ImmOperand(op, new LabelConstant(target.getLabel()));
        op.addSrcOperand(operand);
        appendChild(op);
        ControlLink flow = new ControlLink(op, target);
        flow.setProfile(profile);
        // The block is registered with the region only after its entry flow exists.
        region.addEntry(this);
    }

    /**
     * Returns the control flow for entering the region.
     */
    public ControlLink getEntryFlow() {
        // Assumes the last operation holds exactly one out-link, the entry flow. With none, next()
        // throws NoSuchElementException.
        Operation op = getLastDescendant(Operation.class);
        Set<ControlLink> flows = op.getOutLinks();
        return flows.iterator().next();
    }

    public String getTypeString() {
        return "rentry";
    }
    
    /**
     * Entry blocks mark region boundaries, so folding them is an error.
     */
    protected void fold() {
        throw new IRError("Cannot fold entry block " + getLabel());
    }

    /**
     * Disconnect this entry block.
     * Remember who we were going to so that we can navigate back to body if 
     * we get reconnected. Remove the control flow to it so that DCE will get rid
     * of everything in body.
     */
    protected void disconnect() {
        ControlLink entry_flow = getEntryFlow();
        // The name is stored rather than the Label, because reconnect looks the label up again in
        // the module.
        tmp_flow_target = entry_flow.getDest().getLabel().getString();

        entry_flow.unsetDest();
        Operation src_op = entry_flow.getSource();
        Expression label_exp = src_op.getSrcOperand(0).toExpression();
        Label label = ((LabelConstant)
                    ((AtomicExpression)label_exp).getAtom()).getValue();
        // Clears the label's code as well, so nothing resolves to the body until reconnect.
        label.unsetCode();
    }
    
    /**
     * Reconnect this entry block.
     * Reset the flow to our region body and then all will be well.
     */
    protected void reconnect() {
        ControlLink entry_flow = getEntryFlow();
        // Requires an earlier disconnect to have set tmp_flow_target.
        Label label = module.findLabel(tmp_flow_target);
        if (label == null) {
            throw new IRError("Label " + tmp_flow_target +
                                " appears in entry block " + getLabel() +
                                " but not in region body!");
        }
        try {
            entry_flow.setDest((ControlBlock)label.getCode());
        } catch (ClassCastException e) {
            throw new IRError("Entry block " + getLabel() +
                        " points to non-control block " + label);
        }
        Operation src_op = entry_flow.getSource();
        ImmOperand label_op = (ImmOperand)src_op.getSrcOperand(0);
        // The operand gets a new LabelConstant for the label found by name.
        label_op.setExpression(new LabelConstant(label));
    }
}
