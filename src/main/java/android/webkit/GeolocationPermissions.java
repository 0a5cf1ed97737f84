/*
 * Routes each public operation (getInstance, getOrigins, getAllowed, clear, allow, clearAll) and
 * the constructor through a lazily linked java.lang.invoke call site instead of running its body
 * directly. Each one calls a static callX helper. On first use that helper asks a bootstrap method
 * from Robolectric's InvokeDynamicSupport for a CallSite, passing the operation name, the
 * call-site type and a handle to the matching private $$robo$$ method, and then invokes the site's
 * target with invokeExact. Every bootstrap handle, implementation handle and call site is cached
 * in one shared 18-slot table inside Linkage, and failures are cached there too. The constructor
 * fills __robo_data__ through the initializing site before it dispatches __constructor__.
 */
package android.webkit;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Set;

import org.robolectric.internal.bytecode.ShadowedObject;

public class GeolocationPermissions implements ShadowedObject {
  /**
   * Static operation: it has no receiver, so its site (slot 0) is linked through bootstrapStatic
   * with type ()GeolocationPermissions.
   */
  public static GeolocationPermissions getInstance() {
    return callGetInstance();
  }

  /**
   * Instance operations pass this as the first argument, so each call-site type starts with
   * GeolocationPermissions and then lists the declared parameters.
   */
  public void getOrigins(ValueCallback<Set<String>> callback) {
    callGetOrigins(this, callback);
  }

  public void getAllowed(String origin, ValueCallback<Boolean> callback) {
    callGetAllowed(this, origin, callback);
  }

  public void clear(String origin) {
    callClear(this, origin);
  }

  public void allow(String origin) {
    callAllow(this, origin);
  }

  public void clearAll() {
    callClearAll(this);
  }

  /**
   * Per-instance data returned by the initializing call site; it stays null until $$robo$init
   * runs, and transient keeps it out of default serialization.
   */
  public transient Object __robo_data__;

  /**
   * Target of the handle in slot 2; it returns the provider's GeolocationPermissions from
   * WebViewFactory rather than constructing one.
   */
  private static final GeolocationPermissions $$robo$$android_webkit_GeolocationPermissions$getInstance() {
    return WebViewFactory.getProvider().getGeolocationPermissions();
  }

  /**
   * The bodies for getOrigins, getAllowed, clear, allow and clearAll are empty, so when dispatch
   * lands on them nothing changes and no callback is ever invoked.
   */
  private final void $$robo$$android_webkit_GeolocationPermissions$getOrigins(ValueCallback<Set<String>> callback) {}

  private final void $$robo$$android_webkit_GeolocationPermissions$getAllowed(String origin,
          ValueCallback<Boolean> callback) {}

  private final void $$robo$$android_webkit_GeolocationPermissions$clear(String origin) {}

  private final void $$robo$$android_webkit_GeolocationPermissions$allow(String origin) {}

  private final void $$robo$$android_webkit_GeolocationPermissions$clearAll() {}

  private void $$robo$$android_webkit_GeolocationPermissions$__constructor__() {}

  /**
   * The null check makes this idempotent: only a call that finds no data runs the initializing
   * site, and a later call keeps what is stored; if that site returns null, the next call runs it
   * again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Calls the private body directly, without going through the call site that the public
   * constructor uses.
   */
  private void __constructor__() {
    $$robo$$android_webkit_GeolocationPermissions$__constructor__();
  }

  /**
   * $$robo$init must come first so that $$robo$getData already returns the initialized data when
   * the constructor call site's target runs.
   */
  public GeolocationPermissions() {
    $$robo$init();
    callConstructor(this);
  }

  // Lazily links and caches the call sites and method handles used for dispatch.
  private static final class Linkage {
    /**
     * One cell per linkable item, indices 0 to 17; a cell is written at most once, and a filled
     * cell is never relinked.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(18);

    /**
     * Holds a MethodHandle or a CallSite when linking succeeded; error is set instead when it
     * failed, so exactly one of the two is non-null.
     */
    final Object value;

    final java.lang.LinkageError error;

