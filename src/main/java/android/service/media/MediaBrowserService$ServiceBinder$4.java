/*
 * Runs, as a Runnable, a deferred removal of a subscription id from the connection record
 * registered under a callbacks binder. It logs a warning when no record is registered, and another
 * when the id was not subscribed. Construction and run() both dispatch through call sites that
 * Robolectric's InvokeDynamicSupport links on first use, with the private $$robo$ methods as
 * default targets. Seven Linkage cells cache the linked sites and handles, or the error a link
 * failed with, so each is resolved once per class. The constructor sets the fields, then runs
 * $$robo$init, then calls the constructor site.
 */
package android.service.media;

import android.os.IBinder;
import android.util.Log;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings({"UnusedDeclaration", "deprecation"})
public class MediaBrowserService$ServiceBinder$4 implements Runnable, ShadowedObject{
    // Owning binder; run reads the service's connection map through its this$0 field.
    MediaBrowserService.ServiceBinder serviceBinder;
    // Callbacks whose asBinder() result is the key into the connection map.
    IMediaBrowserServiceCallbacks callbacks;
    // Subscription id to remove, also quoted in both warnings.
    String id;


    private void __constructor__(android.service.media.MediaBrowserService.ServiceBinder binder, android.service.media.IMediaBrowserServiceCallbacks callbacks, java.lang.String id){
$$robo$$android_service_media_MediaBrowserService_ServiceBinder_4$__constructor__(binder, callbacks, id);
}


    // Default target of the constructor call site, reached through constructorHandle. It does
    // nothing, so the instance keeps only the fields set by the visible constructor.
    private void $$robo$$android_service_media_MediaBrowserService_ServiceBinder_4$__constructor__(android.service.media.MediaBrowserService.ServiceBinder binder, android.service.media.IMediaBrowserServiceCallbacks callbacks, java.lang.String id) {
}



        // Body of run(), reached only through the call site linked in siteRun. There are two soft
        // failures, and neither throws. An unknown binder logs and returns before any removal, and
        // an id that was not present logs after the attempted removal.
        private final void $$robo$$android_service_media_MediaBrowserService_ServiceBinder_4$run(){
        IBinder b = callbacks.asBinder();
        android.service.media.MediaBrowserService.ConnectionRecord connection = this.serviceBinder.this$0.mConnections.get(b);
        // With no registered connection nothing is removed and run() returns normally.
        if (connection == null) {
            Log.w("MediaBrowserService", "removeSubscription for callback that isn't registered id="
                    + id);
            return;
        }
        // Removal reports false when the id was not in the connection's subscriptions, so a
        // duplicate or stray removal request only produces a warning.
        if (!connection.subscriptions.remove(id)) {
            Log.w("MediaBrowserService", "removeSubscription called for " + id
                    + " which is not subscribed");
        }
        }

    // Fields are assigned before $$robo$init and the constructor site run, so both already see
    // them set.
    MediaBrowserService$ServiceBinder$4(final android.service.media.MediaBrowserService.ServiceBinder binder,
	    IMediaBrowserServiceCallbacks callbacks, String id) {this.serviceBinder = binder;this.callbacks = callbacks;this.id = id;
			      $$robo$init();siteConstructor(this, binder, callbacks, id);
}

// Only fills the per-instance data; the three fields stay null on this path.
public MediaBrowserService$ServiceBinder$4() {$$robo$init();
}

// Links cell 0 on first use by calling the bootstrap with the lookup, "__constructor__",
// constructorType, the default target handle and 0, then invokes the current target. invokeExact
// requires the argument types here to equal constructorType, which is (this class, ServiceBinder,
// callbacks, String)void.
private static void siteConstructor(android.service.media.MediaBrowserService$ServiceBinder$4 receiver,android.service.media.MediaBrowserService.ServiceBinder binder,android.service.media.IMediaBrowserServiceCallbacks callbacks,java.lang.String id){
android.service.media.MediaBrowserService$ServiceBinder$4.Linkage linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.cells.get(0);
if (linked == null) {
  try {
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(0,
        android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.site(
        android.service.media.MediaBrowserService$ServiceBinder$4.bootstrapHandle(),
        java.lang.invoke.MethodHandles.lookup(),
        "__constructor__",
        android.service.media.MediaBrowserService$ServiceBinder$4.constructorType(),
        android.service.media.MediaBrowserService$ServiceBinder$4.constructorHandle(),0),null);
  }catch (java.lang.LinkageError error){
    // The link failure is stored, so each later construction rethrows this same error from
    // commit() instead of retrying.
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(0,null,error);
  }
}
try {
  ((java.lang.invoke.CallSite) linked.commit()).getTarget().invokeExact(receiver,binder,callbacks,id);
}catch (java.lang.Throwable thrown){
  // Anything the target throws leaves through pass unchanged, including checked exceptions.
  throw (java.lang.RuntimeException) android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.pass(thrown);
}}

// Resolves InvokeDynamicSupport.bootstrap once with bootstrapType and caches it in cell 1, shared
// by the constructor and run sites.
private static java.lang.invoke.MethodHandle bootstrapHandle(){
android.service.media.MediaBrowserService$ServiceBinder$4.Linkage linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.cells.get(1);
if (linked == null) {
  try {
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(1,java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
        "bootstrap",android.service.media.MediaBrowserService$ServiceBinder$4.bootstrapType()),null);
  }catch (java.lang.ReflectiveOperationException reflectiveCall){
    // A failed reflective lookup is converted by failure into a LinkageError so the cell can cache
    // it.
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(1,null,android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.failure(reflectiveCall));
  }catch (java.lang.LinkageError error){
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(1,null,error);
  }
}
return ((java.lang.invoke.MethodHandle) linked.commit());
}

