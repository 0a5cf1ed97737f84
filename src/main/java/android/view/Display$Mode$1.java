/*
 * Acts as the Parcelable creator for Display.Mode, sending its constructor, createFromParcel and
 * newArray through CallSites that InvokeDynamicSupport supplies instead of running their private
 * $$robo$$ bodies directly. Each *Site helper fills one slot of the shared Linkage.cells array on
 * first use with a bootstrap handle, a findSpecial handle to the body, and the call site built
 * from them, then calls the site's target with invokeExact. Errors met while resolving are stored
 * in the same slot and rethrown on every later call. The constructor sets up per-instance data
 * through a separate init call site before it dispatches.
 */
package android.view;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Display$Mode$1 implements android.os.Parcelable.Creator<android.view.Display.Mode>, org.robolectric.internal.bytecode.ShadowedObject {
  /**
   * Filled once per instance from the init call site and returned by $$robo$getData; transient
   * keeps it out of Java serialization.
   */
  public transient java.lang.Object __robo_data__;

  private void $$robo$$android_view_Display_Mode_1$__constructor__() {
  }

  /**
   * Body reached through the cell 4 handle; it reads a Display.Mode from the parcel through the
   * two-argument constructor, with null as the second argument.
   */
  private final android.view.Display.Mode $$robo$$android_view_Display_Mode_1$createFromParcel(android.os.Parcel source) {
    return new Display.Mode(source, null);
  }

  /**
   * Body reached through cell 6; it returns an array of size null entries, and a negative size
   * throws NegativeArraySizeException.
   */
  private final android.view.Display.Mode[] $$robo$$android_view_Display_Mode_1$newArray(int size) {
    return new Display.Mode[size];
  }

  private void __constructor__() { $$robo$$android_view_Display_Mode_1$__constructor__(); }

  /**
   * The order matters: __robo_data__ is set by $$robo$init before the cell 0 call site runs.
   */
  Display$Mode$1() { $$robo$init(); constructorSite(this); }

  @Override
  public android.view.Display.Mode createFromParcel(android.os.Parcel source) { return createFromParcelSite(this, source); }

  @Override
  public android.view.Display.Mode[] newArray(int size) { return newArraySite(this, size); }

  protected void $$robo$init() {
    // Only asks the init site when no data is stored yet, so calling it again is harmless.
    if (__robo_data__ == null) { __robo_data__ = initSite(this); }
  }

  public Object $$robo$getData() { return __robo_data__; }

  /**
   * The first call builds cell 0 from the lookup, the name "__constructor__", the type
   * (Display$Mode$1)void, the empty body's handle and 0. A LinkageError is cached instead, and
   * every later constructor call rethrows it.
   */
  private static void constructorSite(android.view.Display$Mode$1 receiver) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(0, null, t);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 1 caches InvokeDynamicSupport.bootstrap for the constructor, createFromParcel and
   * newArray sites; a lookup failure is stored as a LinkageError.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError t) {
        linkage = Linkage.keep(1, null, t);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] { android.view.Display$Mode$1.class });
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // Because findSpecial adds the receiver, the ()void body becomes (Display$Mode$1)void,
        // which is what Linkage.site expects.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.view.Display$Mode$1.class, "$$robo$$android_view_Display_Mode_1$__constructor__", constructorImplType(), android.view.Display$Mode$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError t) {
        linkage = Linkage.keep(2, null, t);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorImplType() {
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  /**
   * On cell 3, the target must be (Display$Mode$1, Parcel)Mode. The cast to Display.Mode keeps the
   * invokeExact call's type identical to that.
   */
  private static android.view.Display.Mode createFromParcelSite(android.view.Display$Mode$1 receiver, android.os.Parcel source) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(3, null, t);
      }
    }
    try {
      return (android.view.Display.Mode) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, source);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(android.view.Display.Mode.class, new Class<?>[] { android.view.Display$Mode$1.class, android.os.Parcel.class });
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        // For cell 4, the (Parcel)Mode body becomes (Display$Mode$1, Parcel)Mode once the receiver
        // is added.
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.view.Display$Mode$1.class, "$$robo$$android_view_Display_Mode_1$createFromParcel", createFromParcelImplType(), android.view.Display$Mode$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError t) {
        linkage = Linkage.keep(4, null, t);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createFromParcelImplType() {
    return MethodType.methodType(android.view.Display.Mode.class, new Class<?>[] { android.os.Parcel.class });
  }

  /**
   * Cell 5 wants the site type (Display$Mode$1, int)Mode[] and takes its handle from cell 6.
   */
  private static android.view.Display.Mode[] newArraySite(android.view.Display$Mode$1 receiver, int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(5, null, t);
      }
    }
    try {
      return (android.view.Display.Mode[]) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(android.view.Display.Mode[].class, new Class<?>[] { android.view.Display$Mode$1.class, int.class });
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(android.view.Display$Mode$1.class, "$$robo$$android_view_Display_Mode_1$newArray", newArrayImplType(), android.view.Display$Mode$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError t) {
        linkage = Linkage.keep(6, null, t);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayImplType() {
    return MethodType.methodType(android.view.Display.Mode[].class, new Class<?>[] { int.class });
  }

  /**
   * Cell 7 is built from bootstrapInit in cell 8 with three arguments only: the lookup,
   * "initializing" and (Display$Mode$1)Object.
   */
  private static Object initSite(android.view.Display$Mode$1 receiver) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(7, null, t);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError t) {
        linkage = Linkage.keep(8, null, t);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class<?>[] { android.view.Display$Mode$1.class });
  }

  // Caches each resolved call site or method handle, or the linkage error raised while resolving it.
  private static final class Linkage {
    /**
     * One slot per index 0 through 8. A slot stays null until it is first resolved and is fixed
     * after that.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int i, Object value, LinkageError error) {
      // When threads race, the first store wins and every thread returns that stored Linkage, so
      // all threads share the same result.
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      if (error != null) { throw error; }
      return value;
    }

    /**
     * The returned object must be a CallSite whose target type equals args[2], the expected site
     * type. Non-Error failures, including the two checks here, are wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps the reflective exception to its matching LinkageError. IllegalAccessException becomes
     * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
     * becomes NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. A
     * LinkageError cause is returned directly.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) { return (LinkageError) e.getCause(); }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) { error = new IllegalAccessError(e.getMessage()); }
      if (e instanceof NoSuchMethodException) { error = new NoSuchMethodError(e.getMessage()); }
      if (e instanceof NoSuchFieldException) { error = new NoSuchFieldError(e.getMessage()); }
      error.initCause(e.getCause() != null ? e.getCause() : e);
      return error;
    }

    // Rethrows any throwable without having to declare it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // Throws the given throwable unchanged. The declared RuntimeException return exists only so
      // callers can use it in a throw statement.
      throw (T) t;
    }
  }
}
