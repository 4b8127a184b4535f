/*
 * Models one machine register class: its type, the number ranges its physical registers may use,
 * and its named registers. It is parsed from a "Name { Type : ... Range : [lo, hi] NamedRegs : a b
 * }" block or built directly. Registers share one map keyed by index. Named ones take indices -1,
 * -2 and so on, while numbered ones are created on demand by getReg or getNewReg. Both
 * constructors enter the class into the machine's regClasses map.
 */
package Liberty.compiler.Machine;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Type.Type;
import Liberty.compiler.Type.Typeable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RegisterClass extends MachineObject implements Typeable {

    private final String name;
    private final Type type;
    /**
     * Every register of the class: named ones under their negative index, numbered ones under
     * their own number.
     */
    private HashMap<Integer, Register> registers;
    /**
     * Most negative index given to a named register so far; 0 while there are none.
     */
    private int last_negative;
    private HashMap<String, Register> register_names;
    private ArrayList<Range> ranges;
    /**
     * Last number returned by getNewReg; it starts at -1, so the first search begins at 0.
     */
    private int last_new_register;

    /**
     * Closed interval of register numbers, where an upper bound of -1 means no limit, so [4,-1]
     * covers 4, 5, 6 and on. A negative lower bound is rejected, as is an upper bound below the
     * lower one unless it is -1.
     */
    private class Range {

        int lower_bound;
        int upper_bound;

        Range(Tokenizer tokenizer) {
            tokenizer.eat(Tokenizer.LBRACK);
            tokenizer.eat(Tokenizer.INT);
            lower_bound = Integer.parseInt(tokenizer.group());
            tokenizer.eat(Tokenizer.COMMA);
            tokenizer.eat(Tokenizer.INT);
            upper_bound = Integer.parseInt(tokenizer.group());
            tokenizer.eat(Tokenizer.RBRACK);
            if ((lower_bound < 0) || (upper_bound != -1) && (upper_bound < lower_bound)) {
                throw new MachineError("illegal register range: ("
                        + lower_bound + "," + upper_bound + ")");
            }
        }

        Range(int lower_bound, int upper_bound) {
            if ((lower_bound < 0) || (upper_bound != -1) && (upper_bound < lower_bound)) {
                throw new MachineError("illegal register range: ("
                        + lower_bound + "," + upper_bound + ")");
            }
            this.lower_bound = lower_bound;
            this.upper_bound = upper_bound;
        }

        boolean isIn(int regnum) {
            return (regnum >= lower_bound)
                    && (upper_bound == -1 || regnum <= upper_bound);
        }

        void prettyPrint(PrettyPrinter p) {
            p.print("Range : [");
            p.print(Integer.toString(lower_bound));
            p.print(", ");
            p.print(Integer.toString(upper_bound));
            p.print("]");
        }
    }

    public RegisterClass(Machine machine, Tokenizer tokenizer) {
        super(machine);
        this.registers = new HashMap<Integer, Register>();
        this.last_negative = 0;
        this.register_names = new HashMap<String, Register>();
        this.ranges = new ArrayList<Range>();
        this.last_new_register = -1;

        tokenizer.match(Tokenizer.IDENT);
        name = tokenizer.group();
        if (machine.hasRegisterClass(name)) {
            throw new MachineError("A RegisterClass cannot be defined more than once");
        }
        tokenizer.eat(Tokenizer.LCURLY);

        tokenizer.eat(Tokenizer.IDENT);
        if (!tokenizer.group().equals("Type")) {
            throw new MachineError("Expecting the type of the register class");
        }
        tokenizer.eat(Tokenizer.COLON);
        type = Type.construct(tokenizer);

        // After the required Type entry, Range and NamedRegs entries may follow in any order and
        // any number of times; a second Type or an unknown word throws.
        while (tokenizer.match(Tokenizer.IDENT)) {
            String typeId = tokenizer.group();
            if (typeId.equals("Type")) {
                throw new MachineError("The type of the register class can't not be defined more than once");
            } else if (typeId.equals("Range")) {
                tokenizer.eat(Tokenizer.COLON);
                Range range = new Range(tokenizer);
                ranges.add(range);
            } else if (typeId.equals("NamedRegs")) {
                tokenizer.eat(Tokenizer.COLON);
                while (tokenizer.match(Tokenizer.IDENT)) {
                    addReg(tokenizer.group());
                }
            } else {
                throw new MachineError("Unknown components of RegisterClass -- " + typeId);
            }
        }
        tokenizer.eat(Tokenizer.RCURLY);

        // Entered only after parsing succeeds, so the check above rejects any later class with the
        // same name.
        machine.regClasses.put(name, this);
    }
  
    
    /**
     * Compares by identity only, so two classes with the same name and type still differ.
     */
    @Override
    public boolean equals(Object obj) { 
    	/* don't allow register classes to be compared/equal to anything else */
    	return obj == this;
    }

    /**
     * Starts with no ranges and no named registers. getNewReg therefore throws, and getReg(int)
     * finds only registers added through addReg(int).
     */
    RegisterClass(Machine machine, String name, Type type) {
        super(machine);
        this.name = name;
        this.type = type;
        registers = new HashMap<Integer, Register>();
        last_negative = 0;
        register_names = new HashMap<String, Register>();
        ranges = new ArrayList<Range>();
        last_new_register = -1;
        machine.regClasses.put(this.name, this);

    }

    public void prettyPrint(PrettyPrinter p) {
        p.println("RegisterClass : " + name + " {");
        p.addIndent();
        p.print("Type : ");
        type.prettyPrint(p);
        p.newLine();
        for (Iterator<Range> rangeIter = ranges.iterator(); rangeIter.hasNext();) {
            rangeIter.next().prettyPrint(p);
            p.newLine();
        }
        p.print("NamedRegs : ");
        // Names come out in HashMap order, which need not match the order they were declared in.
        for (Iterator<String> nameIter = register_names.keySet().iterator(); nameIter.hasNext();) {
            p.print(nameIter.next());
            if (nameIter.hasNext()) {
                p.print(" ");
            }
        }
        p.newLine();
        p.unIndent();
        p.print("}");
    }

    public String toPrintString() {
        return this.toString();
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public Iterator<Register> regIterator() {
        return registers.values().iterator();
    }

    public boolean hasRegister(Register register) {
        return register.getRegClass() == this;
    }

    public boolean hasRegister(int regnum) {
        return registers.containsKey(new Integer(regnum));
    }

    public boolean hasRegister(String regname) {
        return register_names.containsKey(regname);
    }

    /**
     * A negative index finds only an existing named register. A non-negative index inside a range
     * creates its register on the first request, and later calls return that same object. With
     * only [0,7], getReg(9) throws.
     */
    public Register getReg(int index) {
        Register reg = registers.get(new Integer(index));
        if (reg == null && index >= 0) { /* if virtual does not exist, check for physical only */
            for (int i = 0; i < ranges.size(); i++) {
                Range range = ranges.get(i);
                if (range.isIn(index)) {
                    reg = addReg(index);
                    break;
                }
            }
        }
        if (reg == null) {
            throw new MachineError("request for nonexistent physical register "
                    + index + " in register file " + name);
        }
        return reg;
    }

    /**
     * An unknown name is defined as a new named register rather than rejected.
     */
    public Register getReg(String name) {
        Register reg = register_names.get(name);
        if (reg == null) {
            reg = addReg(name);
        }
        return reg;
    }

    /**
     * No range check is made here; any non-negative number not yet present is accepted.
     */
    Register addReg(int index) {
        if (index < 0) {
            throw new MachineError("Attempt to add a register with a negative index");
        }
        Integer index_cl = new Integer(index);
        if (registers.containsKey(index_cl)) {
            throw new MachineError("Register #" + index + " already exists");
        }
        Register reg = new Register(this, index, null);
        registers.put(index_cl, reg);
        return reg;
    }

    Register addReg(String name) {
        if (register_names.containsKey(name)) {
            throw new MachineError("Register " + name + " already exists");
        }
        // The pre-decrement gives the first name -1 and the second -2, keeping named indices apart
        // from numbered ones.
        int index = --last_negative;
        Register reg = new Register(this, index, name);
        register_names.put(name, reg);
        registers.put(new Integer(index), reg);
        return reg;
    }

    /**
     * Skips numbers already taken, such as ones created by getReg, and throws once no range has a
     * further number.
     */
    public Register getNewReg() {
        do {
            last_new_register = getNextRegInClass(last_new_register);
        } while (hasRegister(last_new_register));
        return addReg(last_new_register);
    }

    /**
     * Returns regnum + 1 when some range holds it, otherwise the smallest lower bound above
     * regnum. With ranges [0,3] and [8,-1], 2 gives 3, 3 gives 8 and 8 gives 9. With only [0,3], 3
     * throws.
     */
    private int getNextRegInClass(int regnum) {
        // This value is negative, while every candidate is a lower bound of at least 0, so it can
        // never be mistaken for a found bound.
        int none = last_negative - 1;
        int next = none;
        for (int i = 0; i < ranges.size(); i++) {
            Range range = ranges.get(i);
            if (range.isIn(regnum + 1)) {
                return regnum + 1;
            }
            if ((range.lower_bound > regnum) && (next == none || range.lower_bound < next)) {
                next = range.lower_bound;
            }
        }
        if (next != none) {
            return next;
        }
        throw new MachineError("No register after " + regnum + " in this class");
    }
}
