/*
 * Wraps delivery of one scan result in a Runnable: the constructor stores the wrapper and the
 * ScanResult, and run() ends in
 * this$1.mScanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, val$scanResult). The
 * constructors and run() each go through a static helper that bootstraps a CallSite from
 * InvokeDynamicSupport on first use, stores it in Linkage.cells and calls its target with
 * invokeExact. Private $$robo$$ methods carry the bodies and are passed to the bootstrap as
 * handles. Because the seven cells are static, linking happens once per class, and a failed link
 * is stored and rethrown on each later call.
 */
package android.bluetooth.le;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BluetoothLeScanner$BleScanCallbackWrapper$1
  implements Runnable, ShadowedObject
{
  /**
   * The result forwarded to onScanResult; it is null after the no-argument constructor.
   */
  ScanResult val$scanResult;
  /**
   * Supplies mScanCallback, which is read when run executes rather than captured here, so the
   * callback current at that moment is the one called.
   */
  BluetoothLeScanner.BleScanCallbackWrapper this$1;
  
  /**
   * Empty target of the "__constructor__" site, since both fields are already assigned when the
   * site is invoked.
   */
  private void $$robo$$android_bluetooth_le_BluetoothLeScanner_BleScanCallbackWrapper_1$__constructor__(BluetoothLeScanner.BleScanCallbackWrapper wrapper, ScanResult result) {}
  
  /**
   * Always reports the match as CALLBACK_TYPE_ALL_MATCHES; throws NullPointerException if this$1
   * is null, as after the no-argument constructor.
   */
  private final void $$robo$$android_bluetooth_le_BluetoothLeScanner_BleScanCallbackWrapper_1$run() { this.this$1.mScanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, this.val$scanResult); }
  
  private void __constructor__(BluetoothLeScanner.BleScanCallbackWrapper wrapper, ScanResult result) { $$robo$$android_bluetooth_le_BluetoothLeScanner_BleScanCallbackWrapper_1$__constructor__(wrapper, result); }
  
  /**
   * Assigns the fields, then fills __robo_data__, then invokes the constructor site, so the linked
   * target receives an object whose state is already complete.
   */
  BluetoothLeScanner$BleScanCallbackWrapper$1(BluetoothLeScanner.BleScanCallbackWrapper wrapper, ScanResult result) {
    this.this$1 = wrapper;
    this.val$scanResult = result;
    this.$$robo$init();
    constructorSite(this, wrapper, result);
  }
  
  /**
   * Every call goes through runSite; cell 3 is linked on the first call only.
   */
  @Override
  public void run() { runSite(this); }
  
  /**
   * Leaves this$1 and val$scanResult null; only the instance data is set up.
   */
  public BluetoothLeScanner$BleScanCallbackWrapper$1() { $$robo$init(); }
  
  /**
   * Per-instance value returned by the init site; transient excludes it from default
   * serialization.
   */
  public transient Object __robo_data__;
  
  /**
   * The null check keeps repeated calls from rerunning the init site.
   */
  protected void $$robo$init() { if (this.__robo_data__ == null) this.__robo_data__ = initSite(this); }
  
  /**
   * Null until $$robo$init has stored a value.
   */
  public Object $$robo$getData() { return this.__robo_data__; }
  
  /**
   * Bootstraps cell 0 with the name "__constructor__", constructorType and the empty body's
   * handle, then invokes the target with the object and both constructor arguments.
   */
  private static void constructorSite(BluetoothLeScanner$BleScanCallbackWrapper$1 self, BluetoothLeScanner.BleScanCallbackWrapper wrapper, ScanResult result) { Linkage linked = Linkage.cells.get(0); if (linked == null) try {
        // Unsynchronized: racing threads may each call the bootstrap, yet keep stores only the
        // first result and both continue with the stored one.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        
      } catch (LinkageError exception) {
        // Stored so that each later construction rethrows this error instead of bootstrapping
        // again.
        linked = Linkage.keep(0, null, exception);
      } 
    // The exact type (BluetoothLeScanner$BleScanCallbackWrapper$1, BleScanCallbackWrapper,
    // ScanResult)void is required; site has verified that the target matches constructorType.
    try { ((CallSite)linked.get()).getTarget().invokeExact(self, wrapper, result);
      return; } catch (Throwable thrown)
    {
      // The throw only serves Java's flow analysis; pass raises the throwable itself.
      throw Linkage.pass(thrown); } }
  
  /**
   * Looks up InvokeDynamicSupport.bootstrap once for cell 1. Reflective failures are converted by
   * failure and cached, so get rethrows the same error every time.
   */
  private static MethodHandle bootstrapHandle() { Linkage linked = Linkage.cells.get(1); if (linked == null) try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); return (MethodHandle)linked.get();
      } catch (ReflectiveOperationException reflectiveError) {
        linked = Linkage.keep(1, null, Linkage.failure(reflectiveError)); return (MethodHandle)linked.get();
      } catch (LinkageError exception) {
        linked = Linkage.keep(1, null, exception);
      } 
    return (MethodHandle)linked.get(); }
  
  /**
   * The order mirrors what site receives: lookup, name, site type, body handle and an int 0.
   */
  private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE }); }
  
  private static MethodType constructorType() { return MethodType.methodType(Void.TYPE, new Class[] { BluetoothLeScanner$BleScanCallbackWrapper$1.class, BluetoothLeScanner.BleScanCallbackWrapper.class, ScanResult.class }); }
  
  /**
   * Cell 2: findSpecial binds the private constructor body, and prepending the receiver to
   * constructorImplType gives exactly constructorType.
   */
  private static MethodHandle constructorHandle() { Linkage linked = Linkage.cells.get(2); if (linked == null) try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(BluetoothLeScanner$BleScanCallbackWrapper$1.class, "$$robo$$android_bluetooth_le_BluetoothLeScanner_BleScanCallbackWrapper_1$__constructor__", constructorImplType(), BluetoothLeScanner$BleScanCallbackWrapper$1.class), null);
        
        return (MethodHandle)linked.get();
      } catch (ReflectiveOperationException reflectiveError) {
        linked = Linkage.keep(2, null, Linkage.failure(reflectiveError));
        
        return (MethodHandle)linked.get();
      } catch (LinkageError exception) {
        linked = Linkage.keep(2, null, exception);
      } 
    return (MethodHandle)linked.get(); }
  
  private static MethodType constructorImplType() { return MethodType.methodType(Void.TYPE, new Class[] { BluetoothLeScanner.BleScanCallbackWrapper.class, ScanResult.class }); }
  
  /**
   * Mirrors constructorSite on cell 3, with the name "run", runSiteType and runHandle.
   */
  private static void runSite(BluetoothLeScanner$BleScanCallbackWrapper$1 self) { Linkage linked = Linkage.cells.get(3); if (linked == null) try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
        
      } catch (LinkageError exception) {
        linked = Linkage.keep(3, null, exception);
      } 
    try { ((CallSite)linked.get()).getTarget().invokeExact(self);
      return; } catch (Throwable thrown)
    {
      throw Linkage.pass(thrown); } }
  
  private static MethodType runSiteType() { return MethodType.methodType(Void.TYPE, new Class[] { BluetoothLeScanner$BleScanCallbackWrapper$1.class }); }
  
  /**
   * Cell 4 keeps the run body's handle or the error from resolving it.
   */
  private static MethodHandle runHandle() { Linkage linked = Linkage.cells.get(4); if (linked == null) try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(BluetoothLeScanner$BleScanCallbackWrapper$1.class, "$$robo$$android_bluetooth_le_BluetoothLeScanner_BleScanCallbackWrapper_1$run", runImplType(), BluetoothLeScanner$BleScanCallbackWrapper$1.class), null);
        
        return (MethodHandle)linked.get();
      } catch (ReflectiveOperationException reflectiveError) {
        linked = Linkage.keep(4, null, Linkage.failure(reflectiveError));
        
        return (MethodHandle)linked.get();
      } catch (LinkageError exception) {
        linked = Linkage.keep(4, null, exception);
      } 
    return (MethodHandle)linked.get(); }
  
  private static MethodType runImplType() { return MethodType.methodType(Void.TYPE, new Class[0]); }
  
  /**
   * Cell 5 uses bootstrapInit with just the lookup, "initializing" and initSiteType. No body
   * handle is passed, and the target's Object result is returned to $$robo$init.
   */
  private static Object initSite(BluetoothLeScanner$BleScanCallbackWrapper$1 self) { Linkage linked = Linkage.cells.get(5); if (linked == null) try {
        linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
        
      } catch (LinkageError exception) {
        linked = Linkage.keep(5, null, exception);
      } 
    try { return ((CallSite)linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown)
    {
      throw Linkage.pass(thrown); } }
  
  /**
   * Cell 6 is resolved and cached like bootstrapHandle, but for the three-parameter bootstrapInit.
   */
  private static MethodHandle bootstrapInitHandle() { Linkage linked = Linkage.cells.get(6); if (linked == null) try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); return (MethodHandle)linked.get();
      } catch (ReflectiveOperationException reflectiveError) {
        linked = Linkage.keep(6, null, Linkage.failure(reflectiveError)); return (MethodHandle)linked.get();
      } catch (LinkageError exception) {
        linked = Linkage.keep(6, null, exception);
      } 
    return (MethodHandle)linked.get(); }
  
  private static MethodType bootstrapInitType() { return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }
  
  private static MethodType initSiteType() { return MethodType.methodType(Object.class, new Class[] { BluetoothLeScanner$BleScanCallbackWrapper$1.class }); }
  
  // Caches each resolved call site or method handle, or the linkage error it failed with.
  private static final class Linkage { static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
    /**
     * Every keep call shown passes exactly one of value and error as non-null; get returns value
     * only when error is null.
     */
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) { this.value = value;
      this.error = error;
    }
    
    /**
     * compareAndSet from null means the first Linkage written wins; the method returns the cell's
     * current content, which may come from another thread.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return (Linkage)cells.get(cell);
    }
    
    /**
     * A stored error is thrown again here on every use of a failed cell.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    /**
     * Expects arguments[2] to be the site's MethodType and checks that the bootstrap returned a
     * CallSite whose target has exactly that type. A ClassCastException or
     * WrongMethodTypeException raised here is not an Error, so it is wrapped in
     * BootstrapMethodError, while Errors from the bootstrap pass through unchanged. Example:
     * runSite passes (BluetoothLeScanner$BleScanCallbackWrapper$1)void, and any other target type
     * is rejected.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        
        return made;
      } catch (Error exception) {
        throw exception;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    /**
     * Rejects a bootstrap with fewer than two parameters or a first parameter other than Lookup,
     * then converts its result with an identity handle for the class at arguments[2]; non-Error
     * throwables become BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
        {
          throw new BootstrapMethodError();
        }
        
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error exception) {
        throw exception;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    /**
     * Returns the cause directly when it is already a LinkageError. Otherwise
     * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
     * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError and any other kind to
     * IncompatibleClassChangeError, each keeping the message. The cause is set to the original
     * cause or, if there is none, the exception itself. Example: a ClassNotFoundException with no
     * cause becomes an IncompatibleClassChangeError caused by it.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      
      Object error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      
      ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      
      return (LinkageError)error;
    }
    
    // Rethrows any throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // The cast to T is erased and checks nothing at run time, so the original throwable leaves
      // as it is.
      throw (T) thrown;
    }
  }
}
