/*
 * Provides the Parcelable.Creator that rebuilds NeighboringCellInfo objects from a Parcel and
 * allocates typed arrays of them, in a form Robolectric can intercept. The public methods and the
 * constructor do not run their bodies directly: each goes through a call site that the
 * InvokeDynamicSupport bootstrap builds around a method handle for the matching private $$robo$$
 * method, which holds the real logic. Sites, handles and linking errors are cached in numbered
 * slots of the static Linkage.cells array, so all instances share them and each is resolved at
 * most once. Construction sets the per-instance data first and then dispatches the constructor
 * body through its call site.
 */
package android.telephony;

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
public class NeighboringCellInfo$1
  implements Parcelable.Creator<NeighboringCellInfo>, ShadowedObject {
  /**
   * Holds the real createFromParcel logic: it builds the object with NeighboringCellInfo's Parcel
   * constructor, which reads from the parcel's current position. It is reached only through the
   * call site in callCreateFromParcel.
   */
  private final NeighboringCellInfo $$robo$$android_telephony_NeighboringCellInfo_1$createFromParcel(Parcel in)
  {
    return new NeighboringCellInfo(in);
  }

  /**
   * Holds the real newArray logic, returning an array of nulls of the given length; a negative
   * size throws NegativeArraySizeException.
   */
  private final NeighboringCellInfo[] $$robo$$android_telephony_NeighboringCellInfo_1$newArray(int size)
  {
    return new NeighboringCellInfo[size];
  }

  private void $$robo$$android_telephony_NeighboringCellInfo_1$__constructor__()
  {
  }

  private void __constructor__()
  {
    $$robo$$android_telephony_NeighboringCellInfo_1$__constructor__();
  }

  /**
   * Sets up the instance data before the constructor body is dispatched, so the object already
   * carries its data when that body runs.
   */
  NeighboringCellInfo$1()
  {
    $$robo$init();
    callConstructor(this);
  }

  /**
   * Transient, so Java serialization skips it; it is filled once by $$robo$init.
   */
  public transient Object __robo_data__;
  protected void $$robo$init()
  {
    // Only the first call creates the data; later calls keep the value already stored.
    if (__robo_data__ == null)
      __robo_data__ = initializingSite(this);

  }

  public Object $$robo$getData() { return __robo_data__; }

  /**
   * Slot 0 caches the constructor call site. On a first call it is linked from the bootstrap
   * handle (slot 1) and the constructor handle (slot 2); if linking fails, the error is cached so
   * every later call throws it again.
   */
  private static void callConstructor(NeighboringCellInfo$1 instance)
  {
    CallSite callSite;
    {
      Linkage linkage = Linkage.cells.get(0);
      if (linkage == null) try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      }
      catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
      callSite = (CallSite)linkage.get();
    }
    // invokeExact needs the argument types to match constructorSiteType exactly; Linkage.pass
    // rethrows whatever the target throws without wrapping it.
    try { callSite.getTarget().invokeExact(instance); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  /**
   * Slot 1 caches the static InvokeDynamicSupport.bootstrap handle, shared by the three member
   * sites; a lookup failure is turned into a LinkageError and cached.
   */
  private static MethodHandle bootstrapHandle()
  {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) try {
      linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
    } catch (ReflectiveOperationException exception) {
      linkage = Linkage.keep(1, null, Linkage.failure(exception)); 
    }catch (LinkageError error) {
      linkage = Linkage.keep(1, null, error);
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapType()
  {
    // Matches the argument list passed to Linkage.site: lookup, method name, site type,
    // implementation handle and an int that is always 0 here.
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
  }

  private static MethodType constructorSiteType()
  {
    // The receiver is an explicit first parameter because the site is invoked from a static
    // helper.
    return MethodType.methodType(Void.TYPE, new Class[] { NeighboringCellInfo$1.class });
  }

  private static MethodHandle constructorHandle()
  {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) try {
      // findSpecial with this class as caller binds the private method without virtual dispatch;
      // its type omits the receiver, which the returned handle adds as its first parameter.
      MethodHandle handle = MethodHandles.lookup().findSpecial(NeighboringCellInfo$1.class, "$$robo$$android_telephony_NeighboringCellInfo_1$__constructor__", noArgsType(), NeighboringCellInfo$1.class);

      linkage = Linkage.keep(2, handle, null);
    } catch (ReflectiveOperationException exception) {
      linkage = Linkage.keep(2, null, Linkage.failure(exception)); 
    }catch (LinkageError error) {
      linkage = Linkage.keep(2, null, error);
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType noArgsType()
  {
    return MethodType.methodType(Void.TYPE, new Class[0]);
  }

  public NeighboringCellInfo createFromParcel(Parcel in)
  {
    return callCreateFromParcel(this, in);
  }

  /**
   * Slots 3 and 4 hold this method's call site and implementation handle, following the same lazy,
   * cache-the-error pattern as callConstructor.
   */
  private static NeighboringCellInfo callCreateFromParcel(NeighboringCellInfo$1 instance, Parcel in)
  {
    CallSite callSite;
    {
      Linkage linkage = Linkage.cells.get(3);
      if (linkage == null) try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      }
      catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
      callSite = (CallSite)linkage.get();
    }
    // The cast must name NeighboringCellInfo exactly, because invokeExact checks the return type
    // against createFromParcelSiteType.
    try { return (NeighboringCellInfo)callSite.getTarget().invokeExact(instance, in); }
    catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodType createFromParcelSiteType()
  {
    return MethodType.methodType(NeighboringCellInfo.class, new Class[] { NeighboringCellInfo$1.class, Parcel.class });
  }

  private static MethodHandle createFromParcelHandle()
  {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) try {
      MethodHandle handle = MethodHandles.lookup().findSpecial(NeighboringCellInfo$1.class, "$$robo$$android_telephony_NeighboringCellInfo_1$createFromParcel", createFromParcelType(), NeighboringCellInfo$1.class);

      linkage = Linkage.keep(4, handle, null);
    } catch (ReflectiveOperationException exception) {
      linkage = Linkage.keep(4, null, Linkage.failure(exception)); 
    }catch (LinkageError error) {
      linkage = Linkage.keep(4, null, error);
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType createFromParcelType()
  {
    return MethodType.methodType(NeighboringCellInfo.class, new Class[] { Parcel.class });
  }

  public NeighboringCellInfo[] newArray(int size)
  {
    return callNewArray(this, size);
  }

  /**
   * Slots 5 and 6 hold the newArray call site and handle; size is passed as a primitive int to
   * match Integer.TYPE in newArraySiteType.
   */
  private static NeighboringCellInfo[] callNewArray(NeighboringCellInfo$1 instance, int size)
  {
    CallSite callSite;
    {
      Linkage linkage = Linkage.cells.get(5);
      if (linkage == null) try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      }
      catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
      callSite = (CallSite)linkage.get();
    }
    try { return (NeighboringCellInfo[])callSite.getTarget().invokeExact(instance, size); }
    catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodType newArraySiteType()
  {
    return MethodType.methodType(NeighboringCellInfo[].class, new Class[] { NeighboringCellInfo$1.class, Integer.TYPE });
  }

  private static MethodHandle newArrayHandle()
  {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) try {
      MethodHandle handle = MethodHandles.lookup().findSpecial(NeighboringCellInfo$1.class, "$$robo$$android_telephony_NeighboringCellInfo_1$newArray", newArrayType(), NeighboringCellInfo$1.class);

      linkage = Linkage.keep(6, handle, null);
    } catch (ReflectiveOperationException exception) {
      linkage = Linkage.keep(6, null, Linkage.failure(exception)); 
    }catch (LinkageError error) {
      linkage = Linkage.keep(6, null, error);
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType newArrayType()
  {
    return MethodType.methodType(NeighboringCellInfo[].class, new Class[] { Integer.TYPE });
  }

  /**
   * Slot 7 caches a site linked through bootstrapInit (slot 8) with only lookup, name and type;
   * its target returns the object stored in __robo_data__.
   */
  private static Object initializingSite(NeighboringCellInfo$1 instance)
  {
    CallSite callSite;
    {
      Linkage linkage = Linkage.cells.get(7);
      if (linkage == null) try {
        linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      }
      catch (LinkageError error) {
        linkage = Linkage.keep(7, null, error);
      }
      callSite = (CallSite)linkage.get();
    }
    try { return (Object)callSite.getTarget().invokeExact(instance); }
    catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodHandle bootstrapInitHandle()
  {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) try {
      linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
    } catch (ReflectiveOperationException exception) {
      linkage = Linkage.keep(8, null, Linkage.failure(exception)); 
    }catch (LinkageError error) {
      linkage = Linkage.keep(8, null, error);
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapInitType()
  {
    // Three parameters only, since this site has no implementation handle or int argument.
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initializingType()
  {
    return MethodType.methodType(Object.class, new Class[] { NeighboringCellInfo$1.class });
  }

  // Caches each linked call site or handle, or the error that linking it raised, per slot.
  private static final class Linkage
  {
    /**
     * Nine slots: 0, 3 and 5 are member call sites, 1 and 8 bootstrap handles, 2, 4 and 6
     * implementation handles, 7 the initializing site.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first stored Linkage win; a thread that loses a race gets the
     * winner back, so all callers see the same site or the same error.
     */
    static Linkage keep(int index, Object value, LinkageError error)
    {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index); }

    Object get() {
      // A cached error is thrown on every call, so a failed link is never retried.
      if (this.error != null) throw this.error;
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        // args[2] is the requested site type; a site whose target has any other type is rejected
        // before it is cached.
        if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap taking at least two parameters with a Lookup first, then converts its
     * result to the class in args[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        MethodType type = bootstrap.type();
        if ((type.parameterCount() < 2) || (type.parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
        MethodHandle identity = MethodHandles.identity((Class<?>)args[2]);
        return identity.invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
     * is that exception; a cause that is already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if ((e.getCause() instanceof LinkageError)) return (LinkageError)e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if ((e instanceof IllegalAccessException)) error = new IllegalAccessError(e.getMessage());
      if ((e instanceof NoSuchMethodException)) error = new NoSuchMethodError(e.getMessage());
      if ((e instanceof NoSuchFieldException)) error = new NoSuchFieldError(e.getMessage());
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    // Rethrows any throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
