/*
 * Receives broadcast intents for a RIL and turns the int "plugged" extra into a flag; when that
 * flag differs from ril.mIsDevicePlugged it stores it and calls ril.updateScreenState. The
 * one-argument constructor and onReceive reach their private $$robo$$ bodies only through call
 * sites, which are obtained lazily from Robolectric's InvokeDynamicSupport and cached in static
 * Linkage cells shared by all instances. Both constructors fill __robo_data__ once from the
 * bootstrapInit call site. Link failures are stored and rethrown on later calls.
 */
package com.android.internal.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RIL$2 extends BroadcastReceiver implements ShadowedObject {
    /**
     * Holds the result of the "initializing" call site; written at most once by $$robo$init.
     */
    public transient Object __robo_data__;
    /**
     * Owner whose plugged flag this receiver keeps current; null when the no-argument constructor
     * is used.
     */
    RIL ril;

    private void $$robo$$com_android_internal_telephony_RIL_2$__constructor__(RIL client) {
    }

    /**
     * Any nonzero "plugged" value counts as plugged, and a missing extra defaults to 0 and so
     * reads as unplugged. The update runs only on a transition. Example: old false and extra 2
     * give true, and updateScreenState runs; a next intent with extra 1 keeps true, so nothing
     * runs.
     */
    private final void $$robo$$com_android_internal_telephony_RIL_2$onReceive(Context context, Intent intent) {
        // Saved before the assignment below so the transition check can compare against it.
        boolean oldState = this.ril.mIsDevicePlugged;
        boolean z = true;
        if (intent.getIntExtra("plugged", 0) == 0) {
            z = false;
        }
        this.ril.mIsDevicePlugged = z;
        if (this.ril.mIsDevicePlugged != oldState) {
            this.ril.updateScreenState();
        }
    }

    private void __constructor__(RIL client) {
        $$robo$$com_android_internal_telephony_RIL_2$__constructor__(client);
    }

    /**
     * Sets ril first, then initializes __robo_data__, then runs the constructor body through
     * call-site cell 0.
     */
    RIL$2(RIL client) {
        this.ril = client;
        $$robo$init();
        linkConstructor(this, client);
    }

    /**
     * Delegates to the cell-3 call site; what actually runs is the target chosen when that site
     * was linked.
     */
    public void onReceive(Context context, Intent intent) {
        linkOnReceive(this, context, intent);
    }

    /**
     * ril stays null and no constructor call site is used.
     */
    public RIL$2() {
        $$robo$init();
    }

    /**
     * Guarded by null so the init call site runs once per instance.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * First use bootstraps cell 0 with the name "__constructor__", type (RIL$2,RIL)void, the
     * target handle and 0; later calls reuse it.
     */
    private static void linkConstructor(RIL$2 $this, RIL client) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                        constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact($this, client);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1; caches the bootstrap handle or the LinkageError from resolving it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        MethodType methodType = MethodType.methodType(Void.TYPE, new Class[]{RIL$2.class, RIL.class});
        return methodType;
    }

    /**
     * Cell 2; findSpecial prepends RIL$2 to (RIL)void, so the handle type equals constructorType,
     * as Linkage.site requires.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(RIL$2.class, "$$robo$$com_android_internal_telephony_RIL_2$__constructor__",
                        superConstructorType(), RIL$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType superConstructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{RIL.class});
    }

    /**
     * Links cell 3 on first use. invokeExact requires the static types RIL$2, Context and Intent
     * to match receiveType exactly.
     */
    private static void linkOnReceive(RIL$2 $this, Context context, Intent intent) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onReceive", receiveType(),
                        onReceiveHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact($this, context, intent);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType receiveType() {
        return MethodType.methodType(Void.TYPE, new Class[]{RIL$2.class, Context.class, Intent.class});
    }

    /**
     * Cell 4; receiveParamsType plus the RIL$2 receiver that findSpecial adds gives receiveType.
     */
    private static MethodHandle onReceiveHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(RIL$2.class, "$$robo$$com_android_internal_telephony_RIL_2$onReceive",
                        receiveParamsType(), RIL$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType receiveParamsType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Context.class, Intent.class});
    }

    /**
     * Cell 5; the bootstrapInit site takes only the instance and returns the object stored in
     * __robo_data__.
     */
    private static Object linkInitializing(RIL$2 $this) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact($this);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; resolved once, with reflective failures turned into LinkageError.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{RIL$2.class});
    }

    /** Lazily links call sites and method handles, caching either the result or the linkage error per cell. */
    private static final class Linkage {
        /**
         * Seven cells: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 receive site, 4
         * receive handle, 5 init site, 6 bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first Linkage stored for a cell wins, and racing callers all get back that same
         * entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached LinkageError, so a failed cell never relinks.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Rejects a bootstrap result that is not a CallSite or whose target type differs from
         * arguments[2]. Non-Error throwables become BootstrapMethodError.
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

        /**
         * Returns a wrapped LinkageError cause directly. Otherwise it picks the error subtype
         * matching the exception class and attaches the exception's cause, or the exception
         * itself, as the cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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

        // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(...)".
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
