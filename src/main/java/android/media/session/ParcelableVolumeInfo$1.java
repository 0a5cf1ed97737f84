/*
 * A Parcelable.Creator for ParcelableVolumeInfo in which the constructor, createFromParcel and
 * newArray never run their bodies directly. Each routes through a CallSite from Robolectric's
 * InvokeDynamicSupport bootstrap, which is handed a handle to the private $$robo$$ method that
 * holds the real body. Every call site and handle, or the LinkageError that resolving it raised,
 * is built lazily on first use and cached in a fixed slot of Linkage.cells shared by all
 * instances. Construction first fills __robo_data__ through the "initializing" site and only then
 * runs the constructor site.
 */
package android.media.session;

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

@DoNotMock("This class is final. Consider either:\n" +
    "1. Using the real class.\n" +
    "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
    "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ParcelableVolumeInfo$1 implements Parcelable.Creator<ParcelableVolumeInfo>, ShadowedObject {
  /**
   * Per-instance data returned by the "initializing" call site; it stays null until $$robo$init
   * runs and is not serialized.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_media_session_ParcelableVolumeInfo_1$__constructor__() {
  }

  private final ParcelableVolumeInfo $$robo$$android_media_session_ParcelableVolumeInfo_1$createFromParcel(Parcel in) {
    // Reads the volume info through ParcelableVolumeInfo's Parcel constructor, so fields come off
    // the parcel in whatever order that constructor expects.
    return new ParcelableVolumeInfo(in);
  }

  private final ParcelableVolumeInfo[] $$robo$$android_media_session_ParcelableVolumeInfo_1$newArray(int size) {
    // Elements start as null; a negative size throws NegativeArraySizeException here.
    return new ParcelableVolumeInfo[size];
  }

  private void __constructor__() {
    $$robo$$android_media_session_ParcelableVolumeInfo_1$__constructor__();
  }

  ParcelableVolumeInfo$1() {
    // This must precede callConstructor so the per-instance data exists before the constructor
    // site runs.
    $$robo$init();
    callConstructor(this);
  }

  @Override
  public ParcelableVolumeInfo createFromParcel(Parcel in) {
    return callCreateFromParcel(this, in);
  }

  @Override
  public ParcelableVolumeInfo[] newArray(int size) {
    return callNewArray(this, size);
  }

  protected void $$robo$init() {
    // The null check makes initialization happen at most once per instance, even if this is called
    // again.
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void callConstructor(ParcelableVolumeInfo$1 instance) {
    // Cell 0 holds the constructor call site; once filled, later calls skip linking entirely.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      // pass rethrows the throwable unchanged; the throw keyword only satisfies flow analysis.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Parameter shape that InvokeDynamicSupport.bootstrap must have; it lines up with the five
   * values site() receives (lookup, name, site type, target handle, int).
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {ParcelableVolumeInfo$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with this class as caller binds to the exact private method without virtual
   * dispatch. It prepends the receiver, so the ()void target type becomes
   * (ParcelableVolumeInfo$1)void and matches constructorSiteType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(ParcelableVolumeInfo$1.class,
                    "$$robo$$android_media_session_ParcelableVolumeInfo_1$__constructor__", constructorTargetType(),
                    ParcelableVolumeInfo$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorTargetType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  private static ParcelableVolumeInfo callCreateFromParcel(ParcelableVolumeInfo$1 instance, Parcel in) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(),
                createFromParcelHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The (ParcelableVolumeInfo) cast fixes the symbolic return type for invokeExact; without it
      // the call type would not equal the site type.
      return (ParcelableVolumeInfo) ((CallSite) linked.get()).getTarget().invokeExact(instance, in);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = {ParcelableVolumeInfo$1.class, Parcel.class};
    return MethodType.methodType(ParcelableVolumeInfo.class, parameters);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(ParcelableVolumeInfo$1.class,
                    "$$robo$$android_media_session_ParcelableVolumeInfo_1$createFromParcel",
                    createFromParcelTargetType(), ParcelableVolumeInfo$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * After findSpecial adds the receiver this becomes (ParcelableVolumeInfo$1,
   * Parcel)ParcelableVolumeInfo, the same as createFromParcelSiteType.
   */
  private static MethodType createFromParcelTargetType() {
    Class<?>[] parameters = {Parcel.class};
    return MethodType.methodType(ParcelableVolumeInfo.class, parameters);
  }

  private static ParcelableVolumeInfo[] callNewArray(ParcelableVolumeInfo$1 instance, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(),
                newArrayHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // The int argument stays primitive here; boxing it would break the exact type match with
      // newArraySiteType.
      return (ParcelableVolumeInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters = {ParcelableVolumeInfo$1.class, int.class};
    return MethodType.methodType(ParcelableVolumeInfo[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup()
                .findSpecial(ParcelableVolumeInfo$1.class,
                    "$$robo$$android_media_session_ParcelableVolumeInfo_1$newArray", newArrayTargetType(),
                    ParcelableVolumeInfo$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayTargetType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(ParcelableVolumeInfo[].class, parameters);
  }

  /**
   * Cell 7 is linked with the three-argument init bootstrap, so unlike the other sites it is given
   * no target handle.
   */
  private static Object callInitializing(ParcelableVolumeInfo$1 instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      // The (Object) cast keeps the call type at (ParcelableVolumeInfo$1)Object to match
      // initializingSiteType.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Lookup, name and type only, matching the three values callInitializing passes to site().
   */
  private static MethodType initBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingSiteType() {
    Class<?>[] parameters = {ParcelableVolumeInfo$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Caches each linked call site or handle, or the linkage error it failed with, in a fixed cell.
   */
  private static final class Linkage {
    /**
     * Nine cells, indices 0 to 8, each written by exactly one method; a new site needs a fresh
     * index and a larger array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet lets the first writer win; a thread that loses a race returns the winner's
      // entry, so every caller of one cell shares one site or one error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure is rethrown as the same LinkageError instance on every use.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the requested site type; a bootstrap whose target has another type is
        // rejected, so invokeExact at the call sites cannot fail on a type mismatch.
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
      // A cause that is already a LinkageError is returned as-is rather than wrapped.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // IncompatibleClassChangeError is the default and is replaced by a more specific error when
      // the type matches. For example, a NoSuchMethodException with no cause becomes a
      // NoSuchMethodError whose cause is that exception.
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * T is inferred as RuntimeException at each call site, so checked throwables are rethrown
     * without wrapping or a throws clause; the method never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
