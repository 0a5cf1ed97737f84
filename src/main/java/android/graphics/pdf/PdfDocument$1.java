/*
 * Lazily links a call site named "initializing" through Robolectric's
 * InvokeDynamicSupport.bootstrapInit and uses its target to fill each instance's data slot during
 * construction. Control runs from the constructor through $$robo$init to initializingSite, which
 * fetches the bootstrap handle, links the site and invokes it with the new instance. Linkage
 * caches both results in a shared two-cell array, so linking happens at most once per cell. A
 * linking error is cached as well and rethrown on every later use.
 */
package android.graphics.pdf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.ShadowedObject;

public class PdfDocument$1 implements ShadowedObject{
/**
 * The null check keeps the first stored value, so a repeated $$robo$init call does not run the
 * call site again.
 */
public transient java.lang.Object __robo_data__; public PdfDocument$1() { $$robo$init(); }protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initializingSite(this); } }
  public java.lang.Object $$robo$getData() { return __robo_data__; }

// Links the "initializing" call site once and invokes its target for the given instance.
private static java.lang.Object initializingSite(android.graphics.pdf.PdfDocument$1 instance)
  {
    // Cell 0 holds the call site. invokeExact needs the exact (PdfDocument$1)Object type from
    // initType, which is why the result is cast to Object; any throwable from the target escapes
    // unchanged through pass.
    Linkage linked = Linkage.cells.get(0); if (linked == null) { try { linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null); } catch (java.lang.LinkageError e) { linked = Linkage.keep(0, null, e); } } try { return (java.lang.Object)((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance); } catch (java.lang.Throwable t) { throw Linkage.pass(t); }
  }

private static java.lang.invoke.MethodHandle bootstrapHandle()
  {
    // Cell 1 holds the bootstrap handle; failure turns a lookup failure such as
    // NoSuchMethodException into the matching LinkageError before it is cached.
    Linkage linked = Linkage.cells.get(1); if (linked == null) { try { linked = Linkage.keep(1, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,"bootstrapInit",bootstrapType()), null); } catch (java.lang.ReflectiveOperationException e) { linked = Linkage.keep(1, null, Linkage.failure(e)); } catch (java.lang.LinkageError e) { linked = Linkage.keep(1, null, e); } } return (java.lang.invoke.MethodHandle) linked.get();
  }

private static java.lang.invoke.MethodType bootstrapType()
  {
    return MethodType.methodType(CallSite.class,new java.lang.Class[]{MethodHandles.Lookup.class,java.lang.String.class,MethodType.class});
  }

private static java.lang.invoke.MethodType initType()
  {
    return MethodType.methodType(java.lang.Object.class,new java.lang.Class[]{PdfDocument$1.class});
  }

// Caches each linked value, or the error raised while linking it, in a fixed cell.
private static final class Linkage
  {
    Linkage(java.lang.Object value, java.lang.LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    /**
     * Index 0 is the call site and index 1 is the bootstrap handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(2);

    final java.lang.Object value;

    /**
     * When this is non-null, value is null and get throws this error instead.
     */
    final java.lang.LinkageError error;

    static java.lang.Object site(java.lang.invoke.MethodHandle bootS, java.lang.Object ...args)
    {
      try {
        java.lang.Object site = bootS.invokeWithArguments(args);
        if (!(site instanceof java.lang.invoke.CallSite)) { throw new java.lang.ClassCastException(); }
        java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) site;
        // args are lookup, name and type, so args[2] is the requested MethodType; a site whose
        // target type differs even slightly is rejected.
        if (!cs.getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return site;
      } catch (java.lang.Error e) {
        throw e;
      } catch (java.lang.Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }

    java.lang.Object get() {
      if (error != null) { throw error; }
      return value;
    }

    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException cause) {
      // For example, a NoSuchMethodException becomes a NoSuchMethodError whose cause is the
      // exception, or the exception's own cause if it has one.
      if (cause.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) cause.getCause();
      }
      java.lang.LinkageError result = new java.lang.IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof java.lang.IllegalAccessException) {
        result = new java.lang.IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof java.lang.NoSuchMethodException) {
        result = new java.lang.NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof java.lang.NoSuchFieldException) {
        result = new java.lang.NoSuchFieldError(cause.getMessage());
      }
      result.initCause(cause.getCause() == null ? cause : cause.getCause());
      return result;
    }

    static Linkage keep(int cellIdx, java.lang.Object value, LinkageError error) {
      // Only the first writer wins; a racing thread gets the stored Linkage back, not the one it
      // built.
      cells.compareAndSet(cellIdx, null, new Linkage(value, error));
      return cells.get(cellIdx);
    }

    static Object constant(java.lang.invoke.MethodHandle bootCP, java.lang.Object ...args) {
      try {
        // The bootstrap must take a Lookup first, and identity on args[2] converts its result to
        // that class.
        if (bootCP.type().parameterCount() >= 2
            && bootCP.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
          return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
              .invoke(bootCP.invokeWithArguments(args));
        }
        throw new java.lang.BootstrapMethodError();
      } catch (java.lang.Error e) {
        throw e;
      } catch (java.lang.Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }

    // Rethrows any throwable without having to declare it.
    static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t) throws T { throw (T) t; }
  }
}
