package Liberty.compiler.Opti;

import Liberty.compiler.Analysis.Loop;
import Liberty.compiler.Extension.DominatorSet;
import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.ControlEdge;
import Liberty.compiler.IR.ControlLink;
import Liberty.compiler.IR.Operand;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.IR.Semantics;
import Liberty.compiler.Machine.Register;
import Liberty.compiler.View.LinearView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**.
 * Simple Loop Optimizations
 *
 */
public class LoopOpti {

	/**.
	 * Optimizes loop pertaining to invariant code motion
	 *
	 * @param loop
	 * loop to be optimized
	 */
	public static void loopInvariantCodeMotion(Loop loop) {
		// Entries found unfit below are removed from this set as well, and an empty set at any
		// point ends the pass with nothing hoisted.
		HashSet<RegOperand> invariants = loop.loopInvariants();
		HashMap<Register, RegOperand> invariantRegs
			= new HashMap<Register, RegOperand>();

		if (invariants.isEmpty()) {
			return;
		}

		// remove regs defined more than once in the body, with every
		// invariant defining them, and add invariant regs to map
		for (ControlBlock defCb : loop.getBody()) {
			for (Operation defOper : defCb.getDescendants(Operation.class)) {
				for (RegOperand op : defOper.getDestOperands()) {
					Register r = op.getRegister();

					// A register defined again keeps a null entry, so no later definition of it
					// is taken as invariant either.
					if (invariantRegs.containsKey(r)) {
						invariants.remove(op);
						invariants.remove(invariantRegs.get(r));
						if (invariants.isEmpty()) {
							return;
						}
						invariantRegs.put(r, null);
					} else {
						invariantRegs.put(r, invariants.contains(op) ? op : null);
					}
				}
			}
		}

		Set<ControlBlock> body = loop.getBody();

		Iterator bodyIter = body.iterator();
		ControlBlock cb;
		Operand src;

		// remove live range violated regs
		while (bodyIter.hasNext()) {
			cb = (ControlBlock) bodyIter.next();

			LinearView<Operation> view
			= new LinearView<Operation>(Operation.class, cb);
			ListIterator<Operation> iter = view.listIterator();

			while (iter.hasNext()) {
				Operation oper = iter.next();

				Iterator srcIter = oper.getSrcOperands().iterator();

				while (srcIter.hasNext()) {
					RegOperand rOper;
					src = (Operand) srcIter.next();

					if (!(src instanceof RegOperand)) {
						continue;
					}

					rOper = invariantRegs.get(
							((RegOperand) src)
							.getRegister());

					if (rOper == null) {
						continue;
					}

					ControlBlock defCb
					= rOper.getOperation().getAncestor(ControlBlock.class);

					ControlBlock useCb = oper.getAncestor(ControlBlock.class);

					boolean remove = false;

					// Children are walked in order. Meeting the definition first keeps it; meeting
					// the use first marks it for removal.
					if (defCb == useCb) {
							List<Code> list = defCb.getChildren();
							Iterator<Code> operIter = list.iterator();
							while (operIter.hasNext()) {
								Operation currentOper =
									(Operation) operIter.next();
								if (currentOper == rOper.getOperation()) {
									remove = false;
									break;
								} else if (currentOper == oper) {
									remove = true;
									break;
								}
							}
					} else {
						DominatorSet ds = useCb.getDominators();
						if (ds.contains(defCb)) {
							remove = false;
						} else {
							remove = true;
						}
					}

					if (remove) {
						invariantRegs.remove(rOper.getRegister());
						invariants.remove(rOper);
						if (invariants.isEmpty()) {
							return;
						}
					}
				}
			}
		}

		// Copied since invariants shrinks inside the exit check.
		Set<RegOperand> invariantCopy = new HashSet<RegOperand>(invariants);

		Set<ControlEdge<ControlBlock>> exits = loop.getExits();

		Iterator invariantIter = invariantCopy.iterator();

		// An invariant is kept only if its block dominates the source block of every loop exit, so
		// it runs on every path that leaves the loop.
		while (invariantIter.hasNext()) {
			RegOperand oper = (RegOperand) invariantIter.next();

			cb = oper.getOperation().getAncestor(ControlBlock.class);

			Iterator exitIter = exits.iterator();

			while (exitIter.hasNext()) {
				ControlEdge<ControlBlock> edge
					= (ControlEdge<ControlBlock>) exitIter.next();

				ControlBlock exitCb = edge.getSource();

				DominatorSet ds = exitCb.getDominators();

				if (!ds.contains(cb)) {
					invariants.remove(oper);
					if (invariants.isEmpty()) {
						return;
					}
					break;
				}
			}
		}

		ControlBlock preHeader = loop.getPreheader();
		Operation last = (Operation) preHeader.getLastChild();

		// Hoisted in rounds: an invariant moves once no definition reaching its sources is left
		// in the body, so it follows what it depends on. One that waits on a definition staying
		// in the loop, or that carries control links, stays too.
		boolean moved = true;
		while (moved) {
			moved = false;
			Iterator removeIter = new HashSet<RegOperand>(invariants).iterator();

			while (removeIter.hasNext()) {
				RegOperand oper = (RegOperand) removeIter.next();
				Operation op = oper.getOperation();
				boolean ready = op.getOutLinks().isEmpty();
				for (RegOperand use : op.getRegSrcOperands()) {
					for (RegOperand def : use.getReachingDefs()) {
						ready &= !loop.contains(def.getOperation().getAncestor(ControlBlock.class));
					}
				}
				if (!ready) {
					continue;
				}
				invariants.remove(oper);
				moved = true;
				ControlBlock presentCb
					= op.getAncestor(ControlBlock.class);

				presentCb.removeChild(op);
				// Placed before a final branch of the preheader, so the branch stays last. Any
				// other final operation may define what op reads: op goes after it and takes
				// over its control links.
				if (Semantics.isBranch(last)) {
					preHeader.addChildBefore(op, last);
				} else {
					preHeader.appendChild(op);
					for (ControlLink link : last.getOutLinks()) {
						ControlLink.link(op, link.getDest(), link.getProfile());
						link.unlink();
					}
					last = op;
				}
			}
		}
	}
}
