package Liberty.compiler.Analysis.EqualityApproach;

import Liberty.compiler.Analysis.AnalysisError;

/** A pointer to a given field of a given structure type. */
public class PointerType {
	private Structure base;
	final int offset;

	/** Creates a new PointerType, pointing to the given Structure. */
	public PointerType(Structure base, int offset) {
		if (base == null)
			throw new AnalysisError(
				"Cannot create a PointerType with a null base Structure");
		// The offset must lie in [0, length); a base of length 0 (unknown) bounds only from below.
		if (offset < 0 || (base.getLength() != 0 && offset >= base.getLength()))
			throw new AnalysisError(
				"Structure offset out of boundary:\n    offset : "
					+ offset + ", size : " + (base.getLength() - 1));

		this.base = base;
		this.offset = offset;
		// Registering with the base lets Structure.merge repoint this type through setBase when
		// its base is merged away.
		base.addReference(this);
	}

	public String toString() {
		return "(" + base + ", " + offset + ")";
	}

	/** Returns true is this PointerType and the given one are equal. */
	public boolean equal(PointerType t2) {
		if (t2 == null) return false;
		// Bases are compared by identity, so two distinct Structures with identical contents are
		// not equal.
		return (base == t2.getBase() && offset == t2.getOffset());
	}

	/** Returns the Structure associated with this type. */
	public Structure getBase() {
		return base;
	}

	/**
	 * Defines the Structure associated with this type.
	 * No verification takes place.
	 */
	public void setBase(Structure base) {
		this.base = base;
	}

	/** Returns the field associated with this type. */
	public int getOffset() {
		return offset;
	}

	/**
	 * Absorbs another PointerType into this one.
	 *
	 * Absorbing can be performed only if both PointerTypes
	 * actually point to the first field. Otherwise, it is not
	 * possible to distinguish between PointerTypes that should be
	 * merged and PointerTypes that represent two separate instances.
	 *
	 * For instance, for the following program:
	 *    macro struct_t 1 ; -- may be a list or a pair
	 *    p = struct_t#()
	 *    q = struct_t#()
	 *
	 *    -- the second operation should absorb q into p
	 * #  x = load p  8
	 *    -- the structure p points to should not absorb q,
	 *    -- otherwise it becomes impossible to differentiate
	 *    -- between pairs and lists
	 * #  y = load q  0
	 *
	 * Returns true if the content of the Structures were merged,
	 * resulting in an actual merging of the two Structures.
	 */
	public boolean absorb(PointerType other) {
		if (other == null) throw new AnalysisError("Cannot absorb a null PointerType");
		if (equal(other))
			return false;
		if (this.offset != 0 || other.getOffset() != 0)
			return false;
		// only absorb if both PointerTypes point to the first field
		this.base = Structure.merge(this.base, other.getBase());
		// Registered with the result, which may be other's shorter Structure, so that a later
		// merge of it repoints this type too.
		this.base.addReference(this);
		// True exactly when the merge result is other's Structure. When lengths differ, merge
		// returns the shorter one without copying any content, so true does not always mean the
		// contents were combined.
		return (this.base == other.getBase());
	}

}
