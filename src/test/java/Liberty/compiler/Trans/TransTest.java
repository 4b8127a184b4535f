/*
 * Tests control-flow transformations on procedures written as IR text: lenient and strict basic
 * block formation, unreachable code elimination, if-conversion of a hyperblock and unification of
 * all procedures into proc:main. Each test reads a module, runs one transformation and passes the
 * result through checked. It then asserts on the labels of the remaining blocks, on where
 * operation links lead, on opcodes, or on fragments of the written text. The proc and block
 * helpers build the text; ifConvert sets up the hyperblock, its control-dependence map and its
 * predicates; reached and predecessors read the resulting control flow.
 */
package Liberty.compiler.Trans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Liberty.compiler.IRText;
import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.ControlEdge;
import Liberty.compiler.IR.EntryBlock;
import Liberty.compiler.IR.ExitBlock;
import Liberty.compiler.IR.IntegrityCheck;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operand;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.Machine.Instruction;
import Liberty.compiler.Machine.Register;
import Liberty.util.graph.SingleEntryHashGraph;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TransTest {

    /** A procedure with entry block name.1 and the exits name.EXIT, holding the blocks. */
    static String proc(String name, String exit, String blocks) {
        // The exit argument is appended after the name and a dot, so it may list further exits:
        // proc("g", "2, cb:g.4", ...) gives exits cb:g.2, cb:g.4.
        return "proc:" + name + ":\n  entry cb:" + name + ".1 ;\n  exits cb:" + name + "." + exit
            + " ;\n  <>\n  {\n" + blocks + "  }\n";
    }

    static String block(String label, String ops) {
        return "    cb:" + label + ": <> {\n" + ops + "    }\n";
    }

    /** The module's written text, after checking its hierarchy and that it reads back. */
    static String checked(Module module) {
        IntegrityCheck.checkHierarchy(module);
        return IRText.roundTrip(module);
    }

    static Set<String> blocks(Module module, String proc) {
        // Collects the labels of every control block below the procedure, including those nested
        // in regions, as a set so that assertions ignore block order.
        return IRText.<Procedure>code(module, proc).getDescendants(ControlBlock.class).stream()
            .map(cb -> cb.getLabel().getString()).collect(Collectors.toSet());
    }

    /** Every operand of the block's operations belongs to its operation. */
    static void assertOperandsOwned(ControlBlock cb) {
        for (Code code : cb.getChildren()) {
            // Each child is cast to Operation, so the block must hold only operations.
            Operation op = (Operation) code;
            for (Operand operand : op.getSrcOperands())
                assertSame(op, operand.getOperation());
            for (Operand operand : op.getPredOperands())
                assertSame(op, operand.getOperation());
        }
    }

    @Test
    void basicBlockFormationSplitsAfterABranchWithAnExplicitFallThrough() {
        Module module = IRText.read(proc("f", "2",
            block("f.1", "      op:f.1: br.lt [ = i.1 I(4) I(L cb:f.2) ] <> -> cb:f.2 <> ;\n"
                + "      op:f.2: mov [ i.2 = I(1) ] <> ;\n      op:f.3: ret [ = i.RA ] <> ;\n")
            + block("f.2", "      op:f.4: ret [ = i.RA ] <> ;\n")));
        // cb:f.1 holds a branch in its middle; formation must end the block right after that
        // branch.
        BasicBlockFormation.transform(IRText.code(module, "proc:f"));
        checked(module);
        ControlBlock first = IRText.code(module, "cb:f.1");
        Operation mov = IRText.code(module, "op:f.2");
        // The two children are the branch and a new fall-through with the Control instruction,
        // whose link leads to the new block now holding the mov and the ret, in that order.
        assertEquals(2, first.numChildren());
        Operation fallThrough = (Operation) first.getLastChild();
        assertEquals(Instruction.Control, fallThrough.getInstruction());
        assertSame(mov.getParent(), fallThrough.getOutLinks().iterator().next().getDest());
        assertEquals(List.of(mov, IRText.code(module, "op:f.3")), mov.getParent().getChildren());
    }

    @Test
    void onlyStrictFormationSplitsABranchFollowedByAJumpAndWeighsTheFallThrough() {
        String text = proc("s", "2",
            "    cb:s.1: <(P 100.0)> {\n"
            + "      op:s.1: br.lt [ = i.1 I(4) I(L cb:s.2) ] <> -> cb:s.2 <(P 30.0)> ;\n"
            + "      op:s.2: jump [ = I(L cb:s.2) ] <> -> cb:s.2 <(P 70.0)> ;\n    }\n"
            + block("s.2", "      op:s.3: ret [ = i.RA ] <> ;\n"));
        Module lenient = IRText.read(text);
        BasicBlockFormation.transform(IRText.code(lenient, "proc:s"));
        // Lenient formation keeps a branch followed by a jump together as one block of two
        // operations.
        assertEquals(2, IRText.<ControlBlock>code(lenient, "cb:s.1").numChildren());
        Module strict = IRText.read(text);
        BasicBlockFormation.formStrictBB(IRText.code(strict, "proc:s"));
        checked(strict);
        // Strict formation splits cb:s.1 after the branch, adding a third block that holds the
        // jump.
        assertEquals(3, blocks(strict, "proc:s").size());
        // The new block weighs 70.0, the weight on the jump's link, which is also the block's
        // 100.0 less the branch's 30.0.
        assertEquals(70.0, IRText.<Operation>code(strict, "op:s.2").getParent().getProfile().getWeight());
    }

    @Test
    void splitBlockAndItsFallThroughGetLabelsTheModuleDoesNotHoldYet() {
        // cb:s.1.1 and op:s.1.1 are the labels a split of cb:s.1 at op:s.1 used to make.
        Module module = IRText.read(proc("s", "1.1",
            block("s.1", "      op:s.1: br.lt [ = i.1 I(4) I(L cb:s.1.1) ] <> -> cb:s.1.1 <> ;\n"
                + "      op:s.2: mov [ i.2 = I(1) ] <> -> cb:s.1.1 <> ;\n")
            + block("s.1.1", "      op:s.1.1: ret [ = i.RA ] <> ;\n")));
        BasicBlockFormation.transform(IRText.code(module, "proc:s"));
        checked(module);
        // As cb:s.1.1 is already taken, the split block must be cb:s.2 and its fall-through
        // op:s.3, labels the module did not hold before.
        assertEquals(Set.of("cb:s.1", "cb:s.2", "cb:s.1.1"), blocks(module, "proc:s"));
        assertEquals(IRText.code(module, "cb:s.2"), IRText.<Operation>code(module, "op:s.3").getOutLinks().iterator().next().getDest());
    }

    @Test
    void unreachableCodeEliminationRemovesBlocksRepeatedly() {
        Module module = IRText.read(proc("g", "2, cb:g.4",
            block("g.1", "      op:g.1: jump [ = I(L cb:g.2) ] <> -> cb:g.2 <> ;\n")
            + block("g.2", "      op:g.2: ret [ = i.RA ] <> ;\n")
            + block("g.3", "      op:g.3: jump [ = I(L cb:g.4) ] <> -> cb:g.4 <> ;\n")
            + block("g.4", "      op:g.4: ret [ = i.RA ] <> ;\n")));
        // cb:g.3 is unreachable from the entry; once it is removed, cb:g.4 loses its only
        // predecessor and must be removed too.
        UnreachableCodeElimination.transform(IRText.code(module, "proc:g"));
        String text = checked(module);
        assertEquals(Set.of("cb:g.1", "cb:g.2"), blocks(module, "proc:g"));
        // The unreachable exit cb:g.4 leaves the procedure's exits too.
        assertTrue(text.contains("exits cb:g.2;"));
    }

    /**
     * cb:h.1 branches to cb:h.3 when i.1 is greater than 5 and otherwise passes through
     * special.control to cb:h.2; both arms set i.2 and jump to the join cb:h.4, which stores i.2
     * and returns.
     */
    static final String DIAMOND = proc("h", "4",
        block("h.1", "      op:h.1: br.gt [ = i.1 I(5) I(L cb:h.3) ] <> -> cb:h.3 <> ;\n"
            + "      op:h.2: special.control [ = I(L cb:h.2) ] <> -> cb:h.2 <> ;\n")
        + block("h.2", "      op:h.3: mov [ i.2 = I(1) ] <> ;\n      op:h.9: add [ i.2 = i.2 I(1) ] <> ;\n"
            + "      op:h.4: jump [ = I(L cb:h.4) ] <> -> cb:h.4 <> ;\n")
        + block("h.3", "      op:h.5: mov [ i.2 = I(2) ] <> ;\n"
            + "      op:h.6: jump [ = I(L cb:h.4) ] <> -> cb:h.4 <> ;\n")
        + block("h.4", "      op:h.7: st [ = i.SP I(0) i.2 ] <> ;\n      op:h.8: ret [ = i.RA ] <> ;\n"));

    /**
     * Normalizes and converts the hyperblock of the given blocks of text, entered at the first;
     * each successor cb:x.N of the entry inside it is guarded by p.N.
     */
    static Module ifConvert(String text, List<String> blocks) {
        Module module = IRText.read(text);
        ControlBlock entry = IRText.code(module, blocks.get(0));
        // The graph holds only edges between listed blocks, so any edge to an unlisted block is a
        // side exit of the hyperblock.
        SingleEntryHashGraph<ControlBlock, ControlEdge<ControlBlock>> hb =
            new SingleEntryHashGraph<ControlBlock, ControlEdge<ControlBlock>>(entry);
        for (String label : blocks)
            for (ControlEdge<ControlBlock> e : IRText.<ControlBlock>code(module, label).getOutEdges(ControlBlock.class))
                if (blocks.contains(e.getDest().getLabel().getString()))
                    hb.addEdge(e);
        IfConversion.normalizeBranches(hb);
        HashMap<ControlBlock, Set<ControlEdge<ControlBlock>>> cdMap = new HashMap<>();
        HashMap<ControlBlock, Register> predicates = new HashMap<>();
        // The entry's out-edges are read after normalization, and each one staying inside the
        // hyperblock becomes the sole control dependence of its destination; an unlisted
        // destination gets neither a dependence nor a predicate.
        for (ControlEdge<ControlBlock> e : entry.getOutEdges(ControlBlock.class)) {
            String label = e.getDest().getLabel().getString();
            if (blocks.contains(label)) {
                cdMap.put(e.getDest(), Set.of(e));
                // The predicate number is the label's last dotted part: cb:h.2 gets p.2 and cb:h.3
                // gets p.3.
                predicates.put(e.getDest(), module.getMachine().getRegisterClass("p")
                    .getReg(Integer.parseInt(label.substring(label.lastIndexOf('.') + 1))));
            }
        }
        IfConversion.transform(hb, cdMap, predicates);
        return module;
    }

    @Test
    void ifConversionTurnsADiamondIntoOnePredicatedBlock() {
        Module module = ifConvert(DIAMOND, List.of("cb:h.1", "cb:h.2", "cb:h.3", "cb:h.4"));
        String text = checked(module);
        ControlBlock entry = IRText.code(module, "cb:h.1");
        // All four blocks merge into cb:h.1, so it is the only block left.
        assertEquals(Set.of("cb:h.1"), blocks(module, "proc:h"));
        // The join's exit passes to the entry, and its return stays.
        assertEquals(Set.of(entry), IRText.<Procedure>code(module, "proc:h").getExits());
        List<String> ops = entry.getChildren().stream().map(c -> ((Operation) c).getOpcode()).toList();
        assertEquals(List.of("pred_clear", "pred_clear"), ops.subList(0, 2));
        assertEquals(Set.of("cmp.le.on", "cmp.gt.on"), Set.copyOf(ops.subList(2, 4)));
        assertEquals("ret", ops.get(ops.size() - 1));
        // Nine operations: two pred_clear, two compares, the mov and add of cb:h.2, the mov of
        // cb:h.3, the store and the ret.
        assertEquals(9, ops.size());
        // The cb:h.2 side runs when i.1 is at most 5 and is guarded by p.2, the cb:h.3 side by
        // p.3; the join's store stays unguarded.
        for (String guarded : List.of("cmp.le.on [p.2 = i.1 I(5)]", "cmp.gt.on [p.3 = i.1 I(5)]",
                "mov [i.2 = I(1) ? p.2]", "add [i.2 = i.2 I(1) ? p.2]", "mov [i.2 = I(2) ? p.3]",
                "st [ = i.SP I(0) i.2]"))
            assertTrue(text.contains(guarded), guarded);
        assertOperandsOwned(entry);
    }

    @Test
    void normalizedSideExitIsInvertedAndKept() {
        // The hyperblock is cb:h.1 and cb:h.3; the fall-through to cb:h.2 leaves it.
        Module module = ifConvert(DIAMOND.replace("I(L cb:h.3) ]", "I(L cb:h.3) ? p.9 ]"),
            List.of("cb:h.1", "cb:h.3"));
        String text = checked(module);
        // Only cb:h.3 merges into cb:h.1; cb:h.2 and the join cb:h.4 stay as separate blocks.
        assertEquals(Set.of("cb:h.1", "cb:h.2", "cb:h.4"), blocks(module, "proc:h"));
        // The branch is inverted to br.le towards cb:h.2 and keeps its own guard p.9, while
        // cb:h.3's mov and jump move into the entry under p.3.
        for (String guarded : List.of("cmp.gt.on [p.3 = i.1 I(5)]",
                "br.le [ = i.1 I(5) I(L cb:h.2) ? p.9] <>\n\n          -> cb:h.2 <> ;",
                "mov [i.2 = I(2) ? p.3]", "jump [ = I(L cb:h.4) ? p.3] <>\n\n          -> cb:h.4 <> ;"))
            assertTrue(text.contains(guarded), guarded);
        assertFalse(text.contains("special.control"));
        assertOperandsOwned(IRText.code(module, "cb:h.1"));
    }

    /**
     * proc:main calls proc:f; each procedure is an entry block, a region and its exit blocks, and
     * proc:f has a live-in and two exits.
     */
    static final String CALL = String.join("\n",
        "proc:main: entry cb:main.1 ; exits cb:main.3 ; <> {",
        "  cb:main.1: <> { op:main.1: jump [ = I(L cb:main.2) ] <> -> rentry:main.1.2 <> ; }",
        "  region:main.1: entries rentry:main.1.2; exits rexit:main.1.2; <> boundary {",
        "    rentry:main.1.2: <> { op:main.1.2.1: special.control [ = I(L cb:main.2) ] <> -> cb:main.2 <> ; }",
        "    rexit:main.1.2: <> { op:main.1.2.10: special.control [ = I(L cb:main.3) ] <> -> cb:main.3 <> ; }",
        "  } body {",
        "    cb:main.2: <> { op:main.2: mov [ i.1 = I(1) ] <> ; op:main.3: call [ = I(L proc:f) ] <> ;",
        "      op:main.4: add [ i.1 = i.1 I(1) ] <> ; op:main.5: jump [ = I(L cb:main.3) ] <> -> rexit:main.1.2 <> ; }",
        "  }",
        "  cb:main.3: <> { op:main.6: ret [ = i.RA ] <> ; }",
        "}",
        "proc:f: entry cb:f.1 ; exits cb:f.3, cb:f.4 ; <> {",
        "  cb:f.1: <> { op:f.0: special.livein [ i.1 = ] <> ; op:f.1: jump [ = I(L cb:f.2) ] <> -> rentry:f.1.2 <> ; }",
        "  region:f.1: entries rentry:f.1.2; exits rexit:f.1.2, rexit:f.1.3; <> boundary {",
        "    rentry:f.1.2: <> { op:f.1.2.1: special.control [ = I(L cb:f.2) ] <> -> cb:f.2 <> ; }",
        "    rexit:f.1.2: <> { op:f.1.2.10: special.control [ = I(L cb:f.3) ] <> -> cb:f.3 <> ; }",
        "    rexit:f.1.3: <> { op:f.1.3.10: special.control [ = I(L cb:f.4) ] <> -> cb:f.4 <> ; }",
        "  } body {",
        "    cb:f.2: <> { op:f.2: br.gt [ = i.1 I(0) I(L cb:f.4) ] <> -> rexit:f.1.3 <> ;",
        "      op:f.3: special.control [ = I(L cb:f.3) ] <> -> rexit:f.1.2 <> ; }",
        "  }",
        "  cb:f.3: <> { op:f.4: ret [ = i.RA ] <> ; }",
        "  cb:f.4: <> { op:f.5: ret [ = i.RA ] <> ; }",
        "}", "");

    /** The block that the operation's single link reaches, through any region boundary blocks. */
    static ControlBlock reached(Module module, String op) {
        // Takes the first of the operation's links, then, while that leads to a region entry or
        // exit block, follows the link of that block's last operation; the first ordinary block
        // reached is returned.
        ControlBlock cb = IRText.<Operation>code(module, op).getOutLinks().iterator().next().getDest();
        while (cb instanceof EntryBlock || cb instanceof ExitBlock)
            cb = cb.getLastDescendant(Operation.class).getOutLinks().iterator().next().getDest();
        return cb;
    }

    static Set<ControlBlock> predecessors(Module module, String cb) {
        // The set of blocks with a control edge into the named block, with duplicates collapsed.
        return IRText.<ControlBlock>code(module, cb).getInEdges(ControlBlock.class).stream()
            .map(ControlEdge::getSource).collect(Collectors.toSet());
    }

    @Test
    void unifyMovesEveryRegionIntoMainAndLinksCallsAndReturns() {
        Module module = IRText.read(CALL);
        // Unify works on the whole module, not on a single procedure.
        Unify.unify(module);
        String text = checked(module);
        Procedure main = IRText.code(module, "proc:main");
        assertEquals(List.of(main), module.getChildren());
        // Only the two regions remain as children of proc:main, in the order of their procedures.
        assertEquals(List.of(IRText.code(module, "region:main.1"), IRText.code(module, "region:f.1")),
            main.getChildren());
        // The block holding op:main.4, the code after the call; both of proc:f's returns must come
        // back here.
        ControlBlock after = (ControlBlock) IRText.<Operation>code(module, "op:main.4").getParent();
        // The call now leads to proc:f's entry block.
        assertEquals(IRText.code(module, "cb:f.1"), reached(module, "op:main.3"));
        assertEquals(after, reached(module, "op:f.4"));
        assertEquals(after, reached(module, "op:f.5"));
        // The regions' old boundary blocks are gone: the body flows straight on, and no phantom
        // predecessor is left.
        assertEquals(Set.of(after), predecessors(module, "cb:main.3"));
        assertEquals(Set.of(IRText.code(module, "cb:main.1")), predecessors(module, "cb:main.2"));
        assertEquals(Set.of(IRText.code(module, "cb:f.1")), predecessors(module, "cb:f.2"));
        // proc:f's live-in marker does not survive the merge.
        assertFalse(text.contains("special.livein"));
        // proc:f's register i.1 is renamed, as proc:main uses it first.
        assertFalse(text.contains("br.gt [ = i.1"));
    }

    @Test
    void ifConversionOfTheExampleDiamondTellsTheBranchTargetFromItsFallThroughLink() throws IOException {
        // cb:main.3's branch holds both links; cb:main.5 flows on through a link of its mov.
        Module module = ifConvert(Files.readString(Path.of("examples", "example.X")),
            List.of("cb:main.3", "cb:main.4", "cb:main.5", "cb:main.6"));
        // Reads examples/example.X relative to the working directory, so the test throws
        // IOException when the file is not there.
        String text = checked(module);
        // ifConvert gives cb:main.4 the predicate p.4 and cb:main.5 the predicate p.5; each side's
        // mov of i.3 must carry its own guard.
        for (String guarded : List.of("cmp.le.on [p.4 = i.1 I(5)]", "cmp.gt.on [p.5 = i.1 I(5)]",
                "mov [i.3 = I(1) ? p.4] <>\n         ;", "mov [i.3 = I(2) ? p.5] <>\n         ;"))
            assertTrue(text.contains(guarded), guarded);
    }
}
