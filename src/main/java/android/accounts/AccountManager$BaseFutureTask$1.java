/*
 * Builds an AccountManager-bound Callable whose constructor body, call method and per-instance
 * data setup each run through an invoke-dynamic call site, with Robolectric's InvokeDynamicSupport
 * as the bootstrap. The public constructor stores the manager, fills __robo_data__ through
 * $$robo$init, then invokes the "__constructor__" site, whose fallback target is the empty private
 * constructor body. call() goes through a "call" site in the same way. Each site, bootstrap handle
 * and fallback handle is linked lazily and cached in one of seven static Linkage slots that all
 * instances share, and a linking error is cached as well and rethrown on each later use.
 */
package android.accounts;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AccountManager$BaseFutureTask$1 implements Callable, ShadowedObject
{
  /**
   * Holds the object returned by the initializing call site. It is transient, so it is skipped by
   * serialization, and it stays null until $$robo$init runs.
   */
  public transient java.lang.Object __robo_data__;
  /**
   * Set before $$robo$init and the constructor site run, so both of them see the manager already
   * in place.
   */
  AccountManager accountManager;

  /**
   * The empty constructor body and the call body below are looked up by their exact names in
   * constructorHandle and callHandle, so renaming either one makes linking fail with
   * NoSuchMethodError.
   */
  private void $$robo$$android_accounts_AccountManager_BaseFutureTask_1$__constructor__(AccountManager accountManager)
  {
  }

  /**
   * Serves as the fallback target of the "call" site. Whenever the site dispatches to this body,
   * call() throws IllegalStateException.
   */
  private final Object $$robo$$android_accounts_AccountManager_BaseFutureTask_1$call() throws Exception
  {
    throw new IllegalStateException("this should never be called");
  }

  private void __constructor__(AccountManager accountManager)
  {
    $$robo$$android_accounts_AccountManager_BaseFutureTask_1$__constructor__(accountManager);
  }

  /**
   * The order matters here: the field is assigned first, then the data is initialized, then the
   * constructor site runs with the same manager.
   */
  AccountManager$BaseFutureTask$1(AccountManager accountManager)
  {
    this.accountManager = accountManager;
    $$robo$init();
    bindConstructor(this, accountManager);
  }

  @Override
  public Object call()
    throws Exception
  {
    // Checked exceptions thrown by the linked target reach the caller unwrapped, because
    // invokeCall rethrows them through Linkage.pass.
    return invokeCall(this);
  }

  /**
   * Only the data is set up here. accountManager stays null and the constructor site is never
   * invoked.
   */
  public AccountManager$BaseFutureTask$1()
  {
    $$robo$init();
  }

  protected void $$robo$init()
  {
    // This null check keeps the first data object, so the initializing site runs at most once per
    // instance.
    if (this.__robo_data__ == null)
      this.__robo_data__ = initialize(this);
  }

  public java.lang.Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  // Links the "__constructor__" call site once, then dispatches through it.
  private static void bindConstructor(AccountManager$BaseFutureTask$1 self, AccountManager accountManager)
  {
    // Slot 0 caches the constructor site. If another thread stored a site first, keep returns that
    // thread's site instead of this one.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      }
      catch (LinkageError error) {
        // A failed link is cached too, so every later construction rethrows the same LinkageError
        // from get() rather than retrying the link.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(self, accountManager);
    }
    catch (Throwable thrown) {
      // Rethrows whatever the target threw, checked or unchecked, without wrapping it.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle()
  {
    // Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, which the "__constructor__" and
    // "call" sites share.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error) {
        // failure turns the reflective exception into a LinkageError subtype, so it can be stored
        // in the same way as a direct LinkageError.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType()
  {
    // Matches bootstrap's parameters: lookup, site name, site type, fallback handle and an int.
    // Callers pass 0 for the trailing int.
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
  }

  private static MethodType constructorType()
  {
    // The site type is void taking the instance and then the manager, which is exactly the
    // argument list bindConstructor passes to invokeExact.
    return MethodType.methodType(Void.TYPE, new Class[] { AccountManager$BaseFutureTask$1.class, AccountManager.class });
  }

  private static MethodHandle constructorHandle()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as the caller binds the private body without virtual
        // dispatch. The resulting handle takes the receiver first, so its type equals
        // constructorType.
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(AccountManager$BaseFutureTask$1.class, "$$robo$$android_accounts_AccountManager_BaseFutureTask_1$__constructor__", superConstructorType(), AccountManager$BaseFutureTask$1.class),
            null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType superConstructorType()
  {
    // Lists only the body's own parameters, because findSpecial adds the receiver type in front.
    return MethodType.methodType(Void.TYPE, new Class[] { AccountManager.class });
  }

  private static Object invokeCall(AccountManager$BaseFutureTask$1 self)
  {
    // Slot 3 caches the "call" site, which is linked with callHandle as its fallback.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "call", callType(), callHandle(), 0), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The cast to Object makes the invokeExact type equal callType. A different static return
      // type would throw WrongMethodTypeException.
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
    }
    catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType callType()
  {
    // Used for both the "call" site and the initializing site, since each of them takes the
    // instance and returns Object.
    return MethodType.methodType(Object.class, new Class[] { AccountManager$BaseFutureTask$1.class });
  }

  private static MethodHandle callHandle()
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(AccountManager$BaseFutureTask$1.class, "$$robo$$android_accounts_AccountManager_BaseFutureTask_1$call", noArgCallType(), AccountManager$BaseFutureTask$1.class),
            null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType noArgCallType()
  {
    return MethodType.methodType(Object.class, new Class[0]);
  }

  private static Object initialize(AccountManager$BaseFutureTask$1 self)
  {
    // Slot 5 holds the initializing site. It is built with the three-argument bootstrapInit, so it
    // gets no fallback handle and no int.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", callType()),
            null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
    }
    catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initHandle()
  {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapInitType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  // Caches each linked call site or handle (or the error from linking it) per slot.
  private static final class Linkage
  {
    /**
     * Slots 0 to 6 each belong to one site or handle above. Once a slot is set, keep never
     * replaces it.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error)
    {
      // compareAndSet keeps only the first Linkage stored in a slot. The re-read returns that
      // winner, so threads racing to link all end up with the same site or the same error.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get()
    {
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... args)
    {
      try
      {
        Object result = bootstrap.invokeWithArguments(args);
        // The bootstrap result is rejected unless it is a CallSite whose target type equals the
        // requested site type in args[2]. For example, callType is checked for the "call" site.
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        CallSite site = (CallSite)result;
        if (!site.getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        // Errors other than these pass through unchanged, while any other throwable is wrapped.
        // BootstrapMethodError is a LinkageError, so callers catch it and cache it.
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args)
    {
      try
      {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
        {
          throw new BootstrapMethodError();
        }
        Class<?> target = (Class<?>)args[2];
        return MethodHandles.identity(target).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException e)
    {
      // A LinkageError cause is reused as it is. Otherwise the subtype follows the exception kind:
      // for example, NoSuchMethodException becomes NoSuchMethodError, and an unmatched kind stays
      // IncompatibleClassChangeError.
      if ((e.getCause() instanceof LinkageError)) {
        return (LinkageError)e.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if ((e instanceof IllegalAccessException)) {
        result = new IllegalAccessError(e.getMessage());
      }
      if ((e instanceof NoSuchMethodException)) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if ((e instanceof NoSuchFieldException)) {
        result = new NoSuchFieldError(e.getMessage());
      }
      // The new error's cause is the original's cause when there is one, and otherwise the
      // exception itself.
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T
    {
      // The cast to T is erased, so checked exceptions escape without being declared. The
      // RuntimeException return type exists only so callers can write throw.
      throw (T)e;
    }
  }
}
