/*
 * Stores a map from int keys to boolean values in two parallel arrays, keeping the keys sorted so
 * lookups use binary search and insertions shift the later entries. The public constructors and
 * map methods do not touch the arrays themselves. Each calls a static invoke helper that links a
 * call site once through Robolectric's InvokeDynamicSupport bootstrap, giving it a direct handle
 * to the matching private $$robo$$ method, and then invokes that site's target exactly. The nested
 * Linkage class caches each linked site, handle or linkage failure in its own slot of a shared
 * 42-entry atomic array, so the first caller links and later callers reuse the result or rethrow
 * the same error. The element shifts in delete and removeAt also go through call sites bound to
 * System.arraycopy, and every constructor fills __robo_data__ through $$robo$init before its body
 * is dispatched.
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
 * Keys occupy mKeys[0..mSize) in strictly ascending order with no duplicates, and mValues[i] holds
 * the value for mKeys[i]. Slots at index mSize and above are spare capacity, and searches and
 * loops ignore their contents.
 */
public class SparseBooleanArray implements Cloneable, ShadowedObject {

    /**
     * Per-instance data returned by $$robo$getData and set once by $$robo$init while it is still
     * null. It is transient, so Java serialization leaves it out.
     */
    public transient Object __robo_data__;
    /**
     * Sorted key storage; its length is the capacity, which can exceed mSize.
     */
    private int[] mKeys;
    private boolean[] mValues;
    /**
     * Count of live entries; every search and loop is bounded by this count rather than by the
     * array lengths.
     */
    private int mSize;

    private void $$robo$$android_util_SparseBooleanArray$__constructor__() {
    }

    private  void $$robo$$android_util_SparseBooleanArray$__constructor__(int initialCapacity) {
        // A capacity of 0 shares the empty array constants instead of allocating, so the first put
        // or append has to grow the arrays.
        if (initialCapacity == 0) {
            mKeys = EmptyArray.INT;
            mValues = EmptyArray.BOOLEAN;
        } else {
            mKeys = ArrayUtils.newUnpaddedIntArray(initialCapacity);
            // mValues is sized from mKeys.length rather than from initialCapacity, so both arrays
            // keep the same capacity whatever length the helper returns.
            mValues = new boolean[mKeys.length];
        }
        mSize = 0;
    }

    /**
     * Makes a shallow copy and then gives it its own key and value arrays, so later puts or
     * deletes on either instance do not show through in the other. mSize comes across with the
     * shallow copy, and the __robo_data__ reference is shared rather than copied.
     */
    private final  SparseBooleanArray $$robo$$android_util_SparseBooleanArray$clone() {
        SparseBooleanArray clone = null;
        try {
            clone = (SparseBooleanArray) super.clone();
            clone.mKeys = mKeys.clone();
            clone.mValues = mValues.clone();
        } catch (CloneNotSupportedException cnse) {
            /* ignore */
        }
        return clone;
    }

    /**
     * Falls back to false for a missing key, so a stored false and an absent key look the same;
     * indexOfKey tells them apart.
     */
    private final  boolean $$robo$$android_util_SparseBooleanArray$get(int key) {
        return get(key, false);
    }

    /**
     * Example: keys [2, 5, 9] with values [true, false, true]. get(5, true) finds index 1 and
     * returns false, while get(7, true) gets a negative search result and returns the default
     * true.
     */
    private final  boolean $$robo$$android_util_SparseBooleanArray$get(int key, boolean valueIfKeyNotFound) {
        // Only the first mSize keys are searched, so stale slots beyond the count never match.
        int i = ContainerHelpers.binarySearch(mKeys, mSize, key);
        if (i < 0) {
            return valueIfKeyNotFound;
        } else {
            return mValues[i];
        }
    }

