/*
 * Collects written characters into a StringBuilder and passes each finished line to
 * Log.println_native with the writer's buffer id, priority and tag. Each constructor body and each
 * of write, flush, close and flushBuilder is reached through a static invoke helper. On first use
 * that helper links a CallSite from InvokeDynamicSupport.bootstrap, aimed at the matching $$robo$$
 * method, then calls the site's target with invokeExact. Linked sites, method handles and any
 * linkage failure are cached per slot in Linkage.cells, which every instance shares. Each
 * constructor calls $$robo$init first, so __robo_data__ is filled before any field is set.
 */
package android.util;

import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A simple {@link java.io.Writer} subclass that buffers data until a newline is output,
 * and then prints it to the specified log.
 * <p/>
 * The $$robo$$ methods are the methods that are invoked and emulate the behaviour of the original
 * methods. This approach is necessary to preserve the original method behaviour and delegate to the
 * Robolectric shadow where appropriate.
 *
 * @see java.io.PrintWriter
 * @see java.io.Writer
 */
public class LogWriter extends Writer implements ShadowedObject {
  /**
   * Holds the characters of the current line until a newline, flush or close empties it into the
   * log. Both __constructor__ bodies create it with capacity 128.
   */
  private StringBuilder mBuilder;
  private int mPriority;
  private String mTag;
  /**
   * Log buffer id, passed as the first argument of Log.println_native; the two-argument
   * constructor sets it to 0.
   */
  private int mBuffer;

  /**
   * Construct a new LogWriter with the specified priority and tag.
   *
   * @param priority The priority for this writer
   * @param tag The tag for this writer
   */
  public LogWriter(final int priority, final String tag) {
    // Runs before invokeConstructor so the per-instance data already exists when the dispatched
    // constructor body runs.
    $$robo$init();
    invokeConstructor(this, priority, tag);
  }

  public LogWriter(final int priority, final String tag, final int buffer) {
    $$robo$init();
    invokeConstructorWithBuffer(this, priority, tag, buffer);
  }

  /**
   * Only runs the initialization hook; no __constructor__ body is dispatched, so every field keeps
   * its Java default.
   */
  public LogWriter() {
    $$robo$init();
  }

  /**
   * Closing only empties the pending line; no state marks the writer closed, so writes after close
   * still buffer and log.
   */
  private final void $$robo$$android_util_LogWriter$close() {
    flushBuilder();
  }

  private final void $$robo$$android_util_LogWriter$flush() {
    flushBuilder();
  }

  /**
   * Reads count characters starting at offset; each '\n' ends a line and is not itself logged.
   * Example: writing "ab\ncd" logs "ab" and keeps "cd" buffered until the next newline, flush or
   * close. If an index runs past the array, the characters appended before it stay in the builder.
   */
  private final void $$robo$$android_util_LogWriter$write(char[] buf, int offset, int count) {
    for (int i = 0; i < count; i++) {
      char c = buf[offset + i];
      if ( c == '\n') {
        flushBuilder();
      }
      else {
        mBuilder.append(c);
      }
    }
  }

  /**
   * A blank line logs nothing: for "a\n\nb" the second newline finds the builder empty, so only
   * "a" is printed. Clearing after printing makes the next line start empty.
   */
  private final void $$robo$$android_util_LogWriter$flushBuilder() {
    if (mBuilder.length() > 0) {
      Log.println_native(mBuffer, mPriority, mTag, mBuilder.toString());
      mBuilder.delete(0, mBuilder.length());
    }
  }
  
  // Caches linked call sites and method handles, one cell per index.
  private static final class Linkage {
    /**
     * Slots 0 to 14, each owned by exactly one helper below, so a new dispatch helper needs a free
     * index and a larger array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
  
    final Object value;
    /**
     * Non-null when linking failed; get() then rethrows this same error on every later call, so a
     * failed slot is never linked again.
     */
    final LinkageError error;
  
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
  
    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null lets the first stored entry win; a thread that loses the race
      // reads the winner's entry on the next line, so all callers share one site or handle per
      // slot.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
  
    Object get() throws LinkageError {
      if (error != null) {
        throw error;
      }
      return value;
    }
  
