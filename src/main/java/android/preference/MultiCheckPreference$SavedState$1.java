/*
 * Creates MultiCheckPreference.SavedState objects for Parcelable: createFromParcel builds one from
 * a Parcel, and newArray allocates an empty array of the requested size. The constructor and both
 * creator methods reach their bodies only through lazily linked CallSites. On first call, each
 * static site method asks Robolectric's InvokeDynamicSupport bootstrap for a site, passing the
 * method name, its exact MethodType and a findSpecial handle to the private body, and then invokes
 * that site's target. Linkage$ caches each site, handle or linkage error in one of nine cells, so
 * linking happens once per cell, and $$robo$init sets __robo_data__ once through a site bound with
 * bootstrapInit.
 */
package android.preference;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The annotation text tells test authors to use the real class, a builder or a shadow instead of a
 * mock.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MultiCheckPreference$SavedState$1 implements Parcelable.Creator<MultiCheckPreference.SavedState>,
        ShadowedObject {
    /**
     * Per-instance data returned by $$robo$getData; $$robo$init writes it only while it is null,
     * and transient keeps it out of default Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Empty body reached by the constructor call site in cell 0 through handle$1.
     */
    private void $$robo$$android_preference_MultiCheckPreference_SavedState_1$__constructor__() {}

    private final MultiCheckPreference.SavedState $$robo$$android_preference_MultiCheckPreference_SavedState_1$createFromParcel(Parcel in) {
        // Reads the parcel through the SavedState constructor, so the parcel must be positioned
        // where that state was written.
        return new MultiCheckPreference.SavedState(in);
    }

    private final MultiCheckPreference.SavedState[] $$robo$$android_preference_MultiCheckPreference_SavedState_1$newArray(int size) {
        // Returns an array of nulls of length size; a negative size throws
        // NegativeArraySizeException.
        return new MultiCheckPreference.SavedState[size];
    }

    private void __constructor__() {
        $$robo$$android_preference_MultiCheckPreference_SavedState_1$__constructor__();
    }

    MultiCheckPreference$SavedState$1() {
        // Data setup runs before the constructor site, so __robo_data__ is already present when
        // the linked body runs.
        $$robo$init();
        // Routes the empty constructor body through the call site in cell 0, typed
        // (MultiCheckPreference$SavedState$1)void by type$1.
        site$0(this);
    }

    @Override
    public MultiCheckPreference.SavedState createFromParcel(Parcel parcel) {
        // Forwards to the call site in cell 3, whose target is the private createFromParcel body
        // bound by handle$2.
        return site$1(this, parcel);
    }

    @Override
    public MultiCheckPreference.SavedState[] newArray(int size) {
        // Forwards to the call site in cell 5, whose target is the private newArray body bound by
        // handle$3; for example size 4 yields a four-slot array of nulls.
        return site$2(this, size);
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = site$3(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void site$0(MultiCheckPreference$SavedState$1 instance) {
        // Checking the cell first means the bootstrap runs only once; later calls reuse the cached
        // CallSite.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // site checks that the bootstrap returned a CallSite whose target type equals
                // type$1; the 0 fills the int parameter declared in type$0.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                // A failed link is cached, so each later call rethrows the same error from get
                // instead of relinking.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, so the target's own exceptions reach the
            // caller as they were thrown.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Handle to the static InvokeDynamicSupport.bootstrap, cached in cell 1 and shared by the
     * sites in cells 0, 3 and 5.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // failure converts the reflective exception into the matching LinkageError, so get
                // can rethrow it as an unchecked error.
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
        Class<?>[] parameters = {MultiCheckPreference$SavedState$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as caller binds the private constructor body non-virtually; the
     * receiver it prepends to type$2 gives type$1.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(MultiCheckPreference$SavedState$1.class,
                        "$$robo$$android_preference_MultiCheckPreference_SavedState_1$__constructor__", type$2(),
                        MultiCheckPreference$SavedState$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Empty parameter list: the constructor body takes only the receiver, which findSpecial adds.
     */
    private static MethodType type$2() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static MultiCheckPreference.SavedState site$1(MultiCheckPreference$SavedState$1 instance, Parcel parcel) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "createFromParcel", type$3(), handle$2(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            // The cast and invokeExact must match type$3, (MultiCheckPreference$SavedState$1,
            // Parcel)SavedState, or the call throws WrongMethodTypeException.
            return (MultiCheckPreference.SavedState) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {MultiCheckPreference$SavedState$1.class, Parcel.class};
        return MethodType.methodType(MultiCheckPreference.SavedState.class, parameters);
    }

    /**
     * Handle to the private createFromParcel body, cached in cell 4; type$4 plus the receiver
     * gives type$3.
     */
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(MultiCheckPreference$SavedState$1.class,
                        "$$robo$$android_preference_MultiCheckPreference_SavedState_1$createFromParcel", type$4(),
                        MultiCheckPreference$SavedState$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(MultiCheckPreference.SavedState.class, parameters);
    }

    /**
     * Links the newArray site in cell 5 with the shared bootstrap and the handle from cell 6.
     */
    private static MultiCheckPreference.SavedState[] site$2(MultiCheckPreference$SavedState$1 instance, int size) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "newArray", type$5(), handle$3(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // invokeExact must see the instance, an int and a SavedState[] result, exactly as
            // type$5 lists them.
            return (MultiCheckPreference.SavedState[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {MultiCheckPreference$SavedState$1.class, int.class};
        return MethodType.methodType(MultiCheckPreference.SavedState[].class, parameters);
    }

    /**
     * Handle to the private newArray body, cached in cell 6; type$6 with the receiver prepended
     * gives type$5.
     */
    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(MultiCheckPreference$SavedState$1.class,
                        "$$robo$$android_preference_MultiCheckPreference_SavedState_1$newArray", type$6(),
                        MultiCheckPreference$SavedState$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(MultiCheckPreference.SavedState[].class, parameters);
    }

    /**
     * Links cell 7 through bootstrapInit with only lookup, name and type, and returns whatever its
     * target yields for this instance.
     */
    private static Object site$3(MultiCheckPreference$SavedState$1 instance) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$8()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Handle to InvokeDynamicSupport.bootstrapInit, cached in cell 8; its three-parameter
     * signature comes from type$7.
     */
    private static MethodHandle handle$4() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$7() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$8() {
        Class<?>[] parameters = {MultiCheckPreference$SavedState$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each lazily linked call site or handle, or the linkage error it failed with.
    private static final class Linkage$ {
        /**
         * Nine slots, indexes 0 through 8, one for each site or handle above; the length must
         * cover the highest index used.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only the first entry for a cell; a losing racer's entry is dropped,
         * and both threads return the stored winner.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Each caller gets either the cached value or the cached error, so one failed link keeps
         * failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Arguments run lookup, name, type and any extras, so arguments[2] is the type the new
         * site's target must equal.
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
         * Rejects a bootstrap unless it has at least two parameters with Lookup first, then passes
         * its result through an identity handle for the class in arguments[2].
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
         * Returns a LinkageError cause as is; otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, defaulting to
         * IncompatibleClassChangeError.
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
            // The cause is the original exception's own cause when present, else the exception
            // itself, so the reflective detail is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets checked throwables pass undeclared, and the
         * RuntimeException return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
