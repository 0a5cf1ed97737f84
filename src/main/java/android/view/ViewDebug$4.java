/*
 * Renders a View onto an offscreen bitmap sized to its display, as a three-phase ViewOperation.
 * pre allocates an RGB_565 bitmap and a canvas over it, run draws the view into that canvas, and
 * post detaches the canvas and recycles the bitmap. The public constructor, pre, run and post do
 * not run their bodies directly. Each goes through a call site obtained once from Robolectric's
 * InvokeDynamicSupport bootstrap and kept in the static Linkage cells, and that call site's target
 * is then invoked with exact types. Callers pass the array returned by pre to run and then to
 * post, because both read the bitmap at index 0 and the canvas at index 1.
 */
package android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ViewDebug$4 implements ViewDebug.ViewOperation<Object>, ShadowedObject {
	/**
	 * The view to render. The one-argument constructor sets it before any linkage runs. The
	 * no-argument constructor leaves it null, in which case pre yields two nulls and run and post
	 * do nothing.
	 */
	View view;
	/**
	 * Target of the constructor call site linked in cell 2. Its body is empty, so all field setup
	 * happens in the public constructor before the call site is invoked.
	 */
	private void $$robo$$android_view_ViewDebug_4$__constructor__(View view) {
    }
    /**
     * Builds the pair consumed by run and post. Each step is guarded, so a missing view, missing
     * resources or missing display metrics leaves the remaining entries null instead of throwing.
     * The bitmap matches the display in pixels and uses RGB_565 at two bytes per pixel, so a 480
     * by 800 display gives 480 * 800 * 2 = 768,000 bytes.
     */
    private final Object[] $$robo$$android_view_ViewDebug_4$pre() {
	    Bitmap bMap = null;
	    Canvas canvas = null;
	    DisplayMetrics dm = this.view != null && this.view.getResources() != null ? this.view.getResources().getDisplayMetrics() : null;
	    if (dm != null) {
	    	bMap = Bitmap.createBitmap(dm, dm.widthPixels, dm.heightPixels, Bitmap.Config.RGB_565);
	    }
    	// A canvas is made only when a bitmap exists, so a null bitmap always comes with a null
    	// canvas.
    	if (bMap != null) {
    	    canvas = new Canvas(bMap);
    	}

    	// Index 0 holds the bitmap and index 1 the canvas; run and post read the array by these
    	// fixed positions.
    	return new Object[]{bMap, canvas};
	}
    /**
     * Reads only the canvas at index 1; the bitmap at index 0 is left to post.
     */
    private final void $$robo$$android_view_ViewDebug_4$run(Object[] data) {
	    if (data[1] != null) {
	    	// only draw the view if we have a canvas to draw on.
	        this.view.draw((Canvas) data[1]);
	    }
    }
    /**
     * Releases what pre allocated. The canvas is detached from the bitmap first so it no longer
     * refers to the bitmap's pixels, and then the bitmap is recycled. Each entry is checked
     * separately, since either may be null.
     */
    private final void $$robo$$android_view_ViewDebug_4$post(Object[] data) {
	    if (data[1] != null) {
	    	((Canvas) data[1]).setBitmap(null);
	    }
	    if (data[0] != null) {
	    	((Bitmap) data[0]).recycle();
	    }
    }
    private void __constructor__(View view) {
        $$robo$$android_view_ViewDebug_4$__constructor__(view);
    }
    /**
     * Order matters here. The field is assigned first, then $$robo$init fills __robo_data__, and
     * only then is the constructor call site invoked, so the linked target sees a fully populated
     * instance.
     */
    ViewDebug$4(final View view) {
        this.view = view;
        $$robo$init();
        invokeConstructor(this, view);
    }
    @Override
    public Object[] pre() {
        return invokePre(this);
    }
    @Override
    public void run(Object... data) {
        invokeRun(this, data);
    }
    @Override
    public void post(Object... data) {
        invokePost(this, data);
    }
    /**
     * Per-instance object returned by the init call site. It is transient, so Java serialization
     * skips it.
     */
    public transient Object __robo_data__;
    /**
     * Leaves view null; as traced in pre, the operation then allocates and draws nothing.
     */
    public ViewDebug$4() {
        $$robo$init();
    }
    /**
     * Fills __robo_data__ only while it is still null, so a second call does not replace a value
     * already set.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = (java.lang.Object) invokeInit(this);
        }
    }
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }
    // Caches each linked call site or method handle, or the error raised while linking it, in its own cell.
    private static final class Linkage {
        /**
         * Eleven cells, one for each lazily linked item: 0 constructor call site, 1 bootstrap
         * handle, 2 constructor target, 3 pre call site, 4 pre target, 5 run call site, 6 run
         * target, 7 post call site, 8 post target, 9 init call site, 10 init bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<ViewDebug$4.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<ViewDebug$4.Linkage>(11);
        final java.lang.Object value;
        final java.lang.LinkageError error;
        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Publishes a cell's result with compareAndSet, so when two threads link the same cell at
         * once the first stored Linkage wins and both get it back. An error is kept like a value,
         * so later calls rethrow it without retrying the lookup.
         */
        static ViewDebug$4.Linkage keep(int cellNumber, java.lang.Object value, java.lang.LinkageError error) {
            ViewDebug$4.Linkage.cells.compareAndSet(cellNumber, null, new ViewDebug$4.Linkage(value, error));
            return ViewDebug$4.Linkage.cells.get(cellNumber);
        }
        java.lang.Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }
        /**
         * Runs a bootstrap method and checks its result. staticArguments are lookup, name, type
         * and any extra constants, so index 2 is the expected MethodType, and the returned
         * CallSite's target must match it exactly for the later invokeExact to succeed. Errors
         * pass through unchanged. Any other throwable, including the ClassCastException and
         * WrongMethodTypeException thrown here, is wrapped in BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... staticArguments) {
            try {
                java.lang.Object result = bootstrap.invokeWithArguments(staticArguments);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(staticArguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... staticArguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) staticArguments[2]).invoke(bootstrap.invokeWithArguments(staticArguments));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }
        /**
         * Turns a reflective lookup failure into a LinkageError, so each handle method's later get
         * only ever throws that type. A LinkageError cause is returned as is. Otherwise the
         * default IncompatibleClassChangeError is replaced according to the exception type; for
         * example, a NoSuchMethodException from findSpecial becomes a NoSuchMethodError with the
         * same message. The new error's cause is the underlying cause if there is one, else the
         * exception itself.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) reflective.getCause();
            }
            java.lang.LinkageError linkageError = new java.lang.IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof java.lang.IllegalAccessException) {
                linkageError = new java.lang.IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof java.lang.NoSuchMethodException) {
                linkageError = new java.lang.NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof java.lang.NoSuchFieldException) {
                linkageError = new java.lang.NoSuchFieldError(reflective.getMessage());
            }
            linkageError.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return linkageError;
        }
        // Rethrows any throwable without the caller having to declare it.
        static <X extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws X {
            throw (X) t;
        }
    }
    /**
     * On first use, links cell 0 by bootstrapping a call site named __constructor__ whose target
     * is the prefixed constructor body, with 0 as the last bootstrap argument. It then invokes
     * that call site exactly with (self, view). A linkage failure is stored in the cell and
     * rethrown on every call, and anything the target throws is rethrown unchanged through pass.
     */
    private static void invokeConstructor(final ViewDebug$4 self, final View view) {
        ViewDebug$4.Linkage current = ViewDebug$4.Linkage.cells.get(0);
        if (current == null) {
            try {
                current = ViewDebug$4.Linkage.keep(0, ViewDebug$4.Linkage.site(ViewDebug$4.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", ViewDebug$4.constructorType(), ViewDebug$4.constructorHandle(), 0), null);
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$4.Linkage.keep(0, null, throwable);
            }
        }
        try {
            ((java.lang.invoke.CallSite) current.get()).getTarget().invokeExact(self, view);
        } catch (java.lang.Throwable linkageThrowable) {
            throw ViewDebug$4.Linkage.pass(linkageThrowable);
        }
    }
    /**
     * Looks up the static bootstrap method used by the constructor, pre, run and post call sites
     * and keeps it in cell 1. If no method has exactly bootstrapType, findStatic fails and the
     * stored error is a NoSuchMethodError.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        java.lang.Object value = null;
        ViewDebug$4.Linkage current = ViewDebug$4.Linkage.cells.get(1);
        if (current == null) {
            try {
                value = java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", ViewDebug$4.bootstrapType());
                current = ViewDebug$4.Linkage.keep(1, value, null);
            } catch (java.lang.ReflectiveOperationException throwable) {
                current = ViewDebug$4.Linkage.keep(1, value, ViewDebug$4.Linkage.failure(throwable));
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$4.Linkage.keep(1, value, throwable);
            }
        }
        return (java.lang.invoke.MethodHandle) current.get();
    }
    /**
     * Lookup, name and call-site type, followed by the target handle and an int constant, matching
     * the five arguments that each site call passes.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class});
    }
    /**
     * The receiver is the first parameter because the call site is invoked as a static call with
     * self.
     */
    private static java.lang.invoke.MethodType constructorType() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[]{ViewDebug$4.class, View.class});
    }
    /**
     * findSpecial binds the private prefixed body without virtual dispatch. The resulting handle
     * takes the receiver first, so its type equals constructorType. It is kept in cell 2.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        java.lang.Object value = null;
        ViewDebug$4.Linkage current = ViewDebug$4.Linkage.cells.get(2);
        if (current == null) {
            try {
                value = java.lang.invoke.MethodHandles.lookup().findSpecial(ViewDebug$4.class, "$$robo$$android_view_ViewDebug_4$__constructor__", ViewDebug$4.constructorTargetType(), ViewDebug$4.class);
                current = ViewDebug$4.Linkage.keep(2, value, null);
            } catch (java.lang.ReflectiveOperationException throwable) {
                current = ViewDebug$4.Linkage.keep(2, value, ViewDebug$4.Linkage.failure(throwable));
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$4.Linkage.keep(2, value, throwable);
            }
        }
        return (java.lang.invoke.MethodHandle) current.get();
    }
    /**
     * Type of the prefixed body without its receiver, as findSpecial expects.
     */
    private static java.lang.invoke.MethodType constructorTargetType() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[]{View.class});
    }
    /**
     * Follows the same linking steps as invokeConstructor, using cells 3 and 4. The cast on
     * invokeExact fixes the symbolic return type to Object[], which must equal preSiteType's
     * return type exactly.
     */
    private static java.lang.Object[] invokePre(final ViewDebug$4 self) {
        ViewDebug$4.Linkage current = ViewDebug$4.Linkage.cells.get(3);
        if (current == null) {
            try {
                current = ViewDebug$4.Linkage.keep(3, ViewDebug$4.Linkage.site(ViewDebug$4.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "pre", ViewDebug$4.preSiteType(), ViewDebug$4.preHandle(), 0), null);
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$4.Linkage.keep(3, null, throwable);
            }
        }
        try {
            return (java.lang.Object[]) ((java.lang.invoke.CallSite) current.get()).getTarget().invokeExact(self);
        } catch (java.lang.Throwable linkageThrowable) {
            throw ViewDebug$4.Linkage.pass(linkageThrowable);
        }
    }
    private static java.lang.invoke.MethodType preSiteType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object[].class, new java.lang.Class<?>[]{ViewDebug$4.class});
    }
    /**
     * Uses cell 4. The prefixed pre body takes no arguments, so the resulting handle's only
     * parameter is the receiver.
     */
    private static java.lang.invoke.MethodHandle preHandle() {
        java.lang.Object value = null;
        ViewDebug$4.Linkage current = ViewDebug$4.Linkage.cells.get(4);
        if (current == null) {
            try {
                value = java.lang.invoke.MethodHandles.lookup().findSpecial(ViewDebug$4.class, "$$robo$$android_view_ViewDebug_4$pre", ViewDebug$4.preTargetType(), ViewDebug$4.class);
                current = ViewDebug$4.Linkage.keep(4, value, null);
            } catch (java.lang.ReflectiveOperationException throwable) {
                current = ViewDebug$4.Linkage.keep(4, value, ViewDebug$4.Linkage.failure(throwable));
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$4.Linkage.keep(4, value, throwable);
            }
        }
        return (java.lang.invoke.MethodHandle) current.get();
    }
    private static java.lang.invoke.MethodType preTargetType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object[].class, new java.lang.Class<?>[0]);
    }
    /**
     * Uses cells 5 and 6. The varargs data arrives as a single Object[] argument, matching
     * runSiteType.
     */
    private static void invokeRun(final ViewDebug$4 self, final java.lang.Object[] data) {
        ViewDebug$4.Linkage current = ViewDebug$4.Linkage.cells.get(5);
        if (current == null) {
            try {
                current = ViewDebug$4.Linkage.keep(5, ViewDebug$4.Linkage.site(ViewDebug$4.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "run", ViewDebug$4.runSiteType(), ViewDebug$4.runHandle(), 0), null);
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$4.Linkage.keep(5, null, throwable);
            }
        }
        try {
            ((java.lang.invoke.CallSite) current.get()).getTarget().invokeExact(self, data);
        } catch (java.lang.Throwable linkageThrowable) {
            throw ViewDebug$4.Linkage.pass(linkageThrowable);
        }
    }
    private static java.lang.invoke.MethodType runSiteType() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[]{ViewDebug$4.class, java.lang.Object[].class});
    }
    private static java.lang.invoke.MethodHandle runHandle() {
        java.lang.Object value = null;
        ViewDebug$4.Linkage current = ViewDebug$4.Linkage.cells.get(6);
        if (current == null) {
            try {
                value = java.lang.invoke.MethodHandles.lookup().findSpecial(ViewDebug$4.class, "$$robo$$android_view_ViewDebug_4$run", ViewDebug$4.runTargetType(), ViewDebug$4.class);
                current = ViewDebug$4.Linkage.keep(6, value, null);
            } catch (java.lang.ReflectiveOperationException throwable) {
                current = ViewDebug$4.Linkage.keep(6, value, ViewDebug$4.Linkage.failure(throwable));
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$4.Linkage.keep(6, value, throwable);
            }
        }
        return (java.lang.invoke.MethodHandle) current.get();
    }
    private static java.lang.invoke.MethodType runTargetType() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[]{java.lang.Object[].class});
    }
    /**
     * Reuses runSiteType because post has the same (self, Object[]) shape as run. Links cells 7
     * and 8.
     */
    private static void invokePost(final ViewDebug$4 self, final java.lang.Object[] data) {
        ViewDebug$4.Linkage current = ViewDebug$4.Linkage.cells.get(7);
        if (current == null) {
            try {
                current = ViewDebug$4.Linkage.keep(7, ViewDebug$4.Linkage.site(ViewDebug$4.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "post", ViewDebug$4.runSiteType(), ViewDebug$4.postHandle(), 0), null);
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$4.Linkage.keep(7, null, throwable);
            }
        }
        try {
            ((java.lang.invoke.CallSite) current.get()).getTarget().invokeExact(self, data);
        } catch (java.lang.Throwable linkageThrowable) {
            throw ViewDebug$4.Linkage.pass(linkageThrowable);
        }
    }
    /**
     * Reuses runTargetType, since the prefixed post body also takes just the Object[].
     */
    private static java.lang.invoke.MethodHandle postHandle() {
        java.lang.Object value = null;
        ViewDebug$4.Linkage current = ViewDebug$4.Linkage.cells.get(8);
        if (current == null) {
            try {
                value = java.lang.invoke.MethodHandles.lookup().findSpecial(ViewDebug$4.class, "$$robo$$android_view_ViewDebug_4$post", ViewDebug$4.runTargetType(), ViewDebug$4.class);
                current = ViewDebug$4.Linkage.keep(8, value, null);
            } catch (java.lang.ReflectiveOperationException throwable) {
                current = ViewDebug$4.Linkage.keep(8, value, ViewDebug$4.Linkage.failure(throwable));
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$4.Linkage.keep(8, value, throwable);
            }
        }
        return (java.lang.invoke.MethodHandle) current.get();
    }
    /**
     * Links cell 9 through a different bootstrap that receives only lookup, name and type, with no
     * target handle or int constant. The resulting target takes self and returns the per-instance
     * data object.
     */
    private static java.lang.Object invokeInit(final ViewDebug$4 self) {
        ViewDebug$4.Linkage current = ViewDebug$4.Linkage.cells.get(9);
        if (current == null) {
            try {
                current = ViewDebug$4.Linkage.keep(9, ViewDebug$4.Linkage.site(ViewDebug$4.initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", ViewDebug$4.initSiteType()), null);
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$4.Linkage.keep(9, null, throwable);
            }
        }
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite) current.get()).getTarget().invokeExact(self);
        } catch (java.lang.Throwable linkageThrowable) {
            throw ViewDebug$4.Linkage.pass(linkageThrowable);
        }
    }
    /**
     * Kept in cell 10, apart from cell 1, because its three-parameter type differs from
     * bootstrapType.
     */
    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        java.lang.Object value = null;
        ViewDebug$4.Linkage current = ViewDebug$4.Linkage.cells.get(10);
        if (current == null) {
            try {
                value = java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", ViewDebug$4.initBootstrapType());
                current = ViewDebug$4.Linkage.keep(10, value, null);
            } catch (java.lang.ReflectiveOperationException throwable) {
                current = ViewDebug$4.Linkage.keep(10, value, ViewDebug$4.Linkage.failure(throwable));
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$4.Linkage.keep(10, value, throwable);
            }
        }
        return (java.lang.invoke.MethodHandle) current.get();
    }
    private static java.lang.invoke.MethodType initBootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
    }
    private static java.lang.invoke.MethodType initSiteType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[]{ViewDebug$4.class});
    }
}
