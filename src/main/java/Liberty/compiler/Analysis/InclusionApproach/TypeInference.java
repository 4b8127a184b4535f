package Liberty.compiler.Analysis.InclusionApproach;

import Liberty.compiler.Analysis.AnalysisError;
import Liberty.compiler.Analysis.Liveness;
import Liberty.compiler.Analysis.SSA;
import Liberty.compiler.Expression.IntConstant;
import Liberty.compiler.IR.CodeContainer;
import Liberty.compiler.IR.ImmOperand;
import Liberty.compiler.IR.Label;
import Liberty.compiler.IR.LabelConstant;
import Liberty.compiler.IR.Operand;
import Liberty.compiler.IR.Operation;
import Liberty.compiler.IR.Procedure;
import Liberty.compiler.IR.RegOperand;
import Liberty.compiler.IR.Semantics;
import Liberty.compiler.Machine.Register;
import Liberty.compiler.Opti.ConstantPropagationSSA;
import Liberty.compiler.Opti.CopyPropagationSSA;
import Liberty.compiler.Opti.DeadCodeEliminationSSA;
import Liberty.compiler.View.CFGView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Pointer type inference for a Procedure. Each register gets a PointerType, a set of abstract
 * Locations it may point to: the empty set means a non-pointer and PointerType.UNIVERSE means any
 * location. All state is static, so each call replaces the previous call's results and calls must
 * not overlap.
 */
public class TypeInference {
    private static final List<Class> LEGAL = new ArrayList<>();
    static {
        LEGAL.add(Procedure.class);
    }

    /**
     * Inferred pointer type of each register.
     */
    static HashMap<Register, PointerType> reg_to_type;
    /**
     * Pointer types stored at addresses whose base type is not yet resolved.
     */
    private static HashMap<TypeExpression, ExpandablePointerType> loc_to_type;
    /**
     * The operation being handled when a pending miu waits for its definition: its handler
     * resolves the miu's placeholder in place.
     */
    private static Operation watchPoint;
    /**
     * The definitions that pending mius wait for; once none is left, the miu queue is resolved.
     */
    private static HashSet<Operation> watchPoints;
    /**
     * Operations whose types depend on a miu source that is not yet resolved.
     */
    private static LinkedList<Operation> miuQueue;
    /**
     * The base of each data item whose label stands as an immediate address.
     */
    private static HashMap<Label, Base> globals;

    /**
     * Returns the type the last analyze call gave the register, or null if it defines none.
     */
    public static PointerType getType(Register reg) {
        return reg_to_type.get(reg);
    }

    /**
     * Pointer type inference. Runs liveness analysis, SSA conversion and the SSA cleanups on the target first.
     * @param target must be a Procedure, otherwise an AnalysisError is thrown.
     */
    public static void analyze(CodeContainer target){
        if (target==null)
            throw new AnalysisError("Pointer type inference cannot be applied on a null target");
        // The check compares exact classes through getClass(), so a subclass of Procedure is
        // rejected too.
        if (!LEGAL.contains(target.getClass()))
            throw new AnalysisError("Pointer type inference cannot be applied on "+target.getClass().getName());
        // The dispatch below relies on these passes. After constant propagation no miu has two
        // immediate sources, or it throws.
        Liveness.analyze(target);
        SSA.transform(target);
        CopyPropagationSSA.transform(target);
        ConstantPropagationSSA.transform(target);
        DeadCodeEliminationSSA.transform(target);

        // Reset here so that types and a pending miu queue from an earlier call are not carried
        // into this one.
        reg_to_type = new HashMap<>();
        loc_to_type = new HashMap<>();
        watchPoint = null;
        watchPoints = new HashSet<>();
        miuQueue = new LinkedList<>();
        globals = new HashMap<>();
        CFGView<Operation> cfg = new CFGView<>(Operation.class, target);
        Iterator<Operation> mainIter = cfg.nodeIterator();
        // Every source register must already be typed when its operation is reached, or an
        // AnalysisError is thrown. The only forward references allowed are miu sources, which get
        // placeholder types.
        while(mainIter.hasNext()){
            Operation s = mainIter.next();
            watchPoint = watchPoints.remove(s) ? s : null;
            if (Semantics.isMalloc(s)) {
                doMalloc(s);
            } else if (Semantics.isMove(s) && s.getSrcOperand(0).toValue(LabelConstant.class) != null) {
                doGlobal(s);
            } else if (Semantics.isCopy(s) && reg_to_type.containsKey(((RegOperand)s.getSrcOperand(0)).getRegister())) {
                // CopyPropagationSSA keeps a copy that carries control links, a phi of one source.
                // A copy of a register defined nowhere is left to doOthers, as any unknown value.
                doPhi(s);
            } else if (Semantics.isLoad(s)) {
                doLoad(s);
            } else if (Semantics.isStore(s)) {
                doStore(s);
            } else if (Semantics.isAdd(s)) {
                doAdd(s);
            } else if (Semantics.isMiu(s)) {
                doMiu(s);
            } else if (Semantics.isPhi(s)) {
                doPhi(s);
            } else {
                doOthers(s);
            }
            
            // Handlers that test watchPoint themselves call resolvePendingTypes. This call covers
            // handlers that do not, such as doMalloc and doOthers, and operations queued while no
            // miu waits.
            resolvePendingTypes();
            mainIter.remove();
        }
    }

