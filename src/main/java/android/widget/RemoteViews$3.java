/*
 * Builds RemoteViews objects and arrays for Parcel reading, but the constructor and both Creator
 * methods run through call sites that are linked when first used, not by calling their bodies
 * directly. Each public entry point calls a static *Site helper. On first use that helper asks
 * InvokeDynamicSupport.bootstrap for a CallSite whose target is the matching private $$robo$$
 * method, and stores it in the shared Linkage.cells array. It then invokes the site's target.
 * Construction runs $$robo$init before constructorSite, so __robo_data__ is set before the
 * construction site is linked. A failed link is stored and its error is rethrown on later calls.
 */
package android.widget;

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
public class RemoteViews$3 implements Parcelable.Creator<RemoteViews>, ShadowedObject {

  /**
   * Empty construction body; constructorHandle makes this method the target handed to the
   * constructor call site's bootstrap.
   */
  private void $$robo$$android_widget_RemoteViews_3$__constructor__() {
    
  }

  /**
   * Plain createFromParcel body, reached only through the handle from createFromParcelHandle; the
   * work is done by RemoteViews' Parcel constructor.
   */
  private final RemoteViews $$robo$$android_widget_RemoteViews_3$createFromParcel(Parcel parcel) {
    return new RemoteViews(parcel);
  }

  /**
   * Plain newArray body; a negative size makes the array creation throw
   * NegativeArraySizeException.
   */
  private final RemoteViews[] $$robo$$android_widget_RemoteViews_3$newArray(int size) {
    return new RemoteViews[size];
  }

  /**
   * The constructor site is linked under the name __constructor__, but its handle points at the
   * $$robo$$ body, not at this forwarder.
   */
  private void __constructor__() {
    $$robo$$android_widget_RemoteViews_3$__constructor__();
  }

  /**
   * $$robo$init must come first so the per-object data exists before the construction site's
   * target runs.
   */
  RemoteViews$3() {
    $$robo$init();
    constructorSite(this);
  }

  @Override
  public RemoteViews[] newArray(int size) {
    // Returns whatever the linked site's target yields for this receiver and size.
    return newArraySite(this, size);
  }

  @Override
  public RemoteViews createFromParcel(Parcel source) {
    // Returns whatever the linked site's target yields; with the plain target this is new
    // RemoteViews(source).
    return createFromParcelSite(this, source);
  }

  /**
   * Per-object data from the initializing site; transient, so Java serialization leaves it out.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    // Once the field holds non-null data, repeated calls keep that first value.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 caches the site. Bootstrap receives the lookup, the name, the expected type
   * (RemoteViews$3)void, the target handle and a trailing int 0. A LinkageError while linking is
   * cached, so later calls rethrow it without linking again.
   */
  private static void constructorSite(RemoteViews$3 rcvr) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), ((int) 0)), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linked.get();
      // invokeExact needs the exact static types (RemoteViews$3)void; pass rethrows any throwable
      // unchanged, checked ones included.
      site.getTarget().invokeExact(rcvr);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, which all three routed sites
   * share, so the lookup happens once.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // These parameters match the arguments each site helper gives Linkage.site: lookup, name,
    // type, target handle and int.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {RemoteViews$3.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 2. findSpecial binds the private method without virtual dispatch and adds the receiver.
   * The handle's type is therefore (RemoteViews$3)void, the same as constructorType, which
   * Linkage.site compares against the returned target.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteViews$3.class,
            "$$robo$$android_widget_RemoteViews_3$__constructor__",
            voidNoArgType(),
            RemoteViews$3.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType voidNoArgType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cells 3 (site) and 4 (handle) play the same roles here as cells 0 and 2 do for construction.
   */
  private static RemoteViews createFromParcelSite(RemoteViews$3 rcvr, Parcel source) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), ((int) 0)), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linked.get();
      // The cast and invokeExact both rely on the site type (RemoteViews$3, Parcel)RemoteViews.
      return (RemoteViews) site.getTarget().invokeExact(rcvr, source);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = {RemoteViews$3.class, Parcel.class};
    return MethodType.methodType(RemoteViews.class, parameters);
  }

  /**
   * parcelType (Parcel)RemoteViews plus the receiver gives (RemoteViews$3, Parcel)RemoteViews,
   * matching createFromParcelSiteType.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteViews$3.class,
            "$$robo$$android_widget_RemoteViews_3$createFromParcel",
            parcelType(),
            RemoteViews$3.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType parcelType() {
    Class<?>[] parameters = {Parcel.class};
    return MethodType.methodType(RemoteViews.class, parameters);
  }

  /**
   * Cells 5 (site) and 6 (handle); the same pattern with the type (RemoteViews$3,
   * int)RemoteViews[].
   */
  private static RemoteViews[] newArraySite(RemoteViews$3 rcvr, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), ((int) 0)), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linked.get();
      return (RemoteViews[]) site.getTarget().invokeExact(rcvr, size);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters = {RemoteViews$3.class, int.class};
    return MethodType.methodType(RemoteViews[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(RemoteViews$3.class,
            "$$robo$$android_widget_RemoteViews_3$newArray",
            newArrayType(),
            RemoteViews$3.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(RemoteViews[].class, parameters);
  }

  /**
   * Cell 7. The init site is bootstrapped through bootstrapInit with only the lookup, the name
   * "initializing" and the type (RemoteViews$3)Object; it gets no target handle and no int.
   */
  private static Object initSite(RemoteViews$3 rcvr) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linked.get();
      return (Object) site.getTarget().invokeExact(rcvr);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 8 caches the bootstrapInit handle separately from the bootstrap handle in cell 1.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = {RemoteViews$3.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Each of the nine cells belongs to one helper; a cell only ever changes from null to a Linkage,
   * so each link result, success or error, is fixed once stored.
   */
  private static final class Linkage {

    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * If two threads race, compareAndSet keeps whichever Linkage was stored first, and both
     * callers get that stored one back.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A stored error is rethrown on every call, so a failed link stays failed.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the requested MethodType. A result that is not a CallSite, or whose target
     * type differs, is rejected. Errors pass through as they are; any other throwable is wrapped
     * in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      Object result;
      try {
        result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (Error rethrown) {
        throw rethrown;
      } catch (Throwable unexpected) {
        throw new BootstrapMethodError(unexpected);
      }
      return result;
    }

    /**
     * Requires a bootstrap with at least two parameters whose first is a Lookup. Its result is
     * then run through an identity handle for the class in arguments[2].
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error rethrown) {
        throw rethrown;
      } catch (Throwable unexpected) {
        throw new BootstrapMethodError(unexpected);
      }
    }

    /**
     * Turns a reflective exception into the matching LinkageError. Example: a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
     * exception. A cause that is already a LinkageError is returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      LinkageError error;
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    /**
     * Erasure lets this throw any throwable unchecked; it never returns, and its return type only
     * lets callers write throw Linkage.pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
        throw (T) throwable;
    }
  }

}
