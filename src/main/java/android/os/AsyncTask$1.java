/*
 * Hands out threads named "AsyncTask #1", "AsyncTask #2" and so on, but its constructor body and
 * newThread never run directly: each goes through a Robolectric call site. The constructor and
 * newThread each call a static site$ method. That method links a CallSite once through
 * InvokeDynamicSupport, passing a handle to the private $$robo$$ method that holds the real body,
 * and then invokes the site's target. Linked sites, handles and linking errors are cached per
 * class in Linkage$ cells, which all instances share. The constructor fills __robo_data__ through
 * $$robo$init before it dispatches the constructor body.
 */
package android.os;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A ThreadFactory whose state is a single counter, set by the constructor body and advanced by
 * each newThread call.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class AsyncTask$1 implements ThreadFactory, ShadowedObject {
  /**
   * Per-instance data returned by the "initializing" call site; it is transient, so Java
   * serialization skips it.
   */
  public transient Object __robo_data__;
  /**
   * Numbers the threads this factory creates; the atomic increment gives concurrent newThread
   * calls distinct numbers.
   */
  private AtomicInteger mCount;

  private void $$robo$$android_os_AsyncTask_1$__constructor__() {
    // Starting at 1 makes the first name "AsyncTask #1"; newThread relies on this having run,
    // since mCount is assigned nowhere else.
    mCount = new AtomicInteger(1);
  }

  private final Thread $$robo$$android_os_AsyncTask_1$newThread(Runnable r) {
    // getAndIncrement returns the old value, so the calls yield "AsyncTask #1", then "AsyncTask
    // #2", and so on; after Integer.MAX_VALUE the counter wraps to negative numbers.
    return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
  }

  private void __constructor__() {
    $$robo$$android_os_AsyncTask_1$__constructor__();
  }

  /**
   * Init comes first so the instance has its data before the constructor site runs; the real body
   * then runs only if the linked target calls it.
   */
  AsyncTask$1() {
    $$robo$init();
    site$0(this);
  }

  @Override
  public Thread newThread(Runnable runnable) {
    // The real body is reached only through the cached call site, so whatever the bootstrap linked
    // decides what runs.
    return site$1(this, runnable);
  }

  protected void $$robo$init() {
    // The null check runs the "initializing" site at most once per instance, even if $$robo$init
    // is called again.
    if (__robo_data__ == null) {
      __robo_data__ = site$2(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Dispatches the constructor body through Robolectric's bootstrap.
  private static void site$0(AsyncTask$1 self) {
    // Cell 0 holds the linked constructor site, or the LinkageError from the first attempt to link
    // it.
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap gets the lookup, the name, the call type (AsyncTask$1)void, the handle to
        // the real constructor body and the int 0; site() rejects a target whose type differs from
        // type$1.
        linked = Linkage$.keep(0,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
            null);
      } catch (LinkageError error) {
        // A failed link is cached, so every later construction rethrows the same error instead of
        // retrying.
        linked = Linkage$.keep(0, null, error);
      }
    }
    // invokeExact needs the call shape (AsyncTask$1)void to match the target type exactly, which
    // site() checked when linking.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      // pass rethrows checked exceptions from the target unchanged; the leading throw only
      // satisfies Java's flow rules.
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodHandle handle$0() {
    // Cell 1 caches the bootstrap handle, which both site$0 and site$1 reuse.
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective lookup failures become the matching LinkageError, so the cell stores one
        // error type.
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$0() {
    // These parameter types must match InvokeDynamicSupport.bootstrap exactly, or findStatic
    // throws NoSuchMethodException.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$1() {
    Class<?>[] parameters = {AsyncTask$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handle$1() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with AsyncTask$1 as the special caller binds the private body without
        // virtual dispatch; the receiver is prepended, giving (AsyncTask$1)void to match type$1.
        linked = Linkage$.keep(2,
            MethodHandles.lookup()
                .findSpecial(AsyncTask$1.class, "$$robo$$android_os_AsyncTask_1$__constructor__", type$2(),
                    AsyncTask$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(2, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$2() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  // Dispatches newThread through Robolectric's bootstrap.
  private static Thread site$1(AsyncTask$1 self, Runnable runnable) {
    // Cell 3 holds the newThread site; it is linked the same way as the constructor site but with
    // type$3 and handle$2.
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "newThread", type$3(), handle$2(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try {
      // The cast to Thread keeps the call type exact, (AsyncTask$1,Runnable)Thread; any other
      // static type would throw WrongMethodTypeException.
      return (Thread) ((CallSite) linked.get()).getTarget().invokeExact(self, runnable);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$3() {
    Class<?>[] parameters = {AsyncTask$1.class, Runnable.class};
    return MethodType.methodType(Thread.class, parameters);
  }

  private static MethodHandle handle$2() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4,
            MethodHandles.lookup()
                .findSpecial(AsyncTask$1.class, "$$robo$$android_os_AsyncTask_1$newThread", type$4(),
                    AsyncTask$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(4, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$4() {
    Class<?>[] parameters = {Runnable.class};
    return MethodType.methodType(Thread.class, parameters);
  }

  // Obtains the shadow data for a new instance.
  private static Object site$2(AsyncTask$1 self) {
    // Cell 5 links "initializing" through bootstrapInit, which takes only the lookup, name and
    // type, with no real-body handle.
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()),
            null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(5, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodHandle handle$3() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(6, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$5() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$6() {
    Class<?>[] parameters = {AsyncTask$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each linked call site or method handle, or the error raised while linking it.
  private static final class Linkage$ {
    /**
     * Seven cells: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 newThread site, 4
     * newThread body, 5 initializing site, 6 bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // When threads race, only the first compareAndSet stores anything, and every caller gets
      // back the stored entry, so all of them use one linked value.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached error is thrown on each get, so a cell that failed once fails the same way every
      // time.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // arguments[0] is the lookup, [1] the name and [2] the MethodType; the check below
        // compares the target against [2].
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

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError already held as the cause is returned directly rather than wrapped again.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // IncompatibleClassChangeError is the default, replaced below by the specific error for each
      // known exception type; for example, NoSuchMethodException becomes NoSuchMethodError.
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
      // The new error's cause is the exception's own cause when it has one, otherwise the
      // exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is erased, so any throwable, checked or not, leaves without a throws clause
      // naming it.
      throw (T) thrown;
    }
  }
}
