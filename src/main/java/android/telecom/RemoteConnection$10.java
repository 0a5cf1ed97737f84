/*
 * A Runnable that tells a callback whether a connection's audio is VoIP, by calling
 * callback.onVoipAudioChanged(connection, isVoip) with values captured at construction. The
 * constructor and run both call through lazily linked CallSites produced by Robolectric's
 * InvokeDynamicSupport.bootstrap, and those sites target handles to the private $$robo$$ methods.
 * Per-instance data from a bootstrapInit site is stored in __robo_data__ before the constructor
 * site runs. The nested Linkage shares seven static slots across all instances, each holding a
 * linked handle, a call site or the error from linking it, and the first stored entry is kept.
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
 * Meets ShadowedObject through __robo_data__, which is filled by $$robo$init in either
 * constructor.
 */
public class RemoteConnection$10 implements Runnable, ShadowedObject {
    /**
     * Written only by $$robo$init; transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Captured once at construction. run uses callback, connection and isVoip, while outer only
     * goes to the constructor call site.
     */
    RemoteConnection outer;
    RemoteConnection.Callback callback;
    RemoteConnection connection;
    boolean isVoip;

    /**
     * The "__constructor__" site targets this method. Its body is empty, so construction does no
     * work beyond the field assignments.
     */
    private void $$robo$$android_telecom_RemoteConnection_10$__constructor__(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, boolean isVoip) {
    }

    /**
     * Invoked only through the handle in slot 4, via linkRun. A null callback raises
     * NullPointerException here.
     */
    private final void $$robo$$android_telecom_RemoteConnection_10$run() {
        this.callback.onVoipAudioChanged(this.connection, this.isVoip);
    }

    private void __constructor__(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, boolean isVoip) {
        $$robo$$android_telecom_RemoteConnection_10$__constructor__(outer, callback, connection, isVoip);
    }

    /**
     * Assigning the fields first means that both init and the constructor call site observe the
     * final values.
     */
    RemoteConnection$10(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, boolean isVoip) {
        this.outer = outer;
        this.callback = callback;
        this.connection = connection;
        this.isVoip = isVoip;
        $$robo$init();
        // Failures from linking or from the target come back unchecked through Linkage.pass.
        linkConstructor(this, outer, callback, connection, isVoip);
    }

    /**
     * Dispatches through the "run" call site, which is linked on the first call and cached after
     * that.
     */
    public void run() {
        linkRun(this);
    }

    /**
     * Fields stay null and false, so with the default run target, run throws NullPointerException
     * on the null callback.
     */
    public RemoteConnection$10() {
        $$robo$init();
    }

    /**
     * Assigns only while the data is null, so repeated calls do not link or replace the data.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use, slot 0 is linked by calling the bootstrap with the lookup, "__constructor__",
     * constructorType, constructorHandle() and 0. The resulting target is invoked with the
     * receiver and the four constructor arguments.
     */
    private static void linkConstructor(RemoteConnection$10 referent, RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, boolean isVoip) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // The error is stored in the slot, so later constructions fail the same way
                // without linking again.
                linked = Linkage.keep(0, null, e);
            }
        }
        // get() rethrows the cached error, if any, before the target is fetched.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(referent, outer, callback, connection, isVoip);
        } catch (Throwable e2) {
            throw Linkage.<RuntimeException>pass(e2);
        }
    }

    /**
     * Slot 1 caches InvokeDynamicSupport.bootstrap, which the constructor and run sites share.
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
     * The five parameter types line up with the arguments Linkage.site forwards: lookup, name,
     * type, handle and int.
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
     * Leads with the receiver type, followed by the constructor's four parameters with a boolean
     * last. Linkage.site compares the target against this type.
     */
    private static MethodType constructorType() {
        Class<?>[] arr = new Class[5];
        arr[0] = RemoteConnection$10.class;
        arr[1] = RemoteConnection.class;
        arr[2] = RemoteConnection.Callback.class;
        arr[3] = RemoteConnection.class;
        arr[4] = Boolean.TYPE;
        return MethodType.methodType(Void.TYPE, arr);
    }

    /**
     * findSpecial adds RemoteConnection$10 as the leading parameter, so the handle becomes
     * (RemoteConnection$10, RemoteConnection, Callback, RemoteConnection, boolean)void, equal to
     * constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteConnection$10.class, "$$robo$$android_telecom_RemoteConnection_10$__constructor__", constructorImplType(), RemoteConnection$10.class), null);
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
        arr[3] = Boolean.TYPE;
        return MethodType.methodType(Void.TYPE, arr);
    }

    /**
     * Uses slot 3 and is otherwise like linkConstructor; the only argument is the receiver.
     */
    private static void linkRun(RemoteConnection$10 referent) {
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
        arr[0] = RemoteConnection$10.class;
        return MethodType.methodType(Void.TYPE, arr);
    }

    /**
     * Slot 4. findSpecial turns runImplType's ()void into (RemoteConnection$10)void, which is
     * exactly runType.
     */
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteConnection$10.class, "$$robo$$android_telecom_RemoteConnection_10$run", runImplType(), RemoteConnection$10.class), null);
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
     * Slot 5 calls bootstrapInit with just the lookup, "initializing" and initType. The target
     * maps the receiver to the Object kept in __robo_data__.
     */
    private static Object linkInit(RemoteConnection$10 referent) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            // The cast to Object is needed so the call's return type matches initType exactly
            // under invokeExact.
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
     * Has only three parameters, because the init site passes neither an implementation handle nor
     * an int.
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
        arr[0] = RemoteConnection$10.class;
        return MethodType.methodType(Object.class, arr);
    }

    /**
     * Slot layout: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 run site, 4 run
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
         * The slot is written only if it is still null. The return value is read back from the
         * array, so racing threads all end up with the same stored Linkage.
         */
        static Linkage keep(int i, Object x, LinkageError error) {
            Linkage h = new Linkage(x, error);
            cells.compareAndSet(i, null, h);
            return cells.get(i);
        }

        /**
         * Every caller in this class passes either a value or an error, never both, so exactly one
         * branch applies.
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
         * args[2] is the MethodType expected by the caller. A mismatched target type leads to
         * WrongMethodTypeException, and a non-CallSite result leads to ClassCastException.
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
                // Any Error is rethrown unchanged. Every other throwable, including the two
                // exceptions above, is wrapped as BootstrapMethodError.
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
         * Turns a reflective lookup failure into a LinkageError. For example, an
         * IllegalAccessException with no cause becomes an IllegalAccessError caused by that
         * exception. NoSuchFieldException maps to NoSuchFieldError, and other kinds map to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned directly and not wrapped again.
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
