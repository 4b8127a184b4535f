package Liberty.compiler.Trans;

import Liberty.compiler.IR.CodeContainer;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.View.CFGView;

import java.util.LinkedHashSet;

public class UnreachableCodeElimination {

	public static void transform(CodeContainer target) {
		CFGView<ControlBlock> cfg = new CFGView<ControlBlock>(ControlBlock.class, target);
		LinkedHashSet<ControlBlock> workList = new LinkedHashSet<ControlBlock>(target.getDescendants(ControlBlock.class));
		Procedure proc = target.getEquivTarget(Procedure.class);

		// A block with no predecessors is removed, except the procedure entry, and leaves the
		// procedure's exits. Its successors are queued again, since they may have lost their last
		// predecessor.
		while(!workList.isEmpty()) {
			ControlBlock cb = workList.iterator().next();
			workList.remove(cb);

			if(cb==proc.getEntry())
				continue;

			if(cfg.getPredEdges(cb).isEmpty()) {
				workList.addAll(cfg.getSuccessors(cb));
				if(proc.getExits().contains(cb))
					proc.removeExit(cb);
				cb.remove();
			}
		}
	}
}
