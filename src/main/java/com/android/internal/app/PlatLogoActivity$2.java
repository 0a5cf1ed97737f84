/*
 * Draws a round badge as an Android Drawable: a filled circle in one paint, a half-circle arc in
 * another, and a logo drawable stretched over the whole canvas. The four Drawable overrides and
 * the four-argument constructor do no work themselves. Each calls a static site method that links
 * a call site once through Robolectric's InvokeDynamicSupport bootstrap and then invokes it with
 * the receiver and arguments. The bootstrap receives the matching private $$robo$$ method as its
 * handle. Handles, call sites and link errors are shared by all instances through the static
 * Linkage slots, while __robo_data__ holds per-instance data.
 */
package com.android.internal.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Keeps the enclosing activity, the two paints and the logo as fields so draw can reach them;
 * beyond these it holds only __robo_data__.
 */
public class PlatLogoActivity$2 extends Drawable implements ShadowedObject
{
	/*synthetic*/ PlatLogoActivity this$0;
	/*synthetic*/ Paint val$bgPaint;
	/*synthetic*/ Paint val$fgPaint;
	/*synthetic*/ Drawable val$logo;
	
	/**
	 * The body is empty because the public constructor assigns all four fields before
	 * siteConstructor routes here, so nothing is left to do when this runs as the call-site
	 * target.
	 */
	private void $$robo$$com_android_internal_app_PlatLogoActivity_2$__constructor__(PlatLogoActivity activity, Paint bgPaint, Paint fgPaint, Drawable logo)
	{
	}
	
	/**
	 * Alpha is neither stored nor passed to the paints, so it does not change what draw produces.
	 */
	private final void $$robo$$com_android_internal_app_PlatLogoActivity_2$setAlpha(int alpha) {}
	
	/**
	 * The filter is dropped in the same way, and the paints keep whatever filter they already
	 * have.
	 */
	private final void $$robo$$com_android_internal_app_PlatLogoActivity_2$setColorFilter(ColorFilter colorFilter) {}
	
	private final int $$robo$$com_android_internal_app_PlatLogoActivity_2$getOpacity() {
		// Callers must expect transparent pixels, such as the corners outside the circle.
		return PixelFormat.TRANSLUCENT;
	}
	
	private final void $$robo$$com_android_internal_app_PlatLogoActivity_2$draw(Canvas canvas)
	{
		// Only the width is read. A 200 by 200 canvas gives radius 100, so the circle is centred
		// at (100, 100) and touches all four edges. A taller or shorter canvas still gets a circle
		// sized by its width.
		float radius = canvas.getWidth() / 2.0F;
		canvas.drawCircle(radius, radius, radius, this.val$bgPaint);
		float diameter = radius * 2.0F;
		// The arc uses the same square as the circle. Android measures angles clockwise from three
		// o'clock, so starting at 135 degrees and sweeping 180 runs from lower left through nine
		// and twelve o'clock to upper right. With useCenter false, the ends are not joined to the
		// centre.
		canvas.drawArc(0.0F, 0.0F, diameter, diameter, 135.0F, 180.0F, false, this.val$fgPaint);
		// The bounds are reset on every draw so the logo follows the current canvas size,
		// including its height. The logo is drawn last, so it sits above both the circle and the
		// arc.
		this.val$logo.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		this.val$logo.draw(canvas);
	}

