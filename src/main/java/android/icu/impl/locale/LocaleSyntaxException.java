/*
 * Defines a checked exception for locale syntax errors that carries an error index. Its public
 * constructors and getErrorIndex do not run their bodies directly. They dispatch through call
 * sites built by Robolectric's InvokeDynamicSupport bootstrap methods, which receive handles to
 * the private $$robo$$ methods that hold the real bodies. Each constructor first calls
 * $$robo$init, which asks an initializing call site for a per-instance data object kept in
 * __robo_data__. Bootstrap handles, target handles and call sites are resolved lazily on first use
 * and cached in Linkage's nine shared cells, so a failed linkage is rethrown the same way on every
 * later call.
 */
package android.icu.impl.locale;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LocaleSyntaxException extends Exception implements ShadowedObject {
  /**
   * Per-instance object returned by the initializing call site; $$robo$init sets it only while it
   * is still null.
   */
  public transient Object __robo_data__;
  private static long serialVersionUID = 1L;
  /**
   * Error index that the private getErrorIndex body returns; only the two-argument private body
   * assigns it.
   */
  private int _index;

  private void $$robo$$android_icu_impl_locale_LocaleSyntaxException$__constructor__(String msg) {}

  /**
   * Body reached through cell 3's call site; the final assignment wins, so the stored index is
   * exactly errorIndex.
   */
  private void $$robo$$android_icu_impl_locale_LocaleSyntaxException$__constructor__(
      String msg, int errorIndex) {
    _index = -1; // this highlights the syntax error.
    _index = errorIndex;
  }

  private final int $$robo$$android_icu_impl_locale_LocaleSyntaxException$getErrorIndex() {
    return _index;
  }

  private void __constructor__(String msg) {
    $$robo$$android_icu_impl_locale_LocaleSyntaxException$__constructor__(msg);
  }

  /**
   * Chains to the two-argument constructor with index 0, which already runs $$robo$init and its
   * own call-through, and then makes a second call-through with only the message.
   */
  public LocaleSyntaxException(String msg) {
    this(msg, 0);
    // A no-op here because the chained constructor already filled __robo_data__, and the null
    // check prevents a second initializing call.
    $$robo$init();
    callThroughConstructor(this, msg);
  }

  private void __constructor__(String msg, int errorIndex) {
    $$robo$$android_icu_impl_locale_LocaleSyntaxException$__constructor__(msg, errorIndex);
  }

  public LocaleSyntaxException(String msg, int errorIndex) {
    // super(msg) must come first so the message is set before the call site can run the private
    // body on this object.
    super(msg);
    $$robo$init();
    callThroughConstructor(this, msg, errorIndex);
  }

  /**
   * The index comes from whatever target the bootstrap bound at cell 5's site, not from reading
   * _index directly.
   */
  public int getErrorIndex() {
    return callThroughGetErrorIndex(this);
  }

  /**
   * Only sets up the per-instance data; no call site runs, so _index keeps its default of 0.
   */
  public LocaleSyntaxException() {
    $$robo$init();
  }

  /**
   * Guarded so that running it from several chained constructors asks the initializing site only
   * once per instance.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Each call site and handle is linked once and cached in its own cell, failures included.
  private static void callThroughConstructor(LocaleSyntaxException self, String msg) {
    // Cell 0 holds the call site for the one-argument constructor; it is built from the bootstrap
    // handle in cell 1 and the target handle in cell 2.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorSiteType(),
                    constructorHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        // Caching the error means every later construction rethrows this same LinkageError instead
        // of trying to link again.
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the call type to be exactly (LocaleSyntaxException, String)void; site has
    // already checked that the target has that type.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, msg);
    } catch (Throwable exception) {
      // pass rethrows the throwable unchanged, so checked exceptions from the target leave without
      // wrapping; the throw keyword only satisfies flow analysis.
      throw Linkage.pass(exception);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into cell 1; the three call-through methods share
   * it.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException exception) {
        // Reflective lookup failures are turned into the matching LinkageError before being
        // cached, so get() always throws an Error.
        linked = Linkage.keep(1, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Standard bootstrap shape, with the lookup, name and site type followed by two extra arguments:
   * the target handle and an int, passed as 0 here.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {LocaleSyntaxException.class, String.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with this class as special caller can reach the private body; the resulting handle
   * takes the receiver first, giving (LocaleSyntaxException, String)void to match the site type.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        LocaleSyntaxException.class,
                        "$$robo$$android_icu_impl_locale_LocaleSyntaxException$__constructor__",
                        constructorType(),
                        LocaleSyntaxException.class),
                null);
      } catch (ReflectiveOperationException exception) {
        linked = Linkage.keep(2, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {String.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void callThroughConstructor(
      LocaleSyntaxException self, String msg, int errorIndex) {
    // Same pattern as the one-argument constructor, using cell 3 for the site and cell 4 for the
    // handle.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorWithIndexSiteType(),
                    constructorWithIndexHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, msg, errorIndex);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodType constructorWithIndexSiteType() {
    Class<?>[] parameters = {LocaleSyntaxException.class, String.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorWithIndexHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        LocaleSyntaxException.class,
                        "$$robo$$android_icu_impl_locale_LocaleSyntaxException$__constructor__",
                        constructorWithIndexType(),
                        LocaleSyntaxException.class),
                null);
      } catch (ReflectiveOperationException exception) {
        linked = Linkage.keep(4, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorWithIndexType() {
    Class<?>[] parameters = {String.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 5 holds the site and cell 6 the handle; the (int) cast keeps invokeExact's return type
   * exactly int.
   */
  private static int callThroughGetErrorIndex(LocaleSyntaxException self) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "getErrorIndex",
                    getErrorIndexSiteType(),
                    getErrorIndexHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  private static MethodType getErrorIndexSiteType() {
    Class<?>[] parameters = {LocaleSyntaxException.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle getErrorIndexHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        LocaleSyntaxException.class,
                        "$$robo$$android_icu_impl_locale_LocaleSyntaxException$getErrorIndex",
                        getErrorIndexType(),
                        LocaleSyntaxException.class),
                null);
      } catch (ReflectiveOperationException exception) {
        linked = Linkage.keep(6, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType getErrorIndexType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(int.class, parameters);
  }

  /**
   * Cell 7's site uses the three-argument bootstrapInit, so the site gets no target handle and the
   * bootstrap alone decides what data object to return.
   */
  private static Object initializing(LocaleSyntaxException instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                7,
                Linkage.site(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initializingSiteType()),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      // The (Object) cast makes the call type (LocaleSyntaxException)Object, which invokeExact
      // requires to match the site type.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable exception) {
      throw Linkage.pass(exception);
    }
  }

  /**
   * Cell 8 caches the InvokeDynamicSupport.bootstrapInit handle, which is resolved separately from
   * cell 1's bootstrap handle.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException exception) {
        linked = Linkage.keep(8, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingSiteType() {
    Class<?>[] parameters = {LocaleSyntaxException.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /** A linked value or the linkage error it failed with, kept once per cell. */
  private static final class Linkage {
    /**
     * Nine cells, numbered 0 to 8, each written once; a null entry means the cell has not been
     * linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first writer win; a thread that loses a race drops its own
     * result and returns the winner's, so all callers see one value per cell.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cached failure is thrown again on each use, with the same error instance every time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[0] is the lookup, [1] the name and [2] the expected site type. For example, for
     * cell 0 the target must be (LocaleSyntaxException, String)void, or WrongMethodTypeException
     * is thrown.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable exception) {
        throw new BootstrapMethodError(exception);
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
      } catch (Error error) {
        throw error;
      } catch (Throwable exception) {
        throw new BootstrapMethodError(exception);
      }
    }

    /**
     * Maps a lookup failure to a LinkageError. For example, a NoSuchMethodException with no cause
     * becomes a NoSuchMethodError whose cause is that exception; a type not listed falls back to
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      // When the reflective failure already wraps a LinkageError, that error is returned as is,
      // with no new wrapper.
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
      throw (T) exception;
    }
  }
}
