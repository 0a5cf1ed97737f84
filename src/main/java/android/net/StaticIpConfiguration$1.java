/*
 * Builds StaticIpConfiguration objects from a Parcel and allocates arrays of them as a
 * Parcelable.Creator, but its constructor and public methods do not run their bodies directly.
 * Each one calls a static helper that, on first use, links a CallSite through
 * InvokeDynamicSupport's bootstrap method and then invokes that site's target. The bootstrap
 * receives a handle to the matching private body, and the target it returns decides what actually
 * runs. Linked sites, handles and linkage errors are cached in the shared Linkage cells, indexes 0
 * to 8.
 */
package android.net;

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
        "This class is final. Consider either:"
                + "\n1. Using the real class."
                + "\n2. If it's a pure data class, adding a Robolectric Builder for it."
                + "\n3. If it cannot function on the JVM, adding or enhancing a"
                + " Robolectric Shadow for it")
public class StaticIpConfiguration$1
        implements Parcelable.Creator<StaticIpConfiguration>, ShadowedObject {

  private void $$robo$$android_net_StaticIpConfiguration_1$__constructor__() {}

  private final StaticIpConfiguration $$robo$$android_net_StaticIpConfiguration_1$createFromParcel(
      Parcel in) {
    // Starts from an empty configuration and hands it, with the parcel, to readFromParcel to be
    // filled in place before it is returned.
    StaticIpConfiguration config = new StaticIpConfiguration();
    StaticIpConfiguration.readFromParcel(config, in);
    return config;
  }

  private final StaticIpConfiguration[] $$robo$$android_net_StaticIpConfiguration_1$newArray(
      int size) {
    // A negative size throws NegativeArraySizeException, and the entries start out null, as
    // Parcelable.Creator.newArray expects.
    return new StaticIpConfiguration[size];
  }

  private void __constructor__() {
    $$robo$$android_net_StaticIpConfiguration_1$__constructor__();
  }

  /**
   * The order matters: $$robo$init sets __robo_data__ before the linked constructor target is
   * invoked on this object.
   */
  StaticIpConfiguration$1() {
    $$robo$init();
    callConstructor(this);
  }

  @Override
  public StaticIpConfiguration createFromParcel(Parcel parcel) {
    // Delegates to the call site in cell 3, and Linkage.pass lets any exception from the target
    // propagate unchanged.
    return callCreateFromParcel(this, parcel);
  }

  @Override
  public StaticIpConfiguration[] newArray(int i) {
    // Delegates to the call site in cell 5, passing the size through unboxed.
    return callNewArray(this, i);
  }

  protected void $$robo$init() {
    // Only the first call initializes, and later calls keep the data that is already there.
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void callConstructor(StaticIpConfiguration$1 receiver) {
    // Linking happens on first use only; if two threads race, keep stores just the first result,
    // so both threads share one site.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // The site is bootstrapped with the name, the exact type with the receiver first, the
        // handle to the private body and a trailing 0, and site() rejects a target whose type
        // differs.
        linkage = Linkage.keep(0, Linkage.site($bootstrap$(), MethodHandles.lookup(), "__constructor__", instanceType$constructor(), constructor(), 0), null);
      } catch (LinkageError ex) {
        // Failures are cached as well, so every later call rethrows the same error without trying
        // to link again.
        linkage = Linkage.keep(0, null, ex);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      // pass rethrows t itself, checked or not, so callers see the target's own exception.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle $bootstrap$() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // Resolves the static bootstrap method taking (Lookup, String, MethodType, MethodHandle,
        // int) and returning a CallSite; the sites in cells 0, 3 and 5 all share it.
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class })), null);
      } catch (ReflectiveOperationException ex) {
        // Reflective failures are turned into the matching LinkageError before being cached.
        linkage = Linkage.keep(1, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linkage = Linkage.keep(1, null, ex);
      }
    }
    // Throws the cached error if resolution failed.
    return (MethodHandle) linkage.get();
  }

  private static MethodType instanceType$constructor() {
    // The receiver is the first parameter, matching invokeExact(receiver) in callConstructor.
    return MethodType.methodType(void.class, new Class[] { StaticIpConfiguration$1.class });
  }

  private static MethodHandle constructor() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial, with this class as the caller, binds the private body without virtual
        // dispatch; the resulting handle takes the receiver first.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(StaticIpConfiguration$1.class, "$$robo$$android_net_StaticIpConfiguration_1$__constructor__", MethodType.methodType(void.class, new Class[] {  }), StaticIpConfiguration$1.class), null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(2, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linkage = Linkage.keep(2, null, ex);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static StaticIpConfiguration callCreateFromParcel(StaticIpConfiguration$1 receiver, Parcel parcel) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site($bootstrap$(), MethodHandles.lookup(), "createFromParcel", instanceType$createFromParcel(), createFromParcel(), 0), null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(3, null, ex);
      }
    }
    try {
      // The cast makes the call descriptor exactly (StaticIpConfiguration$1,
      // Parcel)StaticIpConfiguration; any mismatch with the site type makes invokeExact throw
      // WrongMethodTypeException.
      return (StaticIpConfiguration) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, parcel);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType instanceType$createFromParcel() {
    return MethodType.methodType(StaticIpConfiguration.class, new Class[] { StaticIpConfiguration$1.class, Parcel.class });
  }

  private static MethodHandle createFromParcel() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(StaticIpConfiguration$1.class, "$$robo$$android_net_StaticIpConfiguration_1$createFromParcel", MethodType.methodType(StaticIpConfiguration.class, new Class[] { Parcel.class }), StaticIpConfiguration$1.class), null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(4, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linkage = Linkage.keep(4, null, ex);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static StaticIpConfiguration[] callNewArray(StaticIpConfiguration$1 receiver, int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site($bootstrap$(), MethodHandles.lookup(), "newArray", instanceType$newArray(), newArray(), 0), null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(5, null, ex);
      }
    }
    try {
      // The descriptor must be exactly (StaticIpConfiguration$1, int)StaticIpConfiguration[] for
      // invokeExact to accept it.
      return (StaticIpConfiguration[]) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType instanceType$newArray() {
    return MethodType.methodType(StaticIpConfiguration[].class, new Class[] { StaticIpConfiguration$1.class, int.class });
  }

  private static MethodHandle newArray() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(StaticIpConfiguration$1.class, "$$robo$$android_net_StaticIpConfiguration_1$newArray", MethodType.methodType(StaticIpConfiguration[].class, new Class[] { int.class }), StaticIpConfiguration$1.class), null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(6, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linkage = Linkage.keep(6, null, ex);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static Object callInitializing(StaticIpConfiguration$1 receiver) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        // Unlike the method sites, this one uses bootstrapInit and passes only the name and type,
        // with no body handle, so the result comes entirely from the bootstrap's target.
        linkage = Linkage.keep(7, Linkage.site($bootstrapInit$(), MethodHandles.lookup(), "initializing", instanceType$initializing()), null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(7, null, ex);
      }
    }
    try {
      // The (Object) cast keeps the return type Object, matching instanceType$initializing.
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle $bootstrapInit$() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        // bootstrapInit takes only (Lookup, String, MethodType).
        linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class })), null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(8, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linkage = Linkage.keep(8, null, ex);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType instanceType$initializing() {
    return MethodType.methodType(Object.class, new Class[] { StaticIpConfiguration$1.class });
  }

  /** Lazily linked values, one cell per call site or handle; the first stored result or error wins. */
  private static final class Linkage {
    /**
     * There are nine cells: 0, 3, 5 and 7 hold call sites, and 1, 2, 4, 6 and 8 hold method
     * handles.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet succeeds only on an empty cell, so a losing thread's result is dropped and
      // it returns the winner's; for example, two threads linking cell 3 both get the same
      // CallSite.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    static Object site(MethodHandle bsm, Object... args) {
      try {
        // args begin (Lookup, name, MethodType), so args[2] is the expected site type; for
        // newArray it is (StaticIpConfiguration$1, int)StaticIpConfiguration[].
        Object site = bsm.invokeWithArguments(args);
        if (! (site instanceof CallSite)) throw new ClassCastException();
        if (! (((CallSite) site).getTarget().type().equals(args[2]))) throw new WrongMethodTypeException();
        return site;
      } catch (Error th) {
        throw th;
      } catch (Throwable th) {
        throw new BootstrapMethodError(th);
      }
    }

    static Object constant(MethodHandle bsm, Object... args) {
      try {
        // The bootstrap must take a Lookup first and at least two parameters; identity for type
        // args[2] then checks the value, so a value of the wrong class fails with
        // ClassCastException, wrapped as BootstrapMethodError.
        if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class) args[2]).invoke(bsm.invokeWithArguments(args));
      } catch (Error th) {
        throw th;
      } catch (Throwable th) {
        throw new BootstrapMethodError(th);
      }
    }

    static LinkageError failure(ReflectiveOperationException ex) {
      // A cause that is already a LinkageError is reused as it is.
      if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
      // Otherwise the error type mirrors the exception: NoSuchMethodException becomes
      // NoSuchMethodError, and anything not listed becomes IncompatibleClassChangeError.
      LinkageError th = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) th = new IllegalAccessError(ex.getMessage());
      if (ex instanceof NoSuchMethodException) th = new NoSuchMethodError(ex.getMessage());
      if (ex instanceof NoSuchFieldException) th = new NoSuchFieldError(ex.getMessage());
      // The cause is ex's own cause if it has one, otherwise ex itself.
      th.initCause(ex.getCause() == null ? ex : ex.getCause());
      return th;
    }

    /** Rethrows any throwable without declaring it. */
    static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
      // T erases to Throwable, so checked exceptions are rethrown undeclared; the RuntimeException
      // return type only lets callers write throw Linkage.pass(t), since the method never returns.
      throw (T) th;
    }
  }

  /**
   * Set once by $$robo$init; transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;
}
