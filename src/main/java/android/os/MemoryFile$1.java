/*
 * Holds only the per-instance data that ShadowedObject exposes. The constructor fills
 * __robo_data__ once by invoking a call site from InvokeDynamicSupport.bootstrapInit, and
 * $$robo$getData returns it. The bootstrap handle and the linked site are each created on first
 * use and cached in the two-cell Linkage table, so later constructions skip linking. A linkage
 * failure is cached the same way and rethrown on every later construction.
 */
package android.os;

import org.robolectric.internal.bytecode.ShadowedObject;

public class MemoryFile$1 implements ShadowedObject {
  public transient java.lang.Object __robo_data__;

  public MemoryFile$1() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // Only an empty slot is filled, so calling this again keeps the first value and does not
    // invoke the site a second time.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static java.lang.Object initSite(
      MemoryFile$1 instance) {
    // Cell 0 holds the init call site, and null means it is not linked yet. Two racing threads may
    // both link, but keep stores only the first result and both continue with it.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // site receives the lookup, the name and initType as args[0..2]. It checks that the
        // returned site's target has exactly the type (MemoryFile$1)Object.
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "initializing",
                    initType()),
                null);
      } catch (java.lang.LinkageError error) {
        // Caching the error makes later calls rethrow it through get instead of retrying the link.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the static call shape to equal the site type, hence the Object cast and
      // the MemoryFile$1 argument.
      return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      // pass rethrows the target's throwable unchanged, checked or not. The leading throw only
      // tells the flow rules that this path ends.
      throw Linkage.<java.lang.RuntimeException>pass(thrown);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                java.lang.invoke.MethodHandles.lookup()
                    .findStatic(
                        org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrapInit",
                        bootstrapType()),
                null);
      } catch (java.lang.ReflectiveOperationException error) {
        // failure turns the reflective exception into a LinkageError, so it can be cached like one
        // thrown directly.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    java.lang.Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType initType() {
    java.lang.Class<?>[] parameters = {MemoryFile$1.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
  }

  // Lazily links call sites and handles, caching each result or linkage error in its cell.
  private static final class Linkage {
    /**
     * Cell 0 holds the init call site and cell 1 holds the bootstrap handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(2);
    final java.lang.Object value;
    final java.lang.LinkageError error;

    Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
      // compareAndSet fills only an empty cell, so a Linkage stored first by another thread wins
      // and the new one is dropped. Reading back returns whichever was kept.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    java.lang.Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        java.lang.Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof java.lang.invoke.CallSite)) {
          throw new java.lang.ClassCastException();
        }
        // args[2] is the requested MethodType. A site whose target differs would make the later
        // invokeExact fail, so it is rejected here.
        if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return made;
      } catch (java.lang.Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new java.lang.BootstrapMethodError(thrown);
      }
    }

    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        if ((bootstrap.type().parameterCount() < 2)
            || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
          throw new java.lang.BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (java.lang.Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new java.lang.BootstrapMethodError(thrown);
      }
    }

    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException revealed) {
      // Example: findStatic throws NoSuchMethodException with no cause, so the result is a
      // NoSuchMethodError caused by that exception. A cause that is already a LinkageError is
      // returned as it is.
      if (revealed.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) revealed.getCause();
      }
      java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(revealed.getMessage());
      if (revealed instanceof java.lang.IllegalAccessException) {
        error = new java.lang.IllegalAccessError(revealed.getMessage());
      }
      if (revealed instanceof java.lang.NoSuchMethodException) {
        error = new java.lang.NoSuchMethodError(revealed.getMessage());
      }
      if (revealed instanceof java.lang.NoSuchFieldException) {
        error = new java.lang.NoSuchFieldError(revealed.getMessage());
      }
      error.initCause(revealed.getCause() == null ? revealed : revealed.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable dropped) throws T {
      throw (T) dropped;
    }
  }
}
