/*
 * Wraps one delivery of a created Session as a Runnable: running it calls onSessionCreated with
 * the stored session on the mSessionCallback of the stored SessionCallbackRecord. run does not
 * call that body directly. It goes through a call site made once by Robolectric's
 * InvokeDynamicSupport bootstrap from a handle to the private $$robo$$ run method, so the
 * bootstrap decides what actually runs. The constructor assigns outer and session, sets
 * __robo_data__ through an "initializing" site, then runs the linked constructor. Instances share
 * seven static Linkage cells, each filled once.
 */
package android.media.tv;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

public class TvInputManager$SessionCallbackRecord$1 implements Runnable, ShadowedObject {
    /**
     * This record's mSessionCallback receives the session, so it must be non-null when the default
     * run body executes.
     */
    TvInputManager.SessionCallbackRecord outer;
    TvInputManager.Session session;
    public transient Object __robo_data__;
    /**
     * Its body is empty: outer and session are assigned in the constructor before this method is
     * reached through the handle in cell 2.
     */
    private void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_1$__constructor__(TvInputManager.SessionCallbackRecord record, TvInputManager.Session session){

}

    /**
     * Default run target, reached through cell 4; each run repeats the onSessionCreated call, and
     * nothing records an earlier delivery.
     */
    private final void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_1$run(){
outer.mSessionCallback.onSessionCreated(session);
}

