/*
 * Packages a caller-display-name change as a Runnable: when run, it passes the stored connection,
 * display name and presentation value to the stored callback's onCallerDisplayNameChanged.
 * Construction, run and per-instance initialization each go through a call site built by
 * Robolectric's InvokeDynamicSupport, and each site targets a private method of this class. The
 * nested Linkage class caches every looked-up handle, built call site and linkage failure in one
 * of seven static slots shared by all instances, so each later call reuses the first stored result
 * or rethrows the stored error. The constructor stores its fields and fills __robo_data__ before
 * the constructor call site runs.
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

public class RemoteConnection$13 implements Runnable, ShadowedObject {

    /**
     * Per-instance data produced by the initializing call site; filled by $$robo$init and returned
     * by $$robo$getData.
     */
    public transient Object __robo_data__;
    /**
     * The captured arguments are assigned directly in the constructor, before any call site is
     * invoked, and are read by the run body.
     */
    RemoteConnection.Callback callback;
    RemoteConnection connection;
    String callerDisplayName;
    int presentation;
    RemoteConnection owner;

    /**
     * Empty body; constructorHandle finds this method and hands it to the bootstrap as the target
     * for the constructor call site.
     */
    private void $$robo$$android_telecom_RemoteConnection_13$__constructor__(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, String callerDisplayName, int presentation) {
    }

    /**
     * Target of the run call site, reached through runHandle; a null callback throws
     * NullPointerException here, which invokeRun rethrows through pass without wrapping.
     */
    private final void $$robo$$android_telecom_RemoteConnection_13$run() {
        callback.onCallerDisplayNameChanged(connection, callerDisplayName, presentation);
    }

    /**
     * Forwards its five arguments unchanged to the empty constructor body.
     */
    private void __constructor__(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, String callerDisplayName, int presentation) {
        $$robo$$android_telecom_RemoteConnection_13$__constructor__(outer, callback, connection, callerDisplayName, presentation);
    }

    /**
     * Fields are set first so the initializing handler and the constructor call site both see
     * them; $$robo$init runs before invokeConstructor so __robo_data__ is already set when the
     * constructor site runs.
     */
    RemoteConnection$13(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, String callerDisplayName, int presentation) {
        this.owner = outer;
        this.callback = callback;
        this.connection = connection;
        this.callerDisplayName = callerDisplayName;
        this.presentation = presentation;
        $$robo$init();
        invokeConstructor(this, outer, callback, connection, callerDisplayName, presentation);
    }

    @Override
    public void run() {
        // Every call goes through the linked call site instead of calling the private body
        // directly; the first call links slots 3 and 4.
        invokeRun(this);
    }

    /**
     * Runs only the per-instance initialization; every captured field stays null and presentation
     * stays 0.
     */
    public RemoteConnection$13() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check means the initializing call site runs once per instance, unless it
        // returned null, even though both constructors call this method.
        if(__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use, links slot 0 by calling the bootstrap with the lookup, the name
     * "__constructor__", the six-parameter site type, the handle to the empty body and 0; it then
     * calls the site's target.
     */
    private static void invokeConstructor(RemoteConnection$13 self, RemoteConnection outer, RemoteConnection.Callback callback,
            RemoteConnection connection, String callerDisplayName, int presentation) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // The failure is stored as well, so every later construction throws this same
                // error from linked.get and never retries the link.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument types to match constructorSiteType exactly; any
        // throwable from get or from the target is rethrown as is through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, outer, callback, connection, callerDisplayName, presentation);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once and keeps it in slot 1; the constructor site
     * and the run site both use this handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // The failure helper converts reflective exceptions into LinkageErrors, so a slot
                // holds one kind of error and get can rethrow it unchecked.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // These five parameters match the five arguments that invokeConstructor and invokeRun pass
        // to Linkage.site: lookup, name, site type, target handle and an int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        // The receiver comes first because the target is an instance-method handle, so this type
        // has six parameters, one more than constructorType.
        Class<?>[] parameters = {RemoteConnection$13.class, RemoteConnection.class, RemoteConnection.Callback.class,
                RemoteConnection.class, String.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as the caller binds the private method without
                // virtual dispatch and adds the receiver as the handle's first parameter.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(RemoteConnection$13.class,
                        "$$robo$$android_telecom_RemoteConnection_13$__constructor__", constructorType(),
                        RemoteConnection$13.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {RemoteConnection.class, RemoteConnection.Callback.class, RemoteConnection.class,
                String.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Works like invokeConstructor, with slot 3 holding the run site and slot 4 holding the handle
     * to the private run body.
     */
    private static void invokeRun(RemoteConnection$13 self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runSiteType() {
        Class<?>[] parameters = {RemoteConnection$13.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(RemoteConnection$13.class, "$$robo$$android_telecom_RemoteConnection_13$run",
                        runType(), RemoteConnection$13.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType runType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links slot 5 through bootstrapInit, which takes only lookup, name and type; the (Object)
     * cast gives invokeExact the Object return type that initializingSiteType declares.
     */
    private static Object invokeInitializing(RemoteConnection$13 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {RemoteConnection$13.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches the result (or failure) of each link step in a fixed slot, first writer wins.
    private static final class Linkage {
        /**
         * Slot order: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4
         * run handle, 5 initializing site, 6 bootstrapInit handle; a null cell means that step has
         * not been linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * get throws error when it is non-null and otherwise returns value, so a stored failure
         * masks value.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // If two threads link the same slot at once, only the first compareAndSet succeeds and
            // both threads return the stored entry, so all callers share one handle or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the MethodType that callers pass, so the built site's target must have
         * exactly the type that the callers later use with invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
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

        /**
         * Rejects a bootstrap with fewer than two parameters or without Lookup as its first
         * parameter, then runs it and passes the result through an identity handle for the class
         * in arguments[2], which casts or converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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
            // For example, a NoSuchMethodException without a cause becomes a NoSuchMethodError
            // whose cause is that exception, while a LinkageError cause is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is kept only for reflective exception types that the
            // three checks below do not replace.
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
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
