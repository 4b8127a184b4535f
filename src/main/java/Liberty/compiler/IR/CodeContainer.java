package Liberty.compiler.IR;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.View.LinearView;
import Liberty.util.structures.UniqueList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * A top-level IR object that contains subhierarchies of other
 * objects
 */
public abstract class CodeContainer extends Code
{
  /**
   * Order of the children. Each child's index field must equal its position in this list, and
   * every mutation renumbers the children after the change.
   */
  UniqueList<Code> children = new UniqueList<Code>();
  CodeContainer(Module module,String label){ super(module,label); }
  CodeContainer(Module module){ super(module); }

  /**
   * Reads "{ child* }". Empty braces give no children.
   */
  void readChildren(Tokenizer tokenizer)
  {
    tokenizer.eat(Tokenizer.LCURLY);
    while(!tokenizer.lookingAt(Tokenizer.RCURLY))
    {
      Code child=Code.read(module,tokenizer);
      appendChild(child); // must be called here to properly set the parent
    }
    tokenizer.eat(Tokenizer.RCURLY); 
  }

  void printChildren(PrettyPrinter p)
  {
    p.println("{");
    p.addIndent();
    for(Code code:children)
      code.prettyPrint(p);
    p.unIndent();
    p.print("}");
    p.newLine();
  }

  void fold()
  {
    super.fold(); // undefines this container's own label
    for(Code child:children)
      child.fold();
  }

  /**
   * Children are removed first, each undefining its own labels recursively, and then this
   * container detaches itself. It must have a parent.
   */
  public void remove()
  {
    while(!children.isEmpty()){
      // Always takes the current first child, because child.remove takes it out of this list. A
      // for-each loop here would fail on concurrent modification.
      Code child = children.iterator().next();
      child.remove();
    }
    parent.removeChild(this);
    module.undefLabel(label);
  }

  public void prettyPrint(PrettyPrinter p){
    this.getLabel().prettyPrint(p);
    p.println(":");
    p.addIndent();
    this.printExtensions(p,true);
    this.printChildren(p);
    p.unIndent();
  }

  public List<Code> getChildren(){ return Collections.unmodifiableList(children); }
  /**
   * Relies on cur.index, so cur must be a child of this container.
   */
  public Code getChildBefore(Code cur){
    int index = cur.index;
    return index<=0 ? null : children.get(index-1);
  }
  public Code getChildAfter(Code cur){
    int index = cur.index;
    return index>=children.size()-1 ? null : children.get(index+1);
  }
  /**
   * Detaches child from its old parent first. When the old parent is this container, index refers
   * to the list before that removal, so a child moved later lands where asked.
   */
  void insertChildAt(Code child,int index)
  {
    CodeContainer prev_par = child.getParent();
    if(prev_par == this && child.index < index)
      index--;
    if(prev_par != null)
      prev_par.removeChild(child);
    children.add(index,child);      // this is O(n)
    child.parent=this;
    child.index=index;
    for(int i=index+1; i<children.size(); i++) // update children's indices
      {
        Code c =children.get(i);
        c.index = i;
      }
  }
  public void prependChild(Code code){
    this.insertChildAt(code,0);
  }
  public void appendChild(Code code){
    this.insertChildAt(code,children.size());
  }
  public void addChildBefore(Code code,Code point){
    this.insertChildAt(code,point.index);
  }
  public void addChildAfter(Code code,Code point){
    this.insertChildAt(code,point.index+1);
  }

  /**
   * Detaches all children from this container
   */
  public void clearChildren()
  {
    for(Code code:children)
    {
      code.parent = null;
      code.index = -1;
    }
    children.clear();
  }


