/*
 * Presents an array of child cursors as one cursor whose rows are the children's rows laid end to
 * end in array order, with null entries skipped. onMove turns a merged position into a child and a
 * position inside it, and stores that child in mCursor. Every column getter then reads from
 * mCursor, so a move has to succeed before columns are read. Lifecycle and observer calls are
 * passed on to each non-null child. Each public method reaches its private body through a call
 * site linked on first use by InvokeDynamicSupport, and Linkage$ caches each linked site, handle
 * or linkage error in a numbered cell shared by all instances.
 */
package android.database;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject by keeping per-instance data in __robo_data__, which $$robo$init fills
 * and $$robo$getData returns.
 */
public class MergeCursor extends AbstractCursor implements ShadowedObject {

  /**
   * Constructor body, run through site$0. The same mObserver is registered on every non-null
   * child, so a change in any one of them resets this cursor's position. cursors[0] becomes the
   * initial current child, so the array needs at least one element: an empty array throws
   * ArrayIndexOutOfBoundsException and a null array throws NullPointerException. A null first
   * element just leaves mCursor null until a move.
   */
  private void $$robo$$android_database_MergeCursor$__constructor__(Cursor[] cursors) {
    // One anonymous observer, held in mObserver, serves all children; it does not move any child
    // itself, it only drops the merged position.
    mObserver = new DataSetObserver() {
      @Override public void onChanged() {
        // force the next move to reposition the child cursors
        mPos = -1;
      }

      @Override public void onInvalidated() {
        // Invalidation of any child is handled the same way as a change: mPos goes back to -1,
        // before the first merged row.
        mPos = -1;
      }
    };
    // The caller's array itself is kept, not a copy, so every later loop sees whatever the array
    // holds at that time.
    mCursors = cursors;
    mCursor = cursors[0];
    for (int i = 0; i < mCursors.length; i++) {
      if (mCursors[i] != null) {
          mCursors[i].registerDataSetObserver(mObserver);
      }
    }
  }

  /**
   * Sums the children's counts, skipping null entries; for children with 3 rows, null and 2 rows
   * the result is 5. An array whose entries are all null gives 0.
   */
  private final int $$robo$$android_database_MergeCursor$getCount() {
    int count = 0;
    for (int i = 0, length = mCursors.length; i < length; i++) {
      if (mCursors[i] != null) {
        count += mCursors[i].getCount();
      }
    }
    return count;
  }
  
  /**
   * Walks the children in order while rowCount holds the number of merged rows before the current
   * child. The first child whose range covers newPosition becomes mCursor and is moved to
   * newPosition - rowCount. Example with counts 3, null, 2 and newPosition 4: 4 is not below 0 +
   * 3, so rowCount becomes 3; the null is skipped; 4 is below 3 + 2, so the third child moves to
   * its row 1. A position at or past the total leaves mCursor null and returns false.
   */
  private final boolean $$robo$$android_database_MergeCursor$onMove(int oldPosition, int newPosition) {
    int cursorPosition = newPosition;
    int rowCount = 0;
    // Cleared before the search so that a miss leaves no current child; getColumnNames then
    // returns an empty array, while the typed getters would dereference null.
    mCursor = null;
    for (int i = 0, length = mCursors.length; i < length; i++) {
      if (mCursors[i] == null)
        continue;
      // Strict less-than: a position equal to rowCount plus a child's count belongs to the next
      // child, so position 3 with a first child of 3 rows goes to the next non-null child. A
      // negative position such as -1 is below 0 + count for a first non-null child with zero or
      // more rows, so that child is chosen and receives the same negative value.
      if (cursorPosition < rowCount + mCursors[i].getCount()) {
        mCursor = mCursors[i];
        break;
      } else {
        rowCount += mCursors[i].getCount();
      }
    }
    if (mCursor != null) {
      // The child's own moveToPosition result becomes this move's result, so a child refusing the
      // local row makes the whole move fail.
      boolean success = mCursor.moveToPosition(newPosition - rowCount);
      return success;
    }
    return false;
  }

