/*
 * Rebuilds VideoProfile objects from a Parcel and allocates VideoProfile arrays, as a
 * Parcelable.Creator whose public methods do no work themselves. Each public entry point hands off
 * to a static link method. That method lazily bootstraps a CallSite through Robolectric's
 * InvokeDynamicSupport, passing a findSpecial handle to the matching private $$robo$$ method, and
 * then calls the site's target. Resolved sites, handles and resolution errors go into nine static
 * Linkage cells with one fixed index per purpose, so every instance reuses the first stored
 * result. Construction runs the init site that fills __robo_data__ before the constructor site.
 */
package android.telecom;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

/** Parcelable creator for {@link VideoProfile}, with Robolectric instrumentation hooks. */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class VideoProfile$1
    implements android.os.Parcelable.Creator<android.telecom.VideoProfile>, ShadowedObject {

  /**
   * Runs the init site first, so __robo_data__ is already set when the constructor site in cell 0
   * is invoked.
   */
  VideoProfile$1() {
    $$robo$init();
    linkConstructor(this);
  }

  private void __constructor__() {
    $$robo$$android_telecom_VideoProfile_1$__constructor__();
  }

  /**
   * Target of the handle cached in cell 2; its body is empty, so the default construction path
   * adds nothing after $$robo$init.
   */
  private void $$robo$$android_telecom_VideoProfile_1$__constructor__() {}

  @Override
  public android.telecom.VideoProfile createFromParcel(android.os.Parcel source) {
    // Resolves cell 3 on first use; the site's target decides what builds the result, by default
    // the private reader below.
    return linkCreateFromParcel(this, source);
  }

  private final android.telecom.VideoProfile $$robo$$android_telecom_VideoProfile_1$createFromParcel(
      android.os.Parcel source) {

    // Reads two ints in fixed order, state then quality; a parcel holding 3 then 1 yields new
    // VideoProfile(3, 1), so these reads must follow the order the values were written.
    int state = source.readInt();
    int quality = source.readInt();

    VideoProfile.class.getClassLoader();
    VideoProfile r = new VideoProfile(state, quality);

    return r;
  }

  @Override
  public android.telecom.VideoProfile[] newArray(int size) {
    return linkNewArray(this, size);
  }

  private final android.telecom.VideoProfile[] $$robo$$android_telecom_VideoProfile_1$newArray(
      int size) {
    // Length comes straight from size: 0 gives an empty array, and a negative value throws
    // NegativeArraySizeException, which linkNewArray rethrows unchanged.
    return new android.telecom.VideoProfile[size];
  }

  /**
   * Per-instance value produced by the init site; transient, so standard Java serialization skips
   * it.
   */
  public transient java.lang.Object __robo_data__;

  protected void $$robo$init() {
    // The null check limits init to one successful call per instance; a null result leaves the
    // field empty, so a later call would run the init site again.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(VideoProfile$1 shadowee) {
    // Cell 0 holds the constructor CallSite or the LinkageError from building it; a cached error
    // is rethrown by get() on every later construction.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        // Only LinkageError is cached, which covers BootstrapMethodError from Linkage.site and
        // cached errors rethrown by bootstrapHandle or constructorHandle; any other Error
        // propagates without filling the cell, so a later call retries.
        linkage = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the call's static types to equal the site type (VideoProfile$1)void, which
    // shadowee's declared type supplies.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(shadowee);
    } catch (Throwable t) {
      // pass rethrows whatever the target threw, checked or not, without wrapping; the throw
      // keyword lets the method end without a return, since pass never returns.
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    // Cell 1 caches the static bootstrap shared by the constructor, createFromParcel and newArray
    // sites; it must exist with exactly the bootstrapType signature, or resolution fails with a
    // mapped LinkageError.
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                1,
                java.lang.invoke.MethodHandles.lookup()
                    .findStatic(
                        org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrap",
                        bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        // failure turns a reflective exception into the matching LinkageError, so the cell always
        // stores an unchecked error type.
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    Class<? extends Object>[] ptypes =
        new Class[] {
          java.lang.invoke.MethodHandles.Lookup.class,
          java.lang.String.class,
          java.lang.invoke.MethodType.class,
          java.lang.invoke.MethodHandle.class,
          Integer.TYPE
        };
    // Yields (Lookup, String, MethodType, MethodHandle, int)CallSite, matching the argument list
    // the link methods pass to Linkage.site, including the trailing 0 in the int slot.
    return MethodType.methodType(CallSite.class, ptypes);
  }

  private static java.lang.invoke.MethodType constructorType() {
    Class<? extends Object>[] ptypes = new Class[] {VideoProfile$1.class};
    return MethodType.methodType(void.class, ptypes);
  }

  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with this class as caller binds the private method without virtual dispatch;
        // the handle takes the receiver first, giving (VideoProfile$1)void to match
        // constructorType.
        linkage =
            Linkage.keep(
                2,
                java.lang.invoke.MethodHandles.lookup()
                    .findSpecial(
                        VideoProfile$1.class,
                        "$$robo$$android_telecom_VideoProfile_1$__constructor__",
                        noArgsType(),
                        VideoProfile$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType noArgsType() {
    Class<? extends Object>[] ptypes = new Class[] {};
    return MethodType.methodType(void.class, ptypes);
  }

  private static android.telecom.VideoProfile linkCreateFromParcel(
      VideoProfile$1 shadowee, android.os.Parcel source) {
    // Same lazy pattern as linkConstructor, with cell 3 for the site and cell 4 for its target
    // handle.
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelSiteType(),
                    createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      // The cast is part of the invokeExact call's symbolic type; without it the call would be
      // typed as returning Object, would not match createFromParcelSiteType, and would throw
      // WrongMethodTypeException.
      return (android.telecom.VideoProfile)
          ((CallSite) linkage.get()).getTarget().invokeExact(shadowee, source);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType createFromParcelSiteType() {
    Class<? extends Object>[] ptypes =
        new Class[] {VideoProfile$1.class, android.os.Parcel.class};
    // The site type carries the receiver explicitly, (VideoProfile$1, Parcel)VideoProfile, one
    // parameter more than createFromParcelType.
    return MethodType.methodType(android.telecom.VideoProfile.class, ptypes);
  }

  private static java.lang.invoke.MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                4,
                java.lang.invoke.MethodHandles.lookup()
                    .findSpecial(
                        VideoProfile$1.class,
                        "$$robo$$android_telecom_VideoProfile_1$createFromParcel",
                        createFromParcelType(),
                        VideoProfile$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType createFromParcelType() {
    Class<? extends Object>[] ptypes = new Class[] {android.os.Parcel.class};
    return MethodType.methodType(android.telecom.VideoProfile.class, ptypes);
  }

  private static android.telecom.VideoProfile[] linkNewArray(
      VideoProfile$1 shadowee, int size) {
    // Cells 5 and 6; size stays a primitive int so the call matches the Integer.TYPE parameter of
    // newArraySiteType exactly.
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapHandle(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "newArray",
                    newArraySiteType(),
                    newArrayHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }
    try {
      return (android.telecom.VideoProfile[])
          ((CallSite) linkage.get()).getTarget().invokeExact(shadowee, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType newArraySiteType() {
    Class<? extends Object>[] ptypes = new Class[] {VideoProfile$1.class, Integer.TYPE};
    return MethodType.methodType(android.telecom.VideoProfile[].class, ptypes);
  }

  private static java.lang.invoke.MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                6,
                java.lang.invoke.MethodHandles.lookup()
                    .findSpecial(
                        VideoProfile$1.class,
                        "$$robo$$android_telecom_VideoProfile_1$newArray",
                        newArrayType(),
                        VideoProfile$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType newArrayType() {
    Class<? extends Object>[] ptypes = new Class[] {Integer.TYPE};
    return MethodType.methodType(android.telecom.VideoProfile[].class, ptypes);
  }

  private static java.lang.Object linkInit(VideoProfile$1 shadowee) {
    // Cell 7 holds the init site, built by a separate bootstrap from cell 8 that takes only
    // lookup, name and type and no target handle.
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                7,
                Linkage.site(
                    initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()),
                null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(7, null, e);
      }
    }
    try {
      // The result becomes __robo_data__ through $$robo$init.
      return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(shadowee);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                8,
                java.lang.invoke.MethodHandles.lookup()
                    .findStatic(
                        org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrapInit",
                        initBootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(8, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType initBootstrapType() {
    Class<? extends Object>[] ptypes =
        new Class[] {
          java.lang.invoke.MethodHandles.Lookup.class,
          java.lang.String.class,
          java.lang.invoke.MethodType.class,
        };
    return MethodType.methodType(CallSite.class, ptypes);
  }

  private static java.lang.invoke.MethodType initType() {
    Class<? extends Object>[] ptypes = new Class[] {VideoProfile$1.class};
    return MethodType.methodType(Object.class, ptypes);
  }

  /** Lazily resolved call sites and method handles, cached one per cell; failures are cached too. */
  private static final class Linkage {
    /**
     * Indices 0 to 8, each filled once by keep; AtomicReferenceArray makes the stored Linkage
     * visible to all threads.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet installs only into an empty cell, so when threads race the first entry wins
      // and every caller gets back that same entry, even if its own result differed.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // The same cached error object is thrown on every call, so a failed resolution never
      // retries.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The arguments are (Lookup, name, type, extras...); any non-Error throwable from the
        // bootstrap or from the checks is wrapped in BootstrapMethodError, which is a LinkageError
        // that callers then cache.
        Object callSite = bootstrap.invokeWithArguments(arguments);
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the expected call site type
        if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires at least two parameters with a Lookup first, then passes the bootstrap's result
        // through an identity handle of the class in arguments[2], which converts it to that type
        // or fails.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned as is; for example, a
      // NoSuchMethodException with message m and no cause becomes NoSuchMethodError(m) with that
      // exception as its cause.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased, so the original throwable propagates as is while callers need no
      // throws clause.
      throw (T) t;
    }
  }
}
