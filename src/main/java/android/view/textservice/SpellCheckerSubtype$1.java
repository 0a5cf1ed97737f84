/*
 * Builds SpellCheckerSubtype objects and arrays for Parcel unmarshalling, but the constructor,
 * createFromParcel and newArray never run their private bodies directly; each goes through a call
 * site linked lazily on first use. Construction first fills __robo_data__ through the
 * "initializing" site and then runs the "__constructor__" site, while createFromParcel and
 * newArray pass the instance and their argument to their own sites. Each site is made by handing
 * Robolectric's InvokeDynamicSupport bootstrap a lookup, a name, the call's exact type, a direct
 * handle to the matching private $$robo$$ method and 0. All linkage results, good or failed, are
 * cached in nine static cells shared by every instance, so a failed link rethrows the same error
 * on each later call.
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
public class SpellCheckerSubtype$1 implements Parcelable.Creator<SpellCheckerSubtype>, ShadowedObject {

    /**
     * Empty body that the constructor call site receives as its handle through constructorHandle,
     * so the linked "__constructor__" target is given this no-op.
     */
    private void $$robo$$android_view_textservice_SpellCheckerSubtype_1$__constructor__() {}

    /**
     * Reads the subtype through SpellCheckerSubtype's Parcel constructor; within the shown code it
     * is reached only as the handle held in cell 4 and passed to the "createFromParcel" site.
     */
    private final SpellCheckerSubtype $$robo$$android_view_textservice_SpellCheckerSubtype_1$createFromParcel(final Parcel source) {
        return new SpellCheckerSubtype(source);
    }

    /**
     * Returns an array of the given length holding only nulls; a negative size throws
     * NegativeArraySizeException when the newArray site's target reaches this body.
     */
    private final SpellCheckerSubtype[] $$robo$$android_view_textservice_SpellCheckerSubtype_1$newArray(final int size) {
        return new SpellCheckerSubtype[size];
    }

    /**
     * The order matters: __robo_data__ is filled before the constructor site runs, so the data
     * exists by the time that site's target is invoked.
     */
    SpellCheckerSubtype$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    private void __constructor__() { $$robo$$android_view_textservice_SpellCheckerSubtype_1$__constructor__(); }

    /**
     * Delegates to the static overload with this as the explicit receiver, which goes through the
     * call site in cell 3.
     */
    @Override
    public SpellCheckerSubtype createFromParcel(final Parcel source) { return createFromParcel(this, source); }

    /**
     * Delegates to the static overload, which goes through the call site in cell 5.
     */
    @Override
    public SpellCheckerSubtype[] newArray(final int size) { return newArray(this, size); }

    // Holds each linked call site or method handle, or the error raised while linking it, in its own cell.
    private static final class Linkage {

        /**
         * Cells by index: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
         * createFromParcel site, 4 its handle, 5 newArray site, 6 its handle, 7 initializing site,
         * 8 bootstrapInit handle; static, so one set per class.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        /**
         * The linked CallSite or MethodHandle; null whenever error is set.
         */
        private final Object value;

        private final LinkageError error;

        private Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins: compareAndSet fills only an empty cell and the cell's content is read
         * back, so threads racing on one link all use the same Linkage, e.g. two threads linking
         * cell 3 both get whichever site was stored first.
         */
        private static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is thrown again on every call instead of relinking, so later callers
         * see the very same error object.
         */
        private Object get() {
            if(error != null) throw error;
            return value;
        }

        /**
         * Expects arguments as (lookup, name, type, ...); the result must be a CallSite whose
         * target type equals arguments[2], else ClassCastException or WrongMethodTypeException is
         * raised and, like any non-Error throwable, wrapped in BootstrapMethodError so callers
         * only need to catch LinkageError.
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
         * Maps a failed lookup to its matching error: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, anything else to IncompatibleClassChangeError; a cause that already is
         * a LinkageError is returned as it stands.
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
            // The cast to T is erased, so the throwable leaves unchanged, checked or not; the
            // RuntimeException return type lets callers write throw pass(...) to end the method.
            throw (T)thrown;
        }
    }

    /**
     * Links cell 0 once; a LinkageError from the bootstrap handle, the constructor handle or
     * site() itself is cached in cell 0 too, so each later construction fails the same way.
     */
    private static void invokeConstructor(final SpellCheckerSubtype$1 instance) {
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                // Argument order must match bootstrapType: lookup, name, call type, target handle,
                // then the int 0.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call's static type to equal the target type exactly, here
        // (SpellCheckerSubtype$1)void, which site() has already checked; anything the target
        // throws is passed on unchanged.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (final Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap once and caches it in cell 1; a reflective failure is
     * turned into a LinkageError by failure before caching.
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
     * (Lookup, String, MethodType, MethodHandle, int)CallSite; if this does not match bootstrap's
     * declared signature, findStatic fails and a NoSuchMethodError is cached in cell 1.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver appears as an explicit first parameter, matching the type of the handle
     * findSpecial returns for the private no-arg method.
     */
    private static MethodType constructorType() {
        final Class<?>[] parameters = new Class<?>[]{SpellCheckerSubtype$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as caller yields a handle to the private method without virtual
     * dispatch, taking the receiver as its first argument.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SpellCheckerSubtype$1.class, "$$robo$$android_view_textservice_SpellCheckerSubtype_1$__constructor__", robolectricConstructorType(), SpellCheckerSubtype$1.class), null);
            } catch (final ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * The receiver is left out here; findSpecial adds it to the handle's type.
     */
    private static MethodType robolectricConstructorType() {
        final Class<?>[] parameters = new Class<?>[]{};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same linking pattern with site cell 3 and handle cell 4; the cast on the result makes the
     * call type return SpellCheckerSubtype, as invokeExact demands.
     */
    private static SpellCheckerSubtype createFromParcel(final SpellCheckerSubtype$1 instance, final Parcel source) {
        Linkage linked = Linkage.cells.get(3);
        if(linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (SpellCheckerSubtype)((CallSite)linked.get()).getTarget().invokeExact(instance, source);
        } catch (final Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * (SpellCheckerSubtype$1, Parcel)SpellCheckerSubtype, checked by site() against the linked
     * target's type.
     */
    private static MethodType createFromParcelSiteType() {
        final Class<?>[] parameters = new Class<?>[]{SpellCheckerSubtype$1.class, Parcel.class};
        return MethodType.methodType(SpellCheckerSubtype.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if(linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SpellCheckerSubtype$1.class, "$$robo$$android_view_textservice_SpellCheckerSubtype_1$createFromParcel", createFromParcelType(), SpellCheckerSubtype$1.class), null);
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
        return MethodType.methodType(SpellCheckerSubtype.class, parameters);
    }

    /**
     * Uses site cell 5 and handle cell 6; size is passed as a plain int and the result cast to the
     * array type so invokeExact's call type matches.
     */
    private static SpellCheckerSubtype[] newArray(final SpellCheckerSubtype$1 instance, final int size) {
        Linkage linked = Linkage.cells.get(5);
        if(linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (SpellCheckerSubtype[])((CallSite)linked.get()).getTarget().invokeExact(instance, size);
        } catch (final Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        final Class<?>[] parameters = new Class<?>[]{SpellCheckerSubtype$1.class, int.class};
        return MethodType.methodType(SpellCheckerSubtype[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if(linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(SpellCheckerSubtype$1.class, "$$robo$$android_view_textservice_SpellCheckerSubtype_1$newArray", newArrayType(), SpellCheckerSubtype$1.class), null);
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
        return MethodType.methodType(SpellCheckerSubtype[].class, parameters);
    }

    /**
     * Null until $$robo$init fills it; transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Fills the field only while it is null, so a repeat call keeps the first value; if the
     * initializing site returns null, the next call asks again.
     */
    protected void $$robo$init() {
        if(__robo_data__ == null) __robo_data__ = invokeInitializing(this);
    }

    public Object $$robo$getData() { return __robo_data__; }

    /**
     * Linked through bootstrapInit, which takes only lookup, name and type with no target handle
     * or int; site() checks the target is (SpellCheckerSubtype$1)Object.
     */
    private static Object invokeInitializing(final SpellCheckerSubtype$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if(linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            // The (Object) cast fixes the call's return type so invokeExact matches the target
            // exactly.
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (final Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrapInit once and caches it, or its failure, in cell 8.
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
     * (Lookup, String, MethodType)CallSite; it must match bootstrapInit's declared signature or a
     * NoSuchMethodError is cached.
     */
    private static MethodType bootstrapInitType() {
        final Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        final Class<?>[] parameters = new Class<?>[]{SpellCheckerSubtype$1.class};
        return MethodType.methodType(Object.class, parameters);
    }
}
