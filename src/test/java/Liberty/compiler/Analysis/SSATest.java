/*
 * Puts proc:f of small IR texts into SSA form and checks the result. It checks where miu and phi
 * operations are placed, which single definition each use now reaches, and that the def-to-use and
 * use-to-def chains name each other. The tests build their modules through ssa, which runs
 * liveness on the procedure and then the transform. They reach operations and operands by label
 * through op, src and def. assertLinked checks one def and use pair, and assertChainsAgree checks
 * every pair in proc:f.
 */
package Liberty.compiler.Analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Liberty.compiler.IRText;
import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operand;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.IR.Semantics;
import Liberty.compiler.Machine.Register;

import java.util.Set;

import org.junit.jupiter.api.Test;

public class SSATest {

    /** A loop summing i.2 into i.1, then an if/else: i.3 set on both arms, i.9 on one only. */
    public static final String LOOP_IF = """
        proc:f:
          entry cb:f.1 ;
          exits cb:f.6 ;
          <>
          {
            cb:f.1: <> {
              op:f.1: mov [ i.1 = I(0) ] <> ;
              op:f.2: mov [ i.2 = I(7) ] <> ;
              op:f.3: jump [ = I(L cb:f.2) ] <> -> cb:f.2 <> ;
            }
            cb:f.2: <> {
              op:f.4: add [ i.1 = i.1 i.2 ] <> ;
              op:f.5: br.lt [ = i.1 I(100) I(L cb:f.2) ] <> -> cb:f.2 <> -> cb:f.3 <> ;
            }
            cb:f.3: <> {
              op:f.6: br.gt [ = i.1 I(5) I(L cb:f.5) ] <> -> cb:f.5 <> -> cb:f.4 <> ;
            }
            cb:f.4: <> {
              op:f.7: mov [ i.3 = I(1) ] <> ;
              op:f.8: mov [ i.9 = I(3) ] <> ;
              op:f.9: jump [ = I(L cb:f.6) ] <> -> cb:f.6 <> ;
            }
            cb:f.5: <> {
              op:f.10: mov [ i.3 = I(1) ] <> ;
              op:f.11: jump [ = I(L cb:f.6) ] <> -> cb:f.6 <> ;
            }
            cb:f.6: <> {
              op:f.12: mov [ i.4 = i.1 ] <> ;
              op:f.13: add [ i.5 = i.4 i.3 ] <> ;
              op:f.14: add [ i.6 = i.5 i.9 ] <> ;
              op:f.15: add [ i.7 = i.6 I(1) ] <> ;
              op:f.16: call [ = I(L proc:g) ] { i.8 = } <> ;
              op:f.17: st [ = i.SP I(0) i.5 ] <> ;
              op:f.18: ret [ = i.RA ] <> ;
            }
          }

        proc:g:
          entry cb:g.1 ;
          exits cb:g.1 ;
          <>
          {
            cb:g.1: <> {
              op:g.1: ret [ = i.RA ] <> ;
            }
          }
        """;

    /** Reads text, and puts proc:f into SSA form. */
    public static Module ssa(String text) {
        // IRText.read gives a module whose labels can then be looked up through IRText.code.
        Module module = IRText.read(text);
        Procedure proc = IRText.code(module, "proc:f");
        // Liveness runs on the same procedure object just before the transform, and every test
        // gets that order through this helper.
        Liveness.analyze(proc);
        SSA.transform(proc);
        return module;
    }

    /**
     * The generic IRText.code takes Operation as its result type from the return type, so the
     * label must name an operation.
     */
    public static Operation op(Module module, String label) {
        return IRText.code(module, label);
    }

    public static RegOperand src(Module module, String label, int index) {
        // Casting to RegOperand means an immediate at this index fails with a ClassCastException
        // rather than a wrong answer.
        return (RegOperand) op(module, label).getSrcOperand(index);
    }

    public static RegOperand def(Module module, String label) {
        // Only the first destination is returned, so use this helper only for operations that
        // define one register.
        return op(module, label).getDestOperand(0);
    }

    /** use is linked to def both ways: def is its only reaching def, and use is among def's uses. */
    public static void assertLinked(RegOperand def, RegOperand use) {
        // assertSame checks that both operands hold the very same register object, not just one
        // with an equal name.
        assertSame(def.getRegister(), use.getRegister());
        // Comparing against a one-element set fails both when the use has extra reaching defs and
        // when it has none.
        assertEquals(Set.of(def), use.getReachingDefs());
        assertTrue(def.getUpwardsExposedUses().contains(use));
    }