// Five bootstrap parameters: lookup, site name, site type, default target handle and an int that
// both callers pass as 0.
private static java.lang.invoke.MethodType bootstrapType(){
java.lang.Class<?>[] argumentTypes = {
  java.lang.invoke.MethodHandles.Lookup.class,
  java.lang.String.class,
  java.lang.invoke.MethodType.class,
  java.lang.invoke.MethodHandle.class,
  int.class,
};
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, argumentTypes);
}

// Exact site type for construction; Linkage.site rejects a linked target of any other type.
private static java.lang.invoke.MethodType constructorType(){
java.lang.Class<?>[] argumentTypes = {
  android.service.media.MediaBrowserService$ServiceBinder$4.class,
  android.service.media.MediaBrowserService.ServiceBinder.class,
  android.service.media.IMediaBrowserServiceCallbacks.class,
  java.lang.String.class,
};
return java.lang.invoke.MethodType.methodType(void.class, argumentTypes);
}

// findSpecial prepends the receiver to constructorTargetType, giving (this class, ServiceBinder,
// callbacks, String)void, which matches constructorType. The handle is cached in cell 2.
private static java.lang.invoke.MethodHandle constructorHandle(){
android.service.media.MediaBrowserService$ServiceBinder$4.Linkage linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.cells.get(2);
if (linked == null) {
  try {
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(2,java.lang.invoke.MethodHandles.lookup().findSpecial(android.service.media.MediaBrowserService$ServiceBinder$4.class,
        "$$robo$$android_service_media_MediaBrowserService_ServiceBinder_4$__constructor__",
        android.service.media.MediaBrowserService$ServiceBinder$4.constructorTargetType(),
        android.service.media.MediaBrowserService$ServiceBinder$4.class),null);
  }catch (java.lang.ReflectiveOperationException reflectiveCall){
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(2,null,android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.failure(reflectiveCall));
  }catch (java.lang.LinkageError error){
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(2,null,error);
  }
}
return ((java.lang.invoke.MethodHandle) linked.commit());
}

private static java.lang.invoke.MethodType constructorTargetType(){
java.lang.Class<?>[] argumentTypes = {
  android.service.media.MediaBrowserService.ServiceBinder.class,
  android.service.media.IMediaBrowserServiceCallbacks.class,
  java.lang.String.class,
};
return java.lang.invoke.MethodType.methodType(void.class, argumentTypes);
}

// Dispatches through siteRun, so the work is whatever the run call site targets, by default the
// private run body.
@Override
    public void run() {android.service.media.MediaBrowserService$ServiceBinder$4.siteRun(this);
}

