/*
 * Implements the Parcelable.Creator for InputMethodInfo so that each public entry point
 * (constructor, createFromParcel and newArray) runs through a CallSite obtained from Robolectric's
 * InvokeDynamicSupport bootstrap rather than running its body directly. The plain bodies live in
 * private $$robo$$ methods. Each is found with findSpecial and handed to the bootstrap along with
 * the call's name and type. Every site and handle, or the LinkageError from linking it, is
 * resolved once and cached in a slot of the shared Linkage.cells array. The constructor fills
 * __robo_data__ through the initializing site before its own site runs.
 */
package android.view.inputmethod;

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
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
        + " it")
public class InputMethodInfo$1 implements Parcelable.Creator<InputMethodInfo>, ShadowedObject {
  private void $$robo$$android_view_inputmethod_InputMethodInfo_1$__constructor__() {}

  /**
   * Plain body the createFromParcel call site can be bound to; it reads the parcel by passing it
   * to the InputMethodInfo constructor.
   */
  private final InputMethodInfo $$robo$$android_view_inputmethod_InputMethodInfo_1$createFromParcel(
      Parcel source) {
    return new InputMethodInfo(source);
  }

  /**
   * Plain body for newArray: size 0 gives an empty array, a negative size throws
   * NegativeArraySizeException, and every slot starts null.
   */
  private final InputMethodInfo[] $$robo$$android_view_inputmethod_InputMethodInfo_1$newArray(
      int size) {
    return new InputMethodInfo[size];
  }

  private void __constructor__() {
    $$robo$$android_view_inputmethod_InputMethodInfo_1$__constructor__();
  }

  /**
   * Runs $$robo$init before the constructor site, so __robo_data__ is already set when the site's
   * target runs on this instance.
   */
  InputMethodInfo$1(){
    $$robo$init();
    constructorSite(this);
  }

  /**
   * Per-instance data returned by the initializing site; null until $$robo$init sets it, and left
   * out of Java serialization because it is transient.
   */
  public transient Object __robo_data__;

  @Override public InputMethodInfo createFromParcel(Parcel parcel) {
    return createFromParcelSite(this, parcel);
  }

  @Override public InputMethodInfo[] newArray(int size) {
    return newArraySite(this, size);
  }

