/*
 * Builds a Runnable that turns its owning AnimatedRotateDrawable one step per run, with
 * constructor and run routed through java.lang.invoke call sites from Robolectric's
 * InvokeDynamicSupport. Each public entry calls a static link helper that on first use asks a
 * bootstrap for a CallSite of an exact type, wrapping a direct handle to the private body, then
 * invokes it with invokeExact. A private Linkage keeps seven cells of resolved sites, handles or
 * the LinkageError met, so every call after the first reuses the stored result. The constructor
 * stores outer, then fills __robo_data__ through $$robo$init, then calls the constructor link.
 */
package android.graphics.drawable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Reads and writes mCurrentDegrees on the outer drawable each run, so that field is state shared
 * between the drawable and this task.
 */
public class AnimatedRotateDrawable$1 implements Runnable, ShadowedObject {
    public transient Object __robo_data__;
        /**
         * Empty target of the handle in cell 2; the bootstrap receives this handle and builds the
         * constructor site around it.
         */
        private void $$robo$$android_graphics_drawable_AnimatedRotateDrawable_1$__constructor__(AnimatedRotateDrawable outer) {}

    /**
     * Set by the one-argument constructor before any link runs; the private run body dereferences
     * it directly.
     */
    AnimatedRotateDrawable outer;

        // Advances the rotation, wrapping back to zero near a full turn, then redraws and schedules the next frame.
        private final void $$robo$$android_graphics_drawable_AnimatedRotateDrawable_1$run() {
            // Example with mIncrement 30: 300 goes to 330, which is not above 330 and stays; the
            // next run makes 360, which is above 330, so the angle goes back to 0.
            outer.mCurrentDegrees += outer.mIncrement;
            if (outer.mCurrentDegrees > (360.0f - outer.mIncrement)) {
                outer.mCurrentDegrees = 0.0f;
            }
            // Runs after the angle is updated and wrapped, so the redraw request follows the new
            // value.
            outer.invalidateSelf();
            outer.nextFrame();
        }

        private void __constructor__(AnimatedRotateDrawable outer) {$$robo$$android_graphics_drawable_AnimatedRotateDrawable_1$__constructor__(outer);}

    /**
     * outer is assigned first, so it is already set when the init and constructor call sites run.
     */
    AnimatedRotateDrawable$1(AnimatedRotateDrawable outer) { this.outer = outer; $$robo$init(); linkConstructor(this, outer); }
    /**
     * Delegates to the call site in cell 3, whose target wraps the private run body.
     */
    @Override
    public void run() { linkRun(this); }

    /**
     * Only fills __robo_data__; outer stays null and the constructor call site is not invoked.
     */
    public AnimatedRotateDrawable$1() {
        $$robo$init();
    }

