package Liberty.compiler.Analysis.InclusionApproach;

import java.util.Collection;
import java.util.Set;

/**
 * Encapsulates a ground PointerType to provide an efficient expandablePointerType.
 *
 * This pointerType in fact should be resolved being a PointerType, but to avoid typeExpression which reference this PointerType to create new copies of constant locations,
 * we implement a mutable Location Set to expanding PointerType.
 * This way, we only need set the Expression to null after its resolved.
 */
public class ExpandablePointerType extends PointerType {
    public ExpandablePointerType(Set<Location> ls){
        super(ls);
    }

    public ExpandablePointerType(TypeExpression e){
        super(e);
    }

    public ExpandablePointerType(){
        super();
    }
    public ExpandablePointerType(PointerType t){
        super(t);
    }

    /* Adds the given Locations. If they are "UNIVERSE", this becomes "UNIVERSE", discarding its previous expression.
     * Otherwise puts these locations on the location set of this PointerType.
     */
    public void addLocations(Collection<Location> ls){
        // Once this type is UNIVERSE, nothing can grow it, and this check also keeps addAll from
        // ever writing into the shared Location.ALL set.
        if(locations == UNIVERSE){
            return;
        }else if(ls == UNIVERSE){
            // Adopting the UNIVERSE reference instead of copying it keeps the identity checks in
            // PointerType working.
            locations = UNIVERSE;
            expr = null;
            return;
        }else{
            locations.addAll(ls);
        }
    }

    public void addLocations(PointerType t){
        if(locations == UNIVERSE){
            return;
        }else if(t.isUniverse()){
            this.locations = UNIVERSE;
            this.expr = null;
            return;
        }else{
            this.locations.addAll(t.getLocations());
            if(t.getTypeExpression() != null){
                // The unresolved part of t is merged into this expression, so resolve() evaluates
                // both together.
                expr = new Union(expr, t.getTypeExpression());
            }
        }
    }
}
