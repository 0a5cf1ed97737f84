/*
 * Holds a lookup table indexed by CollationRuleParser.Position ordinals and gives each instance a
 * data object from a call site that is linked on first use. The constructor runs $$robo$init,
 * which calls site(this). site links cell 0 of Linkage by invoking the bootstrap handle cached in
 * cell 1 with the name "initializing" and the type from siteType, then invokes that call site's
 * target with the instance. Linkage keeps the first result or LinkageError for each cell, so later
 * calls reuse it and a failed link fails the same way on every call. The table is filled only by
 * __staticInitializer__, not by the static block.
 */
package android.icu.impl.coll;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CollationBuilder$1 implements ShadowedObject {
/**
 * Per-instance object returned by site(this); it is null until $$robo$init runs, and being
 * transient it is left out of Java serialization.
 */
public transient java.lang.Object __robo_data__;
/**
 * Indexed by Position.ordinal() and holding case numbers 1 to 14, or 0 for a constant with no
 * entry; it stays null until __staticInitializer__ runs.
 */
static int[] $SwitchMap$com$ibm$icu$impl$coll$CollationRuleParser$Position;
static {
    // The static block only reports the class to RobolectricInternals and does not call
    // __staticInitializer__ itself, so the table is not filled here.
    RobolectricInternals.classInitializing(CollationBuilder$1.class);
}
// Maps each CollationRuleParser.Position ordinal to its switch case label.
static void __staticInitializer__() {
    // Sizing from values().length gives every ordinal a slot, and each slot starts at 0.
    $SwitchMap$com$ibm$icu$impl$coll$CollationRuleParser$Position = new int[CollationRuleParser.Position.values().length];
    // Each assignment has its own try, so a constant missing from the loaded Position enum raises
    // NoSuchFieldError only for its own slot, which stays 0, while the other entries are still
    // written; e.g. without LAST_VARIABLE, values 1 to 7 and 9 to 14 are still stored.
    try {
        $SwitchMap$com$ibm$icu$impl$coll$CollationRuleParser$Position[CollationRuleParser.Position.FIRST_TERTIARY_IGNORABLE.ordinal()] = 1;
    } catch (java.lang.NoSuchFieldError __robo_err__) {}
    try {
        $SwitchMap$com$ibm$icu$impl$coll$CollationRuleParser$Position[CollationRuleParser.Position.LAST_TERTIARY_IGNORABLE.ordinal()] = 2;
    } catch (java.lang.NoSuchFieldError __robo_err__) {}
    try {
        $SwitchMap$com$ibm$icu$impl$coll$CollationRuleParser$Position[CollationRuleParser.Position.FIRST_SECONDARY_IGNORABLE.ordinal()] = 3;
    } catch (java.lang.NoSuchFieldError __robo_err__) {}
    try {
        $SwitchMap$com$ibm$icu$impl$coll$CollationRuleParser$Position[CollationRuleParser.Position.LAST_SECONDARY_IGNORABLE.ordinal()] = 4;
    } catch (java.lang.NoSuchFieldError __robo_err__) {}
    try {
        $SwitchMap$com$ibm$icu$impl$coll$CollationRuleParser$Position[CollationRuleParser.Position.FIRST_PRIMARY_IGNORABLE.ordinal()] = 5;
    } catch (java.lang.NoSuchFieldError __robo_err__) {}
    try {
        $SwitchMap$com$ibm$icu$impl$coll$CollationRuleParser$Position[CollationRuleParser.Position.LAST_PRIMARY_IGNORABLE.ordinal()] = 6;
    } catch (java.lang.NoSuchFieldError __robo_err__) {}
    try {
        $SwitchMap$com$ibm$icu$impl$coll$CollationRuleParser$Position[CollationRuleParser.Position.FIRST_VARIABLE.ordinal()] = 7;
    } catch (java.lang.NoSuchFieldError __robo_err__) {}
    try {
        $SwitchMap$com$ibm$icu$impl$coll$CollationRuleParser$Position[CollationRuleParser.Position.LAST_VARIABLE.ordinal()] = 8;
    } catch (java.lang.NoSuchFieldError __robo_err__) {}
    try {
        $SwitchMap$com$ibm$icu$impl$coll$CollationRuleParser$Position[CollationRuleParser.Position.FIRST_REGULAR.ordinal()] = 9;
    } catch (java.lang.NoSuchFieldError __robo_err__) {}
    try {
        $SwitchMap$com$ibm$icu$impl$coll$CollationRuleParser$Position[CollationRuleParser.Position.LAST_REGULAR.ordinal()] = 10;
    } catch (java.lang.NoSuchFieldError __robo_err__) {}
    try {
        $SwitchMap$com$ibm$icu$impl$coll$CollationRuleParser$Position[CollationRuleParser.Position.FIRST_IMPLICIT.ordinal()] = 11;
    } catch (java.lang.NoSuchFieldError __robo_err__) {}
    try {
        $SwitchMap$com$ibm$icu$impl$coll$CollationRuleParser$Position[CollationRuleParser.Position.LAST_IMPLICIT.ordinal()] = 12;
    } catch (java.lang.NoSuchFieldError __robo_err__) {}
    try {
        $SwitchMap$com$ibm$icu$impl$coll$CollationRuleParser$Position[CollationRuleParser.Position.FIRST_TRAILING.ordinal()] = 13;
    } catch (java.lang.NoSuchFieldError __robo_err__) {}
    try {
        $SwitchMap$com$ibm$icu$impl$coll$CollationRuleParser$Position[CollationRuleParser.Position.LAST_TRAILING.ordinal()] = 14;
    } catch (java.lang.NoSuchFieldError __robo_err__) {}
}
public CollationBuilder$1() {                              
    $$robo$init();                                         
}                                                          
protected void $$robo$init() {                             
    // The guard makes the data object set-once per instance, so a repeated $$robo$init call
    // neither relinks nor replaces it.
    if ( __robo_data__ != null) return;                    
    __robo_data__ = site(this);
}                                                          
public java.lang.Object $$robo$getData() {                 
    return __robo_data__;                                  
}                                                          
                                                           
private static java.lang.Object site(android.icu.impl.coll.CollationBuilder$1 __robo_instance) {
    Linkage linked;                                        
    // Cell 0 holds either the linked call site or the error from linking it; null means no thread
    // has stored a result yet.
    linked = Linkage.cells.get(0);                         
    if (linked == null) {                                  
        try {                                              
            // The site is linked with the name "initializing" and the type
            // (CollationBuilder$1)Object, and Linkage.site rejects a target of any other type,
            // which keeps the invokeExact below type-correct.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "initializing", siteType()), null);
        } catch (java.lang.LinkageError __robo_err__) {    
            // Storing the LinkageError means each later call rethrows that same error through
            // get() instead of trying to link again.
            linked = Linkage.keep(0, null, __robo_err__);  
        }                                                  
    }                                                      
    try {                                                  
        // get() throws a stored link error; anything the target itself throws is rethrown
        // unchanged through pass.
        return ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(__robo_instance);
    } catch (java.lang.Throwable __robo_err__) {           
        throw Linkage.pass(__robo_err__);                  
    }                                                      
}                                                          
                                                           
private static MethodHandle bootstrapHandle() {            
    Linkage linked;                                        
    // Cell 1 caches the handle to InvokeDynamicSupport.bootstrapInit, shared by every instance of
    // the class.
    linked = Linkage.cells.get(1);                         
    if (linked == null) {                                  
        try {                                              
            linked = Linkage.keep(1, MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()), null);
        } catch (java.lang.ReflectiveOperationException __robo_err__) {
            // failure maps the reflection exception to a matching LinkageError, so cell 1 stores
            // errors of one kind whether lookup failed reflectively or at link time.
            linked = Linkage.keep(1, null, Linkage.failure(__robo_err__));
        } catch (java.lang.LinkageError __robo_err__) {     
            linked = Linkage.keep(1, null, __robo_err__);  
        }                                                  
    }                                                      
    return (MethodHandle)linked.get();                     
}                                                          
                                                           
