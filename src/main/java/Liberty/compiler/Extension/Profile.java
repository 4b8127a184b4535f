package Liberty.compiler.Extension;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.IR.Module;

/**
 * The amount of time a function/region takes to execute
 * as a percentage of total program time.
 *
 */
public class Profile implements Extension {

  /**
   * Fraction of total program time spent in this function or region, as a percentage.
   */
  private double weight;

  public Profile(double weight)
  {
    this.weight = weight;
  }

  public Profile(Module module, Tokenizer tokenizer) {
    // Accepts decimals like 0.35 or -1.5e-3, and also Infinity, -Infinity or NaN, which
    // Double.parseDouble reads.
    tokenizer.eat(Tokenizer.FLOAT);
    this.weight = Double.parseDouble(tokenizer.group());
  }

  public double getWeight() {
    return this.weight;
  }

  public void prettyPrint(PrettyPrinter p)
  {
    p.print("(P ");
    p.print(Double.toString(weight));
    p.print(")");
  }

  public String getName() {
    return "P";
  }
}
