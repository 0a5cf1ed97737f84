/*
 * Creates a data object for every ColorDrawable$1 by calling the target of a call site that
 * Robolectric's InvokeDynamicSupport.bootstrapInit links on first use. The constructor calls
 * $$robo$init, which reaches initSite. initSite looks up the bootstrap handle, links and validates
 * the CallSite, and then invokes it with the instance. Both linked values, or their LinkageErrors,
 * are cached in the static Linkage.cells array shared by all instances.
 */
package android.graphics.drawable;

import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ColorDrawable$1 implements ShadowedObject {
public transient java.lang.Object __robo_data__;
public ColorDrawable$1(){
// Runs $$robo$init, so a cached LinkageError from linking surfaces here, during construction.
$$robo$init();
}
protected void $$robo$init(){
if (__robo_data__ == null) {
          __robo_data__ = initSite(this);
         }
}
public java.lang.Object $$robo$getData(){
return __robo_data__;
}
private static java.lang.Object initSite(ColorDrawable$1 $$robo$obj) {
        // If another thread stores cell 0 between this read and remember, remember returns that
        // thread's Linkage, so all callers share one site.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
      try {
                linkage = Linkage.remember(0,
            Linkage.createCallSite(bootstrapHandle(),
                MethodHandles.lookup(),
                "initializing",
                initType()),
            null);
       } catch (LinkageError e) {
         // A failed link is cached too, so later instances rethrow the same error instead of
         // retrying.
         linkage = Linkage.remember(0, null, e);
       }
        }
        try {
      // The cast and the exact argument type make the invocation type (ColorDrawable$1)Object.
      // This must equal the target type that createCallSite checked against initType.
      return (java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget()
          .invokeExact($$robo$obj);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
}
private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
      try {
        linkage = Linkage.remember(1,
            MethodHandles.lookup()
            .findStatic(InvokeDynamicSupport.class,
            "bootstrapInit",
                bootstrapType()),
            null);
      } catch (ReflectiveOperationException e) {
        // failure maps lookup exceptions to LinkageErrors so they can be stored in the same cell.
        linkage = Linkage.remember(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.remember(1, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
}
private static java.lang.invoke.MethodType bootstrapType() {
 return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
        java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class,
        java.lang.invoke.MethodType.class);
}
private static java.lang.invoke.MethodType initType() {
 return java.lang.invoke.MethodType.methodType(java.lang.Object.class,
        ColorDrawable$1.class);
}
// Lazily linked values or linkage errors, cached once per cell.
private static final class Linkage {
static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray(2);
final java.lang.Object value;
final java.lang.LinkageError error;
Linkage(java.lang.Object value, java.lang.LinkageError error){
 this.value = value; 
 this.error = error; 
}
static Linkage remember(int cell, java.lang.Object value, java.lang.LinkageError error) {
       // Only a null cell is replaced; the returned Linkage is whatever the cell holds after the
       // attempt.
       cells.compareAndSet(cell, null, new Linkage(value, error));
       return cells.get(cell);
    }
java.lang.Object get(){
 if (error != null) {
            throw error;
        }
 return value; 
}
static java.lang.Object createCallSite(java.lang.invoke.MethodHandle bootstrap,
      java.lang.Object... args) {
    try {
      java.lang.Object site = bootstrap.invokeWithArguments(args);
      // Mismatches here raise runtime exceptions, which the Throwable catch wraps in
      // BootstrapMethodError.
      if (!(site instanceof java.lang.invoke.CallSite)) {
        throw new ClassCastException();
      }
      if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
        throw new java.lang.invoke.WrongMethodTypeException();
      }
      return site;
    } catch (java.lang.Error e) {
      throw e;
    } catch (java.lang.Throwable t) {
      throw new java.lang.BootstrapMethodError(t);
    }
}
static java.lang.Object createConstant(java.lang.invoke.MethodHandle bootstrap,
      java.lang.Object... args) {
    try {
      if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new java.lang.BootstrapMethodError();
      }
      return MethodHandles.identity((java.lang.Class<?>) args[2])
          .invoke(bootstrap.invokeWithArguments(args));
    } catch (java.lang.Error e) {
      throw e;
    } catch (java.lang.Throwable t) {
      throw new java.lang.BootstrapMethodError(t);
    }
}
static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
    if (e.getCause() instanceof java.lang.LinkageError) {
      return (LinkageError) e.getCause();
    }
    java.lang.LinkageError err =
          new java.lang.IncompatibleClassChangeError(e.getMessage());
    // Each exception subtype picks a closer error: IllegalAccessException gives
    // IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, and NoSuchFieldException
    // gives NoSuchFieldError. Any other type keeps IncompatibleClassChangeError.
    if (e instanceof java.lang.IllegalAccessException) {
      err = new java.lang.IllegalAccessError(e.getMessage());
    }
    if (e instanceof java.lang.NoSuchMethodException) {
      err = new java.lang.NoSuchMethodError(e.getMessage());
    }
    if (e instanceof java.lang.NoSuchFieldException) {
      err = new java.lang.NoSuchFieldError(e.getMessage());
    }
    err.initCause(
        e.getCause() == null ? e : e.getCause());
    return err;
}
// Throws any throwable without declaring it as checked.
static <T extends java.lang.Throwable> RuntimeException rethrow(java.lang.Throwable t) throws T {
// The cast to T is unchecked after erasure, so a checked exception escapes without a throws
// clause. The method never actually returns.
throw (T) t;
}
}
}
