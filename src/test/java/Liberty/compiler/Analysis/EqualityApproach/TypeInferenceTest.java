package Liberty.compiler.Analysis.EqualityApproach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Liberty.compiler.IRText;
import Liberty.compiler.Analysis.Liveness;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.IR.RegOperand;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class TypeInferenceTest {

    /**
     * An 8-byte malloc whose address is copied, stored at its own offset 4, shifted by 4 and stored in the global di:g; a loop then follows the offset-4 link
     * while the pointer is not null.
     */
    static final String LIST = """
        ds:data: <> {
          di:g: 4 @ 4 <> [ 0 = 0 ] ;
        }

        proc:f:
          entry cb:f.1 ;
          exits cb:f.3 ;
          <>
          {
            cb:f.1: <> {
              op:f.2: alloc [ i.1 = I(L proc:malloc) I(8) ] <> ;
              op:f.3: mov [ i.2 = i.1 ] <> ;
              op:f.4: add [ i.3 = i.2 I(4) ] <> ;
              op:f.5: st [ = i.1 I(4) i.2 ] <> ;
              op:f.6: mov [ i.5 = I(L di:g) ] <> ;
              op:f.7: st [ = i.5 I(0) i.3 ] <> ;
              op:f.8: jump [ = I(L cb:f.2) ] <> -> cb:f.2 <> ;
            }
            cb:f.2: <> {
              op:f.9: br.eq [ = i.2 I(0) I(L cb:f.3) ] <> -> cb:f.3 <> -> cb:f.4 <> ;
            }
            cb:f.4: <> {
              op:f.10: ld [ i.2 = i.2 I(4) ] <> ;
              op:f.11: jump [ = I(L cb:f.2) ] <> -> cb:f.2 <> ;
            }
            cb:f.3: <> {
              op:f.12: ret [ = i.RA ] <> ;
            }
          }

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

    /** Runs the analysis on proc, after Liveness as the caller must. */
    static Module analyze(String text, String proc) {
        Module module = IRText.read(text);
        Procedure p = IRText.code(module, proc);
        Liveness.analyze(p);
        TypeInference.analyze(p);
        return module;
    }

    /** The type the analysis gives the first destination of the operation labelled op. */
    static PointerType type(Module module, String op) {
        Operation s = IRText.code(module, op);
        return TypeInference.getType(s.getDestOperand(0).getRegister());
    }

    /**
     * A's field 4 and the loaded link share B's type (B, 0); the offset pointer is (B, 4), and the
     * pointer walked round the loop (the miu), though entered through a copy, stays (B, 0) while
     * A keeps a structure of its own.
     */
    @Test
    public void pointersThroughStructuresAndALoop() throws IOException {
        Module module = analyze(Files.readString(Path.of("examples", "pointers.X")), "proc:f");
        PointerType b = type(module, "op:f.2");
        assertTrue(b.equal(type(module, "op:f.6")));
        PointerType offset = type(module, "op:f.7");
        assertTrue(offset.getBase() == b.getBase() && offset.getOffset() == 4);
        Operation walk = IRText.code(module, "op:f.9");
        assertTrue(b.equal(TypeInference.getType(((RegOperand) walk.getSrcOperand(0)).getRegister())));
        Structure a = type(module, "op:f.1").getBase();
        assertTrue(a != b.getBase() && b.equal(a.getField(4)));
        assertEquals(Set.of(IRText.code(module, "op:f.2")), b.getBase().getMallocs());
    }

    /**
     * The copy and the loaded link share the malloc's type (S, 0), S has length 8 and (S, 0) at
     * offset 4; the add gives (S, 4), which the global's structure holds at offset 0.
     */
    @Test
    public void linkedList() {
        Module module = analyze(LIST, "proc:f");
        PointerType p = type(module, "op:f.2");
        Structure s = p.getBase();
        assertEquals(0, p.getOffset());
        assertEquals(8, s.getLength());
        assertEquals(Set.of(IRText.code(module, "op:f.2")), s.getMallocs());
        assertTrue(p.equal(type(module, "op:f.3")));
        assertTrue(p.equal(type(module, "op:f.10")));
        assertTrue(p.equal(s.getField(4)));
        PointerType q = type(module, "op:f.4");
        assertTrue(q.getBase() == s && q.getOffset() == 4);
        Structure g = type(module, "op:f.6").getBase();
        assertEquals(Set.of(module.findLabel("di:g")), g.getGlobalPointers());
        assertTrue(q.equal(g.getField(0)));
    }

    /**
     * A phi joins the 8-byte op:f.9 to the 4-byte op:f.3, whose structure, stored in the field
     * that holds op:f.1, then merges with op:f.1's: all three share one type.
     */
    @Test
    public void phiOfStructuresOfDifferentLengths() {
        Module module = analyze("""
            proc:f: entry cb:f.1 ; exits cb:f.4 ; <> {
              cb:f.1: <> { op:f.1: alloc [ i.1 = I(L proc:malloc) I(4) ] <> ;
                op:f.2: br.eq [ = i.1 I(0) I(L cb:f.3) ] <> -> cb:f.3 <> -> cb:f.2 <> ; }
              cb:f.2: <> { op:f.3: alloc [ i.3 = I(L proc:malloc) I(4) ] <> ; op:f.4: mov [ i.4 = i.3 ] <> ;
                op:f.5: alloc [ i.2 = I(L proc:malloc) I(4) ] <> ; op:f.6: st [ = i.2 I(0) i.1 ] <> ;
                op:f.7: st [ = i.2 I(0) i.4 ] <> ; op:f.8: jump [ = I(L cb:f.4) ] <> -> cb:f.4 <> ; }
              cb:f.3: <> { op:f.9: alloc [ i.3 = I(L proc:malloc) I(8) ] <> ;
                op:f.10: jump [ = I(L cb:f.4) ] <> -> cb:f.4 <> ; }
              cb:f.4: <> { op:f.11: mov [ i.5 = i.3 ] <> ; op:f.12: ret [ = i.RA ] <> ; }
            }
            proc:malloc: entry cb:malloc.1 ; exits cb:malloc.1 ; <> {
              cb:malloc.1: <> { op:malloc.1: ret [ = i.RA ] <> ; }
            }
            """, "proc:f");
        PointerType t = type(module, "op:f.9");
        assertTrue(t.equal(type(module, "op:f.3")) && t.equal(type(module, "op:f.1")));
    }

    /**
     * In example.X, i.5 walks the global di:table by 4 in a loop: the address, the miu and the
     * add share one type at offset 0 of di:table's structure, whose length the add bounds to 4.
     */
    @Test
    public void exampleTableWalk() throws IOException {
        Module module = analyze(Files.readString(Path.of("examples/example.X")), "proc:main");
        PointerType t = type(module, "op:main.3");
        assertEquals(Set.of(module.findLabel("di:table")), t.getBase().getGlobalPointers());
        assertEquals(0, t.getOffset());
        assertEquals(4, t.getBase().getLength());
        assertFalse(t.getBase().isLengthFinal());
        assertTrue(t.equal(type(module, "op:main.6")));
    }
}
