/*
 * Validates an IR tree in two ways. It checks that every code's parent field points to the
 * container that actually holds it. It also checks that immediate operands and data initializers
 * are built only from integer, float or string constants. The hierarchy check walks children
 * recursively, passing each container down as the expected parent. The constant checks reach
 * operations and data items through a LinearView over the container and descend operator
 * expressions to their atoms. Any failure throws IRError.
 */
package Liberty.compiler.IR;

import Liberty.compiler.Expression.AtomicExpression;
import Liberty.compiler.Expression.Expression;
import Liberty.compiler.Expression.FloatConstant;
import Liberty.compiler.Expression.IntConstant;
import Liberty.compiler.Expression.OperatorExpression;
import Liberty.compiler.Expression.StringConstant;
import Liberty.compiler.Type.Typeable;
import Liberty.compiler.View.LinearView;

import java.util.ArrayList;
import java.util.Iterator;

public class IntegrityCheck {

    public static void checkHierarchy(CodeContainer cc) {
        CodeContainer parent = cc.parent;
        // Clears the root's parent so the recursion can start with a null expected parent and the
        // check also works for a subtree inside a larger container.
        cc.parent = null;
        recursiveCheckHierarchy(cc,null);
        cc.parent = parent;
    }

    private static void recursiveCheckHierarchy(Code code,
                                                CodeContainer parent) {
        // Compares by identity, so a child whose parent field still names another container fails
        // here.
        if (code.parent != parent)
            throw new IRError("Hierarchy inconsistency found!");
            
        if (code instanceof CodeContainer) {
            CodeContainer cc = (CodeContainer) code;
            if (!cc.children.isEmpty()) {
                Iterator<Code> codeIter = cc.children.iterator();
                while (codeIter.hasNext()) {
                    recursiveCheckHierarchy(codeIter.next(),cc);
                }
            }
        }
    }

    /**
     * Runs the operand check first, then the data initializer check.
     */
    public static void checkCompileTimeConsts(CodeContainer cc) {
        checkCompileTimeImmOperands(cc);
        checkCompileTimeDataInits(cc);
    }

    public static void checkCompileTimeImmOperands(CodeContainer cc) {
        Iterator<Operation> operationIter =
            new LinearView<Operation>(Operation.class,cc).iterator();
        while (operationIter.hasNext()) {
            Operation operation = operationIter.next();
            // Predicate, destination and source operands are all checked alike.
            checkImmOperands(operation.pred_operands);
            checkImmOperands(operation.dest_operands);
            checkImmOperands(operation.src_operands);
        }
    }

    private static void checkImmOperands(ArrayList<? extends Operand> operands) {
        Iterator<? extends Operand> operandIter = operands.iterator();
        while (operandIter.hasNext()) {
            Operand operand = operandIter.next();
            // Register operands are skipped; only immediates are turned into expressions.
            if (operand instanceof ImmOperand) {
                recursiveCheckConstExpr(((ImmOperand) operand).toExpression());
            }
        }
    }

    /**
     * Any atom other than the three constant kinds throws, reporting its type; expressions that
     * are neither atomic nor operator expressions are accepted without checking.
     */
    private static void recursiveCheckConstExpr(Expression expr) {
        if (expr instanceof AtomicExpression) {
            Typeable atom = ((AtomicExpression)expr).getAtom();
            if (!(atom instanceof IntConstant) &&
                !(atom instanceof FloatConstant) &&
                !(atom instanceof StringConstant))
                 throw new IRError("ImmOperand with non-constant type " +
                     atom.getType().toPrintString());
        } else if (expr instanceof OperatorExpression) {
            for (int i = 0; i<((OperatorExpression)expr).getArity(); i++) {
                recursiveCheckConstExpr(((OperatorExpression)expr).getChild(i));
            }
        }
    }

    public static void checkCompileTimeDataInits(CodeContainer cc) {
        Iterator<Data> dataIter =
            new LinearView<Data>(Data.class,cc).iterator();
        while (dataIter.hasNext()) {
            Data data = dataIter.next();
            // Every initializer of every Data item must pass the same constant test.
            Iterator<DataInit> datainitIter = data.getInitsIter();
            while (datainitIter.hasNext()) {
                DataInit datainit = datainitIter.next();
                recursiveCheckConstExpr(datainit.getExpr());
            }
        }
    }

}
