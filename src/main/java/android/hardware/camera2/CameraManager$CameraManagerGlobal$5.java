/*
 * Runs a check on a camera manager's shared state: when its camera service comes back null, it
 * asks that state to schedule a reconnection while holding the state's lock. The public run and
 * the two-argument constructor do not hold the logic themselves. They forward through call sites
 * that Robolectric's InvokeDynamicSupport builds, and those call sites target the private body
 * methods. The Linkage class links each call site or method handle once, keeps it in a shared
 * slot, and reuses it on every later call, so run can be dispatched without reflection after the
 * first use.
 */
package android.hardware.camera2;

import android.hardware.ICameraService;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CameraManager$CameraManagerGlobal$5 implements Runnable, ShadowedObject  {

    /**
     * Holds the object returned by the initializing call site. The $$robo$init null check sets it
     * no more than once for each instance.
     */
    public transient java.lang.Object __robo_data__; private void $$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_5$__constructor__(CameraManager.CameraManagerGlobal managerGlobal){}
    /**
     * Reads the service from global, so global must already be set when this runs. The
     * reconnection request is made inside global.mLock because the called method expects that lock
     * to be held.
     */
    private final void $$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_5$run(){
        ICameraService cameraService = global.getCameraService();
        if (cameraService == null) {
            synchronized (global.mLock) {
                global.scheduleCameraServiceReconnectionLocked();
            }
        }
    }

    private void __constructor__(CameraManager.CameraManagerGlobal managerGlobal) {
        $$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_5$__constructor__(managerGlobal);
    }

/**
 * The managerGlobal passed to the two-argument constructor, read by the run body.
 */
CameraManager.CameraManagerGlobal global;
    CameraManager$CameraManagerGlobal$5(final CameraManager.CameraManagerGlobal managerGlobal) {
        // Set before the bound constructor call, so the body already sees global whenever the call
        // site runs.
        global = managerGlobal;
        $$robo$init();
        bindConstructor(this, managerGlobal);
    }

    @Override
    public void run() {
        // Sends the call through the run call site in slot 3, which reaches the private run body.
        bindRun(this);
    }

    protected void $$robo$init(){
        if (__robo_data__ == null) {
            __robo_data__ = bindInitializing(this);
        }
    }

    public CameraManager$CameraManagerGlobal$5() {
        $$robo$init();
    }

    public java.lang.Object $$robo$getData(){
        return __robo_data__;
    }

    /**
     * Links slot 0 on first use. The bootstrap receives (lookup, "__constructor__",
     * constructorType, constructorHandle, 0), matching the five parameters in bootstrapType.
     */
    private static void bindConstructor(CameraManager$CameraManagerGlobal$5 self, CameraManager.CameraManagerGlobal managerGlobal) {
        try {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null)
                try {
                    // If site throws anything other than an Error, it comes back as a
                    // BootstrapMethodError, which is a LinkageError. That failure is then cached,
                    // so later calls rethrow it instead of linking again.
                    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
                }
                catch (LinkageError e) {
                    linked = Linkage.keep(0, null, e);
                }
            CallSite callSite = (CallSite) linked.get();
            // invokeExact needs the target type to match (CameraManager$CameraManagerGlobal$5,
            // CameraManagerGlobal)void exactly, and site already checked this when linking.
            callSite.getTarget().invokeExact(self, managerGlobal);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once and shares it through slot 1 for both the
     * constructor and run call sites.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        try {

            Linkage linked = Linkage.cells.get(1);
            if (linked == null)
                try {
                    linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
                }
                catch (ReflectiveOperationException e) {
                    // Turns a failed lookup into a LinkageError so it can be cached and rethrown
                    // the same way as every other linkage failure.
                    linked = Linkage.keep(1, null, Linkage.failure(e));
                }
                catch (LinkageError e) {
                    linked = Linkage.keep(1, null, e);
                }
            return (java.lang.invoke.MethodHandle)linked.get();
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        try {
            return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class});
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Includes the receiver as the first parameter, because this is the type of the call site that
     * the caller invokes.
     */
    private static java.lang.invoke.MethodType constructorType() {
        try {
            return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {android.hardware.camera2.CameraManager$CameraManagerGlobal$5.class, android.hardware.camera2.CameraManager.CameraManagerGlobal.class});
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * findSpecial, with this class as the special caller, binds the private body with no virtual
     * dispatch. A lookup made inside this class is allowed to reach private members.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        try {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null)
                try {
                    linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraManager$CameraManagerGlobal$5.class, "$$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_5$__constructor__", constructorBodyType(), android.hardware.camera2.CameraManager$CameraManagerGlobal$5.class), null);
                }
                catch (ReflectiveOperationException e) {
                    linked = Linkage.keep(2, null, Linkage.failure(e));
                }
                catch (LinkageError e) {
                    linked = Linkage.keep(2, null, e);
                }
            return (java.lang.invoke.MethodHandle)linked.get();
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Leaves out the receiver, since findSpecial adds it. For example, (CameraManagerGlobal)void
     * becomes the handle type (CameraManager$CameraManagerGlobal$5, CameraManagerGlobal)void.
     */
    private static java.lang.invoke.MethodType constructorBodyType() {
        try {
            return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {android.hardware.camera2.CameraManager.CameraManagerGlobal.class});
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern as bindConstructor, using slot 3 for the call site and slot 4 for the body
     * handle.
     */
    private static void bindRun(CameraManager$CameraManagerGlobal$5 self) {
        try {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null)
                try {
                    linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
                }
                catch (LinkageError e) {
                    linked = Linkage.keep(3, null, e);
                }
            CallSite callSite = (CallSite) linked.get();
            callSite.getTarget().invokeExact(self);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType runType() {
        try {
            return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {android.hardware.camera2.CameraManager$CameraManagerGlobal$5.class});
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle runHandle() {
        try {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null)
                try {
                    linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraManager$CameraManagerGlobal$5.class, "$$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_5$run", noArgsType(), android.hardware.camera2.CameraManager$CameraManagerGlobal$5.class), null);
                }
                catch (ReflectiveOperationException e) {
                    linked = Linkage.keep(4, null, Linkage.failure(e));
                }
                catch (LinkageError e) {
                    linked = Linkage.keep(4, null, e);
                }
            return (java.lang.invoke.MethodHandle)linked.get();
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Type of the run body without its receiver. findSpecial turns it into
     * (CameraManager$CameraManagerGlobal$5)void, which equals runType.
     */
    private static java.lang.invoke.MethodType noArgsType() {
        try {
            return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {});
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses a separate bootstrap, bootstrapInit, in slot 6, with no target handle or extra int. The
     * site it builds in slot 5 maps an instance to its data object.
     */
    private static java.lang.Object bindInitializing(CameraManager$CameraManagerGlobal$5 self) {
        try {
            Linkage linked = Linkage.cells.get(5);
            if (linked == null)
                try {
                    linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
                }
                catch (LinkageError e) {
                    linked = Linkage.keep(5, null, e);
                }
            return (java.lang.Object)((CallSite)linked.get()).getTarget().invokeExact(self);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle initHandle() {
        try {

            Linkage linked = Linkage.cells.get(6);
            if (linked == null)
                try {
                    linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
                }
                catch (ReflectiveOperationException e) {
                    linked = Linkage.keep(6, null, Linkage.failure(e));
                }
                catch (LinkageError e) {
                    linked = Linkage.keep(6, null, e);
                }
            return (java.lang.invoke.MethodHandle)linked.get();
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Three-parameter bootstrap form (Lookup, String, MethodType), matching the three arguments
     * passed in bindInitializing.
     */
    private static java.lang.invoke.MethodType initBootstrapType() {
        try {
            return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType initType() {
        try {
            return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] {android.hardware.camera2.CameraManager$CameraManagerGlobal$5.class});
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each linked call site or method handle in its own slot, keeping a linkage error to rethrow on later use.
    private static final class Linkage {
        /**
         * The linked call site or method handle. It is null when error is set.
         */
        final java.lang.Object value;
        final java.lang.LinkageError error;
        /**
         * Seven slots, one for each linked item: 0 constructor site, 1 bootstrap handle, 2
         * constructor body handle, 3 run site, 4 run body handle, 5 init site, 6 init bootstrap
         * handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);

        Linkage(java.lang.Object value, java.lang.LinkageError e) {
            this.value = value;
            error = e;
        }

        static Linkage keep(int id, java.lang.Object value, java.lang.LinkageError e) {
            // Only the first writer for a slot succeeds. A thread that loses the race gets the
            // stored entry back, so every caller ends up sharing the same linked object or the
            // same error.
            cells.compareAndSet(id, null, new Linkage(value, e));
            return cells.get(id);
        }

        /**
         * Rethrows the cached error on each use, so a failed link fails every time instead of
         * being retried.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static java.lang.Object site(java.lang.invoke.MethodHandle factory, java.lang.Object... args) {
            try {
                // args[2] is the MethodType the caller expects. Checking it here makes a wrong
                // bootstrap result fail at link time, not later in invokeExact.
                java.lang.Object made = factory.invokeWithArguments(args);
                if (! (made instanceof java.lang.invoke.CallSite))
                    throw new java.lang.ClassCastException();
                if (! ((java.lang.invoke.CallSite)made).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return made;
            }
            catch (java.lang.Error error) {
                throw error;
            }
            catch (java.lang.Throwable thr) {
                throw new java.lang.BootstrapMethodError(thr);
            }
        }

        /**
         * Requires a factory with at least two parameters whose first is a Lookup. The factory's
         * result is passed through an identity handle typed by the class in args[2], which checks
         * that the result has that type.
         */
        static java.lang.Object constant(java.lang.invoke.MethodHandle factory, java.lang.Object... args) {
            try {
                if (factory.type().parameterCount() < 2) throw new java.lang.BootstrapMethodError();
                if (factory.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>)args[2]).invoke(factory.invokeWithArguments(args));
            }
            catch (java.lang.Error error) {
                throw error;
            }
            catch (java.lang.Throwable thr) {
                throw new java.lang.BootstrapMethodError(thr);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise the exception maps to the matching
         * error, for example NoSuchMethodException to NoSuchMethodError, and anything unmatched to
         * IncompatibleClassChangeError. The cause is set to e's own cause, or to e when it has
         * none.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError)
                return (java.lang.LinkageError)e.getCause();
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException)
                error = new java.lang.IllegalAccessError(e.getMessage());
            if (e instanceof java.lang.NoSuchMethodException)
                error = new java.lang.NoSuchMethodError(e.getMessage());
            if (e instanceof java.lang.NoSuchFieldException)
                error = new java.lang.NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The unchecked cast lets any throwable, checked ones included, leave without being
         * declared. It never returns, and the RuntimeException return type lets callers write
         * throw Linkage.pass(t) so the compiler treats the path as ended.
         */
        static <X extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable thrown) throws X {
            throw (X)thrown;
        }
    }

}
