/*
 * A Runnable that reloads children for one parent id: for each ConnectionRecord in the service's
 * mConnections whose subscriptions contain parentId, it calls service.performLoadChildren with
 * that id and record. Records that are not subscribed are skipped, and with no matching records
 * the run has no effect. Construction stores the fields, sets per-instance data through siteInit,
 * and then calls siteConstructor; run() dispatches through siteRun. Call sites and handles are
 * linked on first use and cached, one per slot of Linkage.cells, together with any linkage error.
 */
package android.service.media;

import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaBrowserService$2    implements Runnable, ShadowedObject {
/**
 * Filled once by $$robo$init from the slot-5 call site, while it is still null.
 */
public transient java.lang.Object __robo_data__;
    java.lang.String parentId;
    android.service.media.MediaBrowserService service;

 /**
  * The empty body means the default constructor target changes nothing after the fields are
  * assigned.
  */
 private void $$robo$$android_service_media_MediaBrowserService_2$__constructor__(MediaBrowserService service, java.lang.String s) {}

 /**
  * The default run target, bound through runHandle. It works through every key in mConnections and
  * checks each record's own subscriptions.
  */
 private final void $$robo$$android_service_media_MediaBrowserService_2$run() {
            for (android.os.IBinder binder : service.mConnections.keySet()) {
                MediaBrowserService.ConnectionRecord connection =
                        service.mConnections.get(binder);
                // The test uses the parentId captured at construction, so only clients subscribed
                // to that id are reloaded.
                if (connection.subscriptions.contains(parentId)) {
                    service.performLoadChildren(parentId, connection);
                }
            }
        }
private void __constructor__(MediaBrowserService service, java.lang.String s) {
    $$robo$$android_service_media_MediaBrowserService_2$__constructor__(service, s);
}
  /**
   * The argument s is stored as parentId. Both fields are set before $$robo$init and
   * siteConstructor run, so linked targets see a populated instance.
   */
  MediaBrowserService$2(MediaBrowserService service, java.lang.String s) {
this.service = service;
this.parentId = s;
$$robo$init();
siteConstructor(this, service, s);
}
/**
 * What runs is the target cached in slot 3, which by default is the private loop above.
 */
public void run() {
siteRun(this);
}
/**
 * This constructor only sets up per-instance data, so service and parentId remain null.
 */
public MediaBrowserService$2() { $$robo$init(); }
protected void $$robo$init() {
    if (__robo_data__ == null) {
        __robo_data__ = siteInit(this);
    }
}
public Object $$robo$getData() {
    return __robo_data__;
}
/**
 * On first use slot 0 is bootstrapped with "__constructor__", constructorType, constructorHandle
 * and 0. The target is then invoked with exactly (instance, service, s), and a cached linkage
 * failure is rethrown instead.
 */
private static void siteConstructor(final android.service.media.MediaBrowserService$2 instance,final android.service.media.MediaBrowserService service,final java.lang.String s) {
Linkage linked = Linkage.cells.get(0);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(
/*key*/0, /*value*/Linkage.site(
    bootstrapHandle(),
    java.lang.invoke.MethodHandles.lookup(),
    "__constructor__",
    constructorType(),
    constructorHandle(),
    0), /*error*/null);
                    } catch (java.lang.LinkageError e) {
                        linked = Linkage.keep(
/*key*/0, /*value*/null, /*error*/e);
                    }
                }
                try {
                    ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, service, s);
                } catch (java.lang.Throwable thrown) {
                    throw Linkage.<RuntimeException>pass(thrown);
                }
}
/**
 * Slot 1 holds the shared InvokeDynamicSupport.bootstrap handle. Reflective lookup failures are
 * turned into LinkageErrors by failure so that they can be cached.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
Linkage linked = Linkage.cells.get(1);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(
/*key*/1, /*value*/java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), /*error*/null);
                    } catch (java.lang.ReflectiveOperationException e) {
                        linked = Linkage.keep(
/*key*/1, /*value*/null, /*error*/Linkage.failure(e));
                    } catch (java.lang.LinkageError e) {
                        linked = Linkage.keep(
/*key*/1, /*value*/null, /*error*/e);
                    }
                }
                return (java.lang.invoke.MethodHandle) linked.get();
}
private static java.lang.invoke.MethodType bootstrapType() {
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class});
}
private static java.lang.invoke.MethodType constructorType() {
// The first parameter is the receiver, because invokeExact passes the instance first. This exact
// type is what site checks against the bootstrapped target.
return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {android.service.media.MediaBrowserService$2.class, android.service.media.MediaBrowserService.class, java.lang.String.class});
}
private static java.lang.invoke.MethodHandle constructorHandle() {
Linkage linked = Linkage.cells.get(2);
                if (linked == null) {
                    try {
                        // findSpecial adds the receiver to constructorImplType, producing
                        // (MediaBrowserService$2, MediaBrowserService, String)void, which matches
                        // constructorType.
                        linked = Linkage.keep(
/*key*/2, /*value*/java.lang.invoke.MethodHandles.lookup().findSpecial(android.service.media.MediaBrowserService$2.class, "$$robo$$android_service_media_MediaBrowserService_2$__constructor__", constructorImplType(), android.service.media.MediaBrowserService$2.class), /*error*/null);
                    } catch (java.lang.ReflectiveOperationException e) {
                        linked = Linkage.keep(
/*key*/2, /*value*/null, /*error*/Linkage.failure(e));
                    } catch (java.lang.LinkageError e) {
                        linked = Linkage.keep(
/*key*/2, /*value*/null, /*error*/e);
                    }
                }
                return (java.lang.invoke.MethodHandle) linked.get();
}
private static java.lang.invoke.MethodType constructorImplType() {
return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {android.service.media.MediaBrowserService.class, java.lang.String.class});
}
/**
 * Slot 3 is the run site, linked with "run", runType and runHandle, and invoked with the instance
 * alone. Throwables from the target are rethrown through pass without wrapping.
 */
