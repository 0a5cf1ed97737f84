/*
 * Keeps a callback, a connection and a video provider and, when run, passes the provider to
 * Callback.onVideoProviderChanged. Both the constructor and run() reach their real targets through
 * call sites linked on first use by Robolectric's InvokeDynamicSupport bootstrap methods. The
 * private Linkage class caches each handle and call site, or the LinkageError from producing it,
 * in a static seven-slot array. Because of that cache, linking failures repeat identically on
 * every later call.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Notifies a callback of a change to the video provider of a {@link RemoteConnection}.
 */
public class RemoteConnection$9 implements Runnable, ShadowedObject {

/**
 * Filled by $$robo$init() from the initializing call site and left alone once non-null. It is
 * transient, so serialization skips it.
 */
public transient Object __robo_data__;

RemoteConnection.Callback callback;

/**
 * Receives the constructor's third argument, remoteConnection, and is the connection passed to the
 * callback.
 */
RemoteConnection connection;

/**
 * Forwarded to the callback unchanged; the shown code does not check it for null.
 */
RemoteConnection.VideoProvider videoProvider;

/**
 * Takes the constructor's first argument and is only stored.
 */
RemoteConnection outer;

private void $$robo$$android_telecom_RemoteConnection_9$__constructor__(RemoteConnection connection, RemoteConnection.Callback callback, RemoteConnection remoteConnection, RemoteConnection.VideoProvider videoProvider) {}

/**
 * Body of the notification. It is invoked only via the call site from runSite(), whose handle is
 * bound with findSpecial in runHandle().
 */
private final void $$robo$$android_telecom_RemoteConnection_9$run() {
                callback.onVideoProviderChanged(connection, videoProvider);
            }

private void __constructor__(RemoteConnection connection, RemoteConnection.Callback callback, RemoteConnection remoteConnection, RemoteConnection.VideoProvider videoProvider) { $$robo$$android_telecom_RemoteConnection_9$__constructor__(connection, callback, remoteConnection, videoProvider); }

/**
 * Assigning all four fields before $$robo$init() and constructorSite() means neither sees a
 * half-filled object. Swapping the two RemoteConnection arguments would compile but would notify
 * with the wrong connection.
 */
RemoteConnection$9(RemoteConnection connection, RemoteConnection.Callback callback, RemoteConnection remoteConnection, RemoteConnection.VideoProvider videoProvider) {
        outer = connection;
        this.callback = callback;
        this.connection = remoteConnection;
        this.videoProvider = videoProvider;
        $$robo$init();
        constructorSite(this, connection, callback, remoteConnection, videoProvider);
    }

/**
 * Delegates to runSite, which links the run call site once and then invokes whatever target the
 * bootstrap supplied.
 */
@Override 
        public void run() {
                runSite(this);
            }

 /**
  * Only sets up the per-object data; every other field stays null.
  */
 public RemoteConnection$9() { $$robo$init(); }

        /**
         * Called from both constructors; because of the null check the initializing site is
         * queried at most once per object.
         */
        protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }

@Override
        public Object $$robo$getData() {
        return __robo_data__;
    }

/**
 * Slot 0 holds the constructor call site, bootstrapped with the name "__constructor__",
 * constructorType(), the constructor-body handle and 0. A LinkageError from that step is stored,
 * so later constructions rethrow it instead of relinking.
 */
private static void constructorSite(RemoteConnection$9 $$robo$really, RemoteConnection connection, RemoteConnection.Callback callback, RemoteConnection remoteConnection, RemoteConnection.VideoProvider videoProvider) { Linkage c = Linkage.cells.get(0);
   if (c == null)
        try { c = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); }
        catch (LinkageError e) { c = Linkage.keep(0, null, e); }
 // The exact-invoke argument types must match constructorType(). Whatever the target throws is
 // rethrown as is by Linkage.pass.
 try { ((CallSite) c.get()).getTarget().invokeExact($$robo$really, connection, callback, remoteConnection, videoProvider); } catch (Throwable _t) { throw Linkage.pass(_t); }
 }

/**
 * Slot 1 holds the InvokeDynamicSupport.bootstrap handle. A reflective failure is turned into a
 * LinkageError by Linkage.failure and cached in its place.
 */
private static MethodHandle bootstrapHandle() { Linkage c = Linkage.cells.get(1);
   if (c == null)
        try { c = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); }
        catch (ReflectiveOperationException e) { c = Linkage.keep(1, null, Linkage.failure(e)); }
        catch (LinkageError e) { c = Linkage.keep(1, null, e); }
 return (MethodHandle) c.get(); }

private static MethodType bootstrapType() { Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class }; return MethodType.methodType(CallSite.class, types); }

/**
 * Five parameters, the receiver first; constructorImplType() lists four because findSpecial
 * supplies the receiver.
 */
private static MethodType constructorType() { Class<?>[] types = { RemoteConnection$9.class, RemoteConnection.class, RemoteConnection.Callback.class, RemoteConnection.class, RemoteConnection.VideoProvider.class }; return MethodType.methodType(void.class, types); }

private static MethodHandle constructorHandle() { Linkage c = Linkage.cells.get(2);
   if (c == null)
        try { c = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteConnection$9.class, "$$robo$$android_telecom_RemoteConnection_9$__constructor__", constructorImplType(), RemoteConnection$9.class), null); }
        catch (ReflectiveOperationException e) { c = Linkage.keep(2, null, Linkage.failure(e)); }
        catch (LinkageError e) { c = Linkage.keep(2, null, e); }
 return (MethodHandle) c.get(); }

