package Liberty.compiler.IR;

import Liberty.compiler.Expression.AtomicExpression;
import Liberty.compiler.Expression.Expression;
import Liberty.compiler.Expression.ExpressionVisitor;
import Liberty.compiler.Expression.Match.AnyMatch;
import Liberty.compiler.Expression.Match.ContainMatch;
import Liberty.compiler.Expression.Match.ExpressionMatch;
import Liberty.compiler.Expression.Match.OperatorMatch;
import Liberty.compiler.Expression.Operator;
import Liberty.compiler.Expression.OperatorExpression;
import Liberty.compiler.Extension.CallTargets;
import Liberty.compiler.Machine.Instruction;
import Liberty.compiler.Machine.OpKind;
import Liberty.compiler.Machine.Register;
import Liberty.compiler.Type.Type;
import Liberty.compiler.View.LinearView;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Provide single-line routines to check the semantics
 * of various machine instructions.
 */

public class Semantics
{
  /** Private constructor forces all access to be static */
  private Semantics ( ) { }


  /* Check for fallthrough */


  /**
   * Returns true if transfer of control along the given control link
   * falls through based on current code layout.
   */

  public static boolean isFallthru ( ControlLink link )
  {
    // Compares by identity: the first operation inside the destination must be the very operation
    // that follows the source in the current linear layout.
    Operation target = link.getDest().getFirstDescendant(Operation.class);
    Operation next = LinearView.getNext(link.getSource(),Operation.class);
    return target == next;
  }


  /**
   * Edge form of the check: the destination must be the next item of the destination's own runtime
   * class after the source in layout order.
   */
  public static <Kind extends Code> boolean isFallthru (
    ControlEdge<Kind> edge )
  {
    Kind source = edge.getSource();
    Kind dest = edge.getDest();
    Code source_next = LinearView.<Code>getNext(source,dest.getClass());
    return dest == source_next;
  }


  /**
   * Returns true if the given operation ends a block that falls
   * through to a successor, based on current block layout.
   */

  public static boolean fallsThru ( Operation oper )
  {
    // With several out links, a taken branch decides the successor, so this is never treated as
    // falling through.
    Set<ControlLink> out_links = oper.getOutLinks();
    if (out_links.size() > 1)
      return false;
    // With no out links, control falls through only when another operation follows in layout.
    if (out_links.size() == 0)
      return oper.getNext() != null;

    // Exactly one link: falling through depends only on whether its target is laid out next.
    ControlLink out_link = out_links.iterator().next();
    return isFallthru(out_link);
  }


  /**
   * Returns true if the given operation has no successors
   * (in the control flow sense).
   */

  public static boolean hasNoSuccessors ( Operation oper )
  {
    return oper.getOutEdges(Operation.class).isEmpty();
  }


  /* Convert expressions that use OpKinds to use Operands */


  /** Visitor that replaces OpKind's with Operands in an expression. */

  private static class ToOpVisitor
    extends ExpressionVisitor<Operation,Expression>
  {
    /**
     * An OpKind atom becomes the operand that this operation binds to it; any other atom is
     * returned as the same object.
     */
    public Expression atomicExp ( AtomicExpression exp, Operation op )
    {
      OpKind opkind = exp.toValue(OpKind.class);
      if (opkind != null)
        return new AtomicExpression(op.toOperand(opkind));
      return exp;
    }

    /**
     * Builds new operator nodes and keeps the operator and type, so the input expression is never
     * changed.
     */
    public Expression operatorExp ( OperatorExpression exp, Operation op )
    {
      int n = exp.getArity();
      Expression[] children = new Expression[n];
      for (int i = 0; i < n; i++)
        children[i] = exp.getChild(i).accept(this,op);
      return new OperatorExpression(exp.getOperator(),children,exp.getType());
    }
  }


  /**
   * Convert the given expression to use the operands
   * associated with the given operation.
   */

  public static Expression toOperandExp ( Operation oper, Expression exp )
  {
    // A null expression passes through, so a null branch target from getBranchTarget reaches the
    // caller as null.
    if (exp == null)
      return null;
    return exp.accept(new ToOpVisitor(),oper);
  }


  /** Visitor that replaces OpKind's and Operands with their values. */

  private static class ToValueVisitor
    extends ExpressionVisitor<Operation,Expression>
  {
    /**
     * Both OpKind atoms and Operand atoms end up as the operand's own expression.
     */
    public Expression atomicExp ( AtomicExpression exp, Operation op )
    {
      Operand operand;
      OpKind opkind = exp.toValue(OpKind.class);
      if (opkind != null)
        operand = op.toOperand(opkind);
      else
        operand = exp.toValue(Operand.class);
      // Atoms that are neither, such as constants, stay as they are.
      if (operand != null)
        return operand.toExpression();
      return exp;
    }

    public Expression operatorExp ( OperatorExpression exp, Operation op )
    {
      int n = exp.getArity();
      Expression[] children = new Expression[n];
      for (int i = 0; i < n; i++)
        children[i] = exp.getChild(i).accept(this,op);
      return new OperatorExpression(exp.getOperator(),children,exp.getType());
    }
  }


