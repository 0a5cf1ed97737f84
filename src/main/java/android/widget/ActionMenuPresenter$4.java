/*
 * When an animator finishes, this listener removes the matching entry from its presenter's
 * mRunningItemAnimations. It then takes the stored item view off the menu view's overlay. The
 * constructor body and onAnimationEnd are reached only through CallSites built by Robolectric's
 * InvokeDynamicSupport bootstrap, each given a handle to the matching private $$robo$$ method.
 * This class has its own nested Linkage, whose static seven-slot array caches those sites and
 * handles, or their LinkageErrors, for all instances. Per-instance Robolectric data is fetched
 * through an "initializing" call site while the object is built.
 */
package android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActionMenuPresenter$4 extends AnimatorListenerAdapter implements ShadowedObject
{
	/**
	 * Holds whatever the "initializing" call site returned. It stays null until $$robo$init runs
	 * and is skipped by Java serialization.
	 */
	public transient Object __robo_data__;
	 /**
	  * The presenter whose mRunningItemAnimations and mMenuView the listener touches. It is null
	  * when the no-argument constructor is used.
	  */
	 ActionMenuPresenter outerPresenter;

	
 private void __constructor__(android.widget.ActionMenuPresenter presenter, android.widget.ActionMenuPresenter.MenuItemLayoutInfo layoutInfo){
 $$robo$$android_widget_ActionMenuPresenter_4$__constructor__(presenter, layoutInfo);
}
private void $$robo$$android_widget_ActionMenuPresenter_4$__constructor__(android.widget.ActionMenuPresenter presenter, android.widget.ActionMenuPresenter.MenuItemLayoutInfo layoutInfo){}


	 /**
	  * The layout info whose view is removed from the overlay when the animation ends. Only the
	  * two-argument constructor sets it.
	  */
	 ActionMenuPresenter.MenuItemLayoutInfo menuItemLayoutInfoPre;
	
	 /**
	  * Both fields are assigned before $$robo$init and bindConstructor, so they are set before
	  * either call site runs. The presenter and layout info are then also passed on to the
	  * constructor call site.
	  */
	 ActionMenuPresenter$4(ActionMenuPresenter presenter, android.widget.ActionMenuPresenter.MenuItemLayoutInfo layoutInfo){
		super();
		outerPresenter = presenter;
		menuItemLayoutInfoPre = layoutInfo;
		$$robo$init();
		bindConstructor(this, presenter, layoutInfo);
	}

	/**
	 * This constructor leaves both fields null, so the onAnimationEnd body, which reads both,
	 * needs an instance built with the other constructor.
	 */
	public ActionMenuPresenter$4(){
		$$robo$init();
	}

	@Override
	public void onAnimationEnd(Animator animation){

		// The call is routed through the call site cached in cell 3 instead of running the body
		// here.
		bindAnimationEnd(this, animation);
		
		
	}
 /**
  * Unlike a return, break lets the overlay removal run whether or not a matching entry was found.
  * Example: with entries for animators A and B and animation == A, index 0 is removed and the loop
  * stops. Then the view is taken off the overlay. If no animator matches, only the overlay removal
  * happens. The cast to ViewGroup throws ClassCastException if mMenuView is not a ViewGroup.
  */
 private final void $$robo$$android_widget_ActionMenuPresenter_4$onAnimationEnd(final Animator animation) {
            for (int i = 0; i < outerPresenter.mRunningItemAnimations.size(); i++) {
                if (outerPresenter.mRunningItemAnimations.get(i).animator == animation) {
                    outerPresenter.mRunningItemAnimations.remove(i);
                    break;
                }
            }
            ((ViewGroup)outerPresenter.mMenuView).getOverlay().remove(menuItemLayoutInfoPre.view);
        }


/**
 * Cell 0 keeps the site built from the lookup, "__constructor__", constructorType, the handle of
 * the private constructor body and a trailing 0. If building fails, the LinkageError is stored, so
 * later constructions rethrow it rather than retry.
 */
private static void bindConstructor(ActionMenuPresenter$4 _instance,
ActionMenuPresenter presenter, 
ActionMenuPresenter.MenuItemLayoutInfo layoutInfo)
 {
Linkage linked = Linkage.cells.get(0);
if (linked == null) {
try {
linked = Linkage.keep(0, 
Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", 
constructorType(), 
constructorHandle(), 
0), null);
} catch (LinkageError linking) {
linked = Linkage.keep(0, null, linking);
}
}
// invokeExact needs the static types (ActionMenuPresenter$4, ActionMenuPresenter,
// MenuItemLayoutInfo) and a void result to match constructorType exactly. Linkage.pass rethrows
// any failure as is.
try {
((CallSite) linked.get()).getTarget().invokeExact(_instance, presenter, layoutInfo);
} catch (Throwable throwing) {
throw Linkage.pass(throwing);
}
}