    private void __constructor__(TvInputManager.SessionCallbackRecord record, TvInputManager.Session session){
$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_1$__constructor__(record, session);
}

/**
 * Order matters: fields first, then $$robo$init, then the linked constructor, so that its target
 * sees both the fields and __robo_data__.
 */
TvInputManager$SessionCallbackRecord$1(TvInputManager.SessionCallbackRecord record,TvInputManager.Session session) {
this.outer = record;
this.session = session;
$$robo$init();
linkConstructor(this, record, session);
}

@Override
public void run() {
linkRun(this);
}

/**
 * Leaves outer and session null; only __robo_data__ is set.
 */
public TvInputManager$SessionCallbackRecord$1(){
$$robo$init();
}

/**
 * Skips the initializing site once __robo_data__ is non-null, so repeated calls fetch the data
 * only once.
 */
protected void $$robo$init(){
if(__robo_data__ == null) {
__robo_data__ = linkInitializing(this);
}
}

public Object $$robo$getData(){
return __robo_data__;
}

/**
 * Cell 0 holds a site built from cells 1 and 2. A stored failure from either helper surfaces as a
 * LinkageError, is caught, and becomes cell 0's failure, rethrown on every later construction. The
 * site's target type was checked against constructorType, so invokeExact with the three exact
 * argument types matches.
 */
private static void linkConstructor(TvInputManager$SessionCallbackRecord$1 target,TvInputManager.SessionCallbackRecord record,TvInputManager.Session session) {
Linkage cell = Linkage.cells.get(0);
if(cell == null) {
try {
// The trailing 0 fills the int parameter that bootstrapType declares last.
cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (LinkageError)null);
} catch (LinkageError error) {
cell = Linkage.keep(0, (Object)null, error);
}
}

try {
((CallSite)cell.get()).getTarget().invokeExact(target, record, session);
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

/**
 * Cell 1 holds the shared bootstrap handle; Linkage.failure turns reflective failures into
 * LinkageErrors.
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
java.lang.Class[] parameters = new java.lang.Class[]{TvInputManager$SessionCallbackRecord$1.class, TvInputManager.SessionCallbackRecord.class, TvInputManager.Session.class};
return MethodType.methodType(Void.TYPE, parameters);
}

/**
 * Using findSpecial with this class as both owner and caller reaches the private body without
 * virtual dispatch.
 */
private static MethodHandle constructorHandle() {
Linkage cell = Linkage.cells.get(2);
if(cell == null) {
try {
cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$1.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_1$__constructor__", constructorTargetType(), TvInputManager$SessionCallbackRecord$1.class), (LinkageError)null);
} catch (java.lang.ReflectiveOperationException error) {
cell = Linkage.keep(2, (Object)null, Linkage.failure(error));
} catch (LinkageError error) {
cell = Linkage.keep(2, (Object)null, error);
}
}

return (MethodHandle)cell.get();
}

/**
 * The receiver is not listed because findSpecial prepends it, giving
 * (TvInputManager$SessionCallbackRecord$1, SessionCallbackRecord, Session)void, which equals
 * constructorType.
 */
private static MethodType constructorTargetType() {
java.lang.Class[] parameters = new java.lang.Class[]{TvInputManager.SessionCallbackRecord.class, TvInputManager.Session.class};
return MethodType.methodType(Void.TYPE, parameters);
}

/**
 * Uses cells 3 and 4 with the same steps as linkConstructor and a receiver-only void site.
 */
private static void linkRun(TvInputManager$SessionCallbackRecord$1 target) {
Linkage cell = Linkage.cells.get(3);
MethodHandle bootstrap;
MethodHandles.Lookup lookup;
if(cell == null) {
try {
bootstrap = bootstrapHandle();
lookup = MethodHandles.lookup();
MethodHandle handle = runHandle();
cell = Linkage.keep(3, Linkage.site(bootstrap, lookup, "run", runType(), handle, 0), (LinkageError)null);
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

private static MethodType runType() {
java.lang.Class[] parameters = new java.lang.Class[]{TvInputManager$SessionCallbackRecord$1.class};
return MethodType.methodType(Void.TYPE, parameters);
}

private static MethodHandle runHandle() {
Linkage cell = Linkage.cells.get(4);
if(cell == null) {
try {
cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$1.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_1$run", runTargetType(), TvInputManager$SessionCallbackRecord$1.class), (LinkageError)null);
} catch (java.lang.ReflectiveOperationException error) {
cell = Linkage.keep(4, (Object)null, Linkage.failure(error));
} catch (LinkageError error) {
cell = Linkage.keep(4, (Object)null, error);
}
}

return (MethodHandle)cell.get();
}

private static MethodType runTargetType() {
java.lang.Class[] parameters = new java.lang.Class[0];
return MethodType.methodType(Void.TYPE, parameters);
}

/**
 * Uses cells 5 and 6 and bootstrapInit, which takes no target handle; the Object the site returns
 * becomes __robo_data__.
 */
private static Object linkInitializing(TvInputManager$SessionCallbackRecord$1 target) {
Linkage cell = Linkage.cells.get(5);
MethodHandle bootstrap;
MethodHandles.Lookup lookup;
if(cell == null) {
try {
bootstrap = initializingBootstrapHandle();
lookup = MethodHandles.lookup();
cell = Linkage.keep(5, Linkage.site(bootstrap, lookup, "initializing", initializingType()), (LinkageError)null);
} catch (LinkageError error) {
cell = Linkage.keep(5, (Object)null, error);
}
}

try {
return (Object)((CallSite)cell.get()).getTarget().invokeExact(target);
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

private static MethodHandle initializingBootstrapHandle() {
Linkage cell = Linkage.cells.get(6);
if(cell == null) {
try {
cell = Linkage.keep(6, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), (LinkageError)null);
} catch (java.lang.ReflectiveOperationException error) {
cell = Linkage.keep(6, (Object)null, Linkage.failure(error));
} catch (LinkageError error) {
cell = Linkage.keep(6, (Object)null, error);
}
}

return (MethodHandle)cell.get();
}

private static MethodType bootstrapInitType() {
java.lang.Class[] parameters = new java.lang.Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
return MethodType.methodType(CallSite.class, parameters);
}

private static MethodType initializingType() {
java.lang.Class[] parameters = new java.lang.Class[]{TvInputManager$SessionCallbackRecord$1.class};
return MethodType.methodType(Object.class, parameters);
}

// Lazily linked call sites and method handles, one cell each; a link failure is kept and rethrown on every use.
private static final class Linkage {
/**
 * Seven slots, indexes 0 to 6, matching the highest cell used above.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
final Object value;
final LinkageError error;

Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

/**
 * Only the first compareAndSet from null wins, and every caller reads back the stored cell, so
 * racing threads share one result.
 */
static Linkage keep(int cell, Object value, LinkageError error) {
cells.compareAndSet(cell, null, new Linkage(value, error));
return cells.get(cell);
}

/**
 * A cached failure is thrown again each time instead of being retried.
 */
Object get() {
if(this.error != null) {
throw this.error;
} else {
return this.value;
}
}

/**
 * Checks that the bootstrap produced a CallSite whose target type equals arguments[2]. Errors
 * propagate, while other throwables, including the two raised here, become BootstrapMethodError.
 */
static Object site(MethodHandle bootstrap, Object... arguments) {
Object result;
try {
Object made = bootstrap.invokeWithArguments(arguments);
if(!(made instanceof CallSite)) {
throw new ClassCastException();
} else {
CallSite callSite = (CallSite)made;
MethodType targetType = callSite.getTarget().type();
Object expectedType = arguments[2];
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
 * Needs a Lookup first parameter and at least two parameters; the bootstrap's result is cast
 * through identity for the Class in arguments[2].
 */
static Object constant(MethodHandle bootstrap, Object... arguments) {
Object result;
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
 * Keeps a LinkageError cause. Otherwise it maps IllegalAccessException, NoSuchMethodException and
 * NoSuchFieldException to the matching Error and any other kind to IncompatibleClassChangeError,
 * attaching the original cause or the exception itself.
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
static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
// The unchecked cast lets checked throwables leave unchanged; callers throw the RuntimeException
// result only to end the branch.
throw (T)thrown;
}
}
}
