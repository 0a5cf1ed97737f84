/*
 * Implements the Parcelable creator for BatteryProperties: it rebuilds instances from a Parcel and
 * allocates typed arrays, but every entry point, the constructor included, goes through a lazily
 * linked CallSite rather than running its body directly. Each public method hands off to a static
 * *Site helper. On first use, that helper asks InvokeDynamicSupport's bootstrap for a CallSite and
 * passes it the handle of the matching private $$robo$$ body, found with findSpecial. Handles,
 * call sites and linkage errors are cached in the static Linkage.cells slots, which all instances
 * share. The constructor runs $$robo$init before constructorSite, so __robo_data__ is set before
 * the constructor call site is invoked.
 */
package android.os;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class BatteryProperties$1
implements Parcelable.Creator<BatteryProperties>,
ShadowedObject {

/**
 * Empty body, reached only through the handle cached in slot 2, so it must keep this exact name
 * and its no-argument void type for findSpecial to resolve it.
 */
private void $$robo$$android_os_BatteryProperties_1$__constructor__() {}
private final BatteryProperties $$robo$$android_os_BatteryProperties_1$createFromParcel(final Parcel in) {
// Reads the instance through the two-argument BatteryProperties constructor, with null as the
// second argument.
return new BatteryProperties(in, null);
}
private final BatteryProperties[] $$robo$$android_os_BatteryProperties_1$newArray(final int size) {
// The size becomes the array length: 0 yields an empty array and a negative size throws
// NegativeArraySizeException.
return new BatteryProperties[size];
}

private void __constructor__() {
$$robo$$android_os_BatteryProperties_1$__constructor__();
}
BatteryProperties$1() {
// Order matters here: the data slot is filled first, then the constructor call site runs on this.
$$robo$init();
constructorSite(this);
}

// methods
@Override
public BatteryProperties createFromParcel(final Parcel in) {
// Goes through the call site in slot 3 instead of calling the private body, passing this and the
// parcel to the site's target.
return createFromParcelSite(this,in);
}
@Override
public BatteryProperties[] newArray(final int size) {
return newArraySite(this,size);
}

/**
 * Holds whatever initializingSite returned; transient, so Java serialization skips it.
 */
public transient java.lang.Object __robo_data__;

protected void $$robo$init() {
// The null check means the site is only invoked while the field is unset; if the site returns
// null, the next call invokes it again.
if (__robo_data__ == null) {
__robo_data__ = initializingSite(this);
}
}
public java.lang.Object $$robo$getData() {
return __robo_data__;
}

private static void constructorSite(final BatteryProperties$1 self) {
// Slot 0 caches the constructor's call site, or the error from linking it.
Linkage linked = Linkage.cells.get(0);
if (linked == null) {
try {
    linked= Linkage.keep(0,
    Linkage.site(bootstrapHandle(),MethodHandles.lookup(),
            "__constructor__",constructorType(),constructorHandle(),0),null);
} catch (final LinkageError e) {
    // A failed link is cached too, so linked.get() rethrows the same LinkageError on this and
    // every later construction.
    linked = Linkage.keep(0,null,e);
}
}
try {
((CallSite) linked.get()).getTarget().invokeExact(self);
} catch (final Throwable t) {
    // pass rethrows the target's Throwable unchanged, checked or not; the throw keyword only
    // satisfies the compiler.
    throw Linkage.pass(t);
}
}
/**
 * Returns the MethodHandle for the InvokeDynamicSupport.bootstrap method.
 */
private static MethodHandle bootstrapHandle() {
// Slot 1 holds the bootstrap handle, shared by the three helpers that link through bootstrap.
Linkage linked = Linkage.cells.get(1);
if (linked == null) {
try {
   linked = Linkage.keep(1,
   MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",
           bootstrapType()),null);
} catch (final ReflectiveOperationException e) {
   linked = Linkage.keep(1,null,Linkage.failure(e));
} catch (final LinkageError e) {
   linked = Linkage.keep(1,null,e);
}
}
return (MethodHandle) linked.get();
}
private static MethodType bootstrapType() {
// findStatic needs this exact signature: lookup, name, method type, target handle, and an int,
// which callers pass as 0.
return MethodType.methodType(CallSite.class,new Class<?>[] {MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class});
}
private static MethodType constructorType() {
return MethodType.methodType(void.class,new Class<?>[] {BatteryProperties$1.class});
}
private static MethodHandle constructorHandle() {
Linkage linked = Linkage.cells.get(2);
if (linked == null) {
try {
    // findSpecial with this class as caller binds the private method without virtual dispatch; the
    // handle's type is (BatteryProperties$1)void, which equals constructorType and so passes the
    // type check in site().
    linked = Linkage.keep(2,
    MethodHandles.lookup().findSpecial(BatteryProperties$1.class,
            "$$robo$$android_os_BatteryProperties_1$__constructor__",
            noArgsVoidType(),BatteryProperties$1.class),null);
} catch (final ReflectiveOperationException e) {
    linked = Linkage.keep(2,null,Linkage.failure(e));
} catch (final LinkageError e) {
    linked = Linkage.keep(2,null,e);
}
}
return (MethodHandle) linked.get();
}
/**
 * Method type of a void method without parameters.
 */
