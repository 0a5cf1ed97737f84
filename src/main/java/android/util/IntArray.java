/*
 * Keeps a resizable list of primitive ints in an int[] whose first mSize slots hold the live
 * values, with append, insert, bulk append, remove, lookup, search, copy-out and clone. Each
 * public method, and the private capacity check, passes the receiver and its arguments to a static
 * site helper. On first use that helper asks an InvokeDynamicSupport bootstrap for a CallSite and
 * then invokes the site's target exactly; the target is linked with a handle to the private
 * $$robo$$ method that holds the real body. Element copies likewise go through call sites bound by
 * the intrinsic bootstrap under the name arraycopy on java.lang.System. Resolved sites, handles
 * and linkage failures are cached in the 36 static cells of Linkage, which every instance shares,
 * so each slot is linked at most once and a stored failure is thrown again on every later use.
 */
package android.util;

import com.android.internal.util.ArrayUtils;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

import libcore.util.EmptyArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A growable array of primitive ints whose public methods dispatch through
 * linked call sites so that they can be intercepted.
 */
public class IntArray implements Cloneable, ShadowedObject {

    /**
     * Per-instance data produced by the initializing call site in $$robo$init. It is transient, so
     * Java serialization skips it, and the shallow copy made by clone shares the same reference.
     */
    public transient Object __robo_data__;

    /**
     * Growth step for small lists: with the half-size rule in ensureCapacity, a list holding fewer
     * than 6 values grows by 12 slots, and a larger list grows by half its size.
     */
    private static int MIN_CAPACITY_INCREMENT = 12;

    /**
     * Backing store whose length is the capacity. Only indexes below mSize are live; slots past it
     * can still hold old values left by remove or clear.
     */
    private int[] mValues;
    /**
     * Count of live values and the next free index; every body keeps 0 <= mSize <= mValues.length.
     */
    private int mSize;

    /**
     * Empty body: the public no-arg constructor has already built the array through this(10), so
     * this only gives the default-constructor call site a target.
     */
    private void $$robo$$android_util_IntArray$__constructor__() {
    }

    /**
     * Zero capacity reuses EmptyArray.INT instead of allocating a new array; the first insert then
     * grows it, requesting 0 + 12 = 12 slots. Other values are passed to ArrayUtils, and the
     * growth code reads mValues.length, so any extra room the helper gives is used.
     */
    private void $$robo$$android_util_IntArray$__constructor__(int initialCapacity) {
        if (initialCapacity == 0) {
            mValues = EmptyArray.INT;
        } else {
            mValues = ArrayUtils.newUnpaddedIntArray(initialCapacity);
        }
        mSize = 0;
    }

    /**
     * Appending is an insert at index mSize, so the shift count in the two-argument add is 0 and
     * no copy happens.
     */
    private final void $$robo$$android_util_IntArray$add(int n) {
        add(mSize, n);
    }

    /**
     * Inserts at any index from 0 to mSize inclusive. For example, [5,7,9] with add(1, 6) shifts
     * the 2 values [7,9] to indexes 2..3 and writes 6 at index 1, giving [5,6,7,9].
     */
    private final void $$robo$$android_util_IntArray$add(int index, int value) {
        if (index < 0 || index > mSize) {
            throw new IndexOutOfBoundsException();
        }
        // Room must exist before the shift, because the shift writes one slot past the old end, at
        // index mSize.
        ensureCapacity(1);

        int count = mSize - index;
        // Source and destination are the same array with ranges one slot apart, so this copy has
        // to handle overlapping ranges, as System.arraycopy does.
        if (count != 0) insertArraycopy(mValues, index, mValues, index + 1, count);

        mValues[index] = value;
        mSize++;
    }

    /**
     * The search only covers the first mSize entries, so stale slots past the end never take part.
     * Like any binary search, the result is meaningful only when those entries are in ascending
     * order.
     */
    private final int $$robo$$android_util_IntArray$binarySearch(int value) {
        return ContainerHelpers.binarySearch(mValues, mSize, value);
    }

    private final void $$robo$$android_util_IntArray$addAll(IntArray values) {
        // The count is read before any growth, so it fixes how many values are copied even when
        // values is this same list. In that case values.mValues then refers to the grown array,
        // which still holds the same first count entries.
        final int count = values.mSize;
        ensureCapacity(count);

        // Appends at the current end; the source is read from index 0 for exactly count entries,
        // so stale slots in the source are never copied.
        addAllArraycopy(values.mValues, 0, mValues, mSize, count);
        mSize += count;
    }

