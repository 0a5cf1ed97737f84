/*
 * Supplies a cached service fetcher that builds a UsageStatsManager from a ContextImpl, routing
 * construction and service creation through method handles that Robolectric's InvokeDynamicSupport
 * binds. Creating an instance first fills __robo_data__ from the "initializing" call site and then
 * dispatches the empty constructor body through the "__constructor__" site. createService calls
 * the "createService" site, whose bootstrap receives a findSpecial handle to the private method
 * that looks up the system binder and wraps it. The nested CallLinkage keeps seven static slots,
 * one per call site or handle, each holding the linked value or the LinkageError met while
 * linking, so the first stored outcome is reused by all instances.
 */
package android.app;

import android.app.usage.IUsageStatsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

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
 * Returns the {@link UsageStatsManager}.
 */
@DoNotMock(value = "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$61
    extends SystemServiceRegistry.CachedServiceFetcher<UsageStatsManager>
    implements ShadowedObject {
  /**
   * Filled at most once per instance by $$robo$init, from the object the init call site returns,
   * and exposed through $$robo$getData.
   */
  public transient Object __robo_data__;
  private void $$robo$$android_app_SystemServiceRegistry_61$__constructor__() {
  }
  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_61$__constructor__();
  }
  /**
   * Init must come first, so the instance data exists before the constructor body is dispatched
   * through its call site.
   */
  SystemServiceRegistry$61() {
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Returns whatever the target bound to the "createService" site produces, which need not be the
   * private method below.
   */
  @Override
  public UsageStatsManager createService(ContextImpl ctx) {
    return invokeCreateService(this, ctx);
  }
  /**
   * Looks up the binder registered under Context.USAGE_STATS_SERVICE, turns it into an
   * IUsageStatsManager proxy with Stub.asInterface, and builds the manager on
   * ctx.getOuterContext() rather than on ctx itself.
   */
  private final
  UsageStatsManager $$robo$$android_app_SystemServiceRegistry_61$createService(ContextImpl ctx) {
    IBinder b = ServiceManager.getService(Context.USAGE_STATS_SERVICE);
    IUsageStatsManager service = IUsageStatsManager.Stub.asInterface(b);
    return new UsageStatsManager(ctx.getOuterContext(), service);
  }
  /**
   * Skips the init call once data is set, so repeated calls keep the first object.
   */
  @Override
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }
  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }
  /**
   * Slot 0 caches the call site, bootstrapped with this lookup, the name "__constructor__", the
   * type (SystemServiceRegistry$61)void, the handle to the empty body and 0. A LinkageError raised
   * while linking is cached in place of the site and rethrown on every later call.
   */
  private static void invokeConstructor(SystemServiceRegistry$61 instance) {
    CallSite callSite = null;
    CallLinkage cl = CallLinkage.cells.get(0);
    if (cl == null) {
      LinkageError linkageError = null;
      try {
        callSite = (CallSite) CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
      } catch (LinkageError e) {
        linkageError = e;
      }
      cl = CallLinkage.keep(0, callSite, linkageError);
    }
    try {
      ((CallSite) cl.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      // Rethrows t as it is, checked or unchecked; pass never returns, so this throw statement is
      // never reached.
      throw CallLinkage.pass(t);
    }
  }
  /**
   * Slot 1 caches the static handle to InvokeDynamicSupport.bootstrap, which the constructor and
   * createService sites share; ReflectiveOperationExceptions from the lookup are mapped to
   * LinkageErrors by failure.
   */
  private static MethodHandle bootstrapHandle() {
    MethodHandle result = null;
    CallLinkage cl = CallLinkage.cells.get(1);
    if (cl == null) {
      LinkageError linkageError = null;
      try {
        result = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
      } catch (ReflectiveOperationException e) {
        linkageError = CallLinkage.failure(e);
      } catch (LinkageError e) {
        linkageError = e;
      }
      cl = CallLinkage.keep(1, result, linkageError);
    }
    return (MethodHandle) cl.get();
  }
  /**
   * Lookup, name, site type, target handle and an int flag, matching the bootstrap method's
   * parameters.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
  }
  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class[] { SystemServiceRegistry$61.class });
  }
  /**
   * Slot 2: findSpecial called with this class as the caller gives a non-virtual handle to the
   * private body. Because the receiver is added as the first parameter, the handle type
   * (SystemServiceRegistry$61)void matches constructorType.
   */
  private static MethodHandle constructorHandle() {
    MethodHandle result = null;
    CallLinkage cl = CallLinkage.cells.get(2);
    if (cl == null) {
      LinkageError linkageError = null;
      try {
        result = MethodHandles.lookup().findSpecial(SystemServiceRegistry$61.class, "$$robo$$android_app_SystemServiceRegistry_61$__constructor__", noArgVoidType(), SystemServiceRegistry$61.class);
      } catch (ReflectiveOperationException e) {
        linkageError = CallLinkage.failure(e);
      } catch (LinkageError e) {
        linkageError = e;
      }
      cl = CallLinkage.keep(2, result, linkageError);
    }
    return (MethodHandle) cl.get();
  }
  private static MethodType noArgVoidType() {
    return MethodType.methodType(void.class, new Class[] {});
  }
  /**
   * Slots 3 and 4, in the same pattern as the constructor path. The cast makes the invokeExact
   * call type (SystemServiceRegistry$61, ContextImpl)UsageStatsManager, which equals the site
   * type; a different symbolic return type would fail the exact type check.
   */
  private static UsageStatsManager invokeCreateService(SystemServiceRegistry$61 instance, ContextImpl ctx) {
    CallSite callSite = null;
    CallLinkage cl = CallLinkage.cells.get(3);
    if (cl == null) {
      LinkageError linkageError = null;
      try {
        callSite = (CallSite) CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0);
      } catch (LinkageError e) {
        linkageError = e;
      }
      cl = CallLinkage.keep(3, callSite, linkageError);
    }
    try {
      return (UsageStatsManager) ((CallSite) cl.get()).getTarget().invokeExact(instance, ctx);
    } catch (Throwable t) {
      throw CallLinkage.pass(t);
    }
  }
  private static MethodType createServiceSiteType() {
    return MethodType.methodType(UsageStatsManager.class, new Class[] { SystemServiceRegistry$61.class, ContextImpl.class });
  }
  /**
   * Slot 4: the leading receiver added by findSpecial turns (ContextImpl)UsageStatsManager into
   * (SystemServiceRegistry$61, ContextImpl)UsageStatsManager, which site checks against
   * createServiceSiteType.
   */
  private static MethodHandle createServiceHandle() {
    MethodHandle result = null;
    CallLinkage cl = CallLinkage.cells.get(4);
    if (cl == null) {
      LinkageError linkageError = null;
      try {
        result = MethodHandles.lookup().findSpecial(SystemServiceRegistry$61.class, "$$robo$$android_app_SystemServiceRegistry_61$createService", createServiceType(), SystemServiceRegistry$61.class);
      } catch (ReflectiveOperationException e) {
        linkageError = CallLinkage.failure(e);
      } catch (LinkageError e) {
        linkageError = e;
      }
      cl = CallLinkage.keep(4, result, linkageError);
    }
    return (MethodHandle) cl.get();
  }
  private static MethodType createServiceType() {
    return MethodType.methodType(UsageStatsManager.class, new Class[] { ContextImpl.class });
  }
  /**
   * Slots 5 and 6: the init site is bootstrapped through bootstrapInit with only lookup, name and
   * type; its result becomes __robo_data__.
   */
  private static Object invokeInit(SystemServiceRegistry$61 instance) {
    CallSite callSite = null;
    CallLinkage cl = CallLinkage.cells.get(5);
    if (cl == null) {
      LinkageError linkageError = null;
      try {
        callSite = (CallSite) CallLinkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType());
      } catch (LinkageError e) {
        linkageError = e;
      }
      cl = CallLinkage.keep(5, callSite, linkageError);
    }
    try {
      return (Object) ((CallSite) cl.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw CallLinkage.pass(t);
    }
  }
  private static MethodHandle initBootstrapHandle() {
    MethodHandle result = null;
    CallLinkage cl = CallLinkage.cells.get(6);
    if (cl == null) {
      LinkageError linkageError = null;
      try {
        result = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
      } catch (ReflectiveOperationException e) {
        linkageError = CallLinkage.failure(e);
      } catch (LinkageError e) {
        linkageError = e;
      }
      cl = CallLinkage.keep(6, result, linkageError);
    }
    return (MethodHandle) cl.get();
  }
  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class[] { SystemServiceRegistry$61.class });
  }
  /**
   * Immutable result of one linking attempt: either the linked handle or call site, or the
   * LinkageError raised.
   */
  private static final class CallLinkage {
    /**
     * Indices 0 to 6: constructor site, bootstrap handle, constructor handle, createService site,
     * createService handle, init site, init bootstrap handle.
     */
    static final AtomicReferenceArray<CallLinkage> cells;

    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only fills an empty slot, so when threads race, each returns the entry stored
     * first and its own result may be discarded.
     */
    static CallLinkage keep(int i, Object result, LinkageError linkageError) {
      cells.compareAndSet(i, null, new CallLinkage(result, linkageError));
      return cells.get(i);
    }

    /**
     * A cached error is thrown again on each call, so a link that failed once is never retried.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * args[2] is the expected site type. A result that is not a CallSite, or whose target type
     * differs, is rejected, and the exception is wrapped in BootstrapMethodError; Errors from the
     * bootstrap propagate unwrapped. For example, a target typed (SystemServiceRegistry$61)Object
     * for the createService site fails the check.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError already present as the cause is returned directly. Otherwise the failure is
     * mapped by type to IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
     * IncompatibleClassChangeError for anything else, keeping the original cause.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError toThrow = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        toThrow = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        toThrow = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        toThrow = new NoSuchFieldError(cause.getMessage());
      }
      toThrow.initCause(cause.getCause() == null ? cause : cause.getCause());
      return toThrow;
    }

    /**
     * The unchecked cast to T lets the original throwable escape unchanged, even a checked
     * exception that the caller's signature does not declare.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
    static {
      cells = new AtomicReferenceArray(7);
    }
  }
}
