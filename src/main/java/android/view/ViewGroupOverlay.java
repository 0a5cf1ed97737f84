/*
 * Routes construction, add and remove of an overlay through call sites that InvokeDynamicSupport
 * bootstrap methods build on first use, so the Robolectric runtime chooses each target. Those
 * bootstraps are handed the private $$robo$$ methods as handles; add and remove there pass the
 * view to mOverlayViewGroup. Linkage holds one static nine-cell array shared by every instance,
 * caching each site or handle after its first link, and caching a link failure too. Both
 * constructors call $$robo$init, which fills __robo_data__ from the initializing site; the
 * two-argument constructor does so before it runs the construction site.
 */
package android.view;

import android.content.Context;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ViewGroupOverlay extends ViewOverlay implements ShadowedObject {
  /**
   * Construction target handed to the bootstrap; it does nothing, since the super call has already
   * run by then.
   */
  private void $$robo$$android_view_ViewGroupOverlay$__constructor__(Context context, View hostView) {
  }

  /**
   * Target handle for the add site, found through addHandle in cell 4.
   */
  private final void $$robo$$android_view_ViewGroupOverlay$add(View view)  {
        mOverlayViewGroup.add(view);
    }

  private final void $$robo$$android_view_ViewGroupOverlay$remove(View view)  {
        mOverlayViewGroup.remove(view);
    }

  private void __constructor__(Context context, View hostView) {
    $$robo$$android_view_ViewGroupOverlay$__constructor__(context, hostView);
  }

  /**
   * Per-instance value from callInitializing; null means not yet set, and transient keeps it out
   * of Java serialization.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Order matters: super first, then $$robo$init so __robo_data__ exists, then the construction
   * site.
   */
  ViewGroupOverlay(Context context, View hostView) {
    super(context, hostView);
    $$robo$init();
    callConstructor(this, context, hostView);
  }

  public void add(View view) {
    callAdd(this, view);
  }

  public void remove(View view) {
    callRemove(this, view);
  }

  /**
   * Sets up __robo_data__ only; the construction site is not run here.
   */
  public ViewGroupOverlay() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The null check makes repeated calls keep the first value.
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 caches the site, linked with name "__constructor__", constructorType, constructorHandle
   * and 0 as the trailing int. invokeExact needs the static argument types to match
   * constructorType exactly, which is why the parameters are typed as they are. A failure thrown
   * by the target comes back out through pass, so checked exceptions are not wrapped.
   */
  private static void callConstructor(ViewGroupOverlay receiver, android.content.Context context, android.view.View hostView){
    Linkage linked = Linkage.cells.get(0);
    // Two threads may both link here; keep stores only the first result and both use that one.
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(ViewGroupOverlay.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", ViewGroupOverlay.constructorType(), ViewGroupOverlay.constructorHandle(), 0), null);
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, context, hostView);
    } catch (java.lang.Throwable cause) {
    throw Linkage.pass(cause);
    }
  }

  /**
   * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle, which the construction, add
   * and remove sites all share; a missing or inaccessible method becomes a cached LinkageError
   * through failure.
   */
  private static MethodHandle bootstrapHandle(){
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType bootstrapType(){
    // Parameter order matches the arguments given to Linkage.site: lookup, name, site type, target
    // handle, int.
    java.lang.Class[] types = new java.lang.Class[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
  }

  private static java.lang.invoke.MethodType constructorType(){
    // Receiver comes first because the site target takes the instance as an explicit argument.
    java.lang.Class[] types = new java.lang.Class[] {android.view.ViewGroupOverlay.class, android.content.Context.class, android.view.View.class};
    return java.lang.invoke.MethodType.methodType(void.class, types);
  }

  /**
   * findSpecial with this class as the special caller binds to the private method without virtual
   * dispatch, giving type (ViewGroupOverlay, Context, View)void, which is constructorImplType with
   * the receiver prepended and equal to constructorType.
   */
  private static MethodHandle constructorHandle(){
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ViewGroupOverlay.class, "$$robo$$android_view_ViewGroupOverlay$__constructor__", constructorImplType(), ViewGroupOverlay.class), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType constructorImplType(){
    java.lang.Class[] types = new java.lang.Class[] {android.content.Context.class, android.view.View.class};
    return java.lang.invoke.MethodType.methodType(void.class, types);
  }

  /**
   * Same pattern as callConstructor, using cell 3 for the site and cell 4 for its target handle.
   */
  private static void callAdd(ViewGroupOverlay receiver, android.view.View view){
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(ViewGroupOverlay.bootstrapHandle(), MethodHandles.lookup(), "add", ViewGroupOverlay.overlayViewType(), ViewGroupOverlay.addHandle(), 0), null);
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, view);
    } catch (java.lang.Throwable cause) {
    throw Linkage.pass(cause);
    }
  }

  /**
   * Shared by the add and remove sites, since both take the receiver and one view.
   */
  private static java.lang.invoke.MethodType overlayViewType(){
    java.lang.Class[] types = new java.lang.Class[] {android.view.ViewGroupOverlay.class, android.view.View.class};
    return java.lang.invoke.MethodType.methodType(void.class, types);
  }

  private static MethodHandle addHandle(){
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ViewGroupOverlay.class, "$$robo$$android_view_ViewGroupOverlay$add", viewOnlyType(), ViewGroupOverlay.class), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Shared by the add and remove handles; findSpecial adds the receiver, yielding overlayViewType.
   */
  private static java.lang.invoke.MethodType viewOnlyType(){
    java.lang.Class[] types = new java.lang.Class[] {android.view.View.class};
    return java.lang.invoke.MethodType.methodType(void.class, types);
  }

  /**
   * Same pattern as callAdd, using cell 5 for the site and cell 6 for its target handle.
   */
  private static void callRemove(ViewGroupOverlay receiver, android.view.View view){
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(ViewGroupOverlay.bootstrapHandle(), MethodHandles.lookup(), "remove", ViewGroupOverlay.overlayViewType(), ViewGroupOverlay.removeHandle(), 0), null);
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, view);
    } catch (java.lang.Throwable cause) {
    throw Linkage.pass(cause);
    }
  }

  private static MethodHandle removeHandle(){
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(ViewGroupOverlay.class, "$$robo$$android_view_ViewGroupOverlay$remove", viewOnlyType(), ViewGroupOverlay.class), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cell 7; this site is linked through bootstrapInit with only lookup, name and type, with no
   * target handle or int, and its Object result becomes __robo_data__.
   */
  private static java.lang.Object callInitializing(ViewGroupOverlay receiver){
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(ViewGroupOverlay.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", ViewGroupOverlay.initializingType()), null);
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (java.lang.Throwable cause) {
    throw Linkage.pass(cause);
    }
  }

  private static MethodHandle bootstrapInitHandle(){
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Three parameters, unlike bootstrapType, matching the shorter argument list used for the
   * initializing site.
   */
  private static java.lang.invoke.MethodType bootstrapInitType(){
    java.lang.Class[] types = new java.lang.Class[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
  }

  private static java.lang.invoke.MethodType initializingType(){
    java.lang.Class[] types = new java.lang.Class[] {android.view.ViewGroupOverlay.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, types);
  }

  // Lazily linked call sites and method handles; a failed link is cached and rethrown on every use.
  private static final class Linkage {
    /**
     * Cells: 0 construction site, 1 bootstrap handle, 2 construction handle, 3 add site, 4 add
     * handle, 5 remove site, 6 remove handle, 7 initializing site, 8 bootstrapInit handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
    /**
     * keep is called either with a value and a null error or with a null value and an error.
     */
    final java.lang.Object value;
    final java.lang.LinkageError error;

    Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
      // compareAndSet stores only into an empty cell, and the read-back makes every caller use the
      // first stored entry even when its own was dropped.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    java.lang.Object get() {
      // A cached error is thrown again on every use, so a failed link is never retried.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[0] is the lookup, [1] the name, [2] the requested MethodType; the returned site's
     * target must have exactly that type.
     */
    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        java.lang.Object value = bootstrap.invokeWithArguments(arguments);
        if (!(value instanceof java.lang.invoke.CallSite)) {
          throw new java.lang.ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return value;
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable cause) {
        throw new java.lang.BootstrapMethodError(cause);
      }
    }

    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity(((java.lang.Class) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable cause) {
        throw new java.lang.BootstrapMethodError(cause);
      }
    }

    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException throwable) {
      // An existing LinkageError cause is reused as is.
      if (throwable.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) throwable.getCause();
      }
      // Example: a NoSuchMethodException with a null cause becomes a NoSuchMethodError with the
      // same message, and the exception itself becomes its cause.
      java.lang.LinkageError linkage = new java.lang.IncompatibleClassChangeError(throwable.getMessage());
      if (throwable instanceof java.lang.IllegalAccessException) {
        linkage = new java.lang.IllegalAccessError(throwable.getMessage());
      }
      if (throwable instanceof java.lang.NoSuchMethodException) {
        linkage = new java.lang.NoSuchMethodError(throwable.getMessage());
      }
      if (throwable instanceof java.lang.NoSuchFieldException) {
        linkage = new java.lang.NoSuchFieldError(throwable.getMessage());
      }
      linkage.initCause(throwable.getCause() == null ? throwable : throwable.getCause());
      return linkage;
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, be thrown without declaring it;
     * the method never returns, and its RuntimeException type only lets callers write throw
     * pass(...).
     */
    static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T{
      throw (T) throwable;
    }
  }
}
