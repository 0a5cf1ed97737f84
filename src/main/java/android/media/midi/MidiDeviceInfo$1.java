/*
 * Recreates MidiDeviceInfo objects from a Parcel and allocates MidiDeviceInfo arrays as a
 * Parcelable.Creator whose public methods each hand off to a Robolectric call site.
 * createFromParcel and newArray call createFromParcelSite and newArraySite. These link sites
 * through InvokeDynamicSupport.bootstrap, using findSpecial handles to the private methods that
 * hold the reading and allocation code. The package-private constructor first fills __robo_data__
 * through a site from InvokeDynamicSupport.bootstrapInit, then routes its empty body the same way.
 * Every site, handle and link failure is resolved on first use and cached in a static nine-slot
 * Linkage array, so all instances share one outcome per slot.
 */
package android.media.midi;

import android.os.Bundle;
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
 * Error Prone's DoNotMock marks this type as one tests should not mock; the message lists
 * alternatives.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MidiDeviceInfo$1 implements Parcelable.Creator<MidiDeviceInfo>, ShadowedObject {
    private final MidiDeviceInfo $$robo$$android_media_midi_MidiDeviceInfo_1$createFromParcel(Parcel in) {
        // Parcel reads sequentially, so this order (four ints, two string arrays, a Bundle, then a
        // flag int) must match the order the data was written in; a mismatch shifts every later
        // value.
        int type = in.readInt();
        int id = in.readInt();
        int inputPorts = in.readInt();
        int outputPorts = in.readInt();
        String[] inputPortNames = in.createStringArray();
        String[] outputPortNames = in.createStringArray();
        Bundle properties = in.readBundle();
        // Only exactly 1 means private; 0, 2 or -1 all give false.
        boolean isPrivate = in.readInt() == 1;
        return new MidiDeviceInfo(type, id, inputPorts, outputPorts, inputPortNames, outputPortNames, properties, isPrivate);
    }

    private final MidiDeviceInfo[] $$robo$$android_media_midi_MidiDeviceInfo_1$newArray(int size) {
        // Holds size null entries; a negative size throws NegativeArraySizeException.
        return new MidiDeviceInfo[size];
    }

    private void __constructor__() {
        $$robo$$android_media_midi_MidiDeviceInfo_1$__constructor__();
    }

    MidiDeviceInfo$1() {
        // Fills __robo_data__ first, so it is set before invokeConstructor routes the empty body.
        $$robo$init();
        invokeConstructor(this);
    }

    private void $$robo$$android_media_midi_MidiDeviceInfo_1$__constructor__() {
    }

    @Override // android.os.Parcelable.Creator
    public MidiDeviceInfo createFromParcel(Parcel parcel) {
        // Calls through the call site rather than the private body, so the target the bootstrap
        // links decides what runs.
        return createFromParcelSite(this, parcel);
    }

    @Override // android.os.Parcelable.Creator
    public MidiDeviceInfo[] newArray(int size) {
        // Same routing as createFromParcel, through the newArray site.
        return newArraySite(this, size);
    }

    // Lazily resolved call sites and method handles, one cell per slot.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle shared by three sites, 2 constructor
         * handle, 3 and 4 createFromParcel site and handle, 5 and 6 newArray site and handle, 7
         * init site, 8 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError e) {
            // Only the first writer into an empty slot succeeds; every racing caller then reads
            // and uses that winner, so all threads share one linkage outcome.
            cells.compareAndSet(index, null, new Linkage(value, e));
            return cells.get(index);
        }

        Object get() {
            if (this.error == null) {
                return this.value;
            }
            // Rethrows the cached LinkageError, so a slot that failed once keeps failing the same
            // way.
            throw this.error;
        }

        static Object site(MethodHandle bootstrap, Object... arg) {
            try {
                // arg holds the lookup, the name and the expected type, then any extra bootstrap
                // arguments.
                Object result = bootstrap.invokeWithArguments(arg);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target must have exactly the requested type because callers use invokeExact;
                // for example, an (Object, Parcel)Object target for the createFromParcel site is
                // refused.
                if (!((CallSite) result).getTarget().type().equals(arg[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                // Errors from the bootstrap propagate as they are; other throwables, including the
                // two exceptions above, become the cause of a BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arg) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Casts the bootstrap's value to the class given as arg[2] through an identity
                // handle; a wrong value fails inside the try and comes out as
                // BootstrapMethodError.
                return MethodHandles.identity((Class) arg[2]).invoke(bootstrap.invokeWithArguments(arg));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Example: an IllegalAccessException with no cause becomes an IllegalAccessError with its
         * message and itself as cause, while an exception already caused by a LinkageError just
         * yields that error.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            return (LinkageError) error.initCause(failure.getCause() == null ? failure : failure.getCause());
        }

        // Rethrows any throwable without the caller having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            // The unchecked cast is erased, so the throwable, even a checked one, leaves
            // unchanged.
            throw (T) cause;
        }
    }

    private static void invokeConstructor(MidiDeviceInfo$1 self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The constructor site's expected type is (MidiDeviceInfo$1)void; the bootstrap
                // also gets constructorHandle and 0 as its last two arguments.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                // Caching the error makes later constructions fail at once with the same
                // LinkageError.
                linked = Linkage.keep(0, null, error);
            }
        }
        // The statement form gives invokeExact the type (MidiDeviceInfo$1)void, which must equal
        // the linked target's type.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // Anything the target throws, checked or not, reaches the caller unchanged through
            // pass.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 is reused by the constructor, createFromParcel and newArray sites, so the
                // bootstrap method is looked up once per class.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into an Error so it can be cached and
                // rethrown from get().
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, (Class<?>[]) new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, (Class<?>[]) new Class[]{MidiDeviceInfo$1.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial adds the receiver to the looked-up type, so the empty ()void becomes
                // (MidiDeviceInfo$1)void, matching constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(MidiDeviceInfo$1.class, "$$robo$$android_media_midi_MidiDeviceInfo_1$__constructor__", specialConstructorType(), MidiDeviceInfo$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType specialConstructorType() {
        return MethodType.methodType(Void.TYPE, (Class<?>[]) new Class[0]);
    }

    private static MidiDeviceInfo createFromParcelSite(MidiDeviceInfo$1 self, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // The name "createFromParcel", the type (MidiDeviceInfo$1, Parcel)MidiDeviceInfo
                // and the handle to the private reader go to the shared bootstrap.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The MidiDeviceInfo cast fixes the invokeExact return type, so the call type matches
            // createFromParcelSiteType exactly.
            return (MidiDeviceInfo) ((CallSite) linked.get()).getTarget().invokeExact(self, parcel);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(MidiDeviceInfo.class, (Class<?>[]) new Class[]{MidiDeviceInfo$1.class, Parcel.class});
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // The lookup type (Parcel)MidiDeviceInfo plus the receiver gives
                // (MidiDeviceInfo$1, Parcel)MidiDeviceInfo, the type the site requires.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(MidiDeviceInfo$1.class, "$$robo$$android_media_midi_MidiDeviceInfo_1$createFromParcel", createFromParcelType(), MidiDeviceInfo$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(MidiDeviceInfo.class, (Class<?>[]) new Class[]{Parcel.class});
    }

    private static MidiDeviceInfo[] newArraySite(MidiDeviceInfo$1 self, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // size stays a primitive int and the array cast fixes the return, giving the exact
            // type (MidiDeviceInfo$1, int)MidiDeviceInfo[].
            return (MidiDeviceInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        // Integer.TYPE is primitive int, matching the int size passed at the invokeExact call.
        return MethodType.methodType(MidiDeviceInfo[].class, (Class<?>[]) new Class[]{MidiDeviceInfo$1.class, Integer.TYPE});
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(MidiDeviceInfo$1.class, "$$robo$$android_media_midi_MidiDeviceInfo_1$newArray", newArrayType(), MidiDeviceInfo$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(MidiDeviceInfo[].class, (Class<?>[]) new Class[]{Integer.TYPE});
    }

    /**
     * Per-instance data from the init site; being transient, Java serialization skips it.
     */
    public transient Object __robo_data__;

    protected void $$robo$init() {
        // Set once: a non-null value is kept, while a null result from the site leaves the field
        // empty for the next call to retry.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static Object initSite(MidiDeviceInfo$1 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // bootstrapInit takes only the lookup, the name "initializing" and the type
                // (MidiDeviceInfo$1)Object; no handle or int follows.
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            // Returned as Object, so invokeExact is typed (MidiDeviceInfo$1)Object, equal to
            // initSiteType.
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, (Class<?>[]) new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, (Class<?>[]) new Class[]{MidiDeviceInfo$1.class});
    }
}
