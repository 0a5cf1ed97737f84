/*
 * Holds a lookup table that maps each StringTrieBuilder.State ordinal to a small case number
 * (ADDING 1 through BUILT 4), and gives each instance a per-object data slot. The constructor goes
 * through $$robo$init, which gets the data object from a call site bootstrapped by Robolectric's
 * InvokeDynamicSupport.bootstrapInit. The call site and its bootstrap handle are each resolved on
 * first use and cached in the Linkage cells. A resolution error is cached the same way and thrown
 * again on every later call.
 */
package android.icu.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class StringTrieBuilder$1 implements ShadowedObject {
  public transient java.lang.Object __robo_data__;
  /**
   * Indexed by State ordinal. A slot stays 0 when its constant's assignment below is skipped.
   */
  static int[] $SwitchMap$com$ibm$icu$util$StringTrieBuilder$State;

  static {
    // Static setup is reported to RobolectricInternals.classInitializing. The table is only filled
    // when __staticInitializer__ runs.
    RobolectricInternals.classInitializing(StringTrieBuilder$1.class);
  }

  static void __staticInitializer__() {
    // The array is sized by the number of State constants, so every ordinal is a valid index. For
    // example, BUILT's case number 4 is stored at BUILT.ordinal().
    $SwitchMap$com$ibm$icu$util$StringTrieBuilder$State = new int[StringTrieBuilder.State.values().length];
    // Each constant may be absent from the enum at run time; such entries are skipped.
    try {
      $SwitchMap$com$ibm$icu$util$StringTrieBuilder$State[StringTrieBuilder.State.ADDING.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$util$StringTrieBuilder$State[StringTrieBuilder.State.BUILDING_FAST.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$util$StringTrieBuilder$State[StringTrieBuilder.State.BUILDING_SMALL.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$util$StringTrieBuilder$State[StringTrieBuilder.State.BUILT.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
  }

public StringTrieBuilder$1() {
    $$robo$init();
  }
protected void $$robo$init() {
    // Only the first call fills the slot. Repeated calls keep the data object already stored.
    if (__robo_data__ == null) {
      __robo_data__ = initializeSite(this);
    }
  }
public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }
private static java.lang.Object initializeSite(StringTrieBuilder$1 instance) {
    // Cell 0 caches the "initializing" call site, and cell 1 caches the bootstrap handle.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // site() accepts the bootstrap result only if its target type equals initializingType,
        // which is (StringTrieBuilder$1)Object. That keeps the invokeExact below valid.
        linked = Linkage.keep(0,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
            null);
      } catch (LinkageError err) {
        // A failed link is stored in the cell, so later calls rethrow the same error instead of
        // bootstrapping again.
        linked = Linkage.keep(0, null, err);
      }
    }

    try {
      CallSite callsite = ((CallSite) linked.get());
      // invokeExact needs the static types to match exactly: a StringTrieBuilder$1 argument and an
      // Object result, hence the cast.
      return (Object) callsite.getTarget().invokeExact(instance);
    } catch (Throwable t) {
      // pass rethrows the original throwable, checked or not, without wrapping it.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(1, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
  
    Class<?>[] args =
    new Class<?>[] { MethodHandles.Lookup.class,
        String.class,
        MethodType.class };
    MethodType type = MethodType.methodType(CallSite.class, args);
    return type;
  }

  private static MethodType initializingType() {

    Class<?>[] args = new Class<?>[] { StringTrieBuilder$1.class };
    MethodType type = MethodType.methodType(Object.class, args);
    return type;
  }

  // Caches each resolved call site or method handle, or the error raised while resolving it.
  private static final class Linkage {

    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<>(2);

      static
      Linkage keep(int index, Object value, LinkageError error) {
          // compareAndSet installs an entry only into an empty slot. When two threads race, the
          // first entry wins, and both callers get that same entry back.
          cells.compareAndSet(index, null, new Linkage(value, error));
          return cells.get(index);
      }

    final Object value;
    final LinkageError error;

    Linkage(Object value,
            LinkageError error) {
      this.value = value;
      this.error = error;
    }

      Object get() {
      if (error != null) {
        throw error;
      }
      return value;
      }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object value = bootstrap.invokeWithArguments(args);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)value).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        } else {
          return value;
        }

      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          Class<?> type = (Class<?>) args[2];
          Object value = MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
          return value;
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      // A LinkageError already carried as the cause is returned as it is.
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError)cause.getCause();
      } else {
        LinkageError le = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) {
          le = new IllegalAccessError(cause.getMessage());
        }
        if (cause instanceof NoSuchMethodException) {
          le = new NoSuchMethodError(cause.getMessage());
        }
        if (cause instanceof NoSuchFieldException) {
          le = new NoSuchFieldError(cause.getMessage());
        }
        // The new error's cause is the exception's own cause when there is one, otherwise the
        // exception itself.
        le.initCause(cause.getCause() == null ? cause : cause.getCause());

          return le;
      }
    }

    static <T extends Throwable> RuntimeException pass(Throwable t)
        throws T {
      // The cast to T is erased, so any throwable, checked or not, leaves here unchanged. The
      // RuntimeException return type only lets callers write throw pass(t).
      throw (T) t;
    }
  }
}
