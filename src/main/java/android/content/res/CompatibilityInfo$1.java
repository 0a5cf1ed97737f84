package android.content.res;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Instrumented anonymous subclass of {@link CompatibilityInfo}. */
@DoNotMock(
        value =
                "This class is final. Consider either:\n"
                        + "1. Using the real class.\n"
                        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow"
                        + " for it")
public class CompatibilityInfo$1 extends CompatibilityInfo implements ShadowedObject {
  /**
   * Per-instance data produced by the "initializing" call site; transient, so it is never
   * serialized and is rebuilt by $$robo$init when null.
   */
  public transient Object __robo_data__;

  /**
   * Original constructor body, kept as a private method so callConstructor can reach it through a
   * MethodHandle instead of running it inline.
   */
  private void $$robo$$android_content_res_CompatibilityInfo_1$__constructor__() {}

  private void __constructor__() {
    $$robo$$android_content_res_CompatibilityInfo_1$__constructor__();
  }

  /**
   * Order matters: the data is set up before the constructor body runs, so anything the call site
   * routes to can already read $$robo$getData.
   */
  CompatibilityInfo$1() {
    // Passes null to the superclass constructor; every field set there is set before $$robo$init
    // runs.
    super((CompatibilityInfo$1) null);
    $$robo$init();
    callConstructor(this);
  }

  @Override
  protected void $$robo$init() {
    // Guards against a second initialization if a superclass constructor already called the
    // overridden $$robo$init on this instance.
    if (__robo_data__ == null) {
      __robo_data__ = initData(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Runs the constructor body through its invokedynamic call site, linking the site on first use.
   */
  private static void callConstructor(CompatibilityInfo$1 instance) {
    // Cell 0 caches the linked constructor call site; a null cell means no attempt has finished
    // yet.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Two threads may both link here; keep stores only the first result and both then use that
        // stored entry.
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
        // A failed link is cached too, so every later construction rethrows the same error instead
        // of trying to link again.
        linked = Linkage.keep(0, null, e);
      }
    }
    // Linkage.get rethrows a cached LinkageError, so a failed link surfaces here at each
    // construction.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      // Lets checked throwables from the target propagate unchanged, without wrapping them and
      // without a throws clause.
      throw Linkage.pass(thrown);
    }
  }

  /** Handle to InvokeDynamicSupport.bootstrap, looked up on first use. */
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
      } catch (ReflectiveOperationException e) {
        // Reflective lookup failures become LinkageErrors so the cell can store them like any
        // other linkage failure.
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
    Class<?>[] parameters = {CompatibilityInfo$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /** Returns this class's original constructor body as a MethodHandle. */
  private static MethodHandle constructorBodyHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as caller binds the private body without virtual dispatch,
        // so an override cannot replace it.
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        CompatibilityInfo$1.class,
                        "$$robo$$android_content_res_CompatibilityInfo_1$__constructor__",
                        noArgVoidType(),
                        CompatibilityInfo$1.class),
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
   * Produces the instance's internal data through the "initializing" call site.
   *
   * <p>This method is invoked by {@code $$robo$init}.
   */
  private static Object initData(CompatibilityInfo$1 instance) {
    // Cell 3 is separate from the constructor's cell 0, because the two sites have different types
    // and bootstrap methods.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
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
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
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
    Class<?>[] parameters = {CompatibilityInfo$1.class};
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
     * One cell per cached value: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3
     * init site, 4 init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Stores {@code site} or {@code failure} in the cell unless it is already filled, and returns
     * the entry the cell holds afterwards.
     */
    static Linkage keep(int cell, Object site, LinkageError failure) {
      // Compare-and-set against null makes the first stored entry final; later values or errors
      // are dropped.
      cells.compareAndSet(cell, null, new Linkage(site, failure));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // The same error instance is rethrown on every call, so its stack trace points to the
        // first failure.
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap method and checks that it produced a call site of the requested type.
     * Errors pass through; other throwables are wrapped in a {@code BootstrapMethodError}.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the requested MethodType; a site of any other type would make
        // invokeExact fail later with a less direct error.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
        // The identity handle of the requested type, args[2], converts or checks the bootstrap
        // result, so a wrong type throws here.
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
      // A LinkageError already behind the lookup failure is reused as it is, with no new wrapper.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // IncompatibleClassChangeError is the fallback for exception kinds not mapped below.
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
      // The unchecked cast is erased, so the throwable leaves as it is; the return type only lets
      // callers write "throw".
      throw (T) t;
    }
  }
}
