/*
 * Supplies the UsbManager for a cached service fetcher, wrapping the binder registered under "usb"
 * and passing it to the manager together with ctx. Neither the constructor nor createService runs
 * its body directly: each calls a static helper that links a call site through
 * InvokeDynamicSupport on first use and then invokes its target. Construction fills __robo_data__
 * through the "initializing" site before the empty constructor body runs, and createService
 * reaches the body through the "createService" site. All sites, handles and linkage failures live
 * in a seven-slot table shared by every instance, so each is built at most once.
 */
package android.app;

import android.hardware.usb.IUsbManager;
import android.hardware.usb.UsbManager;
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

/**
 * Cached fetcher that creates the {@link UsbManager} service.
 */
@DoNotMock(value = "This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$38  extends SystemServiceRegistry.CachedServiceFetcher<android.hardware.usb.UsbManager> implements ShadowedObject {private void $$robo$$android_app_SystemServiceRegistry_38$__constructor__() {
}
/**
 * Bound through findSpecial in slot 4 and reached only through the createService call site, never
 * by name from createService.
 */
private final android.hardware.usb.UsbManager $$robo$$android_app_SystemServiceRegistry_38$createService(ContextImpl ctx) {
	// IUsbManager.Stub.asInterface turns the raw binder into the interface that UsbManager takes
	// along with ctx.
	IBinder b = ServiceManager.getService("usb");
return new UsbManager(ctx, IUsbManager.Stub.asInterface(b));
}
private void __constructor__() { $$robo$$android_app_SystemServiceRegistry_38$__constructor__(); }
/**
 * The order matters: __robo_data__ is filled before invokeConstructor runs the constructor site.
 */
SystemServiceRegistry$38() { $$robo$init(); invokeConstructor(this); }
/**
 * Returns whatever the slot 3 call site's target yields for this fetcher and ctx.
 */
@Override public UsbManager createService(ContextImpl ctx) { return invokeCreateService(this, ctx); }
/**
 * A non-null __robo_data__ is left alone, so repeated calls reuse the first result.
 */
@Override protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = invokeInit(this); } }
@Override public Object $$robo$getData() { return __robo_data__; }
    /**
     * On first use, slot 0 receives either the linked "__constructor__" site or the LinkageError
     * from linking; later calls read the slot and never link again.
     */
    private static void invokeConstructor(SystemServiceRegistry$38 fetcher) {
Linkage$ linkage = Linkage$.cells.get(0);
if (linkage == null) { try { linkage = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); } catch (LinkageError ex) { linkage = Linkage$.keep(0, null, ex); } }
// The cast is part of the exact type invokeExact checks; pass rethrows any Throwable from the
// target without wrapping.
try { ((CallSite) linkage.get()).getTarget().invokeExact((SystemServiceRegistry$38) fetcher); } catch (Throwable t) { throw Linkage$.pass(t); } 
    }
/**
 * Slot 1 stores the bootstrap handle or the error from failure, shared by the constructor and
 * createService sites.
 */
private static MethodHandle bootstrapHandle() { Linkage$ linkage = Linkage$.cells.get(1); if (linkage == null) { try { linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException ex) { linkage = Linkage$.keep(1, null, Linkage$.failure(ex)); } catch (LinkageError ex) { linkage = Linkage$.keep(1, null, ex); } } return (MethodHandle) linkage.get(); }
/**
 * Matches the argument order site receives: lookup, name, site type, target handle, int flag;
 * returns CallSite.
 */
private static MethodType bootstrapType() { Class<?>[] types = new Class<?>[5]; types[0] = MethodHandles.Lookup.class; types[1] = String.class; types[2] = MethodType.class; types[3] = MethodHandle.class; types[4] = Integer.TYPE; return MethodType.methodType(CallSite.class, types); }
private static MethodType constructorType() { Class<?>[] types = new Class<?>[1]; types[0] = SystemServiceRegistry$38.class; return MethodType.methodType(Void.TYPE, types); }
/**
 * Slot 2 binds the private constructor body with no virtual dispatch, taking no arguments beyond
 * the receiver.
 */
private static MethodHandle constructorHandle() { Linkage$ linkage = Linkage$.cells.get(2); if (linkage == null) { try { linkage = Linkage$.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$38.class, "$$robo$$android_app_SystemServiceRegistry_38$__constructor__", noArgsVoidType(), SystemServiceRegistry$38.class), null); } catch (ReflectiveOperationException ex) { linkage = Linkage$.keep(2, null, Linkage$.failure(ex)); } catch (LinkageError ex) { linkage = Linkage$.keep(2, null, ex); } } return (MethodHandle) linkage.get(); }
private static MethodType noArgsVoidType() { Class<?>[] types = new Class<?>[0]; return MethodType.methodType(Void.TYPE, types); }
/**
 * Slot 3 links with name "createService" and type (SystemServiceRegistry$38,
 * ContextImpl)UsbManager, storing the site or its LinkageError.
 */
private static UsbManager invokeCreateService(SystemServiceRegistry$38 fetcher, ContextImpl ctx) {
Linkage$ linkage = Linkage$.cells.get(3);
if (linkage == null) { try { linkage = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null); } catch (LinkageError ex) { linkage = Linkage$.keep(3, null, ex); } }
try { return ((UsbManager) ((CallSite) linkage.get()).getTarget().invokeExact((SystemServiceRegistry$38) fetcher, (ContextImpl) ctx)); } catch (Throwable t) { throw Linkage$.pass(t); } 
    }
