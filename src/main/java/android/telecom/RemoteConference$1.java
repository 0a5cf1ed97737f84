/*
 * Builds a Runnable that, when run, reports a conference's destruction by calling onDestroyed on
 * the captured callback, routing both its construction logic and its run body through call sites
 * returned by Robolectric's InvokeDynamicSupport bootstrap methods. The constructor stores its
 * arguments, fetches per-instance data through initSite, then invokes the constructor call site.
 * run goes through runSite, whose default target is the private run body. Each call site and
 * bootstrap handle is resolved once into one of seven static Linkage cells shared by all
 * instances, and a failed resolution is cached and rethrown on every later use.
 */
package android.telecom;

import java.lang.invoke.CallSite;

import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConference$1 implements Runnable, ShadowedObject
{

	/**
	 * Read only by the private run body, so it must be set before run is called.
	 */
	RemoteConference.Callback callback;
	
	RemoteConference conference;
	
	RemoteConference outer;
	
	/**
	 * Default target handed to the constructor call site; its body is empty because the real
	 * constructor assigns the fields itself.
	 */
	private void $$robo$$android_telecom_RemoteConference_1$__constructor__(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference){
	}

	/**
	 * Default target behind runSite; a null callback raises NullPointerException here, inside the
	 * call site.
	 */
	private final void $$robo$$android_telecom_RemoteConference_1$run(){
			
		callback.onDestroyed(conference);
	}

	private void __constructor__(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference){
		$$robo$$android_telecom_RemoteConference_1$__constructor__(outer,callback,conference);
	}

	/**
	 * Fields are assigned before $$robo$init and constructorSite, so anything those call sites
	 * reach sees a fully populated object.
	 */
	RemoteConference$1(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference){
		super();
		this.outer = outer;
		this.callback = callback;
		this.conference = conference;
		// Must come before constructorSite so that __robo_data__ exists when the constructor call
		// site runs.
		$$robo$init();
		constructorSite(this,outer,callback,conference);
	}

	public void run(){
		runSite(this);
	}

	
/**
 * One immutable slot value per cell: 0 constructor site, 1 bootstrap handle, 2 constructor target,
 * 3 run site, 4 run target, 5 init site, 6 init bootstrap handle.
 */
private static final class Linkage {
  static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

  final Object value;
  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  static Linkage keep(int index, Object value, LinkageError error) {
    // compareAndSet installs only into an empty slot, so when threads race the first result wins
    // and every caller gets that same stored Linkage back.
    cells.compareAndSet(index, null, new Linkage(value, error));
    return cells.get(index);
  }

  /**
   * Rethrows the cached error each time, so a failed lookup fails the same way on every call
   * without retrying.
   */
  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

  /**
   * args must start with lookup, name and type; the result has to be a CallSite whose target type
   * equals args[2]. Errors pass through unchanged, while other throwables are wrapped in
   * BootstrapMethodError.
   */
  static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
    try {
      Object site = bootstrap.invokeWithArguments(args);
      if (!(site instanceof java.lang.invoke.CallSite)) {
        throw new ClassCastException();
      }
      if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
        throw new java.lang.invoke.WrongMethodTypeException();
      }
      return site;
    } catch (Error error) {
      throw error;
    } catch (Throwable throwable) {
      throw new BootstrapMethodError(throwable);
    }
  }

  static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
    try {
      if (bootstrap.type().parameterCount() < 2 ||
          bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
          .invoke(bootstrap.invokeWithArguments(args));
    } catch (Error error) {
      throw error;
    } catch (Throwable throwable) {
      throw new BootstrapMethodError(throwable);
    }
  }

  /**
   * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as is;
   * otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
   * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
   * IncompatibleClassChangeError.
   */
  static LinkageError failure(ReflectiveOperationException e) {
    if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
    LinkageError error = new IncompatibleClassChangeError(e.getMessage());
    if (e instanceof IllegalAccessException) {
      error = new IllegalAccessError(e.getMessage());
    }
    if (e instanceof NoSuchMethodException) {
      error = new NoSuchMethodError(e.getMessage());
    }
    if (e instanceof NoSuchFieldException) {
      error = new NoSuchFieldError(e.getMessage());
    }
    error.initCause(e.getCause() == null ? e : e.getCause());
    return error;
  }

  /**
   * Throws any throwable without checked-exception declarations; it never returns, and the
   * RuntimeException return type only lets callers write throw pass(t).
   */
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    throw (T) t;
  }
}

