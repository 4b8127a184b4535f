package Liberty.compiler.IR;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Liberty.compiler.IRText;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class IRTest {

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
}
