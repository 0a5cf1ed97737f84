/*
 * Routes ActivityThread's ComponentCallbacks2 callbacks and this object's construction through
 * cached call sites built by InvokeDynamicSupport, instead of calling the bodies directly. Each
 * public entry point passes its receiver and arguments to a static link method. On first use, that
 * method runs a bootstrap handle to get a CallSite, stores it in one slot of the static
 * Linkage.cells array, and then invokes the site's target. The bootstrap is given a findSpecial
 * handle to the matching private $$robo$$ body. Slots are shared by every instance and written at
 * most once, so a failed link is remembered and rethrown on later calls. Per-instance data comes
 * from a separate initializing site and is in __robo_data__ before the constructor's own site
 * runs.
 */
package android.app;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActivityThread$3 implements ComponentCallbacks2, ShadowedObject {
	/**
	 * Per-instance object returned by the initializing call site. It is null until $$robo$init
	 * runs, and transient so Java serialization leaves it out.
	 */
	public transient Object __robo_data__;
	/*synthetic*/ ActivityThread activityThread;
	private void $$robo$$android_app_ActivityThread_3$__constructor__(ActivityThread thread) {
	}
	private void __constructor__(ActivityThread thread) {
		$$robo$$android_app_ActivityThread_3$__constructor__(thread);
	}
	/**
	 * Order matters: the owner is stored first, then __robo_data__ is filled, and only then is the
	 * constructor call site invoked with the same argument.
	 */
	ActivityThread$3(ActivityThread thread) {
		activityThread = thread;
		$$robo$init();
		linkConstructor(this, thread);
	}
	/**
	 * Only sets up __robo_data__ and leaves activityThread null. The configuration body
	 * dereferences that field, so that path needs an instance built by the other constructor.
	 */
	public ActivityThread$3() {
		$$robo$init();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		linkOnConfigurationChanged(this, newConfig);
	}
	private final void $$robo$$android_app_ActivityThread_3$onConfigurationChanged(Configuration newConfig) {
		// Holding the resources manager's lock makes applying the configuration and reading or
		// replacing mPendingConfiguration one step, relative to other code that locks the same
		// object.
		synchronized(activityThread.mResourcesManager) {
			// Nothing is queued unless applyConfigurationToResourcesLocked returns true.
			if(activityThread.mResourcesManager.applyConfigurationToResourcesLocked(newConfig, null)) {
				// Posts only when nothing is pending or the pending configuration reports
				// newConfig as a newer sequence. For example, with mPendingConfiguration null, the
				// new value is stored and CONFIGURATION_CHANGED is sent. With a pending one for
				// which isOtherSeqNewer returns false, nothing is stored or sent, so an older or
				// equal update never replaces the queued one.
				if(((activityThread.mPendingConfiguration)==(null)) || ((activityThread.mPendingConfiguration).isOtherSeqNewer(newConfig))) {
					(activityThread.mPendingConfiguration) = newConfig;
					(activityThread).sendMessage(ActivityThread.H.CONFIGURATION_CHANGED, newConfig);
				}
			}
		}
	}
	@Override
	public void onLowMemory() {
		linkOnLowMemory(this);
	}
	private final void $$robo$$android_app_ActivityThread_3$onLowMemory() {
	}
	@Override
	public void onTrimMemory(int level) {
		linkOnTrimMemory(this, level);
	}
	private final void $$robo$$android_app_ActivityThread_3$onTrimMemory(int level) {
	}
	/**
	 * Both constructors call this. The null check keeps existing data rather than invoking the
	 * initializing site a second time.
	 */
	protected void $$robo$init() {
		if(__robo_data__ == (null)) {
			__robo_data__ = linkInitializing(this);
		}
	}
	public Object $$robo$getData() {
		return __robo_data__;
	}
	/**
	 * Slot 0 caches the constructor's call site. When the slot is empty, the site is built and
	 * stored with keep; a LinkageError from building is stored in its place, so later calls
	 * rethrow that error instead of retrying.
	 */
	private static void linkConstructor(ActivityThread$3 receiver, ActivityThread thread) {
		Linkage cell = ActivityThread$3.Linkage.cells.get(0);
		if(cell == (null)) {
			try {
				// Bootstrap arguments in order: lookup, name, the site type (args[2], which site
				// compares with the returned target's type), the private implementation handle,
				// and the int 0.
				cell = ActivityThread$3.Linkage.keep(0, ActivityThread$3.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (null));
			}
			catch(LinkageError e) {
				cell = ActivityThread$3.Linkage.keep(0, (null), e);
			}
		}
		// invokeExact needs the call's static types to be exactly (ActivityThread$3,
		// ActivityThread)void, as in constructorType. Any difference throws
		// WrongMethodTypeException, which pass rethrows unchanged like any other Throwable.
		try {
			((CallSite)cell.get()).getTarget().invokeExact(receiver, thread);
			return;
		}
		catch(Throwable t) {
			throw ActivityThread$3.Linkage.<RuntimeException>pass(t);
		}
	}
	/**
	 * Slot 1 holds the bootstrap handle used by all four member sites. A
	 * ReflectiveOperationException from the lookup is mapped to a LinkageError by failure and
	 * cached like any other linkage error.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage cell = ActivityThread$3.Linkage.cells.get(1);
		if(cell == (null)) {
			try {
				cell = ActivityThread$3.Linkage.keep(1, bootstrapHandleValue(), (null));
			}
			catch(ReflectiveOperationException e) {
				cell = ActivityThread$3.Linkage.keep(1, (null), ActivityThread$3.Linkage.failure(e));
			}
			catch(LinkageError e) {
				cell = ActivityThread$3.Linkage.keep(1, (null), e);
			}
		}
		return (MethodHandle)(cell.get());
	}
	private static MethodHandle bootstrapHandleValue() throws ReflectiveOperationException {
		// Resolves InvokeDynamicSupport.bootstrap as a static method typed (Lookup, String,
		// MethodType, MethodHandle, int)CallSite; any other signature there makes findStatic fail.
		MethodHandle bootstrap = (MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()));
		return bootstrap;
	}
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	private static MethodType constructorType() {
		Class<?>[] parameters = {ActivityThread$3.class, ActivityThread.class};
		return MethodType.methodType(void.class, parameters);
	}
	private static MethodHandle constructorHandle() {
		Linkage cell = ActivityThread$3.Linkage.cells.get(2);
		if(cell == (null)) {
			try {
				cell = ActivityThread$3.Linkage.keep(2, constructorHandleValue(), (null));
			}
			catch(ReflectiveOperationException e) {
				cell = ActivityThread$3.Linkage.keep(2, (null), ActivityThread$3.Linkage.failure(e));
			}
			catch(LinkageError e) {
				cell = ActivityThread$3.Linkage.keep(2, (null), e);
			}
		}
		return (MethodHandle)(cell.get());
	}
	private static MethodHandle constructorHandleValue() throws ReflectiveOperationException {
		// findSpecial, with this class as the special caller, binds the private body without
		// virtual dispatch and prepends the receiver. That gives (ActivityThread$3,
		// ActivityThread)void, equal to constructorType.
		MethodHandle low = (MethodHandles.lookup().findSpecial(ActivityThread$3.class, "$$robo$$android_app_ActivityThread_3$__constructor__", constructorImplType(), ActivityThread$3.class));
		return low;
	}
	private static MethodType constructorImplType() {
		Class<?>[] parameters = {ActivityThread.class};
		return MethodType.methodType(void.class, parameters);
	}
	/**
	 * Same caching as linkConstructor, using slot 3 for the site and slot 4 for the implementation
	 * handle. The site type is (ActivityThread$3, Configuration)void.
	 */
	private static void linkOnConfigurationChanged(ActivityThread$3 receiver, Configuration newConfig) {
		Linkage cell = ActivityThread$3.Linkage.cells.get(3);
		if(cell == (null)) {
			try {
				cell = ActivityThread$3.Linkage.keep(3, ActivityThread$3.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onConfigurationChanged", onConfigurationChangedType(), onConfigurationChangedHandle(), 0), (null));
			}
			catch(LinkageError e) {
				cell = ActivityThread$3.Linkage.keep(3, (null), e);
			}
		}
		try {
			((CallSite)cell.get()).getTarget().invokeExact(receiver, newConfig);
			return;
		}
		catch(Throwable t) {
			throw ActivityThread$3.Linkage.<RuntimeException>pass(t);
		}
	}
	private static MethodType onConfigurationChangedType() {
		Class<?>[] parameters = {ActivityThread$3.class, Configuration.class};
		return MethodType.methodType(void.class, parameters);
	}
	private static MethodHandle onConfigurationChangedHandle() {
		Linkage cell = ActivityThread$3.Linkage.cells.get(4);
		if(cell == (null)) {
			try {
				cell = ActivityThread$3.Linkage.keep(4, onConfigurationChangedHandleValue(), (null));
			}
			catch(ReflectiveOperationException e) {
				cell = ActivityThread$3.Linkage.keep(4, (null), ActivityThread$3.Linkage.failure(e));
			}
			catch(LinkageError e) {
				cell = ActivityThread$3.Linkage.keep(4, (null), e);
			}
		}
		return (MethodHandle)(cell.get());
	}
	private static MethodHandle onConfigurationChangedHandleValue() throws ReflectiveOperationException {
		MethodHandle low = (MethodHandles.lookup().findSpecial(ActivityThread$3.class, "$$robo$$android_app_ActivityThread_3$onConfigurationChanged", onConfigurationChangedImplType(), ActivityThread$3.class));
		return low;
	}
	private static MethodType onConfigurationChangedImplType() {
		Class<?>[] parameters = {Configuration.class};
		return MethodType.methodType(void.class, parameters);
	}
	/**
	 * Slots 5 and 6; the site type (ActivityThread$3)void carries only the receiver.
	 */
	private static void linkOnLowMemory(ActivityThread$3 receiver) {
		Linkage cell = ActivityThread$3.Linkage.cells.get(5);
		if(cell == (null)) {
			try {
				cell = ActivityThread$3.Linkage.keep(5, ActivityThread$3.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onLowMemory", onLowMemoryType(), onLowMemoryHandle(), 0), (null));
			}
			catch(LinkageError e) {
				cell = ActivityThread$3.Linkage.keep(5, (null), e);
			}
		}
		try {
			((CallSite)cell.get()).getTarget().invokeExact(receiver);
			return;
		}
		catch(Throwable t) {
			throw ActivityThread$3.Linkage.<RuntimeException>pass(t);
		}
	}
	private static MethodType onLowMemoryType() {
		Class<?>[] parameters = {ActivityThread$3.class};
		return MethodType.methodType(void.class, parameters);
	}
	private static MethodHandle onLowMemoryHandle() {
		Linkage cell = ActivityThread$3.Linkage.cells.get(6);
		if(cell == (null)) {
			try {
				cell = ActivityThread$3.Linkage.keep(6, onLowMemoryHandleValue(), (null));
			}
			catch(ReflectiveOperationException e) {
				cell = ActivityThread$3.Linkage.keep(6, (null), ActivityThread$3.Linkage.failure(e));
			}
			catch(LinkageError e) {
				cell = ActivityThread$3.Linkage.keep(6, (null), e);
			}
		}
		return (MethodHandle)(cell.get());
	}
	private static MethodHandle onLowMemoryHandleValue() throws ReflectiveOperationException {
		MethodHandle low = (MethodHandles.lookup().findSpecial(ActivityThread$3.class, "$$robo$$android_app_ActivityThread_3$onLowMemory", onLowMemoryImplType(), ActivityThread$3.class));
		return low;
	}
	private static MethodType onLowMemoryImplType() {
		Class<?>[] parameters = {};
		return MethodType.methodType(void.class, parameters);
	}
	/**
	 * Slots 7 and 8. level stays a primitive int, so the exact call matches (ActivityThread$3,
	 * int)void without boxing.
	 */
	private static void linkOnTrimMemory(ActivityThread$3 receiver, int level) {
		Linkage cell = ActivityThread$3.Linkage.cells.get(7);
		if(cell == (null)) {
			try {
				cell = ActivityThread$3.Linkage.keep(7, ActivityThread$3.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTrimMemory", onTrimMemoryType(), onTrimMemoryHandle(), 0), (null));
			}
			catch(LinkageError e) {
				cell = ActivityThread$3.Linkage.keep(7, (null), e);
			}
		}
		try {
			((CallSite)cell.get()).getTarget().invokeExact(receiver, level);
			return;
		}
		catch(Throwable t) {
			throw ActivityThread$3.Linkage.<RuntimeException>pass(t);
		}
	}
	private static MethodType onTrimMemoryType() {
		Class<?>[] parameters = {ActivityThread$3.class, int.class};
		return MethodType.methodType(void.class, parameters);
	}
	private static MethodHandle onTrimMemoryHandle() {
		Linkage cell = ActivityThread$3.Linkage.cells.get(8);
		if(cell == (null)) {
			try {
				cell = ActivityThread$3.Linkage.keep(8, onTrimMemoryHandleValue(), (null));
			}
			catch(ReflectiveOperationException e) {
				cell = ActivityThread$3.Linkage.keep(8, (null), ActivityThread$3.Linkage.failure(e));
			}
			catch(LinkageError e) {
				cell = ActivityThread$3.Linkage.keep(8, (null), e);
			}
		}
		return (MethodHandle)(cell.get());
	}
	private static MethodHandle onTrimMemoryHandleValue() throws ReflectiveOperationException {
		MethodHandle low = (MethodHandles.lookup().findSpecial(ActivityThread$3.class, "$$robo$$android_app_ActivityThread_3$onTrimMemory", onTrimMemoryImplType(), ActivityThread$3.class));
		return low;
	}
	private static MethodType onTrimMemoryImplType() {
		Class<?>[] parameters = {int.class};
		return MethodType.methodType(void.class, parameters);
	}
	/**
	 * Slot 9 caches a site from the three-argument bootstrapInit, which gets no implementation
	 * handle. Its target has type (ActivityThread$3)Object, and its result becomes __robo_data__.
	 */
	private static Object linkInitializing(ActivityThread$3 receiver) {
		Linkage cell = ActivityThread$3.Linkage.cells.get(9);
		if(cell == (null)) {
			try {
				cell = ActivityThread$3.Linkage.keep(9, ActivityThread$3.Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), (null));
			}
			catch(LinkageError e) {
				cell = ActivityThread$3.Linkage.keep(9, (null), e);
			}
		}
		try {
			return (Object)((CallSite)cell.get()).getTarget().invokeExact(receiver);
		}
		catch(Throwable t) {
			throw ActivityThread$3.Linkage.<RuntimeException>pass(t);
		}
	}
	/**
	 * Slot 10 caches the bootstrapInit handle, resolved and error-mapped the same way as
	 * bootstrapHandle.
	 */
	private static MethodHandle bootstrapInitHandle() {
		Linkage cell = ActivityThread$3.Linkage.cells.get(10);
		if(cell == (null)) {
			try {
				cell = ActivityThread$3.Linkage.keep(10, bootstrapInitHandleValue(), (null));
			}
			catch(ReflectiveOperationException e) {
				cell = ActivityThread$3.Linkage.keep(10, (null), ActivityThread$3.Linkage.failure(e));
			}
			catch(LinkageError e) {
				cell = ActivityThread$3.Linkage.keep(10, (null), e);
			}
		}
		return (MethodHandle)(cell.get());
	}
	private static MethodHandle bootstrapInitHandleValue() throws ReflectiveOperationException {
		MethodHandle bootstrap = (MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()));
		return bootstrap;
	}
	private static MethodType bootstrapInitType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	private static MethodType initializingType() {
		Class<?>[] parameters = {ActivityThread$3.class};
		return MethodType.methodType(Object.class, parameters);
	}
	/**
	 * Immutable cache entry holding either a resolved value or the LinkageError met while
	 * resolving it; once stored in cells it is never replaced.
	 */
	private static final class Linkage {
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		/**
		 * compareAndSet installs the new entry only if the slot is still empty, and the slot is
		 * then reread, so threads that raced to link all return the first stored entry. For
		 * example, if two threads both build a site for slot 3, the second CAS fails, both use the
		 * first thread's site, and the second is discarded.
		 */
		static Linkage keep(int i, Object value, LinkageError error) {
			cells.compareAndSet(i, (null), new Linkage(value, error));
			return cells.get(i);
		}
		/**
		 * Rethrows the stored error on every call, so a failed link fails the same way each time.
		 */
		Object get() {
			if((error)!=(null)) {
				throw error;
			}
			return value;
		}
		/**
		 * Runs the bootstrap and checks that the result is a CallSite whose target type equals
		 * args[2]. Errors pass through; any other Throwable, including the ClassCastException and
		 * WrongMethodTypeException thrown here, is wrapped in BootstrapMethodError, a LinkageError
		 * the link methods then cache.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if(!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if(!(((CallSite)result).getTarget().type().equals(args[2]))) {
					throw new WrongMethodTypeException();
				}
				return result;
			}
			catch(Error e) {
				throw e;
			}
			catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if(((bootstrap.type().parameterCount() < 2))
					|| !((bootstrap.type().parameterType(0) == MethodHandles.Lookup.class))) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)(args[2])).invoke(bootstrap.invokeWithArguments(args));
			}
			catch(Error e) {
				throw e;
			}
			catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
		 * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
		 * their Error counterparts, and anything else becomes IncompatibleClassChangeError. For
		 * example, a NoSuchMethodException with no cause yields a NoSuchMethodError with the same
		 * message, whose cause is that exception.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if(((e.getCause()) instanceof LinkageError)) {
				return (LinkageError)(e.getCause());
			}
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if((e instanceof IllegalAccessException)) {
				error = new IllegalAccessError(e.getMessage());
			}
			if((e instanceof NoSuchMethodException)) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if((e instanceof NoSuchFieldException)) {
				error = new NoSuchFieldError(e.getMessage());
			}
			error.initCause(((e.getCause())==(null) ? e : e.getCause()));
			return error;
		}
		/**
		 * Rethrows t without wrapping: the cast to the type variable is unchecked after erasure,
		 * so checked exceptions escape too. It never returns; the RuntimeException return type
		 * only lets callers write throw.
		 */
		@SuppressWarnings("unchecked")
		static	<T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
		/**
		 * Eleven slots, 0 to 10, one per cached site or handle above.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
	}
}
