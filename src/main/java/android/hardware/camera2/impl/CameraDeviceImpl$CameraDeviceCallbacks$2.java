/*
 * Defers a capture-started notification. The constructor records the outer callbacks, a capture
 * callback holder, result extras, a timestamp and a frame number. When run executes later, and
 * only while the device is still open, it calls the holder's callback with the request matching
 * the extras' subsequence id. The constructor, run and the per-instance data setup each dispatch
 * through a call site bootstrapped by InvokeDynamicSupport and stored in the nested Linkage table.
 * That table's seven cells are filled lazily and shared by all instances, and the constructor and
 * run sites point, through findSpecial, at private bodies with long prefixed names.
 */
package android.hardware.camera2.impl;

import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Runnable that reports a capture start to the request's capture callback unless the device is closed.
 */
public class CameraDeviceImpl$CameraDeviceCallbacks$2 implements Runnable, ShadowedObject {
    /**
     * Empty target of the constructor site; the real constructor has already copied all five
     * arguments into fields before this is reached.
     */
    private void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_CameraDeviceCallbacks_2$__constructor__(CameraDeviceImpl.CameraDeviceCallbacks callbacks, CameraDeviceImpl.CaptureCallbackHolder holder,
                                                CaptureResultExtras resultExtras, long timestamp, long frameNumber) {

    }
    /**
     * Forwards the five arguments unchanged to the prefixed empty body.
     */
    private void __constructor__(CameraDeviceImpl.CameraDeviceCallbacks callbacks, CameraDeviceImpl.CaptureCallbackHolder holder,
                                CaptureResultExtras resultExtras, long timestamp, long frameNumber) {
        $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_CameraDeviceCallbacks_2$__constructor__(callbacks, holder, resultExtras, timestamp, frameNumber);

    }

    @Override
    public void run() {
        // Dispatch goes through cell 3, so the body executed is whatever target the bootstrap
        // linked for "run".
        siteRun(this);
    }