public transient Object __robo_data__;

/**
 * Only fetches the data, so callback and conference remain null here.
 */
public RemoteConference$1(){
	$$robo$init();
}

protected void $$robo$init(){
	// The null check skips the fetch once a non-null value is stored, so a second $$robo$init call
	// keeps the existing data.
	if(__robo_data__ == null){
		__robo_data__ = initSite(this);
	}
}


public Object $$robo$getData(){
	return __robo_data__;
}

/**
 * On first use, fetches the bootstrap handle and the private constructor body, then asks the
 * bootstrap for a CallSite named __constructor__ of constructorType, passing the body as the
 * default target and 0 as the final int.
 */
private static void constructorSite(RemoteConference$1 instance, RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference){
	Linkage linkage = Linkage.cells.get(0);
if (linkage == null) {
  try {
    linkage = Linkage.keep(0,
        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__",
            constructorType(), constructorTarget(), 0), null);
  } catch (LinkageError error) {
    // Failures from bootstrapHandle or constructorTarget also land here and are cached in slot 0.
    linkage = Linkage.keep(0, null, error);
  }
}
// invokeExact needs the static argument types to match constructorType exactly, which the declared
// parameter types of this method ensure.
try {
  ((CallSite) linkage.get()).getTarget().invokeExact(instance, outer, callback, conference);
} catch (Throwable throwable) {
  throw Linkage.pass(throwable);
}
}

private static java.lang.invoke.MethodHandle bootstrapHandle() {
	Linkage linkage = Linkage.cells.get(1);
if (linkage == null) {
  try {
    linkage =
        Linkage.keep(
            1,
            java.lang.invoke.MethodHandles.lookup()
                .findStatic(
                    org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                    "bootstrap",
                    bootstrapType()),
            null);
  } catch (java.lang.ReflectiveOperationException e) {
    linkage = Linkage.keep(1, null, Linkage.failure(e));
  } catch (LinkageError error) {
    linkage = Linkage.keep(1, null, error);
  }
}
return (java.lang.invoke.MethodHandle) linkage.get();
}

/**
 * Matches the five arguments that site passes after the handle: lookup, name, type, target handle
 * and int.
 */
private static java.lang.invoke.MethodType bootstrapType() {
	Class<?>[] parameters = {
      java.lang.invoke.MethodHandles.Lookup.class,
      java.lang.String.class,
      java.lang.invoke.MethodType.class,
      java.lang.invoke.MethodHandle.class,
      int.class
    };
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
}

private static java.lang.invoke.MethodType constructorType() {
	Class<?>[] parameters = {
      RemoteConference$1.class,
      RemoteConference.class,
      RemoteConference.Callback.class,
      RemoteConference.class
    };
return java.lang.invoke.MethodType.methodType(void.class, parameters);
}

/**
 * findSpecial with this class as the caller yields a non-virtual handle to the private body; its
 * type gains a leading RemoteConference$1 receiver, which is why constructorType lists four
 * parameters against constructorImplType's three.
 */
private static java.lang.invoke.MethodHandle constructorTarget() {
	Linkage linkage = Linkage.cells.get(2);
	if (linkage == null) {
	  try {
	    linkage =
	        Linkage.keep(
	            2,
	            java.lang.invoke.MethodHandles.lookup()
	                .findSpecial(
	                    RemoteConference$1.class,
	                    "$$robo$$android_telecom_RemoteConference_1$__constructor__",
	                    constructorImplType(),
	                    RemoteConference$1.class),
	            null);
	  } catch (java.lang.ReflectiveOperationException e) {
	    linkage = Linkage.keep(2, null, Linkage.failure(e));
	  } catch (LinkageError error) {
	    linkage = Linkage.keep(2, null, error);
	  }
	}
	return (java.lang.invoke.MethodHandle) linkage.get();
	}



