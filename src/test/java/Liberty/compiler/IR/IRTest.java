/*
 * Exercises editing and walking the IR on IRText's example module and on small texts. The edits
 * replace, move, split, absorb and remove code, redirect control links and add them across region
 * boundaries. Other tests cover new labels, linear views walked both ways, forming, evicting and
 * rereading regions, and integrity checks. The rest cover reading a module from two files,
 * variable-arity expressions, malloc detection and printing of types. Most tests end with
 * IRText.roundTrip or IntegrityCheck.checkHierarchy to confirm the changed hierarchy is still
 * consistent.
 */
package Liberty.compiler.IR;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Liberty.compiler.Expression.Operator;
import Liberty.compiler.Extension.Profile;
import Liberty.compiler.IRText;
import Liberty.compiler.Machine.Machine;
import Liberty.compiler.View.LinearView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IRTest {

    /** proc:main with region:r.1 (one entry, one exit, one body block) between two blocks. */
    static final String REGION = String.join("\n",
        "proc:main: entry cb:main.1 ; exits cb:main.2 ; <> {",
        "  cb:main.1: <> { op:main.1: jump [ = I(L rentry:r.1) ] <> -> rentry:r.1 <> ; }",
        "  region:r.1: entries rentry:r.1; exits rexit:r.1; <> boundary {",
        "    rentry:r.1: <> { op:r.1: special.control [ = I(L cb:r.1) ] <> -> cb:r.1 <> ; }",
        "    rexit:r.1: <> { op:r.2: special.control [ = I(L cb:main.2) ] <> -> cb:main.2 <> ; }",
        "  } body {",
        "    cb:r.1: <> { op:r.3: add [ i.1 = i.1 I(1) ] <> -> rexit:r.1 <> ; }",
        "  }",
        "  cb:main.2: <> { op:main.2: ret [ = i.RA ] <> ; }",
        "}", "");

    @Test
    void replaceChildPutsTheNewOperationInTheOldOnesPlace() throws IOException {
        Module module = IRText.example();
        Operation old = IRText.code(module, "op:main.2");
        Operation mov = new Operation(module, "op:main.20", "mov");
        // The new mov gets copies of the old operation's first destination and first source, each
        // made with mov passed in.
        mov.addDestOperand(old.getDestOperand(0).copy(mov));
        mov.addSrcOperand(old.getSrcOperand(0).copy(mov));
        old.getParent().replaceChild(old, mov);
        // The old label is dropped explicitly after the swap, so the module's table stops naming
        // the detached operation.
        module.undefLabel(old.getLabel());
        assertNull(old.getParent());
        IntegrityCheck.checkHierarchy(module);
        assertTrue(IRText.roundTrip(module).contains("op:main.20:  mov [i.2 = I(0)]"));
        // After mov is removed, op:main.1 and op:main.3 must be direct neighbours.
        mov.remove();
        assertEquals(IRText.code(module, "op:main.1"), IRText.code(module, "op:main.3").getPrevious());
    }

    static ControlLink link(Module module, String op, String dest) {
        // The links are matched by the destination's label string, so the helper needs a label,
        // not a block object.
        for (ControlLink link : IRText.<Operation>code(module, op).getOutLinks())
            if (link.getDest().getLabel().getString().equals(dest))
                return link;
        // An AssertionError makes a missing link fail the test with the operation and target
        // named.
        throw new AssertionError(op + " has no link to " + dest);
    }

    @Test
    void redirectDestRewritesTheTargetOperandOnlyForTheTakenLink() throws IOException {
        Module module = IRText.example();
        // This is op:main.8's link to cb:main.3, the link that is not named in the branch's target
        // operand.
        link(module, "op:main.8", "cb:main.3").redirectDest(IRText.code(module, "cb:main.4"));
        link(module, "op:main.3", "cb:main.2").redirectDest(IRText.code(module, "cb:main.4"));
        String text = IRText.roundTrip(module);
        // Redirecting that link leaves the branch's target operand as cb:main.2.
        assertTrue(text.contains("br.lt [ = i.2 I(4) I(L cb:main.2)]"));
        // Redirecting op:main.3's link leaves the mov of di:table unchanged in the text.
        assertTrue(text.contains("mov [i.5 = I(L di:table)]"));
        // This time the taken link is redirected, so the target operand is rewritten to cb:main.5.
        link(module, "op:main.8", "cb:main.2").redirectDest(IRText.code(module, "cb:main.5"));
        assertTrue(IRText.roundTrip(module).contains("br.lt [ = i.2 I(4) I(L cb:main.5)]"));
    }

    @Test
    void removingARegionOrItsProcedureTakesItOutOfTheModule() {
        Module module = IRText.read(REGION);
        IRText.<Region>code(module, "region:r.1").remove();
        assertTrue(module.getRegions().isEmpty());
        // Removing the region also drops the labels of its boundary blocks from the module.
        assertNull(module.findLabel("rentry:r.1"));
        // proc:main keeps only cb:main.1 and cb:main.2 once the region between them is gone.
        assertEquals(2, IRText.<Procedure>code(module, "proc:main").numChildren());
        module = IRText.read(REGION);
        IRText.<Procedure>code(module, "proc:main").remove();
        assertTrue(module.getRegions().isEmpty());
        // Removing the procedure also takes out the region inside it, leaving the module with no
        // children.
        assertEquals(0, module.numChildren());
    }

    @Test
    void breakupTwiceSplitsTheBlockIntoThreeNewlyLabelledBlocks() throws IOException {
        Module module = IRText.example();
        ControlBlock loop = IRText.code(module, "cb:main.2");
        // breakup moves the operations after the given one into a new block placed right after the
        // old one. Splitting at op:main.6 first means the later split at op:main.4 leaves the
        // first new block where it is.
        ControlBlock third = loop.breakup(IRText.code(module, "op:main.6"));
        ControlBlock second = loop.breakup(IRText.code(module, "op:main.4"));
        assertEquals(List.of(loop, second, third, IRText.code(module, "cb:main.3")),
                     IRText.<Procedure>code(module, "proc:main").getChildren().subList(1, 5));
        // second holds what came after op:main.4 up to op:main.6. Whatever followed op:main.6 is
        // already in third.
        assertEquals(List.of(IRText.code(module, "op:main.5"), IRText.code(module, "op:main.6")),
                     second.getChildren());
        IRText.roundTrip(module);
    }

    @Test
    void newLabelTakesAnyGuideOrNone() throws IOException {
        Module module = IRText.example();
        // The guide decides the label's prefix, so a block of main gives an op:main label with a
        // number not yet used.
        assertEquals("op:main.18", module.newLabel(Operation.class, IRText.code(module, "cb:main.2")));
        assertEquals("region:main.1", module.newLabel(Region.class, IRText.code(module, "proc:main")));
        // With no guide, or with the module as guide, the label uses the prefix new. Each call
        // takes the next number, cb:new.1 and then cb:new.2, even though neither label is defined.
        assertEquals("cb:new.1", module.newLabel(ControlBlock.class, null));
        assertEquals("cb:new.2", module.newLabel(ControlBlock.class, module));
    }

    @Test
    void copiedBranchInANewBlockKeepsItsOperandsAndLinks() throws IOException {
        Module module = IRText.example();
        ControlBlock test = IRText.code(module, "cb:main.3");
        // The new block's label is derived from cb:main.3, and the block is inserted right after
        // cb:main.3.
        ControlBlock block = new ControlBlock(module, module.newLabel(ControlBlock.class, test));
        test.getParent().addChildAfter(block, test);
        // The Operation constructor copies op:main.9, a branch, under the label op:main.20 into
        // the new block.
        block.appendChild(new Operation(IRText.code(module, "op:main.9"), "op:main.20"));
        String text = IRText.roundTrip(module);
        assertTrue(text.contains("op:main.20:  br.gt [ = i.1 I(5) I(L cb:main.5)]"));
        // Splitting on the link text gives three pieces, so the text has two links to cb:main.5:
        // the original branch's and the copy's.
        assertEquals(3, text.split("-> cb:main.5 ").length);
    }

    @Test
    void linearViewWalksBothWaysThroughABlockHoldingOnlyAControlOperation() {
        Module module = IRText.read(String.join("\n",
            "proc:sum: entry cb:sum.1 ; exits cb:sum.3 ; <> {",
            "  cb:sum.1: <> { op:sum.1: mov [ i.1 = I(0) ] <> ; }",
            "  cb:sum.2: <> { op:sum.2: special.control [ = I(L cb:sum.3) ] <> -> cb:sum.3 <> ; }",
            "  cb:sum.3: <> { op:sum.3: add [ i.1 = i.1 I(1) ] <> ; op:sum.4: ret [ = i.RA ] <> ; }",
            "}", ""));
        LinearView<Operation> view = new LinearView<Operation>(Operation.class, IRText.code(module, "proc:sum"));
        List<Operation> ops = new ArrayList<Operation>(view);
        // cb:sum.2 holds only a special.control operation, and the view still yields it. That
        // makes four operations across the three blocks.
        assertEquals(4, ops.size());
        LinearView<Operation>.Iter iter = view.getIter();
        // goBefore(null) puts the cursor past the last operation, so previous walks from index 3
        // down to 0.
        iter.goBefore(null);
        for (int i = 3; i >= 0; i--)
            assertEquals(ops.get(i), iter.previous());
        assertFalse(iter.hasPrevious());
        // The static getPrevious crosses the block boundary: the operation before op:sum.3 is
        // op:sum.2 in the previous block.
        assertEquals(ops.get(1), LinearView.getPrevious(ops.get(2), Operation.class));
    }

    static <K extends Code> List<Code> backward(LinearView<K> view) {
        LinearView<K>.Iter iter = view.getIter();
        // goBefore(null) starts the walk at the end of the view, so the list comes out last
        // element first.
        iter.goBefore(null);
        List<Code> result = new ArrayList<Code>();
        while (iter.hasPrevious())
            result.add(iter.previous());
        return result;
    }

    @Test
    void linearViewsWalkBackOverAModuleEndingInDataAndStopAtTheirContainer() {
        Module module = IRText.read(String.join("\n",
            "proc:p: entry cb:p.1 ; exits cb:p.2 ; <> {",
            "  cb:p.1: <> { op:p.1: mov [ i.1 = I(0) ] <> -> cb:p.2 <> ; }",
            "  cb:p.2: <> { op:p.2: ret [ = i.RA ] <> ; }",
            "}",
            "ds:data: <> { di:x: 4 @ 32 <> [ 0 = 1:int32 ] ; }", ""));
        // Walking back from the end passes over the data section after proc:p and yields only the
        // two operations.
        assertEquals(List.of(IRText.code(module, "op:p.2"), IRText.code(module, "op:p.1")),
                     backward(new LinearView<Operation>(Operation.class, module)));
        // A Code view over proc:p yields its two blocks, last first, and nothing before the first
        // block.
        assertEquals(List.of(IRText.code(module, "cb:p.2"), IRText.code(module, "cb:p.1")),
                     backward(new LinearView<Code>(Code.class, IRText.code(module, "proc:p"))));
        LinearView<Data>.Iter data = new LinearView<Data>(Data.class, module).getIter();
        // goAfter(null) puts the cursor before the first element, so next gives the data item
        // di:x.
        data.goAfter(null);
        assertEquals(IRText.code(module, "di:x"), data.next());
    }

    @Test
    void formRegionsGrowsAReadableRegionFromTheHeaviestBlock() {
        // The <(P n)> annotations give profile weights to the procedure, the blocks and the
        // branch's two links.
        Module module = IRText.read(String.join("\n",
            "proc:main: entry cb:main.1 ; exits cb:main.3 ; <(P 10.0)> {",
            "  cb:main.1: <(P 10.0)> { op:main.1: br.lt [ = i.1 I(4) I(L cb:main.3) ] <>",
            "    -> cb:main.3 <(P 4.0)> -> cb:main.2 <(P 6.0)> ; }",
            "  cb:main.2: <(P 6.0)> { op:main.2: add [ i.1 = i.1 I(1) ] <> -> cb:main.3 <(P 6.0)> ; }",
            "  cb:main.3: <(P 10.0)> { op:main.3: ret [ = i.RA ] <> ; }",
            "}", ""));
        Procedure main = IRText.code(module, "proc:main");
        main.formRegions();
        Region region = IRText.code(module, "region:main.1");
        // formRegions leaves one region, labelled region:main.1, as main's only child. All three
        // blocks are inside it, in their original order.
        assertEquals(List.of(region), main.getChildren());
        assertEquals(List.of(IRText.code(module, "cb:main.1"), IRText.code(module, "cb:main.2"),
                             IRText.code(module, "cb:main.3")), region.getChildren());
        IRText.roundTrip(module);
    }

    @Test
    void evictedRegionRereadsItsBodyAndLinks(@TempDir Path dir) {
        Module module = IRText.read(REGION);
        // The text is taken before eviction, so it can later be compared with the text after
        // rereading.
        String text = IRText.write(module);
        Region region = IRText.code(module, "region:r.1");
        region.evict(dir.resolve("r.x").toFile());
        // After eviction the region keeps two children, and op:r.3 from its body is no longer a
        // label of the module.
        assertEquals(2, region.numChildren());
        assertNull(module.findLabel("op:r.3"));
        region.reread();
        // Rereading gives back text identical to the text from before the eviction.
        assertEquals(text, IRText.write(module));
        // The exit block still has exactly one in-edge, so the body's link to it is not restored
        // twice.
        assertEquals(1, region.getExits().get(0).getInEdges(ControlBlock.class).size());
    }

    @Test
    void integrityCheckAcceptsNumericConstantsAndRejectsALabelImmediate() throws IOException {
        Module module = IRText.read(String.join("\n",
            "ds:data: <> { di:t: 8 @ 4 <> [ 0 = 1, 4 = (2 + 3) ] ; }",
            "proc:p: entry cb:p.1 ; exits cb:p.1 ; <> {",
            "  cb:p.1: <> { op:p.1: add [ i.1 = i.1 I(2) ] <> ; op:p.2: ret [ = i.RA ] <> ; }",
            "}", ""));
        IntegrityCheck.checkHierarchy(module);
        // Numeric data initialisers, including (2 + 3), and the immediate I(2) all pass the
        // constant check.
        IntegrityCheck.checkCompileTimeConsts(module);
        // The example module fails the same check with an IRError. Its text holds label immediates
        // such as I(L di:table).
        assertThrows(IRError.class, () -> IntegrityCheck.checkCompileTimeConsts(IRText.example()));
    }

    @Test
    void movingABlockWithinItsProcedurePutsItWhereAsked() throws IOException {
        Module module = IRText.example();
        Procedure main = IRText.code(module, "proc:main");
        // Adding a block that is already a child moves it, here cb:main.2 to just after cb:main.4.
        // appendChild then moves cb:main.1 to the end.
        main.addChildAfter(IRText.code(module, "cb:main.2"), IRText.code(module, "cb:main.4"));
        main.appendChild(IRText.code(module, "cb:main.1"));
        assertEquals("[3, 4, 2, 5, 6, 1]", main.getChildren().stream()
                     .map(c -> c.getLabel().getString().substring(8)).toList().toString());
        IntegrityCheck.checkHierarchy(module);
    }

    @Test
    void linkAcrossARegionBoundaryGoesThroughNewBoundaryBlocks() {
        Module module = IRText.read(REGION);
        // A link from op:main.2, outside the region, to cb:r.1 in its body is given no profile.
        ControlLink.link(IRText.code(module, "op:main.2"), IRText.code(module, "cb:r.1"), null);
        // The link from op:r.3 inside the body to cb:main.1 outside is what gives the region its
        // second exit.
        ControlLink.link(IRText.code(module, "op:r.3"), IRText.code(module, "cb:main.1"), new Profile(2.0));
        Region region = IRText.code(module, "region:r.1");
        // The outside link now ends at a new entry block, the region's second, whose entry flow
        // leads on to cb:r.1.
        EntryBlock entry = region.getEntries().get(1);
        assertEquals(entry, IRText.<Operation>code(module, "op:main.2").getOutLinks().iterator().next().getDest());
        assertEquals(IRText.code(module, "cb:r.1"), entry.getEntryFlow().getDest());
        assertEquals(2, region.getExits().size());
        IRText.roundTrip(module);
    }

    @Test
    void moduleReadOverTwoFilesWritesTextThatReadsBackTheSame(@TempDir Path dir) throws IOException {
        String text = Files.readString(Path.of("examples", "example.X"));
        // The text is cut just before proc:main, so the data section goes to data.X and the
        // procedures to procs.X.
        int cut = text.indexOf("\nproc:main:");
        Files.writeString(dir.resolve("data.X"), text.substring(0, cut));
        Files.writeString(dir.resolve("procs.X"), text.substring(cut));
        // The default machine is set before the Module constructor runs, because the constructor
        // takes no machine argument.
        Machine.setDefaultMachine(IRText.MACHINE);
        Module module = new Module(dir.toString(), List.of("procs", "data"));
        // The children follow the order of the file list, procs and then data, not the order of
        // the original text.
        assertEquals(List.of(IRText.code(module, "proc:main"), IRText.code(module, "proc:twice"),
                             IRText.code(module, "ds:data")), module.getChildren());
        assertTrue(IRText.roundTrip(module).contains("mov [i.5 = I(L di:table)]"));
    }

    /** A variable-arity operator; the registry takes each name once. */
    static final Operator MAX = new Operator("max", -1, false);

    @Test
    void variableArityExpressionsCompareByTheirChildrenAndPrint() {
        Module module = IRText.read("ds:data: <> { di:t: 12 @ 4 <> [ 0 = (max 1 2 3), 4 = (max 1 2 3), 8 = (max):int32 ] ; }\n");
        Data t = IRText.code(module, "di:t");
        // The two (max 1 2 3) initialisers are separate expressions that compare equal through
        // their operator and children.
        assertEquals(t.getInit(0).getExpr(), t.getInit(1).getExpr());
        String text = IRText.roundTrip(module);
        // A zero-argument (max) with a type annotation is written back with the annotation.
        assertTrue(text.contains("(max 1 2 3)") && text.contains("8 = (max):int32"));
    }

    @Test
    void isMallocTellsACallThroughARegisterFromACallToMalloc() {
        Module module = IRText.read(String.join("\n",
            "proc:p: entry cb:p.1 ; exits cb:p.1 ; <> {",
            "  cb:p.1: <> { op:p.1: call [ = i.5 ] <> ; op:p.2: call [ = I(L proc:malloc) ] <> ;",
            "    op:p.3: ret [ = i.RA ] <> ; }",
            "}", ""));
        // A call through register i.5 does not count as malloc. Only the call whose target is the
        // label proc:malloc does.
        assertFalse(Semantics.isMalloc(IRText.code(module, "op:p.1")));
        assertTrue(Semantics.isMalloc(IRText.code(module, "op:p.2")));
    }

    @Test
    void typesWithoutAWidthAndVoidReadBack() {
        Module module = IRText.read(String.join("\n",
            "ds:data: <> { di:t: 4 @ 4 <> [ 0 = 1:int ] ; }",
            "proc:p: entry cb:p.1 ; exits cb:p.1 ; <(return_type void)> {",
            "  cb:p.1: <> { op:p.1: ret [ = i.RA ] <> ; }",
            "}", ""));
        String text = IRText.roundTrip(module);
        // An int with no width is written back without the type, and the void return type is
        // written as void0.
        assertTrue(text.contains("[ 0 = 1 ]") && text.contains("(return_type void0)"));
    }

    @Test
    void absorbingAFirstChildPutsItsChildrenInItsPlace() throws IOException {
        Module module = IRText.example();
        Procedure main = IRText.code(module, "proc:main");
        IRText.<ControlBlock>code(module, "cb:main.1").absorb();
        // absorb puts cb:main.1's operations, starting with op:main.16, at the front of main, in
        // the block's place and before cb:main.2.
        assertEquals("[op:main.16, op:main.1, op:main.2, op:main.3, cb:main.2]", main.getChildren()
                     .subList(0, 5).stream().map(c -> c.getLabel().getString()).toList().toString());
        IntegrityCheck.checkHierarchy(module);
    }
}
