/*
 * A Region is a code container whose children list always begins with its entry blocks, then its
 * exit blocks, then the body code. Many methods compute the body's start index as entries.size() +
 * exits.size(), so the boundary prefix must only change through
 * addEntry/addExit/removeEntry/removeExit. Parsing follows the grammar order: entries and exits
 * declarations, extensions, a boundary block checked against those declarations, then the body.
 * Eviction writes only the body to a file, disconnects the boundary blocks and drops the body from
 * memory. reread parses the body back from that file and reconnects the boundary blocks. The
 * region registers itself with its module on construction and unregisters in remove.
 */
package Liberty.compiler.IR;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
	This class represents a refillable region that can be written to disk, and brought back into existence.<br>
	<BR> REGION_DECL ::= entries LABEL_LIST; exits LABEL_LIST; boundary { CODE_LIST } body { CODE_LIST } <br>
 */
public class Region extends CodeContainer {
	/**
	 * Keyword patterns for the REGION_DECL grammar.
	 */
	private static Pattern ENTRIES = Pattern.compile("entries");
	private static Pattern EXITS = Pattern.compile("exits");
	private static Pattern BOUNDARY = Pattern.compile("boundary");
	private static Pattern BODY = Pattern.compile("body");
	/**
	 * False between evict and reread; reread refuses to run while this is true.
	 */
	private boolean in_memory = true;
	/**
	 * These lists mirror, in order, the leading children of the container.
	 */
	private ArrayList<EntryBlock> entries;
	private ArrayList<ExitBlock> exits;
	/**
	 * Null until the first evict; reread first rejects in-memory regions, so it never reaches a
	 * null value from a region that was never evicted.
	 */
	private File last_dump;
	/**
	 * Tracks the highest label number seen, starting at 1; newEntryName increments before use, so
	 * after adding an entry numbered 5 the next generated name ends in .6.
	 */
	private int entry_ctr;
	private int exit_ctr;

	public Region(Module module, String label) {
		super(module, label);
		entries = new ArrayList<EntryBlock>();
		exits = new ArrayList<ExitBlock>();
		last_dump = null; //set upon eviction
		entry_ctr = 1;
		exit_ctr = 1;
		// Registered with the module before any parsing happens in the tokenizer constructor.
		module.addRegion(this);
	}

	public Region(Module module, String label, Tokenizer tokenizer) {
		this(module, label);

		// The reads must stay in this order, matching the order prettyPrint writes them.
		Set<Label> entry_labels = readEntriesDecl(tokenizer);
		Set<Label> exit_labels = readExitsDecl(tokenizer);

		readExtensions(tokenizer);

		readBoundary(tokenizer, entry_labels, exit_labels);

		readBody(tokenizer);
	}

	public Region create(String label) {
		return new Region(getModule(), label);
	}

	//entries LABEL_LIST;
	private Set<Label> readEntriesDecl(Tokenizer tokenizer) {
		// A label listed twice collapses into one set element, so only one boundary block can
		// later match it.
		HashSet<Label> entry_labels = new HashSet<Label>();

		tokenizer.eat(ENTRIES);
		boolean first = true;
		// An empty list such as "entries ;" skips the loop; commas are required between labels but
		// not before the first.
		while(!tokenizer.lookingAt(Tokenizer.SEMICOLON)) {
			if(!first) tokenizer.eat(Tokenizer.COMMA);
			first = false;

			tokenizer.eat(Tokenizer.LABEL);
			String label_string = tokenizer.group();
			Label label = module.getLabel(label_string);
			entry_labels.add(label);
		}
		tokenizer.eat(Tokenizer.SEMICOLON);

		return entry_labels;
	}

	// exits LABEL_LIST;
	private Set<Label> readExitsDecl(Tokenizer tokenizer) {
		HashSet<Label> exit_labels = new HashSet<Label>();

		tokenizer.eat(EXITS);
		boolean first = true;
		while(!tokenizer.lookingAt(Tokenizer.SEMICOLON)) {
			if(!first) tokenizer.eat(Tokenizer.COMMA);
			first = false;

			tokenizer.eat(Tokenizer.LABEL);
			String label_string = tokenizer.group();
			Label label = module.getLabel(label_string);
			exit_labels.add(label);
		}
		tokenizer.eat(Tokenizer.SEMICOLON);

		return exit_labels;
	}

