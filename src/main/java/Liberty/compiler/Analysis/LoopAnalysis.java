/*
 * Finds natural loops in a control-flow graph whose blocks already carry dominator sets, and
 * returns one Loop per header. Back edges are first grouped by the header they enter. Each header
 * is then rewritten so it has one entering edge from outside the loop and one back edge, inserting
 * blocks that jump to the header where needed. formLoop then grows each loop body backwards from
 * its back edge, forming and nesting inner loops on demand and collecting the edges that leave the
 * body.
 */
package Liberty.compiler.Analysis;

import Liberty.compiler.Expression.AtomicExpression;
import Liberty.compiler.Extension.DominatorSet;
import Liberty.compiler.Extension.Profile;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.ControlEdge;
import Liberty.compiler.IR.ControlLink;
import Liberty.compiler.IR.ImmOperand;
import Liberty.compiler.IR.LabelConstant;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.Machine.Instruction;
import Liberty.compiler.View.CFGView;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

public class LoopAnalysis {
  public static Collection<Loop> detectLoops(CFGView<ControlBlock> cfg) {
    HashMap<ControlBlock, HashSet<ControlEdge<ControlBlock>>> header_to_backEdges =
        new HashMap<ControlBlock, HashSet<ControlEdge<ControlBlock>>>();
    // Keys are the normalized back edges; values start as null and are filled in by formLoop,
    // which is how formed loops are told apart from unformed ones.
    HashMap<ControlEdge<ControlBlock>, Loop> backEdge_to_loop = new HashMap<ControlEdge<ControlBlock>, Loop>();
    // any edge whose destination is its source's dominator is a back edge
    for (ControlEdge<ControlBlock> edge : cfg.getEdges()) {
      DominatorSet src_ds = edge.getSource().getDominators();
      if (src_ds == null) {
        throw new RuntimeException("Control blocks have to be annotated with dominator set before doing loop detection");
      }

      ControlBlock dest = edge.getDest();
      // Dominance makes the destination the loop header; several back edges may share one header,
      // each then sitting in the same set.
      if (src_ds.contains(dest)) {
        // this is a backedge
        if (!header_to_backEdges.containsKey(dest)) {
          header_to_backEdges.put(dest, new HashSet<ControlEdge<ControlBlock>>());
        }
        header_to_backEdges.get(dest).add(edge);
      }

    }

    // normalize each loop to a single preheader and a single backedge
    for (ControlBlock header : header_to_backEdges.keySet()) {
      Set<ControlEdge<ControlBlock>> backEdges = header_to_backEdges.get(header);
      // Removing the back edges leaves only the edges that enter the header from outside the loop.
      Set<ControlEdge<ControlBlock>> nonbackPredEdges = cfg.getPredEdges(header);
      nonbackPredEdges.removeAll(backEdges);

      // With two or more outside entries a preheader is inserted; with exactly one, that edge's
      // source serves as preheader in formLoop; with none, formLoop later finds no outside edge
      // and throws.
      if (nonbackPredEdges.size() > 1) {
        ControlBlock preheader =
            new ControlBlock(header.getModule(), header.getModule().newLabel(ControlBlock.class, header));
        header.getParent().addChildBefore(preheader, header);
        Operation s =
            new Operation(header.getModule(), header.getModule().newLabel(Operation.class, preheader), Instruction.Control);
        s.addSrcOperand(new ImmOperand(s, new AtomicExpression(new LabelConstant(header.getLabel()))));
        // The preheader's jump takes the header's profile weight.
        ControlLink.link(s, header, new Profile(header.getProfile().getWeight()));
        preheader.prependChild(s);

        // Each outside entry is moved onto the preheader, leaving the header with a single outside
        // predecessor.
        for (ControlEdge<ControlBlock> predEdge : nonbackPredEdges) {
          ControlLink predLink = predEdge.getLink();
          predLink.redirectDest(preheader);
        }
      }

      ControlEdge<ControlBlock> singleBackEdge;
      if (backEdges.size() > 1) {
        ControlBlock postbody =
            new ControlBlock(header.getModule(), header.getModule().newLabel(ControlBlock.class, header));
        header.getParent().addChildBefore(postbody, header);
        Operation s =
            new Operation(header.getModule(), header.getModule().newLabel(Operation.class, postbody), Instruction.Control);
        s.addSrcOperand(new ImmOperand(s, new AtomicExpression(new LabelConstant(header.getLabel()))));
        postbody.prependChild(s);

        // The merged back edge carries the summed weight of the redirected links, e.g. back edges
        // of weight 30 and 10 give a postbody jump of weight 40.
        double weight = 0.0;
        for (ControlEdge<ControlBlock> backEdge : backEdges) {
          ControlLink backLink = backEdge.getLink();
          backLink.redirectDest(postbody);
          weight += backLink.getProfile().getWeight();
        }

        ControlLink.link(s, header, new Profile(weight));
        // The jump linked just above is the postbody's only out edge, so it becomes the loop's
        // single back edge.
        singleBackEdge = postbody.getOutEdges(ControlBlock.class).iterator().next();
      } else {
        singleBackEdge = backEdges.iterator().next();
      }
      // Every normalized back edge is entered before any loop is formed, so formLoop can recognise
      // other back edges it meets during its walk.
      backEdge_to_loop.put(singleBackEdge, null);
    }

    // for each backedge, form a loop
    for (ControlEdge<ControlBlock> backEdge : backEdge_to_loop.keySet()) {
      // formLoop only replaces values of keys already present, so the key set does not change
      // during this iteration; the null check skips loops already formed recursively as inner
      // loops.
      if (backEdge_to_loop.get(backEdge) == null) {
        formLoop(backEdge_to_loop, cfg, backEdge);
      }
    }

    // One Loop per header, since each header ends up with exactly one recorded back edge.
    return backEdge_to_loop.values();
  }

