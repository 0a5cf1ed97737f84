/*
 * Builds a cached service fetcher whose service is a SubscriptionManager wrapping the outer
 * context of a ContextImpl. Construction, createService and per-object setup each go through a
 * call site from Robolectric's InvokeDynamicSupport bootstraps rather than calling the real code
 * directly. The nested Linkage class stores those sites and the handles that build them in seven
 * static atomic cells shared by all instances, filling each cell lazily with either a value or the
 * LinkageError that building it raised. The constructor runs the init site before the constructor
 * site.
 */
package android.app;

import static java.lang.invoke.MethodType.methodType;

import android.telephony.SubscriptionManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$34 extends SystemServiceRegistry.CachedServiceFetcher<SubscriptionManager> implements ShadowedObject {
	/**
	 * Holds the value from the init call site; $$robo$getData returns it, and transient keeps it
	 * out of Java serialization.
	 */
	public transient java.lang.Object __robo_data__;

	private void $$robo$$android_app_SystemServiceRegistry_34$__constructor__() {
	}

	/**
	 * This body is the target handle given to the createService bootstrap; the manager receives
	 * ctx.getOuterContext(), not ctx.
	 */
	private final SubscriptionManager $$robo$$android_app_SystemServiceRegistry_34$createService( ContextImpl ctx) {
		return new SubscriptionManager(ctx.getOuterContext());
	}

	private void __constructor__(  ) { $$robo$$android_app_SystemServiceRegistry_34$__constructor__(  ); }

	/**
	 * $$robo$init must come first so __robo_data__ is set before the constructor site's target
	 * runs on this object.
	 */
	SystemServiceRegistry$34( ) { $$robo$init(); constructorSite(this); }

	@Override
	public SubscriptionManager createService( ContextImpl context ) { return createServiceSite(this, context); }

	@Override
	protected void $$robo$init() {
		// Because of the null check, the init site runs at most once per object.
		if (__robo_data__ == null) {
			__robo_data__ = initSite(this);
		}
	}

	@Override
	public java.lang.Object $$robo$getData() { return __robo_data__; }

	private static void constructorSite(final SystemServiceRegistry$34 self) {
		// Cell 0 holds the constructor site, built once from the lookup, the name
		// "__constructor__", the type (SystemServiceRegistry$34)void, the private constructor-body
		// handle and 0. A LinkageError during building is stored and rethrown on every later call.
		Linkage site = Linkage.cells.get(0);
		if (site == null) {
			try { site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); } catch (LinkageError err) { site = Linkage.keep(0, null, err); }
		}
		// invokeExact needs exactly (SystemServiceRegistry$34)void, which Linkage.site has
		// verified; pass lets any Throwable escape unwrapped.
		try { final CallSite cs = (CallSite) site.get(); cs.getTarget().invokeExact(self); } catch (final Throwable t) { throw Linkage.<RuntimeException>pass(t); }
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 is the shared handle to InvokeDynamicSupport.bootstrap, used by both the
		// constructor and createService sites.
		Linkage lnk = Linkage.cells.get(1);
		if (lnk == null) {
			// failure converts reflective lookup exceptions into LinkageErrors so they can be
			// stored in a cell.
			try { lnk = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException exc) { lnk = Linkage.keep(1, null, Linkage.failure(exc)); } catch (LinkageError err) { lnk = Linkage.keep(1, null, err); }
		}
		return (MethodHandle) lnk.get();
	}

	private static MethodType bootstrapType() { return methodType(CallSite.class, Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class); }

	private static MethodType constructorType() { return methodType(void.class, SystemServiceRegistry$34.class); }

	private static MethodHandle constructorHandle() {
		Linkage lnk = Linkage.cells.get(2);
		if (lnk == null) {
			// findSpecial, with this class as the caller, can reach the private method and puts
			// the receiver first, turning ()void into (SystemServiceRegistry$34)void to match
			// constructorType.
			try { lnk = Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$34.class, "$$robo$$android_app_SystemServiceRegistry_34$__constructor__", voidNoArgsType(), SystemServiceRegistry$34.class), null); } catch (ReflectiveOperationException exc) { lnk = Linkage.keep(2, null, Linkage.failure(exc)); } catch (LinkageError err) { lnk = Linkage.keep(2, null, err); }
		}
		return (MethodHandle) lnk.get();
	}

	private static MethodType voidNoArgsType() { return methodType(void.class); }

	private static SubscriptionManager createServiceSite(final SystemServiceRegistry$34 self, final ContextImpl context) {
		// Cell 3 holds the createService site, built like cell 0 but with createService's name,
		// type and target handle.
		Linkage site = Linkage.cells.get(3);
		if (site == null) {
			try { site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceType(), createServiceHandle(), 0), null); } catch (LinkageError err) { site = Linkage.keep(3, null, err); }
		}
		try { final CallSite cs = (CallSite) site.get(); return (SubscriptionManager) cs.getTarget().invokeExact(self, context); } catch (final Throwable t) { throw Linkage.<RuntimeException>pass(t); }
	}

	private static MethodType createServiceType() { return methodType(SubscriptionManager.class, SystemServiceRegistry$34.class, ContextImpl.class); }

	private static MethodHandle createServiceHandle() {
		Linkage lnk = Linkage.cells.get(4);
		if (lnk == null) {
			// The handle's type is contextType, (ContextImpl)SubscriptionManager, with the
			// receiver added: (SystemServiceRegistry$34,ContextImpl)SubscriptionManager, which
			// equals createServiceType.
			try { lnk = Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$34.class, "$$robo$$android_app_SystemServiceRegistry_34$createService", contextType(), SystemServiceRegistry$34.class), null); } catch (ReflectiveOperationException exc) { lnk = Linkage.keep(4, null, Linkage.failure(exc)); } catch (LinkageError err) { lnk = Linkage.keep(4, null, err); }
		}
		return (MethodHandle) lnk.get();
	}

	private static MethodType contextType() { return methodType(SubscriptionManager.class, ContextImpl.class); }

	private static Object initSite(final SystemServiceRegistry$34 self) {
		// Cell 5 holds the init site; its bootstrap takes only the lookup, the name "initializing"
		// and the type.
		Linkage site = Linkage.cells.get(5);
		if (site == null) {
			try { site = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null); } catch (LinkageError err) { site = Linkage.keep(5, null, err); }
		}
		try { final CallSite cs = (CallSite) site.get(); return (Object) cs.getTarget().invokeExact(self); } catch (final Throwable t) { throw Linkage.<RuntimeException>pass(t); }
	}

	private static MethodHandle bootstrapInitHandle() {
		// Cell 6 caches the handle to InvokeDynamicSupport.bootstrapInit, used only by the init
		// site.
		Linkage lnk = Linkage.cells.get(6);
		if (lnk == null) {
			try { lnk = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); } catch (ReflectiveOperationException exc) { lnk = Linkage.keep(6, null, Linkage.failure(exc)); } catch (LinkageError err) { lnk = Linkage.keep(6, null, err); }
		}
		return (MethodHandle) lnk.get();
	}

	private static MethodType bootstrapInitType() { return methodType(CallSite.class, Lookup.class, String.class, MethodType.class); }

	private static MethodType initType() { return methodType(Object.class, SystemServiceRegistry$34.class); }

	private static final class Linkage {
		/**
		 * Static and seven long, one cell per index 0 to 6 above; a null cell has not been built
		 * yet.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
		final Object value; final LinkageError error;
		Linkage(final Object value, final LinkageError error) { this.value = value; this.error = error; }
		/**
		 * Only the first compareAndSet wins; a thread that loses the race returns the stored
		 * entry, so all threads share one site or one error.
		 */
		static Linkage keep(final int cell, final Object value, final LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }
		Object get() { if (this.error != null) throw this.error; return this.value; }
		/**
		 * args[2] is the requested MethodType; if the returned CallSite's target type differs,
		 * this throws WrongMethodTypeException. Errors pass through unchanged, and other
		 * Throwables become BootstrapMethodError.
		 */
		static Object site(final MethodHandle mh, final Object... args) { try { final Object any = mh.invokeWithArguments(args); if (!(any instanceof CallSite)) throw new ClassCastException(); if (!((CallSite)any).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return any; } catch (final Error err) { throw err; } catch (final Throwable t) { throw new BootstrapMethodError(t); } }
		static Object constant(final MethodHandle mh, final Object... args) { try { if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args)); } catch (final Error err) { throw err; } catch (final Throwable t) { throw new BootstrapMethodError(t); } }
		/**
		 * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
		 * anything else maps to IncompatibleClassChangeError, keeping the cause.
		 */
		static LinkageError failure(final ReflectiveOperationException exc) { if (exc.getCause() instanceof LinkageError) return (LinkageError) exc.getCause(); LinkageError err = new IncompatibleClassChangeError(exc.getMessage()); if (exc instanceof IllegalAccessException) err = new IllegalAccessError(exc.getMessage()); if (exc instanceof NoSuchMethodException) err = new NoSuchMethodError(exc.getMessage()); if (exc instanceof NoSuchFieldException) err = new NoSuchFieldError(exc.getMessage()); err.initCause(exc.getCause() == null ? exc : exc.getCause()); return err; }
		/**
		 * The unchecked cast to T rethrows t unchanged, even a checked exception; the declared
		 * return type just lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T { throw (T) t; }
	}

}
