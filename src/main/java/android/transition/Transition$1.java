/*
 * Supplies a path motion whose getPath returns one straight segment from the start point to the
 * end point. Each public entry goes through Robolectric's invokedynamic support. The constructor
 * and getPath pass their arguments to a static invoke helper. That helper links a call site once
 * through InvokeDynamicSupport.bootstrap, offering a private method that holds the real body, and
 * then calls that site's target. Per-instance data comes from a separate bootstrapInit site and is
 * stored before the constructor call is dispatched. Call sites, handles and linking errors are
 * cached in Linkage.cells, one slot for each index from 0 to 6.
 */
package android.transition;

import android.graphics.Path;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Transition$1 extends PathMotion implements ShadowedObject {
  /**
   * Per-instance data returned by the initializing call site. It stays null until $$robo$init
   * runs, and being transient it is left out of Java serialization.
   */
  public transient Object __robo_data__;

  /**
   * Real constructor body, which is empty. It is reached only through the call site that
   * invokeConstructor links in cell 0.
   */
  private void $$robo$$android_transition_Transition_1$__constructor__() {}

  /**
   * Real getPath body, looked up by this exact name in getPathHandle, so renaming it makes linking
   * fail with NoSuchMethodError. Example: start (0,0) and end (10,5) give a path that moves to
   * (0,0) and draws one line to (10,5).
   */
  private final Path $$robo$$android_transition_Transition_1$getPath(
      float startX,
      float startY,
      float endX,
      float endY) {
    Path patternPath = new Path();
    patternPath.moveTo(startX, startY);
    patternPath.lineTo(endX, endY);
    return patternPath;
  }

  private void __constructor__() {
    $$robo$$android_transition_Transition_1$__constructor__();
  }

  /**
   * $$robo$init runs before invokeConstructor, so __robo_data__ is already set when the linked
   * constructor target runs.
   */
  Transition$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public Path getPath(float startX, float startY, float endX, float endY) {
    // The call site's current target decides which code runs; the private body is only the handle
    // offered to the bootstrap.
    return invokeGetPath(this, startX, startY, endX, endY);
  }

  @Override
  protected void $$robo$init() {
    // The null check keeps a later call from replacing data that is already set.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * The first call links the site and stores it in cell 0. If linking throws a LinkageError, that
   * error is cached, and every later construction rethrows it instead of retrying.
   */
  private static void invokeConstructor(Transition$1 self) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                constructorSiteType(), constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the exact type (Transition$1)void, which is the type constructorSiteType
    // gives and the type site() already checked against the target.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      // The throwable is rethrown unchanged, checked ones included, with no wrapping.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 holds the bootstrap handle, which the constructor site and the getPath site share.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The parameter order here must match the order in which callers pass arguments to Linkage.site:
   * lookup, name, site type, target handle, then the int 0.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class,
        MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {Transition$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with Transition$1 as the special caller gives a handle that runs this class's
   * private method directly, without virtual dispatch. The handle is cached in cell 2.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(
                    Transition$1.class,
                    "$$robo$$android_transition_Transition_1$__constructor__",
                    constructorType(),
                    Transition$1.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 3 holds the getPath site. The four coordinates pass straight through to the target.
   */
  private static Path invokeGetPath(
      Transition$1 self, float startX, float startY, float endX, float endY) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getPath",
                getPathSiteType(), getPathHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (Path) ((CallSite) linked.get()).getTarget()
          .invokeExact(self, startX, startY, endX, endY);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * findSpecial prepends the receiver to getPathType, which yields exactly this type, so the check
   * in site() passes for the private body's handle.
   */
  private static MethodType getPathSiteType() {
    Class<?>[] parameters = {Transition$1.class, float.class, float.class, float.class, float.class};
    return MethodType.methodType(Path.class, parameters);
  }

  private static MethodHandle getPathHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(Transition$1.class,
                    "$$robo$$android_transition_Transition_1$getPath",
                    getPathType(),
                    Transition$1.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType getPathType() {
    Class<?>[] parameters = {float.class, float.class, float.class, float.class};
    return MethodType.methodType(Path.class, parameters);
  }

  /**
   * Cell 5 holds this site. It is linked through the three-argument bootstrapInit, with no target
   * handle or int argument.
   */
  private static Object invokeInitializing(Transition$1 self) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                initializingType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 6 holds the bootstrapInit handle, used only by invokeInitializing.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingType() {
    Class<?>[] parameters = {Transition$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /** Holds each linked call site or method handle once, or the error raised while linking it. */
  private static final class Linkage {
    /**
     * Seven slots, each owned by one helper: 0 constructor site, 1 bootstrap, 2 constructor
     * handle, 3 getPath site, 4 getPath handle, 5 initializing site, 6 bootstrapInit. A null slot
     * means not linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;

    /**
     * When non-null, linking failed, and get throws this same instance on every call.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty slot. When two threads link at once, the first
     * Linkage stored wins, both threads return it, and the other result is dropped.
     */
    static Linkage keep(
        int cell,
        Object value,
        LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the site MethodType that callers pass. The returned site is accepted only if
     * its target has exactly that type. An Error passes through unchanged; any other throwable is
     * wrapped in a BootstrapMethodError.
     */
    static java.lang.invoke.CallSite site(java.lang.invoke.MethodHandle bootstrap,
        java.lang.Object... arguments) {
      try {
        java.lang.Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return (java.lang.invoke.CallSite) made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * The bootstrap must take at least two parameters, with Lookup first. Its result goes through
     * the identity handle for the Class in arguments[2], which casts it to that type.
     */
    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap,
        java.lang.Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective lookup failure to the matching LinkageError. For example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message, and
     * its cause is the exception itself. A cause that is already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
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
     * Because of erasure, the cast to T is unchecked, so a checked throwable escapes without being
     * declared. This never returns; the RuntimeException return type only lets callers write
     * throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
