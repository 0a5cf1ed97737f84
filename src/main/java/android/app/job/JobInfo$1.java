/*
 * Implements a Parcelable.Creator for JobInfo whose public methods never run their bodies
 * directly: each call goes through a call site built by Robolectric's InvokeDynamicSupport
 * bootstrap, which is handed a direct handle to the matching private body method. The constructor
 * first fills __robo_data__ through the separate bootstrapInit site, then runs the constructor
 * site. createFromParcel and newArray each use their own site. Every site and handle is linked
 * lazily on first use and kept in Linkage's nine shared cells, so linking happens once per class,
 * and a linking failure is cached and rethrown on every later call.
 */
package android.app.job;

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
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric"
                + " Shadow for it")
public class JobInfo$1 implements Parcelable.Creator<JobInfo>, ShadowedObject {
  /**
   * Holds the value returned by the init call site; $$robo$init only fills it while it is null,
   * and $$robo$getData returns it.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_app_job_JobInfo_1$__constructor__() {}

  /**
   * Body for createFromParcel, reached only through the handle from createFromParcelHandle;
   * renaming it or changing its signature makes findSpecial throw NoSuchMethodException, which is
   * cached as a NoSuchMethodError.
   */
  private final JobInfo $$robo$$android_app_job_JobInfo_1$createFromParcel(Parcel in) {
    return new JobInfo(in, null);
  }

  /**
   * Body for newArray; a negative size throws NegativeArraySizeException here, and Linkage.pass
   * lets it reach the caller unchanged.
   */
  private final JobInfo[] $$robo$$android_app_job_JobInfo_1$newArray(int size) {
    return new JobInfo[size];
  }

  private void __constructor__() {
    $$robo$$android_app_job_JobInfo_1$__constructor__();
  }

  /**
   * Init runs before the constructor site, so __robo_data__ is already set when the constructor
   * site's target runs.
   */
  JobInfo$1() {
    $$robo$init();
    bindConstructor(this);
  }

  @Override
  public JobInfo createFromParcel(Parcel parcel) {
    return bindCreateFromParcel(this, parcel);
  }

  @Override
  public JobInfo[] newArray(int size) {
    return bindNewArray(this, size);
  }