    /**
     * Makes sure count more values fit, replacing mValues with a larger array when they do not.
     * Callers call it before they write, and add and addAll both reach it through its call site.
     */
    private final void $$robo$$android_util_IntArray$ensureCapacity(int count) {
        final int currentSize = mSize;
        final int minCapacity = currentSize + count;
        // The test is >=, so growth already happens when the result would exactly fill the array.
        // For example, mSize 9, length 10 and count 1 give minCapacity 10, which triggers a grow.
        if (minCapacity >= mValues.length) {
            // Sizes under MIN_CAPACITY_INCREMENT / 2 (6) grow by 12, and larger sizes by half. For
            // example, size 2 gives 2 + 12 = 14, and size 9 gives 9 + (9 >> 1) = 13.
            final int targetCap = currentSize + (currentSize < (MIN_CAPACITY_INCREMENT / 2)
                    ? MIN_CAPACITY_INCREMENT : currentSize >> 1);
            // A large bulk add can need more than the step gives. For example, size 2 with count
            // 40 has target 14 but minCapacity 42, so 42 is requested.
            final int newCapacity = targetCap > minCapacity ? targetCap : minCapacity;
            int[] newValues = ArrayUtils.newUnpaddedIntArray(newCapacity);
            // Only the currentSize live values move to the new array; stale slots past the end are
            // dropped.
            growArraycopy(mValues, 0, newValues, 0, currentSize);
            mValues = newValues;
        }
    }

    /**
     * Only the count is reset. The array and its capacity stay, and old values remain in the slots
     * until they are overwritten.
     */
    private final void $$robo$$android_util_IntArray$clear() {
        mSize = 0;
    }

    /**
     * Object.clone copies every field one for one, including the count and the data reference. The
     * value array is then cloned, so later changes to either list do not show in the other.
     */
    private final IntArray $$robo$$android_util_IntArray$clone() throws CloneNotSupportedException {
        IntArray clone = null;
        clone = (IntArray) super.clone();
        clone.mValues = mValues.clone();
        return clone;
    }

    /**
     * Only the upper bound is tested here. A negative index reaches the array access itself, which
     * throws the same exception type with the JVM's own message.
     */
    private final int $$robo$$android_util_IntArray$get(int index) {
        if (index >= mSize) {
            throw new ArrayIndexOutOfBoundsException("length=" + mSize + "; index=" + index);
        }
        return mValues[index];
    }

    /**
     * Linear scan from index 0 that returns the first matching index, or -1 when there is no match
     * or the list is empty.
     */
    private final int $$robo$$android_util_IntArray$indexOf(int value) {
        final int n = mSize;
        for (int i = 0; i < n; i++) {
            if (mValues[i] == value) return i;
        }
        return -1;
    }

    /**
     * Shifts the values after index one slot to the left. For example, [5,6,7,9] with remove(1)
     * copies 2 values from index 2 to index 1 and leaves [5,7,9] plus a stale 9 in slot 3.
     * Removing the last value copies 0 values.
     */
    private final void $$robo$$android_util_IntArray$remove(int index) {
        if (index >= mSize) {
            throw new ArrayIndexOutOfBoundsException("length=" + mSize + "; index=" + index);
        }
        removeArraycopy(mValues, index + 1, mValues, index, mSize - index - 1);
        mSize--;
    }

    private final int $$robo$$android_util_IntArray$size() {
        return mSize;
    }

    /**
     * Returns a new array whose length is exactly mSize, so callers never see the spare capacity
     * or the stale slots.
     */
    private final int[] $$robo$$android_util_IntArray$toArray() {
        return Arrays.copyOf(mValues, mSize);
    }

    private void __constructor__() {
        $$robo$$android_util_IntArray$__constructor__();
    }

    /**
     * this(10) already runs $$robo$init and the capacity constructor. The second $$robo$init call
     * then finds __robo_data__ set and does nothing, and the default-constructor site runs last
     * with its empty body.
     */
    public IntArray() {
        this(10);
        $$robo$init();
        defaultConstructorSite(this);
    }

    private void __constructor__(int initialCapacity) {
        $$robo$$android_util_IntArray$__constructor__(initialCapacity);
    }

