/*
 * Supplies the cached service fetcher whose createService wraps the binder registered under
 * Context.MIDI_SERVICE in a MidiManager, or returns null when that binder is absent. The
 * constructor and createService delegate to call sites that are linked lazily from
 * InvokeDynamicSupport. Each site receives a findSpecial handle to the private $$robo$$ method as
 * its target argument and is then invoked with exact types. Every handle, site or linkage error is
 * kept in the nested Linkage class's seven static atomic slots, where the first stored entry wins.
 */
package android.app;

import android.content.Context;
import android.media.midi.IMidiManager;
import android.media.midi.MidiManager;
import android.os.IBinder;
import android.os.ServiceManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$67
    extends SystemServiceRegistry
        .CachedServiceFetcher<MidiManager> implements ShadowedObject {
  /**
   * Filled by $$robo$init from the initializing call site's target and exposed through
   * $$robo$getData.
   */
  public transient java.lang.Object __robo_data__;

  private void $$robo$$android_app_SystemServiceRegistry_67$__constructor__() {
  }

  /**
   * Target body for the createService call site, reached through the handle cached in slot 4.
   */
  private final MidiManager $$robo$$android_app_SystemServiceRegistry_67$createService(ContextImpl ctx) {
    final IBinder b = ServiceManager.getService(Context.MIDI_SERVICE);
    if (b == null) {
      // No MIDI service registered.
      return null;
    }
    // The binder is known to be non-null here, so the manager always gets a live interface.
    return new MidiManager(IMidiManager.Stub.asInterface(b));
  }

  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_67$__constructor__();
  }

  SystemServiceRegistry$67() {
    // Order matters: the data field is set through initSite before the constructor call site runs.
    $$robo$init();
    constructSite(this);
  }

  /**
   * Delegates to createServiceSite, so callers can receive null when the linked target returns the
   * no-service result.
   */
  @Override
  public MidiManager createService(ContextImpl impl) {
    return createServiceSite(this, impl);
  }

  @Override
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      this.__robo_data__ = initSite(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructSite(SystemServiceRegistry$67 self) {
    // A slot that is already filled is used as is, whether it holds the CallSite or a stored
    // error.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap gets the name __constructor__, the type (SystemServiceRegistry$67)void,
        // the constructor-body handle and 0.
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(),
                MethodHandles.lookup(), "__constructor__", constructorType(),
                constructorHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }

    // invokeExact matches only because Linkage.site checked that the target type equals
    // constructorType.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable $) {
      throw Linkage.<RuntimeException>pass($);
    }
  }

  /**
   * Slot 1 caches the static bootstrap handle, shared by slots 0 and 3; a lookup failure is stored
   * as a LinkageError, so get() throws it on every call.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class, "bootstrap",
                    bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?> $types[] = new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class
    };
    return MethodType.methodType(CallSite.class, $types);
  }

  private static MethodType constructorType() {
    Class<?> $types[] = new Class<?>[] {
        SystemServiceRegistry$67.class
    };
    return MethodType.methodType(void.class, $types);
  }

  /**
   * The receiver parameter that findSpecial adds turns noArgsType into
   * (SystemServiceRegistry$67)void.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(SystemServiceRegistry$67.class,
                    "$$robo$$android_app_SystemServiceRegistry_67$__constructor__",
                    noArgsType(), SystemServiceRegistry$67.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsType() {
    Class<?> $types[] = new Class<?>[] {};
    return MethodType.methodType(void.class, $types);
  }

  private static MidiManager createServiceSite(
      SystemServiceRegistry$67 self, ContextImpl ctx) {
    // Slot 3 is linked from the slot 1 bootstrap and the slot 4 handle, typed
    // (SystemServiceRegistry$67, ContextImpl)MidiManager.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(),
                MethodHandles.lookup(), "createService",
                createServiceSiteType(), createServiceHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }

    try {
      // The MidiManager cast fixes the return type for invokeExact; a null from the target passes
      // the cast unchanged.
      MidiManager $$result$$ = (MidiManager) ((CallSite) linked.get()).getTarget()
          .invokeExact(self, ctx);
      return $$result$$;
    } catch (Throwable $) {
      throw Linkage.<RuntimeException>pass($);
    }
  }

  private static MethodType createServiceSiteType() {
    Class<?> $types[] = new Class<?>[] {
        SystemServiceRegistry$67.class,
        ContextImpl.class
    };
    return MethodType.methodType(
        MidiManager.class, $types);
  }

  /**
   * Adding the receiver turns (ContextImpl)MidiManager into the two-argument type that the call
   * site expects.
   */
  private static MethodHandle createServiceHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(SystemServiceRegistry$67.class,
                    "$$robo$$android_app_SystemServiceRegistry_67$createService",
                    createServiceType(), SystemServiceRegistry$67.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createServiceType() {
    Class<?> $types[] = new Class<?>[] {
        ContextImpl.class
    };
    return MethodType.methodType(
        MidiManager.class, $types);
  }

  /**
   * The init site uses bootstrapInit with no target handle or int, unlike the other two sites.
   */
  private static java.lang.Object initSite(SystemServiceRegistry$67 self) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(initBootstrapHandle(),
                MethodHandles.lookup(), "initializing",
                initType()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }

    try {
      java.lang.Object $$result$$ = (java.lang.Object) ((CallSite) linked.get()).getTarget()
          .invokeExact(self);
      return $$result$$;
    } catch (Throwable $) {
      throw Linkage.<RuntimeException>pass($);
    }
  }

  /**
   * Slot 6 holds the bootstrapInit handle typed (Lookup, String, MethodType)CallSite.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                    initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?> $types[] = new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class
    };
    return MethodType.methodType(
        CallSite.class, $types);
  }

  private static MethodType initType() {
    Class<?> $types[] = new Class<?>[] {
        SystemServiceRegistry$67.class
    };
    return MethodType.methodType(
        java.lang.Object.class, $types);
  }

  private static final class Linkage {
    /**
     * Shared by all instances; indexes 0 to 6 cover three call sites, two target handles and two
     * bootstrap handles.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object v;
    final LinkageError e;

    Linkage(Object v, LinkageError e) {
      this.v = v;
      this.e = e;
    }

    /**
     * Only a null slot is replaced, so a later keep never overwrites a value or error already
     * stored.
     */
    static Linkage keep(int index, Object v, LinkageError e) {
      cells.compareAndSet(index, null, new Linkage(v, e));
      return cells.get(index);
    }

    /**
     * A cached error is thrown on every call, so a failed link keeps failing the same way.
     */
    Object get() {
      if (e != null) {
        throw e;
      } else {
        return v;
      }
    }

    static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... args) {
      try {
        java.lang.Object v = bootstrap.invokeWithArguments(args);
        if (!(v instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Comparing with args[2], the declared MethodType, ensures later invokeExact calls cannot
        // hit a type mismatch.
        if (!((CallSite) v).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return v;
      } catch (Error $) {
        throw $;
      } catch (Throwable $) {
        throw new BootstrapMethodError($);
      }
    }

    /**
     * Requires at least two bootstrap parameters with a leading Lookup, and casts the bootstrap's
     * result to the Class given in args[2].
     */
    static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles
            .identity((java.lang.Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error $) {
        throw $;
      } catch (Throwable $) {
        throw new BootstrapMethodError($);
      }
    }

    /**
     * Converts a reflective lookup failure into the LinkageError that keep can store: an existing
     * LinkageError cause is returned directly, and otherwise the error type follows the exception
     * type.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        failure = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(e.getMessage());
      }
      // initCause keeps the underlying cause, or the exception itself when it has none.
      failure.initCause(e.getCause() == null ? e : e.getCause());
      return failure;
    }

    /**
     * Erasure makes the cast to T a no-op, so checked exceptions are rethrown without being
     * declared; it never returns normally.
     */
    static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable e) throws T {
      throw (T) e;
    }
  }
}