// Uses cell 3 with the name "run", runType and runHandle as default target. A cached failure
// rethrown by bootstrapHandle() or runHandle() is a LinkageError, so it is stored here too.
private static void siteRun(android.service.media.MediaBrowserService$ServiceBinder$4 receiver){
android.service.media.MediaBrowserService$ServiceBinder$4.Linkage linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.cells.get(3);
if (linked == null) {
  try {
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(3,
        android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.site(
        android.service.media.MediaBrowserService$ServiceBinder$4.bootstrapHandle(),
        java.lang.invoke.MethodHandles.lookup(),
        "run",
        android.service.media.MediaBrowserService$ServiceBinder$4.runType(),
        android.service.media.MediaBrowserService$ServiceBinder$4.runHandle(),0),null);
  }catch (java.lang.LinkageError error){
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(3,null,error);
  }
}
try {
  ((java.lang.invoke.CallSite) linked.commit()).getTarget().invokeExact(receiver);
}catch (java.lang.Throwable thrown){
  throw (java.lang.RuntimeException) android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.pass(thrown);
}}

private static java.lang.invoke.MethodType runType(){
java.lang.Class<?>[] argumentTypes = {
  android.service.media.MediaBrowserService$ServiceBinder$4.class,
};
return java.lang.invoke.MethodType.methodType(void.class, argumentTypes);
}

// Handle to the private run body in cell 4. findSpecial turns noArgsType ()void into (this
// class)void, which is runType.
private static java.lang.invoke.MethodHandle runHandle(){
android.service.media.MediaBrowserService$ServiceBinder$4.Linkage linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.cells.get(4);
if (linked == null) {
  try {
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(4,java.lang.invoke.MethodHandles.lookup().findSpecial(android.service.media.MediaBrowserService$ServiceBinder$4.class,
        "$$robo$$android_service_media_MediaBrowserService_ServiceBinder_4$run",
        android.service.media.MediaBrowserService$ServiceBinder$4.noArgsType(),
        android.service.media.MediaBrowserService$ServiceBinder$4.class),null);
  }catch (java.lang.ReflectiveOperationException reflectiveCall){
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(4,null,android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.failure(reflectiveCall));
  }catch (java.lang.LinkageError error){
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(4,null,error);
  }
}
return ((java.lang.invoke.MethodHandle) linked.commit());
}

private static java.lang.invoke.MethodType noArgsType(){
java.lang.Class<?>[] argumentTypes = {
};
return java.lang.invoke.MethodType.methodType(void.class, argumentTypes);
}

// Per-instance data set by the init site; transient, so default Java serialization leaves it out.
public transient java.lang.Object __robo_data__;
    // Guarded by the null check, so the init site runs at most once per instance unless it returns
    // null.
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = siteInit(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

// Cell 5 holds the init site, linked through bootstrapInit with only the lookup, the name
// "initializing" and initType. The (Object) cast keeps invokeExact's return type equal to
// initType's Object.
private static java.lang.Object siteInit(android.service.media.MediaBrowserService$ServiceBinder$4 receiver){
android.service.media.MediaBrowserService$ServiceBinder$4.Linkage linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.cells.get(5);
if (linked == null) {
  try {
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(5,
        android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.site(
        android.service.media.MediaBrowserService$ServiceBinder$4.initHandle(),
        java.lang.invoke.MethodHandles.lookup(),
        "initializing",
        android.service.media.MediaBrowserService$ServiceBinder$4.initType()),null);
  }catch (java.lang.LinkageError error){
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(5,null,error);
  }
}
try {
  return ((java.lang.Object) ((java.lang.invoke.CallSite) linked.commit()).getTarget().invokeExact(receiver));
}catch (java.lang.Throwable thrown){
  throw (java.lang.RuntimeException) android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.pass(thrown);
}}

// Resolves InvokeDynamicSupport.bootstrapInit with the three-parameter initBootstrapType and
// caches it in cell 6.
private static java.lang.invoke.MethodHandle initHandle(){
android.service.media.MediaBrowserService$ServiceBinder$4.Linkage linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.cells.get(6);
if (linked == null) {
  try {
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(6,java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
        "bootstrapInit",android.service.media.MediaBrowserService$ServiceBinder$4.initBootstrapType()),null);
  }catch (java.lang.ReflectiveOperationException reflectiveCall){
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(6,null,android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.failure(reflectiveCall));
  }catch (java.lang.LinkageError error){
    linked = android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.keep(6,null,error);
  }
}
return ((java.lang.invoke.MethodHandle) linked.commit());
}

private static java.lang.invoke.MethodType initBootstrapType(){
java.lang.Class<?>[] argumentTypes = {
  java.lang.invoke.MethodHandles.Lookup.class,
  java.lang.String.class,
  java.lang.invoke.MethodType.class,
};
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, argumentTypes);
}

