/*
 * Keeps the list of physical registers used within a region as a list extension. The reading
 * constructor parses registers from the token stream, add and remove change the backing list, and
 * prettyPrint writes the registers back in the same parenthesized, space-separated form.
 */
package Liberty.compiler.Extension;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.IR.Module;
import Liberty.compiler.Machine.Register;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * List of physical registers used within a region.
 *
 */
public class RegUse extends AbstractList<Register> implements Extension {

  private Module module;

  private ArrayList<Register> regs = new ArrayList<Register>();

  public RegUse(Module module) {
    this.module = module;
    this.regs = new ArrayList<Register>();
  }

  /**
   * Reads one register after another until the next token is ')', which is left unconsumed for the
   * caller; each register is read with the module's machine.
   */
  public RegUse(Module module, Tokenizer tokenizer) {
    this.module = module;
    // read extension params
    while(!tokenizer.lookingAt(Tokenizer.RPAREN)) {
      Register reg = Register.read(module.getMachine(), tokenizer);
      regs.add(reg);
    }
  }

  public Module getModule() {
    return this.module;
  }

  public String getName()
  {
    return "reg_use";
  }

  public int size() {
    return regs.size();
  }

  public Register get(int i) {
    return regs.get(i);
  }

  public boolean add(Register reg) {
    return regs.add(reg);
  }

  /**
   * ArrayList.remove(Object) drops only the first equal entry and returns whether one was found,
   * so duplicates need repeated calls.
   */
  public boolean remove(Register reg) {
    return regs.remove(reg);
  }

  public void prettyPrint(PrettyPrinter p) {
    p.print("(reg_use");
    for (int i = 0; i < regs.size(); i++) {
      p.print(" ");
      regs.get(i).prettyPrint(p);
    }
    p.print(")");
  }

}
