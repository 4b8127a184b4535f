package Liberty.compiler.IR;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A Procedure is a CodeContainer similar to a ControlBlock, with an entry
 * ControlBlock and a set of exit ControlBlocks.
 */
public class Procedure extends CodeContainer {
	private static Pattern ENTRY = Pattern.compile("entry");
	private static Pattern EXITS = Pattern.compile("exits");	
	/// Entry block for CodeContainer, must be within children list
	private ControlBlock entry = null;
	/// Exit blocks for CodeContainer must exist within children list
	private HashSet<ControlBlock> exits = new HashSet<ControlBlock>();
	
	/**
	 * Constructs a basic procedure
	 * @param module parent
	 * @param label of procedure
	 */
	public Procedure(Module module, String label) {
		super(module, label);
	}
	
	/**
	 * Reads an entire procedure, entry and all
	 * @param module to read procedure into
	 * @param tokenizer to parse label from
	 */
	public Procedure(Module module, String label, Tokenizer tokenizer) {
		this(module, label);
		// we read in this way, now strict on what is allowed
		readEntry(tokenizer);
		readExits(tokenizer);
		readExtensions(tokenizer);
		readChildren(tokenizer);
	}
	
	@Override
	public Procedure create(String label) {
		return new Procedure(getModule(), label);
	}
	
	/**
	 * Read the entry point for a procedure, will use watch to update if not
	 * defined.
	 * @param tokenizer to parse control block label
	 */
	private void readEntry(Tokenizer tokenizer) {
		tokenizer.eat(ENTRY);
		tokenizer.eat(Tokenizer.LABEL);
		String label_string = tokenizer.group();
		Label label = module.getLabel(label_string);
		// The label may not be defined yet; the watcher sets the entry once code is defined under
		// it.
		label.addWatcher(new EntryWatcher());
		tokenizer.eat(Tokenizer.SEMICOLON);
	}
	
	/**
	 * Watches for a given label that is not yet defined and updates the
	 * entry point for a procedure upon definition
	 */
	private class EntryWatcher implements Label.Watcher {
		@Override
		public void defined(Code code) {
			try {
				// A label defined as anything other than a ControlBlock becomes an IRError naming
				// that label and this procedure.
				ControlBlock cb = (ControlBlock) code;
				Procedure.this.setEntry(cb);
			}
			catch (ClassCastException e) {
				throw new IRError("Attempt to set non-cb entry " + 
						code.getLabel().getString() + " to procedure " +
						Procedure.this.getLabel().getString());
			}
		}
	}	
	
	/**
	 * Read exit points for a procedure, will use watch to update if not
	 * defined.
	 * @param tokenizer to parse control block labels
	 */
	private void readExits(Tokenizer tokenizer) {
		tokenizer.eat(EXITS);
		boolean first = true;
		// Labels are separated by commas, with no comma before the first one. "exits ;" gives an
		// empty exit set.
		while (!tokenizer.lookingAt(Tokenizer.SEMICOLON)) {
			if (!first)
				tokenizer.eat(Tokenizer.COMMA);
			first=false;
			tokenizer.eat(Tokenizer.LABEL);
			String label_string = tokenizer.group();
			Label label = module.getLabel(label_string);
			// Each listed label gets its own watcher, so a label listed twice leads to a second
			// addExit for the same block.
			label.addWatcher(new ExitWatcher());
		}
		tokenizer.eat(Tokenizer.SEMICOLON);
	}
	
	/**
	 * Watches for a given label that is not yet defined and updates the
	 * exit point for a procedure upon definition.
	 */
	private class ExitWatcher implements Label.Watcher {
		@Override
		public void defined(Code code) {
			try {
				ControlBlock cb = (ControlBlock) code;
				Procedure.this.addExit(cb);
			}
			catch (ClassCastException e) {
				throw new IRError("Attempt to set non-cb exit " + 
						code.getLabel().getString() + " to procedure " +
						Procedure.this.getLabel().getString());
			}
		}
	}

