/*
 * Grows and fills Java arrays of objects, ints, longs and booleans by appending at the end or
 * inserting at an index, returning either the same array or a larger copy. Each public entry point
 * calls a private static helper that lazily links a CallSite through Robolectric's
 * InvokeDynamicSupport and invokes its target, which is handed a MethodHandle to the matching
 * $$robo$$ method holding the array logic. Element copies inside those methods go the same way,
 * through call sites named "arraycopy" on java.lang.System. Every linked call site, bootstrap
 * handle or linking error is cached in one shared slot of Linkage.cells, so linking happens at
 * most once per slot, and a failure is kept and rethrown on every later call.
 */
package com.android.internal.util;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Static array helpers with a private constructor. The class also implements ShadowedObject and
 * keeps a per-instance __robo_data__ value that Robolectric fills in.
 */
@DoNotMock("This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class GrowingArrayUtils implements ShadowedObject {

    /**
     * $$robo$init must run first so __robo_data__ is set before constructorSite runs the
     * constructor body through its linked call site.
     */
    private GrowingArrayUtils() {
        $$robo$init();
        constructorSite(this);
    }

    /**
     * <p>Appends an element to the end of the given array, growing the array if there is no
     * more room. When the array has room, the element is written into it in place; otherwise a
     * larger array is allocated, the existing elements are copied into it and the element is
     * placed after them.</p>
     *
     * <p>This method is like {@link #insert} except that it adds one element to the very end.</p>
     *
     * @param array the array to append the element to
     * @param currentSize the total number of elements in the array, where
     *                    0 <= currentSize <= array.length
     * @param element the element to append to the end of the array
     * @return the array holding the appended element, which may differ from the given array
     */
    public static <T> T[] append(T[] array, int currentSize, T element) {
        // Dispatches through the call site in cell 17. Callers must keep the returned array,
        // because a full input array is replaced by a larger copy and the original is left
        // unchanged.
        return appendObject(array, currentSize, element);
    }

    /**
     * Variant for {@link #append(Object[], int, Object)} for ints.
     */
    public static int[] append(int[] array, int currentSize, int element) {
        return appendInt(array, currentSize, element);
    }

    /**
     * Variant for {@link #append(Object[], int, Object)} for longs.
     */
    public static long[] append(long[] array, int currentSize, long element) {
        return appendLong(array, currentSize, element);
    }

    /**
     * Variant for {@link #append(Object[], int, Object)} for booleans.
     */
    public static boolean[] append(boolean[] array, int currentSize, boolean element) {
        return appendBoolean(array, currentSize, element);
    }

    /**
     * <p>Inserts an element into the array at the specified index, growing the array if there
     * is no more room. When the array has room, the following elements are shifted in place;
     * otherwise a larger array is allocated and the elements are copied around the new one.</p>
     *
     * <p>This method is like {@link #append} except that it inserts the item into the
     * specified index.</p>
     *
     * @param array the array to insert the element into
     * @param currentSize the total number of elements in the array, where
     *                    0 <= currentSize <= array.length
     * @param index the index to insert the element at, where 0 <= index <= currentSize
     * @param element the element to insert
     * @return the array holding the inserted element, which may differ from the given array
     */
    public static <T> T[] insert(T[] array, int currentSize, int index, T element) {
        // Dispatches through the call site in cell 26. As with append, the returned reference
        // replaces the caller's array whenever growth was needed.
        return insertObject(array, currentSize, index, element);
    }

    /**
     * Variant for {@link #insert(Object[], int, int, Object)} for ints.
     */
    public static int[] insert(int[] array, int currentSize, int index, int element) {
        return insertInt(array, currentSize, index, element);
    }

    /**
     * Variant for {@link #insert(Object[], int, int, Object)} for longs.
     */
    public static long[] insert(long[] array, int currentSize, int index, long element) {
        return insertLong(array, currentSize, index, element);
    }

    /**
     * Variant for {@link #insert(Object[], int, int, Object)} for booleans.
     */
    public static boolean[] insert(boolean[] array, int currentSize, int index,
            boolean element) {
        return insertBoolean(array, currentSize, index, element);
    }

    /**
     * Given the current size of an array, returns an ideal size to which the array
     * should grow.
     * This is typically double the given size.
     */
    public static int growSize(int currentSize) {
        // Dispatches through the call site in cell 34, whose target is the private growSize body
        // below.
        return growSizeSite(currentSize);
    }

    /**
     * Calls the empty constructor body directly, without going through the call site in cell 36.
     */
    private void __constructor__() {
        $$robo$$com_android_internal_util_GrowingArrayUtils$__constructor__();
    }

    /**
     * Only the first call fills __robo_data__. A later call keeps the value already stored instead
     * of linking or initializing again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }

    /**
     * Worked example: a 3-slot array with currentSize 3 has no room (4 > 3), so an array of length
     * growSize(3) = 8 is requested, the 3 elements are copied across and the element goes to index
     * 3. With an 8-slot array and currentSize 3, index 3 is written in place and the same array is
     * returned.
     */
    private static final <T> T[] $$robo$$com_android_internal_util_GrowingArrayUtils$append(T[] array, int currentSize, T element) {
        // Enforces the precondition currentSize <= array.length, but only while assertionsOff is
        // false. Otherwise a larger currentSize fails later at the copy or the store.
        if (!assertionsOff && currentSize > array.length) {
            throw new AssertionError();
        }

        // Growth is needed only when index currentSize lies past the end, which under the
        // precondition means currentSize == array.length.
        if (currentSize + 1 > array.length) {
            // The runtime component type is used so that a String[] grows into a String[]. An
            // Object[] would fail the caller's implicit cast back to its own array type.
            @SuppressWarnings("unchecked")
            T[] newArray = ArrayUtils.newUnpaddedArray((Class<T>)array.getClass().getComponentType(),
                growSize(currentSize));
            // Only the first currentSize slots are copied. Any slots beyond them in the old array
            // are not carried over.
            arraycopy0(array, 0, newArray, 0, currentSize);
            array = newArray;
        }
        // The element lands at index currentSize in either branch. The caller's new size is
        // currentSize + 1.
        array[currentSize] = element;
        return array;
    }

    /**
     * Same steps as the object version, with the new int array sized by growSize(currentSize) and
     * copied through cell 2.
     */
    private static final int[] $$robo$$com_android_internal_util_GrowingArrayUtils$append(int[] array, int currentSize, int element) {
        if (!assertionsOff && currentSize > array.length) {
            throw new AssertionError();
        }

        if (currentSize + 1 > array.length) {
            int[] newArray = ArrayUtils.newUnpaddedIntArray(growSize(currentSize));
            arraycopy1(array, 0, newArray, 0, currentSize);
            array = newArray;
        }
        array[currentSize] = element;
        return array;
    }

    /**
     * Same steps as the object version for longs, with copies linked through cell 3.
     */
    private static final long[] $$robo$$com_android_internal_util_GrowingArrayUtils$append(long[] array, int currentSize, long element) {
        if (!assertionsOff && currentSize > array.length) {
            throw new AssertionError();
        }

        if (currentSize + 1 > array.length) {
            long[] newArray = ArrayUtils.newUnpaddedLongArray(growSize(currentSize));
            arraycopy2(array, 0, newArray, 0, currentSize);
            array = newArray;
        }
        array[currentSize] = element;
        return array;
    }

    /**
     * Same steps as the object version for booleans, with copies linked through cell 4.
     */
    private static final boolean[] $$robo$$com_android_internal_util_GrowingArrayUtils$append(boolean[] array, int currentSize, boolean element) {
        if (!assertionsOff && currentSize > array.length) {
            throw new AssertionError();
        }

        if (currentSize + 1 > array.length) {
            boolean[] newArray = ArrayUtils.newUnpaddedBooleanArray(growSize(currentSize));
            arraycopy3(array, 0, newArray, 0, currentSize);
            array = newArray;
        }
        array[currentSize] = element;
        return array;
    }

    /**
     * The index must satisfy 0 <= index <= currentSize. No check enforces it here, and a bad index
     * surfaces as an exception from the copy or the store.
     */
    private static final <T> T[] $$robo$$com_android_internal_util_GrowingArrayUtils$insert(T[] array, int currentSize, int index, T element) {
        if (!assertionsOff && currentSize > array.length) {
            throw new AssertionError();
        }

        // In-place example: [a,b,c,_] with currentSize 3, index 1 and element x: the two elements
        // from index 1 shift right to give [a,b,b,c], then slot 1 becomes x, giving [a,x,b,c].
        if (currentSize + 1 <= array.length) {
            // The tail is shifted before the element is stored, so the slot at index is not
            // overwritten before it is copied. System.arraycopy copies overlapping ranges within
            // one array correctly.
            arraycopy4(array, index, array, index + 1, currentSize - index);
            array[index] = element;
            return array;
        }

        // Reached only when currentSize == array.length. The new array keeps the runtime component
        // type for the same reason as in append.
        @SuppressWarnings("unchecked")
        T[] newArray = ArrayUtils.newUnpaddedArray((Class<T>) array.getClass().getComponentType(),
            growSize(currentSize));
        // Grow example: [a,b,c] with index 1 and element x: a length-8 array is requested, [a] is
        // copied, slot 1 becomes x, and the remaining two elements land at slots 2 and 3, giving
        // [a,x,b,c,...].
        arraycopy5(array, 0, newArray, 0, index);
        newArray[index] = element;
        // The tail length uses array.length, which on this path equals currentSize, so exactly the
        // used elements after index are copied.
        arraycopy6(array, index, newArray, index + 1, array.length - index);
        return newArray;
    }

    /**
     * Int variant of insert, linked through cells 8, 9 and 10 for its three copies.
     */
    private static final int[] $$robo$$com_android_internal_util_GrowingArrayUtils$insert(int[] array, int currentSize, int index, int element) {
        if (!assertionsOff && currentSize > array.length) {
            throw new AssertionError();
        }

        if (currentSize + 1 <= array.length) {
            arraycopy7(array, index, array, index + 1, currentSize - index);
            array[index] = element;
            return array;
        }

        int[] newArray = ArrayUtils.newUnpaddedIntArray(growSize(currentSize));
        arraycopy8(array, 0, newArray, 0, index);
        newArray[index] = element;
        // As in the object version, array.length equals currentSize on this path, so the copy ends
        // at the last used element.
        arraycopy9(array, index, newArray, index + 1, array.length - index);
        return newArray;
    }

    /**
     * Long variant of insert, using cells 11, 12 and 13 for its copies.
     */
    private static final long[] $$robo$$com_android_internal_util_GrowingArrayUtils$insert(long[] array, int currentSize, int index, long element) {
        if (!assertionsOff && currentSize > array.length) {
            throw new AssertionError();
        }

        if (currentSize + 1 <= array.length) {
            arraycopy10(array, index, array, index + 1, currentSize - index);
            array[index] = element;
            return array;
        }

        long[] newArray = ArrayUtils.newUnpaddedLongArray(growSize(currentSize));
        arraycopy11(array, 0, newArray, 0, index);
        newArray[index] = element;
        arraycopy12(array, index, newArray, index + 1, array.length - index);
        return newArray;
    }

    /**
     * Boolean variant of insert, using cells 14, 15 and 16 for its copies.
     */
    private static final boolean[] $$robo$$com_android_internal_util_GrowingArrayUtils$insert(boolean[] array, int currentSize, int index, boolean element) {
        if (!assertionsOff && currentSize > array.length) {
            throw new AssertionError();
        }

        if (currentSize + 1 <= array.length) {
            arraycopy13(array, index, array, index + 1, currentSize - index);
            array[index] = element;
            return array;
        }

        boolean[] newArray = ArrayUtils.newUnpaddedBooleanArray(growSize(currentSize));
        arraycopy14(array, 0, newArray, 0, index);
        newArray[index] = element;
        arraycopy15(array, index, newArray, index + 1, array.length - index);
        return newArray;
    }

    /**
     * Sizes 0 through 4 all grow to 8. Larger sizes double, for example 5 to 10 and 16 to 32.
     */
    private static final int $$robo$$com_android_internal_util_GrowingArrayUtils$growSize(int currentSize) {
        return currentSize <= 4 ? 8 : currentSize * 2;
    }

    private void $$robo$$com_android_internal_util_GrowingArrayUtils$__constructor__() {
    }

    /**
     * Starts false, so the size checks in the array methods stay active until
     * __staticInitializer__ sets the value from the class's desired assertion status.
     */
    private static boolean assertionsOff;

    /**
     * Holds the value returned by initializingSite for this instance. It is transient, so Java
     * serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Returns __robo_data__ as stored, which is null until $$robo$init has run for this instance.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }

    static { RobolectricInternals.classInitializing(GrowingArrayUtils.class); }

    static void __staticInitializer__() {
        // Copies the JVM's assertion setting for this class into assertionsOff, so running with
        // assertions disabled turns off the currentSize checks.
        assertionsOff = !GrowingArrayUtils.class.desiredAssertionStatus();
    }

    /**
     * Each arraycopy helper owns one cell and links its own call site the first time it runs. Its
     * target is supplied by InvokeDynamicSupport.bootstrapIntrinsic for the name "arraycopy" on
     * "java.lang.System".
     */
    private static void arraycopy0(Object src, int srcPos, Object dest, int destPos, int length) {
        // A non-null cell means linking already happened, either successfully or with a stored
        // error, and it is reused without calling the bootstrap again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.site checks that the bootstrap returned a CallSite whose target type
                // equals objectArraycopyType. Otherwise a mismatch would only show up later as a
                // failed invokeExact.
                linked = Linkage.keep(0, Linkage.site(arraycopyHandle(),
                    MethodHandles.lookup(), "arraycopy", objectArraycopyType(), "java.lang.System"),
                    null);
            } catch (LinkageError e) {
                // A linking failure is stored in the cell, so every later call rethrows the same
                // error from linked.get() instead of retrying.
                linked = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the call's static types to match the target type exactly. The
        // parameters here are declared Object, int, Object, int, int with a void statement, which
        // matches objectArraycopyType.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            // Rethrows whatever the copy threw, such as an index or store exception, without
            // wrapping it. The throw keyword only satisfies the compiler, because pass never
            // returns.
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Shared by all sixteen arraycopy helpers. It is looked up once and kept in cell 1.
     */
    private static MethodHandle arraycopyHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrapIntrinsic",
                    bootstrapIntrinsicType()), null);
            } catch (ReflectiveOperationException e) {
                // A failed reflective lookup is turned into the matching LinkageError, so callers
                // see the same kind of error they would get from ordinary method linking.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Parameter list of InvokeDynamicSupport.bootstrapIntrinsic: lookup, name, requested type and
     * an owner class name, returning a CallSite.
     */
    private static MethodType bootstrapIntrinsicType() {
        Class<?>[] pt0 = {MethodHandles.Lookup.class, String.class, MethodType.class,
            String.class};
        return MethodType.methodType(CallSite.class, pt0);
    }

    /**
     * The (Object, int, Object, int, int)void type shared by the object-array copy helpers. Its
     * parameters match System.arraycopy's declared signature.
     */
    private static MethodType objectArraycopyType() {
        Class<?>[] pt1 = {Object.class, int.class, Object.class, int.class, int.class};
        return MethodType.methodType(void.class, pt1);
    }

    /**
     * Int-array copy. Its call site is typed with int[] parameters, so invokeExact matches the
     * declared int[] arguments rather than Object.
     */
    private static void arraycopy1(int[] src, int srcPos, int[] dest, int destPos, int length) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(arraycopyHandle(), MethodHandles.lookup(),
                    "arraycopy", intArraycopyType(), "java.lang.System"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * The int[]-specific copy type. Because it differs from objectArraycopyType, the int helpers
     * need their own linked sites.
     */
    private static MethodType intArraycopyType() {
        Class<?>[] pt2 = {int[].class, int.class, int[].class, int.class, int.class};
        return MethodType.methodType(void.class, pt2);
    }

    /**
     * Long-array copy for the long append body, linked in cell 3 with longArraycopyType.
     */
    private static void arraycopy2(long[] src, int srcPos, long[] dest, int destPos, int length) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(arraycopyHandle(), MethodHandles.lookup(),
                    "arraycopy", longArraycopyType(), "java.lang.System"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType longArraycopyType() {
        Class<?>[] pt3 = {long[].class, int.class, long[].class, int.class, int.class};
        return MethodType.methodType(void.class, pt3);
    }

    /**
     * Boolean-array copy for the boolean append body, linked in cell 4 with booleanArraycopyType.
     */
    private static void arraycopy3(boolean[] src, int srcPos, boolean[] dest, int destPos,
            int length) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(arraycopyHandle(), MethodHandles.lookup(),
                    "arraycopy", booleanArraycopyType(), "java.lang.System"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType booleanArraycopyType() {
        Class<?>[] pt4 = {boolean[].class, int.class, boolean[].class, int.class, int.class};
        return MethodType.methodType(void.class, pt4);
    }

    /**
     * Shifts the tail in place for the object insert path. It uses the same Object-typed signature
     * as arraycopy0 but its own cell, 5.
     */
    private static void arraycopy4(Object src, int srcPos, Object dest, int destPos, int length) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(arraycopyHandle(), MethodHandles.lookup(),
                    "arraycopy", objectArraycopyType(), "java.lang.System"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Copies the head before index into the new array on the object insert grow path, using cell
     * 6.
     */
    private static void arraycopy5(Object src, int srcPos, Object dest, int destPos, int length) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(arraycopyHandle(), MethodHandles.lookup(),
                    "arraycopy", objectArraycopyType(), "java.lang.System"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Copies the tail after index into the new array on the object insert grow path, using cell 7.
     */
    private static void arraycopy6(Object src, int srcPos, Object dest, int destPos, int length) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(arraycopyHandle(), MethodHandles.lookup(),
                    "arraycopy", objectArraycopyType(), "java.lang.System"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * In-place tail shift for the int insert path, linked in cell 8.
     */
    private static void arraycopy7(int[] src, int srcPos, int[] dest, int destPos, int length) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(arraycopyHandle(), MethodHandles.lookup(),
                    "arraycopy", intArraycopyType(), "java.lang.System"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Head copy for the int insert grow path, linked in cell 9.
     */
    private static void arraycopy8(int[] src, int srcPos, int[] dest, int destPos, int length) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(arraycopyHandle(), MethodHandles.lookup(),
                    "arraycopy", intArraycopyType(), "java.lang.System"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(9, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Tail copy for the int insert grow path, linked in cell 10.
     */
    private static void arraycopy9(int[] src, int srcPos, int[] dest, int destPos, int length) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(arraycopyHandle(), MethodHandles.lookup(),
                    "arraycopy", intArraycopyType(), "java.lang.System"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(10, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * In-place tail shift for the long insert path, linked in cell 11.
     */
    private static void arraycopy10(long[] src, int srcPos, long[] dest, int destPos, int length) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(arraycopyHandle(), MethodHandles.lookup(),
                    "arraycopy", longArraycopyType(), "java.lang.System"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(11, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Head copy for the long insert grow path, linked in cell 12.
     */
    private static void arraycopy11(long[] src, int srcPos, long[] dest, int destPos, int length) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(arraycopyHandle(), MethodHandles.lookup(),
                    "arraycopy", longArraycopyType(), "java.lang.System"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(12, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Tail copy for the long insert grow path, linked in cell 13.
     */
    private static void arraycopy12(long[] src, int srcPos, long[] dest, int destPos, int length) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(arraycopyHandle(), MethodHandles.lookup(),
                    "arraycopy", longArraycopyType(), "java.lang.System"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(13, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * In-place tail shift for the boolean insert path, linked in cell 14.
     */
    private static void arraycopy13(boolean[] src, int srcPos, boolean[] dest, int destPos,
            int length) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(arraycopyHandle(), MethodHandles.lookup(),
                    "arraycopy", booleanArraycopyType(), "java.lang.System"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(14, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Head copy for the boolean insert grow path, linked in cell 15.
     */
    private static void arraycopy14(boolean[] src, int srcPos, boolean[] dest, int destPos,
            int length) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(arraycopyHandle(), MethodHandles.lookup(),
                    "arraycopy", booleanArraycopyType(), "java.lang.System"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(15, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Tail copy for the boolean insert grow path, linked in cell 16.
     */
    private static void arraycopy15(boolean[] src, int srcPos, boolean[] dest, int destPos,
            int length) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(arraycopyHandle(), MethodHandles.lookup(),
                    "arraycopy", booleanArraycopyType(), "java.lang.System"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(16, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Links the "append" call site through InvokeDynamicSupport.bootstrapStatic, passing the
     * lookup, the name, appendObjectType, a handle to the object append body and 0. That call
     * site's target then receives every object append.
     */
    @SuppressWarnings("unchecked") private static <T> T[] appendObject(final T[] array,
            final int currentSize, final T element) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapStaticHandle(),
                    MethodHandles.lookup(), "append", appendObjectType(), appendObjectHandle(),
                    0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(17, null, e);
            }
        }
        try {
            // The (T[]) cast gives invokeExact the Object[] return type it expects. The parameters
            // are already erased to Object[], int and Object, matching appendObjectType.
            return (T[]) ((CallSite) linked.get()).getTarget()
                .invokeExact(array, currentSize, element);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Shared bootstrap for every static method site in this class. It is resolved once into cell
     * 18.
     */
    private static MethodHandle bootstrapStaticHandle() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrapStatic",
                    bootstrapStaticType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(18, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(18, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Parameter list lookup, name, type, MethodHandle, int returning CallSite. It is also reused
     * as the type for InvokeDynamicSupport.bootstrap in bootstrapHandle.
     */
    private static MethodType bootstrapStaticType() {
        Class<?>[] pt5 = {MethodHandles.Lookup.class, String.class, MethodType.class,
            MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, pt5);
    }

    /**
     * The erased shape of the generic append, (Object[], int, Object)Object[]. It serves both as
     * the call-site type and as the key for finding the body by reflection.
     */
    private static MethodType appendObjectType() {
        Class<?>[] pt6 = {Object[].class, int.class, Object.class};
        return MethodType.methodType(Object[].class, pt6);
    }

    /**
     * All four append bodies share one name, so findStatic relies on appendObjectType to choose
     * the object overload.
     */
    private static MethodHandle appendObjectHandle() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                // Private members are reachable because the lookup is created inside this class.
                linked = Linkage.keep(19, MethodHandles.lookup().findStatic(GrowingArrayUtils.class,
                    "$$robo$$com_android_internal_util_GrowingArrayUtils$append",
                    appendObjectType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(19, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(19, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Int append dispatch, linked in cell 20 with the handle from cell 21.
     */
    private static int[] appendInt(final int[] array,
            final int currentSize, final int element) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapStaticHandle(),
                    MethodHandles.lookup(), "append", appendIntType(), appendIntHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(20, null, e);
            }
        }
        try {
            // The (int[]) cast fixes the expected return type for invokeExact. Without it the call
            // would be typed as returning Object and fail to match.
            return (int[]) ((CallSite) linked.get()).getTarget()
                .invokeExact(array, currentSize, element);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Both the call-site type and the overload selector for the int append body.
     */
    private static MethodType appendIntType() {
        Class<?>[] pt7 = {int[].class, int.class, int.class};
        return MethodType.methodType(int[].class, pt7);
    }

    /**
     * Finds the int overload of the append body by its exact (int[], int, int)int[] type.
     */
    private static MethodHandle appendIntHandle() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, MethodHandles.lookup().findStatic(GrowingArrayUtils.class,
                    "$$robo$$com_android_internal_util_GrowingArrayUtils$append",
                    appendIntType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(21, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(21, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Long append dispatch, linked in cell 22 with the body handle cached in cell 23.
     */
    private static long[] appendLong(final long[] array,
            final int currentSize, final long element) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapStaticHandle(),
                    MethodHandles.lookup(), "append", appendLongType(), appendLongHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(22, null, e);
            }
        }
        try {
            return (long[]) ((CallSite) linked.get()).getTarget()
                .invokeExact(array, currentSize, element);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType appendLongType() {
        Class<?>[] pt8 = {long[].class, int.class, long.class};
        return MethodType.methodType(long[].class, pt8);
    }

    private static MethodHandle appendLongHandle() {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, MethodHandles.lookup().findStatic(GrowingArrayUtils.class,
                    "$$robo$$com_android_internal_util_GrowingArrayUtils$append",
                    appendLongType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(23, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(23, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Boolean append dispatch, linked in cell 24 with the body handle cached in cell 25.
     */
    private static boolean[] appendBoolean(final boolean[] array,
            final int currentSize, final boolean element) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapStaticHandle(),
                    MethodHandles.lookup(), "append", appendBooleanType(), appendBooleanHandle(), 0),
                    null);
            } catch (LinkageError e) {
                linked = Linkage.keep(24, null, e);
            }
        }
        try {
            return (boolean[]) ((CallSite) linked.get()).getTarget()
                .invokeExact(array, currentSize, element);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType appendBooleanType() {
        Class<?>[] pt9 = {boolean[].class, int.class, boolean.class};
        return MethodType.methodType(boolean[].class, pt9);
    }

    private static MethodHandle appendBooleanHandle() {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, MethodHandles.lookup().findStatic(GrowingArrayUtils.class,
                    "$$robo$$com_android_internal_util_GrowingArrayUtils$append",
                    appendBooleanType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(25, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(25, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Object insert dispatch. Its "insert" call site is linked in cell 26 and its body handle is
     * cached in cell 27.
     */
    @SuppressWarnings("unchecked") private static <T> T[] insertObject(final T[] array,
            final int currentSize, final int index, final T element) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapStaticHandle(),
                    MethodHandles.lookup(), "insert", insertObjectType(), insertObjectHandle(),
                    0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(26, null, e);
            }
        }
        try {
            // The four arguments keep their declared types so that the invokeExact call matches
            // insertObjectType exactly.
            return (T[]) ((CallSite) linked.get()).getTarget()
                .invokeExact(array, currentSize, index, element);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Erased shape of the generic insert, (Object[], int, int, Object)Object[].
     */
    private static MethodType insertObjectType() {
        Class<?>[] pt10 = {Object[].class, int.class, int.class, Object.class};
        return MethodType.methodType(Object[].class, pt10);
    }

    /**
     * Chooses the object overload of the insert body among the four that share its name.
     */
    private static MethodHandle insertObjectHandle() {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, MethodHandles.lookup().findStatic(GrowingArrayUtils.class,
                    "$$robo$$com_android_internal_util_GrowingArrayUtils$insert",
                    insertObjectType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(27, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(27, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Int insert dispatch, linked in cell 28 with the body handle from cell 29.
     */
    private static int[] insertInt(final int[] array,
            final int currentSize, final int index, final int element) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapStaticHandle(),
                    MethodHandles.lookup(), "insert", insertIntType(), insertIntHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(28, null, e);
            }
        }
        try {
            return (int[]) ((CallSite) linked.get()).getTarget()
                .invokeExact(array, currentSize, index, element);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType insertIntType() {
        Class<?>[] pt11 = {int[].class, int.class, int.class, int.class};
        return MethodType.methodType(int[].class, pt11);
    }

    private static MethodHandle insertIntHandle() {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, MethodHandles.lookup().findStatic(GrowingArrayUtils.class,
                    "$$robo$$com_android_internal_util_GrowingArrayUtils$insert",
                    insertIntType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(29, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(29, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Long insert dispatch, linked in cell 30 with the body handle from cell 31.
     */
    private static long[] insertLong(final long[] array,
            final int currentSize, final int index, final long element) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapStaticHandle(),
                    MethodHandles.lookup(), "insert", insertLongType(), insertLongHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(30, null, e);
            }
        }
        try {
            return (long[]) ((CallSite) linked.get()).getTarget()
                .invokeExact(array, currentSize, index, element);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType insertLongType() {
        Class<?>[] pt12 = {long[].class, int.class, int.class, long.class};
        return MethodType.methodType(long[].class, pt12);
    }

    private static MethodHandle insertLongHandle() {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, MethodHandles.lookup().findStatic(GrowingArrayUtils.class,
                    "$$robo$$com_android_internal_util_GrowingArrayUtils$insert",
                    insertLongType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(31, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(31, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Boolean insert dispatch, linked in cell 32 with the body handle from cell 33.
     */
    private static boolean[] insertBoolean(final boolean[] array,
            final int currentSize, final int index, final boolean element) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapStaticHandle(),
                    MethodHandles.lookup(), "insert", insertBooleanType(), insertBooleanHandle(),
                    0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(32, null, e);
            }
        }
        try {
            return (boolean[]) ((CallSite) linked.get()).getTarget()
                .invokeExact(array, currentSize, index, element);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType insertBooleanType() {
        Class<?>[] pt13 = {boolean[].class, int.class, int.class, boolean.class};
        return MethodType.methodType(boolean[].class, pt13);
    }

    private static MethodHandle insertBooleanHandle() {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, MethodHandles.lookup().findStatic(GrowingArrayUtils.class,
                    "$$robo$$com_android_internal_util_GrowingArrayUtils$insert",
                    insertBooleanType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(33, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(33, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Called from every grow path, so the growSize call site in cell 34 is usually linked during
     * the first array growth.
     */
    private static int growSizeSite(final int currentSize) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapStaticHandle(),
                    MethodHandles.lookup(), "growSize", growSizeType(), growSizeHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(34, null, e);
            }
        }
        try {
            // The (int) cast makes the invokeExact call's return type int, matching growSizeType.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(currentSize);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * The (int)int type of growSize, used both for the site and for finding its body.
     */
    private static MethodType growSizeType() {
        Class<?>[] pt14 = {int.class};
        return MethodType.methodType(int.class, pt14);
    }

    /**
     * Resolves the private growSize body once and caches it in cell 35.
     */
    private static MethodHandle growSizeHandle() {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, MethodHandles.lookup().findStatic(GrowingArrayUtils.class,
                    "$$robo$$com_android_internal_util_GrowingArrayUtils$growSize",
                    growSizeType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(35, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(35, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Runs the constructor body for an instance through the "__constructor__" call site in cell
     * 36. That site is bootstrapped by InvokeDynamicSupport.bootstrap rather than bootstrapStatic.
     */
    private static void constructorSite(final GrowingArrayUtils instance) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(36, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * InvokeDynamicSupport.bootstrap is looked up with the same parameter list as bootstrapStatic,
     * so bootstrapStaticType is reused for it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrap",
                    bootstrapStaticType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(37, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(37, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The (GrowingArrayUtils)void type: the receiver appears as an explicit first parameter
     * because the target is an instance method.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] pt15 = {GrowingArrayUtils.class};
        return MethodType.methodType(void.class, pt15);
    }

    /**
     * Resolves the empty constructor body as a non-virtual handle and caches it in cell 38.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                // findSpecial with this class as the special caller lets a private instance method
                // be bound without virtual dispatch. The resulting handle takes the receiver
                // first, matching constructorSiteType.
                linked = Linkage.keep(38, MethodHandles.lookup().findSpecial(
                    GrowingArrayUtils.class,
                    "$$robo$$com_android_internal_util_GrowingArrayUtils$__constructor__",
                    noArgVoidType(), GrowingArrayUtils.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(38, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(38, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Empty parameter list. findSpecial adds the receiver itself, so the body's own type is
     * ()void.
     */
    private static MethodType noArgVoidType() {
        Class<?>[] pt16 = {};
        return MethodType.methodType(void.class, pt16);
    }

    /**
     * Produces the value stored in __robo_data__ for an instance, through an "initializing" call
     * site in cell 39 bootstrapped by InvokeDynamicSupport.bootstrapInit.
     */
    private static Object initializingSite(final GrowingArrayUtils instance) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.site(initializingHandle(),
                    MethodHandles.lookup(), "initializing", initializingSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(39, null, e);
            }
        }
        try {
            // The (Object) cast gives invokeExact the Object return type declared by
            // initializingSiteType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Resolves bootstrapInit once into cell 40. A failure is stored there like any other linkage
     * error.
     */
    private static MethodHandle initializingHandle() {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(40, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(40, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * bootstrapInit takes only the standard three bootstrap arguments: lookup, name and type.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] pt17 = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, pt17);
    }

    /**
     * The site passes in the instance and returns an Object, which becomes that instance's
     * __robo_data__.
     */
    private static MethodType initializingSiteType() {
        Class<?>[] pt18 = {GrowingArrayUtils.class};
        return MethodType.methodType(Object.class, pt18);
    }

    /**
     * An immutable pair of a linked value and a linkage error. At most one of the two is set,
     * because keep is only ever called with either a value or an error.
     */
    private static final class Linkage {
        /**
         * Forty-one slots, one for each of indices 0 through 40 used above. The array is shared by
         * all threads, and each slot is written at most once.
         */
        final static AtomicReferenceArray<Linkage>
            cells = new AtomicReferenceArray<>(41);

        /**
         * A CallSite or MethodHandle, depending on the slot. It is null when linking failed.
         */
        final Object value;

        /**
         * Set when linking failed. get() rethrows it on every access instead of retrying.
         */
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * When two threads link the same slot at once, compareAndSet keeps only the first result.
         * Re-reading the slot makes both threads use that one Linkage, even if this thread's new
         * one was discarded.
         */
        static Linkage keep(final int id, final Object value, final LinkageError error) {
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        /**
         * Turns a stored failure into a thrown error at each use, so a slot that failed to link
         * keeps failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * bindings is passed to the bootstrap as lookup, name, type and any extra values.
         * bindings[2] must therefore be the MethodType the caller expects the site to have.
         */
        static Object site(final MethodHandle bootstrap, final Object... bindings) {
            try {
                Object site = bootstrap.invokeWithArguments(bindings);
                // Rejects a bootstrap result that is not a CallSite, since every caller casts the
                // cached value to CallSite.
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Requires the target type to equal the requested type exactly, because every
                // caller uses invokeExact with that type.
                if (!((CallSite) site).getTarget().type().equals(bindings[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Computes a constant by calling the bootstrap with bindings and passing the result
         * through an identity handle for the type in bindings[2], which casts or converts it to
         * that class.
         */
        static Object constant(final MethodHandle bootstrap, final Object... bindings) {
            try {
                // The bootstrap must take at least two parameters, the first being a Lookup, or a
                // BootstrapMethodError is thrown before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // MethodHandles.identity with invoke applies the usual conversion for the target
                // type, so an incompatible result fails here and is wrapped as
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) bindings[2])
                    .invoke(bootstrap.invokeWithArguments(bindings));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to the error that ordinary linking would raise. For
         * example, NoSuchMethodException becomes NoSuchMethodError and IllegalAccessException
         * becomes IllegalAccessError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is, instead of being wrapped
            // in a new one.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the default for any other
            // ReflectiveOperationException. The checks below narrow it for the three known
            // subtypes.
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
            // Keeps the root cause when there is one, and otherwise the reflective exception
            // itself, so the stack trace still shows where the lookup failed.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable, checked or not, without declaring it. The cast to T is erased at
         * runtime, so t leaves unchanged and the declared RuntimeException return is never
         * produced.
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(
                final Throwable t) throws T {
            // Always throws. Callers write throw pass(t) only so the compiler sees that the path
            // ends.
            throw (T) t;
        }
    }
}
