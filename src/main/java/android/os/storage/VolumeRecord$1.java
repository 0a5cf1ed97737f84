/*
 * Implements the Parcelable.Creator for VolumeRecord, routing the constructor, createFromParcel
 * and newArray through Robolectric call sites instead of running their bodies directly. Each link
 * method fills one slot of the nested Linkage table on first use, resolving a bootstrap method in
 * InvokeDynamicSupport and a private handle to the $$robo$$ body. It asks that bootstrap for a
 * CallSite of exactly the expected type. The first stored outcome, a site or a LinkageError, is
 * reused on every later call. A separate "initializing" site, cached in the same table, supplies
 * the per-instance data object.
 */
package android.os.storage;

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
 * The private $$robo$$ methods carry the plain behaviour: build a VolumeRecord from a Parcel and
 * allocate a VolumeRecord array. $$robo$getData satisfies ShadowedObject.
 */
@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class VolumeRecord$1 implements Parcelable.Creator<VolumeRecord>, ShadowedObject {
  /**
   * Per-instance object returned by the "initializing" call site; transient excludes it from Java
   * serialization, and it is assigned only while still null.
   */
  public transient Object __robo_data__;
  /**
   * Runs the initializing site at most once per instance; a null result leaves the field null, so
   * the next call retries.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }

  }

  /**
   * Null only if the initializing site returned null.
   */
  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  private void __constructor__() {
      $$robo$$android_os_storage_VolumeRecord_1$__constructor__();
  }

  /**
   * Empty body bound into the constructor call site; there is no state of its own to set.
   */
  private void $$robo$$android_os_storage_VolumeRecord_1$__constructor__() {
  }

  /**
   * Initializes the data field before invoking the constructor site, so the field is set by the
   * time that site's target runs.
   */
  VolumeRecord$1() {
      $$robo$init();
      linkConstructor(this);
  }

  /**
   * First construction links cell 0 from the cell 1 bootstrap and the cell 2 handle, with type
   * (VolumeRecord$1)void and a trailing 0. A LinkageError here, whether raised by Linkage.site or
   * cached earlier in cell 1 or 2, is kept in cell 0 and rethrown by every later construction.
   */
  private static void linkConstructor(VolumeRecord$1 $this) {
      Linkage site = Linkage.cells.get(0); // android.os.storage.VolumeRecord$1.__constructor__()V
      if (site == null) {
          try {
              site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
          } catch (LinkageError linkageError) {
              site = Linkage.keep(0, null, linkageError);
          }
      }
      // The exact call type (VolumeRecord$1)void was already checked against the target;
      // exceptions from the target propagate unwrapped through pass.
      try {
          ((CallSite) site.get()).getTarget().invokeExact($this);
      } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
      }
  }

  /**
   * This handle backs the createFromParcel call site; it reads the record using the
   * single-argument VolumeRecord constructor.
   */
  private final VolumeRecord $$robo$$android_os_storage_VolumeRecord_1$createFromParcel(Parcel in) {
      return new VolumeRecord(in);
  }

  /**
   * Delegates to the call site in cell 3 rather than calling the body itself.
   */
  @Override
  public VolumeRecord createFromParcel(Parcel in) {
      return linkCreateFromParcel(this, in);
  }

  /**
   * size 0 yields an empty array; a negative size throws NegativeArraySizeException.
   */
  private final VolumeRecord[] $$robo$$android_os_storage_VolumeRecord_1$newArray(int size) {
      return new VolumeRecord[size];
  }

  @Override
  public VolumeRecord[] newArray(int size) {
      return linkNewArray(this, size);
  }

  /**
   * Cell 1 caches InvokeDynamicSupport.bootstrap for the call sites in cells 0, 3 and 5. A lookup
   * failure is mapped by failure and cached, so those links keep failing with the same error.
   */
  private static MethodHandle bootstrapHandle() {
      Linkage site = Linkage.cells.get(1); // org.robolectric.internal.bytecode.InvokeDynamicSupport.bootstrap(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;I)Ljava/lang/invoke/CallSite;
      if (site == null) {
          try {
              site = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
              site = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError linkageError) {
              site = Linkage.keep(1, null, linkageError);
          }
      }
      return (MethodHandle) site.get();
  }

  /**
   * Parameters: lookup, member name, call-site type, the body's handle, and an int that is 0 at
   * every call here.
   */
  private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorType() {
      return MethodType.methodType(void.class, new Class<?>[] {VolumeRecord$1.class});
  }

  /**
   * findSpecial returns a handle with the receiver prepended, turning ()void into
   * (VolumeRecord$1)void, the type constructorType expects and Linkage.site checks.
   */
  private static MethodHandle constructorHandle() {
      Linkage site = Linkage.cells.get(2); // android.os.storage.VolumeRecord$1.$$robo$$android_os_storage_VolumeRecord_1$__constructor__()V
      if (site == null) {
          try {
              site = Linkage.keep(2, MethodHandles.lookup().findSpecial(VolumeRecord$1.class, "$$robo$$android_os_storage_VolumeRecord_1$__constructor__", noArgsType(), VolumeRecord$1.class), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
              site = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError linkageError) {
              site = Linkage.keep(2, null, linkageError);
          }
      }
      return (MethodHandle) site.get();
  }

  private static MethodType noArgsType() {
      return MethodType.methodType(void.class, new Class<?>[] {});
  }

  /**
   * Cell 3: built once from the cell 1 bootstrap and the cell 4 handle with type
   * (VolumeRecord$1,Parcel)VolumeRecord; later calls skip straight to invoking the cached target.
   */
  private static VolumeRecord linkCreateFromParcel(VolumeRecord$1 $this, Parcel in) {
      Linkage site = Linkage.cells.get(3); // android.os.storage.VolumeRecord$1.createFromParcel(Landroid/os/Parcel;)Landroid/os/storage/VolumeRecord;
      if (site == null) {
          try {
              site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
          } catch (LinkageError linkageError) {
              site = Linkage.keep(3, null, linkageError);
          }
      }
      try {
          // The cast is needed because invokeExact must see the same return type as the site.
          return (VolumeRecord) ((CallSite) site.get()).getTarget().invokeExact($this, in);
      } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
      }
  }

  private static MethodType createFromParcelType() {
      return MethodType.methodType(VolumeRecord.class, new Class<?>[] {VolumeRecord$1.class, Parcel.class});
  }

  /**
   * Cell 4: (Parcel)VolumeRecord plus the receiver gives (VolumeRecord$1,Parcel)VolumeRecord,
   * matching createFromParcelType.
   */
  private static MethodHandle createFromParcelHandle() {
      Linkage site = Linkage.cells.get(4); // android.os.storage.VolumeRecord$1.$$robo$$android_os_storage_VolumeRecord_1$createFromParcel(Landroid/os/Parcel;)Landroid/os/storage/VolumeRecord;
      if (site == null) {
          try {
              site = Linkage.keep(4, MethodHandles.lookup().findSpecial(VolumeRecord$1.class, "$$robo$$android_os_storage_VolumeRecord_1$createFromParcel", parcelType(), VolumeRecord$1.class), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
              site = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError linkageError) {
              site = Linkage.keep(4, null, linkageError);
          }
      }
      return (MethodHandle) site.get();
  }

  private static MethodType parcelType() {
      return MethodType.methodType(VolumeRecord.class, new Class<?>[] {Parcel.class});
  }

  /**
   * Cell 5 links newArray as (VolumeRecord$1,int)VolumeRecord[] using the cell 6 handle; errors
   * from the body, such as a negative size, surface unchanged.
   */
  private static VolumeRecord[] linkNewArray(VolumeRecord$1 $this, int size) {
      Linkage site = Linkage.cells.get(5); // android.os.storage.VolumeRecord$1.newArray(I)[Landroid/os/storage/VolumeRecord;
      if (site == null) {
          try {
              site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
          } catch (LinkageError linkageError) {
              site = Linkage.keep(5, null, linkageError);
          }
      }
      try {
          return (VolumeRecord[]) ((CallSite) site.get()).getTarget().invokeExact($this, size);
      } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
      }
  }

  private static MethodType newArrayType() {
      return MethodType.methodType(VolumeRecord[].class, new Class<?>[] {VolumeRecord$1.class, int.class});
  }

  private static MethodHandle newArrayHandle() {
      Linkage site = Linkage.cells.get(6); // android.os.storage.VolumeRecord$1.$$robo$$android_os_storage_VolumeRecord_1$newArray(I)[Landroid/os/storage/VolumeRecord;
      if (site == null) {
          try {
              site = Linkage.keep(6, MethodHandles.lookup().findSpecial(VolumeRecord$1.class, "$$robo$$android_os_storage_VolumeRecord_1$newArray", sizeType(), VolumeRecord$1.class), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
              site = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError linkageError) {
              site = Linkage.keep(6, null, linkageError);
          }
      }
      return (MethodHandle) site.get();
  }

  private static MethodType sizeType() {
      return MethodType.methodType(VolumeRecord[].class, new Class<?>[] {int.class});
  }

  /**
   * Cell 7 uses bootstrapInit from cell 8 with only the name "initializing" and type
   * (VolumeRecord$1)Object, and no body handle; whatever the target returns is stored in
   * __robo_data__.
   */
  private static Object linkInitializing(VolumeRecord$1 $this) {
      Linkage site = Linkage.cells.get(7); // android.os.storage.VolumeRecord$1.initializing()Ljava/lang/Object;
      if (site == null) {
          try {
              site = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
          } catch (LinkageError linkageError) {
              site = Linkage.keep(7, null, linkageError);
          }
      }
      try {
          return (Object) ((CallSite) site.get()).getTarget().invokeExact($this);
      } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
      }
  }

  private static MethodHandle initBootstrapHandle() {
      Linkage site = Linkage.cells.get(8); // org.robolectric.internal.bytecode.InvokeDynamicSupport.bootstrapInit(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;
      if (site == null) {
          try {
              site = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
              site = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError linkageError) {
              site = Linkage.keep(8, null, linkageError);
          }
      }
      return (MethodHandle) site.get();
  }

  private static MethodType initBootstrapType() {
      return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initializingType() {
      return MethodType.methodType(Object.class, new Class<?>[] {VolumeRecord$1.class});
  }

  /**
   * Holds one link outcome per cell: the callers here store either a resolved MethodHandle or
   * CallSite, or the LinkageError from resolving it, with the other field null.
   */
  private static final class Linkage {

      final Object value;
      final LinkageError error;
      /**
       * Slots 0 to 8 match the indices used by the link methods; null means not yet attempted.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

      Linkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
      }

      /**
       * Only the first compareAndSet for slot n succeeds, and every caller returns the stored
       * entry. Example: if two threads race on cell 5, the loser discards its own site and uses
       * the winner's.
       */
      static Linkage keep(int n, Object value, LinkageError error) {
          cells.compareAndSet(n, null, new Linkage(value, error));
          return cells.get(n);
      }

      /**
       * A cached failure is thrown again on each use instead of falling back to a retry.
       */
      Object get() {
          if(error != null) {
              throw error;
          }
          return value;
      }

      /**
       * arguments[2] carries the expected type. A non-CallSite result, or a target of another
       * type, throws a RuntimeException that the catch below turns into BootstrapMethodError;
       * Errors are rethrown as they are.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
          try {
              Object result = bootstrap.invokeWithArguments(arguments);
              if (!(result instanceof CallSite)) {
                  throw new ClassCastException();
              }
              if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
              }
              return result;
          } catch (Error err) {
              throw err;
          } catch (Throwable throwable) {
              throw new BootstrapMethodError(throwable);
          }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
          try {
              if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                  throw new BootstrapMethodError();
              }
              return MethodHandles.identity((Class<?>) arguments[2])
                      .invoke(bootstrap.invokeWithArguments(arguments));
          } catch (Error err) {
              throw err;
          } catch (Throwable throwable) {
              throw new BootstrapMethodError(throwable);
          }
      }

      /**
       * Maps reflective failures to LinkageErrors and keeps a LinkageError cause unchanged.
       * Example: an IllegalAccessException with no cause becomes an IllegalAccessError caused by
       * that exception, and a type it does not list falls back to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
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
          linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
          return linkageError;
      }

      /**
       * Throws any throwable unchecked because T is inferred as an unchecked type; its declared
       * return value exists only so callers can write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
          throw (T) throwable;
      }
  }

}
