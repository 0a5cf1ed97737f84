/*
 * Acts as the Parcelable.Creator for WifiPasspointDmTree.NetworkID under Robolectric:
 * createFromParcel builds a NetworkID from a Parcel and newArray allocates a typed array, but each
 * public entry point goes through a dynamically linked CallSite instead of running its body
 * directly. The private $$robo$$ methods hold the real bodies. Handles to them are passed, with
 * the call name and expected MethodType, to InvokeDynamicSupport.bootstrap, which returns the
 * CallSite whose target is invoked. Each handle and call site is linked lazily on first use and
 * stored in the static Linkage.cells array, so later calls from any instance or thread reuse it,
 * and a linking failure is stored and rethrown on every later call. The constructor fills
 * __robo_data__ through the initializing call site before dispatching the constructor body.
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
 * The Error Prone DoNotMock annotation steers tests away from mocking this type; its message lists
 * the alternatives.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiPasspointDmTree$NetworkID$1 implements Parcelable.Creator<WifiPasspointDmTree.NetworkID>, ShadowedObject {
    /**
     * Per-instance data returned by the initializing call site and exposed through $$robo$getData
     * for ShadowedObject; transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * The real constructor body, which is empty; the handle stored in cell 2 points here.
     */
    private void $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_NetworkID_1$__constructor__() {
    }

    /**
     * The real newArray body; a negative size throws NegativeArraySizeException here, after
     * dispatch.
     */
    private final WifiPasspointDmTree.NetworkID[] $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_NetworkID_1$newArray(int size) {
        return new WifiPasspointDmTree.NetworkID[size];
    }

    private final WifiPasspointDmTree.NetworkID $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_NetworkID_1$createFromParcel(Parcel in) {
        return new WifiPasspointDmTree.NetworkID(in);
    }

    private void __constructor__() {
        $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_NetworkID_1$__constructor__();
    }

    /**
     * Order matters: $$robo$init runs first, so __robo_data__ is already set when the constructor
     * call site is invoked.
     */
    WifiPasspointDmTree$NetworkID$1() {
        $$robo$init();
        callConstructor(this);
    }

    @Override // android.os.Parcelable.Creator
    public WifiPasspointDmTree.NetworkID createFromParcel(Parcel in) {
        return callCreateFromParcel(this, in);
    }

    @Override // android.os.Parcelable.Creator
    public WifiPasspointDmTree.NetworkID[] newArray(int size) {
        return callNewArray(this, size);
    }

    /**
     * Sets __robo_data__ only while it is null, so a second call leaves the existing data in
     * place.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void callConstructor(WifiPasspointDmTree$NetworkID$1 source) {
        // Cell 0 caches the constructor call site; cells 1 to 8 hold the other handles and sites,
        // matching the array size of 9.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If bootstrapHandle or constructorHandle throws a LinkageError cached in its own
                // cell, the error is caught here and cached in cell 0 as well.
                linked = Linkage.keep(0, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (LinkageError) null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(source);
        } catch (Throwable th) {
            // Linkage.pass rethrows the original Throwable unwrapped; the throw keyword only
            // satisfies the compiler.
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up the static InvokeDynamicSupport.bootstrap with the five-parameter type
                // from bootstrapType; a lookup failure is turned into a LinkageError by
                // Linkage.failure.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The parameters are the lookup, call name, call type, target handle and an int, the order
        // used by every linkCallSite call that uses this handle.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {WifiPasspointDmTree$NetworkID$1.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial on this class binds the private method without virtual dispatch and
                // prepends the receiver, so the handle type becomes (NetworkID$1)void, matching
                // constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiPasspointDmTree$NetworkID$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_NetworkID_1$__constructor__", voidNoArgsType(), WifiPasspointDmTree$NetworkID$1.class), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType voidNoArgsType() {
        Class<?>[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static WifiPasspointDmTree.NetworkID callCreateFromParcel(WifiPasspointDmTree$NetworkID$1 source, Parcel in) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // The arguments after the bootstrap handle become args[0..4]; args[2], the site
                // type, is what linkCallSite compares with the target's type.
                linked = Linkage.keep(3, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), (LinkageError) null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            // The cast to NetworkID is needed so the call's static type matches
            // createFromParcelSiteType for invokeExact.
            return (WifiPasspointDmTree.NetworkID) ((CallSite) linked.get()).getTarget().invokeExact(source, in);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = {WifiPasspointDmTree$NetworkID$1.class, Parcel.class};
        return MethodType.methodType(WifiPasspointDmTree.NetworkID.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // The handle type (Parcel)NetworkID gains the receiver, giving (NetworkID$1,
                // Parcel)NetworkID, the same as createFromParcelSiteType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiPasspointDmTree$NetworkID$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_NetworkID_1$createFromParcel", createFromParcelHandleType(), WifiPasspointDmTree$NetworkID$1.class), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelHandleType() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(WifiPasspointDmTree.NetworkID.class, parameters);
    }

    private static WifiPasspointDmTree.NetworkID[] callNewArray(WifiPasspointDmTree$NetworkID$1 source, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), (LinkageError) null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            // The int size and the array cast make the invocation type (NetworkID$1,
            // int)NetworkID[], matching newArraySiteType exactly.
            return (WifiPasspointDmTree.NetworkID[]) ((CallSite) linked.get()).getTarget().invokeExact(source, size);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = {WifiPasspointDmTree$NetworkID$1.class, Integer.TYPE};
        return MethodType.methodType(WifiPasspointDmTree.NetworkID[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(WifiPasspointDmTree$NetworkID$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_NetworkID_1$newArray", newArrayHandleType(), WifiPasspointDmTree$NetworkID$1.class), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayHandleType() {
        Class<?>[] parameters = {Integer.TYPE};
        return MethodType.methodType(WifiPasspointDmTree.NetworkID[].class, parameters);
    }

    private static Object callInitializing(WifiPasspointDmTree$NetworkID$1 source) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // Uses the three-argument bootstrapInit, so no target handle or int is passed;
                // args[2] is still the site type that is checked.
                linked = Linkage.keep(7, Linkage.linkCallSite(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), (LinkageError) null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(source);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {WifiPasspointDmTree$NetworkID$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or method handle, or the error that linking it raised.
    private static final class Linkage {
        /**
         * Shared across all instances; each slot is written at most once, by compareAndSet in
         * keep.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        /**
         * Non-null only when linking failed; get rethrows it instead of returning value.
         */
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills the slot only if it is still empty, and the stored entry is reread,
         * so threads racing to link all get the first stored result and their own result is
         * dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            LinkageError error = this.error;
            if (error != null) {
                throw error;
            }
            return this.value;
        }

        static Object linkCallSite(MethodHandle bootstrap, Object... args) {
            try {
                // Any Error from the bootstrap, including a LinkageError, is rethrown unchanged;
                // other Throwables, such as the ClassCastException or WrongMethodTypeException
                // thrown below, become a BootstrapMethodError.
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A bootstrap that returns a site of another type fails here at link time, not
                // later at invokeExact.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error exception) {
                throw exception;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first; args[2] is taken
         * as a Class, and passing the result through that class's identity handle casts it, so a
         * mismatched value throws ClassCastException, wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> caller = (Class<?>) args[2];
                return MethodHandles.identity(caller).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error exception) {
                throw exception;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError error;
            // A cause that is already a LinkageError is returned as it is, without wrapping.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // IncompatibleClassChangeError is the fallback; for example, a NoSuchMethodException
            // with no cause falls through to NoSuchMethodError carrying the same message.
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            } else {
                LinkageError error2 = new IncompatibleClassChangeError(exception.getMessage());
                error = error2;
            }
            if (exception instanceof NoSuchMethodException) {
                LinkageError error3 = new NoSuchMethodError(exception.getMessage());
                error = error3;
            }
            if (exception instanceof NoSuchFieldException) {
                LinkageError error4 = new NoSuchFieldError(exception.getMessage());
                error = error4;
            }
            // The cause is the exception's own cause when present, otherwise the exception itself,
            // so the reflective failure stays visible in the trace.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call site and the cast is erased, so checked
         * exceptions from invokeExact reach the caller without being declared or wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
