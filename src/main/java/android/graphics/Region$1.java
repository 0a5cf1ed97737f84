/*
 * Acts as the Parcelable.Creator for Region. Each public method and the constructor is routed
 * through a CallSite built on first use, and the matching private method is only that site's
 * default target. Each public method hands off to a static helper, which asks InvokeDynamicSupport
 * to build the site, caches it, and calls the site's current target with exactly typed arguments.
 * The nested Linkage class keeps sites, handles and linking errors in nine static cells shared by
 * all instances, so linking happens once and failures are rethrown on each use. The constructor
 * fills the per-instance data field before running the constructor call site.
 */
package android.graphics;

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
 * Both Creator methods are dispatched through call sites, and the instance exposes its data field
 * through ShadowedObject.
 */
@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
            + " it")
public class Region$1 implements Parcelable.Creator<Region>, ShadowedObject {
  /**
   * The Region comes from the current target of the call site in cell 3, which by default is the
   * private body below.
   */
  @Override
  public Region createFromParcel(Parcel parcel) {
    return callCreateFromParcel(this, parcel);
  }

  private void $$robo$$android_graphics_Region_1$__constructor__() {
  }

  /**
   * Default target for createFromParcel. It asks native code for a region handle read from the
   * parcel and wraps that handle in a new Region. The check throws before any Region is built, and
   * the message-less RuntimeException reaches the caller unchanged through Linkage.pass.
   */
  private final Region $$robo$$android_graphics_Region_1$createFromParcel(Parcel p) {
    // a zero native handle means the region could not be read from the parcel
    long ni = Region.nativeCreateFromParcel(p);
    if (ni == 0) {
        throw new RuntimeException();
    }
    return new Region(ni);
  }

  /**
   * Dispatched through the call site in cell 5, whose default target is the private method below.
   */
  @Override
  public Region[] newArray(int size) {
    return callNewArray(this, size);
  }

  /**
   * A negative size throws NegativeArraySizeException. Every element starts as null.
   */
  private final Region[] $$robo$$android_graphics_Region_1$newArray(int size) {
    return new Region[size];
  }

  private void __constructor__() {
    $$robo$$android_graphics_Region_1$__constructor__();
  }

  /**
   * $$robo$init must run first, so __robo_data__ is already stored when the constructor call site
   * in cell 0 runs the empty body.
   */
  Region$1() {
    $$robo$init();
    callConstructor(this);
  }

