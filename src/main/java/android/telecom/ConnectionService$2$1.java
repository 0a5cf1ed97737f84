/*
 * Defers one connection-creation request as a Runnable that holds every argument needed to call
 * createConnection later on the owning ConnectionService. The six-argument constructor stores the
 * arguments in fields, sets up the Robolectric per-instance data, and then calls the
 * "__constructor__" call site. run() does not call createConnection directly: it goes through a
 * call site linked lazily by Robolectric's InvokeDynamicSupport, whose default target is the
 * private method holding the real body. The nested Linkage$ class keeps each bootstrap handle,
 * target handle and call site in one of seven shared cells, so linking happens at most once per
 * cell for all instances.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ConnectionService$2$1 implements Runnable, ShadowedObject {

    /**
     * Robolectric per-instance data, set once by $$robo$init and returned by $$robo$getData. It is
     * transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    PhoneAccountHandle connectionManagerPhoneAccount;

    String id;

    ConnectionRequest request;

    boolean isIncoming;

    boolean isUnknown;

    /**
     * Handler that built this request; run() reaches the ConnectionService through its
     * connectionService field.
     */
    ConnectionService$2 handler;

    /**
     * Default target of the "__constructor__" call site reached from site$0. The fields are
     * already assigned before it runs, so its empty body leaves them unchanged.
     */
    private void $$robo$$android_telecom_ConnectionService_2_1$__constructor__(
        ConnectionService$2 handler,
        PhoneAccountHandle connectionManagerPhoneAccount,
        String id,
        ConnectionRequest request,
        boolean isIncoming,
        boolean isUnknown
    ) {
    }

  private void __constructor__(ConnectionService$2 handler, PhoneAccountHandle connectionManagerPhoneAccount, String id, ConnectionRequest request, boolean isIncoming, boolean isUnknown) {
    $$robo$$android_telecom_ConnectionService_2_1$__constructor__(handler, connectionManagerPhoneAccount, id, request, isIncoming, isUnknown);
  }

  /**
   * The fields must be assigned before site$0 runs, so that whatever the constructor call site
   * does sees a fully populated request.
   */
  ConnectionService$2$1(ConnectionService$2 handler, PhoneAccountHandle connectionManagerPhoneAccount, String id, ConnectionRequest request, boolean isIncoming, boolean isUnknown) {
    this.handler = handler;
    this.connectionManagerPhoneAccount = connectionManagerPhoneAccount;
    this.id = id;
    this.request = request;
    this.isIncoming = isIncoming;
    this.isUnknown = isUnknown;
    // Runs before site$0, so __robo_data__ already exists when the constructor call site fires.
    this.$$robo$init();
    // Passes this instance first, then the same six arguments in the order type$1 declares,
    // because invokeExact needs an exact signature match.
    site$0(this, handler, connectionManagerPhoneAccount, id, request, isIncoming, isUnknown);
  }

    /**
     * Body of run(), reached only through the call site in cell 3. It forwards the five stored
     * values unchanged to createConnection.
     */
    private final void $$robo$$android_telecom_ConnectionService_2_1$run() {
        this.handler.connectionService.createConnection(this.connectionManagerPhoneAccount, this.id, this.request, this.isIncoming, this.isUnknown);
    }

  @Override
  public void run() {
    site$1(this);
    return;
  }
  
  /**
   * Only initializes Robolectric data; the request fields keep their defaults (null and false).
   */
  public ConnectionService$2$1() {
    $$robo$init();
  }
  
  protected void $$robo$init() {
    // The null check keeps a second call from replacing data that an earlier $$robo$init already
    // set.
    if(__robo_data__ == null) {
      __robo_data__ = site$2(this);
    }
  }
  
  public Object $$robo$getData() {
    return __robo_data__;
  }

  
  /**
   * Looks up cell 0 and links the "__constructor__" call site on first use. A LinkageError from
   * linking is cached as well, so every later construction rethrows that same error instead of
   * retrying.
   */
  private static void site$0(final ConnectionService$2$1 __robo_receiver, final ConnectionService$2 handler, final PhoneAccountHandle connectionManagerPhoneAccount, final String id, final ConnectionRequest request, final boolean isIncoming, final boolean isUnknown) {
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null) {
      try {
        // The bootstrap receives the lookup, name, call type, target handle and a trailing int 0,
        // matching the five parameters in type$0.
        linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(0, null, thrown);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(__robo_receiver, handler, connectionManagerPhoneAccount, id, request, isIncoming, isUnknown);
    } catch(Throwable t) {
      // Rethrows whatever the target threw, checked or not, without wrapping it.
      throw Linkage$.pass(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once and shares it through cell 1. The
   * "__constructor__" and "run" call sites both use it.
   */
  private static MethodHandle handle$0() {
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage$.keep(1, null, Linkage$.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(1, null, thrown);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType type$0() {
    Class<?>[] components = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
    return MethodType.methodType(CallSite.class, components);
  }

  /**
   * Call-site type: the receiver comes first, followed by the six constructor arguments, returning
   * void.
   */
  private static MethodType type$1() {
    Class<?>[] components = new Class<?>[]{ConnectionService$2$1.class, ConnectionService$2.class, PhoneAccountHandle.class, String.class, ConnectionRequest.class, Boolean.TYPE, Boolean.TYPE};
    return MethodType.methodType(Void.TYPE, components);
  }

  private static MethodHandle handle$1() {
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with this class as the special caller binds the private method non-virtually
        // and puts the receiver first. The six-parameter type$2 therefore becomes the
        // seven-parameter type$1.
        linkage = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ConnectionService$2$1.class, "$$robo$$android_telecom_ConnectionService_2_1$__constructor__", type$2(), ConnectionService$2$1.class), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage$.keep(2, null, Linkage$.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(2, null, thrown);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType type$2() {
    Class<?>[] components = new Class<?>[]{ConnectionService$2.class, PhoneAccountHandle.class, String.class, ConnectionRequest.class, Boolean.TYPE, Boolean.TYPE};
    return MethodType.methodType(Void.TYPE, components);
  }

  /**
   * Same lazy linking as site$0, for "run" in cell 3. Its single argument is the receiver.
   */
  private static void site$1(final ConnectionService$2$1 __robo_receiver) {
    Linkage$ linkage = Linkage$.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2(), 0), null);
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(3, null, thrown);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(__robo_receiver);
    } catch(Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$3() {
    Class<?>[] components = new Class<?>[]{ConnectionService$2$1.class};
    return MethodType.methodType(Void.TYPE, components);
  }

  private static MethodHandle handle$2() {
    Linkage$ linkage = Linkage$.cells.get(4);
    if (linkage == null) {
      try {
        // With findSpecial the empty parameter list of type$4 becomes (ConnectionService$2$1)void,
        // which equals type$3, so the check in Linkage$.site passes.
        linkage = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ConnectionService$2$1.class, "$$robo$$android_telecom_ConnectionService_2_1$run", type$4(), ConnectionService$2$1.class), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage$.keep(4, null, Linkage$.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(4, null, thrown);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType type$4() {
    Class<?>[] components = new Class<?>[]{};
    return MethodType.methodType(Void.TYPE, components);
  }

  /**
   * Links the "initializing" site in cell 5 through bootstrapInit. Unlike the other two sites, it
   * passes no target handle and no int, and it returns the data object stored in __robo_data__.
   */
  private static Object site$2(final ConnectionService$2$1 __robo_receiver) {
    Linkage$ linkage = Linkage$.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(5, null, thrown);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(__robo_receiver);
    } catch(Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodHandle handle$3() {
    Linkage$ linkage = Linkage$.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage$.keep(6, null, Linkage$.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(6, null, thrown);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Three-parameter bootstrap signature (lookup, name, type), as bootstrapInit is called without
   * the extra target and int arguments.
   */
  private static MethodType type$5() {
    Class<?>[] components = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, components);
  }

  private static MethodType type$6() {
    Class<?>[] components = new Class<?>[]{ConnectionService$2$1.class};
    return MethodType.methodType(Object.class, components);
  }

  // Caches lazily linked call sites and method handles, or the error raised while linking them.
  private static final class Linkage$ {

      /**
       * One slot for each cached linkage, indexes 0 to 6. Every use above names a fixed index, so
       * this length has to change with them.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

      final Object value;

      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      static Linkage$ keep(int cell, Object value, LinkageError error) {
        // Only the first writer wins. A thread that loses the race gets the stored entry back, so
        // all threads end up sharing one linkage for each cell.
        cells.compareAndSet(cell, null, new Linkage$(value, error));
        return cells.get(cell);
      }

      Object get() {
        if (error != null) {
          // A cached failure is rethrown on every access, so a cell that failed to link never
          // retries.
          throw error;
        }
        return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
          Object callsite = bootstrap.invokeWithArguments(arguments);
          if (!(callsite instanceof CallSite)) throw new ClassCastException();
          // arguments[2] is the MethodType handed to the bootstrap. The returned site must have
          // exactly that type, or invokeExact at the caller would fail.
          if (!((CallSite) callsite).getTarget().type().equals(arguments[2]))
            throw new WrongMethodTypeException();
          return callsite;
        } catch (Error e) {
          // Errors such as a LinkageError pass through unchanged. Any other throwable is wrapped
          // below as a BootstrapMethodError.
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
          if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          Class<?> constant = (Class<?>) arguments[2];
          return MethodHandles.identity(constant).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }

      static LinkageError failure(ReflectiveOperationException e) {
        // If the reflective failure already wraps a LinkageError, that error is returned directly
        // and not wrapped again.
        if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          error = new IllegalAccessError(e.getMessage());
        }
        // The checks run in order and a later match replaces an earlier one, so the most specific
        // error is kept. For example, NoSuchMethodException gives NoSuchMethodError, and an
        // unlisted subtype stays IncompatibleClassChangeError.
        if (e instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(e.getMessage());
        }
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        // The unchecked cast lets any Throwable escape without a throws clause. The declared
        // return value exists only so callers can write "throw pass(t)".
        throw (T) t;
      }
    }
}
