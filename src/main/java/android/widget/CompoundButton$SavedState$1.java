/*
 * A Parcelable.Creator for CompoundButton.SavedState. createFromParcel builds a SavedState from
 * the given parcel with null as the second constructor argument, and newArray returns an array of
 * the requested length whose elements are null. The constructor and both creator methods reach
 * their private $$robo$$ bodies only through static site methods. On first use, each site method
 * links a CallSite via InvokeDynamicSupport.bootstrap, handing it a special handle to the body,
 * and then invokes the site's target. Linked sites, handles and linkage errors are kept in the
 * nine slots of Linkage$.cells, so each is resolved once and then reused, or its failure rethrown,
 * on every later call.
 */
package android.widget;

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

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CompoundButton$SavedState$1 implements Parcelable.Creator<CompoundButton.SavedState>, ShadowedObject
{

    /**
     * Constructor body reached through site$0. It does nothing.
     */
    private void $$robo$$android_widget_CompoundButton_SavedState_1$__constructor__() {
      
    }

    /**
     * The parcel is passed straight to the SavedState constructor, along with null as the second
     * argument. How the parcel is read is decided there.
     */
    private final CompoundButton.SavedState $$robo$$android_widget_CompoundButton_SavedState_1$createFromParcel(android.os.Parcel parcel) {
      return new CompoundButton.SavedState(parcel, null);
    }

    /**
     * size is not checked. A value of 0 gives an empty array, a negative value throws
     * NegativeArraySizeException, and every element starts as null.
     */
    private final CompoundButton.SavedState[] $$robo$$android_widget_CompoundButton_SavedState_1$newArray(int size) {
      return new CompoundButton.SavedState[size];
    }

    private void __constructor__() {
      $$robo$$android_widget_CompoundButton_SavedState_1$__constructor__();
    }

    /**
     * $$robo$init runs before site$0, so __robo_data__ is filled before the linked constructor
     * target runs.
     */
    CompoundButton$SavedState$1() {
      super();
      $$robo$init();
      site$0(this);
    }

    /**
     * Each call reuses the site linked on the first call, so the lookup cost is paid once per
     * class, not per parcel.
     */
    @Override
    public CompoundButton.SavedState createFromParcel(android.os.Parcel parcel) {
      return site$1(this, parcel);
    }

    @Override
    public CompoundButton.SavedState[] newArray(int size) {
      return site$2(this, size);
    }

  public transient Object __robo_data__;

  /**
   * Because of the null check, the init site runs at most once per instance as long as it returned
   * non-null.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = site$3(this);
    }
  }
  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Links the call site on first use and caches it, or the linkage error.
  private static void site$0(CompoundButton$SavedState$1 instance)
  {
    Linkage$ linkage$;
    // Slot 0 holds the constructor site. The bootstrap handle in slot 1 and the body handle in
    // slot 2 are both resolved during the first link attempt.
    if ((linkage$ = Linkage$.cells.get(0)) == null) {
      try {
        linkage$ = Linkage$.keep(0, Linkage$.site(bootstrap(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      } catch (LinkageError linkageError) {
        // Caching the error means later constructions rethrow it at once instead of retrying the
        // lookup.
        linkage$ = Linkage$.keep(0, null, linkageError);
      }
    }
    try {
      ((CallSite) (Object) linkage$.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  /**
   * Finds InvokeDynamicSupport.bootstrap once and keeps it in slot 1, where all three forwarded
   * methods share it.
   */
  private static MethodHandle bootstrap()
  {
    Linkage$ linkage$;
    if ((linkage$ = Linkage$.cells.get(1)) == null) {
      try {
        linkage$ = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  /**
   * Must match the static method's signature exactly, (Lookup, String, MethodType, MethodHandle,
   * int)CallSite, or findStatic fails.
   */
  private static MethodType bootstrapType()
  {
    Class<?>[] parameters = new Class[5];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    parameters[3] = MethodHandle.class;
    parameters[4] = int.class;
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType()
  {
    Class<?>[] parameters = new Class[1];
    parameters[0] = CompoundButton$SavedState$1.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * findSpecial with this class as caller yields a non-virtual handle to the private body, cached
   * in slot 2.
   */
  private static MethodHandle constructorHandle()
  {
    Linkage$ linkage$;
    if ((linkage$ = Linkage$.cells.get(2)) == null) {
      try {
        linkage$ = Linkage$.keep(2, MethodHandles.lookup().findSpecial(CompoundButton$SavedState$1.class, "$$robo$$android_widget_CompoundButton_SavedState_1$__constructor__", constructorType(), CompoundButton$SavedState$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(2, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(2, null, linkageError);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  /**
   * No parameters are listed because findSpecial prepends the receiver, which gives
   * (CompoundButton$SavedState$1)void, the same as constructorSiteType.
   */
  private static MethodType constructorType()
  {
    Class<?>[] parameters = new Class[0];
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Same scheme as site$0, with slot 3 for the site and slot 4 for the handle to the
   * createFromParcel body.
   */
  private static CompoundButton.SavedState site$1(CompoundButton$SavedState$1 instance, Parcel parcel)
  {
    Linkage$ linkage$;
    if ((linkage$ = Linkage$.cells.get(3)) == null) {
      try {
        linkage$ = Linkage$.keep(3, Linkage$.site(bootstrap(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(3, null, linkageError);
      }
    }
    try {
      // The cast fixes invokeExact's symbolic return type as SavedState, matching
      // createFromParcelSiteType. Without it, the call would be typed as returning Object and
      // would fail with WrongMethodTypeException.
      return (CompoundButton.SavedState) ((CallSite) (Object) linkage$.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType createFromParcelSiteType()
  {
    Class<?>[] parameters = new Class[2];
    parameters[0] = CompoundButton$SavedState$1.class;
    parameters[1] = Parcel.class;
    return MethodType.methodType(CompoundButton.SavedState.class, parameters);
  }

  /**
   * findSpecial prepends the receiver to createFromParcelType, giving
   * (CompoundButton$SavedState$1, Parcel)SavedState, equal to createFromParcelSiteType.
   */
  private static MethodHandle createFromParcelHandle()
  {
    Linkage$ linkage$;
    if ((linkage$ = Linkage$.cells.get(4)) == null) {
      try {
        linkage$ = Linkage$.keep(4, MethodHandles.lookup().findSpecial(CompoundButton$SavedState$1.class, "$$robo$$android_widget_CompoundButton_SavedState_1$createFromParcel", createFromParcelType(), CompoundButton$SavedState$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(4, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(4, null, linkageError);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType createFromParcelType()
  {
    Class<?>[] parameters = new Class[1];
    parameters[0] = Parcel.class;
    return MethodType.methodType(CompoundButton.SavedState.class, parameters);
  }

  /**
   * Slot 5 holds the site and slot 6 the newArray body handle. size travels as a primitive int,
   * matching newArraySiteType, so it is never boxed.
   */
  private static CompoundButton.SavedState[] site$2(CompoundButton$SavedState$1 instance, int size)
  {
    Linkage$ linkage$;
    if ((linkage$ = Linkage$.cells.get(5)) == null) {
      try {
        linkage$ = Linkage$.keep(5, Linkage$.site(bootstrap(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(5, null, linkageError);
      }
    }
    try {
      // As with createFromParcel, the array cast sets the exact return type that invokeExact
      // checks against newArraySiteType.
      return (CompoundButton.SavedState[]) ((CallSite) (Object) linkage$.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType newArraySiteType()
  {
    Class<?>[] parameters = new Class[2];
    parameters[0] = CompoundButton$SavedState$1.class;
    parameters[1] = int.class;
    return MethodType.methodType(CompoundButton.SavedState[].class, parameters);
  }

  private static MethodHandle newArrayHandle()
  {
    Linkage$ linkage$;
    if ((linkage$ = Linkage$.cells.get(6)) == null) {
      try {
        linkage$ = Linkage$.keep(6, MethodHandles.lookup().findSpecial(CompoundButton$SavedState$1.class, "$$robo$$android_widget_CompoundButton_SavedState_1$newArray", newArrayType(), CompoundButton$SavedState$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(6, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(6, null, linkageError);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType newArrayType()
  {
    Class<?>[] parameters = new Class[1];
    parameters[0] = int.class;
    return MethodType.methodType(CompoundButton.SavedState[].class, parameters);
  }

  /**
   * Links through bootstrapInit with only lookup, name and type. Slot 7 holds the site and slot 8
   * the bootstrapInit handle, and the Object it returns becomes __robo_data__.
   */
  private static Object site$3(CompoundButton$SavedState$1 instance)
  {
    Linkage$ linkage$;
    if ((linkage$ = Linkage$.cells.get(7)) == null) {
      try {
        linkage$ = Linkage$.keep(7, Linkage$.site(initBootstrap(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(7, null, linkageError);
      }
    }
    try {
      // The return type Object already matches initSiteType, so invokeExact needs no cast.
      return ((CallSite) (Object) linkage$.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodHandle initBootstrap()
  {
    Linkage$ linkage$;
    if ((linkage$ = Linkage$.cells.get(8)) == null) {
      try {
        linkage$ = Linkage$.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(8, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(8, null, linkageError);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType initBootstrapType()
  {
    Class<?>[] parameters = new Class[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType()
  {
    Class<?>[] parameters = new Class[1];
    parameters[0] = CompoundButton$SavedState$1.class;
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Each cell is filled once through keep with either a value or an error, and nothing shown here
   * clears or replaces it.
   */
  private static final class Linkage$
  {
    static final AtomicReferenceArray<Linkage$> cells;
    final Object value;
    final LinkageError error;

    static 
    {
      // Nine slots: three forwarded methods (constructor, createFromParcel, newArray) each need a
      // site and a handle, giving six, plus the bootstrap, the init site and bootstrapInit.
      // Indices run from 0 to 8.
      cells = new AtomicReferenceArray<Linkage$>(9);
    }

    Linkage$(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    // Stores the first result for a cell; later calls keep the one already stored.
    static Linkage$ keep(int i, Object value, LinkageError error)
    {
      // compareAndSet succeeds only on an empty slot. When two threads link at once, both return
      // the same stored Linkage$ and the other result is dropped.
      Linkage$.cells.compareAndSet(i, null, new Linkage$(value, error));
      return Linkage$.cells.get(i);
    }

    Object get()
    {
      // Rethrowing the stored error gives every use of a failed slot the same failure.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Example: for createFromParcel, args[2] is (CompoundButton$SavedState$1, Parcel)SavedState. A
     * bootstrap whose site has any other target type is rejected with WrongMethodTypeException,
     * which the catch below wraps as a BootstrapMethodError. Errors themselves pass through
     * unchanged.
     */
    static Object site(MethodHandle bootstrapMethod, Object... args)
    {
      try {
        Object value;
        if (!((value = bootstrapMethod.invokeWithArguments(args)) instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) value).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrapMethod, Object... args)
    {
      try {
        if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    // Maps a reflective lookup failure to the matching linkage error.
    static LinkageError failure(ReflectiveOperationException reflectiveOperationException)
    {
      // Example: an IllegalAccessException with no cause becomes an IllegalAccessError with the
      // same message and that exception as its cause. Only one of the three instanceof tests can
      // match, since those exception types are siblings.
      if (reflectiveOperationException.getCause() instanceof LinkageError) {
        return (LinkageError) reflectiveOperationException.getCause();
      }
      LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      linkageError.initCause(reflectiveOperationException.getCause() != null ? reflectiveOperationException.getCause() : reflectiveOperationException);
      return linkageError;
    }

    // Rethrows any throwable unchanged, checked or not.
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
    {
      // The unchecked cast to T, inferred as RuntimeException at each call, lets checked
      // throwables escape without being declared or wrapped.
      throw (T) throwable;
    }
  }
}
