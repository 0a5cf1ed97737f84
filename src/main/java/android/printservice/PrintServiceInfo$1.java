/*
 * Implements a Parcelable.Creator for PrintServiceInfo. Its public entry points and its
 * constructor do not run their bodies directly; each call goes through a CallSite obtained from
 * Robolectric's InvokeDynamicSupport bootstrap. Each *Site method looks up its slot in
 * Linkage.cells, links that slot once on first use, and invokes the site's target with the
 * receiver prepended. The bootstrap is given a findSpecial handle to the matching private $$robo$$
 * method, which holds the plain body: reading a PrintServiceInfo from a Parcel, or allocating an
 * array. Construction calls $$robo$init before constructorSite, and every link result, failures
 * included, is shared across instances through the static cells array.
 */
package android.printservice;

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
    "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder"
        + " for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric"
        + " Shadow for it")
@SuppressWarnings({"unchecked", "ConstantJavaDynamicRefl", "UnnecessaryQualifiedMethodName"})
public class PrintServiceInfo$1 implements Parcelable.Creator<PrintServiceInfo>, ShadowedObject {

  @java.lang.Override
  public PrintServiceInfo createFromParcel(android.os.Parcel in) {
    // Passes this as the leading argument because the site's type is (PrintServiceInfo$1,
    // Parcel)PrintServiceInfo.
    return createFromParcelSite(this, in);
  }

  @java.lang.Override
  public PrintServiceInfo[] newArray(int size) {
    // Routed the same way as createFromParcel; whatever the site's target throws is rethrown
    // unchanged by Linkage.pass rather than wrapped.
    return newArraySite(this, size);
  }

  private void __constructor__() {
    $$robo$$android_printservice_PrintServiceInfo_1$__constructor__();
  }

  PrintServiceInfo$1() {
    // Must come before constructorSite so that __robo_data__ is filled before the constructor
    // site's target is invoked.
    $$robo$init();
    constructorSite(this);
  }

  // Per-instance object returned by the init site and exposed through $$robo$getData; being
  // transient keeps it out of Java serialization.
  public transient Object __robo_data__;

