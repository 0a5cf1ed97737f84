/*
 * Supplies the account service. createService fetches the binder registered as "account", turns it
 * into an IAccountManager and builds an AccountManager for the given ContextImpl. Neither the
 * constructor nor createService runs its body directly. Each goes through a CallSite made by an
 * InvokeDynamicSupport bootstrap method, which receives a handle to a private method that holds
 * the real body. The nested Linkage class links these sites and handles on first use and keeps
 * them in a static seven-cell array that every instance shares. The constructor runs the init site
 * before the constructor site, so __robo_data__ is filled first.
 */
package android.app;

import android.accounts.AccountManager;
import android.accounts.IAccountManager;
import android.os.IBinder;
import android.os.ServiceManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(value = "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$3
  extends SystemServiceRegistry.CachedServiceFetcher<AccountManager>
  implements ShadowedObject
{
  /**
   * Holds the value returned by the init call site. $$robo$init fills it only while it is still
   * null, and $$robo$getData hands it back.
   */
  public transient Object __robo_data__;
  
  /**
   * Private body of the constructor. constructorHandle looks this method up and passes it to the
   * bootstrap method together with the constructor call site.
   */
  private void $$robo$$android_app_SystemServiceRegistry_3$__constructor__()
  {
  }
  
  private void __constructor__()
  {
    $$robo$$android_app_SystemServiceRegistry_3$__constructor__();
  }
  /**
   * Real body of createService. It is reached through the cell-3 call site, using the handle that
   * createServiceHandle finds.
   */
  private final AccountManager $$robo$$android_app_SystemServiceRegistry_3$createService(ContextImpl context) {
    
    // Looks up the binder registered as "account". The Stub then converts it into the
    // IAccountManager that the new AccountManager uses alongside the context.
    IBinder b = ServiceManager.getService("account");
    IAccountManager service = IAccountManager.Stub.asInterface(b);
    return new AccountManager(context, service);
  }
  
  SystemServiceRegistry$3() {
    // Init runs before the constructor site, so __robo_data__ is already set when the constructor
    // target runs.
    $$robo$init();
    invokeConstructor(this);
  }
  
  @Override
  public AccountManager createService(ContextImpl context)
  { 
    // Dispatches through the linked call site rather than calling the private body, so whatever
    // target the bootstrap method returned handles the call.
    return invokeCreateService(this, context);
  }
  
  @Override
  protected void $$robo$init() {
    // The null check stops a repeated call from replacing data that already exists. invokeInit
    // links the init site on its first use.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }
  
  @Override
  public Object $$robo$getData() { return __robo_data__; }
  
  private static void invokeConstructor(SystemServiceRegistry$3 fetcher)
  {
    // Cell 0 holds the constructor call site, and an empty cell means it is not linked yet. Two
    // threads may both link it, but keep returns whichever Linkage was stored first.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap receives five values that match bootstrapType: the lookup, the name, the
        // expected type (SystemServiceRegistry$3)void, the private constructor handle and the int
        // 0.
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        // A failed link is cached, so every later construction rethrows the same error from get()
        // without retrying. Errors rethrown from bootstrapHandle or constructorHandle end up here
        // as well.
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact requires the call's static type to equal the target type exactly. site has
    // already checked that the target is (SystemServiceRegistry$3)void, and this one-argument call
    // with no result matches it.
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(fetcher);
    }
    catch (Throwable thrown) {
      // pass rethrows checked throwables from the target without a throws clause, so this throw
      // statement itself is never reached.
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapHandle()
  { 
    // Cell 1 caches the static InvokeDynamicSupport.bootstrap handle, which the constructor and
    // createService sites both use.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // failure turns a reflective failure into the matching LinkageError, so callers only ever
        // have to catch LinkageError.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE }); }
  
  private static MethodType constructorType() {
    return MethodType.methodType(Void.TYPE, new Class[] { SystemServiceRegistry$3.class });
  }
  
  /**
   * findSpecial, with this class as the caller, binds the private method without virtual dispatch
   * and prepends the receiver. So ()void becomes (SystemServiceRegistry$3)void, which equals
   * constructorType.
   */
  private static MethodHandle constructorHandle() { 
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(SystemServiceRegistry$3.class,
                "$$robo$$android_app_SystemServiceRegistry_3$__constructor__", noArgsVoidType(),
                SystemServiceRegistry$3.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  private static MethodType noArgsVoidType() {
    return MethodType.methodType(Void.TYPE, new Class[0]);
  }
  
  private static AccountManager invokeCreateService(SystemServiceRegistry$3 fetcher, ContextImpl context)
  {
    // Cell 3 holds the createService call site, which is linked on the first createService call.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", invokeCreateServiceType(), createServiceHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      // The AccountManager cast gives invokeExact the type (SystemServiceRegistry$3,
      // ContextImpl)AccountManager, matching invokeCreateServiceType. Without the cast the call
      // would be typed as returning Object and fail with WrongMethodTypeException.
      return (AccountManager) ((CallSite) linked.get()).getTarget().invokeExact(fetcher, context);
    }
    catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType invokeCreateServiceType() {
    return MethodType.methodType(AccountManager.class, new Class[] { SystemServiceRegistry$3.class, ContextImpl.class });
  }
  
  private static MethodHandle createServiceHandle() { 
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // With the receiver prepended, (ContextImpl)AccountManager becomes
        // (SystemServiceRegistry$3, ContextImpl)AccountManager, the type that site checks for the
        // createService call site.
        linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(SystemServiceRegistry$3.class,
                "$$robo$$android_app_SystemServiceRegistry_3$createService", createServiceType(),
                SystemServiceRegistry$3.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  private static MethodType createServiceType() {
    return MethodType.methodType(AccountManager.class, new Class[] { ContextImpl.class });
  }
  
  private static Object invokeInit(SystemServiceRegistry$3 fetcher) {
    // Cell 5 uses bootstrapInit, which takes only the lookup, the name "initializing" and
    // initType.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // The Object cast keeps the call type at (SystemServiceRegistry$3)Object, as initType
      // requires.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(fetcher);
    }
    catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapInitHandle() {
    // Cell 6 caches the bootstrapInit handle, which is used only by the init site.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class[] { SystemServiceRegistry$3.class });
  }
  
  // Lazily linked call sites and method handles, one cell per link; a failed link keeps its error.
  private static final class Linkage {
    /**
     * Cells 0 to 6 hold, in order: the constructor site, the bootstrap handle, the constructor
     * handle, the createService site, its handle, the init site and the init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;
    
    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet only fills an empty cell, so the first result stored wins and a racing
      // caller gets that result back instead of its own.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    /**
     * Throws the stored error instead of returning null, so a failed link fails the same way every
     * time.
     */
    Object get() { if (error != null) {
        throw error;
      }
      return value;
    }
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * Runs the bootstrap, then requires it to return a CallSite whose target type equals
     * arguments[2], the expected MethodType. For example, the init site passes initType in that
     * position.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
        {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException thrown) {
      // A cause that is already a LinkageError is returned as it is. Otherwise, for example, a
      // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
      // exception. Exception types that match no branch fall back to IncompatibleClassChangeError.
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // Records the deepest known reason as the cause: the wrapped cause when there is one,
      // otherwise the exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
