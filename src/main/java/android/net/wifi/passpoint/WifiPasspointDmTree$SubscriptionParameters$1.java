/*
 * Supplies the Parcelable.Creator for WifiPasspointDmTree.SubscriptionParameters, but routes each
 * public entry point through a lazily linked CallSite instead of running its body directly.
 * createFromParcel and newArray call static site methods. On first use, each asks
 * InvokeDynamicSupport.bootstrap for a CallSite whose target is a findSpecial handle onto the
 * matching private $$robo$$ body. The constructor does the same for its empty body, after
 * $$robo$init has filled __robo_data__ through the bootstrapInit site. Every site and handle is
 * cached in one slot of the shared static Linkage.cells array, so linking happens once per class
 * and a failed link is stored and rethrown on every later call.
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

/**
 * Implements ShadowedObject so the per-instance data made at construction can be read back through
 * $$robo$getData.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiPasspointDmTree$SubscriptionParameters$1
    implements Parcelable.Creator<WifiPasspointDmTree.SubscriptionParameters>, ShadowedObject {

  /**
   * Holds whatever the "initializing" call site returned for this instance; it is null until
   * $$robo$init runs and is marked transient so Java serialization skips it.
   */
  public transient Object __robo_data__;

  // Original bodies, reached by name through the method handles below.
  private void
      $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_SubscriptionParameters_1$__constructor__() {}

  private final WifiPasspointDmTree.SubscriptionParameters
      $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_SubscriptionParameters_1$createFromParcel(
          Parcel in) {
    // Reads the fields from the parcel in the order the SubscriptionParameters parcel constructor
    // expects, so the parcel must have been written by the matching writer.
    return new WifiPasspointDmTree.SubscriptionParameters(in);
  }

  private final WifiPasspointDmTree.SubscriptionParameters[]
      $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_SubscriptionParameters_1$newArray(
          int size) {
    // A size of 0 gives an empty array, and a negative size throws NegativeArraySizeException.
    return new WifiPasspointDmTree.SubscriptionParameters[size];
  }

  private void __constructor__() {
    $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_SubscriptionParameters_1$__constructor__();
  }

  /**
   * $$robo$init must run before bindConstructor so __robo_data__ is already set when the
   * constructor call site receives this instance.
   */
  WifiPasspointDmTree$SubscriptionParameters$1() {
    this.$$robo$init();
    WifiPasspointDmTree$SubscriptionParameters$1.bindConstructor(this);
  }

  @Override
  public WifiPasspointDmTree.SubscriptionParameters createFromParcel(Parcel parcel) {
    // Delegates to the cached call site in cell 3 rather than calling the private body, so
    // whatever target the bootstrap installed decides the result.
    return WifiPasspointDmTree$SubscriptionParameters$1.createFromParcelSite(this, parcel);
  }

  @Override
  public WifiPasspointDmTree.SubscriptionParameters[] newArray(int size) {
    return WifiPasspointDmTree$SubscriptionParameters$1.newArraySite(this, size);
  }

  /**
   * The null check makes this idempotent: a second call keeps the first data object rather than
   * asking the init site again.
   */
  protected void $$robo$init() {
    if ((__robo_data__ == null)) {
      __robo_data__ = WifiPasspointDmTree$SubscriptionParameters$1.initSite(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Links cell 0 on first use and then invokes it with the new instance; if two threads link at
   * once, keep lets only the first store win and both use that stored entry.
   */
  private static void bindConstructor(WifiPasspointDmTree$SubscriptionParameters$1 robo) {
    Linkage linkage0 = Linkage.cells.get(0);
    if ((linkage0 == null)) {
      try {
        linkage0 =
            Linkage.keep(
                0,
                Linkage.bind(
                    WifiPasspointDmTree$SubscriptionParameters$1.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    WifiPasspointDmTree$SubscriptionParameters$1.constructorType(),
                    WifiPasspointDmTree$SubscriptionParameters$1.constructorHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        // The error is cached, so every later construction rethrows the same LinkageError without
        // retrying the bootstrap.
        linkage0 = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linkage0.get()).getTarget().invokeExact(robo);
    } catch (Throwable e) {
      // pass rethrows the target's exception unchanged, checked or not, so callers see exactly
      // what the linked body threw.
      throw Linkage.pass(e);
    }
  }

  /**
   * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, and the three method sites in
   * cells 0, 3 and 5 share it.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage0 = Linkage.cells.get(1);
    if ((linkage0 == null)) {
      try {
        linkage0 =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        WifiPasspointDmTree$SubscriptionParameters$1.bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        // failure turns the reflective exception into a matching LinkageError so it can be cached
        // like any other link failure.
        linkage0 = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage0 = Linkage.keep(1, null, e);
      }
    }
    Object value = linkage0.get();
    return (MethodHandle) value;
  }

  /**
   * The bootstrap takes the usual lookup, name and type, then the target handle and an int flag,
   * which every caller here passes as 0.
   */
  private static MethodType bootstrapType() {
    Class<?>[] args = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, args);
  }

  private static MethodType constructorType() {
    Class<?>[] args = {WifiPasspointDmTree$SubscriptionParameters$1.class};
    return MethodType.methodType(void.class, args);
  }

  /**
   * findSpecial adds the receiver as a leading parameter, so noArgsType ()void becomes
   * (WifiPasspointDmTree$SubscriptionParameters$1)void, which matches constructorType; bind
   * rejects the site if those types differ.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage0 = Linkage.cells.get(2);
    if ((linkage0 == null)) {
      try {
        linkage0 =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        WifiPasspointDmTree$SubscriptionParameters$1.class,
                        "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_SubscriptionParameters_1$__constructor__",
                        WifiPasspointDmTree$SubscriptionParameters$1.noArgsType(),
                        WifiPasspointDmTree$SubscriptionParameters$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linkage0 = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage0 = Linkage.keep(2, null, e);
      }
    }
    Object value = linkage0.get();
    return (MethodHandle) value;
  }

  private static MethodType noArgsType() {
    Class<?>[] args = {};
    return MethodType.methodType(void.class, args);
  }

  /**
   * Cell 3 pairs the shared bootstrap with the handle from cell 4 under the name
   * "createFromParcel".
   */
  private static WifiPasspointDmTree.SubscriptionParameters createFromParcelSite(
      WifiPasspointDmTree$SubscriptionParameters$1 robo, Parcel parcel) {
    Linkage linkage0 = Linkage.cells.get(3);
    if ((linkage0 == null)) {
      try {
        linkage0 =
            Linkage.keep(
                3,
                Linkage.bind(
                    WifiPasspointDmTree$SubscriptionParameters$1.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    WifiPasspointDmTree$SubscriptionParameters$1.createFromParcelSiteType(),
                    WifiPasspointDmTree$SubscriptionParameters$1.createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linkage0 = Linkage.keep(3, null, e);
      }
    }
    try {
      // invokeExact matches on the exact static call type, so this cast and the argument types
      // must equal createFromParcelSiteType or a WrongMethodTypeException is thrown.
      return (WifiPasspointDmTree.SubscriptionParameters)
          ((CallSite) linkage0.get()).getTarget().invokeExact(robo, parcel);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] args = {WifiPasspointDmTree$SubscriptionParameters$1.class, Parcel.class};
    return MethodType.methodType(WifiPasspointDmTree.SubscriptionParameters.class, args);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linkage0 = Linkage.cells.get(4);
    if ((linkage0 == null)) {
      try {
        linkage0 =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        WifiPasspointDmTree$SubscriptionParameters$1.class,
                        "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_SubscriptionParameters_1$createFromParcel",
                        WifiPasspointDmTree$SubscriptionParameters$1.createFromParcelType(),
                        WifiPasspointDmTree$SubscriptionParameters$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linkage0 = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage0 = Linkage.keep(4, null, e);
      }
    }
    Object value = linkage0.get();
    return (MethodHandle) value;
  }

  private static MethodType createFromParcelType() {
    Class<?>[] args = {Parcel.class};
    return MethodType.methodType(WifiPasspointDmTree.SubscriptionParameters.class, args);
  }

  /**
   * Same linking scheme as createFromParcelSite, with cell 5 holding the site and cell 6 holding
   * the handle.
   */
  private static WifiPasspointDmTree.SubscriptionParameters[] newArraySite(
      WifiPasspointDmTree$SubscriptionParameters$1 robo, int size) {
    Linkage linkage0 = Linkage.cells.get(5);
    if ((linkage0 == null)) {
      try {
        linkage0 =
            Linkage.keep(
                5,
                Linkage.bind(
                    WifiPasspointDmTree$SubscriptionParameters$1.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    WifiPasspointDmTree$SubscriptionParameters$1.newArraySiteType(),
                    WifiPasspointDmTree$SubscriptionParameters$1.newArrayHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linkage0 = Linkage.keep(5, null, e);
      }
    }
    try {
      // The cast to SubscriptionParameters[] fixes the symbolic return type that invokeExact
      // checks against newArraySiteType.
      return (WifiPasspointDmTree.SubscriptionParameters[])
          ((CallSite) linkage0.get()).getTarget().invokeExact(robo, size);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] args = {WifiPasspointDmTree$SubscriptionParameters$1.class, int.class};
    return MethodType.methodType(WifiPasspointDmTree.SubscriptionParameters[].class, args);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage0 = Linkage.cells.get(6);
    if ((linkage0 == null)) {
      try {
        linkage0 =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        WifiPasspointDmTree$SubscriptionParameters$1.class,
                        "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_SubscriptionParameters_1$newArray",
                        WifiPasspointDmTree$SubscriptionParameters$1.newArrayType(),
                        WifiPasspointDmTree$SubscriptionParameters$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linkage0 = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage0 = Linkage.keep(6, null, e);
      }
    }
    Object value = linkage0.get();
    return (MethodHandle) value;
  }

  private static MethodType newArrayType() {
    Class<?>[] args = {int.class};
    return MethodType.methodType(WifiPasspointDmTree.SubscriptionParameters[].class, args);
  }

  /**
   * Unlike the method sites, this site is built from the three-argument bootstrapInit in cell 8
   * and gets no target handle; it maps the instance to an Object.
   */
  private static Object initSite(WifiPasspointDmTree$SubscriptionParameters$1 robo) {
    Linkage linkage0 = Linkage.cells.get(7);
    if ((linkage0 == null)) {
      try {
        linkage0 =
            Linkage.keep(
                7,
                Linkage.bind(
                    WifiPasspointDmTree$SubscriptionParameters$1.initBootstrapHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    WifiPasspointDmTree$SubscriptionParameters$1.initSiteType()),
                null);
      } catch (LinkageError e) {
        linkage0 = Linkage.keep(7, null, e);
      }
    }
    try {
      // The (Object) cast is needed because invokeExact checks the written return type against
      // initSiteType.
      return (Object) ((CallSite) linkage0.get()).getTarget().invokeExact(robo);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Cell 8 is separate from cell 1 because bootstrapInit has the shorter bootstrapInitType
   * signature.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linkage0 = Linkage.cells.get(8);
    if ((linkage0 == null)) {
      try {
        linkage0 =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        WifiPasspointDmTree$SubscriptionParameters$1.bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException e) {
        linkage0 = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage0 = Linkage.keep(8, null, e);
      }
    }
    Object value = linkage0.get();
    return (MethodHandle) value;
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, args);
  }

  private static MethodType initSiteType() {
    Class<?>[] args = {WifiPasspointDmTree$SubscriptionParameters$1.class};
    return MethodType.methodType(Object.class, args);
  }

  // Lazily linked call sites and handles, one cell each; a failed link is cached and rethrown.
  private static final class Linkage {
    /**
     * There are nine slots, indexed 0 to 8 by the fixed keys used above; a slot holds null until
     * its first link attempt and is never cleared.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    /**
     * Holds the linked CallSite or MethodHandle; it is null when error is set.
     */
    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only writes into an empty slot, so re-reading the slot returns the winner's
     * entry even when this caller's entry was discarded.
     */
    static Linkage keep(int key, Object value, LinkageError error) {
      Linkage.cells.compareAndSet(key, null, new Linkage(value, error));
      return Linkage.cells.get(key);
    }

    /**
     * Throws the cached error on every call, so one failed link keeps failing the same way.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] is the requested MethodType, because callers pass lookup, name and type first.
     */
    static Object bind(MethodHandle bootstrapper, Object... args) {
      try {
        Object result = bootstrapper.invokeWithArguments(args);
        if (result instanceof CallSite) {
          // Guards invokeExact later on, since a site whose target type differs from the requested
          // type would fail on every call.
          if (!((CallSite) result).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }
        } else {
          throw new ClassCastException();
        }
        return result;
      } catch (Error e) {
        // Errors pass through as they are, so a LinkageError from the bootstrap is cached, while
        // any other Error is not caught by the callers.
        throw e;
      } catch (Throwable t) {
        // Non-Error failures, including the WrongMethodTypeException and ClassCastException above,
        // become a BootstrapMethodError, which is a LinkageError that callers can cache.
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrapper, Object... args) {
      try {
        Class<?> type;
        if (bootstrapper.type().parameterCount() >= 2
            && bootstrapper.type().parameterType(0) == MethodHandles.Lookup.class) {
          type = (Class<?>) args[2];
        } else {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity(type).invoke(bootstrapper.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as it is; otherwise, for example, NoSuchMethodException
     * becomes NoSuchMethodError with the same message, and the default is
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      // Chains the underlying cause when there is one, else the reflective exception itself, so
      // the stack trace keeps the reflective detail.
      result.initCause(e.getCause() != null ? e.getCause() : e);
      return result;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The declared RuntimeException return type lets callers write throw Linkage.pass(e), but
      // the method never returns because the cast to T is unchecked.
      throw (T) t;
    }
  }
}
