package Liberty.compiler.Analysis;

import Liberty.compiler.Extension.Extension;
import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.IR.CodeContainer;
import Liberty.compiler.IR.ControlBlock;
import Liberty.compiler.IR.Module;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.Machine.Register;
import Liberty.compiler.View.CFGView;
import Liberty.util.graph.Graphs;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/** Find Upwards Exposed Uses. 
  * <p>Applied to a Procedure or ControlBlock L, each definition r gets extension UpwardsExposedUses ==> (r_label1 r_label2...)
  * where r_label1 r_label2... are the labels of the uses of the same register in L that can be reached from r.
  */
public class UpwardsExposedUses{

  // legal target class check
  private static final List/*<Class>*/ LEGAL = new ArrayList();
  static{
    LEGAL.add(Procedure.class);
    LEGAL.add(ControlBlock.class);
  }//static

  /**
   *  Extension created on RegOperand
   */
  public static class Result extends AbstractSet<RegOperand> implements Extension{
    private Module module;

    /** Labels of uses reached by this definition. */
    private final HashSet/*<String>*/ useLabels;

    /** Create initially empty Result. */
    public Result(Module module){
      this.module=module;
      useLabels=new HashSet();
    }

    /** Create with uses. */
    public Result(Module module,HashSet/*<RegOperand>*/ operands){
      this.module=module;
      useLabels=new HashSet();
      for(Iterator i=operands.iterator();i.hasNext();){
        RegOperand o=(RegOperand)i.next();
        useLabels.add(o.toLabel());
      }
    }

    /** Create by reading in. */
    public Result(Module module,Tokenizer tokenizer){
      this.module=module;
      useLabels=new HashSet();
      // Labels are read up to ')', and the parenthesis itself is left in the tokenizer.
      while(!tokenizer.lookingAt(Tokenizer.RPAREN)){
        tokenizer.eat(Tokenizer.LABEL);
        useLabels.add(tokenizer.group());
      }
    }

    public Module getModule(){return module;}
    public String getName(){return "==>";}

    /** Return the uses. */
    public Iterator<RegOperand> iterator(){
      // A new set is built on every call, so changes through the iterator do not affect useLabels.
      HashSet/*<RegOperand>*/ result=new HashSet();
      int index;
      for(Iterator i=useLabels.iterator();i.hasNext();){
        String label=(String)i.next();
        // The label is split at its last '.'. A suffix such as ".s2" selects source operand 2 of
        // the operation named by the part before the dot. Any suffix not starting with 's' is
        // rejected.
        index=label.lastIndexOf('.');
        if(label.charAt(index+1)!='s'){
          throw new AnalysisError("ReachingDef.Result expects a src operand, but got "+label);
        }

        Operation oper=(Operation)module.getLabel(label.substring(0,index)).getCode();
          result.add(oper.getSrcOperand(Integer.parseInt(label.substring(index+2))) );
      }//for
      return result.iterator();
    }//iterator()

    public int size(){return useLabels.size();}

    /** Add a use. */
    public boolean add(RegOperand o){
      // Operands that have the same label count once.
      return useLabels.add(o.toLabel());
    }

    /** Remove a use. */
    public void remove(RegOperand o){
      useLabels.remove(o.toLabel());
    }

    public void prettyPrint(PrettyPrinter p){
      p.print("(==>");
      for(Iterator i=useLabels.iterator();i.hasNext();){
        String label=(String)i.next();
        p.print(" "+label);
      }//for
      p.print(")");
    }//prettyPrint()
  }//inner class

  /** TRUE iff can be applied to target. **/
  public static boolean isLegal(CodeContainer target){
    return LEGAL.contains(target.getClass());
  }

