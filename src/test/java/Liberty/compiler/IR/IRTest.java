package Liberty.compiler.IR;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Liberty.compiler.IRText;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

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

    static Module example() throws IOException {
        return IRText.read(Files.readString(Path.of("examples", "example.X")));
    }

    @Test
    void replaceChildPutsTheNewOperationInTheOldOnesPlace() throws IOException {
        Module module = example();
        Operation old = IRText.code(module, "op:main.2");
        Operation mov = new Operation(module, "op:main.20", "mov");
        mov.addDestOperand(old.getDestOperand(0).copy(mov));
        mov.addSrcOperand(old.getSrcOperand(0).copy(mov));
        old.getParent().replaceChild(old, mov);
        module.undefLabel(old.getLabel());
        assertNull(old.getParent());
        IntegrityCheck.checkHierarchy(module);
        assertTrue(IRText.roundTrip(module).contains("op:main.20:  mov [i.2 = I(0)]"));
        mov.remove();
        assertEquals(IRText.code(module, "op:main.1"), IRText.code(module, "op:main.3").getPrevious());
    }

    static ControlLink link(Module module, String op, String dest) {
        for (ControlLink link : IRText.<Operation>code(module, op).getOutLinks())
            if (link.getDest().getLabel().getString().equals(dest))
                return link;
        throw new AssertionError(op + " has no link to " + dest);
    }

    @Test
    void redirectDestRewritesTheTargetOperandOnlyForTheTakenLink() throws IOException {
        Module module = example();
        link(module, "op:main.8", "cb:main.3").redirectDest(IRText.code(module, "cb:main.4"));
        link(module, "op:main.3", "cb:main.2").redirectDest(IRText.code(module, "cb:main.4"));
        String text = IRText.roundTrip(module);
        assertTrue(text.contains("br.lt [ = i.2 I(4) I(L cb:main.2)]"));
        assertTrue(text.contains("mov [i.5 = I(L di:table)]"));
        link(module, "op:main.8", "cb:main.2").redirectDest(IRText.code(module, "cb:main.5"));
        assertTrue(IRText.roundTrip(module).contains("br.lt [ = i.2 I(4) I(L cb:main.5)]"));
    }

    @Test
    void removingARegionOrItsProcedureTakesItOutOfTheModule() {
        Module module = IRText.read(REGION);
        IRText.<Region>code(module, "region:r.1").remove();
        assertTrue(module.getRegions().isEmpty());
        assertNull(module.findLabel("rentry:r.1"));
        assertEquals(2, IRText.<Procedure>code(module, "proc:main").numChildren());
        module = IRText.read(REGION);
        IRText.<Procedure>code(module, "proc:main").remove();
        assertTrue(module.getRegions().isEmpty());
        assertEquals(0, module.numChildren());
    }

    @Test
    void breakupTwiceSplitsTheBlockIntoThreeNewlyLabelledBlocks() throws IOException {
        Module module = example();
        ControlBlock loop = IRText.code(module, "cb:main.2");
        ControlBlock third = loop.breakup(IRText.code(module, "op:main.6"));
        ControlBlock second = loop.breakup(IRText.code(module, "op:main.4"));
        assertEquals(List.of(loop, second, third, IRText.code(module, "cb:main.3")),
                     IRText.<Procedure>code(module, "proc:main").getChildren().subList(1, 5));
        assertEquals(List.of(IRText.code(module, "op:main.5"), IRText.code(module, "op:main.6")),
                     second.getChildren());
        IRText.roundTrip(module);
    }

    @Test
    void newLabelTakesAnyGuideOrNone() throws IOException {
        Module module = example();
        assertEquals("op:main.16", module.newLabel(Operation.class, IRText.code(module, "cb:main.2")));
        assertEquals("region:main.1", module.newLabel(Region.class, IRText.code(module, "proc:main")));
        assertEquals("cb:new.1", module.newLabel(ControlBlock.class, null));
        assertEquals("cb:new.2", module.newLabel(ControlBlock.class, module));
    }
}
