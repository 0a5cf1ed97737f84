/*
 * A Handler subclass whose constructor and handleMessage do not run their bodies directly: each
 * goes through a call site that is linked lazily by InvokeDynamicSupport from a handle to a
 * private $$robo$$ method holding the real body. The real message body forwards a surface from a
 * MSG_SET_SURFACE message to the view's activity container. The static *Site and *Handle helpers
 * each link once and cache the result, or the LinkageError raised while linking, in one slot of
 * Linkage.cells, so later calls reuse it. Construction stores activityView, fills __robo_data__
 * through initSite, and then fires the constructor site, in that order.
 */
package android.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.Surface;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Satisfies ShadowedObject by exposing __robo_data__ through $$robo$getData; both constructors
 * call $$robo$init to fill that field.
 */
public class ActivityView$1 extends Handler implements ShadowedObject {
    /**
     * The view whose activity container and display metrics the surface message uses; the
     * two-argument constructor sets it directly, and the no-argument constructor leaves it null.
     */
    ActivityView activityView;
    /**
     * Per-instance object returned by the init call site; transient, so default Java serialization
     * leaves it out.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Empty body: the two-argument constructor stores activityView itself, so this method, handed
     * to the bootstrap as the constructor target, has no work left when invoked.
     */
    private void $$robo$$android_app_ActivityView_1$__constructor__(ActivityView activityView, Looper looper) {
    }
    /**
     * Real message logic, reached through the handle built in handleMessageHandle. Handler's own
     * handleMessage runs first. After that, only MSG_SET_SURFACE is acted on: message.obj is cast
     * to the Surface, arg1 and arg2 fill the next two arguments, and the view's densityDpi goes
     * last. Any other what value is ignored.
     */
    private final void $$robo$$android_app_ActivityView_1$handleMessage(Message message) {
        super.handleMessage(message);
        if (message.what == ActivityView.MSG_SET_SURFACE) {
            try {
                activityView.mActivityContainer.setSurface((Surface) message.obj, message.arg1, message.arg2, activityView.mMetrics.densityDpi);
            } catch (RemoteException e) {
                // handleMessage declares no checked exceptions, so a RemoteException from the
                // container is rethrown as an unchecked RuntimeException; the message text ends
                // with the exception's toString.
                throw new RuntimeException("ActivityView: Unable to set surface of ActivityContainer. " + e);
            }
        }
    }
    private void __constructor__(ActivityView activityView, Looper looper) {
        $$robo$$android_app_ActivityView_1$__constructor__(activityView, looper);
    }
    /**
     * Order matters: super(looper) binds the Handler, and activityView is stored before any
     * instrumented code runs. $$robo$init then fills __robo_data__, and only after that does the
     * constructor site fire, so its target already sees both the field and the data object.
     */
    ActivityView$1(ActivityView view, Looper looper) {
        super(looper);
        this.activityView = view;
        $$robo$init();
        constructorSite(this, view, looper);
    }
    @Override
    public void handleMessage(Message message) {
        // Routes the message through the linked call site, so whatever target the bootstrap
        // returned decides what runs. The first message pays for linking.
        handleMessageSite(this, message);
    }

