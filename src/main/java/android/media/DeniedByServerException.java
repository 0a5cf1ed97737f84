/*
 * Builds a DeniedByServerException whose setup runs through lazily linked method-handle call
 * sites. The String constructor first passes the message to the superclass. It then fills the
 * per-instance data slot through an "initializing" site bootstrapped by
 * InvokeDynamicSupport.bootstrapInit. Finally it hands the instance and message to a
 * "__constructor__" site bootstrapped by InvokeDynamicSupport.bootstrap. Each site, bootstrap
 * handle and target handle is resolved once and cached, success or failure, in a slot of
 * Linkage.cells, so later calls reuse the same object or rethrow the same error.
 */
package android.media;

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
public class DeniedByServerException extends MediaDrmException implements ShadowedObject {
  /**
   * Per-instance object returned by the initializing call site; stays null until $$robo$init runs
   * and is exposed through $$robo$getData.
   */
  public transient Object __robo_data__;

  /**
   * Empty body; constructorTarget resolves this private method as the target handle given to the
   * constructor site's bootstrap.
   */
  private void $$robo$$android_media_DeniedByServerException$__constructor__(String message) {
  }

  private void __constructor__(String message) {
    $$robo$$android_media_DeniedByServerException$__constructor__(message);
  }

  /**
   * Order matters: the superclass keeps the message first, the data slot is filled next, and only
   * then does the constructor call site receive this instance and the message.
   */
  public DeniedByServerException(String message) {
    super(message);

    $$robo$init();
    constructorSite(this, message);
  }

  /**
   * Fills only the data slot; no message reaches the superclass and no constructor call site is
   * invoked.
   */
  public DeniedByServerException() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check makes repeated calls keep the first value instead of creating a new one.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructorSite(
      DeniedByServerException instance,
      String message) {
    Object site;
    // Slot 0 caches the constructor call site. The bootstrap receives the lookup, the name, the
    // site type, the target handle and 0, so args[2] in Linkage.site is the
    // (DeniedByServerException, String)void type the site must match.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        site = Linkage.site(constructorBootstrap(), MethodHandles.lookup(),
            "__constructor__", constructorSiteType(),
            constructorTarget(), 0);
        linkage = Linkage.keep(0, site, null);
      } catch (LinkageError thrown) {
        // A linkage failure is cached too, so every later construction rethrows the same error
        // instead of retrying.
        linkage = Linkage.keep(0, null, thrown);
      }
    }
    // invokeExact needs the exact static types (DeniedByServerException, String)void; any
    // Throwable from the target is rethrown unchanged through Linkage.pass.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, message);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle constructorBootstrap() {
    // Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, found with the five-parameter
    // type from constructorBootstrapType.
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        MethodHandle method =
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
            constructorBootstrapType());
        linkage = Linkage.keep(1, method, null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage.keep(1, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage.keep(1, null, thrown);
      }
    }
    return ((MethodHandle) linkage.get());
  }

  private static MethodType constructorBootstrapType() {
    Class<?>[] types = new Class<?>[]{
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      MethodHandle.class,
      int.class
    };
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] types = new Class<?>[]{
      DeniedByServerException.class,
      String.class
    };
    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle constructorTarget() {
    // Slot 2 caches the target handle.
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with this class as caller binds the private method directly; its
        // (String)void type gains the receiver as a leading parameter, giving
        // (DeniedByServerException, String)void, the same as constructorSiteType.
        MethodHandle method =
            MethodHandles.lookup().findSpecial(DeniedByServerException.class,
            "$$robo$$android_media_DeniedByServerException$__constructor__",
            targetConstructorType(),
            DeniedByServerException.class);
        linkage = Linkage.keep(2, method, null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage.keep(2, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage.keep(2, null, thrown);
      }
    }
    return ((MethodHandle) linkage.get());
  }

  private static MethodType targetConstructorType() {
    Class<?>[] types = new Class<?>[]{
      String.class
    };
    return MethodType.methodType(void.class, types);
  }

  private static Object initSite(DeniedByServerException instance) {
    Object site;
    // Slot 3 caches the initializing site, whose bootstrap gets only the lookup, the name and the
    // (DeniedByServerException)Object type.
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        site = Linkage.site(initBootstrap(), MethodHandles.lookup(), "initializing",
            initSiteType());
        linkage = Linkage.keep(3, site, null);
      } catch (LinkageError thrown) {
        linkage = Linkage.keep(3, null, thrown);
      }
    }
    try {
      // The returned Object becomes __robo_data__; the cast keeps the invokeExact call type equal
      // to the site type.
      return ((Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance));
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrap() {
    // Slot 4 caches the bootstrapInit handle, found with the three-parameter type from
    // initBootstrapType.
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        MethodHandle method =
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
            initBootstrapType());
        linkage = Linkage.keep(4, method, null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage.keep(4, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage.keep(4, null, thrown);
      }
    }
    return ((MethodHandle) linkage.get());
  }

  private static MethodType initBootstrapType() {
    Class<?>[] types = new Class<?>[]{
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class
    };
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initSiteType() {
    Class<?>[] types = new Class<?>[]{
      DeniedByServerException.class
    };
    return MethodType.methodType(Object.class, types);
  }

  /**
   * One immutable record per cache slot, holding either a resolved value or the LinkageError that
   * resolving it threw.
   */
  private static final class Linkage {
    /**
     * Five slots, indices 0 to 4, one per site or handle this class resolves.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet writes only into an empty slot, so when two threads resolve the same index at
     * once the first store wins and both return that stored record, not necessarily their own.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Throws the cached error when there is one, so a failed slot fails the same way every time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs a bootstrap handle and accepts only a CallSite whose target type equals args[2]; Errors
     * pass through as they are and any other Throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle method, Object... args) {
      try {
        Object result = method.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error ex) {
        throw ex;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle method, Object... args) {
      try {
        if (method.type().parameterCount() < 2 || method.type()
            .parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity(Class.class.cast(args[2]))
            .invoke(method.invokeWithArguments(args));
      } catch (Error ex) {
        throw ex;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
     * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError and anything else to
     * IncompatibleClassChangeError; a cause that already is a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The new error's cause is the reflective exception's own cause when it has one, otherwise
      // the exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Throws any Throwable, checked or not, without wrapping; the RuntimeException return type
     * only lets callers write throw Linkage.pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
