/*
 * A frame filter that declares one input port named "frame" and, on each process call, pulls that
 * frame and does nothing further with it. Its constructor, setupPorts, process and per-instance
 * init each pass through a static invoke helper. That helper links a CallSite once, through a
 * bootstrap method of InvokeDynamicSupport, and stores it in a slot of Linkage$.cells, then calls
 * the site's target with the receiver. The targets are private bodies of this class, whose handles
 * are also looked up once and cached in slots. Slots 0 to 8 are shared by all instances, and a
 * failed lookup is stored as a LinkageError and rethrown on every later use of that slot.
 */
package android.filterpacks.base;

import android.filterfw.core.Filter;
import android.filterfw.core.FilterContext;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** This filter does not output anything.
*/
public class NullFilter extends Filter implements ShadowedObject {

	/**
	 * Runs the superclass constructor, then fills __robo_data__, then runs the constructor body
	 * through the call site in slot 0.
	 */
	public NullFilter(String name) {
		super(name);
		// Fills __robo_data__ before the constructor call site runs, so the per-instance data
		// already exists when that site's target is invoked.
		$$robo$init();
		invokeConstructor(this, name);
	}

	/**
	 * Empty constructor body. constructorHandle binds the call site to this method by name, so
	 * renaming it makes the lookup fail with NoSuchMethodError.
	 */
	private void $$robo$$android_filterpacks_base_NullFilter$__constructor__(String name){
	}

	/**
	 * Forwards to the private constructor body. The call site in slot 0 binds to that body
	 * directly, not to this method.
	 */
	private void __constructor__(String name) {
		$$robo$$android_filterpacks_base_NullFilter$__constructor__(name);
	}

	/**
	 * Delegates to invokeSetupPorts, which runs the private body below through the call site
	 * cached in slot 3.
	 */
	@Override
	public void setupPorts(){
		invokeSetupPorts(this);
	}

	/**
	 * Declares the single input port and no output ports.
	 */
	private final void $$robo$$android_filterpacks_base_NullFilter$setupPorts(){
		addInputPort("frame");
	}

	/**
	 * Delegates to invokeProcess, which runs the private body below through the call site cached
	 * in slot 5.
	 */
	@Override
	public void process(FilterContext context){
		invokeProcess(this, context);
	}

	/**
	 * Pulls the waiting frame from the "frame" port and drops it, producing no output.
	 */
	private final void $$robo$$android_filterpacks_base_NullFilter$process(FilterContext context){
		pullInput("frame");
	}

	/**
	 * A write-once cell holding either a linked value or the LinkageError raised while linking it,
	 * plus static helpers that link call sites and map failures.
	 */
	private static final class Linkage$ {
		/**
		 * Has nine slots: 0, 3, 5 and 7 hold call sites; 1, 2, 4, 6 and 8 hold method handles.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Rethrows the stored error on every call, so a failed link keeps failing the same way
		 * instead of being retried.
		 */
		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * Stores a new cell only if the slot is still null, then returns whatever the slot holds.
		 * When two threads race, both get the winner's value or error.
		 */
		@SuppressWarnings("unchecked")
		static Linkage$ keep(int id, Object value, LinkageError error) {
			@SuppressWarnings({"rawtypes", "unchecked"})
			final AtomicReferenceArray raw = (AtomicReferenceArray) cells;
			raw.compareAndSet(id, null, new Linkage$(value, error));
			return cells.get(id);
		}

