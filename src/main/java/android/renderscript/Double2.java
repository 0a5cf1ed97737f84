/*
 * Defines a two-component double vector with in-place and allocating arithmetic, dot product,
 * indexed access and array copy, set up as a Robolectric ShadowedObject. No public constructor or
 * method does the math itself: each calls a static link helper. On first use that helper asks an
 * InvokeDynamicSupport bootstrap method for a CallSite built around the matching private $$robo$$
 * method, then invokes the site's current target with invokeExact. Call sites, method handles and
 * any linking error sit in the shared Linkage.cells array, one fixed index each, so the first
 * stored result is reused and a failure is rethrown on every later call. Constructors first run
 * $$robo$init, which fills the per-instance __robo_data__ through its own bootstrapInit site
 * before the constructor site runs.
 */
package android.renderscript;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject through $$robo$getData, which hands out the per-instance
 * __robo_data__; all other behaviour reaches the private $$robo$$ bodies only through linked call
 * sites.
 */
public class Double2 implements ShadowedObject {
  /**
   * First component: index 0 for get, setAt and addAt, and the value written to array[offset] by
   * copyTo.
   */
  public double x;
  /**
   * Second component: index 1 for the indexed methods, and the value written to array[offset + 1]
   * by copyTo.
   */
  public double y;

  /**
   * Body of the no-argument constructor; it assigns nothing, so both components keep the Java
   * default of 0.0.
   */
  private void $$robo$$android_renderscript_Double2$__constructor__() {}

  /**
   * Copies the two values out of data, so later changes to data do not reach this vector; a null
   * data fails with NullPointerException on the first read.
   */
  private void $$robo$$android_renderscript_Double2$__constructor__(Double2 data) {
    x = data.x;
    y = data.y;
  }

