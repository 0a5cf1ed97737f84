/*
 * Gives each new instance a per-object data value that Robolectric's
 * InvokeDynamicSupport.bootstrapInit supplies through a call site named "initializing". The
 * constructor calls $$robo$init, which stores the value in __robo_data__; $$robo$getData reads it
 * back. The bootstrap handle and the call site are each resolved once and cached in the two slots
 * of Linkage.cells, which every instance shares. A failure while linking is cached as well.
 */
package android.icu.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Bidi$1 implements ShadowedObject {

	public transient Object __robo_data__;

	public Bidi$1() {
		$$robo$init();
	}
	protected void $$robo$init() {
		// The null check keeps the first value, so calling $$robo$init again does not replace the
		// data.
		if (__robo_data__ == null) __robo_data__ = initSite(this);
	}
	public Object $$robo$getData() {
		return __robo_data__;
	}
	private static Object initSite(Bidi$1 target) {
		// Slot 0 holds the linked "initializing" call site and slot 1 holds the bootstrap handle;
		// later calls reuse them without looking them up again.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) try {
			linked = Linkage.keep(0, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
		} catch (LinkageError err) {
			// A failed link is cached, so every later construction rethrows the same LinkageError
			// instead of trying to bootstrap again.
			linked = Linkage.keep(0, null, err);
		}
		try {
			return (Object) ((CallSite)linked.get()).getTarget().invokeExact(target);
		} catch (Throwable th) {
			// pass rethrows the original throwable unchanged, checked or not, so callers see the
			// target's own exception.
			throw Linkage.pass(th);
		}
	}
	private static MethodHandle bootstrapInitHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) try {
			linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
		} catch (ReflectiveOperationException ex) {
			linked = Linkage.keep(1, null, Linkage.failure(ex));
		} catch (LinkageError err) {
			linked = Linkage.keep(1, null, err);
		}
		return (MethodHandle)  linked.get();
	}
	private static MethodType bootstrapInitType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}
	private static MethodType initSiteType() {
		return MethodType.methodType(Object.class, Bidi$1.class);
	}

	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value; this.error = error;
		}
		static Linkage keep(int index, Object value, LinkageError error) {
			// When threads race, compareAndSet lets only the first Linkage stored in a slot win.
			// keep returns whatever the slot holds, so a losing thread uses the winner's value.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}
		Object get() {
			if (error != null) throw error;
			return value;
		}
		static Object site(MethodHandle boot, Object... info) {
			try {
				Object ret = boot.invokeWithArguments(info);
				if (ret instanceof CallSite == false) throw new ClassCastException();
				// info[2] is the requested MethodType, and the target must match it exactly.
				// Otherwise a later invokeExact would fail with a less clear error.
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
			// A reflective exception becomes the matching LinkageError. For example,
			// NoSuchMethodException becomes NoSuchMethodError, with the cause set so the original
			// trace is kept.
			if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
			LinkageError ret = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) ret = new IllegalAccessError(ex.getMessage());
			if (ex instanceof NoSuchMethodException) ret = new NoSuchMethodError(ex.getMessage());
			if (ex instanceof NoSuchFieldException) ret = new NoSuchFieldError(ex.getMessage());
			ret.initCause(ex.getCause() == null ? ex : ex.getCause());
			return ret;
		}
		static <T extends Throwable> RuntimeException pass(Throwable trouble) throws T {
			// At each call site T is inferred as an unchecked type, so a checked throwable leaves
			// here without being wrapped. The RuntimeException return type only lets callers write
			// "throw".
			throw (T) trouble;
		}
	}
}
