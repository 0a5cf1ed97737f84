/*
 * Represents one accept-language entry, ordered by quality value and then by serial position. Its
 * constructor and compareTo run through call sites that are bootstrapped by Robolectric's
 * InvokeDynamicSupport. Each public entry point calls a static site method. On first use, that
 * method links a CallSite from a bootstrap handle and a findSpecial handle to the matching private
 * $$robo$$ implementation, then invokes the site's target. The linked handles and sites, and any
 * linkage failures, are kept in seven shared Linkage cells, each set at most once. Each instance
 * also gets a data object from $$robo$init, through the "initializing" site, before its fields are
 * assigned.
 */
package android.icu.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ULocale$1ULocaleAcceptLanguageQ implements Comparable<ULocale$1ULocaleAcceptLanguageQ>, ShadowedObject {

  /**
   * Quality value; an entry with a higher value sorts earlier.
   */
  private double q;
  /**
   * Serial position, widened from the int argument; it only breaks ties on equal q, and the lower
   * value sorts earlier.
   */
  private double serial;
  public transient Object __robo_data__;

  private void $$robo$$android_icu_util_ULocale_1ULocaleAcceptLanguageQ$__constructor__(double theq, int theserial) {
    this.q = theq;
    this.serial = theserial;
  }

  /**
   * Sorts by descending q, then by ascending serial. For example, q 0.8 against 0.5 returns -1, so
   * the 0.8 entry comes first; with both q at 0.5, serials 1 and 3 also give -1. A NaN q fails
   * both q tests and falls through to the serial checks, and equal q and serial give 0.
   */
  private final int $$robo$$android_icu_util_ULocale_1ULocaleAcceptLanguageQ$compareTo(ULocale$1ULocaleAcceptLanguageQ other) {
    if (q > other.q) {
      return -1;
    } else if (q < other.q) {
      return 1;
    } else if (serial < other.serial) {
      return -1;
    } else if (serial > other.serial) {
      return 1;
    }
    return 0;
  }

  private void __constructor__(double theq, int theserial) {
    // Forwards to the private implementation that constructorHandle binds into the site.
    $$robo$$android_icu_util_ULocale_1ULocaleAcceptLanguageQ$__constructor__(theq, theserial);
  }

  public ULocale$1ULocaleAcceptLanguageQ(double theq, int theserial) {
    // Runs before constructorSite, so __robo_data__ is set before q and serial are assigned
    // through the site.
    $$robo$init();
    constructorSite(this, theq, theserial);
  }

  @Override
  public int compareTo(ULocale$1ULocaleAcceptLanguageQ other) {
    return compareToSite(this, other);
  }

  public ULocale$1ULocaleAcceptLanguageQ() {
    // Only gets the data object; q and serial keep their defaults of 0.0.
    $$robo$init();
  }

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initializeSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructorSite(ULocale$1ULocaleAcceptLanguageQ self, double theq, int theserial) {
    MethodHandle handle;
    CallSite site;
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Links cell 0 with the name "__constructor__" and the site type from constructorType. It
        // also passes the implementation handle and the int 0 as the two extra arguments that
        // bootstrapType declares.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(0, null, failure);
      }
    }
    try {
      site = (CallSite) linked.get();
      handle = site.getTarget();
      // The target type is (ULocale$1ULocaleAcceptLanguageQ, double, int)void, so theq and theserial
      // keep their primitive types here.
      handle.invokeExact(self, theq, theserial);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    MethodHandle result;
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Cell 1 holds the five-argument bootstrap that both the constructor site and the
        // compareTo site use.
        result = java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        linked = Linkage.keep(1, result, null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(1, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(1, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] params = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, params);
  }

  private static MethodType constructorType() {
    Class<?>[] params = new Class<?>[] { ULocale$1ULocaleAcceptLanguageQ.class, double.class, int.class };
    return MethodType.methodType(void.class, params);
  }

  private static MethodHandle constructorHandle() {
    MethodHandle result;
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as caller binds exactly this private method and puts the
        // receiver first. So constructorHandleType (double, int)void becomes
        // (ULocale$1ULocaleAcceptLanguageQ, double, int)void, the same as constructorType.
        result = java.lang.invoke.MethodHandles.lookup().findSpecial(ULocale$1ULocaleAcceptLanguageQ.class, "$$robo$$android_icu_util_ULocale_1ULocaleAcceptLanguageQ$__constructor__", constructorHandleType(), ULocale$1ULocaleAcceptLanguageQ.class);
        linked = Linkage.keep(2, result, null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(2, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(2, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorHandleType() {
    Class<?>[] params = new Class<?>[] { double.class, int.class };
    return MethodType.methodType(void.class, params);
  }

  private static int compareToSite(ULocale$1ULocaleAcceptLanguageQ self, ULocale$1ULocaleAcceptLanguageQ other) {
    MethodHandle handle;
    CallSite site;
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        // Cell 3 links compareTo the same way, reusing the bootstrap handle cached in cell 1.
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "compareTo", compareToType(), compareToHandle(), 0), null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(3, null, failure);
      }
    }
    try {
      site = (CallSite) linked.get();
      handle = site.getTarget();
      // The int cast is part of the call type that invokeExact matches against the site target
      // (ULocale$1ULocaleAcceptLanguageQ, ULocale$1ULocaleAcceptLanguageQ)int.
      return (int) handle.invokeExact(self, other);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType compareToType() {
    Class<?>[] params = new Class<?>[] { ULocale$1ULocaleAcceptLanguageQ.class, ULocale$1ULocaleAcceptLanguageQ.class };
    return MethodType.methodType(int.class, params);
  }

  private static MethodHandle compareToHandle() {
    MethodHandle result;
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // With the receiver put first, compareToHandleType (ULocale$1ULocaleAcceptLanguageQ)int
        // becomes a two-argument int handle that matches compareToType.
        result = java.lang.invoke.MethodHandles.lookup().findSpecial(ULocale$1ULocaleAcceptLanguageQ.class, "$$robo$$android_icu_util_ULocale_1ULocaleAcceptLanguageQ$compareTo", compareToHandleType(), ULocale$1ULocaleAcceptLanguageQ.class);
        linked = Linkage.keep(4, result, null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(4, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(4, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType compareToHandleType() {
    Class<?>[] params = new Class<?>[] { ULocale$1ULocaleAcceptLanguageQ.class };
    return MethodType.methodType(int.class, params);
  }

  private static Object initializeSite(ULocale$1ULocaleAcceptLanguageQ self) {
    MethodHandle handle;
    CallSite site;
    Object target;
    // Cell 5 holds the init site and cell 6 its three-argument bootstrapInit handle, apart from
    // the bootstrap in cell 1.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializeType()), null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(5, null, failure);
      }
    }
    try {
      site = (CallSite) linked.get();
      handle = site.getTarget();
      target = (Object) handle.invokeExact(self);
      return target;
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    MethodHandle result;
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        result = java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
        linked = Linkage.keep(6, result, null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(6, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(6, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] params = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class };
    return MethodType.methodType(CallSite.class, params);
  }

  private static MethodType initializeType() {
    Class<?>[] params = new Class<?>[] { ULocale$1ULocaleAcceptLanguageQ.class };
    return MethodType.methodType(Object.class, params);
  }

  private static final class Linkage {

    /**
     * The seven cells are: 0 constructor site, 1 bootstrap, 2 constructor implementation, 3
     * compareTo site, 4 compareTo implementation, 5 init site, 6 bootstrapInit. Every index used
     * must stay below this size.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(final Object val, final LinkageError err) {
      value = val;
      error = err;
    }

    static Linkage keep(int idx, Object value, LinkageError error) {
      // The first store wins, so racing threads all get the same handle, site or failure.
      cells.compareAndSet(idx, null, new Linkage(value, error));
      return cells.get(idx);
    }

    Object get() {
      // A cached failure is rethrown on each call, and the link is not attempted again.
      if (error != null) { throw error; }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      final Object site;
      try {
        site = bootstrap.invokeWithArguments(args);
        // Best effort amortized cost checks to ensure a usable CallSite resulted from the bootstrap
        if (!(site instanceof CallSite)) { throw new ClassCastException(); }
        // args[2] is the requested site type, for example compareToType for cell 3.
        if (!((CallSite)site).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Best effort amortized cost checks to ensure a valid bootstrap method handle
        if (    (bootstrap.type().parameterCount() < 2) ||
                bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Runs only after checking that the bootstrap takes at least two parameters with Lookup
        // first. The bootstrap result then goes through an identity handle for the class in
        // args[2], which casts it to that class.
        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      // A LinkageError set as the cause is returned unchanged. Otherwise IllegalAccessException,
      // NoSuchMethodException and NoSuchFieldException map to their matching errors, and any other
      // type becomes IncompatibleClassChangeError.
      if (cause.getCause() instanceof LinkageError) { return (LinkageError) cause.getCause(); }

      LinkageError result = new IncompatibleClassChangeError(cause.getMessage());

      if (cause instanceof IllegalAccessException) {
        result = new IllegalAccessError(cause.getMessage());
      }

      if (cause instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(cause.getMessage());
      }

      if (cause instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(cause.getMessage());
      }

      // The inner cause is attached when there is one; otherwise the reflective exception itself
      // becomes the cause.
      result.initCause(cause.getCause() == null ? cause : cause.getCause());
      return result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The erased cast lets a checked throwable leave the site methods without being declared or
      // wrapped.
      throw (T) t;
    }
  }
}