    /** Every use in every definition's chain names that definition back. */
    public static void assertChainsAgree(Module module) {
        Procedure proc = IRText.code(module, "proc:f");
        // The walk covers every operation found under proc:f, so the miu and phi operations placed
        // in its blocks are checked along with the originals.
        for (Operation o : proc.getDescendants(Operation.class)) {
            for (RegOperand d : o.getDestOperands()) {
                for (RegOperand u : d.getUpwardsExposedUses()) {
                    // The message puts the def's and the use's labels in the failure, so a broken
                    // pair can be found.
                    assertEquals(Set.of(d), u.getReachingDefs(), d.toLabel() + " ==> " + u.toLabel());
                }
            }
        }
    }

    static Register reg(Operand operand) {
        // The cast fails if the operand is not a register operand, which keeps the callers' set
        // comparisons about registers only.
        return ((RegOperand) operand).getRegister();
    }

    @Test
    void transformPlacesMiuAtTheLoopHeaderAndPhiAtTheJoinAndReadsBack() {
        Module m = ssa(LOOP_IF);
        // The operation just before op:f.4, the first original operation of the loop header
        // cb:f.2, must be the miu that the transform placed there.
        Operation miu = (Operation) op(m, "op:f.4").getPrevious();
        assertTrue(Semantics.isMiu(miu));
        // The value from before the loop comes first, the one around the back edge second.
        assertLinked(def(m, "op:f.1"), (RegOperand) miu.getSrcOperand(0));
        // Source 1 comes round the back edge from op:f.4 itself, so the loop's own sum feeds the
        // next pass.
        assertLinked(def(m, "op:f.4"), (RegOperand) miu.getSrcOperand(1));
        assertLinked(miu.getDestOperand(0), src(m, "op:f.4", 0));
        // Versions are numbered in order of definition: op:f.1's i.1 becomes 1.1, the miu's
        // becomes 1.2, and op:f.4's becomes 1.3.
        assertEquals("1.1 1.2 1.3", def(m, "op:f.1").getRegister().getName() + " "
                + reg(miu.getDestOperand(0)).getName() + " " + def(m, "op:f.4").getRegister().getName());

        // i.3 gets a phi of both arms; i.9, set on one arm only, a phi of that arm alone.
        Operation phi3 = null, phi9 = null;
        // The walk goes back from op:f.12, the join's first original operation, until the start of
        // the block. Each operation it passes must be a phi and not a miu. A register name
        // starting with "3." marks i.3's phi, and any other is taken as i.9's.
        for (Code c = op(m, "op:f.12").getPrevious(); c != null; c = c.getPrevious()) {
            Operation p = (Operation) c;
            assertTrue(Semantics.isPhi(p) && !Semantics.isMiu(p));
            if (reg(p.getDestOperand(0)).getName().startsWith("3.")) phi3 = p; else phi9 = p;
        }
        // The sources are compared as sets, so the order of the two arms in phi3 does not matter.
        assertEquals(Set.of(def(m, "op:f.7").getRegister(), def(m, "op:f.10").getRegister()),
                Set.of(reg(phi3.getSrcOperand(0)), reg(phi3.getSrcOperand(1))));
        // The arm cb:f.5, which never sets i.9, adds no source, so phi9 has exactly one.
        assertEquals(1, phi9.getNumSrcOperands());
        assertLinked(def(m, "op:f.8"), (RegOperand) phi9.getSrcOperand(0));
        assertLinked(phi3.getDestOperand(0), src(m, "op:f.13", 1));
        assertLinked(def(m, "op:f.12"), src(m, "op:f.13", 0));
        // op:f.12 lies after the loop exit, so its i.1 reaches op:f.4's version directly and not
        // the miu's.
        assertLinked(def(m, "op:f.4"), src(m, "op:f.12", 0));
        assertChainsAgree(m);
        // The written text shows op:f.13 with versioned registers, i.5.1 and i.4.1, and the phi's
        // register as its second source.
        assertTrue(IRText.roundTrip(m).contains("op:f.13:  add [i.5.1 = i.4.1 " + reg(phi3.getDestOperand(0)) + "]"));
    }

