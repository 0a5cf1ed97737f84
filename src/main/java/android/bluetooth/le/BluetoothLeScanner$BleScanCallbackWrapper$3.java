/*
 * Reports one scan result to a BleScanCallbackWrapper's callback, as a Runnable, tagged as a first
 * match or as a lost match according to a flag captured at construction. The constructor body and
 * run reach their real code through call sites bootstrapped by Robolectric's InvokeDynamicSupport,
 * so a shadow bound there can replace them. Call sites and helper handles are linked lazily into
 * the static Linkage cells shared by all instances, and a linking failure is cached with them.
 * Construction stores the three fields, fetches per-instance data through the init site, and then
 * dispatches the constructor body.
 */
package android.bluetooth.le;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BluetoothLeScanner$BleScanCallbackWrapper$3 implements Runnable, ShadowedObject {
    
    /**
     * Chooses the callback type when run executes: true means first match, false means match lost.
     */
    boolean val$onFound;
    /**
     * Passed to onScanResult in both branches.
     */
    ScanResult val$scanResult;
    /**
     * Its mScanCallback is read at run time, so the callback current at that moment receives the
     * result.
     */
    BluetoothLeScanner.BleScanCallbackWrapper this$1;

    private void __constructor__(BluetoothLeScanner.BleScanCallbackWrapper bleScanCallbackWrapper, boolean onFound, ScanResult scanResult) {
        $$robo$$android_bluetooth_le_BluetoothLeScanner_BleScanCallbackWrapper_3$__constructor__(bleScanCallbackWrapper,onFound,scanResult);
    }

    /**
     * Empty body; constructorHandle binds it as the constructor site's default target.
     */
    private void $$robo$$android_bluetooth_le_BluetoothLeScanner_BleScanCallbackWrapper_3$__constructor__(BluetoothLeScanner.BleScanCallbackWrapper bleScanCallbackWrapper, boolean onFound, ScanResult scanResult) {
    }

    private final void $$robo$$android_bluetooth_le_BluetoothLeScanner_BleScanCallbackWrapper_3$run() {
        // For example, onFound true sends CALLBACK_TYPE_FIRST_MATCH with val$scanResult, and false
        // sends CALLBACK_TYPE_MATCH_LOST with the same result.
        if (this.val$onFound) {
            this.this$1.mScanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, this.val$scanResult);
        } else {
            this.this$1.mScanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_MATCH_LOST, this.val$scanResult);
        }
    }

	/**
	 * Holds what the init call site returns for this instance; transient, so serialization leaves
	 * it out.
	 */
	public transient Object __robo_data__;
	/**
	 * Runs initSite only while the data is null, so an instance is initialized once.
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
     * Links cell 0 on first use with the name "__constructor__"; the boolean travels as a
     * primitive, so the site type must declare boolean.class for invokeExact to match.
     */
    private static void constructorSite(BluetoothLeScanner$BleScanCallbackWrapper$3 self, BluetoothLeScanner.BleScanCallbackWrapper bleScanCallbackWrapper, boolean onFound, ScanResult scanResult) {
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
			((CallSite)linkage.get()).getTarget().invokeExact(self, bleScanCallbackWrapper, onFound, scanResult);
		}
		catch(Throwable t) {
			// Rethrows the target's throwable unchanged; pass never returns normally.
			throw Linkage.pass(t);
		}
	}

	/**
	 * Resolves InvokeDynamicSupport.bootstrap once into cell 1; both reflective and linkage
	 * failures are stored so that every later call rethrows them.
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
		// Takes lookup, name, site type, default target and an int; the sites here pass 0 for the
		// int.
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
	}

	private static MethodType constructorType() {
		// Receiver, wrapper, boolean, ScanResult; Linkage.site rejects a bootstrap result whose
		// target type differs from this.
		return MethodType.methodType(void.class, BluetoothLeScanner$BleScanCallbackWrapper$3.class, BluetoothLeScanner.BleScanCallbackWrapper.class, boolean.class, ScanResult.class);
	}

	private static MethodHandle constructorHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				// The receiver is added in front of constructorSpecialType, giving exactly
				// constructorType, so the default target already fits the site.
				linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(BluetoothLeScanner$BleScanCallbackWrapper$3.class, "$$robo$$android_bluetooth_le_BluetoothLeScanner_BleScanCallbackWrapper_3$__constructor__", constructorSpecialType(), BluetoothLeScanner$BleScanCallbackWrapper$3.class), null);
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
		return MethodType.methodType(void.class, BluetoothLeScanner.BleScanCallbackWrapper.class, boolean.class, ScanResult.class);
	}

	/**
	 * Fields are written before the call sites run, so code bound there reads them already set.
	 */
	BluetoothLeScanner$BleScanCallbackWrapper$3(BluetoothLeScanner.BleScanCallbackWrapper bleScanCallbackWrapper, boolean onFound, ScanResult scanResult) {
        this.this$1 = bleScanCallbackWrapper;
        this.val$onFound = onFound;
        this.val$scanResult = scanResult;
        $$robo$init();
        constructorSite(this, bleScanCallbackWrapper, onFound, scanResult);
    }

	/**
	 * Leaves the three fields at their defaults: null, false and null.
	 */
	public BluetoothLeScanner$BleScanCallbackWrapper$3() {
		$$robo$init();
	}

	private static void runSite(BluetoothLeScanner$BleScanCallbackWrapper$3 self) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				// Cell 3: the "run" site, with runHandle as its fallback target.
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
		return MethodType.methodType(void.class, BluetoothLeScanner$BleScanCallbackWrapper$3.class);
	}

	private static MethodHandle runHandle() {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(BluetoothLeScanner$BleScanCallbackWrapper$3.class, "$$robo$$android_bluetooth_le_BluetoothLeScanner_BleScanCallbackWrapper_3$run", runType(), BluetoothLeScanner$BleScanCallbackWrapper$3.class), null);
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

	private static Object initSite(BluetoothLeScanner$BleScanCallbackWrapper$3 self) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				// Cell 5 is bootstrapped through bootstrapInit without a default handle; its
				// target returns the per-instance data.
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
		return MethodType.methodType(Object.class, BluetoothLeScanner$BleScanCallbackWrapper$3.class);
	}

	@Override
    public void run() {
		// Goes through the run call site, so a bound replacement, not necessarily the body above,
		// executes.
		runSite(this);
    }

	// Caches each linked call site or method handle, or the error from linking it, in its own cell.
	private static final class Linkage {
		/**
		 * Static, so the seven cells are filled at most once per class and shared by every
		 * instance.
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
			// The first Linkage written to a cell wins; a racing thread's own result is dropped
			// and it returns the stored one.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}
		/**
		 * Returns the linked value, or throws the stored LinkageError again if linking failed.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		/**
		 * Checks that the bootstrap returned a CallSite whose target type equals args[2]; an Error
		 * passes through, and any other throwable becomes a BootstrapMethodError.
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
		 * Converts a reflective failure into the LinkageError that a failed link would raise,
		 * reusing the cause directly when it already is one.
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
			// The original cause, or the exception itself when there is none, is kept as the cause
			// for diagnosis.
			result.initCause(cause.getCause() == null ? cause : cause.getCause());
			return result;
		}
	}
	}
