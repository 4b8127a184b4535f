/*
 * Represents a heap structure identified by the Operation it was given, with a fixed length and a
 * set of fields that callers fill through getFields.
 */
package Liberty.compiler.Type;

import Liberty.compiler.IR.Operation;

import java.util.LinkedHashSet;

public class StructureType extends HeapType {
	
	private final Operation id;
	private final int length;
	private LinkedHashSet<FieldType> fields;

	
	public StructureType(Operation id, int length) {
		this.id = id;
		this.length = length;
        this.fields = new LinkedHashSet<FieldType>();
	}

	
	/**
	 * Equality compares the identity of that operation, not length or fields.
	 */
	public boolean equals(Object t) {
		if ( t == null || !(t instanceof StructureType))
			return false;
					
		return id == ((StructureType) t).getId();
	}

	
	public int hashCode() {
		return id.hashCode(); 
	}
	

	public String toPrintString() {
		return "("+id.getLabel()+", "+length+")";
	}
	

	/**
	 * A structure is a subtype of another of equal length when its fields include all of the
	 * other's.
	 */
	public boolean isSub(Type t) {
		if (t == null || !(t instanceof StructureType))
			return false;
		
		return length==t.getLength()
		    && fields.containsAll(((StructureType)t).getFields()) ;
	}
	
	
	public Operation getId() {
		return id;
	}

	
	public int getLength() {
		return length;
	}
	
	
	public LinkedHashSet<FieldType> getFields() {
		return fields;
	}
}
