/*
 * Gives each VectorDrawable$1 instance a per-object data slot that Robolectric's
 * InvokeDynamicSupport fills when the object is built. The constructor runs $$robo$init, which
 * calls initialize. initialize links a call site named "initializing" through bootstrapInit and
 * invokes that call site's target with the new object. CallSiteLink caches both the call site and
 * the bootstrap handle in a static array shared by all instances, so linking happens once per
 * class. A linking failure is cached too and rethrown on each later attempt.
 */
package android.graphics.drawable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class VectorDrawable$1 implements ShadowedObject{
public transient java.lang.Object __robo_data__;

public VectorDrawable$1(){
	$$robo$init();
}

protected void $$robo$init(){
	// The null check limits initialization to one run per object, even if this method is reached
	// again after the constructor.
	if (__robo_data__ == null) {__robo_data__ = initialize(this);}
}

public java.lang.Object $$robo$getData(){return __robo_data__;}

private static java.lang.Object initialize(VectorDrawable$1 instance){
	CallSiteLink cell = CallSiteLink.cells.get(0);
	// Slot 0 holds the call site or, if linking threw a LinkageError, that error, so every later
	// instance fails the same way.
	if (cell == null) {try {cell = CallSiteLink.keep(0, CallSiteLink.createSite(bootstrapHandle(), MethodHandles.lookup(), "initializing", initializeType()), null);} catch(LinkageError error) {cell = CallSiteLink.keep(0, null, error);}}
	// Any Throwable from the target leaves through rethrow unwrapped.
	try {return (java.lang.Object) ((CallSite)cell.get()).getTarget().invokeExact(instance);} catch(Throwable throwable) {throw CallSiteLink.rethrow(throwable);}
}

private static MethodHandle bootstrapHandle(){
	CallSiteLink cell = CallSiteLink.cells.get(1);
	// Slot 1 holds the bootstrapInit handle. failure turns a reflective lookup error into the
	// matching LinkageError, which is cached so the lookup is not retried.
	if (cell == null) {try {cell = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()), null);} catch(ReflectiveOperationException err) {cell = CallSiteLink.keep(1, null, CallSiteLink.failure(err));} catch(LinkageError error) {cell = CallSiteLink.keep(1, null, error);}}
	return (MethodHandle) cell.get();
}

private static MethodType bootstrapType(){return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});}
private static MethodType initializeType(){return MethodType.methodType(java.lang.Object.class, new Class<?>[] {VectorDrawable$1.class});}
private static final class CallSiteLink {
final static java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLink> cells = new java.util.concurrent.atomic.AtomicReferenceArray(2);
final java.lang.Object value;
final LinkageError error;
CallSiteLink(java.lang.Object value, LinkageError error) {this.value = value;this.error = error;}
/**
 * compareAndSet only writes over null, so the first value stored wins, and a thread that loses the
 * race gets the winner's cell back.
 */
static CallSiteLink keep(int i, java.lang.Object resolved, LinkageError failure) {cells.compareAndSet(i, null, new CallSiteLink(resolved, failure)); return cells.get(i);}
java.lang.Object get() {if (error != null) {throw error;} return value;}
/**
 * Errors pass through unchanged. Any other Throwable becomes a BootstrapMethodError, including a
 * non-CallSite result or a target type that differs from args[2].
 */
static java.lang.Object createSite(MethodHandle bootstrap, java.lang.Object... args) {try {java.lang.Object callSite = bootstrap.invokeWithArguments(args); if (!(callSite instanceof CallSite)) {throw new ClassCastException();} if (!((CallSite) callSite).getTarget().type().equals(args[2])) {throw new WrongMethodTypeException();} return callSite;} catch (Error error) {throw error;} catch (Throwable cause) {throw new BootstrapMethodError(cause);}}
static java.lang.Object createConstant(MethodHandle bootstrap, java.lang.Object... args) {try {if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {throw new BootstrapMethodError();} return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));} catch (Error error) {throw error;} catch (Throwable cause) {throw new BootstrapMethodError(cause);}}
/**
 * For example, a NoSuchMethodException becomes a NoSuchMethodError with the same message. A cause
 * that is already a LinkageError is returned as is.
 */
static LinkageError failure(ReflectiveOperationException cause) {if (cause.getCause() instanceof LinkageError) {return (LinkageError) cause.getCause();} LinkageError error = new IncompatibleClassChangeError(cause.getMessage()); if (cause instanceof IllegalAccessException) {error = new IllegalAccessError(cause.getMessage());} if (cause instanceof NoSuchMethodException) {error = new NoSuchMethodError(cause.getMessage());} if (cause instanceof NoSuchFieldException) {error = new NoSuchFieldError(cause.getMessage());} error.initCause(cause.getCause() == null ? cause : cause.getCause()); return error;}
/**
 * The unchecked cast lets checked exceptions escape without being declared. The return type exists
 * only so callers can write throw.
 */
static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {throw (T) throwable;}
}
}
