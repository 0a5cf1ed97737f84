/*
 * Implements the Parcelable.Creator for StorageVolume, but the constructor, createFromParcel and
 * newArray do not run their bodies directly: each one goes through a Robolectric call site that is
 * built on first use and cached in the nested Linkage table. On first use, a link method resolves
 * a bootstrap method in InvokeDynamicSupport and a private handle to the matching $$robo$$ body.
 * It then asks the bootstrap for a CallSite whose target type must match exactly, and stores
 * either that site or the linkage failure. Later calls read the cached entry and invoke its target
 * directly. The same table also caches the call site that supplies the per-instance data object
 * filled by $$robo$init.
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
 * Creator whose private $$robo$$ methods hold the plain bodies: one reads a StorageVolume from a
 * Parcel, another allocates a typed array. It meets ShadowedObject through $$robo$getData, which
 * returns the per-instance data.
 */
@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class StorageVolume$1 implements Parcelable.Creator<StorageVolume>, ShadowedObject {
  /**
   * Holds whatever the "initializing" call site returned for this instance; transient keeps it out
   * of Java serialization, and it is written only while it is still null.
   */
  public transient Object __robo_data__;
  /**
   * Fills the data field at most once; if linkInitializing returns null, the field stays null and
   * a later call tries again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }

  }

  /**
   * Returns the object set by $$robo$init, or null if that call produced nothing.
   */
  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  private void __constructor__() {
      $$robo$$android_os_storage_StorageVolume_1$__constructor__();
  }

  /**
   * Empty body passed as the handle for the constructor call site; the creator has no fields of
   * its own to set.
   */
  private void $$robo$$android_os_storage_StorageVolume_1$__constructor__() {
  }

  /**
   * Sets the data field first, so it is already in place when the constructor call site runs.
   */
  StorageVolume$1() {
      $$robo$init();
      linkConstructor(this);
  }

  /**
   * Links cell 0 on the first construction, passing the bootstrap this class's lookup, the name
   * "__constructor__", the type (StorageVolume$1)void, the handle to the empty body, and 0. Any
   * LinkageError is stored in cell 0 and thrown again on each later construction, including a
   * BootstrapMethodError from Linkage.site or a failure cached in cell 1 or 2.
   */
  private static void linkConstructor(StorageVolume$1 $this) {
      Linkage site = Linkage.cells.get(0); // android.os.storage.StorageVolume$1.__constructor__()V
      if (site == null) {
          try {
              site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
          } catch (LinkageError linkageError) {
              site = Linkage.keep(0, null, linkageError);
          }
      }
      // invokeExact needs the exact type (StorageVolume$1)void, which Linkage.site has already
      // checked against the target; anything the target throws, checked or not, leaves through
      // pass unchanged.
      try {
          ((CallSite) site.get()).getTarget().invokeExact($this);
      } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
      }
  }

  /**
   * Builds the volume from the parcel, passing null as the second constructor argument; this is
   * the handle the createFromParcel call site is bootstrapped with.
   */
  private final StorageVolume $$robo$$android_os_storage_StorageVolume_1$createFromParcel(Parcel in) {
      return new StorageVolume(in, null);
  }

  /**
   * Public entry point of the creator; its body runs only through the call site cached in cell 3.
   */
  @Override
  public StorageVolume createFromParcel(Parcel in) {
      return linkCreateFromParcel(this, in);
  }

  /**
   * A size of 0 gives an empty array; a negative size throws NegativeArraySizeException.
   */
  private final StorageVolume[] $$robo$$android_os_storage_StorageVolume_1$newArray(int size) {
      return new StorageVolume[size];
  }

  @Override
  public StorageVolume[] newArray(int size) {
      return linkNewArray(this, size);
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once and caches it in cell 1, which the call sites in
   * cells 0, 3 and 5 share. A missing or inaccessible method is turned into a LinkageError by
   * failure and cached, so every later link attempt fails the same way.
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
   * Bootstrap signature: lookup, member name, call-site type, the handle of the body, and an int,
   * for which every caller here passes 0.
   */
  private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorType() {
      return MethodType.methodType(void.class, new Class<?>[] {StorageVolume$1.class});
  }

  /**
   * findSpecial with this class as caller reaches the private body without virtual dispatch. The
   * handle takes the receiver as an added first parameter, so noArgsType ()void becomes
   * (StorageVolume$1)void, matching constructorType.
   */
  private static MethodHandle constructorHandle() {
      Linkage site = Linkage.cells.get(2); // android.os.storage.StorageVolume$1.$$robo$$android_os_storage_StorageVolume_1$__constructor__()V
      if (site == null) {
          try {
              site = Linkage.keep(2, MethodHandles.lookup().findSpecial(StorageVolume$1.class, "$$robo$$android_os_storage_StorageVolume_1$__constructor__", noArgsType(), StorageVolume$1.class), null);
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
   * Follows the linkConstructor pattern for cell 3: on first use it builds a site of type
   * (StorageVolume$1,Parcel)StorageVolume from the cell 1 bootstrap and the cell 4 handle. After
   * that, each call only reads the cell and invokes the target.
   */
  private static StorageVolume linkCreateFromParcel(StorageVolume$1 $this, Parcel in) {
      Linkage site = Linkage.cells.get(3); // android.os.storage.StorageVolume$1.createFromParcel(Landroid/os/Parcel;)Landroid/os/storage/StorageVolume;
      if (site == null) {
          try {
              site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
          } catch (LinkageError linkageError) {
              site = Linkage.keep(3, null, linkageError);
          }
      }
      try {
          // The cast is required because invokeExact's result type must match the site type
          // exactly.
          return (StorageVolume) ((CallSite) site.get()).getTarget().invokeExact($this, in);
      } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
      }
  }

  private static MethodType createFromParcelType() {
      return MethodType.methodType(StorageVolume.class, new Class<?>[] {StorageVolume$1.class, Parcel.class});
  }

  /**
   * Cell 4: parcelType (Parcel)StorageVolume plus the receiver gives
   * (StorageVolume$1,Parcel)StorageVolume, the type Linkage.site checks the returned target
   * against.
   */
  private static MethodHandle createFromParcelHandle() {
      Linkage site = Linkage.cells.get(4); // android.os.storage.StorageVolume$1.$$robo$$android_os_storage_StorageVolume_1$createFromParcel(Landroid/os/Parcel;)Landroid/os/storage/StorageVolume;
      if (site == null) {
          try {
              site = Linkage.keep(4, MethodHandles.lookup().findSpecial(StorageVolume$1.class, "$$robo$$android_os_storage_StorageVolume_1$createFromParcel", parcelType(), StorageVolume$1.class), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
              site = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError linkageError) {
              site = Linkage.keep(4, null, linkageError);
          }
      }
      return (MethodHandle) site.get();
  }

  private static MethodType parcelType() {
      return MethodType.methodType(StorageVolume.class, new Class<?>[] {Parcel.class});
  }

  /**
   * Cell 5 holds the newArray site, typed (StorageVolume$1,int)StorageVolume[] and bootstrapped
   * with the cell 6 handle; a negative size throws from the body and passes out through pass.
   */
  private static StorageVolume[] linkNewArray(StorageVolume$1 $this, int size) {
      Linkage site = Linkage.cells.get(5); // android.os.storage.StorageVolume$1.newArray(I)[Landroid/os/storage/StorageVolume;
      if (site == null) {
          try {
              site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
          } catch (LinkageError linkageError) {
              site = Linkage.keep(5, null, linkageError);
          }
      }
      try {
          return (StorageVolume[]) ((CallSite) site.get()).getTarget().invokeExact($this, size);
      } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
      }
  }

  private static MethodType newArrayType() {
      return MethodType.methodType(StorageVolume[].class, new Class<?>[] {StorageVolume$1.class, int.class});
  }

  private static MethodHandle newArrayHandle() {
      Linkage site = Linkage.cells.get(6); // android.os.storage.StorageVolume$1.$$robo$$android_os_storage_StorageVolume_1$newArray(I)[Landroid/os/storage/StorageVolume;
      if (site == null) {
          try {
              site = Linkage.keep(6, MethodHandles.lookup().findSpecial(StorageVolume$1.class, "$$robo$$android_os_storage_StorageVolume_1$newArray", sizeType(), StorageVolume$1.class), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
              site = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError linkageError) {
              site = Linkage.keep(6, null, linkageError);
          }
      }
      return (MethodHandle) site.get();
  }

  private static MethodType sizeType() {
      return MethodType.methodType(StorageVolume[].class, new Class<?>[] {int.class});
  }

  /**
   * Builds cell 7 from the three-argument bootstrapInit cached in cell 8, passing only the name
   * "initializing" and the type (StorageVolume$1)Object, with no body handle; the target's result
   * becomes __robo_data__.
   */
  private static Object linkInitializing(StorageVolume$1 $this) {
      Linkage site = Linkage.cells.get(7); // android.os.storage.StorageVolume$1.initializing()Ljava/lang/Object;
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
      return MethodType.methodType(Object.class, new Class<?>[] {StorageVolume$1.class});
  }

  /**
   * One cached linking outcome per cell. The callers here set either a resolved value (a
   * MethodHandle or CallSite) or the LinkageError raised while resolving it, with the other left
   * null.
   */
  private static final class Linkage {

      final Object value;
      final LinkageError error;
      /**
       * Nine slots, indexed 0 to 8 as noted beside each cells.get call; a slot stays null until
       * its first link attempt.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

      Linkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
      }

      /**
       * compareAndSet lets only the first writer fill slot n, and a thread that loses the race
       * gets back the winner's entry. Example: two threads link cell 3 at once and both build
       * sites, but only one is stored and both then use it.
       */
      static Linkage keep(int n, Object value, LinkageError error) {
          cells.compareAndSet(n, null, new Linkage(value, error));
          return cells.get(n);
      }

      /**
       * Throws the cached error instead of returning null, so a failed link fails every later call
       * the same way.
       */
      Object get() {
          if(error != null) {
              throw error;
          }
          return value;
      }

      /**
       * Runs the bootstrap with the given arguments, where arguments[2] is the expected call-site
       * type. A result that is not a CallSite raises ClassCastException, and a target of a
       * different type raises WrongMethodTypeException. The catch below wraps both in
       * BootstrapMethodError, while Errors pass through unchanged.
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
       * Turns a reflective lookup failure into the matching LinkageError, and a LinkageError cause
       * is returned as is. Otherwise IllegalAccessException gives IllegalAccessError,
       * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
       * NoSuchFieldError, and anything else gives IncompatibleClassChangeError. Example: a
       * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
       * exception.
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
       * Rethrows any throwable without the compiler requiring a declaration, since T is inferred
       * as an unchecked type at each call; the return type lets callers write throw pass(...),
       * although pass never returns.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
          throw (T) throwable;
      }
  }

}
