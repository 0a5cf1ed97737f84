/*
 * Supplies the Parcelable.Creator that rebuilds android.os.PatternMatcher objects from a Parcel
 * and allocates PatternMatcher arrays, with every entry point routed through java.lang.invoke call
 * sites. The constructor, createFromParcel and newArray each hand off to an invoke* method. On
 * first use, that method asks InvokeDynamicSupport.bootstrap for a CallSite whose target is the
 * matching private $$robo$$ body, then calls it with invokeExact. Call sites, handles and link
 * failures are cached in the static Linkage.cells array, so all instances share one link per slot.
 * The constructor runs $$robo$init, filling __robo_data__, before it invokes the constructor call
 * site.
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
 * The message is for test writers and steers them to the real class, a builder or a shadow instead
 * of a mock.
 */
@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class PatternMatcher$1
    implements android.os.Parcelable.Creator<android.os.PatternMatcher>, ShadowedObject {
  /**
   * Order matters: __robo_data__ is set by $$robo$init before the constructor call site runs and
   * reaches the empty $$robo$$ constructor body.
   */
  PatternMatcher$1() {
    this.$$robo$init();
    this.invokeConstructor();
  }

  /**
   * Parsing happens only in whatever target the slot 3 call site holds; the bootstrap is handed
   * the private $$robo$$ createFromParcel body as that target.
   */
  @Override
  public android.os.PatternMatcher createFromParcel(android.os.Parcel in) {
    return this.invokeCreateFromParcel(in);
  }

  @Override
  public android.os.PatternMatcher[] newArray(int size) {
    return this.invokeNewArray(size);
  }

  private void $$robo$$android_os_PatternMatcher_1$__constructor__() {}

  /**
   * All reading of the Parcel is done by the PatternMatcher(Parcel) constructor; this body adds no
   * checks of its own.
   */
  private final android.os.PatternMatcher $$robo$$android_os_PatternMatcher_1$createFromParcel(
      android.os.Parcel in) {
    return new android.os.PatternMatcher(in);
  }

  /**
   * Allocates an array of nulls; size 0 gives an empty array and a negative size throws
   * NegativeArraySizeException.
   */
  private final android.os.PatternMatcher[] $$robo$$android_os_PatternMatcher_1$newArray(int size) {
    return new android.os.PatternMatcher[size];
  }

  private void __constructor__() {
    this.$$robo$$android_os_PatternMatcher_1$__constructor__();
  }

  /**
   * The null check runs invokeInit at most once per instance unless it returned null, in which
   * case a later call would run it again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = this.invokeInit();
    }
  }

  /**
   * Holds what the init call site returns for this instance; transient keeps it out of Java
   * serialization.
   */
  public transient Object __robo_data__;

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links slot 0 on first use, then calls the site's target with this. A LinkageError raised while
   * linking is cached, so every later construction throws that same error without retrying.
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
      // site.get() rethrows a cached link failure; getTarget is read on each call, so a mutable
      // CallSite's later setTarget takes effect.
      MethodHandle invoker = ((CallSite) site.get()).getTarget();
      // invokeExact needs an exact type: passing only this, with no result, gives
      // (PatternMatcher$1)void, equal to constructorType.
      invoker.invokeExact(this);
    } catch (Throwable invokeThrowable) {
      throw Linkage.pass(invokeThrowable);
    }
  }

  /**
   * Slot 1 caches the bootstrap handle shared by the constructor, createFromParcel and newArray
   * sites; a lookup failure is converted by Linkage.failure and cached.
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
   * Matches the five values passed to Linkage.site: lookup, name, call-site type, target handle
   * and the trailing int 0.
   */
  private MethodType bootstrapType() {
    Class<?>[] param = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, param);
  }

  private MethodType constructorType() {
    Class<?>[] param = {PatternMatcher$1.class};
    return MethodType.methodType(void.class, param);
  }

  /**
   * findSpecial with this class as special caller reaches the private body without virtual
   * dispatch. The handle takes the receiver first, so ()void becomes (PatternMatcher$1)void, which
   * Linkage.site compares with constructorType.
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
                        PatternMatcher$1.class,
                        "$$robo$$android_os_PatternMatcher_1$__constructor__",
                        this.noArgType(),
                        PatternMatcher$1.class),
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
   * Same link-then-call pattern as invokeConstructor, using slots 3 and 4; the Parcel is forwarded
   * unchanged.
   */
  private android.os.PatternMatcher invokeCreateFromParcel(android.os.Parcel in) {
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

      // The cast and the (this, in) arguments fix the call type to (PatternMatcher$1,
      // Parcel)PatternMatcher; any mismatch makes invokeExact throw WrongMethodTypeException.
      return (android.os.PatternMatcher) invoker.invokeExact(this, in);
    } catch (Throwable invokeThrowable) {
      throw Linkage.pass(invokeThrowable);
    }
  }

  private MethodType createFromParcelType() {
    Class<?>[] param = {PatternMatcher$1.class, android.os.Parcel.class};
    return MethodType.methodType(android.os.PatternMatcher.class, param);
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
                        PatternMatcher$1.class,
                        "$$robo$$android_os_PatternMatcher_1$createFromParcel",
                        this.parcelType(),
                        PatternMatcher$1.class),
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
   * Omits the receiver, as findSpecial adds it to the resulting handle's type.
   */
  private MethodType parcelType() {
    Class<?>[] param = {android.os.Parcel.class};
    return MethodType.methodType(android.os.PatternMatcher.class, param);
  }

  /**
   * Uses slots 5 and 6; size stays a primitive int so the call type equals newArrayType.
   */
  private android.os.PatternMatcher[] invokeNewArray(int size) {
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

      return (android.os.PatternMatcher[]) invoker.invokeExact(this, size);
    } catch (Throwable invokeThrowable) {
      throw Linkage.pass(invokeThrowable);
    }
  }

  private MethodType newArrayType() {
    Class<?>[] param = {PatternMatcher$1.class, int.class};
    return MethodType.methodType(android.os.PatternMatcher[].class, param);
  }

  private MethodHandle newArrayHandle() {
    Linkage site = Linkage.cells.get(6);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        PatternMatcher$1.class,
                        "$$robo$$android_os_PatternMatcher_1$newArray",
                        this.newArrayImplType(),
                        PatternMatcher$1.class),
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
    return MethodType.methodType(android.os.PatternMatcher[].class, param);
  }

  /**
   * Uses a different bootstrap, bootstrapInit from slot 8, which gets only lookup, the name
   * "initializing" and initType, with no target handle; the site's result becomes __robo_data__.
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
   * Three-parameter shape matching the three values invokeInit passes to Linkage.site.
   */
  private MethodType bootstrapInitType() {
    Class<?>[] param = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, param);
  }

  private MethodType initType() {
    Class<?>[] param = {PatternMatcher$1.class};
    return MethodType.methodType(Object.class, param);
  }

  /**
   * Per-class link cache shared by all instances and threads. Every keep call passes either a
   * value or an error, with the other null.
   */
  private static final class Linkage {
    /**
     * Nine slots: call sites 0, 3, 5 and 7; handles 1, 2, 4, 6 and 8.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs only into an empty slot, so when two threads race the first result
     * wins; a thread whose link failed but lost the race returns the winner's site, not its own
     * error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Throws the same cached LinkageError instance on every call.
     */
    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    /**
     * args[2] is the requested call-site type. A non-CallSite result or a target of another type
     * is wrapped in BootstrapMethodError. Errors pass through unwrapped, so callers still catch
     * and cache them as LinkageError.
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
     * A LinkageError cause is returned as is; otherwise the exception kind picks
     * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError. For
     * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that
     * exception.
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
     * The unchecked cast to T lets checked throwables escape unwrapped; the RuntimeException
     * return type lets callers write throw pass(x), though it never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