private static MethodType constructorImplType() { Class<?>[] types = { RemoteConnection.class, RemoteConnection.Callback.class, RemoteConnection.class, RemoteConnection.VideoProvider.class }; return MethodType.methodType(void.class, types); }

/**
 * Slot 3 holds the run call site; runHandle() provides its default target handle.
 */
private static void runSite(RemoteConnection$9 $$robo$really) { Linkage c = Linkage.cells.get(3);
   if (c == null)
        try { c = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null); }
        catch (LinkageError e) { c = Linkage.keep(3, null, e); }
 try { ((CallSite) c.get()).getTarget().invokeExact($$robo$really); } catch (Throwable _t) { throw Linkage.pass(_t); }
 }

/**
 * Example: runImplType() ()void becomes (RemoteConnection$9)void once findSpecial prepends the
 * receiver, which equals this type.
 */
private static MethodType runType() { Class<?>[] types = { RemoteConnection$9.class }; return MethodType.methodType(void.class, types); }

private static MethodHandle runHandle() { Linkage c = Linkage.cells.get(4);
   if (c == null)
        try { c = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteConnection$9.class, "$$robo$$android_telecom_RemoteConnection_9$run", runImplType(), RemoteConnection$9.class), null); }
        catch (ReflectiveOperationException e) { c = Linkage.keep(4, null, Linkage.failure(e)); }
        catch (LinkageError e) { c = Linkage.keep(4, null, e); }
 return (MethodHandle) c.get(); }

private static MethodType runImplType() { Class<?>[] types = { }; return MethodType.methodType(void.class, types); }

/**
 * Slot 5 uses bootstrapInit with only lookup, name and type, and the target's result becomes
 * __robo_data__.
 */
private static Object initializingSite(RemoteConnection$9 $$robo$really) { Linkage c = Linkage.cells.get(5);
   if (c == null)
        try { c = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null); }
        catch (LinkageError e) { c = Linkage.keep(5, null, e); }
 try { return (Object) ((CallSite) c.get()).getTarget().invokeExact($$robo$really); } catch (Throwable _t) { throw Linkage.pass(_t); }
 }

/**
 * Slot 6 holds the three-parameter bootstrapInit handle, used only by the initializing site.
 */
private static MethodHandle bootstrapInitHandle() { Linkage c = Linkage.cells.get(6);
   if (c == null)
        try { c = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); }
        catch (ReflectiveOperationException e) { c = Linkage.keep(6, null, Linkage.failure(e)); }
        catch (LinkageError e) { c = Linkage.keep(6, null, e); }
 return (MethodHandle) c.get(); }

private static MethodType bootstrapInitType() { Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(CallSite.class, types); }

private static MethodType initializingType() { Class<?>[] types = { RemoteConnection$9.class }; return MethodType.methodType(Object.class, types); }

private static final class Linkage {

/**
 * Slot 0 is the constructor site, 1 the bootstrap, 2 the constructor handle, 3 the run site, 4 the
 * run handle, 5 the initializing site and 6 the init bootstrap. Each slot starts null.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

final Object value;

/**
 * When set, get() throws this error and value is not used.
 */
final LinkageError error;

Linkage(Object value, LinkageError error) { super(); this.value = value; this.error = error; }

/**
 * Only the first Linkage stored in a slot survives, because compareAndSet succeeds only on null.
 * Every caller, including one that lost a race, gets that stored entry back.
 */
static Linkage keep(int i, Object value, LinkageError error) { cells.compareAndSet(i, null, new Linkage(value, error)); return cells.get(i); }

Object get() { if (error != null) throw error; return value; }

/**
 * Calls the bootstrap with caller, name, type and any info. It rejects a non-CallSite result or a
 * target of a different type, rethrows Errors and wraps other Throwables in BootstrapMethodError.
 */
static Object site(MethodHandle bootstrap, Object caller, Object name, Object type, Object... info) { Object callSite;
   try {
      // Example: the constructor site passes the constructor handle and 0 as info, so the
      // bootstrap gets 3 + 2 = 5 arguments.
      callSite = bootstrap.invokeWithArguments(concat(concat(new Object[] { caller, name, type }), info)); if (!(callSite instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) callSite).getTarget().type().equals(type)) throw new WrongMethodTypeException();
    } catch (Error e) { throw e; } catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
 return callSite; }

/**
 * With second empty the result is a new array with the same length and elements as first.
 */
private static Object[] concat(Object[] first, Object... second) { Object[] array = new Object[first.length + second.length];
   System.arraycopy(first, 0, array, 0, first.length); System.arraycopy(second, 0, array, first.length, second.length);
return array; }

static Object constant(MethodHandle bootstrap, Object caller, Object name, Object type, Object... info) { Object constant;
   try {
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); constant = (Object) MethodHandles.identity((Class<?>) type).invoke(bootstrap.invokeWithArguments(concat(new Object[] { caller, name, type }, info)));
    } catch (Error e) { throw e; } catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
 return constant; }

/**
 * A LinkageError cause is returned directly. The exception types map to IllegalAccessError,
 * NoSuchMethodError or NoSuchFieldError, and any other becomes IncompatibleClassChangeError. The
 * cause is set to the original cause, or to the exception when there is none.
 */
static LinkageError failure(ReflectiveOperationException e) { if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause(); LinkageError error = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage()); if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage()); error.initCause(e.getCause() == null ? e : e.getCause());
 return error; }

/**
 * Throws its argument as an unchecked T, inferred as RuntimeException, so checked exceptions pass
 * through unwrapped. It never returns normally.
 */
static <T extends Throwable> RuntimeException pass(Throwable _t) throws T { throw (T) _t; }

}

}
