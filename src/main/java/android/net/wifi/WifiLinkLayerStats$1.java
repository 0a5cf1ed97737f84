/*
 * Implements a Parcelable.Creator that rebuilds WifiLinkLayerStats from a Parcel, with the
 * constructor, createFromParcel and newArray each reaching their private bodies through a call
 * site obtained from Robolectric's InvokeDynamicSupport bootstrap. Each call site, and each method
 * handle it needs, is linked on first use and cached in a fixed cell of Linkage.cells. A failed
 * link is cached as its LinkageError and rethrown on every later call. The constructor must fill
 * __robo_data__ through initializing before it runs the linked constructor body.
 */
package android.net.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

@DoNotMock("This class is final. Consider either:\n" +
"1. Using the real class.\n" +
"2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
"3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiLinkLayerStats$1 implements Parcelable.Creator<WifiLinkLayerStats>, org.robolectric.internal.bytecode.ShadowedObject{
/**
 * Set once by $$robo$init, only while still null, and read back through $$robo$getData; transient
 * keeps it out of Java serialization.
 */
public transient java.lang.Object __robo_data__;
private void $$robo$$android_net_wifi_WifiLinkLayerStats_1$__constructor__() {
}
/**
 * Reads two strings and then four ints, so the parcel must have been written in exactly this
 * order; a mismatch shifts every later value into the wrong field.
 */
private final android.net.wifi.WifiLinkLayerStats $$robo$$android_net_wifi_WifiLinkLayerStats_1$createFromParcel(android.os.Parcel in) {
            WifiLinkLayerStats stats = new WifiLinkLayerStats();
            stats.SSID = in.readString();
            stats.BSSID = in.readString();
            stats.on_time = in.readInt();
            stats.tx_time = in.readInt();
            stats.rx_time = in.readInt();
            stats.on_time_scan = in.readInt();
            return stats;
        }
/**
 * The returned array holds only nulls; a negative size throws NegativeArraySizeException.
 */
private final android.net.wifi.WifiLinkLayerStats [] $$robo$$android_net_wifi_WifiLinkLayerStats_1$newArray(int size) {
            return new WifiLinkLayerStats[size];
        }
private void __constructor__() {
$$robo$$android_net_wifi_WifiLinkLayerStats_1$__constructor__();
}
/**
 * $$robo$init runs first, so __robo_data__ is already set when the linked constructor body
 * executes.
 */
WifiLinkLayerStats$1() {
$$robo$init();
__constructor__(this);
}
/**
 * The receiver is passed explicitly because the call site's type lists it as the first parameter.
 */
public android.net.wifi.WifiLinkLayerStats createFromParcel(android.os.Parcel parcel) {
return createFromParcel(this, parcel);
}
public android.net.wifi.WifiLinkLayerStats[] newArray(int i) {
return newArray(this, i);
}
/**
 * The null check means repeated calls keep the first value and link the init call site only once.
 */
protected void $$robo$init() {
if (__robo_data__ == null) {
__robo_data__ = initializing(this);
}
}
public Object $$robo$getData() {
return __robo_data__;
}
/**
 * Uses cell 0 for the call site. The bootstrap gets the lookup, the name, the site type, the
 * private implementation handle and the flag 0. A LinkageError is cached, so later calls rethrow
 * that same error instead of relinking.
 */
private static void __constructor__(WifiLinkLayerStats$1 $$robo$obj) {
var callSite = Linkage.cells.get(0);
if (callSite == null) {
try {
callSite = Linkage.keep(0, 
                    Linkage.site(
                    bootstrapHandle(), 
                    MethodHandles.lookup(), 
                    "__constructor__", 
                    constructorType(), 
                    constructorHandle(), 
                    0
                    ), null);
} catch (LinkageError error) {
callSite = Linkage.keep(0, null, error);
}
}

// Linkage.get throws a cached error before any invocation is tried.
try {
((CallSite) callSite.get()).getTarget().invokeExact($$robo$obj);
} catch(Throwable toRethrow) {
// Linkage.pass rethrows the throwable unchanged and never returns; the throw statement only ends
// the method for the type checker.
throw Linkage.pass(toRethrow);
}
}
/**
 * Cached in cell 1; a failed reflective lookup is converted by Linkage.failure into a LinkageError
 * and cached in place of the handle.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
var mh = Linkage.cells.get(1);
if (mh == null) {
try {
mh = Linkage.keep(1, 
                    java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap",
                    bootstrapType()), null);
} catch (ReflectiveOperationException roe) {
mh = Linkage.keep(1, null, Linkage.failure(roe));
} catch (LinkageError error) {
mh = Linkage.keep(1, null, error);
}
}
return (MethodHandle) mh.get();
}
/**
 * (Lookup, String, MethodType, MethodHandle, int)CallSite, matching the five arguments that each
 * Linkage.site call passes after the bootstrap handle.
 */
private static java.lang.invoke.MethodType bootstrapType() {
var paramTypes = new Class<?>[]{
MethodHandles.Lookup.class, 
String.class, 
MethodType.class, 
MethodHandle.class, 
int.class
};
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, paramTypes);
}
/**
 * (WifiLinkLayerStats$1)void, with the receiver as an explicit parameter; Linkage.site rejects a
 * call site whose target type differs from this.
 */
