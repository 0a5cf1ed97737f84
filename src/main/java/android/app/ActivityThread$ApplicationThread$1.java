/*
 * Wraps a call to ApplicationThread.dumpDatabaseInfo(fd, args) as a Runnable whose run and
 * constructor are dispatched through call sites bootstrapped by InvokeDynamicSupport. run passes
 * the receiver to linkRun. On first use, linkRun builds a CallSite from the bootstrap handle and a
 * findSpecial handle to the private $$robo$$ run body, caches it in the static Linkage.cells
 * array, and invokes its target. The constructor stores the three captured values as fields, and
 * the body reads those fields when run executes. Each of the seven slots is filled at most once,
 * and a linkage failure is cached and rethrown on later calls.
 */
package android.app;

import java.io.FileDescriptor;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActivityThread$ApplicationThread$1 implements Runnable, ShadowedObject {
	/**
	 * Per-instance object from the initializing call site; set by $$robo$init and left out of Java
	 * serialization.
	 */
	public transient Object __robo_data__;
	/*synthetic*/ ActivityThread.ApplicationThread applicationThread;
	/*synthetic*/ FileDescriptor fd;
	/*synthetic*/ String[] args;
	private void $$robo$$android_app_ActivityThread_ApplicationThread_1$__constructor__(ActivityThread.ApplicationThread thread, FileDescriptor descriptor, String[] arguments) {
	}
	private void __constructor__(ActivityThread.ApplicationThread thread, FileDescriptor descriptor, String[] arguments) {
		$$robo$$android_app_ActivityThread_ApplicationThread_1$__constructor__(thread, descriptor, arguments);
	}
	/**
	 * The fields are assigned before $$robo$init and the constructor call site run, so anything
	 * reached through those sites already sees the captured thread, descriptor and arguments.
	 */
	ActivityThread$ApplicationThread$1(ActivityThread.ApplicationThread thread, FileDescriptor descriptor, String[] arguments) {
		applicationThread = thread;
		fd = descriptor;
		args = arguments;
		$$robo$init();
		linkConstructor(this, thread, descriptor, arguments);
	}
	/**
	 * Leaves the three captured fields null, so a call through run needs an instance built by the
	 * three-argument constructor.
	 */
	public ActivityThread$ApplicationThread$1() {
		$$robo$init();
	}
	@Override
	public void run() {
		linkRun(this);
	}
	private final void $$robo$$android_app_ActivityThread_ApplicationThread_1$run() {
		(applicationThread).dumpDatabaseInfo((fd), (args));
	}
	/**
	 * Both constructors call this. The null check keeps existing data rather than invoking the
	 * initializing site twice.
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
	 * Slot 0 caches the constructor site; a LinkageError while building it is stored instead, so
	 * later calls rethrow it. The exact call must use the static types
	 * (ActivityThread$ApplicationThread$1, ApplicationThread, FileDescriptor, String[])void from
	 * constructorType.
	 */
	private static void linkConstructor(ActivityThread$ApplicationThread$1 receiver, ActivityThread.ApplicationThread thread, FileDescriptor descriptor, String[] arguments) {
		Linkage cell = ActivityThread$ApplicationThread$1.Linkage.cells.get(0);
		if(cell == (null)) {
			try {
				// args[2] is constructorType(), which site compares with the returned target's
				// type. The trailing 0 fills the bootstrap's int parameter.
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(0, ActivityThread$ApplicationThread$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (null));
			}
			catch(LinkageError e) {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(0, (null), e);
			}
		}
		try {
			((CallSite)cell.get()).getTarget().invokeExact(receiver, thread, descriptor, arguments);
			return;
		}
		catch(Throwable t) {
			throw ActivityThread$ApplicationThread$1.Linkage.<RuntimeException>pass(t);
		}
	}
	/**
	 * Slot 1 holds the bootstrap handle shared by the constructor and run sites. Reflective
	 * failures become LinkageErrors through failure and are cached.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage cell = ActivityThread$ApplicationThread$1.Linkage.cells.get(1);
		if(cell == (null)) {
			try {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(1, bootstrapHandleValue(), (null));
			}
			catch(ReflectiveOperationException e) {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(1, (null), ActivityThread$ApplicationThread$1.Linkage.failure(e));
			}
			catch(LinkageError e) {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(1, (null), e);
			}
		}
		return (MethodHandle)(cell.get());
	}
	private static MethodHandle bootstrapHandleValue() throws ReflectiveOperationException {
		MethodHandle bootstrap = (MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()));
		return bootstrap;
	}
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	private static MethodType constructorType() {
		Class<?>[] parameters = {ActivityThread$ApplicationThread$1.class, ActivityThread.ApplicationThread.class, FileDescriptor.class, String[].class};
		return MethodType.methodType(void.class, parameters);
	}
	private static MethodHandle constructorHandle() {
		Linkage cell = ActivityThread$ApplicationThread$1.Linkage.cells.get(2);
		if(cell == (null)) {
			try {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(2, constructorHandleValue(), (null));
			}
			catch(ReflectiveOperationException e) {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(2, (null), ActivityThread$ApplicationThread$1.Linkage.failure(e));
			}
			catch(LinkageError e) {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(2, (null), e);
			}
		}
		return (MethodHandle)(cell.get());
	}
	private static MethodHandle constructorHandleValue() throws ReflectiveOperationException {
		// findSpecial prepends the receiver to constructorImplType's three parameters, giving
		// exactly the four of constructorType, which site requires of the target.
		MethodHandle low = (MethodHandles.lookup().findSpecial(ActivityThread$ApplicationThread$1.class, "$$robo$$android_app_ActivityThread_ApplicationThread_1$__constructor__", constructorImplType(), ActivityThread$ApplicationThread$1.class));
		return low;
	}
	private static MethodType constructorImplType() {
		Class<?>[] parameters = {ActivityThread.ApplicationThread.class, FileDescriptor.class, String[].class};
		return MethodType.methodType(void.class, parameters);
	}
	/**
	 * Slot 3 caches the run site and slot 4 its implementation handle. The site type
	 * (ActivityThread$ApplicationThread$1)void carries only the receiver.
	 */
	private static void linkRun(ActivityThread$ApplicationThread$1 receiver) {
		Linkage cell = ActivityThread$ApplicationThread$1.Linkage.cells.get(3);
		if(cell == (null)) {
			try {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(3, ActivityThread$ApplicationThread$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), (null));
			}
			catch(LinkageError e) {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(3, (null), e);
			}
		}
		try {
			((CallSite)cell.get()).getTarget().invokeExact(receiver);
			return;
		}
		catch(Throwable t) {
			throw ActivityThread$ApplicationThread$1.Linkage.<RuntimeException>pass(t);
		}
	}
	private static MethodType runType() {
		Class<?>[] parameters = {ActivityThread$ApplicationThread$1.class};
		return MethodType.methodType(void.class, parameters);
	}
	private static MethodHandle runHandle() {
		Linkage cell = ActivityThread$ApplicationThread$1.Linkage.cells.get(4);
		if(cell == (null)) {
			try {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(4, runHandleValue(), (null));
			}
			catch(ReflectiveOperationException e) {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(4, (null), ActivityThread$ApplicationThread$1.Linkage.failure(e));
			}
			catch(LinkageError e) {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(4, (null), e);
			}
		}
		return (MethodHandle)(cell.get());
	}
	private static MethodHandle runHandleValue() throws ReflectiveOperationException {
		MethodHandle low = (MethodHandles.lookup().findSpecial(ActivityThread$ApplicationThread$1.class, "$$robo$$android_app_ActivityThread_ApplicationThread_1$run", runImplType(), ActivityThread$ApplicationThread$1.class));
		return low;
	}
	private static MethodType runImplType() {
		Class<?>[] parameters = {};
		return MethodType.methodType(void.class, parameters);
	}
	/**
	 * Slot 5 caches a site from the three-argument bootstrapInit, which gets no implementation
	 * handle. Its Object result becomes __robo_data__.
	 */
	private static Object linkInitializing(ActivityThread$ApplicationThread$1 receiver) {
		Linkage cell = ActivityThread$ApplicationThread$1.Linkage.cells.get(5);
		if(cell == (null)) {
			try {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(5, ActivityThread$ApplicationThread$1.Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), (null));
			}
			catch(LinkageError e) {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(5, (null), e);
			}
		}
		try {
			return (Object)((CallSite)cell.get()).getTarget().invokeExact(receiver);
		}
		catch(Throwable t) {
			throw ActivityThread$ApplicationThread$1.Linkage.<RuntimeException>pass(t);
		}
	}
	private static MethodHandle bootstrapInitHandle() {
		Linkage cell = ActivityThread$ApplicationThread$1.Linkage.cells.get(6);
		if(cell == (null)) {
			try {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(6, bootstrapInitHandleValue(), (null));
			}
			catch(ReflectiveOperationException e) {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(6, (null), ActivityThread$ApplicationThread$1.Linkage.failure(e));
			}
			catch(LinkageError e) {
				cell = ActivityThread$ApplicationThread$1.Linkage.keep(6, (null), e);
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
		Class<?>[] parameters = {ActivityThread$ApplicationThread$1.class};
		return MethodType.methodType(Object.class, parameters);
	}
	/**
	 * Cache entry holding either the resolved value or the LinkageError met while resolving it.
	 */
	private static final class Linkage {
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		/**
		 * Only the first entry stored in a slot survives: compareAndSet fails once the slot is
		 * set, and the reread returns the winner. If one thread stores a site and another a cached
		 * error for slot 3, both get whichever landed first.
		 */
		static Linkage keep(int i, Object value, LinkageError error) {
			cells.compareAndSet(i, (null), new Linkage(value, error));
			return cells.get(i);
		}
		/**
		 * Rethrows a stored error every time instead of returning its null value.
		 */
		Object get() {
			if((error)!=(null)) {
				throw error;
			}
			return value;
		}
		/**
		 * Validates the bootstrap result: anything that is not a CallSite, or a target type
		 * unequal to args[2], throws. Non-Error throwables are wrapped in BootstrapMethodError, so
		 * the link methods' LinkageError handlers cache them.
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
		 * Turns a ReflectiveOperationException into a LinkageError. For example, an
		 * IllegalAccessException with no cause becomes an IllegalAccessError with the same message
		 * and that exception as its cause, while an existing LinkageError cause is returned
		 * unchanged.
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
		 * The erased cast lets any Throwable, checked or not, leave the link methods unwrapped; it
		 * never actually returns.
		 */
		@SuppressWarnings("unchecked")
		static	<T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
		/**
		 * Seven slots, 0 to 6, matching the indexes used above.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
	}
}
