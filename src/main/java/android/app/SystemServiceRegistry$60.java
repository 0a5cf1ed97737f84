/*
 * Supplies a cached service fetcher that builds a NetworkScoreManager from a ContextImpl, routing
 * both construction and service creation through method handles that Robolectric's
 * InvokeDynamicSupport binds. The constructor first runs $$robo$init, which stores the object
 * returned by the "initializing" call site in __robo_data__, and then dispatches the empty
 * constructor body through the "__constructor__" call site. createService goes through the
 * "createService" call site, whose target comes from bootstrapping with a findSpecial handle to
 * the private method that does the real construction. CallLinkage holds seven slots shared by all
 * instances, each caching a looked-up handle or call site, or the LinkageError hit while getting
 * it, so the first stored outcome is reused afterwards.
 */
package android.app;

import android.net.NetworkScoreManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(value = "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$60
        extends SystemServiceRegistry.CachedServiceFetcher<NetworkScoreManager>
        implements ShadowedObject {
  /**
   * Holds the object returned by the init call site and is handed out by $$robo$getData;
   * $$robo$init writes it only while it is still null.
   */
  public transient Object __robo_data__;
  private void $$robo$$android_app_SystemServiceRegistry_60$__constructor__() {
  }
  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_60$__constructor__();
  }
  /**
   * $$robo$init runs before the constructor call site, so __robo_data__ is already set when the
   * body target is dispatched.
   */
  SystemServiceRegistry$60() {
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Never builds the manager directly: the target that InvokeDynamicSupport.bootstrap chose for
   * the "createService" site decides what is returned.
   */
  @Override
  public NetworkScoreManager createService(ContextImpl ctx) {
    return invokeCreateService(this, ctx);
  }
  /**
   * Reached through the handle from createServiceHandle; it wraps the given context in a new
   * NetworkScoreManager.
   */
  private final
  NetworkScoreManager $$robo$$android_app_SystemServiceRegistry_60$createService(ContextImpl ctx) {
    return new NetworkScoreManager(ctx);
  }
  /**
   * The null check keeps the first data object, so a later call leaves it unchanged.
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
   * Slot 0 caches the call site. On first use it bootstraps with this lookup, the name
   * "__constructor__", the type (SystemServiceRegistry$60)void, the target handle and 0. If
   * linking throws a LinkageError, that error is stored instead, so every later call rethrows the
   * same error.
   */
  private static void invokeConstructor(SystemServiceRegistry$60 instance) {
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
      // pass always throws t itself, checked or not, without wrapping, so this throw statement is
      // never reached.
      throw CallLinkage.pass(t);
    }
  }
  /**
   * Slot 1 caches a static handle to InvokeDynamicSupport.bootstrap, which both the constructor
   * site and the createService site use; reflective lookup failures are turned into LinkageErrors
   * by failure.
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
   * Matches the bootstrap signature: caller lookup, site name, site type, target handle and an int
   * flag.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
  }
  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class[] { SystemServiceRegistry$60.class });
  }
  /**
   * Slot 2: findSpecial with this class as the caller gives a non-virtual handle to the private
   * empty body, and the receiver becomes its leading parameter, so its type is
   * (SystemServiceRegistry$60)void.
   */
  private static MethodHandle constructorHandle() {
    MethodHandle result = null;
    CallLinkage cl = CallLinkage.cells.get(2);
    if (cl == null) {
      LinkageError linkageError = null;
      try {
        result = MethodHandles.lookup().findSpecial(SystemServiceRegistry$60.class, "$$robo$$android_app_SystemServiceRegistry_60$__constructor__", noArgVoidType(), SystemServiceRegistry$60.class);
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
   * Uses slots 3 and 4 in the same way as the constructor path. The cast fixes the symbolic return
   * type of invokeExact to NetworkScoreManager, so the call type equals createServiceSiteType;
   * without it the exact type check would fail at run time.
   */
  private static NetworkScoreManager invokeCreateService(SystemServiceRegistry$60 instance, ContextImpl ctx) {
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
      return (NetworkScoreManager) ((CallSite) cl.get()).getTarget().invokeExact(instance, ctx);
    } catch (Throwable t) {
      throw CallLinkage.pass(t);
    }
  }
  private static MethodType createServiceSiteType() {
    return MethodType.methodType(NetworkScoreManager.class, new Class[] { SystemServiceRegistry$60.class, ContextImpl.class });
  }
  /**
   * findSpecial prepends the receiver, so createServiceType (ContextImpl)NetworkScoreManager
   * yields a handle of type (SystemServiceRegistry$60, ContextImpl)NetworkScoreManager, the same
   * type the site is checked against.
   */
  private static MethodHandle createServiceHandle() {
    MethodHandle result = null;
    CallLinkage cl = CallLinkage.cells.get(4);
    if (cl == null) {
      LinkageError linkageError = null;
      try {
        result = MethodHandles.lookup().findSpecial(SystemServiceRegistry$60.class, "$$robo$$android_app_SystemServiceRegistry_60$createService", createServiceType(), SystemServiceRegistry$60.class);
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
    return MethodType.methodType(NetworkScoreManager.class, new Class[] { ContextImpl.class });
  }
  /**
   * Slots 5 and 6: bootstrapInit takes only lookup, name and type, with no target handle; the
   * returned object is what $$robo$init stores.
   */
  private static Object invokeInit(SystemServiceRegistry$60 instance) {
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
    return MethodType.methodType(Object.class, new Class[] { SystemServiceRegistry$60.class });
  }
  /**
   * Immutable pair of a linked value and the error from linking it; at most one of the two is
   * meaningful.
   */
  private static final class CallLinkage {
    /**
     * Slot indices: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 createService
     * site, 4 createService handle, 5 init site, 6 init bootstrap handle.
     */
    static final AtomicReferenceArray<CallLinkage> cells;

    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet fills only an empty slot, so when two threads link at once, both return the
     * entry that was stored first and the later result is dropped.
     */
    static CallLinkage keep(int i, Object result, LinkageError linkageError) {
      cells.compareAndSet(i, null, new CallLinkage(result, linkageError));
      return cells.get(i);
    }

    /**
     * A stored error is thrown on every call, so a failed link keeps failing the same way and is
     * not retried.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * args[2] is the site type the caller passed. The bootstrap must return a CallSite whose
     * target has exactly that type; otherwise a ClassCastException or WrongMethodTypeException is
     * raised and wrapped in BootstrapMethodError, while Errors pass through unwrapped. For
     * example, a createService target typed (SystemServiceRegistry$60)NetworkScoreManager would be
     * rejected.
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
     * If the reflective exception already wraps a LinkageError, that error is returned as is.
     * Otherwise access, missing method and missing field failures become the matching Error, any
     * other failure becomes IncompatibleClassChangeError, and the cause is kept.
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
     * The cast to T is unchecked, so t is thrown unchanged, and callers can rethrow checked
     * throwables without declaring them.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
    static {
      cells = new AtomicReferenceArray(7);
    }
  }
}
