/*
 * Defines a task whose work asks the account manager's service to update one account's
 * credentials, passing the stored account, token type and options, plus whether an activity was
 * supplied. Neither construction nor doWork runs its body directly: each goes through a call site
 * built once by InvokeDynamicSupport's bootstrap and then called with invokeExact, with a private
 * method found by findSpecial as the target. A separate init call site produces per-instance data,
 * which is set at most once. Linked sites, handles and linking errors live in a seven-slot static
 * cache shared by every instance, and the first entry stored in a slot is the one reused
 * afterwards.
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

/**
 * Task that asks the account service to update credentials for one account; the constructor stores
 * its own fields right after the superclass call.
 */
public class AccountManager$15 extends AccountManager.AmsTask implements ShadowedObject {
        /**
         * Per-instance data produced by the init call site; $$robo$init assigns it only while it
         * is still null.
         */
        public transient Object __robo_data__;
        Account account;
        String authTokenType;
        Activity activity;
        Bundle options;
        /**
         * Outer manager kept so the work step can reach its service; it stays null, like the other
         * four fields, under the no-argument constructor.
         */
        AccountManager accountManager;

/**
 * Target of the constructor call site, reached through constructorHandle; it has no statements,
 * because the constructor has already stored every field before the site is called.
 */
private void $$robo$$android_accounts_AccountManager_15$__constructor__(AccountManager manager, Activity taskActivity, Handler handler, AccountManagerCallback callback, Account account, String authTokenType, Activity activity, Bundle options) {}

/**
 * Target of the doWork call site. The fourth argument is true only when an activity was passed in,
 * so a null activity sends false; mResponse comes from the superclass.
 */
private final void $$robo$$android_accounts_AccountManager_15$doWork() throws RemoteException {
            accountManager.mService.updateCredentials(mResponse, account, authTokenType, activity != null, options);
        }

private void __constructor__(AccountManager manager, Activity taskActivity, Handler handler, AccountManagerCallback callback, Account account, String authTokenType, Activity activity, Bundle options)     { $$robo$$android_accounts_AccountManager_15$__constructor__(manager, taskActivity, handler, callback, account, authTokenType, activity, options); }
/**
 * Order matters: superclass call, field stores, instance data, then the constructor site, so the
 * site's target runs on a fully populated object.
 */
AccountManager$15(AccountManager manager, Activity taskActivity, Handler handler, AccountManagerCallback callback, Account account, String authTokenType, Activity activity, Bundle options) {
            // Qualified superclass call binding the inner AmsTask to the given manager; it comes
            // before the field stores, the init and the constructor site calls.
            manager.super(taskActivity, handler, callback);
            this.accountManager = manager;
            this.account = account;
            this.authTokenType = authTokenType;
            this.activity = activity;
            this.options = options;
			// Runs before the constructor site, so the instance data already exists when that
			// site's target runs; the null check inside keeps a second call from replacing it.
			$$robo$init();
			// Arguments follow constructorSiteType exactly (instance first, then the eight
			// parameters), which invokeExact requires.
			constructorSiteHandler(this, manager, taskActivity, handler, callback, account, authTokenType, activity, options);
        }

        @Override
        public void doWork() throws RemoteException {
            // The handler links slot 3 on the first call and reuses it after that, so each later
            // doWork is one cached invokeExact.
            doWorkSiteHandler(this);
        }

/**
 * Skips the constructor site and all field stores; only the instance data is set.
 */
public AccountManager$15() {
			// The inner superclass needs an outer instance: a bare one, with no context or service.
			new AccountManager().super(null, null, null);
			$$robo$init();
		}

@Override
protected void $$robo$init() {
			if (__robo_data__ == null) {
				__robo_data__ = initSiteHandler(this);
			}
		}

@Override
public Object $$robo$getData() {
			return __robo_data__;
		}

