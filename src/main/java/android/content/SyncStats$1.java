/*
 * Supplies the Parcelable.Creator for SyncStats. Its constructor, createFromParcel and newArray
 * never run their bodies directly. Each one goes through a call site linked by Robolectric's
 * InvokeDynamicSupport bootstrap. Each invoke helper links its site the first time it is used and
 * stores the site, or the LinkageError it raised, in a fixed slot of Linkage.cells, so later calls
 * reuse it. The site targets are special handles onto the private $$robo$$ methods, which read a
 * SyncStats from a Parcel or allocate an array.
 */
package android.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(value = "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SyncStats$1 implements Parcelable.Creator<SyncStats>, ShadowedObject {

  /**
   * Holds the object returned by the initializing site; it is set once by $$robo$init and exposed
   * through $$robo$getData.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_content_SyncStats_1$__constructor__() {
    return;
  }

  /**
   * Real createFromParcel body, reached only through the call site whose target comes from
   * createFromParcelHandle.
   */
  private final SyncStats $$robo$$android_content_SyncStats_1$createFromParcel(Parcel in) {
    return new SyncStats(in);
  }

  /**
   * Real newArray body; a negative size throws NegativeArraySizeException from the array creation
   * itself.
   */
  private final SyncStats[] $$robo$$android_content_SyncStats_1$newArray(int size) {
    return new SyncStats[size];
  }

  private void __constructor__() {
    $$robo$$android_content_SyncStats_1$__constructor__();
  }

  /**
   * $$robo$init runs first so __robo_data__ is already set when the constructor call site is
   * invoked.
   */
  SyncStats$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public SyncStats createFromParcel(Parcel parcel) {
    return invokeCreateFromParcel(this, parcel);
  }

  @Override
  public SyncStats[] newArray(int i) {
    return invokeNewArray(this, i);
  }

  protected void $$robo$init() {
    // The null check makes initialization happen once per instance; later calls keep the first
    // value.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 caches the constructor site, linked with the name, the site type, the implementation
   * handle and an int 0. A LinkageError during linking is cached too, so every later call rethrows
   * that same error instead of retrying.
   */
  private static void invokeConstructor(SyncStats$1 creator) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(),
            "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the static signature (SyncStats$1)void to match the target type exactly,
    // which Linkage.callSite checked when linking.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(creator);
    } catch (Throwable t) {
      // pass rethrows the original throwable unchanged, checked exceptions included, rather than
      // wrapping it.
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 1 holds the one bootstrap handle shared by the constructor, createFromParcel and newArray
   * sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
            "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // The reflective exception is turned into a LinkageError so that it can be cached and
        // rethrown the same way as a linking error.
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // Bootstrap parameters: lookup, site name, site type, implementation handle and an int flag.
    return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class,
        MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorSiteType() {
    return MethodType.methodType(void.class, new Class[] {SyncStats$1.class});
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with SyncStats$1 as the caller binds directly to this class's private method
        // without virtual dispatch. The handle's type becomes (SyncStats$1)void, matching
        // constructorSiteType.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SyncStats$1.class,
            "$$robo$$android_content_SyncStats_1$__constructor__", constructorImplType(),
                SyncStats$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorImplType() {
    return MethodType.methodType(void.class, new Class[] {});
  }

  private static SyncStats invokeCreateFromParcel(SyncStats$1 creator, Parcel parcel) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(),
            "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      return (SyncStats) ((CallSite) linkage.get()).getTarget().invokeExact(creator, parcel);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(SyncStats.class, new Class[] {SyncStats$1.class,
        Parcel.class});
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SyncStats$1.class,
            "$$robo$$android_content_SyncStats_1$createFromParcel", createFromParcelImplType(),
                SyncStats$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createFromParcelImplType() {
    return MethodType.methodType(SyncStats.class, new Class[] {Parcel.class});
  }

  private static SyncStats[] invokeNewArray(SyncStats$1 creator, int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(),
            "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }
    try {
      return (SyncStats[]) ((CallSite) linkage.get()).getTarget().invokeExact(creator, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(SyncStats[].class, new Class[] {SyncStats$1.class, int.class});
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(SyncStats$1.class,
            "$$robo$$android_content_SyncStats_1$newArray", newArrayImplType(),
                SyncStats$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayImplType() {
    return MethodType.methodType(SyncStats[].class, new Class[] {int.class});
  }

  private static Object invokeInit(SyncStats$1 creator) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        // The init site uses a separate bootstrap that takes only lookup, name and type, with no
        // implementation handle or flag.
        linkage = Linkage.keep(7, Linkage.callSite(initBootstrapHandle(), MethodHandles.lookup(),
            "initializing", initSiteType()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(7, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(creator);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
            "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class,
        MethodType.class});
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class[] {SyncStats$1.class});
  }

  // Caches each resolved call site or handle (or its linkage failure) by slot index.
  private static final class Linkage {
    /**
     * Nine slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4 createFromParcel
     * site and handle, 5 and 6 newArray site and handle, 7 init site, 8 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps only the first entry stored. If two threads link the same slot at
      // once, the loser reads back the winner's entry, so every caller sees one linkage.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Returns the cached site or handle, or throws the cached error on every call for a slot that
     * failed to link.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object callSite(MethodHandle bootstrap, Object... args) {
      try {
        // args are passed in bootstrap order: args[0] lookup, args[1] name, args[2] site type,
        // then any extras.
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The target must have exactly the requested site type (args[2]). Otherwise
        // WrongMethodTypeException is thrown and becomes a BootstrapMethodError below.
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constantValue(MethodHandle bootstrap, Object... args) {
      try {
        // A bootstrap must take at least two parameters and start with a Lookup; anything else
        // fails at once.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The bootstrap result is passed through an identity handle of type args[2], so a result
        // of the wrong type fails with ClassCastException, which is then wrapped in
        // BootstrapMethodError.
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned as is. Otherwise, for example, a
      // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
      // exception, and unmatched kinds become IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError converted = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        converted = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        converted = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        converted = new NoSuchFieldError(e.getMessage());
      }
      converted.initCause(e.getCause() == null ? e : e.getCause());
      return converted;
    }

    /**
     * The unchecked cast is erased, so t itself is thrown. The RuntimeException return type only
     * lets callers write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
