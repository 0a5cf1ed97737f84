/*
 * Packages a video-available notification as a Runnable: the constructor captures one session
 * callback record, and run later calls onVideoAvailable on that record's session callback, passing
 * the record's session. Object setup, the constructor body and run each go through a call site
 * produced by Robolectric's InvokeDynamicSupport bootstrap methods. Call sites, bootstrap handles
 * and target handles are memoized in seven static Linkage slots shared across instances. A failure
 * to build any of them is memoized too and rethrown on later use.
 */
package android.media.tv;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TvInputManager$SessionCallbackRecord$7 implements Runnable, ShadowedObject {
    /**
     * Object handed back by the initializing call site; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Read by the run body for mSessionCallback and mSession; left null by the public no-arg
     * constructor.
     */
    TvInputManager.SessionCallbackRecord owner;

    /**
     * Target of the constructor call site; its body does nothing with owner, so the constructor
     * stores the field itself.
     */
    private void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_7$__constructor__(TvInputManager.SessionCallbackRecord owner) {}

    private void __constructor__(TvInputManager.SessionCallbackRecord owner) {
        $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_7$__constructor__(owner);
    }

    /**
     * Assigns owner first, then lets $$robo$init obtain the instance data, then enters the
     * constructor call site, so the site is entered with owner and __robo_data__ already set.
     */
    TvInputManager$SessionCallbackRecord$7(TvInputManager.SessionCallbackRecord sessionCallbackRecord) {
        owner = sessionCallbackRecord;
        $$robo$init();
        linkConstructor(this, sessionCallbackRecord);
    }

    @Override
    public void run() {
        // Enters the run call site cached in slot 3; the private body below is not called directly
        // here.
        linkRun(this);
    }

    /**
     * Public no-arg form: only the per-object data is set up.
     */
    public TvInputManager$SessionCallbackRecord$7() {
        $$robo$init();
    }

    /**
     * Reports that video is available for the owner's session; no other argument is passed.
     */
    private final void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_7$run() {
        owner.mSessionCallback.onVideoAvailable(owner.mSession);
    }

protected void $$robo$init() {
// Guarded so the init site runs only while the field is empty, keeping the first data object.
if (__robo_data__ == null) { __robo_data__ = linkInit(this); }
}

public Object $$robo$getData() { return __robo_data__; }

/**
 * Slot 0 caches the __constructor__ site of type (this class, record)void. Building it needs the
 * bootstrap handle (slot 1) and the target handle (slot 2). A LinkageError from either, or from
 * Linkage.site, is cached in slot 0 instead, so every later construction rethrows that same error.
 */
private static void linkConstructor(TvInputManager$SessionCallbackRecord$7 self, TvInputManager.SessionCallbackRecord sessionCallbackRecord) {
  Linkage lazy = Linkage.cells.get(0);
  if (lazy == null) {
    try {
      lazy = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorTarget(), 0), null);
    } catch (LinkageError e) {
      lazy = Linkage.keep(0, null, e);
    }
  }
  // Arguments must match (this class, record)void exactly for invokeExact; that is the type site
  // verified on the target.
  try {
    ((CallSite) lazy.get()).getTarget().invokeExact(self, sessionCallbackRecord);
  } catch (Throwable t) {
    // Rethrows whatever the target threw, checked or not, unchanged.
    throw Linkage.<RuntimeException>pass(t);
  }
}

/**
 * Slot 1: handle to the five-parameter static bootstrap method; a missing or inaccessible method
 * becomes NoSuchMethodError or IllegalAccessError through Linkage.failure.
 */
private static MethodHandle bootstrapHandle() {
  Linkage lazy = Linkage.cells.get(1);
  if (lazy == null) {
    try {
      lazy = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
    } catch (java.lang.ReflectiveOperationException e) {
      lazy = Linkage.keep(1, null, Linkage.failure(e));
    } catch (LinkageError e) {
      lazy = Linkage.keep(1, null, e);
    }
  }
  return (MethodHandle) lazy.get();
}

private static MethodType bootstrapType() {
  Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
  return MethodType.methodType(CallSite.class, parameters);
}

private static MethodType constructorType() {
  Class<?>[] parameters = {TvInputManager$SessionCallbackRecord$7.class, TvInputManager.SessionCallbackRecord.class};
  return MethodType.methodType(void.class, parameters);
}

private static MethodHandle constructorTarget() {
  Linkage lazy = Linkage.cells.get(2);
  if (lazy == null) {
    try {
      // findSpecial from this class reaches the private empty body non-virtually; with the
      // receiver prepended its type is (this class, record)void, matching constructorType.
      lazy = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$7.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_7$__constructor__", targetConstructorType(), TvInputManager$SessionCallbackRecord$7.class), null);
    } catch (java.lang.ReflectiveOperationException e) {
      lazy = Linkage.keep(2, null, Linkage.failure(e));
    } catch (LinkageError e) {
      lazy = Linkage.keep(2, null, e);
    }
  }
  return (MethodHandle) lazy.get();
}

private static MethodType targetConstructorType() {
  Class<?>[] parameters = {TvInputManager.SessionCallbackRecord.class};
  return MethodType.methodType(void.class, parameters);
}

