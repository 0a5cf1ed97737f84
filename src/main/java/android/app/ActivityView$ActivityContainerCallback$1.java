/*
 * A Runnable that, when run, tells the view callback held through a weak reference that all
 * activities are complete, unless that callback has already been collected. The constructor and
 * run bodies live in private $$robo$$ methods and are reached through call sites that
 * InvokeDynamicSupport builds lazily from handles to them, while __robo_data__ is filled by a
 * separate init site. Each link result, or the LinkageError raised while linking, is stored once
 * in a slot of Linkage.cells and reused by every later call, so linking cost and link failures
 * both persist for the class.
 */
package android.app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject by handing out __robo_data__ through $$robo$getData; each constructor
 * runs $$robo$init to set it.
 */
public class ActivityView$ActivityContainerCallback$1 implements Runnable, ShadowedObject {
    /**
     * Object produced by the init call site for this instance; transient, so default Java
     * serialization skips it.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Held weakly so this runnable does not keep the callback alive; run reads it at run time and
     * may find it cleared.
     */
    WeakReference callbackRef;
    /**
     * The view passed to the callback when all activities complete; null when built by the
     * no-argument constructor.
     */
    ActivityView activityView;
    ActivityView.ActivityContainerCallback containerCallback;
    /**
     * Empty target: the constructor assigns all three fields itself before the call site fires, so
     * invoking this handle does nothing further.
     */
    private void $$robo$$android_app_ActivityView_ActivityContainerCallback_1$__constructor__(ActivityView.ActivityContainerCallback activityContainerCallback, WeakReference weakReference, ActivityView activityView) {
    }
    /**
     * Real run logic, reached through the handle built in runHandle.
     */
    private final void $$robo$$android_app_ActivityView_ActivityContainerCallback_1$run() {
        ActivityView.ActivityViewCallback activityViewCallback = (ActivityView.ActivityViewCallback) callbackRef.get();
        // A cleared weak reference yields null, and the notification is then dropped silently
        // rather than failing.
        if (activityViewCallback != null) {
            activityViewCallback.onAllActivitiesComplete(activityView);
        }
    }
    private void __constructor__(ActivityView.ActivityContainerCallback activityContainerCallback, WeakReference weakReference, ActivityView activityView) {
        $$robo$$android_app_ActivityView_ActivityContainerCallback_1$__constructor__(activityContainerCallback, weakReference, activityView);
    }
    /**
     * Fields are assigned before $$robo$init and the constructor site run, so neither the init
     * target nor the constructor target can see them unset.
     */
    ActivityView$ActivityContainerCallback$1(ActivityView.ActivityContainerCallback activityContainerCallback, WeakReference weakReference, ActivityView activityView) {
        this.containerCallback = activityContainerCallback;
        this.callbackRef = weakReference;
        this.activityView = activityView;
        $$robo$init();
        constructorSite(this, activityContainerCallback, weakReference, activityView);
    }
    @Override
    public void run() {
        // Dispatches through the linked call site rather than calling the private body, so the
        // bootstrap's chosen target decides what runs. The first call pays for linking.
        runSite(this);
    }

