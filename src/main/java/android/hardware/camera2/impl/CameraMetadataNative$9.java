/*
 * Implements GetCommand so that reading a key yields metadata.getMaxNumOutputs(key), but routes
 * construction and getValue through call sites that InvokeDynamicSupport links at run time instead
 * of calling the bodies directly. Construction first fills __robo_data__ through an "initializing"
 * call site, then runs the empty constructor body through a "__constructor__" call site. Each call
 * site, bootstrap handle and target handle is built on first use and cached in one of seven shared
 * atomic slots in Linkage, and link failures are cached beside them. The Linkage helpers check
 * bootstrap results, turn reflective lookup exceptions into linkage errors, and rethrow target
 * exceptions unchanged.
 */
package android.hardware.camera2.impl;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CameraMetadataNative$9 implements GetCommand, ShadowedObject {
    /**
     * Holds whatever the "initializing" call site returns, and $$robo$getData hands it out through
     * ShadowedObject; being transient, Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;

    private void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_9$__constructor__() {
    }

    /**
     * Body that the getValue call site is linked to; the unchecked cast to T is erased, so a key
     * whose type does not fit the returned value fails with ClassCastException at the caller, not
     * here.
     */
    private final <T> T $$robo$$android_hardware_camera2_impl_CameraMetadataNative_9$getValue(CameraMetadataNative metadata, CameraMetadataNative.Key<T> key) {
        return (T) metadata.getMaxNumOutputs(key);
    }

    private void __constructor__() {
        $$robo$$android_hardware_camera2_impl_CameraMetadataNative_9$__constructor__();
    }

    /**
     * Order matters: __robo_data__ is set before the constructor call site runs, so the linked
     * target runs with the data already in place.
     */
    CameraMetadataNative$9() {
        $$robo$init();
        CameraMetadataNative$9.invokeConstructor(this);
    }

    /**
     * Delegates to the call site in slot 3 instead of reading the metadata itself, so the linked
     * target decides what is returned.
     */
    @Override
    public <T> T getValue(CameraMetadataNative metadata, CameraMetadataNative.Key<T> key) {
        return ((T) CameraMetadataNative$9.invokeGetValue(this, metadata, key));
    }

    /**
     * The null check makes repeated calls harmless: existing data is kept rather than replaced by
     * a second initializing call.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = CameraMetadataNative$9.invokeInitializing(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    /** Lazily linked call sites and method handles, one slot per index. */
    private static final class Linkage {
        /**
         * Slot use: 0 constructor call site, 1 bootstrap handle, 2 constructor target, 3 getValue
         * call site, 4 getValue target, 5 initializing call site, 6 initializing bootstrap handle;
         * a slot stays null until first use.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * Every cell built here carries either a linked value or the LinkageError from trying to
         * link it, with null passed for the other.
         */
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot and the re-read returns whatever won, so
         * threads racing on first use all end with the same object, and a stored failure is never
         * retried.
         */
        static Linkage keep(int cell, java.lang.Object value, LinkageError error) {
            AtomicReferenceArray<Linkage> slots = Linkage.cells;
            slots.compareAndSet(cell, null, new Linkage(value, error));
            return slots.get(cell);
        }

        /**
         * Rethrows the cached error on every access, so a slot that failed to link fails the same
         * way on each later call.
         */
        java.lang.Object get() {
            if(this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        /**
         * The arguments are the bootstrap's parameters in order (lookup, name, MethodType, then
         * extras), so arguments[2] is the expected site type; for getValue the target must be
         * exactly (CameraMetadataNative$9, CameraMetadataNative, Key)Object.
         */
        static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                Object result;
                if(bootstrap.type().parameterCount() >= 2) {
                    if(bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                    }

                    MethodHandle identity = MethodHandles.identity(((Class<?>)arguments[2]));
                    result = bootstrap.invokeWithArguments(arguments);
                    return identity.invoke(result);
                }

                throw new BootstrapMethodError();
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a failed reflective lookup to a linkage error: a cause that is already a
         * LinkageError is returned as is; otherwise IllegalAccessException gives
         * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
         * gives NoSuchFieldError, and anything else IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if((thrown.getCause() instanceof LinkageError)) {
                return ((LinkageError)thrown.getCause());
            }

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if((thrown instanceof IllegalAccessException)) {
                error = new IllegalAccessError(thrown.getMessage());
            }

            if((thrown instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(thrown.getMessage());
            }

            if((thrown instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(thrown.getMessage());
            }

            // The new error's cause is the underlying cause when there is one, else the exception
            // itself; a NoSuchMethodException with no cause yields a NoSuchMethodError caused by
            // that same exception.
            java.lang.Throwable cause = thrown.getCause() == null ? thrown : thrown.getCause();
            error.initCause(cause);
            return error;
        }

        /**
         * Throws any throwable, checked ones included, without declaring it, because the cast to T
         * is erased; the RuntimeException return type only lets callers write throw so the
         * compiler treats the path as ended.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw ((T)thrown);
        }
    }

    private static void invokeConstructor(CameraMetadataNative$9 instance) {
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                // Only LinkageError is caught because site wraps every other failure in
                // BootstrapMethodError; cached errors rethrown by bootstrapHandle or
                // constructorHandle also land here and are stored in slot 0. The trailing 0 fills
                // the bootstrap's int parameter.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        // invokeExact needs the call to match the target type (CameraMetadataNative$9)void
        // exactly; anything the target throws is rethrown unchanged by pass.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null) {
            try {
                // bootstrapType must match the bootstrap's declared signature, or findStatic
                // throws NoSuchMethodException, which failure turns into a NoSuchMethodError
                // cached in slot 1.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Gives (Lookup, String, MethodType, MethodHandle, int)CallSite, matching the five values site
     * is called with: lookup, name, site type, target handle and 0.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = CameraMetadataNative$9.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                // findSpecial with this class as special caller binds the private body without
                // virtual dispatch and prepends the receiver, giving (CameraMetadataNative$9)void,
                // which equals constructorType, so the type check in site passes.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraMetadataNative$9.class, "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_9$__constructor__", noArgsVoidType(), CameraMetadataNative$9.class), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType noArgsVoidType() {
        Class<?>[] parameters = new Class<?>[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static java.lang.Object invokeGetValue(CameraMetadataNative$9 instance, CameraMetadataNative metadata, CameraMetadataNative.Key key) {
        Linkage linked = Linkage.cells.get(3);
        if(linked == null) {
            try {
                // Same linking pattern as invokeConstructor, with slot 3 for the site and slot 4
                // for its target handle.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getValue", getValueSiteType(), getValueHandle(), 0), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            // The Object return type given to invokeExact here must equal the Object return of
            // getValueSiteType, since invokeExact allows no conversion.
            return (java.lang.Object)((CallSite)linked.get()).getTarget().invokeExact(instance, metadata, key);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Equals getValueHandle's type once findSpecial prepends the receiver; Object stands for the
     * erased T.
     */
    private static MethodType getValueSiteType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = CameraMetadataNative$9.class;
        parameters[1] = CameraMetadataNative.class;
        parameters[2] = CameraMetadataNative.Key.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle getValueHandle() {
        Linkage linked = Linkage.cells.get(4);
        if(linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraMetadataNative$9.class, "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_9$getValue", getValueType(), CameraMetadataNative$9.class), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Receiver-less type used to look up the private body; its return type is Object because T
     * erases to Object.
     */
    private static MethodType getValueType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = CameraMetadataNative.class;
        parameters[1] = CameraMetadataNative.Key.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Called only from $$robo$init, which calls it only while __robo_data__ is still null.
     */
    private static java.lang.Object invokeInitializing(CameraMetadataNative$9 instance) {
        Linkage linked = Linkage.cells.get(5);
        if(linked == null) {
            try {
                // Bootstrapped with just lookup, name and type, matching the three-parameter
                // bootstrapInitType; site still checks the target against initializingType.
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (java.lang.Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if(linked == null) {
            try {
                // Kept apart from slot 1 because bootstrapInit has a different signature from
                // bootstrap.
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (CameraMetadataNative$9)Object: takes the new instance and returns the object stored as its
     * data.
     */
    private static MethodType initializingType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = CameraMetadataNative$9.class;
        return MethodType.methodType(Object.class, parameters);
    }
}
