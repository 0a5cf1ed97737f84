/*
 * Looks up a resource key across an ordered array of ResourceBundle base names for one locale. It
 * returns the value from the first bundle that has the key and throws only when the last bundle
 * also lacks it. Bundles are loaded lazily, one per base name, and cached in a parallel array.
 * When getBundle falls back to a different locale, or finds nothing, a wildcard locale with
 * language "xx" is tried for the earlier base names. The public constructor, handleGetObject,
 * getKeys and load each go through a static site method. That method links a call site once via
 * Robolectric's InvokeDynamicSupport, passing a handle to the matching private $$robo$$ method
 * that holds the actual logic, and caches the result in Linkage$.cells.
 */
package android.icu.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Resource bundle over a list of base names, returning the first value that matches the given key.
 */
@Deprecated
public class OverlayBundle extends ResourceBundle implements ShadowedObject {
    /**
     * Per-instance data returned by the "initializing" call site, set once by $$robo$init and
     * exposed through $$robo$getData.
     */
    public transient Object __robo_data__;
    /**
     * Base names in search priority: index 0 is consulted first, and only failures for the last
     * index always propagate.
     */
    private String[] baseNames;
    /**
     * Parallel to baseNames: slot i stays null until load(i) fills it, and its length is fixed
     * from baseNames at construction.
     */
    private ResourceBundle[] bundles;
    /**
     * Requested for every bundle; its country and variant are also reused to build the wildcard
     * locale.
     */
    private Locale locale;

    /**
     * Only stores the arguments and allocates one empty slot per base name, so a missing bundle
     * shows up on the first lookup rather than here; a null baseNames fails on .length.
     */
    @Deprecated
    private void $$robo$$android_icu_util_OverlayBundle$__constructor__(String[] baseNames, Locale locale) {
       this.baseNames = baseNames;
       this.locale = locale;
       bundles = new ResourceBundle[baseNames.length];
   }

   /**
    * Walks the bundles in priority order. A MissingResourceException from getObject on any bundle
    * but the last is swallowed and the search moves on, while one from the last is rethrown. For
    * example, with three base names and the key only in the second, bundle 0 throws and is
    * skipped, bundle 1 returns the value, and bundle 2 is never loaded. With no base names the
    * loop never runs and null is returned.
    */
   @Deprecated
   private final Object $$robo$$android_icu_util_OverlayBundle$handleGetObject(String key)
           throws MissingResourceException {
      Object o = null;
      for (int i = 0; i < bundles.length; i++) {
          // Outside the try, so a MissingResourceException from load itself ends the whole lookup
          // even for an earlier index. That happens when no bundle is found under either the
          // requested or the wildcard locale.
          load(i);
          try {
              o = bundles[i].getObject(key);
          } catch (MissingResourceException e) {
              if (i == bundles.length - 1) {
                  throw e;
              }
          }

          // ResourceBundle.getObject throws rather than returning null for an absent key, so a
          // non-null o marks the first hit; stopping here lets earlier base names override later
          // ones.
          if (o != null) {
              break;
          }
      }
      return o;
   }

   /**
    * Keys come only from the last base name's bundle, loaded on demand, so keys present only in
    * earlier bundles are not enumerated.
    */
   @Deprecated
   private final Enumeration<String> $$robo$$android_icu_util_OverlayBundle$getKeys() {
       int i = bundles.length - 1;
       load(i);
       return bundles[i].getKeys();
   }

   /**
    * Fills bundles[i] at most once; later calls see a non-null slot and do nothing. For example,
    * with locale fr_CA and two base names, suppose index 0 gets a plain "fr" bundle. The locales
    * differ, the country "CA" is non-empty and 0 is not the last index, so xx_CA is tried, and if
    * that fails the "fr" bundle is kept. For the last index a fallback bundle is kept as is, and a
    * locale with an empty country never triggers the wildcard after a fallback.
    */
   private final void $$robo$$android_icu_util_OverlayBundle$load(int i) throws MissingResourceException {
      if (bundles[i] == null) {
         boolean tryWildcard = false;
         try {
            // getBundle may fall back to a parent locale; in that case the
            // "xx" wildcard locale is tried below.
            bundles[i] = ResourceBundle.getBundle(baseNames[i], locale);
            if (bundles[i].getLocale().equals(locale)) {
               return;
            }
            if (locale.getCountry().length() != 0) {
               if (i != bundles.length - 1) {
                  tryWildcard = true;
               }
            }
         } catch (MissingResourceException e) {
             // A missing bundle is fatal for the last base name; for any earlier one the wildcard
             // gets a chance even when the locale has no country.
             if (i == bundles.length - 1) {
                 throw e;
             }
            tryWildcard = true;
         }

         if (tryWildcard) {
            // Language "xx" joined with the requested country and variant, so de_AT becomes xx_AT.
            Locale wildcardLoc = new Locale("xx", locale.getCountry(), locale.getVariant());
            try {
                bundles[i] = ResourceBundle.getBundle(baseNames[i], wildcardLoc);
            } catch (MissingResourceException e) {
                // A null slot means the first getBundle threw, leaving nothing to fall back on, so
                // the wildcard failure propagates; a non-null slot keeps the fallback-locale
                // bundle already loaded.
                if (bundles[i] == null)
                    throw e;
            }
         }
      }
   }

