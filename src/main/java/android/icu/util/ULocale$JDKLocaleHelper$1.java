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
  String fkey;

  private void $$robo$$android_icu_util_ULocale_JDKLocaleHelper_1$__constructor__(String key) {
  }

  private final String $$robo$$android_icu_util_ULocale_JDKLocaleHelper_1$run() {
    // Returns null when the property is not set; throws if fkey is null, as System.getProperty
    // does.
    return System.getProperty(fkey);
  }

  private void __constructor__(String key) {
    $$robo$$android_icu_util_ULocale_JDKLocaleHelper_1$__constructor__(key);
  }

  /**
   * fkey is set before init and the constructor hook run, so both already see the key.
   */
  ULocale$JDKLocaleHelper$1(String key) {fkey = key;this.$$robo$init();__constructor__(this, key);
  }

  @Override
  public String run() {
    // Routes through the linked call site rather than calling the body method directly.
    return run(this);
  }

  /**
   * Seven lazily filled slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle,
   * 3 run site, 4 run body handle, 5 init site, 6 init bootstrap handle.
   */
  private static final AtomicReferenceArray<Object> $robo$$linkages = new AtomicReferenceArray<>(7);
  /**
   * This constructor leaves fkey null, so run() on such an instance reaches System.getProperty
   * with a null key.
   */
  public ULocale$JDKLocaleHelper$1() {
    this.$$robo$init();
  }

  public transient Object __robo_data__;
  protected void $$robo$init() {
    // Guarded so that only the first call among the constructors fills the data; later calls keep
    // it.
    if (__robo_data__ == null) {
      __robo_data__ = initialize(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * The call site is linked on first use and cached in slot 0; a linkage failure is cached too and
   * thrown again on every construction.
   */
  private static void __constructor__(ULocale$JDKLocaleHelper$1 self, String key) {
    Object o0 = $robo$$linkages.get(0);
    if (o0 == null) {
      Object c0;
      try {
        c0 = Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "__constructor__", constructorType(),
            constructorHandle(),
            0);
        o0 = Linkage.keep(0, c0, null);
      } catch (LinkageError e) {
        o0 = Linkage.keep(0, null, e);
      }
    }
    Linkage l0 = (Linkage) o0;
    try {
      ((CallSite) l0.get()).getTarget().invokeExact(self, key);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Object o1 = $robo$$linkages.get(1);
    if (o1 ==  null) {
      try {
        o1 = Linkage.keep(1,
          MethodHandles.lookup().findStatic(
              InvokeDynamicSupport.class,
              "bootstrap",
              bootstrapType()),
          null);
      } catch (ReflectiveOperationException e) {
        o1 = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        o1 = Linkage.keep(1, null, e);
      }
    }
    Linkage l1 = (Linkage) o1;
    return (MethodHandle) l1.get();
  }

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

  private static MethodHandle constructorHandle() {
    Object o2 = $robo$$linkages.get(2);
    if (o2 == null) {
      try {
        o2 = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(
                ULocale$JDKLocaleHelper$1.class,
                "$$robo$$android_icu_util_ULocale_JDKLocaleHelper_1$__constructor__",
                constructorSignature(),
                ULocale$JDKLocaleHelper$1.class),
            null);
      } catch (ReflectiveOperationException e) {
        o2 = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        o2 = Linkage.keep(2, null, e);
      }
    }
    Linkage l2 = (Linkage) o2;
    return (MethodHandle) l2.get();
  }

  private static MethodType constructorSignature() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {
          String.class,
        });
  }

  private static String run(ULocale$JDKLocaleHelper$1 self) {
    Object o3 = $robo$$linkages.get(3);
    if (o3 == null) {
      Object c3;
      try {
        c3 = Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "run", runType(),
            runHandle(),
            0);
        o3 = Linkage.keep(3, c3, null);
      } catch (LinkageError e) {
        o3 = Linkage.keep(3, null, e);
      }
    }
    Linkage l3 = (Linkage) o3;
    try {
      return (String) ((CallSite) l3.get()).getTarget().invokeExact(self);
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
    Object o4 = $robo$$linkages.get(4);
    if (o4 == null) {
      try {
        o4 = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(
                ULocale$JDKLocaleHelper$1.class,
                "$$robo$$android_icu_util_ULocale_JDKLocaleHelper_1$run",
                runSignature(),
                ULocale$JDKLocaleHelper$1.class),
            null);
      } catch (ReflectiveOperationException e) {
        o4 = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        o4 = Linkage.keep(4, null, e);
      }
    }
    Linkage l4 = (Linkage) o4;
    return (MethodHandle) l4.get();
  }

  private static MethodType runSignature() {
    return MethodType.methodType(
        String.class,
        new Class<?>[] {
        });
  }

  private static Object initialize(ULocale$JDKLocaleHelper$1 self) {
    Object o5 = $robo$$linkages.get(5);
    // Init sites pass no extra handle or flag, which is why their bootstrap type has only three
    // parameters.
    if (o5 ==  null) {
      Object c5;
      try {
        c5 = Linkage.site(
            initHandle(),
            MethodHandles.lookup(),
            "initializing", initType());
        o5 = Linkage.keep(5, c5, null);
      } catch (LinkageError e) {
        o5 = Linkage.keep(5, null, e);
      }
    }
    Linkage l5 = (Linkage) o5;
    try {
      return (Object) ((CallSite) l5.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initHandle() {
    Object o6 = $robo$$linkages.get(6);
    if (o6 ==  null) {
      try {
        o6 = Linkage.keep(6,
          MethodHandles.lookup().findStatic(
              InvokeDynamicSupport.class,
              "bootstrapInit",
              initBootstrapType()),
          null);
      } catch (ReflectiveOperationException e) {
        o6 = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        o6 = Linkage.keep(6, null, e);
      }
    }
    Linkage l6 = (Linkage) o6;
    return (MethodHandle) l6.get();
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
    static Linkage keep(int i, Object o, LinkageError e) {
      // First writer wins: compareAndSet only fills an empty slot, so racing threads all return
      // the same Linkage, including a cached failure.
      $robo$$linkages.compareAndSet(i, null, new Linkage(o, e));
      return (Linkage) $robo$$linkages.get(i);
    }

    final Object value;
    final LinkageError error;

    Linkage(Object v, LinkageError e) {
      value = v;
      error = e;
    }

    Object get() {
      // A failed link is remembered and rethrown on every later call instead of being retried.
      if (error != null) { throw error; }
      return value;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }

    static Object constant(MethodHandle b, Object... a) {
      try {
        // The bootstrap handle must take a Lookup first and at least one more argument; a[2] is
        // taken as the constant's class.
        if (b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) a[2]).invoke(b.invokeWithArguments(a));
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static Object site(MethodHandle b, Object... a) {
      try {
        Object v = b.invokeWithArguments(a);
        if (!(v instanceof CallSite)) throw new ClassCastException();
        // The target type must equal the requested type exactly, otherwise the invokeExact calls
        // made through this site would fail.
        if (!((CallSite) v).getTarget().type().equals(a[2])) throw new WrongMethodTypeException();
        return v;
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned as is; otherwise the checked exception
      // maps to the matching Error, with IncompatibleClassChangeError as the fallback.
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
