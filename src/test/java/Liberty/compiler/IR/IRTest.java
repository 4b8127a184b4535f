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
}
