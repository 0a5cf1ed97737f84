/*
 * Abstract base whose constructor runs two linked steps before any subclass code. First
 * $$robo$init fills __robo_data__ once through an "initializing" call site bound by
 * InvokeDynamicSupport.bootstrapInit. Then invokeConstructor runs a "__constructor__" call site,
 * linked by InvokeDynamicSupport.bootstrap with a handle to the empty private body. Both sites and
 * both bootstrap handles are linked lazily, invoked with invokeExact, and cached with any failure
 * in a five-slot CallSiteLinkage table shared by all instances. The three input operations are
 * left abstract.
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
public abstract class InputManagerInternal implements ShadowedObject {
  // Per-instance value from the initializing site, set once in $$robo$init; being transient, Java
  // serialization skips it.
  public transient java.lang.Object __robo_data__;
  // Empty body: constructorHandle binds it with findSpecial and passes it to the bootstrap as the
  // constructor site's handle argument.
  private  void $$robo$$android_hardware_input_InputManagerInternal$__constructor__() {
  }

  private void __constructor__() {
    $$robo$$android_hardware_input_InputManagerInternal$__constructor__();
  }

  // $$robo$init must come first so that __robo_data__ is set before the constructor call site
  // runs.
  public InputManagerInternal() {
    $$robo$init();
    invokeConstructor(this);
  }

  protected void $$robo$init() {
    // A repeated call keeps the first value. If linking fails, the LinkageError propagates and the
    // field stays null.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  @Override
  public  java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  // Cell 0: the bootstrap arguments are the lookup, "__constructor__", type
  // (InputManagerInternal)void, the body handle and the int 0. Any LinkageError, including a
  // failure cached for the bootstrap or body handle, is stored here. Later constructions then
  // rethrow it without relinking.
  private static  void invokeConstructor(InputManagerInternal instance) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(0);
    if (link == null) {
      try {
        link =
            CallSiteLinkage.keep(
                0,
                CallSiteLinkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        link = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(instance);
      return;
    } catch (Throwable throwable) {
      // Rethrows whatever the target threw, unwrapped.
      throw CallSiteLinkage.pass(throwable);
    }
  }

  // Cell 1 caches the InvokeDynamicSupport.bootstrap handle. The lookup succeeds only if
  // bootstrapType() matches the bootstrap's signature exactly.
  private static  MethodHandle bootstrapHandle() {
    CallSiteLinkage link = CallSiteLinkage.cells.get(1);
    if (link == null) {
      try {
        link =
            CallSiteLinkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        link = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) link.get();
  }

  // Lookup, name and site type, followed by the MethodHandle and int extras that invokeConstructor
  // passes.
  private static  MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static  MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[] {
        android.hardware.input.InputManagerInternal.class};
    return MethodType.methodType(void.class, parameters);
  }

  // Cell 2: findSpecial with this class as caller gives a direct handle to the private body. The
  // receiver is prepended, so ()void becomes (InputManagerInternal)void, matching
  // constructorType().
  private static  MethodHandle constructorHandle() {
    CallSiteLinkage link = CallSiteLinkage.cells.get(2);
    if (link == null) {
      try {
        link =
            CallSiteLinkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        android.hardware.input.InputManagerInternal.class,
                        "$$robo$$android_hardware_input_InputManagerInternal$__constructor__",
                        voidNoArgsType(),
                        android.hardware.input.InputManagerInternal.class),
                null);
      } catch (ReflectiveOperationException error) {
        link = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        link = CallSiteLinkage.keep(2, null, error);
      }
    }
    return (MethodHandle) link.get();
  }

  private static  MethodType voidNoArgsType() {
    Class<?>[] parameters = new Class<?>[] {
    };
    return MethodType.methodType(void.class, parameters);
  }

  // Abstract, with no call-site routing in this class; each concrete subclass supplies the body.
  public abstract boolean injectInputEvent(android.view.InputEvent event, int displayId, int syncMode);
  public abstract void setDisplayViewports(android.hardware.display.DisplayViewport viewport, android.hardware.display.DisplayViewport externalViewport);
  public abstract void setInteractive(boolean interactive);
  // Cell 3: links the "initializing" site with type (InputManagerInternal)Object. bootstrapInit
  // takes only the lookup, name and type, with no handle or int.
  private static  java.lang.Object invokeInitializing(InputManagerInternal instance) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(3);
    if (link == null) {
      try {
        link =
            CallSiteLinkage.keep(
                3,
                CallSiteLinkage.site(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initializingType()),
                null);
      } catch (LinkageError error) {
        link = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) link
          .get())
          .getTarget()
          .invokeExact(instance);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  // Cell 4 caches the bootstrapInit handle, converting reflective failures through failure().
  private static  MethodHandle bootstrapInitHandle() {
    CallSiteLinkage link = CallSiteLinkage.cells.get(4);
    if (link == null) {
      try {
        link =
            CallSiteLinkage.keep(
                4,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException error) {
        link = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        link = CallSiteLinkage.keep(4, null, error);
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
        android.hardware.input.InputManagerInternal.class};
    return MethodType.methodType(java.lang.Object.class, parameters);
  }

  // Slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 initializing site, 4
  // bootstrapInit. keep writes each once by compareAndSet, so concurrent linkers all end up with
  // the first stored link or error.
  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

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

    /**
     * A cached failure throws the same LinkageError object on every call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * bootstrapArguments[2] is the expected site type. A mismatch or a non-CallSite result is
     * thrown inside the try, so it is wrapped as BootstrapMethodError, a LinkageError the callers
     * cache.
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
     * For example, an IllegalAccessException with no cause becomes an IllegalAccessError whose
     * cause is that exception. A cause that is already a LinkageError is returned instead.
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
     * The erased cast lets a checked Throwable escape unchanged. The return type only lets callers
     * write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
