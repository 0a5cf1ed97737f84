/*
 * Holds a process id, user id and group id, fixed at construction and read back through three
 * getters. The constructor and each getter run through their own java.lang.invoke call site rather
 * than directly. On first use, a static invoke helper links that call site by passing
 * Robolectric's InvokeDynamicSupport bootstrap a findSpecial handle to the matching private
 * $$robo$$ body. Eleven cache slots in Linkage.cs, shared by all instances, hold the linked call
 * sites, handles and any linking errors, and only the first result stored in a slot is used. Each
 * constructor calls $$robo$init first, so __robo_data__ is set before the routed constructor body
 * runs.
 */
package android.net;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Holds the pid, uid and gid of a process.
 */
public class Credentials implements ShadowedObject{

  /**
   * pid, uid and gid are written only by the three-argument constructor body; the no-argument
   * constructor leaves all three at 0.
   */
  private int pid;
          private int uid;
          private int gid;

          /**
           * Reached through the slot-0 call site; the argument order pid, uid, gid must match the
           * public constructor, as the call site passes them positionally.
           */
          private void $$robo$$android_net_Credentials$__constructor__(int pid, int uid, int gid) {
              this.pid = pid;
              this.uid = uid;
              this.gid = gid;
          }

          /**
           * Getter bodies bound by findSpecial; each only reads its field, with no check on its
           * value.
           */
          private  final int $$robo$$android_net_Credentials$getPid() {
              return pid;
          }

          private  final int $$robo$$android_net_Credentials$getUid() {
              return uid;
          }

          private  final int $$robo$$android_net_Credentials$getGid() {
              return gid;
          }

      /**
       * Plain forwarder to the constructor body; invokeConstructor binds the $$robo$$ method by
       * name, so it does not pass through here.
       */
      private void __constructor__(int pid, int uid, int gid) {
  $$robo$$android_net_Credentials$__constructor__(pid,uid,gid);
}
/**
 * Sets the data field before the routed body runs, then passes all three values unchanged.
 */
public Credentials(int pid, int uid, int gid) { $$robo$init();
  invokeConstructor(this,pid,uid,gid);
}
/**
 * Each getter has its own call site (slots 3, 5, 7) and body handle (slots 4, 6, 8), though all
 * three share the type (Credentials)int.
 */
public int getPid() {
  return invokePid(this);
}
public int getUid() {
  return invokeUid(this);
}
public int getGid() {
  return invokeGid(this);
}

  /**
   * Per-instance data from the init call site; transient so Java serialization skips it.
   */
  public transient java.lang.Object __robo_data__;
/**
 * Only sets the data field; no constructor body runs, so new Credentials().getPid() returns 0, as
 * do getUid and getGid.
 */
public Credentials() {$$robo$init();}

/**
 * Repeat calls keep the first value, since the init call site runs only while the field is null.
 */
protected void $$robo$init() {
  if (__robo_data__ == null) {
    __robo_data__ = invokeInitializing(this);
  }
}

public java.lang.Object $$robo$getData() {
  return __robo_data__;
}


/**
 * Pattern shared by every invoke helper: read the slot, link on a miss, cache the result or
 * LinkageError through keep, then call the cached call site's current target.
 */
private static void invokeConstructor(Credentials self, int pid, int uid, int gid) {
  Linkage linked = Linkage.cs.get(0);
  if (linked == null) {
    try {
      // Bootstrap arguments are lookup, name, type, handle and 0; linkCallSite checks the returned
      // target against the type at index 2, here (Credentials, int, int, int)void.
      linked = Linkage.keep(0,
          Linkage.linkCallSite(bootstrap(), MethodHandles.lookup(), "__constructor__", bootstrap$type(), bootstrap$handle(), 0),
          null);
    } catch (LinkageError error) {
      // A failed link is cached too, so every later construction rethrows this same error instead
      // of retrying.
      linked = Linkage.keep(0, null, error);
    }
  }
  // getTarget is read on every call, so a changed call site target takes effect at the next
  // construction.
  try {
    ((CallSite) linked.get()).getTarget().invokeExact(self, pid, uid, gid);
  } catch (Throwable thrown) {
    // pass rethrows whatever the target threw without wrapping it.
    throw Linkage.pass(thrown);
  }
}

/**
 * Resolves InvokeDynamicSupport.bootstrap once into slot 1; the constructor and all three getter
 * call sites are linked through it.
 */
private static java.lang.invoke.MethodHandle bootstrap() {
  Linkage linked = Linkage.cs.get(1);
  if (linked == null) {
    try {
      linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrap",
                    MethodType.methodType(
                            CallSite.class,
                            java.lang.invoke.MethodHandles.Lookup.class,
                            java.lang.String.class,
                            java.lang.invoke.MethodType.class,
                            java.lang.invoke.MethodHandle.class,
                            int.class
                    )
            ), null);
    } catch (ReflectiveOperationException e) {
      // failure converts the reflective exception into the matching LinkageError, so lookup
      // failures and link failures look alike to callers.
      linked = Linkage.keep(1, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linked = Linkage.keep(1, null, e);
    }
  }
  return (MethodHandle) linked.get();
}