    /**
     * Leaves every field at its default, null for references and 0 for the two longs, since only
     * the per-instance data is set up here.
     */
    public CameraDeviceImpl$CameraDeviceCallbacks$2() {
        $$robo$init();
    }
    protected void $$robo$init() {
        // Only a null __robo_data__ triggers siteInit, so repeated calls on one instance keep the
        // first result.
        if (__robo_data__ == null) { __robo_data__ = siteInit(this); }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Holds the result of the initializing site for this instance; Java serialization skips it.
     */
    public transient Object __robo_data__;
    private static void siteConstructor(CameraDeviceImpl$CameraDeviceCallbacks$2 self, CameraDeviceImpl.CameraDeviceCallbacks callbacks, CameraDeviceImpl.CaptureCallbackHolder holder, CaptureResultExtras resultExtras, long timestamp, long frameNumber) {
        {
            Linkage linked = Linkage.cells.get(0);
            // On the first construction, this links the "__constructor__" site with
            // constructorType and the handle from cell 2. A kept LinkageError makes every later
            // construction fail the same way, whereas an Error of another kind leaves cell 0 empty
            // so the next call tries again.
            if (linked == null) try { linked = Linkage.keep(0, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
            // For invokeExact, the static types here must match the site exactly: self, three
            // references and two longs, with a void result. Any Throwable, checked or not, is
            // rethrown unchanged through pass.
            try { ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self, callbacks, holder, resultExtras, timestamp, frameNumber); } catch (Throwable t) { throw Linkage.pass(t); }
        }
    }
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        {
            Linkage linked = Linkage.cells.get(1);
            // Cell 1 is filled once and reused by both the constructor and run sites; a reflective
            // lookup failure is first turned into the matching LinkageError by failure.
            if (linked == null) try { linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException | LinkageError error) { linked = Linkage.keep(1, null, (error instanceof LinkageError)? (LinkageError)error : Linkage.failure((ReflectiveOperationException)error)); }
            return (java.lang.invoke.MethodHandle) linked.get();
        }
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        {
            Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
            return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
        }
    }
    private static java.lang.invoke.MethodType constructorType() {
        {
            // Receiver first, then the five constructor arguments in order; site rejects the call
            // site if its target type differs from this.
            Class<?>[] parameters = {android.hardware.camera2.impl.CameraDeviceImpl$CameraDeviceCallbacks$2.class, android.hardware.camera2.impl.CameraDeviceImpl.CameraDeviceCallbacks.class, android.hardware.camera2.impl.CameraDeviceImpl.CaptureCallbackHolder.class, android.hardware.camera2.impl.CaptureResultExtras.class, long.class, long.class};
            return java.lang.invoke.MethodType.methodType(void.class, parameters);
        }
    }
    private static java.lang.invoke.MethodHandle constructorHandle() {
        {
            Linkage linked = Linkage.cells.get(2);
            // findSpecial binds the private prefixed body directly and adds the receiver in front
            // of constructorHandleType, giving the same six-parameter type as constructorType.
            if (linked == null) try { linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.hardware.camera2.impl.CameraDeviceImpl$CameraDeviceCallbacks$2.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_CameraDeviceCallbacks_2$" + "__constructor__", constructorHandleType(), android.hardware.camera2.impl.CameraDeviceImpl$CameraDeviceCallbacks$2.class), null); } catch (ReflectiveOperationException | LinkageError error) { linked = Linkage.keep(2, null, (error instanceof LinkageError)? (LinkageError)error : Linkage.failure((ReflectiveOperationException)error)); }
            return (java.lang.invoke.MethodHandle) linked.get();
        }
    }
    private static java.lang.invoke.MethodType constructorHandleType() {
        {
            Class<?>[] parameters = {android.hardware.camera2.impl.CameraDeviceImpl.CameraDeviceCallbacks.class, android.hardware.camera2.impl.CameraDeviceImpl.CaptureCallbackHolder.class, android.hardware.camera2.impl.CaptureResultExtras.class, long.class, long.class};
            return java.lang.invoke.MethodType.methodType(void.class, parameters);
        }
    }
    /**
     * Assigns the fields, then initializes per-instance data, then runs the constructor site, so
     * that site's target sees both the fields and __robo_data__ already set.
     */
    CameraDeviceImpl$CameraDeviceCallbacks$2(CameraDeviceImpl.CameraDeviceCallbacks callbacks, CameraDeviceImpl.CaptureCallbackHolder holder,
                                                    CaptureResultExtras resultExtras, long timestamp, long frameNumber){
        this.callbacks = callbacks;
        this.holder = holder;
        this.resultExtras = resultExtras;
        this.timestamp = timestamp;
        this.frameNumber = frameNumber;
        $$robo$init();
        siteConstructor(this, callbacks, holder, resultExtras, timestamp, frameNumber);
    }
    CameraDeviceImpl.CameraDeviceCallbacks callbacks;
    /**
     * Supplies both the capture callback and the request lookup that run uses.
     */
    CameraDeviceImpl.CaptureCallbackHolder holder;
    /**
     * Passed to onCaptureStarted unchanged, as is frameNumber.
     */
    long timestamp;
    long frameNumber;
    /**
     * Its subsequence id selects which request of the holder is reported.
     */
    CaptureResultExtras resultExtras;
    private static void siteRun(CameraDeviceImpl$CameraDeviceCallbacks$2 self) {
        {
            Linkage linked = Linkage.cells.get(3);
            // Cell 3 caches the run site, built with runType, so its target takes the receiver
            // alone.
            if (linked == null) try { linked = Linkage.keep(3, Linkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "run", runType(), runHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(3, null, error); }
            try { ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self); } catch (Throwable t) { throw Linkage.pass(t); }
        }
    }
    private static java.lang.invoke.MethodType runType() {
        {
            Class<?>[] parameters = {android.hardware.camera2.impl.CameraDeviceImpl$CameraDeviceCallbacks$2.class};
            return java.lang.invoke.MethodType.methodType(void.class, parameters);
        }
    }
    private static java.lang.invoke.MethodHandle runHandle() {
        {
            Linkage linked = Linkage.cells.get(4);
            // Cell 4 holds a handle to the private run body; findSpecial gives it type (self)void,
            // matching runType, so the type check in site passes.
            if (linked == null) try { linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(android.hardware.camera2.impl.CameraDeviceImpl$CameraDeviceCallbacks$2.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_CameraDeviceCallbacks_2$" + "run", runHandleType(), android.hardware.camera2.impl.CameraDeviceImpl$CameraDeviceCallbacks$2.class), null); } catch (ReflectiveOperationException | LinkageError error) { linked = Linkage.keep(4, null, (error instanceof LinkageError)? (LinkageError)error : Linkage.failure((ReflectiveOperationException)error)); }
            return (java.lang.invoke.MethodHandle) linked.get();
        }
    }
    private static java.lang.invoke.MethodType runHandleType() {
        {
            Class<?>[] parameters = {};
            return java.lang.invoke.MethodType.methodType(void.class, parameters);
        }
    }
    private final void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_CameraDeviceCallbacks_2$run() {
        // Closure is checked at execution time: a notification created while the device was open
        // is dropped if the device has closed before the runnable runs.
        if (!callbacks.this$0.isClosed()) {
  // The request is looked up by subsequence id only when run executes, then reported together with
  // the outer device, the timestamp and the frame number.
  holder.getCallback().onCaptureStarted(callbacks.this$0, holder.getRequest(resultExtras.getSubsequenceId()), timestamp, frameNumber);
 }
    }

    private static Object siteInit(CameraDeviceImpl$CameraDeviceCallbacks$2 self) {
        {
            Linkage linked = Linkage.cells.get(5);
            // The initializing site uses the three-argument bootstrapInit handle from cell 6 and
            // no target handle, unlike the constructor and run sites.
            if (linked == null) try { linked = Linkage.keep(5, Linkage.site( initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null); } catch (LinkageError error) { linked = Linkage.keep(5, null, error); }
            // Casting to Object gives the call the exact return type of initType, which
            // invokeExact requires.
            try { return (Object) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self); } catch (Throwable t) { throw Linkage.pass(t); }
        }
    }
    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        {
            Linkage linked = Linkage.cells.get(6);
            if (linked == null) try { linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); } catch (ReflectiveOperationException | LinkageError error) { linked = Linkage.keep(6, null, (error instanceof LinkageError)? (LinkageError)error : Linkage.failure((ReflectiveOperationException)error)); }
            return (java.lang.invoke.MethodHandle) linked.get();
        }
    }
    private static java.lang.invoke.MethodType initBootstrapType() {
        {
            Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
            return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
        }
    }
    private static java.lang.invoke.MethodType initType() {
        {
            Class<?>[] parameters = {android.hardware.camera2.impl.CameraDeviceImpl$CameraDeviceCallbacks$2.class};
            return java.lang.invoke.MethodType.methodType(Object.class, parameters);
        }
    }
    /**
     * Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown on use.
     */
    private static final class Linkage {
        /**
         * Seven slots: 0 and 3 hold the constructor and run sites and 5 the initializing site. 1
         * and 6 hold the two bootstrap handles, and 2 and 4 the constructor and run target
         * handles.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            Linkage linked;
            // Only the first value stored into an empty slot survives; a losing thread returns the
            // winner's Linkage, so concurrent first calls agree on one site or one error.
            cells.compareAndSet(i, null, new Linkage(value, error));
            linked = cells.get(i); return linked;
        }

        Object get() {
            // Thrown on every access after a failed link, so the outcome of a failure is fixed at
            // the first attempt.
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // arguments[2] is the requested MethodType; a non-CallSite result, or a target of
                // any other type, is rejected, and those exceptions are wrapped below as
                // BootstrapMethodError.
                if (!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite)made).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects bootstraps without a leading Lookup parameter or with fewer than two
                // parameters; otherwise the bootstrap result is cast through the identity handle
                // for the class in arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Chooses the LinkageError subclass matching the reflective failure, defaulting to
            // IncompatibleClassChangeError, and keeps the original message.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // The new error's cause is the exception's cause if it has one, otherwise the
            // exception itself; a cause that is already a LinkageError is returned directly.
            error.initCause(thrown.getCause() == null? thrown: thrown.getCause());
            if (thrown.getCause() instanceof LinkageError) error = (LinkageError)thrown.getCause();
            return error;
        }

        /**
         * The cast to T is erased, so any Throwable is rethrown as is without a throws clause;
         * callers write throw pass(t) so the compiler knows control does not continue.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
