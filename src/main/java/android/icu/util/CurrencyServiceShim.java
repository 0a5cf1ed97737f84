/*
 * Supplies the service behind Currency's locale listing, lookup and registration: a static
 * ICULocaleService holding a currency factory answers these calls, and while it is still in its
 * default state the shim answers from ICUResourceBundle or Currency.createCurrency instead. No
 * overridden method or constructor runs its body directly; each fetches a CallSite from Linkage,
 * bootstrapped through InvokeDynamicSupport with the matching private $$robo$$ body as its target
 * handle, and calls invokeExact on its target. Linkage keeps every call site, target handle and
 * bootstrap handle in one shared atomic array, filled on first use and never replaced, so a
 * failure to link is stored and rethrown on every later call. Constructors first fill
 * __robo_data__ through an "initializing" call site and only then run the constructor body through
 * its own site.
 */
package android.icu.util;

import android.icu.impl.ICULocaleService;
import android.icu.impl.ICUResourceBundle;
import android.icu.impl.ICUService;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Each Currency.ServiceShim operation is overridden by a forwarder to a call site, and the logic
 * it finally reaches sits in the private $$robo$$ methods, all of which read the static service.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CurrencyServiceShim extends Currency.ServiceShim implements ShadowedObject {

  /**
   * Per-instance data slot, set at most once by $$robo$init and returned by $$robo$getData; being
   * transient, Java serialization skips it.
   */
  public transient Object __robo_data__;

  /**
   * Shared by every shim instance and assigned only in __staticInitializer__; until that runs it
   * is null, and each $$robo$$ body that reads it throws NullPointerException.
   */
  static ICULocaleService service;

  static {
    // The static block does not assign service; it only passes this class to
    // RobolectricInternals.classInitializing.
    RobolectricInternals.classInitializing(CurrencyServiceShim.class);
  }

  /**
   * ICULocaleService named "Currency" that holds the currency factory; it is built with the same
   * data-then-body pattern as the outer class, using Linkage cells 15 to 19.
   */
  static class CFService extends ICULocaleService implements ShadowedObject {
    public transient Object __robo_data__;

    /**
     * The factory is registered before markDefault, so the default state the service records
     * already includes this factory; the shim bodies test isDefault() to choose the
     * resource-bundle path.
     */
    private void $$robo$$android_icu_util_CurrencyServiceShim_CFService$__constructor__() {
      registerFactory(new CurrencyServiceShim$CFService$1CurrencyFactory(this));
      markDefault();
    }

    private void __constructor__() {
      $$robo$$android_icu_util_CurrencyServiceShim_CFService$__constructor__();
    }

    /**
     * super("Currency") has to come first, then $$robo$init fills the data slot so that it exists
     * before the body runs through invokeConstructor.
     */
    CFService() {
      super("Currency");
      $$robo$init();
      invokeConstructor(this);
    }

    @Override
    protected void $$robo$init() {
      // The null check makes this idempotent: a second call keeps the data from the first.
      if (__robo_data__ == null) {
        __robo_data__ = initializeData(this);
      }
    }

    @Override
    public Object $$robo$getData() {
      return __robo_data__;
    }

    /**
     * Uses cell 15 for the call site, cell 16 for the bootstrap method and cell 17 for the private
     * body, with site type (CFService)void.
     */
    private static void invokeConstructor(CFService shadowedObject) {
      // A filled cell is reused without relinking; only an empty cell leads to linking.
      Linkage linked = Linkage.cells.get(15);
      if (linked == null) {
        try {
          linked = Linkage.keep(15,
              Linkage.site(
                  Linkage.serviceBootstrapHandle(),
                  MethodHandles.lookup(),
                  "__constructor__",
                  Linkage.serviceConstructorType(),
                  Linkage.serviceConstructorTargetHandle(),
                  0),
              null);
        } catch (LinkageError e) {
          // Storing the error means linking is tried once: every later call gets this Linkage back
          // and get() rethrows the same error.
          linked = Linkage.keep(15, null, e);
        }
      }
      // invokeExact needs the call's static type to equal the target's type exactly; site() has
      // already checked that the target type equals (CFService)void.
      try {
        ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject);
      } catch (Throwable t) {
        // Any throwable from the body, checked or not, leaves unchanged because pass rethrows it
        // without wrapping.
        throw Linkage.pass(t);
      }
    }

    /**
     * Cell 18 holds the "initializing" site built by bootstrapInit from cell 19; unlike the
     * constructor site, no target handle or trailing int is passed, so the bootstrap method alone
     * decides what the site returns.
     */
    private static Object initializeData(CFService shadowedObject) {
      Linkage linked = Linkage.cells.get(18);
      if (linked == null) {
        try {
          linked = Linkage.keep(18,
              Linkage.site(
                  Linkage.serviceInitBootstrapHandle(),
                  MethodHandles.lookup(),
                  "initializing",
                  Linkage.serviceObjectSiteType()),
              null);
        } catch (LinkageError e) {
          linked = Linkage.keep(18, null, e);
        }
      }
      try {
        // The (Object) cast keeps the call type at (CFService)Object, matching the site type; a
        // different cast would make invokeExact throw WrongMethodTypeException.
        return (Object) ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject);
      } catch (Throwable t) {
        throw Linkage.pass(t);
      }
    }
  }

  /**
   * The outer constructor body is empty, so constructing a shim only fills the data slot and
   * changes nothing in service.
   */
  private void $$robo$$android_icu_util_CurrencyServiceShim$__constructor__() {}

  private final Locale[] $$robo$$android_icu_util_CurrencyServiceShim$getAvailableLocales() {
    // While no other factory or object has been registered, locales come from ICUResourceBundle;
    // after the first registerInstance, the service's own list is used.
    if (service.isDefault()) {
      return ICUResourceBundle.getAvailableLocales();
    }
    return service.getAvailableLocales();
  }

  private final ULocale[] $$robo$$android_icu_util_CurrencyServiceShim$getAvailableULocales() {
    if (service.isDefault()) {
      return ICUResourceBundle.getAvailableULocales();
    }
    return service.getAvailableULocales();
  }

  /**
   * In the default state the currency comes straight from Currency.createCurrency(loc) without
   * consulting the service; otherwise the service's match is cast, and a result that is not a
   * Currency throws ClassCastException.
   */
  private final Currency $$robo$$android_icu_util_CurrencyServiceShim$createInstance(ULocale loc) {
    if (service.isDefault()) {
      return Currency.createCurrency(loc);
    }
    Currency curr = (Currency) service.get(loc);
    return curr;
  }

  private final Object $$robo$$android_icu_util_CurrencyServiceShim$registerInstance(Currency currency, ULocale locale) {
    // The key returned here is the handle unregister expects back.
    return service.registerObject(currency, locale);
  }

  private final boolean $$robo$$android_icu_util_CurrencyServiceShim$unregister(Object registryKey) {
    // The cast expects the key from registerInstance; any other object that is not an
    // ICUService.Factory throws ClassCastException before the service is touched.
    return service.unregisterFactory((ICUService.Factory) registryKey);
  }

  /**
   * Each call replaces service with a fresh CFService in its default state, which drops every
   * earlier registration.
   */
  static void __staticInitializer__() {
    service = new CFService();
  }

  private void __constructor__() {
    $$robo$$android_icu_util_CurrencyServiceShim$__constructor__();
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Same once-only fill as in CFService, but backed by cells 13 and 14.
   */
  @Override
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initializeData(this);
    }
  }

  /**
   * Uses cell 0 for the call site, cell 1 for the bootstrap method and cell 2 for the private
   * body, with site type (CurrencyServiceShim)void.
   */
  private static void invokeConstructor(CurrencyServiceShim shadowedObject) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(
                Linkage.bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                Linkage.constructorType(),
                Linkage.constructorTargetHandle(),
                0),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * After the implicit super() call, data is filled first and the body runs second, as in
   * CFService.
   */
  CurrencyServiceShim() {
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Cells 3 (site) and 4 (target), bootstrapped through cell 1; the site type is
   * (CurrencyServiceShim)Locale[], with the receiver passed as an explicit first argument.
   */
  private static Locale[] invokeGetAvailableLocales(CurrencyServiceShim shadowedObject) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(
                Linkage.bootstrapHandle(),
                MethodHandles.lookup(),
                "getAvailableLocales",
                Linkage.getAvailableLocalesSiteType(),
                Linkage.getAvailableLocalesHandle(),
                0),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      return (Locale[]) ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Forwards with this as the receiver argument of the call site.
   */
  @Override
  Locale[] getAvailableLocales() {
    return invokeGetAvailableLocales(this);
  }

  /**
   * Cells 5 (site) and 6 (target); the site type is (CurrencyServiceShim)ULocale[].
   */
  private static ULocale[] invokeGetAvailableULocales(CurrencyServiceShim shadowedObject) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(
                Linkage.bootstrapHandle(),
                MethodHandles.lookup(),
                "getAvailableULocales",
                Linkage.getAvailableULocalesSiteType(),
                Linkage.getAvailableULocalesHandle(),
                0),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      return (ULocale[]) ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  @Override
  ULocale[] getAvailableULocales() {
    return invokeGetAvailableULocales(this);
  }

  /**
   * Cells 7 (site) and 8 (target); the site type is (CurrencyServiceShim, ULocale)Currency, so loc
   * is passed through in second position.
   */
  private static Currency invokeCreateInstance(CurrencyServiceShim shadowedObject, ULocale loc) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(
                Linkage.bootstrapHandle(),
                MethodHandles.lookup(),
                "createInstance",
                Linkage.createInstanceSiteType(),
                Linkage.createInstanceHandle(),
                0),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      return (Currency) ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject, loc);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  @Override
  Currency createInstance(ULocale loc) {
    return invokeCreateInstance(this, loc);
  }

  /**
   * Cells 9 (site) and 10 (target); the site type is (CurrencyServiceShim, Currency,
   * ULocale)Object, with the arguments kept in declared order.
   */
  private static Object invokeRegisterInstance(
      CurrencyServiceShim shadowedObject, Currency currency, ULocale locale) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9,
            Linkage.site(
                Linkage.bootstrapHandle(),
                MethodHandles.lookup(),
                "registerInstance",
                Linkage.registerInstanceSiteType(),
                Linkage.registerInstanceHandle(),
                0),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(9, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject, currency, locale);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  @Override
  Object registerInstance(Currency currency, ULocale locale) {
    return invokeRegisterInstance(this, currency, locale);
  }

  /**
   * Cells 11 (site) and 12 (target); the primitive boolean return stays unboxed because the
   * (boolean) cast matches the site type.
   */
  private static boolean invokeUnregister(CurrencyServiceShim shadowedObject, Object registryKey) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11,
            Linkage.site(
                Linkage.bootstrapHandle(),
                MethodHandles.lookup(),
                "unregister",
                Linkage.unregisterSiteType(),
                Linkage.unregisterHandle(),
                0),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(11, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject, registryKey);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  @Override
  boolean unregister(Object registryKey) {
    return invokeUnregister(this, registryKey);
  }

  /**
   * Cell 13 holds the "initializing" site, bootstrapped by bootstrapInit from cell 14; its result
   * becomes this shim's __robo_data__.
   */
  private static Object initializeData(CurrencyServiceShim shadowedObject) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13,
            Linkage.site(
                Linkage.initBootstrapHandle(),
                MethodHandles.lookup(),
                "initializing",
                Linkage.objectSiteType()),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(13, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /** Lazily resolved call sites and method handles, each cached once (value or error) per cell. */
  private static final class Linkage {
    /**
     * Twenty slots, one per index 0 to 19: the outer class uses 0 to 14 and CFService uses 15 to
     * 19, so any new site needs a fresh index and a larger array.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(20);

    /**
     * compareAndSet only writes into an empty slot and the slot is then read back, so racing
     * callers all return the first stored Linkage; for example, two threads linking cell 3 at once
     * end up invoking the same CallSite.
     */
    private static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Resolves the static InvokeDynamicSupport.bootstrap once and keeps the handle, or the error,
     * in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
      Linkage site = cells.get(1);
      if (site == null) {
        Object value;
        LinkageError failure;
        try {
          Object resolved = MethodHandles.lookup().findStatic(
              InvokeDynamicSupport.class,
              "bootstrap",
              bootstrapType());
          value = resolved;
          failure = null;
        } catch (ReflectiveOperationException e) {
          value = null;
          failure = Linkage.failure(e);
        } catch (LinkageError error) {
          value = null;
          failure = error;
        }
        // compareAndExchange returns null when this thread's Linkage was stored, so the cell is
        // read again; otherwise it returns the Linkage another thread stored first, which is used
        // instead.
        site = cells.compareAndExchange(
            1,
            null,
            new Linkage(value, failure));
        if (site == null) {
          site = cells.get(1);
        }
      }
      // Throws the stored error if resolution failed, so the caller's LinkageError handler also
      // stores it in the site's own cell.
      return (MethodHandle) site.get();
    }

    /**
     * The resulting type is (Lookup, String, MethodType, MethodHandle, int)CallSite, which is the
     * order in which the callers of site() pass lookup, name, site type, target handle and 0.
     */
    private static MethodType bootstrapType() {
      Class par0 = int.class;
      Class par1 = MethodHandle.class;
      Class par2 = MethodType.class;
      Class par3 = String.class;
      Class par4 = MethodHandles.Lookup.class;
      return MethodType.methodType(
          CallSite.class,
          par4,
          par3,
          par2,
          par1,
          par0);
    }

    /**
     * Call-site type for the constructor body, with the receiver as its only parameter.
     */
    private static MethodType constructorType() {
      Class par0 = CurrencyServiceShim.class;
      return MethodType.methodType(
          void.class,
          par0);
    }

    /**
     * Same resolve-once pattern as bootstrapHandle, stored in cell 2.
     */
    private static MethodHandle constructorTargetHandle() {
      Linkage site = cells.get(2);
      if (site == null) {
        Object value;
        LinkageError failure;
        try {
          // findSpecial with this class as the special caller binds to exactly this private body,
          // with no virtual dispatch. It needs a lookup with private access to this class to
          // reach the private member.
          Object resolved = MethodHandles.privateLookupIn(
              CurrencyServiceShim.class, MethodHandles.lookup()).findSpecial(
              CurrencyServiceShim.class,
              "$$robo$$android_icu_util_CurrencyServiceShim$__constructor__",
              voidNoArgsType(),
              CurrencyServiceShim.class);
          value = resolved;
          failure = null;
        } catch (ReflectiveOperationException e) {
          value = null;
          failure = Linkage.failure(e);
        } catch (LinkageError error) {
          value = null;
          failure = error;
        }
        site = cells.compareAndExchange(
            2,
            null,
            new Linkage(value, failure));
        if (site == null) {
          site = cells.get(2);
        }
      }
      return (MethodHandle) site.get();
    }

    /**
     * findSpecial adds the special caller as a leading receiver, so ()void yields a
     * (CurrencyServiceShim)void handle that matches constructorType.
     */
    private static MethodType voidNoArgsType() {
      Class[] parameters = new Class[0];
      return MethodType.methodType(
          void.class,
          parameters);
    }

    /**
     * Site type for getAvailableLocales; the handle from cell 4 has the same type once the
     * receiver is added.
     */
    private static MethodType getAvailableLocalesSiteType() {
      Class par0 = CurrencyServiceShim.class;
      return MethodType.methodType(
          Locale[].class,
          par0);
    }

    /**
     * Resolve-once target for getAvailableLocales, stored in cell 4.
     */
    private static MethodHandle getAvailableLocalesHandle() {
      Linkage site = cells.get(4);
      if (site == null) {
        Object value;
        LinkageError failure;
        try {
          Object resolved = MethodHandles.privateLookupIn(
              CurrencyServiceShim.class, MethodHandles.lookup()).findSpecial(
              CurrencyServiceShim.class,
              "$$robo$$android_icu_util_CurrencyServiceShim$getAvailableLocales",
              localeArrayNoArgsType(),
              CurrencyServiceShim.class);
          value = resolved;
          failure = null;
        } catch (ReflectiveOperationException e) {
          value = null;
          failure = Linkage.failure(e);
        } catch (LinkageError error) {
          value = null;
          failure = error;
        }
        site = cells.compareAndExchange(
            4,
            null,
            new Linkage(value, failure));
        if (site == null) {
          site = cells.get(4);
        }
      }
      return (MethodHandle) site.get();
    }

    /**
     * ()Locale[] plus the receiver added by findSpecial gives (CurrencyServiceShim)Locale[].
     */
    private static MethodType localeArrayNoArgsType() {
      Class[] parameters = new Class[0];
      return MethodType.methodType(
          Locale[].class,
          parameters);
    }

    private static MethodType getAvailableULocalesSiteType() {
      Class par0 = CurrencyServiceShim.class;
      return MethodType.methodType(
          ULocale[].class,
          par0);
    }

    /**
     * Resolve-once target for getAvailableULocales, stored in cell 6.
     */
    private static MethodHandle getAvailableULocalesHandle() {
      Linkage site = cells.get(6);
      if (site == null) {
        Object value;
        LinkageError failure;
        try {
          Object resolved = MethodHandles.privateLookupIn(
              CurrencyServiceShim.class, MethodHandles.lookup()).findSpecial(
              CurrencyServiceShim.class,
              "$$robo$$android_icu_util_CurrencyServiceShim$getAvailableULocales",
              uLocaleArrayNoArgsType(),
              CurrencyServiceShim.class);
          value = resolved;
          failure = null;
        } catch (ReflectiveOperationException e) {
          value = null;
          failure = Linkage.failure(e);
        } catch (LinkageError error) {
          value = null;
          failure = error;
        }
        site = cells.compareAndExchange(
            6,
            null,
            new Linkage(value, failure));
        if (site == null) {
          site = cells.get(6);
        }
      }
      return (MethodHandle) site.get();
    }

    private static MethodType uLocaleArrayNoArgsType() {
      Class[] parameters = new Class[0];
      return MethodType.methodType(
          ULocale[].class,
          parameters);
    }

    /**
     * Lists the receiver before the locale; createInstanceType lacks the receiver because
     * findSpecial supplies it.
     */
    private static MethodType createInstanceSiteType() {
      Class par1 = ULocale.class;
      Class par0 = CurrencyServiceShim.class;
      return MethodType.methodType(
          Currency.class,
          par0,
          par1);
    }

    /**
     * Resolve-once target for createInstance, stored in cell 8.
     */
    private static MethodHandle createInstanceHandle() {
      Linkage site = cells.get(8);
      if (site == null) {
        Object value;
        LinkageError failure;
        try {
          Object resolved = MethodHandles.privateLookupIn(
              CurrencyServiceShim.class, MethodHandles.lookup()).findSpecial(
              CurrencyServiceShim.class,
              "$$robo$$android_icu_util_CurrencyServiceShim$createInstance",
              createInstanceType(),
              CurrencyServiceShim.class);
          value = resolved;
          failure = null;
        } catch (ReflectiveOperationException e) {
          value = null;
          failure = Linkage.failure(e);
        } catch (LinkageError error) {
          value = null;
          failure = error;
        }
        site = cells.compareAndExchange(
            8,
            null,
            new Linkage(value, failure));
        if (site == null) {
          site = cells.get(8);
        }
      }
      return (MethodHandle) site.get();
    }

    private static MethodType createInstanceType() {
      Class par0 = ULocale.class;
      return MethodType.methodType(
          Currency.class,
          par0);
    }

    private static MethodType registerInstanceSiteType() {
      Class par2 = ULocale.class;
      Class par1 = Currency.class;
      Class par0 = CurrencyServiceShim.class;
      return MethodType.methodType(
          Object.class,
          par0,
          par1,
          par2);
    }

    /**
     * Resolve-once target for registerInstance, stored in cell 10.
     */
    private static MethodHandle registerInstanceHandle() {
      Linkage site = cells.get(10);
      if (site == null) {
        Object value;
        LinkageError failure;
        try {
          Object resolved = MethodHandles.privateLookupIn(
              CurrencyServiceShim.class, MethodHandles.lookup()).findSpecial(
              CurrencyServiceShim.class,
              "$$robo$$android_icu_util_CurrencyServiceShim$registerInstance",
              registerInstanceType(),
              CurrencyServiceShim.class);
          value = resolved;
          failure = null;
        } catch (ReflectiveOperationException e) {
          value = null;
          failure = Linkage.failure(e);
        } catch (LinkageError error) {
          value = null;
          failure = error;
        }
        site = cells.compareAndExchange(
            10,
            null,
            new Linkage(value, failure));
        if (site == null) {
          site = cells.get(10);
        }
      }
      return (MethodHandle) site.get();
    }

    /**
     * (Currency, ULocale)Object, which becomes (CurrencyServiceShim, Currency, ULocale)Object
     * after findSpecial, matching registerInstanceSiteType.
     */
    private static MethodType registerInstanceType() {
      Class par1 = ULocale.class;
      Class par0 = Currency.class;
      return MethodType.methodType(
          Object.class,
          par0,
          par1);
    }

    private static MethodType unregisterSiteType() {
      Class par1 = Object.class;
      Class par0 = CurrencyServiceShim.class;
      return MethodType.methodType(
          boolean.class,
          par0,
          par1);
    }

    /**
     * Resolve-once target for unregister, stored in cell 12.
     */
    private static MethodHandle unregisterHandle() {
      Linkage site = cells.get(12);
      if (site == null) {
        Object value;
        LinkageError failure;
        try {
          Object resolved = MethodHandles.privateLookupIn(
              CurrencyServiceShim.class, MethodHandles.lookup()).findSpecial(
              CurrencyServiceShim.class,
              "$$robo$$android_icu_util_CurrencyServiceShim$unregister",
              unregisterType(),
              CurrencyServiceShim.class);
          value = resolved;
          failure = null;
        } catch (ReflectiveOperationException e) {
          value = null;
          failure = Linkage.failure(e);
        } catch (LinkageError error) {
          value = null;
          failure = error;
        }
        site = cells.compareAndExchange(
            12,
            null,
            new Linkage(value, failure));
        if (site == null) {
          site = cells.get(12);
        }
      }
      return (MethodHandle) site.get();
    }

    private static MethodType unregisterType() {
      Class par0 = Object.class;
      return MethodType.methodType(
          boolean.class,
          par0);
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit with the three-argument bootstrap type and
     * stores it in cell 14.
     */
    private static MethodHandle initBootstrapHandle() {
      Linkage site = cells.get(14);
      if (site == null) {
        Object value;
        LinkageError failure;
        try {
          Object resolved = MethodHandles.lookup().findStatic(
              InvokeDynamicSupport.class,
              "bootstrapInit",
              initBootstrapType());
          value = resolved;
          failure = null;
        } catch (ReflectiveOperationException e) {
          value = null;
          failure = Linkage.failure(e);
        } catch (LinkageError error) {
          value = null;
          failure = error;
        }
        site = cells.compareAndExchange(
            14,
            null,
            new Linkage(value, failure));
        if (site == null) {
          site = cells.get(14);
        }
      }
      return (MethodHandle) site.get();
    }

    /**
     * (Lookup, String, MethodType)CallSite: the same leading parameters as bootstrapType, without
     * the target handle and the int.
     */
    private static MethodType initBootstrapType() {
      Class par0 = MethodType.class;
      Class par1 = String.class;
      Class par2 = MethodHandles.Lookup.class;
      return MethodType.methodType(
          CallSite.class,
          par2,
          par1,
          par0);
    }

    private static MethodType objectSiteType() {
      Class par0 = CurrencyServiceShim.class;
      return MethodType.methodType(
          Object.class,
          par0);
    }

    /**
     * Resolves the same bootstrap method as cell 1 but caches it separately in cell 16 for
     * CFService's sites, so a failure is recorded in each cell on its own.
     */
    private static MethodHandle serviceBootstrapHandle() {
      Linkage site = cells.get(16);
      if (site == null) {
        Object value;
        LinkageError failure;
        try {
          Object resolved = MethodHandles.lookup().findStatic(
              InvokeDynamicSupport.class,
              "bootstrap",
              bootstrapType());
          value = resolved;
          failure = null;
        } catch (ReflectiveOperationException e) {
          value = null;
          failure = Linkage.failure(e);
        } catch (LinkageError error) {
          value = null;
          failure = error;
        }
        site = cells.compareAndExchange(
            16,
            null,
            new Linkage(value, failure));
        if (site == null) {
          site = cells.get(16);
        }
      }
      return (MethodHandle) site.get();
    }

    /**
     * Receiver-only constructor site type for CFService, paired with the handle in cell 17.
     */
    private static MethodType serviceConstructorType() {
      Class par0 = CFService.class;
      return MethodType.methodType(
          void.class,
          par0);
    }

    /**
     * Same private-body binding as cell 2, but with CFService as both the looked-up class and the
     * special caller; stored in cell 17.
     */
    private static MethodHandle serviceConstructorTargetHandle() {
      Linkage site = cells.get(17);
      if (site == null) {
        Object value;
        LinkageError failure;
        try {
          Object resolved = MethodHandles.privateLookupIn(
              CFService.class, MethodHandles.lookup()).findSpecial(
              CFService.class,
              "$$robo$$android_icu_util_CurrencyServiceShim_CFService$__constructor__",
              voidNoArgsType(),
              CFService.class);
          value = resolved;
          failure = null;
        } catch (ReflectiveOperationException e) {
          value = null;
          failure = Linkage.failure(e);
        } catch (LinkageError error) {
          value = null;
          failure = error;
        }
        site = cells.compareAndExchange(
            17,
            null,
            new Linkage(value, failure));
        if (site == null) {
          site = cells.get(17);
        }
      }
      return (MethodHandle) site.get();
    }

    /**
     * Same method as cell 14, cached separately in cell 19 for CFService's "initializing" site.
     */
    private static MethodHandle serviceInitBootstrapHandle() {
      Linkage site = cells.get(19);
      if (site == null) {
        Object value;
        LinkageError failure;
        try {
          Object resolved = MethodHandles.lookup().findStatic(
              InvokeDynamicSupport.class,
              "bootstrapInit",
              initBootstrapType());
          value = resolved;
          failure = null;
        } catch (ReflectiveOperationException e) {
          value = null;
          failure = Linkage.failure(e);
        } catch (LinkageError error) {
          value = null;
          failure = error;
        }
        site = cells.compareAndExchange(
            19,
            null,
            new Linkage(value, failure));
        if (site == null) {
          site = cells.get(19);
        }
      }
      return (MethodHandle) site.get();
    }

    private static MethodType serviceObjectSiteType() {
      Class par0 = CFService.class;
      return MethodType.methodType(
          Object.class,
          par0);
    }

    /**
     * Maps a reflective lookup failure to the LinkageError a linked call would raise; for example,
     * a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
     * exception.
     */
    private static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned as it is, without wrapping.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // IncompatibleClassChangeError is the fallback for any exception type not matched below.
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
      error.initCause(e.getCause() != null ? e.getCause() : e);
      return error;
    }

    /**
     * parameters holds the bootstrap arguments in order, so parameters[2] is always the site's
     * MethodType.
     */
    private static Object site(MethodHandle bootstrap, Object... parameters) {
      try {
        Object candidate = bootstrap.invokeWithArguments(parameters);
        if (!(candidate instanceof CallSite)) {
          throw new ClassCastException();
        }
        MethodHandle target = ((CallSite) candidate).getTarget();
        // A target whose type differs from the requested site type is rejected here, before it is
        // cached, so invokeExact later cannot fail on a type mismatch.
        if (!target.type().equals(parameters[2])) {
          throw new WrongMethodTypeException();
        }
        return candidate;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        // Any other failure, including the ClassCastException and WrongMethodTypeException above,
        // is wrapped in BootstrapMethodError, a LinkageError subclass, so callers cache it as
        // well.
        throw new BootstrapMethodError(e);
      }
    }

    private static Object constant(MethodHandle bootstrap, Object... parameters) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        MethodHandle fold = MethodHandles.identity((Class<?>) parameters[2]);
        Object candidate = bootstrap.invokeWithArguments(parameters);
        return fold.invoke(candidate);
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /** Rethrows any throwable unchecked; the return type only lets callers write {@code throw}. */
    private static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      // The cast to T is unchecked and erased, so no cast happens at run time and e is thrown as
      // it is.
      throw (T) e;
    }

    /**
     * Exactly one of value and error carries the outcome; when error is set, value is null.
     */
    private final Object value;
    private final LinkageError error;

    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * An error, once stored, is thrown again on every call, always as the same instance.
     */
    private Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
  }
}
