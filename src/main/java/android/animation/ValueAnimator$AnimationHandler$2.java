/*
 * Implements a Runnable tied to a ValueAnimator.AnimationHandler whose constructor body, run and
 * per-instance data all go through call sites built by InvokeDynamicSupport. The constructor
 * stores the handler, lets $$robo$init fill __robo_data__ through linkInit, and then runs the
 * constructor body via linkConstructor. run calls linkRun, whose call site is bootstrapped with a
 * direct handle to the private run body. That body calls commitAnimationFrame on the handler with
 * the choreographer's current frame time. Each call site, handle or linking error is cached once
 * in one of seven Linkage slots shared by all instances.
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

public class ValueAnimator$AnimationHandler$2 implements java.lang.Runnable, ShadowedObject{
public transient java.lang.Object __robo_data__;

android.animation.ValueAnimator
.
AnimationHandler
animationHandler;

private void $$robo$$android_animation_ValueAnimator_AnimationHandler_2$__constructor__(android.animation.ValueAnimator.AnimationHandler handler) {
// The body is empty; the handler field is set in the public-facing constructor before any linking.
return;
}

private final void $$robo$$android_animation_ValueAnimator_AnimationHandler_2$run(){
(animationHandler).commitAnimationFrame(animationHandler.mChoreographer.getFrameTime());
return;
}

private void __constructor__(android.animation.ValueAnimator.AnimationHandler handler) {
// Forwards to the private constructor body with the same handler.
$$robo$$android_animation_ValueAnimator_AnimationHandler_2$__constructor__((handler));
return;
}
 ValueAnimator$AnimationHandler$2 (android.animation.ValueAnimator.AnimationHandler handler){
// Assigned before $$robo$init and linkConstructor, so the field is set even if linking fails.
animationHandler = handler;
$$robo$init();
// The constructor body runs through the slot 0 call site, not by a direct call.
linkConstructor(this, handler);
return;
}
@Override
public void run(){
// run reaches its body only through the slot 3 call site, whose target comes from the bootstrap
// given runHandle.
linkRun(this);
return;
}
/**
 * Only initialises __robo_data__; animationHandler stays null and no constructor call site is
 * used.
 */
public  ValueAnimator$AnimationHandler$2 (){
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

private static void linkConstructor(ValueAnimator$AnimationHandler$2 target, android.animation.ValueAnimator.AnimationHandler handler) {
Linkage linked = Linkage.cells.get(0);
if (linked == null) {
try {
// constructorHandle() and 0 fill the MethodHandle and int parameters of bootstrapType.
// Linkage.site then requires the target type (ValueAnimator$AnimationHandler$2,
// AnimationHandler)void.
linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
} catch (final LinkageError oops) {
linked = Linkage.keep(0, null, oops);
}
}
try {
((CallSite) linked.get()).getTarget().invokeExact(target, handler);
} catch (final Throwable thrown) {
throw Linkage.pass(thrown);
}
}

private static MethodHandle bootstrapHandle() {
Linkage linked = Linkage.cells.get(1);
if (linked == null) {
try {
// This bootstrap is shared by the constructor and run sites; initialisation uses bootstrapInit
// from slot 6.
linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
} catch (final ReflectiveOperationException oops) {
linked = Linkage.keep(1, null, Linkage.failure(oops));
} catch (final LinkageError oops) {
linked = Linkage.keep(1, null, oops);
}
}
return (MethodHandle) linked.get();
}

private static MethodType bootstrapType() {
Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
return MethodType.methodType(CallSite.class, classes);
}

private static MethodType constructorType() {
Class<?>[] classes = {ValueAnimator$AnimationHandler$2.class, android.animation.ValueAnimator.AnimationHandler.class};
return MethodType.methodType(void.class, classes);
}

private static MethodHandle constructorHandle() {
Linkage linked = Linkage.cells.get(2);
if (linked == null) {
try {
// findSpecial from this class binds the private body directly. The receiver becomes the handle's
// first parameter, so its type equals constructorType.
linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ValueAnimator$AnimationHandler$2.class, "$$robo$$android_animation_ValueAnimator_AnimationHandler_2$__constructor__", constructorTargetType(), ValueAnimator$AnimationHandler$2.class), null);
} catch (final ReflectiveOperationException oops) {
linked = Linkage.keep(2, null, Linkage.failure(oops));
} catch (final LinkageError oops) {
linked = Linkage.keep(2, null, oops);
}
}
return (MethodHandle) linked.get();
}

private static MethodType constructorTargetType() {
Class<?>[] classes = {android.animation.ValueAnimator.AnimationHandler.class};
return MethodType.methodType(void.class, classes);
}

