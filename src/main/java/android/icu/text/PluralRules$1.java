/*
 * A plural-rule constraint that accepts every number, reports no sample limit and prints as an
 * empty string, with each public method routed through a lazily linked call site rather than
 * running its body directly. Each public entry point calls a static *Site helper, which on first
 * use asks InvokeDynamicSupport.bootstrap for a CallSite, handing it a special handle to the
 * matching private $$robo$$ method, then invokes the site's target exactly. Linked sites, handles
 * and linkage errors are cached in the shared Linkage.cells array, one fixed index each, so all
 * instances reuse them. Construction runs $$robo$init before the constructor site, so per-instance
 * data exists first.
 */
package android.icu.text;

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
  "This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
@SuppressWarnings({"NewApi", "EffectivelyPrivate", "ConstantCaseForConstants"})
public class PluralRules$1 implements PluralRules.Constraint, ShadowedObject {
  // Per-instance data returned by initSite; transient, so Java serialization skips it, and set
  // only while still null.
  public transient java.lang.Object __robo_data__;
  private static long serialVersionUID = 9163464945387899416L;

  // Empty body, reached only through the constructor call site in cell 0, which wraps the handle
  // in cell 2.
  private void $$robo$$android_icu_text_PluralRules_1$__constructor__() {
  }

  // Body reached through the isFulfilled call site: every FixedDecimal is accepted and n is never
  // read, so even a null n yields true.
  private final boolean $$robo$$android_icu_text_PluralRules_1$isFulfilled(PluralRules.FixedDecimal n) {
    return true;
  }

  @Override
  public boolean isFulfilled(PluralRules.FixedDecimal n) {
    // Returns whatever the current target of the cell 3 call site returns, which need not be the
    // $$robo$$ body above.
    return isFulfilledSite(this, n);
  }

  // Body reached through the isLimited call site: false for every sample type, null included.
  private final boolean $$robo$$android_icu_text_PluralRules_1$isLimited(PluralRules.SampleType sampleType) {
    return false;
  }

  @Override
  public boolean isLimited(PluralRules.SampleType sampleType) {
    return isLimitedSite(this, sampleType);
  }

  @Override
  public String toString() {
    return toStringSite(this);
  }

  // Body reached through the toString call site, always the empty string.
  private final String $$robo$$android_icu_text_PluralRules_1$toString() {
    return "";
  }

  private void __constructor__() {
    $$robo$$android_icu_text_PluralRules_1$__constructor__();
  }

  // $$robo$init must come first so __robo_data__ is set before the constructor site runs.
  PluralRules$1() {
    $$robo$init();
    constructorSite(this);
  }

