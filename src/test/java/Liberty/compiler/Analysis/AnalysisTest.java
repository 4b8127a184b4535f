/*
 * Tests the compiler analyses on small procedures in IR text. Each test reads a module
 * (IRText.example or one of the texts below), runs an analysis or builds a view, and checks the
 * results as sets of label strings built by the helpers. Five tests reread the module from its
 * written text before checking, so those results must be carried by that text. Dominators are
 * computed on a CFGView before LoopAnalysis.detectLoops, which throws otherwise.
 */
package Liberty.compiler.Analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Liberty.compiler.IRText;
import Liberty.compiler.IR.CodeGraph;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.IRError;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.Machine.Register;
import Liberty.compiler.View.CFGView;
import Liberty.compiler.View.InvertedCFGView;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AnalysisTest {

    /**
     * Block cb:p.1 copies i.2 into i.1 and goes to cb:p.3 or cb:p.2, and cb:p.2 adds to i.2. So
     * the copy op:p.1 holds on one path into cb:p.3 and not on the other, and cb:p.3 then makes
     * two copies into i.3 in a row.
     */
    static final String COPIES = String.join("\n",
        "proc:p:", "  entry cb:p.1 ;", "  exits cb:p.3 ;", "  <>", "  {",
        "    cb:p.1: <> {",
        "      op:p.1: mov [ i.1 = i.2 ] <> ;",
        "      op:p.2: br.lt [ = i.1 I(4) I(L cb:p.3) ] <> -> cb:p.3 <> -> cb:p.2 <> ;",
        "    }",
        "    cb:p.2: <> {",
        "      op:p.3: add [ i.2 = i.2 I(1) ] <> -> cb:p.3 <> ;",
        "    }",
        "    cb:p.3: <> {",
        "      op:p.4: mov [ i.3 = i.1 ] <> ;",
        "      op:p.5: mov [ i.3 = i.4 ] <> ;",
        "      op:p.6: ret [ = i.RA ] <> ;",
        "    }",
        "  }", "");

    /**
     * main calls f directly, tagged (P 3.0), and through register i.7, whose call_targets name f
     * and g; f calls g, which gives four call arcs in all.
     */
    static final String CALLS = String.join("\n",
        "proc:main:", "  entry cb:m.1 ;", "  exits cb:m.1 ;", "  <>", "  {",
        "    cb:m.1: <> {",
        "      op:m.1: call [ = I(L proc:f) ] <(P 3.0)> ;",
        "      op:m.2: call [ = i.7 ] <(call_targets proc:f proc:g)> ;",
        "      op:m.3: ret [ = i.RA ] <> ;",
        "    }",
        "  }",
        "proc:f:", "  entry cb:f.1 ;", "  exits cb:f.1 ;", "  <>", "  {",
        "    cb:f.1: <> {",
        "      op:f.1: call [ = I(L proc:g) ] <> ;",
        "      op:f.2: ret [ = i.RA ] <> ;",
        "    }",
        "  }",
        "proc:g:", "  entry cb:g.1 ;", "  exits cb:g.1 ;", "  <>", "  {",
        "    cb:g.1: <> {",
        "      op:g.1: ret [ = i.RA ] <> ;",
        "    }",
        "  }", "");

    /** Outer loop cb:q.3-6 entered from cb:q.1 and cb:q.2, closed by cb:q.5 and cb:q.6; inner loop cb:q.4. */
    static final String LOOPS = String.join("\n",
        "proc:main:", "  entry cb:q.1 ;", "  exits cb:q.7 ;", "  <>", "  {",
        "    cb:q.1: <(P 10.0)> {",
        "      op:q.1: br.eq [ = i.1 I(0) I(L cb:q.3) ] <> -> cb:q.3 <(P 4.0)> -> cb:q.2 <(P 6.0)> ;",
        "    }",
        "    cb:q.2: <(P 6.0)> {",
        "      op:q.2: mov [ i.2 = I(0) ] <> -> cb:q.3 <(P 6.0)> ;",
        "    }",
        "    cb:q.3: <(P 50.0)> {",
        "      op:q.3: add [ i.3 = i.3 I(1) ] <> -> cb:q.4 <(P 50.0)> ;",
        "    }",
        "    cb:q.4: <(P 500.0)> {",
        "      op:q.4: add [ i.4 = i.4 I(1) ] <> ;",
        "      op:q.5: br.lt [ = i.4 I(9) I(L cb:q.4) ] <> -> cb:q.4 <(P 450.0)> -> cb:q.5 <(P 50.0)> ;",
        "    }",
        "    cb:q.5: <(P 50.0)> {",
        "      op:q.6: add [ i.5 = i.2 I(7) ] <> ;",
        "      op:q.7: br.gt [ = i.3 I(5) I(L cb:q.3) ] <> -> cb:q.3 <(P 30.0)> -> cb:q.6 <(P 20.0)> ;",
        "    }",
        "    cb:q.6: <(P 20.0)> {",
        "      op:q.8: br.lt [ = i.3 I(8) I(L cb:q.3) ] <> -> cb:q.3 <(P 10.0)> -> cb:q.7 <(P 10.0)> ;",
        "    }",
        "    cb:q.7: <(P 10.0)> {",
        "      op:q.9: ret [ = i.RA ] <> ;",
        "    }",
        "  }", "");

    /** The module read back from its written text, after checking that text reads back the same. */
    static Module reread(Module module) {
        // Tests that reread query codes on the returned module, so an expected result must survive
        // being written as text and read again.
        return IRText.read(IRText.roundTrip(module));
    }

    /**
     * Register operands map through toLabel, as in op:main.5.d0 for destination 0 or op:main.5.s0
     * for source 0. Operations and control blocks map to their labels, any other element fails the
     * cast, and equal labels collapse.
     */
    static Set<String> labels(Set<?> codes) {
        Set<String> result = new HashSet<String>();
        for (Object code : codes) {
            result.add(code instanceof RegOperand ? ((RegOperand) code).toLabel()
                       : code instanceof Operation ? ((Operation) code).getLabel().getString()
                       : ((ControlBlock) code).getLabel().getString());
        }
        return result;
    }

    static Set<String> set(String... items) {
        return new HashSet<String>(Arrays.asList(items));
    }

    /**
     * Register names as toString gives them, such as i.SP.
     */
    static Set<String> regs(Set<Register> regs) {
        Set<String> result = new HashSet<String>();
        for (Register reg : regs) {
            result.add(reg.toString());
        }
        return result;
    }

    @Test
    void livenessGivesTheLoopItsLiveRegisters() throws IOException {
        Module module = IRText.example();
        Liveness.analyze(IRText.<Procedure>code(module, "proc:main"));
        Module back = reread(module);
        Liveness.Result head = IRText.<Operation>code(back, "op:main.4").getExtension(Liveness.Result.class);
        assertEquals(set("i.1", "i.2", "i.5", "i.SP", "i.RA"), regs(head.getLiveIns()));
        Liveness.Result after = IRText.<Operation>code(back, "op:main.9").getExtension(Liveness.Result.class);
        // i.1 is live into op:main.9 but not out of it, so no path after that op reads i.1 before
        // writing it.
        assertEquals(set("i.1", "i.SP", "i.RA"), regs(after.getLiveIns()));
        assertEquals(set("i.SP", "i.RA"), regs(after.getLiveOuts()));
    }

    @Test
    void reachingDefsOfAUseAfterTheIfElseAreBothArms() throws IOException {
        Module module = IRText.example();
        ReachingDefs.analyze(IRText.<Procedure>code(module, "proc:main"));
        Module back = reread(module);
        RegOperand use = (RegOperand) IRText.<Operation>code(back, "op:main.14").getSrcOperand(2);
        // Each arm of the if/else defines the register, so destination 0 of each arm's op reaches
        // the use.
        assertEquals(set("op:main.10.d0", "op:main.12.d0"), labels(use.getReachingDefs()));
    }

    @Test
    void upwardsExposedUsesOfTheLoopSumAreInTheLoopAndAfterIt() throws IOException {
        Module module = IRText.example();
        UpwardsExposedUses.analyze(IRText.<Procedure>code(module, "proc:main"));
        Module back = reread(module);
        RegOperand def = IRText.<Operation>code(back, "op:main.5").getDestOperand(0);
        // The definition reaches its own source 0 at op:main.5 around the loop's back edge, and
        // source 0 of op:main.9 after the loop.
        assertEquals(set("op:main.5.s0", "op:main.9.s0"), labels(def.getUpwardsExposedUses()));
    }

    @Test
    void immDominatingCopiesEndWhereEitherRegisterIsRedefinedOnSomePath() {
        Module module = IRText.read(COPIES);
        ImmDominatingCopies.analyze(IRText.<Procedure>code(module, "proc:p"));
        Module back = reread(module);
        // op:p.1 copies into i.1 and the op right after it writes neither i.1 nor i.2, so the copy
        // is still in force there.
        assertEquals(set("op:p.1"), labels(IRText.<Operation>code(back, "op:p.2").getExtension(ImmDominatingCopies.Result.class)));
        // op:p.3 redefines the source of op:p.1 on one path to the join.
        assertEquals(set(), labels(IRText.<Operation>code(back, "op:p.4").getExtension(ImmDominatingCopies.Result.class)));
        // op:p.5 redefines the destination of op:p.4 and keeps itself.
        assertEquals(set("op:p.5"), labels(IRText.<Operation>code(back, "op:p.6").getExtension(ImmDominatingCopies.Result.class)));
    }

    @Test
    void dominatorsAndPostDominatorsOfTheIfElse() throws IOException {
        Module module = IRText.example();
        CFGView<ControlBlock> cfg = new CFGView<ControlBlock>(ControlBlock.class, IRText.<Procedure>code(module, "proc:main"));
        cfg.computeDomSet();
        cfg.computePdomSet();
        Module back = reread(module);
        ControlBlock join = IRText.code(back, "cb:main.6");
        ControlBlock fork = IRText.code(back, "cb:main.3");
        ControlBlock entry = IRText.code(back, "cb:main.1");
        // Results are read from the reread blocks, so they are compared with blocks of that same
        // module.
        assertEquals(fork, join.getDominators().getIdom());
        assertEquals(join, fork.getPostDominators().getIpdom());
        // The entry's immediate post-dominator comes later in the text.
        assertEquals(IRText.code(back, "cb:main.2"), entry.getPostDominators().getIpdom());
        // cb:main.4 is one arm of the if/else, so the path through the other arm, cb:main.5,
        // avoids it.
        assertTrue(entry.getPostDominators().contains(join));
        assertTrue(!entry.getPostDominators().contains(IRText.code(back, "cb:main.4")));
    }

    @Test
    void callGraphListsTheCallArcsOfMainIncludingThoseThroughARegister() throws IOException {
        CallGraph graph = new CallGraph(IRText.read(CALLS));
        String text = graph.toString();
        assertTrue(text.contains("Procedures:\n  main\n  f\n  g\n"), text);
        // The direct call gives one arc with its weight; the register call gives one arc per
        // call_targets entry, with an empty weight.
        for (String arc : new String[] {"main -> f  (op:m.1, 3.0)", "main -> f  (op:m.2, )", "main -> g  (op:m.2, )", "f -> g  (op:f.1, )"}) {
            assertTrue(text.contains("\n  " + arc + "\n"), text);
        }
        // Five pieces mean exactly four arrows, so no other arc is printed.
        assertEquals(5, text.split("->").length);
        Path dot = Files.createTempFile("callgraph", ".dot");
        graph.toDotFormat(dot.toString(), true, true);
        String written = Files.readString(dot);
        // Dot node names replace the colon with an underscore, and the weight is printed in
        // exponent form.
        assertTrue(written.startsWith("digraph CG__module {\nproc_main [label=\"main\"];\n"), written);
        assertTrue(written.contains("proc_main -> proc_f [label=\"m.1(3.0e+00)\"];\n"), written);
        assertTrue(written.contains("proc_main -> proc_g [label=\"m.2\"];\n"), written);
    }

    /** The successors that a view's toString lists on the line of the given node. */
    static Set<String> listed(Object view, String node) {
        // Example: from the line "cb:main.2 -> cb:main.2 cb:main.3", the first 12 characters (the
        // label plus " ->") are cut, leaving {cb:main.2, cb:main.3}. The first matching line wins,
        // and a String argument is used as it is.
        for (String line : view.toString().split("\n")) {
            if (line.startsWith(node + " ->")) {
                return set(line.substring(node.length() + 3).trim().split("\\s+"));
            }
        }
        throw new AssertionError(node + " not in " + view);
    }

    @Test
    void viewsListEachBlockWithItsSuccessorsOrPredecessors() throws IOException {
        Procedure main = IRText.code(IRText.example(), "proc:main");
        CFGView<ControlBlock> cfg = new CFGView<ControlBlock>(ControlBlock.class, main);
        InvertedCFGView<ControlBlock> inverted = new InvertedCFGView<ControlBlock>(ControlBlock.class, main);
        // cb:main.2 is its own successor, which is the loop's back edge.
        assertEquals(set("cb:main.2", "cb:main.3"), listed(cfg, "cb:main.2"));
        assertEquals(set("cb:main.4", "cb:main.5"), listed(inverted, "cb:main.6"));
        // CodeGraph.toString of the inverted view must list the same predecessors as the view's
        // own toString.
        assertEquals(listed(inverted, "cb:main.2"), listed(CodeGraph.toString(inverted), "cb:main.2"));
        assertEquals(set("cb:main.1", "cb:main.2"), listed(inverted, "cb:main.2"));
        StringWriter dot = new StringWriter();
        CodeGraph.toDotFormat(cfg, "main", new PrintWriter(dot, true));
        String text = dot.toString();
        assertTrue(text.startsWith("digraph main {\ncb_main_1;\n"), text);
        assertTrue(text.contains("\ncb_main_2 -> cb_main_2;\n") && text.contains("\ncb_main_3 -> cb_main_5;\n"), text);
        // Eight pieces mean exactly seven arrows in the dot text, the self-loop on cb_main_2 among
        // them.
        assertEquals(8, text.split("->").length);
    }

    @Test
    void analysesTakeOneBlockRefuseOtherTargetsAndASecondRun() throws IOException {
        Module module = IRText.example();
        ControlBlock loop = IRText.code(module, "cb:main.2");
        ReachingDefs.analyze(loop);
        // Within the block only the sum's own definition, around the back edge, reaches its use.
        RegOperand sum = (RegOperand) IRText.<Operation>code(module, "op:main.5").getSrcOperand(0);
        assertEquals(set("op:main.5.d0"), labels(sum.getReachingDefs()));
        // A second analysis of the same block throws IRError, so this check depends on the run
        // above.
        assertThrows(IRError.class, () -> ReachingDefs.analyze(loop));
        // A whole module is rejected with AnalysisError.
        assertThrows(AnalysisError.class, () -> Liveness.analyze(module));
        CFGView<ControlBlock> cfg = new CFGView<ControlBlock>(ControlBlock.class, IRText.<Procedure>code(module, "proc:main"));
        // detectLoops throws on a view whose dominators were never computed.
        assertThrows(RuntimeException.class, () -> LoopAnalysis.detectLoops(cfg));
    }

    @Test
    void loopsAreNormalisedToOnePreheaderAndOneBackEdgeAndKeepTheirBranches() {
        Module module = IRText.read(LOOPS);
        Procedure main = IRText.code(module, "proc:main");
        CFGView<ControlBlock> cfg = new CFGView<ControlBlock>(ControlBlock.class, main);
        cfg.computeDomSet();
        Loop outer = null;
        Loop inner = null;
        // Any loop not headed by cb:q.3 is taken as the inner one.
        for (Loop loop : LoopAnalysis.detectLoops(cfg)) {
            if (loop.getHeader() == IRText.code(module, "cb:q.3")) outer = loop; else inner = loop;
        }
        ControlBlock header = outer.getHeader();
        String preheader = outer.getPreheader().getLabel().getString();
        // After normalisation the header has exactly two predecessors, the preheader and a single
        // latch. Their labels come from the analysis, so they are read back rather than written
        // out.
        Set<String> into = labels(cfg.getPredecessors(header));
        assertEquals(2, into.size());
        assertTrue(into.remove(preheader));
        String latch = into.iterator().next();
        assertEquals(set("cb:q.3", "cb:q.4", "cb:q.5", "cb:q.6", latch), labels(outer.getBody()));
        assertEquals(set("cb:q.4"), labels(inner.getBody()));
        assertTrue(outer.toPrintString().contains("depth: 1\theader: cb:q.4"), outer.toPrintString());
        // Whitespace is collapsed so the checks below ignore layout. The branches that targeted
        // cb:q.3 must now name the preheader or the latch.
        String text = IRText.roundTrip(module).replaceAll("\\s+", " ");
        assertTrue(text.contains("op:q.1: br.eq [ = i.1 I(0) I(L " + preheader + ")]"), text);
        assertTrue(text.contains("op:q.7: br.gt [ = i.3 I(5) I(L " + latch + ")]"), text);
        assertTrue(text.contains("op:q.8: br.lt [ = i.3 I(8) I(L " + latch + ")] <> -> " + latch + " < (P 10.0) >"), text);
        // The preheader's jump is weighted like the header, the latch's like the two back edges.
        assertTrue(text.contains("-> cb:q.3 < (P 50.0) > ; } " + latch + ": <> {"), text);
        // The latch's 40.0 is the 30.0 of op:q.7's back edge plus the 10.0 of op:q.8's.
        assertTrue(text.contains("-> cb:q.3 < (P 40.0) > ; } cb:q.3:"), text);
        // op:q.6 reads only i.2, which is written only in cb:q.2 outside the loop, so its result
        // is the one invariant. The other loop ops update i.3 and i.4 from themselves.
        ReachingDefs.analyze(main);
        assertEquals(set("op:q.6.d0"), labels(outer.loopInvariants()));
    }
    @Test
    void outerLoopBodyHoldsTheBlocksBeforeABottomTestedInnerLoop() {
        // The outer loop cb:d.2 to cb:d.6 tests at the top and jumps back from cb:d.6. Inside it,
        // cb:d.3 sets i.2 before the inner loop cb:d.4 and cb:d.5, whose test is at the bottom.
        Module module = IRText.read(String.join("\n",
            "proc:d: entry cb:d.1 ; exits cb:d.7 ; <> {",
            "  cb:d.1: <> { op:d.1: mov [ i.1 = I(0) ] <> -> cb:d.2 <> ; }",
            "  cb:d.2: <> { op:d.2: br.ge [ = i.1 I(9) I(L cb:d.7) ] <> -> cb:d.7 <> -> cb:d.3 <> ; }",
            "  cb:d.3: <> { op:d.3: mov [ i.2 = I(0) ] <> -> cb:d.4 <> ; }",
            "  cb:d.4: <> { op:d.4: add [ i.2 = i.2 I(1) ] <> -> cb:d.5 <> ; }",
            "  cb:d.5: <> { op:d.5: br.lt [ = i.2 I(4) I(L cb:d.4) ] <> -> cb:d.4 <> -> cb:d.6 <> ; }",
            "  cb:d.6: <> { op:d.6: add [ i.1 = i.1 I(1) ] <> ; op:d.7: jump [ = I(L cb:d.2) ] <> -> cb:d.2 <> ; }",
            "  cb:d.7: <> { op:d.8: ret [ = i.RA ] <> ; }", "}", ""));
        CFGView<ControlBlock> cfg = new CFGView<ControlBlock>(ControlBlock.class, IRText.code(module, "proc:d"));
        cfg.computeDomSet();
        ControlBlock header = IRText.code(module, "cb:d.2");
        // get() throws if no loop has cb:d.2 as its header.
        Loop outer = LoopAnalysis.detectLoops(cfg).stream().filter(l -> l.getHeader() == header).findFirst().get();
        // cb:d.3, which only leads into the inner loop, must still be in the outer body, and the
        // single exit edge must lead to cb:d.7.
        assertEquals(set("cb:d.2", "cb:d.3", "cb:d.4", "cb:d.5", "cb:d.6"), labels(outer.getBody()));
        assertEquals(1, outer.getExits().size());
        assertEquals(IRText.code(module, "cb:d.7"), outer.getExits().iterator().next().getDest());
    }
}
