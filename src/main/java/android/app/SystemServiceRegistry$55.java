/*
 * Builds a ConsumerIrManager for each ContextImpl, but both the constructor and createService run
 * through call sites that Robolectric's InvokeDynamicSupport links at runtime. Each call site is
 * resolved on first use and stored in a static Linkage slot shared by every instance. After that,
 * the site's target is invoked; it was linked with the private $$robo$$ method as its target
 * handle. The constructor fills __robo_data__ through the "initializing" site before it runs the
 * constructor site. A linking failure is cached in the same way, so that slot rethrows one error
 * from then on.
 */
package android.app;

import android.hardware.ConsumerIrManager;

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
 * Implements ShadowedObject through $$robo$getData, which returns the object that $$robo$init
 * stored for this instance.
 */
@DoNotMock(value = "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$55 extends SystemServiceRegistry.CachedServiceFetcher<ConsumerIrManager> implements ShadowedObject {
  /**
   * Holds the result of the "initializing" call site; it stays null until $$robo$init runs.
   */
  public transient Object __robo_data__;

  /**
   * Empty body that constructorHandle binds as the target handle for the "__constructor__" call
   * site.
   */
  private void $$robo$$android_app_SystemServiceRegistry_55$__constructor__() {
  }

  /**
   * Creation body, reached through the handle in slot 4; each call that arrives here makes a new
   * ConsumerIrManager from the context.
   */
  private final ConsumerIrManager $$robo$$android_app_SystemServiceRegistry_55$createService(ContextImpl context) {
    return new ConsumerIrManager(context);
  }

  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_55$__constructor__();
  }

  /**
   * $$robo$init runs first, so __robo_data__ is already set when the constructor call site is
   * invoked.
   */
  SystemServiceRegistry$55() {
    this.$$robo$init();
    constructorSite(this);
  }

  /**
   * Delegates to the "createService" call site rather than constructing directly; whatever that
   * path throws reaches the caller unwrapped.
   */
  public ConsumerIrManager createService(ContextImpl context) {
    return invokeCreateService(this, context);
  }

  /**
   * Once initSite has returned a non-null value, later calls do nothing.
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
   * Links slot 0 lazily. The bootstrap receives the lookup, the name "__constructor__", the
   * (SystemServiceRegistry$55)void type, the handle from slot 2 and a trailing int 0. The returned
   * site's target is then invoked with the new instance.
   */
  private static void constructorSite(SystemServiceRegistry$55 fetcher) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // The error is cached, so every later construction rethrows it without trying to link
        // again.
        linkage = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the call shape to equal the site type exactly: one
    // SystemServiceRegistry$55 argument and a void result.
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
    return MethodType.methodType(Void.TYPE, new Class[]{SystemServiceRegistry$55.class});
  }

  /**
   * findSpecial with this class as caller calls the private method directly and adds the receiver.
   * That turns ()void into (SystemServiceRegistry$55)void, which equals constructorType as
   * Linkage.site checks.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(SystemServiceRegistry$55.class,
                "$$robo$$android_app_SystemServiceRegistry_55$__constructor__", noArgVoidType(),
                SystemServiceRegistry$55.class), null);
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
   * Follows the constructorSite pattern on slot 3 with the slot 4 handle. The cast on the result
   * belongs to the exact call shape (SystemServiceRegistry$55, ContextImpl)ConsumerIrManager.
   */
  private static ConsumerIrManager invokeCreateService(SystemServiceRegistry$55 fetcher, ContextImpl context) {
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
      return (ConsumerIrManager) ((CallSite) linkage.get()).getTarget().invokeExact(fetcher, context);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType createServiceSiteType() {
    return MethodType.methodType(ConsumerIrManager.class,
        new Class[]{SystemServiceRegistry$55.class, ContextImpl.class});
  }

  /**
   * After the receiver is added, (ContextImpl)ConsumerIrManager becomes the createServiceSiteType
   * shape.
   */
  private static MethodHandle createServiceHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(SystemServiceRegistry$55.class,
                "$$robo$$android_app_SystemServiceRegistry_55$createService", createServiceType(),
                SystemServiceRegistry$55.class), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(4, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createServiceType() {
    return MethodType.methodType(ConsumerIrManager.class, new Class[]{ContextImpl.class});
  }

  /**
   * Links slot 5 through bootstrapInit, which gets only the lookup, the name and the type, with no
   * target handle; the result becomes __robo_data__.
   */
  private static Object initSite(SystemServiceRegistry$55 fetcher) {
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
    return MethodType.methodType(Object.class, new Class[]{SystemServiceRegistry$55.class});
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
     * compareAndSet fills only an empty slot, so when threads race the first store wins. Every
     * caller gets the stored entry, which may not be the one it passed, and a filled slot is never
     * replaced.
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
     * arguments[0] is the lookup, [1] the name and [2] the expected MethodType. The result must be
     * a CallSite whose target has exactly that type. Errors pass through unchanged; any other
     * throwable, including the ClassCastException thrown here, is wrapped in BootstrapMethodError.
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
     * Requires a bootstrap with at least two parameters, the first a Lookup. Its result then
     * passes through an identity handle for the class in arguments[2], which converts it to that
     * type.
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
     * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that
     * exception. A cause that is already a LinkageError is returned as it is, and any other kind
     * becomes IncompatibleClassChangeError.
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
      // The cast to the erased T performs no check, so the throwable leaves unchanged, and the
      // RuntimeException return type lets callers write throw pass(...).
      throw (T) thrown;
    }
  }
}