private static MethodType bootstrapType() {                
    Class<?>[] parameters = new Class<?>[] {               
        java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class,
        java.lang.invoke.MethodType.class
    };                                                     
    // The type (Lookup, String, MethodType)CallSite must match bootstrapInit for findStatic to
    // succeed, and it fits the three arguments that site passes.
    return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
}                                                          
                                                           
private static MethodType siteType() {                     
    Class<?>[] parameters = new Class<?>[] {               
        android.icu.impl.coll.CollationBuilder$1.class,    
    };                                                     
    return MethodType.methodType(java.lang.Object.class, parameters);
}                                                          
/**
 * Write-once cache with two cells, 0 for the call site and 1 for the bootstrap handle; each
 * Linkage holds either a value or an error, never replaced once stored.
 */
private static final class Linkage {                       
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage>
            cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
    final java.lang.Object value;                          
    final java.lang.LinkageError error;                          
    Linkage(java.lang.Object value, java.lang.LinkageError error) {
        this.value = value; this.error = error;            
    }                                                      
    static Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
        // compareAndSet lets only the first Linkage stored in a cell win; a thread that loses the
        // race returns the winner, so all threads see one outcome even when their own attempt
        // differed.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);                            
    }                                                      
    java.lang.Object get() {                               
        if (error != null) throw error;                    
        return value;                                      
    }                                                      
    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap,
            java.lang.Object... arguments) {               
        try {                                              
            // The arguments are (Lookup, name, MethodType), so arguments[2] is the type the target
            // must have.
            java.lang.Object made = (java.lang.Object) bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof java.lang.invoke.CallSite))
                throw new java.lang.ClassCastException();  
            if (!((java.lang.invoke.CallSite)made).getTarget().type()
                    .equals(arguments[2]))
                throw new java.lang.invoke.WrongMethodTypeException();
            return made;                                   
        } catch (java.lang.Error __robo_err__) { throw __robo_err__; } 
          catch (java.lang.Throwable __robo_err__) { throw new java.lang.BootstrapMethodError(__robo_err__); }
    }                                                      
    /**
     * Requires a bootstrap taking at least two parameters with a Lookup first, invokes it, and
     * passes the result through an identity handle of class arguments[2], so a result not of that
     * class fails with ClassCastException, which is then wrapped as BootstrapMethodError.
     */
    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap,
            java.lang.Object... arguments) {               
        try {                                              
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0)
                    != java.lang.invoke.MethodHandles.Lookup.class)
                throw new java.lang.BootstrapMethodError();
            return MethodHandles.identity((Class<?>)arguments[2]).invoke((java.lang.Object)bootstrap.invokeWithArguments(arguments));
        } catch (java.lang.Error __robo_err__) { throw __robo_err__; } 
          catch (java.lang.Throwable __robo_err__) { throw new java.lang.BootstrapMethodError(__robo_err__); }
    }                                                      
    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException err) {
        // A cause that is already a LinkageError is returned as it is rather than wrapped again.
        if (err.getCause() instanceof java.lang.LinkageError)
            return (java.lang.LinkageError)err.getCause();
        // IncompatibleClassChangeError is the fallback that the checks below replace for three
        // exception kinds; e.g. a NoSuchMethodException with no cause becomes a NoSuchMethodError
        // whose cause is that exception.
        java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(err.getMessage());
        if (err instanceof java.lang.IllegalAccessException)
            error = new java.lang.IllegalAccessError(err.getMessage());
        if (err instanceof java.lang.NoSuchMethodException)
            error = new java.lang.NoSuchMethodError(err.getMessage());
        if (err instanceof java.lang.NoSuchFieldException)
            error = new java.lang.NoSuchFieldError(err.getMessage());
        error.initCause(err.getCause() == null ? err : err.getCause());
        return error;                                      
    }                                                      
    // Rethrows any throwable without the compiler requiring it to be declared.
    static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable error) throws T {
        // Under erasure the cast to T does no check, so the original throwable propagates
        // unchanged, and the declared return type lets callers write throw pass(e).
        throw (T)error;                                    
    }                                                      
}                                                          
}
