/*
 * Holds a callback, a connection and a video state and, when run, reports that state to the
 * callback through Callback.onVideoStateChanged. Neither the constructor nor run() does its work
 * directly. Each one goes through a call site that is linked on first use by a bootstrap method
 * from Robolectric's InvokeDynamicSupport, and that call site's target receives the arguments. The
 * nested Linkage class keeps every looked-up handle and linked call site, or the error from
 * linking it, in a seven-slot static array shared by all instances, and each slot keeps only the
 * first result stored.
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
 * Notifies a callback of a change to the video state of a {@link RemoteConnection}.
 */
public class RemoteConnection$8 implements Runnable, ShadowedObject {

/**
 * Per-object data obtained from the initializing call site. It is transient, so Java serialization
 * skips it, and $$robo$init() sets it at most once.
 */
public transient Object __robo_data__;

RemoteConnection.Callback callback;

/**
 * Connection handed to the callback. It is filled from the constructor's third argument, not its
 * first.
 */
RemoteConnection connection;

int videoState;

/**
 * Set from the constructor's first argument; the shown code only stores it.
 */
RemoteConnection outer;

private void $$robo$$android_telecom_RemoteConnection_8$__constructor__(RemoteConnection connection, RemoteConnection.Callback callback, RemoteConnection remoteConnection, int videoState) {}

/**
 * Notification body, reachable from run() only through the call site linked in runSite().
 * runHandle() binds to it with findSpecial, so the call is not dispatched virtually.
 */
private final void $$robo$$android_telecom_RemoteConnection_8$run() {
                callback.onVideoStateChanged(connection, videoState);
            }

private void __constructor__(RemoteConnection connection, RemoteConnection.Callback callback, RemoteConnection remoteConnection, int videoState) { $$robo$$android_telecom_RemoteConnection_8$__constructor__(connection, callback, remoteConnection, videoState); }

/**
 * Fields are assigned before $$robo$init() and constructorSite(), so both the data lookup and the
 * constructor site's target see a populated object. The first and third arguments are both
 * RemoteConnection and are easy to swap.
 */
RemoteConnection$8(RemoteConnection connection, RemoteConnection.Callback callback, RemoteConnection remoteConnection, int videoState) {
        outer = connection;
        this.callback = callback;
        this.connection = remoteConnection;
        this.videoState = videoState;
        $$robo$init();
        constructorSite(this, connection, callback, remoteConnection, videoState);
    }

/**
 * runSite links a call site on first use and invokes its target with this object; the target is
 * whatever the bootstrap returns.
 */
@Override 
        public void run() {
                runSite(this);
            }

 /**
  * Leaves every field null or zero and only sets up the per-object data.
  */
 public RemoteConnection$8() { $$robo$init(); }

        /**
         * Both constructors call this, and the null check makes any later call keep the existing
         * data instead of querying the call site again.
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
 * Slot 0 holds the constructor call site. Its bootstrap receives the lookup, "__constructor__",
 * constructorType(), the constructor-body handle and the int 0. A LinkageError raised while
 * linking is cached, so every later call rethrows the same error.
 */
private static void constructorSite(RemoteConnection$8 $$robo$really, RemoteConnection connection, RemoteConnection.Callback callback, RemoteConnection remoteConnection, int videoState) { Linkage c = Linkage.cells.get(0);
   if (c == null)
        try { c = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); }
        catch (LinkageError e) { c = Linkage.keep(0, null, e); }
 // invokeExact requires these argument types to match constructorType() exactly. Any Throwable
 // from the target is rethrown unchanged through Linkage.pass.
 try { ((CallSite) c.get()).getTarget().invokeExact($$robo$really, connection, callback, remoteConnection, videoState); } catch (Throwable _t) { throw Linkage.pass(_t); }
 }

/**
 * Slot 1 holds the static InvokeDynamicSupport.bootstrap handle. A reflective lookup failure is
 * converted by Linkage.failure and cached in its place.
 */
private static MethodHandle bootstrapHandle() { Linkage c = Linkage.cells.get(1);
   if (c == null)
        try { c = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); }
        catch (ReflectiveOperationException e) { c = Linkage.keep(1, null, Linkage.failure(e)); }
        catch (LinkageError e) { c = Linkage.keep(1, null, e); }
 return (MethodHandle) c.get(); }

private static MethodType bootstrapType() { Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class }; return MethodType.methodType(CallSite.class, types); }

/**
 * The receiver comes first, giving five parameters against constructorImplType()'s four.
 * findSpecial prepends the receiver, so the handle's type equals this one and passes the check in
 * Linkage.site.
 */
private static MethodType constructorType() { Class<?>[] types = { RemoteConnection$8.class, RemoteConnection.class, RemoteConnection.Callback.class, RemoteConnection.class, int.class }; return MethodType.methodType(void.class, types); }

private static MethodHandle constructorHandle() { Linkage c = Linkage.cells.get(2);
   if (c == null)
        try { c = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteConnection$8.class, "$$robo$$android_telecom_RemoteConnection_8$__constructor__", constructorImplType(), RemoteConnection$8.class), null); }
        catch (ReflectiveOperationException e) { c = Linkage.keep(2, null, Linkage.failure(e)); }
        catch (LinkageError e) { c = Linkage.keep(2, null, e); }
 return (MethodHandle) c.get(); }

