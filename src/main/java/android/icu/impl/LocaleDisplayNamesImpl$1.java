/*
 * Keeps two lookup tables that turn the ordinal of a LocaleDisplayNamesImpl.DataTableType or
 * DisplayContext.Type constant into a small case number, and __staticInitializer__ fills them once
 * Robolectric has been told the class is initializing. Each instance also gets per-object data in
 * __robo_data__ from InvokeDynamicSupport, through a call site that is built on first use and then
 * cached. The nested Linkage class keeps each built call site or bootstrap handle, or the
 * LinkageError raised while building it, in a shared atomic array, so every later call reuses that
 * first result.
 */
package android.icu.impl;

import android.icu.text.DisplayContext;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LocaleDisplayNamesImpl$1 implements ShadowedObject {

  public transient java.lang.Object __robo_data__;

  /**
   * Indexed by DisplayContext.Type ordinal: DIALECT_HANDLING, CAPITALIZATION and DISPLAY_LENGTH
   * get 1, 2 and 3, and every other slot stays 0.
   */
  static int[] $SwitchMap$com$ibm$icu$text$DisplayContext$Type;

  /**
   * Indexed by DataTableType ordinal: LANG gets 1 and REGION gets 2, and any other slot stays 0.
   */
  static int[] $SwitchMap$com$ibm$icu$impl$LocaleDisplayNamesImpl$DataTableType;

  static {
    // Only reports initialization to Robolectric, so both tables stay null until
    // __staticInitializer__ runs.
    RobolectricInternals.classInitializing(LocaleDisplayNamesImpl$1.class);
  }

  // Run by Robolectric in place of the original static initializer.
  static void __staticInitializer__() {
    // Sized by values().length, so every ordinal of the enum is a valid index.
    $SwitchMap$com$ibm$icu$impl$LocaleDisplayNamesImpl$DataTableType = new int[LocaleDisplayNamesImpl.DataTableType.values().length];
    try {
      // A missing constant raises NoSuchFieldError, which is swallowed, so that slot keeps 0 and
      // the remaining entries are still filled.
      $SwitchMap$com$ibm$icu$impl$LocaleDisplayNamesImpl$DataTableType[LocaleDisplayNamesImpl.DataTableType.LANG.ordinal()] = 1;
    } catch (final NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$ibm$icu$impl$LocaleDisplayNamesImpl$DataTableType[LocaleDisplayNamesImpl.DataTableType.REGION.ordinal()] = 2;
    } catch (final NoSuchFieldError e) {
    }
    $SwitchMap$com$ibm$icu$text$DisplayContext$Type = new int[DisplayContext.Type.values().length];
    try {
      $SwitchMap$com$ibm$icu$text$DisplayContext$Type[DisplayContext.Type.DIALECT_HANDLING.ordinal()] = 1;
    } catch (final NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$ibm$icu$text$DisplayContext$Type[DisplayContext.Type.CAPITALIZATION.ordinal()] = 2;
    } catch (final NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$ibm$icu$text$DisplayContext$Type[DisplayContext.Type.DISPLAY_LENGTH.ordinal()] = 3;
    } catch (final NoSuchFieldError e) {
    }
  }

  public LocaleDisplayNamesImpl$1() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check means data is fetched at most once per object, however often $$robo$init is
    // reached.
    if (__robo_data__ == null) {
      __robo_data__ = initializeData(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static java.lang.Object initializeData(LocaleDisplayNamesImpl$1 instance) {
    // Cell 0 caches the call site, which is built on first use from the bootstrapInit handle with
    // the name initializing and the type (LocaleDisplayNamesImpl$1)Object. A LinkageError from
    // building is stored in the same cell, so later calls rethrow it instead of retrying.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializeType()), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call's static type to match initializeType exactly, which is why the
      // result is cast to Object; anything the target throws is rethrown unchanged through pass.
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    // Cell 1 caches the static InvokeDynamicSupport.bootstrapInit handle; a reflective failure is
    // first turned into the matching LinkageError by failure and then stored.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (final ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (final LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType bootstrapInitType() {
    final java.lang.Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType initializeType() {
    final java.lang.Class<?>[] parameters = {LocaleDisplayNamesImpl$1.class};
    return MethodType.methodType(java.lang.Object.class, parameters);
  }

  private static final class Linkage {

    /**
     * Slot 0 holds the initializing call site and slot 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    final Object value;

    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      // compareAndSet keeps only the first Linkage stored in a slot; a thread that loses the race
      // gets the winner's entry back, so all callers see one result.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(final MethodHandle bootstrap, final java.lang.Object... arguments) {
      try {
        final java.lang.Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the expected MethodType, and a site whose target type differs is
        // rejected. Errors pass through as they are, and any other throwable is wrapped in
        // BootstrapMethodError.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (final Error error) {
        throw error;
      } catch (final Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(final MethodHandle bootstrap, final java.lang.Object... arguments) {
      try {
        // Requires a bootstrap with at least two parameters whose first is a Lookup, then converts
        // its result to the Class in arguments[2] through an identity handle.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (final Error error) {
        throw error;
      } catch (final Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(final ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
      // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
      // NoSuchFieldError, and anything else to IncompatibleClassChangeError; the cause becomes the
      // exception's own cause, or the exception itself if it has none.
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
      // The unchecked cast lets a checked Throwable leave without wrapping or a throws clause. The
      // method never returns, and its RuntimeException return type only lets callers write throw
      // pass(...).
      throw (T) thrown;
    }
  }
}
