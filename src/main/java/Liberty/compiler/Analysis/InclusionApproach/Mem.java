package Liberty.compiler.Analysis.InclusionApproach;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/* a TypeExpression which represents the pointer type stored at a location pointed by another pointer type */
public class Mem extends TypeExpression{
    private TypeExpression addr;

    public Mem(TypeExpression addr){
        this.addr = addr;
    }
    public TypeExpression getAddr(){return addr;}

    /* Evaluates mem to value, simply by taking all the pointer types stored at all locations represennteed by addr.
     */

    public Set<Location> value() {
        HashSet<Location> result = new HashSet<Location>();
        Set<Location> addr_value = addr.value();
        // Any location may hold any pointer, so a load from UNIVERSE gives UNIVERSE, as in doLoad.
        if(addr_value == PointerType.UNIVERSE){
            return PointerType.UNIVERSE;
        }
        Iterator iterator = addr_value.iterator();

        for(; iterator.hasNext();){
            Location l = (Location) iterator.next();
            // Each target location needs a non-null, resolved pointer type, because
            // PointerType.value throws while its expression is pending.
            result.addAll(l.getPointerType().value());
        }
        return result;
    }

}
