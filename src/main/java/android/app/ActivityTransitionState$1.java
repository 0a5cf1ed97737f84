/*
 * A one-shot pre-draw listener: on its first pre-draw callback it unregisters itself from the
 * final decor's tree observer and, if the transition state holds a return exit coordinator, starts
 * that exit with the activity's result code and result data. The constructor and onPreDraw do not
 * run their bodies directly but go through call sites linked on first use by Robolectric's
 * InvokeDynamicSupport bootstrap methods, which target the private $$robo$$ bodies. The
 * per-instance __robo_data__ is filled once through a third call site. The nested Linkage class
 * caches each call site, method handle or linking error in a seven-slot array shared by all
 * instances, so each slot is linked at most once and later calls reuse or rethrow that stored
 * result.
 */
package android.app;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActivityTransitionState$1
implements ViewTreeObserver.OnPreDrawListener, ShadowedObject {
    /**
     * These three fields are set by the three-argument constructor and read only by the onPreDraw
     * body, which uses them to reach the observer, the coordinator and the result values.
     */
    Activity activity;
    ViewGroup finalDecor;
    ActivityTransitionState transitionState;
    /**
     * Holds whatever initSite returns for this instance; $$robo$init writes it only while it is
     * still null.
     */
    public transient Object __robo_data__;

    /**
     * Bound by constructorHandle as the target handed to the constructor call site; the fields are
     * already assigned before that site is invoked.
     */
    private void $$robo$$android_app_ActivityTransitionState_1$__constructor__(ActivityTransitionState activityTransitionState, ViewGroup viewGroup, Activity activity) {
    }

    private void __constructor__(ActivityTransitionState activityTransitionState, ViewGroup viewGroup, Activity activity) {
        this.$$robo$$android_app_ActivityTransitionState_1$__constructor__(activityTransitionState, viewGroup, activity);
    }

    /**
     * The fields are assigned first and $$robo$init runs before the constructor call site, so
     * __robo_data__ is already present when the dispatched constructor runs.
     */
    ActivityTransitionState$1(ActivityTransitionState activityTransitionState, ViewGroup viewGroup, Activity activity) {
        this.transitionState = activityTransitionState;
        this.finalDecor = viewGroup;
        this.activity = activity;
        this.$$robo$init();
        constructorSite(this, activityTransitionState, viewGroup, activity);
    }

    private final boolean $$robo$$android_app_ActivityTransitionState_1$onPreDraw() {
        // Removing the listener first makes it one-shot, so later pre-draw passes of the decor
        // never reach this body again.
        this.finalDecor.getViewTreeObserver().removeOnPreDrawListener(this);
        // With no coordinator nothing is started, but the method still returns true.
        if (this.transitionState.mReturnExitCoordinator != null) {
            this.transitionState.mReturnExitCoordinator.startExit(this.activity.mResultCode, this.activity.mResultData);
        }
        // Returning true lets the current draw pass go ahead.
        return true;
    }

    @Override
    public boolean onPreDraw() {
        // The result is whatever the target of the call site in slot 3 returns.
        return onPreDrawSite(this);
    }

    /**
     * Sets up only __robo_data__; the three captured fields stay null.
     */
    public ActivityTransitionState$1() {
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // Both constructors call this, and the null check stops a second initSite call from
        // replacing data that already exists.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Dispatches the constructor body through a Robolectric call site, linked on first use.
    private static void constructorSite(ActivityTransitionState$1 self, ActivityTransitionState activityTransitionState, ViewGroup viewGroup, Activity activity) {
        // Slot 0 caches the constructor call site; if linking throws a LinkageError, that error is
        // cached instead, and every later get rethrows it.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The last five arguments go to the bootstrap as lookup, name, site type, target
                // handle and 0; site then checks the returned target against constructorSiteType.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(self, activityTransitionState, viewGroup, activity);
        }
        catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, checked ones included, instead of wrapping
            // it.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle that constructorSite and onPreDrawSite both use.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature: lookup, name, type, target handle and an int, returning
        // a CallSite.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        // The receiver comes first here, while constructorImplType leaves it out, because the
        // handle from findSpecial adds the receiver as its first parameter.
        Class<?>[] parameters = {ActivityTransitionState$1.class, ActivityTransitionState.class, ViewGroup.class, Activity.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as the special caller binds the private body without
                // virtual dispatch; the resulting handle type is (self, state, viewGroup,
                // activity)void, which is the same as the site type.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActivityTransitionState$1.class, "$$robo$$android_app_ActivityTransitionState_1$__constructor__", constructorImplType(), ActivityTransitionState$1.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] parameters = {ActivityTransitionState.class, ViewGroup.class, Activity.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static boolean onPreDrawSite(ActivityTransitionState$1 self) {
        // Slot 3 caches the onPreDraw call site, following the same pattern as slot 0.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPreDraw", onPreDrawSiteType(), onPreDrawHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            // invokeExact demands an exact type match, so the (boolean) cast makes the call shape
            // (ActivityTransitionState$1)boolean, which matches onPreDrawSiteType.
            return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(self);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType onPreDrawSiteType() {
        Class<?>[] parameters = {ActivityTransitionState$1.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static MethodHandle onPreDrawHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActivityTransitionState$1.class, "$$robo$$android_app_ActivityTransitionState_1$onPreDraw", onPreDrawImplType(), ActivityTransitionState$1.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType onPreDrawImplType() {
        // No parameters are listed; findSpecial adds the receiver, which gives
        // (ActivityTransitionState$1)boolean.
        Class<?>[] parameters = {};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static Object initSite(ActivityTransitionState$1 self) {
        // Slot 5 uses the bootstrapInit handle, which takes only lookup, name and type, so no
        // target handle is passed.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            // The (Object) cast keeps the invokeExact return type equal to initSiteType's Object.
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(self);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 6 caches the bootstrapInit handle, which only initSite uses.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {ActivityTransitionState$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Holds each lazily linked call site or method handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Index map: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * onPreDraw site, 4 onPreDraw body handle, 5 init site, 6 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final LinkageError error;
        final Object value;

        static {
            cells = new AtomicReferenceArray<>(7);
        }

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is unchecked, so any throwable escapes at runtime; the
            // RuntimeException return type lets callers write throw Linkage.pass(t).
            throw (T)throwable;
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A cause that is already a LinkageError is returned as it is.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // IncompatibleClassChangeError is the default and is replaced by a more specific type;
            // for example, a NoSuchMethodException becomes a NoSuchMethodError with the same
            // message, whose cause is the original cause or, if there is none, the exception
            // itself.
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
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

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // objectArray[2] is the site MethodType passed by the caller; a CallSite whose
                // target type differs gives WrongMethodTypeException, and a result that is not a
                // CallSite gives ClassCastException.
                Object callSite = methodHandle.invokeWithArguments(objectArray);
                if (callSite instanceof CallSite) {
                    callSite = (CallSite)callSite;
                    if (((CallSite)callSite).getTarget().type().equals(objectArray[2])) return callSite;
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Class<?> clazz = (Class<?>)objectArray[2];
                return MethodHandles.identity(clazz).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        Object get() {
            // A cached error is thrown again on every access, so a slot that failed to link keeps
            // failing without another link attempt.
            if (this.error == null) return this.value;
            throw this.error;
        }

        static Linkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet only stores into an empty slot; a thread that loses a race reads back
            // the winner's entry, so all callers share one outcome for each index.
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return cells.get(n);
        }
    }
}
