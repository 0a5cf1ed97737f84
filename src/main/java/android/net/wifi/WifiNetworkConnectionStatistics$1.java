/*
 * Turns Parcel data into WifiNetworkConnectionStatistics objects and makes typed arrays of them,
 * as the Parcelable.Creator for that type. Neither the constructor nor the public methods run
 * their bodies directly: each calls a CallSite built by an InvokeDynamicSupport bootstrap method,
 * which receives a direct handle to the matching private implementation method. Call sites and
 * method handles are linked on first use and kept in one static array of nine cells shared by
 * every instance. A linkage failure is kept as well and rethrown on every later call. The
 * constructor fills the per-instance data before it runs its own body.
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

/**
 * The annotation text is the message shown when mocking this class is flagged.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiNetworkConnectionStatistics$1 implements Parcelable.Creator<WifiNetworkConnectionStatistics>, ShadowedObject {
  /**
   * Set once by $$robo$init from the "initializing" call site and returned by $$robo$getData;
   * transient keeps it out of Java serialization.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Empty constructor body, reached through the call site in cell 0 by way of the handle in cell
   * 2.
   */
  private void $$robo$$android_net_wifi_WifiNetworkConnectionStatistics_1$__constructor__() {
  }

  /**
   * Reads two ints in write order, connection count first, then usage count; a parcel holding 3
   * then 7 gives numConnection 3 and numUsage 7, so swapping these reads would swap the fields.
   */
  private final android.net.wifi.WifiNetworkConnectionStatistics $$robo$$android_net_wifi_WifiNetworkConnectionStatistics_1$createFromParcel(android.os.Parcel in) {
    int numConnection = in.readInt();
    int numUsage = in.readInt();
    WifiNetworkConnectionStatistics result = new WifiNetworkConnectionStatistics(numConnection, numUsage);
    return result;
  }

  /**
   * Returns an array of nulls; a negative size throws NegativeArraySizeException.
   */
  private final android.net.wifi.WifiNetworkConnectionStatistics[] $$robo$$android_net_wifi_WifiNetworkConnectionStatistics_1$newArray(int size) {
    return new WifiNetworkConnectionStatistics[size];
  }

  private void __constructor__() {
    $$robo$$android_net_wifi_WifiNetworkConnectionStatistics_1$__constructor__();
  }

  /**
   * $$robo$init must come first so __robo_data__ is set before the constructor body runs through
   * its call site.
   */
  WifiNetworkConnectionStatistics$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public WifiNetworkConnectionStatistics createFromParcel(android.os.Parcel in) {
    // Goes through the call site in cell 3, passing this as the receiver.
    return invokeCreateFromParcel(this, in);
  }

  @Override
  public WifiNetworkConnectionStatistics[] newArray(int size) {
    // Goes through the call site in cell 5; size stays a primitive int so invokeExact matches the
    // call-site type.
    return invokeNewArray(this, size);
  }

  protected void $$robo$init() {
    // The null check means a second call leaves the existing data in place.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void invokeConstructor(WifiNetworkConnectionStatistics$1 receiver) {
    // Cell 0 holds the constructor call site; the arguments handed to the bootstrap are lookup,
    // name, call-site type, implementation handle and 0. A LinkageError is stored, so later calls
    // rethrow it instead of linking again.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError ex) {
        linked = Linkage.keep(0, null, ex);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      // pass rethrows t unchanged, checked exceptions included; the throw only satisfies the
      // compiler.
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // One bootstrap handle in cell 1 serves all three method call sites; a reflective failure
        // becomes the matching LinkageError through failure.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(1, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(1, null, ex);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class};
    return MethodType.methodType(CallSite.class, types);
  }

  /**
   * The call-site type takes the receiver as its first parameter, while constructorImplType has
   * none; findSpecial adds the receiver, so ()void becomes (WifiNetworkConnectionStatistics$1)void
   * and the two match.
   */
  private static java.lang.invoke.MethodType constructorType() {
    Class<?>[] types = new Class<?>[]{WifiNetworkConnectionStatistics$1.class};
    return MethodType.methodType(void.class, types);
  }

  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // Passing this class as the special caller binds the handle to this exact private method,
        // with no virtual dispatch.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiNetworkConnectionStatistics$1.class, "$$robo$$android_net_wifi_WifiNetworkConnectionStatistics_1$__constructor__", constructorImplType(), WifiNetworkConnectionStatistics$1.class), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(2, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(2, null, ex);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType constructorImplType() {
    Class<?>[] types = new Class<?>[]{};
    return MethodType.methodType(void.class, types);
  }

  private static WifiNetworkConnectionStatistics invokeCreateFromParcel(WifiNetworkConnectionStatistics$1 receiver, android.os.Parcel in) {
    // Cell 3 holds the call site and cell 4 the implementation handle, linked the same way as the
    // constructor.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError ex) {
        linked = Linkage.keep(3, null, ex);
      }
    }
    try {
      return (WifiNetworkConnectionStatistics) ((CallSite) linked.get()).getTarget().invokeExact(receiver, in);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static java.lang.invoke.MethodType createFromParcelType() {
    Class<?>[] types = new Class<?>[]{WifiNetworkConnectionStatistics$1.class,android.os.Parcel.class};
    // Resulting type is (WifiNetworkConnectionStatistics$1,
    // Parcel)WifiNetworkConnectionStatistics, the implementation type with the receiver added.
    return MethodType.methodType(WifiNetworkConnectionStatistics.class, types);
  }

  private static java.lang.invoke.MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiNetworkConnectionStatistics$1.class, "$$robo$$android_net_wifi_WifiNetworkConnectionStatistics_1$createFromParcel", createFromParcelImplType(), WifiNetworkConnectionStatistics$1.class), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(4, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(4, null, ex);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType createFromParcelImplType() {
    Class<?>[] types = new Class<?>[]{android.os.Parcel.class};
    return MethodType.methodType(WifiNetworkConnectionStatistics.class, types);
  }

  private static WifiNetworkConnectionStatistics[] invokeNewArray(WifiNetworkConnectionStatistics$1 receiver, int size) {
    // Cell 5 holds the call site and cell 6 the implementation handle.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
      } catch (LinkageError ex) {
        linked = Linkage.keep(5, null, ex);
      }
    }
    try {
      return (WifiNetworkConnectionStatistics[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, size);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static java.lang.invoke.MethodType newArrayType() {
    Class<?>[] types = new Class<?>[]{WifiNetworkConnectionStatistics$1.class,int.class};
    return MethodType.methodType(WifiNetworkConnectionStatistics[].class, types);
  }

  private static java.lang.invoke.MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(WifiNetworkConnectionStatistics$1.class, "$$robo$$android_net_wifi_WifiNetworkConnectionStatistics_1$newArray", newArrayImplType(), WifiNetworkConnectionStatistics$1.class), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(6, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(6, null, ex);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType newArrayImplType() {
    Class<?>[] types = new Class<?>[]{int.class};
    return MethodType.methodType(WifiNetworkConnectionStatistics[].class, types);
  }

  private static Object invokeInitializing(WifiNetworkConnectionStatistics$1 receiver) {
    // Uses the separate bootstrap in cell 8, which gets only lookup, name and type, with no
    // implementation handle; the Object it returns becomes __robo_data__.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError ex) {
        linked = Linkage.keep(7, null, ex);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(8, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(8, null, ex);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType bootstrapInitType() {
    Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static java.lang.invoke.MethodType initializingType() {
    Class<?>[] types = new Class<?>[]{WifiNetworkConnectionStatistics$1.class};
    return MethodType.methodType(Object.class, types);
  }

  /**
   * Each record holds either a linked value or the error from linking it. Cells 0, 3, 5 and 7 hold
   * call sites, 1 and 8 bootstrap handles, and 2, 4 and 6 implementation handles.
   */
  private static final class Linkage {
    /**
     * Nine cells, enough for the highest index used, 8.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(
          final Object value, final LinkageError error
    ) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(
          final int cell, final Object value, final LinkageError error
    ) {
      // compareAndSet installs a record only into an empty cell, so when threads race the first
      // record wins. Every caller then returns that stored record and uses the same call site, and
      // a loser's result is dropped.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure is rethrown as the same error instance on every use.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] is the call-site MethodType. A non-CallSite result or a target of another type
     * raises an exception that is wrapped in BootstrapMethodError, a LinkageError, so the callers
     * above cache it. Errors pass through unchanged.
     */
    static Object site(
          final MethodHandle invoker, final Object... args
    ) {
      try {
        final Object site = invoker.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        final CallSite callSite = (CallSite) site;
        if (!callSite.getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(
          final MethodHandle invoker, final Object... args
    ) {
      try {
        // The handle must take at least two parameters with a Lookup first; the result then goes
        // through an identity handle for the class in args[2], so a value of the wrong type fails
        // there and is wrapped.
        if (invoker.type().parameterCount() < 2 || invoker.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(invoker.invokeWithArguments(args));
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(
          final ReflectiveOperationException e
    ) {
      // A LinkageError already present as the cause is returned as is.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
      // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
      // IncompatibleClassChangeError.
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
      // The cause is the original cause when there is one, otherwise the reflective exception
      // itself.
      error.initCause((e.getCause() == null) ? e : e.getCause());
      return error;
    }

    /**
     * The cast to T is erased, so any Throwable leaves unchanged without being wrapped. The method
     * never returns; its return type only lets callers write throw pass(t).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable t)
            throws T {
      throw (T) t;
    }
  }
}
