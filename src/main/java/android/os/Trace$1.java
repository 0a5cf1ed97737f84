/*
 * Re-reads the enabled trace tags as a Runnable, with run() and the constructor routed through
 * lazily linked method-handle call sites. Each site method asks InvokeDynamicSupport's bootstrap
 * for a CallSite on first use, caches it in a shared Linkage cell and invokes its target exactly.
 * The targets end in private body methods that are bound with findSpecial. Every instance first
 * gets its data object through siteInit, which uses a separate three-argument bootstrap.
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

/**
 * Refreshes the cached enabled trace tags.
 */
@DoNotMock(
    value = "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Trace$1 implements Runnable, ShadowedObject {

  private final void $$robo$$android_os_Trace_1$run() {
    // The whole effect of a run; any exception from cacheEnabledTags reaches the caller of run()
    // through siteRun.
    Trace.cacheEnabledTags();
  }

  /**
   * Empty body targeted by the constructor call site; there are no fields to set.
   */
  private void $$robo$$android_os_Trace_1$__constructor__() {}

  private void __constructor__() {
    $$robo$$android_os_Trace_1$__constructor__();
  }

  Trace$1() {
    // Initialization comes first, so the data object exists before the constructor call site is
    // invoked.
    $$robo$init();
    siteConstructor(this);
  }

  @Override public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Filled once by $$robo$init and marked transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  @Override
  public void run() {
    // Runs through the call site in cell 3, whose target is chosen by the bootstrap.
    siteRun(this);
  }

  protected void $$robo$init() {
    // Initializes at most once per instance.
    if (__robo_data__ == null) {
      __robo_data__ = siteInit(this);
    }
  }

  private static void siteConstructor(Trace$1 instance) {
    Linkage linked;
    linked = Trace$1.Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The trailing 0 fills bootstrapType's int parameter; the handle before it is the private
        // constructor body.
        linked = Trace$1.Linkage.keep(0, Trace$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // Failures are cached, so each later construction rethrows the same error.
        linked = Trace$1.Linkage.keep(0, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      // Rethrows the target's exception unchanged, including checked ones.
      throw Trace$1.Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked;
    linked = Trace$1.Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Cell 1 is shared by both the constructor and run sites.
        linked = Trace$1.Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Trace$1.Linkage.keep(1, null, Trace$1.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Trace$1.Linkage.keep(1, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType() {
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
    MethodType type = MethodType.methodType(CallSite.class, parameters);
    return type;
  }

  private static MethodType constructorType() {
    Class[] parameters = new Class[]{Trace$1.class};
    MethodType type = MethodType.methodType(Void.TYPE, parameters);
    return type;
  }

  private static MethodHandle constructorHandle() {
    Linkage linked;
    linked = Trace$1.Linkage.cells.get(2);
    if (linked == null) {
      try {
        // Binding with this class as the special caller reaches the private body without virtual
        // dispatch.
        linked = Trace$1.Linkage.keep(2, MethodHandles.lookup().findSpecial(Trace$1.class, "$$robo$$android_os_Trace_1$__constructor__", constructorBodyType(), Trace$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Trace$1.Linkage.keep(2, null, Trace$1.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Trace$1.Linkage.keep(2, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType constructorBodyType() {
    Class[] parameters = new Class[0];
    MethodType type = MethodType.methodType(Void.TYPE, parameters);
    return type;
  }

  private static void siteRun(Trace$1 instance) {
    Linkage linked;
    linked = Trace$1.Linkage.cells.get(3);
    if (linked == null) {
      try {
        // The run site reuses constructorType because both sites share the (Trace$1)void shape.
        linked = Trace$1.Linkage.keep(3, Trace$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", constructorType(), runHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Trace$1.Linkage.keep(3, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Trace$1.Linkage.pass(thrown);
    }
  }

  private static MethodHandle runHandle() {
    Linkage linked;
    linked = Trace$1.Linkage.cells.get(4);
    if (linked == null) {
      try {
        // Reuses constructorBodyType because the run body also takes no arguments and returns
        // void.
        linked = Trace$1.Linkage.keep(4, MethodHandles.lookup().findSpecial(Trace$1.class, "$$robo$$android_os_Trace_1$run", constructorBodyType(), Trace$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Trace$1.Linkage.keep(4, null, Trace$1.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Trace$1.Linkage.keep(4, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static Object siteInit(Trace$1 instance) {
    Linkage linked;
    linked = Trace$1.Linkage.cells.get(5);
    if (linked == null) {
      try {
        // bootstrapInit gets only the lookup, name and type, with no implementation handle.
        linked = Trace$1.Linkage.keep(5, Trace$1.Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linked = Trace$1.Linkage.keep(5, null, error);
      }
    }

    try {
      // The Object cast makes the exact call's return type match initType.
      return (Object) ((CallSite)linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Trace$1.Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked;
    linked = Trace$1.Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Trace$1.Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Trace$1.Linkage.keep(6, null, Trace$1.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Trace$1.Linkage.keep(6, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    MethodType type = MethodType.methodType(CallSite.class, parameters);
    return type;
  }

  private static MethodType initType() {
    Class[] parameters = new Class[]{Trace$1.class};
    MethodType type = MethodType.methodType(Object.class, parameters);
    return type;
  }

  private static final class Linkage {
    /**
     * Seven slots, each filled once: the constructor, run and init sites, plus the handles they
     * are built from.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first writer's result is kept; racing threads get it back from the array.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is rethrown every time instead of retrying the link.
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take a Lookup first and at least two parameters. Its result is then
        // checked against the class in arguments[2].
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      } else {
        LinkageError error;
        // Fallback error kind, replaced below when the exception is an access, method or field
        // lookup failure.
        error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) {
          error = new IllegalAccessError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(thrown.getMessage());
        }

        // The cause is the exception's own cause if set, and otherwise the exception itself.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    /**
     * T is erased, so the throw is unchecked. The return type only lets callers write "throw
     * pass(...)".
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
