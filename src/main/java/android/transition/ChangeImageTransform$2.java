/*
 * Implements a Property from ImageView to Matrix whose constructor, set and get run through call
 * sites built by Robolectric's InvokeDynamicSupport bootstrap methods. Each site or handle is
 * linked on first use and cached in one slot of Linkage.cells, shared by all instances. The
 * two-argument constructor passes type and name to Property, then creates per-instance data
 * through the "initializing" site, then calls the "__constructor__" site. The set and get methods
 * forward to their own sites; those sites are linked with handles to private bodies. The set body
 * passes the matrix to ImageView.animateTransform, and the get body returns null.
 */
package android.transition;

import android.graphics.Matrix;
import android.util.Property;
import android.widget.ImageView;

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
public class ChangeImageTransform$2 extends Property<ImageView,Matrix>
    implements ShadowedObject {
  /**
   * Per-instance object from the "initializing" site; transient, so Java serialization skips it,
   * and $$robo$getData returns it as is.
   */
  public transient Object __robo_data__;

  /**
   * Private constructor body handed to the bootstrap; it ignores type and name, which Property's
   * constructor already received through super.
   */
  private void $$robo$$android_transition_ChangeImageTransform_2$__constructor__(final Class type,
        final String name){
  }

  /**
   * Private set body handed to the bootstrap; a null object throws NullPointerException here.
   */
  private final void $$robo$$android_transition_ChangeImageTransform_2$set(final ImageView object, final Matrix value){
    object.animateTransform(value);
  }

  /**
   * Private get body handed to the bootstrap; it returns null whatever ImageView is passed.
   */
  private final Matrix $$robo$$android_transition_ChangeImageTransform_2$get(final ImageView object){
    return null;
  }

  private void __constructor__(final Class type, final String name) {
    $$robo$$android_transition_ChangeImageTransform_2$__constructor__(type,name);
  }

  /**
   * super(type, name) must run first, as Java requires. Initialization then precedes the routed
   * constructor call, so the data object exists when that call arrives.
   */
  ChangeImageTransform$2(final Class type, final String name) {
    super(type,name);
    $$robo$init();
    invokeConstructor(this,type,name);
  }

  /**
   * Forwards to the "set" site in slot 3; what happens to the ImageView depends on that site's
   * target.
   */
  @Override
public void set(final ImageView object, final Matrix value) {
    invokeSet(this,object,value);
  }

  /**
   * Returns whatever the "get" site in slot 5 yields, null when its target is the private body.
   */
  @Override
public Matrix get(final ImageView object) {
    return invokeGet(this,object);
  }

  /**
   * Implicitly calls Property's no-argument constructor and fills the data, but never goes through
   * the "__constructor__" site.
   */
  public ChangeImageTransform$2() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The null check keeps the first data object if this runs again.
    if (__robo_data__ == null) { __robo_data__ = initData(this); }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links slot 0 once; racing threads may both bootstrap, but only the first stored Linkage is
   * used. A linking error is cached, so each later construction rethrows it rather than retrying.
   */
  private static void invokeConstructor(final ChangeImageTransform$2 instance, final Class type,
      final String name) {
    Linkage $result;
    final Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        // The expected type (ChangeImageTransform$2, Class, String)void is args[2], which site
        // compares with the returned target's type.
        $result = Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),roboConstructorHandle(),0),null);
      } catch (LinkageError error) {
        $result = Linkage.keep(0,null,error);
      }
    } else $result = link;
    // invokeExact needs the exact static types (ChangeImageTransform$2, Class, String) and a void
    // result; any throwable from the target is rethrown unwrapped by pass.
    try {
      ((CallSite) $result.get()).getTarget().invokeExact(instance,type,name);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 1 holds the single bootstrap handle shared by the constructor, set and get sites; a
   * reflective failure is stored as a LinkageError.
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
   * Must match bootstrap's parameters exactly, or findStatic fails and slot 1 caches a
   * NoSuchMethodError.
   */
  private static MethodType bootstrapType() {
    final Class<?>[] $pTypes = new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class};
    return MethodType.methodType(CallSite.class,$pTypes);
  }

  private static MethodType constructorType() {
    final Class<?>[] $pTypes = new Class<?>[]{ChangeImageTransform$2.class,Class.class,String.class};
    return MethodType.methodType(void.class,$pTypes);
  }

  /**
   * findSpecial prepends the receiver, so (Class, String)void becomes (ChangeImageTransform$2,
   * Class, String)void, equal to constructorType, and calls the private body without virtual
   * dispatch.
   */
  private static MethodHandle roboConstructorHandle() {
    Linkage $result;
    final Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        $result = Linkage.keep(2,MethodHandles.lookup().findSpecial(ChangeImageTransform$2.class,"$$robo$$android_transition_ChangeImageTransform_2$__constructor__",roboConstructorType(),ChangeImageTransform$2.class),null);
      } catch (ReflectiveOperationException exception) {
        $result = Linkage.keep(2,null,Linkage.failure(exception));
      } catch (LinkageError error) {
        $result = Linkage.keep(2,null,error);
      }
    } else $result = link;
    return (MethodHandle) $result.get();
  }

  private static MethodType roboConstructorType() {
    final Class<?>[] $pTypes = new Class<?>[]{Class.class,String.class};
    return MethodType.methodType(void.class,$pTypes);
  }

  /**
   * Same link-once path on slot 3, with call shape (ChangeImageTransform$2, ImageView, Matrix)void
   * as setType requires.
   */
  private static void invokeSet(final ChangeImageTransform$2 instance, final ImageView object,
      final Matrix value) {
    Linkage $result;
    final Linkage link = Linkage.cells.get(3);
    if (link == null) {
      try {
        $result = Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"set",setType(),roboSetHandle(),0),null);
      } catch (LinkageError error) {
        $result = Linkage.keep(3,null,error);
      }
    } else $result = link;
    try {
      ((CallSite) $result.get()).getTarget().invokeExact(instance,object,value);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType setType() {
    final Class<?>[] $pTypes = new Class<?>[]{ChangeImageTransform$2.class,ImageView.class,Matrix.class};
    return MethodType.methodType(void.class,$pTypes);
  }

  /**
   * Slot 4: with the receiver prepended, (ImageView, Matrix)void matches setType.
   */
  private static MethodHandle roboSetHandle() {
    Linkage $result;
    final Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try {
        $result = Linkage.keep(4,MethodHandles.lookup().findSpecial(ChangeImageTransform$2.class,"$$robo$$android_transition_ChangeImageTransform_2$set",roboSetType(),ChangeImageTransform$2.class),null);
      } catch (ReflectiveOperationException exception) {
        $result = Linkage.keep(4,null,Linkage.failure(exception));
      } catch (LinkageError error) {
        $result = Linkage.keep(4,null,error);
      }
    } else $result = link;
    return (MethodHandle) $result.get();
  }

  private static MethodType roboSetType() {
    final Class<?>[] $pTypes = new Class<?>[]{ImageView.class,Matrix.class};
    return MethodType.methodType(void.class,$pTypes);
  }

  /**
   * Same link-once path on slot 5, expecting (ChangeImageTransform$2, ImageView)Matrix.
   */
  private static Matrix invokeGet(final ChangeImageTransform$2 instance, final ImageView object) {
    Linkage $result;
    final Linkage link = Linkage.cells.get(5);
    if (link == null) {
      try {
        $result = Linkage.keep(5,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"get",getValueType(),roboGetHandle(),0),null);
      } catch (LinkageError error) {
        $result = Linkage.keep(5,null,error);
      }
    } else $result = link;
    try {
      // The Matrix cast makes the call's static return type match getValueType(), as invokeExact
      // requires.
      return (Matrix) ((CallSite) $result.get()).getTarget().invokeExact(instance,object);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType getValueType() {
    final Class<?>[] $pTypes = new Class<?>[]{ChangeImageTransform$2.class,ImageView.class};
    return MethodType.methodType(Matrix.class,$pTypes);
  }

  /**
   * Slot 6: with the receiver prepended, (ImageView)Matrix matches getValueType.
   */
  private static MethodHandle roboGetHandle() {
    Linkage $result;
    final Linkage link = Linkage.cells.get(6);
    if (link == null) {
      try {
        $result = Linkage.keep(6,MethodHandles.lookup().findSpecial(ChangeImageTransform$2.class,"$$robo$$android_transition_ChangeImageTransform_2$get",roboGetType(),ChangeImageTransform$2.class),null);
      } catch (ReflectiveOperationException exception) {
        $result = Linkage.keep(6,null,Linkage.failure(exception));
      } catch (LinkageError error) {
        $result = Linkage.keep(6,null,error);
      }
    } else $result = link;
    return (MethodHandle) $result.get();
  }

  private static MethodType roboGetType() {
    final Class<?>[] $pTypes = new Class<?>[]{ImageView.class};
    return MethodType.methodType(Matrix.class,$pTypes);
  }

  /**
   * Slot 7; uses bootstrapInit, which takes only lookup, name and type, with no body handle or
   * int.
   */
  private static Object initData(final ChangeImageTransform$2 instance) {
    Linkage $result;
    final Linkage link = Linkage.cells.get(7);
    if (link == null) {
      try {
        $result = Linkage.keep(7,Linkage.site(bootstrapInitHandle(),MethodHandles.lookup(),"initializing",initDataType()),null);
      } catch (LinkageError error) {
        $result = Linkage.keep(7,null,error);
      }
    } else $result = link;
    try {
      return (Object) ((CallSite) $result.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 8; a missing or inaccessible bootstrapInit is cached as a LinkageError and rethrown by
   * every later initData call.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage $result;
    final Linkage link = Linkage.cells.get(8);
    if (link == null) {
      try {
        $result = Linkage.keep(8,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType()),null);
      } catch (ReflectiveOperationException exception) {
        $result = Linkage.keep(8,null,Linkage.failure(exception));
      } catch (LinkageError error) {
        $result = Linkage.keep(8,null,error);
      }
    } else $result = link;
    return (MethodHandle) $result.get();
  }

  private static MethodType bootstrapInitType() {
    final Class<?>[] $pTypes = new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class};
    return MethodType.methodType(CallSite.class,$pTypes);
  }

  private static MethodType initDataType() {
    final Class<?>[] $pTypes = new Class<?>[]{ChangeImageTransform$2.class};
    return MethodType.methodType(Object.class,$pTypes);
  }

  // Caches each resolved call site or handle, or the error raised while resolving it.
  private static final class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 set site, 4 set body, 5 get
     * site, 6 get body, 7 init site, 8 bootstrapInit; the length 9 must cover index 8.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    final Object value;

    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty slot; reading back returns the winner, so a losing
     * thread discards its own result.
     */
    static Linkage keep(final int at, final Object value, final LinkageError error) {
      cells.compareAndSet(at,null,new Linkage(value,error));
      return cells.get(at);
    }

    /**
     * A cached error is thrown on every call, so a failed link never recovers.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * Passes Errors through and wraps checked throwables in BootstrapMethodError; rejects a
     * non-CallSite result with ClassCastException, and a target whose type differs from args[2]
     * with WrongMethodTypeException.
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
     * Example: an IllegalAccessException with no cause becomes an IllegalAccessError with the same
     * message and the exception as cause; a LinkageError cause is returned itself.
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
      // T is inferred as RuntimeException where pass is called, so the unchecked cast lets a
      // checked throwable escape unchanged; the return type only lets callers write throw before
      // it.
      throw (T) throwable;
    }
  }
}
