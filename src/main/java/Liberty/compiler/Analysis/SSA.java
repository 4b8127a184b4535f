package Liberty.compiler.Analysis;

import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.CodeContainer;
import Liberty.compiler.IR.ControlEdge;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.IR.Semantics;
import Liberty.compiler.Machine.Register;
import Liberty.compiler.View.CFGView;
import Liberty.util.graph.BinaryProcedure2;
import Liberty.util.graph.Dominator;
import Liberty.util.graph.Graphs;
import Liberty.util.graph.SimpleTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/** Static Single Assignment transformation. */
public class SSA {

  // legal target class check
  private static final List/*<Class>*/ LEGAL = new ArrayList();
  static{
    // Only Procedure qualifies, and the check is on the exact class, so a subclass of Procedure is
    // rejected too.
    LEGAL.add(Procedure.class);
  }//static

  /** SSA transformation only applies for certain legal CodeContainers. */
  public static boolean isLegal(Code cc){
    return LEGAL.contains(cc.getClass());
  }

  /** Transform cc into SSA form.
    * Each renamed use is linked to its single reaching definition.
    */
  public static void transform(CodeContainer cc){
    if(cc==null){
      throw new AnalysisError("SSA transformation cannot be applied on a null target");
    }
    if(!LEGAL.contains(cc.getClass())){
      throw new AnalysisError("SSA transformation cannot be applied on "+cc.getClass().getName());
    }
    // The CFG is built before any phi exists, so its nodes are only the original operations and
    // phis are reached through the phis map.
    CFGView cfg=new CFGView(Operation.class,cc);
    
    //compute dominator tree
    SimpleTree dominatorTree=Dominator.computeDominators(cfg);

    //insert phi functions
    HashMap/*<Operation,ArrayList<Operation>>*/ phis=new HashMap();//an operation s -> all phis at s
    HashMap/*<Graph.Edge,Set<RegOperand>>*/ phis2=new HashMap();//an edge into a node y -> phi RegOperands relying on the edge
    insertPhis(cfg,dominatorTree,phis,phis2);

    //rename registers
    renameRegs(cfg,dominatorTree,phis,phis2);

    // The phi sources join their definitions' use chains only now, once renaming has removed the
    // sources it drops, so the chains name each source by its final index.
    for(Iterator i=phis.values().iterator();i.hasNext();){
      for(Iterator j=((ArrayList)i.next()).iterator();j.hasNext();){
        for(Iterator k=((Operation)j.next()).getRegSrcOperands().iterator();k.hasNext();){
          RegOperand src=(RegOperand)k.next();
          if(src.getReachingDefs()!=null){
            src.getReachingDefs().iterator().next().addUpwardsExposedUse(src);
          }
        }
      }
    }

    //re-insert phis back
    for(Iterator i=phis.entrySet().iterator();i.hasNext();){
      Map.Entry e=(Map.Entry)i.next();
      Operation s=(Operation)e.getKey();
      ArrayList s_phis=(ArrayList)e.getValue();

      // Each phi is added directly before s, starting from the last, so [p1,p2,p3] ends up as
      // p3,p2,p1,s. This is the same order run() renamed them in.
      for(int x=s_phis.size()-1;x>=0;x--){
        //add before s in reverse order
        Operation phi=(Operation)s_phis.get(x);
        s.getParent().addChildBefore(phi,s);
      }
    }
  }

