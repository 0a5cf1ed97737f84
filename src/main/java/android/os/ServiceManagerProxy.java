/*
 * Implements IServiceManager by writing each request into a Parcel and sending it through the
 * IBinder held in mRemote. Each interface method does not run its body directly: it calls a static
 * site helper, which on first use asks InvokeDynamicSupport for a CallSite, passing a findSpecial
 * handle to the private $$robo$$ body, and then invokes that site's current target. The nested
 * Linkage class caches each resolved site, handle or link error in one of 17 shared slots, so
 * later calls reuse it. Both constructors call $$robo$init first, so __robo_data__ is set before
 * any other work.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ServiceManagerProxy implements IServiceManager, ShadowedObject {
  /**
   * Per-instance object produced by the initializing call site, set at most once by $$robo$init
   * and returned by $$robo$getData; transient, so Java serialization skips it.
   */
  public transient java.lang.Object __robo_data__;
  /**
   * Binder that every transaction goes through; only the constructor body sets it, so after the
   * no-argument constructor asBinder returns null and any remote call throws NullPointerException.
   */
  private IBinder mRemote;

private void $$robo$$android_os_ServiceManagerProxy$__constructor__(IBinder remote) {
    mRemote = remote;
  }
  private void __constructor__(IBinder remote) {
    $$robo$$android_os_ServiceManagerProxy$__constructor__(remote);
  }
  /**
   * Per-instance data is created before the constructor body runs, which reaches mRemote only
   * through the call site cached in slot 0.
   */
  public ServiceManagerProxy(IBinder remote) { $$robo$init(); siteConstructor(this, remote); }
  public ServiceManagerProxy() { $$robo$init(); }
  private final IBinder $$robo$$android_os_ServiceManagerProxy$asBinder() {
    return mRemote;
  }
  public IBinder asBinder() { return siteAsBinder(this); }
  private final IBinder $$robo$$android_os_ServiceManagerProxy$getService(String name) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    IBinder res;
    // The interface token goes first so the receiving side can check which interface the caller
    // expects before reading the name.
    data.writeInterfaceToken("android.os.IServiceManager");
    data.writeString(name);
    // Flags 0 make this a synchronous call, so reply is filled by the time transact returns;
    // transaction code 1 selects this request.
    mRemote.transact(1, data, reply, 0);
    res = reply.readStrongBinder();
    // Both parcels go back to the pool only after the binder has been read out of reply; neither
    // may be used afterwards.
    reply.recycle();
    data.recycle();
    return res;
  }
  public IBinder getService(String name) throws RemoteException { return siteGetService(this, name); }
  private final IBinder $$robo$$android_os_ServiceManagerProxy$checkService(String name) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    IBinder res;
    data.writeInterfaceToken("android.os.IServiceManager");
    data.writeString(name);
    // Same request layout as getService; only the transaction code, 2, differs.
    mRemote.transact(2, data, reply, 0);
    res = reply.readStrongBinder();
    reply.recycle();
    data.recycle();
    return res;
  }
  public IBinder checkService(String name) throws RemoteException { return siteCheckService(this, name); }
  private final void $$robo$$android_os_ServiceManagerProxy$addService(String name, IBinder service, 
      boolean allowIsolated) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    data.writeInterfaceToken("android.os.IServiceManager");
    data.writeString(name);
    // Fields are written in a fixed order: token, name, binder, then the flag.
    data.writeStrongBinder(service);
    // The boolean travels as an int: true becomes 1, false becomes 0.
    data.writeInt(((allowIsolated) ? (1) : (0)));
    // Nothing is read back from reply; the call only waits for the transaction to complete.
    mRemote.transact(3, data, reply, 0);
    reply.recycle();
    data.recycle();
  }
  public void addService(String name, IBinder service, 
      boolean allowIsolated) throws RemoteException { siteAddService(this, name, service, allowIsolated); }
  private final String[] $$robo$$android_os_ServiceManagerProxy$listServices() throws RemoteException {
    ArrayList<String> list = new ArrayList<String>();
    // Requests services by index until the remote side reports no more entries or fails.
    for (int n = 0; ; n++) {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      data.writeInterfaceToken("android.os.IServiceManager");
      // The index selects which entry the remote side answers with; for example, if indices 0, 1
      // and 2 succeed and index 3 returns false, the result holds three names in index order.
      data.writeInt(n);
      boolean res;
      try {
        res = mRemote.transact(4, data, reply, 0);
      } catch (RuntimeException e) {
        res = false;
      }
      if (res == false) {
        break;
      }
      list.add(reply.readString());
      reply.recycle();
      data.recycle();
    }
    // Copying into an exactly sized array means an empty listing yields a zero-length array, never
    // null.
    String[] array = new String[list.size()];
    list.toArray(array);
    return array;
  }
  public String[] listServices() throws RemoteException { return siteListServices(this); }
  private final void $$robo$$android_os_ServiceManagerProxy$setPermissionController(IPermissionController controller) 
      throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    data.writeInterfaceToken("android.os.IServiceManager");
    // Only the controller's binder is sent; a null controller throws NullPointerException here,
    // before any transaction.
    data.writeStrongBinder(controller.asBinder());
    // Transaction code 6 selects this request, with nothing read from reply.
    mRemote.transact(6, data, reply, 0);
    reply.recycle();
    data.recycle();
  }
  public void setPermissionController(IPermissionController controller) 
      throws RemoteException { siteSetPermissionController(this, controller); }
  protected void $$robo$init() {
      // The null check makes the initializing site run only while no data is stored, so a repeated
      // call keeps the first object.
      if (__robo_data__ == null) { __robo_data__ = siteInitializing(this); }
    }
    public Object $$robo$getData() { return __robo_data__; }
  /**
   * Links slot 0 on first use from bootstrapHandle and constructorHandle; a LinkageError is stored
   * in the slot instead, so every later construction rethrows that same error without trying to
   * link again.
   */
  private static void siteConstructor(ServiceManagerProxy __self, IBinder remote) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0,null, e);
      }
    }
    // invokeExact requires the static types here, (ServiceManagerProxy, IBinder) returning void,
    // to equal the site type exactly; any Throwable, checked or not, leaves unchanged through
    // Linkage.pass.
    try { ((CallSite) linked.get()).getTarget().invokeExact(__self, remote); } catch (Throwable e) { throw Linkage.pass(e); }
  }
  /**
   * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor and all
   * six interface-method sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1,null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1,null, e);
      }
    }
    return (MethodHandle) linked.get();
  }
  /**
   * Matches the five arguments each site passes through Linkage.site: lookup, name, site type,
   * target handle and an int.
   */
  private static MethodType bootstrapType() {
    Class<?>[] arr = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, arr);
  }
  private static MethodType constructorSiteType() {
    Class<?>[] arr = {ServiceManagerProxy.class, IBinder.class};
    return MethodType.methodType(void.class, arr);
  }
  /**
   * findSpecial with ServiceManagerProxy as special caller reaches the private body without
   * virtual dispatch and prepends the receiver, turning (IBinder)void into (ServiceManagerProxy,
   * IBinder)void, exactly constructorSiteType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,MethodHandles.lookup().findSpecial(ServiceManagerProxy.class, "$$robo$$android_os_ServiceManagerProxy$__constructor__", constructorMethodType(), ServiceManagerProxy.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2,null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2,null, e);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType constructorMethodType() {
    Class<?>[] arr = {IBinder.class};
    return MethodType.methodType(void.class, arr);
  }
  private static IBinder siteAsBinder(ServiceManagerProxy __self) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "asBinder", asBinderSiteType(), asBinderHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3,null, e);
      }
    }
    // The IBinder cast is part of the exact call type, so it must match the IBinder return of
    // asBinderSiteType.
    try { return (IBinder) ((CallSite) linked.get()).getTarget().invokeExact(__self); } catch (Throwable e) { throw Linkage.pass(e); }
  }
  private static MethodType asBinderSiteType() {
    Class<?>[] arr = {ServiceManagerProxy.class};
    return MethodType.methodType(IBinder.class, arr);
  }
  private static MethodHandle asBinderHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,MethodHandles.lookup().findSpecial(ServiceManagerProxy.class, "$$robo$$android_os_ServiceManagerProxy$asBinder", asBinderMethodType(), ServiceManagerProxy.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4,null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4,null, e);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType asBinderMethodType() {
    Class<?>[] arr = {};
    return MethodType.methodType(IBinder.class, arr);
  }
  /**
   * Slot 5 caches the site and slot 6 the handle it wraps; the handle is resolved first, as an
   * argument while the site is being built.
   */
  private static IBinder siteGetService(ServiceManagerProxy __self, String name) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getService", getServiceSiteType(), getServiceHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5,null, e);
      }
    }
    try { return (IBinder) ((CallSite) linked.get()).getTarget().invokeExact(__self, name); } catch (Throwable e) { throw Linkage.pass(e); }
  }
  private static MethodType getServiceSiteType() {
    Class<?>[] arr = {ServiceManagerProxy.class, String.class};
    return MethodType.methodType(IBinder.class, arr);
  }
  private static MethodHandle getServiceHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,MethodHandles.lookup().findSpecial(ServiceManagerProxy.class, "$$robo$$android_os_ServiceManagerProxy$getService", stringToBinderMethodType(), ServiceManagerProxy.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6,null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6,null, e);
      }
    }
    return (MethodHandle) linked.get();
  }
  /**
   * Serves both getService and checkService, whose bodies share the (String)IBinder signature.
   */
  private static MethodType stringToBinderMethodType() {
    Class<?>[] arr = {String.class};
    return MethodType.methodType(IBinder.class, arr);
  }
  private static IBinder siteCheckService(ServiceManagerProxy __self, String name) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // Reuses getServiceSiteType because checkService has the same (ServiceManagerProxy,
        // String) to IBinder shape, but keeps its own slots 7 and 8.
        linked = Linkage.keep(7,Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "checkService", getServiceSiteType(), checkServiceHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7,null, e);
      }
    }
    try { return (IBinder) ((CallSite) linked.get()).getTarget().invokeExact(__self, name); } catch (Throwable e) { throw Linkage.pass(e); }
  }
  private static MethodHandle checkServiceHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,MethodHandles.lookup().findSpecial(ServiceManagerProxy.class, "$$robo$$android_os_ServiceManagerProxy$checkService", stringToBinderMethodType(), ServiceManagerProxy.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8,null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(8,null, e);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static void siteAddService(ServiceManagerProxy __self, String name, IBinder service, 
      boolean allowIsolated) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9,Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "addService", addServiceSiteType(), addServiceHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(9,null, e);
      }
    }
    // allowIsolated stays a primitive boolean, since boxing it would break the exact match with
    // addServiceSiteType.
    try { ((CallSite) linked.get()).getTarget().invokeExact(__self, name, service, allowIsolated); } catch (Throwable e) { throw Linkage.pass(e); }
  }
  private static MethodType addServiceSiteType() {
    Class<?>[] arr = {ServiceManagerProxy.class, String.class, IBinder.class, boolean.class};
    return MethodType.methodType(void.class, arr);
  }
  private static MethodHandle addServiceHandle() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        // After findSpecial prepends the receiver, (String, IBinder, boolean)void becomes the
        // four-argument type built by addServiceSiteType.
        linked = Linkage.keep(10,MethodHandles.lookup().findSpecial(ServiceManagerProxy.class, "$$robo$$android_os_ServiceManagerProxy$addService", addServiceMethodType(), ServiceManagerProxy.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(10,null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(10,null, e);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType addServiceMethodType() {
    Class<?>[] arr = {String.class, IBinder.class, boolean.class};
    return MethodType.methodType(void.class, arr);
  }
  private static String[] siteListServices(ServiceManagerProxy __self) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11,Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "listServices", listServicesSiteType(), listServicesHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(11,null, e);
      }
    }
    // The String[] cast fixes the return type that invokeExact checks against
    // listServicesSiteType.
    try { return (String[]) ((CallSite) linked.get()).getTarget().invokeExact(__self); } catch (Throwable e) { throw Linkage.pass(e); }
  }
  private static MethodType listServicesSiteType() {
    Class<?>[] arr = {ServiceManagerProxy.class};
    return MethodType.methodType(String[].class, arr);
  }
  private static MethodHandle listServicesHandle() {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12,MethodHandles.lookup().findSpecial(ServiceManagerProxy.class, "$$robo$$android_os_ServiceManagerProxy$listServices", listServicesMethodType(), ServiceManagerProxy.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(12,null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(12,null, e);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType listServicesMethodType() {
    Class<?>[] arr = {};
    return MethodType.methodType(String[].class, arr);
  }
  private static void siteSetPermissionController(ServiceManagerProxy __self, IPermissionController controller) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        // Slot 13 holds the site and slot 14 its handle; the site type takes
        // IPermissionController, not IBinder, because the body converts it itself.
        linked = Linkage.keep(13,Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setPermissionController", setPermissionControllerSiteType(), setPermissionControllerHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(13,null, e);
      }
    }
    try { ((CallSite) linked.get()).getTarget().invokeExact(__self, controller); } catch (Throwable e) { throw Linkage.pass(e); }
  }
  private static MethodType setPermissionControllerSiteType() {
    Class<?>[] arr = {ServiceManagerProxy.class, IPermissionController.class};
    return MethodType.methodType(void.class, arr);
  }
  private static MethodHandle setPermissionControllerHandle() {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14,MethodHandles.lookup().findSpecial(ServiceManagerProxy.class, "$$robo$$android_os_ServiceManagerProxy$setPermissionController", setPermissionControllerMethodType(), ServiceManagerProxy.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(14,null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(14,null, e);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType setPermissionControllerMethodType() {
    Class<?>[] arr = {IPermissionController.class};
    return MethodType.methodType(void.class, arr);
  }
  /**
   * Unlike the method sites, slot 15 is linked through bootstrapInit with only lookup, name and
   * type, so no target handle is supplied; the site maps an instance to its data object.
   */
  private static Object siteInitializing(ServiceManagerProxy __self) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15,Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(15,null, e);
      }
    }
    try { return  (Object) ((CallSite) linked.get()).getTarget().invokeExact(__self); } catch (Throwable e) { throw Linkage.pass(e); }
  }
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        // Slot 16 caches the handle to InvokeDynamicSupport.bootstrapInit, whose three parameters
        // are given by bootstrapInitType.
        linked = Linkage.keep(16,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(16,null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(16,null, e);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType bootstrapInitType() {
    Class<?>[] arr = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, arr);
  }
  private static MethodType initializingSiteType() {
    Class<?>[] arr = {ServiceManagerProxy.class};
    return MethodType.methodType(Object.class, arr);
  }
  // Lazily resolved call sites and method handles, cached per slot; link failures are cached and rethrown.
  private static final class Linkage {
    /**
     * Seventeen slots, 0 to 16, each filled once with a resolved value or the error from resolving
     * it.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
    /**
     * compareAndSet keeps the first entry stored: if two threads link the same slot at once, both
     * return the winner's entry, so every caller sees one value or one error.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }
    /**
     * A stored error is thrown on each call, so a failed link fails the same way every time rather
     * than retrying.
     */
    Object get() { if (error != null) { throw error; } return value; }
    /**
     * The args follow the bootstrap parameter order, so args[2] is the expected site MethodType.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) { throw new ClassCastException(); }
        // The target type must equal the site type exactly; otherwise the later invokeExact calls
        // would fail on every use rather than at link time.
        if (!((CallSite) result).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
        return result;
      } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
    }
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
    }
    /**
     * Maps a reflective lookup failure to the matching LinkageError: a LinkageError cause is
     * returned as is, access, method and field failures map to their Error counterparts, and
     * anything else becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) { return (LinkageError) e.getCause(); }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) { result = new IllegalAccessError(e.getMessage()); }
      if (e instanceof NoSuchMethodException) { result = new NoSuchMethodError(e.getMessage()); }
      if (e instanceof NoSuchFieldException) { result = new NoSuchFieldError(e.getMessage()); }
      // The new error keeps the underlying cause when there is one, otherwise the reflective
      // exception itself.
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }
    /**
     * Rethrows any Throwable without a checked declaration, so RemoteException reaches callers
     * unchanged; it never returns, and the RuntimeException return type only lets callers write
     * throw Linkage.pass(e).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
  }
}
