/*
 * Removes an account through the account manager's service as an AmsTask started with an optional
 * activity. Whether a removal activity was supplied decides the service call's last argument. The
 * constructor, doWork and the init hook each go through a CallSite from Robolectric's
 * InvokeDynamicSupport, and the private $$robo$$ methods serve as implementation handles. Linkage
 * caches sites, handles or resolution errors in seven fixed slots: 0 constructor site, 1
 * bootstrap, 2 constructor body, 3 doWork site, 4 doWork body, 5 init site, 6 init bootstrap.
 * Fields are assigned before __robo_data__ is filled, and the constructor site runs last.
 */
package android.accounts;

import android.app.Activity;
import android.os.Handler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AccountManager$6 extends AccountManager.AmsTask implements ShadowedObject {
    public transient java.lang.Object __robo_data__;
    
    /**
     * The body is empty, so the constructor site adds no state beyond what the real constructor
     * already assigned.
     */
    private void $$robo$$android_accounts_AccountManager_6$__constructor__(android.accounts.AccountManager accountManager, android.app.Activity activity, android.os.Handler handler, android.accounts.AccountManagerCallback callback, android.accounts.Account account, android.app.Activity removalActivity) {
    }
    
    /**
     * Goes through the call site. A RemoteException from the body is rethrown unchanged by
     * Linkage.pass.
     */
    @Override
    public void doWork()
            throws android.os.RemoteException {
        doWorkSite(this);
    }
    
    /**
     * The third argument reads this class's activity field, which holds removalActivity, not the
     * activity given to the superclass. A null removalActivity gives false, and any non-null one
     * gives true.
     */
    private final void $$robo$$android_accounts_AccountManager_6$doWork()
            throws android.os.RemoteException {
        accountManager.mService.removeAccount(mResponse, account, (activity != null));
    }
    
    /**
     * Passes all six arguments straight to the empty $$robo$$ body.
     */
    private void __constructor__(android.accounts.AccountManager accountManager, android.app.Activity activity, android.os.Handler handler, android.accounts.AccountManagerCallback callback, android.accounts.Account account, android.app.Activity removalActivity) {
        $$robo$$android_accounts_AccountManager_6$__constructor__(accountManager, activity, handler, callback, account, removalActivity);
    }
    
    /**
     * With no arguments, the superclass receives null activity, handler and callback, and this
     * class's fields stay null.
     */
    public AccountManager$6() {
        // The inner superclass needs an outer instance: a bare one, with no context or service.
        new AccountManager().super(null, null, null);
        $$robo$init();
    }
    
    /**
     * Two Activity parameters play different roles: activity goes to the superclass constructor,
     * while removalActivity is stored here and later read by doWork.
     */
    AccountManager$6(android.accounts.AccountManager accountManager, Activity activity, Handler handler, android.accounts.AccountManagerCallback callback, android.accounts.Account account, Activity removalActivity) {
        // The manager becomes the enclosing instance required by the inner superclass.
        accountManager.super(activity, handler, callback);
        
        this.accountManager = accountManager;
        this.account = account;
        // This is the only place the field is set from arguments. Passing null here makes doWork
        // send false.
        this.activity = removalActivity;
        // Runs before the constructor site so that __robo_data__ already exists when that site
        // runs.
        $$robo$init();
        constructorSite(this, accountManager, activity, handler, callback, account, removalActivity);
    }
    
    @Override
    protected void $$robo$init() {
        // Leaves an existing value in place, so calling this more than once fills __robo_data__
        // only once.
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }
    
    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }
    
    /**
     * Holds the removal activity, separate from the activity handed to AmsTask.
     */
    android.app.Activity activity;
    
    android.accounts.AccountManager accountManager;
    
    android.accounts.Account account;
    
    /**
     * Slot 0 is filled on first construction. A LinkageError is kept and rethrown by every later
     * get().
     */
    private static void constructorSite(AccountManager$6 instance, android.accounts.AccountManager accountManager, android.app.Activity activity, android.os.Handler handler, android.accounts.AccountManagerCallback callback, android.accounts.Account account, android.app.Activity removalActivity) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Index 2 of the arguments is constructorType, which Linkage.site compares with
                // the returned site's target type.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact requires the receiver followed by six parameters with a void return,
        // matching constructorType exactly.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, accountManager, activity, handler, callback, account, removalActivity);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Slot 1 caches the static InvokeDynamicSupport.bootstrap handle, or the LinkageError produced
     * by failure().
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
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
    }
    
    /**
     * Two Activity entries, one for the superclass activity and one for removalActivity, in
     * constructor order.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { AccountManager$6.class, android.accounts.AccountManager.class, android.app.Activity.class, android.os.Handler.class, android.accounts.AccountManagerCallback.class, android.accounts.Account.class, android.app.Activity.class });
    }
    
    /**
     * Because findSpecial prepends an AccountManager$6 receiver, this handle's type equals
     * constructorType.
     */
    private static MethodHandle constructorImplHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(AccountManager$6.class, "$$robo$$android_accounts_AccountManager_6$__constructor__", constructorImplType(), AccountManager$6.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { android.accounts.AccountManager.class, android.app.Activity.class, android.os.Handler.class, android.accounts.AccountManagerCallback.class, android.accounts.Account.class, android.app.Activity.class });
    }
    
    /**
     * Uses slot 3 for the site and slot 4 for the direct handle to the private doWork body.
     */
    private static void doWorkSite(AccountManager$6 instance) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "doWork", doWorkType(), doWorkImplHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        // Only the receiver is passed, and the body reads every other value from fields.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType doWorkType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { AccountManager$6.class });
    }
    
    private static MethodHandle doWorkImplHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(AccountManager$6.class, "$$robo$$android_accounts_AccountManager_6$doWork", doWorkImplType(), AccountManager$6.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    /**
     * Becomes (AccountManager$6)void once the receiver is added, which equals doWorkType.
     */
    private static MethodType doWorkImplType() {
        return MethodType.methodType(Void.TYPE);
    }
    
    /**
     * Slot 5 holds the init site, which is built from bootstrapInit with no body handle.
     */
    private static java.lang.Object initializingSite(AccountManager$6 instance) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Slot 6 caches bootstrapInit, whose three-argument signature differs from bootstrap.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType initializingType() {
        return MethodType.methodType(java.lang.Object.class, new Class<?>[] { AccountManager$6.class });
    }
    
    // Caches each resolved call site or method handle (or its linkage error) in its own cell.
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        
        /**
         * Seven slots, covering indexes 0 through 6 above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * The first value stored in a slot wins, and losing threads adopt it, so all callers share
         * one site per slot.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        /**
         * Rejects a result that is not a CallSite or whose target type differs from args[2].
         * Non-Error throwables are wrapped in BootstrapMethodError.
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
         * Checks that the bootstrap takes Lookup first and at least two parameters, then converts
         * its result to the class in args[2].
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
         * Maps IllegalAccess, NoSuchMethod and NoSuchField exceptions to their Error counterparts,
         * and anything else to IncompatibleClassChangeError. The original cause, or the exception
         * itself, is attached as the cause.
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
         * Type erasure makes the cast a no-op, so any Throwable is rethrown unwrapped. The method
         * never actually returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
