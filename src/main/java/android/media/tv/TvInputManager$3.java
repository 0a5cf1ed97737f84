/*
 * Adapts a TvInputManager.HardwareCallback to the ITvInputHardwareCallback.Stub binder interface,
 * so that onReleased and onStreamConfigChanged end up calling the same-named methods on the stored
 * callback. Neither public method calls its body directly. Each goes through a call site built
 * once by Robolectric's InvokeDynamicSupport bootstrap, which is given a handle to the private
 * $$robo$$ method and decides the target. Construction stores both fields, then fills
 * __robo_data__ from an "initializing" call site, then runs the linked constructor, in that order.
 * All linked sites and handles live in nine static Linkage cells, each filled once from null and
 * then kept.
 */
package android.media.tv;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

public class TvInputManager$3 extends ITvInputHardwareCallback.Stub implements ShadowedObject {
    TvInputManager outer;
    /**
     * Receives every forwarded event; it is read only by the two private $$robo$$ bodies, which
     * need it non-null.
     */
    TvInputManager.HardwareCallback callback;
    /**
     * Per-instance data returned by the initializing call site; it is assigned only while it is
     * still null.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Its body is empty: outer and callback are already assigned by the constructor before
     * linkConstructor reaches this method through the handle in cell 2.
     */
    private void $$robo$$android_media_tv_TvInputManager_3$__constructor__(TvInputManager manager, TvInputManager.HardwareCallback callback){

}

    /**
     * Default onReleased target, reached through the handle in cell 4.
     */
    private final void $$robo$$android_media_tv_TvInputManager_3$onReleased(){
callback.onReleased();
}

    /**
     * Passes the configs array on exactly as received, whether it is null, empty or full, without
     * copying it.
     */
    private final void $$robo$$android_media_tv_TvInputManager_3$onStreamConfigChanged(android.media.tv.TvStreamConfig[] configs){
callback.onStreamConfigChanged(configs);
}

    private void __constructor__(TvInputManager manager, TvInputManager.HardwareCallback callback){
$$robo$$android_media_tv_TvInputManager_3$__constructor__(manager, callback);
}

/**
 * The fields are assigned first so that anything reached through the linked constructor sees outer
 * and callback set, and $$robo$init supplies __robo_data__ before linkConstructor runs.
 */
TvInputManager$3(TvInputManager manager,TvInputManager.HardwareCallback callback) {
this.outer = manager;
this.callback = callback;
$$robo$init();
linkConstructor(this, manager, callback);
}

@Override
public void onReleased() {
linkOnReleased(this);
}

@Override
public void onStreamConfigChanged(android.media.tv.TvStreamConfig[] configs) {
linkOnStreamConfigChanged(this, configs);
}

/**
 * Sets up only __robo_data__; outer and callback stay null and the constructor call site is not
 * used.
 */
public TvInputManager$3(){
$$robo$init();
}

@Override
protected void $$robo$init(){
if(__robo_data__ == null) {
__robo_data__ = linkInitializing(this);
}
}

@Override
public java.lang.Object $$robo$getData(){
return __robo_data__;
}

/**
 * Cell 0 holds the constructor call site. A failure stored by bootstrapHandle or constructorHandle
 * is rethrown as a LinkageError, caught here, and stored in cell 0 as well, so every later
 * construction rethrows it without retrying. site has already checked that the target type equals
 * constructorType, so invokeExact with (TvInputManager$3, TvInputManager, HardwareCallback)void
 * matches exactly. Anything the target throws, checked or not, leaves unchanged through
 * Linkage.pass.
 */
private static void linkConstructor(TvInputManager$3 target,TvInputManager manager,TvInputManager.HardwareCallback callback) {
Linkage cell = Linkage.cells.get(0);
if(cell == null) {
try {
// The arguments follow bootstrapType: the lookup, the name, the expected type, the private handle,
// and 0 for the final int parameter.
cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (LinkageError)null);
} catch (LinkageError error) {
cell = Linkage.keep(0, (Object)null, error);
}
}

try {
((CallSite)cell.get()).getTarget().invokeExact(target, manager, callback);
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

/**
 * Cell 1 caches InvokeDynamicSupport.bootstrap for the constructor, onReleased and
 * onStreamConfigChanged sites; a reflective failure is converted by Linkage.failure and rethrown
 * on every later call.
 */
private static MethodHandle bootstrapHandle() {
Linkage cell = Linkage.cells.get(1);
if(cell == null) {
try {
cell = Linkage.keep(1, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), (LinkageError)null);
} catch (java.lang.ReflectiveOperationException error) {
cell = Linkage.keep(1, (Object)null, Linkage.failure(error));
} catch (LinkageError error) {
cell = Linkage.keep(1, (Object)null, error);
}
}

return (MethodHandle)cell.get();
}

private static MethodType bootstrapType() {
java.lang.Class[] parameters = new java.lang.Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
return MethodType.methodType(CallSite.class, parameters);
}

private static MethodType constructorType() {
java.lang.Class[] parameters = new java.lang.Class[]{TvInputManager$3.class, TvInputManager.class, TvInputManager.HardwareCallback.class};
return MethodType.methodType(Void.TYPE, parameters);
}

/**
 * Calling findSpecial with this class as the caller binds the private method exactly, with no
 * virtual dispatch; it needs a lookup created inside this class.
 */
private static MethodHandle constructorHandle() {
Linkage cell = Linkage.cells.get(2);
if(cell == null) {
try {
cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputManager$3.class, "$$robo$$android_media_tv_TvInputManager_3$__constructor__", constructorTargetType(), TvInputManager$3.class), (LinkageError)null);
} catch (java.lang.ReflectiveOperationException error) {
cell = Linkage.keep(2, (Object)null, Linkage.failure(error));
} catch (LinkageError error) {
cell = Linkage.keep(2, (Object)null, error);
}
}

