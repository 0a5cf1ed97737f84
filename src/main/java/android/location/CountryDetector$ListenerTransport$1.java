/*
 * Delivers one detected Country to the listener held by a CountryDetector.ListenerTransport,
 * packaged as a Runnable. The constructor body and run() are not called directly: each goes
 * through a static invoke helper. On first use that helper asks InvokeDynamicSupport.bootstrap for
 * a CallSite, passing it a findSpecial handle to the matching private $$robo$$ body. It then calls
 * whatever target the site holds, with the same arguments. The nested Linkage class caches each
 * resolved handle, site or linkage failure in a seven-slot array shared by all instances, and
 * keeps only the first result stored in each slot.
 */
package android.location;

import org.robolectric.internal.bytecode.ShadowedObject;

public class CountryDetector$ListenerTransport$1 implements Runnable, ShadowedObject {
    /**
     * Per-instance value returned by InvokeDynamicSupport.bootstrapInit through initializing(). It
     * is filled at most once by $$robo$init and exposed unchanged by $$robo$getData. Being
     * transient, it is skipped by Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Captured by the two-argument constructor. The run body reads transport.mListener and country
     * when the call site's target reaches it.
     */
    CountryDetector.ListenerTransport transport;
    Country country;

    /**
     * Does nothing, because the visible constructor has already assigned transport and country
     * before the call site is entered.
     */
    private void $$robo$$android_location_CountryDetector_ListenerTransport_1$__constructor__(CountryDetector.ListenerTransport transport, Country country) {
        // don't do anything
    }

    /**
     * Forwards the captured country to the transport's listener. If mListener or transport is
     * null, this throws NullPointerException.
     */
    private final void $$robo$$android_location_CountryDetector_ListenerTransport_1$run() {
                transport.mListener.onCountryDetected(country);

    }
    private void __constructor__(CountryDetector.ListenerTransport transport, Country country) { $$robo$$android_location_CountryDetector_ListenerTransport_1$__constructor__(transport, country); }
    /**
     * Assigns the fields first, then fills __robo_data__, then enters the constructor call site.
     * Any target the site runs therefore sees both fields and the instance data already set.
     */
    CountryDetector$ListenerTransport$1(CountryDetector.ListenerTransport transport, Country country) { super(); this.transport = transport;this.country = country;$$robo$init();invokeConstructor(CountryDetector$ListenerTransport$1.this, transport, country);}
    @Override
    public void run() { invokeRun(CountryDetector$ListenerTransport$1.this); }
    /**
     * Only fills __robo_data__. transport and country stay null, so reaching the run body on such
     * an instance throws NullPointerException.
     */
    public CountryDetector$ListenerTransport$1() { $$robo$init(); }

/**
 * The null check makes repeated calls harmless: only the first call on an instance asks
 * bootstrapInit for data.
 */
protected void $$robo$init() {
    if (__robo_data__ == null) {
        __robo_data__ = initializing(CountryDetector$ListenerTransport$1.this);
    }
}

public java.lang.Object $$robo$getData() {
    return __robo_data__;
}

