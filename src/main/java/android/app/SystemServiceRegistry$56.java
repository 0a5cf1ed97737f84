/*
 * Builds a MediaSessionManager for a ContextImpl, with the constructor and createService each
 * dispatched through a call site that InvokeDynamicSupport bootstraps on first use. Linked sites,
 * bootstrap handles and target handles live in the static Linkage.cells slots, which every
 * instance shares. Construction runs the "initializing" site to fill __robo_data__ and then the
 * "__constructor__" site. A slot that failed to link keeps its error and rethrows it on each later
 * use.
 */
package android.app;

import android.media.session.MediaSessionManager;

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
 * Implements ShadowedObject; $$robo$getData exposes the per-instance object from $$robo$init.
 */
@DoNotMock(value = "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$56 extends SystemServiceRegistry.CachedServiceFetcher<MediaSessionManager> implements ShadowedObject {
  /**
   * Set by $$robo$init from the "initializing" site and null before that.
   */
  public transient Object __robo_data__;

  /**
   * Empty body used as the target handle of the "__constructor__" site through constructorHandle.
   */
  private void $$robo$$android_app_SystemServiceRegistry_56$__constructor__() {
  }

  /**
   * Creation body reached through the slot 4 handle; each call that arrives here constructs a new
   * MediaSessionManager from the context.
   */
  private final MediaSessionManager $$robo$$android_app_SystemServiceRegistry_56$createService(ContextImpl context) {
    return new MediaSessionManager(context);
  }

  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_56$__constructor__();
  }

  /**
   * The init step comes before constructorSite, so the data object exists before the constructor
   * site is invoked.
   */
  SystemServiceRegistry$56() {
    this.$$robo$init();
    constructorSite(this);
  }

  /**
   * Routes creation through the "createService" call site; exceptions from creating the manager
   * reach the caller unwrapped.
   */
  public MediaSessionManager createService(ContextImpl context) {
    return invokeCreateService(this, context);
  }

  /**
   * Does nothing once initSite has stored a non-null value.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Links slot 0 on first use, handing the bootstrap the lookup, "__constructor__", the
   * (SystemServiceRegistry$56)void type, the slot 2 handle and a final int 0. It then invokes the
   * site's target with the new instance.
   */
  private static void constructorSite(SystemServiceRegistry$56 fetcher) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // The failure is stored in slot 0, so later constructions rethrow it rather than link
        // again.
        linkage = Linkage.keep(0, null, error);
      }
    }
    // invokeExact demands the exact site shape: one SystemServiceRegistry$56 argument and no
    // result.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(fetcher);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(1, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class,
        new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
            Integer.TYPE});
  }

  private static MethodType constructorType() {
    return MethodType.methodType(Void.TYPE, new Class[]{SystemServiceRegistry$56.class});
  }

  /**
   * findSpecial with this class as caller calls the private method directly and prepends the
   * receiver. The ()void type becomes (SystemServiceRegistry$56)void, matching constructorType as
   * Linkage.site requires.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(SystemServiceRegistry$56.class,
                "$$robo$$android_app_SystemServiceRegistry_56$__constructor__", noArgVoidType(),
                SystemServiceRegistry$56.class), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(2, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgVoidType() {
    return MethodType.methodType(Void.TYPE, new Class[0]);
  }

  /**
   * Same lazy pattern on slot 3 with the slot 4 handle. The result cast is part of the exact shape
   * (SystemServiceRegistry$56, ContextImpl)MediaSessionManager.
   */
  private static MediaSessionManager invokeCreateService(SystemServiceRegistry$56 fetcher, ContextImpl context) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      return (MediaSessionManager) ((CallSite) linkage.get()).getTarget().invokeExact(fetcher, context);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType createServiceSiteType() {
    return MethodType.methodType(MediaSessionManager.class,
        new Class[]{SystemServiceRegistry$56.class, ContextImpl.class});
  }

  /**
   * With the receiver prepended, (ContextImpl)MediaSessionManager becomes the
   * createServiceSiteType shape.
   */
  private static MethodHandle createServiceHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(SystemServiceRegistry$56.class,
                "$$robo$$android_app_SystemServiceRegistry_56$createService", createServiceType(),
                SystemServiceRegistry$56.class), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(4, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createServiceType() {
    return MethodType.methodType(MediaSessionManager.class, new Class[]{ContextImpl.class});
  }

  /**
   * Links slot 5 through bootstrapInit with only the lookup, "initializing" and the site type,
   * with no target handle; its result fills __robo_data__.
   */
  private static Object initSite(SystemServiceRegistry$56 fetcher) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5,
            Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(fetcher);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(6, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType
        .methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class[]{SystemServiceRegistry$56.class});
  }

  // Caches each linked call site or handle, or the error from linking it, in a fixed slot.
  private static final class Linkage {
    final Object value;

    final LinkageError error;

    /**
     * Seven slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 createService site, 4
     * its handle, 5 init site, 6 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only an empty slot is filled, so in a race the first entry stored wins. Callers get that
     * stored entry even if it differs from theirs, and no entry is ever overwritten.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Expects the lookup, name and MethodType at arguments[0..2] and accepts only a CallSite whose
     * target type equals arguments[2]. Errors propagate as they are; other throwables, including
     * the ClassCastException raised here, are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Rejects a bootstrap with fewer than two parameters or without a leading Lookup. It then
     * converts the bootstrap's result to the class in arguments[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2)
            || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Example: an IllegalAccessException with no cause becomes an IllegalAccessError whose cause
     * is that exception. A cause that is already a LinkageError is returned directly, and
     * unmatched kinds give IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if ((exception.getCause() instanceof LinkageError)) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if ((exception instanceof IllegalAccessException)) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if ((exception instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if ((exception instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      error.initCause(
          exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // T is erased, so this cast performs no check and the throwable escapes unchanged; the
      // RuntimeException return type lets callers write throw pass(...).
      throw (T) thrown;
    }
  }
}
