/*
 * Fills a per-object data slot on each Camera$1 instance using Robolectric's InvokeDynamicSupport
 * at construction time. The constructor runs $$robo$init, and that calls initialize. initialize
 * links an "initializing" call site through bootstrapInit, then calls its target with the new
 * object. CallSiteLink stores the call site and the bootstrap handle in a static two-slot array
 * shared by all instances, so linking runs once per class. A linking error is stored as well and
 * rethrown on later attempts.
 */
package android.hardware;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Camera$1 implements ShadowedObject{
public transient java.lang.Object __robo_data__;

public Camera$1(){
	$$robo$init();
}

protected void $$robo$init(){
	// Checking for null stops a second run on the same object from replacing its data.
	if (__robo_data__ == null) {__robo_data__ = initialize(this);}
}

public java.lang.Object $$robo$getData(){return __robo_data__;}

private static java.lang.Object initialize(Camera$1 instance){
	CallSiteLink cell = CallSiteLink.cells.get(0);
	// Slot 0 keeps the call site, or the LinkageError from linking it, so later instances reuse
	// the result or fail the same way.
	if (cell == null) {try {cell = CallSiteLink.keep(0, CallSiteLink.createSite(bootstrapHandle(), MethodHandles.lookup(), "initializing", initializeType()), null);} catch(LinkageError error) {cell = CallSiteLink.keep(0, null, error);}}
	// Anything thrown by the target passes through rethrow unchanged.
	try {return (java.lang.Object) ((CallSite)cell.get()).getTarget().invokeExact(instance);} catch(Throwable throwable) {throw CallSiteLink.rethrow(throwable);}
}

private static MethodHandle bootstrapHandle(){
	CallSiteLink cell = CallSiteLink.cells.get(1);
	// Slot 1 keeps the bootstrapInit handle. failure maps a reflective lookup error to the
	// corresponding LinkageError, which is then cached.
	if (cell == null) {try {cell = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()), null);} catch(ReflectiveOperationException err) {cell = CallSiteLink.keep(1, null, CallSiteLink.failure(err));} catch(LinkageError error) {cell = CallSiteLink.keep(1, null, error);}}
	return (MethodHandle) cell.get();
}

private static MethodType bootstrapType(){return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});}
private static MethodType initializeType(){return MethodType.methodType(java.lang.Object.class, new Class<?>[] {Camera$1.class});}
private static final class CallSiteLink {
final static java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLink> cells = new java.util.concurrent.atomic.AtomicReferenceArray(2);
final java.lang.Object value;
final LinkageError error;
CallSiteLink(java.lang.Object value, LinkageError error) {this.value = value;this.error = error;}
/**
 * compareAndSet writes only into an empty slot, so the first stored cell wins and is what every
 * caller receives.
 */
static CallSiteLink keep(int i, java.lang.Object resolved, LinkageError failure) {cells.compareAndSet(i, null, new CallSiteLink(resolved, failure)); return cells.get(i);}
java.lang.Object get() {if (error != null) {throw error;} return value;}
/**
 * Errors propagate as they are. Other Throwables, including a wrong result class or a target type
 * unequal to args[2], become a BootstrapMethodError.
 */
static java.lang.Object createSite(MethodHandle bootstrap, java.lang.Object... args) {try {java.lang.Object callSite = bootstrap.invokeWithArguments(args); if (!(callSite instanceof CallSite)) {throw new ClassCastException();} if (!((CallSite) callSite).getTarget().type().equals(args[2])) {throw new WrongMethodTypeException();} return callSite;} catch (Error error) {throw error;} catch (Throwable cause) {throw new BootstrapMethodError(cause);}}
static java.lang.Object createConstant(MethodHandle bootstrap, java.lang.Object... args) {try {if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {throw new BootstrapMethodError();} return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));} catch (Error error) {throw error;} catch (Throwable cause) {throw new BootstrapMethodError(cause);}}
/**
 * For example, a NoSuchFieldException becomes a NoSuchFieldError with its message. A cause that is
 * already a LinkageError is returned untouched.
 */
static LinkageError failure(ReflectiveOperationException cause) {if (cause.getCause() instanceof LinkageError) {return (LinkageError) cause.getCause();} LinkageError error = new IncompatibleClassChangeError(cause.getMessage()); if (cause instanceof IllegalAccessException) {error = new IllegalAccessError(cause.getMessage());} if (cause instanceof NoSuchMethodException) {error = new NoSuchMethodError(cause.getMessage());} if (cause instanceof NoSuchFieldException) {error = new NoSuchFieldError(cause.getMessage());} error.initCause(cause.getCause() == null ? cause : cause.getCause()); return error;}
/**
 * The unchecked cast to T lets checked exceptions escape undeclared. Callers write throw only to
 * satisfy the compiler.
 */
static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {throw (T) throwable;}
}
}