private static java.lang.invoke.MethodType initType(){
java.lang.Class<?>[] argumentTypes = {
  android.service.media.MediaBrowserService$ServiceBinder$4.class,
};
return java.lang.invoke.MethodType.methodType(java.lang.Object.class, argumentTypes);
}

// Caches each linked call site or method handle, or the linkage error it failed with.
private static final class Linkage{
  /**
   * Seven cells, indexed 0 to 6: constructor site, bootstrap handle, constructor target, run site,
   * run target, init site and init bootstrap handle.
   */
  static final java.util.concurrent.atomic.AtomicReferenceArray<android.service.media.MediaBrowserService$ServiceBinder$4.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(7);


  final java.lang.Object value;


  final java.lang.LinkageError error;


  Linkage(java.lang.Object value,java.lang.LinkageError error){
    this.value = value;
    this.error = error;
  }

  /**
   * compareAndSet keeps the first entry written to a cell, and the return reads the cell back.
   * Racing threads therefore all use one entry, and a stored failure is never replaced.
   */
  static android.service.media.MediaBrowserService$ServiceBinder$4.Linkage keep(int index,java.lang.Object value,java.lang.LinkageError error){
    android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.cells.compareAndSet(index,null,new android.service.media.MediaBrowserService$ServiceBinder$4.Linkage(value, error));
    return android.service.media.MediaBrowserService$ServiceBinder$4.Linkage.cells.get(index);
  }

  /**
   * A cached error is thrown again on every call; only a successful link returns its value.
   */
  java.lang.Object commit(){
    if (error != null) {
      throw error;
    }
    return (value);
  }

  /**
   * The bootstrap result must be a CallSite whose target type equals arguments[2], the requested
   * site type. Errors propagate as they are, and any other throwable is wrapped in
   * BootstrapMethodError so callers can cache it as a LinkageError.
   */
  static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap,java.lang.Object... arguments){
    try {
      java.lang.Object returned = bootstrap.invokeWithArguments(arguments);
      if (!(returned instanceof java.lang.invoke.CallSite)) {
        throw new java.lang.ClassCastException();
      }
      if (!((java.lang.invoke.CallSite) returned).getTarget().type().equals(arguments[2])) {
        throw new java.lang.invoke.WrongMethodTypeException();
      }
      return returned;
    }catch (java.lang.Error error){
      throw error;
    }catch (java.lang.Throwable throwable){
      throw new java.lang.BootstrapMethodError(throwable);
    }
  }

  static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap,java.lang.Object... arguments){
    try {
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
        throw new java.lang.BootstrapMethodError();
      }
      java.lang.invoke.MethodHandle identity = java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]);
      java.lang.Object value = bootstrap.invokeWithArguments(arguments);
      return identity.invoke(value);
    }catch (java.lang.Error error){
      throw error;
    }catch (java.lang.Throwable throwable){
      throw new java.lang.BootstrapMethodError(throwable);
    }
  }

  /**
   * Chooses the LinkageError matching the reflective failure and keeps its message. The choices
   * are IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError
   * for any other kind. A cause that is already a LinkageError is returned directly instead.
   */
  static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e){
    if (e.getCause() instanceof java.lang.LinkageError) {
      return (java.lang.LinkageError) e.getCause();
    }
    java.lang.LinkageError bootstrapException = new java.lang.IncompatibleClassChangeError(e.getMessage());
    if (e instanceof java.lang.IllegalAccessException) {
      bootstrapException = new java.lang.IllegalAccessError(e.getMessage());
    }
    if (e instanceof java.lang.NoSuchMethodException) {
      bootstrapException = new java.lang.NoSuchMethodError(e.getMessage());
    }
    if (e instanceof java.lang.NoSuchFieldException) {
      bootstrapException = new java.lang.NoSuchFieldError(e.getMessage());
    }
    // The cause is the original cause if present, else the exception itself. For example, an
    // IllegalAccessException without a cause becomes an IllegalAccessError caused by it.
    bootstrapException.initCause(e.getCause() != null ? e.getCause() : e);
    return bootstrapException;
  }

  /**
   * Rethrows t as it is, with T inferred by the caller, so checked throwables propagate
   * undeclared; it never returns.
   */
  @java.lang.SuppressWarnings("unchecked")
static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t)throws T{
    throw (T) t;
  }
}
}