  public abstract CodeContainer create(String label);
  protected static int labelCount=1;
  static final double MIN_WEIGHT=0.1;
  /**
   * Moves every child after point into a new container with a label from Module.newLabel guided
   * by this one's, for example "cb:x.4" for "cb:x.3", and point stays here. This container must
   * have a parent.
   */
  public CodeContainer split(Code point){
    String newlabel = module.newLabel(this.getClass(), this);
    CodeContainer container = this.create(newlabel);
    // i never advances: appendChild takes children[i] out of this list, which shifts the next
    // child into position i.
    for(int i=point.index+1; children.size()>i;) // moving children from point.index+1 to the end to a new split container
      container.appendChild(children.get(i));
    this.getParent().addChildAfter(container,this);
    return container;
  }

  public boolean isEmpty(){
    return children.isEmpty();
  }
  public int numChildren()
    { return children.size(); }
  public Code getChild(int index){
    try{
      return children.get(index);
    }catch(IndexOutOfBoundsException e){
      throw new IRError(this.toPrintString()+" does not have child #"+index);
    }
  }
  public Code getFirstChild(){
    return children.isEmpty() ? null : children.get(0);
  }
  public Code getLastChild(){
    return children.isEmpty() ? null : children.get(children.size()-1);
  }
  public boolean hasChild(Code child){
    return children.contains(child);
  }
  public void removeChild(Code child){
    if(child.getParent()!=this)
      throw new IRError("attempt to remove nonexistent child "+child.getLabel()+
                        " from container "+getLabel());
    this.children.remove(child.index);
    child.parent = null;
    for(int i=child.index; i<children.size(); i++){
      Code c =children.get(i);
      c.index = i;
    }
    child.index = -1;
  }
  public void replaceChild(Code code,Code newChild){
    if(code.parent!=this)
      throw new IRError("Item to be replaced is not part of this container");
    children.set(code.index,newChild);
    newChild.parent = this;
    newChild.index = code.index;
    code.parent = null;
    code.index = -1;
  }

  public<Kind extends Code>HashSet<Kind> getDescendants(Class<Kind> typeID)
  {
    HashSet<Kind> result = new HashSet<Kind>();
    for(Code child:children)
      if(typeID.isInstance(child))
        result.add(typeID.cast(child));
      else if(child instanceof CodeContainer)
        result.addAll(((CodeContainer)child).getDescendants(typeID));
    return result;
  }

  /**
   * The first descendant of the type in preorder, wherever it stands; null when there is none.
   */
  public<Kind extends Code>Kind getFirstDescendant(Class<Kind> typeID)
  {
    for(Code child:children){
      Kind found=typeID.isInstance(child) ? typeID.cast(child)
        : child instanceof CodeContainer ? ((CodeContainer)child).getFirstDescendant(typeID) : null;
      if(found!=null) return found;
    }
    return null;
  }

  public<Kind extends Code>Kind getLastDescendant(Class<Kind> typeID)
  {
    for(int i=children.size()-1; i>=0; i--){
      Code child=children.get(i);
      Kind found=typeID.isInstance(child) ? typeID.cast(child)
        : child instanceof CodeContainer ? ((CodeContainer)child).getLastDescendant(typeID) : null;
      if(found!=null) return found;
    }
    return null;
  }

  public boolean hasDescendant(Code code){
    return code.hasAncestor(this);
  }

  public<Kind extends Code> Kind getEquivTarget(Class<Kind> typeID)
  {
    Kind code=super.getEquivTarget(typeID);
    if(code!=null) return code;
    else return getFirstDescendant(typeID);
  }

  void absorb()// moves all of this container's children into its parent, in its place
  {
    CodeContainer parent=this.getParent();
    if(parent==null)
      throw new NullPointerException();
    Code sibling=this.getPrevious();
    // Iterates over a copy because moving each child changes this.children. With no previous
    // sibling the first child goes to the front of the parent.
    for(Code child:new ArrayList<Code>(this.children))
    {
      if(sibling==null) parent.prependChild(child);
      else parent.addChildAfter(child,sibling);
      sibling=child;
    }
    parent.removeChild(this);
  }

