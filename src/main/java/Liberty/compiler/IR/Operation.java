package Liberty.compiler.IR;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Machine.Instruction;
import Liberty.compiler.Machine.OpKind;
import Liberty.compiler.Machine.Register;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 *  An Operation is an Intermediate Representation physical instruction, using 
 * a representation of predicate, dest, and src operands.  These operands may
 * be virtual or concrete depending on circumstance.
 */
public class Operation extends CodeAtom {
	/// Instruction represented by this operation
	Instruction instruction = null;
	/// Predicate is optional but first in list
	ArrayList<RegOperand> pred_operands = new ArrayList<RegOperand>();
	/// All dest_operands contained in list
	ArrayList<RegOperand> dest_operands = new ArrayList<RegOperand>();
	/// All src_operands contained in list
	ArrayList<Operand> src_operands = new ArrayList<Operand>();
	/** Tracks the # of explicit dest operands, for printing purposes */
	int explicit_dests = 0;
	/** Tracks the # of explicit src operands, for printing purposes */
	int explicit_srcs = 0;	
	/** List of explicitly listed control flow out links */
	private ArrayList<ControlLink> out_flows = null;
	
	/// Pattern for reading in an opcode label
	public static final Pattern OPCODE = 
			Pattern.compile("[a-zA-Z_$][a-zA-Z0-9_$.]*");
	
	// count used for creating unique labels, incremented on each phi or miu created
	public static int count = 0;
	
	/**
	 * parse must run first, because checkValidity relies on explicit_dests and explicit_srcs,
	 * which parse sets.
	 */
	public Operation(Module module, String label, Tokenizer tokenizer) {
		super(module, label);
		parse(tokenizer);
		checkValidity();
	}
	
	public Operation(Module module, String label, String opc){
		super(module, label);
		instruction = module.getMachine().getInstruction(opc);
	}
	
	/** 
	 * Creates an operation with no source or destination operands
	 * @param module containing operation
	 * @param label of operation
	 * @param opc instruction for operation
	 */
	public Operation(Module module, String label, Instruction opc) {
		super(module, label);
		this.instruction = opc;
	}
	
	/** 
	 * Creates a phi operation
	 * @param module containing operation
	 * @param label of operation
	 * @param reg dest and src register
	 */
	public Operation(Module module, String label, Register reg, int numSrcs) {
		// The suffix uses the static counter shared by every phi and miu in every module. If the
		// label is "b1" and count is 3, the result is "b1.phi3" and count becomes 4.
		super(module, label+".phi"+(count++));
		this.instruction = Instruction.Phi;
		// The dest and all numSrcs sources name the same register. With numSrcs 0 the phi has only
		// its dest.
		addDestOperand(new RegOperand(this, reg));
		for (int i=0; i<numSrcs; i++)
			addSrcOperand(new RegOperand(this, reg));
	}
	
	/** 
	 * Creates a miu operation
	 * @param module containing operation
	 * @param label of operation
	 * @param reg dest and src register
	 */
	public Operation(Module module, String label, Register reg) {
		// The miu label takes from the same counter as phi labels, so phi and miu suffixes never
		// repeat each other.
		super(module, label+".miu"+(count++));
		this.instruction = Instruction.Miu;
		addDestOperand(new RegOperand(this, reg));
		addSrcOperand(new RegOperand(this, reg));
		addSrcOperand(new RegOperand(this, reg));
	}
	
	/**
	 * Copies given Operation, renaming it to label.  This just copies a
	 * single Operation and no children.
	 * @param old Operation to copy
	 * @param label to use for duplicate Operation
	 */
	public Operation(Operation old, String label) {
		super(old.module, label);
		this.instruction = old.instruction;
		
		// Each operand is copied with the new operation as its owner, so the copy shares no
		// operand objects with old.
		for (RegOperand pred: old.pred_operands)
			pred_operands.add(pred.copy(this));
		for (RegOperand dest: old.dest_operands)
			dest_operands.add(dest.copy(this));
		for (Operand src: old.src_operands)
			src_operands.add(src.copy(this));
		explicit_dests = old.explicit_dests;
		explicit_srcs = old.explicit_srcs;
		// it is ok to leave out flows null
		if (old.out_flows != null) {
			// New links start at this copy and point at the same destinations; each adds itself to
			// this copy's out flows. The links of old are left as they are.
			for (ControlLink flow: old.out_flows)
				new ControlLink(this, flow.getDest());
		}
		// the parent must insert this Operation and update flows as needed
	}
	
