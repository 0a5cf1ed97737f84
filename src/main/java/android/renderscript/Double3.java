/*
 * Double3 is a three-component double vector. Its arithmetic lives in private methods whose names
 * start with $$robo$$, and the public constructors and methods never do that work themselves. Each
 * public member calls a static invoke helper. The helper links a CallSite on first use, through a
 * bootstrap method found on InvokeDynamicSupport, and then calls the site's current target with
 * invokeExact. Every handle, call site and linkage failure is cached in one slot of the shared
 * Linkage.cells array. Each constructor runs $$robo$init before its own call site, so
 * __robo_data__ is filled before any constructor body runs.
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
 * Callers may read and write x, y and z directly, but every public operation reaches them only
 * through a lazily linked call site. The first call of each operation therefore also pays for the
 * reflective lookups that fill its cells. Later calls read the cached CallSite and skip those
 * lookups.
 */
public class Double3 implements ShadowedObject {
    /**
     * Filled by $$robo$init, before any constructor body runs, with whatever the init call site
     * returns, and handed out unchanged by $$robo$getData. Being transient keeps it out of default
     * Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * The components are indices 0, 1 and 2 for get, setAt and addAt. The private no-argument
     * constructor assigns nothing, so a vector built with new Double3() starts at Java's default
     * 0.0 in every component.
     */
    public double x;
    public double y;
    public double z;

    /**
     * The empty body leaves all three components at 0.0. The static operations depend on this only
     * in that they overwrite every component of the fresh result right after it is built.
     */
    private void $$robo$$android_renderscript_Double3$__constructor__() {
    }

    /**
     * Copies the values, so later changes to rhs do not reach this vector. A null rhs fails with
     * NullPointerException at the first read, after $$robo$init has already run in the public
     * constructor.
     */
    private void $$robo$$android_renderscript_Double3$__constructor__(Double3 rhs) {
        x = rhs.x;
        y = rhs.y;
        z = rhs.z;
    }

    /**
     * Stores the arguments in order, so new Double3(1, 2, 3) gives x = 1, y = 2 and z = 3.
     */
    private void $$robo$$android_renderscript_Double3$__constructor__(double dx, double dy, double dz) {
        this.x = dx;
        this.y = dy;
        this.z = dz;
    }

    /**
     * Builds its result with the public no-argument constructor, so every static operation also
     * runs the init and constructor call sites before computing. Neither input is modified, and a
     * and b may be the same object. Example: (1,2,3) + (4,5,6) gives a new (5,7,9).
     */
    private static final Double3 $$robo$$android_renderscript_Double3$add(Double3 a, Double3 b) {
        Double3 result = new Double3();
        result.x = a.x + b.x;
        result.y = a.y + b.y;
        result.z = a.z + b.z;
        return result;
    }

    /**
     * Updates this vector in place. If a is this vector, every component doubles, because each
     * component is read before it is written: (1,2,3) becomes (2,4,6).
     */
    private final void $$robo$$android_renderscript_Double3$add(Double3 a) {
        this.x += a.x;
        this.y += a.y;
        this.z += a.z;
    }

    /**
     * Adds the same scalar to all three components, so (1,2,3) plus 0.5 becomes (1.5,2.5,3.5).
     */
    private final void $$robo$$android_renderscript_Double3$add(double a) {
        this.x += a;
        this.y += a;
        this.z += a;
    }

    /**
     * Returns a new vector and leaves a unchanged. Example: (1,2,3) with b = -1 gives (0,1,2).
     */
    private static final Double3 $$robo$$android_renderscript_Double3$add(Double3 a, double b) {
        Double3 result = new Double3();
        result.x = a.x + b;
        result.y = a.y + b;
        result.z = a.z + b;
        return result;
    }

    /**
     * Subtracts in place. If a is this vector, finite components become 0.0, but a component that
     * is infinite or NaN becomes NaN, because Infinity minus Infinity is NaN.
     */
    private final void $$robo$$android_renderscript_Double3$sub(Double3 a) {
        this.x -= a.x;
        this.y -= a.y;
        this.z -= a.z;
    }

    /**
     * The order is a minus b, so (5,7,9) and (4,5,6) give (1,2,3), while swapping the arguments
     * gives (-1,-2,-3).
     */
    private static final Double3 $$robo$$android_renderscript_Double3$sub(Double3 a, Double3 b) {
        Double3 result = new Double3();
        result.x = a.x - b.x;
        result.y = a.y - b.y;
        result.z = a.z - b.z;
        return result;
    }

    /**
     * Subtracts one scalar from every component, so (1,2,3) minus 1 becomes (0,1,2).
     */
    private final void $$robo$$android_renderscript_Double3$sub(double a) {
        this.x -= a;
        this.y -= a;
        this.z -= a;
    }

    /**
     * Returns a new vector with b subtracted from each component of a. For example, (1,2,3) with b
     * = 0.5 gives (0.5,1.5,2.5).
     */
    private static final Double3 $$robo$$android_renderscript_Double3$sub(Double3 a, double b) {
        Double3 result = new Double3();
        result.x = a.x - b;
        result.y = a.y - b;
        result.z = a.z - b;
        return result;
    }

