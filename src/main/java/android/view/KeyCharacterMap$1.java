/*
 * Serves as the Parcelable.Creator for KeyCharacterMap. Construction, an init step,
 * createFromParcel and newArray each go through a CallSite from Robolectric's
 * InvokeDynamicSupport, not straight to their private bodies. On the first call, each static site
 * helper resolves the bootstrap handle and a findSpecial handle to its private body. It then has
 * the bootstrap build a CallSite and stores it in a Linkage slot that later calls reuse. A linkage
 * failure is stored in the slot and thrown again on every later call. The constructor runs the
 * init site to fill __robo_data__ before the constructor site.
 */
package android.view;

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

@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class KeyCharacterMap$1 implements Parcelable.Creator<KeyCharacterMap>, ShadowedObject {
  /**
   * Init comes first so that __robo_data__ is present by the time the cell 0 site runs the
   * constructor body.
   */
  KeyCharacterMap$1() {
    $$robo$init();
    siteConstructor(this);
  }

  /**
   * Body the constructor site calls through constructorHandle; the receiver arrives through
   * findSpecial, so it takes no parameters.
   */
  private void $$robo$$android_view_KeyCharacterMap_1$__constructor__() {}

  private void __constructor__() {
    $$robo$$android_view_KeyCharacterMap_1$__constructor__();
  }

  private final KeyCharacterMap $$robo$$android_view_KeyCharacterMap_1$createFromParcel(
      Parcel in) {
    // Decodes the KeyCharacterMap with its two-argument constructor; only the cell 3 site reaches
    // this body.
    return new KeyCharacterMap(in, null);
  }

  /**
   * Slots are null; size 0 yields an empty array and a negative size throws
   * NegativeArraySizeException.
   */
  private final KeyCharacterMap[] $$robo$$android_view_KeyCharacterMap_1$newArray(int size) {
    return new KeyCharacterMap[size];
  }

  /**
   * Runs the init site only while the field is null, so calling this twice leaves the first value
   * in place.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = siteInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Null until $$robo$init stores the init site's result; marked transient, so Java serialization
   * skips it.
   */
  public transient Object __robo_data__;

  // Caches each linked call site or method handle, or the linkage error, in its own slot.
  private static final class Linkage {
    /**
     * One slot per linked item: 0/1/2 constructor site, bootstrap and constructor target; 3/4 and
     * 5/6 site and target for createFromParcel and newArray; 7 init site; 8 bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only a null slot is filled, so racing threads agree on the first stored Linkage and the
     * losing value is discarded.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Returns the linked object, or throws the same stored LinkageError again, so failed linking
     * is not retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Rejects a non-CallSite result and a target whose type differs from args$$[2], e.g.
     * (KeyCharacterMap$1, int)KeyCharacterMap[] for newArray; Errors propagate, other throwables
     * are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args$$) {
      try {
        Object site$$ = bootstrap.invokeWithArguments(args$$);
        if (!(site$$ instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) site$$).getTarget().type().equals(args$$[2])) {
          throw new WrongMethodTypeException();
        }
        return site$$;
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args$$) {
      try {
        if (bootstrap.type().parameterCount() < 2) {
          throw new BootstrapMethodError();
        } else if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles.identity((Class<?>) args$$[2]).invoke(bootstrap.invokeWithArguments(args$$));
        }
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned directly; IllegalAccess, NoSuchMethod and NoSuchField
     * exceptions become the matching Error and other cases IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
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
      // Attaches the original cause, or the exception itself when it has none.
      error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Lets a checked throwable escape without wrapping; the return type exists so call sites can
     * use throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  /**
   * On first use links cell 0; a LinkageError from resolving handles or from bootstrapping is
   * stored there too, so every later construction throws it.
   */
  private static void siteConstructor(KeyCharacterMap$1 receiver) {
    Linkage linked$$ = Linkage.cells.get(0);
    if (linked$$ == null) {
      try {
        linked$$ = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      }
      catch (LinkageError error$$) {
        linked$$ = Linkage.keep(0, null, error$$);
      }
    }
    // The call type (KeyCharacterMap$1)void must match constructorSiteType exactly for
    // invokeExact; throwables are passed on unwrapped.
    try {
      ((CallSite) linked$$.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown$$) {
      throw Linkage.pass(thrown$$);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap once for cell 1, turning a lookup exception into a
   * LinkageError through failure.
   */
  private static MethodHandle bootstrap() {
    Linkage linked$$ = Linkage.cells.get(1);
    if (linked$$ == null) {
      try {
        linked$$ = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException ro$$) {
        linked$$ = Linkage.keep(1, null, Linkage.failure(ro$$));
      }
      catch (LinkageError error$$) {
        linked$$ = Linkage.keep(1, null, error$$);
      }
    }
    return (MethodHandle) linked$$.get();
  }

  /**
   * Same five-parameter order that Linkage.site is called with: lookup, name, site type, target
   * handle, then 0.
   */
  private static MethodType bootstrapType() {
    var parameters$$ = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters$$);
  }

  private static MethodType constructorSiteType() {
    var parameters$$ = new Class<?>[]{KeyCharacterMap$1.class};
    return MethodType.methodType(void.class, parameters$$);
  }

  /**
   * With this class as special caller, findSpecial prepends the receiver, so ()void becomes
   * (KeyCharacterMap$1)void as the site check requires.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked$$ = Linkage.cells.get(2);
    if (linked$$ == null) {
      try {
        linked$$ = Linkage.keep(2, MethodHandles.lookup().findSpecial(KeyCharacterMap$1.class, "$$robo$$android_view_KeyCharacterMap_1$__constructor__", constructorHandleType(), KeyCharacterMap$1.class), null);
      }
      catch (ReflectiveOperationException ro$$) {
        linked$$ = Linkage.keep(2, null, Linkage.failure(ro$$));
      }
      catch (LinkageError error$$) {
        linked$$ = Linkage.keep(2, null, error$$);
      }
    }
    return (MethodHandle) linked$$.get();
  }

  private static MethodType constructorHandleType() {
    var parameters$$ = new Class<?>[]{};
    return MethodType.methodType(void.class, parameters$$);
  }

  /**
   * Links cell 3 with the name createFromParcel and the target from cell 4, storing either the
   * site or the error.
   */
  private static KeyCharacterMap siteCreateFromParcel(KeyCharacterMap$1 receiver,
      Parcel parcel) {
    Linkage linked$$ = Linkage.cells.get(3);
    if (linked$$ == null) {
      try {
        linked$$ = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      }
      catch (LinkageError error$$) {
        linked$$ = Linkage.keep(3, null, error$$);
      }
    }
    try {
      // The cast makes the call type (KeyCharacterMap$1, Parcel)KeyCharacterMap, equal to
      // createFromParcelSiteType.
      return (KeyCharacterMap) ((CallSite) linked$$.get()).getTarget().invokeExact(receiver, parcel);
    }
    catch (Throwable thrown$$) {
      throw Linkage.pass(thrown$$);
    }
  }

  private static MethodType createFromParcelSiteType() {
    var parameters$$ = new Class<?>[]{KeyCharacterMap$1.class, Parcel.class};
    return MethodType.methodType(KeyCharacterMap.class, parameters$$);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked$$ = Linkage.cells.get(4);
    if (linked$$ == null) {
      try {
        linked$$ = Linkage.keep(4, MethodHandles.lookup().findSpecial(KeyCharacterMap$1.class, "$$robo$$android_view_KeyCharacterMap_1$createFromParcel", createFromParcelHandleType(), KeyCharacterMap$1.class), null);
      }
      catch (ReflectiveOperationException ro$$) {
        linked$$ = Linkage.keep(4, null, Linkage.failure(ro$$));
      }
      catch (LinkageError error$$) {
        linked$$ = Linkage.keep(4, null, error$$);
      }
    }
    return (MethodHandle) linked$$.get();
  }

  private static MethodType createFromParcelHandleType() {
    var parameters$$ = new Class<?>[]{Parcel.class};
    return MethodType.methodType(KeyCharacterMap.class, parameters$$);
  }

  /**
   * Cell 5 is linked and stored like cell 3; size is handed to the private body as given.
   */
  private static KeyCharacterMap[] siteNewArray(KeyCharacterMap$1 receiver, int size) {
    Linkage linked$$ = Linkage.cells.get(5);
    if (linked$$ == null) {
      try {
        linked$$ = Linkage.keep(5, Linkage.site(bootstrap(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      }
      catch (LinkageError error$$) {
        linked$$ = Linkage.keep(5, null, error$$);
      }
    }
    try {
      // The cast and the int argument give the call type (KeyCharacterMap$1, int)KeyCharacterMap[]
      // that invokeExact checks.
      return (KeyCharacterMap[]) ((CallSite) linked$$.get()).getTarget().invokeExact(receiver, size);
    }
    catch (Throwable thrown$$) {
      throw Linkage.pass(thrown$$);
    }
  }

  private static MethodType newArraySiteType() {
    var parameters$$ = new Class<?>[]{KeyCharacterMap$1.class, int.class};
    return MethodType.methodType(KeyCharacterMap[].class, parameters$$);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked$$ = Linkage.cells.get(6);
    if (linked$$ == null) {
      try {
        linked$$ = Linkage.keep(6, MethodHandles.lookup().findSpecial(KeyCharacterMap$1.class, "$$robo$$android_view_KeyCharacterMap_1$newArray", newArrayHandleType(), KeyCharacterMap$1.class), null);
      }
      catch (ReflectiveOperationException ro$$) {
        linked$$ = Linkage.keep(6, null, Linkage.failure(ro$$));
      }
      catch (LinkageError error$$) {
        linked$$ = Linkage.keep(6, null, error$$);
      }
    }
    return (MethodHandle) linked$$.get();
  }

  private static MethodType newArrayHandleType() {
    var parameters$$ = new Class<?>[]{int.class};
    return MethodType.methodType(KeyCharacterMap[].class, parameters$$);
  }

  /**
   * Links cell 7 through bootstrapInit with just lookup, the name "initializing" and the type, and
   * no target handle.
   */
  private static Object siteInit(KeyCharacterMap$1 receiver) {
    Linkage linked$$ = Linkage.cells.get(7);
    if (linked$$ == null) {
      try {
        linked$$ = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      }
      catch (LinkageError error$$) {
        linked$$ = Linkage.keep(7, null, error$$);
      }
    }
    try {
      // Casting to Object keeps the call type (KeyCharacterMap$1)Object equal to initSiteType.
      return (Object) ((CallSite) linked$$.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown$$) {
      throw Linkage.pass(thrown$$);
    }
  }

  /**
   * Uses its own cell 8 because bootstrapInit has a three-parameter type, unlike the
   * five-parameter bootstrap in cell 1.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked$$ = Linkage.cells.get(8);
    if (linked$$ == null) {
      try {
        linked$$ = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException ro$$) {
        linked$$ = Linkage.keep(8, null, Linkage.failure(ro$$));
      }
      catch (LinkageError error$$) {
        linked$$ = Linkage.keep(8, null, error$$);
      }
    }
    return (MethodHandle) linked$$.get();
  }

  private static MethodType bootstrapInitType() {
    var parameters$$ = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters$$);
  }

  private static MethodType initSiteType() {
    var parameters$$ = new Class<?>[]{KeyCharacterMap$1.class};
    return MethodType.methodType(Object.class, parameters$$);
  }

  /**
   * Routes through the cell 3 site, so the target the bootstrap installed produces the result.
   */
  @Override
  public KeyCharacterMap createFromParcel(Parcel parcel) {
    return siteCreateFromParcel(this, parcel);
  }

  /**
   * Routes through the cell 5 site, as createFromParcel does through cell 3.
   */
  @Override
  public KeyCharacterMap[] newArray(int i) {
    return siteNewArray(this, i);
  }
}