private static MethodType constructorImplType() { Class<?>[] types = { RemoteConnection.class, RemoteConnection.Callback.class, RemoteConnection.class, int.class }; return MethodType.methodType(void.class, types); }

/**
 * Slot 3 holds the run call site, linked like slot 0 but with the name "run" and runHandle().
 */
private static void runSite(RemoteConnection$8 $$robo$really) { Linkage c = Linkage.cells.get(3);
   if (c == null)
        try { c = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null); }
        catch (LinkageError e) { c = Linkage.keep(3, null, e); }
 try { ((CallSite) c.get()).getTarget().invokeExact($$robo$really); } catch (Throwable _t) { throw Linkage.pass(_t); }
 }

/**
 * Example: runImplType() is ()void, and findSpecial turns it into (RemoteConnection$8)void, which
 * equals this type.
 */
private static MethodType runType() { Class<?>[] types = { RemoteConnection$8.class }; return MethodType.methodType(void.class, types); }

private static MethodHandle runHandle() { Linkage c = Linkage.cells.get(4);
   if (c == null)
        try { c = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteConnection$8.class, "$$robo$$android_telecom_RemoteConnection_8$run", runImplType(), RemoteConnection$8.class), null); }
        catch (ReflectiveOperationException e) { c = Linkage.keep(4, null, Linkage.failure(e)); }
        catch (LinkageError e) { c = Linkage.keep(4, null, e); }
 return (MethodHandle) c.get(); }

private static MethodType runImplType() { Class<?>[] types = { }; return MethodType.methodType(void.class, types); }

/**
 * Slot 5 is bootstrapped with no extra info, so bootstrapInit receives exactly three arguments.
 * The target returns the object stored in __robo_data__.
 */
private static Object initializingSite(RemoteConnection$8 $$robo$really) { Linkage c = Linkage.cells.get(5);
   if (c == null)
        try { c = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null); }
        catch (LinkageError e) { c = Linkage.keep(5, null, e); }
 try { return (Object) ((CallSite) c.get()).getTarget().invokeExact($$robo$really); } catch (Throwable _t) { throw Linkage.pass(_t); }
 }

/**
 * Slot 6 holds InvokeDynamicSupport.bootstrapInit, the three-parameter bootstrap used only by the
 * initializing site.
 */
private static MethodHandle bootstrapInitHandle() { Linkage c = Linkage.cells.get(6);
   if (c == null)
        try { c = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); }
        catch (ReflectiveOperationException e) { c = Linkage.keep(6, null, Linkage.failure(e)); }
        catch (LinkageError e) { c = Linkage.keep(6, null, e); }
 return (MethodHandle) c.get(); }

private static MethodType bootstrapInitType() { Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(CallSite.class, types); }

private static MethodType initializingType() { Class<?>[] types = { RemoteConnection$8.class }; return MethodType.methodType(Object.class, types); }

private static final class Linkage {

/**
 * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4 run
 * handle, 5 initializing site, 6 init bootstrap handle. A null slot has not been linked yet.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

final Object value;

/**
 * Non-null when linking failed; get() then throws it instead of returning value.
 */
final LinkageError error;

Linkage(Object value, LinkageError error) { super(); this.value = value; this.error = error; }

/**
 * compareAndSet stores only into a null slot. When two threads link the same slot at once, both
 * return the Linkage stored first, and the other result is dropped.
 */
static Linkage keep(int i, Object value, LinkageError error) { cells.compareAndSet(i, null, new Linkage(value, error)); return cells.get(i); }

Object get() { if (error != null) throw error; return value; }

/**
 * Invokes the bootstrap and checks that the result is a CallSite whose target type equals the
 * requested type. An Error passes through unchanged, and any other Throwable is wrapped in
 * BootstrapMethodError.
 */
static Object site(MethodHandle bootstrap, Object caller, Object name, Object type, Object... info) { Object callSite;
   try {
      // Example: for the run site, caller, name and type give three entries and info adds the run
      // handle and 0. That makes five arguments, matching bootstrapType()'s five parameters.
      callSite = bootstrap.invokeWithArguments(concat(concat(new Object[] { caller, name, type }), info)); if (!(callSite instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) callSite).getTarget().type().equals(type)) throw new WrongMethodTypeException();
    } catch (Error e) { throw e; } catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
 return callSite; }

/**
 * Returns a new array holding first's elements followed by second's; with second empty it is a
 * plain copy of first.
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
 * A LinkageError cause is returned as is. Otherwise IllegalAccessException becomes
 * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
 * becomes NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. The new
 * error's cause is the exception's cause or, if it has none, the exception itself.
 */
static LinkageError failure(ReflectiveOperationException e) { if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause(); LinkageError error = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage()); if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage()); error.initCause(e.getCause() == null ? e : e.getCause());
 return error; }

/**
 * T is inferred as RuntimeException at each call, so checked exceptions escape without being
 * wrapped. The method never returns normally; the surrounding throw only lets callers end the
 * catch block with a throw statement.
 */
static <T extends Throwable> RuntimeException pass(Throwable _t) throws T { throw (T) _t; }

}

}
