/*
 * Hands a view a ViewHierarchyEncoder to encode itself with, as a Runnable, and then counts down a
 * latch. Construction, run() and per-instance init are each routed through a call site that is
 * linked lazily via Robolectric's InvokeDynamicSupport. run() goes through runCallSite to a
 * special handle on the private body. The three-argument constructor stores view, encoder and
 * latch before its init and constructor call sites run. The private static Linkage table caches
 * the seven linked sites and handles, or their link errors, once per class.
 */
package android.view;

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
 * As a ShadowedObject, each instance exposes its init-time value through $$robo$getData.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ViewDebug$7 implements Runnable, ShadowedObject {
  /**
   * Filled once from the init call site; transient leaves it out of serialized state.
   */
  public transient Object __robo_data__;
  View view;
  ViewHierarchyEncoder encoder;
  CountDownLatch latch;

  private void $$robo$$android_view_ViewDebug_7$__constructor__(View view, ViewHierarchyEncoder encoder,
      CountDownLatch latch) {
  }

  // Original body of run(), reached through the Robolectric call site.
  private final void $$robo$$android_view_ViewDebug_7$run() {
    // The encoder must be ready to accept output before this runs; the view writes into it
    // directly.
    view.encode(encoder);
    // Counting down after encode tells a thread waiting on the latch that encoding has returned.
    latch.countDown();
  }

  private void __constructor__(View view, ViewHierarchyEncoder encoder, CountDownLatch latch) {
    $$robo$$android_view_ViewDebug_7$__constructor__(view, encoder, latch);
  }

  ViewDebug$7(View view, ViewHierarchyEncoder encoder, CountDownLatch latch) {
    // The fields are stored before $$robo$init and the constructor call site, so both see them
    // set.
    this.view = view;
    this.encoder = encoder;
    this.latch = latch;
    // __robo_data__ is assigned before the linked constructor target is invoked.
    $$robo$init();
    constructorCallSite(this, view, encoder, latch);
  }

  @Override
  public void run() {
    // The work is not done inline: runCallSite invokes whatever target the bootstrap linked for
    // cell 3.
    runCallSite(this);
  }

  /**
   * With no arguments, view, encoder and latch stay null; only the init value is filled in.
   */
  public ViewDebug$7() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // Keeps the first value if init is reached more than once.
    if (__robo_data__ == null) {
      __robo_data__ = initCallSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructorCallSite(ViewDebug$7 instance, View view, ViewHierarchyEncoder encoder,
      CountDownLatch latch) {
    // Slot 0 caches the constructor CallSite; concurrent first calls may each bootstrap, but only
    // the first stored Linkage is used afterwards.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                constructorHandle(), 0),
            null);
      } catch (LinkageError e) {
        // The error is kept in the slot, so later constructions rethrow it without bootstrapping
        // again.
        linkage = Linkage.keep(0, null, e);
      }
    }
    // The argument list must match constructorType exactly (instance, View, ViewHierarchyEncoder,
    // CountDownLatch, void), or invokeExact throws WrongMethodTypeException.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, view, encoder, latch);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the bootstrap handle that the constructor and run sites share.
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // A reflective lookup failure is turned into a LinkageError so that it can be cached and
        // rethrown like the others.
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // The shape is lookup, name, type, target handle and int, returning CallSite; both site calls
    // pass 0 as the int.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    // The leading receiver parameter lets the site target be invoked with the instance as its
    // first argument.
    Class<?>[] parameters = {ViewDebug$7.class, View.class, ViewHierarchyEncoder.class, CountDownLatch.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial resolves the private method in this class without overriding, and the
        // resulting handle takes the receiver first, matching constructorType.
        linkage = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(ViewDebug$7.class,
                "$$robo$$android_view_ViewDebug_7$__constructor__", constructorTargetType(),
                ViewDebug$7.class),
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
    // The receiver is omitted here because findSpecial adds ViewDebug$7 as the first parameter.
    Class<?>[] parameters = {View.class, ViewHierarchyEncoder.class, CountDownLatch.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void runCallSite(ViewDebug$7 instance) {
    // Slot 3 caches the run site, linked and cached the same way as slot 0.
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
    // Only the receiver is passed, since the body needs no arguments.
    Class<?>[] parameters = {ViewDebug$7.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle runHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        // The handle is bound to the private body with this class as the special caller, so it
        // takes one ViewDebug$7 argument, as runType expects.
        linkage = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(ViewDebug$7.class,
                "$$robo$$android_view_ViewDebug_7$run", runTargetType(),
                ViewDebug$7.class),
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
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  private static Object initCallSite(ViewDebug$7 instance) {
    // The init site uses bootstrapInit, so only a lookup, a name and a type go to the bootstrap,
    // with no target handle.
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
      // invokeExact needs the declared Object return, which the cast provides.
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
    Class<?>[] parameters = {ViewDebug$7.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily linked call sites and method handles, one cell per index; a failed link is kept as its error.
  private static final class Linkage {
    /**
     * One slot per linked item, indexed 0 to 6, shared by every instance of ViewDebug$7.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // Only an empty slot is written, so the first Linkage stored stays, and every caller gets
      // back that stored one.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A stored failure is thrown again on each access instead of retrying the link.
      if (error != null) {
        throw error;
      }
      return this.value;
    }

    static Object site(MethodHandle handle, Object... args) {
      try {
        // The first three args are the lookup, the name and the expected MethodType; the rest are
        // passed to the bootstrap unchanged.
        Object result = handle.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // A site whose target type differs from the requested type is refused here, before
        // invokeExact could fail at the call.
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        // Errors are rethrown as they are; other throwables become BootstrapMethodError, a
        // LinkageError subtype, so the callers' LinkageError catch blocks cache them.
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle handle, Object... args) {
      try {
        // The handle must take at least two parameters with a Lookup first; its result is then
        // adapted to the class in args[2].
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
      // If the cause is already a LinkageError, that cause is used directly.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // IncompatibleClassChangeError is the default, replaced by IllegalAccessError,
      // NoSuchMethodError or NoSuchFieldError when the exception is of the matching type.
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
      // The cause is the exception's own cause when present, otherwise the exception itself, so
      // the chain is kept.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    @SuppressWarnings({"unchecked"})
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      // Erasure makes the cast unchecked, so the same throwable object is thrown and checked
      // exceptions need no throws clause at the callers.
      throw (T) e;
    }
  }
}
