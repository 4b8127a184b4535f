package Liberty.compiler.Analysis.InclusionApproach;

import java.util.Set;

/*
Starting point of a tree of expressions to calculate new values for a Set of Location. This is a node of the abstract syntax tree of the expression to calculate a Set of Locations (pointer value of a pointerType)
The classes expressing concrete types of expressions are subclasses of this abstract class.
 */

public abstract class TypeExpression {
    /* Calculates PointerType values using this expression. */
    public abstract Set<Location> value();
}
