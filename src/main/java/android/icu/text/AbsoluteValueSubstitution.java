/*
 * Routes each AbsoluteValueSubstitution rule operation through a lazily linked invokedynamic-style
 * call site from Robolectric's InvokeDynamicSupport, passing a direct handle to the matching
 * private $$robo$$ method as the candidate target. Each invoke helper first looks up a Linkage
 * slot; on a miss it builds the call site from bootstrapHandle(), a site type and a body handle,
 * stores it with compare-and-set, then calls the site's current target with invokeExact. The real
 * bodies take the absolute value of the number, negate a new rule value, set no upper bound and
 * use '>' as the token. Slots 0–14 of Linkage.cells hold each shared handle, so a link that fails
 * once keeps failing with the same error.
 */
package android.icu.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Each overridden method only delegates to a static invoke helper, so the logic that actually runs
 * is whatever target the bootstrapped call site returns.
 */
public class AbsoluteValueSubstitution extends NFSubstitution implements ShadowedObject {

    //-----------------------------------------------------------------------
    // simple overrides
    //-----------------------------------------------------------------------

    /**
     * Formats a number
     * @param number The number being formatted.
     * @return Always returns number.abs()
     */
    @Override
    public long transformNumber(long number) {
        // Uses Linkage slot 3 for the call site and slot 4 for the body handle; the long and
        // double overloads share a site name but get separate slots because their types differ.
        return invokeTransformLong(this, number);
    }

    /**
     * Transforms a floating-point number.
     * @param number The value to transform.
     * @return Always returns the absolute value of number.
     */
    @Override
    public double transformNumber(double number) {
        // Uses Linkage slots 5 and 6.
        return invokeTransformDouble(this, number);
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public double composeRuleValue (double newRuleValue, double oldRuleValue) {
        // we return the value -x, so that a rule with a base value
        // of -x is used to format the number.
        return invokeComposeRuleValue(this, newRuleValue, oldRuleValue);
    }

    /**
     * Returns Double.MAX_VALUE whatever oldUpperBound is, so this substitution places no upper
     * limit on the values passed to it; uses Linkage slots 9 and 10.
     */
    @Override
    public double calcUpperBound(double oldUpperBound) {
        return invokeCalcUpperBound(this, oldUpperBound);
    }

    //-----------------------------------------------------------------------
    // boilerplate
    //-----------------------------------------------------------------------

    /**
     * The character used to begin this substitution token in the
     * rule.  This implementation returns '&gt;'.
     */
    @Override
    char tokenChar() {
        // Uses Linkage slots 11 and 12.
        return invokeTokenChar(this);
    }

    /**
     * Constructs a substitution.
     */
    AbsoluteValueSubstitution (int pos,
                               NFRuleSet ruleSet,
                               RuleBasedNumberFormat formatter,
                               String description) {
        // The superclass must be built first; $$robo$init then fills __robo_data__ before the
        // constructor call site in slot 0 runs, so the data exists whenever that target receives
        // this instance.
        super(pos, ruleSet, formatter, description);
        $$robo$init();
        invokeConstructor(this, pos, ruleSet, formatter, description);
    }

    
/**
 * Sets up only the per-instance data and skips the superclass fields that the four-argument
 * constructor passes to super.
 */
public AbsoluteValueSubstitution() {
    $$robo$init();
}

  @Override
  protected void $$robo$init() {
    // The null check makes repeated calls harmless, so __robo_data__ is fetched from the
    // initializing site at most once for each object.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

/**
 * Uses Linkage slot 0; the site is named "__constructor__" and its type is constructorSiteType(),
 * with the receiver as its first parameter.
 */
private static void invokeConstructor(AbsoluteValueSubstitution instance, int pos, NFRuleSet ruleSet, RuleBasedNumberFormat formatter, String description) {
  Linkage linked = Linkage.cells.get(0);
  // A null slot means nobody has linked it yet; if two threads race, keep lets only one of them
  // store its result.
  if (linked == null) {
    try {
      linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorSiteType(),constructorHandle(),0), null);
    } catch (LinkageError e) {
      // A LinkageError from Linkage.site is stored instead of thrown, so the same error is thrown
      // again from get() on this call and on every later one.
      linked = Linkage.keep(0, null, e);
    }
  }
  // invokeExact needs the argument types to match the site type exactly, which is why the site
  // type lists the receiver plus int, NFRuleSet, RuleBasedNumberFormat and String in that order.
  try {
    ((CallSite) linked.get()).getTarget().invokeExact(instance, pos, ruleSet, formatter, description);
  } catch (Throwable e) { throw Linkage.pass(e); }
}

