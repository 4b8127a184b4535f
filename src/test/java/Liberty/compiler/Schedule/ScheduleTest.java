/*
 * Checks the region schedulers by reading IR text, scheduling region:r.1 in place and reading each
 * block's operation order back as a string of labels. The first test fixes the list scheduler's
 * order on PROC. It also requires the conflict and perfect schedulers to write the same text, and
 * the live-ins at cb:r.1's first operation to stay unchanged. The second test fixes how loads,
 * stores, calls and linked operations may move.
 */
package Liberty.compiler.Schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Liberty.compiler.Analysis.Liveness;
import Liberty.compiler.IRText;
import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Region;
import Liberty.compiler.Machine.Register;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ScheduleTest {

    /**
     * proc:main's body is region:r.1, whose blocks cb:r.1 and cb:r.2 are to be scheduled. In cb:r.2
     * the load waits on a predicate, the add after it on a read of i.12, the last add on a write of i.13.
     */
    static final String PROC = String.join("\n",
        "proc:main: entry cb:main.1 ; exits cb:main.2 ; <> {",
        "  cb:main.1: <> { op:main.1: jump [ = I(L cb:r.1) ] <> -> rentry:r.1 <> ; }",
        "  region:r.1: entries rentry:r.1; exits rexit:r.1; <> boundary {",
        "    rentry:r.1: <> { op:r.0: special.control [ = I(L cb:r.1) ] <> -> cb:r.1 <> ; }",
        "    rexit:r.1: <> { op:r.20: special.control [ = I(L cb:main.2) ] <> -> cb:main.2 <> ; }",
        "  } body {",
        "    cb:r.1: <> {",
        "      op:r.1: special.procentry [ = ] <> ;",
        "      op:r.2: add [ i.3 = i.4 I(1) ] <> ;",
        "      op:r.3: ld [ i.1 = i.SP I(0) ] <> ;",
        "      op:r.4: add [ i.2 = i.1 I(1) ] <> ;",
        "      op:r.5: st [ = i.SP I(4) i.2 ] <> ;",
        "      op:r.6: st [ = i.SP I(8) i.3 ] <> ;",
        "      op:r.7: call [ = I(L proc:f) ] <> ;",
        "      op:r.8: add [ i.5 = i.6 I(1) ] <> ;",
        "      op:r.9: jump [ = I(L cb:r.2) ] <> -> cb:r.2 <> ;",
        "    }",
        "    cb:r.2: <> {",
        "      op:r.10: cmp.eq.on [ p.1 = i.5 I(0) ] <> ;",
        "      op:r.11: add [ i.11 = i.12 I(1) ] <> ;",
        "      op:r.12: mov [ i.13 = I(0) ] <> ;",
        "      op:r.13: ld [ i.14 = i.SP I(12) ? p.1 ] <> ;",
        "      op:r.14: add [ i.12 = i.14 I(1) ] <> ;",
        "      op:r.15: add [ i.13 = i.12 I(1) ] <> ;",
        "      op:r.16: jump [ = I(L cb:main.2) ] <> -> rexit:r.1 <> ;",
        "    }",
        "  }",
        "  cb:main.2: <> { op:main.2: ret [ = i.RA ] <> ; }",
        "}", "");

    /** The labels of the block's operations, in order. */
    static String order(Module module, String cb) {
        StringBuilder result = new StringBuilder();
        // substring(3) drops the "op:" prefix, so op:r.3 gives r.3; trim then removes the space
        // left after the last label.
        for (Code code : IRText.<ControlBlock>code(module, cb).getChildren())
            result.append(code.getLabel().getString().substring(3)).append(' ');
        return result.toString().trim();
    }

    static Set<Register> liveIn(Module module) {
        ControlBlock cb = IRText.code(module, "cb:r.1");
        // The first operation's live-ins stand for the block's; that operation is op:r.1 both
        // before and after scheduling.
        Liveness.analyze(cb);
        return ((Operation) cb.getFirstChild()).getExtension(Liveness.Result.class).getLiveIns();
    }

    static Module scheduled(String text, Scheduler scheduler) {
        // Each call reads its own module, so schedulers run one after another never see each
        // other's changes.
        Module module = IRText.read(text);
        scheduler.schedule(IRText.<Region>code(module, "region:r.1"));
        return module;
    }

    @Test
    void listSchedulingPutsTheLoadChainFirstAndKeepsStoresCallsAndBranchesInOrder() {
        Module module = scheduled(PROC, new ListScheduler());
        // The load r.3 and its add r.4 rise above the independent add r.2, while the stores r.5
        // and r.6, the call r.7 and the jump r.9 keep their relative order.
        assertEquals("r.1 r.3 r.4 r.2 r.5 r.6 r.7 r.8 r.9", order(module, "cb:r.1"));
        // Only the predicated load r.13 moves, above the mov r.12; it stays after r.10, which
        // writes its predicate p.1.
        assertEquals("r.10 r.11 r.13 r.12 r.14 r.15 r.16", order(module, "cb:r.2"));
        String text = IRText.roundTrip(module);
        // The conflict and perfect schedulers must each write exactly the text of the
        // list-scheduled module, so all three agree on both blocks.
        assertEquals(text, IRText.write(scheduled(PROC, new ConflictScheduler())));
        assertEquals(text, IRText.write(scheduled(PROC, new PerfectScheduler())));
        // Reordering must not change which registers are live on entry to cb:r.1.
        assertEquals(liveIn(IRText.read(PROC)), liveIn(module));
    }

    /** Loads pass each other but no store; a call and an operation with a link hold their places. */
    @Test
    void loadsAndStoresKeepTheirOrderAndBarriersTheirPlaces() {
        Module module = scheduled(String.join("\n",
            "proc:m: entry cb:m.1 ; exits cb:m.1 ; <> {",
            "  region:r.1: entries ; exits ; <> boundary { } body {",
            "    cb:m.1: <> {",
            "      op:m.1: ld [ i.1 = i.SP I(0) ] <> ;",
            "      op:m.2: ld [ i.2 = i.SP I(4) ] <> ;",
            "      op:m.3: add [ i.3 = i.2 I(1) ] <> ;",
            "      op:m.4: st [ = i.SP I(8) i.3 ] <> ;",
            "      op:m.5: ld [ i.4 = i.SP I(12) ] <> ;",
            "      op:m.6: add [ i.5 = i.4 I(1) ] <> ;",
            "      op:m.7: call [ = I(L proc:f) ] <> ;",
            "      op:m.8: ld [ i.6 = i.SP I(16) ] <> ;",
            "      op:m.9: add [ i.7 = i.6 I(1) ] <> ;",
            "      op:m.10: mov [ i.8 = I(0) ] <> -> cb:m.1 <> ;",
            "      op:m.11: ld [ i.9 = i.SP I(20) ] <> ;",
            "      op:m.12: add [ i.10 = i.9 I(1) ] <> ;",
            "      op:m.13: ret [ = i.RA ] <> ;",
            "    }",
            "  }",
            "}", ""), new ListScheduler());
        // The loads m.1 and m.2 swap, but the load m.5 stays behind the store m.4; from the call
        // m.7 on, including the linked mov m.10, every operation keeps its original order.
        assertEquals("m.2 m.1 m.3 m.4 m.5 m.6 m.7 m.8 m.9 m.10 m.11 m.12 m.13", order(module, "cb:m.1"));
    }
}
