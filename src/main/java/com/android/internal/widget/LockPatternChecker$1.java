/*
 * Runs a lock-pattern check off the main thread as an AsyncTask and reports the outcome to a
 * callback. The constructor stores the utilities, pattern, challenge, user id and callback in
 * fields; doInBackground then asks the utilities to verify the pattern, and onPostExecute passes
 * the returned bytes and any throttle timeout to the callback. Each overridden method and the
 * constructor route their work through a static helper that lazily links a Robolectric CallSite,
 * whose target normally reaches the matching $$robo$$ method. Linked sites, handles and link
 * errors are cached per index in the shared Linkage.cells array, so a first call may fail where
 * later calls reuse the cached result.
 */
package com.android.internal.widget;

import android.os.AsyncTask;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class LockPatternChecker$1 extends AsyncTask<Void, Void, byte[]> implements ShadowedObject {
    /**
     * Holds the object returned by initSite; it is set at most once per instance, by $$robo$init,
     * when still null.
     */
    public transient Object __robo_data__;

    /**
     * Empty body, so when constructorSite reaches this handle the constructor's only effect is the
     * field stores made before it.
     */
    private void $$robo$$com_android_internal_widget_LockPatternChecker_1$__constructor__(LockPatternUtils utils, List pattern, long challenge, int userId, LockPatternChecker.OnVerifyCallback callback) {
    }

    /**
     * Throttling is not an error here: the exception is caught and its timeout is kept for
     * onPostExecute, which reads mThrottleTimeout later.
     */
    private final byte[] $$robo$$com_android_internal_widget_LockPatternChecker_1$doInBackground(Void... args) {
        try {
            return this.utils.verifyPattern(this.pattern, this.challenge, this.userId);
        } catch (LockPatternUtils.RequestThrottledException ex) {
            // For example, a throttle of 30000 ms gives a null result here and a later callback of
            // (null, 30000); when no throttle occurs the field keeps its default of 0.
            this.mThrottleTimeout = ex.getTimeoutMs();
            return null;
        }
    }

    private final void $$robo$$com_android_internal_widget_LockPatternChecker_1$onPostExecute(byte[] result) {
        // Receives the result from doInBackground, which is null on throttling, together with the
        // timeout stored by that method.
        this.callback.onVerified(result, this.mThrottleTimeout);
    }

    private void __constructor__(LockPatternUtils utils, List pattern, long challenge, int userId, LockPatternChecker.OnVerifyCallback callback) {
        $$robo$$com_android_internal_widget_LockPatternChecker_1$__constructor__(utils, pattern, challenge, userId, callback);
    }

    LockPatternChecker$1(LockPatternUtils utils, List pattern, long challenge, int userId, LockPatternChecker.OnVerifyCallback callback) {
        // Fields are assigned before $$robo$init and constructorSite, so any handler linked at
        // those sites already sees a fully populated task.
        super();
        this.utils = utils;
        this.pattern = pattern;
        this.challenge = challenge;
        this.userId = userId;
        this.callback = callback;
        $$robo$init();
        constructorSite(this, utils, pattern, challenge, userId, callback);
    }

    int userId;
    private int mThrottleTimeout;
    List pattern;
    LockPatternUtils utils;
    long challenge;
    LockPatternChecker.OnVerifyCallback callback;

    @Override
    protected byte[] doInBackground(Void... args) {
        return doInBackgroundSite(this, args);
    }

    @Override
    protected void onPostExecute(byte[] result) {
        onPostExecuteSite(this, result);
    }

    /**
     * Leaves every field at its default (null or 0), so this instance has no utilities or callback
     * to run with.
     */
    public LockPatternChecker$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes repeated calls keep the first data object rather than linking and
        // calling initSite again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void constructorSite(LockPatternChecker$1 task, LockPatternUtils utils, List pattern, long challenge, int userId, LockPatternChecker.OnVerifyCallback callback) {
        // Cell 0 caches the constructor call site; cells 1 and 2 hold the bootstrap handle and the
        // handle it is given.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap arguments are the lookup, the name, the expected site type, the
                // target handle and 0; Linkage.site rejects a site whose target type differs from
                // constructorType.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                // Storing the error means every later construction rethrows the same LinkageError
                // through get() instead of retrying the link.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(task, utils, pattern, challenge, userId, callback);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable from the target unchanged, checked ones included; the
            // throw keyword only satisfies the compiler, since pass never returns.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The handle is looked up with bootstrapType, so InvokeDynamicSupport must declare
                // a static bootstrap with exactly that signature.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into a LinkageError so it can be cached
                // and rethrown by get().
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The five parameter types match, in order, the five values that the site helpers pass
        // after the bootstrap handle.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        // The receiver comes first because the site target is invoked with the task followed by
        // the constructor arguments.
        return MethodType.methodType(Void.TYPE, new Class[]{LockPatternChecker$1.class, LockPatternUtils.class, List.class, Long.TYPE, Integer.TYPE, LockPatternChecker.OnVerifyCallback.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds the receiver as the leading
                // parameter, so the handle's type becomes constructorImplType with the class
                // prepended, which equals constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(LockPatternChecker$1.class, "$$robo$$com_android_internal_widget_LockPatternChecker_1$__constructor__", constructorImplType(), LockPatternChecker$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class[]{LockPatternUtils.class, List.class, Long.TYPE, Integer.TYPE, LockPatternChecker.OnVerifyCallback.class});
    }

    private static byte[] doInBackgroundSite(LockPatternChecker$1 task, Void[] args) {
        // Cells 3 and 4 hold the doInBackground site and its target handle.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "doInBackground", doInBackgroundType(), doInBackgroundHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to match the site exactly, hence the
            // (byte[]) cast and the exact argument types.
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(task, args);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType doInBackgroundType() {
        return MethodType.methodType(byte[].class, new Class[]{LockPatternChecker$1.class, Void[].class});
    }

    private static MethodHandle doInBackgroundHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(LockPatternChecker$1.class, "$$robo$$com_android_internal_widget_LockPatternChecker_1$doInBackground", doInBackgroundImplType(), LockPatternChecker$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType doInBackgroundImplType() {
        return MethodType.methodType(byte[].class, new Class[]{Void[].class});
    }

    private static void onPostExecuteSite(LockPatternChecker$1 task, byte[] result) {
        // Cells 5 and 6 hold the onPostExecute site and its target handle.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPostExecute", onPostExecuteType(), onPostExecuteHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(task, result);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onPostExecuteType() {
        return MethodType.methodType(Void.TYPE, new Class[]{LockPatternChecker$1.class, byte[].class});
    }

    private static MethodHandle onPostExecuteHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(LockPatternChecker$1.class, "$$robo$$com_android_internal_widget_LockPatternChecker_1$onPostExecute", onPostExecuteImplType(), LockPatternChecker$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onPostExecuteImplType() {
        return MethodType.methodType(Void.TYPE, new Class[]{byte[].class});
    }

    private static Object initSite(LockPatternChecker$1 task) {
        // Cells 7 and 8 hold the data-initializing site and its bootstrap; this site has no target
        // handle, so bootstrapInit takes only three arguments.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(task);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[]{LockPatternChecker$1.class});
    }

    // Lazily linked call sites and method handles, one cell per index; a failed link keeps its error.
    private static final class Linkage {
        /**
         * Nine cells cover indices 0 to 8; each starts null and is filled once by keep.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first Linkage stored in a cell stick; a thread that
            // loses the race gets the winner's value back instead of its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cell that holds an error rethrows it on every read, so a failed link stays failed
            // for the life of the class.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Bootstrap results are checked before use: a non-CallSite result or a target
                // whose type differs from arguments[2], the expected type, is rejected.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; the result
                // is then passed through an identity handle for the Class in arguments[2], which
                // casts it to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, such as a NoSuchMethodException with no cause, which becomes a
            // NoSuchMethodError whose cause is that exception.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default for reflective failures that none of the
            // checks below match.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Because T is erased, this cast is not checked at runtime, so the original Throwable
            // is thrown without wrapping.
            throw (T) thrown;
        }
    }

}
