/*
 * Provides the IActivityManager that the Singleton base class obtains through create(), by looking
 * up the binder registered under "activity" in ServiceManager and wrapping it with
 * ActivityManagerNative.asInterface. The constructor and create() are routed through Robolectric
 * call sites. On first use, each static invokeX helper bootstraps a CallSite around a private body
 * method through InvokeDynamicSupport, then calls the site's target with invokeExact. The static
 * Linkage.cells array caches handles, call sites and resolution failures for all instances, one
 * slot each. $$robo$init runs before the constructor call site, so __robo_data__ is set first.
 */
package android.app;

import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Singleton;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n" +
  "1. Using the real class.\n" +
  "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
  "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ActivityManagerNative$1 extends Singleton<IActivityManager> implements ShadowedObject {
  /**
   * Holds the per-instance value from the init call site; $$robo$init only assigns it while it is
   * null.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Calls the body directly; construction itself uses invokeConstructor and its call site instead.
   */
  private void __constructor__() {
    $$robo$$android_app_ActivityManagerNative_1$__constructor__();
  }

  private void $$robo$$android_app_ActivityManagerNative_1$__constructor__() {
    // does not invoke super constructor
  }

  /**
   * Gets the per-instance data first, then runs the constructor site with this as its only
   * argument.
   */
  ActivityManagerNative$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  protected IActivityManager create() {
    // Uses the site cached in cell 3; exceptions from the target reach the caller unchanged
    // through Linkage.rethrow.
    return invokeCreate(this);
  }

  /**
   * Real body reached through createHandle. b is not checked here, so whatever asInterface returns
   * for it, null included, is passed on.
   */
  private final IActivityManager $$robo$$android_app_ActivityManagerNative_1$create() {
    IBinder b = ServiceManager.getService("activity");
    IActivityManager am = ActivityManagerNative.asInterface(b);
    return am;
  }

  /**
   * Overrides the Singleton version. The null check means a repeat call keeps the first value,
   * unless invokeInit returned null.
   */
  @Override
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Caches one resolved handle, call site or LinkageError per slot, and never retries a failure.
   */
  private static final class Linkage {
    /**
     * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor target, 3 create site, 4
     * create target, 5 init site, 6 init bootstrap handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage>
        cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

    final java.lang.Object value;
    final java.lang.LinkageError error;

    Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first stored Linkage wins; a thread that lost the compareAndSet returns the stored one
     * instead of its own.
     */
    static Linkage remember(int index, java.lang.Object value, java.lang.LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    java.lang.Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] is the expected MethodType. A site whose target differs from it is rejected, since
     * the helpers call it with invokeExact. Non-Error throwables are wrapped in
     * BootstrapMethodError.
     */
    static java.lang.Object makeCallSite(java.lang.invoke.MethodHandle bootstrapMethod, java.lang.Object... args) {
      try {
        java.lang.Object maybeCallSite = bootstrapMethod.invokeWithArguments(args);
        if (!(maybeCallSite instanceof java.lang.invoke.CallSite)) {
          throw new java.lang.ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) maybeCallSite).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return maybeCallSite;
      } catch (java.lang.Error err) {
        throw err;
      } catch (java.lang.Throwable thr) {
        throw new java.lang.BootstrapMethodError(thr);
      }
    }

    /**
     * Requires a Lookup as the first of at least two bootstrap parameters, then converts the
     * result through an identity handle of class args[2].
     */
    static java.lang.Object makeConstant(java.lang.invoke.MethodHandle bootstrapMethod, java.lang.Object... args) {
      try {
        if (bootstrapMethod.type().parameterCount() < 2 ||
            bootstrapMethod.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        java.lang.Object result = bootstrapMethod.invokeWithArguments(args);
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(result);
      } catch (java.lang.Error err) {
        throw err;
      } catch (java.lang.Throwable thr) {
        throw new java.lang.BootstrapMethodError(thr);
      }
    }

    /**
     * Turns a reflective failure into the matching LinkageError subclass, defaulting to
     * IncompatibleClassChangeError. An existing LinkageError cause is returned unchanged;
     * otherwise the cause, or the exception itself, is attached.
     */
    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
      if (e.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) e.getCause();
      }
      java.lang.LinkageError result
          = new java.lang.IncompatibleClassChangeError(e.getMessage());
      if (e instanceof java.lang.IllegalAccessException) {
        result = new java.lang.IllegalAccessError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchMethodException) {
        result = new java.lang.NoSuchMethodError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchFieldException) {
        result = new java.lang.NoSuchFieldError(e.getMessage());
      }
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    /**
     * Throws t unchecked and never returns; the return type only lets callers write throw
     * Linkage.rethrow(t).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable t)
        throws T {
      throw (T) t;
    }
  }

  /**
   * Cell 0: builds the constructor site from lookup, name, type, target handle and the int 0,
   * storing any LinkageError so later constructions fail the same way.
   */
  private static void invokeConstructor(ActivityManagerNative$1 self) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(0, Linkage.makeCallSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (java.lang.LinkageError err) {
        linkage = Linkage.remember(0, null, err);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (java.lang.Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  /**
   * Cell 1: the InvokeDynamicSupport.bootstrap handle, shared by the constructor and create sites.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.remember(1, null,  Linkage.failure(e));
      } catch (java.lang.LinkageError err) {
        linkage = Linkage.remember(1, null, err);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    java.lang.Class<?>[] params = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, params);
  }

  private static java.lang.invoke.MethodType constructorType() {
    java.lang.Class<?>[] params = {ActivityManagerNative$1.class};
    return java.lang.invoke.MethodType.methodType(void.class, params);
  }

  /**
   * Cell 2: findSpecial binds the private body without virtual dispatch, and the receiver becomes
   * the handle's first parameter, matching constructorType().
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(2, java.lang.invoke.MethodHandles.lookup().findSpecial(ActivityManagerNative$1.class, "$$robo$$android_app_ActivityManagerNative_1$__constructor__", noArgVoidType(), ActivityManagerNative$1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.remember(2, null,  Linkage.failure(e));
      } catch (java.lang.LinkageError err) {
        linkage = Linkage.remember(2, null, err);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType noArgVoidType() {
    java.lang.Class<?>[] params = {};
    return java.lang.invoke.MethodType.methodType(void.class, params);
  }

  /**
   * Cells 3 and 4: the site target must have exactly the type
   * (ActivityManagerNative$1)IActivityManager from invokeCreateType().
   */
  private static IActivityManager invokeCreate(ActivityManagerNative$1 self) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(3, Linkage.makeCallSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "create", invokeCreateType(), createHandle(), 0), null);
      } catch (java.lang.LinkageError err) {
        linkage = Linkage.remember(3, null, err);
      }
    }
    try {
      return (IActivityManager) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (java.lang.Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static java.lang.invoke.MethodType invokeCreateType() {
    java.lang.Class<?>[] params = {ActivityManagerNative$1.class};
    return java.lang.invoke.MethodType.methodType(IActivityManager.class, params);
  }

  /**
   * The handle gains the receiver, so createMethodType()'s ()IActivityManager becomes the shape of
   * invokeCreateType().
   */
  private static java.lang.invoke.MethodHandle createHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(4, java.lang.invoke.MethodHandles.lookup().findSpecial(ActivityManagerNative$1.class, "$$robo$$android_app_ActivityManagerNative_1$create", createMethodType(), ActivityManagerNative$1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.remember(4, null,  Linkage.failure(e));
      } catch (java.lang.LinkageError err) {
        linkage = Linkage.remember(4, null, err);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType createMethodType() {
    java.lang.Class<?>[] params = {};
    return java.lang.invoke.MethodType.methodType(IActivityManager.class, params);
  }

  /**
   * Cell 5: the init site is bootstrapped with only lookup, the name "initializing" and the type;
   * its target returns the Object kept in __robo_data__.
   */
  private static java.lang.Object invokeInit(ActivityManagerNative$1 self) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(5, Linkage.makeCallSite(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
      } catch (java.lang.LinkageError err) {
        linkage = Linkage.remember(5, null, err);
      }
    }
    try {
      return (java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (java.lang.Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  /**
   * Cell 6: resolves InvokeDynamicSupport.bootstrapInit with the three-parameter signature from
   * bootstrapInitType(), caching any failure.
   */
  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.remember(6, null,  Linkage.failure(e));
      } catch (java.lang.LinkageError err) {
        linkage = Linkage.remember(6, null, err);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType bootstrapInitType() {
    java.lang.Class<?>[] params = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, params);
  }

  private static java.lang.invoke.MethodType initType() {
    java.lang.Class<?>[] params = {ActivityManagerNative$1.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, params);
  }
}
