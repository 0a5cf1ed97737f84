/*
 * Builds WifiPasspointManager.ParcelableString values from a Parcel and allocates arrays of them,
 * but sends every entry point through lazily linked method-handle call sites instead of calling
 * the bodies directly. Construction, createFromParcel and newArray each call a static invoke
 * helper. On first use, that helper asks InvokeDynamicSupport's bootstrap for a CallSite that
 * targets a private body method, then invokes the site's target. Handles, call sites and linkage
 * failures are cached in the shared nine-slot Linkage.cells array, so each slot is stored at most
 * once and later calls reuse it. The constructor runs the init site before the constructor site,
 * so the per-instance data field is set first.
 */
package android.net.wifi.passpoint;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Each instance keeps the object returned by the init call site in __robo_data__ and exposes it
 * through $$robo$getData. The $$robo$$-prefixed private methods hold the real bodies that the call
 * sites target.
 */
@DoNotMock("This class is final. Consider either:\n" +
        "1. Using the real class.\n" +
        "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
        "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiPasspointManager$ParcelableString$1 implements Parcelable.Creator<WifiPasspointManager.ParcelableString>, ShadowedObject { public transient Object __robo_data__; private final WifiPasspointManager.ParcelableString $$robo$$android_net_wifi_passpoint_WifiPasspointManager_ParcelableString_1$createFromParcel(Parcel in) { WifiPasspointManager.ParcelableString ret = new WifiPasspointManager.ParcelableString();
            // Reads exactly one string from the parcel's current position, so nothing beyond that
            // one value is consumed from the parcel.
            ret.string = in.readString();
            return ret;
        } private final WifiPasspointManager.ParcelableString[] $$robo$$android_net_wifi_passpoint_WifiPasspointManager_ParcelableString_1$newArray(int size) {
            // Elements start null, and a negative size throws NegativeArraySizeException.
            return new WifiPasspointManager.ParcelableString[size];
        } private void $$robo$$android_net_wifi_passpoint_WifiPasspointManager_ParcelableString_1$__constructor__() {
        } private void __constructor__() {
                    // Only forwards to the prefixed empty body. The call site built in
                    // invokeConstructor targets that prefixed body directly, not this method.
                    $$robo$$android_net_wifi_passpoint_WifiPasspointManager_ParcelableString_1$__constructor__();
                                        }WifiPasspointManager$ParcelableString$1() {        $$robo$init();
        // Runs after $$robo$init, so __robo_data__ is already set when the constructor site
        // dispatches. The first construction also links slots 0, 1 and 2.
        invokeConstructor(this);        }
    @Override
  public WifiPasspointManager.ParcelableString createFromParcel(Parcel parcel) {
        // Dispatches through slot 3's call site rather than calling the private body, so whatever
        // target the bootstrap chose is what runs.
        return invokeCreateFromParcel(this, parcel);    }
    @Override
  public WifiPasspointManager.ParcelableString[] newArray(int size) {
        return invokeNewArray(this, size);    }protected void $$robo$init() {
        // The null check makes init idempotent: a repeated call keeps the existing data instead of
        // asking the init site again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static final class Linkage {
        /**
         * Slot 0 is the constructor site, 1 the bootstrap handle, 2 the constructor body handle, 3
         * the createFromParcel site, 4 its body handle, 5 the newArray site, 6 its body handle, 7
         * the init site and 8 the init bootstrap handle. Each slot holds either a value or the
         * LinkageError that resolving it produced.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so when two threads race, the first stored
            // Linkage wins and both callers get it back. The loser's value is discarded.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }
        Object get() {
            // A cached failure is rethrown on every access, so a slot that failed to link never
            // retries.
            if (error != null) {
                throw error;
            }
            return value;
        }
        // Runs the bootstrap method and checks that the call site has the requested type.
        static Object bind(
            java.lang.invoke.MethodHandle bsm,
            Object lookup,
            Object name,
            Object type,
            Object... args) {
            try {
                // Arguments are laid out as lookup, name, type, then the extras. For
                // createFromParcel that gives lookup, "createFromParcel", the (self, Parcel) site
                // type, the body handle and 0, matching the five parameters of bootstrapType.
                Object[] arguments = new Object[3 + args.length];
                arguments[0] = lookup;
                arguments[1] = name;
                arguments[2] = type;
                System.arraycopy(args, 0, arguments, 3, args.length);
                Object result = bsm.invokeWithArguments(arguments);
                if (result instanceof java.lang.invoke.CallSite) {
                    java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) result;
                    // Callers use invokeExact, which needs the target type to match exactly, so a
                    // mismatch is rejected once here at link time rather than on each call.
                    if (!callSite.getTarget().type().equals(type)) {
                        throw new java.lang.invoke.WrongMethodTypeException();
                    }
                    return result;
                } else {
                    throw new ClassCastException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Errors pass through unchanged. Everything else, including the
                // WrongMethodTypeException and ClassCastException above, is wrapped in
                // BootstrapMethodError, a LinkageError that the invoke helpers then cache.
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(java.lang.invoke.MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2
                    || bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                Object result = bsm.invokeWithArguments(args);
                return java.lang.invoke.MethodHandles.identity(type).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Rethrows t unchanged. Because T is erased, checked exceptions escape without being
         * declared, and the RuntimeException return type lets callers write throw Linkage.pass(t)
         * to satisfy flow analysis.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is reused as is. Otherwise the result
            // defaults to IncompatibleClassChangeError and is narrowed by exception type. For
            // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                r = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                r = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                r = new NoSuchFieldError(e.getMessage());
            }
            r.initCause(e.getCause() == null ? e : e.getCause());
            return r;
        }
    }

    private static void invokeConstructor(WifiPasspointManager$ParcelableString$1 self) {
        // Reads the slot without locking, where null means not yet linked. A linking error is
        // stored in the slot, so every later construction rethrows the same error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.bind(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) { linked = Linkage.keep(0, null, e); } 
        }
        // invokeExact needs the static argument types to equal the site type (this class) -> void
        // exactly, which is why self is typed as this class.
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Reflective lookup failures are converted by failure, so every cached error is a
                // LinkageError.
                linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) { linked = Linkage.keep(1, null, Linkage.failure(e)); } catch (LinkageError e) { linked = Linkage.keep(1, null, e); } 
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        // Lookup, String and MethodType are the standard leading bootstrap parameters. The
        // trailing MethodHandle and int receive the body handle and the 0 that each bind call
        // passes.
        Class<?>[] bootstrapType = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, bootstrapType);
    }
    private static java.lang.invoke.MethodType constructorType() {
        // The receiver is the only parameter because the site is called with self alone.
        Class<?>[] constructorType = new Class<?>[] {WifiPasspointManager$ParcelableString$1.class};
        return java.lang.invoke.MethodType.methodType(void.class, constructorType);
    }
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller gives a non-virtual handle to the private
                // body, so the site reaches exactly this method.
                linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(WifiPasspointManager$ParcelableString$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointManager_ParcelableString_1$__constructor__", noArgType(), WifiPasspointManager$ParcelableString$1.class), null);
            } catch (ReflectiveOperationException e) { linked = Linkage.keep(2, null, Linkage.failure(e)); } catch (LinkageError e) { linked = Linkage.keep(2, null, e); } 
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType noArgType() {
        // Describes the body without its receiver, because findSpecial prepends the receiver type
        // to the handle it returns.
        Class<?>[] noArgType = new Class<?>[] {};
        return java.lang.invoke.MethodType.methodType(void.class, noArgType);
    }

    private static WifiPasspointManager.ParcelableString invokeCreateFromParcel(WifiPasspointManager$ParcelableString$1 self, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.bind(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError e) { linked = Linkage.keep(3, null, e); } 
        }
        try {
            // The cast is required: invokeExact takes its return type from the call expression,
            // and it must be ParcelableString to match the site type.
            return (WifiPasspointManager.ParcelableString) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self, parcel);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static java.lang.invoke.MethodType createFromParcelSiteType() {
        // Includes the receiver, while createFromParcelType below omits it because findSpecial
        // adds it.
        Class<?>[] createFromParcelSiteType = new Class<?>[] {WifiPasspointManager$ParcelableString$1.class, Parcel.class};
        return java.lang.invoke.MethodType.methodType(WifiPasspointManager.ParcelableString.class, createFromParcelSiteType);
    }
    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(WifiPasspointManager$ParcelableString$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointManager_ParcelableString_1$createFromParcel", createFromParcelType(), WifiPasspointManager$ParcelableString$1.class), null);
            } catch (ReflectiveOperationException e) { linked = Linkage.keep(4, null, Linkage.failure(e)); } catch (LinkageError e) { linked = Linkage.keep(4, null, e); } 
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType createFromParcelType() {
        Class<?>[] createFromParcelType = new Class<?>[] {Parcel.class};
        return java.lang.invoke.MethodType.methodType(WifiPasspointManager.ParcelableString.class, createFromParcelType);
    }

    private static WifiPasspointManager.ParcelableString[] invokeNewArray(WifiPasspointManager$ParcelableString$1 self, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.bind(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError e) { linked = Linkage.keep(5, null, e); } 
        }
        try {
            // A negative size reaches the body unchanged and fails there.
            return (WifiPasspointManager.ParcelableString[]) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self, size);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static java.lang.invoke.MethodType newArraySiteType() {
        Class<?>[] newArraySiteType = new Class<?>[] {WifiPasspointManager$ParcelableString$1.class, int.class};
        return java.lang.invoke.MethodType.methodType(WifiPasspointManager.ParcelableString[].class, newArraySiteType);
    }
    private static java.lang.invoke.MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(WifiPasspointManager$ParcelableString$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointManager_ParcelableString_1$newArray", newArrayType(), WifiPasspointManager$ParcelableString$1.class), null);
            } catch (ReflectiveOperationException e) { linked = Linkage.keep(6, null, Linkage.failure(e)); } catch (LinkageError e) { linked = Linkage.keep(6, null, e); } 
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType newArrayType() {
        Class<?>[] newArrayType = new Class<?>[] {int.class};
        return java.lang.invoke.MethodType.methodType(WifiPasspointManager.ParcelableString[].class, newArrayType);
    }

    private static Object invokeInit(WifiPasspointManager$ParcelableString$1 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // The init bootstrap takes only lookup, name and type, so no extra arguments are
                // passed, unlike the other three sites.
                linked = Linkage.keep(7, Linkage.bind(initHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) { linked = Linkage.keep(7, null, e); } 
        }
        try {
            // Whatever the init site returns becomes the instance's data. The Object cast keeps
            // the invokeExact return type equal to initType.
            return (Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static java.lang.invoke.MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                // Resolves bootstrapInit rather than bootstrap, with the three-parameter type
                // built below, and caches it in the last slot.
                linked = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) { linked = Linkage.keep(8, null, Linkage.failure(e)); } catch (LinkageError e) { linked = Linkage.keep(8, null, e); } 
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType bootstrapInitType() {
        Class<?>[] bootstrapInitType = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, bootstrapInitType);
    }
    private static java.lang.invoke.MethodType initType() {
        Class<?>[] initType = new Class<?>[] {WifiPasspointManager$ParcelableString$1.class};
        // The site takes the instance and returns the data object that $$robo$init stores in
        // __robo_data__.
        return java.lang.invoke.MethodType.methodType(Object.class, initType);
    }
}