    //-------------------------------------------------------------------------------------------------------//
    //-----------------------------------------  Type specific misc ops   -----------------------------------//
    //-------------------------------------------------------------------------------------------------------//
    private static void doOthers(Operation s){
        // Every destination of an operation not handled above is a non-pointer. A placeholder
        // already installed by a miu is resolved in place, so that pending expressions built on
        // that object see the value.
        for (Iterator iterator = s.getDestOperands().iterator(); iterator.hasNext(); ) {
            RegOperand dst_o = (RegOperand)iterator.next();
            Register dst = dst_o.getRegister();
            if (reg_to_type.containsKey(dst))
                reg_to_type.get(dst).resolve(Collections.emptySet());
            else 
                reg_to_type.put(dst, new PointerType(Collections.emptySet()));
        }
    }

    //-------------------------------------------------------------------------------------------------------//
    //-----------------------------------------   SSA specific operations   -----------------------------------//
    //-------------------------------------------------------------------------------------------------------//
    private static void doMalloc(Operation s){
        // Each allocation site is one abstract location, offset 0 of this operation's base, the
        // one that an access at offset 0 finds. At the watch point the register already holds the
        // miu placeholder. It is resolved in place rather than replaced, because replacing it
        // would cut it off from the queued expressions that refer to it.
        Register dst = s.getDestOperand(0).getRegister();
        if (s==watchPoint)
            reg_to_type.get(dst).resolve(Collections.singleton(new Base(s).getLocationAtOffset(0)));
        else 
            reg_to_type.put(dst, new PointerType(Collections.singleton(new Base(s).getLocationAtOffset(0))));
    }

    /** A mov of an immediate label points to the location of that data item. */
    private static void doGlobal(Operation s){
        Register dst = s.getDestOperand(0).getRegister();
        if (s==watchPoint)
            reg_to_type.get(dst).resolve(typeOf(s.getSrcOperand(0)).getLocations());
        else 
            reg_to_type.put(dst, typeOf(s.getSrcOperand(0)));
    }

    /**
     * The type of a source: its register's, or for an immediate label the location of that data
     * item, one Base per label.
     */
    private static PointerType typeOf(Operand o){
        LabelConstant global = o.toValue(LabelConstant.class);
        if (global == null)
            return reg_to_type.get(((RegOperand)o).getRegister());
        return new PointerType(Collections.singleton(globals.computeIfAbsent(global.getValue(), Base::new).getLocationAtOffset(0)));
    }

