package Liberty.compiler.Machine;

import Liberty.compiler.Expression.AtomicExpression;
import Liberty.compiler.Expression.Expression;
import Liberty.compiler.Expression.Operator;
import Liberty.compiler.Expression.OperatorExpression;
import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Type.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Defines a machine instruction for a machine description.
 *
 * <p>A machine instruction consists of an opcode
 * (a dotted string) and a list of operand specifications.
 * The list has three sections, one for predicate operand kinds
 * (in parentheses), one for destination operand kinds,
 * and one for source operand kinds. The destination and
 * source sections are separated by "=". This is followed
 * by the operand kind definitions and optional
 * semantics for the operation. The general syntax
 * of an instruction is:</p>
 * <br/>
 * Opcode ( pred_opkind* ) dest_opkind* = src_opkind* { Semantics }
 * <br/>
 *
 * @see Machine
 * @see InstructionSemantics
 */

public class Instruction extends MachineObject
{
  /** String representing the instruction opcode. */
  private final String opc;


  /** The list of instruction opcode modifiers. */
  private ArrayList<String> mods;


  /** List of predicate operand kinds. */
  private ArrayList<OpKind> preds;
  /** List of destination operand kinds. */
  private ArrayList<OpKind> dests;
  /** List of source operand kinds. */
  private ArrayList<OpKind> srcs;

  /** Expression trees defining instruction's semantics. */
  private OperatorExpression semanticExpr;

  /** Machine dependent length of instruction's machine
   *  language encoding. */
  private int length;


  /** Reference to last instruction created. */
  private static Instruction last_inst_created = null;


  /** Table mapping operand kind names to operand kinds. */
  HashMap<String,OpKind> opkind_table;


  /**
   * Create new instruction in a machine description.
   */

