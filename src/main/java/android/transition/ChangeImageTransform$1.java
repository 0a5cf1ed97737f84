/*
 * Implements a Matrix TypeEvaluator whose constructor and evaluate run their work through call
 * sites, not directly. The call sites are built by Robolectric's InvokeDynamicSupport bootstrap
 * methods. Each site or handle is linked on first use and cached in Linkage.cells, one slot per
 * purpose. Construction first stores per-instance data from the "initializing" site in
 * __robo_data__. It then calls the "__constructor__" site, which is linked with a handle to the
 * private empty body. The evaluate method hands its arguments to the "evaluate" site, whose
 * private body returns null; the target each site actually runs is chosen by the bootstrap.
 */
package android.transition;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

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
public class ChangeImageTransform$1
    implements TypeEvaluator<Matrix>, ShadowedObject {
  /**
   * Holds the object returned by the "initializing" call site; transient, so Java serialization
   * skips it, and $$robo$getData returns it as is.
   */
  public transient Object __robo_data__;

  /**
   * Private constructor body handed to the bootstrap; it is empty, so if the site's target is this
   * handle, construction does nothing more.
   */
  private void $$robo$$android_transition_ChangeImageTransform_1$__constructor__() {
  }

  /**
   * Private evaluate body handed to the bootstrap; it ignores fraction and both matrices and
   * returns null.
   */
  private final Matrix $$robo$$android_transition_ChangeImageTransform_1$evaluate(final float fraction, final Matrix startValue, final Matrix endValue) {
    return null;
  }

  private void __constructor__() {
    $$robo$$android_transition_ChangeImageTransform_1$__constructor__();
  }

  /**
   * Data must exist before the routed constructor call, so $$robo$init runs first and
   * invokeConstructor second.
   */
  ChangeImageTransform$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * The result is whatever the "evaluate" site's target returns, which is null when that target is
   * the private body.
   */
  @Override
public Matrix evaluate(final float fraction, final Matrix startValue, final Matrix endValue) {
    return invokeEvaluate(this, fraction, startValue, endValue);
  }

  protected void $$robo$init() {
    // The null check keeps the first data object on repeat calls instead of asking the init site
    // again.
    if (__robo_data__ == null) { __robo_data__ = initData(this); }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links slot 0 on first use and reuses it afterwards. Two racing threads may both run the
   * bootstrap, but keep stores only the first result and both use that one. A LinkageError raised
   * while linking is cached as well, so every later construction rethrows it without retrying.
   */
  private static void invokeConstructor(final ChangeImageTransform$1 instance) {
    Linkage $result;
    final Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        // Arguments are the lookup, the name, the expected type, the private body handle and 0;
        // site compares the returned target's type with index 2, here
        // (ChangeImageTransform$1)void.
        $result = Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),roboConstructorHandle(),0),null);
      } catch (LinkageError error) {
        $result = Linkage.keep(0,null,error);
      }
    } else $result = link;
    // Any throwable from the target, checked or not, leaves through pass unwrapped.
    try {
      ((CallSite) $result.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into slot 1, shared by the constructor and
   * evaluate sites; a ReflectiveOperationException becomes a LinkageError through failure, so the
   * slot holds a handle or an error, never nothing.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage $result;
    final Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        $result = Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);
      } catch (ReflectiveOperationException exception) {
        $result = Linkage.keep(1,null,Linkage.failure(exception));
      } catch (LinkageError error) {
        $result = Linkage.keep(1,null,error);
      }
    } else $result = link;
    return (MethodHandle) $result.get();
  }

  /**
   * Must match bootstrap's parameter list exactly, or findStatic throws NoSuchMethodException,
   * cached as NoSuchMethodError.
   */
  private static MethodType bootstrapType() {
    final Class<?>[] $pTypes = new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class};
    return MethodType.methodType(CallSite.class,$pTypes);
  }

  private static MethodType constructorType() {
    final Class<?>[] $pTypes = new Class<?>[]{ChangeImageTransform$1.class};
    return MethodType.methodType(void.class,$pTypes);
  }

  /**
   * findSpecial with this class as caller yields a non-virtual handle to the private body with the
   * receiver prepended, so the ()void type below becomes (ChangeImageTransform$1)void, equal to
   * constructorType.
   */
  private static MethodHandle roboConstructorHandle() {
    Linkage $result;
    final Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        $result = Linkage.keep(2,MethodHandles.lookup().findSpecial(ChangeImageTransform$1.class,"$$robo$$android_transition_ChangeImageTransform_1$__constructor__",roboConstructorType(),ChangeImageTransform$1.class),null);
      } catch (ReflectiveOperationException exception) {
        $result = Linkage.keep(2,null,Linkage.failure(exception));
      } catch (LinkageError error) {
        $result = Linkage.keep(2,null,error);
      }
    } else $result = link;
    return (MethodHandle) $result.get();
  }

  private static MethodType roboConstructorType() {
    final Class<?>[] $pTypes = new Class<?>[]{};
    return MethodType.methodType(void.class,$pTypes);
  }

  /**
   * Same link-once path on slot 3; the Matrix cast and exact argument types keep invokeExact's
   * call shape equal to evaluateType, otherwise WrongMethodTypeException is thrown.
   */
  private static Matrix invokeEvaluate(final ChangeImageTransform$1 instance,
      final float fraction, final Matrix startValue, final Matrix endValue) {
    Linkage $result;
    final Linkage link = Linkage.cells.get(3);
    if (link == null) {
      try {
        $result = Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"evaluate",evaluateType(),roboEvaluateHandle(),0),null);
      } catch (LinkageError error) {
        $result = Linkage.keep(3,null,error);
      }
    } else $result = link;
    try {
      return (Matrix) ((CallSite) $result.get()).getTarget().invokeExact(instance,fraction,startValue,endValue);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType evaluateType() {
    final Class<?>[] $pTypes = new Class<?>[]{ChangeImageTransform$1.class,float.class,Matrix.class,Matrix.class};
    return MethodType.methodType(Matrix.class,$pTypes);
  }

  /**
   * With the receiver prepended, (float, Matrix, Matrix)Matrix becomes evaluateType's
   * four-parameter form.
   */
  private static MethodHandle roboEvaluateHandle() {
    Linkage $result;
    final Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try {
        $result = Linkage.keep(4,MethodHandles.lookup().findSpecial(ChangeImageTransform$1.class,"$$robo$$android_transition_ChangeImageTransform_1$evaluate",roboEvaluateType(),ChangeImageTransform$1.class),null);
      } catch (ReflectiveOperationException exception) {
        $result = Linkage.keep(4,null,Linkage.failure(exception));
      } catch (LinkageError error) {
        $result = Linkage.keep(4,null,error);
      }
    } else $result = link;
    return (MethodHandle) $result.get();
  }

  private static MethodType roboEvaluateType() {
    final Class<?>[] $pTypes = new Class<?>[]{float.class,Matrix.class,Matrix.class};
    return MethodType.methodType(Matrix.class,$pTypes);
  }

  /**
   * Uses bootstrapInit, whose three-parameter signature takes no body handle and no int, unlike
   * the other two sites.
   */
  private static Object initData(final ChangeImageTransform$1 instance) {
    Linkage $result;
    final Linkage link = Linkage.cells.get(5);
    if (link == null) {
      try {
        $result = Linkage.keep(5,Linkage.site(bootstrapInitHandle(),MethodHandles.lookup(),"initializing",initDataType()),null);
      } catch (LinkageError error) {
        $result = Linkage.keep(5,null,error);
      }
    } else $result = link;
    try {
      return (Object) ((CallSite) $result.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage $result;
    final Linkage link = Linkage.cells.get(6);
    if (link == null) {
      try {
        $result = Linkage.keep(6,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType()),null);
      } catch (ReflectiveOperationException exception) {
        $result = Linkage.keep(6,null,Linkage.failure(exception));
      } catch (LinkageError error) {
        $result = Linkage.keep(6,null,error);
      }
    } else $result = link;
    return (MethodHandle) $result.get();
  }

  private static MethodType bootstrapInitType() {
    final Class<?>[] $pTypes = new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class};
    return MethodType.methodType(CallSite.class,$pTypes);
  }

  private static MethodType initDataType() {
    final Class<?>[] $pTypes = new Class<?>[]{ChangeImageTransform$1.class};
    return MethodType.methodType(Object.class,$pTypes);
  }

  // Caches each resolved call site or handle, or the error raised while resolving it.
  private static final class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 evaluate site, 4
     * evaluate body, 5 init site, 6 bootstrapInit handle; the length 7 must cover index 6.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

    final Object value;

    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet fills only an empty slot, and the read after it returns whichever Linkage won,
     * so a caller never keeps a result that differs from the cached one.
     */
    static Linkage keep(final int at, final Object value, final LinkageError error) {
      cells.compareAndSet(at,null,new Linkage(value,error));
      return cells.get(at);
    }

    /**
     * Throws the stored error on every call, so a failed link fails each later use the same way.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * Errors pass through unchanged; a checked throwable from the bootstrap becomes
     * BootstrapMethodError; a non-CallSite result gives ClassCastException and a target type
     * differing from args[2] gives WrongMethodTypeException.
     */
    static Object site(final MethodHandle linker, final Object... args) {
      try {
        Object $result = linker.invokeWithArguments(args);
        if (!($result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) $result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return $result;
      } catch (Error $t) {
        throw $t;
      } catch (Throwable $t) {
        throw new BootstrapMethodError($t);
      }
    }

    static Object constant(final MethodHandle linker, final Object... args) {
      try {
        if (linker.type().parameterCount() < 2 || linker.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(linker.invokeWithArguments(args));
      } catch (Error $t) {
        throw $t;
      } catch (Throwable $t) {
        throw new BootstrapMethodError($t);
      }
    }

    /**
     * Example: a NoSuchMethodException with no cause yields a NoSuchMethodError with the same
     * message, and the exception itself as cause; a cause that is already a LinkageError is
     * returned unchanged; other types become IncompatibleClassChangeError.
     */
    static LinkageError failure(final ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
      if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
      if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
      // At each call site T is inferred as RuntimeException, so the cast is unchecked and the
      // throwable escapes unchanged; the RuntimeException return type lets callers write throw
      // Linkage.pass(...) so flow analysis sees an exit.
      throw (T) throwable;
    }
  }
}
