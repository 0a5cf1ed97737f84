/*
 * Sends each line given to println to the PrintStream passed at construction, but routes both the
 * constructor body and println through call sites that Robolectric's InvokeDynamicSupport links on
 * first use, so the linked target, not the private body methods, decides what runs. The public
 * constructor first fills __robo_data__ through the init site and then runs the constructor site;
 * println goes through its own site. Each call site, bootstrap handle and body handle is linked
 * once per class and cached in a slot of Linkage$.cells together with any linking error, so later
 * calls reuse the same result or rethrow the same error.
 */
package android.util;

import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * {@link Printer} implementation that directs log output to
 * a {@link PrintStream} instance.
 */
public class PrintStreamPrinter implements Printer, ShadowedObject {
  /**
   * Destination for every line written by the default println body; assigned by the constructor
   * body below.
   */
  private PrintStream mPS;

  /**
   * Default constructor body; constructorHandle points here, and that handle is passed to the
   * bootstrap along with the site name and type.
   */
  private void $$robo$$android_util_PrintStreamPrinter$__constructor__(PrintStream pw) {
    mPS = pw;
  }

  /**
   * Default println body, reached through printlnHandle and the println call site;
   * PrintStream.println appends the line separator itself.
   */
  private final void $$robo$$android_util_PrintStreamPrinter$println(String x) {
    mPS.println(x);
  }

  /**
   * Forwards its argument unchanged to the body that stores the stream.
   */
  private void __constructor__(PrintStream pw) {
    $$robo$$android_util_PrintStreamPrinter$__constructor__(pw);
  }

  /**
   * Order matters: $$robo$init runs first so __robo_data__ is filled before the linked constructor
   * target runs with this instance and pw.
   */
  public PrintStreamPrinter(PrintStream pw) {
    $$robo$init();
    constructSite(this, pw);
  }

  /**
   * Every call goes through printlnSite, so whichever target the println call site was linked to
   * receives x, not the private body directly.
   */
  @Override
  public void println(String x) {
    printlnSite(this, x);
  }

  /**
   * Per-instance value returned by the init call site; transient, so Java serialization leaves it
   * out.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Sets up only the per-instance data; no stream is stored and the constructor site is not
   * called.
   */
  public PrintStreamPrinter() {
    $$robo$init();
  }

