package Liberty.compiler.Analysis.InclusionApproach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Liberty.compiler.IRText;
import Liberty.compiler.Analysis.AnalysisError;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.RegOperand;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class TypeInferenceTest {

    static final String MALLOC = """
        proc:malloc:
          entry cb:malloc.1 ;
          exits cb:malloc.1 ;
          <>
          {
            cb:malloc.1: <> {
              op:malloc.1: ret [ = i.RA ] <> ;
            }
          }
        """;

    /**
     * Three mallocs: A (op:f.2) and B (op:f.3) before a loop, C (op:f.8) in it. The loop copies
     * i.1 (A, then C: a miu) to i.2, stores B at i.2+4 before C is reached, then loads it back.
     */
    static final String LOOP = """
        proc:f:
          entry cb:f.1 ;
          exits cb:f.3 ;
          <>
          {
            cb:f.1: <> {
              op:f.1: mov [ i.9 = I(8) ] <> ;
              op:f.2: call [ = I(L proc:malloc) ] { i.1 = i.9 } <> ;
              op:f.3: call [ = I(L proc:malloc) ] { i.7 = i.9 } <> ;
              op:f.4: jump [ = I(L cb:f.2) ] <> -> cb:f.2 <> ;
            }
            cb:f.2: <> {
              op:f.5: mov [ i.2 = i.1 ] <> ;
              op:f.6: add [ i.3 = i.2 I(4) ] <> ;
              op:f.7: st [ = i.3 I(0) i.7 ] <> ;
              op:f.8: call [ = I(L proc:malloc) ] { i.1 = i.9 } <> ;
              op:f.9: ld [ i.8 = i.2 I(4) ] <> ;
              op:f.10: br.ne [ = i.8 I(0) I(L cb:f.2) ] <> -> cb:f.2 <> -> cb:f.3 <> ;
            }
            cb:f.3: <> {
              op:f.11: ret [ = i.RA ] <> ;
            }
          }
        """ + MALLOC;

    /**
     * One loop steps i.1 through a malloc'd block by 8 and counts i.2 up from 0, storing i.3, a
     * kept copy of the never defined i.SP.
     */
    static final String STEPS = """
        proc:f:
          entry cb:f.1 ;
          exits cb:f.3 ;
          <>
          {
            cb:f.1: <> {
              op:f.1: alloc [ i.1 = I(L proc:malloc) I(64) ] <> ;
              op:f.2: mov [ i.2 = I(0) ] <> ;
              op:f.3: mov [ i.3 = i.SP ] <> -> cb:f.2 <> ;
            }
            cb:f.2: <> {
              op:f.4: st [ = i.1 I(4) i.3 ] <> ;
              op:f.5: add [ i.1 = i.1 I(8) ] <> ;
              op:f.6: add [ i.2 = i.2 I(1) ] <> ;
              op:f.7: br.ne [ = i.2 I(8) I(L cb:f.2) ] <> -> cb:f.2 <> -> cb:f.3 <> ;
            }
            cb:f.3: <> {
              op:f.8: ret [ = i.RA ] <> ;
            }
          }
        """ + MALLOC;

    /**
     * A loop walks i.1 from a malloc that links to itself at offset 0, storing the walked pointer
     * at its own offset 0 and loading it back from the same, still pending, address.
     */
    static final String SAME_ADDRESS = """
        proc:f:
          entry cb:f.1 ;
          exits cb:f.3 ;
          <>
          {
            cb:f.1: <> {
              op:f.1: alloc [ i.1 = I(L proc:malloc) I(8) ] <> ;
              op:f.2: st [ = i.1 I(0) i.1 ] <> -> cb:f.2 <> ;
            }
            cb:f.2: <> {
              op:f.3: st [ = i.1 I(0) i.1 ] <> ;
              op:f.4: ld [ i.2 = i.1 I(0) ] <> ;
              op:f.5: ld [ i.1 = i.2 I(0) ] <> ;
              op:f.6: br.ne [ = i.1 I(0) I(L cb:f.2) ] <> -> cb:f.2 <> -> cb:f.3 <> ;
            }
            cb:f.3: <> {
              op:f.7: ret [ = i.RA ] <> ;
            }
          }
        """ + MALLOC;

    static Module analyze(String text) {
        Module module = IRText.read(text);
        TypeInference.analyze(IRText.code(module, "proc:f"));
        return module;
    }

    static Set<String> names(PointerType type) {
        Set<String> result = new HashSet<>();
        for (Location l : type.getLocations())
            result.add(l.toString());
        return result;
    }

    /** The locations, as "(op, offset)" strings, that the analysis gives the register of r. */
    static Set<String> type(RegOperand r) {
        return names(TypeInference.getType(r.getRegister()));
    }

    /** The type of the first destination of the operation labelled op. */
    static PointerType dest(Module module, String op) {
        return TypeInference.getType(IRText.<Operation>code(module, op).getDestOperand(0).getRegister());
    }

    /**
     * A's link holds B; the loaded link points to B, its offset to B+4, and the pointer walked
     * round the loop from the loaded link (the miu) to B alone, whose offset 4 holds B.
     */
    @Test
    public void pointersThroughStructuresAndALoop() throws IOException {
        Module module = analyze(Files.readString(Path.of("examples", "pointers.X")));
        assertEquals(Set.of("(op:f.2, 0)"), names(dest(module, "op:f.6")));
        PointerType offset = dest(module, "op:f.7");
        assertEquals(Set.of("(op:f.2, 4)"), names(offset));
        assertEquals(Set.of("(op:f.2, 0)"),
            type((RegOperand) IRText.<Operation>code(module, "op:f.9").getSrcOperand(0)));
        assertEquals(Set.of("(op:f.2, 0)"), names(offset.getLocations().iterator().next().getPointerType()));
        Location a = dest(module, "op:f.1").getLocations().iterator().next();
        assertEquals(Set.of("(op:f.2, 0)"), names(a.getBase().getLocationAtOffset(4).getPointerType()));
    }

    /**
     * The miu of i.1 (which the copy i.2 is propagated to) points to A or C, the add shifts both,
     * and the store through the still unresolved i.2+4 reaches A+4 and C+4, so the load gives B.
     */
    @Test
    public void loopOfMallocs() {
        Module module = analyze(LOOP);
        Operation add = IRText.code(module, "op:f.6");
        assertEquals(Set.of("(op:f.2, 0)", "(op:f.8, 0)"), type((RegOperand) add.getSrcOperand(0)));
        assertEquals(Set.of("(op:f.2, 4)", "(op:f.8, 4)"), type(add.getDestOperand(0)));
        assertEquals(Set.of("(op:f.3, 0)"), names(dest(module, "op:f.9")));
    }

    /**
     * Two mius wait in one loop: the counter stays a non-pointer, and the stepped pointer, which
     * reaches a new offset every round, may point anywhere. The copy of i.SP is a non-pointer.
     */
    @Test
    public void counterAndSteppedPointerInOneLoop() {
        Module module = analyze(STEPS);
        assertTrue(dest(module, "op:f.5").isUniverse());
        assertTrue(dest(module, "op:f.6").isNonPointer());
        assertTrue(dest(module, "op:f.3").isNonPointer());
    }

    /**
     * The load from the address the loop's store wrote gives the walked pointer's type, which the
     * malloc's own location holds.
     */
    @Test
    public void loadFromThePendingAddressOfAStore() {
        Module module = analyze(SAME_ADDRESS);
        Location a = dest(module, "op:f.1").getLocations().iterator().next();
        assertEquals(Set.of("(op:f.1, 0)"), names(a.getPointerType()));
        assertEquals(Set.of("(op:f.1, 0)"), names(dest(module, "op:f.4")));
        assertEquals(Set.of("(op:f.1, 0)"), names(dest(module, "op:f.5")));
    }

    /** A load in a loop through i.1, stepped by 4 every round and so pointing anywhere, may read anything. */
    @Test
    public void loadThroughAPointerSteppedRoundALoop() {
        Module module = analyze("""
            proc:f: entry cb:f.1 ; exits cb:f.3 ; <> {
              cb:f.1: <> { op:f.1: alloc [ i.1 = I(L proc:malloc) I(8) ] <> ;
                op:f.2: alloc [ i.3 = I(L proc:malloc) I(8) ] <> -> cb:f.2 <> ; }
              cb:f.2: <> { op:f.3: ld [ i.4 = i.1 I(0) ] <> ; op:f.4: st [ = i.4 I(0) i.3 ] <> ;
                op:f.5: add [ i.1 = i.1 I(4) ] <> ;
                op:f.6: br.ne [ = i.4 I(0) I(L cb:f.2) ] <> -> cb:f.2 <> -> cb:f.3 <> ; }
              cb:f.3: <> { op:f.7: ret [ = i.RA ] <> ; }
            }
            """ + MALLOC);
        assertTrue(dest(module, "op:f.3").isUniverse());
    }

    /** A loop that loads from A+4, never stored, is refused as straight code is. */
    @Test
    public void loadRoundALoopFromALocationNeverStored() {
        AnalysisError e = assertThrows(AnalysisError.class, () -> analyze("""
            proc:f: entry cb:f.1 ; exits cb:f.3 ; <> {
              cb:f.1: <> { op:f.1: alloc [ i.1 = I(L proc:malloc) I(8) ] <> ;
                op:f.2: mov [ i.2 = i.1 ] <> -> cb:f.2 <> ; }
              cb:f.2: <> { op:f.3: ld [ i.2 = i.2 I(4) ] <> ;
                op:f.4: br.ne [ = i.2 I(0) I(L cb:f.2) ] <> -> cb:f.2 <> -> cb:f.3 <> ; }
              cb:f.3: <> { op:f.5: ret [ = i.RA ] <> ; }
            }
            """ + MALLOC));
        assertEquals("The type of memory location is unknown for operation op:f.3", e.getMessage());
    }

    /** An outer and an inner loop walk the self-linked A; both mius wait for the inner loop's load. */
    @Test
    public void nestedLoopsWalkingOneList() {
        Module module = analyze("""
            proc:f: entry cb:f.1 ; exits cb:f.5 ; <> {
              cb:f.1: <> { op:f.1: alloc [ i.1 = I(L proc:malloc) I(8) ] <> ;
                op:f.2: st [ = i.1 I(0) i.1 ] <> -> cb:f.2 <> ; }
              cb:f.2: <> { op:f.3: ld [ i.1 = i.1 I(0) ] <> -> cb:f.3 <> ; }
              cb:f.3: <> { op:f.4: ld [ i.1 = i.1 I(0) ] <> ;
                op:f.5: br.ne [ = i.1 I(0) I(L cb:f.3) ] <> -> cb:f.3 <> -> cb:f.4 <> ; }
              cb:f.4: <> { op:f.6: br.ne [ = i.1 I(0) I(L cb:f.2) ] <> -> cb:f.2 <> -> cb:f.5 <> ; }
              cb:f.5: <> { op:f.7: ret [ = i.RA ] <> ; }
            }
            """ + MALLOC);
        assertEquals(Set.of("(op:f.1, 0)"), names(dest(module, "op:f.3")));
        assertEquals(Set.of("(op:f.1, 0)"), names(dest(module, "op:f.4")));
    }

    /** A load round a loop from A, which a register+register add made hold anything, may read anything. */
    @Test
    public void loadRoundALoopFromALocationHoldingAnything() {
        Module module = analyze("""
            proc:f: entry cb:f.1 ; exits cb:f.3 ; <> {
              cb:f.1: <> { op:f.1: alloc [ i.1 = I(L proc:malloc) I(8) ] <> ;
                op:f.2: add [ i.2 = i.1 i.1 ] <> ; op:f.3: st [ = i.1 I(0) i.2 ] <> -> cb:f.2 <> ; }
              cb:f.2: <> { op:f.4: ld [ i.3 = i.1 I(0) ] <> ; op:f.5: st [ = i.1 I(0) i.1 ] <> ;
                op:f.6: ld [ i.1 = i.1 I(0) ] <> ;
                op:f.7: br.ne [ = i.3 I(0) I(L cb:f.2) ] <> -> cb:f.2 <> -> cb:f.3 <> ; }
              cb:f.3: <> { op:f.8: ret [ = i.RA ] <> ; }
            }
            """ + MALLOC);
        assertTrue(dest(module, "op:f.4").isUniverse());
    }

    /**
     * The label di:head stands for its data item's location: A stored at its field 4 loads back,
     * an add to the label (propagated into the add) reaches that same field, and one of a
     * register may point anywhere.
     */
    @Test
    public void aDataItemsLabelIsItsLocation() {
        Module module = analyze("""
            ds:data: <> { di:head: 8 @ 32 <> [ ] ; }
            proc:f: entry cb:f.1 ; exits cb:f.1 ; <> {
              cb:f.1: <> { op:f.1: alloc [ i.1 = I(L proc:malloc) I(8) ] <> ;
                op:f.2: mov [ i.2 = I(L di:head) ] <> ; op:f.3: st [ = i.2 I(4) i.1 ] <> ;
                op:f.4: ld [ i.3 = i.2 I(4) ] <> ; op:f.5: add [ i.4 = i.2 I(4) ] <> ;
                op:f.6: add [ i.5 = i.2 i.1 ] <> ; op:f.7: st [ = i.3 I(0) i.4 ] <> ;
                op:f.8: st [ = i.3 I(4) i.5 ] <> ; op:f.9: ret [ = i.RA ] <> ; }
            }
            """ + MALLOC);
        assertEquals(Set.of("(op:f.1, 0)"), names(dest(module, "op:f.4")));
        PointerType field = dest(module, "op:f.5");
        assertEquals(Set.of("(di:head, 4)"), names(field));
        assertEquals(Set.of("(op:f.1, 0)"), names(field.getLocations().iterator().next().getPointerType()));
        assertTrue(dest(module, "op:f.6").isUniverse());
    }
}
