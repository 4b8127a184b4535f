package Liberty.compiler.Trans;

import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.ControlEdge;
import Liberty.compiler.IR.ControlLink;
import Liberty.compiler.IR.ImmOperand;
import Liberty.compiler.IR.LabelConstant;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.IR.Semantics;
import Liberty.compiler.Machine.Register;
import Liberty.compiler.View.LinearView;
import Liberty.util.graph.SingleEntryHashGraph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

/**.
 * This file provides predication of a HyperBlock into a single ControlBlock.
 *
 *
 */
public class IfConversion {

    /**.
     *
     * @param cb
     *      the control block being predicated
     * @param set
     *      the set of blocks in the hyperblock
     * @param entry
     *      the first block in the hyperblock
     */
    private static void removeBranches(ControlBlock cb, Set<ControlBlock> set,
            ControlBlock entry) {

        // Removes each non-call branch whose targets all lie in the hyperblock and are not the
        // entry. Branches that leave the set, lead back to the entry or have no out-links (such as
        // a return) stay. An operation that is not a branch loses such links but stays.
        Iterator opIter = cb.getDescendants(Operation.class).iterator();

        while (opIter.hasNext()) {
            Operation o = (Operation) opIter.next();

            if (!Semantics.isBranch(o) || !Semantics.isCall(o)) {
                Set<ControlLink> outLinks = o.getOutLinks();
                boolean remove = !outLinks.isEmpty();
                ControlLink link = null;

                Iterator linkIter = outLinks.iterator();

                while (linkIter.hasNext()) {
                    link = (ControlLink) linkIter.next();

                    if (!set.contains(link.getDest())
                            || entry.equals(link.getDest())) {
                        remove = false;
                    }

                    if (!remove) {
                        break;
                    }
                }

                if (remove && Semantics.isBranch(o)) {
                    o.remove();
                } else if (remove) {
                    for (ControlLink l : outLinks) {
                        l.unlink();
                    }
                }
            }
        }
    }// end removeBranches

    /**.
     * @param dst
     * @param src
     */
    private static void appendCB(ControlBlock dst, ControlBlock src) {

        // Appends src's operations to the end of dst. src itself is left in the tree for the
        // caller to remove.
        LinearView<Operation> view
        = new LinearView<Operation>(Operation.class, src);

        ListIterator<Operation> iter = view.listIterator();

        while (iter.hasNext()) {
            dst.appendChild(iter.next());
        }

        Iterator descIter = src.getDescendants(Operation.class).iterator();

        while (descIter.hasNext()) {
            Operation o = (Operation) descIter.next();
            dst.appendChild(o);
        }
    }

