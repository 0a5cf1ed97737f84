/*
 * Defers an error report for a camera device: the constructor records the outer callbacks object
 * and an error code, and run, when it executes later, passes that code to the device callback only
 * if the device has not been closed by then. Neither the constructor nor run calls its body
 * directly. Each goes through a Robolectric call site that is linked on first use through
 * InvokeDynamicSupport, targets a private method with the long prefixed name, and is cached in the
 * seven-slot table of the nested Linkage class. Construction also calls $$robo$init, which fills
 * __robo_data__ from an "initializing" site before the constructor site runs.
 */
package android.hardware.camera2.impl;

import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Runnable that reports a device error to the device callback unless the device is closed.
 */
public class CameraDeviceImpl$CameraDeviceCallbacks$1 implements Runnable, ShadowedObject {
    @Override
    public void run() {
        // Every run is routed through the site in cell 3 instead of the real body, so the target
        // the bootstrap linked decides what executes.
        siteRun(this);
    }
    /**
     * Only the per-instance data is set up here; no constructor site is invoked, so callbacks
     * stays null and errorCode stays 0.
     */
    public CameraDeviceImpl$CameraDeviceCallbacks$1() {
        $$robo$init();
    }
    protected void $$robo$init() {
        // siteInit runs at most once per instance; a second call keeps the data already stored.
        if (__robo_data__ == null) { __robo_data__ = siteInit(this); }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Per-instance value produced by the "initializing" site; being transient, Java serialization
     * skips it.
     */
    public transient Object __robo_data__;
    private static void siteConstructor(CameraDeviceImpl$CameraDeviceCallbacks$1 self, CameraDeviceImpl.CameraDeviceCallbacks callbacks, int errorCode) {
        {
            Linkage linked = Linkage.cells.get(0);
            // The five values after the bootstrap handle are the lookup, name, type, target handle
            // and 0 that bootstrapType expects. A LinkageError is kept in cell 0, so later
            // constructions fail the same way without relinking. Other Errors escape and leave the
            // cell empty, so the next call retries.
            if (linked == null) try { linked = Linkage.keep(0, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
            // invokeExact needs the static types to be exactly (self, CameraDeviceCallbacks, int)
            // returning void, which site already checked against constructorType; any Throwable
            // from the target is rethrown unchanged through pass.
            try { ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self, callbacks, errorCode); } catch (Throwable t) { throw Linkage.pass(t); }
        }
    }
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        {
            Linkage linked = Linkage.cells.get(1);
            // Resolved once and shared by the constructor and run sites; a reflective failure is
            // converted by failure before being stored, for example NoSuchMethodException into
            // NoSuchMethodError.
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
            // The receiver type comes first, followed by the two constructor arguments, and the
            // result must equal the type of the handle built in constructorHandle.
            Class<?>[] parameters = {android.hardware.camera2.impl.CameraDeviceImpl$CameraDeviceCallbacks$1.class, android.hardware.camera2.impl.CameraDeviceImpl.CameraDeviceCallbacks.class, int.class};
            return java.lang.invoke.MethodType.methodType(void.class, parameters);
        }
    }
    private static java.lang.invoke.MethodHandle constructorHandle() {
        {
            Linkage linked = Linkage.cells.get(2);
            // findSpecial, with this class as the special caller, binds the private prefixed body
            // without virtual dispatch and prepends the receiver. That turns
            // (CameraDeviceCallbacks, int) into (self, CameraDeviceCallbacks, int), the type site
            // compares against.
            if (linked == null) try { linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.hardware.camera2.impl.CameraDeviceImpl$CameraDeviceCallbacks$1.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_CameraDeviceCallbacks_1$" + "__constructor__", constructorHandleType(), android.hardware.camera2.impl.CameraDeviceImpl$CameraDeviceCallbacks$1.class), null); } catch (ReflectiveOperationException | LinkageError error) { linked = Linkage.keep(2, null, (error instanceof LinkageError)? (LinkageError)error : Linkage.failure((ReflectiveOperationException)error)); }
            return (java.lang.invoke.MethodHandle) linked.get();
        }
    }
    private static java.lang.invoke.MethodType constructorHandleType() {
        {
            Class<?>[] parameters = {android.hardware.camera2.impl.CameraDeviceImpl.CameraDeviceCallbacks.class, int.class};
            return java.lang.invoke.MethodType.methodType(void.class, parameters);
        }
    }
    /**
     * Empty target of the constructor site; the field assignments have already happened by the
     * time it is reached.
     */
    private void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_CameraDeviceCallbacks_1$__constructor__(CameraDeviceImpl.CameraDeviceCallbacks callbacks, int errorCode) {

    }
    private void __constructor__(CameraDeviceImpl.CameraDeviceCallbacks callbacks, int errorCode) {
        $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_CameraDeviceCallbacks_1$__constructor__(callbacks, errorCode);
    }
    /**
     * Fields are assigned before $$robo$init and the site call, so both of those see a populated
     * instance.
     */
    CameraDeviceImpl$CameraDeviceCallbacks$1(CameraDeviceImpl.CameraDeviceCallbacks callbacks, int errorCode) {
        this.callbacks = callbacks;
        this.errorCode = errorCode;
        $$robo$init();
        siteConstructor(this, callbacks, errorCode);
    }

    CameraDeviceImpl.CameraDeviceCallbacks callbacks;
int errorCode;
    private static void siteRun(CameraDeviceImpl$CameraDeviceCallbacks$1 self) {
        {
            Linkage linked = Linkage.cells.get(3);
            // Cell 3 links "run" with runType, so the site target takes only the receiver.
            if (linked == null) try { linked = Linkage.keep(3, Linkage.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "run", runType(), runHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(3, null, error); }
            try { ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self); } catch (Throwable t) { throw Linkage.pass(t); }
        }
    }
    private static java.lang.invoke.MethodType runType() {
        {
            Class<?>[] parameters = {android.hardware.camera2.impl.CameraDeviceImpl$CameraDeviceCallbacks$1.class};
            return java.lang.invoke.MethodType.methodType(void.class, parameters);
        }
    }
    private static java.lang.invoke.MethodHandle runHandle() {
        {
            Linkage linked = Linkage.cells.get(4);
            // Cell 4 holds the private run body; findSpecial gives it type (self)void, matching
            // runType.
            if (linked == null) try { linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(android.hardware.camera2.impl.CameraDeviceImpl$CameraDeviceCallbacks$1.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_CameraDeviceCallbacks_1$" + "run", runHandleType(), android.hardware.camera2.impl.CameraDeviceImpl$CameraDeviceCallbacks$1.class), null); } catch (ReflectiveOperationException | LinkageError error) { linked = Linkage.keep(4, null, (error instanceof LinkageError)? (LinkageError)error : Linkage.failure((ReflectiveOperationException)error)); }
            return (java.lang.invoke.MethodHandle) linked.get();
        }
    }
    private static java.lang.invoke.MethodType runHandleType() {
        {
            Class<?>[] parameters = {};
            return java.lang.invoke.MethodType.methodType(void.class, parameters);
        }
    }
    private final void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_CameraDeviceCallbacks_1$run() {
        // Closure is checked when the runnable executes, not when it is created, so an error
        // queued while the device was open is dropped if it runs after close.
        if (!callbacks.this$0.isClosed()) {
  // Reports through the outer device's mDeviceCallback, passing that same device and the stored
  // code unchanged.
  callbacks.this$0.mDeviceCallback.onError(callbacks.this$0, errorCode);
 }
    }

    private static Object siteInit(CameraDeviceImpl$CameraDeviceCallbacks$1 self) {
        {
            Linkage linked = Linkage.cells.get(5);
            // Uses the separate bootstrapInit handle from cell 6 with only lookup, name and type,
            // matching the three-parameter initBootstrapType; no target handle is passed.
            if (linked == null) try { linked = Linkage.keep(5, Linkage.site( initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null); } catch (LinkageError error) { linked = Linkage.keep(5, null, error); }
            // The (Object) cast gives the invocation the exact Object return type that initType
            // declares, as invokeExact requires.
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
            Class<?>[] parameters = {android.hardware.camera2.impl.CameraDeviceImpl$CameraDeviceCallbacks$1.class};
            return java.lang.invoke.MethodType.methodType(Object.class, parameters);
        }
    }
    /**
     * Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown on use.
     */
    private static final class Linkage {
        /**
         * Slot meanings: 0 is the constructor site, 1 the bootstrap handle, 2 the constructor
         * handle, 3 the run site, 4 the run handle, 5 the init site and 6 the init bootstrap
         * handle.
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
            // compareAndSet from null lets the first thread to finish win; a racing thread
            // discards its own result and returns the stored one, so all callers share one value
            // or one error.
            cells.compareAndSet(i, null, new Linkage(value, error));
            linked = cells.get(i); return linked;
        }

        Object get() {
            // A stored failure is thrown again on every use, so once an error is kept that cell
            // never retries linking.
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Rejects a result that is not a CallSite, or whose target type differs from
                // arguments[2], the requested MethodType; both exceptions are caught below and
                // wrapped.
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
                // Requires a leading Lookup parameter and at least two parameters; the identity
                // handle for the class in arguments[2] then casts the bootstrap result to that
                // type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Picks the error by exception kind: IllegalAccessException gives IllegalAccessError,
            // NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
            // NoSuchFieldError, and anything else keeps IncompatibleClassChangeError.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // The cause is the exception's own cause when present, else the exception itself; if
            // that cause is already a LinkageError, it is returned in place of the new error.
            error.initCause(thrown.getCause() == null? thrown: thrown.getCause());
            if (thrown.getCause() instanceof LinkageError) error = (LinkageError)thrown.getCause();
            return error;
        }

        /**
         * Erasure makes the cast a no-op, so a checked Throwable leaves without being declared;
         * the RuntimeException return type lets callers write throw pass(t) so the compiler treats
         * the path as ended.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