	/**
	 * Reads an operation from the given tokenizer.  An operation looks thus:
	 * opcode [d1 d2 = s1 s2 ? p1 p2 ] {hd = hs} extensions operand-extensions
	 * cflows ;
	 * @param tokenizer used for tokenizing operation
	 */
	private void parse(Tokenizer tokenizer) {
		// eat rejects any opcode that does not match OPCODE; group then holds the matched text
		// used for the lookup.
		tokenizer.eat(OPCODE); // make sure it is valid
		instruction = getModule().getMachine().getInstruction(tokenizer.group());
		tokenizer.eat(Tokenizer.LBRACK);
		// Dest operands are read until '='. Reading a dest operand consumes its tokens.
		while (!tokenizer.lookingAt(Tokenizer.EQ)) {
			RegOperand roperand = new RegOperand(this, tokenizer);
			dest_operands.add(roperand);
		}
		tokenizer.eat(Tokenizer.EQ);
		while (!tokenizer.lookingAt(Tokenizer.RBRACK) && 
				!tokenizer.lookingAt(Tokenizer.QUESTION)) {
			Operand operand = Operand.read(this, tokenizer);
			src_operands.add(operand);
		}
		// match consumes '?' only if it is present; predicates are optional.
		if (tokenizer.match(Tokenizer.QUESTION)) {
			while (!tokenizer.lookingAt(Tokenizer.RBRACK)) {
				RegOperand roperand = new RegOperand(this, tokenizer);
				pred_operands.add(roperand);
			}
		}
		tokenizer.eat(Tokenizer.RBRACK);
		// store counts of explicit dest and explicit srcs
		explicit_dests = dest_operands.size();
		explicit_srcs = src_operands.size();
		// optional hidden operands
		if (tokenizer.lookingAt(Tokenizer.LCURLY)) {
			tokenizer.eat(Tokenizer.LCURLY);
			// hidden dests
			while (!tokenizer.lookingAt(Tokenizer.EQ)) {
				RegOperand roperand = new RegOperand(this, tokenizer);
				dest_operands.add(roperand);
			}
			tokenizer.eat(Tokenizer.EQ);
			while (!tokenizer.lookingAt(Tokenizer.RCURLY)) {
				RegOperand roperand = new RegOperand(this, tokenizer);
				src_operands.add(roperand);
			}
			tokenizer.eat(Tokenizer.RCURLY);
		}
		readExtensions(tokenizer);
		readOperandExtensions(tokenizer);
		// read outgoing control flows if present
		while (!tokenizer.lookingAt(Tokenizer.SEMICOLON)) {
			// Links are read until ';'. The constructed ControlLink is not assigned here.
			new ControlLink(this, tokenizer);
		}
		tokenizer.eat(Tokenizer.SEMICOLON);		
	}
	
	/**
	 * Checks validity of operands with respect to instruction
	 */
	private void checkValidity() {
		// skip checks if this is a special instruction
		if (instruction.isSpecial())
			return;
		if (pred_operands.size()>1)
			throw new IRError("Operation "+getLabel()+" has more than one " +
					"predicates.");
		// Only explicit operands are checked against the instruction; hidden operands are never
		// counted or checked for conformance.
		if (explicit_dests != instruction.getDestNum())
			throw new IRError("Operation "+getLabel()+
					" has the wrong number of destination operands (" +
					explicit_dests+" instead of "+instruction.getDestNum()+")");
		else {
			for (int i=0; i<explicit_dests; i++) {
				OpKind opkind = instruction.getDest(i);
				Operand op = dest_operands.get(i);
				if (!opkind.conforms(op))
					throw new IRError("Operation "+getLabel()+
							": illegal destination operand "+i);
			}
		}
		if (explicit_srcs != instruction.getSrcNum())
			throw new IRError("Operation "+getLabel()+" has the wrong number " +
					"of source operands (" + explicit_srcs+" instead of "+
					instruction.getSrcNum()+")");
		else {
			for (int i=0; i<explicit_srcs; i++) {
				OpKind opkind = instruction.getSrc(i);
				Operand op = src_operands.get(i);
				if (!opkind.conforms(op))
					throw new IRError("Operation "+getLabel()+
							": illegal source operand "+i);
			}
		}
	}
	

