/*
 * Wraps a scan-failure report in a Runnable: the constructor stores the callback and error code,
 * and run() ends in val$callback.onScanFailed(val$errorCode). The constructors and run() each
 * reach a static helper that, on first use, obtains a CallSite from an InvokeDynamicSupport
 * bootstrap method, caches it in Linkage.cells and invokes its target with invokeExact. The
 * private $$robo$$ methods hold the bodies, and their handles are handed to the bootstrap, so what
 * executes is the target of the returned CallSite. The cells are static, so all instances share
 * one linkage, and a linkage failure is cached and rethrown on every later call.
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

public class BluetoothLeScanner$1 implements Runnable, ShadowedObject {
  /**
   * Receives onScanFailed when run() reaches the linked body; the no-argument constructor leaves
   * it null.
   */
  ScanCallback val$callback;
  /**
   * Passed unchanged as the only argument of onScanFailed.
   */
  int val$errorCode;
  BluetoothLeScanner this$0;
  
  /**
   * Implementation behind the "__constructor__" call site; its body is empty because the
   * constructor assigns the three fields itself before invoking that site.
   */
  private void $$robo$$android_bluetooth_le_BluetoothLeScanner_1$__constructor__(BluetoothLeScanner scanner, ScanCallback callback, int errorCode) {}
  
  /**
   * Implementation behind the "run" call site; because findSpecial binds it, the receiver becomes
   * the single parameter that runSiteType declares.
   */
  private final void $$robo$$android_bluetooth_le_BluetoothLeScanner_1$run() { this.val$callback.onScanFailed(this.val$errorCode); }
  
  private void __constructor__(BluetoothLeScanner scanner, ScanCallback callback, int errorCode) { $$robo$$android_bluetooth_le_BluetoothLeScanner_1$__constructor__(scanner, callback, errorCode); }
  
  /**
   * Order matters: the fields are set first, then $$robo$init fills __robo_data__, and only then
   * does constructorSite hand the fully populated object to the linked target.
   */
  BluetoothLeScanner$1(BluetoothLeScanner scanner, ScanCallback callback, int errorCode) {
    this.this$0 = scanner;
    this.val$callback = callback;
    this.val$errorCode = errorCode;
    this.$$robo$init();
    constructorSite(this, scanner, callback, errorCode); }
  
  @Override
  public void run() { runSite(this); }
  
  /**
   * Only initializes __robo_data__; the callback stays null and the error code stays 0.
   */
  public BluetoothLeScanner$1() { $$robo$init(); }
  
  /**
   * Holds what the init call site returns for this instance; transient, so default Java
   * serialization skips it.
   */
  public transient Object __robo_data__;
  
  protected void $$robo$init() {
    // Makes the method idempotent: a second call keeps the first value and does not invoke the
    // init site again.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initSite(this);
    }
  }
  
  public Object $$robo$getData() { return this.__robo_data__; }
  
  /**
   * Links cell 0 on the first call with the name "__constructor__", constructorType and the handle
   * of the empty body, then invokes the target with the new object and the constructor arguments.
   */
  private static void constructorSite(BluetoothLeScanner$1 self, BluetoothLeScanner scanner, ScanCallback callback, int errorCode)
  {
    // The cell is read without a lock, so two racing threads may both bootstrap, but keep's
    // compareAndSet stores only the first result and both continue with it.
    Linkage linked = Linkage.cells.get(0); if (linked == null) {
      try { linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);

      } catch (LinkageError exception) {
        // Caching the error means later constructions rethrow it without calling the bootstrap
        // again.
        linked = Linkage.keep(0, null, exception);
      } }
    // invokeExact demands the type (BluetoothLeScanner$1, BluetoothLeScanner, ScanCallback,
    // int)void; site has already checked that the target has exactly constructorType.
    try { ((CallSite)linked.get()).getTarget().invokeExact(self, scanner, callback, errorCode);
      return; } catch (Throwable thrown)
    {
      // The throw keyword only satisfies Java's flow analysis; pass throws before it can return
      // anything.
      throw Linkage.pass(thrown); } }
  
  /**
   * Resolves the static InvokeDynamicSupport.bootstrap once into cell 1. A
   * ReflectiveOperationException is turned into a LinkageError by failure and stored, so every
   * later call rethrows that same error from get.
   */
  private static MethodHandle bootstrapHandle() { Linkage linked = Linkage.cells.get(1); if (linked == null) {
      try { linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); return (MethodHandle)linked.get(); } catch (ReflectiveOperationException reflectiveError) { linked = Linkage.keep(1, null, Linkage.failure(reflectiveError)); return (MethodHandle)linked.get(); }
      
      catch (LinkageError exception) {
          linked = Linkage.keep(1, null, exception); } }
    return (MethodHandle)linked.get(); }
  
  /**
   * Parameters follow the order in which site passes them: lookup, site name, site type,
   * implementation handle and the trailing int 0.
   */
  private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE }); }
  
  private static MethodType constructorType() { return MethodType.methodType(Void.TYPE, new Class[] { BluetoothLeScanner$1.class, BluetoothLeScanner.class, ScanCallback.class, Integer.TYPE }); }
  
  /**
   * findSpecial with this class as the caller binds the private body directly; the handle's type
   * is the receiver followed by constructorImplType's parameters, which equals constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2); if (linked == null) {
      try { linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(BluetoothLeScanner$1.class, "$$robo$$android_bluetooth_le_BluetoothLeScanner_1$__constructor__", constructorImplType(), BluetoothLeScanner$1.class), null);
        
        return (MethodHandle)linked.get(); } catch (ReflectiveOperationException reflectiveError) { linked = Linkage.keep(2, null, Linkage.failure(reflectiveError));
        
        return (MethodHandle)linked.get(); } catch (LinkageError exception) {
        linked = Linkage.keep(2, null, exception); } }
    return (MethodHandle)linked.get(); }
  
  private static MethodType constructorImplType() {
    return MethodType.methodType(Void.TYPE, new Class[] { BluetoothLeScanner.class, ScanCallback.class, Integer.TYPE });
  }
  
  /**
   * Same scheme as constructorSite, on cell 3, with the name "run" and the handle from runHandle.
   */
  private static void runSite(BluetoothLeScanner$1 self) {
    Linkage linked = Linkage.cells.get(3); if (linked == null) {
      try { linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);

      } catch (LinkageError exception) {
        linked = Linkage.keep(3, null, exception);
      } }
    try { ((CallSite)linked.get()).getTarget().invokeExact(self);
      return; } catch (Throwable thrown)
    {
      throw Linkage.pass(thrown); } }
  
  private static MethodType runSiteType() { return MethodType.methodType(Void.TYPE, new Class[] { BluetoothLeScanner$1.class }); }
  
  private static MethodHandle runHandle() {
    Linkage linked = Linkage.cells.get(4); if (linked == null) {
      try { linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(BluetoothLeScanner$1.class, "$$robo$$android_bluetooth_le_BluetoothLeScanner_1$run", runImplType(), BluetoothLeScanner$1.class), null);
        
        return (MethodHandle)linked.get(); } catch (ReflectiveOperationException reflectiveError) { linked = Linkage.keep(4, null, Linkage.failure(reflectiveError));
        
        return (MethodHandle)linked.get(); } catch (LinkageError exception) {
        linked = Linkage.keep(4, null, exception); } }
    return (MethodHandle)linked.get(); }
  
  private static MethodType runImplType() { return MethodType.methodType(Void.TYPE, new Class[0]); }
  
  /**
   * Uses a different bootstrap, bootstrapInit, given only the lookup, the name "initializing" and
   * initSiteType, with no implementation handle; the target's Object result becomes __robo_data__.
   */
  private static Object initSite(BluetoothLeScanner$1 self) { Linkage linked = Linkage.cells.get(5); if (linked == null) {
      try { linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);

      } catch (LinkageError exception) {
        linked = Linkage.keep(5, null, exception);
      } }
    try { return ((CallSite)linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown)
    {
      throw Linkage.pass(thrown); } }
  
  private static MethodHandle bootstrapInitHandle() { Linkage linked = Linkage.cells.get(6); if (linked == null) {
      try { linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); return (MethodHandle)linked.get(); } catch (ReflectiveOperationException reflectiveError) { linked = Linkage.keep(6, null, Linkage.failure(reflectiveError)); return (MethodHandle)linked.get(); }
      
      catch (LinkageError exception) {
          linked = Linkage.keep(6, null, exception); } }
    return (MethodHandle)linked.get(); }
  
  private static MethodType bootstrapInitType() { return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }
  
  private static MethodType initSiteType() { return MethodType.methodType(Object.class, new Class[] { BluetoothLeScanner$1.class }); }
  
  // Caches each resolved call site or method handle, or the linkage error it failed with.
  private static final class Linkage {
    /**
     * Indices are 0 constructor site, 1 bootstrap, 2 constructor body, 3 run site, 4 run body, 5
     * init site and 6 bootstrapInit. A cell only changes from null to set and is never cleared.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
    
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * The first writer wins. The return value is whatever Linkage the cell now holds, possibly
     * another thread's, so callers must use it instead of their own arguments.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return (Linkage)cells.get(cell);
    }
    
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    /**
     * arguments[2] is the expected MethodType because callers pass lookup, name and type first. A
     * non-CallSite result raises ClassCastException, and a target of another type raises
     * WrongMethodTypeException; neither is an Error, so both leave as BootstrapMethodError.
     * Example: a site typed (Object)void returned for runSite fails the equals check.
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
     * Requires a bootstrap with at least two parameters whose first is Lookup, then invokes it and
     * passes the result through an identity handle for the class at arguments[2].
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
     * Keeps an existing LinkageError cause. Otherwise it picks an error matching the exception
     * kind, or IncompatibleClassChangeError for any other kind, copying the message. Example:
     * findSpecial failing with a NoSuchMethodException that has no cause yields a
     * NoSuchMethodError whose cause is that exception.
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
      throw (T) thrown;
    }
  }
}
