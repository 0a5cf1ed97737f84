/*
 * Runnable that, when run, reports the stored input id as removed to the callback held by the
 * stored record. Its constructor body, run body and per-instance setup are each reached through a
 * java.lang.invoke call site from InvokeDynamicSupport. Call sites and the handles they need are
 * resolved on first use and cached in seven static Linkage cells shared by all instances, and a
 * failure is cached and rethrown the same way. The two-argument constructor stores both fields,
 * fills __robo_data__, then enters the constructor call site; run() enters the run call site,
 * built with the private body that calls onInputRemoved.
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

public class TvInputManager$TvInputCallbackRecord$3 implements Runnable, ShadowedObject {
  /**
   * Only fills __robo_data__; inputId and callbackRecord stay null, so the run body would throw
   * NullPointerException on callbackRecord.mCallback.
   */
  public TvInputManager$TvInputCallbackRecord$3() {
    $$robo$init();
  }

  /**
   * Empty body, bound by constructorHandle and passed to the bootstrap for the constructor call
   * site, so the two field stores in the constructor are all the setup it does.
   */
  private void $$robo$$android_media_tv_TvInputManager_TvInputCallbackRecord_3$__constructor__(TvInputManager.TvInputCallbackRecord record, String inputId) {
	}
  private void __constructor__(TvInputManager.TvInputCallbackRecord record, String inputId) {
    $$robo$$android_media_tv_TvInputManager_TvInputCallbackRecord_3$__constructor__(record, inputId);
  }
  /**
   * Fields are stored and __robo_data__ filled before the call site runs, so whatever target the
   * bootstrap chose already receives a fully set instance.
   */
  TvInputManager$TvInputCallbackRecord$3(TvInputManager.TvInputCallbackRecord record, String inputId) {
    this.callbackRecord = record;
    this.inputId = inputId;
    $$robo$init();
    // The original constructor body is reached through a Robolectric call site so it can be shadowed.
    constructorSite(this, record, inputId);
  }

  /**
   * Needs callbackRecord non-null; mCallback is read only when run, not at construction.
   */
  private final void $$robo$$android_media_tv_TvInputManager_TvInputCallbackRecord_3$run() {
		callbackRecord.mCallback.onInputRemoved(inputId);
	}
  @Override
  public void run() {
    // Dispatch goes through the cell 3 call site rather than straight to the private body.
    runSite(this);
  }

  String inputId;
  TvInputManager.TvInputCallbackRecord callbackRecord;
  /**
   * Holds the value returned by the init call site; transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  /**
   * Runs initSite only while __robo_data__ is null; if the init target returns null, the next call
   * runs it again.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /** Lazily resolved method handles and call sites, one cell per binding. */
  private static final class Linkage {
    /**
     * Index map: 0 constructor call site, 1 bootstrap handle, 2 constructor body handle, 3 run
     * call site, 4 run body handle, 5 init call site, 6 init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first stored cell, so racing threads all return that same winner,
     * possibly not their own value or error.
     */
    static Linkage keep(int bindingIndex, Object value, LinkageError error) {
      cells.compareAndSet(bindingIndex, null, new Linkage(value, error));
      return cells.get(bindingIndex);
    }

    /**
     * Rethrows the same cached error on every call, so a failed binding is never retried.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }

      return this.value;
    }

    /**
     * bindings[2] must be the expected MethodType: for runSite the bindings are (lookup, "run",
     * runSiteType(), runHandle(), 0), so the target must have type
     * (TvInputManager$TvInputCallbackRecord$3)void.
     */
    static Object site(MethodHandle bootstrap, Object... bindings) {
      try {
        Object value = bootstrap.invokeWithArguments(bindings);

        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (!((CallSite) value).getTarget().type().equals(bindings[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error e) {
        throw e;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    /**
     * Requires a bootstrap whose first parameter is Lookup and that takes at least two; its result
     * goes through an identity handle of class bindings[2], so a value of another class fails and
     * is wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... bindings) {
      try {
        if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>) bindings[2]).invoke(bootstrap.invokeWithArguments(bindings));
      } catch (Error e) {
        throw e;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    /**
     * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
     * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, any other to
     * IncompatibleClassChangeError; a cause that is already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }

      LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());

      if (e instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(e.getMessage());
      }

      if (e instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(e.getMessage());
      }

      if (e instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(e.getMessage());
      }

      linkageError.initCause(e.getCause() == null ? e : e.getCause());
      return linkageError;
    }

    /**
     * The cast is erased, so any Throwable, checked or not, is rethrown unwrapped; the
     * RuntimeException return type only lets callers write throw pass(e).
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }
private static MethodType constructorSiteType() {
MethodType methodType;
methodType=MethodType.methodType(void.class, TvInputManager$TvInputCallbackRecord$3.class, TvInputManager.TvInputCallbackRecord.class, String.class);
return methodType;
}

/**
 * Builds cell 0 once from the bootstrap with name "__constructor__", the site type, the empty body
 * handle and int 0, then invokes its target with exact argument types.
 */
private static void constructorSite(TvInputManager$TvInputCallbackRecord$3 instance, TvInputManager.TvInputCallbackRecord record, String inputId) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // A LinkageError from bootstrapHandle, constructorHandle or site is caught below and
        // cached in cell 0 too.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(0, null, e);
      }
    }

    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, record, inputId);
    }  catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }


private static MethodHandle bootstrapHandle() {
Linkage linkage;
MethodHandle methodHandle;
linkage = Linkage.cells.get(1);
if (linkage == null) {
  try {
    linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
  } catch (ReflectiveOperationException e) {
    linkage = Linkage.keep(1, null, Linkage.failure(e));
  } catch (LinkageError e) {
    linkage = Linkage.keep(1, null, e);
  }
}

methodHandle = (MethodHandle) linkage.get();
return methodHandle;
}
private static MethodType bootstrapType() {
MethodType methodType;
// findStatic needs this exact signature; a mismatch gives NoSuchMethodException, turned into
// NoSuchMethodError by failure.
methodType=MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
return methodType;
}
private static MethodHandle constructorHandle() {
Linkage linkage;
MethodHandle methodHandle;
linkage = Linkage.cells.get(2);
if (linkage == null) {
  try {
    // findSpecial with this class as special caller binds exactly the private empty body, with no
    // virtual dispatch.
    linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputManager$TvInputCallbackRecord$3.class, "$$robo$$android_media_tv_TvInputManager_TvInputCallbackRecord_3$__constructor__", constructorHandleType(), TvInputManager$TvInputCallbackRecord$3.class), null);
  } catch (ReflectiveOperationException e) {
    linkage = Linkage.keep(2, null, Linkage.failure(e));
  } catch (LinkageError e) {
    linkage = Linkage.keep(2, null, e);
  }
}

