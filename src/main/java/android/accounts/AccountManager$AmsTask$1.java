/*
 * Builds a Callable<Bundle> whose call, in its own body, always throws IllegalStateException. The
 * constructor body, call and the per-instance setup run through call sites that Robolectric's
 * InvokeDynamicSupport bootstraps. Each public entry calls a static helper. The helper links its
 * call site once, stores it in the Linkage cells, and invokes the site's target with exactly the
 * declared types. The constructor stores accountManager before it runs setup and linking, and any
 * linking failure is cached and rethrown on every later use.
 */
package android.accounts;

import android.os.Bundle;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AccountManager$AmsTask$1 implements Callable<Bundle>, ShadowedObject {
  /**
   * Set once, while it is still null, from the init call site; $$robo$getData returns it.
   */
  public transient java.lang.Object __robo_data__;
  AccountManager accountManager;

  private void __constructor__(AccountManager accountManager) {
    // Delegates to an empty body, so only the real constructor assigns accountManager.
    $$robo$$android_accounts_AccountManager_AmsTask_1$__constructor__(accountManager);
  }

  private void $$robo$$android_accounts_AccountManager_AmsTask_1$__constructor__(AccountManager accountManager) {
  }

  @Override
  public Bundle call() throws Exception {
    // Whatever target the call site holds runs here. With the body handle as target, this throws
    // IllegalStateException, which Linkage.pass rethrows without wrapping.
    return invokeCall(this);
  }

  private final Bundle $$robo$$android_accounts_AccountManager_AmsTask_1$call() throws Exception {
    throw new IllegalStateException("this should never be called");
  }

  AccountManager$AmsTask$1(AccountManager accountManager) {
    // The field is assigned before setup and linking, so targets run from them see it.
    this.accountManager = accountManager;
    $$robo$init();
    // Runs the constructor call site with this prepended, giving the two parameters of
    // constructorType.
    linkConstructor(this, accountManager);
  }

  public AccountManager$AmsTask$1() {
    // This path leaves accountManager null and never links the constructor call site; only setup
    // runs.
    super();
    $$robo$init();
  }

  protected void $$robo$init() {
    // The guard keeps the init call site from running twice on one instance.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(AccountManager$AmsTask$1 task, AccountManager manager) {
    // Cell 0 is the constructor site; a racing thread may build a second site, but keep hands back
    // the first one stored.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // The arguments are lookup, name, expected type, body handle and 0, matching
        // bootstrapType; site checks that the target's type equals constructorType.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), robolectricConstructorHandle(), 0), null);
      } catch (LinkageError error) {
        // Cached so every later construction throws this error again without relinking.
        linkage = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(task, manager);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // Cell 1 resolves the bootstrap once for both the constructor and call sites.
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // The trailing MethodHandle and int are extra static arguments, supplied as the body handle
    // and 0.
    return MethodType.methodType(CallSite.class, new Class<?>[] {
        MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }

  private static MethodType constructorType() {
    return MethodType.methodType(Void.TYPE, new Class<?>[] {
        android.accounts.AccountManager$AmsTask$1.class, android.accounts.AccountManager.class });
  }

  private static MethodHandle robolectricConstructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial binds the private body directly and prepends the receiver, giving the type
        // (AccountManager$AmsTask$1, AccountManager)void, which equals constructorType.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.accounts.AccountManager$AmsTask$1.class, "$$robo$$android_accounts_AccountManager_AmsTask_1$__constructor__", robolectricConstructorType(), android.accounts.AccountManager$AmsTask$1.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType robolectricConstructorType() {
    // There is no receiver here; findSpecial adds it.
    return MethodType.methodType(Void.TYPE, new Class<?>[] {
        android.accounts.AccountManager.class });
  }

  private static Bundle invokeCall(AccountManager$AmsTask$1 task) {
    // Cell 3 caches the call site for call.
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "call", callType(), robolectricCallHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      // invokeExact requires this Bundle cast to match callType's return type.
      return (Bundle) ((CallSite) linkage.get()).getTarget().invokeExact(task);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType callType() {
    return MethodType.methodType(Bundle.class, new Class<?>[] {
        android.accounts.AccountManager$AmsTask$1.class });
  }

  private static MethodHandle robolectricCallHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        // With the receiver added, the type is (AccountManager$AmsTask$1)Bundle, equal to
        // callType.
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.accounts.AccountManager$AmsTask$1.class, "$$robo$$android_accounts_AccountManager_AmsTask_1$call", robolectricCallType(), android.accounts.AccountManager$AmsTask$1.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType robolectricCallType() {
    return MethodType.methodType(Bundle.class, new Class<?>[] {  });
  }

  private static java.lang.Object invokeInit(AccountManager$AmsTask$1 task) {
    // Cell 5 holds the init site, whose bootstrap takes only lookup, name and type.
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(task);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        // A reflective failure is converted into a LinkageError before it is cached.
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
        android.accounts.AccountManager$AmsTask$1.class });
  }

  // Caches each linked call site or handle, together with the error raised while linking it.
  private static final class Linkage {
    /**
     * One cell per link (sites, body handles and bootstrap handles, 0 to 6). Each cell is filled
     * at most once and then read without locking.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final java.lang.Object value;
    final LinkageError error;

    Linkage(java.lang.Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, java.lang.Object value, LinkageError error) {
      // A thread that loses the race discards its entry, so a stored failure or site is never
      // replaced.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    java.lang.Object get() {
      // A failed link throws the same error each time.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... args) {
      try {
        // invokeWithArguments spreads the array, so the bootstrap receives each element as a
        // separate parameter.
        java.lang.Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the expected MethodType; a site with any other target type is refused.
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
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Converting through identity for class args[2] checks the result's type.
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as it is rather than wrapped again.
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
      // The cause is the underlying cause when there is one, otherwise the reflective exception
      // itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The unchecked cast lets a checked exception from call escape without being declared, and
      // the return type lets callers end the path with throw.
      throw (T) t;
    }
  }
}
