/*
 * Supplies the Parcelable.Creator for PageRange under Robolectric's instrumentation. The
 * constructor, createFromParcel and newArray do no work themselves: each hands the instance and
 * its arguments to a static helper that invokes a lazily linked CallSite. Each site is built once
 * by InvokeDynamicSupport.bootstrap from a findSpecial handle on the matching private $$robo$$
 * method, which holds the real body. The nested Linkage class keeps every handle, site or linking
 * error in one shared atomic array, so the first thread to link a cell fixes its content for the
 * whole class. The constructor links the initializing site and stores its result before it runs
 * the constructor site.
 */
package android.print;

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
    "This class is final. Consider either:\n1. Using the real class."
        + "\n2. If it's a pure data class, adding a Robolectric Builder for it."
        + "\n3. If it cannot function on the JVM,"
        + " adding or enhancing a Robolectric Shadow for it")
public class PageRange$1 implements Parcelable.Creator<PageRange>, ShadowedObject {

  /**
   * Real constructor body, which is empty; it is reached only through the handle built in
   * constructorHandle.
   */
  private void $$robo$$android_print_PageRange_1$__constructor__() {}

  /**
   * Real body of createFromParcel, which reads a new PageRange from the parcel through PageRange's
   * two-argument constructor; it runs only when the linked site's target calls it.
   */
  private final PageRange $$robo$$android_print_PageRange_1$createFromParcel(Parcel parcel) {
    final PageRange ret;
    ret = new PageRange(parcel, null);
    return ret;
  }

  /**
   * Real body of newArray: i = 3 gives three null slots and i = 0 gives an empty array, while a
   * negative i throws NegativeArraySizeException.
   */
  private final PageRange[] $$robo$$android_print_PageRange_1$newArray(int i) {
    final PageRange[] ret;
    ret = new PageRange[i];
    return ret;
  }

  private void __constructor__() {
    $$robo$$android_print_PageRange_1$__constructor__();
  }

  /**
   * Per-instance object returned by the initializing call site and exposed through $$robo$getData;
   * being transient, Java serialization leaves it out.
   */
  public transient Object __robo_data__;

  PageRange$1() {
    // Sets __robo_data__ before the constructor call site runs, so its target already sees a
    // non-null value from $$robo$getData.
    $$robo$init();
    // Passes this explicitly because the site type from constructorType is (PageRange$1)void.
    __constructor__(this);
  }

  @Override
  public PageRange createFromParcel(Parcel parcel) {
    // Resolves to the static two-argument overload, not to itself, because the extra PageRange$1
    // parameter changes the signature.
    return createFromParcel(this, parcel);
  }

  @Override
  public PageRange[] newArray(int i) {
    return newArray(this, i);
  }

  /**
   * Fills __robo_data__ only once; a second call keeps the existing object because the null check
   * skips the call site.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = $$robo$initializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Each call below goes through a lazily linked call site so Robolectric can intercept it.
  private static void __constructor__(PageRange$1 instance) {
    try {
      // invokeExact demands that the static argument and return types match the site type exactly,
      // or it throws WrongMethodTypeException.
      linkConstructor().invokeExact(instance);
    } catch (Throwable error) {
      // pass throws the error itself; the throw keyword only tells the compiler that the method
      // ends here.
      throw Linkage.pass(error);
    }
  }

  /**
   * Returns the constructor site's target, linking it on first use: bootstrap() and
   * constructorHandle() are fetched or linked first, then handed to Linkage.site with a Lookup,
   * the name and the site type.
   */
  private static MethodHandle linkConstructor() {
    Linkage linked = Linkage.cells.get(Linkage.SITE);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                Linkage.SITE,
                Linkage.site(
                    bootstrap(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        // A failed link is cached as well, including a BootstrapMethodError from Linkage.site or
        // an error rethrown from bootstrap(), so later calls rethrow it instead of retrying.
        linked = Linkage.keep(Linkage.SITE, null, error);
      }
    }
    // The target is read on every call, so any later change to a mutable site's target is seen.
    return ((CallSite) linked.get()).getTarget();
  }

  /**
   * Finds InvokeDynamicSupport.bootstrap once and shares it among the constructor,
   * createFromParcel and newArray sites.
   */
  private static final MethodHandle bootstrap() {
    Linkage linked = Linkage.cells.get(Linkage.BOOTSTRAP);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                Linkage.BOOTSTRAP,
                MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are turned into LinkageError subclasses by failure, so both catch
        // paths cache the same kind of error.
        linked = Linkage.keep(Linkage.BOOTSTRAP, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(Linkage.BOOTSTRAP, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The found method must have exactly this shape, taking a lookup, a name, a site type, a target
   * handle and an int and returning a CallSite, or findStatic fails.
   */
  private static final MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { 
        MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }

  private static final MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] { PageRange$1.class });
  }