  /**
   * Convert the given expression to use the operand values
   * associated with the given operation.
   */

  public static Expression toValueExp ( Operation oper, Expression exp )
  {
    if (exp == null)
      return null;
    return exp.accept(new ToValueVisitor(),oper);
  }


  /* Checking branching semantics */


  private static ExpressionMatch goto_target = new AnyMatch();
  /**
   * goto_target is shared and holds whatever the most recent match bound to it.
   */
  private static ExpressionMatch goto_match;
  private static ExpressionMatch contains_goto_match;

  static
  {
    Operator[] ops = { Operator.GOTO };
    ExpressionMatch[] matches = { goto_target };
    goto_match = new OperatorMatch(ops,matches);
    // Matches a GOTO anywhere in an expression, not only at the top, so conditional branches count
    // as well.
    contains_goto_match = new ContainMatch(goto_match);
  }


  /**
   * Returns true if the semantics of a machine instruction
   * include a control flow transfer.
   */

  public static boolean isBranch ( Instruction inst )
  {
    // Control is checked first and always counts as a branch.
    if (inst == Instruction.Control)
      return true;
    Expression expr = inst.getSemantics();
    if (expr == null)
      return false;
    return contains_goto_match.matches(expr);
  }


  /**
   * Returns true if the semantics of a machine operation
   * include a control flow transfer.
   */

  public static boolean isBranch ( Operation oper )
  {
    return isBranch(oper.getInstruction());
  }


  /**
   * Returns true if the semantics of a machine instruction
   * indicate an unconditional control flow transfer.
   */

  public static boolean isUnconditionalBranch ( Instruction instr )
  {
    OperatorExpression expr = instr.getSemantics();
    if (expr == null)
      return false;
    // Only a GOTO at the top of the semantics counts; a GOTO nested deeper is a branch, but not an
    // unconditional one.
    return expr.getOperator() == Operator.GOTO;
  }


  /**
   * Returns true if the semantics of the given machine instruction
   * indicate an unconditional control flow transfer.
   */

  public static boolean isUnconditionalBranch ( Operation oper )
  {
    // A predicated operation may not execute, so it is never an unconditional branch.
    if (oper.getNumPredOperands() != 0)
      return false;
    return isUnconditionalBranch(oper.getInstruction());
  }


  /**
   * Returns the expression that specifies the target
   * of a branch operation with given the given instruction.
   */

  public static Expression getBranchTarget ( Instruction inst )
  {
    Expression exp = inst.getSemantics();
    // The match fills goto_target, so this match and the following getMatch() must stay next to
    // each other.
    if (!contains_goto_match.matches(exp))
      return null;
    return goto_target.getMatch(); 
  }

  /**
   * Returns the expression that specifies the target
   * of the given branch operation.
   */

  public static Expression getBranchTarget ( Operation oper )
  {
    // The target is expressed with this operation's operands in place of the instruction's operand
    // kinds.
    Expression opkind_exp = getBranchTarget(oper.getInstruction());
    return toOperandExp(oper,opkind_exp);
  }


  public static Expression getBranchTargetValue ( Operation oper )
  {
    // Like getBranchTarget(Operation), but the target is reduced to operand values, so a label or
    // a register can be recognised.
    Expression opkind_exp = getBranchTarget(oper.getInstruction());
    return toValueExp(oper,opkind_exp);
  }


  /**
   * Returns true if the given operation is a procedure call.
   */

  public static boolean isCall ( Operation oper )
  {
    // A call must also continue with the next operation in layout, which separates it from a plain
    // jump.
    if (!fallsThru(oper))
      return false;
    Expression target_exp = getBranchTargetValue(oper);
    if (target_exp == null)
      return false;
    LabelConstant target_label_c = target_exp.toValue(LabelConstant.class);
    if (target_label_c != null)
    {
      // A label with no code, or with code that is not a ControlBlock, lies outside the current
      // control flow and counts as a call; a label on a ControlBlock is an ordinary branch.
      Code target_code = target_label_c.getValue().getCode();
      return (target_code == null) ||
             (!(target_code instanceof ControlBlock));
    }
    else
    {
      // Any branch through a register that falls through counts as a call.
      Register target_reg = target_exp.toValue(Register.class);
      if (target_reg != null)
        return true;
    }
    throw new IRError("branch target is neither a label nor a register" +
      " in " + oper.getLabel());
  }


  /**
   * Returns true if the given operation is a procedure return.
   */

  public static boolean isRet ( Operation oper )
  {
    // A branch with no operation successors leaves the procedure.
    return isBranch(oper) && hasNoSuccessors(oper);
  }


  /* Finding call targets */


  /**
   * Returns the list of possible call targets for the given
   * call operation, on null if operation isn't a call.
   */