    /**.
     *
     * @param hb
     *      the single-entry hash graph where each node of the graph
     *      represents a control block
     * @param cdMap
     *      a map with each control block as the key and its set of
     *      control dependents as the value
     * @param predicates
     *      the map of predicates that will be defined
     */
    public static void transform(final SingleEntryHashGraph
            <ControlBlock, ControlEdge<ControlBlock>> hb,
            final HashMap<ControlBlock, Set<ControlEdge<ControlBlock>>> cdMap,
            final HashMap<ControlBlock, Register> predicates) {

        // The order is: add predicate compares, clear predicates at the entry, then merge the
        // blocks into the entry. A block is merged only after all its in-hyperblock predecessors.
        ControlBlock entry = hb.getEntry();

        Set<ControlBlock> cbSet = hb.getNodes();

        Iterator cbIter = cbSet.iterator();

        ControlBlock cb = null;

        while (cbIter.hasNext()) {
            cb = (ControlBlock) cbIter.next();
            Set<ControlEdge<ControlBlock>> cdEdges
            = cdMap.get(cb);

            // Blocks with no control-dependence edges get no compare.
            if (cdEdges == null) {
                continue;
            }

            Iterator edgeIter = cdEdges.iterator();

            ControlEdge<ControlBlock> e;

            while (edgeIter.hasNext()) {
                e = (ControlEdge<ControlBlock>) edgeIter.next();
                // The compare goes into the edge's source block and defines the predicate of cb.
                addPredCmp(e.getSource(), predicates.get(cb), e);
            }
        }

        ControlBlock predCb;

        Iterator predIter = cbSet.iterator();

        while (predIter.hasNext()) {
            predCb = (ControlBlock) predIter.next();
            Register predReg = predicates.get(predCb);
            Module m = entry.getModule();
            Operation predClear;

            // Blocks without a predicate register get no clear. Each clear is prepended, so all
            // clears precede the compares already placed in the entry.
            if (predReg != null) {
                predClear = new Operation(m,
                        m.newLabel(Operation.class, entry), "pred_clear");
                predClear.addDestOperand(new RegOperand(
                        predClear, predReg));
                entry.prependChild(predClear);
            }
        }

        LinkedList<ControlBlock> list
        = new LinkedList<ControlBlock>();
        Set<ControlBlock> processed
        = new HashSet<ControlBlock>();
        processed.add(entry);

        // Seeds the worklist with entry successors whose predecessors have all been processed. At
        // this point only the entry counts as processed.
        Iterator succIter = hb.getSuccEdges(entry).iterator();
        ControlEdge<ControlBlock> e;

        while (succIter.hasNext()) {
            e = (ControlEdge<ControlBlock>) succIter.next();
            cb = e.getDest();

            if (processed.contains(cb)) {
                continue;
            }

            boolean include = true;

            Iterator inIter = hb.getPredEdges(cb).iterator();
            ControlEdge<ControlBlock> inEdge;

            while (inIter.hasNext()) {
                inEdge
                = (ControlEdge<ControlBlock>) inIter.next();

                if (!processed.contains(
                        inEdge.getSource())) {
                    include = false;
                }
            }

            if (include) {
                list.addLast(e.getDest());
            }
        }

        // The entry's internal branches go first, before other blocks are appended to it. Exits
        // and branches back to the entry survive.
        removeBranches(entry, cbSet, entry);

        //process rest
        Set<ControlBlock> remaining = new HashSet<ControlBlock>();

        Iterator remainingIter = cbSet.iterator();

        while (remainingIter.hasNext()) {
            cb = (ControlBlock) remainingIter.next();
            remaining.add(cb);
        }

        remaining.remove(entry);

        while (!list.isEmpty()) {

            cb = list.removeFirst();
            remaining.remove(cb);
            processed.add(cb);

            // Predicated before merging, so the entry's own operations never receive a predicate.
            if (predicates.get(cb) != null) {
                predicateCB(cb, predicates.get(cb));
            }

            Iterator succEdgeIter = hb.getSuccEdges(cb).iterator();

            while (succEdgeIter.hasNext()) {
                e = (ControlEdge<ControlBlock>) succEdgeIter.next();

                ControlBlock succCb = e.getDest();

                if (processed.contains(succCb)) {
                    continue;
                }
                boolean include = true;

                Iterator inEdgeIter
                = hb.getPredEdges(succCb).iterator();
                ControlEdge<ControlBlock> inEdge;

                while (inEdgeIter.hasNext()) {
                    inEdge
                    = (ControlEdge<ControlBlock>)
                    inEdgeIter.next();

                    // A successor is queued only once every predecessor is merged, so predicate
                    // compares run before the operations they guard. A block whose predecessors
                    // never all merge is never queued and stays separate.
                    if (!processed.contains(
                            inEdge.getSource())) {
                        include = false;
                    }
                }

                if (include) {
                    list.addLast(e.getDest());
                }
            }

            // Branches are stripped, the remaining operations are moved into the entry, and then
            // the emptied block is deleted. An exit of the procedure passes its exit to the entry.
            removeBranches(cb, cbSet, entry);
            appendCB(entry, cb);
            Procedure proc = cb.getAncestor(Procedure.class);
            if (proc.getExits().contains(cb)) {
                proc.removeExit(cb);
                if (!proc.getExits().contains(entry)) {
                    proc.addExit(entry);
                }
            }
            cb.remove();
        }
    }

