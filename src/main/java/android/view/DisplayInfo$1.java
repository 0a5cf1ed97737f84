/*
 * Builds DisplayInfo objects from a Parcel, and DisplayInfo arrays of a given size, as a
 * Parcelable.Creator. The constructor and both public methods do not run their bodies directly.
 * Each calls a static helper that links a call site by giving InvokeDynamicSupport.bootstrap a
 * lookup, the method name, the call type, a handle to the matching private $$robo$$ body and 0.
 * The helper then invokes that site's target with the receiver and arguments. The constructor
 * first fills __robo_data__ through a separate "initializing" site linked by bootstrapInit. Every
 * site, handle and link error is cached in the nine slots of Linkage.cells.
 */
package android.view;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class DisplayInfo$1 implements Parcelable.Creator<DisplayInfo>, ShadowedObject {
public transient Object __robo_data__;
/**
 * Empty body that the constructor site is linked to, so constructing runs nothing beyond the init
 * step and the site call.
 */
private void $$robo$$android_view_DisplayInfo_1$__constructor__() {  }
/**
 * Body reached through createFromParcel's call site; it passes null as the second argument of the
 * DisplayInfo(Parcel, ...) constructor.
 */
private final DisplayInfo $$robo$$android_view_DisplayInfo_1$createFromParcel(final Parcel in) {
    return new DisplayInfo(in, null);
}
/**
 * The size is used as given: 0 yields an empty array, and a negative size throws
 * NegativeArraySizeException.
 */
private final DisplayInfo[] $$robo$$android_view_DisplayInfo_1$newArray(final int size) {
    return new DisplayInfo[size];
}
private void __constructor__() { $$robo$$android_view_DisplayInfo_1$__constructor__(); }
/**
 * $$robo$init runs first, so __robo_data__ is already set when the constructor site's target runs.
 */
DisplayInfo$1() { $$robo$init(); invokeConstructor(this); }
/**
 * The result comes from whatever target the bootstrap put in the site; when that target is the
 * private body, this returns new DisplayInfo(in, null).
 */
public DisplayInfo createFromParcel(final Parcel in) { return invokeCreateFromParcel(this, in); }
public DisplayInfo[] newArray(final int size) { return invokeNewArray(this, size); }
protected void $$robo$init() {
if (__robo_data__ == null) {
__robo_data__ = invokeInitializing(this);
}
}
public Object $$robo$getData() { return __robo_data__; }
/**
 * Slot 0 holds the constructor site. The bootstrap gets five arguments in the order bootstrapType
 * lists: lookup, "__constructor__", (DisplayInfo$1)void, the handle to the empty body, and 0.
 */
private static void invokeConstructor(final DisplayInfo$1 $$receiver) { Linkage $$link = Linkage.cells.get(0); if ($$link == null) { try {
$$link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
} catch (final LinkageError $$failure) {
$$link = Linkage.keep(0, null, $$failure);
} } try {
((CallSite)$$link.get()).getTarget().invokeExact($$receiver);
} catch (final Throwable $$problem) { throw Linkage.pass($$problem); } }
/**
 * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, which the constructor,
 * createFromParcel and newArray sites share. The init site instead uses bootstrapInit from slot 8,
 * whose type lacks the last two parameters.
 */
private static MethodHandle bootstrapHandle() { Linkage $$link = Linkage.cells.get(1); if ($$link == null) { try {
$$link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
} catch (final ReflectiveOperationException $$failure) {
$$link = Linkage.keep(1, null, Linkage.failure($$failure));
} catch (final LinkageError $$failure) {
$$link = Linkage.keep(1, null, $$failure);
} } return (MethodHandle)($$link.get()); }
private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class}); }
private static MethodType constructorType() { return MethodType.methodType(void.class, new Class<?>[] {DisplayInfo$1.class}); }
/**
 * findSpecial with DisplayInfo$1 as the caller binds the private body non-virtually and prepends
 * the receiver. The handle therefore has type (DisplayInfo$1)void, matching constructorType, even
 * though noArgConstructorType lists no parameters.
 */
