/*
 * Records the input-parameter, local, swap and output-parameter sizes of a function's stack frame.
 * The token constructor starts every field at -1 and fills the ones named in name=value pairs
 * until ')'. prettyPrint writes only non-negative fields, so a field missing from the input is
 * also missing from the output.
 */
package Liberty.compiler.Extension;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.IR.Module;

/**
 * The number of input and output parameters to the function
 * and the amount of local stack space for the function
 *
 */
public class StackFrame implements Extension {

  private Module module;

  private int ip; // input parameters
  private int loc; // local variables
  private int swp; // swap regs
  private int op; // output parameters

  public StackFrame(Module module, int ip, int loc, int swp, int op)
  {
    this.module = module;
    this.ip = ip;
    this.loc = loc;
    this.swp = swp;
    this.op = op;
  }

  public StackFrame(Module module, Tokenizer tokenizer) {
    this.module = module;
    // -1 marks a field the input did not give; the getters return it unchanged, so callers must
    // expect -1 for an absent size.
    this.ip = -1;
    this.loc = -1;
    this.swp = -1;
    this.op = -1;
    while(!tokenizer.lookingAt(Tokenizer.RPAREN)) {
      tokenizer.eat(Tokenizer.IDENT);
      String id = tokenizer.group();
      tokenizer.eat(Tokenizer.EQ);
      tokenizer.eat(Tokenizer.INT);
      int size = Integer.parseInt(tokenizer.group());
      // The INT pattern allows a leading minus, so negative sizes get past the tokenizer and are
      // rejected here; a repeated name overwrites the earlier value, e.g. ip=2 ip=5 leaves ip at
      // 5.
      if(size < 0) {
        throw new ExtensionError("Negative field in stack_frame extension");
      } else if(id.equals("ip")) {
        ip = size;
      } else if(id.equals("op")) {
        op = size;
      } else if(id.equals("loc")) {
        loc = size;
      } else if(id.equals("swp")) {
        swp = size;
      } else {
        throw new ExtensionError("Illegal field in stack_frame extension: " + id);
      }
    }
  }

  public Module getModule() {
    return this.module;
  }

  public int getInParamSize()
  {
    return ip;
  }

  public int getOutParamSize()
  {
    return op;
  }

  public int getLocalSize()
  {
    return loc;
  }

  public int getSwapSize()
  {
    return swp;
  }

  public String getName()
  {
    return "stack_frame";
  }

  public void prettyPrint(PrettyPrinter p) {
    p.print("(stack_frame");
    if(ip >= 0) {
      p.print(" ip=" + ip);
    }
    if(loc >= 0) {
      p.print(" loc=" + loc);
    }
    if(swp >= 0) {
      p.print(" swp=" + swp);
    }
    if(op >= 0) {
      p.print(" op=" + op);
    }
    p.print(")");
  }

}
