/*
 * Supplies the sensor service. createService builds a SystemSensorManager from the context's outer
 * context and the looper of the main thread's handler. Construction and createService both
 * dispatch through CallSites that InvokeDynamicSupport bootstrap methods produce, and each is
 * handed a private method containing the real body. A nested Linkage class links each site or
 * handle once, caches the result or the failure in one of seven static cells, and reuses it on
 * later calls. The init site runs ahead of the constructor site, so the per-instance __robo_data__
 * exists before construction continues.
 */
package android.app;

import android.hardware.SensorManager;
import android.hardware.SystemSensorManager;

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
public class SystemServiceRegistry$30
  extends SystemServiceRegistry.CachedServiceFetcher<SensorManager>
  implements ShadowedObject
{
  /**
   * Set from the init call site while it is still null, then returned unchanged by $$robo$getData.
   */
  public transient Object __robo_data__;
  
  /**
   * Empty private body that constructorHandle binds to, then supplies to the bootstrap method for
   * the constructor site.
   */
  private void $$robo$$android_app_SystemServiceRegistry_30$__constructor__()
  {
  }
  
  private void __constructor__()
  {
    $$robo$$android_app_SystemServiceRegistry_30$__constructor__();
  }
  /**
   * Real body of createService, reached through the cell-3 call site.
   */
  private final SensorManager $$robo$$android_app_SystemServiceRegistry_30$createService(ContextImpl context) {
    
    // Reads context.mMainThread and its handler, so a ContextImpl whose main thread is null throws
    // NullPointerException here.
    return new SystemSensorManager(context.getOuterContext(), 
            context.mMainThread.getHandler().getLooper());
  }
  
  SystemServiceRegistry$30() {
    // The data field is set before the constructor site is invoked, and this order is kept for
    // every instance.
    $$robo$init();
    invokeConstructor(this);
  }
  
  @Override
  public SensorManager createService(ContextImpl context)
  { 
    // Routes through the call site so the target returned by the bootstrap method decides what
    // runs.
    return invokeCreateService(this, context);
  }
  
  @Override
  protected void $$robo$init() {
    // Only an empty field triggers the init site, so data that already exists is kept.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }
  
  @Override
  public Object $$robo$getData() { return __robo_data__; }
  
  private static void invokeConstructor(SystemServiceRegistry$30 fetcher)
  {
    // Cell 0 caches the constructor site. When it is empty, this call links it, and keep settles
    // any race in favour of the first Linkage stored.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The five arguments line up with bootstrapType: lookup, name, the type
        // (SystemServiceRegistry$30)void, the constructor handle and the int 0.
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        // Caches the failure, so later constructions rethrow it instead of linking again. This
        // also covers BootstrapMethodError from site and errors rethrown by the two helper
        // handles.
        linked = Linkage.keep(0, null, error);
      }
    }
    // The no-result, one-argument call has the exact type (SystemServiceRegistry$30)void that site
    // verified, which invokeExact requires.
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(fetcher);
    }
    catch (Throwable thrown) {
      // Rethrows whatever the target threw, checked or not, without declaring it. The throw
      // keyword only satisfies the compiler.
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapHandle()
  { 
    // Cell 1 caches the shared bootstrap handle used by the constructor and createService sites.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A missing or inaccessible bootstrap method is stored as the LinkageError that failure
        // derives.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    // Rethrows a cached error, which the caller then records in its own cell too.
    return (MethodHandle) linked.get();
  }
  
  private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE }); }
  
  private static MethodType constructorType() {
    return MethodType.methodType(Void.TYPE, new Class[] { SystemServiceRegistry$30.class });
  }
  
  /**
   * Because of findSpecial, the handle type gains the receiver: ()void becomes
   * (SystemServiceRegistry$30)void, equal to constructorType. Direct binding also reaches the
   * private method.
   */
  private static MethodHandle constructorHandle() { 
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(SystemServiceRegistry$30.class,
                "$$robo$$android_app_SystemServiceRegistry_30$__constructor__", noArgsVoidType(),
                SystemServiceRegistry$30.class), null);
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
  
  private static SensorManager invokeCreateService(SystemServiceRegistry$30 fetcher, ContextImpl context)
  {
    // Cell 3 caches the createService site, linked on the first createService call.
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
      // Casting to SensorManager fixes the call type as (SystemServiceRegistry$30,
      // ContextImpl)SensorManager, which matches invokeCreateServiceType. Without it invokeExact
      // would see an Object result and throw WrongMethodTypeException.
      return (SensorManager) ((CallSite) linked.get()).getTarget().invokeExact(fetcher, context);
    }
    catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType invokeCreateServiceType() {
    return MethodType.methodType(SensorManager.class, new Class[] { SystemServiceRegistry$30.class, ContextImpl.class });
  }
  
  private static MethodHandle createServiceHandle() { 
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // (ContextImpl)SensorManager becomes (SystemServiceRegistry$30, ContextImpl)SensorManager
        // once the receiver is prepended.
        linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(SystemServiceRegistry$30.class,
                "$$robo$$android_app_SystemServiceRegistry_30$createService", createServiceType(),
                SystemServiceRegistry$30.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  private static MethodType createServiceType() {
    return MethodType.methodType(SensorManager.class, new Class[] { ContextImpl.class });
  }
  
  private static Object invokeInit(SystemServiceRegistry$30 fetcher) {
    // Cell 5 holds the init site, bootstrapped by bootstrapInit using only lookup, name and type.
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
      // The Object cast keeps the call at (SystemServiceRegistry$30)Object, matching initType.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(fetcher);
    }
    catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapInitHandle() {
    // Cell 6 caches the bootstrapInit handle.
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
    return MethodType.methodType(Object.class, new Class[] { SystemServiceRegistry$30.class });
  }
  
  // Lazily linked call sites and method handles, one cell per link; a failed link keeps its error.
  private static final class Linkage {
    /**
     * There is one cell per link, indexed 0 to 6, so seven cells cover the seven links used above.
     * Each class keeps its own array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;
    
    static Linkage keep(int cell, Object value, LinkageError error) {
      // Stores the result only if the cell is still empty, then rereads it, so every caller gets
      // the same Linkage.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    /**
     * A stored error always wins over the value, so a failed link is reported again instead of
     * returning null.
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
     * Requires a CallSite whose target type equals arguments[2]. Any other result raises
     * ClassCastException or WrongMethodTypeException, which become BootstrapMethodError.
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
      // Returns a LinkageError cause directly. Otherwise it maps IllegalAccessException,
      // NoSuchMethodException and NoSuchFieldException to the matching error, and anything else to
      // IncompatibleClassChangeError.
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
      // Links the new error to the wrapped cause if there is one, otherwise to the exception
      // itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
