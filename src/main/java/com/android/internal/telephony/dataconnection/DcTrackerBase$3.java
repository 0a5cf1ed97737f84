/*
 * Polls data activity on a repeating timer. Each pass refreshes the tracker's activity state,
 * rereads the poll interval from global settings according to screen state, and reposts itself
 * while polling stays enabled. The tracker constructor and run() do not run their bodies directly.
 * Each one calls a call site built on first use from an InvokeDynamicSupport bootstrap method and
 * a direct handle to the matching private method. Every resolved call site and handle, and every
 * lookup failure, is kept in the static Linkage cells, slots 0 to 6, where a stored entry is never
 * replaced.
 */
package com.android.internal.telephony.dataconnection;

import android.provider.Settings;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Holds the owning tracker in this$0 and one per-instance data object in __robo_data__, which
 * $$robo$getData hands out.
 */
public class DcTrackerBase$3 implements Runnable, ShadowedObject {
    /**
     * Slot 0's call site is bootstrapped with a handle to this method, and its body is empty.
     */
    private void $$robo$$com_android_internal_telephony_dataconnection_DcTrackerBase_3$__constructor__(DcTrackerBase tracker) {}

    private void __constructor__(DcTrackerBase tracker) {
        $$robo$$com_android_internal_telephony_dataconnection_DcTrackerBase_3$__constructor__(tracker);
    }

    /**
     * Leaves this$0 null and only sets up the per-instance data; the constructor call site in slot
     * 0 is not touched.
     */
    public DcTrackerBase$3() {
        $$robo$init();
    }

    DcTrackerBase$3(DcTrackerBase tracker) {
        // The tracker is assigned before any dispatch, so the instance is tied to its tracker
        // before code reached through a call site can run.
        this$0 = tracker;
        $$robo$init();
        __link__$$robo$$com_android_internal_telephony_dataconnection_DcTrackerBase_3$__constructor__(this, tracker);
    }

    @Override
    public void run() {
        // Goes through call site slot 3, which is bootstrapped with runHandle (the private body
        // below). A link failure stored in that slot is thrown again on every call.
        __link__$run(this);
    }