    /**.
     *
     * @param candidates
     */
    public static void normalizeBranches(
            SingleEntryHashGraph<ControlBlock,
            ControlEdge<ControlBlock>> candidates) {
        // Applies to a block with exactly one edge staying inside (not to the entry) and one
        // leaving, where the inside edge is a conditional branch. The condition is inverted so
        // that it targets the exit, and a jump to the inside target ends the block.
        Set<ControlBlock> hb = candidates.getNodes();
        ControlBlock entry = candidates.getEntry();

        ControlBlock cb;
        Set<ControlEdge<ControlBlock>> edgeSet;
        Iterator edgeIter;
        ControlEdge<ControlBlock> e;
        int out, in;
        Operation oper = null;

        Iterator cbIter = hb.iterator();

        while (cbIter.hasNext()) {
            cb = (ControlBlock) cbIter.next();
            edgeSet = cb.getOutEdges(ControlBlock.class);

            out = 0;
            in = 0;

            edgeIter = edgeSet.iterator();

            while (edgeIter.hasNext()) {
                e = (ControlEdge<ControlBlock>) edgeIter.next();

                // Edges to the entry count as leaving the hyperblock.
                if (hb.contains(e.getDest()) && !entry.equals(e.getDest())) {
                    // oper ends up as the source of the last inside edge, which is the only one
                    // when in is 1.
                    oper = e.getLink().getSource();
                    in++;
                } else {
                    out++;
                }
            }

            if (out == 1 && in == 1 && Semantics.isBranch(oper)
                    && !Semantics.isUnconditionalBranch(oper)) {
                /*
                 * invert the conditional branch that stays inside
                 * the hyperblock using the complementary branch map
                 */
                String opc;

                HashMap<String, String> complementMap
                = new HashMap<String, String>();
                complementMap.put("eq", "ne");
                complementMap.put("ne", "eq");
                complementMap.put("lt", "ge");
                complementMap.put("ge", "lt");
                complementMap.put("gt", "le");
                complementMap.put("le", "gt");

                Operation lastOper =
                    cb.getLastDescendant(Operation.class);

                if (lastOper.getInstruction().isSpecial()
                        || Semantics.isUnconditionalBranch(lastOper)) {
                    String dir;
                    opc = oper.getInstruction().getOpcode();

                    // The suffix after the last dot is complemented, for example "x.lt" becomes
                    // "x.ge".
                    dir = opc.substring(
                            opc.lastIndexOf(".") + 1);
                    opc = opc.substring(0, opc.lastIndexOf(".") + 1)
                    + complementMap.get(dir);

                    Operation newOper = new Operation(oper.getModule(),
                            oper.getModule().newLabel(Operation.class, oper),
                            opc);
                    Operation newLastOper =
                        new Operation(lastOper.getModule(),
                                lastOper.getModule().newLabel(Operation.class,
                                        lastOper), "jump");
                    int i;

                    // Sources, destinations and predicates are copied for the new operation. Source
                    // 2 is then overwritten with the new target label.
                    for (i = 0; i < oper.getNumSrcOperands(); i++) {
                        newOper.addSrcOperand(oper.getSrcOperand(i).copy(newOper));
                    }

                    for (i = 0; i < oper.getNumDestOperands(); i++) {
                        newOper.addDestOperand(oper.getDestOperand(i).copy(newOper));
                    }

                    for (i = 0; i < oper.getNumPredOperands(); i++) {
                        newOper.addPredOperand(oper.getPredOperand(i).copy(newOper));
                    }

                    // With at most one link, toArray fills clink itself, so clink[0] holds the
                    // single link. Two or more links yield a longer new array and throw.
                    ControlLink[] clink = new ControlLink[1];

                    ControlLink[] retClink = null;
                    retClink =
                        lastOper.getOutLinks().toArray(clink);

                    if (retClink.length > 1) {
                        throw new RuntimeException(
                        "Multiway branch encountered");
                    }

                    ImmOperand newTarget = new ImmOperand(newOper,
                            new LabelConstant(clink[0].getDest().getLabel()));
                    newOper.setSrcOperand(2, newTarget);
                    lastOper.getParent().addChildBefore(newOper, lastOper);
                    ControlLink.link(newOper, clink[0].getDest(),
                            clink[0].getProfile());

                    // Reuses clink to fetch the inside target, which the new jump will take.
                    retClink = oper.getOutLinks().toArray(clink);
                    if (retClink.length > 1) {
                        throw new RuntimeException(
                        "Multiway branch encountered");
                    }

                    newLastOper.addSrcOperand(new ImmOperand(newLastOper,
                            new LabelConstant(clink[0].getDest().getLabel())));
                    lastOper.getParent().appendChild(newLastOper);
                    ControlLink.link(newLastOper, clink[0].getDest(),
                            clink[0].getProfile());

                    // The old operations are removed only after both replacements are linked.
                    lastOper.remove();
                    oper.remove();

                } else {
                    // The block must end in a special operation or an unconditional branch.
                    throw new RuntimeException(
                    "Last operation in a BB should be unconditional jump");
                }
            }
        }
    }

