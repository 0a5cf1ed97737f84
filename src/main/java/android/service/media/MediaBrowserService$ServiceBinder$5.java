/*
 * A Runnable that, when run, makes the service enclosing the given binder load the item named by
 * mediaId and reply through receiver. The constructor, run and the per-instance init hook do no
 * work themselves. Each one lazily gets a CallSite from an InvokeDynamicSupport bootstrap method,
 * handing it a handle to the matching private $$robo$$ method, and then invokes whatever target
 * that site holds. The nested Linkage class caches each call site, method handle or resolution
 * error in one of seven shared cells. Each slot is therefore resolved once per class, and a
 * failure is rethrown on every later use.
 */
package android.service.media;

import android.os.ResultReceiver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaBrowserService$ServiceBinder$5 implements Runnable, ShadowedObject {

    /**
     * These fields are set by the three-argument constructor and read by the run body. The
     * no-argument constructor leaves all three null.
     */
    String mediaId;
    ResultReceiver receiver;
    MediaBrowserService.ServiceBinder serviceBinder;

    /**
     * The body is empty because the three-argument constructor stores the fields itself before it
     * links here.
     */
    private void $$robo$$android_service_media_MediaBrowserService_ServiceBinder_5$__constructor__(MediaBrowserService.ServiceBinder serviceBinder, String mediaId, ResultReceiver receiver) {
    }

    /**
     * This is the body of run, reached through the handle cached in cell 4. If serviceBinder is
     * null, as the no-argument constructor leaves it, the this$0 access throws
     * NullPointerException.
     */
    private final void $$robo$$android_service_media_MediaBrowserService_ServiceBinder_5$run() {
        serviceBinder.this$0.performLoadItem(mediaId, receiver);
    }

    /**
     * Forwards its arguments unchanged to the $$robo$$ constructor body.
     */
    private void __constructor__(MediaBrowserService.ServiceBinder serviceBinder, String mediaId, ResultReceiver receiver) {
        $$robo$$android_service_media_MediaBrowserService_ServiceBinder_5$__constructor__(serviceBinder, mediaId, receiver);
    }

    /**
     * The fields are assigned before $$robo$init and linkConstructor, so the init hook and any
     * constructor target already see them. Init also runs before linking, so __robo_data__ is in
     * place first.
     */
    MediaBrowserService$ServiceBinder$5(MediaBrowserService.ServiceBinder serviceBinder, String mediaId, ResultReceiver receiver) {
        this.serviceBinder = serviceBinder;
        this.mediaId = mediaId;
        this.receiver = receiver;
        $$robo$init();
        linkConstructor(this, serviceBinder, mediaId, receiver);
    }

    @Override
    public void run() {
        // Each call goes through the run call site in cell 3 rather than the body, so the target
        // the bootstrap chose decides what runs.
        linkRun(this);
    }

    /* Code injected by Robolectric */
    public transient Object __robo_data__;

    /**
     * Leaves mediaId, receiver and serviceBinder null and only sets up __robo_data__. No
     * constructor call site is linked on this path.
     */
    public MediaBrowserService$ServiceBinder$5() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes the hook idempotent: a second call keeps the first value instead of
        // asking the initializing site again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    /**
     * Returns what the initializing call site produced, or null before $$robo$init has run.
     */
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void linkConstructor(MediaBrowserService$ServiceBinder$5 loadItemRunnable, MediaBrowserService.ServiceBinder serviceBinder, String mediaId, ResultReceiver receiver) {
        // Cell 0 caches the constructor call site. Only LinkageError is caught, which covers
        // BootstrapMethodError from site and errors stored for the handles. Any other Error
        // propagates uncached, so a later call tries again.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the static call type to equal constructorType exactly,
        // (MediaBrowserService$ServiceBinder$5, ServiceBinder, String, ResultReceiver)void. Any
        // throwable from the target, checked or not, leaves through pass unchanged.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(loadItemRunnable, serviceBinder, mediaId, receiver);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1. A lookup failure is converted by
     * failure and stored, so every later request throws the same LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // The parameters match the five arguments passed to site: lookup, name, requested call
        // type, implementation handle and the trailing int 0.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MediaBrowserService$ServiceBinder$5.class, MediaBrowserService.ServiceBinder.class, String.class, ResultReceiver.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as caller gives a non-virtual handle to the private
                // method and prepends the receiver type. So constructorTargetType, (ServiceBinder,
                // String, ResultReceiver)void, becomes (MediaBrowserService$ServiceBinder$5,
                // ServiceBinder, String, ResultReceiver)void, which is exactly constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaBrowserService$ServiceBinder$5.class, "$$robo$$android_service_media_MediaBrowserService_ServiceBinder_5$__constructor__", constructorTargetType(), MediaBrowserService$ServiceBinder$5.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorTargetType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MediaBrowserService.ServiceBinder.class, String.class, ResultReceiver.class});
    }

    private static void linkRun(MediaBrowserService$ServiceBinder$5 loadItemRunnable) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                // Cell 3 holds the run call site. Its requested type, runType, is runTargetType
                // ()void with the receiver prepended by findSpecial.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(loadItemRunnable);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MediaBrowserService$ServiceBinder$5.class});
    }

    private static MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaBrowserService$ServiceBinder$5.class, "$$robo$$android_service_media_MediaBrowserService_ServiceBinder_5$run", runTargetType(), MediaBrowserService$ServiceBinder$5.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType runTargetType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * The initializing site in cell 5 uses the three-argument bootstrapInit form with no
     * implementation handle. The (Object) cast below makes the invokeExact call type
     * (MediaBrowserService$ServiceBinder$5)Object, matching initializingType.
     */
    private static Object linkInitializing(MediaBrowserService$ServiceBinder$5 loadItemRunnable) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(loadItemRunnable);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{MediaBrowserService$ServiceBinder$5.class});
    }

    private static final class Linkage {
        /**
         * The seven slots hold: 0 the constructor site, 1 the bootstrap handle, 2 the constructor
         * handle, 3 the run site, 4 the run handle, 5 the initializing site and 6 the
         * bootstrapInit handle. A null slot means not yet resolved.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * In every keep call here, value is null whenever error is set.
         */
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet installs a Linkage only while the slot is still null, so the first of
            // several racing threads wins. Each caller returns the stored Linkage, not its own. A
            // later success never replaces a cached error.
            cells.compareAndSet(i, null, new Linkage(value, error));
            Linkage linkage = cells.get(i);
            return linkage;
        }

        Object get() {
            LinkageError error2 = this.error;
            // A stored error is rethrown on each access, so a failed resolution stays failed for
            // the class.
            if (error2 != null) {
                throw error2;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap method with fewer than two parameters or whose first
                // parameter is not Lookup. The bootstrap result then goes through identity on
                // arguments[2], used as a Class, which casts it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is. Otherwise the default
            // IncompatibleClassChangeError is replaced by the matching error for the three known
            // exception types. For example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError whose cause is that exception.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error2 = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error2 = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error2 = new NoSuchFieldError(e.getMessage());
            }
            error2.initCause(e.getCause() == null ? e : e.getCause());
            return error2;
        }

        // Rethrows any throwable without the compiler requiring it to be declared
        static <T extends Throwable> RuntimeException pass(Throwable passable) throws T {
            // The cast to T is erased, so the throwable is rethrown as is. The RuntimeException
            // return type only lets callers write throw pass(th), so the compiler sees the branch
            // end.
            throw (T) passable;
        }
    }
}
