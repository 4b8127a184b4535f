package Liberty.compiler;

import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.Module;
import Liberty.compiler.Machine.Machine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads modules from text against the example machine, and writes them back to text.
 */
public final class IRText {
    public static final Machine MACHINE = new Machine("examples", "toy.machine");

    private IRText() {
    }

    public static Module read(String text) {
        try {
            File file = File.createTempFile("module", ".X");
            file.deleteOnExit();
            Files.writeString(file.toPath(), text);
            Machine.setDefaultMachine(MACHINE);
            return new Module(file.getParent(), file.getName());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** examples/example.X, read against the example machine. */
    public static Module example() throws IOException {
        return read(Files.readString(Path.of("examples", "example.X")));
    }

    public static String write(Module module) {
        try {
            File file = File.createTempFile("written", ".X");
            file.deleteOnExit();
            module.write(file.getAbsolutePath());
            return Files.readString(file.toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The written text of module, after checking that it reads back and writes the same. */
    public static String roundTrip(Module module) {
        String text = write(module);
        org.junit.jupiter.api.Assertions.assertEquals(text, write(read(text)));
        return text;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Code> T code(Module module, String label) {
        return (T) module.findLabel(label).getCode();
    }
}
