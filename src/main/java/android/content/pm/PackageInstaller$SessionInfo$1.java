/*
 * Creates PackageInstaller.SessionInfo objects and arrays for Parcelable unpacking, but never runs
 * its own bodies directly. The constructor, createFromParcel and newArray each call a static
 * helper that gets a CallSite from Robolectric's InvokeDynamicSupport bootstrap and invokes its
 * target with this object as the first argument. The plain bodies sit in the private $$robo$$
 * methods and are handed to the bootstrap as method handles, so the site's target decides whether
 * they run. Each linked site, handle or linking error is cached once in the nine slots of
 * Linkage.cells, which every instance shares. Construction fills __robo_data__ through the init
 * site before the constructor site runs.
 */
package android.content.pm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone reports attempts to mock a type marked DoNotMock. The constructor is
 * package-private, so only code in android.content.pm can call it directly.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class PackageInstaller$SessionInfo$1 implements Parcelable.Creator<PackageInstaller.SessionInfo>, ShadowedObject {

  /**
   * The parcel reaches the linked target untouched. Whether a null parcel fails depends on that
   * target; for the plain body, that is the SessionInfo(Parcel) constructor.
   */
  @Override
  public PackageInstaller.SessionInfo createFromParcel(Parcel in) {
    return createFromParcelSite(this, in);
  }
  /**
   * Takes the same path as createFromParcel but through slot 5, and the requested size reaches the
   * target unchanged.
   */
  @Override
  public PackageInstaller.SessionInfo[] newArray(int size) {
    return newArraySite(this, size);
  }


  /**
   * $$robo$init calls initSite only while __robo_data__ is null, so a null result means the init
   * site runs again on the next call. Being transient, the field is left out of Java
   * serialization. $$robo$getData returns whatever is stored, possibly null.
   */
  public transient java.lang.Object __robo_data__; protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initSite(this); } } public java.lang.Object $$robo$getData() { return __robo_data__; }

  /**
   * Uses slot 7. Unlike the other sites, it passes only the lookup, name and type to its
   * bootstrap, which matches the three-parameter shape of bootstrapInitType.
   */
  private static java.lang.Object initSite(android.content.pm.PackageInstaller$SessionInfo$1 recv) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      }
      catch (LinkageError error) {
        // A failed link is stored too, so every later call rethrows the same error from
        // linked.get() instead of trying to link again.
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      // invokeExact needs the call's static type to equal the target's type, here
      // (PackageInstaller$SessionInfo$1)Object. The casts on the argument and the result produce
      // exactly that, and dropping either would raise WrongMethodTypeException.
      return (java.lang.Object) ((CallSite)linked.get()).getTarget().invokeExact((android.content.pm.PackageInstaller$SessionInfo$1)recv);
    }
    catch (Throwable thrown) {
      // Whatever the target throws, checked or not, leaves unchanged. pass never returns, so the
      // throw keyword only tells Java that this branch ends.
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  /**
   * Slot 8 caches a handle to InvokeDynamicSupport.bootstrapInit, found by findStatic with the
   * type from bootstrapInitType. A missing or inaccessible method is turned into a LinkageError by
   * failure and cached.
   */
  private static java.lang.invoke.MethodHandle initHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, (MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType())),null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle)linked.get();
  }
  /**
   * Builds (Lookup, String, MethodType)CallSite: the three leading arguments a bootstrap receives,
   * with nothing extra.
   */
  private static java.lang.invoke.MethodType bootstrapInitType() {
    Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class,};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }
  private static java.lang.invoke.MethodType initializingType() {
    Class<?>[] parameters = {android.content.pm.PackageInstaller$SessionInfo$1.class,};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
  }
  /**
   * Uses slot 0 and runs once per construction, after __robo_data__ is set.
   */
  private static void constructorSite(android.content.pm.PackageInstaller$SessionInfo$1 recv) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Passes the lookup, the name "__constructor__", the (receiver)void type, the handle to
        // the empty body and the int 0. These five arguments match bootstrapType.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact((android.content.pm.PackageInstaller$SessionInfo$1)recv);
    }
    catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  /**
   * Slot 1 holds the five-argument bootstrap shared by the constructor, createFromParcel and
   * newArray sites. It is looked up once even though three sites ask for it.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, (MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,"bootstrap",bootstrapType())),null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle)linked.get();
  }
  private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class,java.lang.invoke.MethodHandle.class,int.class,};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }
  private static java.lang.invoke.MethodType constructorType() {
    Class<?>[] parameters = {android.content.pm.PackageInstaller$SessionInfo$1.class,};
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }
  /**
   * findSpecial with this class as special caller binds the private method without virtual
   * dispatch and adds the receiver as the first parameter. So noArgsType's ()void becomes
   * (PackageInstaller$SessionInfo$1)void, equal to constructorType.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, (MethodHandles.lookup().findSpecial(android.content.pm.PackageInstaller$SessionInfo$1.class, "$$robo$$android_content_pm_PackageInstaller_SessionInfo_1$__constructor__", noArgsType(), android.content.pm.PackageInstaller$SessionInfo$1.class)),null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle)linked.get();
  }
  /**
   * Leaves out the receiver, because findSpecial supplies it.
   */
  private static java.lang.invoke.MethodType noArgsType() {
    Class<?>[] parameters = {};
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }
  /**
   * Uses slot 3, which is linked on first use by any instance and then reused.
   */
  private static android.content.pm.PackageInstaller.SessionInfo createFromParcelSite(android.content.pm.PackageInstaller$SessionInfo$1 recv, android.os.Parcel in) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The argument casts plus the result cast make the call type
      // (PackageInstaller$SessionInfo$1, Parcel)SessionInfo. That is exactly createFromParcelType,
      // as invokeExact requires.
      return (android.content.pm.PackageInstaller.SessionInfo)((CallSite)linked.get()).getTarget().invokeExact((android.content.pm.PackageInstaller$SessionInfo$1)recv, (android.os.Parcel)in);
    }
    catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  private static java.lang.invoke.MethodType createFromParcelType() {
    Class<?>[] parameters = {android.content.pm.PackageInstaller$SessionInfo$1.class,android.os.Parcel.class,};
    return java.lang.invoke.MethodType.methodType(android.content.pm.PackageInstaller.SessionInfo.class, parameters);
  }
  /**
   * Slot 4 caches the special handle to the private createFromParcel body.
   */
  private static java.lang.invoke.MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, (MethodHandles.lookup().findSpecial(android.content.pm.PackageInstaller$SessionInfo$1.class, "$$robo$$android_content_pm_PackageInstaller_SessionInfo_1$createFromParcel", parcelType(), android.content.pm.PackageInstaller$SessionInfo$1.class)),null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle)linked.get();
  }
  /**
   * Example: (Parcel)SessionInfo here, plus the receiver added by findSpecial, gives
   * (PackageInstaller$SessionInfo$1, Parcel)SessionInfo. That is the type the site checks the
   * returned target against.
   */
  private static java.lang.invoke.MethodType parcelType() {
    Class<?>[] parameters = {android.os.Parcel.class,};
    return java.lang.invoke.MethodType.methodType(android.content.pm.PackageInstaller.SessionInfo.class, parameters);
  }
  /**
   * Uses slot 5, with the same link-once and cache-failure steps as the other sites.
   */
  private static android.content.pm.PackageInstaller.SessionInfo[] newArraySite(android.content.pm.PackageInstaller$SessionInfo$1 recv, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // The (int) cast keeps size primitive, so the call type is (PackageInstaller$SessionInfo$1,
      // int)SessionInfo[] with no boxing.
      return (android.content.pm.PackageInstaller.SessionInfo[])((CallSite)linked.get()).getTarget().invokeExact((android.content.pm.PackageInstaller$SessionInfo$1)recv, (int)size);
    }
    catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  private static java.lang.invoke.MethodType newArrayType() {
    Class<?>[] parameters = {android.content.pm.PackageInstaller$SessionInfo$1.class,int.class,};
    return java.lang.invoke.MethodType.methodType(android.content.pm.PackageInstaller.SessionInfo[].class, parameters);
  }
  private static java.lang.invoke.MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, (MethodHandles.lookup().findSpecial(android.content.pm.PackageInstaller$SessionInfo$1.class, "$$robo$$android_content_pm_PackageInstaller_SessionInfo_1$newArray", intArgType(), android.content.pm.PackageInstaller$SessionInfo$1.class)),null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle)linked.get();
  }
  private static java.lang.invoke.MethodType intArgType() {
    Class<?>[] parameters = {int.class,};
    return java.lang.invoke.MethodType.methodType(android.content.pm.PackageInstaller.SessionInfo[].class, parameters);
  }

  /**
   * A negative size makes the array creation throw NegativeArraySizeException, and size 0 gives an
   * empty array.
   */
  private final android.content.pm.PackageInstaller.SessionInfo[] $$robo$$android_content_pm_PackageInstaller_SessionInfo_1$newArray(int size) {
    // The array has length size with every element null.
    return new PackageInstaller.SessionInfo[size];
  }

  /**
   * All reading from the parcel happens inside the SessionInfo(Parcel) constructor; nothing here
   * checks the parcel first.
   */
  private final android.content.pm.PackageInstaller.SessionInfo $$robo$$android_content_pm_PackageInstaller_SessionInfo_1$createFromParcel(android.os.Parcel in) {
    return new PackageInstaller.SessionInfo(in);
  }

  private void $$robo$$android_content_pm_PackageInstaller_SessionInfo_1$__constructor__() {
  }

  private void __constructor__() {
    $$robo$$android_content_pm_PackageInstaller_SessionInfo_1$__constructor__();
  }

  /**
   * $$robo$init runs first, so __robo_data__ is already set, and readable through $$robo$getData,
   * when the constructor site's target runs.
   */
  PackageInstaller$SessionInfo$1() {
    $$robo$init();
    constructorSite(this);
  }

  // Holds, per slot, the linked call site or method handle, or the error raised while linking it.
  private static final class Linkage {
    /**
     * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
     * createFromParcel site, 4 its body handle, 5 newArray site, 6 its body handle, 7 init site, 8
     * init bootstrap handle. The nine cells cover indices 0 to 8, and being static they are shared
     * by every instance.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * compareAndSet stores only into an empty cell. When threads race, the first stored entry
     * wins, whether success or error, and every caller gets that entry back from cells.get; the
     * losers' work is dropped.
     */
    static Linkage keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new Linkage(value, error)); return cells.get(index); }
    Object get() {
      // A cached error is rethrown on each call, so one failed link keeps failing the same way.
      if (error != null) { throw error; } return value;
    }
    /**
     * args must be the lookup, name and MethodType, followed by any extra bootstrap arguments;
     * args[2] is the expected type. Errors pass through as they are. Any other throwable,
     * including the ClassCastException and WrongMethodTypeException thrown here, is wrapped in
     * BootstrapMethodError, a LinkageError that callers cache.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof java.lang.invoke.CallSite)) { throw new ClassCastException(); }
        // Example: for createFromParcel, args[2] is (PackageInstaller$SessionInfo$1,
        // Parcel)SessionInfo. A target of any other type is refused here rather than failing later
        // at invokeExact.
        if (!(((java.lang.invoke.CallSite)result).getTarget().type().equals(args[2]))) { throw new java.lang.invoke.WrongMethodTypeException(); }
        return result;
      }
      catch (Error e) { throw e; }
      catch (Throwable cause) { throw new BootstrapMethodError(cause); }
    }
    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
        return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      }
      catch (Error e) { throw e; }
      catch (Throwable cause) { throw new BootstrapMethodError(cause); }
    }
    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
      // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
      // NoSuchFieldError, and any other reflective failure to IncompatibleClassChangeError. The
      // cause is set to the original cause, or to the exception itself when there is none.
      if (e.getCause() instanceof LinkageError) { return (LinkageError)e.getCause(); } LinkageError error = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) { error = new IllegalAccessError(e.getMessage()); } if (e instanceof NoSuchMethodException) { error = new NoSuchMethodError(e.getMessage()); } if (e instanceof NoSuchFieldException) { error = new NoSuchFieldError(e.getMessage()); }
      error.initCause((e.getCause() == null ? e : e.getCause()));
      return error;
    }
    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
  }

}
