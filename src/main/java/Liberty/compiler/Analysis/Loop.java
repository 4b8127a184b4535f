package Liberty.compiler.Analysis;

import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.ControlEdge;
import Liberty.compiler.IR.ImmOperand;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operand;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.IR.Semantics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A natural loop with one header, one preheader and one back edge. The body holds the blocks of
 * any nested loops too, and depth counts the loops enclosing this one.
 */
public class Loop {
  Module m;

  public boolean isInnerMost() {
    return innerLoops.size() == 0;
  }

  public Module getModule() {
    return m;
  }

  private Loop() {
    exits = new LinkedHashSet<ControlEdge<ControlBlock>>();
    body = new LinkedHashSet<ControlBlock>();
    innerLoops = new LinkedHashSet<Loop>();
  }

  public Loop(Module module, ControlBlock headerNode, ControlEdge<ControlBlock> edge, ControlBlock preheaderNode) {
    this();
    preheader = preheaderNode;
    m = module;
    header = headerNode;
    backEdge = edge;
  }

  public ControlBlock getPreheader() {
    return preheader;
  }

  public ControlBlock getHeader() {
    return header;
  }

  /**
   * Depth rises by one for the inner loop and everything already nested in it, so loops may be
   * nested in any order. A loop added again stays in the tighter of its two enclosing loops (the
   * one whose header the other's dominates), keeping the depth its first one gave it.
   */
  public void add(Loop inner) {
    if (inner.parent != null && inner.parent.header.getDominators().contains(header)) {
      return;
    }
    if (inner.parent != null) {
      inner.parent.innerLoops.remove(inner);
    } else {
      inner.incrementDepth();
    }
    inner.parent = this;
    innerLoops.add(inner);
  }

  public void incrementDepth() {
    depth++;
    for (Loop l : innerLoops) {
      l.incrementDepth();
    }
  }

  public void add(Set<ControlBlock> nodes) {
    body.addAll(nodes);
  }

  public void add(ControlBlock node) {
    body.add(node);
  }

  public void addExit(ControlEdge<ControlBlock> exitEdge) {
    exits.add(exitEdge);
  }

  public Set<ControlBlock> getBody() {
    return body;
  }

  public Set<ControlEdge<ControlBlock>> getExits() {
    return exits;
  }

  public boolean contains(ControlBlock node) {
    return body.contains(node);
  }
  
  /**
   * The source must be a register operand; the caller filters out immediates first. It is
   * invariant when its only reaching def is already invariant, or when none of its reaching defs
   * sits in the body. No reaching defs counts as invariant.
   */
  private boolean isInvariantSrc(HashSet<RegOperand> invariantDest, Operation oper, Operand src) {
    Set<RegOperand> reachingDefs = ((RegOperand) src).getReachingDefs();
    if (reachingDefs != null) {
      // A known-invariant def is trusted only when it is the sole def reaching this source. With
      // several, the value depends on the path taken.
      if ((reachingDefs.size() == 1 && invariantDest.contains(reachingDefs.iterator().next()))) {
        return true;
      }
      for (RegOperand reg : reachingDefs) {
        ControlBlock cb = reg.getOperation().getAncestor(ControlBlock.class);
        if (contains(cb)) {
          return false;
        }
      }
      return true;
    } else {
      // Reaching-def extensions must be attached, by ReachingDefs.analyze, before this is called.
      throw new AnalysisError("Reaching def info is not available, cannot do loop induction detction");
    }
  }

  /**
   * Repeats until a full pass over the body marks nothing new. An operation whose sources are all
   * immediates, or that has none, is marked on the first pass. Ending is guaranteed because the
   * marked set only grows. Branches are never marked, nor loads when the body stores or calls.
   */
  public HashSet<RegOperand> loopInvariants() {
    boolean change = true;
    HashSet<Operation> invariantOper = new HashSet<Operation>();
    HashSet<RegOperand> invariantDest = new HashSet<RegOperand>();
    boolean writes = false;
    for (ControlBlock n : body) {
      for (Operation oper : n.getDescendants(Operation.class)) {
        writes |= Semantics.isStore(oper) || Semantics.isCall(oper);
      }
    }
    while (change) {
      change = false;
      for (ControlBlock n : body) {
        for (Operation oper : n.getDescendants(Operation.class)) {
          if (!Semantics.isBranch(oper) && !invariantOper.contains(oper) && !(writes && Semantics.isLoad(oper))) {
            boolean invariant = true;
            for (Operand src : oper.getSrcOperands()) {
              if (!(src instanceof ImmOperand) && !isInvariantSrc(invariantDest, oper, src)) {
                invariant = false;
                break;
              }
            }
            if (invariant) {
              invariantDest.addAll(oper.getDestOperands());
              invariantOper.add(oper);
              change = true;
            }
          }
        }
      }
    }

    return invariantDest;
  }

  private ControlBlock header;
  private ControlBlock preheader;
  private Set<ControlBlock> body;
  private ControlEdge<ControlBlock> backEdge;
  private Set<ControlEdge<ControlBlock>> exits;

  private Set<Loop> innerLoops;
  private Loop parent = null;

  private int depth = 0;

  public String toPrintString() {
    String text = "(loop : \n";
    text += "\t depth: ";
    text += depth;
    text += "\theader: ";
    text += header.getLabel().getString();
    text += "\n";
    text += "\tbody: ";

    for (ControlBlock cb: body) {
      text += cb.getLabel().getString();
      text += " ";
    }
    text += "\t backedge: ";
    text += backEdge.toPrintString();
    text += "\t exit edges: ";

    for (ControlEdge e : exits) {
      text += "\n\t\t";
      text += e.toPrintString();
    }

    if (innerLoops != null) {
      text += "\t Innerloops: ";
      for (Loop l: innerLoops) {
        text += l.toPrintString();
      }
    }

    text += ")\n\n";
    return text;
  }

}