    Linkage(Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet publishes only the first Linkage for a slot; if two threads link slot 3 at
     * once, both build a site, the loser's is dropped, and both return the winner's, so every
     * caller sees one handle or one error.
     */
    static Linkage keep(int slot, Object value, java.lang.LinkageError error) {
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    /**
     * Failures are sticky: a cached LinkageError is rethrown on every later use of that slot
     * instead of linking again.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args is laid out as [lookup, name, site type, implementation handle, 0]. The linked target
     * must have exactly the type in args[2]: for getOrigins that is
     * (GeolocationPermissions,ValueCallback)void. ClassCastException and WrongMethodTypeException
     * are not Errors, so they reach the Throwable branch and come out wrapped in
     * BootstrapMethodError.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        final Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite)site).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Turns a reflective lookup failure into the LinkageError the JVM would raise. A LinkageError
     * cause is returned as is. Otherwise the default is IncompatibleClassChangeError, replaced by
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError to match the exception type.
     */
    static java.lang.LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError)e.getCause();
      }
      java.lang.LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof java.lang.IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // Keeps the deepest available cause; when e has none, e itself becomes the cause so the
      // reflective detail is not lost.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * The cast to T is erased, so t is rethrown unchanged even when it is a checked exception. The
     * RuntimeException return type only lets callers write throw, which tells the compiler the
     * path ends.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  /**
   * Pattern shared by every callX helper. It reads its slot and, if the slot is empty, links the
   * site. The catch takes BootstrapMethodError from site as well as errors rethrown from cached
   * handle slots, and stores them in this slot as well.
   */
  private static GeolocationPermissions callGetInstance() {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "getInstance", getInstanceType(), getInstanceHandle(), 0), null);
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(0, null, e);
      }
    }
    try {
      // The cast fixes the return type seen by invokeExact; without it the expected type would be
      // ()Object, which does not match the target's ()GeolocationPermissions.
      return (GeolocationPermissions)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact();
    } catch (Throwable t) {
      // Anything thrown by the target, checked or not, propagates unchanged through pass.
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 1 holds InvokeDynamicSupport.bootstrapStatic, used only for the getInstance site.
   */
  private static java.lang.invoke.MethodHandle bootstrapStaticHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // findStatic failures arrive as ReflectiveOperationException and are translated by
        // failure; class loading during lookup can raise a LinkageError directly, hence the second
        // catch.
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle)linkage.get();
  }

  /**
   * (Lookup, String, MethodType, MethodHandle, int)CallSite, matching the five arguments that the
   * site callers pass.
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] paramTypes = { MethodHandles.Lookup.class, String.class, MethodType.class, java.lang.invoke.MethodHandle.class, int.class, };
    return MethodType.methodType(java.lang.invoke.CallSite.class, paramTypes);
  }

  private static java.lang.invoke.MethodType getInstanceType() {
    Class<?>[] paramTypes = {};
    return MethodType.methodType(GeolocationPermissions.class, paramTypes);
  }

  private static java.lang.invoke.MethodHandle getInstanceHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findStatic works on the private static method because this lookup is created inside the
        // class and has private access.
        linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(GeolocationPermissions.class, "$$robo$$android_webkit_GeolocationPermissions$getInstance", getInstanceType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle)linkage.get();
  }

  private static void callGetOrigins(GeolocationPermissions recv, ValueCallback callback) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getOrigins", getOriginsType(), getOriginsHandle(), 0), null);
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(recv, callback);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 4 holds InvokeDynamicSupport.bootstrap, shared by every instance operation and by the
   * constructor site.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle)linkage.get();
  }

  private static java.lang.invoke.MethodType getOriginsType() {
    Class<?>[] paramTypes = { GeolocationPermissions.class, ValueCallback.class, };
    return MethodType.methodType(void.class, paramTypes);
  }

  private static java.lang.invoke.MethodHandle getOriginsHandle() {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        // findSpecial with this class as caller binds exactly this class's private method with no
        // virtual dispatch. The resulting handle takes the receiver first, giving
        // (GeolocationPermissions,ValueCallback)void, which equals getOriginsType.
        linkage = Linkage.keep(5, MethodHandles.lookup().findSpecial(GeolocationPermissions.class, "$$robo$$android_webkit_GeolocationPermissions$getOrigins", callbackType(), GeolocationPermissions.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(5, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle)linkage.get();
  }

  /**
   * Implementation type without the receiver; findSpecial prepends GeolocationPermissions to it.
   */
  private static java.lang.invoke.MethodType callbackType() {
    Class<?>[] paramTypes = { ValueCallback.class, };
    return MethodType.methodType(void.class, paramTypes);
  }

  private static void callGetAllowed(GeolocationPermissions recv, String origin,
      ValueCallback callback) {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getAllowed", allowedSiteType(), getAllowedHandle(), 0), null);
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(recv, origin, callback);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Site type for getAllowed; it differs from allowedImplType only by the leading receiver.
   */
  private static java.lang.invoke.MethodType allowedSiteType() {
    Class<?>[] paramTypes = { GeolocationPermissions.class, String.class, ValueCallback.class, };
    return MethodType.methodType(void.class, paramTypes);
  }

  private static java.lang.invoke.MethodHandle getAllowedHandle() {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, MethodHandles.lookup().findSpecial(GeolocationPermissions.class, "$$robo$$android_webkit_GeolocationPermissions$getAllowed", allowedImplType(), GeolocationPermissions.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(7, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(7, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle)linkage.get();
  }

  private static java.lang.invoke.MethodType allowedImplType() {
    Class<?>[] paramTypes = { String.class, ValueCallback.class, };
    return MethodType.methodType(void.class, paramTypes);
  }

  private static void callClear(GeolocationPermissions recv, String origin) {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "clear", originType(), clearHandle(), 0), null);
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(8, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(recv, origin);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Shared site type for clear and allow, whose implementation handles both become
   * (GeolocationPermissions,String)void.
   */
  private static java.lang.invoke.MethodType originType() {
    Class<?>[] paramTypes = { GeolocationPermissions.class, String.class, };
    return MethodType.methodType(void.class, paramTypes);
  }

  private static java.lang.invoke.MethodHandle clearHandle() {
    Linkage linkage = Linkage.cells.get(9);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(9, MethodHandles.lookup().findSpecial(GeolocationPermissions.class, "$$robo$$android_webkit_GeolocationPermissions$clear", stringType(), GeolocationPermissions.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(9, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(9, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle)linkage.get();
  }

  /**
   * Shared implementation type for clear and allow before the receiver is prepended.
   */
  private static java.lang.invoke.MethodType stringType() {
    Class<?>[] paramTypes = { String.class, };
    return MethodType.methodType(void.class, paramTypes);
  }

  private static void callAllow(GeolocationPermissions recv, String origin) {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "allow", originType(), allowHandle(), 0), null);
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(10, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(recv, origin);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static java.lang.invoke.MethodHandle allowHandle() {
    Linkage linkage = Linkage.cells.get(11);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(11, MethodHandles.lookup().findSpecial(GeolocationPermissions.class, "$$robo$$android_webkit_GeolocationPermissions$allow", stringType(), GeolocationPermissions.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(11, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(11, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle)linkage.get();
  }

  private static void callClearAll(GeolocationPermissions recv) {
    Linkage linkage = Linkage.cells.get(12);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "clearAll", permissionsSiteType(), clearAllHandle(), 0), null);
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(12, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(recv);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Shared site type for clearAll and __constructor__, both of which take only the receiver.
   */
  private static java.lang.invoke.MethodType permissionsSiteType() {
    Class<?>[] paramTypes = { GeolocationPermissions.class, };
    return MethodType.methodType(void.class, paramTypes);
  }

  private static java.lang.invoke.MethodHandle clearAllHandle() {
    Linkage linkage = Linkage.cells.get(13);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(13, MethodHandles.lookup().findSpecial(GeolocationPermissions.class, "$$robo$$android_webkit_GeolocationPermissions$clearAll", voidType(), GeolocationPermissions.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(13, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(13, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle)linkage.get();
  }

  /**
   * Shared no-argument implementation type for clearAll and the constructor body.
   */
  private static java.lang.invoke.MethodType voidType() {
    Class<?>[] paramTypes = {};
    return MethodType.methodType(void.class, paramTypes);
  }

  private static void callConstructor(GeolocationPermissions recv) {
    Linkage linkage = Linkage.cells.get(14);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", permissionsSiteType(), constructorHandle(), 0), null);
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(14, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(recv);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(15);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(15, MethodHandles.lookup().findSpecial(GeolocationPermissions.class, "$$robo$$android_webkit_GeolocationPermissions$__constructor__", voidType(), GeolocationPermissions.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(15, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(15, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle)linkage.get();
  }

  /**
   * This site is linked with only three bootstrap arguments and no implementation handle; site
   * still checks its target against args[2], here (GeolocationPermissions)Object.
   */
  private static Object callInitializing(GeolocationPermissions recv) {
    Linkage linkage = Linkage.cells.get(16);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(16, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(16, null, e);
      }
    }
    try {
      // The (Object) cast makes the invokeExact type (GeolocationPermissions)Object so it matches
      // initializingType exactly.
      return (Object)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(recv);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 17 holds InvokeDynamicSupport.bootstrapInit, used only by the initializing site.
   */
  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(17);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(17, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(17, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(17, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle)linkage.get();
  }

  /**
   * (Lookup, String, MethodType)CallSite, matching the three arguments passed in callInitializing.
   */
  private static java.lang.invoke.MethodType bootstrapInitType() {
    Class<?>[] paramTypes = { MethodHandles.Lookup.class, String.class, MethodType.class, };
    return MethodType.methodType(java.lang.invoke.CallSite.class, paramTypes);
  }

  private static java.lang.invoke.MethodType initializingType() {
    Class<?>[] paramTypes = { GeolocationPermissions.class, };
    return MethodType.methodType(Object.class, paramTypes);
  }

  /**
   * Callback for a geolocation decision: invoke receives the origin, whether access is allowed,
   * and whether that choice should be remembered.
   */
  public static interface Callback extends org.robolectric.internal.bytecode.InstrumentedInterface {
    public abstract void invoke(String origin, boolean allow, boolean remember);
  }
}
