/*
 * Supplies a PrivilegedAction that opens a resource as an InputStream by calling
 * getResourceAsStream on a caller-given class. Neither the constructor work nor run() calls its
 * body method directly: each goes through a CallSite built on first use. The constructor stores
 * root and resourceName, fills __robo_data__ through the "initializing" site, then invokes the
 * "__constructor__" site. The bootstrap handles, body handles and call sites share one static
 * seven-slot Linkage array for this class, and a failed link is remembered and rethrown rather
 * than retried.
 */
package android.icu.impl;

import com.google.errorprone.annotations.DoNotMock;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ICUData$2 implements PrivilegedAction<InputStream>, ShadowedObject {
  /**
   * The class whose getResourceAsStream is used, so name resolution and the class loader follow
   * this class rather than ICUData.
   */
  Class root;
  String resourceName;

  private void $$robo$$android_icu_impl_ICUData_2$__constructor__(Class root, String resourceName) {}

  private void __constructor__(Class root, String resourceName) {
    $$robo$$android_icu_impl_ICUData_2$__constructor__(root, resourceName);
  }

  /**
   * Both fields are set before init and constructor dispatch, so any code reached through the call
   * sites sees them.
   */
  ICUData$2(Class root, String resourceName) {
    this.root = root;
    this.resourceName = resourceName;
    $$robo$init();
    invokeConstructor(this, root, resourceName);
  }

  /**
   * Dispatch goes through the cell-3 call site. When the body method is the target, a missing
   * resource yields null rather than an exception.
   */
  @Override
  public InputStream run() {
    return invokeRun(this);
  }

  /**
   * A name without a leading '/' is resolved relative to root's package.
   */
  private final InputStream $$robo$$android_icu_impl_ICUData_2$run() {
    return root.getResourceAsStream(resourceName);
  }

  /**
   * The site type (ICUData$2,Class,String)void must match the arguments passed to invokeExact
   * exactly. A mismatch in static types throws WrongMethodTypeException at the call.
   */
  private static void invokeConstructor(ICUData$2 self, Class root, String resourceName) {
    Linkage site = Linkage.cells.get(0);
    if (site == null)
      try {
        site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        site = Linkage.keep(0, null, e);
      }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(self, root, resourceName);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * The bootstrap method handle is resolved once and kept in cell 1; every later caller reads the
   * cached handle or rethrows the cached error.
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
   * The five parameters are lookup, name, type, body handle and int; callers pass 0 as the int.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {
          MethodHandles.Lookup.class, String.class,
          MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * This type must equal the built target's type, because Linkage.site rejects a mismatch.
   */
  private static MethodType constructorType() {
    Class<?>[] parameters = {ICUData$2.class, Class.class, String.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Binding through findSpecial reaches the private body method directly; the receiver becomes the
   * handle's first parameter.
   */
  private static MethodHandle constructorHandle() {
    Linkage handle = Linkage.cells.get(2);
    if (handle == null)
      try {
        handle = Linkage.keep(2, MethodHandles.lookup().findSpecial(ICUData$2.class, "$$robo$$android_icu_impl_ICUData_2$__constructor__", constructorBodyType(), ICUData$2.class), null);
      } catch (ReflectiveOperationException e) {
        handle = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        handle = Linkage.keep(2, null, e);
      }
    return (MethodHandle) handle.get();
  }

  private static MethodType constructorBodyType() {
    Class<?>[] parameters = {Class.class, String.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cells 3 and 4 hold the run site and body handle. The java.io.InputStream cast sets
   * invokeExact's expected return type.
   */
  private static InputStream invokeRun(ICUData$2 self) {
    Linkage site = Linkage.cells.get(3);
    if (site == null)
      try {
        site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
      } catch (LinkageError e) {
        site = Linkage.keep(3, null, e);
      }
    try {
      return (java.io.InputStream) ((CallSite) site.get()).getTarget().invokeExact(self);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * The receiver is the sole argument and InputStream is the result, mirroring run's signature
   * with the instance made explicit.
   */
  private static MethodType runType() {
    Class<?>[] parameters = {ICUData$2.class};
    return MethodType.methodType(InputStream.class, parameters);
  }

  private static MethodHandle runHandle() {
    Linkage handle = Linkage.cells.get(4);
    if (handle == null)
      try {
        handle = Linkage.keep(4, MethodHandles.lookup().findSpecial(ICUData$2.class, "$$robo$$android_icu_impl_ICUData_2$run", runBodyType(), ICUData$2.class), null);
      } catch (ReflectiveOperationException e) {
        handle = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        handle = Linkage.keep(4, null, e);
      }
    return (MethodHandle) handle.get();
  }

  private static MethodType runBodyType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(InputStream.class, parameters);
  }

  /**
   * $$robo$init fills this field once; it is returned as is by $$robo$getData.
   */
  public transient Object __robo_data__;

  /**
   * Only the data slot is filled here; root and resourceName remain null and the constructor call
   * site is skipped.
   */
  public ICUData$2() {
    $$robo$init();
  }

  /**
   * The null check keeps a second call from replacing existing data.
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
   * The init site is built from bootstrapInit and initType with no body handle; failures are
   * cached in cell 5.
   */
  private static Object invokeInit(ICUData$2 self) {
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

  /**
   * Cell 6 holds bootstrapInit, which is kept apart from the cell-1 bootstrap because its
   * signature differs.
   */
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
    Class<?>[] parameters = {ICUData$2.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * A Linkage instance holds either a resolved handle or call site, or the LinkageError raised
   * while resolving it, never both from one path.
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
     * Whichever thread stores first wins, and the returned cell is always the stored one, even if
     * this caller's attempt lost.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cached error is rethrown as the same instance on each use.
     */
    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    /**
     * The bootstrap's result is checked to be a CallSite whose target type equals args[2]. Errors
     * pass through, and any other throwable becomes BootstrapMethodError.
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
     * An IllegalAccessException, for example, becomes IllegalAccessError. Unlisted types default
     * to IncompatibleClassChangeError.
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
     * Rethrows any throwable without wrapping it or declaring it.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }
}
