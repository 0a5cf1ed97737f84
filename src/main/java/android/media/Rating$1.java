/*
 * Supplies Rating objects from parcels as a Parcelable.Creator, with the constructor,
 * createFromParcel and newArray each dispatched through a lazily linked CallSite rather than
 * running their bodies inline. The sites come from InvokeDynamicSupport.bootstrap, which receives
 * handles to the private $$robo$$ bodies. Every linked site, handle or linking error is kept in
 * one slot of a static nine-element array and reused by all instances. Before the constructor site
 * runs, a bootstrapInit site produces the per-object value kept in __robo_data__.
 */
package android.media;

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

/**
 * Fixed cell layout: sites at 0 (constructor), 3 (createFromParcel), 5 (newArray) and 7 (init);
 * bootstrap handles at 1 and 8; private-body handles at 2, 4 and 6.
 */
@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
            + " it")
public class Rating$1 implements Parcelable.Creator<Rating>, ShadowedObject {
  /**
   * Per-object value from the init site, filled once during construction and exposed by
   * $$robo$getData.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_media_Rating_1$__constructor__() {}

  /**
   * Reads an int and then a float from the parcel's current position, in that order, and hands
   * both to the Rating constructor; if the parcel holds the values in another order, they are read
   * into the wrong slots.
   */
  private final Rating $$robo$$android_media_Rating_1$createFromParcel(Parcel parcel) {
    return new Rating(parcel.readInt(), parcel.readFloat(), null);
  }

  private final Rating[] $$robo$$android_media_Rating_1$newArray(int size) {
    // Array of size null entries; a negative size throws NegativeArraySizeException.
    return new Rating[size];
  }

  private void __constructor__() {
    this.$$robo$$android_media_Rating_1$__constructor__();
  }

  /**
   * Init comes first so that __robo_data__ is set before the constructor's call site target runs.
   */
  Rating$1() {
    $$robo$init();
    constructorSite(this);
  }

  @Override
  public Rating createFromParcel(Parcel parcel) {
    // Routed through the cell-3 site, so the returned Rating is whatever that site's target
    // produces.
    return createFromParcelSite(this, parcel);
  }

  @Override
  public Rating[] newArray(int size) {
    return newArraySite(this, size);
  }