    /**
     * Requests the data object only while __robo_data__ is still null, so a non-null result is
     * kept for the instance's lifetime.
     */
    protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = linkInit(this); } }
    public Object $$robo$getData() { return __robo_data__; }

    /**
     * Resolves cell 0 once, then invokes it with the receiver and outer; the site type must be
     * exactly constructorType.
     */
    private static void linkConstructor(AnimatedRotateDrawable$1 receiver, AnimatedRotateDrawable outer) { Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // bootstrapHandle is evaluated before constructorHandle, so its cached failure is
                // caught below and stored in cell 0 as well.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try { 
            ((CallSite)linked.get()).getTarget().invokeExact(receiver, outer); } catch (Throwable thrown) {
            // pass always throws, so the throw keyword here never runs; it lets the compiler see
            // that this path ends.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() { Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveException) {
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Uses the form with a leading parameter and an array, giving (Lookup, String, MethodType,
     * MethodHandle, int) returning CallSite.
     */
    private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, new Class<?>[] { String.class, MethodType.class, MethodHandle.class, Integer.TYPE }); }

    /**
     * The receiver plus outer, matching the invokeExact call in linkConstructor.
     */
    private static MethodType constructorType() { return MethodType.methodType(Void.TYPE, new Class<?>[] { AnimatedRotateDrawable$1 .class, AnimatedRotateDrawable.class }); }

    private static MethodHandle constructorHandle() { Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial leaves the receiver out of the lookup type, so the private
                // constructor body is found by (AnimatedRotateDrawable)void alone.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AnimatedRotateDrawable$1 .class, "$$robo$$android_graphics_drawable_AnimatedRotateDrawable_1$__constructor__", drawableType(),  AnimatedRotateDrawable$1 .class), null);
            } catch (ReflectiveOperationException reflectiveException) {
                linked = Linkage.keep(2, null, Linkage.failure(reflectiveException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType drawableType() { return MethodType.methodType(Void.TYPE, new Class<?>[] { AnimatedRotateDrawable.class }); }

    /**
     * Same resolve-then-invoke steps as linkConstructor, using cell 3 for the site and cell 4 for
     * its handle.
     */
    private static void linkRun( AnimatedRotateDrawable$1 receiver) { Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try { 
            ((CallSite)linked.get()).getTarget().invokeExact(receiver); } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] {  AnimatedRotateDrawable$1 .class });
    }

    /**
     * Direct handle to the private run body, typed with no parameters because findSpecial adds the
     * receiver itself.
     */
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(AnimatedRotateDrawable$1 .class, "$$robo$$android_graphics_drawable_AnimatedRotateDrawable_1$run", noArgsType(),  AnimatedRotateDrawable$1 .class), null);
            } catch (ReflectiveOperationException reflectiveException) {
                linked = Linkage.keep(4, null, Linkage.failure(reflectiveException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType noArgsType() { return MethodType.methodType(Void.TYPE, new Class<?>[0]); }

    /**
     * The init site gets only a lookup, a name and initType, so the type check in site compares
     * against initType.
     */
    private static Object linkInit( AnimatedRotateDrawable$1 receiver) { Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try { 
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver); } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrapInit once and keeps it in cell 6.
     */
    private static MethodHandle initBootstrapHandle() { Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveException) {
                linked = Linkage.keep(6, null, Linkage.failure(reflectiveException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType initBootstrapType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, new Class<?>[] { String.class, MethodType.class }); }

    private static MethodType initType() { return MethodType.methodType(Object.class, new Class<?>[] {  AnimatedRotateDrawable$1 .class }); }

    // Caches resolved call sites and method handles, or the error met while resolving them, one cell per link.
    private static final class Linkage { static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7); final Object value; final LinkageError error;

        /**
         * Exactly one of value and error is meaningful: keep is called with either a non-null
         * error or a null one.
         */
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; } 
        /**
         * When threads race to fill the same cell, only the first stored Linkage wins and every
         * caller returns that one.
         */
        static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell); }

        /**
         * A cached failure is rethrown as the same error instance on each call, so a broken link
         * is never retried.
         */
        Object get() { if (this.error == null) return this.value;
            throw this.error;
        } 
        /**
         * Calls the bootstrap, then requires a CallSite whose target type equals the requested
         * MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed by each link; a mismatch is caught here
                // and surfaces as a BootstrapMethodError.
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant( MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup exception to a LinkageError so link code can cache and rethrow
         * one kind of error.
         */
        static LinkageError failure( ReflectiveOperationException thrown)
        {
            // A LinkageError cause is reused directly; otherwise the last matching check below
            // picks the subtype, defaulting to IncompatibleClassChangeError.
            if ((thrown.getCause() instanceof LinkageError)) return (LinkageError)thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if ((thrown instanceof IllegalAccessException)) error = new IllegalAccessError(thrown.getMessage());
            if ((thrown instanceof NoSuchMethodException)) error = new NoSuchMethodError(thrown.getMessage());
            if ((thrown instanceof NoSuchFieldException)) error = new NoSuchFieldError(thrown.getMessage());
            // Keeps the underlying cause when present, otherwise chains the reflective exception
            // itself.
            error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return error;
        }

        // Rethrows any throwable without having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T becomes RuntimeException at call sites, letting checked throwables from
            // invokeExact escape without a throws clause.
            throw (T) thrown; } }
}