private static void siteRun(final android.service.media.MediaBrowserService$2 instance) {
Linkage linked = Linkage.cells.get(3);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(
/*key*/3, /*value*/Linkage.site(
    bootstrapHandle(),
    java.lang.invoke.MethodHandles.lookup(),
    "run",
    runType(),
    runHandle(),
    0), /*error*/null);
                    } catch (java.lang.LinkageError e) {
                        linked = Linkage.keep(
/*key*/3, /*value*/null, /*error*/e);
                    }
                }
                try {
                    ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
                } catch (java.lang.Throwable thrown) {
                    throw Linkage.<RuntimeException>pass(thrown);
                }
}
private static java.lang.invoke.MethodType runType() {
return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {android.service.media.MediaBrowserService$2.class});
}
private static java.lang.invoke.MethodHandle runHandle() {
Linkage linked = Linkage.cells.get(4);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(
/*key*/4, /*value*/java.lang.invoke.MethodHandles.lookup().findSpecial(android.service.media.MediaBrowserService$2.class, "$$robo$$android_service_media_MediaBrowserService_2$run", runImplType(), android.service.media.MediaBrowserService$2.class), /*error*/null);
                    } catch (java.lang.ReflectiveOperationException e) {
                        linked = Linkage.keep(
/*key*/4, /*value*/null, /*error*/Linkage.failure(e));
                    } catch (java.lang.LinkageError e) {
                        linked = Linkage.keep(
/*key*/4, /*value*/null, /*error*/e);
                    }
                }
                return (java.lang.invoke.MethodHandle) linked.get();
}
private static java.lang.invoke.MethodType runImplType() {
// The parameter list is empty because findSpecial supplies the receiver, which yields runType.
return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {});
}
/**
 * Slot 5 uses bootstrapInit with three bootstrap arguments. The Object its target returns for this
 * instance is stored as __robo_data__.
 */
private static java.lang.Object siteInit(final android.service.media.MediaBrowserService$2 instance) {
Linkage linked = Linkage.cells.get(5);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(
/*key*/5, /*value*/Linkage.site(
    initBootstrapHandle(),
    java.lang.invoke.MethodHandles.lookup(),
    "initializing",
    initType()), /*error*/null);
                    } catch (java.lang.LinkageError e) {
                        linked = Linkage.keep(
/*key*/5, /*value*/null, /*error*/e);
                    }
                }
                try {
                    return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
                } catch (java.lang.Throwable thrown) {
                    throw Linkage.<RuntimeException>pass(thrown);
                }
}
/**
 * Slot 6 caches the bootstrapInit handle for siteInit; a reflective failure is cached as its
 * LinkageError equivalent.
 */
