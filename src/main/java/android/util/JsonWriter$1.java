/*
 * Holds a lookup table from each JsonScope constant's ordinal to a case number from 1 to 5. The
 * static block only reports class initialization to RobolectricInternals.classInitializing, while
 * __staticInitializer__ allocates and fills the table. Instances get per-instance data through an
 * initializing call site linked once via InvokeDynamicSupport.bootstrapInit. The bootstrap handle
 * and the call site are kept in the two cells of $$robo$linkage, and a linking error is cached and
 * rethrown.
 */
package android.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class JsonWriter$1 implements ShadowedObject {
  public transient Object __robo_data__;
  /**
   * Indexed by JsonScope.ordinal(); for example, the slot of EMPTY_ARRAY holds 2. It stays null
   * until __staticInitializer__ runs, and slots that are not set stay 0.
   */
  static int[] $SwitchMap$android$util$JsonScope;

  // Lazily linked call site and bootstrap handle; declared before the static block that may use them.
  private static final AtomicReferenceArray<Linkage> $$robo$linkage = new AtomicReferenceArray<>(2);

  static {
    // Nothing is assigned here; the table is built by __staticInitializer__.
    RobolectricInternals.classInitializing(JsonWriter$1.class);
  }

  static void __staticInitializer__() {
    // Sized by values().length so every constant's ordinal is in range, including constants not
    // listed below.
    $SwitchMap$android$util$JsonScope = new int[JsonScope.values().length];
    try {
      // Each entry has its own try, so a NoSuchFieldError for one missing constant leaves just
      // that slot at 0 while the rest are still filled.
      $SwitchMap$android$util$JsonScope[JsonScope.EMPTY_DOCUMENT.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$android$util$JsonScope[JsonScope.EMPTY_ARRAY.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$android$util$JsonScope[JsonScope.NONEMPTY_ARRAY.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$android$util$JsonScope[JsonScope.DANGLING_NAME.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$android$util$JsonScope[JsonScope.NONEMPTY_DOCUMENT.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
  }

  public JsonWriter$1() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // Keeps existing data if init is reached again.
    if (__robo_data__ == null)
      __robo_data__ = $$robo$initializing(this);
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static Object $$robo$initializing(final JsonWriter$1 inst) {
    Linkage linkage;
    // Cell 0 holds the initializing call site; keep makes the loop finish after one pass, with the
    // first stored result shared across threads.
    while ((linkage = $$robo$linkage.get(0)) == null) {
      try {
        MethodHandle methodHandle = linkage_bootstrap();
        MethodType methodType = linkage_genericMethodType();
        // Only the lookup, name and type go to the bootstrap; Linkage.site checks that the
        // result's target type is (JsonWriter$1)Object.
        linkage = Linkage.keep(0, Linkage.site(methodHandle, MethodHandles.lookup(), "initializing", methodType), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(0, null, linkageError);
      }
    }
    CallSite callSite = (CallSite) linkage.get();
    try {
      // The (Object) cast makes invokeExact's return type match the call-site type.
      return (Object) callSite.getTarget().invokeExact(inst);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle linkage_bootstrap() {
    Linkage linkage;
    while ((linkage = $$robo$linkage.get(1)) == null) {
      try {
        // Cell 1 caches the bootstrapInit handle or the LinkageError from looking it up.
        MethodHandle methodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }));
        linkage = Linkage.keep(1, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType linkage_genericMethodType() {
    return MethodType.methodType(Object.class, JsonWriter$1.class);
  }

  private static final class Linkage {
    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    final Object value;

    final LinkageError error;

    /**
     * The first Linkage stored in a cell wins; later attempts get that one back.
     */
    private static Linkage keep(int cell, Object value, LinkageError error) {
      $$robo$linkage.compareAndSet(cell, null, new Linkage(value, error));
      return $$robo$linkage.get(cell);
    }

    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    /**
     * Errors raised while bootstrapping propagate as they are; other throwables become
     * BootstrapMethodError, so the caller's LinkageError catch caches them.
     */
    static Object site(MethodHandle bootstrapMethod, Object... arguments) {
      Object site;
      try {
        site = bootstrapMethod.invokeWithArguments(arguments);
        if (!(site instanceof CallSite))
          throw new ClassCastException();
        boolean bool = ((CallSite) site).getTarget().type().equals(arguments[2]);
        if (!bool)
          throw new WrongMethodTypeException();
        return site;
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    // Rethrows any throwable without wrapping it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }

    @SuppressWarnings("unused")
    static Object constant(MethodHandle bootstrapMethod, Object... arguments) {
      try {
        if (bootstrapMethod.type().parameterCount() < 2)
          throw new BootstrapMethodError();
        boolean bool = (bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class);
        if (!bool)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrapMethod.invokeWithArguments(arguments));
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned directly. Otherwise the reflective exception type selects
     * the error, defaulting to IncompatibleClassChangeError, with the original cause or the
     * exception itself attached.
     */
    private static LinkageError failure(ReflectiveOperationException e) {
      LinkageError err;
      if (e.getCause() instanceof LinkageError)
        return (LinkageError) e.getCause();
      err = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        err = new IllegalAccessError(e.getMessage());
      if (e instanceof java.lang.NoSuchMethodException)
        err = new NoSuchMethodError(e.getMessage());
      if (e instanceof java.lang.NoSuchFieldException)
        err = new NoSuchFieldError(e.getMessage());
      err.initCause((e.getCause() != null) ? e.getCause() : e);
      return err;
    }
  }
}