    /**
     * Multiplies component by component, so this is not a cross product: (1,2,3) times (4,5,6)
     * becomes (4,10,18). If a is this vector, each component is squared.
     */
    private final void $$robo$$android_renderscript_Double3$mul(Double3 a) {
        this.x *= a.x;
        this.y *= a.y;
        this.z *= a.z;
    }

    /**
     * Returns the component-wise product as a new vector, so (1,2,3) and (4,5,6) give (4,10,18)
     * and both inputs stay as they were.
     */
    private static final Double3 $$robo$$android_renderscript_Double3$mul(Double3 a, Double3 b) {
        Double3 result = new Double3();
        result.x = a.x * b.x;
        result.y = a.y * b.y;
        result.z = a.z * b.z;
        return result;
    }

    /**
     * Scales the vector in place. A factor of -1 gives the same values as negate, and a factor of
     * 0 turns finite components into 0.0 or -0.0.
     */
    private final void $$robo$$android_renderscript_Double3$mul(double a) {
        this.x *= a;
        this.y *= a;
        this.z *= a;
    }

    /**
     * Returns a scaled copy of a. For example, (1,2,3) with b = 2 gives (2,4,6).
     */
    private static final Double3 $$robo$$android_renderscript_Double3$mul(Double3 a, double b) {
        Double3 result = new Double3();
        result.x = a.x * b;
        result.y = a.y * b;
        result.z = a.z * b;
        return result;
    }

    /**
     * Double division never throws. A zero divisor component gives positive or negative Infinity,
     * or NaN, so (1,0,-2) divided by (0,0,0) becomes (Infinity, NaN, -Infinity).
     */
    private final void $$robo$$android_renderscript_Double3$div(Double3 a) {
        this.x /= a.x;
        this.y /= a.y;
        this.z /= a.z;
    }

    /**
     * The order is a divided by b, component by component. For example, (2,6,9) and (2,3,3) give
     * (1,2,3), and a zero in b gives Infinity or NaN as in the in-place form.
     */
    private static final Double3 $$robo$$android_renderscript_Double3$div(Double3 a, Double3 b) {
        Double3 result = new Double3();
        result.x = a.x / b.x;
        result.y = a.y / b.y;
        result.z = a.z / b.z;
        return result;
    }

    /**
     * Divides every component by the same scalar. Dividing by 0.0 turns every component into
     * positive or negative Infinity, or into NaN where the component was 0.0.
     */
    private final void $$robo$$android_renderscript_Double3$div(double a) {
        this.x /= a;
        this.y /= a;
        this.z /= a;
    }

    /**
     * Returns a new vector with each component of a divided by b. For example, (2,4,6) with b = 2
     * gives (1,2,3).
     */
    private static final Double3 $$robo$$android_renderscript_Double3$div(Double3 a, double b) {
        Double3 result = new Double3();
        result.x = a.x / b;
        result.y = a.y / b;
        result.z = a.z / b;
        return result;
    }

    /**
     * Sums the three products in x, y, z order. For example, (1,2,3) with (4,5,6) gives 4 + 10 +
     * 18 = 32. A NaN in either vector makes the result NaN.
     */
    private final double $$robo$$android_renderscript_Double3$dotProduct(Double3 a) {
        return this.x * a.x + this.y * a.y + this.z * a.z;
    }

    /**
     * Gives the same value as the instance form, because each product commutes exactly and the
     * sums run in the same order. Neither vector is changed.
     */
    private static final double $$robo$$android_renderscript_Double3$dotProduct(Double3 a, Double3 b) {
        return b.x * a.x + b.y * a.y + b.z * a.z;
    }

    /**
     * Adds a scaled copy of a in place. With this = (1,2,3), a = (1,1,1) and factor 2, the result
     * is (3,4,5). If a is this vector, each component becomes itself times (1 + factor).
     */
    private final void $$robo$$android_renderscript_Double3$addMultiple(Double3 a, double factor) {
        this.x += a.x * factor;
        this.y += a.y * factor;
        this.z += a.z * factor;
    }

    /**
     * Copies the values of a, not the reference, so the two vectors stay independent afterwards.
     */
    private final void $$robo$$android_renderscript_Double3$set(Double3 a) {
        this.x = a.x;
        this.y = a.y;
        this.z = a.z;
    }

    /**
     * Flips the sign of each component. A 0.0 component becomes -0.0, which differs from
     * subtracting it from zero, since that gives 0.0.
     */
    private final void $$robo$$android_renderscript_Double3$negate() {
        this.x = -this.x;
        this.y = -this.y;
        this.z = -this.z;
    }

    /**
     * Always 3, whatever the component values are.
     */
    private final int $$robo$$android_renderscript_Double3$length() {
        return 3;
    }

