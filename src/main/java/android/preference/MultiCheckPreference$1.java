/*
 * Records each checkbox toggle of a multi-choice dialog into the owning preference's mSetValues
 * array. Both the one-argument constructor and onClick reach their bodies through lazily linked
 * CallSites instead of calling them directly. On first use, each static site method calls
 * Robolectric's InvokeDynamicSupport bootstrap with a name, an exact MethodType and a findSpecial
 * handle to the matching private method, then invokes the site's target with the same arguments.
 * Linkage$ keeps each linked site, handle or linkage error in a numbered cell so later calls reuse
 * it. $$robo$init sets __robo_data__ through a site bound with bootstrapInit.
 */
package android.preference;

import android.content.DialogInterface;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MultiCheckPreference$1 implements DialogInterface.OnMultiChoiceClickListener, ShadowedObject {
    /**
     * Per-instance data returned by $$robo$getData; $$robo$init writes it at most once, skipping
     * the call while it is non-null, and transient keeps it out of default Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Owning preference, read by onClick to reach mSetValues; the one-argument constructor sets it
     * before any call site runs, while the no-argument constructor leaves it null.
     */
    MultiCheckPreference this$0;

    /**
     * Empty body that the constructor call site in cell 0 reaches through handle$1; the owner
     * assignment already happened in the real constructor.
     */
    private void $$robo$$android_preference_MultiCheckPreference_1$__constructor__(MultiCheckPreference preference) {}

    private final void $$robo$$android_preference_MultiCheckPreference_1$onClick(DialogInterface dialog, int which,
            boolean isChecked) {
        // which indexes mSetValues directly, so it must lie between 0 and length minus 1; for
        // example which 2 with isChecked true sets the third entry to true, and an index outside
        // the array throws ArrayIndexOutOfBoundsException.
        this$0.mSetValues[which] = isChecked;
    }

    private void __constructor__(MultiCheckPreference preference) {
        $$robo$$android_preference_MultiCheckPreference_1$__constructor__(preference);
    }

    MultiCheckPreference$1(MultiCheckPreference preference) {
        // Assigned before $$robo$init and site$0 run, so the linked constructor target already
        // sees the owner.
        this$0 = preference;
        $$robo$init();
        // Routes through the call site in cell 0 with this instance and the preference, matching
        // the two parameters of type$1.
        site$0(this, preference);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Forwards every argument to the call site in cell 3, whose target is the private onClick
        // body bound by handle$2.
        site$1(this, dialog, which, isChecked);
    }

    /**
     * Runs only the data setup, with no constructor call site, and leaves this$0 null.
     */
    public MultiCheckPreference$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void site$0(MultiCheckPreference$1 instance, MultiCheckPreference preference) {
        // Reading the cell first means the bootstrap runs only on the first call; later calls
        // reuse the cached CallSite.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // site checks that the bootstrap returned a CallSite whose target type equals
                // type$1; the trailing 0 fills the int parameter that type$0 declares.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so each later call rethrows the same error from
                // get without retrying.
                linked = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument types to match the target type
        // (MultiCheckPreference$1, MultiCheckPreference)void exactly.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, preference);
        } catch (Throwable thrown) {
            // pass rethrows the caught throwable unchanged, so callers see the target's own
            // exception, checked or not.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Handle to the static InvokeDynamicSupport.bootstrap, cached in cell 1 and shared by the
     * sites in cells 0 and 3.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns a reflective exception into the matching LinkageError, so this
                // cell stores only error types that get can rethrow.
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
        Class<?>[] parameters = {MultiCheckPreference$1.class, MultiCheckPreference.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as caller gives a non-virtual handle to the private constructor
     * body, typed (MultiCheckPreference$1, MultiCheckPreference)void once the receiver is
     * prepended, which equals type$1.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(MultiCheckPreference$1.class,
                        "$$robo$$android_preference_MultiCheckPreference_1$__constructor__", type$2(),
                        MultiCheckPreference$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {MultiCheckPreference.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void site$1(MultiCheckPreference$1 instance, DialogInterface dialog, int which, boolean isChecked) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "onClick", type$3(), handle$2(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, dialog, which, isChecked);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {MultiCheckPreference$1.class, DialogInterface.class, int.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Like handle$1 but for the onClick body; type$4 omits the receiver that findSpecial prepends,
     * giving type$3.
     */
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(MultiCheckPreference$1.class,
                        "$$robo$$android_preference_MultiCheckPreference_1$onClick", type$4(),
                        MultiCheckPreference$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {DialogInterface.class, int.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links cell 5 through bootstrapInit with only lookup, name and type, and returns whatever the
     * target yields for this instance.
     */
    private static Object site$2(MultiCheckPreference$1 instance) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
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
        Class<?>[] parameters = {MultiCheckPreference$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each lazily linked call site or handle, or the linkage error it failed with.
    private static final class Linkage$ {
        /**
         * One slot for each linked item, indexes 0 through 6 as used above; the length must cover
         * the highest index used.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only the first entry for a cell; if two threads race, the loser's
         * entry is dropped and both return the winner read back on the next line.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Arguments run lookup, name, type and any extras, so arguments[2] is the expected
         * MethodType that the new site's target must equal.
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
         * Requires a bootstrap whose first of at least two parameters is Lookup, then passes its
         * result through an identity handle for the class in arguments[2].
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

        /**
         * Returns a LinkageError cause as is; otherwise it maps the exception by type, defaulting
         * to IncompatibleClassChangeError.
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

        /**
         * The unchecked cast to T lets a checked throwable escape undeclared, and the return type
         * lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
