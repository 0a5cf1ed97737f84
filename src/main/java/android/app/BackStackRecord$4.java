/*
 * Supplies a transition epicenter: the rectangle covering the on-screen bounds of the entering
 * epicenter view in a shared BackStackRecord.TransitionState, computed on first request and then
 * cached. The public constructor and onGetEpicenter do no work inline; each passes its arguments
 * to a CallSite, which is linked once through Robolectric's InvokeDynamicSupport bootstrap
 * methods. The target handles lead back to the private $$robo$$ methods that hold the real logic.
 * Call sites, handles and linking errors are cached in the seven cells of Linkage, so every later
 * call reuses the first outcome.
 */
package android.app;

import android.graphics.Rect;
import android.transition.Transition;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BackStackRecord$4 extends Transition.EpicenterCallback
    implements ShadowedObject
{
  /**
   * Holds the object returned by the "initializing" call site; $$robo$getData exposes it.
   */
  public transient java.lang.Object __robo_data__;
  /**
   * Read on each epicenter request until a rectangle is cached.
   */
  BackStackRecord.TransitionState state;
  /**
   * Stays null until a rectangle is computed; once set, it is returned unchanged even if the view
   * moves later.
   */
  private Rect mEpicenter;
  BackStackRecord backStackRecord;

  /**
   * Has no statements; the two fields are assigned directly in the constructor before this runs
   * through the call site.
   */
  private void $$robo$$android_app_BackStackRecord_4$__constructor__(BackStackRecord backStackRecord, BackStackRecord.TransitionState state)
  {
  }

  private final android.graphics.Rect $$robo$$android_app_BackStackRecord_4$onGetEpicenter(Transition transition)
  {
    // If no entering epicenter view exists yet, this returns null and tries again on the next call
    // instead of caching an empty rectangle.
    if ((this.mEpicenter == null) && (this.state.enteringEpicenterView != null))
    {
      this.mEpicenter = new Rect();
      this.state.enteringEpicenterView.getBoundsOnScreen(this.mEpicenter);
    }
    return this.mEpicenter;
  }

  
       private void __constructor__(android.app.BackStackRecord backStackRecord, android.app.BackStackRecord.TransitionState state)
  {$$robo$$android_app_BackStackRecord_4$__constructor__(backStackRecord,state);}

  
  /**
   * Order matters: the fields are set first, then __robo_data__ is filled, and only then is the
   * constructor call site invoked with the same two arguments.
   */
  BackStackRecord$4(BackStackRecord backStackRecord, BackStackRecord.TransitionState state)
  {
    super();
    this.backStackRecord = backStackRecord;
    this.state = state;
    $$robo$init();callConstructor(this,backStackRecord,state);
  }

  @Override
  public Rect onGetEpicenter(Transition transition)
  { 
    return callOnGetEpicenter(this, transition);
    }
  
  @Override
  protected void $$robo$init() {
        // The null check keeps the initializing call site to one use per instance, even though
        // both constructors call this.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    public BackStackRecord$4() {
        $$robo$init();
    }

    // Lazily linked call sites and method handles, cached once per cell.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final java.lang.Object value;
        final LinkageError error;

        Linkage(java.lang.Object v, LinkageError e) { value = v;
            error = e; }

        static Linkage keep(int i, java.lang.Object v, LinkageError e) {
            // Only the first writer to a null cell succeeds; a thread that loses the race gets the
            // winner's Linkage, so all callers share one result per index.
            cells.compareAndSet(i, null, new Linkage(v, e));
            return cells.get(i);
        }

        java.lang.Object get() {
            // A cached failure is rethrown on every use, so a link that failed once is never tried
            // again.
            if (error != null) throw error;
            return value;
        }

        static java.lang.Object link(MethodHandle mh, java.lang.Object... args) {
            try {
                java.lang.Object cs = mh.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                // args[2] is the MethodType passed to the bootstrap; for onGetEpicenter that is
                // (BackStackRecord$4, Transition)Rect, and the call site's target must have
                // exactly that type.
                if (!((CallSite) cs).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return cs;
            } catch (Error e) { throw e;
            } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static java.lang.Object constant(MethodHandle mh, java.lang.Object... args) {
            try {
                // Accepts only handles whose first of at least two parameters is a Lookup, which
                // matches the bootstrap shape.
                if (mh.type().parameterCount() < 2
                        || mh.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Passing the bootstrap result through identity for the class in args[2] converts
                // it to that type, or fails if it cannot be converted.
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(mh.invokeWithArguments(args));
            } catch (Error e) { throw e;
            } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // An existing LinkageError cause is returned as is; otherwise NoSuchMethodException
            // becomes NoSuchMethodError, and so on, with IncompatibleClassChangeError for any
            // other kind.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Rethrows any Throwable, checked or not, without wrapping it; the declared return
            // type lets callers write "throw pass(t)".
            throw (T) t;
        }
    }

    private static void callConstructor(BackStackRecord$4 self, BackStackRecord backStackRecord, BackStackRecord.TransitionState state) {
        // Cell 0 holds the constructor call site; cells 1 and 2 hold the handles it is built from.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                                constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, backStackRecord, state);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // A ReflectiveOperationException from the lookup is cached as the matching
                // LinkageError, so later calls throw it from get().
                linked = Linkage.keep(1, MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, BackStackRecord$4.class, BackStackRecord.class,
                BackStackRecord.TransitionState.class);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial binds the private method with no virtual dispatch and adds the
                // receiver as the first parameter; the two-argument constructorSpecialType
                // therefore becomes the three-argument constructorType that link checks.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(BackStackRecord$4.class,
                        "$$robo$$android_app_BackStackRecord_4$__constructor__", constructorSpecialType(),
                        BackStackRecord$4.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorSpecialType() {
        return MethodType.methodType(void.class, BackStackRecord.class,
                BackStackRecord.TransitionState.class);
    }

    private static Rect callOnGetEpicenter(BackStackRecord$4 self, Transition transition) {
        // Cell 3 holds the onGetEpicenter call site; cell 4 holds its target handle.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "onGetEpicenter", onGetEpicenterType(),
                                onGetEpicenterHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            return (Rect) ((CallSite) linked.get()).getTarget().invokeExact(self, transition);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodType onGetEpicenterType() {
        return MethodType.methodType(Rect.class, BackStackRecord$4.class, Transition.class);
    }

    private static MethodHandle onGetEpicenterHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // As with the constructor, the added receiver turns (Transition)Rect into
                // (BackStackRecord$4, Transition)Rect.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(BackStackRecord$4.class,
                        "$$robo$$android_app_BackStackRecord_4$onGetEpicenter", onGetEpicenterSpecialType(),
                        BackStackRecord$4.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onGetEpicenterSpecialType() {
        return MethodType.methodType(Rect.class, Transition.class);
    }

    private static Object callInitializing(BackStackRecord$4 self) {
        // Cell 5 holds the initializing call site and cell 6 its bootstrap handle.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.link(initializingHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            // The call site gets the instance and returns whatever object is then kept in
            // __robo_data__.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle initializingHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                MethodType.class);
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, BackStackRecord$4.class);
    }
}