    /**
     * Example: with the screen on and no global value stored, the interval becomes the default
     * 1000 ms; with it off it becomes 600000 ms (ten minutes). The interval is reread on every
     * pass, so a settings change takes effect from the next repost.
     */
    private final void $$robo$$com_android_internal_telephony_dataconnection_DcTrackerBase_3$run() {
        // Activity is refreshed first, on every pass, whatever the screen state and whether or not
        // polling continues.
        this$0.updateDataActivity();
        if (this$0.mIsScreenOn) {
            this$0.mNetStatPollPeriod = Settings.Global.getInt(this$0.mResolver,
                    "pdp_watchdog_poll_interval_ms", 1000);
        } else {
            this$0.mNetStatPollPeriod = Settings.Global.getInt(this$0.mResolver,
                    "pdp_watchdog_long_poll_interval_ms",
                    600000);
        }

        // The loop goes on only by reposting this same Runnable, with the delay in milliseconds.
        // Once mNetStatPollEnabled is false, the current pass is the last one, and nothing in this
        // code cancels a post already queued.
        if (this$0.mNetStatPollEnabled) {
            this$0.mDataConnectionTracker.postDelayed(this, this$0.mNetStatPollPeriod);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Created lazily by $$robo$init and returned by $$robo$getData; transient, so Java
     * serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Owning tracker. It is set only by the tracker-taking constructor and stays null after the
     * no-argument one.
     */
    DcTrackerBase this$0;

    protected void $$robo$init() {
        // Both constructors call this method, and the null check keeps the first result, so a
        // second call does nothing.
        if (__robo_data__ == null) {
            __robo_data__ = __link__$$robo$init(this);
        }
    }

    /**
     * Invokes call site slot 5, which is bootstrapped by bootstrapInit under the name
     * "initializing" with type (DcTrackerBase$3)Object, and returns whatever its target yields for
     * this instance.
     */
    private static Object __link__$$robo$init(final DcTrackerBase$3 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initMethodType()), null);
            } catch (LinkageError error) {
                // Errors from fetching the bootstrap handle or from running the bootstrap are
                // stored in slot 5, so later calls fail the same way without retrying.
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            // pass rethrows the target's throwable unchanged, checked exceptions included.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Slot 6 caches the static bootstrapInit method. A failed lookup is turned into a
        // LinkageError by failure and cached in place of the handle.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapMethodType()), null);
            } catch (ReflectiveOperationException cause) {
                linked = Linkage.keep(6, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapMethodType() {
        // Matches the three arguments (Lookup, name, MethodType) that site is given for slot 5.
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType initMethodType() {
        Class<?>[] parameterTypes = new Class[]{DcTrackerBase$3.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    // Lazily resolved call sites and method handles, one cell per slot; a failed lookup is kept and rethrown.
    private static final class Linkage {
        /**
         * Slots: 0 constructor call site, 1 shared bootstrap handle, 2 constructor target, 3 run
         * call site, 4 run target, 5 init call site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int index, final Object value, LinkageError error) {
            // compareAndSet writes only into an empty slot, and the slot is then read back. When
            // two threads race, both return the first stored Linkage and the later result is
            // dropped.
            Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
            return Linkage.cells.get(index);
        }

        Object get() {
            // A cached failure is thrown on every use instead of returning a value.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] must be the expected MethodType. The bootstrap result must be a CallSite whose
         * target type equals it, for example (DcTrackerBase$3, DcTrackerBase)void for slot 0.
         */
        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object site = bootstrapMethod.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already present as the cause is returned as it is. Otherwise the
            // default is IncompatibleClassChangeError, replaced by the matching error for an
            // access, method or field lookup failure.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
            // same message, whose cause is that exception.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The erased cast checks nothing at runtime. The declared RuntimeException return lets
            // callers write throw pass(...), but the method never returns.
            throw (T) thrown;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches InvokeDynamicSupport.bootstrap, which both the constructor call site and
        // the run call site use.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException cause) {
                linked = Linkage.keep(1, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapMethodType() {
        // The trailing MethodHandle and int correspond to the target handle and the 0 that the
        // constructor and run links pass.
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller gives a direct, non-virtual handle to the
                // private method. Adding the receiver makes its type (DcTrackerBase$3,
                // DcTrackerBase)void, equal to constructorMethodType, so site's type check passes.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                        DcTrackerBase$3.class, "$$robo$$com_android_internal_telephony_dataconnection_DcTrackerBase_3$__constructor__",
                        MethodType.methodType(Void.TYPE, (Class[]) new Class[]{DcTrackerBase.class}), DcTrackerBase$3.class), null);
            } catch (ReflectiveOperationException cause) {
                linked = Linkage.keep(2, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorMethodType() {
        Class<?>[] parameterTypes = new Class[]{DcTrackerBase$3.class, DcTrackerBase.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static void __link__$$robo$$com_android_internal_telephony_dataconnection_DcTrackerBase_3$__constructor__(final DcTrackerBase$3 instance, DcTrackerBase tracker) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Slot 0 also stores errors from the slot 1 and slot 2 lookups, which arrive as
                // LinkageErrors thrown from get().
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorMethodType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, tracker);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void __link__$run(final DcTrackerBase$3 instance) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Built once for the name "run"; later calls reuse the stored call site or its
                // stored error.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runMethodType(), runHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runMethodType() {
        Class<?>[] parameterTypes = new Class[]{DcTrackerBase$3.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // The private run body has type ()void. With the receiver added it becomes
                // (DcTrackerBase$3)void, which matches runMethodType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                        DcTrackerBase$3.class, "$$robo$$com_android_internal_telephony_dataconnection_DcTrackerBase_3$run", runImplMethodType(),
                        DcTrackerBase$3.class), null);
            } catch (ReflectiveOperationException cause) {
                linked = Linkage.keep(4, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType runImplMethodType() {
        Class<?>[] parameterTypes = new Class[0];
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

}
