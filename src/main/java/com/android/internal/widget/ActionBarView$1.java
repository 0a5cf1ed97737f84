/*
 * Collapses the action view of the menu item that the owning ActionBarView's expanded-menu
 * presenter holds, and does nothing when that item is null. The constructor body and onClick both
 * run indirectly. Each public entry calls a static helper that links a CallSite once through
 * Robolectric's InvokeDynamicSupport bootstrap, passing the private $$robo$$ method as the handle,
 * and then invokes the site's target. Linked sites, bootstrap handles and any linking error are
 * cached by index in the static Linkage table, so every instance shares them. Construction also
 * fills per-instance data from a separate init call site.
 */
package com.android.internal.widget;

import android.view.View;

import com.android.internal.view.menu.MenuItemImpl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActionBarView$1 implements View.OnClickListener, ShadowedObject
{
  /**
   * Forwards to the $$robo$$ constructor body, which is empty.
   */
  private  void __constructor__(ActionBarView actionBarView) {
  $$robo$$com_android_internal_widget_ActionBarView_1$__constructor__( actionBarView);}

  

  /**
   * Click behaviour reached through the cell-4 handle. The expanded item is read fresh on each
   * click, so whatever is expanded at that moment is collapsed.
   */
  private final void $$robo$$com_android_internal_widget_ActionBarView_1$onClick(View view) {
  MenuItemImpl expandedItem = this.actionBarView.mExpandedMenuPresenter.mCurrentExpandedItem;
    if (expandedItem != null)
      expandedItem.collapseActionView();
  }

  private  void $$robo$$com_android_internal_widget_ActionBarView_1$__constructor__(ActionBarView actionBarView) {
	}

  /**
   * The field is assigned before $$robo$init and the constructor call site run, so both see it
   * set. Init runs before the site, so __robo_data__ already exists when the __constructor__
   * target is invoked.
   */
  ActionBarView$1(ActionBarView actionBarView)
   {this.actionBarView = actionBarView;
  $$robo$init();
  constructorSite(this, actionBarView);
  }

  @Override
  public void onClick(View view)
  {onClickSite(this, view);
  }
/**
 * Read by the click body through the presenter chain.
 */
ActionBarView actionBarView;
/**
 * Holds what the init call site's target returned for this object. Transient, so serialization
 * does not carry it.
 */
public transient Object __robo_data__;
public ActionBarView$1() {
$$robo$init();}

/**
 * The null check means a second call keeps the existing data instead of asking the init site
 * again.
 */
protected void $$robo$init() {
if (__robo_data__ == null)
__robo_data__ = initSite( this);}

public Object $$robo$getData() {
return __robo_data__;}








/**
 * On first use, cell 0 is linked by giving the bootstrap the lookup, the name "__constructor__",
 * the type (ActionBarView$1, ActionBarView)void, the private body handle and 0. A LinkageError is
 * stored in the cell, so later calls rethrow it without relinking.
 */
private static  void constructorSite(final ActionBarView$1 listener, final ActionBarView view) {
Linkage linked;
if ((linked = Linkage.cells.get(0)) == null) {
try {
linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
} catch (LinkageError error) {
linked = Linkage.keep(0, null, error);
}
}

try {
((CallSite)linked.get()).getTarget().invokeExact(listener, view);
} catch (Throwable thrown) {
// Whatever the target throws, checked exceptions included, propagates unchanged instead of being
// wrapped.
throw Linkage.pass(thrown);
}
}

/**
 * Cell 1 is shared by the constructor and onClick sites, so the bootstrap is looked up once per
 * class.
 */
private static  MethodHandle bootstrapHandle() {
Linkage linked;
if ((linked = Linkage.cells.get(1)) == null) {
try {
linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
} catch (ReflectiveOperationException error) {
linked = Linkage.keep(1, null, Linkage.failure(error));
} catch (LinkageError error) {
linked = Linkage.keep(1, null, error);
}
}

return (MethodHandle)linked.get();
}

/**
 * Must match InvokeDynamicSupport.bootstrap exactly. Otherwise findStatic throws
 * NoSuchMethodException, which failure turns into a NoSuchMethodError that is cached in cell 1.
 */
private static  MethodType bootstrapType() {
Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
MethodType type = MethodType.methodType(CallSite.class, parameters);
return type;
}

private static  MethodType constructorSiteType() {
Class<?>[] parameters = new Class<?>[]{ActionBarView$1.class, ActionBarView.class};
MethodType type = MethodType.methodType(Void.TYPE, parameters);
return type;
}

private static  MethodHandle constructorHandle() {
Linkage linked;
if ((linked = Linkage.cells.get(2)) == null) {
try {
// findSpecial with this class as caller binds the private method without virtual dispatch. The
// handle takes the receiver first, giving (ActionBarView$1, ActionBarView)void, which equals
// constructorSiteType.
linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActionBarView$1.class, "$$robo$$com_android_internal_widget_ActionBarView_1$__constructor__", constructorHandleType(), ActionBarView$1.class), null);
} catch (ReflectiveOperationException error) {
linked = Linkage.keep(2, null, Linkage.failure(error));
} catch (LinkageError error) {
linked = Linkage.keep(2, null, error);
}
}

return (MethodHandle)linked.get();
}

private static  MethodType constructorHandleType() {
Class<?>[] parameters = new Class<?>[]{ActionBarView.class};
MethodType type = MethodType.methodType(Void.TYPE, parameters);
return type;
}

/**
 * Same scheme as constructorSite, using cell 3 for the site and cell 4 for the private onClick
 * handle.
 */
