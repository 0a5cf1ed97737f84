/*
 * Acts as the Parcelable.Creator for MidiDeviceStatus. createFromParcel rebuilds a status from a
 * device info, a boolean array and an int array, read in that order, and newArray makes a typed
 * array of nulls. Both public methods and the package constructor call through sites linked once
 * by Robolectric's InvokeDynamicSupport.bootstrap, each given a findSpecial handle on the matching
 * private $$robo$$ method. The static Linkage cells cache those sites, handles and any linking
 * error for all instances. The constructor fills __robo_data__ through the bootstrapInit site
 * before the constructor site runs.
 */
package android.media.midi;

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
 * Error Prone's DoNotMock lets its checker flag mocks of this type; the message lists alternatives
 * to mocking.
 */
@DoNotMock(value = "This class is final. Consider either:\n" +
                "1. Using the real class.\n" +
                "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
                "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MidiDeviceStatus$1 implements Parcelable.Creator<MidiDeviceStatus>, ShadowedObject {

    /**
     * Per-instance value returned by the initializing call site. It is transient, so Java
     * serialization skips it, and it is set once while null.
     */
    public transient Object __robo_data__;

    /**
     * The parcel must hold a MidiDeviceInfo Parcelable, then a boolean array, then an int array,
     * in this order; reading them in any other order would misread the data.
     */
    private final MidiDeviceStatus $$robo$$android_media_midi_MidiDeviceStatus_1$createFromParcel(Parcel in) {
        // Using MidiDeviceInfo's class loader lets readParcelable resolve that Parcelable type.
        ClassLoader classLoader = MidiDeviceInfo.class.getClassLoader();
        MidiDeviceInfo deviceInfo = (MidiDeviceInfo) in.readParcelable(classLoader);
        boolean[] portOpen = in.createBooleanArray();
        int[] portCounts = in.createIntArray();

        // The two arrays go to the constructor exactly as read; their lengths come from the parcel
        // and are not compared here.
        return new MidiDeviceStatus(deviceInfo, portOpen, portCounts);
    }

    /**
     * Every slot starts null, and a negative size throws NegativeArraySizeException.
     */
    private final MidiDeviceStatus[] $$robo$$android_media_midi_MidiDeviceStatus_1$newArray(int size) {
        return new MidiDeviceStatus[size];
    }

    /**
     * Empty because this creator has no fields to set.
     */
    private void $$robo$$android_media_midi_MidiDeviceStatus_1$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_media_midi_MidiDeviceStatus_1$__constructor__();
    }

    /**
     * __robo_data__ is filled before the constructor site is linked and invoked, so the target
     * already sees it set.
     */
    MidiDeviceStatus$1() {
        $$robo$init();
        linkConstructor(this);
    }
    private static void linkConstructor(MidiDeviceStatus$1 self) {
        // Cell 0 holds the constructor site. Once set, whether with a site or an error, it is read
        // and never relinked.
        Object linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Linkage.site checks that the bootstrapped site's target type equals
                // constructorType(), the third argument after lookup and name.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(0, null, __robo_throwable);
            }
        }
        // The symbolic type here is (MidiDeviceStatus$1)void, and invokeExact requires the site to
        // have exactly that type.
        try {
            ((CallSite) ((Linkage) linkage).get()).getTarget().invokeExact(self);
        } catch (Throwable __robo_throwable) {
            // Any throwable, checked or not, is rethrown unwrapped; the throw keyword only ends
            // the branch for the compiler.
            throw Linkage.pass(__robo_throwable);
        }
    }
    /**
     * Cell 1 caches the five-parameter bootstrap handle shared by the constructor,
     * createFromParcel and newArray sites.
     */
    private static MethodHandle bootstrapHandle() {
        Object linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException __robo_throwable) {
                // A ReflectiveOperationException is converted to a LinkageError so it fits the
                // cell's error field.
                linkage = Linkage.keep(1, null, Linkage.failure(__robo_throwable));
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(1, null, __robo_throwable);
            }
        }
        return (MethodHandle) ((Linkage) linkage).get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class , MethodHandles.Lookup.class , String.class , MethodType.class , MethodHandle.class , int.class);
    }
    private static MethodType constructorType() {
        return MethodType.methodType(void.class , MidiDeviceStatus$1.class);
    }
    /**
     * Cell 2 caches a handle on the private constructor target. Using this class as the special
     * caller binds that exact private method without virtual dispatch.
     */
    private static MethodHandle constructorHandle() {
        Object linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // robotConstructorType() is ()void, and findSpecial prepends the receiver, giving
                // (MidiDeviceStatus$1)void, the same as constructorType().
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(MidiDeviceStatus$1.class, "$$robo$$android_media_midi_MidiDeviceStatus_1$__constructor__", robotConstructorType(), MidiDeviceStatus$1.class), null);
            } catch (ReflectiveOperationException __robo_throwable) {
                linkage = Linkage.keep(2, null, Linkage.failure(__robo_throwable));
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(2, null, __robo_throwable);
            }
        }
        return (MethodHandle) ((Linkage) linkage).get();
    }
    private static MethodType robotConstructorType() {
        return MethodType.methodType(void.class);
    }
    /**
     * The null check means only the first call stores a value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }
    /**
     * Cell 7 holds the initializing site, made by the three-parameter bootstrapInit handle cached
     * in cell 8.
     */
    private static Object linkInitializing(MidiDeviceStatus$1 self) {
        Object linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(7, null, __robo_throwable);
            }
        }
        try {
            // The (Object) cast makes the invocation type (MidiDeviceStatus$1)Object, matching
            // initializingType() as invokeExact demands.
            return (Object) ((CallSite) ((Linkage) linkage).get()).getTarget().invokeExact(self);
        } catch (Throwable __robo_throwable) {
            throw Linkage.pass(__robo_throwable);
        }
    }
    private static MethodHandle initializingBootstrapHandle() {
        Object linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType()), null);
            } catch (ReflectiveOperationException __robo_throwable) {
                linkage = Linkage.keep(8, null, Linkage.failure(__robo_throwable));
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(8, null, __robo_throwable);
            }
        }
        return (MethodHandle) ((Linkage) linkage).get();
    }
    private static MethodType initializingBootstrapType() {
        return MethodType.methodType(CallSite.class , MethodHandles.Lookup.class , String.class , MethodType.class);
    }
    private static MethodType initializingType() {
        return MethodType.methodType(Object.class , MidiDeviceStatus$1.class);
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }
    @Override
    public MidiDeviceStatus createFromParcel(Parcel parcel) {
        // Goes through the site in cell 3, whose target is the private reader bound in cell 4.
        return linkCreateFromParcel(this, parcel);
    }
    private static MidiDeviceStatus linkCreateFromParcel(MidiDeviceStatus$1 self , Parcel parcel) {
        Object linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                // createFromParcelHandle() runs only on first linking; later calls reuse the site
                // already in cell 3.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(3, null, __robo_throwable);
            }
        }
        try {
            // The (MidiDeviceStatus) cast fixes the call type as (MidiDeviceStatus$1,
            // Parcel)MidiDeviceStatus, the type the site must have.
            return (MidiDeviceStatus) ((CallSite) ((Linkage) linkage).get()).getTarget().invokeExact(self, parcel);
        } catch (Throwable __robo_throwable) {
            throw Linkage.pass(__robo_throwable);
        }
    }
    private static MethodType createFromParcelType() {
        return MethodType.methodType(MidiDeviceStatus.class , MidiDeviceStatus$1.class , Parcel.class);
    }
    private static MethodHandle createFromParcelHandle() {
        Object linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // Example: robotCreateFromParcelType() is (Parcel)MidiDeviceStatus, and with the
                // receiver prepended it becomes (MidiDeviceStatus$1, Parcel)MidiDeviceStatus,
                // equal to createFromParcelType().
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(MidiDeviceStatus$1.class, "$$robo$$android_media_midi_MidiDeviceStatus_1$createFromParcel", robotCreateFromParcelType(), MidiDeviceStatus$1.class), null);
            } catch (ReflectiveOperationException __robo_throwable) {
                linkage = Linkage.keep(4, null, Linkage.failure(__robo_throwable));
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(4, null, __robo_throwable);
            }
        }
        return (MethodHandle) ((Linkage) linkage).get();
    }
    private static MethodType robotCreateFromParcelType() {
        return MethodType.methodType(MidiDeviceStatus.class , Parcel.class);
    }
    @Override
    public MidiDeviceStatus[] newArray(int size) {
        // Goes through the site in cell 5, backed by the private array maker bound in cell 6.
        return linkNewArray(this, size);
    }
    private static MidiDeviceStatus[] linkNewArray(MidiDeviceStatus$1 self , int size) {
        Object linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(5, null, __robo_throwable);
            }
        }
        try {
            // size stays a primitive int, so the call type is (MidiDeviceStatus$1,
            // int)MidiDeviceStatus[]; boxing it would break the exact match.
            return (MidiDeviceStatus[]) ((CallSite) ((Linkage) linkage).get()).getTarget().invokeExact(self, size);
        } catch (Throwable __robo_throwable) {
            throw Linkage.pass(__robo_throwable);
        }
    }
    private static MethodType newArrayType() {
        return MethodType.methodType(MidiDeviceStatus[].class , MidiDeviceStatus$1.class , int.class);
    }
    private static MethodHandle newArrayHandle() {
        Object linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(MidiDeviceStatus$1.class, "$$robo$$android_media_midi_MidiDeviceStatus_1$newArray", robotNewArrayType(), MidiDeviceStatus$1.class), null);
            } catch (ReflectiveOperationException __robo_throwable) {
                linkage = Linkage.keep(6, null, Linkage.failure(__robo_throwable));
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(6, null, __robo_throwable);
            }
        }
        return (MethodHandle) ((Linkage) linkage).get();
    }
    private static MethodType robotNewArrayType() {
        return MethodType.methodType(MidiDeviceStatus[].class , int.class);
    }

    // Caches each linked call site or method handle, or the error hit while linking it.
    private static final class Linkage {
        /**
         * Nine cells, indexed 0 to 8 by the link methods. The array is static and cells are never
         * cleared, so all instances share each result.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell. A thread that loses a race returns the
            // value read back from the cell, so every caller gets the same Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Each access rethrows the cached error if linking failed; otherwise it returns the stored
         * site or handle.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the call-site MethodType. The bootstrap must return a CallSite whose
         * target has exactly that type, or linking fails.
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
         * For a bootstrap that yields a value rather than a site. It requires at least two
         * parameters with a Lookup first, and passes the result through an identity handle on the
         * class in arguments[2].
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
         * Returns a cause that is already a LinkageError as is. Otherwise it picks the error
         * matching the exception kind, for example IllegalAccessException to IllegalAccessError,
         * with IncompatibleClassChangeError for any other kind.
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
            // Keeps the deeper cause if present, else the exception itself, so the failed lookup
            // stays visible in the trace.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Erasure makes the cast to T unchecked, so checked throwables escape without being
            // declared; callers infer T as RuntimeException.
            throw (T) thrown;
        }
    }
}
