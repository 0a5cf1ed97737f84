/*
 * Supplies the Parcelable.Creator for PrintDocumentInfo, routing each call through Robolectric
 * call sites. The constructor, createFromParcel and newArray forward to static helpers that invoke
 * a CallSite, which is linked on first use by InvokeDynamicSupport.bootstrap from a findSpecial
 * handle on the matching private $$robo$$ body. Construction runs in a fixed order: the
 * initializing site fills __robo_data__ first, and the constructor site runs after it. Linked
 * handles, sites and linking errors live in Linkage's one shared atomic array, one slot each,
 * written at most once, so every instance and thread reuses the same links.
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
public class PrintDocumentInfo$1 implements Parcelable.Creator<PrintDocumentInfo>, ShadowedObject {

  /**
   * Empty real constructor body, invoked only through the handle from constructorHandle.
   */
  private void $$robo$$android_print_PrintDocumentInfo_1$__constructor__() {}

  /**
   * Real body of createFromParcel, which reads a new PrintDocumentInfo through its two-argument
   * constructor; it is called only by the linked site's target.
   */
  private final PrintDocumentInfo $$robo$$android_print_PrintDocumentInfo_1$createFromParcel(
      Parcel parcel) {
    final PrintDocumentInfo ret;
    ret = new PrintDocumentInfo(parcel, null);
    return ret;
  }

  /**
   * Real body of newArray, which returns i null slots: i = 2 gives two nulls, and a negative i
   * throws NegativeArraySizeException.
   */
  private final PrintDocumentInfo[] $$robo$$android_print_PrintDocumentInfo_1$newArray(int i) {
    final PrintDocumentInfo[] ret;
    ret = new PrintDocumentInfo[i];
    return ret;
  }

  private void __constructor__() {
    $$robo$$android_print_PrintDocumentInfo_1$__constructor__();
  }

  /**
   * Holds the object produced by the initializing site for this instance; it is transient, so Java
   * serialization skips it.
   */
  public transient Object __robo_data__;

  PrintDocumentInfo$1() {
    // Must precede the constructor site so that $$robo$getData already returns the initialized
    // object while that site runs.
    $$robo$init();
    // The instance is passed as an argument because constructorType declares
    // (PrintDocumentInfo$1)void.
    __constructor__(this);
  }

  @Override
  public PrintDocumentInfo createFromParcel(Parcel parcel) {
    // Calls the static overload, whose extra leading instance parameter makes it a different
    // method from this one.
    return createFromParcel(this, parcel);
  }

  @Override
  public PrintDocumentInfo[] newArray(int i) {
    return newArray(this, i);
  }

  /**
   * Does nothing once __robo_data__ is non-null, so the initializing site runs at most once per
   * instance through this path.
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
  private static void __constructor__(PrintDocumentInfo$1 instance) {
    try {
      // The argument and return types seen by invokeExact must equal the site type exactly, or it
      // throws WrongMethodTypeException.
      linkConstructor().invokeExact(instance);
    } catch (Throwable error) {
      // pass rethrows the throwable as it is, checked ones included, and the throw here only ends
      // the method for the compiler.
      throw Linkage.pass(error);
    }
  }

  /**
   * Links the constructor site on first use from the bootstrap handle, a Lookup, the name,
   * constructorType and constructorHandle, then keeps it in cell SITE.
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
        // Failures, including a cached error rethrown by bootstrap() or constructorHandle(), are
        // stored in SITE so that later calls rethrow them without relinking.
        linked = Linkage.keep(Linkage.SITE, null, error);
      }
    }
    // The current target is fetched each time instead of being cached apart from the site.
    return ((CallSite) linked.get()).getTarget();
  }

  /**
   * One lookup of InvokeDynamicSupport.bootstrap serves all three site helpers that pass a target
   * handle.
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
        // failure converts the reflective exception so that the cache only ever holds LinkageError
        // values.
        linked = Linkage.keep(Linkage.BOOTSTRAP, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(Linkage.BOOTSTRAP, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Must match bootstrap's declared signature exactly, taking a lookup, a name, a type, a handle
   * and an int and returning a CallSite, or findStatic throws.
   */
  private static final MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { 
        MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }

  private static final MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] { PrintDocumentInfo$1.class });
  }

  /**
   * findSpecial with this class as special caller yields a non-virtual handle with the receiver
   * prepended, giving (PrintDocumentInfo$1)void to match constructorType.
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
                        PrintDocumentInfo$1.class,
                        "$$robo$$android_print_PrintDocumentInfo_1$__constructor__",
                        noArgsType(),
                        PrintDocumentInfo$1.class),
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
   * The cast on the result is part of the exact type (PrintDocumentInfo$1,
   * Parcel)PrintDocumentInfo that invokeExact checks.
   */
  private static PrintDocumentInfo createFromParcel(PrintDocumentInfo$1 instance,
      Parcel parcel) {
    try {
      return (PrintDocumentInfo) linkCreateFromParcel().invokeExact(instance, parcel);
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
    return MethodType.methodType(
        PrintDocumentInfo.class, new Class<?>[] { PrintDocumentInfo$1.class, Parcel.class });
  }

  /**
   * The (Parcel)PrintDocumentInfo body becomes a (PrintDocumentInfo$1, Parcel)PrintDocumentInfo
   * handle through findSpecial, which matches createFromParcelSiteType.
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
                        PrintDocumentInfo$1.class,
                        "$$robo$$android_print_PrintDocumentInfo_1$createFromParcel",
                        createFromParcelType(),
                        PrintDocumentInfo$1.class),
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
    return MethodType.methodType(PrintDocumentInfo.class, new Class<?>[] { Parcel.class });
  }

  /**
   * The count stays a primitive int because newArraySiteType declares int, and invokeExact would
   * reject a boxed Integer.
   */
  private static PrintDocumentInfo[] newArray(PrintDocumentInfo$1 instance, int i) {
    try {
      return (PrintDocumentInfo[]) linkNewArray().invokeExact(instance, i);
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
        PrintDocumentInfo[].class, new Class<?>[] { PrintDocumentInfo$1.class, int.class });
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
                        PrintDocumentInfo$1.class,
                        "$$robo$$android_print_PrintDocumentInfo_1$newArray",
                        newArrayType(),
                        PrintDocumentInfo$1.class),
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
    return MethodType.methodType(PrintDocumentInfo[].class, new Class<?>[] { int.class });
  }

  /**
   * Invokes the initializing site with the new instance and returns its result for $$robo$init to
   * store.
   */
  private static Object $$robo$initializing(PrintDocumentInfo$1 instance) {
    try {
      return (java.lang.Object) $$robo$initializing().invokeExact(instance);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  }

  /**
   * Linked through bootstrapInit with only a lookup, a name and a type; unlike the other sites, no
   * target handle or int is passed.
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
    return MethodType.methodType(Object.class, new Class<?>[] { PrintDocumentInfo$1.class });
  }

  /** Caches each linked handle or call site, or the error hit while linking it, once per cell. */
  private static final class Linkage {

    /**
     * Slot numbers for cells; each index is used by one helper, and SIZE must exceed the largest.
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
     * Static, so all instances share the links; an empty slot means nothing has been linked there
     * yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(SIZE);

    final Object value;

    /**
     * Set only when linking failed, in which case value stays null.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet writes only into an empty slot, and the re-read returns whichever entry won,
     * so racing threads end up with the same handle or error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A failed cell throws its stored error object on every access.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Accepts the bootstrap result only when it is a CallSite whose target type equals
     * arguments[2], the caller's site type, for example (PrintDocumentInfo$1,
     * Parcel)PrintDocumentInfo.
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
     * Returns a cause that is already a LinkageError directly; otherwise it builds the error
     * matching the exception type, falling back to IncompatibleClassChangeError.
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
      // The cause is the reflective exception's own cause when present, otherwise the exception
      // itself, so the trace keeps the first failure.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is erased at run time, so the exact throwable leaves; the declared
      // RuntimeException is never returned.
      throw (T) thrown;
    }
  }
}
