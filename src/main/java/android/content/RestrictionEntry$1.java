/*
 * Provides the Parcelable.Creator for RestrictionEntry, whose constructor, createFromParcel and
 * newArray do not run their bodies directly but go through call sites built by calling
 * Robolectric's InvokeDynamicSupport bootstrap methods by hand. For each public entry point, the
 * real body lives in a private $$robo$$ method whose handle is passed to the bootstrap. The site
 * returned becomes the target that is invoked. Linkage holds each resolved site, method handle or
 * linkage error in one shared nine-slot array under a fixed id, so every slot is resolved at most
 * once per class. Construction must first run $$robo$init, which fills __robo_data__ from the
 * "initializing" site, before the constructor site runs.
 */
package android.content;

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

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class RestrictionEntry$1
    implements Parcelable.Creator<RestrictionEntry>, ShadowedObject {
  /**
   * Transient, so Java serialization skips it; null until $$robo$init stores the result of the
   * init site.
   */
  public transient Object __robo_data__;

  /**
   * Init comes first so __robo_data__ is already set when the constructor call site runs.
   */
  RestrictionEntry$1() {
    $$robo$init();
    constructorSite(this);
  }
  /**
   * Empty real constructor body; the handle in slot 2 points here and is given to the bootstrap
   * for the constructor site.
   */
  private void $$robo$$android_content_RestrictionEntry_1$__constructor__() {
  }

  private void __constructor__() {
    $$robo$$android_content_RestrictionEntry_1$__constructor__();
  }

  /**
   * Goes through the call site in slot 3 rather than the private body; any Throwable from the
   * site's target propagates unwrapped.
   */
  @Override
  public RestrictionEntry createFromParcel(Parcel source) {
    return createFromParcelSite(this, source);
  }


  /**
   * Same routing through slot 5; size reaches the site unchanged.
   */
  @Override
  public RestrictionEntry[] newArray(int size) {
    return newArraySite(this, size);
  }


  /**
   * The null check makes this idempotent, so the init site runs only while __robo_data__ is still
   * unset.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  /**
   * Returns null if $$robo$init has not yet stored anything.
   */
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Real body, reached only through the handle in slot 4 found with findSpecial.
   */
  private final RestrictionEntry $$robo$$android_content_RestrictionEntry_1$createFromParcel(
      Parcel source) {
        return new RestrictionEntry(source);
  }

  /**
   * A size of 0 yields an empty array; a negative size throws NegativeArraySizeException if this
   * body is reached.
   */
  private final RestrictionEntry[] $$robo$$android_content_RestrictionEntry_1$newArray(
      int size) {
        return new RestrictionEntry[size];
  }

  /** Caches each resolved call site or handle, or the linkage error raised while resolving it. */
  private static final class Linkage {
    /**
     * Each cell built in this class sets exactly one of value and failure: successes pass null as
     * failure, and failures pass null as value.
     */
    private final Object value;
    private final LinkageError failure;
    /**
     * Slot ids: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 and 4
     * createFromParcel site and handle, 5 and 6 newArray site and handle, 7 init site, 8 init
     * bootstrap handle.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    Linkage(Object value, LinkageError failure) {
      this.value = value;
      this.failure = failure;
    }

    /**
     * compareAndSet lets the first writer win; a racing thread's cell is dropped and it reads back
     * the winner, so all threads see one outcome per slot, even if one succeeded and another
     * failed.
     */
    static Linkage keep(int id, Object value, LinkageError failure) {
      cells.compareAndSet(id, null, new Linkage(value, failure));
      return cells.get(id);
    }

    /**
     * A stored failure is rethrown on every call, so a slot that failed to resolve keeps failing
     * and is never retried.
     */
    Object get() {
      if (failure != null) {
        throw failure;
      }
      return value;
    }

    /**
     * args follow bootstrap order: Lookup, name, MethodType, then extra arguments. A result that
     * is not a CallSite throws ClassCastException, which the catch below wraps in
     * BootstrapMethodError; Errors pass through unwrapped.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        CallSite site = (CallSite) result;
        MethodType invocation = site.getTarget().type();
        // args[2] is the requested MethodType, after the Lookup and the name; the site's target
        // must match it exactly or invokeExact below would fail.
        Object expected = args[2];
        if (!invocation.equals(expected)) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    /**
     * Requires a bootstrap whose first parameter is Lookup and which takes at least two, and reads
     * args[2] as a Class. identity(type).invoke converts the result to that type, unboxing for
     * primitives; a mismatch becomes a BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class<?> type = (Class<?>) args[2];
        MethodHandle identity = MethodHandles.identity(type);
        Object result = bootstrap.invokeWithArguments(args);
        return identity.invoke(result);
      } catch (Error e) {
        throw e;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as-is. Otherwise the later checks
     * override IncompatibleClassChangeError, for example NoSuchMethodException becomes
     * NoSuchMethodError.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      // Keeps the deepest known cause so the original reflective detail stays in the stack trace.
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    /**
     * The cast to T is erased, so any Throwable, checked ones included, is rethrown unwrapped; the
     * return type lets callers write throw pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
      throw (T) failure;
    }
  }

  /**
   * Resolving slot 0 also resolves slots 1 and 2. A LinkageError from either of those is caught
   * below and stored in slot 0 as well.
   */
  private static void constructorSite(RestrictionEntry$1 instance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the target type to be exactly (RestrictionEntry$1)void, which
      // Linkage.site checked against constructorType.
      CallSite site = (CallSite) linked.get();
      MethodHandle handle = site.getTarget();
      handle.invokeExact(instance);
    } catch (Throwable invocationFailure) {
      throw Linkage.<RuntimeException>pass(invocationFailure);
    }
  }

  /**
   * Slot 1 is shared by the constructor, createFromParcel and newArray sites, so the bootstrap is
   * looked up once for all three.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The trailing int parameter receives the 0 that each site passes after its target handle.
   */
  private static MethodType bootstrapType() {
    Class<?>[] ptypes = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, ptypes);
  }

  private static MethodType constructorType() {
    Class<?>[] ptypes = {RestrictionEntry$1.class};
    return MethodType.methodType(void.class, ptypes);
  }

  /**
   * findSpecial with this class as caller binds the private method without virtual dispatch; the
   * handle's type gains the receiver, giving (RestrictionEntry$1)void.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        RestrictionEntry$1.class,
                        "$$robo$$android_content_RestrictionEntry_1$__constructor__",
                        voidType(),
                        RestrictionEntry$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType voidType() {
    Class<?>[] ptypes = {};
    return MethodType.methodType(void.class, ptypes);
  }

  /**
   * Follows the constructorSite pattern using slots 3, 1 and 4.
   */
  private static RestrictionEntry createFromParcelSite(RestrictionEntry$1 instance, Parcel source) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelSiteType(),
                    createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      CallSite site = (CallSite) linked.get();
      MethodHandle handle = site.getTarget();
      // The cast is part of the exact call type and must match createFromParcelSiteType, or
      // invokeExact throws WrongMethodTypeException.
      return (RestrictionEntry) handle.invokeExact(instance, source);
    } catch (Throwable invocationFailure) {
      throw Linkage.<RuntimeException>pass(invocationFailure);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] ptypes = {RestrictionEntry$1.class, Parcel.class};
    return MethodType.methodType(RestrictionEntry.class, ptypes);
  }


  /**
   * The handle type becomes (RestrictionEntry$1, Parcel)RestrictionEntry once the receiver is
   * prepended.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        RestrictionEntry$1.class,
                        "$$robo$$android_content_RestrictionEntry_1$createFromParcel",
                        parcelType(),
                        RestrictionEntry$1.class),
                null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(4, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Declared type without the receiver, as findSpecial expects.
   */
  private static MethodType parcelType() {
    Class<?>[] ptypes = {Parcel.class};
    return MethodType.methodType(RestrictionEntry.class, ptypes);
  }

  /**
   * Follows the same pattern with slots 5, 1 and 6.
   */
  private static RestrictionEntry[] newArraySite(RestrictionEntry$1 instance, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    newArraySiteType(),
                    newArrayHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      CallSite site = (CallSite) linked.get();
      MethodHandle handle = site.getTarget();
      // size is passed as int, and the array cast must match newArraySiteType exactly.
      return (RestrictionEntry[]) handle.invokeExact(instance, size);
    } catch (Throwable invocationFailure) {
      throw Linkage.<RuntimeException>pass(invocationFailure);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] ptypes = {RestrictionEntry$1.class, int.class};
    return MethodType.methodType(RestrictionEntry[].class, ptypes);
  }


  /**
   * The handle becomes (RestrictionEntry$1, int)RestrictionEntry[].
   */
  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        RestrictionEntry$1.class,
                        "$$robo$$android_content_RestrictionEntry_1$newArray",
                        intType(),
                        RestrictionEntry$1.class),
                null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(6, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(6, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intType() {
    Class<?>[] ptypes = {int.class};
    return MethodType.methodType(RestrictionEntry[].class, ptypes);
  }

  /**
   * Unlike the other sites, this one uses bootstrapInit with only Lookup, name and type, with no
   * target handle or int, in slots 7 and 8.
   */
  private static Object initSite(RestrictionEntry$1 instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                7,
                Linkage.site(
                    initHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initSiteType()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      CallSite site = (CallSite) linked.get();
      MethodHandle handle = site.getTarget();
      // The (Object) cast keeps the call's return type equal to initSiteType's Object, as
      // invokeExact requires.
      return (Object) handle.invokeExact(instance);
    } catch (Throwable invocationFailure) {
      throw Linkage.<RuntimeException>pass(invocationFailure);
    }
  }

  private static MethodHandle initHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Three parameters only, matching the three arguments initSite passes.
   */
  private static MethodType bootstrapInitType() {
    Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, ptypes);
  }

  private static MethodType initSiteType() {
    Class<?>[] ptypes = {RestrictionEntry$1.class};
    return MethodType.methodType(Object.class, ptypes);
  }
}