  /**
   * Per-instance value returned by the initializing call site. It is transient, so Java
   * serialization skips it, and non-final, so $$robo$init can fill it during construction.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Asks the initializing site only while the field is null, so a stored value is kept. A null
   * result leaves the field open for the next call to try again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      this.__robo_data__ = callInitializing(this);
    }
  }

  /**
   * Returns null until $$robo$init has stored a value.
   */
  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }
  /**
   * On first use, builds the cell 0 site from the lookup, the name "__constructor__", the type
   * (Region$1)void, the handle to the empty private body and a trailing 0. A LinkageError raised
   * while linking, including one rethrown from cells 1 or 2, is cached here. Later constructions
   * then rethrow it without retrying.
   */
  private static void callConstructor(Region$1 self) {
     Linkage linked = Linkage.cells.get(0);
     if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                0,
                Linkage.site(
                    Region$1.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    Region$1.constructorType(),
                    Region$1.constructorHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    // The statement form gives invokeExact the call type (Region$1)void, which must equal the
    // target type that Linkage.site checked. Any throwable from the target is rethrown unchanged,
    // even a checked one.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 1 caches the five-parameter InvokeDynamicSupport.bootstrap handle that is shared by the
   * constructor, createFromParcel and newArray sites. A failed lookup is converted by
   * Linkage.failure and cached, so it fails identically on every call.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class, "bootstrap", Region$1.bootstrapType()),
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
   * The order must match the arguments that the call helpers pass through Linkage.site: lookup,
   * name, type, target handle, int.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters =
        new Class<?>[] {
          MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
        };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[] {Region$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with Region$1 as the special caller binds the private method without virtual
   * dispatch. The lookup made inside this class supplies the needed private access. The receiver
   * becomes the first parameter, so the handle type is (Region$1)void, matching constructorType().
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        Region$1.class,
                        "$$robo$$android_graphics_Region_1$__constructor__",
                        Region$1.noArgVoidType(),
                        Region$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgVoidType() {
    Class<?>[] parameters = new Class<?>[] {};
    return MethodType.methodType(void.class, parameters);
  }
  /**
   * Cell 3 holds the site and cell 4 its default target. The (Region) cast fixes the invokeExact
   * call type as (Region$1,Parcel)Region, which must equal the type Linkage.site checked, or the
   * call fails with WrongMethodTypeException.
   */
  private static Region callCreateFromParcel(Region$1 self, Parcel parcel) {
     Linkage linked = Linkage.cells.get(3);
     if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                3,
                Linkage.site(
                    Region$1.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    Region$1.createFromParcelSiteType(),
                    Region$1.createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      return (Region) ((CallSite) linked.get()).getTarget().invokeExact(self, parcel);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters =
        new Class<?>[] {Region$1.class, Parcel.class};
    return MethodType.methodType(Region.class, parameters);
  }

  /**
   * Cell 4 caches the handle to the private createFromParcel body, whose type is
   * (Region$1,Parcel)Region once the receiver is added.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        Region$1.class,
                        "$$robo$$android_graphics_Region_1$createFromParcel",
                        Region$1.createFromParcelType(),
                        Region$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] parameters = new Class<?>[] {Parcel.class};
    return MethodType.methodType(Region.class, parameters);
  }
  /**
   * Cells 5 and 6 hold the site and its default target. The int stays primitive, so invokeExact
   * matches (Region$1,int)Region[] without boxing.
   */
  private static Region[] callNewArray(Region$1 self, int size) {
     Linkage linked = Linkage.cells.get(5);
     if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                5,
                Linkage.site(
                    Region$1.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    Region$1.newArraySiteType(),
                    Region$1.newArrayHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      return (Region[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters =
        new Class<?>[] {Region$1.class, int.class};
    return MethodType.methodType(Region[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        Region$1.class,
                        "$$robo$$android_graphics_Region_1$newArray",
                        Region$1.newArrayType(),
                        Region$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] parameters = new Class<?>[] {int.class};
    return MethodType.methodType(Region[].class, parameters);
  }
  /**
   * This site is built by bootstrapInit from lookup, name and type only. No default target is
   * passed, so the bootstrap alone chooses what runs. The site is cached in cell 7.
   */
  private static Object callInitializing(Region$1 self) {
     Linkage linked = Linkage.cells.get(7);
     if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                7,
                Linkage.site(
                    Region$1.bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    Region$1.initializingType()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 8 caches the three-parameter bootstrapInit handle, with lookup failures mapped and cached
   * as in bootstrapHandle.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        Region$1.bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters =
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingType() {
    Class<?>[] parameters = new Class<?>[] {Region$1.class};
    return MethodType.methodType(java.lang.Object.class, parameters);
  }

  // Caches each lazily linked call site or handle, or the error raised while linking it.
  private static final class Linkage {
    /**
     * Nine slots: 0, 3 and 5 hold the constructor, createFromParcel and newArray sites, 2, 4 and 6
     * hold their default targets, 1 and 8 hold the two bootstrap handles, and 7 holds the
     * initializing site. The array is static, so all instances share it.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<Linkage>(9);

    /**
     * On success the value is set and error is null. On failure the value is null and the error is
     * set.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only fills an empty slot, and the read that follows returns whatever the slot
     * now holds. Threads racing to link all use the first stored entry, and a cached error is
     * never replaced by a later success.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A stored error is thrown again on every call instead of linking being retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap with the args spread out, then requires a CallSite whose target type
     * equals args[2], the MethodType every caller passes third. Example: for newArray the target
     * must be exactly (Region$1,int)Region[]. A mismatch fails here once, is cached, and is not
     * left to fail at invokeExact.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!(((CallSite) site)
                .getTarget()
                .type()
                .equals(args[2]))) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Turns a reflective lookup failure into a LinkageError. A LinkageError cause is returned as
     * is. IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
     * IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything else maps to
     * IncompatibleClassChangeError, each keeping the message. Example: findStatic throwing
     * IllegalAccessException yields an IllegalAccessError with that message.
     */
    static LinkageError failure(ReflectiveOperationException failed) {
      Throwable cause = failed.getCause();
      if (cause instanceof LinkageError) {
        return (LinkageError) cause;
      }

      LinkageError mapped =
          new IncompatibleClassChangeError(failed.getMessage());
      if (failed instanceof IllegalAccessException) {
        mapped = new IllegalAccessError(failed.getMessage());
      }
      if (failed instanceof NoSuchMethodException) {
        mapped = new NoSuchMethodError(failed.getMessage());
      }
      if (failed instanceof NoSuchFieldException) {
        mapped = new NoSuchFieldError(failed.getMessage());
      }
      // The cause is the exception's own cause if present, otherwise the exception itself, so the
      // lookup failure's trace stays attached.
      mapped.initCause(failed.getCause() == null ? failed : failed.getCause());
      return mapped;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable cause)
        throws T {
      // The cast to T is erased, so the throwable is rethrown unchanged. The declared
      // RuntimeException return only lets callers write throw Linkage.pass(t), and the method
      // never returns.
      throw (T) cause;
    }
  }

}
