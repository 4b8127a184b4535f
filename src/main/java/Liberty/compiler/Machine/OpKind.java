/*
 * Describes one operand slot of a machine instruction: the LocKinds it may occupy and the Type it
 * carries, either declared in brackets or inferred from those locations. The package-visible
 * fields inst, roles and index place the slot within its instruction; roles is a bit mask of SRC,
 * DEST and PRED and, with index, picks the printed name and the operand list read by
 * extractOperand. conforms checks an IR operand against the allowed locations: immediates by type,
 * registers by register class.
 */
package Liberty.compiler.Machine;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Printed;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.IR.ImmOperand;
import Liberty.compiler.IR.Operand;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.Type.Type;
import Liberty.compiler.Type.Typeable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class OpKind extends MachineObject implements Typeable {
    
    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    public OpKind(Machine machine, Collection<LocKind> locations, Type type) {
	super(machine);
	this.possibleLocations = new ArrayList<LocKind>(locations);
	// With no explicit type the first location's type is used, so an empty collection then fails
	// in get(0).
	if (type != null)
	  	actualType = type;
	else 
		actualType = possibleLocations.get(0).getType();
    }

    public OpKind(Machine machine, Tokenizer tokenizer) {

	super(machine);

	possibleLocations =new ArrayList<LocKind>();
	Type declaredType = null;
	// An optional "[type]" prefix declares the operand type and bypasses inference.
	if (tokenizer.lookingAt(Tokenizer.LBRACK)) {
	    tokenizer.eat(Tokenizer.LBRACK);
	    declaredType = Type.construct(tokenizer);
	    tokenizer.eat(Tokenizer.RBRACK);
	}
	
	// Reads locations until the next tokens do not start an Imm, a Reg or a known alias.
	while (LocKind.lookingAt(machine, tokenizer)) {
	    possibleLocations.add(LocKind.construct(machine,tokenizer));
	}
	if (possibleLocations.isEmpty()){
	    throw new MachineError("No location information given for operand!");
	}
	if (declaredType == null){
	    // Inference compares only the Java class of each location's type: two types of the same
	    // Type subclass that differ otherwise pass, and the first location's type is used.
	    if(possibleLocations.size()==1) 
		actualType = possibleLocations.get(0).getType();
	    else{
		Type t = possibleLocations.get(0).getType();
		for (int i = 1;i<possibleLocations.size();i++)
		    if (t.getClass() != possibleLocations.get(i).getType().getClass())
			// Location types must share exactly the same type class;
			// subtypes are not taken into account here.
			throw new MachineError("Cannot automatically determine " +
					       "actual operand type");
		System.err.println("Warning: Inferring operand type based on location types");
		actualType = t;
		}
	}
	else
	    actualType = declaredType;
    }

    /**
     * The name is looked up in the opkind table of the last instruction created, so this only
     * works while that instruction's operands are being resolved.
     */
    public static OpKind read(Tokenizer tokenizer) {
	Instruction inst = Instruction.getLastInstCreated();
	tokenizer.eat(Tokenizer.IDENT);
	String name = tokenizer.group();
	OpKind opkind = inst.opkind_table.get(name);
	if (opkind == null)
		tokenizer.inputError("Undeclared operand kind name " + name);
	return opkind;
    }

    //------------------------------------------------------------------------
    // Printing
    //------------------------------------------------------------------------

    public void prettyPrint(PrettyPrinter p) {
		// The letter follows priority PRED, then DEST, then SRC; for example roles DEST|SRC = 3
		// with index 0 prints "d0".
		if(isPred()) p.print("p");
		else if (isDest())  p.print("d");
		else  p.print("s");
		p.print(index);

    }

    /**
     * Prints the same name plus the type and each allowed location, e.g. "s1 : [type] Reg(name) ".
     */
    public void printFull(PrettyPrinter p) {
		if(isPred()) p.print("p");
		else if (isDest())  p.print("d");
		else  p.print("s");
		p.print(index + " : ");
		p.print("[");
		actualType.prettyPrint(p);
		p.print( "] ");
		for(int i = 0; i < possibleLocations.size();i++) {
			Object loc = possibleLocations.get(i);
			if(loc instanceof Printed) {
				((Printed)loc).prettyPrint(p);
				p.print(" ");
			}
		}
    }

    public String toPrintString() {
        return toString();
    }
    //------------------------------------------------------------------------
    // Access
    //------------------------------------------------------------------------

    public Type getType() {
        return actualType;
    }

    //------------------------------------------------------------------------
    //  User-view
    //------------------------------------------------------------------------

    public Instruction getInstruction() {
	return inst;
    }
    public int getIndex() {
	return index;
    }


    //------------------------------------------------------------------------
    // Operand roles
    //------------------------------------------------------------------------

    public final static int SRC = 1;
    public final static int DEST = 2;
    public final static int PRED = 4;

    public int getRoles() {
        return roles;
    }

    public boolean isPred() {
        return (roles & PRED) != 0;
    }

    public boolean isDest() {
       	return (roles & DEST) != 0;
    }

    public boolean isSrc() {
       	return (roles & SRC) != 0;
    }

    /**
     * Always true, since is_explicit is a final field set to true.
     */
    public boolean isExplicit() {
	return is_explicit;
    }



    //------------------------------------------------------------------------
    // Type checking
    //------------------------------------------------------------------------


    public boolean allowImmType(Type type) {
		for (Iterator iterator = possibleLocations.iterator(); iterator.hasNext();) {
		    LocKind lk = (LocKind) iterator.next();
		    // Accepts when some immediate location's type reports isSuper of the given type;
		    // register locations are skipped.
		    if(lk.isImm() && lk.getType().isSuper(type)) {
			return true;
		    }
		}
		return false;
    }

    public boolean allowRegClass(RegisterClass regClass) {
		for (Iterator iterator = possibleLocations.iterator(); iterator.hasNext();) {
		    LocKind lk = (LocKind) iterator.next();
		    // Register classes are compared by identity, so only the exact class object listed
		    // matches.
		    if(lk.isReg() && lk.getRegClass() == regClass) {
			return true;
		    }
		}
		return false;
    }

    public List<LocKind> getLocations() {
        return Collections.unmodifiableList(possibleLocations);
    }


    //------------------------------------------------------------------------
    // Operand selection
    //------------------------------------------------------------------------


    public boolean conforms(Operand operand) {
	// Any operand that is not an ImmOperand is cast to RegOperand, so another Operand kind throws
	// ClassCastException.
	if (operand instanceof ImmOperand) {
	    return allowImmType(operand.getType());
        } else {
	    RegOperand rop = (RegOperand)operand;
	    return allowRegClass(rop.getRegister().getRegClass());
	}
    }

    public Operand extractOperand (Operation operation){
	// The operation must use this slot's own instruction object, since index is only meaningful
	// within it.
	if (operation.getInstruction()!=inst)
	    throw new MachineError("This Opkind doesnot belong to the underlying Instruction of the given operation");
	// The same role priority as printing chooses the operand list; index then selects within it.
	if(isPred())
	    return operation.getPredOperand(index);
	else if (isDest())
	    return operation.getDestOperand(index);
	else 
	    return  operation.getSrcOperand(index);
    }


    //------------------------------------------------------------------------
    // State
    //------------------------------------------------------------------------

    private final boolean is_explicit=true;
    Instruction inst;
    int roles;
    int index;
    private List<LocKind> possibleLocations;
    private Type actualType;


}
