/*
 * Supplies the Parcelable.Creator for AlarmManager.AlarmClockInfo: createFromParcel builds one
 * from a Parcel, and newArray allocates an array of the requested size. The constructor and both
 * Creator methods do not run their bodies directly. Each goes through a CallSite built by an
 * InvokeDynamicSupport bootstrap method, which receives a handle to the private $$robo$$-prefixed
 * body and decides which target is invoked. The nested Linkage class caches every bootstrap handle
 * and call site in one slot of a shared nine-slot array, or caches the LinkageError raised while
 * building it. Each is therefore resolved at most once per class and reused afterwards.
 * Construction first fills __robo_data__ through $$robo$init and only then calls the linked
 * constructor body.
 */
package android.app;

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
 * Instances hold no state besides __robo_data__; the two Creator methods only delegate through
 * their call sites.
 */
@DoNotMock(
        value =
                "This class is final. Consider either:\n"
                        + "1. Using the real class.\n"
                        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class AlarmManager$AlarmClockInfo$1 implements Parcelable.Creator<AlarmManager.AlarmClockInfo>, ShadowedObject {

    /**
     * Empty constructor body, reached only through the call site that linkConstructor builds, with
     * constructorHandle pointing at it.
     */
    private void $$robo$$android_app_AlarmManager_AlarmClockInfo_1$__constructor__() {
        

    }

    private void __constructor__() {
        $$robo$$android_app_AlarmManager_AlarmClockInfo_1$__constructor__();
    }

    /**
     * $$robo$init runs first, so __robo_data__ is already set when the constructor call site
     * invokes its target with this instance.
     */
    AlarmManager$AlarmClockInfo$1() { $$robo$init(); linkConstructor(this); }

    private static void linkConstructor(AlarmManager$AlarmClockInfo$1 instance) {
        // Slot 0 caches the constructor call site; a null slot means no thread has stored it yet,
        // and two threads may both link, with keep leaving only the first result.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments after the bootstrap handle are lookup, name, type, target handle
                // and int 0; site compares the returned target's type against the third of these,
                // constructorType.
                linked = Linkage.keep(
                        0,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "__constructor__",
                                constructorType(),
                                constructorHandle(),
                                0),
                        null);
            } catch (LinkageError thrown) {
                // A failure from bootstrapHandle or from the bootstrap itself is stored too, so
                // every later construction rethrows the same LinkageError without retrying.
                linked = Linkage.keep(0, null, thrown);
            }
        }
        // invokeExact needs the call's static type to equal (AlarmManager$AlarmClockInfo$1)void
        // exactly; one instance argument and no result match it.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, unchanged; the throw
            // keyword only lets the method end without a value, since pass never returns normally.
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor,
     * createFromParcel and newArray sites; the init site uses bootstrapInit from slot 8 instead.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked =
                        Linkage.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                InvokeDynamicSupport.class,
                                                "bootstrap",
                                                bootstrapType()),
                                null);
            } catch (ReflectiveOperationException thrown) {
                // A reflective failure, such as a missing method, becomes the matching
                // LinkageError through failure so it can be cached and rethrown like any link
                // error.
                linked = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linked = Linkage.keep(1, null, thrown);
            }
        }
        // When linking failed, get throws the cached error on every call instead of returning.
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the argument list handed to site: lookup, name, site type, target handle, int.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                MethodHandle.class,
                int.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, AlarmManager$AlarmClockInfo$1.class);
    }

    private static MethodHandle constructorHandle() {
        // findSpecial with this class as the special caller binds the private body without virtual
        // dispatch; the receiver is prepended to its type, so voidType () becomes
        // (AlarmManager$AlarmClockInfo$1)void, equal to constructorType.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked =
                        Linkage.keep(
                                2,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                AlarmManager$AlarmClockInfo$1.class,
                                                "$$robo$$android_app_AlarmManager_AlarmClockInfo_1$__constructor__",
                                                voidType(),
                                                AlarmManager$AlarmClockInfo$1.class),
                                null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(2, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linked = Linkage.keep(2, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType voidType() {
        return MethodType.methodType(void.class);
    }

    @Override()
    public AlarmManager.AlarmClockInfo createFromParcel(Parcel in) {
        // Delegates so that the linked call site, not this method, picks the code that runs.
        return linkCreateFromParcel(this, in);
    }

    private static AlarmManager.AlarmClockInfo linkCreateFromParcel(
            AlarmManager$AlarmClockInfo$1 instance, Parcel in) {
        // Slot 3 caches the createFromParcel site, and slot 4 caches its target handle.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked =
                        Linkage.keep(
                                3,
                                Linkage.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "createFromParcel",
                                        createFromParcelSiteType(),
                                        createFromParcelHandle(),
                                        0),
                                null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(3, null, thrown);
            }
        }
        try {
            // The cast to AlarmManager.AlarmClockInfo is part of the exact call type; without it
            // invokeExact would be called with an Object return type and fail with
            // WrongMethodTypeException.
            return (AlarmManager.AlarmClockInfo) ((CallSite) linked.get()).getTarget().invokeExact(instance, in);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * createFromParcelType with the receiver prepended, giving (AlarmManager$AlarmClockInfo$1,
     * Parcel)AlarmManager.AlarmClockInfo, the same type findSpecial yields for the handle in slot
     * 4.
     */
    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(
                AlarmManager.AlarmClockInfo.class,
                AlarmManager$AlarmClockInfo$1.class,
                Parcel.class);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked =
                        Linkage.keep(
                                4,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                AlarmManager$AlarmClockInfo$1.class,
                                                "$$robo$$android_app_AlarmManager_AlarmClockInfo_1$createFromParcel",
                                                createFromParcelType(),
                                                AlarmManager$AlarmClockInfo$1.class),
                                null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(4, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linked = Linkage.keep(4, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(AlarmManager.AlarmClockInfo.class, Parcel.class);
    }

    /**
     * Reading fields from the Parcel is left entirely to the AlarmClockInfo(Parcel) constructor.
     */
    private final AlarmManager.AlarmClockInfo $$robo$$android_app_AlarmManager_AlarmClockInfo_1$createFromParcel(
            Parcel in) {
        return new AlarmManager.AlarmClockInfo(in);
    }

    @Override()
    public AlarmManager.AlarmClockInfo[] newArray(int size) {
        return linkNewArray(this, size);
    }

    private static AlarmManager.AlarmClockInfo[] linkNewArray(
            AlarmManager$AlarmClockInfo$1 instance, int size) {
        // Same pattern as createFromParcel, using slot 5 for the site and slot 6 for the handle;
        // size passes through unchanged as an int.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked =
                        Linkage.keep(
                                5,
                                Linkage.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "newArray",
                                        newArraySiteType(),
                                        newArrayHandle(),
                                        0),
                                null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(5, null, thrown);
            }
        }
        try {
            // The array cast and the int argument make the call type exactly
            // (AlarmManager$AlarmClockInfo$1, int)AlarmManager.AlarmClockInfo[], as invokeExact
            // requires.
            return (AlarmManager.AlarmClockInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(
                AlarmManager.AlarmClockInfo[].class,
                AlarmManager$AlarmClockInfo$1.class,
                int.class);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked =
                        Linkage.keep(
                                6,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                AlarmManager$AlarmClockInfo$1.class,
                                                "$$robo$$android_app_AlarmManager_AlarmClockInfo_1$newArray",
                                                newArrayType(),
                                                AlarmManager$AlarmClockInfo$1.class),
                                null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(6, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linked = Linkage.keep(6, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(AlarmManager.AlarmClockInfo[].class, int.class);
    }

    private final AlarmManager.AlarmClockInfo[] $$robo$$android_app_AlarmManager_AlarmClockInfo_1$newArray(int size) {
        // newArray(3) gives three null entries and size 0 gives an empty array; a negative size
        // throws NegativeArraySizeException, which pass rethrows as is.
        return new AlarmManager.AlarmClockInfo[size];
    }

    protected void $$robo$init() {
        // The null check turns later calls into no-ops once data exists; if linkInit returns null,
        // the next call tries again.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    private static Object linkInit(AlarmManager$AlarmClockInfo$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // Only lookup, name and type are passed here, so arguments[2] in site is
                // initSiteType, and no target handle or int follows.
                linked =
                        Linkage.keep(
                                7,
                                Linkage.site(
                                        initHandle(),
                                        MethodHandles.lookup(),
                                        "initializing",
                                        initSiteType()),
                                null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(7, null, thrown);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodHandle initHandle() {
        // Slot 8 holds bootstrapInit, whose three-parameter type takes no target handle or int,
        // unlike the bootstrap in slot 1.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked =
                        Linkage.keep(
                                8,
                                MethodHandles.lookup()
                                        .findStatic(
                                                InvokeDynamicSupport.class,
                                                "bootstrapInit",
                                                bootstrapInitType()),
                                null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(8, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linked = Linkage.keep(8, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(
                CallSite.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class);
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, AlarmManager$AlarmClockInfo$1.class);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * transient keeps it out of Java serialization; in this class only $$robo$init writes it.
     */
    public transient Object __robo_data__;

    /**
     * Immutable cache entry pairing a linked value with the LinkageError that prevented linking;
     * at most one of the two is non-null in the entries stored here.
     */
    private static final class Linkage {

        /**
         * Nine slots, 0 through 8, one for each site or handle above; each slot number is fixed in
         * its link method, and two methods sharing one would read each other's object.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object bound, LinkageError thrown) {
            // compareAndSet keeps the first stored Linkage; a racing thread's entry is dropped and
            // that thread reads back the winner, so all callers share one object per slot.
            cells.compareAndSet(slot, null, new Linkage(bound, thrown));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                // The same error instance is rethrown to every caller of a failed slot.
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and checks its result. A non-CallSite raises ClassCastException, and
         * a target type differing from arguments[2] raises WrongMethodTypeException. These and any
         * other non-Error are wrapped in BootstrapMethodError, a LinkageError the callers cache.
         * Errors pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object built = bootstrap.invokeWithArguments(arguments);
                if (!(built instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) built).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return built;
                }
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2])
                            .invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is, without wrapping.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Defaults to IncompatibleClassChangeError, replaced by the specific error for the
            // three exception kinds; for example, a NoSuchMethodException with no cause yields a
            // NoSuchMethodError caused by that exception.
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
            // initCause succeeds because each error was built from a message only, leaving its
            // cause unset.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked Throwable leave methods that declare none;
         * callers fix T as RuntimeException, so nothing is wrapped or converted.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