  public<Kind extends Code>Kind getMostFrequentDescendant(Class<Kind> type) {
    return getMostFrequentDescendant(type, -1.0);
  }


  /**
   * The first descendant in LinearView order is the starting candidate whatever its weight, and
   * its weight, when it has a Profile, raises the running threshold. A later one replaces it only
   * when its weight strictly exceeds the running threshold. Every later descendant needs a non-null
   * Profile.
   */
  protected<Kind extends Code>Kind getMostFrequentDescendant(Class<Kind> type, double thresh)
  {
    double threshold = thresh;
    Iterator<Kind> descendants = new LinearView(type,this).iterator();
    if(!descendants.hasNext())
      return null;
    Kind max = descendants.next();
    if(max.getProfile()!=null)
      threshold = Math.max(threshold, max.getProfile().getWeight());
    while(descendants.hasNext()){
      Kind descendant = descendants.next();
      if (descendant.getProfile().getWeight() > threshold) {
        threshold = descendant.getProfile().getWeight();
        max = descendant;
      }
    }
    return max;
  }

  private static ControlEdge<ControlBlock> mostFrequentInCFlow(ControlBlock code,Set<ControlBlock> excluding)
  {
    ControlEdge<ControlBlock> result=null;
    // Starting at -1 lets a zero-weight edge be chosen. The result is null only when there are no
    // in-edges or every source is excluded.
    double curmax=-1; // the max flow seen so far
    for(ControlEdge<ControlBlock> flow:code.getInEdges(ControlBlock.class)){
      if(flow.getProfile().getWeight()>curmax && !excluding.contains(flow.getSource())){
        result = flow;
        curmax = result.getProfile().getWeight();
      }
    }
    return result;
  }

  private static ControlEdge<ControlBlock> mostFrequentOutCFlow(ControlBlock code,Set<ControlBlock> excluding)
  {
    ControlEdge<ControlBlock> result=null;
    double curmax=-1; // the max flow seen so far
    for(ControlEdge<ControlBlock> flow:code.getOutEdges(ControlBlock.class)){
      if(flow.getProfile().getWeight()>curmax && !excluding.contains(flow.getDest())){
        result = flow;
        curmax = result.getProfile().getWeight();
      }
    }
    return result;

  }

  /**
   * An edge is desirable when both the edge and its source weigh at least MIN_WEIGHT of this
   * block. For example, a block of weight 200 needs an edge and a source of at least 20 each.
   */
  private static boolean desirableInCFlow(Code code,ControlEdge<ControlBlock> inflow) {
    ControlBlock source=inflow.getSource();
    return inflow.getProfile().getWeight()/code.getProfile().getWeight() >= MIN_WEIGHT &&
      source.getProfile().getWeight()/code.getProfile().getWeight() >= MIN_WEIGHT;
  }

  private static boolean desirableOutCFlow(Code code,ControlEdge<ControlBlock> outflow){
    ControlBlock dest=outflow.getDest();
    return outflow.getProfile().getWeight()/code.getProfile().getWeight() >= MIN_WEIGHT &&
      dest.getProfile().getWeight()/code.getProfile().getWeight() >= MIN_WEIGHT;
  }

