/*
 * Maps int keys to long values using two parallel arrays, with the keys kept in ascending order in
 * the first mSize slots so lookups can binary-search and index-based iteration visits keys in
 * order. Each public method only forwards to a call* helper, which invokes a call site whose
 * target is the matching private $$robo$ body, where the real logic lives. Each call site,
 * bootstrap handle and direct handle is built on first use and cached in the static Linkage.cells
 * array shared by all instances; a failed link is cached too. Constructors set __robo_data__
 * through $$robo$init before the constructor body is dispatched.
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
 * SparseLongArrays map integers to longs.  Unlike a normal array of longs,
 * there can be gaps in the indices.
 *
 * <p>Note that this container keeps its mappings in an array data structure,
 * using a binary search to find keys.  Adds and removes require inserting
 * and deleting entries in the array.</p>
 *
 * <p>It is possible to iterate over the items in this container using
 * {@link #keyAt(int)} and {@link #valueAt(int)}. Iterating over the keys using
 * <code>keyAt(int)</code> with ascending values of the index will return the
 * keys in ascending order, or the values corresponding to the keys in ascending
 * order in the case of <code>valueAt(int)</code>.</p>
 */
public class SparseLongArray implements Cloneable, ShadowedObject {
   /**
    * Sorted ascending over indices 0..mSize-1 with no duplicates, kept that way by put's insertion
    * point and append's greater-than-last check; slots at or past mSize are ignored and may hold
    * leftover keys after removeAt or clear.
    */
   private int[] mKeys;
   /**
    * Parallel to mKeys: mValues[i] is the value for mKeys[i], so every insert, shift and copy must
    * touch both arrays at the same index.
    */
   private long[] mValues;
   /**
    * Number of live mappings; also the search bound passed to binarySearch and the slot where
    * append writes next.
    */
   private int mSize;

  /**
   * Empty body: by the time the no-arg public constructor dispatches here, this(10) has already
   * built both arrays.
   */
  private void $$robo$$android_util_SparseLongArray$__constructor__() { }


  /**
   * A zero capacity reuses the library's shared empty arrays instead of allocating; the first put
   * or append then replaces them with the arrays GrowingArrayUtils returns.
   */
  private void $$robo$$android_util_SparseLongArray$__constructor__(int initialCapacity) {
    if (initialCapacity == 0) {
      mKeys = EmptyArray.INT;
      mValues = EmptyArray.LONG;
    } else {
      mValues = ArrayUtils.newUnpaddedLongArray(initialCapacity);
      // mKeys takes its length from mValues.length rather than initialCapacity, so the two
      // parallel arrays have the same length even if the unpadded allocation returns more slots
      // than requested.
      mKeys = new int[mValues.length];
    }
    // The arrays may have room, but they hold no mappings yet.
    mSize = 0;
  }


  /**
   * super.clone copies every field, including mSize, but leaves both arrays shared, so each array
   * is cloned to let the copy and the original change independently.
   */
  private final SparseLongArray $$robo$$android_util_SparseLongArray$clone() {
    SparseLongArray clone = null;
    try {
      clone = (SparseLongArray) super.clone();
      clone.mKeys = mKeys.clone();
      clone.mValues = mValues.clone();
    } catch (CloneNotSupportedException cnse) {
        /* ignore */
    }
    return clone;
  }

  /**
   * Gets the long mapped from the specified key, or <code>0</code>
   * if no such mapping has been made.
   */
  private final long $$robo$$android_util_SparseLongArray$get(int key) {
    // Goes back through the public two-argument get, and so through its call site, with 0 as the
    // default; a key mapped to 0 and an absent key therefore give the same result.
    return get(key, 0);
  }

  /**
   * Gets the long mapped from the specified key, or the specified value
   * if no such mapping has been made.
   */
  private final long $$robo$$android_util_SparseLongArray$get(int key, long valueIfKeyNotFound) {
    // A non-negative result is the key's slot among the first mSize entries, and any negative
    // result means the key is absent. For keys [2,5,9] and key 5 the result is index 1, so
    // mValues[1] is returned.
    int i = ContainerHelpers.binarySearch(mKeys, mSize, key);
    if (i < 0) {
      return valueIfKeyNotFound;
    } else {
      return mValues[i];
    }
  }

  /**
   * Removes the mapping from the specified key, if there was any.
   */
  private final void $$robo$$android_util_SparseLongArray$delete(int key) {
    // An absent key gives a negative index and nothing changes, so deleting the same key twice
    // does nothing the second time.
    int i = ContainerHelpers.binarySearch(mKeys, mSize, key);
    if (i >= 0) {
      removeAt(i);
    }
  }

