/*
 * Receives subscription-change callbacks as an IOnSubscriptionsChangedListener.Stub and reacts by
 * having the object that access$000 returns for owner send an empty message with what 0. The
 * constructor body and onSubscriptionsChanged both run through call sites linked by Robolectric's
 * InvokeDynamicSupport, each built on first use from a findSpecial handle to a private $$robo$$
 * body. The nested Linkage class keeps each call site, handle or linkage error in one static
 * seven-slot array shared by all instances, reusing the first stored value. $$robo$init sets
 * __robo_data__ once through its own init call site.
 */
package android.telephony;

import com.android.internal.telephony.IOnSubscriptionsChangedListener;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SubscriptionManager$OnSubscriptionsChangedListener$2 extends IOnSubscriptionsChangedListener.Stub implements ShadowedObject {
    /**
     * The listener passed in; the callback body reads it to find where the empty message goes, so
     * it is set before any call site runs.
     */
    SubscriptionManager.OnSubscriptionsChangedListener owner;

    /**
     * Steps run in a fixed order: store owner, create per-instance data with $$robo$init, then run
     * the constructor body through cell 0.
     */
    SubscriptionManager$OnSubscriptionsChangedListener$2(SubscriptionManager.OnSubscriptionsChangedListener listener) {
        owner = listener; 
        $$robo$init();
        constructorSite(this, listener);
    }

    @Override
    public void onSubscriptionsChanged() {
        // The callback takes no arguments, so the call site receives only this instance.
        onSubscriptionsChangedSite(this);
    }

    /**
     * Holds the object from the init call site; null until $$robo$init, and transient so
     * serialization leaves it out.
     */
    public transient Object __robo_data__;

    /**
     * Empty constructor body targeted by the handle in cell 2.
     */
    private void $$robo$$android_telephony_SubscriptionManager_OnSubscriptionsChangedListener_2$__constructor__ (SubscriptionManager.OnSubscriptionsChangedListener onSubscriptionsChangedListener) {}

    private final void $$robo$$android_telephony_SubscriptionManager_OnSubscriptionsChangedListener_2$onSubscriptionsChanged () {
        // Sends only an empty message with what 0, carrying no subscription details.
        SubscriptionManager.OnSubscriptionsChangedListener.access$000(owner).sendEmptyMessage(0);
    }

    private void __constructor__ (SubscriptionManager.OnSubscriptionsChangedListener onSubscriptionsChangedListener) {
        $$robo$$android_telephony_SubscriptionManager_OnSubscriptionsChangedListener_2$__constructor__(onSubscriptionsChangedListener);
    }

    /**
     * The no-argument constructor sets up __robo_data__ alone; owner stays null and cell 0 is
     * never used on this path.
     */
    public SubscriptionManager$OnSubscriptionsChangedListener$2 () {
        $$robo$init();
    }

    @Override
    protected void $$robo$init () {
        // Guarded so the init call site is asked for data once per instance even if $$robo$init is
        // called again.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData () {
        return __robo_data__;
    }

    /**
     * First use links cell 0 through the bootstrap with "__constructor__", the (self,
     * listener)void type, the cell 2 handle and 0; a LinkageError is stored in its place and
     * rethrown by get() on every later call.
     */
    private static void constructorSite(SubscriptionManager$OnSubscriptionsChangedListener$2 self, SubscriptionManager.OnSubscriptionsChangedListener onSubscriptionsChangedListener) {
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
            // Any throwable from the body is rethrown unchanged, checked ones included.
            throw Linkage.<RuntimeException>pass(callThroughThrowable);
        }
    }

    /**
     * Cell 1 caches the static handle to InvokeDynamicSupport.bootstrap; a failed lookup is turned
     * into a LinkageError by failure() and stored.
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
        // Lookup, name, MethodType, target handle and int flag: the five values site() passes
        // after the handle, returning a CallSite.
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Starts with the receiver because self is passed explicitly to the statically invoked site.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {
            SubscriptionManager$OnSubscriptionsChangedListener$2.class, 
            SubscriptionManager.OnSubscriptionsChangedListener.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as caller gives a direct handle to the private body; the added
     * receiver turns (listener)void into (self, listener)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
            linked =
                Linkage.keep(
                    2, 
                    MethodHandles.lookup().findSpecial(SubscriptionManager$OnSubscriptionsChangedListener$2.class, "$$robo$$android_telephony_SubscriptionManager_OnSubscriptionsChangedListener_2$__constructor__", superConstructorType(), SubscriptionManager$OnSubscriptionsChangedListener$2.class),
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
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern as constructorSite, with cell 3 for the call site and cell 4 for the handle to
     * the private callback body.
     */
    private static void onSubscriptionsChangedSite(SubscriptionManager$OnSubscriptionsChangedListener$2 self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
            linked =
                Linkage.keep(
                    3, 
                    Linkage.site(
                        bootstrapHandle(), 
                        MethodHandles.lookup(), 
                        "onSubscriptionsChanged", 
                        onSubscriptionsChangedSiteType(), 
                        onSubscriptionsChangedHandle(), 
                        0),
                    null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable callThroughThrowable) {
            throw Linkage.<RuntimeException>pass(callThroughThrowable);
        }
    }

    private static MethodType onSubscriptionsChangedSiteType() {
        Class<?>[] parameters = {
            SubscriptionManager$OnSubscriptionsChangedListener$2.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The body's type has no parameters, so findSpecial yields (self)void, matching
     * onSubscriptionsChangedSiteType() for site()'s type check.
     */
    private static MethodHandle onSubscriptionsChangedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
            linked =
                Linkage.keep(
                    4, 
                    MethodHandles.lookup().findSpecial(SubscriptionManager$OnSubscriptionsChangedListener$2.class, "$$robo$$android_telephony_SubscriptionManager_OnSubscriptionsChangedListener_2$onSubscriptionsChanged", onSubscriptionsChangedType(), SubscriptionManager$OnSubscriptionsChangedListener$2.class),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onSubscriptionsChangedType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 5 is linked via bootstrapInit with only lookup, the name "initializing" and the
     * (self)Object type; the object it returns is stored in __robo_data__.
     */
    private static Object initSite(SubscriptionManager$OnSubscriptionsChangedListener$2 self) {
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
     * Cell 6 caches the handle to InvokeDynamicSupport.bootstrapInit or the LinkageError from
     * finding it.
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
            SubscriptionManager$OnSubscriptionsChangedListener$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 callback site, 4
     * callback handle, 5 init site, 6 init bootstrap handle; length 7 fits exactly.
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
            // Only the first entry stored for a slot sticks; racing threads read back the winner,
            // so all share one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is thrown again on every access.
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
                // arguments[2] is the requested MethodType; a call site whose target type differs
                // fails with WrongMethodTypeException, wrapped below.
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
                // The bootstrap needs at least two parameters, a Lookup first; its result is
                // passed through an identity handle typed by the class in arguments[2].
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
            // An existing LinkageError cause is reused; otherwise the exception type picks the
            // error, so an IllegalAccessException without a cause becomes an IllegalAccessError
            // whose cause is that exception.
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
         * The unchecked cast to erased T lets any throwable leave without wrapping or a throws
         * clause at the callers.
         */
        static<T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
