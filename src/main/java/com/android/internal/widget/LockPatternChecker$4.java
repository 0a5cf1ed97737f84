/*
 * Checks a password for a user off the main thread and reports the outcome to a callback: the
 * background step calls LockPatternUtils.checkPassword and the post-execute step hands the result
 * to OnCheckCallback.onChecked. The constructor, doInBackground, onPostExecute and per-instance
 * setup each delegate to a static link method. That method lazily builds a CallSite through
 * Robolectric's InvokeDynamicSupport bootstrap, caches it in Linkage.cells and invokes its target.
 * The bootstrap receives a handle to the matching private $$robo$$ method. The throttle timeout is
 * written in the background step and read in the post-execute step, which AsyncTask runs
 * afterwards.
 */
package com.android.internal.widget;

import static java.lang.invoke.MethodHandles.lookup;
import static java.lang.invoke.MethodType.methodType;

import android.os.AsyncTask;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n" +
    "1. Using the real class.\n" +
    "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
    "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class LockPatternChecker$4 extends AsyncTask<Void, Void, Boolean> implements ShadowedObject {
    /**
     * Per-instance data that Robolectric reads through $$robo$getData; it is set once by linkInit,
     * and transient keeps it out of Java serialization.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Stays at the int default 0 unless the check was throttled, so a successful or rejected check
     * reports a timeout of 0.
     */
    private int mThrottleTimeout;
    LockPatternUtils utils;

    String password;

int userId;

LockPatternChecker.OnCheckCallback callback;

/**
 * Calls the private body directly, without going through the cached call site.
 */
private void __constructor__(LockPatternUtils utils, java.lang.String password, int userId, LockPatternChecker.OnCheckCallback callback) {
        $$robo$$com_android_internal_widget_LockPatternChecker_4$__constructor__(utils, password, userId, callback);
    }

/**
 * The fields are assigned here before $$robo$init and linkConstructor run, so they hold their
 * values whatever the linked constructor target does.
 */
