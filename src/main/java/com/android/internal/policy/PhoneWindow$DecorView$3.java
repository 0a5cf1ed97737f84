/*
 * Listens to an Animator for the primary action-mode view of a PhoneWindow.DecorView: on start it
 * makes that view visible, on end it restores full alpha and clears the decor's mFadeAnim, and
 * cancel and repeat do nothing. The public listener methods and the one-argument constructor do
 * not run their bodies directly. Each goes through a static link method that, on first use, asks a
 * Robolectric InvokeDynamicSupport bootstrap method for a CallSite and then invokes that site's
 * target with the same arguments. The real bodies are the private $$robo$$-prefixed methods,
 * handed to the bootstrap as findSpecial handles. The nested Linkage class caches every handle,
 * call site or linking error in a 13-slot atomic array shared by all instances, so each piece is
 * linked once per class and later calls reuse it.
 */
package com.android.internal.policy;

import android.animation.Animator;
import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject, whose $$robo$getData accessor exposes the per-instance data held in
 * __robo_data__.
 */
public class PhoneWindow$DecorView$3
  implements Animator.AnimatorListener, ShadowedObject
{
	/**
	 * The decor whose mPrimaryActionModeView and mFadeAnim the start and end bodies touch; only
	 * the one-argument constructor sets it, so it stays null after the no-argument constructor.
	 */
	PhoneWindow.DecorView decorView;

	/**
	 * Constructor body reached through the constructor call site; it is empty, so construction
	 * work is the field assignment in the constructor itself.
	 */
	private void $$robo$$com_android_internal_policy_PhoneWindow_DecorView_3$__constructor__(PhoneWindow.DecorView decorView) {}

	private final void $$robo$$com_android_internal_policy_PhoneWindow_DecorView_3$onAnimationEnd(Animator animation)
	{
	  // Resets alpha to fully opaque once the animation ends, then clears the decor's reference to
	  // it in mFadeAnim.
	  this.decorView.mPrimaryActionModeView.setAlpha(1.0F);
	  this.decorView.mFadeAnim = null;
	}

	private final void $$robo$$com_android_internal_policy_PhoneWindow_DecorView_3$onAnimationCancel(Animator animation)
	{
		// Don't do anything.
	}

	private final void $$robo$$com_android_internal_policy_PhoneWindow_DecorView_3$onAnimationRepeat(Animator animation)
	{
		// Don't do anything.
	}

	private final void $$robo$$com_android_internal_policy_PhoneWindow_DecorView_3$onAnimationStart(Animator animation)
	{
		// Made visible when the animation starts, so the view can be seen while it animates.
		this.decorView.mPrimaryActionModeView.setVisibility(View.VISIBLE);
	}

	private void __constructor__(PhoneWindow.DecorView decorView)
	{
		$$robo$$com_android_internal_policy_PhoneWindow_DecorView_3$__constructor__(decorView);
	}

	PhoneWindow$DecorView$3(PhoneWindow.DecorView decorView)
	{
		// Assigned before $$robo$init and the linked constructor call, so the decor is already set
		// when those run.
		this.decorView = decorView;
		// Sets __robo_data__ before linkConstructor dispatches, so the data is in place before the
		// linked constructor body runs.
		$$robo$init();
		linkConstructor(this, decorView);
	}

	/**
	 * Like the other three listener methods, this passes itself and the animation to its link
	 * method; whatever target the call site holds is what runs.
	 */
	public void onAnimationEnd(Animator animation)
	{
		linkOnAnimationEnd(this, animation);
	}

	public void onAnimationCancel(Animator animation)
	{
		linkOnAnimationCancel(this, animation);
	}

	public void onAnimationRepeat(Animator animation)
	{
		linkOnAnimationRepeat(this, animation);
	}

	public void onAnimationStart(Animator animation)
	{
		linkOnAnimationStart(this, animation);
	}

	/**
	 * Leaves decorView null; only the per-instance data is set up.
	 */
	public PhoneWindow$DecorView$3()
	{
		$$robo$init();
	}

	protected void $$robo$init()
	{
		// The null check means repeated calls keep the first data object instead of replacing it.
		if (this.__robo_data__ == null) {
			this.__robo_data__ = linkInitializing(this);
		}
	}

	/**
	 * Per-instance data returned by the initializing call site; transient, so Java serialization
	 * skips it.
	 */
	public transient Object __robo_data__;

	public Object $$robo$getData()
	{
		return this.__robo_data__;
	}

	/**
	 * Slot 0 holds the constructor call site, built from the bootstrap handle (slot 1) with the
	 * name __constructor__, constructorType and the private body handle (slot 2). A LinkageError
	 * is stored in the slot instead, so every later call rethrows that same error from get().
	 */
	private static void linkConstructor(PhoneWindow$DecorView$3 self, PhoneWindow.DecorView decorView)
	{
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(0, null, error);
			}
		}
		// invokeExact needs the static argument types to match the site type exactly, here
		// (PhoneWindow$DecorView$3, PhoneWindow.DecorView)void; anything thrown, checked or not,
		// is rethrown unchanged by pass.
		try
		{
			((CallSite)linkage.get()).getTarget().invokeExact(self, decorView);
		}
		catch (Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Slot 1 caches the static InvokeDynamicSupport.bootstrap handle shared by the constructor
	 * site and all four listener sites. A ReflectiveOperationException from the lookup is turned
	 * into a LinkageError by failure and cached, so get() throws it now and on every later call.
	 */
	private static MethodHandle bootstrapHandle()
	{
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null)
		{
			MethodHandle handle;
			try
			{
				handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
				linkage = Linkage.keep(1, handle, null);
			}
			catch (ReflectiveOperationException e)
			{
				linkage = Linkage.keep(1, null, Linkage.failure(e));
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType bootstrapType()
	{
		// Parameter order matches the arguments the link methods pass to site: lookup, method
		// name, site type, body handle and the int 0.
		Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType constructorType()
	{
		Class[] parameters = { PhoneWindow$DecorView$3.class, PhoneWindow.DecorView.class };
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static MethodHandle constructorHandle()
	{
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null)
		{
			MethodHandle handle;
			try
			{
				// findSpecial with this class as caller binds exactly the private body without
				// virtual dispatch and prepends the receiver: (PhoneWindow.DecorView)void becomes
				// (PhoneWindow$DecorView$3, PhoneWindow.DecorView)void, equal to constructorType.
				handle = MethodHandles.lookup().findSpecial(PhoneWindow$DecorView$3.class, "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_3$__constructor__", constructorTargetType(), PhoneWindow$DecorView$3.class);
				linkage = Linkage.keep(2, handle, null);
			}
			catch (ReflectiveOperationException e)
			{
				linkage = Linkage.keep(2, null, Linkage.failure(e));
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType constructorTargetType()
	{
		Class[] parameters = { PhoneWindow.DecorView.class };
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Same pattern as linkConstructor using slots 3 and 4, with siteType and the prefixed
	 * onAnimationStart body.
	 */
	private static void linkOnAnimationStart(PhoneWindow$DecorView$3 self, Animator animation)
	{
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationStart", siteType(), onAnimationStartHandle(), 0), null);
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(3, null, error);
			}
		}
		try
		{
			((CallSite)linkage.get()).getTarget().invokeExact(self, animation);
		}
		catch (Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Shared by all four listener sites; site rejects a returned call site whose target type
	 * differs from this, e.g. animatorType (Animator)void plus the receiver gives
	 * (PhoneWindow$DecorView$3, Animator)void.
	 */
	private static MethodType siteType()
	{
		Class[] parameters = { PhoneWindow$DecorView$3.class, Animator.class };
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static MethodHandle onAnimationStartHandle()
	{
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null)
		{
			MethodHandle handle;
			try
			{
				handle = MethodHandles.lookup().findSpecial(PhoneWindow$DecorView$3.class, "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_3$onAnimationStart", animatorType(), PhoneWindow$DecorView$3.class);
				linkage = Linkage.keep(4, handle, null);
			}
			catch (ReflectiveOperationException e)
			{
				linkage = Linkage.keep(4, null, Linkage.failure(e));
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType animatorType()
	{
		Class[] parameters = { Animator.class };
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Slots 5 and 6, wired to the prefixed onAnimationEnd body.
	 */
	private static void linkOnAnimationEnd(PhoneWindow$DecorView$3 self, Animator animation)
	{
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", siteType(), onAnimationEndHandle(), 0), null);
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(5, null, error);
			}
		}
		try
		{
			((CallSite)linkage.get()).getTarget().invokeExact(self, animation);
		}
		catch (Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle onAnimationEndHandle()
	{
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null)
		{
			MethodHandle handle;
			try
			{
				handle = MethodHandles.lookup().findSpecial(PhoneWindow$DecorView$3.class, "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_3$onAnimationEnd", animatorType(), PhoneWindow$DecorView$3.class);
				linkage = Linkage.keep(6, handle, null);
			}
			catch (ReflectiveOperationException e)
			{
				linkage = Linkage.keep(6, null, Linkage.failure(e));
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(6, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	/**
	 * Slots 7 and 8, wired to the prefixed onAnimationCancel body.
	 */
	private static void linkOnAnimationCancel(PhoneWindow$DecorView$3 self, Animator animation)
	{
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationCancel", siteType(), onAnimationCancelHandle(), 0), null);
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(7, null, error);
			}
		}
		try
		{
			((CallSite)linkage.get()).getTarget().invokeExact(self, animation);
		}
		catch (Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle onAnimationCancelHandle()
	{
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null)
		{
			MethodHandle handle;
			try
			{
				handle = MethodHandles.lookup().findSpecial(PhoneWindow$DecorView$3.class, "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_3$onAnimationCancel", animatorType(), PhoneWindow$DecorView$3.class);
				linkage = Linkage.keep(8, handle, null);
			}
			catch (ReflectiveOperationException e)
			{
				linkage = Linkage.keep(8, null, Linkage.failure(e));
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(8, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	/**
	 * Slots 9 and 10, wired to the prefixed onAnimationRepeat body.
	 */
	private static void linkOnAnimationRepeat(PhoneWindow$DecorView$3 self, Animator animation)
	{
		Linkage linkage = Linkage.cells.get(9);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationRepeat", siteType(), onAnimationRepeatHandle(), 0), null);
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(9, null, error);
			}
		}
		try
		{
			((CallSite)linkage.get()).getTarget().invokeExact(self, animation);
		}
		catch (Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle onAnimationRepeatHandle()
	{
		Linkage linkage = Linkage.cells.get(10);
		if (linkage == null)
		{
			MethodHandle handle;
			try
			{
				handle = MethodHandles.lookup().findSpecial(PhoneWindow$DecorView$3.class, "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_3$onAnimationRepeat", animatorType(), PhoneWindow$DecorView$3.class);
				linkage = Linkage.keep(10, handle, null);
			}
			catch (ReflectiveOperationException e)
			{
				linkage = Linkage.keep(10, null, Linkage.failure(e));
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(10, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	/**
	 * Slot 11 holds the initializing site, built by bootstrapInit (slot 12) from only lookup, name
	 * and type, with no body handle or int. The cast to Object keeps the invokeExact call type at
	 * (PhoneWindow$DecorView$3)Object, matching initSiteType; any other call type would throw
	 * WrongMethodTypeException.
	 */
	private static Object linkInitializing(PhoneWindow$DecorView$3 self)
	{
		Linkage linkage = Linkage.cells.get(11);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(11, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(11, null, error);
			}
		}
		try
		{
			return (Object)((CallSite)linkage.get()).getTarget().invokeExact(self);
		}
		catch (Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle bootstrapInitHandle()
	{
		Linkage linkage = Linkage.cells.get(12);
		if (linkage == null)
		{
			MethodHandle handle;
			try
			{
				handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
				linkage = Linkage.keep(12, handle, null);
			}
			catch (ReflectiveOperationException e)
			{
				linkage = Linkage.keep(12, null, Linkage.failure(e));
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(12, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	/**
	 * Three parameters only, matching the lookup, name and type that linkInitializing passes.
	 */
	private static MethodType initBootstrapType()
	{
		Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initSiteType()
	{
		Class[] parameters = { PhoneWindow$DecorView$3.class };
		return MethodType.methodType(Object.class, parameters);
	}

	// Caches each linked call site or method handle, or the error from linking it, in a fixed slot.
	private static final class Linkage
	{
		final Object value;
		final LinkageError error;
		/**
		 * One slot per link point, indices 0 to 12; slots start null and keep at most one Linkage
		 * once written.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(13);

		Linkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first writer fill a slot; a thread that loses a race gets
		 * the winner's Linkage from the re-read, so all callers share one cached value or error.
		 */
		static Linkage keep(int index, Object value, LinkageError error)
		{
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * Throws the cached LinkageError, if any, instead of returning the value, so a failed link
		 * fails the same way on each use.
		 */
		Object get()
		{
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * args[2] is the MethodType the caller passed, so the call site's target must have exactly
		 * that type. Errors pass through unwrapped; any other throwable, including the
		 * ClassCastException and WrongMethodTypeException thrown here, is wrapped in
		 * BootstrapMethodError, a LinkageError the callers then cache.
		 */
		static Object site(MethodHandle bootstrap, Object... args)
		{
			try
			{
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args)
		{
			try
			{
				if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective lookup failure to a linkage error: a LinkageError cause is returned as
		 * is; otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
		 * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
		 * IncompatibleClassChangeError. The new error's cause is the exception's own cause, or the
		 * exception itself when it has none.
		 */
		static LinkageError failure(ReflectiveOperationException e)
		{
			if ((e.getCause() instanceof LinkageError)) {
				return (LinkageError)e.getCause();
			}
			Object linkageError = new IncompatibleClassChangeError(e.getMessage());
			if ((e instanceof IllegalAccessException)) {
				linkageError = new IllegalAccessError(e.getMessage());
			}
			if ((e instanceof NoSuchMethodException)) {
				linkageError = new NoSuchMethodError(e.getMessage());
			}
			if ((e instanceof NoSuchFieldException)) {
				linkageError = new NoSuchFieldError(e.getMessage());
			}
			((LinkageError)linkageError).initCause(e.getCause() == null ? e : e.getCause());
			return (LinkageError)linkageError;
		}

		/**
		 * Throws t with its own type through an unchecked cast to T, so checked exceptions escape
		 * without wrapping or a throws clause; the RuntimeException return type only lets callers
		 * write throw pass(t) so the compiler sees that path end.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T
		{
			throw (T)t;
		}
	}
}
