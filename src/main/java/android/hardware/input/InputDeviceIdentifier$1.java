/*
 * Implements a Parcelable.Creator for InputDeviceIdentifier whose public methods do no work
 * themselves. The constructor, createFromParcel and newArray each hand the instance and arguments
 * to a static invoke method. That method links a java.lang.invoke CallSite once through
 * InvokeDynamicSupport.bootstrap, then calls the site's target with invokeExact. The bootstrap
 * receives a handle to the matching private $$robo$$ body method, and whatever target it returns
 * is what actually runs. Links and link failures are cached per class in the nested
 * CallSiteLinkage table, one slot per site or handle. Each construction first fills __robo_data__
 * through a second bootstrap, bootstrapInit, and only then runs the constructor call site.
 */
package android.hardware.input;

import com.google.errorprone.annotations.DoNotMock;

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
@DoNotMock(
        value =
                "This class is final. Consider either:\n"
                        + "1. Using the real class.\n"
                        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric"
                        + " Shadow for it")
public class InputDeviceIdentifier$1 implements
  android.os.Parcelable.Creator<InputDeviceIdentifier>
  ,ShadowedObject
{
  // Per-instance value returned by the initializing call site. It is set once by $$robo$init and
  // returned unchanged by $$robo$getData; being transient, Java serialization skips it.
  public transient java.lang.Object __robo_data__;
  // Empty body: constructorHandle binds it with findSpecial and passes it to the bootstrap as the
  // constructor site's handle argument, so there is no field setup to run.
  private  void $$robo$$android_hardware_input_InputDeviceIdentifier_1$__constructor__() {
  }

  // Decoding step: builds the identifier through InputDeviceIdentifier's (Parcel, ...) constructor
  // with null as the second argument. It is reached only through the handle cached in cell 4.
  private  final android.hardware.input.InputDeviceIdentifier $$robo$$android_hardware_input_InputDeviceIdentifier_1$createFromParcel(android.os.Parcel source) {
    return new InputDeviceIdentifier(source, null);
  }

  // Allocates a typed array filled with nulls. A size of 0 gives an empty array, and a negative
  // size throws NegativeArraySizeException. It is reached through the handle cached in cell 6.
  private  final android.hardware.input.InputDeviceIdentifier[] $$robo$$android_hardware_input_InputDeviceIdentifier_1$newArray(int size) {
    return new InputDeviceIdentifier[size];
  }

  private void __constructor__() {
    $$robo$$android_hardware_input_InputDeviceIdentifier_1$__constructor__();
  }

  // Order matters: $$robo$init runs before the constructor call site, so __robo_data__ is already
  // set when the linked constructor target runs.
  InputDeviceIdentifier$1() {
    $$robo$init();
    invokeConstructor(this);
  }
  @Override
  public android.hardware.input.InputDeviceIdentifier createFromParcel(android.os.Parcel source) {
    // Delegates to the call site in cell 3. The caller gets whatever its target returns, and any
    // Throwable from the target propagates unchanged.
    return invokeCreateFromParcel(this, source);
  }

  @Override
  public android.hardware.input.InputDeviceIdentifier[] newArray(int size) {
    // Delegates to the call site in cell 5 with the primitive size, returning the target's array.
    return invokeNewArray(this, size);
  }

  protected void $$robo$init() {
    // The null guard makes initialization run once: a repeated call keeps the first value. If
    // linking the initializing site fails, the LinkageError propagates and the field stays null.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  @Override
  public  java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  // Links the constructor site in cell 0 on first use, then invokes it with this instance. The
  // bootstrap arguments are the lookup, the name "__constructor__", the type
  // (InputDeviceIdentifier$1)void, the body handle and the int 0. Any LinkageError while linking,
  // including one cached for the bootstrap or body handle, is stored in the cell. Later
  // constructions then rethrow that same error instead of retrying.
  private static  void invokeConstructor(InputDeviceIdentifier$1 instance) {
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
    // invokeExact needs the call's static type to equal the target's type. site() already checked
    // that the target has constructorType(), so a mismatch surfaces at link time rather than here.
    try {
      ((CallSite) link.get()).getTarget().invokeExact(instance);
      return;
    } catch (Throwable throwable) {
      // pass rethrows the throwable unwrapped and never returns; the throw keyword only satisfies
      // the compiler.
      throw CallSiteLinkage.pass(throwable);
    }
  }

  // Resolves InvokeDynamicSupport.bootstrap once into cell 1 and shares it among the three call
  // sites that use it. A failed lookup is turned into a LinkageError by failure() and cached, so
  // get() throws that error on every later call.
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

  // Must equal the bootstrap's signature for findStatic to succeed: lookup, name and site type,
  // then the extra MethodHandle and int passed by the invoke methods.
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
        android.hardware.input.InputDeviceIdentifier$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  // findSpecial with this class as caller binds the private body directly, without virtual
  // dispatch. The receiver is prepended to the handle's type, so ()void becomes
  // (InputDeviceIdentifier$1)void, which equals constructorType().
  private static  MethodHandle constructorHandle() {
    CallSiteLinkage link = CallSiteLinkage.cells.get(2);
    if (link == null) {
      try {
        link =
            CallSiteLinkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        android.hardware.input.InputDeviceIdentifier$1.class,
                        "$$robo$$android_hardware_input_InputDeviceIdentifier_1$__constructor__",
                        voidNoArgsType(),
                        android.hardware.input.InputDeviceIdentifier$1.class),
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

  // Same linking pattern as invokeConstructor, for cell 3. The site type (InputDeviceIdentifier$1,
  // Parcel)InputDeviceIdentifier must equal the target type that site() checks.
  private static  android.hardware.input.InputDeviceIdentifier invokeCreateFromParcel(InputDeviceIdentifier$1 instance, android.os.Parcel source) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(3);
    if (link == null) {
      try {
        link =
            CallSiteLinkage.keep(
                3,
                CallSiteLinkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelSiteType(),
                    createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        link = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      // The cast fixes the call's return type so that invokeExact's call type matches the site
      // type. Without it, the call would be typed as returning Object and fail with
      // WrongMethodTypeException.
      return (android.hardware.input.InputDeviceIdentifier) ((CallSite) link
          .get())
          .getTarget()
          .invokeExact(instance, source);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static  MethodType createFromParcelSiteType() {
    Class<?>[] parameters = new Class<?>[] {
        android.hardware.input.InputDeviceIdentifier$1.class,
        android.os.Parcel.class};
    return MethodType.methodType(android.hardware.input.InputDeviceIdentifier.class, parameters);
  }

  // Cell 4: findSpecial prepends the receiver, so createFromParcelType()'s
  // (Parcel)InputDeviceIdentifier becomes (InputDeviceIdentifier$1, Parcel)InputDeviceIdentifier,
  // the same as createFromParcelSiteType().
  private static  MethodHandle createFromParcelHandle() {
    CallSiteLinkage link = CallSiteLinkage.cells.get(4);
    if (link == null) {
      try {
        link =
            CallSiteLinkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        android.hardware.input.InputDeviceIdentifier$1.class,
                        "$$robo$$android_hardware_input_InputDeviceIdentifier_1$createFromParcel",
                        createFromParcelType(),
                        android.hardware.input.InputDeviceIdentifier$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        link = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        link = CallSiteLinkage.keep(4, null, error);
      }
    }
    return (MethodHandle) link.get();
  }

  private static  MethodType createFromParcelType() {
    Class<?>[] parameters = new Class<?>[] {
        android.os.Parcel.class};
    return MethodType.methodType(android.hardware.input.InputDeviceIdentifier.class, parameters);
  }

  // Links cell 5. The size is passed as a primitive int, so the site type must keep int rather
  // than Integer for invokeExact to match.
  private static  android.hardware.input.InputDeviceIdentifier[] invokeNewArray(InputDeviceIdentifier$1 instance, int size) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(5);
    if (link == null) {
      try {
        link =
            CallSiteLinkage.keep(
                5,
                CallSiteLinkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    newArraySiteType(),
                    newArrayHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        link = CallSiteLinkage.keep(5, null, error);
      }
    }
    try {
      return (android.hardware.input.InputDeviceIdentifier[]) ((CallSite) link
          .get())
          .getTarget()
          .invokeExact(instance, size);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static  MethodType newArraySiteType() {
    Class<?>[] parameters = new Class<?>[] {
        android.hardware.input.InputDeviceIdentifier$1.class,
        int.class};
    return MethodType.methodType(android.hardware.input.InputDeviceIdentifier[].class, parameters);
  }

  private static  MethodHandle newArrayHandle() {
    CallSiteLinkage link = CallSiteLinkage.cells.get(6);
    if (link == null) {
      try {
        link =
            CallSiteLinkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        android.hardware.input.InputDeviceIdentifier$1.class,
                        "$$robo$$android_hardware_input_InputDeviceIdentifier_1$newArray",
                        newArrayType(),
                        android.hardware.input.InputDeviceIdentifier$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        link = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        link = CallSiteLinkage.keep(6, null, error);
      }
    }
    return (MethodHandle) link.get();
  }

  private static  MethodType newArrayType() {
    Class<?>[] parameters = new Class<?>[] {
        int.class};
    return MethodType.methodType(android.hardware.input.InputDeviceIdentifier[].class, parameters);
  }

  // Links cell 7 through bootstrapInit, which takes only the lookup, the name "initializing" and
  // the type (InputDeviceIdentifier$1)Object, with no handle or int. Its result becomes
  // __robo_data__.
  private static  java.lang.Object invokeInitializing(InputDeviceIdentifier$1 instance) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(7);
    if (link == null) {
      try {
        link =
            CallSiteLinkage.keep(
                7,
                CallSiteLinkage.site(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initializingType()),
                null);
      } catch (LinkageError error) {
        link = CallSiteLinkage.keep(7, null, error);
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

  // Cell 8 caches the bootstrapInit handle the same way cell 1 caches bootstrap, converting
  // reflective failures through failure().
  private static  MethodHandle bootstrapInitHandle() {
    CallSiteLinkage link = CallSiteLinkage.cells.get(8);
    if (link == null) {
      try {
        link =
            CallSiteLinkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException error) {
        link = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        link = CallSiteLinkage.keep(8, null, error);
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
        android.hardware.input.InputDeviceIdentifier$1.class};
    return MethodType.methodType(java.lang.Object.class, parameters);
  }

  // Per-class link table, shared by all instances. On success value holds a CallSite or
  // MethodHandle and error is null; on failure value is null and error holds the LinkageError.
  // Slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 createFromParcel site, 4 its
  // body, 5 newArray site, 6 its body, 7 initializing site, 8 bootstrapInit.
  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets the first writer win. If two threads link the same cell at once, both
     * compute a result, but both return what is stored, so every caller uses one link or one
     * cached error.
     */
    static CallSiteLinkage keep(
        int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure throws the same LinkageError object every time, so linking is never
      // retried.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type, ...) and checks the result;
     * bootstrapArguments[2] is the expected MethodType. An Error passes through as is. Any other
     * Throwable, including the ClassCastException and WrongMethodTypeException thrown here, is
     * wrapped in BootstrapMethodError, a LinkageError the callers cache.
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
     * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is;
     * otherwise NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
     * NoSuchFieldError, IllegalAccessException gives IllegalAccessError, and anything else gives
     * IncompatibleClassChangeError. For example, a bare NoSuchMethodException becomes a
     * NoSuchMethodError whose cause is that exception.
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
     * The unchecked cast to the inferred T lets any Throwable, checked or not, leave methods that
     * declare none. The cast is erased at runtime, so the original object is thrown unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
