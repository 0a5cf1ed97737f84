/*
 * Runs a TokenWatcher's pending notification as a Runnable, with every entry point routed through
 * a lazily linked method-handle call site. run() and the two-argument constructor hand off to
 * static site methods. On first use, each one asks InvokeDynamicSupport.bootstrap for a CallSite
 * whose target ends in the matching private body method, then invokes that target exactly.
 * Handles, call sites and any linkage error are cached in the seven shared Linkage cells, so later
 * calls skip the lookups. Each instance gets its data object once, through siteInit, before the
 * constructor call site runs.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Runnable that delivers the pending acquired/released notification
 * of its TokenWatcher.
 */
public class TokenWatcher$1 implements Runnable, ShadowedObject {
  @Override
  public void run() {
    // Goes through the call site cached in cell 3 instead of calling the body directly, so
    // whatever target the bootstrap returned decides what runs.
    siteRun(this);
  }

  private final void $$robo$$android_os_TokenWatcher_1$run() {
    // Take the queued notification and clear it.
    int value;
    // The read and the reset happen together under the mTokens lock, so no other holder of that
    // lock can change the queue between them.
    synchronized (tokenWatcher.mTokens) {
      value = tokenWatcher.mNotificationQueue;
      tokenWatcher.mNotificationQueue = -1;
    }

    // Only 1 and 0 produce a callback, and the callbacks run outside the lock. For example, a
    // queue of 1 calls acquired() and leaves -1 behind, so a second run right after calls neither
    // method.
    if (value == 1) {
      tokenWatcher.acquired();
    } else if (value == 0) {
      tokenWatcher.released();
    }
  }

  /**
   * Empty body that the constructor call site ultimately targets; the field is assigned in the
   * real constructor instead.
   */
  private void $$robo$$android_os_TokenWatcher_1$__constructor__(TokenWatcher tokenWatcher) {}

  private void __constructor__(TokenWatcher tokenWatcher) {
    $$robo$$android_os_TokenWatcher_1$__constructor__(tokenWatcher);
  }

  /**
   * The watcher whose queue run() drains. The two-argument constructor sets it; the public
   * no-argument constructor leaves it null.
   */
  TokenWatcher tokenWatcher;

  TokenWatcher$1(TokenWatcher tokenWatcher) {
    // Assigned before $$robo$init and siteConstructor, so anything those calls reach already sees
    // the watcher.
    this.tokenWatcher = tokenWatcher;
    $$robo$init();
    siteConstructor(this, tokenWatcher);
  }

  public TokenWatcher$1() {
    // Only initializes the data object; the constructor call site is not used on this path.
    $$robo$init();
  }

