/*
 * Runnable that, when run, reports a disconnect by calling onDisconnected on the captured
 * RemoteConnection callback with the captured connection and DisconnectCause. The four-argument
 * constructor stores the captured values, fills per-instance data through $$robo$init, then sends
 * the constructor call through a call site built by Robolectric's InvokeDynamicSupport. run()
 * likewise reaches the private $$robo$$android_telecom_RemoteConnection_2$run body only through a
 * call site. Each call site, bootstrap handle and target handle is resolved on first use and kept
 * in a static slot of Linkage.cells shared by all instances, and a resolution failure is kept too
 * and rethrown on every later use.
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

public class RemoteConnection$2 implements Runnable, ShadowedObject {
    RemoteConnection this$0;
    /**
     * Captured values read by the run body; they are assigned before $$robo$init and the
     * constructor call site run, so anything those reach already sees them.
     */
    Callback val$callback;
    RemoteConnection val$connection;
    DisconnectCause val$disconnectCause;
    /**
     * Empty body that constructorHandle binds and passes to the bootstrap as the constructor call
     * site's target handle.
     */
    private void $$robo$$android_telecom_RemoteConnection_2$__constructor__(android.telecom.RemoteConnection outer,android.telecom.RemoteConnection.Callback callback,android.telecom.RemoteConnection connection,android.telecom.DisconnectCause disconnectCause) {}
    /**
     * Reached from run() through runSite and runHandle; passes the same connection and cause that
     * were captured at construction.
     */
    private final void $$robo$$android_telecom_RemoteConnection_2$run() {
        val$callback.onDisconnected(val$connection, val$disconnectCause);
    }
    /**
     * Forwards its arguments unchanged to the empty $$robo$$ constructor body.
     */
    private void __constructor__(android.telecom.RemoteConnection outer,android.telecom.RemoteConnection.Callback callback,android.telecom.RemoteConnection connection,android.telecom.DisconnectCause disconnectCause) {
        $$robo$$android_telecom_RemoteConnection_2$__constructor__(outer,callback,connection,disconnectCause);
    }

    RemoteConnection$2(RemoteConnection outer, Callback callback, RemoteConnection connection, DisconnectCause disconnectCause) {
        // Fields are assigned first so they already hold the captured values when the init and
        // constructor call sites are invoked.
        this$0 = outer;
        val$callback = callback;
        val$connection = connection;
        val$disconnectCause = disconnectCause;
        {
            // Fills __robo_data__ before the constructor call site runs.
            $$robo$init();
            constructorSite(this, outer, callback, connection, disconnectCause);
        }
    }
    /**
     * Reads slot 0; on first use asks the bootstrap for a call site named __constructor__ whose
     * target must have constructorType, passing constructorHandle and the int 0 as extra bootstrap
     * arguments, then invokes that target with the instance and the four constructor arguments.
     */
    private static void constructorSite(RemoteConnection$2 shadowInstance, RemoteConnection outer,Callback callback,RemoteConnection connection,DisconnectCause disconnectCause) {
        Linkage cell = (Linkage) Linkage.cells.get(0);
        if (cell == null) {
            try {
                // If another thread stored slot 0 first, keep returns that thread's cell, so every
                // caller uses one call site.
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError t) {
                // A failed link is kept in the slot, so later constructions rethrow the same error
                // instead of linking again.
                cell = Linkage.keep(0, null, t);
            }
        }
        try {
            CallSite site = (CallSite) cell.get();
            MethodHandle handle = site.getTarget();
            // invokeExact needs the static argument types here to match constructorType exactly,
            // or it throws WrongMethodTypeException.
            handle.invokeExact(shadowInstance, outer, callback, connection, disconnectCause);
        } catch (Error | RuntimeException t) {
            throw t;
        } catch (Throwable t) {
            Linkage.pass(t);
        }
    }
    /**
     * Resolves InvokeDynamicSupport.bootstrap as a static handle of bootstrapType and keeps it in
     * slot 1; a failure is kept and rethrown by cell.get().
     */
    private static MethodHandle bootstrapHandle() {
        RemoteConnection$2.Linkage cell = (RemoteConnection$2.Linkage) Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException t) {
                // failure converts the reflective exception into the matching LinkageError so
                // Linkage can store it.
                cell = Linkage.keep(1, null, Linkage.failure(t));
            } catch (LinkageError t) {
                cell = Linkage.keep(1, null, t);
            }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType bootstrapType() {
        // Lookup, name, call type, target handle and an int: the order in which site receives its
        // arguments from constructorSite and runSite.
        return MethodType.methodType(CallSite.class, new Class<?>[]{Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
    }
    private static MethodType constructorType() {
        // Receiver first, then the four constructor arguments; site rejects a call site whose
        // target type differs from this.
        return MethodType.methodType(Void.TYPE, new Class<?>[]{RemoteConnection$2.class, RemoteConnection.class, Callback.class, RemoteConnection.class, DisconnectCause.class});
    }
    private static MethodHandle constructorHandle() {
        RemoteConnection$2.Linkage cell = (RemoteConnection$2.Linkage) Linkage.cells.get(2);
        if (cell == null) {
            try {
                // findSpecial with this class as caller binds the private method directly, and the
                // handle takes the receiver as its first argument, giving it the shape of
                // constructorType.
                cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteConnection$2.class, "$$robo$$android_telecom_RemoteConnection_2$__constructor__", constructorTargetType(), RemoteConnection$2.class), null);
            } catch (ReflectiveOperationException t) {
                cell = Linkage.keep(2, null, Linkage.failure(t));
            } catch (LinkageError t) {
                cell = Linkage.keep(2, null, t);
            }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType constructorTargetType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[]{RemoteConnection.class, Callback.class, RemoteConnection.class, DisconnectCause.class});
    }

    /**
     * Goes through runSite so the call uses the cached call site rather than the body directly.
     */
    public void run() {
        runSite(this);
    }
    private static void runSite(RemoteConnection$2 shadowInstance) {
        Linkage cell = (Linkage) Linkage.cells.get(3);
        if (cell == null) {
            try {
                // Same linking scheme as constructorSite, with the name run and slots 3 and 4.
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
        return MethodType.methodType(Void.TYPE, new Class<?>[]{RemoteConnection$2.class});
    }
    private static MethodHandle runHandle() {
        RemoteConnection$2.Linkage cell = (RemoteConnection$2.Linkage) Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteConnection$2.class, "$$robo$$android_telecom_RemoteConnection_2$run", runTargetType(), RemoteConnection$2.class), null);
            } catch (ReflectiveOperationException t) {
                cell = Linkage.keep(4, null, Linkage.failure(t));
            } catch (LinkageError t) {
                cell = Linkage.keep(4, null, t);
            }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType runTargetType() {
        // Empty parameter list; findSpecial adds the receiver, so the bound handle has the type
        // runType.
        return MethodType.methodType(Void.TYPE, new Class<?>[]{});
    }

    /**
     * No-argument constructor sets up only per-instance data; the captured fields stay null.
     */
    public RemoteConnection$2() {
        $$robo$init();
    }

    /**
     * Runs the init call site at most once per instance: a non-null __robo_data__ skips it.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    /**
     * Uses slot 5 with bootstrapInit, which takes only lookup, name and type; the target maps the
     * instance to the Object stored in __robo_data__.
     */
    private static Object initSite(RemoteConnection$2 shadowInstance) {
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
            // pass always throws, so this return is never reached.
            Linkage.pass(t);
            return null;
        }
    }
    private static MethodHandle initBootstrapHandle() {
        RemoteConnection$2.Linkage cell = (RemoteConnection$2.Linkage) Linkage.cells.get(6);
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
        return MethodType.methodType(Object.class, new Class<?>[]{RemoteConnection$2.class});
    }

    /**
     * Per-instance data from the init call site; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    public Object $$robo$getData() {
        return __robo_data__;
    }
    // Caches each resolved call site or method handle, or the linkage error raised while resolving it.
    private static final class Linkage {
        /**
         * Seven slots indexed 0 through 6 as used above; static, so all instances share one
         * resolution per slot.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet stores only into an empty slot, so once set a slot never changes and every
         * racing caller gets back the first Linkage stored.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage pin = new Linkage(value, error);
            cells.compareAndSet(index, null, pin);
            return (Linkage) cells.get(index);
        }
        /**
         * Throws the kept error on every read, so a failed link fails each use in the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Invokes the bootstrap with args, then requires a CallSite whose target type equals
         * args[2], the requested MethodType; Errors pass through and any other throwable is
         * wrapped in BootstrapMethodError.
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
         * Requires a bootstrap whose first parameter is Lookup and which takes at least two
         * parameters, then passes its result through an identity handle on the class in args[2],
         * which casts it to that class.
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
         * A LinkageError cause is returned as is; otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError and anything else to IncompatibleClassChangeError. Example: a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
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
         * The unchecked cast to T lets any Throwable, checked ones included, be thrown without
         * being declared or wrapped; it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }
    }
}
