/*
 * Keeps long keys and their values in two parallel arrays sorted by key and searched by binary
 * search. Deleting a key marks its slot with the shared DELETED sentinel, and a later compaction
 * (gc) squeezes those slots out before any index-based read. Every public method and both
 * constructors forward to a static call helper. The helper links a CallSite through
 * InvokeDynamicSupport on first use, caches it in a Linkage cell and invokes its target; the
 * private $$robo$$ bodies hold the map logic and are handed to the bootstrap as method handles. A
 * cell holds either the linked value or the LinkageError from linking, so a failure is rethrown on
 * later calls rather than retried.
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
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * SparseArray mapping longs to Objects. Unlike a normal array of Objects,
 * there can be gaps in the indices. It avoids auto-boxing keys and doesn't
 * rely on an extra entry object for each mapping.
 *
 * <p>Note that this container keeps its mappings in an array data structure,
 * using a binary search to find keys. Adds and removes require inserting
 * and deleting entries in the array.</p>
 *
 * <p>It is possible to iterate over the items in this container using
 * {@link #keyAt(int)} and {@link #valueAt(int)}. Iterating over the keys using
 * <code>keyAt(int)</code> with ascending values of the index will return the
 * keys in ascending order, or the values corresponding to the keys in ascending
 * order in the case of <code>valueAt(int)</code>.</p>
 *
 * @param <E> the value type
 */
public class LongSparseArray<E> implements Cloneable, ShadowedObject {
  /**
   * Per-instance value produced by the initializing call site. It is set at most once by
   * $$robo$init and returned by $$robo$getData.
   */
  public transient Object __robo_data__;
  
  /**
   * Shared tombstone that delete and removeAt place in mValues. It is only ever compared by
   * identity, and it is assigned in __staticInitializer__ rather than in the static block below.
   */
  private static Object DELETED;
  /**
   * Set by a deletion and cleared only by gc or clear. It can stay true after put reuses the
   * tombstone slot, which costs only an extra compaction. Index-based readers check it and compact
   * first, so their indices skip tombstones.
   */
  private boolean mGarbage;

  static {
    // Reports this class to RobolectricInternals.classInitializing as its static initialization
    // starts.
    RobolectricInternals.classInitializing(LongSparseArray.class);
  }

  // The no-argument constructor delegates to the capacity constructor, so nothing is left to do here.
  private void $$robo$$android_util_LongSparseArray$__constructor__() {
  }

  /**
   * Body of the capacity constructor, reached through callIntConstructor. The arrays always start
   * with no used slots, whatever the capacity.
   */
  private void $$robo$$android_util_LongSparseArray$__constructor__(int initialCapacity) {
    this.mGarbage = false;
    // A capacity of 0 uses the shared empty arrays, so nothing is allocated until the first put or
    // append grows them through GrowingArrayUtils.
    if (initialCapacity == 0) {
      this.mKeys = EmptyArray.LONG;
      this.mValues = EmptyArray.OBJECT;
    } else {
      this.mKeys = ArrayUtils.newUnpaddedLongArray(initialCapacity);
      this.mValues = ArrayUtils.newUnpaddedObjectArray(initialCapacity);
    }
    // mSize counts used slots, tombstones included; mKeys.length is the capacity, not the size.
    this.mSize = 0;
  }

  private void __constructor__() {
    $$robo$$android_util_LongSparseArray$__constructor__();
  }

  /**
   * Creates a new SparseArray containing no mappings.
   */
  public LongSparseArray() {
    // The default capacity is 10 slots. The delegated constructor has already run $$robo$init, so
    // the call below finds __robo_data__ set and does nothing, and callConstructor then dispatches
    // to the empty no-argument body.
    this(10);
    $$robo$init();
    callConstructor(this);
  }

  private void __constructor__(int initialCapacity) {
    $$robo$$android_util_LongSparseArray$__constructor__(initialCapacity);
  }

  /**
   * Creates a new SparseArray containing no mappings that will not
   * require any additional memory allocation to store the specified
   * number of mappings.  If you supply an initial capacity of 0, the
   * sparse array will be initialized with a light-weight representation
   * not requiring any additional array allocations.
   */
  public LongSparseArray(int initialCapacity) {
    // __robo_data__ is filled before the capacity body runs through callIntConstructor.
    $$robo$init();
    callIntConstructor(this, initialCapacity);
  }

