/*
 * A Runnable that, when run, tells a RemoteConnection.Callback through onDestroyed that the stored
 * connection was destroyed. Under Robolectric, both the three-argument constructor and run reach
 * their private $$robo$$ bodies only through CallSites that InvokeDynamicSupport.bootstrap links
 * on first use. $$robo$init fills __robo_data__ once per instance through a third site linked by
 * bootstrapInit. The nested Linkage keeps the links in seven static slots: 0 constructor site, 1
 * bootstrap handle, 2 constructor body, 3 run site, 4 run body, 5 initializing site, 6
 * bootstrapInit handle. Each slot is written once and then reused, even when it holds a link
 * failure.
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

public class RemoteConnection$5 implements Runnable, ShadowedObject {
    @Override
    public void run() {
        // Goes through the call site in slot 3 rather than calling the body directly.
        invokeRun(this);
    }

    /**
     * Gets onDestroyed when run reaches its body; a null callback there throws
     * NullPointerException.
     */
    RemoteConnection.Callback callback;
    /**
     * Connection reported as destroyed.
     */
    RemoteConnection connection;
    /**
     * Enclosing RemoteConnection from the first constructor argument.
     */
    RemoteConnection outer;

    /**
     * Callback and connections stay null; only __robo_data__ is set up.
     */
    public RemoteConnection$5() {
        $$robo$init();
    }

    /**
     * Passes its three arguments straight to the empty $$robo$$ constructor body.
     */
    private void __constructor__(RemoteConnection remoteConnection, RemoteConnection.Callback callback, RemoteConnection remoteConnection2) {
        $$robo$$android_telecom_RemoteConnection_5$__constructor__(remoteConnection, callback, remoteConnection2);
    }

    /**
     * Fields are set first so that any constructor call-site target already sees them, then
     * __robo_data__ is initialized, then the constructor site is invoked.
     */
    RemoteConnection$5(RemoteConnection remoteConnection, RemoteConnection.Callback callback, RemoteConnection remoteConnection2) {
        outer = remoteConnection;
        this.callback = callback;
        connection = remoteConnection2;
        $$robo$init();
        invokeConstructor(this, remoteConnection, callback, remoteConnection2);
    }

    /**
     * Empty default body bound into slot 2 and handed to the bootstrap.
     */
    private void $$robo$$android_telecom_RemoteConnection_5$__constructor__(RemoteConnection remoteConnection, RemoteConnection.Callback callback, RemoteConnection remoteConnection2) {
    }

    /**
     * Default run body bound into slot 4.
     */
    private final void $$robo$$android_telecom_RemoteConnection_5$run() {
        callback.onDestroyed(connection);
    }

    /**
     * Instance data from the initializing site, excluded from Java serialization.
     */
    public transient Object __robo_data__;

    protected void $$robo$init() {
        // Skips the call once data is present; a null result leaves it to be requested again.
        if (__robo_data__ != null) return;
        __robo_data__ = invokeInitializing(this);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links slot 0 on first use, recording a LinkageError so later constructions rethrow it
     * without relinking. invokeExact needs the argument types to equal constructorType:
     * RemoteConnection$5, RemoteConnection, Callback, RemoteConnection, returning void.
     */
    private static void invokeConstructor(RemoteConnection$5 scLoc, RemoteConnection diskBuildPart, RemoteConnection.Callback callback, RemoteConnection osStr) {
        try {
            Linkage linkage = Linkage.cells.get(0);

            if (linkage == null) {
                try {
                    // The bootstrap arguments are lookup, name, site type, default handle and 0.
                    linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
                } catch (LinkageError linkageError) {
                    linkage = Linkage.keep(0, null, linkageError);
                }
            }

            ((CallSite) linkage.get()).getTarget().invokeExact(scLoc, diskBuildPart, callback, osStr);
        } catch (Throwable invokeCond) {
            // Rethrows whatever was thrown, checked or not, without wrapping.
            throw Linkage.pass(invokeCond);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap once and caches it in slot 1; reflective errors are
     * converted by failure and cached in its place.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage pullCallSite = Linkage.cells.get(1);
        if (pullCallSite == null) {
            try {
                pullCallSite = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException unpackType) {
                pullCallSite = Linkage.keep(1, null, Linkage.failure(unpackType));
            } catch (LinkageError linkageError4) {
                pullCallSite = Linkage.keep(1, null, linkageError4);
            }
        }
        // Returns the handle or throws the cached error.
        return (MethodHandle) pullCallSite.get();
    }

    private static MethodType bootstrapType() {
        MethodType scoreNode;

        Class<?> lookupClass = MethodHandles.Lookup.class;
        Class<?> stringClass = String.class;

        // Lookup, String, MethodType, MethodHandle and int in, CallSite out, mirroring the
        // arguments site supplies.
        scoreNode = MethodType.methodType(CallSite.class, lookupClass, stringClass, MethodType.class, MethodHandle.class, Integer.TYPE);
        return scoreNode;
    }

    private static MethodType constructorType() {
        MethodType useValue;

        Class<?> ownerClass = RemoteConnection$5.class;
        Class<?> connectionClass = RemoteConnection.class;

        // The receiver followed by the three constructor arguments; site checks the target type
        // against this.
        useValue = MethodType.methodType(Void.TYPE, ownerClass, connectionClass, RemoteConnection.Callback.class, RemoteConnection.class);
        return useValue;
    }

    private static MethodHandle constructorHandle() {
        Linkage execLinkage = Linkage.cells.get(2);
        if (execLinkage == null) {
            try {
                // findSpecial binds the private body without virtual dispatch and adds the
                // receiver, which yields exactly constructorType.
                execLinkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteConnection$5.class, "$$robo$$android_telecom_RemoteConnection_5$__constructor__", constructorTargetType(), RemoteConnection$5.class), null);
            } catch (ReflectiveOperationException rebalance) {
                execLinkage = Linkage.keep(2, null, Linkage.failure(rebalance));
            } catch (LinkageError conversionHeader) {
                execLinkage = Linkage.keep(2, null, conversionHeader);
            }
        }
        return (MethodHandle) execLinkage.get();
    }

    private static MethodType constructorTargetType() {
        MethodType computeExpect;

        Class<?> returnClass = Void.TYPE;
        Class<?> connectionClass = RemoteConnection.class;
        Class<?> callbackClass = RemoteConnection.Callback.class;

        // The body's parameters without the receiver.
        computeExpect = MethodType.methodType(returnClass, connectionClass, callbackClass, RemoteConnection.class);
        return computeExpect;
    }

    /**
     * The slot 3 counterpart of invokeConstructor for run, with the same failure caching.
     */
    private static void invokeRun(RemoteConnection$5 selfCheck) {
        try {
            Linkage pullLinkage = Linkage.cells.get(3);

            if (pullLinkage == null) {
                try {
                    pullLinkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
                } catch (LinkageError generatePrimaryConstructor) {
                    pullLinkage = Linkage.keep(3, null, generatePrimaryConstructor);
                }
            }

            ((CallSite) pullLinkage.get()).getTarget().invokeExact(selfCheck);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType runType() {
        MethodType chCur;

        // Only the receiver, as passed to invokeExact.
        chCur = MethodType.methodType(Void.TYPE, RemoteConnection$5.class);
        return chCur;
    }

    private static MethodHandle runHandle() {
        Linkage pullLinkage = Linkage.cells.get(4);
        if (pullLinkage == null) {
            try {
                // Binding the private run body gives a handle of type runType.
                pullLinkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteConnection$5.class, "$$robo$$android_telecom_RemoteConnection_5$run", runTargetType(), RemoteConnection$5.class), null);
            } catch (ReflectiveOperationException yield) {
                pullLinkage = Linkage.keep(4, null, Linkage.failure(yield));
            } catch (LinkageError render) {
                pullLinkage = Linkage.keep(4, null, render);
            }
        }
        return (MethodHandle) pullLinkage.get();
    }

    private static MethodType runTargetType() {
        MethodType chatPopupFunc;

        Class<?> returnClass = Void.TYPE;

        // No parameters and a void result; findSpecial supplies the receiver.
        chatPopupFunc = MethodType.methodType(returnClass);
        return chatPopupFunc;
    }

    /**
     * Links slot 5 with no default handle. The Object the target returns is stored by $$robo$init.
     */
    private static Object invokeInitializing(RemoteConnection$5 invokeInstance) {
        try {
            Linkage fetchCall = Linkage.cells.get(5);

            if (fetchCall == null) {
                try {
                    fetchCall = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
                } catch (LinkageError throwable) {
                    fetchCall = Linkage.keep(5, null, throwable);
                }
            }

            // The exact type (RemoteConnection$5)Object must match initializingType.
            return ((CallSite) fetchCall.get()).getTarget().invokeExact(invokeInstance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage eLinkage = Linkage.cells.get(6);
        if (eLinkage == null) {
            try {
                // Caches InvokeDynamicSupport.bootstrapInit in slot 6 in the same way as
                // bootstrapHandle.
                eLinkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException decodeStorage) {
                eLinkage = Linkage.keep(6, null, Linkage.failure(decodeStorage));
            } catch (LinkageError conChk) {
                eLinkage = Linkage.keep(6, null, conChk);
            }
        }
        return (MethodHandle) eLinkage.get();
    }

    private static MethodType bootstrapInitType() {
        MethodType adjustMethodOkToPass;

        Class<?> lookupClass = MethodHandles.Lookup.class;
        Class<?> stringClass = String.class;

        // Three parameters, matching the lookup, name and type passed for the initializing site.
        adjustMethodOkToPass = MethodType.methodType(CallSite.class, lookupClass, stringClass, MethodType.class);
        return adjustMethodOkToPass;
    }

    private static MethodType initializingType() {
        Class<?> ownerClass;
        MethodType emitSnap;

        Class<?> returnClass = Object.class;
        ownerClass = RemoteConnection$5.class;
        // The instance in, Object out.
        emitSnap = MethodType.methodType(returnClass, ownerClass);
        return emitSnap;
    }

    // Caches linked call sites and method handles per slot, remembering link failures.
    private static final class Linkage {

        /**
         * Slots 0–6 shared by all instances; null means not linked yet.
         */
        final static AtomicReferenceArray<Linkage> cells;

        static {
            cells = new AtomicReferenceArray<>(7);
        }

        /**
         * The linked site or handle; left null when error holds a failure.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            value = object;
            error = linkageError;
        }

        static Linkage keep(int scopeConstraint, Object evaluate, LinkageError codeGenerator) {
            // Only an empty slot is filled. If several threads race, all of them get back the
            // entry stored first, so a slot's content never changes afterwards.
            cells.compareAndSet(scopeConstraint, null, new Linkage(evaluate, codeGenerator));
            return cells.get(scopeConstraint);
        }

        /**
         * A failed slot throws the same error on every use.
         */
        Object get() {
            if (error == null) {
                return value;
            }

            throw error;
        }

        /**
         * string[2] is the expected MethodType. For the constructor it is constructorType, so a
         * bootstrap returning a site of any other type is rejected.
         */
        static Object site(MethodHandle method, Object... string) {
            try {
                Object callCheckGenerator = method.invokeWithArguments(string);

                if (!(callCheckGenerator instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) callCheckGenerator).getTarget().type().equals(string[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return callCheckGenerator;
                }
            } catch (Error throwable) {
                // Errors propagate as they are, while other throwables, such as the two thrown
                // above, are wrapped in BootstrapMethodError so callers can cache them as
                // LinkageErrors.
                throw throwable;
            } catch (Throwable target) {
                throw new BootstrapMethodError(target);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... naming) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) naming[2]).invoke(methodHandle.invokeWithArguments(naming));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error out) {
                throw out;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Converts a reflective lookup failure into the corresponding LinkageError. For example,
         * an IllegalAccessException("x") with no cause becomes IllegalAccessError("x") caused by
         * that exception.
         */
        static LinkageError failure(ReflectiveOperationException reflMethod) {
            if (reflMethod.getCause() instanceof LinkageError) {
                // A LinkageError cause is returned directly.
                return (LinkageError) reflMethod.getCause();
            }

            // The default applies when none of the three checks below match.
            LinkageError constant = new IncompatibleClassChangeError(reflMethod.getMessage());

            if (reflMethod instanceof IllegalAccessException) {
                constant = new IllegalAccessError(reflMethod.getMessage());
            }

            if (reflMethod instanceof NoSuchMethodException) {
                constant = new NoSuchMethodError(reflMethod.getMessage());
            }

            if (reflMethod instanceof NoSuchFieldException) {
                constant = new NoSuchFieldError(reflMethod.getMessage());
            }

            // The cause is the original cause if present, otherwise the reflective exception.
            constant.initCause(reflMethod.getCause() == null ? reflMethod : reflMethod.getCause());
            return constant;
        }

        // Rethrows any throwable unchanged, bypassing checked-exception rules.
        static <T extends Throwable> RuntimeException pass(Throwable variable) throws T {
            // Declared to return RuntimeException only so callers can write throw before it; it
            // always throws.
            throw (T) variable;
        }
    }
}
