/*
 * Provides do-nothing bodies for the six animator listener and pause listener callbacks. Each
 * public callback, and the constructor, invokes the target of a CallSite obtained from
 * InvokeDynamicSupport rather than running a body directly. On first use, each callback fetches
 * the bootstrap handle and a findSpecial handle to its private empty body, asks the bootstrap for
 * a call site, and caches the outcome in one of seventeen Linkage cells. All instances share the
 * cached outcomes, whether success or LinkageError, on every later call. The constructor runs
 * $$robo$init first, so __robo_data__ is set before the constructor call site runs.
 */
package android.animation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** <p>This adapter class provides empty implementations of the methods from {@link android.animation.Animator.AnimatorListener} 
  and {@link android.animation.Animator.AnimatorPauseListener}. 
  Any custom listener that cares only about a subset of the methods of this listener can
  simply subclass this adapter class instead of implementing the interface directly.
  */
public abstract class AnimatorListenerAdapter implements Animator.AnimatorListener, Animator.AnimatorPauseListener, ShadowedObject  { 

	/**
	 * These empty bodies are reached through the findSpecial handles built in the *Handle methods,
	 * and each handle is passed to the bootstrap together with its call-site name.
	 */
	private void $$robo$$android_animation_AnimatorListenerAdapter$__constructor__() {
	}

	/**
	 * After findSpecial prepends the receiver, the handle to this body has type
	 * (AnimatorListenerAdapter, Animator)void, which equals adapterAnimatorType().
	 */
	private final void $$robo$$android_animation_AnimatorListenerAdapter$onAnimationCancel(Animator animation) {
	}

	private final void $$robo$$android_animation_AnimatorListenerAdapter$onAnimationEnd(Animator animation) {
	}

	private final void $$robo$$android_animation_AnimatorListenerAdapter$onAnimationRepeat(Animator animation) {
	}

	private final void $$robo$$android_animation_AnimatorListenerAdapter$onAnimationStart(Animator animation) {
	}

	private final void $$robo$$android_animation_AnimatorListenerAdapter$onAnimationPause(Animator animation) {
	}

	private final void $$robo$$android_animation_AnimatorListenerAdapter$onAnimationResume(Animator animation) {
	}

	private void __constructor__() {
		$$robo$$android_animation_AnimatorListenerAdapter$__constructor__();
	}

	/**
	 * $$robo$init must come before callConstructor so that __robo_data__ is populated before the
	 * constructor call site is linked and invoked.
	 */
	public AnimatorListenerAdapter() {
		$$robo$init();
		callConstructor(this);
	}

	/**
	 * Subclasses override this to react; the base version invokes the call site cached in cell 3,
	 * linked in callOnAnimationCancel.
	 */
	public  void onAnimationCancel(android.animation.Animator animator) {
		callOnAnimationCancel(this, animator);
	}

	/**
	 * Same routing as onAnimationCancel, through cell 5.
	 */
	public  void onAnimationEnd(android.animation.Animator animator) {
		callOnAnimationEnd(this, animator);
	}

	/**
	 * Same routing, through cell 7.
	 */
	public  void onAnimationRepeat(android.animation.Animator animator) {
		callOnAnimationRepeat(this, animator);
	}

	/**
	 * Same routing, through cell 9.
	 */
	public  void onAnimationStart(android.animation.Animator animator) {
		callOnAnimationStart(this, animator);
	}

	/**
	 * Same routing, through cell 11.
	 */
	public  void onAnimationPause(android.animation.Animator animator) {
		callOnAnimationPause(this, animator);
	}

	/**
	 * Same routing, through cell 13.
	 */
	public  void onAnimationResume(android.animation.Animator animator) {
		callOnAnimationResume(this, animator);
	}

	
	protected void $$robo$init() {
		

		// The null check means the data is created once per instance, even if a subclass calls
		// this method again; the value comes from the call site linked in cell 15.
		if (__robo_data__ == null) {
			__robo_data__ = initializing(this);
		}
	}

