/*
 * Removes an account through the account manager's service and turns the service's reply bundle
 * into a Boolean. The constructor, doWork, bundleToResult and the init hook do not run their logic
 * directly: each goes through a CallSite built by Robolectric's InvokeDynamicSupport. The private
 * $$robo$$ methods hold the real bodies and are handed to the bootstrap as implementation handles.
 * Linkage keeps every resolved site or handle, or the error from resolving it, in a fixed slot of
 * a shared array: 0 constructor site, 1 bootstrap, 2 constructor body, 3 doWork site, 4 doWork
 * body, 5 bundleToResult site, 6 its body, 7 init site, 8 init bootstrap. A new instance stores
 * its fields first, then fills __robo_data__, and only then runs the constructor site.
 */
package android.accounts;

import android.os.Handler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AccountManager$5 extends AccountManager.Future2Task<Boolean> implements ShadowedObject {
    /**
     * Holds whatever the initializing call site returns. It is set once by $$robo$init and is
     * transient, so serialization skips it.
     */
    public transient java.lang.Object __robo_data__;
    
    /**
     * The body is empty. Any work that the constructor call site does through this handle adds
     * nothing beyond the field stores already made in the real constructor.
     */
    private void $$robo$$android_accounts_AccountManager_5$__constructor__(android.accounts.AccountManager accountManager, android.os.Handler handler, android.accounts.AccountManagerCallback callback, android.accounts.Account account) {
    }
    
    /**
     * RemoteException thrown by the target reaches the caller unchanged, because Linkage.pass
     * rethrows it without wrapping.
     */
    @Override
    public void doWork()
            throws android.os.RemoteException {
        doWorkSite(this);
    }
    
    /**
     * Real doWork body. It asks the service to remove the account, using the response object
     * inherited from the superclass, with false as the third argument.
     */
    private final void $$robo$$android_accounts_AccountManager_5$doWork()
            throws android.os.RemoteException {
        accountManager.mService.removeAccount(mResponse, account, false);
    }
    
    /**
     * Callers get the site's result. Any AuthenticatorException from the body passes through
     * unchanged.
     */
    @Override
    public java.lang.Boolean bundleToResult(android.os.Bundle bundle)
            throws android.accounts.AuthenticatorException {
        return bundleToResultSite(this, bundle);
    }
    
    /**
     * Real result conversion. Bundle.getBoolean returns false for a missing key, so containsKey is
     * checked first to tell "no answer" apart from a real false. A bundle holding
     * KEY_BOOLEAN_RESULT=true yields Boolean.TRUE, and an empty bundle throws.
     */
    private final java.lang.Boolean $$robo$$android_accounts_AccountManager_5$bundleToResult(android.os.Bundle bundle)
            throws android.accounts.AuthenticatorException {
        if (bundle.containsKey(AccountManager.KEY_BOOLEAN_RESULT)) {
            return bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
        }
        throw new AuthenticatorException("no result in response");
    }
    
    /**
     * Forwards the constructor arguments unchanged to the empty $$robo$$ constructor body.
     */
    private void __constructor__(android.accounts.AccountManager accountManager, android.os.Handler handler, android.accounts.AccountManagerCallback callback, android.accounts.Account account) {
        $$robo$$android_accounts_AccountManager_5$__constructor__(accountManager, handler, callback, account);
    }
    
    /**
     * No-arg form: handler and callback are null, the accountManager and account fields stay null,
     * and the constructor call site is not run.
     */
    public AccountManager$5() {
        // The inner superclass needs an outer instance: a bare one, with no context or service.
        new AccountManager().super(null, null);
        // Runs after the superclass constructor, so __robo_data__ exists before the object is
        // used.
        $$robo$init();
    }
    
    /**
     * Order matters here. The outer-qualified super call comes first, then the fields are
     * assigned, then $$robo$init fills __robo_data__, and last the constructor site runs with the
     * same arguments.
     */
    AccountManager$5(android.accounts.AccountManager accountManager, Handler handler, android.accounts.AccountManagerCallback callback, android.accounts.Account account) {
        // The superclass is an inner class of AccountManager, so the given manager becomes its
        // enclosing instance.
        accountManager.super(handler, callback);
        
        this.accountManager = accountManager;
        this.account = account;
        $$robo$init();
        constructorSite(this, accountManager, handler, callback, account);
    }
    
    /**
     * The null check makes repeated calls keep the first value. An earlier call, for example from
     * a superclass constructor, is not overwritten.
     */
    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }
    
    /**
     * Returns null until $$robo$init has stored a value.
     */
    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }
    
    /**
     * doWork reaches the service through this field.
     */
    android.accounts.AccountManager accountManager;
    
    /**
     * Passed to removeAccount in doWork.
     */
    android.accounts.Account account;
    
    /**
     * Resolves slot 0 lazily on first use. A LinkageError is stored rather than retried, so every
     * later call rethrows that same error from linkage.get().
     */
    private static void constructorSite(AccountManager$5 instance, android.accounts.AccountManager accountManager, android.os.Handler handler, android.accounts.AccountManagerCallback callback, android.accounts.Account account) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The arguments to site are lookup, name, type, body handle and 0, so args[2] is
                // constructorType. Linkage.site checks the returned target against it.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the exact type (AccountManager$5, AccountManager, Handler,
        // AccountManagerCallback, Account)void. Any Throwable, checked or not, is rethrown as is.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, accountManager, handler, callback, account);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Looks up InvokeDynamicSupport.bootstrap once and caches it in slot 1. A reflective failure
     * is turned into the matching LinkageError before it is cached.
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
    
    /**
     * Takes (Lookup, String, MethodType, MethodHandle, int) and returns a CallSite. This matches
     * the five values that the site calls pass after the bootstrap handle.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
    }
    
    /**
     * The receiver comes first, followed by the four constructor parameters, which is exactly how
     * constructorSite calls it.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { AccountManager$5.class, android.accounts.AccountManager.class, android.os.Handler.class, android.accounts.AccountManagerCallback.class, android.accounts.Account.class });
    }
    
    /**
     * findSpecial with this class as the special caller binds directly to the private body, with
     * no virtual dispatch. It prepends an AccountManager$5 receiver to constructorImplType, so the
     * handle's type equals constructorType.
     */
    private static MethodHandle constructorImplHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(AccountManager$5.class, "$$robo$$android_accounts_AccountManager_5$__constructor__", constructorImplType(), AccountManager$5.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    /**
     * The receiver is left out here because findSpecial adds it.
     */
    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { android.accounts.AccountManager.class, android.os.Handler.class, android.accounts.AccountManagerCallback.class, android.accounts.Account.class });
    }
    
    /**
     * Follows the same pattern as constructorSite, using slot 3 for the site and slot 4 for the
     * body handle.
     */
    private static void doWorkSite(AccountManager$5 instance) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "doWork", doWorkType(), doWorkImplHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        // The call takes only the receiver. Any RemoteException from the body is rethrown through
        // pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Equals the body handle's type once findSpecial prepends the receiver to ()void.
     */
    private static MethodType doWorkType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { AccountManager$5.class });
    }
    
    /**
     * Caches a direct handle to the private doWork body in slot 4.
     */
    private static MethodHandle doWorkImplHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(AccountManager$5.class, "$$robo$$android_accounts_AccountManager_5$doWork", doWorkImplType(), AccountManager$5.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType doWorkImplType() {
        return MethodType.methodType(Void.TYPE);
    }
    
    /**
     * Slots 5 and 6 serve this call. The (Boolean) cast is part of the invokeExact signature and
     * must match the site's Boolean return type.
     */
    private static java.lang.Boolean bundleToResultSite(AccountManager$5 instance, android.os.Bundle bundle) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "bundleToResult", bundleToResultType(), bundleToResultImplHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (java.lang.Boolean) ((CallSite) linkage.get()).getTarget().invokeExact(instance, bundle);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * The receiver plus the Bundle, returning Boolean.
     */
    private static MethodType bundleToResultType() {
        return MethodType.methodType(java.lang.Boolean.class, new Class<?>[] { AccountManager$5.class, android.os.Bundle.class });
    }
    
    /**
     * Binds the private bundleToResult body directly and caches it in slot 6.
     */
    private static MethodHandle bundleToResultImplHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(AccountManager$5.class, "$$robo$$android_accounts_AccountManager_5$bundleToResult", bundleToResultImplType(), AccountManager$5.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType bundleToResultImplType() {
        return MethodType.methodType(java.lang.Boolean.class, new Class<?>[] { android.os.Bundle.class });
    }
    
    /**
     * Uses bootstrapInit with only lookup, name and type, and no body handle. The site's result
     * becomes __robo_data__.
     */
    private static java.lang.Object initializingSite(AccountManager$5 instance) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cached in slot 8, separate from the bootstrap in slot 1 because its signature differs.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    /**
     * Three leading arguments only, matching the call in initializingSite.
     */
    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType initializingType() {
        return MethodType.methodType(java.lang.Object.class, new Class<?>[] { AccountManager$5.class });
    }
    
    // Caches each resolved call site or method handle (or its linkage error) in its own cell.
    private static final class Linkage {
        /**
         * Null whenever error is set.
         */
        final Object value;
        final LinkageError error;
        
        /**
         * Nine slots, one for each index 0 through 8 used by the methods above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet stores only the first result for a slot, and every caller gets back
         * whatever was stored. If two threads resolve slot 3 at once, the second thread's site is
         * discarded and both use the first one.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        
        /**
         * A slot that failed throws its stored error on every call, so the failure repeats without
         * resolving again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        /**
         * Invokes the bootstrap with all arguments. The result must be a CallSite whose target
         * type equals args[2]. Errors pass through as they are, and any other Throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires at least two bootstrap parameters with Lookup first. The bootstrap's result is
         * then passed through an identity handle for the class in args[2], which converts it to
         * that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A cause that is already a LinkageError is returned directly. Otherwise the error type
         * follows the exception, with IncompatibleClassChangeError as the default. A
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        
        /**
         * The unchecked generic cast lets checked throwables escape without being declared. The
         * RuntimeException return type lets callers write throw pass(t), even though the method
         * never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
