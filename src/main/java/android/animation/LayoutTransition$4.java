/*
 * Acts as the animator listener for a child's appearing animation. When the animation ends, it
 * removes the child from the LayoutTransition's currentAppearingAnimations and reports the end to
 * every transition listener as APPEARING. Only onAnimationEnd is overridden; it and the
 * constructor call static helpers that link a CallSite once through Robolectric's
 * InvokeDynamicSupport bootstrap and then invoke its target, which defaults to the matching
 * private $$robo$$ body. The nested Linkage class keeps each handle, call site or linking error in
 * a seven-cell static atomic array, so every later call reuses the first stored result.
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

public class LayoutTransition$4 extends AnimatorListenerAdapter implements ShadowedObject {
    /**
     * Per-instance Robolectric data, filled lazily by $$robo$init and returned by $$robo$getData.
     * Being transient, it is skipped by Java serialization.
     */
    public transient Object __robo_data__;
    View child;
    ViewGroup parent;
    LayoutTransition layoutTransition;

    /**
     * Default target of the constructor call site. It does nothing, so the fields hold only what
     * the public constructor assigned.
     */
    private void $$robo$$android_animation_LayoutTransition_4$__constructor__(LayoutTransition layoutTransition, View child, ViewGroup parent) {
    }

    
    
    /**
     * Default target of onAnimationEnd. child leaves currentAppearingAnimations before any
     * listener runs. Listeners are called on a shallow copy of mListeners, so one that adds or
     * removes listeners inside endTransition cannot break the loop. The type passed is always
     * APPEARING; no change reason is mapped.
     */
    private final void $$robo$$android_animation_LayoutTransition_4$onAnimationEnd(Animator anim) {
        layoutTransition.currentAppearingAnimations.remove(child);
        if (layoutTransition.hasListeners()) {
            ArrayList<LayoutTransition.TransitionListener> listeners = (ArrayList<LayoutTransition.TransitionListener>)
                    layoutTransition.mListeners.clone();
            for (LayoutTransition.TransitionListener listener : listeners) {
                listener.endTransition(layoutTransition, parent, child, LayoutTransition.APPEARING);
            }
        }
    }

    private void __constructor__(LayoutTransition layoutTransition, View child, ViewGroup parent) {
        $$robo$$android_animation_LayoutTransition_4$__constructor__(layoutTransition, child, parent);
    }

    /**
     * The fields are assigned before __robo_data__ is set up and before the constructor call site
     * runs. The argument order (transition, child, parent) is repeated exactly by constructorType
     * and by the invokeExact call.
     */
    LayoutTransition$4(LayoutTransition layoutTransition, View child, ViewGroup parent) { super();
    this.layoutTransition = layoutTransition;
    this.child = child;
    this.parent = parent;
    $$robo$init();constructorSite(this, layoutTransition, child, parent);}

    @Override
    public void onAnimationEnd(Animator animator) {
    // The linked call site chooses the body; by default it is the private end body.
    endSite(this, animator);
    }

    /**
     * No-argument constructor: it only sets up __robo_data__, and child, parent and
     * layoutTransition stay null.
     */
    public LayoutTransition$4() { $$robo$init(); }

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
     * Links cell 0 once and caches either the site or the LinkageError. invokeExact fails unless
     * the static argument types follow constructorType, with child before parent.
     */
    private static void constructorSite(LayoutTransition$4 instance, LayoutTransition transition, View child,
            ViewGroup parent) {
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
            mh.invokeExact(instance, transition, child, parent);
        } catch (Throwable EX) {
            // Rethrows any Throwable unchanged, checked ones included, without a throws clause.
            throw Linkage.pass(EX);
        }
    }

    /**
     * Cell 1 holds InvokeDynamicSupport.bootstrap and is shared by the constructor and end sites.
     * A reflection failure is cached as a LinkageError and rethrown by get() on every call.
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
     * Lookup, name and call type, followed by the default target handle and the int that each
     * site() call passes.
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
     * Call-site type with the receiver first; Linkage.site compares the linked target's type
     * against this exact type.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class,
                new Class[]{
                        LayoutTransition$4.class,
                        LayoutTransition.class,
                        View.class,
                        ViewGroup.class }
        );
    }

    /**
     * findSpecial adds the receiver to robolectricConstructorType, giving (LayoutTransition$4,
     * LayoutTransition, View, ViewGroup)void, equal to constructorType. The result is cached in
     * cell 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2); // method handle
        if (linked == null) {
            MethodType t = robolectricConstructorType(); // methodType generation
            try {
                linked = Linkage.keep(2,
                    MethodHandles.lookup().
                        findSpecial(
                              LayoutTransition$4.class,
                              "$$robo$$android_animation_LayoutTransition_4$__constructor__",
                              t,
                              LayoutTransition$4.class),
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

    private static MethodType robolectricConstructorType() {
        return MethodType.methodType(void.class,
                new Class[]{
                        LayoutTransition.class,
                        View.class,
                        ViewGroup.class }
        );
    }

    /**
     * Call site in cell 3; its default target comes from endHandle in cell 4.
     */
    private static void endSite(LayoutTransition$4 instance, Animator animator) {
        Linkage linked = Linkage.cells.get(3); // method symbol
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", animatorVoidType(), endHandle(), 0), null);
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

    private static MethodType animatorVoidType() {
        return MethodType.methodType(void.class,
                new Class[]{
                        LayoutTransition$4.class,
                        Animator.class }
        );
    }

    /**
     * Cell 4: findSpecial turns animatorType's (Animator)void into (LayoutTransition$4,
     * Animator)void, matching animatorVoidType.
     */
    private static MethodHandle endHandle() {
        Linkage linked = Linkage.cells.get(4); // method handle
        if (linked == null) {
            MethodType t = animatorType(); // methodType generation
            try {
                linked = Linkage.keep(4,
                    MethodHandles.lookup().
                        findSpecial(
                              LayoutTransition$4.class,
                              "$$robo$$android_animation_LayoutTransition_4$onAnimationEnd",
                              t,
                              LayoutTransition$4.class),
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
     * Cell 5 links through bootstrapInit with no default target. invokeExact needs the Object cast
     * because initType returns Object.
     */
    private static Object initializingSite(LayoutTransition$4 instance) {
        Linkage linked = Linkage.cells.get(5); // method symbol
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e){
                linked = Linkage.keep(5, null, e);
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
     * Cell 6 holds InvokeDynamicSupport.bootstrapInit, resolved with the three-parameter
     * initBootstrapType.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6); // bootstrap handle
        if (linked == null) {
            MethodType t = initBootstrapType(); // methodType generation
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", t),
                        null);
            } catch (ReflectiveOperationException unexpected) {
                linked = Linkage.keep(6, null, Linkage.failure(unexpected)); // create-error
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error); // use-error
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
                        LayoutTransition$4.class }
        );
    }

    /**
     * Each entry holds a linked value or the LinkageError from linking it. The seven cells, 0 to
     * 6, are each fixed to one helper above.
     */
    private final static class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        final Object value;
        final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, so when threads race, every caller gets
         * back the first stored entry.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown on every use, so a failed link is never retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args[2] is the expected call type. A result that is not a CallSite, or one whose target
         * type differs, is rejected; any failure that is not an Error is wrapped in
         * BootstrapMethodError.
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
         * Returns a LinkageError cause as it is. Otherwise the reflective exception is mapped to
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
         * IncompatibleClassChangeError, with the cause or the exception itself attached.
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
         * The unchecked cast to T is erased, letting checked throwables escape; the
         * RuntimeException return type only lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
