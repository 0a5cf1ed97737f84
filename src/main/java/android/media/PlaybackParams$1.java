/*
 * Acts as the Parcelable.Creator for PlaybackParams, but none of its entry points (the
 * constructor, createFromParcel and newArray) runs its own body directly. Each one goes through a
 * CallSite that InvokeDynamicSupport.bootstrap builds from a handle to the matching private
 * $$robo$$ method, and the site's target decides what actually runs. Sites and handles are linked
 * lazily on first use and stored in the nine-slot Linkage.cells array, so later calls skip
 * linking. A link failure is stored too and is rethrown on every later call. Construction first
 * fills __robo_data__ through a separate bootstrapInit site and then dispatches the constructor
 * site.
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
 * Cells 0, 3, 5 and 7 hold the CallSites for the constructor, createFromParcel, newArray and init.
 * Cells 1 and 8 hold the two bootstrap handles, and cells 2, 4 and 6 hold the handles to the
 * private bodies. Each helper uses a fixed index, so adding a site means growing the array size in
 * Linkage.
 */
@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
            + " it")
public class PlaybackParams$1 implements Parcelable.Creator<PlaybackParams>, ShadowedObject {
  /**
   * Holds whatever the init call site returns; it is set by $$robo$init and read back through
   * $$robo$getData, and transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_media_PlaybackParams_1$__constructor__() {}

  /**
   * Body reached only through the handle in cell 4; it builds the result from the parcel, starting
   * at the parcel's current read position.
   */
  private final PlaybackParams $$robo$$android_media_PlaybackParams_1$createFromParcel(
      Parcel in) {
    return new PlaybackParams(in, null);
  }

  private final PlaybackParams[] $$robo$$android_media_PlaybackParams_1$newArray(int size) {
    // Returns an array of size nulls; a negative size throws NegativeArraySizeException.
    return new PlaybackParams[size];
  }

  private void __constructor__() {
    this.$$robo$$android_media_PlaybackParams_1$__constructor__();
  }

  /**
   * $$robo$init runs before the constructor site, so __robo_data__ is already set when the
   * constructor's target runs.
   */
  PlaybackParams$1() {
    $$robo$init();
    constructorSite(this);
  }

  @Override
  public PlaybackParams createFromParcel(Parcel in) {
    // Goes through the cell-3 site instead of calling the private body, so the site's target
    // decides what is returned.
    return createFromParcelSite(this, in);
  }

  @Override
  public PlaybackParams[] newArray(int size) {
    return newArraySite(this, size);
  }