  protected void $$robo$init() {
    // If bindInit returns null, the field stays null and the next call invokes the cached init
    // site again.
    if (__robo_data__ == null) {
      __robo_data__ = bindInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links cell 0 on first use. The bootstrap receives the lookup, the name "__constructor__", the
   * type (JobInfo$1)void, the direct handle to the private body, and 0, and Linkage.site checks
   * the returned target against that type.
   */
  private static void bindConstructor(final JobInfo$1 instance) {
    var site = Linkage.cells.get(0);
    // The check and the store are separate steps, so two threads can both link here; keep stores
    // only the first result, and both threads then use it.
    if (site == null) {
      try {
        site =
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
      } catch (LinkageError unlinkable) {
        // A failure from bootstrapHandle or constructorHandle also lands here, so cell 0 caches
        // that same error, and later calls rethrow it from get without retrying.
        site = Linkage.keep(0, null, unlinkable);
      }
    }
    // invokeExact needs the exact type (JobInfo$1)void, as in constructorType; any Throwable,
    // including checked ones, is rethrown as is by pass.
    try {
      ((CallSite) site.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Finds the static InvokeDynamicSupport.bootstrap with the five-parameter type from
   * bootstrapType and caches it in cell 1, which the constructor, createFromParcel and newArray
   * sites share.
   */
  private static MethodHandle bootstrapHandle() {
    var bootstrapSite = Linkage.cells.get(1);
    if (bootstrapSite == null) {
      try {
        bootstrapSite =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException rejected) {
        // failure converts reflection exceptions, so a NoSuchMethodException becomes a
        // NoSuchMethodError and the cell holds a LinkageError that get can throw unchecked.
        bootstrapSite = Linkage.keep(1, null, Linkage.failure(rejected));
      } catch (LinkageError unlinkable) {
        bootstrapSite = Linkage.keep(1, null, unlinkable);
      }
    }
    return (MethodHandle) bootstrapSite.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] signature = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, signature);
  }

  private static MethodType constructorType() {
    Class<?>[] signature = {JobInfo$1.class};
    return MethodType.methodType(void.class, signature);
  }

  /**
   * findSpecial with JobInfo$1 as both owner and special caller calls the private method without
   * virtual dispatch and prepends the receiver, so ()void becomes (JobInfo$1)void, equal to
   * constructorType.
   */
  private static MethodHandle constructorHandle() {
    var argumentSite = Linkage.cells.get(2);
    if (argumentSite == null) {
      try {
        argumentSite =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        JobInfo$1.class,
                        "$$robo$$android_app_job_JobInfo_1$__constructor__",
                        noArgsType(),
                        JobInfo$1.class),
                null);
      } catch (ReflectiveOperationException rejected) {
        argumentSite = Linkage.keep(2, null, Linkage.failure(rejected));
      } catch (LinkageError unlinkable) {
        argumentSite = Linkage.keep(2, null, unlinkable);
      }
    }
    return (MethodHandle) argumentSite.get();
  }

  private static MethodType noArgsType() {
    Class<?>[] signature = {};
    return MethodType.methodType(void.class, signature);
  }

  /**
   * Uses the same linking scheme as bindConstructor, with cell 3 for the site and cell 4 for the
   * body handle.
   */
  private static JobInfo bindCreateFromParcel(final JobInfo$1 instance, final Parcel argument) {
    var site = Linkage.cells.get(3);
    if (site == null) {
      try {
        site =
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
      } catch (LinkageError unlinkable) {
        site = Linkage.keep(3, null, unlinkable);
      }
    }
    try {
      // The cast to JobInfo and the (JobInfo$1, Parcel) arguments must match createFromParcelType
      // exactly; changing either makes invokeExact throw WrongMethodTypeException.
      return (JobInfo) ((CallSite) site.get()).getTarget().invokeExact(instance, argument);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createFromParcelType() {
    Class<?>[] signature = {JobInfo$1.class, Parcel.class};
    return MethodType.methodType(JobInfo.class, signature);
  }

  /**
   * Handle type is parcelArgType, (Parcel)JobInfo, with the receiver prepended, giving (JobInfo$1,
   * Parcel)JobInfo.
   */
  private static MethodHandle createFromParcelHandle() {
    var argumentSite = Linkage.cells.get(4);
    if (argumentSite == null) {
      try {
        argumentSite =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        JobInfo$1.class,
                        "$$robo$$android_app_job_JobInfo_1$createFromParcel",
                        parcelArgType(),
                        JobInfo$1.class),
                null);
      } catch (ReflectiveOperationException rejected) {
        argumentSite = Linkage.keep(4, null, Linkage.failure(rejected));
      } catch (LinkageError unlinkable) {
        argumentSite = Linkage.keep(4, null, unlinkable);
      }
    }
    return (MethodHandle) argumentSite.get();
  }

  private static MethodType parcelArgType() {
    Class<?>[] signature = {Parcel.class};
    return MethodType.methodType(JobInfo.class, signature);
  }

  /**
   * Uses cells 5 and 6; the linked type is (JobInfo$1, int)JobInfo[], and the int result cast must
   * keep that exact shape.
   */
  private static JobInfo[] bindNewArray(final JobInfo$1 instance, final int argument) {
    var site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site =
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
      } catch (LinkageError unlinkable) {
        site = Linkage.keep(5, null, unlinkable);
      }
    }
    try {
      return (JobInfo[]) ((CallSite) site.get()).getTarget().invokeExact(instance, argument);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType newArrayType() {
    Class<?>[] signature = {JobInfo$1.class, int.class};
    return MethodType.methodType(JobInfo[].class, signature);
  }

  private static MethodHandle newArrayHandle() {
    var argumentSite = Linkage.cells.get(6);
    if (argumentSite == null) {
      try {
        argumentSite =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        JobInfo$1.class,
                        "$$robo$$android_app_job_JobInfo_1$newArray",
                        intArgType(),
                        JobInfo$1.class),
                null);
      } catch (ReflectiveOperationException rejected) {
        argumentSite = Linkage.keep(6, null, Linkage.failure(rejected));
      } catch (LinkageError unlinkable) {
        argumentSite = Linkage.keep(6, null, unlinkable);
      }
    }
    return (MethodHandle) argumentSite.get();
  }

  private static MethodType intArgType() {
    Class<?>[] signature = {int.class};
    return MethodType.methodType(JobInfo[].class, signature);
  }

  /**
   * Uses the separate bootstrapInit from cell 8 and passes only the lookup, the name
   * "initializing" and the type (JobInfo$1)Object, with no body handle or trailing 0; the site is
   * cached in cell 7.
   */
  private static Object bindInit(final JobInfo$1 instance) {
    var site = Linkage.cells.get(7);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                7,
                Linkage.site(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initType()),
                null);
      } catch (LinkageError unlinkable) {
        site = Linkage.keep(7, null, unlinkable);
      }
    }
    try {
      return (Object) ((CallSite) site.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * bootstrapInit is looked up with the three-parameter type from bootstrapInitType; if the lookup
   * fails, the converted error is cached in cell 8.
   */
  private static MethodHandle bootstrapInitHandle() {
    var bootstrapSite = Linkage.cells.get(8);
    if (bootstrapSite == null) {
      try {
        bootstrapSite =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException rejected) {
        bootstrapSite = Linkage.keep(8, null, Linkage.failure(rejected));
      } catch (LinkageError unlinkable) {
        bootstrapSite = Linkage.keep(8, null, unlinkable);
      }
    }
    return (MethodHandle) bootstrapSite.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] signature = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, signature);
  }

  private static MethodType initType() {
    Class<?>[] signature = {JobInfo$1.class};
    return MethodType.methodType(Object.class, signature);
  }

  // Caches each linked call site or method handle, or the error from linking it, in its own cell.
  private static final class Linkage {
    /**
     * Nine slots, one per item: 0, 3, 5 and 7 hold call sites, 2, 4 and 6 hold body handles, and 1
     * and 8 hold bootstrap handles.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    /**
     * A successful entry has a value and a null error; a failed entry has a null value and the
     * error.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs the entry only while the slot is empty, and the slot is then read
     * back, so a caller that lost a race gets the winner's entry and its own is dropped; once set,
     * a slot never changes.
     */
    static Linkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (error != null) {
        // A cached failure is thrown again on every access, so a site that failed to link keeps
        // failing the same way.
        throw error;
      }
      return value;
    }

    /**
     * arguments[0] is the lookup, [1] the name and [2] the expected MethodType; the call site's
     * target must have exactly that type.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error err) {
        throw err;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error err) {
        throw err;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException rejected) {
      // A LinkageError cause is returned as is. Otherwise the exception type picks the error:
      // IllegalAccessException becomes IllegalAccessError, and anything unmatched becomes
      // IncompatibleClassChangeError.
      if (rejected.getCause() instanceof LinkageError) {
        return (LinkageError) rejected.getCause();
      }
      LinkageError produced = new IncompatibleClassChangeError(rejected.getMessage());
      if (rejected instanceof IllegalAccessException) {
        produced = new IllegalAccessError(rejected.getMessage());
      }
      if (rejected instanceof NoSuchMethodException) {
        produced = new NoSuchMethodError(rejected.getMessage());
      }
      if (rejected instanceof NoSuchFieldException) {
        produced = new NoSuchFieldError(rejected.getMessage());
      }
      // The new error's cause is the original cause when there is one, and otherwise the exception
      // itself.
      produced.initCause(rejected.getCause() == null ? rejected : rejected.getCause());
      return produced;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is erased, so no check runs and checked exceptions escape methods that
      // declare none; the RuntimeException return type lets callers write throw.
      throw (T) thrown;
    }
  }
}
