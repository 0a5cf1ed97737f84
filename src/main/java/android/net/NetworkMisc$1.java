/*
 * Supplies the Parcelable.Creator that rebuilds NetworkMisc objects from a Parcel and allocates
 * NetworkMisc arrays, with each public entry routed through Robolectric. The constructor,
 * createFromParcel and newArray each forward to a static invoke helper. That helper obtains a
 * CallSite from InvokeDynamicSupport and calls its target, a handle built from the matching
 * private $$robo$$ method that holds the real body. Linkage keeps bootstrap handles,
 * private-method handles and linked call sites in one shared nine-slot atomic array, so each is
 * resolved at most once per class and then reused, failures included.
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
public class NetworkMisc$1 implements Parcelable.Creator<NetworkMisc>, ShadowedObject {
    /**
     * Holds the constructor's own body, which is empty; it runs only as the target handle that
     * constructorHandle finds and invokeConstructor links.
     */
    private void $$robo$$android_net_NetworkMisc_1$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_net_NetworkMisc_1$__constructor__();
    }

    /**
     * $$robo$init runs first so __robo_data__ is already set before invokeConstructor dispatches
     * the body through its call site.
     */
    NetworkMisc$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Reads a fixed sequence of three ints, each mapped to true when non-zero, then one string, so
     * a writer must emit exactly that order. For ints 1, 0, 7 the result has allowBypass true,
     * explicitlySelected false and acceptUnvalidated true.
     */
    private final NetworkMisc $$robo$$android_net_NetworkMisc_1$createFromParcel(Parcel in) {
        NetworkMisc netMisc = new NetworkMisc();
        netMisc.allowBypass = in.readInt() != 0;
        netMisc.explicitlySelected = in.readInt() != 0;
        netMisc.acceptUnvalidated = in.readInt() != 0;
        netMisc.subscriberId = in.readString();
        return netMisc;
    }

    @Override
    public NetworkMisc createFromParcel(Parcel in) {
        // The body above is not called directly; invokeCreateFromParcel hands this and the parcel
        // to the linked call site, whose target is built from it.
        return invokeCreateFromParcel(this, in);
    }

    private final NetworkMisc[] $$robo$$android_net_NetworkMisc_1$newArray(int size) {
        // A negative size throws NegativeArraySizeException, and zero yields an empty array.
        return new NetworkMisc[size];
    }

    @Override
    public NetworkMisc[] newArray(int size) {
        return invokeNewArray(this, size);
    }

    /**
     * Runs the initializing call site only while __robo_data__ is null, so repeated calls keep the
     * first value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    /**
     * Transient, so Java serialization skips it; only $$robo$init writes it and $$robo$getData
     * reads it.
     */
    public transient Object __robo_data__;

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Each dispatch goes through a Robolectric call site that is linked once and cached.
    private static void invokeConstructor(NetworkMisc$1 self) {
        // Slot 0 caches the constructor call site; null means no thread has linked it yet.
        Linkage linked = Linkage.CELLS.get(0);
        if (linked == null) {
            try {
                // The arguments follow the bootstrap's parameter order: lookup, name, call-site
                // type, target handle and the int 0. link then checks the returned target against
                // the type at index 2.
                linked = Linkage.keep(0, Linkage.link(Linkage.bootstrapHandle(), MethodHandles.lookup(),
                    "__constructor__", MethodType.methodType(void.class, new Class[]{NetworkMisc$1.class}),
                    constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // The error is cached in the slot as well, so each later construction rethrows it
                // instead of linking again.
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable x) {
            // pass rethrows the original throwable unwrapped, whether it is checked or not.
            throw Linkage.pass(x);
        }
    }

    /**
     * Slot 2. findSpecial with NetworkMisc$1 as caller binds the private method without virtual
     * dispatch and prepends the receiver, giving type (NetworkMisc$1)void to match the call site.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.CELLS.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup()
                    .findSpecial(NetworkMisc$1.class, "$$robo$$android_net_NetworkMisc_1$__constructor__",
                        MethodType.methodType(void.class, new Class[]{}), NetworkMisc$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                // failure turns the reflective exception into a LinkageError so it can be stored
                // like any other link error.
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        // Returns the handle, or throws the error cached in the slot.
        return (MethodHandle) linked.get();
    }

    /**
     * Same pattern as invokeConstructor, using slot 3 for the call site and slot 4 for its target.
     */
    private static NetworkMisc invokeCreateFromParcel(NetworkMisc$1 self, Parcel in) {
        Linkage linked = Linkage.CELLS.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.link(Linkage.bootstrapHandle(), MethodHandles.lookup(),
                    "createFromParcel",
                    MethodType.methodType(NetworkMisc.class, new Class[]{NetworkMisc$1.class, Parcel.class}),
                    createFromParcelHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            // The cast sets the symbolic return type that invokeExact checks; without it the type
            // would be Object and the call would throw WrongMethodTypeException.
            return (NetworkMisc) ((CallSite) linked.get()).getTarget().invokeExact(self, in);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

    /**
     * Slot 4; once the receiver is prepended the handle type is (NetworkMisc$1,
     * Parcel)NetworkMisc.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.CELLS.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup()
                    .findSpecial(NetworkMisc$1.class, "$$robo$$android_net_NetworkMisc_1$createFromParcel",
                        MethodType.methodType(NetworkMisc.class, new Class[]{Parcel.class}),
                        NetworkMisc$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static NetworkMisc[] invokeNewArray(NetworkMisc$1 self, int size) {
        // Slots 5 and 6 hold the newArray call site and handle; size stays an unboxed int because
        // the call type declares int.class.
        Linkage linked = Linkage.CELLS.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.link(Linkage.bootstrapHandle(), MethodHandles.lookup(),
                    "newArray",
                    MethodType.methodType(NetworkMisc[].class, new Class[]{NetworkMisc$1.class, int.class}),
                    newArrayHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (NetworkMisc[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.CELLS.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup()
                    .findSpecial(NetworkMisc$1.class, "$$robo$$android_net_NetworkMisc_1$newArray",
                        MethodType.methodType(NetworkMisc[].class, new Class[]{int.class}),
                        NetworkMisc$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 7 uses bootstrapInit, which takes only lookup, name and type, so no target handle is
     * built and link receives three arguments.
     */
    private static Object invokeInitializing(NetworkMisc$1 self) {
        Linkage linked = Linkage.CELLS.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.link(Linkage.bootstrapInitHandle(), MethodHandles.lookup(),
                    "initializing", MethodType.methodType(Object.class, new Class[]{NetworkMisc$1.class})),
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
         * Each entry holds either the resolved value or the error raised while resolving it, never
         * both.
         */
        private Linkage(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        /**
         * compareAndSet installs only into an empty slot, so when threads race the first entry
         * wins and every caller returns it; a loser's own result is dropped.
         */
        private static Linkage keep(int cell, Object v, LinkageError e) {
            CELLS.compareAndSet(cell, null, new Linkage(v, e));
            return CELLS.get(cell);
        }

        /**
         * Rethrowing the cached error on every call makes a failed link permanent for the class.
         */
        private Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * T is inferred as RuntimeException at call sites, so erasure lets a checked Throwable
         * escape without wrapping; the return type only allows callers to write throw pass(x).
         */
        private static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            @SuppressWarnings("unchecked") T te = (T) e;
            throw te;
        }

        private final Object value;
        private final LinkageError error;
        /**
         * Slots 0 to 8 hold, in order: the constructor call site, the bootstrap handle, the
         * constructor target, the createFromParcel call site and target, the newArray call site
         * and target, the initializing call site and the bootstrapInit handle.
         */
        private static final AtomicReferenceArray<Linkage> CELLS = new AtomicReferenceArray<>(9);

        /**
         * Slot 1; InvokeDynamicSupport.bootstrap with type (Lookup, String, MethodType,
         * MethodHandle, int)CallSite, shared by the three method call sites.
         */
        private static MethodHandle bootstrapHandle() {
            Linkage linked = CELLS.get(1);
            if (linked == null) {
                try {
                    linked = keep(1, MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrap",
                            MethodType.methodType(CallSite.class,
                                new Class[]{MethodHandles.Lookup.class, String.class,
                                    MethodType.class, MethodHandle.class, int.class})), null);
                } catch (java.lang.ReflectiveOperationException e) {
                    linked = keep(1, null, failure(e));
                } catch (java.lang.LinkageError e) {
                    linked = keep(1, null, e);
                }
            }
            return (MethodHandle) linked.get();
        }

        /**
         * Slot 8; the three-argument bootstrapInit, used only for the initializing call site.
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
         * invokeWithArguments spreads rest over the bootstrap's parameters. A result that is not a
         * CallSite, or whose target type differs from rest[2], is rejected. Errors pass through
         * and any other throwable is wrapped in BootstrapMethodError.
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
         * Accepts only a bootstrap whose first parameter is a Lookup; its result goes through an
         * identity handle for the class at rest[2], which casts it to that type.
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
         * A wrapped LinkageError is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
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
