/*
 * Declares a marker interface with a nested Concrete class, whose constructor first fills its
 * per-object data and then runs its constructor body through a linked call site. constructorSite
 * links __constructor__ through InvokeDynamicSupport.bootstrap, passing a handle to the private
 * body method and the index 0. initializeData links the data call through bootstrapInit. All five
 * links live in the shared Linkage cells: 0 is the constructor site, 1 the bootstrap handle, 2 the
 * body handle, 3 the data site and 4 the bootstrapInit handle.
 */
package android.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InstrumentedInterface;
import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public interface NoCopySpan extends InstrumentedInterface {

/**
 * As an interface member this class is implicitly public and static. Each instance has its own
 * __robo_data__ but shares the cached links with every other instance.
 */
static class Concrete implements NoCopySpan, ShadowedObject{

private void $$robo$$android_text_NoCopySpan_Concrete$__constructor__() {
}

public transient Object __robo_data__;

@SuppressWarnings("UnusedDeclaration")
private void __constructor__() {
// Forwards to the empty body method, the same one constructorHandle targets.
$$robo$$android_text_NoCopySpan_Concrete$__constructor__();
}

public Concrete() {
// Runs before constructorSite, so __robo_data__ is already set when the constructor call site is
// invoked.
$$robo$init();
constructorSite(this);
}

protected void $$robo$init(){
if (__robo_data__ == null)  __robo_data__ = initializeData(this);
}
public Object $$robo$getData() {
return __robo_data__;
}

@SuppressWarnings("UnusedDeclaration")
private static void constructorSite(NoCopySpan.Concrete robo$instance) {
Linkage robo$cell;
robo$cell = Linkage.cells.get(0);
// On first use the bootstrap receives the lookup, the name __constructor__, the type
// (Concrete)void, the body handle and 0. The resulting site, or the LinkageError, goes into cell 0
// for all later constructions.
if (robo$cell == null) try {robo$cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);}
catch (LinkageError robo$bootstrap) {robo$cell = Linkage.keep(0, null, robo$bootstrap);}
// Passes only the instance and expects no result, which matches constructorType exactly as
// invokeExact requires.
try {((CallSite)robo$cell.get()).getTarget().invokeExact(robo$instance);}
catch (Throwable robo$failure) {throw Linkage.pass(robo$failure);}
}
private static MethodHandle bootstrapHandle() {
Linkage robo$cell;
robo$cell = Linkage.cells.get(1);
if (robo$cell == null) try {robo$cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);}
catch (ReflectiveOperationException robo$cause) {robo$cell = Linkage.keep(1, null, Linkage.failure(robo$cause));}
catch (LinkageError robo$failure) {robo$cell = Linkage.keep(1, null, robo$failure);}
return (MethodHandle)robo$cell.get();
}
private static MethodType bootstrapType() {
Class<?>[] robo$arguments;
// Beyond the usual lookup, name and type, this bootstrap takes a MethodHandle and an int, in the
// order constructorSite supplies the body handle and 0.
robo$arguments = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
return MethodType.methodType(CallSite.class, robo$arguments);
}
private static MethodType constructorType() {
Class<?>[] robo$arguments;
robo$arguments = new Class<?>[] {NoCopySpan.Concrete.class};
return MethodType.methodType(void.class, robo$arguments);
}
private static MethodHandle constructorHandle() {
Linkage robo$cell;
robo$cell = Linkage.cells.get(2);
// findSpecial with Concrete as the caller binds to that exact private method without virtual
// dispatch, giving a handle of type (Concrete)void.
if (robo$cell == null) try {robo$cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(NoCopySpan.Concrete.class, "$$robo$$android_text_NoCopySpan_Concrete$__constructor__", noArgType(), NoCopySpan.Concrete.class), null);}
catch (ReflectiveOperationException robo$cause) {robo$cell = Linkage.keep(2, null, Linkage.failure(robo$cause));}
catch (LinkageError robo$failure) {robo$cell = Linkage.keep(2, null, robo$failure);}
return (MethodHandle)robo$cell.get();
}
private static MethodType noArgType() {
Class<?>[] robo$arguments;
robo$arguments = new Class<?>[] {};
return MethodType.methodType(void.class, robo$arguments);
}
private static Object initializeData(NoCopySpan.Concrete robo$instance) {
Linkage robo$cell;
robo$cell = Linkage.cells.get(3);
// Same scheme as the constructor site, but in cells 3 and 4, with the name initializing and the
// type (Concrete)Object.
if (robo$cell == null) try {robo$cell = Linkage.keep(3, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializeType()), null);}
catch (LinkageError robo$bootstrap) {robo$cell = Linkage.keep(3, null, robo$bootstrap);}
try {return (Object)((CallSite)robo$cell.get()).getTarget().invokeExact(robo$instance);}
catch (Throwable robo$failure) {throw Linkage.pass(robo$failure);}
}
private static MethodHandle bootstrapInitHandle() {
Linkage robo$cell;
robo$cell = Linkage.cells.get(4);
if (robo$cell == null) try {robo$cell = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);}
catch (ReflectiveOperationException robo$cause) {robo$cell = Linkage.keep(4, null, Linkage.failure(robo$cause));}
catch (LinkageError robo$failure) {robo$cell = Linkage.keep(4, null, robo$failure);}
return (MethodHandle)robo$cell.get();
}
private static MethodType bootstrapInitType() {
Class<?>[] robo$arguments;
robo$arguments = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
return MethodType.methodType(CallSite.class, robo$arguments);
}
private static MethodType initializeType() {
Class<?>[] robo$arguments;
robo$arguments = new Class<?>[] {NoCopySpan.Concrete.class};
return MethodType.methodType(Object.class, robo$arguments);
}
}
// Caches each linked call site or handle, or the error from linking it, once per cell.
static final class Linkage {
/**
 * Five cells, all starting null. The compareAndSet in keep lets the first stored result win when
 * threads race, and every caller gets that winner back, so each link is either made or fails for
 * good.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);
final Object value;
final LinkageError error;
Linkage(Object value,LinkageError error) {
this.value = value;
this.error = error;
}
static Linkage keep(int i,Object value,LinkageError error) {
cells.compareAndSet(i, null, new Linkage(value, error));
return cells.get(i);
}
Object get() {
if (error != null) throw error;
return value;
}
static Object site(MethodHandle bootstrap, Object... arguments) {
try {
Object robo$site = bootstrap.invokeWithArguments(arguments);
if (!(robo$site instanceof CallSite)) throw new ClassCastException();
if (!((CallSite)robo$site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
return robo$site;
} catch (Error robo$failure) {
throw robo$failure;
} catch (Throwable robo$failure) {
throw new BootstrapMethodError(robo$failure);
}
}
static Object constant(MethodHandle bootstrap, Object... arguments) {
try {
if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
// Rejects a bootstrap whose first parameter is not a Lookup. It then passes the bootstrap's result
// through an identity handle for the class in arguments[2], which converts the result to that type
// or fails.
return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
} catch (Error robo$failure) {
throw robo$failure;
} catch (Throwable robo$failure) {
throw new BootstrapMethodError(robo$failure);
}
}
static LinkageError failure(ReflectiveOperationException robo$cause) {
// A cause that is already a LinkageError is returned as it is. Otherwise the kind of reflective
// exception picks the error subtype, and any other kind becomes IncompatibleClassChangeError.
if (robo$cause.getCause() instanceof LinkageError) return (LinkageError)robo$cause.getCause();
LinkageError robo$link = new IncompatibleClassChangeError(robo$cause.getMessage());
if (robo$cause instanceof IllegalAccessException) robo$link = new IllegalAccessError(robo$cause.getMessage());
if (robo$cause instanceof NoSuchMethodException) robo$link = new NoSuchMethodError(robo$cause.getMessage());
if (robo$cause instanceof NoSuchFieldException) robo$link = new NoSuchFieldError(robo$cause.getMessage());
// The new error's cause is the underlying cause when one exists, and the reflective exception
// itself otherwise. For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
// caused by it.
robo$link.initCause(robo$cause.getCause() != null ? robo$cause.getCause() : robo$cause);
return robo$link;
}
// Rethrows any throwable, checked or not, without wrapping it.
@SuppressWarnings("unchecked")
static <T extends Throwable> RuntimeException pass(Throwable robo$cause) throws T {
throw (T)robo$cause;
}
}
}
