/*
 * Factory whose handleCreate returns BreakIteratorFactory.createBreakInstance(loc, kind), the srvc
 * argument being unused there. The one-argument constructor stores the service, sets the
 * per-instance data through an "initializing" call site, and then runs the "__constructor__" call
 * site. Both that site and handleCreate are linked through InvokeDynamicSupport.bootstrap, which
 * is given a handle to the matching private $$robo$$ method as its target. All handles and sites
 * are resolved lazily and cached in the seven shared slots of Linkage.cells. A failure while
 * linking is cached too, so it is rethrown on every later use.
 */
package android.icu.text;

import android.icu.impl.ICULocaleService;
import android.icu.impl.ICUService;
import android.icu.util.ULocale;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BreakIteratorFactory$BFService$1RBBreakIteratorFactory extends ICULocaleService.ICUResourceBundleFactory implements ShadowedObject {

	/**
	 * Set directly by the constructor, not by the constructor body, which is empty. The
	 * no-argument constructor leaves it null.
	 */
	BreakIteratorFactory.BFService service;
	public transient Object __robo_data__;

	BreakIteratorFactory$BFService$1RBBreakIteratorFactory(BreakIteratorFactory.BFService service) {
		this.service = service;
		$$robo$init();
		// Runs after $$robo$init, so __robo_data__ is already in place when the constructor site
		// runs.
		constructorSite(this, service);
	}
	@Override
	protected Object handleCreate(ULocale loc, int kind, ICUService srvc) {
		// Every call goes through the cached call site rather than calling the private body
		// directly, so whatever target the bootstrap returns decides the result.
		return handleCreateSite(this, loc, kind, srvc);
	}
	private void __constructor__(BreakIteratorFactory.BFService service) {
		// Calls the private body directly and skips the call site.
		$$robo$$android_icu_text_BreakIteratorFactory_BFService_1RBBreakIteratorFactory$__constructor__(service);
	}
	private void $$robo$$android_icu_text_BreakIteratorFactory_BFService_1RBBreakIteratorFactory$__constructor__(BreakIteratorFactory.BFService service) {
	}
	private final Object $$robo$$android_icu_text_BreakIteratorFactory_BFService_1RBBreakIteratorFactory$handleCreate(ULocale loc, int kind, ICUService srvc) {
		return BreakIteratorFactory.createBreakInstance(loc, kind);
	}
	/**
	 * This path runs only $$robo$init. It never reaches the constructor site and never sets
	 * service.
	 */
	public BreakIteratorFactory$BFService$1RBBreakIteratorFactory() {
		$$robo$init();
	}
	@Override
	protected void $$robo$init() {
		if (__robo_data__ == null) __robo_data__ = initSite(this);
	}
	@Override
	public Object $$robo$getData() {
		return __robo_data__;
	}
	private static void constructorSite(BreakIteratorFactory$BFService$1RBBreakIteratorFactory target, BreakIteratorFactory.BFService service) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) try {
			// The arguments are the lookup, the name, the site type, the target handle and 0.
			// Linkage.site checks the returned target against constructorType, which is info[2].
			linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
		} catch (LinkageError err) {
			linked = Linkage.keep(0, null, err);
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(target, service);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) try {
			linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
		} catch (ReflectiveOperationException ex) {
			linked = Linkage.keep(1, null, Linkage.failure(ex));
		} catch (LinkageError err) {
			linked = Linkage.keep(1, null, err);
		}
		return (MethodHandle)  linked.get();
	}
	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
			MethodType.class, MethodHandle.class, int.class);
	}
	private static MethodType constructorType() {
		// The receiver comes first here because the findSpecial handle for an instance method
		// gains the receiver as a leading parameter. constructorParamType leaves it out for that
		// reason.
		return MethodType.methodType(void.class, BreakIteratorFactory$BFService$1RBBreakIteratorFactory.class,
			BreakIteratorFactory.BFService.class);
	}
	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) try {
			linked = Linkage.keep(2,
				MethodHandles.lookup().findSpecial(BreakIteratorFactory$BFService$1RBBreakIteratorFactory.class,
					"$$robo$$android_icu_text_BreakIteratorFactory_BFService_1RBBreakIteratorFactory$__constructor__",
					constructorParamType(), BreakIteratorFactory$BFService$1RBBreakIteratorFactory.class), null);
		} catch (ReflectiveOperationException ex) {
			linked = Linkage.keep(2, null, Linkage.failure(ex));
		} catch (LinkageError err) {
			linked = Linkage.keep(2, null, err);
		}
		return (MethodHandle)  linked.get();
	}
	private static MethodType constructorParamType() {
		return MethodType.methodType(void.class, BreakIteratorFactory.BFService.class);
	}
	private static Object handleCreateSite(BreakIteratorFactory$BFService$1RBBreakIteratorFactory target, ULocale loc, int kind, ICUService srvc) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) try {
			// Slot 3 holds this call site and slot 4 holds the handle to the private handleCreate
			// body it targets.
			linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleCreate", handleCreateType(), handleCreateHandle(), 0), null);
		} catch (LinkageError err) {
			linked = Linkage.keep(3, null, err);
		}
		try {
			// invokeExact needs the exact static types. The (Object) cast and the int kind match
			// handleCreateType, and without them the call throws WrongMethodTypeException.
			return (Object) ((CallSite)linked.get()).getTarget().invokeExact(target, loc, kind, srvc);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}
	private static MethodType handleCreateType() {
		return MethodType.methodType(Object.class, BreakIteratorFactory$BFService$1RBBreakIteratorFactory.class,
			ULocale.class, int.class, ICUService.class);
	}
	private static MethodHandle handleCreateHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) try {
			linked = Linkage.keep(4,
				MethodHandles.lookup().findSpecial(BreakIteratorFactory$BFService$1RBBreakIteratorFactory.class,
					"$$robo$$android_icu_text_BreakIteratorFactory_BFService_1RBBreakIteratorFactory$handleCreate",
					handleCreateSpecialType(), BreakIteratorFactory$BFService$1RBBreakIteratorFactory.class), null);
		} catch (ReflectiveOperationException ex) {
			linked = Linkage.keep(4, null, Linkage.failure(ex));
		} catch (LinkageError err) {
			linked = Linkage.keep(4, null, err);
		}
		return (MethodHandle)  linked.get();
	}
	private static MethodType handleCreateSpecialType() {
		return MethodType.methodType(Object.class, ULocale.class, int.class, ICUService.class);
	}
	private static Object initSite(BreakIteratorFactory$BFService$1RBBreakIteratorFactory target) {
		// The init path uses slots 5 and 6, which keeps it apart from the constructor and
		// handleCreate slots 0 to 4.
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) try {
			// The "initializing" site takes only the lookup, name and type, matching the
			// three-parameter bootstrapInitType, with no target handle and no extra int.
			linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
		} catch (LinkageError err) {
			linked = Linkage.keep(5, null, err);
		}
		try {
			return (Object) ((CallSite)linked.get()).getTarget().invokeExact(target);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}
	private static MethodHandle bootstrapInitHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) try {
			linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
		} catch (ReflectiveOperationException ex) {
			linked = Linkage.keep(6, null, Linkage.failure(ex));
		} catch (LinkageError err) {
			linked = Linkage.keep(6, null, err);
		}
		return (MethodHandle)  linked.get();
	}
	private static MethodType bootstrapInitType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}
	private static MethodType initSiteType() {
		return MethodType.methodType(Object.class, BreakIteratorFactory$BFService$1RBBreakIteratorFactory.class);
	}

	private static final class Linkage {
		/**
		 * Slot map: 0 is the constructor site, 1 the bootstrap handle, 2 the constructor body
		 * handle, 3 the handleCreate site, 4 the handleCreate body handle, 5 the init site and 6
		 * the bootstrapInit handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value; this.error = error;
		}
		static Linkage keep(int index, Object value, LinkageError error) {
			// compareAndSet from null makes the first stored result for a slot permanent. Racing
			// threads all read that one value back.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}
		Object get() {
			// A cached link error is thrown again each time get is called, so a slot that failed
			// keeps failing.
			if (error != null) throw error;
			return value;
		}
		static Object site(MethodHandle boot, Object... info) {
			try {
				Object ret = boot.invokeWithArguments(info);
				if (ret instanceof CallSite == false) throw new ClassCastException();
				// A bootstrap that returns a non-CallSite, or a target whose type differs from
				// info[2], is rejected. The catch below wraps that rejection in
				// BootstrapMethodError.
				if (((CallSite) ret).getTarget().type().equals(info[2]) == false) throw new WrongMethodTypeException();
				return ret;
			} catch (Error permit) { throw permit;
			} catch (Throwable trouble) { throw new BootstrapMethodError(trouble); }
		}
		static Object constant(MethodHandle boot, Object... info) {
			try {
				if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) info[2]).invoke(boot.invokeWithArguments(info));
			} catch (Error permit) { throw permit;
			} catch (Throwable trouble) { throw new BootstrapMethodError(trouble); }
		}
		static LinkageError failure(ReflectiveOperationException ex) {
			// A cause that is already a LinkageError is returned as it is. Any other exception
			// defaults to IncompatibleClassChangeError unless a more specific mapping below
			// applies.
			if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
			LinkageError ret = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) ret = new IllegalAccessError(ex.getMessage());
			if (ex instanceof NoSuchMethodException) ret = new NoSuchMethodError(ex.getMessage());
			if (ex instanceof NoSuchFieldException) ret = new NoSuchFieldError(ex.getMessage());
			ret.initCause(ex.getCause() == null ? ex : ex.getCause());
			return ret;
		}
		static <T extends Throwable> RuntimeException pass(Throwable trouble) throws T {
			// The generic cast lets checked throwables escape unwrapped, since T is inferred as an
			// unchecked type where pass is called.
			throw (T) trouble;
		}
	}
}