    /**
     * Removes the key by sliding every later entry down one slot, and a missing key leaves the map
     * unchanged. Example: with keys [2, 5, 9], delete(5) finds i = 1 and copies mSize - (i + 1) =
     * 1 entry from index 2 to index 1. That leaves [2, 9] live, with a stale 9 in slot 2 beyond
     * the new mSize of 2.
     */
    private final void $$robo$$android_util_SparseBooleanArray$delete(int key) {
        int i = ContainerHelpers.binarySearch(mKeys, mSize, key);
        if (i >= 0) {
            arraycopyInts(mKeys, i + 1, mKeys, i, mSize - (i + 1));
            arraycopyBooleans(mValues, i + 1, mValues, i, mSize - (i + 1));
            mSize--;
        }
    }

    /**
     * Does the same shift as delete but by position and with no search, so index must lie in [0,
     * mSize). For index = mSize - 1 the copy length is 0 and only mSize drops. These copies use
     * their own call-site slots, separate from delete's.
     */
    private final void $$robo$$android_util_SparseBooleanArray$removeAt(int index) {
        arraycopyIntsForRemoveAt(mKeys, index + 1, mKeys, index, mSize - (index + 1));
        arraycopyBooleansForRemoveAt(mValues, index + 1, mValues, index, mSize - (index + 1));
        mSize--;
    }

    /**
     * Overwrites the value when the key exists; otherwise it inserts a new entry in sorted
     * position. Example: with keys [2, 5, 9], put(7, true) gets -3 from the search, ~(-3) = 2, and
     * both arrays get the new entry at index 2, giving [2, 5, 7, 9] and mSize 4.
     */
    private final void $$robo$$android_util_SparseBooleanArray$put(int key, boolean value) {
        int i = ContainerHelpers.binarySearch(mKeys, mSize, key);
        if (i >= 0) {
            mValues[i] = value;
        } else {
            // The complement turns the negative search result into the index where the key
            // belongs.
            i = ~i;
            // Both arrays are reassigned because the helper can hand back a different, larger
            // array when capacity runs out. The key and the value must go in at the same i for the
            // arrays to stay parallel.
            mKeys = GrowingArrayUtils.insert(mKeys, mSize, i, key);
            mValues = GrowingArrayUtils.insert(mValues, mSize, i, value);
            mSize++;
        }
    }

    private final int $$robo$$android_util_SparseBooleanArray$size() {
        return mSize;
    }

    /**
     * Index is a position in sorted order, so keyAt(0) is the smallest key; valid indexes run from
     * 0 to size() - 1.
     */
    private final int $$robo$$android_util_SparseBooleanArray$keyAt(int index) {
        return mKeys[index];
    }

    private final boolean $$robo$$android_util_SparseBooleanArray$valueAt(int index) {
        return mValues[index];
    }

    /**
     * Replaces a value by position without touching the keys, so the ordering is unaffected.
     */
    private final void $$robo$$android_util_SparseBooleanArray$setValueAt(int index, boolean value) {
        mValues[index] = value;
    }

    /**
     * Returns the index of key, or a negative number when the key is absent; put treats that
     * negative number as the complement of the insertion point.
     */
    private final int $$robo$$android_util_SparseBooleanArray$indexOfKey(int key) {
        return ContainerHelpers.binarySearch(mKeys, mSize, key);
    }

    /**
     * Scans linearly and returns the first match, since values are not sorted; it returns -1 when
     * no live entry holds the value. Example: for values [false, true, true], indexOfValue(true)
     * returns 1.
     */
    private final int $$robo$$android_util_SparseBooleanArray$indexOfValue(boolean value) {
        for (int i = 0; i < mSize; i++)
            if (mValues[i] == value)
                return i;

        return -1;
    }

    private final void $$robo$$android_util_SparseBooleanArray$clear() {
        // Only the count is reset. The arrays keep their capacity and old contents, which now sit
        // beyond mSize where searches and loops ignore them.
        mSize = 0;
    }

    /**
     * Fast path for a key larger than every current key: it writes at position mSize without a
     * search. Any key not above the last one, duplicates included, goes through put so order and
     * uniqueness hold. Example: with keys [2, 9], append(12) lands at index 2, while append(4) is
     * routed to put and inserted at index 1.
     */
    private final void $$robo$$android_util_SparseBooleanArray$append(int key, boolean value) {
        if (mSize != 0 && key <= mKeys[mSize - 1]) {
            put(key, value);
            return;
        }
        mKeys = GrowingArrayUtils.append(mKeys, mSize, key);
        mValues = GrowingArrayUtils.append(mValues, mSize, value);
        mSize++;
    }