private static java.lang.invoke.MethodHandle initBootstrapHandle() {
Linkage linked = Linkage.cells.get(6);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(
/*key*/6, /*value*/java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), /*error*/null);
                    } catch (java.lang.ReflectiveOperationException e) {
                        linked = Linkage.keep(
/*key*/6, /*value*/null, /*error*/Linkage.failure(e));
                    } catch (java.lang.LinkageError e) {
                        linked = Linkage.keep(
/*key*/6, /*value*/null, /*error*/e);
                    }
                }
                return (java.lang.invoke.MethodHandle) linked.get();
}
private static java.lang.invoke.MethodType initBootstrapType() {
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
}
private static java.lang.invoke.MethodType initType() {
return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class[] {android.service.media.MediaBrowserService$2.class});
}
/**
 * Holds one cached value or error per linking step. The seven slots in cells cover keys 0 through
 * 6.
 */
private static final class Linkage {
final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
final java.lang.Object value;
final java.lang.LinkageError error;
  Linkage(java.lang.Object value,java.lang.LinkageError error){
this.value = value;
        this.error = error;
}
static Linkage keep(int key,java.lang.Object value,java.lang.LinkageError error){
// Only the first Linkage stored in a slot is kept; a thread that loses the race discards its own
// result and uses the stored one.
Linkage.cells.compareAndSet(key, /*expect*/null, /*update*/new Linkage(value, error));
        return Linkage.cells.get(key);
}
 java.lang.Object get(){
// A stored error is thrown again on every call, so linking is never retried.
if (error != null)                   throw this.error;
               return this.value;
}
static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap,java.lang.Object... args){
try {
                   // A bootstrap result that is not a CallSite, or whose target type differs from
                   // args[2], turns into a BootstrapMethodError. Errors thrown by the bootstrap
                   // itself propagate unchanged.
                   java.lang.Object retval = (java.lang.Object) bootstrap.invokeWithArguments(args);
                   if (!(retval instanceof java.lang.invoke.CallSite)) {
                       throw new java.lang.ClassCastException();
                   }
                   if (!((java.lang.invoke.CallSite) retval).getTarget().type().equals(args[2])) {
                       throw new java.lang.invoke.WrongMethodTypeException();
                   }
                   return retval;
               } catch (java.lang.Error e) {
                   throw e;
               } catch (java.lang.Throwable e) {
                   throw new java.lang.BootstrapMethodError(e);
               }
}
/**
 * Checks that the bootstrap takes a Lookup first and has at least two parameters, then casts its
 * result through identity on the class in args[2].
 */
static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap,java.lang.Object... args){
try {
                    if (bootstrap.type().parameterCount() < 2 ||
                            bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                        throw new java.lang.BootstrapMethodError();
                    }
                    return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).
                            invoke(bootstrap.invokeWithArguments(args));
                } catch (java.lang.Error e) {
                    throw e;
                } catch (java.lang.Throwable e) {
                    throw new java.lang.BootstrapMethodError(e);
                }
}
/**
 * Converts a reflective lookup failure into the matching LinkageError subtype, returning an
 * existing LinkageError cause unchanged.
 */
static java.lang.LinkageError failure(java.lang.ReflectiveOperationException failure){
if (failure.getCause() instanceof java.lang.LinkageError) {
                    return (java.lang.LinkageError) failure.getCause();
                } else {
                    java.lang.LinkageError retval = new java.lang.IncompatibleClassChangeError(failure.getMessage());
                    if (failure instanceof java.lang.IllegalAccessException) {
                        retval = new java.lang.IllegalAccessError(failure.getMessage());
                    }
                    if (failure instanceof java.lang.NoSuchMethodException) {
                        retval = new java.lang.NoSuchMethodError(failure.getMessage());
                    }
                    if (failure instanceof java.lang.NoSuchFieldException) {
                        retval = new java.lang.NoSuchFieldError(failure.getMessage());
                    }
                    // The cause chain keeps the underlying cause when there is one, and otherwise
                    // the reflective exception itself.
                    retval.initCause(failure.getCause() == null ? failure : failure.getCause());
                    return retval;
                }
}
/**
 * The unchecked generic cast lets checked exceptions through unwrapped, and the declared return
 * type allows callers to write throw pass(...).
 */
static <T extends java.lang.Throwable>java.lang.RuntimeException pass(java.lang.Throwable error) throws T{
throw (T) error;
}
}
}
