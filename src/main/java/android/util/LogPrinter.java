/*
 * Writes each printed line to the native log, using the buffer, priority and tag fixed when the
 * printer was made. The two argument-taking constructors and println do not run their bodies
 * directly. Each one fetches a CallSite through a link method, which bootstraps it once via
 * InvokeDynamicSupport with a special handle to the matching private $$robo$$ method, and then
 * invokes the site's target. Linkage keeps every site, handle or linking error in one of nine
 * shared cells. Every constructor calls $$robo$init first, so __robo_data__ exists before any site
 * runs.
 */
package android.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LogPrinter implements Printer, ShadowedObject {

    /**
     * Construct a simple printer that sends its output to the log.
     *
     * @param priority The desired log priority.
     * @param tag      The desired log tag.
     */
    public LogPrinter(int priority, String tag) {
        // This must come before the constructor site, so __robo_data__ is filled before the fields
        // are set through that site.
        $$robo$init();
        linkConstructor(this, priority, tag);
    }

    /**
     * Construct a simple printer that sends its output to the log.
     *
     * @param priority The desired log priority.
     * @param tag      The desired log tag.
     * @param buffer   The desired log buffer ID.
     */
    public LogPrinter(int priority, String tag, int buffer) {
        // Same order as the two-argument constructor, but this one goes through the separate site
        // in cell 3.
        $$robo$init();
        linkConstructorWithBuffer(this, priority, tag, buffer);
    }

    /**
     * Goes through the call site in cell 5 rather than calling the private body directly.
     */
    @Override
    public void println(String x) { linkPrintln(this, x); }

    /**
     * This constructor only sets __robo_data__. mPriority, mBuffer and mTag keep their Java
     * defaults of 0, 0 and null.
     */
    public LogPrinter() {
        $$robo$init();
    }

    private final void $$robo$$android_util_LogPrinter$println(String x) {
        // The arguments go in the order buffer, priority, tag, message, and they are taken from
        // the fields at the time of the call.
        Log.println_native(mBuffer, mPriority, mTag, x);
    }

    private void __constructor__(int priority, String tag) { $$robo$$android_util_LogPrinter$__constructor__(priority, tag); }

    /**
     * With the two-argument form the buffer is fixed at 0, so a printer made as (priority, tag)
     * writes to buffer id 0.
     */
    private void $$robo$$android_util_LogPrinter$__constructor__(int priority, String tag) {
        mPriority = priority;
        mTag = tag;
        mBuffer = 0;
    }

    private void __constructor__(int priority, String tag, int buffer) { $$robo$$android_util_LogPrinter$__constructor__(priority, tag, buffer); }

    /**
     * Same as the two-argument body, except the buffer id comes from the caller.
     */
    private void $$robo$$android_util_LogPrinter$__constructor__(int priority, String tag, int buffer) {
        mPriority = priority;
        mTag = tag;
        mBuffer = buffer;
    }

    private static final class Linkage {
      /**
       * There are nine slots. Slot 0 and slot 2 serve the two-argument constructor, 3 and 4 the
       * buffer constructor, 5 and 6 println, and 7 and 8 init. Slot 1 is the bootstrap handle they
       * share.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;
      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
      static Linkage keep(int cell, Object value, LinkageError error) {
        // Only the first compareAndSet succeeds. Threads that lose the race throw away their own
        // result and return the stored entry, so all of them agree.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
      }
      Object get() {
        // A stored linking error is rethrown on each later use, and the lookup is never attempted
        // again.
        if (error != null) throw error;
        return value;
      }
      /**
       * arguments[2] is the expected site type. For println it is (LogPrinter, String) -> void,
       * and a target of any other type raises WrongMethodTypeException. Non-Error throwables from
       * the bootstrap are wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
          Object made = bootstrap.invokeWithArguments(arguments);
          if (!(made instanceof CallSite)) throw new ClassCastException();
          if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
          return made;
        } catch (Error error) {
          throw error;
        } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        }
      }
      /**
       * The bootstrap must have at least two parameters with Lookup first. Its result is cast
       * through identity on the class given in arguments[2].
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error error) {
          throw error;
        } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        }
      }
      /**
       * A cause that is already a LinkageError is returned unchanged. Otherwise the exception type
       * picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
       * IncompatibleClassChangeError as the fallback, and the original exception or its cause
       * becomes the cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
        if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
        if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
        if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T) thrown;
      }
    }

    /**
     * Both constructor sites use the name __constructor__. They are told apart only by their
     * types, (LogPrinter, int, String) and (LogPrinter, int, String, int), and by the handle each
     * one passes.
     */
    private static void linkConstructor(LogPrinter self, int priority, String tag) {
      Linkage link = Linkage.cells.get(0);
      if (link == null) {
        try {
          link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch (LinkageError error) {
          link = Linkage.keep(0, null, error);
        }
      }
      // The static argument types must match constructorType exactly, or invokeExact throws, and
      // pass rethrows that failure unchanged.
      try { ((CallSite) link.get()).getTarget().invokeExact(self, priority, tag); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    /**
     * Cell 1 holds the bootstrap handle that all three bootstrapped sites reuse: both constructors
     * and println.
     */
    private static MethodHandle bootstrapHandle() {
      Linkage link = Linkage.cells.get(1);
      if (link == null) {
        try {
          link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
          link = Linkage.keep(1, null, Linkage.failure(error));
        } catch (LinkageError error) {
          link = Linkage.keep(1, null, error);
        }
      }
      return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
      Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
      return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType constructorType() {
      Class<?>[] types = {LogPrinter.class, int.class, String.class};
      return MethodType.methodType(void.class, types);
    }

    /**
     * Two private methods share this name. intStringType, (int, String) -> void, selects the
     * two-argument overload.
     */
    private static MethodHandle constructorHandle() {
      Linkage link = Linkage.cells.get(2);
      if (link == null) {
        try {
          link = Linkage.keep(2, MethodHandles.lookup().findSpecial(LogPrinter.class, "$$robo$$android_util_LogPrinter$__constructor__", intStringType(), LogPrinter.class), null);
        } catch (ReflectiveOperationException error) {
          link = Linkage.keep(2, null, Linkage.failure(error));
        } catch (LinkageError error) {
          link = Linkage.keep(2, null, error);
        }
      }
      return (MethodHandle) link.get();
    }

    private static MethodType intStringType() {
      Class<?>[] types = {int.class, String.class};
      return MethodType.methodType(void.class, types);
    }

    /**
     * Cells 3 and 4 hold the site and the handle for the constructor that takes an explicit
     * buffer.
     */
    private static void linkConstructorWithBuffer(LogPrinter self, int priority, String tag, int buffer) {
      Linkage link = Linkage.cells.get(3);
      if (link == null) {
        try {
          link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorWithBufferType(), constructorWithBufferHandle(), 0), null);
        } catch (LinkageError error) {
          link = Linkage.keep(3, null, error);
        }
      }
      try { ((CallSite) link.get()).getTarget().invokeExact(self, priority, tag, buffer); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static MethodType constructorWithBufferType() {
      Class<?>[] types = {LogPrinter.class, int.class, String.class, int.class};
      return MethodType.methodType(void.class, types);
    }

    private static MethodHandle constructorWithBufferHandle() {
      Linkage link = Linkage.cells.get(4);
      if (link == null) {
        try {
          // intStringIntType selects the three-argument overload of the same-named private body.
          link = Linkage.keep(4, MethodHandles.lookup().findSpecial(LogPrinter.class, "$$robo$$android_util_LogPrinter$__constructor__", intStringIntType(), LogPrinter.class), null);
        } catch (ReflectiveOperationException error) {
          link = Linkage.keep(4, null, Linkage.failure(error));
        } catch (LinkageError error) {
          link = Linkage.keep(4, null, error);
        }
      }
      return (MethodHandle) link.get();
    }

    private static MethodType intStringIntType() {
      Class<?>[] types = {int.class, String.class, int.class};
      return MethodType.methodType(void.class, types);
    }

    /**
     * Cells 5 and 6 hold the println site and its handle. The site is built on the first println
     * and reused by every later call.
     */
    private static void linkPrintln(LogPrinter self, String x) {
      Linkage link = Linkage.cells.get(5);
      if (link == null) {
        try {
          // The trailing 0 fills the int parameter of the bootstrap signature.
          link = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "println", printlnSiteType(), printlnHandle(), 0), null);
        } catch (LinkageError error) {
          link = Linkage.keep(5, null, error);
        }
      }
      try { ((CallSite) link.get()).getTarget().invokeExact(self, x); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static MethodType printlnSiteType() {
      Class<?>[] types = {LogPrinter.class, String.class};
      return MethodType.methodType(void.class, types);
    }

    private static MethodHandle printlnHandle() {
      Linkage link = Linkage.cells.get(6);
      if (link == null) {
        try {
          link = Linkage.keep(6, MethodHandles.lookup().findSpecial(LogPrinter.class, "$$robo$$android_util_LogPrinter$println", stringType(), LogPrinter.class), null);
        } catch (ReflectiveOperationException error) {
          link = Linkage.keep(6, null, Linkage.failure(error));
        } catch (LinkageError error) {
          link = Linkage.keep(6, null, error);
        }
      }
      return (MethodHandle) link.get();
    }

    private static MethodType stringType() {
      Class<?>[] types = {String.class};
      return MethodType.methodType(void.class, types);
    }

    /**
     * Holds the per-instance object from the initializing call site. Being transient, it is left
     * out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * The null check means any second call keeps the existing value instead of running linkInit
     * again.
     */
    protected void $$robo$init() { if (__robo_data__ == null) __robo_data__ = linkInit(this); }

    public Object $$robo$getData() {
      return __robo_data__;
    }

    /**
     * Cells 7 and 8 hold the init site and the bootstrapInit handle. The site takes no extra
     * bootstrap arguments, and its type must be (LogPrinter) -> Object.
     */
    private static Object linkInit(LogPrinter self) {
      Linkage link = Linkage.cells.get(7);
      if (link == null) {
        try {
          link = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
        } catch (LinkageError error) {
          link = Linkage.keep(7, null, error);
        }
      }
      try { return (Object) ((CallSite) link.get()).getTarget().invokeExact(self); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    /**
     * Looks up bootstrapInit with the three-parameter type (Lookup, String, MethodType) ->
     * CallSite, which differs from the five-parameter bootstrap in cell 1.
     */
    private static MethodHandle initBootstrapHandle() {
      Linkage link = Linkage.cells.get(8);
      if (link == null) {
        try {
          link = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        } catch (ReflectiveOperationException error) {
          link = Linkage.keep(8, null, Linkage.failure(error));
        } catch (LinkageError error) {
          link = Linkage.keep(8, null, error);
        }
      }
      return (MethodHandle) link.get();
    }

    private static MethodType initBootstrapType() {
      Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType initSiteType() {
      Class<?>[] types = {LogPrinter.class};
      return MethodType.methodType(Object.class, types);
    }

    /**
     * Only the private constructor bodies write these fields, and the println body reads them. A
     * printer from the no-argument constructor keeps 0, 0 and null.
     */
    private int mBuffer;
    private int mPriority;
    private String mTag;
}
