/*
 * Implements a Runnable whose run() wakes every thread waiting on SystemService.sPropertyLock. The
 * constructor and run() do not call their bodies directly: each goes through a CallSite obtained
 * from a bootstrap method on InvokeDynamicSupport, with the private $$robo$$ methods as the
 * default targets. The nested Linkage class caches each call site, method handle or linkage
 * failure in one of seven atomic cells, so each lookup happens once. A per-instance data object is
 * fetched through a separate "initializing" call site before the constructor call site runs.
 */
package android.os;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** {@link Runnable} that wakes up all threads waiting on {@link SystemService#sPropertyLock}. */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemService$1 implements Runnable, ShadowedObject {

  private void $$robo$$android_os_SystemService_1$__constructor__() {
  }

  private final void $$robo$$android_os_SystemService_1$run() {
    // notifyAll requires holding the monitor of sPropertyLock, otherwise it throws
    // IllegalMonitorStateException, hence the synchronized block.
    synchronized (SystemService.sPropertyLock) {
      SystemService.sPropertyLock.notifyAll();
    }
  }

  private void __constructor__() {
    $$robo$$android_os_SystemService_1$__constructor__();
  }

  SystemService$1() {
    // The data slot is filled before the constructor call site is dispatched, so __robo_data__ is
    // already set when that target runs.
    $$robo$init();
    invokeConstructor(SystemService$1.this);
  }

  @Override
  public void run() {
    invokeRun(SystemService$1.this);
  }

  protected void $$robo$init() {
    // The null check makes the initializing call site run at most once per instance, even if this
    // method is called again.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  public transient java.lang.Object __robo_data__;

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void invokeConstructor(SystemService$1 instance) {
    // Cell 0 holds the constructor call site. The cell is empty only until the first call that
    // gets past the try/catch; after that every call reuses the cached site or rethrows the cached
    // error.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        // A failed bootstrap is cached as well, so later constructions rethrow the same
        // LinkageError instead of retrying.
        linkage = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      // pass rethrows the throwable unchanged, without wrapping, so checked exceptions from the
      // target reach the caller as-is.
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // The lookup type must match the bootstrap signature (Lookup, String, MethodType,
        // MethodHandle, int) that returns a CallSite, or findStatic fails.
        linkage = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, SystemService$1.class);
  }

  private static MethodHandle constructorHandle() {
    // findSpecial with SystemService$1 as the special caller binds directly to the private
    // constructor body, with no virtual dispatch.
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(SystemService$1.class,
                "$$robo$$android_os_SystemService_1$__constructor__", noArgVoidType(), SystemService$1.class),
            null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgVoidType() {
    return MethodType.methodType(void.class);
  }

  private static void invokeRun(SystemService$1 instance) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        // Reuses constructorType() because run, like the constructor, takes only the instance and
        // returns void.
        linkage = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", constructorType(), runHandle(), 0),
            null);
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

  private static MethodHandle runHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(SystemService$1.class, "$$robo$$android_os_SystemService_1$run",
                noArgVoidType(), SystemService$1.class),
            null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static Object invokeInitializing(SystemService$1 instance) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5,
            Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()),
            null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      // The (Object) cast makes the call's return type Object, matching initializingType() as
      // invokeExact requires.
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, SystemService$1.class);
  }

  /**
   * Cell indices: 0 constructor site, 1 bootstrap handle, 2 constructor target, 3 run site, 4 run
   * target, 5 initializing site, 6 init bootstrap handle.
   */
  private static final class Linkage {
        final Object value;
        final LinkageError error;

                Linkage(Object value, LinkageError error) {
                    super();
                    this.value = value;
                    this.error = error;
                }

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result, so threads that race to link the same
            // cell all get the same Linkage back from cells.get.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is thrown on every access, so one failed link makes that call path
            // fail permanently.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args[0] is the Lookup, args[1] the name and args[2] the expected MethodType; the
                // returned site's target must have exactly that type.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is the exception itself; a cause that is already a LinkageError is returned
            // as-is.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets any Throwable escape without a throws clause; the
         * RuntimeException return type only lets callers write "throw Linkage.pass(t)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

}
