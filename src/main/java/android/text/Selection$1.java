/*
 * Gives each instance a per-object data slot, filled from the constructor through a call site
 * linked by InvokeDynamicSupport.bootstrapInit. The site sits in Linkage cell 0 and the bootstrap
 * handle in cell 1. Both are linked on first use and shared by all instances, and a linking
 * failure is cached and rethrown on every later attempt.
 */
package android.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Selection$1 implements ShadowedObject{

public transient Object __robo_data__;

public Selection$1() {
$$robo$init();
}

protected void $$robo$init(){
// The null check keeps existing data, so a repeated init call here never replaces it.
if (__robo_data__ == null)  __robo_data__ = initializeData(this);
}
public Object $$robo$getData() {
return __robo_data__;
}

private static Object initializeData(Selection$1 robo$instance) {
Linkage robo$cell;
robo$cell = Linkage.cells.get(0);
// The bootstrap gets the lookup, the name initializing and the type (Selection$1)Object, and site
// checks that the returned target has exactly that type.
if (robo$cell == null) try {robo$cell = Linkage.keep(0, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializeType()), null);}
catch (LinkageError robo$bootstrap) {robo$cell = Linkage.keep(0, null, robo$bootstrap);}
// Exceptions from the target, checked or not, leave through pass unchanged. The leading throw lets
// this path end without a return statement.
try {return (Object)((CallSite)robo$cell.get()).getTarget().invokeExact(robo$instance);}
catch (Throwable robo$failure) {throw Linkage.pass(robo$failure);}
}
private static MethodHandle bootstrapInitHandle() {
Linkage robo$cell;
robo$cell = Linkage.cells.get(1);
if (robo$cell == null) try {robo$cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);}
catch (ReflectiveOperationException robo$cause) {robo$cell = Linkage.keep(1, null, Linkage.failure(robo$cause));}
catch (LinkageError robo$failure) {robo$cell = Linkage.keep(1, null, robo$failure);}
return (MethodHandle)robo$cell.get();
}
private static MethodType bootstrapInitType() {
Class<?>[] robo$arguments;
robo$arguments = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
return MethodType.methodType(CallSite.class, robo$arguments);
}
/**
 * Must match the invokeExact call exactly: one Selection$1 argument and an Object result.
 */
private static MethodType initializeType() {
Class<?>[] robo$arguments;
robo$arguments = new Class<?>[] {Selection$1.class};
return MethodType.methodType(Object.class, robo$arguments);
}
// Caches each linked call site or handle, or the error from linking it, once per cell.
private static final class Linkage {
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
final Object value;
final LinkageError error;
Linkage(Object value,LinkageError error) {
this.value = value;
this.error = error;
}
static Linkage keep(int i,Object value,LinkageError error) {
// If another thread stored first, its entry is kept and returned in place of the new one.
cells.compareAndSet(i, null, new Linkage(value, error));
return cells.get(i);
}
Object get() {
// A cached failure is rethrown as the same error object each time, with no new attempt to link.
if (error != null) throw error;
return value;
}
static Object site(MethodHandle bootstrap, Object... arguments) {
try {
Object robo$site = bootstrap.invokeWithArguments(arguments);
// Both checks throw non-Error exceptions, which the catch below wraps in BootstrapMethodError. An
// Error from the bootstrap itself propagates unchanged.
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
return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
} catch (Error robo$failure) {
throw robo$failure;
} catch (Throwable robo$failure) {
throw new BootstrapMethodError(robo$failure);
}
}
static LinkageError failure(ReflectiveOperationException robo$cause) {
if (robo$cause.getCause() instanceof LinkageError) return (LinkageError)robo$cause.getCause();
LinkageError robo$link = new IncompatibleClassChangeError(robo$cause.getMessage());
if (robo$cause instanceof IllegalAccessException) robo$link = new IllegalAccessError(robo$cause.getMessage());
if (robo$cause instanceof NoSuchMethodException) robo$link = new NoSuchMethodError(robo$cause.getMessage());
if (robo$cause instanceof NoSuchFieldException) robo$link = new NoSuchFieldError(robo$cause.getMessage());
// For example, an IllegalAccessException with no cause yields an IllegalAccessError with the same
// message, caused by that exception.
robo$link.initCause(robo$cause.getCause() != null ? robo$cause.getCause() : robo$cause);
return robo$link;
}
// Rethrows any throwable, checked or not, without wrapping it.
@SuppressWarnings("unchecked")
static <T extends Throwable> RuntimeException pass(Throwable robo$cause) throws T {
// The cast to T is unchecked and erased, so the original throwable is thrown as it is and callers
// need not declare it.
throw (T)robo$cause;
}
}
}
