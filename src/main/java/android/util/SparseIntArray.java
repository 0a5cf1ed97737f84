/*
 * Maps int keys to int values with two parallel arrays: mKeys holds keys in ascending order over
 * its first mSize slots, and mValues holds the value for the key at the same index. Lookups, put
 * and delete binary-search mKeys; put inserts at the complemented search result, removeAt shifts
 * the tail left, append skips the search when the key is above every stored key, and clear only
 * resets mSize. Each public method and constructor calls a static site method that links a
 * CallSite on first use, through a Robolectric InvokeDynamicSupport bootstrap and a findSpecial
 * handle to the matching private body, and then calls its target with invokeExact. The linked site
 * or handle, or the error raised while linking it, is cached in a fixed Linkage cell, so linking
 * happens once per cell and a failure repeats on every later call.
 */
package android.util;

import com.android.internal.util.ArrayUtils;
import com.android.internal.util.GrowingArrayUtils;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import libcore.util.EmptyArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * SparseIntArrays map integers to integers.  Unlike a normal array of integers,
 * there can be gaps in the indices.  Keys are kept sorted in an array and
 * looked up with a binary search.
 *
 * <p>It is possible to iterate over the items in this container using
 * {@link #keyAt(int)} and {@link #valueAt(int)}. Iterating over the keys using
 * <code>keyAt(int)</code> with ascending values of the index returns the keys in ascending
 * order. In the case of {@link #valueAt(int)} the values corresponding to the keys
 * are returned in ascending order. </p>
 *
 * <p>Every public method is routed through a cached invokedynamic-style call site
 * to the matching private <code>$$robo$$</code> implementation.</p>
 */
public class SparseIntArray implements Cloneable, ShadowedObject {
    /**
     * Set once per instance by $$robo$init from the object the initializing call site returns, and
     * read back through $$robo$getData; being transient, it is skipped by Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Keys in strictly ascending order over indices 0 to mSize-1; put keeps this by inserting at
     * the binary-search position and replacing on a match, so no key appears twice. Slots at mSize
     * and beyond are spare room or leftovers and are not part of the map.
     */
    private int[] mKeys;
    /**
     * mValues[i] is the value for mKeys[i]; every mutation moves both arrays at the same index so
     * the pairing holds.
     */
    private int[] mValues;
    /**
     * Count of live mappings, and the logical length given to binarySearch and to every loop over
     * the arrays.
     */
    private int mSize;

    /**
     * Copies length ints from src at srcPos to dest at destPos through a call site that the
     * intrinsic bootstrap links for the name arraycopy on java.lang.System, cached in cell 0;
     * removeAt uses it to shift mKeys.
     */
    private static void arraycopySite(int[] src, int srcPos, int[] dest, int destPos, int length) {
        Linkage linkage;
        int invocableKindCellId = 0;
        // After the first call the cell already holds either the linked site or a stored failure,
        // so the link step below is skipped.
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                // bootstrapSite checks that the returned CallSite's target type equals
                // arraycopyType; keep stores it only if the cell is still empty, so if another
                // thread linked first, its Linkage is the one returned and used.
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(intrinsicBootstrapHandle(), MethodHandles.lookup(), "arraycopy", arraycopyType(), "java.lang.System"), null);
            } catch (LinkageError le) {
                // The failure is cached, so this call and every later one throw it from
                // linkage.get() instead of retrying the link.
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        // invokeExact needs the call's types to match the site type exactly: five arguments and no
        // result here give (int[], int, int[], int, int) void, as arraycopyType declares.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            // Throws t itself, including checked Throwables from invokeExact, without wrapping.
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapIntrinsic as a static handle once and caches it in
     * cell 1; both arraycopy sites link through it.
     */
    private static MethodHandle intrinsicBootstrapHandle() {
        Linkage linkage;
        int invocableKindCellId = 1;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapIntrinsic", intrinsicBootstrapType()), null);
            } catch (ReflectiveOperationException r) {
                // failure turns a lookup exception such as NoSuchMethodException into the matching
                // LinkageError, which is then cached like any link error.
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        // Throws the cached error when resolution failed; inside a site method's link step that
        // error is caught as a LinkageError and cached in the site's own cell too.
        return (MethodHandle) linkage.get();
    }

    /**
     * The signature findStatic requires bootstrapIntrinsic to have: lookup, name, MethodType and
     * an owner class name, returning a CallSite.
     */
    private static MethodType intrinsicBootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Site type for both arraycopy sites, (int[], int, int[], int, int) void; bootstrapSite
     * refuses a target of any other type.
     */
    private static MethodType arraycopyType() {
        Class<?>[] parameters = { int[].class, Integer.TYPE, int[].class, Integer.TYPE,
                Integer.TYPE };
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same linking and call as arraycopySite but cached in cell 2, so the mValues shift in
     * removeAt runs through its own call site, apart from the mKeys shift.
     */
    private static void arraycopyValuesSite(int[] src, int srcPos, int[] dest, int destPos, int length) {
        Linkage linkage;
        int invocableKindCellId = 2;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(intrinsicBootstrapHandle(), MethodHandles.lookup(), "arraycopy", arraycopyType(), "java.lang.System"), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Empty body; the no-arg constructor reaches it through noArgConstructorHandle, so the state
     * set up by this(10) is left unchanged.
     */
    private void $$robo$$android_util_SparseIntArray$__constructor__() {}

    private void __constructor__() {
        $$robo$$android_util_SparseIntArray$__constructor__();
    }

    /**
     * Creates a new SparseIntArray containing no mappings.
     */
    public SparseIntArray() {
        // Runs the capacity constructor first, so both arrays are allocated for 10 entries and
        // __robo_data__ is already set before the next two calls.
        this(10);
        // Does nothing here, since the delegated constructor already filled __robo_data__ and
        // $$robo$init only acts on null.
        $$robo$init();
        // Then runs the empty no-arg body through its call site in cell 3.
        constructorSite(this);
    }

    /**
     * Creates a new SparseIntArray containing no mappings that will not
     * require any additional memory allocation to store the specified
     * number of mappings.  If you supply an initial capacity of 0, the
     * sparse array will be initialized with a light-weight representation
     * not requiring any additional array allocations.
     */
    private void $$robo$$android_util_SparseIntArray$__constructor__(int initialCapacity) {
        // Capacity 0 shares EmptyArray.INT for both arrays instead of allocating; the first put or
        // append then gets its arrays from GrowingArrayUtils.
        if (initialCapacity == 0) {
            this.mKeys = EmptyArray.INT;
            this.mValues = EmptyArray.INT;
        } else {
            this.mKeys = ArrayUtils.newUnpaddedIntArray(initialCapacity);
            // Sized from mKeys.length rather than initialCapacity, so the two arrays start with
            // equal lengths whatever length the helper returned.
            this.mValues = new int[this.mKeys.length];
        }
        // No mappings yet, whatever the capacity.
        this.mSize = 0;
    }

    private void __constructor__(int initialCapacity) {
        $$robo$$android_util_SparseIntArray$__constructor__(initialCapacity);
    }

    public SparseIntArray(int initialCapacity) {
        // __robo_data__ is filled before the capacity body runs through its call site in cell 6.
        $$robo$init();
        capacityConstructorSite(this, initialCapacity);
    }

    /**
     * Links cell 3 with the general bootstrap, passing the findSpecial handle for the empty no-arg
     * body and a trailing int, then calls it with self as the only argument;
     * sparseIntArrayVoidType puts the receiver first as (SparseIntArray) void.
     */
    private static void constructorSite(SparseIntArray self) {
        Linkage linkage;
        int invocableKindCellId = 3;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", sparseIntArrayVoidType(), noArgConstructorHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Static handle to InvokeDynamicSupport.bootstrap, resolved once into cell 4 and used by every
     * site method except the two arraycopy sites and the initializing site.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        int invocableKindCellId = 4;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Bootstrap signature (Lookup, String, MethodType, MethodHandle, int) returning CallSite; the
     * last two parameters take the implementation handle and the int each site passes after it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (SparseIntArray) void, the receiver-only site type shared by the no-arg constructor site and
     * the clear site.
     */
    private static MethodType sparseIntArrayVoidType() {
        Class<?>[] parameters = { SparseIntArray.class };
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with SparseIntArray as caller binds the private body with no virtual dispatch;
     * the handle gets the receiver prepended, giving (SparseIntArray) void to match the site type;
     * cached in cell 5.
     */
    private static MethodHandle noArgConstructorHandle() {
        Linkage linkage;
        int invocableKindCellId = 5;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$__constructor__", voidNoArgsType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * () void descriptor for the no-argument private bodies, the constructor and clear;
     * findSpecial adds the receiver.
     */
    private static MethodType voidNoArgsType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Links cell 6 and passes self and initialCapacity; its type, (SparseIntArray, int) void, is
     * shared with the delete and removeAt sites, though each keeps its own cell.
     */
    private static void capacityConstructorSite(SparseIntArray self, int initialCapacity) {
        Linkage linkage;
        int invocableKindCellId = 6;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", sparseIntVoidType(), capacityConstructorHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, initialCapacity);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Picks the int overload of the private constructor body by its (int) void descriptor; the
     * same name with voidNoArgsType resolves the empty overload instead; cached in cell 7.
     */
    private static MethodHandle capacityConstructorHandle() {
        Linkage linkage;
        int invocableKindCellId = 7;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$__constructor__", intVoidType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Returns whatever the clone call site in cell 8 yields from the private clone body.
     */
    @Override
    public SparseIntArray clone() {
        return cloneSite(this);
    }

    /**
     * Casting the invokeExact result to SparseIntArray makes the call type (SparseIntArray)
     * SparseIntArray, which has to equal sparseIntReturnType or the call throws
     * WrongMethodTypeException.
     */
    private static SparseIntArray cloneSite(SparseIntArray self) {
        Linkage linkage;
        int invocableKindCellId = 8;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "clone", sparseIntReturnType(), cloneHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            return (SparseIntArray) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Site type for clone: the receiver in and a SparseIntArray out.
     */
    private static MethodType sparseIntReturnType() {
        Class<?>[] parameters = { SparseIntArray.class };
        return MethodType.methodType(SparseIntArray.class, parameters);
    }

    /**
     * Resolves the private clone body into cell 9; findSpecial turns its () SparseIntArray
     * descriptor into (SparseIntArray) SparseIntArray.
     */
    private static MethodHandle cloneHandle() {
        Linkage linkage;
        int invocableKindCellId = 9;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$clone", sparseIntNoArgsType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * () SparseIntArray descriptor used to find the private clone body.
     */
    private static MethodType sparseIntNoArgsType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(SparseIntArray.class, parameters);
    }

    /**
     * super.clone makes a shallow field copy, so mSize and the __robo_data__ reference carry over
     * as they are, while mKeys and mValues are then cloned to give the copy its own arrays.
     * Example: setValueAt(0, 5) on the copy leaves valueAt(0) of the original unchanged.
     */
    private final SparseIntArray $$robo$$android_util_SparseIntArray$clone() {
        SparseIntArray clone = null;
        try {
            clone = (SparseIntArray) super.clone();
            clone.mKeys = mKeys.clone();
            clone.mValues = mValues.clone();
        } catch (CloneNotSupportedException cnse) {
            /* ignore */
        }
        return clone;
    }

    /**
     * Gets the int mapped from the specified key, or <code>0</code>
     * if no such mapping has been made.
     */
    public int get(int key) {
        return getSite(this, key);
    }

    /**
     * Links cell 10; the (int) cast makes the exact call type (SparseIntArray, int) int.
     */
    private static int getSite(SparseIntArray self, int key) {
        Linkage linkage;
        int invocableKindCellId = 10;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "get", sparseIntKeyIntType(), getHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(self, key);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * (SparseIntArray, int) int, the site type shared by the get, keyAt, valueAt, indexOfKey and
     * indexOfValue sites.
     */
    private static MethodType sparseIntKeyIntType() {
        Class<?>[] parameters = { SparseIntArray.class, int.class };
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * intToIntType selects the one-argument get overload; the two-argument overload is resolved
     * separately in cell 13; this one is cached in cell 11.
     */
    private static MethodHandle getHandle() {
        Linkage linkage;
        int invocableKindCellId = 11;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$get", intToIntType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (int) int descriptor for the one-int private bodies: get, keyAt, valueAt, indexOfKey and
     * indexOfValue.
     */
    private static MethodType intToIntType() {
        Class<?>[] parameters = { int.class };
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Calls the public two-argument get with 0 as the default, so the lookup goes through the cell
     * 12 site; a stored 0 and a missing key give the same result.
     */
    private final int $$robo$$android_util_SparseIntArray$get(int key) {
        return this.get(key, 0);
    }

    /**
     * Gets the int mapped from the specified key, or the specified value
     * if no such mapping has been made.
     */
    public int get(int key, int valueIfKeyNotFound) {
        return getWithDefaultSite(this, key, valueIfKeyNotFound);
    }

    /**
     * Links cell 12 for the two-argument get and passes self, key and the default in that order.
     */
    private static int getWithDefaultSite(SparseIntArray self, int key, int valueIfKeyNotFound) {
        Linkage linkage;
        int invocableKindCellId = 12;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "get", sparseIntTwoIntsIntType(), getWithDefaultHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(self, key, valueIfKeyNotFound);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * (SparseIntArray, int, int) int, the site type of the two-argument get.
     */
    private static MethodType sparseIntTwoIntsIntType() {
        Class<?>[] parameters = { SparseIntArray.class, int.class, int.class };
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Resolves the two-argument get body into cell 13 using the (int, int) int descriptor.
     */
    private static MethodHandle getWithDefaultHandle() {
        Linkage linkage;
        int invocableKindCellId = 13;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$get", twoIntsIntType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (int, int) int descriptor that separates the defaulting get from the one-argument overload.
     */
    private static MethodType twoIntsIntType() {
        Class<?>[] parameters = { int.class, int.class };
        return MethodType.methodType(int.class, parameters);
    }

    private final int $$robo$$android_util_SparseIntArray$get(int key, int valueIfKeyNotFound) {
        // Searches only the first mSize keys, so leftover slots past mSize never match. Example:
        // keys [2, 5, 9], get(5, -1) finds index 1 and returns mValues[1]; get(6, -1) gets a
        // negative index and returns -1.
        int i = ContainerHelpers.binarySearch(this.mKeys, this.mSize, key);
        if (i < 0) {
            return valueIfKeyNotFound;
        } else {
            return this.mValues[i];
        }
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void delete(int key) {
        deleteSite(this, key);
    }

    /**
     * Links cell 14 and calls the delete body with self and key.
     */
    private static void deleteSite(SparseIntArray self, int key) {
        Linkage linkage;
        int invocableKindCellId = 14;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "delete", sparseIntVoidType(), deleteHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, key);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * (SparseIntArray, int) void, the site type of the capacity constructor, delete and removeAt
     * sites.
     */
    private static MethodType sparseIntVoidType() {
        Class<?>[] parameters = { SparseIntArray.class, int.class };
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Resolves the private delete body into cell 15.
     */
    private static MethodHandle deleteHandle() {
        Linkage linkage;
        int invocableKindCellId = 15;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$delete", intVoidType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (int) void descriptor for the capacity constructor body, delete and removeAt.
     */
    private static MethodType intVoidType() {
        Class<?>[] parameters = { int.class };
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private final void $$robo$$android_util_SparseIntArray$delete(int key) {
        // A negative result means the key is absent and the map is left as it is; a found index
        // goes through the public removeAt, so the shift runs through its own call site.
        int i = ContainerHelpers.binarySearch(this.mKeys, this.mSize, key);
        if (i >= 0) {
            this.removeAt(i);
        }
    }

    /**
     * Removes the mapping at the given index.
     */
    public void removeAt(int index) {
        removeAtSite(this, index);
    }

    /**
     * Links cell 16 and passes self and the index to the removeAt body.
     */
    private static void removeAtSite(SparseIntArray self, int index) {
        Linkage linkage;
        int invocableKindCellId = 16;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "removeAt", sparseIntVoidType(), removeAtHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, index);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Resolves the private removeAt body into cell 17.
     */
    private static MethodHandle removeAtHandle() {
        Linkage linkage;
        int invocableKindCellId = 17;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$removeAt", intVoidType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private final void $$robo$$android_util_SparseIntArray$removeAt(int index) {
        // Closes the gap by copying the mSize-index-1 entries after index one slot left, keys here
        // and values next. Example: mSize 4, index 1: entries 2 and 3 move to 1 and 2, mSize
        // becomes 3, and slot 3 keeps a stale copy outside the map; removing the last index copies
        // nothing.
        arraycopySite(this.mKeys, index + 1, this.mKeys, index, this.mSize - (index + 1));
        arraycopyValuesSite(this.mValues, index + 1, this.mValues, index, this.mSize - (index + 1));
        // Decremented after both copies, which use the old mSize to count the entries to move.
        this.mSize--;
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there
     * was one.
     */
    public void put(int key, int value) {
        putSite(this, key, value);
    }

    /**
     * Links cell 18 and passes self, key and value to the put body.
     */
    private static void putSite(SparseIntArray self, int key, int value) {
        Linkage linkage;
        int invocableKindCellId = 18;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "put", sparseIntTwoIntsVoidType(), putHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, key, value);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * (SparseIntArray, int, int) void, the site type of put, setValueAt and append.
     */
    private static MethodType sparseIntTwoIntsVoidType() {
        Class<?>[] parameters = { SparseIntArray.class, int.class, int.class };
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Resolves the private put body into cell 19.
     */
    private static MethodHandle putHandle() {
        Linkage linkage;
        int invocableKindCellId = 19;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$put", twoIntsVoidType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (int, int) void descriptor for the put, setValueAt and append bodies.
     */
    private static MethodType twoIntsVoidType() {
        Class<?>[] parameters = { int.class, int.class };
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private final void $$robo$$android_util_SparseIntArray$put(int key, int value) {
        int i = ContainerHelpers.binarySearch(this.mKeys, this.mSize, key);
        if (i >= 0) {
            // Existing key: the value is replaced in place and mSize stays the same.
            this.mValues[i] = value;
        } else {
            // The code reads a missing key's negative search result as the complement of its
            // insertion point, so ~ recovers that index. Example: keys [2, 5, 9], put(7, v) gets
            // -3, ~(-3) is 2, and 7 goes between 5 and 9.
            i = (~ i);
            // Both arrays get the new entry at the same index i, with the old mSize as the live
            // count; the fields take the returned arrays because the helper hands back the array
            // to keep using.
            this.mKeys = GrowingArrayUtils.insert(this.mKeys, this.mSize, i, key);
            this.mValues = GrowingArrayUtils.insert(this.mValues, this.mSize, i, value);
            // Incremented only after both inserts, since each insert needed the old count.
            this.mSize++;
        }
    }

    /**
     * Returns the number of key-value mappings that this SparseIntArray
     * currently stores.
     */
    public int size() {
        return sizeSite(this);
    }

    /**
     * Links cell 20; the (int) cast gives the exact type (SparseIntArray) int.
     */
    private static int sizeSite(SparseIntArray self) {
        Linkage linkage;
        int invocableKindCellId = 20;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "size", sparseIntIntType(), sizeHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * (SparseIntArray) int, the site type for size.
     */
    private static MethodType sparseIntIntType() {
        Class<?>[] parameters = { SparseIntArray.class };
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Resolves the private size body into cell 21.
     */
    private static MethodHandle sizeHandle() {
        Linkage linkage;
        int invocableKindCellId = 21;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$size", intNoArgsType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * () int descriptor for the private size body.
     */
    private static MethodType intNoArgsType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(int.class, parameters);
    }

    private final int $$robo$$android_util_SparseIntArray$size() {
        return this.mSize;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the key from the <code>index</code>th key-value mapping that this
     * SparseIntArray stores.
     *
     * <p>The keys corresponding to indices in ascending order are guaranteed to
     * be in ascending order, e.g., <code>keyAt(0)</code> will return the
     * smallest key and <code>keyAt(size()-1)</code> will return the largest
     * key.</p>
     */
    public int keyAt(int index) {
        return keyAtSite(this, index);
    }

    /**
     * Links cell 22 and passes self and index to the keyAt body.
     */
    private static int keyAtSite(SparseIntArray self, int index) {
        Linkage linkage;
        int invocableKindCellId = 22;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "keyAt", sparseIntKeyIntType(), keyAtHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(self, index);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Resolves the private keyAt body into cell 23 with the (int) int descriptor.
     */
    private static MethodHandle keyAtHandle() {
        Linkage linkage;
        int invocableKindCellId = 23;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$keyAt", intToIntType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private final int $$robo$$android_util_SparseIntArray$keyAt(int index) {
        // Reads by position; rising positions give rising keys because put and append keep mKeys
        // sorted.
        return this.mKeys[index];
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * SparseIntArray stores.
     *
     * <p>The values corresponding to indices in ascending order are guaranteed
     * to be associated with keys in ascending order, e.g.,
     * <code>valueAt(0)</code> will return the value associated with the
     * smallest key and <code>valueAt(size()-1)</code> will return the value
     * associated with the largest key.</p>
     */
    public int valueAt(int index) {
        return valueAtSite(this, index);
    }

    /**
     * Links cell 24 and passes self and index to the valueAt body.
     */
    private static int valueAtSite(SparseIntArray self, int index) {
        Linkage linkage;
        int invocableKindCellId = 24;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "valueAt", sparseIntKeyIntType(), valueAtHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(self, index);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Resolves the private valueAt body into cell 25.
     */
    private static MethodHandle valueAtHandle() {
        Linkage linkage;
        int invocableKindCellId = 25;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$valueAt", intToIntType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private final int $$robo$$android_util_SparseIntArray$valueAt(int index) {
        // The value at a position belongs to keyAt of the same position, since every mutation
        // moves both arrays together.
        return this.mValues[index];
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, sets a new
     * value for the <code>index</code>th key-value mapping that this
     * SparseIntArray stores.
     */
    public void setValueAt(int index, int value) {
        setValueAtSite(this, index, value);
    }

    /**
     * Links cell 26 and passes self, index and value to the setValueAt body.
     */
    private static void setValueAtSite(SparseIntArray self, int index, int value) {
        Linkage linkage;
        int invocableKindCellId = 26;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "setValueAt", sparseIntTwoIntsVoidType(), setValueAtHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, index, value);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Resolves the private setValueAt body into cell 27 with the (int, int) void descriptor.
     */
    private static MethodHandle setValueAtHandle() {
        Linkage linkage;
        int invocableKindCellId = 27;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$setValueAt", twoIntsVoidType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private final void $$robo$$android_util_SparseIntArray$setValueAt(int index, int value) {
        // Writes only mValues, so keys and their order are untouched.
        this.mValues[index] = value;
    }

    /**
     * Returns the index for which {@link #keyAt} would return the
     * specified key, or a negative number if the specified
     * key is not mapped.
     */
    public int indexOfKey(int key) {
        return indexOfKeySite(this, key);
    }

    /**
     * Links cell 28 and passes self and key to the indexOfKey body.
     */
    private static int indexOfKeySite(SparseIntArray self, int key) {
        Linkage linkage;
        int invocableKindCellId = 28;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "indexOfKey", sparseIntKeyIntType(), indexOfKeyHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(self, key);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Resolves the private indexOfKey body into cell 29.
     */
    private static MethodHandle indexOfKeyHandle() {
        Linkage linkage;
        int invocableKindCellId = 29;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$indexOfKey", intToIntType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private final int $$robo$$android_util_SparseIntArray$indexOfKey(int key) {
        // Returns the raw search result: the index when found, otherwise a negative value, the
        // complement of the insertion point that put relies on.
        return ContainerHelpers.binarySearch(this.mKeys, this.mSize, key);
    }

    /**
     * Returns an index for which {@link #valueAt} would return the
     * specified value, or a negative number if no keys map to the
     * specified value.
     * Beware that this is a linear search, unlike lookups by key,
     * and that multiple keys can map to the same value and this will
     * find only one of them.
     */
    public int indexOfValue(int value) {
        return indexOfValueSite(this, value);
    }

    /**
     * Links cell 30; the value travels in the int slot of the shared (SparseIntArray, int) int
     * type.
     */
    private static int indexOfValueSite(SparseIntArray self, int value) {
        Linkage linkage;
        int invocableKindCellId = 30;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "indexOfValue", sparseIntKeyIntType(), indexOfValueHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(self, value);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Resolves the private indexOfValue body into cell 31.
     */
    private static MethodHandle indexOfValueHandle() {
        Linkage linkage;
        int invocableKindCellId = 31;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$indexOfValue", intToIntType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private final int $$robo$$android_util_SparseIntArray$indexOfValue(int value) {
        // Linear scan over live entries only, returning the first, lowest matching index. Example:
        // values [7, 3, 7] and value 7 give 0; value 4 falls through to -1.
        for (int i = 0; i < this.mSize; i++) {
            if (this.mValues[i] == value) {
                return i;
            }
        }
        return (-1);
    }

    /**
     * Removes all key-value mappings from this SparseIntArray.
     */
    public void clear() {
        clearSite(this);
    }

    /**
     * Links cell 32 and calls the clear body with self only.
     */
    private static void clearSite(SparseIntArray self) {
        Linkage linkage;
        int invocableKindCellId = 32;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "clear", sparseIntArrayVoidType(), clearHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Resolves the private clear body into cell 33 with the () void descriptor.
     */
    private static MethodHandle clearHandle() {
        Linkage linkage;
        int invocableKindCellId = 33;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$clear", voidNoArgsType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private final void $$robo$$android_util_SparseIntArray$clear() {
        // Only mSize is reset: the arrays keep their length and old contents, which searches and
        // scans bounded by mSize no longer see, and later inserts write over that space.
        this.mSize = 0;
    }

    /**
     * Puts a key/value pair into the array, optimizing for the case where
     * the key is greater than all existing keys in the array.
     */
    public void append(int key, int value) {
        appendSite(this, key, value);
    }

    /**
     * Links cell 34 and passes self, key and value to the append body.
     */
    private static void appendSite(SparseIntArray self, int key, int value) {
        Linkage linkage;
        int invocableKindCellId = 34;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "append", sparseIntTwoIntsVoidType(), appendHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, key, value);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Resolves the private append body into cell 35.
     */
    private static MethodHandle appendHandle() {
        Linkage linkage;
        int invocableKindCellId = 35;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$append", twoIntsVoidType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private final void $$robo$$android_util_SparseIntArray$append(int key, int value) {
        // The fast path needs an empty map or a key above the largest stored key mKeys[mSize-1];
        // otherwise put replaces an equal key or inserts in order. Example: keys [1, 4], append(6,
        // v) lands at index 2; append(4, v) replaces; append(3, v) is inserted at index 1.
        if (this.mSize != 0 && (key <= this.mKeys[this.mSize - 1])) {
            this.put(key, value);
            return;
        }
        // Adds at position mSize in both arrays with no search; the returned arrays replace the
        // fields, as in put.
        this.mKeys = GrowingArrayUtils.append(this.mKeys, this.mSize, key);
        this.mValues = GrowingArrayUtils.append(this.mValues, this.mSize, value);
        this.mSize++;
    }

    /**
     * Returns a String representation of this SparseIntArray object.
     */
    @Override
    public String toString() {
        return toStringSite(this);
    }

    /**
     * Links cell 36; the (String) cast gives the exact type (SparseIntArray) String.
     */
    private static String toStringSite(SparseIntArray self) {
        Linkage linkage;
        int invocableKindCellId = 36;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "toString", sparseIntStringType(), toStringHandle(), 0), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * (SparseIntArray) String, the site type for toString.
     */
    private static MethodType sparseIntStringType() {
        Class<?>[] parameters = { SparseIntArray.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Resolves the private toString body into cell 37.
     */
    private static MethodHandle toStringHandle() {
        Linkage linkage;
        int invocableKindCellId = 37;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findSpecial(SparseIntArray.class, "$$robo$$android_util_SparseIntArray$toString", stringNoArgsType(), SparseIntArray.class), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * () String descriptor for the private toString body.
     */
    private static MethodType stringNoArgsType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    private final String $$robo$$android_util_SparseIntArray$toString() {
        // Size comes through the public size call site. Result has the form {k=v, k=v} in index
        // order, so keys appear ascending. Example: keys [1, 3] with values [10, 30] give {1=10,
        // 3=30}; an empty map gives {}.
        if (this.size() <= 0) {
            return "{}";
        }
        // Starting capacity of 28 chars per entry; StringBuilder grows if the text turns out
        // longer.
        StringBuilder buffer = new StringBuilder((mSize * 28));
        buffer.append('{');
        for (int i = 0; i < mSize; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            // keyAt and valueAt go through their public call sites rather than reading the arrays
            // directly.
            int key = this.keyAt(i);
            buffer.append(key);
            buffer.append('=');
            int value = this.valueAt(i);
            buffer.append(value);
        }
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * Links cell 38 through the bootstrapInit handle, passing only the lookup, a name and the
     * (SparseIntArray) Object type with no implementation handle, and returns what its target
     * yields for self; $$robo$init stores that in __robo_data__.
     */
    private static Object initializingSite(SparseIntArray self) {
        Linkage linkage;
        int invocableKindCellId = 38;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, Linkage.bootstrapSite(initHandle(), MethodHandles.lookup(), "initializing", sparseIntObjectType()), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(invocableKindCellId, null, le);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Static handle to InvokeDynamicSupport.bootstrapInit, cached in cell 39 and used only by the
     * initializing site.
     */
    private static MethodHandle initHandle() {
        Linkage linkage;
        int invocableKindCellId = 39;
        linkage = Linkage.cells.get(invocableKindCellId);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(invocableKindCellId, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException r) {
                linkage = Linkage.keep(invocableKindCellId, null, Linkage.failure(r));
            } catch (LinkageError x) {
                linkage = Linkage.keep(invocableKindCellId, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the three-parameter form of bootstrapInit.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (SparseIntArray) Object, the type the initializing site's target must have.
     */
    private static MethodType sparseIntObjectType() {
        Class<?>[] parameters = { SparseIntArray.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Caches each linked call site or method handle in its own cell; a failed
     * link is kept as well and rethrown on every later use.
     */
    private static final class Linkage {
        /**
         * What the cell resolved to: a CallSite in site cells, a MethodHandle in handle cells;
         * null when error is set.
         */
        final Object value;
        /**
         * The link failure that get throws; null after a successful link.
         */
        final LinkageError error;
        /**
         * One slot per cell id; a slot goes from null to a Linkage at most once and is never
         * reset.
         */
        static final AtomicReferenceArray<Linkage> cells;

        static {
            // 40 slots for cell ids 0 to 39, each static site or handle method owning one fixed
            // id.
            cells = new AtomicReferenceArray<android.util.SparseIntArray.Linkage>(40);
        }

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so when two threads link the same cell at
            // once, the first stored Linkage wins and both return it; the other thread's value or
            // error is dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage) cells.get(cell);
        }

        Object get() {
            // A cached error is thrown again on each call, so a failed link keeps failing without
            // a new attempt.
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Calls the bootstrap with args spread over its parameters; args[0], args[1] and args[2]
         * are the lookup, the name and the site's expected MethodType.
         */
        static Object bootstrapSite(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if ((made instanceof CallSite)) {
                    // The target must have exactly the requested type, since callers then use
                    // invokeExact with that type. Example: the get site asks for (SparseIntArray,
                    // int) int, so a target of (SparseIntArray, int) long is refused.
                    if (!(args[2].equals(((CallSite) made).getTarget().type()))) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error e) {
                // Errors, LinkageErrors included, pass through unchanged.
                throw e;
            } catch (Throwable t) {
                // WrongMethodTypeException and ClassCastException from above are not Errors, so
                // they end up here as a BootstrapMethodError, a LinkageError the calling site
                // caches.
                throw new BootstrapMethodError(t);
            }
        }

        static Object bootstrapConstant(MethodHandle bootstrap, Object... args) {
            try {
                if ((bootstrap.type().parameterCount() < 2) ||
                    (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective lookup failure into the LinkageError that direct linking would
         * raise, starting from IncompatibleClassChangeError and narrowing by exception type.
         * Example: a NoSuchMethodException from findSpecial becomes a NoSuchMethodError.
         */
        static LinkageError failure(java.lang.ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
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
            // Keeps the underlying cause when present, otherwise the reflective exception itself,
            // as the new error's cause.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so t is thrown as the same object with no wrapping and no
         * checked-exception declaration at callers; the RuntimeException return type only lets
         * callers write throw Linkage.rethrow(t).
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }

    protected void $$robo$init() {
        // Acts only while __robo_data__ is still null, so a second call, as in the no-arg
        // constructor after this(10), keeps the first object.
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }

    public Object $$robo$getData() {
        // Returns the object $$robo$init stored, shared by reference.
        return __robo_data__;
    }
}
