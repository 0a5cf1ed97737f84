/*
 * Gives each instance a data object obtained by linking a call site on first use and invoking it
 * with the instance. The constructor runs $$robo$init, which calls site(this); site gets the
 * bootstrap handle from bootstrapHandle and links the site with the name "initializing" and the
 * type from siteType. Linkage holds two write-once cells, one for the call site and one for the
 * bootstrap handle, each storing either the linked object or the LinkageError that linking raised,
 * so every later instance reuses that outcome.
 */
package android.icu.impl.coll;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CollationDataReader$1 implements ShadowedObject {
/**
 * Set once by $$robo$init to the object the call site returns for this instance; transient keeps
 * it out of Java serialization.
 */
public transient java.lang.Object __robo_data__;
public CollationDataReader$1() {                           
    $$robo$init();                                         
}                                                          
protected void $$robo$init() {                             
    // Returning early when data is already present keeps a second $$robo$init call from relinking
    // or overwriting it.
    if ( __robo_data__ != null) return;                    
    __robo_data__ = site(this);
}                                                          
public java.lang.Object $$robo$getData() {                 
    return __robo_data__;                                  
}                                                          
                                                           
private static java.lang.Object site(android.icu.impl.coll.CollationDataReader$1 __robo_instance) {
    Linkage linked;                                        
    // A null cell 0 means the call site has not been linked yet; otherwise it holds the site or
    // the error that linking threw.
    linked = Linkage.cells.get(0);                         
    if (linked == null) {                                  
        try {                                              
            // Linkage.site checks that the target type equals (CollationDataReader$1)Object, which
            // the invokeExact below relies on.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "initializing", siteType()), null);
        } catch (java.lang.LinkageError __robo_err__) {    
            // A link failure is cached rather than retried, so each later construction throws the
            // same LinkageError.
            linked = Linkage.keep(0, null, __robo_err__);  
        }                                                  
    }                                                      
    try {                                                  
        // Both a cached link error and any throwable from the target surface here, the latter
        // rethrown unchanged by pass.
        return ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(__robo_instance);
    } catch (java.lang.Throwable __robo_err__) {           
        throw Linkage.pass(__robo_err__);                  
    }                                                      
}                                                          
                                                           
private static MethodHandle bootstrapHandle() {            
    Linkage linked;                                        
    // Cell 1 keeps the bootstrapInit handle, so the reflective lookup happens once per class, not
    // per instance.
    linked = Linkage.cells.get(1);                         
    if (linked == null) {                                  
        try {                                              
            linked = Linkage.keep(1, MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()), null);
        } catch (java.lang.ReflectiveOperationException __robo_err__) {
            // Reflection exceptions become LinkageErrors through failure, matching the error kind
            // cached by the catch below.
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
    // Resolves to (Lookup, String, MethodType)CallSite, the signature findStatic needs to locate
    // bootstrapInit.
    return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
}                                                          
                                                           
private static MethodType siteType() {                     
    Class<?>[] parameters = new Class<?>[] {               
        android.icu.impl.coll.CollationDataReader$1.class,
    };                                                     
    return MethodType.methodType(java.lang.Object.class, parameters);
}                                                          
private static final class Linkage {                       
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage>
            cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
    final java.lang.Object value;                          
    final java.lang.LinkageError error;                          
    Linkage(java.lang.Object value, java.lang.LinkageError error) {
        this.value = value; this.error = error;            
    }                                                      
    static Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
        // Only the first Linkage stored in a cell is kept; racing callers all get that one back,
        // even one whose own attempt had the opposite result.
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
            // arguments[2] is the MethodType passed by site, used below to check the target's
            // type.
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
     * Fails with BootstrapMethodError unless the bootstrap's first of at least two parameters is
     * Lookup, then converts its result to class arguments[2] through an identity handle, wrapping
     * a mismatch as BootstrapMethodError.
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
        // A LinkageError cause is reused directly instead of being wrapped in a new error.
        if (err.getCause() instanceof java.lang.LinkageError)
            return (java.lang.LinkageError)err.getCause();
        // IncompatibleClassChangeError covers any other exception kind; IllegalAccess,
        // NoSuchMethod and NoSuchField exceptions map to their matching errors below.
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
        // Erasure removes the cast to T, so the throwable leaves unchanged, and callers can write
        // throw pass(e).
        throw (T)error;                                    
    }                                                      
}                                                          
}
