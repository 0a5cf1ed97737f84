/*
 * A Runnable that reports a state change by calling callback.onStateChanged(connection, state)
 * with the values captured when it was built. Neither the constructor nor run does the work
 * itself. Each one calls through a CallSite that is linked lazily by Robolectric's
 * InvokeDynamicSupport.bootstrap, and that site's target is a handle to one of the private
 * $$robo$$ methods. Per-instance data comes from a separate bootstrapInit site, is held in
 * __robo_data__ and is returned by $$robo$getData. The nested Linkage keeps each linked handle or
 * call site, or the error from linking it, in one of seven static slots, and the first stored
 * result is reused by later calls.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Meets ShadowedObject by holding per-instance data that both constructors fill through
 * $$robo$init.
 */
public class RemoteConnection$1 implements Runnable, ShadowedObject {
    /**
     * Set once by linkInit; as a transient field it is skipped by Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Captured at construction. run reads callback, connection and state, while outer is only
     * stored and passed on to the constructor call site.
     */
    RemoteConnection outer;
    RemoteConnection.Callback callback;
    RemoteConnection connection;
    int state;

    /**
     * Target of the "__constructor__" call site; its body is empty, so the field assignments in
     * the constructor are the only construction work in this class.
     */
    private void $$robo$$android_telecom_RemoteConnection_1$__constructor__(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, int state) {
    }

    /**
     * Reached only through the handle from runHandle, via linkRun's call site. A null callback
     * throws NullPointerException here.
     */
    private final void $$robo$$android_telecom_RemoteConnection_1$run() {
        this.callback.onStateChanged(this.connection, this.state);
    }

    private void __constructor__(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, int state) {
        $$robo$$android_telecom_RemoteConnection_1$__constructor__(outer, callback, connection, state);
    }

    /**
     * Fields are assigned before $$robo$init and the constructor call site run, so both of them
     * see a fully populated object.
     */
    RemoteConnection$1(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, int state) {
        this.outer = outer;
        this.callback = callback;
        this.connection = connection;
        this.state = state;
        $$robo$init();
        // Anything that linking or the target throws propagates unchecked through Linkage.pass.
        linkConstructor(this, outer, callback, connection, state);
    }

    /**
     * Every call goes through the cached "run" call site, and the first call also does the
     * linking.
     */
    public void run() {
        linkRun(this);
    }