  /**
   * findSpecial with this class as caller binds the private body without virtual dispatch and puts
   * the receiver first, so the handle type is (PageRange$1)void, equal to constructorType.
   */
  private static final MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(Linkage.CTOR);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                Linkage.CTOR,
                MethodHandles.lookup()
                    .findSpecial(
                        PageRange$1.class,
                        "$$robo$$android_print_PageRange_1$__constructor__",
                        noArgsType(),
                        PageRange$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(Linkage.CTOR, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(Linkage.CTOR, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static final MethodType noArgsType() {
    return MethodType.methodType(void.class, new Class<?>[] {  });
  }

  /**
   * The cast to PageRange is part of the exact type (PageRange$1, Parcel)PageRange that
   * invokeExact checks.
   */
  private static PageRange createFromParcel(PageRange$1 instance, Parcel parcel) {
    try {
      return (PageRange) linkCreateFromParcel().invokeExact(instance, parcel);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  }

  private static MethodHandle linkCreateFromParcel() {
    Linkage linked = Linkage.cells.get(Linkage.SITE_1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                Linkage.SITE_1,
                Linkage.site(
                    bootstrap(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelSiteType(),
                    createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(Linkage.SITE_1, null, error);
      }
    }
    return ((CallSite) linked.get()).getTarget();
  }

  private static final MethodType createFromParcelSiteType() {
    return MethodType.methodType(PageRange.class, new Class<?>[] { PageRange$1.class, Parcel.class });
  }

  /**
   * Like constructorHandle, findSpecial turns the (Parcel)PageRange body into a (PageRange$1,
   * Parcel)PageRange handle, which matches createFromParcelSiteType.
   */
  private static final MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(Linkage.MH);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                Linkage.MH,
                MethodHandles.lookup()
                    .findSpecial(
                        PageRange$1.class,
                        "$$robo$$android_print_PageRange_1$createFromParcel",
                        createFromParcelType(),
                        PageRange$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(Linkage.MH, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(Linkage.MH, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static final MethodType createFromParcelType() {
    return MethodType.methodType(PageRange.class, new Class<?>[] { Parcel.class });
  }

  /**
   * i stays a primitive int because the site type declares int; boxing it would make invokeExact
   * fail.
   */
  private static PageRange[] newArray(PageRange$1 instance, int i) {
    try {
      return (PageRange[]) linkNewArray().invokeExact(instance, i);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  }

  private static MethodHandle linkNewArray() {
    Linkage linked = Linkage.cells.get(Linkage.SITE_2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                Linkage.SITE_2,
                Linkage.site(
                    bootstrap(),
                    MethodHandles.lookup(),
                    "newArray",
                    newArraySiteType(),
                    newArrayHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(Linkage.SITE_2, null, error);
      }
    }
    return ((CallSite) linked.get()).getTarget();
  }

  private static final MethodType newArraySiteType() {
    return MethodType.methodType(
        PageRange[].class, new Class<?>[] { PageRange$1.class, int.class });
  }

  private static final MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(Linkage.MH_1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                Linkage.MH_1,
                MethodHandles.lookup()
                    .findSpecial(
                        PageRange$1.class,
                        "$$robo$$android_print_PageRange_1$newArray",
                        newArrayType(),
                        PageRange$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(Linkage.MH_1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(Linkage.MH_1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static final MethodType newArrayType() {
    return MethodType.methodType(PageRange[].class, new Class<?>[] { int.class });
  }

  /**
   * Calls the initializing site with the new instance and returns the object it produces for
   * __robo_data__.
   */
  private static Object $$robo$initializing(PageRange$1 instance) {
    try {
      return (java.lang.Object) $$robo$initializing().invokeExact(instance);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  }

  /**
   * Unlike the other sites, this one uses bootstrapInit and passes only a lookup, a name and a
   * type, with no target handle or int.
   */
  private static MethodHandle $$robo$initializing() {
    Linkage linked = Linkage.cells.get(Linkage.SITE_3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                Linkage.SITE_3,
                Linkage.site(
                    $$robo$initializingBootstrap(),
                    MethodHandles.lookup(),
                    "initializing",
                    $$robo$initializingSiteType()),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(Linkage.SITE_3, null, error);
      }
    }
    return ((CallSite) linked.get()).getTarget();
  }

  private static final MethodHandle $$robo$initializingBootstrap() {
    Linkage linked = Linkage.cells.get(Linkage.INIT);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                Linkage.INIT,
                MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(Linkage.INIT, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(Linkage.INIT, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static final MethodType initBootstrapType() {
    return MethodType.methodType(
        CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static final MethodType $$robo$initializingSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] { PageRange$1.class });
  }

  /** Caches each linked handle or call site, or the error hit while linking it, once per cell. */
  private static final class Linkage {

    /**
     * Cell indexes into cells; each cached item has its own slot, and SIZE must stay one past the
     * highest index.
     */
    static final int SITE = 0;

    static final int BOOTSTRAP = 1;

    static final int CTOR = 2;

    static final int SITE_1 = 3;

    static final int MH = 4;

    static final int SITE_2 = 5;

    static final int MH_1 = 6;

    static final int SITE_3 = 7;

    static final int INIT = 8;

    static final int SIZE = 9;

    /**
     * Shared by every instance; a slot stays null until its item is first linked or fails to link.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(SIZE);

    final Object value;

    /**
     * Non-null only for a cached failure, in which case value is null.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Stores a new entry only while the slot is still empty, then returns the slot's content; when
     * two threads race, the loser uses the winner's entry and its own is dropped.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Every caller that reaches a failed cell gets the same error object thrown at it.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The bootstrap result must be a CallSite whose target type equals arguments[2], the site type
     * passed by the caller, for example (PageRange$1, int)PageRange[] for newArray.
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
      } catch (Error error) {
        throw error;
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
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
     * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
     * IncompatibleClassChangeError; a cause that is already a LinkageError is returned as it is.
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
      // Chains the underlying cause, or the reflective exception itself when it has none, so the
      // trace still shows the first failure.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Erasure makes the cast to T a no-op at run time; the RuntimeException return type is never
      // produced and only lets callers put throw before the call.
      throw (T) thrown;
    }
  }
}
