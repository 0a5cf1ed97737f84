/*
 * Holds the pieces of one camera request (characteristics, capture request, preview size and
 * parameters) and routes its constructor and setParameters through lazily linked call sites
 * instead of running their bodies directly. Each public entry point looks up or builds a call site
 * in the shared Linkage.cells array, then invokes its target, which the InvokeDynamicSupport
 * bootstrap builds from a handle to the matching $$robo$$ method. Instance data comes from a
 * separate "initializing" call site and is stored once in __robo_data__. Every linkage result,
 * success or failure, is cached per slot, so later calls reuse it.
 */
package android.hardware.camera2.legacy;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;

import com.android.internal.util.Preconditions;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LegacyRequest implements ShadowedObject {
    /**
     * Per-instance object returned by the initializing call site; it stays null until $$robo$init
     * runs.
     */
    public transient Object __robo_data__;
  public CameraCharacteristics characteristics;

  public CaptureRequest captureRequest;

  public Size previewSize;

  public Camera.Parameters parameters;

  /**
   * Real constructor body: rejects any null argument with checkNotNull before assigning, so a
   * failed check leaves the later fields unset.
   */
  private void $$robo$$android_hardware_camera2_legacy_LegacyRequest$__constructor__(
      CameraCharacteristics characteristics,
      CaptureRequest captureRequest,
      Size previewSize,
      Camera.Parameters parameters) {
    this.characteristics =
        Preconditions.checkNotNull(characteristics, "characteristics must not be null");
    this.captureRequest = Preconditions.checkNotNull(captureRequest, "captureRequest must not be null");
    this.previewSize = Preconditions.checkNotNull(previewSize, "previewSize must not be null");
    Preconditions.checkNotNull(parameters, "parameters must not be null");
    // Unlike the other three fields, the stored parameters are whatever Camera.getParametersCopy
    // returns rather than the argument itself.
    this.parameters = Camera.getParametersCopy(parameters);
  }

  /**
   * Updates the existing parameters object in place with copyFrom, so this.parameters must already
   * be non-null, as the four-argument constructor leaves it.
   */
  private final void $$robo$$android_hardware_camera2_legacy_LegacyRequest$setParameters(Camera.Parameters parameters) {
    Preconditions.checkNotNull(parameters, "parameters must not be null");
    this.parameters.copyFrom(parameters);
  }

  /**
   * Forwards to the real body; it has the same parameter list as the "__constructor__" call site
   * linked in invokeConstructor.
   */
  private void __constructor__(CameraCharacteristics characteristics, CaptureRequest request, Size size,
      Camera.Parameters parameters) {
    $$robo$$android_hardware_camera2_legacy_LegacyRequest$__constructor__(characteristics, request, size, parameters);
  }

/**
 * Data is initialized first, then the body runs through call site slot 0.
 */
public LegacyRequest(CameraCharacteristics characteristics, CaptureRequest request, Size size, Camera.Parameters parameters) { $$robo$init(); invokeConstructor(this, characteristics, request, size, parameters);  }
public void setParameters(Camera.Parameters parameters) { invokeSetParameters(this, parameters);  }

    /**
     * Only sets up instance data; the four fields stay null.
     */
    public LegacyRequest() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes repeated calls keep the first object.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

		/**
		 * Slot 0 caches the constructor call site; the bootstrap gets the constructor type plus
		 * the handle to the real body and a trailing 0.
		 */
		private static void invokeConstructor(final LegacyRequest instance, final CameraCharacteristics characteristics,
				final CaptureRequest request, final Size size, final Camera.Parameters parameters) {
			Linkage linked = Linkage.cells.get(0);
			if (linked == null) {
				try {
					linked = Linkage.keep(0,
							Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(),
									0),
							null);
		} catch (LinkageError err) {
			// A linkage failure is cached too, so every later construction rethrows the same error
			// from get().
			linked = Linkage. keep(0, null, err);
		}
	}
		// invokeExact needs the argument types to match constructorType exactly, with the instance
		// first.
		try {
			(( CallSite) linked. get()). getTarget(). invokeExact(instance, characteristics, request, size, parameters);
		} catch (Throwable thr) {
			// Rethrows the target's exception unchanged, checked or not.
			throw Linkage. pass(thr);
		}
	}

	/**
	 * Slot 1 caches the InvokeDynamicSupport.bootstrap handle shared by the constructor and
	 * setParameters sites.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
		} catch (ReflectiveOperationException roe) {
			// Reflective lookup failures become LinkageErrors so they fit the cache's error field.
			linked = Linkage. keep(1, null, Linkage. failure(roe));
		} catch (LinkageError err) {
			linked = Linkage. keep(1, null, err);
		}
	}
		return (MethodHandle) linked. get();
	}

	/**
	 * Lookup, name, type, implementation handle and an int flag, returning a CallSite.
	 */
	private static MethodType bootstrapType() {
		final Class<?> pt[] = { MethodHandles.Lookup. class, java.lang.String. class,
				java.lang.invoke.MethodType. class, java.lang.invoke.MethodHandle. class, int. class};
		return MethodType. methodType(java.lang.invoke.CallSite. class, pt);
	}

	private static MethodType constructorType() {
		final Class<?> pt[] = { android.hardware.camera2.legacy.LegacyRequest.class,
				android.hardware.camera2.CameraCharacteristics. class, android.hardware.camera2.CaptureRequest. class, android.util.Size. class, android.hardware.Camera.Parameters. class};
		return MethodType. methodType(void. class, pt);
	}

	/**
	 * Slot 2: findSpecial binds the private body without virtual dispatch.
	 */
	private static MethodHandle constructorImplHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						MethodHandles.lookup().findSpecial(android.hardware.camera2.legacy.LegacyRequest.class,
								"$$robo$$android_hardware_camera2_legacy_LegacyRequest$__constructor__", constructorImplType(),
								android.hardware.camera2.legacy.LegacyRequest.class), null);
		} catch (ReflectiveOperationException roe) {
			linked = Linkage. keep(2, null, Linkage. failure(roe));
		} catch (LinkageError err) {
			linked = Linkage. keep(2, null, err);
		}
	}
		return (MethodHandle) linked. get();
	}

	private static MethodType constructorImplType() {
		final Class<?> pt[] = { android.hardware.camera2.CameraCharacteristics. class,
				android.hardware.camera2.CaptureRequest. class, android.util.Size. class, android.hardware.Camera.Parameters. class};
		return MethodType. methodType(void. class, pt);
	}

	/**
	 * Same pattern as invokeConstructor using slot 3 for the site and slot 4 for the
	 * implementation handle.
	 */
	private static void invokeSetParameters(final LegacyRequest instance, final Camera.Parameters parameters) {
			Linkage linked = Linkage.cells.get(3);
			if (linked == null) {
				try {
					linked = Linkage.keep(3,
							Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setParameters", setParametersType(),
									setParametersImplHandle(), 0),
							null);
		} catch (LinkageError err) {
			linked = Linkage. keep(3, null, err);
		}
	}
		try {
			(( CallSite) linked. get()). getTarget(). invokeExact(instance, parameters);
		} catch (Throwable thr) {
			throw Linkage. pass(thr);
		}
	}

	private static MethodType setParametersType() {
		final Class<?> pt[] = { android.hardware.camera2.legacy.LegacyRequest.class,
				android.hardware.Camera.Parameters. class};
		return MethodType. methodType(void. class, pt);
	}

	private static MethodHandle setParametersImplHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						MethodHandles.lookup().findSpecial(android.hardware.camera2.legacy.LegacyRequest.class,
								"$$robo$$android_hardware_camera2_legacy_LegacyRequest$setParameters", setParametersImplType(),
								android.hardware.camera2.legacy.LegacyRequest.class), null);
		} catch (ReflectiveOperationException roe) {
			linked = Linkage. keep(4, null, Linkage. failure(roe));
		} catch (LinkageError err) {
			linked = Linkage. keep(4, null, err);
		}
	}
		return (MethodHandle) linked. get();
	}

	private static MethodType setParametersImplType() {
		final Class<?> pt[] = { android.hardware.Camera.Parameters. class};
		return MethodType. methodType(void. class, pt);
	}

	/**
	 * Slot 5 links an "initializing" site using the three-argument bootstrapInit, taking the
	 * instance and returning an Object.
	 */
	private static java.lang.Object invokeInitializing(final LegacyRequest instance) {
			Linkage linked = Linkage.cells.get(5);
			if (linked == null) {
				try {
					linked = Linkage.keep(5,
							Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing",
									initializingType()),
							null);
		} catch (LinkageError err) {
			linked = Linkage. keep(5, null, err);
		}
	}
		try {
		// The cast to Object keeps the invokeExact return type equal to the site's type.
		return(java.lang.Object) (( CallSite) linked. get()). getTarget(). invokeExact(instance);
		} catch (Throwable thr) {
			throw Linkage. pass(thr);
		}
	}

	/**
	 * Slot 6 caches the bootstrapInit handle.
	 */
	private static MethodHandle initializingBootstrapHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
						null);
		} catch (ReflectiveOperationException roe) {
			linked = Linkage. keep(6, null, Linkage. failure(roe));
		} catch (LinkageError err) {
			linked = Linkage. keep(6, null, err);
		}
	}
		return (MethodHandle) linked. get();
	}

	private static MethodType initBootstrapType() {
		final Class<?> pt[] = { MethodHandles.Lookup. class, java.lang.String. class,
				java.lang.invoke.MethodType. class};
		return MethodType. methodType(java.lang.invoke.CallSite. class, pt);
	}

	private static MethodType initializingType() {
		final Class<?> pt[] = { android.hardware.camera2.legacy.LegacyRequest.class};
		return MethodType. methodType(java.lang.Object. class, pt);
	}

	/**
	 * One immutable result per slot: either a value or the error met while making it.
	 */
	private static final class Linkage {
		/**
		 * Seven slots, indexed 0 to 6 by the helpers above.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int ordinal, Object value, LinkageError error) {
			// compareAndSet only fills an empty slot, so if two threads race, both return the
			// first stored Linkage and the loser's result is dropped.
			cells.compareAndSet(ordinal, null, new Linkage(value, error));
			return cells.get(ordinal);
		}

		/**
		 * Cached errors are thrown again on each access rather than retrying the lookup.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * args follows the bootstrap order, so args[2] is the requested MethodType.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object callSite = bootstrap.invokeWithArguments(args);
				if (!(callSite instanceof CallSite)) {
					throw new ClassCastException();
				}
			// A site whose target type differs from the requested one is rejected before anything
			// can call it with invokeExact.
			if (!(( java.lang.invoke.CallSite) callSite). getTarget(). type(). equals(args[2])) {
			throw new WrongMethodTypeException();
		}
			return callSite;
		} catch (Error e) {
			throw e;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}

		/**
		 * Requires a bootstrap with at least two parameters whose first is a Lookup, then passes
		 * its result through an identity handle of type args[2], which converts or rejects it as
		 * that class.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (!(bootstrap. type(). parameterCount() >= 2)
						|| !(bootstrap. type(). parameterType(0). equals(MethodHandles.Lookup. class))) {
					throw new BootstrapMethodError();
				}

				MethodHandle identity = MethodHandles.identity((Class) args[2]);

				return identity.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}

	/**
	 * For example, NoSuchMethodException becomes NoSuchMethodError with the exception as its
	 * cause; a LinkageError cause is returned directly.
	 */
	static LinkageError failure(ReflectiveOperationException roe) {
	if (roe.getCause() instanceof LinkageError)
			return (LinkageError) roe.getCause();
	LinkageError err = new IncompatibleClassChangeError(roe.getMessage());
	if (roe instanceof IllegalAccessException)
			err = new IllegalAccessError(roe.getMessage());
		if (roe instanceof NoSuchMethodException)
			err = new NoSuchMethodError(roe.getMessage());
		if (roe instanceof NoSuchFieldException)
			err = new NoSuchFieldError(roe.getMessage());
		// Keeps the deepest known cause: the exception's own cause if present, else the exception.
		err.initCause(roe.getCause() == null ? roe : roe.getCause());
		return err;
	}

		/**
		 * Throws any Throwable unchecked; the RuntimeException return type lets callers write
		 * throw Linkage.pass(t), though it never returns.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw(T) t;
		}
	}
}