private static java.lang.invoke.MethodType constructorImplType() {
	Class<?>[] parameters = {
      RemoteConference.class,
      RemoteConference.Callback.class,
      RemoteConference.class
    };
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
}

/**
 * Same one-time pattern as constructorSite, cached in slot 3 and named run.
 */
private static void runSite(RemoteConference$1 instance){
	Linkage linkage = Linkage.cells.get(3);
if (linkage == null) {
  try {
    linkage = Linkage.keep(3,
        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "run", runType(),
            runTarget(), 0), null);
  } catch (LinkageError error) {
    linkage = Linkage.keep(3, null, error);
  }
}
try {
  ((CallSite) linkage.get()).getTarget().invokeExact(instance);
} catch (Throwable throwable) {
  throw Linkage.pass(throwable);
}
}

private static java.lang.invoke.MethodType runType() {
	Class<?>[] parameters = {
      RemoteConference$1.class
    };
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
}

/**
 * With its receiver added, this handle's type is (RemoteConference$1)void, which equals runType.
 */
private static java.lang.invoke.MethodHandle runTarget() {
	Linkage linkage = Linkage.cells.get(4);
if (linkage == null) {
  try {
    linkage = Linkage.keep(4,
        java.lang.invoke.MethodHandles.lookup()
            .findSpecial(RemoteConference$1.class,
                "$$robo$$android_telecom_RemoteConference_1$run", runImplType(),
                RemoteConference$1.class),
        null);
  } catch (java.lang.ReflectiveOperationException e) {
    linkage = Linkage.keep(4, null, Linkage.failure(e));
  } catch (LinkageError error) {
    linkage = Linkage.keep(4, null, error);
  }
}
return (java.lang.invoke.MethodHandle) linkage.get();
}

private static java.lang.invoke.MethodType runImplType() {
	Class<?>[] parameters = {};
	return  java.lang.invoke.MethodType.methodType(void.class, parameters);
}

/**
 * Uses bootstrapInit with only lookup, the name "initializing" and initType, with no default
 * target; whatever the site returns becomes __robo_data__.
 */
private static Object initSite(RemoteConference$1 instance){
	Linkage linkage = Linkage.cells.get(5);
if (linkage == null) {
  try {
    linkage = Linkage.keep(5,
        Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
            "initializing", initType()), null);
  } catch (LinkageError error) {
    linkage = Linkage.keep(5, null, error);
  }
}
try {
  return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
} catch (Throwable throwable) {
  throw Linkage.pass(throwable);
}
}

private static java.lang.invoke.MethodHandle initBootstrapHandle() {
	Linkage linkage = Linkage.cells.get(6);
if (linkage == null) {
  try {
    linkage = Linkage.keep(6,
        java.lang.invoke.MethodHandles.lookup().findStatic(
            org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit",
            initBootstrapType()), null);
  } catch (java.lang.ReflectiveOperationException e) {
    linkage = Linkage.keep(6, null, Linkage.failure(e));
  } catch (LinkageError error) {
    linkage = Linkage.keep(6, null, error);
  }
}
return (java.lang.invoke.MethodHandle) linkage.get();
}

private static java.lang.invoke.MethodType initBootstrapType() {
	Class<?>[] parameters = {
      java.lang.invoke.MethodHandles.Lookup.class,
      java.lang.String.class,
      java.lang.invoke.MethodType.class
    };
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
}

/**
 * (RemoteConference$1)Object: the site takes the instance and returns its data object.
 */
private static java.lang.invoke.MethodType initType() {
	Class<?>[] parameters = {
      RemoteConference$1.class
    };
return java.lang.invoke.MethodType.methodType(Object.class, parameters);
}


}