    /**
     * Adds in x, y, z order, so (1,2,3) gives 6. Any NaN component makes the sum NaN.
     */
    private final double $$robo$$android_renderscript_Double3$elementSum() {
        return this.x + this.y + this.z;
    }

    /**
     * Maps index 0 to x, 1 to y and 2 to z. Any other index, negative ones included, falls through
     * the switch.
     */
    private final double $$robo$$android_renderscript_Double3$get(int i) {
        switch (i) {
            case 0:
                return this.x;
            case 1:
                return this.y;
            case 2:
                return this.z;
        }
        // Reached only when no case returned, so every index outside 0 to 2 throws
        // IndexOutOfBoundsException.
        throw new IndexOutOfBoundsException("Index: i");
    }

    /**
     * Writes one component by index, using the same 0 to 2 mapping as get. Any other index throws
     * IndexOutOfBoundsException and leaves the vector unchanged.
     */
    private final void $$robo$$android_renderscript_Double3$setAt(int i, double value) {
        switch (i) {
            case 0:
                this.x = value;
                return;
            case 1:
                this.y = value;
                return;
            case 2:
                this.z = value;
                return;
            default:
                throw new IndexOutOfBoundsException("Index: i");
        }
    }

    /**
     * Adds to one component by index. For example, addAt(1, 2.5) on (1,2,3) gives (1,4.5,3). An
     * index outside 0 to 2 throws and changes nothing.
     */
    private final void $$robo$$android_renderscript_Double3$addAt(int i, double value) {
        switch (i) {
            case 0:
                this.x += value;
                return;
            case 1:
                this.y += value;
                return;
            case 2:
                this.z += value;
                return;
            default:
                throw new IndexOutOfBoundsException("Index: i");
        }
    }

    /**
     * Assigns all three components at once, in the same order as the three-value constructor.
     */
    private final void $$robo$$android_renderscript_Double3$setValues(double a, double b, double c) {
        this.x = a;
        this.y = b;
        this.z = c;
    }

    /**
     * Writes array[offset], array[offset + 1] and array[offset + 2] in that order, so the array
     * needs at least offset + 3 elements. With a length-4 array and offset 2, elements 2 and 3 are
     * written before index 4 throws ArrayIndexOutOfBoundsException, so that write is partial. A
     * null array throws NullPointerException before any write.
     */
    private final void $$robo$$android_renderscript_Double3$copyTo(double[] array, int offset) {
        array[offset] = this.x;
        array[offset + 1] = this.y;
        array[offset + 2] = this.z;
    }

    private void __constructor__() {
        $$robo$$android_renderscript_Double3$__constructor__();
    }

    /**
     * $$robo$init runs first, so __robo_data__ is already set when the constructor call site runs
     * the private body.
     */
    public Double3() {
        $$robo$init();
        invokeDefaultConstructor(this);
    }

    private void __constructor__(Double3 rhs) {
        $$robo$$android_renderscript_Double3$__constructor__(rhs);
    }

    /**
     * Same order as the no-argument constructor: init first, then the copy body through call site
     * 3.
     */
    public Double3(Double3 rhs) {
        $$robo$init();
        invokeCopyConstructor(this, rhs);
    }

    private void __constructor__(double dx, double dy, double dz) {
        $$robo$$android_renderscript_Double3$__constructor__(dx, dy, dz);
    }

    /**
     * Init runs first, and the three values then go through call site 5 to the private three-value
     * body.
     */
    public Double3(double dx, double dy, double dz) {
        $$robo$init();
        invokeValuesConstructor(this, dx, dy, dz);
    }

    /**
     * Each public operation is a thin wrapper. Instance methods pass this as an explicit first
     * argument to their static helper, so a helper's call-site type has one more leading Double3
     * than the private method it reaches.
     */
    public static Double3 add(Double3 a, Double3 b) {
        return invokeStaticAddVector(a, b);
    }

    /**
     * Reaches the private in-place add through call site 10.
     */
    public void add(Double3 a) {
        invokeAddVector(this, a);
    }

    public void add(double a) {
        invokeAddScalar(this, a);
    }

    public static Double3 add(Double3 a, double b) {
        return invokeStaticAddScalar(a, b);
    }

    /**
     * Through call site 16. The public static and instance overloads of add, sub, mul and div each
     * have their own cell pair, so linking one does not link the others.
     */
    public void sub(Double3 a) {
        invokeSubVector(this, a);
    }

    public static Double3 sub(Double3 a, Double3 b) {
        return invokeStaticSubVector(a, b);
    }

    public void sub(double a) {
        invokeSubScalar(this, a);
    }

    public static Double3 sub(Double3 a, double b) {
        return invokeStaticSubScalar(a, b);
    }

    public void mul(Double3 a) {
        invokeMulVector(this, a);
    }

    public static Double3 mul(Double3 a, Double3 b) {
        return invokeStaticMulVector(a, b);
    }

    public void mul(double a) {
        invokeMulScalar(this, a);
    }

    public static Double3 mul(Double3 a, double b) {
        return invokeStaticMulScalar(a, b);
    }

