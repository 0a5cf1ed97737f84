/*
 * Defines a task whose work asks the account manager's service to edit properties for one account
 * type, passing whether an activity was supplied. The constructor stores its fields and then sets
 * instance data through an init call site. After that, it and doWork each dispatch through a call
 * site linked once from InvokeDynamicSupport's bootstrap, targeting a private method of this
 * class. Every linked site, handle or linking error is held in a seven-slot static cache;
 * instances share it, and the first value stored in a slot wins.
 */
package android.accounts;

import android.app.Activity;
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
 * Task that asks the account service to open property editing for an account type; fields are
 * stored right after the superclass call.
 */
public class AccountManager$16 extends AccountManager.AmsTask implements ShadowedObject {
        /**
         * Instance data from the init call site; it is written only while null.
         */
        public transient Object __robo_data__;
        String accountType;
        Activity activity;
        /**
         * Outer manager whose service the work step calls; the no-argument constructor leaves it
         * and the other fields null.
         */
        AccountManager accountManager;

/**
 * Target of the constructor site; it has no statements, since the constructor sets the three
 * fields itself beforehand.
 */
private void $$robo$$android_accounts_AccountManager_16$__constructor__(AccountManager manager, Activity taskActivity, Handler handler, AccountManagerCallback callback, String accountType, Activity activity) {}

/**
 * Target of the doWork site; the final flag is false when no activity was given, and mResponse is
 * inherited from the superclass.
 */
private final void $$robo$$android_accounts_AccountManager_16$doWork() throws RemoteException {
            accountManager.mService.editProperties(mResponse, accountType, activity != null);
        }

private void __constructor__(AccountManager manager, Activity taskActivity, Handler handler, AccountManagerCallback callback, String accountType, Activity activity)     { $$robo$$android_accounts_AccountManager_16$__constructor__(manager, taskActivity, handler, callback, accountType, activity); }
/**
 * Runs the superclass call, the field stores, instance data setup and finally the constructor
 * site, so that site's target sees every field set.
 */
AccountManager$16(AccountManager manager, Activity taskActivity, Handler handler, AccountManagerCallback callback, String accountType, Activity activity) {
            // Binds the inner AmsTask to the manager before the field stores, the init and the
            // constructor site calls.
            manager.super(taskActivity, handler, callback);
            this.accountManager = manager;
            this.accountType = accountType;
            this.activity = activity;
			// Sets the instance data ahead of the constructor site; later calls leave existing
			// data alone.
			$$robo$init();
			// Argument order and types match constructorSiteType exactly (instance, then six
			// parameters), as invokeExact needs.
			constructorSiteHandler(this, manager, taskActivity, handler, callback, accountType, activity);
        }

        @Override
        public void doWork() throws RemoteException {
            // Delegates to the site handler, which links slot 3 once and invokes the cached site
            // after that.
            doWorkSiteHandler(this);
        }

/**
 * Leaves accountType, activity and accountManager null and never calls the constructor site; only
 * instance data is created.
 */
public AccountManager$16() {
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
  * On first use, builds slot 0 from the slot 1 bootstrap handle, the name "__constructor__", the
  * seven-parameter site type, the slot 2 target handle and a trailing 0. If linking fails with a
  * LinkageError, that error is cached, so every later construction rethrows it from get().
  */
 private static void constructorSiteHandler(AccountManager$16 instance, AccountManager manager, Activity taskActivity, Handler handler, AccountManagerCallback callback, String accountType, Activity activity) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(bootstrapLookup(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(0, null, e);
            }
        }
        // Throwables from the target escape unchanged through pass, without being declared.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, manager, taskActivity, handler, callback, accountType, activity);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Slot 1 holds the shared bootstrap handle, or a LinkageError converted by failure when the
     * lookup throws.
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
     * Matches the five bootstrap arguments: lookup, name, site type, target handle and int.
     */
    private static MethodType bootstrapType1() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Receiver plus the six constructor parameters; a bootstrap result with any other target type
     * is rejected by site.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {AccountManager$16.class, AccountManager.class, Activity.class, Handler.class, AccountManagerCallback.class, String.class, Activity.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial, with this class as the caller, yields a direct handle to the private
     * constructor method; it is kept in slot 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(AccountManager$16.class, "$$robo$$android_accounts_AccountManager_16$__constructor__", constructorHandleType(), AccountManager$16.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(2, null, Linkage$.failure(e));
            } catch (LinkageError le) {
                linked = Linkage$.keep(2, null, le);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Six types without the receiver; findSpecial prepends AccountManager$16, which gives the
     * seven-parameter site type.
     */
    private static MethodType constructorHandleType() {
        Class<?>[] parameters = {AccountManager.class, Activity.class, Handler.class, AccountManagerCallback.class, String.class, Activity.class};
        return MethodType.methodType(void.class, parameters);
    }

  /**
   * Mirrors the constructor site, with slot 3 for the site and slot 4 for the handle it targets.
   */
  private static void doWorkSiteHandler(AccountManager$16 instance){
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
    return MethodType.methodType(void.class, new Class<?>[] {AccountManager$16.class});
  }
  /**
   * Slot 4 holds the direct handle to the private work method.
   */
  private static MethodHandle doWorkHandle(){
    Linkage$ linked = Linkage$.cells.get(4);
    if(linked == null) {
        try {
            linked = Linkage$.keep(4, MethodHandles.lookup()
                                          .findSpecial(AccountManager$16.class,
                                                       "$$robo$$android_accounts_AccountManager_16$doWork",
                                                       doWorkHandleType(),
                                                       AccountManager$16.class), null);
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
   * findSpecial turns this empty parameter list into (AccountManager$16)void, which equals
   * doWorkSiteType.
   */
  private static MethodType doWorkHandleType(){
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  /**
   * Slot 5 uses bootstrapInit with only the lookup, the name "initializing" and the site type; its
   * target returns the object kept as instance data.
   */
  private static Object initSiteHandler(AccountManager$16 instance){
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
        try {
            linked = Linkage$.keep(5, Linkage$.site(initSiteBootstrapLookup(), MethodHandles.lookup(), "initializing", initSiteType()), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(5, null, e);
        }
    }

    try {
        // The Object cast makes the call's symbolic type (AccountManager$16)Object, as invokeExact
        // requires.
        return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable th) {
        throw Linkage$.pass(th);
    }
  }
  /**
   * Slot 6 caches the bootstrapInit handle or its lookup error.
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
  /**
   * Three parameters returning CallSite, matching the three arguments passed when slot 5 is
   * linked.
   */
  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }
  private static MethodType initSiteType(){
    return MethodType.methodType(Object.class, new Class<?>[] {AccountManager$16.class});
  }

    // Caches each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage$ {
        /**
         * Seven slots indexed 0 to 6: constructor site, bootstrap, constructor handle, doWork
         * site, doWork handle, init site, init bootstrap.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * When two threads race, only the first compareAndSet lands, and both return whatever the
         * slot then holds.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown unchanged on each call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals arguments[2];
         * checked failures become BootstrapMethodError, while Errors propagate as they are.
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
         * A cause that is already a LinkageError is returned as it is; otherwise, for example, an
         * IllegalAccessException becomes an IllegalAccessError carrying the same message.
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
            // The new error's cause is the original cause when there is one, and otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets any throwable escape without a throws clause; declaring
            // RuntimeException as the return type lets callers write throw pass(th).
            throw (T) thrown;
        }
    }
}
