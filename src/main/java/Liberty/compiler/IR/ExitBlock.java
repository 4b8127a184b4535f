package Liberty.compiler.IR;

import Liberty.compiler.Extension.Profile;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Machine.Instruction;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Contains the end of a region.
 */
public class ExitBlock extends ControlBlock {
    
    public ExitBlock(Module module, String label) {
        super(module, label);
    }

    public ExitBlock(Module module, String label, Tokenizer tokenizer) {
        super(module, label, tokenizer);
    }
    
    /**
     * Upon construction, this exit block creates its exit flow to the given
     * target.
     */
    public ExitBlock(Region region, ControlBlock target,
                        Profile profile) {
        // The operation label is this block's label suffix plus ".10".
        super(region.getModule(), region.newExitName());
        setProfile(profile);
        Operation op = new Operation(module,
                "op:" + getLabel().suffix()+".10",
                Instruction.Control);
        Operand operand = new ImmOperand(op, new LabelConstant(target.getLabel()));
        op.addSrcOperand(operand);
        appendChild(op);
        ControlLink flow = new ControlLink(op, target);
        flow.setProfile(profile);
        region.addExit(this);
    }

    public String getTypeString() {
        return "rexit";
    }

    /**
     * Exit blocks mark region boundaries, so folding them is an error.
     */
    protected void fold() {
        throw new IRError("Cannot fold exit block " + getLabel());
    }

    /**
     * Disconnect this exit block from preds.
     * Works on a copy of the in-links, since unlinking modifies them.
     */
    protected void disconnect() {
        // The list is copied first because unlink removes each link from the live in-flow list,
        // and iterating that list would throw ConcurrentModificationException.
        ArrayList<ControlLink> in_flows = new ArrayList<ControlLink>(getInLinks());
        Iterator iterator = in_flows.iterator();
        while (iterator.hasNext()) {
            ControlLink in_flow = (ControlLink)iterator.next();
            in_flow.unlink();
        }
    }

    /**
     * Predecessors unlinked by disconnect are not restored here.
     */
    protected void reconnect() {
        // do nothing
    }
}