/**
 * The receiver comes first, then the three ints, with a void result. This equals the findSpecial
 * handle's type once findSpecial prepends the receiver to (int, int, int)void.
 */
private static java.lang.invoke.MethodType bootstrap$type() {
              return MethodType.methodType(
                      void.class,
                      new Class[] { Credentials.class, int.class, int.class, int.class }
              );
          }

/**
 * findSpecial with this class as caller binds the private constructor body without virtual
 * dispatch.
 */
private static java.lang.invoke.MethodHandle bootstrap$handle() {
  Linkage linked = Linkage.cs.get(2);
  if (linked == null) {
              try {
                  linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                      Credentials.class,
                      "$$robo$$android_net_Credentials$__constructor__",
                      MethodType.methodType(
                            void.class,
                            new Class[] { int.class, int.class, int.class }
                      ),
                      Credentials.class
                  ), null);
                } catch (ReflectiveOperationException e) {
                    linked = Linkage.keep(2, null, Linkage.failure(e));
                } catch (LinkageError e) {
                    linked = Linkage.keep(2, null, e);
                }
  }
  return (MethodHandle) linked.get();
}

/**
 * Links slot 3 with the shared getter type and the getPid body handle from slot 4.
 */
private static int invokePid(Credentials self) {
  Linkage linked = Linkage.cs.get(3);
  if (linked == null) {
    try {
      linked = Linkage.keep(3,
          Linkage.linkCallSite(bootstrap(), MethodHandles.lookup(), "getPid", bootstrap$type$getter(), bootstrap$handle$getPid(), 0),
          null);
    } catch (LinkageError error) {
      linked = Linkage.keep(3, null, error);
    }
  }
  try {
    // The (int) cast keeps the exact call type (Credentials)int; casting to Integer or Object
    // would make invokeExact throw WrongMethodTypeException.
    return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
  } catch (Throwable thrown) {
    throw Linkage.pass(thrown);
  }
}

/**
 * All three getter call sites use this type because each takes only the receiver and returns int;
 * a getter with another return type would need its own type.
 */
private static java.lang.invoke.MethodType bootstrap$type$getter() {
              return MethodType.methodType(
                      int.class,
                      new Class[] { Credentials.class }
              );
          }

/**
 * The handle's declared type ()int becomes (Credentials)int once findSpecial prepends the
 * receiver, matching the shared getter type.
 */
private static java.lang.invoke.MethodHandle bootstrap$handle$getPid() {
  Linkage linked = Linkage.cs.get(4);
  if (linked == null) {
              try {
                  linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                      Credentials.class,
                      "$$robo$$android_net_Credentials$getPid",
                      MethodType.methodType(
                            int.class,
                            new Class[] {}
                      ),
                      Credentials.class
                  ), null);
                } catch (ReflectiveOperationException e) {
                    linked = Linkage.keep(4, null, Linkage.failure(e));
                } catch (LinkageError e) {
                    linked = Linkage.keep(4, null, e);
                }
  }
  return (MethodHandle) linked.get();
}

/**
 * Same steps as invokePid, on slots 5 and 6.
 */
private static int invokeUid(Credentials self) {
  Linkage linked = Linkage.cs.get(5);
  if (linked == null) {
    try {
      linked = Linkage.keep(5,
          Linkage.linkCallSite(bootstrap(), MethodHandles.lookup(), "getUid", bootstrap$type$getter(), bootstrap$handle$getUid(), 0),
          null);
    } catch (LinkageError error) {
      linked = Linkage.keep(5, null, error);
    }
  }
  try {
    return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
  } catch (Throwable thrown) {
    throw Linkage.pass(thrown);
  }
}

private static java.lang.invoke.MethodHandle bootstrap$handle$getUid() {
  Linkage linked = Linkage.cs.get(6);
  if (linked == null) {
              try {
                  linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(
                      Credentials.class,
                      "$$robo$$android_net_Credentials$getUid",
                      MethodType.methodType(
                            int.class,
                            new Class[] {}
                      ),
                      Credentials.class
                  ), null);
                } catch (ReflectiveOperationException e) {
                    linked = Linkage.keep(6, null, Linkage.failure(e));
                } catch (LinkageError e) {
                    linked = Linkage.keep(6, null, e);
                }
  }
  return (MethodHandle) linked.get();
}

/**
 * Same steps as invokePid, on slots 7 and 8.
 */
private static int invokeGid(Credentials self) {
  Linkage linked = Linkage.cs.get(7);
  if (linked == null) {
    try {
      linked = Linkage.keep(7,
          Linkage.linkCallSite(bootstrap(), MethodHandles.lookup(), "getGid", bootstrap$type$getter(), bootstrap$handle$getGid(), 0),
          null);
    } catch (LinkageError error) {
      linked = Linkage.keep(7, null, error);
    }
  }
  try {
    return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
  } catch (Throwable thrown) {
    throw Linkage.pass(thrown);
  }
}

