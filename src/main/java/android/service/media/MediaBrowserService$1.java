/*
 * A Runnable that sends a session token to every client in the service's mConnections map by
 * calling onConnect on each ConnectionRecord. If a client's callback throws RemoteException, that
 * client is logged and removed. The constructor stores the service and token, fills per-instance
 * data through siteInit, then runs the constructor body through siteConstructor; run() goes
 * through siteRun in the same way. Each call site and method handle is resolved on first use and
 * cached in a slot of Linkage.cells, so later calls reuse that result or rethrow the same linkage
 * error.
 */
package android.service.media;

import android.os.RemoteException;
import android.util.Log;

import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaBrowserService$1    implements Runnable, ShadowedObject {
/**
 * Set only by $$robo$init, and only while still null, to whatever the slot-5 call site returns for
 * this instance; $$robo$getData hands it out unchanged.
 */
public transient java.lang.Object __robo_data__;
    android.media.session.MediaSession.Token token;
    android.service.media.MediaBrowserService service;

 /**
  * The body is empty, so when the constructor call site links to this handle it adds nothing to
  * the field assignments the Java constructor already made.
  */
 private void $$robo$$android_service_media_MediaBrowserService_1$__constructor__(MediaBrowserService service, android.media.session.MediaSession.Token token) {}

 /**
  * This is the default target of the run call site, bound through runHandle. It looks up each
  * key's record and passes that record's root id and root extras, together with the shared token,
  * to the client callback.
  */
 private final void $$robo$$android_service_media_MediaBrowserService_1$run() {
            for (android.os.IBinder key : service.mConnections.keySet()) {
                MediaBrowserService.ConnectionRecord connection =
                        service.mConnections.get(key);
                try {
                    connection.callbacks.onConnect(connection.root.getRootId(), token,
                            connection.root.getExtras());
                } catch (RemoteException ex) {
                    Log.w("MediaBrowserService", "Connection for " + connection.pkg + " is no longer valid.");
                    service.mConnections.remove(key);
                }
            }
        }
private void __constructor__(MediaBrowserService service, android.media.session.MediaSession.Token token) {
    $$robo$$android_service_media_MediaBrowserService_1$__constructor__(service, token);
}
  /**
   * Fields are assigned before $$robo$init and siteConstructor, so any target reached through
   * either call site sees an instance that already holds service and token.
   */
  MediaBrowserService$1(MediaBrowserService service, android.media.session.MediaSession.Token token) {
this.service = service;
this.token = token;
$$robo$init();
siteConstructor(this, service, token);
}
/**
 * The work happens in whatever target is cached in slot 3; by default that is the private run
 * implementation above.
 */
public void run() {
siteRun(this);
}
/**
 * This constructor sets up only the per-instance data; service and token stay null and the
 * constructor call site is not invoked.
 */
public MediaBrowserService$1() { $$robo$init(); }
protected void $$robo$init() {
    if (__robo_data__ == null) {
        __robo_data__ = siteInit(this);
    }
}
public Object $$robo$getData() {
    return __robo_data__;
}
/**
 * Slot 0 caches the constructor call site. On first use it is bootstrapped with the name
 * "__constructor__", constructorType, constructorHandle and a trailing 0, and the target is then
 * invoked with exactly (instance, service, token).
 */
private static void siteConstructor(final android.service.media.MediaBrowserService$1 instance,final android.service.media.MediaBrowserService service,final android.media.session.MediaSession.Token token) {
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
                        // A LinkageError from bootstrapping is cached in place of a call site, so
                        // this and every later call fail with that same error and linking is not
                        // retried.
                        linked = Linkage.keep(
/*key*/0, /*value*/null, /*error*/e);
                    }
                }
                try {
                    ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, service, token);
                } catch (java.lang.Throwable thrown) {
                    // pass rethrows anything the target throws, checked exceptions included,
                    // without wrapping it.
                    throw Linkage.<RuntimeException>pass(thrown);
                }
}
/**
 * Slot 1 caches the static InvokeDynamicSupport.bootstrap handle, which both the constructor and
 * run sites share. ReflectiveOperationException is converted by failure so that it can be stored
 * in the error field like any other LinkageError.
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
// These five parameter types match, in order, what site passes to it: the lookup, the name, the
// MethodType, the target handle and the int.
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class});
}
private static java.lang.invoke.MethodType constructorType() {
// The instance is the first parameter because the site is invoked as (instance, service, token).
// site requires the bootstrapped target to have exactly this type.
return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {android.service.media.MediaBrowserService$1.class, android.service.media.MediaBrowserService.class, android.media.session.MediaSession.Token.class});
}
private static java.lang.invoke.MethodHandle constructorHandle() {
Linkage linked = Linkage.cells.get(2);
                if (linked == null) {
                    try {
                        // findSpecial, called with this class as the caller, binds the private
                        // method directly and puts the receiver in front of constructorImplType.
                        // That gives (MediaBrowserService$1, MediaBrowserService, Token)void,
                        // equal to constructorType.
                        linked = Linkage.keep(
/*key*/2, /*value*/java.lang.invoke.MethodHandles.lookup().findSpecial(android.service.media.MediaBrowserService$1.class, "$$robo$$android_service_media_MediaBrowserService_1$__constructor__", constructorImplType(), android.service.media.MediaBrowserService$1.class), /*error*/null);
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
// There is no receiver here; findSpecial adds it.
return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {android.service.media.MediaBrowserService.class, android.media.session.MediaSession.Token.class});
}
/**
 * Slot 3 works the same way as siteConstructor, with the name "run", runType and runHandle, and
 * the target is invoked with only the instance.
 */
