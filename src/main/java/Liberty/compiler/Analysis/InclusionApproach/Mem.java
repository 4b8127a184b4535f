package Liberty.compiler.Analysis.InclusionApproach;

import Liberty.compiler.Analysis.AnalysisError;
import Liberty.compiler.IR.Operation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/* a TypeExpression which represents the pointer type stored at a location pointed by another pointer type */
public class Mem extends TypeExpression{
    private TypeExpression addr;
    private Operation load;

    public Mem(TypeExpression addr, Operation load){
        this.addr = addr;
        this.load = load;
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
            // A location never stored has no type: the load is an error, as doLoad gives in
            // straight code.
            if (l.getPointerType()==null) throw new AnalysisError("The type of memory location is unknown for operation "+load.getLabel());
            // A location that may hold any pointer makes the load UNIVERSE, kept by identity.
            Set<Location> l_value = l.getPointerType().value();
            if (l_value == PointerType.UNIVERSE)
                return PointerType.UNIVERSE;
            result.addAll(l_value);
        }
        return result;
    }

}
