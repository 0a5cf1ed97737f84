/*
 * Acts as the Parcelable.Creator for PackageStats, building one from a Parcel or making an array
 * of a given size, but each public entry runs through a CallSite linked on first use instead of
 * calling its body directly. The constructor, createFromParcel and newArray each call a static
 * *Site helper. On first use, that helper gets a CallSite from InvokeDynamicSupport.bootstrap,
 * handing it a findSpecial handle to the matching private $$robo$$ body, and then invokes the
 * site's target with invokeExact. Linkage keeps each call site, handle or linkage failure in a
 * shared nine-slot atomic array, and later calls reuse what was stored first.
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
 * Parcelable.Creator for PackageStats.
 * @see PackageStats
 */
@DoNotMock(
    "This class is final. Consider either:\n1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class PackageStats$1 implements Parcelable.Creator<PackageStats>, ShadowedObject {

  /**
   * Fills __robo_data__ before invoking the constructor call site, so the data is already present
   * when the site's target runs; the empty private body is the handle the bootstrap receives for
   * this site.
   */
  PackageStats$1() {
    $$robo$init();
    constructorSite(this);
  }

  private void __constructor__() {
    $$robo$$android_content_pm_PackageStats_1$__constructor__();
  }

  private void $$robo$$android_content_pm_PackageStats_1$__constructor__() {}

  @Override
  public PackageStats createFromParcel(Parcel parcel) {
    // The call site's target decides the result; any Throwable it throws, checked or not, reaches
    // the caller unwrapped through Linkage.pass.
    return createFromParcelSite(this, parcel);
  }

  private final PackageStats $$robo$$android_content_pm_PackageStats_1$createFromParcel(Parcel parcel) {
    return new PackageStats(parcel);
  }

  @Override
  public PackageStats[] newArray(int size) {
    return newArraySite(this, size);
  }

  private final PackageStats[] $$robo$$android_content_pm_PackageStats_1$newArray(int size) {
    // A negative size throws NegativeArraySizeException here; zero gives an empty array.
    return new PackageStats[size];
  }

  /**
   * Starts null and is filled once by $$robo$init; transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    // The null check makes repeat calls reuse the stored value; if initSite returned null, the
    // next call invokes the initializing site again.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Lazily linked call sites and method handles, cached per index.
  private static final class Linkage {

    /**
     * Every Linkage made here carries a value or an error, not both: keep is called with a null
     * error on success and a null value on failure.
     */
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 createFromParcel
     * site, 4 its body handle, 5 newArray site, 6 its body handle, 7 initializing site, 8
     * bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    static Linkage keep(int i, Object value, LinkageError error) {
      // compareAndSet fills only an empty slot, so racing threads all get back the first Linkage
      // stored; a stored failure is never replaced, and later calls rethrow it without retrying.
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle boot, Object... args) {
      Object result;
      try {
        // args are the Lookup, the name and the requested MethodType, followed for body sites by
        // the body handle and an int, so in every call here args[2] is the type the site must
        // have.
        result = boot.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The *Site helpers call the target with invokeExact, which a target of any other type
        // could not satisfy.
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
      return result;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    static Object constant(MethodHandle boot, Object... args) {
      Object result;
      try {
        if (boot.type().parameterCount() < 2
            || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        MethodHandle identity = MethodHandles.identity((Class) args[2]);
        Object constant = boot.invokeWithArguments(args);
        result = identity.invoke(constant);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }

      return result;
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned directly; otherwise later checks override earlier ones,
      // so IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
      // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and any other reflective
      // exception, such as ClassNotFoundException, to IncompatibleClassChangeError.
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
      result.initCause(e.getCause() != null ? e.getCause() : e);
      return result;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased, so this throws t unchanged, checked or not; the RuntimeException
      // return type only lets callers write throw Linkage.pass(t).
      throw (T) t;
    }
  }

  /**
   * On first use asks the bootstrap for a site named __constructor__ of type (PackageStats$1)void,
   * handing it the body handle from slot 2, and stores the site in slot 0.
   */
  private static void constructorSite(PackageStats$1 instance) {
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        link =
            Linkage.keep(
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
        // A cached failure rethrown by bootstrapHandle or constructorHandle lands here too, so
        // slot 0 records it and every later construction fails the same way.
        link = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Looked up once into slot 1 and shared by the constructor, createFromParcel and newArray sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                1,
                MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType bootstrapType() {
    Class[] paramTypes = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, paramTypes);
  }

  private static MethodType constructorType() {
    Class[] paramTypes = {PackageStats$1.class};
    return MethodType.methodType(void.class, paramTypes);
  }

  /**
   * findSpecial with this class as caller binds the private body without virtual dispatch and
   * prepends the receiver, turning ()void into (PackageStats$1)void, the type constructorSite
   * requests.
   */
  private static MethodHandle constructorHandle() {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        PackageStats$1.class,
                        "$$robo$$android_content_pm_PackageStats_1$__constructor__",
                        noArgVoidType(),
                        PackageStats$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType noArgVoidType() {
    Class[] paramTypes = {};
    return MethodType.methodType(void.class, paramTypes);
  }

  private static PackageStats createFromParcelSite(
      PackageStats$1 instance, Parcel parcel) {
    Linkage link = Linkage.cells.get(3);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelSiteType(),
                    createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        link = Linkage.keep(3, null, e);
      }
    }
    try {
      // The cast fixes the return type that invokeExact sees; without it the symbolic type would
      // end in Object and fail to match (PackageStats$1,Parcel)PackageStats.
      return (PackageStats) ((CallSite) link.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class[] paramTypes = {PackageStats$1.class, Parcel.class};
    return MethodType.methodType(PackageStats.class, paramTypes);
  }

  /**
   * The receiver prepended to (Parcel)PackageStats gives (PackageStats$1,Parcel)PackageStats, the
   * type createFromParcelSite requests.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        PackageStats$1.class,
                        "$$robo$$android_content_pm_PackageStats_1$createFromParcel",
                        parcelToStatsType(),
                        PackageStats$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType parcelToStatsType() {
    Class[] paramTypes = {Parcel.class};
    return MethodType.methodType(PackageStats.class, paramTypes);
  }

  private static PackageStats[] newArraySite(PackageStats$1 instance, int size) {
    Linkage link = Linkage.cells.get(5);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    newArraySiteType(),
                    newArrayHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        link = Linkage.keep(5, null, e);
      }
    }
    try {
      // The int size is passed unboxed. The call site type (PackageStats$1,int)PackageStats[]
      // must match exactly.
      return (PackageStats[]) ((CallSite) link.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    Class[] paramTypes = {PackageStats$1.class, int.class};
    return MethodType.methodType(PackageStats[].class, paramTypes);
  }

  /**
   * Same pattern as slot 4: (int)PackageStats[] with the receiver prepended equals
   * newArraySiteType.
   */
  private static MethodHandle newArrayHandle() {
    Linkage link = Linkage.cells.get(6);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        PackageStats$1.class,
                        "$$robo$$android_content_pm_PackageStats_1$newArray",
                        intToArrayType(),
                        PackageStats$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType intToArrayType() {
    Class[] paramTypes = {int.class};
    return MethodType.methodType(PackageStats[].class, paramTypes);
  }

  /**
   * The initializing site uses the three-argument bootstrapInit with no body handle; its target
   * takes the instance and returns what $$robo$init stores.
   */
  private static Object initSite(PackageStats$1 instance) {
    Linkage link = Linkage.cells.get(7);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                7,
                Linkage.site(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initSiteType()),
                null);
      } catch (LinkageError e) {
        link = Linkage.keep(7, null, e);
      }
    }
    try {
      return (Object) ((CallSite) link.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Kept apart from slot 1 since bootstrapInit has the shorter (Lookup, String,
   * MethodType)CallSite type.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage link = Linkage.cells.get(8);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType bootstrapInitType() {
    Class[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, paramTypes);
  }

  private static MethodType initSiteType() {
    Class[] paramTypes = {PackageStats$1.class};
    return MethodType.methodType(Object.class, paramTypes);
  }
}