    /**
     * Formats the entries in key order as {key=value, ...}. For example, keys [2, 9] with values
     * [true, false] give {2=true, 9=false}, and an empty map gives {}.
     */
    private final String $$robo$$android_util_SparseBooleanArray$toString() {
        if (size() <= 0) {
            return "{}";
        }

        // The builder is presized from the entry count and grows if that guess falls short.
        StringBuilder buffer = new StringBuilder(mSize * 28);
        buffer.append('{');
        for (int i=0; i<mSize; i++) {
            // A separator goes before every entry except the first.
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            boolean value = valueAt(i);
            buffer.append(value);
        }
        buffer.append('}');
        return buffer.toString();
    }

  private void __constructor__() {
    $$robo$$android_util_SparseBooleanArray$__constructor__();
  }

  /**
   * Delegates to the int constructor with capacity 10, which already sets __robo_data__ and fills
   * the arrays. The $$robo$init call that follows finds the data set and does nothing. The no-arg
   * body it then dispatches is empty, so the arrays from this(10) remain.
   */
  public SparseBooleanArray() {
    this(10);
    $$robo$init();
    invokeNoArgConstructor(this);
  }

  private void __constructor__(int initialCapacity) {
    $$robo$$android_util_SparseBooleanArray$__constructor__(initialCapacity);
  }

  public SparseBooleanArray(int initialCapacity) {
    // $$robo$init runs first so that __robo_data__ exists before the constructor body is
    // dispatched through its call site.
    $$robo$init();
    invokeIntConstructor(this, initialCapacity);
  }

  @Override public SparseBooleanArray clone() {
    // Dispatches to the private clone body through the call site cached in slot 10. Each public
    // method below follows the same pattern with its own pair of slots.
    return invokeClone(this);
  }

  public boolean get(int key) {
    return invokeGet(this, key);
  }

  public boolean get(int key, boolean valueIfKeyNotFound) {
    return invokeGetWithDefault(this, key, valueIfKeyNotFound);
  }

  public void delete(int key) {
    invokeDelete(this, key);
  }

  public void removeAt(int index) {
    invokeRemoveAt(this, index);
  }

  public void put(int key, boolean value) {
    invokePut(this, key, value);
  }

  public int size() {
    return invokeSize(this);
  }

  public int keyAt(int index) {
    return invokeKeyAt(this, index);
  }

  public boolean valueAt(int index) {
    return invokeValueAt(this, index);
  }

  public void setValueAt(int index, boolean value) {
    invokeSetValueAt(this, index, value);
  }

  public int indexOfKey(int key) {
    return invokeIndexOfKey(this, key);
  }

  public int indexOfValue(boolean value) {
    return invokeIndexOfValue(this, value);
  }

  public void clear() {
    invokeClear(this);
  }

  public void append(int key, boolean value) {
    invokeAppend(this, key, value);
  }

  @Override public String toString() {
    return invokeToString(this);
  }

    protected void $$robo$init() {
        // Creates the per-instance data at most once; a non-null value from an earlier constructor
        // call is kept.
        if (__robo_data__ == null) { __robo_data__ = initRoboData(this); }
    }

    /**
     * Exposes the data set by $$robo$init, which is null until that has run.
     */
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