  protected void $$robo$init() {
    // The null check keeps init from replacing data that is already set if it runs again.
    if (null == __robo_data__) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructorSite(PluralRules$1 receiver) {
    Linkage linked;
    // Two threads may both find the cell empty and both link; keep returns the one stored first,
    // so both use the same site.
    linked = Linkage.cells.get(0);
    if (null == linked) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        // Caching the error makes every later construction rethrow this same LinkageError without
        // retrying the bootstrap.
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver);
      return;
    } catch (Throwable t) {
      // pass never returns normally; checked throwables from the target escape unwrapped, and
      // throw only marks this path as ending.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked;
    linked = Linkage.cells.get(1);
    if (null == linked) {
      try {
        // One bootstrap handle is shared by the constructor, isFulfilled, isLimited and toString
        // sites; a failed lookup is mapped by failure and cached, so get() rethrows it.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Bootstrap parameters: lookup, site name, site type, target handle and an int, for which
    // every site helper here passes 0.
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorSiteType() {
    return MethodType.methodType(void.class, new Class<?>[] {PluralRules$1.class});
  }

  private static MethodHandle constructorHandle() {
    Linkage linked;
    linked = Linkage.cells.get(2);
    if (null == linked) {
      try {
        // findSpecial with PluralRules$1 as caller binds this class's private body without virtual
        // dispatch and prepends the receiver, giving (PluralRules$1)void to match
        // constructorSiteType.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(PluralRules$1.class, "$$robo$$android_icu_text_PluralRules_1$__constructor__", constructorHandleType(), PluralRules$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorHandleType() {
    // The receiver is left out here because findSpecial adds it as the first parameter.
    return MethodType.methodType(void.class, new Class<?>[] {});
  }
  private static boolean isFulfilledSite(PluralRules$1 receiver, PluralRules.FixedDecimal n) {
    Linkage linked;
    linked = Linkage.cells.get(3);
    if (null == linked) {
      try {
        // Site named isFulfilled with type (PluralRules$1, FixedDecimal)boolean; its target handle
        // is taken from cell 4.
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isFulfilled", isFulfilledSiteType(), isFulfilledHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // The (boolean) cast sets the return type invokeExact checks, matching isFulfilledSiteType.
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, n);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType isFulfilledSiteType() {
    return MethodType.methodType(boolean.class, new Class<?>[] {PluralRules$1.class, PluralRules.FixedDecimal.class});
  }

  private static MethodHandle isFulfilledHandle() {
    Linkage linked;
    linked = Linkage.cells.get(4);
    if (null == linked) {
      try {
        // Handle type becomes (PluralRules$1, FixedDecimal)boolean once findSpecial prepends the
        // receiver.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(PluralRules$1.class, "$$robo$$android_icu_text_PluralRules_1$isFulfilled", isFulfilledHandleType(), PluralRules$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType isFulfilledHandleType() {
    return MethodType.methodType(boolean.class, new Class<?>[] {PluralRules.FixedDecimal.class});
  }
  private static boolean isLimitedSite(PluralRules$1 receiver, PluralRules.SampleType sampleType) {
    Linkage linked;
    linked = Linkage.cells.get(5);
    if (null == linked) {
      try {
        // Site named isLimited with type (PluralRules$1, SampleType)boolean; its target handle is
        // taken from cell 6.
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLimited", isLimitedSiteType(), isLimitedHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, sampleType);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType isLimitedSiteType() {
    return MethodType.methodType(boolean.class, new Class<?>[] {PluralRules$1.class, PluralRules.SampleType.class});
  }

  private static MethodHandle isLimitedHandle() {
    Linkage linked;
    linked = Linkage.cells.get(6);
    if (null == linked) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(PluralRules$1.class, "$$robo$$android_icu_text_PluralRules_1$isLimited", isLimitedHandleType(), PluralRules$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType isLimitedHandleType() {
    return MethodType.methodType(boolean.class, new Class<?>[] {PluralRules.SampleType.class});
  }
  private static String toStringSite(PluralRules$1 receiver) {
    Linkage linked;
    linked = Linkage.cells.get(7);
    if (null == linked) {
      try {
        // Site named toString with type (PluralRules$1)String; its target handle is taken from
        // cell 8.
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringSiteType(), toStringHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType toStringSiteType() {
    return MethodType.methodType(String.class, new Class<?>[] {PluralRules$1.class});
  }

  private static MethodHandle toStringHandle() {
    Linkage linked;
    linked = Linkage.cells.get(8);
    if (null == linked) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(PluralRules$1.class, "$$robo$$android_icu_text_PluralRules_1$toString", toStringHandleType(), PluralRules$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType toStringHandleType() {
    return MethodType.methodType(String.class, new Class<?>[] {});
  }

  private static java.lang.Object initSite(PluralRules$1 receiver) {
    Linkage linked;
    linked = Linkage.cells.get(9);
    if (null == linked) {
      try {
        // Unlike the other sites, this one uses bootstrapInit with only lookup, name and type,
        // passing no target handle.
        linked = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(9, null, e);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked;
    linked = Linkage.cells.get(10);
    if (null == linked) {
      try {
        // bootstrapInit is cached in cell 10, separately from the bootstrap handle in cell 1.
        linked = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(10, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(10, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(java.lang.Object.class, new Class<?>[] {PluralRules$1.class});
  }

  /** Lazily linked call sites and method handles, one cell each. */
  @SuppressWarnings("NewApi")
  private static final class Linkage {
    /**
     * Cell layout: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4 isFulfilled site
     * and handle, 5 and 6 isLimited, 7 and 8 toString, 9 init site, 10 bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

    final Object value;

    /**
     * Non-null when linking failed; value is then null.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /** Stores the first result for a cell and returns whichever one won. */
    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet succeeds only on an empty cell, so a later result is dropped and a cached
      // error is never replaced by a success.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (null != error) {
        // The same error instance is thrown on each call.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bsmh, Object... args) {
      try {
        // args hold lookup, name and site type first, then any extra bootstrap arguments.
        java.lang.Object site = bsmh.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The target's type must equal the requested type exactly, otherwise the caller's
        // invokeExact would fail; the isFulfilled site must be (PluralRules$1,
        // FixedDecimal)boolean.
        if (!(((CallSite) site).getTarget().type().equals(args[2]))) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bsmh, Object... args) {
      try {
        // Requires a bootstrap with at least two parameters, the first being a Lookup.
        if (bsmh.type().parameterCount() < 2 || (bsmh.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        // Passing the result through identity for the class in args[2] checks and converts it to
        // that type.
        return MethodHandles.identity((Class<?>) args[2]).invoke(bsmh.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /** Maps a reflective lookup failure to the matching linkage error. */
    static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned as is.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // Default is IncompatibleClassChangeError; the checks below override it, so a
      // NoSuchMethodException becomes a NoSuchMethodError.
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // The cause is the original cause, or the exception itself when it has none.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable>
      RuntimeException pass(Throwable t) throws T {
      // The cast to T is unchecked, so a checked exception leaves without being declared or
      // wrapped.
      throw (T) t;
    }
  }
}