    /**
     * Leaves all four fields at their defaults (null and 0), so with the target from runHandle,
     * run throws NullPointerException on the null callback.
     */
    public RemoteConnection$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The guard makes init idempotent, so a second call keeps the existing data and does not
        // link again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links slot 0 on first use. The bootstrap receives the lookup, the name "__constructor__",
     * constructorType, the implementation handle and 0. The returned site's target is then invoked
     * with exactly the five argument types of constructorType.
     */
    private static void linkConstructor(RemoteConnection$1 referent, RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, int state) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // A LinkageError is cached as well, so every later construction rethrows that same
                // error and does not retry.
                linked = Linkage.keep(0, null, e);
            }
        }
        // linked.get() throws the cached error when linking failed.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(referent, outer, callback, connection, state);
        } catch (Throwable e2) {
            throw Linkage.<RuntimeException>pass(e2);
        }
    }

    /**
     * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, which both the constructor site
     * and the run site use.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType, MethodHandle, int) -> CallSite, matching the five arguments
     * that linkConstructor and linkRun pass to Linkage.site.
     */
    private static MethodType bootstrapType() {
        Class<?>[] arr = new Class[5];
        arr[0] = MethodHandles.Lookup.class;
        arr[1] = String.class;
        arr[2] = MethodType.class;
        arr[3] = MethodHandle.class;
        arr[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, arr);
    }

    /**
     * The receiver is the first parameter here. Linkage.site rejects any call site whose target
     * type differs from this type.
     */
    private static MethodType constructorType() {
        Class<?>[] arr = new Class[5];
        arr[0] = RemoteConnection$1.class;
        arr[1] = RemoteConnection.class;
        arr[2] = RemoteConnection.Callback.class;
        arr[3] = RemoteConnection.class;
        arr[4] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, arr);
    }

    /**
     * findSpecial prepends the receiver type to constructorImplType. The handle's type is
     * therefore (RemoteConnection$1, RemoteConnection, Callback, RemoteConnection, int)void, which
     * is the same as constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteConnection$1.class, "$$robo$$android_telecom_RemoteConnection_1$__constructor__", constructorImplType(), RemoteConnection$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] arr = new Class[4];
        arr[0] = RemoteConnection.class;
        arr[1] = RemoteConnection.Callback.class;
        arr[2] = RemoteConnection.class;
        arr[3] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, arr);
    }

    /**
     * Follows the same pattern as linkConstructor, using slot 3 and the receiver as the only
     * argument.
     */
    private static void linkRun(RemoteConnection$1 referent) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(referent);
        } catch (Throwable e2) {
            throw Linkage.<RuntimeException>pass(e2);
        }
    }

    private static MethodType runType() {
        Class<?>[] arr = new Class[1];
        arr[0] = RemoteConnection$1.class;
        return MethodType.methodType(Void.TYPE, arr);
    }

    /**
     * Slot 4. Because runImplType has an empty parameter list, findSpecial yields
     * (RemoteConnection$1)void, which matches runType.
     */
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteConnection$1.class, "$$robo$$android_telecom_RemoteConnection_1$run", runImplType(), RemoteConnection$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(4, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType runImplType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * Slot 5 uses bootstrapInit and passes only the lookup, the name "initializing" and the type.
     * The target returns the Object that $$robo$init stores.
     */
    private static Object linkInit(RemoteConnection$1 referent) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            // The (Object) cast makes the call's return type equal initType's, as invokeExact
            // requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(referent);
        } catch (Throwable e2) {
            throw Linkage.<RuntimeException>pass(e2);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(6, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Has three parameters, unlike bootstrapType, because the init site passes no handle and no
     * int.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] arr = new Class[3];
        arr[0] = MethodHandles.Lookup.class;
        arr[1] = String.class;
        arr[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, arr);
    }

    private static MethodType initType() {
        Class<?>[] arr = new Class[1];
        arr[0] = RemoteConnection$1.class;
        return MethodType.methodType(Object.class, arr);
    }

    /**
     * Slots in use: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 run site, 4 run
     * handle, 5 init site, 6 init bootstrap.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object x, LinkageError error) {
            this.value = x;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot. When threads race, the first stored
         * Linkage wins, and every caller gets that stored value back, not necessarily the one it
         * built.
         */
        static Linkage keep(int i, Object x, LinkageError error) {
            Linkage h = new Linkage(x, error);
            cells.compareAndSet(i, null, h);
            return cells.get(i);
        }

        /**
         * Callers here always set exactly one of value and error, so this either rethrows the
         * error or returns the value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        // Rethrows any throwable without declaring it as checked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }

        /**
         * args[2] is the expected MethodType. A target of a different type raises
         * WrongMethodTypeException, and a result that is not a CallSite raises ClassCastException.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object x = bsm.invokeWithArguments(args);
                if (x instanceof CallSite) {
                    if (((CallSite) x).getTarget().type().equals(args[2])) {
                        return x;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                // Errors such as LinkageError pass through unchanged. Any other throwable,
                // including the two exceptions above, is wrapped in BootstrapMethodError.
                throw e;
            } catch (Throwable xs) {
                throw new BootstrapMethodError(xs);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() >= 2 && bsm.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable xs) {
                throw new BootstrapMethodError(xs);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. For example, a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError caused by that exception.
         * IllegalAccessException maps to IllegalAccessError, and other kinds map to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is, without wrapping.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError x = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                x = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                x = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                x = new NoSuchFieldError(e.getMessage());
            }
            if (e.getCause() == null) {
                x.initCause(e);
            } else {
                x.initCause(e.getCause());
            }
            return x;
        }
    }
}
