/*
 * Reads and prints the sync_arcs extension, a list of arcs that each name a destination operation
 * by label plus a hexadecimal property word, a distance and a profile count. The constructor
 * parses one parenthesized arc at a time until ')', looks each label up in the module and stores
 * the arcs. Since add is not overridden, AbstractList leaves the list read-only to callers.
 * prettyPrint writes each arc back in the parsed form.
 */
package Liberty.compiler.Extension;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.IR.Label;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operation;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Synchronization point
 *
 */
public class SyncArcs extends AbstractList<SyncArcs.SyncArc> implements Extension {

  /**
   * The constants are bit values for the property word: 1 to 32 are single-bit flags, while the
   * sync levels 0, 0x2000, 0x4000 and 0x6000 all lie within the bits 0x6000 and so encode one of
   * four levels rather than separate flags.
   */
  public static class SyncArc {
    public static int NONLOOP_CARRIED = 1;
    public static int INNER_CARRIED = 2;
    public static int OUTER_CARRIED = 4;
    public static int INNER_SERLOOP = 8;
    public static int DISTANCE_UNKNOWN = 16;
    public static int PROFILE_CONFLICT = 32;

    public static int ALWAYS_SYNC = 0;
    public static int FREQUENT_SYNC = 0x2000;
    public static int SOMETIMES_SYNC = 0x4000;
    public static int INFREQUENT_SYNC = 0x6000;
    public static int DEFINITE_SYNC = 0x8000;

    public static int PROFILE_SYNC = 0x0800;

    private Label dest_oper_label;
    private int property;
    private int distance;
    private int profile;
    
    public SyncArc(Label dest_oper_label, int property, int distance, int profile) {
      this.dest_oper_label = dest_oper_label;
      this.property = property;
      this.distance = distance;
      this.profile = profile;
    }

    public Label getDestOperLabel()
    {
      return dest_oper_label;
    }

    /**
     * The label's code is cast to Operation, so a label that refers to anything else throws
     * ClassCastException here.
     */
    public Operation getDestOper()
    {
      return (Operation) dest_oper_label.getCode();
    }

    public int getProperty() {
      return property;
    }
    
    public int getDistance() {
      return distance;
    }

    public int getProfile() {
      return profile;
    }
  }

  private Module module;

  private ArrayList<SyncArc> sync_arcs = new ArrayList<SyncArc>();

  public SyncArcs(Module module, Tokenizer tokenizer)
  {
    this.module = module;
    while(!tokenizer.lookingAt(Tokenizer.RPAREN)) {
      tokenizer.eat(Tokenizer.LPAREN);
      tokenizer.eat(Tokenizer.LABEL);
      Label dest_oper_label = module.getLabel(tokenizer.group());

      tokenizer.eat(Tokenizer.HEXINT);
      // The HEXINT token keeps its 0x prefix, so substring(2) drops it before base-16 parsing;
      // e.g. 0x2001 gives 8193, FREQUENT_SYNC combined with NONLOOP_CARRIED. Values above
      // 0x7fffffff make parseInt throw NumberFormatException.
      int property = Integer.parseInt(tokenizer.group().substring(2), 16);
      tokenizer.eat(Tokenizer.INT);
      int distance = Integer.parseInt(tokenizer.group());
      tokenizer.eat(Tokenizer.INT);
      int profile = Integer.parseInt(tokenizer.group());
      tokenizer.eat(Tokenizer.RPAREN);

      sync_arcs.add(new SyncArc(dest_oper_label, property, distance, profile));
    }
  }

  public Module getModule() {
    return this.module;
  }

  public String getName()
  {
    return "sync_arcs";
  }

  /**
   * Checks the index itself so an out-of-range access throws ExtensionError instead of
   * IndexOutOfBoundsException.
   */
  public SyncArc get(int i) {
    if(i < 0 || i >= sync_arcs.size())
      throw new ExtensionError("Invalid parameter index " + i);
    return sync_arcs.get(i);
  }

  public int size() {
    return sync_arcs.size();
  }

  public void prettyPrint(PrettyPrinter p) {
    p.print("(sync_arcs");
    for (Iterator<SyncArc> it = sync_arcs.iterator(); it.hasNext(); ) {
      SyncArc sync_arc = it.next();
      p.print(" (");
      p.print(sync_arc.getDestOperLabel().getString());
      // Radix-16 toString gives lowercase digits with no leading zeros, so an input of 0x00A
      // prints as 0xa, which HEXINT still accepts.
      p.print(" 0x" + Integer.toString(sync_arc.getProperty(), 16));
      p.print(" " + sync_arc.getDistance());
      p.print(" " + sync_arc.getProfile());
      p.print(")");
    }
    p.print(")");
  }

}