	/* (non-Javadoc)
	 * @see Liberty.compiler.IO.PrettyPrintable#prettyPrint(Liberty.compiler.IO.PrettyPrinter)
	 */
	@Override
	public void prettyPrint(PrettyPrinter p) {
		// print the operation 
		p.print(getLabel().getString());
		p.print(":  ");
		p.print(instruction.getOpcode());
		p.print(" [");
		int dest_i = 0;
		int src_i = 0;
		boolean printed = false;
		// print only explicit dests and srcs (could be more hidden)
		for (dest_i=0; dest_i<explicit_dests; dest_i++) {
			if (printed) p.print(" ");
			printed=true;
			dest_operands.get(dest_i).prettyPrint(p);
		}
		// print equals separator
		p.print(" = "); printed=false;
		for (src_i=0; src_i<explicit_srcs; src_i++) {
			if (printed) p.print(" ");
			printed=true;
			src_operands.get(src_i).prettyPrint(p);
		}
		// print pred operands
		if (!pred_operands.isEmpty()) {
			p.print(" ? ");
			printed = false;
			for (RegOperand pred: pred_operands) {
				if (printed) p.print(" ");
				printed=true;
				pred.prettyPrint(p);
			}	
		}
		p.print("] ");
		// After the loops, dest_i and src_i equal the explicit counts. The {..} block is printed
		// only when some hidden operand exists, so an operation without hidden operands prints the
		// same way it was read.
		if (dest_i < dest_operands.size() || src_i < src_operands.size()) {
			p.print("{");
			printed = false;
			// print remainder of dests
			while (dest_i < dest_operands.size()) {
				if (printed) p.print(" ");
				printed=true;
				dest_operands.get(dest_i++).prettyPrint(p);
			}
			// print equals separator
			p.print(" = "); printed=false;
			while (src_i < src_operands.size()) {
				if (printed) p.print(" ");
				printed=true;
				src_operands.get(src_i++).prettyPrint(p);
			}
			p.print("} ");
		}
		printExtensions(p, true);
		printOperandExtensions(p);	
		printCFlows(p);
		p.println(" ;");
	}
	
	/**
	 * Scans "extension" tags for the operands and sets extensions for them.
	 * These tags start with px, dx, or sx and have been added so that the
	 * operands in operation can have extensions.  The tag scanning is
	 * completely different from the general extension scanning with regard
	 * to flexibility and supporting inheritance.  Here subclasses should not
	 * override this function.
	 * @param tokenizer the Operation extensions are built on
	 */
	protected final void readOperandExtensions(Tokenizer tokenizer) {
		// read in operand extensions if there are any
		while (tokenizer.lookingAt(Tokenizer.IDENT)) {
			tokenizer.eat(Tokenizer.IDENT);
			String operand = tokenizer.group();
			// The tag's first letter picks the list and the rest is an index into the whole list,
			// hidden operands included: "s2" means src_operands.get(2). A non-numeric index throws
			// NumberFormatException, and an index out of range throws IndexOutOfBoundsException.
			switch(operand.charAt(0)) {
				case 'd':
					// parse dest extensions
					dest_operands.get(Integer.parseInt(
							operand.substring(1))).readExtensions(tokenizer);
					break;
				case 'p':
					// parse pred extensions
					pred_operands.get(Integer.parseInt(
							operand.substring(1))).readExtensions(tokenizer);
					break;
				case 's':
					// parse src extensions
					src_operands.get(Integer.parseInt(
							operand.substring(1))).readExtensions(tokenizer);
					break;
				default:
					throw new IRError("Unknown operand type -- "+
									  operand.charAt(0));
			}
		}
	}
	
