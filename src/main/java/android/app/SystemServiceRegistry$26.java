/*
 * Supplies the NotificationManager for a ContextImpl. createService runs through a call site that
 * is linked once to the private builder below, which wraps the outer context in a dialog theme and
 * passes the main thread's handler. A new instance is set up in two linked steps: the init call
 * site fills __robo_data__, then a second call site runs the empty constructor body. Seven cached
 * entries live in the shared Linkage.cells array: call sites in slots 0, 3 and 5, bootstrap
 * handles in 1 and 6, and target handles in 2 and 4. Each entry is linked on first use and reused
 * after that, and a failed link is cached as well.
 */
package android.app;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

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
public class SystemServiceRegistry$26 extends SystemServiceRegistry.CachedServiceFetcher<NotificationManager>
    implements ShadowedObject {
  /**
   * Per-instance data returned by the init call site. It is set at most once by $$robo$init, and
   * being transient it is left out of Java serialization.
   */
  public transient Object __robo_data__;

  @Override
  public NotificationManager createService(final ContextImpl ctx) {
    // The result comes from the target that the createService call site is linked to, and that
    // site is linked with the handle in slot 4 to the private builder below.
    return createSite(this, ctx);
  }

  private void $$robo$$android_app_SystemServiceRegistry_26$__constructor__() {}

  private final NotificationManager $$robo$$android_app_SystemServiceRegistry_26$createService(final ContextImpl ctx) {
    // The theme lookup and the wrapper both use the outer context.
    Context context = ctx.getOuterContext();
    // selectSystemTheme gets 0 as the first argument, the app's target SDK version, and four
    // dialog style ids, and returns one theme id. The wrapper applies that theme over the outer
    // context.
    return new NotificationManager(
        new ContextThemeWrapper(
            context, Resources.selectSystemTheme(
                0,
                context.getApplicationInfo().targetSdkVersion,
                com.android.internal.R.style.Theme_Dialog,
                com.android.internal.R.style.Theme_Holo_Dialog,
                com.android.internal.R.style.Theme_DeviceDefault_Dialog,
                com.android.internal.R.style.Theme_DeviceDefault_Light_Dialog)),
        ctx.mMainThread.getHandler());
  }

  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_26$__constructor__();
  }


  /**
   * $$robo$init runs before constructorSite, so __robo_data__ is already set when the linked
   * constructor target executes.
   */
  SystemServiceRegistry$26() {
    $$robo$init();
    constructorSite(this);
  }

  @Override
  protected void $$robo$init() {
    // The null check keeps the first data object if $$robo$init is reached again for the same
    // instance.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructorSite(final SystemServiceRegistry$26 instance) {
    // Slot 0 caches the constructor call site. On first use it is bootstrapped with the name
    // __constructor__, the type (SystemServiceRegistry$26)void and the handle from slot 2.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
                null);
      } catch (LinkageError e) {
        // A failed link is stored too, so every later construction rethrows the same LinkageError
        // from linked.get() and does not retry.
        linked = Linkage.keep(0, null, e);
      }
    }
    // invokeExact requires the call's static type to equal the target type exactly, here
    // (SystemServiceRegistry$26)void, and Linkage.site has already checked this.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 holds the InvokeDynamicSupport.bootstrap handle that both the constructor site and
    // the createService site use. findStatic succeeds only if the method's type matches
    // bootstrapType exactly.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap",
                        bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        // A reflective lookup failure is turned into the matching LinkageError, so it can be
        // cached and rethrown just like the branch below.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorSiteType() {
    return MethodType.methodType(void.class, new Class<?>[] {SystemServiceRegistry$26.class});
  }

  private static MethodHandle constructorHandle() {
    // findSpecial with this class as caller binds the private body directly, with no virtual
    // dispatch. The handle gains the receiver as its first parameter and becomes
    // (SystemServiceRegistry$26)void.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(SystemServiceRegistry$26.class, "$$robo$$android_app_SystemServiceRegistry_26$__constructor__", noArgVoidType(),
                        SystemServiceRegistry$26.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgVoidType() {
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  private static NotificationManager createSite(final SystemServiceRegistry$26 instance, final ContextImpl ctx) {
    // Slot 3 caches the createService call site, which is bootstrapped with the shared handle from
    // slot 1 and the target from slot 4.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(), MethodHandles.lookup(), "createService", createSiteType(), createHandle(), 0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // The cast to NotificationManager is part of the exact invocation type, so it has to match
      // the return type in createSiteType.
      return (NotificationManager) ((CallSite) linked.get()).getTarget().invokeExact(instance, ctx);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createSiteType() {
    return MethodType.methodType(
        NotificationManager.class,
        new Class<?>[] {SystemServiceRegistry$26.class, ContextImpl.class});
  }

  private static MethodHandle createHandle() {
    // The type (ContextImpl)NotificationManager plus the receiver that findSpecial adds gives
    // (SystemServiceRegistry$26, ContextImpl)NotificationManager. This equals createSiteType,
    // which is the type Linkage.site compares against.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(SystemServiceRegistry$26.class, "$$robo$$android_app_SystemServiceRegistry_26$createService", createHandleType(),
                        SystemServiceRegistry$26.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createHandleType() {
    return MethodType.methodType(
        NotificationManager.class,
        new Class<?>[] {ContextImpl.class});
  }

  private static Object initSite(final SystemServiceRegistry$26 instance) {
    // Slot 5 uses a different bootstrap, bootstrapInit from slot 6. It receives only the lookup,
    // the name "initializing" and the type, with no target handle.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.site(
                    initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] {SystemServiceRegistry$26.class});
  }

  private static final class Linkage {
    /**
     * One slot per cached entry, indexed 0 to 6. A slot stays null until it is first linked and
     * does not change afterwards, because keep writes only into a null slot.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * When threads race, compareAndSet lets the first writer win. A losing thread drops its own
     * result and returns the stored one, so every caller of a slot shares one handle or one error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The arguments follow the bootstrap's parameter order (lookup, name, type, then extras), so
     * args[2] is the expected call type. A result that is not a CallSite, or a target of another
     * type, throws inside the try block. That exception, like any other non-Error throwable, ends
     * up wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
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
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective lookup exception to the LinkageError for the same problem. For example,
     * NoSuchMethodException from findSpecial becomes NoSuchMethodError with the same message,
     * IllegalAccessException becomes IllegalAccessError, and anything else becomes
     * IncompatibleClassChangeError. A wrapped LinkageError is returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      // The new error's cause is the underlying cause, or the reflective exception itself when it
      // has no cause.
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    /**
     * The unchecked cast to T lets any Throwable escape, checked ones included, without a throws
     * clause. The RuntimeException return type is never produced; it only lets callers write throw
     * pass(t).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
