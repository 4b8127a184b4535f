package Liberty.compiler.IR;

import Liberty.compiler.Extension.Profile;
import Liberty.compiler.IO.Tokenizer;

import java.util.Set;

/**
   Superclass of all code types.  

  "IR Code" is the common denominator for all pieces of the Intermediate
   Representation that have a label.  
*/
public abstract class Code extends IRObject
{
  /**
   * parent is null while the item is detached. index is its position in parent's children, kept
   * current by CodeContainer and set to -1 after removal.
   */
  CodeContainer parent = null;
  int index;
  Label label;
  /**
   * The label must be non-null. defineLabel registers this item under that label in the module.
   */
  Code(Module module,String label)
  {
    super(module);
    if(label==null)
      throw new IRError("Attempt to create a Code item with no label");
    this.label=module.defineLabel(label,this);
  }
  /**
   * Items built this way have a null label, which equals, hashCode and toPrintString all
   * dereference.
   */
  Code(Module module){ super(module); label=null; }

  /**
   * Reads "label:" and then picks the subclass from the label's own prefix. For example "cb:x"
   * builds a ControlBlock, and the prefix stays part of the label.
   */
  static Code read(Module module,Tokenizer tokenizer)
  {
    tokenizer.eat(Tokenizer.LABEL);
    String label_string=tokenizer.group();
    tokenizer.eat(Tokenizer.COLON);
    if(label_string.startsWith("op:"))
      return new Operation(module,label_string,tokenizer);
    else if(label_string.startsWith("cb:"))
      return new ControlBlock(module,label_string,tokenizer);
    else if(label_string.startsWith("rentry:"))
      return new EntryBlock(module,label_string,tokenizer);
    else if(label_string.startsWith("rexit:"))
      return new ExitBlock(module,label_string,tokenizer);
    else if(label_string.startsWith("proc:"))
      return new Procedure(module,label_string,tokenizer);
    else if(label_string.startsWith("region:"))
      return new Region(module,label_string,tokenizer);
    else if(label_string.startsWith("ds:"))
      return new DataSection(module,label_string,tokenizer);
    else if(label_string.startsWith("di:"))
      return new Data(module,label_string,tokenizer);
    throw new IRError("Unknown label type in label "+label_string);
  }

  /**
   * Equality and hashing use the label alone, so two items with equal labels are equal whatever
   * their contents.
   */
  public boolean equals(Object obj)
  { 
    if(obj==null || !(obj instanceof Code)) return false;
    Code code=(Code)obj;
    return this.getLabel().equals(code.getLabel());
  }
  public int hashCode(){
    return this.getLabel().hashCode();
  }

  final public String toPrintString(){ return getTypeString()+" "+getLabel().getString(); }

  /**
   * Falls back to the nearest ancestor that has a Profile, and returns null if none does.
   */
  public Profile getProfile()
  {
    Profile p=getExtension(Profile.class);
    if(p!=null) return p;
    if(parent!=null) return parent.getProfile();
    else return null;
  }

  public void setProfile(Profile p)
  {
    removeExtension(Profile.class);
    // A null profile just leaves the item without one, as on a ControlLink.
    if(p!=null) addExtension(p);
  }

  public abstract String getTypeString();
  public final Label getLabel(){ return label; }
  /**
   * Undefines the label without detaching the item from its parent.
   */
  void fold(){ module.undefLabel(label); }
  public void remove(){ parent.removeChild(this); module.undefLabel(label); }
  public CodeContainer getParent(){ return parent; }

  int getIndex()
    { if(parent==null) throw new IRError("Attempt to obtain the position of parent-less item "+getLabel().getString()); return index; }

  /**
   * Searches strictly above this item; the item itself is never tested.
   */
  public<Kind extends Code> Kind getAncestor(Class<Kind> typeID)
  {
    for(CodeContainer anc=parent;anc!=null;anc=anc.getParent())
      if(typeID.isInstance(anc))
        return typeID.cast(anc);
    return null;
  }

  public boolean hasAncestor(CodeContainer anc){
    for(CodeContainer a = parent; a!=null; a=a.getParent() )
      if(a == anc)
        return true;
    return false;
  }

  public Code getNext(){ return parent==null ? null : parent.getChildAfter(this); }
  public Code getPrevious(){ return parent==null ? null : parent.getChildBefore(this); }

  /**
   * @param typeID type of node to search for
   * @return an {@link Code} either equal to or containing
   * this one whose dynamic type is <tt>typeID</tt>
   */
  public <Kind extends Code> Kind getEquivTarget(Class<Kind> typeID)
  {
    if(typeID.isInstance(this))
      return typeID.cast(this);
    return getAncestor(typeID);
  }

  /**
   * @param typeID type of the source of all edges
   * @return all control edges incoming to this
   */
  public abstract<Kind extends Code> Set<ControlEdge<Kind>> getInEdges(Class<Kind> typeID);

  /**
   * @param typeID type of the destination of all edges
   * @return all control edges outgoing from this
   */
  public abstract<Kind extends Code> Set<ControlEdge<Kind>> getOutEdges(Class<Kind> typeID);

}
