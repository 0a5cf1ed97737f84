/*
 * Supplies an oval outline for a view, inset from every edge by eight times a dp scale factor, as
 * a ViewOutlineProvider tied to a PlatLogoActivity. The public constructor and getOutline do not
 * run their logic directly. Each passes its arguments to a static dispatch method, which links a
 * CallSite through Robolectric's InvokeDynamicSupport bootstrap, hands it a handle to the matching
 * private implementation method, and invokes the site's target. Each linkage result, whether a
 * value or a LinkageError, is cached in one slot of a shared seven-cell atomic array, so all
 * instances reuse it. Each instance also gets its data object from an init call site before the
 * constructor call is dispatched.
 */
package com.android.internal.app;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PlatLogoActivity$1 extends ViewOutlineProvider implements ShadowedObject {

    private void $$robo$$com_android_internal_app_PlatLogoActivity_1$__constructor__(PlatLogoActivity activity, float dp) {}

    /**
     * Computes the outline from the view's current size and the stored dp, so it must run after
     * the dp field is set.
     */
    private final void $$robo$$com_android_internal_app_PlatLogoActivity_1$getOutline(View view, Outline outline)
    {
        // The cast truncates toward zero. With dp 1.3 the inset is 10.4, which becomes 10. With dp
        // 0, as left by the no-argument constructor, the inset is 0 and the oval fills the view.
        int pad = (int)(8.0F * dp);
        // With width 100, height 80 and dp 2, pad is 16 and the oval spans (16,16) to (84,64). If
        // the view is smaller than twice the pad, right ends up less than left.
        outline.setOval(pad, pad, view.getWidth() - pad, view.getHeight() - pad);
    }

    private void __constructor__(PlatLogoActivity activity, float dp) {
        $$robo$$com_android_internal_app_PlatLogoActivity_1$__constructor__(activity, dp);
    }

        PlatLogoActivity activity;
    	float dp;

     /**
      * The fields are assigned before dispatch, so they already hold the arguments whatever target
      * the constructor call site runs. Init comes first so that __robo_data__ exists before the
      * constructor dispatch.
      */
     PlatLogoActivity$1(PlatLogoActivity activity, float dp) {
      this.activity = activity;
      this.dp = dp;
      $$robo$init();
      dispatchConstructor(this, activity, dp);
    }

    @Override public void getOutline(View view, Outline outline) { dispatchGetOutline(this, view, outline); }

    /**
     * Leaves activity null and dp at 0.
     */
    public PlatLogoActivity$1() {
      $$robo$init();
    }

    /**
     * __robo_data__ is created at most once per instance, on the first $$robo$init call; later
     * calls keep the existing object.
     */
    public transient Object __robo_data__; @Override protected void $$robo$init() { if (__robo_data__ == null) __robo_data__ = dispatchInit(this); } @Override public Object $$robo$getData() { return __robo_data__; }



  /**
   * Cell 0 caches the constructor call site. Concurrent first callers may each link one, but keep
   * stores only the first, and all callers then use it.
   */
  private static void dispatchConstructor(PlatLogoActivity$1 instance, PlatLogoActivity activity, float dp) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      // The site arguments line up with bootstrapType: lookup, name, method type, implementation
      // handle, and an int flag of 0.
      try { linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); }
      catch (LinkageError error) { linkage = Linkage.keep(0, null, error); } }
    // invokeExact requires the target's type to be exactly (PlatLogoActivity$1, PlatLogoActivity,
    // float)void. Linkage.site has already checked this. Checked exceptions from the target
    // propagate unwrapped through pass.
    try { ((CallSite)linkage.get()).getTarget().invokeExact(instance, activity, dp); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

  private static MethodHandle bootstrapHandle() { Linkage linkage = Linkage.cells.get(1); if (linkage == null) {
      // A lookup failure is turned into a LinkageError and cached, so every later call rethrows
      // that same error instead of retrying.
      try { linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); }
      catch (ReflectiveOperationException exception) { linkage = Linkage.keep(1, null, Linkage.failure(exception)); }
      catch (LinkageError error) { linkage = Linkage.keep(1, null, error); } }
    return (MethodHandle)linkage.get(); } 
  private static MethodType bootstrapType() { Class[] parameters = new Class[5]; parameters[0] = MethodHandles.Lookup.class; parameters[1] = String.class; parameters[2] = MethodType.class; parameters[3] = MethodHandle.class; parameters[4] = Integer.TYPE; return MethodType.methodType(CallSite.class, parameters); }

  private static MethodType constructorType() { Class[] parameters = new Class[3]; parameters[0] = PlatLogoActivity$1.class; parameters[1] = PlatLogoActivity.class; parameters[2] = Float.TYPE; return MethodType.methodType(Void.TYPE, parameters); }

  private static MethodHandle constructorHandle() { Linkage linkage = Linkage.cells.get(2); if (linkage == null) {
      // findSpecial with this class as caller binds the private method non-virtually and puts the
      // receiver first. That makes the handle's type match constructorType.
      try { linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(PlatLogoActivity$1.class, "$$robo$$com_android_internal_app_PlatLogoActivity_1$__constructor__", constructorImplType(), PlatLogoActivity$1.class), null); }
      catch (ReflectiveOperationException exception) { linkage = Linkage.keep(2, null, Linkage.failure(exception)); }
      catch (LinkageError error) { linkage = Linkage.keep(2, null, error); } }
    return (MethodHandle)linkage.get(); } 
  private static MethodType constructorImplType() { Class[] parameters = new Class[2]; parameters[0] = PlatLogoActivity.class; parameters[1] = Float.TYPE; return MethodType.methodType(Void.TYPE, parameters); }

  /**
   * This follows the same lazy, cached linking as dispatchConstructor, using cell 3 for the site
   * and cell 4 for the implementation handle.
   */
  private static void dispatchGetOutline(PlatLogoActivity$1 instance, View view, Outline outline) { Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try { linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getOutline", getOutlineType(), getOutlineHandle(), 0), null); }
      catch (LinkageError error) { linkage = Linkage.keep(3, null, error); } }
    try { ((CallSite)linkage.get()).getTarget().invokeExact(instance, view, outline); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

  private static MethodType getOutlineType() { Class[] parameters = new Class[3]; parameters[0] = PlatLogoActivity$1.class; parameters[1] = View.class; parameters[2] = Outline.class; return MethodType.methodType(Void.TYPE, parameters); }

  private static MethodHandle getOutlineHandle() { Linkage linkage = Linkage.cells.get(4); if (linkage == null) {
      try { linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(PlatLogoActivity$1.class, "$$robo$$com_android_internal_app_PlatLogoActivity_1$getOutline", getOutlineImplType(), PlatLogoActivity$1.class), null); }
      catch (ReflectiveOperationException exception) { linkage = Linkage.keep(4, null, Linkage.failure(exception)); }
      catch (LinkageError error) { linkage = Linkage.keep(4, null, error); } }
    return (MethodHandle)linkage.get(); } 
  private static MethodType getOutlineImplType() { Class[] parameters = new Class[2]; parameters[0] = View.class; parameters[1] = Outline.class; return MethodType.methodType(Void.TYPE, parameters); }

  /**
   * Cell 5 holds the init site, built by bootstrapInit from only a lookup, a name and a type. Its
   * target returns the per-instance data object.
   */
  private static Object dispatchInit(PlatLogoActivity$1 instance) { Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try { linkage = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null); }
      catch (LinkageError error) { linkage = Linkage.keep(5, null, error); } }
    try { return (Object)((CallSite)linkage.get()).getTarget().invokeExact(instance); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

  private static MethodHandle initHandle() { Linkage linkage = Linkage.cells.get(6); if (linkage == null) {
      try { linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); }
      catch (ReflectiveOperationException exception) { linkage = Linkage.keep(6, null, Linkage.failure(exception)); }
      catch (LinkageError error) { linkage = Linkage.keep(6, null, error); } }
    return (MethodHandle)linkage.get(); } 
  private static MethodType bootstrapInitType() { Class[] parameters = new Class[3]; parameters[0] = MethodHandles.Lookup.class; parameters[1] = String.class; parameters[2] = MethodType.class; return MethodType.methodType(CallSite.class, parameters); }

  private static MethodType initType() { Class[] parameters = new Class[1]; parameters[0] = PlatLogoActivity$1.class; return MethodType.methodType(Object.class, parameters); }

  // One cell per linked call site or handle; the first stored value or error wins.
  private static final class Linkage { static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
    /**
     * Holds the linked CallSite or MethodHandle; it is null when error is set.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; } 
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell); }

    Object get() {
      // Throws the same cached error instance on every call, so one linkage failure makes every
      // later call to that site fail.
      if (error != null) throw error;
      return value; }

    /**
     * arguments[2] is always the MethodType passed by the callers, so a target with any other type
     * is rejected. Errors are rethrown as they are, and any other throwable is wrapped in
     * BootstrapMethodError, a LinkageError that callers cache. Non-linkage errors such as
     * OutOfMemoryError reach the caller uncached, so the next call tries linking again.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return made; } catch (Error error) {
        throw error; } 
      catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error error) {
        throw error; } 
      catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
    } 
    /**
     * A LinkageError already present as the cause is returned unchanged. Otherwise the exception
     * kind selects the error type, with IncompatibleClassChangeError as the default. For example,
     * a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
     * exception.
     */
    static LinkageError failure(ReflectiveOperationException exception) { if ((exception.getCause() instanceof LinkageError)) return (LinkageError)exception
        .getCause();
      Object error = new IncompatibleClassChangeError(exception.getMessage());
      if ((exception instanceof IllegalAccessException)) error = new IllegalAccessError(exception.getMessage());
      if ((exception instanceof NoSuchMethodException)) error = new NoSuchMethodError(exception.getMessage());
      if ((exception instanceof NoSuchFieldException)) error = new NoSuchFieldError(exception.getMessage());
      ((LinkageError)error).initCause(exception.getCause() == null ? exception : exception.getCause());
      return (LinkageError)error; } 
    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; } } }
