/*
 * Builds SuggestionsInfo objects and arrays for Parcel unmarshalling, sending the constructor,
 * createFromParcel and newArray through call sites linked on first use rather than calling the
 * private bodies directly. A new instance gets __robo_data__ from the "initializing" site before
 * the "__constructor__" site runs; createFromParcel and newArray hand the instance and their
 * argument to their own sites. Every site is produced by Robolectric's InvokeDynamicSupport
 * bootstrap from a lookup, a name, the exact call type, a direct handle to the private $$robo$$
 * method and 0. Nine static cells of an atomic array hold each link or its failure, shared by all
 * instances, so a link that failed once fails identically afterwards.
 */
package android.view.textservice;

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

@DoNotMock(value = "This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SuggestionsInfo$1 implements Parcelable.Creator<SuggestionsInfo>, ShadowedObject {

    /**
     * No-op body whose handle, held in cell 2, becomes the target given to the "__constructor__"
     * site.
     */
    private void $$robo$$android_view_textservice_SuggestionsInfo_1$__constructor__() {}

    /**
     * Builds the result with SuggestionsInfo's Parcel constructor; in the shown code it is reached
     * only as the handle in cell 4 given to the "createFromParcel" site.
     */
    private final SuggestionsInfo $$robo$$android_view_textservice_SuggestionsInfo_1$createFromParcel(final Parcel source) {
        return new SuggestionsInfo(source);
    }

    /**
     * Gives an all-null array of length size; a negative size throws NegativeArraySizeException
     * once the call reaches this body.
     */
    private final SuggestionsInfo[] $$robo$$android_view_textservice_SuggestionsInfo_1$newArray(final int size) {
        return new SuggestionsInfo[size];
    }

    /**
     * __robo_data__ must be set before the constructor site is invoked, so the data already exists
     * when that site's target runs.
     */
    SuggestionsInfo$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    private void __constructor__() { $$robo$$android_view_textservice_SuggestionsInfo_1$__constructor__(); }

    /**
     * Routes through the static overload, passing this explicitly to the call site in cell 3.
     */
    @Override
    public SuggestionsInfo createFromParcel(final Parcel source) { return createFromParcel(this, source); }

    /**
     * Routes through the static overload and the call site in cell 5.
     */
    @Override
    public SuggestionsInfo[] newArray(final int size) { return newArray(this, size); }

    // Holds each linked call site or method handle, or the error raised while linking it, in its own cell.
    private static final class Linkage {

        /**
         * One cell per link: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
         * createFromParcel site, 4 its handle, 5 newArray site, 6 its handle, 7 initializing site,
         * 8 bootstrapInit handle; shared by the whole class.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        /**
         * The CallSite or MethodHandle that was linked; null when error holds a failure.
         */
        private final Object value;

        /**
         * Set only when linking failed.
         */
        private final LinkageError error;

        private Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores into an empty cell only and returns what the cell then holds, so when threads
         * race the first stored Linkage is the one all of them use and the others are dropped.
         */
        private static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached failure on each call rather than retrying the lookup.
         */
        private Object get() {
            if(error != null) throw error;
            return value;
        }

        /**
         * Calls bootstrap with (lookup, name, type, ...) and insists on a CallSite whose target
         * type equals arguments[2]; a mismatch raises ClassCastException or
         * WrongMethodTypeException, which, with any other non-Error throwable, is wrapped in
         * BootstrapMethodError, while Errors pass through.
         */
        private static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) throw new ClassCastException();
                if(!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a lookup exception into the matching error: access to IllegalAccessError,
         * missing method to NoSuchMethodError, missing field to NoSuchFieldError, otherwise
         * IncompatibleClassChangeError; its cause is the exception's cause, or the exception if it
         * has none.
         */
        private static LinkageError failure(final ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if(thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if(thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without the compiler requiring it to be declared.
        private static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // Erasure turns the cast into a no-op, so any throwable, checked included, escapes
            // unchanged; callers throw the declared RuntimeException result to satisfy the
            // compiler.
            throw (T)thrown;
        }
    }

    /**
     * Links cell 0 on first use; a LinkageError from either handle or from site() is cached in
     * cell 0, so every later construction fails with it.
     */
    private static void invokeConstructor(final SuggestionsInfo$1 instance) {
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                // Arguments follow bootstrapType's order: lookup, name, call type, target handle,
                // int 0.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact requires the static call type (SuggestionsInfo$1)void to equal the target's
        // type, which site() verified; throwables from the target are passed on as they are.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (final Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1, converting reflective failures
     * with failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Must equal bootstrap's declared signature, (Lookup, String, MethodType, MethodHandle,
     * int)CallSite, or findStatic fails and NoSuchMethodError stays cached.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Receiver first and explicit, the same shape as the handle findSpecial gives for the private
     * no-arg method.
     */
    private static MethodType constructorType() {
        final Class<?>[] parameters = new Class<?>[]{SuggestionsInfo$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial called from this class binds the private method directly, with no virtual
     * dispatch, and the handle takes the receiver as its first argument.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SuggestionsInfo$1.class, "$$robo$$android_view_textservice_SuggestionsInfo_1$__constructor__", robolectricConstructorType(), SuggestionsInfo$1.class), null);
            } catch (final ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * No receiver here; findSpecial prepends it to the handle's type.
     */
    private static MethodType robolectricConstructorType() {
        final Class<?>[] parameters = new Class<?>[]{};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Site cell 3, handle cell 4; the cast makes the call return SuggestionsInfo, as invokeExact
     * requires to match the site type.
     */
    private static SuggestionsInfo createFromParcel(final SuggestionsInfo$1 instance, final Parcel source) {
        Linkage linked = Linkage.cells.get(3);
        if(linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (SuggestionsInfo)((CallSite)linked.get()).getTarget().invokeExact(instance, source);
        } catch (final Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * (SuggestionsInfo$1, Parcel)SuggestionsInfo, which site() compares with the linked target's
     * type.
     */
    private static MethodType createFromParcelSiteType() {
        final Class<?>[] parameters = new Class<?>[]{SuggestionsInfo$1.class, Parcel.class};
        return MethodType.methodType(SuggestionsInfo.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if(linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SuggestionsInfo$1.class, "$$robo$$android_view_textservice_SuggestionsInfo_1$createFromParcel", createFromParcelType(), SuggestionsInfo$1.class), null);
            } catch (final ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType createFromParcelType() {
        final Class<?>[] parameters = new Class<?>[]{Parcel.class};
        return MethodType.methodType(SuggestionsInfo.class, parameters);
    }

    /**
     * Site cell 5, handle cell 6; the int size and the array cast keep the call type identical to
     * newArraySiteType.
     */
    private static SuggestionsInfo[] newArray(final SuggestionsInfo$1 instance, final int size) {
        Linkage linked = Linkage.cells.get(5);
        if(linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (SuggestionsInfo[])((CallSite)linked.get()).getTarget().invokeExact(instance, size);
        } catch (final Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        final Class<?>[] parameters = new Class<?>[]{SuggestionsInfo$1.class, int.class};
        return MethodType.methodType(SuggestionsInfo[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if(linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(SuggestionsInfo$1.class, "$$robo$$android_view_textservice_SuggestionsInfo_1$newArray", newArrayType(), SuggestionsInfo$1.class), null);
            } catch (final ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType newArrayType() {
        final Class<?>[] parameters = new Class<?>[]{int.class};
        return MethodType.methodType(SuggestionsInfo[].class, parameters);
    }

    /**
     * Stays null until $$robo$init assigns it; transient means Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Assigns only while the field is null, so the first non-null value is kept; a null result
     * from the site means the next call tries again.
     */
    protected void $$robo$init() {
        if(__robo_data__ == null) __robo_data__ = invokeInitializing(this);
    }

    /**
     * Returns the field unchanged, null if initialization has not set it.
     */
    public Object $$robo$getData() { return __robo_data__; }

    /**
     * Uses bootstrapInit, given only lookup, name and type; the linked target must be
     * (SuggestionsInfo$1)Object.
     */
    private static Object invokeInitializing(final SuggestionsInfo$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if(linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            // Casting to Object gives the call the return type invokeExact needs to match the
            // target.
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (final Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrapInit once; the handle or its failure lives in cell 8.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if(linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (final ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * (Lookup, String, MethodType)CallSite; a mismatch with bootstrapInit's signature leaves
     * NoSuchMethodError cached.
     */
    private static MethodType bootstrapInitType() {
        final Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        final Class<?>[] parameters = new Class<?>[]{SuggestionsInfo$1.class};
        return MethodType.methodType(Object.class, parameters);
    }
}
