/*
 * Implements Parcelable.Creator for ActivityManager.TaskDescription by sending the constructor,
 * createFromParcel and newArray through call sites linked by InvokeDynamicSupport instead of
 * running their bodies inline. Each public entry calls a static helper that links its site on
 * first use, handing the bootstrap a special handle to a private $$robo$$ body method, and then
 * invokes the site's target. The bodies build a TaskDescription from a Parcel, allocate an array,
 * or do nothing for the constructor. Linked sites, handles and linkage errors are stored once in
 * the static Linkage.cells array and reused by every instance.
 */
package android.app;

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

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ActivityManager$TaskDescription$1 implements Parcelable.Creator<ActivityManager.TaskDescription>, ShadowedObject {

  /**
   * Order matters: $$robo$init fills __robo_data__ through the initializing site before the
   * constructor site receives this instance.
   */
  ActivityManager$TaskDescription$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  private void __constructor__() {
    $$robo$$android_app_ActivityManager_TaskDescription_1$__constructor__();
  }


  /**
   * Forwards to invokeCreateFromParcel with the receiver first, giving the arguments the site type
   * (ActivityManager$TaskDescription$1, Parcel)TaskDescription.
   */
  public android.app.ActivityManager.TaskDescription createFromParcel(Parcel source) {
    return (invokeCreateFromParcel(this, source));
  }


  /**
   * Forwards through slot 5; a negative size surfaces as NegativeArraySizeException from the body,
   * rethrown unchanged by Linkage.pass.
   */
  public android.app.ActivityManager.TaskDescription[] newArray(int size) {
    return (invokeNewArray(this, size));
  }

  /**
   * Guarded by the null check, so repeated calls keep the first object returned by the
   * initializing site.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  /**
   * Holds the object produced by the initializing site; transient, so Java serialization leaves it
   * out.
   */
  public transient Object __robo_data__;

  public Object $$robo$getData() {
    return(__robo_data__);
  }

  /**
   * On the first call it links slot 0 with the name __constructor__, the type
   * (ActivityManager$TaskDescription$1)void, the empty body's handle and the int 0. If linking
   * throws a LinkageError, that error is cached, and this and every later constructor call throws
   * it.
   */
  private static void invokeConstructor(ActivityManager$TaskDescription$1 self) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e){
        linked = Linkage.keep(0, null, e);
      }
    }
    // Linkage.pass rethrows whatever the target throws, including checked exceptions, without
    // wrapping it.
    try {
      (((CallSite) linked.get()).getTarget()).invokeExact(self);
    } catch (Throwable e) {
      throw Linkage.pass((e));
    }
  }

  /**
   * Caches InvokeDynamicSupport.bootstrap in slot 1 for the three method sites;
   * ReflectiveOperationExceptions are turned into LinkageErrors by Linkage.failure so they can be
   * stored and rethrown by get().
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, (MethodHandles.lookup().findStatic( InvokeDynamicSupport.class, "bootstrap", (bootstrapType()) )), null);
      } catch (ReflectiveOperationException e){
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e){
        linked = Linkage.keep(1, null, e);
      }
    }
    return ((MethodHandle) linked.get());
  }

  /**
   * Five parameters in the order Linkage.site supplies them: Lookup, name, expected MethodType,
   * body MethodHandle and int, returning a CallSite.
   */
  private static MethodType bootstrapType() {
    Class<?>[] p = new Class<?> [5];
    p[ 0 ] = MethodHandles.Lookup.class;
    p[ 1 ] = String.class;
    p[ 2 ] = MethodType.class;
    p[ 3 ] = MethodHandle.class;
    p[ 4 ] = int.class;
    return(MethodType.methodType( CallSite.class , p));
  }

  private static MethodType constructorType() {
    Class<?>[] p = new Class<?> [1];
    p[ 0 ] = ActivityManager$TaskDescription$1.class;
    return(MethodType.methodType( void.class , p));
  }

  /**
   * Binding with findSpecial and this class as the caller targets the private method directly and
   * adds the receiver as first parameter, turning noArgsType ()void into
   * (ActivityManager$TaskDescription$1)void.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, (MethodHandles.lookup().findSpecial( ActivityManager$TaskDescription$1.class, "$$robo$$android_app_ActivityManager_TaskDescription_1$__constructor__", (noArgsType()), ActivityManager$TaskDescription$1.class )), null);
      } catch (ReflectiveOperationException e){
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e){
        linked = Linkage.keep(2, null, e);
      }
    }
    return ((MethodHandle) linked.get());
  }

  private static MethodType noArgsType() {
    Class<?>[] p = new Class<?> [0];
    return(MethodType.methodType( void.class , p));
  }

  private void $$robo$$android_app_ActivityManager_TaskDescription_1$__constructor__() {
  }

  /**
   * Slot 3 caches the createFromParcel site; because Linkage.site checks that the target type
   * equals createFromParcelSiteType, the exact call with (self, source) returning TaskDescription
   * matches the target's type.
   */
  private static android.app.ActivityManager.TaskDescription invokeCreateFromParcel(ActivityManager$TaskDescription$1 self, Parcel source) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError e){
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      return (((android.app.ActivityManager.TaskDescription)(((CallSite) linked.get()).getTarget()).invokeExact(self, source)));
    } catch (Throwable e) {
      throw Linkage.pass((e));
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] p = new Class<?> [2];
    p[ 0 ] = ActivityManager$TaskDescription$1.class;
    p[ 1 ] = Parcel.class;
    return(MethodType.methodType( android.app.ActivityManager.TaskDescription.class , p));
  }

  /**
   * Slot 4 holds the body handle: createFromParcelType (Parcel)TaskDescription plus the receiver
   * gives (ActivityManager$TaskDescription$1, Parcel)TaskDescription, equal to the site type.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, (MethodHandles.lookup().findSpecial( ActivityManager$TaskDescription$1.class, "$$robo$$android_app_ActivityManager_TaskDescription_1$createFromParcel", (createFromParcelType()), ActivityManager$TaskDescription$1.class )), null);
      } catch (ReflectiveOperationException e){
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e){
        linked = Linkage.keep(4, null, e);
      }
    }
    return ((MethodHandle) linked.get());
  }

  private static MethodType createFromParcelType() {
    Class<?>[] p = new Class<?> [1];
    p[ 0 ] = Parcel.class;
    return(MethodType.methodType( android.app.ActivityManager.TaskDescription.class , p));
  }

  /**
   * Reading the Parcel is done by the TaskDescription constructor, which receives the Parcel and a
   * null second argument.
   */
  private final android.app.ActivityManager.TaskDescription $$robo$$android_app_ActivityManager_TaskDescription_1$createFromParcel(Parcel source) {
    return (new android.app.ActivityManager.TaskDescription(source, null));
  }

  /**
   * Same pattern as invokeCreateFromParcel, with slot 5 for the site and slot 6 for the body; size
   * is kept as int so the exact type (ActivityManager$TaskDescription$1, int)TaskDescription[]
   * matches.
   */
  private static android.app.ActivityManager.TaskDescription[] invokeNewArray(ActivityManager$TaskDescription$1 self, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError e){
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      return (((android.app.ActivityManager.TaskDescription[])(((CallSite) linked.get()).getTarget()).invokeExact(self, size)));
    } catch (Throwable e) {
      throw Linkage.pass((e));
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] p = new Class<?> [2];
    p[ 0 ] = ActivityManager$TaskDescription$1.class;
    p[ 1 ] = int.class;
    return(MethodType.methodType( android.app.ActivityManager.TaskDescription[].class , p));
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, (MethodHandles.lookup().findSpecial( ActivityManager$TaskDescription$1.class, "$$robo$$android_app_ActivityManager_TaskDescription_1$newArray", (newArrayType()), ActivityManager$TaskDescription$1.class )), null);
      } catch (ReflectiveOperationException e){
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e){
        linked = Linkage.keep(6, null, e);
      }
    }
    return ((MethodHandle) linked.get());
  }

  private static MethodType newArrayType() {
    Class<?>[] p = new Class<?> [1];
    p[ 0 ] = int.class;
    return(MethodType.methodType( android.app.ActivityManager.TaskDescription[].class , p));
  }

  /**
   * Size 0 returns an empty array; negative sizes throw NegativeArraySizeException.
   */
  private final android.app.ActivityManager.TaskDescription[] $$robo$$android_app_ActivityManager_TaskDescription_1$newArray(int size) {
    return (new android.app.ActivityManager.TaskDescription[size]);
  }

  /**
   * Links slot 7 through bootstrapInit from slot 8 with only the lookup, the name initializing and
   * the type (ActivityManager$TaskDescription$1)Object; no body handle or int is passed.
   */
  private static Object invokeInitializing(ActivityManager$TaskDescription$1 self) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError e){
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      return ((Object)(((CallSite) linked.get()).getTarget()).invokeExact(self));
    } catch (Throwable e) {
      throw Linkage.pass((e));
    }
  }

  private static MethodHandle initHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, (MethodHandles.lookup().findStatic( InvokeDynamicSupport.class, "bootstrapInit", (bootstrapInitType()) )), null);
      } catch (ReflectiveOperationException e){
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e){
        linked = Linkage.keep(8, null, e);
      }
    }
    return ((MethodHandle) linked.get());
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] p = new Class<?> [3];
    p[ 0 ] = MethodHandles.Lookup.class;
    p[ 1 ] = String.class;
    p[ 2 ] = MethodType.class;
    return(MethodType.methodType( CallSite.class , p));
  }

  private static MethodType initializingType() {
    Class<?>[] p = new Class<?> [1];
    p[ 0 ] = ActivityManager$TaskDescription$1.class;
    return(MethodType.methodType( Object.class , p));
  }


  /**
   * Write-once cache: each of the nine slots is set at most once for the class and shared by all
   * instances, so a recorded failure is never retried.
   */
  private final static class Linkage {


    /**
     * Slot layout: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 and 4
     * createFromParcel site and body, 5 and 6 newArray site and body, 7 initializing site, 8 init
     * bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage > cells = new AtomicReferenceArray<Linkage> (9);
    final Object value;
    final LinkageError error;

    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first compareAndSet into an empty slot wins; a thread that loses the race drops its
     * own entry and returns the stored one, so concurrent callers agree on one result.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return (cells.get(index));
    }

    /**
     * Rethrows the cached error on every access when one was stored; otherwise returns the cached
     * handle or site.
     */
    Object get() {
      if (error!= null) {
        throw error;
      }
      return (value);
    }


    /**
     * Runs the bootstrap with args and requires a CallSite whose target type equals args[2].
     * Errors propagate as they are, and all other throwables, including the ClassCastException and
     * WrongMethodTypeException raised here, become a BootstrapMethodError.
     */
    static Object site(MethodHandle handle, Object... args) {
      try {
        Object site = handle.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(args[ 2 ])) {
          throw new WrongMethodTypeException();
        }
        return (site);
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }


    /**
     * Rejects handles with fewer than two parameters or a first parameter other than Lookup, then
     * passes the bootstrap result through MethodHandles.identity for the class in args[2].
     */
    static Object constant(MethodHandle handle, Object... args) {
      try {
        if (handle.type().parameterCount()< 2) {
          throw new BootstrapMethodError();
        }
        if (handle.type().parameterType(0)!= MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return (MethodHandles.identity(((Class<?>) args[ 2 ])).invoke(handle.invokeWithArguments(args)));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Turns a reflective failure into a LinkageError: an existing LinkageError cause is returned
     * directly; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
     * map to their Error counterparts, anything else to IncompatibleClassChangeError, with the
     * original cause, or the exception itself, attached.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return ((LinkageError) e.getCause());
      }
      LinkageError link = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        link = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        link = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        link = new NoSuchFieldError(e.getMessage());
      }
      link.initCause(((e.getCause() == null)? e :e.getCause()));
      return (link);
    }


    /**
     * Throws e through an unchecked cast to T, which the caller infers as RuntimeException, so
     * checked exceptions escape without a throws clause; it never returns normally.
     */
    static<T extends Throwable > RuntimeException pass(Throwable e)
        throws T {
      throw ((T) e);
    }
  }

}
