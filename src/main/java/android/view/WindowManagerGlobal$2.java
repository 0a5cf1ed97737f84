/*
 * A Runnable tied to a WindowManagerGlobal that, while holding that object's mLock, has every
 * entry of its mRoots reload system properties. The two-argument constructor and run each call a
 * static link method. On first use that method gets a CallSite from
 * InvokeDynamicSupport.bootstrap, handing it a handle to the matching private $$robo$$ body, and
 * then invokes the site's target. $$robo$init fills __robo_data__ from the bootstrapInit call site
 * before the constructor site runs. Linkage caches each resolved site, handle or linking error in
 * a shared atomic array, and only the first result stored per slot is kept.
 */
package android.view;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class WindowManagerGlobal$2 implements Runnable, ShadowedObject{
/**
 * The owning WindowManagerGlobal, whose mLock and mRoots run reads.
 */
WindowManagerGlobal this$0;
/**
 * Per-instance data from the initializing call site, set once by $$robo$init; transient, so Java
 * serialization skips it.
 */
public transient java.lang.Object __robo_data__;
private void __constructor__(WindowManagerGlobal global) {
      $$robo$$android_view_WindowManagerGlobal_2$__constructor__(global);
    }


      private void $$robo$$android_view_WindowManagerGlobal_2$__constructor__(WindowManagerGlobal global) {
      }
    

      /**
       * The whole loop holds mLock, so code that changes mRoots under the same lock cannot run in
       * the middle; with an empty mRoots the loop does nothing.
       */
      private final void $$robo$$android_view_WindowManagerGlobal_2$run() {
            synchronized (this$0.mLock) {
                // Walks from the last index down to 0; for three roots it visits 2, 1 and then 0.
                for (int i=this$0.mRoots.size()-1; i>=0; i--) {
                    this$0.mRoots.get(i).loadSystemProperties();
                }
            }
        }

  /**
   * this$0 is assigned first, then $$robo$init, then the constructor call site, so both the data
   * and the owner are set when that site's target runs.
   */
  WindowManagerGlobal$2(WindowManagerGlobal global) {
  this.this$0 = global;
  $$robo$init();
  linkConstructor(this,global);}

@Override
public void run() {
  // run always goes through the cell-3 call site rather than calling the private body directly.
  linkRun(this);}

/**
 * Runs only $$robo$init: this$0 is left unset and the constructor call site is not invoked.
 */
public WindowManagerGlobal$2() {
  $$robo$init();
  }

protected void $$robo$init() {
  // Keeps the first data object on repeated calls.
  if (__robo_data__ == null) {
    __robo_data__ = linkInitializing(this);
  }
}

public java.lang.Object $$robo$getData() {
  return __robo_data__;
}
private static void linkConstructor(WindowManagerGlobal$2 self, WindowManagerGlobal global) {
  // Cell 0 caches the constructor CallSite; its type (WindowManagerGlobal$2,
  // WindowManagerGlobal)void has to match the invokeExact call below.
  Linkage linkage = Linkage.cells.get(0);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(0, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
    } catch (LinkageError e) {
      // The error is cached so that later constructions rethrow it instead of linking again.
      linkage = Linkage.keep(0, null, e);
    }
  }
  try {
    ((CallSite) linkage.get()).getTarget().invokeExact(self, global);
  } catch (Throwable e) {
    // Rethrows the target's throwable unchanged, checked exceptions included.
    throw Linkage.pass(e);
  }
}
private static MethodHandle bootstrapHandle() {
  Linkage linkage = Linkage.cells.get(1);
  if (linkage == null) {
    try {
      // Looks up bootstrap as (Lookup, String, MethodType, MethodHandle, int) returning CallSite.
      linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(1, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(1, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}
private static MethodType bootstrapType() {
  Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
  return MethodType.methodType(CallSite.class, parameters);
}
private static MethodType constructorType() {
  Class<?>[] parameters = { WindowManagerGlobal$2.class, WindowManagerGlobal.class };
  return MethodType.methodType(void.class, parameters);
}
private static MethodHandle constructorHandle() {
  Linkage linkage = Linkage.cells.get(2);
  if (linkage == null) {
    try {
      // globalVoidType is (WindowManagerGlobal)void; findSpecial puts the receiver first, giving
      // (WindowManagerGlobal$2, WindowManagerGlobal)void, which matches constructorType.
      linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(WindowManagerGlobal$2.class, "$$robo$$android_view_WindowManagerGlobal_2$__constructor__", globalVoidType(), WindowManagerGlobal$2.class), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(2, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(2, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}
private static MethodType globalVoidType() {
  Class<?>[] parameters = { WindowManagerGlobal.class };
  return MethodType.methodType(void.class, parameters);
}
private static void linkRun(WindowManagerGlobal$2 self) {
  Linkage linkage = Linkage.cells.get(3);
  if (linkage == null) {
    try {
      // Cell 3 caches the run call site, with type (WindowManagerGlobal$2)void.
      linkage = Linkage.keep(3, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(3, null, e);
    }
  }
  try {
    ((CallSite) linkage.get()).getTarget().invokeExact(self);
  } catch (Throwable e) {
    throw Linkage.pass(e);
  }
}
private static MethodType runType() {
  Class<?>[] parameters = { WindowManagerGlobal$2.class };
  return MethodType.methodType(void.class, parameters);
}
private static MethodHandle runHandle() {
  Linkage linkage = Linkage.cells.get(4);
  if (linkage == null) {
    try {
      // With noArgsVoidType plus the receiver, the handle's type is (WindowManagerGlobal$2)void,
      // the same as runType.
      linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(WindowManagerGlobal$2.class, "$$robo$$android_view_WindowManagerGlobal_2$run", noArgsVoidType(), WindowManagerGlobal$2.class), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(4, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(4, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}
private static MethodType noArgsVoidType() {
  Class<?>[] parameters = {  };
  return MethodType.methodType(void.class, parameters);
}
private static java.lang.Object linkInitializing(WindowManagerGlobal$2 self) {
  Linkage linkage = Linkage.cells.get(5);
  if (linkage == null) {
    try {
      // bootstrapInit receives only lookup, name and type.
      linkage = Linkage.keep(5, Linkage.makeCallSite(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(5, null, e);
    }
  }
  try {
    // The cast to Object makes the call's type (WindowManagerGlobal$2)Object, which invokeExact
    // requires.
    return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
  } catch (Throwable e) {
    throw Linkage.pass(e);
  }
}
private static MethodHandle bootstrapInitHandle() {
  Linkage linkage = Linkage.cells.get(6);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(6, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(6, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}
private static MethodType bootstrapInitType() {
  Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
  return MethodType.methodType(CallSite.class, parameters);
}
private static MethodType initializingType() {
  Class<?>[] parameters = { WindowManagerGlobal$2.class };
  return MethodType.methodType(java.lang.Object.class, parameters);
}
// Caches each lazily linked call site or handle, or the error that linking it raised, in its own slot.
private static final class Linkage {
  /**
   * Slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 run site, 4 run body, 5
   * initializing site, 6 bootstrapInit.
   */
  static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

  final java.lang.Object value;

  final LinkageError error;

  Linkage(java.lang.Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }
  static Linkage keep(int index, java.lang.Object value, LinkageError error) {
    // Only the first entry written into a slot is kept; a thread that loses the race gets the
    // stored entry back.
    cells.compareAndSet(index, null, new Linkage(value, error));
    return cells.get(index);
  }
  java.lang.Object get() {
    // A cached linking failure is thrown again on each use.
    if (error != null) {
      throw error;
    }
    return value;
  }
  static java.lang.Object makeCallSite(MethodHandle bootstrapHandle, java.lang.Object... parameters) {
    try {
      // parameters[0] is the lookup, [1] the name and [2] the expected MethodType that the
      // returned site's target has to match.
      java.lang.Object result = bootstrapHandle.invokeWithArguments(parameters);
      if (!(result instanceof CallSite)) {
        throw new ClassCastException();
      }
      if (!((CallSite) result).getTarget().type().equals(parameters[2])) {
        throw new WrongMethodTypeException();
      }
      return result;
    } catch (Error e) {
      // Errors are rethrown as they are; other throwables become a BootstrapMethodError.
      throw e;
    } catch (Throwable e) {
      throw new BootstrapMethodError(e);
    }
  }
  static java.lang.Object makeConstant(MethodHandle bootstrapHandle, java.lang.Object... parameters) {
    try {
      if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrapHandle.invokeWithArguments(parameters));
    } catch (Error e) {
      throw e;
    } catch (Throwable e) {
      throw new BootstrapMethodError(e);
    }
  }
  static LinkageError failure(ReflectiveOperationException roe) {
    // A LinkageError cause is returned directly; otherwise the reflective exception type chooses
    // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
    // IncompatibleClassChangeError.
    if (roe.getCause() instanceof LinkageError) {
      return (LinkageError) roe.getCause();
    }
    LinkageError e = new IncompatibleClassChangeError(roe.getMessage());
    if (roe instanceof IllegalAccessException) {
      e = new IllegalAccessError(roe.getMessage());
    }
    if (roe instanceof NoSuchMethodException) {
      e = new NoSuchMethodError(roe.getMessage());
    }
    if (roe instanceof NoSuchFieldException) {
      e = new NoSuchFieldError(roe.getMessage());
    }
    // Attaches the root cause, or the reflective exception when it has no cause.
    e.initCause(roe.getCause() == null ? roe : roe.getCause());
    return e;
  }
  // Rethrows any throwable without the compiler requiring it to be declared.
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    // T is erased, so the throwable leaves as it is; the return type only lets callers write throw
    // pass(e).
    throw (T) t;
  }
}
}
