/*
 * Rebuilds SubscriptionInfo objects from a Parcel and allocates SubscriptionInfo arrays, acting as
 * the Parcelable creator for that type. The constructor, createFromParcel and newArray do not run
 * their bodies directly: each goes through a static helper that links a CallSite once per slot,
 * using InvokeDynamicSupport and the matching private $$robo$$ method handle, then invokes that
 * site's current target. The nested Linkage class holds these sites and handles in one static
 * nine-slot atomic array, so every instance and every later call reuses the first successful or
 * failed link for a slot. The constructor fills __robo_data__ through $$robo$init before it routes
 * its own body.
 */
package android.telephony;

import android.graphics.Bitmap;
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
public
class SubscriptionInfo$1
    implements Parcelable.Creator<SubscriptionInfo>,
        ShadowedObject {
  /**
   * Holds the object returned by the "initializing" call site. $$robo$init sets it and
   * $$robo$getData reads it back. Being transient, default Java serialization skips it.
   */
  public transient java.lang.Object __robo_data__;
  private void $$robo$$android_telephony_SubscriptionInfo_1$__constructor__() {
  }

  /**
   * Reads the fields in a fixed order, so it must mirror the writer exactly; reordering any read
   * shifts every value after it.
   */
  private final SubscriptionInfo $$robo$$android_telephony_SubscriptionInfo_1$createFromParcel(Parcel source) {
    int id = source.readInt();
    String iccId = source.readString();
    int simSlotIndex = source.readInt();
    CharSequence displayName = source.readCharSequence();
    CharSequence carrierName = source.readCharSequence();
    int nameSource = source.readInt();
    int iconTint = source.readInt();
    String number = source.readString();
    int dataRoaming = source.readInt();
    int mcc = source.readInt();
    int mnc = source.readInt();
    String countryIso = source.readString();
    // The icon is written last, after the country code.
    Bitmap iconBitmap = Bitmap.CREATOR.createFromParcel(source);
    // The constructor's argument order differs from the read order: the bitmap, read last, is
    // passed tenth, ahead of mcc, mnc and countryIso.
    return new SubscriptionInfo(id, iccId, simSlotIndex, displayName, carrierName, nameSource, iconTint, number,
        dataRoaming, iconBitmap, mcc, mnc, countryIso);
  }

  /**
   * The new array has all elements null, and a negative size throws NegativeArraySizeException.
   */
  private final SubscriptionInfo[] $$robo$$android_telephony_SubscriptionInfo_1$newArray(int size) {
    return new SubscriptionInfo[size];
  }

  private void __constructor__() {
    $$robo$$android_telephony_SubscriptionInfo_1$__constructor__();
  }

  /**
   * __robo_data__ is set first, then the body runs through the call site in slot 0.
   */
  SubscriptionInfo$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  public SubscriptionInfo createFromParcel(Parcel parcel) {
    return invokeCreateFromParcel(this, parcel);
  }

  public SubscriptionInfo[] newArray(int i) {
    return invokeNewArray(this, i);
  }

  /**
   * Only a null field triggers the initializing site, so repeat calls keep the stored value. If
   * the site returns null, the next call asks again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ =
          invokeInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * The first call builds the site by invoking the bootstrap handle with the lookup, name, type
   * (SubscriptionInfo$1)void, the implementation handle and 0. A LinkageError is stored in the
   * slot, so later calls rethrow it without relinking. invokeExact needs the call's type to match
   * the site exactly.
   */
  private static void invokeConstructor(
      SubscriptionInfo$1 instance) {
    Linkage cell = Linkage.cells.get(0);
    if (cell == null) {
      try {
        cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError linkageError) {
        cell = Linkage.keep(0, null, linkageError);
      }
    }
    try {
      ((CallSite) cell.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      // Rethrows whatever the target threw, checked or not, without wrapping it.
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }

  /**
   * Finds the static InvokeDynamicSupport.bootstrap with the five-argument signature below. A
   * reflective failure is turned into a LinkageError and cached like any other.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage cell = Linkage.cells.get(1);
    if (cell == null) {
      try {
        cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        cell = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        cell = Linkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  /**
   * Includes the receiver as its first parameter. The handle found with noArgsVoidType() gets that
   * receiver added by findSpecial, so both read (SubscriptionInfo$1)void and pass the type check
   * in Linkage.site.
   */
  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] {SubscriptionInfo$1.class});
  }

  /**
   * findSpecial, with this class as the special caller, binds the private method without virtual
   * dispatch.
   */
  private static MethodHandle constructorHandle() {
    Linkage cell = Linkage.cells.get(2);
    if (cell == null) {
      try {
        cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(SubscriptionInfo$1.class, "$$robo$$android_telephony_SubscriptionInfo_1$__constructor__", noArgsVoidType(), SubscriptionInfo$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        cell = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        cell = Linkage.keep(2, null, linkageError);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType noArgsVoidType() {
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  /**
   * Same pattern on slots 3 and 4, with type (SubscriptionInfo$1, Parcel)SubscriptionInfo. The
   * cast on the result keeps the invokeExact return type exact.
   */
  private static SubscriptionInfo invokeCreateFromParcel(
      SubscriptionInfo$1 instance, Parcel parcel) {
    Linkage cell = Linkage.cells.get(3);
    if (cell == null) {
      try {
        cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError linkageError) {
        cell = Linkage.keep(3, null, linkageError);
      }
    }
    try {
      return (SubscriptionInfo) ((CallSite) cell.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable throwable) {
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(SubscriptionInfo.class, new Class<?>[] {SubscriptionInfo$1.class, Parcel.class});
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage cell = Linkage.cells.get(4);
    if (cell == null) {
      try {
        cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(SubscriptionInfo$1.class, "$$robo$$android_telephony_SubscriptionInfo_1$createFromParcel", createFromParcelSpecialType(), SubscriptionInfo$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        cell = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        cell = Linkage.keep(4, null, linkageError);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * Omits the receiver, which findSpecial prepends.
   */
  private static MethodType createFromParcelSpecialType() {
    return MethodType.methodType(SubscriptionInfo.class, new Class<?>[] {Parcel.class});
  }

  /**
   * Same pattern on slots 5 and 6, with type (SubscriptionInfo$1, int)SubscriptionInfo[].
   */
  private static SubscriptionInfo[] invokeNewArray(
      SubscriptionInfo$1 instance, int i) {
    Linkage cell = Linkage.cells.get(5);
    if (cell == null) {
      try {
        cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
      } catch (LinkageError linkageError) {
        cell = Linkage.keep(5, null, linkageError);
      }
    }
    try {
      return (SubscriptionInfo[]) ((CallSite) cell.get()).getTarget().invokeExact(instance, i);
    } catch (Throwable throwable) {
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(SubscriptionInfo[].class, new Class<?>[] {SubscriptionInfo$1.class, int.class});
  }

  private static MethodHandle newArrayHandle() {
    Linkage cell = Linkage.cells.get(6);
    if (cell == null) {
      try {
        cell = Linkage.keep(6, MethodHandles.lookup().findSpecial(SubscriptionInfo$1.class, "$$robo$$android_telephony_SubscriptionInfo_1$newArray", newArraySpecialType(), SubscriptionInfo$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        cell = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        cell = Linkage.keep(6, null, linkageError);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType newArraySpecialType() {
    return MethodType.methodType(SubscriptionInfo[].class, new Class<?>[] {int.class});
  }

  /**
   * Unlike the other sites, this one uses bootstrapInit with only a lookup, a name and a type, and
   * no implementation handle. Its target returns the object that $$robo$init stores.
   */
  private static Object invokeInitializing(SubscriptionInfo$1 instance) {
    Linkage cell = Linkage.cells.get(7);
    if (cell == null) {
      try {
        cell = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError linkageError) {
        cell = Linkage.keep(7, null, linkageError);
      }
    }
    try {
      return (Object) ((CallSite) cell.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }

  /**
   * Cached in slot 8, with reflective failures converted just as for slot 1.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage cell = Linkage.cells.get(8);
    if (cell == null) {
      try {
        cell = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        cell = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        cell = Linkage.keep(8, null, linkageError);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, new Class<?>[] {SubscriptionInfo$1.class});
  }

  /** Lazily linked call sites and method handles, cached once per slot along with any linkage failure. */
  private static final class Linkage {
    /**
     * Nine slots, each holding one link target: 0 constructor site, 1 bootstrap, 2 constructor
     * handle, 3 and 4 parcel site and handle, 5 and 6 array site and handle, 7 init site, 8 init
     * bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs only into an empty slot. If two threads race, the loser's object is
     * dropped and both return the winner's cell, so every caller sees the same value or error.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A stored error is rethrown on every call, so a failed link fails the same way each time
     * rather than retrying.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Arguments 0, 1 and 2 are the lookup, name and requested type. A result that is not a
     * CallSite, or whose target type differs from arguments[2], gives a ClassCastException or
     * WrongMethodTypeException, wrapped as BootstrapMethodError. Errors from the bootstrap pass
     * through unchanged.
     */
    static Object site(
        MethodHandle bootstrap,
        Object... arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Needs a bootstrap whose first parameter is a Lookup and that takes at least two parameters.
     * Its result is passed through an identity handle for the class in arguments[2], which
     * converts it to that type.
     */
    static Object constant(
        MethodHandle bootstrap,
        Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity(
          (Class<?>) arguments[2]).invoke(
            bootstrap.invokeWithArguments(arguments));
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as is. Otherwise the error type follows
     * the exception type, with IncompatibleClassChangeError as the fallback. For example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
     * exception.
     */
    static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
      if (reflectiveOperationException.getCause() instanceof LinkageError) {
        return (LinkageError) reflectiveOperationException.getCause();
      }
      LinkageError converted = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        converted = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        converted = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        converted = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      converted.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
      return converted;
    }

    /**
     * The cast to T is erased, so the original throwable is thrown unchanged and unchecked. The
     * RuntimeException return type only lets callers write "throw"; the method never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
