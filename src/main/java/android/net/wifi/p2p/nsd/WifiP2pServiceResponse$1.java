/*
 * Rebuilds WifiP2pServiceResponse objects from a Parcel and allocates arrays of them, acting as
 * the Parcelable.Creator for that type. Each public entry point (the constructor, createFromParcel
 * and newArray) forwards to a static site method. That method links a call site through
 * Robolectric's InvokeDynamicSupport bootstrap, passing it a handle to the matching private
 * $$robo$$ body, and then invokes the call site's current target. Linked sites, handles and
 * linking errors are cached in the shared Linkage cells, slots 0 to 8, and the first result stored
 * in a slot is reused from then on.
 */
package android.net.wifi.p2p.nsd;

import android.net.wifi.p2p.WifiP2pDevice;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

@com.google.errorprone.annotations.DoNotMock(
    "This class is final. Consider either:\n" +
    "1. Using the real class.\n" +
    "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
    "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiP2pServiceResponse$1 implements android.os.Parcelable.Creator<android.net.wifi.p2p.nsd.WifiP2pServiceResponse>,org.robolectric.internal.bytecode.ShadowedObject {public transient java.lang.Object __robo_data__; private void $$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceResponse_1$__constructor__(){return;}

        /**
         * Reads the fields in a fixed order: three ints, the device, a length, then that many
         * bytes. Reading them in any other order would misalign every later field.
         */
        private final android.net.wifi.p2p.nsd.WifiP2pServiceResponse $$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceResponse_1$createFromParcel(android.os.Parcel in) {
            int serviceType = in.readInt(); // WifiP2pServiceInfo.SERVICE_TYPE_*
            int status      = in.readInt(); // Status code
            int transId     = in.readInt(); // Transaction ID
            WifiP2pDevice device = (WifiP2pDevice)in.readParcelable(null);
            int len = in.readInt();
            byte[] data = null;
            // A length of 0 or a negative length reads no bytes and leaves data null, so an empty
            // payload comes back as null rather than as an empty array.
            if (len > 0) {
                data = new byte[len];
                in.readByteArray(data);
            }

            // Bonjour and UPnP payloads are decoded by their subclasses' newInstance factories.
            // Any other type value keeps the raw bytes in a plain WifiP2pServiceResponse.
            if (serviceType == WifiP2pServiceInfo.SERVICE_TYPE_BONJOUR) {
                return WifiP2pDnsSdServiceResponse.newInstance(status, transId, device, data);
            } else if (serviceType == WifiP2pServiceInfo.SERVICE_TYPE_UPNP) {
                return WifiP2pUpnpServiceResponse.newInstance(status, transId, device, data);
            } else {
                return new WifiP2pServiceResponse(serviceType, status, transId, device, data);
            }
        }

        /**
         * The size goes straight into array creation, so a negative size throws
         * NegativeArraySizeException.
         */
        private final android.net.wifi.p2p.nsd.WifiP2pServiceResponse[] $$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceResponse_1$newArray(int size) {
            return new WifiP2pServiceResponse[size];
        }

private void __constructor__(){
$$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceResponse_1$__constructor__();return;
 }

/**
 * $$robo$init runs first, so __robo_data__ is set before the constructor call site runs the empty
 * private constructor body.
 */
WifiP2pServiceResponse$1() {
$$robo$init();
constructorSite(this);
}

  public android.net.wifi.p2p.nsd.WifiP2pServiceResponse createFromParcel(android.os.Parcel in) {
return createFromParcelSite(this, in);
}

  public android.net.wifi.p2p.nsd.WifiP2pServiceResponse[] newArray(int size) {
return newArraySite(this, size);
}

  /**
   * Sets the per-instance data only once; a second call keeps the existing value.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

private static void constructorSite(android.net.wifi.p2p.nsd.WifiP2pServiceResponse$1 self){
// Cell 0 holds the constructor call site. If two threads race, keep returns whichever result was
// stored first.
Linkage linked=Linkage.cells.get(0);
if(null==linked){
try{
// A LinkageError raised during linking is stored in the cell, so every later construction rethrows
// that same error instead of retrying.
linked=Linkage.keep(0,Linkage.site(bootstrapHandle(),  java.lang.invoke.MethodHandles.lookup(),  "__constructor__",  constructorSiteType(),  constructorHandle(),  0),null);}catch(java.lang.LinkageError e){
linked=Linkage.keep(0,null,e);}}
try{
((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self); return;
}catch(java.lang.Throwable thrown){
// Whatever the target threw, checked exceptions included, propagates unchanged.
throw Linkage.pass(thrown);
}
}

/**
 * Looks up InvokeDynamicSupport.bootstrap and caches the handle in cell 1. Reflective failures are
 * first mapped to LinkageErrors by Linkage.failure and then stored.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle(){
Linkage linked=Linkage.cells.get(1);
if(null==linked){
try{
linked=Linkage.keep(1,java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,  "bootstrap",  bootstrapMethodType()),null);}catch(java.lang.ReflectiveOperationException e){
linked=Linkage.keep(1,null,Linkage.failure(e));}catch(java.lang.LinkageError e){
linked=Linkage.keep(1,null,e);}}
return ( java.lang.invoke.MethodHandle) linked.get();
}

private static java.lang.invoke.MethodType bootstrapMethodType(){
// These five parameter types must match the bootstrap's signature, or findStatic fails: lookup,
// name, requested type, target handle and an int. The site methods pass 0 for the int.
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class});
}

private static java.lang.invoke.MethodType constructorSiteType(){
return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {android.net.wifi.p2p.nsd.WifiP2pServiceResponse$1.class});
}

private static java.lang.invoke.MethodHandle constructorHandle(){
Linkage linked=Linkage.cells.get(2);
if(null==linked){
try{
// findSpecial with this class as the caller binds the private body without virtual dispatch. It
// prepends the receiver, so the no-argument type becomes (self)void, which matches
// constructorSiteType.
linked=Linkage.keep(2,java.lang.invoke.MethodHandles.lookup().findSpecial(android.net.wifi.p2p.nsd.WifiP2pServiceResponse$1.class,  "$$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceResponse_1$__constructor__",  noArgVoidType(),  android.net.wifi.p2p.nsd.WifiP2pServiceResponse$1.class),null);}catch(java.lang.ReflectiveOperationException e){
linked=Linkage.keep(2,null,Linkage.failure(e));}catch(java.lang.LinkageError e){
linked=Linkage.keep(2,null,e);}}
return ( java.lang.invoke.MethodHandle) linked.get();
}

private static java.lang.invoke.MethodType noArgVoidType(){
return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {});
}

private static android.net.wifi.p2p.nsd.WifiP2pServiceResponse createFromParcelSite(android.net.wifi.p2p.nsd.WifiP2pServiceResponse$1 self,android.os.Parcel in){
Linkage linked=Linkage.cells.get(3);
if(null==linked){
try{
// The site type (self, Parcel) returning WifiP2pServiceResponse must equal the linked target's
// type, or Linkage.site throws WrongMethodTypeException.
linked=Linkage.keep(3,Linkage.site(bootstrapHandle(),  java.lang.invoke.MethodHandles.lookup(),  "createFromParcel",  createFromParcelSiteType(),  createFromParcelHandle(),  0),null);}catch(java.lang.LinkageError e){
linked=Linkage.keep(3,null,e);}}
try{
// invokeExact needs the static argument and return types to match the site type exactly, which is
// why the result is cast to WifiP2pServiceResponse.
return ( android.net.wifi.p2p.nsd.WifiP2pServiceResponse)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self, in);
}catch(java.lang.Throwable thrown){
throw Linkage.pass(thrown);
}
}

private static java.lang.invoke.MethodType createFromParcelSiteType(){
return java.lang.invoke.MethodType.methodType(android.net.wifi.p2p.nsd.WifiP2pServiceResponse.class, new java.lang.Class[] {android.net.wifi.p2p.nsd.WifiP2pServiceResponse$1.class, android.os.Parcel.class});
}

private static java.lang.invoke.MethodHandle createFromParcelHandle(){
Linkage linked=Linkage.cells.get(4);
if(null==linked){
try{
// After findSpecial adds the receiver, the handle type (Parcel) becomes (self, Parcel), matching
// createFromParcelSiteType.
linked=Linkage.keep(4,java.lang.invoke.MethodHandles.lookup().findSpecial(android.net.wifi.p2p.nsd.WifiP2pServiceResponse$1.class,  "$$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceResponse_1$createFromParcel",  createFromParcelHandleType(),  android.net.wifi.p2p.nsd.WifiP2pServiceResponse$1.class),null);}catch(java.lang.ReflectiveOperationException e){
linked=Linkage.keep(4,null,Linkage.failure(e));}catch(java.lang.LinkageError e){
linked=Linkage.keep(4,null,e);}}
return ( java.lang.invoke.MethodHandle) linked.get();
}

private static java.lang.invoke.MethodType createFromParcelHandleType(){
return java.lang.invoke.MethodType.methodType(android.net.wifi.p2p.nsd.WifiP2pServiceResponse.class, new java.lang.Class[] {android.os.Parcel.class});
}

private static  android.net.wifi.p2p.nsd.WifiP2pServiceResponse [] newArraySite(android.net.wifi.p2p.nsd.WifiP2pServiceResponse$1 self,int size){
Linkage linked=Linkage.cells.get(5);
if(null==linked){
try{
// Cell 5 holds the newArray site, and its target handle is cached separately in cell 6.
linked=Linkage.keep(5,Linkage.site(bootstrapHandle(),  java.lang.invoke.MethodHandles.lookup(),  "newArray",  newArraySiteType(),  newArrayHandle(),  0),null);}catch(java.lang.LinkageError e){
linked=Linkage.keep(5,null,e);}}
try{
return ( android.net.wifi.p2p.nsd.WifiP2pServiceResponse [])((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self, size);
}catch(java.lang.Throwable thrown){
throw Linkage.pass(thrown);
}
}

private static java.lang.invoke.MethodType newArraySiteType(){
return java.lang.invoke.MethodType.methodType( android.net.wifi.p2p.nsd.WifiP2pServiceResponse [].class, new java.lang.Class[] {android.net.wifi.p2p.nsd.WifiP2pServiceResponse$1.class, int.class});
}

private static java.lang.invoke.MethodHandle newArrayHandle(){
Linkage linked=Linkage.cells.get(6);
if(null==linked){
try{
linked=Linkage.keep(6,java.lang.invoke.MethodHandles.lookup().findSpecial(android.net.wifi.p2p.nsd.WifiP2pServiceResponse$1.class,  "$$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceResponse_1$newArray",  newArrayHandleType(),  android.net.wifi.p2p.nsd.WifiP2pServiceResponse$1.class),null);}catch(java.lang.ReflectiveOperationException e){
linked=Linkage.keep(6,null,Linkage.failure(e));}catch(java.lang.LinkageError e){
linked=Linkage.keep(6,null,e);}}
return ( java.lang.invoke.MethodHandle) linked.get();
}

private static java.lang.invoke.MethodType newArrayHandleType(){
return java.lang.invoke.MethodType.methodType( android.net.wifi.p2p.nsd.WifiP2pServiceResponse [].class, new java.lang.Class[] {int.class});
}

private static java.lang.Object initSite(android.net.wifi.p2p.nsd.WifiP2pServiceResponse$1 self){
Linkage linked=Linkage.cells.get(7);
if(null==linked){
try{
// The init site uses its own bootstrap with no target handle, under the name "initializing". The
// object it returns becomes __robo_data__.
linked=Linkage.keep(7,Linkage.site(initBootstrapHandle(),  java.lang.invoke.MethodHandles.lookup(),  "initializing",  initSiteType()),null);}catch(java.lang.LinkageError e){
linked=Linkage.keep(7,null,e);}}
try{
return ( java.lang.Object)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self);
}catch(java.lang.Throwable thrown){
throw Linkage.pass(thrown);
}
}

private static java.lang.invoke.MethodHandle initBootstrapHandle(){
Linkage linked=Linkage.cells.get(8);
if(null==linked){
try{
// bootstrapInit takes only a lookup, a name and a type, as initBootstrapType declares; its handle
// is cached in cell 8.
linked=Linkage.keep(8,java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,  "bootstrapInit",  initBootstrapType()),null);}catch(java.lang.ReflectiveOperationException e){
linked=Linkage.keep(8,null,Linkage.failure(e));}catch(java.lang.LinkageError e){
linked=Linkage.keep(8,null,e);}}
return ( java.lang.invoke.MethodHandle) linked.get();
}

private static java.lang.invoke.MethodType initBootstrapType(){
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
}

private static java.lang.invoke.MethodType initSiteType(){
return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class[] {android.net.wifi.p2p.nsd.WifiP2pServiceResponse$1.class});
}

/* Lazily linked call sites and method handles, one cell per slot; a linking failure is kept and rethrown on each use. */
private static final class Linkage{
  /**
   * Holds a linked result, or else error holds why linking failed; get checks error first.
   */
  final  java.lang.Object value;

  final java.lang.LinkageError error;

  Linkage(java.lang.Object value,java.lang.LinkageError error){
this.value=value;this.error=error;}

  /**
   * Nine slots, indexed 0 through 8, one for each call site or handle this class links.
   */
  static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells=new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(9);

/* The first stored result for a cell wins. */
  static Linkage keep(int index,java.lang.Object value,java.lang.LinkageError error){
        // compareAndSet leaves an existing entry untouched, so a thread that lost the race reads
        // the winner's result on the next line.
        Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
        return Linkage.cells.get(index);
    }

  Object get(){
// Throws the same stored error instance on every call, so a failed link never recovers.
if (this.error != null) {
            throw this.error;
        }
        return this.value;
}

/* Runs a bootstrap method and checks that the call site has the requested type. */
  static java.lang.Object site(java.lang.invoke.MethodHandle bsm,java.lang.Object... arguments){
try {
            java.lang.Object callSite = bsm.invokeWithArguments(arguments);
            if (!(callSite instanceof CallSite)) throw new java.lang.ClassCastException();
            // arguments[2] is the requested MethodType, because the arguments run lookup, name,
            // type and so on. For createFromParcel that is (self, Parcel) returning
            // WifiP2pServiceResponse.
            if (!((CallSite)callSite).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
            return callSite;
        } catch (java.lang.Error e) {
            throw e;
        } catch (java.lang.Throwable e) {
            throw new BootstrapMethodError(e);
        }
}

  static java.lang.Object constant(java.lang.invoke.MethodHandle bsm,java.lang.Object... arguments){
try {
            if (bsm.type().parameterCount() < 2 || (bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) throw new BootstrapMethodError();
            Object value = bsm.invokeWithArguments(arguments);
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
        } catch (java.lang.Error e) {
            throw e;
        } catch (java.lang.Throwable e) {
            throw new BootstrapMethodError(e);
        }
}

  static java.lang.LinkageError failure(java.lang.ReflectiveOperationException thrown){
// A cause that is already a LinkageError is returned as it is.
if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
        }
        // IncompatibleClassChangeError is the default, and the checks below swap in a more
        // specific error. For example, a NoSuchMethodException from findSpecial becomes a
        // NoSuchMethodError.
        LinkageError e = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) e = new IllegalAccessError(thrown.getMessage());
        if (thrown instanceof NoSuchMethodException) e = new NoSuchMethodError(thrown.getMessage());
        if (thrown instanceof NoSuchFieldException) e = new NoSuchFieldError(thrown.getMessage());
        // The cause is the inner cause when there is one, otherwise the reflective exception
        // itself.
        e.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return e;
}

/* Rethrows any throwable without declaring it; never returns normally. */
  static <X extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws X{
// The cast is erased at run time, so any throwable passes through unchanged. The RuntimeException
// return type lets callers write throw Linkage.pass(...).
throw (X) thrown;
}
}
}