LockPatternChecker$4(LockPatternUtils utils, java.lang.String password, int userId, LockPatternChecker.OnCheckCallback callback) {
        super();
        this.utils = utils;
        this.password = password;
        this.userId = userId;
        this.callback = callback;
        // Runs before linkConstructor so that __robo_data__ is already filled when the constructor
        // call site is invoked.
        $$robo$init();
        linkConstructor(this, utils, password, userId, callback);
    }

    /**
     * Sets up only the per-instance data; utils, password and callback stay null, so running the
     * task from this constructor would fail with a NullPointerException in the background or
     * post-execute step.
     */
    public LockPatternChecker$4() {
      $$robo$init();
    }

    @Override
    protected Boolean doInBackground(Void... args) {
      // AsyncTask calls this on its worker thread; the linked target decides what actually runs.
      return linkDoInBackground(this, args);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      linkOnPostExecute(this, result);
    }

    @Override
    protected void $$robo$init() {
      // The null check makes setup happen once per instance even if both the constructor and a
      // subclass call this.
      if (__robo_data__ == null) {
        this.__robo_data__ = linkInit(this);
      }
    }

    @Override
    public java.lang.Object $$robo$getData() {
      return __robo_data__;
    }

    private static void linkConstructor(LockPatternChecker$4 $this, LockPatternUtils utils, java.lang.String password, int userId, LockPatternChecker.OnCheckCallback callback) {
      // Cell 0 holds the constructor call site; the nine cells are 0 constructor site, 1 bootstrap
      // handle, 2 constructor handle, 3 and 4 doInBackground site and handle, 5 and 6
      // onPostExecute site and handle, 7 init site, 8 init bootstrap handle.
      LockPatternChecker$4.Linkage linkage = LockPatternChecker$4.Linkage.cells.get(0);
      if (linkage == null) {
        try {
          linkage = LockPatternChecker$4.Linkage.keep(
              0,
              LockPatternChecker$4.Linkage.site(
                  bootstrapHandle(),
                  lookup(),
                  "__constructor__",
                  constructorType(),
                  constructorHandle(),
                  0),
              null);
        } catch (LinkageError error) {
          // A failed link is cached too, so every later construction rethrows the same
          // LinkageError from linkage.get() instead of retrying the bootstrap.
          linkage = LockPatternChecker$4.Linkage.keep(0, null, error);
        }
      }
      // invokeExact needs the argument static types to equal the site type from constructorType
      // exactly, which Linkage.site checks when the site is built.
      try {
        ((CallSite) linkage.get()).getTarget().invokeExact($this, utils, password, userId, callback);
      } catch (Throwable rethrown) {
        // pass rethrows any Throwable unchanged, checked ones included; the throw keyword only
        // satisfies the compiler, because pass never returns.
        throw LockPatternChecker$4.Linkage.<RuntimeException>pass(rethrown);
      }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once and shares it among the constructor,
     * doInBackground and onPostExecute sites.
     */
    private static MethodHandle bootstrapHandle() {
      LockPatternChecker$4.Linkage linkage = LockPatternChecker$4.Linkage.cells.get(1);
      if (linkage == null) {
        try {
          linkage =
              LockPatternChecker$4.Linkage.keep(
                  1,
                  lookup()
                      .findStatic(
                          InvokeDynamicSupport.class,
                          "bootstrap",
                          bootstrapType()),
                  null);
        } catch (ReflectiveOperationException originalError) {
          // A lookup failure is turned into the matching LinkageError and cached, so callers see
          // an Error rather than a checked exception.
          linkage = LockPatternChecker$4.Linkage.keep(1, null, LockPatternChecker$4.Linkage.failure(originalError));
        } catch (LinkageError error) {
          linkage = LockPatternChecker$4.Linkage.keep(1, null, error);
        }
      }
      return (MethodHandle) linkage.get();
    }

    /**
     * The five parameter types line up with the arguments handed to Linkage.site: lookup, method
     * name, site type, target handle and the int 0.
     */
    private static MethodType bootstrapType() {
      return methodType(
          CallSite.class, new Class<?>[] {Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class, });
    }

    /**
     * The site type takes the instance as its first parameter, followed by the four constructor
     * arguments.
     */
    private static MethodType constructorType() {
      return methodType(
          void.class, new Class<?>[] {LockPatternChecker$4.class, LockPatternUtils.class, String.class, int.class, LockPatternChecker.OnCheckCallback.class, });
    }

    /**
     * findSpecial with this class as caller binds the private constructor body without virtual
     * dispatch; the handle's type gains the receiver in front of constructorSpecialType.
     */
    private static MethodHandle constructorHandle() {
      LockPatternChecker$4.Linkage linkage = LockPatternChecker$4.Linkage.cells.get(2);
      if (linkage == null) {
        try {
          linkage =
              LockPatternChecker$4.Linkage.keep(
                  2,
                  lookup()
                      .findSpecial(
                          LockPatternChecker$4.class,
                          "$$robo$$com_android_internal_widget_LockPatternChecker_4$__constructor__",
                          constructorSpecialType(),
                          LockPatternChecker$4.class),
                  null);
        } catch (ReflectiveOperationException originalError) {
          linkage = LockPatternChecker$4.Linkage.keep(2, null, LockPatternChecker$4.Linkage.failure(originalError));
        } catch (LinkageError error) {
          linkage = LockPatternChecker$4.Linkage.keep(2, null, error);
        }
      }
      return (MethodHandle) linkage.get();
    }

    /**
     * The receiver is left out here because findSpecial prepends it.
     */
    private static MethodType constructorSpecialType() {
      return methodType(
           void.class, new Class<?>[] {LockPatternUtils.class, String.class, int.class, LockPatternChecker.OnCheckCallback.class, } );
    }

    private static Boolean linkDoInBackground(LockPatternChecker$4 $this, Void[] args) {
      LockPatternChecker$4.Linkage linkage = LockPatternChecker$4.Linkage.cells.get(3);
      if (linkage == null) {
        try {
          linkage = LockPatternChecker$4.Linkage.keep(
              3,
              LockPatternChecker$4.Linkage.site(
                  bootstrapHandle(),
                  lookup(),
                  "doInBackground",
                  doInBackgroundSiteType(),
                  doInBackgroundHandle(),
                  0),
              null);
        } catch (LinkageError error) {
          linkage = LockPatternChecker$4.Linkage.keep(3, null, error);
        }
      }
      try {
        // The (Boolean) cast makes the call's return type match the site type exactly, as
        // invokeExact requires.
        return (Boolean) ((CallSite) linkage.get()).getTarget().invokeExact($this, args);
      } catch (Throwable rethrown) {
        throw LockPatternChecker$4.Linkage.<RuntimeException>pass(rethrown);
      }
    }

    private static MethodType doInBackgroundSiteType() {
      return methodType(
          Boolean.class, new Class<?>[] {LockPatternChecker$4.class, Void[].class, });
    }

    private static MethodHandle doInBackgroundHandle() {
      LockPatternChecker$4.Linkage linkage = LockPatternChecker$4.Linkage.cells.get(4);
      if (linkage == null) {
        try {
          linkage =
              LockPatternChecker$4.Linkage.keep(
                  4,
                  lookup()
                      .findSpecial(
                          LockPatternChecker$4.class,
                          "$$robo$$com_android_internal_widget_LockPatternChecker_4$doInBackground",
                          doInBackgroundType(),
                          LockPatternChecker$4.class),
                  null);
        } catch (ReflectiveOperationException originalError) {
          linkage = LockPatternChecker$4.Linkage.keep(4, null, LockPatternChecker$4.Linkage.failure(originalError));
        } catch (LinkageError error) {
          linkage = LockPatternChecker$4.Linkage.keep(4, null, error);
        }
      }
      return (MethodHandle) linkage.get();
    }

    /**
     * The Void[] parameter is the varargs array of doInBackground; with the prepended receiver it
     * equals doInBackgroundSiteType.
     */
    private static MethodType doInBackgroundType() {
      return methodType(
           Boolean.class, new Class<?>[] {Void[].class, } );
    }

    /**
     * Runs on the thread AsyncTask uses for post-execute work, after doInBackground has returned
     * and possibly set mThrottleTimeout.
     */
    private static void linkOnPostExecute(LockPatternChecker$4 $this, Boolean result) {
      LockPatternChecker$4.Linkage linkage = LockPatternChecker$4.Linkage.cells.get(5);
      if (linkage == null) {
        try {
          linkage = LockPatternChecker$4.Linkage.keep(
              5,
              LockPatternChecker$4.Linkage.site(
                  bootstrapHandle(),
                  lookup(),
                  "onPostExecute",
                  onPostExecuteSiteType(),
                  onPostExecuteHandle(),
                  0),
              null);
        } catch (LinkageError error) {
          linkage = LockPatternChecker$4.Linkage.keep(5, null, error);
        }
      }
      try {
        ((CallSite) linkage.get()).getTarget().invokeExact($this, result);
      } catch (Throwable rethrown) {
        throw LockPatternChecker$4.Linkage.<RuntimeException>pass(rethrown);
      }
    }

    private static MethodType onPostExecuteSiteType() {
      return methodType(
          void.class, new Class<?>[] {LockPatternChecker$4.class, Boolean.class, });
    }

    private static MethodHandle onPostExecuteHandle() {
      LockPatternChecker$4.Linkage linkage = LockPatternChecker$4.Linkage.cells.get(6);
      if (linkage == null) {
        try {
          linkage =
              LockPatternChecker$4.Linkage.keep(
                  6,
                  lookup()
                      .findSpecial(
                          LockPatternChecker$4.class,
                          "$$robo$$com_android_internal_widget_LockPatternChecker_4$onPostExecute",
                          onPostExecuteType(),
                          LockPatternChecker$4.class),
                  null);
        } catch (ReflectiveOperationException originalError) {
          linkage = LockPatternChecker$4.Linkage.keep(6, null, LockPatternChecker$4.Linkage.failure(originalError));
        } catch (LinkageError error) {
          linkage = LockPatternChecker$4.Linkage.keep(6, null, error);
        }
      }
      return (MethodHandle) linkage.get();
    }

    private static MethodType onPostExecuteType() {
      return methodType(
           void.class, new Class<?>[] {Boolean.class, } );
    }

    /**
     * Links the per-instance setup site through bootstrapInit, which receives only lookup, name
     * and type, with no target handle.
     */
    private static java.lang.Object linkInit(LockPatternChecker$4 $this) {
      LockPatternChecker$4.Linkage linkage = LockPatternChecker$4.Linkage.cells.get(7);
      if (linkage == null) {
        try {
          linkage = LockPatternChecker$4.Linkage.keep(
              7,
              LockPatternChecker$4.Linkage.site(
                  initHandle(),
                  lookup(),
                  "initializing",
                  initSiteType()),
              null);
        } catch (LinkageError error) {
          linkage = LockPatternChecker$4.Linkage.keep(7, null, error);
        }
      }
      try {
        // The returned object becomes __robo_data__ for this instance.
        return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact($this);
      } catch (Throwable rethrown) {
        throw LockPatternChecker$4.Linkage.<RuntimeException>pass(rethrown);
      }
    }

    private static MethodHandle initHandle() {
      LockPatternChecker$4.Linkage linkage = LockPatternChecker$4.Linkage.cells.get(8);
      if (linkage == null) {
        try {
          linkage =
              LockPatternChecker$4.Linkage.keep(
                  8,
                  lookup()
                      .findStatic(
                          InvokeDynamicSupport.class,
                          "bootstrapInit",
                          bootstrapInitType()),
                  null);
        } catch (ReflectiveOperationException originalError) {
          linkage = LockPatternChecker$4.Linkage.keep(8, null, LockPatternChecker$4.Linkage.failure(originalError));
        } catch (LinkageError error) {
          linkage = LockPatternChecker$4.Linkage.keep(8, null, error);
        }
      }
      return (MethodHandle) linkage.get();
    }

    /**
     * Three parameters, matching the three arguments passed in linkInit.
     */
    private static MethodType bootstrapInitType() {
      return methodType(
          CallSite.class, new Class<?>[] {Lookup.class, String.class, MethodType.class, });
    }

    private static MethodType initSiteType() {
      return methodType(
          java.lang.Object.class, new Class<?>[] {LockPatternChecker$4.class, });
    }

    /**
     * Empty body: all field assignments happen in the public constructor itself.
     */
    private void $$robo$$com_android_internal_widget_LockPatternChecker_4$__constructor__(LockPatternUtils utils, java.lang.String password, int userId, LockPatternChecker.OnCheckCallback callback) {
    }

    /**
     * A throttled check is reported as false, and the timeout is stored for the post-execute step.
     * For example, a RequestThrottledException carrying 30000 ms makes the callback receive
     * (false, 30000). Other exceptions from checkPassword are not caught and end the task.
     */
    private final Boolean $$robo$$com_android_internal_widget_LockPatternChecker_4$doInBackground(Void... args) {
    try {
        return utils.checkPassword(password, userId);
    } catch (LockPatternUtils.RequestThrottledException e) {
        mThrottleTimeout = e.getTimeoutMs();
        return false;
    }
}

private final void $$robo$$com_android_internal_widget_LockPatternChecker_4$onPostExecute(Boolean result) {
    // Forwards the background result together with mThrottleTimeout; if the check succeeded this
    // is (true, 0).
    callback.onChecked(result, mThrottleTimeout);
}

    /**
     * Holds one cached result per cell: either a linked value or the LinkageError raised while
     * linking it.
     */
    private static final class Linkage {
      /**
       * Static, so one set of call sites and handles is shared by every instance of the class.
       */
      static final AtomicReferenceArray<LockPatternChecker$4.Linkage> cells = new AtomicReferenceArray<>(9);

      final java.lang.Object value;

      final LinkageError error;

      /**
       * Exactly one of value and error is expected to matter; get checks error first.
       */
      Linkage(java.lang.Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      static LockPatternChecker$4.Linkage keep(int index, java.lang.Object value, LinkageError error) {
        // compareAndSet from null keeps the first stored result; a thread that loses a race gets
        // the winner's entry back, so all threads use the same call site.
        cells.compareAndSet(index, null, new LockPatternChecker$4.Linkage(value, error));
        return cells.get(index);
      }

      /**
       * Throws the cached error on every call, so a failed link fails the same way each time.
       */
      java.lang.Object get() {
        if (error != null) {
          throw error;
        }
        return value;
      }

      /**
       * args[2] is always the site MethodType, because lookup and name come before it in each
       * caller.
       */
      static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... args) {
        try {
          java.lang.Object callSite = bootstrap.invokeWithArguments(args);
          if (!(callSite instanceof CallSite)) {
            throw new ClassCastException();
          }
          // Rejects a bootstrap whose target type differs from the requested site type, because
          // the later invokeExact would fail. The resulting WrongMethodTypeException, like the
          // ClassCastException above, is wrapped in BootstrapMethodError below.
          if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }
          return callSite;
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }

      /**
       * Treats the bootstrap result as a constant: it requires a Lookup first parameter and at
       * least two parameters, and adapts the result to the class in args[2].
       */
      static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... args) {
        try {
          if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != Lookup.class) {
            throw new BootstrapMethodError();
          }
          // identity(args[2]).invoke casts the bootstrap result to that class, so a result of the
          // wrong type surfaces as a BootstrapMethodError.
          return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }

      /** Returns exception to propagate, if we can't resolve from bootstrap. */
      static LinkageError failure(ReflectiveOperationException originalError) {
        // A LinkageError already wrapped as the cause is returned as is, so its original type
        // survives.
        if (originalError.getCause() instanceof LinkageError) {
          // Propagate the LinkageError that caused the lookup to fail
          return (LinkageError) originalError.getCause();
        }
        // Starts from IncompatibleClassChangeError and narrows it by exception type; each check
        // that matches replaces the error, so the last matching one wins.
        LinkageError error = new IncompatibleClassChangeError(originalError.getMessage());
        if (originalError instanceof IllegalAccessException) {
          error = new IllegalAccessError(originalError.getMessage());
        }
        if (originalError instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(originalError.getMessage());
        }
        if (originalError instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(originalError.getMessage());
        }
        // For example, a NoSuchMethodException with no cause yields a NoSuchMethodError whose
        // cause is that exception itself.
        error.initCause(originalError.getCause() == null ? originalError : originalError.getCause());
        return error;
      }

      /**
       * T is inferred as RuntimeException at each call, so checked throwables pass through without
       * a throws clause; the cast is unchecked and never fails at run time.
       */
      static <T extends Throwable> RuntimeException pass(Throwable rethrown) throws T {
        throw (T) rethrown;
      }
    }
}