  /**
   * Looks up InvokeDynamicSupport.bootstrap once and caches it in slot 1, where every method site
   * except the initializing one can share it.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The bootstrap takes a lookup, a site name, a site type, a target handle and an int; each site
   * call here passes 0 for that int.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {AbsoluteValueSubstitution.class, int.class, NFRuleSet.class, RuleBasedNumberFormat.class, String.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with this class as the special caller binds the handle to this class's private
   * constructor body and never dispatches virtually; the handle is cached in slot 2.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AbsoluteValueSubstitution.class, "$$robo$$android_icu_text_AbsoluteValueSubstitution$__constructor__", constructorType(), AbsoluteValueSubstitution.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Leaves out the receiver, because findSpecial adds it as the handle's first parameter, which
   * makes the handle's type equal constructorSiteType().
   */
  private static MethodType constructorType() {
    Class<?>[] parameters = {int.class, NFRuleSet.class, RuleBasedNumberFormat.class, String.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Forwards to the empty $$robo$$ constructor body, so the four-argument constructor sets no
   * fields beyond those set by super.
   */
  private void __constructor__(int pos, NFRuleSet ruleSet, RuleBasedNumberFormat formatter, String description) {
    $$robo$$android_icu_text_AbsoluteValueSubstitution$__constructor__(pos, ruleSet, formatter, description);
  }

  private void $$robo$$android_icu_text_AbsoluteValueSubstitution$__constructor__(int pos, NFRuleSet ruleSet, RuleBasedNumberFormat formatter, String description) {}

/**
 * Uses slot 3; the site type (AbsoluteValueSubstitution, long) -> long must equal the type of the
 * target that the bootstrap returns, or Linkage.site throws.
 */
private static long invokeTransformLong(AbsoluteValueSubstitution instance, long number) {
  Linkage linked = Linkage.cells.get(3);
  if (linked == null) {
    try {
      linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"transformNumber",transformLongSiteType(),transformLongHandle(),0), null);
    } catch (LinkageError e) {
      linked = Linkage.keep(3, null, e);
    }
  }
  try {
    return (long) ((CallSite) linked.get()).getTarget().invokeExact(instance, number);
  } catch (Throwable e) { throw Linkage.pass(e); }
}
  private static MethodType transformLongSiteType() {
    Class<?>[] parameters = {AbsoluteValueSubstitution.class, long.class};
    return MethodType.methodType(long.class, parameters);
  }

  private static MethodHandle transformLongHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(AbsoluteValueSubstitution.class, "$$robo$$android_icu_text_AbsoluteValueSubstitution$transformNumber", transformLongType(), AbsoluteValueSubstitution.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType transformLongType() {
    Class<?>[] parameters = {long.class};
    return MethodType.methodType(long.class, parameters);
  }

  /**
   * Math.abs cannot turn Long.MIN_VALUE positive, so that one input comes back unchanged; for
   * example -42 gives 42.
   */
  private final long $$robo$$android_icu_text_AbsoluteValueSubstitution$transformNumber(long number) {
    return java.lang.Math.abs(number);
  }

private static double invokeTransformDouble(AbsoluteValueSubstitution instance, double number) {
  Linkage linked = Linkage.cells.get(5);
  if (linked == null) {
    try {
      linked = Linkage.keep(5, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"transformNumber",transformDoubleSiteType(),transformDoubleHandle(),0), null);
    } catch (LinkageError e) {
      linked = Linkage.keep(5, null, e);
    }
  }
  try {
    return (double) ((CallSite) linked.get()).getTarget().invokeExact(instance, number);
  } catch (Throwable e) { throw Linkage.pass(e); }
}
  private static MethodType transformDoubleSiteType() {
    Class<?>[] parameters = {AbsoluteValueSubstitution.class, double.class};
    return MethodType.methodType(double.class, parameters);
  }

