/*
 * Builds the task that adds an account for a given user: the constructor stores the manager,
 * account type, token type, required features, activity, options and user handle, and doWork later
 * calls the manager's service addAccountAsUser with them, the handle reduced to its integer
 * identifier. As in the account task without a user, construction, doWork and data setup each pass
 * through a static site method that links a call site once per class via the bootstrap on
 * Robolectric's InvokeDynamicSupport and then invokes its target. The seven static Linkage cells
 * hold those sites and handles for all instances; a failed link stores its error and rethrows it
 * on each later call.
 */
package android.accounts;

import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

public class AccountManager$12 extends android.accounts.AccountManager.AmsTask implements org.robolectric.internal.bytecode.ShadowedObject
{

    /**
     * Filled once by $$robo$init from the init call site and left out of Java serialization by
     * transient.
     */
    public transient java.lang.Object __robo_data__;
    android.accounts.AccountManager accountManager;
    java.lang.String accountType;
    java.lang.String authTokenType;
    /**
     * Stored by reference, so the caller's later edits to the array still reach addAccountAsUser.
     */
    java.lang.String[] requiredFeatures;
    android.app.Activity activity;
    android.os.Bundle optionsIn;
    /**
     * doWork calls getIdentifier on it, so a task that reaches doWork must have been built with a
     * non-null handle.
     */
    android.os.UserHandle userHandle;

    @Override
    public void doWork()
        throws android.os.RemoteException
    {
        // Runs through the call site in cell 3 rather than the private body, so the target the
        // bootstrap chose decides what happens.
        AccountManager$12.doWorkSite(this);
    }

    /**
     * Hook target for the constructor site; empty, since all ten values are already in fields when
     * the site calls it.
     */
    private void $$robo$$android_accounts_AccountManager_12$__constructor__(android.accounts.AccountManager manager, android.app.Activity taskActivity, android.os.Handler handler, android.accounts.AccountManagerCallback callback, java.lang.String accountType, java.lang.String authTokenType, java.lang.String[] requiredFeatures, android.app.Activity activity, android.os.Bundle optionsIn, android.os.UserHandle userHandle)
    {
    }

    /**
     * Reached through the findSpecial handle in cell 4; it depends on the fields set by the
     * ten-argument constructor.
     */
    private final void $$robo$$android_accounts_AccountManager_12$doWork()
        throws android.os.RemoteException
    {
        // The boolean is true only when an activity was stored; the user goes over as the int from
        // getIdentifier, not as the handle.
        this.accountManager.mService.addAccountAsUser(mResponse, this.accountType, this.authTokenType, this.requiredFeatures, this.activity != null, this.optionsIn, this.userHandle.getIdentifier());
    }

    private void __constructor__(android.accounts.AccountManager manager, android.app.Activity taskActivity, android.os.Handler handler, android.accounts.AccountManagerCallback callback, java.lang.String accountType, java.lang.String authTokenType, java.lang.String[] requiredFeatures, android.app.Activity activity, android.os.Bundle optionsIn, android.os.UserHandle userHandle)
    {
        $$robo$$android_accounts_AccountManager_12$__constructor__(manager, taskActivity, handler, callback, accountType, authTokenType, requiredFeatures, activity, optionsIn, userHandle);
    }

    AccountManager$12(android.accounts.AccountManager manager, android.app.Activity taskActivity, android.os.Handler handler, android.accounts.AccountManagerCallback callback, java.lang.String accountType, java.lang.String authTokenType, java.lang.String[] requiredFeatures, android.app.Activity activity, android.os.Bundle optionsIn, android.os.UserHandle userHandle)
    {
        // The qualified superclass call must come first and gives the inner AmsTask manager as its
        // enclosing instance.
        manager.super(taskActivity, handler, callback);
        // As with the task above, every field, userHandle included, is set right after it.
        this.accountManager = manager;
        this.accountType = accountType;
        this.authTokenType = authTokenType;
        this.requiredFeatures = requiredFeatures;
        this.activity = activity;
        this.optionsIn = optionsIn;
        this.userHandle = userHandle;
        // Data is set up before the constructor site, so the hook it invokes already sees
        // __robo_data__ as well as the fields.
        $$robo$init();
        // Eleven values, self first, in exactly constructorType's order, as invokeExact demands.
        AccountManager$12.constructorSite(this, manager, taskActivity, handler, callback, accountType, authTokenType, requiredFeatures, activity, optionsIn, userHandle);
    }

    public AccountManager$12() {
        // The inner superclass needs an outer instance: a bare one, with no context or service.
        new AccountManager().super(null, null, null);
        // Only the data is initialized; the fields, userHandle included, stay null.
        $$robo$init();
    }