private static  void onClickSite(final ActionBarView$1 listener, final View view) {
Linkage linked;
if ((linked = Linkage.cells.get(3)) == null) {
try {
linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickSiteType(), onClickHandle(), 0), null);
} catch (LinkageError error) {
linked = Linkage.keep(3, null, error);
}
}

try {
((CallSite)linked.get()).getTarget().invokeExact(listener, view);
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

private static  MethodType onClickSiteType() {
Class<?>[] parameters = new Class<?>[]{ActionBarView$1.class, View.class};
MethodType type = MethodType.methodType(Void.TYPE, parameters);
return type;
}

private static  MethodHandle onClickHandle() {
Linkage linked;
if ((linked = Linkage.cells.get(4)) == null) {
try {
linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActionBarView$1.class, "$$robo$$com_android_internal_widget_ActionBarView_1$onClick", onClickHandleType(), ActionBarView$1.class), null);
} catch (ReflectiveOperationException error) {
linked = Linkage.keep(4, null, Linkage.failure(error));
} catch (LinkageError error) {
linked = Linkage.keep(4, null, error);
}
}

return (MethodHandle)linked.get();
}

private static  MethodType onClickHandleType() {
Class<?>[] parameters = new Class<?>[]{View.class};
MethodType type = MethodType.methodType(Void.TYPE, parameters);
return type;
}

/**
 * Uses the three-argument bootstrapInit, with no original handle or extra int. The target's Object
 * result becomes __robo_data__.
 */
private static  Object initSite(final ActionBarView$1 listener) {
Linkage linked;
if ((linked = Linkage.cells.get(5)) == null) {
try {
linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
} catch (LinkageError error) {
linked = Linkage.keep(5, null, error);
}
}

try {
Object data = ((CallSite)linked.get()).getTarget().invokeExact(listener);
return data;
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

private static  MethodHandle bootstrapInitHandle() {
Linkage linked;
if ((linked = Linkage.cells.get(6)) == null) {
try {
linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
} catch (ReflectiveOperationException error) {
linked = Linkage.keep(6, null, Linkage.failure(error));
} catch (LinkageError error) {
linked = Linkage.keep(6, null, error);
}
}

return (MethodHandle)linked.get();
}

private static  MethodType bootstrapInitType() {
Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
MethodType type = MethodType.methodType(CallSite.class, parameters);
return type;
}

private static  MethodType initSiteType() {
Class<?>[] parameters = new Class<?>[]{ActionBarView$1.class};
MethodType type = MethodType.methodType(Object.class, parameters);
return type;
}

/**
 * One immutable cache entry: either a linked value or the LinkageError that linking raised.
 */
private static final class Linkage {
final LinkageError error;
final Object value;
/**
 * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 onClick site, 4 onClick handle,
 * 5 init site, 6 init bootstrap.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

/**
 * compareAndSet lets the first writer win. A racing thread's result is dropped and every caller
 * gets the stored entry, so concurrent linking still ends with one shared call site, or one shared
 * error.
 */
static Linkage keep(int cell, Object value, LinkageError error) {
cells.compareAndSet(cell, null, new Linkage(value, error));
return cells.get(cell);
}

/**
 * A stored error takes precedence, so a failed cell fails the same way on every call.
 */
Object get() {
if (this.error != null) {
throw this.error;
} else {
return this.value;
}
}

/**
 * arguments[2] is the site's MethodType. For example, a target of type (ActionBarView$1, View)void
 * passes the onClick check, while any other type raises WrongMethodTypeException. Because that
 * exception is not an Error, the outer catch wraps it, like the ClassCastException, in
 * BootstrapMethodError.
 */
static Object site(final MethodHandle bootstrap, Object... arguments) {
try {
Object made = bootstrap.invokeWithArguments(arguments);
if (made instanceof CallSite) {
if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
throw new WrongMethodTypeException();
} else {
return made;
}
} else {
throw new ClassCastException();
}
} catch (Error error) {
throw error;
} catch (Throwable thrown) {
throw new BootstrapMethodError(thrown);
}
}

/**
 * Requires a bootstrap whose first parameter is Lookup. It converts the bootstrap's result through
 * an identity handle for the class in arguments[2], and Errors escape unwrapped.
 */
static Object constant(final MethodHandle bootstrap, Object... arguments) {
try {
if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
} else {
throw new BootstrapMethodError();
}
} catch (Error error) {
throw error;
} catch (Throwable thrown) {
throw new BootstrapMethodError(thrown);
}
}

/**
 * Turns a reflective lookup exception into the matching LinkageError. A LinkageError cause is
 * returned as is. IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
 * their Error counterparts, and anything else becomes IncompatibleClassChangeError.
 */
static LinkageError failure(final ReflectiveOperationException thrown) {
if (thrown.getCause() instanceof LinkageError) {
return (LinkageError)thrown.getCause();
} else {
LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
if (thrown instanceof IllegalAccessException) {
error = new IllegalAccessError(thrown.getMessage());
}

if (thrown instanceof NoSuchMethodException) {
error = new NoSuchMethodError(thrown.getMessage());
}

if (thrown instanceof NoSuchFieldException) {
error = new NoSuchFieldError(thrown.getMessage());
}

// The cause is the original's cause when present, else the exception itself. For example, a
// causeless NoSuchMethodException yields a NoSuchMethodError caused by that exception.
error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
return error;
}
}

// Rethrows any throwable unchecked; the return type only lets callers write "throw pass(...)".
@SuppressWarnings("unchecked")
static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
throw (T) thrown;
}
}
}
