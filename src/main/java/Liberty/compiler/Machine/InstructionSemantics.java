package Liberty.compiler.Machine;

import Liberty.compiler.Expression.AtomicExpression;
import Liberty.compiler.Expression.Expression;
import Liberty.compiler.Expression.ExpressionVisitor;
import Liberty.compiler.Expression.Operator;
import Liberty.compiler.Expression.OperatorExpression;
import Liberty.compiler.Type.Type;
import Liberty.compiler.Type.Typeable;

/**
 * Provide single-line routines to check the semantics
 * of various machine instructions.
 */

public final class InstructionSemantics
{
  /** Private constructor forces all access to be static */
  private InstructionSemantics ( ) { }


  /** Visitor that finds the first subexpression using a given operator. */

  private static class FOSVisitor
    extends ExpressionVisitor<Operator,OperatorExpression> 
  {
    /**
     * Atoms never match; only operator nodes are compared.
     */
    public OperatorExpression atomicExp ( AtomicExpression exp,
      Operator op )
    {
      return null;
    }

    public OperatorExpression operatorExp ( OperatorExpression exp,
      Operator op )
    {
      if (exp.getOperator() == op)
        return exp;
      else
      {
        // Searches depth-first from left to right, so the leftmost-outermost match is returned.
        for (int i = 0; i < exp.getArity(); i++)
        {
          OperatorExpression result =
            exp.getChild(i).accept(this,op);
          if (result != null)
            return result;
        }
        return null;
      }
    }
  }


  private static OperatorExpression findOperatorSubexpr (
    Expression exp, Operator op )
  {
    return exp.accept(new FOSVisitor(),op);
  }


  /**
   * Returns true if the semantics of a machine instruction
   * include a control flow transfer.
   */

  public static boolean isBranch ( Instruction instr )
  {
    Expression expr = instr.getSemantics();
    if (expr == null) 
      return false;
    return findOperatorSubexpr(expr,Operator.GOTO) != null;
  }


  /** Returns true if the semantics of a machine instruction
   *  indicate an unconditional control flow transfer. */

  public static boolean isUnconditionalBranch ( Instruction instr )
  {
    OperatorExpression expr = instr.getSemantics();
    if (expr == null) 
      return false;
    // Only a GOTO at the top counts; a nested GOTO is a branch but not an unconditional one.
    return expr.getOperator() == Operator.GOTO;
  }


  /** Returns the expression that specifies the target of a branch instruction. */

  public static Expression getBranchTarget ( Instruction inst )
  {
    // The instruction must have semantics containing a GOTO; otherwise expr or branch_exp is null.
    // Child 0 is the target.
    Expression expr = inst.getSemantics();
    OperatorExpression branch_exp = findOperatorSubexpr(expr,Operator.GOTO);
    return branch_exp.getChild(0); 
  }


  public static boolean isCall ( Instruction instr )
  {
    // A call is a branch that also assigns the integer register "RA".
    return isBranch(instr) &&
      modifiesTypeable(instr.getSemantics(),
        instr.getMachine().getRegisterClass(Type.Int).getReg("RA"));
  }


  public static boolean modifiesTypeable ( OperatorExpression opExpr, Typeable typeable )
  {
    if (opExpr == null)
      return false;

    Operator op = opExpr.getOperator();

    // Only assignments at the top, or directly within SEMI sequences, are found; an assignment
    // nested under any other operator is not seen.
    if (op == Operator.SEMI)
    {
      for (int i=0; i<opExpr.getArity(); ++i)
      {
        if (opExpr.getChild(i) instanceof OperatorExpression &&
            modifiesTypeable((OperatorExpression) opExpr.getChild(i), typeable))
          return true;
      }
      return false;
    }
    else if (op == Operator.ASGN)
    {
      Expression subExpr = opExpr.getChild(0);
      // The assignment target is compared with equals(), and only when it is an atom.
      if (subExpr instanceof AtomicExpression)
        return ((AtomicExpression) subExpr).getAtom().equals(typeable);
      else
        return false;
    }
    else
      return false;
  }


  public static boolean isRet ( Instruction instr )
  {
    Expression[] exprs = {
      new AtomicExpression(
        instr.getMachine().getRegisterClass(Type.Int).getReg("RA"))
    };
    // A return is a branch whose semantics contain GOTO(RA); matching uses equality with this
    // newly built expression.
    return isBranch(instr) && instr.getSemantics().contains(
      new OperatorExpression(Operator.GOTO, exprs));
  }


  /** Returns true if the given instruction is a no-op */

  public static boolean isNop ( Instruction inst )
  {
    return inst.getSemantics() == null;
  }


}