    protected void $$robo$init() {
        // Skips the site once data exists; a null result from initSite leaves the next call free
        // to try again.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    private static void constructorSite(final android.accounts.AccountManager$12 self, final android.accounts.AccountManager manager, final android.app.Activity taskActivity, final android.os.Handler handler, final android.accounts.AccountManagerCallback callback, final java.lang.String accountType, final java.lang.String authTokenType, final java.lang.String[] requiredFeatures, final android.app.Activity activity, final android.os.Bundle optionsIn, final android.os.UserHandle userHandle) {
        // Concurrent first calls may each link, but keep stores one result and both threads
        // continue with it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The five values fill bootstrapType in order, and site compares the made target
                // with constructorType at arguments[2].
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (final LinkageError error) {
                // Caching the error makes each later construction fail the same way without
                // another link attempt.
                linked = Linkage.keep(0, null, error);
            }
        }
        // Throwables from the target, checked ones too, are rethrown by pass exactly as thrown.
        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self, manager, taskActivity, handler, callback, accountType, authTokenType, requiredFeatures, activity, optionsIn, userHandle);
        } catch (final java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 is shared by the constructor and doWork sites, so the bootstrap lookup happens at
        // most once per stored result.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (final java.lang.ReflectiveOperationException exception) {
                // Reflective failures become LinkageErrors here, keeping get's thrown type an
                // Error.
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (final LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // The usual lookup, name and type, then a MethodHandle and an int that take the target
        // handle and the trailing 0.
        final java.lang.Class[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType constructorType() {
        final java.lang.Class[] parameters = { android.accounts.AccountManager$12.class, android.accounts.AccountManager.class, android.app.Activity.class, android.os.Handler.class, android.accounts.AccountManagerCallback.class, java.lang.String.class, java.lang.String.class, java.lang.String[].class, android.app.Activity.class, android.os.Bundle.class, android.os.UserHandle.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Binding the private hook with findSpecial adds the receiver, turning the ten
                // parameters of constructorImplType into the eleven of constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.accounts.AccountManager$12.class, "$$robo$$android_accounts_AccountManager_12$__constructor__", constructorImplType(), android.accounts.AccountManager$12.class), null);
            } catch (final java.lang.ReflectiveOperationException exception) {
                linked = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (final LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType constructorImplType() {
        final java.lang.Class[] parameters = { android.accounts.AccountManager.class, android.app.Activity.class, android.os.Handler.class, android.accounts.AccountManagerCallback.class, java.lang.String.class, java.lang.String.class, java.lang.String[].class, android.app.Activity.class, android.os.Bundle.class, android.os.UserHandle.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static void doWorkSite(final android.accounts.AccountManager$12 self) {
        // Linked lazily, on the first doWork call.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "doWork", doWorkType(), doWorkHandle(), 0), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self);
        } catch (final java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType doWorkType() {
        // Only the receiver, giving the (AccountManager$12)void type that site checks.
        final java.lang.Class[] parameters = { android.accounts.AccountManager$12.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static java.lang.invoke.MethodHandle doWorkHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // findSpecial prepends the receiver to the empty voidNoArgType, yielding
                // doWorkType exactly.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.accounts.AccountManager$12.class, "$$robo$$android_accounts_AccountManager_12$doWork", voidNoArgType(), android.accounts.AccountManager$12.class), null);
            } catch (final java.lang.ReflectiveOperationException exception) {
                linked = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (final LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType voidNoArgType() {
        final java.lang.Class[] parameters = {  };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static java.lang.Object initSite(final android.accounts.AccountManager$12 self) {
        // Cell 5 is linked with bootstrapInit and just lookup, name and type; no target handle is
        // passed.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self);
        } catch (final java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        // Holds the bootstrapInit handle, looked up with the three-parameter initBootstrapType.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (final java.lang.ReflectiveOperationException exception) {
                linked = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (final LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        final java.lang.Class[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType initType() {
        final java.lang.Class[] parameters = { android.accounts.AccountManager$12.class};
        // The init target takes the instance and returns the Object kept in __robo_data__.
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell per link; a failed link keeps its error.
    private static final class Linkage {

        /**
         * Seven static slots shared by every instance: constructor site, bootstrap handle,
         * constructor hook handle, doWork site, doWork body handle, init site, init bootstrap
         * handle, indexes 0 to 6.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<android.accounts.AccountManager$12.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(7);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        static android.accounts.AccountManager$12.Linkage keep(final int i, final java.lang.Object value, final java.lang.LinkageError error) {
            // Only an empty slot is written, so the first stored Linkage stays; reading the slot
            // back returns that one even to a thread whose own result was dropped.
            cells.compareAndSet(i, null, new android.accounts.AccountManager$12.Linkage(value, error));
            return cells.get(i);
        }

        Linkage(final java.lang.Object value, final java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        java.lang.Object get() {
            // Failure keeps value null; each call throws the stored error again.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static java.lang.Object site(final java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... arguments) {
            try {
                // The varargs array is spread, so the bootstrap gets lookup, name, type and any
                // extras as its own parameters.
                final java.lang.Object made = bootstrap.invokeWithArguments(arguments);
                if (! (made instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                // arguments[2] is the expected call type in each site call shown; a mismatching
                // target is refused before any invokeExact.
                if (! ((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (final java.lang.Error error) {
                throw error;
            } catch (final java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        static java.lang.Object constant(final java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
                    return java.lang.invoke.MethodHandles.identity((java.lang.Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new java.lang.BootstrapMethodError();
            } catch (final java.lang.Error error) {
                throw error;
            } catch (final java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        static java.lang.LinkageError failure(final java.lang.ReflectiveOperationException exception) {
            // An already wrapped LinkageError is handed back directly.
            if (exception.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) exception.getCause();
            }
            // IncompatibleClassChangeError is the fallback; an IllegalAccessException with message
            // m, for example, becomes IllegalAccessError(m).
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(exception.getMessage());
            }
            // Uses the exception's own cause if present, otherwise the exception, so the
            // reflective failure is kept as the cause.
            error.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return error;
        }

        /**
         * The cast to T is unchecked after erasure, letting any Throwable escape as is; callers
         * write throw pass(...) only to satisfy flow checks.
         */
        @java.lang.SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(final java.lang.Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