  /** Collect in phis the phi operations needed right before each node,
    * and in phis2 the phi RegOperands that rely on each edge.
    */
  private static void insertPhis(CFGView cfg,
    SimpleTree dominatorTree,
    HashMap/*<Operation,ArrayList<Operation>>*/ phis,
    HashMap/*<Graph.Edge,Set<RegOperand>>*/ phis2){
    //the dominance frontier approach
    Map/*<Operation,Set<Operation>>*/ dominanceFrontiers=Graphs.computeDominanceFrontiers(cfg,dominatorTree);

    //defined sites
    HashMap/*<Register,HashSet<Operation>>*/ defSites=//a variable r -> set of nodes that define r
      new HashMap();
    HashMap/*<Register,HashSet<Operation>>*/ phiSites=//a variable r -> set of nodes that r is phi for
      new HashMap();

    //fill defined sites and initialize phis
    for(Iterator i=cfg.getNodes().iterator();i.hasNext();){
      Operation node=(Operation)i.next();
      // Every node gets an entry, possibly empty, because later passes look up phis.get(node)
      // without a null check.
      phis.put(node,new ArrayList());
      for(Iterator j=node.getDestOperands().iterator();j.hasNext();){
        RegOperand dest=(RegOperand)j.next();
        Register r=dest.getRegister();
        if(!defSites.containsKey(r)){
          defSites.put(r,new HashSet());
          phiSites.put(r,new HashSet());
        }
        ((HashSet)defSites.get(r)).add(node);
      }//for
    }//for

    //insert phis for all registers
    for(Iterator i=defSites.entrySet().iterator();i.hasNext();){
      Map.Entry defSitesEntry=(Map.Entry)i.next();
      Register r=(Register)defSitesEntry.getKey();
      LinkedList/*<Operation>*/ workList=new LinkedList((HashSet)defSitesEntry.getValue());
      while(!workList.isEmpty()){
        Operation node=(Operation)workList.removeFirst();
        Set/*<Operation>*/ frontier=(Set)dominanceFrontiers.get(node);
        for(Iterator j=frontier.iterator();j.hasNext();){
          Operation y=(Operation)j.next();//y is a node in the dominance frontier
          // A register gets at most one phi per node.
          if(((HashSet)phiSites.get(r)).contains(y)){continue;}//phi,so just skip y
          // The phi is pruned: it is only added where r is live on entry to y. Missing liveness on
          // any frontier node aborts the transform.
          Liveness.Result liveness=y.getExtension(Liveness.Result.class);//liveness analysis shall be performed
          if(liveness==null){
            throw new AnalysisError("Liveness should be performed before SSA");
          }else if(!liveness.containsLiveIn(r)){
            continue;//r is not live in, so just skip y
          }

          //add phi at y
          ArrayList/*<Edge>*/ y_predEdges=new ArrayList(cfg.getPredEdges(y));
          Operation phi=null;
          if(y_predEdges.size()==2){
            //if one of the predecessor edges is reachable from the other end, then
            //we just generate a binary PHI
            int n;
            for(n=0;n<2;n++){
              ControlEdge predEdge=(ControlEdge)y_predEdges.get(n);
              if(Graphs.reachable(dominatorTree,predEdge.getDest()).contains(predEdge.getSource())){
                //binary
                phi=new Operation(y.getModule(),y.getLabel().prefix(),r);
                break;
              }
            }
            // n==0 means the back edge was first, so the list is swapped. n==1 is already in
            // order. n==2 means no back edge was found, and the general phi below is used.
            if(n==0){
              //reverse 2 predEdges
              Collections.reverse(y_predEdges);
            }
          }
          if(phi==null){
            //general
            phi=new Operation(y.getModule(),y.getLabel().prefix(),r,y_predEdges.size());
          }
          ((ArrayList)phis.get(y)).add(phi);//y has phi
          // Source operand x belongs to predecessor edge x. phis2 records it so the operand is
          // renamed when that edge is visited.
          for(int x=0;x<y_predEdges.size();x++){
            ControlEdge predEdge=(ControlEdge)y_predEdges.get(x);

            if(!phis2.containsKey(predEdge)){
              phis2.put(predEdge,new HashSet());
            }
            ((HashSet)phis2.get(predEdge)).add(phi.getSrcOperand(x));
          }

          ((HashSet)phiSites.get(r)).add(y);
          // The phi is itself a new definition of r, so y is processed as a def site. Original def
          // sites were already queued at the start.
          if(!((HashSet)defSites.get(r)).contains(y)){
            workList.add(y);
          }
        }//for (dominance frontiers)
      }//while
    }//for (for all defined variables)
  }//insertPhis()