return (MethodHandle)cell.get();
}

private static MethodType constructorTargetType() {
java.lang.Class[] parameters = new java.lang.Class[]{TvInputManager.class, TvInputManager.HardwareCallback.class};
return MethodType.methodType(Void.TYPE, parameters);
}

/**
 * Uses the same steps as linkConstructor, with cells 3 and 4 and a receiver-only
 * (TvInputManager$3)void site.
 */
private static void linkOnReleased(TvInputManager$3 target) {
Linkage cell = Linkage.cells.get(3);
MethodHandle bootstrap;
MethodHandles.Lookup lookup;
if(cell == null) {
try {
bootstrap = bootstrapHandle();
lookup = MethodHandles.lookup();
MethodHandle handle = onReleasedHandle();
cell = Linkage.keep(3, Linkage.site(bootstrap, lookup, "onReleased", onReleasedType(), handle, 0), (LinkageError)null);
} catch (LinkageError error) {
cell = Linkage.keep(3, (Object)null, error);
}
}

try {
((CallSite)cell.get()).getTarget().invokeExact(target);
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

private static MethodType onReleasedType() {
java.lang.Class[] parameters = new java.lang.Class[]{TvInputManager$3.class};
return MethodType.methodType(Void.TYPE, parameters);
}

private static MethodHandle onReleasedHandle() {
Linkage cell = Linkage.cells.get(4);
if(cell == null) {
try {
cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputManager$3.class, "$$robo$$android_media_tv_TvInputManager_3$onReleased", onReleasedTargetType(), TvInputManager$3.class), (LinkageError)null);
} catch (java.lang.ReflectiveOperationException error) {
cell = Linkage.keep(4, (Object)null, Linkage.failure(error));
} catch (LinkageError error) {
cell = Linkage.keep(4, (Object)null, error);
}
}

return (MethodHandle)cell.get();
}

/**
 * The receiver is left out because findSpecial prepends it: ()void yields a handle of type
 * (TvInputManager$3)void, which equals onReleasedType, so the type check in site passes.
 */
private static MethodType onReleasedTargetType() {
java.lang.Class[] parameters = new java.lang.Class[0];
return MethodType.methodType(Void.TYPE, parameters);
}

/**
 * Uses cells 5 and 6; the configs array reaches the target unchanged.
 */