    public void div(Double3 a) {
        invokeDivVector(this, a);
    }

    public static Double3 div(Double3 a, Double3 b) {
        return invokeStaticDivVector(a, b);
    }

    public void div(double a) {
        invokeDivScalar(this, a);
    }

    public static Double3 div(Double3 a, double b) {
        return invokeStaticDivScalar(a, b);
    }

    /**
     * Returns whatever the dot-product call site yields. The helper's double cast keeps the
     * call-site type exact.
     */
    public double dotProduct(Double3 a) {
        return invokeDotProduct(this, a);
    }

    public static double dotProduct(Double3 a, Double3 b) {
        return invokeStaticDotProduct(a, b);
    }

    public void addMultiple(Double3 a, double factor) {
        invokeAddMultiple(this, a, factor);
    }

    public void set(Double3 a) {
        invokeSet(this, a);
    }

    public void negate() {
        invokeNegate(this);
    }

    /**
     * Even this constant answer goes through a call site, so the first call links cells 50 and 51.
     */
    public int length() {
        return invokeLength(this);
    }

    public double elementSum() {
        return invokeElementSum(this);
    }

    /**
     * Out-of-range indices throw IndexOutOfBoundsException from the private body. That exception
     * reaches the caller unchanged through Linkage.pass.
     */
    public double get(int i) {
        return invokeGet(this, i);
    }

    public void setAt(int i, double value) {
        invokeSetAt(this, i, value);
    }

    public void addAt(int i, double value) {
        invokeAddAt(this, i, value);
    }

    public void setValues(double x, double y, double z) {
        invokeSetValues(this, x, y, z);
    }

    /**
     * Bounds and null failures from the private body reach the caller unchanged, as described at
     * the private copyTo.
     */
    public void copyTo(double[] array, int offset) {
        invokeCopyTo(this, array, offset);
    }

