/*
 * An Exception whose String constructor is dispatched through a Robolectric-bootstrapped call
 * site, using the same cached-linkage scheme with five cells. The String constructor passes the
 * message to Exception, runs $$robo$init to fill __robo_data__ from the initializing call site,
 * and then invokes __constructor__ through cell 0, which reaches the empty private body. The
 * no-argument constructor only runs $$robo$init. Bootstrap handles, body handles and sites are
 * each resolved once and cached, together with any LinkageError.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaDrmException extends Exception implements ShadowedObject
{
  /**
   * Per-instance value from the initializing call site, set at most once while null and skipped by
   * default serialization.
   */
  public transient Object __robo_data__;
  private void $$robo$$android_media_MediaDrmException$__constructor__(String detailMessage) {
  }

  private void __constructor__(String detailMessage) {
    $$robo$$android_media_MediaDrmException$__constructor__(detailMessage);;
  }

  /**
   * The order is fixed: super must come first, then $$robo$init, so __robo_data__ exists before
   * the constructor site receives the same detailMessage.
   */
  public MediaDrmException(String detailMessage) {
    super(detailMessage);
    $$robo$init();
    linkConstructor(this, detailMessage);
  }
  public MediaDrmException() {
    $$robo$init();
  }

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 caches the site; its target must be exactly (MediaDrmException, String)void, or
   * invokeExact throws WrongMethodTypeException, which pass rethrows.
   */
  private static void linkConstructor(MediaDrmException instance, String detailMessage) {
    MediaDrmException.Linkage linked = MediaDrmException.Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = MediaDrmException.Linkage.keep(0, MediaDrmException.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
      } catch (LinkageError error) {
        linked = MediaDrmException.Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, detailMessage);
    } catch (Throwable thrown) {
      throw MediaDrmException.Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    MediaDrmException.Linkage linked = MediaDrmException.Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Resolved once into cell 1; a missing or inaccessible bootstrap is cached as the
        // LinkageError built by failure.
        linked = MediaDrmException.Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = MediaDrmException.Linkage.keep(1, null, MediaDrmException.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = MediaDrmException.Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class,java.lang.invoke.MethodHandle.class,int.class};
    return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  /**
   * Receiver first, then the message; it must equal the findSpecial body handle's type so that
   * site() accepts the bootstrapped target.
   */
  private static MethodType constructorType() {
    Class<?>[] parameters = {MediaDrmException.class,String.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial binds the private body with this class as caller, and the receiver becomes the
   * handle's first parameter.
   */
  private static MethodHandle constructorImplHandle() {
    MediaDrmException.Linkage linked = MediaDrmException.Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = MediaDrmException.Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaDrmException.class, "$$robo$$android_media_MediaDrmException$__constructor__", constructorImplType(), MediaDrmException.class), null);
      } catch (ReflectiveOperationException error) {
        linked = MediaDrmException.Linkage.keep(2, null, MediaDrmException.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = MediaDrmException.Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorImplType() {
    Class<?>[] parameters = {String.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 3 holds the initializing site, bootstrapped by bootstrapInit from cell 4 with lookup,
   * name and type only.
   */
  private static Object linkInit(MediaDrmException instance) {
    MediaDrmException.Linkage linked = MediaDrmException.Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = MediaDrmException.Linkage.keep(3, MediaDrmException.Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linked = MediaDrmException.Linkage.keep(3, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw MediaDrmException.Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    MediaDrmException.Linkage linked = MediaDrmException.Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = MediaDrmException.Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linked = MediaDrmException.Linkage.keep(4, null, MediaDrmException.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = MediaDrmException.Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class};
    return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = {MediaDrmException.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each linked call site or handle (or its linkage error) in a fixed cell.
  private static final class Linkage {
    /**
     * Five cells: 0 constructor site, 1 bootstrap, 2 constructor body, 3 initializing site, 4
     * bootstrapInit; each is written at most once.
     */
    static final AtomicReferenceArray<MediaDrmException.Linkage> cells = new AtomicReferenceArray<>(5);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first compareAndSet into an empty cell wins; every caller returns the stored
     * Linkage, whether it holds a value or an error.
     */
    static MediaDrmException.Linkage keep(int cell,
        Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new MediaDrmException.Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The bootstrap must return a CallSite whose target type equals arguments[2]; Errors pass
     * through and other throwables become BootstrapMethodError.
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

    static Object constant(MethodHandle bootstrap,
        Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap
                            .type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
                            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * IllegalAccess, NoSuchMethod and NoSuchField exceptions map to the matching Error kind and
     * anything else to IncompatibleClassChangeError, with the original cause kept.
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The erased cast throws the original throwable unwrapped, including checked exceptions the
      // signature does not declare.
      throw (T) thrown;
    }
  }
}
