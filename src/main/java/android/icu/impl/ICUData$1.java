/*
 * Supplies a PrivilegedAction that turns a resource name into a URL through
 * ICUData.class.getResource, but routes both construction work and run() through lazily built
 * CallSite objects instead of calling the body methods directly. The constructor stores
 * resourceName, fills __robo_data__ through the "initializing" call site, then invokes the
 * "__constructor__" call site. run() invokes the "run" call site, whose bootstrap receives a
 * handle to the private body method. Every call site and handle is built on first use and cached
 * in Linkage's static cell array; a link failure is cached as well and rethrown on every later
 * use.
 */
package android.icu.impl;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ICUData$1 implements PrivilegedAction<URL>, ShadowedObject {
  /**
   * Read by the run body method; it is assigned in the constructor before any call site is
   * invoked, so a target reached through those sites already sees it.
   */
  String resourceName;

  private void $$robo$$android_icu_impl_ICUData_1$__constructor__(String resourceName) {}

  private void __constructor__(String resourceName) {
    $$robo$$android_icu_impl_ICUData_1$__constructor__(resourceName);
  }

  /**
   * The field is assigned first, the data slot is filled second, and the constructor call site
   * runs last; $$robo$init is a no-op if the data is already present.
   */
  ICUData$1(String resourceName) {
    this.resourceName = resourceName;
    $$robo$init();
    invokeConstructor(this, resourceName);
  }

  /**
   * The URL comes from whatever target the cell-3 call site holds, not from a direct call to the
   * body method.
   */
  @Override
  public URL run() {
    return invokeRun(this);
  }

  /**
   * Class.getResource resolves a name without a leading '/' relative to ICUData's package and
   * returns null when nothing is found.
   */
  private final URL $$robo$$android_icu_impl_ICUData_1$run() {
    return ICUData.class.getResource(resourceName);
  }

  /**
   * On the first call, cell 0 is empty, so the call site is built from the bootstrap handle, the
   * name, the exact (ICUData$1,String)void type, the body handle and the int 0. A LinkageError is
   * stored in the cell so later calls rethrow it without retrying. Anything thrown by the target
   * is rethrown unchanged through pass.
   */
  private static void invokeConstructor(ICUData$1 self, String resourceName) {
    Linkage site = Linkage.cells.get(0);
    if (site == null)
      try {
        site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        site = Linkage.keep(0, null, e);
      }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(self, resourceName);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle; reflective lookup failures go
   * through failure(), so every cached failure is a LinkageError.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage handle = Linkage.cells.get(1);
    if (handle == null)
      try {
        handle = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        handle = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        handle = Linkage.keep(1, null, e);
      }
    return (MethodHandle) handle.get();
  }

  /**
   * The bootstrap is looked up with this exact signature; if the signature differs, findStatic
   * fails with NoSuchMethodException, which is cached as NoSuchMethodError.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {
          MethodHandles.Lookup.class, String.class,
          MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * The receiver comes first because the site takes the instance as an explicit argument.
   * Linkage.site compares the built target against this type, so it must match exactly.
   */
  private static MethodType constructorType() {
    Class<?>[] parameters = {ICUData$1.class, String.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with ICUData$1 as the special caller binds the private body without virtual
   * dispatch, which yields a handle typed (ICUData$1,String)void with the receiver prepended.
   */
  private static MethodHandle constructorHandle() {
    Linkage handle = Linkage.cells.get(2);
    if (handle == null)
      try {
        handle = Linkage.keep(2, MethodHandles.lookup().findSpecial(ICUData$1.class, "$$robo$$android_icu_impl_ICUData_1$__constructor__", constructorBodyType(), ICUData$1.class), null);
      } catch (ReflectiveOperationException e) {
        handle = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        handle = Linkage.keep(2, null, e);
      }
    return (MethodHandle) handle.get();
  }

  private static MethodType constructorBodyType() {
    Class<?>[] parameters = {String.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * The same pattern as invokeConstructor, using cells 3 and 4. The cast to java.net.URL fixes the
   * return type that invokeExact expects, so it must stay exactly URL.
   */
  private static URL invokeRun(ICUData$1 self) {
    Linkage site = Linkage.cells.get(3);
    if (site == null)
      try {
        site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
      } catch (LinkageError e) {
        site = Linkage.keep(3, null, e);
      }
    try {
      return (java.net.URL) ((CallSite) site.get()).getTarget().invokeExact(self);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType runType() {
    Class<?>[] parameters = {ICUData$1.class};
    return MethodType.methodType(URL.class, parameters);
  }

  private static MethodHandle runHandle() {
    Linkage handle = Linkage.cells.get(4);
    if (handle == null)
      try {
        handle = Linkage.keep(4, MethodHandles.lookup().findSpecial(ICUData$1.class, "$$robo$$android_icu_impl_ICUData_1$run", runBodyType(), ICUData$1.class), null);
      } catch (ReflectiveOperationException e) {
        handle = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        handle = Linkage.keep(4, null, e);
      }
    return (MethodHandle) handle.get();
  }

  private static MethodType runBodyType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(URL.class, parameters);
  }

  /**
   * Null means not yet initialised; the field is transient, so Java serialization does not carry
   * it.
   */
  public transient Object __robo_data__;

  /**
   * This constructor fills only the data slot; resourceName stays null and the constructor call
   * site is never invoked.
   */
  public ICUData$1() {
    $$robo$init();
  }

  /**
   * Once the field is non-null, repeat calls do nothing; if the init target returns null, the next
   * call runs it again.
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
   * Cell 5 uses bootstrapInit, which takes only lookup, name and type, with no body handle or int.
   */
  private static Object invokeInit(ICUData$1 self) {
    Linkage site = Linkage.cells.get(5);
    if (site == null)
      try {
        site = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(5, null, e);
      }
    try {
      return (java.lang.Object) ((CallSite) site.get()).getTarget().invokeExact(self);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage handle = Linkage.cells.get(6);
    if (handle == null)
      try {
        handle = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        handle = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        handle = Linkage.keep(6, null, e);
      }
    return (MethodHandle) handle.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = {
          MethodHandles.Lookup.class, String.class,
          MethodType.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = {ICUData$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Cells 0 to 6 are fixed: constructor site, bootstrap handle, constructor body handle, run site,
   * run body handle, init site, init bootstrap handle.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first writer store a cell; a racing thread's result is discarded
     * and it gets the stored one, so every caller shares one site or one error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    /**
     * args[2] is the MethodType the caller asked for. A mismatched target type raises
     * WrongMethodTypeException, which, being a RuntimeException, is wrapped in
     * BootstrapMethodError. That error is a LinkageError, so callers cache it.
     */
    static Object site(MethodHandle maker, Object... args) {
      try {
        Object value = maker.invokeWithArguments(args);
        if (!(value instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return value;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle maker, Object... args) {
      try {
        if (maker.type().parameterCount() < 2 || maker.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(maker.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * The cause is reused when it is already a LinkageError. Otherwise the exception is mapped by
     * type, for example NoSuchMethodException to NoSuchMethodError, with the original exception or
     * its cause attached.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * An unchecked generic cast lets checked throwables escape undeclared. The method never
     * returns; the RuntimeException return type lets callers write throw pass(e).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }
}
