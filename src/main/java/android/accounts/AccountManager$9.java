/*
 * Builds an account-manager task that sends the stored account, token type and options to the
 * manager's service to fetch an auth token. The constructor body, doWork and the per-instance
 * setup all run through call sites that Robolectric's InvokeDynamicSupport bootstraps. Each entry
 * point calls a static helper. The helper finds or lazily creates its call site in the shared
 * Linkage array, then invokes the site's target with exactly the declared parameter types. A
 * linking failure is cached and rethrown on every later call instead of being retried.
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

public class AccountManager$9 extends AccountManager.AmsTask implements ShadowedObject {
  /**
   * Holds the object returned by the init call site; $$robo$init sets it once, while it is still
   * null, and $$robo$getData returns it.
   */
  public transient java.lang.Object __robo_data__;
  Account account;
  String authTokenType;
  Bundle optionsIn;
  AccountManager accountManager;

  /**
   * Forwards every argument unchanged to the body method, which has no statements, so the fields
   * are assigned only in the real constructor.
   */
  private void __constructor__(AccountManager accountManager, Activity callingActivity, Handler handler, AccountManagerCallback<Bundle> accountManagerCallback, final Account account, final String authTokenType, final Bundle optionsIn) {
    $$robo$$android_accounts_AccountManager_9$__constructor__(accountManager, callingActivity, handler, accountManagerCallback, account, authTokenType, optionsIn);
  }

  /**
   * robolectricConstructorHandle binds this private body, and linkConstructor hands that handle to
   * the bootstrap together with the name __constructor__.
   */
  private void $$robo$$android_accounts_AccountManager_9$__constructor__(AccountManager accountManager, Activity callingActivity, Handler handler, AccountManagerCallback<Bundle> accountManagerCallback, final Account account, final String authTokenType, final Bundle optionsIn) {
  }

  @Override
  public void doWork() throws RemoteException {
    // Goes through invokeDoWork, so whatever target the call site holds runs in place of the
    // private body; a RemoteException from that target reaches the caller unchanged through
    // Linkage.pass.
    invokeDoWork(this);
  }

  private final void $$robo$$android_accounts_AccountManager_9$doWork() throws RemoteException {
    // Uses the fields stored by the constructor plus the inherited mResponse, and passes the fixed
    // flags false and true; a RemoteException from the service propagates out of doWork.
    accountManager.mService.getAuthToken(mResponse, account, authTokenType, false, true, optionsIn);
  }

  AccountManager$9(AccountManager accountManager, Activity callingActivity, Handler handler, AccountManagerCallback<Bundle> accountManagerCallback, final Account account, final String authTokenType, final Bundle optionsIn) {
    // AmsTask is an inner class, so the outer AccountManager becomes its enclosing instance; the
    // activity, handler and callback go to its constructor.
    accountManager.super(callingActivity, handler, accountManagerCallback);
    // The fields are assigned before $$robo$init and linkConstructor, so any target run from those
    // calls, and doWork later, sees the complete state.
    this.accountManager = accountManager;
    this.account = account;
    this.authTokenType = authTokenType;
    this.optionsIn = optionsIn;
    $$robo$init();
    // Prepends this to the seven arguments, which gives the eight parameters that constructorType
    // declares.
    linkConstructor(this, accountManager, callingActivity, handler, accountManagerCallback, account, authTokenType, optionsIn);
  }

  public AccountManager$9() {
    // The inner superclass needs an outer instance: a bare one, with no context or service.
    new AccountManager().super(null, null, null);
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The null guard runs the init call site at most once per instance, even if $$robo$init is
    // called again.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(AccountManager$9 task, AccountManager manager, Activity activity, Handler handler, AccountManagerCallback callback, Account account, String authTokenType, Bundle optionsIn) {
    // Cell 0 caches the constructor call site. If two threads both find it empty, each builds a
    // site, but keep returns whichever was stored first.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // The bootstrap receives, in this order, the lookup, the name, the expected type, the body
        // handle and 0, matching bootstrapType; site rejects any result whose target type differs
        // from constructorType.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), robolectricConstructorHandle(), 0), null);
      } catch (LinkageError error) {
        // Caching the error means every later construction throws the same LinkageError without
        // linking again.
        linkage = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(task, manager, activity, handler, callback, account, authTokenType, optionsIn);
    } catch (Throwable thrown) {
      // Exceptions thrown by the target leave this method without wrapping.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // Cell 1 holds the bootstrap handle, which is resolved once and shared by linkConstructor
        // and invokeDoWork.
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are turned into LinkageErrors so they can be cached in the same way
        // as direct linkage errors.
        linkage = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // The bootstrap takes the usual lookup, name and type, then two extra static arguments: a
    // target handle and an int, which is 0 at both call sites here.
    return MethodType.methodType(CallSite.class, new Class<?>[] {
        MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }

  private static MethodType constructorType() {
    // The first parameter is the receiver, because the call site is invoked statically with the
    // task as an ordinary argument.
    return MethodType.methodType(Void.TYPE, new Class<?>[] {
        android.accounts.AccountManager$9.class, android.accounts.AccountManager.class, android.app.Activity.class, android.os.Handler.class, android.accounts.AccountManagerCallback.class, android.accounts.Account.class, String.class, Bundle.class });
  }

  private static MethodHandle robolectricConstructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial, with this class as the special caller, binds the private body without
        // virtual dispatch and adds the receiver as the first parameter. The handle type therefore
        // equals constructorType.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.accounts.AccountManager$9.class, "$$robo$$android_accounts_AccountManager_9$__constructor__", robolectricConstructorType(), android.accounts.AccountManager$9.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType robolectricConstructorType() {
    return MethodType.methodType(Void.TYPE, new Class<?>[] {
        android.accounts.AccountManager.class, android.app.Activity.class, android.os.Handler.class, android.accounts.AccountManagerCallback.class, android.accounts.Account.class, String.class, Bundle.class });
  }

  private static void invokeDoWork(AccountManager$9 task) {
    // Cell 3 caches the doWork call site, which is linked the same way as the constructor site.
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "doWork", doWorkType(), robolectricDoWorkHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(task);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType doWorkType() {
    return MethodType.methodType(Void.TYPE, new Class<?>[] {
        android.accounts.AccountManager$9.class });
  }

  private static MethodHandle robolectricDoWorkHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        // Through findSpecial the handle gains the receiver, so its type, (AccountManager$9)void,
        // equals doWorkType.
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.accounts.AccountManager$9.class, "$$robo$$android_accounts_AccountManager_9$doWork", robolectricDoWorkType(), android.accounts.AccountManager$9.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType robolectricDoWorkType() {
    return MethodType.methodType(Void.TYPE, new Class<?>[] {  });
  }

  private static java.lang.Object invokeInit(AccountManager$9 task) {
    // Cell 5 caches the init site; its bootstrap takes only lookup, name and type, with no handle
    // or int.
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      // The cast to Object matches initType's return type, which invokeExact requires.
      return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(task);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {
        MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initType() {
    return MethodType.methodType(java.lang.Object.class, new Class<?>[] {
        android.accounts.AccountManager$9.class });
  }

  // Caches each linked call site or handle, together with the error raised while linking it.
  private static final class Linkage {
    /**
     * The seven cells are indexed 0 to 6: constructor site, bootstrap handle, constructor body
     * handle, doWork site, doWork body handle, init site and init bootstrap handle. keep writes
     * each cell at most once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final java.lang.Object value;
    final LinkageError error;

    Linkage(java.lang.Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, java.lang.Object value, LinkageError error) {
      // compareAndSet installs an entry only into an empty cell. A thread that loses a race throws
      // its own entry away and returns the winner's, so all threads share one site, and a cached
      // failure is never replaced.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    java.lang.Object get() {
      // A failed link rethrows the same error object on every call.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... args) {
      try {
        java.lang.Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the expected MethodType. For doWork, for example, a site whose target is not
        // (AccountManager$9)void is rejected.
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... args) {
      try {
        // Rejects a bootstrap unless it takes at least two parameters with a Lookup first.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The identity handle for class args[2], applied through invoke, converts the bootstrap
        // result to that type; a mismatch throws ClassCastException, which is wrapped as
        // BootstrapMethodError.
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // IncompatibleClassChangeError is the default. The three exception types checked below are
      // disjoint, so at most one replaces it; a NoSuchMethodException "m" with no cause, for
      // instance, becomes NoSuchMethodError "m" caused by that exception.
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

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // T is inferred as RuntimeException where this is called, and the cast is unchecked after
      // erasure, so the original throwable is thrown as it is; the return type lets callers write
      // throw so the compiler sees that path end.
      throw (T) t;
    }
  }
}
