/*
 * Supplies the Parcelable.Creator for OutputConfiguration, rebuilding instances from a Parcel and
 * allocating typed arrays. The constructor and each public method do not run their bodies
 * directly: each fetches a CallSite built once by a Robolectric InvokeDynamicSupport bootstrap
 * method and invokes its target. That target was bootstrapped with a method handle to the matching
 * private $$robo$$ method that holds the body. The nested Linkage class caches every call site,
 * bootstrap handle and body handle in one of nine shared static slots. When linking throws, it
 * stores the failure instead, so every later call rethrows it.
 */
package android.hardware.camera2.params;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.errorprone.annotations.DoNotMock;

import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class OutputConfiguration$1 implements Parcelable.Creator<OutputConfiguration>, ShadowedObject {

    private void $$robo$$android_hardware_camera2_params_OutputConfiguration_1$__constructor__() {
    }

    /**
     * Any Exception thrown while reading the parcel is logged under the OutputConfiguration tag
     * and turned into a null result, so callers get null rather than an exception; Errors are not
     * caught here.
     */
    private final OutputConfiguration $$robo$$android_hardware_camera2_params_OutputConfiguration_1$createFromParcel(Parcel source) {
        try {
            OutputConfiguration outputConfiguration = new OutputConfiguration(source, null);
            return outputConfiguration;
        } catch (Exception e) {
            Log.e("OutputConfiguration", "Exception creating OutputConfiguration from parcel", e);
            return null;
        }
    }

    private final OutputConfiguration[] $$robo$$android_hardware_camera2_params_OutputConfiguration_1$newArray(int size) {
        // A negative size throws NegativeArraySizeException, and zero yields an empty array.
        return new OutputConfiguration[size];
    }

    private void __constructor__() {
        $$robo$$android_hardware_camera2_params_OutputConfiguration_1$__constructor__();
    }

    /**
     * Holds per-instance data returned by the init call site; transient keeps it out of Java
     * serialization, and $$robo$init only writes it while it is null.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * Order matters: $$robo$init fills __robo_data__ before linkConstructor dispatches the
     * constructor body through slot 0.
     */
    OutputConfiguration$1() {
        $$robo$init();
        linkConstructor(this);
    }

    @java.lang.Override
    public OutputConfiguration createFromParcel(Parcel source) {
        // Routes through the call site cached in slot 3, whose target was bootstrapped with a
        // handle to the private createFromParcel body.
        return linkCreateFromParcel(this, source);
    }

    @java.lang.Override
    public OutputConfiguration[] newArray(int size) {
        return linkNewArray(this, size);
    }

    /**
     * Only a call that finds the field null reaches linkInit; a null result leaves it null, so the
     * next call asks again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /** Lazily linked call sites and method handles, cached per slot. */
    private static final class Linkage {

        /**
         * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * createFromParcel site, 4 its body handle, 5 newArray site, 6 its body handle, 7 init
         * site, 8 init bootstrap handle. A new slot needs the array size raised.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;

        /**
         * Set when linking failed; get checks it before value.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever Linkage reached the slot first, and the stored one is
         * returned, so racing threads all use the same object. For example, if two threads link
         * slot 3 at once, both get the first thread's call site and the other one is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args follow the bootstrap's parameter order, so args[2] is the expected MethodType. The
         * result must be a CallSite whose target has exactly that type, because callers invoke it
         * with invokeExact against the same type.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) result;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError subtype: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, anything else to IncompatibleClassChangeError. A cause that is already
         * a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }
            // Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by
            // that exception; one that has a cause is chained to that cause instead.
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        /**
         * Rethrows any Throwable, checked or not, without wrapping, since the cast to T is erased.
         * The RuntimeException return type only lets callers write throw pass(...); it never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static void linkConstructor(OutputConfiguration$1 robo$instance) {
        // A filled slot skips linking. Otherwise the site is given the lookup, the name, the site
        // type, the body handle and a trailing 0, matching the five parameters of bootstrapType.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError failure) {
                // The failure is cached too, so linkage.get below throws it now and on every later
                // construction.
                linkage = Linkage.keep(0, null, failure);
            }
        }
        // invokeExact needs the call's static types to equal the site type,
        // (OutputConfiguration$1)void here; whatever the body throws is rethrown unchanged by
        // pass.
        try {
            ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(robo$instance);
        } catch (java.lang.Throwable cause) {
            throw Linkage.pass(cause);
        }
    }

    /**
     * Shared by the constructor, createFromParcel and newArray sites; resolved once with
     * findStatic against bootstrapType.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(1, null, failure);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Must mirror the argument list given to Linkage.site: Lookup, name, site type, body
        // handle, int. invokeWithArguments rejects a list of a different length.
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[]{
            java.lang.invoke.MethodHandles.Lookup.class,
            String.class,
            java.lang.invoke.MethodType.class,
            java.lang.invoke.MethodHandle.class,
            int.class,
        });
    }

    private static java.lang.invoke.MethodType constructorType() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{OutputConfiguration$1.class});
    }

    /**
     * findSpecial with this class as caller gives a non-virtual handle to the private body and
     * prepends the receiver, producing (OutputConfiguration$1)void, equal to constructorType as
     * Linkage.site requires.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(OutputConfiguration$1.class, "$$robo$$android_hardware_camera2_params_OutputConfiguration_1$__constructor__", noArgsType(), OutputConfiguration$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(2, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(2, null, failure);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType noArgsType() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{});
    }

    private static OutputConfiguration linkCreateFromParcel(OutputConfiguration$1 robo$instance, Parcel source) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError failure) {
                linkage = Linkage.keep(3, null, failure);
            }
        }
        // The cast to OutputConfiguration makes the call type (OutputConfiguration$1,
        // Parcel)OutputConfiguration, which invokeExact needs to equal createFromParcelSiteType.
        try {
            return (OutputConfiguration) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(robo$instance, source);
        } catch (java.lang.Throwable cause) {
            throw Linkage.pass(cause);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelSiteType() {
        return java.lang.invoke.MethodType.methodType(OutputConfiguration.class, new Class<?>[]{OutputConfiguration$1.class, Parcel.class});
    }

    /**
     * The handle type is createFromParcelType with the receiver prepended, which is exactly
     * createFromParcelSiteType.
     */
    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(OutputConfiguration$1.class, "$$robo$$android_hardware_camera2_params_OutputConfiguration_1$createFromParcel", createFromParcelType(), OutputConfiguration$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(4, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(4, null, failure);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType createFromParcelType() {
        return java.lang.invoke.MethodType.methodType(OutputConfiguration.class, new Class<?>[]{Parcel.class});
    }

    /**
     * Follows the pattern of linkCreateFromParcel with slots 5 and 6; the int size reaches the
     * newArray body unchanged.
     */
    private static OutputConfiguration[] linkNewArray(OutputConfiguration$1 robo$instance, int size) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError failure) {
                linkage = Linkage.keep(5, null, failure);
            }
        }
        try {
            return (OutputConfiguration[]) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(robo$instance, size);
        } catch (java.lang.Throwable cause) {
            throw Linkage.pass(cause);
        }
    }

    private static java.lang.invoke.MethodType newArraySiteType() {
        return java.lang.invoke.MethodType.methodType(OutputConfiguration[].class, new Class<?>[]{OutputConfiguration$1.class, int.class});
    }

    private static java.lang.invoke.MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(OutputConfiguration$1.class, "$$robo$$android_hardware_camera2_params_OutputConfiguration_1$newArray", newArrayType(), OutputConfiguration$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(6, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(6, null, failure);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType newArrayType() {
        return java.lang.invoke.MethodType.methodType(OutputConfiguration[].class, new Class<?>[]{int.class});
    }

    /**
     * Uses its own bootstrap from slot 8 with three arguments, so args[2] checked by Linkage.site
     * is initType; the Object it returns becomes __robo_data__.
     */
    private static java.lang.Object linkInit(OutputConfiguration$1 robo$instance) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError failure) {
                linkage = Linkage.keep(7, null, failure);
            }
        }
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(robo$instance);
        } catch (java.lang.Throwable cause) {
            throw Linkage.pass(cause);
        }
    }

    /**
     * Resolved separately from bootstrapHandle because bootstrapInit takes a different parameter
     * list.
     */
    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(8, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(8, null, failure);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * Three parameters only, with no body handle or int, unlike bootstrapType.
     */
    private static java.lang.invoke.MethodType bootstrapInitType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[]{
            java.lang.invoke.MethodHandles.Lookup.class,
            String.class,
            java.lang.invoke.MethodType.class,
        });
    }

    private static java.lang.invoke.MethodType initType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new Class<?>[]{OutputConfiguration$1.class});
    }
}
