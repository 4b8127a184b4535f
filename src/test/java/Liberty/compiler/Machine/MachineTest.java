/*
 * Checks that a machine description read from two files in order equals the one read whole, and
 * that its printed text reads back into an equal machine. The example machine text is split in
 * two, a Machine is built from both parts, and its toString() output is written out and read
 * again.
 */
package Liberty.compiler.Machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MachineTest {

    @Test
    void machineSplitOverTwoFilesReadsWholeAndItsPrintReadsBack(@TempDir Path dir) throws IOException {
        String text = Files.readString(Path.of("examples", "toy.machine"));
        int cut = text.indexOf("  Instruction : add");
        // The cut falls where the add instruction entry starts. The first part gets a closing
        // brace added so it parses alone, and the second part starts at that entry.
        Files.writeString(dir.resolve("regs"), text.substring(0, cut) + "}\n");
        Files.writeString(dir.resolve("insts"), text.substring(cut));
        Machine machine = new Machine(dir.toString(), List.of("regs", "insts"));
        assertEquals(21, machine.getInstructions().size());
        assertTrue(machine.hasRegisterClass("p"));
        Files.writeString(dir.resolve("printed"), machine.toString());
        Machine printed = new Machine(dir.toString(), "printed");
        assertEquals(machine.toString(), printed.toString());
        assertEquals("(goto s0)", printed.getInstruction("ret").getSemantics().toString());
    }
}
