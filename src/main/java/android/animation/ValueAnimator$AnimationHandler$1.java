/*
 * Implements a Runnable tied to a ValueAnimator.AnimationHandler, routing its constructor body,
 * run and per-instance data through call sites built by InvokeDynamicSupport. The constructor
 * stores the handler, fills __robo_data__ via linkInit, and then calls linkConstructor.
 * linkConstructor links a call site whose bootstrap gets a direct handle to the private
 * constructor body. run likewise calls linkRun, whose call site is given a handle to the private
 * run body. That body clears the handler's mAnimationScheduled flag and calls doAnimationFrame
 * with the choreographer's frame time. Call sites, handles and linking errors are cached once in
 * seven shared Linkage slots.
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

public class ValueAnimator$AnimationHandler$1 implements java.lang.Runnable, ShadowedObject{
public transient java.lang.Object __robo_data__;

android.animation.ValueAnimator
.
AnimationHandler
animationHandler;

private void $$robo$$android_animation_ValueAnimator_AnimationHandler_1$__constructor__(android.animation.ValueAnimator.AnimationHandler handler) {
// The private constructor body is empty, so the only state the constructor sets is the handler
// field assigned before linking.
return;
}

private final void $$robo$$android_animation_ValueAnimator_AnimationHandler_1$run(){
// The flag is cleared before doAnimationFrame runs, so any value doAnimationFrame sets on it is
// kept.
animationHandler.mAnimationScheduled = false;
(animationHandler).doAnimationFrame(animationHandler.mChoreographer.getFrameTime());
return;
}

private void __constructor__(android.animation.ValueAnimator.AnimationHandler handler) {
// Forwards to the private constructor body with the same handler.
$$robo$$android_animation_ValueAnimator_AnimationHandler_1$__constructor__((handler));
return;
}
 ValueAnimator$AnimationHandler$1 (android.animation.ValueAnimator.AnimationHandler handler){
// The field is assigned before $$robo$init and linkConstructor, so it holds the handler even if
// either of those throws.
animationHandler = handler;
$$robo$init();
// Runs the constructor body through the call site in slot 0 rather than calling it directly.
linkConstructor(this, handler);
return;
}
@Override
public void run(){
// The body runs only through the call site in slot 3, whose target is whatever the bootstrap
// returned for runHandle.
linkRun(this);
return;
}
/**
 * This constructor only sets up __robo_data__; animationHandler stays null and linkConstructor is
 * not called.
 */
public  ValueAnimator$AnimationHandler$1 (){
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

private static void linkConstructor(ValueAnimator$AnimationHandler$1 target, android.animation.ValueAnimator.AnimationHandler handler) {
Linkage linked = Linkage.cells.get(0);
if (linked == null) {
try {
// constructorHandle() and 0 become the fourth and fifth bootstrap arguments, matching
// bootstrapType. The site's target must have type (ValueAnimator$AnimationHandler$1,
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
// The constructor and run sites share this bootstrap, whereas linkInit uses bootstrapInit cached
// in slot 6.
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
Class<?>[] classes = {ValueAnimator$AnimationHandler$1.class, android.animation.ValueAnimator.AnimationHandler.class};
return MethodType.methodType(void.class, classes);
}

private static MethodHandle constructorHandle() {
Linkage linked = Linkage.cells.get(2);
if (linked == null) {
try {
// findSpecial with this class as caller binds the private body without virtual dispatch. The
// returned handle takes the receiver first, giving the same type as constructorType.
linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ValueAnimator$AnimationHandler$1.class, "$$robo$$android_animation_ValueAnimator_AnimationHandler_1$__constructor__", constructorTargetType(), ValueAnimator$AnimationHandler$1.class), null);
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

private static void linkRun(ValueAnimator$AnimationHandler$1 target) {
Linkage linked = Linkage.cells.get(3);
if (linked == null) {
try {
// The run site's target must have type (ValueAnimator$AnimationHandler$1)void, as runType gives.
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
Class<?>[] classes = {ValueAnimator$AnimationHandler$1.class};
return MethodType.methodType(void.class, classes);
}

private static MethodHandle runHandle() {
Linkage linked = Linkage.cells.get(4);
if (linked == null) {
try {
linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ValueAnimator$AnimationHandler$1.class, "$$robo$$android_animation_ValueAnimator_AnimationHandler_1$run", runTargetType(), ValueAnimator$AnimationHandler$1.class), null);
} catch (final ReflectiveOperationException oops) {
linked = Linkage.keep(4, null, Linkage.failure(oops));
} catch (final LinkageError oops) {
linked = Linkage.keep(4, null, oops);
}
}
return (MethodHandle) linked.get();
}

private static MethodType runTargetType() {
// The list is empty because findSpecial adds the receiver as the handle's first parameter.
Class<?>[] classes = {};
return MethodType.methodType(void.class, classes);
}

private static java.lang.Object linkInit(ValueAnimator$AnimationHandler$1 target) {
Linkage linked = Linkage.cells.get(5);
if (linked == null) {
try {
// This uses the three-argument bootstrapInit, so no target method handle is passed, unlike the
// constructor and run sites.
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
Class<?>[] classes = {ValueAnimator$AnimationHandler$1.class};
return MethodType.methodType(Object.class, classes);
}

// Caches each lazily linked call site or method handle, or the error raised while linking it.
private static final class Linkage {
final static AtomicReferenceArray<Linkage> cells;

final Object value;

final LinkageError error;

static Linkage keep(final int index, final Object mh, final LinkageError err) {
// compareAndSet keeps the first entry stored, so threads racing to link all return the same cached
// Linkage.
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
// args[2] is the expected MethodType, so a call site of any other type is rejected before it is
// cached.
if (!((CallSite)result).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
} catch (final Error error) {
throw error;
}
catch (final Throwable error) {
// Errors pass through unchanged, while other throwables are wrapped in BootstrapMethodError.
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
// identity over the class in args[2] casts the bootstrap result to that type, or throws if it does
// not fit.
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
// A LinkageError cause is reused directly. Otherwise IllegalAccessException, NoSuchMethodException
// and NoSuchFieldException map to their Error counterparts, and anything else becomes
// IncompatibleClassChangeError.
if (error.getCause() instanceof LinkageError) { return (LinkageError)error.getCause(); }
LinkageError result = new IncompatibleClassChangeError(error.getMessage());
if (error instanceof IllegalAccessException) { result = new IllegalAccessError(error.getMessage()); }
if (error instanceof NoSuchMethodException) { result = new NoSuchMethodError(error.getMessage()); }
if (error instanceof NoSuchFieldException) { result = new NoSuchFieldError(error.getMessage()); }
// The new error keeps the original cause when there is one, or else the reflective exception
// itself.
result.initCause(error.getCause() != null ? error.getCause() : error);
return result;
}

static <T extends java.lang.Throwable> java.lang.RuntimeException pass(final java.lang.Throwable error) throws T{
// The erased cast lets checked throwables escape undeclared; the return type only lets callers
// write "throw pass(x)".
throw (T)error;
}

static {
// Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 run site, 4 run handle, 5 init
// site, 6 init bootstrap.
cells = new AtomicReferenceArray<>(7);
}
}
}
