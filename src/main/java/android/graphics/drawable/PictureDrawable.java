/*
 * Plays back a Picture inside the drawable's bounds, ignores alpha and color filters, and takes
 * its intrinsic size from the picture, or -1 when there is none. Each public method does not run
 * its logic directly: it calls a static helper which, on first use, asks Robolectric's
 * InvokeDynamicSupport bootstrap for a CallSite, passing a handle to the matching private body,
 * and then invokes that site's target with the receiver and arguments. Resolved call sites, method
 * handles and linkage errors are cached in one shared 21-slot atomic array, one slot per helper,
 * so later calls reuse the first stored result. Both constructors run $$robo$init first, which
 * fills __robo_data__ once from a separate "initializing" call site; $$robo$getData returns that
 * value.
 */
package android.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.Rect;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * An object that can host a {@link Picture}, which can be played back.
 */
public class PictureDrawable extends Drawable implements ShadowedObject {

    /**
     * The picture to play back, or null; draw and both intrinsic-size getters check for null
     * before using it.
     */
    private Picture mPicture;

    /**
     * Construct a new drawable referencing the specified picture.
     *
     * @param picture The picture to associated with the drawable. May be null.
     */
    private void $$robo$$android_graphics_drawable_PictureDrawable$__constructor__(Picture picture) {
        // A null picture is accepted here, which leaves draw doing nothing and the intrinsic sizes
        // at -1 until setPicture is called.
        mPicture = picture;
    }

    /**
     * Associate a {@link Picture} with this drawable.
     *
     * @param picture the picture to associate with the drawable. May be null.
     */
    private final void $$robo$$android_graphics_drawable_PictureDrawable$setPicture(Picture picture) {
        mPicture = picture;
    }

    /**
     * Return the picture associated with this drawable (may be null)
     */
    private final Picture $$robo$$android_graphics_drawable_PictureDrawable$getPicture() {
        return mPicture;
    }

    /**
     * Draws nothing when no picture is set; otherwise the picture's own coordinate space is mapped
     * onto getBounds() for the duration of this call only.
     */
    private final void $$robo$$android_graphics_drawable_PictureDrawable$draw(Canvas canvas) {
        if (mPicture != null) {
            Rect bounds = getBounds();
            // The save here pairs with the restore below, so the clip and translation stay
            // confined to this call and do not affect anything drawn on the canvas afterwards.
            canvas.save();
            // Content outside the bounds is cut off, so a picture larger than the bounds shows
            // only its top-left part.
            canvas.clipRect(bounds);
            // Moves the picture's origin to the bounds' top-left corner; with bounds (10, 20, 110,
            // 70), picture point (0, 0) lands at canvas (10, 20), and anything beyond 100 by 50 is
            // clipped by the previous step.
            canvas.translate(bounds.left, bounds.top);
            canvas.drawPicture(mPicture);
            canvas.restore();
        }
    }

    /**
     * The alpha value is neither stored nor applied, so draw always renders the picture as it was
     * recorded.
     */
    private final void $$robo$$android_graphics_drawable_PictureDrawable$setAlpha(int alpha) {
        // unsupported
    }

    /**
     * The filter is dropped, so it has no effect on what draw renders.
     */
    private final void $$robo$$android_graphics_drawable_PictureDrawable$setColorFilter(ColorFilter colorFilter) {
        // unsupported
    }