    /**
     * The phi's type is the union of its source types. If any source is still pending, the union
     * stays symbolic and the phi is queued with the other pending operations.
     */
    private static void doPhi(Operation s){
        HashSet<TypeExpression> src_types = new HashSet<>();
        boolean resolved = true;
        for (Iterator iterator = s.getRegSrcOperands().iterator(); iterator.hasNext(); ) {
            RegOperand src_o = (RegOperand)iterator.next();
            Register src = src_o.getRegister();
            PointerType src_type = reg_to_type.get(src);
            if (src_type==null)
                throw new AnalysisError("The type of src register is unknown for operation "+s.getLabel());
            src_types.add(src_type);
            if (!src_type.isResolved()) resolved = false;
        }
        
        TypeExpression expr = new Union(src_types);
        Register dst = s.getDestOperand(0).getRegister();
        if (resolved) 
            if (s==watchPoint) {
                reg_to_type.get(dst).resolve(expr.value());
                resolvePendingTypes();
            }
            else 
                reg_to_type.put(dst, new PointerType(expr.value()));
        else 
            if (s==watchPoint) {
                solve_fixed_point_equation(reg_to_type.get(dst), expr);
                resolvePendingTypes();
            }
            else {
                reg_to_type.put(dst, new PointerType(expr));
                miuQueue.addLast(s);
            }
    }

    /**
     * There are three operand shapes. (reg, imm) copies src0's type. In (imm, reg) and (reg, reg),
     * src1 is defined later in the walk, so a fresh unresolved placeholder stands in for it.
     */
    private static void doMiu(Operation s){
        Register dst = s.getDestOperand(0).getRegister();
        if ((s.getSrcOperand(0) instanceof RegOperand) && (s.getSrcOperand(1) instanceof ImmOperand)) {
            Register src0 = ((RegOperand)s.getSrcOperand(0)).getRegister();
            PointerType src0_type = reg_to_type.get(src0);
            if (src0_type==null)
                throw new AnalysisError("The type of src0 of "+s.getLabel()+" is unknown");
            TypeExpression dst_type_expr = src0_type;
            if (src0_type.isResolved())
                reg_to_type.put(dst, new PointerType(dst_type_expr.value()));
            else {
                reg_to_type.put(dst, new PointerType(dst_type_expr));
                miuQueue.addLast(s);
            }
        }
        else if ((s.getSrcOperand(0) instanceof ImmOperand) && (s.getSrcOperand(1) instanceof RegOperand)) {
            Register src1 = ((RegOperand)s.getSrcOperand(1)).getRegister();
            // The placeholder is stored under src1 now, or taken from a miu reached earlier that
            // waits for src1 too. When src1's definition is reached, that handler finds this entry
            // and resolves this same object.
            PointerType src1_type = reg_to_type.computeIfAbsent(src1, r -> new PointerType());
            reg_to_type.put(dst, new PointerType(src1_type));
            // The operation holding src1's first reaching definition becomes a watch point. All
            // pending mius share one queue until it is flushed.
            watchPoints.add(((RegOperand)s.getSrcOperand(1)).getReachingDefs().iterator().next().getOperation());
            miuQueue.addLast(s);
        }
        else if ((s.getSrcOperand(0) instanceof RegOperand)&&(s.getSrcOperand(1) instanceof RegOperand)) {
            Register src0 = ((RegOperand)s.getSrcOperand(0)).getRegister();
            PointerType src0_type = reg_to_type.get(src0);
            if (src0_type==null)
                throw new AnalysisError("The type of src0 of "+s.getLabel()+" is unknown");

            // A universe operand absorbs the union whatever src1 becomes, so nothing is queued and
            // src1 gets no placeholder.
            if (src0_type.isUniverse())
                reg_to_type.put(dst, new PointerType(PointerType.UNIVERSE));
            else {
                Register src1 = ((RegOperand)s.getSrcOperand(1)).getRegister();
                PointerType src1_type = reg_to_type.computeIfAbsent(src1, r -> new PointerType());
                reg_to_type.put(dst, new PointerType(new Union(src0_type,src1_type)));
                watchPoints.add(((RegOperand)s.getSrcOperand(1)).getReachingDefs().iterator().next().getOperation());
                miuQueue.addLast(s);
            }
        }
        else
            throw new AnalysisError("r = miu(imm1, imm2) should not remain after constant propagation");
    }