  /**
   * Removes the mapping at the given index.
   */
  private final void $$robo$$android_util_SparseLongArray$removeAt(int index) {
    // Shifts the tail left by one slot over the removed entry. With keys [2,5,7,9], mSize 4 and
    // index 1, it copies 2 entries from index 2 to index 1, giving [2,7,9,9]; the trailing 9 lies
    // past the new mSize of 3 and is ignored. The caller must pass an index in 0..mSize-1.
    copyInts(mKeys, index + 1, mKeys, index, mSize - (index + 1));
    // Applies the same shift to the values so that each value stays beside its key.
    copyLongs(mValues, index + 1, mValues, index, mSize - (index + 1));
    mSize--;
  }

  /**
   * Adds a mapping from the specified key to the specified value,
   * replacing the previous mapping from the specified key if there
   * was one.
   */
  private final void $$robo$$android_util_SparseLongArray$put(int key, long value) {
    int i = ContainerHelpers.binarySearch(mKeys, mSize, key);
    if (i >= 0) {
      // For an existing key the value is overwritten in place, and the size and key order stay
      // unchanged.
      mValues[i] = value;
    } else {
      // put treats a negative search result as the bitwise complement of the insertion point, so
      // ~i recovers that point. For keys [2,5,9] and key 7 the search gives -3, i becomes 2, and
      // the inserts produce [2,5,7,9].
      i = ~i;
      // GrowingArrayUtils.insert may return a different, larger array, so its result must be
      // stored back. Both arrays are inserted at the same i so that they stay parallel.
      mKeys = GrowingArrayUtils.insert(mKeys, mSize, i, key);
      mValues = GrowingArrayUtils.insert(mValues, mSize, i, value);
      mSize++;
    }
  }

  /**
   * Returns the number of key-value mappings that this SparseLongArray
   * currently stores.
   */
  private final int $$robo$$android_util_SparseLongArray$size() {
    return mSize;
  }

  /**
   * Given an index in the range <code>0...size()-1</code>, returns
   * the key from the <code>index</code>th key-value mapping that this
   * SparseLongArray stores.
   *
   * <p>The keys corresponding to indices in ascending order are guaranteed to
   * be in ascending order, e.g., <code>keyAt(0)</code> will return the
   * smallest key and <code>keyAt(size()-1)</code> will return the largest
   * key.</p>
   */
  private final int $$robo$$android_util_SparseLongArray$keyAt(int index) {
    // Only indices 0..size()-1 refer to live mappings; the backing array can be longer than mSize.
    return mKeys[index];
  }

  /**
   * Given an index in the range <code>0...size()-1</code>, returns
   * the value from the <code>index</code>th key-value mapping that this
   * SparseLongArray stores.
   *
   * <p>The values corresponding to indices in ascending order are guaranteed
   * to be associated with keys in ascending order, e.g.,
   * <code>valueAt(0)</code> will return the value associated with the
   * smallest key and <code>valueAt(size()-1)</code> will return the value
   * associated with the largest key.</p>
   */
  private final long $$robo$$android_util_SparseLongArray$valueAt(int index) {
    // valueAt(i) always belongs to keyAt(i), because both arrays are shifted and inserted
    // together.
    return mValues[index];
  }

