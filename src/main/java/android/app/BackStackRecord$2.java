/*
 * Undoes, on the first pre-draw pass after it is registered, the temporary target and exclusion
 * changes made to a set of transitions. It strips the entering, exiting and shared-element views
 * from their transitions and lifts the exclusions that kept views out of the overall transition.
 * The constructor stores all state in fields, then sets up Robolectric data and forwards to a
 * separate constructor body. onPreDraw likewise forwards to a private body method. Each forwarding
 * goes through a call site built once with InvokeDynamicSupport and cached in Linkage, so a failed
 * link is remembered and rethrown on every later call.
 */
package android.app;

import android.transition.Transition;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Pre-draw listener that removes the temporary transition targets and exclusions once, then unregisters itself. */
public class BackStackRecord$2 implements ViewTreeObserver.OnPreDrawListener, ShadowedObject {
	/**
	 * Per-instance data from the bootstrapInit call site, assigned by $$robo$init only while still
	 * null and handed out by $$robo$getData.
	 */
	public transient Object __robo_data__;
	/**
	 * The listener unregisters itself from this view's ViewTreeObserver, so it must be non-null by
	 * the first pre-draw.
	 */
	ViewGroup sceneRoot;
	/**
	 * Passed to BackStackRecord.removeTargets with sharedElementTransition. exitingViews and
	 * enteringViews pair the same way with exitTransition and enterTransition. Each list is used
	 * only when its transition is non-null.
	 */
	ArrayList sharedElementTargets;
	ArrayList exitingViews;
	ArrayList enteringViews;
	Transition exitTransition;
	Transition enterTransition;
	Transition sharedElementTransition;
	/**
	 * Read with get(i) and cast to View, so every element must be a View. The list itself must be
	 * non-null even when empty, since its size is read unconditionally.
	 */
	ArrayList hiddenViews;
	/**
	 * Must be non-null, because onPreDraw calls excludeTarget on it with no null check.
	 */
	Transition overallTransition;
	BackStackRecord backStackRecord;
	/**
	 * Un-excluded from overallTransition after all the hidden views.
	 */
	View nonExistingView;
	/**
	 * Target of the constructor call site. The body is empty because the real constructor has
	 * already assigned every field before dispatching here.
	 */
	private void $$robo$$android_app_BackStackRecord_2$__constructor__(final BackStackRecord backStackRecord, final ViewGroup sceneRoot, final Transition enterTransition, final ArrayList enteringViews, final Transition exitTransition, final ArrayList exitingViews, final Transition sharedElementTransition, final ArrayList sharedElementTargets, final ArrayList hiddenViews, final Transition overallTransition, final View nonExistingView) {
	}
	/**
	 * Body reached only through $$robo$span$onPreDraw and call-site slot 3.
	 */
	private final boolean $$robo$$android_app_BackStackRecord_2$onPreDraw() {
		// Unregistering first makes the cleanup run on a single pre-draw pass, not on every later
		// frame.
		this.sceneRoot.getViewTreeObserver().removeOnPreDrawListener((ViewTreeObserver.OnPreDrawListener)this);
		// A null transition has nothing to clean, so its view list is skipped and may itself be
		// null.
		if (this.enterTransition != null) {
			BackStackRecord.removeTargets(this.enterTransition, this.enteringViews);
		}
		if (this.exitTransition != null) {
			BackStackRecord.removeTargets(this.exitTransition, this.exitingViews);
		}
		if (this.sharedElementTransition != null) {
			BackStackRecord.removeTargets(this.sharedElementTransition, this.sharedElementTargets);
		}
		// size is read once before the loop. excludeTarget(view, false) drops an exclusion rather
		// than adding one. For example, three hidden views give three calls here, plus one more
		// for nonExistingView.
		for (int size = this.hiddenViews.size(), i = 0; i < size; ++i) {
			this.overallTransition.excludeTarget((View)this.hiddenViews.get(i), false);
		}
		this.overallTransition.excludeTarget(this.nonExistingView, false);
		// Returning true lets the current draw pass go ahead.
		return true;
	}
	/**
	 * Delegates straight to the body method with the same eleven arguments.
	 */
	private void __constructor__(final BackStackRecord backStackRecord, final ViewGroup sceneRoot, final Transition enterTransition, final ArrayList enteringViews, final Transition exitTransition, final ArrayList exitingViews, final Transition sharedElementTransition, final ArrayList sharedElementTargets, final ArrayList hiddenViews, final Transition overallTransition, final View nonExistingView) {
		$$robo$$android_app_BackStackRecord_2$__constructor__(backStackRecord, sceneRoot, enterTransition, enteringViews, exitTransition, exitingViews, sharedElementTransition, sharedElementTargets, hiddenViews, overallTransition, nonExistingView);
	}
	/**
	 * Every field is assigned before $$robo$init and the call-site dispatch, so code reached
	 * through the site sees a fully populated object.
	 */
	BackStackRecord$2(final BackStackRecord backStackRecord, final ViewGroup sceneRoot, final Transition enterTransition, final ArrayList enteringViews, final Transition exitTransition, final ArrayList exitingViews, final Transition sharedElementTransition, final ArrayList sharedElementTargets, final ArrayList hiddenViews, final Transition overallTransition, final View nonExistingView) {
		super();
		this.backStackRecord = backStackRecord;
		this.sceneRoot = sceneRoot;
		this.sharedElementTargets = sharedElementTargets;
		this.exitingViews = exitingViews;
		this.enteringViews = enteringViews;
		this.exitTransition = exitTransition;
		this.enterTransition = enterTransition;
		this.sharedElementTransition = sharedElementTransition;
		this.hiddenViews = hiddenViews;
		this.overallTransition = overallTransition;
		this.nonExistingView = nonExistingView;
		$$robo$init();
		$$robo$span$__constructor__(this, backStackRecord, sceneRoot, enterTransition, enteringViews, exitTransition, exitingViews, sharedElementTransition, sharedElementTargets, hiddenViews, overallTransition, nonExistingView);
	}
	@Override
	public boolean onPreDraw() {
		// Dispatches through the cached call site rather than calling the body directly.
		return $$robo$span$onPreDraw(this);
	}
	/**
	 * Only sets up Robolectric data. All transition state stays null.
	 */
	public BackStackRecord$2() {
		super();
		$$robo$init();
	}
	/**
	 * The null check stops a second call from replacing data that is already set.
	 */
	protected void $$robo$init() {
		if (this.__robo_data__ == null) {
			this.__robo_data__ = $$robo$span$initSite(this);
		}
	}
	public Object $$robo$getData() {
		return this.__robo_data__;
	}
	/**
	 * Links slot 0 on first use. The bootstrap handle from slot 1 receives a lookup, the name, the
	 * expected site type, the body handle from slot 2 and a trailing 0. If linking throws a
	 * LinkageError, that error is stored in the slot instead, so later calls rethrow it without
	 * retrying.
	 */
	private static void $$robo$span$__constructor__(final BackStackRecord$2 invokedWith, final BackStackRecord backStackRecord, final ViewGroup sceneRoot, final Transition enterTransition, final ArrayList enteringViews, final Transition exitTransition, final ArrayList exitingViews, final Transition sharedElementTransition, final ArrayList sharedElementTargets, final ArrayList hiddenViews, final Transition overallTransition, final View nonExistingView) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.linkOrThrow(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
			}
			catch (LinkageError linkageError) {
				linked = Linkage.linkOrThrow(0, null, linkageError);
			}
		}
		// invokeExact needs the static argument types to match constructorSiteType exactly, which
		// is why every parameter is declared with those precise types.
		try {
			((CallSite)linked.get()).getTarget().invokeExact(invokedWith, backStackRecord, sceneRoot, enterTransition, enteringViews, exitTransition, exitingViews, sharedElementTransition, sharedElementTargets, hiddenViews, overallTransition, nonExistingView);
		}
		catch (Throwable cause) {
			// Whatever the target throws, checked or not, reaches the caller unwrapped.
			throw Linkage.pass(cause);
		}
	}
	/**
	 * Slot 1 caches the static InvokeDynamicSupport.bootstrap handle. A reflective lookup failure
	 * is turned into a LinkageError by failure and cached the same way.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.linkOrThrow(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			}
			catch (ReflectiveOperationException ex) {
				linked = Linkage.linkOrThrow(1, null, Linkage.failure(ex));
			}
			catch (LinkageError linkageError) {
				linked = Linkage.linkOrThrow(1, null, linkageError);
			}
		}
		return (MethodHandle)linked.get();
	}
	private static MethodType bootstrapType() {
		// Must match bootstrap's declared signature exactly, or findStatic fails and the slot
		// caches the resulting error.
		final Class[] ptypes = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE };
		return MethodType.methodType(CallSite.class, ptypes);
	}
	private static MethodType constructorSiteType() {
		// Receiver first, then the eleven constructor arguments. site compares the new call site's
		// target type against this.
		final Class[] ptypes = { BackStackRecord$2.class, BackStackRecord.class, ViewGroup.class, Transition.class, ArrayList.class, Transition.class, ArrayList.class, Transition.class, ArrayList.class, ArrayList.class, Transition.class, View.class };
		return MethodType.methodType(Void.TYPE, ptypes);
	}
	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				// findSpecial with this class as the caller yields a non-virtual handle to the
				// private body. It adds the receiver as a leading parameter to
				// constructorHandleType, matching constructorSiteType.
				linked = Linkage.linkOrThrow(2, MethodHandles.lookup().findSpecial(BackStackRecord$2.class, "$$robo$$android_app_BackStackRecord_2$__constructor__", constructorHandleType(), BackStackRecord$2.class), null);
			}
			catch (ReflectiveOperationException ex) {
				linked = Linkage.linkOrThrow(2, null, Linkage.failure(ex));
			}
			catch (LinkageError linkageError) {
				linked = Linkage.linkOrThrow(2, null, linkageError);
			}
		}
		return (MethodHandle)linked.get();
	}
	private static MethodType constructorHandleType() {
		final Class[] ptypes = { BackStackRecord.class, ViewGroup.class, Transition.class, ArrayList.class, Transition.class, ArrayList.class, Transition.class, ArrayList.class, ArrayList.class, Transition.class, View.class };
		return MethodType.methodType(Void.TYPE, ptypes);
	}
	/**
	 * Same scheme as the constructor path, with slot 3 for the site and slot 4 for the body
	 * handle.
	 */
	private static boolean $$robo$span$onPreDraw(final BackStackRecord$2 invokedWith) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.linkOrThrow(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPreDraw", onPreDrawSiteType(), onPreDrawHandle(), 0), null);
			}
			catch (LinkageError linkageError) {
				linked = Linkage.linkOrThrow(3, null, linkageError);
			}
		}
		try {
			// The boolean cast is part of the exact call type (BackStackRecord$2)boolean that
			// invokeExact checks.
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(invokedWith);
		}
		catch (Throwable cause) {
			throw Linkage.pass(cause);
		}
	}
	private static MethodType onPreDrawSiteType() {
		final Class[] ptypes = { BackStackRecord$2.class };
		return MethodType.methodType(Boolean.TYPE, ptypes);
	}
	private static MethodHandle onPreDrawHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.linkOrThrow(4, MethodHandles.lookup().findSpecial(BackStackRecord$2.class, "$$robo$$android_app_BackStackRecord_2$onPreDraw", onPreDrawHandleType(), BackStackRecord$2.class), null);
			}
			catch (ReflectiveOperationException ex) {
				linked = Linkage.linkOrThrow(4, null, Linkage.failure(ex));
			}
			catch (LinkageError linkageError) {
				linked = Linkage.linkOrThrow(4, null, linkageError);
			}
		}
		return (MethodHandle)linked.get();
	}
	private static MethodType onPreDrawHandleType() {
		final Class[] ptypes = {};
		return MethodType.methodType(Boolean.TYPE, ptypes);
	}
	/**
	 * Slot 5 holds a site built by bootstrapInit from slot 6. It is given only the lookup, the
	 * name and the site type, with no body handle.
	 */
	private static Object $$robo$span$initSite(final BackStackRecord$2 invokedWith) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.linkOrThrow(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
			}
			catch (LinkageError linkageError) {
				linked = Linkage.linkOrThrow(5, null, linkageError);
			}
		}
		try {
			return (Object)((CallSite)linked.get()).getTarget().invokeExact(invokedWith);
		}
		catch (Throwable cause) {
			throw Linkage.pass(cause);
		}
	}
	private static MethodHandle initHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.linkOrThrow(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initHandleType()), null);
			}
			catch (ReflectiveOperationException ex) {
				linked = Linkage.linkOrThrow(6, null, Linkage.failure(ex));
			}
			catch (LinkageError linkageError) {
				linked = Linkage.linkOrThrow(6, null, linkageError);
			}
		}
		return (MethodHandle)linked.get();
	}
	private static MethodType initHandleType() {
		final Class[] ptypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, ptypes);
	}
	private static MethodType initSiteType() {
		final Class[] ptypes = { BackStackRecord$2.class };
		return MethodType.methodType(Object.class, ptypes);
	}
	/** Lazily linked call sites and method handles, cached per slot together with any linkage failure. */
	private static final class Linkage
	{
		/**
		 * get returns this only when error is null, so a slot holds either a usable value or a
		 * failure.
		 */
		final Object value;
		final LinkageError error;
		/**
		 * Seven slots: 0 and 2 are the constructor site and body handle, 1 is the bootstrap
		 * handle, 3 and 4 the onPreDraw site and body handle, 5 and 6 the init site and its
		 * bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells;
		
		Linkage(Object value, LinkageError error) {
			super();
			this.value = value;
			this.error = error;
		}
		
		/**
		 * compareAndSet fills only an empty slot. If two threads link the same slot, the first
		 * stored result wins and both return it, so the Linkage returned may not be the one just
		 * built.
		 */
		static Linkage linkOrThrow(int cell, Object value, LinkageError error) {
			Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
			return Linkage.cells.get(cell);
		}
		
		/**
		 * A cached failure is thrown on every call, so a slot that failed once never relinks.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}
		
		/**
		 * arguments[2] is the expected MethodType. A result that is not a CallSite, or whose
		 * target type differs from it, is rejected. Errors pass through as they are, and any other
		 * throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrap, final Object... arguments) {
			try {
				final Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		
		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first. Its result is
		 * passed through an identity handle for the class in arguments[2], which converts it to
		 * that type or fails.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		
		/**
		 * An existing LinkageError cause is returned as is. Otherwise the error type is chosen by
		 * exception type, for example NoSuchMethodException becomes NoSuchMethodError with the
		 * same message. Types not listed become IncompatibleClassChangeError.
		 */
		static LinkageError failure(final ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError)ex.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				linkageError = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				linkageError = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				linkageError = new NoSuchFieldError(ex.getMessage());
			}
			// The cause is the exception itself when it has none, else that exception's own cause.
			linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
			return linkageError;
		}
		
		/** Rethrows any throwable without wrapping it. */
		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
			throw (T)thrown;
		}
		
		static {
			// The size must cover the highest slot index used, which is 6.
			cells = new AtomicReferenceArray<Linkage>(7);
		}
	}
}
