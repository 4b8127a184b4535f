package Liberty.compiler.Analysis.EqualityApproach;

import Liberty.compiler.Analysis.AnalysisError;
import Liberty.compiler.Analysis.SSA;
import Liberty.compiler.Expression.IntConstant;
import Liberty.compiler.IR.CodeContainer;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.ImmOperand;
import Liberty.compiler.IR.Label;
import Liberty.compiler.IR.LabelConstant;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.IR.Semantics;
import Liberty.compiler.Machine.Register;
import Liberty.compiler.View.LinearView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * An equality-based pointer type analysis.
 *
 * The analysis works structure by structure: each structure (global variable
 * or malloc call) generates tuples (base, offset, pointer type) by
 * following its usage through pointer manipulation instructions.
 *
 * Base should be taken in this context as a pointer to a region of memory
 * of a given size.
 *
 * The pointer manipulation instructions considered are:
 * store, add, load, move and phi instructions.
 *
 * A first analysis step determines the various malloc calls and global
 * pointer copies used by the program.
 *
 * A second analysis step follows the uses of the pointers
 * returned by the malloc calls and global variables, generating
 * tuples for each found instruction.
 *
 */
public class TypeInference {
	/**
	 * Compared with getClass(), so subclasses of these types are rejected.
	 */
	private static final List<Class> LEGAL;
	static {
		LEGAL = new ArrayList<Class>();
		LEGAL.add(Procedure.class);
		LEGAL.add(ControlBlock.class);
	}

	/**
	 * Rebuilt on every analyze call. Several registers may map to the same PointerType object, so
	 * absorbing through one updates all of them.
	 */
	static HashMap<Register, PointerType> reg_to_type;

	/** Whether the current pass gave a structure's field a type or merged through one. */
	private static boolean fieldSet;

	public TypeInference() {
	}

	/** Returns the type the last analyze call gave the register, or null if it is no known pointer. */
	public static PointerType getType(Register reg) {
		return reg_to_type.get(reg);
	}

	/** Applies pointer type inference to a procedure. */
	public static void analyze(CodeContainer target) {
		if (target == null) {
			throw new AnalysisError(
				"Pointer type inference cannot be applied on a null target");
		}
		if (!LEGAL.contains(target.getClass())) {
			throw new AnalysisError(
				"Pointer type inference cannot be applied on "
				+ target.getClass().getName()
				);
		}
		reg_to_type = new HashMap<Register, PointerType>();
		// Types are keyed by Register, which relies on each register having a single definition
		// after SSA.
		SSA.transform(target);

		/*
		 * The first pass collects all malloc calls for which the
		 * segment length is a known constant, and the copies of
		 * global pointers.
		 */
		LinearView<Operation> operations = new LinearView<Operation>(
			Operation.class, target);
		// Insertion order keeps seeds in program order, with globals appended after all mallocs.
		LinkedHashSet<Operation> mallocs = new LinkedHashSet<Operation>();
		LinkedHashSet<Operation> globals = new LinkedHashSet<Operation>();
		Iterator<Operation> operIter = operations.iterator();
		while (operIter.hasNext()) {
			Operation s = operIter.next();
			if (Semantics.isMalloc(s)) {
				if (doMalloc(s)) {
					mallocs.add(s);
				}
			}
			else if (Semantics.isMove(s) && s.getSrcOperand(0) instanceof ImmOperand) {
				if (doGlobal(s)) {
					globals.add(s);
				}
			}
		}

		/*
		 * The second pass determines the type of pointers
		 * that refer to the structures collected in the
		 * previous pass.
		 */
		mallocs.addAll(globals);
		// A load reached before the store that gives its field a type types nothing, so the pass
		// is repeated until it types no new register and sets no new field.
		int known;
		do {
			known = reg_to_type.size();
			fieldSet = false;
			Iterator seedIter = mallocs.iterator();
			while (seedIter.hasNext()) {
				Operation seed = (Operation) seedIter.next();
				RegOperand def = seed.getDestOperand(0);
				LinkedList<RegOperand> workList = new LinkedList<RegOperand>(
					def.getUpwardsExposedUses());

				while (!workList.isEmpty()) {
					RegOperand use = workList.removeFirst();
					Operation s = use.getOperation();

					// A store has no destination to propagate, so the loop moves on.
					if (Semantics.isStore(s)) {
						doStore(use);
						continue;
					}
					else if (Semantics.isPhi(s)) {
						// False means the phi destination was already typed; skipping propagation here
						// stops the worklist from cycling around loops.
						if (!doPhi(use))
							continue;
					}
					else if (Semantics.isMove(s)) {
						doMove(use);
					}
					else if (Semantics.isLoad(s)) {
						doLoad(use);
					}
					else if (Semantics.isAdd(s)) {
						doAdd(use);
					}

					// Any operation whose destination is typed forwards its uses, including kinds not
					// handled above. One without a destination, such as a branch, forwards nothing.
					if (s.getNumDestOperands() == 0)
						continue;
					RegOperand affectedDef = s.getDestOperand(0);
					if (reg_to_type.get(affectedDef.getRegister()) != null)
						workList.addAll(affectedDef.getUpwardsExposedUses());
				}
			}
		} while (fieldSet || known < reg_to_type.size());
	}

