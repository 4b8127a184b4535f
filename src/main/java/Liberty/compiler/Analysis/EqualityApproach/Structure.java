package Liberty.compiler.Analysis.EqualityApproach;

import Liberty.compiler.Analysis.AnalysisError;
import Liberty.compiler.IR.Label;
import Liberty.compiler.IR.Operation;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Represents a set of semantically related data structure instances,
 * or a global pointer.
 *
 */

public class Structure {
	// a Structure instance represents either a malloc'd structure,
	// or a global pointer.
	private final HashSet<Operation> mallocs = new HashSet<Operation>();
	private final HashSet<Label> globalPointers = new HashSet<Label>();
	/**
	 * 0 means the length is unknown; a Structure built from a global pointer starts at 0.
	 * lengthIsFinal marks a length taken from a constant malloc size.
	 */
	private int length = 0;
	private boolean lengthIsFinal = false;

	/**
	 * Values may be null; a null entry counts as unknown and setField overwrites it. Every
	 * accessor checks the [0, length) bound before touching this map; getField and setField take a
	 * length of 0 (unknown) as no upper bound.
	 */
	final HashMap<Integer, PointerType> knownFields =
		new HashMap<Integer,PointerType>();
	final HashSet<PointerType> references = new HashSet<PointerType>();

	/**
	 * Creates a new Structure of a given length, initiated from a
	 * given malloc call.
	 */
	public Structure(Operation initialMalloc, int length) {
		this.mallocs.add(initialMalloc);
		this.length = length;
		this.lengthIsFinal = true;
	}

	/** Creates a new Structure for a given global pointer. */
	public Structure(Label pointer) {
		this.globalPointers.add(pointer);
	}

	public String toString() {
		String result = "<" + length + " : ";
		Iterator<Operation> mallocIter = mallocs.iterator();
		while (mallocIter.hasNext()) {
			result += mallocIter.next().getLabel().toString();
			if (mallocIter.hasNext())
				result += ", ";
		}
		return result + ">";
	}

	/** Returns a String describing this structure. */
	public String toSummary() {
		String result = toString() + " {\n";
		Iterator<Integer> fieldIter = knownFields.keySet().iterator();
		while (fieldIter.hasNext()) {
			Integer offset = fieldIter.next();
			result += "    " + offset + " -- ";
			if (knownFields.get(offset) != null)
				result += knownFields.get(offset);
			result += "\n";
		}
		result += "}\n";
		return result;
	}

	/**
	 * Returns the set of malloc instructions associated with
	 * this Structure.
	 */
	public Set<Operation> getMallocs() {
		return Collections.unmodifiableSet(mallocs);
	}

	/**
	 *  Adds a set of malloc instructions to the set of
	 * mallocs associated with this Structure.
	 */
	public void addMallocs(Set<Operation> newMallocs) {
		this.mallocs.addAll(newMallocs);
	}

	/**
	 * Returns the set of global pointers associated with
	 * this Structure.
	 */
	public Set<Label> getGlobalPointers() {
		return Collections.unmodifiableSet(globalPointers);
	}

	/**
	 * Adds a set of global pointers to the set of
	 * pointers associated with this Structure.
	 */
	public void addGlobalPointers(Set<Label> pointers) {
		this.globalPointers.addAll(pointers);
	}

	/**
	 * Returns the size of the strucutre. If the
	 * length is not known, return 0.
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Allowed only while the length is still 0 and not final, so a second call throws. This does
	 * not make the length final.
	 */
	public void setLengthUpperBound(int length) {
		if (lengthIsFinal)
			throw new AnalysisError("Cannot set length upper-bound of a structure whose length is already final");
		if (this.length != 0)
			throw new AnalysisError("Structure already has a length upperbound");
		this.length = length;
	}

	public boolean isLengthFinal() {
		return lengthIsFinal;
	}

	public void makeLengthFinal() {
		lengthIsFinal = true;
	}

	/**
	 * Returns an iterator over the fields whose type is known.
	 */
	public Iterator<? extends Map.Entry<Integer, PointerType>> knownFieldIterator() {
		return knownFields.entrySet().iterator();
	}

	/**
	 * Returns true if the type of the given field is known.
	 */
	public boolean containsField(int offset) {
		if (offset < 0 || offset >= length) {
			throw new AnalysisError("Structure offset out of boundary:\n    offset : "
					+ offset + ", size : " + (length - 1));
		}
		return knownFields.containsKey(new Integer(offset));
	}

	/**
	 * Returns the type of a field.
	 * Return null if the type has not been resolved. Does not throw an
	 * exception if no type was associated to the field.
	 */
	public PointerType getField(int offset) {
		// With length 0 (unknown) only negative offsets are out of bounds.
		if (offset < 0 || (length != 0 && offset >= length)) {
			throw new AnalysisError("Structure offset out of boundary:\n    offset : "
					+ offset + ", size : " + (length - 1));
		}
		return knownFields.get(new Integer(offset));
	}