 /**
  * Links slot 0 on first use. The bootstrap handle (slot 1), the name "__constructor__", the
  * expected site type, the target handle (slot 2) and a trailing 0 become the bootstrap arguments
  * that Linkage$.site checks. Any LinkageError, including one thrown while fetching those helper
  * handles, is cached in slot 0, so later constructions rethrow it from get() instead of
  * relinking.
  */
 private static void constructorSiteHandler(AccountManager$15 instance, AccountManager manager, Activity taskActivity, Handler handler, AccountManagerCallback callback, Account account, String authTokenType, Activity activity, Bundle options) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(bootstrapLookup(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(0, null, e);
            }
        }
        // invokeExact needs the static argument types to equal the target type exactly; anything
        // the target throws is rethrown unchanged through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, manager, taskActivity, handler, callback, account, authTokenType, activity, options);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Bootstrap handle in slot 1, shared by the constructor and doWork sites; a reflective failure
     * is turned into a LinkageError by failure and cached in place of the handle.
     */
    private static MethodHandle bootstrapLookup() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType1()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError le) {
                linked = Linkage$.keep(1, null, le);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType, MethodHandle, int) returning CallSite, matching the five
     * arguments that the site handlers hand to Linkage$.site.
     */
    private static MethodType bootstrapType1() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Receiver first, then the eight constructor parameters; site rejects any bootstrap result
     * whose target type differs from this.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {AccountManager$15.class, AccountManager.class, Activity.class, Handler.class, AccountManagerCallback.class, Account.class, String.class, Activity.class, Bundle.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as the special caller binds the private method without virtual
     * dispatch; the result is cached in slot 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(AccountManager$15.class, "$$robo$$android_accounts_AccountManager_15$__constructor__", constructorHandleType(), AccountManager$15.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(2, null, Linkage$.failure(e));
            } catch (LinkageError le) {
                linked = Linkage$.keep(2, null, le);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The receiver is left out here because findSpecial prepends it, making the handle's type the
     * nine-parameter constructorSiteType.
     */
    private static MethodType constructorHandleType() {
        Class<?>[] parameters = {AccountManager.class, Activity.class, Handler.class, AccountManagerCallback.class, Account.class, String.class, Activity.class, Bundle.class};
        return MethodType.methodType(void.class, parameters);
    }

  /**
   * Same pattern as the constructor site, using slot 3 for the site and slot 4 for its target
   * handle.
   */
  private static void doWorkSiteHandler(AccountManager$15 instance){
    Linkage$ linked = Linkage$.cells.get(3);
    if(linked == null) {
        try {
            linked = Linkage$.keep(3, Linkage$.site(bootstrapLookup(),
                    MethodHandles.lookup(), "doWork", doWorkSiteType(), doWorkHandle(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(3, null, e);
        }
    }
    try {
         ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable th) {
         throw Linkage$.pass(th);
    }
  }
  private static MethodType doWorkSiteType(){
    return MethodType.methodType(void.class, new Class<?>[] {AccountManager$15.class});
  }
  /**
   * Handle for the private work method, cached in slot 4.
   */
  private static MethodHandle doWorkHandle(){
    Linkage$ linked = Linkage$.cells.get(4);
    if(linked == null) {
        try {
            linked = Linkage$.keep(4, MethodHandles.lookup()
                                          .findSpecial(AccountManager$15.class,
                                                       "$$robo$$android_accounts_AccountManager_15$doWork",
                                                       doWorkHandleType(),
                                                       AccountManager$15.class), null);
        }
        catch (ReflectiveOperationException roe) {
            linked = Linkage$.keep(4, null, Linkage$.failure(roe));
        }
        catch (LinkageError le) {
            linked = Linkage$.keep(4, null, le);
        }
    }
    return (MethodHandle) linked.get();
  }
  /**
   * An empty list; findSpecial adds the receiver, which gives (AccountManager$15)void, the same as
   * doWorkSiteType.
   */
  private static MethodType doWorkHandleType(){
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  /**
   * Slot 5 is linked with bootstrapInit and only three arguments (no target handle); the site's
   * result becomes the instance data.
   */
  private static Object initSiteHandler(AccountManager$15 instance){
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
        try {
            linked = Linkage$.keep(5, Linkage$.site(initSiteBootstrapLookup(), MethodHandles.lookup(), "initializing", initSiteType()), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(5, null, e);
        }
    }

    try {
        // The cast gives invokeExact a symbolic return type of Object, matching initSiteType's
        // (AccountManager$15)Object.
        return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable th) {
        throw Linkage$.pass(th);
    }
  }
  /**
   * bootstrapInit handle in slot 6, used only by the init site.
   */
  private static MethodHandle initSiteBootstrapLookup(){
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
        try {
            linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
        }
        catch (ReflectiveOperationException roe) {
            linked = Linkage$.keep(6, null, Linkage$.failure(roe));
        }
        catch (LinkageError le) {
            linked = Linkage$.keep(6, null, le);
        }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }
  private static MethodType initSiteType(){
    return MethodType.methodType(Object.class, new Class<?>[] {AccountManager$15.class});
  }

    // Caches each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage$ {
        /**
         * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 doWork site, 4 doWork
         * handle, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty slot, so when two threads link at once the later
         * entry is dropped and both return the first one stored.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Failure entries throw the same cached error on every call; success entries return their
         * site or handle.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected MethodType; for example, if the "doWork" site's target is
         * not (AccountManager$15)void, a WrongMethodTypeException is thrown and wrapped as
         * BootstrapMethodError. Errors pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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
         * Maps reflection failures to their linkage-error counterparts: a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError whose cause is that exception, and an unlisted
         * kind becomes an IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Because of erasure the cast is unchecked, so checked throwables escape undeclared;
            // the method never returns, and the return type lets callers write throw pass(th).
            throw (T) thrown;
        }
    }
}