	/** Analyzes a malloc instruction. */
	private static boolean doMalloc(Operation s) {
		// Only mallocs whose operand 1 is an integer immediate are seeded; that value becomes a
		// final Structure length.
		if (!(s.getSrcOperand(1) instanceof ImmOperand)) {
			return false;
		}
		IntConstant intConstant = ((ImmOperand) s.getSrcOperand(1)).
			toExpression().toValue(IntConstant.class);
		if (intConstant == null) // not an integer constant
			return false;
		int length = (int) intConstant.getValue();

		Register dst = s.getDestOperand(0).getRegister();
		reg_to_type.put(dst, new PointerType(new Structure(s, length), 0));
		return true;
	}

	/** Analyzes a move of a global pointer. */
	private static boolean doGlobal(Operation s) {
		LabelConstant lc = ((ImmOperand) s.getSrcOperand(0)).
			toExpression().toValue(LabelConstant.class);
		// Only label constants whose name starts with this prefix are seeded as global pointers.
		if (lc == null || !lc.getValue().getString().startsWith("di"))
			return false;

		Label globalPointer = lc.getValue();
		Register dst = s.getDestOperand(0).getRegister();
		reg_to_type.put(dst, new PointerType(new Structure(globalPointer), 0));
		return true;

	}

	/** Analyzes a phi instruction. */
	private static boolean doPhi(RegOperand use) {
		Operation s = use.getOperation();
		Register dst = s.getDestOperand(0).getRegister();
		Register src = use.getRegister();
		PointerType dst_type = reg_to_type.get(dst);
		PointerType src_type = reg_to_type.get(src);
		if (src_type == null)
			throw new AnalysisError("Processing " + s + "\n    src_type unknown, this should not happen");

		if (dst_type != null)
			return false;

		// The destination shares the very PointerType object of this source, not a copy.
		reg_to_type.put(dst, src_type);
		for (int i = 0; i < s.getNumSrcOperands(); i++) {
			if (!(s.getSrcOperand(i) instanceof RegOperand)) continue;
			// The operand being processed is skipped by identity. Other incoming registers are
			// either absorbed into or given the same type.
			if (s.getSrcOperand(i) == use) continue;

			Register other_src = ((RegOperand) s.getSrcOperand(i)).getRegister();
			PointerType other_src_type = reg_to_type.get(other_src);
			if (other_src_type != null) {
				other_src_type.absorb(src_type);
			}
			else {
				reg_to_type.put(other_src, src_type);
			}
		}
		return true;
	}

	/** Analyzes a store instruction. */
	private static void doStore(RegOperand use) {
		Operation s = use.getOperation();
		// Operand 2 is the stored value, and only a register value can carry a pointer type. The
		// address is a register plus an integer immediate, in either order.
		if (!(s.getSrcOperand(2) instanceof RegOperand)) // content should be a pointer
			return;
		Register src2 = ((RegOperand) s.getSrcOperand(2)).getRegister();

		int imm;
		Register src1;
		if (s.getSrcOperand(0) instanceof RegOperand &&
		         s.getSrcOperand(1) instanceof ImmOperand) {
			IntConstant intConstant =
				((ImmOperand) s.getSrcOperand(1)).toExpression().toValue(IntConstant.class);
			if (intConstant == null)
				return; // not an integer constant
			imm = (int) intConstant.getValue();
			src1 = ((RegOperand) s.getSrcOperand(0)).getRegister();
		}
		else if (s.getSrcOperand(0) instanceof ImmOperand &&
		         s.getSrcOperand(1) instanceof RegOperand) {
			IntConstant intConstant =
				((ImmOperand) s.getSrcOperand(0)).toExpression().toValue(IntConstant.class);
			if (intConstant == null)
				return; // not an integer constant
			imm = (int) intConstant.getValue();
			src1 = ((RegOperand) s.getSrcOperand(1)).getRegister();
		}
		else
			return;

		PointerType src1_type = reg_to_type.get(src1);
		PointerType src2_type = reg_to_type.get(src2);

		// The use is the stored value, so its type is recorded in the addressed field. For
		// example, pointer (S, 1) with immediate 2 writes field 3 of S. An untyped address records
		// nothing.
		if (use == s.getSrcOperand(2)) { // content is pointer
			if (src2_type == null)
				throw new AnalysisError("Processing " + s + "\n    src2_type unknown, this should not happen");
			if (src1_type != null) {
				Structure base = src1_type.getBase();
				int offset = src1_type.getOffset() + imm;
				if (offset < base.getLength() || base.getLength() == 0) {
					PointerType src1_targetType = base.getField(offset);

					if (src1_targetType != null) {
						src1_targetType.absorb(src2_type);
					}
					else {
						fieldSet |= base.setField(offset, src2_type);
					}
				}
			}
		}
		else {
			// The use is the address: the field type and the stored register's type are unified.
			// If neither is known, nothing changes.
			if (src1_type == null)
				throw new AnalysisError("Processing " + s + "\n    src1_type unknown, this should not happen");
			Structure base = src1_type.getBase();
			int offset = src1_type.getOffset() + imm;
			if (offset < base.getLength() || base.getLength() == 0) {
				PointerType src1_targetType = base.getField(offset);

				if (src1_targetType != null && src2_type != null) {
					src1_targetType.absorb(src2_type);
				}
				else if (src1_targetType != null && src2_type == null) {
					reg_to_type.put(src2, src1_targetType);
				}
				else if (src1_targetType == null && src2_type != null) {
					fieldSet |= base.setField(offset, src2_type);
				}
			}
		}
	}

