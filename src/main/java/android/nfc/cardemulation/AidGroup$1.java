/*
 * Implements the Parcelable.Creator for AidGroup, with each public entry point sent through a
 * CallSite linked on first use via Robolectric's InvokeDynamicSupport. The actual work sits in
 * private $$robo$$-prefixed bodies whose findSpecial handles go to the bootstrap as targets. The
 * nested Linkage class stores every resolved handle, CallSite or LinkageError in a static
 * nine-slot array shared by all instances, keeping only the first value written to each slot. The
 * constructor must call $$robo$init before the constructor site so the instance's __robo_data__
 * exists when the body runs.
 */
package android.nfc.cardemulation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
  value =
      "This class is final. Consider either:\n"
          + "1. Using the real class.\n"
          + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
          + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class AidGroup$1 implements Parcelable.Creator<AidGroup>, ShadowedObject {
  /**
   * Set by $$robo$init from the init call site and null before that. Being transient, it is
   * excluded from Java serialization.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_nfc_cardemulation_AidGroup_1$__constructor__() {}

  private final AidGroup $$robo$$android_nfc_cardemulation_AidGroup_1$createFromParcel(Parcel in) {
    // Reads in this order: the category string, an int count, then the AID strings only when the
    // count is positive. With a count of 0 or below, the list stays empty and nothing more is
    // read.
    String category = in.readString();
    int length = in.readInt();
    ArrayList<String> aidList = new ArrayList<String>();
    if (length > 0) {
      in.readStringList(aidList);
    }
    // aidList is always a fresh non-null list, even when the parcel carried no AIDs.
    return new AidGroup(aidList, category);
  }

  private final AidGroup[] $$robo$$android_nfc_cardemulation_AidGroup_1$newArray(int size) {
    // newArray(3) gives an array of three null slots, which the caller fills.
    return new AidGroup[size];
  }

  private void __constructor__() {
    $$robo$$android_nfc_cardemulation_AidGroup_1$__constructor__();
  }

  /**
   * __robo_data__ must be filled before the constructor site dispatches the body. Swapping these
   * calls would run the body with it still null.
   */
  AidGroup$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public AidGroup createFromParcel(Parcel in) {
    // The result comes from the target the bootstrap installed in cell 3, not necessarily from the
    // private body.
    return invokeCreateFromParcel(this, in);
  }

  @Override
  public AidGroup[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  /**
   * Calling this again after a non-null result changes nothing, so each instance hits the init
   * site at most once unless the site returns null.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * The first call links cell 0 from the bootstrap, a lookup, the name, the (AidGroup$1)void type
   * and the body handle. A LinkageError is stored instead of a site, so later calls rethrow it
   * without trying again.
   */
  private static void invokeConstructor(final AidGroup$1 instance) {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }

    try {
      CallSite cs = (CallSite) linked.get();
      (cs.getTarget()).invokeExact(instance);
      return;

    } catch (Throwable t) {
      // Rethrows whatever the target threw unchecked, without wrapping it.
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by the constructor, createFromParcel and newArray sites. ReflectiveOperationException
   * is translated by Linkage.failure so only LinkageErrors are cached.
   */
  private static MethodHandle bootstrapHandle() {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The parameter list must equal the bootstrap's declared one, or findStatic fails with
   * NoSuchMethodException.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[]{AidGroup$1.class});
  }

  /**
   * findSpecial with AidGroup$1 as the caller reaches the private body directly, and the handle
   * gains the receiver as its first parameter.
   */
  private static MethodHandle constructorHandle() {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup().findSpecial(AidGroup$1.class, "$$robo$$android_nfc_cardemulation_AidGroup_1$__constructor__", noArgsType(), AidGroup$1.class),
                null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(2, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Describes the body without its receiver, which findSpecial prepends.
   */
  private static MethodType noArgsType() {
    return MethodType.methodType(void.class, new Class<?>[]{});
  }

  private static AidGroup invokeCreateFromParcel(AidGroup$1 instance, Parcel in) {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }

    try {
      CallSite cs = (CallSite) linked.get();
      // invokeExact matches only (AidGroup$1, Parcel)AidGroup, so the casts pin the call type to
      // the one site() checked.
      return (AidGroup) (cs.getTarget()).invokeExact(instance, (Parcel) in);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(AidGroup.class, new Class<?>[]{AidGroup$1.class, Parcel.class});
  }

  private static MethodHandle createFromParcelHandle() {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup().findSpecial(AidGroup$1.class, "$$robo$$android_nfc_cardemulation_AidGroup_1$createFromParcel", parcelType(), AidGroup$1.class),
                null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * This is the body's own type, and findSpecial prepends AidGroup$1 to give createFromParcelType.
   */
  private static MethodType parcelType() {
    return MethodType.methodType(AidGroup.class, new Class<?>[]{Parcel.class});
  }

  private static AidGroup[] invokeNewArray(AidGroup$1 instance, int size) {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }

    try {
      CallSite cs = (CallSite) linked.get();
      // The casts keep the call type exactly (AidGroup$1, int)AidGroup[].
      return (AidGroup[]) (cs.getTarget()).invokeExact(instance, (int) size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(AidGroup[].class, new Class<?>[]{AidGroup$1.class, int.class});
  }

  private static MethodHandle newArrayHandle() {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup().findSpecial(AidGroup$1.class, "$$robo$$android_nfc_cardemulation_AidGroup_1$newArray", newArrayTargetType(), AidGroup$1.class),
                null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(6, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayTargetType() {
    return MethodType.methodType(AidGroup[].class, new Class<?>[]{int.class});
  }

  /**
   * Linked through the init bootstrap in cell 8, which gets only the lookup, name and type. Its
   * result is stored as __robo_data__.
   */
  private static Object invokeInit(final AidGroup$1 instance) {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(7);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                7,
                Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }

    try {
      CallSite cs = (CallSite) linked.get();
      return (cs.getTarget()).invokeExact(instance);

    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(8);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                8,
                MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(8, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(
        CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class<?>[]{AidGroup$1.class});
  }

  /**
   * Slot indexes: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 createFromParcel
   * site, 4 its body, 5 newArray site, 6 its body, 7 init site, 8 init bootstrap handle.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<Linkage>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * When threads race, only the first compareAndSet into the empty slot sticks. Every caller
     * returns that stored Linkage, not its own.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Throws the stored error every time, so a failed resolution is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the expected type. Non-CallSite results and mismatched target types are
     * rejected, Errors propagate as is, and other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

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
     * Returns an existing LinkageError cause when present. Otherwise it picks IllegalAccessError,
     * NoSuchMethodError or NoSuchFieldError by exception kind, defaulting to
     * IncompatibleClassChangeError, with the cause chained.
     */
    static LinkageError failure(ReflectiveOperationException roe) {
      if (roe.getCause() instanceof LinkageError) {
        return (LinkageError) roe.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(roe.getMessage());
      if (roe instanceof IllegalAccessException) {
        result = new IllegalAccessError(roe.getMessage());
      }
      if (roe instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(roe.getMessage());
      }
      if (roe instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(roe.getMessage());
      }
      result.initCause(roe.getCause() == null ? roe : roe.getCause());
      return result;
    }

    /**
     * The unchecked cast to T lets any Throwable leave undeclared. The RuntimeException return
     * type allows throw Linkage.pass(t) at call sites.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
