import Liberty.compiler.Analysis.Liveness;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.Machine.Machine;
import Liberty.compiler.View.CFGView;

/**
 * Reads a machine and a module, computes liveness and the dominator sets of proc:main, prints its
 * CFG and writes the module out with those results.
 *
 * Usage: java -cp target/classes examples/Example.java DIR MACHINE MODULE OUTPUT
 */
public class Example {
    public static void main(String[] args) {
        Machine.setDefaultMachine(new Machine(args[0], args[1]));
        Module module = new Module(args[0], args[2]);
        Procedure main = (Procedure) module.findLabel("proc:main").getCode();

        Liveness.analyze(main);
        CFGView<ControlBlock> cfg = new CFGView<ControlBlock>(ControlBlock.class, main);
        cfg.computeDomSet();

        System.out.println(cfg);
        module.write(args[3]);
    }
}