	// boundary { CODE_LIST }
	private void readBoundary(Tokenizer tokenizer,
	                          Set<Label> entry_labels,
	                          Set<Label> exit_labels) {
		tokenizer.eat(BOUNDARY);
		tokenizer.eat(Tokenizer.LCURLY);

		while(!tokenizer.lookingAt(Tokenizer.RCURLY)) {
			Code code = Code.read(module, tokenizer);

			if(code instanceof EntryBlock) {
				EntryBlock entry = (EntryBlock) code;
				Label entry_label = entry.getLabel();
				// Removing the label both validates the block and consumes it, so a second block
				// with the same label fails here.
				if(!entry_labels.remove(entry_label))
					throw new IRError("Entry block "+entry_label+" appears in"
							+" the boundary of region "+label+
							" but not in the entries declaration");
				addEntry(entry);

			} else if(code instanceof ExitBlock) {
				ExitBlock exit = (ExitBlock) code;
				Label exit_label = exit.getLabel();
				if(!exit_labels.remove(exit_label))
					throw new IRError("Exit block "+exit_label+" appears in"
							+" the boundary of region "+label+
							" but not in the exits declaration");
				addExit(exit);

			} else
				throw new IRError("item "+code.getLabel()+" appears in"
						+" the boundary block of region "+label+" but"
						+" is not an entry or exit block");
		}
		tokenizer.eat(Tokenizer.RCURLY);

		// Any declared label left over had no matching block; only the first leftover is named in
		// the error.
		if(!entry_labels.isEmpty())
			throw new IRError("declared entry block "+entry_labels.iterator().next()+
					" appears in the entries declaration but not in the"
					+" boundary block of region "+label);
		if(!exit_labels.isEmpty())
			throw new IRError("declared exit block "+exit_labels.iterator().next()+
					" appears in the exits declaration but not in the"
					+" boundary block of region "+label);
	}


	// body { CODE_LIST }
	private void readBody(Tokenizer tokenizer) {
		// The file written by evict begins with "body {", so reread can reuse this method
		// directly.
		tokenizer.eat(BODY);

		//parse children
		super.readChildren(tokenizer);
	}

	private void printBoundary(PrettyPrinter p) {
		p.println("boundary {");

		p.addIndent();

		for(EntryBlock entry : entries)
			entry.prettyPrint(p);

		for(ExitBlock exit : exits)
			exit.prettyPrint(p);

		p.unIndent();

		p.println("}");
	}

	private void printBody(PrettyPrinter p) {
		p.println("body {");

		p.addIndent();

		// Skips the boundary prefix: with 2 entries and 1 exit, indexes 0–2 are boundary blocks
		// and the body prints from index 3.
		final int start = entries.size() + exits.size();
		final int max = children.size();
		for(int i = start; i < max; i++) {
			Code code = children.get(i);
			code.prettyPrint(p);
		}

		p.unIndent();

		p.println("}");
	}

	public String getTypeString() {
		return "region";
	}

	public List<EntryBlock> getEntries() {
		return Collections.unmodifiableList(entries);
	}

	public List<ExitBlock> getExits() {
		return Collections.unmodifiableList(exits);
	}

	public void addEntry(EntryBlock entryb) {
		// Inserting at entries.size() places the entry after the existing entries but before every
		// exit and body child.
		final int index = entries.size();
		super.insertChildAt(entryb, index);
		entries.add(entryb);
		// Keeps entry_ctr at least as large as any existing entry number, so generated names do
		// not reuse a number.
		entry_ctr = Math.max(entry_ctr,entryb.getLabel().getNumber());
	}

	public void removeEntry(EntryBlock entryb) {
		// Goes to the superclass because this class's removeChild rejects boundary blocks.
		super.removeChild(entryb);
		entries.remove(entryb);
	}

	public void addExit(ExitBlock exitb) {
		// The end of the exit section, directly before the first body child.
		final int index = entries.size() + exits.size();
		super.insertChildAt(exitb, index);
		exits.add(exitb);
		exit_ctr = Math.max(exit_ctr,exitb.getLabel().getNumber());
	}

	public void removeExit(ExitBlock exitb) {
		if(!exits.contains(exitb))
			throw new IRError("Attempt to remove nonexistent exit "+exitb.getLabel().getString()+
					" from region "+getLabel().getString());
		else {
			super.removeChild(exitb);
			exits.remove(exitb);
		}
	}

	/**
	 * Boundary blocks may enter only through addEntry/addExit, and no body code may land inside
	 * the boundary prefix.
	 */
	public void insertChildAt(Code code, int index) {
		if((code instanceof EntryBlock || code instanceof ExitBlock))
			throw new IRError("Cannot insert entry/exit block "
					+code.getLabel()+" to the body of region "+getLabel());

		if(index < entries.size() + exits.size())
			throw new IRError("Internal error: Attempt to insert child "+
					code.getLabel()+" to the boundary of region "+getLabel()+
					" through region.insertChildAt");

		super.insertChildAt(code, index);
	}
	/** inserts member after the entry & exit blocks. **/
	public void prependChild(Code member) {
		// Index of the first body slot, so the member becomes the body's first child.
		final int index = entries.size() + exits.size();
		super.insertChildAt(member, index);
	}

	public void removeChild(Code child) {
		if((child instanceof EntryBlock || child instanceof ExitBlock))
			throw new IRError("Attempt to remove entry/exit block "
					+child.getLabel()+" from region "
					+getLabel()+" using removeChild.  Use "
					+"removeEntry/Exit instead.");

		// After removal, each later child's index is renumbered from the removed slot: removing
		// the child at 4 of 6 turns the old index 5 into 4.
		if(!children.remove(child))
			throw new IRError("attempt to remove nonexistent child "
					+child.getLabel()+" from container "
					+getLabel());

		child.parent = null;

		for(int i = child.index; i < children.size(); i++) {
			Code c = children.get(i);
			c.index = i;
		}
		child.index = -1;
	}