  /**
   * Returns the index for which {@link #keyAt} would return the
   * specified key, or a negative number if the specified
   * key is not mapped.
   */
  private final int $$robo$$android_util_SparseLongArray$indexOfKey(int key) {
    // Returns the raw search result, so a miss gives the negative complement of the insertion
    // point rather than just -1; for example, key 7 in [2,5,9] gives -3.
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
  private final int $$robo$$android_util_SparseLongArray$indexOfValue(long value) {
    // Scans in index order, which is ascending key order, so when several keys share a value the
    // one with the smallest key wins; for values [4,8,4], searching for 4 returns 0.
    for (int i = 0; i < mSize; i++) {
      if (mValues[i] == value) {
        return i;
      }
    }
    // Also the result when the array is empty, because the loop never runs.
    return -1;
  }

  /**
   * Removes all key-value mappings from this SparseLongArray.
   */
  private final void $$robo$$android_util_SparseLongArray$clear() {
    // Resets only the count: the arrays keep their capacity and old contents, which later put or
    // append calls overwrite, so reusing the array allocates nothing.
    mSize = 0;
  }

  /**
   * Puts a key/value pair into the array, optimizing for the case where
   * the key is greater than all existing keys in the array.
   */
  private final void $$robo$$android_util_SparseLongArray$append(int key, long value) {
    // The fast path needs an empty array or a key strictly greater than the current last key;
    // otherwise put handles ordering and replacement. With keys [2,5], appending 9 writes at slot
    // 2, while appending 5 or 4 falls back to put.
    if (mSize != 0 && key <= mKeys[mSize - 1]) {
      put(key, value);
      return;
    }
    // Writing at mSize keeps the keys sorted because the new key exceeds every existing one; the
    // returned array must be stored because it may be a newly grown one.
    mKeys = GrowingArrayUtils.append(mKeys, mSize, key);
    mValues = GrowingArrayUtils.append(mValues, mSize, value);
    mSize++;
  }

  /**
   * Returns a string representation of this SparseLongArray object.
   */
  private final String $$robo$$android_util_SparseLongArray$toString() {
    // An empty array returns "{}" before any builder is allocated.
    if (size() <= 0) {
      return "{}";
    }
    // The initial builder capacity grows with mSize to limit regrowth; it is only a hint, and
    // longer output still fits.
    StringBuilder buffer = new StringBuilder(mSize * 28);
    buffer.append('{');
    for (int i=0; i<mSize; i++) {
      // Puts a separator before every entry except the first, giving output such as {2=10, 5=20}.
      if (i > 0) {
        buffer.append(", ");
      }
      // Reads through the public keyAt and valueAt, so each entry passes through those call sites.
      int key = keyAt(i);
      buffer.append(key);
      buffer.append('=');
      long value = valueAt(i);
      buffer.append(value);
    }
    buffer.append('}');
    return buffer.toString();
  }

  private void __constructor__() {
    $$robo$$android_util_SparseLongArray$__constructor__();
  }

  /**
   * this(10) runs the int constructor first, which sets __robo_data__ and builds capacity-10
   * arrays. The $$robo$init call that follows finds the data already set and does nothing, and the
   * no-arg body dispatched last is empty.
   */
  public SparseLongArray() {
    this(10);
    $$robo$init();
    callNoArgConstructor(this);
  }

  private void __constructor__(int initialCapacity) {
    $$robo$$android_util_SparseLongArray$__constructor__(initialCapacity);
  }

  /**
   * $$robo$init runs before the dispatch, so __robo_data__ is already set when the call site for
   * the constructor body is invoked; that body allocates the arrays.
   */
  public SparseLongArray(int initialCapacity) {
    $$robo$init();
    callIntConstructor(this, initialCapacity);
  }

  @Override
  public SparseLongArray clone() {
    // The clone body copies both arrays, so the returned object shares no storage with this one.
    return callClone(this);
  }

  public long get(int key) {
    return callGet(this, key);
  }

  /**
   * The default is returned only when the key is absent, so passing a value that cannot be stored,
   * such as a sentinel, tells a miss apart from a stored 0.
   */
  public long get(int key, long valueIfKeyNotFound) {
    return callGetWithDefault(this, key, valueIfKeyNotFound);
  }

  public void delete(int key) {
    callDelete(this, key);
  }

  public void removeAt(int index) {
    callRemoveAt(this, index);
  }

  public void put(int key, long value) {
    callPut(this, key, value);
  }

  public int size() {
    return callSize(this);
  }

  /**
   * Exceptions from the body, such as an out-of-range index, reach the caller unchanged through
   * Linkage.pass.
   */
  public int keyAt(int index) {
    return callKeyAt(this, index);
  }

  public long valueAt(int index) {
    return callValueAt(this, index);
  }

  public int indexOfKey(int key) {
    return callIndexOfKey(this, key);
  }

  public int indexOfValue(long value) {
    return callIndexOfValue(this, value);
  }

  public void clear() {
    callClear(this);
  }

  /**
   * Callers adding keys in ascending order get the end-write path each time and skip the insert
   * shift.
   */
  public void append(int key, long value) {
    callAppend(this, key, value);
  }

  @Override
  public String toString() {
    return callToString(this);
  }

  // Public members dispatch through call sites that are bootstrapped lazily and cached in Linkage.cells.
  public transient Object __robo_data__; protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initializeData(this); } }
  /**
   * Returns the per-instance data set by $$robo$init; it is null until that method has run.
   */
  public Object $$robo$getData() { return __robo_data__; }
  /**
   * On first use, reads cell 0, builds a call site from the intrinsic bootstrap for arraycopy on
   * java.lang.System with the int-array signature, and stores it with keep. A LinkageError raised
   * while linking is stored instead, so later calls rethrow it. invokeExact then requires the
   * argument types to match copyIntsType exactly.
   */
  private static void copyInts(int[] source, int sourcePos, int[] dest, int destPos, int length) { Linkage linked = Linkage.cells.get(0);
    if (linked == null) { try { linked = Linkage.keep(0,
            Linkage.site(intrinsicBootstrap(), MethodHandles.lookup(), "arraycopy", copyIntsType(), "java.lang.System"), null); } catch (LinkageError error) { linked = Linkage.keep(0, null, error); } }
    // Any throwable from the copy, including index errors, is rethrown unchanged by Linkage.pass,
    // with no wrapping of checked exceptions.
    try { ((CallSite) linked.get()).getTarget().invokeExact(source, sourcePos, dest, destPos, length); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  /**
   * Looks up InvokeDynamicSupport.bootstrapIntrinsic once and caches the handle in cell 1. A
   * reflective failure is turned into a LinkageError by Linkage.failure and cached, so later calls
   * throw that same error from get.
   */
  private static MethodHandle intrinsicBootstrap() { Linkage linked = Linkage.cells.get(1);
    if (linked == null) { try { linked = Linkage.keep(1,
        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapIntrinsic", intrinsicBootstrapType()), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(1, null, error); } }
    return (MethodHandle) linked.get(); }
  /**
   * Bootstrap signature: lookup, name, call-site type and a class-name string, returning a
   * CallSite.
   */
  private static MethodType intrinsicBootstrapType() { Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class}; return MethodType.methodType(CallSite.class, parameters); }
  /**
   * Follows System.arraycopy's parameter order but with int[] in place of Object, so this site
   * fits only int arrays; copyLongsType is the long[] counterpart.
   */
  private static MethodType copyIntsType() { Class<?>[] parameters = {int[].class, int.class, int[].class, int.class, int.class}; return MethodType.methodType(void.class, parameters); }
  /**
   * Works the same way as copyInts, but uses cell 2 and long arrays; removeAt calls both so that
   * keys and values shift together.
   */
  private static void copyLongs(long[] source, int sourcePos, long[] dest, int destPos, int length) { Linkage linked = Linkage.cells.get(2);
    if (linked == null) { try { linked = Linkage.keep(2,
            Linkage.site(intrinsicBootstrap(), MethodHandles.lookup(), "arraycopy", copyLongsType(), "java.lang.System"), null); } catch (LinkageError error) { linked = Linkage.keep(2, null, error); } }
    try { ((CallSite) linked.get()).getTarget().invokeExact(source, sourcePos, dest, destPos, length); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  private static MethodType copyLongsType() { Class<?>[] parameters = {long[].class, int.class, long[].class, int.class, int.class}; return MethodType.methodType(void.class, parameters); }
  /**
   * Links the no-arg constructor body. The default bootstrap receives the name __constructor__,
   * the receiver-first site type, the direct handle from noArgConstructorHandle and 0, and the
   * result is kept in cell 3.
   */
  private static void callNoArgConstructor(SparseLongArray target) { Linkage linked = Linkage.cells.get(3);
    if (linked == null) { try { linked = Linkage.keep(3,
            Linkage.site(defaultBootstrap(), MethodHandles.lookup(), "__constructor__", selfVoidType(), noArgConstructorHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(3, null, error); } }
    try { ((CallSite) linked.get()).getTarget().invokeExact(target); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  /**
   * The default bootstrap handle, in cell 4, is shared by every site except the two array copies
   * and the data initializer.
   */
  private static MethodHandle defaultBootstrap() { Linkage linked = Linkage.cells.get(4);
    if (linked == null) { try { linked = Linkage.keep(4,
        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", defaultBootstrapType()), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(4, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(4, null, error); } }
    return (MethodHandle) linked.get(); }
  /**
   * Bootstrap signature: lookup, name, call-site type, a direct MethodHandle and an int, returning
   * a CallSite.
   */
  private static MethodType defaultBootstrapType() { Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class}; return MethodType.methodType(CallSite.class, parameters); }
  /**
   * A receiver-first void type, reused for the no-arg constructor and for clear, since both take
   * only the instance and return nothing.
   */
  private static MethodType selfVoidType() { Class<?>[] parameters = {SparseLongArray.class}; return MethodType.methodType(void.class, parameters); }
  /**
   * findSpecial with SparseLongArray as the caller binds exactly this class's private body, with
   * no virtual dispatch. The resulting handle gains the receiver as its first parameter, turning
   * noArgsVoidType into selfVoidType, which is the type Linkage.site checks the target against.
   */
  private static MethodHandle noArgConstructorHandle() { Linkage linked = Linkage.cells.get(5);
    if (linked == null) { try { linked = Linkage.keep(5,
        MethodHandles.lookup().findSpecial(SparseLongArray.class, "$$robo$$android_util_SparseLongArray$__constructor__", noArgsVoidType(), SparseLongArray.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(5, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(5, null, error); } }
    return (MethodHandle) linked.get(); }
  private static MethodType noArgsVoidType() { Class<?>[] parameters = {}; return MethodType.methodType(void.class, parameters); }
  /**
   * Links the int constructor body in cell 6, with its direct handle in cell 7; initialCapacity
   * passes straight through as the second argument.
   */
  private static void callIntConstructor(SparseLongArray target, int initialCapacity) { Linkage linked = Linkage.cells.get(6);
    if (linked == null) { try { linked = Linkage.keep(6,
            Linkage.site(defaultBootstrap(), MethodHandles.lookup(), "__constructor__", selfIntVoidType(), intConstructorHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(6, null, error); } }
    try { ((CallSite) linked.get()).getTarget().invokeExact(target, initialCapacity); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  /**
   * Reused for the int constructor, delete and removeAt, which all take the receiver and an int
   * and return nothing.
   */
  private static MethodType selfIntVoidType() { Class<?>[] parameters = {SparseLongArray.class, int.class}; return MethodType.methodType(void.class, parameters); }
  private static MethodHandle intConstructorHandle() { Linkage linked = Linkage.cells.get(7);
    if (linked == null) { try { linked = Linkage.keep(7,
        MethodHandles.lookup().findSpecial(SparseLongArray.class, "$$robo$$android_util_SparseLongArray$__constructor__", intVoidType(), SparseLongArray.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(7, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(7, null, error); } }
    return (MethodHandle) linked.get(); }
  private static MethodType intVoidType() { Class<?>[] parameters = {int.class}; return MethodType.methodType(void.class, parameters); }
  /**
   * Links clone in cell 8. The cast to SparseLongArray is part of the exact call type: without it,
   * invokeExact would expect an Object return and fail with WrongMethodTypeException.
   */
  private static SparseLongArray callClone(SparseLongArray target) { Linkage linked = Linkage.cells.get(8);
    if (linked == null) { try { linked = Linkage.keep(8,
            Linkage.site(defaultBootstrap(), MethodHandles.lookup(), "clone", selfToSelfType(), cloneHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(8, null, error); } }
    try { return (SparseLongArray) ((CallSite) linked.get()).getTarget().invokeExact(target); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  private static MethodType selfToSelfType() { Class<?>[] parameters = {SparseLongArray.class}; return MethodType.methodType(SparseLongArray.class, parameters); }
  private static MethodHandle cloneHandle() { Linkage linked = Linkage.cells.get(9);
    if (linked == null) { try { linked = Linkage.keep(9,
        MethodHandles.lookup().findSpecial(SparseLongArray.class, "$$robo$$android_util_SparseLongArray$clone", noArgsSelfType(), SparseLongArray.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(9, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(9, null, error); } }
    return (MethodHandle) linked.get(); }
  private static MethodType noArgsSelfType() { Class<?>[] parameters = {}; return MethodType.methodType(SparseLongArray.class, parameters); }
  /**
   * Links the one-argument get in cell 10; the (long) cast likewise fixes the exact return type
   * that invokeExact checks.
   */
  private static long callGet(SparseLongArray target, int key) { Linkage linked = Linkage.cells.get(10);
    if (linked == null) { try { linked = Linkage.keep(10,
            Linkage.site(defaultBootstrap(), MethodHandles.lookup(), "get", selfIntLongType(), getHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(10, null, error); } }
    try { return (long) ((CallSite) linked.get()).getTarget().invokeExact(target, key); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  /**
   * Shared by get and valueAt, which both take the receiver and an int and return a long.
   */
  private static MethodType selfIntLongType() { Class<?>[] parameters = {SparseLongArray.class, int.class}; return MethodType.methodType(long.class, parameters); }
  private static MethodHandle getHandle() { Linkage linked = Linkage.cells.get(11);
    if (linked == null) { try { linked = Linkage.keep(11,
        MethodHandles.lookup().findSpecial(SparseLongArray.class, "$$robo$$android_util_SparseLongArray$get", intLongType(), SparseLongArray.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(11, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(11, null, error); } }
    return (MethodHandle) linked.get(); }
  private static MethodType intLongType() { Class<?>[] parameters = {int.class}; return MethodType.methodType(long.class, parameters); }
  /**
   * The two-argument get reuses the name get but has its own type and handle, so it is kept in a
   * separate cell, 12.
   */
  private static long callGetWithDefault(SparseLongArray target, int key, long valueIfKeyNotFound) { Linkage linked = Linkage.cells.get(12);
    if (linked == null) { try { linked = Linkage.keep(12,
            Linkage.site(defaultBootstrap(), MethodHandles.lookup(), "get", selfIntLongToLongType(), getWithDefaultHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(12, null, error); } }
    try { return (long) ((CallSite) linked.get()).getTarget().invokeExact(target, key, valueIfKeyNotFound); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  private static MethodType selfIntLongToLongType() { Class<?>[] parameters = {SparseLongArray.class, int.class, long.class}; return MethodType.methodType(long.class, parameters); }
  /**
   * Because the lookup type is (int,long)long, findSpecial selects the two-argument get body
   * rather than the one-argument overload.
   */
  private static MethodHandle getWithDefaultHandle() { Linkage linked = Linkage.cells.get(13);
    if (linked == null) { try { linked = Linkage.keep(13,
        MethodHandles.lookup().findSpecial(SparseLongArray.class, "$$robo$$android_util_SparseLongArray$get", intLongToLongType(), SparseLongArray.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(13, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(13, null, error); } }
    return (MethodHandle) linked.get(); }
  private static MethodType intLongToLongType() { Class<?>[] parameters = {int.class, long.class}; return MethodType.methodType(long.class, parameters); }
  /**
   * Links delete in cell 14, with its direct handle in cell 15.
   */
  private static void callDelete(SparseLongArray target, int key) { Linkage linked = Linkage.cells.get(14);
    if (linked == null) { try { linked = Linkage.keep(14,
            Linkage.site(defaultBootstrap(), MethodHandles.lookup(), "delete", selfIntVoidType(), deleteHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(14, null, error); } }
    try { ((CallSite) linked.get()).getTarget().invokeExact(target, key); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  private static MethodHandle deleteHandle() { Linkage linked = Linkage.cells.get(15);
    if (linked == null) { try { linked = Linkage.keep(15,
        MethodHandles.lookup().findSpecial(SparseLongArray.class, "$$robo$$android_util_SparseLongArray$delete", intVoidType(), SparseLongArray.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(15, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(15, null, error); } }
    return (MethodHandle) linked.get(); }
  /**
   * Links removeAt in cell 16, with its direct handle in cell 17.
   */
  private static void callRemoveAt(SparseLongArray target, int index) { Linkage linked = Linkage.cells.get(16);
    if (linked == null) { try { linked = Linkage.keep(16,
            Linkage.site(defaultBootstrap(), MethodHandles.lookup(), "removeAt", selfIntVoidType(), removeAtHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(16, null, error); } }
    try { ((CallSite) linked.get()).getTarget().invokeExact(target, index); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  private static MethodHandle removeAtHandle() { Linkage linked = Linkage.cells.get(17);
    if (linked == null) { try { linked = Linkage.keep(17,
        MethodHandles.lookup().findSpecial(SparseLongArray.class, "$$robo$$android_util_SparseLongArray$removeAt", intVoidType(), SparseLongArray.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(17, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(17, null, error); } }
    return (MethodHandle) linked.get(); }
  /**
   * Links put in cell 18, with its direct handle in cell 19; append uses the same
   * receiver-int-long void type.
   */
  private static void callPut(SparseLongArray target, int key, long value) { Linkage linked = Linkage.cells.get(18);
    if (linked == null) { try { linked = Linkage.keep(18,
            Linkage.site(defaultBootstrap(), MethodHandles.lookup(), "put", selfIntLongVoidType(), putHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(18, null, error); } }
    try { ((CallSite) linked.get()).getTarget().invokeExact(target, key, value); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  private static MethodType selfIntLongVoidType() { Class<?>[] parameters = {SparseLongArray.class, int.class, long.class}; return MethodType.methodType(void.class, parameters); }
  private static MethodHandle putHandle() { Linkage linked = Linkage.cells.get(19);
    if (linked == null) { try { linked = Linkage.keep(19,
        MethodHandles.lookup().findSpecial(SparseLongArray.class, "$$robo$$android_util_SparseLongArray$put", intLongVoidType(), SparseLongArray.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(19, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(19, null, error); } }
    return (MethodHandle) linked.get(); }
  private static MethodType intLongVoidType() { Class<?>[] parameters = {int.class, long.class}; return MethodType.methodType(void.class, parameters); }
  /**
   * Links size in cell 20, with its direct handle in cell 21.
   */
  private static int callSize(SparseLongArray target) { Linkage linked = Linkage.cells.get(20);
    if (linked == null) { try { linked = Linkage.keep(20,
            Linkage.site(defaultBootstrap(), MethodHandles.lookup(), "size", selfIntType(), sizeHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(20, null, error); } }
    try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(target); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  private static MethodType selfIntType() { Class<?>[] parameters = {SparseLongArray.class}; return MethodType.methodType(int.class, parameters); }
  private static MethodHandle sizeHandle() { Linkage linked = Linkage.cells.get(21);
    if (linked == null) { try { linked = Linkage.keep(21,
        MethodHandles.lookup().findSpecial(SparseLongArray.class, "$$robo$$android_util_SparseLongArray$size", noArgsIntType(), SparseLongArray.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(21, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(21, null, error); } }
    return (MethodHandle) linked.get(); }
  private static MethodType noArgsIntType() { Class<?>[] parameters = {}; return MethodType.methodType(int.class, parameters); }
  /**
   * Links keyAt in cell 22, with its direct handle in cell 23; intIntType is also the lookup type
   * for indexOfKey.
   */
  private static int callKeyAt(SparseLongArray target, int index) { Linkage linked = Linkage.cells.get(22);
    if (linked == null) { try { linked = Linkage.keep(22,
            Linkage.site(defaultBootstrap(), MethodHandles.lookup(), "keyAt", selfIntIntType(), keyAtHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(22, null, error); } }
    try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(target, index); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  private static MethodType selfIntIntType() { Class<?>[] parameters = {SparseLongArray.class, int.class}; return MethodType.methodType(int.class, parameters); }
  private static MethodHandle keyAtHandle() { Linkage linked = Linkage.cells.get(23);
    if (linked == null) { try { linked = Linkage.keep(23,
        MethodHandles.lookup().findSpecial(SparseLongArray.class, "$$robo$$android_util_SparseLongArray$keyAt", intIntType(), SparseLongArray.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(23, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(23, null, error); } }
    return (MethodHandle) linked.get(); }
  private static MethodType intIntType() { Class<?>[] parameters = {int.class}; return MethodType.methodType(int.class, parameters); }
  /**
   * Links valueAt in cell 24, with its direct handle in cell 25.
   */
  private static long callValueAt(SparseLongArray target, int index) { Linkage linked = Linkage.cells.get(24);
    if (linked == null) { try { linked = Linkage.keep(24,
            Linkage.site(defaultBootstrap(), MethodHandles.lookup(), "valueAt", selfIntLongType(), valueAtHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(24, null, error); } }
    try { return (long) ((CallSite) linked.get()).getTarget().invokeExact(target, index); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  private static MethodHandle valueAtHandle() { Linkage linked = Linkage.cells.get(25);
    if (linked == null) { try { linked = Linkage.keep(25,
        MethodHandles.lookup().findSpecial(SparseLongArray.class, "$$robo$$android_util_SparseLongArray$valueAt", intLongType(), SparseLongArray.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(25, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(25, null, error); } }
    return (MethodHandle) linked.get(); }
  /**
   * Links indexOfKey in cell 26, with its direct handle in cell 27.
   */
  private static int callIndexOfKey(SparseLongArray target, int key) { Linkage linked = Linkage.cells.get(26);
    if (linked == null) { try { linked = Linkage.keep(26,
            Linkage.site(defaultBootstrap(), MethodHandles.lookup(), "indexOfKey", selfIntIntType(), indexOfKeyHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(26, null, error); } }
    try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(target, key); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  private static MethodHandle indexOfKeyHandle() { Linkage linked = Linkage.cells.get(27);
    if (linked == null) { try { linked = Linkage.keep(27,
        MethodHandles.lookup().findSpecial(SparseLongArray.class, "$$robo$$android_util_SparseLongArray$indexOfKey", intIntType(), SparseLongArray.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(27, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(27, null, error); } }
    return (MethodHandle) linked.get(); }
  /**
   * Links indexOfValue in cell 28, with its direct handle in cell 29; the value is a long, so the
   * type is receiver-long-to-int.
   */
  private static int callIndexOfValue(SparseLongArray target, long value) { Linkage linked = Linkage.cells.get(28);
    if (linked == null) { try { linked = Linkage.keep(28,
            Linkage.site(defaultBootstrap(), MethodHandles.lookup(), "indexOfValue", selfLongIntType(), indexOfValueHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(28, null, error); } }
    try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(target, value); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  private static MethodType selfLongIntType() { Class<?>[] parameters = {SparseLongArray.class, long.class}; return MethodType.methodType(int.class, parameters); }
  private static MethodHandle indexOfValueHandle() { Linkage linked = Linkage.cells.get(29);
    if (linked == null) { try { linked = Linkage.keep(29,
        MethodHandles.lookup().findSpecial(SparseLongArray.class, "$$robo$$android_util_SparseLongArray$indexOfValue", longIntType(), SparseLongArray.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(29, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(29, null, error); } }
    return (MethodHandle) linked.get(); }
  private static MethodType longIntType() { Class<?>[] parameters = {long.class}; return MethodType.methodType(int.class, parameters); }
  /**
   * Links clear in cell 30, with its direct handle in cell 31.
   */
  private static void callClear(SparseLongArray target) { Linkage linked = Linkage.cells.get(30);
    if (linked == null) { try { linked = Linkage.keep(30,
            Linkage.site(defaultBootstrap(), MethodHandles.lookup(), "clear", selfVoidType(), clearHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(30, null, error); } }
    try { ((CallSite) linked.get()).getTarget().invokeExact(target); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  private static MethodHandle clearHandle() { Linkage linked = Linkage.cells.get(31);
    if (linked == null) { try { linked = Linkage.keep(31,
        MethodHandles.lookup().findSpecial(SparseLongArray.class, "$$robo$$android_util_SparseLongArray$clear", noArgsVoidType(), SparseLongArray.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(31, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(31, null, error); } }
    return (MethodHandle) linked.get(); }
  /**
   * Links append in cell 32, with its direct handle in cell 33.
   */
  private static void callAppend(SparseLongArray target, int key, long value) { Linkage linked = Linkage.cells.get(32);
    if (linked == null) { try { linked = Linkage.keep(32,
            Linkage.site(defaultBootstrap(), MethodHandles.lookup(), "append", selfIntLongVoidType(), appendHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(32, null, error); } }
    try { ((CallSite) linked.get()).getTarget().invokeExact(target, key, value); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  private static MethodHandle appendHandle() { Linkage linked = Linkage.cells.get(33);
    if (linked == null) { try { linked = Linkage.keep(33,
        MethodHandles.lookup().findSpecial(SparseLongArray.class, "$$robo$$android_util_SparseLongArray$append", intLongVoidType(), SparseLongArray.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(33, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(33, null, error); } }
    return (MethodHandle) linked.get(); }
  /**
   * Links toString in cell 34, with its direct handle in cell 35.
   */
  private static String callToString(SparseLongArray target) { Linkage linked = Linkage.cells.get(34);
    if (linked == null) { try { linked = Linkage.keep(34,
            Linkage.site(defaultBootstrap(), MethodHandles.lookup(), "toString", selfToStringType(), toStringHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(34, null, error); } }
    try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(target); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  private static MethodType selfToStringType() { Class<?>[] parameters = {SparseLongArray.class}; return MethodType.methodType(String.class, parameters); }
  private static MethodHandle toStringHandle() { Linkage linked = Linkage.cells.get(35);
    if (linked == null) { try { linked = Linkage.keep(35,
        MethodHandles.lookup().findSpecial(SparseLongArray.class, "$$robo$$android_util_SparseLongArray$toString", noArgsStringType(), SparseLongArray.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(35, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(35, null, error); } }
    return (MethodHandle) linked.get(); }
  private static MethodType noArgsStringType() { Class<?>[] parameters = {}; return MethodType.methodType(String.class, parameters); }
  /**
   * Links through a third bootstrap, bootstrapInit, passing only the lookup, the name initializing
   * and a receiver-to-Object type, with no direct handle; the site lives in cell 36, and whatever
   * it returns becomes __robo_data__.
   */
  private static Object initializeData(SparseLongArray target) { Linkage linked = Linkage.cells.get(36);
    if (linked == null) { try { linked = Linkage.keep(36,
            Linkage.site(initBootstrap(), MethodHandles.lookup(), "initializing", selfObjectType()), null); } catch (LinkageError error) { linked = Linkage.keep(36, null, error); } }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
  /**
   * Caches the bootstrapInit handle in cell 37; lookup failures are converted and cached just as
   * for the other bootstraps.
   */
  private static MethodHandle initBootstrap() { Linkage linked = Linkage.cells.get(37);
    if (linked == null) { try { linked = Linkage.keep(37,
        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(37, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(37, null, error); } }
    return (MethodHandle) linked.get(); }
  private static MethodType initBootstrapType() { Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class}; return MethodType.methodType(CallSite.class, parameters); }
  private static MethodType selfObjectType() { Class<?>[] parameters = {SparseLongArray.class}; return MethodType.methodType(Object.class, parameters); }
  /**
   * Holds either a linked value or the LinkageError that stopped the linking, one per cell.
   */
  private static final class Linkage {
    /**
     * There are 38 cells, indices 0 to 37, and each index is used by exactly one helper above. The
     * array is static, so a link made for one instance serves all others.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(38); final Object value; final LinkageError error;
    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
    /**
     * compareAndSet from null lets only the first writer win when two threads link the same cell
     * at once. Both then read cells.get(cell), so they use the same stored entry, and a stored
     * error is never replaced by a later success.
     */
    static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }
    /**
     * A cached failure is thrown on every call, so a cell that failed to link never retries.
     */
    Object get() { if (error != null) { throw error; } return value; }
    /**
     * arguments[2] is the requested call-site type, since the arguments are ordered lookup, name,
     * type and then extras. A non-CallSite result or a target of another type throws inside the
     * try, is caught as a Throwable and leaves as a BootstrapMethodError, which callers catch as a
     * LinkageError and cache; Errors thrown by the bootstrap pass through unwrapped.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) { try { Object made = bootstrap.invokeWithArguments(arguments); if (!(made instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite) made).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); } return made; } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }
    static Object constant(MethodHandle bootstrap, Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }
    /**
     * A LinkageError cause is returned as is. Otherwise it starts from
     * IncompatibleClassChangeError and swaps in the matching error for access, method or field
     * failures. For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
     * whose cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException thrown) { if (thrown.getCause() instanceof LinkageError) { return (LinkageError) thrown.getCause(); } LinkageError error = new IncompatibleClassChangeError(thrown.getMessage()); if (thrown instanceof IllegalAccessException) { error = new IllegalAccessError(thrown.getMessage()); } if (thrown instanceof NoSuchMethodException) { error = new NoSuchMethodError(thrown.getMessage()); } if (thrown instanceof NoSuchFieldException) { error = new NoSuchFieldError(thrown.getMessage()); } error.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return error; }
    /**
     * The unchecked cast lets any Throwable, checked ones included, escape without being declared.
     * The method never returns, and its RuntimeException return type lets callers write throw
     * Linkage.pass(thrown) so that each catch block ends in a throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
  }
}
