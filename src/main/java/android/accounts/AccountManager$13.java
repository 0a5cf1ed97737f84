/*
 * Wraps an account-copy request as a Future2Task with a Boolean result: doWork asks the manager's
 * service to copy an account from the owner user to a target user, and bundleToResult turns the
 * reply bundle into that Boolean. The constructor, doWork, bundleToResult and $$robo$init do not
 * run their bodies directly. Each calls a static invoke helper that links a CallSite once through
 * InvokeDynamicSupport and then calls its target with invokeExact. Linked sites, handles and
 * linking failures are kept in the shared static Linkage.cells array, one slot each, so only the
 * first call per slot does the lookup. The real bodies sit in the private $$robo$$-prefixed
 * methods, which are handed to the bootstrap as findSpecial handles.
 */
package android.accounts;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.UserHandle;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AccountManager$13 extends AccountManager.Future2Task<Boolean> implements ShadowedObject {
    /**
     * Per-instance value returned by invokeInitializing and exposed by $$robo$getData. $$robo$init
     * writes it only while it is null, so it is set at most once. It is transient, so Java
     * serialization leaves it out.
     */
    public transient Object __robo_data__;
    /**
     * The account, target user and owning manager are read later by doWork, and the constructor
     * stores them before any dispatch.
     */
    Account account;
    UserHandle user;
    AccountManager accountManager;

    private void $$robo$$android_accounts_AccountManager_13$__constructor__(AccountManager manager, Handler handler, AccountManagerCallback accountManagerCallback, Account account, UserHandle userHandle) {
    }

    private final void $$robo$$android_accounts_AccountManager_13$doWork() throws RemoteException {
        // Copies from UserHandle.USER_OWNER to the target user's identifier, with the superclass's
        // mResponse as the channel for the reply. A null user throws NullPointerException here
        // rather than at construction.
        this.accountManager.mService.copyAccountToUser(this.mResponse, this.account, UserHandle.USER_OWNER, this.user.getIdentifier());
    }

    private final Boolean $$robo$$android_accounts_AccountManager_13$bundleToResult(Bundle bundle) throws AuthenticatorException {
        // Only KEY_BOOLEAN_RESULT counts. A bundle lacking it, even one with other keys, becomes
        // an AuthenticatorException rather than a default false. For example, a bundle holding
        // KEY_BOOLEAN_RESULT=true yields Boolean.TRUE, and a null bundle fails at containsKey.
        if (bundle.containsKey(AccountManager.KEY_BOOLEAN_RESULT)) {
            return Boolean.valueOf(bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        }
        throw new AuthenticatorException("no result in response");
    }

    private void __constructor__(AccountManager manager, Handler handler, AccountManagerCallback accountManagerCallback, Account account, UserHandle userHandle) {
        $$robo$$android_accounts_AccountManager_13$__constructor__(manager, handler, accountManagerCallback, account, userHandle);
    }

    /**
     * The fields are assigned right after manager.super, so doWork already sees them by the time
     * $$robo$init and the dispatched constructor run.
     */
    AccountManager$13(AccountManager manager, Handler handler, AccountManagerCallback accountManagerCallback, Account account, UserHandle userHandle) {
        // Binds this inner-class instance to manager as its outer instance and passes handler and
        // callback up to Future2Task.
        manager.super(handler, accountManagerCallback);
        this.accountManager = manager;
        this.account = account;
        this.user = userHandle;
        // Runs before invokeConstructor, so __robo_data__ is already filled when the constructor
        // call site dispatches.
        $$robo$init();
        invokeConstructor(this, manager, handler, accountManagerCallback, account, userHandle);
    }

    @Override
    public void doWork() throws RemoteException {
        // Goes through the call site in slot 3 rather than calling the private body. A
        // RemoteException thrown by the body comes back out unchanged through Linkage.pass.
        invokeDoWork(this);
    }

    @Override
    public Boolean bundleToResult(Bundle bundle) throws AuthenticatorException {
        // Dispatches through the call site in slot 5, so an AuthenticatorException from the body
        // reaches the caller as is.
        return invokeBundleToResult(this, bundle);
    }

    /**
     * Leaves account, user and accountManager null, so such an instance carries nothing for doWork
     * to copy.
     */
    public AccountManager$13() {
        // The inner superclass needs an outer instance: a bare one, with no context or service.
        new AccountManager().super(null, null);
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes repeated calls harmless: a later call keeps the first value rather
        // than replacing it.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use, links the constructor site in slot 0. It first resolves the bootstrap (slot 1)
     * and the body handle (slot 2), then has Linkage.site check that the CallSite's target type
     * equals constructorType. A LinkageError is stored in slot 0, so later calls rethrow that same
     * error without retrying.
     */
    private static void invokeConstructor(AccountManager$13 self, AccountManager accountManager, Handler handler, AccountManagerCallback accountManagerCallback, Account account, UserHandle userHandle) {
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
        // invokeExact demands the exact static types, which here match constructorType: a void
        // return, then the receiver followed by the five arguments.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, accountManager, handler, accountManagerCallback, account, userHandle);
        } catch (Throwable thrown) {
            // Whatever the target throws, checked or not, is rethrown unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into slot 1, shared by the constructor, doWork
     * and bundleToResult sites. A missing or inaccessible method is converted by failure into the
     * matching LinkageError and cached.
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
        // The parameters are a Lookup, a name, a MethodType, an implementation handle and an int,
        // and each site passes 0 for that int.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
    }

    private static MethodType constructorType() {
        // The receiver is the first parameter because the site is called like a static method.
        // findSpecial adds the same receiver in front of constructorImplType, so both types line
        // up.
        return MethodType.methodType(Void.TYPE, AccountManager$13.class, AccountManager.class, Handler.class, AccountManagerCallback.class, Account.class, UserHandle.class);
    }

    private static MethodHandle constructorImplHandle() {
        Linkage linkage;
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Using AccountManager$13 as the special caller binds the handle to this class's
                // own private body, with no virtual lookup of overrides.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(AccountManager$13.class, "$$robo$$android_accounts_AccountManager_13$__constructor__", constructorImplType(), AccountManager$13.class), null);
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
        return MethodType.methodType(Void.TYPE, AccountManager.class, Handler.class, AccountManagerCallback.class, Account.class, UserHandle.class);
    }

    private static void invokeDoWork(AccountManager$13 self) {
        Linkage linkage;
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Same linking as the constructor, but in slot 3 with the doWork name and type.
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
        return MethodType.methodType(Void.TYPE, AccountManager$13.class);
    }

    private static MethodHandle doWorkImplHandle() {
        Linkage linkage;
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Slot 4 holds the handle to the private doWork body.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(AccountManager$13.class, "$$robo$$android_accounts_AccountManager_13$doWork", doWorkImplType(), AccountManager$13.class), null);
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
        // This type has no parameters, and findSpecial prepends the receiver, giving
        // (AccountManager$13)void, which equals doWorkType.
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    private static Boolean invokeBundleToResult(AccountManager$13 self, Bundle bundle) {
        Linkage linkage;
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // Slot 5 holds the bundleToResult site. Its bootstrap receives the body handle
                // from slot 6.
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "bundleToResult", bundleToResultType(), bundleToResultImplHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        } else {
            linkage = linked;
        }
        try {
            // The Boolean cast is what makes invokeExact's expected return type match
            // bundleToResultType. Without it the call would fail with WrongMethodTypeException.
            return (Boolean) ((CallSite) linkage.get()).getTarget().invokeExact(self, bundle);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType bundleToResultType() {
        return MethodType.methodType(Boolean.class, AccountManager$13.class, Bundle.class);
    }

    private static MethodHandle bundleToResultImplHandle() {
        Linkage linkage;
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(AccountManager$13.class, "$$robo$$android_accounts_AccountManager_13$bundleToResult", bundleToResultImplType(), AccountManager$13.class), null);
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

    private static MethodType bundleToResultImplType() {
        // With the receiver added by findSpecial, this becomes (AccountManager$13, Bundle)Boolean.
        return MethodType.methodType(Boolean.class, Bundle.class);
    }

    private static Object invokeInitializing(AccountManager$13 self) {
        Linkage linkage;
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // Links through bootstrapInit (slot 8) with only a lookup, a name and a type, and
                // no implementation handle. The site's result becomes __robo_data__.
                linkage = Linkage.keep(7, Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        } else {
            linkage = linked;
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initializingBootstrapHandle() {
        Linkage linkage;
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                // Resolves InvokeDynamicSupport.bootstrapInit once into slot 8.
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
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
        return MethodType.methodType(Object.class, AccountManager$13.class);
    }

    // Lazily resolved call sites and method handles, cached once per slot.
    private static final class Linkage {
        /**
         * The nine slots are: 0 constructor site, 1 bootstrap, 2 constructor body, 3 doWork site,
         * 4 doWork body, 5 bundleToResult site, 6 its body, 7 init site, 8 init bootstrap. Every
         * index used above must match this layout.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        static Linkage keep(int index, Object value, LinkageError error) {
            // Only the first Linkage stored in a slot survives, and a thread that loses the race
            // gets the winner's. For example, two threads linking slot 3 at once may both build a
            // CallSite, but both return the one stored first.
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
            // A failed link throws this same cached error object on every call.
            throw this.error;
        }

        /**
         * args[2] is the caller's MethodType, after the lookup and the name. A result that is not
         * a CallSite, or whose target type differs from that MethodType, is wrapped in
         * BootstrapMethodError, while any Error passes through untouched.
         */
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
            // A LinkageError wrapped inside the reflective exception is returned unchanged.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // Mapping: IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
            // becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and
            // anything else becomes IncompatibleClassChangeError. The message is kept in each
            // case.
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
            // The cause is the wrapped exception if there is one, otherwise the reflective
            // exception itself. For example, a bare NoSuchMethodException "x" becomes a
            // NoSuchMethodError "x" caused by it.
            if (cause.getCause() != null) {
                root = cause.getCause();
            }
            error.initCause(root);
            return error;
        }

        // Rethrows any throwable without declaring it as checked.
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            // The cast to T is erased, so no check happens at run time. The RuntimeException
            // return type only lets callers write throw.
            throw (T) cause;
        }
    }
}
