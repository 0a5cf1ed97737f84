/*
 * Carries four surface edges from a TvInputService.Session to its session callback as a Runnable,
 * passing left, top, right and bottom to onLayoutSurface when run. Construction, run() and
 * per-instance data setup each go through a call site that a Robolectric InvokeDynamicSupport
 * bootstrap method links on first use, with the real body given as a method handle. The nested
 * Linkage$ class keeps those handles and sites in seven static cells, so linking happens once for
 * the class and every instance reuses the result. The constructor stores all five fields before
 * dispatching its own call site, and run() reads them afterwards.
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

public class TvInputService$Session$13 implements Runnable, ShadowedObject {
    /**
     * Per-instance object obtained from the "initializing" call site. $$robo$init sets it at most
     * once, and $$robo$getData returns it. Being transient, it is skipped by Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * The four edges are stored as given and passed to onLayoutSurface in left, top, right, bottom
     * order. No ordering or range check is made between them.
     */
    int left;
    int top;
    int right;
    int bottom;
    /**
     * Session whose mSessionCallback is looked up when run() executes, not when this object is
     * built.
     */
    TvInputService.Session session;

    private void __constructor__(TvInputService.Session session, int left, int top, int right, int bottom) {
        $$robo$$android_media_tv_TvInputService_Session_13$__constructor__(session, left, top, right, bottom);
    }

    /**
     * Runs only the data setup. Here session stays null, all four edges stay 0, and no
     * "__constructor__" site is called.
     */
    public TvInputService$Session$13() {
        $$robo$init();
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private void $$robo$$android_media_tv_TvInputService_Session_13$__constructor__(TvInputService.Session session, int left, int top, int right, int bottom) {
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once and caches it in slot 1 for both the
     * constructor site and the run site. A failed lookup is cached too, and get() throws that same
     * error on every later call.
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
                // Reflection exceptions are mapped to LinkageErrors, e.g. IllegalAccessException
                // becomes IllegalAccessError, so a failed cell always holds an Error.
                linked = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature (Lookup, String, MethodType, MethodHandle, int) returning CallSite,
     * matching the five arguments that site$0 and site$1 supply.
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
     * Constructor site type: receiver, session and four ints. It equals type$2 with the receiver
     * prepended, as findSpecial produces: (Session, int, int, int, int)void becomes (Session$13,
     * Session, int, int, int, int)void.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = new Class[6];
        parameters[0] = TvInputService$Session$13.class;
        parameters[1] = TvInputService.Session.class;
        parameters[2] = Integer.TYPE;
        parameters[3] = Integer.TYPE;
        parameters[4] = Integer.TYPE;
        parameters[5] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Binds the private constructor body through findSpecial with this class as the special
     * caller, so the handle takes the receiver first and is not dispatched virtually. The result
     * is cached in slot 2 and used as the target handle for bootstrap.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(
                    2,
                    MethodHandles.lookup().findSpecial(TvInputService$Session$13.class, "$$robo$$android_media_tv_TvInputService_Session_13$__constructor__", type$2(), TvInputService$Session$13.class),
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
        Class<?>[] parameters = new Class[5];
        parameters[0] = TvInputService.Session.class;
        parameters[1] = Integer.TYPE;
        parameters[2] = Integer.TYPE;
        parameters[3] = Integer.TYPE;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Links the "initializing" site in slot 5 with bootstrapInit, which takes no target handle. It
     * then invokes the site with the receiver and returns the object that becomes __robo_data__.
     */
    private static Object site$2(TvInputService$Session$13 receiver) {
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
            // The cast makes the invokeExact call type (Session$13)Object, which is exactly
            // type$6.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * bootstrapInit is found with type$5, a three-argument (Lookup, String, MethodType) signature,
     * and cached in slot 6.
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
        parameters[0] = TvInputService$Session$13.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Links slot 3 with the shared bootstrap handle, the name "run", type$3 and handle$2, then
     * calls the linked target with the receiver. Later calls skip linking.
     */
    private static void site$1(TvInputService$Session$13 receiver) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(
                    3,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2(), 0),
                    null);
            } catch (LinkageError e) {
                // site() turns non-Error failures into BootstrapMethodError, a LinkageError, so
                // catching LinkageError here caches every failure that site() wraps. Other Errors
                // propagate and leave the slot for another attempt.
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
        parameters[0] = TvInputService$Session$13.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Links slot 0 as the "__constructor__" site and calls it with the receiver, the session and
     * the four edges in the same order the constructor got them.
     */
    private static void site$0(TvInputService$Session$13 receiver, TvInputService.Session session, int left, int top, int right, int bottom) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(
                    0,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                    null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(0, null, e);
            }
        }
        // Argument types are (Session$13, Session, int, int, int, int) with a void result,
        // matching type$1 exactly as invokeExact requires.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, session, left, top, right, bottom);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Binds the private body that calls onLayoutSurface, cached in slot 4 as the run site's
     * target.
     */
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(
                    4,
                    MethodHandles.lookup().findSpecial(TvInputService$Session$13.class, "$$robo$$android_media_tv_TvInputService_Session_13$run", type$4(), TvInputService$Session$13.class),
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
     * Empty parameter list with a void result. The receiver added by findSpecial gives the type$3
     * shape.
     */
    private static MethodType type$4() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * A null mSessionCallback means nothing is sent. A RemoteException from onLayoutSurface is
     * logged as a warning rather than rethrown, so run() completes normally.
     */
    private final void $$robo$$android_media_tv_TvInputService_Session_13$run() {
        try {
            if (this.session.mSessionCallback != null) {
                this.session.mSessionCallback.onLayoutSurface(this.left, this.top, this.right, this.bottom);
            }
        } catch (RemoteException e) {
            Log.w("TvInputService", "error in layoutSurface", e);
        }
    }

    /**
     * Fills __robo_data__ only while it is null, so repeated init calls keep the first object.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = site$2(this);
        }
    }

    /**
     * All fields are set before init and the constructor site run. For example, (session, 0, 0,
     * 1920, 1080) stores those four numbers, which run() later passes to onLayoutSurface
     * unchanged.
     */
    TvInputService$Session$13(TvInputService.Session session, int left, int top, int right, int bottom) {
        this.session = session;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        $$robo$init();
        site$0(this, session, left, top, right, bottom);
    }

    /**
     * run() always goes through the "run" call site, never to the body directly.
     */
    @Override
    public void run() {
        site$1(this);
    }

    /* Lazily linked call sites and method handles, one cell per site. */
    private static final class Linkage$ {
        /**
         * Slot use: 0 for the constructor site, 1 for bootstrap, 2 for the constructor body, 3 for
         * the run site, 4 for the run body, 5 for the init site and 6 for bootstrapInit. Each slot
         * is written at most once.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        /**
         * Set only when linking failed, in which case value is null.
         */
        final LinkageError error;
        final Object value;

        Linkage$(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static Linkage$ keep(int i, Object value, LinkageError linkageError) {
            // Only the first entry offered for a slot is stored. A racing thread receives the
            // stored entry, not its own, so all callers agree on one result.
            cells.compareAndSet(i, null, new Linkage$(value, linkageError));
            return cells.get(i);
        }

        Object get() {
            // Returns the linked object, or throws the cached error each time, without retrying
            // the link.
            LinkageError linkageError = this.error;
            if (linkageError == null) {
                return this.value;
            }
            throw linkageError;
        }

        /**
         * Invokes a bootstrap handle with args ordered lookup, name, type and then extras. A
         * non-CallSite result is refused with ClassCastException.
         */
        static Object site(MethodHandle methodHandle, Object... args) {
            try {
                Object result = methodHandle.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    // For the constructor site args[2] is type$1, so a target of any other type
                    // fails here rather than at the later invokeExact.
                    if (((CallSite) result).getTarget().type().equals(args[2])) {
                        return result;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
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
         * Returns a LinkageError cause directly. Otherwise it starts from
         * IncompatibleClassChangeError and lets later instanceof checks replace it, giving
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching exception
         * types.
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
            // The cause is the exception's own cause when present, and otherwise the exception, so
            // the original failure stays in the trace.
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        /* Rethrows any throwable without declaring it. */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            // Declared to return RuntimeException so call sites can write throw pass(th). The
            // method always throws before returning.
            throw (T) th;
        }
    }
}