  /**
   * Stores both components as given; NaN and infinities are kept unchanged because no check is
   * made.
   */
  private void $$robo$$android_renderscript_Double2$__constructor__(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Allocates a fresh result and leaves both inputs untouched, e.g. (1, 2) + (3, 4) gives a new
   * (4, 6); a null input throws NullPointerException before any field is set.
   */
  private static final Double2 $$robo$$android_renderscript_Double2$add(Double2 a, Double2 b) {
    Double2 res = new Double2();
    res.x = a.x + b.x;
    res.y = a.y + b.y;
    return res;
  }

  /**
   * Adds a component-wise into this vector; passing this itself doubles it, e.g. (1, 2) becomes
   * (2, 4), because each field is read before it is written.
   */
  private final void $$robo$$android_renderscript_Double2$add(Double2 a) {
    this.x += a.x;
    this.y += a.y;
  }

  /**
   * Adds the same scalar to both components, e.g. (1, 2) + 0.5 becomes (1.5, 2.5).
   */
  private final void $$robo$$android_renderscript_Double2$add(double a) {
    this.x += a;
    this.y += a;
  }

  /**
   * Allocating form of the scalar add: a stays as it is and a new vector (a.x + b, a.y + b) is
   * returned.
   */
  private static final Double2 $$robo$$android_renderscript_Double2$add(Double2 a, double b) {
    Double2 res = new Double2();
    res.x = a.x + b;
    res.y = a.y + b;
    return res;
  }

  /**
   * Subtracts a from this in place; with a == this the result is (0, 0) for finite values, and NaN
   * where a component is infinite.
   */
  private final void $$robo$$android_renderscript_Double2$sub(Double2 a) {
    this.x -= a.x;
    this.y -= a.y;
  }

  /**
   * Returns a new vector a - b, e.g. (5, 7) - (1, 2) gives (4, 5); neither argument changes.
   */
  private static final Double2 $$robo$$android_renderscript_Double2$sub(Double2 a, Double2 b) {
    Double2 res = new Double2();
    res.x = a.x - b.x;
    res.y = a.y - b.y;
    return res;
  }

  /**
   * Subtracts one scalar from both components of this vector, e.g. (3, 4) - 1 becomes (2, 3).
   */
  private final void $$robo$$android_renderscript_Double2$sub(double a) {
    this.x -= a;
    this.y -= a;
  }

  /**
   * Returns a new vector with b taken from each component of a; a itself is not modified.
   */
  private static final Double2 $$robo$$android_renderscript_Double2$sub(Double2 a, double b) {
    Double2 res = new Double2();
    res.x = a.x - b;
    res.y = a.y - b;
    return res;
  }

  /**
   * Multiplies component by component, not a dot or cross product: (2, 3) times (4, 5) becomes (8,
   * 15).
   */
  private final void $$robo$$android_renderscript_Double2$mul(Double2 a) {
    this.x *= a.x;
    this.y *= a.y;
  }

  /**
   * Allocating component-wise product; a and b are read only, so either may be the same object.
   */
  private static final Double2 $$robo$$android_renderscript_Double2$mul(Double2 a, Double2 b) {
    Double2 res = new Double2();
    res.x = a.x * b.x;
    res.y = a.y * b.y;
    return res;
  }

  /**
   * Scales this vector in place, e.g. (2, 3) times -1 becomes (-2, -3).
   */
  private final void $$robo$$android_renderscript_Double2$mul(double a) {
    this.x *= a;
    this.y *= a;
  }

  /**
   * Returns a new vector equal to a scaled by b, leaving a unchanged.
   */
  private static final Double2 $$robo$$android_renderscript_Double2$mul(Double2 a, double b) {
    Double2 res = new Double2();
    res.x = a.x * b;
    res.y = a.y * b;
    return res;
  }

  /**
   * Divides component by component using double arithmetic, so a zero divisor gives no exception:
   * (1, 0) divided by (0, 0) becomes (Infinity, NaN).
   */
  private final void $$robo$$android_renderscript_Double2$div(Double2 a) {
    this.x /= a.x;
    this.y /= a.y;
  }

  /**
   * Allocating component-wise quotient; the same Infinity and NaN results as the in-place form
   * apply for zero components of b.
   */
  private static final Double2 $$robo$$android_renderscript_Double2$div(Double2 a, Double2 b) {
    Double2 res = new Double2();
    res.x = a.x / b.x;
    res.y = a.y / b.y;
    return res;
  }

  /**
   * Divides both components by one scalar; dividing by 0.0 gives infinities or NaN rather than
   * throwing.
   */
  private final void $$robo$$android_renderscript_Double2$div(double a) {
    this.x /= a;
    this.y /= a;
  }

  /**
   * Returns a new vector a / b per component; a is left as it was.
   */
  private static final Double2 $$robo$$android_renderscript_Double2$div(Double2 a, double b) {
    Double2 res = new Double2();
    res.x = a.x / b;
    res.y = a.y / b;
    return res;
  }

  /**
   * Sum of the component products, e.g. (1, 2) with (3, 4) gives 3 + 8 = 11.
   */
  private final double $$robo$$android_renderscript_Double2$dotProduct(Double2 a) {
    return (this.x * a.x) + (this.y * a.y);
  }

  /**
   * Same sum as the instance form, with the operands multiplied as b times a, but the double
   * result is autoboxed into a Double, matching the boxed return type the static call site is
   * linked with.
   */
  private static final Double $$robo$$android_renderscript_Double2$dotProduct(Double2 a, Double2 b) {
    return (b.x * a.x) + (b.y * a.y);
  }

  /**
   * Adds a scaled by factor into this vector without allocating, e.g. (1, 1) plus (2, 3) times 0.5
   * becomes (2, 2.5).
   */
  private final void $$robo$$android_renderscript_Double2$addMultiple(Double2 a, double factor) {
    x += a.x * factor;
    y += a.y * factor;
  }

  /**
   * Overwrites both components from a; when a is this the values stay the same.
   */
  private final void $$robo$$android_renderscript_Double2$set(Double2 a) {
    this.x = a.x;
    this.y = a.y;
  }

  /**
   * Flips the sign of each component; a 0.0 component becomes -0.0, which compares equal under ==
   * but is a distinct double bit pattern.
   */
  private final void $$robo$$android_renderscript_Double2$negate() {
    this.x = -this.x;
    this.y = -this.y;
  }

  /**
   * Component count, fixed at 2; get, setAt and addAt accept only indexes below it.
   */
  private final int $$robo$$android_renderscript_Double2$length() {
    return 2;
  }

  /**
   * Adds the two components, e.g. (1.5, 2.5) gives 4.0.
   */
  private final double $$robo$$android_renderscript_Double2$elementSum() {
    return this.x + this.y;
  }

  /**
   * Maps index 0 to x and 1 to y; each case returns, so no index falls through to the other
   * component.
   */
  private final double $$robo$$android_renderscript_Double2$get(int i) {
    switch (i) {
      case 0: return x;
      case 1: return y;
    }
    // Any other index, negative or 2 and above, ends here, e.g. get(2) throws with the message
    // "Index: 2".
    throw new IndexOutOfBoundsException("Index: " + i);
  }

  /**
   * Writes value into the component chosen by i; the return after each case keeps control from
   * reaching the throw.
   */
  private final void $$robo$$android_renderscript_Double2$setAt(int i, double value) {
    switch (i) {
      // Without this return the switch would drop past case 1 and then to the exception, so a
      // valid write would still throw.
      case 0: x = value;
        return;
      case 1: y = value;
        return;
    }
    // Reached only for indexes other than 0 and 1, and then no component has been changed.
    throw new IndexOutOfBoundsException("Index: " + i);
  }

  /**
   * Adds value to the chosen component only, e.g. addAt(1, 2.0) on (1, 1) gives (1, 3); a bad
   * index throws before anything changes.
   */
  private final void $$robo$$android_renderscript_Double2$addAt(int i, double value) {
    switch (i) {
      case 0: x += value;
        return;
      case 1: y += value;
        return;
    }
    throw new IndexOutOfBoundsException("Index: " + i);
  }

  /**
   * Sets both components at once, as the two-argument constructor body does.
   */
  private final void $$robo$$android_renderscript_Double2$setValues(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Writes x then y into two consecutive slots; offset + 1 must be below array.length.
   */
  private final void $$robo$$android_renderscript_Double2$copyTo(double[] array, int offset) {
    // Written first, so with an array of length 4 and offset 3 this slot is filled before the next
    // line throws ArrayIndexOutOfBoundsException.
    array[offset] = x;
    array[offset + 1] = y;
  }

  private void __constructor__() {
    $$robo$$android_renderscript_Double2$__constructor__();
  }

  /**
   * Leaves the arithmetic to the linked constructor call site; the instance is already allocated
   * with zero components when it runs.
   */
  public Double2() {
    // Runs before the link so __robo_data__ is set for this instance before the constructor call
    // site is invoked.
    $$robo$init();
    linkConstructor(this);
  }

  private void __constructor__(Double2 data) {
    $$robo$$android_renderscript_Double2$__constructor__(data);
  }

  /**
   * Copy constructor: initialises the per-instance data first, then routes the copy through the
   * cell 3 call site.
   */
  public Double2(Double2 data) {
    $$robo$init();
    linkCopyConstructor(this, data);
  }

  private void __constructor__(double x, double y) {
    $$robo$$android_renderscript_Double2$__constructor__(x, y);
  }

  /**
   * Two-value constructor: same order as the others, data first, then the cell 5 call site with
   * both values.
   */
  public Double2(double x, double y) {
    $$robo$init();
    linkXyConstructor(this, x, y);
  }

  /**
   * Like every public method here, only forwards its arguments to a link helper, which invokes
   * whatever target the bootstrap put on the matching call site.
   */
  public static Double2 add(Double2 a, Double2 b) {
    return linkStaticAdd(a, b);
  }

  /**
   * Passes this as the explicit first argument, since the site type for instance methods lists the
   * receiver as a leading Double2 parameter.
   */
  public void add(Double2 a) {
    linkAdd(this, a);
  }

  public void add(double a) {
    linkAddScalar(this, a);
  }

  public static Double2 add(Double2 a, double b) {
    return linkStaticAddScalar(a, b);
  }

  public void sub(Double2 a) {
    linkSub(this, a);
  }

  public static Double2 sub(Double2 a, Double2 b) {
    return linkStaticSub(a, b);
  }

  public void sub(double a) {
    linkSubScalar(this, a);
  }

  public static Double2 sub(Double2 a, double b) {
    return linkStaticSubScalar(a, b);
  }

  public void mul(Double2 a) {
    linkMul(this, a);
  }

  public static Double2 mul(Double2 a, Double2 b) {
    return linkStaticMul(a, b);
  }

  public void mul(double a) {
    linkMulScalar(this, a);
  }

  public static Double2 mul(Double2 a, double b) {
    return linkStaticMulScalar(a, b);
  }

  public void div(Double2 a) {
    linkDiv(this, a);
  }

  public static Double2 div(Double2 a, Double2 b) {
    return linkStaticDiv(a, b);
  }

  public void div(double a) {
    linkDivScalar(this, a);
  }

  public static Double2 div(Double2 a, double b) {
    return linkStaticDivScalar(a, b);
  }

  public double dotProduct(Double2 a) {
    return linkDotProduct(this, a);
  }

  /**
   * Returns the boxed Double produced by its call site; callers that unbox it get a
   * NullPointerException if the target ever returns null.
   */
  public static Double dotProduct(Double2 a, Double2 b) {
    return linkStaticDotProduct(a, b);
  }

  public void addMultiple(Double2 a, double factor) {
    linkAddMultiple(this, a, factor);
  }

  public void set(Double2 a) {
    linkSet(this, a);
  }

  public void negate() {
    linkNegate(this);
  }

  /**
   * Goes through a call site like the rest, so its result is whatever the linked target yields,
   * which for the private body shown is always 2.
   */
  public int length() {
    return linkLength(this);
  }

  public double elementSum() {
    return linkElementSum(this);
  }

  /**
   * Index checking happens in the linked target; an IndexOutOfBoundsException it throws reaches
   * the caller unchanged through Linkage.pass.
   */
  public double get(int i) {
    return linkGet(this, i);
  }

  public void setAt(int i, double value) {
    linkSetAt(this, i, value);
  }

  public void addAt(int i, double value) {
    linkAddAt(this, i, value);
  }

  public void setValues(double x, double y) {
    linkSetValues(this, x, y);
  }

  /**
   * The array and offset are passed straight through; bounds errors come from the array writes in
   * the linked target.
   */
  public void copyTo(double[] array, int offset) {
    linkCopyTo(this, array, offset);
  }

  /**
   * Lazily fills __robo_data__ once per instance; a constructor call reaching here twice does not
   * replace data set earlier.
   */
  protected void $$robo$init() {
    // Guards against overwriting data that is already present, so linkInit runs at most once per
    // instance while the field stays non-null.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  /**
   * Returns the data set by $$robo$init, or null if it has not run for this instance.
   */
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Per-instance data from the initializing call site; transient keeps it out of Java
   * serialization.
   */
  public transient Object __robo_data__;

  /**
   * Links and invokes the no-argument constructor call site held in cell 0.
   */
  private static void linkConstructor(Double2 receiver) {
    // A non-null cell means linking already happened, successfully or not, so the bootstrap is
    // never asked again.
    Linkage linked = Linkage.cells.get(0);
    // Only the first call, or calls racing with it, reach the bootstrap; Linkage.keep makes all of
    // them share the one stored result.
    if (linked == null) {
      LinkageError failure = null;
      try {
        // Arguments follow bootstrapType order: lookup, name, the site type (Double2)void, the
        // target handle from cell 2, and the int 0. The handle helpers are evaluated first, so
        // their cached errors surface here as LinkageErrors too.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", voidDouble2Type(), constructorHandle(), 0), failure);
      } catch (LinkageError caught) {
        // Caches the failure so every later constructor call rethrows the same error from
        // linked.get() without relinking; errors that are not LinkageErrors are not cached.
        linked = Linkage.keep(0, null, caught);
      }
    }
    // invokeExact needs the call's symbolic type to be exactly (Double2)void, which is why the
    // site type is checked when the site is created.
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver);
      return;
    } catch (Throwable thrown) {
      // Rethrows anything from the target, checked or not, without wrapping, so callers see the
      // body's own exception.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 holds the handle to the InvokeDynamicSupport.bootstrap method shared by all instance
   * and constructor call sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      LinkageError failure = null;
      try {
        // findStatic must find a method whose type matches bootstrapType exactly, or it throws a
        // ReflectiveOperationException.
        linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), failure);
      } catch (ReflectiveOperationException caught) {
        // Turns the reflective failure into the matching LinkageError so callers of get() see an
        // Error instead of a checked exception.
        failure = Linkage.failure(caught);
        linked = Linkage.keep(1, null, failure);
      } catch (LinkageError caught) {
        // A LinkageError raised while resolving, such as a missing class, is stored as it is.
        linked = Linkage.keep(1, null, caught);
      }
    }
    // Either returns the cached handle or throws the cached error; the cast is unchecked only in
    // type, as the cell holds a MethodHandle when linking succeeded.
    return (MethodHandle)linked.get();
  }

  /**
   * Signature of the bootstrap methods that take a target: (Lookup, String, MethodType,
   * MethodHandle, int) returning CallSite, matching the five arguments the link helpers pass to
   * Linkage.site.
   */
  private static MethodType bootstrapType() {
    Class<?>[] arguments = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
    return MethodType.methodType(java.lang.invoke.CallSite.class, arguments);
  }

  /**
   * Serves two roles: the site type for the no-argument constructor and negate, where the Double2
   * is the receiver, and the handle type of one-vector methods such as add, whose receiver is
   * implicit in findSpecial.
   */
  private static MethodType voidDouble2Type() {
    Class<?>[] arguments = {Double2.class};
    return MethodType.methodType(void.class, arguments);
  }

  /**
   * Cell 2 holds a findSpecial handle to the private no-argument constructor body; findSpecial
   * with Double2 as caller binds that exact private method with no virtual dispatch.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      LinkageError failure = null;
      try {
        // The found handle takes the receiver as an extra first parameter, so its type becomes
        // (Double2)void, the same as the cell 0 site type.
        linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$__constructor__", voidType(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(2, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(2, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Empty parameter list returning void; as a findSpecial type it yields handles of type
   * (Double2)void once the receiver is added.
   */
  private static MethodType voidType() {
    Class<?>[] arguments = {};
    return MethodType.methodType(void.class, arguments);
  }

  /**
   * Links cell 3 with site type (Double2, Double2)void, receiver first and source vector second,
   * then invokes it.
   */
  private static void linkCopyConstructor(Double2 receiver, Double2 argument) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", voidDouble2Double2Type(), copyConstructorHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(3, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Receiver plus one vector argument returning void; used as the site type for the copy
   * constructor and the in-place add, sub, mul, div and set.
   */
  private static MethodType voidDouble2Double2Type() {
    Class<?>[] arguments = {Double2.class, Double2.class};
    return MethodType.methodType(void.class, arguments);
  }

  /**
   * Cell 4 resolves the private copy-constructor body by its (Double2)void type, which
   * distinguishes it from the other private constructor bodies with the same name.
   */
  private static MethodHandle copyConstructorHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$__constructor__", voidDouble2Type(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(4, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(4, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Links cell 5 for the two-value constructor and passes the receiver, x and y to its target in
   * that order.
   */
  private static void linkXyConstructor(Double2 receiver, double argument, double argument1) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", voidDouble2DoubleDoubleType(), xyConstructorHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(5, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument, argument1);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Receiver plus two doubles returning void; shared by the two-value constructor site and the
   * setValues site.
   */
  private static MethodType voidDouble2DoubleDoubleType() {
    Class<?>[] arguments = {Double2.class, double.class, double.class};
    return MethodType.methodType(void.class, arguments);
  }

  /**
   * Cell 6 picks the (double, double)void overload of the private constructor body; with the
   * receiver added its handle type equals the cell 5 site type.
   */
  private static MethodHandle xyConstructorHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$__constructor__", voidDoubleDoubleType(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(6, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(6, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Two doubles returning void, the handle type for the private two-value constructor and
   * setValues bodies.
   */
  private static MethodType voidDoubleDoubleType() {
    Class<?>[] arguments = {double.class, double.class};
    return MethodType.methodType(void.class, arguments);
  }

  /**
   * Static methods link through bootstrapStaticHandle instead of bootstrapHandle; cell 7 holds the
   * site for add(Double2, Double2).
   */
  private static Double2 linkStaticAdd(Double2 argument, Double2 argument1) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapStaticHandle(), java.lang.invoke.MethodHandles.lookup(), "add", double2Double2Double2Type(), staticAddHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(7, null, caught);
      }
    }
    try {
      // The Double2 cast is part of the symbolic type invokeExact checks, so it must match the
      // site's Double2 return type exactly.
      return (Double2)((CallSite)linked.get()).getTarget().invokeExact(argument, argument1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 8 holds the handle to InvokeDynamicSupport.bootstrapStatic, which takes the same five
   * parameter types as the instance bootstrap.
   */
  private static MethodHandle bootstrapStaticHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(8, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(8, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Two vectors returning a vector; static methods have no receiver, so the same type serves as
   * both the site type and the findStatic handle type.
   */
  private static MethodType double2Double2Double2Type() {
    Class<?>[] arguments = {Double2.class, Double2.class};
    return MethodType.methodType(Double2.class, arguments);
  }

  /**
   * Cell 9 uses findStatic, as the allocating add is a static private method; the (Double2,
   * Double2)Double2 type selects it among the add overloads.
   */
  private static MethodHandle staticAddHandle() {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(9, java.lang.invoke.MethodHandles.lookup().findStatic(Double2.class, "$$robo$$android_renderscript_Double2$add", double2Double2Double2Type()), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(9, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(9, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 10 site for the in-place add(Double2); the receiver and the argument are passed through
   * in that order.
   */
  private static void linkAdd(Double2 receiver, Double2 argument) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "add", voidDouble2Double2Type(), addHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(10, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 11 resolves the private in-place add by its (Double2)void type, separating it from the
   * scalar and static overloads of the same name.
   */
  private static MethodHandle addHandle() {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(11, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$add", voidDouble2Type(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(11, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(11, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 12 site for add(double), typed (Double2, double)void.
   */
  private static void linkAddScalar(Double2 receiver, double argument) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "add", voidDouble2DoubleType(), addScalarHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(12, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Receiver plus one double returning void; the site type for the in-place scalar add, sub, mul
   * and div.
   */
  private static MethodType voidDouble2DoubleType() {
    Class<?>[] arguments = {Double2.class, double.class};
    return MethodType.methodType(void.class, arguments);
  }

  /**
   * Cell 13 picks the (double)void overload of the private add with findSpecial.
   */
  private static MethodHandle addScalarHandle() {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(13, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$add", voidDoubleType(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(13, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(13, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * One double returning void, the handle type of the in-place scalar arithmetic bodies.
   */
  private static MethodType voidDoubleType() {
    Class<?>[] arguments = {double.class};
    return MethodType.methodType(void.class, arguments);
  }

  /**
   * Cell 14 site for the static add(Double2, double), linked through the static bootstrap.
   */
  private static Double2 linkStaticAddScalar(Double2 argument, double argument1) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(14, Linkage.site(bootstrapStaticHandle(), java.lang.invoke.MethodHandles.lookup(), "add", double2Double2DoubleType(), staticAddScalarHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(14, null, caught);
      }
    }
    try {
      return (Double2)((CallSite)linked.get()).getTarget().invokeExact(argument, argument1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Vector plus scalar returning a new vector, used as both site and handle type for the static
   * scalar operations.
   */
  private static MethodType double2Double2DoubleType() {
    Class<?>[] arguments = {Double2.class, double.class};
    return MethodType.methodType(Double2.class, arguments);
  }

  /**
   * Cell 15 finds the static (Double2, double)Double2 add body.
   */
  private static MethodHandle staticAddScalarHandle() {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(15, java.lang.invoke.MethodHandles.lookup().findStatic(Double2.class, "$$robo$$android_renderscript_Double2$add", double2Double2DoubleType()), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(15, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(15, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 16 site for the in-place sub(Double2), typed (Double2, Double2)void.
   */
  private static void linkSub(Double2 receiver, Double2 argument) {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "sub", voidDouble2Double2Type(), subHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(16, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 17 binds the private in-place subtraction by its (Double2)void overload.
   */
  private static MethodHandle subHandle() {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(17, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$sub", voidDouble2Type(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(17, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(17, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 18 site for the static sub(Double2, Double2), returning the new difference vector from
   * its target.
   */
  private static Double2 linkStaticSub(Double2 argument, Double2 argument1) {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(18, Linkage.site(bootstrapStaticHandle(), java.lang.invoke.MethodHandles.lookup(), "sub", double2Double2Double2Type(), staticSubHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(18, null, caught);
      }
    }
    try {
      return (Double2)((CallSite)linked.get()).getTarget().invokeExact(argument, argument1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 19 resolves the static vector-minus-vector body with findStatic.
   */
  private static MethodHandle staticSubHandle() {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(19, java.lang.invoke.MethodHandles.lookup().findStatic(Double2.class, "$$robo$$android_renderscript_Double2$sub", double2Double2Double2Type()), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(19, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(19, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 20 site for sub(double), passing the receiver and scalar through.
   */
  private static void linkSubScalar(Double2 receiver, double argument) {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "sub", voidDouble2DoubleType(), subScalarHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(20, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 21 binds the (double)void overload of the private sub.
   */
  private static MethodHandle subScalarHandle() {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(21, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$sub", voidDoubleType(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(21, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(21, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 22 site for the static sub(Double2, double).
   */
  private static Double2 linkStaticSubScalar(Double2 argument, double argument1) {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(22, Linkage.site(bootstrapStaticHandle(), java.lang.invoke.MethodHandles.lookup(), "sub", double2Double2DoubleType(), staticSubScalarHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(22, null, caught);
      }
    }
    try {
      return (Double2)((CallSite)linked.get()).getTarget().invokeExact(argument, argument1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 23 finds the static vector-minus-scalar body.
   */
  private static MethodHandle staticSubScalarHandle() {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(23, java.lang.invoke.MethodHandles.lookup().findStatic(Double2.class, "$$robo$$android_renderscript_Double2$sub", double2Double2DoubleType()), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(23, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(23, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 24 site for the in-place component-wise mul(Double2).
   */
  private static void linkMul(Double2 receiver, Double2 argument) {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "mul", voidDouble2Double2Type(), mulHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(24, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 25 binds the private in-place mul taking a vector.
   */
  private static MethodHandle mulHandle() {
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(25, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$mul", voidDouble2Type(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(25, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(25, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 26 site for the static mul(Double2, Double2), returning a new vector.
   */
  private static Double2 linkStaticMul(Double2 argument, Double2 argument1) {
    Linkage linked = Linkage.cells.get(26);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(26, Linkage.site(bootstrapStaticHandle(), java.lang.invoke.MethodHandles.lookup(), "mul", double2Double2Double2Type(), staticMulHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(26, null, caught);
      }
    }
    try {
      return (Double2)((CallSite)linked.get()).getTarget().invokeExact(argument, argument1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 27 resolves the static component-wise product body.
   */
  private static MethodHandle staticMulHandle() {
    Linkage linked = Linkage.cells.get(27);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(27, java.lang.invoke.MethodHandles.lookup().findStatic(Double2.class, "$$robo$$android_renderscript_Double2$mul", double2Double2Double2Type()), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(27, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(27, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 28 site for mul(double), the in-place scaling.
   */
  private static void linkMulScalar(Double2 receiver, double argument) {
    Linkage linked = Linkage.cells.get(28);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "mul", voidDouble2DoubleType(), mulScalarHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(28, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 29 binds the (double)void overload of the private mul.
   */
  private static MethodHandle mulScalarHandle() {
    Linkage linked = Linkage.cells.get(29);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(29, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$mul", voidDoubleType(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(29, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(29, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 30 site for the static mul(Double2, double).
   */
  private static Double2 linkStaticMulScalar(Double2 argument, double argument1) {
    Linkage linked = Linkage.cells.get(30);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(30, Linkage.site(bootstrapStaticHandle(), java.lang.invoke.MethodHandles.lookup(), "mul", double2Double2DoubleType(), staticMulScalarHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(30, null, caught);
      }
    }
    try {
      return (Double2)((CallSite)linked.get()).getTarget().invokeExact(argument, argument1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 31 finds the static scaled-copy body.
   */
  private static MethodHandle staticMulScalarHandle() {
    Linkage linked = Linkage.cells.get(31);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(31, java.lang.invoke.MethodHandles.lookup().findStatic(Double2.class, "$$robo$$android_renderscript_Double2$mul", double2Double2DoubleType()), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(31, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(31, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 32 site for the in-place component-wise div(Double2).
   */
  private static void linkDiv(Double2 receiver, Double2 argument) {
    Linkage linked = Linkage.cells.get(32);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "div", voidDouble2Double2Type(), divHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(32, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 33 binds the private in-place div taking a vector.
   */
  private static MethodHandle divHandle() {
    Linkage linked = Linkage.cells.get(33);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(33, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$div", voidDouble2Type(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(33, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(33, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 34 site for the static div(Double2, Double2).
   */
  private static Double2 linkStaticDiv(Double2 argument, Double2 argument1) {
    Linkage linked = Linkage.cells.get(34);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(34, Linkage.site(bootstrapStaticHandle(), java.lang.invoke.MethodHandles.lookup(), "div", double2Double2Double2Type(), staticDivHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(34, null, caught);
      }
    }
    try {
      return (Double2)((CallSite)linked.get()).getTarget().invokeExact(argument, argument1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 35 resolves the static component-wise quotient body.
   */
  private static MethodHandle staticDivHandle() {
    Linkage linked = Linkage.cells.get(35);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(35, java.lang.invoke.MethodHandles.lookup().findStatic(Double2.class, "$$robo$$android_renderscript_Double2$div", double2Double2Double2Type()), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(35, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(35, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 36 site for div(double), dividing the receiver in place.
   */
  private static void linkDivScalar(Double2 receiver, double argument) {
    Linkage linked = Linkage.cells.get(36);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "div", voidDouble2DoubleType(), divScalarHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(36, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 37 binds the (double)void overload of the private div.
   */
  private static MethodHandle divScalarHandle() {
    Linkage linked = Linkage.cells.get(37);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(37, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$div", voidDoubleType(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(37, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(37, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 38 site for the static div(Double2, double).
   */
  private static Double2 linkStaticDivScalar(Double2 argument, double argument1) {
    Linkage linked = Linkage.cells.get(38);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(38, Linkage.site(bootstrapStaticHandle(), java.lang.invoke.MethodHandles.lookup(), "div", double2Double2DoubleType(), staticDivScalarHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(38, null, caught);
      }
    }
    try {
      return (Double2)((CallSite)linked.get()).getTarget().invokeExact(argument, argument1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 39 finds the static vector-over-scalar body.
   */
  private static MethodHandle staticDivScalarHandle() {
    Linkage linked = Linkage.cells.get(39);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(39, java.lang.invoke.MethodHandles.lookup().findStatic(Double2.class, "$$robo$$android_renderscript_Double2$div", double2Double2DoubleType()), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(39, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(39, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 40 site for the instance dotProduct, typed (Double2, Double2)double with a primitive
   * result.
   */
  private static double linkDotProduct(Double2 receiver, Double2 argument) {
    Linkage linked = Linkage.cells.get(40);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(40, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "dotProduct", doubleDouble2Double2Type(), dotProductHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(40, null, caught);
      }
    }
    try {
      // The primitive double cast must match the site return type, or invokeExact throws
      // WrongMethodTypeException.
      return (double)((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Two vectors returning a primitive double: the site type of the instance dot product.
   */
  private static MethodType doubleDouble2Double2Type() {
    Class<?>[] arguments = {Double2.class, Double2.class};
    return MethodType.methodType(double.class, arguments);
  }

  /**
   * Cell 41 binds the private instance dotProduct, whose handle gains the receiver to match the
   * cell 40 site type.
   */
  private static MethodHandle dotProductHandle() {
    Linkage linked = Linkage.cells.get(41);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(41, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$dotProduct", doubleDouble2Type(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(41, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(41, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * One vector returning double; the handle type of the instance dot product and the site type of
   * elementSum.
   */
  private static MethodType doubleDouble2Type() {
    Class<?>[] arguments = {Double2.class};
    return MethodType.methodType(double.class, arguments);
  }

  /**
   * Cell 42 site for the static dotProduct; unlike the instance form it is linked with a boxed
   * Double return.
   */
  private static Double linkStaticDotProduct(Double2 argument, Double2 argument1) {
    Linkage linked = Linkage.cells.get(42);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(42, Linkage.site(bootstrapStaticHandle(), java.lang.invoke.MethodHandles.lookup(), "dotProduct", boxedDoubleDouble2Double2Type(), staticDotProductHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(42, null, caught);
      }
    }
    try {
      // Casting to Double rather than double keeps the call's symbolic type equal to the boxed
      // site type invokeExact requires.
      return (Double)((CallSite)linked.get()).getTarget().invokeExact(argument, argument1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Two vectors returning java.lang.Double, matching the boxed return of the static dot product
   * body.
   */
  private static MethodType boxedDoubleDouble2Double2Type() {
    Class<?>[] arguments = {Double2.class, Double2.class};
    return MethodType.methodType(Double.class, arguments);
  }

  /**
   * Cell 43 finds the static dotProduct by its boxed return type; a primitive double type would
   * not match it.
   */
  private static MethodHandle staticDotProductHandle() {
    Linkage linked = Linkage.cells.get(43);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(43, java.lang.invoke.MethodHandles.lookup().findStatic(Double2.class, "$$robo$$android_renderscript_Double2$dotProduct", boxedDoubleDouble2Double2Type()), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(43, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(43, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 44 site for addMultiple, passing the receiver, the vector to add and the factor.
   */
  private static void linkAddMultiple(Double2 receiver, Double2 argument, double argument1) {
    Linkage linked = Linkage.cells.get(44);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(44, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "addMultiple", voidDouble2Double2DoubleType(), addMultipleHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(44, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument, argument1);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Receiver, vector and double returning void; the addMultiple site type.
   */
  private static MethodType voidDouble2Double2DoubleType() {
    Class<?>[] arguments = {Double2.class, Double2.class, double.class};
    return MethodType.methodType(void.class, arguments);
  }

  /**
   * Cell 45 binds the private addMultiple with handle type (Double2, double)void before the
   * receiver is added.
   */
  private static MethodHandle addMultipleHandle() {
    Linkage linked = Linkage.cells.get(45);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(45, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$addMultiple", voidDouble2DoubleType(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(45, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(45, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 46 site for set(Double2), copying another vector into the receiver.
   */
  private static void linkSet(Double2 receiver, Double2 argument) {
    Linkage linked = Linkage.cells.get(46);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(46, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "set", voidDouble2Double2Type(), setHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(46, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 47 binds the private set body by its (Double2)void type.
   */
  private static MethodHandle setHandle() {
    Linkage linked = Linkage.cells.get(47);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(47, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$set", voidDouble2Type(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(47, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(47, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 48 site for negate, which takes only the receiver.
   */
  private static void linkNegate(Double2 receiver) {
    Linkage linked = Linkage.cells.get(48);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(48, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "negate", voidDouble2Type(), negateHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(48, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 49 binds the private negate; with no declared parameters its handle type is
   * (Double2)void.
   */
  private static MethodHandle negateHandle() {
    Linkage linked = Linkage.cells.get(49);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(49, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$negate", voidType(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(49, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(49, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 50 site for length, typed (Double2)int.
   */
  private static int linkLength(Double2 receiver) {
    Linkage linked = Linkage.cells.get(50);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(50, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "length", intDouble2Type(), lengthHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(50, null, caught);
      }
    }
    try {
      return (int)((CallSite)linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Receiver only, returning int: the length site type.
   */
  private static MethodType intDouble2Type() {
    Class<?>[] arguments = {Double2.class};
    return MethodType.methodType(int.class, arguments);
  }

  /**
   * Cell 51 binds the private length body through intType.
   */
  private static MethodHandle lengthHandle() {
    Linkage linked = Linkage.cells.get(51);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(51, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$length", intType(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(51, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(51, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * No parameters, returning int; becomes (Double2)int once findSpecial adds the receiver.
   */
  private static MethodType intType() {
    Class<?>[] arguments = {};
    return MethodType.methodType(int.class, arguments);
  }

  /**
   * Cell 52 site for elementSum, returning the primitive double from its target.
   */
  private static double linkElementSum(Double2 receiver) {
    Linkage linked = Linkage.cells.get(52);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(52, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "elementSum", doubleDouble2Type(), elementSumHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(52, null, caught);
      }
    }
    try {
      return (double)((CallSite)linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 53 binds the private elementSum through doubleType.
   */
  private static MethodHandle elementSumHandle() {
    Linkage linked = Linkage.cells.get(53);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(53, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$elementSum", doubleType(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(53, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(53, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * No parameters, returning double; the handle type for elementSum.
   */
  private static MethodType doubleType() {
    Class<?>[] arguments = {};
    return MethodType.methodType(double.class, arguments);
  }

  /**
   * Cell 54 site for get(int); the index is passed unchecked, and range errors come from the
   * target.
   */
  private static double linkGet(Double2 receiver, int argument) {
    Linkage linked = Linkage.cells.get(54);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(54, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "get", doubleDouble2IntType(), getHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(54, null, caught);
      }
    }
    try {
      return (double)((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Receiver and index returning double: the get site type.
   */
  private static MethodType doubleDouble2IntType() {
    Class<?>[] arguments = {Double2.class, int.class};
    return MethodType.methodType(double.class, arguments);
  }

  /**
   * Cell 55 binds the private get with handle type (int)double.
   */
  private static MethodHandle getHandle() {
    Linkage linked = Linkage.cells.get(55);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(55, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$get", doubleIntType(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(55, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(55, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * One int returning double, the pre-receiver type of the get body.
   */
  private static MethodType doubleIntType() {
    Class<?>[] arguments = {int.class};
    return MethodType.methodType(double.class, arguments);
  }

  /**
   * Cell 56 site for setAt, passing receiver, index and value in order.
   */
  private static void linkSetAt(Double2 receiver, int argument, double argument1) {
    Linkage linked = Linkage.cells.get(56);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(56, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "setAt", voidDouble2IntDoubleType(), setAtHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(56, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument, argument1);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Receiver, int and double returning void; shared by the setAt and addAt sites.
   */
  private static MethodType voidDouble2IntDoubleType() {
    Class<?>[] arguments = {Double2.class, int.class, double.class};
    return MethodType.methodType(void.class, arguments);
  }

  /**
   * Cell 57 binds the private setAt by its (int, double)void type.
   */
  private static MethodHandle setAtHandle() {
    Linkage linked = Linkage.cells.get(57);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(57, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$setAt", voidIntDoubleType(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(57, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(57, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Index and value returning void, the handle type of both indexed writers.
   */
  private static MethodType voidIntDoubleType() {
    Class<?>[] arguments = {int.class, double.class};
    return MethodType.methodType(void.class, arguments);
  }

  /**
   * Cell 58 site for addAt; same type as setAt but its own cell, so the two never share a linked
   * target.
   */
  private static void linkAddAt(Double2 receiver, int argument, double argument1) {
    Linkage linked = Linkage.cells.get(58);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(58, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "addAt", voidDouble2IntDoubleType(), addAtHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(58, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument, argument1);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 59 binds the private addAt body.
   */
  private static MethodHandle addAtHandle() {
    Linkage linked = Linkage.cells.get(59);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(59, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$addAt", voidIntDoubleType(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(59, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(59, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 60 site for setValues, reusing the two-value constructor's site type.
   */
  private static void linkSetValues(Double2 receiver, double argument, double argument1) {
    Linkage linked = Linkage.cells.get(60);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(60, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "setValues", voidDouble2DoubleDoubleType(), setValuesHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(60, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument, argument1);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 61 binds the private setValues through the (double, double)void type.
   */
  private static MethodHandle setValuesHandle() {
    Linkage linked = Linkage.cells.get(61);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(61, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$setValues", voidDoubleDoubleType(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(61, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(61, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Cell 62 site for copyTo, passing the receiver, target array and offset.
   */
  private static void linkCopyTo(Double2 receiver, double[] argument, int argument1) {
    Linkage linked = Linkage.cells.get(62);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(62, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "copyTo", voidDouble2DoubleArrayIntType(), copyToHandle(), 0), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(62, null, caught);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, argument, argument1);
      return;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Receiver, double array and int returning void: the copyTo site type.
   */
  private static MethodType voidDouble2DoubleArrayIntType() {
    Class<?>[] arguments = {Double2.class, double[].class, int.class};
    return MethodType.methodType(void.class, arguments);
  }

  /**
   * Cell 63 binds the private copyTo with handle type (double[], int)void.
   */
  private static MethodHandle copyToHandle() {
    Linkage linked = Linkage.cells.get(63);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(63, java.lang.invoke.MethodHandles.lookup().findSpecial(Double2.class, "$$robo$$android_renderscript_Double2$copyTo", voidDoubleArrayIntType(), Double2.class), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(63, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(63, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Array and offset returning void, the pre-receiver handle type for copyTo.
   */
  private static MethodType voidDoubleArrayIntType() {
    Class<?>[] arguments = {double[].class, int.class};
    return MethodType.methodType(void.class, arguments);
  }

  /**
   * Cell 64 site whose target produces the value stored in __robo_data__; called from $$robo$init
   * only while that field is null.
   */
  private static Object linkInit(Double2 receiver) {
    Linkage linked = Linkage.cells.get(64);
    if (linked == null) {
      LinkageError failure = null;
      try {
        // Passes only the lookup, the name "initializing" and the (Double2)Object type, matching
        // the three-parameter bootstrapInit; arguments[2] is still the site type that Linkage.site
        // checks.
        linked = Linkage.keep(64, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", objectDouble2Type()), failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(64, null, caught);
      }
    }
    try {
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 65 holds the handle to InvokeDynamicSupport.bootstrapInit, the last of the 66 cells.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(65);
    if (linked == null) {
      LinkageError failure = null;
      try {
        linked = Linkage.keep(65, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), failure);
      } catch (ReflectiveOperationException caught) {
        failure = Linkage.failure(caught);
        linked = Linkage.keep(65, null, failure);
      } catch (LinkageError caught) {
        linked = Linkage.keep(65, null, caught);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Bootstrap signature without a target handle or int: (Lookup, String, MethodType) returning
   * CallSite.
   */
  private static MethodType bootstrapInitType() {
    Class<?>[] arguments = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
    return MethodType.methodType(java.lang.invoke.CallSite.class, arguments);
  }

  /**
   * Receiver in, Object out: the type of the initializing site and the cast used when invoking it.
   */
  private static MethodType objectDouble2Type() {
    Class<?>[] arguments = {Double2.class};
    return MethodType.methodType(Object.class, arguments);
  }

  // Caches each linked call site or method handle, or the error from linking it, in its own cell.
  private static final class Linkage {
    /**
     * Shared by every link helper; each index 0 to 65 belongs to exactly one helper, so the array
     * length must cover the highest index used.
     */
    static final AtomicReferenceArray<Linkage> cells;
    /**
     * The linked CallSite or MethodHandle, or null when linking failed.
     */
    final Object value;
    /**
     * The stored linking failure; when non-null, get() throws it instead of returning value.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * Publishes a result only if the cell is still empty; a thread that loses the race gets the
     * winner's entry back and its own result is dropped.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet keeps the first stored entry, so a success is never overwritten by a later
      // failure or the other way round.
      cells.compareAndSet(index, null, new Linkage(value, error));
      // Reads back whatever is in the cell after the attempt, which is this call's entry or the
      // one stored first by another thread.
      return cells.get(index);
    }
    /**
     * Rethrows the very same error object on every call for a cell whose linking failed.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * Runs a bootstrap with the given arguments and accepts its result only if it is a CallSite
     * whose target type equals the requested site type in arguments[2].
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // invokeWithArguments adapts the Object array to the bootstrap's parameter types, unboxing
        // the trailing Integer 0 to int where present.
        Object created = bootstrap.invokeWithArguments(arguments);
        // A non-CallSite result is rejected here and, via the catch below, turned into a
        // BootstrapMethodError.
        if (!(created instanceof CallSite)) throw new ClassCastException();
        // Ensures the later invokeExact calls, typed exactly as arguments[2], will match the
        // site's target type.
        if (!((CallSite)created).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return created;
      } catch (Error caught) {
        // Errors pass through unwrapped; a LinkageError among them is cached by the caller, while
        // other errors propagate and leave the cell empty.
        throw caught;
      } catch (Throwable thrown) {
        // Every other throwable, including the ClassCastException and WrongMethodTypeException
        // above, is wrapped in BootstrapMethodError, a LinkageError, so the caller caches it.
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error caught) {
        throw caught;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    /**
     * Converts a failed reflective lookup into the LinkageError the JVM would raise for that kind
     * of failure.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      // A cause that is already a LinkageError is returned as it is, without a new wrapper.
      if (error.getCause() instanceof LinkageError) return (LinkageError)error.getCause();
      // Default for kinds not matched below; the three checks that follow replace it for the
      // specific exception types.
      LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
      // Only one of these three checks can match a given exception; e.g. a NoSuchMethodException
      // becomes a NoSuchMethodError with the same message.
      if (error instanceof IllegalAccessException) linkage = new IllegalAccessError(error.getMessage());
      if (error instanceof NoSuchMethodException) linkage = new NoSuchMethodError(error.getMessage());
      if (error instanceof NoSuchFieldException) linkage = new NoSuchFieldError(error.getMessage());
      // Attaches the underlying cause when there is one, otherwise the reflective exception
      // itself, so the original stack stays reachable.
      linkage.initCause(error.getCause() == null ? error : error.getCause());
      return linkage;
    }
    /**
     * Throws any Throwable without declaring it, as the unchecked generic cast is erased; it never
     * returns, and the RuntimeException return type only lets callers write throw
     * Linkage.pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T)thrown; }

    static {
      // Sized 66 for cells 0 through 65; all cells start empty and are filled at most once by
      // keep.
      cells = new AtomicReferenceArray(66);
    }
  }
}
