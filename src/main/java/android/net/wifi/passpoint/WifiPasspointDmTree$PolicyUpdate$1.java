/*
 * Implements the Parcelable.Creator for WifiPasspointDmTree.PolicyUpdate, but every public entry
 * point, and construction too, runs through a method-handle call site instead of running its body
 * directly. Each site helper links a CallSite once, using a Robolectric InvokeDynamicSupport
 * bootstrap method and a handle to the private method that holds the real body, and then invokes
 * the site's target with exact types. Linked sites, handles and linkage failures are cached in the
 * shared Linkage slot array, with one fixed index per use, so later calls reuse them. The
 * constructor fills __robo_data__ through the initializing site before it dispatches the
 * constructor site.
 */
package android.net.wifi.passpoint;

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
 * Implementing ShadowedObject means the per-instance data object is exposed through
 * $$robo$getData; the annotation steers tests toward the real creator rather than a mock.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiPasspointDmTree$PolicyUpdate$1 implements Parcelable.Creator<WifiPasspointDmTree.PolicyUpdate>,
        ShadowedObject {

    /**
     * Order matters: $$robo$init stores the instance data first, so whatever the constructor
     * site's target does can already see it.
     */
    WifiPasspointDmTree$PolicyUpdate$1() {
        $$robo$init();
        constructorSite(this);
    }

    /**
     * Holds the object returned by the initializing site. Being transient, it is skipped by Java
     * serialization.
     */
    public transient Object __robo_data__;

    /**
     * Real body of createFromParcel, reached only through the handle cached in slot 4. It builds
     * the value with PolicyUpdate's Parcel constructor.
     */
    private final WifiPasspointDmTree.PolicyUpdate $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_PolicyUpdate_1$createFromParcel(Parcel in) {
        return new WifiPasspointDmTree.PolicyUpdate(in);
    }

    /**
     * Real body of newArray, reached through slot 6. A size of 0 gives an empty array; a negative
     * size throws NegativeArraySizeException.
     */
    private final WifiPasspointDmTree.PolicyUpdate[] $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_PolicyUpdate_1$newArray(int size) {
        return new WifiPasspointDmTree.PolicyUpdate[size];
    }

    /**
     * The constructor handle points at the prefixed method below, not at this one, so this is only
     * a forwarding name.
     */
    private void __constructor__() {
        this.$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_PolicyUpdate_1$__constructor__();
    }

    private void $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_PolicyUpdate_1$__constructor__() {
    }

    /**
     * Delegates to the cached call site rather than calling the private body, so whatever target
     * the bootstrap chose decides the result.
     */
    @Override
    public WifiPasspointDmTree.PolicyUpdate createFromParcel(Parcel parcel){
        return createFromParcelSite(this, parcel);
    }

    @Override
    public WifiPasspointDmTree.PolicyUpdate[] newArray(int i){
        return newArraySite(this, i);
    }

    /**
     * Assigns only while the field is null, so repeated calls keep the first value. If the site
     * returns null, a later call tries again.
     */
    protected void $$robo$init(){
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }

    public Object $$robo$getData(){
        return __robo_data__;
    }

    /**
     * Slot 0 caches the linked site. A failed link is cached too, so every later construction
     * rethrows the same LinkageError.
     */
    private static void constructorSite(WifiPasspointDmTree$PolicyUpdate$1 instance) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Passes the bootstrap its lookup, the name "__constructor__", the site type
                // (instance) -> void, the implementation handle and a trailing 0, matching
                // bootstrapType.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linked.get();
            MethodHandle method = callSite.getTarget();
            // invokeExact needs the static argument and return types to equal the site type
            // exactly; here that type is (WifiPasspointDmTree$PolicyUpdate$1) -> void.
            method.invokeExact(instance);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 is shared: the constructor, createFromParcel and newArray sites all bootstrap through
     * this one handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {WifiPasspointDmTree$PolicyUpdate$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // With findSpecial and this class as caller, the handle binds the private method
                // exactly, so nothing overrides the call.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiPasspointDmTree$PolicyUpdate$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_PolicyUpdate_1$__constructor__", constructorImplType(), WifiPasspointDmTree$PolicyUpdate$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern as constructorSite, using slots 3 and 4. The cast below must name PolicyUpdate
     * exactly, or invokeExact throws WrongMethodTypeException.
     */
    private static WifiPasspointDmTree.PolicyUpdate createFromParcelSite(WifiPasspointDmTree$PolicyUpdate$1 instance, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        WifiPasspointDmTree.PolicyUpdate realValue;
        try {
            CallSite callSite = (CallSite) linked.get();
            MethodHandle method = callSite.getTarget();
            realValue = (WifiPasspointDmTree.PolicyUpdate) method.invokeExact(instance, parcel);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
        return realValue;
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = {WifiPasspointDmTree$PolicyUpdate$1.class, Parcel.class};
        return MethodType.methodType(WifiPasspointDmTree.PolicyUpdate.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiPasspointDmTree$PolicyUpdate$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_PolicyUpdate_1$createFromParcel", createFromParcelType(), WifiPasspointDmTree$PolicyUpdate$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(WifiPasspointDmTree.PolicyUpdate.class, parameters);
    }

    /**
     * Uses slots 5 and 6. For i = 3, the target receives (this, 3) and is expected to return a
     * PolicyUpdate[] of that length.
     */
    private static WifiPasspointDmTree.PolicyUpdate[] newArraySite(WifiPasspointDmTree$PolicyUpdate$1 instance, int i) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        WifiPasspointDmTree.PolicyUpdate[] realValue;
        try {
            CallSite callSite = (CallSite) linked.get();
            MethodHandle method = callSite.getTarget();
            realValue = (WifiPasspointDmTree.PolicyUpdate[]) method.invokeExact(instance, i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
        return realValue;
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = {WifiPasspointDmTree$PolicyUpdate$1.class, int.class};
        return MethodType.methodType(WifiPasspointDmTree.PolicyUpdate[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(WifiPasspointDmTree$PolicyUpdate$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_PolicyUpdate_1$newArray", newArrayType(), WifiPasspointDmTree$PolicyUpdate$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(WifiPasspointDmTree.PolicyUpdate[].class, parameters);
    }

    /**
     * Unlike the other sites, this one uses bootstrapInit, which takes only lookup, name and type,
     * so no implementation handle is passed. Its result becomes __robo_data__.
     */
    private static Object initializingSite(WifiPasspointDmTree$PolicyUpdate$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        Object realValue;
        try {
            CallSite callSite = (CallSite) linked.get();
            MethodHandle method = callSite.getTarget();
            realValue = (Object) method.invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
        return realValue;
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {WifiPasspointDmTree$PolicyUpdate$1.class};
        return MethodType.methodType(Object.class, parameters);
    }



    // Caches one linked value or linkage failure per slot; the first stored entry wins.
    private static final class Linkage {

        /**
         * Slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 createFromParcel site, 4
         * its body, 5 newArray site, 6 its body, 7 initializing site, 8 bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // If two threads link at the same time, only the first compareAndSet stores its entry.
            // Both then read back that entry, so every caller sees one result.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the cached error on each call, so a failed link fails the same way every time
         * instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Spreads the arguments into the bootstrap call. A result that is not a CallSite, or whose
         * target type differs, is turned into BootstrapMethodError by the catch below.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object result;
            try {
                result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType requested for the site, because arguments start
                // with lookup, name, type.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return result;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            Class<?> type;
            Object result;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                type = (Class<?>) arguments[2];
                result = MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return result;
        }

        /**
         * Converts reflective lookup failures into the matching linkage error. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that
         * exception, and a cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // Any exception type not matched below, such as a plain ReflectiveOperationException,
            // ends as IncompatibleClassChangeError.
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause((error.getCause() == null) ? error : error.getCause());
            return result;
        }

        /**
         * The unchecked cast to T is erased, so any Throwable, checked ones included, escapes
         * without a throws clause. Its RuntimeException return type lets callers write throw
         * Linkage.pass(...) so flow analysis sees that the branch ends.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