    /**
     * Per-instance data is set up before the body runs, so the capacity call site already sees it.
     */
    public IntArray(int initialCapacity) {
        $$robo$init();
        capacityConstructorSite(this, initialCapacity);
    }

    /**
     * Each public method here only forwards the receiver and its arguments, unchanged, to its
     * static site helper. The helper's call-site target is linked with a handle to the matching
     * private body.
     */
    public void add(int value) {
        addSite(this, value);
    }

    public void add(int index, int value) {
        addAtSite(this, index, value);
    }

    public int binarySearch(int value) {
        return binarySearchSite(this, value);
    }

    public void addAll(IntArray values) {
        addAllSite(this, values);
    }

    /**
     * Capacity growth also runs through a call site, so growth caused by add and addAll passes
     * through the same dispatch as the public calls.
     */
    private void ensureCapacity(int count) {
        ensureCapacitySite(this, count);
    }

    public void clear() {
        clearSite(this);
    }

    @Override
    public IntArray clone() throws CloneNotSupportedException {
        // The CloneNotSupportedException declared here can pass through unchanged, because
        // Linkage.pass rethrows whatever the target throws without wrapping it.
        return cloneSite(this);
    }

    public int get(int index) {
        return getSite(this, index);
    }

    public int indexOf(int value) {
        return indexOfSite(this, value);
    }

    public void remove(int index) {
        removeSite(this, index);
    }

    public int size() {
        return sizeSite(this);
    }

    public int[] toArray() {
        return toArraySite(this);
    }

    /**
     * Fills __robo_data__ only once; the null check stops the chained no-arg constructor from
     * replacing the data.
     */
    protected void $$robo$init() {
        if(__robo_data__ == null) {
          __robo_data__ = initializingSite(this);
        }
    }

    public Object $$robo$getData() {
      return __robo_data__;
    }

    /**
     * Shift copy used by insert, linked in cell 0. The other copy helpers use the same pattern in
     * their own cells, so each copy point has a separate call site.
     */
    private static void insertArraycopy(int[] src, int srcPos, int[] dest, int destPos, int length) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(0);
      // An empty cell means this site has not been linked yet. Two threads can both get past this
      // check, and Linkage.keep makes sure both end up with whichever result was stored first.
      if (linkage == null) {
          try {
            // The arguments are placed in bootstrap order: the lookup, the name, the call's
            // MethodType, and then the class name that bootstrapIntrinsic expects as its fourth
            // parameter.
            linkage = Linkage.keep(0,
              Linkage.site(intrinsicBootstrapHandle(), MethodHandles.lookup(), "arraycopy", arraycopyType(), "java.lang.System"), null);
          } catch (LinkageError error) {
            // A linking failure is stored in the cell rather than retried, so every later copy
            // throws the same error from Linkage.get.
            linkage = Linkage.keep(0, null, error);
          }
      }
      resolved = linkage;
      // invokeExact needs the five argument types to match arraycopyType exactly; Linkage.site has
      // already checked that the target has that type.
      try {
          ((CallSite) resolved.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
      } catch (Throwable t) {
          // Rethrows the target's own exception unchanged, including unchecked exceptions from bad
          // indexes.
          throw Linkage.pass(t);
      }
    }

