/*
 * Builds a task that tells a camera device's session state callback that the device is busy, as
 * long as the device still has a remote device. Neither the constructor nor run() executes its
 * body directly. Each one fetches, once per class, a CallSite that InvokeDynamicSupport's
 * bootstrap method builds from a handle to the matching private $$robo$$ method, and then invokes
 * that site's target. The static Linkage cells cache each resolved handle, call site or linkage
 * failure, so later instances and calls reuse the same result. Both constructors call
 * $$robo$init(), which fills __robo_data__ through a separate "initializing" call site.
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

public class CameraDeviceImpl$4 implements Runnable, ShadowedObject {
	/**
	 * Per-instance data returned by the "initializing" call site. It is transient, so
	 * serialization skips it, and it stays null until $$robo$init() stores a value.
	 */
	public transient java.lang.Object __robo_data__;
	/**
	 * The device whose interface lock, remote device and session callback the run body reads. The
	 * one-argument constructor assigns it directly before linking, so it is set even though the
	 * linked constructor body does nothing.
	 */
	android.hardware.camera2.impl.CameraDeviceImpl device;

	/**
	 * Target of the constructor call site, located by constructorHandle() through findSpecial. Its
	 * body is empty, so the field assignment in the one-argument constructor is all the setup that
	 * happens.
	 */
	private void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_4$__constructor__(android.hardware.camera2.impl.CameraDeviceImpl device) {
	}

	private void __constructor__(android.hardware.camera2.impl.CameraDeviceImpl device) {
		$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_4$__constructor__(device);
	}

	/**
	 * Stores the device, creates the per-instance data, then sends the argument through the linked
	 * constructor site. If linking ever failed, every later construction rethrows the same cached
	 * LinkageError.
	 */
	CameraDeviceImpl$4(android.hardware.camera2.impl.CameraDeviceImpl device) {
		this.device = device;
		$$robo$init();
		linkConstructor(this, device); 
	}

	@Override
	public void run() {
		// Dispatches through call site cell 3, so the target that the bootstrap installed decides
		// what runs, not a direct call to the private body.
		linkRun(this); 
	}

	/**
	 * Skips both the device assignment and the constructor call site; only the per-instance data
	 * is set up, and device keeps its default null.
	 */
	public CameraDeviceImpl$4() {
		$$robo$init();
	}

																				protected void $$robo$init() {
																					// The null check makes repeat calls do nothing once
																					// data exists, so the site is invoked at most once
																					// per instance through this method.
																					if (__robo_data__ == null) {
																						__robo_data__ = linkInit(this); 
																					}
																				}

		/**
		 * Returns whatever $$robo$init() stored, or null if nothing has been stored yet.
		 */
		public java.lang.Object $$robo$getData() {
			return this.__robo_data__;
		}

																						/**
																						 * One resolved link: either a value or the
																						 * LinkageError that resolving it threw. The seven
																						 * static cells are shared by all instances: 0
																						 * constructor site, 1 bootstrap handle, 2
																						 * constructor target, 3 run site, 4 run target, 5
																						 * init site, 6 init bootstrap handle.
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
																							 * compareAndSet from null lets the first stored
																							 * entry win. A thread that loses a race gets the
																							 * winner's entry back, so every caller sees one
																							 * value or one error. For example, if two threads
																							 * both build a run site, only the first is kept and
																							 * both invoke it.
																							 */
																							static Linkage keep(int cell, Object value, LinkageError error) {
																								cells.compareAndSet(cell, null, new Linkage(value, error));
																								return cells.get(cell);
																							}
																							/**
																							 * Rethrows the cached error on every use, so a
																							 * failed link fails the same way each time and is
																							 * not retried.
																							 */
																							Object get() {
																								if (error != null)
																									throw error;
																								return value;
																							}
																							/**
																							 * Calls the bootstrap with (lookup, name, type,
																							 * extra arguments), then requires a CallSite whose
																							 * target type equals arguments[2], the requested
																							 * MethodType. An Error passes through unchanged, and
																							 * any other throwable is wrapped in a
																							 * BootstrapMethodError.
																							 */
																							static Object site(MethodHandle bootstrap, Object... arguments) {
																								try {
																									Object made = bootstrap.invokeWithArguments(arguments);
																									if (!(made instanceof CallSite))
																										throw new ClassCastException();
																									// For example, linkRun requests
																									// (CameraDeviceImpl$4)void, and a site whose target
																									// has any other type is rejected here, before
																									// invokeExact is ever attempted.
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
																							 * Converts a reflective lookup failure into a
																							 * LinkageError. A LinkageError cause is returned as
																							 * it is. IllegalAccessException,
																							 * NoSuchMethodException and NoSuchFieldException
																							 * become the matching Error, and anything else
																							 * becomes IncompatibleClassChangeError.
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
																								// Attaches the underlying cause, or the exception
																								// itself when it has none, so the first failure
																								// stays visible in the stack trace.
																								error.initCause((e.getCause() == null) ? e : e.getCause());
																								return error;
																							}
																							/**
																							 * Throws any Throwable, checked or not, without
																							 * wrapping it, because the cast to T is erased. The
																							 * RuntimeException return type only lets callers
																							 * write "throw pass(t)".
																							 */
																							static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
																								throw (T) t;
																							}
																						}

																						/**
																						 * On first use, fills cell 0 by bootstrapping a
																						 * "__constructor__" site with the target handle and
																						 * an int argument of 0. If that fails, it caches the
																						 * LinkageError instead. The target is invoked with
																						 * exactly (self, device), which must match
																						 * constructorType().
																						 */
																						private static void linkConstructor(android.hardware.camera2.impl.CameraDeviceImpl$4 self, android.hardware.camera2.impl.CameraDeviceImpl device) {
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
																								// Exceptions from the linked body reach the caller
																								// with their own type, not wrapped.
																								throw Linkage.pass(t);
																							}
																						}
																						/**
																						 * Looks up InvokeDynamicSupport.bootstrap with the
																						 * five-parameter signature from bootstrapType() and
																						 * keeps it in cell 1. Both the constructor site and
																						 * the run site use it.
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
																							java.lang.Class<?>[] parameter = new java.lang.Class<?>[] {android.hardware.camera2.impl.CameraDeviceImpl$4.class, android.hardware.camera2.impl.CameraDeviceImpl.class};
																							return MethodType.methodType(void.class, parameter);
																						}
																						/**
																						 * findSpecial with this class as the caller gives a
																						 * non-virtual handle to the private body. The handle
																						 * adds a leading receiver, so its type becomes
																						 * (CameraDeviceImpl$4, CameraDeviceImpl)void and
																						 * matches constructorType().
																						 */
																						private static MethodHandle constructorHandle() {
																							Linkage linked = Linkage.cells.get(2);
																							if (linked == null) {
																								try {
																									linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceImpl$4.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_4$__constructor__", constructorTargetType(), CameraDeviceImpl$4.class), null);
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
																						 * Follows the same pattern as linkConstructor but
																						 * uses cells 3 and 4, and the receiver is the only
																						 * argument passed to the target.
																						 */
																						private static void linkRun(android.hardware.camera2.impl.CameraDeviceImpl$4 self) {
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
																							java.lang.Class<?>[] parameter = new java.lang.Class<?>[] {android.hardware.camera2.impl.CameraDeviceImpl$4.class};
																							return MethodType.methodType(void.class, parameter);
																						}
																						/**
																						 * Handle to the private run body. The receiver that
																						 * findSpecial adds turns voidNoArgsType() into
																						 * (CameraDeviceImpl$4)void.
																						 */
																						private static MethodHandle runHandle() {
																							Linkage linked = Linkage.cells.get(4);
																							if (linked == null) {
																								try {
																									linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceImpl$4.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_4$run", voidNoArgsType(), CameraDeviceImpl$4.class), null);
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
																						 * Bootstraps the "initializing" site in cell 5 with
																						 * only a lookup, a name and a type, then returns the
																						 * object its target yields for self. The cast
																						 * matches the Object return type in initType().
																						 */
																						private static java.lang.Object linkInit(android.hardware.camera2.impl.CameraDeviceImpl$4 self) {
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
																						 * Looks up InvokeDynamicSupport.bootstrapInit with
																						 * the three-parameter signature from
																						 * initBootstrapType() and caches it in cell 6.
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
																							java.lang.Class<?>[] parameter = new java.lang.Class<?>[] {android.hardware.camera2.impl.CameraDeviceImpl$4.class};
																							return MethodType.methodType(java.lang.Object.class, parameter);
																						}
	/**
	 * Reads the session callback under the device's interface lock, then calls onBusy outside the
	 * lock.
	 */
	private final void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_4$run() {
				android.hardware.camera2.impl.CameraDeviceImpl.StateCallbackKK sessionCallback = null;
				synchronized(device.mInterfaceLock) {
					// When there is no remote device, the method returns before reading the
					// callback, so nothing is notified.
					if (device.mRemoteDevice == null) return;
					sessionCallback = device.mSessionStateCallback;
				}
				// The local copy means the null check and the call use the same callback even if
				// the field changes after the lock is released. Calling onBusy outside the
				// synchronized block keeps callback code from running while mInterfaceLock is
				// held.
				if (sessionCallback != null) {
					sessionCallback.onBusy(device);
				}
	}
}
