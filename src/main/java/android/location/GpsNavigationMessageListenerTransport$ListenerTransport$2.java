/*
 * Wraps one navigation-message status value as an operation that, when run against a
 * GpsNavigationMessageEvent.Listener, calls onStatusChanged with that value. Construction, execute
 * and the per-instance data setup each pass through a static dispatcher. On first use, the
 * dispatcher links a CallSite through a bootstrap method on Robolectric's InvokeDynamicSupport,
 * then invokes that call site's target. Call sites and method handles live in seven cells of the
 * shared Linkage table. The first result stored in a cell, whether a value or a LinkageError, is
 * reused by every later call, so a failed link is rethrown rather than retried.
 */
package android.location;

import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Each instance carries a single status and delivers it to whichever listener it is executed with,
 * so one instance can be replayed against several listeners.
 */
public class GpsNavigationMessageListenerTransport$ListenerTransport$2 implements LocalListenerHelper.ListenerOperation<GpsNavigationMessageEvent.Listener>, ShadowedObject {
    /**
     * Status value passed to onStatusChanged; the no-argument constructor leaves it at 0.
     */
    int status;
    /**
     * Enclosing ListenerTransport; it is handed to the constructor dispatch but never read by the
     * execute path.
     */
    GpsNavigationMessageListenerTransport.ListenerTransport this$0;
    /**
     * Per-instance data returned through ShadowedObject; it is transient, so it is skipped by Java
     * serialization.
     */
    public transient Object __robo_data__;

    /**
     * Fields are assigned first, then $$robo$init, then the dispatched constructor, so
     * __robo_data__ is already set when any dispatched code receives this instance.
     */
    GpsNavigationMessageListenerTransport$ListenerTransport$2(GpsNavigationMessageListenerTransport.ListenerTransport listenerTransport, int status) {
        this.this$0 = listenerTransport;
        this.status = status;
        this.$$robo$init();
        // Passes the field this$0 rather than the parameter; both hold the same reference at this
        // point.
        GpsNavigationMessageListenerTransport$ListenerTransport$2.__constructor__(GpsNavigationMessageListenerTransport$ListenerTransport$2.this, this$0, status);
    }

    private void __constructor__(GpsNavigationMessageListenerTransport.ListenerTransport listenerTransport, int status) {
        this.$$robo$$android_location_GpsNavigationMessageListenerTransport_ListenerTransport_2$__constructor__(listenerTransport, status);
    }

    /**
     * Target of the constructor call site in cell 0; its body is empty, so all field state comes
     * from the public constructor.
     */
    private void $$robo$$android_location_GpsNavigationMessageListenerTransport_ListenerTransport_2$__constructor__(GpsNavigationMessageListenerTransport.ListenerTransport listenerTransport, int status) {
    }

    @Override
    public void execute(GpsNavigationMessageEvent.Listener listener) throws RemoteException {
        // Delegates to the static dispatcher, which reaches the private target through the cell 3
        // call site.
        GpsNavigationMessageListenerTransport$ListenerTransport$2.execute(GpsNavigationMessageListenerTransport$ListenerTransport$2.this, listener);
    }

    private final void $$robo$$android_location_GpsNavigationMessageListenerTransport_ListenerTransport_2$execute(GpsNavigationMessageEvent.Listener listener) throws RemoteException {
        // The only listener interaction: it forwards the stored status unchanged, and a
        // RemoteException from the listener propagates out of execute.
        listener.onStatusChanged(status);
    }

