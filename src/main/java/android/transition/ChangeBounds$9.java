/*
 * Listens for a transition's cancel, end, pause and resume events and switches layout suppression
 * on a parent ViewGroup. Pause and cancel lift suppression, resume turns it back on, and end lifts
 * it only if no cancel came first. Each callback and the two-argument constructor do not run their
 * bodies directly. They go through a static invoke method that links a call site once, using
 * Robolectric's InvokeDynamicSupport, and that call site's target wraps the matching private
 * $$robo$$ body. Linked sites, handles and linking errors are kept in the 13 static Linkage$
 * cells, which all instances share.
 */
package android.transition;

import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Marks instances as ShadowedObject, so Robolectric can fetch the per-instance data through
 * $$robo$getData.
 */
public class ChangeBounds$9
extends Transition.TransitionListenerAdapter implements ShadowedObject {
    /**
     * Holds the object returned by the "initializing" call site. Transient, so serialization
     * leaves it out.
     */
    public transient Object __robo_data__;
    /**
     * Set by a cancel so that the end that follows does not unsuppress the parent a second time.
     */
    boolean mCanceled;
    /**
     * The ViewGroup whose layout suppression every callback body toggles.
     */
    ViewGroup parent;
    ChangeBounds changeBounds;

    private void __constructor__(ChangeBounds changeBounds, ViewGroup viewGroup) {
        this.$$robo$$android_transition_ChangeBounds_9$__constructor__(changeBounds, viewGroup);
    }

    /**
     * The fields are assigned before $$robo$init and the dispatched body, so both already see
     * parent and changeBounds.
     */
    ChangeBounds$9(ChangeBounds changeBounds, ViewGroup viewGroup) {
        super();
        this.changeBounds = changeBounds;
        this.parent = viewGroup;
        // Creates the Robolectric data before the constructor body is dispatched through its call
        // site.
        this.$$robo$init();
        // Routes through cell 0 to $$robo$$..._9$__constructor__, which resets mCanceled to false.
        ChangeBounds$9.invokeConstructor(this, changeBounds, viewGroup);
    }

    @Override
    public void onTransitionCancel(Transition transition) {
        // Each callback hands itself and the transition to a static invoker, whose call-site type
        // is (ChangeBounds$9, Transition)void.
        ChangeBounds$9.invokeTransitionCancel(this, transition);
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        ChangeBounds$9.invokeTransitionEnd(this, transition);
    }

    @Override
    public void onTransitionPause(Transition transition) {
        ChangeBounds$9.invokeTransitionPause(this, transition);
    }

    @Override
    public void onTransitionResume(Transition transition) {
        ChangeBounds$9.invokeTransitionResume(this, transition);
    }

    private void $$robo$$android_transition_ChangeBounds_9$__constructor__(ChangeBounds changeBounds, ViewGroup viewGroup) {
        this.mCanceled = false;
    }

    /**
     * Unsuppresses at once and records the cancel, so the later end callback does nothing.
     */
    private final void $$robo$$android_transition_ChangeBounds_9$onTransitionCancel(Transition transition) {
        this.parent.suppressLayout(false);
        this.mCanceled = true;
    }

    /**
     * Example: cancel then end calls suppressLayout(false) once, while end alone also calls it
     * once.
     */
    private final void $$robo$$android_transition_ChangeBounds_9$onTransitionEnd(Transition transition) {
        if (!this.mCanceled) {
            this.parent.suppressLayout(false);
        }
    }

    /**
     * Pausing lets the parent lay out again until resume suppresses it once more.
     */
    private final void $$robo$$android_transition_ChangeBounds_9$onTransitionPause(Transition transition) {
        this.parent.suppressLayout(false);
    }

    private final void $$robo$$android_transition_ChangeBounds_9$onTransitionResume(Transition transition) {
        this.parent.suppressLayout(true);
    }

    /**
     * Links once and then reuses the result: cell 0 holds the constructor call site or the
     * LinkageError from linking it, and that error is rethrown on every later call.
     */
    private static void invokeConstructor(ChangeBounds$9 self, ChangeBounds changeBounds, ViewGroup viewGroup) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Bootstrap arguments are the lookup, the name, the call-site type, the target
                // body handle and a trailing 0. Linkage$.site checks index 2, the type, against
                // the returned site.
                linked = Linkage$.keep(0, Linkage$.site(ChangeBounds$9.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", ChangeBounds$9.constructorType(), ChangeBounds$9.constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                // A failed link is cached too, so later constructions fail the same way without
                // retrying.
                linked = Linkage$.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, changeBounds, viewGroup);
            return;
        }
        catch (Throwable throwable) {
            // Throwables from the target, checked ones included, pass through unwrapped via
            // Linkage$.pass.
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle for InvokeDynamicSupport.bootstrap, shared by the constructor site
     * and the four callback sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", ChangeBounds$9.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Lookup failures are turned into LinkageErrors so they can be stored in the cell
                // and rethrown by get.
                linked = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's parameters: lookup, name, type, target handle and an int, returning a
     * CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType constructorType() {
        Class<?>[] classArray = new Class<?>[]{ChangeBounds$9.class, ChangeBounds.class, ViewGroup.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * findSpecial takes the body type without a receiver, so the returned handle becomes
     * (ChangeBounds$9, ChangeBounds, ViewGroup)void, which equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ChangeBounds$9.class, "$$robo$$android_transition_ChangeBounds_9$__constructor__", ChangeBounds$9.superConstructorType(), ChangeBounds$9.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage$.keep(2, null, Linkage$.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Describes the constructor body's own parameters. The receiver is added by findSpecial.
     */
    private static MethodType superConstructorType() {
        Class<?>[] classArray = new Class<?>[]{ChangeBounds.class, ViewGroup.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Same link-once pattern as invokeConstructor, using cell 3 for the site and cell 4 for the
     * body handle.
     */
    private static void invokeTransitionCancel(ChangeBounds$9 self, Transition transition) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(ChangeBounds$9.bootstrapHandle(), MethodHandles.lookup(), "onTransitionCancel", ChangeBounds$9.listenerType(), ChangeBounds$9.transitionCancelHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, transition);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Call-site type shared by all four callbacks: receiver plus the Transition.
     */
    private static MethodType listenerType() {
        Class<?>[] classArray = new Class<?>[]{ChangeBounds$9.class, Transition.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * The found handle has type (ChangeBounds$9, Transition)void, so it matches listenerType.
     */
    private static MethodHandle transitionCancelHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ChangeBounds$9.class, "$$robo$$android_transition_ChangeBounds_9$onTransitionCancel", ChangeBounds$9.transitionType(), ChangeBounds$9.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage$.keep(4, null, Linkage$.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Body type without the receiver, reused by all four findSpecial lookups.
     */
    private static MethodType transitionType() {
        Class<?>[] classArray = new Class<?>[]{Transition.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Uses cells 5 and 6.
     */
    private static void invokeTransitionEnd(ChangeBounds$9 self, Transition transition) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(ChangeBounds$9.bootstrapHandle(), MethodHandles.lookup(), "onTransitionEnd", ChangeBounds$9.listenerType(), ChangeBounds$9.transitionEndHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(5, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, transition);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodHandle transitionEndHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, MethodHandles.lookup().findSpecial(ChangeBounds$9.class, "$$robo$$android_transition_ChangeBounds_9$onTransitionEnd", ChangeBounds$9.transitionType(), ChangeBounds$9.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage$.keep(6, null, Linkage$.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Uses cells 7 and 8.
     */
    private static void invokeTransitionPause(ChangeBounds$9 self, Transition transition) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(ChangeBounds$9.bootstrapHandle(), MethodHandles.lookup(), "onTransitionPause", ChangeBounds$9.listenerType(), ChangeBounds$9.transitionPauseHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(7, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, transition);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodHandle transitionPauseHandle() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, MethodHandles.lookup().findSpecial(ChangeBounds$9.class, "$$robo$$android_transition_ChangeBounds_9$onTransitionPause", ChangeBounds$9.transitionType(), ChangeBounds$9.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage$.keep(8, null, Linkage$.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(8, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Uses cells 9 and 10.
     */
    private static void invokeTransitionResume(ChangeBounds$9 self, Transition transition) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(ChangeBounds$9.bootstrapHandle(), MethodHandles.lookup(), "onTransitionResume", ChangeBounds$9.listenerType(), ChangeBounds$9.transitionResumeHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(9, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, transition);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodHandle transitionResumeHandle() {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10, MethodHandles.lookup().findSpecial(ChangeBounds$9.class, "$$robo$$android_transition_ChangeBounds_9$onTransitionResume", ChangeBounds$9.transitionType(), ChangeBounds$9.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage$.keep(10, null, Linkage$.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(10, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Sets up only the Robolectric data. No fields are assigned and no constructor body is
     * dispatched.
     */
    public ChangeBounds$9() {
        this.$$robo$init();
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * The null check means only the first call that finds no data creates it, so repeated calls
     * keep the same object.
     */
    @Override
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = ChangeBounds$9.initData(this);
        }
    }

    /**
     * Cell 11 caches the "initializing" call site. It is linked through bootstrapInit with no
     * extra bootstrap arguments.
     */
    private static Object initData(ChangeBounds$9 self) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11, Linkage$.site(ChangeBounds$9.initBootstrapHandle(), MethodHandles.lookup(), "initializing", ChangeBounds$9.initType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(11, null, linkageError);
            }
        }
        try {
            // The (Object) cast makes the invokeExact return type match initType,
            // (ChangeBounds$9)Object.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 12 caches the handle for InvokeDynamicSupport.bootstrapInit.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", ChangeBounds$9.initBootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage$.keep(12, null, Linkage$.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(12, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType initType() {
        Class<?>[] classArray = new Class<?>[]{ChangeBounds$9.class};
        return MethodType.methodType(Object.class, classArray);
    }

    // Caches each linked call site or method handle, or the error from linking it, in a fixed cell.
    private static final class Linkage$ {
        /**
         * Thirteen slots, indexed 0 to 12. Each static linking method owns exactly one slot.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(13);
        /**
         * Exactly one of value and error is meaningful: get throws error when it is set, and
         * otherwise returns value.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        // The first stored result wins; later callers get that one.
        static Linkage$ keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet from null means that when two threads link the same slot at once, both
            // end up with whichever entry was stored first.
            cells.compareAndSet(n, null, new Linkage$(object, linkageError));
            return cells.get(n);
        }

        /**
         * A stored LinkageError is thrown again on every read, so a failed slot never yields a
         * value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Invokes the bootstrap handle with all the arguments, for example
                // (bootstrapHandle's target) lookup, "onTransitionEnd", listenerType, handle, 0.
                Object v = methodHandle.invokeWithArguments(objectArray);
                if (!(v instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // objectArray[2] is the requested MethodType. A site whose target type differs
                // would break the later invokeExact, so it is rejected here.
                if (!((CallSite)v).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return v;
            }
            catch (Error error) {
                // Errors pass through unchanged. A non-LinkageError error is not caught by the
                // callers, so the slot stays empty and the next call tries linking again.
                throw error;
            }
            catch (Throwable throwable) {
                // Other throwables, including the two thrown above, become a BootstrapMethodError.
                // That is a LinkageError, so callers cache it.
                throw new BootstrapMethodError(throwable);
            }
        }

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
         * Maps a reflective lookup failure to the matching LinkageError. Example: a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // If the cause is already a LinkageError, it is returned unchanged.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // IncompatibleClassChangeError is the fallback for exception types not matched below.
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
            // Attaches the original cause, or the exception itself when it has none.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The unchecked cast to T is erased, so any throwable escapes without wrapping. The
            // RuntimeException return type only lets callers write "throw pass(t)".
            throw (T) throwable;
        }
    }
}
