/*
 * Wraps a confirm-credentials request as an AmsTask: doWork asks the manager's service to confirm
 * an account's credentials for one user, passing an options bundle and a flag for whether a launch
 * activity was given. The constructor, doWork and $$robo$init reach their bodies through static
 * helpers. Each helper links a CallSite once via InvokeDynamicSupport and calls it with
 * invokeExact. The sites, handles and any linking errors are cached in the seven-slot static
 * Linkage.cells array shared by all instances. Unlike a Future2Task, this class overrides no
 * result conversion.
 */
package android.accounts;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AccountManager$14 extends AccountManager.AmsTask implements ShadowedObject {
    /**
     * Filled once by $$robo$init from the init call site and returned by $$robo$getData. It is
     * transient, so serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Read by doWork. The constructor stores these fields before the init and constructor dispatch
     * run.
     */
    Account account;
    Bundle options;
    AccountManager accountManager;
    Activity launchActivity;
    int userId;

    private void $$robo$$android_accounts_AccountManager_14$__constructor__(AccountManager manager, Activity activity, Handler handler, AccountManagerCallback accountManagerCallback, Account account, Bundle bundle, Activity launchActivity, int userId) {
    }

    private final void $$robo$$android_accounts_AccountManager_14$doWork() throws RemoteException {
        // Only the presence of launchActivity reaches the service, as a boolean. The separate
        // activity argument goes to AmsTask instead.
        this.accountManager.mService.confirmCredentialsAsUser(this.mResponse, this.account, this.options, this.launchActivity != null, this.userId);
    }

    private void __constructor__(AccountManager manager, Activity activity, Handler handler, AccountManagerCallback accountManagerCallback, Account account, Bundle bundle, Activity launchActivity, int userId) {
        $$robo$$android_accounts_AccountManager_14$__constructor__(manager, activity, handler, accountManagerCallback, account, bundle, launchActivity, userId);
    }

    /**
     * Fields are set right after manager.super, so they are ready before init and the dispatched
     * constructor run.
     */
    AccountManager$14(AccountManager manager, Activity activity, Handler handler, AccountManagerCallback accountManagerCallback, Account account, Bundle bundle, Activity launchActivity, int userId) {
        // Passes the first activity, the handler and the callback to AmsTask, with manager as the
        // outer instance. launchActivity is kept here only for the flag.
        manager.super(activity, handler, accountManagerCallback);
        this.accountManager = manager;
        this.account = account;
        this.options = bundle;
        this.launchActivity = launchActivity;
        this.userId = userId;
        // Must come before invokeConstructor, so the instance data exists when the constructor
        // site dispatches.
        $$robo$init();
        invokeConstructor(this, manager, activity, handler, accountManagerCallback, account, bundle, launchActivity, userId);
    }

    @Override // android.accounts.AccountManager.AmsTask
    public void doWork() throws RemoteException {
        // Dispatches through slot 3, and a RemoteException from the body is rethrown unchanged.
        invokeDoWork(this);
    }

    /**
     * Leaves the reference fields null and userId at 0.
     */
    public AccountManager$14() {
        // The inner superclass needs an outer instance: a bare one, with no context or service.
        new AccountManager().super(null, null, null);
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Writes only while the field is null, so a second call keeps the first result.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On the first call, links slot 0 from the bootstrap in slot 1 and the body handle in slot 2.
     * A LinkageError is cached in slot 0 and rethrown on every later call.
     */
    private static void invokeConstructor(AccountManager$14 self, AccountManager accountManager, Activity activity, Handler handler, AccountManagerCallback accountManagerCallback, Account account, Bundle bundle, Activity launchActivity, int userId) {
        Linkage linkage;
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        } else {
            linkage = linked;
        }
        // The argument list must match constructorType exactly, including the primitive int for
        // userId.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, accountManager, activity, handler, accountManagerCallback, account, bundle, launchActivity, userId);
        } catch (Throwable thrown) {
            // Checked exceptions from the target pass through without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap into slot 1, shared by the constructor and doWork
     * sites. Reflective failures are cached as LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
    }

    private static MethodType constructorType() {
        // userId is Integer.TYPE, not Integer.class. invokeExact would reject a boxed type at this
        // position.
        return MethodType.methodType(Void.TYPE, AccountManager$14.class, AccountManager.class, Activity.class, Handler.class, AccountManagerCallback.class, Account.class, Bundle.class, Activity.class, Integer.TYPE);
    }

    private static MethodHandle constructorImplHandle() {
        Linkage linkage;
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // The special caller AccountManager$14 pins the handle to this class's private
                // body, and findSpecial prepends the receiver so the type equals constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(AccountManager$14.class, "$$robo$$android_accounts_AccountManager_14$__constructor__", constructorImplType(), AccountManager$14.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        } else {
            linkage = linked;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, AccountManager.class, Activity.class, Handler.class, AccountManagerCallback.class, Account.class, Bundle.class, Activity.class, Integer.TYPE);
    }

    private static void invokeDoWork(AccountManager$14 self) {
        Linkage linkage;
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Slot 3 holds the doWork site, built from the body handle in slot 4.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "doWork", doWorkType(), doWorkImplHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        } else {
            linkage = linked;
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType doWorkType() {
        return MethodType.methodType(Void.TYPE, AccountManager$14.class);
    }

    private static MethodHandle doWorkImplHandle() {
        Linkage linkage;
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(AccountManager$14.class, "$$robo$$android_accounts_AccountManager_14$doWork", doWorkImplType(), AccountManager$14.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        } else {
            linkage = linked;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType doWorkImplType() {
        // The empty parameter list plus the receiver added by findSpecial gives
        // (AccountManager$14)void.
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    private static Object invokeInitializing(AccountManager$14 self) {
        Linkage linkage;
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // Links the init site in slot 5 through bootstrapInit, passing only a lookup, a
                // name and a type.
                linkage = Linkage.keep(5, Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        } else {
            linkage = linked;
        }
        try {
            // The cast to Object matches initializingType's return, as invokeExact requires.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initializingBootstrapHandle() {
        Linkage linkage;
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                // Slot 6 caches the bootstrapInit handle.
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        } else {
            linkage = linked;
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initializingBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, AccountManager$14.class);
    }

    // Lazily resolved call sites and method handles, cached once per slot.
    private static final class Linkage {
        /**
         * The seven slots are: 0 constructor site, 1 bootstrap, 2 constructor body, 3 doWork site,
         * 4 doWork body, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored value. Racing callers all get that one,
            // even when the first was a cached error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (this.error == null) {
                return this.value;
            }
            // After a failed link, every caller sees the same error instance.
            throw this.error;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) value).getTarget().type().equals(args[2])) {
                    return value;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Class<?> type = (Class<?>) args[2];
                    return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            Throwable root = cause;
            // An existing LinkageError cause is reused as is. Otherwise the exception is mapped to
            // the matching error subclass, with IncompatibleClassChangeError as the default, and
            // its message is kept.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the reflective exception's own cause when present,
            // otherwise the exception itself.
            if (cause.getCause() != null) {
                root = cause.getCause();
            }
            error.initCause(root);
            return error;
        }

        // Rethrows any throwable without declaring it as checked.
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            // Generic erasure removes the cast, so any Throwable leaves here as thrown.
            throw (T) cause;
        }
    }
}
