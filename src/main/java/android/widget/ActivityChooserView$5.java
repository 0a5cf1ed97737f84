/*
 * Routes this DataSetObserver's construction and its onChanged callback through Robolectric call
 * sites, so the behaviour can be swapped at link time. Each route follows the same pattern: a bind
 * method takes a CallSite from a static bootstrap in InvokeDynamicSupport, and the call site's
 * target is first aimed at a private method in this class. The nested Linkage class caches each
 * bootstrap handle, call site and target in its own slot of a shared atomic array. Failures are
 * cached there too, so a failed link throws the same error on every later call.
 */
package android.widget;

import android.database.DataSetObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActivityChooserView$5 extends DataSetObserver implements ShadowedObject {
  /**
   * Set before the init and constructor binding run in the one-argument constructor, so it is
   * already in place when either call site's target executes.
   */
  ActivityChooserView chooserView;
  
  private void $$robo$$android_widget_ActivityChooserView_5$__constructor__(ActivityChooserView chooserView){
  }
  
  /**
   * Original onChanged() body: calls super and refreshes the chooser view's appearance.
   * Reached through the invokedynamic site bound in bindOnChanged().
   */
  private final void $$robo$$android_widget_ActivityChooserView_5$onChanged() {
        super.onChanged();
        chooserView.updateAppearance();
  }
  
  private void __constructor__(ActivityChooserView chooserView){
      $$robo$$android_widget_ActivityChooserView_5$__constructor__(chooserView);
  }
  
  /**
   * Order matters here: the outer view is stored first, then the per-instance data is bound, and
   * only then is the constructor hook dispatched with the same outer view.
   */
  ActivityChooserView$5(ActivityChooserView chooserView) {
      super();
      this.chooserView = chooserView;
      $$robo$init();
      bindConstructor(this,chooserView);
  }
  
  /**
   * The body is reached only through the call site in cell 3; an exception from its target reaches
   * the caller unchanged, without being wrapped.
   */
  public void onChanged() {
    bindOnChanged(this);
  }public transient java.lang.Object __robo_data__;
  
  public ActivityChooserView$5() {
    $$robo$init();
  }
  /**
   * Binds at most once per instance, because a non-null data value skips the call. Calling it
   * again from the second constructor path leaves existing data untouched.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = bindInit(this);
       }
     }
    public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }
  /**
   * Cell 0 caches the call site linked under the name "__constructor__". If linking fails, the
   * LinkageError is stored, and each later call rethrows it from link.get().
   */
  private static void bindConstructor(ActivityChooserView$5 instance, ActivityChooserView chooserView){
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
         link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError err) {
         link = Linkage.keep(0, null, err);
      }
    }
    MethodHandle mh = ((CallSite) link.get()).getTarget();
    try {
    mh.invokeExact(instance,chooserView);
    } catch(Throwable exc) {
      throw Linkage.pass(exc);
    }
  }
  /**
   * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap. Both bindConstructor and
   * bindOnChanged reuse it, so it is looked up once.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link = Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException err) {
        link = Linkage.keep(1, null, Linkage.failure(err));
      } catch (LinkageError err) {
        link = Linkage.keep(1, null, err);
      }
    }
    return (MethodHandle) link.get();
  }
  /**
   * Must match the bootstrap method's signature exactly; otherwise findStatic throws
   * NoSuchMethodException, which failure() turns into a cached NoSuchMethodError.
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, types);
  }
  
  private static MethodType constructorType(){
    Class<?>[] types = new Class<?>[]{ActivityChooserView$5.class, ActivityChooserView.class};
    return MethodType.methodType(void.class, types);
  }
  
  private static MethodHandle constructorHandle() {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        // findSpecial with this class as the caller binds the private method directly, with no
        // virtual dispatch. The receiver is prepended, giving (ActivityChooserView$5,
        // ActivityChooserView)void, the same as constructorType(), which is what invokeExact
        // needs.
        link = Linkage.keep(2,MethodHandles.lookup().findSpecial(ActivityChooserView$5.class, "$$robo$$android_widget_ActivityChooserView_5$__constructor__", constructorSuperType(),ActivityChooserView$5.class), null);
      } catch (ReflectiveOperationException err) {
        link = Linkage.keep(2, null, Linkage.failure(err));
      } catch (LinkageError err) {
        link = Linkage.keep(2, null, err);
      }
    }
    return (MethodHandle) link.get();
  }
  /**
   * No receiver here, because findSpecial adds the ActivityChooserView$5 parameter itself.
   */
  private static MethodType constructorSuperType(){
    Class<?>[] types = new Class<?>[]{ActivityChooserView.class,};
    return MethodType.methodType(void.class, types);
  }
  /**
   * Cells 3 and 4 hold the call site and its first target. The target type
   * (ActivityChooserView$5)void comes from the empty onChangedSuperType() plus the receiver
   * findSpecial adds.
   */
  private static void bindOnChanged(ActivityChooserView$5 instance){
    Linkage link = Linkage.cells.get(3);
    if (link == null) {
      try {
         link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onChanged", onChangedType(), onChangedHandle(), 0), null);
      } catch (LinkageError err) {
         link = Linkage.keep(3, null, err);
      }
    }
    MethodHandle mh = ((CallSite) link.get()).getTarget();
    try {
    mh.invokeExact(instance);
    } catch(Throwable exc) {
      throw Linkage.pass(exc);
    }
  }
  private static MethodType onChangedType(){
    Class<?>[] types = new Class<?>[]{ActivityChooserView$5.class};
    return MethodType.methodType(void.class, types);
  }
  private static MethodHandle onChangedHandle() {
    Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try {
        link = Linkage.keep(4,MethodHandles.lookup().findSpecial(ActivityChooserView$5.class, "$$robo$$android_widget_ActivityChooserView_5$onChanged", onChangedSuperType(),ActivityChooserView$5.class), null);
      } catch (ReflectiveOperationException err) {
        link = Linkage.keep(4, null, Linkage.failure(err));
      } catch (LinkageError err) {
        link = Linkage.keep(4, null, err);
      }
    }
    return (MethodHandle) link.get();
  }
  private static MethodType onChangedSuperType(){
    Class<?>[] types = new Class<?>[]{};
    return MethodType.methodType(void.class, types);
  }
  private static java.lang.Object bindInit(ActivityChooserView$5 instance) {
    Linkage link = Linkage.cells.get(5);
    if (link == null) {
      try {
         link = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError err) {
         link = Linkage.keep(5, null, err);
      }
    }
    MethodHandle mh = ((CallSite) link.get()).getTarget();
    try {
    // The (Object) cast is needed because invokeExact checks the call's static type, which must
    // equal initType(): (ActivityChooserView$5)Object.
    return (java.lang.Object) mh.invokeExact(instance);
    } catch(Throwable exc) {
      throw Linkage.pass(exc);
    }
  }
  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    Linkage link = Linkage.cells.get(6);
    if (link == null) {
      try {
        link = Linkage.keep(6,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException err) {
        link = Linkage.keep(6, null, Linkage.failure(err));
      } catch (LinkageError err) {
        link = Linkage.keep(6, null, err);
      }
    }
    return (MethodHandle) link.get();
  }
  private static java.lang.invoke.MethodType initBootstrapType() {
    Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }
  private static java.lang.invoke.MethodType initType() {
    Class<?>[] types = new Class<?>[]{ActivityChooserView$5.class};
    return MethodType.methodType(java.lang.Object.class, types);
  }
  private static final class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor target, 3 onChanged site, 4
     * onChanged target, 5 init site, 6 init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * compareAndSet lets only the first result for a slot stick. A thread that loses the race
     * discards its own result and returns the one already stored.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }
    /**
     * A stored error wins over any value, so a failed slot throws on every access.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }
    /**
     * arguments[2] is always the requested MethodType, so a bootstrap that returns a call site of
     * a different type is rejected. Errors pass through unchanged, and any other Throwable is
     * wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error err) {
        throw err;
      } catch (Throwable err) {
        throw new BootstrapMethodError(err);
      }
    }
    /**
     * Requires a bootstrap of at least two parameters whose first is Lookup. Its result is then
     * passed through an identity handle typed by arguments[2], which casts or unboxes it to that
     * class.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error err) {
        throw err;
      } catch (Throwable err) {
        throw new BootstrapMethodError(err);
      }
    }
    /**
     * Example: NoSuchMethodException with no cause becomes NoSuchMethodError with the exception as
     * its cause. A cause that is already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException err) {
      if (err.getCause() instanceof LinkageError)
        return (LinkageError) err.getCause();
      LinkageError result = new IncompatibleClassChangeError(err.getMessage());
      if (err instanceof IllegalAccessException)
        result = new IllegalAccessError(err.getMessage());
      if (err instanceof NoSuchMethodException)
        result = new NoSuchMethodError(err.getMessage());
      if (err instanceof NoSuchFieldException)
        result = new NoSuchFieldError(err.getMessage());
      result.initCause(err.getCause() == null ? err : err.getCause());
      return result;
    }
    /**
     * Rethrows any Throwable, checked ones included, without declaring them. The RuntimeException
     * return type only lets callers write throw Linkage.pass(exc), so no return is needed after
     * it.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
      throw (T) err; // intentionally unchecked, use with care
    }
  }
}