private static java.lang.invoke.MethodType constructorType() {
var paramTypes = new Class<?>[]{
WifiLinkLayerStats$1.class
};
return java.lang.invoke.MethodType.methodType(void.class, paramTypes);
}
/**
 * findSpecial with this class as the special caller binds the private body directly, without
 * virtual dispatch, and prepends the receiver, so the handle's type equals constructorType.
 */
private static java.lang.invoke.MethodHandle constructorHandle() {
var handleOrError = Linkage.cells.get(2);
if (handleOrError == null) {
try {
handleOrError = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(WifiLinkLayerStats$1.class, "$$robo$$android_net_wifi_WifiLinkLayerStats_1$__constructor__", constructorImplType(), WifiLinkLayerStats$1.class),
                    null);
} catch (ReflectiveOperationException roe) {
handleOrError = Linkage.keep(2, null, Linkage.failure(roe));
} catch (LinkageError error) {
handleOrError = Linkage.keep(2, null, error);
}
}
return (MethodHandle) handleOrError.get();
}
/**
 * Empty because the body takes no arguments; findSpecial adds the receiver itself.
 */
private static java.lang.invoke.MethodType constructorImplType() {
var paramTypes = new Class<?>[]{
};
return java.lang.invoke.MethodType.methodType(void.class, paramTypes);
}
/**
 * Same scheme as the constructor, using cell 3 for the call site and cell 4 for the implementation
 * handle.
 */
private static android.net.wifi.WifiLinkLayerStats createFromParcel(WifiLinkLayerStats$1 $$robo$obj, android.os.Parcel parcel) {
var callSite = Linkage.cells.get(3);
if (callSite == null) {
try {
callSite = Linkage.keep(3,
                    Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelSiteType(),
                    createFromParcelHandle(),
                    0
                    ), null);
} catch (LinkageError error) {
callSite = Linkage.keep(3,
                    null, error);
}
}

