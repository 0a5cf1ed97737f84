/*
 * Holds two tables that map the ordinals of TimeZoneNames.NameType and TimeZoneFormat.Style
 * constants to small case numbers, and gives each instance a data object from Robolectric's
 * InvokeDynamicSupport. The static block hands class setup to RobolectricInternals, while
 * __staticInitializer__ holds the table filling. The constructor runs $$robo$init, which links an
 * "initializing" call site through the bootstrapInit handle and invokes it on the instance.
 * Linkage caches that handle and the call site, or the error from linking them, in two shared
 * cells, so only the first stored result is ever used.
 */
package android.icu.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TimeZoneFormat$1 implements ShadowedObject {

  /**
   * Transient, so Java serialization leaves it out; it holds whatever the call site returned for
   * this instance.
   */
  public transient java.lang.Object __robo_data__;
  /**
   * Indexed by Style ordinal; the twenty listed constants get 1 to 20 in listing order, and any
   * slot not assigned stays 0.
   */
  static int[] $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style;
  /**
   * Indexed by NameType ordinal; LONG_STANDARD, SHORT_STANDARD, LONG_DAYLIGHT and SHORT_DAYLIGHT
   * get 1 to 4, and other slots stay 0.
   */
  static int[] $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType;

  static {
    // Reports initialization of this class to RobolectricInternals instead of filling the tables
    // here.
    RobolectricInternals.classInitializing(TimeZoneFormat$1.class);
  }

  static void __staticInitializer__() {
    // Sizing by values().length gives one slot per constant present at run time, so indexing by
    // ordinal() never runs past the end.
    $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType = new int[TimeZoneNames.NameType.values().length];
    try {
      // Each assignment has its own try, so a constant missing at run time raises
      // NoSuchFieldError, leaves only its own slot at 0, and the rest still fill; for example, if
      // LONG_STANDARD had ordinal 2, slot 2 would hold 1.
      $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType[TimeZoneNames.NameType.LONG_STANDARD.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType[TimeZoneNames.NameType.SHORT_STANDARD.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType[TimeZoneNames.NameType.LONG_DAYLIGHT.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType[TimeZoneNames.NameType.SHORT_DAYLIGHT.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    // The Style table is independent of the NameType table, so the order of these two blocks does
    // not matter.
    $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style = new int[TimeZoneFormat.Style.values().length];
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.GENERIC_LOCATION.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.GENERIC_LONG.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.GENERIC_SHORT.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.SPECIFIC_LONG.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.SPECIFIC_SHORT.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.ZONE_ID.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.ZONE_ID_SHORT.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      // The stored numbers follow the order of this listing, not the ordinals, so
      // EXEMPLAR_LOCATION maps to 8 wherever it sits in the enum.
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.EXEMPLAR_LOCATION.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.LOCALIZED_GMT.ordinal()] = 9;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.LOCALIZED_GMT_SHORT.ordinal()] = 10;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.ISO_BASIC_SHORT.ordinal()] = 11;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.ISO_BASIC_LOCAL_SHORT.ordinal()] = 12;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.ISO_BASIC_FIXED.ordinal()] = 13;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.ISO_BASIC_LOCAL_FIXED.ordinal()] = 14;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.ISO_BASIC_FULL.ordinal()] = 15;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.ISO_BASIC_LOCAL_FULL.ordinal()] = 16;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.ISO_EXTENDED_FIXED.ordinal()] = 17;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.ISO_EXTENDED_LOCAL_FIXED.ordinal()] = 18;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.ISO_EXTENDED_FULL.ordinal()] = 19;
    } catch (NoSuchFieldError e) {}
    try {
      // The highest value is 20; constants of the enum not listed here keep 0 in their slot.
      $SwitchMap$com$ibm$icu$text$TimeZoneFormat$Style[TimeZoneFormat.Style.ISO_EXTENDED_LOCAL_FULL.ordinal()] = 20;
    } catch (NoSuchFieldError e) {}
  }

  /**
   * Calls $$robo$init so that every constructed instance has its data object before use.
   */
  public TimeZoneFormat$1() {
    $$robo$init();
  }

  /**
   * The null check keeps the first data object and avoids invoking the call site a second time.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  // Links the "initializing" call site once, then invokes it on the instance.
  private static java.lang.Object initSite(TimeZoneFormat$1 classInstance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Any LinkageError raised here, from handle() or from site(), is stored in cell 0, so
        // later instances get the same error without linking again.
        linked = Linkage.keep(0, Linkage.site(handle(), MethodHandles.lookup(), "initializing", initType()),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      // The cast to Object keeps the call's static type equal to initType, which invokeExact
      // requires; throwables from the target pass out unchanged through pass.
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(classInstance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Looks up bootstrapInit once per class; a ReflectiveOperationException becomes a LinkageError
   * through failure, and either kind of failure is cached in cell 1.
   */
  private static MethodHandle handle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", lookupType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The bootstrap signature: Lookup, name and MethodType in, CallSite out; findStatic needs it
   * exactly.
   */
  private static java.lang.invoke.MethodType lookupType() {
    final java.lang.Class[] args = {
      java.lang.invoke.MethodHandles.Lookup.class,
      java.lang.String.class,
      java.lang.invoke.MethodType.class
    };
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, args);
  }

  /**
   * Target type (TimeZoneFormat$1)Object, which site() requires the returned call site to have.
   */
  private static java.lang.invoke.MethodType initType() {
    final java.lang.Class[] args = {TimeZoneFormat$1.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, args);
  }

  // Caches each linked value, or the error from linking it, in a fixed cell.
  private static final class Linkage {

    /**
     * Index 0 is the call site and index 1 is the bootstrap handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet never overwrites a filled cell, and the cell is read back afterwards, so all
     * racing callers continue with the first Linkage stored.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    /**
     * A stored error is thrown on every call, so a failed link is reported again rather than
     * retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * A LinkageError cause is returned directly. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to the matching Error, any other type
     * maps to IncompatibleClassChangeError, and the new error's cause is e's cause or e itself.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError r = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        r = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchMethodException) {
        r = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchFieldException) {
        r = new NoSuchFieldError(e.getMessage());
      }
      r.initCause(e.getCause() == null ? e : e.getCause());
      return r;
    }

    static Object site(MethodHandle makeSite, MethodHandles.Lookup lookup, java.lang.String name, MethodType type) {
      try {
        // The bootstrap receives the lookup, the name and the requested type; a wrong result type
        // or a target type mismatch ends in BootstrapMethodError, while Errors are rethrown as
        // they are.
        final java.lang.Object site = makeSite.invokeWithArguments(lookup, name, type);
        if (site instanceof java.lang.invoke.CallSite) {
          if (((java.lang.invoke.CallSite) site).getTarget().type().equals(type)) {
            return site;
          }
          throw new WrongMethodTypeException();
        } else {
          throw new ClassCastException();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle h, MethodHandles.Lookup lookup, java.lang.String name, java.lang.Class<?> type) {
      try {
        if (h.type().parameterCount() >= 2 && h.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
          return java.lang.invoke.MethodHandles.identity(type).invoke(h.invokeWithArguments(lookup, name, type));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // T is inferred as RuntimeException at the call site, so a checked exception leaves without
      // being declared.
      throw (T) t;
    }
  }
}