    /**
     * Fills __robo_data__ only while it is null. Repeated calls keep the first non-null value. If
     * the init call site returns null, the next call tries again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    /**
     * Returns the field as it stands; the value is never copied or rebuilt.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Same flow as every invoke helper: read the cached cell, link and cache it if it is still
     * empty, then call the CallSite's target. Cell 0 holds the call site for the no-argument
     * constructor.
     */
    private static void invokeDefaultConstructor(Double3 self) {
        // This is the fast path. Once a cell is set it never changes, so later calls skip all
        // lookups.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives the lookup, the name __constructor__, the call-site type
                // (Double3)void, the private target handle and an int 0, which matches
                // bootstrapType's last parameter. Linkage.site rejects any result whose target
                // type differs from (Double3)void.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__", voidOfVector(),
                        defaultConstructorTarget(), 0), null);
            } catch (LinkageError error) {
                // Catches any LinkageError from this step, including one rethrown from the
                // bootstrap cell or the target cell. It is stored in cell 0, so every later call
                // rethrows the same error without retrying. Errors that are not LinkageErrors are
                // not cached, and the next call retries.
                linked = Linkage.keep(0, null, error);
            }
        }
        // linked.get() is inside the try, so a cached linkage error is thrown again here.
        // invokeExact needs the argument types to match (Double3)void exactly, or it throws
        // WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // pass never returns normally. Writing throw in front lets the method end without a
            // return statement, and the original throwable reaches the caller unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor call
     * sites and every instance-method call site. A failure here is therefore cached once, and then
     * copied into each dependent site cell when that site first links.
     */
    private static MethodHandle bootstrapMethod() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Converts the reflective exception into a matching LinkageError, so it fits the
                // cell's error field and later calls rethrow it.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap is looked up with the type (Lookup, String, MethodType, MethodHandle,
     * int)CallSite. If that differs from the declared signature, findStatic throws
     * NoSuchMethodException, which is cached as NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Serves two roles: the call-site type of void operations that take only the receiver, and the
     * lookup type of private methods that take one Double3 argument.
     */
    private static MethodType voidOfVector() {
        Class<?>[] parameters = {Double3.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with Double3 as the special caller binds the private method directly, without
     * virtual dispatch. The returned handle gains the receiver as its first parameter, so looking
     * up with voidOfNothing yields (Double3)void, the same type as call site 0.
     */
    private static MethodHandle defaultConstructorTarget() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$__constructor__",
                        voidOfNothing(), Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The empty parameter list describes the private methods that take no arguments; findSpecial
     * then adds the receiver.
     */
    private static MethodType voidOfNothing() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 3 holds the copy constructor's call site, and cell 4 holds its target. The call-site
     * type (Double3,Double3)void puts the new object first and rhs second.
     */
    private static void invokeCopyConstructor(Double3 self, Double3 rhs) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__", voidOfTwoVectors(),
                        copyConstructorTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, rhs);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Also the call-site type for the in-place add, sub, mul, div and set, where the receiver
     * comes first.
     */
    private static MethodType voidOfTwoVectors() {
        Class<?>[] parameters = {Double3.class, Double3.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Looking up with voidOfVector selects the constructor overload that takes one Double3. Since
     * findSpecial prepends the receiver, the handle type is (Double3,Double3)void.
     */
    private static MethodHandle copyConstructorTarget() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$__constructor__",
                        voidOfVector(), Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 5 and 6 serve the three-value constructor. The three doubles pass in order after the
     * new object.
     */
    private static void invokeValuesConstructor(Double3 self, double dx, double dy, double dz) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__",
                        voidOfVectorAndValues(), valuesConstructorTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, dx, dy, dz);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Reused by invokeSetValues, since setValues also takes the receiver plus three doubles.
     */
    private static MethodType voidOfVectorAndValues() {
        Class<?>[] parameters = {Double3.class, double.class, double.class, double.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * voidOfValues picks the three-double overload out of the three private constructor bodies,
     * which share one name and differ only in parameters.
     */
    private static MethodHandle valuesConstructorTarget() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$__constructor__",
                        voidOfValues(), Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType voidOfValues() {
        Class<?>[] parameters = {double.class, double.class, double.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Static operations use bootstrapStatic instead of bootstrap. Their targets come from
     * findStatic, so no receiver is added and the call-site type equals the lookup type.
     */
    private static Double3 invokeStaticAddVector(Double3 a, Double3 b) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapStaticMethod(), MethodHandles.lookup(), "add", vectorOfTwoVectors(),
                        staticAddVectorTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            // The Double3 cast is part of the exact type that invokeExact checks. Without it the
            // expected return would be Object, and the call would fail with
            // WrongMethodTypeException.
            return (Double3) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8 caches the handle to InvokeDynamicSupport.bootstrapStatic. It has the same type as
     * the instance bootstrap and is shared by every static operation.
     */
    private static MethodHandle bootstrapStaticMethod() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The call-site and lookup type for the static vector-with-vector operations: two inputs and a
     * new Double3 result.
     */
    private static MethodType vectorOfTwoVectors() {
        Class<?>[] parameters = {Double3.class, Double3.class};
        return MethodType.methodType(Double3.class, parameters);
    }

    /**
     * Picks the two-Double3 static add among the four private add overloads by the exact type. A
     * private add with another signature would not match.
     */
    private static MethodHandle staticAddVectorTarget() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        MethodHandles.lookup()
                        .findStatic(Double3.class, "$$robo$$android_renderscript_Double3$add", vectorOfTwoVectors()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(9, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 10 and 11 serve the in-place vector add. The call-site type is (Double3,Double3)void:
     * this vector first, then the argument.
     */
    private static void invokeAddVector(Double3 self, Double3 a) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "add", voidOfTwoVectors(),
                        addVectorTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, a);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looking up with voidOfVector and the receiver added gives (Double3,Double3)void, matching
     * call site 10.
     */
    private static MethodHandle addVectorTarget() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$add", voidOfVector(),
                        Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(11, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 12 and 13 serve the in-place scalar add. The double parameter keeps this site apart
     * from the vector add in cell 10.
     */
    private static void invokeAddScalar(Double3 self, double a) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "add", voidOfVectorAndScalar(),
                        addScalarTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, a);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The receiver plus one double. It is also the lookup type of addMultiple, whose handle
     * becomes (Double3,Double3,double)void once findSpecial adds the receiver.
     */
    private static MethodType voidOfVectorAndScalar() {
        Class<?>[] parameters = {Double3.class, double.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle addScalarTarget() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$add", voidOfScalar(),
                        Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(13, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType voidOfScalar() {
        Class<?>[] parameters = {double.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cells 14 and 15 serve the static scalar add, which returns a new vector.
     */
    private static Double3 invokeStaticAddScalar(Double3 a, double b) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.site(bootstrapStaticMethod(), MethodHandles.lookup(), "add",
                        vectorOfVectorAndScalar(), staticAddScalarTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            // The Double3 cast fixes the exact return type for invokeExact, as in the other static
            // helpers.
            return (Double3) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType vectorOfVectorAndScalar() {
        Class<?>[] parameters = {Double3.class, double.class};
        return MethodType.methodType(Double3.class, parameters);
    }

    private static MethodHandle staticAddScalarTarget() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        MethodHandles.lookup()
                        .findStatic(Double3.class, "$$robo$$android_renderscript_Double3$add",
                        vectorOfVectorAndScalar()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(15, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 16 and 17 serve the in-place vector subtraction.
     */
    private static void invokeSubVector(Double3 self, Double3 a) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "sub", voidOfTwoVectors(),
                        subVectorTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, a);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle subVectorTarget() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$sub", voidOfVector(),
                        Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(17, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 18 and 19 serve the static vector subtraction. The argument order a, b is kept, which
     * matters because subtraction does not commute.
     */
    private static Double3 invokeStaticSubVector(Double3 a, Double3 b) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.site(bootstrapStaticMethod(), MethodHandles.lookup(), "sub", vectorOfTwoVectors(),
                        staticSubVectorTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (Double3) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle staticSubVectorTarget() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        MethodHandles.lookup()
                        .findStatic(Double3.class, "$$robo$$android_renderscript_Double3$sub", vectorOfTwoVectors()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(19, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 20 and 21 serve the in-place scalar subtraction.
     */
    private static void invokeSubScalar(Double3 self, double a) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "sub", voidOfVectorAndScalar(),
                        subScalarTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, a);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle subScalarTarget() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$sub", voidOfScalar(),
                        Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(21, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 22 and 23 serve the static scalar subtraction.
     */
    private static Double3 invokeStaticSubScalar(Double3 a, double b) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.site(bootstrapStaticMethod(), MethodHandles.lookup(), "sub",
                        vectorOfVectorAndScalar(), staticSubScalarTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (Double3) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle staticSubScalarTarget() {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        MethodHandles.lookup()
                        .findStatic(Double3.class, "$$robo$$android_renderscript_Double3$sub",
                        vectorOfVectorAndScalar()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(23, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 24 and 25 serve the in-place component-wise multiplication.
     */
    private static void invokeMulVector(Double3 self, Double3 a) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "mul", voidOfTwoVectors(),
                        mulVectorTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, a);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle mulVectorTarget() {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$mul", voidOfVector(),
                        Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(25, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 26 and 27 serve the static component-wise multiplication.
     */
    private static Double3 invokeStaticMulVector(Double3 a, Double3 b) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        Linkage.site(bootstrapStaticMethod(), MethodHandles.lookup(), "mul", vectorOfTwoVectors(),
                        staticMulVectorTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (Double3) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle staticMulVectorTarget() {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27,
                        MethodHandles.lookup()
                        .findStatic(Double3.class, "$$robo$$android_renderscript_Double3$mul", vectorOfTwoVectors()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(27, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 28 and 29 serve in-place scaling by a double.
     */
    private static void invokeMulScalar(Double3 self, double a) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "mul", voidOfVectorAndScalar(),
                        mulScalarTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, a);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle mulScalarTarget() {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$mul", voidOfScalar(),
                        Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(29, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 30 and 31 serve the static scaling that returns a new vector.
     */
    private static Double3 invokeStaticMulScalar(Double3 a, double b) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30,
                        Linkage.site(bootstrapStaticMethod(), MethodHandles.lookup(), "mul",
                        vectorOfVectorAndScalar(), staticMulScalarTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (Double3) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle staticMulScalarTarget() {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31,
                        MethodHandles.lookup()
                        .findStatic(Double3.class, "$$robo$$android_renderscript_Double3$mul",
                        vectorOfVectorAndScalar()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(31, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 32 and 33 serve the in-place vector division. Division by zero components yields
     * Infinity or NaN inside the target, not an exception.
     */
    private static void invokeDivVector(Double3 self, Double3 a) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "div", voidOfTwoVectors(),
                        divVectorTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, a);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle divVectorTarget() {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$div", voidOfVector(),
                        Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(33, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 34 and 35 serve the static vector division, a divided by b.
     */
    private static Double3 invokeStaticDivVector(Double3 a, Double3 b) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34,
                        Linkage.site(bootstrapStaticMethod(), MethodHandles.lookup(), "div", vectorOfTwoVectors(),
                        staticDivVectorTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return (Double3) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle staticDivVectorTarget() {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35,
                        MethodHandles.lookup()
                        .findStatic(Double3.class, "$$robo$$android_renderscript_Double3$div", vectorOfTwoVectors()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(35, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 36 and 37 serve the in-place scalar division.
     */
    private static void invokeDivScalar(Double3 self, double a) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "div", voidOfVectorAndScalar(),
                        divScalarTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, a);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle divScalarTarget() {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$div", voidOfScalar(),
                        Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(37, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 38 and 39 serve the static scalar division.
     */
    private static Double3 invokeStaticDivScalar(Double3 a, double b) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38,
                        Linkage.site(bootstrapStaticMethod(), MethodHandles.lookup(), "div",
                        vectorOfVectorAndScalar(), staticDivScalarTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            return (Double3) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle staticDivScalarTarget() {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39,
                        MethodHandles.lookup()
                        .findStatic(Double3.class, "$$robo$$android_renderscript_Double3$div",
                        vectorOfVectorAndScalar()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(39, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 40 and 41 serve the instance dot product. Its call-site type (Double3,Double3)double
     * puts this first.
     */
    private static double invokeDotProduct(Double3 self, Double3 a) {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "dotProduct", doubleOfTwoVectors(),
                        dotProductTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        try {
            // The double cast makes the exact return type double. Without it the expected return
            // would be Object, and invokeExact would throw WrongMethodTypeException.
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(self, a);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType doubleOfTwoVectors() {
        Class<?>[] parameters = {Double3.class, Double3.class};
        return MethodType.methodType(double.class, parameters);
    }

    /**
     * Looking up with doubleOfVector and the receiver added yields (Double3,Double3)double,
     * matching call site 40.
     */
    private static MethodHandle dotProductTarget() {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$dotProduct",
                        doubleOfVector(), Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(41, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType doubleOfVector() {
        Class<?>[] parameters = {Double3.class};
        return MethodType.methodType(double.class, parameters);
    }

    /**
     * Cells 42 and 43 serve the static dot product. It shares the type doubleOfTwoVectors with the
     * instance site, but it links through bootstrapStatic and findStatic.
     */
    private static double invokeStaticDotProduct(Double3 a, Double3 b) {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42,
                        Linkage.site(bootstrapStaticMethod(), MethodHandles.lookup(), "dotProduct",
                        doubleOfTwoVectors(), staticDotProductTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle staticDotProductTarget() {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43,
                        MethodHandles.lookup()
                        .findStatic(Double3.class, "$$robo$$android_renderscript_Double3$dotProduct",
                        doubleOfTwoVectors()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(43, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 44 and 45 serve addMultiple. The arguments pass as receiver, vector and factor, in
     * that order.
     */
    private static void invokeAddMultiple(Double3 self, Double3 a, double factor) {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "addMultiple",
                        voidOfTwoVectorsAndScalar(), addMultipleTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, a, factor);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidOfTwoVectorsAndScalar() {
        Class<?>[] parameters = {Double3.class, Double3.class, double.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle addMultipleTarget() {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$addMultiple",
                        voidOfVectorAndScalar(), Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(45, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 46 and 47 serve set, which copies another vector's values into the receiver.
     */
    private static void invokeSet(Double3 self, Double3 a) {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "set", voidOfTwoVectors(),
                        setTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, a);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle setTarget() {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$set", voidOfVector(),
                        Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(47, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 48 and 49 serve negate. Its call site takes only the receiver.
     */
    private static void invokeNegate(Double3 self) {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "negate", voidOfVector(),
                        negateTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle negateTarget() {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage.keep(49,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$negate", voidOfNothing(),
                        Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(49, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(49, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 50 and 51 serve length. The int cast keeps the invokeExact return type exact.
     */
    private static int invokeLength(Double3 self) {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage.keep(50,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "length", intOfVector(),
                        lengthTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(50, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType intOfVector() {
        Class<?>[] parameters = {Double3.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static MethodHandle lengthTarget() {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage.keep(51,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$length", intOfNothing(),
                        Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(51, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(51, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The lookup type of private methods that return an int and take nothing; findSpecial then
     * adds the receiver.
     */
    private static MethodType intOfNothing() {
        Class<?>[] parameters = {};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cells 52 and 53 serve elementSum.
     */
    private static double invokeElementSum(Double3 self) {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage.keep(52,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "elementSum", doubleOfVector(),
                        elementSumTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(52, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle elementSumTarget() {
        Linkage linked = Linkage.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage.keep(53,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$elementSum",
                        doubleOfNothing(), Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(53, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(53, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType doubleOfNothing() {
        Class<?>[] parameters = {};
        return MethodType.methodType(double.class, parameters);
    }

    /**
     * Cells 54 and 55 serve indexed get. An out-of-range index throws inside the target, and pass
     * delivers it unchanged.
     */
    private static double invokeGet(Double3 self, int i) {
        Linkage linked = Linkage.cells.get(54);
        if (linked == null) {
            try {
                linked = Linkage.keep(54,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "get", doubleOfVectorAndIndex(),
                        getValueTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(54, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(self, i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The receiver plus an int index, returning a double.
     */
    private static MethodType doubleOfVectorAndIndex() {
        Class<?>[] parameters = {Double3.class, int.class};
        return MethodType.methodType(double.class, parameters);
    }

    private static MethodHandle getValueTarget() {
        Linkage linked = Linkage.cells.get(55);
        if (linked == null) {
            try {
                linked = Linkage.keep(55,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$get", doubleOfIndex(),
                        Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(55, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(55, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType doubleOfIndex() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(double.class, parameters);
    }

    /**
     * Cells 56 and 57 serve setAt. The index comes before the value, as in the private method.
     */
    private static void invokeSetAt(Double3 self, int i, double value) {
        Linkage linked = Linkage.cells.get(56);
        if (linked == null) {
            try {
                linked = Linkage.keep(56,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "setAt", voidOfVectorIndexAndScalar(),
                        setAtTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(56, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, i, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by setAt and addAt, which take the same receiver, index and value.
     */
    private static MethodType voidOfVectorIndexAndScalar() {
        Class<?>[] parameters = {Double3.class, int.class, double.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle setAtTarget() {
        Linkage linked = Linkage.cells.get(57);
        if (linked == null) {
            try {
                linked = Linkage.keep(57,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$setAt",
                        voidOfIndexAndScalar(), Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(57, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(57, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType voidOfIndexAndScalar() {
        Class<?>[] parameters = {int.class, double.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cells 58 and 59 serve addAt. It reuses the call-site and lookup types of setAt but has its
     * own cells.
     */
    private static void invokeAddAt(Double3 self, int i, double value) {
        Linkage linked = Linkage.cells.get(58);
        if (linked == null) {
            try {
                linked = Linkage.keep(58,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "addAt", voidOfVectorIndexAndScalar(),
                        addAtTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(58, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, i, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle addAtTarget() {
        Linkage linked = Linkage.cells.get(59);
        if (linked == null) {
            try {
                linked = Linkage.keep(59,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$addAt",
                        voidOfIndexAndScalar(), Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(59, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(59, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 60 and 61 serve setValues.
     */
    private static void invokeSetValues(Double3 self, double x, double y, double z) {
        Linkage linked = Linkage.cells.get(60);
        if (linked == null) {
            try {
                linked = Linkage.keep(60,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "setValues", voidOfVectorAndValues(),
                        setValuesTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(60, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, x, y, z);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle setValuesTarget() {
        Linkage linked = Linkage.cells.get(61);
        if (linked == null) {
            try {
                linked = Linkage.keep(61,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$setValues", voidOfValues(),
                        Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(61, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(61, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 62 and 63 serve copyTo. The array and offset pass through untouched, and bounds
     * failures come from the private target.
     */
    private static void invokeCopyTo(Double3 self, double[] array, int offset) {
        Linkage linked = Linkage.cells.get(62);
        if (linked == null) {
            try {
                linked = Linkage.keep(62,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "copyTo", voidOfVectorArrayAndOffset(),
                        copyToTarget(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(62, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, array, offset);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidOfVectorArrayAndOffset() {
        Class<?>[] parameters = {Double3.class, double[].class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle copyToTarget() {
        Linkage linked = Linkage.cells.get(63);
        if (linked == null) {
            try {
                linked = Linkage.keep(63,
                        MethodHandles.lookup()
                        .findSpecial(Double3.class, "$$robo$$android_renderscript_Double3$copyTo",
                        voidOfArrayAndOffset(), Double3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(63, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(63, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType voidOfArrayAndOffset() {
        Class<?>[] parameters = {double[].class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 64 links the call site that produces __robo_data__. Unlike the other sites, it gets no
     * target handle and no int argument, because bootstrapInit is looked up with only three
     * parameters.
     */
    private static Object invokeInitializing(Double3 self) {
        Linkage linked = Linkage.cells.get(64);
        if (linked == null) {
            try {
                // The call-site type is (Double3)Object, and Linkage.site checks the returned
                // site's target against that same type at argument index 2.
                linked = Linkage.keep(64,
                        Linkage.site(bootstrapInitMethod(), MethodHandles.lookup(), "initializing", objectOfVector()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(64, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 65, the last index in the array, caches the handle to
     * InvokeDynamicSupport.bootstrapInit.
     */
    private static MethodHandle bootstrapInitMethod() {
        Linkage linked = Linkage.cells.get(65);
        if (linked == null) {
            try {
                linked = Linkage.keep(65,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(65, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(65, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Three parameters, with no MethodHandle and no int, so only the lookup, the name and the type
     * reach this bootstrap.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The init call site takes the new vector and returns the object stored in __robo_data__.
     */
    private static MethodType objectOfVector() {
        Class<?>[] parameters = {Double3.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site, handle or linkage failure in a fixed cell so it is resolved only once.
    private static final class Linkage {
        /**
         * 66 cells cover indices 0 to 65, and the shown code uses each index for exactly one
         * handle or call site. A new call site needs an unused index, and an index past 65 makes
         * AtomicReferenceArray throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(66);
        /**
         * Holds a CallSite or MethodHandle on success. Callers store null here when they record an
         * error instead.
         */
        final Object value;
        /**
         * Non-null only for a failed link. It then takes precedence in get, so the value is never
         * returned.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first thread to fill a cell wins the compareAndSet. A loser's new Linkage is
         * dropped, and it returns the winner's entry. So every caller sees the same value or the
         * same error for a cell, even under a race.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call instead of retrying the lookup, so a failed link
         * fails the same way every time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the given arguments, then checks two things: the result must be
         * a CallSite, and its target type must equal arguments[2], which is the call-site type for
         * every shown caller.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A bootstrap returning anything else ends in the ClassCastException here. The
                // catch below wraps it in BootstrapMethodError, which is a LinkageError, so the
                // caller caches it.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Comparing against the requested type guarantees that the later invokeExact with
                // the same types cannot fail for a type mismatch.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Every non-Error throwable, checked exceptions included, becomes a
                // BootstrapMethodError whose cause is the original, so callers need to handle only
                // LinkageError.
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

        /**
         * Maps a failed reflective lookup to the error a direct call would raise. If the cause is
         * already a LinkageError, that cause is returned as it is. Otherwise
         * IncompatibleClassChangeError is the default, replaced by IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError for the matching exception types.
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
            // The cause is the exception's own cause when it has one, or else the exception
            // itself. For example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError whose cause is that exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchanged without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so no check happens at run time. Checked throwables
            // therefore leave invokeExact callers without being wrapped or declared.
            throw (T) thrown;
        }
    }
}
