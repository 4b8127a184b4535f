/*
 * Reads a whole machine description from a Tokenizer and serves as the lookup point for its
 * register classes, instructions and location aliases. The constructor expects "Machine : name {",
 * a LabelType, and a SECTION block that binds section names to class names. It then builds each
 * later section by reflection, handing the new object this machine and the tokenizer, and reads
 * ALIAS blocks inline. The regClasses and instructions maps start empty here and are
 * package-visible. Static state is shared by all machines: the special instruction table, an
 * explicitly set default machine, and the most recently constructed machine.
 */
package Liberty.compiler.Machine;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Printed;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Type.Type;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// A Machine consists of Register Class definitions and Instruction
// definitions, read and processed from a Tokenizer.
//
public class Machine extends Printed {

    /** special instructions
     */
    static HashMap<String, Instruction> special_insts=
        new HashMap<String, Instruction>();

    /** get a specific special machine instruction
     *
     * @param opString name of the special instruction
     * @return the special instruction
     */
    public static Instruction getSpecialInstruction(String opString) {
        // Returns null when no special instruction has this name; the table is static, so it is
        // shared by every machine.
        return special_insts.get(opString);
    }
    
    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    public Machine(String directory, List<String> filenames) {
        this(new Tokenizer(directory, filenames));
    }

    public Machine(String directory, String filename) {
        this(new Tokenizer(directory, Collections.singleton(filename)));
    }

    protected static Machine last_machine_created=null;
    
    public Machine(Tokenizer tokenizer) {
        // Set before any parsing so that code reached during this constructor, such as
        // Register.read(Tokenizer), finds this machine through getCurrentMachine while it is still
        // being built.
        last_machine_created = this;
        tokenizer.eat(Tokenizer.IDENT);
        String typeId = tokenizer.group();
        if(!typeId.equals("Machine"))
        {
        	throw new MachineError("This is not a machine description");
        }

        tokenizer.eat(Tokenizer.COLON);
        tokenizer.eat(Tokenizer.IDENT);
        name = tokenizer.group();
        // Both maps must exist before the sections are read, since section objects receive this
        // machine while it is being filled.
        regClasses = new HashMap<String, RegisterClass>();
        instructions = new HashMap<String, Instruction>();

        tokenizer.eat(Tokenizer.LCURLY);
        tokenizer.eat(Tokenizer.IDENT);
        if(!tokenizer.group().equals("LabelType"))
        {
        	throw new MachineError("Expecting the label type of the machine");
        }   	        
        tokenizer.eat(Tokenizer.COLON);
        // The label type is parsed as a full Type, so any form Type.construct accepts may follow
        // the colon.
        labelType = Type.construct(tokenizer);
        tokenizer.eat(Tokenizer.IDENT);
        if(!tokenizer.group().equals("SECTION"))
        {
        	throw new MachineError("Expecting SECTION mapping");
        }   	        
        tokenizer.eat(Tokenizer.LCURLY);        
        // The section mapping must be read before the sections, because each section keyword is
        // resolved through sectionMap.
        readSectionMapping(tokenizer);
        tokenizer.eat(Tokenizer.RCURLY);
        
        
        // each section is built by reflection through its mapped class. The machine's closing
        // brace is eaten, and sections after it, from the later files of a description split over
        // several files, are read too.
        while (tokenizer.match(Tokenizer.IDENT)
               || tokenizer.match(Tokenizer.RCURLY) && tokenizer.match(Tokenizer.IDENT)) {
            typeId = tokenizer.group();
            if (sectionMap.containsKey(typeId)) {
                tokenizer.eat(Tokenizer.COLON);
                Class c = sectionMap.get(typeId);
                Object[] args = new Object[] {this, tokenizer};
                try {
                    // Failures in finding the (Machine, Tokenizer) constructor or inside it,
                    // including parse errors wrapped by reflection, become a MachineError whose
                    // message lists the cause chain; the created object is not kept here.
                    c.getConstructor(standardConstructor).newInstance(args);
                }
                catch(Exception e) {
                    throw new MachineError(e);
                }
            } else {
                // ALIAS is only reached when no SECTION entry uses that name, since sectionMap is
                // checked first.
                if(typeId.equals("ALIAS")){
                    tokenizer.eat(Tokenizer.LCURLY);
                    readAliasMapping(tokenizer);
                    tokenizer.eat(Tokenizer.RCURLY);
                }
                else{
                    throw new MachineError("Unknown Section Type: '" + typeId +
                                           "'");
                }
            }
        }
    } //Machine(Tokenizer)


    /**
     * Reads entries of the form name : qualified.Class until the next token is not an identifier;
     * a repeated name replaces the earlier class, and a class that cannot be loaded becomes a
     * MachineError.
     */
    protected void readSectionMapping(Tokenizer tokenizer) {
        while(tokenizer.match(Tokenizer.IDENT)){
            String name = tokenizer.group();
            tokenizer.eat(Tokenizer.COLON);
            tokenizer.eat(Tokenizer.QUALIFIEDCLASS);
            try{
                sectionMap.put(name,
                               Class.forName(tokenizer.group()));
            }
            catch(ClassNotFoundException c){
                throw new MachineError(c);
            }
            
        }        
    }

