/*
 * Acts as the Parcelable.Creator for ConfigurationInfo, but its public methods never run their
 * bodies directly. The constructor, createFromParcel and newArray each hand the instance to a
 * static link helper. On first use that helper asks InvokeDynamicSupport for a CallSite aimed at
 * the matching private $$robo$$ method, stores it in a shared Linkage.cells slot, and then invokes
 * the site's target. Before the constructor body is linked, the constructor fills __robo_data__
 * through a separate initializing site. Slots are shared by all instances and threads, and a
 * failed link is stored too and rethrown on each later use of that slot.
 */
package android.content.pm;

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

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public
class ConfigurationInfo$1 implements Parcelable.Creator<ConfigurationInfo>, ShadowedObject
{
/**
 * Target of the constructor call site; it has no state to set up.
 */
private void $$robo$$android_content_pm_ConfigurationInfo_1$__constructor__(){
}
private final android.content.pm.ConfigurationInfo $$robo$$android_content_pm_ConfigurationInfo_1$createFromParcel(android.os.Parcel source){
    // Body reached through the createFromParcel call site; the ConfigurationInfo constructor it
    // calls does the reading from source.
    return new ConfigurationInfo(source, null);
}
private final android.content.pm.ConfigurationInfo[] $$robo$$android_content_pm_ConfigurationInfo_1$newArray(int size){
    // Body reached through the newArray call site; the elements start null, and a negative size
    // throws NegativeArraySizeException.
    return new ConfigurationInfo[size];
}
/**
 * Holds whatever the initializing call site returns and is handed out by $$robo$getData; transient
 * keeps it out of Java serialization.
 */
public transient Object __robo_data__;
private void __constructor__(){
$$robo$$android_content_pm_ConfigurationInfo_1$__constructor__();
}

ConfigurationInfo$1() {
// Fills __robo_data__ before the constructor call site is linked and invoked.
$$robo$init();
linkConstructor(this);}

public  android.content.pm.ConfigurationInfo createFromParcel(android.os.Parcel source) {
return linkCreateFromParcel(this, source);}

public  android.content.pm.ConfigurationInfo[] newArray(int size) {
return linkNewArray(this, size);}

protected void $$robo$init() {
// The null check means only the first call fills the field, so a repeated call keeps the existing
// data.
if (__robo_data__ == null) {
__robo_data__=linkInitializing(this) ;
}
}

@Override
public Object $$robo$getData() {
return __robo_data__ ;
}

/** Caches linked call sites and method handles, one cell per site. */
private static final class Linkage {
/**
 * Nine slots. Slots 0, 3, 5 and 7 hold call sites, 1 and 8 hold bootstrap handles, and 2, 4 and 6
 * hold target method handles.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9) ;

final Object value ;

/**
 * Non-null when linking this slot failed, in which case get rethrows it instead of returning
 * value.
 */
final LinkageError error ;

Linkage(Object value, LinkageError error) {
this.value=value ;
this.error=error ;
}

static Linkage keep(int cell, Object value, LinkageError error) {
// compareAndSet installs an entry only into an empty slot. If two threads link slot 3 at once,
// both read back the winner's entry and the loser's is dropped.
cells.compareAndSet(cell, null, new Linkage( value, error) ) ;
return cells.get(cell) ;
}

Object get() {
if (error != null) {
throw error ;
}
return value ;
}

static Object site(MethodHandle bootstrap, Object... arguments) {
try {
Object made = bootstrap.invokeWithArguments(arguments) ;
if (!(made instanceof CallSite)) {
throw new ClassCastException() ;
}
// arguments[2] is the MethodType the caller asked for. invokeExact later needs the target to have
// exactly that type, so a mismatch is rejected here at link time.
if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
throw new WrongMethodTypeException() ;
}
return made ;
}
 catch (Error error) {
// Errors, including LinkageErrors, pass through unchanged, while checked exceptions become
// BootstrapMethodError, so the link helpers only need to catch LinkageError.
throw error ;
}
 catch (Throwable throwable) {
throw new BootstrapMethodError( throwable) ;
}
}

static Object constant(MethodHandle bootstrap, Object... arguments) {
try {
if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) !=MethodHandles.Lookup.class) {
throw new BootstrapMethodError() ;
}
return MethodHandles.identity( (Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)) ;
}
 catch (Error error) {
throw error ;
}
 catch (Throwable throwable) {
throw new BootstrapMethodError( throwable) ;
}
}

