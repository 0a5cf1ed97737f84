/*
 * Builds a table from Atlas.Type ordinals to the case numbers 1 to 4, and gives each instance
 * per-object data through Robolectric's ShadowedObject hook. The table is filled only by
 * __staticInitializer__, not by the static block. The constructor calls $$robo$init, which calls
 * initialize once. On first use, initialize links a call site named "initializing" through
 * InvokeDynamicSupport.bootstrapInit and caches it in Linkage cell 0, with the bootstrap handle in
 * cell 1. It then invokes the site with the instance. A failure while linking is cached as well,
 * so every later call throws the same error.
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

public class Atlas$1 implements ShadowedObject {
	/**
	 * Returned by $$robo$getData. It stays null until $$robo$init fills it, and transient keeps it
	 * out of Java serialization.
	 */
	public transient Object __robo_data__;
	// Maps Atlas.Type ordinals to switch case labels.
	static int[] $SwitchMap$android$graphics$Atlas$Type;

	static {
		RobolectricInternals.classInitializing(Atlas$1.class);
	}

	static void __staticInitializer__() {
		// The array is sized by the count of Type constants, so a slot not set below keeps 0,
		// which matches no case label.
		$SwitchMap$android$graphics$Atlas$Type = new int[Atlas.Type.values().length];
		// Each store has its own try. If one constant is absent from the Atlas.Type loaded at run
		// time, the NoSuchFieldError skips only that entry; with SliceMaxArea absent, the other
		// three still get 1, 3 and 4.
		try {
			$SwitchMap$android$graphics$Atlas$Type[Atlas.Type.SliceMinArea.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$android$graphics$Atlas$Type[Atlas.Type.SliceMaxArea.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$android$graphics$Atlas$Type[Atlas.Type.SliceShortAxis.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$android$graphics$Atlas$Type[Atlas.Type.SliceLongAxis.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
	}

	public Atlas$1() {
		$$robo$init();
	}

	protected void $$robo$init() {
		// The null check makes repeat calls keep the first data object instead of invoking the
		// init site again.
		if (__robo_data__ == null) {
			__robo_data__ = initialize(this);
		}
	}

	@Override
	public Object $$robo$getData() {
		return __robo_data__;
	}

	private static Object initialize(Atlas$1 self) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				// linkCallSite receives the lookup, the name and the site type, and rejects any
				// site whose target is not exactly (Atlas$1)Object.
				linkage = Linkage.keep(0, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(0, null, error);
			}
		}
		try {
			// The (Object) cast fixes the result type of invokeExact's call shape; a mismatch with
			// the site's target type throws WrongMethodTypeException.
			return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
		} catch (Throwable throwable) {
			// rethrow passes every throwable, checked ones included, through unchanged; the throw
			// keyword only ends the path.
			throw Linkage.rethrow(throwable);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				// A ReflectiveOperationException becomes a LinkageError, so both kinds of failure
				// are cached and rethrown alike.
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
		return MethodType.methodType(Object.class, Atlas$1.class);
	}



	
  // Caches linked call sites and method handles per cell, or the error raised while linking them.
  private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

		final Object value;
		final LinkageError error;
			
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
			
		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet writes only into an empty slot, so the first result stored, value or
			// error, wins. Reading the slot back gives each racing caller that same winner.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
	
		Object get() {
			if (error != null) {
				// A cached failure is thrown on every call, so linking is never retried.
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
				// args[2] is the requested MethodType. A site whose target type differs is refused
				// here, before it can be cached.
				if (!((CallSite)site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error e) {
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
			// A cause that is already a LinkageError is returned as it is. Otherwise the exception
			// type picks the error: IllegalAccessException gives IllegalAccessError,
			// NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
			// NoSuchFieldError, and any other gives IncompatibleClassChangeError.
			if (roe.getCause() instanceof LinkageError) {
				return (LinkageError)roe.getCause();
			}
			LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
			if (roe instanceof IllegalAccessException) le = new IllegalAccessError(roe.getMessage());
			if (roe instanceof NoSuchMethodException) le = new NoSuchMethodError(roe.getMessage());
			if (roe instanceof NoSuchFieldException) le = new NoSuchFieldError(roe.getMessage());
			// The cause is the exception's own cause when it has one, else the exception itself.
			le.initCause(roe.getCause() != null ? roe.getCause() : roe);
			return le;
		}
	
		private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
			// The unchecked cast to the inferred type parameter lets a checked throwable leave
			// without being declared or wrapped.
			throw (T)t;
		}
	}
}