  // System.arraycopy routed through Robolectric's intrinsic bootstrap.
  private static void arraycopyInts(int[] src, int srcPos, int[] dst, int dstPos, int length) {
    // Slot 0 caches the call site. When the slot is empty, this thread links a site through the
    // intrinsic bootstrap with the int-array arraycopy signature; a LinkageError is stored instead
    // of a site, so every later call rethrows it.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(intrinsicBootstrapHandle(), MethodHandles.lookup(), "arraycopy", intArraycopyType(), "java.lang.System"),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the site's type to equal (int[], int, int[], int, int)void exactly, which
    // Linkage.site has checked. Any throwable, checked or not, is rethrown unchanged through pass.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dst, dstPos, length);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Looks up the static bootstrapIntrinsic method once and caches it in slot 1. A failed lookup is
   * turned into a LinkageError by failure and cached, so get rethrows it on each later use.
   */
  private static MethodHandle intrinsicBootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapIntrinsic", intrinsicBootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intrinsicBootstrapType() {
    // Parameters of bootstrapIntrinsic are a lookup, a name, a site type and a class-name string,
    // and it returns a CallSite.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType intArraycopyType() {
    // Site type for the int-array copy. It is also arguments[2], the type that site checks the
    // linked target against.
    Class<?>[] parameters = {int[].class, int.class, int[].class, int.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void arraycopyBooleans(boolean[] src, int srcPos, boolean[] dst, int dstPos, int length) {
    // Follows the arraycopyInts pattern, with slot 2 and the boolean-array signature, and is used
    // by delete to shift mValues.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.site(intrinsicBootstrapHandle(), MethodHandles.lookup(), "arraycopy", booleanArraycopyType(), "java.lang.System"),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dst, dstPos, length);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType booleanArraycopyType() {
    Class<?>[] parameters = {boolean[].class, int.class, boolean[].class, int.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void arraycopyIntsForRemoveAt(int[] src, int srcPos, int[] dst, int dstPos, int length) {
    // Uses its own slot 3, apart from delete's copy, so removeAt's int shift has a separately
    // linked call site despite the identical signature.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(intrinsicBootstrapHandle(), MethodHandles.lookup(), "arraycopy", intArraycopyType(), "java.lang.System"),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dst, dstPos, length);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static void arraycopyBooleansForRemoveAt(boolean[] src, int srcPos, boolean[] dst, int dstPos, int length) {
    // Boolean counterpart for removeAt, cached in slot 4.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            Linkage.site(intrinsicBootstrapHandle(), MethodHandles.lookup(), "arraycopy", booleanArraycopyType(), "java.lang.System"),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dst, dstPos, length);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static void invokeNoArgConstructor(SparseBooleanArray receiver) {
    // Links a __constructor__ site in slot 5 through the general bootstrap, with site type
    // (SparseBooleanArray)void and a special handle to the private no-arg body, then invokes it on
    // the receiver.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", receiverVoidType(), constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // General bootstrap used by every method-dispatch site, found once and cached in slot 6. site
    // passes it a lookup, a name, a site type, a MethodHandle and an int, matching
    // bootstrapMethodType.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapMethodType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapMethodType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType receiverVoidType() {
    // Site type for calls that take only the receiver and return nothing: the no-arg constructor
    // and clear.
    Class<?>[] parameters = {SparseBooleanArray.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    // findSpecial with SparseBooleanArray as the caller binds the private no-arg body
    // non-virtually. The handle's type gains a leading SparseBooleanArray receiver and so matches
    // receiverVoidType. The handle is cached in slot 7.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class,
                    "$$robo$$android_util_SparseBooleanArray$__constructor__", noArgVoidType(), SparseBooleanArray.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(7, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgVoidType() {
    // Type of the private body itself, without a receiver; findSpecial adds the receiver.
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  private static void invokeIntConstructor(SparseBooleanArray receiver, int initialCapacity) {
    // The slot 8 site has type (SparseBooleanArray, int)void, and the capacity passes straight
    // through to the private int body.
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", receiverIntVoidType(), intConstructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, initialCapacity);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType receiverIntVoidType() {
    // Shared by the int constructor, delete and removeAt sites, each of which takes the receiver
    // and one int and returns nothing.
    Class<?>[] parameters = {SparseBooleanArray.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle intConstructorHandle() {
    // Both private constructor bodies share one name, so the int parameter in intVoidType picks
    // the overload; the handle is cached in slot 9.
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class,
                    "$$robo$$android_util_SparseBooleanArray$__constructor__", intVoidType(), SparseBooleanArray.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(9, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intVoidType() {
    // Also selects the private delete and removeAt bodies.
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static SparseBooleanArray invokeClone(SparseBooleanArray receiver) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "clone", cloneSiteType(), cloneHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    try {
      // The cast to SparseBooleanArray matches the site's return type exactly, which invokeExact
      // requires.
      return (SparseBooleanArray) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType cloneSiteType() {
    Class<?>[] parameters = {SparseBooleanArray.class};
    return MethodType.methodType(SparseBooleanArray.class, parameters);
  }

  private static MethodHandle cloneHandle() {
    // Slot 11 handle to the private clone body; after findSpecial its type is
    // (SparseBooleanArray)SparseBooleanArray, matching cloneSiteType.
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class, "$$robo$$android_util_SparseBooleanArray$clone",
                    cloneType(), SparseBooleanArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(11, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType cloneType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(SparseBooleanArray.class, parameters);
  }

  private static boolean invokeGet(SparseBooleanArray receiver, int key) {
    // Slots 12 and 13 serve get(int), and the overload with a default uses 14 and 15. Both
    // overloads are linked under the name get but with different site types.
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", receiverIntToBooleanType(), getHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType receiverIntToBooleanType() {
    // Used by the get and valueAt sites: a receiver and an int in, a boolean out.
    Class<?>[] parameters = {SparseBooleanArray.class, int.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  private static MethodHandle getHandle() {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class, "$$robo$$android_util_SparseBooleanArray$get", intToBooleanType(),
                    SparseBooleanArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(13, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intToBooleanType() {
    // The body type (int)boolean picks the one-argument get overload and also matches valueAt.
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  private static boolean invokeGetWithDefault(SparseBooleanArray receiver, int key, boolean valueIfKeyNotFound) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", getWithDefaultSiteType(), getWithDefaultHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    try {
      // The default travels unchanged as the third argument to the private body.
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, key, valueIfKeyNotFound);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType getWithDefaultSiteType() {
    Class<?>[] parameters = {SparseBooleanArray.class, int.class, boolean.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  private static MethodHandle getWithDefaultHandle() {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class, "$$robo$$android_util_SparseBooleanArray$get", getWithDefaultType(),
                    SparseBooleanArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(15, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(15, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType getWithDefaultType() {
    // The type (int, boolean)boolean picks the two-argument get overload.
    Class<?>[] parameters = {int.class, boolean.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  private static void invokeDelete(SparseBooleanArray receiver, int key) {
    // delete links in slot 16 and its handle lives in slot 17.
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "delete", receiverIntVoidType(), deleteHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(16, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle deleteHandle() {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.keep(17,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class, "$$robo$$android_util_SparseBooleanArray$delete",
                    intVoidType(), SparseBooleanArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(17, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(17, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static void invokeRemoveAt(SparseBooleanArray receiver, int index) {
    // removeAt links in slot 18 and its handle lives in slot 19.
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.keep(18,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "removeAt", receiverIntVoidType(), removeAtHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(18, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, index);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle removeAtHandle() {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class, "$$robo$$android_util_SparseBooleanArray$removeAt",
                    intVoidType(), SparseBooleanArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(19, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(19, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static void invokePut(SparseBooleanArray receiver, int key, boolean value) {
    // put links in slot 20 and its handle lives in slot 21.
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "put", receiverIntBooleanVoidType(), putHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(20, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, key, value);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType receiverIntBooleanVoidType() {
    // Shared by the put, setValueAt and append sites.
    Class<?>[] parameters = {SparseBooleanArray.class, int.class, boolean.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle putHandle() {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.keep(21,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class, "$$robo$$android_util_SparseBooleanArray$put", intBooleanVoidType(),
                    SparseBooleanArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(21, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(21, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intBooleanVoidType() {
    // Selects the put, setValueAt and append bodies, which share this signature.
    Class<?>[] parameters = {int.class, boolean.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static int invokeSize(SparseBooleanArray receiver) {
    // size links in slot 22 and its handle lives in slot 23.
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.keep(22,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "size", sizeSiteType(), sizeHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(22, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType sizeSiteType() {
    Class<?>[] parameters = {SparseBooleanArray.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle sizeHandle() {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.keep(23,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class, "$$robo$$android_util_SparseBooleanArray$size",
                    sizeType(), SparseBooleanArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(23, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(23, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType sizeType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(int.class, parameters);
  }

  private static int invokeKeyAt(SparseBooleanArray receiver, int index) {
    // keyAt links in slot 24 and its handle lives in slot 25.
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage.keep(24,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "keyAt", receiverIntToIntType(), keyAtHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(24, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver, index);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType receiverIntToIntType() {
    // Used by the keyAt and indexOfKey sites.
    Class<?>[] parameters = {SparseBooleanArray.class, int.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle keyAtHandle() {
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage.keep(25,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class, "$$robo$$android_util_SparseBooleanArray$keyAt",
                    intToIntType(), SparseBooleanArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(25, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(25, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intToIntType() {
    // The type (int)int selects the keyAt and indexOfKey bodies.
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static boolean invokeValueAt(SparseBooleanArray receiver, int index) {
    // valueAt links in slot 26 and its handle lives in slot 27.
    Linkage linked = Linkage.cells.get(26);
    if (linked == null) {
      try {
        linked = Linkage.keep(26,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "valueAt", receiverIntToBooleanType(), valueAtHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(26, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, index);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle valueAtHandle() {
    Linkage linked = Linkage.cells.get(27);
    if (linked == null) {
      try {
        linked = Linkage.keep(27,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class, "$$robo$$android_util_SparseBooleanArray$valueAt",
                    intToBooleanType(), SparseBooleanArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(27, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(27, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static void invokeSetValueAt(SparseBooleanArray receiver, int index, boolean value) {
    // setValueAt links in slot 28 and its handle lives in slot 29.
    Linkage linked = Linkage.cells.get(28);
    if (linked == null) {
      try {
        linked = Linkage.keep(28,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setValueAt", receiverIntBooleanVoidType(), setValueAtHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(28, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, index, value);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle setValueAtHandle() {
    Linkage linked = Linkage.cells.get(29);
    if (linked == null) {
      try {
        linked = Linkage.keep(29,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class, "$$robo$$android_util_SparseBooleanArray$setValueAt",
                    intBooleanVoidType(), SparseBooleanArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(29, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(29, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static int invokeIndexOfKey(SparseBooleanArray receiver, int key) {
    // indexOfKey links in slot 30 and its handle lives in slot 31.
    Linkage linked = Linkage.cells.get(30);
    if (linked == null) {
      try {
        linked = Linkage.keep(30,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "indexOfKey", receiverIntToIntType(), indexOfKeyHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(30, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle indexOfKeyHandle() {
    Linkage linked = Linkage.cells.get(31);
    if (linked == null) {
      try {
        linked = Linkage.keep(31,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class, "$$robo$$android_util_SparseBooleanArray$indexOfKey",
                    intToIntType(), SparseBooleanArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(31, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(31, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static int invokeIndexOfValue(SparseBooleanArray receiver, boolean value) {
    // indexOfValue links in slot 32 and its handle lives in slot 33.
    Linkage linked = Linkage.cells.get(32);
    if (linked == null) {
      try {
        linked = Linkage.keep(32,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "indexOfValue", indexOfValueSiteType(), indexOfValueHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(32, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType indexOfValueSiteType() {
    Class<?>[] parameters = {SparseBooleanArray.class, boolean.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle indexOfValueHandle() {
    Linkage linked = Linkage.cells.get(33);
    if (linked == null) {
      try {
        linked = Linkage.keep(33,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class, "$$robo$$android_util_SparseBooleanArray$indexOfValue",
                    indexOfValueType(), SparseBooleanArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(33, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(33, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType indexOfValueType() {
    Class<?>[] parameters = {boolean.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static void invokeClear(SparseBooleanArray receiver) {
    // clear links in slot 34 and its handle lives in slot 35.
    Linkage linked = Linkage.cells.get(34);
    if (linked == null) {
      try {
        linked = Linkage.keep(34,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "clear", receiverVoidType(), clearHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(34, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle clearHandle() {
    Linkage linked = Linkage.cells.get(35);
    if (linked == null) {
      try {
        linked = Linkage.keep(35,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class, "$$robo$$android_util_SparseBooleanArray$clear",
                    noArgVoidType(), SparseBooleanArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(35, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(35, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static void invokeAppend(SparseBooleanArray receiver, int key, boolean value) {
    // append links in slot 36 and its handle lives in slot 37.
    Linkage linked = Linkage.cells.get(36);
    if (linked == null) {
      try {
        linked = Linkage.keep(36,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "append", receiverIntBooleanVoidType(), appendHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(36, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, key, value);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle appendHandle() {
    Linkage linked = Linkage.cells.get(37);
    if (linked == null) {
      try {
        linked = Linkage.keep(37,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class, "$$robo$$android_util_SparseBooleanArray$append",
                    intBooleanVoidType(), SparseBooleanArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(37, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(37, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static String invokeToString(SparseBooleanArray receiver) {
    // toString links in slot 38 and its handle lives in slot 39.
    Linkage linked = Linkage.cells.get(38);
    if (linked == null) {
      try {
        linked = Linkage.keep(38,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringSiteType(), toStringHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(38, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType toStringSiteType() {
    Class<?>[] parameters = {SparseBooleanArray.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static MethodHandle toStringHandle() {
    Linkage linked = Linkage.cells.get(39);
    if (linked == null) {
      try {
        linked = Linkage.keep(39,
            MethodHandles.lookup()
                .findSpecial(SparseBooleanArray.class, "$$robo$$android_util_SparseBooleanArray$toString",
                    toStringType(), SparseBooleanArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(39, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(39, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType toStringType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(String.class, parameters);
  }

  private static Object initRoboData(SparseBooleanArray receiver) {
    // Links slot 40 through the separate bootstrapInit method under the name initializing, with
    // type (SparseBooleanArray)Object and no extra handle. It returns whatever object the site
    // produces for this receiver.
    Linkage linked = Linkage.cells.get(40);
    if (linked == null) {
      try {
        linked = Linkage.keep(40,
            Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(40, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    // Finds bootstrapInit once and caches it in slot 41.
    Linkage linked = Linkage.cells.get(41);
    if (linked == null) {
      try {
        linked = Linkage.keep(41,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(41, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(41, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    // bootstrapInit takes only a lookup, a name and a site type.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = {SparseBooleanArray.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /** Lazily linked call sites and handles, cached per slot together with any linkage failure. */
  private static final class Linkage {
    /**
     * One slot for each cached site or handle, indexed 0 to 41. A new cached item needs a fresh
     * index and a larger array, since two items sharing a slot would make the second read the
     * first's value.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(42);
    /**
     * Each Linkage is built with either a value or an error, the other being null.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet installs only into an empty slot. When threads race, the first result wins
      // and every caller gets that same entry back, even if its own linking produced a different
      // result.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached linkage failure is rethrown on every use rather than retried.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with a lookup, a name, the site type and any extras; arguments[2] is the
     * site type. The result must be a CallSite whose target type equals that site type exactly,
     * because callers use invokeExact.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires a bootstrap whose first parameter is a Lookup and whose arity is at least two.
        // Its result goes through an identity handle for the class in arguments[2], which converts
        // or rejects the value according to that type.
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

    static LinkageError failure(ReflectiveOperationException thrown) {
      // Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
      // is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
      // become their Error counterparts, and anything else becomes IncompatibleClassChangeError.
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
      // The new error's cause is the original cause, or the exception itself when it has none.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // T is erased, so the cast checks nothing and the throwable leaves unwrapped. The
      // RuntimeException return type only lets callers write throw Linkage.pass(thrown), so every
      // catch block ends in a throw.
      throw (T) thrown;
    }
  }

}