  /**
   * Each typed getter reads the column from mCursor, the child picked by the last onMove. The
   * column index is therefore read in that child's own column layout, and a move must have found a
   * child first.
   */
  private final String $$robo$$android_database_MergeCursor$getString(int column) {
    return mCursor.getString(column);
  }

  private final short $$robo$$android_database_MergeCursor$getShort(int column) {
    return mCursor.getShort(column);
  }

  private final int $$robo$$android_database_MergeCursor$getInt(int column) {
    return mCursor.getInt(column);
  }

  private final long $$robo$$android_database_MergeCursor$getLong(int column) {
    return mCursor.getLong(column);
  }

  private final float $$robo$$android_database_MergeCursor$getFloat(int column) {
    return mCursor.getFloat(column);
  }

  private final double $$robo$$android_database_MergeCursor$getDouble(int column) {
    return mCursor.getDouble(column);
  }

  /**
   * Returns the current child's type code, so the type reported for one column index can change as
   * the position crosses into another child.
   */
  private final int $$robo$$android_database_MergeCursor$getType(int column) {
    return mCursor.getType(column);
  }

  /**
   * Null-ness comes from the current child's row alone.
   */
  private final boolean $$robo$$android_database_MergeCursor$isNull(int column) {
    return mCursor.isNull(column);
  }

  private final byte[] $$robo$$android_database_MergeCursor$getBlob(int column) {
    return mCursor.getBlob(column);
  }

  /**
   * Names come from the current child only, so when children have different columns the answer
   * changes as the position moves between them. With no current child, after a failed move or when
   * the first element was null, an empty array is returned instead of failing.
   */
  private final String[] $$robo$$android_database_MergeCursor$getColumnNames() {
    if (mCursor != null) {
      return mCursor.getColumnNames();
    } else {
      return new String[0];
    }
  }

  /**
   * Each non-null child is deactivated first, then AbstractCursor's own deactivate runs. If a
   * child throws, later children and the superclass call are skipped.
   */
  private final void $$robo$$android_database_MergeCursor$deactivate() {
      for (int i = 0, length = mCursors.length; i < length; i++) {
          if (mCursors[i] != null) {
              mCursors[i].deactivate();
          }
      }
      super.deactivate();
  }

  /**
   * Same order as deactivate: children first, superclass last; an exception from one child's close
   * stops the loop before the remaining children and super.close().
   */
  private final void $$robo$$android_database_MergeCursor$close() {
    for (int i = 0, length = mCursors.length; i < length; i++) {
      if (mCursors[i] != null) {
        mCursors[i].close();
      }
    }
    super.close();
  }

  /**
   * The observer is attached to each non-null child and not to this cursor, so a content change in
   * any child reaches it directly.
   */
  private final void $$robo$$android_database_MergeCursor$registerContentObserver(ContentObserver observer) {
    for (int i = 0, length = mCursors.length; i < length; i++) {
      if (mCursors[i] != null) {
        mCursors[i].registerContentObserver(observer);
      }
    }
  }

  /**
   * Each child removes the observer on its own, so the same instance that was registered must be
   * passed.
   */
  private final void $$robo$$android_database_MergeCursor$unregisterContentObserver(ContentObserver observer) {
    for (int i = 0, length = mCursors.length; i < length; i++) {
      if (mCursors[i] != null) {
        mCursors[i].unregisterContentObserver(observer);
      }
    }
  }

  /**
   * Caller observers sit on the children alongside the internal mObserver, so a change in a child
   * notifies both.
   */
  private final void $$robo$$android_database_MergeCursor$registerDataSetObserver(DataSetObserver observer) {
    for (int i = 0, length = mCursors.length; i < length; i++) {
      if (mCursors[i] != null) {
        mCursors[i].registerDataSetObserver(observer);
      }
    }
  }

  private final void $$robo$$android_database_MergeCursor$unregisterDataSetObserver(DataSetObserver observer) {
    for (int i = 0, length = mCursors.length; i < length; i++) {
      if (mCursors[i] != null) {
        mCursors[i].unregisterDataSetObserver(observer);
      }
    }
  }