  public static List<Label> getCallTargets ( Operation oper )
  {
    // Uses the same classification as isCall, so the two must be changed together.
    if (!fallsThru(oper))
      return null;
    Expression target_exp = getBranchTargetValue(oper);
    if (target_exp == null)
      return null;
    LabelConstant target_label_c = target_exp.toValue(LabelConstant.class);
    if (target_label_c != null)
    {
      Label target_label = target_label_c.getValue();
      Code target_code = target_label_c.getValue().getCode();
      if ((target_code == null) ||
          !(target_code instanceof ControlBlock))
        return Collections.singletonList(target_label);
      return null;
    }
    else
    {
      Register target_reg = target_exp.toValue(Register.class);
      if (target_reg != null)
      {
        // For a register call, the possible callees come only from the CallTargets extension;
        // without it this throws instead of guessing.
        CallTargets targets_ext =
          oper.getExtension(CallTargets.class);
        if (targets_ext == null)
        {
          throw new IRError(
            "register call without a call_targets extension: " +
            oper.getLabel().getString());
        }
        return targets_ext.getTargets();
      }
    }
    throw new IRError("branch target is neither a label nor a register" +
      " in " + oper.getLabel());
  }


  /* Check register definitions */


  /** Returns true if the given operation defines a predicate. */

  public static boolean isPredicateDefine ( Operation oper )
  {
    for (int i = 0; i < oper.getNumDestOperands(); i++)
    {
      Type type = oper.getDestOperand(i). getType();
      // True when the destination type is Pred or one of its subtypes.
      if (Type.Pred.isSuper(type))
        return true;
    }
    return false;
  }


  /* Check if instruction or operation is phi */


  public static boolean isPhi ( Instruction inst )
  {
    // Miu counts as a phi, so every check based on isPhi also covers Miu.
    return (inst == Instruction.Phi) || (inst == Instruction.Miu);
  }

  public static boolean isPhi ( Operation oper )
  {
    return isPhi(oper.getInstruction());
  }


  /* Check if instruction or operation is miu */


  public static boolean isMiu ( Instruction inst )
  {
    // Tests the opcode suffix, unlike isPhi's identity test; "special.miu" matches, and so does
    // any machine opcode ending in "miu".
    return inst.getOpcode().endsWith("miu");
  }

  public static boolean isMiu ( Operation oper )
  {
    return isMiu(oper.getInstruction());
  }


  /* Check if instruction or operation is no-op */


  public static boolean isNop ( Instruction inst )
  {
    // With no semantics, an instruction counts as a no-op; this also holds for the special
    // instructions whose semantics are never set (LiveIn, ProcEntry, ProcExit, Phi, Miu).
    return inst.getSemantics() == null;
  }

  public static boolean isNop ( Operation oper )
  {
    return isNop(oper.getInstruction());
  }


  /* Check if instruction or operation is a procedure eixt */


  public static boolean isProcExit ( Instruction inst )
  {
    return inst == Instruction.ProcExit;
  }

  public static boolean isProcExit ( Operation oper )
  {
    return isProcExit(oper.getInstruction());
  }


  /** Returns true if the given operation is a call to a routine whose name ends in "malloc". */

  public static boolean isMalloc ( Operation oper )
  {
    if (!isCall(oper))
      return false;
    // A call through a register, or to an immediate that is no label, names no routine.
    LabelConstant labelConstant = oper.getSrcOperand(0).toValue(LabelConstant.class);
    return labelConstant != null && labelConstant.getValue().getString().endsWith("malloc");
  }

  /* Check if instruction or operation is an addition */


  public static boolean isAdd ( Instruction inst )
  {
    // A prefix test: any opcode that begins with "add" counts.
    return inst.getOpcode().startsWith("add");
  }

  public static boolean isAdd ( Operation oper )
  {
    return isAdd(oper.getInstruction());
  }


  /* Check if instruction or operation is a move */


  public static boolean isMove ( Instruction inst )
  {
    return inst.getOpcode().startsWith("mov");
  }

  public static boolean isMove ( Operation oper )
  {
    // A phi with a single source just copies it, so it is treated as a move.
    return isMove(oper.getInstruction()) ||
           (isPhi(oper.getInstruction()) && (oper.getNumSrcOperands() == 1));

  }

  /* Check if instruction or operation is a copy */


  public static boolean isCopy ( Operation oper )
  {
    // Only a move whose first source is a register is a copy; moves of immediates are not.
    return isMove(oper) && (oper.getSrcOperand(0) instanceof RegOperand);

  }


  /* Check if instruction or operation is a load */


  public static boolean isLoad ( Instruction inst )
  {
    // A prefix test: any opcode that begins with "ld" counts.
    return inst.getOpcode().startsWith("ld");
  }

  public static boolean isLoad ( Operation oper )
  {
    return isLoad(oper.getInstruction());
  }


  /* Check if instruction or operation is a store */


  public static boolean isStore ( Instruction inst )
  {
    // A prefix test: any opcode that begins with "st" counts.
    return inst.getOpcode().startsWith("st");
  }

  public static boolean isStore ( Operation oper )
  {
    return isStore(oper.getInstruction());
  }


}
