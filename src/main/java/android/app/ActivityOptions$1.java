/*
 * Remote callback that, when sendResult arrives, posts a new ActivityOptions$1$1 to the stored
 * Handler; that runnable later calls onAnimationStarted on the stored listener. As in the
 * runnable, the constructor and sendResult forward through call sites that
 * InvokeDynamicSupport.bootstrap links on first use, and each site is given a findSpecial handle
 * to the private $$robo$$ body. Construction also asks a bootstrapInit site for __robo_data__. A
 * private Linkage class keeps the seven resolved handles and sites, or the error from resolving
 * them, in atomic cells that belong to this class alone.
 */
package android.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.IRemoteCallback;
import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActivityOptions$1 extends IRemoteCallback.Stub implements ShadowedObject {

    public transient Object __robo_data__;
    ActivityOptions this$0;
    /**
     * Handler that the sendResult body posts to; it is only dereferenced when a result arrives.
     */
    Handler val$h;
    /**
     * The posted runnable reads this field at run time through this object, so reassigning it
     * before the runnable runs changes which listener gets called.
     */
    ActivityOptions.OnAnimationStartedListener val$finalListener;

    /**
     * Overrides the superclass hook; if it has already run, for example from a superclass
     * constructor, the null check keeps the first value.
     */
    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 1 is shared by the constructor and sendResult sites: the lookup is done once, and a
     * failure is cached as a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                linked = Linkage.keep(1, null, error2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    /**
     * Empty body targeted by the constructor site; the constructor itself stores the captured
     * values before that site runs.
     */
    private void $$robo$$android_app_ActivityOptions_1$__constructor__(ActivityOptions outer, Handler handler, ActivityOptions.OnAnimationStartedListener finalListener) {
    }

    /**
     * Posts a fresh runnable built on this object; the Bundle is not read, and the listener call
     * happens later on the Handler's thread rather than inside sendResult.
     */
    private final void $$robo$$android_app_ActivityOptions_1$sendResult(Bundle data) throws RemoteException {
        val$h.post(new ActivityOptions$1$1(this));
    }

    private void __constructor__(ActivityOptions outer, Handler handler, ActivityOptions.OnAnimationStartedListener finalListener) {
        $$robo$$android_app_ActivityOptions_1$__constructor__(outer, handler, finalListener);
    }

    /**
     * super() runs first, and the captured values are then stored before $$robo$init and the
     * constructor site, so both targets see them set.
     */
    ActivityOptions$1(ActivityOptions outer, Handler handler, ActivityOptions.OnAnimationStartedListener finalListener) {
        super();
        this$0 = outer;
        val$h = handler;
        val$finalListener = finalListener;
        $$robo$init();
        constructorSite(this, outer, handler, finalListener);
    }

    /**
     * RemoteException reaches the caller only through Linkage.pass, because the site invocation
     * catches every Throwable and rethrows it unchanged.
     */
    @Override
    public void sendResult(Bundle data) throws RemoteException {
        sendResultSite(this, data);
    }

    /**
     * Cell 0 names the site __constructor__ with type (ActivityOptions$1, ActivityOptions,
     * Handler, OnAnimationStartedListener)void, which is the cell 2 handle type with the receiver
     * prepended; Linkage.site checks that match before the site is cached.
     */
    private static void constructorSite(ActivityOptions$1 instance, ActivityOptions outer, Handler handler, ActivityOptions.OnAnimationStartedListener finalListener) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, outer, handler, finalListener);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType constructorSiteType() {
        return MethodType.methodType(void.class, ActivityOptions$1.class, ActivityOptions.class, Handler.class, ActivityOptions.OnAnimationStartedListener.class);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActivityOptions$1.class, "$$robo$$android_app_ActivityOptions_1$__constructor__", constructorHandleType(), ActivityOptions$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                linked = Linkage.keep(2, null, error2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorHandleType() {
        return MethodType.methodType(void.class, ActivityOptions.class, Handler.class, ActivityOptions.OnAnimationStartedListener.class);
    }

    /**
     * Cells 3 and 4 follow the same pattern for sendResult: the site type is (ActivityOptions$1,
     * Bundle)void, and the handle is (Bundle)void on the private body, with the receiver
     * prepended.
     */
    private static void sendResultSite(ActivityOptions$1 instance, Bundle data) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "sendResult", sendResultSiteType(), sendResultHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, data);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType sendResultSiteType() {
        return MethodType.methodType(void.class, ActivityOptions$1.class, Bundle.class);
    }

    private static MethodHandle sendResultHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActivityOptions$1.class, "$$robo$$android_app_ActivityOptions_1$sendResult", sendResultHandleType(), ActivityOptions$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                linked = Linkage.keep(4, null, error2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType sendResultHandleType() {
        return MethodType.methodType(void.class, Bundle.class);
    }

    /**
     * Leaves this$0, val$h and val$finalListener null and runs no constructor site; the sendResult
     * body would then fail on val$h if reached.
     */
    public ActivityOptions$1() {
        $$robo$init();
    }

    /**
     * Cell 5 links a three-argument bootstrapInit site with no target handle; its Object result
     * becomes __robo_data__.
     */
    private static Object initSite(ActivityOptions$1 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, ActivityOptions$1.class);
    }

    /**
     * Cell 6 holds a static handle to InvokeDynamicSupport.bootstrapInit, whose type takes only
     * lookup, name and type.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                linked = Linkage.keep(6, null, error2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    // Lazily linked call sites and method handles, kept once per cell.
    private static final class Linkage {
        /**
         * Seven slots, indexed by the cell numbers used in this class; null means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Only the first entry stored for a cell survives; racing threads that lose read back the
         * winner's entry, so the site is built once and shared.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * A cached failure is thrown again on every later use rather than retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Checks that the bootstrap returned a CallSite whose target type equals arguments[2], the
         * requested MethodType, so later invokeExact calls match; other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * A LinkageError cause is returned directly; otherwise, for example,
         * IllegalAccessException becomes IllegalAccessError, and unmatched types become
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The erased cast lets checked exceptions such as RemoteException leave the site
            // helpers undeclared.
            throw (T) thrown;
        }
        static {
            // 7 linkage cells.
            cells = new AtomicReferenceArray<Linkage>(7);
        }
    }
}