	/**
	 * removeChild refuses boundary blocks, so each is emptied and taken out through
	 * removeEntry/removeExit first; the module then drops this region from its list.
	 */
	public void remove() {
		// Boundary blocks lead the children list, so the first child is always the next entry or
		// exit until both lists are empty.
		while(entries.size() + exits.size() > 0) {
			ControlBlock b = (ControlBlock) getFirstChild();
			while(b.numChildren() > 0) b.getFirstChild().remove();
			if(b instanceof EntryBlock) removeEntry((EntryBlock) b);
			else removeExit((ExitBlock) b);
			// The boundary block's label is released so the module no longer resolves it.
			module.undefLabel(b.getLabel());
		}
		super.remove();
		module.removeRegion(this);
	}

	public void prettyPrint(PrettyPrinter p) {
		getLabel().prettyPrint(p);
		p.println(":");

		p.addIndent();

		p.print("entries ");
		boolean printed = false;
		for(EntryBlock entry : entries) {
			if(printed) p.print(", ");
			printed = true;

			entry.getLabel().prettyPrint(p);
		}
		p.println(";");

		p.print("exits ");
		printed = false;
		for(ExitBlock exit : exits) {
			if(printed) p.print(", ");
			printed = true;

			exit.getLabel().prettyPrint(p);
		}
		p.println(";");

		// Extensions sit between the exits list and the boundary, matching the constructor's read
		// order.
		printExtensions(p, true);

		printBoundary(p);
		printBody(p);

		p.unIndent();
	}

	public void evict(File output) {
		PrettyPrinter p = new PrettyPrinter(output);

		// Only the body is written; the boundary blocks stay in memory and are never part of the
		// dump.
		printBody(p);

		p.close();

		last_dump = output;

		// Boundary blocks are disconnected before the body is dropped, and reread reconnects them
		// after parsing.
		for(EntryBlock e : entries) e.disconnect();
		for(ExitBlock e : exits) e.disconnect();

		// drop every body child, keeping only the boundary blocks
		final int boundary_size = entries.size() + exits.size();
		// Removing from the end leaves the boundary prefix intact and needs no renumbering of
		// later children.
		while(children.size() > boundary_size) {
			Code code = getLastChild();
			code.fold();
			removeChild(code);
		}

		in_memory = false;
	}

	public void evict(String output_filename) {
		evict(new File(Module.default_output_dir, output_filename));
	}

	/**
	 * <p>Default eviction filename.  Constructs a filename
	 * by replacing ':' in the region's label with '.', and
	 * appending ".x".</p>
	 */
	public void evict() {
		// For example, a label string "region:main" becomes the file name "region.main.x" in the
		// module's default output directory.
		evict(label.getString().replace(':','.')+".x");
	}

	public void reread() {
		if(inMemory())
			throw new IRError("Region "+getLabel()+" is already in memory");
		// Fails if the dump file was deleted after eviction.
		if(!last_dump.exists())
			throw new IRError("Dump file "+last_dump
					+" for region "
					+getLabel()+" has disappeared");

		// Parses the body back in from the last dump file.
		Tokenizer tokenizer = new Tokenizer(Collections.singletonList(last_dump));

		readBody(tokenizer);

		for(EntryBlock e : entries) e.reconnect();
		for(ExitBlock e : exits) e.reconnect();

		in_memory = true;
	}

	public boolean inMemory() {
		return in_memory;
	}

	public void ensureInMemory() {
		if(!inMemory()) reread();
	}

	public <Kind extends Code> Set<ControlEdge<Kind>> getInEdges(Class<Kind> type) {
		HashSet<ControlEdge<Kind>> result = new HashSet<ControlEdge<Kind>>();

		// Collects links entering each entry block, with both ends mapped to their enclosing code
		// of the requested kind.
		for(EntryBlock entry : entries) {
			for(ControlLink flow : entry.getInLinks()) {
				result.add(new ControlEdge<Kind>(flow.getSource().getEquivTarget(type),
				                                 flow.getDest().getEquivTarget(type),
				                                 flow));
			}
		}

		return result;
	}

	public <Kind extends Code> Set<ControlEdge<Kind>> getOutEdges(Class<Kind> type) {
		HashSet<ControlEdge<Kind>> result = new HashSet<ControlEdge<Kind>>();

		for(ExitBlock exit : exits) {
			// Out edges come from operations nested inside the exit blocks, not from links on the
			// exit blocks themselves.
			for(Operation oper : exit.getDescendants(Operation.class)) {
				for(ControlLink flow : oper.getOutLinks()) {
					result.add(new ControlEdge<Kind>(flow.getSource().getEquivTarget(type),
					                                 flow.getDest().getEquivTarget(type),
					                                 flow));
				}
			}
		}

		return result;
	}

	/**
	 * Pre-increments the counter, so each call yields a fresh number after the highest seen.
	 */
	protected String newEntryName() { entry_ctr++; return "rentry:"+label.suffix()+'.'+entry_ctr;}
	protected String newExitName() { exit_ctr++; return "rexit:"+label.suffix()+'.'+exit_ctr;}
}
