package android.content.res;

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

/** Instrumented {@link Parcelable.Creator} for {@link CompatibilityInfo}. */
@DoNotMock(
        value =
                "This class is final. Consider either:\n"
                        + "1. Using the real class.\n"
                        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow"
                        + " for it")
public class CompatibilityInfo$2 implements Parcelable.Creator<CompatibilityInfo>, ShadowedObject {
  /**
   * Per-instance data produced by the "initializing" call site; transient, so it is never
   * serialized and is rebuilt by $$robo$init when null.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_content_res_CompatibilityInfo_2$__constructor__() {

  }

  /**
   * Original createFromParcel body; the public method reaches it only through the call site in
   * cell 3.
   */
  private final CompatibilityInfo $$robo$$android_content_res_CompatibilityInfo_2$createFromParcel(Parcel source) {
    // Passes null as the second constructor argument; the parcel alone supplies the state.
    return new CompatibilityInfo(source, null);
  }

  /**
   * Original newArray body; a negative size throws NegativeArraySizeException from the array
   * creation.
   */
  private final CompatibilityInfo[] $$robo$$android_content_res_CompatibilityInfo_2$newArray(int size) {
    return new CompatibilityInfo[size];
  }

  private void __constructor__() {
    $$robo$$android_content_res_CompatibilityInfo_2$__constructor__();
  }

  /**
   * Data is set up before the constructor body runs through its call site.
   */
  CompatibilityInfo$2() {
    $$robo$init();
    callConstructor(this);
  }

  /** Redirected method */
  @Override
  public CompatibilityInfo createFromParcel(Parcel source) {
    // Routed through an invokedynamic site so the call can be redirected; with no redirect it
    // reaches the original body.
    return createFromParcelSite(this, source);
  }

  /** Redirected method */
  @Override
  public CompatibilityInfo[] newArray(int size) {
    // Routed like createFromParcel, through the site in cell 5.
    return newArraySite(this, size);
  }

