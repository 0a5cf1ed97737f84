/*
 * Supplies the Parcelable.Creator behavior for WifiPasspointDmTree.UsernamePassword under
 * Robolectric: createFromParcel rebuilds one entry from a Parcel, and newArray allocates an empty
 * typed array. Each public entry point, the constructor included, forwards to a static link method
 * instead of running its body directly. That method lazily gets a CallSite from
 * InvokeDynamicSupport and invokes its target, and the bootstrap is handed a handle to the private
 * body method. Link results and link failures are cached once per JVM in the nine shared Linkage
 * cells, so every instance reuses the same call sites.
 */
package android.net.wifi.passpoint;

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
public class WifiPasspointDmTree$UsernamePassword$1
    implements Parcelable.Creator<WifiPasspointDmTree.UsernamePassword>, ShadowedObject {
  /**
   * Holds the value returned by the initializing call site; it stays null until $$robo$init runs,
   * and transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;

  /** Original constructor body. */
  @SuppressWarnings({"UnusedReceiverParameter", "UnusedVariable"})
  private void $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_UsernamePassword_1$__constructor__()  {}

  /** Implements {@link #createFromParcel}. */
    @SuppressWarnings({"UnusedReceiverParameter", "UnusedVariable"})
  private final WifiPasspointDmTree.UsernamePassword $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_UsernamePassword_1$createFromParcel(
      Parcel in
  )  {
    // All reading is left to the UsernamePassword Parcel constructor, so fields are consumed in
    // the order that constructor reads them.
    return new WifiPasspointDmTree.UsernamePassword(in);
  }

  /** Implements {@link #newArray}. */
    @SuppressWarnings({"UnusedReceiverParameter", "UnusedVariable"})
  private final WifiPasspointDmTree.UsernamePassword[] $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_UsernamePassword_1$newArray(
      int size
  )  {
    // Entries start as null, size 0 gives an empty array, and a negative size throws
    // NegativeArraySizeException.
    return new WifiPasspointDmTree.UsernamePassword[size];
  }

  @SuppressWarnings("all")
  private void __constructor__() {
    // Forwards to the empty body method, so this call does no work of its own.
    $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_UsernamePassword_1$__constructor__();
  }

  /** Sets up the Robolectric data, then runs the constructor through its linked call site. */
  WifiPasspointDmTree$UsernamePassword$1() {
    // Must come first, so that __robo_data__ is filled before the constructor call site receives
    // this instance.
    this.$$robo$init();
    linkConstructor(this);
  }

  /** Inserted redirects for the shadowed methods. */
  @Override
  public WifiPasspointDmTree.UsernamePassword createFromParcel(
      Parcel in
  ) {
    // Goes through the call site in cell 3 rather than the body method, so the target the
    // bootstrap chose decides the result.
    return linkCreateFromParcel(this, in);
  }

  @Override
  public WifiPasspointDmTree.UsernamePassword[] newArray(
      int size
  ) {
    // Goes through the call site in cell 5, whose target receives this instance and the unboxed
    // size.
    return linkNewArray(this, size);
  }

  protected void $$robo$init() {
    // The null check means initialization runs at most once per instance, even if $$robo$init is
    // called again.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(android.net.wifi.passpoint.WifiPasspointDmTree$UsernamePassword$1 self) {
    // Cell 0 caches the constructor call site, built on first use from the shared bootstrap, the
    // site type (UsernamePassword$1)void, the body handle and a final bootstrap argument of 0.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
      try {
        linked = Linkage.keep(0, Linkage.site(dynamicBootstrap(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
    } catch (LinkageError e) {
        // A failure is cached too, so every later construction rethrows the same LinkageError from
        // get() without relinking.
        linked = Linkage.keep(0, null, e);
    }
    Throwable throwable;
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(self);
        return;
    } catch (Throwable t) {
        throwable = t;
    }
    // invokeExact may throw any Throwable; pass rethrows it unchanged, and the throw keyword tells
    // the compiler this path ends.
    throw Linkage.<RuntimeException>pass(throwable);
  }

  private static MethodHandle dynamicBootstrap() {
    // Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the three method sites;
    // a ReflectiveOperationException is turned into a matching LinkageError by failure.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
      try { linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", dynamicBootstrapType()), null); } catch (ReflectiveOperationException e) { linked = Linkage.keep(1, null, Linkage.failure(e)); } catch (LinkageError e) { linked = Linkage.keep(1, null, e); }
    return (MethodHandle) linked.get();
  }

  private static MethodType dynamicBootstrapType() {
    Class<?>[] parameterTypes = 
        { MethodHandles.Lookup.class, 
          String.class, 
          MethodType.class, 
          MethodHandle.class, 
          int.class};
    // findStatic only succeeds if bootstrap has exactly this signature: (Lookup, String,
    // MethodType, MethodHandle, int) returning CallSite.
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType constructorType() {
    Class<?>[] parameterTypes = 
        {WifiPasspointDmTree$UsernamePassword$1.class};
    // Receiver-first type (UsernamePassword$1)void; Linkage.site requires the returned target to
    // have exactly this type.
    return MethodType.methodType(void.class, parameterTypes);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null)
      try {
        // findSpecial with this class as caller gives a handle of type (UsernamePassword$1)void
        // that calls the private body without virtual dispatch.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                android.net.wifi.passpoint.WifiPasspointDmTree$UsernamePassword$1.class, 
                "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_UsernamePassword_1$__constructor__", 
                noArgsType(), 
                android.net.wifi.passpoint.WifiPasspointDmTree$UsernamePassword$1.class
              ), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsType() {
    Class<?>[] parameterTypes = 
        {};
    // The parameter list is empty because findSpecial adds the receiver type itself.
    return MethodType.methodType(void.class, parameterTypes);
  }

  private static WifiPasspointDmTree.UsernamePassword linkCreateFromParcel(android.net.wifi.passpoint.WifiPasspointDmTree$UsernamePassword$1 self, Parcel in) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null)
      try { linked = Linkage.keep(3, Linkage.site(dynamicBootstrap(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null); } catch (LinkageError e) { linked = Linkage.keep(3, null, e); }
    Throwable throwable;
    try {
        // The cast fixes the invokeExact signature as (UsernamePassword$1,
        // Parcel)UsernamePassword, which matches the site type checked in Linkage.site.
        return (android.net.wifi.passpoint.WifiPasspointDmTree.UsernamePassword) ((CallSite) linked.get()).getTarget().invokeExact(self, in);
    } catch (Throwable t) {
        throwable = t;
    }
    throw Linkage.<RuntimeException>pass(throwable);
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameterTypes = 
        {android.net.wifi.passpoint.WifiPasspointDmTree$UsernamePassword$1.class, android.os.Parcel.class};
    return MethodType.methodType(android.net.wifi.passpoint.WifiPasspointDmTree.UsernamePassword.class, parameterTypes);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null)
      try {
        // Cell 4 caches the handle to the private createFromParcel body, looked up as
        // (Parcel)UsernamePassword.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                android.net.wifi.passpoint.WifiPasspointDmTree$UsernamePassword$1.class, 
                "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_UsernamePassword_1$createFromParcel", 
                createFromParcelType(), 
                android.net.wifi.passpoint.WifiPasspointDmTree$UsernamePassword$1.class
              ), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] parameterTypes = 
        {android.os.Parcel.class};
    return MethodType.methodType(android.net.wifi.passpoint.WifiPasspointDmTree.UsernamePassword.class, parameterTypes);
  }

  private static WifiPasspointDmTree.UsernamePassword[] linkNewArray(android.net.wifi.passpoint.WifiPasspointDmTree$UsernamePassword$1 self, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null)
      try { linked = Linkage.keep(5, Linkage.site(dynamicBootstrap(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null); } catch (LinkageError e) { linked = Linkage.keep(5, null, e); }
    Throwable throwable;
    try {
        // The cast fixes the invokeExact signature as (UsernamePassword$1, int)UsernamePassword[],
        // which must equal the site target type.
        return (android.net.wifi.passpoint.WifiPasspointDmTree.UsernamePassword[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
    } catch (Throwable t) {
        throwable = t;
    }
    throw Linkage.<RuntimeException>pass(throwable);
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameterTypes = 
        {android.net.wifi.passpoint.WifiPasspointDmTree$UsernamePassword$1.class, int.class};
    return MethodType.methodType(android.net.wifi.passpoint.WifiPasspointDmTree.UsernamePassword[].class, parameterTypes);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null)
      try {
        // Cell 6 caches the handle to the private newArray body, looked up as
        // (int)UsernamePassword[].
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(
                android.net.wifi.passpoint.WifiPasspointDmTree$UsernamePassword$1.class, 
                "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_UsernamePassword_1$newArray", 
                newArrayType(), 
                android.net.wifi.passpoint.WifiPasspointDmTree$UsernamePassword$1.class
              ), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] parameterTypes = 
        {int.class};
    return MethodType.methodType(android.net.wifi.passpoint.WifiPasspointDmTree.UsernamePassword[].class, parameterTypes);
  }

  private static Object linkInit(android.net.wifi.passpoint.WifiPasspointDmTree$UsernamePassword$1 self) {
    // Cell 7 is bootstrapped with only three arguments: the lookup, the name initializing and the
    // type (UsernamePassword$1)Object. No body handle is passed.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null)
      try { linked = Linkage.keep(7, Linkage.site(initBootstrap(), MethodHandles.lookup(), "initializing", initSiteType()), null); } catch (LinkageError e) { linked = Linkage.keep(7, null, e); }
    Throwable throwable;
    try {
        // The Object the init target returns becomes __robo_data__; it may be of any type.
        return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
        throwable = t;
    }
    throw Linkage.<RuntimeException>pass(throwable);
  }

  private static MethodHandle initBootstrap() {
    Linkage linked = Linkage.cells.get(8);
    // Cell 8 holds the handle to InvokeDynamicSupport.bootstrapInit, whose type lacks the handle
    // and int parameters of bootstrap.
    if (linked == null)
      try { linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); } catch (ReflectiveOperationException e) { linked = Linkage.keep(8, null, Linkage.failure(e)); } catch (LinkageError e) { linked = Linkage.keep(8, null, e); }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameterTypes = 
        { MethodHandles.Lookup.class, 
          String.class, 
          MethodType.class};
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameterTypes = 
        {WifiPasspointDmTree$UsernamePassword$1.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /** Backing datastructure for the results of a dynamic feature linkage. */
  private static final class Linkage {

    /** The backing cells for each location, this is used as a one-time-init cache. */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    /** Link state access, may be null, but only if {@code error} is not null. */
    @SuppressWarnings("Immutable")
    final Object value;

    /** If non-null, indicates that the intended linkage attempt failed with an error. */
    final LinkageError error;

    /** Linkage constructor, initialize the immutable state. */
    Linkage(Object value, LinkageError error){
      this.value = value;
      this.error = error;
    }

    /** Always returns a non-null cell; a cell already stored is kept and returned. */
    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet stores only into a null cell. If two threads link at once, the first stored
      // result wins and both get it, so a later failure never replaces a success.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /** Gets the value which backs the linkage, or immediately throws the linkage error. */
    Object get() {
      // Rethrowing the cached error, rather than returning null, makes a failed cell fail the same
      // way on every call.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /** Linkage value factory, used whenever a site linkage succeeds. */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // arguments is (lookup, name, type, ...), so arguments[2] is the expected MethodType used
        // in the check below.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // For example, the newArray target must be exactly (UsernamePassword$1,
        // int)UsernamePassword[]. Any other type throws WrongMethodTypeException, which the catch
        // below wraps.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        // Errors pass through unwrapped. Anything else, such as the ClassCastException above,
        // becomes a BootstrapMethodError, itself a LinkageError that the callers cache.
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /** Linkage value factory, used whenever a constant linkage succeeds. */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take at least two parameters and have a Lookup first, or it is
        // rejected before being invoked.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The bootstrap result goes through identity on the class in arguments[2], so a value of
        // another class fails with ClassCastException, which is then wrapped.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(
            bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Linkage error factory, used directly when {@link MethodHandle} acquisition fails for the
     * linkage method targets.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as it is, without wrapping.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // This default is replaced by a more exact error for three exception types. For example, a
      // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
      // exception.
      LinkageError err = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        err = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(e.getMessage());
      }
      // Uses the exception's own cause when present and falls back to the exception itself, so the
      // chain is never empty.
      err.initCause(e.getCause() == null ? e : e.getCause());
      return err;
    }

    /** Rethrowing cast helper method which will discard the exception label. */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased at run time, so any Throwable, checked or not, is thrown as it is,
      // and this method never returns normally.
      throw (T) t;
    }
  }
}
