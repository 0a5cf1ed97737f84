/*
 * Listens for user-switch events on behalf of a SubscriptionInfoUpdater. Each public callback is
 * forwarded through a call site built by Robolectric's InvokeDynamicSupport bootstrap, and that
 * site's target is the matching private $$robo$$ method. The bootstrap handles, implementation
 * handles and call sites are built lazily and cached in the 11 cells of Linkage, so each is
 * created once and shared by all instances. A failure while linking is cached as well and rethrown
 * on every later call. Only the onUserSwitching body does real work: it records the new user id,
 * disables carrier apps for that user and acknowledges the callback.
 */
package com.android.internal.telephony;

import android.app.IUserSwitchObserver;
import android.os.IRemoteCallback;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Binder stub for user-switch callbacks that also exposes Robolectric shadow data through
 * ShadowedObject.
 */
public class SubscriptionInfoUpdater$1 extends IUserSwitchObserver.Stub implements ShadowedObject {
    /**
     * Set in the one-argument constructor before any dispatch happens; onUserSwitching both reads
     * and writes state through it. The no-argument constructor leaves it null.
     */
    SubscriptionInfoUpdater updater;

    /**
     * Target of the constructor call site; its body is empty, so all of the constructor's effect
     * comes from the field assignment and the init step.
     */
    private void $$robo$$com_android_internal_telephony_SubscriptionInfoUpdater_1$__constructor__(SubscriptionInfoUpdater updater) {
    }

    /**
     * Calls the $$robo$$ body directly, without going through the call site that siteConstructor
     * links.
     */
    private void __constructor__(SubscriptionInfoUpdater updater) {
        $$robo$$com_android_internal_telephony_SubscriptionInfoUpdater_1$__constructor__(updater);
    }

    SubscriptionInfoUpdater$1(SubscriptionInfoUpdater updater) {
        super();
        // The updater is assigned first, so it is already set when the init site and the
        // constructor site run.
        this.updater = updater;
        // Fills __robo_data__ before the constructor site is linked and invoked.
        this.$$robo$init();
        siteConstructor(SubscriptionInfoUpdater$1.this, updater);
    }

    @Override
    public void onUserSwitching(int newUserId, IRemoteCallback iRemoteCallback)
            throws RemoteException {
        // Any Throwable from the target, including RemoteException, reaches the caller unwrapped
        // through Linkage.pass, even though siteOnUserSwitching does not declare it.
        siteOnUserSwitching(SubscriptionInfoUpdater$1.this, newUserId, iRemoteCallback);
    }

    private final void $$robo$$com_android_internal_telephony_SubscriptionInfoUpdater_1$onUserSwitching(int newUserId, IRemoteCallback iRemoteCallback)
            throws RemoteException {
        // Stored before the next call, which reads the field back, so carrier apps are handled for
        // the new user rather than the previous one.
        updater.mCurrentlyActiveUserId = newUserId;
        // mContext is a static field of SubscriptionInfoUpdater, while the package manager comes
        // from this observer's updater instance.
        CarrierAppUtils.disableCarrierAppsUntilPrivileged(SubscriptionInfoUpdater.mContext.getOpPackageName(),
                updater.mPackageManager,
                TelephonyManager.getDefault(),
                updater.mCurrentlyActiveUserId);
        // A null callback means no acknowledgement is sent; the user-switch work above has already
        // been done in either case.
        if (iRemoteCallback != null) {
            try {
                // Sends an empty result as the acknowledgement. A RemoteException thrown while
                // sending is caught and dropped, so it does not escape this callback.
                iRemoteCallback.sendResult(null);
            } catch (RemoteException re) {
            }
        }
    }

    @Override
    public void onUserSwitchComplete(int newUserId) {
        siteOnUserSwitchComplete(SubscriptionInfoUpdater$1.this, newUserId);
    }

    /**
     * Empty target, but the first onUserSwitchComplete still links cells 5 and 6.
     */
    private final void $$robo$$com_android_internal_telephony_SubscriptionInfoUpdater_1$onUserSwitchComplete(int newUserId) {
    }

