/*
 * Starts pattern and password checks or verifications as AsyncTasks and reports each outcome to a
 * callback, returning the running task. Each public static method forwards to a link method that
 * builds a CallSite once and then calls its target with invokeExact. That CallSite comes from an
 * InvokeDynamicSupport bootstrap handle, which receives the matching private $$robo$$ method as
 * its target; that method creates and executes the task. Building an instance first fills
 * __robo_data__ through an init call site and then runs a constructor call site in the same way.
 * All handles, sites and linkage errors are cached in the fourteen shared slots of Linkage.cells,
 * where only the first stored result per slot is kept and a stored failure is rethrown on every
 * later call.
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

import org.robolectric.internal.bytecode.InstrumentedInterface;
import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class LockPatternChecker implements ShadowedObject {
    /**
     * Holds the per-instance object returned by the init call site and is read back through
     * $$robo$getData. Being transient, Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Receives the outcome of checkPattern and checkPassword.
     */
    public interface OnCheckCallback extends InstrumentedInterface {
        void onChecked(boolean matched, int timeoutMs);
    }

    /**
     * Receives the outcome of verifyPattern and verifyPassword. In verifyPassword a throttled
     * request delivers a null attestation together with its timeout.
     */
    public interface OnVerifyCallback extends InstrumentedInterface {
        void onVerified(byte[] attestation, int timeoutMs);
    }

    private void $$robo$$com_android_internal_widget_LockPatternChecker$__constructor__() {
    }

    /**
     * Body reached through the verifyPattern call site. It builds LockPatternChecker$1 from every
     * argument and starts it with an empty varargs array, since the task takes no parameters. It
     * then returns the started task to the caller.
     */
    private static final AsyncTask<?, ?, ?> $$robo$$com_android_internal_widget_LockPatternChecker$verifyPattern(final LockPatternUtils utils, final List<LockPatternView.Cell> pattern, final long challenge, final int userId, final OnVerifyCallback callback) {
        AsyncTask<Void, Void, byte[]> task = new LockPatternChecker$1(utils, pattern, challenge, userId, callback);
        task.execute(new Void[0]);
        return task;
    }

    /**
     * Body reached through the checkPattern call site. It follows the same build, execute and
     * return steps as the pattern verify body, but with no challenge.
     */
    private static final AsyncTask<?, ?, ?> $$robo$$com_android_internal_widget_LockPatternChecker$checkPattern(final LockPatternUtils utils, final List<LockPatternView.Cell> pattern, final int userId, final OnCheckCallback callback) {
        AsyncTask<Void, Void, Boolean> task = new LockPatternChecker$2(utils, pattern, userId, callback);
        task.execute(new Void[0]);
        return task;
    }

    private static final AsyncTask<?, ?, ?> $$robo$$com_android_internal_widget_LockPatternChecker$verifyPassword(final LockPatternUtils utils, final String password, final long challenge, final int userId, final OnVerifyCallback callback) {
        // doInBackground runs on an AsyncTask worker thread and onPostExecute on the main thread.
        // The callback is therefore only called from onPostExecute, never from the worker.
        AsyncTask<Void, Void, byte[]> task = new AsyncTask<Void, Void, byte[]>() {
            // Stays 0 unless the background call is throttled. It is written on the worker thread
            // and read in onPostExecute, which AsyncTask runs after doInBackground returns.
            private int mThrottleTimeout;

            public byte[] doInBackground(Void... args) {
                try {
                    return utils.verifyPassword(password, challenge, userId);
                } catch (LockPatternUtils.RequestThrottledException ex) {
                    this.mThrottleTimeout = ex.getTimeoutMs();
                    return null;
                }
            }

            public void onPostExecute(byte[] result) {
                // Example: a successful verify delivers (attestation bytes, 0), and a throttled
                // one delivers (null, the timeout from the exception).
                callback.onVerified(result, this.mThrottleTimeout);
            }
        };
        task.execute(new Void[0]);
        return task;
    }

    /**
     * Body reached through the checkPassword call site. It builds LockPatternChecker$4 from the
     * arguments, executes it, and returns it.
     */
    private static final AsyncTask<?, ?, ?> $$robo$$com_android_internal_widget_LockPatternChecker$checkPassword(final LockPatternUtils utils, final String password, final int userId, final OnCheckCallback callback) {
        AsyncTask<Void, Void, Boolean> task = new LockPatternChecker$4(utils, password, userId, callback);
        task.execute(new Void[0]);
        return task;
    }

    private void __constructor__() {
        $$robo$$com_android_internal_widget_LockPatternChecker$__constructor__();
    }

    /**
     * Init must come first so that __robo_data__ is set before the constructor call site is
     * invoked with this instance.
     */
    public LockPatternChecker() {
        $$robo$init();
        linkConstructor(this);
    }

    /**
     * The result is whatever the linked call site's target returns; that site was bootstrapped
     * with the private $$robo$$ verifyPattern method as its target.
     */
    public static AsyncTask<?, ?, ?> verifyPattern(LockPatternUtils utils, List<LockPatternView.Cell> pattern, long challenge, int userId, OnVerifyCallback callback) {
        return linkVerifyPattern(utils, pattern, challenge, userId, callback);
    }

    public static AsyncTask<?, ?, ?> checkPattern(LockPatternUtils utils, List<LockPatternView.Cell> pattern, int userId, OnCheckCallback callback) {
        return linkCheckPattern(utils, pattern, userId, callback);
    }

    public static AsyncTask<?, ?, ?> verifyPassword(LockPatternUtils utils, String password, long challenge, int userId, OnVerifyCallback callback) {
        return linkVerifyPassword(utils, password, challenge, userId, callback);
    }

    public static AsyncTask<?, ?, ?> checkPassword(LockPatternUtils utils, String password, int userId, OnCheckCallback callback) {
        return linkCheckPassword(utils, password, userId, callback);
    }

    /**
     * Slot 0 caches the constructor call site. The first call links it, using the bootstrap handle
     * from slot 1 and the target handle from slot 2.
     */
    private static void linkConstructor(LockPatternChecker checker) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // site checks the returned call site against arguments[2], which here is the
                // MethodType (LockPatternChecker)void.
                linked = Linkage.keep(0, Linkage.site(bootstrap$target$(), MethodHandles.lookup(), "__constructor__", constructor$type$(), constructor$target$(), 0), null);
            } catch (LinkageError error) {
                // Any LinkageError is stored so later calls rethrow the same error without
                // relinking. This includes a BootstrapMethodError from site and an error rethrown
                // from the bootstrap or target slots.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call's static type to match exactly; the checker argument and the
        // plain statement form give (LockPatternChecker)void.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(checker);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it. The
            // throw keyword only satisfies the compiler, since pass never returns.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, which is used only for the
     * constructor site.
     */
    private static MethodHandle bootstrap$target$() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrap$type$()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns a reflective exception into a LinkageError, so every slot ends up
                // holding either a value or a LinkageError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrap$type$() {
        // The bootstrap takes a lookup, a name, the site type, a target handle and an int. The
        // trailing 0 passed to site fills that int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructor$type$() {
        Class<?>[] parameters = {LockPatternChecker.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructor$target$() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial, with LockPatternChecker as the special caller, binds the private
                // method without virtual dispatch. The handle's type is (LockPatternChecker)void:
                // the receiver is put in front of the empty parameter list from
                // constructorTarget$type$.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(LockPatternChecker.class, "$$robo$$com_android_internal_widget_LockPatternChecker$__constructor__", constructorTarget$type$(), LockPatternChecker.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorTarget$type$() {
        Class<?>[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * The parameters mirror verifyPattern$type$ exactly (raw List, long, int), because the
     * invokeExact below throws WrongMethodTypeException on any mismatch.
     */
    private static AsyncTask linkVerifyPattern(LockPatternUtils utils, List pattern, long challenge, int userId, OnVerifyCallback callback) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Follows the same pattern as linkConstructor: slot 3 holds the site,
                // bootstrapStatic comes from slot 4 and the target from slot 5.
                linked = Linkage.keep(3, Linkage.site(bootstrapStatic(), MethodHandles.lookup(), "verifyPattern", verifyPattern$type$(), verifyPattern$target$(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The (AsyncTask) cast fixes the call's return type to AsyncTask, matching
            // verifyPattern$type$ as invokeExact requires.
            return (AsyncTask) ((CallSite) linked.get()).getTarget().invokeExact(utils, pattern, challenge, userId, callback);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 4 is shared by all four static entry points, so the bootstrapStatic handle is looked up
     * only once for all of them.
     */
    private static MethodHandle bootstrapStatic() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrap$type$()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This type is used both to find the target method and to check the site's target type. It
     * must therefore stay in step with the private method's signature.
     */
    private static MethodType verifyPattern$type$() {
        Class<?>[] parameters = {LockPatternUtils.class, List.class, Long.TYPE, Integer.TYPE, OnVerifyCallback.class};
        return MethodType.methodType(AsyncTask.class, parameters);
    }

    private static MethodHandle verifyPattern$target$() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // Resolution is by name and exact type. Renaming the private method or changing
                // its parameters raises NoSuchMethodException, which failure maps to a
                // NoSuchMethodError kept in slot 5.
                linked = Linkage.keep(5, MethodHandles.lookup().findStatic(LockPatternChecker.class, "$$robo$$com_android_internal_widget_LockPatternChecker$verifyPattern", verifyPattern$type$()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(5, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 6 holds the site and slot 7 the target; the linking and invokeExact rules are those of
     * linkVerifyPattern.
     */
    private static AsyncTask linkCheckPattern(LockPatternUtils utils, List pattern, int userId, OnCheckCallback callback) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapStatic(), MethodHandles.lookup(), "checkPattern", checkPattern$type$(), checkPattern$target$(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (AsyncTask) ((CallSite) linked.get()).getTarget().invokeExact(utils, pattern, userId, callback);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType checkPattern$type$() {
        Class<?>[] parameters = {LockPatternUtils.class, List.class, Integer.TYPE, OnCheckCallback.class};
        return MethodType.methodType(AsyncTask.class, parameters);
    }

    private static MethodHandle checkPattern$target$() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, MethodHandles.lookup().findStatic(LockPatternChecker.class, "$$robo$$com_android_internal_widget_LockPatternChecker$checkPattern", checkPattern$type$()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(7, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 8 holds the site and slot 9 the target; the parameter types must match
     * verifyPassword$type$ exactly.
     */
    private static AsyncTask linkVerifyPassword(LockPatternUtils utils, String password, long challenge, int userId, OnVerifyCallback callback) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapStatic(), MethodHandles.lookup(), "verifyPassword", verifyPassword$type$(), verifyPassword$target$(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (AsyncTask) ((CallSite) linked.get()).getTarget().invokeExact(utils, password, challenge, userId, callback);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType verifyPassword$type$() {
        Class<?>[] parameters = {LockPatternUtils.class, String.class, Long.TYPE, Integer.TYPE, OnVerifyCallback.class};
        return MethodType.methodType(AsyncTask.class, parameters);
    }

    private static MethodHandle verifyPassword$target$() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, MethodHandles.lookup().findStatic(LockPatternChecker.class, "$$robo$$com_android_internal_widget_LockPatternChecker$verifyPassword", verifyPassword$type$()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(9, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 10 holds the site and slot 11 the target; the parameter types must match
     * checkPassword$type$ exactly.
     */
    private static AsyncTask linkCheckPassword(LockPatternUtils utils, String password, int userId, OnCheckCallback callback) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapStatic(), MethodHandles.lookup(), "checkPassword", checkPassword$type$(), checkPassword$target$(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (AsyncTask) ((CallSite) linked.get()).getTarget().invokeExact(utils, password, userId, callback);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType checkPassword$type$() {
        Class<?>[] parameters = {LockPatternUtils.class, String.class, Integer.TYPE, OnCheckCallback.class};
        return MethodType.methodType(AsyncTask.class, parameters);
    }

    private static MethodHandle checkPassword$target$() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, MethodHandles.lookup().findStatic(LockPatternChecker.class, "$$robo$$com_android_internal_widget_LockPatternChecker$checkPassword", checkPassword$type$()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(11, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 12 caches the init site. Unlike the other sites it is built from only a lookup, a name
     * and a type, matching bootstrapInit$type$, and its result becomes __robo_data__.
     */
    private static Object linkInit(LockPatternChecker checker) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                // Here arguments[2] is init$type$, (LockPatternChecker)Object, which the site's
                // target must have.
                linked = Linkage.keep(12, Linkage.site(bootstrapInit$target$(), MethodHandles.lookup(), "initializing", init$type$()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            // The result is returned as a plain Object with no cast, so the call type stays
            // (LockPatternChecker)Object as invokeExact needs.
            return ((CallSite) linked.get()).getTarget().invokeExact(checker);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 13 holds the handle to InvokeDynamicSupport.bootstrapInit, used only by linkInit.
     */
    private static MethodHandle bootstrapInit$target$() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInit$type$()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(13, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInit$type$() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType init$type$() {
        Class<?>[] parameters = {LockPatternChecker.class};
        return MethodType.methodType(Object.class, parameters);
    }

    protected void $$robo$init() {
        // The null check means the init site is invoked only when no value is present yet, so a
        // value from an earlier call is kept.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Lazily linked call sites and method handles, one slot each; a linkage failure is kept and rethrown on use.
    private static final class Linkage {
        /**
         * Fourteen slots, indexed 0 through 13 by the methods above; a null slot means that slot
         * has not been linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first result. If two threads link the same slot at
            // once, the loser's value is dropped and both return the winner's, so every caller
            // sees one handle or one error per slot.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on each get, so a failed link fails every later call in the
            // same way rather than retrying.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments begin with the lookup, the name and the MethodType, so
                // arguments[2] below is the expected site type. invokeWithArguments spreads them
                // as separate bootstrap parameters.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    // Example: for checkPassword the target must have type
                    // (LockPatternUtils,String,int,OnCheckCallback)AsyncTask. Any other type is
                    // rejected with WrongMethodTypeException, which is then wrapped below.
                    if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                        return made;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2) {
                    if (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                        return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                    }
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
         * message and that exception as its cause. A cause that is already a LinkageError is
         * returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError covers any other ReflectiveOperationException; the
            // three checks below replace it for their specific cases.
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
            // The cause is the underlying cause when there is one, otherwise the exception itself,
            // so the stack trace of the failed lookup is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased and never checked at run time, so checked exceptions escape
            // without being wrapped. The RuntimeException return type lets callers write throw
            // pass(...), though nothing is ever returned.
            throw (T) thrown;
        }
    }
}