private static java.lang.invoke.MethodHandle bootstrap$handle$getGid() {
  Linkage linked = Linkage.cs.get(8);
  if (linked == null) {
              try {
                  linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(
                      Credentials.class,
                      "$$robo$$android_net_Credentials$getGid",
                      MethodType.methodType(
                            int.class,
                            new Class[] {}
                      ),
                      Credentials.class
                  ), null);
                } catch (ReflectiveOperationException e) {
                    linked = Linkage.keep(8, null, Linkage.failure(e));
                } catch (LinkageError e) {
                    linked = Linkage.keep(8, null, e);
                }
  }
  return (MethodHandle) linked.get();
}

/**
 * Links slot 9 through bootstrapInit, whose handle in slot 10 takes only lookup, name and type, so
 * no body handle or trailing 0 is passed.
 */
private static java.lang.Object invokeInitializing(Credentials self) {
  Linkage linked = Linkage.cs.get(9);
  if (linked == null) {
    try {
      linked = Linkage.keep(9,
          Linkage.linkCallSite(bootstrap$init$handle(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class,new Class[] { Credentials.class })),
          null);
    } catch (LinkageError error) {
      linked = Linkage.keep(9, null, error);
    }
  }
  try {
    return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
  } catch (Throwable thrown) {
    throw Linkage.pass(thrown);
  }
}

/**
 * Resolves InvokeDynamicSupport.bootstrapInit once; only invokeInitializing uses it.
 */
private static java.lang.invoke.MethodHandle bootstrap$init$handle() {
  Linkage linked = Linkage.cs.get(10);
  if (linked == null) {
    try {
                linked = Linkage.keep(10, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        MethodType.methodType(
                                CallSite.class,
                                java.lang.invoke.MethodHandles.Lookup.class,
                                java.lang.String.class,
                                java.lang.invoke.MethodType.class
                        )
                ), null);
    } catch (ReflectiveOperationException e) {
      linked = Linkage.keep(10, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linked = Linkage.keep(10, null, e);
    }
  }
  return (MethodHandle) linked.get();
}

/** Lazily links call sites and method handles, caching each result or failure in its own slot. */
private static final class Linkage {

  /**
   * One slot per call site or handle, indices 0 to 10; adding a slot needs this length raised, or
   * get on the new index throws IndexOutOfBoundsException.
   */
  static final AtomicReferenceArray<Linkage>  cs = new AtomicReferenceArray<Linkage>(11);

  /**
   * The linked CallSite or MethodHandle; null when linking failed.
   */
  final java.lang.Object target;

  /**
   * Error from a failed link; when non-null, get throws it instead of returning target.
   */
  final java.lang.LinkageError error;

  Linkage(java.lang.Object site, java.lang.LinkageError error) { this.target = site; this.error = error; }

  /**
   * compareAndSet keeps only the first value stored in a slot, so threads racing to link the same
   * slot all return that one value and drop their own.
   */
  static Linkage keep(int index, java.lang.Object target, java.lang.LinkageError error) {
    cs.compareAndSet(index, null, new Linkage(target, error));
    return cs.get(index);
  }

  /**
   * Throws the same cached error object on every call, so its stack trace points to the first
   * failed link.
   */
  java.lang.Object get() {
    if (error != null) {
      throw error;
    }
    return target;
  }

  /**
   * arguments[2] is the MethodType given to the bootstrap; a call site of another type is rejected
   * here. Errors propagate unchanged and other throwables are wrapped in BootstrapMethodError.
   */
  static java.lang.Object linkCallSite(java.lang.invoke.MethodHandle bsm, java.lang.Object... arguments) {
    try {
        Object callSite = bsm.invokeWithArguments(arguments);
        if (!(callSite instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
        if (!((java.lang.invoke.CallSite)callSite).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return callSite;
    } catch (java.lang.Error e) {
      throw e;
    } catch (java.lang.Throwable t) {
      throw new java.lang.BootstrapMethodError(t);
    }
  }

  static java.lang.Object constant(java.lang.invoke.MethodHandle bsm, java.lang.Object... arguments) {
    try {
      if (bsm.type().parameterCount() < 2
          || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new java.lang.BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) arguments[2]).invoke(bsm.invokeWithArguments(arguments));
    } catch (java.lang.Error e) {
      throw e;
    } catch (java.lang.Throwable t) {
      throw new java.lang.BootstrapMethodError(t);
    }
  }

  /**
   * A cause that is already a LinkageError is returned as is. Otherwise, for example, an
   * IllegalAccessException without a cause becomes an IllegalAccessError with the same message and
   * that exception as its cause. Unmatched types become IncompatibleClassChangeError.
   */
  static java.lang.LinkageError failure(ReflectiveOperationException thrown) {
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

  /**
   * The unchecked cast lets a checked throwable escape undeclared; the RuntimeException return
   * type only allows callers to write throw pass(...) to end the branch.
   */
  static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
}
