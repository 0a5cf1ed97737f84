/*
 * Defines a view operation that works on one captured view: pre forces layout on the view and,
 * through recursion, on its descendants; run measures the view again using its stored mOld measure
 * specs; post does nothing. The constructor and each public method do not run their bodies
 * directly. Each calls a static helper that links a call site through Robolectric's
 * InvokeDynamicSupport, handing it a handle to the matching private $$robo$$ body, and then
 * invokes that site's target. Linkage.cells caches each linked site, or its linking error, in a
 * numbered slot, so later calls reuse the first stored outcome.
 */
package android.view;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(value = "This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ViewDebug$2 implements ViewDebug.ViewOperation<Void>, ShadowedObject {
    /**
     * Holds the object returned by the init call site. $$robo$init sets it once and $$robo$getData
     * reads it. Being transient, it is skipped by default Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * The view this operation acts on. The one-argument constructor sets it before any dispatch;
     * the no-argument constructor leaves it null.
     */
    View val$view;

    /**
     * Body reached through the constructor call site. It is empty because the constructor stores
     * the view field itself.
     */
    private void $$robo$$android_view_ViewDebug_2$__constructor__(final View view) {}
    /**
     * Starts the subtree walk through the dispatching forceLayout rather than the body, so the
     * root goes through the same call site as every child. It returns null instead of an array.
     */
    private final Void[] $$robo$$android_view_ViewDebug_2$pre() {
        this.forceLayout(ViewDebug$2.this.val$view);
        return null;
    }
    /**
     * Marks this view before visiting its children, so parents are handled before descendants. The
     * child count is read once, before the loop. For a group with three children the order is: the
     * group, then child 0's whole subtree, then child 1's, then child 2's. Each recursive step
     * goes back through the forceLayout dispatcher.
     */
    private final void $$robo$$android_view_ViewDebug_2$forceLayout(final View view) {
        view.forceLayout();
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup)view;
            for (int count = group.getChildCount(), i = 0; i < count; ++i) {
                this.forceLayout(group.getChildAt(i));
            }
        }
    }
    /**
     * Passes the view's own mOldWidthMeasureSpec and mOldHeightMeasureSpec values back into
     * measure. The varargs array is not read.
     */
    private final void $$robo$$android_view_ViewDebug_2$run(final Void... array) {
        ViewDebug$2.this.val$view.measure(ViewDebug$2.this.val$view.mOldWidthMeasureSpec, ViewDebug$2.this.val$view.mOldHeightMeasureSpec);
    }
    private final void $$robo$$android_view_ViewDebug_2$post(final Void... array) {}
    private void __constructor__(final View view) {
        $$robo$$android_view_ViewDebug_2$__constructor__(view);
    }

    /**
     * The view is stored before $$robo$init and the constructor site run, so both already see it.
     * Init comes first so that __robo_data__ is in place before the constructor site's target is
     * invoked.
     */
    ViewDebug$2(final View view) {
        this.val$view = view;
        $$robo$init();
        callConstructor(this, view);
    }

    /**
     * The result is whatever the pre site's target returns, checked as Void[] by invokeExact.
     */
    @Override
    public Void[] pre() {
        return callPre(this);
    }
    /**
     * Dispatcher used both by pre and by the recursive body. This keeps every level of the tree
     * walk on the same call site.
     */
    private void forceLayout(final View view) {
        callForceLayout(this, view);
    }
    @Override
    public void run(final Void... array) {
        callRun(this, array);
    }
    @Override
    public void post(final Void... array) {
        callPost(this, array);
    }
    public ViewDebug$2() {
        $$robo$init();
    }

    /**
     * The null check keeps the first init result if this is reached more than once.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 caches this site. On first use it bootstraps with the lookup, the name
     * "__constructor__", the site type (ViewDebug$2, View)void, the body handle and 0. A
     * LinkageError is cached in place of the site, so every later call rethrows the same error
     * without linking again.
     */
    private static void callConstructor(final ViewDebug$2 instance, final View view) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", viewMethodType(), constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact requires the call's types to match the site type exactly, here an instance
        // plus a View returning void. Anything the target throws is rethrown unchanged by pass.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance, view);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor, pre,
     * forceLayout, run and post sites. A ReflectiveOperationException is converted by failure
     * before being cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Parameter order matches the arguments given to Linkage.site: lookup, name, site type,
        // body handle, int.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
    }

    private static MethodType viewMethodType() {
        // This site type includes the receiver as its first parameter.
        return MethodType.methodType(Void.TYPE, ViewDebug$2.class, View.class);
    }

    /**
     * Slot 2 holds the handle to the private constructor body.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with ViewDebug$2 as the special caller binds the private method
                // directly. It also prepends the receiver, so the type (View)void becomes
                // (ViewDebug$2, View)void, which matches viewMethodType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ViewDebug$2.class, "$$robo$$android_view_ViewDebug_2$__constructor__", viewVoidType(), ViewDebug$2.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType viewVoidType() {
        // Type without the receiver, as findSpecial expects. Both the constructor body and the
        // forceLayout body use it.
        return MethodType.methodType(Void.TYPE, View.class);
    }

    /**
     * Slots 3 and 4 hold the pre site and its body handle, linked the same way as the constructor
     * site.
     */
    private static Void[] callPre(final ViewDebug$2 instance) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pre", preSiteType(), preHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            // The Void[] cast sets the return type that invokeExact checks against preSiteType.
            return (Void[])((CallSite)linked.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType preSiteType() {
        return MethodType.methodType((Class<?>)Void[].class, (Class<?>[])new Class[] { ViewDebug$2.class });
    }

    private static MethodHandle preHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ViewDebug$2.class, "$$robo$$android_view_ViewDebug_2$pre", noArgArrayType(), ViewDebug$2.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(4, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType noArgArrayType() {
        // Takes no parameters because findSpecial adds the receiver, giving (ViewDebug$2)Void[] to
        // match preSiteType.
        return MethodType.methodType((Class<?>)Void[].class, (Class<?>[])new Class[0]);
    }

    /**
     * Slots 5 and 6 hold the forceLayout site and its body handle. The site reuses viewMethodType
     * because it has the same shape as the constructor site.
     */
    private static void callForceLayout(final ViewDebug$2 instance, final View view) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "forceLayout", viewMethodType(), forceLayoutHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance, view);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle forceLayoutHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(ViewDebug$2.class, "$$robo$$android_view_ViewDebug_2$forceLayout", viewVoidType(), ViewDebug$2.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(6, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Slots 7 and 8 hold the run site and its body handle. The array is passed through unchanged.
     */
    private static void callRun(final ViewDebug$2 instance, final Void[] array) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", instanceVoidsType(), runHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance, array);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType instanceVoidsType() {
        // Shared by the run and post sites: receiver plus Void[], returning void.
        return MethodType.methodType(Void.TYPE, ViewDebug$2.class, Void[].class);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(ViewDebug$2.class, "$$robo$$android_view_ViewDebug_2$run", voidsType(), ViewDebug$2.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(8, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType voidsType() {
        return MethodType.methodType(Void.TYPE, Void[].class);
    }

    /**
     * Slots 9 and 10 hold the post site and its body handle. It is linked exactly like run but
     * points at the empty post body.
     */
    private static void callPost(final ViewDebug$2 instance, final Void[] array) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "post", instanceVoidsType(), postHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(9, null, linkageError);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance, array);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle postHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, MethodHandles.lookup().findSpecial(ViewDebug$2.class, "$$robo$$android_view_ViewDebug_2$post", voidsType(), ViewDebug$2.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(10, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(10, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Slot 11 holds the init site. It uses a different bootstrap and passes only lookup, name and
     * type, with no body handle or int.
     */
    private static Object callInit(final ViewDebug$2 instance) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(11, null, linkageError);
            }
        }
        try {
            // The Object cast makes the call's return type match initType for invokeExact.
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 12 holds the handle to InvokeDynamicSupport.bootstrapInit, whose three-parameter type
     * matches the arguments passed for the init site.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(12, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(12, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType((Class<?>)Object.class, (Class<?>[])new Class[] { ViewDebug$2.class });
    }

    // Caches the outcome of linking each call site: either the linked value or the error to rethrow.
    private static final class Linkage
    {
        final Object value;
        final LinkageError error;
        /**
         * Thirteen slots, indices 0 to 12, one for each site or handle cached by the class above.
         * An empty slot means "not linked yet".
         */
        static final AtomicReferenceArray<Linkage> cells;

        // The first result stored for a cell wins; later ones are discarded.
        static Linkage keep(final int n, final Object value, final LinkageError linkageError) {
            // compareAndSet only fills an empty slot. If two threads link at once, both get back
            // the same stored entry.
            Linkage.cells.compareAndSet(n, null, new Linkage(value, linkageError));
            return Linkage.cells.get(n);
        }

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A cached linking error is thrown again on each access, so a failed site keeps failing
         * the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with the given arguments. array[2] is always the requested site type,
         * so the returned site must be a CallSite whose target type equals it.
         */
        static Object site(final MethodHandle handle, final Object... array) {
            try {
                final Object made = handle.invokeWithArguments(array);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                // Errors, including a cached LinkageError, pass through unchanged. Any other
                // throwable is wrapped in a BootstrapMethodError, including the ClassCastException
                // thrown above for a result that is not a CallSite.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap handle with at least two parameters, the first being Lookup. The
         * bootstrap's result is passed through an identity handle for the class in array[2].
         * Errors and other throwables are handled as in site.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the reflective exception maps to the
         * matching error, keeping its message: a NoSuchMethodException becomes a
         * NoSuchMethodError, a NoSuchFieldException a NoSuchFieldError, an IllegalAccessException
         * an IllegalAccessError, and anything else an IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the exception's own cause when present, and the exception itself
            // otherwise.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        // Rethrows any throwable unchanged without declaring it as checked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // It never returns normally. The RuntimeException return type lets callers write
            // "throw pass(t)", so the compiler sees every path end.
            throw (T)t;
        }

        static {
            cells = new AtomicReferenceArray<Linkage>(13);
        }
    }
}
