/*
 * Routes each restore callback and the constructor through method-handle call sites that are built
 * on first use and cached for the class's lifetime. A public method calls its static invoke
 * helper. The helper links a CallSite through InvokeDynamicSupport.bootstrap, handing it a handle
 * to the matching private $$robo$$ body, and stores the site in a shared 13-slot Linkage.cells
 * array under a fixed index. It then calls the site's target exactly. Linking failures are cached
 * per slot as well, so a slot that failed keeps throwing the same error instead of retrying.
 */
package android.app.backup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Callback that reports the progress of restore operations. */
public abstract class RestoreObserver implements ShadowedObject {
    public RestoreObserver() {
      // Runs before invokeConstructor so that __robo_data__ is already set when the constructor
      // call site is linked and invoked.
      $$robo$init();
      invokeConstructor(this);
    }
  
    /**
     * Nothing shown calls this; its name matches the "__constructor__" name given to the
     * constructor site at index 0.
     */
    private void __constructor__() {
      $$robo$$android_app_backup_RestoreObserver$__constructor__();
    }
  
    private void $$robo$$android_app_backup_RestoreObserver$__constructor__() {
    }
  
    /** Reports the restore sets that are available. */
    public void restoreSetsAvailable(android.app.backup.RestoreSet[] result) {
      // The callback itself does nothing here; what runs is whatever target the bootstrapped site
      // at slot 3 returns.
      invokeRestoreSetsAvailable(this, result);
    }
  
    private final void $$robo$$android_app_backup_RestoreObserver$restoreSetsAvailable(android.app.backup.RestoreSet[] result) {
    }
  
    /** Reports that a restore of the given number of packages is starting. */
    public void restoreStarting(int numPackages) {
      invokeRestoreStarting(this, numPackages);
    }
  
    private final void $$robo$$android_app_backup_RestoreObserver$restoreStarting(int numPackages) {
    }
  
    /** Update on restore progress. */
    public void onUpdate(int nowBeingRestored, java.lang.String currentPackage) {
      invokeOnUpdate(this, nowBeingRestored, currentPackage);
    }
  
    private final void $$robo$$android_app_backup_RestoreObserver$onUpdate(int nowBeingRestored, java.lang.String currentPackage) {
    }
  
    /** Indicate that the restore operation has finished with the given error code. */
    public void restoreFinished(int error) {
      invokeRestoreFinished(this, error);
    }
  
    private final void $$robo$$android_app_backup_RestoreObserver$restoreFinished(int error) {
    }
  