    private void __constructor__(String[] baseNames, Locale locale) {
        $$robo$$android_icu_util_OverlayBundle$__constructor__(baseNames, locale);
    }

    /**
     * Per-instance data is set up before the constructor body runs through the cell 0 call site,
     * so __robo_data__ exists even if the body throws.
     */
    public OverlayBundle(String[] baseNames, Locale locale) {
        $$robo$init();
        site$0(this, baseNames, locale);
    }

    @Override
    @Deprecated
    protected Object handleGetObject(String key) throws MissingResourceException {
        // MissingResourceException from the private body reaches the caller unwrapped, because the
        // site method rethrows it through pass.
        return site$1(this, key);
    }

    @Override
    @Deprecated
    public Enumeration<String> getKeys() {
        return site$2(this);
    }

    private void load(int i) throws MissingResourceException {
        site$3(this, i);
    }

    /**
     * Only sets up per-instance data; baseNames, bundles and locale stay null on an instance made
     * this way.
     */
    public OverlayBundle() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null guard makes setup run at most once per instance, even if $$robo$init is called
        // again.
        if (__robo_data__ == null) {
            __robo_data__ = site$4(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Each call site is linked once through Robolectric's bootstrap and cached in Linkage$.cells.
    private static void site$0(OverlayBundle self, String[] baseNames, Locale locale) {
        // Cell 0 caches the constructor call site. A LinkageError is cached as well, so later
        // constructions rethrow that same error instead of relinking.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Bootstrap arguments after the lookup: the name, the site type with the receiver
                // as first parameter, the handle to the private body, and an int 0, matching
                // type$0.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument types to equal type$1 exactly, and Linkage$.site
        // has already checked the target against that type.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, baseNames, locale);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, so callers see the body's own exceptions
            // rather than a wrapper.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor,
        // handleGetObject, getKeys and load sites.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into a LinkageError before caching, so
                // every later use fails with the same error.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Bootstrap signature: lookup, name, MethodType, MethodHandle and int, returning a
        // CallSite.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        // Site type: receiver first, then the constructor arguments, void result.
        Class<?>[] parameters = {OverlayBundle.class, String[].class, Locale.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$1() {
        // findSpecial with OverlayBundle as the caller gives a direct handle to the private body;
        // the handle's type gains the receiver as first parameter, turning type$2 into type$1.
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(OverlayBundle.class, "$$robo$$android_icu_util_OverlayBundle$__constructor__",
                        type$2(), OverlayBundle.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {String[].class, Locale.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object site$1(OverlayBundle self, String key) {
        // Cells 3 and 4 follow the same scheme as cells 0 and 2, with the Object result taken from
        // the exact invoke.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "handleGetObject", type$3(), handle$2(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {OverlayBundle.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(OverlayBundle.class, "$$robo$$android_icu_util_OverlayBundle$handleGetObject",
                        type$4(), OverlayBundle.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static Enumeration site$2(OverlayBundle self) {
        // Cells 5 and 6 link getKeys; the raw Enumeration return matches type$5 exactly, as
        // invokeExact needs.
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "getKeys", type$5(), handle$3(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (Enumeration) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {OverlayBundle.class};
        return MethodType.methodType(Enumeration.class, parameters);
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(OverlayBundle.class, "$$robo$$android_icu_util_OverlayBundle$getKeys", type$6(),
                        OverlayBundle.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$6() {
        // Empty parameter list, because the private getKeys body takes only the receiver, which
        // findSpecial adds.
        Class<?>[] parameters = {};
        return MethodType.methodType(Enumeration.class, parameters);
    }

    private static void site$3(OverlayBundle self, int index) {
        // Cells 7 and 8 link load; the index stays a primitive int so the exact invoke matches
        // type$7.
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "load", type$7(), handle$4(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, index);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$7() {
        Class<?>[] parameters = {OverlayBundle.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$4() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(OverlayBundle.class, "$$robo$$android_icu_util_OverlayBundle$load", type$8(),
                        OverlayBundle.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$8() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object site$4(OverlayBundle self) {
        // Cells 9 and 10 use bootstrapInit, which takes only a lookup, the name "initializing" and
        // the site type; the object the site returns becomes __robo_data__.
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(handle$5(), MethodHandles.lookup(), "initializing", type$10()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$5() {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$9()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(10, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$9() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$10() {
        Class<?>[] parameters = {OverlayBundle.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds link results, one entry per cell, each carrying either the linked value or the
     * LinkageError that linking produced.
     */
    private static final class Linkage$ {
        /**
         * Eleven cells, indices 0 to 10, each filled by exactly one site$ or handle$ method above.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first racing thread install an entry, and every caller
            // reads back that winner, so all threads share one call site or one error per cell.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and accepts the result only if it is a CallSite whose target type
         * equals arguments[2], the site type. The ClassCastException and WrongMethodTypeException
         * thrown by these checks are not Errors, so like any non-Error throwable they come out
         * wrapped in BootstrapMethodError; Errors pass unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * An existing LinkageError cause is returned as is; otherwise the exception type picks the
         * error. For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
         * whose cause is that exception. Types not listed fall back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so any Throwable is thrown as it is. The
            // RuntimeException return type only lets callers write throw pass(...), and the method
            // never returns normally.
            throw (T) thrown;
        }
    }
}
