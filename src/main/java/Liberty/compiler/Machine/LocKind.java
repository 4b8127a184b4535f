/*
 * Describes where an operand value may be placed: an immediate of a given Type, written Imm(type),
 * a register of a named RegisterClass, written Reg(name), or an alias name bound earlier in the
 * Machine's ALIAS section. construct parses one such form, and lookingAt lets a caller such as
 * OpKind read a run of them. The kind counts as a register kind exactly when reg_class is set, and
 * its type then comes from that class.
 */
package Liberty.compiler.Machine;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Type.Type;
import Liberty.compiler.Type.Typeable;

import java.util.regex.Pattern;

public class LocKind extends MachineObject implements Typeable {

    // Imm(Int) Reg(my_reg_class)

    private static final Pattern immPattern = Pattern.compile("^Imm");
    private static final Pattern regPattern = Pattern.compile("^Reg");


    /**
     * A register kind takes its type from the register class, so getType matches what the class
     * holds.
     */
    public LocKind(Machine machine, RegisterClass reg_class) {
        super(machine);
        this.reg_class = reg_class;
        this.type = reg_class.getType();
    }

    /**
     * An immediate kind has no register class, which is what makes isImm true.
     */
    public LocKind(Machine machine, Type type) {
        super(machine);
        this.type = type;
        this.reg_class = null;
    }

    public static LocKind construct(Machine machine, Tokenizer tokenizer) {
        LocKind lk;
        if (tokenizer.lookingAt(immPattern)) {
            tokenizer.eat(immPattern);
            tokenizer.eat(Tokenizer.LPAREN);
            Type type = Type.construct(tokenizer);
            lk = new LocKind(machine, type);
            tokenizer.eat(Tokenizer.RPAREN);
        } else if (tokenizer.lookingAt(regPattern)) {
            tokenizer.eat(regPattern);
            tokenizer.eat(Tokenizer.LPAREN);
            tokenizer.eat(Tokenizer.IDENT);
            RegisterClass reg_class = machine.getRegisterClass(tokenizer.group());
            if (reg_class == null) tokenizer.inputError("unknown register class name " + tokenizer.group());
            lk = new LocKind(machine, reg_class);
            tokenizer.eat(Tokenizer.RPAREN);
        } else if (tokenizer.match(Tokenizer.IDENT) && machine.hasAlias(tokenizer.group())) {
            lk = machine.getAlias(tokenizer.group());
        } else {
            throw new MachineError("Unknown Location Type");
        }
        return lk;
    }

    /**
     * An alias prints as the Imm or Reg form it stands for, since the alias name itself is not
     * kept.
     */
    public void prettyPrint(PrettyPrinter p) {
        if (reg_class != null) {
            p.print("Reg(");
            p.print(reg_class.getName());
            p.print(")");
        } else {
            p.print("Imm(");
            type.prettyPrint(p);
            p.print(")");
        }
    }

    public String toPrintString() {
        return toString();
    }

    public Type getType() {
        return type;
    }

    public boolean isReg() {
        return reg_class != null;
    }

    public boolean isImm() {
        return reg_class == null;
    }


    public RegisterClass getRegClass() {
        return reg_class;
    }

    public static boolean lookingAt(Machine machine, Tokenizer tokenizer) {
        return (tokenizer.lookingAt(regPattern) ||
                tokenizer.lookingAt(immPattern) ||
                (tokenizer.lookingAt(Tokenizer.IDENT) && machine.hasAlias(tokenizer.group())));
    }

    private Type type;
    private RegisterClass reg_class;
}