  private static void renameRegs(CFGView cfg,SimpleTree dominatorTree,
    HashMap/*<Operation,ArrayList<Operation>>*/ phis,
    HashMap/*<Graph.Edge,Set<RegOperand>>*/ phis2){
    // run() pushes versions when it enters a node. run_pop() pops them when it leaves, so the
    // stacks follow the dominator-tree path.
    Graphs.dfs(dominatorTree,new RenameBP(cfg,dominatorTree,phis,phis2));
  }//renameRegs()

  private final static class RenameBP implements BinaryProcedure2{
    private CFGView cfg;
    private SimpleTree dominatorTree;
    private HashMap/*<Operation,ArrayList<Operation>>*/ phis;
    private HashMap/*<Graph.Edge,Set<RegOperand>>*/ phis2;
    private HashMap/*<Operation,ArrayList<Register>>*/ oldDefs;//old definitions in a given operation
    private HashMap/*<Register,Integer>*/ counts;
    private HashMap/*<Register,Stack<Integer>>*/ stacks;
    private HashMap/*<Register,RegOperand>*/ reg_to_def;//get the definition of a register right derived
    public RenameBP(
      CFGView cfg,
      SimpleTree dominatorTree,
      HashMap/*<Operation,ArrayList<Operation>>*/ phis,
      HashMap/*<Graph.Edge,Set<RegOperand>>*/ phis2){
      this.cfg=cfg;
      this.dominatorTree=dominatorTree;
      this.phis=phis;
      this.phis2=phis2;
      reg_to_def=new HashMap();
      oldDefs=new HashMap();
      counts=new HashMap();
      stacks=new HashMap();

      //initialization
      for(Iterator i=cfg.getNodes().iterator();i.hasNext();){
        Operation node=(Operation)i.next();
        ArrayList/*<Register>*/ defs=new ArrayList();
        for(Iterator j=node.getDestOperands().iterator();j.hasNext();){
          RegOperand dest=(RegOperand)j.next();
          Register r=dest.getRegister();
          defs.add(r);
          // Each defined register starts with count 0 and a stack holding 0. Version 0 means no
          // definition reaches yet.
          if(!stacks.containsKey(r)){
            counts.put(r,new Integer(0));
            stacks.put(r,new Stack());
            ((Stack)stacks.get(r)).push(new Integer(0));
          }
        }//for (each def)
        for(Iterator j=((ArrayList)phis.get(node)).iterator();j.hasNext();){
          Operation phi=(Operation)j.next();
          // The phi register came from defSites, so it already has a counter and stack.
          Register r=phi.getDestOperand(0).getRegister();
          defs.add(r);
          //phis already shared for counts and stacks at initializing on normal operations
        }//for (phi)
        // oldDefs holds the registers before renaming, once per definition (a phi and s may both
        // define r); run_pop() uses them as stack keys.
        oldDefs.put(node,defs);
      }//for
    }
    public void run(Object parent,Object child){
      Operation s=(Operation)child;

      ArrayList s_phis=(ArrayList)phis.get(s);
      // Phis are taken last-to-first, then s, which matches the order in which they are inserted
      // into the code.
      ArrayList combined=new ArrayList();
      for(int x=s_phis.size()-1;x>=0;x--){
        //add in reverse order
        combined.add(s_phis.get(x));
      }
      combined.add(s);//s is after all its phis

      for(int x=0;x<combined.size();x++){
        s=(Operation)combined.get(x);

        //rename uses
        if(!Semantics.isPhi(s)){
          //phi shall not be renamed at uses
          for(Iterator i=s.getRegSrcOperands().iterator();i.hasNext();){
            RegOperand use=(RegOperand)i.next();
            Register r=use.getRegister();

            //check if there is a reaching definition
            if(stacks.get(r)!=null&&((Integer)((Stack)stacks.get(r)).peek()).intValue()!=0){
              String name=r.getName();
              if(name==null){
                name=String.valueOf(r.getNumber());
              }
              // For example, register "r" with stack top 3 becomes "r.3". A nameless register
              // numbered 7 becomes "7.3".
              name=name+"."+((Stack)stacks.get(r)).peek().toString();
              Register new_r=r.getRegClass().getReg(name);
              use.setRegister(new_r);

              //get the definition of the reaching definition for upwards exposed use
              RegOperand reachingDef=(RegOperand)reg_to_def.get(new_r);
              if(reachingDef==null){
                throw new AnalysisError("SSA should process def before any use -- "+s.getLabel()+" "+new_r);
              }else{
                //do the upwards exposed use & shared reference 
                reachingDef.addUpwardsExposedUse(use);
                use.addReachingDef(reachingDef);
              }

              //check the number of reaching definition
              if(use.getNumReachingDefs()!=1){
                throw new AnalysisError("SSA has more than 1 reaching defs -- "+s.getLabel()+" "+new_r);
              }
            }else{
              //no reaching definition, probably because it's an argument
              use.addReachingDef(null);
            }
          }
        }//not phi

        //rename defs
        for(Iterator i=s.getDestOperands().iterator();i.hasNext();){
          RegOperand def=(RegOperand)i.next();
          Register r=def.getRegister();
          // Counts only grow, across the whole procedure, so every def gets a distinct version.
          // The stack top is the version currently in scope.
          counts.put(r,new Integer(((Integer)counts.get(r)).intValue()+1));
          ((Stack)stacks.get(r)).push(counts.get(r));
          String name=r.getName();
          if(name==null){
            name=String.valueOf(r.getNumber());
          }
          name=name+"."+((Stack)stacks.get(r)).peek().toString();
          Register new_r=r.getRegClass().getReg(name);
          def.setRegister(new_r);

          reg_to_def.put(new_r,def);//for later uses
          
          //register the def with a null upwards exposed use
          def.addUpwardsExposedUse(null);
        }//for (all defs)
      }//for phi+s

      //rename successors of 's's edges
      for(Iterator i=cfg.getSuccEdges(s).iterator();i.hasNext();){
        ControlEdge edge=(ControlEdge)i.next();
        Operation y=(Operation)edge.getDest();

        Set ops=(Set)phis2.get(edge);
        if(ops==null){continue;}//no phi
        nextOp:for(Iterator j=ops.iterator();j.hasNext();){
          RegOperand rOp=(RegOperand)j.next();
          Operation phi=rOp.getOperation();
          Register r=rOp.getRegister();
          // Version 0 on this path means no definition of r reaches along this edge, so the phi
          // loses that input.
          if(((Integer)((Stack)stacks.get(r)).peek()).intValue()==0){
            //no reaching def,just remove it
            System.out.println("Remove "+rOp.toLabel());
            phi.removeSrcOperand(rOp);
          }else{
            //do renaming
            String name=r.getName();
            if(name==null){
              name=String.valueOf(r.getNumber());
            }
            name=name+"."+((Stack)stacks.get(r)).peek().toString();
            Register new_r=r.getRegClass().getReg(name);
            rOp.setRegister(new_r);

            //remove this operand if another source of the phi already has the same register
            for(Iterator k=phi.getRegSrcOperands().iterator();k.hasNext();){
              RegOperand otherSrc=(RegOperand)k.next();
              // A phi keeps each renamed version only once. A source that duplicates another one
              // is dropped.
              if(otherSrc!=rOp && otherSrc.getRegister().equals(rOp.getRegister())){
                //get rid of it
                phi.removeSrcOperand(rOp);
                continue nextOp;
              }
            }

            RegOperand reachingDef=(RegOperand)reg_to_def.get(new_r);
            if(reachingDef==null){
              throw new AnalysisError("SSA should process def before any use -- "+phi.getLabel()+" "+new_r);
            }
    
            //the upwards exposed use is added by transform() once all phi sources are final
            rOp.addReachingDef(reachingDef);
    
            //check number
            if(rOp.getNumReachingDefs()!=1){
              throw new AnalysisError("SSA has more than 1 reaching defs -- "+phi.getLabel()+" "+new_r);
            }
          }
        }//for phi
      }//for edges
    }//run()

    public void run_pop(Object child){
      Operation s=(Operation)child;
      // One pop per push, using the names from before renaming.
      for(Iterator i=((ArrayList)oldDefs.get(s)).iterator();i.hasNext();){
        Register oldDef=(Register)i.next();
        ((Stack)stacks.get(oldDef)).pop();
      }
    }//run_pop()
  }//end of inner class
}
