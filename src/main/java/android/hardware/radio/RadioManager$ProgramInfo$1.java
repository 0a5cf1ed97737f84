/*
 * Builds RadioManager.ProgramInfo objects from a Parcel and allocates ProgramInfo arrays. Each
 * public call is dispatched through a CallSite that is linked on first use. The constructor,
 * createFromParcel and newArray hand `this` and their arguments to static helpers. Each helper
 * gets a CallSite from InvokeDynamicSupport.bootstrap that targets a findSpecial handle to the
 * matching prefixed private body, then calls that site's target with invokeExact. Linked sites and
 * handles, or the LinkageError raised while linking them, live in Linkage's nine static cells,
 * which every instance shares. Construction runs the init call site into __robo_data__ first and
 * only then dispatches the constructor body.
 */
package android.hardware.radio;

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

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class RadioManager$ProgramInfo$1 implements Parcelable.Creator<RadioManager.ProgramInfo>, ShadowedObject {
    /**
     * Receives the result of the init call site. Because it is transient, Java serialization
     * leaves it out. $$robo$getData returns it.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_hardware_radio_RadioManager_ProgramInfo_1$__constructor__() {
    }

    /**
     * Real parcel body. createFromParcelHandle looks it up by this exact name and the type
     * (Parcel)ProgramInfo. A mismatch becomes a NoSuchMethodError that is cached and rethrown on
     * every createFromParcel call.
     */
    private final RadioManager.ProgramInfo $$robo$$android_hardware_radio_RadioManager_ProgramInfo_1$createFromParcel(Parcel in) {
        return new RadioManager.ProgramInfo(in, null);
    }

    /**
     * Real array body. For example, size 2 yields two null entries. A negative size raises
     * NegativeArraySizeException, which newArray's caller receives unwrapped.
     */
    private final RadioManager.ProgramInfo[] $$robo$$android_hardware_radio_RadioManager_ProgramInfo_1$newArray(int size) {
        return new RadioManager.ProgramInfo[size];
    }

    private void __constructor__() {
        this.$$robo$$android_hardware_radio_RadioManager_ProgramInfo_1$__constructor__();
    }

    /**
     * The init step comes first, so the data field is set before the constructor body runs through
     * cell 0's call site.
     */
    RadioManager$ProgramInfo$1() {
        this.$$robo$init();
        invokeConstructor(this);
    }

    /**
     * The parcel is only forwarded. Which method runs is decided by the target of cell 3's call
     * site, and Linkage.site checks only that target's type.
     */
    @Override
    public RadioManager.ProgramInfo createFromParcel(Parcel parcel) {
        return invokeCreateFromParcel(this, parcel);
    }

    @Override
    public RadioManager.ProgramInfo[] newArray(int size) {
        return invokeNewArray(this, size);
    }

    /**
     * Repeated calls keep the first non-null data object. A null result leaves the field empty, so
     * the next call invokes the init site again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On the first call, cell 0 is filled from the bootstrap handle in cell 1 and the private-body
     * handle in cell 2. Any LinkageError is stored in place of a site, so later constructions fail
     * the same way without linking again.
     */
    private static void invokeConstructor(RadioManager$ProgramInfo$1 receiver) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.site compares the target's type with args[2], so constructorType must
                // stay in third position.
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
                // If another thread filled cell 0 first, keep returns that thread's Linkage, so
                // only one site is ever used.
                linked = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        // The call's static type, (RadioManager$ProgramInfo$1)void, must equal the target's type
        // for invokeExact. Anything the body throws is rethrown unchanged through pass.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * failure converts a reflective exception into a LinkageError before it is cached.
     * Site-building callers call this inside their try block, so the error lands in their cell
     * too.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                linked = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // These parameters must line up with the extra arguments given to Linkage.site: Lookup,
        // String, MethodType, MethodHandle and int, in that order.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[]{RadioManager$ProgramInfo$1.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Using this class as the special caller makes the handle call this exact private method, with
     * no virtual dispatch. The receiver becomes its first parameter, turning ()void into
     * (RadioManager$ProgramInfo$1)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findSpecial(RadioManager$ProgramInfo$1.class, "$$robo$$android_hardware_radio_RadioManager_ProgramInfo_1$__constructor__", noArgsType(), RadioManager$ProgramInfo$1.class);
                linked = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType noArgsType() {
        Class<?>[] parameters = new Class<?>[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Mirrors invokeConstructor, with cell 3 holding the site and cell 4 the handle to the private
     * parcel body.
     */
    private static RadioManager.ProgramInfo invokeCreateFromParcel(RadioManager$ProgramInfo$1 receiver, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0);
                linked = Linkage.keep(3, site, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            // The cast fixes the invokeExact return type to ProgramInfo, as
            // createFromParcelSiteType expects. Without it, the call's type would return Object
            // and throw WrongMethodTypeException.
            return (RadioManager.ProgramInfo)((CallSite)linked.get()).getTarget().invokeExact(receiver, parcel);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * For example, the handle type (Parcel)ProgramInfo with the receiver added gives
     * (RadioManager$ProgramInfo$1, Parcel)ProgramInfo.
     */
    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = new Class<?>[]{RadioManager$ProgramInfo$1.class, Parcel.class};
        return MethodType.methodType(RadioManager.ProgramInfo.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findSpecial(RadioManager$ProgramInfo$1.class, "$$robo$$android_hardware_radio_RadioManager_ProgramInfo_1$createFromParcel", createFromParcelType(), RadioManager$ProgramInfo$1.class);
                linked = Linkage.keep(4, handle, null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType createFromParcelType() {
        Class<?>[] parameters = new Class<?>[]{Parcel.class};
        return MethodType.methodType(RadioManager.ProgramInfo.class, parameters);
    }

    /**
     * Cells 5 and 6 hold this site and its handle. The int argument is matched to Integer.TYPE in
     * newArraySiteType.
     */
    private static RadioManager.ProgramInfo[] invokeNewArray(RadioManager$ProgramInfo$1 receiver, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0);
                linked = Linkage.keep(5, site, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (RadioManager.ProgramInfo[])((CallSite)linked.get()).getTarget().invokeExact(receiver, size);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = new Class<?>[]{RadioManager$ProgramInfo$1.class, Integer.TYPE};
        return MethodType.methodType(RadioManager.ProgramInfo[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findSpecial(RadioManager$ProgramInfo$1.class, "$$robo$$android_hardware_radio_RadioManager_ProgramInfo_1$newArray", newArrayType(), RadioManager$ProgramInfo$1.class);
                linked = Linkage.keep(6, handle, null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE};
        return MethodType.methodType(RadioManager.ProgramInfo[].class, parameters);
    }

    /**
     * bootstrapInit, cached in cell 8, takes no target handle or int, so only lookup, name and
     * site type are passed.
     */
    private static Object invokeInit(RadioManager$ProgramInfo$1 receiver) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // initSiteType sits at args[2], so the site's target must be exactly
                // (RadioManager$ProgramInfo$1)Object.
                Object site = Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initSiteType());
                linked = Linkage.keep(7, site, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
                linked = Linkage.keep(8, handle, null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(8, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = new Class<?>[]{RadioManager$ProgramInfo$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each resolved call site or handle, or the linkage error that resolving it raised.
    private static final class Linkage {
        /**
         * Cell indices are 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4
         * createFromParcel, 5 and 6 newArray, 7 init site and 8 bootstrapInit handle. A cell
         * changes only once, from null to a value.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty cell succeeds, and every caller returns what the cell
         * holds afterwards. For example, if two threads link cell 5 together, both end up with the
         * same site.
         */
        private static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown as the same instance each time, so every later call fails
         * identically.
         */
        private Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals args[2]. Errors pass
         * through as they are, and other throwables are wrapped in BootstrapMethodError so callers
         * can cache them as LinkageError.
         */
        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception maps by type to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and any other type falls back
         * to IncompatibleClassChangeError.
         */
        private static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            } else {
                LinkageError typed = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    typed = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    typed = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    typed = new NoSuchFieldError(error.getMessage());
                }

                // The cause is set to the original cause if there is one, or else to the
                // reflective exception itself. For example, an IllegalAccessException with no
                // cause becomes the cause of its IllegalAccessError.
                typed.initCause(error.getCause() == null ? error : error.getCause());
                return typed;
            }
        }

        // Rethrows any throwable unchanged without declaring it.
        private static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // T is inferred as RuntimeException at the call sites, so the unchecked cast lets
            // checked exceptions escape unwrapped. Callers write throw pass(...) to end each path.
            throw (T)error;
        }
    }
}