  /*
   * Forms the loop attached to the given back edge and records it in
   * "backEdge_to_loop". Inner loops reached through other back edges are formed
   * recursively if they have not been formed yet.
   */
  private static Loop formLoop(HashMap<ControlEdge<ControlBlock>, Loop> backEdge_to_loop, CFGView<ControlBlock> cfgView,
      ControlEdge<ControlBlock> edge) {
    ControlBlock src = edge.getSource();
    ControlBlock dst = edge.getDest();
    ControlBlock preheader = null;
    // After normalization the header has the back edge plus exactly one other incoming edge, and
    // that edge's source is taken as the preheader.
    Set<ControlEdge<ControlBlock>> inEdges = cfgView.getPredEdges(dst);
    inEdges.remove(edge);

    if (inEdges.size() != 1) {
      throw new RuntimeException("The CFG is not normalized");
    }
    preheader = inEdges.iterator().next().getSource();

    Loop loop = new Loop(cfgView.getModule(), dst, edge, preheader);
    loop.add(dst);
    loop.add(src);

    // now we detect other nodes that can go to srcs without going through the
    // header
    Stack<ControlBlock> stack = new Stack<ControlBlock>();
    // For a self loop the source is the header, so the body is only the header and no walk is
    // needed.
    if (src != dst) {
      stack.push(src);
    }

    // Walks predecessors backwards from the back edge's source; the header is already in the body,
    // so the walk stops there and adds only blocks that reach the source without passing through
    // the header.
    while (!stack.empty()) {
      ControlBlock top = stack.pop();
      for (ControlEdge<ControlBlock> e : cfgView.getSuccEdges(top)) {
        // A successor edge that is another recorded back edge marks an inner loop whose latch lies
        // in this body.
        if (!e.equals(edge) && backEdge_to_loop.containsKey(e)) {
          // this is another back edge, meaning another inner loop, if there's none
          // we need to build one
          Loop inner;
          if ((inner = backEdge_to_loop.get(e)) == null) {
            inner = formLoop(backEdge_to_loop, cfgView, e);
          }
          // The inner header is pushed so the walk continues above the inner loop; its body is
          // merged and the loop is nested under this one.
          if (!loop.contains(inner.getHeader())) {
            stack.push(inner.getHeader());
          }
          loop.add(inner.getBody());
          loop.add(inner);
        }
      }

      for (ControlEdge<ControlBlock> e : cfgView.getPredEdges(top)) {
        ControlBlock pred = e.getSource();
        if (!loop.contains(pred)) {
          loop.add(pred);
          stack.push(pred);
        }
      }
    }

    // Exits are gathered only after the body is complete, so an edge from a merged inner-loop
    // block counts only if it leaves this whole body.
    for (ControlBlock n : loop.getBody()) {
      for (ControlEdge<ControlBlock> e : cfgView.getSuccEdges(n)) {
        if (!loop.contains(e.getDest())) {
          loop.addExit(e);
        }
      }
    }

    // update the backedge to loop hash table
    backEdge_to_loop.put(edge, loop);
    return loop;
  }

}