  /**
   * The null check keeps the first value, so a second call leaves __robo_data__ as it is; if
   * initSite returned null, the site is called again next time.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use, links slot 0 by asking the bootstrap for a call site named __constructor__ of
   * type (PrintStreamPrinter, PrintStream)void, handing it the body handle and a trailing 0, then
   * invokes that site's target.
   */
  private static void constructSite(PrintStreamPrinter printStreamPrinter, PrintStream pw) {
    Object linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                constructorType(),
                constructorHandle(),
                0),
            null);
      } catch (LinkageError e) {
        // Any LinkageError, including one rethrown from the bootstrap or body handle lookups
        // inside the try, is cached in slot 0, so later constructions fail with the same error
        // without retrying.
        linked = Linkage$.keep(0, null, e);
      }
    }

    // get() rethrows a cached error inside this try; invokeExact needs the call's static type to
    // match the target exactly, and a void statement with these two argument types matches
    // constructorType. Any throwable, checked or not, leaves through pass unchanged.
    try {
      ((CallSite) ((Linkage$) linked).get()).getTarget().invokeExact(printStreamPrinter, pw);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once and caches it in slot 1, shared by the
   * constructor and println sites.
   */
  private static MethodHandle bootstrapHandle() {
    Object linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1,
            MethodHandles.lookup().findStatic(
                InvokeDynamicSupport.class,
                "bootstrap",
                bootstrapType()),
            null);
      } catch (ReflectiveOperationException e) {
        // A failed lookup is turned into the matching LinkageError by failure and cached like any
        // other error.
        linked = Linkage$.keep(1, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle) ((Linkage$) linked).get();
  }

  /**
   * Matches the arguments that site passes in order: lookup, name, site type, body handle and the
   * trailing int.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  /**
   * Site type for the constructor, receiver first, then the stream; site checks the linked
   * target's type against it.
   */
  private static MethodType constructorType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {PrintStreamPrinter.class, PrintStream.class});
  }

  /**
   * findSpecial with PrintStreamPrinter as caller gives a non-virtual handle whose type prepends
   * the receiver: (PrintStream)void becomes (PrintStreamPrinter, PrintStream)void, equal to
   * constructorType.
   */
  private static MethodHandle constructorHandle() {
    Object linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(2,
            MethodHandles.lookup().findSpecial(
                PrintStreamPrinter.class,
                "$$robo$$android_util_PrintStreamPrinter$__constructor__",
                constructorImplType(),
                PrintStreamPrinter.class),
            null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(2, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(2, null, e);
      }
    }
    return (MethodHandle) ((Linkage$) linked).get();
  }

  private static MethodType constructorImplType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {PrintStream.class});
  }

  /**
   * Same steps as constructSite, using slot 3 for the println site and slot 4 for its body handle.
   */
  private static void printlnSite(PrintStreamPrinter printStreamPrinter, String x) {
    Object linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "println",
                printlnType(),
                printlnHandle(),
                0),
            null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(3, null, e);
      }
    }

    try {
      ((CallSite) ((Linkage$) linked).get()).getTarget().invokeExact(printStreamPrinter, x);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType printlnType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {PrintStreamPrinter.class, String.class});
  }

  /**
   * Handle to the println body cached in slot 4; with the receiver prepended its type is
   * (PrintStreamPrinter, String)void, equal to printlnType.
   */
  private static MethodHandle printlnHandle() {
    Object linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4,
            MethodHandles.lookup().findSpecial(
                PrintStreamPrinter.class,
                "$$robo$$android_util_PrintStreamPrinter$println",
                printlnImplType(),
                PrintStreamPrinter.class),
            null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(4, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(4, null, e);
      }
    }
    return (MethodHandle) ((Linkage$) linked).get();
  }

  private static MethodType printlnImplType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {String.class});
  }

  /**
   * Links slot 5 through bootstrapInit with only lookup, name and type, then calls the target with
   * this instance; the result becomes __robo_data__.
   */
  private static java.lang.Object initSite(PrintStreamPrinter printStreamPrinter) {
    Object linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5,
            Linkage$.site(
                bootstrapInitHandle(),
                MethodHandles.lookup(),
                "initializing",
                initType()),
            null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(5, null, e);
      }
    }

    // The (Object) cast is required because invokeExact compares the call's static return type
    // with the target's, and initType returns Object.
    try {
      return (Object) ((CallSite) ((Linkage$) linked).get()).getTarget().invokeExact(printStreamPrinter);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrapInit once into slot 6; its three-parameter type comes
   * from bootstrapInitType.
   */
  private static MethodHandle bootstrapInitHandle() {
    Object linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6,
            MethodHandles.lookup().findStatic(
                InvokeDynamicSupport.class,
                "bootstrapInit",
                bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(6, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(6, null, e);
      }
    }
    return (MethodHandle) ((Linkage$) linked).get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initType() {
    return MethodType.methodType(
        java.lang.Object.class,
        new Class<?>[] {PrintStreamPrinter.class});
  }

  /**
   * Holds one linking outcome per slot, a value or the error raised while linking it. Slots: 0
   * constructor site, 1 bootstrap, 2 constructor body handle, 3 println site, 4 println body
   * handle, 5 init site, 6 init bootstrap.
   */
  private static final class Linkage$ {
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first outcome into an empty slot; a thread that loses a race
     * discards its own and returns the stored one, so all callers share one outcome per slot.
     */
    static Linkage$ keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage$(value, error));
      return cells.get(index);
    }

    /**
     * Rethrows the cached error on every call; otherwise returns the value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Throws t without wrapping: the cast to T is erased, so checked exceptions escape Java's
     * checked-exception rules; the RuntimeException return type only lets callers write throw
     * pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }

    /**
     * args go to the bootstrap in order, and args[2] is the requested site type. A result that is
     * not a CallSite, or whose target type differs from args[2], is rejected; Errors leave
     * unchanged and any other throwable is wrapped in BootstrapMethodError.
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
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters, the first a Lookup, then passes its
     * result through an identity handle for the class in args[2], which casts or converts it to
     * that type.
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
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError with the same
     * message and the exception as its cause; a cause that is already a LinkageError is returned
     * as is, and other types fall back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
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
  }
}
