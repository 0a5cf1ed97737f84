/*
 * Parcelable creator for AccessibilityEvent whose constructor, createFromParcel and newArray each
 * run their body through a CallSite rather than calling it directly. Each public entry hands off
 * to a static invoke helper. On first use that helper asks InvokeDynamicSupport.bootstrap for a
 * call site, passing a findSpecial handle to the matching private $$robo$$ body, and then calls
 * the site's target with invokeExact. Call sites, bootstrap handles and link errors are cached in
 * the nine cells of the nested Linkage class, which every instance shares, and only the first
 * entry stored in a cell is kept. The constructor fills __robo_data__ from a separate initializing
 * call site before it runs its own body.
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
public class AccessibilityEvent$1 implements Parcelable.Creator<AccessibilityEvent>, ShadowedObject {
    /**
     * Holds the object returned by the initializing call site in cell 7. It is set at most once,
     * by $$robo$init, and is marked transient so Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Empty constructor body. runConstructor reaches it through the handle cached in cell 2, never
     * by a direct call.
     */
    private void $$robo$$android_view_accessibility_AccessibilityEvent_1$__constructor__() {
    }
    /**
     * Body of createFromParcel, reached through the handle in cell 4. It gets an event from
     * AccessibilityEvent.obtain and lets initFromParcel read the parcel into it.
     */
    private final AccessibilityEvent $$robo$$android_view_accessibility_AccessibilityEvent_1$createFromParcel(Parcel parcel) {
        AccessibilityEvent event = AccessibilityEvent.obtain();
        event.initFromParcel(parcel);
        return event;
    }
    /**
     * Body of newArray, reached through cell 6. A negative size throws NegativeArraySizeException,
     * which invokeNewArray rethrows unchanged.
     */
    private final AccessibilityEvent[] $$robo$$android_view_accessibility_AccessibilityEvent_1$newArray(int size) {
        return new AccessibilityEvent[size];
    }
    private void __constructor__() {
        $$robo$$android_view_accessibility_AccessibilityEvent_1$__constructor__();
    }
    /**
     * The result comes from whatever target the cell 3 call site holds, not from a direct call to
     * the private body.
     */
    @Override public AccessibilityEvent createFromParcel(Parcel parcel) {
        return invokeCreateFromParcel(this, parcel);
    }
    @Override public AccessibilityEvent[] newArray(int size) {
        return invokeNewArray(this, size);
    }
    /**
     * The null check makes initialization happen once per instance, so a second call cannot
     * replace data already stored.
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
     * The order matters: __robo_data__ is set before the constructor call site runs, so its target
     * already sees the instance's data.
     */
    AccessibilityEvent$1() {
        $$robo$init();
        runConstructor(this);
    }
    /**
     * Links cell 0 on first use by passing bootstrap the lookup, the name "__constructor__", the
     * site type (AccessibilityEvent$1)void, the empty body's handle and a trailing 0. A
     * LinkageError raised while linking is stored as well, so every later construction rethrows
     * that same error and never retries the link.
     */
    private static void runConstructor(AccessibilityEvent$1 receiver) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call shape to equal the site type exactly, which is one
        // AccessibilityEvent$1 argument and a void result.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable throwable) {
            // Throwables from the target, checked ones included, leave through Linkage.pass
            // without being wrapped.
            throw Linkage.pass(throwable);
        }
    }
    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1, and the sites in cells 0, 3 and 5
     * share it. failure turns a reflective exception into the matching LinkageError so it can be
     * cached like any other link error.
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
     * Parameter list the bootstrap is looked up with: lookup, name, site type, body handle and an
     * int, returning CallSite. findStatic fails with NoSuchMethodException if the shape differs.
     */
    private static MethodType bootstrapType() {
        final Class<?> _bootstrap_parameters[] = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, _bootstrap_parameters);
    }
    private static MethodType constructorType() {
        final Class<?> _constructor_parameters[] = {AccessibilityEvent$1.class};
        return MethodType.methodType(void.class, _constructor_parameters);
    }
    /**
     * findSpecial with AccessibilityEvent$1 as the special caller gives a non-virtual handle to
     * the private body. Because the receiver is prepended, its type becomes
     * (AccessibilityEvent$1)void, the same shape as constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = Linkage.keep(2, lookup.findSpecial(AccessibilityEvent$1.class, "$$robo$$android_view_accessibility_AccessibilityEvent_1$__constructor__", noArgsType(), AccessibilityEvent$1.class), null);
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
     * Follows the cell 0 pattern for createFromParcel. The site type (AccessibilityEvent$1,
     * Parcel)AccessibilityEvent must match both the target type checked in Linkage.site and the
     * invokeExact call below, cast included.
     */
    private static AccessibilityEvent invokeCreateFromParcel(AccessibilityEvent$1 receiver, Parcel parcel) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (AccessibilityEvent) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, parcel);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodType createFromParcelSiteType() {
        final Class<?> _create_from_parcel_site_parameters[] = {AccessibilityEvent$1.class, Parcel.class};
        return MethodType.methodType(AccessibilityEvent.class, _create_from_parcel_site_parameters);
    }
    /**
     * Cell 4 holds the handle to the createFromParcel body. With the receiver prepended its type
     * is (AccessibilityEvent$1, Parcel)AccessibilityEvent, the same as the site type.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = Linkage.keep(4, lookup.findSpecial(AccessibilityEvent$1.class, "$$robo$$android_view_accessibility_AccessibilityEvent_1$createFromParcel", createFromParcelHandleType(), AccessibilityEvent$1.class), null);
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
        return MethodType.methodType(AccessibilityEvent.class, _create_from_parcel_handle_parameters);
    }
    /**
     * Cell 5 links newArray the same way. The int size is passed as a primitive, and the
     * (AccessibilityEvent[]) cast is needed so invokeExact sees the exact return type.
     */
    private static AccessibilityEvent[] invokeNewArray(AccessibilityEvent$1 receiver, int size) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (AccessibilityEvent[]) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, size);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodType newArraySiteType() {
        final Class<?> _new_array_site_parameters[] = {AccessibilityEvent$1.class, int.class};
        return MethodType.methodType(AccessibilityEvent[].class, _new_array_site_parameters);
    }
    /**
     * Cell 6 holds the handle to the newArray body, typed (AccessibilityEvent$1,
     * int)AccessibilityEvent[] once the receiver is prepended.
     */
    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = Linkage.keep(6, lookup.findSpecial(AccessibilityEvent$1.class, "$$robo$$android_view_accessibility_AccessibilityEvent_1$newArray", newArrayHandleType(), AccessibilityEvent$1.class), null);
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
        return MethodType.methodType(AccessibilityEvent[].class, _new_array_handle_parameters);
    }
    /**
     * Cell 7 is linked through bootstrapInit with only a lookup, a name and a type, and no body
     * handle. Its target takes the instance and returns the Object that $$robo$init stores.
     */
    private static Object invokeInitializing(AccessibilityEvent$1 receiver) {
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
     * Resolves InvokeDynamicSupport.bootstrapInit once into cell 8. It differs from bootstrap in
     * taking three parameters, with no handle and no int.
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
        final Class<?> _initializing_parameters[] = {AccessibilityEvent$1.class};
        return MethodType.methodType(Object.class, _initializing_parameters);
    }
    // Lazily linked values per cell; a failed link keeps its error and rethrows it on every use.
    private static final class Linkage {
        /**
         * Slots 0 to 8 match the indices used above. AtomicReferenceArray lets concurrent first
         * callers agree on a single stored entry per slot.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        /**
         * keep is always given either a value with a null error or a null value with an error, so
         * get returns one or throws the other.
         */
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Stores only into an empty cell and then returns what the cell holds. For example, if two
         * threads link cell 3 at once, both end up invoking the CallSite that was stored first.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        /**
         * Throws the same cached error object on every call.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * info is the bootstrap argument list, and info[2] is the expected site type. For
         * createFromParcel it is (lookup, "createFromParcel", siteType, handle, 0). A non-CallSite
         * result, or a target whose type differs from siteType, is rejected. Other Errors pass
         * through as they are. Any other throwable is wrapped in BootstrapMethodError, itself a
         * LinkageError, so callers catch and cache it.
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
         * Requires a bootstrap with at least two parameters whose first is a Lookup. Its result
         * then goes through an identity handle of type info[2], which converts the value to that
         * class or throws.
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
         * Returns a LinkageError cause directly. Otherwise it maps IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError, chaining the cause,
         * or the exception itself if there is no cause.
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
         * T is inferred as RuntimeException at each call, so any throwable, checked ones included,
         * is rethrown from methods that declare nothing. The RuntimeException return type only
         * lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
