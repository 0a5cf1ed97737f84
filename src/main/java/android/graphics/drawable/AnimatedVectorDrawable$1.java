/*
 * Implements Drawable.Callback for an AnimatedVectorDrawable by passing invalidate, schedule and
 * unschedule requests to the outer drawable's invalidateSelf, scheduleSelf and unscheduleSelf. The
 * public callbacks and the constructor do not run those bodies directly. Each one invokes a
 * CallSite built by Robolectric's InvokeDynamicSupport.bootstrap, which is handed a direct handle
 * to the matching private $$robo$$ method. Call sites and handles are linked on first use and
 * cached in MethodHandleAccess.cells, one index per item. A linkage failure is cached too, so
 * every later use of that index throws the same error instead of retrying.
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

public class AnimatedVectorDrawable$1 implements Drawable.Callback, ShadowedObject {
    /**
     * Per-instance data returned by the bootstrapInit call site; transient, so Java serialization
     * skips it.
     */
    public transient Object __robo_data__;
    /**
     * The outer drawable that receives every forwarded call; it is null when the object is built
     * with the no-argument constructor.
     */
    AnimatedVectorDrawable this$0;

    private void $$robo$$android_graphics_drawable_AnimatedVectorDrawable_1$__constructor__(AnimatedVectorDrawable this$0) {
    }

    /**
     * Body reached through the call site in cell 3: it asks the outer drawable to invalidate
     * itself and ignores which child drawable made the request.
     */
    private final void $$robo$$android_graphics_drawable_AnimatedVectorDrawable_1$invalidateDrawable(Drawable drawable) {
        this.this$0.invalidateSelf();
    }

    /**
     * Body reached through the call site in cell 5: it forwards the runnable and its time to the
     * outer drawable's scheduleSelf, ignoring the child drawable.
     */
    private final void $$robo$$android_graphics_drawable_AnimatedVectorDrawable_1$scheduleDrawable(Drawable drawable, Runnable runnable, long when) {
        this.this$0.scheduleSelf(runnable, when);
    }

    /**
     * Body reached through the call site in cell 7: it cancels the runnable through the outer
     * drawable's unscheduleSelf.
     */
    private final void $$robo$$android_graphics_drawable_AnimatedVectorDrawable_1$unscheduleDrawable(Drawable drawable, Runnable runnable) {
        this.this$0.unscheduleSelf(runnable);
    }

    private void __constructor__(AnimatedVectorDrawable this$0) {
        $$robo$$android_graphics_drawable_AnimatedVectorDrawable_1$__constructor__(this$0);
    }

    /**
     * Sets this$0 before anything else, so that the init call site and the routed constructor body
     * both see the outer reference.
     */
    AnimatedVectorDrawable$1(AnimatedVectorDrawable this$0) {
        this.this$0 = this$0;
        $$robo$init();
        callConstructor(this, this$0);
    }

    /**
     * Builds the per-instance data only; this$0 stays null and no constructor body is routed.
     */
    public AnimatedVectorDrawable$1() {
        $$robo$init();
    }

    /**
     * The null check makes the init call run at most once per instance, even though both
     * constructors call this method.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        callInvalidateDrawable(this, drawable);
    }

    @Override
    public void scheduleDrawable(Drawable drawable, Runnable runnable, long when) {
        callScheduleDrawable(this, drawable, runnable, when);
    }

    @Override
    public void unscheduleDrawable(Drawable drawable, Runnable runnable) {
        callUnscheduleDrawable(this, drawable, runnable);
    }

    /**
     * Cell 0 holds the constructor call site, with the type (AnimatedVectorDrawable$1,
     * AnimatedVectorDrawable)void. Because $$robo$$bootstrap() is called inside the try, a
     * LinkageError cached in cell 1 is also caught here and stored in cell 0.
     */
    private static void callConstructor(AnimatedVectorDrawable$1 self, AnimatedVectorDrawable drawable) {
        MethodHandleAccess linked = MethodHandleAccess.cells.get(0);
        if (linked == null) {
            try {
                linked = MethodHandleAccess.keep(0, MethodHandleAccess.callsiteBuilder($$robo$$bootstrap(), MethodHandles.lookup(), "__constructor__", $$robo$$argList(), $$robo$$constructor(), 0), null);
            }
            catch (LinkageError error) {
                linked = MethodHandleAccess.keep(0, null, error);
            }
        }

        // invokeExact needs the static argument types to match the call-site type exactly; self
        // and drawable are declared with the same types as $$robo$$argList.
        try {
            ((CallSite) linked.getterValue()).getTarget().invokeExact(self, drawable);
        }
        catch (Throwable thrown) {
            // pass never returns normally; the throw keeps the compiler's flow analysis satisfied
            // while checked throwables propagate undeclared.
            throw MethodHandleAccess.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the static handle to InvokeDynamicSupport.bootstrap. A missing or inaccessible
     * method is turned into a LinkageError by failure and cached.
     */
    private static MethodHandle $$robo$$bootstrap() {
        MethodHandleAccess linked = MethodHandleAccess.cells.get(1);
        if (linked == null) {
            try {
                linked = MethodHandleAccess.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", $$robo$$bootstrap$args()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = MethodHandleAccess.keep(1, null, MethodHandleAccess.failure(error));
            }
            catch (LinkageError error) {
                linked = MethodHandleAccess.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.getterValue();
    }

    /**
     * Signature of the bootstrap: lookup, name, call-site type, fallback handle and int flag,
     * returning a CallSite.
     */
    private static MethodType $$robo$$bootstrap$args() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Call-site type of the constructor: the receiver comes first, then the outer drawable.
     */
    private static MethodType $$robo$$argList() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = AnimatedVectorDrawable$1.class;
        parameters[1] = AnimatedVectorDrawable.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with the class itself as caller gives a non-virtual handle to the private
     * method. The receiver becomes the leading parameter, so the descriptor
     * (AnimatedVectorDrawable)void turns into (AnimatedVectorDrawable$1,
     * AnimatedVectorDrawable)void, which matches $$robo$$argList.
     */
    private static MethodHandle $$robo$$constructor() {
        MethodHandleAccess linked = MethodHandleAccess.cells.get(2);
        if (linked == null) {
            try {
                linked = MethodHandleAccess.keep(2, MethodHandles.lookup().findSpecial(AnimatedVectorDrawable$1.class, "$$robo$$android_graphics_drawable_AnimatedVectorDrawable_1$__constructor__",
                        $$robo$$constructor$args(), AnimatedVectorDrawable$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = MethodHandleAccess.keep(2, null, MethodHandleAccess.failure(error));
            }
            catch (LinkageError error) {
                linked = MethodHandleAccess.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.getterValue();
    }

    private static MethodType $$robo$$constructor$args() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = AnimatedVectorDrawable.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same scheme as callConstructor, using cell 3 for the call site and cell 4 for the direct
     * handle.
     */
    private static void callInvalidateDrawable(AnimatedVectorDrawable$1 self, Drawable drawable) {
        MethodHandleAccess linked = MethodHandleAccess.cells.get(3);
        if (linked == null) {
            try {
                linked = MethodHandleAccess.keep(3, MethodHandleAccess.callsiteBuilder($$robo$$bootstrap(), MethodHandles.lookup(), "invalidateDrawable", $$robo$$invalidateArgList(), $$robo$$invalidateDrawable(), 0), null);
            }
            catch (LinkageError error) {
                linked = MethodHandleAccess.keep(3, null, error);
            }
        }

        try {
            ((CallSite) linked.getterValue()).getTarget().invokeExact(self, drawable);
        }
        catch (Throwable thrown) {
            throw MethodHandleAccess.pass(thrown);
        }
    }

    private static MethodType $$robo$$invalidateArgList() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = AnimatedVectorDrawable$1.class;
        parameters[1] = Drawable.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * The handle type becomes (AnimatedVectorDrawable$1, Drawable)void once the receiver is
     * prepended. That equals $$robo$$invalidateArgList, which callsiteBuilder requires of the call
     * site's target.
     */
    private static MethodHandle $$robo$$invalidateDrawable() {
        MethodHandleAccess linked = MethodHandleAccess.cells.get(4);
        if (linked == null) {
            try {
                linked = MethodHandleAccess.keep(4, MethodHandles.lookup().findSpecial(AnimatedVectorDrawable$1.class, "$$robo$$android_graphics_drawable_AnimatedVectorDrawable_1$invalidateDrawable",
                        $$robo$$invalidateDrawable$args(), AnimatedVectorDrawable$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = MethodHandleAccess.keep(4, null, MethodHandleAccess.failure(error));
            }
            catch (LinkageError error) {
                linked = MethodHandleAccess.keep(4, null, error);
            }
        }

        return (MethodHandle) linked.getterValue();
    }

    private static MethodType $$robo$$invalidateDrawable$args() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Drawable.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 5 holds the call site and cell 6 the direct handle; the long argument must stay a
     * primitive for invokeExact to match.
     */
    private static void callScheduleDrawable(AnimatedVectorDrawable$1 self, Drawable drawable, Runnable runnable, long when) {
        MethodHandleAccess linked = MethodHandleAccess.cells.get(5);
        if (linked == null) {
            try {
                linked = MethodHandleAccess.keep(5, MethodHandleAccess.callsiteBuilder($$robo$$bootstrap(), MethodHandles.lookup(), "scheduleDrawable", $$robo$$scheduleArgList(), $$robo$$scheduleDrawable(), 0), null);
            }
            catch (LinkageError error) {
                linked = MethodHandleAccess.keep(5, null, error);
            }
        }

        try {
            ((CallSite) linked.getterValue()).getTarget().invokeExact(self, drawable, runnable, when);
        }
        catch (Throwable thrown) {
            throw MethodHandleAccess.pass(thrown);
        }
    }

    /**
     * Long.TYPE is the primitive long, not the boxed Long class; using the box would make the type
     * check in callsiteBuilder fail.
     */
    private static MethodType $$robo$$scheduleArgList() {
        Class<?>[] parameters = new Class<?>[4];
        parameters[0] = AnimatedVectorDrawable$1.class;
        parameters[1] = Drawable.class;
        parameters[2] = Runnable.class;
        parameters[3] = Long.TYPE;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle $$robo$$scheduleDrawable() {
        MethodHandleAccess linked = MethodHandleAccess.cells.get(6);
        if (linked == null) {
            try {
                linked = MethodHandleAccess.keep(6, MethodHandles.lookup().findSpecial(AnimatedVectorDrawable$1.class, "$$robo$$android_graphics_drawable_AnimatedVectorDrawable_1$scheduleDrawable",
                        $$robo$$scheduleDrawable$args(), AnimatedVectorDrawable$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = MethodHandleAccess.keep(6, null, MethodHandleAccess.failure(error));
            }
            catch (LinkageError error) {
                linked = MethodHandleAccess.keep(6, null, error);
            }
        }

        return (MethodHandle) linked.getterValue();
    }

    private static MethodType $$robo$$scheduleDrawable$args() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = Drawable.class;
        parameters[1] = Runnable.class;
        parameters[2] = Long.TYPE;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 7 holds the call site and cell 8 the direct handle.
     */
    private static void callUnscheduleDrawable(AnimatedVectorDrawable$1 self, Drawable drawable, Runnable runnable) {
        MethodHandleAccess linked = MethodHandleAccess.cells.get(7);
        if (linked == null) {
            try {
                linked = MethodHandleAccess.keep(7, MethodHandleAccess.callsiteBuilder($$robo$$bootstrap(), MethodHandles.lookup(), "unscheduleDrawable", $$robo$$unscheduleArgList(), $$robo$$unscheduleDrawable(), 0), null);
            }
            catch (LinkageError error) {
                linked = MethodHandleAccess.keep(7, null, error);
            }
        }

        try {
            ((CallSite) linked.getterValue()).getTarget().invokeExact(self, drawable, runnable);
        }
        catch (Throwable thrown) {
            throw MethodHandleAccess.pass(thrown);
        }
    }

    private static MethodType $$robo$$unscheduleArgList() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = AnimatedVectorDrawable$1.class;
        parameters[1] = Drawable.class;
        parameters[2] = Runnable.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle $$robo$$unscheduleDrawable() {
        MethodHandleAccess linked = MethodHandleAccess.cells.get(8);
        if (linked == null) {
            try {
                linked = MethodHandleAccess.keep(8, MethodHandles.lookup().findSpecial(AnimatedVectorDrawable$1.class, "$$robo$$android_graphics_drawable_AnimatedVectorDrawable_1$unscheduleDrawable",
                        $$robo$$unscheduleDrawable$args(), AnimatedVectorDrawable$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = MethodHandleAccess.keep(8, null, MethodHandleAccess.failure(error));
            }
            catch (LinkageError error) {
                linked = MethodHandleAccess.keep(8, null, error);
            }
        }

        return (MethodHandle) linked.getterValue();
    }

    private static MethodType $$robo$$unscheduleDrawable$args() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Drawable.class;
        parameters[1] = Runnable.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 9 caches the call site built by bootstrapInit, with no fallback handle or flag. The
     * (Object) cast on the invocation gives invokeExact the return type Object that
     * $$robo$$initArgList declares.
     */
    private static Object callInitializing(AnimatedVectorDrawable$1 self) {
        MethodHandleAccess linked = MethodHandleAccess.cells.get(9);
        if (linked == null) {
            try {
                linked = MethodHandleAccess.keep(9, MethodHandleAccess.callsiteBuilder($$robo$$initBootstrap(), MethodHandles.lookup(), "initializing", $$robo$$initArgList()), null);
            }
            catch (LinkageError error) {
                linked = MethodHandleAccess.keep(9, null, error);
            }
        }

        try {
            return (Object) ((CallSite) linked.getterValue()).getTarget().invokeExact(self);
        }
        catch (Throwable thrown) {
            throw MethodHandleAccess.pass(thrown);
        }
    }

    /**
     * Cell 10 caches the handle to InvokeDynamicSupport.bootstrapInit. Its three-parameter
     * signature is the standard lookup, name and type form.
     */
    private static MethodHandle $$robo$$initBootstrap() {
        MethodHandleAccess linked = MethodHandleAccess.cells.get(10);
        if (linked == null) {
            try {
                linked = MethodHandleAccess.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", $$robo$$initBootstrap$args()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = MethodHandleAccess.keep(10, null, MethodHandleAccess.failure(error));
            }
            catch (LinkageError error) {
                linked = MethodHandleAccess.keep(10, null, error);
            }
        }

        return (MethodHandle) linked.getterValue();
    }

    private static MethodType $$robo$$initBootstrap$args() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType $$robo$$initArgList() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = AnimatedVectorDrawable$1.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell per index; a linkage failure is kept and rethrown on use.
    private static final class MethodHandleAccess {
        /**
         * Eleven slots, indices 0 to 10, each used by exactly one linker method in the outer
         * class.
         */
        static final AtomicReferenceArray<MethodHandleAccess> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        MethodHandleAccess(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell. A thread that loses the race gets
         * the stored entry back, so all threads use one result. A cached failure is never replaced
         * by a later success.
         */
        static MethodHandleAccess keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new MethodHandleAccess(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error on every call, so a failed link fails every later use of that
         * cell the same way.
         */
        Object getterValue() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        /**
         * The arguments are lookup, name, call-site type and any extra bootstrap arguments, so
         * arguments[2] is the expected MethodType. A non-CallSite result, or a target whose type
         * differs, throws an exception that the catch below wraps in BootstrapMethodError.
         */
        static Object callsiteBuilder(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. Its result is passed through identity on the class in arguments[2], which
         * converts it to that type or fails.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error. A LinkageError cause is
         * returned as is. Otherwise the default is IncompatibleClassChangeError, replaced by the
         * specific error for an access, method or field failure. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if ((thrown.getCause() instanceof LinkageError)) {
                return (LinkageError) thrown.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if ((thrown instanceof IllegalAccessException)) {
                error = new IllegalAccessError(thrown.getMessage());
            }

            if ((thrown instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(thrown.getMessage());
            }

            if ((thrown instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause((thrown.getCause() == null ? thrown : thrown.getCause()));
            return error;
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
