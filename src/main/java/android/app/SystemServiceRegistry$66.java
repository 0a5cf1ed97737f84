/*
 * Supplies the cached service fetcher whose createService builds an AppWidgetManager from the
 * binder registered under Context.APPWIDGET_SERVICE. The constructor and createService do not run
 * their bodies directly. Each goes through a call site that is linked on first use by asking
 * InvokeDynamicSupport.bootstrap for a CallSite, given a handle to the matching private $$robo$$
 * method, and then invokes that site's target. The nested Linkage class keeps every handle, call
 * site and linkage error in seven static atomic slots, so the first stored result is reused and a
 * failure is rethrown on each later call.
 */
package android.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import com.android.internal.appwidget.IAppWidgetService;
import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$66
    extends SystemServiceRegistry
        .CachedServiceFetcher<AppWidgetManager> implements ShadowedObject {
  /**
   * Set once per instance from the initializing call site and returned by $$robo$getData;
   * transient, so Java serialization leaves it out.
   */
  public transient java.lang.Object __robo_data__;

  private void $$robo$$android_app_SystemServiceRegistry_66$__constructor__() {
  }

  /**
   * Target body for the createService call site: it looks up the widget binder by name and wraps
   * it in the service interface for a new manager bound to ctx.
   */
  private final AppWidgetManager $$robo$$android_app_SystemServiceRegistry_66$createService(ContextImpl ctx) {
    final IBinder b = ServiceManager.getService(Context.APPWIDGET_SERVICE);
    return new AppWidgetManager(ctx, IAppWidgetService.Stub.asInterface(b));
  }

  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_66$__constructor__();
  }

  /**
   * $$robo$init runs before constructSite, so __robo_data__ is already set when the constructor
   * call site's target is invoked.
   */
  SystemServiceRegistry$66() {
    $$robo$init();
    constructSite(this);
  }

  /**
   * The result is whatever the linked createService call site's target returns for this instance
   * and impl, not this method's own lookup.
   */
  @Override
  public AppWidgetManager createService(ContextImpl impl) {
    return createServiceSite(this, impl);
  }

  @Override
  protected void $$robo$init() {
    // The null check means a repeated call keeps the first data object instead of running
    // initSite's target again.
    if (__robo_data__ == null) {
      this.__robo_data__ = initSite(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Fills slot 0 with a call site named __constructor__ of type (SystemServiceRegistry$66)void,
   * bootstrapped with the constructor-body handle and the int 0, then invokes its target on self.
   */
  private static void constructSite(SystemServiceRegistry$66 self) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(),
                MethodHandles.lookup(), "__constructor__", constructorType(),
                constructorHandle(), 0), null);
      } catch (LinkageError e) {
        // The error is stored rather than thrown here; linked.get() below rethrows it now and on
        // every later construction.
        linked = Linkage.keep(0, null, e);
      }
    }

    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable $) {
      // pass rethrows any Throwable unchanged, checked ones included; the throw tells the compiler
      // this path ends.
      throw Linkage.<RuntimeException>pass($);
    }
  }

  /**
   * Caches in slot 1 the static bootstrap method typed (Lookup, String, MethodType, MethodHandle,
   * int)CallSite; it is shared by the constructor and createService sites. A reflective failure is
   * turned into a LinkageError first, so it can be stored.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class, "bootstrap",
                    bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?> $types[] = new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class
    };
    return MethodType.methodType(CallSite.class, $types);
  }

  private static MethodType constructorType() {
    Class<?> $types[] = new Class<?>[] {
        SystemServiceRegistry$66.class
    };
    return MethodType.methodType(void.class, $types);
  }

  /**
   * findSpecial with this class as caller adds the receiver, so the no-arg body's handle has type
   * (SystemServiceRegistry$66)void, matching constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(SystemServiceRegistry$66.class,
                    "$$robo$$android_app_SystemServiceRegistry_66$__constructor__",
                    noArgsType(), SystemServiceRegistry$66.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsType() {
    Class<?> $types[] = new Class<?>[] {};
    return MethodType.methodType(void.class, $types);
  }

  /**
   * Uses slots 3 and 4 in the same pattern as constructSite, for a site typed
   * (SystemServiceRegistry$66, ContextImpl)AppWidgetManager.
   */
  private static AppWidgetManager createServiceSite(
      SystemServiceRegistry$66 self, ContextImpl ctx) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(),
                MethodHandles.lookup(), "createService",
                createServiceSiteType(), createServiceHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }

    try {
      // The cast makes the symbolic type of invokeExact end in AppWidgetManager, matching the
      // target exactly; any mismatch would throw WrongMethodTypeException.
      AppWidgetManager $$result$$ = (AppWidgetManager) ((CallSite) linked.get()).getTarget()
          .invokeExact(self, ctx);
      return $$result$$;
    } catch (Throwable $) {
      throw Linkage.<RuntimeException>pass($);
    }
  }

  private static MethodType createServiceSiteType() {
    Class<?> $types[] = new Class<?>[] {
        SystemServiceRegistry$66.class,
        ContextImpl.class
    };
    return MethodType.methodType(
        AppWidgetManager.class, $types);
  }

  private static MethodHandle createServiceHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(SystemServiceRegistry$66.class,
                    "$$robo$$android_app_SystemServiceRegistry_66$createService",
                    createServiceType(), SystemServiceRegistry$66.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createServiceType() {
    Class<?> $types[] = new Class<?>[] {
        ContextImpl.class
    };
    return MethodType.methodType(
        AppWidgetManager.class, $types);
  }

  /**
   * Links slot 5 through bootstrapInit, which gets only lookup, the name initializing and
   * (SystemServiceRegistry$66)Object; the target's return value becomes __robo_data__.
   */
  private static java.lang.Object initSite(SystemServiceRegistry$66 self) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(initBootstrapHandle(),
                MethodHandles.lookup(), "initializing",
                initType()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }

    try {
      java.lang.Object $$result$$ = (java.lang.Object) ((CallSite) linked.get()).getTarget()
          .invokeExact(self);
      return $$result$$;
    } catch (Throwable $) {
      throw Linkage.<RuntimeException>pass($);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                    initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?> $types[] = new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class
    };
    return MethodType.methodType(
        CallSite.class, $types);
  }

  private static MethodType initType() {
    Class<?> $types[] = new Class<?>[] {
        SystemServiceRegistry$66.class
    };
    return MethodType.methodType(
        java.lang.Object.class, $types);
  }

  private static final class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 createService site, 4
     * createService handle, 5 init site, 6 init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object v;
    final LinkageError e;

    Linkage(Object v, LinkageError e) {
      this.v = v;
      this.e = e;
    }

    /**
     * compareAndSet lets only the first writer fill a slot; a thread that loses a race drops its
     * own result and returns the stored one, so every caller sees the same value or error.
     */
    static Linkage keep(int index, Object v, LinkageError e) {
      cells.compareAndSet(index, null, new Linkage(v, e));
      return cells.get(index);
    }

    Object get() {
      if (e != null) {
        throw e;
      } else {
        return v;
      }
    }

    /**
     * Invokes the bootstrap with args laid out as lookup, name, type and extras. It requires a
     * CallSite whose target type equals args[2]. For createService, args[2] is
     * (SystemServiceRegistry$66, ContextImpl)AppWidgetManager.
     */
    static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... args) {
      try {
        java.lang.Object v = bootstrap.invokeWithArguments(args);
        if (!(v instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) v).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return v;
      } catch (Error $) {
        throw $;
      } catch (Throwable $) {
        throw new BootstrapMethodError($);
      }
    }

    /**
     * Rejects a bootstrap that has fewer than two parameters or no leading Lookup, then casts its
     * result through an identity handle for the Class in args[2].
     */
    static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles
            .identity((java.lang.Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error $) {
        throw $;
      } catch (Throwable $) {
        throw new BootstrapMethodError($);
      }
    }

    /**
     * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
     * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
     * IncompatibleClassChangeError; a LinkageError cause is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        failure = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(e.getMessage());
      }
      // The cause is the original cause when one exists, otherwise the exception itself.
      failure.initCause(e.getCause() == null ? e : e.getCause());
      return failure;
    }

    /**
     * T is inferred as RuntimeException at each call and the cast is erased, so any Throwable
     * escapes without being declared.
     */
    static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable e) throws T {
      throw (T) e;
    }
  }
}
