/*
 * Gives ContactsContract$1 a per-instance data object linked through Robolectric's
 * InvokeDynamicSupport.bootstrapInit. The constructor calls $$robo$init, which invokes initSite
 * when no object is stored yet. initSite links slot 0 once and calls its target with the new
 * instance, and $$robo$getData hands the stored object back. The nested Linkage caches the
 * bootstrapInit handle and the call site, including any link error, in a static two-slot array
 * shared by all instances.
 */
package android.provider;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings({"unchecked", "ConstantJavaDynamicRefl", "UnnecessaryQualifiedMethodName"})
public class ContactsContract$1 implements ShadowedObject {
  public transient Object __robo_data__;

  public ContactsContract$1() {
    // Runs first in construction, so $$robo$getData returns the linked object from then on.
    $$robo$init();
  }

  protected void $$robo$init() {
    // The guard keeps a second call from replacing an object that already exists.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @java.lang.Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Passes the lookup, the name "initializing" and the type (ContactsContract$1)Object.
  // Linkage.site rejects a site whose target has any other type, which the invokeExact below
  // relies on.
  private static java.lang.Object initSite(ContactsContract$1 turtle) {
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                0,
                Linkage.site(
                    initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                null);
      } catch (LinkageError linkageError) {
        // Caches the failure, so every later construction rethrows the same LinkageError instead
        // of retrying.
        site = Linkage.keep(0, null, linkageError);
      }
    }
    try {
      CallSite callsite = (CallSite) site.get();
      return (java.lang.Object) callsite.getTarget().invokeExact(turtle);
    } catch (Throwable thr) {
      // Rethrows whatever the target throws, unchanged and without wrapping.
      throw Linkage.<RuntimeException>pass(thr);
    }
  }

  // Caches the bootstrapInit handle in slot 1; reflective failures become the matching
  // LinkageError via Linkage.failure before being cached.
  private static MethodHandle initBootstrapHandle() {
    Linkage site = Linkage.cells.get(1);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        site = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        site = Linkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodType initBootstrapType() {
    final Class<?>[] computedInitBootstrapType = new Class<?>[3];
    computedInitBootstrapType[0] = MethodHandles.Lookup.class;
    computedInitBootstrapType[1] = String.class;
    computedInitBootstrapType[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, computedInitBootstrapType);
  }

  private static MethodType initializingType() {
    final Class<?>[] computedInitializingType = new Class<?>[1];
    computedInitializingType[0] = ContactsContract$1.class;
    return MethodType.methodType(java.lang.Object.class, computedInitializingType);
  }

  /** Caches each lazily linked call site or handle, or the error raised while linking it. */
  private static final class Linkage {
    final Object value;

    final LinkageError error;

    /**
     * Slot 0 holds the init call site and slot 1 the bootstrapInit handle.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first stored entry wins; a thread that loses the race gets the winner's entry back.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * arguments[2] is the requested MethodType; any throwable that is not an Error, including the
     * two checks here, becomes BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      Object callsite;
      try {
        callsite = bootstrap.invokeWithArguments(arguments);
        if (!(callsite instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) callsite).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
      return callsite;
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2)
            || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .<Object>invoke(bootstrap.invokeWithArguments(arguments));
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * For example, a NoSuchMethodException maps to NoSuchMethodError and an IllegalAccessException
     * to IllegalAccessError; other types map to IncompatibleClassChangeError, unless a
     * LinkageError is already the cause.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      error.initCause(cause.getCause() != null ? cause.getCause() : cause);
      return error;
    }

    /**
     * The cast to T is erased, so the throwable propagates as it is.
     */
    static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
