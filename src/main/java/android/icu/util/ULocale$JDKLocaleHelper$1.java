/*
 * Reads the system property whose name is the key given to the constructor, as a PrivilegedAction.
 * Each entry point is routed through a Robolectric call site: the constructor body, run, and the
 * per-instance initialization. A static helper links the call site on first use through an
 * InvokeDynamicSupport bootstrap method and caches it in a slot of $robo$$linkages. It then
 * invokes the site's target with exact types. A linking failure is cached in the same slot, so
 * every later call rethrows the same error.
 */
package android.icu.util;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ULocale$JDKLocaleHelper$1 implements PrivilegedAction<String>, ShadowedObject {
  /**
   * Holds the property name; the constructor assigns it directly before the routed body runs, so
   * run sees it even though that body is empty.
   */
  String fkey;

  private void $$robo$$android_icu_util_ULocale_JDKLocaleHelper_1$__constructor__(String key) {
  }

  /**
   * The real body of run, reached only through the call site linked in slot 3 with the handle from
   * runHandle.
   */
  private final String $$robo$$android_icu_util_ULocale_JDKLocaleHelper_1$run() {
    return System.getProperty(fkey);
  }

  private void __constructor__(String key) {
    $$robo$$android_icu_util_ULocale_JDKLocaleHelper_1$__constructor__(key);
  }

  /**
   * Order matters: fkey is set first, then $$robo$init attaches the instance data, and only then
   * is the constructor body dispatched through slot 0.
   */
  ULocale$JDKLocaleHelper$1(String key) {fkey = key;this.$$robo$init();__constructor__(this, key);
  }

  @Override
  public String run() {
    // Goes through the static run so the call uses the linked call site rather than the body
    // method directly.
    return run(this);
  }

  /**
   * Seven slots, each null until linked and then a Linkage: 0 constructor site, 1 bootstrap
   * handle, 2 constructor body handle, 3 run site, 4 run body handle, 5 init site, 6 init
   * bootstrap handle.
   */
  private static final AtomicReferenceArray<Object> $robo$$linkages = new AtomicReferenceArray<>(7);
  public ULocale$JDKLocaleHelper$1() {
    this.$$robo$init();
  }

  public transient Object __robo_data__;
  protected void $$robo$init() {
    // Both constructors call this; the null check keeps a second call from replacing data already
    // attached.
    if (__robo_data__ == null) {
      __robo_data__ = initialize(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use, links slot 0 by passing the bootstrap handle, a lookup, the name, the (self,
   * String)void type, the body handle and 0 to Linkage.site; later calls reuse the cached Linkage.
   */
  private static void __constructor__(ULocale$JDKLocaleHelper$1 self, String key) {
    Object entry = $robo$$linkages.get(0);
    if (entry == null) {
      Object site;
      try {
        site = Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "__constructor__", constructorType(),
            constructorHandle(),
            0);
        entry = Linkage.keep(0, site, null);
      } catch (LinkageError e) {
        // The error is stored rather than thrown here; linked.get() below rethrows it now and on
        // every later call.
        entry = Linkage.keep(0, null, e);
      }
    }
    Linkage linked = (Linkage) entry;
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, key);
    } catch (Throwable t) {
      // Rethrows the target's Throwable unwrapped, checked or not, so callers see the body's own
      // exception.
      throw Linkage.pass(t);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap once and caches it in slot 1; a reflective failure is
   * turned into a LinkageError and cached, so it is thrown on each call.
   */
  private static MethodHandle bootstrapHandle() {
    Object entry = $robo$$linkages.get(1);
    if (entry ==  null) {
      try {
        entry = Linkage.keep(1,
          MethodHandles.lookup().findStatic(
              InvokeDynamicSupport.class,
              "bootstrap",
              bootstrapType()),
          null);
      } catch (ReflectiveOperationException e) {
        entry = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        entry = Linkage.keep(1, null, e);
      }
    }
    Linkage linked = (Linkage) entry;
    return (MethodHandle) linked.get();
  }

  /**
   * Must match bootstrap's parameter list: lookup, name, requested type, target handle and an int,
   * which this file always passes as 0.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {
          MethodHandles.Lookup.class,
          String.class,
          MethodType.class,
          MethodHandle.class,
          int.class,
        });
  }

  private static MethodType constructorType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {
          ULocale$JDKLocaleHelper$1.class,
          String.class,
        });
  }

  /**
   * findSpecial binds the private body method without virtual dispatch, with this class as the
   * special caller; the handle is cached in slot 2.
   */
  private static MethodHandle constructorHandle() {
    Object entry = $robo$$linkages.get(2);
    if (entry == null) {
      try {
        entry = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(
                ULocale$JDKLocaleHelper$1.class,
                "$$robo$$android_icu_util_ULocale_JDKLocaleHelper_1$__constructor__",
                constructorSignature(),
                ULocale$JDKLocaleHelper$1.class),
            null);
      } catch (ReflectiveOperationException e) {
        entry = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        entry = Linkage.keep(2, null, e);
      }
    }
    Linkage linked = (Linkage) entry;
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorSignature() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {
          String.class,
        });
  }

  /**
   * Same pattern as the constructor path, on slots 3 and 4; the String cast and invokeExact need
   * the target type to be exactly (self)String, which Linkage.site checks when linking.
   */
  private static String run(ULocale$JDKLocaleHelper$1 self) {
    Object entry = $robo$$linkages.get(3);
    if (entry == null) {
      Object site;
      try {
        site = Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "run", runType(),
            runHandle(),
            0);
        entry = Linkage.keep(3, site, null);
      } catch (LinkageError e) {
        entry = Linkage.keep(3, null, e);
      }
    }
    Linkage linked = (Linkage) entry;
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType runType() {
    return MethodType.methodType(
        String.class,
        new Class<?>[] {
          ULocale$JDKLocaleHelper$1.class,
        });
  }

  private static MethodHandle runHandle() {
    Object entry = $robo$$linkages.get(4);
    if (entry == null) {
      try {
        entry = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(
                ULocale$JDKLocaleHelper$1.class,
                "$$robo$$android_icu_util_ULocale_JDKLocaleHelper_1$run",
                runSignature(),
                ULocale$JDKLocaleHelper$1.class),
            null);
      } catch (ReflectiveOperationException e) {
        entry = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        entry = Linkage.keep(4, null, e);
      }
    }
    Linkage linked = (Linkage) entry;
    return (MethodHandle) linked.get();
  }

  private static MethodType runSignature() {
    return MethodType.methodType(
        String.class,
        new Class<?>[] {
        });
  }

  /**
   * Uses bootstrapInit with only a lookup, a name and a type, and no target handle; the linked
   * target takes the instance and returns its data object.
   */
  private static Object initialize(ULocale$JDKLocaleHelper$1 self) {
    Object entry = $robo$$linkages.get(5);
    if (entry ==  null) {
      Object site;
      try {
        site = Linkage.site(
            initHandle(),
            MethodHandles.lookup(),
            "initializing", initType());
        entry = Linkage.keep(5, site, null);
      } catch (LinkageError e) {
        entry = Linkage.keep(5, null, e);
      }
    }
    Linkage linked = (Linkage) entry;
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initHandle() {
    Object entry = $robo$$linkages.get(6);
    if (entry ==  null) {
      try {
        entry = Linkage.keep(6,
          MethodHandles.lookup().findStatic(
              InvokeDynamicSupport.class,
              "bootstrapInit",
              initBootstrapType()),
          null);
      } catch (ReflectiveOperationException e) {
        entry = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        entry = Linkage.keep(6, null, e);
      }
    }
    Linkage linked = (Linkage) entry;
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {
          MethodHandles.Lookup.class,
          String.class,
          MethodType.class,
        });
  }

  private static MethodType initType() {
    return MethodType.methodType(
        Object.class,
        new Class<?>[] {
          ULocale$JDKLocaleHelper$1.class,
        });
  }

  /** Result of linking one call site slot: either a value or the error linking raised. */
  private static final class Linkage {
    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet lets only the first Linkage stored in a slot stay; a thread that loses the
      // race returns the winner's entry, so all threads share one result per slot.
      $robo$$linkages.compareAndSet(index, null, new Linkage(value, error));
      return (Linkage) $robo$$linkages.get(index);
    }

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    Object get() {
      // A cached failure is rethrown each time the slot is read, so a failed link is never
      // retried.
      if (error != null) { throw error; }
      return value;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // The bootstrap handle must take a Lookup first and at least one more argument; args[2] is
        // taken as the constant's class.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Invokes the bootstrap and requires a CallSite whose target type equals args[2], the
     * requested MethodType; an Error passes through unchanged and any other Throwable is wrapped
     * in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * A LinkageError cause is returned as is; otherwise, for example, NoSuchMethodException
     * becomes NoSuchMethodError, and unmatched types become IncompatibleClassChangeError, with the
     * cause set to the original cause or to the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) { return (LinkageError) e.getCause(); }
      LinkageError ex = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) { ex = new IllegalAccessError(e.getMessage()); }
      if (e instanceof NoSuchMethodException) { ex = new NoSuchMethodError(e.getMessage()); }
      if (e instanceof NoSuchFieldException) { ex = new NoSuchFieldError(e.getMessage()); }
      ex.initCause(e.getCause() == null ? e : e.getCause());
      return ex;
    }
  }
}
