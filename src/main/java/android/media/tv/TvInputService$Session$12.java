/*
 * Carries a playback position in milliseconds from a TvInputService.Session to its session
 * callback as a Runnable, passing timeMs to onTimeShiftCurrentPositionChanged when run.
 * Construction, run() and per-instance data setup do not call their bodies directly: each goes
 * through a call site that a Robolectric InvokeDynamicSupport bootstrap method links on first use,
 * with the real body given as a method handle. Linkage$ keeps the linked handles and call sites in
 * seven static cells, so each is resolved once for the class and then reused by every instance.
 * The constructor stores its fields before dispatching, and run() reads them later.
 */
package android.media.tv;

import android.os.RemoteException;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TvInputService$Session$12 implements Runnable, ShadowedObject {
    /**
     * Per-instance object returned by the "initializing" call site. $$robo$init fills it once and
     * $$robo$getData exposes it. It is transient, so Java serialization leaves it out.
     */
    public transient Object __robo_data__;
    /**
     * Position handed to the callback on run(). It is copied from the constructor's long argument.
     */
    long timeMs;
    /**
     * Owning session. Its mSessionCallback is read when run() executes, not at construction, so
     * run() sees whatever callback is set at that moment.
     */
    TvInputService.Session session;

    private void __constructor__(TvInputService.Session session, long j) {
        $$robo$$android_media_tv_TvInputService_Session_12$__constructor__(session, j);
    }

    /**
     * Only sets up __robo_data__. Here session stays null and timeMs stays 0, and no
     * "__constructor__" call site is dispatched.
     */
    public TvInputService$Session$12() {
        $$robo$init();
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private void $$robo$$android_media_tv_TvInputService_Session_12$__constructor__(TvInputService.Session session, long j) {
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap with the type$0 signature and caches it in slot 1.
     * Both site$0 and site$1 use it as their bootstrap, so it is looked up once for the class. A
     * lookup failure is stored as a LinkageError, and get() rethrows it on this call and every
     * later one.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(
                    1,
                    MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()),
                    null);
            } catch (ReflectiveOperationException e) {
                // Reflection exceptions are converted to the matching LinkageError, e.g.
                // NoSuchMethodException becomes NoSuchMethodError, so a failed cell always holds
                // an Error.
                linked = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature (Lookup, String, MethodType, MethodHandle, int) returning CallSite.
     * site$0 and site$1 pass exactly these five values: a lookup, a site name, the site type, the
     * target handle and 0.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type of the constructor call site: receiver, session and long. It is type$2 with the
     * receiver in front, which is the shape findSpecial gives handle$1: (Session, long)void
     * becomes (Session$12, Session, long)void.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = TvInputService$Session$12.class;
        parameters[1] = TvInputService.Session.class;
        parameters[2] = Long.TYPE;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with this class as the special caller yields a handle to the private constructor
     * body that takes the receiver as its first argument and skips virtual dispatch. It is cached
     * in slot 2 and given to bootstrap as the site's target.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(
                    2,
                    MethodHandles.lookup().findSpecial(TvInputService$Session$12.class, "$$robo$$android_media_tv_TvInputService_Session_12$__constructor__", type$2(), TvInputService$Session$12.class),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(2, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = TvInputService.Session.class;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Links the "initializing" site in slot 5 through bootstrapInit, which receives no target
     * handle. It then calls the site with the receiver to obtain the per-instance data object.
     */
    private static Object site$2(TvInputService$Session$12 receiver) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(
                    5,
                    Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()),
                    null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(5, null, e);
            }
        }
        try {
            // The (Object) cast fixes the invokeExact call type at (Session$12)Object, matching
            // type$6 exactly.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable th) {
            // pass rethrows whatever the target threw, checked or not, unwrapped.
            throw Linkage$.pass(th);
        }
    }

    /**
     * bootstrapInit takes only (Lookup, String, MethodType), as type$5 shows, so unlike bootstrap
     * it gets no target handle or int.
     */
    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(
                    6,
                    MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(6, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$5() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$6() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = TvInputService$Session$12.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Links the "__constructor__" site in slot 0 through bootstrap, with handle$1 as the target
     * handle. It then invokes the linked target with the same receiver, session and time the
     * constructor received.
     */
    private static void site$0(TvInputService$Session$12 receiver, TvInputService.Session session, long j) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(
                    0,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                    null);
            } catch (LinkageError e) {
                // Only LinkageError is caught here. site() wraps any non-Error failure in
                // BootstrapMethodError, a LinkageError, so those failures are cached. Other Errors
                // propagate and leave the slot null, so the next call tries again.
                linked = Linkage$.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, session, j);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Target for the run site: the private body that notifies the callback, bound in slot 4 the
     * same way handle$1 binds the constructor body.
     */
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(
                    4,
                    MethodHandles.lookup().findSpecial(TvInputService$Session$12.class, "$$robo$$android_media_tv_TvInputService_Session_12$run", type$4(), TvInputService$Session$12.class),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(4, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * No parameters and a void result. findSpecial adds the receiver, giving the type$3 shape that
     * the run site expects.
     */
    private static MethodType type$4() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * Uses slot 3 and reuses the slot 1 bootstrap handle with the name "run" and type$3. After the
     * first call, each run() goes straight to the cached site's target.
     */
    private static void site$1(TvInputService$Session$12 receiver) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(
                    3,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2(), 0),
                    null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = TvInputService$Session$12.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Reads mSessionCallback on every run and does nothing while it is null. A RemoteException
     * from the callback is logged as a warning and not rethrown, so run() returns normally.
     */
    private final void $$robo$$android_media_tv_TvInputService_Session_12$run() {
        try {
            if (this.session.mSessionCallback != null) {
                this.session.mSessionCallback.onTimeShiftCurrentPositionChanged(this.timeMs);
            }
        } catch (RemoteException e) {
            Log.w("TvInputService", "error in notifyTimeShiftCurrentPositionChanged", e);
        }
    }

    /**
     * The null check keeps the data from being replaced if init runs more than once on the same
     * object.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = site$2(this);
        }
    }

    /**
     * Fields are set before init and the constructor site, so run() has session and timeMs. For
     * example, (session, 5000) stores 5000 in timeMs, and the same two values reach site$0.
     */
    TvInputService$Session$12(TvInputService.Session session, long j) {
        this.session = session;
        this.timeMs = j;
        $$robo$init();
        site$0(this, session, j);
    }

    /**
     * Sends execution through the "run" call site rather than calling the body directly.
     */
    @Override
    public void run() {
        site$1(this);
    }

    /* Lazily linked call sites and method handles, one cell per site. */
    private static final class Linkage$ {
        /**
         * Seven slots are used: 0 for the constructor site, 1 for the bootstrap handle, 2 for the
         * constructor body handle, 3 for the run site, 4 for the run body handle, 5 for the init
         * site and 6 for the bootstrapInit handle. A slot stays null until its first link attempt
         * is kept.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        /**
         * Non-null when linking failed, in which case value is null.
         */
        final LinkageError error;
        final Object value;

        Linkage$(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static Linkage$ keep(int i, Object value, LinkageError linkageError) {
            // compareAndSet stores only the first result for a slot. A thread that loses a race
            // gets back the winner's entry, so all callers share one handle, call site or error.
            cells.compareAndSet(i, null, new Linkage$(value, linkageError));
            return cells.get(i);
        }

        Object get() {
            LinkageError linkageError = this.error;
            // A stored error is thrown again on every call, so a failed link is never retried.
            if (linkageError == null) {
                return this.value;
            }
            throw linkageError;
        }

        /**
         * Runs a bootstrap handle with args laid out as lookup, name, type and then any extra
         * values. Only a CallSite result is accepted; any other result becomes a
         * ClassCastException.
         */
        static Object site(MethodHandle methodHandle, Object... args) {
            try {
                Object result = methodHandle.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    // A call site whose target type differs from the requested type (args[2]) is
                    // rejected, so a later invokeExact cannot fail with a mismatched signature.
                    if (((CallSite) result).getTarget().type().equals(args[2])) {
                        return result;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                // Errors pass through unchanged. Other throwables, including the
                // WrongMethodTypeException and ClassCastException thrown above, are wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... args) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(methodHandle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the checks run in
         * order and the last match wins: IllegalAccessException maps to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and any other type to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original cause when one exists, and otherwise the
            // exception itself, so the trace keeps the root failure.
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        /* Rethrows any throwable without declaring it. */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            // The RuntimeException return type lets callers write throw pass(th), which ends the
            // catch block for flow analysis. pass itself never returns.
            throw (T) th;
        }
    }
}