	/**
	 * Returns null until $$robo$init has run.
	 */
	public Object $$robo$getData() { return __robo_data__; }

	/**
	 * Transient, so Java serialization skips it; set by $$robo$init.
	 */
	public transient Object __robo_data__;

	/**
	 * Links cell 0 on first use, then invokes the call site's target with the new instance.
	 */
	private static void callConstructor(AnimatorListenerAdapter instance) {
		Linkage linkage = Linkage.cells.get(0);
		// Two threads can both see null here and both run the bootstrap; keep stores only the
		// first result, and both threads then use that one.
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
			} catch (LinkageError linkageError) {
				// A failed link is cached, so every later construction rethrows the same
				// LinkageError from linkage.get() without retrying.
				linkage = Linkage.keep(0, null, linkageError);
			}
		}
		try {
			// get() throws the cached LinkageError if linking failed; the catch below rethrows it
			// unchanged through pass.
			CallSite callSite = (CallSite) linkage.get();
			// invokeExact requires the call type (AnimatorListenerAdapter)void to match the target
			// exactly; site() has already checked the target against constructorType(), so a
			// mismatch shows up when linking instead of here.
			callSite.getTarget().invokeExact(instance);
		} catch (Throwable throwable) {
			// pass rethrows the Throwable as it is, including checked exceptions, so callers see
			// the target's own exception type.
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Resolves InvokeDynamicSupport.bootstrap once and caches it in cell 1; bootstrapInitHandle
	 * does the same for bootstrapInit in cell 16.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				MethodHandle methodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
				// Returns through keep(...).get() rather than methodHandle, so if another thread
				// already stored a failure in cell 1, that failure is thrown here.
				return (MethodHandle) Linkage.keep(1, methodHandle, null).get();
			} catch (ReflectiveOperationException reflectiveOperationException) {
				// failure() turns reflective exceptions into LinkageErrors so the cell can hold
				// them.
				linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(1, null, linkageError);
			}
		}
		// Reached when the cell was already filled or a failure was just stored; get() returns the
		// handle or throws the stored error.
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		// Lookup, name, call-site type, target handle and an int, matching the five arguments the
		// call* methods pass to site().
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
	}

	private static MethodType constructorType() {
		return MethodType.methodType(Void.TYPE, AnimatorListenerAdapter.class);
	}

	/**
	 * Using this class as the special caller binds directly to the private body, giving the handle
	 * type (AnimatorListenerAdapter)void, equal to constructorType().
	 */
	private static MethodHandle constructorHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				MethodHandle methodHandle = MethodHandles.lookup().findSpecial(AnimatorListenerAdapter.class, "$$robo$$android_animation_AnimatorListenerAdapter$__constructor__", noArgVoidType(), AnimatorListenerAdapter.class);
				return (MethodHandle) Linkage.keep(2, methodHandle, null).get();
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(2, null, linkageError);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType noArgVoidType() {
		return MethodType.methodType(Void.TYPE);
	}

	/**
	 * Uses the same link-once pattern as callConstructor, with cell 3 for the call site and cell 4
	 * for the target handle.
	 */
	private static void callOnAnimationCancel(AnimatorListenerAdapter instance, Animator animator) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				// Argument order matters: site() reads args[2], here adapterAnimatorType(), as the
				// type the call site's target must have.
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationCancel", adapterAnimatorType(), onAnimationCancelHandle(), 0), null);
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(3, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) linkage.get();
			// The argument types must match (AnimatorListenerAdapter, Animator)void exactly, or
			// invokeExact rejects the call.
			callSite.getTarget().invokeExact(instance, animator);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Call-site type, with the receiver first and then the animator.
	 */
	private static MethodType adapterAnimatorType() {
		return MethodType.methodType(Void.TYPE, AnimatorListenerAdapter.class, Animator.class);
	}

	private static MethodHandle onAnimationCancelHandle() {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				MethodHandle methodHandle = MethodHandles.lookup().findSpecial(AnimatorListenerAdapter.class, "$$robo$$android_animation_AnimatorListenerAdapter$onAnimationCancel", animatorType(), AnimatorListenerAdapter.class);
				return (MethodHandle) Linkage.keep(4, methodHandle, null).get();
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(4, null, linkageError);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * Type given to findSpecial, which adds the receiver parameter itself.
	 */
	private static MethodType animatorType() {
		return MethodType.methodType(Void.TYPE, Animator.class);
	}

	/**
	 * Cells 5 and 6, following the same pattern as callOnAnimationCancel.
	 */
	private static void callOnAnimationEnd(AnimatorListenerAdapter instance, Animator animator) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", adapterAnimatorType(), onAnimationEndHandle(), 0), null);
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(5, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) linkage.get();
			callSite.getTarget().invokeExact(instance, animator);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle onAnimationEndHandle() {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				MethodHandle methodHandle = MethodHandles.lookup().findSpecial(AnimatorListenerAdapter.class, "$$robo$$android_animation_AnimatorListenerAdapter$onAnimationEnd", animatorType(), AnimatorListenerAdapter.class);
				return (MethodHandle) Linkage.keep(6, methodHandle, null).get();
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(6, null, linkageError);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * Cells 7 and 8.
	 */
	private static void callOnAnimationRepeat(AnimatorListenerAdapter instance, Animator animator) {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationRepeat", adapterAnimatorType(), onAnimationRepeatHandle(), 0), null);
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(7, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) linkage.get();
			callSite.getTarget().invokeExact(instance, animator);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle onAnimationRepeatHandle() {
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null) {
			try {
				MethodHandle methodHandle = MethodHandles.lookup().findSpecial(AnimatorListenerAdapter.class, "$$robo$$android_animation_AnimatorListenerAdapter$onAnimationRepeat", animatorType(), AnimatorListenerAdapter.class);
				return (MethodHandle) Linkage.keep(8, methodHandle, null).get();
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linkage = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(8, null, linkageError);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * Cells 9 and 10.
	 */
	private static void callOnAnimationStart(AnimatorListenerAdapter instance, Animator animator) {
		Linkage linkage = Linkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationStart", adapterAnimatorType(), onAnimationStartHandle(), 0), null);
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(9, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) linkage.get();
			callSite.getTarget().invokeExact(instance, animator);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle onAnimationStartHandle() {
		Linkage linkage = Linkage.cells.get(10);
		if (linkage == null) {
			try {
				MethodHandle methodHandle = MethodHandles.lookup().findSpecial(AnimatorListenerAdapter.class, "$$robo$$android_animation_AnimatorListenerAdapter$onAnimationStart", animatorType(), AnimatorListenerAdapter.class);
				return (MethodHandle) Linkage.keep(10, methodHandle, null).get();
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linkage = Linkage.keep(10, null, Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(10, null, linkageError);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * Cells 11 and 12.
	 */
	private static void callOnAnimationPause(AnimatorListenerAdapter instance, Animator animator) {
		Linkage linkage = Linkage.cells.get(11);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationPause", adapterAnimatorType(), onAnimationPauseHandle(), 0), null);
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(11, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) linkage.get();
			callSite.getTarget().invokeExact(instance, animator);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle onAnimationPauseHandle() {
		Linkage linkage = Linkage.cells.get(12);
		if (linkage == null) {
			try {
				MethodHandle methodHandle = MethodHandles.lookup().findSpecial(AnimatorListenerAdapter.class, "$$robo$$android_animation_AnimatorListenerAdapter$onAnimationPause", animatorType(), AnimatorListenerAdapter.class);
				return (MethodHandle) Linkage.keep(12, methodHandle, null).get();
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linkage = Linkage.keep(12, null, Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(12, null, linkageError);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * Cells 13 and 14.
	 */
	private static void callOnAnimationResume(AnimatorListenerAdapter instance, Animator animator) {
		Linkage linkage = Linkage.cells.get(13);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationResume", adapterAnimatorType(), onAnimationResumeHandle(), 0), null);
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(13, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) linkage.get();
			callSite.getTarget().invokeExact(instance, animator);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle onAnimationResumeHandle() {
		Linkage linkage = Linkage.cells.get(14);
		if (linkage == null) {
			try {
				MethodHandle methodHandle = MethodHandles.lookup().findSpecial(AnimatorListenerAdapter.class, "$$robo$$android_animation_AnimatorListenerAdapter$onAnimationResume", animatorType(), AnimatorListenerAdapter.class);
				return (MethodHandle) Linkage.keep(14, methodHandle, null).get();
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linkage = Linkage.keep(14, null, Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(14, null, linkageError);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * Unlike the callbacks, this links through bootstrapInit with only lookup, name and type, and
	 * its target returns the value stored in __robo_data__.
	 */
	private static Object initializing(AnimatorListenerAdapter instance) {
		Linkage linkage = Linkage.cells.get(15);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(15, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", adapterObjectType()), null);
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(15, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) linkage.get();
			// The (Object) cast fixes the invokeExact return type to Object, so the call type is
			// (AnimatorListenerAdapter)Object, matching adapterObjectType().
			return (Object) callSite.getTarget().invokeExact(instance);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle bootstrapInitHandle() {
		Linkage linkage = Linkage.cells.get(16);
		if (linkage == null) {
			try {
				MethodHandle methodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
				return (MethodHandle) Linkage.keep(16, methodHandle, null).get();
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linkage = Linkage.keep(16, null, Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(16, null, linkageError);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapInitType() {
		// Three parameters, matching the three arguments initializing passes to site().
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType adapterObjectType() {
		return MethodType.methodType(Object.class, AnimatorListenerAdapter.class);
	}

	/**
	 * Each cell holds either a resolved value or the LinkageError from resolving it; cells start
	 * null, and once set, no shown code replaces them.
	 */
	private static final class Linkage {
		/**
		 * Indexed 0 to 16 by the call*, *Handle and initializing methods above.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(17);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs only into an empty cell, and reading the cell back returns
		 * whichever Linkage won. For example, if threads A and B both link cell 3 and A stores
		 * first, B's keep returns A's Linkage and B's own value is dropped.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		Object get() {
			// A cached failure is rethrown as the same LinkageError object on each call.
			if (error != null) {
				throw error;
			}
			return value;
		}

		/** Runs the bootstrap method and checks that it returned a call site of the requested type. */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				// args holds lookup, name, type and any extra arguments; args[2] is the requested
				// MethodType checked below.
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				// After this check, later invokeExact calls made with the requested type cannot
				// fail on a type mismatch.
				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error error) {
				// Errors pass through unwrapped; the ClassCastException and
				// WrongMethodTypeException thrown above are not Errors, so the clause below wraps
				// them in BootstrapMethodError.
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/** Runs a constant bootstrap method and converts its result to the requested type. */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Object instance = bootstrap.invokeWithArguments(args);
				return MethodHandles.identity((Class<?>) args[2]).invoke(instance);
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// A LinkageError cause is returned as it is rather than wrapped.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			// This is the default for exception types not matched below; at most one of the
			// following checks matches, since those three exception classes are siblings.
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			// For example, a NoSuchMethodException with no cause, thrown by findSpecial, yields a
			// NoSuchMethodError with the same message whose cause is that exception.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		/**
		 * The cast to T is erased and unchecked, so the throwable, checked or not, leaves this
		 * method unchanged. The RuntimeException return type only lets callers write throw
		 * pass(t); nothing is ever returned.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