/**
 * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap. A reflective failure is cached as the
 * LinkageError that Linkage.failure maps it to.
 */
private static MethodHandle bootstrapHandle()
 {
Linkage linked = Linkage.cells.get(1);
if (linked == null) {
try {
linked = Linkage.keep(1, 
MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, 
"bootstrap", 
bootstrapType()), null);
} catch (ReflectiveOperationException linking) {
linked = Linkage.keep(1, null, Linkage.failure(linking));
} catch (LinkageError linking) {
linked = Linkage.keep(1, null, linking);
}
}
return (MethodHandle) linked.get();}


/**
 * The parameters line up with what Linkage.site passes: lookup, name, MethodType, target handle
 * and int.
 */
private static MethodType bootstrapType()
 {
Class<?>[] $$robo$params = new Class<?>[]{MethodHandles.Lookup.class, 
	String.class, 
	MethodType.class, 
	MethodHandle.class, 
	int.class
};
return MethodType.methodType(CallSite.class, $$robo$params);
}


private static MethodType constructorType()
 {
Class<?>[] $$robo$params = new Class<?>[]{ActionMenuPresenter$4.class, 
	ActionMenuPresenter.class, 
	ActionMenuPresenter.MenuItemLayoutInfo.class
};
return MethodType.methodType(void.class, $$robo$params);
}


/**
 * findSpecial with this class as caller binds the private method directly, and the handle gains
 * the receiver as its first parameter. Its type thus becomes (ActionMenuPresenter$4,
 * ActionMenuPresenter, MenuItemLayoutInfo)void, equal to constructorType. This is why
 * constructorTargetType omits the receiver.
 */
private static MethodHandle constructorHandle()
 {
Linkage linked = Linkage.cells.get(2);
if (linked == null) {
try {
linked = Linkage.keep(2, 
MethodHandles.lookup().findSpecial(
ActionMenuPresenter$4.class, 
"$$robo$$android_widget_ActionMenuPresenter_4$__constructor__", 
constructorTargetType(), 
ActionMenuPresenter$4.class), null);
} catch (ReflectiveOperationException linking) {
linked = Linkage.keep(2, null, Linkage.failure(linking));
} catch (LinkageError linking) {
linked = Linkage.keep(2, null, linking);
}
}
return (MethodHandle) linked.get();}


private static MethodType constructorTargetType()
 {
Class<?>[] $$robo$params = new Class<?>[]{ActionMenuPresenter.class, 
ActionMenuPresenter.MenuItemLayoutInfo.class};
return MethodType.methodType(void.class, $$robo$params);
}
/**
 * This follows the bindConstructor pattern, using cell 3 for the onAnimationEnd site and cell 4
 * for the handle of its private body.
 */
private static void bindAnimationEnd (ActionMenuPresenter$4 _instance, final Animator animation) {
Linkage linked = Linkage.cells.get(3);
if (linked == null) {
try {
linked = Linkage.keep(3, 
Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", 
animationEndType(), 
animationEndHandle(), 
0), null);
} catch (LinkageError linking) {
linked = Linkage.keep(3, null, linking);
}
}
try {
((CallSite) linked.get()).getTarget().invokeExact(_instance, animation);
} catch (Throwable throwing) {
throw Linkage.pass(throwing);
}
}

private static MethodType animationEndType()
 {
Class<?>[] $$robo$params = new Class<?>[]{ActionMenuPresenter$4.class, 
Animator.class};
return MethodType.methodType(void.class, $$robo$params);
}

private static MethodHandle animationEndHandle()
 {
Linkage linked = Linkage.cells.get(4);
if (linked == null) {
try {
linked = Linkage.keep(4, 
MethodHandles.lookup().findSpecial(
ActionMenuPresenter$4.class, 
"$$robo$$android_widget_ActionMenuPresenter_4$onAnimationEnd", 
animationEndTargetType(), 
ActionMenuPresenter$4.class), null);
} catch (ReflectiveOperationException linking) {
linked = Linkage.keep(4, null, Linkage.failure(linking));
} catch (LinkageError linking) {
linked = Linkage.keep(4, null, linking);
}
}
return (MethodHandle) linked.get();}

private static MethodType animationEndTargetType()
 {
Class<?>[] $$robo$params = new Class<?>[]{Animator.class};
return MethodType.methodType(void.class, $$robo$params);
}