  @Override public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Holds the per-instance object from siteInit. It is transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    // The null check makes initialization happen at most once per instance, even if $$robo$init is
    // called again.
    if (__robo_data__ == null) {
      __robo_data__ = siteInit(this);
    }
  }

  private static void siteConstructor(TokenWatcher$1 instance, TokenWatcher tokenWatcher) {
    Linkage linked;
    linked = TokenWatcher$1.Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap receives the lookup, the site name, the exact call type, the private body
        // handle and the trailing int 0, matching bootstrapType's five parameters.
        linked = TokenWatcher$1.Linkage.keep(0, TokenWatcher$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // A failed link is cached too, so every later construction rethrows the same error without
        // retrying.
        linked = TokenWatcher$1.Linkage.keep(0, null, error);
      }
    }

    // invokeExact needs the static argument types to equal constructorType exactly,
    // (TokenWatcher$1, TokenWatcher)void, or it throws WrongMethodTypeException.
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(instance, tokenWatcher);
    } catch (Throwable thrown) {
      // Rethrows whatever the target threw, checked or not, without wrapping it.
      throw TokenWatcher$1.Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 holds the bootstrap handle shared by the constructor and run sites, so it is looked up
   * only once.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked;
    linked = TokenWatcher$1.Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = TokenWatcher$1.Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = TokenWatcher$1.Linkage.keep(1, null, TokenWatcher$1.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = TokenWatcher$1.Linkage.keep(1, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType() {
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
    MethodType type = MethodType.methodType(CallSite.class, parameters);
    return type;
  }

  private static MethodType constructorType() {
    Class[] parameters = new Class[]{TokenWatcher$1.class, TokenWatcher.class};
    MethodType type = MethodType.methodType(Void.TYPE, parameters);
    return type;
  }

  private static MethodHandle constructorHandle() {
    Linkage linked;
    linked = TokenWatcher$1.Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as the caller binds the private body directly, with no
        // virtual dispatch.
        linked = TokenWatcher$1.Linkage.keep(2, MethodHandles.lookup().findSpecial(TokenWatcher$1.class, "$$robo$$android_os_TokenWatcher_1$__constructor__", constructorBodyType(), TokenWatcher$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = TokenWatcher$1.Linkage.keep(2, null, TokenWatcher$1.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = TokenWatcher$1.Linkage.keep(2, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType constructorBodyType() {
    Class[] parameters = new Class[]{TokenWatcher.class};
    MethodType type = MethodType.methodType(Void.TYPE, parameters);
    return type;
  }

  /**
   * Same lazy pattern as siteConstructor, but for run(): the call site in cell 3 is linked once
   * and then invoked with only the instance.
   */
  private static void siteRun(TokenWatcher$1 instance) {
    Linkage linked;
    linked = TokenWatcher$1.Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = TokenWatcher$1.Linkage.keep(3, TokenWatcher$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
      } catch (LinkageError error) {
        linked = TokenWatcher$1.Linkage.keep(3, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw TokenWatcher$1.Linkage.pass(thrown);
    }
  }

  private static MethodType runType() {
    Class[] parameters = new Class[]{TokenWatcher$1.class};
    MethodType type = MethodType.methodType(Void.TYPE, parameters);
    return type;
  }

  private static MethodHandle runHandle() {
    Linkage linked;
    linked = TokenWatcher$1.Linkage.cells.get(4);
    if (linked == null) {
      try {
        // Binds the private run body, whose receiver becomes the call type's first parameter,
        // giving (TokenWatcher$1)void to match runType.
        linked = TokenWatcher$1.Linkage.keep(4, MethodHandles.lookup().findSpecial(TokenWatcher$1.class, "$$robo$$android_os_TokenWatcher_1$run", runBodyType(), TokenWatcher$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = TokenWatcher$1.Linkage.keep(4, null, TokenWatcher$1.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = TokenWatcher$1.Linkage.keep(4, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType runBodyType() {
    Class[] parameters = new Class[0];
    MethodType type = MethodType.methodType(Void.TYPE, parameters);
    return type;
  }

  /**
   * Uses bootstrapInit, which takes only lookup, name and type, with no implementation handle or
   * trailing int.
   */
  private static Object siteInit(TokenWatcher$1 instance) {
    Linkage linked;
    linked = TokenWatcher$1.Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = TokenWatcher$1.Linkage.keep(5, TokenWatcher$1.Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linked = TokenWatcher$1.Linkage.keep(5, null, error);
      }
    }

    try {
      // The cast gives the exact call a return type of Object, which matches initType.
      return (Object) ((CallSite)linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw TokenWatcher$1.Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked;
    linked = TokenWatcher$1.Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = TokenWatcher$1.Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linked = TokenWatcher$1.Linkage.keep(6, null, TokenWatcher$1.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = TokenWatcher$1.Linkage.keep(6, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    MethodType type = MethodType.methodType(CallSite.class, parameters);
    return type;
  }

  private static MethodType initType() {
    Class[] parameters = new Class[]{TokenWatcher$1.class};
    MethodType type = MethodType.methodType(Object.class, parameters);
    return type;
  }

  /**
   * One lazily filled slot per linked item, with a result that is shared by all instances and
   * threads.
   */
  private static final class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 run site, 4 run body, 5
     * init site, 6 init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet lets only the first writer win. A thread that loses the race discards its
      // own result and returns the stored one, so all callers see the same value or error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached error is rethrown on every access instead of linking again.
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        // Errors pass through unchanged; any other throwable from the bootstrap is wrapped in
        // BootstrapMethodError.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Accepts only a bootstrap whose first of at least two parameters is a Lookup. The result
        // then passes through identity on the class in arguments[2], which checks it against that
        // type.
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective lookup failure to the LinkageError kind that matches it, returning a
     * LinkageError cause as it is.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      } else {
        LinkageError error;
        // IncompatibleClassChangeError is the fallback; the checks below replace it when the
        // exception is an access, method or field lookup failure.
        error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) {
          error = new IllegalAccessError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(thrown.getMessage());
        }

        // The cause becomes the exception's own cause when it has one, and otherwise the exception
        // itself.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    /**
     * The type variable T is erased, so the cast never checks anything and checked exceptions are
     * thrown without being declared. The RuntimeException return type lets callers write "throw
     * pass(...)".
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
