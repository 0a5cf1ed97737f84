/*
 * Wraps a track-selection notification as a Runnable whose constructor and run body are both
 * routed through Robolectric call sites rather than run directly. The constructor stores the
 * session, type and track id, fills __robo_data__ through the "initializing" site, then invokes
 * the "__constructor__" site. run() invokes the "run" site, which is given a special handle to the
 * private body that calls onTracksChanged. Each site and handle is linked lazily on first use and
 * cached in one of seven Linkage$ cells shared by all instances, so racing threads all end up with
 * the same linked object, and a linkage error is cached and rethrown the same way.
 */
package android.media.tv;

import android.os.RemoteException;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Posts a track list change to the session callback, instrumented for Robolectric.
 */
public class TvInputService$Session$4 implements Runnable, ShadowedObject {
    /**
     * Holds whatever the "initializing" call site returned for this instance; it is transient, so
     * Java serialization skips it, and $$robo$init only sets it while it is still null.
     */
    public transient Object __robo_data__;
    /**
     * Stored as given with no copy made here, so the run body hands onTracksChanged the very list
     * reference the constructor received.
     */
    List val$tracksCopy;
    /**
     * Enclosing session whose mSessionCallback is read when the body runs, not at construction, so
     * a callback set or cleared in between is the one used.
     */
    TvInputService.Session this$0;

    /**
     * Empty body that reaches the constructor call site as its special handle through cell 2; the
     * field assignments are already done in the constructor before it can be invoked.
     */
    private void $$robo$$android_media_tv_TvInputService_Session_4$__constructor__(TvInputService.Session session,
            List tracks) {}

    /**
     * Reached through the run call site: a null callback makes it a no-op, and a RemoteException
     * from the callback is logged under the TvInputService tag and swallowed, so it never leaves
     * run().
     */
    private final void $$robo$$android_media_tv_TvInputService_Session_4$run() {
        try {
            if (this$0.mSessionCallback != null) {
                this$0.mSessionCallback.onTracksChanged(val$tracksCopy);
            }
        } catch (RemoteException e) {
            Log.w("TvInputService", "error in notifyTracksChanged", e);
        }
    }

    private void __constructor__(TvInputService.Session session, List tracks) {
        $$robo$$android_media_tv_TvInputService_Session_4$__constructor__(session, tracks);
    }

    /**
     * Fields are assigned first so that $$robo$init and the constructor site both operate on an
     * instance whose fields are already populated.
     */
    TvInputService$Session$4(TvInputService.Session session, List tracks) {
        this$0 = session;
        val$tracksCopy = tracks;
        $$robo$init();
        site$0(this, session, tracks);
    }

    @Override
    public void run() {
        // Goes through the call site in cell 3 instead of calling the private body, so the target
        // linked by the bootstrap decides what run does.
        site$1(this);
    }

    /**
     * Only fills __robo_data__; this$0 and val$tracksCopy keep their default null.
     */
    public TvInputService$Session$4() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null guard keeps the initializing site from running again for the same instance once
        // it has returned a non-null value.
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Dispatches the constructor through the Robolectric bootstrap, linking the call site on first use.
    private static void site$0(TvInputService$Session$4 instance, TvInputService.Session session, List tracks) {
        // Cell 0 holds the constructor call site; null means no thread has stored a linked site or
        // an error for it yet.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap gets lookup, name, type$1, the special handle to the empty body
                // and 0, matching the five parameters of type$0; site() verifies the target type
                // equals type$1, which invokeExact below depends on.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                // The error is cached in cell 0, so every later construction rethrows it instead
                // of trying to link again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, session, tracks);
        } catch (Throwable thrown) {
            // Whatever the target threw, checked or not, is rethrown unwrapped.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Handle to InvokeDynamicSupport.bootstrap, cached in cell 1 and shared by the constructor and
     * run sites.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // failure() turns the reflective exception into the matching LinkageError so it
                // can be cached like any other link error.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {TvInputService$Session$4.class, TvInputService.Session.class, List.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller can reach the private body and prepends
                // the receiver, turning type$2 (Session, List)void into (TvInputService$Session$4,
                // Session, List)void, which equals type$1.
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(TvInputService$Session$4.class,
                        "$$robo$$android_media_tv_TvInputService_Session_4$__constructor__", type$2(),
                        TvInputService$Session$4.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {TvInputService.Session.class, List.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void site$1(TvInputService$Session$4 instance) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                // Reuses the bootstrap handle from cell 1 and passes the special handle to the
                // private run body from cell 4.
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {TvInputService$Session$4.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                // type$4 has no parameters; findSpecial adds the receiver, giving
                // (TvInputService$Session$4)void, equal to type$3 as site() requires.
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(TvInputService$Session$4.class,
                        "$$robo$$android_media_tv_TvInputService_Session_4$run", type$4(),
                        TvInputService$Session$4.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object site$2(TvInputService$Session$4 instance) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                // bootstrapInit takes only lookup, name and type, so no handle or int follows
                // here; the resulting site maps the instance to the Object stored in
                // __robo_data__.
                linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {TvInputService$Session$4.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage$ {
        /**
         * Seven cells: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 run site, 4
         * run body, 5 initializing site, 6 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only the first entry; a thread that loses the race drops its
            // own result and returns the winner's, so each cell ends up with exactly one value or
            // one error.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is thrown again, as the same instance, every time the cell is read.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed after lookup and name; a differing target
                // type would make invokeExact fail later, so it is reported here at link time.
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
                // The bootstrap must take at least two parameters with a Lookup first; its result
                // is passed through identity on the class at arguments[2], which checks and casts
                // it to that type.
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
            // Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is the exception itself, while one whose cause is already a LinkageError
            // yields that cause directly; unmatched kinds become IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException at each call and the cast is erased, so checked
            // exceptions escape without a throws clause; the return type only lets callers write
            // throw.
            throw (T) thrown;
        }
    }
}