	/**
	 * Prints all extensions associated with operands, simple print which is 
	 * not very flexible.
	 * @param p the PrettyPrinter to print to
	 */
	protected final void printOperandExtensions(PrettyPrinter p) {
		// Tags are built from indices into the full lists, in the same p/d/s form that
		// readOperandExtensions parses, so printed extensions can be read back.
		p.addIndent();
		for (int i=0; i<pred_operands.size(); i++) {
			Operand o = pred_operands.get(i);
			if (o.containsExtensions()) {
				p.newLine();
				p.print("p"+i+" ");
				o.printExtensions(p, false);
			}
		}
		for (int i=0; i<dest_operands.size(); i++) {
			Operand o = dest_operands.get(i);
			if (o.containsExtensions()) {
				p.newLine();
				p.print("d"+i+" ");
				o.printExtensions(p, false);
			}			
		}
		for (int i=0; i<src_operands.size(); i++) {
			Operand o = src_operands.get(i);
			if (o.containsExtensions()) {
				p.newLine();
				p.print("s"+i+" ");
				o.printExtensions(p, false);
			}				
		}
		p.unIndent();
	}
	
	/**
	 * Prints all control flows associated with the operation, ONLY those which
	 * are explicitly listed on the operation as opposed to simply to the next
	 * operation.
	 * @param p PrettyPrinter to print to
	 * @return true when the outLinks is not empty
	 */
	protected final boolean printCFlows(PrettyPrinter p) {
		if (out_flows != null && !out_flows.isEmpty()) {
			p.addIndent();
			for (ControlLink flow: out_flows) {
				p.newLine();
				flow.prettyPrint(p);
			}
			p.unIndent();
			return true;
		}
		return false;
	}
	
	/**
	 * Add an explicitly listed control flow
	 * @param flow the ControlLink to add must belong to this Operation
	 */
	protected void addExplicitOutFlow(ControlLink flow) {
		// The list is created lazily; null stands for "no explicit out flows".
		if (out_flows == null) out_flows = new ArrayList<ControlLink>();
		out_flows.add(flow);
	}

	/**
	 * Remove a control flow, make sure the object belongs to the out flows
	 * @param flow the ControlLink to remove
	 */
	protected void removeExplicitOutFlow(ControlLink flow) {
		if (out_flows != null) {
			out_flows.remove(flow);
			// An emptied list is set back to null, so null stays the only form of "no flows".
			// remove() relies on this to end its loop.
			if (out_flows.isEmpty())
				out_flows = null;
		}
	}
	
	/** 
	 * Operation-specific remove. Breaks ControlLinks, removes this from its
	 * parent and undefines its label
	 */
	@Override
	public void remove() {
		// This loop ends only once out_flows is null, which happens only when
		// removeExplicitOutFlow empties the list. Each unlink must therefore lead to this
		// operation's link being removed.
		while(out_flows != null)
			out_flows.get(0).unlink();
		// Links are broken before the operation leaves its parent and before its label is
		// undefined.
		parent.removeChild(this);
		module.undefLabel(label);
	}
	
	/** 
	 * Returns all out links in a set.
	 * @return the set of explicitly listed control out links
	 */
	public Set<ControlLink> getOutLinks() {
		// Returns a new set each time. Changing it does not affect out_flows, and it keeps neither
		// order nor duplicates.
		if (out_flows == null) return new HashSet<ControlLink>();
		return new HashSet<ControlLink>(out_flows);
	}
	
	@Override
	public String getTypeString() {
		return "op";
	}
	
	/**
	 * @return the instruction enum for this operation
	 */
	public Instruction getInstruction() {
		return instruction;
	}
	
	/**
	 * @return the opcode of the instruction associated with this operation, 
	 *         shorthand for getInstruction().getOpcode()
	 */
	public String getOpcode() {
		return instruction.getOpcode();
	}