    // Each call is routed through a lazily bootstrapped call site cached in Linkage.cells.
    private static void invokeConstructor(android.app.backup.RestoreObserver instance) {
        // Slot 0 holds the constructor's CallSite; null means no thread has linked it yet.
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
          try {
            MethodType type = MethodType.methodType(void.class, RestoreObserver.class);
            // bootstrapHandle() and constructorHandle() may throw a cached LinkageError, which the
            // catch below stores in slot 0 as well. The call site then fails the same way on every
            // later call.
            cell = Linkage.keep(0, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", type, constructorHandle(), 0), null);
          } catch (LinkageError error) {
            // BootstrapMethodError is a LinkageError, so a failed bootstrapSite lands here too.
            cell = Linkage.keep(0, null, error);
          }
        }
        // If the slot holds an error, get() throws that same error object, and invoke is never
        // reached.
        MethodHandle invoker = ((CallSite) cell.get()).getTarget();
        try {
          // invokeExact needs the argument and return types to match the target type exactly, here
          // (RestoreObserver)void. bootstrapSite checks this when linking, so a mismatch fails
          // early rather than here.
          invoker.invokeExact(instance);
          return;
        } catch (Throwable throwable) {
          // Rethrows whatever the target threw unchanged, checked exceptions included. The throw
          // keyword only satisfies the compiler, because pass never returns.
          throw Linkage.pass(throwable);
        }
    }
  
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
          try {
            // The lookup must match InvokeDynamicSupport.bootstrap's signature exactly: lookup,
            // name, type, the body handle and an int. Otherwise findStatic fails with
            // NoSuchMethodException.
            MethodType type = MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
            MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type);
            cell = Linkage.keep(1, handle, null);
          } catch (ReflectiveOperationException e) {
            // A missing or inaccessible bootstrap method is turned into a LinkageError and cached
            // in slot 1, so every call site that needs it fails with that error.
            cell = Linkage.keep(1, null, Linkage.failure(e));
          } catch (LinkageError error) {
            cell = Linkage.keep(1, null, error);
          }
        }
        return (MethodHandle) cell.get();
    }
  
    private static MethodHandle constructorHandle() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
          try {
            // findSpecial with RestoreObserver as the special caller binds the private body
            // without virtual dispatch. The receiver becomes the first parameter, giving the type
            // (RestoreObserver)void that slot 0 requests.
            MethodHandle handle = MethodHandles.lookup().findSpecial(android.app.backup.RestoreObserver.class, "$$robo$$android_app_backup_RestoreObserver$__constructor__",  MethodType.methodType(void.class), android.app.backup.RestoreObserver.class);
            cell = Linkage.keep(2, handle, null);
          } catch (ReflectiveOperationException e) {
            cell = Linkage.keep(2, null, Linkage.failure(e));
          } catch (LinkageError error) {
            cell = Linkage.keep(2, null, error);
          }
        }
        return (MethodHandle) cell.get();
    }
  
    private static void invokeRestoreSetsAvailable(android.app.backup.RestoreObserver instance, android.app.backup.RestoreSet[] result) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
          try {
            MethodType type = MethodType.methodType(void.class, RestoreObserver.class, RestoreSet[].class);
            // The arguments become bootstrap(lookup, "restoreSetsAvailable", type, handle, 0).
            // bootstrapSite reads index 2, which is the type, to check the returned target.
            cell = Linkage.keep(3, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "restoreSetsAvailable", type, restoreSetsAvailableHandle(), 0), null);
          } catch (LinkageError error) {
            cell = Linkage.keep(3, null, error);
          }
        }
        MethodHandle invoker = ((CallSite) cell.get()).getTarget();
        try {
          invoker.invokeExact(instance, result);
          return;
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
    }
  
    private static MethodHandle restoreSetsAvailableHandle() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
          try {
            // The handle's type is (RestoreObserver, RestoreSet[])void, which is the same as the
            // site type built in invokeRestoreSetsAvailable.
            MethodHandle handle = MethodHandles.lookup().findSpecial(android.app.backup.RestoreObserver.class, "$$robo$$android_app_backup_RestoreObserver$restoreSetsAvailable",  MethodType.methodType(void.class, RestoreSet[].class), android.app.backup.RestoreObserver.class);
            cell = Linkage.keep(4, handle, null);
          } catch (ReflectiveOperationException e) {
            cell = Linkage.keep(4, null, Linkage.failure(e));
          } catch (LinkageError error) {
            cell = Linkage.keep(4, null, error);
          }
        }
        return (MethodHandle) cell.get();
    }
  
    private static void invokeRestoreStarting(android.app.backup.RestoreObserver instance, int numPackages) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
          try {
            MethodType type = MethodType.methodType(void.class, RestoreObserver.class, int.class);
            cell = Linkage.keep(5, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "restoreStarting", type, restoreStartingHandle(), 0), null);
          } catch (LinkageError error) {
            cell = Linkage.keep(5, null, error);
          }
        }
        MethodHandle invoker = ((CallSite) cell.get()).getTarget();
        try {
          invoker.invokeExact(instance, numPackages);
          return;
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
    }
  
    private static MethodHandle restoreStartingHandle() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
          try {
            MethodHandle handle = MethodHandles.lookup().findSpecial(android.app.backup.RestoreObserver.class, "$$robo$$android_app_backup_RestoreObserver$restoreStarting",  MethodType.methodType(void.class, int.class), android.app.backup.RestoreObserver.class);
            cell = Linkage.keep(6, handle, null);
          } catch (ReflectiveOperationException e) {
            cell = Linkage.keep(6, null, Linkage.failure(e));
          } catch (LinkageError error) {
            cell = Linkage.keep(6, null, error);
          }
        }
        return (MethodHandle) cell.get();
    }
  
    private static void invokeOnUpdate(android.app.backup.RestoreObserver instance, int nowBeingRestored, java.lang.String currentPackage) {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
          try {
            // Here the site type is (RestoreObserver, int, String)void, and invokeExact below must
            // pass exactly an int and a String.
            MethodType type = MethodType.methodType(void.class, RestoreObserver.class, int.class, String.class);
            cell = Linkage.keep(7, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "onUpdate", type, onUpdateHandle(), 0), null);
          } catch (LinkageError error) {
            cell = Linkage.keep(7, null, error);
          }
        }
        MethodHandle invoker = ((CallSite) cell.get()).getTarget();
        try {
          invoker.invokeExact(instance, nowBeingRestored, currentPackage);
          return;
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
    }
  
    private static MethodHandle onUpdateHandle() {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
          try {
            MethodHandle handle = MethodHandles.lookup().findSpecial(android.app.backup.RestoreObserver.class, "$$robo$$android_app_backup_RestoreObserver$onUpdate",  MethodType.methodType(void.class, int.class, String.class), android.app.backup.RestoreObserver.class);
            cell = Linkage.keep(8, handle, null);
          } catch (ReflectiveOperationException e) {
            cell = Linkage.keep(8, null, Linkage.failure(e));
          } catch (LinkageError error) {
            cell = Linkage.keep(8, null, error);
          }
        }
        return (MethodHandle) cell.get();
    }
  
    private static void invokeRestoreFinished(android.app.backup.RestoreObserver instance, int error) {
        Linkage cell = Linkage.cells.get(9);
        if (cell == null) {
          try {
            MethodType type = MethodType.methodType(void.class, RestoreObserver.class, int.class);
            // Same pattern as the other callbacks, using slot 9 for the site and slot 10 for the
            // body handle.
            cell = Linkage.keep(9, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "restoreFinished", type, restoreFinishedHandle(), 0), null);
          } catch (LinkageError linkageError) {
            cell = Linkage.keep(9, null, linkageError);
          }
        }
        MethodHandle invoker = ((CallSite) cell.get()).getTarget();
        try {
          invoker.invokeExact(instance, error);
          return;
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
    }
  
    private static MethodHandle restoreFinishedHandle() {
        Linkage cell = Linkage.cells.get(10);
        if (cell == null) {
          try {
            MethodHandle handle = MethodHandles.lookup().findSpecial(android.app.backup.RestoreObserver.class, "$$robo$$android_app_backup_RestoreObserver$restoreFinished",  MethodType.methodType(void.class, int.class), android.app.backup.RestoreObserver.class);
            cell = Linkage.keep(10, handle, null);
          } catch (ReflectiveOperationException e) {
            cell = Linkage.keep(10, null, Linkage.failure(e));
          } catch (LinkageError error) {
            cell = Linkage.keep(10, null, error);
          }
        }
        return (MethodHandle) cell.get();
    }
  
    private static java.lang.Object invokeInitializing(android.app.backup.RestoreObserver instance) {
        Linkage cell = Linkage.cells.get(11);
        if (cell == null) {
          try {
            MethodType type = MethodType.methodType(Object.class, RestoreObserver.class);
            // Unlike the callback sites, this bootstrap gets only the lookup, the name
            // "initializing" and the type, with no body handle and no int.
            cell = Linkage.keep(11, Linkage.bootstrapSite(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", type), null);
          } catch (LinkageError error) {
            cell = Linkage.keep(11, null, error);
          }
        }
        MethodHandle invoker = ((CallSite) cell.get()).getTarget();
        try {
          // The cast to Object is required so that the call-site return type matches
          // (RestoreObserver)Object for invokeExact.
          return (java.lang.Object) invoker.invokeExact(instance);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
    }
  
    private static MethodHandle bootstrapInitHandle() {
        Linkage cell = Linkage.cells.get(12);
        if (cell == null) {
          try {
            // This must match InvokeDynamicSupport.bootstrapInit's three-parameter signature. Slot
            // 12 caches the handle or the error from looking it up.
            MethodType type = MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
            MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type);
            cell = Linkage.keep(12, handle, null);
          } catch (ReflectiveOperationException e) {
            cell = Linkage.keep(12, null, Linkage.failure(e));
          } catch (LinkageError error) {
            cell = Linkage.keep(12, null, error);
          }
        }
        return (MethodHandle) cell.get();
    }
  
    /**
     * Per-instance data returned by the initializing site. Being transient, it is left out of Java
     * serialization.
     */
    public transient java.lang.Object __robo_data__;
  
    protected void $$robo$init() {
      // The null check makes repeated calls keep the first value. If the site returns null, the
      // next call asks it again.
      if (__robo_data__ == null) {
          __robo_data__ = invokeInitializing(this);
      }
    }
  
    public java.lang.Object $$robo$getData() {
      return __robo_data__;
    }
  
    /** Holds a linked value or the error from linking it, one per call-site index. */
    private static final class Linkage {
      /**
       * Thirteen slots, one per fixed index from 0 to 12. Each slot is written once through keep
       * and is never cleared.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(13);
  
      final LinkageError error;
      final Object value;
  
      Linkage(Object value, LinkageError error) {
       this.value = value; this.error = error;
      }
    
      /**
       * Returns the linked CallSite or MethodHandle, or throws the stored error. A failed slot
       * therefore throws the same error instance on every access.
       */
      Object get() {
       if (error != null) {
        throw error;
       }
       return value;
      }
  
      // The first stored result wins; later callers get that same cell.
      static Linkage keep(int index, Object value, LinkageError error) {
       // If two threads link the same slot at once, both build a result, but compareAndSet lets
       // only the first one in. Reading the slot back makes the losing thread use the winner's
       // cell.
       cells.compareAndSet(index, null, new Linkage(value, error));
       return cells.get(index);
      }
    
      static Object bootstrapSite(MethodHandle bootstrap, Object... arguments) {
       try {
        // The arguments are spread into the bootstrap handle's parameters, so five values fill
        // bootstrap's five parameters and three fill bootstrapInit's three.
        Object site = bootstrap.invokeWithArguments(arguments);
        // A non-CallSite result throws ClassCastException. That is not an Error, so the catch
        // below wraps it in BootstrapMethodError.
        if (!(site instanceof CallSite)) {
         throw new ClassCastException();
        }
        // arguments[2] is always the MethodType the caller asked for. For example, if a site for
        // (RestoreObserver, int)void came back with a target of (RestoreObserver)void, this throws
        // WrongMethodTypeException, which is then wrapped.
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
         throw new WrongMethodTypeException();
        }
        return site;
       } catch (Error e) {
        throw e;
       } catch (Throwable e) {
        throw new BootstrapMethodError(e);
       }
      }
    
      static Object constant(MethodHandle bootstrap, Object... arguments) {
       try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
         throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
       } catch (Error e) {
        throw e;
       } catch (Throwable e) {
        throw new BootstrapMethodError(e);
       }
      }
    
      static LinkageError failure(ReflectiveOperationException e) {
       // A LinkageError already carried as the cause is returned as-is rather than wrapped again.
       if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
       }
       // This is the default when no more specific type matches below; each following check
       // replaces it with a closer Error subtype.
       LinkageError error = new IncompatibleClassChangeError(e.getMessage());
       if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
       }
       if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
       }
       if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
       }
       // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
       // cause is that exception. If the exception has a cause, the cause is kept instead.
       error.initCause(e.getCause() == null ? e : e.getCause());
       return error;
      }
      
      // Rethrows any throwable without declaring it.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
       // T is inferred as RuntimeException at the call sites, so the compiler needs no throws
       // clause. The unchecked cast does nothing at runtime, so the original throwable, checked
       // ones included, is thrown unchanged.
       throw (T) t;
      }
    }
}