methodHandle = (MethodHandle) linkage.get();
return methodHandle;
}
private static MethodType constructorHandleType() {
MethodType methodType;
// No receiver here; findSpecial prepends it, giving (TvInputManager$TvInputCallbackRecord$3,
// TvInputCallbackRecord, String)void, which equals constructorSiteType.
methodType=MethodType.methodType(void.class, TvInputManager.TvInputCallbackRecord.class, String.class);
return methodType;
}

private static void runSite(TvInputManager$TvInputCallbackRecord$3 instance) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }

    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    }  catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

private static MethodType runSiteType() {
MethodType methodType;
methodType=MethodType.methodType(void.class, TvInputManager$TvInputCallbackRecord$3.class);
return methodType;
}
  /**
   * bootstrapInit gets only lookup, name "initializing" and initType, so the type site checks is
   * initType; the target's return value becomes __robo_data__.
   */
  private static Object initSite(TvInputManager$TvInputCallbackRecord$3 instance) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }

    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    }  catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

private static MethodHandle initHandle() {
  Linkage linkage = Linkage.cells.get(6);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(6, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(6, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}
private static MethodType initBootstrapType() {
  return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
}
private static MethodType initType() {
  return MethodType.methodType(Object.class, TvInputManager$TvInputCallbackRecord$3.class);
}
private static MethodHandle runHandle() {
Linkage linkage;
MethodHandle methodHandle;
linkage = Linkage.cells.get(4);
if (linkage == null) {
  try {
    linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputManager$TvInputCallbackRecord$3.class, "$$robo$$android_media_tv_TvInputManager_TvInputCallbackRecord_3$run", runHandleType(), TvInputManager$TvInputCallbackRecord$3.class), null);
  } catch (ReflectiveOperationException e) {
    linkage = Linkage.keep(4, null, Linkage.failure(e));
  } catch (LinkageError e) {
    linkage = Linkage.keep(4, null, e);
  }
}

methodHandle = (MethodHandle) linkage.get();
return methodHandle;
}
private static MethodType runHandleType() {
MethodType methodType;
// With the receiver prepended by findSpecial this becomes
// (TvInputManager$TvInputCallbackRecord$3)void, matching runSiteType as site requires.
methodType=MethodType.methodType(void.class);
return methodType;
}
}