/**
 * Turns a reflective lookup failure into the matching LinkageError. For example,
 * NoSuchMethodException becomes NoSuchMethodError, IllegalAccessException becomes
 * IllegalAccessError, and anything else becomes IncompatibleClassChangeError. A LinkageError
 * already wrapped as the cause is returned as is.
 */
static LinkageError failure(ReflectiveOperationException cause) {
if ( cause.getCause() instanceof LinkageError) {
return (LinkageError) cause.getCause() ;
}
LinkageError result=new IncompatibleClassChangeError( cause.getMessage()) ;
if ( cause instanceof IllegalAccessException) {
result=new IllegalAccessError( cause.getMessage()) ;
}
 if ( cause instanceof NoSuchMethodException) {
result=new NoSuchMethodError( cause.getMessage()) ;
}
 if ( cause instanceof NoSuchFieldException) {
result=new NoSuchFieldError( cause.getMessage()) ;
}
// Chains the underlying cause when there is one, otherwise the reflective exception itself.
result.initCause(cause.getCause()==null ? cause : cause.getCause() ) ;
return result ;
}

/**
 * The unchecked cast to T lets any Throwable escape without wrapping or a throws clause. It never
 * returns, and callers write throw pass(t) so the compiler sees the branch end.
 */
static<T extends Throwable> RuntimeException pass(Throwable t) throws T{
throw (T)t ;
}
}

private static void linkConstructor(ConfigurationInfo$1 self) {
Linkage linkage = Linkage.cells.get(0) ;
if (linkage == null) {
try {
// Slot 0 holds the constructor site, typed (ConfigurationInfo$1)void. The trailing 0 fills the
// bootstrap's int parameter.
linkage = Linkage.keep( 0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),constructorHandle(), 0 ), null) ;
}
 catch (LinkageError error) {
// A failure is kept in the slot, so later constructions rethrow the same error without retrying
// the link.
linkage = Linkage.keep( 0, null, error) ;
}
}
try {
((CallSite) linkage.get()).getTarget().invokeExact(self) ;
return ;
}
 catch (Throwable throwable) {
// Any throwable from the target, checked or not, is rethrown unchanged.
throw Linkage.pass(throwable) ;
}
}

private static MethodHandle bootstrapHandle() {
Linkage linkage = Linkage.cells.get(1) ;
if (linkage == null) {
try {
linkage = Linkage.keep( 1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()), null) ;
}
 catch (ReflectiveOperationException cause) {
linkage = Linkage.keep( 1, null, Linkage.failure(cause)) ;
}
 catch (LinkageError error) {
linkage = Linkage.keep( 1, null, error) ;
}
}
return (MethodHandle) linkage.get() ;
}

private static MethodType bootstrapType() {
// Parameter order mirrors the arguments passed to site: lookup, name, type, target handle, int.
return MethodType.methodType(CallSite.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class,MethodHandle.class, int.class});
}

private static MethodType constructorType() {
return MethodType.methodType( void.class, new Class<?>[]{ ConfigurationInfo$1.class}) ;
}

private static MethodHandle constructorHandle() {
Linkage linkage = Linkage.cells.get(2) ;
if (linkage == null) {
try {
// findSpecial with this class as caller gives a non-virtual handle to the private body and
// prepends the receiver. That turns ()void into (ConfigurationInfo$1)void, which equals
// constructorType.
linkage = Linkage.keep( 2, MethodHandles.lookup().findSpecial( ConfigurationInfo$1.class,"$$robo$$android_content_pm_ConfigurationInfo_1$__constructor__",noArgsType(),ConfigurationInfo$1.class), null) ;
}
 catch (ReflectiveOperationException cause) {
linkage = Linkage.keep( 2, null, Linkage.failure(cause)) ;
}
 catch (LinkageError error) {
linkage = Linkage.keep( 2, null, error) ;
}
}
return (MethodHandle) linkage.get() ;
}

private static MethodType noArgsType() {
return MethodType.methodType( void.class, new Class<?>[]{}) ;
}

private static android.content.pm.ConfigurationInfo linkCreateFromParcel(ConfigurationInfo$1 self,android.os.Parcel source) {
Linkage linkage = Linkage.cells.get(3) ;
if (linkage == null) {
try {
linkage = Linkage.keep( 3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(),createFromParcelHandle(), 0 ), null) ;
}
 catch (LinkageError error) {
linkage = Linkage.keep( 3, null, error) ;
}
}
try {
// The cast keeps the symbolic return type ConfigurationInfo that invokeExact must match.
return (android.content.pm.ConfigurationInfo) ((CallSite) linkage.get()).getTarget().invokeExact(self, source) ;
}
 catch (Throwable throwable) {
throw Linkage.pass(throwable) ;
}
}

