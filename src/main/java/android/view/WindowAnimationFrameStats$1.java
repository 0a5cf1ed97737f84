/*
 * Implements the Parcelable.Creator for WindowAnimationFrameStats under Robolectric: the public
 * constructor, createFromParcel and newArray do no work themselves but route each call through a
 * CallSite produced by an InvokeDynamicSupport bootstrap method. The private $$robo$$ methods hold
 * the real bodies and are handed to the bootstrap as method handles. Each call site, handle or
 * linking error is resolved lazily on first use and stored in a numbered slot of Linkage.cells, so
 * later calls reuse it. The constructor runs the initializing hook before the constructor call
 * site so that __robo_data__ is already set when the body is dispatched.
 */
package android.view;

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
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class WindowAnimationFrameStats$1 implements Parcelable.Creator<WindowAnimationFrameStats>, ShadowedObject {
  /**
   * Holds whatever the initializing call site returned for this instance; transient, so it is left
   * out of Java serialization, and it is read back through $$robo$getData.
   */
  public transient Object __robo_data__;


  /**
   * Real constructor body, empty; constructorHandle binds it with findSpecial and passes it to the
   * bootstrap for the __constructor__ site.
   */
  private void $$robo$$android_view_WindowAnimationFrameStats_1$__constructor__() {

  }

  /**
   * Real body of createFromParcel, reached only through the handle built in
   * createFromParcelHandle.
   */
  private final WindowAnimationFrameStats $$robo$$android_view_WindowAnimationFrameStats_1$createFromParcel(final Parcel parcel) {
    return new WindowAnimationFrameStats(parcel, null);
  }

  /**
   * Real body of newArray; a negative size throws NegativeArraySizeException from the array
   * creation.
   */
  private final WindowAnimationFrameStats[] $$robo$$android_view_WindowAnimationFrameStats_1$newArray(final int size) {
    return new WindowAnimationFrameStats[size];
  }

  private void __constructor__() {
    $$robo$$android_view_WindowAnimationFrameStats_1$__constructor__();
  }

  /**
   * Initialization must come first so the per-instance data exists before the constructor call
   * site runs.
   */
  WindowAnimationFrameStats$1() {
    $$robo$init();
    callConstructor(this);
  }

  @Override
  public WindowAnimationFrameStats createFromParcel(final Parcel parcel) {
    return callCreateFromParcel(this, parcel);
  }

  @Override
  public WindowAnimationFrameStats[] newArray(final int size) {
    return callNewArray(this, size);
  }

  protected void $$robo$init() {
    // The null check makes the initializing hook run at most once per instance, even if
    // $$robo$init is called again.
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void callConstructor(final WindowAnimationFrameStats$1 self) {
    // Slot 0 caches the __constructor__ call site; if linking failed, the cached error is rethrown
    // by get() on this and every later call.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
            MethodHandles.lookup(),
            "__constructor__",
            constructorType(),
            constructorHandle(),
            0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the exact type (WindowAnimationFrameStats$1)void; Linkage.site has already
    // checked that the target has constructorType, so this matches.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      // pass always throws, so this throw only satisfies the compiler; checked throwables from the
      // target reach the caller unchanged.
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap once and caches it in slot 1; it is shared by the
   * constructor, createFromParcel and newArray sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
            "bootstrap",
            bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A failed lookup is turned into the matching LinkageError and cached, so the same error
        // is thrown on each later attempt.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {WindowAnimationFrameStats$1.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * findSpecial with this class as caller yields a handle to the private body that skips virtual
   * dispatch; it is cached in slot 2.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(WindowAnimationFrameStats$1.class,
            "$$robo$$android_view_WindowAnimationFrameStats_1$__constructor__",
            voidNoArgsType(),
            WindowAnimationFrameStats$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType voidNoArgsType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static WindowAnimationFrameStats callCreateFromParcel(final WindowAnimationFrameStats$1 self,
      final Parcel parcel) {
    // Slot 3 holds the createFromParcel call site; the site type adds the receiver before the
    // Parcel argument, giving (WindowAnimationFrameStats$1, Parcel)WindowAnimationFrameStats.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),
            MethodHandles.lookup(),
            "createFromParcel",
            createFromParcelSiteType(),
            createFromParcelHandle(),
            0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (WindowAnimationFrameStats) ((CallSite) linked.get()).getTarget().invokeExact(self, parcel);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = {WindowAnimationFrameStats$1.class, Parcel.class};
    return MethodType.methodType(WindowAnimationFrameStats.class, parameters);
  }

  /**
   * Handle to the private createFromParcel body, cached in slot 4; its own type
   * (Parcel)WindowAnimationFrameStats has no receiver because findSpecial adds it.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(WindowAnimationFrameStats$1.class,
            "$$robo$$android_view_WindowAnimationFrameStats_1$createFromParcel",
            createFromParcelType(),
            WindowAnimationFrameStats$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] parameters = {Parcel.class};
    return MethodType.methodType(WindowAnimationFrameStats.class, parameters);
  }

  private static WindowAnimationFrameStats[] callNewArray(final WindowAnimationFrameStats$1 self, final int size) {
    // Slot 5 holds the newArray call site, typed (WindowAnimationFrameStats$1,
    // int)WindowAnimationFrameStats[].
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(),
            MethodHandles.lookup(),
            "newArray",
            newArraySiteType(),
            newArrayHandle(),
            0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (WindowAnimationFrameStats[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters = {WindowAnimationFrameStats$1.class, Integer.TYPE};
    return MethodType.methodType(WindowAnimationFrameStats[].class, parameters);
  }

  /**
   * Handle to the private newArray body, cached in slot 6.
   */
  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(WindowAnimationFrameStats$1.class,
            "$$robo$$android_view_WindowAnimationFrameStats_1$newArray",
            newArrayType(),
            WindowAnimationFrameStats$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] parameters = {Integer.TYPE};
    return MethodType.methodType(WindowAnimationFrameStats[].class, parameters);
  }

  private static Object callInitializing(final WindowAnimationFrameStats$1 self) {
    // Slot 7 holds the initializing site; unlike the other sites it is built by bootstrapInit with
    // only lookup, name and type, and no implementation handle.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(),
            MethodHandles.lookup(),
            "initializing",
            initializingType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * bootstrapInit is found with a three-argument signature and cached in slot 8.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
            "bootstrapInit",
            bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingType() {
    Class<?>[] parameters = {WindowAnimationFrameStats$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each resolved call site or handle, or the error that linking it raised, in a fixed slot.
  private static final class Linkage {
    /**
     * Nine slots, indexed 0 to 8, one for each site or handle this class links.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps only the first entry stored in a slot; a thread that loses a race gets
      // the winner's entry back, so every caller sees the same site or error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Throws the cached linking error if there is one, otherwise returns the cached site or
     * handle.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Arguments are lookup, name, type, then any extra bootstrap arguments, so arguments[2] is the
     * expected site type; a result that is not a CallSite, or whose target type differs, is
     * rejected.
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
      } catch (Error error) {
        throw error;
      } catch (Throwable bootstrapError) {
        throw new BootstrapMethodError(bootstrapError);
      }
    }

    /**
     * Requires a bootstrap whose first of at least two parameters is a Lookup, invokes it, and
     * passes the result through an identity handle for the class in arguments[2], which converts
     * it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable bootstrapError) {
        throw new BootstrapMethodError(bootstrapError);
      }
    }

    /**
     * Maps a reflective failure to the LinkageError a linker would raise. For example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
     * exception; a cause that is already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      // IncompatibleClassChangeError is the default for exception types not matched by the checks
      // below.
      LinkageError replacement = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        replacement = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        replacement = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        replacement = new NoSuchFieldError(exception.getMessage());
      }
      replacement.initCause(exception.getCause() == null ? exception : exception.getCause());
      return replacement;
    }

    // Rethrows any throwable without the compiler requiring it to be declared.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // The cast to T is unchecked, so the throwable is thrown as is; the RuntimeException return
      // type lets callers write throw pass(...).
      throw (T) throwable;
    }
  }
}