	/**
	 * Adjusts the type of a field. If the field is not already in
	 * the field table, or if it is associated to a null type, add
	 * a new association. Otherwise, attempt to merge the given
	 * PointerType with the existing PointerType.
	 *
	 * @param offset the offset corresponding to the field,
	 * @param fieldType the actual PointerType describing the field.
	 *
	 * @see PointerType#absorb(PointerType)
	 */
	public boolean setField(int offset, PointerType fieldType) {
		if (offset < 0 || (length != 0 && offset >= length)) {
			throw new AnalysisError("Structure offset out of boundary:\n    offset : "
					+ offset + ", size : " + (length - 1));
		}
		Integer i = new Integer(offset);
		// Returns true when a new association is written. When a type is already present, the
		// result is that of absorb.
		if (!knownFields.containsKey(i) || knownFields.get(i) == null) {
			knownFields.put(i, fieldType);
			return true;
		}
		else {
			PointerType old_fieldType = knownFields.get(i);
			// A null fieldType may fill an empty slot but cannot replace a known type.
			if (fieldType == null)
				throw new AnalysisError("Cannot set a known pointer field to null");
			return old_fieldType.absorb(fieldType);
		}
	}

	/** Returns the number of references to this Structure. */
	public int getNumReferences() {
		return references.size();
	}

	/** Returns an iterator over all the PointerTypes referring to this Structure. */
	public Iterator<PointerType> referenceIterator() {
		return references.iterator();
	}

	/** Adds a new reference to this Structure. */
	public void addReference(PointerType type) {
		references.add(type);
	}

	/** Merges two Structures. */
	public static Structure merge(Structure s1, Structure s2) {
		if (s1 == s2) return s1;

		// A final length must not exceed the non-final one; for example, final 3 with non-final 2
		// throws.
		if (s1.isLengthFinal() && !s2.isLengthFinal() && s1.getLength() > s2.getLength())
			throw new AnalysisError("Non-final length should not be smaller than final length");
		if (!s1.isLengthFinal() && s2.isLengthFinal() && s1.getLength() < s2.getLength())
			throw new AnalysisError("Non-final length should not be smaller than final length");
		// given two Structures, and assuming they both point to a
		// valid object, we should either
		//   1/ declare an analysis error,
		//   2/ have one of them point to a larger object,
		//   3/ have both of them point to the same object.
		// The last case may be detected thanks to the equality
		// of a given field.

		if (s1.getLength() < s2.getLength())
			return s1;

		// When lengths differ, the shorter Structure is returned and nothing is copied or
		// repointed.
		if (s1.getLength() > s2.getLength())
			return s2;

		// With equal lengths, a final Structure survives over a non-final one. Otherwise s1
		// survives when it has no more references than s2. The survivor takes the other's mallocs,
		// globals, fields and references.
		if ((s1.isLengthFinal() && !s2.isLengthFinal())
		 || (s1.isLengthFinal() == s2.isLengthFinal() && s1.getNumReferences() <= s2.getNumReferences())) {
			s1.addMallocs(s2.getMallocs());
			s1.addGlobalPointers(s2.getGlobalPointers());
			Iterator<? extends Map.Entry<Integer, PointerType>> s2_fieldIter = s2.knownFieldIterator();
			while (s2_fieldIter.hasNext()) {
				Map.Entry<Integer, PointerType> entry = s2_fieldIter.next();
				// setField may absorb into an existing field type, which can recursively merge
				// further Structures.
				s1.setField(entry.getKey().intValue(), entry.getValue());
			}
			Iterator<PointerType> s2_refIter = s2.referenceIterator();
			while (s2_refIter.hasNext()) {
				PointerType s2_ref = s2_refIter.next();
				// Repointing every reference lets PointerTypes already held elsewhere follow the
				// merge. The losing Structure's own sets are left as they are.
				s2_ref.setBase(s1);
				s1.addReference(s2_ref);
			}
			return s1;
		}
		else {
			s2.addMallocs(s1.getMallocs());
			s2.addGlobalPointers(s1.getGlobalPointers());
			Iterator<? extends Map.Entry<Integer, PointerType>> s1_fieldIter = s1.knownFieldIterator();
			while (s1_fieldIter.hasNext()) {
				Map.Entry<Integer, PointerType> entry = s1_fieldIter.next();
				s2.setField(entry.getKey().intValue(), entry.getValue());
			}
			Iterator<PointerType> s1_refIter = s1.referenceIterator();
			while (s1_refIter.hasNext()) {
				PointerType s1_ref = s1_refIter.next();
				s1_ref.setBase(s2);
				s2.addReference(s1_ref);
			}
			return s2;
		}
	}
}