		/**
		 * Calls the bootstrap with args ordered as lookup, name, MethodType, then any extras. It
		 * accepts the result only if it is a CallSite whose target type equals args[2].
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			final CallSite site;
			try {
				final Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				site = (CallSite) result;
				// The invoke helpers call the target with invokeExact, so a target whose type
				// differs from the requested type is rejected here at link time.
				if (!site.getTarget().type().equals(args[2]))
				  throw new java.lang.invoke.WrongMethodTypeException();
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
			return site;
		}

		/**
		 * Requires a bootstrap with at least two parameters whose first is a Lookup. It calls the
		 * bootstrap and converts the result to the class in args[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
		  try {
		    if (bootstrap.type().parameterCount() < 2
		        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
		      throw new BootstrapMethodError();
		    }
		    // invoke on the identity handle applies asType to the result, so a value of the wrong
		    // class fails with ClassCastException, which is wrapped below.
		    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
		  } catch (Error e) {
		    throw e;
		  } catch (Throwable t) {
		    throw new BootstrapMethodError(t);
		    }
		  }

		/**
		 * Turns a reflective failure into a LinkageError. A cause that is already a LinkageError
		 * is returned as it is. Otherwise the error type follows the exception type, with
		 * IncompatibleClassChangeError for any other kind.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
			LinkageError replacement = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) replacement = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) replacement = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) replacement = new NoSuchFieldError(e.getMessage());
			// For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
			// cause is that exception.
			replacement.initCause(e.getCause() == null ? e : e.getCause());
			return replacement;
		}

		/**
		 * Throws t unchanged without declaring it, since T is inferred as RuntimeException at each
		 * call site. The RuntimeException return type only lets callers write throw pass(t).
		 */
		@SuppressWarnings({"unchecked", "unused"})
			static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
				throw (T) t;
			}
	}

	/**
	 * Links slot 0 on first use and then invokes it with the receiver and name. The bootstrap
	 * arguments must follow bootstrapType: lookup, name, type, target handle, int.
	 */
	private static void invokeConstructor(
		  final NullFilter receiver, String name) {
	  final int id = 0;
	  Linkage$ linked = Linkage$.cells.get(id);
	  // A racing thread may link a second site here, but keep leaves the first stored cell in
	  // place and everyone uses that one.
	  if (linked == null) {
	    try {
	      linked = Linkage$.keep(id, Linkage$.site(
	          bootstrapHandle(),
	          MethodHandles.lookup(),
	          "__constructor__",
	          constructorType(),
	          constructorHandle(),
	          0
	          ), null);
	    } catch (LinkageError error) {
	      linked = Linkage$.keep(id, null, error);
	    }
	  }
	  try {
	    final MethodHandle handle = ((CallSite) linked.get()).getTarget();
	    // invokeExact needs the static types to match (NullFilter, String)void exactly, which
	    // equals constructorType.
	    handle.invokeExact(receiver, name);
	  } catch (Throwable t) {
	    throw Linkage$.pass(t);
	  }
	}

	/**
	 * Looks up InvokeDynamicSupport.bootstrap once and caches it in slot 1. A lookup failure is
	 * cached as an error and thrown from this call and every later one.
	 */
	private static MethodHandle bootstrapHandle() {
	  final int id = 1;
	    final Object constant = Linkage$.cells.get(id);
	    if (constant != null)
	      return (MethodHandle) ((Linkage$) constant).get();
	    try {
	      final MethodHandle constantHandle = MethodHandles.lookup().findStatic(
	          InvokeDynamicSupport.class, "bootstrap", bootstrapType());
	      return (MethodHandle)
	        Linkage$.keep(id, constantHandle, null).get();
	    } catch (ReflectiveOperationException e) {
	      final LinkageError error = Linkage$.failure(e);
	      return (MethodHandle)
	        Linkage$.keep(id, null, error).get();
	    } catch (LinkageError error) {
	      return (MethodHandle)
	        Linkage$.keep(id, null, error).get();
	    }
	}

	/**
	 * Describes the five-argument bootstrap (Lookup, String, MethodType, MethodHandle, int) that
	 * returns a CallSite. The invoke helpers pass arguments in this order.
	 */
	private static MethodType bootstrapType() {
	  final Class<?>[] parameterTypes = new Class<?>[]{
	    java.lang.invoke.MethodHandles.Lookup.class,
	    java.lang.String.class,
	    java.lang.invoke.MethodType.class,
	    java.lang.invoke.MethodHandle.class,
	    int.class
	};
	  return MethodType.methodType(CallSite.class, parameterTypes);
	}

	/**
	 * Describes the call site's type, with the receiver as the first parameter.
	 */
	private static MethodType constructorType() {
	    final Class<?>[] parameterTypes = new Class<?>[]{
	      NullFilter.class,
	      java.lang.String.class};
	    return MethodType.methodType(void.class, parameterTypes);
	}


	/**
	 * findSpecial with this class as caller reaches the private body. The handle it returns takes
	 * the receiver first, giving (NullFilter, String)void, the same as constructorType.
	 */
	private static MethodHandle constructorHandle() {
	  final int id = 2;
	    final Object constant = Linkage$.cells.get(id);
	    if (constant != null)
	      return (MethodHandle) ((Linkage$) constant).get();
	    try {
	      final MethodHandle constantHandle = MethodHandles.lookup().findSpecial(
	          NullFilter.class,
	          "$$robo$$android_filterpacks_base_NullFilter$__constructor__",
	          constructorParamType(),
	          NullFilter.class);
	      return (MethodHandle)
	        Linkage$.keep(id, constantHandle, null).get();
	    } catch (ReflectiveOperationException e) {
	      final LinkageError error = Linkage$.failure(e);
	      return (MethodHandle)
	        Linkage$.keep(id, null, error).get();
	    } catch (LinkageError error) {
	      return (MethodHandle)
	        Linkage$.keep(id, null, error).get();
	    }
	}


	/**
	 * Lists only the String parameter, because findSpecial adds the receiver itself.
	 */
	private static MethodType constructorParamType() {
	    final Class<?>[] parameterTypes = new Class<?>[]{
	      java.lang.String.class};
	    return MethodType.methodType(void.class, parameterTypes);
	}

	/**
	 * Works like invokeConstructor but with slot 3 and the setupPorts body, invoked as
	 * (NullFilter)void.
	 */
	private static void invokeSetupPorts(
		  final NullFilter receiver) {
	  final int id = 3;
	  Linkage$ linked = Linkage$.cells.get(id);
	  if (linked == null) {
	    try {
	      linked = Linkage$.keep(id, Linkage$.site(
	          bootstrapHandle(),
	          MethodHandles.lookup(),
	          "setupPorts",
	          setupPortsType(),
	          setupPortsHandle(),
	          0
	          ), null);
	    } catch (LinkageError error) {
	      linked = Linkage$.keep(id, null, error);
	    }
	  }
	  try {
	    final MethodHandle handle = ((CallSite) linked.get()).getTarget();
	    handle.invokeExact(receiver);
	  } catch (Throwable t) {
	    throw Linkage$.pass(t);
	  }
	}



	private static MethodType setupPortsType() {
	    final Class<?>[] parameterTypes = new Class<?>[]{
	      NullFilter.class};
	    return MethodType.methodType(void.class, parameterTypes);
	}


	/**
	 * Caches the handle to the private setupPorts body in slot 4. It is found by its exact name.
	 */
	private static MethodHandle setupPortsHandle() {
	  final int id = 4;
	    final Object constant = Linkage$.cells.get(id);
	    if (constant != null)
	      return (MethodHandle) ((Linkage$) constant).get();
	    try {
	      final MethodHandle constantHandle = MethodHandles.lookup().findSpecial(
	          NullFilter.class,
	          "$$robo$$android_filterpacks_base_NullFilter$setupPorts",
	          noArgType(),
	          NullFilter.class);
	      return (MethodHandle)
	        Linkage$.keep(id, constantHandle, null).get();
	    } catch (ReflectiveOperationException e) {
	      final LinkageError error = Linkage$.failure(e);
	      return (MethodHandle)
	        Linkage$.keep(id, null, error).get();
	    } catch (LinkageError error) {
	      return (MethodHandle)
	        Linkage$.keep(id, null, error).get();
	    }
	}


	/**
	 * Describes an empty parameter list. findSpecial prepends the receiver, so the resulting
	 * handle matches setupPortsType.
	 */
	private static MethodType noArgType() {
	    final Class<?>[] parameterTypes = new Class<?>[]{};
	    return MethodType.methodType(void.class, parameterTypes);
	}


	/**
	 * Works like invokeConstructor but with slot 5 and the process body, invoked as (NullFilter,
	 * FilterContext)void.
	 */
	private static void invokeProcess(
		  final NullFilter receiver, FilterContext context) {
	  final int id = 5;
	  Linkage$ linked = Linkage$.cells.get(id);
	  if (linked == null) {
	    try {
	      linked = Linkage$.keep(id, Linkage$.site(
	          bootstrapHandle(),
	          MethodHandles.lookup(),
	          "process",
	          processType(),
	          processHandle(),
	          0
	          ), null);
	    } catch (LinkageError error) {
	      linked = Linkage$.keep(id, null, error);
	    }
	  }
	  try {
	    final MethodHandle handle = ((CallSite) linked.get()).getTarget();
	    handle.invokeExact(receiver, context);
	  } catch (Throwable t) {
	    throw Linkage$.pass(t);
	  }
	}



	private static MethodType processType() {
	    final Class<?>[] parameterTypes = new Class<?>[]{
	      NullFilter.class,
	      android.filterfw.core.FilterContext.class};
	    return MethodType.methodType(void.class, parameterTypes);
	}


	/**
	 * Caches the handle to the private process body in slot 6, using the same lookup pattern as
	 * constructorHandle.
	 */
	private static MethodHandle processHandle() {
	  final int id = 6;
	    final Object constant = Linkage$.cells.get(id);
	    if (constant != null)
	      return (MethodHandle) ((Linkage$) constant).get();
	    try {
	      final MethodHandle constantHandle = MethodHandles.lookup().findSpecial(
	          NullFilter.class,
	          "$$robo$$android_filterpacks_base_NullFilter$process",
	          processParamType(),
	          NullFilter.class);
	      return (MethodHandle)
	        Linkage$.keep(id, constantHandle, null).get();
	    } catch (ReflectiveOperationException e) {
	      final LinkageError error = Linkage$.failure(e);
	      return (MethodHandle)
	        Linkage$.keep(id, null, error).get();
	    } catch (LinkageError error) {
	      return (MethodHandle)
	        Linkage$.keep(id, null, error).get();
	    }
	}


	private static MethodType processParamType() {
	    final Class<?>[] parameterTypes = new Class<?>[]{
	      android.filterfw.core.FilterContext.class};
	    return MethodType.methodType(void.class, parameterTypes);
	}

	/**
	 * Sets up only the per-instance data; it does not run the constructor call site in slot 0.
	 */
	public NullFilter() {
		$$robo$init();
	}

	/**
	 * Per-instance value filled by $$robo$init. It is transient, so it is skipped by Java
	 * serialization.
	 */
	public transient Object __robo_data__;

	/**
	 * Sets the data only while the field is null, so repeated calls keep the first value.
	 */
	@Override
	protected void $$robo$init(){
		if (__robo_data__ == null) {
			__robo_data__ = invokeInit(this);
		}
	}

	@Override
	public Object $$robo$getData(){
		return __robo_data__;
	}

	/**
	 * Links slot 7 through bootstrapInit, passing only lookup, name and type with no target
	 * handle, then returns whatever the target returns for this receiver.
	 */
	private static Object invokeInit(
		  final NullFilter receiver) {
	  final int id = 7;
	  Linkage$ linked = Linkage$.cells.get(id);
	  if (linked == null) {
	    try {
	      linked = Linkage$.keep(id, Linkage$.site(
	          initBootstrapHandle(),
	          java.lang.invoke.MethodHandles.lookup(),
	          "initializing",
	          initType()
	          ), null);
	    } catch (LinkageError error) {
	      linked = Linkage$.keep(id, null, error);
	    }
	  }
	  try {
	    final MethodHandle handle = ((CallSite) linked.get()).getTarget();
	    return (Object) handle.invokeExact(receiver);
	  } catch (Throwable t) {
	    throw Linkage$.pass(t);
	  }
	}

	/**
	 * Caches InvokeDynamicSupport.bootstrapInit in slot 8, with the same failure caching as
	 * bootstrapHandle.
	 */
	private static MethodHandle initBootstrapHandle() {
	  final int id = 8;
	    final Object constant = Linkage$.cells.get(id);
	    if (constant != null)
	      return (MethodHandle) ((Linkage$) constant).get();
	    try {
	      final MethodHandle constantHandle = java.lang.invoke.MethodHandles.lookup().findStatic(
	          InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
	      return (MethodHandle)
	        Linkage$.keep(id, constantHandle, null).get();
	    } catch (ReflectiveOperationException e) {
	      final LinkageError error = Linkage$.failure(e);
	      return (MethodHandle)
	        Linkage$.keep(id, null, error).get();
	    } catch (LinkageError error) {
	      return (MethodHandle)
	        Linkage$.keep(id, null, error).get();
	    }
	}


	/**
	 * Describes the three-argument bootstrap used for init, which matches the arguments that
	 * invokeInit passes to site.
	 */
	private static MethodType initBootstrapType() {
	    final Class<?>[] parameterTypes = new Class<?>[]{
	      java.lang.invoke.MethodHandles.Lookup.class,
	      java.lang.String.class,
	      java.lang.invoke.MethodType.class};
	    return MethodType.methodType(CallSite.class, parameterTypes);
	}

	/**
	 * Describes (NullFilter)Object. It must match the invokeExact call and its cast to Object in
	 * invokeInit.
	 */
	private static MethodType initType() {
	    final Class<?>[] parameterTypes = new Class<?>[]{
	      NullFilter.class};
	    return MethodType.methodType(Object.class, parameterTypes);
	}


}
