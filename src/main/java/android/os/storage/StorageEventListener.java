/*
 * Routes the constructor and every storage event callback of this listener through call sites that
 * are linked lazily on first use, instead of running each body directly. Each public method passes
 * its receiver and arguments to a static link method. On the first call, that method asks
 * InvokeDynamicSupport.bootstrap for a CallSite, giving it the method name, the expected type, a
 * special handle to the matching private empty body and 0, and caches the result in a shared
 * Linkage slot; later calls reuse the slot. Construction fills __robo_data__ through a separate
 * initializing site before linking the constructor site, and failed links are cached so each later
 * call rethrows the same error.
 */
package android.os.storage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Instances carry one data object in __robo_data__, which is filled during construction before the
 * constructor's call site or any callback is invoked.
 */
public class StorageEventListener implements ShadowedObject{
/**
 * Holds whatever the initializing call site returned for this instance; $$robo$init sets it and
 * $$robo$getData returns it. Being transient, it is skipped by Java serialization.
 */
public transient Object __robo_data__;

/**
 * Empty body that constructorHandle binds to and hands to the bootstrap as the direct target for
 * the constructor site.
 */
private void $$robo$$android_os_storage_StorageEventListener$__constructor__() { }

/**
 * These empty bodies are found by exact name through findSpecial, so renaming one makes the
 * matching handle lookup fail with NoSuchMethodError the first time the public callback runs.
 */
private final void $$robo$$android_os_storage_StorageEventListener$onUsbMassStorageConnectionChanged(boolean connected) { }

private final void $$robo$$android_os_storage_StorageEventListener$onStorageStateChanged(String path, String oldState, String newState) { }

private final void $$robo$$android_os_storage_StorageEventListener$onVolumeStateChanged(android.os.storage.VolumeInfo vol, int oldState, int newState) { }

private final void $$robo$$android_os_storage_StorageEventListener$onVolumeRecordChanged(android.os.storage.VolumeRecord rec) { }

private final void $$robo$$android_os_storage_StorageEventListener$onVolumeForgotten(String fsUuid) { }

private final void $$robo$$android_os_storage_StorageEventListener$onDiskScanned(android.os.storage.DiskInfo disk, int volumeCount) { }

private final void $$robo$$android_os_storage_StorageEventListener$onDiskDestroyed(android.os.storage.DiskInfo disk) { }

    private void __constructor__() {
      
    $$robo$$android_os_storage_StorageEventListener$__constructor__();
  }

          /**
           * Initialization must come first, so that __robo_data__ is already set by the time the
           * constructor site's target receives this instance.
           */
          public StorageEventListener() { $$robo$init(); linkConstructor(this);
   }
  
                    /**
                     * Each public callback forwards its arguments unchanged to a static link
                     * method and returns nothing. Any throwable from the site's target reaches the
                     * caller unwrapped, even a checked one, because Linkage.pass rethrows it as
                     * is.
                     */
                    public void onUsbMassStorageConnectionChanged(boolean connected) {
                    linkOnUsbMassStorageConnectionChanged(this, connected);}
            
                    public void onStorageStateChanged(String path, String oldState, String newState) {
                    linkOnStorageStateChanged(this, path, oldState, newState);}
            
                    public void onVolumeStateChanged(VolumeInfo vol, int oldState, int newState) {
                    linkOnVolumeStateChanged(this, vol, oldState, newState);}
            
                    public void onVolumeRecordChanged(VolumeRecord rec) {
                    linkOnVolumeRecordChanged(this, rec);}
            
                    public void onVolumeForgotten(String fsUuid) {
                    linkOnVolumeForgotten(this, fsUuid);}
            
                    public void onDiskScanned(DiskInfo disk, int volumeCount) {
                    linkOnDiskScanned(this, disk, volumeCount);}
            
                    public void onDiskDestroyed(DiskInfo disk) {
                    linkOnDiskDestroyed(this, disk);}
            