private static MethodType noArgsVoidType() {
return MethodType.methodType(void.class,new Class<?>[] {});
}
private static BatteryProperties createFromParcelSite(final BatteryProperties$1 self,final Parcel in) {
Linkage linked = Linkage.cells.get(3);
if (linked == null) {
try {
    linked= Linkage.keep(3,
    Linkage.site(bootstrapHandle(),MethodHandles.lookup(),
            "createFromParcel",createFromParcelSiteType(),createFromParcelHandle(),0),null);
} catch (final LinkageError e) {
    linked = Linkage.keep(3,null,e);
}
}
try {
// invokeExact needs the cast and argument types to match createFromParcelSiteType exactly, or it
// throws WrongMethodTypeException.
return (BatteryProperties) ((CallSite)linked.get()).getTarget().invokeExact(self,in);
} catch (final Throwable t) {
 throw Linkage.pass(t);
}
}
/**
 * The receiver is prepended to createFromParcelType's parameters, giving (BatteryProperties$1,
 * Parcel)BatteryProperties.
 */
private static MethodType createFromParcelSiteType() {
return MethodType.methodType(BatteryProperties.class,new Class<?>[] {BatteryProperties$1.class,Parcel.class});
}
private static MethodHandle createFromParcelHandle() {
Linkage linked = Linkage.cells.get(4);
if (linked == null) {
try {
    linked = Linkage.keep(4,
    MethodHandles.lookup().findSpecial(BatteryProperties$1.class,
            "$$robo$$android_os_BatteryProperties_1$createFromParcel",
            createFromParcelType(),BatteryProperties$1.class),null);
} catch (final ReflectiveOperationException e) {
    linked = Linkage.keep(4,null,Linkage.failure(e));
} catch (final LinkageError e) {
    linked = Linkage.keep(4,null,e);
}
}
return (MethodHandle) linked.get();
}
private static MethodType createFromParcelType() {
return MethodType.methodType(BatteryProperties.class,new Class<?>[] {Parcel.class});
}
private static BatteryProperties[] newArraySite(final BatteryProperties$1 self,final int size) {
Linkage linked = Linkage.cells.get(5);
if (linked == null) {
try {
    linked= Linkage.keep(5,
    Linkage.site(bootstrapHandle(),MethodHandles.lookup(),
            "newArray",newArraySiteType(),newArrayHandle(),0),null);
} catch (final LinkageError e) {
    linked = Linkage.keep(5,null,e);
}
}
try {
// The cast to BatteryProperties[] and the (self, int) arguments match newArraySiteType exactly, as
// invokeExact requires.
return (BatteryProperties[]) ((CallSite)linked.get()).getTarget().invokeExact(self,size);
} catch (final Throwable t) {
 throw Linkage.pass(t);
}
}
private static MethodType newArraySiteType() {
return MethodType.methodType(BatteryProperties[].class,new Class<?>[] {BatteryProperties$1.class,int.class});
}
private static MethodHandle newArrayHandle() {
Linkage linked = Linkage.cells.get(6);
if (linked == null) {
try {
    linked = Linkage.keep(6,
    MethodHandles.lookup().findSpecial(BatteryProperties$1.class,
            "$$robo$$android_os_BatteryProperties_1$newArray",
            newArrayType(),BatteryProperties$1.class),null);
} catch (final ReflectiveOperationException e) {
    linked = Linkage.keep(6,null,Linkage.failure(e));
} catch (final LinkageError e) {
    linked = Linkage.keep(6,null,e);
}
}
return (MethodHandle) linked.get();
}
private static MethodType newArrayType() {
return MethodType.methodType(BatteryProperties[].class,new Class<?>[] {int.class});
}
private static java.lang.Object initializingSite(final BatteryProperties$1 self) {
Linkage linked = Linkage.cells.get(7);
if (linked == null) {
try {
// Links through the three-argument bootstrapInit, so no target handle or int is passed.
linked = Linkage.keep(7,Linkage.site(bootstrapInitHandle(),MethodHandles.lookup(),
 "initializing",initializingType()),null);
} catch (final LinkageError e) {
 linked = Linkage.keep(7,null,e);
}
}
try {
return (java.lang.Object) ((CallSite)linked.get()).getTarget().invokeExact(self);
} catch (final Throwable t) {
 throw Linkage.pass(t);
}
}
/**
 * Returns the MethodHandle for the InvokeDynamicSupport.bootstrapInit method.
 */