private static MethodHandle constructorHandle() { Linkage $$link = Linkage.cells.get(2); if ($$link == null) { try {
$$link = Linkage.keep(2, MethodHandles.lookup().findSpecial(DisplayInfo$1.class, "$$robo$$android_view_DisplayInfo_1$__constructor__", noArgConstructorType(), DisplayInfo$1.class), null);
} catch (final ReflectiveOperationException $$failure) {
$$link = Linkage.keep(2, null, Linkage.failure($$failure));
} catch (final LinkageError $$failure) {
$$link = Linkage.keep(2, null, $$failure);
} } return (MethodHandle)($$link.get()); }
private static MethodType noArgConstructorType() { return MethodType.methodType(void.class, new Class<?>[] {}); }
/**
 * Slot 3 caches the createFromParcel site. Its call type, (DisplayInfo$1, Parcel)DisplayInfo, is
 * the slot 4 handle's type with the receiver made explicit, and site() rejects a target of any
 * other type.
 */
private static DisplayInfo invokeCreateFromParcel(final DisplayInfo$1 $$receiver, final Parcel parcel) { Linkage $$link = Linkage.cells.get(3); if ($$link == null) { try {
$$link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
} catch (final LinkageError $$failure) {
$$link = Linkage.keep(3, null, $$failure);
} } try {
// The DisplayInfo cast makes the invokeExact call's static return type match the site exactly; any
// other static type would throw WrongMethodTypeException.
return (DisplayInfo)((CallSite)$$link.get()).getTarget().invokeExact($$receiver, parcel);
} catch (final Throwable $$problem) { throw Linkage.pass($$problem); } }
private static MethodType createFromParcelSiteType() { return MethodType.methodType(DisplayInfo.class, new Class<?>[] {DisplayInfo$1.class, Parcel.class}); }
private static MethodHandle createFromParcelHandle() { Linkage $$link = Linkage.cells.get(4); if ($$link == null) { try {
$$link = Linkage.keep(4, MethodHandles.lookup().findSpecial(DisplayInfo$1.class, "$$robo$$android_view_DisplayInfo_1$createFromParcel", createFromParcelMethodType(), DisplayInfo$1.class), null);
} catch (final ReflectiveOperationException $$failure) {
$$link = Linkage.keep(4, null, Linkage.failure($$failure));
} catch (final LinkageError $$failure) {
$$link = Linkage.keep(4, null, $$failure);
} } return (MethodHandle)($$link.get()); }
private static MethodType createFromParcelMethodType() { return MethodType.methodType(DisplayInfo.class, new Class<?>[] {Parcel.class}); }
/**
 * Slots 5 and 6 hold the newArray site and its body handle; count stays a primitive int to match
 * (DisplayInfo$1, int)DisplayInfo[].
 */
private static DisplayInfo[] invokeNewArray(final DisplayInfo$1 $$receiver, final int count) { Linkage $$link = Linkage.cells.get(5); if ($$link == null) { try {
$$link = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
} catch (final LinkageError $$failure) {
$$link = Linkage.keep(5, null, $$failure);
} } try {
return (DisplayInfo[])((CallSite)$$link.get()).getTarget().invokeExact($$receiver, count);
} catch (final Throwable $$problem) { throw Linkage.pass($$problem); } }
private static MethodType newArraySiteType() { return MethodType.methodType(DisplayInfo[].class, new Class<?>[] {DisplayInfo$1.class, int.class}); }
private static MethodHandle newArrayHandle() { Linkage $$link = Linkage.cells.get(6); if ($$link == null) { try {
$$link = Linkage.keep(6, MethodHandles.lookup().findSpecial(DisplayInfo$1.class, "$$robo$$android_view_DisplayInfo_1$newArray", newArrayMethodType(), DisplayInfo$1.class), null);
} catch (final ReflectiveOperationException $$failure) {
$$link = Linkage.keep(6, null, Linkage.failure($$failure));
} catch (final LinkageError $$failure) {
$$link = Linkage.keep(6, null, $$failure);
} } return (MethodHandle)($$link.get()); }
private static MethodType newArrayMethodType() { return MethodType.methodType(DisplayInfo[].class, new Class<?>[] {int.class}); }
/**
 * Slot 7 holds the initializing site, linked with only a lookup, the name and the type through
 * bootstrapInit from slot 8. Only $$robo$init calls this helper.
 */
