package Liberty.compiler.Analysis.InclusionApproach;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Liberty.compiler.IRText;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.RegOperand;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class TypeInferenceTest {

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

    /** The locations, as "(op, offset)" strings, that the analysis gives the register of r. */
    static Set<String> type(RegOperand r) {
        Set<String> result = new HashSet<>();
        for (Location l : TypeInference.reg_to_type.get(r.getRegister()).getLocations())
            result.add(l.toString());
        return result;
    }

    /**
     * The miu of i.1 (which the copy i.2 is propagated to) points to A or C, the add shifts both,
     * and the store through the still unresolved i.2+4 reaches A+4 and C+4, so the load gives B.
     */
    @Test
    public void loopOfMallocs() {
        Module module = IRText.read(LOOP);
        TypeInference.analyze(IRText.code(module, "proc:f"));
        Operation add = IRText.code(module, "op:f.6");
        assertEquals(Set.of("(op:f.2, 0)", "(op:f.8, 0)"), type((RegOperand) add.getSrcOperand(0)));
        assertEquals(Set.of("(op:f.2, 4)", "(op:f.8, 4)"), type(add.getDestOperand(0)));
        assertEquals(Set.of("(op:f.3, 0)"),
            type(((Operation) IRText.code(module, "op:f.9")).getDestOperand(0)));
    }
}
