/*
 * Holds one package's per-user state as public fields: install, stop, launch, hidden and enabled
 * values, sets of enabled and disabled component names, uninstall blocking and domain-verification
 * values. It has a default constructor and a copy constructor. Both constructors first fill
 * __robo_data__ through the bootstrapInit call site, then run their body through a CallSite linked
 * on first use by InvokeDynamicSupport.bootstrap, which receives a findSpecial handle to the
 * matching private $$robo$$ body. Linkage keeps call sites, handles and linkage failures in a
 * shared seven-slot atomic array, keeping the first result stored in each slot.
 */
package android.content.pm;

import android.util.ArraySet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PackageUserState implements ShadowedObject {
  public int domainVerificationStatus;
  public int appLinkGeneration;
  public boolean blockUninstall;
  /**
   * Null stands for no set; the copy constructor keeps null as null and copies a non-null set.
   */
  public ArraySet<String> disabledComponents;
  public ArraySet<String> enabledComponents;
  public int enabled;
  public String lastDisableAppCaller;
  public boolean hidden;
  public boolean installed;
  public boolean notLaunched;
  public boolean stopped;

  /**
   * __robo_data__ is set before the constructor site is invoked, so it exists when the site's
   * target runs.
   */
  public PackageUserState() {
    $$robo$init();
    constructorSite(this);
  }

  private void __constructor__() {
    $$robo$$android_content_pm_PackageUserState$__constructor__();
  }

  /**
   * Fields not set here keep Java defaults: stopped, notLaunched and blockUninstall are false,
   * appLinkGeneration is 0, and both sets and lastDisableAppCaller are null.
   */
  private void $$robo$$android_content_pm_PackageUserState$__constructor__() {
    installed = true;
    hidden = false;
    enabled = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    domainVerificationStatus =
        PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_UNDEFINED;
  }

  public PackageUserState(PackageUserState o) {
    $$robo$init();
    copyConstructorSite(this, o);
  }

  private void __constructor__(PackageUserState o) {
    $$robo$$android_content_pm_PackageUserState$__constructor__(o);
  }

  private void $$robo$$android_content_pm_PackageUserState$__constructor__(PackageUserState o) {
    // The body reads o at once, so a null o throws NullPointerException here.
    installed = o.installed;
    stopped = o.stopped;
    notLaunched = o.notLaunched;
    enabled = o.enabled;
    hidden = o.hidden;
    lastDisableAppCaller = o.lastDisableAppCaller;
    // Each set goes into a new ArraySet, so adding or removing components on either object leaves
    // the other's sets unchanged; lastDisableAppCaller shares the same String, which cannot
    // change.
    disabledComponents = o.disabledComponents != null
        ? new ArraySet<>(o.disabledComponents) : null;
    enabledComponents = o.enabledComponents != null
        ? new ArraySet<>(o.enabledComponents) : null;
    blockUninstall = o.blockUninstall;
    domainVerificationStatus = o.domainVerificationStatus;
    appLinkGeneration = o.appLinkGeneration;
  }

  /**
   * Starts null and is filled once by $$robo$init; transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Lazily linked call sites and method handles, cached per index.
  private static final class Linkage {

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Slots: 0 default constructor site, 1 bootstrap handle, 2 default body handle, 3 copy
     * constructor site, 4 copy body handle, 5 initializing site, 6 bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    static Linkage keep(int i, Object value, LinkageError error) {
      // Only an empty slot is filled, so concurrent linkers all receive the first Linkage stored,
      // and a failure once stored is rethrown on every later call.
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      // The same cached error instance is thrown each time, so a failed link never retries.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle boot, Object... args) {
      Object result;
      try {
        result = boot.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the requested MethodType; a target of another type could not be called by
        // invokeExact in the *Site helpers.
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
      return result;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    static Object constant(MethodHandle boot, Object... args) {
      Object result;
      try {
        if (boot.type().parameterCount() < 2
            || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        MethodHandle identity = MethodHandles.identity((Class) args[2]);
        Object constant = boot.invokeWithArguments(args);
        result = identity.invoke(constant);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }

      return result;
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // Later checks override earlier ones: IllegalAccessException gives IllegalAccessError,
      // NoSuchMethodException NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and any
      // other reflective exception IncompatibleClassChangeError.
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
      result.initCause(e.getCause() != null ? e.getCause() : e);
      return result;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The erased cast rethrows t unchanged, checked or not; the return type lets callers write
      // throw Linkage.pass(t).
      throw (T) t;
    }
  }

  /**
   * Links slot 0 on first use with the name __constructor__, type (PackageUserState)void and the
   * slot 2 body handle, then invokes its target with the instance.
   */
  private static void constructorSite(PackageUserState instance) {
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        link =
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
      } catch (LinkageError e) {
        // Failures rethrown from bootstrapHandle or constructorHandle are caught here as well and
        // stored in slot 0.
        link = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                1,
                MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType bootstrapType() {
    Class[] paramTypes = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, paramTypes);
  }

  private static MethodType constructorType() {
    Class[] paramTypes = {PackageUserState.class};
    return MethodType.methodType(void.class, paramTypes);
  }

  /**
   * findSpecial binds the private no-argument body and prepends the receiver, giving
   * (PackageUserState)void, equal to constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        PackageUserState.class,
                        "$$robo$$android_content_pm_PackageUserState$__constructor__",
                        noArgVoidType(),
                        PackageUserState.class),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType noArgVoidType() {
    Class[] paramTypes = {};
    return MethodType.methodType(void.class, paramTypes);
  }

  /**
   * Slot 3 is linked under the same name __constructor__ as slot 0; only the type
   * (PackageUserState,PackageUserState)void and the body handle from slot 4 tell the two sites
   * apart.
   */
  private static void copyConstructorSite(PackageUserState instance, PackageUserState source) {
    Linkage link = Linkage.cells.get(3);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    copyConstructorType(),
                    copyConstructorHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        link = Linkage.keep(3, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(instance, source);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType copyConstructorType() {
    Class[] paramTypes = {PackageUserState.class, PackageUserState.class};
    return MethodType.methodType(void.class, paramTypes);
  }

  /**
   * Selects the private one-argument overload by passing constructorType, (PackageUserState)void,
   * as the lookup type; with the receiver prepended the handle becomes
   * (PackageUserState,PackageUserState)void, matching copyConstructorType.
   */
  private static MethodHandle copyConstructorHandle() {
    Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        PackageUserState.class,
                        "$$robo$$android_content_pm_PackageUserState$__constructor__",
                        constructorType(),
                        PackageUserState.class),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  /**
   * Uses the three-argument bootstrapInit with no body handle; the target takes the instance and
   * returns the value $$robo$init stores.
   */
  private static Object initSite(PackageUserState instance) {
    Linkage link = Linkage.cells.get(5);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initSiteType()),
                null);
      } catch (LinkageError e) {
        link = Linkage.keep(5, null, e);
      }
    }
    try {
      return (Object) ((CallSite) link.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Kept apart from slot 1 since bootstrapInit has the shorter (Lookup, String,
   * MethodType)CallSite type.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage link = Linkage.cells.get(6);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType bootstrapInitType() {
    Class[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, paramTypes);
  }

  private static MethodType initSiteType() {
    Class[] paramTypes = {PackageUserState.class};
    return MethodType.methodType(Object.class, paramTypes);
  }
}
