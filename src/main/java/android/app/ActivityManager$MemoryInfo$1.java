/*
 * Implements the Parcelable.Creator for ActivityManager.MemoryInfo under Robolectric. The
 * constructor and both public methods do no work of their own: each calls a lazily linked
 * CallSite, built by InvokeDynamicSupport.bootstrap from a handle to the matching private $$robo$$
 * method. The constructor first fills __robo_data__ through a second bootstrap, bootstrapInit, and
 * only then runs its own call site. Every site and handle is stored in one of the nine cells of
 * Linkage$.cells on first use. A failed link is stored as well, so later calls throw the same
 * error instead of linking again.
 */
package android.app;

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

public class ActivityManager$MemoryInfo$1
  implements Parcelable.Creator<android.app.ActivityManager.MemoryInfo>, ShadowedObject
{

  /**
   * Empty default body for the constructor, passed by constructorHandle as the target handle for
   * the site in cell 0.
   */
  private void $$robo$$android_app_ActivityManager_MemoryInfo_1$__constructor__() {}
  /**
   * Default body for createFromParcel, reached only through the handle in cell 4; it builds the
   * MemoryInfo with its two-argument constructor, passing null as the second argument.
   */
  private final android.app.ActivityManager.MemoryInfo $$robo$$android_app_ActivityManager_MemoryInfo_1$createFromParcel(android.os.Parcel in)
  {
    return new android.app.ActivityManager.MemoryInfo(in, null);
  }
  /**
   * Default body for newArray; a negative size throws NegativeArraySizeException, and every slot
   * of the new array starts as null.
   */
  private final android.app.ActivityManager.MemoryInfo[] $$robo$$android_app_ActivityManager_MemoryInfo_1$newArray(int size)
  {
    return new android.app.ActivityManager.MemoryInfo[size];
  }


  /**
   * Passes this as the receiver, so the site in cell 5 is invoked with (receiver, size).
   */
  @Override
  public android.app.ActivityManager.MemoryInfo[] newArray(int size) {
    return newArraySite(this, size);
  }

  /**
   * Routed the same way as newArray, through the site in cell 3.
   */
  @Override
  public android.app.ActivityManager.MemoryInfo createFromParcel(android.os.Parcel in) {
    return createFromParcelSite(this, in);
  }

  

  /**
   * __robo_data__ is only assigned while it is null, so a second call keeps the first value; if
   * initSite returns null, a later call asks again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }
  
  private void __constructor__() {
    $$robo$$android_app_ActivityManager_MemoryInfo_1$__constructor__();
  }

  /**
   * The order is needed: __robo_data__ is set before the constructor call site runs, so its target
   * already sees the data.
   */
  ActivityManager$MemoryInfo$1() {
    $$robo$init();
    constructorSite(this);
  }

  
  /**
   * Per-instance data handed out by $$robo$getData; being transient, Java serialization skips it.
   */
  public transient Object __robo_data__;

  
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 holds the constructor CallSite typed (ActivityManager$MemoryInfo$1)void; site() rejects
   * a target of any other type. The trailing 0 is the int argument of bootstrap.
   */
  private static void constructorSite(ActivityManager$MemoryInfo$1 $$robo$$receiver) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        // Linking fills cells 1 and 2 first; a LinkageError from either is also stored in cell 0,
        // so this site fails the same way from then on.
        linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, ActivityManager$MemoryInfo$1.class), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(0, null, e);
      }
    }
    // invokeExact needs the call's static type to match the site exactly, so only the receiver is
    // passed and no result is taken; any Throwable from the target leaves unwrapped through pass.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact($$robo$$receiver);
    } catch (Throwable t$) {
      throw Linkage$.pass(t$);
    }
  }

  /**
   * Cell 1 holds the bootstrap handle, whose parameters (Lookup, String, MethodType, MethodHandle,
   * int) follow the order in which the site methods pass their arguments to site().
   */
  private static MethodHandle bootstrapHandle() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MethodType.methodType(
                CallSite.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                MethodHandle.class,
                int.class
            )), null);
      } catch (ReflectiveOperationException e) {
        // failure turns, for example, a NoSuchMethodException into a NoSuchMethodError, so every
        // stored failure is a LinkageError that get() can throw.
        linked = Linkage$.keep(1, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * findSpecial with this class as caller binds the private method without virtual dispatch and
   * prepends the receiver, giving (ActivityManager$MemoryInfo$1)void, the type cell 0 expects.
   */
  private static MethodHandle constructorHandle() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ActivityManager$MemoryInfo$1.class, "$$robo$$android_app_ActivityManager_MemoryInfo_1$__constructor__", MethodType.methodType(void.class), ActivityManager$MemoryInfo$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(2, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cell 3 holds a site typed (receiver, Parcel)MemoryInfo; the cast in the invokeExact line must
   * keep this return type, or the call throws WrongMethodTypeException.
   */
  private static android.app.ActivityManager.MemoryInfo createFromParcelSite(ActivityManager$MemoryInfo$1 $$robo$$receiver, android.os.Parcel in) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", MethodType.methodType(android.app.ActivityManager.MemoryInfo.class, ActivityManager$MemoryInfo$1.class, android.os.Parcel.class), createFromParcelHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(3, null, e);
      }
    }
    try {
      return (android.app.ActivityManager.MemoryInfo) ((CallSite) linked.get()).getTarget().invokeExact($$robo$$receiver, in);
    } catch (Throwable t$) {
      throw Linkage$.pass(t$);
    }
  }

  /**
   * Cell 4: handle to the private createFromParcel body; with the receiver prepended, its type
   * equals the site type of cell 3.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ActivityManager$MemoryInfo$1.class, "$$robo$$android_app_ActivityManager_MemoryInfo_1$createFromParcel", MethodType.methodType(android.app.ActivityManager.MemoryInfo.class, android.os.Parcel.class), ActivityManager$MemoryInfo$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(4, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cell 5: a site typed (receiver, int)MemoryInfo[], linked and invoked like the others.
   */
  private static android.app.ActivityManager.MemoryInfo[] newArraySite(ActivityManager$MemoryInfo$1 $$robo$$receiver, int size) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", MethodType.methodType(android.app.ActivityManager.MemoryInfo[].class, ActivityManager$MemoryInfo$1.class, int.class), newArrayHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(5, null, e);
      }
    }
    try {
      return (android.app.ActivityManager.MemoryInfo[]) ((CallSite) linked.get()).getTarget().invokeExact($$robo$$receiver, size);
    } catch (Throwable t$) {
      throw Linkage$.pass(t$);
    }
  }

  /**
   * Cell 6: handle to the private newArray body, matching the site type of cell 5.
   */
  private static MethodHandle newArrayHandle() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6, MethodHandles.lookup().findSpecial(ActivityManager$MemoryInfo$1.class, "$$robo$$android_app_ActivityManager_MemoryInfo_1$newArray", MethodType.methodType(android.app.ActivityManager.MemoryInfo[].class, int.class), ActivityManager$MemoryInfo$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(6, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cell 7 uses initBootstrapHandle and passes no target handle or int, yet args[2] is still the
   * MethodType that site() compares against.
   */
  private static Object initSite(ActivityManager$MemoryInfo$1 $$robo$$receiver) {
    Linkage$ linked = Linkage$.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage$.keep(7, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, ActivityManager$MemoryInfo$1.class)), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(7, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact($$robo$$receiver);
    } catch (Throwable t$) {
      throw Linkage$.pass(t$);
    }
  }

  /**
   * Cell 8 holds the handle to bootstrapInit, which takes only (Lookup, String, MethodType).
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage$ linked = Linkage$.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage$.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class)), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(8, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  // Lazily linked call sites and method handles, one cell per slot; a failed link is kept and rethrown.
  private static final class Linkage$ {
    /**
     * Nine slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4
     * createFromParcel site and handle, 5 and 6 newArray site and handle, 7 init site, 8 init
     * bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);

    /**
     * Only one of value and error is meaningful: get() throws error when it is set and otherwise
     * returns value.
     */
    final Object value;
    final LinkageError error;
    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet fills only an empty cell. When two threads link at once, both build a result,
     * but each returns whichever was stored first, so all callers share one value.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) throw this.error;
      return this.value;
    }

    /**
     * args[2] is the requested MethodType. Errors from the bootstrap pass through unchanged; any
     * other Throwable, including the ClassCastException or WrongMethodTypeException thrown here,
     * comes out wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object callSite = bootstrap.invokeWithArguments(args);
        if (!(callSite instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return callSite;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * A LinkageError cause is returned as it is; otherwise the exception type picks the error. For
     * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
     * that exception.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // The cast to T is unchecked, so the throwable leaves unchanged; the RuntimeException return
      // type lets callers write throw pass(t) and satisfy the compiler.
      throw (T) throwable;
    }
  }

}
