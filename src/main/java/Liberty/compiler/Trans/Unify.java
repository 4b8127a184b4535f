package Liberty.compiler.Trans;

import Liberty.compiler.Analysis.CallGraph;
import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.ControlEdge;
import Liberty.compiler.IR.ControlLink;
import Liberty.compiler.IR.EntryBlock;
import Liberty.compiler.IR.ExitBlock;
import Liberty.compiler.IR.ImmOperand;
import Liberty.compiler.IR.LabelConstant;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operand;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.IR.Region;
import Liberty.compiler.Machine.Instruction;
import Liberty.compiler.Machine.Register;
import Liberty.compiler.View.LinearView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Unify procedures into a single one for the entire module.
 */
public class Unify {
	private Unify() {}

	/**
	 * Rename register so that no two procedures share virtual registers.
	 */
	public static void renameRegisters(Module module) {
		// Maps each unnamed register to the first procedure seen using it. It is shared across all
		// procedures, so a later procedure using the same register gets a fresh one.
		HashMap<Register, Procedure> reg_to_proc = new HashMap<Register, Procedure>();

		Iterator iterator = module.getChildren().iterator();

		while(iterator.hasNext()) {
			Code member = (Code) iterator.next();

			if(!(member instanceof Procedure)) continue;
			Procedure proc = (Procedure) member;

			// This map is per procedure, so every use of one old register inside this procedure
			// gets the same replacement register.
			HashMap<Register, Register> reg_to_newreg = new HashMap<Register, Register>();

			// rename registers
			Iterator<Operation> operationIter = new LinearView<Operation>(Operation.class, proc).iterator();

			while(operationIter.hasNext()) {
				Operation operation = operationIter.next();

				// Predicate, destination and source operands share the same maps, so a renamed
				// definition and its uses stay consistent.
				renameRegOperands(operation.getPredOperands(), reg_to_proc, reg_to_newreg, proc);
				renameRegOperands(operation.getDestOperands(), reg_to_proc, reg_to_newreg, proc);
				renameRegOperands(operation.getSrcOperands(), reg_to_proc, reg_to_newreg, proc);
			}

		}
	}


	private static void renameRegOperands(
			List<? extends Operand> operands,
			Map<Register, Procedure> reg_to_proc,
			Map<Register, Register> reg_to_newreg,
			Procedure proc
	) {
		Iterator iterator = operands.iterator();

		while(iterator.hasNext()) {
			Operand operand = (Operand) iterator.next();

			if(!(operand instanceof RegOperand)) continue;

			RegOperand regOperand = (RegOperand) operand;
			Register oldReg = regOperand.getRegister();

			// Registers that have a name are left as they are; only unnamed registers are renamed.
			if(oldReg.getName() != null) continue;

			Procedure oldRegProc = reg_to_proc.get(oldReg);

			// The first procedure to use a register keeps it unchanged.
			if(oldRegProc == null) {
				reg_to_proc.put(oldReg, proc);
			} else if(!oldRegProc.equals(proc)) {
				Register newReg;

				if(!reg_to_newreg.containsKey(oldReg)) {
					// The replacement comes from the old register's own class, so the operand's
					// register class is unchanged.
					newReg = oldReg.getRegClass().getNewReg();

					reg_to_newreg.put(oldReg, newReg);
				} else {
					newReg = reg_to_newreg.get(oldReg);
				}

				regOperand.setRegister(newReg);
			}
		}
	}


