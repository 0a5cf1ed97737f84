/*
 * Implements the Parcelable creator for RestoreDescription, but sends each entry point
 * (construction, createFromParcel, newArray) through a CallSite built by the InvokeDynamicSupport
 * bootstrap. The handle of the matching private $$robo$$ method, which holds the real body, is
 * passed to that bootstrap. Each invoke helper links its site lazily on first use, building the
 * bootstrap handle and target handle it needs, and caches the result in one slot of
 * Linkage$.cells. Construction first attaches per-instance data through a separate init site, then
 * dispatches the constructor site. Link failures are cached as well and rethrown on every later
 * call.
 */
package android.app.backup;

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
  "This class is final. "
      + "Consider either:\n"
      + "1. Using the real class.\n"
      + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
      + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class RestoreDescription$1 implements Parcelable.Creator<RestoreDescription>, ShadowedObject {
  /**
   * Null until $$robo$init fills it from the init call site; $$robo$getData hands it back
   * unchanged.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Data is attached first so the instance already carries it when the constructor call is
   * dispatched through slot 0.
   */
  RestoreDescription$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Target of the constructor handle in slot 2; the real constructor body is empty.
   */
  private void $$robo$$android_app_backup_RestoreDescription_1$__constructor__() {
  }

  @Override
  public RestoreDescription createFromParcel(Parcel in) {
    // Dispatched through the call site in slot 3, whose target handle points at the private
    // createFromParcel body below.
    return invokeCreateFromParcel(this, in);
  }

  private final RestoreDescription $$robo$$android_app_backup_RestoreDescription_1$createFromParcel(Parcel in) {
    RestoreDescription unparceled = new RestoreDescription(in, null);
    // When the unparceled package name equals the empty string, the shared NO_MORE_PACKAGES
    // instance is returned and the new object is dropped; any other name returns the new object.
    return "".equals(unparceled.mPackageName) ? RestoreDescription.NO_MORE_PACKAGES : unparceled;
  }

  @Override
  public RestoreDescription[] newArray(int size) {
    // Dispatched through the call site in slot 5.
    return invokeNewArray(this, size);
  }

  private final RestoreDescription[] $$robo$$android_app_backup_RestoreDescription_1$newArray(int size) {
    return new RestoreDescription[size];
  }

  private void __constructor__() {
    $$robo$$android_app_backup_RestoreDescription_1$__constructor__();
  }

  /**
   * Runs the init site at most once per instance, since a non-null field skips it.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = invokeInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Slot 0 caches the constructor site; a LinkageError raised while bootstrapping is stored in
   * place of the site.
   */
  private static void invokeConstructor(RestoreDescription$1 receiver) {
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null) {
      try {
        // The arguments after the bootstrap handle (lookup, name, site type, target handle, 0)
        // match the five parameters declared by bootstrapType.
        linkage = Linkage$.keep(0,
            Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        linkage = Linkage$.keep(0, null, error);
      }
    }
    // invokeExact needs the call to match the site type (RestoreDescription$1)void exactly, so
    // only the receiver is passed.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable error) {
      // Rethrows the original throwable unwrapped, including checked ones.
      throw Linkage$.pass(error);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective lookup failures are turned into LinkageErrors so they can be cached and
        // rethrown like any other link failure.
        linkage = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class,
String.class, MethodType.class, MethodHandle.class, int.class
 });
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class[] { RestoreDescription$1.class });
  }

  private static MethodHandle constructorHandle() {
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with this class as caller binds directly to the private method, with no
        // virtual dispatch.
        linkage = Linkage$.keep(2, MethodHandles.lookup().findSpecial(RestoreDescription$1.class, "$$robo$$android_app_backup_RestoreDescription_1$__constructor__", noArgsVoidType(), RestoreDescription$1.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(2, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgsVoidType() {
    return MethodType.methodType(void.class, new Class[0]);
  }

  private static RestoreDescription invokeCreateFromParcel(RestoreDescription$1 receiver, Parcel in) {
    Linkage$ linkage = Linkage$.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(3,
            Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0),
            null);
      } catch (LinkageError error) {
        linkage = Linkage$.keep(3, null, error);
      }
    }
    try {
      // The cast is part of the exact type check: without it invokeExact would see an Object
      // return and throw WrongMethodTypeException.
      return (RestoreDescription) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, in);
    } catch (Throwable error) {
      throw Linkage$.pass(error);
    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(RestoreDescription.class, new Class[] { RestoreDescription$1.class, Parcel.class });
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage$ linkage = Linkage$.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(4, MethodHandles.lookup().findSpecial(RestoreDescription$1.class, "$$robo$$android_app_backup_RestoreDescription_1$createFromParcel", createFromParcelType(), RestoreDescription$1.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(4, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(RestoreDescription.class, new Class[] { Parcel.class });
  }

  private static RestoreDescription[] invokeNewArray(RestoreDescription$1 receiver, int size) {
    Linkage$ linkage = Linkage$.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(5,
            Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0),
            null);
      } catch (LinkageError error) {
        linkage = Linkage$.keep(5, null, error);
      }
    }
    try {
      // As with createFromParcel, the array cast and the int argument make the call match
      // newArraySiteType exactly.
      return (RestoreDescription[]) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, size);
    } catch (Throwable error) {
      throw Linkage$.pass(error);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(RestoreDescription[].class, new Class[] { RestoreDescription$1.class, int.class });
  }

  private static MethodHandle newArrayHandle() {
    Linkage$ linkage = Linkage$.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(6, MethodHandles.lookup().findSpecial(RestoreDescription$1.class, "$$robo$$android_app_backup_RestoreDescription_1$newArray", newArrayType(), RestoreDescription$1.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(6, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(RestoreDescription[].class, new Class[] { int.class });
  }

  /**
   * Uses a separate bootstrap that takes only lookup, name and type, with no target handle and no
   * int argument.
   */
  private static java.lang.Object invokeInit(RestoreDescription$1 receiver) {
    Linkage$ linkage = Linkage$.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(7, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage$.keep(7, null, error);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable error) {
      throw Linkage$.pass(error);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage$ linkage = Linkage$.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(8, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(8, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class[] { RestoreDescription$1.class });
  }

  // Lazily linked call sites and handles, each cached with the error its linking raised, if any.
  private static final class Linkage$ {
    /**
     * Each cell built here holds either a linked value with a null error or a null value with an
     * error.
     */
    final Object value;
    
    final LinkageError error;

    /**
     * Slots 0 to 8 hold, in order: constructor site, bootstrap handle, constructor handle,
     * createFromParcel site and handle, newArray site and handle, init site, init bootstrap
     * handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    // The first result stored in a slot wins; later callers get that one.
    static Linkage$ keep(int slot, Object value, LinkageError error) {
      // If two threads link the same slot at once, both may run the bootstrap, but only the first
      // stored cell survives and both get it back.
      cells.compareAndSet(slot, null, new Linkage$(value, error));
      return cells.get(slot);
    }

    Object get() {
      // A cached failure is thrown again on every call, with no retry of the linking.
      if (this.error != null) throw this.error; 
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException(); 
        // args[2] is the requested site type, so a bootstrap returning a site of any other type is
        // rejected at link time.
        if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); 
        return site;
      } catch (Error error) {
        // Errors pass through unchanged; any other throwable from the bootstrap is wrapped in
        // BootstrapMethodError.
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // The bootstrap must take at least two parameters, the first a MethodHandles.Lookup, or
        // linking fails at once.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); 
        // Passing the bootstrap result through identity for the class in args[2] makes invoke
        // convert it to that class, or throw if it can't.
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }

    /**
     * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
     * message and the exception as its cause; a cause that is already a LinkageError is returned
     * as is.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) return (LinkageError)exception.getCause(); 
      LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) linkageError = new IllegalAccessError(exception.getMessage()); 
      if (exception instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(exception.getMessage()); 
      if (exception instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(exception.getMessage()); 
      // The cause is the exception's own cause when it has one, otherwise the exception itself.
      linkageError.initCause((exception.getCause() == null) ? exception : exception.getCause());
      return linkageError;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // The unchecked cast lets callers write throw pass(e), so checked throwables escape without
      // wrapping and the compiler still sees the method end.
      throw (T)throwable;
    }
  }
}