  protected void $$robo$init() {
    // The null check lets the init site run only once per object, unless the init target returned
    // null, in which case a later call runs it again.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links the constructor site on the first call, then invokes it with this object as the only
   * argument. A LinkageError from bootstrap, from a failed handle lookup or from site's checks is
   * stored in cell 0, so every later construction rethrows it without retrying.
   */
  private static void constructorSite(PlaybackParams$1 creator) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Two threads can both get here and both run the bootstrap; keep stores only the first
        // result, and both threads go on with that stored entry.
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
    // invokeExact needs the call's static type to match the site type (PlaybackParams$1)void
    // exactly, which constructorSiteType provides. Any throwable from the target, checked or not,
    // leaves through pass without wrapping.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(creator);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap once and shares it from cell 1 among the three method
   * sites; a lookup failure becomes a cached LinkageError through failure.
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
   * The five parameter types line up with the five arguments each site call passes after the
   * handle: lookup, name, site type, implementation handle and an int.
   */
  private static MethodType bootstrapType() {
    Class[] types = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType constructorSiteType() {
    Class[] types = {PlaybackParams$1.class};
    return MethodType.methodType(void.class, types);
  }

  /**
   * findSpecial binds directly to the private method in this class, with no virtual dispatch, and
   * prepends the receiver. The ()void type from constructorImplType therefore becomes
   * (PlaybackParams$1)void, matching constructorSiteType.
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
                        PlaybackParams$1.class,
                        "$$robo$$android_media_PlaybackParams_1$__constructor__",
                        constructorImplType(),
                        PlaybackParams$1.class),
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

  private static PlaybackParams createFromParcelSite(PlaybackParams$1 creator, Parcel parcel) {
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
      // The cast is required so that invokeExact sees the static return type PlaybackParams, which
      // matches the site type (PlaybackParams$1, Parcel)PlaybackParams; without it the exact-type
      // check fails at run time.
      return (PlaybackParams) ((CallSite) linked.get()).getTarget().invokeExact(creator, parcel);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class[] types = {PlaybackParams$1.class, Parcel.class};
    return MethodType.methodType(PlaybackParams.class, types);
  }

  private static MethodHandle createFromParcelImplHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        PlaybackParams$1.class,
                        "$$robo$$android_media_PlaybackParams_1$createFromParcel",
                        createFromParcelImplType(),
                        PlaybackParams$1.class),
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
    return MethodType.methodType(PlaybackParams.class, types);
  }

  private static PlaybackParams[] newArraySite(PlaybackParams$1 creator, int size) {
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
      // Same scheme as createFromParcel, in cells 5 and 6; size passes through unchanged, and the
      // array cast keeps the static type equal to newArraySiteType.
      return (PlaybackParams[]) ((CallSite) linked.get()).getTarget().invokeExact(creator, size);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    Class[] types = {PlaybackParams$1.class, int.class};
    return MethodType.methodType(PlaybackParams[].class, types);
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
                        PlaybackParams$1.class,
                        "$$robo$$android_media_PlaybackParams_1$newArray",
                        newArrayImplType(),
                        PlaybackParams$1.class),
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
    return MethodType.methodType(PlaybackParams[].class, types);
  }

  /**
   * The init site is bootstrapped by bootstrapInit with only lookup, name and type and no
   * implementation handle; its target takes this object and returns the value stored in
   * __robo_data__.
   */
  private static Object initSite(PlaybackParams$1 creator) {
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
      // The (Object) cast gives invokeExact the Object return type that initSiteType declares.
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

  private static MethodType initBootstrapType() {
    Class[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initSiteType() {
    Class[] types = {PlaybackParams$1.class};
    return MethodType.methodType(Object.class, types);
  }

  // Caches each linked call site or handle, or the error from linking it, once per cell.
  private static final class Linkage {
    /**
     * Nine slots, one for each fixed index above; a slot stays null until first linked and never
     * changes after that, because keep writes only over null.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs the entry only if the slot is still empty, and the second read
     * returns the slot's contents. A caller that lost a race therefore gets the winner's entry,
     * and a later failure never replaces a success stored first.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A stored error is rethrown as the same instance each time; when an error is stored, value
      // is null in every keep call above.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args follow the bootstrap's parameter order, so args[2] is the requested MethodType. For
     * example, a createFromParcel target typed other than (PlaybackParams$1, Parcel)PlaybackParams
     * is rejected with WrongMethodTypeException.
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
        // The ClassCastException and WrongMethodTypeException thrown above are not Errors, so they
        // end up here wrapped in BootstrapMethodError, which callers catch as a LinkageError and
        // cache.
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Accepts only a bootstrap whose first of at least two parameters is a Lookup. Its result is
     * passed through an identity handle for the class in args[2], which converts or casts it to
     * that type; any non-Error failure becomes BootstrapMethodError.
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
     * Maps a reflective lookup failure to the matching LinkageError: IllegalAccessException to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that is already
     * a LinkageError is returned as it is.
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
      // Keeps the detail in the chain: the cause is rx's own cause if it has one, otherwise rx
      // itself.
      e.initCause(rx.getCause() == null ? rx : rx.getCause());
      return e;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // Erasure makes the cast to T a no-op, so a checked throwable escapes without a throws
      // clause; the RuntimeException return type lets callers write throw pass(t) so Java treats
      // that path as ended.
      throw (T) t;
    }
  }
}