  protected void $$robo$init() {
    // The null check makes a repeat call keep the first value instead of asking the initializing
    // site again.
    if (__robo_data__ == null) {
      __robo_data__ = initializingSite(this); 
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }
  private static void constructorSite(InputMethodInfo$1 self){
    // Slot 0 holds the constructor CallSite; the first caller links it and later calls reuse it,
    // including a cached LinkageError, which get() rethrows on every call.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);}
      catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the call type (InputMethodInfo$1)void to match the target exactly; site()
    // has already checked that the target type equals constructorType(). Any throwable, checked or
    // not, is rethrown unchanged through pass.
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(self);
    }catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }
  private static MethodHandle bootstrapHandle(){
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Looks up InvokeDynamicSupport.bootstrap with type (Lookup, String, MethodType,
        // MethodHandle, int)CallSite; reflective failures are turned into LinkageErrors so they
        // can be cached in slot 1 like any other link failure.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);}
      catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      }
      catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle)linked.get();
  }
  private static MethodType bootstrapType(){
    Class<?>[] params = new Class<?>[5];
    params[0] = MethodHandles.Lookup.class;
    params[1] = String.class;
    params[2] = MethodType.class;
    params[3] = MethodHandle.class;
    params[4] = int.class;
    return MethodType.methodType(CallSite.class, params);
  }
  private static MethodType constructorType() {
    Class<?>[] params = new Class<?>[1];
    params[0] = InputMethodInfo$1.class;
    return MethodType.methodType(void.class, params);
  }
  private static MethodHandle constructorHandle(){
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial binds the exact private method without virtual dispatch and prepends the
        // receiver, so noArgsType() ()void becomes (InputMethodInfo$1)void, matching
        // constructorType().
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(InputMethodInfo$1.class, "$$robo$$android_view_inputmethod_InputMethodInfo_1$__constructor__", noArgsType(), InputMethodInfo$1.class), null);}
      catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      }
      catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle)linked.get();
  }
  private static MethodType noArgsType() {
    Class<?>[] params = new Class<?>[0];
    return MethodType.methodType(void.class, params);
  }
  private static InputMethodInfo createFromParcelSite(InputMethodInfo$1 self,Parcel parcel){
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);}
      catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // The cast to InputMethodInfo is part of the invokeExact call type; without it the call
      // would be typed as returning Object and would fail with WrongMethodTypeException.
      return (InputMethodInfo)((CallSite)linked.get()).getTarget().invokeExact(self,parcel);
    }catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }
  private static MethodType createFromParcelSiteType(){
    Class<?>[] params = new Class<?>[2];
    params[0] = InputMethodInfo$1.class;
    params[1] = Parcel.class;
    return MethodType.methodType(InputMethodInfo.class, params);
  }
  private static MethodHandle createFromParcelHandle(){
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // With the receiver prepended, (Parcel)InputMethodInfo becomes (InputMethodInfo$1,
        // Parcel)InputMethodInfo, the same type createFromParcelSiteType() asks the site for.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(InputMethodInfo$1.class, "$$robo$$android_view_inputmethod_InputMethodInfo_1$createFromParcel", createFromParcelHandleType(), InputMethodInfo$1.class), null);}
      catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      }
      catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle)linked.get();
  }
  private static MethodType createFromParcelHandleType() {
    Class<?>[] params = new Class<?>[1];
    params[0] = Parcel.class;
    return MethodType.methodType(InputMethodInfo.class, params);
  }
  private static InputMethodInfo[] newArraySite(InputMethodInfo$1 self,int size){
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);}
      catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      // Call type here is (InputMethodInfo$1, int)InputMethodInfo[], so the array cast and the
      // primitive int argument must both stay as they are for invokeExact to match.
      return (InputMethodInfo[])((CallSite)linked.get()).getTarget().invokeExact(self,size);
    }catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }
  private static MethodType newArraySiteType(){
    Class<?>[] params = new Class<?>[2];
    params[0] = InputMethodInfo$1.class;
    params[1] = int.class;
    return MethodType.methodType(InputMethodInfo[].class, params);
  }
  private static MethodHandle newArrayHandle(){
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(InputMethodInfo$1.class, "$$robo$$android_view_inputmethod_InputMethodInfo_1$newArray", newArrayHandleType(), InputMethodInfo$1.class), null);}
      catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      }
      catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle)linked.get();
  }
  private static MethodType newArrayHandleType() {
    Class<?>[] params = new Class<?>[1];
    params[0] = int.class;
    return MethodType.methodType(InputMethodInfo[].class, params);
  }
  private static Object initializingSite(InputMethodInfo$1 self){
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // Uses the three-argument bootstrapInit, so unlike the other sites no private handle or
        // trailing int is passed.
        linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);}
      catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
    }catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }
  private static MethodHandle bootstrapInitHandle(){
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);}
      catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      }
      catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle)linked.get();
  }
  private static MethodType bootstrapInitType(){
    Class<?>[] params = new Class<?>[3];
    params[0] = MethodHandles.Lookup.class;
    params[1] = String.class;
    params[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, params);
  }
  private static MethodType initializingType(){
    Class<?>[] params = new Class<?>[1];
    params[0] = InputMethodInfo$1.class;
    return MethodType.methodType(Object.class, params);
  }
  // Lazily linked call sites and method handles, each cached together with any linkage error.
  private static final class Linkage {
    /**
     * Slot map: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4 createFromParcel
     * site and handle, 5 and 6 newArray site and handle, 7 initializing site, 8 bootstrapInit.
     */
    final static AtomicReferenceArray<Linkage> cells =  new AtomicReferenceArray<Linkage>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet lets only the first Linkage stored in a slot stick; a thread that loses the
      // race returns the winner's entry, so all callers see one site or one error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A failed link is stored as an error and thrown again on each use, so a failure never
      // retries the lookup.
      if (this.error != null) throw this.error;
      return value;
    }
    static Object site(MethodHandle boot, Object... args) {
      try {
        // args are lookup, name and type followed by any extras, so args[2] is the requested
        // MethodType. A bootstrap that returns a non-CallSite, or a target of another type, is
        // rejected here rather than at invokeExact.
        Object r = boot.invokeWithArguments(args);
        if (!(r instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return r;
      } 
      catch(Error e) {
        throw e;
      }
      catch(Throwable e) {
        throw new BootstrapMethodError(e);
      }

    }
    static Object constant(MethodHandle boot, Object... args) {
      try {
        if (boot.type().parameterCount() < 2 ||  boot.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class) args[2]).invoke(boot.invokeWithArguments(args));
      }
      catch(Error e) {
        throw e;
      }
      catch(Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }
    /**
     * Prefers a LinkageError cause; otherwise maps by exception type. For example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
     * exception, and types not listed become IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }

      LinkageError err = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
         err = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
         err = new NoSuchFieldError(e.getMessage());
      }
      err.initCause(e.getCause() == null ? e : (Throwable) e.getCause());
      return err;
    }
    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {throw (T) t;}
  }
}