	/**
	 * Mark the entry ControlBlock for this procedure
	 * @param entryb the ControlBlock containing the entry point
	 */
	public void setEntry(ControlBlock entryb) {
		entry = entryb;
	}
	
	/**
	 * Add an exit ControlBlock for this procedure
	 * @param exitb the ControlBlock containing an exit
	 */
	public void addExit(ControlBlock exitb) {
		// A duplicate exit is an error rather than being ignored.
		if (exits.contains(exitb))
			throw new IRError("Attempt to add exit "+
					exitb.getLabel().getString()+" twice in procedure "+
					getLabel().getString());
		exits.add(exitb);
	}
	
	/**
	 * Remove an exit ControlBlock for this procedure
	 * @param exitb the ControlBlock containing an exit, cb should already be
	 *              an exit
	 */
	public void removeExit(ControlBlock exitb) {
		// Removing a block that is not an exit is an error.
		if (!exits.contains(exitb))
			throw new IRError("Attempt to remove nonexistent exit "+
					exitb.getLabel().getString()+" from procedure " +
					getLabel().getString());
		exits.remove(exitb);
	}	
	
	/**
	 * @return entry ControlBlock for this CodeContainer
	 */
	public ControlBlock getEntry() {
		return entry;
	}

	/**
	 * @return a HashSet of the ControlBlocks which are exits for this
	 * CodeContainer
	 */
	public HashSet<ControlBlock> getExits() {
		// Returns a copy; changes to it do not affect the procedure's exits.
		return new HashSet<ControlBlock>(exits);
	}
	
	/**
	 * Folding a procedure is not a valid operation
	 */
	@Override
	void fold() {
		// throw an exception telling user is invalid to do this
		throw new IRError("Cannot fold " + getLabel());
	}
	
	@Override
	public String getTypeString() {
		return "proc";
	}

	@Override
	public void prettyPrint(PrettyPrinter p) {
		getLabel().prettyPrint(p);
		p.println(":"); p.addIndent();
		// entry must be set before printing; if it is still null, this throws
		// NullPointerException.
		p.print("entry "); entry.getLabel().prettyPrint(p); p.println(";");
		p.print("exits "); 
		boolean printed = false;
		// exits is a HashSet, so exits are printed in no fixed order.
		for (ControlBlock exit: exits) {
			if (printed) p.print(", ");
			printed = true;
			exit.getLabel().prettyPrint(p);
		}
		p.println(";");
		printExtensions(p, true);
		printChildren(p);
		p.unIndent(); p.newLine();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	/* (non-Javadoc)
	 * @see Liberty.compiler.IR.Code#getInEdges(java.lang.Class)
	 */
	public <Kind extends Code> Set<ControlEdge<Kind>> 
		getInEdges(Class<Kind> type) {
		HashSet<ControlEdge<Kind>> result =new HashSet<ControlEdge<Kind>>();
		// inflows are control inlinks to the first control block of the CodeContainer
		for (ControlLink flow: getFirstDescendant(ControlBlock.class).
				getInLinks()) {
			result.add(new ControlEdge<Kind>(
					flow.getSource().getEquivTarget(type),
					flow.getDest().getEquivTarget(type),
					flow
					));
		}
		return result;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	/* (non-Javadoc)
	 * @see Liberty.compiler.IR.Code#getOutEdges(java.lang.Class)
	 */
	public <Kind extends Code> Set<ControlEdge<Kind>> 
		getOutEdges(Class<Kind> type) {
		HashSet<ControlEdge<Kind>> result = new HashSet<ControlEdge<Kind>>();
		// outflows are control outlinks from the last control block of the CodeContainer
		for (Operation oper: getLastDescendant(ControlBlock.class).
				getDescendants(Operation.class)) {
			for (ControlLink flow: oper.getOutLinks()) {
				result.add(new ControlEdge<Kind>(
						flow.getSource().getEquivTarget(type),
						flow.getDest().getEquivTarget(type),
						flow
						));				
			}
		}
		return result;
	}
}
