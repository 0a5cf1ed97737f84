/*
 * Holds a table from TelephonyManager.MultiSimVariants ordinals to small case numbers, filled by
 * __staticInitializer__ rather than by the static block, which only reports class setup to
 * RobolectricInternals. Each instance gets a data slot, __robo_data__, set once by $$robo$init
 * through initializeData. initializeData links a call site lazily: bootstrapInitHandle finds
 * InvokeDynamicSupport.bootstrapInit, and Linkage.site runs it with a lookup, the name
 * "initializing" and the type (TelephonyManager$1)Object. The result, or the LinkageError raised
 * while linking, is cached in Linkage.cells so later calls reuse it.
 */
package android.telephony;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TelephonyManager$1 implements ShadowedObject{
    public transient java.lang.Object __robo_data__;
    /**
     * Indexed by ordinal; it stays null until __staticInitializer__ runs, and any constant not
     * assigned below keeps 0.
     */
    static int[] $SwitchMap$android$telephony$TelephonyManager$MultiSimVariants;

    static {
        // Only announces initialization, so the switch table is still null when this block
        // finishes.
        RobolectricInternals.classInitializing(TelephonyManager$1.class);
    }

    // Maps each MultiSimVariants ordinal to its switch case label.
    static void __staticInitializer__() {
        // Sized from values().length so that every ordinal is a valid index.
        $SwitchMap$android$telephony$TelephonyManager$MultiSimVariants = new int[TelephonyManager.MultiSimVariants.values().length];
        // Each assignment has its own try so that a constant missing at run time
        // (NoSuchFieldError) leaves only its slot at 0 while the other labels are still set.
        try {
            $SwitchMap$android$telephony$TelephonyManager$MultiSimVariants[TelephonyManager.MultiSimVariants.UNKNOWN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$android$telephony$TelephonyManager$MultiSimVariants[TelephonyManager.MultiSimVariants.DSDS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$android$telephony$TelephonyManager$MultiSimVariants[TelephonyManager.MultiSimVariants.DSDA.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$android$telephony$TelephonyManager$MultiSimVariants[TelephonyManager.MultiSimVariants.TSTS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }

    public TelephonyManager$1() {
        $$robo$init();
    }

    /**
     * The null check means repeated calls keep the first value instead of linking again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null)
            __robo_data__ = initializeData(this);
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 caches the linked site; if threads race, keep's compareAndSet stores only the first
     * Linkage and every caller then uses that one.
     */
    private static java.lang.Object initializeData(TelephonyManager$1 caller) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                java.lang.Object site = Linkage.site(TelephonyManager$1.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", TelephonyManager$1.initDataType());
                linked = Linkage.keep(0, site, null);
            } catch (LinkageError t) {
                // A linking failure is cached as well, so each later call rethrows the same error
                // from get() instead of retrying.
                linked = Linkage.keep(0, null, t);
            }
        }
        try {
            // invokeExact needs the exact (TelephonyManager$1)Object type, which Linkage.site
            // already checked against initDataType.
            return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(caller);
        } catch (Throwable t) {
            // pass never returns normally; it rethrows t unchecked, so checked exceptions from the
            // target leave unwrapped, and the throw keyword only lets the method end without a
            // return value.
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle, or the error from looking it up.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodType methodType = TelephonyManager$1.bootstrapInitType();
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", methodType);
                linked = Linkage.keep(1, methodHandle, null);
            } catch (ReflectiveOperationException x) {
                // Reflective lookup exceptions are turned into a LinkageError so they can be
                // stored and rethrown like the other failures.
                linked = Linkage.keep(1, null, Linkage.failure(x));
            } catch (LinkageError t) {
                linked = Linkage.keep(1, null, t);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType initDataType() {
        Class<?>[] ptypes = new Class[]{TelephonyManager$1.class};
        return MethodType.methodType(java.lang.Object.class, ptypes);
    }

    /**
     * Pairs a resolved value with a LinkageError, exactly one of which is meant to be used: get()
     * rethrows the error if present, else returns the value.
     */
    private static final class Linkage {
        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals args[2],
         * the expected MethodType; Errors pass through unchanged and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bmh, java.lang.Object... args) {
            java.lang.Object bs;
            try {
                bs = bmh.invokeWithArguments(args);
                if (!(bs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) bs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return bs;
        }

        static Object constant(MethodHandle bmh, java.lang.Object... args) {
            try {
                if (bmh.type().parameterCount() < 2 || bmh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                java.lang.Object bs = bmh.invokeWithArguments(args);
                return identity.invoke(bs);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Prefers a LinkageError already set as the cause; otherwise picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, defaulting to
         * IncompatibleClassChangeError, with the cause attached.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError e) {
                return e;
            } else {
                LinkageError e = new IncompatibleClassChangeError(x.getMessage());
                if (x instanceof IllegalAccessException) {
                    e = new IllegalAccessError(x.getMessage());
                }

                if (x instanceof NoSuchMethodException) {
                    e = new NoSuchMethodError(x.getMessage());
                }

                if (x instanceof NoSuchFieldException) {
                    e = new NoSuchFieldError(x.getMessage());
                }

                e.initCause(x.getCause() == null ? x : x.getCause());
                return e;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        final java.lang.Object value;

        final LinkageError error;

        static final AtomicReferenceArray<Linkage> cells;

        /**
         * Only the first store into slot i succeeds; the returned Linkage is whatever the slot
         * holds afterwards, so a thread that lost a race gets the winner's value or error.
         */
        static Linkage keep(int i, java.lang.Object value, LinkageError error) {
            Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
            return Linkage.cells.get(i);
        }

        java.lang.Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static {
            // Two slots: 0 for the init call site, 1 for the bootstrap handle.
            cells = new AtomicReferenceArray<>(2);
        }
    }
}
