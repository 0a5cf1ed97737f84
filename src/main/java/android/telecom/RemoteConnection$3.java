/*
 * Runnable that, when run, tells the captured RemoteConnection callback whether ringback is
 * requested, by calling onRingbackRequested with the captured connection and boolean. The
 * four-argument constructor stores those values, fills per-instance data through $$robo$init, then
 * sends the constructor call through a call site built by Robolectric's InvokeDynamicSupport.
 * run() reaches the private $$robo$$android_telecom_RemoteConnection_3$run body only through its
 * own call site. Linkage.cells holds seven static slots shared by all instances; each call site or
 * handle is resolved once into its slot, and a failed resolution stays there and is rethrown on
 * each use.
 */
package android.telecom;

import android.telecom.RemoteConnection.Callback;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConnection$3 implements Runnable, ShadowedObject {
    RemoteConnection this$0;
    /**
     * Captured values used by the run body; set before $$robo$init and the constructor call site
     * so both see them filled.
     */
    Callback val$callback;
    RemoteConnection val$connection;
    boolean val$ringback;
    /**
     * Empty body that constructorHandle binds and passes to the bootstrap as the constructor call
     * site's target handle.
     */
    private void $$robo$$android_telecom_RemoteConnection_3$__constructor__(android.telecom.RemoteConnection outer,android.telecom.RemoteConnection.Callback callback,android.telecom.RemoteConnection connection,boolean ringback) {}
    /**
     * Reached from run() via runSite and runHandle; passes the stored connection and ringback flag
     * unchanged.
     */
    private final void $$robo$$android_telecom_RemoteConnection_3$run() {
        val$callback.onRingbackRequested(val$connection, val$ringback);
    }
    /**
     * Forwards its four arguments unchanged to the empty $$robo$$ constructor body.
     */
    private void __constructor__(android.telecom.RemoteConnection outer,android.telecom.RemoteConnection.Callback callback,android.telecom.RemoteConnection connection,boolean ringback) {
        $$robo$$android_telecom_RemoteConnection_3$__constructor__(outer,callback,connection,ringback);
    }

    RemoteConnection$3(RemoteConnection outer, Callback callback, RemoteConnection connection, boolean ringback) {
        // Assignments come before the call sites so the instance already holds its captured values
        // when they run.
        this$0 = outer;
        val$callback = callback;
        val$connection = connection;
        val$ringback = ringback;
        {
            // Sets __robo_data__ before the constructor call site is invoked.
            $$robo$init();
            constructorSite(this, outer, callback, connection, ringback);
        }
    }
    /**
     * Slot 0 holds the __constructor__ call site; on first use the bootstrap gets constructorType,
     * constructorHandle and the int 0, and the returned target is then invoked with the instance
     * and the four arguments.
     */
    private static void constructorSite(RemoteConnection$3 shadowInstance, RemoteConnection outer,Callback callback,RemoteConnection connection,boolean ringback) {
        Linkage cell = (Linkage) Linkage.cells.get(0);
        if (cell == null) {
            try {
                // When two threads link at once, keep hands both the one cell stored first.
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError t) {
                // Keeping the error means each later construction fails the same way without
                // linking again.
                cell = Linkage.keep(0, null, t);
            }
        }
        try {
            CallSite site = (CallSite) cell.get();
            MethodHandle handle = site.getTarget();
            // invokeExact matches types exactly: ringback must stay a boolean here to agree with
            // constructorType, or WrongMethodTypeException is thrown.
            handle.invokeExact(shadowInstance, outer, callback, connection, ringback);
        } catch (Error | RuntimeException t) {
            throw t;
        } catch (Throwable t) {
            Linkage.pass(t);
        }
    }
    /**
     * Static handle to InvokeDynamicSupport.bootstrap, resolved once into slot 1; a failure is
     * stored and thrown by cell.get() on every call.
     */
    private static MethodHandle bootstrapHandle() {
        RemoteConnection$3.Linkage cell = (RemoteConnection$3.Linkage) Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException t) {
                // Converts the reflective exception to a LinkageError so it fits the Linkage error
                // field.
                cell = Linkage.keep(1, null, Linkage.failure(t));
            } catch (LinkageError t) {
                cell = Linkage.keep(1, null, t);
            }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType bootstrapType() {
        // Parameter order matches the arguments site forwards: lookup, name, call type, target
        // handle, int.
        return MethodType.methodType(CallSite.class, new Class<?>[]{Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
    }
    private static MethodType constructorType() {
        // Receiver plus the four constructor arguments, with ringback as primitive boolean; site
        // checks the call site's target against this type.
        return MethodType.methodType(Void.TYPE, new Class<?>[]{RemoteConnection$3.class, RemoteConnection.class, Callback.class, RemoteConnection.class, boolean.class});
    }
    private static MethodHandle constructorHandle() {
        RemoteConnection$3.Linkage cell = (RemoteConnection$3.Linkage) Linkage.cells.get(2);
        if (cell == null) {
            try {
                // findSpecial binds the private method without virtual dispatch and prepends the
                // receiver parameter, so the handle's shape matches constructorType.
                cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteConnection$3.class, "$$robo$$android_telecom_RemoteConnection_3$__constructor__", constructorTargetType(), RemoteConnection$3.class), null);
            } catch (ReflectiveOperationException t) {
                cell = Linkage.keep(2, null, Linkage.failure(t));
            } catch (LinkageError t) {
                cell = Linkage.keep(2, null, t);
            }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType constructorTargetType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[]{RemoteConnection.class, Callback.class, RemoteConnection.class, boolean.class});
    }

    /**
     * Routes through runSite, so the body is invoked via the cached call site.
     */
    public void run() {
        runSite(this);
    }
    private static void runSite(RemoteConnection$3 shadowInstance) {
        Linkage cell = (Linkage) Linkage.cells.get(3);
        if (cell == null) {
            try {
                // Links like constructorSite but with the name run, slot 3 for the call site and
                // slot 4 for the target handle.
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError t) {
                cell = Linkage.keep(3, null, t);
            }
        }
        try {
            CallSite site = (CallSite) cell.get();
            MethodHandle handle = site.getTarget();
            handle.invokeExact(shadowInstance);
        } catch (Error | RuntimeException t) {
            throw t;
        } catch (Throwable t) {
            Linkage.pass(t);
        }
    }
    private static MethodType runType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[]{RemoteConnection$3.class});
    }
    private static MethodHandle runHandle() {
        RemoteConnection$3.Linkage cell = (RemoteConnection$3.Linkage) Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteConnection$3.class, "$$robo$$android_telecom_RemoteConnection_3$run", runTargetType(), RemoteConnection$3.class), null);
            } catch (ReflectiveOperationException t) {
                cell = Linkage.keep(4, null, Linkage.failure(t));
            } catch (LinkageError t) {
                cell = Linkage.keep(4, null, t);
            }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType runTargetType() {
        // No parameters; findSpecial prepends the receiver, yielding runType.
        return MethodType.methodType(Void.TYPE, new Class<?>[]{});
    }

    /**
     * Only per-instance data is set up here; callback and connection stay null and ringback stays
     * false.
     */
    public RemoteConnection$3() {
        $$robo$init();
    }

    /**
     * Guarded by a null check, so the init call site runs at most once per instance even if called
     * again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    /**
     * Slot 5 holds the initializing call site, bootstrapped through bootstrapInit with lookup,
     * name and initType only; its result becomes __robo_data__.
     */
    private static Object initSite(RemoteConnection$3 shadowInstance) {
        Linkage cell = (Linkage) Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError t) {
                cell = Linkage.keep(5, null, t);
            }
        }
        try {
            CallSite site = (CallSite) cell.get();
            MethodHandle handle = site.getTarget();
            return handle.invokeExact(shadowInstance);
        } catch (Error | RuntimeException t) {
            throw t;
        } catch (Throwable t) {
            // pass always throws; the return null is never reached.
            Linkage.pass(t);
            return null;
        }
    }
    private static MethodHandle initBootstrapHandle() {
        RemoteConnection$3.Linkage cell = (RemoteConnection$3.Linkage) Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException t) {
                cell = Linkage.keep(6, null, Linkage.failure(t));
            } catch (LinkageError t) {
                cell = Linkage.keep(6, null, t);
            }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{Lookup.class, String.class, MethodType.class});
    }
    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class<?>[]{RemoteConnection$3.class});
    }

    /**
     * Holds the object returned by the init call site; transient, so Java serialization leaves it
     * out.
     */
    public transient Object __robo_data__;

    public Object $$robo$getData() {
        return __robo_data__;
    }
    // Caches each resolved call site or method handle, or the linkage error raised while resolving it.
    private static final class Linkage {
        /**
         * Slots 0 through 6, one per cached call site or handle as indexed above; static and
         * atomic, so all instances and threads share them.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * The first value stored in a slot wins; compareAndSet fails once it is set, and every
         * caller reads back that same Linkage.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage pin = new Linkage(value, error);
            cells.compareAndSet(index, null, pin);
            return (Linkage) cells.get(index);
        }
        /**
         * A kept error is thrown on each read instead of the value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * The bootstrap result must be a CallSite whose target type equals args[2]; otherwise
         * ClassCastException or WrongMethodTypeException is raised and wrapped in
         * BootstrapMethodError, while Errors pass through unchanged.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object callSite = boot.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Checks that the bootstrap takes at least two parameters and starts with Lookup, invokes
         * it, and casts the result through an identity handle on the class in args[2].
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * A LinkageError cause is returned directly; otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by its type, or to
         * IncompatibleClassChangeError. Example: an IllegalAccessException caused by some other
         * exception yields an IllegalAccessError whose cause is that other exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(e.getMessage());
            }
            mapped.initCause(e.getCause() == null ? e : e.getCause());
            return mapped;
        }
        /**
         * Throws any Throwable unchecked via the cast to T, so checked exceptions escape
         * unwrapped; it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }
    }
}
