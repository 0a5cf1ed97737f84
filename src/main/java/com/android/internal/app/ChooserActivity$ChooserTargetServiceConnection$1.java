/*
 * Receives chooser targets through the IChooserTargetResult binder stub and, under the owning
 * connection's lock, filters them and posts a CHOOSER_TARGET_SERVICE_RESULT message to the
 * activity's handler, or logs and drops them once the connection has no activity. The constructor,
 * sendResult and $$robo$init do not run that logic directly: each calls a static helper that, on
 * first use, links a CallSite through Robolectric's InvokeDynamicSupport bootstrap and then
 * invokes the site's target with the same arguments. Each site is built from a method handle to
 * one of the private $$robo$$-prefixed methods. Every handle, site or linking failure is cached in
 * the nested Linkage cells, so each is resolved once per class.
 */
package com.android.internal.app;

import android.os.Message;
import android.os.RemoteException;
import android.service.chooser.ChooserTarget;
import android.service.chooser.IChooserTargetResult;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ChooserActivity$ChooserTargetServiceConnection$1 extends IChooserTargetResult.Stub implements ShadowedObject {
    /**
     * Holds the object returned by the "initializing" call site; $$robo$init fills it at most once
     * per instance and $$robo$getData hands it back. Being transient, it is skipped by Java
     * serialization.
     */
    public transient Object __robo_data__;
    /**
     * Owning connection whose lock, activity, component and original target the sendResult body
     * reads; only the one-argument constructor sets it, and the no-argument constructor leaves it
     * null.
     */
    ChooserActivity.ChooserTargetServiceConnection connection;

    /**
     * Empty target of constructorHandle; the one assignment this instance needs is done in the
     * Java constructor before the call site runs.
     */
    private void $$robo$$com_android_internal_app_ChooserActivity_ChooserTargetServiceConnection_1$__constructor__(final ChooserActivity.ChooserTargetServiceConnection connection) {
    }

    /**
     * The null test and every use of mChooserActivity happen inside the same synchronized block,
     * so no other holder of mLock can change that field between the test and the message send.
     */
    private final void $$robo$$com_android_internal_app_ChooserActivity_ChooserTargetServiceConnection_1$sendResult(final List<ChooserTarget> resultTargets) throws RemoteException {
        synchronized (this.connection.mLock) {
            // A null activity means the connection has been torn down, so the result is logged and
            // dropped and no message is posted.
            if (this.connection.mChooserActivity == null) {
                Log.e("ChooserActivity", "destroyed ChooserTargetServiceConnection received result from " + this.connection.mConnectedComponent + "; ignoring...");
                return;
            }
            // The filter receives the package name of the original target's activity; the same
            // list object is then placed in the message, so the handler sees the list after
            // filtering.
            this.connection.mChooserActivity.filterServiceTargets(this.connection.mOriginalTarget.getResolveInfo().activityInfo.packageName, resultTargets);
            // Message.obtain reuses a pooled Message; obj carries the original target, the list
            // and this connection so the handler can tell which connection the result belongs to.
            final Message msg = Message.obtain();
            msg.what = ChooserActivity.CHOOSER_TARGET_SERVICE_RESULT;
            msg.obj = new ChooserActivity.ServiceResultInfo(this.connection.mOriginalTarget, resultTargets, this.connection);
            this.connection.mChooserActivity.mChooserHandler.sendMessage(msg);
        }
    }

    private void __constructor__(final ChooserActivity.ChooserTargetServiceConnection connection) {
        $$robo$$com_android_internal_app_ChooserActivity_ChooserTargetServiceConnection_1$__constructor__(connection);
    }

    /**
     * Stores connection first, then runs $$robo$init so __robo_data__ exists before the
     * constructor call site is linked and invoked.
     */
    ChooserActivity$ChooserTargetServiceConnection$1(final ChooserActivity.ChooserTargetServiceConnection connection) {
        this.connection = connection;
        $$robo$init();
        callConstructor(this, connection);
    }

    @Override
    public void sendResult(final List<ChooserTarget> resultTargets) throws RemoteException {
        callSendResult(this, resultTargets);
    }

    /**
     * Only sets up __robo_data__; it never invokes the constructor call site and leaves connection
     * null.
     */
    public ChooserActivity$ChooserTargetServiceConnection$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 caches the constructor CallSite, bootstrapped with the name "__constructor__",
     * constructorType, constructorHandle and the int 0. A LinkageError during linking is cached
     * too, so later calls rethrow that same error from get() without relinking.
     */
    private static void callConstructor(final ChooserActivity$ChooserTargetServiceConnection$1 instance, final ChooserActivity.ChooserTargetServiceConnection connection) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the site's target type to equal (instance, connection)void exactly;
        // Linkage.site has already rejected any site whose type differs.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, connection);
            return;
        }
        catch (Throwable throwable) {
            // pass throws the original throwable itself; it is written as "throw" only so the
            // compiler treats this branch as ending the method.
            throw ChooserActivity$ChooserTargetServiceConnection$1.Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle shared by the constructor and
     * sendResult sites; a reflective lookup failure is turned into a LinkageError by failure and
     * cached like any other error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the arguments site passes after the handle: lookup, name, requested type, target
        // handle and an int (0 here).
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[] { ChooserActivity$ChooserTargetServiceConnection$1.class, ChooserActivity.ChooserTargetServiceConnection.class });
    }

    /**
     * Cell 2 caches a findSpecial handle with this class as special caller, so it calls this
     * class's private method with no virtual dispatch; the receiver becomes the first parameter,
     * giving (instance, connection)void to match constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ChooserActivity$ChooserTargetServiceConnection$1.class, "$$robo$$com_android_internal_app_ChooserActivity_ChooserTargetServiceConnection_1$__constructor__", shadowConstructorType(), ChooserActivity$ChooserTargetServiceConnection$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType shadowConstructorType() {
        return MethodType.methodType(Void.TYPE, new Class[] { ChooserActivity.ChooserTargetServiceConnection.class });
    }

    /**
     * Cell 3 caches the sendResult site, linked and invoked the same way as callConstructor; the
     * raw List parameter matches the List.class entry in sendResultType.
     */
    private static void callSendResult(final ChooserActivity$ChooserTargetServiceConnection$1 instance, final List resultTargets) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "sendResult", sendResultType(), sendResultHandle(), 0), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, resultTargets);
            return;
        }
        catch (Throwable throwable) {
            throw ChooserActivity$ChooserTargetServiceConnection$1.Linkage.pass(throwable);
        }
    }

    private static MethodType sendResultType() {
        return MethodType.methodType(Void.TYPE, new Class[] { ChooserActivity$ChooserTargetServiceConnection$1.class, List.class });
    }

    /**
     * Cell 4 caches the findSpecial handle to the sendResult body, typed (instance, List)void once
     * the receiver is prepended.
     */
    private static MethodHandle sendResultHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ChooserActivity$ChooserTargetServiceConnection$1.class, "$$robo$$com_android_internal_app_ChooserActivity_ChooserTargetServiceConnection_1$sendResult", shadowSendResultType(), ChooserActivity$ChooserTargetServiceConnection$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType shadowSendResultType() {
        return MethodType.methodType(Void.TYPE, new Class[] { List.class });
    }

    /**
     * Cell 5 caches the "initializing" site, which uses bootstrapInit with only lookup, name and
     * type and no target handle; the returned Object becomes __robo_data__.
     */
    private static Object callInitializing(final ChooserActivity$ChooserTargetServiceConnection$1 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable t) {
            throw ChooserActivity$ChooserTargetServiceConnection$1.Linkage.pass(t);
        }
    }

    /**
     * Cell 6 caches the InvokeDynamicSupport.bootstrapInit handle, failing the same way as
     * bootstrapHandle.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[] { ChooserActivity$ChooserTargetServiceConnection$1.class });
    }

    // Lazily linked call sites and method handles, cached once per cell.
    private static final class Linkage
    {
        /**
         * One slot per call site or handle, indexes 0 to 6; null means not yet linked, and a slot
         * is never reset once filled.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills the slot only while it is empty, and the slot is then read back, so
         * when two threads link at once both get the first stored Linkage and the loser's result
         * is discarded.
         */
        static Linkage keep(final int i, final Object value, final LinkageError error) {
            Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
            return Linkage.cells.get(i);
        }

        /**
         * A cached error is thrown again on every call, so a failed link fails the same way each
         * time and is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap handle with args and requires a CallSite back; Errors pass through
         * unchanged, and any other throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(final MethodHandle mh, final Object... args) {
            try {
                final Object site = mh.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; a site whose target type differs is
                // refused so invokeExact cannot fail later with a mismatch.
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap handle whose first parameter is a Lookup and that takes at least
         * two parameters, runs it, and passes the result through an identity handle of the class
         * in args[2], which converts the value to that class.
         */
        static Object constant(final MethodHandle mh, final Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(mh.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * If the reflective exception's cause is already a LinkageError, that cause is returned as
         * is; otherwise an IncompatibleClassChangeError is made, replaced by a more specific error
         * for the three matched types. Example: a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(final ReflectiveOperationException rOE) {
            if (rOE.getCause() instanceof LinkageError) {
                return (LinkageError)rOE.getCause();
            }
            LinkageError toThrow = new IncompatibleClassChangeError(rOE.getMessage());
            if (rOE instanceof IllegalAccessException) {
                toThrow = new IllegalAccessError(rOE.getMessage());
            }
            if (rOE instanceof NoSuchMethodException) {
                toThrow = new NoSuchMethodError(rOE.getMessage());
            }
            if (rOE instanceof NoSuchFieldException) {
                toThrow = new NoSuchFieldError(rOE.getMessage());
            }
            toThrow.initCause((rOE.getCause() == null) ? rOE : rOE.getCause());
            return toThrow;
        }

        /**
         * The cast to T is erased at run time, so t itself is thrown whether it is checked or not,
         * and the caller needs no throws clause for it.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }

        static {
            // Seven cells, matching indexes 0 to 6 used above; a new call site needs a new index
            // and a larger array.
            cells = new AtomicReferenceArray<Linkage>(7);
        }
    }
}
