/*
 * Delivers a list of batch scan results to the scan callback held by a BleScanCallbackWrapper, as
 * a Runnable. The constructor body and run both reach their real code only through call sites that
 * Robolectric's InvokeDynamicSupport bootstraps, so a shadow bound there can take over. Those call
 * sites and their helper method handles are linked on first use and kept in the static Linkage
 * cells, which all instances share. Construction sets the fields, then obtains per-instance data
 * through initSite, then dispatches the constructor body through constructorSite.
 */
package android.bluetooth.le;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BluetoothLeScanner$BleScanCallbackWrapper$2 implements Runnable, ShadowedObject {
    
    /**
     * Result list passed by reference to onBatchScanResults each time run executes.
     */
    List val$results;
    /**
     * Wrapper whose mScanCallback is read when run executes, not when this object is built.
     */
    BluetoothLeScanner.BleScanCallbackWrapper this$1;

    private void __constructor__(BluetoothLeScanner.BleScanCallbackWrapper bleScanCallbackWrapper, List list) {
        $$robo$$android_bluetooth_le_BluetoothLeScanner_BleScanCallbackWrapper_2$__constructor__(bleScanCallbackWrapper,list);
    }

    /**
     * Empty body; it is the default target that constructorHandle binds for the constructor call
     * site.
     */
    private void $$robo$$android_bluetooth_le_BluetoothLeScanner_BleScanCallbackWrapper_2$__constructor__(BluetoothLeScanner.BleScanCallbackWrapper bleScanCallbackWrapper, List list) {
    }

    /**
     * Default target that runHandle binds for the run call site; it forwards val$results to the
     * wrapper's callback.
     */
    private final void $$robo$$android_bluetooth_le_BluetoothLeScanner_BleScanCallbackWrapper_2$run() {
        this.this$1.mScanCallback.onBatchScanResults(this.val$results);
    }

	/**
	 * Per-instance data returned by the init call site; transient, so Java serialization skips it.
	 */
	public transient Object __robo_data__;
	/**
	 * Only a null value triggers initSite, so data already set is kept and the init site is not
	 * called again.
	 */
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = initSite(this);
		}
	}
	public Object $$robo$getData() {
		return __robo_data__;
	}

    /**
     * Cell 0 is linked once: the bootstrap receives the name "__constructor__", the site type and
     * constructorHandle as the default target. A LinkageError is cached too, so later
     * constructions rethrow it rather than retry.
     */
    private static void constructorSite(BluetoothLeScanner$BleScanCallbackWrapper$2 self, BluetoothLeScanner.BleScanCallbackWrapper bleScanCallbackWrapper, List list) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
			}
			catch(LinkageError ex) {
				linkage = Linkage.keep(0, null, ex);
			}
		}
		try {
			((CallSite)linkage.get()).getTarget().invokeExact(self, bleScanCallbackWrapper, list);
		}
		catch(Throwable t) {
			// pass always throws, so checked exceptions from the target leave unwrapped; the throw
			// statement only ends the method for the type checker.
			throw Linkage.pass(t);
		}
	}

	/**
	 * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap; a reflective failure is turned
	 * into the matching LinkageError and cached.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			}
			catch(ReflectiveOperationException ex) {
				linkage = Linkage.keep(1, null, Linkage.failure(ex));
			}
			catch(LinkageError ex) {
				linkage = Linkage.keep(1, null, ex);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType bootstrapType() {
		// Lookup, name, site type, default target handle and an int; every site here passes 0 for
		// the int.
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
	}

	private static MethodType constructorType() {
		// Receiver comes first because the site is invoked with self as an explicit argument, and
		// Linkage.site requires the target type to equal this.
		return MethodType.methodType(void.class, BluetoothLeScanner$BleScanCallbackWrapper$2.class, BluetoothLeScanner.BleScanCallbackWrapper.class, List.class);
	}

	private static MethodHandle constructorHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				// findSpecial prepends the receiver, so (wrapper, List)void becomes
				// (BluetoothLeScanner$BleScanCallbackWrapper$2, wrapper, List)void, which matches
				// constructorType.
				linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(BluetoothLeScanner$BleScanCallbackWrapper$2.class, "$$robo$$android_bluetooth_le_BluetoothLeScanner_BleScanCallbackWrapper_2$__constructor__", constructorSpecialType(), BluetoothLeScanner$BleScanCallbackWrapper$2.class), null);
			}
			catch(ReflectiveOperationException ex) {
				linkage = Linkage.keep(2, null, Linkage.failure(ex));
			}
			catch(LinkageError ex) {
				linkage = Linkage.keep(2, null, ex);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType constructorSpecialType() {
		return MethodType.methodType(void.class, BluetoothLeScanner.BleScanCallbackWrapper.class, List.class);
	}

	/**
	 * Fields are assigned before init and the constructor site run, so any code at those sites
	 * sees them set.
	 */
	BluetoothLeScanner$BleScanCallbackWrapper$2(BluetoothLeScanner.BleScanCallbackWrapper bleScanCallbackWrapper, List list) {
        this.this$1 = bleScanCallbackWrapper;
        this.val$results = list;
        $$robo$init();
        constructorSite(this, bleScanCallbackWrapper, list);
    }

	/**
	 * Only runs init; this$1 and val$results stay null.
	 */
	public BluetoothLeScanner$BleScanCallbackWrapper$2() {
		$$robo$init();
	}

	private static void runSite(BluetoothLeScanner$BleScanCallbackWrapper$2 self) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				// Cell 3 links the "run" site with runHandle as its default target.
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
			}
			catch(LinkageError ex) {
				linkage = Linkage.keep(3, null, ex);
			}
		}
		try {
			((CallSite)linkage.get()).getTarget().invokeExact(self);
		}
		catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType runSiteType() {
		return MethodType.methodType(void.class, BluetoothLeScanner$BleScanCallbackWrapper$2.class);
	}

	private static MethodHandle runHandle() {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(BluetoothLeScanner$BleScanCallbackWrapper$2.class, "$$robo$$android_bluetooth_le_BluetoothLeScanner_BleScanCallbackWrapper_2$run", runType(), BluetoothLeScanner$BleScanCallbackWrapper$2.class), null);
			}
			catch(ReflectiveOperationException ex) {
				linkage = Linkage.keep(4, null, Linkage.failure(ex));
			}
			catch(LinkageError ex) {
				linkage = Linkage.keep(4, null, ex);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType runType() {
		return MethodType.methodType(void.class);
	}

	private static Object initSite(BluetoothLeScanner$BleScanCallbackWrapper$2 self) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				// Cell 5 uses bootstrapInit with only lookup, name "initializing" and type, so
				// this site gets no default target handle.
				linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
			}
			catch(LinkageError ex) {
				linkage = Linkage.keep(5, null, ex);
			}
		}
		try {
			return (Object)((CallSite)linkage.get()).getTarget().invokeExact(self);
		}
		catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle bootstrapInitHandle() {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			}
			catch(ReflectiveOperationException ex) {
				linkage = Linkage.keep(6, null, Linkage.failure(ex));
			}
			catch(LinkageError ex) {
				linkage = Linkage.keep(6, null, ex);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType bootstrapInitType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType initSiteType() {
		return MethodType.methodType(Object.class, BluetoothLeScanner$BleScanCallbackWrapper$2.class);
	}

	@Override
    public void run() {
		// Dispatches through the call site instead of calling the body directly.
		runSite(this);
    }

	// Caches each linked call site or method handle, or the error from linking it, in its own cell.
	private static final class Linkage {
		/**
		 * Indices 0 to 6: constructor site, bootstrap handle, constructor handle, run site, run
		 * handle, init site, init bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);;
		// Rethrows any throwable without declaring it.
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep(int index, Object value, LinkageError error) {
			// compareAndSet keeps the first Linkage stored; when two threads race, both return
			// that one, so a cell never changes after it is filled.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}
		/**
		 * A cached failure is thrown again on every call, so a site that failed to link fails the
		 * same way each time.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		/**
		 * args[2] is the expected MethodType; for the run site a target typed
		 * (BluetoothLeScanner$BleScanCallbackWrapper$2)void passes. Errors propagate as they are,
		 * and anything else, including the ClassCastException for a non-CallSite result, is
		 * wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			}
			catch(Error error) {
				throw error;
			}
			catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (!(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
			}
			catch(Error error) {
				throw error;
			}
			catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * A cause that is already a LinkageError is returned as it is. Otherwise
		 * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
		 * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
		 * IncompatibleClassChangeError, with the inner cause, or else the exception itself,
		 * attached.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError)cause.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				result = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(cause.getMessage());
			}
			result.initCause(cause.getCause() == null ? cause : cause.getCause());
			return result;
		}
	}
	}
