/*
 * Parcelable.Creator for Network: createFromParcel reads a single int network id and builds a
 * Network from it, and newArray allocates a Network array of the given size. The constructor, both
 * creator methods and $$robo$init each forward to a static bind method. That method links a
 * CallSite once through InvokeDynamicSupport, passing the handle of the private $$robo$$ method,
 * and then invokes its target. Call sites, handles and linkage errors are cached in the nine slots
 * of Linkage.cells shared by every instance, and each slot is filled once even when threads race.
 */
package android.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone annotation telling test writers not to mock this type; its message lists the
 * alternatives.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Network$2 implements Parcelable.Creator<Network>, ShadowedObject {

    /**
     * Empty body, but construction still goes through the slot 0 call site in bindConstructor.
     */
    private void $$robo$$android_net_Network_2$__constructor__() {

    }

    /**
     * Consumes exactly one int from the parcel's current position; a parcel holding 100 there
     * yields new Network(100).
     */
    private final Network $$robo$$android_net_Network_2$createFromParcel(Parcel in) {
        int netId = in.readInt();
        return new Network(netId);
    }

    /**
     * Array slots start null, and a negative size makes the allocation throw
     * NegativeArraySizeException.
     */
    private final Network[] $$robo$$android_net_Network_2$newArray(int size) {
        return new Network[size];
    }

    private void __constructor__() { $$robo$$android_net_Network_2$__constructor__(); }

    /**
     * $$robo$init runs before bindConstructor, so __robo_data__ is set before the constructor call
     * site is reached.
     */
    Network$2() {
        $$robo$init();
        bindConstructor(this);
    }

    /**
     * Forwards through bindCreateFromParcel to the call site of type (Network$2, Parcel)Network.
     */
    @Override
    public Network createFromParcel(android.os.Parcel in) { return bindCreateFromParcel(this, in); }

    /**
     * Forwards through bindNewArray to the call site of type (Network$2, int)Network[].
     */
    @Override
    public Network[] newArray(int size) { return bindNewArray(this, size); }

    /**
     * Per-slot record of a linked value or of the LinkageError from linking it. get rethrows a
     * stored error, so a failed link fails the same way on every later call.
     */
    private static final class Linkage {
        /**
         * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * createFromParcel site, 4 its body handle, 5 newArray site, 6 its body handle, 7 init
         * site, 8 init bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored Linkage. A racing thread's candidate is discarded
         * and that thread reads back the winner, so all callers share one entry per slot.
         */
        static Linkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new Linkage(value, error));
            return (Linkage) cells.get(id);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Rejects a bootstrap result that is not a CallSite, or whose target type differs from
         * args[2], the requested site type; for newArray that type is (Network$2, int)Network[].
         * Errors propagate unchanged, and other throwables become BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError of the matching kind, or returns its
         * cause if that already is one. Kinds with no match become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError candidate = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                candidate = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                candidate = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                candidate = new NoSuchFieldError(reflective.getMessage());
            }
            // Chains the underlying cause if present, otherwise the reflective exception, so the
            // trace keeps the lookup failure.
            candidate.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return candidate;
        }

        /**
         * Throws its argument as it is, checked or not; it is declared to return RuntimeException
         * only so callers can write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Caches the InvokeDynamicSupport.bootstrap handle in slot 1; it serves the constructor,
     * createFromParcel and newArray sites.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Object cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                cached = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflective) {
                cached = Linkage.keep(1, null, Linkage.failure(reflective));
            } catch (LinkageError error) {
                cached = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) ((Linkage) cached).get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Five parameters, matching what site receives: lookup, name, site type, body handle and
        // 0.
        Class<?>[] ptypes = new Class[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, ptypes);
    }

    private static java.lang.invoke.MethodType constructorType() {
        Class<?>[] ptypes = new Class[] {Network$2.class};
        return java.lang.invoke.MethodType.methodType(void.class, ptypes);
    }

    /**
     * Links slot 0 using constructorHandle, whose (Network$2)void type after findSpecial matches
     * constructorType, then invokes the target with self.
     */
    private static void bindConstructor(Network$2 self) {
        Object cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                cached = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(0, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite)((Linkage) cached).get()).getTarget().invokeExact(self);
        } catch (Throwable throwable) {
            // The throwable leaves unwrapped, whatever its type.
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        Object cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                // findSpecial, with Network$2 as the caller, binds the private no-argument body
                // directly and adds the receiver, turning ()void into (Network$2)void.
                cached = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(Network$2.class, "$$robo$$android_net_Network_2$__constructor__", constructorHandleType(), Network$2.class), null);
            } catch (ReflectiveOperationException reflective) {
                cached = Linkage.keep(2, null, Linkage.failure(reflective));
            } catch (LinkageError error) {
                cached = Linkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) ((Linkage) cached).get();
    }

    private static java.lang.invoke.MethodType constructorHandleType() {
        Class<?>[] ptypes = new Class[] {};
        return java.lang.invoke.MethodType.methodType(void.class, ptypes);
    }

    /**
     * Links slot 3 on the first call from the slot 4 handle, then returns the target's Network for
     * (self, in).
     */
    private static Network bindCreateFromParcel(Network$2 self, android.os.Parcel in) {
        Object cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                cached = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(3, null, error);
            }
        }
        try {
            return ((Network)((java.lang.invoke.CallSite)((Linkage) cached).get()).getTarget().invokeExact(self, in));
        } catch (Throwable throwable) {
            throw (RuntimeException) Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelSiteType() {
        Class<?>[] ptypes = new Class[] {Network$2.class, Parcel.class};
        return java.lang.invoke.MethodType.methodType(Network.class, ptypes);
    }

    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        Object cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                // The body handle's (Parcel)Network becomes (Network$2, Parcel)Network, which site
                // checks against createFromParcelSiteType.
                cached = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(Network$2.class, "$$robo$$android_net_Network_2$createFromParcel", createFromParcelHandleType(), Network$2.class), null);
            } catch (ReflectiveOperationException reflective) {
                cached = Linkage.keep(4, null, Linkage.failure(reflective));
            } catch (LinkageError error) {
                cached = Linkage.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) ((Linkage) cached).get();
    }

    private static java.lang.invoke.MethodType createFromParcelHandleType() {
        Class<?>[] ptypes = new Class[] {Parcel.class};
        return java.lang.invoke.MethodType.methodType(Network.class, ptypes);
    }

    /**
     * Links slot 5 from the slot 6 handle; size goes to the target as it is, with no range check
     * here.
     */
    private static Network[] bindNewArray(Network$2 self, int size) {
        Object cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                cached = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((Network[])((java.lang.invoke.CallSite)((Linkage) cached).get()).getTarget().invokeExact(self, size));
        } catch (Throwable throwable) {
            throw (RuntimeException) Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType newArraySiteType() {
        Class<?>[] ptypes = new Class[] {Network$2.class, int.class};
        return java.lang.invoke.MethodType.methodType(Network[].class, ptypes);
    }

    private static java.lang.invoke.MethodHandle newArrayHandle() {
        Object cached = Linkage.cells.get(6);
        if (cached == null) {
            try {
                cached = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(Network$2.class, "$$robo$$android_net_Network_2$newArray", newArrayHandleType(), Network$2.class), null);
            } catch (ReflectiveOperationException reflective) {
                cached = Linkage.keep(6, null, Linkage.failure(reflective));
            } catch (LinkageError error) {
                cached = Linkage.keep(6, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) ((Linkage) cached).get();
    }

    private static java.lang.invoke.MethodType newArrayHandleType() {
        Class<?>[] ptypes = new Class[] {int.class};
        return java.lang.invoke.MethodType.methodType(Network[].class, ptypes);
    }

    /**
     * Exposes the per-instance value set by $$robo$init, or null before that has run.
     */
    public Object $$robo$getData() { return __robo_data__; }

    /**
     * Filled once by bindInit; transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * The null check means repeated calls keep the first value.
     */
    protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = bindInit(this); } }

    /**
     * Uses the slot 8 bootstrapInit handle rather than bootstrap. It passes only the lookup, the
     * name "initializing" and the (Network$2)Object site type, then returns the target's value for
     * self.
     */
    private static Object bindInit(Network$2 self) {
        Object cached = Linkage.cells.get(7);
        if (cached == null) {
            try {
                cached = Linkage.keep(7, Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object)((java.lang.invoke.CallSite)((Linkage) cached).get()).getTarget().invokeExact(self);
        } catch (Throwable throwable) {
            throw (RuntimeException) Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Object cached = Linkage.cells.get(8);
        if (cached == null) {
            try {
                // Slot 8 caches InvokeDynamicSupport.bootstrapInit, whose type from
                // initBootstrapType takes no body handle and no int.
                cached = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException reflective) {
                cached = Linkage.keep(8, null, Linkage.failure(reflective));
            } catch (LinkageError error) {
                cached = Linkage.keep(8, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) ((Linkage) cached).get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        Class<?>[] ptypes = new Class[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, ptypes);
    }

    private static java.lang.invoke.MethodType initSiteType() {
        Class<?>[] ptypes = new Class[] {Network$2.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, ptypes);
    }
}
