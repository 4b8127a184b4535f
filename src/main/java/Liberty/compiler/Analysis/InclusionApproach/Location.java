package Liberty.compiler.Analysis.InclusionApproach;

import Liberty.compiler.IR.Label;
import Liberty.compiler.IR.Operation;

import java.util.HashSet;
import java.util.Set;

/* Class representing the locations in the Points-To Model
 * Each location is a pair of (base, offset) */
public class Location {
    /**
     * PointerType.UNIVERSE is this same set, so UNIVERSE grows with every location created.
     */
    public static final HashSet<Location> ALL = new HashSet<Location>();
    private Base base;
    private int offset;
    /**
     * Stays null until the first addTargets call, so getPointerType returns null before then.
     */
    private ExpandablePointerType type = null;

    /* This constructor is intended to create locations from bases. Clients should use Base.getLocationAtOffset(o) instead.  */
    public Location(Base base, int offset) {
        this.base = base;
        this.offset = offset;
        ALL.add(this);
    }
    /* This constructor creates location with a new base for given malloc operation. Note that it is called only once fro one operation to ensure globalness. */
    public Location(Operation malloc, int offset) {
        // Each call creates a fresh Base, so calling it twice for one operation gives two distinct
        // bases.
        base = new Base(malloc);
        this.offset = offset;
        ALL.add(this);
    }
    /* This constructor creates location with a new base for given global address. Note that it is called only once for one global address to ensure globalness. */
    public Location(Label global, int offset){
        base = new Base(global);
        this.offset = offset;
        ALL.add(this);
    }
    /* Costructor for internal use only! */
    public Location(int offset) {
        base = new Base();
        this.offset = offset;
        ALL.add(this);
    }

    public String toString(){
        return "(" + base + ", " + offset + ")";
    }

    public Base getBase(){ return base; }
    public int getOffset(){ return offset; }
    public PointerType getPointerType(){
        return type;
    }

    public void addTargets(Set<Location> ls){
        if(type == null){
            // The first call creates the type, and later calls merge into it, so targets only
            // accumulate.
            type = new ExpandablePointerType(ls);
        }else{
            type.addLocations(ls);
        }
    }

    public void addTargets(PointerType t){
        if(type == null){
            type = new ExpandablePointerType(t);
        }else{
            type.addLocations(t);
        }
    }

}
