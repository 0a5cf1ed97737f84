/*
 * Implements Parcelable.Creator for ActivityManager.StackInfo. The constructor and each public
 * method forward to a static invoke helper, which gets a CallSite from InvokeDynamicSupport and
 * calls its target with the receiver and arguments. The private $$robo$$ methods hold the plain
 * bodies: building a StackInfo from a Parcel, allocating an array, and an empty constructor body.
 * Their handles are handed to the bootstrap when each site is linked. The nested Linkage class
 * keeps every bootstrap handle, body handle and call site in one static nine-slot array, so later
 * calls reuse the stored result or rethrow the stored error.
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
public class ActivityManager$StackInfo$1 implements Parcelable.Creator<ActivityManager.StackInfo>, ShadowedObject {

  /**
   * Runs $$robo$init before the constructor call site, so __robo_data__ is already set when the
   * site's target receives this instance.
   */
  ActivityManager$StackInfo$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  private void __constructor__() {
    $$robo$$android_app_ActivityManager_StackInfo_1$__constructor__();
  }


  /**
   * Goes through the call site in slot 3 rather than calling the private body directly; the
   * receiver is passed first so the arguments match the site type (ActivityManager$StackInfo$1,
   * Parcel)StackInfo.
   */
  public android.app.ActivityManager.StackInfo createFromParcel(Parcel source) {
    return (invokeCreateFromParcel(this, source));
  }


  /**
   * Same routing through slot 5 with the size forwarded unchanged, so an exception from the
   * target, such as NegativeArraySizeException from the body for size -1, reaches the caller as is
   * through Linkage.pass.
   */
  public android.app.ActivityManager.StackInfo[] newArray(int size) {
    return (invokeNewArray(this, size));
  }

  /**
   * Fetches the per-instance data only while the field is still null, so a second call leaves the
   * stored object untouched.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  /**
   * Transient, so Java serialization skips it; set by $$robo$init and read back by $$robo$getData.
   */
  public transient Object __robo_data__;

  public Object $$robo$getData() {
    return(__robo_data__);
  }

  /**
   * Checks slot 0 first; on a miss it links a site named __constructor__ of type
   * (ActivityManager$StackInfo$1)void, passing the handle of the empty body method. A LinkageError
   * during linking is stored in the slot instead, so every later construction rethrows that same
   * error without retrying.
   */
  private static void invokeConstructor(ActivityManager$StackInfo$1 self) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e){
        linked = Linkage.keep(0, null, e);
      }
    }
    // Any Throwable from the target, checked or not, is rethrown unchanged by Linkage.pass; the
    // throw keyword only satisfies the compiler, since pass never returns.
    try {
      (((CallSite) linked.get()).getTarget()).invokeExact(self);
    } catch (Throwable e) {
      throw Linkage.pass((e));
    }
  }

  /**
   * Slot 1 caches the static InvokeDynamicSupport.bootstrap handle shared by the constructor,
   * createFromParcel and newArray sites; lookup failures become LinkageErrors via Linkage.failure,
   * so get() throws them now and on every later call.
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
   * Parameter order matches what Linkage.site passes: lookup, name, site type, body handle and an
   * int, giving (Lookup, String, MethodType, MethodHandle, int)CallSite.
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
    p[ 0 ] = ActivityManager$StackInfo$1.class;
    return(MethodType.methodType( void.class , p));
  }

  /**
   * findSpecial with this class as the special caller binds the private body without virtual
   * dispatch and prepends the receiver, so the handle type becomes
   * (ActivityManager$StackInfo$1)void, the same as constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, (MethodHandles.lookup().findSpecial( ActivityManager$StackInfo$1.class, "$$robo$$android_app_ActivityManager_StackInfo_1$__constructor__", (noArgsType()), ActivityManager$StackInfo$1.class )), null);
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

  private void $$robo$$android_app_ActivityManager_StackInfo_1$__constructor__() {
  }

  /**
   * Linkage.site checks that the target type equals createFromParcelSiteType before the site is
   * cached, so the exact call with (self, source) and the StackInfo cast matches the target's
   * type.
   */
  private static android.app.ActivityManager.StackInfo invokeCreateFromParcel(ActivityManager$StackInfo$1 self, Parcel source) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError e){
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      return (((android.app.ActivityManager.StackInfo)(((CallSite) linked.get()).getTarget()).invokeExact(self, source)));
    } catch (Throwable e) {
      throw Linkage.pass((e));
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] p = new Class<?> [2];
    p[ 0 ] = ActivityManager$StackInfo$1.class;
    p[ 1 ] = Parcel.class;
    return(MethodType.methodType( android.app.ActivityManager.StackInfo.class , p));
  }

  /**
   * Example of the receiver rule: createFromParcelType is (Parcel)StackInfo, and findSpecial turns
   * it into (ActivityManager$StackInfo$1, Parcel)StackInfo, exactly createFromParcelSiteType.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, (MethodHandles.lookup().findSpecial( ActivityManager$StackInfo$1.class, "$$robo$$android_app_ActivityManager_StackInfo_1$createFromParcel", (createFromParcelType()), ActivityManager$StackInfo$1.class )), null);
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
    return(MethodType.methodType( android.app.ActivityManager.StackInfo.class , p));
  }

  /**
   * Decoding is left to the StackInfo constructor that takes the Parcel and a null second
   * argument.
   */
  private final android.app.ActivityManager.StackInfo $$robo$$android_app_ActivityManager_StackInfo_1$createFromParcel(Parcel source) {
    return (new android.app.ActivityManager.StackInfo(source, null));
  }

  /**
   * Mirrors invokeCreateFromParcel, using slot 5 for the site and slot 6 for the body handle; size
   * stays a primitive int so the exact type (ActivityManager$StackInfo$1, int)StackInfo[] lines
   * up.
   */
  private static android.app.ActivityManager.StackInfo[] invokeNewArray(ActivityManager$StackInfo$1 self, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError e){
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      return (((android.app.ActivityManager.StackInfo[])(((CallSite) linked.get()).getTarget()).invokeExact(self, size)));
    } catch (Throwable e) {
      throw Linkage.pass((e));
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] p = new Class<?> [2];
    p[ 0 ] = ActivityManager$StackInfo$1.class;
    p[ 1 ] = int.class;
    return(MethodType.methodType( android.app.ActivityManager.StackInfo[].class , p));
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, (MethodHandles.lookup().findSpecial( ActivityManager$StackInfo$1.class, "$$robo$$android_app_ActivityManager_StackInfo_1$newArray", (newArrayType()), ActivityManager$StackInfo$1.class )), null);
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
    return(MethodType.methodType( android.app.ActivityManager.StackInfo[].class , p));
  }

  /**
   * No bounds check here: size 0 yields an empty array and a negative size throws
   * NegativeArraySizeException.
   */
  private final android.app.ActivityManager.StackInfo[] $$robo$$android_app_ActivityManager_StackInfo_1$newArray(int size) {
    return (new android.app.ActivityManager.StackInfo[size]);
  }

  /**
   * Uses a different bootstrap, bootstrapInit from slot 8, and passes no body handle or int, only
   * the lookup, the name initializing and the type (ActivityManager$StackInfo$1)Object; the linked
   * site is kept in slot 7.
   */
  private static Object invokeInitializing(ActivityManager$StackInfo$1 self) {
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
    p[ 0 ] = ActivityManager$StackInfo$1.class;
    return(MethodType.methodType( Object.class , p));
  }


  /**
   * Each slot goes from null to one immutable Linkage at most once; the array is static, so all
   * instances of the enclosing class share the linked handles and sites, and a failure recorded in
   * a slot stays for the life of the class.
   */
  private final static class Linkage {


    /**
     * Nine slots, indices 0 to 8: constructor site, bootstrap handle, constructor body handle,
     * createFromParcel site and body, newArray site and body, initializing site and init bootstrap
     * handle.
     */
    static final AtomicReferenceArray<Linkage > cells = new AtomicReferenceArray<Linkage> (9);
    final Object value;
    final LinkageError error;

    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet succeeds only while the slot is still null; if two threads link at once, the
     * loser's object is discarded and both get whatever won, so callers use the stored entry, not
     * their own argument.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return (cells.get(index));
    }

    /**
     * A stored error takes precedence and is thrown on every access; otherwise the cached handle
     * or site is returned.
     */
    Object get() {
      if (error!= null) {
        throw error;
      }
      return (value);
    }


    /**
     * args[2] must be the expected MethodType; a result that is not a CallSite, or whose target
     * type differs, is rejected. Those RuntimeExceptions, like any non-Error throwable, are
     * wrapped in BootstrapMethodError, while Errors pass through unwrapped.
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
     * Accepts only handles with at least two parameters whose first is Lookup, then returns the
     * bootstrap result passed through MethodHandles.identity for the class given in args[2].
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
     * Maps reflective lookup failures to the matching LinkageError: a NoSuchMethodException with
     * no cause becomes a NoSuchMethodError whose cause is that exception. A cause that is already
     * a LinkageError is returned as is, and other types fall back to IncompatibleClassChangeError.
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
     * The unchecked cast lets T be inferred as RuntimeException at call sites, so checked
     * Throwables are rethrown without being declared or wrapped; the declared return value is
     * never produced.
     */
    static<T extends Throwable > RuntimeException pass(Throwable e)
        throws T {
      throw ((T) e);
    }
  }

}
