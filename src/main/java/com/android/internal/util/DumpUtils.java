/*
 * Runs a dump callback on a Handler's thread with a timeout and copies its output into the
 * caller's PrintWriter. The public dumpAsync and the private constructor do not run their work
 * directly: each goes through a call site built lazily by a Robolectric InvokeDynamicSupport
 * bootstrap method, with the private implementation handed to that bootstrap as a MethodHandle.
 * The constructor first fills __robo_data__ through the "initializing" site and then invokes the
 * constructor site. Each linked site, handle or linking error is cached in its own slot of
 * Linkage.cells, so every later call reuses the first outcome.
 */
package com.android.internal.util;

import android.os.Handler;

import com.google.errorprone.annotations.DoNotMock;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InstrumentedInterface;
import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class DumpUtils implements ShadowedObject {

  /**
   * Per-instance value returned by the "initializing" call site; set by $$robo$init and read back
   * through $$robo$getData.
   */
  public transient Object __robo_data__;

  /**
   * Handle target looked up by constructorHandle via findSpecial; the body itself does nothing, so
   * any constructor behaviour comes from the linked call site.
   */
  private void $$robo$$com_android_internal_util_DumpUtils$__constructor__() {}

  private void __constructor__() {
    $$robo$$com_android_internal_util_DumpUtils$__constructor__();
  }

  private DumpUtils() {
    // Initialization runs first, so __robo_data__ is already set when the constructor call site
    // receives this instance.
    $$robo$init();
    callConstructor(this);
  }

  /**
   * Dumps information about a {@link Dump} instance, applying the proper timeout.
   *
   * @param handler handler associated with the dump operation.
   * @param target instance being dumped.
   * @param pw PrintWriter passed in the dump method.
   * @param prefix prefix passed to the target's dump().
   * @param timeout timeout in ms.
   */
  public static void dumpAsync(
      final Handler handler,
      final Dump target,
      final PrintWriter pw,
      final String prefix,
      long timeout) {
    // The call site in slot 3 decides what actually runs; bootstrapStatic receives the private
    // static implementation below as its handle argument.
    callDumpAsync(handler, target, pw, prefix, timeout);
  }

  protected void $$robo$init() {
    // If the initializing site returns null, the next call here invokes it again.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = callInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  // ---- Original DumpUtils.dumpAsync, renamed 'dumpAsync' -> '$$robo$$...$dumpAsync' ----
  private static final void $$robo$$com_android_internal_util_DumpUtils$dumpAsync(final Handler handler, final Dump target, final PrintWriter pw, final String prefix, long timeout) {
    // Run target on handler thread and wait for it to complete or time out.
    final StringWriter stringWriter = new StringWriter();
    // runWithScissors runs the runnable on the handler's thread (immediately if already on it) and
    // blocks until it finishes or the timeout in ms passes, returning false on timeout.
    boolean completed = handler.runWithScissors(new Runnable() {
      public void run() {
        // Output goes to a private StringWriter, so a dump still running after a timeout writes
        // into a buffer that is then dropped, never into pw.
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        target.dump(printWriter, prefix);
      }
    }, timeout);
    // On timeout only the marker line is printed; anything the target had already written is
    // discarded.
    if (completed) {
      pw.print(stringWriter.toString());
    } else {
      pw.println("... timed out");
    }
  }

  /**
   * Target of {@link #dumpAsync}.
   */
  public interface Dump extends InstrumentedInterface {

    /**
     * Calls its target's dump().
     *
     * @param pw PrintWriter to dump into.
     * @param prefix prefix passed along by the caller.
     */
    void dump(PrintWriter pw, String prefix);
  }

  // The helpers below lazily link each call site once and cache it in Linkage.cells.
  private static void callConstructor(DumpUtils self) {
    // Slot 0 holds the constructor call site; a null slot means linking has not yet been
    // attempted.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap is called with lookup, name, type, implementation handle and a trailing 0;
        // site rejects the result unless its target type equals constructorType.
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError e) {
        // The error is cached, so every later construction rethrows this same LinkageError without
        // retrying the link.
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      // pass rethrows any Throwable unchanged and unchecked, including checked ones from the
      // target, so this method needs no throws clause.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // failure turns the reflective exception into the matching LinkageError subtype before
        // caching it.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Signature (Lookup, String, MethodType, MethodHandle, int) -> CallSite, matching the five
    // arguments passed to Linkage.site after the bootstrap handle.
    final Class<?>[] ptypes = new Class<?>[] {
        MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, ptypes);
  }

  private static MethodType constructorType() {
    final Class<?>[] ptypes = new Class<?>[] { DumpUtils.class };
    return MethodType.methodType(void.class, ptypes);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with DumpUtils as caller binds the private instance method directly; the
        // receiver becomes the first parameter, giving (DumpUtils)void, which equals
        // constructorType.
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(DumpUtils.class, "$$robo$$com_android_internal_util_DumpUtils$__constructor__", noArgsType(), DumpUtils.class),
            null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsType() {
    final Class<?>[] ptypes = new Class<?>[] {  };
    return MethodType.methodType(void.class, ptypes);
  }

  private static void callDumpAsync(Handler handler, Dump target, PrintWriter pw, String prefix, long timeout) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "dumpAsync", dumpAsyncType(), dumpAsyncHandle(), 0),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(handler, target, pw, prefix, timeout);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapStaticHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType dumpAsyncType() {
    final Class<?>[] ptypes = new Class<?>[] {
        Handler.class, Dump.class, PrintWriter.class, String.class, long.class };
    return MethodType.methodType(void.class, ptypes);
  }

  private static MethodHandle dumpAsyncHandle() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            MethodHandles.lookup().findStatic(DumpUtils.class, "$$robo$$com_android_internal_util_DumpUtils$dumpAsync", dumpAsyncType()),
            null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(5, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static Object callInitializing(DumpUtils self) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(7, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    final Class<?>[] ptypes = new Class<?>[] {
        MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, ptypes);
  }

  private static MethodType initType() {
    final Class<?>[] ptypes = new Class<?>[] { DumpUtils.class };
    return MethodType.methodType(Object.class, ptypes);
  }

  // Cached result of linking one call site: either the linked value or the error to rethrow.
  private static final class Linkage {
    /**
     * One slot per helper: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 dumpAsync
     * site, 4 static bootstrap, 5 dumpAsync handle, 6 initializing site, 7 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage keep(int idx, Object value, LinkageError error) {
      // First writer wins: if two threads link slot 3 at once, both build a Linkage, but only the
      // first is stored and both return it, so callers always agree on one outcome.
      cells.compareAndSet(idx, null, new Linkage(value, error));
      return cells.get(idx);
    }
    /**
     * Returns the cached value, or rethrows the cached linking error on every call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // args[0] is the Lookup, args[1] the name and args[2] the expected MethodType.
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The linked target must have exactly the requested type, since callers use invokeExact
        // with that fixed signature.
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as is; otherwise IllegalAccessException maps to
      // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
      // NoSuchFieldError, and anything else to IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        failure = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(e.getMessage());
      }
      // The new error's cause is e's own cause when present, else e itself, so the underlying
      // reason is kept.
      failure.initCause(e.getCause() == null ? e : e.getCause());
      return failure;
    }
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The unchecked cast to T lets any Throwable escape undeclared; the method never returns,
      // and its return type only lets callers write throw pass(t).
      throw (T) t;
    }
  }
}
