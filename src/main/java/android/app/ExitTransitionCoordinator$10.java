/*
 * A transition listener that, when a transition ends, unregisters itself, tells its
 * ExitTransitionCoordinator the shared-element transition is complete, and shows the shared
 * elements again if the coordinator has them hidden. The constructor body and onTransitionEnd are
 * not run directly. Static helpers link call sites through InvokeDynamicSupport's bootstrap
 * methods, pointing at the private $$robo$$ bodies, then invoke their targets. Linkage keeps each
 * handle, call site or linking error in one of seven fixed slots, so the first result is reused on
 * every call. $$robo$init fills __robo_data__ once per object through the bootstrapInit call site.
 */
package android.app;

import android.transition.Transition;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ExitTransitionCoordinator$10 extends ActivityTransitionCoordinator.ContinueTransitionListener implements ShadowedObject {
    public transient Object __robo_data__;
    /**
     * Set by the coordinator constructor and read by the onTransitionEnd body; the no-argument
     * constructor leaves it null.
     */
    ExitTransitionCoordinator outer;

    private void $$robo$$android_app_ExitTransitionCoordinator_10$__constructor__(ExitTransitionCoordinator coordinator) { }
    /**
     * Removing the listener first keeps this object from getting more callbacks from that
     * transition. Completion is then reported before any views are restored.
     */
    private final void $$robo$$android_app_ExitTransitionCoordinator_10$onTransitionEnd(Transition transition) {
        transition.removeListener(this);
        this.outer.sharedElementTransitionComplete();
        // mIsHidden is read at this moment, so when it is false the shared elements are left as
        // they are.
        if (this.outer.mIsHidden) {
            this.outer.showViews(this.outer.mSharedElements, true);
        }
    }
    private void __constructor__(ExitTransitionCoordinator coordinator) { $$robo$$android_app_ExitTransitionCoordinator_10$__constructor__(coordinator); }

    ExitTransitionCoordinator$10 (
    ExitTransitionCoordinator coordinator)
    {
    // This binds the given coordinator as the enclosing instance of the inner superclass. outer is
    // a separate field, set next, that the onTransitionEnd body reads.
    coordinator.super();
    this.outer = coordinator;
    $$robo$init();
    // Called after the fields and per-object data are ready; the call site's target is built from
    // the empty $$robo$$ constructor body.
    constructorSite(this, coordinator);
    }
    @Override
    public void onTransitionEnd(Transition transition) { onTransitionEndSite(this, transition); }

    /**
     * Unlike the coordinator constructor, this one does not set outer and does not go through
     * constructorSite.
     */
    public ExitTransitionCoordinator$10() {
    // The superclass is an inner class, so a blank coordinator stands in for its outer instance.
    new ExitTransitionCoordinator().super();
    $$robo$init();
    }
    @Override
    protected void $$robo$init() {
    // The null check means only the first call stores data; later calls, including any from a
    // superclass constructor, keep it.
    if (__robo_data__ == null) {
    __robo_data__ = initSite(this);
    }
    }
    @Override
    public Object $$robo$getData() { return __robo_data__; }


    private static void constructorSite(ExitTransitionCoordinator$10 recv, ExitTransitionCoordinator coordinator) {
        // A LinkageError thrown while linking slot 0 is cached, so each later construction
        // rethrows it instead of linking again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap is handed (lookup, "__constructor__",
                // (ExitTransitionCoordinator$10, ExitTransitionCoordinator)void, body handle, 0),
                // which matches the five parameters of bootstrapType.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); 
            } catch (LinkageError err) {
                linked = Linkage.keep(0, null, err);
            }
        }
        // The call type here, with recv and coordinator and a void result, must equal the target's
        // type exactly, or invokeExact throws.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(recv, coordinator);
        } catch (Throwable th) {
            throw Linkage.<RuntimeException>pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // A failed lookup is turned into a LinkageError and cached in slot 1, so every
                // site that needs the bootstrap handle fails the same way.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException rex) {
                linked = Linkage.keep(1, null, Linkage.failure(rex));
            } catch (LinkageError err) {
                linked = Linkage.keep(1, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType constructorType() {
        Class<?>[] args = { ExitTransitionCoordinator$10.class,  ExitTransitionCoordinator.class };
        return MethodType.methodType(void.class, args);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // With this class as the special caller, the private body is bound directly, and
                // the receiver is prepended: (ExitTransitionCoordinator)void becomes
                // (ExitTransitionCoordinator$10, ExitTransitionCoordinator)void, equal to
                // constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ExitTransitionCoordinator$10.class, "$$robo$$android_app_ExitTransitionCoordinator_10$__constructor__", constructorImplType(), ExitTransitionCoordinator$10.class), null);
            } catch (ReflectiveOperationException rex) {
                linked = Linkage.keep(2, null, Linkage.failure(rex));
            } catch (LinkageError err) {
                linked = Linkage.keep(2, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] args = { ExitTransitionCoordinator.class };
        return MethodType.methodType(void.class, args);
    }

    private static void onTransitionEndSite(ExitTransitionCoordinator$10 recv, Transition transition) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // The body handle (Transition)void becomes (ExitTransitionCoordinator$10,
                // Transition)void with the receiver added, matching onTransitionEndType, which is
                // the check site applies.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionEnd", onTransitionEndType(), onTransitionEndHandle(), 0), null); 
            } catch (LinkageError err) {
                linked = Linkage.keep(3, null, err);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(recv, transition);
        } catch (Throwable th) {
            // Any exception thrown from the listener body, checked or not, reaches the caller
            // unchanged.
            throw Linkage.<RuntimeException>pass(th);
        }
    }

    private static MethodType onTransitionEndType() {
        Class<?>[] args = { ExitTransitionCoordinator$10.class,  Transition.class };
        return MethodType.methodType(void.class, args);
    }

    private static MethodHandle onTransitionEndHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Slot 4 holds the handle to the private onTransitionEnd body once the lookup
                // succeeds, or the LinkageError from failure otherwise.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ExitTransitionCoordinator$10.class, "$$robo$$android_app_ExitTransitionCoordinator_10$onTransitionEnd", onTransitionEndImplType(), ExitTransitionCoordinator$10.class), null);
            } catch (ReflectiveOperationException rex) {
                linked = Linkage.keep(4, null, Linkage.failure(rex));
            } catch (LinkageError err) {
                linked = Linkage.keep(4, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onTransitionEndImplType() {
        Class<?>[] args = { Transition.class };
        return MethodType.methodType(void.class, args);
    }

    private static Object initSite(ExitTransitionCoordinator$10 recv) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // Only lookup, name and type are passed here, because bootstrapInitType takes
                // exactly these three.
                linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null); 
            } catch (LinkageError err) {
                linked = Linkage.keep(5, null, err);
            }
        }
        try {
            // Casting the result to Object makes the call type
            // (ExitTransitionCoordinator$10)Object, which equals initType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(recv);
        } catch (Throwable th) {
            throw Linkage.<RuntimeException>pass(th);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException rex) {
                linked = Linkage.keep(6, null, Linkage.failure(rex));
            } catch (LinkageError err) {
                linked = Linkage.keep(6, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType initType() {
        Class<?>[] args = { ExitTransitionCoordinator$10.class };
        return MethodType.methodType(Object.class, args);
    }

    private static final class Linkage {
        /**
         * Seven cells, one per slot from 0 to 6, shared by all instances of this class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<> (7);
        final Object value; final LinkageError error;
        Linkage(Object v, LinkageError e) { value = v; error = e; }

        static Linkage keep(int i, Object v, LinkageError e) {
            // Only an empty slot is written. Reading it back gives every racing thread the same
            // first-stored Linkage.
            cells.compareAndSet(i, null, new Linkage(v, e)); return cells.get(i);
        }

        /**
         * The error is checked before the value, so a slot that failed always rethrows its stored
         * error.
         */
        Object get() { if (error != null) throw error; return value; }

        static Object site(MethodHandle bsm, Object... staticArgs) {
            try {
                Object cs = bsm.invokeWithArguments(staticArgs);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                // Index 2 of staticArgs is the requested MethodType in both the bootstrap and init
                // sites; a mismatching target is rejected here. Errors pass through as they are,
                // and any other Throwable is wrapped in a BootstrapMethodError.
                if (!((CallSite) cs).getTarget().type().equals(staticArgs[2])) throw new WrongMethodTypeException();
                return cs;
            } catch (Error e) { throw e;
            } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static Object constant(MethodHandle bsm, Object... staticArgs) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) staticArgs[2]).invoke(bsm.invokeWithArguments(staticArgs));
            } catch (Error e) { throw e;
            } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static LinkageError failure(ReflectiveOperationException rex) {
            // A cause that is already a LinkageError is returned as it is. Otherwise
            // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
            // IncompatibleClassChangeError.
            if (rex.getCause() instanceof LinkageError) return (LinkageError) rex.getCause();
            LinkageError e = new IncompatibleClassChangeError(rex.getMessage());
            if (rex instanceof IllegalAccessException) e = new IllegalAccessError(rex.getMessage());
            if (rex instanceof NoSuchMethodException) e = new NoSuchMethodError(rex.getMessage());
            if (rex instanceof NoSuchFieldException) e = new NoSuchFieldError(rex.getMessage());
            e.initCause(rex.getCause() == null ? rex : rex.getCause()); return e;
        }

        /**
         * Because T is inferred as RuntimeException, a checked Throwable can leave callers without
         * being declared; the method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
    }