private static MethodType createServiceSiteType() { Class<?>[] types = new Class<?>[2]; types[0] = SystemServiceRegistry$38.class; types[1] = ContextImpl.class; return MethodType.methodType(UsbManager.class, types); }
private static MethodHandle createServiceHandle() { Linkage$ linkage = Linkage$.cells.get(4); if (linkage == null) { try { linkage = Linkage$.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$38.class, "$$robo$$android_app_SystemServiceRegistry_38$createService", createServiceType(), SystemServiceRegistry$38.class), null); } catch (ReflectiveOperationException ex) { linkage = Linkage$.keep(4, null, Linkage$.failure(ex)); } catch (LinkageError ex) { linkage = Linkage$.keep(4, null, ex); } } return (MethodHandle) linkage.get(); }
private static MethodType createServiceType() { Class<?>[] types = new Class<?>[1]; types[0] = ContextImpl.class; return MethodType.methodType(UsbManager.class, types); }
/**
 * Slot 5 uses bootstrapInit, whose three parameters carry no target handle or flag; the call
 * returns the Object kept in __robo_data__.
 */
private static Object invokeInit(SystemServiceRegistry$38 fetcher) {
Linkage$ linkage = Linkage$.cells.get(5);
if (linkage == null) { try { linkage = Linkage$.keep(5, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null); } catch (LinkageError ex) { linkage = Linkage$.keep(5, null, ex); } }
try { return (Object) ((CallSite) linkage.get()).getTarget().invokeExact((SystemServiceRegistry$38) fetcher); } catch (Throwable t) { throw Linkage$.pass(t); } 
    }
/**
 * Slot 6 caches the bootstrapInit handle, or its mapped lookup failure.
 */
private static MethodHandle initBootstrapHandle() { Linkage$ linkage = Linkage$.cells.get(6); if (linkage == null) { try { linkage = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); } catch (ReflectiveOperationException ex) { linkage = Linkage$.keep(6, null, Linkage$.failure(ex)); } catch (LinkageError ex) { linkage = Linkage$.keep(6, null, ex); } } return (MethodHandle) linkage.get(); }
private static MethodType initBootstrapType() { Class<?>[] types = new Class<?>[3]; types[0] = MethodHandles.Lookup.class; types[1] = String.class; types[2] = MethodType.class; return MethodType.methodType(CallSite.class, types); }
private static MethodType initSiteType() { Class<?>[] types = new Class<?>[1]; types[0] = SystemServiceRegistry$38.class; return MethodType.methodType(Object.class, types); }
/**
 * Set once per instance by $$robo$init and read back by $$robo$getData; skipped by Java
 * serialization.
 */
public transient java.lang.Object __robo_data__;
/**
 * Each entry is immutable once built: a value, or the error that get() rethrows on every read.
 */
private static final class Linkage$ {
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(
        7
    );
  final Object value;
  final LinkageError error;
  Linkage$(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }
  static Linkage$ keep(int at, Object value, LinkageError error) {
    // Only the first caller to fill a slot wins; a racing thread discards its own result and
    // returns the stored one.
    cells.compareAndSet(at, null, new Linkage$(value, error));
    return cells.get(at);
  }
  Object get() {
    if (error != null) throw error;
    return value;
  }
  /**
   * The target type must equal arguments[2]; for the init site that is
   * (SystemServiceRegistry$38)Object. Errors pass through unchanged, and any other Throwable
   * becomes a BootstrapMethodError.
   */
  static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
      Object site = bootstrap.invokeWithArguments(arguments);
      if (!(site instanceof CallSite)) { throw new ClassCastException(); }
      if (!((CallSite) site).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
      return site; 
    } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
  }
  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
 if (bootstrap.type().parameterCount() < 2 ||
        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class
    ) { throw new BootstrapMethodError(); }
return MethodHandles
        .identity((Class<?>) arguments[2])
        .invoke(bootstrap.invokeWithArguments(arguments));  } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
  }
  /**
   * An IllegalAccessException maps to IllegalAccessError and a NoSuchFieldException to
   * NoSuchFieldError; a LinkageError already set as the cause is returned instead.
   */
  static LinkageError failure(ReflectiveOperationException cause) {
    if (cause.getCause() instanceof LinkageError) { return (LinkageError) cause.getCause(); }
    LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
    if (cause instanceof IllegalAccessException) { error = new IllegalAccessError(cause.getMessage()); }
    if (cause instanceof NoSuchMethodException) { error = new NoSuchMethodError(cause.getMessage()); }
    if (cause instanceof NoSuchFieldException) { error = new NoSuchFieldError(cause.getMessage()); }
    // Attaches the cause's own cause when there is one, otherwise the exception itself.
    error.initCause(cause.getCause() == null ? cause : cause.getCause());
    return error;
  }
  @SuppressWarnings("unchecked")
  static <T extends Throwable>
      RuntimeException pass(Throwable t)
        throws T {
        // The unchecked cast to the erased T lets a checked Throwable leave without a throws
        // clause at the call site.
        throw (T) t;
      } 
}}