    /**
     * Assigns __robo_data__ only while it is null, so repeated calls keep the first value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = GpsNavigationMessageListenerTransport$ListenerTransport$2.initializing(GpsNavigationMessageListenerTransport$ListenerTransport$2.this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 by calling the bootstrap with the name, the exact type (Self,
     * ListenerTransport, int)void and the handle of the private constructor target. If
     * bootstrapHandle itself throws a LinkageError, that error is also cached in cell 0.
     */
    private static void __constructor__(GpsNavigationMessageListenerTransport$ListenerTransport$2 instance, GpsNavigationMessageListenerTransport.ListenerTransport listenerTransport, int status) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(GpsNavigationMessageListenerTransport$ListenerTransport$2.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", GpsNavigationMessageListenerTransport$ListenerTransport$2.constructorType(), GpsNavigationMessageListenerTransport$ListenerTransport$2.constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, listenerTransport, status);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the handle for InvokeDynamicSupport.bootstrap, which is shared by the
     * constructor and execute call sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", GpsNavigationMessageListenerTransport$ListenerTransport$2.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // Five parameters matching the array site receives: lookup, name, call type, target handle
        // and the trailing int 0.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    /**
     * findSpecial binds to this exact private method without virtual dispatch and prepends the
     * receiver. (ListenerTransport, int)void therefore becomes (Self, ListenerTransport, int)void,
     * which equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(GpsNavigationMessageListenerTransport$ListenerTransport$2.class, "$$robo$$android_location_GpsNavigationMessageListenerTransport_ListenerTransport_2$__constructor__", GpsNavigationMessageListenerTransport$ListenerTransport$2.constructorSpecialType(), GpsNavigationMessageListenerTransport$ListenerTransport$2.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType constructorSpecialType() {
        return MethodType.methodType(Void.TYPE, new Class[]{GpsNavigationMessageListenerTransport.ListenerTransport.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{GpsNavigationMessageListenerTransport$ListenerTransport$2.class, GpsNavigationMessageListenerTransport.ListenerTransport.class, Integer.TYPE});
    }

    /**
     * Same scheme as the constructor dispatcher, using cell 3 for the call site and cell 4 for its
     * target handle. Checked exceptions from the target pass through pass() without being declared
     * here.
     */
    private static void execute(GpsNavigationMessageListenerTransport$ListenerTransport$2 instance, GpsNavigationMessageEvent.Listener listener) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(GpsNavigationMessageListenerTransport$ListenerTransport$2.bootstrapHandle(), MethodHandles.lookup(), "execute", GpsNavigationMessageListenerTransport$ListenerTransport$2.executeType(), GpsNavigationMessageListenerTransport$ListenerTransport$2.executeHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, listener);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle executeHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // Handle type becomes (Self, Listener)void after the receiver is prepended,
                // matching executeType, so site accepts the bootstrapped call site.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(GpsNavigationMessageListenerTransport$ListenerTransport$2.class, "$$robo$$android_location_GpsNavigationMessageListenerTransport_ListenerTransport_2$execute", GpsNavigationMessageListenerTransport$ListenerTransport$2.executeSpecialType(), GpsNavigationMessageListenerTransport$ListenerTransport$2.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType executeSpecialType() {
        return MethodType.methodType(Void.TYPE, new Class[]{GpsNavigationMessageEvent.Listener.class});
    }

    private static MethodType executeType() {
        return MethodType.methodType(Void.TYPE, new Class[]{GpsNavigationMessageListenerTransport$ListenerTransport$2.class, GpsNavigationMessageEvent.Listener.class});
    }

    /**
     * Uses a separate three-argument bootstrap (cell 6) with no target handle. For example, site
     * gets [lookup, "initializing", initType], so arguments[2] is initType.
     */
    private static Object initializing(GpsNavigationMessageListenerTransport$ListenerTransport$2 instance) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(GpsNavigationMessageListenerTransport$ListenerTransport$2.initBootstrapHandle(), MethodHandles.lookup(), "initializing", GpsNavigationMessageListenerTransport$ListenerTransport$2.initType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            // The cast to Object makes the invokeExact return type match initType's Object return.
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", GpsNavigationMessageListenerTransport$ListenerTransport$2.initBootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[]{GpsNavigationMessageListenerTransport$ListenerTransport$2.class});
    }

    /**
     * Runs only the data setup; status stays 0, this$0 stays null, and no constructor dispatch
     * happens.
     */
    public GpsNavigationMessageListenerTransport$ListenerTransport$2() {
        this.$$robo$init();
    }

    // Lazily linked call sites and handles, cached per cell together with any linkage failure.
    private static final class Linkage {
        /**
         * One slot per linked item: 0 constructor site, 1 bootstrap handle, 2 constructor target,
         * 3 execute site, 4 execute target, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        /**
         * compareAndSet stores only into an empty cell, and the method returns whatever the cell
         * then holds. Threads racing to link the same cell therefore all get the first stored
         * Linkage, and later results are dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown on every access, so a cell that failed once keeps failing.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The bootstrap's result must be a CallSite whose target type equals arguments[2], the
         * requested call type.
         */
        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object made = methodHandle.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                        return made;
                    }
                    // This WrongMethodTypeException, like the ClassCastException below, is not an
                    // Error, so the catch below wraps it in BootstrapMethodError. Callers then
                    // catch that as a LinkageError and cache it.
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            }
            catch (Error error) {
                // Errors, including LinkageErrors from the bootstrap, are rethrown unwrapped.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError so it can be cached. A LinkageError cause is
         * returned as is. Otherwise the mapping is IllegalAccessException to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and any other exception to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // Example: a NoSuchMethodException with a null cause yields a NoSuchMethodError whose
            // cause is that exception; a non-null cause is attached directly instead.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased and never checked, so a checked exception such as
            // RemoteException leaves the dispatcher unchanged. Callers write throw pass(t), so the
            // RuntimeException return type is never actually produced.
            throw (T) throwable;
        }
    }

}
