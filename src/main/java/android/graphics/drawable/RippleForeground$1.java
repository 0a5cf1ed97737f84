/*
 * Listens for the end of an animation and marks the owning RippleForeground as having finished its
 * exit by setting mHasFinishedExit. The constructor and onAnimationEnd do not run their bodies
 * directly. Each goes through a call site that is built on first use from
 * InvokeDynamicSupport.bootstrap and a handle to the private $$robo$$ body method, and whatever
 * target that site returns is what runs. Linkage.cells caches these sites and handles per numbered
 * slot for all instances, and it keeps a failed link so later calls rethrow it. Each constructor
 * calls $$robo$init to fill __robo_data__ from the initializing call site.
 */
package android.graphics.drawable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RippleForeground$1 extends AnimatorListenerAdapter implements ShadowedObject {
/**
 * The ripple whose exit flag the end callback sets; it stays null on instances made with the
 * no-arg constructor.
 */
RippleForeground foreground;
    RippleForeground$1(RippleForeground foreground) {
        // The field is assigned here because the linked constructor body is empty, so the owner is
        // set whatever the call site's target does.
        this.foreground = foreground;
        $$robo$init(); callConstructor(this, foreground);
    }
    /**
     * Forwards to the slot 3 call site; the body reached through it never reads animator, so any
     * end event sets the owner's flag.
     */
    @Override public void onAnimationEnd(Animator animator) { callOnAnimationEnd(this, animator);
    }
    public RippleForeground$1() { $$robo$init(); }
    private void $$robo$$android_graphics_drawable_RippleForeground_1$__constructor__(RippleForeground foreground) {
}

    private final void $$robo$$android_graphics_drawable_RippleForeground_1$onAnimationEnd(Animator animator) {
            // Setting the flag again when a second animation ends leaves it true.
            foreground.mHasFinishedExit = true;
        }
    private void __constructor__(RippleForeground foreground) {
        $$robo$$android_graphics_drawable_RippleForeground_1$__constructor__(foreground);
    }
    public transient Object __robo_data__;
    @Override protected void $$robo$init() {
        // The null check keeps the first data object, so a second call on the same instance does
        // not run the initializing site again.
        if (this.__robo_data__ == null) {this.__robo_data__ = callInitializing(this); }
    }

    @Override public Object $$robo$getData() { return this.__robo_data__; }

   /**
    * Links slot 0 on first use by giving the bootstrap the lookup, the name __constructor__, the
    * exact call type, the private body handle and the int 0. A LinkageError here is stored in the
    * slot, so every later construction rethrows it without linking again.
    */
   private static void callConstructor(RippleForeground$1 listener, RippleForeground foreground) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static types to be exactly (RippleForeground$1,
        // RippleForeground)void, the type the site was checked against; any throwable from the
        // target is rethrown unchanged through pass.
        try {((CallSite) linked.get()).getTarget().invokeExact(listener, foreground);} catch (Throwable t) {throw Linkage.pass(t);}
    }
   private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Slots 0 and 3 share this handle; failure turns a missing or inaccessible
                // bootstrap into the matching LinkageError.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get(); }
   private static MethodType bootstrapType() {return
                    MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class }); }
   private static MethodType constructorType() {return
                    MethodType.methodType(void.class, new Class[] { RippleForeground$1.class, RippleForeground.class }); }
   private static MethodHandle constructorImplHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch and puts the receiver first. (RippleForeground)void therefore becomes
                // (RippleForeground$1, RippleForeground)void, which equals constructorType as site
                // requires.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(RippleForeground$1.class, "$$robo$$android_graphics_drawable_RippleForeground_1$__constructor__", constructorImplType(), RippleForeground$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get(); }
   private static MethodType constructorImplType() {return
                    MethodType.methodType(void.class, new Class[] { RippleForeground.class }); }
  private static void callOnAnimationEnd(RippleForeground$1 listener, Animator animator) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", onAnimationEndType(), onAnimationEndImplHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {((CallSite) linked.get()).getTarget().invokeExact(listener, animator);} catch (Throwable t) {throw Linkage.pass(t);}
    }
  private static MethodType onAnimationEndType() {return
                    MethodType.methodType(void.class, new Class[] { RippleForeground$1.class, Animator.class }); }
  private static MethodHandle onAnimationEndImplHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(RippleForeground$1.class, "$$robo$$android_graphics_drawable_RippleForeground_1$onAnimationEnd", onAnimationEndImplType(), RippleForeground$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get(); }
  private static MethodType onAnimationEndImplType() {return
                    MethodType.methodType(void.class, new Class[] { Animator.class }); }
    private static Object callInitializing(RippleForeground$1 listener) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        // bootstrapInit takes only the lookup, name and type, so this site gets no body handle.
        // Its target must be (RippleForeground$1)Object to match the (Object) cast in invokeExact
        // below.
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
        try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(listener);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }


  private static MethodHandle initBootstrapHandle()  {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType initBootstrapType()  {
    return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }
  private static MethodType initializingType()  {
    return MethodType.methodType(Object.class, new Class[] {RippleForeground$1.class});
  }

  // Per-slot cache of linked call sites and handles; a failed link is kept and rethrown on every use.
  private static final class Linkage {
    /**
     * Seven slots, indices 0 to 6, one per cached site or handle; another linked call needs a new
     * index and a larger array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    // The first result stored in a slot wins.
    static Linkage keep(int cell, Object value, LinkageError error) {
      // If two threads link a slot at once, the loser's object is dropped and both get the stored
      // one, so callers must use the return value.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // Throws the same stored error object each time, so its stack trace shows the first failed
        // link and not the current call.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // In every call here arguments[2] is the MethodType, after the lookup and name. A target
        // of any other type is rejected, even one that differs only in a boxed return.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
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
        // The bootstrap must take a Lookup first and have at least two parameters. Its result
        // passes through the identity handle of the class at arguments[2], which converts it to
        // that class, and any failure ends as a BootstrapMethodError.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    // Maps a reflective lookup failure to the linkage error the JVM would raise.
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // IncompatibleClassChangeError covers kinds not checked below, and a later matching check
      // replaces it. For example, a NoSuchMethodException without a cause becomes a
      // NoSuchMethodError whose cause is that exception.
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

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is erased, so nothing is checked and even a checked exception leaves as it
      // is. Callers write throw pass(t) so the branch ends without a return.
      throw (T) thrown;
    }
  }
}
