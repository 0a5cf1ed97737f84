/*
 * Builds AudioFocusInfo objects from a Parcel and allocates AudioFocusInfo arrays, with both calls
 * and the constructor routed through Robolectric's invokedynamic support. createFromParcel and
 * newArray hand off to static helpers that take a CallSite from a shared nine-slot cache, link it
 * on first use via InvokeDynamicSupport.bootstrap with a handle to the matching private $$robo$$
 * body, and invoke its target. The constructor runs $$robo$init to fill the per-instance data
 * before its own call site runs. A failed link is cached and rethrown on each later call.
 */
package android.media;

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
 * The creator holds no state of its own apart from the data field; both Creator methods go through
 * call sites rather than running their bodies directly.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class AudioFocusInfo$1 implements Parcelable.Creator<AudioFocusInfo>, ShadowedObject {
    /**
     * Set by $$robo$init only while still null; transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    @Override
    public AudioFocusInfo createFromParcel(Parcel parcel) {
        // Goes through the cell 3 call site; the parcel is read only if that site's target reaches
        // the private body.
        return createFromParcelSite(this, parcel);
    }

    @Override
    public AudioFocusInfo[] newArray(int size) {
        // Goes through the cell 5 call site, passing size unchanged.
        return newArraySite(this, size);
    }

    /**
     * Empty body whose handle, cached in cell 2, the bootstrap receives when the construct site is
     * linked.
     */
    private void $$robo$$android_media_AudioFocusInfo_1$__constructor__() {
    }

    private final AudioFocusInfo $$robo$$android_media_AudioFocusInfo_1$createFromParcel(Parcel parcel) {
        // Reads must match the order in which the data was written: the AudioAttributes through
        // its CREATOR first, then two strings and three ints. Java evaluates arguments left to
        // right, so swapping any two reads would shift every later value.
        return new AudioFocusInfo(AudioAttributes.CREATOR.createFromParcel(parcel), parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.readInt());
    }

    private final AudioFocusInfo[] $$robo$$android_media_AudioFocusInfo_1$newArray(int size) {
        // Returns an array of nulls of the given length, empty for 0; a negative size throws
        // NegativeArraySizeException.
        return new AudioFocusInfo[size];
    }

    private void __constructor__() {
        $$robo$$android_media_AudioFocusInfo_1$__constructor__();
    }

    /**
     * $$robo$init runs before the construct site so __robo_data__ is already set when that site's
     * target runs.
     */
    AudioFocusInfo$1() {
        this.$$robo$init();
        constructSite(this);
    }

    protected void $$robo$init() {
        // The null check makes repeat calls keep the first data object.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initializingSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Reads cell 0, linking on first use, then invokes the target with invokeExact, whose types
     * must exactly equal constructorType(). Any throwable is rethrown unchanged through
     * sneakyThrow.
     */
    private static void constructSite(AudioFocusInfo$1 creator) {
        try {
            ((CallSite) (CacheAccess.cells.get(0) != null ? CacheAccess.cells.get(0) : linkConstructSite()).get()).getTarget().invokeExact(creator);
        } catch (Throwable thrown) {
            throw CacheAccess.sneakyThrow(thrown);
        }
    }

    private static MethodHandle bootstrapSite() {
        // Cell 1 handle to InvokeDynamicSupport.bootstrap; a cached linkage error is rethrown by
        // get().
        return (MethodHandle) (CacheAccess.cells.get(1) != null ? CacheAccess.cells.get(1) : linkBootstrapSite()).get();
    }

    /**
     * Lookup, name, call type, the private body's handle, and an int that every linking method
     * here passes as 0.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
    }

    /**
     * The construct site takes only the receiver and returns void.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, AudioFocusInfo$1.class);
    }

    private static MethodHandle constructorSite() {
        return (MethodHandle) (CacheAccess.cells.get(2) != null ? CacheAccess.cells.get(2) : linkConstructorSite()).get();
    }

    private static MethodType initializingBootstrapType() {
        // The initializing bootstrap takes no body handle.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, AudioFocusInfo$1.class);
    }

    private static AudioFocusInfo createFromParcelSite(AudioFocusInfo$1 creator, Parcel parcel) {
        try {
            // The AudioFocusInfo cast makes the invokeExact call type equal
            // createFromParcelType().
            return (AudioFocusInfo) ((CallSite) (CacheAccess.cells.get(3) != null ? CacheAccess.cells.get(3) : linkCreateFromParcelSite()).get()).getTarget().invokeExact(creator, parcel);
        } catch (Throwable thrown) {
            throw CacheAccess.sneakyThrow(thrown);
        }
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(AudioFocusInfo.class, AudioFocusInfo$1.class, Parcel.class);
    }

    private static MethodHandle createFromParcelSite() {
        // The cell 4 handle to the private createFromParcel body is passed to the bootstrap by
        // linkCreateFromParcelSite.
        return (MethodHandle) (CacheAccess.cells.get(4) != null ? CacheAccess.cells.get(4) : linkCreateFromParcelSite1()).get();
    }

    private static AudioFocusInfo[] newArraySite(AudioFocusInfo$1 creator, int size) {
        try {
            // The array cast and int argument make the call type equal newArrayType(); boxing size
            // would break invokeExact.
            return (AudioFocusInfo[]) ((CallSite) (CacheAccess.cells.get(5) != null ? CacheAccess.cells.get(5) : linkNewArraySite()).get()).getTarget().invokeExact(creator, size);
        } catch (Throwable thrown) {
            throw CacheAccess.sneakyThrow(thrown);
        }
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(AudioFocusInfo[].class, AudioFocusInfo$1.class, Integer.TYPE);
    }

    private static MethodHandle newArraySite() {
        // The cell 6 handle to the private newArray body is used when cell 5 is linked.
        return (MethodHandle) (CacheAccess.cells.get(6) != null ? CacheAccess.cells.get(6) : linkNewArraySite1()).get();
    }

    private static Object initializingSite(AudioFocusInfo$1 creator) {
        try {
            // The cell 7 site's result becomes __robo_data__.
            return (Object) ((CallSite) (CacheAccess.cells.get(7) != null ? CacheAccess.cells.get(7) : linkInitializingSite1()).get()).getTarget().invokeExact(creator);
        } catch (Throwable thrown) {
            throw CacheAccess.sneakyThrow(thrown);
        }
    }

    private static CacheAccess linkBootstrapSite() {
        try {
            // A lookup failure is converted to a LinkageError and cached in cell 1 rather than
            // retried.
            MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
            return CacheAccess.keep(1, handle, null);
        } catch (ReflectiveOperationException thrown) {
            return CacheAccess.keep(1, null, wrapInLinkageError(thrown));
        } catch (LinkageError error) {
            return CacheAccess.keep(1, null, error);
        }
    }

    private static CacheAccess linkConstructSite() {
        try {
            // arguments[2] is constructorType(), which site() compares with the new target's type;
            // linkage errors from the nested lookups are cached in cell 0 as well.
            return CacheAccess.keep(0, CacheAccess.site(bootstrapSite(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorSite(), 0), null);
        } catch (LinkageError error) {
            return CacheAccess.keep(0, null, error);
        }
    }

    private static CacheAccess linkConstructorSite() {
        try {
            // robolectricConstructorType() is ()void; findSpecial prepends the receiver, giving
            // (AudioFocusInfo$1)void, equal to constructorType().
            MethodHandle handle = MethodHandles.lookup().findSpecial(AudioFocusInfo$1.class, "$$robo$$android_media_AudioFocusInfo_1$__constructor__", robolectricConstructorType(), AudioFocusInfo$1.class);
            return CacheAccess.keep(2, handle, null);
        } catch (ReflectiveOperationException thrown) {
            return CacheAccess.keep(2, null, wrapInLinkageError(thrown));
        } catch (LinkageError error) {
            return CacheAccess.keep(2, null, error);
        }
    }

    private static CacheAccess linkInitializingSite() {
        try {
            MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType());
            // Cell 8 is filled only when cell 7 needs its bootstrap.
            return CacheAccess.keep(8, handle, null);
        } catch (ReflectiveOperationException thrown) {
            return CacheAccess.keep(8, null, wrapInLinkageError(thrown));
        } catch (LinkageError error) {
            return CacheAccess.keep(8, null, error);
        }
    }

    private static CacheAccess linkCreateFromParcelSite() {
        try {
            return CacheAccess.keep(3, CacheAccess.site(bootstrapSite(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelSite(), 0), null);
        } catch (LinkageError error) {
            return CacheAccess.keep(3, null, error);
        }
    }

    private static CacheAccess linkCreateFromParcelSite1() {
        try {
            // (Parcel)AudioFocusInfo plus the prepended receiver equals createFromParcelType().
            MethodHandle handle = MethodHandles.lookup().findSpecial(AudioFocusInfo$1.class, "$$robo$$android_media_AudioFocusInfo_1$createFromParcel", robolectricCreateFromParcelType(), AudioFocusInfo$1.class);
            return CacheAccess.keep(4, handle, null);
        } catch (ReflectiveOperationException thrown) {
            return CacheAccess.keep(4, null, wrapInLinkageError(thrown));
        } catch (LinkageError error) {
            return CacheAccess.keep(4, null, error);
        }
    }

    private static CacheAccess linkNewArraySite() {
        try {
            return CacheAccess.keep(5, CacheAccess.site(bootstrapSite(), MethodHandles.lookup(), "newArray", newArrayType(), newArraySite(), 0), null);
        } catch (LinkageError error) {
            return CacheAccess.keep(5, null, error);
        }
    }

    private static CacheAccess linkNewArraySite1() {
        try {
            // (int)AudioFocusInfo[] becomes (AudioFocusInfo$1, int)AudioFocusInfo[], matching
            // newArrayType().
            MethodHandle handle = MethodHandles.lookup().findSpecial(AudioFocusInfo$1.class, "$$robo$$android_media_AudioFocusInfo_1$newArray", robolectricNewArrayType(), AudioFocusInfo$1.class);
            return CacheAccess.keep(6, handle, null);
        } catch (ReflectiveOperationException thrown) {
            return CacheAccess.keep(6, null, wrapInLinkageError(thrown));
        } catch (LinkageError error) {
            return CacheAccess.keep(6, null, error);
        }
    }

    private static CacheAccess linkInitializingSite1() {
        try {
            // With three bootstrap arguments, arguments[2] is initializingType(), so the target
            // must be (AudioFocusInfo$1)Object.
            return CacheAccess.keep(7, CacheAccess.site(initializingBootstrapSite(), MethodHandles.lookup(), "initializing", initializingType()), null);
        } catch (LinkageError error) {
            return CacheAccess.keep(7, null, error);
        }
    }

    private static MethodHandle initializingBootstrapSite() {
        return (MethodHandle) (CacheAccess.cells.get(8) != null ? CacheAccess.cells.get(8) : linkInitializingSite()).get();
    }

    private static MethodType robolectricConstructorType() {
        return MethodType.methodType(Void.TYPE);
    }

    private static MethodType robolectricCreateFromParcelType() {
        return MethodType.methodType(AudioFocusInfo.class, Parcel.class);
    }

    private static MethodType robolectricNewArrayType() {
        return MethodType.methodType(AudioFocusInfo[].class, Integer.TYPE);
    }

    // Caches each linked call site or method handle, or the error that linking it raised.
    private static final class CacheAccess {
        /**
         * Slots 0, 3, 5 and 7 hold call sites, 1 and 8 bootstrap handles, and 2, 4 and 6 body
         * handles; each slot is written once at most.
         */
        private static final AtomicReferenceArray<CacheAccess> cells = new AtomicReferenceArray<>(9);

        private final Object value;
        private final LinkageError error;

        private CacheAccess(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CacheAccess keep(int cell, Object value, LinkageError error) {
            // Only the first entry stored in a slot survives; a thread that loses the race returns
            // the winner's entry, even if that entry is an error.
            cells.compareAndSet(cell, null, new CacheAccess(value, error));
            return cells.get(cell);
        }

        private Object get() {
            // A cached error is thrown again on every access.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Rejects a result that is not a CallSite, or whose target type differs from arguments[2];
         * non-Error throwables become BootstrapMethodError.
         */
        private static Object site(MethodHandle bootstrap, Object... arguments) {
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
         * Checks that the bootstrap has at least two parameters and takes a Lookup first, then
         * casts its result to the class in arguments[2] through an identity handle.
         */
        private static Object constant(MethodHandle bootstrap, Object... arguments) {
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

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Type erasure lets any checked throwable escape without a throws clause.
            throw (T) thrown;
        }
    }

    /**
     * A LinkageError cause is returned directly; otherwise the exception type picks
     * NoSuchMethodError, NoSuchFieldError, IllegalAccessError or IncompatibleClassChangeError,
     * keeping its message.
     */
    private static LinkageError wrapInLinkageError(ReflectiveOperationException thrown) {
        if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
        }
        LinkageError error;
        if (thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
        } else if (thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
        } else if (thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
        } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
        }
        // The cause is the original cause if there is one, otherwise the reflective exception.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
    }
}
