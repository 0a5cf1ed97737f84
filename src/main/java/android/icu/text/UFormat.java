/*
 * Stores a format's valid and actual locales, and routes construction, getLocale and setLocale
 * through method-handle call sites instead of direct calls. Each public entry calls a static
 * invoke helper. On first use the helper builds a CallSite with Robolectric's InvokeDynamicSupport
 * bootstrap, passing the private $$robo$$ method as the implementation handle, and caches it in a
 * shared slot array. It then invokes the site's current target. Construction runs $$robo$init
 * first, so __robo_data__ is filled through the initializing site before the constructor site
 * runs. Link failures are cached and rethrown on every later call.
 */
package android.icu.text;

import android.icu.util.ULocale;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.text.Format;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * $$robo$getData returns the per-instance data that $$robo$init stores in __robo_data__.
 */
public abstract class UFormat extends Format implements ShadowedObject {

    /**
     * Constructor.
     */
    public UFormat() {
        // Must come before invokeConstructor so __robo_data__ is set before the constructor site's
        // target runs; it does nothing if data is already present.
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Both locale fields stay null until setLocale, which keeps them both null or both non-null.
     */
    private ULocale validLocale;
    private ULocale actualLocale;

    private static long serialVersionUID = -4964390515840164416L;
    private void $$robo$$android_icu_text_UFormat$__constructor__() {
    }
    private final ULocale $$robo$$android_icu_text_UFormat$getLocale(ULocale.Type type) {
        // The type is compared by reference, so any other value, including null, yields
        // validLocale.
        return (type == ULocale.ACTUAL_LOCALE) ?
            actualLocale : validLocale;
    }
    private final void $$robo$$android_icu_text_UFormat$setLocale(ULocale valid, ULocale actual) {
        // Both locales must be given, or neither
        if ((valid == null) != (actual == null)) {
            throw new IllegalArgumentException();
        }

        validLocale = valid;
        actualLocale = actual;
    }

    private void __constructor__() {
        $$robo$$android_icu_text_UFormat$__constructor__();
    }

    /**
     * Return a ULocale object for this format. If the formatted is constructed
     * with a locale A and the data actually used by this formatter is from locale B,
     * we say A is the requested locale and B is the valid locale.
     *
     * @param type type of the locale we're looking for (valid or actual)
     * @return the locale
     */
    public ULocale getLocale(ULocale.Type type) {
        // Goes through call site cell 3, so the result is whatever that site's target returns; at
        // first that is the private getLocale body.
        return invokeGetLocale(this, type);
    }

    void setLocale(ULocale valid, ULocale actual) {
        // Package-private entry that uses call site cell 5.
        invokeSetLocale(this, valid, actual);
    }

    /**
     * Transient, so Java serialization does not write it; a deserialized instance holds null here
     * until $$robo$init runs.
     */
    public transient Object __robo_data__;
    protected void $$robo$init() {
        // The null check makes repeated calls cheap; if invokeInitializing returns null, the next
        // call will try again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(UFormat.this);
        }
    }
    public Object $$robo$getData() { return __robo_data__; }
    private static void invokeConstructor(UFormat instance) {
        // Each invoke helper follows the same pattern: read the cached cell, bootstrap once if it
        // is empty, store the result with keep, then call the site's target.
        int cellIndex = 0; Linkage linkage = Linkage.cells.get(cellIndex); CallSite site;
        if (linkage == null) try {
            // The varargs are lookup, name, site type, implementation handle and 0; Linkage.site
            // checks args[2], the site type, against the target's type.
            site = (CallSite)Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                    constructorSiteType(), constructorHandle(), 0);
            linkage = Linkage.keep(cellIndex, site, null);
        } catch (LinkageError err) { linkage = Linkage.keep(cellIndex, null, err); }
        site = (CallSite)linkage.get();
        try {
            MethodHandle target = site.getTarget();
            // invokeExact requires the exact type (UFormat)void, which is why Linkage.site checks
            // the target type when the site is built.
            target.invokeExact(instance);
        }
        catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by the constructor, getLocale and setLocale
        // sites.
        int cellIndex = 1; Linkage linkage = Linkage.cells.get(cellIndex);
        MethodHandle handle = null;
        if (linkage == null) try {
            handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
            linkage = Linkage.keep(cellIndex, handle, null);
        } catch (ReflectiveOperationException roe) { linkage = Linkage.keep(cellIndex, null, Linkage.failure(roe)); }
        catch (LinkageError err) { linkage = Linkage.keep(cellIndex, null, err); }
        handle = (MethodHandle)linkage.get();
        return handle;
    }

    private static MethodType bootstrapType() {
        // These five parameters match the five arguments that the invoke helpers pass through
        // Linkage.site.
        Class<?> bootstrapMethodClasses[] = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, bootstrapMethodClasses);
    }

    private static MethodType constructorSiteType() {
        Class<?> siteTypeClasses[] = { UFormat.class };
        return MethodType.methodType(void.class, siteTypeClasses);
    }

    private static MethodHandle constructorHandle() {
        int cellIndex = 2; Linkage linkage = Linkage.cells.get(cellIndex);
        MethodHandle handle = null;
        if (linkage == null) try {
            // findSpecial with UFormat as the special caller binds a non-virtual call to the
            // private method and prepends the receiver, giving type (UFormat)void.
            handle = MethodHandles.lookup().findSpecial(UFormat.class, "$$robo$$android_icu_text_UFormat$__constructor__", constructorHandleType(), UFormat.class);
            linkage = Linkage.keep(cellIndex, handle, null);
        } catch (ReflectiveOperationException roe) { linkage = Linkage.keep(cellIndex, null, Linkage.failure(roe)); }
        catch (LinkageError err) { linkage = Linkage.keep(cellIndex, null, err); }
        handle = (MethodHandle)linkage.get();
        return handle;
    }

    private static MethodType constructorHandleType() {
        // Empty because findSpecial adds the receiver parameter itself.
        Class<?> handleTypeClasses[] = { };
        return MethodType.methodType(void.class, handleTypeClasses);
    }

    private static ULocale invokeGetLocale(UFormat instance, ULocale.Type type) {
        // Uses cell 3 for the site, plus cell 1 for the bootstrap and cell 4 for the
        // implementation handle.
        int cellIndex = 3; Linkage linkage = Linkage.cells.get(cellIndex); CallSite site;
        if (linkage == null) try {
            site = (CallSite)Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getLocale",
                    getLocaleSiteType(), getLocaleHandle(), 0);
            linkage = Linkage.keep(cellIndex, site, null);
        } catch (LinkageError err) { linkage = Linkage.keep(cellIndex, null, err); }
        site = (CallSite)linkage.get();
        try {
            MethodHandle target = site.getTarget();
            // The cast is required: invokeExact's symbolic return type must be ULocale to match
            // the site type.
            return (ULocale)target.invokeExact(instance, type);
        }
        catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodType getLocaleSiteType() {
        Class<?> siteTypeClasses[] = { UFormat.class, ULocale.Type.class };
        return MethodType.methodType(ULocale.class, siteTypeClasses);
    }

    private static MethodHandle getLocaleHandle() {
        int cellIndex = 4; Linkage linkage = Linkage.cells.get(cellIndex);
        MethodHandle handle = null;
        if (linkage == null) try {
            handle = MethodHandles.lookup().findSpecial(UFormat.class, "$$robo$$android_icu_text_UFormat$getLocale", getLocaleHandleType(), UFormat.class);
            linkage = Linkage.keep(cellIndex, handle, null);
        } catch (ReflectiveOperationException roe) { linkage = Linkage.keep(cellIndex, null, Linkage.failure(roe)); }
        catch (LinkageError err) { linkage = Linkage.keep(cellIndex, null, err); }
        handle = (MethodHandle)linkage.get();
        return handle;
    }

    private static MethodType getLocaleHandleType() {
        Class<?> handleTypeClasses[] = { ULocale.Type.class };
        return MethodType.methodType(ULocale.class, handleTypeClasses);
    }

    private static void invokeSetLocale(UFormat instance, ULocale valid, ULocale actual) {
        // Uses cell 5 for the site, with cells 1 and 6 for its bootstrap and implementation
        // handle.
        int cellIndex = 5; Linkage linkage = Linkage.cells.get(cellIndex); CallSite site;
        if (linkage == null) try {
            site = (CallSite)Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setLocale",
                    setLocaleSiteType(), setLocaleHandle(), 0);
            linkage = Linkage.keep(cellIndex, site, null);
        } catch (LinkageError err) { linkage = Linkage.keep(cellIndex, null, err); }
        site = (CallSite)linkage.get();
        try {
            MethodHandle target = site.getTarget();
            target.invokeExact(instance, valid, actual);
        }
        catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodType setLocaleSiteType() {
        Class<?> siteTypeClasses[] = { UFormat.class, ULocale.class, ULocale.class };
        return MethodType.methodType(void.class, siteTypeClasses);
    }

    private static MethodHandle setLocaleHandle() {
        int cellIndex = 6; Linkage linkage = Linkage.cells.get(cellIndex);
        MethodHandle handle = null;
        if (linkage == null) try {
            handle = MethodHandles.lookup().findSpecial(UFormat.class, "$$robo$$android_icu_text_UFormat$setLocale", setLocaleHandleType(), UFormat.class);
            linkage = Linkage.keep(cellIndex, handle, null);
        } catch (ReflectiveOperationException roe) { linkage = Linkage.keep(cellIndex, null, Linkage.failure(roe)); }
        catch (LinkageError err) { linkage = Linkage.keep(cellIndex, null, err); }
        handle = (MethodHandle)linkage.get();
        return handle;
    }

    private static MethodType setLocaleHandleType() {
        Class<?> handleTypeClasses[] = { ULocale.class, ULocale.class };
        return MethodType.methodType(void.class, handleTypeClasses);
    }

    private static Object invokeInitializing(UFormat instance) {
        // Unlike the other sites, this one takes no implementation handle; it uses a separate
        // three-argument bootstrap cached in cell 8.
        int cellIndex = 7; Linkage linkage = Linkage.cells.get(cellIndex); CallSite site;
        if (linkage == null) try {
            site = (CallSite)Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                    initializingSiteType());
            linkage = Linkage.keep(cellIndex, site, null);
        } catch (LinkageError err) { linkage = Linkage.keep(cellIndex, null, err); }
        site = (CallSite)linkage.get();
        try {
            MethodHandle target = site.getTarget();
            // The (Object) cast keeps the symbolic return type equal to the site type
            // (UFormat)Object, as invokeExact demands.
            return (Object)target.invokeExact(instance);
        }
        catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle bootstrapInitHandle() {
        int cellIndex = 8; Linkage linkage = Linkage.cells.get(cellIndex);
        MethodHandle handle = null;
        if (linkage == null) try {
            handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
            linkage = Linkage.keep(cellIndex, handle, null);
        } catch (ReflectiveOperationException roe) { linkage = Linkage.keep(cellIndex, null, Linkage.failure(roe)); }
        catch (LinkageError err) { linkage = Linkage.keep(cellIndex, null, err); }
        handle = (MethodHandle)linkage.get();
        return handle;
    }

    private static MethodType bootstrapInitType() {
        // Matches the three arguments that invokeInitializing passes: lookup, name and site type.
        Class<?> bootstrapInitMethodClasses[] = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, bootstrapInitMethodClasses);
    }

    private static MethodType initializingSiteType() {
        Class<?> siteTypeClasses[] = { UFormat.class };
        return MethodType.methodType(Object.class, siteTypeClasses);
    }

    /**
     * There are nine cells, indexed 0 to 8, one per cached handle or site; each Linkage holds
     * either a value or an error.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(9);
        final Object value; final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static Linkage keep(int cellIndex, Object value, LinkageError error) {
            // compareAndSet from null means the first Linkage stored in a cell is permanent. When
            // threads race, the loser's result is dropped and keep returns the winner's, so every
            // caller uses the same site.
            cells.compareAndSet(cellIndex, null, new Linkage(value, error));
            return cells.get(cellIndex);
        }
        Object get() {
            // The error wins over the value, so a failed cell always throws.
            if (error != null) throw error; return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // invokeWithArguments spreads the varargs array, so args[0] is the Lookup passed
                // to the bootstrap.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                // Compares the target's type with args[2], the requested site type; a mismatch
                // would otherwise surface later as a failure in invokeExact.
                if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least a Lookup and one more parameter, with Lookup
                // first.
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // The identity handle for type args[2] converts the bootstrap result to that type,
                // or throws if it cannot.
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static LinkageError failure(ReflectiveOperationException cause) {
            // Example: an IllegalAccessException with no cause becomes an IllegalAccessError whose
            // cause is the exception itself; a cause that is already a LinkageError is returned
            // directly.
            if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }
        /**
         * At call sites T is inferred as RuntimeException, so callers can write throw
         * Linkage.pass(t) without declaring checked exceptions; the method always throws and never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }

}