	/**
	 * Register contained in predicate operand must be in predicate class
	 * @param o predicate register operand to add
	 */
	public void addPredOperand(RegOperand o) {
		pred_operands.add(o);
	}
	
	/**
	 * Adds an explicit dest operand to the Operation.
	 * @param o dest register operand to add
	 */
	public void addDestOperand(RegOperand o) {
		// Inserting at index explicit_dests keeps explicit dests ahead of hidden ones. With 2
		// explicit and 1 hidden dest, the new operand lands at index 2, the hidden one moves to 3,
		// and explicit_dests becomes 3.
		dest_operands.add(explicit_dests, o);
		explicit_dests++;
	}
	
	/**
	 * Adds a source operand to the Operation.
	 * @param o operand to add
	 */
	public void addSrcOperand(Operand o) {
		// Same scheme as addDestOperand: the new source goes after the explicit sources and before
		// any hidden ones, so checkValidity and prettyPrint still see it as explicit.
		src_operands.add(explicit_srcs, o);
		explicit_srcs++;
	}
	
	/** 
	 * @return number of predicate operands (0 or 1)
	 */
	public int getNumPredOperands() {
		return pred_operands.size();
	}
	
	/** 
	 * @return number of dest operands (may be 0)
	 */
	public int getNumDestOperands() {
		return dest_operands.size();
	}
	
	/** 
	 * @return number of src operands (may be 0)
	 */
	public int getNumSrcOperands() {
		return src_operands.size();
	}
	
	/**
	 * @return the predicate operand list (0 or 1 element(s)) in a readonly
	 * fashion
	 */
	public List<RegOperand> getPredOperands() {
		// The view cannot be modified through it, but it shows later changes to the list.
		return Collections.unmodifiableList(pred_operands);
	}
	
	/**
	 * @return the dest operand list in a readonly fashion
	 */
	public List<RegOperand> getDestOperands() {
		return Collections.unmodifiableList(dest_operands);
	}
	
	/**
	 * @return the src operand list in a readonly fashion
	 */
	public List<Operand> getSrcOperands() {
		return Collections.unmodifiableList(src_operands);
	}
	
	/**
	 * @return the register src operands in the order that they occur
	 */
	public List<RegOperand> getRegSrcOperands() {
		// Non-register sources are skipped, so result indices do not match src_operands indices.
		ArrayList<RegOperand> result = new ArrayList<RegOperand>();
		for (Operand operand: src_operands)
			if (operand instanceof RegOperand) result.add((RegOperand) operand);
		return result;
	}
	
	/**
	 * Returns the dest operand at a particular index
	 * @param indx index to use in retrieving dest operand
	 * @return the RegiserOperand at the given index of the destination operand 
	 *         list; throws an exception if index is not within bounds
	 */	
	public RegOperand getDestOperand(int indx) {
		return dest_operands.get(indx);
	}

	/**
	 * @param indx index to use in retrieving source operand
	 * @return the Operand at the given index of the source operand list;
	 *         throws an exception if index is not within bounds
	 */
	public Operand getSrcOperand(int indx) {
		return src_operands.get(indx);
	}

	/**
	 * Retrives predicate register operand at a given index.  Should always be
	 * index 0 but requires the operand not be null.
	 * @param indx index to use in retrieving predicate operand
	 * @return the predicate RegisterOperand at the given index of the 
	 *         predicate operand list; throws an exception if index is not 
	 *         within bounds or if operand does not exist
	 */
	public RegOperand getPredOperand(int indx) {
		return pred_operands.get(indx);
	}
	
	/**
	 * @param o query operand to compare
	 * @return true if the given Operand is contained within the pred_operand
	 *         list
	 */
	public boolean containsPredOperand(RegOperand o) {
		return pred_operands.contains(o);
	}

	/**
	 * @param o query operand to compare
	 * @return true if the given Operand is contained within the dest_operand
	 *         list
	 */	
	public boolean containsDestOperand(RegOperand o) {
		return dest_operands.contains(o);
	}

