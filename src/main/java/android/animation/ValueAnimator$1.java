/*
 * Gives each ValueAnimator$1 a per-instance data object that is produced by a call site which
 * InvokeDynamicSupport.bootstrapInit builds. The constructor calls $$robo$init, and $$robo$init
 * asks linkInit for the object only while __robo_data__ is still null. linkInit links the call
 * site on first use and stores it, or the error raised while linking it, in slot 0 of the Linkage
 * cells. The bootstrap method handle is stored the same way in slot 1, so later instances reuse
 * both without another lookup.
 */
package android.animation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ValueAnimator$1 implements ShadowedObject{
/**
 * Null until $$robo$init stores the object returned by the init call site. Being transient, it is
 * skipped by Java serialization.
 */
public transient java.lang.Object __robo_data__;
public  ValueAnimator$1 (){
$$robo$init();
    return;
}

protected void $$robo$init() {
if (__robo_data__ == null) {
__robo_data__ = linkInit(this);
}
}

public java.lang.Object $$robo$getData() {
return __robo_data__;
}

private static java.lang.Object linkInit(ValueAnimator$1 target) {
Linkage linked = Linkage.cells.get(0);
if (linked == null) {
try {
// Linkage.site rejects a call site whose target type differs from initType, which is
// (ValueAnimator$1)Object, so invokeExact below can rely on that exact type.
linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
} catch (final LinkageError oops) {
// The error is cached as well, so every later call rethrows this same error instead of trying to
// link again.
linked = Linkage.keep(0, null, oops);
}
}
try {
return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
} catch (final Throwable thrown) {
// pass rethrows any throwable, checked ones included, without wrapping it.
throw Linkage.pass(thrown);
}
}

private static MethodHandle bootstrapHandle() {
Linkage linked = Linkage.cells.get(1);
if (linked == null) {
try {
linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()), null);
} catch (final ReflectiveOperationException oops) {
linked = Linkage.keep(1, null, Linkage.failure(oops));
} catch (final LinkageError oops) {
linked = Linkage.keep(1, null, oops);
}
}
return (MethodHandle) linked.get();
}

private static MethodType bootstrapType() {
Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class};
return MethodType.methodType(CallSite.class, classes);
}

private static MethodType initType() {
Class<?>[] classes = {ValueAnimator$1.class};
return MethodType.methodType(Object.class, classes);
}

// Caches each lazily linked call site or method handle, or the error raised while linking it.
private static final class Linkage {
final static AtomicReferenceArray<Linkage> cells;

final Object value;

final LinkageError error;

static Linkage keep(final int index, final Object mh, final LinkageError err) {
// If two threads link at once, compareAndSet keeps whichever Linkage was stored first. Both
// threads then return that stored entry, so all callers share one result.
cells.compareAndSet(index, null, new Linkage(mh, err));
return cells.get(index);
}

Linkage(final Object value, final LinkageError error) {
this.value = value;
this.error = error;
}

Object get() throws LinkageError {
if (error != null) { throw error; }
return value;
}

static Object site(final MethodHandle bootstrap, final Object... args) {
Object result;
try {
result = bootstrap.invokeWithArguments(args);
if (!(result instanceof CallSite)) { throw new ClassCastException(); }
// args[2] is the MethodType passed by the caller, so the site's target must match the expected
// type exactly.
if (!((CallSite)result).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
} catch (final Error error) {
throw error;
}
catch (final Throwable error) {
// Errors such as LinkageError escape unchanged; any other throwable from the bootstrap is wrapped
// in BootstrapMethodError.
throw new BootstrapMethodError(error);
}
return result;
}

static Object constant(final MethodHandle bootstrap, final Object... args) {
Object result;
try {
if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
throw new BootstrapMethodError();
}
// identity over the class in args[2] casts the bootstrap result to that type, or throws if the
// cast fails.
result = MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
} catch (final Error error) {
throw error;
}
catch (final Throwable error) {
throw new BootstrapMethodError(error);
}
return result;
}

static LinkageError failure(final ReflectiveOperationException error) {
// A LinkageError already carried as the cause is returned as it is; otherwise the reflective
// exception is mapped to the matching linkage error below.
if (error.getCause() instanceof LinkageError) { return (LinkageError)error.getCause(); }
LinkageError result = new IncompatibleClassChangeError(error.getMessage());
if (error instanceof IllegalAccessException) { result = new IllegalAccessError(error.getMessage()); }
if (error instanceof NoSuchMethodException) { result = new NoSuchMethodError(error.getMessage()); }
if (error instanceof NoSuchFieldException) { result = new NoSuchFieldError(error.getMessage()); }
result.initCause(error.getCause() != null ? error.getCause() : error);
return result;
}

static <T extends java.lang.Throwable> java.lang.RuntimeException pass(final java.lang.Throwable error) throws T{
// The cast to T is unchecked and erased, so a checked exception can be thrown without being
// declared. Callers write "throw pass(x)" so the compiler treats the path as ending.
throw (T)error;
}

static {
// Slot 0 holds the init call site and slot 1 holds the bootstrap handle.
cells = new AtomicReferenceArray<>(2);
}
}
}
