/*
 * Defers a video-size change to a Runnable: the constructor captures the callback record and the
 * new width and height, and run later calls onVideoSizeChanged on the record's session callback
 * with the record's session. The constructor body and run are each reached through a call site
 * built lazily by Robolectric's InvokeDynamicSupport bootstrap methods, not by direct calls. Each
 * instance also gets its per-object data from a third such site. The nested Linkage class caches
 * every bootstrap handle, target handle and call site in seven static slots shared by all
 * instances. Each slot keeps the first result stored, success or LinkageError, for the life of the
 * class.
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

public class TvInputManager$SessionCallbackRecord$6 implements Runnable, ShadowedObject {
    /**
     * Per-instance data returned by the init call site, filled by $$robo$init and exposed through
     * $$robo$getData; transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Record whose mSessionCallback and mSession are read when the run body executes; null for
     * instances made by the public no-arg constructor.
     */
    TvInputManager.SessionCallbackRecord owner;
    /**
     * Width and height are forwarded unchanged to onVideoSizeChanged; the no-arg constructor
     * leaves both at 0.
     */
    int width;
    int height;

    /**
     * Empty body used as the target handle of the constructor call site; because nothing here
     * stores the arguments, the real constructor must assign the fields itself.
     */
    private void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_6$__constructor__(TvInputManager.SessionCallbackRecord owner,
            int width, int height) {}

    private void __constructor__(TvInputManager.SessionCallbackRecord owner,
            int width, int height) {
        $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_6$__constructor__(owner, width, height);
    }

    /**
     * Order matters: fields are set first, then $$robo$init gives the instance its data, and only
     * then is the constructor call site invoked, so the site receives an object with owner, sizes
     * and __robo_data__ already in place.
     */
    TvInputManager$SessionCallbackRecord$6(TvInputManager.SessionCallbackRecord sessionCallbackRecord, int width, int height) {
        owner = sessionCallbackRecord;
        this.width = width;
        this.height = height;
        $$robo$init();
        linkConstructor(this, sessionCallbackRecord, width, height);
    }

    @Override
    public void run() {
        // Dispatches through the cached run call site instead of calling the private body; a link
        // error recorded earlier is rethrown here on every call.
        linkRun(this);
    }

    /**
     * Sets up only the per-object data; owner stays null and width and height stay 0.
     */
    public TvInputManager$SessionCallbackRecord$6() {
        $$robo$init();
    }

    /**
     * Target of the run call site: for example, width 1920 and height 1080 captured at
     * construction arrive at onVideoSizeChanged as 1920 and 1080, together with the owner's
     * session.
     */
    private final void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_6$run() {
        owner.mSessionCallback.onVideoSizeChanged(owner.mSession, width, height);
    }

protected void $$robo$init() {
// The null check keeps the first data object; linkInit runs only while the field is still empty.
if (__robo_data__ == null) { __robo_data__ = linkInit(this); }
}

public Object $$robo$getData() { return __robo_data__; }

/**
 * Slot 0 holds the constructor call site. On first use the bootstrap handle from slot 1 builds a
 * site named __constructor__ of type (this class, record, int, int)void from the slot 2 target and
 * a trailing int 0 that the bootstrap signature requires. A LinkageError from any step, including
 * one replayed from slot 1 or 2, is stored in slot 0 so later constructions fail the same way.
 */
private static void linkConstructor(TvInputManager$SessionCallbackRecord$6 self, TvInputManager.SessionCallbackRecord sessionCallbackRecord, int width, int height) {
  Linkage lazy = Linkage.cells.get(0);
  if (lazy == null) {
    try {
      lazy = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorTarget(), 0), null);
    } catch (LinkageError e) {
      lazy = Linkage.keep(0, null, e);
    }
  }
  // invokeExact needs the static argument types to match the site type exactly; Linkage.site
  // already checked that the target's type equals constructorType().
  try {
    ((CallSite) lazy.get()).getTarget().invokeExact(self, sessionCallbackRecord, width, height);
  } catch (Throwable t) {
    // pass rethrows any Throwable, checked ones included, without wrapping; its RuntimeException
    // return type only lets the caller write throw.
    throw Linkage.<RuntimeException>pass(t);
  }
}