  /** Find Upwards Exposed Uses for target. */
  public static void analyze(CodeContainer target){
    if(target==null){
      throw new AnalysisError("UpwardsExposedUses analysis cannot be applied on a null target");
    }
    if(!LEGAL.contains(target.getClass())){
      throw new AnalysisError("UpwardsExposedUses analysis cannot be applied on "+target.getClass().getName());
    }
    
    //constants used by data flow analysis
    HashMap IN=new HashMap();//node -> set of uses
    HashMap OUT=new HashMap();//node -> set of uses
    HashMap GEN=new HashMap();//node -> set of uses
    HashMap KILL=new HashMap();//node -> set of uses

    CFGView cfg=new CFGView(Operation.class,target);

    //set GEN
    HashMap reg_to_uses=new HashMap();//create a register to use map for kill analysis
    for(Iterator i=cfg.getNodes().iterator();i.hasNext();){
      Operation s=(Operation)i.next();
      HashSet gen=new HashSet();
      for(Iterator j=s.getRegSrcOperands().iterator();j.hasNext();){
        RegOperand use=(RegOperand)j.next();        
        gen.add(use);

        //map register to uses
        Register r=use.getRegister();
        if(!reg_to_uses.containsKey(r)){reg_to_uses.put(r,new HashSet());}
        ((HashSet)reg_to_uses.get(r)).add(use);
      }
      GEN.put(s,gen);
      // IN starts equal to GEN, so a node's own uses are present before the first pass.
      IN.put(s,new HashSet(gen));
      OUT.put(s,new HashSet());
    }

    //set KILL
    for(Iterator i=cfg.getNodes().iterator();i.hasNext();){
      Operation s=(Operation)i.next();
      HashSet kill=new HashSet();
      for(Iterator j=s.getDestOperands().iterator();j.hasNext();){
        RegOperand dest=(RegOperand)j.next();
        // KILL covers every use in the CFG of any register that s defines.
        if(reg_to_uses.containsKey(dest.getRegister())){kill.addAll((HashSet)reg_to_uses.get(dest.getRegister()));}
      }
      KILL.put(s,kill);
    }

    //perform analysis
    boolean repeat=true;
    while(repeat){
      repeat=false;

      //traverse the dfs list in reverse order
      List dfsList=Graphs.dfsList(cfg);
      for(ListIterator operIter=dfsList.listIterator(dfsList.size());operIter.hasPrevious();){
        Operation current=(Operation)operIter.previous();

        //compute out(B)
        HashSet new_out=new HashSet();
        for(Iterator i=cfg.getSuccessors(current).iterator();i.hasNext();){
          Operation succ=(Operation)i.next();
          new_out.addAll((HashSet)IN.get(succ));
        }

        // GEN and KILL are fixed, so IN only needs recomputing when OUT changes. The sets only
        // grow, which guarantees the loop ends.
        if(!new_out.equals(OUT.get(current))){
          repeat=true;
          OUT.put(current,new HashSet(new_out));

          //in(B)=gen+(out-kill)  
          HashSet new_in=new HashSet((HashSet)GEN.get(current));
          new_out.removeAll((HashSet)KILL.get(current));
          new_in.addAll(new_out);

          IN.put(current,new_in);
        }
      }//for (all nodes)
    }//while (repeat)

    /**
     * for each def d, collect the uses in OUT of its operation
     * that refer to the same register as d
     */
    for(Iterator i=OUT.keySet().iterator();i.hasNext();){
      Operation s=(Operation)i.next();
      for(Iterator j=s.getDestOperands().iterator();j.hasNext();){
        RegOperand def=(RegOperand)j.next();

        //compute upwards exposed uses
        HashSet def_uses=new HashSet();
        for(Iterator k=((HashSet)OUT.get(s)).iterator();k.hasNext();){
          RegOperand use=(RegOperand)k.next();
          // Registers are compared by identity, not equals().
          if(def.getRegister()==use.getRegister()){
            //found
            def_uses.add(use);
          }
        }//for (uses)

        //set extension
        def.addExtension(new Result(s.getModule(),def_uses));
      }//for (defs)
    }//for (operations)
  }//analyze()
}
