/*
 * Computes the union of the location sets of several type expressions, short-circuiting to the
 * shared universe set as soon as any operand may point anywhere.
 */
package Liberty.compiler.Analysis.InclusionApproach;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Type expression for the union of the locations of its operands.
 */
public class Union extends TypeExpression {
    private HashSet<TypeExpression> operands;

    public Union(Collection<TypeExpression> operands){
    	// Operands are held in a set, so equal expressions are evaluated once, and an empty
    	// collection yields an empty value.
    	this.operands = new HashSet<>(operands);
    }
    public Union(TypeExpression a, TypeExpression b) {
    	operands = new HashSet<>();
    	operands.add(a);
    	operands.add(b);
    }

    @Override
    public Set<Location> value(){
        HashSet<Location> result = new HashSet<>();
        for (Iterator iterator = operands.iterator(); iterator.hasNext(); ) {
            TypeExpression e = (TypeExpression)iterator.next();
            Set<Location> e_value = e.value();
            // Identity test: returning the UNIVERSE object itself keeps callers' `==` checks
            // working.
            if (e_value==PointerType.UNIVERSE)
                return PointerType.UNIVERSE;
            result.addAll(e.value());
        }
        return result;
    }
}