private static void linkRun(ValueAnimator$AnimationHandler$2 target) {
Linkage linked = Linkage.cells.get(3);
if (linked == null) {
try {
// The target type must be (ValueAnimator$AnimationHandler$2)void, as runType gives.
linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
} catch (final LinkageError oops) {
linked = Linkage.keep(3, null, oops);
}
}
try {
((CallSite) linked.get()).getTarget().invokeExact(target);
} catch (final Throwable thrown) {
throw Linkage.pass(thrown);
}
}

private static MethodType runType() {
Class<?>[] classes = {ValueAnimator$AnimationHandler$2.class};
return MethodType.methodType(void.class, classes);
}

private static MethodHandle runHandle() {
Linkage linked = Linkage.cells.get(4);
if (linked == null) {
try {
linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ValueAnimator$AnimationHandler$2.class, "$$robo$$android_animation_ValueAnimator_AnimationHandler_2$run", runTargetType(), ValueAnimator$AnimationHandler$2.class), null);
} catch (final ReflectiveOperationException oops) {
linked = Linkage.keep(4, null, Linkage.failure(oops));
} catch (final LinkageError oops) {
linked = Linkage.keep(4, null, oops);
}
}
return (MethodHandle) linked.get();
}

private static MethodType runTargetType() {
// Left empty because findSpecial prepends the receiver parameter itself.
Class<?>[] classes = {};
return MethodType.methodType(void.class, classes);
}

private static java.lang.Object linkInit(ValueAnimator$AnimationHandler$2 target) {
Linkage linked = Linkage.cells.get(5);
if (linked == null) {
try {
// bootstrapInit takes only lookup, name and type, so no method handle is passed here.
linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
} catch (final LinkageError oops) {
linked = Linkage.keep(5, null, oops);
}
}
try {
return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
} catch (final Throwable thrown) {
throw Linkage.pass(thrown);
}
}

private static MethodHandle initBootstrapHandle() {
Linkage linked = Linkage.cells.get(6);
if (linked == null) {
try {
linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
} catch (final ReflectiveOperationException oops) {
linked = Linkage.keep(6, null, Linkage.failure(oops));
} catch (final LinkageError oops) {
linked = Linkage.keep(6, null, oops);
}
}
return (MethodHandle) linked.get();
}

private static MethodType initBootstrapType() {
Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class};
return MethodType.methodType(CallSite.class, classes);
}

private static MethodType initType() {
Class<?>[] classes = {ValueAnimator$AnimationHandler$2.class};
return MethodType.methodType(Object.class, classes);
}

// Caches each lazily linked call site or method handle, or the error raised while linking it.
private static final class Linkage {
final static AtomicReferenceArray<Linkage> cells;

final Object value;

final LinkageError error;

static Linkage keep(final int index, final Object mh, final LinkageError err) {
// The first Linkage stored in a slot wins; a concurrent second attempt is dropped and its caller
// gets the stored entry.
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
// The call site must have exactly the MethodType passed as args[2], or linking fails before
// anything is cached.
if (!((CallSite)result).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
} catch (final Error error) {
throw error;
}
catch (final Throwable error) {
// Non-Error throwables from the bootstrap are wrapped in BootstrapMethodError; Errors are rethrown
// as they are.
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
// identity over args[2] acts as a checked cast of the bootstrap result to that class.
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
// A cause that is already a LinkageError is returned directly; otherwise the exception type
// selects the matching Error subclass below.
if (error.getCause() instanceof LinkageError) { return (LinkageError)error.getCause(); }
LinkageError result = new IncompatibleClassChangeError(error.getMessage());
if (error instanceof IllegalAccessException) { result = new IllegalAccessError(error.getMessage()); }
if (error instanceof NoSuchMethodException) { result = new NoSuchMethodError(error.getMessage()); }
if (error instanceof NoSuchFieldException) { result = new NoSuchFieldError(error.getMessage()); }
// The original cause is kept when present, or else the reflective exception itself becomes the
// cause.
result.initCause(error.getCause() != null ? error.getCause() : error);
return result;
}

static <T extends java.lang.Throwable> java.lang.RuntimeException pass(final java.lang.Throwable error) throws T{
// The unchecked cast to an erased T lets any throwable, checked or not, be thrown without a throws
// clause at the call site.
throw (T)error;
}

static {
// Seven slots: constructor site, bootstrap, constructor handle, run site, run handle, init site,
// init bootstrap.
cells = new AtomicReferenceArray<>(7);
}
}
}