    /**
     * Accepts the bootstrap result only if it is a CallSite whose target type equals arguments[2],
     * the site type passed after the lookup and the name. For invokeConstructor that is
     * (LogWriter, int, String)void. A mismatch throws WrongMethodTypeException, a non-CallSite
     * throws ClassCastException, other non-Error throwables are wrapped in BootstrapMethodError,
     * and Errors pass through unchanged.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) throws Error {
      try {
        Object site = (Object) bootstrap.invokeWithArguments(arguments);
        if (site instanceof CallSite) {
          if (((CallSite) site).getTarget().type().equals(arguments[2])) {
            return site;
          }
          throw new WrongMethodTypeException();
        }
        throw new ClassCastException();
      } catch (Error throwable) {
        throw throwable;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }
  
    /**
     * Accepts only bootstraps with at least two parameters whose first is a Lookup; the result is
     * run through an identity handle for the class in arguments[2], which casts it to that class.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) throws Error {
      try {
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
        throw new BootstrapMethodError();
      } catch (Error throwable) {
        throw throwable;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }
  
    /**
     * Maps a reflective lookup failure to the LinkageError a JVM link would raise:
     * IllegalAccessException to IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
     * NoSuchFieldException to NoSuchFieldError, anything else to IncompatibleClassChangeError. A
     * cause that is already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
        if (exception instanceof IllegalAccessException) {
          error = new IllegalAccessError(exception.getMessage());
        }
        if (exception instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(exception.getMessage());
        }
        if (exception instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(exception.getMessage());
        }
        error.initCause((exception.getCause() == null) ? exception : exception.getCause());
        return error;
      }
    }
  
    /**
     * Declared to return RuntimeException so callers can write throw Linkage.pass(...) and the
     * compiler sees the path end; the method itself always throws.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // Throw the exception by tricking the compiler's type checking.
      // The only instances of Throwable at this point should be an
      // Error or RuntimeException, since the method body for the
      // original method did not declare any Exception than
      // RuntimeException.
      throw ((T) throwable);
    }
  }

  /**
   * The null check makes the initializing site run at most once per instance.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }
  /**
   * Per-instance value returned by the initializing call site; transient, so default serialization
   * skips it.
   */
  transient public Object __robo_data__;
  public Object $$robo$getData() {
    return __robo_data__;
  }
  