  /**
   * The null check keeps repeated calls from re-running the initializing site. If that site
   * returns null, however, the next call will invoke it again.
   */
  protected void $$robo$init() {
    if(__robo_data__ == null){
      __robo_data__ = linkInitializing(this);
    }
  }
    /**
     * Returns null if called before $$robo$init has stored a value.
     */
    public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Uses slot 0 of the shared cells. A null slot means not yet linked, so it builds the site and
   * stores either the site or the LinkageError raised while building it. Only LinkageError is
   * caught, because Linkage.site wraps every other non-Error throwable in BootstrapMethodError,
   * and the handle getters rethrow their own cached LinkageError.
   */
  private static void linkConstructor(StorageEventListener ownerObject) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // The arguments reach the bootstrap in this order: lookup, "__constructor__",
        // (StorageEventListener)void, the direct handle, 0. Linkage.site checks the linked target
        // against the third of these.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
    }
    // Linkage.get throws the cached error if linking failed. Otherwise invokeExact requires the
    // exact type (StorageEventListener)void, which matches because ownerObject is statically a
    // StorageEventListener and no result is used.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(ownerObject);
    } catch (Throwable rethrown) {
      // pass never returns normally. The surrounding throw only satisfies the compiler's flow
      // check.
      throw Linkage.pass(rethrown);
    }
  }

  /**
   * Slot 1 caches the bootstrap handle that all seven event sites and the constructor site share,
   * so the findStatic lookup runs at most once when no threads race.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // A ReflectiveOperationException from the lookup is converted by Linkage.failure into the
        // matching LinkageError before being cached, so callers only ever see errors.
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Five parameters line up with the five arguments every event link method passes to
   * Linkage.site: lookup, name, site type, direct handle and the int 0.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameterTypes = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      MethodHandle.class,
      int.class
    };
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType constructorType() {
    Class<?>[] parameterTypes = {StorageEventListener.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Slot 2 caches the special handle to the private constructor body.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial adds the receiver as a leading parameter, so the ()void from noArgsVoidType
        // becomes (StorageEventListener)void. That is exactly constructorType, the type the call
        // site is checked against.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(StorageEventListener.class, "$$robo$$android_os_storage_StorageEventListener$__constructor__", noArgsVoidType(), StorageEventListener.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgsVoidType() {
    Class<?>[] parameterTypes = {};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Slot 3 holds the call site and slot 4 its direct handle. Each later event uses the same
   * site-and-handle pair of slots in the same way.
   */
  private static void linkOnUsbMassStorageConnectionChanged(StorageEventListener ownerObject, boolean connected) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onUsbMassStorageConnectionChanged", usbMassStorageSiteType(), usbMassStorageHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    // The boolean is passed as a primitive, matching the (StorageEventListener,boolean)void type
    // exactly, as invokeExact demands.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(ownerObject, connected);
    } catch (Throwable rethrown) {
      throw Linkage.pass(rethrown);
    }
  }

  /**
   * Must equal booleanVoidType with StorageEventListener prepended, since that is the type the
   * special handle gets.
   */
  private static MethodType usbMassStorageSiteType() {
    Class<?>[] parameterTypes = {StorageEventListener.class, boolean.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Resolution and caching work the same way as constructorHandle, using slot 4.
   */
  private static MethodHandle usbMassStorageHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(StorageEventListener.class, "$$robo$$android_os_storage_StorageEventListener$onUsbMassStorageConnectionChanged", booleanVoidType(), StorageEventListener.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Describes the private body without its receiver. findSpecial adds the receiver.
   */
  private static MethodType booleanVoidType() {
    Class<?>[] parameterTypes = {boolean.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Slots 5 and 6 serve the three-string state change callback.
   */
  private static void linkOnStorageStateChanged(StorageEventListener ownerObject, String path, String oldState, String newState) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onStorageStateChanged", storageStateSiteType(), storageStateHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(ownerObject, path, oldState, newState);
    } catch (Throwable rethrown) {
      throw Linkage.pass(rethrown);
    }
  }

  /**
   * The receiver plus path, old state and new state, all passed as String.
   */
  private static MethodType storageStateSiteType() {
    Class<?>[] parameterTypes = {StorageEventListener.class, String.class, String.class, String.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Binds to the private onStorageStateChanged body through stringsVoidType.
   */
  private static MethodHandle storageStateHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(StorageEventListener.class, "$$robo$$android_os_storage_StorageEventListener$onStorageStateChanged", stringsVoidType(), StorageEventListener.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Three String parameters, matching the private body's path, oldState and newState.
   */
  private static MethodType stringsVoidType() {
    Class<?>[] parameterTypes = {String.class, String.class, String.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Slots 7 and 8 serve the volume state callback, whose two states are plain ints.
   */
  private static void linkOnVolumeStateChanged(StorageEventListener ownerObject, VolumeInfo vol, int oldState, int newState) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onVolumeStateChanged", volumeStateSiteType(), volumeStateHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(7, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(ownerObject, vol, oldState, newState);
    } catch (Throwable rethrown) {
      throw Linkage.pass(rethrown);
    }
  }

  /**
   * The receiver, VolumeInfo, int, int. Passing boxed Integers instead would fail invokeExact.
   */
  private static MethodType volumeStateSiteType() {
    Class<?>[] parameterTypes = {StorageEventListener.class, VolumeInfo.class, int.class, int.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Binds through volumeStateType, using slot 8.
   */
  private static MethodHandle volumeStateHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(StorageEventListener.class, "$$robo$$android_os_storage_StorageEventListener$onVolumeStateChanged", volumeStateType(), StorageEventListener.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * VolumeInfo followed by the old and new int states.
   */
  private static MethodType volumeStateType() {
    Class<?>[] parameterTypes = {VolumeInfo.class, int.class, int.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Slots 9 and 10 serve the volume record callback.
   */
  private static void linkOnVolumeRecordChanged(StorageEventListener ownerObject, VolumeRecord rec) {
    Linkage linkage = Linkage.cells.get(9);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onVolumeRecordChanged", volumeRecordSiteType(), volumeRecordHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(9, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(ownerObject, rec);
    } catch (Throwable rethrown) {
      throw Linkage.pass(rethrown);
    }
  }

  /**
   * The receiver followed by the single VolumeRecord argument.
   */
  private static MethodType volumeRecordSiteType() {
    Class<?>[] parameterTypes = {StorageEventListener.class, VolumeRecord.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Resolved once into slot 10 and reused afterwards.
   */
  private static MethodHandle volumeRecordHandle() {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(10, MethodHandles.lookup().findSpecial(StorageEventListener.class, "$$robo$$android_os_storage_StorageEventListener$onVolumeRecordChanged", volumeRecordType(), StorageEventListener.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(10, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * One VolumeRecord parameter and a void return.
   */
  private static MethodType volumeRecordType() {
    Class<?>[] parameterTypes = {VolumeRecord.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Slots 11 and 12 serve the forgotten-volume callback, which takes one String.
   */
  private static void linkOnVolumeForgotten(StorageEventListener ownerObject, String fsUuid) {
    Linkage linkage = Linkage.cells.get(11);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onVolumeForgotten", volumeForgottenSiteType(), volumeForgottenHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(11, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(ownerObject, fsUuid);
    } catch (Throwable rethrown) {
      throw Linkage.pass(rethrown);
    }
  }

  /**
   * The receiver plus the single String fsUuid.
   */
  private static MethodType volumeForgottenSiteType() {
    Class<?>[] parameterTypes = {StorageEventListener.class, String.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Binds through stringType, the one-String void type.
   */
  private static MethodHandle volumeForgottenHandle() {
    Linkage linkage = Linkage.cells.get(12);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(12, MethodHandles.lookup().findSpecial(StorageEventListener.class, "$$robo$$android_os_storage_StorageEventListener$onVolumeForgotten", stringType(), StorageEventListener.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(12, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(12, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Despite the name, this is a void-returning method type that takes one String.
   */
  private static MethodType stringType() {
    Class<?>[] parameterTypes = {String.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Slots 13 and 14 serve the disk scanned callback.
   */
  private static void linkOnDiskScanned(StorageEventListener ownerObject, DiskInfo disk, int volumeCount) {
    Linkage linkage = Linkage.cells.get(13);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDiskScanned", diskScannedSiteType(), diskScannedHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(13, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(ownerObject, disk, volumeCount);
    } catch (Throwable rethrown) {
      throw Linkage.pass(rethrown);
    }
  }

  /**
   * The receiver, DiskInfo and the int volumeCount.
   */
  private static MethodType diskScannedSiteType() {
    Class<?>[] parameterTypes = {StorageEventListener.class, DiskInfo.class, int.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Resolved once into slot 14.
   */
  private static MethodHandle diskScannedHandle() {
    Linkage linkage = Linkage.cells.get(14);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(14, MethodHandles.lookup().findSpecial(StorageEventListener.class, "$$robo$$android_os_storage_StorageEventListener$onDiskScanned", diskScannedType(), StorageEventListener.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(14, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(14, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * DiskInfo followed by the int volume count.
   */
  private static MethodType diskScannedType() {
    Class<?>[] parameterTypes = {DiskInfo.class, int.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Slots 15 and 16 serve the disk destroyed callback, the last pair of event slots.
   */
  private static void linkOnDiskDestroyed(StorageEventListener ownerObject, DiskInfo disk) {
    Linkage linkage = Linkage.cells.get(15);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDiskDestroyed", diskDestroyedSiteType(), diskDestroyedHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(15, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(ownerObject, disk);
    } catch (Throwable rethrown) {
      throw Linkage.pass(rethrown);
    }
  }

  /**
   * The receiver plus one DiskInfo.
   */
  private static MethodType diskDestroyedSiteType() {
    Class<?>[] parameterTypes = {StorageEventListener.class, DiskInfo.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Resolved once into slot 16.
   */
  private static MethodHandle diskDestroyedHandle() {
    Linkage linkage = Linkage.cells.get(16);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(16, MethodHandles.lookup().findSpecial(StorageEventListener.class, "$$robo$$android_os_storage_StorageEventListener$onDiskDestroyed", diskDestroyedType(), StorageEventListener.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(16, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(16, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * One DiskInfo parameter and a void return.
   */
  private static MethodType diskDestroyedType() {
    Class<?>[] parameterTypes = {DiskInfo.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Slot 17 caches the initializing site. It uses bootstrapInit with only lookup, name and type,
   * and no direct handle, and its target returns the Object that $$robo$init stores.
   */
  private static Object linkInitializing(StorageEventListener ownerObject) {
    Linkage linkage = Linkage.cells.get(17);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(17, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(17, null, error);
      }
    }
    try {
      // The (Object) cast is needed because invokeExact also matches the return type. Without the
      // cast, the call site's type would not be (StorageEventListener)Object and would throw
      // WrongMethodTypeException.
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(ownerObject);
    } catch (Throwable rethrown) {
      throw Linkage.pass(rethrown);
    }
  }

  /**
   * Slot 18 caches the bootstrapInit handle, resolved the same way as bootstrapHandle.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(18);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(18, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(18, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(18, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Three parameters, matching the three arguments that linkInitializing passes to Linkage.site.
   */
  private static MethodType bootstrapInitType() {
    Class<?>[] parameterTypes = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class
    };
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  /**
   * Returns Object, because the site's result becomes this instance's __robo_data__.
   */
  private static MethodType initializingType() {
    Class<?>[] parameterTypes = {StorageEventListener.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /**
   * Holds either a linked value or the LinkageError that linking raised. Caching the error lets a
   * failed link fail the same way on every later call without retrying.
   */
  private static final class Linkage {
    /**
     * Nineteen slots, indices 0 to 18, one for each site or handle above: 0 and 2 for the
     * constructor, 1 for the shared bootstrap, 3 to 16 in pairs for the seven events, and 17 and
     * 18 for initialization.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(19);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Two threads may both build a Linkage for the same index. compareAndSet keeps only the first
     * one stored, and reading the slot back makes the losing thread use the winner's value, so its
     * own work is discarded.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      Linkage created = new Linkage(value, error);
      cells.compareAndSet(index, null, created);
      return cells.get(index);
    }

    /**
     * Throws the cached error on every call when linking failed; otherwise returns the stored site
     * or handle.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is always the site type, because every caller passes lookup, name and type
     * first. A result that is not a CallSite fails with ClassCastException, and a target whose
     * type differs fails with WrongMethodTypeException, which is then wrapped.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object linked = bootstrap.invokeWithArguments(arguments);
        if (!(linked instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) linked).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return linked;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned
     * directly; otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
     * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
     * becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      // The cause is set to the exception's own cause when it has one, and to the exception itself
      // otherwise, so the reflective failure stays visible in the stack trace.
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    /**
     * The cast to T is unchecked and erased, so any throwable, checked or not, is thrown as is
     * without being wrapped. The declared RuntimeException return lets callers write throw
     * pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
      throw (T) exception;
    }
  }
}