/**
     * Fetches the per-instance Robolectric data on first use.
     */
 @Override
 protected void $$robo$init()
 {
// A null result from bindInit leaves the field null, so the next call runs the call site again.
if (__robo_data__ == null) {
__robo_data__ = bindInit(this);
}
}


@Override
public Object $$robo$getData()
 {
return __robo_data__;
}


/**
 * The cell 5 site is built from InvokeDynamicSupport.bootstrapInit with the lookup, the name
 * "initializing" and initType only.
 */
private static Object bindInit(ActionMenuPresenter$4 _instance)
 {
Linkage linked = Linkage.cells.get(5);
if (linked == null) {
try {
linked = Linkage.keep(5, 
Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
} catch (LinkageError linking) {
linked = Linkage.keep(5, null, linking);
}
}
try {
// The cast sets the call's return type to Object, which equals initType's return type as exact
// invocation requires.
return (Object) ((CallSite) linked.get()).getTarget().invokeExact(_instance);
} catch (Throwable throwing) {
throw Linkage.pass(throwing);
}
}


private static MethodHandle initHandle()
 {
Linkage linked = Linkage.cells.get(6);
if (linked == null) {
try {
linked = Linkage.keep(6, 
MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
} catch (ReflectiveOperationException linking) {
linked = Linkage.keep(6, null, Linkage.failure(linking));
} catch (LinkageError linking) {
linked = Linkage.keep(6, null, linking);
}
}
return (MethodHandle) linked.get();}


private static MethodType initBootstrapType()
 {
Class<?>[] $$robo$params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
return MethodType.methodType(CallSite.class, $$robo$params);
}


private static MethodType initType()
 {
Class<?>[] $$robo$params = new Class<?>[]{ActionMenuPresenter$4.class};
return MethodType.methodType(Object.class, $$robo$params);
}
/**
 * Caches linked call sites and handles (or their linkage errors) by cell index.
 */
private static final class Linkage {
/**
 * Slot use: 0 is the constructor site, 1 the bootstrap, 2 the constructor target, 3 the
 * onAnimationEnd site, 4 its target, 5 the init site and 6 the init bootstrap.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

final Object value;
final LinkageError error;

Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

/**
 * The compareAndSet writes only into an empty slot, and the value is read back afterwards. Racing
 * threads thus all share the first Linkage stored, and a stored failure is never replaced by a
 * later success.
 */
static Linkage keep(int index, Object value, LinkageError error) {
Linkage adjusted = new Linkage(value, error);
cells.compareAndSet(index, null, adjusted);
return cells.get(index);
}

/**
 * A cached failure is rethrown on every use, so one failed link makes every later call through
 * that slot fail.
 */
Object get() {
if (error != null) throw error;
return value;
}

/**
 * args[2] is the expected MethodType. Example: if the returned site's target type differs,
 * WrongMethodTypeException is thrown in the try. Because it is not an Error, it is wrapped in a
 * BootstrapMethodError.
 */
static Object site(MethodHandle bootstrap, Object... args) {
try {
Object site = bootstrap.invokeWithArguments(args);
if (!(site instanceof CallSite)) throw new ClassCastException();
if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
return site;
} catch (Error e) {
throw e;
} catch (Throwable t) {
throw new BootstrapMethodError((Throwable) t);
}
}

static Object constant(MethodHandle bootstrap, Object... args) {
try {
if (bootstrap.type().parameterCount() < 2 ||
bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
throw new BootstrapMethodError();
}

return MethodHandles.identity((Class<?>) args[2])
.invoke(bootstrap.invokeWithArguments(args));
} catch (Error e) {
throw e;
} catch (Throwable t) {
throw new BootstrapMethodError((Throwable) t);
}
}

/**
 * A LinkageError cause is returned as is. Otherwise the exception kind picks the error, with
 * IncompatibleClassChangeError as the fallback. Example: an IllegalAccessException without a cause
 * becomes an IllegalAccessError caused by that exception.
 */
static LinkageError failure(ReflectiveOperationException e) {
if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
LinkageError translated = new IncompatibleClassChangeError(e.getMessage());
if (e instanceof IllegalAccessException) translated = new IllegalAccessError(e.getMessage());
if (e instanceof NoSuchMethodException) translated = new NoSuchMethodError(e.getMessage());
if (e instanceof NoSuchFieldException) translated = new NoSuchFieldError(e.getMessage());
translated.initCause(e.getCause() == null ? e : e.getCause());
return translated;
}

/**
 * The cast to the erased T lets any Throwable, checked or not, be rethrown unwrapped without a
 * throws clause. The method never returns; the return type only allows throw Linkage.pass(...).
 */
static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
throw (T) (Throwable) error;
}
}


}
