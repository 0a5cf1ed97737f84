/*
 * A Runnable that, when run, tells a RemoteConnection.Callback that the stored connection's
 * capabilities changed, passing the stored capability bits. Under Robolectric, the four-argument
 * constructor and run do not execute their bodies directly. Each goes through a CallSite built
 * once by InvokeDynamicSupport.bootstrap, which receives the private $$robo$$ method as its
 * default handle. $$robo$init fills __robo_data__ through a separate call site built by
 * bootstrapInit. The nested Linkage keeps seven slots shared by every instance: 0 constructor
 * site, 1 bootstrap handle, 2 constructor body, 3 run site, 4 run body, 5 initializing site, 6
 * bootstrapInit handle.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConnection$4 implements Runnable, ShadowedObject {
    @Override
    public void run() {
        // Dispatches through the run call site in slot 3, so the callback is reached only if that
        // site's target leads to the $$robo$$ run body.
        invokeRun(this);
    }

    /**
     * Receiver of the notification; if it is null when run reaches its body, that call throws
     * NullPointerException.
     */
    RemoteConnection.Callback callback;
    /**
     * Connection handed to the callback as the first argument.
     */
    RemoteConnection connection;
    /**
     * Enclosing RemoteConnection, taken from the first constructor argument.
     */
    RemoteConnection outer;
    /**
     * Capability bits delivered unchanged to the callback.
     */
    int connectionCapabilities;

    /**
     * Leaves callback and both connections null and connectionCapabilities at 0, and only sets up
     * __robo_data__.
     */
    public RemoteConnection$4() {
        $$robo$init();
    }

    /**
     * Forwards its arguments unchanged to the empty $$robo$$ constructor body.
     */
    private void __constructor__(RemoteConnection remoteConnection, RemoteConnection.Callback callback, RemoteConnection remoteConnection2, int i) {
        $$robo$$android_telecom_RemoteConnection_4$__constructor__(remoteConnection, callback, remoteConnection2, i);
    }

    /**
     * Fields are assigned before $$robo$init and before the call-site dispatch, so whatever the
     * constructor call site runs already sees them set.
     */
    RemoteConnection$4(RemoteConnection remoteConnection, RemoteConnection.Callback callback, RemoteConnection remoteConnection2, int i) {
        outer = remoteConnection;
        this.callback = callback;
        connection = remoteConnection2;
        connectionCapabilities = i;
        $$robo$init();
        invokeConstructor(this, remoteConnection, callback, remoteConnection2, connectionCapabilities);
    }

    /**
     * Empty default body; constructorHandle binds slot 2 to this method, and it is passed to the
     * bootstrap as the default target.
     */
    private void $$robo$$android_telecom_RemoteConnection_4$__constructor__(RemoteConnection remoteConnection, RemoteConnection.Callback callback, RemoteConnection remoteConnection2, int i) {
    }

    /**
     * Default run body, bound into slot 4 by runHandle.
     */
    private final void $$robo$$android_telecom_RemoteConnection_4$run() {
        callback.onConnectionCapabilitiesChanged(connection, connectionCapabilities);
    }

    /**
     * Per-instance value returned by the initializing call site; transient, so Java serialization
     * skips it.
     */
    public transient Object __robo_data__;

    protected void $$robo$init() {
        // Initializes at most once per instance; if the initializing target returned null, a later
        // call would try again.
        if (__robo_data__ != null) return;
        __robo_data__ = invokeInitializing(this);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use this links slot 0 and reuses it afterwards. A LinkageError thrown while linking
     * is stored, so every later construction rethrows that same error without relinking.
     * invokeExact needs the static types here (RemoteConnection$4, RemoteConnection, Callback,
     * RemoteConnection, int) to equal constructorType exactly.
     */
    private static void invokeConstructor(RemoteConnection$4 invokeInstance, RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection render, int vec) {
        try {
            Linkage callSite = Linkage.cells.get(0);

            if (callSite == null) {
                try {
                    // The bootstrap receives the lookup, the name "__constructor__", the expected
                    // site type, the default body handle and 0.
                    callSite = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
                } catch (LinkageError linkageError) {
                    callSite = Linkage.keep(0, null, linkageError);
                }
            }

            ((CallSite) callSite.get()).getTarget().invokeExact(invokeInstance, outer, callback, render, vec);
        } catch (Throwable throwable) {
            // pass rethrows the throwable as it is, checked or not, so errors from the target
            // reach the caller unwrapped.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into slot 1; a reflective failure is turned
     * into the matching LinkageError and stored instead of the handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException findStatic) {
                linkage = Linkage.keep(1, null, Linkage.failure(findStatic));
            } catch (LinkageError linkageError2) {
                linkage = Linkage.keep(1, null, linkageError2);
            }
        }
        // Returns the cached handle, or throws the stored error on this and every later call.
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        MethodType renderType;

        Class<?> lookupClass = MethodHandles.Lookup.class;
        Class<?> stringClass = String.class;

        // Matches the five arguments that site passes: lookup, name, site type, default handle,
        // int; the result must be a CallSite.
        renderType = MethodType.methodType(CallSite.class, lookupClass, stringClass, MethodType.class, MethodHandle.class, Integer.TYPE);
        return renderType;
    }

    private static MethodType constructorType() {
        MethodType resultClear;

        Class<?> ownerClass = RemoteConnection$4.class;
        Class<?> connectionClass = RemoteConnection.class;

        // The receiver comes first, then the four constructor arguments, returning void; site
        // compares the bootstrap's target type against this type.
        resultClear = MethodType.methodType(Void.TYPE, ownerClass, connectionClass, RemoteConnection.Callback.class, RemoteConnection.class, Integer.TYPE);
        return resultClear;
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // Using findSpecial with this class as caller binds the private body directly. It
                // prepends the receiver to constructorTargetType, which makes the handle's type
                // equal constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteConnection$4.class, "$$robo$$android_telecom_RemoteConnection_4$__constructor__", constructorTargetType(), RemoteConnection$4.class), null);
            } catch (ReflectiveOperationException cropin) {
                linkage = Linkage.keep(2, null, Linkage.failure(cropin));
            } catch (LinkageError linkageError3) {
                linkage = Linkage.keep(2, null, linkageError3);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorTargetType() {
        MethodType pullRes;

        Class<?> returnClass = Void.TYPE;
        Class<?> connectionClass = RemoteConnection.class;
        Class<?> callbackClass = RemoteConnection.Callback.class;
        Class<?> otherConnectionClass = RemoteConnection.class;

        // Uses the body's own parameter list without the receiver: connection, callback,
        // connection, int.
        pullRes = MethodType.methodType(returnClass, connectionClass, callbackClass, otherConnectionClass, Integer.TYPE);
        return pullRes;
    }

    /**
     * Same lazy link-then-invoke pattern as invokeConstructor, using slot 3 with the name "run".
     */
    private static void invokeRun(RemoteConnection$4 partialBlend) {
        try {
            Linkage execLinkage = Linkage.cells.get(3);

            if (execLinkage == null) {
                try {
                    execLinkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
                } catch (LinkageError layerShift) {
                    execLinkage = Linkage.keep(3, null, layerShift);
                }
            }

            ((CallSite) execLinkage.get()).getTarget().invokeExact(partialBlend);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType runType() {
        MethodType nxtPatchStreamTerminated;

        // The only argument is the receiver, matching invokeExact(partialBlend).
        nxtPatchStreamTerminated = MethodType.methodType(Void.TYPE, RemoteConnection$4.class);
        return nxtPatchStreamTerminated;
    }

    private static MethodHandle runHandle() {
        Linkage pullLinkage = Linkage.cells.get(4);
        if (pullLinkage == null) {
            try {
                // Binds the private run body; the prepended receiver gives it runType.
                pullLinkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteConnection$4.class, "$$robo$$android_telecom_RemoteConnection_4$run", runTargetType(), RemoteConnection$4.class), null);
            } catch (ReflectiveOperationException transformReg) {
                pullLinkage = Linkage.keep(4, null, Linkage.failure(transformReg));
            } catch (LinkageError linkageError5) {
                pullLinkage = Linkage.keep(4, null, linkageError5);
            }
        }
        return (MethodHandle) pullLinkage.get();
    }

    private static MethodType runTargetType() {
        MethodType itemKey;

        Class<?> returnClass = Void.TYPE;

        // Takes no arguments and returns void; the receiver is added by findSpecial.
        itemKey = MethodType.methodType(returnClass);
        return itemKey;
    }

    /**
     * Links slot 5 with only lookup, name and type, with no default handle or int. The value
     * returned becomes __robo_data__.
     */
    private static Object invokeInitializing(RemoteConnection$4 pos) {
        try {
            Linkage linkage = Linkage.cells.get(5);

            if (linkage == null) {
                try {
                    linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
                } catch (LinkageError linkageError5) {
                    linkage = Linkage.keep(5, null, linkageError5);
                }
            }

            // The declared return type Object must match initializingType for invokeExact to
            // accept the call.
            return ((CallSite) linkage.get()).getTarget().invokeExact(pos);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // Resolves InvokeDynamicSupport.bootstrapInit once into slot 6, handling failures
                // the same way as bootstrapHandle.
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException findStatic) {
                linkage = Linkage.keep(6, null, Linkage.failure(findStatic));
            } catch (LinkageError linkageError7) {
                linkage = Linkage.keep(6, null, linkageError7);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        MethodType topMethodName;

        Class<?> lookupClass = MethodHandles.Lookup.class;
        Class<?> stringClass = String.class;

        // Three bootstrap parameters, matching the three arguments passed for the initializing
        // site.
        topMethodName = MethodType.methodType(CallSite.class, lookupClass, stringClass, MethodType.class);
        return topMethodName;
    }

    private static MethodType initializingType() {
        Class<?> ownerClass;
        MethodType resultPost;

        Class<?> returnClass = Object.class;
        ownerClass = RemoteConnection$4.class;
        // Takes the instance and returns Object.
        resultPost = MethodType.methodType(returnClass, ownerClass);
        return resultPost;
    }

    // Caches linked call sites and method handles per slot, remembering link failures.
    private static final class Linkage {

        /**
         * One slot per index 0–6, static and therefore shared by all instances; an empty slot
         * means not yet linked.
         */
        final static AtomicReferenceArray<Linkage> cells;

        static {
            cells = new AtomicReferenceArray<>(7);
        }

        /**
         * Linked CallSite or MethodHandle; null when error is set.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            value = object;
            error = linkageError;
        }

        static Linkage keep(int cellCtx, Object sideEffect, LinkageError detector) {
            // compareAndSet installs an entry only into an empty slot. If two threads link slot 3
            // at once, both build an entry, the first one stored wins, and both return that
            // winner, so a slot never changes once set.
            cells.compareAndSet(cellCtx, null, new Linkage(sideEffect, detector));
            return cells.get(cellCtx);
        }

        /**
         * Either yields the value or throws the recorded error, so a failed link fails in the same
         * way each time.
         */
        Object get() {
            if (error == null) {
                return value;
            }

            throw error;
        }

        /**
         * Calls the bootstrap with the given arguments, where objects[2] is the expected
         * MethodType. For run the arguments are lookup, "run", runType, runHandle, 0, so the
         * site's target type must equal runType.
         */
        static Object site(MethodHandle methodHandle, Object... objects) {
            try {
                Object ptEntry = methodHandle.invokeWithArguments(objects);

                if (!(ptEntry instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) ptEntry).getTarget().type().equals(objects[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return ptEntry;
                }
            } catch (Error fetched) {
                // Errors pass through unchanged. Any other throwable, including the
                // ClassCastException and WrongMethodTypeException thrown above, becomes a
                // BootstrapMethodError, a LinkageError that callers store.
                throw fetched;
            } catch (Throwable updateVidState) {
                throw new BootstrapMethodError(updateVidState);
            }
        }

        static Object constant(MethodHandle objType, Object... str) {
            try {
                if (objType.type().parameterCount() >= 2 && objType.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) str[2]).invoke(objType.invokeWithArguments(str));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error pulled) {
                throw pulled;
            } catch (Throwable postTr) {
                throw new BootstrapMethodError(postTr);
            }
        }

        /**
         * Maps a reflective failure to the LinkageError the JVM would raise. For example, a
         * NoSuchMethodException("m") with no cause becomes a NoSuchMethodError("m") whose cause is
         * that exception.
         */
        static LinkageError failure(ReflectiveOperationException linkageError) {
            if (linkageError.getCause() instanceof LinkageError) {
                // A cause that is already a LinkageError is returned as it is, with no wrapping.
                return (LinkageError) linkageError.getCause();
            }

            // IncompatibleClassChangeError is the default; each check below replaces it for its
            // exception kind.
            LinkageError seed = new IncompatibleClassChangeError(linkageError.getMessage());

            if (linkageError instanceof IllegalAccessException) {
                seed = new IllegalAccessError(linkageError.getMessage());
            }

            if (linkageError instanceof NoSuchMethodException) {
                seed = new NoSuchMethodError(linkageError.getMessage());
            }

            if (linkageError instanceof NoSuchFieldException) {
                seed = new NoSuchFieldError(linkageError.getMessage());
            }

            // The cause is the underlying cause if there is one, otherwise the reflective
            // exception itself.
            seed.initCause(linkageError.getCause() == null ? linkageError : linkageError.getCause());
            return seed;
        }

        // Rethrows any throwable unchanged, bypassing checked-exception rules.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The RuntimeException return type lets callers write throw Linkage.pass(t); the
            // method itself never returns.
            throw (T) throwable;
        }
    }
}
