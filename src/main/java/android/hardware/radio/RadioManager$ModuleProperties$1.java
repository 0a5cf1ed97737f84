/*
 * Builds RadioManager.ModuleProperties objects from a Parcel and allocates arrays of them, but
 * sends every public call through a lazily linked CallSite instead of calling the body directly.
 * The real bodies are private methods with the long prefixed names. The constructor,
 * createFromParcel and newArray each pass `this` and their arguments to a static invoke helper. On
 * first use, that helper asks InvokeDynamicSupport.bootstrap for a CallSite built from a
 * findSpecial handle to the matching private body, then invokes the site's target. Linked sites
 * and handles, or the LinkageError raised while linking them, are held in Linkage's nine static
 * cells and shared by all instances. The constructor fills __robo_data__ through the init call
 * site before it dispatches the constructor body.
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
public class RadioManager$ModuleProperties$1 implements Parcelable.Creator<RadioManager.ModuleProperties>, ShadowedObject {
    /**
     * Holds the object returned by the init call site. It is transient, so Java serialization
     * skips it, and it is read back through $$robo$getData.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_hardware_radio_RadioManager_ModuleProperties_1$__constructor__() {
    }

    /**
     * Real parcel-reading body. createFromParcelHandle finds it by this exact name and type, so
     * renaming it makes the first createFromParcel call fail with NoSuchMethodError, and every
     * later call fails with that same cached error.
     */
    private final RadioManager.ModuleProperties $$robo$$android_hardware_radio_RadioManager_ModuleProperties_1$createFromParcel(Parcel in) {
        return new RadioManager.ModuleProperties(in, null);
    }

    /**
     * Real array body. For example, size 3 gives an array of three null slots. A negative size
     * throws NegativeArraySizeException, which reaches the newArray caller unwrapped through pass.
     */
    private final RadioManager.ModuleProperties[] $$robo$$android_hardware_radio_RadioManager_ModuleProperties_1$newArray(int size) {
        return new RadioManager.ModuleProperties[size];
    }

    private void __constructor__() {
        this.$$robo$$android_hardware_radio_RadioManager_ModuleProperties_1$__constructor__();
    }

    /**
     * Init must run before invokeConstructor, so the instance data exists before the constructor
     * body is dispatched through its call site.
     */
    RadioManager$ModuleProperties$1() {
        this.$$robo$init();
        invokeConstructor(this);
    }

    /**
     * Never reads the parcel itself. It runs whatever target the bootstrap placed in cell 3's call
     * site; Linkage.site checks only that target's type, not which method it is.
     */
    @Override
    public RadioManager.ModuleProperties createFromParcel(Parcel parcel) {
        return invokeCreateFromParcel(this, parcel);
    }

    @Override
    public RadioManager.ModuleProperties[] newArray(int size) {
        return invokeNewArray(this, size);
    }

    /**
     * The null guard keeps the first data object on repeated calls. If the init site returns null,
     * the next call runs it again.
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
     * Cell 0 holds the constructor call site. On the first call, the site is built from the
     * bootstrap handle (cell 1) and the private-body handle (cell 2). A LinkageError from either
     * one, or from linking, is cached, so later constructions rethrow that same error without
     * retrying.
     */
    private static void invokeConstructor(RadioManager$ModuleProperties$1 receiver) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.site treats args[2] as the expected site type, so constructorType must
                // stay third after the lookup and the name.
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
                // keep returns whatever the cell holds after the race. If another thread stored
                // first, this thread uses that thread's site, so all instances share one site.
                linked = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        // invokeExact needs the call's static type, (RadioManager$ModuleProperties$1)void, to
        // equal the target's type exactly. Any throwable from the body, checked or not, is
        // rethrown unchanged by pass.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * A ReflectiveOperationException from the lookup is turned into a LinkageError by failure
     * before caching. Callers building a site call this inside their try, so that error is also
     * cached in their own cell.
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
        // These five parameters match the five extra arguments passed to Linkage.site, in the same
        // order: lookup, name, site type, target handle and the int 0.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The site type adds the receiver as a first parameter: the private body's ()void becomes
     * (RadioManager$ModuleProperties$1)void.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[]{RadioManager$ModuleProperties$1.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * With this class as the special caller, findSpecial gives a handle that calls exactly this
     * class's private method, with no virtual dispatch. Its type gains the receiver as first
     * parameter, which matches constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findSpecial(RadioManager$ModuleProperties$1.class, "$$robo$$android_hardware_radio_RadioManager_ModuleProperties_1$__constructor__", noArgsType(), RadioManager$ModuleProperties$1.class);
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
     * Follows the same pattern as invokeConstructor, using cell 3 for the site and cell 4 for the
     * handle to the private parcel body.
     */
    private static RadioManager.ModuleProperties invokeCreateFromParcel(RadioManager$ModuleProperties$1 receiver, Parcel parcel) {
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
            // The cast gives the invokeExact call the return type ModuleProperties, so it matches
            // createFromParcelSiteType. Without the cast, the call's type would return Object and
            // throw WrongMethodTypeException.
            return (RadioManager.ModuleProperties)((CallSite)linked.get()).getTarget().invokeExact(receiver, parcel);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * For example, the handle type (Parcel)ModuleProperties plus the receiver gives
     * (RadioManager$ModuleProperties$1, Parcel)ModuleProperties.
     */
    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = new Class<?>[]{RadioManager$ModuleProperties$1.class, Parcel.class};
        return MethodType.methodType(RadioManager.ModuleProperties.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findSpecial(RadioManager$ModuleProperties$1.class, "$$robo$$android_hardware_radio_RadioManager_ModuleProperties_1$createFromParcel", createFromParcelType(), RadioManager$ModuleProperties$1.class);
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
        return MethodType.methodType(RadioManager.ModuleProperties.class, parameters);
    }

    /**
     * Cells 5 and 6 hold the newArray site and handle. The int size is matched to Integer.TYPE in
     * newArraySiteType.
     */
    private static RadioManager.ModuleProperties[] invokeNewArray(RadioManager$ModuleProperties$1 receiver, int size) {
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
            return (RadioManager.ModuleProperties[])((CallSite)linked.get()).getTarget().invokeExact(receiver, size);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = new Class<?>[]{RadioManager$ModuleProperties$1.class, Integer.TYPE};
        return MethodType.methodType(RadioManager.ModuleProperties[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findSpecial(RadioManager$ModuleProperties$1.class, "$$robo$$android_hardware_radio_RadioManager_ModuleProperties_1$newArray", newArrayType(), RadioManager$ModuleProperties$1.class);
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
        return MethodType.methodType(RadioManager.ModuleProperties[].class, parameters);
    }

    /**
     * Init uses a different bootstrap, bootstrapInit, from cell 8. It is given no target handle
     * and no int, so only three arguments reach Linkage.site.
     */
    private static Object invokeInit(RadioManager$ModuleProperties$1 receiver) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // initSiteType is args[2] here as well, so the site's target must be exactly
                // (RadioManager$ModuleProperties$1)Object.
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
        Class<?>[] parameters = new Class<?>[]{RadioManager$ModuleProperties$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each resolved call site or handle, or the linkage error that resolving it raised.
    private static final class Linkage {
        /**
         * Cell indices are 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4
         * createFromParcel site and handle, 5 and 6 newArray site and handle, 7 init site and 8
         * bootstrapInit handle. Cells only ever go from null to a value and are never cleared.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, so the first writer wins and the cell is
         * then re-read. For example, if two threads both link cell 3, one store fails and both
         * return the winner's Linkage.
         */
        private static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again as the same instance on every call, so repeated failures
         * share one stack trace.
         */
        private Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * invokeWithArguments spreads args across the bootstrap's parameters. The result must be a
         * CallSite whose target type equals args[2]. Errors pass through as they are, and any
         * other throwable is wrapped in BootstrapMethodError, which is a LinkageError the callers
         * cache.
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
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * maps to IllegalAccessError, NoSuchMethodError or NoSuchFieldError by its type, and any
         * other ReflectiveOperationException becomes IncompatibleClassChangeError.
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

                // The cause is the original cause when one exists, or else the reflective
                // exception itself. For example, a bare NoSuchMethodException becomes the cause of
                // its NoSuchMethodError.
                typed.initCause(error.getCause() == null ? error : error.getCause());
                return typed;
            }
        }

        // Rethrows any throwable unchanged without declaring it.
        private static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // Java infers T as RuntimeException at the call sites, so the cast is unchecked and
            // the original throwable leaves unwrapped. The return type lets callers write throw
            // pass(...).
            throw (T)error;
        }
    }
}