  /**
   * super.clone copies every field shallowly, including mSize, mGarbage and __robo_data__. The two
   * arrays are then cloned, so later puts and deletes on the copy leave this instance's slots
   * alone. Values are still shared between both maps, and tombstones are copied as they stand.
   */
  private final LongSparseArray<E> $$robo$$android_util_LongSparseArray$clone() {
    LongSparseArray<E> clone = null;
    try {
      clone = (LongSparseArray<E>) super.clone();
      clone.mKeys = mKeys.clone();
      clone.mValues = mValues.clone();
    } catch (CloneNotSupportedException e) {
      // cannot happen, this class implements Cloneable
    }
    return clone;
  }

  /**
   * Gets the Object mapped from the specified key, or <code>null</code>
   * if no such mapping has been made.
   */
  private final E $$robo$$android_util_LongSparseArray$get(long key) {
    // Goes back through the public get(key, default) and its call site, not straight to the body
    // below.
    return get(key, null);
  }

  /**
   * Gets the Object mapped from the specified key, or the specified Object
   * if no such mapping has been made.
   */
  private final E $$robo$$android_util_LongSparseArray$get(long key, E valueIfKeyNotFound) {
    // Only the first mSize slots are searched. A deleted key keeps its key entry, so the search
    // finds it and the DELETED check then reports it as absent.
    int i = ContainerHelpers.binarySearch(mKeys, mSize, key);
    if (i < 0 || mValues[i] == DELETED) {
      return valueIfKeyNotFound;
    } else {
      return (E) mValues[i];
    }
  }

  /**
   * Removes the mapping from the specified key, if there was any.
   */
  private final void $$robo$$android_util_LongSparseArray$delete(long key) {
    // Deletion is lazy: the slot keeps its key and is marked DELETED, so no shifting happens now
    // and gc removes it later. Deleting an absent or already deleted key changes nothing, not even
    // mGarbage.
    int i = ContainerHelpers.binarySearch(mKeys, mSize, key);
    if (i >= 0 && mValues[i] != DELETED) {
      mValues[i] = DELETED;
      mGarbage = true;
    }
  }

  /**
   * Alias for {@link #delete(long)}.
   */
  private final void $$robo$$android_util_LongSparseArray$remove(long key) {
    // Dispatches through the public delete and its call site.
    delete(key);
  }

  /**
   * Removes the mapping at the given index.
   */
  private final void $$robo$$android_util_LongSparseArray$removeAt(int index) {
    // index is a raw slot position. Unlike the readers below, this method does not compact first,
    // so index matches the visible position only when no tombstone precedes it, as right after
    // size(). An index at or above mValues.length throws ArrayIndexOutOfBoundsException.
    if (mValues[index] != DELETED) {
      mValues[index] = DELETED;
      mGarbage = true;
    }
  }

  /**
   * Compacts live entries to the front in one pass and keeps their order; o is the next write slot
   * and i the read slot. Example: keys [1,2,3,4] with values [a,DELETED,c,DELETED] and n=4 end as
   * keys [1,3,3,4] and values [a,c,null,DELETED] with mSize 2. Slots from the new mSize on are
   * spare, not cleared.
   */
  private final void $$robo$$android_util_LongSparseArray$gc() {
    int n = mSize;
    int o = 0;
    long[] keys = mKeys;
    Object[] values = mValues;

    for (int i = 0; i < n; i++) {
      Object val = values[i];

      if (val != DELETED) {
        // While no tombstone has been passed, i equals o and nothing moves.
        if (i != o) {
          keys[o] = keys[i];
          values[o] = val;
          // Nulls the vacated slot so the array keeps no second reference to a moved value.
          values[i] = null;
        }

        o++;
      }
    }

    mGarbage = false;
    mSize = o;
  }

