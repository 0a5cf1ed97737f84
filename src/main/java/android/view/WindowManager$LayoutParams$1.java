/*
 * Implements Parcelable.Creator for LayoutParams so that the constructor and each public method
 * reach their private bodies only through a CallSite from Robolectric's InvokeDynamicSupport
 * bootstrap methods. Each static invoke helper reads its cell in Linkage.cells. On first use it
 * links the cell by calling a bootstrap handle with a lookup, a name, a site type and a
 * findSpecial handle to the private body, then calls the site's target with invokeExact. The nine
 * cells are static and shared by all instances, and a LinkageError met while linking is stored and
 * rethrown on later calls. Construction runs $$robo$init before the constructor site, so
 * __robo_data__ is set before any body runs.
 */
package android.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.WindowManager.LayoutParams;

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
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WindowManager$LayoutParams$1 implements Parcelable.Creator<LayoutParams>, ShadowedObject {

  /**
   * Empty body: entering the constructor site does no work beyond the Robolectric initialisation
   * already done.
   */
  private void $$robo$$android_view_WindowManager_LayoutParams_1$__constructor__() {}

  private final LayoutParams $$robo$$android_view_WindowManager_LayoutParams_1$createFromParcel(
      Parcel in) {
    // Reading is left entirely to the LayoutParams(Parcel) constructor, so the read order must
    // match what was written into the parcel.
    return new LayoutParams(in);
  }

  private final LayoutParams[] $$robo$$android_view_WindowManager_LayoutParams_1$newArray(int size) {
    // Elements start as null; size 0 gives an empty array and a negative size throws
    // NegativeArraySizeException.
    return new LayoutParams[size];
  }

  private void __constructor__() {
    $$robo$$android_view_WindowManager_LayoutParams_1$__constructor__();
  }

  WindowManager$LayoutParams$1() {
    // Runs before invokeConstructor so __robo_data__ already holds the initializing site's result
    // when the constructor target is entered.
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public LayoutParams createFromParcel(Parcel parcel) {
    // The parcel is handed unchanged to whatever target the bootstrap linked, which must have the
    // exact createFromParcelSiteType shape.
    return invokeCreateFromParcel(this, parcel);
  }

  @Override
  public LayoutParams[] newArray(int i) {
    return invokeNewArray(this, i);
  }

  protected void $$robo$init() {
    // The null check means a repeated call keeps the first data instead of calling invokeInit
    // again.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  // Injected by Robolectric
  public transient java.lang.Object __robo_data__;

  public java.lang.Object $$robo$getData() {
    // Null until $$robo$init has stored the initializing site's result.
    return __robo_data__;
  }

  private static void invokeConstructor(WindowManager$LayoutParams$1 target) {
    // Cell 0 holds the constructor site; null means nothing is stored yet, either on the first
    // call or while another thread is still linking.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The five bootstrap arguments line up with bootstrapType: lookup, name, site type
        // (instance)void, the private body's handle and a trailing 0; if another thread stored
        // cell 0 first, keep returns that entry and this site is dropped.
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle(),
                    0),
                null);
      } catch (LinkageError failure$) {
        // A failed link is cached as well, so every later construction rethrows the same error
        // without retrying.
        linked = Linkage.keep(0, null, failure$);
      }
    }
    // get() rethrows a cached failure; otherwise invokeExact needs the target type to be exactly
    // (WindowManager$LayoutParams$1)void, which site has already checked.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable throwable$) {
      // pass rethrows the original throwable unchanged, checked or not; the surrounding throw only
      // marks the path as ending.
      throw Linkage.pass(throwable$);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by the constructor,
    // createFromParcel and newArray sites.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException cause$) {
        // failure turns a reflective exception into the matching LinkageError subtype before it is
        // cached.
        linked = Linkage.keep(1, null, Linkage.failure(cause$));
      } catch (LinkageError failure$) {
        linked = Linkage.keep(1, null, failure$);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameterArray$ =
        new Class<?>[] {
          MethodHandles.Lookup.class,
          String.class,
          MethodType.class,
          MethodHandle.class,
          int.class
        };
    // Gives (Lookup, String, MethodType, MethodHandle, int)CallSite, the shape the five arguments
    // passed to site line up with.
    return MethodType.methodType(CallSite.class, parameterArray$);
  }

  private static MethodType constructorType() {
    Class<?>[] parameterArray$ = new Class<?>[] {WindowManager$LayoutParams$1.class};
    return MethodType.methodType(void.class, parameterArray$);
  }

  private static MethodHandle constructorHandle() {
    // Cell 2 caches the handle to the private constructor body.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        WindowManager$LayoutParams$1.class,
                        "$$robo$$android_view_WindowManager_LayoutParams_1$__constructor__",
                        constructorImplType(),
                        WindowManager$LayoutParams$1.class),
                null);
      } catch (ReflectiveOperationException cause$) {
        linked = Linkage.keep(2, null, Linkage.failure(cause$));
      } catch (LinkageError failure$) {
        linked = Linkage.keep(2, null, failure$);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorImplType() {
    Class<?>[] parameterArray$ = new Class<?>[] {};
    // No parameters here because findSpecial adds the receiver itself.
    return MethodType.methodType(void.class, parameterArray$);
  }

  private static LayoutParams invokeCreateFromParcel(WindowManager$LayoutParams$1 target, Parcel parcel) {
    // Cell 3 holds the createFromParcel site, linked and cached like the constructor site.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelSiteType(),
                    createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError failure$) {
        linked = Linkage.keep(3, null, failure$);
      }
    }
    try {
      // The cast fixes the expected return type at LayoutParams, so the call matches
      // createFromParcelSiteType exactly as invokeExact requires.
      return (LayoutParams) ((CallSite) linked.get()).getTarget().invokeExact(target, parcel);
    } catch (Throwable throwable$) {
      throw Linkage.pass(throwable$);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameterArray$ = new Class<?>[] {WindowManager$LayoutParams$1.class, Parcel.class};
    return MethodType.methodType(LayoutParams.class, parameterArray$);
  }

  private static MethodHandle createFromParcelHandle() {
    // Cell 4 caches the handle to the private createFromParcel body.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        WindowManager$LayoutParams$1.class,
                        "$$robo$$android_view_WindowManager_LayoutParams_1$createFromParcel",
                        createFromParcelType(),
                        WindowManager$LayoutParams$1.class),
                null);
      } catch (ReflectiveOperationException cause$) {
        linked = Linkage.keep(4, null, Linkage.failure(cause$));
      } catch (LinkageError failure$) {
        linked = Linkage.keep(4, null, failure$);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] parameterArray$ = new Class<?>[] {Parcel.class};
    return MethodType.methodType(LayoutParams.class, parameterArray$);
  }

  private static LayoutParams[] invokeNewArray(WindowManager$LayoutParams$1 target, int size) {
    // Cell 5 holds the newArray site.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    newArraySiteType(),
                    newArrayHandle(),
                    0),
                null);
      } catch (LinkageError failure$) {
        linked = Linkage.keep(5, null, failure$);
      }
    }
    try {
      // The site type (WindowManager$LayoutParams$1, int)LayoutParams[] must match exactly, so
      // size stays a primitive int.
      return (LayoutParams[]) ((CallSite) linked.get()).getTarget().invokeExact(target, size);
    } catch (Throwable throwable$) {
      throw Linkage.pass(throwable$);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameterArray$ = new Class<?>[] {WindowManager$LayoutParams$1.class, int.class};
    return MethodType.methodType(LayoutParams[].class, parameterArray$);
  }

  private static MethodHandle newArrayHandle() {
    // Cell 6 caches the handle to the private newArray body.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        WindowManager$LayoutParams$1.class,
                        "$$robo$$android_view_WindowManager_LayoutParams_1$newArray",
                        newArrayType(),
                        WindowManager$LayoutParams$1.class),
                null);
      } catch (ReflectiveOperationException cause$) {
        linked = Linkage.keep(6, null, Linkage.failure(cause$));
      } catch (LinkageError failure$) {
        linked = Linkage.keep(6, null, failure$);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] parameterArray$ = new Class<?>[] {int.class};
    return MethodType.methodType(LayoutParams[].class, parameterArray$);
  }

  private static Object invokeInit(WindowManager$LayoutParams$1 target) {
    // Cell 7 holds the initializing site, which unlike the others is linked with three bootstrap
    // arguments and no body handle.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                7,
                Linkage.site(
                    initHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                null);
      } catch (LinkageError failure$) {
        linked = Linkage.keep(7, null, failure$);
      }
    }
    try {
      // The Object cast keeps the invokeExact type identical to initSiteType.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable throwable$) {
      throw Linkage.pass(throwable$);
    }
  }

  private static MethodHandle initHandle() {
    // Cell 8 caches the handle to InvokeDynamicSupport.bootstrapInit.
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                null);
      } catch (ReflectiveOperationException cause$) {
        linked = Linkage.keep(8, null, Linkage.failure(cause$));
      } catch (LinkageError failure$) {
        linked = Linkage.keep(8, null, failure$);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameterArray$ =
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    // Three parameters, matching the lookup, name and type passed when linking the initializing
    // site.
    return MethodType.methodType(CallSite.class, parameterArray$);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameterArray$ = new Class<?>[] {WindowManager$LayoutParams$1.class};
    return MethodType.methodType(Object.class, parameterArray$);
  }

  private static final class Linkage {
    /**
     * Cells 0 to 8 hold: constructor site, bootstrap handle, constructor handle, createFromParcel
     * site and handle, newArray site and handle, init site, init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    /**
     * Each keep call here passes either a non-null value with a null error, or a null value with
     * an error.
     */
    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null lets the first stored result win; a losing thread's entry is
      // discarded and the read that follows returns the winner, so all callers share one linkage.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // The same LinkageError instance is rethrown on every call.
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // arguments[0] is the lookup, [1] the name, [2] the site MethodType, followed by any extra
        // bootstrap arguments.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        // The linked target must have exactly the requested site type.
        if (!((CallSite) made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return made;
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take at least two parameters with a Lookup first, or it fails before
        // being called.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Passing the bootstrap result through an identity handle for the class in arguments[2]
        // converts it to that class; a mismatch throws, and the exception becomes a
        // BootstrapMethodError.
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError already carried as the cause is reused as is.
      if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
      // IncompatibleClassChangeError is the default; for example an IllegalAccessException with
      // message m becomes IllegalAccessError(m) instead.
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(
          thrown.getMessage());
      if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(
          thrown.getMessage());
      if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(
          thrown.getMessage());
      // Keeps the underlying reason: the exception's own cause if present, otherwise the exception
      // itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is unchecked, so any throwable leaves here unchanged and the declared
      // RuntimeException is never returned.
      throw (T) thrown;
    }
  }
}
