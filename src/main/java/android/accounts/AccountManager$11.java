/*
 * Builds the task that adds an account: the constructor stores the manager, account type, token
 * type, required features, activity and options, and doWork later hands them to the manager's
 * service addAccount call together with the inherited mResponse. Construction, doWork and
 * per-instance data setup each go through a static site method that links, once for the whole
 * class, a call site through the bootstrap on Robolectric's InvokeDynamicSupport and then invokes
 * that site's target. Linked sites and handles live in the seven static Linkage cells shared by
 * all instances, and a link that fails keeps its error and rethrows it on each later call.
 */
package android.accounts;

import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

public class AccountManager$11 extends android.accounts.AccountManager.AmsTask implements org.robolectric.internal.bytecode.ShadowedObject
{

    /**
     * Per-instance data produced by the init call site; $$robo$init assigns it only while it is
     * null, and transient keeps it out of Java serialization.
     */
    public transient java.lang.Object __robo_data__;
    android.accounts.AccountManager accountManager;
    java.lang.String accountType;
    java.lang.String authTokenType;
    /**
     * The array reference is stored, not copied, so changes the caller makes before doWork runs
     * reach the service call.
     */
    java.lang.String[] requiredFeatures;
    /**
     * Only tested for null in doWork; the activity object itself is never passed on.
     */
    android.app.Activity activity;
    android.os.Bundle optionsIn;

    @Override
    public void doWork()
        throws android.os.RemoteException
    {
        // doWork does not run its body directly: it goes through the call site in cell 3, whose
        // target is whatever the bootstrap picked, so the behavior may differ from the private
        // body below.
        AccountManager$11.doWorkSite(this);
    }

    /**
     * Target handed to the bootstrap for the constructor site; it does nothing, since the
     * constructor has already assigned every field before that site is invoked.
     */
    private void $$robo$$android_accounts_AccountManager_11$__constructor__(android.accounts.AccountManager manager, android.app.Activity taskActivity, android.os.Handler handler, android.accounts.AccountManagerCallback callback, java.lang.String accountType, java.lang.String authTokenType, java.lang.String[] requiredFeatures, android.app.Activity activity, android.os.Bundle optionsIn)
    {
    }

    /**
     * Body bound through findSpecial in cell 4; it reads the fields set by the nine-argument
     * constructor, so it needs an instance built that way.
     */
    private final void $$robo$$android_accounts_AccountManager_11$doWork()
        throws android.os.RemoteException
    {
        // activity != null turns the stored activity into a flag: true when one was given, false
        // for null.
        this.accountManager.mService.addAccount(mResponse, this.accountType, this.authTokenType, this.requiredFeatures, this.activity != null, this.optionsIn);
    }

    private void __constructor__(android.accounts.AccountManager manager, android.app.Activity taskActivity, android.os.Handler handler, android.accounts.AccountManagerCallback callback, java.lang.String accountType, java.lang.String authTokenType, java.lang.String[] requiredFeatures, android.app.Activity activity, android.os.Bundle optionsIn)
    {
        $$robo$$android_accounts_AccountManager_11$__constructor__(manager, taskActivity, handler, callback, accountType, authTokenType, requiredFeatures, activity, optionsIn);
    }

    AccountManager$11(android.accounts.AccountManager manager, android.app.Activity taskActivity, android.os.Handler handler, android.accounts.AccountManagerCallback callback, java.lang.String accountType, java.lang.String authTokenType, java.lang.String[] requiredFeatures, android.app.Activity activity, android.os.Bundle optionsIn)
    {
        // Java requires the superclass call first; the qualified form makes manager the enclosing
        // instance that the inner AmsTask needs.
        manager.super(taskActivity, handler, callback);
        this.accountManager = manager;
        this.accountType = accountType;
        this.authTokenType = authTokenType;
        this.requiredFeatures = requiredFeatures;
        this.activity = activity;
        this.optionsIn = optionsIn;
        // Runs after the fields are set and before the constructor site, so whatever that site
        // invokes finds both the fields and __robo_data__ in place.
        $$robo$init();
        // Passes self plus the nine arguments, ten values in constructorType's order, because
        // invokeExact accepts nothing else.
        AccountManager$11.constructorSite(this, manager, taskActivity, handler, callback, accountType, authTokenType, requiredFeatures, activity, optionsIn);
    }

