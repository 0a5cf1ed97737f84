/*
 * Builds MediaDescription objects from a Parcel and allocates MediaDescription arrays, and sends
 * every public call through a call site that Robolectric's InvokeDynamicSupport bootstraps. Each
 * public entry (constructor, createFromParcel, newArray) calls a static link method. On first use,
 * that method builds a CallSite from a bootstrap handle and a findSpecial handle to the matching
 * private $$robo$$ body, caches it in a numbered Linkage cell, then invokes its target. The
 * constructor runs $$robo$init before linkConstructor, so __robo_data__ is filled from the
 * initializing call site before the constructor call site is dispatched. Linkage failures are
 * cached as well, so later use of that cell rethrows the same error.
 */
package android.media;

import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MediaDescription$1 implements Parcelable.Creator<MediaDescription>, ShadowedObject
{
  /**
   * Per-instance value returned by the initializing call site; transient keeps it out of default
   * Java serialization, and $$robo$init writes it only while it is still null.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_media_MediaDescription_1$__constructor__() {
  }

  /**
   * Body reached through the handle in cell 4; it passes null as the second MediaDescription
   * constructor argument.
   */
  private final MediaDescription $$robo$$android_media_MediaDescription_1$createFromParcel(android.os.Parcel in) {
    return new MediaDescription(in, null);
  }

  /**
   * Body reached through cell 6; a negative size throws NegativeArraySizeException, which
   * linkNewArray rethrows unchanged.
   */
  private final MediaDescription[] $$robo$$android_media_MediaDescription_1$newArray(int size) {
    return new MediaDescription[size];
  }

  private void __constructor__() {
    $$robo$$android_media_MediaDescription_1$__constructor__();;
  }

  /**
   * $$robo$init runs first, so __robo_data__ is already set when the __constructor__ call site is
   * invoked.
   */
  MediaDescription$1() {
    $$robo$init();
    linkConstructor(this);
  }

  /**
   * Delegates to the cell 3 call site, whose bootstrap was given the handle to the private
   * createFromParcel body.
   */
  @Override
  public MediaDescription createFromParcel(android.os.Parcel parcel) {
    return linkCreateFromParcel(this, parcel);
  }

  @Override
  public MediaDescription[] newArray(int i) {
    return linkNewArray(this, i);
  }

  /**
   * The null check means the initializing call site runs only while no data is stored; a null
   * result leaves the field unset, so the next call would run it again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 holds the __constructor__ call site. If two threads link at the same time, both may
   * build a site, but keep stores only the first and both then use the stored one.
   */
  private static void linkConstructor(MediaDescription$1 instance) {
    MediaDescription$1.Linkage linked = MediaDescription$1.Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Arguments follow bootstrapType in order: lookup, name, site type, implementation handle
        // and a trailing int 0; site() checks that the returned target has exactly the site type.
        linked = MediaDescription$1.Linkage.keep(0, MediaDescription$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
      } catch (LinkageError error) {
        linked = MediaDescription$1.Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the target type to be exactly (MediaDescription$1)void; any throwable from
    // the target is rethrown as is through pass.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw MediaDescription$1.Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 resolves InvokeDynamicSupport.bootstrap once; reflective failures are turned into the
   * matching LinkageError by failure so they can be cached and rethrown.
   */
  private static MethodHandle bootstrapHandle() {
    MediaDescription$1.Linkage linked = MediaDescription$1.Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = MediaDescription$1.Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = MediaDescription$1.Linkage.keep(1, null, MediaDescription$1.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = MediaDescription$1.Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The type must match the static bootstrap method's signature, or findStatic fails with
   * NoSuchMethodException, which is cached as NoSuchMethodError.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class,java.lang.invoke.MethodHandle.class,int.class};
    return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {MediaDescription$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with this class as caller binds the private body without virtual dispatch; the
   * handle takes the receiver first, so its type becomes (MediaDescription$1)void.
   */
  private static MethodHandle constructorImplHandle() {
    MediaDescription$1.Linkage linked = MediaDescription$1.Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = MediaDescription$1.Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaDescription$1.class, "$$robo$$android_media_MediaDescription_1$__constructor__", constructorImplType(), MediaDescription$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = MediaDescription$1.Linkage.keep(2, null, MediaDescription$1.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = MediaDescription$1.Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorImplType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Same scheme as linkConstructor: cell 3 holds the site, built with the body handle from cell 4,
   * and the result is cast back from Object after invokeExact.
   */
  private static MediaDescription linkCreateFromParcel(MediaDescription$1 instance,
      android.os.Parcel parcel) {
    MediaDescription$1.Linkage linked = MediaDescription$1.Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = MediaDescription$1.Linkage.keep(3, MediaDescription$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelImplHandle(), 0), null);
      } catch (LinkageError error) {
        linked = MediaDescription$1.Linkage.keep(3, null, error);
      }
    }
    try {
      return (MediaDescription) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable thrown) {
      throw MediaDescription$1.Linkage.pass(thrown);
    }
  }

  /**
   * Receiver plus Parcel, returning MediaDescription; this must equal the bound body handle's
   * type, or site() throws WrongMethodTypeException.
   */
  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = {MediaDescription$1.class,android.os.Parcel.class};
    return MethodType.methodType(MediaDescription.class, parameters);
  }

  private static MethodHandle createFromParcelImplHandle() {
    MediaDescription$1.Linkage linked = MediaDescription$1.Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = MediaDescription$1.Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaDescription$1.class, "$$robo$$android_media_MediaDescription_1$createFromParcel", createFromParcelImplType(), MediaDescription$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = MediaDescription$1.Linkage.keep(4, null, MediaDescription$1.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = MediaDescription$1.Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelImplType() {
    Class<?>[] parameters = {android.os.Parcel.class};
    return MethodType.methodType(MediaDescription.class, parameters);
  }

  /**
   * Cell 5 holds the newArray site, built from the cell 6 body handle; the int size passes through
   * unboxed because the site type uses primitive int.
   */
  private static MediaDescription[] linkNewArray(MediaDescription$1 instance, int size) {
    MediaDescription$1.Linkage linked = MediaDescription$1.Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = MediaDescription$1.Linkage.keep(5, MediaDescription$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayImplHandle(), 0), null);
      } catch (LinkageError error) {
        linked = MediaDescription$1.Linkage.keep(5, null, error);
      }
    }
    try {
      return (MediaDescription[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable thrown) {
      throw MediaDescription$1.Linkage.pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters = {MediaDescription$1.class,int.class};
    return MethodType.methodType(MediaDescription[].class, parameters);
  }

  private static MethodHandle newArrayImplHandle() {
    MediaDescription$1.Linkage linked = MediaDescription$1.Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = MediaDescription$1.Linkage.keep(6, MethodHandles.lookup().findSpecial(MediaDescription$1.class, "$$robo$$android_media_MediaDescription_1$newArray", newArrayImplType(), MediaDescription$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = MediaDescription$1.Linkage.keep(6, null, MediaDescription$1.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = MediaDescription$1.Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayImplType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(MediaDescription[].class, parameters);
  }

  /**
   * Unlike the other sites, this one is bootstrapped by bootstrapInit with only lookup, name and
   * type, and no implementation handle; its target must be (MediaDescription$1)Object.
   */
  private static Object linkInit(MediaDescription$1 instance) {
    MediaDescription$1.Linkage linked = MediaDescription$1.Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = MediaDescription$1.Linkage.keep(7, MediaDescription$1.Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linked = MediaDescription$1.Linkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw MediaDescription$1.Linkage.pass(thrown);
    }
  }

  /**
   * Cell 8 caches the bootstrapInit handle, or the LinkageError from resolving it.
   */
  private static MethodHandle bootstrapInitHandle() {
    MediaDescription$1.Linkage linked = MediaDescription$1.Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = MediaDescription$1.Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linked = MediaDescription$1.Linkage.keep(8, null, MediaDescription$1.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = MediaDescription$1.Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class};
    return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = {MediaDescription$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each linked call site or handle (or its linkage error) in a fixed cell.
  private static final class Linkage {
    /**
     * Nine cells, 0 to 8, each set at most once through keep: 0 constructor site, 1 bootstrap, 2
     * constructor body, 3 createFromParcel site, 4 its body, 5 newArray site, 6 its body, 7
     * initializing site, 8 bootstrapInit.
     */
    static final AtomicReferenceArray<MediaDescription$1.Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first Linkage stored in a cell; a losing caller's value is dropped,
     * and the stored one is returned, so all threads share one result per cell.
     */
    static MediaDescription$1.Linkage keep(int cell,
        Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new MediaDescription$1.Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cached failure is rethrown on every call, so linking is never retried for that cell.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[0] is the lookup, [1] the name and [2] the requested site type. Errors pass
     * through unchanged; any other throwable from the bootstrap is wrapped in
     * BootstrapMethodError.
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
     * Requires a bootstrap whose first of at least two parameters is a Lookup, then converts its
     * result to the class in arguments[2] through an identity handle.
     */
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
     * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
     * message and that exception as its cause. A cause that is already a LinkageError is returned
     * directly; other kinds default to IncompatibleClassChangeError.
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
      // The cast to T is erased, so the original throwable is thrown without wrapping; the
      // RuntimeException return type lets callers write throw pass(...).
      throw (T) thrown;
    }
  }
}
