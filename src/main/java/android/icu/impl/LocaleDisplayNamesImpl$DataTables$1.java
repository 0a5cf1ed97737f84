/*
 * Acts as a LocaleDisplayNamesImpl.DataTables that holds one DataTable, routing both its
 * constructor body and get through call sites obtained from Robolectric's InvokeDynamicSupport.
 * The constructor stores the table in noOpTable, sets up __robo_data__ and then dispatches
 * __constructor__, while get dispatches with the receiver and the locale. Each call site is given
 * a findSpecial handle to the matching private $$robo$$ method: an empty constructor body, and a
 * get that returns noOpTable for any locale. The nested Linkage class caches each site, bootstrap
 * handle and method handle, or the LinkageError from building it, in seven atomic slots shared by
 * all instances.
 */
package android.icu.impl;

import android.icu.util.ULocale;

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
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
            + " it")
public class LocaleDisplayNamesImpl$DataTables$1 extends LocaleDisplayNamesImpl.DataTables
    implements ShadowedObject {

  public transient java.lang.Object __robo_data__;

  /**
   * The table that the default get returns for every locale; it is null when the no-argument
   * constructor is used.
   */
  LocaleDisplayNamesImpl.DataTable noOpTable;

  /**
   * The empty body that the __constructor__ call site is handed; it takes the table only so its
   * type matches constructorHandleType.
   */
  private void $$robo$$android_icu_impl_LocaleDisplayNamesImpl_DataTables_1$__constructor__(
      LocaleDisplayNamesImpl.DataTable table) {
  }

  /**
   * Never reads the locale, so any locale, including null, gives the same table.
   */
  private final LocaleDisplayNamesImpl.DataTable $$robo$$android_icu_impl_LocaleDisplayNamesImpl_DataTables_1$get(ULocale locale) {
    return noOpTable;
  }

  private void __constructor__(LocaleDisplayNamesImpl.DataTable table) {
    $$robo$$android_icu_impl_LocaleDisplayNamesImpl_DataTables_1$__constructor__(table);
  }

  LocaleDisplayNamesImpl$DataTables$1(LocaleDisplayNamesImpl.DataTable table) {
    super();
    // noOpTable is set before $$robo$init and the __constructor__ call site run, so any target
    // they invoke already sees the table.
    noOpTable = table;
    $$robo$init();
    // The first construction links cell 0, and a linking failure is thrown out of this
    // constructor.
    constructorSite(this, table);
  }

  @Override
  public LocaleDisplayNamesImpl.DataTable get(ULocale locale) {
    // Goes through the call site in cell 3 instead of returning noOpTable directly, so the linked
    // target decides the result.
    return getSite(this, locale);
  }

  public LocaleDisplayNamesImpl$DataTables$1() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The null check keeps this to one fetch per object; both constructors call it.
    if (__robo_data__ == null) {
      __robo_data__ = initializeData(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructorSite(LocaleDisplayNamesImpl$DataTables$1 instance,
      LocaleDisplayNamesImpl.DataTable table) {
    // Cell 0 caches the constructor call site, built from the bootstrap handle with the name
    // __constructor__, constructorType, constructorHandle and the int 0. A LinkageError while
    // building is stored instead, so every later construction rethrows it.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // There is no cast because the call returns void; invokeExact requires the static signature
    // (DataTables$1, DataTable)void to match the site type exactly.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, table);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 caches InvokeDynamicSupport.bootstrap, which both the constructor site and the get site
   * share; reflective failures are converted by failure.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (final ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (final LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    // Lookup, name and MethodType come first, followed by the target handle and an int, matching
    // the five arguments both sites pass to site.
    final java.lang.Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType constructorType() {
    final java.lang.Class<?>[] parameters = {LocaleDisplayNamesImpl$DataTables$1.class, LocaleDisplayNamesImpl.DataTable.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with this class as the special caller binds the private method without virtual
   * dispatch and prepends the receiver, giving type (DataTables$1, DataTable)void, which equals
   * constructorType as site requires.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(LocaleDisplayNamesImpl$DataTables$1.class, "$$robo$$android_icu_impl_LocaleDisplayNamesImpl_DataTables_1$__constructor__", constructorHandleType(), LocaleDisplayNamesImpl$DataTables$1.class), null);
      } catch (final ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (final LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType constructorHandleType() {
    final java.lang.Class<?>[] parameters = {LocaleDisplayNamesImpl.DataTable.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static LocaleDisplayNamesImpl.DataTable getSite(LocaleDisplayNamesImpl$DataTables$1 instance, ULocale locale) {
    // Cell 3 caches the get call site, built like the constructor site but with getType and
    // getHandle.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", getType(), getHandle(), 0), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The DataTable cast is needed for invokeExact to match getType; anything the target throws
      // leaves unchanged through pass.
      return (LocaleDisplayNamesImpl.DataTable) ((CallSite) linked.get()).getTarget().invokeExact(instance, locale);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType getType() {
    final java.lang.Class<?>[] parameters = {LocaleDisplayNamesImpl$DataTables$1.class, ULocale.class};
    return MethodType.methodType(LocaleDisplayNamesImpl.DataTable.class, parameters);
  }

  private static java.lang.invoke.MethodHandle getHandle() {
    // Cell 4 works like constructorHandle: findSpecial yields (DataTables$1, ULocale)DataTable,
    // the same as getType.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(LocaleDisplayNamesImpl$DataTables$1.class, "$$robo$$android_icu_impl_LocaleDisplayNamesImpl_DataTables_1$get", getHandleType(), LocaleDisplayNamesImpl$DataTables$1.class), null);
      } catch (final ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (final LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType getHandleType() {
    final java.lang.Class<?>[] parameters = {ULocale.class};
    return MethodType.methodType(LocaleDisplayNamesImpl.DataTable.class, parameters);
  }

  private static java.lang.Object initializeData(LocaleDisplayNamesImpl$DataTables$1 instance) {
    // Cell 5 caches the per-object data call site, built from bootstrapInit with the name
    // initializing.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializeType()), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    // Cell 6 caches InvokeDynamicSupport.bootstrapInit, the three-argument bootstrap that only the
    // data site here uses.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (final ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (final LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType bootstrapInitType() {
    final java.lang.Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType initializeType() {
    final java.lang.Class<?>[] parameters = {LocaleDisplayNamesImpl$DataTables$1.class};
    return MethodType.methodType(java.lang.Object.class, parameters);
  }

  private static final class Linkage {

    /**
     * Slots are 0 constructor site, 1 bootstrap, 2 constructor handle, 3 get site, 4 get handle, 5
     * data site and 6 bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      // Only the first Linkage offered for a slot is kept, and racing threads all get that entry
      // back from the read that follows.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A failed link throws the same stored error object on every call and is never retried.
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
        // Rejects a site unless its target type equals the MethodType at arguments[2]; errors pass
        // through, and other throwables become BootstrapMethodError.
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
        // The bootstrap must take a Lookup first and at least two parameters; its result is then
        // converted to the Class at arguments[2].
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
      // A LinkageError cause is reused; otherwise the exception type chooses IllegalAccessError,
      // NoSuchMethodError, NoSuchFieldError or, by default, IncompatibleClassChangeError, with its
      // cause, or itself, attached.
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
      // Rethrows any Throwable unchecked and unwrapped; nothing is ever returned.
      throw (T) thrown;
    }
  }
}