    /**
     * Reports translucent whatever the picture contains, and also when no picture is set.
     */
    private final int $$robo$$android_graphics_drawable_PictureDrawable$getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }

    /**
     * Returns the width of the picture.
     *
     * @return the picture's width, or -1 if there is no picture
     */
    private final int $$robo$$android_graphics_drawable_PictureDrawable$getIntrinsicWidth() {
        // The -1 for a missing picture is how the drawable reports that it has no intrinsic width.
        return (mPicture != null) ? mPicture.getWidth() : -1;
    }

    /**
     * Returns the height of the picture.
     *
     * @return the picture's height, or -1 if there is no picture
     */
    private final int $$robo$$android_graphics_drawable_PictureDrawable$getIntrinsicHeight() {
        return (mPicture != null) ? mPicture.getHeight() : -1;
    }

    private void __constructor__(Picture picture) {
        $$robo$$android_graphics_drawable_PictureDrawable$__constructor__(picture);
    }

    // Public entry points dispatch through Robolectric's invokedynamic bootstrap to the bodies above.
    public PictureDrawable(Picture picture) { $$robo$init(); siteConstructor(this, picture); }

    /**
     * Like every public method below, this forwards to a static site helper whose CallSite target
     * ends up running the matching private $$robo$$ body.
     */
    public Picture getPicture() { return siteGetPicture(this); }

    public void setPicture(Picture picture) { siteSetPicture(this, picture); }

    @Override
    public void draw(Canvas canvas) { siteDraw(this, canvas); }

    @Override
    public int getIntrinsicWidth() { return siteGetIntrinsicWidth(this); }

    @Override
    public int getIntrinsicHeight() { return siteGetIntrinsicHeight(this); }

    @Override
    public int getOpacity() { return siteGetOpacity(this); }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { siteSetColorFilter(this, colorFilter); }

    @Override
    public void setAlpha(int alpha) { siteSetAlpha(this, alpha); }

    /**
     * Leaves mPicture null, so until setPicture is called, draw does nothing and both intrinsic
     * sizes are -1.
     */
    public PictureDrawable() { $$robo$init(); }
    /**
     * The null check keeps the first value, so repeated calls from both constructors or elsewhere
     * never replace data that is already set.
     */
    @Override
    protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = siteInitializing(this); } }

    /**
     * Holds the object returned by the "initializing" call site; it is transient, so it is skipped
     * by Java serialization.
     */
    public transient Object __robo_data__;
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
/**
 * Caches the outcome of resolving one call site or method handle: either the result or the
 * LinkageError that resolution produced, so a failure is rethrown on every later call instead of
 * being retried.
 */
final private static class Linkage {
  /**
   * Slots 0 to 20 are each owned by exactly one helper below; a slot stays null until that helper
   * first runs.
   */
  final static private java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(21);
  /**
   * The helpers fill exactly one of these: keep is called either with a resolved value and a null
   * error, or with a null value and the error.
   */
  final Object value; final LinkageError error;
  Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
  /**
   * compareAndSet only succeeds while the slot is still empty, so when two threads race, the first
   * to store wins and both get back whatever is in the slot, even if their own result is
   * discarded.
   */
  static Linkage keep(int index, Object value, LinkageError error) { Linkage held = new Linkage(value, error); cells.compareAndSet(index, null, held); return cells.get(index); }
  /**
   * Rethrows the cached linkage failure, so a slot that failed to resolve fails the same way on
   * every call.
   */
  Object get() { if (error != null) throw error; return value; }
  /**
   * The arguments are the lookup, the method name, the call-site type and any extra bootstrap
   * values; index 2 is therefore the MethodType the returned site must match.
   */
  static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
    try {
      Object value = bootstrap.invokeWithArguments(arguments);
      // The result must be a CallSite; a ClassCastException thrown here is wrapped into
      // BootstrapMethodError by the catch below.
      if (!(value instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
      // The site's target type must equal the requested type exactly, because the helpers call it
      // with invokeExact, which fails on any type mismatch.
      if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
      return value; }
    catch (Error e) { throw e; }
    catch (Throwable t) { throw new BootstrapMethodError(t); }
  }
  static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
    try {
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
      return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    }
    catch (Error e) { throw e; }
    catch (Throwable t) { throw new BootstrapMethodError(t); }
  }
  /**
   * Turns a reflective lookup failure into the matching LinkageError subtype (IllegalAccessError,
   * NoSuchMethodError or NoSuchFieldError), with IncompatibleClassChangeError for any other cause.
   */
  static LinkageError failure(ReflectiveOperationException cause) {
    // A cause that is already a LinkageError is returned as-is rather than wrapped a second time.
    if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
    LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
    if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
    if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
    if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
    // The underlying cause, or the reflective exception itself when it has none, is kept as the
    // cause for diagnosis.
    error.initCause(cause.getCause() == null ? cause : cause.getCause());
    return error;
  }
  /**
   * The cast to the type variable is erased, so any Throwable, checked or not, is rethrown
   * unchanged; the RuntimeException return type only lets callers write "throw Linkage.pass(t)" so
   * the method body is seen to end there.
   */
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
}
/**
 * On first use it builds slot 0 by calling the bootstrap with the lookup, the name
 * "__constructor__", the (PictureDrawable, Picture) void type, the handle to the private
 * constructor body and 0; each later call reads the cached site and invokes its target with
 * exactly the receiver and picture.
 */
