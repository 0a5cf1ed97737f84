/*
 * Runs one asynchronous lookup of the accounts of a given type that have the given features, as a
 * Future2Task whose result is an Account array. doWork sends the request to the manager's service
 * through getAccountsByFeatures. bundleToResult turns the "accounts" array in the reply bundle
 * into Account objects. The constructor and both public overrides reach their private $$robo$$
 * bodies only through call sites built by InvokeDynamicSupport, so those bootstraps decide what
 * actually runs. Construction has a fixed order: set the fields, fetch per-instance data with
 * $$robo$init, then run the constructor call site; the nested Linkage class caches every handle
 * and call site in nine static cells.
 */
package android.accounts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AccountManager$3 extends AccountManager.Future2Task<Account[]> implements ShadowedObject {
    /**
     * Holds the per-instance object returned by the "initializing" call site. It stays null until
     * $$robo$init stores a non-null result, and being transient it is left out of default Java
     * serialization.
     */
    public transient Object __robo_data__;
    /**
     * These lookup inputs are copied from the constructor before any call site runs and are read
     * by the doWork body. The no-argument constructor leaves all three null.
     */
    String type;
    String[] features;
    AccountManager accountManager;

    /**
     * The body is empty. constructorHandle finds it by this exact name and by constructorBodyType,
     * so renaming it or changing a parameter type makes that lookup fail with a NoSuchMethodError,
     * which is then kept in cell 2.
     */
    private void $$robo$$android_accounts_AccountManager_3$__constructor__(AccountManager manager, Handler handler,
            AccountManagerCallback callback, String type, String[] features) {}

    /**
     * Passes the inherited mResponse, the type and the features to the service, together with the
     * op package name from the manager's context. A RemoteException from the service propagates to
     * the caller.
     */
    private final void $$robo$$android_accounts_AccountManager_3$doWork() throws RemoteException {
        accountManager.mService.getAccountsByFeatures(mResponse, type, features,
                accountManager.mContext.getOpPackageName());
    }

    /**
     * Requires the "accounts" key. For example, a bundle holding two Account parcelables gives an
     * array of length two, in the same order.
     */
    private final Account[] $$robo$$android_accounts_AccountManager_3$bundleToResult(Bundle bundle)
            throws AuthenticatorException {
        // A reply without the key becomes a checked AuthenticatorException rather than an empty
        // array.
        if (!bundle.containsKey("accounts")) {
            throw new AuthenticatorException("no result in response");
        }
        Parcelable[] parcelables = bundle.getParcelableArray("accounts");
        // Copies element by element, because a Parcelable[] cannot be cast to Account[] as a
        // whole. Any element that is not an Account throws ClassCastException.
        Account[] descs = new Account[parcelables.length];
        for (int i = 0; i < parcelables.length; i++) {
            descs[i] = (Account) parcelables[i];
        }
        return descs;
    }

    private void __constructor__(AccountManager manager, Handler handler, AccountManagerCallback callback,
            String type, String[] features) {
        $$robo$$android_accounts_AccountManager_3$__constructor__(manager, handler, callback, type, features);
    }

    AccountManager$3(AccountManager manager, Handler handler, AccountManagerCallback callback, String type,
            String[] features) {
        // The superclass is an inner class of AccountManager, so manager becomes its enclosing
        // instance, and handler and callback go to Future2Task.
        manager.super(handler, callback);
        // The fields are assigned before $$robo$init and linkConstructor, so anything those call
        // sites run already sees them.
        this.accountManager = manager;
        this.type = type;
        this.features = features;
        // The init data has to exist before the constructor call site runs, which is why this call
        // comes first.
        $$robo$init();
        linkConstructor(this, manager, handler, callback, type, features);
    }

    @Override
    public void doWork() throws RemoteException {
        // A RemoteException thrown by the body comes back out unchanged through Linkage.pass, even
        // though linkDoWork declares no checked exceptions.
        linkDoWork(this);
    }

    @Override
    public Account[] bundleToResult(Bundle bundle) throws AuthenticatorException {
        // An AuthenticatorException thrown by the body escapes here the same way, unchanged.
        return linkBundleToResult(this, bundle);
    }

    public AccountManager$3() {
        // The inner superclass needs an outer instance: a bare one, with no context or service.
        new AccountManager().super(null, null);
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes the link run at most once per instance, even though both
        // constructors call this method. A null result means it is tried again on the next call.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 on first use, then calls the constructor call site with the new instance and
     * the five constructor arguments.
     */
    private static void linkConstructor(AccountManager$3 instance, AccountManager manager, Handler handler,
            AccountManagerCallback callback, String type, String[] features) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives this class's lookup, the name "__constructor__",
                // constructorType, the handle to the constructor body and the int 0, and site
                // checks that the target has constructorType.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                        constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // The link error is stored, so every later construction rethrows the same error
                // instead of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument types and the void return to match constructorType
        // exactly; any mismatch throws WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, manager, handler, callback, type, features);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the shared bootstrap handle, which the constructor, doWork and bundleToResult
     * links all use.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // failure turns reflective exceptions into LinkageErrors, so a cell only ever
                // stores errors of that type.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver comes first because a findSpecial handle takes the instance as its leading
     * argument. site compares the call site target against this type.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {AccountManager$3.class, AccountManager.class, Handler.class,
                AccountManagerCallback.class, String.class, String[].class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as the special caller calls the private body directly, without
     * virtual dispatch. Its handle type is constructorBodyType with AccountManager$3 added in
     * front.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(AccountManager$3.class,
                        "$$robo$$android_accounts_AccountManager_3$__constructor__", constructorBodyType(),
                        AccountManager$3.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorBodyType() {
        Class<?>[] parameters = {AccountManager.class, Handler.class, AccountManagerCallback.class, String.class,
                String[].class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links cell 3 from the bootstrap and the doWork body handle in cell 4, then invokes the
     * target with the instance alone.
     */
    private static void linkDoWork(AccountManager$3 instance) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "doWork", doWorkType(),
                        doWorkBodyHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType doWorkType() {
        Class<?>[] parameters = {AccountManager$3.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle doWorkBodyHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(AccountManager$3.class, "$$robo$$android_accounts_AccountManager_3$doWork",
                        doWorkBodyType(), AccountManager$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The list is empty because the body's only input is the receiver, which findSpecial adds
     * itself.
     */
    private static MethodType doWorkBodyType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses cells 5 and 6. The cast to Account[] is part of the exact invocation type, so the
     * target must return exactly Account[].
     */
    private static Account[] linkBundleToResult(AccountManager$3 instance, Bundle bundle) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "bundleToResult",
                        bundleToResultType(), bundleToResultBodyHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Account[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, bundle);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType bundleToResultType() {
        Class<?>[] parameters = {AccountManager$3.class, Bundle.class};
        return MethodType.methodType(Account[].class, parameters);
    }

    private static MethodHandle bundleToResultBodyHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(AccountManager$3.class, "$$robo$$android_accounts_AccountManager_3$bundleToResult",
                        bundleToResultBodyType(), AccountManager$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bundleToResultBodyType() {
        Class<?>[] parameters = {Bundle.class};
        return MethodType.methodType(Account[].class, parameters);
    }

    /**
     * Links cell 7 through a different bootstrap, called with only a lookup, the name
     * "initializing" and initType, without a body handle or int. The returned object becomes
     * __robo_data__.
     */
    private static Object linkInit(AccountManager$3 instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                        initType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8 holds the init bootstrap, whose three-parameter shape is given by bootstrapInitType.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {AccountManager$3.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell per link; a failed link keeps its error.
    private static final class Linkage {
        /**
         * Cells 0 to 8 hold, in order: the constructor site, the bootstrap, the constructor body,
         * the doWork site and body, the bundleToResult site and body, the init site and the init
         * bootstrap. The array is static, so every instance of this class shares it.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, and the method returns whatever the cell then
         * holds. When two threads link at the same time, both use the winner's entry, including a
         * winning error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the kept error on every call, so a failed link never gets retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the given arguments and accepts only a CallSite whose target
         * type matches the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType, since the arguments are the lookup, the name,
                // then the type. For example, the doWork site must have the target type
                // (AccountManager$3)void.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are. Any other throwable is wrapped in
                // BootstrapMethodError, a LinkageError, so the link methods' catch blocks store
                // it.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, then passes its
         * result through an identity handle for the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // When the cause is already a LinkageError, it is returned as it is, without being
            // wrapped.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error takes the exception's own cause when there is one, and otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The declared RuntimeException return never happens. It lets callers write throw
            // Linkage.pass(e), and the unchecked cast lets checked exceptions through.
            throw (T) thrown;
        }
    }
}
