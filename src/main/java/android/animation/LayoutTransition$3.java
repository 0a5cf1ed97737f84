/*
 * Acts as the animator listener for one child's layout-change animation: it reports start and end
 * to the LayoutTransition's listeners and, on cancel, detaches the child's layout listener. The
 * public constructor and the three public callbacks do no work themselves; each one calls a static
 * helper that links a CallSite once through Robolectric's InvokeDynamicSupport bootstrap and then
 * invokes that site's target. That target defaults to the matching private $$robo$$ body, found
 * with findSpecial. The nested Linkage class keeps every bootstrap handle, method handle and call
 * site, or the LinkageError that linking threw, in one static atomic array. Every later call
 * reuses the first result stored there.
 */
package android.animation;

import android.view.View;
import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LayoutTransition$3 extends AnimatorListenerAdapter implements ShadowedObject {
    /**
     * Per-instance Robolectric data, filled lazily by $$robo$init from the initializing call site
     * and returned by $$robo$getData. Being transient, it is skipped by Java serialization.
     */
    public transient Object __robo_data__;
    ViewGroup parent;
    View child;
    /**
     * Compared in the callbacks against LayoutTransition.APPEARING and DISAPPEARING to choose the
     * transition type reported to listeners.
     */
    int changeReason;
    /**
     * Listener that the cancel path removes from child before dropping child's entry from
     * layoutChangeListenerMap.
     */
    View.OnLayoutChangeListener layoutListener;
    LayoutTransition layoutTransition;

    /**
     * Default target of the constructor call site, reached through constructorHandle. It does
     * nothing, so field values come only from the assignments in the public constructor.
     */
    private void $$robo$$android_animation_LayoutTransition_3$__constructor__(LayoutTransition layoutTransition, ViewGroup parent, View child, int changeReason, View.OnLayoutChangeListener layoutListener) {
    }

    
    
    /**
     * Default target of onAnimationStart's call site. It does nothing when the transition has no
     * listeners; otherwise it loops over a shallow copy of mListeners, so a listener that adds or
     * removes listeners inside startTransition cannot disturb the loop. The reported type maps
     * changeReason: APPEARING gives CHANGE_APPEARING, DISAPPEARING gives CHANGE_DISAPPEARING, and
     * any other value gives CHANGING.
     */
    private final void $$robo$$android_animation_LayoutTransition_3$onAnimationStart(Animator animation) {
        if (layoutTransition.hasListeners()) {
            ArrayList<LayoutTransition.TransitionListener> listeners = (ArrayList<LayoutTransition.TransitionListener>)
                    layoutTransition.mListeners.clone();
            for (LayoutTransition.TransitionListener listener : listeners) {
                listener.startTransition(layoutTransition, parent, child,
                        changeReason == LayoutTransition.APPEARING ? LayoutTransition.CHANGE_APPEARING :
                            changeReason == LayoutTransition.DISAPPEARING ? LayoutTransition.CHANGE_DISAPPEARING :
                                    LayoutTransition.CHANGING);
            }
        }
    }

    
    
    /**
     * Default target of onAnimationCancel. It detaches layoutListener from child and drops child's
     * entry from layoutChangeListenerMap; it notifies no listener and leaves
     * currentChangingAnimations unchanged.
     */
    private final void $$robo$$android_animation_LayoutTransition_3$onAnimationCancel(Animator animation) {
        child.removeOnLayoutChangeListener(layoutListener);
        layoutTransition.layoutChangeListenerMap.remove(child);
    }

    
    
    /**
     * Default target of onAnimationEnd. child is removed from currentChangingAnimations before any
     * listener runs, so the map no longer holds child when endTransition is called. Notification
     * then uses the same copied list and the same changeReason mapping as the start path.
     */
    private final void $$robo$$android_animation_LayoutTransition_3$onAnimationEnd(Animator animation) {
        layoutTransition.currentChangingAnimations.remove(child);
        if (layoutTransition.hasListeners()) {
            ArrayList<LayoutTransition.TransitionListener> listeners = (ArrayList<LayoutTransition.TransitionListener>)
                    layoutTransition.mListeners.clone();
            for (LayoutTransition.TransitionListener listener : listeners) {
                listener.endTransition(layoutTransition, parent, child,
                        changeReason == LayoutTransition.APPEARING ? LayoutTransition.CHANGE_APPEARING :
                            changeReason == LayoutTransition.DISAPPEARING ? LayoutTransition.CHANGE_DISAPPEARING :
                                    LayoutTransition.CHANGING);
            }
        }
    }

    private void __constructor__(LayoutTransition layoutTransition, ViewGroup parent, View child, int changeReason, View.OnLayoutChangeListener layoutListener) {
        $$robo$$android_animation_LayoutTransition_3$__constructor__(layoutTransition, parent, child, changeReason, layoutListener);
    }

    /**
     * The fields are assigned first, then __robo_data__ is set up, and only then does the
     * constructor call site run. Any target of that site therefore sees a fully populated object
     * with its data present.
     */
    LayoutTransition$3(LayoutTransition layoutTransition, ViewGroup parent, View child, int changeReason, View.OnLayoutChangeListener layoutListener) { super();
    this.layoutTransition = layoutTransition;
    this.parent = parent;
    this.child = child;
    this.changeReason = changeReason;
    this.layoutListener = layoutListener;
    $$robo$init();constructorSite(this, layoutTransition, parent, child, changeReason, layoutListener);}

    @Override
    public void onAnimationStart(Animator animation) {
    // The linked call site decides which body runs; by default it is the private start body.
    startSite(this, animation);
    }

    
    
    @Override
    public void onAnimationCancel(Animator animation) {
    // Routed through cancelSite; by default this reaches the private cancel body.
    cancelSite(this, animation);
    }

    
    
    @Override
    public void onAnimationEnd(Animator animation) {
    // Routed through endSite; by default this reaches the private end body.
    endSite(this, animation);
    }

    /**
     * No-argument constructor: it only sets up __robo_data__, and every field keeps its default of
     * null or 0.
     */
    public LayoutTransition$3() { $$robo$init(); }

    @Override
    protected void $$robo$init() {
        // Only the first call links and stores the data; any later call keeps the existing object.
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use, links cell 0. site() runs the shared bootstrap with the name __constructor__,
     * the type from constructorType and the private body's handle as default target. If linking
     * throws a LinkageError, that error is stored instead, so every later construction rethrows it
     * without relinking. invokeExact needs the static argument types, including int changeReason,
     * to match constructorType exactly.
     */
    private static void constructorSite(LayoutTransition$3 instance, LayoutTransition transition,
            ViewGroup parent, View child, int changeReason, View.OnLayoutChangeListener listener) {
        Linkage linked = Linkage.cells.get(0); // method symbol
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e){
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linked.get()).getTarget();
            mh.invokeExact(instance, transition, parent, child, changeReason, listener);
        } catch (Throwable EX) {
            // pass rethrows any Throwable unchanged, checked ones included, so this method needs
            // no throws clause.
            throw Linkage.pass(EX);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap with bootstrapType's signature into cell 1, which is
     * shared by all four method-symbol sites. Reflection failures are turned into a LinkageError
     * by Linkage.failure and cached, so get() throws that same error on every call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1); // bootstrap handle
        if (linked == null) {
            MethodType t = bootstrapType(); // methodType generation
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", t),
                        null);
            } catch (ReflectiveOperationException unexpected) {
                linked = Linkage.keep(1, null, Linkage.failure(unexpected)); // create-error
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error); // use-error
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature: lookup, name and call type, then the default target handle and an int.
     * These match the five values each site() call passes after the bootstrap handle.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class[]{
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class,
                        MethodHandle.class,
            int.class }
        );
    }

    /**
     * Call-site type with the receiver first, then the constructor arguments. Linkage.site rejects
     * a linked site whose target type differs from it.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class,
                new Class[]{
                        LayoutTransition$3.class,
                        LayoutTransition.class,
                        ViewGroup.class,
                        View.class,
            int.class,
                        View.OnLayoutChangeListener.class }
        );
    }

    /**
     * findSpecial prepends the receiver, so the handle found with robolectricConstructorType gets
     * the type (LayoutTransition$3, LayoutTransition, ViewGroup, View, int,
     * OnLayoutChangeListener)void, which equals constructorType. The result, or the failure, is
     * cached in cell 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2); // method handle
        if (linked == null) {
            MethodType t = robolectricConstructorType(); // methodType generation
            try {
                linked = Linkage.keep(2,
                    MethodHandles.lookup().
                        findSpecial(
                              LayoutTransition$3.class,
                              "$$robo$$android_animation_LayoutTransition_3$__constructor__",
                              t,
                              LayoutTransition$3.class),
                    null
                );
            } catch (ReflectiveOperationException unexpected) {
                linked = Linkage.keep(2, null, Linkage.failure(unexpected)); // create-error
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error); // use-error
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Parameter list of the private body alone, without the receiver that findSpecial adds.
     */
    private static MethodType robolectricConstructorType() {
        return MethodType.methodType(void.class,
                new Class[]{
                        LayoutTransition.class,
                        ViewGroup.class,
                        View.class,
            int.class,
                        View.OnLayoutChangeListener.class }
        );
    }

    /**
     * Follows the same link-once-then-invoke steps as constructorSite, with the call site in cell
     * 3 and its default target from startHandle in cell 4.
     */
    private static void startSite(LayoutTransition$3 instance, Animator animator) {
        Linkage linked = Linkage.cells.get(3); // method symbol
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationStart", animatorVoidType(), startHandle(), 0), null);
            } catch (LinkageError e){
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linked.get()).getTarget();
            mh.invokeExact(instance, animator);
        } catch (Throwable EX) {
            throw Linkage.pass(EX);
        }
    }

    /**
     * Call-site type shared by the start, cancel and end sites: the receiver plus the Animator.
     */
    private static MethodType animatorVoidType() {
        return MethodType.methodType(void.class,
                new Class[]{
                        LayoutTransition$3.class,
                        Animator.class }
        );
    }

    /**
     * Cell 4 holds the handle to the private start body. animatorType has no receiver, so
     * findSpecial supplies it, giving (LayoutTransition$3, Animator)void.
     */
    private static MethodHandle startHandle() {
        Linkage linked = Linkage.cells.get(4); // method handle
        if (linked == null) {
            MethodType t = animatorType(); // methodType generation
            try {
                linked = Linkage.keep(4,
                    MethodHandles.lookup().
                        findSpecial(
                              LayoutTransition$3.class,
                              "$$robo$$android_animation_LayoutTransition_3$onAnimationStart",
                              t,
                              LayoutTransition$3.class),
                    null
                );
            } catch (ReflectiveOperationException unexpected) {
                linked = Linkage.keep(4, null, Linkage.failure(unexpected)); // create-error
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error); // use-error
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType animatorType() {
        return MethodType.methodType(void.class,
                new Class[]{
                        Animator.class }
        );
    }

    /**
     * Call site in cell 5; its default target comes from cancelHandle in cell 6.
     */
    private static void cancelSite(LayoutTransition$3 instance, Animator animator) {
        Linkage linked = Linkage.cells.get(5); // method symbol
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationCancel", animatorVoidType(), cancelHandle(), 0), null);
            } catch (LinkageError e){
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linked.get()).getTarget();
            mh.invokeExact(instance, animator);
        } catch (Throwable EX) {
            throw Linkage.pass(EX);
        }
    }

    private static MethodHandle cancelHandle() {
        Linkage linked = Linkage.cells.get(6); // method handle
        if (linked == null) {
            MethodType t = animatorType(); // methodType generation
            try {
                linked = Linkage.keep(6,
                    MethodHandles.lookup().
                        findSpecial(
                              LayoutTransition$3.class,
                              "$$robo$$android_animation_LayoutTransition_3$onAnimationCancel",
                              t,
                              LayoutTransition$3.class),
                    null
                );
            } catch (ReflectiveOperationException unexpected) {
                linked = Linkage.keep(6, null, Linkage.failure(unexpected)); // create-error
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error); // use-error
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Call site in cell 7; its default target comes from endHandle in cell 8.
     */
    private static void endSite(LayoutTransition$3 instance, Animator animator) {
        Linkage linked = Linkage.cells.get(7); // method symbol
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", animatorVoidType(), endHandle(), 0), null);
            } catch (LinkageError e){
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linked.get()).getTarget();
            mh.invokeExact(instance, animator);
        } catch (Throwable EX) {
            throw Linkage.pass(EX);
        }
    }

    private static MethodHandle endHandle() {
        Linkage linked = Linkage.cells.get(8); // method handle
        if (linked == null) {
            MethodType t = animatorType(); // methodType generation
            try {
                linked = Linkage.keep(8,
                    MethodHandles.lookup().
                        findSpecial(
                              LayoutTransition$3.class,
                              "$$robo$$android_animation_LayoutTransition_3$onAnimationEnd",
                              t,
                              LayoutTransition$3.class),
                    null
                );
            } catch (ReflectiveOperationException unexpected) {
                linked = Linkage.keep(8, null, Linkage.failure(unexpected)); // create-error
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error); // use-error
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cell 9 links through the separate bootstrapInit handle with only lookup, name and type, so
     * no default target is passed. invokeExact needs the Object cast to match initType's return
     * type.
     */
    private static Object initializingSite(LayoutTransition$3 instance) {
        Linkage linked = Linkage.cells.get(9); // method symbol
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e){
                linked = Linkage.keep(9, null, e);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linked.get()).getTarget();
            return (Object) mh.invokeExact(instance);
        } catch (Throwable EX) {
            throw Linkage.pass(EX);
        }
    }

    /**
     * Cell 10 holds InvokeDynamicSupport.bootstrapInit, resolved with the three-parameter
     * initBootstrapType.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(10); // bootstrap handle
        if (linked == null) {
            MethodType t = initBootstrapType(); // methodType generation
            try {
                linked = Linkage.keep(10,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", t),
                        null);
            } catch (ReflectiveOperationException unexpected) {
                linked = Linkage.keep(10, null, Linkage.failure(unexpected)); // create-error
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error); // use-error
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class[]{
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class
                    }
        );
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class,
                new Class[]{
                        LayoutTransition$3.class }
        );
    }

    /**
     * Each instance holds either a linked value or the LinkageError raised while linking it, one
     * per cell of the static array. Cells 0 to 10 are each fixed to one helper above, so the array
     * size of 11 has to cover the highest index.
     */
    private final static class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(11);

        final Object value;
        final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a new entry only while the cell is still empty, then returns whatever the cell
         * holds. If two threads link the same cell at once, both get the first stored entry, so
         * all callers share one handle or one error.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error instead of returning, so a failed link fails the same way on
         * every use.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args are lookup, name, call type and any extra bootstrap arguments, so args[2] is the
         * expected MethodType. A result that is not a CallSite fails with ClassCastException, and
         * a target of another type fails with WrongMethodTypeException. Any failure that is not an
         * Error is wrapped in BootstrapMethodError; Errors pass through as they are.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return result;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            Object value;
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> ctype = (Class<?>) args[2]; // require in designated argument position
                value = bootstrap.invokeWithArguments(args);
                value = MethodHandles.identity(ctype).invoke(value); // require return value of desired type
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return value;
        }

        /**
         * If the cause is already a LinkageError, it is returned as it is. Otherwise
         * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
         * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
         * becomes IncompatibleClassChangeError. For example, a missing private body gives
         * NoSuchMethodError whose cause is the original exception, because that exception has no
         * cause of its own.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError toThrow = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) toThrow = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) toThrow = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) toThrow = new NoSuchFieldError(e.getMessage());
            toThrow.initCause(e.getCause() == null ? e : e.getCause());
            return toThrow;
        }

        /**
         * The cast to T disappears through erasure, so any Throwable escapes unchecked. The
         * RuntimeException return type exists only so callers can write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
