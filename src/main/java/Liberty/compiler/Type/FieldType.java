/*
 * Describes a field of a heap structure, identified by that structure and an offset, with an
 * optional field type and a length. Equality and hashing use only structure and offset, so fields
 * that differ only in type or length compare equal.
 */
package Liberty.compiler.Type;

public class FieldType extends HeapType {

    /**
     * Weights are fixed once per run, so equal fields always hash alike within a run.
     */
    private static final double randomA = Math.random();
    private static final double randomB = Math.random();

    private final StructureType structure;
    private final int offset;
    private int length;
    private Type type;

    /**
     * Length is copied from the type only here; a null type gives -1, and setType later leaves
     * length unchanged.
     */
    public FieldType(StructureType structure, int offset, Type type) {
        this.structure = structure;
        this.offset = offset;
        if (type == null) {
            this.length = -1;
        } else {
            this.length = type.getLength();
        }
        this.type = type;
    }

    public FieldType(StructureType structure, int offset) {
        this(structure, offset, null);
    }

    @Override
    public boolean equals(Object t) {
        if (t == null || !(t instanceof FieldType))
            return false;

        return structure.equals(((FieldType) t).getStructure()) &&
                offset == ((FieldType) t).getOffset();
    }

    @Override
    public int hashCode() {
        return Math.round((float) (randomA * structure.hashCode() + randomB * offset));
    }

    @Override
    public String toPrintString() {
        // A field with no type prints "_" in its place.
        return "<" + structure + ", " + offset + ", " + (type == null ? "_" : type.toString()) + ">";
    }

    @Override
    public boolean isSub(Type t) {
        return false;
    }

    public StructureType getStructure() {
        return structure;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public int getLength() {
        return length;
    }

    public Type getType() {
        return type;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
