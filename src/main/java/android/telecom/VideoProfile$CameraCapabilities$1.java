/*
 * Rebuilds VideoProfile.CameraCapabilities objects from a Parcel and allocates arrays of them,
 * through a Parcelable.Creator whose public methods only forward to call sites. Each call site is
 * bootstrapped on first use by Robolectric's InvokeDynamicSupport. It receives a findSpecial
 * handle to a private $$robo$$ method holding the default behaviour, and the caller invokes
 * whatever target the site ends up with. The nine static Linkage cells store each resolved site,
 * handle or LinkageError once, and every instance of the class shares them. The constructor fills
 * __robo_data__ through the init site before it invokes the constructor site.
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

/**
 * Parcelable creator for {@link VideoProfile.CameraCapabilities}, with Robolectric instrumentation
 * hooks.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class VideoProfile$CameraCapabilities$1
    implements android.os.Parcelable.Creator<android.telecom.VideoProfile.CameraCapabilities>,
        ShadowedObject {

  VideoProfile$CameraCapabilities$1() {
    // Init must come first: linkConstructor's site target may rely on __robo_data__, which only
    // $$robo$init sets.
    $$robo$init();
    linkConstructor(this);
  }

  private void __constructor__() {
    $$robo$$android_telecom_VideoProfile_CameraCapabilities_1$__constructor__();
  }

  /**
   * Default target bound into the constructor site via cell 2; the empty body means ordinary
   * construction does nothing beyond init.
   */
  private void $$robo$$android_telecom_VideoProfile_CameraCapabilities_1$__constructor__() {}

  @Override
  public android.telecom.VideoProfile.CameraCapabilities createFromParcel(android.os.Parcel source) {
    // The returned object comes from the cell 3 site's target, by default the private reader
    // below, not from code in this method.
    return linkCreateFromParcel(this, source);
  }

  private final android.telecom.VideoProfile.CameraCapabilities
  $$robo$$android_telecom_VideoProfile_CameraCapabilities_1$createFromParcel(
      android.os.Parcel source) {

    // Reads four values in a fixed order that must match the order they were written: int width,
    // int height, one byte for zoom support, and float maxZoom.
    int width = source.readInt();
    int height = source.readInt();
    // Any nonzero byte means true, so 1 and 2 both give supportsZoom true and only 0 gives false.
    boolean supportsZoom = source.readByte() != 0;
    float maxZoom = source.readFloat();

    // For a parcel holding 640, 480, byte 1 and 2.0f, this builds CameraCapabilities(640, 480,
    // true, 2.0f).
    VideoProfile.CameraCapabilities r = new VideoProfile.CameraCapabilities(width, height, supportsZoom, maxZoom);

    return r;
  }

  @Override
  public android.telecom.VideoProfile.CameraCapabilities[] newArray(int size) {
    return linkNewArray(this, size);
  }

  private final android.telecom.VideoProfile.CameraCapabilities[]
      $$robo$$android_telecom_VideoProfile_CameraCapabilities_1$newArray(int size) {
    // Size 0 gives an empty array; a negative size throws NegativeArraySizeException, which
    // reaches the caller unchanged through linkNewArray.
    return new android.telecom.VideoProfile.CameraCapabilities[size];
  }

  /**
   * Holds whatever the init site returned for this instance; transient, so standard Java
   * serialization leaves it out.
   */
  public transient java.lang.Object __robo_data__;

  protected void $$robo$init() {
    // Skips the init site once a non-null value is stored; if the site returned null, the next
    // call runs it again.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(VideoProfile$CameraCapabilities$1 shadowee) {
    // Cell 0 caches the constructor CallSite or the error from building it, so a failure here
    // makes every later construction throw the same error.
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
        // The catch covers BootstrapMethodError from Linkage.site and errors rethrown by the
        // handle getters, since both are LinkageErrors; other Errors escape uncached, and the next
        // call tries to resolve again.
        linkage = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(shadowee);
    } catch (Throwable t) {
      // Throwables from the target, checked ones included, propagate unwrapped; the throw only
      // lets the method end, since pass itself always throws.
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    // Cell 1 is shared by the three target-handle sites; this lookup needs a static method named
    // bootstrap with exactly the bootstrapType signature.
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
        // Reflective exceptions are mapped to LinkageErrors so that the cell always stores an
        // unchecked error.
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
    // Matches the Linkage.site argument lists in the link methods: lookup, name, site type, target
    // handle and the int 0.
    return MethodType.methodType(CallSite.class, ptypes);
  }

  private static java.lang.invoke.MethodType constructorType() {
    Class<? extends Object>[] ptypes = new Class[] {VideoProfile$CameraCapabilities$1.class};
    return MethodType.methodType(void.class, ptypes);
  }

  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // Because the caller class is this class, findSpecial can reach the private method and
        // binds it without virtual dispatch; the handle's type gains the receiver as first
        // parameter.
        linkage =
            Linkage.keep(
                2,
                java.lang.invoke.MethodHandles.lookup()
                    .findSpecial(
                        VideoProfile$CameraCapabilities$1.class,
                        "$$robo$$android_telecom_VideoProfile_CameraCapabilities_1$__constructor__",
                        noArgsType(),
                        VideoProfile$CameraCapabilities$1.class),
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

  private static android.telecom.VideoProfile.CameraCapabilities linkCreateFromParcel(
      VideoProfile$CameraCapabilities$1 shadowee, android.os.Parcel source) {
    // Cell 3 stores the createFromParcel site and cell 4 its target handle, following the same
    // lazy steps as linkConstructor.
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
      // Without this cast the invokeExact call would be typed as returning Object, would differ
      // from createFromParcelSiteType, and would throw WrongMethodTypeException.
      return (android.telecom.VideoProfile.CameraCapabilities)
          ((CallSite) linkage.get()).getTarget().invokeExact(shadowee, source);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType createFromParcelSiteType() {
    Class<? extends Object>[] ptypes =
        new Class[] { VideoProfile$CameraCapabilities$1.class, android.os.Parcel.class};
    // The site type is createFromParcelType with the receiver prepended, which is exactly the type
    // a findSpecial handle to the private reader has.
    return MethodType.methodType(android.telecom.VideoProfile.CameraCapabilities.class, ptypes);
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
                        VideoProfile$CameraCapabilities$1.class,
                        "$$robo$$android_telecom_VideoProfile_CameraCapabilities_1$createFromParcel",
                        createFromParcelType(),
                        VideoProfile$CameraCapabilities$1.class),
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
    return MethodType.methodType(android.telecom.VideoProfile.CameraCapabilities.class, ptypes);
  }

  private static android.telecom.VideoProfile.CameraCapabilities[] linkNewArray(
      VideoProfile$CameraCapabilities$1 shadowee, int size) {
    // Cells 5 and 6 hold the newArray site and its handle; size must stay a primitive int to match
    // Integer.TYPE in newArraySiteType.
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
      // The array-type cast keeps the invokeExact return type equal to newArraySiteType.
      return (android.telecom.VideoProfile.CameraCapabilities[])
          ((CallSite) linkage.get()).getTarget().invokeExact(shadowee, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType newArraySiteType() {
    Class<? extends Object>[] ptypes =
        new Class[] { VideoProfile$CameraCapabilities$1.class, Integer.TYPE};
    return MethodType.methodType(android.telecom.VideoProfile.CameraCapabilities[].class, ptypes);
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
                        VideoProfile$CameraCapabilities$1.class,
                        "$$robo$$android_telecom_VideoProfile_CameraCapabilities_1$newArray",
                        newArrayType(),
                        VideoProfile$CameraCapabilities$1.class),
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
    return MethodType.methodType(android.telecom.VideoProfile.CameraCapabilities[].class, ptypes);
  }

  private static java.lang.Object linkInit(VideoProfile$CameraCapabilities$1 shadowee) {
    // Cell 7's site comes from the bootstrap in cell 8, called with only lookup, name and type, so
    // the init site gets no target handle from this class.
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
      // The value returned here becomes __robo_data__ via $$robo$init.
      return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(shadowee);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    // Cell 8 needs a static bootstrapInit in InvokeDynamicSupport with exactly the three-parameter
    // initBootstrapType signature.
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
    Class<? extends Object>[] ptypes = new Class[] {VideoProfile$CameraCapabilities$1.class};
    // Init site type (VideoProfile$CameraCapabilities$1)Object; Linkage.site rejects any bootstrap
    // result whose target type differs.
    return MethodType.methodType(Object.class, ptypes);
  }

  /** Lazily resolved call sites and method handles, cached one per cell; failures are cached too. */
  private static final class Linkage {
    /**
     * Nine slots, indexed 0 to 8 as used above; each starts null and is written at most once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // The first Linkage stored wins; a thread that loses the race discards its own result and
      // returns the winner, so all callers use one value.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is thrown again on every get(), so a failed resolution is never retried.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap receives the arguments in order (Lookup, name, type, extras...); its
        // result must be a CallSite whose target type equals the requested type.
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
        // Non-Error throwables become BootstrapMethodError, a LinkageError, so the catch blocks in
        // the link methods can cache them.
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires a Lookup as first parameter and at least two parameters; the identity handle of
        // the class in arguments[2] converts the bootstrap's result to that type or fails.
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
      // A cause that is already a LinkageError is reused directly rather than wrapped.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // IncompatibleClassChangeError is the default; IllegalAccessException, NoSuchMethodException
      // and NoSuchFieldException each switch it to their matching Error with the same message.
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
      // The cause is the exception's own cause when present, otherwise the exception itself, so
      // the reflective detail stays in the stack trace.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased, so the original throwable leaves unchanged without a throws
      // clause at the call sites.
      throw (T) t;
    }
  }
}
