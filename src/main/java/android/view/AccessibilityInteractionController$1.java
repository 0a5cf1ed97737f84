/*
 * Gives each instance a per-object data value: the constructor calls $$robo$init, which, while
 * __robo_data__ is still null, asks a call site named "initializing" for a value and stores it.
 * The site is linked on first use by passing a lookup, the name and the type (receiver to Object)
 * to InvokeDynamicSupport.bootstrapInit. Both the site and the bootstrap handle are cached in the
 * two slots of Linkage.cells, so later instances reuse them. A linking error is cached the same
 * way and is rethrown on every later call.
 */
package android.view;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AccessibilityInteractionController$1 implements ShadowedObject {
public transient Object __robo_data__;
public AccessibilityInteractionController$1() { $$robo$init(); }
/**
 * The null check means repeated calls keep the first stored value instead of asking the site
 * again.
 */
protected void $$robo$init() {
if (__robo_data__ == null) {
__robo_data__ = invokeInitializing(this);
}
}
public Object $$robo$getData() { return __robo_data__; }
/**
 * Slot 0 holds the linked site. If two threads link at once, both build a site, but keep's
 * compare-and-set stores only the first one and both return it, so every caller invokes the same
 * target.
 */
private static Object invokeInitializing(final AccessibilityInteractionController$1 $$receiver) { Linkage $$link = Linkage.cells.get(0); if ($$link == null) { try {
$$link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
} catch (final LinkageError $$failure) {
// A failure is stored in the slot in place of a site, so get() throws that same error on this and
// every later call instead of retrying the link.
$$link = Linkage.keep(0, null, $$failure);
} } try {
// invokeExact needs the call's static type to equal the target's type,
// (AccessibilityInteractionController$1)Object; site() has already checked the target against
// initializingType(), and the Object cast fixes the return type.
return (Object)((CallSite)$$link.get()).getTarget().invokeExact($$receiver);
} catch (final Throwable $$problem) { throw Linkage.pass($$problem); } }
/**
 * Slot 1 caches the handle to the static bootstrapInit. failure() turns a
 * ReflectiveOperationException from findStatic into a LinkageError, so the slot's error field only
 * ever holds LinkageErrors.
 */
private static MethodHandle bootstrapHandle() { Linkage $$link = Linkage.cells.get(1); if ($$link == null) { try {
$$link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()), null);
} catch (final ReflectiveOperationException $$failure) {
$$link = Linkage.keep(1, null, Linkage.failure($$failure));
} catch (final LinkageError $$failure) {
$$link = Linkage.keep(1, null, $$failure);
} } return (MethodHandle)($$link.get()); }
private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class}); }
private static MethodType initializingType() { return MethodType.methodType(Object.class, new Class<?>[] {AccessibilityInteractionController$1.class}); }
// Per-slot cache of a linked call site or handle, or of the error that linking raised.
private static final class Linkage {
/**
 * One slot per cached link, indexed by the constant each caller passes: 0 for the site and 1 for
 * the bootstrap handle. A slot stays null until its first link attempt.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
final Object value;
final LinkageError error;
Linkage(final Object value, final LinkageError error) {
this.value = value;
this.error = error;
}
/**
 * First write wins: compareAndSet leaves a filled slot alone, and the read-back returns whatever
 * is stored, which may be another thread's result.
 */
static Linkage keep(final int i, final Object value, final LinkageError error) {
cells.compareAndSet(i, null, new Linkage(value, error));
return cells.get(i);
}
Object get() {
if (error != null) throw error;
return value;
}
/**
 * parameters are lookup, name and type, so parameters[2] is the type the caller will invoke with.
 * A site whose target differs fails here with WrongMethodTypeException rather than later at
 * invokeExact. Errors pass through, and other throwables are wrapped in BootstrapMethodError.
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
static Object constant(final MethodHandle bootstrap, final Object... parameters) {
try {
if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
return MethodHandles.identity((Class)parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
}
catch (final Error problem) { throw problem; }
catch (final Throwable problem) { throw new BootstrapMethodError(problem); } }
/**
 * Maps each reflective exception to the LinkageError with the same meaning: NoSuchMethodException
 * becomes NoSuchMethodError, IllegalAccessException becomes IllegalAccessError, and anything else
 * becomes IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
 */
static LinkageError failure(final ReflectiveOperationException failure) {
if (failure.getCause() instanceof LinkageError) return (LinkageError)(failure.getCause());
LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
error.initCause((failure.getCause() == null) ? failure : failure.getCause());
return error;
}
// Rethrows any throwable without declaring it.
static <T extends Throwable> RuntimeException pass(final Throwable problem) throws T { throw (T)problem; }
}
}