private static MethodType createFromParcelType() {
// The receiver comes first here. The impl type below omits it because findSpecial adds it back.
return MethodType.methodType( ConfigurationInfo.class, new Class<?>[]{ ConfigurationInfo$1.class, Parcel.class}) ;
}

private static MethodHandle createFromParcelHandle() {
Linkage linkage = Linkage.cells.get(4) ;
if (linkage == null) {
try {
linkage = Linkage.keep( 4, MethodHandles.lookup().findSpecial( ConfigurationInfo$1.class,"$$robo$$android_content_pm_ConfigurationInfo_1$createFromParcel",createFromParcelImplType(),ConfigurationInfo$1.class), null) ;
}
 catch (ReflectiveOperationException cause) {
linkage = Linkage.keep( 4, null, Linkage.failure(cause)) ;
}
 catch (LinkageError error) {
linkage = Linkage.keep( 4, null, error) ;
}
}
return (MethodHandle) linkage.get() ;
}

private static MethodType createFromParcelImplType() {
return MethodType.methodType( ConfigurationInfo.class, new Class<?>[]{ Parcel.class}) ;
}

private static android.content.pm.ConfigurationInfo[] linkNewArray(ConfigurationInfo$1 self,int size) {
Linkage linkage = Linkage.cells.get(5) ;
if (linkage == null) {
try {
linkage = Linkage.keep( 5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(),newArrayHandle(), 0 ), null) ;
}
 catch (LinkageError error) {
linkage = Linkage.keep( 5, null, error) ;
}
}
try {
// The cast to the array type matches newArrayType's return type, as invokeExact requires.
return (android.content.pm.ConfigurationInfo[]) ((CallSite) linkage.get()).getTarget().invokeExact(self, size) ;
}
 catch (Throwable throwable) {
throw Linkage.pass(throwable) ;
}
}

private static MethodType newArrayType() {
return MethodType.methodType( ConfigurationInfo[].class, new Class<?>[]{ ConfigurationInfo$1.class, int.class}) ;
}

private static MethodHandle newArrayHandle() {
Linkage linkage = Linkage.cells.get(6) ;
if (linkage == null) {
try {
linkage = Linkage.keep( 6, MethodHandles.lookup().findSpecial( ConfigurationInfo$1.class,"$$robo$$android_content_pm_ConfigurationInfo_1$newArray",newArrayImplType(),ConfigurationInfo$1.class), null) ;
}
 catch (ReflectiveOperationException cause) {
linkage = Linkage.keep( 6, null, Linkage.failure(cause)) ;
}
 catch (LinkageError error) {
linkage = Linkage.keep( 6, null, error) ;
}
}
return (MethodHandle) linkage.get() ;
}

private static MethodType newArrayImplType() {
return MethodType.methodType( ConfigurationInfo[].class, new Class<?>[]{ int.class}) ;
}

private static Object linkInitializing(ConfigurationInfo$1 self) {
Linkage linkage = Linkage.cells.get(7) ;
if (linkage == null) {
try {
// bootstrapInit takes only lookup, name and type, so three arguments reach site, and arguments[2]
// is still the requested type.
linkage = Linkage.keep( 7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null) ;
}
 catch (LinkageError error) {
linkage = Linkage.keep( 7, null, error) ;
}
}
try {
// The (Object) cast keeps the symbolic return type equal to initializingType's Object.
return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self) ;
}
 catch (Throwable throwable) {
throw Linkage.pass(throwable) ;
}
}

private static MethodHandle bootstrapInitHandle() {
Linkage linkage = Linkage.cells.get(8) ;
if (linkage == null) {
try {
// Slot 8 holds the bootstrapInit handle, kept apart from slot 1 because its signature lacks the
// handle and int parameters.
linkage = Linkage.keep( 8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType()), null) ;
}
 catch (ReflectiveOperationException cause) {
linkage = Linkage.keep( 8, null, Linkage.failure(cause)) ;
}
 catch (LinkageError error) {
linkage = Linkage.keep( 8, null, error) ;
}
}
return (MethodHandle) linkage.get() ;
}

private static MethodType bootstrapInitType() {
return MethodType.methodType(CallSite.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class});
}

private static MethodType initializingType() {
return MethodType.methodType( Object.class, new Class<?>[]{ ConfigurationInfo$1.class}) ;
}

}