	/**
	 * Consolidate multiple exits and entries in a procedure into a single exit
	 * and entry. This is a pre-step for unification. It will also remove the
	 * live_in pseudo-operations of the procedure's entry block.
	 */
	private static void consolidateProcs(Module module) {
		// Each procedure must have a Region child; the first one found gets the entry block
		// prepended and the exit blocks appended.
		LinearView<Procedure> proc_list = new LinearView<Procedure>(Procedure.class, module);

		Iterator procIter = proc_list.iterator();
		while(procIter.hasNext()) {
			Procedure proc = (Procedure) procIter.next();
			Region region = null;

			Iterator childIter = proc.getChildren().iterator();
			while(childIter.hasNext()) {
				Code code = (Code) childIter.next();
				if(code instanceof Region) {
					region = (Region) code;
					break;
				}
			}

			//make sure that we have only one entry block.
			ControlBlock entry_cb = proc.getEntry();
			proc.removeChild(entry_cb);
			region.prependChild(entry_cb);
			EntryBlock reg_entry = region.getEntries().get(0);
			region.removeEntry(reg_entry);
			// The region's old entry jumped here; its flow is dropped. The procedure entry's last
			// operation is relinked straight to this target.
			ControlLink entry_flow = reg_entry.getEntryFlow();
			ControlBlock entry_target = entry_flow.getDest();
			entry_flow.unlink();
			Operation entry_last = entry_cb.getLastDescendant(Operation.class);
			entry_last.getOutLinks().iterator().next().unlink();
			ControlLink.link(entry_last, entry_target, proc.getProfile());
			// Source operand 0 is set to the new target's label, so the branch label matches the
			// new control link.
			entry_last.setSrcOperand(0, new ImmOperand(entry_last, new LabelConstant(entry_target.getLabel())));
			// Copies the children first, because live_in operations are removed from entry_cb
			// while iterating.
			ArrayList<Code> entry_ops = new ArrayList<Code>(entry_cb.getChildren());
			Iterator entryOpIter = entry_ops.iterator();
			while(entryOpIter.hasNext()) {
				Operation entry_op = (Operation) entryOpIter.next();
				if(entry_op.getInstruction() == Instruction.LiveIn)
					entry_cb.removeChild(entry_op);
			}


			//make sure that the exit blocks are in the region, and that it has no exit block: the
			//flows into each are redirected to its target, and its own flow is dropped.
			Iterator exitIter = proc.getExits().iterator();
			while(exitIter.hasNext()) {
				ControlBlock exit_cb = (ControlBlock) exitIter.next();
				proc.removeChild(exit_cb);
				region.appendChild(exit_cb);
			}
			Iterator regExitIter = new ArrayList<ExitBlock>(region.getExits()).iterator();
			while(regExitIter.hasNext()) {
				ExitBlock reg_exit = (ExitBlock) regExitIter.next();
				region.removeExit(reg_exit);
				ControlLink exit_flow = reg_exit.getLastDescendant(Operation.class)
						.getOutLinks().iterator().next();
				Iterator inEdgeIter = reg_exit.getInEdges(Operation.class).iterator();
				while(inEdgeIter.hasNext())
					((ControlEdge) inEdgeIter.next()).getLink().redirectDest(exit_flow.getDest());
				exit_flow.unlink();
			}
		}
	}


	/**
	 * Move the region of every other procedure into main and remove those
	 * procedures from the module.
	 */
	private static void mergeProcs(Module module, Procedure main) {
		// Procedures are collected and removed after the loop, so the module's child list is not
		// changed while it is being iterated.
		ArrayList<Procedure> procs_to_remove = new ArrayList<Procedure>();
		Iterator childIter = module.getChildren().iterator();

		while(childIter.hasNext()) {
			Code code = (Code) childIter.next();

			if(!(code instanceof Procedure)) continue;
			Procedure proc = (Procedure) code;

			if(proc == main) continue;

			procs_to_remove.add(proc);
			Region region = (Region) proc.getChild(0);
			proc.removeChild(region);
			main.appendChild(region);
		}

		Iterator procIter = procs_to_remove.iterator();
		while(procIter.hasNext()) {
			Procedure proc = (Procedure) procIter.next();
			module.removeChild(proc);
		}

	}


	/**
	 * Unify the procedures of the module.
	 */
	public static void unify(Module module) {

		// Step 0: Rename registers
		renameRegisters(module);
		// The call graph is built after renaming but before entries and exits are restructured.
		CallGraph cg = new CallGraph(module);

		// Step 1: Consolidate multiple exits into a single one
		consolidateProcs(module);

		// Step 2: Unify procedures of the module
		Iterator<CallGraph.Edge> edgeIter = cg.edgeIterator();
		while(edgeIter.hasNext()) {
			CallGraph.Edge edge = edgeIter.next();

			Operation call = edge.getCallSite();
			Procedure callee = edge.getDest();

			// get call-site info
			ControlBlock call_site_cb = call.getAncestor(ControlBlock.class);

			//link procedure to current module
			ControlBlock ret_cb = call_site_cb.breakup(call);
			ControlBlock callee_entry = callee.getEntry();
			ControlLink.link(call, callee_entry, edge.getProfile());

			Iterator iterator = callee.getExits().iterator();
			while(iterator.hasNext()) {
				ControlBlock callee_exit = (ControlBlock) iterator.next();

				// get return op-s
				Operation ret = callee_exit.getLastDescendant(Operation.class);

				ControlLink.link(ret, ret_cb, edge.getProfile());
			}
		}

		// The call graph entry is used as main, and the regions of all other procedures are moved
		// into it.
		mergeProcs(module, cg.getEntry());
	}
}
