/*
 * Parcelable creator for AccessibilityNodeInfo whose constructor, createFromParcel and newArray
 * bodies are each reached through a lazily linked CallSite. A public entry calls a static helper.
 * That helper builds the site on first use by invoking InvokeDynamicSupport.bootstrap with a
 * findSpecial handle to the private $$robo$$ body, and afterwards calls the site's target with
 * invokeExact. Everything linked, and every link failure, goes into one of nine cells in the
 * nested Linkage class, shared by all instances, where the first stored entry wins. The
 * constructor sets __robo_data__ through a separate initializing site before invoking its own
 * body.
 */
package android.view.accessibility;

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
public class AccessibilityNodeInfo$1 implements Parcelable.Creator<AccessibilityNodeInfo>, ShadowedObject {
    /**
     * Per-instance object produced by the initializing call site in cell 7. $$robo$init assigns it
     * once, and transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Empty constructor body, invoked only through the call site built in runConstructor using the
     * handle in cell 2.
     */
    private void $$robo$$android_view_accessibility_AccessibilityNodeInfo_1$__constructor__() {
    }
    /**
     * Body of createFromParcel, reached through cell 4. It takes a node from
     * AccessibilityNodeInfo.obtain and lets initFromParcel read the parcel into it.
     */
    private final AccessibilityNodeInfo $$robo$$android_view_accessibility_AccessibilityNodeInfo_1$createFromParcel(Parcel parcel) {
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
        info.initFromParcel(parcel);
        return info;
    }
    /**
     * Body of newArray, reached through cell 6. A negative size raises NegativeArraySizeException,
     * which reaches the caller unchanged through invokeNewArray.
     */
    private final AccessibilityNodeInfo[] $$robo$$android_view_accessibility_AccessibilityNodeInfo_1$newArray(int size) {
        return new AccessibilityNodeInfo[size];
    }
    private void __constructor__() {
        $$robo$$android_view_accessibility_AccessibilityNodeInfo_1$__constructor__();
    }
    /**
     * The returned node comes from the target of the call site in cell 3, not from a direct call
     * to the private body.
     */
    @Override public AccessibilityNodeInfo createFromParcel(Parcel parcel) {
        return invokeCreateFromParcel(this, parcel);
    }
    @Override public AccessibilityNodeInfo[] newArray(int size) {
        return invokeNewArray(this, size);
    }
    /**
     * The null check keeps an instance's data from being replaced once set, even if this method
     * runs again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }
    @Override public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Initialization runs first, so __robo_data__ is already set when the constructor call site's
     * target receives this instance.
     */
    AccessibilityNodeInfo$1() {
        $$robo$init();
        runConstructor(this);
    }
    /**
     * On first use this links cell 0 by calling bootstrap with the lookup, "__constructor__", the
     * type (AccessibilityNodeInfo$1)void, the empty body's handle and 0. A LinkageError from
     * linking is kept in the cell too, so every later construction rethrows it without linking
     * again.
     */
    private static void runConstructor(AccessibilityNodeInfo$1 receiver) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact demands that the call match the site type exactly: one
        // AccessibilityNodeInfo$1 argument and no result.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable throwable) {
            // Any throwable from the target, checked or not, is rethrown as it is through
            // Linkage.pass.
            throw Linkage.pass(throwable);
        }
    }
    /**
     * Looks up InvokeDynamicSupport.bootstrap once and caches it in cell 1 for the sites in cells
     * 0, 3 and 5. Reflective lookup failures become LinkageErrors through failure, so they are
     * cached like link errors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = Linkage.keep(1, lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    /**
     * Shape used to find bootstrap: lookup, name, site type, body handle and an int, returning
     * CallSite. A mismatch makes findStatic throw NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        final Class<?> _bootstrap_parameters[] = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, _bootstrap_parameters);
    }
    private static MethodType constructorType() {
        final Class<?> _constructor_parameters[] = {AccessibilityNodeInfo$1.class};
        return MethodType.methodType(void.class, _constructor_parameters);
    }
    /**
     * With AccessibilityNodeInfo$1 as the special caller, findSpecial gives a handle that calls
     * the private body without virtual dispatch. The prepended receiver makes its type
     * (AccessibilityNodeInfo$1)void, equal to constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = Linkage.keep(2, lookup.findSpecial(AccessibilityNodeInfo$1.class, "$$robo$$android_view_accessibility_AccessibilityNodeInfo_1$__constructor__", noArgsType(), AccessibilityNodeInfo$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType noArgsType() {
        final Class<?> _no_args_parameters[] = {};
        return MethodType.methodType(void.class, _no_args_parameters);
    }
    /**
     * Same steps as runConstructor but for cell 3. The site type (AccessibilityNodeInfo$1,
     * Parcel)AccessibilityNodeInfo has to equal the target type checked in Linkage.site and the
     * exact shape of the invokeExact call below, cast included.
     */
    private static AccessibilityNodeInfo invokeCreateFromParcel(AccessibilityNodeInfo$1 receiver, Parcel parcel) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (AccessibilityNodeInfo) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, parcel);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodType createFromParcelSiteType() {
        final Class<?> _create_from_parcel_site_parameters[] = {AccessibilityNodeInfo$1.class, Parcel.class};
        return MethodType.methodType(AccessibilityNodeInfo.class, _create_from_parcel_site_parameters);
    }
    /**
     * Caches in cell 4 the handle to the createFromParcel body. Its type, with the receiver
     * prepended, is (AccessibilityNodeInfo$1, Parcel)AccessibilityNodeInfo, matching the site
     * type.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = Linkage.keep(4, lookup.findSpecial(AccessibilityNodeInfo$1.class, "$$robo$$android_view_accessibility_AccessibilityNodeInfo_1$createFromParcel", createFromParcelHandleType(), AccessibilityNodeInfo$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType createFromParcelHandleType() {
        final Class<?> _create_from_parcel_handle_parameters[] = {Parcel.class};
        return MethodType.methodType(AccessibilityNodeInfo.class, _create_from_parcel_handle_parameters);
    }
    /**
     * Cell 5 links newArray the same way. The size stays a primitive int, and the
     * (AccessibilityNodeInfo[]) cast gives invokeExact the exact return type it requires.
     */
    private static AccessibilityNodeInfo[] invokeNewArray(AccessibilityNodeInfo$1 receiver, int size) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (AccessibilityNodeInfo[]) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, size);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodType newArraySiteType() {
        final Class<?> _new_array_site_parameters[] = {AccessibilityNodeInfo$1.class, int.class};
        return MethodType.methodType(AccessibilityNodeInfo[].class, _new_array_site_parameters);
    }
    /**
     * Caches in cell 6 the handle to the newArray body, typed (AccessibilityNodeInfo$1,
     * int)AccessibilityNodeInfo[] after the receiver is prepended.
     */
    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = Linkage.keep(6, lookup.findSpecial(AccessibilityNodeInfo$1.class, "$$robo$$android_view_accessibility_AccessibilityNodeInfo_1$newArray", newArrayHandleType(), AccessibilityNodeInfo$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType newArrayHandleType() {
        final Class<?> _new_array_handle_parameters[] = {int.class};
        return MethodType.methodType(AccessibilityNodeInfo[].class, _new_array_handle_parameters);
    }
    /**
     * Cell 7 is linked with bootstrapInit, which receives only a lookup, a name and a type, with
     * no body handle. The target maps the instance to the Object kept in __robo_data__.
     */
    private static Object invokeInitializing(AccessibilityNodeInfo$1 receiver) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    /**
     * Caches InvokeDynamicSupport.bootstrapInit in cell 8. Its three-parameter shape has no handle
     * and no int, unlike bootstrap.
     */
    private static MethodHandle initializingBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = Linkage.keep(8, lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType bootstrapInitType() {
        final Class<?> _bootstrap_init_parameters[] = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, _bootstrap_init_parameters);
    }
    private static MethodType initializingType() {
        final Class<?> _initializing_parameters[] = {AccessibilityNodeInfo$1.class};
        return MethodType.methodType(Object.class, _initializing_parameters);
    }
    // Lazily linked values per cell; a failed link keeps its error and rethrows it on every use.
    private static final class Linkage {
        /**
         * Indices 0 to 8 correspond to the cells used above. The atomic array means racing first
         * callers settle on one stored entry per index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        /**
         * Since keep receives either a value with a null error or a null value with an error, get
         * either returns the value or throws the error.
         */
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Writes only into an empty cell and then reads the cell back. A thread that lost the race
         * therefore uses the winner's entry, for example the same CallSite for cell 5.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        /**
         * A cached failure is rethrown as the same error object on every use.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * Calls the bootstrap with info, where info[2] is the expected site type, for example
         * (lookup, "newArray", siteType, handle, 0). The result must be a CallSite whose target
         * type equals siteType. Errors propagate unchanged, and other throwables, including the
         * ClassCastException and WrongMethodTypeException raised here, are wrapped in
         * BootstrapMethodError, a LinkageError the callers cache.
         */
        static Object site(MethodHandle bootstrap, Object... info) {
            try {
                Object result = bootstrap.invokeWithArguments(info);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(info[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Checks that the bootstrap takes at least two parameters and starts with a Lookup. It
         * then feeds the bootstrap's result through an identity handle of type info[2], which
         * converts it to that class or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... info) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) info[2]).invoke(bootstrap.invokeWithArguments(info));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * A LinkageError cause is returned directly. Otherwise the exception becomes
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by its kind, or
         * IncompatibleClassChangeError for anything else, with the cause chained, or the exception
         * itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        /**
         * T is inferred as RuntimeException where this is called, so checked throwables escape
         * methods that declare none. Returning RuntimeException only lets callers write throw
         * Linkage.pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