  /**
   * Adds a mapping from the specified key to the specified value,
   * replacing the previous mapping from the specified key if there
   * was one.
   */
  private final void $$robo$$android_util_LongSparseArray$put(long key, E value) {
    // A hit overwrites in place. If that slot holds DELETED, the write revives the key.
    int i = ContainerHelpers.binarySearch(mKeys, mSize, key);

    if (i >= 0) {
      mValues[i] = value;
    } else {
      // A miss returns the bitwise complement of the insertion point. Example: keys [3,7,9] and
      // key 5 give ~1, so i becomes 1.
      i = ~i;

      // A tombstone at the insertion point has a key between the new key's neighbours, so writing
      // there keeps the keys sorted and needs no shift. With keys [3,7,9] and 7 deleted, putting 5
      // reuses slot 1 and gives [3,5,9].
      if (i < mSize && mValues[i] == DELETED) {
        mKeys[i] = key;
        mValues[i] = value;
        return;
      }

      // Compaction is tried only when the arrays are full and tombstones exist, so that freed
      // slots can make room before the arrays grow. gc moves entries, so the insertion point must
      // be searched again.
      if (mGarbage && mSize >= mKeys.length) {
        gc();

        // Search again because indices may have changed.
        i = ~ContainerHelpers.binarySearch(mKeys, mSize, key);
      }

      // GrowingArrayUtils.insert places the entry at i and may return a new array, so both fields
      // are reassigned before mSize grows.
      mKeys = GrowingArrayUtils.insert(mKeys, mSize, i, key);
      mValues = GrowingArrayUtils.insert(mValues, mSize, i, value);
      mSize++;
    }
  }

  /**
   * Returns the number of key-value mappings that this SparseArray
   * currently stores.
   */
  private final int $$robo$$android_util_LongSparseArray$size() {
    // Compacts first so that the count excludes tombstones, which mSize alone would include.
    if (mGarbage) {
      gc();
    }

    return mSize;
  }

  /**
   * Given an index in the range <code>0...size()-1</code>, returns
   * the key from the <code>index</code>th key-value mapping that this
   * SparseArray stores.
   *
   */
  private final long $$robo$$android_util_LongSparseArray$keyAt(int index) {
    // After compaction, index names the index-th live entry in ascending key order. index should
    // be below size(); this method checks only the array bounds.
    if (mGarbage) {
      gc();
    }

    return mKeys[index];
  }

  /**
   * Given an index in the range <code>0...size()-1</code>, returns
   * the value from the <code>index</code>th key-value mapping that this
   * SparseArray stores.
   *
   */
  private final E $$robo$$android_util_LongSparseArray$valueAt(int index) {
    // The same compaction as keyAt, so keyAt(i) and valueAt(i) always describe the same mapping.
    if (mGarbage) {
      gc();
    }

    return (E) mValues[index];
  }

  /**
   * Given an index in the range <code>0...size()-1</code>, sets a new
   * value for the <code>index</code>th key-value mapping that this
   * SparseArray stores.
   *
   */
  private final void $$robo$$android_util_LongSparseArray$setValueAt(int index, E value) {
    // Compacts first so that index counts only live entries, matching keyAt and valueAt.
    if (mGarbage) {
      gc();
    }

    mValues[index] = value;
  }

  /**
   * Returns the index for which {@link #keyAt} would return the
   * specified key, or a negative number if the specified
   * key is not mapped.
   */
  private final int $$robo$$android_util_LongSparseArray$indexOfKey(long key) {
    // After compaction a hit is a valid keyAt index. A miss is negative: the complement of where
    // the key would go. For keys [3,7,9] and key 8 the result is ~2 = -3.
    if (mGarbage) {
      gc();
    }

    return ContainerHelpers.binarySearch(mKeys, mSize, key);
  }

