/*
 * Supplies the Parcelable.Creator for WifiScanner.OperationResult: createFromParcel builds one
 * from an int followed by a string, and newArray allocates an array of the requested length. The
 * constructor, createFromParcel and newArray do not run those bodies themselves; each calls a
 * static site$N helper that asks Robolectric's InvokeDynamicSupport bootstrap for a CallSite,
 * passing a handle to the matching private $$robo$$ method, and then invokes that CallSite's
 * target. Each linked call site or method handle, or the LinkageError met while linking it, is
 * cached once in its own slot of the shared Linkage$.cells array, and later calls reuse it. The
 * constructor runs $$robo$init before its own call site, so __robo_data__ is filled first.
 */
package android.net.wifi;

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

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiScanner$OperationResult$1 implements Parcelable.Creator<WifiScanner.OperationResult>, ShadowedObject {

  /**
   * Empty body; handle$1 looks this method up by its exact name, so renaming it makes linking the
   * constructor site fail with a cached NoSuchMethodError.
   */
  private void $$robo$$android_net_wifi_WifiScanner_OperationResult_1$__constructor__() {}

  private final WifiScanner.OperationResult $$robo$$android_net_wifi_WifiScanner_OperationResult_1$createFromParcel(Parcel in) {
    // The parcel must hold an int followed by a string at its current read position; the reads
    // happen in that order, and swapping them would misread both fields.
    return new WifiScanner.OperationResult(in.readInt(), in.readString());
  }

  private final WifiScanner.OperationResult[] $$robo$$android_net_wifi_WifiScanner_OperationResult_1$newArray(int size) {
    // A negative size throws NegativeArraySizeException; zero gives an empty array.
    return new WifiScanner.OperationResult[size];
  }

  private void __constructor__() {
    $$robo$$android_net_wifi_WifiScanner_OperationResult_1$__constructor__();
  }

  /**
   * $$robo$init must come first so that the instance already holds __robo_data__ when site$0
   * invokes the constructor call site.
   */
  WifiScanner$OperationResult$1() {
    $$robo$init();
    site$0(this);
  }

  @Override
  public WifiScanner.OperationResult createFromParcel(Parcel parcel) {
    // Delegates to site$1, so the result is whatever the linked call site's target returns for
    // this instance and parcel.
    return site$1(this, parcel);
  }

  @Override
  public WifiScanner.OperationResult[] newArray(int size) {
    return site$2(this, size);
  }

  /**
   * Transient, so Java serialization leaves it out; $$robo$init sets it only while it is null, and
   * $$robo$getData returns it.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    // The null check keeps the first stored value across repeated calls; if site$3 returns null,
    // the next call links nothing new but asks the cached site again.
    if (__robo_data__ == null) {
      __robo_data__ = site$3(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 caches the constructor call site; on first use it is linked with the name
   * "__constructor__", the type from type$1, the handle from handle$1 and the int 0. A
   * LinkageError is cached too, so every later call rethrows it without retrying the link.
   */
  private static void site$0(WifiScanner$OperationResult$1 instance) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        Object callSite = Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0);
        linked = Linkage$.keep(0, callSite, null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(0, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      // pass rethrows the target's exception unchanged, checked ones included, instead of wrapping
      // it.
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Cell 1 caches the bootstrap handle shared by sites 0, 1 and 2; a ReflectiveOperationException
   * is turned into a LinkageError by failure so that it can be cached and rethrown as an Error.
   */
  private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        Class<?> owner = InvokeDynamicSupport.class;
        MethodHandle handle = MethodHandles.lookup().findStatic(owner, "bootstrap", type$0());
        linked = Linkage$.keep(1, handle, null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType type$0() {
    // These parameter types must match the bootstrap method exactly, or findStatic fails and a
    // NoSuchMethodError is cached in cell 1.
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$1() {
    // The receiver is the only parameter because the target is a private instance method with no
    // arguments.
    Class[] parameters = new Class[]{WifiScanner$OperationResult$1.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle handle$1() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        Class<?> owner = WifiScanner$OperationResult$1.class;
        // findSpecial with this class as caller binds the private method directly; the resulting
        // handle takes the receiver first, giving it the same type as type$1.
        MethodHandle handle = MethodHandles.lookup().findSpecial(owner, "$$robo$$android_net_wifi_WifiScanner_OperationResult_1$__constructor__", type$2(), WifiScanner$OperationResult$1.class);
        linked = Linkage$.keep(2, handle, null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(2, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType type$2() {
    Class[] parameters = new Class[0];
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static WifiScanner.OperationResult site$1(WifiScanner$OperationResult$1 instance, Parcel parcel) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        Object callSite = Linkage$.site(handle$0(), MethodHandles.lookup(), "createFromParcel", type$3(), handle$2(), 0);
        linked = Linkage$.keep(3, callSite, null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }

    try {
      // The cast fixes the call's return type at WifiScanner.OperationResult, which invokeExact
      // needs in order to match type$3.
      return (WifiScanner.OperationResult)((CallSite)linked.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$3() {
    Class[] parameters = new Class[]{WifiScanner$OperationResult$1.class, Parcel.class};
    return MethodType.methodType(WifiScanner.OperationResult.class, parameters);
  }

  /**
   * Cell 4 caches the handle to the private createFromParcel body used by site$1.
   */
  private static MethodHandle handle$2() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        Class<?> owner = WifiScanner$OperationResult$1.class;
        MethodHandle handle = MethodHandles.lookup().findSpecial(owner, "$$robo$$android_net_wifi_WifiScanner_OperationResult_1$createFromParcel", type$4(), WifiScanner$OperationResult$1.class);
        linked = Linkage$.keep(4, handle, null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(4, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(4, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType type$4() {
    Class[] parameters = new Class[]{Parcel.class};
    return MethodType.methodType(WifiScanner.OperationResult.class, parameters);
  }

  private static WifiScanner.OperationResult[] site$2(WifiScanner$OperationResult$1 instance, int size) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        Object callSite = Linkage$.site(handle$0(), MethodHandles.lookup(), "newArray", type$5(), handle$3(), 0);
        linked = Linkage$.keep(5, callSite, null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(5, null, error);
      }
    }

    try {
      // size stays a primitive int, because invokeExact would reject a boxed Integer against the
      // type from type$5.
      return (WifiScanner.OperationResult[])((CallSite)linked.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$5() {
    Class[] parameters = new Class[]{WifiScanner$OperationResult$1.class, Integer.TYPE};
    return MethodType.methodType(WifiScanner.OperationResult[].class, parameters);
  }

  private static MethodHandle handle$3() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        Class<?> owner = WifiScanner$OperationResult$1.class;
        MethodHandle handle = MethodHandles.lookup().findSpecial(owner, "$$robo$$android_net_wifi_WifiScanner_OperationResult_1$newArray", type$6(), WifiScanner$OperationResult$1.class);
        linked = Linkage$.keep(6, handle, null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(6, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(6, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType type$6() {
    Class[] parameters = new Class[]{Integer.TYPE};
    return MethodType.methodType(WifiScanner.OperationResult[].class, parameters);
  }

  /**
   * Linked through a different bootstrap, bootstrapInit, which takes only a lookup, the name
   * "initializing" and a type, with no target handle or int.
   */
  private static Object site$3(WifiScanner$OperationResult$1 instance) {
    Linkage$ linked = Linkage$.cells.get(7);
    if (linked == null) {
      try {
        Object callSite = Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$8());
        linked = Linkage$.keep(7, callSite, null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(7, null, error);
      }
    }

    try {
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Cell 8 caches the bootstrapInit handle used only by site$3.
   */
  private static MethodHandle handle$4() {
    Linkage$ linked = Linkage$.cells.get(8);
    if (linked == null) {
      try {
        Class<?> owner = InvokeDynamicSupport.class;
        MethodHandle handle = MethodHandles.lookup().findStatic(owner, "bootstrapInit", type$7());
        linked = Linkage$.keep(8, handle, null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(8, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(8, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType type$7() {
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * Returns Object to match the __robo_data__ field it fills.
   */
  private static MethodType type$8() {
    Class[] parameters = new Class[]{WifiScanner$OperationResult$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Immutable record for one cache slot, holding either a linked value or the error met while
   * linking it. cells has nine slots: 0, 3, 5 and 7 hold call sites, and 1, 2, 4, 6 and 8 hold
   * method handles; a new site needs a larger array.
   */
  private static final class Linkage$ {

    final Object value;

    final LinkageError error;
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // compareAndSet stores only into an empty slot, and the slot is then read back, so if two
      // threads link at the same time both go on to use whichever record was stored first.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return (Linkage$)cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        // A cached failure is rethrown on every use, so a slot that failed once never links again.
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // arguments[1] is the name and arguments[2] the expected MethodType, which the call site's
        // target must equal exactly, or WrongMethodTypeException is thrown.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        // Errors pass through unchanged, while other throwables, including the ClassCastException
        // and WrongMethodTypeException above, are wrapped in BootstrapMethodError.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Accepts only a bootstrap that takes a Lookup first and has at least two parameters; its
        // result is converted to the class in arguments[2] through an identity handle.
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as it is; otherwise IllegalAccessException maps to
      // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
      // NoSuchFieldError, and anything else to IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          error = new IllegalAccessError(e.getMessage());
        }

        if (e instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(e.getMessage());
        }

        if (e instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(e.getMessage());
        }

        // Each error here is newly built without a cause, so initCause succeeds; it records the
        // exception's own cause, or the exception itself if it has none.
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }
    }

    /**
     * Erasure turns the cast into a no-op, so any Throwable is rethrown as it is; it never
     * returns, and the RuntimeException return type only lets callers write throw pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
}