    /**
     * Cell 5 holds the default-constructor site, whose call type is (IntArray)void. The bootstrap
     * also receives the handle to the private no-arg body and a trailing 0.
     */
    private static void defaultConstructorSite(IntArray self) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(5);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(5,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", IntArray.voidWithIntArrayType(), IntArray.noArgConstructorHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(5, null, error);
          }
      }
      resolved = linkage;
      try {
          ((CallSite) resolved.get()).getTarget().invokeExact(self);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    /**
     * Cell 1 caches the handle to InvokeDynamicSupport.bootstrapIntrinsic, which the four
     * arraycopy helpers share. A failed lookup is turned into a LinkageError by Linkage.failure
     * and stored.
     */
    private static MethodHandle intrinsicBootstrapHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(1);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(1,
              MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapIntrinsic", intrinsicBootstrapType()), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(1, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(1, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    /**
     * The parameter list must match bootstrapIntrinsic exactly, or findStatic fails: a lookup, a
     * name, the call type, and a class name.
     */
    private static MethodType intrinsicBootstrapType() {
      final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Describes (int[], int, int[], int, int)void, the type that each arraycopy site's target must
     * have.
     */
    private static MethodType arraycopyType() {
      final Class<?>[] parameters = {int[].class, int.class, int[].class, int.class, int.class};
      return MethodType.methodType(void.class, parameters);
    }

    /**
     * Bulk-append copy for addAll, linked in its own cell 2.
     */
    private static void addAllArraycopy(int[] src, int srcPos, int[] dest, int destPos, int length) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(2,
              Linkage.site(intrinsicBootstrapHandle(), MethodHandles.lookup(), "arraycopy", arraycopyType(), "java.lang.System"), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(2, null, error);
          }
      }
      resolved = linkage;
      try {
          ((CallSite) resolved.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    /**
     * Growth copy for ensureCapacity, linked in cell 3.
     */
    private static void growArraycopy(int[] src, int srcPos, int[] dest, int destPos, int length) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(3);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(3,
              Linkage.site(intrinsicBootstrapHandle(), MethodHandles.lookup(), "arraycopy", arraycopyType(), "java.lang.System"), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(3, null, error);
          }
      }
      resolved = linkage;
      try {
          ((CallSite) resolved.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    /**
     * Left-shift copy for remove, linked in cell 4.
     */
    private static void removeArraycopy(int[] src, int srcPos, int[] dest, int destPos, int length) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(4);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(4,
              Linkage.site(intrinsicBootstrapHandle(), MethodHandles.lookup(), "arraycopy", arraycopyType(), "java.lang.System"), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(4, null, error);
          }
      }
      resolved = linkage;
      try {
          ((CallSite) resolved.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    /**
     * Cell 6 caches the handle to InvokeDynamicSupport.bootstrap, which every method and
     * constructor site uses apart from the arraycopy and initializing sites.
     */
    private static MethodHandle bootstrapHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(6);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(6,
              MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(6, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(6, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    /**
     * The five parameters match the arguments that Linkage.site passes after the bootstrap: the
     * lookup, the name, the call type, the body handle, and an int.
     */
    private static MethodType bootstrapType() {
      final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
      return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType voidWithIntArrayType() {
      final Class<?>[] parameters = {IntArray.class};
      return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with IntArray as the caller puts the receiver first in the handle's type. The
     * body's ()void becomes (IntArray)void, which matches the call type of its site.
     */
    private static MethodHandle noArgConstructorHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(7);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(7,
              MethodHandles.lookup().findSpecial(IntArray.class, "$$robo$$android_util_IntArray$__constructor__", IntArray.noArgVoidType(), IntArray.class), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(7, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(7, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    private static MethodType noArgVoidType() {
      final Class<?>[] parameters = {};
      return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 8 holds the capacity-constructor site, whose call type is (IntArray, int)void.
     */
    private static void capacityConstructorSite(IntArray self, int initialCapacity) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(8);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(8,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", IntArray.intArrayIntVoidType(), IntArray.intConstructorHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(8, null, error);
          }
      }
      resolved = linkage;
      try {
          ((CallSite) resolved.get()).getTarget().invokeExact(self, initialCapacity);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    private static MethodType intArrayIntVoidType() {
      final Class<?>[] parameters = {IntArray.class, int.class};
      return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 9 holds the handle to the one-int constructor body. Its (int)void type becomes
     * (IntArray, int)void once the receiver is added.
     */
    private static MethodHandle intConstructorHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(9);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(9,
              MethodHandles.lookup().findSpecial(IntArray.class, "$$robo$$android_util_IntArray$__constructor__", IntArray.intVoidType(), IntArray.class), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(9, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(9, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    private static MethodType intVoidType() {
      final Class<?>[] parameters = {int.class};
      return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 10 holds the append site; the same call type (IntArray, int)void also serves
     * ensureCapacity and remove.
     */
    private static void addSite(IntArray self, int value) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(10);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(10,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "add", IntArray.intArrayIntVoidType(), IntArray.addHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(10, null, error);
          }
      }
      resolved = linkage;
      try {
          ((CallSite) resolved.get()).getTarget().invokeExact(self, value);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    /**
     * The two add bodies share one name, so the MethodType picks the overload: (int)void here, and
     * (int, int)void in addAtHandle.
     */
    private static MethodHandle addHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(11);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(11,
              MethodHandles.lookup().findSpecial(IntArray.class, "$$robo$$android_util_IntArray$add", IntArray.intVoidType(), IntArray.class), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(11, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(11, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    /**
     * Cell 12 holds the insert-at-index site, whose three-argument call type carries the receiver,
     * the index and the value.
     */
    private static void addAtSite(IntArray self, int index, int value) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(12);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(12,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "add", IntArray.intArrayIntIntVoidType(), IntArray.addAtHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(12, null, error);
          }
      }
      resolved = linkage;
      try {
          ((CallSite) resolved.get()).getTarget().invokeExact(self, index, value);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    /**
     * Describes (IntArray, int, int)void, the call type of the insert site.
     */
    private static MethodType intArrayIntIntVoidType() {
      final Class<?>[] parameters = {IntArray.class, int.class, int.class};
      return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle addAtHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(13);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(13,
              MethodHandles.lookup().findSpecial(IntArray.class, "$$robo$$android_util_IntArray$add", IntArray.intIntVoidType(), IntArray.class), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(13, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(13, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    private static MethodType intIntVoidType() {
      final Class<?>[] parameters = {int.class, int.class};
      return MethodType.methodType(void.class, parameters);
    }

    /**
     * The (int) cast is needed so that the invokeExact call's return type matches the target's int
     * return exactly.
     */
    private static int binarySearchSite(IntArray self, int value) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(14);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(14,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "binarySearch", IntArray.intArrayIntIntType(), IntArray.binarySearchHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(14, null, error);
          }
      }
      resolved = linkage;
      try {
          return (int) ((CallSite) resolved.get()).getTarget().invokeExact(self, value);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    /**
     * Describes (IntArray, int)int; the binarySearch, get and indexOf sites all share it.
     */
    private static MethodType intArrayIntIntType() {
      final Class<?>[] parameters = {IntArray.class, int.class};
      return MethodType.methodType(int.class, parameters);
    }

    private static MethodHandle binarySearchHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(15);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(15,
              MethodHandles.lookup().findSpecial(IntArray.class, "$$robo$$android_util_IntArray$binarySearch", IntArray.intIntType(), IntArray.class), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(15, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(15, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    /**
     * Describes (int)int as the private body's own type; findSpecial then adds the receiver in
     * front.
     */
    private static MethodType intIntType() {
      final Class<?>[] parameters = {int.class};
      return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cell 16 holds the bulk-append site, whose call type takes two lists: the receiver and the
     * source.
     */
    private static void addAllSite(IntArray self, IntArray values) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(16);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(16,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "addAll", IntArray.intArrayIntArrayVoidType(), IntArray.addAllHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(16, null, error);
          }
      }
      resolved = linkage;
      try {
          ((CallSite) resolved.get()).getTarget().invokeExact(self, values);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    private static MethodType intArrayIntArrayVoidType() {
      final Class<?>[] parameters = {IntArray.class, IntArray.class};
      return MethodType.methodType(void.class, parameters);
    }

    /**
     * voidWithIntArrayType is reused here as the body's own type, where its IntArray parameter is
     * the source list. The handle then becomes (IntArray, IntArray)void.
     */
    private static MethodHandle addAllHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(17);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(17,
              MethodHandles.lookup().findSpecial(IntArray.class, "$$robo$$android_util_IntArray$addAll", IntArray.voidWithIntArrayType(), IntArray.class), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(17, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(17, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    /**
     * Cell 18 holds the capacity site. Because every growth goes through here, an intercepting
     * target can change how add and addAll get their room.
     */
    private static void ensureCapacitySite(IntArray self, int count) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(18);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(18,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "ensureCapacity", IntArray.intArrayIntVoidType(), IntArray.ensureCapacityHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(18, null, error);
          }
      }
      resolved = linkage;
      try {
          ((CallSite) resolved.get()).getTarget().invokeExact(self, count);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    private static MethodHandle ensureCapacityHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(19);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(19,
              MethodHandles.lookup().findSpecial(IntArray.class, "$$robo$$android_util_IntArray$ensureCapacity", IntArray.intVoidType(), IntArray.class), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(19, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(19, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    /**
     * Cell 20 holds the clear site, whose call type takes only the receiver.
     */
    private static void clearSite(IntArray self) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(20);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(20,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "clear", IntArray.voidWithIntArrayType(), IntArray.clearHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(20, null, error);
          }
      }
      resolved = linkage;
      try {
          ((CallSite) resolved.get()).getTarget().invokeExact(self);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    private static MethodHandle clearHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(21);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(21,
              MethodHandles.lookup().findSpecial(IntArray.class, "$$robo$$android_util_IntArray$clear", IntArray.noArgVoidType(), IntArray.class), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(21, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(21, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    /**
     * The (IntArray) cast makes the invokeExact return type match the site's (IntArray)IntArray
     * type.
     */
    private static IntArray cloneSite(IntArray self) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(22);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(22,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "clone", IntArray.intArrayToSelfType(), IntArray.cloneHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(22, null, error);
          }
      }
      resolved = linkage;
      try {
          return (IntArray) ((CallSite) resolved.get()).getTarget().invokeExact(self);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    /**
     * Describes (IntArray)IntArray, the call type of the clone site.
     */
    private static MethodType intArrayToSelfType() {
      final Class<?>[] parameters = {IntArray.class};
      return MethodType.methodType(IntArray.class, parameters);
    }

    private static MethodHandle cloneHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(23);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(23,
              MethodHandles.lookup().findSpecial(IntArray.class, "$$robo$$android_util_IntArray$clone", IntArray.noArgSelfType(), IntArray.class), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(23, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(23, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    /**
     * Describes ()IntArray, the clone body's own type before the receiver is added.
     */
    private static MethodType noArgSelfType() {
      final Class<?>[] parameters = {};
      return MethodType.methodType(IntArray.class, parameters);
    }

    /**
     * Cell 24 holds the get site; a bound failure inside the body reaches the caller unchanged
     * through Linkage.pass.
     */
    private static int getSite(IntArray self, int index) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(24);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(24,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", IntArray.intArrayIntIntType(), IntArray.getHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(24, null, error);
          }
      }
      resolved = linkage;
      try {
          return (int) ((CallSite) resolved.get()).getTarget().invokeExact(self, index);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    private static MethodHandle getHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(25);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(25,
              MethodHandles.lookup().findSpecial(IntArray.class, "$$robo$$android_util_IntArray$get", IntArray.intIntType(), IntArray.class), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(25, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(25, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    /**
     * Cell 26 holds the indexOf site, whose call type is the same as that of get and binarySearch.
     */
    private static int indexOfSite(IntArray self, int value) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(26);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(26,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "indexOf", IntArray.intArrayIntIntType(), IntArray.indexOfHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(26, null, error);
          }
      }
      resolved = linkage;
      try {
          return (int) ((CallSite) resolved.get()).getTarget().invokeExact(self, value);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    private static MethodHandle indexOfHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(27);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(27,
              MethodHandles.lookup().findSpecial(IntArray.class, "$$robo$$android_util_IntArray$indexOf", IntArray.intIntType(), IntArray.class), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(27, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(27, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    /**
     * Cell 28 holds the remove site; cell 29 holds the handle to its body.
     */
    private static void removeSite(IntArray self, int index) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(28);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(28,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "remove", IntArray.intArrayIntVoidType(), IntArray.removeHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(28, null, error);
          }
      }
      resolved = linkage;
      try {
          ((CallSite) resolved.get()).getTarget().invokeExact(self, index);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    private static MethodHandle removeHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(29);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(29,
              MethodHandles.lookup().findSpecial(IntArray.class, "$$robo$$android_util_IntArray$remove", IntArray.intVoidType(), IntArray.class), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(29, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(29, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    /**
     * Cell 30 holds the size site, whose call type takes only the receiver and returns int.
     */
    private static int sizeSite(IntArray self) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(30);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(30,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "size", IntArray.intArrayToIntType(), IntArray.sizeHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(30, null, error);
          }
      }
      resolved = linkage;
      try {
          return (int) ((CallSite) resolved.get()).getTarget().invokeExact(self);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    /**
     * Describes (IntArray)int for the size site.
     */
    private static MethodType intArrayToIntType() {
      final Class<?>[] parameters = {IntArray.class};
      return MethodType.methodType(int.class, parameters);
    }

    private static MethodHandle sizeHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(31);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(31,
              MethodHandles.lookup().findSpecial(IntArray.class, "$$robo$$android_util_IntArray$size", IntArray.noArgIntType(), IntArray.class), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(31, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(31, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    private static MethodType noArgIntType() {
      final Class<?>[] parameters = {};
      return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cell 32 holds the toArray site. The (int[]) cast matches the target's return type, which is
     * needed for invokeExact.
     */
    private static int[] toArraySite(IntArray self) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(32);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(32,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toArray", IntArray.intArrayToIntArrayType(), IntArray.toArrayHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(32, null, error);
          }
      }
      resolved = linkage;
      try {
          return (int[]) ((CallSite) resolved.get()).getTarget().invokeExact(self);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    private static MethodType intArrayToIntArrayType() {
      final Class<?>[] parameters = {IntArray.class};
      return MethodType.methodType(int[].class, parameters);
    }

    private static MethodHandle toArrayHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(33);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(33,
              MethodHandles.lookup().findSpecial(IntArray.class, "$$robo$$android_util_IntArray$toArray", IntArray.noArgIntArrayType(), IntArray.class), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(33, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(33, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    private static MethodType noArgIntArrayType() {
      final Class<?>[] parameters = {};
      return MethodType.methodType(int[].class, parameters);
    }

    /**
     * Unlike the method sites, this one uses bootstrapInit with no body handle, so the bootstrap
     * alone supplies the target that produces the per-instance data.
     */
    private static Object initializingSite(IntArray self) {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(34);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(34,
              Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", IntArray.intArrayToObjectType()), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(34, null, error);
          }
      }
      resolved = linkage;
      try {
          return (Object) ((CallSite) resolved.get()).getTarget().invokeExact(self);
      } catch (Throwable t) {
          throw Linkage.pass(t);
      }
    }

    /**
     * Cell 35, the last of the 36, caches the handle to InvokeDynamicSupport.bootstrapInit.
     */
    private static MethodHandle bootstrapInitHandle() {
      final Linkage resolved;
      Linkage linkage = Linkage.cells.get(35);
      if (linkage == null) {
          try {
            linkage = Linkage.keep(35,
              MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
          } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(35, null, Linkage.failure(e));
          } catch (LinkageError error) {
            linkage = Linkage.keep(35, null, error);
          }
      }
      resolved = linkage;
      return (MethodHandle) resolved.get();
    }

    /**
     * Has three parameters, matching the lookup, name and type that initializingSite passes.
     */
    private static MethodType bootstrapInitType() {
      final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Describes (IntArray)Object: the receiver goes in, and the value for __robo_data__ comes out.
     */
    private static MethodType intArrayToObjectType() {
      final Class<?>[] parameters = {IntArray.class};
      return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and handles, one cell per use, kept once resolved or failed. */
    private static final class Linkage {
        /**
         * Holds one slot for each cached site or handle, indexes 0 to 35. The array is static, so
         * all instances share each link.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(36);
        /**
         * A resolved CallSite or MethodHandle; it is null when error is set.
         */
        final Object value;
        /**
         * A linking failure kept for the slot; when it is set, get throws it instead of returning
         * value.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty cell wins. Reading the cell back makes a thread
            // that lost the race use the winner's result and drop its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the same stored error object on each call, so a slot that failed to link fails
         * the same way every time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are the bootstrap's own parameters in order. Index 2 is the MethodType that
         * the call site's target must have.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (value instanceof CallSite) {
                    CallSite callSite = (CallSite) value;
                    // invokeExact in the callers needs an exact type match, so a target of any
                    // other type is rejected here, before it is cached.
                    if (callSite.getTarget().type().equals(arguments[2])) {
                        return value;
                    }
                    throw new WrongMethodTypeException();
                }
                // A bootstrap result that is not a CallSite is reported as a ClassCastException,
                // which is then wrapped below.
                throw new ClassCastException();
            } catch (Error ex) {
                // Errors such as a WrongMethodTypeException wrapped from above, or a bootstrap's
                // own LinkageError, pass through unchanged so they can be cached as they are.
                throw ex;
            } catch (Throwable ex) {
                // Any other exception is wrapped in a BootstrapMethodError, which is a
                // LinkageError and so fits a cell.
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Turns a failed reflective lookup into a LinkageError for a cell. A LinkageError cause is
         * returned directly; otherwise the exception type picks the error, defaulting to
         * IncompatibleClassChangeError. For example, a NoSuchMethodException becomes a
         * NoSuchMethodError with the same message.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The new error was built without a cause, so initCause can set one here: the
            // underlying cause when there is one, or else the reflective exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * The unchecked cast to T is erased, so t is thrown as it is, checked or not, and the
         * method never returns. Callers write throw Linkage.pass(t) so the compiler treats the
         * statement as ending the method.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
