/*
 * Builds ParcelableParcel objects from a Parcel, with or without a class loader, and allocates
 * ParcelableParcel arrays, for use with Robolectric. Each public method and the constructor passes
 * the call to a call site built on first use through a bootstrap method in Robolectric's
 * InvokeDynamicSupport, and hands that site a handle to the matching private body. Every call
 * site, handle and linking error is cached in the shared static CallSiteLinkage.cells array, one
 * slot per link, so each link is built at most once per class. The constructor sets the
 * per-instance data field before it runs the constructor call site.
 */
package android.os;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements Parcelable.ClassLoaderCreator and ShadowedObject; the private prefixed methods hold
 * the real bodies and are reached only through the linked call sites below.
 */
@DoNotMock(
  "This class is final. Consider either:\n"
  + "1. Using the real class.\n"
  + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
  + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class ParcelableParcel$1 implements Parcelable.ClassLoaderCreator<ParcelableParcel>, ShadowedObject {
  /**
   * Per-instance data filled by $$robo$init from the "initializing" call site and exposed by
   * $$robo$getData; transient, so it is left out of Java serialization.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Empty constructor body, reached through the handle built in constructorHandle.
   */
  private void $$robo$$android_os_ParcelableParcel_1$__constructor__() {}

  private final android.os.ParcelableParcel $$robo$$android_os_ParcelableParcel_1$createFromParcel(android.os.Parcel in) {
    // The one-argument form passes a null class loader to the two-argument ParcelableParcel
    // constructor.
    return new ParcelableParcel(in, null);
  }

  private final android.os.ParcelableParcel $$robo$$android_os_ParcelableParcel_1$createFromParcel(
      android.os.Parcel in, ClassLoader loader) {
    return new ParcelableParcel(in, loader);
  }

  /**
   * A size of 0 yields an empty array, a negative size throws NegativeArraySizeException, and
   * every slot starts as null.
   */
  private final android.os.ParcelableParcel[] $$robo$$android_os_ParcelableParcel_1$newArray(int size) {
    return new ParcelableParcel[size];
  }

  private void __constructor__() {
    $$robo$$android_os_ParcelableParcel_1$__constructor__();
  }

  /**
   * Data must be set first: $$robo$init fills __robo_data__ before the constructor call site runs,
   * so that call already sees it.
   */
  ParcelableParcel$1() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public android.os.ParcelableParcel createFromParcel(android.os.Parcel in) {
    return linkCreateFromParcel(this, in);
  }

  @Override
  public android.os.ParcelableParcel createFromParcel(android.os.Parcel in, ClassLoader loader) {
    return linkCreateFromParcelWithLoader(this, in, loader);
  }

  @Override
  public android.os.ParcelableParcel[] newArray(int size) {
    return linkNewArray(this, size);
  }

  /**
   * Runs the initializing call site only while the field is null, so repeated calls are harmless;
   * if that site returns null, the next call tries again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0: on first use builds the call site from the bootstrap handle, the lookup, the name, the
   * exact site type, the body handle and 0, then caches either the site or the LinkageError.
   */
  private static void linkConstructor(final android.os.ParcelableParcel$1 instance) {
    java.lang.Object callSite;
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
    if (callSiteLinkage == null) {
      try {
        callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
        callSiteLinkage = CallSiteLinkage.keep(0, callSite, null);
      } catch (LinkageError linkageError) {
        // BootstrapMethodError thrown by site is a LinkageError, so it is cached too and rethrown
        // by every later call without relinking; other Errors escape uncached.
        callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
      }
    }

    // invokeExact needs the target type to be exactly (ParcelableParcel$1)void; get() rethrows a
    // cached linking error here.
    try {
      ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      // pass rethrows the throwable itself, checked or not, without wrapping; the outer throw is
      // never reached and only lets the method end without a return.
      throw CallSiteLinkage.<RuntimeException>pass(throwable);
    }
  }

  /**
   * Slot 1, shared by each link method that takes a body handle: finds the static bootstrap
   * method, turning reflective failures into a LinkageError through failure before caching.
   */
  private static MethodHandle bootstrapHandle() {
    MethodHandle methodHandle;
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
    if (callSiteLinkage == null) {
      try {
        methodHandle =
            MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        callSiteLinkage = CallSiteLinkage.keep(1, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
      }
    }

    return (MethodHandle) callSiteLinkage.get();
  }

  /**
   * Five parameters, matching the five arguments that site passes: lookup, name, type, handle and
   * int.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {
          MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
        });
  }

  /**
   * Includes the receiver as the first parameter, because a handle from findSpecial takes the
   * instance as its leading argument.
   */
  private static MethodType constructorType() {
    return MethodType.methodType(
        void.class, new Class<?>[] {android.os.ParcelableParcel$1.class});
  }

  /**
   * Slot 2: findSpecial with this class as caller binds the private body directly, giving type
   * (ParcelableParcel$1)void, the same as constructorType.
   */
  private static MethodHandle constructorHandle() {
    MethodHandle methodHandle;
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
    if (callSiteLinkage == null) {
      try {
        methodHandle =
            MethodHandles.lookup()
                .findSpecial(
                    android.os.ParcelableParcel$1.class,
                    "$$robo$$android_os_ParcelableParcel_1$__constructor__",
                    noArgsVoidType(),
                    android.os.ParcelableParcel$1.class);
        callSiteLinkage = CallSiteLinkage.keep(2, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        callSiteLinkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
      }
    }

    return (MethodHandle) callSiteLinkage.get();
  }

  /**
   * Type without the receiver; findSpecial adds the receiver itself.
   */
  private static MethodType noArgsVoidType() {
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  /**
   * Slot 3; the two-argument overload shares the name "createFromParcel" but has its own slots and
   * types, so they never collide.
   */
  private static android.os.ParcelableParcel linkCreateFromParcel(final android.os.ParcelableParcel$1 instance, final android.os.Parcel in) {
    java.lang.Object callSite;
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
    if (callSiteLinkage == null) {
      try {
        callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0);
        callSiteLinkage = CallSiteLinkage.keep(3, callSite, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
      }
    }

    try {
      return (android.os.ParcelableParcel) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(instance, in);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.<RuntimeException>pass(throwable);
    }
  }

  /**
   * site compares this type with the target's type: args are {lookup, "createFromParcel", this
   * type, handle, 0}, and args[2] is this MethodType.
   */
  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(
        android.os.ParcelableParcel.class,
        new Class<?>[] {android.os.ParcelableParcel$1.class, android.os.Parcel.class});
  }

  /**
   * Slot 4: the (Parcel) parameter list picks the one-argument private overload; the receiver is
   * added, giving (ParcelableParcel$1,Parcel)ParcelableParcel.
   */
  private static MethodHandle createFromParcelHandle() {
    MethodHandle methodHandle;
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
    if (callSiteLinkage == null) {
      try {
        methodHandle =
            MethodHandles.lookup()
                .findSpecial(
                    android.os.ParcelableParcel$1.class,
                    "$$robo$$android_os_ParcelableParcel_1$createFromParcel",
                    createFromParcelHandleType(),
                    android.os.ParcelableParcel$1.class);
        callSiteLinkage = CallSiteLinkage.keep(4, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        callSiteLinkage = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
      }
    }

    return (MethodHandle) callSiteLinkage.get();
  }

  private static MethodType createFromParcelHandleType() {
    return MethodType.methodType(
        android.os.ParcelableParcel.class, new Class<?>[] {android.os.Parcel.class});
  }

  /**
   * Slot 5; same flow as linkCreateFromParcel with the loader as a third argument.
   */
  private static android.os.ParcelableParcel linkCreateFromParcelWithLoader(final android.os.ParcelableParcel$1 instance, final android.os.Parcel in, final ClassLoader loader) {
    java.lang.Object callSite;
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
    if (callSiteLinkage == null) {
      try {
        callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelWithLoaderSiteType(), createFromParcelWithLoaderHandle(), 0);
        callSiteLinkage = CallSiteLinkage.keep(5, callSite, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
      }
    }

    try {
      return (android.os.ParcelableParcel) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(instance, in, loader);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.<RuntimeException>pass(throwable);
    }
  }

  private static MethodType createFromParcelWithLoaderSiteType() {
    return MethodType.methodType(
        android.os.ParcelableParcel.class,
        new Class<?>[] {
          android.os.ParcelableParcel$1.class, android.os.Parcel.class, ClassLoader.class
        });
  }

  /**
   * Slot 6: same private name as slot 4, told apart only by the (Parcel, ClassLoader) type.
   */
  private static MethodHandle createFromParcelWithLoaderHandle() {
    MethodHandle methodHandle;
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
    if (callSiteLinkage == null) {
      try {
        methodHandle =
            MethodHandles.lookup()
                .findSpecial(
                    android.os.ParcelableParcel$1.class,
                    "$$robo$$android_os_ParcelableParcel_1$createFromParcel",
                    createFromParcelWithLoaderHandleType(),
                    android.os.ParcelableParcel$1.class);
        callSiteLinkage = CallSiteLinkage.keep(6, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        callSiteLinkage = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
      }
    }

    return (MethodHandle) callSiteLinkage.get();
  }

  private static MethodType createFromParcelWithLoaderHandleType() {
    return MethodType.methodType(
        android.os.ParcelableParcel.class,
        new Class<?>[] {android.os.Parcel.class, ClassLoader.class});
  }

  /**
   * Slot 7; size stays a primitive int, since invokeExact would reject a boxed Integer.
   */
  private static android.os.ParcelableParcel[] linkNewArray(final android.os.ParcelableParcel$1 instance, final int size) {
    java.lang.Object callSite;
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
    if (callSiteLinkage == null) {
      try {
        callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0);
        callSiteLinkage = CallSiteLinkage.keep(7, callSite, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
      }
    }

    try {
      return (android.os.ParcelableParcel[]) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.<RuntimeException>pass(throwable);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(
        android.os.ParcelableParcel[].class,
        new Class<?>[] {android.os.ParcelableParcel$1.class, int.class});
  }

  /**
   * Slot 8: binds the private newArray body, giving (ParcelableParcel$1,int)ParcelableParcel[].
   */
  private static MethodHandle newArrayHandle() {
    MethodHandle methodHandle;
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
    if (callSiteLinkage == null) {
      try {
        methodHandle =
            MethodHandles.lookup()
                .findSpecial(
                    android.os.ParcelableParcel$1.class,
                    "$$robo$$android_os_ParcelableParcel_1$newArray",
                    newArrayHandleType(),
                    android.os.ParcelableParcel$1.class);
        callSiteLinkage = CallSiteLinkage.keep(8, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        callSiteLinkage = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(8, null, linkageError);
      }
    }

    return (MethodHandle) callSiteLinkage.get();
  }

  private static MethodType newArrayHandleType() {
    return MethodType.methodType(
        android.os.ParcelableParcel[].class, new Class<?>[] {int.class});
  }

  /**
   * Slot 9: uses the three-parameter init bootstrap, passing only lookup, name and type, with no
   * body handle or int.
   */
  private static java.lang.Object linkInitializing(final android.os.ParcelableParcel$1 instance) {
    java.lang.Object callSite;
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(9);
    if (callSiteLinkage == null) {
      try {
        callSite = CallSiteLinkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType());
        callSiteLinkage = CallSiteLinkage.keep(9, callSite, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(9, null, linkageError);
      }
    }

    try {
      // The cast to Object makes the call type match initializingType exactly, as invokeExact
      // requires.
      return (java.lang.Object) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.<RuntimeException>pass(throwable);
    }
  }

  /**
   * Slot 10: finds bootstrapInit, caching either the handle or the mapped LinkageError.
   */
  private static MethodHandle bootstrapInitHandle() {
    MethodHandle methodHandle;
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(10);
    if (callSiteLinkage == null) {
      try {
        methodHandle =
            MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
        callSiteLinkage = CallSiteLinkage.keep(10, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        callSiteLinkage = CallSiteLinkage.keep(10, null, CallSiteLinkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(10, null, linkageError);
      }
    }

    return (MethodHandle) callSiteLinkage.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(
        CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initializingType() {
    return MethodType.methodType(
        java.lang.Object.class, new Class<?>[] {android.os.ParcelableParcel$1.class});
  }

  // Caches each linked call site or handle, or the error from linking it, once per cell.
  private static final class CallSiteLinkage {
    /**
     * Eleven slots, indices 0 to 10, each written by exactly one method above; a slot stays null
     * until its first link attempt.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(11);

    /**
     * A CallSite or MethodHandle when linking worked, otherwise null.
     */
    final java.lang.Object value;

    final LinkageError error;

    CallSiteLinkage(java.lang.Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty slot, and the method returns whatever the slot
     * holds; if two threads race, the loser gets the winner's entry, even a success where it had
     * failed.
     */
    static CallSiteLinkage keep(
        int index, java.lang.Object value, LinkageError error) {
      cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
      return cells.get(index);
    }

    /**
     * Throws the same cached error instance on every call, so a failed link never retries.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Needs at least three arguments, with the expected MethodType at index 2. Errors pass through
     * unchanged, and any other throwable is wrapped in BootstrapMethodError.
     */
    static java.lang.Object site(
        MethodHandle bootstrapMethod, java.lang.Object... args) {
      try {
        java.lang.Object site = bootstrapMethod.invokeWithArguments(args);
        // A bootstrap result that is not a CallSite is turned into a ClassCastException, which the
        // catch below then wraps.
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static java.lang.Object constant(
        MethodHandle bootstrapMethod, java.lang.Object... args) {
      try {
        if (bootstrapMethod.type().parameterCount() < 2
            || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Turns a reflective exception into the LinkageError that linking would raise: a LinkageError
     * cause is returned as is, otherwise the error is chosen by the exception type.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // Default for other exception types; the checks below replace it, and at most one can match
      // because these exception classes are disjoint.
      LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(e.getMessage());
      }
      // Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
      // that exception itself.
      linkageError.initCause(e.getCause() == null ? e : e.getCause());
      return linkageError;
    }

    /**
     * T is inferred as RuntimeException at each call, and the cast to T is unchecked, so any
     * throwable is rethrown unchanged; the method never returns normally.
     */
    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }
}
