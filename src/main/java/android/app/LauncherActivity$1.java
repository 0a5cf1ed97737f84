/*
 * Adapts a LauncherActivity to View.OnClickListener so that a click finishes that activity, with
 * the constructor and onClick each routed through a CallSite linked on first use. Construction
 * stores the activity, fills the per-instance data slot through $$robo$init, then runs the
 * constructor call site; onClick runs the click call site. Each call helper passes
 * InvokeDynamicSupport's bootstrap the method name, the exact type and a findSpecial handle to the
 * matching $$robo$$ body, then invokes the returned site's target. The nested Linkage class holds
 * one seven-slot cache shared by all instances, keeping the first site, handle or linking error
 * stored per slot.
 */
package android.app;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LauncherActivity$1
implements View.OnClickListener,
ShadowedObject {
    /**
     * Filled by the initializing call site on first $$robo$init; transient, so Java serialization
     * skips it.
     */
    public transient Object __robo_data__;
    /**
     * Activity that a click finishes; set only by the one-argument constructor.
     */
    LauncherActivity launcherActivity;

    /**
     * Empty constructor body; handle$1 binds to it for the "__constructor__" site in slot 0.
     */
    private void $$robo$$android_app_LauncherActivity_1$__constructor__(LauncherActivity launcherActivity) {
    }

    /**
     * Real click behaviour, reached only through the slot 3 call site; the View argument is
     * ignored.
     */
    private final void $$robo$$android_app_LauncherActivity_1$onClick(View view) {
        this.launcherActivity.finish();
    }

    private void __constructor__(LauncherActivity launcherActivity) {
        this.$$robo$$android_app_LauncherActivity_1$__constructor__(launcherActivity);
    }

    /**
     * The field is assigned before $$robo$init and the constructor site run, so their targets can
     * read it. On first use this links slot 6 and 5 for init, then 1, 2 and 0 for the constructor.
     */
    LauncherActivity$1(LauncherActivity launcherActivity) {
        this.launcherActivity = launcherActivity;
        this.$$robo$init();
        LauncherActivity$1.callConstructor(this, launcherActivity);
    }

    @Override
    public void onClick(View view) {
        // Goes through the call site in slot 3 rather than straight to the body method.
        LauncherActivity$1.callOnClick(this, view);
    }

    /**
     * Initializes only the data slot; launcherActivity stays null and no constructor site runs.
     */
    public LauncherActivity$1() {
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // Runs initializing only while the slot is empty, so the first stored value is kept.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = LauncherActivity$1.initializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first call, links slot 0 by invoking the bootstrap with the lookup, "__constructor__",
     * the type (LauncherActivity$1, LauncherActivity)void, the body handle from handle$1 and 0. A
     * LinkageError is cached instead, so every later call rethrows it.
     */
    private static void callConstructor(LauncherActivity$1 self, LauncherActivity launcherActivity) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.site(LauncherActivity$1.handle$0(), MethodHandles.lookup(), "__constructor__", LauncherActivity$1.type$1(), LauncherActivity$1.handle$1(), 0), null);
            }
            catch (LinkageError linkageError) {
                cell = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact requires the argument types to match the site's type exactly; any throwable
        // escapes unchanged through pass.
        try {
            ((CallSite)cell.get()).getTarget().invokeExact(self, launcherActivity);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches InvokeDynamicSupport.bootstrap found with type$0; reflective failures are
     * converted by failure and cached, so they are thrown again on each use.
     */
    private static MethodHandle handle$0() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", LauncherActivity$1.type$0()), null);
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
     * Five-parameter bootstrap shape (Lookup, String, MethodType, MethodHandle, int) returning
     * CallSite, matching the arguments that callConstructor and callOnClick pass.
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
     * Receiver-first form of type$2, the type the constructor call site must report.
     */
    private static MethodType type$1() {
        Class<?>[] classArray = new Class[2];
        classArray[0] = LauncherActivity$1.class;
        classArray[1] = LauncherActivity.class;
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * findSpecial with this class as the caller yields a non-virtual handle to the private
     * constructor body, with the receiver added as its first parameter.
     */
    private static MethodHandle handle$1() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(LauncherActivity$1.class, "$$robo$$android_app_LauncherActivity_1$__constructor__", LauncherActivity$1.type$2(), LauncherActivity$1.class), null);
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
        Class<?>[] classArray = new Class[1];
        classArray[0] = LauncherActivity.class;
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Same linking steps as callConstructor, for slot 3 with the name "onClick", type
     * (LauncherActivity$1, View)void and the body handle from handle$2.
     */
    private static void callOnClick(LauncherActivity$1 self, View view) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(LauncherActivity$1.handle$0(), MethodHandles.lookup(), "onClick", LauncherActivity$1.type$3(), LauncherActivity$1.handle$2(), 0), null);
            }
            catch (LinkageError linkageError) {
                cell = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite)cell.get()).getTarget().invokeExact(self, view);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType type$3() {
        Class<?>[] classArray = new Class[2];
        classArray[0] = LauncherActivity$1.class;
        classArray[1] = View.class;
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Slot 4 holds the special handle to the click body, declared (View)void before the receiver
     * is prepended.
     */
    private static MethodHandle handle$2() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(LauncherActivity$1.class, "$$robo$$android_app_LauncherActivity_1$onClick", LauncherActivity$1.type$4(), LauncherActivity$1.class), null);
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
        classArray[0] = View.class;
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Links slot 5 through bootstrapInit (handle$3) with only the lookup, the name and type$6, and
     * returns the target's result for self, which $$robo$init stores.
     */
    private static Object initializing(LauncherActivity$1 self) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.site(LauncherActivity$1.handle$3(), MethodHandles.lookup(), "initializing", LauncherActivity$1.type$6()), null);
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
     * Caches InvokeDynamicSupport.bootstrapInit in slot 6, typed (Lookup, String, MethodType)
     * returning CallSite.
     */
    private static MethodHandle handle$3() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", LauncherActivity$1.type$5()), null);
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
        classArray[0] = LauncherActivity$1.class;
        return MethodType.methodType(Object.class, classArray);
    }

    // Caches each linked call site or handle, or the error from linking it, by slot index.
    private static final class Linkage {
        /**
         * Each entry built here carries either a value or an error, never both.
         */
        final Object value;
        final LinkageError error;
        /**
         * Indexes 0 to 6: constructor site, bootstrap handle, constructor body handle, click site,
         * click body handle, init site, bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage keep(int n, Object object, LinkageError linkageError) {
            // Only the first entry placed in a slot survives the compareAndSet; the re-read
            // returns it, so racing threads all end up with the same entry.
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            // A stored error is thrown on every access, so linking is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap, then requires a CallSite whose target type equals the requested type
         * at objectArray[2]. Errors are rethrown as is and other throwables become
         * BootstrapMethodError.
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
         * Rejects handles that take fewer than two parameters or whose first parameter is not a
         * Lookup. It then converts the handle's result through an identity handle for the class in
         * objectArray[2].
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
         * Returns a LinkageError cause unchanged. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
         * IncompatibleClassChangeError, and chains the original cause or the exception itself.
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
            // The cast to the type parameter hides checked exceptions from the compiler, so call
            // sites can use throw pass(t); nothing is ever returned.
            throw (T) throwable;
        }

        static {
            // All seven slots start null, which the call helpers read as not yet linked.
            cells = new AtomicReferenceArray(7);
        }
    }
}
