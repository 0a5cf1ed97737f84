/*
 * Provides a Property that places a View by its top-left corner: set rounds the point and moves
 * all four edges so the width and height stay as they were, while get returns null. The public
 * constructor, set and get do no work themselves. Each goes through a static invoke helper that
 * links a CallSite on first use via InvokeDynamicSupport.bootstrap, then runs the matching private
 * $$robo$$ method through that site. Linked sites and handles, or the LinkageError from a failed
 * link, are kept in the shared Linkage.cells array at a fixed index each, and the first stored
 * result is reused by later calls. Per-instance data from InvokeDynamicSupport.bootstrapInit goes
 * into __robo_data__ before the routed constructor runs.
 */
package android.transition;

import android.graphics.PointF;
import android.util.Property;
import android.view.View;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ChangeBounds$6 extends Property<View, PointF> implements ShadowedObject {
    /**
     * Moves the view to the rounded point and keeps its current size. Example: topLeft (10.6,
     * 20.4) on a 100 by 50 view gives left 11, top 20, right 111 and bottom 70. A null view or
     * topLeft throws NullPointerException.
     */
    private final void $$robo$$android_transition_ChangeBounds_6$set(View view, PointF topLeft) {
      // Math.round on a float rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
      int left = Math.round(topLeft.x);
      int top = Math.round(topLeft.y);
      // Width and height are read before the edges change, so the size carried over is the size
      // from before the move.
      int right = left + view.getWidth();
      int bottom = top + view.getHeight();
      view.setLeftTopRightBottom(left, top, right, bottom);
    }

    /**
     * This body reads nothing from the view and returns null.
     */
    private final PointF $$robo$$android_transition_ChangeBounds_6$get(View view) {
      return null;
    }

    /**
     * Does nothing because the type and name were already handed to super in the constructor.
     */
    private void $$robo$$android_transition_ChangeBounds_6$__constructor__(Class<PointF> type, String name) {
      return;
    }

    /**
     * Forwards to the $$robo$$ body; invokeConstructor does not use it, because its handle binds
     * that body directly.
     */
    private void __constructor__(Class<PointF> type, String name){
        $$robo$$android_transition_ChangeBounds_6$__constructor__(type, name);
    }

    /**
     * The order matters: super(type, name) runs first, $$robo$init then fills __robo_data__, and
     * only after that is the routed constructor invoked through its call site.
     */
    ChangeBounds$6(Class<PointF> type, String name) {
      super(type, name);
      $$robo$init();
      invokeConstructor(this, type, name);

    }

    @Override
    public void set(View view, PointF topLeft) {
      // Runs whatever target the bootstrap put on the set call site, not the $$robo$$ body
      // directly.
      invokeSet(this, view, topLeft);
    }

    @Override
    public PointF get(View view) {
      return invokeGet(this, view);
    }

  /**
   * Per-instance data, skipped by Java serialization because it is transient; it stays null until
   * $$robo$init stores the bootstrapInit result.
   */
  public transient Object __robo_data__;
  /**
   * Only fills __robo_data__; it passes no type or name to Property and never runs the routed
   * constructor.
   */
  public ChangeBounds$6() {
    $$robo$init();
  }
  @Override
  protected void $$robo$init() {
  // The null check keeps the first stored result. If invokeInit returns null, the next call
  // fetches it again.
  if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
  }
  }
  @Override
  public Object $$robo$getData() {
      return __robo_data__;
  }
  /**
   * Links cell 0 on first use by calling the bootstrap with a lookup, the name, the type
   * (ChangeBounds$6, Class, String)void, the handle from cell 2 and a trailing int. A LinkageError
   * is cached in the cell, so later calls rethrow it without relinking. invokeExact needs the
   * argument types to match that type exactly.
   */
  private static void invokeConstructor(ChangeBounds$6 self, Class<PointF> type, String name) {
    try {
      Linkage callSite = Linkage.cells.get(0);
      if (callSite == null) {
        try {
          callSite = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch(LinkageError e) {
          callSite = Linkage.keep(0, null, e);
        }
      }
      ((CallSite) callSite.get()).getTarget().invokeExact(self, type, name);
    } catch(Throwable throwable) {
      // pass rethrows any Throwable unchanged, checked ones included; its RuntimeException return
      // type only lets this line use throw.
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }
  /**
   * Resolves InvokeDynamicSupport.bootstrap once into cell 1. A failed lookup is turned into a
   * LinkageError and cached, so every later call throws it.
   */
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
  /**
   * Must match the bootstrap method's signature exactly, or findStatic throws
   * NoSuchMethodException.
   */
  private static MethodType bootstrapType() {
    Class<?>[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, paramTypes);
  }
  private static MethodType constructorType() {
    Class<?>[] paramTypes = {ChangeBounds$6.class, Class.class, String.class};
    return MethodType.methodType(void.class, paramTypes);
  }
  /**
   * findSpecial with ChangeBounds$6 as the caller binds the private body without virtual dispatch
   * and prepends the receiver. That turns (Class, String)void into (ChangeBounds$6, Class,
   * String)void, the type that constructorType expects.
   */
  private static MethodHandle constructorHandle() {
    Linkage value = Linkage.cells.get(2);
    if (value == null) {
      try {
        value = Linkage.keep(2, MethodHandles.lookup().findSpecial(ChangeBounds$6.class, "$$robo$$android_transition_ChangeBounds_6$__constructor__", superConstructorType(), ChangeBounds$6.class), null);
      } catch(ReflectiveOperationException e) {
        value = Linkage.keep(2, null, Linkage.failure(e));
      } catch(LinkageError e) {
        value = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) value.get();
  }
  private static MethodType superConstructorType() {
    Class<?>[] paramTypes = {Class.class, String.class};
    return MethodType.methodType(void.class, paramTypes);
  }
  /**
   * Links the same way as invokeConstructor, but uses cell 3 for the set site and cell 4 for its
   * handle.
   */
  private static void invokeSet(ChangeBounds$6 self, View view, PointF topLeft) {
    try {
      Linkage callSite = Linkage.cells.get(3);
      if (callSite == null) {
        try {
          callSite = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "set", setType(), setHandle(), 0), null);
        } catch(LinkageError e) {
          callSite = Linkage.keep(3, null, e);
        }
      }
      ((CallSite) callSite.get()).getTarget().invokeExact(self, view, topLeft);
    } catch(Throwable throwable) {
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }
  private static MethodType setType() {
    Class<?>[] paramTypes = {ChangeBounds$6.class, View.class, PointF.class};
    return MethodType.methodType(void.class, paramTypes);
  }
  private static MethodHandle setHandle() {
    Linkage value = Linkage.cells.get(4);
    if (value == null) {
      try {
        value = Linkage.keep(4, MethodHandles.lookup().findSpecial(ChangeBounds$6.class, "$$robo$$android_transition_ChangeBounds_6$set", setTargetType(), ChangeBounds$6.class), null);
      } catch(ReflectiveOperationException e) {
        value = Linkage.keep(4, null, Linkage.failure(e));
      } catch(LinkageError e) {
        value = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) value.get();
  }
  private static MethodType setTargetType() {
    Class<?>[] paramTypes = {View.class, PointF.class};
    return MethodType.methodType(void.class, paramTypes);
  }
  /**
   * Uses cell 5 for the site and cell 6 for the handle.
   */
  private static PointF invokeGet(ChangeBounds$6 self, View view) {
    try {
      Linkage callSite = Linkage.cells.get(5);
      if (callSite == null) {
        try {
          callSite = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", getValueType(), getHandle(), 0), null);
        } catch(LinkageError e) {
          callSite = Linkage.keep(5, null, e);
        }
      }
      // The (PointF) cast fixes the return type that invokeExact sees. Without it the call would
      // not match the site's (ChangeBounds$6, View)PointF type and would throw
      // WrongMethodTypeException.
      return (PointF) ((CallSite) callSite.get()).getTarget().invokeExact(self, view);
    } catch(Throwable throwable) {
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }
  private static MethodType getValueType() {
    Class<?>[] paramTypes = {ChangeBounds$6.class, View.class};
    return MethodType.methodType(PointF.class, paramTypes);
  }
  private static MethodHandle getHandle() {
    Linkage value = Linkage.cells.get(6);
    if (value == null) {
      try {
        value = Linkage.keep(6, MethodHandles.lookup().findSpecial(ChangeBounds$6.class, "$$robo$$android_transition_ChangeBounds_6$get", getTargetType(), ChangeBounds$6.class), null);
      } catch(ReflectiveOperationException e) {
        value = Linkage.keep(6, null, Linkage.failure(e));
      } catch(LinkageError e) {
        value = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) value.get();
  }
  private static MethodType getTargetType() {
    Class<?>[] paramTypes = {View.class};
    return MethodType.methodType(PointF.class, paramTypes);
  }
  /**
   * bootstrapInit takes only a lookup, a name and a type, so this site is linked with three
   * arguments and no target handle; it uses cells 7 and 8.
   */
  private static Object invokeInit(ChangeBounds$6 self) {
    try {
      Linkage callSite = Linkage.cells.get(7);
      if (callSite == null) {
        try {
          callSite = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
        } catch(LinkageError e) {
          callSite = Linkage.keep(7, null, e);
        }
      }
      return (Object) ((CallSite) callSite.get()).getTarget().invokeExact(self);
    } catch(Throwable throwable) {
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }
  private static MethodHandle initHandle() {
    Linkage value = Linkage.cells.get(8);
    if (value == null) {
      try {
        value = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch(ReflectiveOperationException e) {
        value = Linkage.keep(8, null, Linkage.failure(e));
      } catch(LinkageError e) {
        value = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) value.get();
  }
  private static MethodType initBootstrapType() {
    Class<?>[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, paramTypes);
  }
  private static MethodType initType() {
    Class<?>[] paramTypes = {ChangeBounds$6.class};
    return MethodType.methodType(Object.class, paramTypes);
  }
  /**
   * Caches the call sites and method handles this class links, one cell each, together with any linkage error.
   */
  private final static class Linkage {
    /**
     * Each slot goes from null to a Linkage once and is never replaced, since keep only writes
     * through compareAndSet from null.
     */
    static final AtomicReferenceArray<Linkage> cells;
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * The slot is read back after compareAndSet, so threads that race to link all get the first
     * stored result, and any later value is dropped.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }
    /**
     * Rethrows the cached LinkageError on each call, so a failed link fails the same way every
     * time instead of being retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }
    /**
     * The result must be a CallSite whose target type equals args[2], the expected MethodType.
     * Errors pass through unchanged. Any other throwable is wrapped in BootstrapMethodError,
     * including the ClassCastException or WrongMethodTypeException thrown here.
     */
    static Object site(MethodHandle boot, Object... args) {
      try {
        Object site = boot.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        } else {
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
          // identity(...).invoke casts the constant to the class in args[2]; a value of the wrong
          // class throws ClassCastException, which is wrapped in BootstrapMethodError.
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
        // This is the default for unmatched exceptions, and the checks below replace it with the
        // exact kind. Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError
        // with the same message, and its cause is that exception.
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
    /**
     * The cast to T is unchecked and erased, so any Throwable leaves as it is, even a checked one
     * the caller does not declare.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
    
    static {
      // Nine slots, indices 0 to 8, one for each call site or handle linked above.
      cells = new AtomicReferenceArray<Linkage>(9);
    }
  }

}