    /**
     * Skips the constructor call site and leaves activityView null, running only $$robo$init.
     */
    public ActivityView$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check fills __robo_data__ at most once while initSite returns non-null. A null
        // result leaves the field empty, so a later call would ask again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0: on first use, asks the bootstrap for a CallSite named __constructor__ with type
     * (ActivityView$1, ActivityView, Looper)void, passing the handle to the empty private body and
     * the int 0. A LinkageError is cached in the slot, so every later construction rethrows it
     * instead of relinking.
     */
    private static void constructorSite(ActivityView$1 handler, ActivityView activityView, Looper looper) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the static argument types to match the site type exactly. These three
        // parameters are declared with constructorType's types, so no conversion applies. Any
        // throwable, checked or not, leaves unchanged through pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(handler, activityView, looper);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1: resolves the static InvokeDynamicSupport.bootstrap once. A failed lookup becomes a
     * cached LinkageError that get() throws on this call and every later one.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Mirrors what site passes: a lookup, the name, the requested MethodType, the target
        // handle and an int, returning a CallSite.
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType constructorType() {
        // The receiver comes first because the site is invoked with the handler as an extra
        // leading argument.
        Class<?>[] parameterTypes = {ActivityView$1.class, ActivityView.class, Looper.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // Using this class as the special caller binds the private method without virtual
                // dispatch and prepends the receiver. For example, target (ActivityView,
                // Looper)void becomes (ActivityView$1, ActivityView, Looper)void, which equals
                // constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActivityView$1.class, "$$robo$$android_app_ActivityView_1$__constructor__", constructorTargetType(), ActivityView$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorTargetType() {
        // Declared without the receiver, because findSpecial adds it.
        Class<?>[] parameterTypes = {ActivityView.class, Looper.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Slot 3: links handleMessage with type (ActivityView$1, Message)void the same way the
     * constructor site is linked. A cached failure is rethrown for every message.
     */
    private static void handleMessageSite(ActivityView$1 handler, Message message) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleMessage", handleMessageType(), handleMessageHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(handler, message);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType handleMessageType() {
        Class<?>[] parameterTypes = {ActivityView$1.class, Message.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static MethodHandle handleMessageHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // Slot 4: handle to the private message body. Its type becomes (ActivityView$1,
                // Message)void once the receiver is prepended.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActivityView$1.class, "$$robo$$android_app_ActivityView_1$handleMessage", handleMessageTargetType(), ActivityView$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType handleMessageTargetType() {
        Class<?>[] parameterTypes = {Message.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static Object initSite(ActivityView$1 handler) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // Slot 5: bootstrapInit takes no target handle, so only the lookup, name and type
                // are passed. The target maps the instance to the Object stored in __robo_data__.
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(handler);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // Slot 6: resolves the static InvokeDynamicSupport.bootstrapInit once, caching a
                // failure like the other handles.
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType initType() {
        Class<?>[] parameterTypes = {ActivityView$1.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Per-class cache of link results. Each slot holds either a resolved value or the LinkageError
     * raised while resolving it, and is written at most once.
     */
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap, 2 constructor target, 3 handleMessage site, 4
         * handleMessage target, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static Linkage keep(int cell, Object value, LinkageError linkageError) {
            // compareAndSet writes only an empty slot, so when threads race the first result wins.
            // Every caller returns the stored Linkage, not necessarily the one it built.
            cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return cells.get(cell);
        }

        /**
         * Returns the value or throws the stored error, on each call, so a failed link is never
         * retried.
         */
        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError == null) {
                return this.value;
            }
            throw linkageError;
        }

        /**
         * Runs a bootstrap whose third argument is the requested MethodType. The result must be a
         * CallSite whose target type equals that type; otherwise ClassCastException or
         * WrongMethodTypeException is raised and, being non-Errors, wrapped in
         * BootstrapMethodError. Errors pass through unchanged.
         */
        static Object site(MethodHandle methodHandle, Object... arguments) {
            try {
                Object result = methodHandle.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) result).getTarget().type().equals(arguments[2])) {
                    return result;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... arguments) {
            try {
                // Requires at least two parameters and a Lookup first. The bootstrap result is
                // then passed through an identity handle for the class in arguments[2], which
                // casts it to that type.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Converts a reflective lookup failure into a LinkageError. A LinkageError cause is
         * returned as is. IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * map to their Error counterparts, and anything else to IncompatibleClassChangeError. For
         * example, a NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause
         * is that exception.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it as checked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The RuntimeException return type lets callers write throw pass(...) so the path
            // ends; pass never returns, because the erased cast lets the original throwable
            // escape.
            throw (T) throwable;
        }
    }
}
