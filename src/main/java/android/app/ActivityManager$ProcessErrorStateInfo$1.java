/*
 * Serves as the Parcelable.Creator for ActivityManager.ProcessErrorStateInfo under Robolectric.
 * The constructor, createFromParcel and newArray each forward to a CallSite that is linked on
 * first use. The site is built by InvokeDynamicSupport.bootstrap from a findSpecial handle to the
 * matching private $$robo$$ method. Construction obtains __robo_data__ from a site made by
 * bootstrapInit before running the constructor site. Linked sites, handles and link failures are
 * kept in the nine cells of Linkage$.cells, shared by all instances, so each cell is resolved at
 * most once.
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

public class ActivityManager$ProcessErrorStateInfo$1
  implements Parcelable.Creator<android.app.ActivityManager.ProcessErrorStateInfo>, ShadowedObject
{

  /**
   * Empty default constructor body, bound by constructorHandle and passed as the target handle
   * when cell 0 is linked.
   */
  private void $$robo$$android_app_ActivityManager_ProcessErrorStateInfo_1$__constructor__() {}
  /**
   * Default body for createFromParcel, reached only through the handle in cell 4; it builds a
   * ProcessErrorStateInfo with its two-argument constructor, passing null as the second argument.
   */
  private final android.app.ActivityManager.ProcessErrorStateInfo $$robo$$android_app_ActivityManager_ProcessErrorStateInfo_1$createFromParcel(android.os.Parcel in)
  {
    return new android.app.ActivityManager.ProcessErrorStateInfo(in, null);
  }
  /**
   * Default body for newArray; a negative size throws NegativeArraySizeException, and the slots of
   * the new array are null.
   */
  private final android.app.ActivityManager.ProcessErrorStateInfo[] $$robo$$android_app_ActivityManager_ProcessErrorStateInfo_1$newArray(int size)
  {
    return new android.app.ActivityManager.ProcessErrorStateInfo[size];
  }


  /**
   * Forwards to the site in cell 5 with this as the receiver, the first parameter of that site's
   * type.
   */
  @Override
  public android.app.ActivityManager.ProcessErrorStateInfo[] newArray(int size) {
    return newArraySite(this, size);
  }

  /**
   * Forwards to the site in cell 3 with this as the receiver.
   */
  @Override
  public android.app.ActivityManager.ProcessErrorStateInfo createFromParcel(android.os.Parcel in) {
    return createFromParcelSite(this, in);
  }

  

  /**
   * The null check keeps the first value; a later call replaces __robo_data__ only if initSite
   * returned null before.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }
  
  private void __constructor__() {
    $$robo$$android_app_ActivityManager_ProcessErrorStateInfo_1$__constructor__();
  }

  /**
   * __robo_data__ is filled before constructorSite, so the constructor's target runs with the data
   * in place.
   */
  ActivityManager$ProcessErrorStateInfo$1() {
    $$robo$init();
    constructorSite(this);
  }

  
  /**
   * Per-instance data read through $$robo$getData; being transient, Java serialization skips it.
   */
  public transient Object __robo_data__;

  
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0: constructor site of type (ActivityManager$ProcessErrorStateInfo$1)void, checked by
   * site() against the bootstrap's result; the final 0 is bootstrap's int argument.
   */
  private static void constructorSite(ActivityManager$ProcessErrorStateInfo$1 $$robo$$receiver) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        // A LinkageError while linking, including one stored earlier in cells 1 or 2, is kept in
        // cell 0, so every later construction throws it.
        linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, ActivityManager$ProcessErrorStateInfo$1.class), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(0, null, e);
      }
    }
    // invokeExact demands an exact type match, so only the receiver is passed; any Throwable from
    // the target is rethrown unchanged by pass.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact($$robo$$receiver);
    } catch (Throwable t$) {
      throw Linkage$.pass(t$);
    }
  }

  /**
   * Cell 1: handle to the bootstrap method, whose parameter order (Lookup, String, MethodType,
   * MethodHandle, int) matches the arguments passed to site().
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
        // failure maps, for example, an IllegalAccessException to an IllegalAccessError, so the
        // cell always holds a LinkageError for get() to throw.
        linked = Linkage$.keep(1, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cell 2: findSpecial binds the private constructor body without virtual dispatch and prepends
   * the receiver, giving the type that cell 0 requires.
   */
  private static MethodHandle constructorHandle() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ActivityManager$ProcessErrorStateInfo$1.class, "$$robo$$android_app_ActivityManager_ProcessErrorStateInfo_1$__constructor__", MethodType.methodType(void.class), ActivityManager$ProcessErrorStateInfo$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(2, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cell 3: site typed (receiver, Parcel)ProcessErrorStateInfo; the cast on the invokeExact result
   * must keep this exact return type, or the call throws WrongMethodTypeException.
   */
  private static android.app.ActivityManager.ProcessErrorStateInfo createFromParcelSite(ActivityManager$ProcessErrorStateInfo$1 $$robo$$receiver, android.os.Parcel in) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", MethodType.methodType(android.app.ActivityManager.ProcessErrorStateInfo.class, ActivityManager$ProcessErrorStateInfo$1.class, android.os.Parcel.class), createFromParcelHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(3, null, e);
      }
    }
    try {
      return (android.app.ActivityManager.ProcessErrorStateInfo) ((CallSite) linked.get()).getTarget().invokeExact($$robo$$receiver, in);
    } catch (Throwable t$) {
      throw Linkage$.pass(t$);
    }
  }

  /**
   * Cell 4: handle whose type, with the receiver prepended, equals the site type stored in cell 3.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ActivityManager$ProcessErrorStateInfo$1.class, "$$robo$$android_app_ActivityManager_ProcessErrorStateInfo_1$createFromParcel", MethodType.methodType(android.app.ActivityManager.ProcessErrorStateInfo.class, android.os.Parcel.class), ActivityManager$ProcessErrorStateInfo$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(4, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cell 5: site typed (receiver, int)ProcessErrorStateInfo[], linked and invoked the same way as
   * createFromParcel.
   */
  private static android.app.ActivityManager.ProcessErrorStateInfo[] newArraySite(ActivityManager$ProcessErrorStateInfo$1 $$robo$$receiver, int size) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", MethodType.methodType(android.app.ActivityManager.ProcessErrorStateInfo[].class, ActivityManager$ProcessErrorStateInfo$1.class, int.class), newArrayHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(5, null, e);
      }
    }
    try {
      return (android.app.ActivityManager.ProcessErrorStateInfo[]) ((CallSite) linked.get()).getTarget().invokeExact($$robo$$receiver, size);
    } catch (Throwable t$) {
      throw Linkage$.pass(t$);
    }
  }

  /**
   * Cell 6: handle to the private newArray body, matching the type of cell 5.
   */
  private static MethodHandle newArrayHandle() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6, MethodHandles.lookup().findSpecial(ActivityManager$ProcessErrorStateInfo$1.class, "$$robo$$android_app_ActivityManager_ProcessErrorStateInfo_1$newArray", MethodType.methodType(android.app.ActivityManager.ProcessErrorStateInfo[].class, int.class), ActivityManager$ProcessErrorStateInfo$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(6, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cell 7 is linked by bootstrapInit with only a name and a type, (receiver)Object; args[2] is
   * still that MethodType, which site() checks.
   */
  private static Object initSite(ActivityManager$ProcessErrorStateInfo$1 $$robo$$receiver) {
    Linkage$ linked = Linkage$.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage$.keep(7, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, ActivityManager$ProcessErrorStateInfo$1.class)), null);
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
   * Cell 8: handle to bootstrapInit, which takes (Lookup, String, MethodType) and no target
   * handle.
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
     * Nine slots, indexed 0 to 8 as the site and handle methods use them; a slot is written at
     * most once, by keep.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);

    /**
     * get() throws error when it is set and otherwise returns value, so only one of the two fields
     * is meaningful.
     */
    final Object value;
    final LinkageError error;
    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet writes only into an empty cell; a thread that loses a linking race drops its
     * own result and returns the stored one, so all callers share one outcome.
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
     * Errors thrown by the bootstrap propagate unchanged; any other Throwable, including the
     * ClassCastException or WrongMethodTypeException thrown here when the result is not a CallSite
     * or its target type differs from args[2], is wrapped in BootstrapMethodError.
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
     * A LinkageError cause is returned directly. Otherwise the error is
     * IncompatibleClassChangeError unless the exception type picks IllegalAccessError,
     * NoSuchMethodError or NoSuchFieldError. Its cause is e's cause, or e itself when that is
     * null.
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
      // The unchecked cast to T lets a checked throwable leave as it is; the declared
      // RuntimeException return only lets callers write throw pass(t).
      throw (T) throwable;
    }
  }

}