private static void siteConstructor(PictureDrawable self,Picture picture) { Linkage held=Linkage.cells.get(0); if (held==null) try { held=Linkage.keep(0,Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0),null); } catch (LinkageError e) { held=Linkage.keep(0,null,e); } try { java.lang.invoke.CallSite site=(java.lang.invoke.CallSite)held.get(); site.getTarget().invokeExact(self,picture); } catch (Throwable t) { throw Linkage.pass(t); } }
/**
 * Resolves InvokeDynamicSupport.bootstrap once into slot 1; every site helper except the
 * initializing one shares it.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() { Linkage held=Linkage.cells.get(1); if (held==null) try { held=Linkage.keep(1,java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null); } catch (ReflectiveOperationException e) { held=Linkage.keep(1,null,Linkage.failure(e)); } catch (LinkageError e) { held=Linkage.keep(1,null,e); } return (java.lang.invoke.MethodHandle)held.get(); }
/**
 * Matches a bootstrap taking the lookup, name, call-site type, target handle and an int, which is
 * the argument order the site helpers pass.
 */
private static java.lang.invoke.MethodType bootstrapType() { return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,new Class[] {java.lang.invoke.MethodHandles.Lookup.class,String.class,java.lang.invoke.MethodType.class,java.lang.invoke.MethodHandle.class,int.class}); }
/**
 * Also used by siteSetPicture, since setPicture has the same receiver-plus-Picture, void shape.
 */
private static java.lang.invoke.MethodType constructorType() { return java.lang.invoke.MethodType.methodType(void.class,new Class[] {PictureDrawable.class,Picture.class}); }
/**
 * findSpecial with PictureDrawable as the special caller binds the private body directly and adds
 * the receiver as the first parameter, so this handle's type becomes (PictureDrawable, Picture)
 * void, matching the call-site type.
 */
private static java.lang.invoke.MethodHandle constructorHandle() { Linkage held=Linkage.cells.get(2); if (held==null) try { held=Linkage.keep(2,java.lang.invoke.MethodHandles.lookup().findSpecial(PictureDrawable.class,"$$robo$$android_graphics_drawable_PictureDrawable$__constructor__",pictureVoidType(),PictureDrawable.class),null); } catch (ReflectiveOperationException e) { held=Linkage.keep(2,null,Linkage.failure(e)); } catch (LinkageError e) { held=Linkage.keep(2,null,e); } return (java.lang.invoke.MethodHandle)held.get(); }
/**
 * Describes the body without its receiver; findSpecial adds the receiver, giving (PictureDrawable,
 * Picture) void.
 */
private static java.lang.invoke.MethodType pictureVoidType() { return java.lang.invoke.MethodType.methodType(void.class,new Class[] {Picture.class}); }
/**
 * The cast to Picture is needed because invokeExact requires the call's return type to match the
 * site type exactly.
 */
private static Picture siteGetPicture(PictureDrawable self) { Linkage held=Linkage.cells.get(3); if (held==null) try { held=Linkage.keep(3,Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"getPicture",getPictureType(),getPictureHandle(),0),null); } catch (LinkageError e) { held=Linkage.keep(3,null,e); } try { java.lang.invoke.CallSite site=(java.lang.invoke.CallSite)held.get(); return (Picture)site.getTarget().invokeExact(self); } catch (Throwable t) { throw Linkage.pass(t); } }
private static java.lang.invoke.MethodType getPictureType() { return java.lang.invoke.MethodType.methodType(Picture.class,new Class[] {PictureDrawable.class}); }
/**
 * Cached in slot 4; the receiver-less type below becomes (PictureDrawable) Picture once
 * findSpecial adds the receiver.
 */
