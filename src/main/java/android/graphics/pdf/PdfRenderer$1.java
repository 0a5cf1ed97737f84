/*
 * Attaches a per-object data slot to each PdfRenderer$1 instance, filled through Robolectric's
 * InvokeDynamicSupport during construction. The constructor calls $$robo$init, which asks
 * initialize for the value. initialize links an "initializing" call site via bootstrapInit and
 * invokes its target on the new object. The nested CallSiteLink keeps the call site and the
 * bootstrap handle in a two-slot static array shared by every instance, so linking is done once
 * per class. A failure is stored in its slot and thrown again on every later attempt.
 */
package android.graphics.pdf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PdfRenderer$1 implements ShadowedObject{
public transient java.lang.Object __robo_data__;

public PdfRenderer$1(){
	$$robo$init();
}

protected void $$robo$init(){
	// The null check keeps the data from being recomputed if this method runs again on the same
	// object.
	if (__robo_data__ == null) {__robo_data__ = initialize(this);}
}

public java.lang.Object $$robo$getData(){return __robo_data__;}

private static java.lang.Object initialize(PdfRenderer$1 instance){
	CallSiteLink cell = CallSiteLink.cells.get(0);
	// Index 0 caches the linked call site or the LinkageError raised while linking it. A failure
	// therefore repeats for every later instance.
	if (cell == null) {try {cell = CallSiteLink.keep(0, CallSiteLink.createSite(bootstrapHandle(), MethodHandles.lookup(), "initializing", initializeType()), null);} catch(LinkageError error) {cell = CallSiteLink.keep(0, null, error);}}
	// Throwables from the target are rethrown as they are, not wrapped.
	try {return (java.lang.Object) ((CallSite)cell.get()).getTarget().invokeExact(instance);} catch(Throwable throwable) {throw CallSiteLink.rethrow(throwable);}
}

private static MethodHandle bootstrapHandle(){
	CallSiteLink cell = CallSiteLink.cells.get(1);
	// Index 1 caches the bootstrapInit handle. A ReflectiveOperationException is converted by
	// failure into the matching LinkageError and stored.
	if (cell == null) {try {cell = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()), null);} catch(ReflectiveOperationException err) {cell = CallSiteLink.keep(1, null, CallSiteLink.failure(err));} catch(LinkageError error) {cell = CallSiteLink.keep(1, null, error);}}
	return (MethodHandle) cell.get();
}

private static MethodType bootstrapType(){return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});}
private static MethodType initializeType(){return MethodType.methodType(java.lang.Object.class, new Class<?>[] {PdfRenderer$1.class});}
private static final class CallSiteLink {
final static java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLink> cells = new java.util.concurrent.atomic.AtomicReferenceArray(2);
final java.lang.Object value;
final LinkageError error;
CallSiteLink(java.lang.Object value, LinkageError error) {this.value = value;this.error = error;}
/**
 * Only a null slot is replaced, so concurrent callers all end up with whichever cell was stored
 * first.
 */
static CallSiteLink keep(int i, java.lang.Object resolved, LinkageError failure) {cells.compareAndSet(i, null, new CallSiteLink(resolved, failure)); return cells.get(i);}
java.lang.Object get() {if (error != null) {throw error;} return value;}
/**
 * args[2] is the requested type. A result that is not a CallSite, or whose target type differs,
 * ends as a BootstrapMethodError, while Errors pass through.
 */
static java.lang.Object createSite(MethodHandle bootstrap, java.lang.Object... args) {try {java.lang.Object callSite = bootstrap.invokeWithArguments(args); if (!(callSite instanceof CallSite)) {throw new ClassCastException();} if (!((CallSite) callSite).getTarget().type().equals(args[2])) {throw new WrongMethodTypeException();} return callSite;} catch (Error error) {throw error;} catch (Throwable cause) {throw new BootstrapMethodError(cause);}}
static java.lang.Object createConstant(MethodHandle bootstrap, java.lang.Object... args) {try {if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {throw new BootstrapMethodError();} return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));} catch (Error error) {throw error;} catch (Throwable cause) {throw new BootstrapMethodError(cause);}}
/**
 * For example, an IllegalAccessException maps to IllegalAccessError with its message. A cause that
 * is already a LinkageError is returned directly.
 */
static LinkageError failure(ReflectiveOperationException cause) {if (cause.getCause() instanceof LinkageError) {return (LinkageError) cause.getCause();} LinkageError error = new IncompatibleClassChangeError(cause.getMessage()); if (cause instanceof IllegalAccessException) {error = new IllegalAccessError(cause.getMessage());} if (cause instanceof NoSuchMethodException) {error = new NoSuchMethodError(cause.getMessage());} if (cause instanceof NoSuchFieldException) {error = new NoSuchFieldError(cause.getMessage());} error.initCause(cause.getCause() == null ? cause : cause.getCause()); return error;}
/**
 * Throws its argument through an unchecked cast, so checked exceptions need no throws clause. The
 * return type only lets callers write throw.
 */
static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {throw (T) throwable;}
}
}
