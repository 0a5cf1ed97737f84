/*
 * Provides the Parcelable.Creator that turns a Parcel into a NetworkPolicy and allocates
 * NetworkPolicy arrays, sending each public entry through Robolectric. The constructor,
 * createFromParcel and newArray call static invoke helpers. Each helper links a CallSite through
 * InvokeDynamicSupport, targeting a handle on the private $$robo$$ method that carries the actual
 * work. A nested Linkage class stores bootstrap handles, target handles and call sites in nine
 * atomic slots shared by all instances, so each is linked at most once per class, and a failed
 * link stays failed.
 */
package android.net;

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
    "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class,"
        + " adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or"
        + " enhancing a Robolectric Shadow for it")
public class NetworkPolicy$1 implements Parcelable.Creator<NetworkPolicy>, ShadowedObject {
    /**
     * The constructor's own body, which is empty; it is run only through the handle
     * constructorHandle resolves and invokeConstructor links.
     */
    private void $$robo$$android_net_NetworkPolicy_1$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_net_NetworkPolicy_1$__constructor__();
    }

    /**
     * Calls $$robo$init before invokeConstructor, so __robo_data__ is filled before the
     * constructor body is dispatched.
     */
    NetworkPolicy$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Delegates all reading to the NetworkPolicy constructor that takes a Parcel, so the field
     * order is defined there and not here.
     */
    private final NetworkPolicy
    $$robo$$android_net_NetworkPolicy_1$createFromParcel(Parcel in) {
        return new NetworkPolicy(in);
    }

    @Override
    public NetworkPolicy createFromParcel(Parcel in) {
        // Reaches the body above only by way of the call site that invokeCreateFromParcel links.
        return invokeCreateFromParcel(this, in);
    }

    private final NetworkPolicy[]
    $$robo$$android_net_NetworkPolicy_1$newArray(int size) {
        // Zero gives an empty array, and a negative size throws NegativeArraySizeException.
        return new NetworkPolicy[size];
    }

    @Override
    public NetworkPolicy[] newArray(int size) {
        return invokeNewArray(this, size);
    }

    /**
     * Invokes the initializing call site only when __robo_data__ is still null, so the first
     * stored value is kept.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    /**
     * Marked transient, so Java serialization leaves it out; it is set by $$robo$init and returned
     * by $$robo$getData.
     */
    public transient Object __robo_data__;

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Each dispatch goes through a Robolectric call site that is linked once and cached.
    private static void invokeConstructor(NetworkPolicy$1 self) {
        // Slot 0 holds the constructor call site; an empty slot means it has not been linked yet.
        Linkage linked = Linkage.CELLS.get(0);
        if (linked == null) {
            try {
                // link passes lookup, name, call-site type, target handle and the int 0 to the
                // bootstrap in that order, and compares the target's type with the element at
                // index 2.
                linked = Linkage.keep(0, Linkage.link(Linkage.bootstrapHandle(), MethodHandles.lookup(),
                    "__constructor__", MethodType.methodType(void.class, new Class[]{NetworkPolicy$1.class}),
                    constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // A stored error makes every later construction fail the same way without a new
                // linking attempt.
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable x) {
            // Rethrows the original throwable, checked or unchecked, without wrapping it.
            throw Linkage.pass(x);
        }
    }

    /**
     * Slot 2. findSpecial with NetworkPolicy$1 as the special caller binds the private method
     * non-virtually and adds the receiver as first parameter, yielding (NetworkPolicy$1)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.CELLS.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup()
                    .findSpecial(NetworkPolicy$1.class, "$$robo$$android_net_NetworkPolicy_1$__constructor__",
                        MethodType.methodType(void.class, new Class[]{}), NetworkPolicy$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                // Converts the reflective exception into a LinkageError so the slot can hold it.
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        // Either returns the handle or throws the error recorded in the slot.
        return (MethodHandle) linked.get();
    }

    /**
     * Mirrors invokeConstructor with slot 3 for the call site and slot 4 for the target handle.
     */
    private static NetworkPolicy invokeCreateFromParcel(NetworkPolicy$1 self, Parcel in) {
        Linkage linked = Linkage.CELLS.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.link(Linkage.bootstrapHandle(), MethodHandles.lookup(),
                    "createFromParcel",
                    MethodType.methodType(NetworkPolicy.class, new Class[]{NetworkPolicy$1.class, Parcel.class}),
                    createFromParcelHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            // The cast fixes the symbolic return type for invokeExact; with Object there instead,
            // the call would throw WrongMethodTypeException.
            return (NetworkPolicy) ((CallSite) linked.get()).getTarget().invokeExact(self, in);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

    /**
     * Slot 4; with the receiver prepended the handle type is (NetworkPolicy$1,
     * Parcel)NetworkPolicy.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.CELLS.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup()
                    .findSpecial(NetworkPolicy$1.class, "$$robo$$android_net_NetworkPolicy_1$createFromParcel",
                        MethodType.methodType(NetworkPolicy.class, new Class[]{Parcel.class}),
                        NetworkPolicy$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static NetworkPolicy[] invokeNewArray(NetworkPolicy$1 self, int size) {
        // Slots 5 and 6 cache the newArray call site and target; the call type keeps size as a
        // primitive int.
        Linkage linked = Linkage.CELLS.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.link(Linkage.bootstrapHandle(), MethodHandles.lookup(),
                    "newArray",
                    MethodType.methodType(NetworkPolicy[].class, new Class[]{NetworkPolicy$1.class, int.class}),
                    newArrayHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (NetworkPolicy[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.CELLS.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup()
                    .findSpecial(NetworkPolicy$1.class, "$$robo$$android_net_NetworkPolicy_1$newArray",
                        MethodType.methodType(NetworkPolicy[].class, new Class[]{int.class}),
                        NetworkPolicy$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 7 links through bootstrapInit, which takes only lookup, name and type, so no target
     * handle is involved.
     */
    private static Object invokeInitializing(NetworkPolicy$1 self) {
        Linkage linked = Linkage.CELLS.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.link(Linkage.bootstrapInitHandle(), MethodHandles.lookup(),
                    "initializing", MethodType.methodType(Object.class, new Class[]{NetworkPolicy$1.class})),
                    null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

    /**
     * bootstrap linkage and method dispatch caching class
     */
    private static final class Linkage {

        /**
         * Holds either the linked value or the error raised while linking it, never both.
         */
        private Linkage(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        /**
         * compareAndSet fills only an empty slot, so after a race every thread returns the first
         * stored entry and any later result is discarded.
         */
        private static Linkage keep(int cell, Object v, LinkageError e) {
            CELLS.compareAndSet(cell, null, new Linkage(v, e));
            return CELLS.get(cell);
        }

        /**
         * Throwing the stored error each time keeps a failed link failed for the life of the
         * class.
         */
        private Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Because T is inferred as RuntimeException where it is called, erasure lets any checked
         * Throwable through unwrapped; the return type exists only so callers can write throw
         * pass(x).
         */
        private static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            @SuppressWarnings("unchecked") T te = (T) e;
            throw te;
        }

        private final Object value;
        private final LinkageError error;
        /**
         * Slots 0 to 8, in order: the constructor call site, the bootstrap handle, the constructor
         * target, the createFromParcel call site and target, the newArray call site and target,
         * the initializing call site and the bootstrapInit handle.
         */
        private static final AtomicReferenceArray<Linkage> CELLS = new AtomicReferenceArray<>(9);

        /**
         * Slot 1; resolves InvokeDynamicSupport.bootstrap of type (Lookup, String, MethodType,
         * MethodHandle, int)CallSite, used by the three method call sites.
         */
        private static MethodHandle bootstrapHandle() {
            Linkage linked = CELLS.get(1);
            if (linked == null) {
                try {
                    linked = keep(1, MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrap",
                            MethodType.methodType(CallSite.class,
                                new Class[]{MethodHandles.Lookup.class, String.class,
                                    MethodType.class, MethodHandle.class,
                                    int.class})), null);
                } catch (java.lang.ReflectiveOperationException e) {
                    linked = keep(1, null, failure(e));
                } catch (java.lang.LinkageError e) {
                    linked = keep(1, null, e);
                }
            }
            return (MethodHandle) linked.get();
        }

        /**
         * Slot 8; resolves the three-argument bootstrapInit used by the initializing call site.
         */
        private static MethodHandle bootstrapInitHandle() {
            Linkage linked = CELLS.get(8);
            if (linked == null) {
                try {
                    linked = keep(8, MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                            MethodType.methodType(CallSite.class,
                                new Class[]{MethodHandles.Lookup.class, String.class,
                                    MethodType.class})), null);
                } catch (java.lang.ReflectiveOperationException e) {
                    linked = keep(8, null, failure(e));
                } catch (java.lang.LinkageError e) {
                    linked = keep(8, null, e);
                }
            }
            return (MethodHandle) linked.get();
        }

        /**
         * Spreads rest over the bootstrap's parameters, then rejects a result that is not a
         * CallSite or whose target type is not rest[2]. Errors propagate as they are, and other
         * throwables become BootstrapMethodError.
         */
        private static Object link(MethodHandle boot, Object... rest) {
            try {
                Object callSite = boot.invokeWithArguments(rest);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(rest[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup; the value it returns is cast to
         * the class at rest[2] through an identity handle.
         */
        private static Object constant(MethodHandle boot, Object... rest) {
            try {
                if (boot.type().parameterCount() >= 2 &&
                    boot.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object value = boot.invokeWithArguments(rest);
                    return MethodHandles.identity((Class) rest[2]).invoke(value);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        /**
         * Returns a wrapped LinkageError unchanged. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and any other exception becomes
         * IncompatibleClassChangeError. The cause is the inner cause when there is one, else the
         * exception itself; for example, an IllegalAccessException without a cause becomes an
         * IllegalAccessError caused by it.
         */
        private static LinkageError failure(java.lang.ReflectiveOperationException cause) {
            LinkageError f;
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            } else {
                f = new IncompatibleClassChangeError(cause.getMessage());
            }
            if (cause instanceof java.lang.IllegalAccessException) {
                f = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchMethodException) {
                f = new java.lang.NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchFieldException) {
                f = new java.lang.NoSuchFieldError(cause.getMessage());
            }
            f.initCause(cause.getCause() == null ? cause : cause.getCause());
            return f;
        }
    }
}