    /**
     * Source 2 is the stored value. Sources 0 and 1 are the base (a register or a data item's
     * label) and the constant offset, in either order. Storing an immediate records nothing.
     */
    private static void doStore(Operation s){
        
        if (!(s.getSrcOperand(2) instanceof RegOperand)) 
            return;
        int imm;
        // a store through a register-register address may write anywhere
        if ((s.getSrcOperand(0) instanceof RegOperand)&&(s.getSrcOperand(1) instanceof RegOperand)) {
            for (Location l : Location.ALL) 
                l.addTargets(PointerType.UNIVERSE);
            return;
        }
        Operand src1;
        Register src2;
        if (s.getSrcOperand(0).toValue(IntConstant.class) == null) {
            src1 = s.getSrcOperand(0);
            imm = (int)(s.getSrcOperand(1).toExpression().toValue(IntConstant.class).getValue());
        }
        else {
            src1 = s.getSrcOperand(1);
            imm = (int)(s.getSrcOperand(0).toExpression().toValue(IntConstant.class).getValue());
        }

        src2 = ((RegOperand)s.getSrcOperand(2)).getRegister();

        PointerType src1_type = typeOf(src1);
        PointerType src2_type = reg_to_type.get(src2);
        if (src1_type==null || src2_type==null) 
            throw new AnalysisError("The type of src register is unknown for operation "+s.getLabel());
        if (src1_type.isResolved()) {
            if (src1_type.isNonPointer()) 
                throw new AnalysisError("src1 of a store operation cannot be a non-pointer "+s.getLabel());
            else for (Iterator iterator = new ArrayList<>(src1_type.getLocations()).iterator(); iterator.hasNext(); ) {
                Location l = (Location)iterator.next();
                // Each location the base may point to, shifted by imm, gains the stored type. For
                // example, Location(m, 8) with imm 4 updates the location at offset 12 of m.
                l.getBase().getLocationAtOffset(l.getOffset()+imm).addTargets(src2_type);
            }
        }
        else {
            // With an unresolved base the targets are not known yet. The stored type is kept under
            // the symbolic address base+imm, and a later store keyed by an equal AddImm adds to
            // the same entry. The store is queued, so the stored type reaches the target locations
            // once the base is resolved.
            TypeExpression addr = new AddImm(src1_type, imm);
            if (!loc_to_type.containsKey(addr)) 
                loc_to_type.put(addr, new ExpandablePointerType(src2_type));
            else 
                loc_to_type.get(addr).addLocations(src2_type);
            miuQueue.addLast(s);
        }
    }

