/*
 * A Parcelable.Creator for UsageStats whose construction, createFromParcel and newArray do not run
 * their bodies directly: each goes through a CallSite built by a Robolectric InvokeDynamicSupport
 * bootstrap method, with a handle to the matching private $$robo$$ body as the target.
 * Per-instance data comes from a separate "initializing" call site and is stored in __robo_data__
 * before the constructor body is dispatched. Linkage keeps a shared nine-cell cache in which each
 * site, handle or failure is resolved lazily on first use and stored once, so later calls reuse
 * the same CallSite or rethrow the same LinkageError.
 */
package android.app.usage;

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
public class UsageStats$1
    implements Parcelable.Creator<UsageStats>, ShadowedObject {

  /**
   * Filled by $$robo$init with the result of the init call site and returned by $$robo$getData;
   * transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  /**
   * Calls the empty body directly, without going through call site cell 0.
   */
  private void __constructor__() {
    $$robo$$android_app_usage_UsageStats_1$__constructor__();
  }

  /**
   * The order matters: __robo_data__ is filled first, so it is already set when the constructor
   * call site is invoked.
   */
  UsageStats$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Empty, so building the creator sets no state besides __robo_data__.
   */
  private void $$robo$$android_app_usage_UsageStats_1$__constructor__() {
  }

  @Override
  public UsageStats createFromParcel(Parcel parcel) {
    return invokeCreateFromParcel(this, parcel);
  }

  /**
   * Fields are read in a fixed order: one string, four longs, two ints, then two longs. The writer
   * must use the same order and types, or every following field gets the wrong value. Direct field
   * access and the no-arg constructor work because this class is in UsageStats's package.
   */
  private final UsageStats $$robo$$android_app_usage_UsageStats_1$createFromParcel(Parcel parcel) {
    UsageStats stats = new UsageStats();
    stats.mPackageName = parcel.readString();
    stats.mBeginTimeStamp = parcel.readLong();
    stats.mEndTimeStamp = parcel.readLong();
    stats.mLastTimeUsed = parcel.readLong();
    stats.mTotalTimeInForeground = parcel.readLong();
    stats.mLaunchCount = parcel.readInt();
    stats.mLastEvent = parcel.readInt();
    stats.mBeginIdleTime = parcel.readLong();
    stats.mLastTimeSystemUsed = parcel.readLong();

    return stats;
  }

  @Override
  public UsageStats[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  /**
   * All elements start null; a negative size throws NegativeArraySizeException.
   */
  private final UsageStats[] $$robo$$android_app_usage_UsageStats_1$newArray(int size) {
    return new UsageStats[size];
  }

  /**
   * The null check makes init run once per instance, but if the init site returns null, the next
   * call runs it again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      Object data = invokeInit(this);
      __robo_data__ = data;
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On the first call cell 0 is empty, so the site is built from the shared bootstrap, the name,
   * the (UsageStats$1)void type, the body handle and a trailing 0. A LinkageError is stored in
   * place of the site, so later calls rethrow it and never retry the bootstrap.
   */
  private static void invokeConstructor(UsageStats$1 creator) {
    Linkage site0 = Linkage.cells.get(0);
    if (site0 == null) {
      try {
        site0 =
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
      } catch (LinkageError linkageError) {
        site0 = Linkage.keep(0, null, linkageError);
      }
    }
    // invokeExact needs the call's type to match the target exactly; Linkage.site has already
    // checked that the target type equals constructorType.
    try {
      ((CallSite) site0.get()).getTarget().invokeExact(creator);
    } catch (Throwable result) {
      // Rethrows the throwable unchanged, checked exceptions included, without wrapping it.
      throw Linkage.pass(result);
    }
  }

  /**
   * Shared by the constructor, createFromParcel and newArray sites; it is looked up once and kept
   * in cell 1.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage site1 = Linkage.cells.get(1);
    if (site1 == null) {
      try {
        site1 =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        // Turns the reflective exception into the matching LinkageError so it can be cached and
        // rethrown like any other linkage failure.
        site1 = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError linkageError) {
        site1 = Linkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) site1.get();
  }

  /**
   * Matches the five pieces passed to Linkage.site: lookup, name, site type, target handle and an
   * int.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameterArray5 = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      MethodHandle.class,
      int.class
    };
    return MethodType.methodType(CallSite.class, parameterArray5);
  }

  private static MethodType constructorType() {
    Class<?>[] parameterArray1 = {UsageStats$1.class};
    return MethodType.methodType(void.class, parameterArray1);
  }

  /**
   * findSpecial with this class as the caller binds to this class's private body with no virtual
   * dispatch; the result is kept in cell 2 even though the local is named site0.
   */
  private static MethodHandle constructorHandle() {
    Linkage site0 = Linkage.cells.get(2);
    if (site0 == null) {
      try {
        site0 =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        UsageStats$1.class,
                        "$$robo$$android_app_usage_UsageStats_1$__constructor__",
                        noArgType(),
                        UsageStats$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        site0 = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError linkageError) {
        site0 = Linkage.keep(2, null, linkageError);
      }
    }
    return (MethodHandle) site0.get();
  }

  /**
   * findSpecial puts the receiver in front, so the handle's type becomes (UsageStats$1)void, which
   * equals constructorType.
   */
  private static MethodType noArgType() {
    Class<?>[] parameterArray0 = {};
    return MethodType.methodType(void.class, parameterArray0);
  }

  private static UsageStats invokeCreateFromParcel(
      UsageStats$1 creator, Parcel parcel) {
    Linkage site0 = Linkage.cells.get(3);
    if (site0 == null) {
      try {
        site0 =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelType(),
                    createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError linkageError) {
        site0 = Linkage.keep(3, null, linkageError);
      }
    }
    try {
      // The (UsageStats) cast gives invokeExact a UsageStats return type; without it the call
      // would expect Object and throw WrongMethodTypeException.
      UsageStats result =
          (UsageStats) ((CallSite) site0.get()).getTarget().invokeExact(creator, parcel);
      return result;
    } catch (Throwable result) {
      throw Linkage.pass(result);
    }
  }

  private static MethodType createFromParcelType() {
    Class<?>[] parameterArray3 = {UsageStats$1.class, Parcel.class};
    return MethodType.methodType(UsageStats.class, parameterArray3);
  }

  /**
   * Kept in cell 4; the found handle has type (UsageStats$1,Parcel)UsageStats, which equals
   * createFromParcelType.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage site1 = Linkage.cells.get(4);
    if (site1 == null) {
      try {
        site1 =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        UsageStats$1.class,
                        "$$robo$$android_app_usage_UsageStats_1$createFromParcel",
                        parcelType(),
                        UsageStats$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        site1 = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError linkageError) {
        site1 = Linkage.keep(4, null, linkageError);
      }
    }
    return (MethodHandle) site1.get();
  }

  private static MethodType parcelType() {
    Class<?>[] parameterArray2 = {Parcel.class};
    return MethodType.methodType(UsageStats.class, parameterArray2);
  }

  /**
   * Same pattern as invokeCreateFromParcel, using cell 5 for the site and cell 6 for the body
   * handle.
   */
  private static UsageStats[] invokeNewArray(UsageStats$1 creator, int size) {
    Linkage site0 = Linkage.cells.get(5);
    if (site0 == null) {
      try {
        site0 =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    newArrayType(),
                    newArrayHandle(),
                    0),
                null);
      } catch (LinkageError linkageError) {
        site0 = Linkage.keep(5, null, linkageError);
      }
    }
    try {
      // With the cast, the call type is (UsageStats$1,int)UsageStats[], so the int is passed
      // unboxed and matches newArrayType exactly.
      UsageStats[] result =
          (UsageStats[]) ((CallSite) site0.get()).getTarget().invokeExact(creator, size);
      return result;
    } catch (Throwable result) {
      throw Linkage.pass(result);
    }
  }

  private static MethodType newArrayType() {
    Class<?>[] parameterArray4 = {UsageStats$1.class, int.class};
    return MethodType.methodType(UsageStats[].class, parameterArray4);
  }

  private static MethodHandle newArrayHandle() {
    Linkage site1 = Linkage.cells.get(6);
    if (site1 == null) {
      try {
        site1 =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        UsageStats$1.class,
                        "$$robo$$android_app_usage_UsageStats_1$newArray",
                        intArgType(),
                        UsageStats$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        site1 = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError linkageError) {
        site1 = Linkage.keep(6, null, linkageError);
      }
    }
    return (MethodHandle) site1.get();
  }

  private static MethodType intArgType() {
    Class<?>[] parameterArray1 = {int.class};
    return MethodType.methodType(UsageStats[].class, parameterArray1);
  }

  /**
   * Unlike the other sites, this one uses a three-argument bootstrap and passes no target handle;
   * pieces[2] is still the type, so Linkage.site's check compares against initType.
   */
  private static Object invokeInit(UsageStats$1 creator) {
    Linkage site0 = Linkage.cells.get(7);
    if (site0 == null) {
      try {
        site0 =
            Linkage.keep(
                7,
                Linkage.site(
                    initBootstrapHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initType()),
                null);
      } catch (LinkageError linkageError) {
        site0 = Linkage.keep(7, null, linkageError);
      }
    }
    try {
      Object result = ((CallSite) site0.get()).getTarget().invokeExact(creator);
      return result;
    } catch (Throwable result) {
      throw Linkage.pass(result);
    }
  }

  /**
   * Kept in cell 8, apart from cell 1, because it is a different bootstrap method with a different
   * type.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage site1 = Linkage.cells.get(8);
    if (site1 == null) {
      try {
        site1 =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        site1 = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError linkageError) {
        site1 = Linkage.keep(8, null, linkageError);
      }
    }
    return (MethodHandle) site1.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameterArray3 = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameterArray3);
  }

  private static MethodType initType() {
    Class<?>[] parameterArray1 = {UsageStats$1.class};
    return MethodType.methodType(Object.class, parameterArray1);
  }

  // Caches each resolved call site or handle, or the linkage error it failed with, once per cell.
  private static final class Linkage {
    /**
     * Cells 0 to 8 are the indexes used above; a new site needs a free index below 9.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object obj, LinkageError e) {
      value = obj;
      error = e;
    }

    /**
     * compareAndSet makes the first writer win. Threads racing on the same cell all get back the
     * stored winner, and their own results are thrown away, which is why cells.get is returned and
     * not the new instance.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A stored error takes precedence and the same error instance is thrown on every call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * pieces are lookup, name, type, then any extras, so pieces[2] is the expected MethodType.
     * Errors pass through unchanged. Other throwables, including the ClassCastException and
     * WrongMethodTypeException thrown here, are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... pieces) {
      try {
        Object result = bootstrap.invokeWithArguments(pieces);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(pieces[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Requires a bootstrap whose first parameter is a Lookup, plus at least one more. The result
     * goes through identity of the class in pieces[2], so invoke's type adaptation casts it to
     * that class, and any failure is wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... pieces) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) pieces[2]).invoke(bootstrap.invokeWithArguments(pieces));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * If the cause is already a LinkageError, it is returned as is. Otherwise the default
     * IncompatibleClassChangeError is replaced by a type-specific error; for example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
     * exception.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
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
      // A newly created error has no cause yet, so initCause cannot fail here.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable result) throws T {
      // T is inferred as RuntimeException at the call sites, so callers need no throws clause; the
      // declared return type only lets them write "throw" to end control flow, and the method
      // never returns.
      throw (T) result;
    }
  }
}