try {
// invokeExact needs an exact type match, and the cast sets its return type to WifiLinkLayerStats;
// without the cast it would be Object and the call would throw WrongMethodTypeException.
return (android.net.wifi.WifiLinkLayerStats) ((CallSite) callSite.get()).getTarget().invokeExact($$robo$obj, parcel);
} catch(Throwable toRethrow) {
throw Linkage.pass(toRethrow);
}
}
private static java.lang.invoke.MethodType createFromParcelSiteType() {
var paramTypes = new Class<?>[]{
WifiLinkLayerStats$1.class, 
Parcel.class
};
return java.lang.invoke.MethodType.methodType(android.net.wifi.WifiLinkLayerStats.class, paramTypes);
}
private static java.lang.invoke.MethodHandle createFromParcelHandle() {
var handleOrError = Linkage.cells.get(4);
if (handleOrError == null) {
try {
handleOrError = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(WifiLinkLayerStats$1.class, "$$robo$$android_net_wifi_WifiLinkLayerStats_1$createFromParcel",
                    createFromParcelImplType(), WifiLinkLayerStats$1.class), null);
} catch (ReflectiveOperationException roe) {
handleOrError = Linkage.keep(4, null, Linkage.failure(roe));
} catch (LinkageError error) {
handleOrError = Linkage.keep(4,
                    null, error);
}
}
return (MethodHandle) handleOrError.get();
}
private static java.lang.invoke.MethodType createFromParcelImplType() {
var paramTypes = new Class<?>[]{
Parcel.class
};
return java.lang.invoke.MethodType.methodType(android.net.wifi.WifiLinkLayerStats.class, paramTypes);
}
/**
 * Uses cell 5 for the call site and cell 6 for the implementation handle.
 */
private static android.net.wifi.WifiLinkLayerStats[] newArray(WifiLinkLayerStats$1 $$robo$obj, int size) {
var callSite = Linkage.cells.get(5);
if (callSite == null) {
try {
callSite = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0),
                    null);
} catch (LinkageError error) {
callSite = Linkage.keep(5, null, error);
}
}

try {
// The size stays a primitive int here, because boxing it would break the exact
// (WifiLinkLayerStats$1, int) type.
return (android.net.wifi.WifiLinkLayerStats[]) ((CallSite) callSite.get()).getTarget().invokeExact($$robo$obj, size);
} catch(Throwable toRethrow) {
throw Linkage.pass(toRethrow);
}
}
private static java.lang.invoke.MethodType newArraySiteType() {
var paramTypes = new Class<?>[]{WifiLinkLayerStats$1.class, int.class};
return java.lang.invoke.MethodType.methodType(android.net.wifi.WifiLinkLayerStats[].class,
                paramTypes);
}
private static java.lang.invoke.MethodHandle newArrayHandle() {
var handleOrError = Linkage.cells.get(6);
if (handleOrError == null) {
try {
handleOrError = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(WifiLinkLayerStats$1.class, "$$robo$$android_net_wifi_WifiLinkLayerStats_1$newArray", newArrayImplType(), WifiLinkLayerStats$1.class),
                    null);
} catch (ReflectiveOperationException roe) {
handleOrError = Linkage.keep(6, null, Linkage.failure(roe));
} catch (LinkageError error) {
handleOrError = Linkage.keep(6, null, error);
}
}
return (MethodHandle) handleOrError.get();
}
private static java.lang.invoke.MethodType newArrayImplType() {
var paramTypes = new Class<?>[]{
int.class
};
return java.lang.invoke.MethodType.methodType(android.net.wifi.WifiLinkLayerStats[].class, paramTypes);
}
/**
 * Links through bootstrapInit with only lookup, name and type, and no implementation handle; it
 * uses cell 7 for the site and cell 8 for that bootstrap.
 */
private static java.lang.Object initializing(WifiLinkLayerStats$1 $$robo$obj) {
var callSite = Linkage.cells.get(7);
if (callSite == null) {
try {
callSite = Linkage.keep(7, 
                    Linkage.site(
                    bootstrapInitHandle(), 
                    MethodHandles.lookup(), 
                    "initializing", 
                    initializingType()
                ), null);
} catch (LinkageError error) {
callSite = Linkage.keep(7, null, error);
}
}

try {
return (java.lang.Object) ((CallSite) callSite.get()).getTarget().invokeExact($$robo$obj);
} catch(Throwable toRethrow) {
throw Linkage.pass(toRethrow);
}
}
private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
var mh = Linkage.cells.get(8);
if (mh == null) {
try {
mh = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit",
                    bootstrapInitType()), null);
} catch (ReflectiveOperationException roe) {
mh = Linkage.keep(8, null, Linkage.failure(roe));
} catch (LinkageError error) {
mh = Linkage.keep(8, null, error);
}
}
return (MethodHandle) mh.get();
}
/**
 * (Lookup, String, MethodType)CallSite, the three-argument form used by initializing.
 */
