/*
 * Turns each message delivered to this Handler into a call of owner.onSubscriptionsChanged(),
 * dispatching both the constructor body and handleMessage through call sites obtained from
 * Robolectric's InvokeDynamicSupport. Each site is built on first use by passing a lookup, a name,
 * the exact target type and a findSpecial handle to the private $$robo$$ method holding the real
 * body. The nested Linkage class stores each call site, handle or linkage failure in one static
 * seven-slot array shared by all instances, so later calls reuse the first stored result.
 * $$robo$init fills __robo_data__ before the constructor body runs.
 */
package android.telephony;

import android.os.Handler;
import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SubscriptionManager$OnSubscriptionsChangedListener$1 extends Handler implements ShadowedObject {
    /**
     * The listener that handleMessage notifies; it is assigned before any call site runs, so the
     * dispatched constructor body already sees it set.
     */
    SubscriptionManager.OnSubscriptionsChangedListener owner;

    /**
     * Order matters: owner first, then per-instance data through $$robo$init, then the constructor
     * body through call-site cell 0.
     */
    SubscriptionManager$OnSubscriptionsChangedListener$1(SubscriptionManager.OnSubscriptionsChangedListener listener) {
        owner = listener; 
        $$robo$init();
        constructorSite(this, listener);
    }

    @Override
    public void handleMessage(Message message) {
        // Every message, whatever its what or arguments, takes the same call-site path; the body
        // reached through cell 3 never reads the message.
        handleMessageSite(this, message);
    }

    /**
     * Per-instance object returned by the init call site; null until $$robo$init runs, and
     * transient so Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * The constructor body reached through the handle in cell 2; it is empty, so constructing only
     * has the effect of the steps in the public constructor.
     */
    private void $$robo$$android_telephony_SubscriptionManager_OnSubscriptionsChangedListener_1$__constructor__ (SubscriptionManager.OnSubscriptionsChangedListener onSubscriptionsChangedListener) {}

    /**
     * Target of the handleMessage call site: the message is ignored and the owner's callback runs
     * on whatever thread this Handler dispatches on.
     */
    private final void $$robo$$android_telephony_SubscriptionManager_OnSubscriptionsChangedListener_1$handleMessage (Message message) {
        owner.onSubscriptionsChanged();
    }

    private void __constructor__ (SubscriptionManager.OnSubscriptionsChangedListener onSubscriptionsChangedListener) {
        $$robo$$android_telephony_SubscriptionManager_OnSubscriptionsChangedListener_1$__constructor__(onSubscriptionsChangedListener);
    }

    /**
     * The no-argument path only sets up __robo_data__; owner stays null and the constructor call
     * site is not run.
     */
    public SubscriptionManager$OnSubscriptionsChangedListener$1 () {
        $$robo$init();
    }

    @Override
    protected void $$robo$init () {
        // The null check lets $$robo$init be called more than once while asking the init call site
        // for data only once per instance.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData () {
        return __robo_data__;
    }

    /**
     * On first use this links cell 0 by calling the bootstrap with the name "__constructor__", the
     * (self, listener)void type, the handle from cell 2 and 0 as the final int; a LinkageError is
     * stored instead, so every later call rethrows that same error from get().
     */
    private static void constructorSite(SubscriptionManager$OnSubscriptionsChangedListener$1 self, SubscriptionManager.OnSubscriptionsChangedListener onSubscriptionsChangedListener) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
            linked =
                Linkage.keep(
                    0, 
                    Linkage.site(
                        bootstrapHandle(), 
                        MethodHandles.lookup(), 
                        "__constructor__", 
                        constructorType(), 
                        constructorHandle(), 
                        0),
                    null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, onSubscriptionsChangedListener);
        } catch (Throwable callThroughThrowable) {
            // pass rethrows the original throwable unchanged, checked or not; the throw keyword
            // only marks that control cannot continue here.
            throw Linkage.<RuntimeException>pass(callThroughThrowable);
        }
    }

    /**
     * Cell 1 holds the static handle to InvokeDynamicSupport.bootstrap; a reflective failure is
     * mapped to a LinkageError by failure() and stored, so lookup is tried once.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
            linked =
                Linkage.keep(
                    1, 
                    MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class, 
            String.class, 
            MethodType.class, 
            MethodHandle.class, 
            int.class};
        // Matches the five values site() passes after the handle: Lookup, String name, MethodType,
        // target MethodHandle and the int flag, returning a CallSite.
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver is the first parameter because the call site is invoked statically with self
     * passed explicitly.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {
            SubscriptionManager$OnSubscriptionsChangedListener$1.class, 
            SubscriptionManager.OnSubscriptionsChangedListener.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as caller gives a non-virtual handle to the private body, whose
     * type gains a leading receiver, so (listener)void becomes (self, listener)void, the exact
     * constructorType().
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
            linked =
                Linkage.keep(
                    2, 
                    MethodHandles.lookup().findSpecial(SubscriptionManager$OnSubscriptionsChangedListener$1.class, "$$robo$$android_telephony_SubscriptionManager_OnSubscriptionsChangedListener_1$__constructor__", superConstructorType(), SubscriptionManager$OnSubscriptionsChangedListener$1.class),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType superConstructorType() {
        Class<?>[] parameters = {
            SubscriptionManager.OnSubscriptionsChangedListener.class};
        // The private body's parameters without the receiver; findSpecial adds the receiver
        // itself.
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern as constructorSite, using cell 3 for the site and cell 4 for the handle to the
     * private handleMessage body.
     */
    private static void handleMessageSite(SubscriptionManager$OnSubscriptionsChangedListener$1 self, Message message) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
            linked =
                Linkage.keep(
                    3, 
                    Linkage.site(
                        bootstrapHandle(), 
                        MethodHandles.lookup(), 
                        "handleMessage", 
                        handleMessageSiteType(), 
                        handleMessageHandle(), 
                        0),
                    null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, message);
        } catch (Throwable callThroughThrowable) {
            throw Linkage.<RuntimeException>pass(callThroughThrowable);
        }
    }

    private static MethodType handleMessageSiteType() {
        Class<?>[] parameters = {
            SubscriptionManager$OnSubscriptionsChangedListener$1.class, 
            Message.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial turns the (Message)void body into a (self, Message)void handle, matching
     * handleMessageSiteType() so site() accepts the target.
     */
    private static MethodHandle handleMessageHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
            linked =
                Linkage.keep(
                    4, 
                    MethodHandles.lookup().findSpecial(SubscriptionManager$OnSubscriptionsChangedListener$1.class, "$$robo$$android_telephony_SubscriptionManager_OnSubscriptionsChangedListener_1$handleMessage", handleMessageType(), SubscriptionManager$OnSubscriptionsChangedListener$1.class),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType handleMessageType() {
        Class<?>[] parameters = {
            Message.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 5 is linked through bootstrapInit with only a lookup, the name "initializing" and the
     * (self)Object type; no handle or flag is passed. The returned object becomes __robo_data__.
     */
    private static Object initSite(SubscriptionManager$OnSubscriptionsChangedListener$1 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
            linked =
                Linkage.keep(
                    5, 
                    Linkage.site(
                        initBootstrapHandle(), 
                        MethodHandles.lookup(), 
                        "initializing", 
                        initType()),
                    null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable callThroughThrowable) {
            throw Linkage.<RuntimeException>pass(callThroughThrowable);
        }
    }

    /**
     * Cell 6 caches the handle to InvokeDynamicSupport.bootstrapInit, or the LinkageError raised
     * while finding it.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
            linked =
                Linkage.keep(
                    6, 
                    MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class, 
            String.class, 
            MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {
            SubscriptionManager$OnSubscriptionsChangedListener$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 handleMessage
     * site, 4 handleMessage handle, 5 init site, 6 init bootstrap handle; the array length of 7
     * covers exactly these.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first stored entry wins; a thread that lost the
            // race gets the winner's entry back, so all callers share one site or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown on each access, the same error object every time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle method, Object... arguments) {
            try {
                Object site = method.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType because the arguments are lookup, name, type,
                // then extras; a site whose target type differs is rejected.
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle method, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; its result
                // is passed through an identity handle for the class in arguments[2], which
                // rejects a value of the wrong type.
                if (method.type().parameterCount() < 2 ||
                    method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(method.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already carried as the cause is returned as is; otherwise the
            // exception type chooses the error, so a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError with the same message whose cause is that exception.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }

            LinkageError linkageError = new IncompatibleClassChangeError(cause.getMessage());

            if (cause instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(cause.getMessage());
            }
            linkageError.initCause(cause.getCause() == null ? cause : cause.getCause());
            return linkageError;
        }

        /**
         * Because T is erased, the cast is not checked and any throwable, checked ones included,
         * leaves this method unwrapped.
         */
        static<T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