/**
 * Slot 1: the static InvokeDynamicSupport.bootstrap method; reflective lookup failures are turned
 * into the matching LinkageError by Linkage.failure.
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
  // Lookup, name, type, target handle and an int, returning a CallSite; the argument lists passed
  // to Linkage.site in linkConstructor and linkRun follow this order.
  Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
  return MethodType.methodType(CallSite.class, parameters);
}

private static MethodType constructorType() {
  Class<?>[] parameters = {TvInputManager$SessionCallbackRecord$6.class, TvInputManager.SessionCallbackRecord.class, int.class, int.class};
  return MethodType.methodType(void.class, parameters);
}

private static MethodHandle constructorTarget() {
  Linkage lazy = Linkage.cells.get(2);
  if (lazy == null) {
    try {
      // findSpecial with this class as caller binds the private empty body without virtual
      // dispatch; the receiver comes first, giving (this class, record, int, int)void, the type
      // site compares against.
      lazy = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$6.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_6$__constructor__", targetConstructorType(), TvInputManager$SessionCallbackRecord$6.class), null);
    } catch (java.lang.ReflectiveOperationException e) {
      lazy = Linkage.keep(2, null, Linkage.failure(e));
    } catch (LinkageError e) {
      lazy = Linkage.keep(2, null, e);
    }
  }
  return (MethodHandle) lazy.get();
}

private static MethodType targetConstructorType() {
  Class<?>[] parameters = {TvInputManager.SessionCallbackRecord.class, int.class, int.class};
  return MethodType.methodType(void.class, parameters);
}

/**
 * Same caching as linkConstructor, but in slot 3, for a site named run of type (this class)void
 * whose target comes from slot 4.
 */
private static void linkRun(TvInputManager$SessionCallbackRecord$6 self) {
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
  Class<?>[] parameters = {TvInputManager$SessionCallbackRecord$6.class};
  return MethodType.methodType(void.class, parameters);
}

private static MethodHandle runTarget() {
  Linkage lazy = Linkage.cells.get(4);
  if (lazy == null) {
    try {
      // targetRunType lists no parameters; the handle prepends the receiver, so its type becomes
      // (this class)void, equal to runType().
      lazy = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$6.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_6$run", targetRunType(), TvInputManager$SessionCallbackRecord$6.class), null);
    } catch (java.lang.ReflectiveOperationException e) {
      lazy = Linkage.keep(4, null, Linkage.failure(e));
    } catch (LinkageError e) {
      lazy = Linkage.keep(4, null, e);
    }
  }
  return (MethodHandle) lazy.get();
}

private static MethodType targetRunType() {
  Class<?>[] parameters = {};
  return MethodType.methodType(void.class, parameters);
}

/**
 * Slot 5 holds the init site built by bootstrapInit from slot 6 with name initializing and type
 * (this class)Object; each call returns the object the site's target yields for self.
 */
private static Object linkInit(TvInputManager$SessionCallbackRecord$6 self) {
  Linkage lazy = Linkage.cells.get(5);
  if (lazy == null) {
    try {
      lazy = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
    } catch (LinkageError e) {
      lazy = Linkage.keep(5, null, e);
    }
  }
  try {
    // The (Object) cast fixes the return type invokeExact must match, Object as declared by
    // initType.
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
  Class<?>[] parameters = {TvInputManager$SessionCallbackRecord$6.class};
  return MethodType.methodType(Object.class, parameters);
}

/**
 * Memoizes one outcome per slot: either a value or the LinkageError raised while computing it.
 */
private static final class Linkage {
  /**
   * Slots 0 to 6 as used by the link and handle methods above; static, so all instances share
   * them.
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
   * compareAndSet installs only into an empty slot, so when two threads race the first stored
   * Linkage wins and both get it back; the loser's result is discarded.
   */
  static Linkage keep(int slot, Object result, LinkageError recorded) {
    cells.compareAndSet(slot, null, new Linkage(result, recorded));
    return cells.get(slot);
  }

  /**
   * A recorded error is thrown again on every call, so a failed lookup stays failed for the rest
   * of the class's life.
   */
  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

  /**
   * args are lookup, name, type and any extras, so args[2] is the expected MethodType. Non-Error
   * throwables, including the two checks below, become BootstrapMethodError; Errors propagate
   * unchanged.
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
   * A LinkageError wrapped as the cause is returned unchanged. Otherwise IllegalAccessException
   * maps to IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
   * to NoSuchFieldError, and anything else to IncompatibleClassChangeError. The new error's cause
   * is the inner cause when present, else the exception itself.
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