    /**
     * The operand shapes match doStore. A register+register address may read anything, so the
     * result is the universe.
     */
    private static void doLoad(Operation s){
        Register dst = s.getDestOperand(0).getRegister();
        if ((s.getSrcOperand(0) instanceof RegOperand)&&(s.getSrcOperand(1) instanceof RegOperand)) {
            if (s==watchPoint) {
                reg_to_type.get(dst).resolve(PointerType.UNIVERSE);
                resolvePendingTypes();
            }
            else 
                reg_to_type.put(dst, new PointerType(PointerType.UNIVERSE));
            return;
        }
        Operand src;
        int imm;
        if (s.getSrcOperand(0).toValue(IntConstant.class) == null) {
            src = s.getSrcOperand(0);
            imm = (int)(s.getSrcOperand(1).toExpression().toValue(IntConstant.class).getValue());
        }
        else {
            src = s.getSrcOperand(1);
            imm = (int)(s.getSrcOperand(0).toExpression().toValue(IntConstant.class).getValue());
        }

        PointerType src_type = typeOf(src);
        if (src_type==null) throw new AnalysisError("The type of src register is unknown for operation "+s.getLabel());
        if (src_type.isResolved()) {
            if (src_type.isNonPointer()) {
                throw new AnalysisError("src of a load operation cannot be a non-pointer "+s.getLabel());
            }
            else if (src_type.isUniverse()) {
                if (s==watchPoint) {
                    reg_to_type.get(dst).resolve(PointerType.UNIVERSE);
                    resolvePendingTypes();
                }
                else 
                    reg_to_type.put(dst, new PointerType(PointerType.UNIVERSE));
            }
            else {
                // The result is the union of the types held at base+imm for every location in the
                // address's set. A location with no type yet is an error.
                HashSet<TypeExpression> loc_types = new HashSet<>();
                boolean resolved = true;
                for (Iterator iterator = src_type.value().iterator(); iterator.hasNext(); ) {
                    Location l = (Location)iterator.next();
                    PointerType loc_type = l.getBase().getLocationAtOffset(l.getOffset()+imm).getPointerType();
                    if (loc_type==null) throw new AnalysisError("The type of memory location is unknown for operation "+s.getLabel());
                    loc_types.add(loc_type);
                    if (!loc_type.isResolved()) resolved = false;
                }
                TypeExpression expr = new Union(loc_types);
                if (resolved)
                    if (s==watchPoint) {
                        reg_to_type.get(dst).resolve(expr.value());
                        resolvePendingTypes();
                    }
                    else 
                        reg_to_type.put(dst, new PointerType(expr.value()));
                else 
                    if (s==watchPoint) {
                        solve_fixed_point_equation(reg_to_type.get(dst), expr);
                        resolvePendingTypes();
                    }
                    else {
                        reg_to_type.put(dst, new PointerType(expr));
                        miuQueue.addLast(s);
                    }
            }
        } 
        else {
            // If the base is unresolved and no pending store matches the address, the result is
            // the symbolic Mem(addr) and the load waits in the queue.
            TypeExpression addr = new AddImm(src_type, imm);
            if (!loc_to_type.containsKey(addr)) {
                if (s==watchPoint) {
                    solve_fixed_point_equation(reg_to_type.get(dst), new Mem(addr, s));
                    resolvePendingTypes();
                }
                else {
                    reg_to_type.put(dst, new PointerType(new Mem(addr, s)));
                    miuQueue.addLast(s);
                }
            }
            else {
                PointerType loc_type = loc_to_type.get(addr);
                if (loc_type.isResolved()) 
                    if (s==watchPoint) {
                        reg_to_type.get(dst).resolve(loc_type.value());
                        resolvePendingTypes();
                    }
                    else 
                        reg_to_type.put(dst, new PointerType(loc_type.value()));
                // A stored type still pending is followed as it grows, like Mem(addr) above.
                else if (s==watchPoint) {
                    solve_fixed_point_equation(reg_to_type.get(dst), loc_type);
                    resolvePendingTypes();
                }
                else {
                    reg_to_type.put(dst, new PointerType((TypeExpression) loc_type));
                    miuQueue.addLast(s);
                }
            }
        }
    }

    /**
     * A register+register add is a non-pointer only when both operands are non-pointers. Otherwise
     * the offset is unknown, so the result may be any location.
     */
    private static void doAdd(Operation s){
        Register dst = s.getDestOperand(0).getRegister();
        if ((s.getSrcOperand(0).toValue(IntConstant.class) == null) && (s.getSrcOperand(1).toValue(IntConstant.class) == null)) { 
            PointerType src1_type = typeOf(s.getSrcOperand(0));
            PointerType src2_type = typeOf(s.getSrcOperand(1));
            if (src1_type==null || src2_type==null) throw new AnalysisError("The type of src register is unknown for operation "+s.getLabel());
            Set<Location> dst_locations;
            if (src1_type.isNonPointer() && src2_type.isNonPointer()) 
                dst_locations = Collections.emptySet();
            else 
                dst_locations = PointerType.UNIVERSE;
            if (s==watchPoint) {
                reg_to_type.get(dst).resolve(dst_locations);
                resolvePendingTypes();
            }
            else 
                reg_to_type.put(dst, new PointerType(dst_locations));
            
            return;
        }
        Operand src;
        int imm;
        if (s.getSrcOperand(0).toValue(IntConstant.class) == null) {
            src = s.getSrcOperand(0);
            imm = (int)(s.getSrcOperand(1).toExpression().toValue(IntConstant.class).getValue());
        }
        else {
            src = s.getSrcOperand(1);
            imm = (int)(s.getSrcOperand(0).toExpression().toValue(IntConstant.class).getValue());
        }

        PointerType src_type = typeOf(src);
        if (src_type==null)
            throw new AnalysisError("The type of src register is unknown for operation "+s.getLabel());
        // Register+immediate shifts every source location by imm. A pending source keeps the
        // AddImm symbolic and queues the add.
        TypeExpression dst_type_expr = new AddImm(src_type, imm);
        if (src_type.isResolved()) {
            Set<Location> dst_locations = dst_type_expr.value();
            if (s==watchPoint) {
                reg_to_type.get(dst).resolve(dst_locations);
                resolvePendingTypes();
            }
            else 
                reg_to_type.put(dst, new PointerType(dst_locations));
        }
        else 
            if (s==watchPoint) {
                solve_fixed_point_equation(reg_to_type.get(dst), dst_type_expr);
                resolvePendingTypes();
            }
            else {
                reg_to_type.put(dst, new PointerType(dst_type_expr));
                miuQueue.addLast(s);
            }
    }

