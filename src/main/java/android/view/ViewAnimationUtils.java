/*
 * Routes the private constructor, instance-data setup and the public circular-reveal factory
 * through call sites built by Robolectric's InvokeDynamicSupport bootstrap methods. Each entry
 * point lazily resolves a bootstrap handle, a method type and, where needed, a handle to the real
 * body. It then asks the bootstrap for a CallSite and caches the result in one slot of
 * Linkage.cells, or caches the linkage error instead. Later calls reuse the cached site and invoke
 * its target with invokeExact. The real bodies live in the $$robo$$-prefixed methods, whose
 * handles are passed to the bootstrap.
 */
package android.view;

import android.animation.Animator;
import android.animation.RevealAnimator;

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
public class ViewAnimationUtils implements ShadowedObject {
  /**
   * Real constructor body, which is empty; it runs only through the call site cached in cell 0.
   */
  private void $$robo$$android_view_ViewAnimationUtils$__constructor__() {}

  /**
   * Real body of createCircularReveal; the public method reaches it only through whatever target
   * the cell 3 call site holds.
   */
  private static final Animator $$robo$$android_view_ViewAnimationUtils$createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
    return new RevealAnimator(view, centerX, centerY, startRadius, endRadius);
  }

  private void __constructor__() { $$robo$$android_view_ViewAnimationUtils$__constructor__(); }

  /**
   * Sets __robo_data__ first, then dispatches the constructor body through its call site.
   */
  private ViewAnimationUtils() { $$robo$init(); linkConstructor(this); }

  public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) { return linkCreateCircularReveal(view, centerX, centerY, startRadius, endRadius); }

  /**
   * Only the first call stores data; repeated calls keep the existing value.
   */
  protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = linkInitializing(this); } }

  public Object $$robo$getData() { return __robo_data__; }

  /**
   * Transient, so Java serialization skips it; it holds whatever bootstrapInit's call site
   * returned for this instance.
   */
  public transient Object __robo_data__;

  private static void linkConstructor(ViewAnimationUtils instance) {
    // Two threads may both link here, but keep's compareAndSet stores only the first result and
    // both continue with the stored one.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // The failure is cached as well, so every later call rethrows the same error from get()
        // instead of linking again.
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the target type to be exactly (ViewAnimationUtils)void; site() has already
    // checked that it equals constructorType().
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thr) {
      // pass rethrows the target's throwable unchanged, including checked exceptions, without
      // wrapping it.
      throw Linkage.pass(thr);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // The looked-up method must have the exact shape from bootstrapSiteType, or findStatic
        // throws NoSuchMethodException.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapSiteType()), null);
      } catch (ReflectiveOperationException es) {
        // failure turns the reflective exception into the matching LinkageError so it can be
        // cached and rethrown like any other link failure.
        linked = Linkage.keep(1, null, Linkage.failure(es));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapSiteType() {
    return MethodType.methodType(
        CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(
        void.class,
        ViewAnimationUtils.class
    );
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with ViewAnimationUtils as caller binds the private method without virtual
        // dispatch; the receiver is prepended, giving type (ViewAnimationUtils)void, which matches
        // constructorType().
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
            ViewAnimationUtils.class,
            "$$robo$$android_view_ViewAnimationUtils$__constructor__",
            noArgVoidType(),
            ViewAnimationUtils.class
        ), null);
      } catch (ReflectiveOperationException es) {
        linked = Linkage.keep(2, null, Linkage.failure(es));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgVoidType() {
    return MethodType.methodType(
        void.class
    );
  }

  /**
   * Same caching pattern as linkConstructor, but with bootstrapStatic and a static target with no
   * receiver.
   */
  private static Animator linkCreateCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(staticBootstrapHandle(), MethodHandles.lookup(), "createCircularReveal", createCircularRevealType(), createCircularRevealHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The Animator cast and the exact argument types must match createCircularRevealType(),
      // otherwise invokeExact throws WrongMethodTypeException.
      return (Animator) ((CallSite) linked.get()).getTarget().invokeExact(view, centerX, centerY, startRadius, endRadius);
    } catch (Throwable thr) {
      throw Linkage.pass(thr);
    }
  }

  private static MethodHandle staticBootstrapHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapSiteType()), null);
      } catch (ReflectiveOperationException es) {
        linked = Linkage.keep(4, null, Linkage.failure(es));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createCircularRevealType() {
    return MethodType.methodType(
        Animator.class,
        View.class,
        int.class,
        int.class,
        float.class,
        float.class
    );
  }

  private static MethodHandle createCircularRevealHandle() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, MethodHandles.lookup().findStatic(
            ViewAnimationUtils.class,
            "$$robo$$android_view_ViewAnimationUtils$createCircularReveal",
            createCircularRevealType()
        ), null);
      } catch (ReflectiveOperationException es) {
        linked = Linkage.keep(5, null, Linkage.failure(es));
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * This site has no real-body handle: bootstrapInit takes only lookup, name and type, and the
   * Object it yields becomes __robo_data__.
   */
  private static Object linkInitializing(ViewAnimationUtils instance) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thr) {
      throw Linkage.pass(thr);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException es) {
        linked = Linkage.keep(7, null, Linkage.failure(es));
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(
        CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class
    );
  }

  private static MethodType initType() {
    return MethodType.methodType(
        Object.class,
        ViewAnimationUtils.class);
  }

  /** Lazily linked call sites and method handles, each cached once in its own cell. */
  private static final class Linkage {
    final Object value;
    final LinkageError error;
    /**
     * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 reveal site, 4 static
     * bootstrap, 5 reveal handle, 6 init site, 7 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * The first writer wins; the return value is whatever the cell holds, which may be another
     * thread's Linkage rather than the one built here.
     */
    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    /**
     * Callers pass either a value with a null error or a null value with an error, so a cached
     * failure always throws here.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    /**
     * args[2] is the expected MethodType: in linkCreateCircularReveal the args are lookup,
     * "createCircularReveal", type, handle and 0. A target of any other type is rejected.
     */
    static Object site(final MethodHandle bootstrap, final Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        final boolean found = ((CallSite) result).getTarget().type().equals(args[2]);
        if (!found) throw new WrongMethodTypeException();
        return result;
      } catch (Error err) {
        throw err;
      } catch (Throwable thr) {
        throw new BootstrapMethodError(thr);
      }
    }
    static Object constant(final MethodHandle bootstrap, final Object... args) {
      try {
        if ((bootstrap.type().parameterCount() < 2) ||
            (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error err) {
        throw err;
      } catch (Throwable thr) {
        throw new BootstrapMethodError(thr);
      }
    }
    /**
     * Example: NoSuchMethodException("m") becomes NoSuchMethodError("m") with that exception as
     * its cause, while a cause that is already a LinkageError is returned unchanged.
     */
    static LinkageError failure(final ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      // The later checks override this default, so only exception types not listed below stay
      // IncompatibleClassChangeError.
      LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) result = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());
      result.initCause(cause.getCause() == null ? cause : cause.getCause());
      return result;
    }

    /**
     * T is inferred as an unchecked type at each call, so any throwable escapes undeclared; the
     * RuntimeException return type only lets callers write throw pass(...), since the method never
     * returns.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable thr) throws T {
      throw (T) thr;
    }
  }
}