  /**
   * Returns an index for which {@link #valueAt} would return the
   * specified value, or a negative number if no keys map to the
   * specified value.
   * Beware that this is a linear search, unlike lookups by key,
   * and that multiple keys can map to the same value and this will
   * find only one of them.
   */
  private final int $$robo$$android_util_LongSparseArray$indexOfValue(E value) {
    // Values are compared with ==, not equals, so an equal but distinct object is not found. The
    // scan runs in key order, so the lowest-keyed match wins, and null finds the first null value.
    if (mGarbage) {
      gc();
    }

    for (int i = 0; i < mSize; i++) {
      if (mValues[i] == value) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Removes all key-value mappings from this SparseArray.
   */
  private final void $$robo$$android_util_LongSparseArray$clear() {
    // Only values are nulled so that they can be collected. Keys stay but lie beyond mSize, and
    // capacity is kept. Tombstones are gone too, so mGarbage is reset.
    int n = mSize;
    Object[] values = mValues;

    for (int i = 0; i < n; i++) {
      values[i] = null;
    }

    mSize = 0;
    mGarbage = false;
  }

  /**
   * Puts a key/value pair into the array, optimizing for the case where
   * the key is greater than all existing keys in the array.
   */
  private final void $$robo$$android_util_LongSparseArray$append(long key, E value) {
    // A key not above the last slot's key, an existing key included, falls back to put, which
    // keeps the order and replaces duplicates. That last slot may hold a tombstone, but its key
    // still bounds every live key from above.
    if (mSize != 0 && key <= mKeys[mSize - 1]) {
      put(key, value);
      return;
    }

    // The same compaction-before-growth rule as in put. No new search is needed, because the key
    // exceeds every key that remains.
    if (mGarbage && mSize >= mKeys.length) {
      gc();
    }

    // GrowingArrayUtils.append writes at position mSize and may return a grown array, so mSize is
    // raised only after both arrays hold the entry.
    mKeys = GrowingArrayUtils.append(mKeys, mSize, key);
    mValues = GrowingArrayUtils.append(mValues, mSize, value);
    mSize++;
  }

  /**
   * This implementation composes a string by iterating over its mappings. If
   * this map contains itself as a value, the string "(this Map)"
   * will appear in its place.
   */
  private final String $$robo$$android_util_LongSparseArray$toString() {
    // size() compacts first, so mSize, keyAt and valueAt below see only live entries.
    if (size() <= 0) {
      return "{}";
    }

    // Capacity estimate of 28 characters per entry; the builder grows if the text runs longer.
    StringBuilder buffer = new StringBuilder(mSize * 28);
    buffer.append('{');

    for (int i = 0; i < mSize; i++) {
      if (i > 0) {
        buffer.append(", ");
      }

      long key = keyAt(i);
      buffer.append(key);
      buffer.append('=');

      Object value = valueAt(i);

      // A self-reference is printed as a marker, because appending the map itself would call
      // toString again without end.
      if (value != this) {
        buffer.append(value);
      } else {
        buffer.append("(this Map)");
      }
    }

    buffer.append('}');
    return buffer.toString();
  }

  /**
   * mKeys is sorted ascending over slots 0 to mSize-1, and mValues is parallel to it. Slots from
   * mSize to the array length are spare capacity.
   */
  private long[] mKeys;
  private Object[] mValues;
  private int mSize;

  @Override
  public LongSparseArray<E> clone() {
    // Runs the clone body through the call site cached in cell 5; the helper returns the raw type,
    // which is widened back to LongSparseArray<E>.
    return callClone(this);
  }

  public E get(long key) {
        // The site returns Object because E is erased, so the cast is unchecked.
        return (E) callGet(this, key);
    }

  public E get(long key, E valueIfKeyNotFound) {
        return (E) callGetWithDefault(this, key, valueIfKeyNotFound);
    }

  public void delete(long key) {
        callDelete(this, key);
    }

  public void remove(long key) {
        callRemove(this, key);
    }

  public void removeAt(int index) {
        callRemoveAt(this, index);
    }

  /**
   * gc is private but is still routed through a call site. Every internal compaction in size,
   * keyAt and the other readers therefore passes through callGc.
   */
  private void gc() {
        callGc(this);
    }

  public void put(long key, E value) {
        // put and append share the site type instanceLongObjectToVoid but use separate cells and
        // site names.
        callPut(this, key, value);
    }

  public int size() {
        return callSize(this);
    }

  public long keyAt(int index) {
        return callKeyAt(this, index);
    }

  public E valueAt(int index) {
        return (E) callValueAt(this, index);
    }

  public void setValueAt(int index, E value) {
        callSetValueAt(this, index, value);
    }

  public int indexOfKey(long key) {
        return callIndexOfKey(this, key);
    }

  public int indexOfValue(E value) {
        return callIndexOfValue(this, value);
    }

  public void clear() {
        callClear(this);
    }

  public void append(long key, E value) {
        callAppend(this, key, value);
    }

  @Override
  public String toString() {
        return callToString(this);
    }

  /**
   * The null check limits the initializing call to one per instance. The no-argument constructor
   * reaches this method twice, and the second call does nothing.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  /**
   * Returns whatever the initializing site produced, or null before $$robo$init has run.
   */
  public Object $$robo$getData() {
    return __robo_data__;
  }
  
  static void __staticInitializer__() {
    // The sentinel must be a fresh Object so that identity checks can never match a stored value.
    DELETED = new Object();
  }

  /**
   * Cell 0 caches the site for the empty no-argument body. The first caller builds it, and a
   * LinkageError from building is stored so that later calls rethrow it instead of relinking. The
   * bootstrap receives the lookup, the site name, the site type, the handle to the private body
   * and a trailing 0.
   */
  private static void callConstructor(LongSparseArray instance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", instanceVoid(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact requires the call's static types to match the site type exactly; here that is
    // (LongSparseArray)void, as built by instanceVoid.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      // pass rethrows the Throwable unchanged, checked exceptions included; this throw is never
      // reached.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, which every site except the
   * initializing one uses. A failed lookup is cached as the LinkageError that failure maps it to.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Lookup, name, site type, target handle and int, returning CallSite: the same argument order
    // that the call helpers pass to Linkage.site.
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType instanceVoid() {
    Class<?>[] parameters = { LongSparseArray.class };
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial binds directly to this class's private body with no virtual dispatch; cell 2
   * caches the handle.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$__constructor__", voidNoArgs(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType voidNoArgs() {
    Class<?>[] parameters = {  };
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * The same pattern as callConstructor, with the capacity passed through. Cells 3 and 4 hold its
   * site and its body handle.
   */
  private static void callIntConstructor(LongSparseArray instance, int initialCapacity) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", instanceIntToVoid(), intConstructorHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, initialCapacity);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType instanceIntToVoid() {
    Class<?>[] parameters = { LongSparseArray.class, int.class };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle intConstructorHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // The parameter list (int)void selects the capacity overload among the two constructor
        // bodies of the same name.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$__constructor__", intToVoid(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intToVoid() {
    Class<?>[] parameters = { int.class };
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cells 5 and 6 hold the clone site and the handle to its body.
   */
  private static LongSparseArray callClone(LongSparseArray instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "clone", instanceToInstance(), cloneHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (LongSparseArray) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType instanceToInstance() {
    Class<?>[] parameters = { LongSparseArray.class };
    return MethodType.methodType(LongSparseArray.class, parameters);
  }

  private static MethodHandle cloneHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$clone", noArgsToInstance(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsToInstance() {
    Class<?>[] parameters = {  };
    return MethodType.methodType(LongSparseArray.class, parameters);
  }

  /**
   * Cells 7 and 8 serve the one-argument get; the site returns Object because method types carry
   * the erased type.
   */
  private static Object callGet(LongSparseArray instance, long key) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", instanceLongToObject(), getHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType instanceLongToObject() {
    Class<?>[] parameters = { LongSparseArray.class, long.class };
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodHandle getHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        // Two private bodies share this name. The type (long)Object picks the one-argument form
        // here, and (long,Object)Object in cell 10 picks the other.
        linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$get", longToObject(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType longToObject() {
    Class<?>[] parameters = { long.class };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Cells 9 and 10 serve get with a default; the default passes through as a plain Object.
   */
  private static Object callGetWithDefault(LongSparseArray instance, long key, Object valueIfKeyNotFound) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", instanceLongObjectToObject(), getWithDefaultHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance, key, valueIfKeyNotFound);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType instanceLongObjectToObject() {
    Class<?>[] parameters = { LongSparseArray.class, long.class, Object.class };
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodHandle getWithDefaultHandle() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$get", longObjectToObject(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(10, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType longObjectToObject() {
    Class<?>[] parameters = { long.class, Object.class };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Cells 11 and 12 serve delete.
   */
  private static void callDelete(LongSparseArray instance, long key) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "delete", instanceLongToVoid(), deleteHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType instanceLongToVoid() {
    Class<?>[] parameters = { LongSparseArray.class, long.class };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle deleteHandle() {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$delete", longToVoid(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(12, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType longToVoid() {
    Class<?>[] parameters = { long.class };
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Uses the same site type as callDelete but has its own cells, 13 and 14, and its own site name.
   */
  private static void callRemove(LongSparseArray instance, long key) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "remove", instanceLongToVoid(), removeHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle removeHandle() {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$remove", longToVoid(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(14, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cells 15 and 16 serve removeAt. It reuses instanceIntToVoid from the capacity constructor,
   * since both take the instance and one int.
   */
  private static void callRemoveAt(LongSparseArray instance, int index) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "removeAt", instanceIntToVoid(), removeAtHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(15, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, index);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle removeAtHandle() {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$removeAt", intToVoid(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(16, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(16, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cells 17 and 18 serve gc, which the readers call internally whenever mGarbage is set.
   */
  private static void callGc(LongSparseArray instance) {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "gc", instanceVoid(), gcHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(17, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle gcHandle() {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.keep(18, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$gc", voidNoArgs(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(18, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(18, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cells 19 and 20 serve put.
   */
  private static void callPut(LongSparseArray instance, long key, Object value) {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "put", instanceLongObjectToVoid(), putHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(19, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, key, value);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType instanceLongObjectToVoid() {
    Class<?>[] parameters = { LongSparseArray.class, long.class, Object.class };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle putHandle() {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$put", longObjectToVoid(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(20, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(20, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType longObjectToVoid() {
    Class<?>[] parameters = { long.class, Object.class };
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cells 21 and 22 serve size; the int cast must match the site's return type for invokeExact.
   */
  private static int callSize(LongSparseArray instance) {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "size", instanceToInt(), sizeHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(21, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType instanceToInt() {
    Class<?>[] parameters = { LongSparseArray.class };
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle sizeHandle() {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.keep(22, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$size", noArgsToInt(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(22, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(22, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsToInt() {
    Class<?>[] parameters = {  };
    return MethodType.methodType(int.class, parameters);
  }

  /**
   * Cells 23 and 24 serve keyAt, which returns a primitive long.
   */
  private static long callKeyAt(LongSparseArray instance, int index) {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "keyAt", instanceIntToLong(), keyAtHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(23, null, error);
      }
    }
    try {
      return (long) ((CallSite) linked.get()).getTarget().invokeExact(instance, index);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType instanceIntToLong() {
    Class<?>[] parameters = { LongSparseArray.class, int.class };
    return MethodType.methodType(long.class, parameters);
  }

  private static MethodHandle keyAtHandle() {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage.keep(24, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$keyAt", intToLong(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(24, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(24, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intToLong() {
    Class<?>[] parameters = { int.class };
    return MethodType.methodType(long.class, parameters);
  }

  /**
   * Cells 25 and 26 serve valueAt.
   */
  private static Object callValueAt(LongSparseArray instance, int index) {
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "valueAt", instanceIntToObject(), valueAtHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(25, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance, index);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType instanceIntToObject() {
    Class<?>[] parameters = { LongSparseArray.class, int.class };
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodHandle valueAtHandle() {
    Linkage linked = Linkage.cells.get(26);
    if (linked == null) {
      try {
        linked = Linkage.keep(26, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$valueAt", intToObject(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(26, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(26, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intToObject() {
    Class<?>[] parameters = { int.class };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Cells 27 and 28 serve setValueAt.
   */
  private static void callSetValueAt(LongSparseArray instance, int index, Object value) {
    Linkage linked = Linkage.cells.get(27);
    if (linked == null) {
      try {
        linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setValueAt", instanceIntObjectToVoid(), setValueAtHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(27, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, index, value);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType instanceIntObjectToVoid() {
    Class<?>[] parameters = { LongSparseArray.class, int.class, Object.class };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle setValueAtHandle() {
    Linkage linked = Linkage.cells.get(28);
    if (linked == null) {
      try {
        linked = Linkage.keep(28, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$setValueAt", intObjectToVoid(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(28, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(28, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intObjectToVoid() {
    Class<?>[] parameters = { int.class, Object.class };
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cells 29 and 30 serve indexOfKey.
   */
  private static int callIndexOfKey(LongSparseArray instance, long key) {
    Linkage linked = Linkage.cells.get(29);
    if (linked == null) {
      try {
        linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "indexOfKey", instanceLongToInt(), indexOfKeyHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(29, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(instance, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType instanceLongToInt() {
    Class<?>[] parameters = { LongSparseArray.class, long.class };
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle indexOfKeyHandle() {
    Linkage linked = Linkage.cells.get(30);
    if (linked == null) {
      try {
        linked = Linkage.keep(30, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$indexOfKey", longToInt(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(30, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(30, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType longToInt() {
    Class<?>[] parameters = { long.class };
    return MethodType.methodType(int.class, parameters);
  }

  /**
   * Cells 31 and 32 serve indexOfValue.
   */
  private static int callIndexOfValue(LongSparseArray instance, Object value) {
    Linkage linked = Linkage.cells.get(31);
    if (linked == null) {
      try {
        linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "indexOfValue", instanceObjectToInt(), indexOfValueHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(31, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(instance, value);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType instanceObjectToInt() {
    Class<?>[] parameters = { LongSparseArray.class, Object.class };
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle indexOfValueHandle() {
    Linkage linked = Linkage.cells.get(32);
    if (linked == null) {
      try {
        linked = Linkage.keep(32, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$indexOfValue", objectToInt(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(32, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(32, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType objectToInt() {
    Class<?>[] parameters = { Object.class };
    return MethodType.methodType(int.class, parameters);
  }

  /**
   * Cells 33 and 34 serve clear.
   */
  private static void callClear(LongSparseArray instance) {
    Linkage linked = Linkage.cells.get(33);
    if (linked == null) {
      try {
        linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "clear", instanceVoid(), clearHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(33, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle clearHandle() {
    Linkage linked = Linkage.cells.get(34);
    if (linked == null) {
      try {
        linked = Linkage.keep(34, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$clear", voidNoArgs(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(34, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(34, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cells 35 and 36 serve append.
   */
  private static void callAppend(LongSparseArray instance, long key, Object value) {
    Linkage linked = Linkage.cells.get(35);
    if (linked == null) {
      try {
        linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "append", instanceLongObjectToVoid(), appendHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(35, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, key, value);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle appendHandle() {
    Linkage linked = Linkage.cells.get(36);
    if (linked == null) {
      try {
        linked = Linkage.keep(36, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$append", longObjectToVoid(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(36, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(36, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cells 37 and 38 serve toString.
   */
  private static String callToString(LongSparseArray instance) {
    Linkage linked = Linkage.cells.get(37);
    if (linked == null) {
      try {
        linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", instanceToString(), toStringHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(37, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType instanceToString() {
    Class<?>[] parameters = { LongSparseArray.class };
    return MethodType.methodType(String.class, parameters);
  }

  private static MethodHandle toStringHandle() {
    Linkage linked = Linkage.cells.get(38);
    if (linked == null) {
      try {
        linked = Linkage.keep(38, MethodHandles.lookup().findSpecial(LongSparseArray.class, "$$robo$$android_util_LongSparseArray$toString", noArgsToString(), LongSparseArray.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(38, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(38, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsToString() {
    Class<?>[] parameters = {  };
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Unlike the other sites, this one passes only a lookup, a name and a type to bootstrapInit,
   * with no body handle. arguments[2] in Linkage.site is still the site type it checks.
   */
  private static Object callInitializing(LongSparseArray instance) {
    Linkage linked = Linkage.cells.get(39);
    if (linked == null) {
      try {
        linked = Linkage.keep(39, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", instanceToObject()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(39, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 40 caches the handle to InvokeDynamicSupport.bootstrapInit, the last of the 41 cells.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(40);
    if (linked == null) {
      try {
        linked = Linkage.keep(40, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(40, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(40, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType instanceToObject() {
    Class<?>[] parameters = { LongSparseArray.class };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * A write-once cache of link results, with one cell per site or handle. Each Linkage holds
   * either a value or the LinkageError raised while producing it.
   */
  private static final class Linkage {
    /**
     * The size 41 covers cells 0 to 40. Atomic slots let threads race to fill a cell without
     * locks.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(41);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first Linkage stored in a cell sticks. A thread that loses the race returns the
      // winner's entry, so all callers share one site even if several were built.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the cached error on every call, so a failed link fails the same way each time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap and checks that it returned a CallSite whose target type equals
     * arguments[2], the requested site type. Errors pass through unchanged; any other Throwable,
     * including the ClassCastException and WrongMethodTypeException thrown here, becomes a
     * BootstrapMethodError. That error is a LinkageError, which the callers cache.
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

    /**
     * Requires a bootstrap with at least two parameters whose first is a Lookup. It runs the
     * bootstrap and passes the result through an identity handle of the class in arguments[2],
     * which converts the result to that type. Failures are wrapped as in site.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
     * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as is.
     * Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
     * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and anything else
     * IncompatibleClassChangeError.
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
      // The cause is the reflective exception itself, or its own cause when it has one.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Rethrows any Throwable without wrapping: the cast to T is unchecked and erased, so checked
     * exceptions escape methods that do not declare them. The RuntimeException return type lets
     * callers write throw pass(e), so the calling method needs no return after it.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
