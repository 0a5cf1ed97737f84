/*
 * Implements an AnimatorListenerAdapter that holds a ChangeBounds and a ChangeBounds.ViewBounds;
 * its routed constructor copies the ViewBounds into mViewBounds. The public two-argument
 * constructor stores both references in fields and fills __robo_data__ through
 * InvokeDynamicSupport.bootstrapInit. It then calls invokeConstructor, which links a CallSite on
 * first use and runs the private $$robo$$ constructor body through it. Linked sites and handles,
 * or a LinkageError from a failed link, live in Linkage.cells, which has five slots with a fixed
 * index each, and later calls reuse the first stored result for a slot.
 */
package android.transition;

import android.animation.AnimatorListenerAdapter;
import android.transition.ChangeBounds.ViewBounds;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ChangeBounds$7 extends AnimatorListenerAdapter implements ShadowedObject {
    private void $$robo$$android_transition_ChangeBounds_7$__constructor__(ChangeBounds outer, ViewBounds bounds) {
      // Reads the viewBounds field, not the bounds parameter. The constructor sets that field
      // before invokeConstructor, so on that path both hold the same value.
      mViewBounds = viewBounds;
    }

    private void __constructor__(ChangeBounds outer, ViewBounds bounds){
        $$robo$$android_transition_ChangeBounds_7$__constructor__(outer, bounds);
    }

  /**
   * Set by the two-argument constructor; stays null when the no-arg constructor is used.
   */
  ChangeBounds changeBounds;

  ViewBounds viewBounds;

  /**
   * Assigned only in the routed constructor body, so it stays null for instances built with the
   * no-arg constructor.
   */
  private ViewBounds mViewBounds;

    /**
     * The field stores must come before invokeConstructor, because the routed body copies the
     * viewBounds field rather than its parameter. If they moved after it, mViewBounds would end up
     * null. $$robo$init also runs before the routed body.
     */
    ChangeBounds$7(ChangeBounds outer, ViewBounds bounds) {
      super();
      this.changeBounds = outer;
      this.viewBounds = bounds;
      $$robo$init();
      invokeConstructor(this, outer, bounds);

    }

  /**
   * Per-instance data, skipped by Java serialization because it is transient; it stays null until
   * $$robo$init stores the bootstrapInit result.
   */
  public transient Object __robo_data__;
  /**
   * Only fills __robo_data__; it leaves changeBounds, viewBounds and mViewBounds null and never
   * runs the routed constructor.
   */
  public ChangeBounds$7() {
    $$robo$init();
  }
  @Override
  protected void $$robo$init() {
  // The null check keeps the first stored result, and a null result is fetched again on the next
  // call.
  if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
  }
  }
  @Override
  public Object $$robo$getData() {
      return __robo_data__;
  }
  /**
   * Links cell 0 on first use with the bootstrap from cell 1, the type (ChangeBounds$7,
   * ChangeBounds, ViewBounds)void and the handle from cell 2. A LinkageError is cached there and
   * rethrown on later calls.
   */
  private static void invokeConstructor(ChangeBounds$7 self, ChangeBounds outer, ViewBounds bounds) {
    try {
      Linkage callSite = Linkage.cells.get(0);
      if (callSite == null) {
        try {
          callSite = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch(LinkageError e) {
          callSite = Linkage.keep(0, null, e);
        }
      }
      ((CallSite) callSite.get()).getTarget().invokeExact(self, outer, bounds);
    } catch(Throwable throwable) {
      // Rethrows any Throwable unchanged, checked ones included.
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }
  private static MethodHandle bootstrapHandle() {
    Linkage value = Linkage.cells.get(1);
    if (value == null) {
      try {
        value = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch(ReflectiveOperationException e) {
        value = Linkage.keep(1, null, Linkage.failure(e));
      } catch(LinkageError e) {
        value = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) value.get();
  }
  private static MethodType bootstrapType() {
    Class<?>[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, paramTypes);
  }
  private static MethodType constructorType() {
    Class<?>[] paramTypes = {ChangeBounds$7.class, ChangeBounds.class, ChangeBounds.ViewBounds.class};
    return MethodType.methodType(void.class, paramTypes);
  }
  /**
   * findSpecial prepends the receiver, so the (ChangeBounds, ViewBounds)void body becomes a handle
   * of the type that constructorType expects.
   */
  private static MethodHandle constructorHandle() {
    Linkage value = Linkage.cells.get(2);
    if (value == null) {
      try {
        value = Linkage.keep(2, MethodHandles.lookup().findSpecial(ChangeBounds$7.class, "$$robo$$android_transition_ChangeBounds_7$__constructor__", superConstructorType(), ChangeBounds$7.class), null);
      } catch(ReflectiveOperationException e) {
        value = Linkage.keep(2, null, Linkage.failure(e));
      } catch(LinkageError e) {
        value = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) value.get();
  }
  private static MethodType superConstructorType() {
    Class<?>[] paramTypes = {ChangeBounds.class, ChangeBounds.ViewBounds.class};
    return MethodType.methodType(void.class, paramTypes);
  }
  /**
   * Links through the three-argument bootstrapInit with no target handle; it uses cell 3 for the
   * site and cell 4 for the handle.
   */
  private static Object invokeInit(ChangeBounds$7 self) {
    try {
      Linkage callSite = Linkage.cells.get(3);
      if (callSite == null) {
        try {
          callSite = Linkage.keep(3, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
        } catch(LinkageError e) {
          callSite = Linkage.keep(3, null, e);
        }
      }
      return (Object) ((CallSite) callSite.get()).getTarget().invokeExact(self);
    } catch(Throwable throwable) {
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }
  private static MethodHandle initHandle() {
    Linkage value = Linkage.cells.get(4);
    if (value == null) {
      try {
        value = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch(ReflectiveOperationException e) {
        value = Linkage.keep(4, null, Linkage.failure(e));
      } catch(LinkageError e) {
        value = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) value.get();
  }
  private static MethodType initBootstrapType() {
    Class<?>[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, paramTypes);
  }
  private static MethodType initType() {
    Class<?>[] paramTypes = {ChangeBounds$7.class};
    return MethodType.methodType(Object.class, paramTypes);
  }
  /**
   * Caches the call sites and method handles this class links, one cell each, together with any linkage error.
   */
  private final static class Linkage {
    static final AtomicReferenceArray<Linkage> cells;
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage keep(int index, Object value, LinkageError error) {
      // Only the first value stored in a slot survives, and every racing caller reads that value
      // back.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }
    Object get() {
      // A cached failure is rethrown on every call instead of being retried.
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }
    static Object site(MethodHandle boot, Object... args) {
      try {
        Object site = boot.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        } else {
          // args[2] is the expected MethodType; a site with any other target type is rejected, and
          // that exception is wrapped in BootstrapMethodError.
          if (!((CallSite) site).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          } else {
            return site;
          }
        }
      } catch(Error e) {
        throw e;
      } catch(Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Links a constant through the bootstrap method and casts it to the class given in args[2].
     */
    static Object constant(MethodHandle boot, Object... args) {
      try {
        if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          Object constant = boot.invokeWithArguments(args);
          return MethodHandles.identity((Class<?>) args[2]).invoke(constant);
        }
      } catch(Error e) {
        throw e;
      } catch(Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Maps a failed reflective lookup to the matching linkage error.
     *
     * @param e ReflectiveOperationException
     * @return LinkageError
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      } else {
        // Example: an IllegalAccessException with no cause becomes an IllegalAccessError with the
        // same message, and its cause is that exception.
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
    }
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
    
    static {
      // Five slots, indices 0 to 4, one for each call site or handle linked above.
      cells = new AtomicReferenceArray<Linkage>(5);
    }
  }

}
