/*
 * Wraps a machine register as an operand of an Operation, so it can be printed, typed, copied to
 * another operation, or turned into an expression or typed value. It also holds per-operand
 * dataflow results as extensions. The reaching-definition set is only allowed when this operand is
 * a source of its operation. The upwards-exposed-use set is only allowed when it is a destination.
 * The add methods create a result on first use, while the remove methods require one to exist
 * already.
 */
package Liberty.compiler.IR;

import Liberty.compiler.Analysis.ReachingDefs;
import Liberty.compiler.Analysis.UpwardsExposedUses;
import Liberty.compiler.Expression.AtomicExpression;
import Liberty.compiler.Expression.Expression;
import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Machine.Register;
import Liberty.compiler.Type.Type;
import Liberty.compiler.Type.Typeable;

import java.util.Set;
import java.util.regex.Pattern;

/*
  This class represents an operand that is a register.
*/
public class RegOperand extends Operand {
/*
  As with all Operands, a RegOperand consists of
  a reference to the Operation that uses/defines
  the Operand.
*/
	public final static Pattern PREFIX = Register.PREFIX;
	/**
	 * Mutable through setRegister; the copy method shares this same Register object rather than
	 * duplicating it.
	 */
	private Register reg;
	public RegOperand(Operation operation, Register reg) {
		super(operation);
		this.reg = reg;
	}

	/**
	 * Parses the register name from the tokenizer against the machine of this operand's module
	 * instead of taking a ready-made Register.
	 */
	public RegOperand(Operation operation, Tokenizer tokenizer) {
		super(operation);
		reg = Register.read(getModule().getMachine(),tokenizer);
	}

	/**
	 * Binds the same Register to another operation; extensions such as dataflow results are not
	 * passed along by this constructor call.
	 */
	public RegOperand copy(Operation o) {
		return new RegOperand(o, reg);
	}
	public void prettyPrint(PrettyPrinter p) {
		p.print(reg.toString());
	}
	public String toPrintString() {
		return toString();
	}

	/** Returns the register that this Operand references */
	public Register getRegister() {
		return reg;
	}
	/** Sets the register that this Operand references */
	public void setRegister(Register reg) {
		this.reg = reg;
	}

	public Type getType() {
		return reg.getType();
	}

	public Expression toExpression() {
		return new AtomicExpression(reg);
	}

	@SuppressWarnings("unchecked")
	public <Typ extends Typeable> Typ toValue(Class<Typ> clss) {
		if(clss.isAssignableFrom(Register.class))
			return clss.cast(reg);
		return null;
	}

	/**
	 * Throws IRError unless this operand is a source of its operation; returns null if no
	 * reaching-def result has been attached yet.
	 */
	public Set<RegOperand> getReachingDefs() {
		if(!(operation.containsSrcOperand(this)))
			throw new IRError("this operand is not a use of a register, cannot inquire reaching defs");
		else
			return getExtension(ReachingDefs.Result.class);
	}

	/**
	 * Mirror of getReachingDefs for destination operands: throws IRError unless this is a def, and
	 * returns null while no result is attached.
	 */
	public Set<RegOperand> getUpwardsExposedUses() {
		if(!(operation.containsDestOperand(this)))
			throw new IRError("this operand is not a def of a register, cannot inquire upwards exposed uses");
		else
			return getExtension(UpwardsExposedUses.Result.class);
	}

	public int getNumReachingDefs() {
		Set<RegOperand> reach = getReachingDefs();
		// -1 separates "never analysed" (no result attached) from an analysed operand with zero
		// defs, which gives 0.
		if(reach == null) return -1;
		return reach.size(); }

	public int getNumUpwardsExposeds() {
		Set<RegOperand> uses = getUpwardsExposedUses();
		if(uses == null) return -1;
		return uses.size(); }

	public void addReachingDef(RegOperand o){
		if(!(operation.containsSrcOperand(this)))
			throw new IRError("this operand is not a use of a register, cannot inquire reaching defs");
		else{
			ReachingDefs.Result defs = getExtension(ReachingDefs.Result.class);
			// Lazily creates and attaches an empty result, so even addReachingDef(null) leaves the
			// operand marked as analysed with an empty set.
			if (defs==null){
				defs = new ReachingDefs.Result(module);
				addExtension(defs);
			}
			if(o!=null)
				defs.add(o);
		}
	}
	public void addUpwardsExposedUse(RegOperand o){
		if(!(operation.containsDestOperand(this)))
			throw new IRError("this operand is not a def of a register, cannot inquire upwards exposed uses");
		else{
			UpwardsExposedUses.Result uses = getExtension(UpwardsExposedUses.Result.class);
			// Same lazy creation as addReachingDef; a null argument only ensures the empty set
			// exists.
			if (uses==null){
				uses = new UpwardsExposedUses.Result(module);
				addExtension(uses);
			}
			if(o!=null)
				uses.add(o);
		}
	}
	public void removeReachingDef(RegOperand o) {
		if(!(operation.containsSrcOperand(this)))
			throw new IRError("this operand is not a use of a register, cannot inquire reaching defs");
		else{
			ReachingDefs.Result defs = getExtension(ReachingDefs.Result.class);
			// Removal needs an existing set; calling this before any add raises IRError instead of
			// creating one.
			if(defs == null)
				throw new IRError(this.toLabel() + " does not have a reaching def set yet, cannot remove from it");
			defs.remove(o);
		}
	}

	public void removeUpwardsExposedUse(RegOperand o) {
		if(!(operation.containsDestOperand(this)))
			throw new IRError("this operand is not a def of a register, cannot inquire upwards exposed uses");
		else{
			UpwardsExposedUses.Result uses = getExtension(UpwardsExposedUses.Result.class);
			if(uses == null)
				throw new IRError(this.toLabel() + " does not have a upwards exposed use set yet, cannot remove from it");
			uses.remove(o);
		}
	}
}
