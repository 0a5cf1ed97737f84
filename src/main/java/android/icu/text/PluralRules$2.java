/*
 * Builds two lookup tables that map PluralRules.SampleType and PluralRules.Operand ordinals to
 * case numbers starting at 1, and gives each instance per-instance data through a lazily linked
 * init call site. The static block itself only calls RobolectricInternals.classInitializing; the
 * tables are filled solely by __staticInitializer__ and stay null until it runs. Linkage caches
 * the init site in cell 0 and the bootstrapInit handle in cell 1, with the same first-result-wins
 * and cached-error rules for every instance.
 */
package android.icu.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings({"NewApi", "EffectivelyPrivate", "ConstantCaseForConstants"})
public class PluralRules$2 implements ShadowedObject {
  static {
    RobolectricInternals.classInitializing(PluralRules$2.class);
  }

  public transient java.lang.Object __robo_data__;
  // Indexed by Operand ordinal; the five listed constants get 1 to 5 in the order assigned below,
  // any other ordinal keeps 0.
  static int[] $SwitchMap$com$ibm$icu$text$PluralRules$Operand;
  // Indexed by SampleType ordinal: INTEGER maps to 1, DECIMAL to 2.
  static int[] $SwitchMap$com$ibm$icu$text$PluralRules$SampleType;

  static void __staticInitializer__() {
    // Sized to the enum's constant count so every ordinal is a valid index; unassigned slots stay
    // 0, a value no listed constant gets.
    $SwitchMap$com$ibm$icu$text$PluralRules$SampleType = new int[PluralRules.SampleType.values().length];
    try {
      // Each entry catches NoSuchFieldError on its own, so a missing constant leaves its slot at 0
      // while the rest still fill; without DECIMAL, only INTEGER maps to 1.
      $SwitchMap$com$ibm$icu$text$PluralRules$SampleType[PluralRules.SampleType.INTEGER.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$ibm$icu$text$PluralRules$SampleType[PluralRules.SampleType.DECIMAL.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    // Filled only after the SampleType table, with each entry guarded the same way.
    $SwitchMap$com$ibm$icu$text$PluralRules$Operand = new int[PluralRules.Operand.values().length];
    try {
      $SwitchMap$com$ibm$icu$text$PluralRules$Operand[PluralRules.Operand.i.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$ibm$icu$text$PluralRules$Operand[PluralRules.Operand.f.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$ibm$icu$text$PluralRules$Operand[PluralRules.Operand.t.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$ibm$icu$text$PluralRules$Operand[PluralRules.Operand.v.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$ibm$icu$text$PluralRules$Operand[PluralRules.Operand.w.ordinal()] = 5;
    } catch (NoSuchFieldError e) {
    }
  }

  public PluralRules$2() {
    // Runs init first so __robo_data__ is set before the instance is used.
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check keeps init from replacing data that is already set.
    if (null == __robo_data__) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static Object initSite(PluralRules$2 receiver) {
    Linkage linked;
    linked = Linkage.cells.get(0);
    if (null == linked) {
      try {
        // Site named initializing with type (PluralRules$2)Object, linked once and shared by every
        // instance.
        linked = Linkage.keep(0, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError e) {
        // The error is cached, so each later construction rethrows it without relinking.
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      // The explicit type argument fixes T to RuntimeException; the original throwable still
      // escapes unwrapped.
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked;
    linked = Linkage.cells.get(1);
    if (null == linked) {
      try {
        // A failed lookup is mapped to a LinkageError by failure and cached like a linking error.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(java.lang.Object.class, new Class<?>[] {PluralRules$2.class});
  }

  /** Lazily linked call sites and method handles, one cell each. */
  @SuppressWarnings("NewApi")
  private static final class Linkage {
    /**
     * Two cells: 0 holds the init site, 1 the bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /** Stores the first result for a cell and returns whichever one won. */
    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first result stored for a cell is kept; later callers get that one.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (null != error) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bsmh, Object... args) {
      try {
        java.lang.Object site = bsmh.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // A target whose type differs from the requested (PluralRules$2)Object is rejected before
        // any invokeExact.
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
        if (bsmh.type().parameterCount() < 2 || (bsmh.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bsmh.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /** Maps a reflective lookup failure to the matching linkage error. */
    static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned unchanged.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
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
      // The unchecked cast lets checked exceptions pass without being declared or wrapped.
      throw (T) t;
    }
  }
}
