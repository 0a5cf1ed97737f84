/*
 * When the owning ActionBarView's menu is prepared, reports the logo navigation item to its window
 * callback, passing 0 as the first argument. Before that, clicks do nothing. The constructor body
 * and onClick run only through CallSites linked once via Robolectric's InvokeDynamicSupport
 * bootstrap, with the private $$robo$$ methods supplied as target handles. Linked sites, handles
 * and linking errors live in the static Linkage table, whose seven cells every instance shares.
 * Construction sets the owning view, fills per-instance data from an init site, and then runs the
 * constructor site.
 */
package com.android.internal.widget;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActionBarView$2
  implements View.OnClickListener, ShadowedObject
{
  /**
   * Delegates to the empty $$robo$$ constructor body.
   */
  private  void __constructor__(ActionBarView actionBarView) {
  $$robo$$com_android_internal_widget_ActionBarView_2$__constructor__( actionBarView);}

  

  /**
   * Checks mMenuPrepared on each click, so a click before the menu is prepared is silently ignored
   * rather than queued.
   */
  private final void $$robo$$com_android_internal_widget_ActionBarView_2$onClick(View view) {
  if (this.actionBarView.mMenuPrepared)
        this.actionBarView.mWindowCallback.onMenuItemSelected(0, this.actionBarView.mLogoNavItem);
  }

  private  void $$robo$$com_android_internal_widget_ActionBarView_2$__constructor__(ActionBarView actionBarView) {
	}

  /**
   * The owner is stored first, so the constructor target and later clicks can read it. $$robo$init
   * precedes constructorSite, so instance data exists before the body runs.
   */
  ActionBarView$2(ActionBarView actionBarView)
  {this.actionBarView = actionBarView;
  $$robo$init();
  constructorSite(this, actionBarView);
  }

  @Override
  public void onClick(View view)
  {onClickSite(this, view);
  }
/**
 * Owner whose menu state, window callback and logo item the click body reads.
 */
ActionBarView actionBarView;
/**
 * Per-object value returned by the init site's target. It is not serialized because it is
 * transient.
 */
public transient Object __robo_data__;
public ActionBarView$2() {
$$robo$init();}

/**
 * Runs the init site only while the data is still null, so repeated calls keep the first result.
 */
protected void $$robo$init() {
if (__robo_data__ == null)
__robo_data__ = initSite( this);}

public Object $$robo$getData() {
return __robo_data__;}








/**
 * Links cell 0 lazily with the name "__constructor__", the type (ActionBarView$2,
 * ActionBarView)void, the private body handle and 0. A linking error is cached and rethrown on
 * every later call.
 */
private static  void constructorSite(final ActionBarView$2 listener, final ActionBarView view) {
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
// pass rethrows the target's throwable as is, even a checked one.
throw Linkage.pass(thrown);
}
}

/**
 * Looked up once and reused by both the constructor and onClick sites through cell 1.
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
 * Has to equal InvokeDynamicSupport.bootstrap's signature. A mismatch becomes a cached
 * NoSuchMethodError.
 */
private static  MethodType bootstrapType() {
Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
MethodType type = MethodType.methodType(CallSite.class, parameters);
return type;
}

private static  MethodType constructorSiteType() {
Class<?>[] parameters = new Class<?>[]{ActionBarView$2.class, ActionBarView.class};
MethodType type = MethodType.methodType(Void.TYPE, parameters);
return type;
}

private static  MethodHandle constructorHandle() {
Linkage linked;
if ((linked = Linkage.cells.get(2)) == null) {
try {
// findSpecial binds this private method non-virtually. With the receiver prepended, its type is
// (ActionBarView$2, ActionBarView)void, matching the site type that site checks.
linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActionBarView$2.class, "$$robo$$com_android_internal_widget_ActionBarView_2$__constructor__", constructorHandleType(), ActionBarView$2.class), null);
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
 * Mirrors constructorSite: cell 3 holds the linked site and cell 4 the private onClick handle.
 */
private static  void onClickSite(final ActionBarView$2 listener, final View view) {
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
Class<?>[] parameters = new Class<?>[]{ActionBarView$2.class, View.class};
MethodType type = MethodType.methodType(Void.TYPE, parameters);
return type;
}

private static  MethodHandle onClickHandle() {
Linkage linked;
if ((linked = Linkage.cells.get(4)) == null) {
try {
linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActionBarView$2.class, "$$robo$$com_android_internal_widget_ActionBarView_2$onClick", onClickHandleType(), ActionBarView$2.class), null);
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
 * Linked through bootstrapInit with the name "initializing" and the type (ActionBarView$2)Object.
 * Whatever the target returns is stored as __robo_data__.
 */
private static  Object initSite(final ActionBarView$2 listener) {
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
Class<?>[] parameters = new Class<?>[]{ActionBarView$2.class};
MethodType type = MethodType.methodType(Object.class, parameters);
return type;
}

/**
 * Immutable cell content holding a linked value or the error linking produced.
 */
private static final class Linkage {
final LinkageError error;
final Object value;
/**
 * Index map: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 onClick site, 4 onClick
 * handle, 5 init site, 6 init bootstrap.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

/**
 * Only the first compareAndSet succeeds. Later or racing calls discard their own entry and get the
 * stored one, so a stored failure also sticks.
 */
static Linkage keep(int cell, Object value, LinkageError error) {
cells.compareAndSet(cell, null, new Linkage(value, error));
return cells.get(cell);
}

/**
 * Throws the cached error when present, so failed linking is reported identically each time.
 */
Object get() {
if (this.error != null) {
throw this.error;
} else {
return this.value;
}
}

/**
 * Checks that the bootstrap returned a CallSite whose target type equals arguments[2]. Mismatches
 * and non-CallSite results throw runtime exceptions, which the Throwable catch wraps in
 * BootstrapMethodError, while Errors pass through.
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
 * Invokes a Lookup-first bootstrap and converts its result to the class in arguments[2]. Any other
 * bootstrap shape raises BootstrapMethodError.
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
 * Maps lookup exceptions onto LinkageErrors. An existing LinkageError cause wins, then access,
 * method and field failures get their specific Error, and IncompatibleClassChangeError covers the
 * rest.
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

// Chains the original's cause if it has one, otherwise the exception itself. For example, a
// causeless IllegalAccessException yields an IllegalAccessError caused by it.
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
