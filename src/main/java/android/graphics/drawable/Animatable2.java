/*
 * Declares the animation interface with start and end callbacks, and routes each AnimationCallback
 * constructor and event call through a java.lang.invoke call site supplied by Robolectric's
 * InvokeDynamicSupport. Each public entry point calls a static link helper, which on first use
 * asks a bootstrap handle for a CallSite, giving it a lookup, a name, the exact call type and a
 * handle to the matching private body, then runs the site's target with invokeExact. Resolved
 * sites and handles, or the LinkageError met while resolving them, are cached in the shared
 * Linkage cells, so later calls reuse the first stored result. The constructor runs $$robo$init
 * before its own link, filling __robo_data__ from a separate bootstrapInit site.
 */
package android.graphics.drawable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InstrumentedInterface;
import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * <p/>
 * AnimatedDrawable extension that supports adding callbacks on animation start and end.
 */
public interface Animatable2 extends Animatable, InstrumentedInterface {
  /**
   * Callback base whose constructor and both event methods do no work themselves; each delegates
   * to a call site cached in Linkage cells 0, 3 and 5, whose target is whatever the bootstrap
   * returned.
   */
  abstract class AnimationCallback implements ShadowedObject {
    /**
     * Per-instance object returned by the initializing call site; set at most once by $$robo$init
     * and read back through $$robo$getData.
     */
    public transient Object __robo_data__;

    /**
     * These empty bodies are what the handles in cells 2, 4 and 6 point at; they are handed to the
     * bootstrap, which builds the call site around them.
     */
    private void $$robo$$android_graphics_drawable_Animatable2_AnimationCallback$__constructor__() {}

    private final void $$robo$$android_graphics_drawable_Animatable2_AnimationCallback$onAnimationStart(Drawable drawable) {}

    private final void $$robo$$android_graphics_drawable_Animatable2_AnimationCallback$onAnimationEnd(Drawable drawable) {}

    private void __constructor__() {
      $$robo$$android_graphics_drawable_Animatable2_AnimationCallback$__constructor__();
    }

    public AnimationCallback() {
      // Runs before linkConstructor, so __robo_data__ is already set when the constructor call
      // site is invoked.
      $$robo$init();
      linkConstructor(this);
    }

    /**
     * <p/>
     * Called when an animation effect is started.
     *
     * @param drawable The actual drawable instance that is animated.
     */
    public void onAnimationStart(Drawable drawable) {
      // Passes the receiver and drawable unchanged; a null drawable is forwarded as is, since
      // nothing here checks it.
      linkAnimationStart(this, drawable);
    }

    /**
     * <p/>
     * Called when an animation effect is ended.
     *
     * @param drawable The actual drawable instance that is animated.
     */
    public void onAnimationEnd(Drawable drawable) {
      linkAnimationEnd(this, drawable);
    }

    protected void $$robo$init() {
      // The null check makes this idempotent: once linkInit has stored a non-null object, later
      // calls do nothing, while a null result would be requested again on the next call.
      if (__robo_data__ == null) {
        __robo_data__ = linkInit(this);
      }
    }

    public Object $$robo$getData() {
      return __robo_data__;
    }

    /**
     * Resolves cell 0 on first use, then calls its target with the new instance; the site's type
     * must be exactly (AnimationCallback)void or invokeExact fails.
     */
    private static void linkConstructor(AnimationCallback receiver) {
      Linkage linked = Linkage.cells.get(0);
      // Arguments are evaluated left to right, so a cached failure from bootstrapHandle surfaces
      // here as a LinkageError before constructorHandle is even looked up.
      if (linked == null) {
        try {
          linked = Linkage.keep(0,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                  constructorHandle(), 0), null);
        } catch (LinkageError linkageError) {
          // Storing the error means every later construction rethrows this same LinkageError from
          // get() instead of retrying the lookup.
          linked = Linkage.keep(0, null, linkageError);
        }
      }
      try {
        ((CallSite) linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
        // pass never returns; writing throw in front only tells the compiler this path ends, and
        // checked throwables from the target escape undeclared.
        throw Linkage.pass(thrown);
      }
    }

    /**
     * Looks up the static InvokeDynamicSupport.bootstrap once and shares it across cells 0, 3 and
     * 5.
     */
    private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
        try {
          linked = Linkage.keep(1,
              MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException reflectiveException) {
          // Reflective lookup exceptions are turned into the matching LinkageError so callers only
          // ever need to catch LinkageError.
          linked = Linkage.keep(1, null, Linkage.failure(reflectiveException));
        } catch (LinkageError linkageError) {
          linked = Linkage.keep(1, null, linkageError);
        }
      }
      return (MethodHandle) linked.get();
    }

