/*
 * Acts as the Parcelable creator for Display.ColorTransform, but each public entry point
 * (constructor, createFromParcel, newArray) runs through a CallSite produced by
 * org.robolectric.internal.bytecode.InvokeDynamicSupport rather than going straight into its body.
 * The bodies sit in private $$robo$$-prefixed methods. For each one, a *Site helper gets a
 * bootstrap handle and a findSpecial handle to that body, asks the bootstrap for a CallSite, and
 * calls its target exactly. Handles, call sites and linkage errors go into the shared
 * Linkage.cells array, one slot each, and only the first stored result per slot is kept and
 * reused. Construction must run $$robo$init before the constructor site so the per-instance data
 * exists first.
 */
package android.view;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

/**
 * Implements both Parcelable.Creator and ShadowedObject, so callers see an ordinary creator while
 * every call is routed through a cached call site.
 */
@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Display$ColorTransform$1 implements android.os.Parcelable.Creator<android.view.Display.ColorTransform>, org.robolectric.internal.bytecode.ShadowedObject {
  /**
   * Holds the object that the init call site returns for this instance; transient keeps it out of
   * Java serialization, and $$robo$getData hands it out.
   */
  public transient java.lang.Object __robo_data__;

  private void $$robo$$android_view_Display_ColorTransform_1$__constructor__() {
  }

  /**
   * Body that the handle in cell 4 points at; it builds the transform from the parcel with the
   * two-argument constructor, passing null as the second argument.
   */
  private final android.view.Display.ColorTransform $$robo$$android_view_Display_ColorTransform_1$createFromParcel(android.os.Parcel source) {
    return new android.view.Display.ColorTransform(source, null);
  }

  /**
   * Body behind cell 6; the new array holds size null slots, and a negative size throws
   * NegativeArraySizeException.
   */
  private final android.view.Display.ColorTransform[] $$robo$$android_view_Display_ColorTransform_1$newArray(int size) {
    return new android.view.Display.ColorTransform[size];
  }

  private void __constructor__() { $$robo$$android_view_Display_ColorTransform_1$__constructor__(); }

  /**
   * $$robo$init runs first so __robo_data__ is already set before the constructor call site's
   * target runs.
   */
  Display$ColorTransform$1() { $$robo$init(); constructorSite(this); }

  @Override
  public android.view.Display.ColorTransform createFromParcel(android.os.Parcel source) { return createFromParcelSite(this, source); }

  @Override
  public android.view.Display.ColorTransform[] newArray(int size) { return newArraySite(this, size); }

  protected void $$robo$init() {
    // The null check means a repeat call keeps the existing data instead of asking the init site
    // again.
    if (__robo_data__ == null) { __robo_data__ = initSite(this); }
  }

  public Object $$robo$getData() { return __robo_data__; }

  /**
   * On first use it fills cell 0: the bootstrap receives the lookup, the name "__constructor__",
   * the type (Display$ColorTransform$1)void, the handle to the empty private body and 0. A
   * LinkageError raised here is cached, so every later construction rethrows that same error
   * instead of retrying.
   */
  private static void constructorSite(android.view.Display$ColorTransform$1 receiver) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(0, null, t);
      }
    }
    // invokeExact requires the call's symbolic type to equal the target's type exactly. Here the
    // receiver is typed as this class and no result is used, which matches constructorType, and
    // Linkage.site has already checked the target against that type.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Finds InvokeDynamicSupport.bootstrap once and keeps it in cell 1; cells 0, 3 and 5 share it.
   * Linkage.failure turns a ReflectiveOperationException into a LinkageError before it is cached.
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
    // The parameters line up with the arguments the site helpers pass: lookup, method name, site
    // type, implementation handle and an int.
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] { android.view.Display$ColorTransform$1.class });
  }

  /**
   * findSpecial with this class as the special caller binds the private body without virtual
   * dispatch and adds the receiver as the first parameter. The ()void implementation type
   * therefore becomes (Display$ColorTransform$1)void, the same as constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.view.Display$ColorTransform$1.class, "$$robo$$android_view_Display_ColorTransform_1$__constructor__", constructorImplType(), android.view.Display$ColorTransform$1.class), null);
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
   * Follows the same pattern on cell 3 with the site type (Display$ColorTransform$1,
   * Parcel)ColorTransform; the cast on the result makes the symbolic return type of invokeExact
   * match.
   */
  private static android.view.Display.ColorTransform createFromParcelSite(android.view.Display$ColorTransform$1 receiver, android.os.Parcel source) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(3, null, t);
      }
    }
    try {
      return (android.view.Display.ColorTransform) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, source);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(android.view.Display.ColorTransform.class, new Class<?>[] { android.view.Display$ColorTransform$1.class, android.os.Parcel.class });
  }

  /**
   * For cell 4, findSpecial turns the (Parcel)ColorTransform body into (Display$ColorTransform$1,
   * Parcel)ColorTransform, so the type check in Linkage.site passes.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.view.Display$ColorTransform$1.class, "$$robo$$android_view_Display_ColorTransform_1$createFromParcel", createFromParcelImplType(), android.view.Display$ColorTransform$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError t) {
        linkage = Linkage.keep(4, null, t);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createFromParcelImplType() {
    return MethodType.methodType(android.view.Display.ColorTransform.class, new Class<?>[] { android.os.Parcel.class });
  }

  private static android.view.Display.ColorTransform[] newArraySite(android.view.Display$ColorTransform$1 receiver, int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(5, null, t);
      }
    }
    try {
      return (android.view.Display.ColorTransform[]) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(android.view.Display.ColorTransform[].class, new Class<?>[] { android.view.Display$ColorTransform$1.class, int.class });
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(android.view.Display$ColorTransform$1.class, "$$robo$$android_view_Display_ColorTransform_1$newArray", newArrayImplType(), android.view.Display$ColorTransform$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError t) {
        linkage = Linkage.keep(6, null, t);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayImplType() {
    return MethodType.methodType(android.view.Display.ColorTransform[].class, new Class<?>[] { int.class });
  }

  /**
   * Cell 7 uses the separate bootstrapInit from cell 8 and passes only the lookup, the name
   * "initializing" and (Display$ColorTransform$1)Object, with no implementation handle.
   */
  private static Object initSite(android.view.Display$ColorTransform$1 receiver) {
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
    return MethodType.methodType(Object.class, new Class<?>[] { android.view.Display$ColorTransform$1.class });
  }

  // Caches each resolved call site or method handle, or the linkage error raised while resolving it.
  private static final class Linkage {
    /**
     * Nine slots, indexed 0 to 8 by the helpers above; each slot goes from null to a Linkage once
     * and never changes after that.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int i, Object value, LinkageError error) {
      // Because compareAndSet only replaces null, the first thread to store wins. A thread that
      // loses the race drops its own result and returns the winner's, so all callers share one
      // call site or one error per slot.
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    /**
     * A cached failure is rethrown on every access, so a slot that failed never yields a value.
     */
    Object get() {
      if (error != null) { throw error; }
      return value;
    }

    /**
     * Calls the bootstrap with args in order; in every call shown, args[2] is the site's
     * MethodType, and the returned target must have exactly that type. Errors pass through as they
     * are. Any other throwable, including the ClassCastException and WrongMethodTypeException
     * raised here, is wrapped in BootstrapMethodError, a LinkageError that callers cache.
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
     * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
     * is that exception. An IllegalAccessException maps to IllegalAccessError, other types fall
     * back to IncompatibleClassChangeError, and a cause that is already a LinkageError is returned
     * as it is.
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
      // The cast to T is erased, so the original throwable leaves unwrapped and unchecked. The
      // RuntimeException return type only lets callers write throw Linkage.pass(t); nothing is
      // ever returned.
      throw (T) t;
    }
  }
}