    @Test
    void aLoopsVersionsEndWithTheLoopSoTheOtherArmSeesTheValueFromBefore() {
        // Each arm stores i.1 and then runs a loop whose header redefines it.
        String arm = """
            cb:f.A: <> { op:f.A1: st [ = i.SP I(0) i.1 ] <> -> cb:f.AL <> ; }
            cb:f.AL: <> {
              op:f.A2: add [ i.1 = i.1 I(1) ] <> ;
              op:f.A3: br.lt [ = i.1 I(9) I(L cb:f.AL) ] <> -> cb:f.AL <> -> cb:f.9 <> ;
            }
            """;
        // replace("A", "B") turns the arm into a second arm with labels cb:f.B, cb:f.BL and
        // op:f.B1 to op:f.B3. cb:f.1 sets i.1 and branches to either arm, and both loops exit to
        // cb:f.9.
        Module m = ssa("proc:f: entry cb:f.1 ; exits cb:f.9 ; <> {\n"
                + "cb:f.1: <> { op:f.1: mov [ i.1 = I(0) ] <> ;\n"
                + "  op:f.2: br.gt [ = i.2 I(0) I(L cb:f.B) ] <> -> cb:f.B <> -> cb:f.A <> ; }\n"
                + arm + arm.replace("A", "B")
                + "cb:f.9: <> { op:f.9: ret [ = i.RA ] <> ; } }\n");
        // Source 2 of st is the stored value. Each arm's store must still see op:f.1's version,
        // not the version from the other arm's loop.
        assertLinked(def(m, "op:f.1"), src(m, "op:f.A1", 2));
        assertLinked(def(m, "op:f.1"), src(m, "op:f.B1", 2));
    }

    @Test
    void droppedPhiSourcesLeaveTheChainsNamingTheSourcesThatStay() {
        // A three-way join: i.1 is set before and on one arm (two arms bring the same version),
        // i.2 on two arms only.
        Module m = ssa("""
            proc:f: entry cb:f.1 ; exits cb:f.5 ; <> {
              cb:f.1: <> {
                op:f.1: mov [ i.1 = I(0) ] <> ;
                op:f.2: br.gt [ = i.3 I(0) I(L cb:f.3) ] <> -> cb:f.3 <> -> cb:f.2 <> ;
              }
              cb:f.2: <> { op:f.3: br.gt [ = i.3 I(1) I(L cb:f.4) ] <> -> cb:f.4 <> -> cb:f.6 <> ; }
              cb:f.6: <> { op:f.4: mov [ i.2 = I(1) ] <> -> cb:f.5 <> ; }
              cb:f.3: <> { op:f.5: mov [ i.2 = I(2) ] <> -> cb:f.5 <> ; }
              cb:f.4: <> { op:f.6: mov [ i.1 = I(3) ] <> -> cb:f.5 <> ; }
              cb:f.5: <> {
                op:f.7: add [ i.4 = i.1 i.2 ] <> ;
                op:f.8: ret [ = i.RA ] <> ;
              }
            }
            """);
        // The i.1 use in op:f.7 reaches one def, the phi's destination, so getOperation gives that
        // phi.
        Operation phi1 = src(m, "op:f.7", 0).getReachingDefs().iterator().next().getOperation();
        assertEquals(Set.of(def(m, "op:f.1").getRegister(), def(m, "op:f.6").getRegister()),
                Set.of(reg(phi1.getSrcOperand(0)), reg(phi1.getSrcOperand(1))));
        // cb:f.3 and cb:f.6 both bring op:f.1's version and cb:f.4 brings op:f.6's. The duplicate
        // is kept once, which leaves two sources from three predecessors.
        assertEquals(2, phi1.getNumSrcOperands());
        // Once a source has been dropped, no chain may still name it.
        assertChainsAgree(m);
        // The text of the round trip is not inspected; the call only has to complete.
        IRText.roundTrip(m);
    }

    @Test
    void aRegisterReadBeforeItsFirstDefinitionHasNoReachingDef() {
        // i.1, an argument, is read and then set again.
        Module m = ssa("""
            proc:f: entry cb:f.1 ; exits cb:f.1 ; <> {
              cb:f.1: <> {
                op:f.1: add [ i.2 = i.1 I(1) ] <> ;
                op:f.2: mov [ i.1 = i.2 ] <> ;
                op:f.3: st [ = i.SP I(0) i.1 ] <> ;
                op:f.4: ret [ = i.RA ] <> ;
              }
            }
            """);
        // A use that comes before any definition keeps the plain name i.1, with no version suffix.
        assertEquals("i.1", reg(src(m, "op:f.1", 0)).toString());
        assertEquals(Set.of(), src(m, "op:f.1", 0).getReachingDefs());
        // The later store sees op:f.2's redefinition, so one register can be both unversioned at
        // entry and versioned afterwards.
        assertLinked(def(m, "op:f.2"), src(m, "op:f.3", 2));
        assertChainsAgree(m);
    }
}
