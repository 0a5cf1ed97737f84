/*
 * Gives a transition a fixed epicenter: onGetEpicenter ignores its argument and returns the Rect
 * stored at construction. The constructor assigns that field, sets up Robolectric data, then
 * forwards to an empty constructor body. onGetEpicenter forwards to a private body method. Both
 * forwardings go through call sites that InvokeDynamicSupport builds on first use and that the
 * nested Linkage caches in seven slots, each holding either the linked object or the failure that
 * blocked it.
 */
package android.app;

import android.graphics.Rect;
import android.transition.Transition;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Epicenter callback that always reports the rectangle it was created with. */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class BackStackRecord$3 extends Transition.EpicenterCallback implements ShadowedObject {
	public transient Object __robo_data__;
	/**
	 * Returned by reference, so later changes to this Rect object show up in every later call. It
	 * stays null if the no-argument constructor was used.
	 */
	Rect epicenter;
	/**
	 * Target of the constructor call site. It is empty because the real constructor has already
	 * set epicenter.
	 */
	private void $$robo$$android_app_BackStackRecord_3$__constructor__(final Rect rect) {
	}
	/**
	 * The transition argument plays no part in the result.
	 */
	private final Rect $$robo$$android_app_BackStackRecord_3$onGetEpicenter(final Transition transition) {
		return this.epicenter;
	}
	private void __constructor__(final Rect rect) {
		this.$$robo$$android_app_BackStackRecord_3$__constructor__(rect);
	}
	/**
	 * epicenter is set before $$robo$init and the call-site dispatch, so code reached through the
	 * site already sees it.
	 */
	BackStackRecord$3(final Rect epicenter) {
		super();
		this.epicenter = epicenter;
		$$robo$init();
		$$robo$span$__constructor__(this, epicenter);
	}
	@Override
	public Rect onGetEpicenter(final Transition transition) {
		// Goes through call-site slot 3, whose target is the private body.
		return $$robo$span$onGetEpicenter(this, transition);
	}
	/**
	 * Only sets up Robolectric data, so epicenter stays null.
	 */
	public BackStackRecord$3() {
		super();
		$$robo$init();
	}
	@Override
	protected void $$robo$init() {
		// Assigns data only while it is still null, so a repeated call keeps the first value.
		if (this.__robo_data__ == null) {
			this.__robo_data__ = $$robo$span$initSite(this);
		}
	}
	@Override
	public Object $$robo$getData() {
		return this.__robo_data__;
	}
	/**
	 * Links slot 0 on first use with the bootstrap handle from slot 1 and the body handle from
	 * slot 2. A LinkageError raised while linking is stored in place of the site and rethrown on
	 * every later call.
	 */
	private static void $$robo$span$__constructor__(final BackStackRecord$3 invokedWith, final Rect rect) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.linkOrThrow(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
			}
			catch (LinkageError linkageError) {
				linked = Linkage.linkOrThrow(0, null, linkageError);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(invokedWith, rect);
		}
		catch (Throwable cause) {
			throw Linkage.pass(cause);
		}
	}
	/**
	 * Slot 1 caches the InvokeDynamicSupport.bootstrap handle, or the LinkageError produced when
	 * the lookup fails.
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
		final Class[] ptypes = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE };
		return MethodType.methodType(CallSite.class, ptypes);
	}
	/**
	 * site compares this with the target type of the call site that bootstrap returns.
	 */
	private static MethodType constructorSiteType() {
		final Class[] ptypes = { BackStackRecord$3.class, Rect.class };
		return MethodType.methodType(Void.TYPE, ptypes);
	}
	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				// findSpecial adds the receiver in front of constructorHandleType's single Rect
				// parameter, giving the same shape as constructorSiteType.
				linked = Linkage.linkOrThrow(2, MethodHandles.lookup().findSpecial(BackStackRecord$3.class, "$$robo$$android_app_BackStackRecord_3$__constructor__", constructorHandleType(), BackStackRecord$3.class), null);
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
		final Class[] ptypes = { Rect.class };
		return MethodType.methodType(Void.TYPE, ptypes);
	}
	/**
	 * Same linking scheme as the constructor path, using slot 3 for the site and slot 4 for the
	 * body handle.
	 */
	private static Rect $$robo$span$onGetEpicenter(final BackStackRecord$3 invokedWith, final Transition transition) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.linkOrThrow(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onGetEpicenter", onGetEpicenterSiteType(), onGetEpicenterHandle(), 0), null);
			}
			catch (LinkageError linkageError) {
				linked = Linkage.linkOrThrow(3, null, linkageError);
			}
		}
		try {
			// The Rect cast is part of the exact call type that invokeExact checks.
			return (Rect)((CallSite)linked.get()).getTarget().invokeExact(invokedWith, transition);
		}
		catch (Throwable cause) {
			throw Linkage.pass(cause);
		}
	}
	private static MethodType onGetEpicenterSiteType() {
		final Class[] ptypes = { BackStackRecord$3.class, Transition.class };
		return MethodType.methodType(Rect.class, ptypes);
	}
	private static MethodHandle onGetEpicenterHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				// Non-virtual handle to the private body. The receiver becomes its first
				// parameter, ahead of Transition.
				linked = Linkage.linkOrThrow(4, MethodHandles.lookup().findSpecial(BackStackRecord$3.class, "$$robo$$android_app_BackStackRecord_3$onGetEpicenter", onGetEpicenterHandleType(), BackStackRecord$3.class), null);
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
	private static MethodType onGetEpicenterHandleType() {
		final Class[] ptypes = { Transition.class };
		return MethodType.methodType(Rect.class, ptypes);
	}
	/**
	 * Slot 5 site comes from bootstrapInit in slot 6, with no body handle or extra arguments.
	 */
	private static Object $$robo$span$initSite(final BackStackRecord$3 invokedWith) {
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
		final Class[] ptypes = { BackStackRecord$3.class };
		return MethodType.methodType(Object.class, ptypes);
	}
	/** Lazily linked call sites and method handles, cached per slot together with any linkage failure. */
	private static final class Linkage
	{
		/**
		 * get returns value only when error is null.
		 */
		final Object value;
		final LinkageError error;
		/**
		 * Slot map: 0 and 2 constructor site and body, 1 bootstrap handle, 3 and 4 onGetEpicenter
		 * site and body, 5 and 6 init site and its bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells;
		
		Linkage(Object value, LinkageError error) {
			super();
			this.value = value;
			this.error = error;
		}
		
		/**
		 * Only an empty slot is filled. A thread that loses a race returns the Linkage another
		 * thread stored, not its own.
		 */
		static Linkage linkOrThrow(int cell, Object value, LinkageError error) {
			Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
			return Linkage.cells.get(cell);
		}
		
		/**
		 * A cached error is thrown again on each call, so a failed slot is never retried.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}
		
		/**
		 * arguments[2] holds the expected MethodType. The bootstrap result must be a CallSite with
		 * exactly that target type. Errors escape unchanged, and other throwables become
		 * BootstrapMethodError.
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
		 * Accepts only a bootstrap whose first parameter is a Lookup and which takes at least two
		 * parameters. Its result is converted to the class in arguments[2] through an identity
		 * handle.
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
		 * Reuses a LinkageError cause when present. Otherwise it maps by type, for example
		 * IllegalAccessException becomes IllegalAccessError. Other exception types become
		 * IncompatibleClassChangeError.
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
			// Attaches the exception itself as cause when it has none, else its cause.
			linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
			return linkageError;
		}
		
		/** Rethrows any throwable without wrapping it. */
		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
			throw (T)thrown;
		}
		
		static {
			// Seven slots, indexed 0 to 6.
			cells = new AtomicReferenceArray<Linkage>(7);
		}
	}
}