private static java.lang.invoke.MethodType bootstrapInitType() {
var paramTypes = new Class<?>[]{
MethodHandles.Lookup.class, 
String.class, 
MethodType.class
};
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, paramTypes);
}
private static java.lang.invoke.MethodType initializingType() {
var paramTypes = new Class<?>[]{
WifiLinkLayerStats$1.class
};
return java.lang.invoke.MethodType.methodType(java.lang.Object.class, paramTypes);
}
// Caches each linked call site or method handle, or the error from linking it, in its own cell.
private static final class Linkage {
/**
 * Nine cells: 0 to 2 serve the constructor (site, bootstrap, body), 3 and 4 createFromParcel, 5
 * and 6 newArray, and 7 and 8 initializing.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
final Object value;
final LinkageError error;
Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error; 
}
/**
 * compareAndSet from null keeps only the first stored entry, so when threads race, each gets back
 * the same value or error from the cell, and a losing thread's result is discarded.
 */
static Linkage keep(int cell, Object value, LinkageError error) {
cells.compareAndSet(cell, null, new Linkage(value, error));
return cells.get(cell);
}
/**
 * Exactly one of value and error is set by the callers shown, so this either throws the cached
 * error or returns the linked object.
 */
Object get() {
if (error != null) {
throw error;
}
return value;
}
/**
 * args[2] is the requested MethodType, since the args are lookup, name and type, followed by any
 * extras. Errors propagate as they are, and any other throwable from the bootstrap is wrapped in
 * BootstrapMethodError.
 */
static Object site(MethodHandle mh, Object... args) {
try {
Object site = mh.invokeWithArguments(args);
if (!(site instanceof CallSite)) {
throw new ClassCastException();
}

// For example, for createFromParcel the target must have exactly the type (WifiLinkLayerStats$1,
// Parcel)WifiLinkLayerStats from createFromParcelSiteType.
if (!((CallSite) site).getTarget().type().equals(args[2])) {
throw new WrongMethodTypeException();
}

return site;
} catch (Error e) {
throw e;
} catch (Throwable t) {
throw new BootstrapMethodError(t);
}
}
/**
 * Requires a handle with at least two parameters whose first is Lookup, then passes the handle's
 * result through an identity handle for the class in args[2], which converts it to that type.
 */
static Object constant(MethodHandle mh, Object... args) {
try {
if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
throw new BootstrapMethodError();
}

return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
} catch (Error e) {
throw e;
} catch (Throwable t) {
throw new BootstrapMethodError(t);
}
}
/**
 * Returns a LinkageError that is already the cause as it is. Otherwise it maps
 * IllegalAccessException to IllegalAccessError, NoSuchMethodException to NoSuchMethodError and
 * NoSuchFieldException to NoSuchFieldError, and anything else to IncompatibleClassChangeError,
 * keeping the message.
 */
static LinkageError failure(ReflectiveOperationException cause) {
if (cause.getCause() instanceof LinkageError) {
return (LinkageError) cause.getCause();
}

LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
if (cause instanceof IllegalAccessException) {
error = new IllegalAccessError(cause.getMessage());
}

if (cause instanceof NoSuchMethodException) {
error = new NoSuchMethodError(cause.getMessage());
}

if (cause instanceof NoSuchFieldException) {
error = new NoSuchFieldError(cause.getMessage());
}

// The new error's cause is the deeper cause when there is one, otherwise the reflective exception
// itself.
error.initCause(cause.getCause() == null ? cause : cause.getCause());
return error;
}
/**
 * T is inferred as an unchecked type at each call, and the cast is erased, so even a checked
 * exception is thrown unchanged without being declared.
 */
static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
throw (T) cause;
}
}
}
