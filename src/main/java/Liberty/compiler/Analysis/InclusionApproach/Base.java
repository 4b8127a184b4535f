package Liberty.compiler.Analysis.InclusionApproach;

import Liberty.compiler.IR.Label;
import Liberty.compiler.IR.Operation;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/* Class representing the base of locations.
 * Contains of an ID, and information about where is the base allocated.
 *
 * Base can be allocated by
 *      a malloc operation (type = Operation)
 *      a global address (type = Label)
 * Note that knownOffsets contains the locations which are get of this base.
 *
 */
public class Base {
    /**
     * Every constructed base registers here, and nothing removes it.
     */
    public static final HashSet<Base> ALL = new HashSet<Base>();
    private static int count = -1;
    private int id;
    private Operation malloc = null;
    private Label global = null;
    private HashMap<Integer, Location> knownOffsets = new HashMap<Integer, Location>();

    public Base(Operation malloc) {
        // The shared counter starts at -1, so the first base gets id 0 and getCount() equals the
        // number of bases created.
        id = ++count;
        this.malloc = malloc;
        ALL.add(this);
    }
    public Base(Label global) {
        id = ++count;
        this.global = global;
        ALL.add(this);
    }
    public Base() {
        id = ++count;
        ALL.add(this);
    }

    /**
     * Two bases are equal exactly when their ids match.
     */
    public boolean equals(Object o){
        if(o != null && o instanceof Base){
            return this.id == ((Base)o).getId();
        }
        return false;
    }
    public String toString(){
        if(malloc != null){
            return malloc.getLabel().getString();
        }else if(global != null){
            return global.getString();
        }else{
            return "<"+id+">";
        }
    }

    public static int getCount(){
        return count+1;
    }
    public int getId(){return id;}
    public Operation getMalloc(){return malloc;}
    public Label getGlobal(){return global;}


    /* Return the location whose base is this. If there is such location, return it. Otherwise, create it and return.
	 */
    public Location getLocationAtOffset(int offset)  {
        // One Location is kept per offset, so repeated calls return the same object. Sets of
        // locations then deduplicate by identity.
        Integer o = new Integer(offset);
        Location result = knownOffsets.get(o);
        if(result == null){
            result = new Location(this, offset);
            knownOffsets.put(o, result);
        }
        return result;
    }

    /**
     * Returns the live map view, which also shows locations created later.
     */
    public Collection<Location> getLocationsAtKnownOffsets(){
        return knownOffsets.values();
    }
}
