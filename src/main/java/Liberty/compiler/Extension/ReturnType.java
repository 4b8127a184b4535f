/*
 * Carries a function's return type, built by Type.construct from the token stream when the
 * extension is read, and printed back inside a return_type form using the type's string form.
 */
package Liberty.compiler.Extension;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.IR.Module;
import Liberty.compiler.Type.Type;

/**
 * The return type of a function
 *
 */
public class ReturnType implements Extension {

  private Module module;

  private final Type value;

  public ReturnType(Module module, Tokenizer tokenizer)
  {
    this.module = module;
    this.value = Type.construct(tokenizer);
  }

  public Module getModule() {
    return this.module;
  }

  public String getName() {
    return "return_type";
  }

  public Type getValue() {
    return this.value;
  }

  public void prettyPrint(PrettyPrinter p) {
    p.print("(return_type " + value + ")");
  }

}