  private static MethodHandle transformDoubleHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(AbsoluteValueSubstitution.class, "$$robo$$android_icu_text_AbsoluteValueSubstitution$transformNumber", transformDoubleType(), AbsoluteValueSubstitution.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType transformDoubleType() {
    Class<?>[] parameters = {double.class};
    return MethodType.methodType(double.class, parameters);
  }

  /**
   * Math.abs turns -0.0 into 0.0, keeps NaN as NaN, and turns -2.5 into 2.5.
   */
  private final double $$robo$$android_icu_text_AbsoluteValueSubstitution$transformNumber(double number) {
    return java.lang.Math.abs(number);
  }

private static double invokeComposeRuleValue(AbsoluteValueSubstitution instance, double newRuleValue, double oldRuleValue) {
  Linkage linked = Linkage.cells.get(7);
  if (linked == null) {
    try {
      linked = Linkage.keep(7, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"composeRuleValue",composeSiteType(),composeRuleValueHandle(),0), null);
    } catch (LinkageError e) {
      linked = Linkage.keep(7, null, e);
    }
  }
  try {
    return (double) ((CallSite) linked.get()).getTarget().invokeExact(instance, newRuleValue, oldRuleValue);
  } catch (Throwable e) { throw Linkage.pass(e); }
}
  private static MethodType composeSiteType() {
    Class<?>[] parameters = {AbsoluteValueSubstitution.class, double.class, double.class};
    return MethodType.methodType(double.class, parameters);
  }

