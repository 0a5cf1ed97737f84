/*
 * Builds a Runnable that, when run, reports a conference state change by passing the captured old
 * and new state to the callback's onStateChanged, with both construction and the run body going
 * through call sites that Robolectric's InvokeDynamicSupport bootstrap methods return. The
 * constructor copies its five arguments into fields, fetches per-instance data through initSite,
 * and then invokes the constructor call site with the same arguments. run delegates to runSite,
 * whose call site defaults to the private run body. Call sites and bootstrap handles are resolved
 * once into seven static Linkage cells shared by every instance, and a failed resolution stays
 * cached and is rethrown on later calls.
 */
package android.telecom;

import java.lang.invoke.CallSite;

import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConference$2 implements Runnable, ShadowedObject
{

	RemoteConference outer;
	
	RemoteConference.Callback callback;
	
	RemoteConference conference;
	
	/**
	 * Captured values passed unchanged to onStateChanged; no range check is done on them here.
	 */
	int oldState;
	
	int newState;
	
	/**
	 * Default target given to the constructor call site; it is empty because the constructor
	 * already assigns every field.
	 */
	private void $$robo$$android_telecom_RemoteConference_2$__constructor__(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference, int oldState, int newState){
	}


	/**
	 * Default target behind runSite; a null callback raises NullPointerException inside the call
	 * site.
	 */
	private final void $$robo$$android_telecom_RemoteConference_2$run(){
		callback.onStateChanged(conference, oldState, newState);
	}
	
	
	private void __constructor__(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference, int oldState, int newState){
		$$robo$$android_telecom_RemoteConference_2$__constructor__(outer,callback,conference,oldState,newState);
	}
	
	/**
	 * Assigning all five fields first means the init and constructor call sites both see a fully
	 * populated instance.
	 */
	RemoteConference$2(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference, int oldState, int newState){
		super();
		this.outer = outer;
		this.callback = callback;
		this.conference = conference;
		this.oldState = oldState;
		this.newState = newState;
		// Runs before constructorSite so that __robo_data__ is already set when the constructor
		// call site fires.
		$$robo$init();
		constructorSite(this,outer,callback,conference,oldState,newState);
	}
	
	public void run(){
		runSite(this);
	}



/**
 * Seven slots, each holding either a resolved object or a LinkageError: 0 constructor site, 1
 * bootstrap handle, 2 constructor target, 3 run site, 4 run target, 5 init site, 6 init bootstrap
 * handle.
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
    // Only the first value stored into an empty slot survives; a losing racer discards its own
    // Linkage and returns the winner's.
    cells.compareAndSet(index, null, new Linkage(value, error));
    return cells.get(index);
  }

  /**
   * A cached error is thrown again on every access instead of retrying the lookup.
   */
  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

  /**
   * Calls the bootstrap with args ordered as lookup, name, type and extras, then requires a
   * CallSite whose target type equals args[2]; non-Error throwables become BootstrapMethodError.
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

  /**
   * Requires a bootstrap taking at least two parameters with a Lookup first, then casts its result
   * to the class in args[2] through an identity handle.
   */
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
   * Converts a reflective exception into the corresponding LinkageError, returning a LinkageError
   * cause directly; the new error's cause is the exception's own cause if it has one, otherwise
   * the exception itself.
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
   * Throws its argument unchecked through an unchecked generic cast; callers write throw pass(t)
   * only to satisfy flow analysis, since it never returns.
   */
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    throw (T) t;
  }
}

/**
 * Transient, so it is skipped by Java serialization; it is set lazily by $$robo$init.
 */
public transient Object __robo_data__;

/**
 * Only fetches data; callback, conference and both states keep their defaults of null and 0.
 */
public RemoteConference$2(){
	$$robo$init();
}

protected void $$robo$init(){
	// Fetches only while the field is still null, so later calls keep the first non-null result.
	if(__robo_data__ == null){
		__robo_data__ = initSite(this);
	}
}


public Object $$robo$getData(){
	return __robo_data__;
}

/**
 * Resolves slot 0 once: obtains the shared bootstrap handle and the private constructor body, then
 * requests a __constructor__ CallSite of constructorType, with the body as default target and 0 as
 * the trailing int.
 */