	/**
	 * Compares object identity to find equivalence, returns true if contained.
	 * @param o operand to find within src_operand list
	 * @return true if the given Operand is contained within the src_operand
	 *         list
	 */	
	public boolean containsSrcOperand(Operand o) {
		return src_operands.contains(o);
	}
	
	/**
	 * Compares object identity to find equivalence, returns the index
	 * @param o operand to find within pred_operand list
	 * @return the index of the given Operand within the pred_operand list,
	 *         if it is not contained in the list -1 will be returned
	 */
	
	public int indexOfPredOperand(Operand o) {
		return pred_operands.indexOf(o);
	}
	
	/**
	 * Compares object identity to find equivalence, returns the index
	 * @param o operand to find within dest_operand list
	 * @return the index of the given Operand within the dest_operand list,
	 *         if it is not contained in the list -1 will be returned
	 */
	public int indexOfDestOperand(Operand o) {
		return dest_operands.indexOf(o);
	}

	/**
	 * Compares object identity to find equivalence, returns the index
	 * @param o operand to find within src_operand list
	 * @return the index of the given Operand within the src_operand list, if it
	 *         is not contained in the list -1 will be returned
	 */
	public int indexOfSrcOperand(Operand o) {
		return src_operands.indexOf(o);
	}
	
	/**
	 * Removes an destination operand.  The operand will be removed based
	 * according to object identity (i.e. the exact object must be in the list
	 * or no action will be taken that is the operand must be .equals
	 * as opposed to .compareTo)
	 * @param operand to remove
	 */
	public void removeDestOperand(RegOperand operand) {
		int index = dest_operands.indexOf(operand);
		// The explicit count drops only when the operand sits in the explicit prefix; removing a
		// hidden operand leaves it unchanged. indexOf and remove both act on the first equal
		// element, so with duplicates the count and the removal agree.
		if (index >= 0 && index < explicit_dests) explicit_dests--;
		dest_operands.remove(operand);
	}
	
	/**
	 * Removes destination operands.
	 * @param operands list of operands to remove
	 */
	public void removeDestOperands(Collection<RegOperand> operands) {
		for (RegOperand operand: operands) { 
			removeDestOperand(operand);
		}
	}
	
	/**
	 * Removes an source operand.  The operand will be removed based
	 * according to object identity (i.e. the exact object must be in the list
	 * or no action will be taken that is the operand must be .equals
	 * as opposed to .compareTo)
	 * @param operand to remove
	 */
	public void removeSrcOperand(Operand operand) {
		int index = src_operands.indexOf(operand);
		// Same rule as removeDestOperand: only removing from the explicit prefix shrinks
		// explicit_srcs.
		if (index >= 0 && index < explicit_srcs) explicit_srcs--;
		src_operands.remove(operand);
	}	

	/**
	 * Removes source operands.
	 * @param operands list of operands to remove
	 */
	public void removeSrcOperands(Collection<Operand> operands) {
		for (Operand operand: operands) { 
			removeSrcOperand(operand);
		}
	}
	
	/**
	 * Sets the dest operand list index to a new RegisterOperand.  It works so
	 * that destOperand only needs to be used in retrieval.
	 * @param indx index to use in setting destination operand
	 * @param operand new destination operand
	 */
	public void setDestOperand(int indx, RegOperand operand) {
		dest_operands.set(indx, operand);
	}

	/**
	 * Sets the src operand list index to a new Operand.  It works so that only
	 * srcOperand needs to be used in retrieval.
	 * @param indx index to use in setting source operand
	 * @param operand new source operand
	 */
	public void setSrcOperand(int indx, Operand operand) {
		src_operands.set(indx, operand);
	}
	
	/**
	 * Replaces oldOperand with newOperand, returns true if successful
	 * @param oldOperand to replace in dest_operands
	 * @param newOperand to replace oldOperand
	 * @return true if oldOperand was in list and replaced by newOperand
	 */
	public boolean replaceDestOperand(RegOperand oldOperand, 
									  RegOperand newOperand) {
		int index = dest_operands.indexOf(oldOperand);
		if (index == -1) return false;
		// Replacement keeps the index, so the new operand stays explicit or hidden like the one it
		// replaces and the counts need no change.
		dest_operands.set(index, newOperand);
		return true;
	}
	
