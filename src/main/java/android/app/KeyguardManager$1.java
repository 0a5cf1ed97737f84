/*
 * Adapts a KeyguardManager.OnKeyguardExitResult callback to the IOnKeyguardExitResult.Stub binder
 * interface, routing each public entry point through a CallSite that is linked on first use
 * instead of a direct call. The constructor stores both arguments, fills the per-instance data
 * slot through $$robo$init, then calls callConstructor; onKeyguardExitResult calls
 * callOnKeyguardExitResult. Each call helper asks a bootstrap handle from InvokeDynamicSupport for
 * a CallSite, passing the method name, its exact type and a findSpecial handle to the matching
 * $$robo$$ body method, then invokes the site's target. The nested Linkage class holds one
 * seven-slot cache shared by all instances, and the first site, handle or linking error stored in
 * a slot is reused afterwards.
 */
package android.app;

import android.os.RemoteException;
import android.view.IOnKeyguardExitResult;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class KeyguardManager$1
extends IOnKeyguardExitResult.Stub
implements ShadowedObject {
    /**
     * Per-instance data returned by the initializing call site; transient, so Java serialization
     * skips it, and assigned only while it is still null.
     */
    public transient Object __robo_data__;
    KeyguardManager keyguardManager;
    /**
     * Receiver of exit results; when null, the body method drops the result.
     */
    KeyguardManager.OnKeyguardExitResult callback;

    /**
     * Empty constructor body; handle$1 binds to it, and that handle is the target given to the
     * bootstrap for the "__constructor__" site.
     */
    private void $$robo$$android_app_KeyguardManager_1$__constructor__(KeyguardManager keyguardManager, KeyguardManager.OnKeyguardExitResult onKeyguardExitResult) {
    }

    /**
     * Real body of onKeyguardExitResult, reached through the call site built in
     * callOnKeyguardExitResult; it forwards success to the stored callback and skips a null
     * callback.
     */
    private final void $$robo$$android_app_KeyguardManager_1$onKeyguardExitResult(boolean success) throws RemoteException {
        if (this.callback != null) {
            this.callback.onKeyguardExitResult(success);
        }
    }

    private void __constructor__(KeyguardManager keyguardManager, KeyguardManager.OnKeyguardExitResult onKeyguardExitResult) {
        this.$$robo$$android_app_KeyguardManager_1$__constructor__(keyguardManager, onKeyguardExitResult);
    }

    /**
     * Both fields are set before $$robo$init and callConstructor run, so any call site target
     * already sees them. On first use, new KeyguardManager$1(km, cb) links slot 6, then 5 (init),
     * then slots 1, 2 and 0 (constructor).
     */
    KeyguardManager$1(KeyguardManager keyguardManager, KeyguardManager.OnKeyguardExitResult onKeyguardExitResult) {
        this.keyguardManager = keyguardManager;
        this.callback = onKeyguardExitResult;
        this.$$robo$init();
        KeyguardManager$1.callConstructor(this, keyguardManager, onKeyguardExitResult);
    }

    @Override
    public void onKeyguardExitResult(boolean success) throws RemoteException {
        // Delegates to the call site in slot 3 rather than calling the body method directly.
        KeyguardManager$1.callOnKeyguardExitResult(this, success);
    }

    /**
     * Sets up only the data slot; keyguardManager and callback stay null and no constructor call
     * site runs.
     */
    public KeyguardManager$1() {
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps the first value, so a second call does not run initializing again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = KeyguardManager$1.initializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links slot 0 on first use: the bootstrap receives the lookup, the name "__constructor__",
     * the type (KeyguardManager$1, KeyguardManager, OnKeyguardExitResult)void, the body handle and
     * 0. A LinkageError is cached in the slot, so later calls rethrow it without trying to link
     * again.
     */
    private static void callConstructor(KeyguardManager$1 self, KeyguardManager keyguardManager, KeyguardManager.OnKeyguardExitResult onKeyguardExitResult) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.site(KeyguardManager$1.handle$0(), MethodHandles.lookup(), "__constructor__", KeyguardManager$1.type$1(), KeyguardManager$1.handle$1(), 0), null);
            }
            catch (LinkageError linkageError) {
                cell = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact needs the static argument types to match the site type exactly; any
        // throwable, checked or not, is rethrown unchanged through pass.
        try {
            ((CallSite)cell.get()).getTarget().invokeExact(self, keyguardManager, onKeyguardExitResult);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap with type$0 and caches it in slot 1; failure turns
     * reflective failures into LinkageErrors, so cell.get() throws them on every later call.
     */
    private static MethodHandle handle$0() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", KeyguardManager$1.type$0()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cell = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Bootstrap signature (Lookup, String, MethodType, MethodHandle, int) returning CallSite,
     * matching the five arguments the call helpers pass to Linkage.site.
     */
    private static MethodType type$0() {
        Class<?>[] classArray = new Class[5];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[2] = MethodType.class;
        classArray[3] = MethodHandle.class;
        classArray[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, classArray);
    }

    /**
     * Call-site type for the constructor route; the receiver comes first, so it has one more
     * parameter than type$2.
     */
    private static MethodType type$1() {
        Class<?>[] classArray = new Class[3];
        classArray[0] = KeyguardManager$1.class;
        classArray[1] = KeyguardManager.class;
        classArray[2] = KeyguardManager.OnKeyguardExitResult.class;
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * findSpecial with KeyguardManager$1 as the caller binds the private body method without
     * virtual dispatch. The resulting handle takes the receiver first, which gives it type$1's
     * shape.
     */
    private static MethodHandle handle$1() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(KeyguardManager$1.class, "$$robo$$android_app_KeyguardManager_1$__constructor__", KeyguardManager$1.type$2(), KeyguardManager$1.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cell = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType type$2() {
        Class<?>[] classArray = new Class[2];
        classArray[0] = KeyguardManager.class;
        classArray[1] = KeyguardManager.OnKeyguardExitResult.class;
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Same pattern as callConstructor for slot 3, using the name "onKeyguardExitResult" and
     * handle$2 as the body; success stays a primitive boolean so it matches type$3 under
     * invokeExact.
     */
    private static void callOnKeyguardExitResult(KeyguardManager$1 self, boolean success) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(KeyguardManager$1.handle$0(), MethodHandles.lookup(), "onKeyguardExitResult", KeyguardManager$1.type$3(), KeyguardManager$1.handle$2(), 0), null);
            }
            catch (LinkageError linkageError) {
                cell = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite)cell.get()).getTarget().invokeExact(self, success);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType type$3() {
        Class<?>[] classArray = new Class[2];
        classArray[0] = KeyguardManager$1.class;
        classArray[1] = Boolean.TYPE;
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Slot 4 caches the special handle to the exit-result body, typed (boolean)void before the
     * receiver is prepended.
     */
    private static MethodHandle handle$2() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(KeyguardManager$1.class, "$$robo$$android_app_KeyguardManager_1$onKeyguardExitResult", KeyguardManager$1.type$4(), KeyguardManager$1.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cell = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType type$4() {
        Class<?>[] classArray = new Class[1];
        classArray[0] = Boolean.TYPE;
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Builds slot 5 through the three-argument bootstrapInit from handle$3, with no body handle or
     * int, and returns the site target's result for self, which $$robo$init stores.
     */
    private static Object initializing(KeyguardManager$1 self) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.site(KeyguardManager$1.handle$3(), MethodHandles.lookup(), "initializing", KeyguardManager$1.type$6()), null);
            }
            catch (LinkageError linkageError) {
                cell = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return ((CallSite)cell.get()).getTarget().invokeExact(self);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 6 caches InvokeDynamicSupport.bootstrapInit, typed by type$5 as (Lookup, String,
     * MethodType) returning CallSite.
     */
    private static MethodHandle handle$3() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", KeyguardManager$1.type$5()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cell = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType type$5() {
        Class<?>[] classArray = new Class[3];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType type$6() {
        Class<?>[] classArray = new Class[1];
        classArray[0] = KeyguardManager$1.class;
        return MethodType.methodType(Object.class, classArray);
    }

    // Caches each linked call site or handle, or the error from linking it, by slot index.
    private static final class Linkage {
        /**
         * In every call shown, exactly one of value and error is non-null.
         */
        final Object value;
        final LinkageError error;
        /**
         * Slots shared by all instances: 0 constructor site, 1 bootstrap handle, 2 constructor
         * body handle, 3 exit-result site, 4 exit-result body handle, 5 init site, 6 bootstrapInit
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet keeps only the first entry stored for a slot. A thread that loses the
            // race gets the winner's entry back, so all callers share one site or one error.
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                // Throws the cached error on every call, so a slot that failed to link stays
                // failed for the life of the class.
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap and checks that the result is a CallSite whose target type equals
         * objectArray[2], the requested type. Errors pass through unchanged; any other throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object callSite = methodHandle.invokeWithArguments(objectArray);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle whose first parameter is a Lookup and that takes at least two
         * parameters. It runs the handle and passes the result through an identity handle for the
         * class at objectArray[2], which converts the result to that type.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError, with the original cause, or the exception itself, as the
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The unchecked cast to T lets callers write throw pass(t) without declaring checked
            // exceptions; the method never returns.
            throw (T) throwable;
        }

        static {
            // One slot for each index 0 to 6; null means the slot is not linked yet.
            cells = new AtomicReferenceArray(7);
        }
    }
}
