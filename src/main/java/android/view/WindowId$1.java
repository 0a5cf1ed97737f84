/*
 * Acts as the Parcelable creator for WindowId: createFromParcel reads a strong binder from the
 * parcel and wraps it in a new WindowId, and newArray allocates a WindowId array of the requested
 * size. Neither public method runs its body directly. A link method builds a call site through
 * InvokeDynamicSupport.bootstrap from a handle to the private $$robo$$ body, caches it in a static
 * Linkage cell and invokes its target. The constructor first runs $$robo$init, which fills
 * __robo_data__ through a site from bootstrapInit, and only then links and runs the constructor
 * body. Because the cells are static, every instance reuses whatever was linked first.
 */
package android.view;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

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
        "This class is final. Consider either:\n" +
                "1. Using the real class.\n" +
                "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
                "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WindowId$1 implements Parcelable.Creator<WindowId>, ShadowedObject {
  /**
   * Returns the object that $$robo$init stored, which stays null until that method has run once.
   */
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Empty constructor body. linkConstructor reaches it through the handle in cell 2 after
   * $$robo$init, so any work added here already sees __robo_data__ set.
   */
  private void $$robo$$android_view_WindowId_1$__constructor__() {
  }

  private void __constructor__() {
  {
      $$robo$$android_view_WindowId_1$__constructor__();
      return;
    }
  }

  @Override
  public WindowId[] newArray(int size) {
    // Goes through linkNewArray, so the cached call site decides what actually runs for this call.
    return linkNewArray(this, size);
  }

  /**
   * Cell 5 caches the newArray site. The site type (WindowId$1,int)WindowId[] has the receiver as
   * a leading parameter. The body handle is declared as (int)WindowId[], and findSpecial prepends
   * the receiver, so the two types line up.
   */
  private static WindowId[] linkNewArray(WindowId$1 $instance, int size) {
    Linkage $linkage = Linkage.cells.get(5);
    if ($linkage == null) {
      try {
        Object $caller = MethodHandles.lookup();
        String $name = "newArray";
        MethodType $methodType = newArraySiteType();
        MethodHandle $metafactory = newArrayHandle();
        MethodHandle $bootstrap = bootstrapHandle();
        Object $callsite =
            Linkage.site($bootstrap, $caller, $name, $methodType, $metafactory, ((Object) 0));
        $linkage = Linkage.keep(5, $callsite, null);
      } catch (LinkageError $e) {
        $linkage = Linkage.keep(5, null, $e);
      }
    }
    try {
      CallSite $callsite = (CallSite) $linkage.get();
      // invokeExact needs the static argument and result types to equal the site type exactly,
      // hence the WindowId[] cast. Linkage.site has already checked that the target has that type.
      return (WindowId[]) $callsite.getTarget().invokeExact($instance, size);
    } catch (Throwable $t) {
      // Rethrows the original throwable unchanged, checked or not, rather than wrapping it.
      throw Linkage.pass($t);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(WindowId[].class, WindowId$1.class, int.class);
  }

  private final WindowId[] $$robo$$android_view_WindowId_1$newArray(int size) {
    // A negative size throws NegativeArraySizeException, and zero gives an empty array.
    return new WindowId[size];
  }

  /**
   * Cell 0 caches the constructor site of type (WindowId$1)void, built the same way as the other
   * sites, with 0 as the trailing bootstrap argument.
   */
  private static void linkConstructor(WindowId$1 $instance) {
    Linkage $linkage = Linkage.cells.get(0);
    if ($linkage == null) {
      try {
        Object $caller = MethodHandles.lookup();
        String $name = "__constructor__";
        MethodType $methodType = constructorType();
        MethodHandle $metafactory = constructorHandle();
        MethodHandle $bootstrap = bootstrapHandle();
        Object $callsite = Linkage.site($bootstrap, $caller, $name, $methodType, $metafactory, 0);
        $linkage = Linkage.keep(0, $callsite, null);
      } catch (LinkageError $e) {
        $linkage = Linkage.keep(0, null, $e);
      }
    }
    try {
      CallSite $callsite = (CallSite) $linkage.get();
      $callsite.getTarget().invokeExact($instance);
    } catch (Throwable $t) {
      throw Linkage.pass($t);
    }
  }

  /**
   * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor,
   * createFromParcel and newArray links. A reflective failure is turned into the matching
   * LinkageError and cached.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage $linkage = Linkage.cells.get(1);
    if ($linkage == null) {
      try {
        $linkage =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException $e) {
        $linkage = Linkage.keep(1, null, Linkage.failure($e));
      } catch (LinkageError $e) {
        $linkage = Linkage.keep(1, null, $e);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  /**
   * findStatic needs this exact type. The trailing int receives the boxed 0 that each link method
   * passes, which invokeWithArguments unboxes.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, WindowId$1.class);
  }

  /**
   * Cell 2: findSpecial with this class as the special caller binds the private constructor body
   * without virtual dispatch.
   */
  private static MethodHandle constructorHandle() {
    Linkage $linkage = Linkage.cells.get(2);
    if ($linkage == null) {
      try {
        $linkage =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        WindowId$1.class,
                        "$$robo$$android_view_WindowId_1$__constructor__",
                        constructorNoArgsType(),
                        WindowId$1.class),
                null);
      } catch (ReflectiveOperationException $e) {
        $linkage = Linkage.keep(2, null, Linkage.failure($e));
      } catch (LinkageError $e) {
        $linkage = Linkage.keep(2, null, $e);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  private static MethodType constructorNoArgsType() {
    return MethodType.methodType(void.class);
  }

  /**
   * Cell 4 holds the handle to the private createFromParcel body, which takes (WindowId$1,Parcel)
   * once findSpecial adds the receiver.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage $linkage = Linkage.cells.get(4);
    if ($linkage == null) {
      try {
        $linkage =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        WindowId$1.class,
                        "$$robo$$android_view_WindowId_1$createFromParcel",
                        createFromParcelType(),
                        WindowId$1.class),
                null);
      } catch (ReflectiveOperationException $e) {
        $linkage = Linkage.keep(4, null, Linkage.failure($e));
      } catch (LinkageError $e) {
        $linkage = Linkage.keep(4, null, $e);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(WindowId.class, Parcel.class);
  }

  /**
   * Cell 6 holds the handle to the private newArray body.
   */
  private static MethodHandle newArrayHandle() {
    Linkage $linkage = Linkage.cells.get(6);
    if ($linkage == null) {
      try {
        $linkage =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        WindowId$1.class,
                        "$$robo$$android_view_WindowId_1$newArray",
                        newArrayType(),
                        WindowId$1.class),
                null);
      } catch (ReflectiveOperationException $e) {
        $linkage = Linkage.keep(6, null, Linkage.failure($e));
      } catch (LinkageError $e) {
        $linkage = Linkage.keep(6, null, $e);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(WindowId[].class, int.class);
  }

  /**
   * Does work only while __robo_data__ is null, so a repeated call keeps the first value. The site
   * in cell 7 comes from bootstrapInit with no extra arguments, and its target maps this instance
   * to the data object.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      Linkage $linkage = Linkage.cells.get(7);
      if ($linkage == null) {
        try {
          Object $caller = MethodHandles.lookup();
          String $name = "initializing";
          MethodType $methodType = initializingType();
          MethodHandle $bootstrap = bootstrapInitHandle();
          Object $callsite = Linkage.site($bootstrap, $caller, $name, $methodType);
          $linkage = Linkage.keep(7, $callsite, null);
        } catch (LinkageError $e) {
          $linkage = Linkage.keep(7, null, $e);
        }
      }
      try {
        CallSite $callsite = (CallSite) $linkage.get();
        __robo_data__ = (Object) $callsite.getTarget().invokeExact(this);
      } catch (Throwable $t) {
        throw Linkage.pass($t);
      }
    }
  }

  /**
   * Cell 8 holds the handle to InvokeDynamicSupport.bootstrapInit, used only by $$robo$init.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage $linkage = Linkage.cells.get(8);
    if ($linkage == null) {
      try {
        $linkage =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException $e) {
        $linkage = Linkage.keep(8, null, Linkage.failure($e));
      } catch (LinkageError $e) {
        $linkage = Linkage.keep(8, null, $e);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, WindowId$1.class);
  }

  /**
   * Cell 3 caches the createFromParcel site of type (WindowId$1,Parcel)WindowId, linked on first
   * call in the same way as newArray.
   */
  private static WindowId linkCreateFromParcel(WindowId$1 $instance, Parcel source) {
    Linkage $linkage = Linkage.cells.get(3);
    if ($linkage == null) {
      try {
        Object $caller = MethodHandles.lookup();
        String $name = "createFromParcel";
        MethodType $methodType = createFromParcelSiteType();
        MethodHandle $metafactory = createFromParcelHandle();
        MethodHandle $bootstrap = bootstrapHandle();
        Object $callsite =
            Linkage.site($bootstrap, $caller, $name, $methodType, $metafactory, ((Object) 0));
        $linkage = Linkage.keep(3, $callsite, null);
      } catch (LinkageError $e) {
        $linkage = Linkage.keep(3, null, $e);
      }
    }
    try {
      CallSite $callsite = (CallSite) $linkage.get();
      return (WindowId) $callsite.getTarget().invokeExact($instance, source);
    } catch (Throwable $t) {
      throw Linkage.pass($t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(WindowId.class, WindowId$1.class, Parcel.class);
  }

  private final WindowId $$robo$$android_view_WindowId_1$createFromParcel(Parcel source) {
    IBinder token = source.readStrongBinder();
    // A null binder in the parcel yields a null result instead of a WindowId, so callers must
    // accept null.
    return token != null ? new WindowId(token) : null;
  }

  /**
   * The order is required: __robo_data__ must be set by $$robo$init before the constructor body is
   * linked and invoked.
   */
  WindowId$1() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public WindowId createFromParcel(Parcel source) {
    return linkCreateFromParcel(this, source);
  }

  public transient Object __robo_data__;

  /** Lazily linked call sites and method handles, each cached once in its own cell. */
  private static final class Linkage {
    /**
     * Nine cells, indexes 0 to 8, and each index is used by exactly one method of the enclosing
     * class.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty cell. When two threads link at once, the first store
     * wins, the other result is dropped, and both callers get the stored Linkage.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Turns a cached failure back into a throw on every use, so a broken link fails the same way
     * each time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The arguments are the lookup, the name, the requested MethodType at index 2, then any extra
     * bootstrap arguments. A result that is not a CallSite, or whose target type differs from
     * arguments[2], is rejected. Errors pass through, and any other throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error $e) {
        throw $e;
      } catch (Throwable $t) {
        throw new BootstrapMethodError($t);
      }
    }

    /**
     * Accepts only a bootstrap whose first of at least two parameters is a Lookup. It passes the
     * bootstrap's result through an identity handle for the class in arguments[2], which casts the
     * value to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error $e) {
        throw $e;
      } catch (Throwable $t) {
        throw new BootstrapMethodError($t);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as is. Otherwise IllegalAccessException
     * maps to IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
     * to NoSuchFieldError, and anything else to IncompatibleClassChangeError. For example, a
     * missing $$robo$$ body gives NoSuchMethodError with the exception as its cause.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * The unchecked cast to T lets a checked throwable leave without being declared or wrapped.
     * The RuntimeException return type lets callers write throw Linkage.pass(t) and need no
     * statement after it.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