private static java.lang.invoke.MethodHandle getPictureHandle() { Linkage held=Linkage.cells.get(4); if (held==null) try { held=Linkage.keep(4,java.lang.invoke.MethodHandles.lookup().findSpecial(PictureDrawable.class,"$$robo$$android_graphics_drawable_PictureDrawable$getPicture",noArgPictureType(),PictureDrawable.class),null); } catch (ReflectiveOperationException e) { held=Linkage.keep(4,null,Linkage.failure(e)); } catch (LinkageError e) { held=Linkage.keep(4,null,e); } return (java.lang.invoke.MethodHandle)held.get(); }
private static java.lang.invoke.MethodType noArgPictureType() { return java.lang.invoke.MethodType.methodType(Picture.class,new Class[] {}); }
/**
 * Uses slot 5 for the call site and slot 6 for the body handle, and passes the receiver and
 * picture unchanged.
 */
private static void siteSetPicture(PictureDrawable self,Picture picture) { Linkage held=Linkage.cells.get(5); if (held==null) try { held=Linkage.keep(5,Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"setPicture",constructorType(),setPictureHandle(),0),null); } catch (LinkageError e) { held=Linkage.keep(5,null,e); } try { java.lang.invoke.CallSite site=(java.lang.invoke.CallSite)held.get(); site.getTarget().invokeExact(self,picture); } catch (Throwable t) { throw Linkage.pass(t); } }
private static java.lang.invoke.MethodHandle setPictureHandle() { Linkage held=Linkage.cells.get(6); if (held==null) try { held=Linkage.keep(6,java.lang.invoke.MethodHandles.lookup().findSpecial(PictureDrawable.class,"$$robo$$android_graphics_drawable_PictureDrawable$setPicture",pictureVoidType(),PictureDrawable.class),null); } catch (ReflectiveOperationException e) { held=Linkage.keep(6,null,Linkage.failure(e)); } catch (LinkageError e) { held=Linkage.keep(6,null,e); } return (java.lang.invoke.MethodHandle)held.get(); }
/**
 * Slot 7 holds the draw site; a null canvas is passed through to the body, which only touches it
 * when a picture is set.
 */
private static void siteDraw(PictureDrawable self,Canvas canvas) { Linkage held=Linkage.cells.get(7); if (held==null) try { held=Linkage.keep(7,Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"draw",drawType(),drawHandle(),0),null); } catch (LinkageError e) { held=Linkage.keep(7,null,e); } try { java.lang.invoke.CallSite site=(java.lang.invoke.CallSite)held.get(); site.getTarget().invokeExact(self,canvas); } catch (Throwable t) { throw Linkage.pass(t); } }
private static java.lang.invoke.MethodType drawType() { return java.lang.invoke.MethodType.methodType(void.class,new Class[] {PictureDrawable.class,Canvas.class}); }
/**
 * Slot 8 holds the handle to the private draw body, with (PictureDrawable, Canvas) void as its
 * full type.
 */
private static java.lang.invoke.MethodHandle drawHandle() { Linkage held=Linkage.cells.get(8); if (held==null) try { held=Linkage.keep(8,java.lang.invoke.MethodHandles.lookup().findSpecial(PictureDrawable.class,"$$robo$$android_graphics_drawable_PictureDrawable$draw",canvasVoidType(),PictureDrawable.class),null); } catch (ReflectiveOperationException e) { held=Linkage.keep(8,null,Linkage.failure(e)); } catch (LinkageError e) { held=Linkage.keep(8,null,e); } return (java.lang.invoke.MethodHandle)held.get(); }
private static java.lang.invoke.MethodType canvasVoidType() { return java.lang.invoke.MethodType.methodType(void.class,new Class[] {Canvas.class}); }
/**
 * The cast to int makes the invokeExact call's return type match the (PictureDrawable) int site
 * type exactly.
 */
private static int siteGetIntrinsicWidth(PictureDrawable self) { Linkage held=Linkage.cells.get(9); if (held==null) try { held=Linkage.keep(9,Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"getIntrinsicWidth",intReturnType(),intrinsicWidthHandle(),0),null); } catch (LinkageError e) { held=Linkage.keep(9,null,e); } try { java.lang.invoke.CallSite site=(java.lang.invoke.CallSite)held.get(); return (int)site.getTarget().invokeExact(self); } catch (Throwable t) { throw Linkage.pass(t); } }
/**
 * Shared by the width, height and opacity sites, since all three take only the receiver and return
 * an int.
 */