    //---------------------------------------------------------------------------------------------------//
    //---------------------------------  Solving Fixed-point equations  ---------------------------------//
    //---------------------------------------------------------------------------------------------------//
    /**
     * Solves t = e for the pending type t, where e refers to t round the loop: starting from no
     * location, t takes the value of e until that adds no location. A type still growing after as
     * many rounds as there were locations reaches new offsets every round (a pointer stepped round
     * the loop), so it may point anywhere.
     */
    private static void solve_fixed_point_equation(PointerType t, TypeExpression e){
        int rounds = Location.ALL.size();
        t.locations = new HashSet<>();
        t.expr = null;
        for (Set<Location> v = e.value(); !t.locations.containsAll(v); v = e.value()) {
            if (v == PointerType.UNIVERSE || rounds-- == 0) {
                t.locations = PointerType.UNIVERSE;
                return;
            }
            t.locations.addAll(v);
        }
    }
    
    //---------------------------------------------------------------------------------------------------//
    //--------------------------------------  miu-specific operations -------------------------------------//
    //---------------------------------------------------------------------------------------------------//

    /**
     * Resolve entries in miuQueue, then empty it and reset watchPoint to null. Nothing is done
     * while a miu still waits for a definition.
     */
    private static void resolvePendingTypes(){
        if (!watchPoints.isEmpty())
            return;
        // Queued operations are resolved in the order they were reached during the walk.
        for (Iterator iterator = miuQueue.iterator(); iterator.hasNext(); ) {
            Operation s = (Operation)iterator.next();
            resolvePendingTypes(s);
        }
        miuQueue.clear();
        watchPoint = null;
    }

    /**
     * Resolve the types of the dest operands of "s"; for a store, also add the stored type to the target locations.
     */
    private static void resolvePendingTypes(Operation s){
        // Each destination got its pending PointerType when s was queued. resolve() evaluates it
        // now that the placeholders hold values.
        for (Iterator iterator = s.getDestOperands().iterator(); iterator.hasNext(); ) {
            RegOperand dst_o = (RegOperand)iterator.next();
            PointerType dst_type = reg_to_type.get(dst_o.getRegister());
            if (dst_type==null) throw new AnalysisError("When resolving an operation on the miu queue, the type of the dest operands should not be unknown");
            dst_type.resolve();
        }
        
        // For a store the base type is now resolved, so the stored type is added to each target
        // location the same way doStore does.
        if (Semantics.isStore(s)) {
            Register src1;
            int imm;
            if (s.getSrcOperand(0)instanceof RegOperand){
                src1 = ((RegOperand)s.getSrcOperand(0)).getRegister();
                imm = (int)(s.getSrcOperand(1).toExpression().toValue(IntConstant.class).getValue());
            }
            else {
                src1 = ((RegOperand)s.getSrcOperand(1)).getRegister();
                imm = (int)(s.getSrcOperand(0).toExpression().toValue(IntConstant.class).getValue());
            }
            Register src2 = ((RegOperand)s.getSrcOperand(2)).getRegister();
            PointerType src1_type = reg_to_type.get(src1);
            PointerType src2_type = reg_to_type.get(src2);
            if (src1_type==null) throw new AnalysisError("When resolving a store operation on the miu queue, the type of src1 should not be unknown");
            if (src2_type==null) throw new AnalysisError("When resolving a store operation on the miu queue, the type of src2 should not be unknown");
            
            // traverse src1's value, find locations; a copy, since new offsets add to the universe
            for (Iterator locIter = new ArrayList<>(src1_type.value()).iterator(); locIter.hasNext(); ) {
                Location l = (Location)locIter.next();
                l.getBase().getLocationAtOffset(l.getOffset()+imm).addTargets(src2_type);
            }
            
        }
        
    }



}
