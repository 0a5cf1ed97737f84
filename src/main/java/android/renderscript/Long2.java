/*
 * Holds a two-component vector of 64-bit longs, x and y, with component-wise arithmetic, dot
 * product, indexed access and copying into an array. The public constructors and methods do no
 * arithmetic themselves. Each one calls a static link method. On first use, that method gets a
 * CallSite from an InvokeDynamicSupport bootstrap, handing it a method handle to the matching
 * private $$robo$$ body, and then invokes the site's target with the same arguments. Linked call
 * sites, method handles and linking errors are cached one per slot in the shared Linkage.cells
 * array, so every later call reuses the first outcome. Each constructor fills __robo_data__
 * through a separate init call site before its own body is dispatched.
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
 * Implements ShadowedObject by exposing __robo_data__ through $$robo$getData. The vector state is
 * only the two public fields, which callers may also read and write directly without passing
 * through any call site.
 */
public class Long2
implements ShadowedObject {
    /**
     * First component, reached as index 0 by get, setAt, addAt and copyTo.
     */
    public long x;
    /**
     * Second component, reached as index 1 by get, setAt, addAt and copyTo.
     */
    public long y;
    /**
     * Per-instance object returned by the init call site, stored once by $$robo$init and handed
     * out by $$robo$getData. Being transient, Java serialization skips it, so a deserialized copy
     * starts with it null.
     */
    public transient Object __robo_data__;

    /**
     * No-argument constructor body: it assigns nothing, so x and y keep the language default of 0.
     */
    private void $$robo$$android_renderscript_Long2$__constructor__() {
    }

    /**
     * Broadcasts one value into both components, so 7 gives (7, 7).
     */
    private void $$robo$$android_renderscript_Long2$__constructor__(long value) {
        this.y = value;
        this.x = value;
    }

    /**
     * Takes the components positionally, first into x and second into y, so (3, 9) gives x = 3 and
     * y = 9.
     */
    private void $$robo$$android_renderscript_Long2$__constructor__(long first, long second) {
        this.x = first;
        this.y = second;
    }

    /**
     * Copies the source's two primitives, so the new vector shares no state with source
     * afterwards. A null source throws NullPointerException on the first read.
     */
    private void $$robo$$android_renderscript_Long2$__constructor__(Long2 source) {
        this.x = source.x;
        this.y = source.y;
    }

    /**
     * Adds other to this, component by component and in place. Long overflow wraps silently, so
     * Long.MAX_VALUE + 1 becomes Long.MIN_VALUE. Passing this as other doubles each component,
     * because each line reads the field before writing it.
     */
    private final void $$robo$$android_renderscript_Long2$add(Long2 other) {
        this.x += other.x;
        this.y += other.y;
    }

    /**
     * Returns a fresh vector holding left + right and leaves both inputs unchanged, e.g. (1, 2)
     * and (10, 20) give (11, 22). The result comes from the public no-argument constructor, so
     * building it goes through the init and constructor call sites too.
     */
    private static final Long2 $$robo$$android_renderscript_Long2$add(Long2 left, Long2 right) {
        Long2 result = new Long2();
        result.x = left.x + right.x;
        result.y = left.y + right.y;
        return result;
    }

    /**
     * Adds the same scalar to both components in place, e.g. (1, 2) with 5 becomes (6, 7). A
     * negative scalar subtracts.
     */
    private final void $$robo$$android_renderscript_Long2$add(long scalar) {
        this.x += scalar;
        this.y += scalar;
    }

    /**
     * Returns a new vector with scalar added to each component of left; left itself is not
     * modified.
     */
    private static final Long2 $$robo$$android_renderscript_Long2$add(Long2 left, long scalar) {
        Long2 result = new Long2();
        result.x = left.x + scalar;
        result.y = left.y + scalar;
        return result;
    }

    /**
     * Subtracts other from this in place. Order matters: (5, 5) minus (2, 7) leaves (3, -2).
     * Passing this as other zeroes both components.
     */
    private final void $$robo$$android_renderscript_Long2$sub(Long2 other) {
        this.x -= other.x;
        this.y -= other.y;
    }

    /**
     * Returns left minus right as a new vector, never right minus left, e.g. (5, 5) and (2, 7)
     * give (3, -2).
     */
    private static final Long2 $$robo$$android_renderscript_Long2$sub(Long2 left, Long2 right) {
        Long2 result = new Long2();
        result.x = left.x - right.x;
        result.y = left.y - right.y;
        return result;
    }

    /**
     * Subtracts the scalar from both components in place. Underflow wraps, so Long.MIN_VALUE minus
     * 1 becomes Long.MAX_VALUE.
     */
    private final void $$robo$$android_renderscript_Long2$sub(long scalar) {
        this.x -= scalar;
        this.y -= scalar;
    }

    /**
     * Returns a new vector with scalar subtracted from each component of left, leaving left as it
     * was.
     */
    private static final Long2 $$robo$$android_renderscript_Long2$sub(Long2 left, long scalar) {
        Long2 result = new Long2();
        result.x = left.x - scalar;
        result.y = left.y - scalar;
        return result;
    }

    /**
     * Multiplies component by component in place; this is neither a dot product nor a cross
     * product. For example, (3, 4) times (2, 5) becomes (6, 20). Products that overflow keep only
     * their low 64 bits.
     */
    private final void $$robo$$android_renderscript_Long2$mul(Long2 other) {
        this.x *= other.x;
        this.y *= other.y;
    }

    /**
     * Returns the component-wise product as a new vector. dotProduct gives the summed form
     * instead.
     */
    private static final Long2 $$robo$$android_renderscript_Long2$mul(Long2 left, Long2 right) {
        Long2 result = new Long2();
        result.x = left.x * right.x;
        result.y = left.y * right.y;
        return result;
    }

    /**
     * Scales both components by the scalar in place. A scalar of 0 zeroes the vector, and -1 has
     * the same effect as negate.
     */
    private final void $$robo$$android_renderscript_Long2$mul(long scalar) {
        this.x *= scalar;
        this.y *= scalar;
    }

    /**
     * Returns a scaled copy of left, e.g. (2, -3) times 4 gives (8, -12); left is unchanged.
     */
    private static final Long2 $$robo$$android_renderscript_Long2$mul(Long2 left, long scalar) {
        Long2 result = new Long2();
        result.x = left.x * scalar;
        result.y = left.y * scalar;
        return result;
    }

    /**
     * Divides component by component in place, using Java integer division, which truncates toward
     * zero: (7, -7) divided by (2, 2) becomes (3, -3). A zero in other throws ArithmeticException.
     * If only y's divisor is zero, x has already been divided when the exception escapes.
     * Long.MIN_VALUE divided by -1 yields Long.MIN_VALUE with no exception.
     */
    private final void $$robo$$android_renderscript_Long2$div(Long2 other) {
        this.x /= other.x;
        this.y /= other.y;
    }

    /**
     * Returns left divided by right as a new vector. A zero component in right throws
     * ArithmeticException before any vector is returned, and left is never modified in either
     * case.
     */
    private static final Long2 $$robo$$android_renderscript_Long2$div(Long2 left, Long2 right) {
        Long2 result = new Long2();
        result.x = left.x / right.x;
        result.y = left.y / right.y;
        return result;
    }

    /**
     * Divides both components by the scalar in place. A zero scalar throws ArithmeticException
     * while computing x, before either field is assigned, so the vector stays unchanged.
     */
    private final void $$robo$$android_renderscript_Long2$div(long scalar) {
        this.x /= scalar;
        this.y /= scalar;
    }

    /**
     * Returns a new vector of left divided by scalar, truncating toward zero, e.g. (9, -9) divided
     * by 4 gives (2, -2).
     */
    private static final Long2 $$robo$$android_renderscript_Long2$div(Long2 left, long scalar) {
        Long2 result = new Long2();
        result.x = left.x / scalar;
        result.y = left.y / scalar;
        return result;
    }

    /**
     * Replaces each component with its remainder against the matching component of other. Java's %
     * takes the sign of the dividend, so (-7, 7) against (3, -3) becomes (-1, 1). A zero divisor
     * throws ArithmeticException, and a zero in y alone leaves x already reduced.
     */
    private final void $$robo$$android_renderscript_Long2$mod(Long2 other) {
        this.x %= other.x;
        this.y %= other.y;
    }

    /**
     * Returns the component-wise remainder as a new vector. Negative components of left give
     * negative remainders, so this is not a non-negative modulus.
     */
    private static final Long2 $$robo$$android_renderscript_Long2$mod(Long2 left, Long2 right) {
        Long2 result = new Long2();
        result.x = left.x % right.x;
        result.y = left.y % right.y;
        return result;
    }

    /**
     * Reduces both components by the scalar in place. A scalar of 0 throws ArithmeticException on
     * x before either field changes.
     */
    private final void $$robo$$android_renderscript_Long2$mod(long scalar) {
        this.x %= scalar;
        this.y %= scalar;
    }

    /**
     * Returns a new vector of left % scalar, e.g. (10, -10) with 3 gives (1, -1).
     */
    private static final Long2 $$robo$$android_renderscript_Long2$mod(Long2 left, long scalar) {
        Long2 result = new Long2();
        result.x = left.x % scalar;
        result.y = left.y % scalar;
        return result;
    }

    /**
     * Reports the component count as the constant 2, whatever x and y hold; it is not the
     * Euclidean length of the vector.
     */
    private final long $$robo$$android_renderscript_Long2$length() {
        return 2L;
    }

    /**
     * Flips the sign of both components in place. Long.MIN_VALUE stays Long.MIN_VALUE, because its
     * negation overflows back to itself.
     */
    private final void $$robo$$android_renderscript_Long2$negate() {
        this.x = -this.x;
        this.y = -this.y;
    }

    /**
     * Returns x * other.x + y * other.y, e.g. (1, 2) and (3, 4) give 3 + 8 = 11. The products and
     * the sum wrap on overflow, and neither vector changes.
     */
    private final long $$robo$$android_renderscript_Long2$dotProduct(Long2 other) {
        return this.x * other.x + this.y * other.y;
    }

    /**
     * Static form of the dot product: same formula and same wrapping, with both operands passed
     * explicitly and no receiver.
     */
    private static final long $$robo$$android_renderscript_Long2$dotProduct(Long2 left, Long2 right) {
        return left.x * right.x + left.y * right.y;
    }

    /**
     * Accumulates other scaled by factor into this, e.g. (1, 1) with other (2, 3) and factor 10
     * becomes (21, 31). When other is this, each line reads only its own component before writing
     * it, so each component c becomes c + c * factor.
     */
    private final void $$robo$$android_renderscript_Long2$addMultiple(Long2 other, long factor) {
        this.x += other.x * factor;
        this.y += other.y * factor;
    }

    /**
     * Copies other's components into this. A null other throws NullPointerException when other.x
     * is read, before either field is assigned.
     */
    private final void $$robo$$android_renderscript_Long2$set(Long2 other) {
        this.x = other.x;
        this.y = other.y;
    }

    /**
     * Overwrites both components with no check, first into x and second into y.
     */
    private final void $$robo$$android_renderscript_Long2$setValues(long first, long second) {
        this.x = first;
        this.y = second;
    }

    /**
     * Returns x + y, wrapping on overflow, so (Long.MAX_VALUE, 1) sums to Long.MIN_VALUE.
     */
    private final long $$robo$$android_renderscript_Long2$elementSum() {
        return this.x + this.y;
    }

    /**
     * Reads a component by index: 0 gives x and 1 gives y. Any other index, including negatives,
     * falls out of the switch to the IndexOutOfBoundsException.
     */
    private final long $$robo$$android_renderscript_Long2$get(int index) {
        switch (index) {
            case 0: {
                return this.x;
            }
            case 1: {
                return this.y;
            }
        }
        throw new IndexOutOfBoundsException("Index: i");
    }

    /**
     * Writes value at index 0 or 1 and returns at once. Those returns keep control away from the
     * throw, which is reached only for indexes outside 0 to 1, and then nothing has been written.
     */
    private final void $$robo$$android_renderscript_Long2$setAt(int index, long value) {
        switch (index) {
            case 0: {
                this.x = value;
                return;
            }
            case 1: {
                this.y = value;
                return;
            }
        }
        throw new IndexOutOfBoundsException("Index: i");
    }

    /**
     * Adds value to the component at index 0 or 1. It uses break and a default branch where setAt
     * uses return, with the same outcome: only 0 and 1 change state, and any other index throws
     * with the vector unmodified.
     */
    private final void $$robo$$android_renderscript_Long2$addAt(int index, long value) {
        switch (index) {
            case 0: {
                this.x += value;
                break;
            }
            case 1: {
                this.y += value;
                break;
            }
            default: {
                throw new IndexOutOfBoundsException("Index: i");
            }
        }
    }

    /**
     * Writes x into target[offset] and y into target[offset + 1], so target needs two slots from
     * offset, e.g. offset 3 on a length-5 array fills indexes 3 and 4. If only offset itself is in
     * range, x is written before ArrayIndexOutOfBoundsException is raised for y, leaving target
     * partly updated. A null target throws NullPointerException.
     */
    private final void $$robo$$android_renderscript_Long2$copyTo(long[] target, int offset) {
        target[offset] = this.x;
        target[offset + 1] = this.y;
    }

    /**
     * Forwards to the no-argument constructor body in the same instance.
     */
    private void __constructor__() {
        this.$$robo$$android_renderscript_Long2$__constructor__();
    }

    /**
     * The init call comes first, so __robo_data__ is already set when the constructor call site is
     * invoked with this. The implicit super() call to Object has run before either step.
     */
    public Long2() {
        this.$$robo$init();
        Long2.linkConstructor(this);
    }

    /**
     * Forwards the broadcast value unchanged to the one-long constructor body.
     */
    private void __constructor__(long value) {
        this.$$robo$$android_renderscript_Long2$__constructor__(value);
    }

    /**
     * Same order as the no-argument constructor: per-instance data first, then the call site that
     * receives this and the value.
     */
    public Long2(long value) {
        this.$$robo$init();
        Long2.linkConstructorLong(this, value);
    }

    /**
     * Forwards both longs in declared order to the two-long constructor body.
     */
    private void __constructor__(long first, long second) {
        this.$$robo$$android_renderscript_Long2$__constructor__(first, second);
    }

    /**
     * Runs $$robo$init, then dispatches through the two-long constructor site with first and
     * second kept in order.
     */
    public Long2(long first, long second) {
        this.$$robo$init();
        Long2.linkConstructorLongLong(this, first, second);
    }

    /**
     * Forwards the source vector to the copy constructor body.
     */
    private void __constructor__(Long2 source) {
        this.$$robo$$android_renderscript_Long2$__constructor__(source);
    }

    /**
     * The copy is made only after $$robo$init, so this has its data before the copy call site
     * reads source.
     */
    public Long2(Long2 source) {
        this.$$robo$init();
        Long2.linkConstructorCopy(this, source);
    }

    /**
     * The in-place vector add call site receives this first and other second, matching its (Long2,
     * Long2)void type.
     */
    public void add(Long2 other) {
        Long2.linkAdd(this, other);
    }

    /**
     * Dispatched through a site bootstrapped by bootstrapStatic instead of bootstrap, and whatever
     * Long2 the target returns is passed back as is.
     */
    public static Long2 add(Long2 left, Long2 right) {
        return Long2.linkAddStatic(left, right);
    }

    /**
     * Routes the scalar form of add through its own cached site, separate from the vector form.
     */
    public void add(long scalar) {
        Long2.linkAddScalar(this, scalar);
    }

    /**
     * Returns the new vector produced by the static scalar add site; left is passed first, scalar
     * second.
     */
    public static Long2 add(Long2 left, long scalar) {
        return Long2.linkAddScalarStatic(left, scalar);
    }

    /**
     * The private body linked here computes this minus other and stores the result into this.
     */
    public void sub(Long2 other) {
        Long2.linkSub(this, other);
    }

    /**
     * Routes the static subtraction; left and right keep their order, so the result is left minus
     * right.
     */
    public static Long2 sub(Long2 left, Long2 right) {
        return Long2.linkSubStatic(left, right);
    }

    /**
     * Scalar subtraction in place, linked through its own site of type (Long2, long)void.
     */
    public void sub(long scalar) {
        Long2.linkSubScalar(this, scalar);
    }

    /**
     * Returns a fresh vector from the static scalar subtraction site.
     */
    public static Long2 sub(Long2 left, long scalar) {
        return Long2.linkSubScalarStatic(left, scalar);
    }

    /**
     * Component-wise in-place multiply; any exception from the target is rethrown unchanged by
     * Linkage.pass.
     */
    public void mul(Long2 other) {
        Long2.linkMul(this, other);
    }

    /**
     * Static component-wise product through the bootstrapStatic-linked site.
     */
    public static Long2 mul(Long2 left, Long2 right) {
        return Long2.linkMulStatic(left, right);
    }

    /**
     * In-place scaling through the scalar mul site.
     */
    public void mul(long scalar) {
        Long2.linkMulScalar(this, scalar);
    }

    /**
     * Returns a scaled copy produced by the static scalar mul site.
     */
    public static Long2 mul(Long2 left, long scalar) {
        return Long2.linkMulScalarStatic(left, scalar);
    }

    /**
     * A zero component in other surfaces here as the ArithmeticException thrown by the linked
     * body, unwrapped.
     */
    public void div(Long2 other) {
        Long2.linkDiv(this, other);
    }

    /**
     * Static division; an ArithmeticException from the target reaches the caller as is, and no
     * vector is returned.
     */
    public static Long2 div(Long2 left, Long2 right) {
        return Long2.linkDivStatic(left, right);
    }

    /**
     * In-place division by a scalar; dividing by 0 throws with the vector unchanged.
     */
    public void div(long scalar) {
        Long2.linkDivScalar(this, scalar);
    }

    /**
     * Returns left divided by scalar through the static scalar div site.
     */
    public static Long2 div(Long2 left, long scalar) {
        return Long2.linkDivScalarStatic(left, scalar);
    }

    /**
     * In-place remainder against another vector; a zero divisor component throws
     * ArithmeticException.
     */
    public void mod(Long2 other) {
        Long2.linkMod(this, other);
    }

    /**
     * Static remainder, left % right, through its own cached site.
     */
    public static Long2 mod(Long2 left, Long2 right) {
        return Long2.linkModStatic(left, right);
    }

    /**
     * In-place remainder by a scalar, linked separately from the vector form.
     */
    public void mod(long scalar) {
        Long2.linkModScalar(this, scalar);
    }

    /**
     * Returns left % scalar as a new vector from the static scalar mod site.
     */
    public static Long2 mod(Long2 left, long scalar) {
        return Long2.linkModScalarStatic(left, scalar);
    }

    /**
     * The private body this site is linked to returns the constant 2.
     */
    public long length() {
        return Long2.linkLength(this);
    }

    /**
     * Negates in place through the negate site, which takes only this.
     */
    public void negate() {
        Long2.linkNegate(this);
    }

    /**
     * Instance dot product; the site passes this as the left operand and other as the right.
     */
    public long dotProduct(Long2 other) {
        return Long2.linkDotProduct(this, other);
    }

    /**
     * Static dot product through the bootstrapStatic-linked site with type (Long2, Long2)long.
     */
    public static long dotProduct(Long2 left, Long2 right) {
        return Long2.linkDotProductStatic(left, right);
    }

    /**
     * Passes this, other and factor, in that order, to the addMultiple site.
     */
    public void addMultiple(Long2 other, long factor) {
        Long2.linkAddMultiple(this, other, factor);
    }

    /**
     * Copies other into this through the set site.
     */
    public void set(Long2 other) {
        Long2.linkSet(this, other);
    }

    /**
     * Overwrites both components through the setValues site, keeping argument order.
     */
    public void setValues(long first, long second) {
        Long2.linkSetValues(this, first, second);
    }

    /**
     * Returns the component sum produced through the elementSum site.
     */
    public long elementSum() {
        return Long2.linkElementSum(this);
    }

    /**
     * Index checking happens in the linked private body, so a bad index surfaces as that body's
     * IndexOutOfBoundsException, rethrown unchanged.
     */
    public long get(int index) {
        return Long2.linkGet(this, index);
    }

    /**
     * Indexed write through the setAt site; only indexes 0 and 1 are accepted by the linked body.
     */
    public void setAt(int index, long value) {
        Long2.linkSetAt(this, index, value);
    }

    /**
     * Indexed accumulate through the addAt site, with the same index rule as setAt.
     */
    public void addAt(int index, long value) {
        Long2.linkAddAt(this, index, value);
    }

    /**
     * Copies both components into target starting at offset, through the copyTo site; array
     * exceptions from the body reach the caller unwrapped.
     */
    public void copyTo(long[] target, int offset) {
        Long2.linkCopyTo(this, target, offset);
    }

    /**
     * Stores the init site's result only while __robo_data__ is still null, so a second call keeps
     * the first value. Each public constructor calls this before anything else. Being protected,
     * it can be overridden by a subclass.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = Long2.linkInit(this);
        }
    }

    /**
     * Returns the stored data unchanged; it stays null until $$robo$init has stored a non-null
     * result.
     */
    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links and invokes the no-argument constructor site, caching it in cell 0. On the first call
     * it passes the bootstrap the lookup, the name __constructor__, the site type (Long2)void and
     * the handle from constructorHandle, then keeps the resulting CallSite, or keeps any
     * LinkageError raised while linking. Every later call, on any thread, reads the same cell and
     * either invokes the cached target or rethrows the cached error.
     */
    private static void linkConstructor(Long2 self) {
        Object object;
        // A null cell means no thread has linked this site yet. Two threads may both link it, but
        // keep stores only the first result and both go on with that one.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The site type passed here must equal the target type checked in Linkage.site,
                // and must match the argument types given to invokeExact below; otherwise the
                // invocation fails with WrongMethodTypeException.
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", Long2.voidWithLong2(), Long2.constructorHandle(), 0);
                linkage = Linkage.keep(0, object, null);
            }
            catch (LinkageError linkageError) {
                // Caching the error makes a failed link permanent: later calls rethrow this same
                // LinkageError instead of trying to link again.
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // get throws the cached error here if linking failed; that error reaches the catch
            // below and is rethrown unchanged by pass.
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self);
            return;
        }
        catch (Throwable caughtObject) {
            // pass rethrows whatever the target threw, checked or unchecked, without wrapping it.
            // The throw keyword only satisfies the compiler's flow analysis, since pass never
            // returns.
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1, shared by every constructor and
     * instance-method site in this class. A reflective failure is converted by Linkage.failure
     * before caching, so callers only ever see LinkageError from get.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // findStatic requires the exact parameter list from bootstrapType. A different
                // signature gives NoSuchMethodException, which failure turns into
                // NoSuchMethodError.
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", Long2.bootstrapType());
                linkage = Linkage.keep(1, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Bootstrap signature: Lookup, name, site type, implementation handle and an int, returning
     * CallSite. site passes its arguments in this same order.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    /**
     * (Long2)void is the site type for the no-argument constructor and negate. It is also the
     * lookup type for the copy constructor, set and the in-place vector operations, where
     * findSpecial puts the Long2 receiver in front.
     */
    private static MethodType voidWithLong2() {
        Class<?>[] parameterTypes = new Class[]{Long2.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Cell 2 holds the handle to the private no-argument body. findSpecial with Long2 as both
     * class and special caller puts the receiver in front of voidNoArgs, giving (Long2)void, which
     * is why the handle matches the site type used in linkConstructor.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$__constructor__", Long2.voidNoArgs(), Long2.class);
                linkage = Linkage.keep(2, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * ()void, the lookup type for private bodies that take no arguments.
     */
    private static MethodType voidNoArgs() {
        Class<?>[] parameterTypes = new Class[]{};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Same link-then-invoke steps as linkConstructor, using cell 3 and site type (Long2,
     * long)void, with the broadcast value passed through.
     */
    private static void linkConstructorLong(Long2 self, long value) {
        Object object;
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", Long2.voidWithLong2Long(), Long2.constructorLongHandle(), 0);
                linkage = Linkage.keep(3, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, value);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * (Long2, long)void is the site type for the one-long constructor and the in-place scalar
     * operations, and the lookup type for addMultiple, whose receiver is added in front.
     */
    private static MethodType voidWithLong2Long() {
        Class<?>[] parameterTypes = new Class[]{Long2.class, Long.TYPE};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Cell 4. The receiver added by findSpecial turns voidWithLong into (Long2, long)void,
     * matching linkConstructorLong's site.
     */
    private static MethodHandle constructorLongHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$__constructor__", Long2.voidWithLong(), Long2.class);
                linkage = Linkage.keep(4, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * (long)void, the lookup type for bodies taking a single scalar.
     */
    private static MethodType voidWithLong() {
        Class<?>[] parameterTypes = new Class[]{Long.TYPE};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Cell 5. The two longs reach invokeExact in declared order, so first still becomes x.
     */
    private static void linkConstructorLongLong(Long2 self, long first, long second) {
        Object object;
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", Long2.voidWithLong2LongLong(), Long2.constructorLongLongHandle(), 0);
                linkage = Linkage.keep(5, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, first, second);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * (Long2, long, long)void, shared by the two-long constructor site and the setValues site.
     */
    private static MethodType voidWithLong2LongLong() {
        Class<?>[] parameterTypes = new Class[]{Long2.class, Long.TYPE, Long.TYPE};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Cell 6. (long, long)void selects the two-long constructor body among the four private
     * constructor bodies that share one name.
     */
    private static MethodHandle constructorLongLongHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$__constructor__", Long2.voidWithLongLong(), Long2.class);
                linkage = Linkage.keep(6, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * (long, long)void, the lookup type for the two-long constructor body and setValues.
     */
    private static MethodType voidWithLongLong() {
        Class<?>[] parameterTypes = new Class[]{Long.TYPE, Long.TYPE};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Cell 7. self is the object being built and source the one being read; invokeExact receives
     * them in that order.
     */
    private static void linkConstructorCopy(Long2 self, Long2 source) {
        Object object;
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", Long2.voidWithLong2Long2(), Long2.constructorCopyHandle(), 0);
                linkage = Linkage.keep(7, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, source);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * (Long2, Long2)void is shared by the copy constructor and every in-place two-vector
     * operation: add, sub, mul, div, mod and set. Each still has its own cell because the
     * implementation handle differs.
     */
    private static MethodType voidWithLong2Long2() {
        Class<?>[] parameterTypes = new Class[]{Long2.class, Long2.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Cell 8. The lookup type (Long2)void describes the source parameter; findSpecial puts the
     * receiver in front of it.
     */
    private static MethodHandle constructorCopyHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$__constructor__", Long2.voidWithLong2(), Long2.class);
                linkage = Linkage.keep(8, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 9. All four add overloads use the call site name add; the sites differ in type and
     * handle, and each has its own cell.
     */
    private static void linkAdd(Long2 self, Long2 other) {
        Object object;
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "add", Long2.voidWithLong2Long2(), Long2.addHandle(), 0);
                linkage = Linkage.keep(9, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(9, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, other);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 10. Four private methods share the add name, so the method type chooses the overload:
     * (Long2)void selects the in-place vector add, not the scalar or static forms.
     */
    private static MethodHandle addHandle() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$add", Long2.voidWithLong2(), Long2.class);
                linkage = Linkage.keep(10, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(10, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(10, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 11. Static operations are linked through bootstrapStaticHandle, and the target's result
     * comes back as a Long2.
     */
    private static Long2 linkAddStatic(Long2 left, Long2 right) {
        Object object;
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapStaticHandle(), MethodHandles.lookup(), "add", Long2.long2WithLong2Long2(), Long2.addStaticHandle(), 0);
                linkage = Linkage.keep(11, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(11, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            // The Long2 cast is part of the invocation's symbolic type. Without it, invokeExact
            // would expect an Object return and fail against the (Long2, Long2)Long2 target.
            Long2 result = (Long2)((CallSite)object).getTarget().invokeExact(left, right);
            return result;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 12, shared by every static-operation site. It takes the same bootstrap signature as
     * bootstrapHandle but resolves the bootstrapStatic method instead.
     */
    private static MethodHandle bootstrapStaticHandle() {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", Long2.bootstrapType());
                linkage = Linkage.keep(12, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(12, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(12, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * (Long2, Long2)Long2 is both the site type and the findStatic lookup type for static
     * two-vector operations, because no receiver is added in front for static handles.
     */
    private static MethodType long2WithLong2Long2() {
        Class<?>[] parameterTypes = new Class[]{Long2.class, Long2.class};
        return MethodType.methodType(Long2.class, parameterTypes);
    }

    /**
     * Cell 13. findStatic keeps the type exactly as given, so this handle already matches
     * linkAddStatic's site type.
     */
    private static MethodHandle addStaticHandle() {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(Long2.class, "$$robo$$android_renderscript_Long2$add", Long2.long2WithLong2Long2());
                linkage = Linkage.keep(13, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(13, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(13, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 14. The scalar add site reuses the name add, with type (Long2, long)void.
     */
    private static void linkAddScalar(Long2 self, long scalar) {
        Object object;
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "add", Long2.voidWithLong2Long(), Long2.addScalarHandle(), 0);
                linkage = Linkage.keep(14, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(14, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, scalar);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 15. findSpecial with (long)void picks the in-place scalar add among the add overloads.
     */
    private static MethodHandle addScalarHandle() {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$add", Long2.voidWithLong(), Long2.class);
                linkage = Linkage.keep(15, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(15, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(15, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 16. The static scalar add returns a new vector through the bootstrapStatic-linked site.
     */
    private static Long2 linkAddScalarStatic(Long2 left, long scalar) {
        Object object;
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapStaticHandle(), MethodHandles.lookup(), "add", Long2.long2WithLong2Long(), Long2.addScalarStaticHandle(), 0);
                linkage = Linkage.keep(16, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(16, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            Long2 result = (Long2)((CallSite)object).getTarget().invokeExact(left, scalar);
            return result;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * (Long2, long)Long2, used as both site and lookup type for the static scalar operations.
     */
    private static MethodType long2WithLong2Long() {
        Class<?>[] parameterTypes = new Class[]{Long2.class, Long.TYPE};
        return MethodType.methodType(Long2.class, parameterTypes);
    }

    /**
     * Cell 17: static scalar add handle, looked up without a receiver.
     */
    private static MethodHandle addScalarStaticHandle() {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(Long2.class, "$$robo$$android_renderscript_Long2$add", Long2.long2WithLong2Long());
                linkage = Linkage.keep(17, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(17, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(17, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 18: in-place vector subtraction site, typed (Long2, Long2)void like linkAdd.
     */
    private static void linkSub(Long2 self, Long2 other) {
        Object object;
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "sub", Long2.voidWithLong2Long2(), Long2.subHandle(), 0);
                linkage = Linkage.keep(18, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(18, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, other);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 19. (Long2)void picks the in-place vector sub among its overloads.
     */
    private static MethodHandle subHandle() {
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$sub", Long2.voidWithLong2(), Long2.class);
                linkage = Linkage.keep(19, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(19, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(19, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 20: static vector subtraction, returning the target's Long2.
     */
    private static Long2 linkSubStatic(Long2 left, Long2 right) {
        Object object;
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapStaticHandle(), MethodHandles.lookup(), "sub", Long2.long2WithLong2Long2(), Long2.subStaticHandle(), 0);
                linkage = Linkage.keep(20, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(20, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            Long2 result = (Long2)((CallSite)object).getTarget().invokeExact(left, right);
            return result;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 21: handle to the static two-vector sub body.
     */
    private static MethodHandle subStaticHandle() {
        Linkage linkage = Linkage.cells.get(21);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(Long2.class, "$$robo$$android_renderscript_Long2$sub", Long2.long2WithLong2Long2());
                linkage = Linkage.keep(21, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(21, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(21, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 22: in-place scalar subtraction site.
     */
    private static void linkSubScalar(Long2 self, long scalar) {
        Object object;
        Linkage linkage = Linkage.cells.get(22);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "sub", Long2.voidWithLong2Long(), Long2.subScalarHandle(), 0);
                linkage = Linkage.keep(22, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(22, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, scalar);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 23. (long)void selects the in-place scalar sub.
     */
    private static MethodHandle subScalarHandle() {
        Linkage linkage = Linkage.cells.get(23);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$sub", Long2.voidWithLong(), Long2.class);
                linkage = Linkage.keep(23, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(23, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(23, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 24: static scalar subtraction site returning a new vector.
     */
    private static Long2 linkSubScalarStatic(Long2 left, long scalar) {
        Object object;
        Linkage linkage = Linkage.cells.get(24);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapStaticHandle(), MethodHandles.lookup(), "sub", Long2.long2WithLong2Long(), Long2.subScalarStaticHandle(), 0);
                linkage = Linkage.keep(24, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(24, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            Long2 result = (Long2)((CallSite)object).getTarget().invokeExact(left, scalar);
            return result;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 25: handle to the static scalar sub body.
     */
    private static MethodHandle subScalarStaticHandle() {
        Linkage linkage = Linkage.cells.get(25);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(Long2.class, "$$robo$$android_renderscript_Long2$sub", Long2.long2WithLong2Long());
                linkage = Linkage.keep(25, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(25, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(25, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 26: in-place component-wise multiply site.
     */
    private static void linkMul(Long2 self, Long2 other) {
        Object object;
        Linkage linkage = Linkage.cells.get(26);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "mul", Long2.voidWithLong2Long2(), Long2.mulHandle(), 0);
                linkage = Linkage.keep(26, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(26, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, other);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 27. (Long2)void selects the in-place vector mul.
     */
    private static MethodHandle mulHandle() {
        Linkage linkage = Linkage.cells.get(27);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$mul", Long2.voidWithLong2(), Long2.class);
                linkage = Linkage.keep(27, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(27, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(27, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 28: static component-wise product site.
     */
    private static Long2 linkMulStatic(Long2 left, Long2 right) {
        Object object;
        Linkage linkage = Linkage.cells.get(28);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapStaticHandle(), MethodHandles.lookup(), "mul", Long2.long2WithLong2Long2(), Long2.mulStaticHandle(), 0);
                linkage = Linkage.keep(28, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(28, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            Long2 result = (Long2)((CallSite)object).getTarget().invokeExact(left, right);
            return result;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 29: handle to the static two-vector mul body.
     */
    private static MethodHandle mulStaticHandle() {
        Linkage linkage = Linkage.cells.get(29);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(Long2.class, "$$robo$$android_renderscript_Long2$mul", Long2.long2WithLong2Long2());
                linkage = Linkage.keep(29, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(29, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(29, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 30: in-place scalar multiply site.
     */
    private static void linkMulScalar(Long2 self, long scalar) {
        Object object;
        Linkage linkage = Linkage.cells.get(30);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "mul", Long2.voidWithLong2Long(), Long2.mulScalarHandle(), 0);
                linkage = Linkage.keep(30, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(30, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, scalar);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 31. (long)void selects the in-place scalar mul.
     */
    private static MethodHandle mulScalarHandle() {
        Linkage linkage = Linkage.cells.get(31);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$mul", Long2.voidWithLong(), Long2.class);
                linkage = Linkage.keep(31, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(31, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(31, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 32: static scalar multiply site.
     */
    private static Long2 linkMulScalarStatic(Long2 left, long scalar) {
        Object object;
        Linkage linkage = Linkage.cells.get(32);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapStaticHandle(), MethodHandles.lookup(), "mul", Long2.long2WithLong2Long(), Long2.mulScalarStaticHandle(), 0);
                linkage = Linkage.keep(32, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(32, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            Long2 result = (Long2)((CallSite)object).getTarget().invokeExact(left, scalar);
            return result;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 33: handle to the static scalar mul body.
     */
    private static MethodHandle mulScalarStaticHandle() {
        Linkage linkage = Linkage.cells.get(33);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(Long2.class, "$$robo$$android_renderscript_Long2$mul", Long2.long2WithLong2Long());
                linkage = Linkage.keep(33, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(33, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(33, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 34. An ArithmeticException from a zero divisor is thrown by the target and leaves
     * through pass unwrapped; it is not cached, so the site stays usable.
     */
    private static void linkDiv(Long2 self, Long2 other) {
        Object object;
        Linkage linkage = Linkage.cells.get(34);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "div", Long2.voidWithLong2Long2(), Long2.divHandle(), 0);
                linkage = Linkage.keep(34, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(34, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, other);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 35. (Long2)void selects the in-place vector div.
     */
    private static MethodHandle divHandle() {
        Linkage linkage = Linkage.cells.get(35);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$div", Long2.voidWithLong2(), Long2.class);
                linkage = Linkage.keep(35, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(35, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(35, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 36: static vector division site; a division error means no result is returned.
     */
    private static Long2 linkDivStatic(Long2 left, Long2 right) {
        Object object;
        Linkage linkage = Linkage.cells.get(36);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapStaticHandle(), MethodHandles.lookup(), "div", Long2.long2WithLong2Long2(), Long2.divStaticHandle(), 0);
                linkage = Linkage.keep(36, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(36, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            Long2 result = (Long2)((CallSite)object).getTarget().invokeExact(left, right);
            return result;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 37: handle to the static two-vector div body.
     */
    private static MethodHandle divStaticHandle() {
        Linkage linkage = Linkage.cells.get(37);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(Long2.class, "$$robo$$android_renderscript_Long2$div", Long2.long2WithLong2Long2());
                linkage = Linkage.keep(37, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(37, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(37, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 38: in-place scalar division site.
     */
    private static void linkDivScalar(Long2 self, long scalar) {
        Object object;
        Linkage linkage = Linkage.cells.get(38);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "div", Long2.voidWithLong2Long(), Long2.divScalarHandle(), 0);
                linkage = Linkage.keep(38, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(38, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, scalar);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 39. (long)void selects the in-place scalar div.
     */
    private static MethodHandle divScalarHandle() {
        Linkage linkage = Linkage.cells.get(39);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$div", Long2.voidWithLong(), Long2.class);
                linkage = Linkage.keep(39, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(39, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(39, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 40: static scalar division site.
     */
    private static Long2 linkDivScalarStatic(Long2 left, long scalar) {
        Object object;
        Linkage linkage = Linkage.cells.get(40);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapStaticHandle(), MethodHandles.lookup(), "div", Long2.long2WithLong2Long(), Long2.divScalarStaticHandle(), 0);
                linkage = Linkage.keep(40, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(40, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            Long2 result = (Long2)((CallSite)object).getTarget().invokeExact(left, scalar);
            return result;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 41: handle to the static scalar div body.
     */
    private static MethodHandle divScalarStaticHandle() {
        Linkage linkage = Linkage.cells.get(41);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(Long2.class, "$$robo$$android_renderscript_Long2$div", Long2.long2WithLong2Long());
                linkage = Linkage.keep(41, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(41, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(41, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 42: in-place remainder site. A zero divisor throws from the target, and the exception
     * is not cached.
     */
    private static void linkMod(Long2 self, Long2 other) {
        Object object;
        Linkage linkage = Linkage.cells.get(42);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "mod", Long2.voidWithLong2Long2(), Long2.modHandle(), 0);
                linkage = Linkage.keep(42, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(42, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, other);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 43. (Long2)void selects the in-place vector mod.
     */
    private static MethodHandle modHandle() {
        Linkage linkage = Linkage.cells.get(43);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$mod", Long2.voidWithLong2(), Long2.class);
                linkage = Linkage.keep(43, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(43, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(43, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 44: static remainder site.
     */
    private static Long2 linkModStatic(Long2 left, Long2 right) {
        Object object;
        Linkage linkage = Linkage.cells.get(44);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapStaticHandle(), MethodHandles.lookup(), "mod", Long2.long2WithLong2Long2(), Long2.modStaticHandle(), 0);
                linkage = Linkage.keep(44, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(44, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            Long2 result = (Long2)((CallSite)object).getTarget().invokeExact(left, right);
            return result;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 45: handle to the static two-vector mod body.
     */
    private static MethodHandle modStaticHandle() {
        Linkage linkage = Linkage.cells.get(45);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(Long2.class, "$$robo$$android_renderscript_Long2$mod", Long2.long2WithLong2Long2());
                linkage = Linkage.keep(45, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(45, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(45, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 46: in-place scalar remainder site.
     */
    private static void linkModScalar(Long2 self, long scalar) {
        Object object;
        Linkage linkage = Linkage.cells.get(46);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "mod", Long2.voidWithLong2Long(), Long2.modScalarHandle(), 0);
                linkage = Linkage.keep(46, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(46, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, scalar);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 47. (long)void selects the in-place scalar mod.
     */
    private static MethodHandle modScalarHandle() {
        Linkage linkage = Linkage.cells.get(47);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$mod", Long2.voidWithLong(), Long2.class);
                linkage = Linkage.keep(47, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(47, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(47, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 48: static scalar remainder site.
     */
    private static Long2 linkModScalarStatic(Long2 left, long scalar) {
        Object object;
        Linkage linkage = Linkage.cells.get(48);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapStaticHandle(), MethodHandles.lookup(), "mod", Long2.long2WithLong2Long(), Long2.modScalarStaticHandle(), 0);
                linkage = Linkage.keep(48, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(48, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            Long2 result = (Long2)((CallSite)object).getTarget().invokeExact(left, scalar);
            return result;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 49: handle to the static scalar mod body.
     */
    private static MethodHandle modScalarStaticHandle() {
        Linkage linkage = Linkage.cells.get(49);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(Long2.class, "$$robo$$android_renderscript_Long2$mod", Long2.long2WithLong2Long());
                linkage = Linkage.keep(49, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(49, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(49, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 50: length site, typed (Long2)long.
     */
    private static long linkLength(Long2 self) {
        Object object;
        Linkage linkage = Linkage.cells.get(50);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "length", Long2.longWithLong2(), Long2.lengthHandle(), 0);
                linkage = Linkage.keep(50, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(50, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            // The long cast gives invokeExact a primitive long return, matching the target
            // exactly; a boxed or Object return type would not match.
            long result = (long)((CallSite)object).getTarget().invokeExact(self);
            return result;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * (Long2)long is the site type for length and elementSum, and the lookup type for the instance
     * dotProduct, whose receiver is added in front.
     */
    private static MethodType longWithLong2() {
        Class<?>[] parameterTypes = new Class[]{Long2.class};
        return MethodType.methodType(Long.TYPE, parameterTypes);
    }

    /**
     * Cell 51. ()long plus the receiver gives (Long2)long for the length body.
     */
    private static MethodHandle lengthHandle() {
        Linkage linkage = Linkage.cells.get(51);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$length", Long2.longNoArgs(), Long2.class);
                linkage = Linkage.keep(51, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(51, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(51, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * ()long, the lookup type for length and elementSum.
     */
    private static MethodType longNoArgs() {
        Class<?>[] parameterTypes = new Class[]{};
        return MethodType.methodType(Long.TYPE, parameterTypes);
    }

    /**
     * Cell 52: negate site; only this is passed.
     */
    private static void linkNegate(Long2 self) {
        Object object;
        Linkage linkage = Linkage.cells.get(52);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "negate", Long2.voidWithLong2(), Long2.negateHandle(), 0);
                linkage = Linkage.keep(52, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(52, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 53. (Long2)void comes from voidNoArgs once the receiver is added.
     */
    private static MethodHandle negateHandle() {
        Linkage linkage = Linkage.cells.get(53);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$negate", Long2.voidNoArgs(), Long2.class);
                linkage = Linkage.keep(53, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(53, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(53, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 54: instance dot product site, typed (Long2, Long2)long.
     */
    private static long linkDotProduct(Long2 self, Long2 other) {
        Object object;
        Linkage linkage = Linkage.cells.get(54);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "dotProduct", Long2.longWithLong2Long2(), Long2.dotProductHandle(), 0);
                linkage = Linkage.keep(54, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(54, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            long result = (long)((CallSite)object).getTarget().invokeExact(self, other);
            return result;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * (Long2, Long2)long, shared by the instance and static dot product sites and used as the
     * static lookup type.
     */
    private static MethodType longWithLong2Long2() {
        Class<?>[] parameterTypes = new Class[]{Long2.class, Long2.class};
        return MethodType.methodType(Long.TYPE, parameterTypes);
    }

    /**
     * Cell 55. Both dotProduct bodies end up typed (Long2, Long2)long; findSpecial with
     * longWithLong2 reaches the instance one, while findStatic reaches the static one.
     */
    private static MethodHandle dotProductHandle() {
        Linkage linkage = Linkage.cells.get(55);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$dotProduct", Long2.longWithLong2(), Long2.class);
                linkage = Linkage.keep(55, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(55, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(55, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 56: static dot product site linked through bootstrapStatic.
     */
    private static long linkDotProductStatic(Long2 left, Long2 right) {
        Object object;
        Linkage linkage = Linkage.cells.get(56);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapStaticHandle(), MethodHandles.lookup(), "dotProduct", Long2.longWithLong2Long2(), Long2.dotProductStaticHandle(), 0);
                linkage = Linkage.keep(56, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(56, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            long result = (long)((CallSite)object).getTarget().invokeExact(left, right);
            return result;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 57: handle to the static dotProduct body.
     */
    private static MethodHandle dotProductStaticHandle() {
        Linkage linkage = Linkage.cells.get(57);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(Long2.class, "$$robo$$android_renderscript_Long2$dotProduct", Long2.longWithLong2Long2());
                linkage = Linkage.keep(57, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(57, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(57, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 58. this, other and factor keep their order through invokeExact.
     */
    private static void linkAddMultiple(Long2 self, Long2 other, long factor) {
        Object object;
        Linkage linkage = Linkage.cells.get(58);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "addMultiple", Long2.voidWithLong2Long2Long(), Long2.addMultipleHandle(), 0);
                linkage = Linkage.keep(58, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(58, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, other, factor);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * (Long2, Long2, long)void, the addMultiple site type.
     */
    private static MethodType voidWithLong2Long2Long() {
        Class<?>[] parameterTypes = new Class[]{Long2.class, Long2.class, Long.TYPE};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Cell 59. The lookup type (Long2, long) describes other and factor; the receiver is added in
     * front.
     */
    private static MethodHandle addMultipleHandle() {
        Linkage linkage = Linkage.cells.get(59);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$addMultiple", Long2.voidWithLong2Long(), Long2.class);
                linkage = Linkage.keep(59, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(59, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(59, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 60: set site, sharing the (Long2, Long2)void type with the in-place operations.
     */
    private static void linkSet(Long2 self, Long2 other) {
        Object object;
        Linkage linkage = Linkage.cells.get(60);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "set", Long2.voidWithLong2Long2(), Long2.setHandle(), 0);
                linkage = Linkage.keep(60, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(60, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, other);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 61: handle to the private set body.
     */
    private static MethodHandle setHandle() {
        Linkage linkage = Linkage.cells.get(61);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$set", Long2.voidWithLong2(), Long2.class);
                linkage = Linkage.keep(61, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(61, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(61, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 62: setValues site, sharing its type with the two-long constructor site.
     */
    private static void linkSetValues(Long2 self, long first, long second) {
        Object object;
        Linkage linkage = Linkage.cells.get(62);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "setValues", Long2.voidWithLong2LongLong(), Long2.setValuesHandle(), 0);
                linkage = Linkage.keep(62, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(62, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, first, second);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 63. (long, long)void selects setValues.
     */
    private static MethodHandle setValuesHandle() {
        Linkage linkage = Linkage.cells.get(63);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$setValues", Long2.voidWithLongLong(), Long2.class);
                linkage = Linkage.keep(63, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(63, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(63, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 64: elementSum site returning the primitive long from the target.
     */
    private static long linkElementSum(Long2 self) {
        Object object;
        Linkage linkage = Linkage.cells.get(64);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "elementSum", Long2.longWithLong2(), Long2.elementSumHandle(), 0);
                linkage = Linkage.keep(64, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(64, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            long result = (long)((CallSite)object).getTarget().invokeExact(self);
            return result;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 65: handle to the elementSum body.
     */
    private static MethodHandle elementSumHandle() {
        Linkage linkage = Linkage.cells.get(65);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$elementSum", Long2.longNoArgs(), Long2.class);
                linkage = Linkage.keep(65, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(65, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(65, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 66. The int index is passed as a primitive int, matching the site type exactly.
     */
    private static long linkGet(Long2 self, int index) {
        Object object;
        Linkage linkage = Linkage.cells.get(66);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "get", Long2.longWithLong2Int(), Long2.getHandle(), 0);
                linkage = Linkage.keep(66, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(66, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            long result = (long)((CallSite)object).getTarget().invokeExact(self, index);
            return result;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * (Long2, int)long, the get site type.
     */
    private static MethodType longWithLong2Int() {
        Class<?>[] parameterTypes = new Class[]{Long2.class, Integer.TYPE};
        return MethodType.methodType(Long.TYPE, parameterTypes);
    }

    /**
     * Cell 67. (int)long plus the receiver matches the get site.
     */
    private static MethodHandle getHandle() {
        Linkage linkage = Linkage.cells.get(67);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$get", Long2.longWithInt(), Long2.class);
                linkage = Linkage.keep(67, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(67, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(67, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * (int)long, the get lookup type.
     */
    private static MethodType longWithInt() {
        Class<?>[] parameterTypes = new Class[]{Integer.TYPE};
        return MethodType.methodType(Long.TYPE, parameterTypes);
    }

    /**
     * Cell 68: setAt site; index then value.
     */
    private static void linkSetAt(Long2 self, int index, long value) {
        Object object;
        Linkage linkage = Linkage.cells.get(68);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "setAt", Long2.voidWithLong2IntLong(), Long2.setAtHandle(), 0);
                linkage = Linkage.keep(68, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(68, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, index, value);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * (Long2, int, long)void, shared by setAt and addAt.
     */
    private static MethodType voidWithLong2IntLong() {
        Class<?>[] parameterTypes = new Class[]{Long2.class, Integer.TYPE, Long.TYPE};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Cell 69: handle to the setAt body.
     */
    private static MethodHandle setAtHandle() {
        Linkage linkage = Linkage.cells.get(69);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$setAt", Long2.voidWithIntLong(), Long2.class);
                linkage = Linkage.keep(69, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(69, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(69, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * (int, long)void, the lookup type for setAt and addAt.
     */
    private static MethodType voidWithIntLong() {
        Class<?>[] parameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Cell 70: addAt site, reusing setAt's type but caching a different handle.
     */
    private static void linkAddAt(Long2 self, int index, long value) {
        Object object;
        Linkage linkage = Linkage.cells.get(70);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "addAt", Long2.voidWithLong2IntLong(), Long2.addAtHandle(), 0);
                linkage = Linkage.keep(70, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(70, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, index, value);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 71: handle to the addAt body.
     */
    private static MethodHandle addAtHandle() {
        Linkage linkage = Linkage.cells.get(71);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$addAt", Long2.voidWithIntLong(), Long2.class);
                linkage = Linkage.keep(71, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(71, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(71, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 72: copyTo site; the array reference and offset are passed unchanged.
     */
    private static void linkCopyTo(Long2 self, long[] target, int offset) {
        Object object;
        Linkage linkage = Linkage.cells.get(72);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.bootstrapHandle(), MethodHandles.lookup(), "copyTo", Long2.voidWithLong2LongArrayInt(), Long2.copyToHandle(), 0);
                linkage = Linkage.keep(72, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(72, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            ((CallSite)object).getTarget().invokeExact(self, target, offset);
            return;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * (Long2, long[], int)void, the copyTo site type.
     */
    private static MethodType voidWithLong2LongArrayInt() {
        Class<?>[] parameterTypes = new Class[]{Long2.class, long[].class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Cell 73: handle to the copyTo body.
     */
    private static MethodHandle copyToHandle() {
        Linkage linkage = Linkage.cells.get(73);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(Long2.class, "$$robo$$android_renderscript_Long2$copyTo", Long2.voidWithLongArrayInt(), Long2.class);
                linkage = Linkage.keep(73, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(73, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(73, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * (long[], int)void, the copyTo lookup type.
     */
    private static MethodType voidWithLongArrayInt() {
        Class<?>[] parameterTypes = new Class[]{long[].class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Cell 74. The init site is linked by bootstrapInit with only the lookup, the name
     * initializing and the type (Long2)Object, with no implementation handle. Its target maps a
     * new instance to the object kept in __robo_data__.
     */
    private static Object linkInit(Long2 self) {
        Object object;
        Linkage linkage = Linkage.cells.get(74);
        if (linkage == null) {
            try {
                object = Linkage.site(Long2.initBootstrapHandle(), MethodHandles.lookup(), "initializing", Long2.objectWithLong2());
                linkage = Linkage.keep(74, object, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(74, null, linkageError);
            }
        }
        try {
            object = linkage.get();
            // The Object cast keeps invokeExact's expected return type equal to the (Long2)Object
            // site type.
            Object result = (Object)((CallSite)object).getTarget().invokeExact(self);
            return result;
        }
        catch (Throwable caughtObject) {
            throw Linkage.pass(caughtObject);
        }
    }

    /**
     * Cell 75: the three-argument init bootstrap, resolved once, with reflective failures
     * converted like the other bootstrap lookups.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(75);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", Long2.initBootstrapType());
                linkage = Linkage.keep(75, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(75, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(75, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Signature of the init bootstrap: Lookup, name and site type only, returning CallSite.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    /**
     * (Long2)Object, the init site type.
     */
    private static MethodType objectWithLong2() {
        Class<?>[] parameterTypes = new Class[]{Long2.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    // Caches each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Indexes 0 through 75 are the only cells used above, one per link point; an index of 76
         * or more would throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(76);
        /**
         * Linked CallSite or MethodHandle on success; null when error is set.
         */
        final Object value;
        /**
         * Non-null marks a failed link, and get rethrows it on every access.
         */
        final LinkageError error;

        /**
         * Pairs a result with its error; keep always passes exactly one of them, with the other
         * null.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes a result only if the cell is still empty, then returns whatever the cell
         * holds. If two threads race, the loser's Linkage is dropped and both receive the
         * winner's. For example, if one thread keeps an error while another keeps a site,
         * whichever compareAndSet lands first decides the outcome for every later caller.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error as is, so the same LinkageError object is thrown on every call
         * after a failed link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with the arguments spread out as its parameters, then checks the
         * result. A non-CallSite gives ClassCastException, and a target type that differs from the
         * requested site type gives WrongMethodTypeException. Both, like any other non-Error
         * throwable from the bootstrap, are wrapped in BootstrapMethodError, which the link
         * methods cache because it is a LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType each caller passes third, after the lookup and
                // the name.
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                // Errors pass through unwrapped. A LinkageError is cached by the calling link
                // method, but any other Error escapes that method without being kept, so the next
                // call tries to link again.
                throw error;
            }
            catch (Throwable throwable) {
                // Wrapping gives checked and runtime exceptions alike the LinkageError type that
                // the link methods catch and cache.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object object = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(object);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective lookup failure into a LinkageError. A LinkageError cause is returned
         * as is; otherwise the default IncompatibleClassChangeError is replaced by
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, depending on the exception's
         * type.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            // Returning the cause directly avoids nesting one LinkageError inside another.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the exception's own cause when there is one, or else the
            // exception itself, so the stack trace still leads back to the failed lookup.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        // Rethrows any throwable unchanged without declaring it as checked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased at run time, so no check happens and the original throwable
            // object is the one thrown.
            throw (T)throwable;
        }
    }

}
