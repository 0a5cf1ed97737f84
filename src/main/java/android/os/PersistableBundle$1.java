/*
 * Supplies the Parcelable.Creator for android.os.PersistableBundle: createFromParcel reads a
 * bundle back through Parcel.readPersistableBundle, and newArray allocates bundle arrays. None of
 * the public methods runs its body directly. Each goes through an invoke* method that, on first
 * use, bootstraps a CallSite via InvokeDynamicSupport, with the private $$robo$$ body as target,
 * and calls it with invokeExact. Resolved sites, handles and failures are stored once per slot in
 * the static Linkage.cells array and reused by every instance. Construction fills __robo_data__
 * through $$robo$init before the constructor call site runs.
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
 * The message tells test writers to prefer the real class, a builder or a shadow over mocking.
 */
@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class PersistableBundle$1
    implements android.os.Parcelable.Creator<android.os.PersistableBundle>, ShadowedObject {
  /**
   * $$robo$init must come first so __robo_data__ exists before the constructor call site reaches
   * the empty $$robo$$ constructor body.
   */
  PersistableBundle$1() {
    this.$$robo$init();
    this.invokeConstructor();
  }

  /**
   * Goes through the slot 3 call site, whose bootstrapped target is the private $$robo$$
   * createFromParcel body.
   */
  @Override
  public android.os.PersistableBundle createFromParcel(android.os.Parcel in) {
    return this.invokeCreateFromParcel(in);
  }

  @Override
  public android.os.PersistableBundle[] newArray(int size) {
    return this.invokeNewArray(size);
  }

  private void $$robo$$android_os_PersistableBundle_1$__constructor__() {}

  /**
   * Delegates entirely to Parcel.readPersistableBundle; this body adds no checks and returns
   * whatever that call returns.
   */
  private final android.os.PersistableBundle
      $$robo$$android_os_PersistableBundle_1$createFromParcel(android.os.Parcel in) {
    return in.readPersistableBundle();
  }

  /**
   * Yields an array of nulls; size 0 gives an empty array and a negative size throws
   * NegativeArraySizeException.
   */
  private final android.os.PersistableBundle[] $$robo$$android_os_PersistableBundle_1$newArray(
      int size) {
    return new android.os.PersistableBundle[size];
  }

  private void __constructor__() {
    this.$$robo$$android_os_PersistableBundle_1$__constructor__();
  }

  /**
   * Guarded by the null check, so invokeInit runs at most once per instance unless it returned
   * null.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = this.invokeInit();
    }
  }

  /**
   * Per-instance result of the init call site, kept out of Java serialization by transient.
   */
  public transient Object __robo_data__;

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Resolves slot 0 once, then invokes its target with this. A linking LinkageError is stored in
   * the slot, and every later construction rethrows it instead of relinking.
   */
  private void invokeConstructor() {
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                0,
                Linkage.site(
                    this.bootstrapHandle(),
                    MethodHandles.lookup(),
                    /*name=*/ "__constructor__",
                    this.constructorType(),
                    this.constructorHandle(),
                    0),
                null);
      } catch (LinkageError linkage) {
        site = Linkage.keep(0, null, linkage);
      }
    }
    try {
      // A cached failure is thrown by site.get(); getTarget is read on each call, so a mutable
      // CallSite's setTarget is picked up.
      MethodHandle invoker = ((CallSite) site.get()).getTarget();
      // Calling with only this and no result gives the exact type (PersistableBundle$1)void that
      // invokeExact needs, equal to constructorType.
      invoker.invokeExact(this);
    } catch (Throwable invokeThrowable) {
      throw Linkage.pass(invokeThrowable);
    }
  }

  /**
   * Slot 1 holds the InvokeDynamicSupport.bootstrap handle used by three call sites; a
   * ReflectiveOperationException becomes a cached LinkageError via Linkage.failure.
   */
  private MethodHandle bootstrapHandle() {
    Linkage site = Linkage.cells.get(1);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", this.bootstrapType()),
                null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        site = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkage) {
        site = Linkage.keep(1, null, linkage);
      }
    }
    return (MethodHandle) site.get();
  }

  /**
   * Lines up with the arguments given to Linkage.site: lookup, name, call-site type, target handle
   * and the trailing int 0.
   */
  private MethodType bootstrapType() {
    Class<?>[] param = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, param);
  }

  private MethodType constructorType() {
    Class<?>[] param = {PersistableBundle$1.class};
    return MethodType.methodType(void.class, param);
  }

  /**
   * Lookup through findSpecial, with this class as special caller, binds the private body without
   * virtual dispatch. The receiver is prepended, turning ()void into (PersistableBundle$1)void to
   * match constructorType. Cached in slot 2.
   */
  private MethodHandle constructorHandle() {
    Linkage site = Linkage.cells.get(2);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        PersistableBundle$1.class,
                        "$$robo$$android_os_PersistableBundle_1$__constructor__",
                        this.noArgType(),
                        PersistableBundle$1.class),
                null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        site = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkage) {
        site = Linkage.keep(2, null, linkage);
      }
    }
    return (MethodHandle) site.get();
  }

  private MethodType noArgType() {
    Class<?>[] param = {};
    return MethodType.methodType(void.class, param);
  }

  /**
   * Links slot 3 with the target from slot 4, then passes the Parcel on unchanged.
   */
  private android.os.PersistableBundle invokeCreateFromParcel(android.os.Parcel in) {
    Linkage site = Linkage.cells.get(3);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                3,
                Linkage.site(
                    this.bootstrapHandle(),
                    MethodHandles.lookup(),
                    /*name=*/ "createFromParcel",
                    this.createFromParcelType(),
                    this.createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError linkage) {
        site = Linkage.keep(3, null, linkage);
      }
    }
    try {
      MethodHandle invoker = ((CallSite) site.get()).getTarget();

      // The cast plus the (this, in) arguments give the exact type (PersistableBundle$1,
      // Parcel)PersistableBundle; a mismatch throws WrongMethodTypeException.
      return (android.os.PersistableBundle) invoker.invokeExact(this, in);
    } catch (Throwable invokeThrowable) {
      throw Linkage.pass(invokeThrowable);
    }
  }

  /**
   * Must equal the slot 4 handle's type, receiver first, or Linkage.site rejects the bootstrapped
   * site.
   */
  private MethodType createFromParcelType() {
    Class<?>[] param = {PersistableBundle$1.class, android.os.Parcel.class};
    return MethodType.methodType(android.os.PersistableBundle.class, param);
  }

  private MethodHandle createFromParcelHandle() {
    Linkage site = Linkage.cells.get(4);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        PersistableBundle$1.class,
                        "$$robo$$android_os_PersistableBundle_1$createFromParcel",
                        this.parcelType(),
                        PersistableBundle$1.class),
                null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        site = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkage) {
        site = Linkage.keep(4, null, linkage);
      }
    }
    return (MethodHandle) site.get();
  }

  /**
   * Omits the receiver, which findSpecial adds to the resulting handle's type.
   */
  private MethodType parcelType() {
    Class<?>[] param = {android.os.Parcel.class};
    return MethodType.methodType(android.os.PersistableBundle.class, param);
  }

  /**
   * Links slots 5 and 6; size is passed as a primitive int so the call matches newArrayType
   * exactly.
   */
  private android.os.PersistableBundle[] invokeNewArray(int size) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                5,
                Linkage.site(
                    this.bootstrapHandle(),
                    MethodHandles.lookup(),
                    /*name=*/ "newArray",
                    this.newArrayType(),
                    this.newArrayHandle(),
                    0),
                null);
      } catch (LinkageError linkage) {
        site = Linkage.keep(5, null, linkage);
      }
    }
    try {
      MethodHandle invoker = ((CallSite) site.get()).getTarget();

      return (android.os.PersistableBundle[]) invoker.invokeExact(this, size);
    } catch (Throwable invokeThrowable) {
      throw Linkage.pass(invokeThrowable);
    }
  }

  private MethodType newArrayType() {
    Class<?>[] param = {PersistableBundle$1.class, int.class};
    return MethodType.methodType(android.os.PersistableBundle[].class, param);
  }

  /**
   * Slot 6 caches the handle on the private newArray body, found the same way as the other
   * targets.
   */
  private MethodHandle newArrayHandle() {
    Linkage site = Linkage.cells.get(6);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        PersistableBundle$1.class,
                        "$$robo$$android_os_PersistableBundle_1$newArray",
                        this.newArrayImplType(),
                        PersistableBundle$1.class),
                null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        site = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkage) {
        site = Linkage.keep(6, null, linkage);
      }
    }
    return (MethodHandle) site.get();
  }

  private MethodType newArrayImplType() {
    Class<?>[] param = {int.class};
    return MethodType.methodType(android.os.PersistableBundle[].class, param);
  }

  /**
   * Bootstraps slot 7 through bootstrapInit from slot 8, with just lookup, the name "initializing"
   * and initType, and no target handle; the value returned for this becomes __robo_data__.
   */
  private Object invokeInit() {
    Linkage site = Linkage.cells.get(7);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                7,
                Linkage.site(
                    this.initHandle(),
                    MethodHandles.lookup(),
                    /*name=*/ "initializing",
                    this.initType()),
                null);
      } catch (LinkageError linkage) {
        site = Linkage.keep(7, null, linkage);
      }
    }
    try {
      MethodHandle invoker = ((CallSite) site.get()).getTarget();

      return (Object) invoker.invokeExact(this);
    } catch (Throwable invokeThrowable) {
      throw Linkage.pass(invokeThrowable);
    }
  }

  private MethodHandle initHandle() {
    Linkage site = Linkage.cells.get(8);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", this.bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        site = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkage) {
        site = Linkage.keep(8, null, linkage);
      }
    }
    return (MethodHandle) site.get();
  }

  /**
   * Three parameters, matching the three values passed by invokeInit.
   */
  private MethodType bootstrapInitType() {
    Class<?>[] param = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, param);
  }

  private MethodType initType() {
    Class<?>[] param = {PersistableBundle$1.class};
    return MethodType.methodType(Object.class, param);
  }

  /**
   * Static cache of links for this class, visible to all threads through the AtomicReferenceArray.
   * Each keep call passes either a value or an error, with the other null.
   */
  private static final class Linkage {
    /**
     * One slot each for call sites 0, 3, 5 and 7 and handles 1, 2, 4, 6 and 8.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first thread to fill a slot wins: a later compareAndSet fails and that thread returns
     * the stored entry, even if its own attempt had a different outcome.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A failed slot throws the identical LinkageError each time it is read.
     */
    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    /**
     * Invokes the bootstrap with args in order and checks that the result is a CallSite whose
     * target type equals args[2]; a failed check, or any non-Error throwable, is wrapped in
     * BootstrapMethodError, which callers catch as LinkageError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite) site).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return site;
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
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned directly; otherwise the exception kind selects
     * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError. For
     * example, an IllegalAccessException without a cause becomes an IllegalAccessError whose cause
     * is that exception.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Throws its argument unwrapped, checked or not, by the unchecked cast to T; it never returns,
     * so callers write throw pass(x) to satisfy the compiler.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