  /**
   * Requeries every child cursor, stopping at the first one that fails.
   */
  private final boolean $$robo$$android_database_MergeCursor$requery() {
    // Null entries count as success, so an array holding only nulls returns true. Children after
    // the first failure are not requeried, while earlier ones already were. mPos is not reset
    // here; that happens through mObserver if a child notifies its observers.
    for (int i = 0, length = mCursors.length; i < length; i++) {
      if (mCursors[i] == null)
        continue;
      if (!mCursors[i].requery()) {
        return false;
      }
    }
    return true;
  }

  /**
   * A single observer instance, created in the constructor body and registered on every non-null
   * child.
   */
  private DataSetObserver mObserver;

  /**
   * Children in merge order; entries may be null and every loop skips them.
   */
  private Cursor mCursors[];
  /**
   * Child holding the current row, set by onMove; null after a failed search, and null before the
   * first move when the first element was null.
   */
  private Cursor mCursor;

    /**
     * Sets up only the per-instance data; mCursors stays null, so the methods that loop over
     * children need an instance built with the array constructor.
     */
    public MergeCursor() {
        $$robo$init();
    }

    /**
     * Instance registry.
     */
    public transient java.lang.Object __robo_data__;

    @Override
    protected void $$robo$init() {
        // The null check makes repeated calls keep the first value. The array constructor calls
        // this before site$0, so the data exists before the constructor body runs.
        if (__robo_data__ == null) {
            // The value comes from the call site that site$20 links under the name "initializing".
            __robo_data__ = site$20(this);
        }
    }

    /**
     * Returns the data stored by $$robo$init, or null if it has not run.
     */
    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

/**
 * Runs the constructor body directly, without the call site that site$0 goes through.
 */
private void __constructor__(Cursor[] cursors) {
    $$robo$$android_database_MergeCursor$__constructor__(cursors);
}

public MergeCursor(Cursor[] cursors) {
    // Data is set up first so it exists when site$0 links and runs the constructor body.
    $$robo$init();
    site$0(this, cursors);
}

/**
 * Links and runs the call site for the constructor body, cached in cell 0. On first use it calls
 * the bootstrap from handle$0 with this class's lookup, the name "__constructor__", the call type
 * from type$1, the direct handle from handle$1 and the extra argument 0. If two threads link at
 * once, Linkage$.keep keeps whichever entry was stored first and both use it. A LinkageError is
 * cached too, so every later call rethrows it without linking again.
 */
private static void site$0(MergeCursor self, Cursor[] cursors) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
        try {
            linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(0, null, e);
        }
    }
    // invokeExact is typed by the static argument types MergeCursor and Cursor[] with no result,
    // which is exactly type$1.
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(self, cursors);
    } catch (Throwable __t) {
        // pass throws t as it is, checked or not, so exceptions from the body reach the caller
        // unwrapped; the throw keyword is there only because pass is declared to return a value.
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

/**
 * Handle to the static InvokeDynamicSupport.bootstrap, cached in cell 1 and shared by every site
 * method except site$20. A missing or inaccessible method is turned into the matching LinkageError
 * by Linkage$.failure and cached like any other linkage error.
 */
private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
        try {
            linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(1, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(1, null, e);
        }
    }
    // Returns the handle, or throws the cached error on this and every later call.
    return (MethodHandle) linked.get();
}

/**
 * Must match bootstrap's declared signature exactly for findStatic to find it: lookup, name, call
 * type, target handle and an int, returning a CallSite.
 */
private static MethodType type$0() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
}

/**
 * Call type of the site, receiver included; Linkage$.site checks that the linked target has
 * exactly this type.
 */
private static MethodType type$1() {
    Class<?>[] parameters = { MergeCursor.class, Cursor[].class };
    return MethodType.methodType(void.class, parameters);
}

/**
 * findSpecial with MergeCursor as the special caller binds to this class's own private body
 * without virtual dispatch. The type passed leaves out the receiver; the found handle takes
 * MergeCursor as its first parameter, giving (MergeCursor, Cursor[])void. Cached in cell 2.
 */