    @Override
    public void onForegroundProfileSwitch(int newProfileId) throws RemoteException {
        siteOnForegroundProfileSwitch(SubscriptionInfoUpdater$1.this, newProfileId);
    }

    private final void $$robo$$com_android_internal_telephony_SubscriptionInfoUpdater_1$onForegroundProfileSwitch(int newProfileId) throws RemoteException {
    }

    /**
     * Uses cell 0 for the site and cells 1 and 2 for the handles it is built from. On the first
     * call the cell is empty, so the bootstrap is run with the name "__constructor__", the type
     * (SubscriptionInfoUpdater$1, SubscriptionInfoUpdater)void, the implementation handle and 0.
     * Later calls reuse the stored site. A LinkageError is stored in the cell in place of a site
     * and rethrown by get on every later call.
     */
    private static void siteConstructor(SubscriptionInfoUpdater$1 $robo$receiver, SubscriptionInfoUpdater updater) {
        MethodHandle $robo$handle;
        Object $robo$ref;
        Linkage $robo$store = Linkage.cells.get(0);
        if ($robo$store == null) {
            try {
                $robo$handle = bootstrapHandle();
                $robo$ref = constructorImplHandle();
                // Linkage.site checks that the site's target type equals constructorSiteType, so
                // the invokeExact below cannot fail on a type mismatch once linking has succeeded.
                $robo$ref = Linkage.site($robo$handle, MethodHandles.lookup(), "__constructor__", constructorSiteType(), $robo$ref, 0);
                $robo$store = Linkage.keep(0, $robo$ref, null);
            } catch (LinkageError $robo$error) {
                $robo$store = Linkage.keep(0, null, $robo$error);
            }
        }
        try {
            ((CallSite) $robo$store.get()).getTarget().invokeExact($robo$receiver, updater);
        } catch (Throwable $robo$cause) {
            // pass rethrows the cause as it is, so callers see the target's own exception rather
            // than a wrapper.
            throw Linkage.pass($robo$cause);
        }
    }

