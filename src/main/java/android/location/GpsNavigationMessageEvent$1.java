/*
 * A Parcelable creator for GpsNavigationMessageEvent whose public methods do not run their bodies
 * directly: each call goes through a CallSite built by Robolectric's InvokeDynamicSupport
 * bootstrap, which is handed a method handle to the private method that holds the real body.
 * Linkage.cells caches one call site, bootstrap handle or linking error per fixed slot, and this
 * cache is shared by every instance. When an instance is created, the instance initializer fills
 * __robo_data__ through the init site, and then the constructor runs its own call site. The real
 * createFromParcel body reads one GpsNavigationMessage from the parcel and wraps it, and newArray
 * allocates a typed array.
 */
package android.location;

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

/** Parcelable creator for {@link GpsNavigationMessageEvent}, routed through Robolectric call sites. */
@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class GpsNavigationMessageEvent$1
    implements Parcelable.Creator<GpsNavigationMessageEvent>, ShadowedObject {
  /**
   * Holds the object returned by initSite for this instance, and $$robo$getData returns it; being
   * transient, it is skipped by Java serialization.
   */
  public transient Object __robo_data__;

  {
    // Instance initializers run before the rest of the constructor body, so __robo_data__ is
    // already set when callConstructor invokes its site.
    $$robo$init();
  }

  GpsNavigationMessageEvent$1() {
    // Dispatches through the site in slot 0, whose bootstrap receives a handle to the empty
    // private constructor body.
    callConstructor(this);
  }

  @Override
  public GpsNavigationMessageEvent createFromParcel(Parcel in) {
    {
      {
        {
          // Goes through the site in slot 3, named "createFromParcel"; the bootstrap decides what
          // its target runs, and the bootstrap is given a handle to the private body below.
          return createFromParcelSite(this, in);
        }
      }
    }
  }

  @Override
  public GpsNavigationMessageEvent[] newArray(int size) {
    {
      {
        {
          // Goes through the site in slot 5, built with a handle to the private newArray body.
          return newArraySite(this, size);
        }
      }
    }
  }

  protected void $$robo$init() {
    // The null check means a repeated call keeps the existing data rather than asking the init
    // site again.
    if(this.__robo_data__ == null) {
      this.__robo_data__ = initSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private void $$robo$$android_location_GpsNavigationMessageEvent_1$__constructor__() {
  }

  private final GpsNavigationMessageEvent $$robo$$android_location_GpsNavigationMessageEvent_1$createFromParcel(Parcel in) {
    // The parcel is read with this class's own loader so that the nested GpsNavigationMessage
    // class can be resolved.
    ClassLoader classLoader = getClass().getClassLoader();
    GpsNavigationMessage navigationMessage = (GpsNavigationMessage) in.readParcelable(classLoader);
    return new GpsNavigationMessageEvent(navigationMessage);
  }

  private final GpsNavigationMessageEvent[] $$robo$$android_location_GpsNavigationMessageEvent_1$newArray(int size) {
    // A negative size throws NegativeArraySizeException here; a size of zero gives an empty array.
    return new GpsNavigationMessageEvent[size];
  }

  private void __constructor__() {
    $$robo$$android_location_GpsNavigationMessageEvent_1$__constructor__();
  }

  /**
   * One link outcome: either a resolved value or the LinkageError raised while resolving it, never
   * both.
   */
  private static final class Linkage {
    /**
     * The slots are fixed: 0 is the constructor site, 1 the bootstrap handle, 2 the constructor
     * handle, 3 and 4 the createFromParcel site and handle, 5 and 6 the newArray site and handle,
     * 7 the init site and 8 the init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final java.lang.LinkageError error;

    Linkage(Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, java.lang.LinkageError error) {
      // compareAndSet lets only the first writer fill a slot; a thread that loses the race drops
      // its own result and returns the stored one, so all callers see the same site or the same
      // error.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached failure is thrown again on every later use instead of being linked again.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The arguments follow the bootstrap order (lookup, name, type, ...), so arguments[2] is the
     * MethodType the site must have.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The bootstrap must return a site whose target type equals the requested type exactly,
        // because callers use invokeExact with that type.
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take at least two parameters, and the first must be a Lookup;
        // otherwise BootstrapMethodError is thrown.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The identity handle for the class in arguments[2] checks the bootstrap result against
        // that type, so a mismatch fails with ClassCastException.
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static java.lang.LinkageError failure(ReflectiveOperationException exception) {
      // A LinkageError cause is returned as it is; otherwise the reflective exception is mapped,
      // for example NoSuchMethodException("x") to NoSuchMethodError("x").
      if (exception.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) exception.getCause();
      }
      java.lang.LinkageError error =
          new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      // The cause is the original cause if there is one, else the reflective exception itself.
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }

  private static void callConstructor(GpsNavigationMessageEvent$1 $self) {
    Linkage linkage$ = Linkage.cells.get(0);
    if (linkage$ == null) {
      try {
        // The trailing 0 fills the final int parameter of bootstrapType.
        linkage$ = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      } catch (LinkageError error$) {
        linkage$ = Linkage.keep(0, null, error$);
      }
    }
    try {
      ((CallSite) linkage$.get()).getTarget().invokeExact($self);
    } catch (Throwable thrown) {
      // Exceptions thrown by the constructor body reach the caller unwrapped.
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage$ = Linkage.cells.get(1);
    if (linkage$ == null) {
      try {
        // Resolved once and shared by the three method sites; a lookup failure is stored in slot 1
        // and thrown again to each of them.
        linkage$ = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error$) {
        linkage$ = Linkage.keep(1, null, Linkage.failure(error$));
      } catch (LinkageError error$) {
        linkage$ = Linkage.keep(1, null, error$);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType bootstrapType() {
    // Matches the argument list passed to Linkage.site: lookup, name, site type, target handle and
    // int flag.
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorSiteType() {
    // The receiver is an explicit first parameter because the findSpecial handle to an instance
    // method gains a leading receiver argument.
    return MethodType.methodType(void.class, new Class<?>[] {GpsNavigationMessageEvent$1.class});
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage$ = Linkage.cells.get(2);
    if (linkage$ == null) {
      try {
        // With findSpecial and this class as the special caller, the handle binds to this exact
        // private method with no virtual dispatch.
        linkage$ = Linkage.keep(2, MethodHandles.lookup().findSpecial(GpsNavigationMessageEvent$1.class, "$$robo$$android_location_GpsNavigationMessageEvent_1$__constructor__", constructorHandleType(), GpsNavigationMessageEvent$1.class), null);
      } catch (ReflectiveOperationException error$) {
        linkage$ = Linkage.keep(2, null, Linkage.failure(error$));
      } catch (LinkageError error$) {
        linkage$ = Linkage.keep(2, null, error$);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType constructorHandleType() {
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  private static GpsNavigationMessageEvent createFromParcelSite(GpsNavigationMessageEvent$1 $self, Parcel in) {
    Linkage linkage$ = Linkage.cells.get(3);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError error$) {
        linkage$ = Linkage.keep(3, null, error$);
      }
    }
    try {
      // The cast to GpsNavigationMessageEvent and the argument types must match
      // createFromParcelSiteType exactly, or invokeExact throws WrongMethodTypeException.
      return (GpsNavigationMessageEvent) ((CallSite) linkage$.get()).getTarget().invokeExact($self, in);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(GpsNavigationMessageEvent.class, new Class<?>[] {GpsNavigationMessageEvent$1.class, Parcel.class});
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linkage$ = Linkage.cells.get(4);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage.keep(4, MethodHandles.lookup().findSpecial(GpsNavigationMessageEvent$1.class, "$$robo$$android_location_GpsNavigationMessageEvent_1$createFromParcel", createFromParcelHandleType(), GpsNavigationMessageEvent$1.class), null);
      } catch (ReflectiveOperationException error$) {
        linkage$ = Linkage.keep(4, null, Linkage.failure(error$));
      } catch (LinkageError error$) {
        linkage$ = Linkage.keep(4, null, error$);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType createFromParcelHandleType() {
    return MethodType.methodType(GpsNavigationMessageEvent.class, new Class<?>[] {Parcel.class});
  }

  private static GpsNavigationMessageEvent[] newArraySite(GpsNavigationMessageEvent$1 $self, int size) {
    Linkage linkage$ = Linkage.cells.get(5);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError error$) {
        linkage$ = Linkage.keep(5, null, error$);
      }
    }
    try {
      // The array cast and the int argument make the call match newArraySiteType for invokeExact.
      return (GpsNavigationMessageEvent[]) ((CallSite) linkage$.get()).getTarget().invokeExact($self, size);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(GpsNavigationMessageEvent[].class, new Class<?>[] {GpsNavigationMessageEvent$1.class, int.class});
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage$ = Linkage.cells.get(6);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage.keep(6, MethodHandles.lookup().findSpecial(GpsNavigationMessageEvent$1.class, "$$robo$$android_location_GpsNavigationMessageEvent_1$newArray", newArrayHandleType(), GpsNavigationMessageEvent$1.class), null);
      } catch (ReflectiveOperationException error$) {
        linkage$ = Linkage.keep(6, null, Linkage.failure(error$));
      } catch (LinkageError error$) {
        linkage$ = Linkage.keep(6, null, error$);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType newArrayHandleType() {
    return MethodType.methodType(GpsNavigationMessageEvent[].class, new Class<?>[] {int.class});
  }

  private static Object initSite(GpsNavigationMessageEvent$1 $self) {
    Linkage linkage$ = Linkage.cells.get(7);
    if (linkage$ == null) {
      try {
        // The init site uses the separate three-parameter bootstrapInit under the name
        // "initializing", with no target handle and no int flag.
        linkage$ = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error$) {
        linkage$ = Linkage.keep(7, null, error$);
      }
    }
    try {
      // The cast to Object is needed so the call's type equals initSiteType, which returns Object.
      return (Object) ((CallSite) linkage$.get()).getTarget().invokeExact($self);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodHandle initHandle() {
    Linkage linkage$ = Linkage.cells.get(8);
    if (linkage$ == null) {
      try {
        // Cached in slot 8 apart from the main bootstrap, because its signature differs.
        linkage$ = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error$) {
        linkage$ = Linkage.keep(8, null, Linkage.failure(error$));
      } catch (LinkageError error$) {
        linkage$ = Linkage.keep(8, null, error$);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType initBootstrapType() {
    // Only lookup, name and type, matching the three arguments passed for the init site.
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initSiteType() {
    // Takes the receiver and returns the per-instance data object kept in __robo_data__.
    return MethodType.methodType(Object.class, new Class<?>[] {GpsNavigationMessageEvent$1.class});
  }
}