    /**
     * Uses cell 0. A failed bootstrap is cached as a LinkageError, so every later construction
     * throws that same error again instead of retrying.
     */
    private static void invokeConstructor(CountryDetector$ListenerTransport$1 receiver, CountryDetector.ListenerTransport transport, Country country) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments become the bootstrap call: the lookup, the name "__constructor__",
                // the site type, the body handle and the trailing int 0. Linkage.site checks the
                // returned site against the third of these, the site type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the call's static types (receiver, ListenerTransport, Country,
        // returning void) to match the site type exactly, or it throws WrongMethodTypeException.
        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(receiver, transport, country);
        } catch (java.lang.Throwable t) {
            // Linkage.pass rethrows t unchanged, checked exceptions included, so callers see the
            // target's own exception. The throw keyword only satisfies the compiler.
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolved once into cell 1 and shared by both the constructor site and the run site.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Matches the five arguments each site passes to the bootstrap: Lookup, name, MethodType,
        // the body's MethodHandle and an int, and expects a CallSite back.
        Class<?>[] parameters = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType constructorSiteType() {
        Class<?>[] parameters = new Class<?>[]{CountryDetector$ListenerTransport$1.class, CountryDetector.ListenerTransport.class, Country.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial on a private method with this class as special caller adds the
                // receiver as the first parameter. For example, (ListenerTransport, Country)void
                // becomes (CountryDetector$ListenerTransport$1, ListenerTransport, Country)void,
                // which equals constructorSiteType.
                linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(CountryDetector$ListenerTransport$1.class, "$$robo$$android_location_CountryDetector_ListenerTransport_1$__constructor__", constructorHandleType(), CountryDetector$ListenerTransport$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType constructorHandleType() {
        Class<?>[] parameters = new Class<?>[]{CountryDetector.ListenerTransport.class, Country.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern as invokeConstructor, using cell 3 for the site and cell 4 for the body handle,
     * with the receiver as the only argument.
     */
    private static void invokeRun(CountryDetector$ListenerTransport$1 receiver) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType runSiteType() {
        Class<?>[] parameters = new Class<?>[]{CountryDetector$ListenerTransport$1.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static java.lang.invoke.MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(CountryDetector$ListenerTransport$1.class, "$$robo$$android_location_CountryDetector_ListenerTransport_1$run", runHandleType(), CountryDetector$ListenerTransport$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType runHandleType() {
        Class<?>[] parameters = new Class<?>[]{};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 5 holds a site from bootstrapInit, which gets only lookup, name and type, with no body
     * handle. The (Object) cast keeps invokeExact's return type equal to initSiteType's Object.
     */
    private static Object initializing(CountryDetector$ListenerTransport$1 receiver) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (java.lang.Object)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType initSiteType() {
        Class<?>[] parameters = new Class<?>[]{CountryDetector$ListenerTransport$1.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    private static final class Linkage {
        /**
         * Seven slots, one per lazily resolved value: 0 constructor site, 1 bootstrap handle, 2
         * constructor body, 3 run site, 4 run body, 5 init site, 6 bootstrapInit handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);
        final Object value;
        final java.lang.LinkageError error;

        Linkage(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores into an empty slot. When threads race, every caller gets back
         * whichever Linkage was stored first, never its own losing copy.
         */
        static Linkage keep(int index, Object value, java.lang.LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Returns the cached value, or throws the cached LinkageError on every call, so a failure
         * stays permanent for that slot.
         */
        Object get() {
            if (error != null) {
              throw error;
            }
            return value;
        }

        /**
         * Errors from the bootstrap pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError. The result must be a CallSite whose target type equals args[2],
         * the site type given as the third argument.
         */
        static Object site(java.lang.invoke.MethodHandle handle, java.lang.Object... args) {
            try {
                final Object value = handle.invokeWithArguments(args);
                if (!(value instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite)value).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return value;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is Lookup, else throws
         * BootstrapMethodError. The bootstrap result is passed through an identity handle typed by
         * args[2], so a result of the wrong type surfaces as a ClassCastException wrapped in
         * BootstrapMethodError.
         */
        static Object constant(java.lang.invoke.MethodHandle handle, java.lang.Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * NoSuchMethodException gives NoSuchMethodError, IllegalAccessException gives
         * IllegalAccessError, NoSuchFieldException gives NoSuchFieldError, and any other gives
         * IncompatibleClassChangeError. The cause is e's own cause, or e when it has none.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError)e.getCause();
            java.lang.LinkageError le = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) le = new java.lang.IllegalAccessError(e.getMessage());
            if (e instanceof java.lang.NoSuchMethodException) le = new java.lang.NoSuchMethodError(e.getMessage());
            if (e instanceof java.lang.NoSuchFieldException) le = new java.lang.NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * The unchecked cast to T is erased, so the original throwable is thrown as is without
         * being declared. The RuntimeException return type lets call sites write throw pass(t).
         */
        static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T { throw (T)throwable; }
    }

}
