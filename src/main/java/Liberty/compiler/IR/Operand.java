/*
 * An abstract base for the operands of an Operation. read parses a register operand when the input
 * starts with the register prefix and an immediate otherwise. Each operand keeps a back pointer to
 * its operation, which toLabel uses to build a name from the operation's label, the operand list
 * and the position within it.
 */
package Liberty.compiler.IR;

import Liberty.compiler.Expression.Expression;
import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Type.Type;
import Liberty.compiler.Type.Typeable;

public abstract class Operand extends IRObject implements Typeable {

    Operation operation;

    public static Operand read(Operation operation, Tokenizer tokenizer) {
        if (tokenizer.lookingAt(RegOperand.PREFIX))
            return new RegOperand(operation, tokenizer);
        return new ImmOperand(operation, tokenizer);
    }

    Operand(Operation operation) {
        super(operation.getModule());
        this.operation = operation;
    }

    public abstract void prettyPrint(PrettyPrinter p);

    public abstract Operand copy(Operation operation);

    public Operation getOperation() {
        return operation;
    }

    /**
     * Only updates the back pointer; toLabel then needs this operand to sit in one of that
     * operation's lists.
     */
    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    // Get a unique label for each operand, from its operation and position
    public String toLabel() {
        // Lists are searched in the order source, destination, predicate. For example, the second
        // source operand gets the operation's label followed by ".s1".
        int index = operation.indexOfSrcOperand(this);
        if (index > -1)
            return operation.getLabel() + ".s" + index;
        index = operation.indexOfDestOperand(this);
        if (index > -1)
            return operation.getLabel() + ".d" + index;
        index = operation.indexOfPredOperand(this);
        if (index > -1)
            return operation.getLabel() + ".p" + index;
        // Reached when the operand is in none of its operation's lists.
        throw new IRError("Operand " + this.toPrintString()
                + " is not contained by its operation "
                + operation.getLabel());
    }

    public abstract Type getType();

    public abstract Expression toExpression(); 

    public abstract <Typ extends Typeable>
      Typ toValue(Class<Typ> typeClass);
}
