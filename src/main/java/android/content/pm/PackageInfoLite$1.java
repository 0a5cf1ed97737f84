/*
 * Implements a Parcelable.Creator for PackageInfoLite whose public constructor, createFromParcel
 * and newArray do not run their bodies directly but dispatch through call sites built by
 * Robolectric's InvokeDynamicSupport bootstrap methods. Each call site is handed a direct handle
 * to the matching private $$robo$$ method. The nested Linkage class caches every resolved
 * bootstrap handle, method handle and call site in a shared nine-slot array, so each is resolved
 * once per class. A resolution failure is cached too and rethrown on every later use. The
 * constructor fills the per-instance __robo_data__ before its own dispatch runs.
 */
package android.content.pm;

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

/**
 * The DoNotMock message steers test writers toward the real class, a builder or a shadow instead
 * of a mock of this creator.
 */
@DoNotMock("This class is final. "
    + "Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class PackageInfoLite$1
    implements Parcelable.Creator<PackageInfoLite>, ShadowedObject
{
  /**
   * Does nothing; its handle from slot 2 is passed to the constructor call site's bootstrap.
   */
  private void $$robo$$android_content_pm_PackageInfoLite_1$__constructor__() {
  }

      /**
       * Reads a new PackageInfoLite from the parcel, passing null as the constructor's second
       * argument.
       */
      private final android.content.pm.PackageInfoLite $$robo$$android_content_pm_PackageInfoLite_1$createFromParcel(final android.os.Parcel source) {
    return new android.content.pm.PackageInfoLite(source, null);
  }

  private final android.content.pm.PackageInfoLite[] $$robo$$android_content_pm_PackageInfoLite_1$newArray(final int size) {
    // A size of zero gives an empty array; a negative size throws NegativeArraySizeException.
    return new android.content.pm.PackageInfoLite[size];
  }

  private void __constructor__() {
    $$robo$$android_content_pm_PackageInfoLite_1$__constructor__();
  }

  /**
   * Order matters: per-instance data is set up through linkInit before the constructor call site
   * runs.
   */
  PackageInfoLite$1() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override()
  public PackageInfoLite createFromParcel(final Parcel parcel) {
    return linkCreateFromParcel(this, parcel);
  }

  @Override()
  public PackageInfoLite[] newArray(final int size) {
    return linkNewArray(this, size);
  }

  /**
   * Initializes only once per instance; a second call keeps the data from the first.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  /**
   * Returns null until $$robo$init has run.
   */
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Transient, so Java serialization leaves it out.
   */
  public transient Object __robo_data__;

  private static void linkConstructor(final PackageInfoLite$1 reference) {
    // Slot 0 holds the constructor call site, resolved on first use.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The arguments after the bootstrap handle are lookup, name, expected type, target handle
        // and an int, matching bootstrapType; Linkage.site checks the returned target against the
        // type at index 2.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        // BootstrapMethodError is a LinkageError, so a failed bootstrap is cached here and never
        // retried.
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      // get() rethrows any cached error, so every later construction fails the same way.
      final CallSite site = (CallSite) linked.get();
      final MethodHandle target = site.getTarget();
      // invokeExact needs the target's type to be exactly (PackageInfoLite$1)void, as
      // constructorType declares.
      target.invokeExact(reference);
    } catch (Throwable t) {throw Linkage.<RuntimeException>pass(t);}
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 holds the shared bootstrap handle used by the constructor, createFromParcel and
    // newArray sites.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (final ReflectiveOperationException e) {
        // A reflective failure is turned into a LinkageError so it can be cached and rethrown like
        // one.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Returns CallSite and takes five parameters, one for each argument that Linkage.site passes
   * after the bootstrap handle.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }

  private static MethodType constructorType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] { PackageInfoLite$1.class });
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as the special caller binds the private method without
        // virtual dispatch. The handle takes the receiver as an extra first parameter, so
        // noArgsType becomes (PackageInfoLite$1)void.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(PackageInfoLite$1.class, "$$robo$$android_content_pm_PackageInfoLite_1$__constructor__", noArgsType(), PackageInfoLite$1.class), null);
      } catch (final ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Excludes the receiver, which findSpecial prepends.
   */
  private static MethodType noArgsType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] { });
  }

  private static PackageInfoLite linkCreateFromParcel(final PackageInfoLite$1 reference, final Parcel parcel) {
    // Slot 3 holds the createFromParcel call site; slot 4 holds its direct handle.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      final CallSite site = (CallSite) linked.get();
      final MethodHandle target = site.getTarget();
      // The call site's target must have exactly the type (PackageInfoLite$1,
      // Parcel)PackageInfoLite for invokeExact to succeed.
      return (PackageInfoLite) target.invokeExact(reference, parcel);
    } catch (Throwable t) {throw Linkage.<RuntimeException>pass(t);}
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(
        PackageInfoLite.class,
        new Class<?>[] { PackageInfoLite$1.class, Parcel.class });
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // With the receiver prepended, parcelType's (Parcel)PackageInfoLite becomes
        // (PackageInfoLite$1, Parcel)PackageInfoLite, which equals createFromParcelType, so the
        // check in Linkage.site can pass.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(PackageInfoLite$1.class, "$$robo$$android_content_pm_PackageInfoLite_1$createFromParcel", parcelType(), PackageInfoLite$1.class), null);
      } catch (final ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType parcelType() {
    return MethodType.methodType(
        PackageInfoLite.class,
        new Class<?>[] { Parcel.class });
  }

  private static PackageInfoLite[] linkNewArray(final PackageInfoLite$1 reference,
      final int size) {
    // Slot 5 holds the newArray call site; slot 6 holds its direct handle.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      final CallSite site = (CallSite) linked.get();
      final MethodHandle target = site.getTarget();
      // The int is passed unboxed, as newArrayType requires for invokeExact.
      return (PackageInfoLite[]) target.invokeExact(reference, size);
    } catch (Throwable t) {throw Linkage.<RuntimeException>pass(t);}
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(
        PackageInfoLite[].class,
        new Class<?>[] { PackageInfoLite$1.class, int.class });
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(PackageInfoLite$1.class, "$$robo$$android_content_pm_PackageInfoLite_1$newArray", intArrayType(), PackageInfoLite$1.class), null);
      } catch (final ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intArrayType() {
    return MethodType.methodType(
        PackageInfoLite[].class,
        new Class<?>[] { int.class });
  }

  private static Object linkInit(final PackageInfoLite$1 reference) {
    // Slot 7 holds the initializing call site; slot 8 holds its bootstrap handle.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // This bootstrap gets only lookup, name and type, with no target handle, so initType at
        // index 2 is what the target is checked against.
        linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {linked = Linkage.keep(7, null, e);}
    }
    try {
      final CallSite site = (CallSite) linked.get();
      final MethodHandle target = site.getTarget();
      return (Object) target.invokeExact(reference);
    } catch (Throwable t) {throw Linkage.<RuntimeException>pass(t);}
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (final ReflectiveOperationException e) {linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {linked = Linkage.keep(8, null, e);}
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Three parameters, one for each argument passed to Linkage.site for the initializing site.
   */
  private static MethodType initBootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initType() {
    return MethodType.methodType(
        Object.class,
        new Class<?>[] { PackageInfoLite$1.class });
  }

  // Caches each resolved call site or method handle, or the error from resolving it, by slot index.
  private static final class Linkage {
    /**
     * Nine slots, indexes 0 to 8, one for each cached handle or call site above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(final int i, final Object value, final LinkageError error) {
      // If two threads race, the first stored entry wins, and both callers get that same entry
      // back from the following read.
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Any Error from the bootstrap passes through unchanged; any other Throwable, including the
     * two thrown here, is wrapped in BootstrapMethodError.
     */
    static Object site(final MethodHandle bootstrap, final Object... args) {
      try {
        final Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the expected MethodType; a target of any other type is rejected.
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {throw e;} catch (Throwable t) {throw new BootstrapMethodError(t);}
    }

    /**
     * Requires a bootstrap whose first of at least two parameters is a Lookup. Its result is
     * passed through an identity handle for the class at args[2], which makes the result match
     * that type.
     */
    static Object constant(final MethodHandle bootstrap, final Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {throw e;} catch (Throwable t) {throw new BootstrapMethodError(t);}
    }

    static LinkageError failure(final ReflectiveOperationException e) {
      // A LinkageError cause is returned as is; otherwise the exception kind picks the error. For
      // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
      // that exception.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(e.getMessage());
      }
      linkageError.initCause(e.getCause() == null ? e : e.getCause());
      return linkageError;
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is rethrown unchanged. The
     * declared return type only lets callers write throw so the compiler sees the path end.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
      throw (T) e;
    }
  }
}