    /**
     * An alias body is parsed by LocKind.construct, so it may name an alias defined before it but
     * not one defined later; a repeated name replaces the earlier binding.
     */
    protected void readAliasMapping(Tokenizer tokenizer) {
        while(tokenizer.match(Tokenizer.IDENT)){
            String name = tokenizer.group();
            tokenizer.eat(Tokenizer.COLON);
            aliasMap.put(name,LocKind.construct(this,tokenizer));

        }        
    }

    
    public boolean hasAlias(String alias){
        return aliasMap.containsKey(alias);
    }

    public LocKind getAlias(String alias){
        return aliasMap.get(alias);
    }


    //------------------------------------------------------------------------
    // Printing
    //------------------------------------------------------------------------

    public void prettyPrint(PrettyPrinter p) {
        // Section entries, register classes and instructions come from HashMaps, so their printed
        // order is not fixed.
        p.println("Machine : " + name + " {");
        p.addIndent();
        p.print("LabelType : ");
        labelType.prettyPrint(p);
        p.newLine();
        p.newLine();
        p.println("SECTION {");
        p.addIndent();
        Iterator<Map.Entry<String, Class> > sectionIter =
            sectionMap.entrySet().iterator();
        while(sectionIter.hasNext()){   
            Map.Entry<String, Class> entry = sectionIter.next();
            p.print(entry.getKey());
            p.print(" : ");
            p.print(entry.getValue().getName());
            p.newLine();
        }
        p.unIndent();
        p.println("}");
        p.newLine();        
        Iterator<RegisterClass> regClassIter =
            regClasses.values().iterator();
        while (regClassIter.hasNext()) {
            regClassIter.next().prettyPrint(p);
            p.newLine();
            p.newLine();
        }
        Iterator<Instruction> instIter =
            instructions.values().iterator();
        while(instIter.hasNext()) {
            instIter.next().prettyPrint(p);
            p.newLine();
            p.newLine();
        }
        p.unIndent();
        p.print( "}");
    }

    public String toPrintString() {
        return toString();
    }

    //------------------------------------------------------------------------
    // Access
    //------------------------------------------------------------------------

    public String getName() {
        return name;
    }

    public Type getLabelType() {
        return labelType;
    }

    public boolean hasRegisterClass(String name) {
        return regClasses.containsKey(name);
    }

    /**
     * Throws instead of returning null; callers that only need a test should use hasRegisterClass.
     */
    public RegisterClass getRegisterClass(String name) {
        RegisterClass regClass = regClasses.get(name);
        if (regClass == null)
            throw new MachineError("Unknown register class name -- " + name);
        return regClass;
    }

    /**
     * Returns the first class whose type is a subtype of the given type, or null; when several
     * match, HashMap order decides which one wins.
     */
    public RegisterClass getRegisterClass(Type type) {
        Iterator iterator = regClasses.values().iterator();
        while (iterator.hasNext()) {
            RegisterClass regClass = (RegisterClass) iterator.next();
            if (regClass.getType().isSub(type))
                return regClass;
        }
        return null;
    }

    public Iterator<RegisterClass> regClassIterator() {
        return regClasses.values().iterator();
    }

    public boolean hasInstruction(String opcode) {
        return instructions.containsKey(opcode);
    }
    /** get a machine instruction; if no regular instruction has
     *  this opcode, the special instructions are searched
     * @param opcode operation code of the instruction
     * @return the instruction
     */
    public Instruction getInstruction(String opcode) {
        // A regular instruction shadows a special one with the same opcode.
        Instruction inst =instructions.get(opcode);
        if(inst==null)
            inst =getSpecialInstruction(opcode);
        if (inst == null)
            throw new MachineError("Unknown instruction opcode -- '" + opcode + "'");
        return inst;
    }

    public Set<Instruction> getInstructions() {
        // Returns a copy, so changes to the set do not alter the machine.
        return new HashSet<Instruction>(instructions.values());
    }

    public Iterator<Instruction> instructionIterator() {
        // Unlike getInstructions, this iterates the live map.
        return instructions.values().iterator();
    }

    
    //------------------------------------------------------------------------
    // Default machine access
    //------------------------------------------------------------------------

    public static void setDefaultMachine(Machine m) {
        if (m == null)
            throw new MachineError("The default machine cannot be set to null");
        // The default machine is separate from the last one built and changes only through this
        // setter.
        default_machine = m;
    }

    public static Machine getDefaultMachine() {
        if (default_machine == null)
            throw new MachineError("No default machine has been specified");
        return default_machine;
    }

    public static Machine getCurrentMachine()
    {
        // Null until some machine has been constructed; otherwise the last one whose constructor
        // started, finished or not.
        return last_machine_created;
   }
    
    //------------------------------------------------------------------------
    // State
    //------------------------------------------------------------------------
    protected String name;
    HashMap<String, RegisterClass> regClasses;
    Map<String, Instruction> instructions;
    protected Type labelType;
    private static Machine default_machine = null;
    private HashMap<String, LocKind> aliasMap= new HashMap<String, LocKind>();
    /**
     * Filled by readSectionMapping and consulted for each section keyword.
     */
    private HashMap<String, Class> sectionMap= new HashMap<String, Class>();
    /**
     * getConstructor finds only public constructors, so each mapped section class needs a public
     * constructor taking exactly (Machine, Tokenizer).
     */
    protected static final Class[] standardConstructor =
        { Machine.class, Tokenizer.class };    
}