    /**
     * Cell 1 holds InvokeDynamicSupport.bootstrap, shared by the constructor site and all three
     * callback sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage $robo$store = Linkage.cells.get((int) 1);
        if ($robo$store == null) {
            try {
                MethodHandle $robo$handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                $robo$store = Linkage.keep(1, $robo$handle, null);
            } catch (ReflectiveOperationException $robo$ex) {
                $robo$store = Linkage.keep(1, null, Linkage.failure($robo$ex));
            } catch (LinkageError $robo$vm) {
                $robo$store = Linkage.keep(1, null, $robo$vm);
            }
        }
        return (MethodHandle) $robo$store.get();
    }

    /**
     * Matches the argument list given to Linkage.site: lookup, name, site type, implementation
     * handle and the int 0.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[] {
            /* caller */ MethodHandles.Lookup.class,
            /* name */ String.class,
            /* type */ MethodType.class,
            MethodHandle.class,
            int.class,
        };
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] types = new Class<?>[] {
            /* $robo$receiver */ SubscriptionInfoUpdater$1.class,
            /* arg0 */ SubscriptionInfoUpdater.class,
        };
        return MethodType.methodType(void.class, types);
    }

    /**
     * findSpecial with this class as the special caller binds the private method without virtual
     * dispatch. The resulting handle gains a leading receiver parameter, giving
     * (SubscriptionInfoUpdater$1, SubscriptionInfoUpdater)void, which equals constructorSiteType.
     */
    private static MethodHandle constructorImplHandle() {
        Linkage $robo$store = Linkage.cells.get(2);
        if ($robo$store == null) {
            try {
                MethodHandle $robo$handle = MethodHandles.lookup().findSpecial(SubscriptionInfoUpdater$1.class, "$$robo$$com_android_internal_telephony_SubscriptionInfoUpdater_1$__constructor__", constructorImplType(), SubscriptionInfoUpdater$1.class);
                $robo$store = Linkage.keep(2, $robo$handle, null);
            } catch (ReflectiveOperationException $robo$ex) {
                $robo$store = Linkage.keep(2, null, Linkage.failure($robo$ex));
            } catch (LinkageError $robo$vm) {
                $robo$store = Linkage.keep(2, null, $robo$vm);
            }
        }
        return (MethodHandle) $robo$store.get();
    }

    /**
     * Leaves out the receiver because findSpecial adds it to the handle's type.
     */
    private static MethodType constructorImplType() {
        Class<?>[] types = new Class<?>[] {
            /* arg0 */ SubscriptionInfoUpdater.class,
        };
        return MethodType.methodType(void.class, types);
    }

    /**
     * Same scheme as siteConstructor, using cell 3 for the site and cell 4 for the implementation
     * handle.
     */
    private static void siteOnUserSwitching(SubscriptionInfoUpdater$1 $robo$receiver, int newUserId, IRemoteCallback iRemoteCallback) {
        MethodHandle $robo$handle;
        Object $robo$ref;
        Linkage $robo$store = Linkage.cells.get(3);
        if ($robo$store == null) {
            try {
                $robo$handle = bootstrapHandle();
                $robo$ref = onUserSwitchingImplHandle();
                $robo$ref = Linkage.site($robo$handle, MethodHandles.lookup(), "onUserSwitching", onUserSwitchingSiteType(), $robo$ref, 0);
                $robo$store = Linkage.keep(3, $robo$ref, null);
            } catch (LinkageError $robo$error) {
                $robo$store = Linkage.keep(3, null, $robo$error);
            }
        }
        try {
            ((CallSite) $robo$store.get()).getTarget().invokeExact($robo$receiver, newUserId, iRemoteCallback);
        } catch (Throwable $robo$cause) {
            throw Linkage.pass($robo$cause);
        }
    }

    /**
     * Receiver plus the two callback arguments; this must equal the implementation handle's type
     * after findSpecial adds the receiver.
     */
    private static MethodType onUserSwitchingSiteType() {
        Class<?>[] types = new Class<?>[] {
            /* $robo$receiver */ SubscriptionInfoUpdater$1.class,
            /* arg0 */ int.class,
            /* arg1 */ IRemoteCallback.class,
        };
        return MethodType.methodType(void.class, types);
    }

    private static MethodHandle onUserSwitchingImplHandle() {
        Linkage $robo$store = Linkage.cells.get(4);
        if ($robo$store == null) {
            try {
                MethodHandle $robo$handle = MethodHandles.lookup().findSpecial(SubscriptionInfoUpdater$1.class, "$$robo$$com_android_internal_telephony_SubscriptionInfoUpdater_1$onUserSwitching", onUserSwitchingImplType(), SubscriptionInfoUpdater$1.class);
                $robo$store = Linkage.keep(4, $robo$handle, null);
            } catch (ReflectiveOperationException $robo$ex) {
                $robo$store = Linkage.keep(4, null, Linkage.failure($robo$ex));
            } catch (LinkageError $robo$vm) {
                $robo$store = Linkage.keep(4, null, $robo$vm);
            }
        }
        return (MethodHandle) $robo$store.get();
    }

    private static MethodType onUserSwitchingImplType() {
        Class<?>[] types = new Class<?>[] {
            /* arg0 */ int.class,
            /* arg1 */ IRemoteCallback.class,
        };
        return MethodType.methodType(void.class, types);
    }

    /**
     * Uses cells 5 and 6 and shares intSiteType with the foreground-profile site, because both
     * callbacks take one int.
     */
    private static void siteOnUserSwitchComplete(SubscriptionInfoUpdater$1 $robo$receiver, int newUserId) {
        MethodHandle $robo$handle;
        Object $robo$ref;
        Linkage $robo$store = Linkage.cells.get(5);
        if ($robo$store == null) {
            try {
                $robo$handle = bootstrapHandle();
                $robo$ref = onUserSwitchCompleteImplHandle();
                $robo$ref = Linkage.site($robo$handle, MethodHandles.lookup(), "onUserSwitchComplete", intSiteType(), $robo$ref, 0);
                $robo$store = Linkage.keep(5, $robo$ref, null);
            } catch (LinkageError $robo$error) {
                $robo$store = Linkage.keep(5, null, $robo$error);
            }
        }
        try {
            ((CallSite) $robo$store.get()).getTarget().invokeExact($robo$receiver, newUserId);
        } catch (Throwable $robo$cause) {
            throw Linkage.pass($robo$cause);
        }
    }

    /**
     * Type (SubscriptionInfoUpdater$1, int)void, shared by the onUserSwitchComplete and
     * onForegroundProfileSwitch sites.
     */
    private static MethodType intSiteType() {
        Class<?>[] types = new Class<?>[] {
            /* $robo$receiver */ SubscriptionInfoUpdater$1.class,
            /* arg0 */ int.class,
        };
        return MethodType.methodType(void.class, types);
    }

    private static MethodHandle onUserSwitchCompleteImplHandle() {
        Linkage $robo$store = Linkage.cells.get(6);
        if ($robo$store == null) {
            try {
                MethodHandle $robo$handle = MethodHandles.lookup().findSpecial(SubscriptionInfoUpdater$1.class, "$$robo$$com_android_internal_telephony_SubscriptionInfoUpdater_1$onUserSwitchComplete", intImplType(), SubscriptionInfoUpdater$1.class);
                $robo$store = Linkage.keep(6, $robo$handle, null);
            } catch (ReflectiveOperationException $robo$ex) {
                $robo$store = Linkage.keep(6, null, Linkage.failure($robo$ex));
            } catch (LinkageError $robo$vm) {
                $robo$store = Linkage.keep(6, null, $robo$vm);
            }
        }
        return (MethodHandle) $robo$store.get();
    }

    /**
     * Shared by both int-argument implementation handles.
     */
    private static MethodType intImplType() {
        Class<?>[] types = new Class<?>[] {
            /* arg0 */ int.class,
        };
        return MethodType.methodType(void.class, types);
    }

    /**
     * Uses cells 7 and 8. Its site type is the same as the one in cell 5, but each callback still
     * keeps its own cell and site.
     */
    private static void siteOnForegroundProfileSwitch(SubscriptionInfoUpdater$1 $robo$receiver, int newProfileId) {
        MethodHandle $robo$handle;
        Object $robo$ref;
        Linkage $robo$store = Linkage.cells.get(7);
        if ($robo$store == null) {
            try {
                $robo$handle = bootstrapHandle();
                $robo$ref = onForegroundProfileSwitchImplHandle();
                $robo$ref = Linkage.site($robo$handle, MethodHandles.lookup(), "onForegroundProfileSwitch", intSiteType(), $robo$ref, 0);
                $robo$store = Linkage.keep(7, $robo$ref, null);
            } catch (LinkageError $robo$error) {
                $robo$store = Linkage.keep(7, null, $robo$error);
            }
        }
        try {
            ((CallSite) $robo$store.get()).getTarget().invokeExact($robo$receiver, newProfileId);
        } catch (Throwable $robo$cause) {
            throw Linkage.pass($robo$cause);
        }
    }

    private static MethodHandle onForegroundProfileSwitchImplHandle() {
        Linkage $robo$store = Linkage.cells.get(8);
        if ($robo$store == null) {
            try {
                MethodHandle $robo$handle = MethodHandles.lookup().findSpecial(SubscriptionInfoUpdater$1.class, "$$robo$$com_android_internal_telephony_SubscriptionInfoUpdater_1$onForegroundProfileSwitch", intImplType(), SubscriptionInfoUpdater$1.class);
                $robo$store = Linkage.keep(8, $robo$handle, null);
            } catch (ReflectiveOperationException $robo$ex) {
                $robo$store = Linkage.keep(8, null, Linkage.failure($robo$ex));
            } catch (LinkageError $robo$vm) {
                $robo$store = Linkage.keep(8, null, $robo$vm);
            }
        }
        return (MethodHandle) $robo$store.get();
    }

    /**
     * Uses cell 9, with the bootstrapInit handle in cell 10. Unlike the member sites, it passes
     * the bootstrap only the lookup, name and type, with no implementation handle. The Object it
     * returns becomes __robo_data__.
     */
    private static Object siteInitializing(SubscriptionInfoUpdater$1 $robo$receiver) {
        MethodHandle $robo$handle;
        Object $robo$ref;
        Linkage $robo$store = Linkage.cells.get(9);
        if ($robo$store == null) {
            try {
                $robo$handle = initBootstrapHandle();
                $robo$ref = Linkage.site($robo$handle, MethodHandles.lookup(), "initializing", initSiteType());
                $robo$store = Linkage.keep(9, $robo$ref, null);
            } catch (LinkageError $robo$error) {
                $robo$store = Linkage.keep(9, null, $robo$error);
            }
        }
        try {
            $robo$ref = (Object) ((CallSite) $robo$store.get()).getTarget().invokeExact($robo$receiver);
            return $robo$ref;
        } catch (Throwable $robo$cause) {
            throw Linkage.pass($robo$cause);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage $robo$store = Linkage.cells.get(10);
        if ($robo$store == null) {
            try {
                MethodHandle $robo$handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
                $robo$store = Linkage.keep(10, $robo$handle, null);
            } catch (ReflectiveOperationException $robo$ex) {
                $robo$store = Linkage.keep(10, null, Linkage.failure($robo$ex));
            } catch (LinkageError $robo$vm) {
                $robo$store = Linkage.keep(10, null, $robo$vm);
            }
        }
        return (MethodHandle) $robo$store.get();
    }

    /**
     * Three leading parameters only, matching the three values siteInitializing passes.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] types = new Class<?>[] {
            /* caller */ MethodHandles.Lookup.class,
            /* name */ String.class,
            /* type */ MethodType.class,
        };
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType initSiteType() {
        Class<?>[] types = new Class<?>[] {
            /* $robo$receiver */ SubscriptionInfoUpdater$1.class,
        };
        return MethodType.methodType(Object.class, types);
    }

    /**
     * One cached linkage result: either a value (a handle or a call site) or the LinkageError
     * raised while building it, never both set by the code here. The cells hold sites at 0, 3, 5,
     * 7 and 9, and handles at 1, 2, 4, 6, 8 and 10.
     */
    private static final class Linkage {
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(11);

        private final Object value;

        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int ordinal, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            // If two threads both find a cell empty, both build a Linkage, but only the first
            // compareAndSet stores its own. Both then return what the cell holds: for example,
            // when thread A wins cell 3, thread B discards its own and gets A's site.
            cells.compareAndSet(ordinal, null, linkage);
            return cells.get(ordinal);
        }

        Object get() {
            // A cached error is thrown again on every access, so a link that failed once fails the
            // same way each time and is not retried.
            if (error != null) throw error;
            return value;
        }

        /**
         * parameters[2] is always the requested MethodType. A result that is not a CallSite, or
         * whose target type differs, is rejected. Errors pass through unchanged and other
         * throwables become BootstrapMethodError, a LinkageError that the site methods catch and
         * cache.
         */
        static Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                Object result = bootstrap.invokeWithArguments(parameters);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(parameters[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error boundary) {
                throw boundary;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object e = bootstrap.invokeWithArguments(parameters);
                return MethodHandles.identity((Class<?>) parameters[2]).invoke(e);
            } catch (Error boundary) {
                throw boundary;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Returns the cause as it is when that cause is already a LinkageError. Otherwise the
         * exception is mapped to the matching error: for example, a NoSuchMethodException from
         * findSpecial becomes a NoSuchMethodError whose cause is that exception. Any other
         * exception becomes an IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() != null ? ex.getCause() : ex);
            return error;
        }

        /**
         * The cast to T is erased, so the throw rethrows the original Throwable unwrapped and
         * without a checked-exception declaration. The method never returns; its RuntimeException
         * return type lets callers write "throw Linkage.pass(...)".
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Returns null until $$robo$init has run.
     */
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links and calls the initializing site only while the data is still null, so repeated calls,
     * as from both constructors, keep the first value.
     */
    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = siteInitializing(SubscriptionInfoUpdater$1.this);
        }
    }

    /**
     * Transient, so Java serialization skips the shadow data.
     */
    public transient Object __robo_data__;

    /**
     * Only initializes the shadow data; updater stays null and the constructor call site is not
     * invoked.
     */
    public SubscriptionInfoUpdater$1() {
        $$robo$init();
    }
}
