/*
 * Ends a capture session's pending sequence when the camera device reports that a capture sequence
 * has finished, whether it completed or was aborted. Both callbacks pass the sequence id to the
 * session's finishPendingSequence. Each public entry point forwards to a static helper. The helper
 * links a Robolectric InvokeDynamicSupport call site once, giving it a handle to the matching
 * private body method, and then calls the site's current target with invokeExact. The nested
 * Linkage class holds one shared cache of call sites, handles and linkage failures, so the first
 * link result, success or failure, decides what every later call sees.
 */
package android.hardware.camera2.impl;

import android.hardware.camera2.CameraDevice;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Subclass of CameraDeviceImpl.CaptureCallback that overrides only the two sequence-end callbacks;
 * every other callback keeps its inherited behaviour.
 */
public class CameraCaptureSessionImpl$1 extends CameraDeviceImpl.CaptureCallback implements ShadowedObject {
    /**
     * Per-instance data produced by the init call site and exposed through $$robo$getData;
     * transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Session whose pending sequences get finished; the one-argument constructor sets it before
     * any linking runs.
     */
    CameraCaptureSessionImpl session;

    /**
     * Private body run through the constructor call site; it is empty because the constructor
     * itself already assigns the session field.
     */
    private void $$robo$$android_hardware_camera2_impl_CameraCaptureSessionImpl_1$__constructor__(CameraCaptureSessionImpl session) {}

    /**
     * Body reached through call-site cell 3; camera and frameNumber are not used, only sequenceId
     * is passed on.
     */
    private final void $$robo$$android_hardware_camera2_impl_CameraCaptureSessionImpl_1$onCaptureSequenceCompleted(android.hardware.camera2.CameraDevice camera, int sequenceId, long frameNumber) {
        this.session.finishPendingSequence(sequenceId);
    }

    /**
     * Body reached through cell 5; an aborted sequence ends in the same session call as a
     * completed one.
     */
    private final void $$robo$$android_hardware_camera2_impl_CameraCaptureSessionImpl_1$onCaptureSequenceAborted(android.hardware.camera2.CameraDevice camera, int sequenceId) {
        this.session.finishPendingSequence(sequenceId);
    }

    private void __constructor__(CameraCaptureSessionImpl session) {
        $$robo$$android_hardware_camera2_impl_CameraCaptureSessionImpl_1$__constructor__(session);
    }

    CameraCaptureSessionImpl$1(CameraCaptureSessionImpl session) {
        // Assigned before $$robo$init and the call-site dispatch, so any target the bootstrap
        // installs already sees the session.
        this.session = session;
        $$robo$init();
        invokeConstructor(this, session);
    }

    @Override
    public void onCaptureSequenceCompleted(CameraDevice camera, int sequenceId, long frameNumber) {
        // Runs whatever target cell 3's call site holds rather than calling the body directly.
        invokeSequenceCompleted(this, camera, sequenceId, frameNumber);
    }

    @Override
    public void onCaptureSequenceAborted(CameraDevice camera, int sequenceId) {
        // Same dispatch as the completed callback, through cell 5.
        invokeSequenceAborted(this, camera, sequenceId);
    }

    public CameraCaptureSessionImpl$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Limits init to one run per instance even though both constructors call it; a null result
        // leaves the guard open, so a later call runs init again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links and runs the constructor call site. Cell 0 caches a CallSite built from the bootstrap
     * handle (cell 1), the name "__constructor__", the site type (CameraCaptureSessionImpl$1,
     * CameraCaptureSessionImpl)void, the body handle (cell 2) and a trailing 0.
     */
    private static final void invokeConstructor(final CameraCaptureSessionImpl$1 instance, final CameraCaptureSessionImpl session) {
        Linkage linked = Linkage.cells.get(0);
        // Null means the cell is not linked yet. Racing threads may each build a site, but keep
        // stores only the first one, and every thread uses that stored site.
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(callSiteHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // A failed link is cached as well, so each later call rethrows the same error from
                // get instead of retrying.
                linked = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs exactly matching types; Linkage.site has already checked that the
        // target type equals the site type.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, session);
        } catch (Throwable e) {
            // Rethrows whatever the target threw, checked or not, without wrapping it. pass never
            // returns, so the throw keyword only satisfies the Java compiler.
            throw Linkage.pass(e);
        }
    }

