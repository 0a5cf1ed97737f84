/*
 * An exception that, when constructed, hands its construction to call sites linked at runtime
 * through Robolectric's InvokeDynamicSupport bootstrap methods. Each constructor first fills the
 * per-instance data field by calling an "initializing" call site, then calls a "__constructor__"
 * call site whose target is an empty private body. The sites, handles and any linking errors are
 * cached in a seven-slot array shared by all instances, so linking happens at most once per slot
 * and a cached failure is rethrown on every later use.
 */
package android.icu.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class InvalidFormatException extends Exception implements ShadowedObject
{

  static long serialVersionUID = 8883328905089345791L;

  public InvalidFormatException()
  {
    // Runs before the constructor call site so the instance data is already set when that site's
    // target runs.
    $$robo$init();
    linkNoArgConstructor(this);
  }

  private void __constructor__()
  {
    $$robo$$android_icu_impl_InvalidFormatException$__constructor__();
  }

  public InvalidFormatException(String message)
  {
    // super(message) must stay first, so the message is stored before any linking code runs.
    super(message);
    $$robo$init();
    linkMessageConstructor(this, message);
  }

  private void __constructor__(String message)
  {
    $$robo$$android_icu_impl_InvalidFormatException$__constructor__(message);
  }

  /**
   * Empty bodies that the slot 2 and slot 4 handles point at, so the call sites have a concrete
   * default target.
   */
  private void $$robo$$android_icu_impl_InvalidFormatException$__constructor__() {}
  private void $$robo$$android_icu_impl_InvalidFormatException$__constructor__(String message) {}
  /**
   * Transient, so this data is not serialized with the exception.
   */
  public transient Object __robo_data__;

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  protected void $$robo$init() {
    // The null check keeps data that is already set, so repeated calls do not link or replace it.
    // If the site returns null, the next call invokes it again.
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  /**
   * Slot 0 holds the no-arg construction site. If bootstrapHandle() throws its cached error, that
   * error is caught here and stored in slot 0 as well.
   */
  private static void linkNoArgConstructor(InvalidFormatException instance) {
    if (Linkage.cells.get(0) == null) {
      try {
        Linkage.keep(0,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                constructorType(),
                defaultConstructorHandle(),
                0),
            null);
      } catch (LinkageError e) {
        Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the static argument type to match constructorType() exactly, so the call
    // is (InvalidFormatException)void.
    try {
      ((CallSite) Linkage.cells.get(0).get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      // pass rethrows any Throwable unchanged, checked ones included. The throw keyword only ends
      // the statement, because pass never returns normally.
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 1 caches the lookup of InvokeDynamicSupport.bootstrap. A reflective failure is converted
   * to a LinkageError before it is cached.
   */
  private static MethodHandle bootstrapHandle() {
    if (Linkage.cells.get(1) == null) {
      try {
        Linkage.keep(1,
            MethodHandles.lookup()
            .findStatic(
                InvokeDynamicSupport.class,
                "bootstrap",
                bootstrapType()),
            null);
      } catch (ReflectiveOperationException ree) {
        Linkage.keep(1, null, Linkage.failure(ree));
      } catch (LinkageError e) {
        Linkage.keep(1, null, e);
      }
    }
    return ((MethodHandle) Linkage.cells.get(1).get());
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class,
        new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class, MethodType.class, MethodHandle.class, int.class
        });
  }

  private static MethodType constructorType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {InvalidFormatException.class});
  }

  /**
   * findSpecial binds the private method directly, without virtual dispatch. It adds the receiver
   * to the handle's type, so ()void becomes (InvalidFormatException)void, which matches
   * constructorType().
   */
  private static MethodHandle defaultConstructorHandle() {
    if (Linkage.cells.get(2) == null) {
      try {
        Linkage.keep(2,
            MethodHandles.lookup()
            .findSpecial(
                InvalidFormatException.class,
                "$$robo$$android_icu_impl_InvalidFormatException$__constructor__",
                defaultConstructorType(),
                InvalidFormatException.class),
            null);
      } catch (ReflectiveOperationException ree) {
        Linkage.keep(2, null, Linkage.failure(ree));
      } catch (LinkageError e) {
        Linkage.keep(2, null, e);
      }
    }
    return ((MethodHandle) Linkage.cells.get(2).get());
  }

  private static MethodType defaultConstructorType() {
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  /**
   * Same steps as the no-arg path, using slots 3 and 4 and the (InvalidFormatException,
   * String)void type.
   */
  private static void linkMessageConstructor(InvalidFormatException instance, String message) {
    if (Linkage.cells.get(3) == null) {
      try {
        Linkage.keep(3,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                messageConstructorType(),
                stringConstructorHandle(),
                0),
            null);
      } catch (LinkageError e) {
        Linkage.keep(3, null, e);
      }
    }
    try {
      ((CallSite) Linkage.cells.get(3).get()).getTarget().invokeExact(instance, message);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType messageConstructorType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {InvalidFormatException.class, String.class});
  }

  private static MethodHandle stringConstructorHandle() {
    if (Linkage.cells.get(4) == null) {
      try {
        Linkage.keep(4,
            MethodHandles.lookup()
            .findSpecial(
                InvalidFormatException.class,
                "$$robo$$android_icu_impl_InvalidFormatException$__constructor__",
                stringConstructorType(),
                InvalidFormatException.class),
            null);
      } catch (ReflectiveOperationException ree) {
        Linkage.keep(4, null, Linkage.failure(ree));
      } catch (LinkageError e) {
        Linkage.keep(4, null, e);
      }
    }
    return ((MethodHandle) Linkage.cells.get(4).get());
  }

  private static MethodType stringConstructorType() {
    return MethodType.methodType(void.class, new Class<?>[] {String.class});
  }

  private static Object linkInitializing(InvalidFormatException instance) {
    if (Linkage.cells.get(5) == null) {
      try {
        Linkage.keep(5,
            Linkage.site(
                bootstrapInitHandle(),
                MethodHandles.lookup(),
                "initializing",
                initializingType()),
            null);
      } catch (LinkageError e) {
        Linkage.keep(5, null, e);
      }
    }
    try {
      // The (Object) cast makes the call's return type Object, as invokeExact requires to match
      // initializingType().
      return ((Object) ((CallSite) Linkage.cells.get(5).get()).getTarget().invokeExact(instance));
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 6 caches InvokeDynamicSupport.bootstrapInit, whose bootstrap type takes no extra handle
   * or int arguments.
   */
  private static MethodHandle bootstrapInitHandle() {
    if (Linkage.cells.get(6) == null) {
      try {
        Linkage.keep(6,
            MethodHandles.lookup()
            .findStatic(
                InvokeDynamicSupport.class,
                "bootstrapInit",
                bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException ree) {
        Linkage.keep(6, null, Linkage.failure(ree));
      } catch (LinkageError e) {
        Linkage.keep(6, null, e);
      }
    }
    return ((MethodHandle) Linkage.cells.get(6).get());
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class,
        new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class, MethodType.class
        });
  }

  private static MethodType initializingType() {
    return MethodType.methodType(
        Object.class,
        new Class<?>[] {InvalidFormatException.class});
  }

  // Per-slot cache of a linked call site or method handle, or the error raised while linking it.
  private static final class Linkage {
    Linkage(Object routine, LinkageError error) {
      this.value = routine;
      this.error = error;
    }

    final Object value;
    final LinkageError error;

    /**
     * A slot that failed to link rethrows the same error object each time, so a failure is
     * reported the same way on every call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Linkage keep(int i, Object routine, LinkageError error) {
      // Only the first value stored in a slot is kept. A thread that loses the race gets the
      // winner's entry back, and callers read the slot again after this call.
      cells.compareAndSet(i, null, new Linkage(routine, error));
      return cells.get(i);
    }

    /**
     * arguments[0..2] are the lookup, name and expected type. The linked site's target must have
     * exactly arguments[2] as its type.
     */
    static Object site(
        MethodHandle bootstrap, Object... arguments) {
      try {
        Object value = bootstrap.invokeWithArguments(arguments);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(
        MethodHandle bootstrap, Object... arguments) {
      try {
        // Rejects bootstrap handles with fewer than two parameters or with a first parameter that
        // is not a Lookup.
        if (bootstrap.type().parameterCount() < 2
               || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object value = bootstrap.invokeWithArguments(arguments);
        // The identity handle for the class in arguments[2], called with invoke, converts the
        // bootstrap result to that type or fails.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException ree) {
      LinkageError converted;

      // A LinkageError cause is returned as it is, without wrapping.
      if (ree.getCause() instanceof LinkageError) {
        return (LinkageError) ree.getCause();
      }
      // IncompatibleClassChangeError is the fallback. The exception types checked below do not
      // overlap, so at most one of them replaces it.
      converted = new IncompatibleClassChangeError(ree.getMessage());
      if (ree instanceof IllegalAccessException) {
        converted = new IllegalAccessError(ree.getMessage());
      }
      if (ree instanceof NoSuchMethodException) {
        converted = new NoSuchMethodError(ree.getMessage());
      }
      if (ree instanceof NoSuchFieldException) {
        converted = new NoSuchFieldError(ree.getMessage());
      }
      // The new error's cause is the original cause if one exists, otherwise the reflective
      // exception itself.
      converted.initCause(ree.getCause() == null ? ree : ree.getCause());
      return converted;
    }

    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }

    /**
     * Slots 0–6 are the no-arg site, bootstrap handle, no-arg target, message site, message
     * target, initializing site and bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
  }
}