private static MethodHandle handle$1() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
        try {
            linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$__constructor__", type$2(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(2, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(2, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

/**
 * Body type without the receiver, as findSpecial expects.
 */
private static MethodType type$2() {
    Class<?>[] parameters = { Cursor[].class };
    return MethodType.methodType(void.class, parameters);
}

public int getCount() {
    return site$1(this);
}

/**
 * Same linking pattern as site$0. From here on site$n keeps its site in cell 2n + 1 and its handle
 * in cell 2n + 2, so site$1 uses cells 3 and 4.
 */
private static int site$1(MergeCursor self) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
        try {
            linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "getCount", type$3(), handle$2(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(3, null, e);
        }
    }
    try {
        // The (int) cast sets the result type that invokeExact checks, matching the
        // (MergeCursor)int of type$3.
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodType type$3() {
    Class<?>[] parameters = { MergeCursor.class };
    return MethodType.methodType(int.class, parameters);
}

private static MethodHandle handle$2() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
        try {
            linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$getCount", type$4(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(4, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(4, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType type$4() {
    Class<?>[] parameters = {  };
    return MethodType.methodType(int.class, parameters);
}

public boolean onMove(int oldPosition, int newPosition) {
    return site$2(this, oldPosition, newPosition);
}

/**
 * Site in cell 5 and handle in cell 6, typed (MergeCursor, int, int)boolean by type$5.
 */
private static boolean site$2(MergeCursor self, int oldPosition, int newPosition) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
        try {
            linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "onMove", type$5(), handle$3(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(5, null, e);
        }
    }
    try {
        // Both positions are passed as int and the result cast to boolean so the exact call type
        // equals type$5.
        return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, oldPosition, newPosition);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodType type$5() {
    Class<?>[] parameters = { MergeCursor.class, int.class, int.class };
    return MethodType.methodType(boolean.class, parameters);
}

private static MethodHandle handle$3() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
        try {
            linked = Linkage$.keep(6, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$onMove", type$6(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(6, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(6, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType type$6() {
    Class<?>[] parameters = { int.class, int.class };
    return MethodType.methodType(boolean.class, parameters);
}

public String getString(int column) {
    return site$3(this, column);
}

private static String site$3(MergeCursor self, int column) {
    Linkage$ linked = Linkage$.cells.get(7);
    if (linked == null) {
        try {
            linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "getString", type$7(), handle$4(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(7, null, e);
        }
    }
    try {
        // The (String) cast makes the exact call type return String, matching type$7.
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(self, column);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodType type$7() {
    Class<?>[] parameters = { MergeCursor.class, int.class };
    return MethodType.methodType(String.class, parameters);
}

private static MethodHandle handle$4() {
    Linkage$ linked = Linkage$.cells.get(8);
    if (linked == null) {
        try {
            linked = Linkage$.keep(8, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$getString", type$8(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(8, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(8, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType type$8() {
    Class<?>[] parameters = { int.class };
    return MethodType.methodType(String.class, parameters);
}

public short getShort(int column) {
    return site$4(this, column);
}

private static short site$4(MergeCursor self, int column) {
    Linkage$ linked = Linkage$.cells.get(9);
    if (linked == null) {
        try {
            linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "getShort", type$9(), handle$5(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(9, null, e);
        }
    }
    try {
        // The (short) cast keeps the exact call type at (MergeCursor, int)short as in type$9.
        return (short) ((CallSite) linked.get()).getTarget().invokeExact(self, column);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodType type$9() {
    Class<?>[] parameters = { MergeCursor.class, int.class };
    return MethodType.methodType(short.class, parameters);
}

private static MethodHandle handle$5() {
    Linkage$ linked = Linkage$.cells.get(10);
    if (linked == null) {
        try {
            linked = Linkage$.keep(10, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$getShort", type$10(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(10, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(10, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType type$10() {
    Class<?>[] parameters = { int.class };
    return MethodType.methodType(short.class, parameters);
}

public int getInt(int column) {
    return site$5(this, column);
}

private static int site$5(MergeCursor self, int column) {
    Linkage$ linked = Linkage$.cells.get(11);
    if (linked == null) {
        try {
            linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "getInt", type$11(), handle$6(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(11, null, e);
        }
    }
    try {
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(self, column);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodType type$11() {
    Class<?>[] parameters = { MergeCursor.class, int.class };
    return MethodType.methodType(int.class, parameters);
}

private static MethodHandle handle$6() {
    Linkage$ linked = Linkage$.cells.get(12);
    if (linked == null) {
        try {
            linked = Linkage$.keep(12, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$getInt", type$12(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(12, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(12, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType type$12() {
    Class<?>[] parameters = { int.class };
    return MethodType.methodType(int.class, parameters);
}

public long getLong(int column) {
    return site$6(this, column);
}

private static long site$6(MergeCursor self, int column) {
    Linkage$ linked = Linkage$.cells.get(13);
    if (linked == null) {
        try {
            linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "getLong", type$13(), handle$7(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(13, null, e);
        }
    }
    try {
        return (long) ((CallSite) linked.get()).getTarget().invokeExact(self, column);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodType type$13() {
    Class<?>[] parameters = { MergeCursor.class, int.class };
    return MethodType.methodType(long.class, parameters);
}

private static MethodHandle handle$7() {
    Linkage$ linked = Linkage$.cells.get(14);
    if (linked == null) {
        try {
            linked = Linkage$.keep(14, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$getLong", type$14(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(14, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(14, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType type$14() {
    Class<?>[] parameters = { int.class };
    return MethodType.methodType(long.class, parameters);
}

public float getFloat(int column) {
    return site$7(this, column);
}

private static float site$7(MergeCursor self, int column) {
    Linkage$ linked = Linkage$.cells.get(15);
    if (linked == null) {
        try {
            linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "getFloat", type$15(), handle$8(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(15, null, e);
        }
    }
    try {
        return (float) ((CallSite) linked.get()).getTarget().invokeExact(self, column);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodType type$15() {
    Class<?>[] parameters = { MergeCursor.class, int.class };
    return MethodType.methodType(float.class, parameters);
}

private static MethodHandle handle$8() {
    Linkage$ linked = Linkage$.cells.get(16);
    if (linked == null) {
        try {
            linked = Linkage$.keep(16, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$getFloat", type$16(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(16, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(16, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType type$16() {
    Class<?>[] parameters = { int.class };
    return MethodType.methodType(float.class, parameters);
}

public double getDouble(int column) {
    return site$8(this, column);
}

private static double site$8(MergeCursor self, int column) {
    Linkage$ linked = Linkage$.cells.get(17);
    if (linked == null) {
        try {
            linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "getDouble", type$17(), handle$9(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(17, null, e);
        }
    }
    try {
        return (double) ((CallSite) linked.get()).getTarget().invokeExact(self, column);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodType type$17() {
    Class<?>[] parameters = { MergeCursor.class, int.class };
    return MethodType.methodType(double.class, parameters);
}

private static MethodHandle handle$9() {
    Linkage$ linked = Linkage$.cells.get(18);
    if (linked == null) {
        try {
            linked = Linkage$.keep(18, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$getDouble", type$18(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(18, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(18, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType type$18() {
    Class<?>[] parameters = { int.class };
    return MethodType.methodType(double.class, parameters);
}

public int getType(int column) {
    return site$9(this, column);
}

private static int site$9(MergeCursor self, int column) {
    Linkage$ linked = Linkage$.cells.get(19);
    if (linked == null) {
        try {
            // Reuses type$11 from getInt, because getType has the same (MergeCursor, int)int
            // shape; the site still gets its own cell 19.
            linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "getType", type$11(), handle$10(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(19, null, e);
        }
    }
    try {
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(self, column);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodHandle handle$10() {
    Linkage$ linked = Linkage$.cells.get(20);
    if (linked == null) {
        try {
            // Reuses the receiver-less int-to-int type$12 for the same reason.
            linked = Linkage$.keep(20, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$getType", type$12(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(20, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(20, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

public boolean isNull(int column) {
    return site$10(this, column);
}

private static boolean site$10(MergeCursor self, int column) {
    Linkage$ linked = Linkage$.cells.get(21);
    if (linked == null) {
        try {
            linked = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "isNull", type$19(), handle$11(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(21, null, e);
        }
    }
    try {
        return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, column);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodType type$19() {
    Class<?>[] parameters = { MergeCursor.class, int.class };
    return MethodType.methodType(boolean.class, parameters);
}

private static MethodHandle handle$11() {
    Linkage$ linked = Linkage$.cells.get(22);
    if (linked == null) {
        try {
            linked = Linkage$.keep(22, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$isNull", type$20(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(22, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(22, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType type$20() {
    Class<?>[] parameters = { int.class };
    return MethodType.methodType(boolean.class, parameters);
}

public byte[] getBlob(int column) {
    return site$11(this, column);
}

private static byte[] site$11(MergeCursor self, int column) {
    Linkage$ linked = Linkage$.cells.get(23);
    if (linked == null) {
        try {
            linked = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "getBlob", type$21(), handle$12(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(23, null, e);
        }
    }
    try {
        return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(self, column);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodType type$21() {
    Class<?>[] parameters = { MergeCursor.class, int.class };
    return MethodType.methodType(byte[].class, parameters);
}

private static MethodHandle handle$12() {
    Linkage$ linked = Linkage$.cells.get(24);
    if (linked == null) {
        try {
            linked = Linkage$.keep(24, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$getBlob", type$22(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(24, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(24, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType type$22() {
    Class<?>[] parameters = { int.class };
    return MethodType.methodType(byte[].class, parameters);
}

public String[] getColumnNames() {
    return site$12(this);
}

/**
 * No column argument here; the call type is (MergeCursor)String[] from type$23.
 */
private static String[] site$12(MergeCursor self) {
    Linkage$ linked = Linkage$.cells.get(25);
    if (linked == null) {
        try {
            linked = Linkage$.keep(25, Linkage$.site(handle$0(), MethodHandles.lookup(), "getColumnNames", type$23(), handle$13(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(25, null, e);
        }
    }
    try {
        return (String[]) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodType type$23() {
    Class<?>[] parameters = { MergeCursor.class };
    return MethodType.methodType(String[].class, parameters);
}

private static MethodHandle handle$13() {
    Linkage$ linked = Linkage$.cells.get(26);
    if (linked == null) {
        try {
            linked = Linkage$.keep(26, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$getColumnNames", type$24(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(26, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(26, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType type$24() {
    Class<?>[] parameters = {  };
    return MethodType.methodType(String[].class, parameters);
}

public void deactivate() {
    site$13(this);
}

private static void site$13(MergeCursor self) {
    Linkage$ linked = Linkage$.cells.get(27);
    if (linked == null) {
        try {
            linked = Linkage$.keep(27, Linkage$.site(handle$0(), MethodHandles.lookup(), "deactivate", type$25(), handle$14(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(27, null, e);
        }
    }
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodType type$25() {
    Class<?>[] parameters = { MergeCursor.class };
    return MethodType.methodType(void.class, parameters);
}

private static MethodHandle handle$14() {
    Linkage$ linked = Linkage$.cells.get(28);
    if (linked == null) {
        try {
            linked = Linkage$.keep(28, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$deactivate", type$26(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(28, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(28, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType type$26() {
    Class<?>[] parameters = {  };
    return MethodType.methodType(void.class, parameters);
}

public void close() {
    site$14(this);
}

private static void site$14(MergeCursor self) {
    Linkage$ linked = Linkage$.cells.get(29);
    if (linked == null) {
        try {
            // Reuses type$25, the (MergeCursor)void type of deactivate, since close also takes
            // nothing and returns nothing.
            linked = Linkage$.keep(29, Linkage$.site(handle$0(), MethodHandles.lookup(), "close", type$25(), handle$15(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(29, null, e);
        }
    }
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodHandle handle$15() {
    Linkage$ linked = Linkage$.cells.get(30);
    if (linked == null) {
        try {
            // Reuses type$26, the ()void body type.
            linked = Linkage$.keep(30, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$close", type$26(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(30, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(30, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

public void registerContentObserver(ContentObserver observer) {
    site$15(this, observer);
}

private static void site$15(MergeCursor self, ContentObserver observer) {
    Linkage$ linked = Linkage$.cells.get(31);
    if (linked == null) {
        try {
            linked = Linkage$.keep(31, Linkage$.site(handle$0(), MethodHandles.lookup(), "registerContentObserver", type$27(), handle$16(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(31, null, e);
        }
    }
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(self, observer);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodType type$27() {
    Class<?>[] parameters = { MergeCursor.class, ContentObserver.class };
    return MethodType.methodType(void.class, parameters);
}

private static MethodHandle handle$16() {
    Linkage$ linked = Linkage$.cells.get(32);
    if (linked == null) {
        try {
            linked = Linkage$.keep(32, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$registerContentObserver", type$28(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(32, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(32, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType type$28() {
    Class<?>[] parameters = { ContentObserver.class };
    return MethodType.methodType(void.class, parameters);
}

public void unregisterContentObserver(ContentObserver observer) {
    site$16(this, observer);
}

private static void site$16(MergeCursor self, ContentObserver observer) {
    Linkage$ linked = Linkage$.cells.get(33);
    if (linked == null) {
        try {
            // Shares type$27 with registerContentObserver, as both take one ContentObserver and
            // return nothing.
            linked = Linkage$.keep(33, Linkage$.site(handle$0(), MethodHandles.lookup(), "unregisterContentObserver", type$27(), handle$17(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(33, null, e);
        }
    }
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(self, observer);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodHandle handle$17() {
    Linkage$ linked = Linkage$.cells.get(34);
    if (linked == null) {
        try {
            linked = Linkage$.keep(34, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$unregisterContentObserver", type$28(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(34, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(34, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

public void registerDataSetObserver(DataSetObserver observer) {
    site$17(this, observer);
}

private static void site$17(MergeCursor self, DataSetObserver observer) {
    Linkage$ linked = Linkage$.cells.get(35);
    if (linked == null) {
        try {
            linked = Linkage$.keep(35, Linkage$.site(handle$0(), MethodHandles.lookup(), "registerDataSetObserver", type$29(), handle$18(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(35, null, e);
        }
    }
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(self, observer);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodType type$29() {
    Class<?>[] parameters = { MergeCursor.class, DataSetObserver.class };
    return MethodType.methodType(void.class, parameters);
}

private static MethodHandle handle$18() {
    Linkage$ linked = Linkage$.cells.get(36);
    if (linked == null) {
        try {
            linked = Linkage$.keep(36, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$registerDataSetObserver", type$30(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(36, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(36, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType type$30() {
    Class<?>[] parameters = { DataSetObserver.class };
    return MethodType.methodType(void.class, parameters);
}

public void unregisterDataSetObserver(DataSetObserver observer) {
    site$18(this, observer);
}

private static void site$18(MergeCursor self, DataSetObserver observer) {
    Linkage$ linked = Linkage$.cells.get(37);
    if (linked == null) {
        try {
            // Shares type$29 with registerDataSetObserver; its handle reuses type$30.
            linked = Linkage$.keep(37, Linkage$.site(handle$0(), MethodHandles.lookup(), "unregisterDataSetObserver", type$29(), handle$19(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(37, null, e);
        }
    }
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(self, observer);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodHandle handle$19() {
    Linkage$ linked = Linkage$.cells.get(38);
    if (linked == null) {
        try {
            linked = Linkage$.keep(38, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$unregisterDataSetObserver", type$30(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(38, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(38, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

public boolean requery() {
    return site$19(this);
}

private static boolean site$19(MergeCursor self) {
    Linkage$ linked = Linkage$.cells.get(39);
    if (linked == null) {
        try {
            linked = Linkage$.keep(39, Linkage$.site(handle$0(), MethodHandles.lookup(), "requery", type$31(), handle$20(), 0), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(39, null, e);
        }
    }
    try {
        return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

private static MethodType type$31() {
    Class<?>[] parameters = { MergeCursor.class };
    return MethodType.methodType(boolean.class, parameters);
}

private static MethodHandle handle$20() {
    Linkage$ linked = Linkage$.cells.get(40);
    if (linked == null) {
        try {
            linked = Linkage$.keep(40, MethodHandles.lookup().findSpecial(MergeCursor.class, "$$robo$$android_database_MergeCursor$requery", type$32(), MergeCursor.class), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(40, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(40, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType type$32() {
    Class<?>[] parameters = {  };
    return MethodType.methodType(boolean.class, parameters);
}

/**
 * Produces the per-instance data for $$robo$init. Unlike the other sites it links with
 * bootstrapInit from handle$21, under the name "initializing", with the type (MergeCursor)Object
 * and no extra arguments; the site is cached in cell 41.
 */
private static Object site$20(MergeCursor self) {
    Linkage$ linked = Linkage$.cells.get(41);
    if (linked == null) {
        try {
            linked = Linkage$.keep(41, Linkage$.site(handle$21(), MethodHandles.lookup(), "initializing", type$34()), null);
        } catch (LinkageError e) {
            linked = Linkage$.keep(41, null, e);
        }
    }
    try {
        return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable __t) {
        throw Linkage$.<RuntimeException>pass(__t);
    }
}

/**
 * Cached in cell 42, the last of the 43 cells.
 */
private static MethodHandle handle$21() {
    Linkage$ linked = Linkage$.cells.get(42);
    if (linked == null) {
        try {
            linked = Linkage$.keep(42, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$33()), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(42, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(42, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

/**
 * bootstrapInit takes only the lookup, name and call type, without the handle and int that
 * bootstrap takes.
 */
private static MethodType type$33() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
}

private static MethodType type$34() {
    Class<?>[] parameters = { MergeCursor.class };
    return MethodType.methodType(Object.class, parameters);
}

/**
 * Caches the linked call sites and method handles, one per cell, along with
 * any linkage error raised while resolving them.
 */
private static final class Linkage$ {

  /**
   * 43 cells for indices 0 to 42, one per site or handle above; AtomicReferenceArray makes an
   * entry stored by one thread visible to others without locking.
   */
  static final AtomicReferenceArray<Linkage$> cells
      = new AtomicReferenceArray<>(43);

  /**
   * The linked CallSite or MethodHandle; null when error is set.
   */
  final Object value;

  /**
   * Linkage error from the winning link attempt, or null on success.
   */
  final LinkageError error;

  Linkage$(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  static Linkage$ keep(int cell, Object value, LinkageError error) {
    // compareAndSet only replaces null, so the first entry stored for a cell wins. A thread that
    // loses the race drops its own entry and returns the winner's, whether that is a success or an
    // error.
    cells.compareAndSet(cell, null, new Linkage$(value, error));
    return cells.get(cell);
  }

  Object get() {
    if (error != null) {
      // The same cached error object is thrown on each call, so a failed link stays failed for the
      // life of the class.
      throw error;
    }
    return value;
  }

  /**
   * arguments are the lookup, name, call type and any extra values, in that order, so arguments[2]
   * is the requested call type. For site$1 that is (MergeCursor)int, and a site whose target has
   * any other type is rejected. The ClassCastException and WrongMethodTypeException thrown by
   * these checks are not Errors, so they end up wrapped in BootstrapMethodError, which is a
   * LinkageError and is cached by the site methods.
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
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * Checks that the bootstrap takes at least two parameters with a Lookup first, then runs it and
   * passes the result through an identity handle of the class in arguments[2], which casts the
   * value, or unboxes it for a primitive class, to that type. Failures other than Errors are
   * wrapped in BootstrapMethodError as in site.
   */
  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
      if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) arguments[2])
          .invoke(bootstrap.invokeWithArguments(arguments));
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * Maps a reflective lookup failure to a LinkageError. A cause that is already a LinkageError is
   * returned as is. Otherwise IllegalAccessException gives IllegalAccessError,
   * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError,
   * and anything else gives IncompatibleClassChangeError, each keeping the message. A
   * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that exception.
   */
  static LinkageError failure(ReflectiveOperationException e) {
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
    // The cause is e's own cause when it has one, otherwise e itself.
    error.initCause(e.getCause() == null ? e : e.getCause());
    return error;
  }

  /**
   * The cast to T is unchecked and erased, so t leaves as itself, checked or not, and the caller
   * needs no throws clause; the declared RuntimeException result is never returned.
   */
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    throw (T) t;
  }
}
}