    /**
     * Same pattern as invokeConstructor for cell 3, with the site type
     * (CameraCaptureSessionImpl$1, CameraDevice, int, long)void and the body handle from cell 4.
     */
    private static final void invokeSequenceCompleted(final CameraCaptureSessionImpl$1 instance, final android.hardware.camera2.CameraDevice camera, final int sequenceId, final long frameNumber) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(callSiteHandle(), MethodHandles.lookup(), "onCaptureSequenceCompleted", sequenceCompletedSiteType(), sequenceCompletedHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, camera, sequenceId, frameNumber);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Same pattern for cell 5, with the site type (CameraCaptureSessionImpl$1, CameraDevice,
     * int)void and the body handle from cell 6.
     */
    private static final void invokeSequenceAborted(final CameraCaptureSessionImpl$1 instance, final android.hardware.camera2.CameraDevice camera, final int sequenceId) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(callSiteHandle(), MethodHandles.lookup(), "onCaptureSequenceAborted", sequenceAbortedSiteType(), sequenceAbortedHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, camera, sequenceId);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Links cell 7 through bootstrapInit (cell 8) with only a lookup, the name "initializing" and
     * the type (CameraCaptureSessionImpl$1)Object, then returns the target's result for this
     * instance.
     */
    private static final Object invokeInit(final CameraCaptureSessionImpl$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap once and caches it in cell 1. Its type, (Lookup,
     * String, MethodType, MethodHandle, int)CallSite, matches the five arguments the callback
     * helpers pass to Linkage.site.
     */
    private static MethodHandle callSiteHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError, so callers only
                // need to catch LinkageError.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        // get rethrows a cached error, and the calling helper then caches it in its own cell too.
        return (MethodHandle) linked.get();
    }

    /**
     * Same as callSiteHandle, but for bootstrapInit in cell 8 with the three-parameter bootstrap
     * type.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapMethodType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapMethodType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType initBootstrapMethodType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, CameraCaptureSessionImpl$1.class, CameraCaptureSessionImpl.class);
    }

    /**
     * findSpecial gives a non-virtual handle to the private body. The receiver is added in front,
     * so its type becomes (CameraCaptureSessionImpl$1, CameraCaptureSessionImpl)void, equal to
     * constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraCaptureSessionImpl$1.class, "$$robo$$android_hardware_camera2_impl_CameraCaptureSessionImpl_1$__constructor__", superConstructorType(), CameraCaptureSessionImpl$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType superConstructorType() {
        return MethodType.methodType(void.class, CameraCaptureSessionImpl.class);
    }

    private static MethodType sequenceCompletedSiteType() {
        return MethodType.methodType(void.class, CameraCaptureSessionImpl$1.class, android.hardware.camera2.CameraDevice.class, int.class, long.class);
    }

    /**
     * Non-virtual handle to the completed body, cached in cell 4; with the receiver added, its
     * type equals sequenceCompletedSiteType.
     */
    private static MethodHandle sequenceCompletedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraCaptureSessionImpl$1.class, "$$robo$$android_hardware_camera2_impl_CameraCaptureSessionImpl_1$onCaptureSequenceCompleted", sequenceCompletedMethodType(), CameraCaptureSessionImpl$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType sequenceCompletedMethodType() {
        return MethodType.methodType(void.class, android.hardware.camera2.CameraDevice.class, int.class, long.class);
    }

    private static MethodType sequenceAbortedSiteType() {
        return MethodType.methodType(void.class, CameraCaptureSessionImpl$1.class, android.hardware.camera2.CameraDevice.class, int.class);
    }

    /**
     * Same as sequenceCompletedHandle for the aborted body in cell 6, matching
     * sequenceAbortedSiteType.
     */
    private static MethodHandle sequenceAbortedHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(CameraCaptureSessionImpl$1.class, "$$robo$$android_hardware_camera2_impl_CameraCaptureSessionImpl_1$onCaptureSequenceAborted", sequenceAbortedMethodType(), CameraCaptureSessionImpl$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType sequenceAbortedMethodType() {
        return MethodType.methodType(void.class, android.hardware.camera2.CameraDevice.class, int.class);
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, CameraCaptureSessionImpl$1.class);
    }

    // Caches each linked call site or method handle (or its linkage failure) once per cell.
    private static final class Linkage {
        /**
         * Nine cells: 0, 3, 5 and 7 hold call sites, 1 and 8 hold bootstrap handles, 2, 4 and 6
         * hold body handles; an unlinked cell is null.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        /**
         * When this is non-null, get throws it and value is ignored.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet fills only an empty cell, so the first stored Linkage wins and later
            // results are dropped; reading the cell back returns the winner.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with args in order (lookup, name, type, then any extras) and checks
         * the result before returning it.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object target = bootstrap.invokeWithArguments(args);
                if (!(target instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the expected site type; a target of any other type is rejected here
                // instead of failing later in invokeExact.
                if (!((CallSite) target).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return target;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. For example, a NoSuchMethodException with
         * no cause becomes a NoSuchMethodError with the same message and the exception as its
         * cause. Types not listed become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned unchanged.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is set to the exception's own cause when it has one, otherwise to the
            // exception itself.
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }

        /**
         * Throws t unchecked through the generic cast. The return type lets callers write throw
         * Linkage.pass(e), so the Java compiler sees that path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }
}
