/*
 * Supplies a privileged action that opens a named resource stream from a given class loader,
 * routing construction, per-instance data setup and run() through call sites linked by
 * Robolectric's InvokeDynamicSupport. The constructor stores loader and resourceName, fetches
 * instance data through an initializing site, then invokes a constructor site. run() goes through
 * a run site whose bootstrap is handed a handle to the private method that calls
 * getResourceAsStream. Each bootstrap handle, target handle, linked site or linkage error is
 * cached in its own slot of one shared static array, so later lookups of that slot reuse the first
 * stored result, even a failure.
 */
package android.icu.impl;

import com.google.errorprone.annotations.DoNotMock;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    "This class is final. Consider either:\n"
+ "1. Using the real class.\n"
+ "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
+ "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ICUData$3 implements PrivilegedAction<InputStream>, ShadowedObject {
  @SuppressWarnings({"UnusedDeclaration", "UnsafeReflectiveConstructionCast"})
  public transient java.lang.Object __robo_data__;
  ClassLoader loader;
  String resourceName;
  @SuppressWarnings("UnusedDeclaration")
  private void $$robo$$android_icu_impl_ICUData_3$__constructor__(java.lang.ClassLoader loader,
      java.lang.String resourceName) {
  }

  /**
   * Target of the run site's handle; for a resource the loader cannot find, getResourceAsStream
   * returns null rather than throwing.
   */
  private final java.io.InputStream $$robo$$android_icu_impl_ICUData_3$run() {
    return loader.getResourceAsStream(resourceName);
  }

  @SuppressWarnings({"UnusedDeclaration", "UnsafeReflectiveConstructionCast"})
  private void __constructor__(java.lang.ClassLoader loader, java.lang.String resourceName) {
    $$robo$$android_icu_impl_ICUData_3$__constructor__(loader, resourceName);
  }

  /**
   * Fields are assigned before either site runs, so whatever the linked targets read already sees
   * loader and resourceName.
   */
  ICUData$3(ClassLoader loader, String resourceName) {
    this.loader = loader;
    this.resourceName = resourceName;
    $$robo$init();
    constructorSite(this,loader,resourceName);
  }

  @Override
  public java.io.InputStream run() {
    return runSite(this);
  }

  /**
   * Leaves loader and resourceName null and invokes no constructor site; only the instance data is
   * set up.
   */
  public ICUData$3() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check keeps a repeated call from replacing data already stored.
    if (__robo_data__ == null) {
      __robo_data__ = initializingSite(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

 /** Holds the linked call site or method handle, or the linkage error, for each numbered slot. */
 private static final class Linkage {
	/**
	 * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4 run
	 * handle, 5 initializing site, 6 initializing bootstrap handle.
	 */
	static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
	final Object value;
	final LinkageError error;

	Linkage(Object value, LinkageError error) {
	  this.value = value;
	  this.error = error;
  	}

  	static Linkage keep(int index, Object value, LinkageError error) {
    		// compareAndSet keeps only the first result for a slot; a thread that loses a race
    		// gets back the winner's entry from cells.get, so every caller shares one linkage.
    		cells.compareAndSet(index, null, new Linkage(value, error));
    		return cells.get(index);
	}

  	/**
  	 * A cached failure is rethrown as the same error object on every use instead of retrying the
  	 * lookup.
  	 */
  	Object get() {
    		if (error != null) {
      			throw error;
    		}
    		return value;
	}

  	/**
  	 * args[2] is the requested call-site type; for runSite, args are (lookup, "run",
  	 * (ICUData$3)InputStream, runHandle, 0), so the returned site's target must have exactly type
  	 * (ICUData$3)InputStream or WrongMethodTypeException is thrown.
  	 */
  	static Object site(MethodHandle bootstrap, Object... args) {
    		try {
      			Object result = bootstrap.invokeWithArguments(args);
      			if (!(result instanceof CallSite)) {
        			throw new ClassCastException();
      			}
      			if (!((CallSite) result).getTarget().type().equals(args[2])) {
        			throw new WrongMethodTypeException();
      			}
      			return result;
    		} catch (Error error) {
      			throw error;
    		} catch (Throwable throwable) {
      			throw new BootstrapMethodError(throwable);
    		}
	}

  	@SuppressWarnings("unused")
	static Object constant(MethodHandle bootstrap, Object... args) {
    		try {
      			if (bootstrap.type().parameterCount() < 2 
          			|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        			throw new BootstrapMethodError();
      			}
      			return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
    		} catch (Error error) {
      			throw error;
    		} catch (Throwable throwable) {
      			throw new BootstrapMethodError(throwable);
    		}
	}	
	
	/**
	 * Turns a reflective lookup failure into the matching linkage error, e.g.
	 * NoSuchMethodException "x" becomes NoSuchMethodError "x"; a cause that is already a
	 * LinkageError is returned as is, and any other exception type yields
	 * IncompatibleClassChangeError.
	 */
	static LinkageError failure(ReflectiveOperationException error) {
    		if (error.getCause() instanceof LinkageError) {
      			return (LinkageError) error.getCause();
    		}
    		LinkageError result = new IncompatibleClassChangeError(error.getMessage());
    		if (error instanceof IllegalAccessException) {
      			result = new IllegalAccessError(error.getMessage());
    		}
    		if (error instanceof NoSuchMethodException) {
      			result = new NoSuchMethodError(error.getMessage());
    		}
    		if (error instanceof NoSuchFieldException) {
      			result = new NoSuchFieldError(error.getMessage());
    		}
    		// The new error's cause is the original cause if present, otherwise the reflective
    		// exception itself.
    		result.initCause(error.getCause() == null ? error : error.getCause());
    		return result;
	}

  	@SuppressWarnings("unused") 
	static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
    		throw (T) throwable;
	}
  }

  /**
   * Links slot 0 on first use; a LinkageError during linking is cached so later constructions fail
   * the same way.
   */
  private static void constructorSite(ICUData$3 __robo_receiver, ClassLoader loader,
      String resourceName) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), 
            MethodHandles.lookup(), "__constructor__", constructorType(), 
            constructorHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linkage.get();
      // invokeExact needs the argument types to match constructorType exactly: (ICUData$3,
      // ClassLoader, String)void.
      site.getTarget().invokeExact(__robo_receiver,loader,resourceName);
    } catch(Throwable result) {
      throw Linkage.pass(result);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Parameter list matches the five arguments passed to site: lookup, name, site type, target
   * handle and an int.
   */
  private static MethodType bootstrapType() {
    Class<?> result[] = { MethodHandles.Lookup.class,
    		String.class,
    		MethodType.class,
    		MethodHandle.class,
    		int.class,
		};

    return MethodType.methodType(CallSite.class, result);
  }

  private static MethodType constructorType() {
    Class<?> result[] = { ICUData$3.class,
    		ClassLoader.class,
    		String.class,
		};

    return MethodType.methodType(void.class, result);
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with ICUData$3 as caller prepends the receiver, so the
        // (ClassLoader,String)void type becomes (ICUData$3,ClassLoader,String)void, matching
        // constructorType.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(
            ICUData$3.class,
            "$$robo$$android_icu_impl_ICUData_3$__constructor__", 
            constructorHandleType(), ICUData$3.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorHandleType() {
    Class<?> result[] = { 
    		java.lang.ClassLoader.class,
    		java.lang.String.class,
		};

    return MethodType.methodType(void.class, result);
  }

  private static java.io.InputStream runSite(ICUData$3 __robo_receiver) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), 
            MethodHandles.lookup(), "run", runSiteType(), 
            runHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linkage.get();
      // The cast gives invokeExact the InputStream return type the site was linked with; without
      // it the exact type check fails.
      return (java.io.InputStream) site.getTarget().invokeExact(__robo_receiver);
    } catch(Throwable result) {
      throw Linkage.pass(result);
    }
  }

  private static MethodType runSiteType() {
    Class<?> result[] = { ICUData$3.class };

    return MethodType.methodType(java.io.InputStream.class, result);
  }

  private static MethodHandle runHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ICUData$3.class, 
            "$$robo$$android_icu_impl_ICUData_3$run", 
            runHandleType(), ICUData$3.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType runHandleType() {
    // Empty because findSpecial adds the ICUData$3 receiver, giving (ICUData$3)InputStream to
    // match runSiteType.
    Class<?> result[] = {};

    return MethodType.methodType(java.io.InputStream.class, result);
  }  

  private static java.lang.Object initializingSite(ICUData$3 __robo_receiver) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        // The initializing bootstrap takes only lookup, name and type, so no target handle is
        // passed; args[2] is (ICUData$3)Object.
        linkage = Linkage.keep(5, Linkage
            .site(bootstrapInitHandle(), MethodHandles.lookup(),
                "initializing", initializingSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linkage.get();
      return (java.lang.Object) site.getTarget().invokeExact(__robo_receiver);
    } catch(Throwable result) {
      throw Linkage.pass(result);
    }
  }

  /**
   * Resolved separately from slot 1 because bootstrapInit has the shorter three-parameter
   * signature built by bootstrapInitType.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?> result[] = { MethodHandles.Lookup.class,
    		String.class,
    		MethodType.class,
		};

    return MethodType.methodType(CallSite.class, result);
  }

  private static MethodType initializingSiteType() {
    Class<?> result[] = { ICUData$3.class };

    return MethodType.methodType(java.lang.Object.class, result);
  }
}
