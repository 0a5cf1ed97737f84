/*
 * Provides static locale helpers over underscore-separated names. They split a name into language,
 * country and variant, test whether one name is a prefix ancestor of another, and strip the most
 * specific non-empty part of a Locale. Each public method forwards to a call site linked lazily
 * through InvokeDynamicSupport.bootstrapStatic with a direct handle to the private $$robo$$ body
 * that does the work. The constructor uses bootstrap and instance data uses bootstrapInit.
 * Handles, call sites and linking errors live in fourteen slots of Linkage.cells, where the first
 * stored entry wins and a stored error is rethrown on later use.
 */
package android.icu.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LocaleUtility implements ShadowedObject {
    /**
     * Set once by $$robo$init from the init call site and exposed through $$robo$getData.
     */
    public transient Object __robo_data__;

    /**
     * Empty body that the constructor call site's handle points at.
     */
    private void $$robo$$android_icu_impl_LocaleUtility$__constructor__() {
    }

    /**
     * Splits on underscore (char 95). For "en_US_POSIX", i=2 gives language "en", then i=3 and j=5
     * give country "US" and variant "POSIX". Everything after the second underscore, including
     * further underscores, becomes the variant. "en__X" gives an empty country and variant "X", ""
     * gives three empty parts, and null throws NullPointerException.
     */
    private static final Locale $$robo$$android_icu_impl_LocaleUtility$getLocaleFromName(String localeName) {
        String language = "";
        String country = "";
        String variant = "";
        int i = localeName.indexOf(95);
        if (i < 0) {
            language = localeName;
        } else {
            language = localeName.substring(0, i);
            i++;
            int j = localeName.indexOf(95, i);
            if (j < 0) {
                country = localeName.substring(i);
            } else {
                country = localeName.substring(i, j);
                variant = localeName.substring(j + 1);
            }
        }
        return new Locale(language, country, variant);
    }

    /**
     * Parent must be a prefix that ends at the end of child or right before an underscore. "en"
     * matches "en_US" and "en", but not "eng", where charAt(2) is 'g'. An empty parent matches
     * only "" or a child that starts with '_'.
     */
    private static final boolean $$robo$$android_icu_impl_LocaleUtility$isFallbackOf(String parent, String child) {
        if (!child.startsWith(parent)) {
            return false;
        }
        int i = parent.length();
        return i == child.length() || child.charAt(i) == '_';
    }

    /**
     * Compares the Locale.toString forms, calling the public String overload and so going through
     * a second call site.
     */
    private static final boolean $$robo$$android_icu_impl_LocaleUtility$isFallbackOf(Locale parent, Locale child) {
        return isFallbackOf(parent.toString(), child.toString());
    }

    /**
     * Scans from variant back to language and clears the last non-empty part. ("en","US","POSIX")
     * becomes ("en","US",""), then ("en","",""), then all empty, and the next call returns null.
     * ("en","","X") drops only "X".
     */
    private static final Locale $$robo$$android_icu_impl_LocaleUtility$fallback(Locale loc) {
        String[] parts = {loc.getLanguage(), loc.getCountry(), loc.getVariant()};
        int i = 2;
        while (i >= 0 && parts[i].length() == 0) {
            i--;
        }
        if (i < 0) {
            return null;
        }
        parts[i] = "";
        return new Locale(parts[0], parts[1], parts[2]);
    }

    private void __constructor__() {
        $$robo$$android_icu_impl_LocaleUtility$__constructor__();
    }

    /**
     * Instance data is created before the constructor call site runs.
     */
    public LocaleUtility() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Returns whatever the getLocaleFromName call site's target yields for this name.
     */
    public static Locale getLocaleFromName(String localeName) {
        return invokeGetLocaleFromName(localeName);
    }

    /**
     * Routed through slot 6; the target is the private String-pair body.
     */
    public static boolean isFallbackOf(String parent, String child) {
        return invokeIsFallbackOfStrings(parent, child);
    }

    /**
     * Routed through slot 8; the target is the private Locale-pair body.
     */
    public static boolean isFallbackOf(Locale parent, Locale child) {
        return invokeIsFallbackOfLocales(parent, child);
    }

    /**
     * Routed through slot 10; a null result means the locale had no non-empty part left.
     */
    public static Locale fallback(Locale loc) {
        return invokeFallback(loc);
    }

    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInit(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void invokeConstructor(LocaleUtility receiver) {
        // Slot 0 caches the constructor site with expected type (LocaleUtility)void. Racing
        // threads end up sharing the first stored entry.
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                cached = Linkage.keep(0, Linkage.site(LocaleUtility.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), LocaleUtility.constructorHandle(), 0), null);
            } catch (LinkageError previous) {
                cached = Linkage.keep(0, null, previous);
            }
        }
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(receiver);
        } catch (Throwable mapped) {
            throw Linkage.pass(mapped);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1: handle to InvokeDynamicSupport.bootstrap, used only by the constructor site.
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                cached = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", LocaleUtility.bootstrapType()), null);
            } catch (ReflectiveOperationException reason) {
                cached = Linkage.keep(1, null, Linkage.failure(reason));
            } catch (LinkageError previous) {
                cached = Linkage.keep(1, null, previous);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {LocaleUtility.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                // findSpecial prepends the receiver to ()void, so the handle type is
                // (LocaleUtility)void, matching constructorType.
                cached = Linkage.keep(2, MethodHandles.lookup().findSpecial(LocaleUtility.class, "$$robo$$android_icu_impl_LocaleUtility$__constructor__", LocaleUtility.noArgType(), LocaleUtility.class), null);
            } catch (ReflectiveOperationException reason) {
                cached = Linkage.keep(2, null, Linkage.failure(reason));
            } catch (LinkageError previous) {
                cached = Linkage.keep(2, null, previous);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType noArgType() {
        Class<?>[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static Locale invokeGetLocaleFromName(String localeName) {
        // Slot 3 caches the getLocaleFromName site and stores its LinkageError if linking fails.
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                // Static sites use bootstrapStatic with the same five-parameter bootstrap type as
                // the constructor site; no receiver appears in the expected type.
                cached = Linkage.keep(3, Linkage.site(LocaleUtility.staticBootstrapHandle(), MethodHandles.lookup(), "getLocaleFromName", LocaleUtility.stringToLocaleType(), LocaleUtility.getLocaleFromNameHandle(), 0), null);
            } catch (LinkageError previous) {
                cached = Linkage.keep(3, null, previous);
            }
        }
        try {
            return (Locale) ((CallSite) cached.get()).getTarget().invokeExact(localeName);
        } catch (Throwable mapped) {
            throw Linkage.pass(mapped);
        }
    }

    private static MethodHandle staticBootstrapHandle() {
        // Slot 4: the bootstrapStatic handle, shared by the four static sites in slots 3, 6, 8 and
        // 10.
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                cached = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", LocaleUtility.bootstrapType()), null);
            } catch (ReflectiveOperationException reason) {
                cached = Linkage.keep(4, null, Linkage.failure(reason));
            } catch (LinkageError previous) {
                cached = Linkage.keep(4, null, previous);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType stringToLocaleType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(Locale.class, parameters);
    }

    private static MethodHandle getLocaleFromNameHandle() {
        Linkage cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                // findStatic gives (String)Locale with no receiver, which is the exact type site()
                // demands of the call site's target.
                cached = Linkage.keep(5, MethodHandles.lookup().findStatic(LocaleUtility.class, "$$robo$$android_icu_impl_LocaleUtility$getLocaleFromName", LocaleUtility.stringToLocaleType()), null);
            } catch (ReflectiveOperationException reason) {
                cached = Linkage.keep(5, null, Linkage.failure(reason));
            } catch (LinkageError previous) {
                cached = Linkage.keep(5, null, previous);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static boolean invokeIsFallbackOfStrings(String parent, String child) {
        // Slot 6 caches the String-pair isFallbackOf site.
        Linkage cached = Linkage.cells.get(6);
        if (cached == null) {
            try {
                cached = Linkage.keep(6, Linkage.site(LocaleUtility.staticBootstrapHandle(), MethodHandles.lookup(), "isFallbackOf", LocaleUtility.stringPairType(), LocaleUtility.isFallbackOfStringsHandle(), 0), null);
            } catch (LinkageError previous) {
                cached = Linkage.keep(6, null, previous);
            }
        }
        try {
            return (boolean) ((CallSite) cached.get()).getTarget().invokeExact(parent, child);
        } catch (Throwable mapped) {
            throw Linkage.pass(mapped);
        }
    }

    private static MethodType stringPairType() {
        Class<?>[] parameters = {String.class, String.class};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    private static MethodHandle isFallbackOfStringsHandle() {
        Linkage cached = Linkage.cells.get(7);
        if (cached == null) {
            try {
                // Two private bodies share this name; stringPairType selects the String overload.
                cached = Linkage.keep(7, MethodHandles.lookup().findStatic(LocaleUtility.class, "$$robo$$android_icu_impl_LocaleUtility$isFallbackOf", LocaleUtility.stringPairType()), null);
            } catch (ReflectiveOperationException reason) {
                cached = Linkage.keep(7, null, Linkage.failure(reason));
            } catch (LinkageError previous) {
                cached = Linkage.keep(7, null, previous);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static boolean invokeIsFallbackOfLocales(Locale parent, Locale child) {
        // Slot 8 caches the Locale-pair isFallbackOf site.
        Linkage cached = Linkage.cells.get(8);
        if (cached == null) {
            try {
                cached = Linkage.keep(8, Linkage.site(LocaleUtility.staticBootstrapHandle(), MethodHandles.lookup(), "isFallbackOf", LocaleUtility.localePairType(), LocaleUtility.isFallbackOfLocalesHandle(), 0), null);
            } catch (LinkageError previous) {
                cached = Linkage.keep(8, null, previous);
            }
        }
        try {
            return (boolean) ((CallSite) cached.get()).getTarget().invokeExact(parent, child);
        } catch (Throwable mapped) {
            throw Linkage.pass(mapped);
        }
    }

    private static MethodType localePairType() {
        Class<?>[] parameters = {Locale.class, Locale.class};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    private static MethodHandle isFallbackOfLocalesHandle() {
        Linkage cached = Linkage.cells.get(9);
        if (cached == null) {
            try {
                // localePairType selects the Locale overload of the private body.
                cached = Linkage.keep(9, MethodHandles.lookup().findStatic(LocaleUtility.class, "$$robo$$android_icu_impl_LocaleUtility$isFallbackOf", LocaleUtility.localePairType()), null);
            } catch (ReflectiveOperationException reason) {
                cached = Linkage.keep(9, null, Linkage.failure(reason));
            } catch (LinkageError previous) {
                cached = Linkage.keep(9, null, previous);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static Locale invokeFallback(Locale loc) {
        // Slot 10 caches the fallback site, typed (Locale)Locale.
        Linkage cached = Linkage.cells.get(10);
        if (cached == null) {
            try {
                cached = Linkage.keep(10, Linkage.site(LocaleUtility.staticBootstrapHandle(), MethodHandles.lookup(), "fallback", LocaleUtility.localeToLocaleType(), LocaleUtility.fallbackHandle(), 0), null);
            } catch (LinkageError previous) {
                cached = Linkage.keep(10, null, previous);
            }
        }
        try {
            return (Locale) ((CallSite) cached.get()).getTarget().invokeExact(loc);
        } catch (Throwable mapped) {
            throw Linkage.pass(mapped);
        }
    }

    private static MethodType localeToLocaleType() {
        Class<?>[] parameters = {Locale.class};
        return MethodType.methodType(Locale.class, parameters);
    }

    private static MethodHandle fallbackHandle() {
        Linkage cached = Linkage.cells.get(11);
        if (cached == null) {
            try {
                // The handle type equals localeToLocaleType, the type site() checks the target
                // against.
                cached = Linkage.keep(11, MethodHandles.lookup().findStatic(LocaleUtility.class, "$$robo$$android_icu_impl_LocaleUtility$fallback", LocaleUtility.localeToLocaleType()), null);
            } catch (ReflectiveOperationException reason) {
                cached = Linkage.keep(11, null, Linkage.failure(reason));
            } catch (LinkageError previous) {
                cached = Linkage.keep(11, null, previous);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static Object invokeInit(LocaleUtility receiver) {
        // Slot 12: the init site, linked through bootstrapInit with only lookup, name and type.
        Linkage cached = Linkage.cells.get(12);
        if (cached == null) {
            try {
                cached = Linkage.keep(12, Linkage.site(LocaleUtility.initBootstrapHandle(), MethodHandles.lookup(), "initializing", LocaleUtility.initType()), null);
            } catch (LinkageError previous) {
                cached = Linkage.keep(12, null, previous);
            }
        }
        try {
            return (Object) ((CallSite) cached.get()).getTarget().invokeExact(receiver);
        } catch (Throwable mapped) {
            throw Linkage.pass(mapped);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Slot 13: handle to InvokeDynamicSupport.bootstrapInit, typed (Lookup, String,
        // MethodType)CallSite.
        Linkage cached = Linkage.cells.get(13);
        if (cached == null) {
            try {
                cached = Linkage.keep(13, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", LocaleUtility.initBootstrapType()), null);
            } catch (ReflectiveOperationException reason) {
                cached = Linkage.keep(13, null, Linkage.failure(reason));
            } catch (LinkageError previous) {
                cached = Linkage.keep(13, null, previous);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {LocaleUtility.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Per-class cache of linkage results; each slot holds either a value or the LinkageError met
     * while producing it.
     */
    private static final class Linkage {
        /**
         * Fourteen slots: constructor site and handles 0 to 2, the four static sites with their
         * handles 3 to 11, and init 12 to 13.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only an empty slot is written, and the slot is read back, so every caller sees the first
         * value or error stored there.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again each time, so a slot that failed to link stays failed.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        /**
         * Errors from the bootstrap escape unchanged. Other throwables, including the
         * ClassCastException for a non-CallSite result and the WrongMethodTypeException for a
         * target type that differs from arguments[2], become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) result).getTarget().type().equals(arguments[2])) {
                    return result;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle filter = MethodHandles.identity((Class<?>) arguments[2]);
                Object result = bootstrap.invokeWithArguments(arguments);
                return filter.invoke(result);
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Reuses a LinkageError cause as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reason) {
            if (reason.getCause() instanceof LinkageError) {
                return (LinkageError) reason.getCause();
            }
            LinkageError translated = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) {
                translated = new IllegalAccessError(reason.getMessage());
            }
            if (reason instanceof NoSuchMethodException) {
                translated = new NoSuchMethodError(reason.getMessage());
            }
            if (reason instanceof NoSuchFieldException) {
                translated = new NoSuchFieldError(reason.getMessage());
            }
            // The cause is the exception's own cause when present, otherwise the exception itself.
            translated.initCause(reason.getCause() == null ? reason : reason.getCause());
            return translated;
        }

        /**
         * Unchecked cast of the generic parameter lets any Throwable escape without a throws
         * clause; callers write throw pass(...) only to satisfy flow analysis.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
