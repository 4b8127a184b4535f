/*
 * Checks three facts about IRText's example module. Written text reads back the same, the
 * dominator computation makes the if/else branch the idom of its join, and liveness run on one
 * block leaves results only on that block's operations.
 */
package Liberty.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Liberty.compiler.Analysis.Liveness;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.View.CFGView;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ExampleTest {

    @Test
    void exampleModuleWritesTextThatReadsBackTheSame() throws IOException {
        String text = IRText.roundTrip(IRText.example());
        // Written operations keep two spaces after the label and none before the closing bracket,
        // so the substring must match exactly.
        assertTrue(text.contains("op:main.8:  br.lt [ = i.2 I(4) I(L cb:main.2)]"));
        assertTrue(text.contains("12 = 4"));
    }

    @Test
    void domSetGivesTheBranchAsIdomOfTheIfElseJoin() throws IOException {
        Module module = IRText.example();
        Procedure main = IRText.code(module, "proc:main");
        // computeDomSet runs over the ControlBlock view of main. Each block then carries its
        // dominators, read back through getDominators.
        new CFGView<ControlBlock>(ControlBlock.class, main).computeDomSet();
        ControlBlock join = IRText.code(module, "cb:main.6");
        assertEquals(IRText.code(module, "cb:main.3"), join.getDominators().getIdom());
        // cb:main.4 is only one arm of the if/else, so it dominates the join cb:main.6 no more
        // than the other arm does.
        assertFalse(join.getDominators().contains(IRText.code(module, "cb:main.4")));
    }

    @Test
    void livenessOnOneBlockKeepsToItsOwnOperations() throws IOException {
        Module module = IRText.example();
        ControlBlock loop = IRText.code(module, "cb:main.2");
        // The analysis is given the block cb:main.2 alone, not the whole procedure.
        Liveness.analyze(loop);
        Operation branch = IRText.code(module, "op:main.8");
        Liveness.Result result = branch.getExtension(Liveness.Result.class);
        // The branch's only successor in the block is the loop's first operation, a load of i.5.
        assertTrue(result.containsLiveOut(module.getMachine().getRegisterClass("i").getReg(5)));
        Operation outside = IRText.code(module, "op:main.9");
        // op:main.9 lies outside the analysed block, so it gets no Liveness.Result extension at
        // all.
        assertEquals(null, outside.getExtension(Liveness.Result.class));
    }
}