private static java.lang.invoke.MethodType intReturnType() { return java.lang.invoke.MethodType.methodType(int.class,new Class[] {PictureDrawable.class}); }
/**
 * Slot 10; together with the receiver, the int-returning no-argument type matches intReturnType.
 */
private static java.lang.invoke.MethodHandle intrinsicWidthHandle() { Linkage held=Linkage.cells.get(10); if (held==null) try { held=Linkage.keep(10,java.lang.invoke.MethodHandles.lookup().findSpecial(PictureDrawable.class,"$$robo$$android_graphics_drawable_PictureDrawable$getIntrinsicWidth",noArgIntType(),PictureDrawable.class),null); } catch (ReflectiveOperationException e) { held=Linkage.keep(10,null,Linkage.failure(e)); } catch (LinkageError e) { held=Linkage.keep(10,null,e); } return (java.lang.invoke.MethodHandle)held.get(); }
private static java.lang.invoke.MethodType noArgIntType() { return java.lang.invoke.MethodType.methodType(int.class,new Class[] {}); }
/**
 * Slot 11, built the same way as the width site but bound to the height body.
 */
private static int siteGetIntrinsicHeight(PictureDrawable self) { Linkage held=Linkage.cells.get(11); if (held==null) try { held=Linkage.keep(11,Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"getIntrinsicHeight",intReturnType(),intrinsicHeightHandle(),0),null); } catch (LinkageError e) { held=Linkage.keep(11,null,e); } try { java.lang.invoke.CallSite site=(java.lang.invoke.CallSite)held.get(); return (int)site.getTarget().invokeExact(self); } catch (Throwable t) { throw Linkage.pass(t); } }
private static java.lang.invoke.MethodHandle intrinsicHeightHandle() { Linkage held=Linkage.cells.get(12); if (held==null) try { held=Linkage.keep(12,java.lang.invoke.MethodHandles.lookup().findSpecial(PictureDrawable.class,"$$robo$$android_graphics_drawable_PictureDrawable$getIntrinsicHeight",noArgIntType(),PictureDrawable.class),null); } catch (ReflectiveOperationException e) { held=Linkage.keep(12,null,Linkage.failure(e)); } catch (LinkageError e) { held=Linkage.keep(12,null,e); } return (java.lang.invoke.MethodHandle)held.get(); }
/**
 * Slot 13 for the opacity site and slot 14 for its handle; the body always yields translucent.
 */
private static int siteGetOpacity(PictureDrawable self) { Linkage held=Linkage.cells.get(13); if (held==null) try { held=Linkage.keep(13,Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"getOpacity",intReturnType(),opacityHandle(),0),null); } catch (LinkageError e) { held=Linkage.keep(13,null,e); } try { java.lang.invoke.CallSite site=(java.lang.invoke.CallSite)held.get(); return (int)site.getTarget().invokeExact(self); } catch (Throwable t) { throw Linkage.pass(t); } }
private static java.lang.invoke.MethodHandle opacityHandle() { Linkage held=Linkage.cells.get(14); if (held==null) try { held=Linkage.keep(14,java.lang.invoke.MethodHandles.lookup().findSpecial(PictureDrawable.class,"$$robo$$android_graphics_drawable_PictureDrawable$getOpacity",noArgIntType(),PictureDrawable.class),null); } catch (ReflectiveOperationException e) { held=Linkage.keep(14,null,Linkage.failure(e)); } catch (LinkageError e) { held=Linkage.keep(14,null,e); } return (java.lang.invoke.MethodHandle)held.get(); }
/**
 * Slot 15; the filter is passed through to a body that discards it.
 */