  protected void $$robo$init() {
    // Skips a second initialization if $$robo$init has already filled the data.
    if (__robo_data__ == null) {
      __robo_data__ = initData(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Runs the constructor body through its invokedynamic call site, linking the site on first use.
   */
  private static void callConstructor(CompatibilityInfo$2 instance) {
    // Cell 0 caches the linked constructor call site; a null cell means no attempt has finished
    // yet.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Concurrent callers may each link; keep stores only the first result and returns that
        // entry to all of them.
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorBodyHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        // A link failure is cached, so later constructions rethrow it rather than linking again.
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      // Lets checked throwables from the target propagate unchanged, without wrapping them.
      throw Linkage.pass(thrown);
    }
  }

  /** Handle to InvokeDynamicSupport.bootstrap, looked up on first use. */
  private static MethodHandle bootstrapHandle() {
    // Cell 1 is shared by the constructor, createFromParcel and newArray sites, so the bootstrap
    // lookup happens only once.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        // Reflective lookup failures become LinkageErrors so they are cached like other link
        // failures.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /** The method type of InvokeDynamicSupport.bootstrap. */
  private static MethodType bootstrapType() {
    // The order must match the arguments passed to Linkage.site: lookup, name, type, body handle,
    // then the int 0.
    Class<?>[] parameters = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  /** The constructor call site's type, with the instance as its only parameter. */
  private static MethodType constructorType() {
    Class<?>[] parameters = {CompatibilityInfo$2.class};
    return MethodType.methodType(void.class, parameters);
  }

  /** Returns this class's original constructor body as a MethodHandle. */
  private static MethodHandle constructorBodyHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial binds the private body to this exact class, so an override cannot replace
        // it.
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        CompatibilityInfo$2.class,
                        "$$robo$$android_content_res_CompatibilityInfo_2$__constructor__",
                        noArgVoidType(),
                        CompatibilityInfo$2.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /** The type of methods that take no parameters and return void. */
  private static MethodType noArgVoidType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Call site for {@code createFromParcel}, linked on first use. Includes handling for any linkage
   * errors that may occur.
   */
  private static CompatibilityInfo createFromParcelSite(CompatibilityInfo$2 instance, Parcel source) {
    // Cell 3 holds the createFromParcel site; a failure there does not affect newArray's cell 5.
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
                    createFromParcelType(),
                    createFromParcelBodyHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // Both casts keep the call's static type equal to createFromParcelType, which invokeExact
      // requires.
      return (CompatibilityInfo) (((CallSite) linked.get()).getTarget().invokeExact(instance, source));
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /** The type of {@code createFromParcel} with the receiver as the first parameter. */
  private static MethodType createFromParcelType() {
    // The receiver comes first because the site is static but the body it reaches is an instance
    // method.
    Class<?>[] parameters = {CompatibilityInfo$2.class, Parcel.class};
    return MethodType.methodType(CompatibilityInfo.class, parameters);
  }

  /** Returns the original body of {@code createFromParcel} as a MethodHandle. */
  private static MethodHandle createFromParcelBodyHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        CompatibilityInfo$2.class,
                        "$$robo$$android_content_res_CompatibilityInfo_2$createFromParcel",
                        createFromParcelBodyType(),
                        CompatibilityInfo$2.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /** Like {@link #createFromParcelType} but without the receiver instance. */
  private static MethodType createFromParcelBodyType() {
    // findSpecial adds the receiver itself, so this type leaves it out; the result matches
    // createFromParcelType.
    Class<?>[] parameters = {Parcel.class};
    return MethodType.methodType(CompatibilityInfo.class, parameters);
  }

  /**
   * Call site for {@code newArray}, linked on first use. Includes handling for any linkage errors
   * that may occur.
   */
  private static CompatibilityInfo[] newArraySite(CompatibilityInfo$2 instance, int size) {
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
                    newArrayType(),
                    newArrayBodyHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      // A negative size reaches the body unchanged and fails there.
      return (CompatibilityInfo[]) (((CallSite) linked.get()).getTarget().invokeExact(instance, size));
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /** The type of {@code newArray} with the receiver as the first parameter. */
  private static MethodType newArrayType() {
    Class<?>[] parameters = {CompatibilityInfo$2.class, int.class};
    return MethodType.methodType(CompatibilityInfo[].class, parameters);
  }

  /** Returns the original body of {@code newArray} as a MethodHandle. */
  private static MethodHandle newArrayBodyHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        CompatibilityInfo$2.class,
                        "$$robo$$android_content_res_CompatibilityInfo_2$newArray",
                        newArrayBodyType(),
                        CompatibilityInfo$2.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /** Like {@link #newArrayType} but without the receiver instance. */
  private static MethodType newArrayBodyType() {
    // findSpecial adds the receiver, giving the (CompatibilityInfo$2, int) shape of newArrayType.
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(CompatibilityInfo[].class, parameters);
  }

  /**
   * Produces the instance's internal data through the "initializing" call site.
   *
   * <p>This method is invoked by {@code $$robo$init}.
   */
  private static Object initData(CompatibilityInfo$2 instance) {
    // Cell 7 holds the init site, which uses the separate bootstrapInit handle in cell 8.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                7,
                Linkage.site(
                    initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      // The cast to Object keeps the call's static type equal to initType, which invokeExact
      // requires.
      return (Object) (((CallSite) linked.get()).getTarget().invokeExact(instance));
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /** Handle to InvokeDynamicSupport.bootstrapInit, looked up on first use. */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /** The method type of InvokeDynamicSupport.bootstrapInit. */
  private static MethodType initBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  /** The type of the "initializing" call site. */
  private static MethodType initType() {
    Class<?>[] parameters = {CompatibilityInfo$2.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Lazily links and caches the call sites and method handles used by this class.
   *
   * <p>Each cell holds either the linked value or the {@code LinkageError} from the first
   * completed attempt; later attempts keep whatever was stored first.
   */
  private static final class Linkage {
    /**
     * Cells: 0 constructor site, 1 bootstrap, 2 constructor body, 3 and 4 createFromParcel site
     * and body, 5 and 6 newArray site and body, 7 init site, 8 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object v, LinkageError f) {
      value = v;
      error = f;
    }

    /**
     * Stores {@code site} or {@code failure} in the cell unless it is already filled, and returns
     * the entry the cell holds afterwards.
     */
    static Linkage keep(int cell, Object site, LinkageError failure) {
      // Compare-and-set against null makes the first stored entry final; later results are
      // dropped.
      cells.compareAndSet(cell, null, new Linkage(site, failure));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap method and checks that it produced a call site of the requested type.
     * Errors pass through; other throwables are wrapped in a {@code BootstrapMethodError}.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the requested MethodType; a site of any other type is refused here rather
        // than failing later at invokeExact.
        if (!((CallSite) made).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Invokes the bootstrap method and returns its result as a constant of the requested type.
     * Errors pass through; other throwables are wrapped in a {@code BootstrapMethodError}.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Needs at least a Lookup and a name as leading parameters, otherwise it is not a usable
        // bootstrap method.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /** Converts a failed reflective lookup into the matching {@code LinkageError}. */
    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError already behind the lookup failure is reused as it is.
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
      // The cause chain keeps the original reflective exception, or its own cause if it had one.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The unchecked cast is erased, so checked throwables leave without wrapping.
      throw (T) t;
    }
  }
}
