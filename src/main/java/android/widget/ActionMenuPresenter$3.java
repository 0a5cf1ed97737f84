/*
 * When an animator finishes, this listener removes the matching entry from its presenter's
 * mRunningItemAnimations list. Neither the constructor body nor onAnimationEnd runs directly. Each
 * call goes through a CallSite built by Robolectric's InvokeDynamicSupport bootstrap, which is
 * given a handle to the matching private $$robo$$ method. The nested Linkage class builds those
 * call sites and handles lazily. It caches each one, or the LinkageError from building it, in a
 * static seven-slot array shared by all instances. During construction, per-instance Robolectric
 * data is fetched once through a further "initializing" call site.
 */
package android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActionMenuPresenter$3 extends AnimatorListenerAdapter implements ShadowedObject
{
	/**
	 * Holds the object returned by the "initializing" call site. It is null until $$robo$init
	 * fills it, and transient, so Java serialization skips it.
	 */
	public transient Object __robo_data__;
	 /**
	  * The presenter whose mRunningItemAnimations list onAnimationEnd edits. Only the one-argument
	  * constructor sets it.
	  */
	 ActionMenuPresenter outerPresenter;

	
 private void __constructor__(android.widget.ActionMenuPresenter presenter){
 $$robo$$android_widget_ActionMenuPresenter_3$__constructor__(presenter);
}
private void $$robo$$android_widget_ActionMenuPresenter_3$__constructor__(android.widget.ActionMenuPresenter presenter){}


	 /**
	  * The field is assigned before $$robo$init and bindConstructor, so it is already set when
	  * either call site runs.
	  */
	 ActionMenuPresenter$3(ActionMenuPresenter presenter){
		super();
		outerPresenter = presenter;
		$$robo$init();
		bindConstructor(this, presenter);
	}

	/**
	 * This constructor only fetches the Robolectric data and leaves outerPresenter null. The
	 * onAnimationEnd body reads that field, so it needs an instance built with a presenter.
	 */
	public ActionMenuPresenter$3(){
		$$robo$init();
	}

	@Override
	public void onAnimationEnd(Animator animation){

		// The listener body is not run here; the call is routed through the call site cached in
		// cell 3.
		bindAnimationEnd(this, animation);
		
		
	}
 /**
  * Entries are compared with ==, so only the entry holding this exact Animator instance matches.
  * Example: with entries for animators A, B and C and animation == B, index 1 is removed and the
  * method returns at once, leaving A and C. Returning right after remove means no index shifted by
  * the removal is read. If nothing matches, the list is left as it was.
  */
 private final void $$robo$$android_widget_ActionMenuPresenter_3$onAnimationEnd(final Animator animation) {
            for (int i = 0; i < outerPresenter.mRunningItemAnimations.size(); i++) {
                if (outerPresenter.mRunningItemAnimations.get(i).animator == animation) {
                    outerPresenter.mRunningItemAnimations.remove(i);
                    return;
                }
            }
        }


/**
 * On first use this builds the cell 0 site from the lookup, the name "__constructor__",
 * constructorType, the handle of the private constructor body and a trailing 0. If building throws
 * a LinkageError, it is cached, so every later construction rethrows it without retrying.
 */
private static void bindConstructor(ActionMenuPresenter$3 _instance,
ActionMenuPresenter presenter)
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
// invokeExact demands that the static argument and return types match the site's type exactly.
// That is why _instance is typed ActionMenuPresenter$3 and the call stands as a void statement.
try {
((CallSite) linked.get()).getTarget().invokeExact(_instance, presenter);
} catch (Throwable throwing) {
throw Linkage.pass(throwing);
}
}


/**
 * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap. A reflective failure is turned into a
 * LinkageError by Linkage.failure and cached like any other error.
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
 * The parameters mirror the arguments Linkage.site passes in order: lookup, name, MethodType,
 * target handle and int.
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
Class<?>[] $$robo$params = new Class<?>[]{ActionMenuPresenter$3.class, 
	ActionMenuPresenter.class
};
return MethodType.methodType(void.class, $$robo$params);
}


/**
 * findSpecial with this class as caller binds the private method without virtual dispatch. The
 * handle takes the receiver first, so its type becomes (ActionMenuPresenter$3,
 * ActionMenuPresenter)void, equal to constructorType. This is why constructorTargetType leaves the
 * receiver out.
 */
private static MethodHandle constructorHandle()
 {
Linkage linked = Linkage.cells.get(2);
if (linked == null) {
try {
linked = Linkage.keep(2, 
MethodHandles.lookup().findSpecial(
ActionMenuPresenter$3.class, 
"$$robo$$android_widget_ActionMenuPresenter_3$__constructor__", 
constructorTargetType(), 
ActionMenuPresenter$3.class), null);
} catch (ReflectiveOperationException linking) {
linked = Linkage.keep(2, null, Linkage.failure(linking));
} catch (LinkageError linking) {
linked = Linkage.keep(2, null, linking);
}
}
return (MethodHandle) linked.get();}


private static MethodType constructorTargetType()
 {
Class<?>[] $$robo$params = new Class<?>[]{ActionMenuPresenter.class};
return MethodType.methodType(void.class, $$robo$params);
}
/**
 * Uses the same pattern as bindConstructor, with cell 3 for the site and cell 4 for the handle of
 * the private onAnimationEnd body.
 */
private static void bindAnimationEnd (ActionMenuPresenter$3 _instance, final Animator animation) {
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
Class<?>[] $$robo$params = new Class<?>[]{ActionMenuPresenter$3.class, 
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
ActionMenuPresenter$3.class, 
"$$robo$$android_widget_ActionMenuPresenter_3$onAnimationEnd", 
animationEndTargetType(), 
ActionMenuPresenter$3.class), null);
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
// If bindInit ever returns null, this check passes again on the next call and the call site is
// invoked again.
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
 * The cell 5 site comes from InvokeDynamicSupport.bootstrapInit and gets only the lookup, a name
 * and initType; no target handle is passed.
 */
private static Object bindInit(ActionMenuPresenter$3 _instance)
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
// The (Object) cast fixes the call's return type as Object, matching initType for the exact
// invocation.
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
Class<?>[] $$robo$params = new Class<?>[]{ActionMenuPresenter$3.class};
return MethodType.methodType(Object.class, $$robo$params);
}
/**
 * Caches linked call sites and handles (or their linkage errors) by cell index.
 */
private static final class Linkage {
/**
 * Slots: 0 is the constructor site, 1 the bootstrap handle, 2 the constructor target, 3 the
 * onAnimationEnd site, 4 its target, 5 the init site and 6 the init bootstrap handle.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

final Object value;
final LinkageError error;

Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

/**
 * compareAndSet stores only into a still-empty slot, and the slot is then read back. Threads
 * racing on one index therefore all use the first Linkage stored, and the others are dropped.
 */
static Linkage keep(int index, Object value, LinkageError error) {
Linkage adjusted = new Linkage(value, error);
cells.compareAndSet(index, null, adjusted);
return cells.get(index);
}

Object get() {
if (error != null) throw error;
return value;
}

/**
 * args[2] is the MethodType every caller passes third. Example: a non-CallSite result raises
 * ClassCastException inside the try, and since that is not an Error it leaves wrapped in a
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
 * Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
 * exception. Any other reflective failure without a more specific match becomes an
 * IncompatibleClassChangeError.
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
 * The unchecked cast to T is erased, so the original Throwable is rethrown unwrapped and
 * undeclared. The RuntimeException return type only lets callers write throw Linkage.pass(...);
 * the method never returns.
 */
static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
throw (T) (Throwable) error;
}
}


}
