/*
 * Creates WindowInfo objects and arrays for the Parcelable.Creator contract, but its constructor,
 * createFromParcel and newArray do not run their bodies directly. Each one is routed through a
 * CallSite that is built lazily from Robolectric's InvokeDynamicSupport bootstrap. Each link
 * method reads its own slot in the shared Linkage.cells array. On first use it builds the site
 * from a bootstrap handle, a name, an exact MethodType and a findSpecial handle to the private
 * $$robo$$ body, then invokes the site's current target. Handles, sites and linkage errors are
 * cached per slot, so the first outcome, success or failure, is what every later call sees.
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
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WindowInfo$1
    implements Parcelable.Creator<WindowInfo>, ShadowedObject {
  /**
   * Body reached when the constructor call site dispatches to this class's own implementation;
   * there is nothing to set up because the class has no fields of its own besides __robo_data__.
   */
  private void $$robo$$android_view_WindowInfo_1$__constructor__() {
  };
  private void __constructor__() {
    $$robo$$android_view_WindowInfo_1$__constructor__();
  };
  /**
   * Package-private, so only code in android.view can create the creator. The per-instance data is
   * filled in first, and only then is the empty constructor body sent through the site in cell 0.
   */
  WindowInfo$1() {
    $$robo$init();
    linkConstructor(this);
  }
  
  /**
   * Default createFromParcel body: takes a WindowInfo from WindowInfo.obtain(), lets
   * initFromParcel read it from the parcel and returns that same instance.
   */
  private final WindowInfo $$robo$$android_view_WindowInfo_1$createFromParcel(Parcel parcel) {
    WindowInfo window = WindowInfo.obtain();
    window.initFromParcel(parcel);
    return window;
  };
  @Override
  public WindowInfo createFromParcel(Parcel parcel) {
    // Goes through the site in cell 3 with this instance as the leading argument, so the site's
    // target, not necessarily the body above, decides the result.
    return linkCreateFromParcel(this, parcel);
  };
  
  /**
   * Default newArray body: returns a fresh array of nulls, e.g. size 3 gives [null, null, null]; a
   * negative size throws NegativeArraySizeException.
   */
  private final WindowInfo[] $$robo$$android_view_WindowInfo_1$newArray(int size) {
    return new WindowInfo[size];
  };
  @Override
  public WindowInfo[] newArray(int size) {
    // Goes through the site in cell 5 with this instance and the unboxed size.
    return linkNewArray(this, size);
  };
  
  /**
   * Per-instance value returned by the init call site; null means not yet initialized, and
   * transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;
  
  protected void $$robo$init() {
    // Runs the init site at most once per instance, even if $$robo$init is reached again for the
    // same object.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }
  
  public Object $$robo$getData() {
    return __robo_data__;
  }
  
  /**
   * Resolves cell 0 at most once. On a miss it asks the bootstrap handle for a CallSite named
   * "__constructor__" of type (WindowInfo$1)void, passing the handle to the empty body and the int
   * 0 as extra bootstrap arguments. A LinkageError from that step is stored in the cell, so every
   * later construction rethrows the same error instead of retrying.
   */
  @SuppressWarnings({"wrongcode", "unchecked"})
  private static void linkConstructor(WindowInfo$1 instance) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(
            WindowInfo$1.bootstrapHandle(),
            MethodHandles.lookup(),
            "__constructor__",
            WindowInfo$1.constructorType(),
            WindowInfo$1.constructorHandle(),
            0), null);
      } catch (LinkageError err) {
        linkage = Linkage.keep(0, null, err);
      }
    }
    // invokeExact needs the call's static type to be exactly (WindowInfo$1)void; any Throwable
    // from the target, checked or not, leaves unchanged through pass.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable err) {
      throw Linkage.pass(err);
    }
  }
  
  /**
   * Cell 1 caches a handle to InvokeDynamicSupport.bootstrap of type (Lookup, String, MethodType,
   * MethodHandle, int)CallSite. A failed lookup is converted to a LinkageError and cached, so
   * get() throws it now and on every later call.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class, "bootstrap",
            WindowInfo$1.bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError err) {
        linkage = Linkage.keep(1, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }
  
  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] { WindowInfo$1.class });
  }
  
  /**
   * Cell 2: findSpecial with WindowInfo$1 as caller prepends the receiver, turning the ()void impl
   * type into (WindowInfo$1)void. That is exactly constructorType, so the handle passes the type
   * check in Linkage.site.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(
            WindowInfo$1.class, "$$robo$$android_view_WindowInfo_1$__constructor__",
            WindowInfo$1.constructorImplType(), WindowInfo$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError err) {
        linkage = Linkage.keep(2, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType constructorImplType() {
    return MethodType.methodType(void.class, new Class<?>[] {  });
  }
  
  /**
   * Same scheme on cell 3 with site type (WindowInfo$1, Parcel)WindowInfo. The bootstrap handle is
   * evaluated before the impl handle, so its lookup error is the one caught here, and it ends up
   * cached in both cell 1 and cell 3.
   */
  @SuppressWarnings({"wrongcode", "unchecked"})
  private static WindowInfo linkCreateFromParcel(
      WindowInfo$1 instance, Parcel parcel) {
    Object ret;
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(
            WindowInfo$1.bootstrapHandle(),
            MethodHandles.lookup(),
            "createFromParcel",
            WindowInfo$1.createFromParcelType(),
            WindowInfo$1.createFromParcelHandle(),
            0), null);
      } catch (LinkageError err) {
        linkage = Linkage.keep(3, null, err);
      }
    }
    try {
      // The WindowInfo cast is part of the call's symbolic type; without it invokeExact would see
      // an Object return and throw WrongMethodTypeException against the site type.
      ret = (WindowInfo) ((CallSite) linkage.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable err) {
      throw Linkage.pass(err);
    }
    return (WindowInfo) ret;
  }
  
  private static MethodType createFromParcelType() {
    return MethodType.methodType(android.view.WindowInfo.class, new Class<?>[] { WindowInfo$1.class, android.os.Parcel.class });
  }
  
  /**
   * Cell 4: findSpecial turns the (Parcel)WindowInfo impl type into (WindowInfo$1,
   * Parcel)WindowInfo, matching createFromParcelType.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(
            WindowInfo$1.class, "$$robo$$android_view_WindowInfo_1$createFromParcel",
            WindowInfo$1.createFromParcelImplType(), WindowInfo$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError err) {
        linkage = Linkage.keep(4, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType createFromParcelImplType() {
    return MethodType.methodType(android.view.WindowInfo.class, new Class<?>[] { android.os.Parcel.class });
  }
  
  /**
   * Cell 5 site of type (WindowInfo$1, int)WindowInfo[], built from the cell 1 bootstrap and the
   * cell 6 impl handle.
   */
  @SuppressWarnings({"wrongcode", "unchecked"})
  private static WindowInfo[] linkNewArray(
      WindowInfo$1 instance, int size) {
    Object ret;
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(
            WindowInfo$1.bootstrapHandle(),
            MethodHandles.lookup(),
            "newArray",
            WindowInfo$1.newArrayType(),
            WindowInfo$1.newArrayHandle(),
            0), null);
      } catch (LinkageError err) {
        linkage = Linkage.keep(5, null, err);
      }
    }
    try {
      // As above, the WindowInfo[] cast and the primitive int keep the symbolic type equal to the
      // site type that invokeExact demands.
      ret = (WindowInfo[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable err) {
      throw Linkage.pass(err);
    }
    return (WindowInfo[]) ret;
  }
  
  private static MethodType newArrayType() {
    return MethodType.methodType(android.view.WindowInfo[].class, new Class<?>[] { WindowInfo$1.class, int.class });
  }
  
  /**
   * Cell 6: the (int)WindowInfo[] impl type becomes (WindowInfo$1, int)WindowInfo[] once
   * findSpecial adds the receiver.
   */
  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(
            WindowInfo$1.class, "$$robo$$android_view_WindowInfo_1$newArray",
            WindowInfo$1.newArrayImplType(), WindowInfo$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError err) {
        linkage = Linkage.keep(6, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType newArrayImplType() {
    return MethodType.methodType(android.view.WindowInfo[].class, new Class<?>[] { int.class });
  }
  
  /**
   * Cell 7 uses the three-argument bootstrapInit, with no impl handle and no int, to link a site
   * of type (WindowInfo$1)Object whose result becomes __robo_data__. A link failure is cached and
   * rethrown on every later construction.
   */
  @SuppressWarnings({"wrongcode", "unchecked"})
  private static Object linkInit(
      WindowInfo$1 instance) {
    Object ret;
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.site(
            WindowInfo$1.bootstrapInitHandle(),
            MethodHandles.lookup(),
            "initializing",
            WindowInfo$1.initType()), null);
      } catch (LinkageError err) {
        linkage = Linkage.keep(7, null, err);
      }
    }
    try {
      // No cast is needed here because the site already returns Object.
      ret = ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable err) {
      throw Linkage.pass(err);
    }
    return (Object) ret;
  }
  
  /**
   * Cell 8 caches the bootstrapInit handle of type (Lookup, String, MethodType)CallSite, with the
   * same failure caching as cell 1.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class, "bootstrapInit",
            WindowInfo$1.bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError err) {
        linkage = Linkage.keep(8, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class<?>[] { WindowInfo$1.class });
  }
  
  /**
   * Write-once cache of linkage outcomes: value holds a MethodHandle or CallSite, and error holds
   * the LinkageError that took its place. The nine cells are static and shared by all instances,
   * indexed 0 to 8 as used above.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * compareAndSet stores only into an empty cell, and the cell is re-read afterwards. When two
     * threads race, the loser drops its own result and both continue with the winner's, whether
     * that is a value or an error.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
      Linkage linkage = new Linkage(value, error);
      cells.compareAndSet(i, null, linkage);
      return cells.get(i);
    }
    
    /**
     * Replays a cached failure: the same LinkageError object is thrown on each call.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }
    
    /**
     * Arguments reach the bootstrap in order, so args[2] is the expected MethodType. A result that
     * is not a CallSite, or whose target type differs, e.g. (WindowInfo$1)Object where
     * (WindowInfo$1)void was asked for, is rejected. Errors pass through as they are; any other
     * Throwable, including those two rejections, is wrapped in BootstrapMethodError, which callers
     * catch as a LinkageError.
     */
    static Object site(MethodHandle bsm, Object... args) {
      try {
        Object res = bsm.invokeWithArguments(args);
        if (!(res instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) res).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return res;
      } catch (Error err) {
        throw err;
      } catch (Throwable err) {
        throw new BootstrapMethodError(err);
      }
    }
    
    static Object constant(MethodHandle bsm, Object... args) {
      try {
        if (bsm.type().parameterCount() < 2) throw new BootstrapMethodError();
        if (bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
      } catch (Error err) {
        throw err;
      } catch (Throwable err) {
        throw new BootstrapMethodError(err);
      }
    }
    
    /**
     * Maps a reflective lookup failure to the matching LinkageError, e.g. NoSuchMethodException
     * becomes NoSuchMethodError with the same message and the exception as cause. A failure
     * already caused by a LinkageError yields that error itself, and other kinds become
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
      LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
      if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
      if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
      error.initCause(failure.getCause() == null ? failure : failure.getCause());
      return error;
    }
    
    /**
     * Rethrows err unchanged, checked or not, because the cast to T is unchecked and erased. The
     * RuntimeException return type only lets callers write throw pass(err) to end the path.
     */
    @SuppressWarnings({"unchecked", "unused"})
    static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
      throw (T) err;
    }
  }
}