    /**
     * Matches (Lookup, String, MethodType, MethodHandle, int) returning CallSite, the five
     * arguments each event link passes to site.
     */
    private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
          int.class};
      return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
      Class<?>[] parameters = {AnimationCallback.class};
      return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as caller gives a direct handle to the private body; its type
     * omits the receiver, which is why noArgsType is used here while constructorType adds it.
     */
    private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
        try {
          linked = Linkage.keep(2,
              MethodHandles.lookup().findSpecial(AnimationCallback.class,
                  "$$robo$$android_graphics_drawable_Animatable2_AnimationCallback$__constructor__", noArgsType(),
                  AnimationCallback.class), null);
        } catch (ReflectiveOperationException reflectiveException) {
          linked = Linkage.keep(2, null, Linkage.failure(reflectiveException));
        } catch (LinkageError linkageError) {
          linked = Linkage.keep(2, null, linkageError);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType noArgsType() {
      Class<?>[] parameters = {};
      return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same resolve-then-invoke steps as linkConstructor, using cell 3 for the site and cell 4 for
     * the handle to the private onAnimationStart body.
     */
    private static void linkAnimationStart(AnimationCallback receiver, Drawable drawable) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
        try {
          linked = Linkage.keep(3,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationStart", animationEventType(),
                  animationStartHandle(), 0), null);
        } catch (LinkageError linkageError) {
          linked = Linkage.keep(3, null, linkageError);
        }
      }
      try {
        ((CallSite) linked.get()).getTarget().invokeExact(receiver, drawable);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    /**
     * Shared by both event links: receiver first, then the drawable, returning void, which is also
     * the exact type invokeExact uses.
     */
    private static MethodType animationEventType() {
      Class<?>[] parameters = {AnimationCallback.class, Drawable.class};
      return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle animationStartHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
        try {
          linked = Linkage.keep(4,
              MethodHandles.lookup().findSpecial(AnimationCallback.class,
                  "$$robo$$android_graphics_drawable_Animatable2_AnimationCallback$onAnimationStart",
                  drawableType(), AnimationCallback.class), null);
        } catch (ReflectiveOperationException reflectiveException) {
          linked = Linkage.keep(4, null, Linkage.failure(reflectiveException));
        } catch (LinkageError linkageError) {
          linked = Linkage.keep(4, null, linkageError);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType drawableType() {
      Class<?>[] parameters = {Drawable.class};
      return MethodType.methodType(void.class, parameters);
    }

    /**
     * Mirrors linkAnimationStart with cells 5 and 6 and the onAnimationEnd body.
     */
    private static void linkAnimationEnd(AnimationCallback receiver, Drawable drawable) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
        try {
          linked = Linkage.keep(5,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", animationEventType(),
                  animationEndHandle(), 0), null);
        } catch (LinkageError linkageError) {
          linked = Linkage.keep(5, null, linkageError);
        }
      }
      try {
        ((CallSite) linked.get()).getTarget().invokeExact(receiver, drawable);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static MethodHandle animationEndHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
        try {
          linked = Linkage.keep(6,
              MethodHandles.lookup().findSpecial(AnimationCallback.class,
                  "$$robo$$android_graphics_drawable_Animatable2_AnimationCallback$onAnimationEnd", drawableType(),
                  AnimationCallback.class), null);
        } catch (ReflectiveOperationException reflectiveException) {
          linked = Linkage.keep(6, null, Linkage.failure(reflectiveException));
        } catch (LinkageError linkageError) {
          linked = Linkage.keep(6, null, linkageError);
        }
      }
      return (MethodHandle) linked.get();
    }

    /**
     * Unlike the other links, this site gets only a lookup, a name and a type, so arguments[2]
     * checked in site is initType.
     */
    private static Object linkInit(AnimationCallback receiver) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
        try {
          linked = Linkage.keep(7,
              Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
        } catch (LinkageError linkageError) {
          linked = Linkage.keep(7, null, linkageError);
        }
      }
      try {
        return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrapInit, whose three-parameter type is given by
     * initBootstrapType.
     */
    private static MethodHandle initBootstrapHandle() {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
        try {
          linked = Linkage.keep(8,
              MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
              null);
        } catch (ReflectiveOperationException reflectiveException) {
          linked = Linkage.keep(8, null, Linkage.failure(reflectiveException));
        } catch (LinkageError linkageError) {
          linked = Linkage.keep(8, null, linkageError);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The init site takes the receiver and returns the Object stored in __robo_data__.
     */
    private static MethodType initType() {
      Class<?>[] parameters = {AnimationCallback.class};
      return MethodType.methodType(Object.class, parameters);
    }
  }

  /**
   * Registers the given <code>callback</code> to listen to the animation events.
   *
   * @param callback the callback to register
   */
  void registerAnimationCallback(AnimationCallback callback);

  /**
   * Removes the given <code>callback</code> from the callback list.
   *
   * @param callback the callback to unregister
   */
  boolean unregisterAnimationCallback(AnimationCallback callback);

  /**
   * Clears all registered animation callbacks.
   */
  void clearAnimationCallbacks();

  /**
   * Caches resolved call sites and method handles, or the error met while resolving them, one cell per link.
   */
  final class Linkage {
    /**
     * Nine cells: 0, 3, 5 and 7 hold call sites; 1, 2, 4, 6 and 8 hold method handles. Each starts
     * null, meaning not yet resolved.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // If two threads resolve the same cell at once, compareAndSet keeps only the first result
      // and both return what is stored, so all callers share one Linkage per cell.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is rethrown as the same instance on every call; only a successful link
     * returns its value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap and checks what it made before the caller caches it as a call site.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // For the event links the arguments are (lookup, name, type, handle, 0), so index 2 is the
        // MethodType; a site of any other type fails here rather than later at invokeExact.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        // Errors, including a LinkageError from the bootstrap, pass through unchanged; anything
        // else, even the ClassCastException and WrongMethodTypeException thrown above, is wrapped
        // in BootstrapMethodError.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError already carried as the cause is returned as is rather than wrapped again.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      // The checks run in turn and each match replaces the default, so a NoSuchMethodException
      // becomes NoSuchMethodError, while an exception matching none, such as
      // ClassNotFoundException, stays IncompatibleClassChangeError.
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The new error's cause is the exception's own cause when there is one, otherwise the
      // exception itself, so the lookup failure is never lost.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without having to declare it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // T is inferred as RuntimeException at call sites, so any throwable, checked or not, is
      // thrown as is without a throws clause.
      throw (T) thrown;
    }
  }
}
