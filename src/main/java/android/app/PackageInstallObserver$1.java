/*
 * Implements an IPackageInstallObserver2 binder stub that forwards user-action and install-result
 * callbacks to its enclosing PackageInstallObserver. The constructor and both public callbacks do
 * not run their bodies directly. Each one goes through a CallSite produced by
 * InvokeDynamicSupport.bootstrap, which is handed a handle to the matching private $$robo$$
 * method. The nested Linkage class links each site lazily on first use and caches the result, or
 * the linking error, in a shared slot array. Before the constructor site runs, __robo_data__ is
 * filled once from a separate "initializing" site.
 */
package android.app;

import android.content.Intent;
import android.content.pm.IPackageInstallObserver2;
import android.os.Bundle;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PackageInstallObserver$1 extends IPackageInstallObserver2.Stub implements ShadowedObject {
  /**
   * The one-argument constructor sets this before doing anything else. The no-argument constructor
   * leaves it null.
   */
  PackageInstallObserver outer;
  /**
   * Holds the object returned by the "initializing" call site. It is marked transient, so Java
   * serialization skips it, and $$robo$getData hands it out.
   */
  public transient Object __robo_data__;

  /**
   * The body is empty because the only constructor work, assigning outer, has already happened in
   * the real constructor.
   */
  private void $$robo$$android_app_PackageInstallObserver_1$__constructor__(final PackageInstallObserver observer)
  {
  }

  private final void $$robo$$android_app_PackageInstallObserver_1$onUserActionRequired(Intent intent)
  {
    // Passes the intent to the enclosing observer unchanged.
    this.outer.onUserActionRequired(intent);
  }

  private final void $$robo$$android_app_PackageInstallObserver_1$onPackageInstalled(String basePackageName, int returnCode, String msg, Bundle extras)
  {
    this.outer.onPackageInstalled(basePackageName, returnCode, msg, extras);
  }

  private void __constructor__(PackageInstallObserver observer)
  {
    $$robo$$android_app_PackageInstallObserver_1$__constructor__(observer);
  }

  /**
   * The order matters: outer is assigned first, then the per-instance data is created, then the
   * constructor call site runs with outer already available.
   */
  PackageInstallObserver$1(PackageInstallObserver observer) {
    this.outer = observer;
    $$robo$init();
    invokeConstructor(this, observer);
  }

  /**
   * Routes through the call site cached in slot 3 instead of calling the private body directly.
   */
  public void onUserActionRequired(Intent intent) {
    invokeOnUserActionRequired(this, intent);
  }

  public void onPackageInstalled(String basePackageName, int returnCode, String msg, Bundle extras) {
    invokeOnPackageInstalled(this, basePackageName, returnCode, msg, extras);
  }

  /**
   * Only initializes the per-instance data; it never runs the constructor call site.
   */
  public PackageInstallObserver$1()
  {
    $$robo$init();
  }

  protected void $$robo$init()
  {
    // The null guard means a second call keeps the existing data instead of asking the call site
    // for new data.
    if (this.__robo_data__ == null)
      this.__robo_data__ = invokeInitializing(this);
  }

  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }
  /**
   * On the first call this links slot 0 by passing Linkage.site the bootstrap handle, a lookup,
   * the name, the expected type, the private body's handle and 0. Later calls reuse the cached
   * site.
   */
  private static void invokeConstructor(PackageInstallObserver$1 receiver, PackageInstallObserver observer) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      }
      catch (LinkageError error) {
        // Stores the linking error so every later call rethrows the same error instead of retrying
        // the link.
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, observer);
    } catch (Throwable thrown) {
      // Rethrows whatever the target threw, checked or not, without wrapping it.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, which the constructor and both
   * callback sites share.
   */
  private static MethodHandle bootstrapHandle()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error) {
        // Converts a reflective failure, such as a missing method, into the matching LinkageError
        // before caching it.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType() {
    // The parameters follow the order of the arguments that invokeConstructor and the callback
    // linkers pass to Linkage.site: lookup, name, type, target handle, int.
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
  }

  private static MethodType constructorType() {
    // The receiver comes first here but not in constructorImplType. That is because findSpecial
    // adds it: (PackageInstallObserver)void becomes (PackageInstallObserver$1,
    // PackageInstallObserver)void, which Linkage.site compares against this type.
    return MethodType.methodType(Void.TYPE, new Class[] { PackageInstallObserver$1.class, PackageInstallObserver.class });
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial, with this class as the special caller, binds exactly this private method
        // without virtual dispatch.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(PackageInstallObserver$1.class, "$$robo$$android_app_PackageInstallObserver_1$__constructor__", constructorImplType(), PackageInstallObserver$1.class), null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType constructorImplType() {
    return MethodType.methodType(Void.TYPE, new Class[] { PackageInstallObserver.class });
  }
  private static void invokeOnUserActionRequired(PackageInstallObserver$1 receiver, Intent intent) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        // Uses the same bootstrap handle as the constructor site, but caches its result in slot 3.
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onUserActionRequired", onUserActionRequiredType(), onUserActionRequiredHandle(), 0), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, intent);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType onUserActionRequiredType() {
    return MethodType.methodType(Void.TYPE, new Class[] { PackageInstallObserver$1.class, Intent.class });
  }

  private static MethodHandle onUserActionRequiredHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // Slot 4 caches the handle to the private onUserActionRequired body that the slot 3 site
        // is built from.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(PackageInstallObserver$1.class, "$$robo$$android_app_PackageInstallObserver_1$onUserActionRequired", onUserActionRequiredImplType(), PackageInstallObserver$1.class), null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType onUserActionRequiredImplType() {
    return MethodType.methodType(Void.TYPE, new Class[] { Intent.class });
  }
  private static void invokeOnPackageInstalled(PackageInstallObserver$1 receiver, String basePackageName, int returnCode, String msg, Bundle extras) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        // Links slot 5 for onPackageInstalled. Its expected type must list int as a primitive,
        // because invokeExact checks the exact types.
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPackageInstalled", onPackageInstalledType(), onPackageInstalledHandle(), 0), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, basePackageName, returnCode, msg, extras);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType onPackageInstalledType() {
    // The receiver plus the four callback arguments; the int is Integer.TYPE, not Integer.class.
    return MethodType.methodType(Void.TYPE, new Class[] { PackageInstallObserver$1.class, String.class, Integer.TYPE, String.class, Bundle.class });
  }

  private static MethodHandle onPackageInstalledHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(PackageInstallObserver$1.class, "$$robo$$android_app_PackageInstallObserver_1$onPackageInstalled", onPackageInstalledImplType(), PackageInstallObserver$1.class), null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType onPackageInstalledImplType() {
    return MethodType.methodType(Void.TYPE, new Class[] { String.class, Integer.TYPE, String.class, Bundle.class });
  }
  /**
   * Unlike the other sites, this one is built from bootstrapInit with only a lookup, a name and a
   * type, and no target handle.
   */
  private static Object invokeInitializing(PackageInstallObserver$1 receiver) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try
    {
      // Returns whatever object the initializing site produces, which $$robo$init stores in
      // __robo_data__.
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle()
  {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, new Class[] { PackageInstallObserver$1.class });
  }

  // Caches each linked call site or method handle, or the error from linking it, per slot.
  private static final class Linkage
  {
    /**
     * Nine slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 and 4
     * onUserActionRequired, 5 and 6 onPackageInstalled, 7 initializing site, 8 bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // The first writer wins. If two threads link slot 3 at once, both build a Linkage, only the
      // first is stored, and both return that stored one.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return (Linkage)cells.get(cell);
    }

    Object get()
    {
      // A cached error is thrown again on every read, so a slot that failed to link keeps failing.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the expected MethodType. A target of any other type is rejected here, so
        // the later invokeExact cannot fail on a type mismatch.
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error) {
        // Errors pass through unchanged; any other throwable is wrapped in BootstrapMethodError.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try {
        // Requires the bootstrap to take at least two parameters, with a Lookup first.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
          throw new BootstrapMethodError();
        // Runs the bootstrap and passes its result through an identity handle for the class in
        // arguments[2], which converts the result to that type.
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // If the reflective failure already wraps a LinkageError, that error is returned as is.
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      // Falls back to IncompatibleClassChangeError. The checks below replace it with a more
      // specific error for access, method or field failures.
      Object error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      // The cause is set to the original cause when there is one, otherwise to the reflective
      // exception itself.
      return (LinkageError)error;
    }

    // Rethrows any throwable without having to declare it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // The cast to T is erased, so a checked throwable escapes undeclared. The RuntimeException
      // return type lets callers write throw.
      throw (T)thrown;
    }
  }
}
