/*
 * Implements the Parcelable creator for Surface under Robolectric, where the constructor,
 * createFromParcel and newArray each run through a CallSite built by InvokeDynamicSupport instead
 * of calling their private bodies directly. Each bootstrap handle, target handle and call site is
 * linked on first use and cached in its own slot of a shared static AtomicReferenceArray, together
 * with any LinkageError, so a failed link is rethrown on every later call. The constructor must
 * run $$robo$init before invokeConstructor, so __robo_data__ is filled from the "initializing"
 * site first. The private $$robo$$ methods hold the actual behavior: an empty constructor body,
 * reading a Surface from a parcel, and allocating an array.
 */
package android.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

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
public class Surface$1 implements Parcelable.Creator<Surface>, ShadowedObject {

  private void __constructor__() {
    $$robo$$android_view_Surface_1$__constructor__();
  }

  /**
   * Initialization data is set up before the constructor call site runs, so the redirected
   * constructor already sees __robo_data__.
   */
  Surface$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public Surface createFromParcel(Parcel source) {
    return invokeCreateFromParcel(this, source);
  }

  @Override
  public Surface[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  // Lazily linked call sites and method handles, one cell per slot.
  private static final class Linkage {

    /**
     * Callers in this class set exactly one of value and error: either a linked handle or site, or
     * the failure from linking it.
     */
    final Object value;
    final LinkageError error;


    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }


    /**
     * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor target, 3 createFromParcel
     * site, 4 its target, 5 newArray site, 6 its target, 7 initializing site, 8 bootstrapInit
     * handle.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<>(9);

    /**
     * compareAndSet only fills an empty slot, so when threads race the first stored result wins
     * and every racer returns that same entry; a loser's handle or error is dropped.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }


    /**
     * A cached failure is thrown again on each call, so a slot that failed once never retries
     * linking.
     */
    Object get() {
      if (error != null) {
        throw error;
      }

      return value;
    }


    /**
     * arguments[2] is the site's MethodType, because every caller passes lookup, name, then type
     * first. A non-CallSite result or a target of another type is wrapped in BootstrapMethodError,
     * while any Error from the bootstrap passes through unchanged.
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


    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
     * Turns a reflective lookup failure into the LinkageError a failed link would raise. For
     * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
     * message and itself as the cause. A cause that is already a LinkageError is returned as is.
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

      error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
      return error;
    }


    // Rethrows any throwable without wrapping it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is erased and never checked at run time, so a checked Throwable from
      // invokeExact escapes undeclared; the RuntimeException return type only lets callers write
      // throw.
      throw (T) thrown;
    }
  }

  /**
   * Resolves the static InvokeDynamicSupport.bootstrap method with the five-parameter type below
   * and caches it in slot 1. Lookup failures are converted by failure and cached in its place.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);

    if (linked == null) {
      try {
        linked = Linkage.keep(
            1,
            MethodHandles.lookup().findStatic(
              InvokeDynamicSupport.class,
              "bootstrap",
              bootstrapType()
            ),
            null
          );
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class
      };
    return MethodType.methodType(
        CallSite.class,
        parameters
      );
  }

  /**
   * If bootstrapHandle or constructorHandle throws a LinkageError, site is never reached, and that
   * error is cached in slot 0 as well.
   */
  private static void invokeConstructor(Surface$1 self) {
    Linkage linked = Linkage.cells.get(0);

    if (linked == null) {
      try {
        linked = Linkage.keep(
          0,
          Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "__constructor__",
            constructorSiteType(),
            constructorHandle(),
            0
          ),
          null
        );
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }

    // invokeExact needs the exact static type (Surface$1)void, matching constructorSiteType, or it
    // throws WrongMethodTypeException.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {Surface$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with Surface$1 as the special caller binds to this class's private body without
   * virtual dispatch. The receiver becomes a leading parameter, giving (Surface$1)void.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);

    if (linked == null) {
      try {
        linked = Linkage.keep(
            2,
            MethodHandles.lookup().findSpecial(
              Surface$1.class,
              "$$robo$$android_view_Surface_1$__constructor__",
              constructorType(),
              Surface$1.class
            ),
            null
          );
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Follows the same pattern as invokeConstructor, using slot 3 for the site and slot 4 for the
   * target.
   */
  private static Surface invokeCreateFromParcel(Surface$1 self, Parcel source) {
    Linkage linked = Linkage.cells.get(3);

    if (linked == null) {
      try {
        linked = Linkage.keep(
          3,
          Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "createFromParcel",
            createFromParcelSiteType(),
            createFromParcelHandle(),
            0
          ),
          null
        );
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }

    // The cast to Surface is part of the exact call type (Surface$1,Parcel)Surface that
    // invokeExact checks.
    try {
      return (Surface) ((CallSite) linked.get()).getTarget()
          .invokeExact(self, source);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = {Surface$1.class, Parcel.class};
    return MethodType.methodType(Surface.class, parameters);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);

    if (linked == null) {
      try {
        linked = Linkage.keep(
            4,
            MethodHandles.lookup().findSpecial(
              Surface$1.class,
              "$$robo$$android_view_Surface_1$createFromParcel",
              createFromParcelType(),
              Surface$1.class
            ),
            null
          );
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] parameters = {Parcel.class};
    return MethodType.methodType(Surface.class, parameters);
  }

  /**
   * Uses slots 5 and 6, and the exact type (Surface$1,int)Surface[].
   */
  private static Surface[] invokeNewArray(Surface$1 self, int size) {
    Linkage linked = Linkage.cells.get(5);

    if (linked == null) {
      try {
        linked = Linkage.keep(
          5,
          Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "newArray",
            newArraySiteType(),
            newArrayHandle(),
            0
          ),
          null
        );
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }

    try {
      return (Surface[]) ((CallSite) linked.get()).getTarget()
          .invokeExact(self, size);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters = {Surface$1.class, int.class};
    return MethodType.methodType(Surface[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);

    if (linked == null) {
      try {
        linked = Linkage.keep(
            6,
            MethodHandles.lookup().findSpecial(
              Surface$1.class,
              "$$robo$$android_view_Surface_1$newArray",
              newArrayType(),
              Surface$1.class
            ),
            null
          );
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
    return MethodType.methodType(Surface[].class, parameters);
  }

  /**
   * Unlike the other sites, this one uses bootstrapInit and passes only lookup, name and type.
   * arguments[2] is still the site type, so site's type check applies unchanged.
   */
  private static Object invokeInitializing(Surface$1 self) {
    Linkage linked = Linkage.cells.get(7);

    if (linked == null) {
      try {
        linked = Linkage.keep(
          7,
          Linkage.site(
            bootstrapInitHandle(),
            MethodHandles.lookup(),
            "initializing",
            initializingSiteType()
          ),
          null
        );
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }

    // The (Object) cast keeps the call type exactly (Surface$1)Object.
    try {
      return (Object) ((CallSite) linked.get()).getTarget()
          .invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);

    if (linked == null) {
      try {
        linked = Linkage.keep(
            8,
            MethodHandles.lookup().findStatic(
              InvokeDynamicSupport.class,
              "bootstrapInit",
              bootstrapInitType()
            ),
            null
          );
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class
      };
    return MethodType.methodType(
        CallSite.class,
        parameters
      );
  }

  private static MethodType initializingSiteType() {
    Class<?>[] parameters = {Surface$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private void $$robo$$android_view_Surface_1$__constructor__() {
  }

  /**
   * Any Exception from building the Surface or from readFromParcel is logged under the tag
   * "Surface", and null is returned, so callers must accept a null element. Errors still
   * propagate.
   */
  private final Surface $$robo$$android_view_Surface_1$createFromParcel(Parcel source) {
    try {
      Surface s = new Surface();
      s.readFromParcel(source);
      return s;
    } catch (Exception e) {
      Log.e("Surface", "Exception creating surface from parcel", e);
      return null;
    }
  }

  /**
   * A negative size throws NegativeArraySizeException, and a size of 0 yields an empty array.
   */
  private final Surface[] $$robo$$android_view_Surface_1$newArray(int size) {
    return new Surface[size];
  }

  /**
   * transient excludes this from Java serialization, so a deserialized instance starts with it
   * null.
   */
  public transient Object __robo_data__;

  /**
   * The initializing site is only called while the field is null. If that site returns null, the
   * next call runs it again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }
}