    public AccountManager$11() {
        // The inner superclass needs an outer instance: a bare one, with no context or service.
        new AccountManager().super(null, null, null);
        // Only the data is set up here; every task field keeps its default null.
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes repeat calls no-ops once data exists; if initSite returns null, the
        // next call asks again.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    private static void constructorSite(final android.accounts.AccountManager$11 self, final android.accounts.AccountManager manager, final android.app.Activity taskActivity, final android.os.Handler handler, final android.accounts.AccountManagerCallback callback, final java.lang.String accountType, final java.lang.String authTokenType, final java.lang.String[] requiredFeatures, final android.app.Activity activity, final android.os.Bundle optionsIn) {
        // Two threads may both find cell 0 empty and both link; keep stores only the first result
        // and each of them gets that one back.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The order lookup, name, type, handle, 0 fills bootstrapType's five parameters,
                // and site then checks that the target's type equals constructorType, which sits
                // at arguments[2].
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (final LinkageError error) {
                // The error is cached, so every later construction rethrows it instead of linking
                // again.
                linked = Linkage.keep(0, null, error);
            }
        }
        // Any Throwable from the target, checked or not, leaves through pass without wrapping.
        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self, manager, taskActivity, handler, callback, accountType, authTokenType, requiredFeatures, activity, optionsIn);
        } catch (final java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle; the constructor site and the doWork site both reuse
        // it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (final java.lang.ReflectiveOperationException exception) {
                // A reflective failure such as a missing method becomes the matching LinkageError
                // before caching, so get only ever throws an Error.
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (final LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Lookup, name and call type lead as in any bootstrap method; the MethodHandle and int
        // slots take the target handle and the trailing 0 passed by the site methods.
        final java.lang.Class[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType constructorType() {
        final java.lang.Class[] parameters = { android.accounts.AccountManager$11.class, android.accounts.AccountManager.class, android.app.Activity.class, android.os.Handler.class, android.accounts.AccountManagerCallback.class, java.lang.String.class, java.lang.String.class, java.lang.String[].class, android.app.Activity.class, android.os.Bundle.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds the private hook without virtual
                // dispatch and prepends the receiver, so the nine parameters of
                // constructorImplType become the ten of constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.accounts.AccountManager$11.class, "$$robo$$android_accounts_AccountManager_11$__constructor__", constructorImplType(), android.accounts.AccountManager$11.class), null);
            } catch (final java.lang.ReflectiveOperationException exception) {
                linked = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (final LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType constructorImplType() {
        final java.lang.Class[] parameters = { android.accounts.AccountManager.class, android.app.Activity.class, android.os.Handler.class, android.accounts.AccountManagerCallback.class, java.lang.String.class, java.lang.String.class, java.lang.String[].class, android.app.Activity.class, android.os.Bundle.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static void doWorkSite(final android.accounts.AccountManager$11 self) {
        // Cell 3 is filled on the first doWork call, not at construction.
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
        // The receiver is the only parameter, so the site target must be (AccountManager$11)void.
        final java.lang.Class[] parameters = { android.accounts.AccountManager$11.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static java.lang.invoke.MethodHandle doWorkHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // voidNoArgType plus the receiver that findSpecial prepends gives exactly
                // doWorkType, the type site checks for.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.accounts.AccountManager$11.class, "$$robo$$android_accounts_AccountManager_11$doWork", voidNoArgType(), android.accounts.AccountManager$11.class), null);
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

    private static java.lang.Object initSite(final android.accounts.AccountManager$11 self) {
        // The init site uses the separate bootstrapInit handle and receives only lookup, name and
        // type, with no target handle.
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
        // Cell 6 caches bootstrapInit, whose three-parameter type comes from initBootstrapType.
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
        final java.lang.Class[] parameters = { android.accounts.AccountManager$11.class};
        // Takes the instance and returns Object, the value stored into __robo_data__.
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell per link; a failed link keeps its error.
    private static final class Linkage {

        /**
         * Slots 0 to 6 hold, in order, the constructor site, bootstrap handle, constructor hook
         * handle, doWork site, doWork body handle, init site and init bootstrap handle; being
         * static, they serve every instance.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<android.accounts.AccountManager$11.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(7);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        static android.accounts.AccountManager$11.Linkage keep(final int i, final java.lang.Object value, final java.lang.LinkageError error) {
            // compareAndSet writes only into an empty slot, so the first Linkage stored wins;
            // returning cells.get(i) gives every caller that winner, success or error alike.
            cells.compareAndSet(i, null, new android.accounts.AccountManager$11.Linkage(value, error));
            return cells.get(i);
        }

        Linkage(final java.lang.Object value, final java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        java.lang.Object get() {
            // A failed link holds a null value and its error; each call rethrows that same error
            // instance.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static java.lang.Object site(final java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... arguments) {
            try {
                // invokeWithArguments spreads the array, so the bootstrap receives lookup, name,
                // type and any extra values as separate parameters.
                final java.lang.Object made = bootstrap.invokeWithArguments(arguments);
                if (! (made instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                // In every site call shown, arguments[2] is the expected MethodType; a target of
                // another type is refused here rather than at invokeExact.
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
            // When the reflective exception already wraps a LinkageError, that error is returned
            // as it is.
            if (exception.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) exception.getCause();
            }
            // Starts from IncompatibleClassChangeError and narrows by type: a
            // NoSuchMethodException with message m becomes NoSuchMethodError(m), while an
            // exception of another type keeps the broader error.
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
            // The cause is the wrapped cause when there is one, else the exception itself, so the
            // reflective failure stays in the error's cause chain.
            error.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return error;
        }

        /**
         * Erasure makes the cast to T unchecked at runtime, so any Throwable leaves as is, checked
         * ones included; the RuntimeException return type only lets callers write throw pass(...).
         */
        @java.lang.SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(final java.lang.Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