	/** Analyzes a move instruction. */
	private static void doMove(RegOperand use) {
		Operation s = use.getOperation();
		Register dst = s.getDestOperand(0).getRegister();
		Register src = use.getRegister();
		PointerType dst_type = reg_to_type.get(dst);
		PointerType src_type = reg_to_type.get(src);
		if (src_type == null)
			throw new AnalysisError("Processing " + s + "\n    src_type unknown, this should not happen");

		if (dst_type != null)
			dst_type.absorb(src_type);
		else
			reg_to_type.put(dst, src_type);
	}

	/** Analyzes a load instruction. */
	private static void doLoad(RegOperand use) {
		Operation s = use.getOperation();
		IntConstant intConstant;
		if (s.getSrcOperand(0) instanceof ImmOperand)
			intConstant = ((ImmOperand) s.getSrcOperand(0)).toExpression().toValue(IntConstant.class);
		else if (s.getSrcOperand(1) instanceof ImmOperand)
			intConstant = ((ImmOperand) s.getSrcOperand(1)).toExpression().toValue(IntConstant.class);
		else
			return;

		if (intConstant == null)
			return; // not an integer constant
		int imm = (int) intConstant.getValue();

		Register dst = s.getDestOperand(0).getRegister();
		Register src = use.getRegister();
		PointerType dst_type = reg_to_type.get(dst);
		PointerType src_type = reg_to_type.get(src);
		if (src_type == null)
			throw new AnalysisError("Processing " + s + "\n    src_type unknown, this should not happen");

		Structure base = src_type.getBase();
		int offset = src_type.getOffset() + imm;
		// Unlike store, an unknown length (0) never passes this check, so loads through such bases
		// record nothing.
		if (offset < base.getLength()) {
			PointerType src_targetType = base.getField(offset);
			if (src_targetType != null && dst_type != null) {
				dst_type.absorb(src_targetType);
			}
			else if (src_targetType != null && dst_type == null) {
				reg_to_type.put(dst, src_targetType);
			}
			else if (src_targetType == null && dst_type != null) {
				fieldSet |= base.setField(offset, dst_type);
			}
		}
	}

	/** Analyzes an add instruction. */
	private static void doAdd(RegOperand use) {
		Operation s = use.getOperation();
		IntConstant intConstant;
		if (s.getSrcOperand(0) instanceof ImmOperand)
			intConstant = ((ImmOperand) s.getSrcOperand(0)).toExpression().toValue(IntConstant.class);
		else if (s.getSrcOperand(1) instanceof ImmOperand)
			intConstant = ((ImmOperand) s.getSrcOperand(1)).toExpression().toValue(IntConstant.class);
		else
			return;

		if (intConstant == null)
			return; // not an integer constant
		int imm = (int) intConstant.getValue();

		Register dst = s.getDestOperand(0).getRegister();
		Register src = use.getRegister();
		PointerType dst_type = reg_to_type.get(dst);
		PointerType src_type = reg_to_type.get(src);
		if (src_type == null)
			throw new AnalysisError("Processing " + s + "\n    src_type unknown, this should not happen");

		Structure base = src_type.getBase();
		// With an unknown length, an add whose destination already points into the same base
		// supplies its immediate as a length upper bound.
		if (base.getLength() == 0) {
			if (dst_type != null && dst_type.getBase() == base)
				base.setLengthUpperBound(imm);
		}
		else {
			// Example: (S, 1) plus 2 with S of length 4 gives (S, 3); plus 3 gives offset 4, which
			// is dropped.
			int offset = src_type.getOffset() + imm;
			if (offset < base.getLength()) {
				// Each accepted add creates a PointerType that registers itself with the base,
				// even when it is then absorbed into dst_type.
				PointerType new_dst_type = new PointerType(base, offset);
				if (dst_type != null) {
					dst_type.absorb(new_dst_type);
				}
				else {
					reg_to_type.put(dst, new_dst_type);
				}
			}
		}
	}
}