private static MethodHandle bootstrapInitHandle() {
Linkage linked = Linkage.cells.get(8);
if (linked == null) {
try {
linked = Linkage.keep(8,
MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",
        bootstrapInitType()),null);
} catch (final ReflectiveOperationException e) {
linked = Linkage.keep(8,null,Linkage.failure(e));
} catch (final LinkageError e) {
linked = Linkage.keep(8,null,e);
}
}
return (MethodHandle) linked.get();
}
private static MethodType bootstrapInitType() {
return MethodType.methodType(CallSite.class,new Class<?>[] {MethodHandles.Lookup.class,String.class,MethodType.class});
}
private static MethodType initializingType() {
return MethodType.methodType(java.lang.Object.class,new Class<?>[] {BatteryProperties$1.class});
}

private static final class Linkage {

/**
 * Slot use: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 and 4 createFromParcel
 * site and body, 5 and 6 newArray site and body, 7 initializing site, 8 bootstrapInit handle.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

final Object value;
/**
 * When error is non-null the slot failed, and get() throws it instead of returning value.
 */
final LinkageError error;

Linkage(final Object v,final LinkageError e) {
 value = v; error = e;
}
static Linkage keep(final int c,final Object v,final LinkageError e) {
// compareAndSet keeps the first Linkage stored; a thread that loses the race drops its own and
// returns the winner's, so every caller sees one result per slot.
cells.compareAndSet(c,null,new Linkage(v,e));
return cells.get(c);
}
Object get() {
if (error == null) {
return value;
} else {
throw error;
}
}
static Object site(final MethodHandle bs,final Object... args) {
try {
final Object cs = bs.invokeWithArguments(args);
if (cs instanceof CallSite) {
   // args[0] is the lookup, args[1] the name and args[2] the caller's MethodType, so a site whose
   // target has any other type is rejected.
   if (((CallSite) cs).getTarget().type().equals(args[2])) {
       return cs;
   }
   throw new WrongMethodTypeException();
} else {
   throw new ClassCastException();
}
} catch (final Error e) {
    throw e;
} catch (final Throwable t) {
    throw new BootstrapMethodError(t);
}
}
static Object constant(final MethodHandle bs,final Object... args) {
try {
if ((bs.type().parameterCount() < 2) || (bs.type().parameterType(0) != MethodHandles.Lookup.class)) {
    throw new BootstrapMethodError();
}
final Object v = bs.invokeWithArguments(args);
return MethodHandles.identity((Class<?>) args[2]).invoke(v);
} catch (final Error e) {
    throw e;
} catch (final Throwable t) {
    throw new BootstrapMethodError(t);
}
}

static LinkageError failure(final ReflectiveOperationException reflectFailure) {
// When the reflective failure already wraps a LinkageError, that error is returned unchanged.
if (reflectFailure.getCause() instanceof LinkageError) {
    return (LinkageError) reflectFailure.getCause();
}
// IncompatibleClassChangeError is the default; the checks below replace it, for example
// NoSuchMethodException becomes NoSuchMethodError.
LinkageError failure= new IncompatibleClassChangeError(reflectFailure.getMessage());
if (reflectFailure instanceof IllegalAccessException) {
    failure= new IllegalAccessError(reflectFailure.getMessage());
}
if (reflectFailure instanceof NoSuchMethodException) {
    failure= new NoSuchMethodError(reflectFailure.getMessage());
}
if (reflectFailure instanceof NoSuchFieldException) {
    failure= new NoSuchFieldError(reflectFailure.getMessage());
}
// The cause is the underlying cause when present, otherwise the reflective exception itself.
failure.initCause((reflectFailure.getCause() == null) ? reflectFailure : reflectFailure.getCause());
return failure;
}

@SuppressWarnings("unchecked")
static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
 // The cast to T is erased, so any Throwable escapes unwrapped and callers need no throws clause.
 throw (T) t;
}

}

}
