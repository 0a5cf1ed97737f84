/*
 * TriggerEvent carries a sensor trigger's readings, source sensor and timestamp, and builds its
 * instances through lazily linked method-handle call sites. Both constructors first run
 * $$robo$init, which gets per-instance data from a call site made by
 * InvokeDynamicSupport.bootstrapInit. The int constructor then invokes a call site made by
 * InvokeDynamicSupport.bootstrap, given a handle to the private method that allocates values.
 * Linkage stores each call site, handle or linkage error in one shared five-slot atomic array, so
 * each is resolved at most once per slot and reused by every instance.
 */
package android.hardware;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class TriggerEvent implements ShadowedObject {
  /**
   * The values of the sensor.
   */
  public float[] values;

  /**
   * The sensor that generated the event.
   */
  public Sensor sensor;

  /**
   * The time at which the event happened.
   */
  public long timestamp;
  /**
   * Per-instance data returned by callInit; transient, so Java serialization skips it.
   * $$robo$getData returns it.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    // The null check keeps the first value, so calling this again on the same instance does not
    // reach callInit again.
    if (__robo_data__ == null)
      __robo_data__ = callInit(this);
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Gives values one zeroed slot per reading; a negative valuesSize makes the allocation throw
   * NegativeArraySizeException. constructorHandle looks this method up by name.
   */
  private void $$robo$$android_hardware_TriggerEvent$__constructor__(int valuesSize) {
    values = new float[valuesSize];
  }

  private void __constructor__(int valuesSize) {
    $$robo$$android_hardware_TriggerEvent$__constructor__(valuesSize);
  }

  /**
   * $$robo$init runs before the call site, so the instance data exists before values is set.
   */
  TriggerEvent(int valuesSize) {
    $$robo$init();
    callConstructor(this, valuesSize);
  }

  /**
   * Only sets up instance data; values stays null until assigned.
   */
  public TriggerEvent() {
    $$robo$init();
  }

  private static void callConstructor(TriggerEvent instance, int valuesSize) {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linkage = cells.get(0);

    if (linkage == null) {
      try {
        // Arguments follow bootstrapType: lookup, name, the expected type (TriggerEvent,int)void,
        // the target handle, and 0.
        Linkage created = Linkage.keep(0, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        linkage = created;
      } catch (LinkageError failure) {
        // A failed link is stored as well, so later constructions rethrow the same error instead
        // of linking again.
        linkage = Linkage.keep(0, null, failure);
      }
    }

    // invokeExact needs the static types to be exactly (TriggerEvent,int)void; pass rethrows
    // whatever the target or linkage.get throws, unchanged.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, valuesSize);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linkage = cells.get(1);

    if (linkage == null) {
      try {
        Linkage created = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        linkage = created;
      } catch (ReflectiveOperationException failure) {
        // Reflective lookup failures are turned into the matching LinkageError so that get throws
        // an unchecked error.
        linkage = Linkage.keep(1, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linkage = Linkage.keep(1, null, failure);
      }
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class[] {TriggerEvent.class, int.class});
  }

  private static MethodHandle constructorHandle() {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linkage = cells.get(2);

    if (linkage == null) {
      try {
        // findSpecial with TriggerEvent as caller binds the private method without virtual
        // dispatch and prepends the receiver, turning (int)void into (TriggerEvent,int)void, the
        // type createCallSite checks.
        Linkage created = Linkage.keep(2, MethodHandles.lookup().findSpecial(TriggerEvent.class, "$$robo$$android_hardware_TriggerEvent$__constructor__", intVoidType(), TriggerEvent.class), null);
        linkage = created;
      } catch (ReflectiveOperationException failure) {
        linkage = Linkage.keep(2, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linkage = Linkage.keep(2, null, failure);
      }
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType intVoidType() {
    return MethodType.methodType(void.class, new Class[] {int.class});
  }

  private static Object callInit(TriggerEvent instance) {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linkage = cells.get(3);

    if (linkage == null) {
      try {
        // The init call site has type (TriggerEvent)Object and takes no extra bootstrap arguments.
        Linkage created = Linkage.keep(3, Linkage.createCallSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
        linkage = created;
      } catch (LinkageError failure) {
        linkage = Linkage.keep(3, null, failure);
      }
    }

    try {
      Object result = ((CallSite) linkage.get()).getTarget().invokeExact(instance);
      return result;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linkage = cells.get(4);

    if (linkage == null) {
      try {
        Linkage created = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        linkage = created;
      } catch (ReflectiveOperationException failure) {
        linkage = Linkage.keep(4, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linkage = Linkage.keep(4, null, failure);
      }
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class[] {TriggerEvent.class});
  }

  /**
   * Caches lazily linked call sites and method handles, or the linkage error that occurred.
   */
  private static final class Linkage {
    /**
     * Slots: 0 constructor call site, 1 its bootstrap handle, 2 the constructor target handle, 3
     * init call site, 4 init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int site, Object value, LinkageError error) {
      // compareAndSet only fills an empty slot, so when threads race the first stored Linkage wins
      // and every caller gets that one back.
      cells.compareAndSet(site, null, new Linkage(value, error));
      return cells.get(site);
    }

    Object get() {
      if (error != null) {
        // The cached error is thrown again on each call, not just the first.
        throw error;
      }
      return value;
    }

    static Object createCallSite(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        // args[2] is the expected MethodType; for the constructor site the target must be exactly
        // (TriggerEvent,int)void or linking fails.
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        // Errors, including the two thrown above, pass through as they are; any other Throwable is
        // wrapped in BootstrapMethodError.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object createConstant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as it is. Otherwise NoSuchMethodException becomes
     * NoSuchMethodError, IllegalAccessException IllegalAccessError, NoSuchFieldException
     * NoSuchFieldError, and anything else IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError) {
        return (LinkageError) failure.getCause();
      }

      LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) {
        error = new IllegalAccessError(failure.getMessage());
      }
      if (failure instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(failure.getMessage());
      }
      if (failure instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(failure.getMessage());
      }
      // The new error's cause is the exception's own cause when it has one, else the exception
      // itself.
      error.initCause(failure.getCause() == null ? failure : failure.getCause());
      return error;
    }

    /**
     * The unchecked cast lets a checked Throwable leave without being declared; the
     * RuntimeException return type only lets callers write throw Linkage.pass(...), since the
     * method never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }

  }
}
