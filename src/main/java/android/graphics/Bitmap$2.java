/*
 * Builds a table from Bitmap.Config ordinals to the case numbers 1 to 4, and attaches per-instance
 * data through Robolectric's ShadowedObject hook. The static block does not fill the table;
 * __staticInitializer__ does. The constructor calls $$robo$init, which calls initialize once per
 * instance. initialize links the "initializing" call site through
 * InvokeDynamicSupport.bootstrapInit on first use, keeps it in Linkage cell 0 and the bootstrap
 * handle in cell 1, then invokes the site with the instance. A link failure is stored and thrown
 * on every later call.
 */
package android.graphics;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Bitmap$2 implements ShadowedObject {
	/**
	 * Holds null until $$robo$init stores the result of the init site; transient excludes it from
	 * Java serialization.
	 */
	public transient Object __robo_data__;
	// Maps Bitmap.Config ordinals to switch case labels.
	static int[] $SwitchMap$android$graphics$Bitmap$Config;

	static {
		RobolectricInternals.classInitializing(Bitmap$2.class);
	}

	static void __staticInitializer__() {
		// Slots for constants not assigned below stay 0, and 0 is used by no case.
		$SwitchMap$android$graphics$Bitmap$Config = new int[Bitmap.Config.values().length];
		// Each store is guarded on its own. If ARGB_4444, for example, is absent at run time, its
		// NoSuchFieldError is swallowed while RGB_565, ALPHA_8 and ARGB_8888 still map to 1, 2 and
		// 4.
		try {
			$SwitchMap$android$graphics$Bitmap$Config[Bitmap.Config.RGB_565.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$android$graphics$Bitmap$Config[Bitmap.Config.ALPHA_8.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$android$graphics$Bitmap$Config[Bitmap.Config.ARGB_4444.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$android$graphics$Bitmap$Config[Bitmap.Config.ARGB_8888.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
	}

	public Bitmap$2() {
		$$robo$init();
	}

	protected void $$robo$init() {
		// The null guard keeps the first data object if this runs again.
		if (__robo_data__ == null) {
			__robo_data__ = initialize(this);
		}
	}

	@Override
	public Object $$robo$getData() {
		return __robo_data__;
	}

	private static Object initialize(Bitmap$2 self) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				// The site must have target type (Bitmap$2)Object, or linkCallSite refuses it.
				linkage = Linkage.keep(0, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(0, null, error);
			}
		}
		try {
			// The cast and the single Bitmap$2 argument give the exact shape (Bitmap$2)Object that
			// invokeExact needs.
			return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
		} catch (Throwable throwable) {
			throw Linkage.rethrow(throwable);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				// A lookup failure is turned into a LinkageError and cached like any other error.
				MethodHandle mh = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType());
				linkage = Linkage.keep(1, mh, null);
			} catch (ReflectiveOperationException roe) {
				linkage = Linkage.keep(1, null, Linkage.toLinkageError(roe));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType initSiteType() {
		return MethodType.methodType(Object.class, Bitmap$2.class);
	}



	
  // Caches linked call sites and method handles per cell, or the error raised while linking them.
  private static final class Linkage {
		/**
		 * Slot 0 holds the init site and slot 1 the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

		final Object value;
		final LinkageError error;
			
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
			
		static Linkage keep(int cell, Object value, LinkageError error) {
			// Only an empty slot is written, so concurrent first calls all end up with the same
			// stored entry.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
	
		Object get() {
			if (error != null) {
				// Once linking has failed, this throws the same error every time.
				throw error;
			}
			return value;
		}
	
		static Object linkCallSite(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				// The target must equal the requested type exactly; otherwise the site is refused
				// before it is cached.
				if (!((CallSite)site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error e) {
				// Errors pass through unchanged; any other throwable is wrapped in
				// BootstrapMethodError.
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
	
		static Object linkConstant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() >= 2
						&& bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					Object value = bootstrap.invokeWithArguments(args);
					return MethodHandles.identity((Class<?>) args[2]).invoke(value);
				}
			 } catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
			throw new BootstrapMethodError();
		}
	
		static LinkageError toLinkageError(ReflectiveOperationException roe) {
			if (roe.getCause() instanceof LinkageError) {
				return (LinkageError)roe.getCause();
			}
			// IncompatibleClassChangeError is the fallback; the three checks below replace it with
			// a more specific error when the exception type matches.
			LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
			if (roe instanceof IllegalAccessException) le = new IllegalAccessError(roe.getMessage());
			if (roe instanceof NoSuchMethodException) le = new NoSuchMethodError(roe.getMessage());
			if (roe instanceof NoSuchFieldException) le = new NoSuchFieldError(roe.getMessage());
			le.initCause(roe.getCause() != null ? roe.getCause() : roe);
			return le;
		}
	
		private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
			// The generic cast lets a checked exception escape without being wrapped.
			throw (T)t;
		}
	}
}
