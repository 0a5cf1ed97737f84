/*
 * Takes a snapshot bitmap of a view as a Runnable and counts down a latch when the attempt ends.
 * Construction, run() and per-instance init each go through a Robolectric call site that is linked
 * on first use. run() reaches the private body through runCallSite, which bootstraps via
 * InvokeDynamicSupport.bootstrap with a special handle on that body. The three constructor fields
 * are stored before the init and constructor call sites run. The result lands in slot 0 of the
 * array passed in. The static Linkage table holds each linked site or handle, or its error, once
 * per class and not per instance.
 */
package android.view;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject so that the per-instance value stored by $$robo$init can be read back
 * through $$robo$getData.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ViewDebug$6 implements Runnable, ShadowedObject {
  /**
   * Set once by $$robo$init from the init call site; transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;
  /**
   * Only index 0 is written by run, so the array must have length at least 1.
   */
  Bitmap[] cache;
  View captureView;
  boolean skipChildren;
  CountDownLatch latch;

  private void $$robo$$android_view_ViewDebug_6$__constructor__(Bitmap[] cache, View captureView,
      boolean skipChildren, CountDownLatch latch) {
  }

  // Original body of run(), reached through the Robolectric call site.
  private final void $$robo$$android_view_ViewDebug_6$run() {
    try {
      // The result goes into the array shared with the creator rather than into a field of this
      // object; if an OutOfMemoryError is thrown, cache[0] keeps whatever it held before.
      cache[0] = captureView.createSnapshot(Bitmap.Config.ARGB_8888, 0, skipChildren);
    } catch (OutOfMemoryError e) {
      // Only OutOfMemoryError is absorbed here; any other throwable from createSnapshot still
      // propagates, after the finally block.
      Log.w("View", "Out of memory for bitmap");
    } finally {
      // Counting down in finally releases a thread waiting on the latch whether the snapshot
      // succeeded, ran out of memory or threw.
      latch.countDown();
    }
  }

  private void __constructor__(Bitmap[] cache, View captureView, boolean skipChildren, CountDownLatch latch) {
    $$robo$$android_view_ViewDebug_6$__constructor__(cache, captureView, skipChildren, latch);
  }

  ViewDebug$6(Bitmap[] cache, View captureView, boolean skipChildren, CountDownLatch latch) {
    // The fields are assigned first so they are already set when the init and constructor call
    // sites run.
    this.cache = cache;
    this.captureView = captureView;
    this.skipChildren = skipChildren;
    this.latch = latch;
    // Init runs before the constructor call site, so __robo_data__ is present whenever the linked
    // constructor target is invoked.
    $$robo$init();
    constructorCallSite(this, cache, captureView, skipChildren, latch);
  }

  @Override
  public void run() {
    // Dispatches through the cell 3 call site instead of running the body directly; whatever
    // target the bootstrap linked is what runs.
    runCallSite(this);
  }

  /**
   * Leaves cache, captureView and latch null and skipChildren false; only __robo_data__ is set.
   */
  public ViewDebug$6() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check makes repeated calls keep the first value.
    if (__robo_data__ == null) {
      __robo_data__ = initCallSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructorCallSite(ViewDebug$6 instance, Bitmap[] cache, View captureView,
      boolean skipChildren, CountDownLatch latch) {
    // Cell 0 holds the constructor CallSite. A null cell means it is not linked yet; threads
    // racing here may each build a site, but keep stores only the first.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                constructorHandle(), 0),
            null);
      } catch (LinkageError e) {
        // A failed link is stored as its error, so every later construction rethrows the same
        // LinkageError without retrying the bootstrap.
        linkage = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the static argument types to match constructorType exactly: the instance,
    // Bitmap[], View, boolean and CountDownLatch, with a void result.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, cache, captureView, skipChildren, latch);
    } catch (Throwable e) {
      // pass rethrows the throwable unchanged, checked or not; the throw keyword only satisfies
      // the compiler, since pass never returns.
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, which both the constructor and
    // the run call sites use.
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // failure turns the reflective exception into the matching LinkageError, which is then
        // cached like any other link failure.
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // The bootstrap takes a lookup, a name, a type, a target handle and an int, and returns a
    // CallSite; both call sites pass 0 for the int.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    // The receiver comes first because the call site is invoked with the instance as its leading
    // argument.
    Class<?>[] parameters = {ViewDebug$6.class, Bitmap[].class, View.class, boolean.class, CountDownLatch.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with this class as the caller binds the private method with no virtual
        // dispatch, and the bound handle takes the receiver first, so its shape matches
        // constructorType.
        linkage = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(ViewDebug$6.class,
                "$$robo$$android_view_ViewDebug_6$__constructor__", constructorTargetType(),
                ViewDebug$6.class),
            null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorTargetType() {
    // The parameters exclude the receiver; findSpecial prepends ViewDebug$6 to give the
    // five-parameter shape.
    Class<?>[] parameters = {Bitmap[].class, View.class, boolean.class, CountDownLatch.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void runCallSite(ViewDebug$6 instance) {
    // Cell 3 holds the run call site, with the same first-writer-wins race and error caching as
    // cell 0.
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType runType() {
    Class<?>[] parameters = {ViewDebug$6.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle runHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(ViewDebug$6.class,
                "$$robo$$android_view_ViewDebug_6$run", runTargetType(),
                ViewDebug$6.class),
            null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType runTargetType() {
    // An empty list: with the receiver prepended, the handle has the same shape as runType.
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  private static Object initCallSite(ViewDebug$6 instance) {
    // Cell 5 is bootstrapped with bootstrapInit, which takes only a lookup, a name and a type, so
    // no target handle or int is passed.
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }
    try {
      // The cast to Object gives the call the static return type that initType declares, as
      // invokeExact requires.
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = {ViewDebug$6.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily linked call sites and method handles, one cell per index; a failed link is kept as its error.
  private static final class Linkage {
    /**
     * Seven slots, 0 to 6: constructor site, bootstrap handle, constructor handle, run site, run
     * handle, init site and bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet stores only into an empty slot, and the read returns whichever Linkage won,
      // so racing callers all use one value.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached error is rethrown on every get, so a failed link stays failed.
      if (error != null) {
        throw error;
      }
      return this.value;
    }

    static Object site(MethodHandle handle, Object... args) {
      try {
        // args holds the lookup, the name and the MethodType, then any extra bootstrap arguments,
        // such as the handle and 0.
        Object result = handle.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Rejects a site whose target type differs from the type requested in args[2], because the
        // later invokeExact depends on an exact match.
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        // Errors pass through as they are; any other throwable is wrapped in BootstrapMethodError,
        // which is itself a LinkageError, so callers catching LinkageError see both.
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle handle, Object... args) {
      try {
        // Requires a handle that takes at least two parameters with Lookup first; the bootstrap
        // result is then converted to the class given in args[2] through an identity handle.
        if (handle.type().parameterCount() < 2
            || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned as it is.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
      // same message and the exception itself as its cause; a type that matches no check stays
      // IncompatibleClassChangeError.
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    @SuppressWarnings({"unchecked"})
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      // The cast to T is erased at run time, so the throwable is thrown as it is, and checked
      // exceptions escape without being declared.
      throw (T) e;
    }
  }
}