private static void constructorSite(RemoteConference$2 instance, RemoteConference outer,
		RemoteConference.Callback callback, RemoteConference conference, int oldState, int newState){
	Linkage linkage = Linkage.cells.get(0);
if (linkage == null) {
  try {
    linkage =
        Linkage.keep(
            0,
            Linkage.site(
                bootstrapHandle(),
                java.lang.invoke.MethodHandles.lookup(),
                "__constructor__",
                constructorType(),
                constructorTarget(),
                0),
            null);
  } catch (LinkageError error) {
    // This also catches LinkageErrors thrown by bootstrapHandle or constructorTarget, caching them
    // so that later constructions rethrow them.
    linkage = Linkage.keep(0, null, error);
  }
}
// invokeExact demands these exact static types, (RemoteConference$2, RemoteConference, Callback,
// RemoteConference, int, int)void, which the parameter declarations supply.
try {
  ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(
      instance, outer, callback, conference, oldState, newState);
} catch (Throwable throwable) {
  throw Linkage.pass(throwable);
}
}

/**
 * Shared by the constructor and run sites, so InvokeDynamicSupport.bootstrap is looked up only
 * once per class.
 */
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
 * Lists, in order, the five values that site forwards to the bootstrap.
 */
private static java.lang.invoke.MethodType bootstrapType() {
  Class<?>[] bootstrap =
      new Class<?>[] {
        java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class,
        java.lang.invoke.MethodType.class,
        java.lang.invoke.MethodHandle.class,
        int.class
      };
  return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, bootstrap);
}

private static java.lang.invoke.MethodType constructorType() {
  Class<?>[] constructor =
      new Class<?>[] {
        RemoteConference$2.class,
        RemoteConference.class,
        RemoteConference.Callback.class,
        RemoteConference.class,
        int.class,
        int.class
      };
  return java.lang.invoke.MethodType.methodType(void.class, constructor);
}

/**
 * findSpecial binds the private body without virtual dispatch and prepends a RemoteConference$2
 * receiver, turning constructorImplType's five parameters into the six of constructorType.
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
                    RemoteConference$2.class,
                    "$$robo$$android_telecom_RemoteConference_2$__constructor__",
                    constructorImplType(),
                    RemoteConference$2.class),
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
      RemoteConference.class,
      int.class,
      int.class
    };
  return java.lang.invoke.MethodType.methodType(
        void.class,
        parameters);
  }

  /**
   * Resolves slot 3 once with the name run and runTarget as default target, then invokes the
   * target with only the instance.
   */
  private static void runSite(RemoteConference$2 instance) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "run",
                    runType(),
                    runTarget(),
                    0),
                null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

private static java.lang.invoke.MethodType runType() {
	Class<?>[] parameters = {
      RemoteConference$2.class
    };
return java.lang.invoke.MethodType.methodType(void.class, parameters);
}

/**
 * Once its receiver is added, this handle's type is (RemoteConference$2)void, equal to runType.
 */
private static java.lang.invoke.MethodHandle runTarget() {
	Linkage linkage = Linkage.cells.get(4);
	if (linkage == null) {
	  try {
	    linkage =
	        Linkage.keep(
	            4,
	            java.lang.invoke.MethodHandles.lookup()
	                .findSpecial(
	                    RemoteConference$2.class,
	                    "$$robo$$android_telecom_RemoteConference_2$run",
	                    runImplType(),
	                    RemoteConference$2.class),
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
 * bootstrapInit gets only lookup, "initializing" and initType, with no default target; the object
 * the site returns is stored as __robo_data__.
 */
private static Object initSite(RemoteConference$2 instance){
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
  Class<?>[] bootstrapInit =
      new Class<?>[] {
        java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class,
        java.lang.invoke.MethodType.class
      };
  return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, bootstrapInit);
}

/**
 * (RemoteConference$2)Object: the site receives the instance and yields its data object.
 */
private static java.lang.invoke.MethodType initType() {
  Class<?>[] init =
      new Class<?>[] {
        RemoteConference$2.class
      };
  return java.lang.invoke.MethodType.methodType(Object.class, init);
}


}