    /**
     * Leaves every field null and skips the constructor call site, running only $$robo$init.
     */
    public ActivityView$ActivityContainerCallback$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Sets __robo_data__ once while initSite returns non-null; a null result leaves the field
        // empty for a later retry.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0: on first use, asks the bootstrap for a CallSite named __constructor__ of type
     * (runnable, ActivityContainerCallback, WeakReference, ActivityView)void, giving it the empty
     * private body and the int 0. A LinkageError raised here is stored, so later constructions
     * rethrow it.
     */
    private static void constructorSite(ActivityView$ActivityContainerCallback$1 runnable, ActivityView.ActivityContainerCallback activityContainerCallback, WeakReference weakReference, ActivityView activityView) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact demands an exact type match; the four parameters are declared with
        // constructorType's types, so the call links without conversion. Failures are rethrown
        // unchanged through pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(runnable, activityContainerCallback, weakReference, activityView);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1: looks up the static InvokeDynamicSupport.bootstrap once; a lookup failure is
     * converted and cached, so get() throws it now and on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the five values site supplies: the lookup, the name, the requested type, the
        // target handle and an int.
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType constructorType() {
        // The receiver leads because the site receives the runnable as an extra first argument.
        Class<?>[] parameterTypes = {ActivityView$ActivityContainerCallback$1.class, ActivityView.ActivityContainerCallback.class, WeakReference.class, ActivityView.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // With this class as the special caller, findSpecial reaches the private method
                // without virtual dispatch and prepends the receiver, turning
                // (ActivityContainerCallback, WeakReference, ActivityView)void into exactly
                // constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActivityView$ActivityContainerCallback$1.class, "$$robo$$android_app_ActivityView_ActivityContainerCallback_1$__constructor__", constructorTargetType(), ActivityView$ActivityContainerCallback$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorTargetType() {
        // Listed without the receiver, which findSpecial prepends.
        Class<?>[] parameterTypes = {ActivityView.ActivityContainerCallback.class, WeakReference.class, ActivityView.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Slot 3: links run with type (runnable)void in the same way as the constructor site; a stored
     * failure is rethrown on every run.
     */
    private static void runSite(ActivityView$ActivityContainerCallback$1 runnable) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(runnable);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType runType() {
        Class<?>[] parameterTypes = {ActivityView$ActivityContainerCallback$1.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // Slot 4: handle to the private run body. The empty target type gains the receiver
                // and becomes (runnable)void, equal to runType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActivityView$ActivityContainerCallback$1.class, "$$robo$$android_app_ActivityView_ActivityContainerCallback_1$run", runTargetType(), ActivityView$ActivityContainerCallback$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType runTargetType() {
        // No parameters: the private run body needs only the receiver that findSpecial adds.
        Class<?>[] parameterTypes = new Class[0];
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Slot 5: bootstrapInit takes no target handle, so only the lookup, name and type are passed.
     * Its target maps the runnable to the Object kept in __robo_data__.
     */
    private static Object initSite(ActivityView$ActivityContainerCallback$1 runnable) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(runnable);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // Slot 6: resolves the static InvokeDynamicSupport.bootstrapInit once, caching a
                // failure the same way as the other handles.
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType initType() {
        // One parameter and an Object result, matching the invokeExact call in initSite and its
        // cast to Object.
        Class<?>[] parameterTypes = {ActivityView$ActivityContainerCallback$1.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Caches link outcomes for this class. Each of the seven slots ends up holding either a
     * resolved value or the error raised resolving it, and is never overwritten.
     */
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap, 2 constructor target, 3 run site, 4 run target,
         * 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static Linkage keep(int cell, Object value, LinkageError linkageError) {
            // Only an empty slot is written, so under a race the first stored result wins and all
            // callers get that Linkage back, not their own.
            cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call when there is one, so a failed link stays failed.
         */
        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError == null) {
                return this.value;
            }
            throw linkageError;
        }

        /**
         * Invokes a bootstrap with the requested MethodType at index 2. A result that is not a
         * CallSite, or whose target type differs from the requested type, raises an exception that
         * is wrapped in BootstrapMethodError. Errors are rethrown as they are.
         */
        static Object site(MethodHandle methodHandle, Object... arguments) {
            try {
                Object result = methodHandle.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) result).getTarget().type().equals(arguments[2])) {
                    return result;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... arguments) {
            try {
                // Rejects bootstraps with fewer than two parameters or without a leading Lookup.
                // It then casts the bootstrap's result to the class in arguments[2] through an
                // identity handle.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. An existing LinkageError cause is returned
         * directly. Access, missing-method and missing-field exceptions become IllegalAccessError,
         * NoSuchMethodError and NoSuchFieldError; anything else becomes
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it as checked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Returns RuntimeException only so callers can write throw pass(...); it never
            // returns, because the erased cast lets the throwable escape as it is.
            throw (T) throwable;
        }
    }
}