  protected void $$robo$init() {
    // Skips the init site once a non-null value is stored; a null result leaves the field open to
    // another attempt.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use links cell 0 and then invokes it. Because bootstrapHandle and
   * constructorImplHandle throw their own cached LinkageErrors from inside this try, those errors
   * are cached again in cell 0.
   */
  private static void constructorSite(Rating$1 creator) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Racing threads may each run the bootstrap, but only the first result lands in the cell
        // and every thread uses that one.
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorSiteType(),
                    constructorImplHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    // The call's static type must equal (Rating$1)void for invokeExact; exceptions from the target
    // are rethrown unchanged through pass.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(creator);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Shared by the three method sites, so InvokeDynamicSupport.bootstrap is looked up only once per
   * class load.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException rx) {
        linked = Linkage.keep(1, null, Linkage.failure(rx));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Five parameters, in the order site receives them: Lookup, method name, site MethodType,
   * implementation MethodHandle, int.
   */
  private static MethodType bootstrapType() {
    Class[] types = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType constructorSiteType() {
    Class[] types = {Rating$1.class};
    return MethodType.methodType(void.class, types);
  }

  /**
   * findSpecial with Rating$1 as caller resolves the private body without virtual dispatch and
   * adds the receiver, turning ()void into (Rating$1)void, the same as constructorSiteType.
   */
  private static MethodHandle constructorImplHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        Rating$1.class,
                        "$$robo$$android_media_Rating_1$__constructor__",
                        constructorImplType(),
                        Rating$1.class),
                null);
      } catch (ReflectiveOperationException rx) {
        linked = Linkage.keep(2, null, Linkage.failure(rx));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorImplType() {
    Class[] types = {};
    return MethodType.methodType(void.class, types);
  }

  private static Rating createFromParcelSite(Rating$1 creator, Parcel parcel) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelSiteType(),
                    createFromParcelImplHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // Casting to Rating fixes invokeExact's static return type so it matches (Rating$1,
      // Parcel)Rating; leaving it out would fail the exact-type check.
      return (Rating) ((CallSite) linked.get()).getTarget().invokeExact(creator, parcel);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class[] types = {Rating$1.class, Parcel.class};
    return MethodType.methodType(Rating.class, types);
  }

  /**
   * The impl type (Parcel)Rating gains the Rating$1 receiver from findSpecial, giving the same
   * shape as createFromParcelSiteType.
   */
  private static MethodHandle createFromParcelImplHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        Rating$1.class,
                        "$$robo$$android_media_Rating_1$createFromParcel",
                        createFromParcelImplType(),
                        Rating$1.class),
                null);
      } catch (ReflectiveOperationException rx) {
        linked = Linkage.keep(4, null, Linkage.failure(rx));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelImplType() {
    Class[] types = {Parcel.class};
    return MethodType.methodType(Rating.class, types);
  }

  private static Rating[] newArraySite(Rating$1 creator, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    newArraySiteType(),
                    newArrayImplHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      // Same dispatch as createFromParcelSite, using cells 5 and 6; the Rating[] cast matches
      // newArraySiteType.
      return (Rating[]) ((CallSite) linked.get()).getTarget().invokeExact(creator, size);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    Class[] types = {Rating$1.class, int.class};
    return MethodType.methodType(Rating[].class, types);
  }

  private static MethodHandle newArrayImplHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        Rating$1.class,
                        "$$robo$$android_media_Rating_1$newArray",
                        newArrayImplType(),
                        Rating$1.class),
                null);
      } catch (ReflectiveOperationException rx) {
        linked = Linkage.keep(6, null, Linkage.failure(rx));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayImplType() {
    Class[] types = {int.class};
    return MethodType.methodType(Rating[].class, types);
  }

  /**
   * Unlike the method sites, this one passes bootstrapInit only a lookup, the name "initializing"
   * and the (Rating$1)Object type.
   */
  private static Object initSite(Rating$1 creator) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                7,
                Linkage.site(
                    initBootstrapHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initSiteType()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      // invokeExact needs the (Object) cast to match the Object return in initSiteType.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(creator);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                null);
      } catch (ReflectiveOperationException rx) {
        linked = Linkage.keep(8, null, Linkage.failure(rx));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Three parameters, matching the three arguments initSite gives to site.
   */
  private static MethodType initBootstrapType() {
    Class[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initSiteType() {
    Class[] types = {Rating$1.class};
    return MethodType.methodType(Object.class, types);
  }

  // Caches each linked call site or handle, or the error from linking it, once per cell.
  private static final class Linkage {
    /**
     * One slot per fixed index; once a slot is non-null it never changes, since keep compares
     * against null.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // The second read returns the stored entry even when this call's compareAndSet lost, so all
      // callers see the same value or error.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // Rethrows the identical cached error on every call; value is null whenever an error is
      // present.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] must be the MethodType the site was asked for; a CallSite whose target type differs
     * is rejected, and a non-CallSite result is rejected as well.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable thrown) {
        // Non-Error failures, including the two exceptions thrown above, are wrapped in
        // BootstrapMethodError so callers can cache them as LinkageErrors.
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Checks that the bootstrap takes a Lookup first and at least two parameters, then converts
     * its result through identity on the class in args[2]; failures surface as
     * BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Turns a reflective lookup failure into the matching LinkageError subtype, defaulting to
     * IncompatibleClassChangeError, or returns the cause directly when it is already a
     * LinkageError.
     */
    static LinkageError failure(ReflectiveOperationException rx) {
      if (rx.getCause() instanceof LinkageError) {
        return (LinkageError) rx.getCause();
      }
      LinkageError e = new IncompatibleClassChangeError(rx.getMessage());
      if (rx instanceof IllegalAccessException) {
        e = new IllegalAccessError(rx.getMessage());
      }
      if (rx instanceof NoSuchMethodException) {
        e = new NoSuchMethodError(rx.getMessage());
      }
      if (rx instanceof NoSuchFieldException) {
        e = new NoSuchFieldError(rx.getMessage());
      }
      // The cause is rx's own cause if present, otherwise rx, so the reflective detail is not
      // lost.
      e.initCause(rx.getCause() == null ? rx : rx.getCause());
      return e;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased, so checked throwables pass without being declared; returning
      // RuntimeException lets callers write throw pass(t).
      throw (T) t;
    }
  }
}