  public Instruction ( Machine machine, Tokenizer tokenizer )
  {
    super(machine);
    // Set before parsing, so getLastInstCreated returns this instance even if parsing later
    // throws.
    last_inst_created = this;
    mods = new ArrayList<String>();
    preds = new ArrayList<OpKind>();
    dests = new ArrayList<OpKind>();
    srcs = new ArrayList<OpKind>();
    semanticExpr = null;

    tokenizer.eat(Tokenizer.OPCODE);
    opc = tokenizer.group();
    // A duplicate opcode is rejected before any operands are read.
    if (machine.hasInstruction(opc))
      throw new MachineError("An Instruction cannot be defined more than once");

    // Mods are the dot-separated parts after the first, for example "add.w.u" gives ["w", "u"].
    parseMods(opc);

    ArrayList<String> pred_names = new ArrayList<String>();
    ArrayList<String> dest_names = new ArrayList<String>();
    ArrayList<String> src_names = new ArrayList<String>();
    // One name set for all three sections, so a name may appear only once, even across sections.
    HashSet<String> opkind_names = new HashSet<String>();

    // The predicate list in parentheses is optional.
    if (tokenizer.match(Tokenizer.LPAREN))
    {
      while (!tokenizer.lookingAt(Tokenizer.RPAREN))
      {
        tokenizer.eat(Tokenizer.IDENT);
        String name = tokenizer.group();
        if (!opkind_names.add(name))
          tokenizer.inputError("Multiply defined operand kind name " + name);
        pred_names.add(name);
      }
    tokenizer.eat(Tokenizer.RPAREN);
    }

    // The destination list may be empty; it ends at "=".
    while (!tokenizer.lookingAt(Tokenizer.EQ))
    {
      tokenizer.eat(Tokenizer.IDENT);
      String name = tokenizer.group();
      if (!opkind_names.add(name))
        tokenizer.inputError("Multiply defined operand kind name " + name);
      dest_names.add(name);
    }
    tokenizer.eat(Tokenizer.EQ);

    while (!tokenizer.lookingAt(Tokenizer.LCURLY))
    {
      tokenizer.eat(Tokenizer.IDENT);
      String name = tokenizer.group();
      if (!opkind_names.add(name))
        tokenizer.inputError("Multiply defined operand kind name " + name);
      src_names.add(name);
    }
    tokenizer.eat(Tokenizer.LCURLY);

    opkind_table = new HashMap<String,OpKind>();
    // The definition loop ends at "}" or at the identifier "Semantics"; a name defined twice keeps
    // its last definition.
    while (!tokenizer.lookingAt(Tokenizer.RCURLY))
    {
      tokenizer.eat(Tokenizer.IDENT);
      String name = tokenizer.group(); 
      if (name.equals("Semantics"))
        break;
      if (!opkind_names.contains(name))
        tokenizer.inputError("Undeclared operand kind name " + name);
      tokenizer.eat(Tokenizer.COLON);
      OpKind opkind = new OpKind(this.machine,tokenizer);
      opkind_table.put(name,opkind);
    }

    // Operand kinds are added in declaration order, not definition order, which fixes each operand
    // kind's index.
    for (String name : pred_names)
    {
      OpKind opkind = opkind_table.get(name);
      if (opkind == null)
      {
        throw new MachineError("Operand kind " + name +
          " declared but not defined in instruction " + opc);
      }
      addPred(opkind);
    }

    for (String name : dest_names)
    {
      OpKind opkind = opkind_table.get(name);
      if (opkind == null)
      {
        throw new MachineError("Operand kind " + name +
          " declared but not defined in instruction " + opc);
      }
      addDest(opkind);
    }

    for (String name : src_names)
    {
      OpKind opkind = opkind_table.get(name);
      if (opkind == null)
      {
        throw new MachineError("Operand kind " + name +
          " declared but not defined in instruction " + opc);
      }
      addSource(opkind);
    }

    // Relies on group() still holding the identifier that stopped the definition loop.
    if (tokenizer.group().equals("Semantics"))
    {
      tokenizer.eat(Tokenizer.COLON);
      // "Semantics:" followed directly by "}" leaves no semantics, so the instruction counts as a
      // no-op.
      if (tokenizer.lookingAt(Tokenizer.RCURLY))
        semanticExpr = null;
      else
      {
        Expression expr = Expression.read(tokenizer);
        // The top level must be an operator expression, because getSemantics returns one and the
        // unconditional-branch tests read its top operator.
        if (!(expr instanceof OperatorExpression))
        {
          throw new MachineError(
            "Semantic expression is not an operator expression");
        }
        semanticExpr = (OperatorExpression) expr;
      }
    }

    tokenizer.eat(Tokenizer.RCURLY);
    // The name table is needed only while parsing and is dropped afterwards.
    opkind_table = null;
    // Registered only after a complete parse, so an instruction that failed to parse is never
    // added to the machine.
    this.machine.instructions.put(opc,this);
  }


  /** Create instruction with given opcode in a machine. */

  public Instruction ( Machine machine, String opc )
  {
    super(machine);
    last_inst_created = this;
    this.opc = opc;
    mods = new ArrayList<String>();
    parseMods(opc);
    preds = new ArrayList<OpKind>();
    dests = new ArrayList<OpKind>();
    srcs = new ArrayList<OpKind>();
    semanticExpr = null;
    // Without a machine, the instruction goes into the special-instruction table instead.
    if (this.machine == null)
      Machine.special_insts.put(this.opc,this);
    else
      this.machine.instructions.put(this.opc,this);
  }


  /** Parses the opcode modifiers */
  private void parseMods ( String opcode )
  {
    StringTokenizer tokenizer = new StringTokenizer(opcode,".");
    // Skips the base opcode; an opcode with no non-dot characters makes nextToken throw
    // NoSuchElementException.
    tokenizer.nextToken();
    while (tokenizer.hasMoreTokens())
      mods.add(tokenizer.nextToken());
  }


  /* Printing operations */


  /** Pretty prints the instruction. */

