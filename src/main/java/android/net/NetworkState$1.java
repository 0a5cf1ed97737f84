/*
 * Supplies the Parcelable.Creator for NetworkState, but sends construction, createFromParcel,
 * newArray and per-instance data setup through method-handle call sites built by
 * InvokeDynamicSupport instead of running its own bodies directly. Each public entry point hands
 * off to a static *Site method. That method links a CallSite once through the bootstrap handle,
 * passing a findSpecial handle to the matching private $$robo$$ body, and then invokes the site's
 * target. Linkage holds every linked site, handle or linking error in one static nine-cell array
 * shared by all instances, so each cell is resolved at most once per class. The constructor runs
 * $$robo$init before invokeConstructor, so __robo_data__ is set before the constructor call site
 * runs.
 */
package android.net;

import android.os.Parcel;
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
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class NetworkState$1 implements Parcelable.Creator<NetworkState>, ShadowedObject {
  /**
   * Per-instance data returned by the init call site. It is transient, so Java serialization
   * leaves it out, and it is read back through $$robo$getData.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_net_NetworkState_1$__constructor__() {}

  /**
   * Real parcel-reading body: builds a NetworkState from the parcel's current read position. It is
   * reached only through the handle held in cell 4.
   */
  private final NetworkState $$robo$$android_net_NetworkState_1$createFromParcel(Parcel in) {
    return new NetworkState(in);
  }

  /**
   * Real body of newArray. A negative size makes the array creation throw
   * NegativeArraySizeException.
   */
  private final NetworkState[] $$robo$$android_net_NetworkState_1$newArray(int size) {
    return new NetworkState[size];
  }

  /**
   * Forwards to the empty real body. The handle used by invokeConstructor names the $$robo$$ body
   * directly, not this method.
   */
  private void __constructor__() {
    $$robo$$android_net_NetworkState_1$__constructor__();
  }

  /**
   * Order matters: $$robo$init fills __robo_data__ first, so the data exists before the
   * constructor call site runs.
   */
  NetworkState$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Dispatches through cell 3's call site instead of calling the parcel body, so whatever target
   * the bootstrap returned decides the result.
   */
  public NetworkState createFromParcel(Parcel parcel) {
    return createFromParcelSite(this, parcel);
  }

  public NetworkState[] newArray(int size) {
    return newArraySite(this, size);
  }

  /**
   * Runs the init call site only while __robo_data__ is null. A null result leaves the field null,
   * so the next call runs the site again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use, links cell 0 by calling the bootstrap with the lookup, the name __constructor__,
   * the site type (NetworkState$1)void, the handle to the real constructor body and a flag of 0.
   * It then invokes the site's target with the instance.
   */
  private static void invokeConstructor(android.net.NetworkState$1 instance) {
    CallSite callSite;
    Linkage linkage = Linkage.cells.get(0);
    // Two threads may both link here. The compare-and-set in keep stores only the first result,
    // and both threads go on with that stored entry.
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // A linking error is cached as well, so every later construction rethrows the same error
        // instead of linking again.
        linkage = Linkage.keep(0, null, error);
      }
    }
    try {
      callSite = (CallSite) linkage.get();
      MethodHandle handle = callSite.getTarget();
      handle.invokeExact(instance);

    } catch (Throwable throwable) {
      // Rethrows whatever the target throws, checked or not, without wrapping it.
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into cell 1. A reflective failure is turned into
   * the matching LinkageError and cached, so get rethrows it on every call.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveError) {
        linkage = Linkage.keep(1, null, Linkage.failure(reflectiveError));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // Bootstrap signature: lookup, name, site type, target handle and an int flag, returning a
    // CallSite.
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorType() {
    return MethodType.methodType(Void.TYPE, new Class<?>[] {android.net.NetworkState$1.class});
  }

  /**
   * findSpecial binds to this class's own private body with no virtual dispatch. It adds the
   * receiver as a leading parameter, so the ()void type here becomes (NetworkState$1)void,
   * matching constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.net.NetworkState$1.class, "$$robo$$android_net_NetworkState_1$__constructor__", noArgsType(), android.net.NetworkState$1.class), null);
      } catch (ReflectiveOperationException reflectiveError) {
        linkage = Linkage.keep(2, null, Linkage.failure(reflectiveError));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgsType() {
    return MethodType.methodType(Void.TYPE, new Class<?>[] {});
  }

  /**
   * Same once-only linking as invokeConstructor, kept in cell 3, for the site type
   * (NetworkState$1, Parcel)NetworkState.
   */
  private static android.net.NetworkState createFromParcelSite(android.net.NetworkState$1 instance, Parcel parcel) {
    CallSite callSite;
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      callSite = (CallSite) linkage.get();
      MethodHandle handle = callSite.getTarget();
      // invokeExact needs this cast so the call type matches the site type exactly. Without it the
      // call would expect Object and throw WrongMethodTypeException.
      return (android.net.NetworkState) handle.invokeExact(instance, parcel);

    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(android.net.NetworkState.class, new Class<?>[] {android.net.NetworkState$1.class, Parcel.class});
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.net.NetworkState$1.class, "$$robo$$android_net_NetworkState_1$createFromParcel", createFromParcelType(), android.net.NetworkState$1.class), null);
      } catch (ReflectiveOperationException reflectiveError) {
        linkage = Linkage.keep(4, null, Linkage.failure(reflectiveError));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(android.net.NetworkState.class, new Class<?>[] {Parcel.class});
  }

  /**
   * Links cell 5 for newArray with site type (NetworkState$1, int)NetworkState[], then invokes the
   * target with the requested size.
   */
  private static android.net.NetworkState[] newArraySite(android.net.NetworkState$1 instance, int size) {
    CallSite callSite;
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      callSite = (CallSite) linkage.get();
      MethodHandle handle = callSite.getTarget();
      return (android.net.NetworkState[]) handle.invokeExact(instance, size);

    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(android.net.NetworkState[].class, new Class<?>[] {android.net.NetworkState$1.class, int.class});
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(android.net.NetworkState$1.class, "$$robo$$android_net_NetworkState_1$newArray", newArrayType(), android.net.NetworkState$1.class), null);
      } catch (ReflectiveOperationException reflectiveError) {
        linkage = Linkage.keep(6, null, Linkage.failure(reflectiveError));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(android.net.NetworkState[].class, new Class<?>[] {int.class});
  }

  /**
   * Links cell 7 through bootstrapInit with only a lookup, a name and a type, and no target
   * handle. The resulting site yields the object stored in __robo_data__.
   */
  private static Object initSite(android.net.NetworkState$1 instance) {
    CallSite callSite;
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(7, null, error);
      }
    }
    try {
      callSite = (CallSite) linkage.get();
      MethodHandle handle = callSite.getTarget();
      return (Object) handle.invokeExact(instance);

    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrapInit into cell 8, using the same error caching as
   * bootstrapHandle.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveError) {
        linkage = Linkage.keep(8, null, Linkage.failure(reflectiveError));
      } catch (LinkageError error) {
        linkage = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] {android.net.NetworkState$1.class});
  }

  // Caches each linked call site or handle, or the error from linking it, once per cell.
  private static final class Linkage {
    /**
     * Nine cells, indices 0 to 8, one per site or handle above. A null cell means it is not linked
     * yet.
     */
    static final AtomicReferenceArray<NetworkState$1.Linkage> cells = new AtomicReferenceArray<>(9);

    /**
     * Holds a CallSite in cells 0, 3, 5 and 7 and a MethodHandle in the others. It is null when
     * error is set.
     */
    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty cell, so a later caller gets back the earlier entry,
     * not the one it built.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Throws the cached error, so a failed link fails the same way on each call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with args, where args[2] is the expected site type. For cell 3 the
     * returned target must have type (NetworkState$1, Parcel)NetworkState. A non-CallSite result
     * or a mismatched type raises ClassCastException or WrongMethodTypeException, which the catch
     * below wraps in BootstrapMethodError. Errors pass through unchanged.
     */
    static Object site(MethodHandle factory, Object... args) {
      Object object;
      try {
        object = factory.invokeWithArguments(args);
        if (!(object instanceof CallSite)) {
          throw (new ClassCastException());
        }
        if (!((CallSite) object).getTarget().type().equals(args[2])) {
          throw (new WrongMethodTypeException());
        }

        return object;
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw (new BootstrapMethodError(t));
      }
    }

    /**
     * Requires a factory whose first of at least two parameters is a Lookup. It calls the factory
     * with args and passes the result through an identity handle of type args[2], which converts
     * it to that class.
     */
    static Object constant(MethodHandle factory, Object... args) {
      try {
        if ((factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw (new BootstrapMethodError());
        }

        return MethodHandles.identity((Class) args[2]).invoke(factory.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw (new BootstrapMethodError(t));
      }
    }

    /**
     * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
     * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
     * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
     * IncompatibleClassChangeError, each keeping the message.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if ((exception.getCause() instanceof LinkageError)) {
        return (LinkageError) exception.getCause();
      }

      LinkageError error = (new IncompatibleClassChangeError(exception.getMessage()));
      if ((exception instanceof IllegalAccessException)) {
        error = (new java.lang.IllegalAccessError(exception.getMessage()));
      }

      if ((exception instanceof NoSuchMethodException)) {
        error = (new java.lang.NoSuchMethodError(exception.getMessage()));
      }

      if ((exception instanceof NoSuchFieldException)) {
        error = (new java.lang.NoSuchFieldError(exception.getMessage()));
      }

      // The cause is the exception's own cause when present, otherwise the exception itself.
      error.initCause(exception.getCause() == null? exception: exception.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased, so even a checked exception leaves unchanged. The
      // RuntimeException return type only lets callers write throw pass(t).
      throw (T) t;
    }
  }
}