    /**
     * Calls the private body directly, without going through a call site.
     */
    private void __constructor__(PlatLogoActivity activity, Paint bgPaint, Paint fgPaint, Drawable logo) {$$robo$$com_android_internal_app_PlatLogoActivity_2$__constructor__(activity, bgPaint, fgPaint, logo);}
	/**
	 * The fields are assigned before $$robo$init and siteConstructor run, so the per-instance data
	 * setup and the constructor target both see the captured values. __robo_data__ is set before
	 * the constructor target is invoked.
	 */
	PlatLogoActivity$2 (PlatLogoActivity activity, Paint bgPaint, Paint fgPaint, Drawable logo) {super(); this.this$0 = activity; this.val$bgPaint = bgPaint; this.val$fgPaint = fgPaint; this.val$logo = logo;$$robo$init();siteConstructor(this, activity, bgPaint, fgPaint, logo);}
	/**
	 * Each override passes this and its arguments to a static site method. The bootstrap is given
	 * the private $$robo$$ body as its handle and returns the target that actually runs.
	 */
	@Override public void setAlpha(int alpha) {siteSetAlpha(this, alpha);}
	@Override public void setColorFilter(ColorFilter colorFilter) {siteSetColorFilter(this, colorFilter);}
	@Override public int getOpacity() {return siteGetOpacity(this);}
	@Override public void draw(Canvas canvas) {siteDraw(this, canvas);}
	/**
	 * Holds per-instance data returned by siteInit. It is null until $$robo$init first runs, and
	 * transient so that Java serialization skips it.
	 */
	public transient Object __robo_data__;
	/**
	 * Sets up only __robo_data__, leaving the four captured fields null.
	 */
	public PlatLogoActivity$2() {$$robo$init();}
    /**
     * The null check means a repeated call keeps the first value instead of asking siteInit again.
     */
    @Override protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = siteInit(this);}}
    @Override public Object $$robo$getData() { return __robo_data__; }

    // Each site method links its call site once through InvokeDynamicSupport and then invokes it.
    private static void siteConstructor(PlatLogoActivity$2 receiver, PlatLogoActivity activity, Paint bgPaint, Paint fgPaint, Drawable logo){Linkage linkage = Linkage.cells.get(0);if (linkage == null) {try {linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);}catch (LinkageError e){linkage = Linkage.keep(0, null, e);}}try {((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver, activity, bgPaint, fgPaint, logo);} catch (Throwable t) {throw Linkage.<RuntimeException>pass(t);}}

    /**
     * Slot 1 holds the InvokeDynamicSupport.bootstrap handle that every site except siteInit
     * shares. Linkage.keep stores through compareAndSet, so when threads race the first result
     * wins and each caller gets that stored entry. A failed lookup is cached too: Linkage.failure
     * maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the matching
     * Error, and later calls rethrow it instead of retrying.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() { Linkage linkage = Linkage.cells.get(1); if (linkage == null) { try { linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(1, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(1, null, e); } } return (java.lang.invoke.MethodHandle) linkage.get(); }

    /**
     * Lists the bootstrap's parameters in order: lookup, method name, call-site type, the body
     * handle, and the int flag that each site passes as 0. The bootstrap must return a CallSite.
     */
    private static java.lang.invoke.MethodType bootstrapType() { Class<?>[] rtypes = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class }; return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, rtypes); }

    /**
     * The call-site type puts the receiver first, while constructorImplType leaves it out, because
     * findSpecial adds the receiver as the handle's first parameter. Linkage.site rejects any site
     * whose target type differs from this one.
     */
    private static java.lang.invoke.MethodType constructorType() { Class<?>[] rtypes = { PlatLogoActivity$2.class, PlatLogoActivity.class, Paint.class, Paint.class, Drawable.class }; return java.lang.invoke.MethodType.methodType(void.class, rtypes); }

    /**
     * findSpecial, called with this class as caller, binds exactly this private method with no
     * virtual dispatch. It yields the type (PlatLogoActivity$2, PlatLogoActivity, Paint, Paint,
     * Drawable)void, which matches constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() { Linkage linkage = Linkage.cells.get(2); if (linkage == null) { try { linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(PlatLogoActivity$2.class, "$$robo$$com_android_internal_app_PlatLogoActivity_2$__constructor__", constructorImplType(), PlatLogoActivity$2.class), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(2, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(2, null, e); } } return (java.lang.invoke.MethodHandle) linkage.get(); }

    private static java.lang.invoke.MethodType constructorImplType() { Class<?>[] rtypes = { PlatLogoActivity.class, Paint.class, Paint.class, Drawable.class }; return java.lang.invoke.MethodType.methodType(void.class, rtypes); }

    /**
     * Slot 3 caches this site and slot 4 its handle; each member uses its own pair of the thirteen
     * slots. Linkage.site invokes the bootstrap and checks that the result is a CallSite whose
     * target type equals args[2], here setAlphaType, because invokeExact needs an exact match.
     * Errors pass through unchanged, and any other throwable becomes a BootstrapMethodError.
     */
    private static void siteSetAlpha(PlatLogoActivity$2 receiver, int alpha){Linkage linkage = Linkage.cells.get(3);if (linkage == null) {try {linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "setAlpha", setAlphaType(), setAlphaHandle(), 0), null);}catch (LinkageError e){linkage = Linkage.keep(3, null, e);}}try {((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver, alpha);} catch (Throwable t) {throw Linkage.<RuntimeException>pass(t);}}

    private static java.lang.invoke.MethodType setAlphaType() { Class<?>[] rtypes = { PlatLogoActivity$2.class, int.class }; return java.lang.invoke.MethodType.methodType(void.class, rtypes); }

    private static java.lang.invoke.MethodHandle setAlphaHandle() { Linkage linkage = Linkage.cells.get(4); if (linkage == null) { try { linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(PlatLogoActivity$2.class, "$$robo$$com_android_internal_app_PlatLogoActivity_2$setAlpha", setAlphaImplType(), PlatLogoActivity$2.class), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(4, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(4, null, e); } } return (java.lang.invoke.MethodHandle) linkage.get(); }

    /**
     * Lists only the int parameter, because findSpecial supplies the receiver.
     */
    private static java.lang.invoke.MethodType setAlphaImplType() { Class<?>[] rtypes = { int.class }; return java.lang.invoke.MethodType.methodType(void.class, rtypes); }

    /**
     * Uses slots 5 and 6. The filter reaches the target exactly as given, including null.
     */
    private static void siteSetColorFilter(PlatLogoActivity$2 receiver, ColorFilter colorFilter){Linkage linkage = Linkage.cells.get(5);if (linkage == null) {try {linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "setColorFilter", setColorFilterType(), setColorFilterHandle(), 0), null);}catch (LinkageError e){linkage = Linkage.keep(5, null, e);}}try {((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver, colorFilter);} catch (Throwable t) {throw Linkage.<RuntimeException>pass(t);}}

    private static java.lang.invoke.MethodType setColorFilterType() { Class<?>[] rtypes = { PlatLogoActivity$2.class, ColorFilter.class }; return java.lang.invoke.MethodType.methodType(void.class, rtypes); }

    private static java.lang.invoke.MethodHandle setColorFilterHandle() { Linkage linkage = Linkage.cells.get(6); if (linkage == null) { try { linkage = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(PlatLogoActivity$2.class, "$$robo$$com_android_internal_app_PlatLogoActivity_2$setColorFilter", setColorFilterImplType(), PlatLogoActivity$2.class), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(6, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(6, null, e); } } return (java.lang.invoke.MethodHandle) linkage.get(); }

    private static java.lang.invoke.MethodType setColorFilterImplType() { Class<?>[] rtypes = { ColorFilter.class }; return java.lang.invoke.MethodType.methodType(void.class, rtypes); }

    /**
     * The (int) cast is needed so that invokeExact's return type matches the site type
     * (PlatLogoActivity$2)int. Linkage.pass rethrows whatever the target throws, checked or not,
     * without wrapping it, so callers see the target's own exception.
     */
    private static int siteGetOpacity(PlatLogoActivity$2 receiver){Linkage linkage = Linkage.cells.get(7);if (linkage == null) {try {linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "getOpacity", getOpacityType(), getOpacityHandle(), 0), null);}catch (LinkageError e){linkage = Linkage.keep(7, null, e);}}try {return (int) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver);} catch (Throwable t) {throw Linkage.<RuntimeException>pass(t);}}

    private static java.lang.invoke.MethodType getOpacityType() { Class<?>[] rtypes = { PlatLogoActivity$2.class }; return java.lang.invoke.MethodType.methodType(int.class, rtypes); }

    private static java.lang.invoke.MethodHandle getOpacityHandle() { Linkage linkage = Linkage.cells.get(8); if (linkage == null) { try { linkage = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findSpecial(PlatLogoActivity$2.class, "$$robo$$com_android_internal_app_PlatLogoActivity_2$getOpacity", getOpacityImplType(), PlatLogoActivity$2.class), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(8, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(8, null, e); } } return (java.lang.invoke.MethodHandle) linkage.get(); }

    /**
     * Has no parameters; once findSpecial adds the receiver, the handle type becomes
     * (PlatLogoActivity$2)int.
     */
    private static java.lang.invoke.MethodType getOpacityImplType() { Class<?>[] rtypes = { }; return java.lang.invoke.MethodType.methodType(int.class, rtypes); }

    /**
     * Uses slots 9 and 10, and the canvas goes straight through to the draw body.
     */
    private static void siteDraw(PlatLogoActivity$2 receiver, Canvas canvas){Linkage linkage = Linkage.cells.get(9);if (linkage == null) {try {linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "draw", drawType(), drawHandle(), 0), null);}catch (LinkageError e){linkage = Linkage.keep(9, null, e);}}try {((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver, canvas);} catch (Throwable t) {throw Linkage.<RuntimeException>pass(t);}}

    private static java.lang.invoke.MethodType drawType() { Class<?>[] rtypes = { PlatLogoActivity$2.class, Canvas.class }; return java.lang.invoke.MethodType.methodType(void.class, rtypes); }

    /**
     * Binds the draw body, which reads the captured paints and logo through the receiver.
     */
    private static java.lang.invoke.MethodHandle drawHandle() { Linkage linkage = Linkage.cells.get(10); if (linkage == null) { try { linkage = Linkage.keep(10, java.lang.invoke.MethodHandles.lookup().findSpecial(PlatLogoActivity$2.class, "$$robo$$com_android_internal_app_PlatLogoActivity_2$draw", drawImplType(), PlatLogoActivity$2.class), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(10, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(10, null, e); } } return (java.lang.invoke.MethodHandle) linkage.get(); }

    private static java.lang.invoke.MethodType drawImplType() { Class<?>[] rtypes = { Canvas.class }; return java.lang.invoke.MethodType.methodType(void.class, rtypes); }

    /**
     * Unlike the other sites, this one links through bootstrapInit under the name initializing,
     * with no body handle or flag. Its target returns the Object that $$robo$init stores in
     * __robo_data__.
     */
    private static Object siteInit(PlatLogoActivity$2 receiver) { Linkage linkage = Linkage.cells.get(11); if (linkage == null) { try { linkage = Linkage.keep(11, Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null); } catch (LinkageError e) { linkage = Linkage.keep(11, null, e); } } try { return (Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver); } catch (Throwable t) { throw Linkage.<RuntimeException>pass(t); } }

    /**
     * Slot 12, the last of the thirteen, holds the bootstrapInit handle and caches a lookup
     * failure in the same way as slot 1.
     */
    private static java.lang.invoke.MethodHandle initBootstrapHandle() { Linkage linkage = Linkage.cells.get(12); if (linkage == null) { try { linkage = Linkage.keep(12, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(12, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(12, null, e); } } return (java.lang.invoke.MethodHandle) linkage.get(); }

    /**
     * Has three parameters only, so Linkage.site still finds the expected call-site type at
     * args[2].
     */
    private static java.lang.invoke.MethodType initBootstrapType() { Class<?>[] rtypes = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class }; return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, rtypes); }

    /**
     * Takes one receiver and returns its per-instance data object.
     */
    private static java.lang.invoke.MethodType initType() { Class<?>[] rtypes = { PlatLogoActivity$2.class }; return java.lang.invoke.MethodType.methodType(Object.class, rtypes); }


    // Caches each linked value, or the error from linking it, in a fixed slot.
    private static final class Linkage { static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(13); final Object value; final LinkageError error; Linkage(Object value, LinkageError error) { this.value = value; this.error = error; } static Linkage keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new Linkage(value, error)); return cells.get(index); } Object get() { if (error != null) { throw error; } return value; } static Object site(java.lang.invoke.MethodHandle init, Object... args) { try { Object site = init.invokeWithArguments(args); if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException(); if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException(); return site; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } } static Object constant(java.lang.invoke.MethodHandle init, Object... args) { try { if (init.type().parameterCount() < 2 || init.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError(); Class<?> constant = (Class<?>) args[2]; return java.lang.invoke.MethodHandles.identity(constant).invoke(init.invokeWithArguments(args)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } } static LinkageError failure(ReflectiveOperationException e) { if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause(); LinkageError error = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage()); if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage()); error.initCause(e.getCause() == null ? e : e.getCause()); return error; } /* Rethrows any throwable without declaring it. */ @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; } }

}