private static void siteSetColorFilter(PictureDrawable self,ColorFilter colorFilter) { Linkage held=Linkage.cells.get(15); if (held==null) try { held=Linkage.keep(15,Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"setColorFilter",colorFilterType(),colorFilterHandle(),0),null); } catch (LinkageError e) { held=Linkage.keep(15,null,e); } try { java.lang.invoke.CallSite site=(java.lang.invoke.CallSite)held.get(); site.getTarget().invokeExact(self,colorFilter); } catch (Throwable t) { throw Linkage.pass(t); } }
private static java.lang.invoke.MethodType colorFilterType() { return java.lang.invoke.MethodType.methodType(void.class,new Class[] {PictureDrawable.class,ColorFilter.class}); }
private static java.lang.invoke.MethodHandle colorFilterHandle() { Linkage held=Linkage.cells.get(16); if (held==null) try { held=Linkage.keep(16,java.lang.invoke.MethodHandles.lookup().findSpecial(PictureDrawable.class,"$$robo$$android_graphics_drawable_PictureDrawable$setColorFilter",colorFilterVoidType(),PictureDrawable.class),null); } catch (ReflectiveOperationException e) { held=Linkage.keep(16,null,Linkage.failure(e)); } catch (LinkageError e) { held=Linkage.keep(16,null,e); } return (java.lang.invoke.MethodHandle)held.get(); }
private static java.lang.invoke.MethodType colorFilterVoidType() { return java.lang.invoke.MethodType.methodType(void.class,new Class[] {ColorFilter.class}); }
/**
 * Slot 17; the int alpha goes through invokeExact unboxed, matching the (PictureDrawable, int)
 * void site type.
 */
private static void siteSetAlpha(PictureDrawable self,int alpha) { Linkage held=Linkage.cells.get(17); if (held==null) try { held=Linkage.keep(17,Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"setAlpha",alphaType(),alphaHandle(),0),null); } catch (LinkageError e) { held=Linkage.keep(17,null,e); } try { java.lang.invoke.CallSite site=(java.lang.invoke.CallSite)held.get(); site.getTarget().invokeExact(self,alpha); } catch (Throwable t) { throw Linkage.pass(t); } }
private static java.lang.invoke.MethodType alphaType() { return java.lang.invoke.MethodType.methodType(void.class,new Class[] {PictureDrawable.class,int.class}); }
private static java.lang.invoke.MethodHandle alphaHandle() { Linkage held=Linkage.cells.get(18); if (held==null) try { held=Linkage.keep(18,java.lang.invoke.MethodHandles.lookup().findSpecial(PictureDrawable.class,"$$robo$$android_graphics_drawable_PictureDrawable$setAlpha",intVoidType(),PictureDrawable.class),null); } catch (ReflectiveOperationException e) { held=Linkage.keep(18,null,Linkage.failure(e)); } catch (LinkageError e) { held=Linkage.keep(18,null,e); } return (java.lang.invoke.MethodHandle)held.get(); }
private static java.lang.invoke.MethodType intVoidType() { return java.lang.invoke.MethodType.methodType(void.class,new Class[] {int.class}); }
/**
 * Unlike the other sites, this one uses the three-argument bootstrapInit and passes no target
 * handle, so the bootstrap alone decides what the returned site does; its result becomes
 * __robo_data__.
 */
private static Object siteInitializing(PictureDrawable self) { Linkage held=Linkage.cells.get(19); if (held==null) try { held=Linkage.keep(19,Linkage.site(initHandle(),java.lang.invoke.MethodHandles.lookup(),"initializing",objectType()),null); } catch (LinkageError e) { held=Linkage.keep(19,null,e); } try { java.lang.invoke.CallSite site=(java.lang.invoke.CallSite)held.get(); return (Object)site.getTarget().invokeExact(self); } catch (Throwable t) { throw Linkage.pass(t); } }
/**
 * Slot 20 caches InvokeDynamicSupport.bootstrapInit, which is resolved separately from the shared
 * bootstrap in slot 1.
 */
private static java.lang.invoke.MethodHandle initHandle() { Linkage held=Linkage.cells.get(20); if (held==null) try { held=Linkage.keep(20,java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()),null); } catch (ReflectiveOperationException e) { held=Linkage.keep(20,null,Linkage.failure(e)); } catch (LinkageError e) { held=Linkage.keep(20,null,e); } return (java.lang.invoke.MethodHandle)held.get(); }
/**
 * Only the lookup, name and call-site type are taken here, matching the three values
 * siteInitializing passes.
 */
private static java.lang.invoke.MethodType initBootstrapType() { return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,new Class[] {java.lang.invoke.MethodHandles.Lookup.class,String.class,java.lang.invoke.MethodType.class}); }
private static java.lang.invoke.MethodType objectType() { return java.lang.invoke.MethodType.methodType(Object.class,new Class[] {PictureDrawable.class}); }
}
