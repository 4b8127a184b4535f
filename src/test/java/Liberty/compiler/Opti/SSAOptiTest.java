/*
 * Tests the SSA constant propagation, copy propagation and dead code elimination passes on
 * procedures put into SSA form by SSATest.ssa, mostly LOOP_IF. After each pass the module is
 * round-tripped through text. The tests check that named operations no longer resolve and that
 * def-use chains match the rewritten code through assertChainsAgree or assertLinked. SSA registers
 * are written with a version suffix, such as i.1.2.
 */
package Liberty.compiler.Opti;

import static Liberty.compiler.Analysis.SSATest.LOOP_IF;
import static Liberty.compiler.Analysis.SSATest.assertChainsAgree;
import static Liberty.compiler.Analysis.SSATest.assertLinked;
import static Liberty.compiler.Analysis.SSATest.def;
import static Liberty.compiler.Analysis.SSATest.src;
import static Liberty.compiler.Analysis.SSATest.ssa;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Liberty.compiler.IRText;
import Liberty.compiler.Expression.Expression;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.IR.CodeContainer;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Procedure;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class SSAOptiTest {

    /**
     * Every procedure in these tests is labelled proc:f. The unchecked cast in IRText.code fails
     * at this return if the label names other code.
     */
    static Procedure proc(Module module) {
        return IRText.code(module, "proc:f");
    }

    static void assertGone(Module module, String... labels) {
        // findLabel yields null for a removed operation. The label is passed as the failure
        // message.
        for (String label : labels) {
            assertNull(module.findLabel(label), label);
        }
    }

    @Test
    void constantsReachTheirUsesThroughMovsAndPhisOfOneConstant() {
        Module m = ssa(LOOP_IF);
        ConstantPropagationSSA.transform(proc(m));
        String text = IRText.roundTrip(m);
        // i.2 through a mov; i.3 through a phi of 1 and 1; i.9 through a phi of its one source.
        assertTrue(text.contains("op:f.4:  add [i.1.3 = i.1.2 I(7)]"), text);
        assertTrue(text.contains("op:f.13:  add [i.5.1 = i.4.1 I(1)]"), text);
        assertTrue(text.contains("op:f.14:  add [i.6.1 = i.5.1 I(3)]"), text);
        // The miu takes I(0) on one side and i.1.3, defined in the loop by op:f.4, on the other,
        // so it is not folded to a constant.
        assertTrue(text.contains("special.miu [i.1.2 = I(0) i.1.3]"), text);
        // No phi is left in the written text.
        assertTrue(!text.contains("special.phi"), text);
        assertGone(m, "op:f.1", "op:f.2", "op:f.7", "op:f.8", "op:f.10");
        // The def-use chains must still match the code after rewriting.
        assertChainsAgree(m);
    }

    @Test
    void phiOfConstantsThatDifferStaysAPhiAndEqualFloatsCompareEqual() {
        // The two arms move different constant expressions into i.1, and these meet at cb:f.4.
        Module m = ssa("""
            proc:f: entry cb:f.1 ; exits cb:f.4 ; <> {
              cb:f.1: <> { op:f.1: br.gt [ = i.3 I(0) I(L cb:f.3) ] <> -> cb:f.3 <> -> cb:f.2 <> ; }
              cb:f.2: <> { op:f.2: mov [ i.1 = I((1 + 2)) ] <> ; op:f.3: jump [ = I(L cb:f.4) ] <> -> cb:f.4 <> ; }
              cb:f.3: <> { op:f.4: mov [ i.1 = I((1 - 2)) ] <> ; op:f.5: jump [ = I(L cb:f.4) ] <> -> cb:f.4 <> ; }
              cb:f.4: <> { op:f.6: st [ = i.SP I(0) i.1 ] <> ; op:f.7: ret [ = i.RA ] <> ; }
            }
            """);
        ConstantPropagationSSA.transform(proc(m));
        // The phi keeps both sources because (1 + 2) and (1 - 2) differ. The written form also
        // shows that they are not evaluated.
        assertTrue(IRText.roundTrip(m).contains("special.phi [i.1.3 = I((1 + 2)) I((1 - 2))]"));
        // Two separate reads of F 2.5 compare equal by value, not by identity.
        assertEquals(Expression.read(new Tokenizer("F 2.5")), Expression.read(new Tokenizer("F 2.5")));
    }

    @Test
    void aSlotThatTakesNoImmediateKeepsTheRegisterAndItsMov() {
        Module m = ssa("""
            proc:f: entry cb:f.1 ; exits cb:f.1 ; <> {
              cb:f.1: <> { op:f.1: mov [ i.1 = I(2000) ] <> ; op:f.2: ld [ i.2 = i.1 I(0) ] <> ;
                op:f.3: st [ = i.SP I(0) i.1 ] <> ; op:f.4: ret [ = i.RA ] <> ; }
            }
            """);
        ConstantPropagationSSA.transform(proc(m));
        String text = IRText.roundTrip(m);
        // The ld's first slot takes no immediate, so it keeps i.1.1 and the mov defining it stays,
        // while the store's value slot takes I(2000).
        assertTrue(text.contains("mov [i.1.1 = I(2000)]") && text.contains("ld [i.2.1 = i.1.1 I(0)]")
                && text.contains("st [ = i.SP I(0) I(2000)]"), text);
        assertChainsAgree(m);
    }

    @Test
    void usesOfACopyTakeItsSource() {
        Module m = ssa(LOOP_IF);
        CopyPropagationSSA.transform(proc(m));
        // The add's first source is now linked to op:f.4's definition instead of to the copy's
        // result.
        assertLinked(def(m, "op:f.4"), src(m, "op:f.13", 0));
        // The phi of i.9's one source is a copy too.
        assertLinked(def(m, "op:f.8"), src(m, "op:f.14", 1));
        // The copy op:f.12 no longer resolves once its uses read its source.
        assertGone(m, "op:f.12");
        assertChainsAgree(m);
        IRText.roundTrip(m);
    }

    @Test
    void unusedResultsGoInTurnButTheCallStays() {
        Module m = ssa(LOOP_IF);
        DeadCodeEliminationSSA.transform(proc(m));
        // i.7 is unused, then i.6, then i.9's phi and its mov; the call's i.8 is unused too.
        assertGone(m, "op:f.15", "op:f.14", "op:f.8");
        String text = IRText.roundTrip(m);
        // The call stays even though nothing reads i.8.
        assertTrue(text.contains("op:f.16:  call [ = I(L proc:g)] {i.8.1 = }"), text);
        assertTrue(text.contains("op:f.13:  add [i.5.1 = i.4.1 i.3.3]"), text);
        assertChainsAgree(m);
    }

    @Test
    void operationsThatCarryTheBlocksLinksStay() {
        // Each block holds one operation that carries its block's link: a constant mov, a copy,
        // and an add whose result is never read. Each operation would otherwise be a target for
        // one of the passes.
        String text = """
            proc:f: entry cb:f.1 ; exits cb:f.4 ; <> {
              cb:f.1: <> { op:f.1: mov [ i.1 = I(0) ] <> -> cb:f.2 <> ; }
              cb:f.2: <> { op:f.2: mov [ i.2 = i.1 ] <> -> cb:f.3 <> ; }
              cb:f.3: <> { op:f.3: add [ i.3 = i.2 I(1) ] <> -> cb:f.4 <> ; }
              cb:f.4: <> { op:f.4: st [ = i.SP I(0) i.2 ] <> ; op:f.5: ret [ = i.RA ] <> ; }
            }
            """;
        List<Consumer<CodeContainer>> passes = List.of(ConstantPropagationSSA::transform,
                CopyPropagationSSA::transform, DeadCodeEliminationSSA::transform);
        for (Consumer<CodeContainer> pass : passes) {
            // A fresh SSA module is built for each pass so that no pass sees another's changes.
            Module m = ssa(text);
            pass.accept(proc(m));
            String written = IRText.roundTrip(m);
            // Every block link must survive each pass.
            for (String link : List.of("-> cb:f.2", "-> cb:f.3", "-> cb:f.4")) {
                assertTrue(written.contains(link), written);
            }
        }
    }
}
