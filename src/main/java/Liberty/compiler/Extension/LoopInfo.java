package Liberty.compiler.Extension;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.Module;

/**
 * Information about this loop computed by the compiler.
 *
 */
public class LoopInfo <Kind extends Code> implements Extension {

    private Module module;

    /**
     * Consumes no input, so only an empty "(loop)" reads back.
     */
    public LoopInfo(Module module, Tokenizer tokenizer) {
        this.module = module;
    }

    // Returns the enclosing module.
    public Module getModule() { return module; }

    // Returns the name for this extension.
    public String getName() { return "loop"; }

    // Prints the extension to the given printer.
    public void prettyPrint(PrettyPrinter p) {
        // Matches the only form the constructor accepts.
        p.print("(loop)");
    }

}
