package Liberty.compiler.IR;

/**
 * A top-level IR object that cannot have descendants
 */
public abstract class CodeAtom extends Code
{
  /**
   * Atoms always carry a label; there is no unlabelled constructor.
   */
  CodeAtom(Module module,String label){ super(module,label); }
}
