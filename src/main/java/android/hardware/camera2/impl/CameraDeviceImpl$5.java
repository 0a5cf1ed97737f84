/*
 * Delivers a device-closed notification. The run body reports onClosed to the session state
 * callback, if one is set, then to the device callback, and it refuses to run a second time on the
 * same instance. The constructor and run() reach their private $$robo$$ bodies only through
 * CallSites built by InvokeDynamicSupport bootstrap methods, resolved once and stored in static
 * Linkage cells shared by every instance. Both constructors first call $$robo$init() to fill
 * __robo_data__ through an "initializing" call site. The one-argument constructor then runs the
 * linked body, which resets mClosedOnce.
 */
package android.hardware.camera2.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CameraDeviceImpl$5 implements Runnable, ShadowedObject {
	/**
	 * Holds the per-instance result of the "initializing" site. It is transient, and it is null
	 * until $$robo$init() assigns it.
	 */
	public transient java.lang.Object __robo_data__;
	/**
	 * The device whose lock and callbacks the run body uses. The one-argument constructor sets it
	 * before any linking happens.
	 */
	android.hardware.camera2.impl.CameraDeviceImpl device;

	private void __constructor__(android.hardware.camera2.impl.CameraDeviceImpl device) {
		$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_5$__constructor__(device);
	}

	/**
	 * The assignment, the data setup and the linked constructor body happen in that order. A
	 * cached LinkageError in cell 0 makes every later construction throw.
	 */
	CameraDeviceImpl$5(android.hardware.camera2.impl.CameraDeviceImpl device) {
		this.device = device;
		$$robo$init();
		linkConstructor(this, device); 
	}

	@Override
	public void run() {
		// Goes through call site cell 3, so the behaviour is whatever target the bootstrap
		// installed for "run".
		linkRun(this); 
	}

	/**
	 * Only the per-instance data is created. device stays null, and mClosedOnce keeps its default
	 * of false.
	 */
	public CameraDeviceImpl$5() {
		$$robo$init();
	}

																				protected void $$robo$init() {
																					// Links and stores the data only while the field is
																					// still null, so a second call keeps the first
																					// value.
																					if (__robo_data__ == null) {
																						__robo_data__ = linkInit(this); 
																					}
																				}

		/**
		 * Returns the stored data, or null before $$robo$init() has assigned it.
		 */
		public java.lang.Object $$robo$getData() {
			return this.__robo_data__;
		}

																						/**
																						 * A static cache entry that holds either a resolved
																						 * object or the LinkageError from resolving it.
																						 * Indexes 0 to 6 are constructor site, bootstrap
																						 * handle, constructor target, run site, run target,
																						 * init site and init bootstrap handle.
																						 */
																						private final static class Linkage {
																							static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
																							final Object value;
																							final LinkageError error;
																							Linkage(Object value, LinkageError error) {
																								this.value = value;
																								this.error = error;
																							}
																							/**
																							 * Only the first entry stored in a cell is kept.
																							 * Losing threads read the winner back, so racing
																							 * resolutions still agree on one site or one error.
																							 */
																							static Linkage keep(int cell, Object value, LinkageError error) {
																								cells.compareAndSet(cell, null, new Linkage(value, error));
																								return cells.get(cell);
																							}
																							/**
																							 * A stored error is thrown again on each use instead
																							 * of repeating the lookup.
																							 */
																							Object get() {
																								if (error != null)
																									throw error;
																								return value;
																							}
																							/**
																							 * Runs the bootstrap with the given arguments and
																							 * accepts the result only if it is a CallSite.
																							 * Throwables that are not Errors become
																							 * BootstrapMethodError.
																							 */
																							static Object site(MethodHandle bootstrap, Object... arguments) {
																								try {
																									Object made = bootstrap.invokeWithArguments(arguments);
																									if (!(made instanceof CallSite))
																										throw new ClassCastException();
																									// arguments[2] is the requested MethodType. For
																									// example, the init site must have the target type
																									// (CameraDeviceImpl$5)Object, or a
																									// WrongMethodTypeException is raised here and
																									// wrapped.
																									if (!((CallSite) made).getTarget().type().equals(arguments[2]))
																										throw new WrongMethodTypeException();
																									return made;
																								} catch (Error e) {
																									throw e;
																								} catch (Throwable t) {
																									throw new BootstrapMethodError(t);
																								}
																							}
																							static Object constant(MethodHandle bootstrap, Object... arguments) {
																								try {
																									if (bootstrap.type().parameterCount() < 2
																											|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
																										throw new BootstrapMethodError();
																									return MethodHandles.identity((Class<?>) arguments[2])
																											.invoke(bootstrap.invokeWithArguments(arguments));
																								} catch (Error e) {
																									throw e;
																								} catch (Throwable t) {
																									throw new BootstrapMethodError(t);
																								}
																							}
																							/**
																							 * Turns a ReflectiveOperationException into the
																							 * closest LinkageError. An existing LinkageError
																							 * cause is reused directly, and otherwise the later
																							 * checks pick IllegalAccessError, NoSuchMethodError
																							 * or NoSuchFieldError over the default
																							 * IncompatibleClassChangeError.
																							 */
																							static LinkageError failure(ReflectiveOperationException e) {
																								if (e.getCause() instanceof LinkageError)
																									return (LinkageError) e.getCause();
																								LinkageError error = new IncompatibleClassChangeError(e.getMessage());
																								if (e instanceof IllegalAccessException)
																									error = new IllegalAccessError(e.getMessage());
																								if (e instanceof NoSuchMethodException)
																									error = new NoSuchMethodError(e.getMessage());
																								if (e instanceof NoSuchFieldException)
																									error = new NoSuchFieldError(e.getMessage());
																								// The chained cause is the inner exception when
																								// there is one, and otherwise the reflective
																								// exception itself.
																								error.initCause((e.getCause() == null) ? e : e.getCause());
																								return error;
																							}
																							/**
																							 * The generic cast is erased, so checked exceptions
																							 * from a linked target are rethrown as they are,
																							 * without a throws clause.
																							 */
																							static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
																								throw (T) t;
																							}
																						}

																						/**
																						 * Cell 0 holds either the "__constructor__" site,
																						 * bootstrapped with the private body's handle and an
																						 * int argument of 0, or the LinkageError raised
																						 * while building it. The target is then invoked with
																						 * exactly (self, device).
																						 */
																						private static void linkConstructor(android.hardware.camera2.impl.CameraDeviceImpl$5 self, android.hardware.camera2.impl.CameraDeviceImpl device) {
																							Linkage linked = Linkage.cells.get(0);
																							if (linked == null) {
																								try {
																									linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
																								} catch (LinkageError e) {
																									linked = Linkage.keep(0, null, e);
																								}
																							}
																							try {
																								((CallSite) linked.get()).getTarget().invokeExact(self, device);
																							} catch (Throwable t) {
																								// The linked body's exceptions propagate unchanged.
																								throw Linkage.pass(t);
																							}
																						}
																						/**
																						 * Static bootstrap lookup cached in cell 1. Its
																						 * signature is (Lookup, String, MethodType,
																						 * MethodHandle, int) returning CallSite.
																						 */
																						private static MethodHandle bootstrapHandle() {
																							Linkage linked = Linkage.cells.get(1);
																							if (linked == null) {
																								try {
																									linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
																								} catch (ReflectiveOperationException e) {
																									linked = Linkage.keep(1, null, Linkage.failure(e));
																								} catch (LinkageError e) {
																									linked = Linkage.keep(1, null, e);
																								}
																							}
																							return (MethodHandle) linked.get();
																						}
																						private static MethodType bootstrapType() {
																							java.lang.Class<?>[] parameter = new java.lang.Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
																							return MethodType.methodType(CallSite.class, parameter);
																						}
																						private static MethodType constructorType() {
																							java.lang.Class<?>[] parameter = new java.lang.Class<?>[] {android.hardware.camera2.impl.CameraDeviceImpl$5.class, android.hardware.camera2.impl.CameraDeviceImpl.class};
																							return MethodType.methodType(void.class, parameter);
																						}
																						/**
																						 * A non-virtual handle to the private constructor
																						 * body. With its added receiver, its type equals
																						 * constructorType().
																						 */
																						private static MethodHandle constructorHandle() {
																							Linkage linked = Linkage.cells.get(2);
																							if (linked == null) {
																								try {
																									linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceImpl$5.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_5$__constructor__", constructorTargetType(), CameraDeviceImpl$5.class), null);
																								} catch (ReflectiveOperationException e) {
																									linked = Linkage.keep(2, null, Linkage.failure(e));
																								} catch (LinkageError e) {
																									linked = Linkage.keep(2, null, e);
																								}
																							}
																							return (MethodHandle) linked.get();
																						}
																						private static MethodType constructorTargetType() {
																							java.lang.Class<?>[] parameter = new java.lang.Class<?>[] {android.hardware.camera2.impl.CameraDeviceImpl.class};
																							return MethodType.methodType(void.class, parameter);
																						}
																						/**
																						 * Resolves cell 3 the same way as the constructor
																						 * site, then invokes the run target with only the
																						 * receiver.
																						 */
																						private static void linkRun(android.hardware.camera2.impl.CameraDeviceImpl$5 self) {
																							Linkage linked = Linkage.cells.get(3);
																							if (linked == null) {
																								try {
																									linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
																								} catch (LinkageError e) {
																									linked = Linkage.keep(3, null, e);
																								}
																							}
																							try {
																								((CallSite) linked.get()).getTarget().invokeExact(self);
																							} catch (Throwable t) {
																								throw Linkage.pass(t);
																							}
																						}
																						private static MethodType runType() {
																							java.lang.Class<?>[] parameter = new java.lang.Class<?>[] {android.hardware.camera2.impl.CameraDeviceImpl$5.class};
																							return MethodType.methodType(void.class, parameter);
																						}
																						/**
																						 * findSpecial on the private run body gives
																						 * (CameraDeviceImpl$5)void, which is what runType()
																						 * asks of the site.
																						 */
																						private static MethodHandle runHandle() {
																							Linkage linked = Linkage.cells.get(4);
																							if (linked == null) {
																								try {
																									linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceImpl$5.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_5$run", voidNoArgsType(), CameraDeviceImpl$5.class), null);
																								} catch (ReflectiveOperationException e) {
																									linked = Linkage.keep(4, null, Linkage.failure(e));
																								} catch (LinkageError e) {
																									linked = Linkage.keep(4, null, e);
																								}
																							}
																							return (MethodHandle) linked.get();
																						}
																						private static MethodType voidNoArgsType() {
																							java.lang.Class<?>[] parameter = new java.lang.Class<?>[] {};
																							return MethodType.methodType(void.class, parameter);
																						}
																						/**
																						 * Cell 5 holds the "initializing" site, built by
																						 * bootstrapInit from only a lookup, a name and a
																						 * type. Its target's Object result becomes
																						 * __robo_data__.
																						 */
																						private static java.lang.Object linkInit(android.hardware.camera2.impl.CameraDeviceImpl$5 self) {
																							Linkage linked = Linkage.cells.get(5);
																							if (linked == null) {
																								try {
																									linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
																								} catch (LinkageError e) {
																									linked = Linkage.keep(5, null, e);
																								}
																							}
																							try {
																								return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
																							} catch (Throwable t) {
																								throw Linkage.pass(t);
																							}
																						}
																						/**
																						 * Static lookup of bootstrapInit, cached in cell 6
																						 * together with any lookup failure.
																						 */
																						private static MethodHandle initBootstrapHandle() {
																							Linkage linked = Linkage.cells.get(6);
																							if (linked == null) {
																								try {
																									linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
																								} catch (ReflectiveOperationException e) {
																									linked = Linkage.keep(6, null, Linkage.failure(e));
																								} catch (LinkageError e) {
																									linked = Linkage.keep(6, null, e);
																								}
																							}
																							return (MethodHandle) linked.get();
																						}
																						private static MethodType initBootstrapType() {
																							java.lang.Class<?>[] parameter = new java.lang.Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
																							return MethodType.methodType(CallSite.class, parameter);
																						}
																						private static MethodType initType() {
																							java.lang.Class<?>[] parameter = new java.lang.Class<?>[] {android.hardware.camera2.impl.CameraDeviceImpl$5.class};
																							return MethodType.methodType(java.lang.Object.class, parameter);
																						}
	/**
	 * Becomes true after a completed run. Only the linked constructor body writes false, and an
	 * instance made with the no-argument constructor starts at the field default.
	 */
	private boolean mClosedOnce;

	/**
	 * Notifies the session callback first, then the device callback, then records that the close
	 * was delivered.
	 */
	private final void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_5$run() {
				// A second run on the same instance throws AssertionError before either callback
				// is called.
				if (mClosedOnce) {
					throw new AssertionError("Don't post #onClosed more than once");
				}
				android.hardware.camera2.impl.CameraDeviceImpl.StateCallbackKK sessionCallback = null;
				// Only the field read happens under mInterfaceLock. Both callbacks run after the
				// lock is released.
				synchronized(device.mInterfaceLock) {
					sessionCallback = device.mSessionStateCallback;
				}
				// The session callback is optional and skipped when null.
				if (sessionCallback != null) {
					sessionCallback.onClosed(device);
				}
				// The device callback is called without a null check.
				device.mDeviceCallback.onClosed(device);
				// The flag is set only after both callbacks return. If either callback throws, it
				// stays false and a later run would notify again.
				mClosedOnce = true;
	}

	/**
	 * Target of the constructor call site, located through findSpecial. It writes false
	 * explicitly, the same as the field default.
	 */
	private void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_5$__constructor__(android.hardware.camera2.impl.CameraDeviceImpl device) { mClosedOnce = false; }
}