private static void linkOnStreamConfigChanged(TvInputManager$3 target,TvStreamConfig[] configs) {
Linkage cell = Linkage.cells.get(5);
MethodHandle bootstrap;
MethodHandles.Lookup lookup;
if(cell == null) {
try {
bootstrap = bootstrapHandle();
lookup = MethodHandles.lookup();
MethodHandle handle = onStreamConfigChangedHandle();
cell = Linkage.keep(5, Linkage.site(bootstrap, lookup, "onStreamConfigChanged", onStreamConfigChangedType(), handle, 0), (LinkageError)null);
} catch (LinkageError error) {
cell = Linkage.keep(5, (Object)null, error);
}
}

try {
((CallSite)cell.get()).getTarget().invokeExact(target, configs);
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

private static MethodType onStreamConfigChangedType() {
java.lang.Class[] parameters = new java.lang.Class[]{TvInputManager$3.class, TvStreamConfig[].class};
return MethodType.methodType(Void.TYPE, parameters);
}

private static MethodHandle onStreamConfigChangedHandle() {
Linkage cell = Linkage.cells.get(6);
if(cell == null) {
try {
cell = Linkage.keep(6, MethodHandles.lookup().findSpecial(TvInputManager$3.class, "$$robo$$android_media_tv_TvInputManager_3$onStreamConfigChanged", onStreamConfigChangedTargetType(), TvInputManager$3.class), (LinkageError)null);
} catch (java.lang.ReflectiveOperationException error) {
cell = Linkage.keep(6, (Object)null, Linkage.failure(error));
} catch (LinkageError error) {
cell = Linkage.keep(6, (Object)null, error);
}
}

return (MethodHandle)cell.get();
}

private static MethodType onStreamConfigChangedTargetType() {
java.lang.Class[] parameters = new java.lang.Class[]{TvStreamConfig[].class};
return MethodType.methodType(Void.TYPE, parameters);
}

/**
 * Uses cells 7 and 8. This site comes from bootstrapInit, whose three-parameter type takes no
 * target handle, and the Object it returns becomes __robo_data__.
 */
private static java.lang.Object linkInitializing(TvInputManager$3 target) {
Linkage cell = Linkage.cells.get(7);
MethodHandle bootstrap;
MethodHandles.Lookup lookup;
if(cell == null) {
try {
bootstrap = initializingBootstrapHandle();
lookup = MethodHandles.lookup();
cell = Linkage.keep(7, Linkage.site(bootstrap, lookup, "initializing", initializingType()), (LinkageError)null);
} catch (LinkageError error) {
cell = Linkage.keep(7, (Object)null, error);
}
}

try {
return (java.lang.Object)((CallSite)cell.get()).getTarget().invokeExact(target);
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

private static MethodHandle initializingBootstrapHandle() {
Linkage cell = Linkage.cells.get(8);
if(cell == null) {
try {
cell = Linkage.keep(8, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), (LinkageError)null);
} catch (java.lang.ReflectiveOperationException error) {
cell = Linkage.keep(8, (Object)null, Linkage.failure(error));
} catch (LinkageError error) {
cell = Linkage.keep(8, (Object)null, error);
}
}

return (MethodHandle)cell.get();
}

private static MethodType bootstrapInitType() {
java.lang.Class[] parameters = new java.lang.Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
return MethodType.methodType(CallSite.class, parameters);
}

private static MethodType initializingType() {
java.lang.Class[] parameters = new java.lang.Class[]{TvInputManager$3.class};
return MethodType.methodType(java.lang.Object.class, parameters);
}

// Lazily linked call sites and method handles, one cell each; a link failure is kept and rethrown on every use.
private static final class Linkage {
/**
 * Nine slots, indexes 0 to 8, one per linked site or handle used above.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
final java.lang.Object value;
final LinkageError error;

Linkage(java.lang.Object value, LinkageError error) {
this.value = value;
this.error = error;
}

/**
 * compareAndSet from null lets only the first writer fill a slot. Reading the slot back means a
 * thread that lost a race uses the winner's Linkage, so all threads share one site or one failure.
 */
static Linkage keep(int cell, java.lang.Object value, LinkageError error) {
cells.compareAndSet(cell, null, new Linkage(value, error));
return cells.get(cell);
}

/**
 * A stored failure throws the same error object every time; the link is never retried.
 */
java.lang.Object get() {
if(this.error != null) {
throw this.error;
} else {
return this.value;
}
}

/**
 * arguments[2] is the expected MethodType. An Error, including a nested BootstrapMethodError,
 * passes straight through. Any other throwable, such as the ClassCastException or
 * WrongMethodTypeException raised here, is wrapped in BootstrapMethodError, which callers catch as
 * a LinkageError and store.
 */
static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... arguments) {
java.lang.Object result;
try {
java.lang.Object made = bootstrap.invokeWithArguments(arguments);
if(!(made instanceof CallSite)) {
throw new ClassCastException();
} else {
CallSite callSite = (CallSite)made;
MethodType targetType = callSite.getTarget().type();
java.lang.Object expectedType = arguments[2];
if(!targetType.equals(expectedType)) {
throw new WrongMethodTypeException();
} else {
result = made;
return result;
}
}
} catch (Error error) {
throw error;
} catch (Throwable thrown) {
throw new BootstrapMethodError(thrown);
}
}

/**
 * Accepts only bootstraps with at least two parameters whose first is a Lookup. arguments[2] is
 * read as a Class, and passing the result through identity for it makes a value of another type
 * fail with ClassCastException, which is then wrapped as BootstrapMethodError.
 */
static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... arguments) {
java.lang.Object result;
try {
if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
java.lang.Class type = (java.lang.Class)arguments[2];
result = MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
} else {
throw new BootstrapMethodError();
}
} catch (Error error) {
throw error;
} catch (Throwable thrown) {
throw new BootstrapMethodError(thrown);
}

return result;
}

/**
 * A LinkageError cause is returned as it is. Otherwise the error type follows the exception class;
 * for example, a NoSuchMethodException from findSpecial becomes a NoSuchMethodError with the same
 * message and that exception as its cause. Any unlisted kind becomes an
 * IncompatibleClassChangeError.
 */
static LinkageError failure(java.lang.ReflectiveOperationException thrown) {
if(thrown.getCause() instanceof LinkageError) {
LinkageError cause = (LinkageError)thrown.getCause();
return cause;
} else {
IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
if(thrown instanceof IllegalAccessException) {
error = new IllegalAccessError(thrown.getMessage());
}

if(thrown instanceof NoSuchMethodException) {
error = new NoSuchMethodError(thrown.getMessage());
}

if(thrown instanceof NoSuchFieldException) {
error = new NoSuchFieldError(thrown.getMessage());
}

Throwable cause;
if(thrown.getCause() == null) {
cause = thrown;
} else {
cause = thrown.getCause();
}

error.initCause(cause);
return error;
}
}

// Rethrows any throwable unchecked.
static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
// The cast to the type variable is unchecked at runtime, so checked throwables escape unchanged.
// The RuntimeException return type lets callers write throw Linkage.pass(...), although the method
// never returns normally.
throw (T)thrown;
}
}
}