private static Object invokeInitializing(final DisplayInfo$1 $$receiver) { Linkage $$link = Linkage.cells.get(7); if ($$link == null) { try {
$$link = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
} catch (final LinkageError $$failure) {
$$link = Linkage.keep(7, null, $$failure);
} } try {
return (Object)((CallSite)$$link.get()).getTarget().invokeExact($$receiver);
} catch (final Throwable $$problem) { throw Linkage.pass($$problem); } }
private static MethodHandle bootstrapInitHandle() { Linkage $$link = Linkage.cells.get(8); if ($$link == null) { try {
$$link = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
} catch (final ReflectiveOperationException $$failure) {
$$link = Linkage.keep(8, null, Linkage.failure($$failure));
} catch (final LinkageError $$failure) {
$$link = Linkage.keep(8, null, $$failure);
} } return (MethodHandle)($$link.get()); }
private static MethodType bootstrapInitType() { return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class}); }
private static MethodType initializingType() { return MethodType.methodType(Object.class, new Class<?>[] {DisplayInfo$1.class}); }
// Per-slot cache of a linked call site or handle, or of the error that linking raised.
private static final class Linkage {
/**
 * Nine slots, 0 to 8, one per cached site or handle. Every helper hard-codes its index, so adding
 * a link means growing this size and picking a fresh index.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
final Object value;
final LinkageError error;
Linkage(final Object value, final LinkageError error) {
this.value = value;
this.error = error;
}
/**
 * First write wins: if another thread filled the slot first, its entry is kept and returned in
 * place of the one just built.
 */
static Linkage keep(final int i, final Object value, final LinkageError error) {
cells.compareAndSet(i, null, new Linkage(value, error));
return cells.get(i);
}
/**
 * A cached failure is thrown again on every call, so a link that failed once keeps failing the
 * same way rather than retrying.
 */
Object get() {
if (error != null) throw error;
return value;
}
/**
 * parameters[2] is the call type, so a bootstrap returning a site whose target has another type
 * fails here rather than at invokeExact. Errors propagate unchanged, and checked exceptions become
 * BootstrapMethodError.
 */
static Object site(final MethodHandle bootstrap, final Object... parameters) {
try {
final Object value = bootstrap.invokeWithArguments(parameters);
if (!(value instanceof CallSite)) throw new ClassCastException();
if (!(((CallSite)value).getTarget().type().equals(parameters[2]))) throw new WrongMethodTypeException();
return value;
}
catch (final Error problem) { throw problem; }
catch (final Throwable problem) { throw new BootstrapMethodError(problem); } }
/**
 * Refuses bootstraps without a leading Lookup parameter. Otherwise it passes the bootstrap's
 * result through an identity handle of the class in parameters[2], which converts the result to
 * that class or throws.
 */
static Object constant(final MethodHandle bootstrap, final Object... parameters) {
try {
if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
return MethodHandles.identity((Class)parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
}
catch (final Error problem) { throw problem; }
catch (final Throwable problem) { throw new BootstrapMethodError(problem); } }
/**
 * Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError carrying the same
 * message, with that exception as its cause.
 */
static LinkageError failure(final ReflectiveOperationException failure) {
if (failure.getCause() instanceof LinkageError) return (LinkageError)(failure.getCause());
LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
// The cause is the underlying cause when one exists, else the reflective exception itself, so the
// original stack trace is kept.
error.initCause((failure.getCause() == null) ? failure : failure.getCause());
return error;
}
// Rethrows any throwable without declaring it.
static <T extends Throwable> RuntimeException pass(final Throwable problem) throws T { throw (T)problem; }
}
}