private static void siteRun(final android.service.media.MediaBrowserService$1 instance) {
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
return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {android.service.media.MediaBrowserService$1.class});
}
/**
 * Slot 4 caches the handle to the private run implementation; its type becomes
 * (MediaBrowserService$1)void once findSpecial adds the receiver to the empty runImplType.
 */
private static java.lang.invoke.MethodHandle runHandle() {
Linkage linked = Linkage.cells.get(4);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(
/*key*/4, /*value*/java.lang.invoke.MethodHandles.lookup().findSpecial(android.service.media.MediaBrowserService$1.class, "$$robo$$android_service_media_MediaBrowserService_1$run", runImplType(), android.service.media.MediaBrowserService$1.class), /*error*/null);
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
return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {});
}
/**
 * Slot 5 links "initializing" through bootstrapInit with just three bootstrap arguments and no
 * target handle or int. The Object the target returns becomes __robo_data__.
 */
private static java.lang.Object siteInit(final android.service.media.MediaBrowserService$1 instance) {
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
 * Slot 6 caches the bootstrapInit handle. Its three-parameter initBootstrapType matches the three
 * arguments siteInit passes.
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
return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class[] {android.service.media.MediaBrowserService$1.class});
}
/**
 * Each immutable Linkage records the result of one linking step, either a value or a LinkageError.
 * cells has seven slots, one for each key from 0 to 6 used above.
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
// compareAndSet stores only into an empty slot. If two threads link at once, the first stored
// Linkage wins, and both callers get it back from the following get.
Linkage.cells.compareAndSet(key, /*expect*/null, /*update*/new Linkage(value, error));
        return Linkage.cells.get(key);
}
 java.lang.Object get(){
// A cached error is thrown again on every access rather than being cleared, so a failed link
// behaves the same way on every call.
if (error != null)                   throw this.error;
               return this.value;
}
/**
 * args[2] is the expected MethodType. A result that is not a CallSite, or whose target type
 * differs, raises an exception that the Throwable catch wraps in BootstrapMethodError. Because
 * that is a LinkageError, the callers cache it.
 */
static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap,java.lang.Object... args){
try {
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
 * Requires a bootstrap with at least two parameters, the first being a Lookup. Its result is then
 * passed through identity on the class in args[2], which acts as a runtime cast to that class.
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
 * A LinkageError cause is returned as is. Otherwise the exception type is mapped:
 * IllegalAccessException to IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
 * NoSuchFieldException to NoSuchFieldError, and anything else to IncompatibleClassChangeError. For
 * example, a cause-less NoSuchMethodException becomes a NoSuchMethodError whose cause is that
 * exception.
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
                    retval.initCause(failure.getCause() == null ? failure : failure.getCause());
                    return retval;
                }
}
/**
 * T is erased, so the cast does not check the type and any Throwable is rethrown unchanged. The
 * RuntimeException return type lets callers write throw pass(...).
 */
static <T extends java.lang.Throwable>java.lang.RuntimeException pass(java.lang.Throwable error) throws T{
throw (T) error;
}
}
}
