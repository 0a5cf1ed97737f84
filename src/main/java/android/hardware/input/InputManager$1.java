/*
 * Gives each InputManager$1 instance a per-instance data slot and nothing more. The public
 * constructor calls $$robo$init, which fills __robo_data__ once through an "initializing" call
 * site linked by InvokeDynamicSupport.bootstrapInit; $$robo$getData returns that value. The call
 * site and the bootstrap handle are linked lazily and cached, along with any link failure, in the
 * two CallSiteLinkage slots shared by all instances.
 */
package android.hardware.input;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Generated sources for Robolectric's internal usage.
 */
@SuppressWarnings({"unchecked", "DuplicateOverride", "UnusedReturnValue"})
public class InputManager$1 implements ShadowedObject {
  // Stays null until the initializing site returns; being transient, Java serialization skips it.
  public transient java.lang.Object __robo_data__;
  public InputManager$1() {
    $$robo$init();
  }
  protected void $$robo$init() {
    // The guard keeps the first value on repeated calls. A failed link throws and leaves the field
    // null.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  @Override
  public  java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  // Cell 0: links the site once with type (InputManager$1)Object, then invokes it for each
  // instance. Link errors are cached, so each later construction rethrows the same error.
  private static  java.lang.Object invokeInitializing(InputManager$1 instance) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(0);
    if (link == null) {
      try {
        link =
            CallSiteLinkage.keep(
                0,
                CallSiteLinkage.site(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initializingType()),
                null);
      } catch (LinkageError error) {
        link = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) link
          .get())
          .getTarget()
          .invokeExact(instance);
    } catch (Throwable throwable) {
      // pass rethrows the target's Throwable unchanged, checked or not.
      throw CallSiteLinkage.pass(throwable);
    }
  }

  // Cell 1: resolves bootstrapInit once. A reflective failure becomes a LinkageError via failure()
  // and is cached.
  private static  MethodHandle bootstrapInitHandle() {
    CallSiteLinkage link = CallSiteLinkage.cells.get(1);
    if (link == null) {
      try {
        link =
            CallSiteLinkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException error) {
        link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        link = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) link.get();
  }

  private static  MethodType bootstrapInitType() {
    Class<?>[] parameters = new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static  MethodType initializingType() {
    Class<?>[] parameters = new Class<?>[] {
        android.hardware.input.InputManager$1.class};
    return MethodType.methodType(java.lang.Object.class, parameters);
  }

  // Two slots: 0 holds the initializing site and 1 the bootstrapInit handle. Each entry is written
  // once by compareAndSet, so racing threads share the first stored link or error.
  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

    final Object value;

    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(
        int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Rejects a non-CallSite result or a target whose type differs from bootstrapArguments[2].
     * Those exceptions, like any other non-Error, are wrapped in BootstrapMethodError so callers
     * can cache it as a LinkageError.
     */
    static  Object site(MethodHandle bootstrapMethod, Object... bootstrapArguments) {
      try {
        Object result =
            bootstrapMethod.invokeWithArguments(bootstrapArguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(bootstrapArguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static  Object constant(MethodHandle bootstrapMethod, Object... bootstrapArguments) {
      try {
        if (bootstrapMethod.type().parameterCount() < 2
            || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return (Object) MethodHandles.identity((Class<?>) bootstrapArguments[2])
            .invoke((Object) bootstrapMethod.invokeWithArguments(bootstrapArguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise NoSuchMethodException maps to
     * NoSuchMethodError, IllegalAccessException to IllegalAccessError, NoSuchFieldException to
     * NoSuchFieldError and anything else to IncompatibleClassChangeError, with the original cause
     * attached.
     */
    static  LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(error.getMessage());
      }
      linkageError.initCause(error.getCause() == null ? error : error.getCause());
      return linkageError;
    }

    /**
     * Throws t unchanged under an unchecked cast. The RuntimeException return type exists only so
     * callers can write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
