/*
 * Presents one backup entity's data as an InputStream: reads go to BackupDataInput.readEntityData
 * on the wrapped mData, and getKey and size return the key and dataSize fields. No public method
 * or the one-argument constructor runs its body directly. Instead a static link method builds a
 * call site once, through a bootstrap handle from Robolectric's InvokeDynamicSupport, and invokes
 * whatever target that site holds; the bootstrap receives a handle to the matching private
 * $$robo$$ body. Linked sites, handles and link failures are cached in the shared Linkage slots 0
 * to 14, so every later call reuses the first result. Both constructors call $$robo$init first,
 * which fills __robo_data__ through slot 13 before anything else is dispatched.
 */
package android.app.backup;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BackupDataInputStream extends InputStream implements ShadowedObject {

  /**
   * Per-instance object produced by the slot-13 init call site; filled at most once by $$robo$init
   * and handed out by $$robo$getData.
   */
  public transient Object __robo_data__;
  /**
   * Source that every read variant pulls bytes from; it is set only through the dispatched
   * constructor body and stays null after the no-argument constructor.
   */
  BackupDataInput mData;
  int dataSize;
  String key;
  /**
   * One-byte scratch buffer for read(), allocated on first use and then reused so single-byte
   * reads allocate nothing.
   */
  byte[] mOneByte;

  BackupDataInputStream(BackupDataInput data) {
    // Init runs before the constructor dispatch, so __robo_data__ already exists when the linked
    // target receives this instance.
    $$robo$init();
    linkConstructor(this, data);
  }

  private void __constructor__(BackupDataInput data) {
    $$robo$$android_app_backup_BackupDataInputStream$__constructor__(data);
  }

  private void $$robo$$android_app_backup_BackupDataInputStream$__constructor__(BackupDataInput data) {
    mData = data;
  }

  @Override
  public int read() throws IOException {
    return linkRead(this);
  }

  /**
   * Reads one byte into the scratch buffer and widens it without sign extension. For example, a
   * stored byte 0xFF (-1) returns 255, so results fall in 0 to 255. The count returned by
   * readEntityData is not consulted.
   */
  private final int $$robo$$android_app_backup_BackupDataInputStream$read() throws IOException {
    byte[] b = mOneByte;
    if (mOneByte == null) {
      b = mOneByte = new byte[1];
    }
    mData.readEntityData(b, 0, 1);
    return b[0] & 0xff;
  }

  @Override
  public int read(byte b[], int off, int len) throws IOException {
    return linkReadArray(this, b, off, len);
  }

  /**
   * Passes the caller's buffer, offset and length straight through and returns readEntityData's
   * count unchanged.
   */
  private final int $$robo$$android_app_backup_BackupDataInputStream$read(byte b[], int off, int len)
          throws IOException {
    return mData.readEntityData(b, off, len);
  }

  @Override
  public int read(byte b[]) throws IOException {
    return linkReadBuffer(this, b);
  }

  /**
   * Reads into the whole buffer from offset 0; a null b fails with NullPointerException on
   * b.length before mData is touched.
   */
  private final int $$robo$$android_app_backup_BackupDataInputStream$read(byte b[]) throws IOException {
    return mData.readEntityData(b, 0, b.length);
  }

  public String getKey() {
    return linkGetKey(this);
  }

  private final String $$robo$$android_app_backup_BackupDataInputStream$getKey() {
    return this.key;
  }

  public int size() {
    return linkSize(this);
  }

  private final int $$robo$$android_app_backup_BackupDataInputStream$size() {
    return this.dataSize;
  }

  /**
   * Only sets up __robo_data__; mData stays null, so the read methods need a stream built with a
   * BackupDataInput.
   */
  public BackupDataInputStream() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check keeps the per-instance data from being replaced when $$robo$init runs more
    // than once.
    if (__robo_data__ == null) {
      __robo_data__ = linkInitData(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links slot 0 on first use and invokes its target with this instance and data. Any LinkageError
   * raised while building the site is stored in slot 0, including one rethrown from the cached
   * bootstrap or body handle. Every later construction therefore fails the same way without
   * retrying.
   */
  private static void linkConstructor(
          BackupDataInputStream $self,
          BackupDataInput data) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(
                0,
                Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        constructorType(),
                        constructorHandle(),
                        0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the call shape (BackupDataInputStream, BackupDataInput)void to match the
    // target type exactly; Linkage.site has already checked that the target has constructorType().
    try {
      ((CallSite) linked.get())
              .getTarget()
              .invokeExact(
                      $self,
                      data);
    } catch (Throwable t) {
      // Rethrows whatever the target threw, checked or not, without wrapping it, so an IOException
      // from a body reaches the caller as itself.
      throw Linkage.pass(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into slot 1; all five body call sites share this
   * handle.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(
                1,
                MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Shape (Lookup, String, MethodType, MethodHandle, int)CallSite, matching the five arguments
   * passed to Linkage.site after the bootstrap: lookup, method name, site type, body handle and 0.
   */
  private static MethodType bootstrapType() {
    Class[] $types = new Class[5];
    $types[0] = MethodHandles.Lookup.class;
    $types[1] = String.class;
    $types[2] = MethodType.class;
    $types[3] = MethodHandle.class;
    $types[4] = int.class;
    return MethodType.methodType(CallSite.class, $types);
  }

  private static MethodType constructorType() {
    Class[] $types = new Class[2];
    $types[0] = BackupDataInputStream.class;
    $types[1] = BackupDataInput.class;
    return MethodType.methodType(void.class, $types);
  }

  /**
   * findSpecial binds the private body without virtual dispatch and puts the receiver first. The
   * (BackupDataInput)void target type thus yields a handle of type (BackupDataInputStream,
   * BackupDataInput)void, the same as constructorType().
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(
                2,
                MethodHandles.lookup().findSpecial(
                        BackupDataInputStream.class,
                        "$$robo$$android_app_backup_BackupDataInputStream$__constructor__",
                        constructorTargetType(),
                        BackupDataInputStream.class),
                null);
      } catch (ReflectiveOperationException e) {
        // Reflective lookup failures are converted to a LinkageError so they can be cached and
        // rethrown like any other link failure.
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorTargetType() {
    Class[] $types = new Class[1];
    $types[0] = BackupDataInput.class;
    return MethodType.methodType(void.class, $types);
  }

  /**
   * Same pattern as linkConstructor for the no-argument read, using slot 3 for the site and slot 4
   * for the body handle.
   */
  private static int linkRead(BackupDataInputStream $self) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(
                3,
                Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "read",
                        selfIntType(),
                        readHandle(),
                        0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // The (int) cast is part of the exact invocation shape; without it invokeExact would see an
      // Object return and throw WrongMethodTypeException.
      return (int) ((CallSite) linked.get())
              .getTarget()
              .invokeExact($self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by the read() and size() sites, since both take only the receiver and return int.
   */
  private static MethodType selfIntType() {
    Class[] $types = new Class[1];
    $types[0] = BackupDataInputStream.class;
    return MethodType.methodType(int.class, $types);
  }

  private static MethodHandle readHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(
                4,
                MethodHandles.lookup().findSpecial(
                        BackupDataInputStream.class,
                        "$$robo$$android_app_backup_BackupDataInputStream$read",
                        noArgIntType(),
                        BackupDataInputStream.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Receiver-less body shape; findSpecial adds the receiver, giving the selfIntType() shape.
   */
  private static MethodType noArgIntType() {
    Class[] $types = new Class[0];
    return MethodType.methodType(int.class, $types);
  }

  /**
   * Links the three-argument read through slot 5, with slot 6 holding its body handle.
   */
  private static int linkReadArray(
          BackupDataInputStream $self,
          byte[] b,
          int off,
          int len) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(
                5,
                Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "read",
                        readArrayType(),
                        readArrayHandle(),
                        0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get())
              .getTarget()
              .invokeExact(
                      $self,
                      b,
                      off,
                      len);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType readArrayType() {
    Class[] $types = new Class[4];
    $types[0] = BackupDataInputStream.class;
    $types[1] = byte[].class;
    $types[2] = int.class;
    $types[3] = int.class;
    return MethodType.methodType(int.class, $types);
  }

  /**
   * All three read bodies share one method name, so the target type passed here is what picks the
   * (byte[], int, int) overload.
   */
  private static MethodHandle readArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(
                6,
                MethodHandles.lookup().findSpecial(
                        BackupDataInputStream.class,
                        "$$robo$$android_app_backup_BackupDataInputStream$read",
                        readArrayTargetType(),
                        BackupDataInputStream.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType readArrayTargetType() {
    Class[] $types = new Class[3];
    $types[0] = byte[].class;
    $types[1] = int.class;
    $types[2] = int.class;
    return MethodType.methodType(int.class, $types);
  }

  /**
   * Links read(byte[]) through slot 7; its body handle lives in slot 8.
   */
  private static int linkReadBuffer(BackupDataInputStream $self, byte[] b) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(
                7,
                Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "read",
                        readBufferType(),
                        readBufferHandle(),
                        0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get())
              .getTarget()
              .invokeExact(
                      $self,
                      b);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType readBufferType() {
    Class[] $types = new Class[2];
    $types[0] = BackupDataInputStream.class;
    $types[1] = byte[].class;
    return MethodType.methodType(int.class, $types);
  }

  /**
   * The (byte[])int target type tells this overload apart from the other two read bodies.
   */
  private static MethodHandle readBufferHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(
                8,
                MethodHandles.lookup().findSpecial(
                        BackupDataInputStream.class,
                        "$$robo$$android_app_backup_BackupDataInputStream$read",
                        readBufferTargetType(),
                        BackupDataInputStream.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType readBufferTargetType() {
    Class[] $types = new Class[1];
    $types[0] = byte[].class;
    return MethodType.methodType(int.class, $types);
  }

  /**
   * Links getKey through slot 9 with body handle slot 10; the (String) cast keeps the exact return
   * type the site was checked against.
   */
  private static String linkGetKey(BackupDataInputStream $self) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(
                9,
                Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "getKey",
                        getKeyType(),
                        getKeyHandle(),
                        0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(9, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get())
              .getTarget()
              .invokeExact($self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType getKeyType() {
    Class[] $types = new Class[1];
    $types[0] = BackupDataInputStream.class;
    return MethodType.methodType(String.class, $types);
  }

  private static MethodHandle getKeyHandle() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(
                10,
                MethodHandles.lookup().findSpecial(
                        BackupDataInputStream.class,
                        "$$robo$$android_app_backup_BackupDataInputStream$getKey",
                        getKeyTargetType(),
                        BackupDataInputStream.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(10, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(10, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType getKeyTargetType() {
    Class[] $types = new Class[0];
    return MethodType.methodType(String.class, $types);
  }

  /**
   * Reuses selfIntType() for the site in slot 11, while its body handle is kept apart in slot 12.
   */
  private static int linkSize(BackupDataInputStream $self) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(
                11,
                Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "size",
                        selfIntType(),
                        sizeHandle(),
                        0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(11, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get())
              .getTarget()
              .invokeExact($self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle sizeHandle() {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(
                12,
                MethodHandles.lookup().findSpecial(
                        BackupDataInputStream.class,
                        "$$robo$$android_app_backup_BackupDataInputStream$size",
                        noArgIntType(),
                        BackupDataInputStream.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(12, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(12, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Unlike the body sites, slot 13 is bootstrapped with only lookup, name and type, and no body
   * handle. Its target maps the instance to the object stored in __robo_data__.
   */
  private static Object linkInitData(BackupDataInputStream $self) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(
                13,
                Linkage.site(
                        initBootstrapHandle(),
                        MethodHandles.lookup(),
                        "initializing",
                        initTargetType()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(13, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get())
              .getTarget()
              .invokeExact($self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrapInit into slot 14; its three-parameter shape matches
   * the arguments linkInitData passes.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(
                14,
                MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        initBootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(14, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(14, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class[] $types = new Class[3];
    $types[0] = MethodHandles.Lookup.class;
    $types[1] = String.class;
    $types[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, $types);
  }

  private static MethodType initTargetType() {
    Class[] $types = new Class[1];
    $types[0] = BackupDataInputStream.class;
    return MethodType.methodType(Object.class, $types);
  }

  // Caches each linked call site or method handle (or its linkage error) in a fixed slot.
  private static final class Linkage {
    /**
     * Fifteen slots, 0 to 14, each owned by one link or handle method above. An empty slot means
     * not yet linked; success and failure both fill it for good.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);

    /**
     * The linked CallSite or MethodHandle; null when error is set.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first writer fill a slot. A thread that loses a race discards
     * its own result and returns the winner's, so all callers share one site per slot.
     */
    static Linkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    /**
     * A cached failure is thrown again on every call, so a slot that failed to link never succeeds
     * later.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap with lookup, name, type and any extra arguments. It rejects a result that
     * is not a CallSite, or whose target type differs from args[2], the requested MethodType; that
     * check is what makes the later invokeExact calls line up. Errors pass through unchanged,
     * while other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object callSite = bootstrap.invokeWithArguments(args);
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap whose first parameter is Lookup and that has at least two parameters.
     * It calls the bootstrap, then converts the result to the class in args[2] through an identity
     * handle, so a mismatched value fails at that conversion.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
                || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class) args[2])
                .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError, and returns the cause directly if
     * it already is one. For example, a NoSuchMethodException with no cause becomes a
     * NoSuchMethodError whose cause is that exception. Any other exception type falls back to
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // At each call site T is inferred as RuntimeException, so checked throwables escape without
      // being declared. The caller's throw statement marks the path as ending.
      throw (T) t;
    }
  }
}
