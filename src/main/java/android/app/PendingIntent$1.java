/*
 * Implements a Parcelable.Creator that rebuilds a PendingIntent from the strong binder in a parcel
 * and allocates PendingIntent arrays. The constructor, createFromParcel and newArray each route
 * through a lazily linked CallSite from InvokeDynamicSupport.bootstrap, which receives a handle to
 * the matching private $$robo$$ body. The nested Linkage class caches each site, handle or linking
 * error in one of nine atomic slots. The constructor first fills __robo_data__ from an
 * "initializing" site and then runs the constructor site.
 */
package android.app;

import android.os.IBinder;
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

/**
 * Parcelable.Creator for PendingIntent whose methods reach their bodies only through cached call
 * sites.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class PendingIntent$1 implements Parcelable.Creator<PendingIntent>, ShadowedObject
{
  /**
   * Set once from the initializing call site and returned by $$robo$getData; serialization skips
   * it because it is transient.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_app_PendingIntent_1$__constructor__()
  {
  }

  private final PendingIntent $$robo$$android_app_PendingIntent_1$createFromParcel(Parcel in) {
    // readStrongBinder gives null when the parcel holds no binder.
    IBinder target = in.readStrongBinder();
    // With no binder the result is null instead of a PendingIntent that wraps nothing.
    return target != null ? new PendingIntent(target) : null;
  }

  private final PendingIntent[] $$robo$$android_app_PendingIntent_1$newArray(int size)
  {
    // A negative size throws NegativeArraySizeException; zero gives an empty array.
    return new PendingIntent[size];
  }

  private void __constructor__()
  {
    $$robo$$android_app_PendingIntent_1$__constructor__();
  }

  /**
   * The data must be initialized before the constructor site runs, so the steps are in this order.
   */
  PendingIntent$1()
  {
    $$robo$init();
    invokeConstructor(this);
  }

  public PendingIntent createFromParcel(Parcel parcel) {
    // Dispatches through slot 3, not straight to the private body.
    return invokeCreateFromParcel(this, parcel);
  }

  public PendingIntent[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  protected void $$robo$init()
  {
    // Skips the call site when the data already exists, so initialization happens at most once per
    // instance.
    if (this.__robo_data__ == null)
      this.__robo_data__ = invokeInitializing(this);
  }

  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }
  /**
   * Slot 0 is linked on the first construction and reused by every later instance.
   */
  private static void invokeConstructor(PendingIntent$1 receiver) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      }
      catch (LinkageError error) {
        // A linking failure is cached, so each later construction rethrows the same error.
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      // Lets the target's throwable escape unchanged, even a checked one.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Handle to InvokeDynamicSupport.bootstrap, shared by the constructor, createFromParcel and
   * newArray sites.
   */
  private static MethodHandle bootstrapHandle()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
  }

  private static MethodType constructorType() {
    // The only parameter is the receiver, because the constructor body takes no arguments.
    return MethodType.methodType(Void.TYPE, new Class[] { PendingIntent$1.class });
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // Binds the private constructor body itself; findSpecial avoids any override lookup.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(PendingIntent$1.class, "$$robo$$android_app_PendingIntent_1$__constructor__", constructorImplType(), PendingIntent$1.class), null);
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
    // The list is empty because findSpecial adds the receiver, which yields (PendingIntent$1)void,
    // the same as constructorType.
    return MethodType.methodType(Void.TYPE, new Class[0]);
  }
  private static PendingIntent invokeCreateFromParcel(PendingIntent$1 receiver, Parcel parcel) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        // Builds the createFromParcel site with bootstrap argument 0 and caches it in slot 3.
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      // The cast to PendingIntent matches the declared return type, which invokeExact requires.
      return (PendingIntent)((CallSite)linked.get()).getTarget().invokeExact(receiver, parcel);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createFromParcelType()
  {
    // The return type and parameters must equal the type of the target the bootstrap returns, or
    // Linkage.site throws WrongMethodTypeException.
    return MethodType.methodType(PendingIntent.class, new Class[] { PendingIntent$1.class, Parcel.class });
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(PendingIntent$1.class, "$$robo$$android_app_PendingIntent_1$createFromParcel", createFromParcelImplType(), PendingIntent$1.class), null);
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

  private static MethodType createFromParcelImplType() {
    return MethodType.methodType(PendingIntent.class, new Class[] { Parcel.class });
  }
  private static PendingIntent[] invokeNewArray(PendingIntent$1 receiver, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        // The newArray site lives in slot 5 and its private body handle in slot 6.
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try
    {
      // size is passed as a primitive int, matching Integer.TYPE in newArrayType, so invokeExact
      // accepts it.
      return (PendingIntent[])((CallSite)linked.get()).getTarget().invokeExact(receiver, size);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType newArrayType()
  {
    return MethodType.methodType(PendingIntent[].class, new Class[] { PendingIntent$1.class, Integer.TYPE });
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(PendingIntent$1.class, "$$robo$$android_app_PendingIntent_1$newArray", newArrayImplType(), PendingIntent$1.class), null);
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

  private static MethodType newArrayImplType() {
    return MethodType.methodType(PendingIntent[].class, new Class[] { Integer.TYPE });
  }
  private static Object invokeInitializing(PendingIntent$1 receiver) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // The initializing site uses bootstrapInit and takes no target handle.
        linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try
    {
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
    return MethodType.methodType(Object.class, new Class[] { PendingIntent$1.class });
  }

  // Caches each linked call site or method handle, or the error from linking it, per slot.
  private static final class Linkage
  {
    /**
     * Slot layout: 0 to 2 constructor and bootstrap, 3 and 4 createFromParcel, 5 and 6 newArray, 7
     * and 8 initialization.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only an empty slot is written. A thread that loses the race gets the value the winner
      // stored.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return (Linkage)cells.get(cell);
    }

    Object get()
    {
      // Throwing the stored error makes linking failures permanent for that slot.
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        // The bootstrap must return a CallSite; anything else becomes a ClassCastException, which
        // is then wrapped.
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        // Compares the target's type with the expected type in arguments[2]. For example, a
        // newArray target of type (PendingIntent$1, Integer)PendingIntent[] would be rejected.
        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return made;
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown) {
        // Non-Error throwables from bootstrapping are wrapped in BootstrapMethodError.
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try {
        // Rejects a bootstrap that takes fewer than two parameters or does not take a Lookup
        // first.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
          throw new BootstrapMethodError();
        // The identity handle for arguments[2] converts the bootstrap's result to that class.
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown)
    {
      if ((thrown.getCause() instanceof LinkageError)) {
        // A LinkageError cause is reused directly instead of being wrapped.
        return (LinkageError)thrown.getCause();
      }
      // IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
      // matching errors; any other reflective failure stays an IncompatibleClassChangeError.
      Object error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException))
        error = new IllegalAccessError(thrown.getMessage());
      if ((thrown instanceof NoSuchMethodException))
        error = new NoSuchMethodError(thrown.getMessage());
      if ((thrown instanceof NoSuchFieldException))
        error = new NoSuchFieldError(thrown.getMessage());
      ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      // The returned error keeps the original cause, or the reflective exception itself when there
      // is none.
      return (LinkageError)error;
    }

    // Rethrows any throwable without having to declare it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // Because of erasure, the cast to T does nothing at run time, so the throwable is rethrown
      // unchanged.
      throw (T)thrown;
    }
  }
}