  /**
   * Regroups the control blocks of this container into regions, each grown
   * around the most frequent remaining control block, and makes those regions
   * the children of this container
   */
  public void formRegions()
  {
    // Each pass takes the heaviest ControlBlock still under this container and moves it into a new
    // region, so the loop ends once none remain.
    ArrayList<Region> regions=new ArrayList<Region>();
    HashSet<ControlBlock> selectedControlBlocks=new HashSet<ControlBlock>();
    while(true) // loop to select all the targets
    {
      ControlBlock seed=this.getMostFrequentDescendant(ControlBlock.class);
      if(seed==null) break;
      // A fresh label guided by this container's, e.g. "region:main.1" under "proc:main".
      String region_label = module.newLabel(Region.class, this);
      Region region=new Region(module,region_label);
      regions.add(region);
      // Assumes the seed's siblings are ControlBlocks.
      ControlBlock seedOrigNext=(ControlBlock)seed.getParent().getChildAfter(seed);
      ControlBlock seedOrigPrev=(ControlBlock)seed.getParent().getChildBefore(seed);
      seed.getParent().removeChild(seed);
      region.appendChild(seed);
      selectedControlBlocks.add(seed);
      // search forward
      ControlBlock current=seed;
      ControlBlock origNext=seedOrigNext;
      while(true)
      {
        // An empty block gives no flow to follow, so the chain continues with the block that
        // originally came after it.
        if(!current.isEmpty()) // follow the most frequent outgoing flow
        {
          ControlEdge<ControlBlock> flow=
            mostFrequentOutCFlow(current,selectedControlBlocks);
          if(flow==null || !desirableOutCFlow(current,flow)) break;
          ControlBlock next=flow.getDest();
          origNext=(ControlBlock)next.getParent().getChildAfter(next);
          next.getParent().removeChild(next);
          region.appendChild(next);
          selectedControlBlocks.add(next);
          current=next;
        }
        else if(origNext!=null) // empty block: take the block that originally followed
        {
          ControlBlock next=origNext;
          origNext=(ControlBlock)next.getParent().getChildAfter(next);
          next.getParent().removeChild(next);
          region.appendChild(next);
          selectedControlBlocks.add(next);
          current=next;
        }else break;
      }
      // search backwards
      current=seed;
      ControlBlock origPrev=seedOrigPrev;
      while(true)
      {
        if(!current.isEmpty()) // follow the most frequent incoming flow
        {
          ControlEdge<ControlBlock> flow=
            mostFrequentInCFlow(current,selectedControlBlocks);
          if(flow==null || !desirableInCFlow(current,flow)) break;
          ControlBlock next=flow.getSource();
          // Predecessors are appended after the forward chain, so a region's child order is not
          // program order.
          origPrev=(ControlBlock)next.getParent().getChildBefore(next);
          next.getParent().removeChild(next);
          region.appendChild(next);
          selectedControlBlocks.add(next);
          current=next;
        }
        else if(origPrev!=null) // empty block: take the block that originally preceded
        {
          ControlBlock next=origPrev;
          origPrev=(ControlBlock)next.getParent().getChildBefore(next);
          next.getParent().removeChild(next);
          region.appendChild(next);
          selectedControlBlocks.add(next);
          current=next;
        }else break;
      }
      // search forward for hammocks after backwards search is complete
      // (otherwise, predecessors might search thru us)
      Stack<ControlBlock> stack = new Stack<ControlBlock>();
      for(Code cb : region.getChildren() )
        stack.push((ControlBlock) cb);
      while(!stack.empty()){
        current = stack.pop();
        Iterator iter = current.getOutEdges(ControlBlock.class).iterator();
        while(iter.hasNext()){
          ControlEdge<ControlBlock> flow = (ControlEdge) iter.next();
          // Maps the edge's destination to the ControlBlock equal to or enclosing it.
          ControlBlock next = flow.getDest().getEquivTarget(ControlBlock.class);
          // The selected set keeps a block out of more than one region and ends this traversal.
          if(selectedControlBlocks.contains(next)) continue; // already selected to be in region
          if(!desirableOutCFlow(current,flow)) continue;
          next.getParent().removeChild(next);
          region.appendChild(next);
          selectedControlBlocks.add(next);
          stack.push(next);
        }
      }
    }
    // Finally, replace this container's children with the list of regions
    this.clearChildren();
    // Anything still left under this container is detached and dropped; only the regions become
    // its children.
    children = new UniqueList<Code>();
    Iterator<Region> regionIter = regions.iterator();
    while(regionIter.hasNext())
      this.appendChild(regionIter.next());
  }
}
