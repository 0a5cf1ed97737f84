/*
 * Supplies the Parcelable.Creator for RemoteInput, with construction, createFromParcel and
 * newArray each going through a call site linked by Robolectric's InvokeDynamicSupport. Each
 * public entry point calls a static invoke helper. On first use, that helper links a CallSite from
 * InvokeDynamicSupport.bootstrap and a findSpecial handle to the matching private $$robo$$ body,
 * then caches it in the shared Linkage table. Construction fills __robo_data__ through the
 * bootstrapInit site before running the __constructor__ site. Links are shared by all instances
 * and made at most once per cell, and a failed link keeps its error for every later call.
 */
package android.app;

import android.os.Parcel;
import android.os.Parcelable;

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
 * Creator whose three operations run through call sites held in the nested Linkage table; it also
 * carries per-instance data for ShadowedObject.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class RemoteInput$1 implements Parcelable.Creator<RemoteInput>, ShadowedObject {
  /**
   * Set at most once by $$robo$init from the initializing call site and returned unchanged by
   * $$robo$getData; transient, so Java serialization leaves it out.
   */
  public transient Object __robo_data__;

  /**
   * Order matters: the data field is filled before the __constructor__ call site runs, so
   * $$robo$getData already returns it while that site executes.
   */
  RemoteInput$1() {
    $$robo$init();
    invokeInit(this);
  }

  @Override
  public RemoteInput createFromParcel(Parcel in) {
    return invokeCreateFromParcel(this, in);
  }

  @Override
  public RemoteInput[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  private void __constructor__() {
    $$robo$$android_app_RemoteInput_1$__constructor__();
  }

  private void $$robo$$android_app_RemoteInput_1$__constructor__() {
  }

  private final RemoteInput $$robo$$android_app_RemoteInput_1$createFromParcel(Parcel in) {
    return new RemoteInput(in, null);
  }

  private final RemoteInput[] $$robo$$android_app_RemoteInput_1$newArray(int size) {
    return new RemoteInput[size];
  }

  /**
   * The null check makes a repeated call on the same instance keep the first data instead of
   * asking the initializing site again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links cell 0 on first use by passing bootstrap the lookup, the name "__constructor__", the
   * type (RemoteInput$1)void, the handle from initHandle and 0. A stored LinkageError is rethrown
   * on this and every later call; whatever the target throws is rethrown unchecked by pass.
   */
  private static void invokeInit(RemoteInput$1 instance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", initType(), initHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into cell 1 and shares it among the three
   * bootstrapped sites; lookup failures are turned into LinkageErrors by linkageError and kept, so
   * later calls rethrow the same error.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.linkageError(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Must equal the signature of InvokeDynamicSupport.bootstrap, because findStatic matches on this
   * exact type.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class);
  }

  private static MethodType initType() {
    return MethodType.methodType(
        void.class,
        RemoteInput$1.class);
  }

  /**
   * findSpecial with RemoteInput$1 as caller binds the private body itself without virtual
   * dispatch; prepending the receiver gives (RemoteInput$1)void, matching initType.
   */
  private static MethodHandle initHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(RemoteInput$1.class, "$$robo$$android_app_RemoteInput_1$__constructor__", noArgType(),
                    RemoteInput$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.linkageError(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgType() {
    return MethodType.methodType(
        void.class);
  }

  /**
   * Links cell 3 the same way as invokeInit. invokeExact needs the call to be exactly
   * (RemoteInput$1, Parcel)RemoteInput, which the cast on the result supplies; site has already
   * checked that the target has that type.
   */
  private static RemoteInput invokeCreateFromParcel(RemoteInput$1 instance, Parcel in) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(),
                createFromParcelHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (RemoteInput) ((CallSite) linked.get()).getTarget().invokeExact(instance, in);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(
        RemoteInput.class,
        RemoteInput$1.class,
        Parcel.class);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(RemoteInput$1.class, "$$robo$$android_app_RemoteInput_1$createFromParcel",
                    createFromParcelType(), RemoteInput$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.linkageError(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(
        RemoteInput.class,
        Parcel.class);
  }

  /**
   * Links cell 5 like invokeCreateFromParcel, with site type (RemoteInput$1, int)RemoteInput[] and
   * the handle from newArrayHandle.
   */
  private static RemoteInput[] invokeNewArray(RemoteInput$1 instance, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(),
                0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (RemoteInput[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(
        RemoteInput[].class,
        RemoteInput$1.class,
        int.class);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup()
                .findSpecial(RemoteInput$1.class, "$$robo$$android_app_RemoteInput_1$newArray", newArrayType(),
                    RemoteInput$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.linkageError(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(
        RemoteInput[].class,
        int.class);
  }

  /**
   * Links cell 7 through bootstrapInit, which receives only lookup, the name "initializing" and
   * the type, with no target handle; the target's Object result becomes __robo_data__.
   */
  private static Object invokeInitializing(RemoteInput$1 instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.linkageError(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(
        CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(
        Object.class,
        RemoteInput$1.class);
  }

  // Lazily linked call sites and method handles, one cell per link; a failed link keeps its error.
  private static final class Linkage {
    /**
     * Nine slots, one per link: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4
     * createFromParcel site and handle, 5 and 6 newArray site and handle, 7 initializing site, 8
     * bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet writes only into an empty slot, so when two threads link the same cell at
     * once, both get back the first stored entry, even if that entry is an error.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    /**
     * Throws the stored LinkageError each time instead of relinking, so a failed link fails the
     * same way on every use.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] is the site's MethodType. Errors from the bootstrap pass through unchanged. Every
     * other throwable, including the ClassCastException and WrongMethodTypeException thrown here,
     * is wrapped in BootstrapMethodError, a LinkageError that callers store.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = (Object) bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (!((CallSite) result).getTarget()
            .type()
            .equals(args[2])) {
          throw new WrongMethodTypeException();
        }

        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class) args[2]).invoke(
            bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Returns a LinkageError cause as it is; otherwise maps by exception type, defaulting to
     * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause becomes a
     * NoSuchMethodError with the same message, whose cause is that exception.
     */
    static LinkageError linkageError(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return ((LinkageError) e.getCause());
      }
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

    // Rethrows any throwable unchecked.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // T is inferred as RuntimeException at each call, so checked throwables escape without a
      // throws clause; the return type only lets callers write throw, and the method never
      // returns.
      throw (T) t;
    }
  }
}
