/*
 * Parcel creator for ResultStorageDescriptor whose constructor, createFromParcel and newArray do
 * not run their bodies directly but go through lazily linked java.lang.invoke call sites
 * bootstrapped by InvokeDynamicSupport. Each public entry calls a static helper which, on first
 * use, builds a call site from a bootstrap handle and a findSpecial handle to the matching private
 * $$robo$$ method. The helper stores that site in the shared static cells array and then invokes
 * the site's current target. Successful links and link failures are both cached per cell, and the
 * first stored entry is the one every later caller uses. The constructor must fill the
 * per-instance __robo_data__ through the init call site before the constructor call site runs.
 */
package android.bluetooth.le;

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
 * Implements Parcelable.Creator so a Parcel can be turned back into ResultStorageDescriptor
 * objects, and ShadowedObject so the per-instance data can be read through $$robo$getData.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ResultStorageDescriptor$1
    implements Parcelable.Creator<ResultStorageDescriptor>, ShadowedObject {
  /**
   * Order matters: $$robo$init fills __robo_data__ from the init site in cell 7 before
   * invokeConstructor routes to the empty private body through cell 0, so the data is present when
   * that site's target runs.
   */
  ResultStorageDescriptor$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Empty body reached through the constructor call site via the findSpecial handle kept in cell
   * 2.
   */
  private void $$robo$$android_bluetooth_le_ResultStorageDescriptor_1$__constructor__() {}

  private void __constructor__() {
    $$robo$$android_bluetooth_le_ResultStorageDescriptor_1$__constructor__();
  }

  /** Creates an instance of {@link ResultStorageDescriptor} from the given {@code Parcel}. */
  @Override
  public ResultStorageDescriptor createFromParcel(Parcel parcel) {
    // With no link error the cell 3 site's target ends in the private method below; a LinkageError
    // cached in cell 1, 3 or 4 surfaces here instead.
    return createFromParcelSite(this, parcel);
  }

  private final ResultStorageDescriptor $$robo$$android_bluetooth_le_ResultStorageDescriptor_1$createFromParcel(Parcel parcel) {
    // The cell 4 handle points here; its (Parcel)ResultStorageDescriptor type plus the receiver
    // added by findSpecial gives exactly the (ResultStorageDescriptor$1,
    // Parcel)ResultStorageDescriptor type the call site needs.
    return new ResultStorageDescriptor(parcel, null);
  }

  /** Creates a new array of {@link ResultStorageDescriptor}. */
  @Override
  public ResultStorageDescriptor[] newArray(int size) {
    // Routed through the cell 5 call site, which ends in the private method below when linking
    // succeeds.
    return newArraySite(this, size);
  }

  private final ResultStorageDescriptor[] $$robo$$android_bluetooth_le_ResultStorageDescriptor_1$newArray(int size) {
    // A size of 0 yields an empty array, and a negative size throws NegativeArraySizeException,
    // which reaches the caller unchanged through Linkage.pass.
    return new ResultStorageDescriptor[size];
  }

  /**
   * Per-instance data supplied by the init call site; transient, so Java serialization skips it,
   * and null until $$robo$init runs.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    // The null check means a second $$robo$init call keeps the existing data instead of calling
    // the init site again.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Cells holding each linked call site or method handle
  private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

  // Holder for a linked value, or a deferred linkage failure
  private static final class Linkage {

    // Linked value
    final Object value;

    // Linkage failure to be rethrown on invocation
    final LinkageError error;

    /**
     * In every keep call here only one of the two is set: successful links pass a null error, and
     * failures pass a null value.
     */
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    // Link a value into the given cell, or store a linkage error; the first stored entry wins
    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet stores only into an empty cell, so if two threads link the same cell at once
      // the later result is dropped and both read back the winner's entry.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    // Rethrow a linkage error, or return the associated site or constant value
    Object get() {
      // A cached failure is rethrown as the same LinkageError object on every call, so a cell that
      // failed once never retries linking.
      if (error != null) throw error;
      return value;
    }

    // Construct a java.lang.invoke.CallSite from the given bootstrap handle and arguments.
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // arguments holds the lookup, the name, the call site type and then any extras, so index 2
        // is always the MethodType the caller expects.
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        // invokeExact at the call sites needs an exact type match, e.g.
        // (ResultStorageDescriptor$1, Parcel)ResultStorageDescriptor for cell 3; a mismatch
        // becomes WrongMethodTypeException here and BootstrapMethodError below.
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        // Errors pass through unwrapped; the callers' catch blocks cache only those that are
        // LinkageErrors.
        throw e;
      } catch (Throwable t) {
        // Exceptions, including the ClassCastException and WrongMethodTypeException above, become
        // BootstrapMethodError, a LinkageError, so callers cache them like any other link failure.
        throw new BootstrapMethodError(t);
      }
    }

    // Compute a constant value from the given bootstrap handle and arguments.
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(
            bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    // Convert a reflective exception into a linkage error, keeping the original as the root cause
    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError already carried as the cause is returned as is, with no new wrapper.
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      // Default kind; the three checks below replace it, so a NoSuchMethodException from
      // findSpecial becomes a NoSuchMethodError with the same message.
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
      // The recorded cause is e's own cause when it has one, otherwise e itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    // Allow checked throwables to be thrown, without declaration, from methods with no checking
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is unchecked and erased, so t is rethrown unchanged whatever its type;
      // callers write throw Linkage.pass(t) only so the compiler sees the statement end, and no
      // value is ever returned.
      throw (T) t;
    }
  }

  // invokedynamic targeting $$robo$$android_bluetooth_le_ResultStorageDescriptor_1$__constructor__()
  private static void invokeConstructor(ResultStorageDescriptor$1 creator) {
    // The empty check is a fast path; Linkage.keep settles any race between threads linking cell
    // 0.
    Linkage linked = cells.get(0);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    // Lookup
                    MethodHandles.lookup(),
                    // invokedynamic name
                    "__constructor__",
                    // callsite method type
                    constructorType(),
                    // handle
                    constructorHandle(),
                    // extra arguments
                    0),
                null);
      } catch (LinkageError e) {
        // This also catches cached errors rethrown by bootstrapHandle or constructorHandle while
        // the arguments are evaluated, so cell 0 ends up holding the same error.
        linked = Linkage.keep(0, null, e);
      }
    }
    // The target is read on every call, so a retargeted mutable call site takes effect;
    // invokeExact demands the exact (ResultStorageDescriptor$1)void type.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(creator);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
  // invokedynamic bootstrap
  private static MethodHandle bootstrapHandle() {
    // Cell 1 is shared by the call sites in cells 0, 3 and 5, so a single lookup of
    // InvokeDynamicSupport.bootstrap serves all three.
    Linkage linked = cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (NoSuchMethodException e) {
        // Reflective failures are turned into LinkageErrors before caching, so get can rethrow
        // them without a checked declaration.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (IllegalAccessException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Must match what Linkage.site passes for cells 0, 3 and 5: the lookup, the name, the type, the
   * handle, then the int extra argument, which invokeWithArguments unboxes from the boxed 0.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[] {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      MethodHandle.class,
      int.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }
  // invokedynamic type
  private static MethodType constructorType() {
    // The constructor call site takes the instance being built and returns nothing.
    Class<?>[] parameters = new Class<?>[] {ResultStorageDescriptor$1.class};
    return MethodType.methodType(void.class, parameters);
  }
  // invokedynamic special constructor method handle
  private static MethodHandle constructorHandle() {
    // findSpecial with this class as the special caller gives a non-virtual handle to the private
    // method and adds the receiver, turning ()void into the (ResultStorageDescriptor$1)void type
    // the site needs.
    Linkage linked = cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        ResultStorageDescriptor$1.class,
                        "$$robo$$android_bluetooth_le_ResultStorageDescriptor_1$__constructor__",
                        noArgsType(),
                        ResultStorageDescriptor$1.class),
                null);
      } catch (NoSuchMethodException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (IllegalAccessException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsType() {
    Class<?>[] parameters = new Class<?>[] {};
    return MethodType.methodType(void.class, parameters);
  }

  // invokedynamic targeting $$robo$$android_bluetooth_le_ResultStorageDescriptor_1$createFromParcel(android.os.Parcel)
  private static ResultStorageDescriptor createFromParcelSite(
      ResultStorageDescriptor$1 creator, android.os.Parcel parcel) {
    // Cell 3 holds the createFromParcel call site; failures from cells 1 and 4, or from
    // Linkage.site, are cached here by the catch below.
    Linkage linked = cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    // Lookup
                    MethodHandles.lookup(),
                    // invokedynamic name
                    "createFromParcel",
                    // callsite method type
                    createFromParcelSiteType(),
                    // handle
                    createFromParcelHandle(),
                    // extra arguments
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // The cast to ResultStorageDescriptor matches the site's return type, which invokeExact
      // requires at the call expression.
      return (ResultStorageDescriptor) ((CallSite) linked.get()).getTarget().invokeExact(creator, parcel);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
  // invokedynamic type
  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = new Class<?>[] {ResultStorageDescriptor$1.class, android.os.Parcel.class};
    return MethodType.methodType(ResultStorageDescriptor.class, parameters);
  }
  // invokedynamic special method handle
  private static MethodHandle createFromParcelHandle() {
    // Cell 4 caches the private createFromParcel handle, looked up once, like cells 2 and 6.
    Linkage linked = cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        ResultStorageDescriptor$1.class,
                        "$$robo$$android_bluetooth_le_ResultStorageDescriptor_1$createFromParcel",
                        parcelType(),
                        ResultStorageDescriptor$1.class),
                null);
      } catch (NoSuchMethodException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (IllegalAccessException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType parcelType() {
    Class<?>[] parameters = new Class<?>[] {android.os.Parcel.class};
    return MethodType.methodType(ResultStorageDescriptor.class, parameters);
  }

  // invokedynamic targeting $$robo$$android_bluetooth_le_ResultStorageDescriptor_1$newArray(int)
  private static ResultStorageDescriptor[] newArraySite(
      ResultStorageDescriptor$1 creator, int size) {
    // Cell 5 holds the newArray call site, linked on first use in the same way as cells 0 and 3.
    Linkage linked = cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapHandle(),
                    // Lookup
                    MethodHandles.lookup(),
                    // invokedynamic name
                    "newArray",
                    // callsite method type
                    newArraySiteType(),
                    // handle
                    newArrayHandle(),
                    // extra arguments
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      // The cast to ResultStorageDescriptor[] and the int argument give exactly the
      // (ResultStorageDescriptor$1, int)ResultStorageDescriptor[] type of newArraySiteType.
      return (ResultStorageDescriptor[]) ((CallSite) linked.get()).getTarget().invokeExact(creator, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
  // invokedynamic type
  private static MethodType newArraySiteType() {
    Class<?>[] parameters = new Class<?>[] {ResultStorageDescriptor$1.class, int.class};
    return MethodType.methodType(ResultStorageDescriptor[].class, parameters);
  }
  // invokedynamic special method handle
  private static MethodHandle newArrayHandle() {
    Linkage linked = cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        ResultStorageDescriptor$1.class,
                        "$$robo$$android_bluetooth_le_ResultStorageDescriptor_1$newArray",
                        sizeType(),
                        ResultStorageDescriptor$1.class),
                null);
      } catch (NoSuchMethodException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (IllegalAccessException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * With the receiver added by findSpecial, this becomes the (ResultStorageDescriptor$1,
   * int)ResultStorageDescriptor[] site type.
   */
  private static MethodType sizeType() {
    Class<?>[] parameters = new Class<?>[] {int.class};
    return MethodType.methodType(ResultStorageDescriptor[].class, parameters);
  }

  // invokedynamic call site producing the initial Robolectric data for an instance
  private static Object initSite(ResultStorageDescriptor$1 creator) {
    // Unlike the other sites, this one uses the bootstrapInit handle from cell 8 and passes only
    // the lookup, the name and the type, so arguments[2] in Linkage.site is still the type being
    // checked.
    Linkage linked = cells.get(7);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                7,
                Linkage.site(
                    bootstrapInitHandle(),
                    // Lookup
                    MethodHandles.lookup(),
                    // invokedynamic name
                    "initializing",
                    // callsite method type
                    initSiteType()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      // The result becomes __robo_data__; the (Object) cast keeps the call's return type Object,
      // as invokeExact requires.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(creator);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
  // invokedynamic init bootstrap
  private static MethodHandle bootstrapInitHandle() {
    // Cell 8 is used only by initSite.
    Linkage linked = cells.get(8);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (NoSuchMethodException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (IllegalAccessException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Only three parameters, matching the three arguments initSite passes; unlike bootstrapType
   * there is no handle and no extra int.
   */
  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = new Class<?>[] {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }
  // invokedynamic type
  private static MethodType initSiteType() {
    // (ResultStorageDescriptor$1)Object: takes the instance being built and yields its data.
    Class<?>[] parameters = new Class<?>[] {ResultStorageDescriptor$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

}