    /**.
     * This method adds a cmp operation defining the predicate to the
     * ControlBlock, based on the branch operation exiting the ControlBlock.
     * The comparison is complemented when the edge is not taken by the
     * last branch.
     *
     * @param cb
     *      the block that the cmp will be inserted into
     * @param reg
     *      the physical register holding the predicate
     * @param outEdge
     *      branch to be predicated
     */
    private static void addPredCmp(
            final ControlBlock cb,
            final Register reg,
            final ControlEdge<ControlBlock> outEdge) {

        String opc;

        HashMap<String, String> complementMap
        = new HashMap<String, String>();
        complementMap.put("eq", "ne");
        complementMap.put("ne", "eq");
        complementMap.put("lt", "ge");
        complementMap.put("ge", "lt");
        complementMap.put("gt", "le");
        complementMap.put("le", "gt");

        Set<ControlEdge<ControlBlock>> succEdges
            = cb.getOutEdges(ControlBlock.class);

        // Only a two-way block has an edge and a complement to predicate.
        if (succEdges.size() != 2) {
            throw new RuntimeException("A predicate cmp instruction can "
                                       + "be added only to a CB with exactly 2 "
                                       + "outedges");
        }

        Operation lastOper =
            cb.getLastDescendant(Operation.class);

        // When the block ends in a special operation or an unconditional branch (as normalized),
        // the deciding branch is the operation just before it.
        if (lastOper.getInstruction().isSpecial()
                || Semantics.isUnconditionalBranch(lastOper)) {
            lastOper = (Operation)
                            lastOper.getParent().getChildBefore(
                                    lastOper);
        }

        opc = lastOper.getInstruction().getOpcode();
        // Drops the first two characters of the opcode and keeps the rest. For example, "bx.eq"
        // leaves ".eq", which gives "cmp.eq.on".
        opc = opc.substring(2);

        // The edge to the block the branch targets keeps the condition. The other edge, a separate
        // fall-through operation or a second link of the branch, gets the complement, so ".eq"
        // becomes "cmp.ne.on".
        LabelConstant target = Semantics.getBranchTargetValue(lastOper)
                .toValue(LabelConstant.class);
        if (outEdge.getDest().getLabel().equals(target.getValue())) {
            opc = "cmp" + opc + ".on";
        } else {
            String dir;

            dir = opc.substring(opc.lastIndexOf(".") + 1);
            opc = "cmp" + opc.substring(0, opc.lastIndexOf("."))
            + "." + complementMap.get(dir) + ".on";
        }

        // TODO: fix for immOperand predicate definitions
        Operation newOper =
            new Operation(lastOper.getModule(),
                    lastOper.getModule().newLabel(Operation.class,
                            lastOper), opc);
        // Compares copies of the branch's first two sources and writes the predicate register.
        newOper.addSrcOperand(lastOper.getSrcOperand(0).copy(newOper));
        newOper.addSrcOperand(lastOper.getSrcOperand(1).copy(newOper));
        newOper.addDestOperand(new RegOperand(newOper, reg));
        // Inserted before the branch, so the predicate is defined before control leaves the block.
        lastOper.getParent().addChildBefore(newOper, lastOper);
    }

    /**.
     * This method assigns the register as a predicate to all operations in the
     * control block. The standard predication sematics is enforced, that is,
     * each predicated operation has no effect until the predicate is resolved
     * to true at runtime.
     *
     * @param cb
     *              the control block containing the operation to be predicated.
     * @param pred
     *              the predicate that the operations will be set to
     */
    private static void predicateCB(
            final ControlBlock cb,
            final Register pred) {

        // A null predicate leaves the block unchanged.
        if (pred == null) {
            return;
        }

        Operation o;

        Iterator descIter = cb.getDescendants(Operation.class).iterator();
        RegOperand operand;

        while (descIter.hasNext()) {
            o = (Operation) descIter.next();
            // Each operation gets its own RegOperand, because an operand is built for one owning
            // operation.
            operand = new RegOperand(o, pred);
            o.addPredOperand(operand);
        }
    }// end method predicateCB

}
