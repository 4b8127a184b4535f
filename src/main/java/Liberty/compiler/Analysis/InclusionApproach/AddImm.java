package Liberty.compiler.Analysis.InclusionApproach;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/* TypeExpression for arithmetic operations of pointers. Immediate value (imm) refers to offset to be increased. */
public class AddImm extends TypeExpression {
    private TypeExpression base;
    private int imm;

    // add two offsets if the base expression is AddImm, also extract the base expression from chained AddImm (offset is also included)
    public AddImm(TypeExpression base, int imm){
        // Folding chained offsets keeps the base one level deep, e.g. AddImm(AddImm(p, 4), 8)
        // stores base p and imm 12.
        if(base instanceof AddImm){
            this.base = ( (AddImm) base).getBase();
            this.imm = ((AddImm) base).getImm() + imm;
        }else{
            this.base = base;
            this.imm = imm;
        }
    }

    public TypeExpression getBase(){return base;}
    public int getImm(){return imm;}

    /* Two AddImm are equal when they add the same offset to the same base, so a symbolic address keys one entry. */
    public boolean equals(Object o){
        return o instanceof AddImm && base.equals(((AddImm) o).getBase()) && imm == ((AddImm) o).getImm();
    }
    public int hashCode(){
        return 31 * base.hashCode() + imm;
    }

    /*Evaluates TypeExpression to Set of locations it represents. */
    public Set<Location> value() {
        HashSet<Location> result = new HashSet<Location>();
        Set<Location> base_value = base.value();

        // UNIVERSE is detected by identity and stays UNIVERSE under any offset, so it is returned
        // unchanged.
        if(base_value == PointerType.UNIVERSE){
            return PointerType.UNIVERSE;
        }else{
            /* iterate on each locaton and calculate new values for the new offset */
            for(Iterator iterator = base.value().iterator(); iterator.hasNext();){
                Location l = (Location) iterator.next();
                // getLocationAtOffset returns the cached Location for each (base, offset) pair, so
                // equal pairs produce the same object.
                result.add(l.getBase().getLocationAtOffset(l.getOffset() + imm));
            }
            return result;
        }
    }

}
