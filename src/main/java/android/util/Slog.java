package android.util;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n" + "1. Using the real class.\n" + "2. If it's a pure data class, adding a Robolectric Builder for it.\n" + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Slog implements ShadowedObject {

  private void $$robo$$android_util_Slog$__constructor__() {
  }

  /**
   * Send a {@link Log#VERBOSE} log message.
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  private static final int $$robo$$android_util_Slog$v(String tag, String msg) {
    // Every method here passes the same leading argument 3 to `Log`. Keep new methods consistent
    // with it.
    return Log.println_native(Log.LOG_ID_SYSTEM, Log.VERBOSE, tag, msg);
  }

  /**
   * Send a {@link Log#VERBOSE} log message and log the exception.
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   * @param tr An exception to log
   */
  private static final int $$robo$$android_util_Slog$v(String tag, String msg, Throwable tr) {
    // A null `msg` is written as the text "null" before the newline, by Java string concatenation.
    return Log.println_native(Log.LOG_ID_SYSTEM, Log.VERBOSE, tag, msg + '\n' + Log.getStackTraceString(tr));
  }

  /**
   * Send a {@link Log#DEBUG} log message.
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  private static final int $$robo$$android_util_Slog$d(String tag, String msg) {
    return Log.println_native(Log.LOG_ID_SYSTEM, Log.DEBUG, tag, msg);
  }

  /**
   * Send a {@link Log#DEBUG} log message and log the exception.
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   * @param tr An exception to log
   */
  private static final int $$robo$$android_util_Slog$d(String tag, String msg, Throwable tr) {
    return Log.println_native(Log.LOG_ID_SYSTEM, Log.DEBUG, tag, msg + '\n' + Log.getStackTraceString(tr));
  }

  /**
   * Send an {@link Log#INFO} log message.
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  private static final int $$robo$$android_util_Slog$i(String tag, String msg) {
    return Log.println_native(Log.LOG_ID_SYSTEM, Log.INFO, tag, msg);
  }

  /**
   * Send a {@link Log#INFO} log message and log the exception.
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   * @param tr An exception to log
   */
  private static final int $$robo$$android_util_Slog$i(String tag, String msg, Throwable tr) {
    return Log.println_native(Log.LOG_ID_SYSTEM, Log.INFO, tag, msg + '\n' + Log.getStackTraceString(tr));
  }

  /**
   * Send a {@link Log#WARN} log message.
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  private static final int $$robo$$android_util_Slog$w(String tag, String msg) {
    return Log.println_native(Log.LOG_ID_SYSTEM, Log.WARN, tag, msg);
  }

  /**
   * Send a {@link Log#WARN} log message and log the exception.
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   * @param tr An exception to log
   */
  private static final int $$robo$$android_util_Slog$w(String tag, String msg, Throwable tr) {
    return Log.println_native(Log.LOG_ID_SYSTEM, Log.WARN, tag, msg + '\n' + Log.getStackTraceString(tr));
  }

  /**
   * Send a {@link Log#WARN} log message and log the exception.
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param tr An exception to log
   */
  private static final int $$robo$$android_util_Slog$w(String tag, Throwable tr) {
    // Only the stack trace is logged; there is no message text before it.
    return Log.println_native(Log.LOG_ID_SYSTEM, Log.WARN, tag, Log.getStackTraceString(tr));
  }

  /**
   * Send an {@link Log#ERROR} log message.
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  private static final int $$robo$$android_util_Slog$e(String tag, String msg) {
    return Log.println_native(Log.LOG_ID_SYSTEM, Log.ERROR, tag, msg);
  }

  /**
   * Send a {@link Log#ERROR} log message and log the exception.
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   * @param tr An exception to log
   */
  private static final int $$robo$$android_util_Slog$e(String tag, String msg, Throwable tr) {
    return Log.println_native(Log.LOG_ID_SYSTEM, Log.ERROR, tag, msg + '\n' + Log.getStackTraceString(tr));
  }

  /**
   * Reports a what-a-terrible-failure message through {@link Log}.
   *
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  private static final int $$robo$$android_util_Slog$wtf(String tag, String msg) {
    // No throwable is passed. This call differs from `wtfStack` only in the fifth argument.
    return Log.wtf(3, tag, msg, null, false, true);
  }

  /**
   * Like {@link #wtf(String, String)}, but reported through {@link Log}'s quiet variant.
   *
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  private static final void $$robo$$android_util_Slog$wtfQuiet(String tag, String msg) {
    Log.wtfQuiet(3, tag, msg, true);
  }

  /**
   * Like {@link #wtf(String, String)}, but with the stack flag set.
   *
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  private static final int $$robo$$android_util_Slog$wtfStack(String tag, String msg) {
    return Log.wtf(3, tag, msg, null, true, true);
  }

  /**
   * Reports a what-a-terrible-failure condition for the given exception,
   * using its message as the log message.
   *
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param tr An exception to log.
   */
  private static final int $$robo$$android_util_Slog$wtf(String tag, Throwable tr) {
    // `tr` must not be null, since `getMessage()` is called on it. A throwable without a message
    // passes a null message.
    return Log.wtf(3, tag, tr.getMessage(), tr, false, true);
  }

  /**
   * Reports a what-a-terrible-failure message and the exception through {@link Log}.
   *
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   * @param tr An exception to log
   */
  private static final int $$robo$$android_util_Slog$wtf(String tag, String msg, Throwable tr) {
    return Log.wtf(3, tag, msg, tr, false, true);
  }

  /**
   * Low-level logging call.
   * @param priority The priority/type of this log message
   * @param tag Used to identify the source of a log message.  It usually identifies
   *        the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  private static final int $$robo$$android_util_Slog$println(int priority, String tag, String msg) {
    // `priority` is passed through unchanged, without any range check here.
    return Log.println_native(Log.LOG_ID_SYSTEM, priority, tag, msg);
  }

  private void __constructor__() {
    this.$$robo$$android_util_Slog$__constructor__();
  }

  /**
   * The data must be set before the constructor body runs through its call site, so the order of
   * these two calls matters.
   */
  private Slog() {
    $$robo$init();
    callConstructor(this);
  }

  /**
   * Public entry points always go through the linked call site, never straight to the private
   * implementation. Whatever target the bootstrap installs is what runs.
   */
  public static int v(String tag, String msg) {
    return callV2(tag, msg);
  }

  public static int v(String tag, String msg, Throwable tr) {
    return callV3(tag, msg, tr);
  }

  public static int d(String tag, String msg) {
    return callD2(tag, msg);
  }

  public static int d(String tag, String msg, Throwable tr) {
    return callD3(tag, msg, tr);
  }

  public static int i(String tag, String msg) {
    return callI2(tag, msg);
  }

  public static int i(String tag, String msg, Throwable tr) {
    return callI3(tag, msg, tr);
  }

  public static int w(String tag, String msg) {
    return callW2(tag, msg);
  }

  public static int w(String tag, String msg, Throwable tr) {
    return callW3(tag, msg, tr);
  }

  public static int w(String tag, Throwable tr) {
    return callWThrowable(tag, tr);
  }

  public static int e(String tag, String msg) {
    return callE2(tag, msg);
  }

  public static int e(String tag, String msg, Throwable tr) {
    return callE3(tag, msg, tr);
  }

  public static int wtf(String tag, String msg) {
    return callWtf2(tag, msg);
  }

  public static void wtfQuiet(String tag, String msg) {
    callWtfQuiet(tag, msg);
  }

  public static int wtfStack(String tag, String msg) {
    return callWtfStack(tag, msg);
  }

  public static int wtf(String tag, Throwable tr) {
    return callWtfThrowable(tag, tr);
  }

  public static int wtf(String tag, String msg, Throwable tr) {
    return callWtf3(tag, msg, tr);
  }

  public static int println(int priority, String tag, String msg) {
    return callPrintln(priority, tag, msg);
  }

  /**
   * Per-instance data filled in by `$$robo$init`. It is `transient`, so Java serialization does
   * not carry it.
   */
  public transient Object __robo_data__;

  /**
   * Fills the data only while it is still null, so calling this again keeps the first value.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Runs the constructor body through call site cell 0, linked on first use with the instance
   * bootstrap. A link failure is cached, and the same error is rethrown for every later instance.
   */
  private static void callConstructor(Slog instance) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // `bootstrapHandle()` and `constructorHandle()` throw their own cached errors. Those are
        // `LinkageError`s, so the catch below stores them in cell 0 too.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable exception) {
      // Exceptions thrown by the constructor body come out unchanged, not wrapped.
      throw Linkage.pass(exception);
    }
  }

  /**
   * Handle to the bootstrap for instance-method sites, cached in cell 1. The lookup throws checked
   * exceptions, so they are converted by `failure` before being stored.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Shape the bootstrap handles must have: (lookup, name, type, target handle, int) returning
   * `CallSite`. It matches the five arguments passed to `Linkage.site`.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[] { Slog.class };
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * `findSpecial` with `Slog` as caller reaches the private instance method and adds the receiver
   * as the first parameter. The handle's type is therefore `(Slog)void`, the same as
   * `constructorType()`.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(Slog.class, "$$robo$$android_util_Slog$__constructor__", noArgsType(), Slog.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgsType() {
    Class<?>[] parameters = new Class<?>[] {  };
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Static call sites use the static bootstrap from cell 4. Each public logging overload has its
   * own site cell and its own target-handle cell.
   */
  private static int callV2(String tag, String msg) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "v", stringPairIntType(), v2Handle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      // The `(int)` cast and the two `String` arguments give the call type `(String,String)int`.
      // Changing either breaks the exact match with `stringPairIntType()` and throws
      // `WrongMethodTypeException`.
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(tag, msg);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodHandle bootstrapStaticHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Shared by every two-string overload returning `int`: v, d, i, w, e, wtf and wtfStack.
   */
  private static MethodType stringPairIntType() {
    Class<?>[] parameters = new Class<?>[] { String.class, String.class };
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle v2Handle() {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$v", stringPairIntType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(5, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static int callV3(String tag, String msg, Throwable tr) {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "v", stringTripleIntType(), v3Handle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(tag, msg, tr);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  /**
   * Shared by every (tag, message, throwable) overload.
   */
  private static MethodType stringTripleIntType() {
    Class<?>[] parameters = new Class<?>[] { String.class, String.class, Throwable.class };
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle v3Handle() {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$v", stringTripleIntType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(7, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(7, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static int callD2(String tag, String msg) {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "d", stringPairIntType(), d2Handle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(8, null, error);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(tag, msg);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodHandle d2Handle() {
    Linkage linkage = Linkage.cells.get(9);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(9, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$d", stringPairIntType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(9, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(9, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static int callD3(String tag, String msg, Throwable tr) {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(10, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "d", stringTripleIntType(), d3Handle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(10, null, error);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(tag, msg, tr);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodHandle d3Handle() {
    Linkage linkage = Linkage.cells.get(11);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(11, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$d", stringTripleIntType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(11, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(11, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static int callI2(String tag, String msg) {
    Linkage linkage = Linkage.cells.get(12);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(12, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "i", stringPairIntType(), i2Handle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(12, null, error);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(tag, msg);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodHandle i2Handle() {
    Linkage linkage = Linkage.cells.get(13);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(13, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$i", stringPairIntType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(13, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(13, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static int callI3(String tag, String msg, Throwable tr) {
    Linkage linkage = Linkage.cells.get(14);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(14, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "i", stringTripleIntType(), i3Handle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(14, null, error);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(tag, msg, tr);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodHandle i3Handle() {
    Linkage linkage = Linkage.cells.get(15);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(15, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$i", stringTripleIntType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(15, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(15, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static int callW2(String tag, String msg) {
    Linkage linkage = Linkage.cells.get(16);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(16, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "w", stringPairIntType(), w2Handle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(16, null, error);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(tag, msg);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodHandle w2Handle() {
    Linkage linkage = Linkage.cells.get(17);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(17, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$w", stringPairIntType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(17, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(17, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static int callW3(String tag, String msg, Throwable tr) {
    Linkage linkage = Linkage.cells.get(18);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(18, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "w", stringTripleIntType(), w3Handle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(18, null, error);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(tag, msg, tr);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodHandle w3Handle() {
    Linkage linkage = Linkage.cells.get(19);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(19, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$w", stringTripleIntType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(19, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(19, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static int callWThrowable(String tag, Throwable tr) {
    Linkage linkage = Linkage.cells.get(20);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(20, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "w", stringThrowableIntType(), wThrowableHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(20, null, error);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(tag, tr);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodType stringThrowableIntType() {
    Class<?>[] parameters = new Class<?>[] { String.class, Throwable.class };
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle wThrowableHandle() {
    Linkage linkage = Linkage.cells.get(21);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(21, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$w", stringThrowableIntType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(21, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(21, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static int callE2(String tag, String msg) {
    Linkage linkage = Linkage.cells.get(22);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(22, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "e", stringPairIntType(), e2Handle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(22, null, error);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(tag, msg);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodHandle e2Handle() {
    Linkage linkage = Linkage.cells.get(23);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(23, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$e", stringPairIntType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(23, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(23, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static int callE3(String tag, String msg, Throwable tr) {
    Linkage linkage = Linkage.cells.get(24);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(24, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "e", stringTripleIntType(), e3Handle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(24, null, error);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(tag, msg, tr);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodHandle e3Handle() {
    Linkage linkage = Linkage.cells.get(25);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(25, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$e", stringTripleIntType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(25, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(25, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static int callWtf2(String tag, String msg) {
    Linkage linkage = Linkage.cells.get(26);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(26, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "wtf", stringPairIntType(), wtf2Handle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(26, null, error);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(tag, msg);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodHandle wtf2Handle() {
    Linkage linkage = Linkage.cells.get(27);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(27, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$wtf", stringPairIntType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(27, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(27, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * `wtfQuiet` returns nothing, so its site uses a void type and is invoked as a statement. Adding
   * an `(int)` cast here would no longer match `stringPairVoidType()`.
   */
  private static void callWtfQuiet(String tag, String msg) {
    Linkage linkage = Linkage.cells.get(28);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(28, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "wtfQuiet", stringPairVoidType(), wtfQuietHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(28, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(tag, msg);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodType stringPairVoidType() {
    Class<?>[] parameters = new Class<?>[] { String.class, String.class };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle wtfQuietHandle() {
    Linkage linkage = Linkage.cells.get(29);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(29, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$wtfQuiet", stringPairVoidType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(29, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(29, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static int callWtfStack(String tag, String msg) {
    Linkage linkage = Linkage.cells.get(30);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(30, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "wtfStack", stringPairIntType(), wtfStackHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(30, null, error);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(tag, msg);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodHandle wtfStackHandle() {
    Linkage linkage = Linkage.cells.get(31);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(31, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$wtfStack", stringPairIntType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(31, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(31, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static int callWtfThrowable(String tag, Throwable tr) {
    Linkage linkage = Linkage.cells.get(32);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(32, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "wtf", stringThrowableIntType(), wtfThrowableHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(32, null, error);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(tag, tr);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodHandle wtfThrowableHandle() {
    Linkage linkage = Linkage.cells.get(33);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(33, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$wtf", stringThrowableIntType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(33, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(33, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static int callWtf3(String tag, String msg, Throwable tr) {
    Linkage linkage = Linkage.cells.get(34);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(34, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "wtf", stringTripleIntType(), wtf3Handle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(34, null, error);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(tag, msg, tr);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodHandle wtf3Handle() {
    Linkage linkage = Linkage.cells.get(35);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(35, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$wtf", stringTripleIntType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(35, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(35, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static int callPrintln(int priority, String tag, String msg) {
    Linkage linkage = Linkage.cells.get(36);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(36, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "println", printlnType(), printlnHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(36, null, error);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(priority, tag, msg);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodType printlnType() {
    Class<?>[] parameters = new Class<?>[] { int.class, String.class, String.class };
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle printlnHandle() {
    Linkage linkage = Linkage.cells.get(37);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(37, MethodHandles.lookup().findStatic(Slog.class, "$$robo$$android_util_Slog$println", printlnType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(37, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(37, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Produces the per-instance data through cell 38. That site uses the three-argument init
   * bootstrap and has no target handle.
   */
  private static Object initializing(Slog instance) {
    Linkage linkage = Linkage.cells.get(38);
    if (linkage == null) {
      try {
        // `site` checks the returned target against `initType()`, `(Slog)Object`, which the
        // `(Object)` cast at the call below must match.
        linkage = Linkage.keep(38, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(38, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(39);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(39, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(39, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(39, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = new Class<?>[] { Slog.class };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Lazily linked call sites and method handles, one cell per site; a failed
   * link is cached as its error and rethrown on every later use.
   */
  private static final class Linkage {
    /**
     * One slot per linked site or handle, indices 0 to 39. Every index must be used by exactly one
     * site, so adding a site means growing this array. Each slot is written once (null to
     * non-null) and never cleared.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(40);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first store into a cell wins. If two threads link the same cell at once, both may
     * run the lookup, but both get back whatever `cells.get` holds afterwards. Every caller
     * therefore ends up using the same object.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      // A failure is stored the same way as a success, so a cell that failed to link keeps failing
      // with that same error. The lookup is never retried.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Returns the linked value, or throws the stored error on every use of a cell that failed.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Runs a bootstrap method with `args` laid out as (lookup, name, type, ...). `args[2]` must
     * therefore be the `MethodType` the caller later passes to `invokeExact`.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        // A result that is not a `CallSite` is reported as a `ClassCastException`, which the catch
        // below wraps in `BootstrapMethodError`.
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The target's type must equal the requested type exactly. Otherwise every later
        // `invokeExact` through this site would throw. Checking here makes the mismatch a linkage
        // failure that gets cached instead.
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable error) {
        // Checked and runtime exceptions from the bootstrap become `BootstrapMethodError`. That is
        // a `LinkageError`, so callers can store it in the cell.
        throw new BootstrapMethodError(error);
      }
    }

    /**
     * Links a constant rather than a call site. The bootstrap must take at least two parameters
     * with a `Lookup` first, and `args[2]` must be a `Class`. Passing the result through
     * `identity` of that class casts or unboxes it to the declared type.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    /**
     * Turns a reflective lookup failure into a `LinkageError` so it can be stored in a cell. A
     * `LinkageError` cause is returned as-is.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      
      // `IncompatibleClassChangeError` is the default. The more specific checks below replace it
      // when they match.
      LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(error.getMessage());
      }
      // The new error was built without a cause, so `initCause` can be called once here. It
      // records the underlying cause, or the reflective exception itself when that has none.
      linkageError.initCause(error.getCause() == null ? error : error.getCause());
      return linkageError;
    }

    // Rethrows any throwable unchanged, bypassing checked-exception rules.
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // Generics are erased, so this cast does nothing at runtime and the throwable is rethrown
      // unchanged, checked or not. The `RuntimeException` return type only lets callers write
      // `throw Linkage.pass(e)`. This method never returns normally.
      throw (T) throwable;
    }
  }
}