  private static MethodHandle composeRuleValueHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(AbsoluteValueSubstitution.class, "$$robo$$android_icu_text_AbsoluteValueSubstitution$composeRuleValue", composeRuleValueType(), AbsoluteValueSubstitution.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType composeRuleValueType() {
    Class<?>[] parameters = {double.class, double.class};
    return MethodType.methodType(double.class, parameters);
  }

  /**
   * Ignores oldRuleValue: for a new rule value of 5 it returns -5, whatever the old value was.
   */
  private final double $$robo$$android_icu_text_AbsoluteValueSubstitution$composeRuleValue(double newRuleValue, double oldRuleValue) {
    return -newRuleValue;
  }

private static double invokeCalcUpperBound(AbsoluteValueSubstitution instance, double oldUpperBound) {
  Linkage linked = Linkage.cells.get(9);
  if (linked == null) {
    try {
      // Reuses transformDoubleSiteType() because calcUpperBound has the same (receiver, double) ->
      // double shape as the double transform.
      linked = Linkage.keep(9, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"calcUpperBound",transformDoubleSiteType(),calcUpperBoundHandle(),0), null);
    } catch (LinkageError e) {
      linked = Linkage.keep(9, null, e);
    }
  }
  try {
    return (double) ((CallSite) linked.get()).getTarget().invokeExact(instance, oldUpperBound);
  } catch (Throwable e) { throw Linkage.pass(e); }
}
private static MethodHandle calcUpperBoundHandle() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        // Reuses transformDoubleType() for the same reason, since the body takes one double and
        // returns a double.
        linked = Linkage.keep(10, MethodHandles.lookup().findSpecial(AbsoluteValueSubstitution.class, "$$robo$$android_icu_text_AbsoluteValueSubstitution$calcUpperBound", transformDoubleType(), AbsoluteValueSubstitution.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(10, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(10, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private final double $$robo$$android_icu_text_AbsoluteValueSubstitution$calcUpperBound(double oldUpperBound) {
    return Double.MAX_VALUE;
  }

private static char invokeTokenChar(AbsoluteValueSubstitution instance) {
  Linkage linked = Linkage.cells.get(11);
  if (linked == null) {
    try {
      linked = Linkage.keep(11, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"tokenChar",tokenCharSiteType(),tokenCharHandle(),0), null);
    } catch (LinkageError e) {
      linked = Linkage.keep(11, null, e);
    }
  }
  try {
    return (char) ((CallSite) linked.get()).getTarget().invokeExact(instance);
  } catch (Throwable e) { throw Linkage.pass(e); }
}
  private static MethodType tokenCharSiteType() {
    Class<?>[] parameters = {AbsoluteValueSubstitution.class};
    return MethodType.methodType(char.class, parameters);
  }

/**
 * Caches the handle to the no-argument tokenChar body in slot 12.
 */
private static MethodHandle tokenCharHandle() {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, MethodHandles.lookup().findSpecial(AbsoluteValueSubstitution.class, "$$robo$$android_icu_text_AbsoluteValueSubstitution$tokenChar", tokenCharType(), AbsoluteValueSubstitution.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(12, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(12, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType tokenCharType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(char.class, parameters);
  }

  private final char $$robo$$android_icu_text_AbsoluteValueSubstitution$tokenChar() {
    return '>';
  }

/**
 * Links through slot 13 using bootstrapInit instead of bootstrap, and passes no target handle, so
 * whatever the returned site's target gives back becomes __robo_data__.
 */
private static Object invokeInitializing(AbsoluteValueSubstitution instance) {
  Linkage linked = Linkage.cells.get(13);
  if (linked == null) {
    try {
      linked = Linkage.keep(13, Linkage.site(initializingBootstrapHandle(),MethodHandles.lookup(),"initializing",initializingSiteType()), null);
    } catch (LinkageError e) {
      linked = Linkage.keep(13, null, e);
    }
  }
  try {
    return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
  } catch (Throwable e) { throw Linkage.pass(e); }
}
/**
 * Cached in slot 14; bootstrapInit takes only a lookup, a name and a type, matching the three
 * values that invokeInitializing passes.
 */
private static MethodHandle initializingBootstrapHandle() {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(14, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(14, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initializingBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingSiteType() {
    Class<?>[] parameters = {AbsoluteValueSubstitution.class};
    return MethodType.methodType(Object.class, parameters);
  }

    /**
     * Holds either a linked object or the LinkageError from linking it, and never discards a
     * stored result.
     */
    private static final class Linkage {
    /**
     * Fifteen slots, indexed 0 to 14, one for each call site, target handle and bootstrap handle
     * used above; each index is used by one helper only.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);

    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet only writes into an empty slot, and the read that follows returns whichever
      // Linkage won, so all callers see the same cached value or error.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // Throwing the stored error here makes a link that failed once fail in the same way on every
      // later call.
      if (error != null) { throw error; }
      return value;
    }

    /**
     * arguments[0] is the lookup, arguments[1] the site name and arguments[2] the expected
     * MethodType, and they are passed to the bootstrap in that order.
     */
    static Object site(MethodHandle bootstrap, Object ...arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        // A bootstrap that returns anything other than a CallSite is rejected before any call
        // through it can happen.
        if (!(result instanceof CallSite)) { throw new ClassCastException(); }
        // Compares the target type with the site type in arguments[2] so that the later
        // invokeExact cannot fail on a type mismatch.
        if (!((CallSite)result).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
        return result;
      } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
    }

    static Object constant(MethodHandle bootstrap, Object ...arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
    }

    /**
     * Turns a reflective lookup failure into the matching LinkageError: a LinkageError cause is
     * returned as it is; otherwise IllegalAccessException becomes IllegalAccessError,
     * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
     * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) { return (LinkageError)e.getCause(); }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) { result = new IllegalAccessError(e.getMessage()); }
      if (e instanceof NoSuchMethodException) { result = new NoSuchMethodError(e.getMessage()); }
      if (e instanceof NoSuchFieldException) { result = new NoSuchFieldError(e.getMessage()); }
      // Sets the underlying cause, or the exception itself when there is none, so the original
      // failure still shows in the stack trace.
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    /**
     * The unchecked cast to T lets a checked Throwable from invokeExact be rethrown without
     * wrapping; the RuntimeException return type only lets callers write throw Linkage.pass(e).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
  }

  /**
   * Filled once by $$robo$init from the initializing call site and returned by $$robo$getData();
   * being transient, it is skipped by Java serialization.
   */
  public transient Object __robo_data__;
}
