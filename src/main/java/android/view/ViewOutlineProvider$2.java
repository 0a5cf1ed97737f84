/*
 * Gives a View an outline rectangle covering its full width and height, starting at the top-left
 * corner. Both construction and getOutline go through call sites obtained from Robolectric's
 * InvokeDynamicSupport. Each public entry hands off to a static invoke method. That method links
 * its CallSite on first use, caches it in one slot of the shared Linkage.cells array, and calls
 * its target with invokeExact. The target reaches a private implementation method bound with
 * findSpecial. Per-instance data from the init call site is stored in __robo_data__ before the
 * constructor call site runs.
 */
package android.view;

import android.graphics.Outline;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(value = "This class is final. Consider either:\n"+
    "1. Using the real class.\n"+
    "2. If it's a pure data class, adding a Robolectric Builder for it.\n"+
    "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ViewOutlineProvider$2
extends ViewOutlineProvider
implements ShadowedObject {

	/**
	 * Holds the object returned by the init call site. It is transient, so Java serialization
	 * skips it, and $$robo$init sets it at most once.
	 */
	public transient Object __robo_data__;

	/**
	 * Passes this, view and outline to the call site cached in cell 3 rather than computing the
	 * rectangle here.
	 */
	public void getOutline(View view, Outline outline) {
invokeGetOutline(this,view,outline);
}
	private void __constructor__() {
		$$robo$$android_view_ViewOutlineProvider_2$__constructor__();
	}

	ViewOutlineProvider$2() {
		// Per-instance data is set before the constructor call site runs, so $$robo$getData()
		// already returns it while that target executes.
		$$robo$init();
		invokeConstructor(this);
	}

	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = initData(this);
		}
	}

	public Object $$robo$getData() {
		return __robo_data__;
	}

	private void $$robo$$android_view_ViewOutlineProvider_2$__constructor__() { }

	private final void $$robo$$android_view_ViewOutlineProvider_2$getOutline(
      View view, Outline outline) {
		// Example: a view 100 wide and 50 high gets left 0, top 0, right 100, bottom 50; padding
		// is ignored.
		outline.setRect(0, 0, view.getWidth(), view.getHeight());
	}

	private static void invokeConstructor(ViewOutlineProvider$2 self) {
		// Cell 0 holds the constructor call site; a null slot means it has not been linked yet.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// Links through InvokeDynamicSupport.bootstrap with lookup, name, exact type, the
				// handle of the private empty constructor body and the int 0.
				linked = Linkage.keep(0, Linkage.site(
						bootstrapHandle(),
						MethodHandles.lookup(),
						"__constructor__",
						constructorType(),
						constructorHandle(),
						0
					),
					null);
			}
			catch (LinkageError e) {
				// The failure is cached as well, so every later call rethrows the same error
				// instead of retrying the link.
				linked = Linkage.keep(0, null, e);
			}
		}
		// invokeExact needs the exact static type, so the declared type of self must match
		// constructorType.
		try {
			((CallSite) linked.get()).getTarget().invokeExact(self);
		}
		catch (Throwable __threw) {
			// pass rethrows the target's throwable unchanged, so checked exceptions escape without
			// wrapping.
			throw Linkage
					.pass(__threw);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the bootstrap handle shared by the constructor and getOutline sites.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(
								InvokeDynamicSupport.class,
								"bootstrap",
								bootstrapType()
						),
						null);
			}
			catch (ReflectiveOperationException ex) {
				// failure converts the reflective exception into a LinkageError so it can be
				// cached and thrown from get().
				linked = Linkage.keep(1, null, Linkage.failure(ex));
			}
			catch (LinkageError e) {
				linked = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {
				MethodHandles.Lookup.class,
				String.class,
				MethodType.class,
				MethodHandle.class,
				int.class
		};
		// findStatic fails unless bootstrap has exactly this shape: (Lookup, String, MethodType,
		// MethodHandle, int) returning CallSite.
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType constructorType() {
		Class<?>[] parameters = {ViewOutlineProvider$2.class};
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				// findSpecial with this class as caller binds the private method without virtual
				// dispatch and prepends the receiver, giving (ViewOutlineProvider$2)void to match
				// constructorType.
				linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
						ViewOutlineProvider$2.class,
						"$$robo$$android_view_ViewOutlineProvider_2$__constructor__",
						voidNoArgsType(),
						ViewOutlineProvider$2.class
				), null);
			}
			catch (ReflectiveOperationException ex) {
				linked = Linkage.keep(2, null, Linkage.failure(ex));
			}
			catch (LinkageError e) {
				linked = Linkage.keep(2, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType voidNoArgsType() {
		Class<?>[] parameters = {};
		return MethodType.methodType(void.class, parameters);
	}

	private static void invokeGetOutline(ViewOutlineProvider$2 self, View view,
      Outline outline) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(
						bootstrapHandle(),
						MethodHandles.lookup(),
						"getOutline",
						getOutlineType(),
						getOutlineHandle(),
						0
					),
					null);
			}
			catch (LinkageError e) {
				linked = Linkage.keep(3, null, e);
			}
		}
		// The casts fix the static argument types to (ViewOutlineProvider$2, View, Outline), which
		// invokeExact compares with getOutlineType.
		try {
			((CallSite) linked.get()).getTarget().invokeExact(
					(ViewOutlineProvider$2) self,
					(View) view,
					(Outline) outline);
		}
		catch (Throwable __threw) {
			throw Linkage.pass(__threw);
		}
	}

	private static MethodType getOutlineType() {
		Class<?>[] parameters = {
				ViewOutlineProvider$2.class,
				View.class,
				Outline.class
		};
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle getOutlineHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				// After findSpecial adds the receiver to getOutlineImplType, the handle type
				// becomes (ViewOutlineProvider$2, View, Outline)void, the type site checks
				// against.
				linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(
						ViewOutlineProvider$2.class,
						"$$robo$$android_view_ViewOutlineProvider_2$getOutline",
						getOutlineImplType(),
						ViewOutlineProvider$2.class
				), null);
			}
			catch (ReflectiveOperationException ex) {
				linked = Linkage.keep(4, null, Linkage.failure(ex));
			}
			catch (LinkageError e) {
				linked = Linkage.keep(4, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType getOutlineImplType() {
		Class<?>[] parameters = {
				View.class,
				Outline.class
		};
		return MethodType.methodType(void.class, parameters);
	}

	private static Object initData(ViewOutlineProvider$2 self) {
		// Cell 5 caches the init call site, which is linked through bootstrapInit with only
		// lookup, name and type.
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(
						initBootstrapHandle(),
						MethodHandles.lookup(),
						"initializing",
						initType()
					),
					null);
			}
			catch (LinkageError e) {
				linked = Linkage.keep(5, null, e);
			}
		}
		try {
			// Casting the result to Object makes the call's return type equal initType's, as
			// invokeExact requires.
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(
					(ViewOutlineProvider$2) self);
		}
		catch (Throwable __threw) {
			throw Linkage.pass(__threw);
		}
	}

	private static MethodHandle initBootstrapHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6,
						MethodHandles.lookup().findStatic(
								InvokeDynamicSupport.class,
								"bootstrapInit",
								initBootstrapType()
						),
						null);
			}
			catch (ReflectiveOperationException ex) {
				linked = Linkage.keep(6, null, Linkage.failure(ex));
			}
			catch (LinkageError e) {
				linked = Linkage.keep(6, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType initBootstrapType() {
		Class<?>[] parameters = {
				MethodHandles.Lookup.class,
				String.class,
				MethodType.class
		};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initType() {
		Class<?>[] parameters = {ViewOutlineProvider$2.class};
		return MethodType.methodType(Object.class, parameters);
	}

	// Caches each linked call site or handle, or the error raised while linking it, once per cell.
	private static final class Linkage {
		/**
		 * Seven cells, indexed 0 to 6 by the static methods above; each starts null and is filled
		 * once.
		 */
		final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet fills only an empty cell, so when threads race the first stored
			// Linkage wins and every caller gets that one back.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				// args[2] is the expected MethodType. A ClassCastException or
				// WrongMethodTypeException thrown here is not an Error, so the last catch wraps it
				// in BootstrapMethodError.
				Object result = bootstrap.invokeWithArguments(args);
				if( ! (result instanceof CallSite) ) {
					throw new ClassCastException();
				}
				if( ! ((CallSite) result).getTarget().type().equals(args[2]) ) {
					throw new WrongMethodTypeException();
				}
				return result;
			}
			catch(Error ex) {
				// A BootstrapMethodError is itself a LinkageError, so callers cache either kind.
				throw ex;
			}
			catch(Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class ) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			}
			catch(Error ex) {
				throw ex;
			}
			catch(Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}
		static LinkageError failure(ReflectiveOperationException rofex) {
			// Example: an IllegalAccessException with no cause becomes an IllegalAccessError whose
			// cause is that exception. A LinkageError cause is returned as is.
			if( rofex.getCause() instanceof LinkageError ) {
				return (LinkageError)(rofex.getCause());
			}
			LinkageError le = new IncompatibleClassChangeError(rofex.getMessage());
			if( rofex instanceof IllegalAccessException ) {
				le = new IllegalAccessError(rofex.getMessage());
			}
			if( rofex instanceof NoSuchMethodException ) {
				le = new NoSuchMethodError(rofex.getMessage());
			}
			if( rofex instanceof NoSuchFieldException ) {
				le = new NoSuchFieldError(rofex.getMessage());
			}
			le.initCause(rofex.getCause() == null ? rofex : rofex.getCause());
			return le;
		}
		// Rethrows any throwable unchecked; never actually returns.
		static <T extends Throwable> RuntimeException pass(Throwable threw) throws T {
			throw (T) threw;
		}
	}

}