	/**
	 * Replaces oldOperand with newOperand, returns true if successful
	 * @param oldOperand to replace in src_operands
	 * @param newOperand to replace oldOperand
	 * @return true if oldOperand was in list and replaced by newOperand
	 */
	public boolean replaceSrcOperand(Operand oldOperand, Operand newOperand) {
		int index = src_operands.indexOf(oldOperand);
		if (index == -1) return false;
		// Only the first matching source is replaced; later duplicates keep the old operand.
		src_operands.set(index, newOperand);
		return true;
	}

	/**
	 * Given an OpKind, which does not contain the direct operand object
	 * but rather an index to it, it will return the operand object.
	 * @param opkind OpKind containing an index
	 * @return the operand RegisterOperand or Operand where the OpKind
	 *         points to
	 */
	public Operand toOperand(OpKind opkind) {
		// An OpKind's index refers to its own instruction's operand slots, so one from another
		// instruction is rejected. Predicate is tested first, then dest, and anything else is
		// taken as a source.
		if (opkind.getInstruction() != instruction) 
			throw new IRError("invalid translation from OpKind to Operand");
		if (opkind.isPred()) return pred_operands.get(opkind.getIndex());
		else if (opkind.isDest()) return dest_operands.get(opkind.getIndex());
		else return src_operands.get(opkind.getIndex());
	}

	@Override
	@SuppressWarnings("unchecked")
	/* (non-Javadoc)
	 * @see Liberty.compiler.IR.Code#getInEdges(java.lang.Class)
	 */
	public <Kind extends Code> Set<ControlEdge<Kind>> 
	getInEdges(Class<Kind> type) {
		// we only care about edges if it is a specific operation
		// this relies on the fact that the only children allowed are op
		// otherwise (if the child is something other than an operation) 
		// we go the parent and figure it out
		if (type.equals(Operation.class) && getPrevious() != null) {
			// very simple, you have one and only one inEdge, add it
			HashSet<ControlEdge<Kind>> result = new HashSet<ControlEdge<Kind>>();
			result.add(new ControlEdge<Kind>(type.cast(getPrevious()), 
							 				 type.cast(this),
							 				 null));
			return result;
		}
		else {
			// we have to search through the parent control block to satisfy
			if (getParent() == null)
				throw new IRError("Operation "+getLabel()+" has no parent, " +
						"cannot find inflows");
			// Every requested type other than Operation is also answered by the ControlBlock
			// ancestor.
			return getAncestor(ControlBlock.class).getInEdges(type);
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	/* (non-Javadoc)
	 * @see Liberty.compiler.IR.Code#getOutEdges(java.lang.Class)
	 */
	public <Kind extends Code> Set<ControlEdge<Kind>> 
	getOutEdges(Class<Kind> type) {
		// we only care about edges if it is a specific operation
		// this relies on the fact that the only children allowed are op
		if (type.equals(Operation.class)) {
			HashSet<ControlEdge<Kind>> result = new HashSet<ControlEdge<Kind>>();
			// first handle explicit out flows (branches and what not)
			if (out_flows != null)
				for (ControlLink flow: out_flows)
					// anything pointing to a cb should point to first operation
					result.add(new ControlEdge<Kind>(type.cast(this),
							type.cast(
							  flow.getDest().getFirstDescendant(Operation.class)
							  ),
							 flow)							   
							   );
			// now, if we are falling through into the next operation add it
			if (getNext() != null) 
				result.add(new ControlEdge<Kind>(type.cast(this),
												 type.cast(getNext()),
												 null));
			return result;
		}
		else {
			if (getParent() == null)
				throw new IRError("Operation "+getLabel()+" has no parent, " +
						"cannot find inflows");
			else {
				// Types other than Operation are answered by the parent.
				return getParent().getOutEdges(type);
			}
		}
	}

}