  protected void $$robo$init() {
    // The null check means each instance links and invokes the init site only once, however often
    // this is called.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @java.lang.Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  // On first use, links cell 0 by handing the bootstrap the lookup, the name "__constructor__",
  // the expected type (PrintServiceInfo$1)void, the handle to the empty private constructor body
  // and an int argument 0; it then invokes the site's target with turtle.
  private static void constructorSite(PrintServiceInfo$1 turtle) {
    Linkage site = Linkage.cells.get(0);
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
      } catch (LinkageError linkageError) {
        // A failed link is cached as well, so every later construction rethrows the same error
        // instead of retrying.
        site = Linkage.keep(0, null, linkageError);
      }
    }
    try {
      CallSite callsite = (CallSite) site.get();
      // invokeExact needs an exact type match, which Linkage.site has already checked against
      // constructorType().
      callsite.getTarget().invokeExact(turtle);
    } catch (Throwable thr) {
      // Rethrows any Throwable, checked or not, without wrapping; the throw keyword only tells the
      // compiler that this path ends here.
      throw Linkage.<RuntimeException>pass(thr);
    }
  }

  // Resolves the static InvokeDynamicSupport.bootstrap method with the signature from
  // bootstrapType and caches it in cell 1; the constructor, createFromParcel and newArray sites
  // all share it.
  private static MethodHandle bootstrapHandle() {
    Linkage site = Linkage.cells.get(1);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        // Reflective lookup failures are turned into the matching LinkageError, since keep stores
        // only LinkageError failures.
        site = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        site = Linkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) site.get();
  }

  // The signature is (Lookup, String, MethodType, MethodHandle, int)CallSite; its parameters line
  // up with the five values that each Linkage.site call passes after the bootstrap handle.
  private static MethodType bootstrapType() {
    final Class<?>[] computedBootstrapType = new Class<?>[5];
    computedBootstrapType[0] = MethodHandles.Lookup.class;
    computedBootstrapType[1] = String.class;
    computedBootstrapType[2] = MethodType.class;
    computedBootstrapType[3] = MethodHandle.class;
    computedBootstrapType[4] = int.class;
    return MethodType.methodType(CallSite.class, computedBootstrapType);
  }

  private static MethodType constructorType() {
    final Class<?>[] computedConstructorType = new Class<?>[1];
    computedConstructorType[0] = PrintServiceInfo$1.class;
    return MethodType.methodType(void.class, computedConstructorType);
  }

  // findSpecial with this class as special caller binds exactly to the private body, with no
  // virtual dispatch. The resulting handle gains the receiver as its first parameter, so its type
  // becomes (PrintServiceInfo$1)void, which equals constructorType().
  private static MethodHandle constructorHandle() {
    Linkage site = Linkage.cells.get(2);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        PrintServiceInfo$1.class,
                        "$$robo$$android_printservice_PrintServiceInfo_1$__constructor__",
                        noArgsVoidType(),
                        PrintServiceInfo$1.class),
                null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        site = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        site = Linkage.keep(2, null, linkageError);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodType noArgsVoidType() {
    final Class<?>[] computedNoArgsVoidType = new Class<?>[0];
    return MethodType.methodType(void.class, computedNoArgsVoidType);
  }

  // Links the same way as constructorSite, using cell 3 for the site and cell 4 for its handle.
  // The cast on invokeExact is required so that the call's type is exactly (PrintServiceInfo$1,
  // Parcel)PrintServiceInfo.
  private static PrintServiceInfo createFromParcelSite(PrintServiceInfo$1 turtle, Parcel in) {
    Linkage site = Linkage.cells.get(3);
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
      } catch (LinkageError linkageError) {
        site = Linkage.keep(3, null, linkageError);
      }
    }
    try {
      CallSite callsite = (CallSite) site.get();
      return (PrintServiceInfo) callsite.getTarget().invokeExact(turtle, in);
    } catch (Throwable thr) {
      throw Linkage.<RuntimeException>pass(thr);
    }
  }

  // Includes the receiver as the first parameter, whereas createFromParcelMethodType omits it
  // because findSpecial adds it; both describe the same call.
  private static MethodType createFromParcelType() {
    final Class<?>[] computedCreateFromParcelType = new Class<?>[2];
    computedCreateFromParcelType[0] = PrintServiceInfo$1.class;
    computedCreateFromParcelType[1] = Parcel.class;
    return MethodType.methodType(PrintServiceInfo.class, computedCreateFromParcelType);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage site = Linkage.cells.get(4);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        PrintServiceInfo$1.class,
                        "$$robo$$android_printservice_PrintServiceInfo_1$createFromParcel",
                        createFromParcelMethodType(),
                        PrintServiceInfo$1.class),
                null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        site = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        site = Linkage.keep(4, null, linkageError);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodType createFromParcelMethodType() {
    final Class<?>[] computedCreateFromParcelMethodType = new Class<?>[1];
    computedCreateFromParcelMethodType[0] = Parcel.class;
    return MethodType.methodType(PrintServiceInfo.class, computedCreateFromParcelMethodType);
  }

  // Uses cell 5 for the site and cell 6 for its handle; the array returned is whatever the site's
  // target returns, typed PrintServiceInfo[].
  private static PrintServiceInfo[] newArraySite(PrintServiceInfo$1 turtle, int size) {
    Linkage site = Linkage.cells.get(5);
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
      } catch (LinkageError linkageError) {
        site = Linkage.keep(5, null, linkageError);
      }
    }
    try {
      CallSite callsite = (CallSite) site.get();
      return (PrintServiceInfo[]) callsite.getTarget().invokeExact(turtle, size);
    } catch (Throwable thr) {
      throw Linkage.<RuntimeException>pass(thr);
    }
  }

  private static MethodType newArrayType() {
    final Class<?>[] computedNewArrayType = new Class<?>[2];
    computedNewArrayType[0] = PrintServiceInfo$1.class;
    computedNewArrayType[1] = int.class;
    return MethodType.methodType(PrintServiceInfo[].class, computedNewArrayType);
  }

  private static MethodHandle newArrayHandle() {
    Linkage site = Linkage.cells.get(6);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        PrintServiceInfo$1.class,
                        "$$robo$$android_printservice_PrintServiceInfo_1$newArray",
                        newArrayMethodType(),
                        PrintServiceInfo$1.class),
                null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        site = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        site = Linkage.keep(6, null, linkageError);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodType newArrayMethodType() {
    final Class<?>[] computedNewArrayMethodType = new Class<?>[1];
    computedNewArrayMethodType[0] = int.class;
    return MethodType.methodType(PrintServiceInfo[].class, computedNewArrayMethodType);
  }

  // Links cell 7 through the separate bootstrapInit method, which takes only lookup, name and
  // type, so no handle or int is passed; the target's result becomes the instance's __robo_data__.
  private static Object initSite(PrintServiceInfo$1 thisObj) {
    Linkage site = Linkage.cells.get(7);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                7,
                Linkage.site(
                    initBootstrapHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initializingType()),
                null);
      } catch (LinkageError linkageError) {
        site = Linkage.keep(7, null, linkageError);
      }
    }
    try {
      CallSite callsite = (CallSite) site.get();
      return (Object) callsite.getTarget().invokeExact(thisObj);
    } catch (Throwable thr) {
      throw Linkage.<RuntimeException>pass(thr);
    }
  }

  // Cell 8 caches the bootstrapInit handle, whose (Lookup, String, MethodType)CallSite signature
  // comes from initBootstrapType.
  private static MethodHandle initBootstrapHandle() {
    Linkage site = Linkage.cells.get(8);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        site = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        site = Linkage.keep(8, null, linkageError);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodType initBootstrapType() {
    final Class<?>[] computedInitBootstrapType = new Class<?>[3];
    computedInitBootstrapType[0] = MethodHandles.Lookup.class;
    computedInitBootstrapType[1] = String.class;
    computedInitBootstrapType[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, computedInitBootstrapType);
  }

  private static MethodType initializingType() {
    final Class<?>[] computedInitializingType = new Class<?>[1];
    computedInitializingType[0] = PrintServiceInfo$1.class;
    return MethodType.methodType(Object.class, computedInitializingType);
  }

  private void $$robo$$android_printservice_PrintServiceInfo_1$__constructor__() {}

  private final PrintServiceInfo $$robo$$android_printservice_PrintServiceInfo_1$createFromParcel(
      Parcel in) {
    // Body reached through the createFromParcel site's handle; PrintServiceInfo's Parcel
    // constructor does the reading.
    return new PrintServiceInfo(in);
  }

  private final PrintServiceInfo[] $$robo$$android_printservice_PrintServiceInfo_1$newArray(
      int size) {
    // For size 0 this returns an empty array; all elements start out null.
    return new PrintServiceInfo[size];
  }

  /** Caches each lazily linked call site or handle, or the error raised while linking it. */
  private static final class Linkage {
    /**
     * Only one of value and error is meaningful: get throws error when it is non-null and
     * otherwise returns value.
     */
    final Object value;

    final LinkageError error;

    /**
     * Holds one slot per link target, nine in all: 0 constructor site, 1 bootstrap, 2 constructor
     * handle, 3 and 4 createFromParcel site and handle, 5 and 6 newArray site and handle, 7 init
     * site, 8 bootstrapInit handle.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet from null means the first thread to finish linking wins. A racing thread's
     * result is dropped and that thread gets the stored entry back, so all callers share one site
     * or one error.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * arguments[0..2] are lookup, name and type, so arguments[2] is the requested MethodType.
     * Errors pass through unchanged, while other throwables, including a non-CallSite result or a
     * target of another type, become BootstrapMethodError, a LinkageError that callers cache.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      Object callsite;
      try {
        callsite = bootstrap.invokeWithArguments(arguments);
        if (!(callsite instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) callsite).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
      return callsite;
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2)
            || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .<Object>invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * A LinkageError already set as the cause is returned directly. Otherwise, for example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message and
     * the exception itself as its cause. An IllegalAccessException becomes IllegalAccessError, and
     * any other type becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      error.initCause(cause.getCause() != null ? cause.getCause() : cause);
      return error;
    }

    /**
     * The cast to T is erased, so the throwable leaves as it is; callers choose T as
     * RuntimeException so that checked throwables need no declaration.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
