/*
 * Represents one register of a RegisterClass, known by an index and an optional name; only code in
 * this package can create one, through the package-private constructor. read parses a
 * "class.register" reference with PREFIX and asks the machine's register class for the matching
 * register by name or index. Equality requires the same class object, the same index and names
 * equal ignoring case, while printing shows the name if present and the index otherwise.
 */
package Liberty.compiler.Machine;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Type.Type;
import Liberty.compiler.Type.Typeable;

import java.util.regex.Pattern;

public class Register extends MachineObject implements Typeable {
    
    
    //------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------

    // registers are created by RegisterClass
    Register(RegisterClass regClass, int index, String name) {
	// The owning machine is taken from the register class.
	super(regClass.getMachine());
        this.regClass = regClass;
        this.index = index;
        this.name = name;
    }

    
    //------------------------------------------------------------------------
    // Printing
    //------------------------------------------------------------------------

    public void prettyPrint(PrettyPrinter p) {
        // Prints e.g. "gpr.r1" for a named register or "gpr.3" for an unnamed one with index 3.
        p.print(regClass.getName());
        p.print(".");
        if (name != null)
            p.print(name);
        else
            p.print(Integer.toString(index));
    }

    public String toPrintString() {
        return toString();
    }
   
    //------------------------------------------------------------------------
    // General
    //------------------------------------------------------------------------

    public boolean equals(Object obj)
    {
    	// Two registers with the same index and class differ if only one of them has a name.
    	if( obj == null || !(obj instanceof Register))
    	{
    		return false;
    	}
    	Register reg = (Register)obj;
    	return (reg.index == index
    			&& (reg.name == null ? name == null : reg.name.equalsIgnoreCase( name))
    			&& reg.regClass == regClass);
    	
    }
    @Override
    public int hashCode() {
    	// Named registers hash by name, unnamed ones by index.
    	if(name != null)
    		return name.hashCode();
    
    		return new Integer(index).hashCode();    	    
    }

    //------------------------------------------------------------------------
    // Access
    //------------------------------------------------------------------------

    public String getName() {
	return name;
    }
    
    public int getNumber() {
        return index;
    }

    //------------------------------------------------------------------------
    // RegisterClass
    //------------------------------------------------------------------------

    public RegisterClass getRegClass() {
        return regClass;
    }
    
    public Type getType() {
        return regClass.getType();
    }
    
    /**
     * The size is the length of the class type.
     */
    public int getSize() {
    	return regClass.getType().getLength();
    }

    //------------------------------------------------------------------------
    // Parsing
    //------------------------------------------------------------------------

    public static Register read(Machine machine, Tokenizer tokenizer) {
	// In PREFIX, group 1 is the class name, group 3 the register name and group 4 a decimal index,
	// and exactly one of groups 3 and 4 is set. For example, "gpr.7" gives class "gpr" and index
	// 7, and the SSA names "gpr.7.2" and "gpr.r.3" give the names "7.2" and "r.3". An unknown
	// class name throws.
	tokenizer.eat(PREFIX); 
	RegisterClass rclass = 
	    machine.getRegisterClass(tokenizer.group(1));

	String name = tokenizer.group(3);
	if (name != null)
	    return rclass.getReg(name);

	else {
	    // Group 4 holds only digits, but a value beyond int range makes parseInt throw
	    // NumberFormatException.
	    int index = Integer.parseInt(tokenizer.group(4));
	    return rclass.getReg(index);
	}
    }  

    public static Register read(Tokenizer tokenizer) {
	// Uses the machine most recently constructed, which may still be under construction.
	return Register.read(Machine.getCurrentMachine(), tokenizer);
    }
    
    //------------------------------------------------------------------------
    // State
    //------------------------------------------------------------------------

    private RegisterClass regClass;
    private int index;
    private String name;
    /**
     * A bare number such as "7" cannot match group 3, whose numeric alternative needs at least one
     * dot, so it falls to group 4.
     */
    public static Pattern PREFIX=Pattern.compile("([A-Za-z_][A-Za-z_0-9]*)\\.(([A-Za-z_][A-Za-z_0-9]*(?:\\.[0-9]+)*|[0-9]+(?:\\.[0-9]+)+)|([0-9]+))");
}