  public void prettyPrint ( PrettyPrinter p )
  {
    // Prints numbered placeholders (p0, d0, s0), not the names used in the source text.
    p.print("Instruction : " + opc + " ");

    if (preds.size() > 0 )
    {
      p.print("(");
      for (int i = 0; i < preds.size(); i++)
      {
        p.print("p"+i);
        if (i < preds.size() - 1)
          p.print(" ");
      }
      p.print(") ");
    }

    for (int i = 0; i < dests.size(); i++)
      p.print("d" + i + " ");
    p.print("=");
    for (int i = 0; i < srcs.size(); i++)
      p.print(" s" + i);
    p.println(" {");
    p.addIndent();

    for (int i = 0; i < preds.size(); i++)
    {
      preds.get(i).printFull(p);
      p.newLine();
    }
    for (int i = 0; i < dests.size(); i++)
    {
      dests.get(i).printFull(p);
      p.newLine();
    }
    for (int i = 0; i < srcs.size(); i++)
    {
      srcs.get(i).printFull(p);
      p.newLine();
    }

    if (semanticExpr != null)
    {
      p.print("Semantics : ");
      semanticExpr.prettyPrint(p);
      p.newLine();
    }

    p.unIndent();
    p.print("}");
  }


  /**
   * Appends the given operand kind to the predicate
   * operand kind list.
   */

  public void addPred ( OpKind opkind )
  {
    // Binds the operand kind to this instruction at its position within its own section; adding it
    // to another instruction overwrites both fields.
    opkind.inst = this;
    opkind.index = preds.size();
    opkind.roles = OpKind.PRED;
    preds.add(opkind);
  }


  public void addDest ( OpKind opkind )
  {
    opkind.inst = this;
    opkind.index = dests.size();
    opkind.roles = OpKind.DEST;
    dests.add(opkind);
  }

  public void addSource ( OpKind opkind )
  {
    opkind.inst = this;
    opkind.index = srcs.size();
    opkind.roles = OpKind.SRC;
    srcs.add(opkind);
  }


  /* Perform object operations */
  
  
  public String toPrintString ( )
  {
    return toString();
  }


  /* Retrieve instruciton properites */


  public String getOpcode ( )
  {
    return opc;
  }


  public List<String> getMods ( )
  {
    // Returns the internal list itself, so changes made by callers are seen by this instruction.
    return mods;
  }


  public OpKind getPred ( int index )
  {
    return preds.get(index);
  }


  public int getPredNum ( )
  {
    return preds.size();
  }


  public OpKind getDest ( int index )
  {
    return dests.get(index);
  }


  public int getDestNum ( )
  {
    return dests.size();
  }


  public OpKind getSrc ( int index )
  {
    return srcs.get(index);
  }


  public int getSrcNum ( )
  {
    return srcs.size();
  }


  public OperatorExpression getSemantics ( )
  {
    return semanticExpr;
  }


  public boolean isSpecial ( )
  {
    return machine == null;
  }


  public int getLength ( )
  {
    return length;
  }


  /**
   * Returns the last instruction created.
   */

  public static Instruction getLastInstCreated ( ) 
  {
    return last_inst_created;
  }


  /* Special instructions */


  public static Instruction LiveIn = new Instruction(null,"special.livein");
  public static Instruction ProcEntry = new Instruction(null,"special.procentry");
  public static Instruction ProcExit = new Instruction(null,"special.procexit"); 
  public static Instruction Control = new Instruction(null,"special.control"); 
  /**
   * Phi and Miu stay null until the static block below has run.
   */
  public static Instruction Phi;
  public static Instruction Miu;

  static
  {
    OpKind control_src = new OpKind(null,
      Collections.singletonList(new LocKind(null,Type.Int)),null);
    // The operand is added here, after the field initializers, because Control must already exist.
    Instruction.Control.addSource(control_src);
    Expression[] subexps = { new AtomicExpression(control_src) };
    // Control's semantics are a GOTO to its single integer source, which is what the branch checks
    // look for.
    Instruction.Control.semanticExpr = new OperatorExpression(Operator.GOTO,subexps,Type.Void);
  
    Phi = new Instruction(null,"special.phi");
    Miu = new Instruction(null,"special.miu");
  }


}