/**
 * Slot 3 caches the run site, built from the slot 1 bootstrap and the slot 4 target with the extra
 * int 0.
 */
private static void linkRun(TvInputManager$SessionCallbackRecord$7 self) {
  Linkage lazy = Linkage.cells.get(3);
  if (lazy == null) {
    try {
      lazy = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runTarget(), 0), null);
    } catch (LinkageError e) {
      lazy = Linkage.keep(3, null, e);
    }
  }
  try {
    ((CallSite) lazy.get()).getTarget().invokeExact(self);
  } catch (Throwable t) {
    throw Linkage.<RuntimeException>pass(t);
  }
}

private static MethodType runType() {
  Class<?>[] parameters = {TvInputManager$SessionCallbackRecord$7.class};
  return MethodType.methodType(void.class, parameters);
}

private static MethodHandle runTarget() {
  Linkage lazy = Linkage.cells.get(4);
  if (lazy == null) {
    try {
      lazy = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$7.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_7$run", targetRunType(), TvInputManager$SessionCallbackRecord$7.class), null);
    } catch (java.lang.ReflectiveOperationException e) {
      lazy = Linkage.keep(4, null, Linkage.failure(e));
    } catch (LinkageError e) {
      lazy = Linkage.keep(4, null, e);
    }
  }
  return (MethodHandle) lazy.get();
}

/**
 * No parameters here; the receiver added by findSpecial makes the handle (this class)void, as
 * runType expects.
 */
private static MethodType targetRunType() {
  Class<?>[] parameters = {};
  return MethodType.methodType(void.class, parameters);
}

/**
 * Slot 5 caches a site from bootstrapInit (slot 6), which takes only lookup, name and type; the
 * name passed is initializing, and the site returns an Object for self.
 */
private static Object linkInit(TvInputManager$SessionCallbackRecord$7 self) {
  Linkage lazy = Linkage.cells.get(5);
  if (lazy == null) {
    try {
      lazy = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
    } catch (LinkageError e) {
      lazy = Linkage.keep(5, null, e);
    }
  }
  try {
    return (Object) ((CallSite) lazy.get()).getTarget().invokeExact(self);
  } catch (Throwable t) {
    throw Linkage.<RuntimeException>pass(t);
  }
}

private static MethodHandle bootstrapInitHandle() {
  Linkage lazy = Linkage.cells.get(6);
  if (lazy == null) {
    try {
      lazy = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
    } catch (java.lang.ReflectiveOperationException e) {
      lazy = Linkage.keep(6, null, Linkage.failure(e));
    } catch (LinkageError e) {
      lazy = Linkage.keep(6, null, e);
    }
  }
  return (MethodHandle) lazy.get();
}

private static MethodType bootstrapInitType() {
  Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
  return MethodType.methodType(CallSite.class, parameters);
}

private static MethodType initType() {
  Class<?>[] parameters = {TvInputManager$SessionCallbackRecord$7.class};
  return MethodType.methodType(Object.class, parameters);
}

private static final class Linkage {
  /**
   * Index map: 0 constructor site, 1 bootstrap, 2 constructor target, 3 run site, 4 run target, 5
   * init site, 6 init bootstrap.
   */
  static final AtomicReferenceArray<Linkage> cells =
      new AtomicReferenceArray<Linkage>(7);
  final Object value;
  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  /**
   * Never replaces a stored entry: after a lost race the caller receives the winner's Linkage, not
   * the one it just built.
   */
  static Linkage keep(int slot, Object result, LinkageError recorded) {
    cells.compareAndSet(slot, null, new Linkage(result, recorded));
    return cells.get(slot);
  }

  /**
   * Success and failure are both final: the same value or the same error object is produced each
   * time.
   */
  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

  /**
   * Checks that the bootstrap returned a CallSite whose target type equals args[2], the requested
   * MethodType; a mismatch or any non-Error exception ends as BootstrapMethodError, a LinkageError
   * that callers cache.
   */
  static Object site(MethodHandle bootstrap, Object... args) {
    try {
      Object built = bootstrap.invokeWithArguments(args);
      if (!(built instanceof CallSite)) {
        throw new ClassCastException();
      }
      if (!((CallSite) built).getTarget().type().equals(args[2])) {
        throw new WrongMethodTypeException();
      }
      return built;
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * Rejects a bootstrap with fewer than two parameters or whose first parameter is not Lookup.
   * Otherwise it passes the bootstrap's result through an identity handle for the class in
   * args[2], which casts the result to that class.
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
   * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
   * message and that exception as its cause.
   */
  static LinkageError failure(java.lang.ReflectiveOperationException cause) {
    if (cause.getCause() instanceof LinkageError) {
      return (LinkageError) cause.getCause();
    }
    LinkageError thrown = new IncompatibleClassChangeError(cause.getMessage());
    if (cause instanceof IllegalAccessException) {
      thrown = new IllegalAccessError(cause.getMessage());
    }
    if (cause instanceof NoSuchMethodException) {
      thrown = new NoSuchMethodError(cause.getMessage());
    }
    if (cause instanceof NoSuchFieldException) {
      thrown = new NoSuchFieldError(cause.getMessage());
    }
    thrown.initCause(cause.getCause() == null ? cause : cause.getCause());
    return thrown;
  }

  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
}
