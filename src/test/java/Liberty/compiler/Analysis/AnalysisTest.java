package Liberty.compiler.Analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Liberty.compiler.IRText;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;

import java.util.Set;

import org.junit.jupiter.api.Test;

class AnalysisTest {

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
        "      op:p.4: ret [ = i.RA ] <> ;",
        "    }",
        "  }", "");

    /** The module's written text, checked to read back, with each run of white space made one space. */
    static String written(Module module) {
        return IRText.roundTrip(module).replaceAll("\\s+", " ");
    }

    @Test
    void immDominatingCopiesEndAtARedefinitionOnOnePath() {
        Module module = IRText.read(COPIES);
        ImmDominatingCopies.analyze(IRText.<Procedure>code(module, "proc:p"));
        Operation copy = IRText.code(module, "op:p.1");
        assertEquals(Set.of(copy), Set.copyOf(IRText.<Operation>code(module, "op:p.2").getExtension(ImmDominatingCopies.Result.class)));
        assertEquals(Set.of(), Set.copyOf(IRText.<Operation>code(module, "op:p.4").getExtension(ImmDominatingCopies.Result.class)));
        assertTrue(written(module).contains("op:p.2: br.lt [ = i.1 I(4) I(L cb:p.3)] < (immediate_dominating_copies op:p.1) >"));
    }
}
