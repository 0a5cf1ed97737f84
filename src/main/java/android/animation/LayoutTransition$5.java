/*
 * An animator listener that, when an animation ends, removes the child from the transition's
 * disappearing animations. It then restores the child's alpha to the value saved before the
 * animation and tells a copy of the transition's listeners that a DISAPPEARING transition has
 * ended. The constructor body and onAnimationEnd do not run their code directly: each call goes
 * through a call site bootstrapped by Robolectric's InvokeDynamicSupport, which is handed a handle
 * to the matching private $$robo$$ method. Call sites, bootstrap handles and target handles are
 * linked lazily on first use and cached in Linkage cells 0 to 6, which all instances share.
 */
package android.animation;

import android.view.View;
import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public
 class LayoutTransition$5 extends AnimatorListenerAdapter  implements ShadowedObject {
	/**
	 * Per-instance data returned by the "initializing" call site. It is transient, so Java
	 * serialization skips it, and $$robo$init sets it once.
	 */
	public transient Object
             __robo_data__
	;

	/**
	 * The body is empty because the constructor has already assigned all four fields before this
	 * runs through the constructor call site.
	 */
	private  void $$robo$$android_animation_LayoutTransition_5$__constructor__(LayoutTransition layoutTransition, View child, float preAnimAlpha, ViewGroup parent) {

        }
	/**
	 * This is the private target that onAnimationEndHandle passes to the bootstrap. The animator
	 * argument is not read.
	 */
	private final  void $$robo$$android_animation_LayoutTransition_5$onAnimationEnd(Animator animator) {
            
            // Drops this child's entry so the transition no longer tracks an animation for it as
            // disappearing.
            layoutTransition.currentDisappearingAnimations.remove(child);
            // Puts back the alpha captured at construction. For example, a view that was at 1.0
            // before fading to 0 becomes fully opaque again.
            child.setAlpha(this.preAnimAlpha);
            if (layoutTransition.hasListeners()) {
                // Iterates over a clone so a listener that adds or removes listeners inside
                // endTransition cannot disturb this loop. The cast is needed because clone returns
                // Object.
                for (LayoutTransition.TransitionListener listener : (ArrayList<LayoutTransition.TransitionListener>) layoutTransition.mListeners.clone())

                    listener.endTransition(layoutTransition, parent, child, LayoutTransition.DISAPPEARING);
            }
        }
	private  void __constructor__(LayoutTransition transition, View view, float alpha, ViewGroup group) {
		$$robo$$android_animation_LayoutTransition_5$__constructor__(transition,view,alpha,group);
	}
	 /**
	  * The fields are assigned before $$robo$init and the constructor call site, so both receive
	  * an object whose state is already complete.
	  */
	 LayoutTransition$5(final LayoutTransition transition, final View view, final float alpha, final ViewGroup group) {
		super();
		this.layoutTransition = transition;
		this.child = view;
		this.preAnimAlpha = alpha;
		this.parent = group;
		$$robo$init();
		invokeConstructor(this, transition, view, alpha, group);
	}
	/**
	 * Delegates to invokeOnAnimationEnd, so the behaviour is whatever target the call site
	 * resolves to.
	 */
	@Override public void onAnimationEnd(Animator animator){
		invokeOnAnimationEnd(this, animator);
	}

	 /**
	  * This no-argument form leaves all four fields null or 0f and skips the constructor call
	  * site, running only $$robo$init.
	  */
	 public LayoutTransition$5() {
		super();
		$$robo$init();
	}
    LayoutTransition layoutTransition;
    View child;
    float preAnimAlpha;
    ViewGroup parent;
	/**
	 * The null check keeps initialize from replacing data that has already been set on this
	 * instance.
	 */
	@Override protected  void $$robo$init() {
		 if(__robo_data__ == null) {
			__robo_data__ = initialize(this);
		}
	}
	@Override public  Object $$robo$getData(){
		return __robo_data__;

        } private static void invokeConstructor(final LayoutTransition$5 self, final LayoutTransition transition, final View view, final float alpha, final ViewGroup group) {
		// Cell 0 caches the constructor call site. The first caller bootstraps it, and keep stores
		// only the first result, so threads that race still share one Linkage.
		Linkage linked0;
		if ((linked0 = Linkage.cells.get(0))==null) {
			try {
				linked0 = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),null);
			} catch(LinkageError e) {
				// A link failure is cached as well, so every later construction rethrows the same
				// error and no retry is made.
				linked0 = Linkage.keep(0, null, e);
			}
		}
		// invokeExact needs exactly the shape given by constructorType. pass rethrows any
		// Throwable unchanged, including checked ones, without wrapping it.
		try {
			((CallSite)linked0.get()).getTarget().invokeExact(self, transition, view, alpha, group);
		} catch(Throwable $shadowed$thrown) {
			throw Linkage.<RuntimeException>pass($shadowed$thrown);
		}
	}
	/**
	 * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap. A reflective failure is turned
	 * into the matching LinkageError by failure.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked1;
		if ((linked1 = Linkage.cells.get(1))==null) {
			try {
				linked1 = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch(java.lang.ReflectiveOperationException $ex) {
				linked1 = Linkage.keep(1, null, Linkage.failure($ex));
			} catch(LinkageError e) {
				linked1 = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle)linked1.get();
	}
	private static MethodType bootstrapType() {
		// The parameters are lookup, name, type, target handle and an int, which matches the
		// arguments that invokeConstructor and invokeOnAnimationEnd pass to site, ending with 0.
		return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
	}
	private static MethodType constructorType() {
		// The receiver comes first because the call site takes self as an explicit argument.
		return MethodType.methodType(void.class, new Class<?>[]{LayoutTransition$5.class, LayoutTransition.class, View.class, float.class, ViewGroup.class});
	}
	private static MethodHandle constructorHandle() {
		Linkage linked2;
		if ((linked2 = Linkage.cells.get(2))==null) {
			try {
				// findSpecial, with this class as the special caller, binds the private method
				// without virtual dispatch. The handle it returns takes the receiver first, so it
				// matches constructorType.
				linked2 = Linkage.keep(2, MethodHandles.lookup().findSpecial(LayoutTransition$5.class, "$$robo$$android_animation_LayoutTransition_5$__constructor__", constructorImplType(),LayoutTransition$5.class), null);
			} catch(java.lang.ReflectiveOperationException $ex) {
				linked2 = Linkage.keep(2, null, Linkage.failure($ex));
			} catch(LinkageError e) {
				linked2 = Linkage.keep(2, null, e);
			}
		}
		return (MethodHandle)linked2.get();
	}
	private static MethodType constructorImplType() {
		// The receiver is left out here because findSpecial adds it in front.
		return MethodType.methodType(void.class, new Class<?>[]{LayoutTransition.class, View.class, float.class, ViewGroup.class});
	}
	/**
	 * Follows the same lazy pattern as invokeConstructor, using cell 3 for the call site and cell
	 * 4 for the target handle.
	 */
	private static void invokeOnAnimationEnd(final LayoutTransition$5 self, final Animator animator) {
		Linkage linked3;
		if ((linked3 = Linkage.cells.get(3))==null) {
			try {
				linked3 = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", onAnimationEndType(), onAnimationEndHandle(), 0),null);
			} catch(LinkageError e) {
				linked3 = Linkage.keep(3, null, e);
			}
		}
		try {
			((CallSite)linked3.get()).getTarget().invokeExact(self, animator);
		} catch(Throwable $shadowed$thrown) {
			throw Linkage.<RuntimeException>pass($shadowed$thrown);
		}
	}
	private static MethodType onAnimationEndType() {
		return MethodType.methodType(void.class, new Class<?>[]{LayoutTransition$5.class, Animator.class});
	}
	private static MethodHandle onAnimationEndHandle() {
		Linkage linked4;
		if ((linked4 = Linkage.cells.get(4))==null) {
			try {
				linked4 = Linkage.keep(4, MethodHandles.lookup().findSpecial(LayoutTransition$5.class, "$$robo$$android_animation_LayoutTransition_5$onAnimationEnd", onAnimationEndImplType(),LayoutTransition$5.class), null);
			} catch(java.lang.ReflectiveOperationException $ex) {
				linked4 = Linkage.keep(4, null, Linkage.failure($ex));
			} catch(LinkageError e) {
				linked4 = Linkage.keep(4, null, e);
			}
		}
		return (MethodHandle)linked4.get();
	}
	private static MethodType onAnimationEndImplType() {
		return MethodType.methodType(void.class, new Class<?>[]{Animator.class});
	}
	/**
	 * Cell 5 caches the "initializing" call site. Its bootstrap, bootstrapInit, takes only lookup,
	 * name and type, with no target handle.
	 */
	private static Object initialize(final LayoutTransition$5 self) {
		Linkage linked5;
		if ((linked5 = Linkage.cells.get(5))==null) {
			try {
				linked5 = Linkage.keep(5, Linkage.site(initializeBootstrapHandle(), MethodHandles.lookup(), "initializing", initializeType()),null);
			} catch(LinkageError e) {
				linked5 = Linkage.keep(5, null, e);
			}
		}
		// The (Object) cast makes the call's return type match initializeType exactly, which
		// invokeExact requires.
		try {
			return (Object)((CallSite)linked5.get()).getTarget().invokeExact(self);
		} catch(Throwable $shadowed$thrown) {
			throw Linkage.<RuntimeException>pass($shadowed$thrown);
		}
	}
	private static MethodHandle initializeBootstrapHandle() {
		Linkage linked6;
		if ((linked6 = Linkage.cells.get(6))==null) {
			try {
				linked6 = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializeBootstrapType()), null);
			} catch(java.lang.ReflectiveOperationException $ex) {
				linked6 = Linkage.keep(6, null, Linkage.failure($ex));
			} catch(LinkageError e) {
				linked6 = Linkage.keep(6, null, e);
			}
		}
		return (MethodHandle)linked6.get();
	}
	private static MethodType initializeBootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
	}
	private static MethodType initializeType() {
		return MethodType.methodType(Object.class, new Class<?>[]{LayoutTransition$5.class});
	}
	// Lazily linked call sites and handles, each kept once in its own cell together with any linkage failure.
	private static final class Linkage {
		/**
		 * There are seven cells, indices 0 to 6, and each one belongs to exactly one of the
		 * methods above.
		 */
		final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
		final Object value;
		final LinkageError error;
		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
		/**
		 * compareAndSet writes only into an empty cell. Reading the cell back returns whichever
		 * Linkage won, which may be another thread's value or error.
		 */
		static Linkage keep(final int cell, final Object value, final LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
		/**
		 * A stored error is rethrown on every call, so a failed link stays failed for the lifetime
		 * of the class.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		/**
		 * arguments[2] is the expected MethodType. The call site's target must equal it, otherwise
		 * WrongMethodTypeException is raised and then wrapped. Errors propagate as they are, and
		 * other throwables become BootstrapMethodError.
		 */
		static Object site(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments) {
			try {
				final Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite)site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments) {
			try {
				// The bootstrap must take at least two parameters, the first being Lookup. Its
				// result is passed through an identity handle of the class in arguments[2], so a
				// value of the wrong type fails there.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * A cause that is already a LinkageError is returned as it is. Otherwise
		 * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
		 * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else, such as
		 * ClassNotFoundException, to IncompatibleClassChangeError.
		 */
		static LinkageError failure(final ReflectiveOperationException t) {
			final Throwable cause = t.getCause();
			if (cause instanceof LinkageError) {
				return (LinkageError)cause;
			}
			final LinkageError fallback = new IncompatibleClassChangeError(t.getMessage()), accessError = (t instanceof IllegalAccessException) ? new IllegalAccessError(t.getMessage()) : fallback, methodError = (t instanceof NoSuchMethodException) ? new NoSuchMethodError(t.getMessage()) : accessError, error = (t instanceof NoSuchFieldException) ? new NoSuchFieldError(t.getMessage()) : methodError;
			// The original exception, or its cause, is kept as the cause so the reflective detail
			// is not lost.
			error.initCause((cause == null) ? t : cause);
			return error;
		}
		/**
		 * T is inferred as RuntimeException at each call, so a checked Throwable escapes without a
		 * throws clause. The method never returns normally, and its return type only lets callers
		 * write throw.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T)(Throwable)t;
		}
	}
}
