/*
 * Tests the classic constant propagation, copy propagation and loop-invariant code motion passes
 * on small procedures written as IR text. Each test builds a module with proc, runs the analyses a
 * pass needs, runs the pass, and then round-trips the module through IRText. The assertions check
 * the written text or the order of operations in a block. The analyses must run first because the
 * passes read the reaching-definition, upwards-exposed-use, copy or dominator data that they
 * attach.
 */
package Liberty.compiler.Opti;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Liberty.compiler.IRText;
import Liberty.compiler.Analysis.ImmDominatingCopies;
import Liberty.compiler.Analysis.Loop;
import Liberty.compiler.Analysis.LoopAnalysis;
import Liberty.compiler.Analysis.ReachingDefs;
import Liberty.compiler.Analysis.UpwardsExposedUses;
import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.View.CFGView;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class OptiTest {

    /** A procedure proc:p with entry cb:p.1 and exit cb:p.2, from lines of blocks. */
    static Module proc(String... blocks) {
        // The header fixes entry cb:p.1 and exit cb:p.2, so callers must supply blocks with those
        // labels. Block lines are joined with newlines inside the procedure's braces.
        return IRText.read("proc:p:\n entry cb:p.1 ;\n exits cb:p.2 ;\n <>\n {\n"
                + String.join("\n", blocks) + "\n }\n");
    }

    /**
     * Returns the labels of a block's child operations in layout order. The cast fails if the
     * label names anything other than a ControlBlock.
     */
    static List<String> labels(Module module, String block) {
        List<String> result = new ArrayList<String>();
        for (Code c : ((ControlBlock) IRText.code(module, block)).getChildren()) {
            result.add(c.getLabel().getString());
        }
        return result;
    }

    @Test
    void constantPropagationFollowsMovsOfConstantsThroughAJump() {
        Module m = proc(
                "cb:p.1: <> { op:p.1: mov [ i.1 = I(5) ] <> ;",
                "  op:p.2: jump [ = I(L cb:p.3) ] <> -> cb:p.3 <> ; }",
                "cb:p.2: <> { op:p.3: add [ i.2 = i.3 I(1) ] <> ;",
                "  op:p.4: ret [ = i.RA ] <> ; }",
                "cb:p.3: <> { op:p.5: mov [ i.3 = i.1 ] <> -> cb:p.2 <> ; }");
        Procedure p = IRText.code(m, "proc:p");
        // Reaching definitions and upwards-exposed uses are computed before the transform, which
        // follows these links between definitions and uses.
        ReachingDefs.analyze(p);
        UpwardsExposedUses.analyze(p);
        ConstantPropagation.transform(p);
        String text = IRText.roundTrip(m);
        // The add comes before the mov it reads in layout, so it takes the constant on a second pass.
        assertTrue(text.contains("op:p.3:  add [i.2 = I(5) I(1)]"), text);
        // The constant from op:p.1 reaches this mov across the jump into cb:p.3.
        assertTrue(text.contains("op:p.5:  mov [i.3 = I(5)]"), text);
    }

    @Test
    void constantPropagationOnABlockKeepsRegisterOnlySlotsAndDropsReplacedUses() {
        Module m = proc(
                "cb:p.1: <> { op:p.1: mov [ i.1 = I(5) ] <> ;",
                "  op:p.2: add [ i.4 = i.1 i.1 ] <> ;",
                "  op:p.3: mov [ i.5 = I(L cb:p.1) ] <> ;",
                "  op:p.4: ld [ i.6 = i.5 I(0) ] <> -> cb:p.2 <> ; }",
                "cb:p.2: <> { op:p.5: ret [ = i.RA ] <> ; }");
        ControlBlock cb = IRText.code(m, "cb:p.1");
        // The analyses and the transform run on the single block here, not on the whole procedure.
        ReachingDefs.analyze(cb);
        UpwardsExposedUses.analyze(cb);
        ConstantPropagation.transform(cb);
        String text = IRText.roundTrip(m);
        assertTrue(text.contains("op:p.2:  add [i.4 = I(5) I(5)]"), text);
        // i.5 holds a constant label, but the ld's first slot takes only a register, so it stays
        // i.5.
        assertTrue(text.contains("op:p.4:  ld [i.6 = i.5 I(0)]"), text);
        Operation def = IRText.code(m, "op:p.1");
        // Once both reads of i.1 in the add take I(5), the mov's destination has no
        // upwards-exposed uses left.
        assertEquals(0, def.getDestOperand(0).getUpwardsExposedUses().size());
    }

    @Test
    void copyPropagationOnABlockReplacesUsesAndDropsTheCopy() {
        Module m = proc(
                "cb:p.1: <> { op:p.1: mov [ i.2 = i.1 ] <> ;",
                "  op:p.2: add [ i.3 = i.2 I(1) ] <> ;",
                "  op:p.3: add [ i.4 = i.2 i.3 ] <> -> cb:p.2 <> ; }",
                "cb:p.2: <> { op:p.4: ret [ = i.RA ] <> ; }");
        ControlBlock cb = IRText.code(m, "cb:p.1");
        // Copy propagation takes its copy data from ImmDominatingCopies instead of from reaching
        // definitions.
        ImmDominatingCopies.analyze(cb);
        UpwardsExposedUses.analyze(cb);
        CopyPropagation.transform(cb);
        String text = IRText.roundTrip(m);
        // The copy op:p.1 is removed because every use of i.2 now reads i.1.
        assertEquals(List.of("op:p.2", "op:p.3"), labels(m, "cb:p.1"));
        assertTrue(text.contains("op:p.2:  add [i.3 = i.1 I(1)]"), text);
        assertTrue(text.contains("op:p.3:  add [i.4 = i.1 i.3]"), text);
    }

    @Test
    void copyPropagationLeavesCopiesThatReadACopyAndKeepsCopiesCarryingLinks() {
        Module m = proc(
                "cb:p.1: <> { op:p.1: mov [ i.2 = i.1 ] <> ;",
                "  op:p.2: mov [ i.7 = i.2 ] <> ;",
                "  op:p.3: mov [ i.1 = I(0) ] <> ;",
                "  op:p.4: add [ i.8 = i.7 I(1) ] <> ;",
                "  op:p.5: mov [ i.4 = i.8 ] <> -> cb:p.2 <> ; }",
                "cb:p.2: <> { op:p.6: add [ i.5 = i.4 I(1) ] <> ;",
                "  op:p.7: ret [ = i.RA ] <> ; }");
        Procedure p = IRText.code(m, "proc:p");
        ImmDominatingCopies.analyze(p);
        UpwardsExposedUses.analyze(p);
        CopyPropagation.transform(p);
        String text = IRText.roundTrip(m);
        // i.1 is redefined before op:p.4, which must read the old value, kept in i.2.
        assertTrue(text.contains("op:p.4:  add [i.8 = i.2 I(1)]"), text);
        assertTrue(text.contains("op:p.6:  add [i.5 = i.8 I(1)]"), text);
        // op:p.2 is dropped once op:p.4 reads i.2 directly. op:p.1 stays because i.2 is still
        // read, and op:p.5 stays because it carries the link to cb:p.2.
        assertEquals(List.of("op:p.1", "op:p.3", "op:p.4", "op:p.5"), labels(m, "cb:p.1"));
    }

    /** Runs loop-invariant code motion on every loop of proc:p. */
    static Module hoist(String preheaderEnd, String... body) {
        // cb:p.1 is the preheader and sets i.1 = 0 and i.2 = 3. preheaderEnd becomes its last
        // operation and gets the link to the loop header cb:p.3. cb:p.2 is the exit, and the body
        // lines supply cb:p.3 onward.
        Module m = proc(
                "cb:p.1: <> { op:p.1: mov [ i.1 = I(0) ] <> ;",
                "  op:p.2: mov [ i.2 = I(3) ] <> ;",
                "  " + preheaderEnd + " -> cb:p.3 <> ; }",
                "cb:p.2: <> { op:p.9: st [ = i.SP I(0) i.1 ] <> ;",
                "  op:p.10: ret [ = i.RA ] <> ; }",
                String.join("\n", body));
        Procedure p = IRText.code(m, "proc:p");
        CFGView<ControlBlock> cfg = new CFGView<ControlBlock>(ControlBlock.class, p);
        // Dominator sets are computed on the control-flow view before loops are detected from it.
        // Reaching definitions are computed before the motion runs.
        cfg.computeDomSet();
        ReachingDefs.analyze(p);
        for (Loop loop : LoopAnalysis.detectLoops(cfg)) {
            LoopOpti.loopInvariantCodeMotion(loop);
        }
        // The result is only round-tripped here. Callers check the layout through the returned
        // module.
        IRText.roundTrip(m);
        return m;
    }

    /**
     * The back edge branches to cb:p.3 while i.1 < 100 and otherwise exits to cb:p.2. i.1 is
     * redefined in the loop, so anything reading it is variant.
     */
    static final String LATCH = "op:p.8: br.lt [ = i.1 I(100) I(L cb:p.3) ] <> -> cb:p.3 <> -> cb:p.2 <> ; }";

    @Test
    void invariantChainMovesAfterThePreheadersLastOperationInDependenceOrder() {
        // op:p.4 reads only preheader values, op:p.5 and op:p.6 read only op:p.4 and op:p.5, and
        // op:p.7 reads the loop-redefined i.1.
        Module m = hoist("op:p.3: mov [ i.3 = I(4) ] <>",
                "cb:p.3: <> { op:p.4: add [ i.4 = i.2 i.3 ] <> ;",
                "  op:p.5: add [ i.5 = i.4 I(1) ] <> ;",
                "  op:p.6: add [ i.6 = i.5 i.4 ] <> ;",
                "  op:p.7: add [ i.1 = i.1 i.6 ] <> ;",
                "  " + LATCH);
        // The preheader ends in a mov, so the chain is appended after it in dependence order 4, 5,
        // 6.
        assertEquals(List.of("op:p.1", "op:p.2", "op:p.3", "op:p.4", "op:p.5", "op:p.6"), labels(m, "cb:p.1"));
        assertEquals(List.of("op:p.7", "op:p.8"), labels(m, "cb:p.3"));
        Operation last = IRText.code(m, "op:p.6");
        // op:p.6, now last in the preheader, carries the link into the loop header.
        assertEquals(IRText.code(m, "cb:p.3"), last.getOutLinks().iterator().next().getDest());
    }

    @Test
    void invariantsStayWhenTheirRegisterIsRedefinedOrTheyCarryLinks() {
        // i.4 is defined twice by invariants, and op:p.5 reads it: all three stay.
        Module twice = hoist("op:p.3: jump [ = I(L cb:p.3) ] <>",
                "cb:p.3: <> { op:p.4: add [ i.4 = i.2 I(1) ] <> ;",
                "  op:p.5: add [ i.5 = i.4 I(1) ] <> ;",
                "  op:p.6: mov [ i.4 = I(7) ] <> ;",
                "  op:p.7: add [ i.1 = i.1 i.5 ] <> ;",
                "  " + LATCH);
        assertEquals(List.of("op:p.1", "op:p.2", "op:p.3"), labels(twice, "cb:p.1"));
        // i.4 is also defined by a variant operation.
        Module variant = hoist("op:p.3: jump [ = I(L cb:p.3) ] <>",
                "cb:p.3: <> { op:p.4: add [ i.4 = i.1 I(1) ] <> ;",
                "  op:p.5: add [ i.4 = i.2 I(1) ] <> ;",
                "  op:p.7: add [ i.1 = i.1 i.4 ] <> ;",
                "  " + LATCH);
        // op:p.5 alone reads only invariants, but op:p.4 also defines i.4 from the variant i.1, so
        // neither moves.
        assertEquals(List.of("op:p.1", "op:p.2", "op:p.3"), labels(variant, "cb:p.1"));
        // op:p.4 reads i.4 before the invariant op:p.5 defines it: the first round reads op:p.3's.
        Module usedFirst = hoist("op:p.3: mov [ i.4 = I(4) ] <>",
                "cb:p.3: <> { op:p.4: add [ i.5 = i.4 I(1) ] <> ;",
                "  op:p.5: add [ i.4 = i.2 I(1) ] <> ;",
                "  op:p.7: add [ i.1 = i.1 i.5 ] <> ;",
                "  " + LATCH);
        assertEquals(List.of("op:p.1", "op:p.2", "op:p.3"), labels(usedFirst, "cb:p.1"));
        // op:p.5 ends its block with a link; op:p.4 goes before the preheader's jump.
        Module linked = hoist("op:p.3: jump [ = I(L cb:p.3) ] <>",
                "cb:p.3: <> { op:p.4: add [ i.4 = i.2 I(1) ] <> ;",
                "  op:p.5: mov [ i.6 = I(1) ] <> -> cb:p.4 <> ; }",
                "cb:p.4: <> { op:p.7: add [ i.1 = i.1 i.6 ] <> ;",
                "  op:p.8: br.lt [ = i.1 I(100) I(L cb:p.3) ] <> -> cb:p.3 <> -> cb:p.2 <> ; }");
        // Because the preheader ends in a jump, the hoisted op:p.4 is placed before it rather than
        // after, unlike the mov-ended preheader above.
        assertEquals(List.of("op:p.1", "op:p.2", "op:p.4", "op:p.3"), labels(linked, "cb:p.1"));
        assertEquals(List.of("op:p.5"), labels(linked, "cb:p.3"));
    }
    @Test
    void loadsStayInALoopThatStoresOrCalls() {
        // Both a store to the same stack slot and a call make the load's value vary across
        // iterations.
        for (String write : List.of("st [ = i.SP I(16) i.4 ]", "call [ = I(L proc:g) ]")) {
            Module m = hoist("op:p.3: jump [ = I(L cb:p.3) ] <>",
                    "cb:p.3: <> { op:p.4: ld [ i.3 = i.SP I(16) ] <> ;",
                    "  op:p.5: add [ i.4 = i.3 I(1) ] <> ;",
                    "  op:p.6: " + write + " <> ;",
                    "  op:p.7: add [ i.1 = i.1 I(1) ] <> ;",
                    "  " + LATCH);
            // Nothing is hoisted: the load stays, the add that reads its result stays with it, and
            // so does the write.
            assertEquals(List.of("op:p.4", "op:p.5", "op:p.6", "op:p.7", "op:p.8"), labels(m, "cb:p.3"));
        }
    }
}
