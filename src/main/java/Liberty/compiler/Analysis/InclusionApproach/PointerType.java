package Liberty.compiler.Analysis.InclusionApproach;

import Liberty.compiler.Analysis.AnalysisError;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/* This class represents a type for a pointer producing a Set of Location.
 * Type Expression value is processed with recursion, calculating the value of the expression in that given location and updating type of this pointer type.
 * Note that if type expression is UNIVERSE, then value of this pointer type is UNIVERSE.
 * Another fact is that this pointerType should be resolved when expr is not null. If they aren't resolved, they shouldn't have a set of locations.
 */
public class PointerType extends TypeExpression {
    /**
     * UNIVERSE is the very object Location.ALL and is always compared with ==. A set with equal
     * contents does not count as UNIVERSE.
     */
    public static final Set<Location> UNIVERSE = Location.ALL;

    Set<Location> locations;
    TypeExpression expr;

    public PointerType(Collection<Location> ls){
        // The UNIVERSE reference is kept rather than copied, so isUniverse still holds.
        if(ls == UNIVERSE){
            locations = (Set)ls;
        }else{
            // Other collections are copied, so later changes to ls do not affect this type.
            this.locations = new HashSet<Location>(ls);
        }
        this.expr = null;
    }

    public PointerType(TypeExpression e){
        this.locations = new HashSet<Location>();
        this.expr = e;
    }

    public PointerType(){
        locations = new HashSet<Location>();
        // A default type is its own expression. It must be resolved with resolve(ls), because
        // resolve() would call value() on itself and throw.
        this.expr = this;
    }

    public PointerType(PointerType t){
        if(t.isUniverse()){
            this.locations = UNIVERSE;
            this.expr = null;
        }else{
            this.locations = new HashSet<Location>(t.getLocations());
            this.expr = t.getTypeExpression();
        }
    }

    public String toString(){
        if(expr != null){
            throw new AnalysisError("This pointer type has not been resolved yet, cannot print it.");
        }

        // Emptiness is checked first, so UNIVERSE prints as NONPOINTER while no location exists
        // yet.
        if(locations.isEmpty()){
            return "NONPOINTER";
        }else if(locations == UNIVERSE){
            return "UNIVERSE";
        }

        String result = "{";
        for(Iterator<Location> iter = locations.iterator(); iter.hasNext();){
            result += iter.next().toString();
            if(iter.hasNext()){
                result += " ";
            }
        }
        result += "}";

        return result;
    }

    public boolean isResolved(){
        return expr == null;
    }

    public boolean isNonPointer(){
        return expr == null && locations.isEmpty();
    }

    public boolean isUniverse(){
        return locations == UNIVERSE;
    }

    /* Return the Set of Locations of this PointerType.
     * Not that this returns unmodifiable version of locations. To change it, intended way is using resolve method. (with the exception that the ExpandablePointerType)
     */
    public Set<Location> getLocations(){
        // UNIVERSE is returned unwrapped to preserve its identity for == checks.
        if(locations == UNIVERSE){
            return locations;
        }else{
            return Collections.unmodifiableSet(locations);
        }
    }

    /* Checks if the given Location is contained in the location set of this pointerType.
     * If it is not resolved, throws AnalysisError. Tricky: This method accesses expr instead of locations, to support ExpandablePointerType which have a location set while
     * its expression isn't null.
     */
    public boolean containsLocation(Location l){
        if(expr != null){
            throw new AnalysisError("This pointer type has not been resolved yet, cannot inquire containment");
        }else{
            if(locations == UNIVERSE){
                return true;
            }else{
                return locations.contains(l);
            }
        }
    }

    public TypeExpression getTypeExpression(){
        return expr;
    }

    /* Resolve the pointer type, by calculating value of its expression and getting locations in it.
     * Note that eaxh resolution finalizes the PointerType.
     * If this Pointer Type is already resolved, nothing is done.
     * */
    public void resolve(){
        if(expr != null){
            Set<Location> expr_value = expr.value();
            // Only the UNIVERSE object itself switches this type to UNIVERSE. Any other set is
            // merged element by element.
            if(expr_value == UNIVERSE){
                locations = UNIVERSE;
            }else{
                // addAll keeps locations gathered before resolution, such as those added by
                // ExpandablePointerType.
                locations.addAll(expr_value);
            }
            // A null expression marks the type resolved, so later calls to resolve() do nothing.
            expr = null;
        }
    }

    /* Resolve it with the given Locations. If one of them is "UNIVERSE", this resolves it to "UNIVERSE", discarding its previous expression.
     * Otherwise puts these locations on the location set of this PointerType.
     */
    public void resolve(Collection<Location> ls){
        // This may be called at most once, before any other resolution.
        if(expr == null){
            throw new AnalysisError("This pointer type has already been resolved, cannot set its locations");
        }
        if(ls == UNIVERSE){
            locations = UNIVERSE;
        }else{
            locations.addAll(ls);
        }
        expr = null;
    }


    public Set<Location> value() {
        // AddImm and Mem evaluate their operands through this method. A pending type is evaluated
        // through its expression, with the locations it holds already; only a miu's placeholder,
        // its own expression, has no value until it is resolved.
        if(expr == this){
            throw new AnalysisError("This pointer type has not been resolved yet, cannot get its value");
        }else if(expr == null){
            return this.getLocations();
        }
        Set<Location> expr_value = expr.value();
        if(expr_value == UNIVERSE){
            return UNIVERSE;
        }
        HashSet<Location> result = new HashSet<Location>(locations);
        result.addAll(expr_value);
        return result;
    }
}