  private void __constructor__(final int priority, final java.lang.String tag) {
    $$robo$$android_util_LogWriter$__constructor__(priority, tag);
  }
  /**
   * Body reached through invokeConstructor. mBuilder is only allocated here or in the
   * three-argument body, so it is non-null only after a dispatched constructor.
   */
  private void $$robo$$android_util_LogWriter$__constructor__(final int priority, final java.lang.String tag) {
    mBuilder = new java.lang.StringBuilder(128);
    mPriority = priority;
    mTag = tag;
    mBuffer = 0;
  }
  /**
   * On first use links slot 0 from the bootstrap handle, the name, the site type, the handle to
   * the $$robo$$ constructor body and a trailing 0. A LinkageError raised while linking is cached
   * as well, so later constructions rethrow it instead of linking again.
   */
  private static void invokeConstructor(final LogWriter writer, final int priority, final java.lang.String tag) {
  	Linkage linked = Linkage.cells.get(0);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", invokeConstructorType(), constructorTargetHandle(), 0), null);
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(0, null, throwable);
  	  }
  	}
  	// invokeExact needs the static argument types to match the site type exactly (LogWriter, int,
  	// String); changing this signature also requires changing invokeConstructorType.
  	try {
  	  ((CallSite) linked.get()).getTarget().invokeExact(writer, priority, tag);
  	} catch (Throwable throwable) {
  	  throw Linkage.pass(throwable);
  	}
  }
  /**
   * Resolves InvokeDynamicSupport.bootstrap into slot 1 once; Linkage.failure turns a reflective
   * lookup failure into the matching LinkageError, which is cached.
   */
  private static MethodHandle bootstrapHandle() {
  	Linkage linked = Linkage.cells.get(1);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
  	  } catch (ReflectiveOperationException exception) {
  	    linked = Linkage.keep(1, null, Linkage.failure(exception));
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(1, null, throwable);
  	  }
  	}
  	return ((MethodHandle) linked.get());
  }
  /**
   * Matches the arguments Linkage.site passes after the handle: lookup, name, site type, target
   * handle and an int, with CallSite as the return type.
   */
  private static MethodType bootstrapType() {
  	java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{
  	  MethodHandles.Lookup.class,
  	  String.class,
  	  MethodType.class,
  	  MethodHandle.class,
  	  int.class
  	};
  	return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }
  /**
   * The writer comes first because the site's target takes the receiver as an explicit argument.
   */
  private static MethodType invokeConstructorType() {
  	java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{
  	  android.util.LogWriter.class,
  	  int.class,
  	  java.lang.String.class
  	};
  	return MethodType.methodType(void.class, parameters);
  }
  /**
   * findSpecial with LogWriter as the special caller binds the private body without virtual
   * dispatch and prepends a LogWriter parameter, so the handle's type becomes (LogWriter, int,
   * String)void, which equals the site type that Linkage.site checks.
   */
  private static MethodHandle constructorTargetHandle() {
  	Linkage linked = Linkage.cells.get(2);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.util.LogWriter.class, "$$robo$$android_util_LogWriter$__constructor__", constructorTargetType(), android.util.LogWriter.class), null);
  	  } catch (ReflectiveOperationException exception) {
  	    linked = Linkage.keep(2, null, Linkage.failure(exception));
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(2, null, throwable);
  	  }
  	}
  	return ((MethodHandle) linked.get());
  }
  /**
   * Leaves out the receiver because findSpecial adds it.
   */
  private static MethodType constructorTargetType() {
  	java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{
  	  int.class,
  	  java.lang.String.class
  	};
  	return MethodType.methodType(void.class, parameters);
  }
  private void __constructor__(final int priority, final java.lang.String tag, final int buffer) {
    $$robo$$android_util_LogWriter$__constructor__(priority, tag, buffer);
  }
  private void $$robo$$android_util_LogWriter$__constructor__(final int priority, final java.lang.String tag, final int buffer) {
    mBuilder = new java.lang.StringBuilder(128);
    mPriority = priority;
    mTag = tag;
    mBuffer = buffer;
  }
  /**
   * Same linking scheme as invokeConstructor, on slots 3 and 4, with the extra int buffer in both
   * the site type and the target type.
   */
  private static void invokeConstructorWithBuffer(final LogWriter writer, final int priority, final java.lang.String tag, final int buffer) {
  	Linkage linked = Linkage.cells.get(3);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", invokeConstructorWithBufferType(), constructorWithBufferTargetHandle(), 0), null);
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(3, null, throwable);
  	  }
  	}
  	try {
  	  ((CallSite) linked.get()).getTarget().invokeExact(writer, priority, tag, buffer);
  	} catch (Throwable throwable) {
  	  throw Linkage.pass(throwable);
  	}
  }
  private static MethodType invokeConstructorWithBufferType() {
  	java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{
  	  android.util.LogWriter.class,
  	  int.class,
  	  java.lang.String.class,
  	  int.class
  	};
  	return MethodType.methodType(void.class, parameters);
  }
  private static MethodHandle constructorWithBufferTargetHandle() {
  	Linkage linked = Linkage.cells.get(4);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.util.LogWriter.class, "$$robo$$android_util_LogWriter$__constructor__", constructorWithBufferTargetType(), android.util.LogWriter.class), null);
  	  } catch (ReflectiveOperationException exception) {
  	    linked = Linkage.keep(4, null, Linkage.failure(exception));
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(4, null, throwable);
  	  }
  	}
  	return ((MethodHandle) linked.get());
  }
  private static MethodType constructorWithBufferTargetType() {
  	java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{
  	  int.class,
  	  java.lang.String.class,
  	  int.class
  	};
  	return MethodType.methodType(void.class, parameters);
  }
  @Override
  public void close() {
    invokeClose(this);
  }
  /**
   * close and flush share instanceVoidType for their sites and noArgVoidType for their targets,
   * but each links its own slots (5 and 6, 7 and 8) because the targets differ.
   */
  private static void invokeClose(final LogWriter writer) {
  	Linkage linked = Linkage.cells.get(5);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "close", instanceVoidType(), closeHandle(), 0), null);
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(5, null, throwable);
  	  }
  	}
  	try {
  	  ((CallSite) linked.get()).getTarget().invokeExact(writer);
  	} catch (Throwable throwable) {
  	  throw Linkage.pass(throwable);
  	}
  }
  /**
   * Site type for the instance methods that take no arguments: only the receiver, returning void.
   */
  private static MethodType instanceVoidType() {
  	java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{
  	  android.util.LogWriter.class
  	};
  	return MethodType.methodType(void.class, parameters);
  }
  private static MethodHandle closeHandle() {
  	Linkage linked = Linkage.cells.get(6);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(android.util.LogWriter.class, "$$robo$$android_util_LogWriter$close", noArgVoidType(), android.util.LogWriter.class), null);
  	  } catch (ReflectiveOperationException exception) {
  	    linked = Linkage.keep(6, null, Linkage.failure(exception));
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(6, null, throwable);
  	  }
  	}
  	return ((MethodHandle) linked.get());
  }
  private static MethodType noArgVoidType() {
  	java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{};
  	return MethodType.methodType(void.class, parameters);
  }
  @Override
  public void flush() {
    invokeFlush(this);
  }
  private static void invokeFlush(final LogWriter writer) {
  	Linkage linked = Linkage.cells.get(7);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "flush", instanceVoidType(), flushHandle(), 0), null);
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(7, null, throwable);
  	  }
  	}
  	try {
  	  ((CallSite) linked.get()).getTarget().invokeExact(writer);
  	} catch (Throwable throwable) {
  	  throw Linkage.pass(throwable);
  	}
  }
  private static MethodHandle flushHandle() {
  	Linkage linked = Linkage.cells.get(8);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(android.util.LogWriter.class, "$$robo$$android_util_LogWriter$flush", noArgVoidType(), android.util.LogWriter.class), null);
  	  } catch (ReflectiveOperationException exception) {
  	    linked = Linkage.keep(8, null, Linkage.failure(exception));
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(8, null, throwable);
  	  }
  	}
  	return ((MethodHandle) linked.get());
  }
  @Override
  public void write(final char[] buf, final int offset, final int count) {
    invokeWrite(this, buf, offset, count);
  }
  /**
   * The site takes the receiver followed by char[], int, int; invokeExact fails if these declared
   * types drift from writeSiteType.
   */
  private static void invokeWrite(final LogWriter writer, final char[] buf, final int offset, final int count) {
  	Linkage linked = Linkage.cells.get(9);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "write", writeSiteType(), writeHandle(), 0), null);
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(9, null, throwable);
  	  }
  	}
  	try {
  	  ((CallSite) linked.get()).getTarget().invokeExact(writer, buf, offset, count);
  	} catch (Throwable throwable) {
  	  throw Linkage.pass(throwable);
  	}
  }
  private static MethodType writeSiteType() {
  	java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{
  	  android.util.LogWriter.class,
  	  char[].class,
  	  int.class,
  	  int.class
  	};
  	return MethodType.methodType(void.class, parameters);
  }
  private static MethodHandle writeHandle() {
  	Linkage linked = Linkage.cells.get(10);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(10, MethodHandles.lookup().findSpecial(android.util.LogWriter.class, "$$robo$$android_util_LogWriter$write", writeTargetType(), android.util.LogWriter.class), null);
  	  } catch (ReflectiveOperationException exception) {
  	    linked = Linkage.keep(10, null, Linkage.failure(exception));
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(10, null, throwable);
  	  }
  	}
  	return ((MethodHandle) linked.get());
  }
  private static MethodType writeTargetType() {
  	java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{
  	  char[].class,
  	  int.class,
  	  int.class
  	};
  	return MethodType.methodType(void.class, parameters);
  }
  /**
   * This private helper also goes through a call site, so each newline in write crosses two sites:
   * write's into its $$robo$$ body, then this one.
   */
  private void flushBuilder() {
    invokeFlushBuilder(this);
  }
  private static void invokeFlushBuilder(final LogWriter writer) {
  	Linkage linked = Linkage.cells.get(11);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "flushBuilder", instanceVoidType(), flushBuilderHandle(), 0), null);
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(11, null, throwable);
  	  }
  	}
  	try {
  	  ((CallSite) linked.get()).getTarget().invokeExact(writer);
  	} catch (Throwable throwable) {
  	  throw Linkage.pass(throwable);
  	}
  }
  private static MethodHandle flushBuilderHandle() {
  	Linkage linked = Linkage.cells.get(12);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(12, MethodHandles.lookup().findSpecial(android.util.LogWriter.class, "$$robo$$android_util_LogWriter$flushBuilder", noArgVoidType(), android.util.LogWriter.class), null);
  	  } catch (ReflectiveOperationException exception) {
  	    linked = Linkage.keep(12, null, Linkage.failure(exception));
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(12, null, throwable);
  	  }
  	}
  	return ((MethodHandle) linked.get());
  }
  /**
   * Uses the three-parameter bootstrapInit with no target handle; the site takes the writer and
   * returns the Object stored in __robo_data__.
   */
  private static Object invokeInitializing(final LogWriter writer) {
  	Linkage linked = Linkage.cells.get(13);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(13, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(13, null, throwable);
  	  }
  	}
  	try {
  	  return (Object) ((CallSite) linked.get()).getTarget().invokeExact(writer);
  	} catch (Throwable throwable) {
  	  throw Linkage.pass(throwable);
  	}
  }
  /**
   * Slot 14, the last index of the 15-slot array.
   */
  private static MethodHandle bootstrapInitHandle() {
  	Linkage linked = Linkage.cells.get(14);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(14, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
  	  } catch (ReflectiveOperationException exception) {
  	    linked = Linkage.keep(14, null, Linkage.failure(exception));
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(14, null, throwable);
  	  }
  	}
  	return ((MethodHandle) linked.get());
  }
  private static MethodType bootstrapInitType() {
  	java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{
  	  MethodHandles.Lookup.class,
  	  String.class,
  	  MethodType.class
  	};
  	return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }
  /**
   * Returns Object so the result can be assigned straight to __robo_data__.
   */
  private static MethodType initializingType() {
  	java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{
  	  android.util.LogWriter.class
  	};
  	return MethodType.methodType(java.lang.Object.class, parameters);
  }
}
