/*
 * MeasureUnit$2 is a MeasureUnit.Factory whose create call yields a Currency built from the second
 * argument alone; the first argument is never read. Its constructor and create both run through
 * CallSites returned by InvokeDynamicSupport.bootstrap, which is handed a handle to the private
 * body; the site's target is what executes. Before the constructor site, $$robo$init stores the
 * result of a bootstrapInit site in __robo_data__. Bootstraps, handles and sites are resolved
 * lazily and cached, together with any LinkageError, in the seven-slot Linkage.cells array shared
 * by every instance.
 */
package android.icu.util;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone reports any attempt to mock this type, showing the listed alternatives.
 */
@DoNotMock(value = "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MeasureUnit$2 implements MeasureUnit.Factory, ShadowedObject {
    /**
     * Per-instance value from the initializing call site; transient, so serialization skips it,
     * and set only while null.
     */
    public transient Object __robo_data__;

    /**
     * Empty constructor body that the constructor call site's bootstrap receives as a handle.
     */
    private void $$robo$$android_icu_util_MeasureUnit_2$__constructor__() {}

    /**
     * Create body: for example, a type of "currency" with subType "USD" yields new
     * Currency("USD"), with the type argument dropped.
     */
    private final MeasureUnit $$robo$$android_icu_util_MeasureUnit_2$create(String unusedType, String subType) {
        return new Currency(subType);
    }

    /**
     * Delegates to the prefixed body; none of the shown methods call it.
     */
    private void __constructor__() {
        $$robo$$android_icu_util_MeasureUnit_2$__constructor__();
    }

    /**
     * The data field is filled before the constructor site runs, so it is already set when that
     * target executes.
     */
    MeasureUnit$2() {
        $$robo$init();
        constructorSite(this);
    }

    @Override
    public MeasureUnit create(String type, String isoCode) {
        // The isoCode argument is forwarded as the second String, which the body passes to
        // Currency.
        return createSite(this, type, isoCode);
    }

    protected void $$robo$init() {
        // Assigns only when empty, so a value already present is kept.
        if (__robo_data__ == null) {
            __robo_data__ = initializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        // Returns the field as stored, or null if the initializing target returned null.
        return __robo_data__;
    }

    private static void constructorSite(final MeasureUnit$2 self) {
        // Cell 0 holds the constructor site; it is built once, and any LinkageError from building
        // it is cached so every later construction throws that same error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap gets lookup, name, site type (MeasureUnit$2)void, the body handle
                // and 0; compareAndSet in keep makes racing threads share the first stored result.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the shared bootstrap handle; reflective failures become cached
        // LinkageErrors through failure.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The parameter list must match what Linkage.site supplies: lookup, name, site MethodType,
        // implementation handle and an int.
        final Class<?>[] types = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class,
                MethodHandle.class, int.class};

        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType constructorSiteType() {
        final Class<?>[] types = new Class<?>[] {MeasureUnit$2.class};

        return MethodType.methodType(void.class, types);
    }

    private static MethodHandle constructorHandle() {
        // Cell 2: findSpecial with MeasureUnit$2 as caller binds the private body directly, and
        // prepending the receiver to noArgsType gives (MeasureUnit$2)void.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(MeasureUnit$2.class,
                                "$$robo$$android_icu_util_MeasureUnit_2$__constructor__", noArgsType(),
                                MeasureUnit$2.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgsType() {
        final Class<?>[] types = new Class<?>[] {};

        return MethodType.methodType(void.class, types);
    }

    private static MeasureUnit createSite(final MeasureUnit$2 self, final String type, final String isoCode) {
        // Cell 3 holds the create site, typed (MeasureUnit$2,String,String)MeasureUnit and linked
        // with the body handle from cell 4.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "create", createSiteType(),
                                createHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The cast fixes invokeExact's return type at MeasureUnit, matching createSiteType;
            // without it the call would expect Object and the types would not match.
            return (MeasureUnit) ((CallSite) linked.get()).getTarget().invokeExact(self, type, isoCode);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createSiteType() {
        final Class<?>[] types = new Class<?>[] {MeasureUnit$2.class, String.class, String.class};

        return MethodType.methodType(MeasureUnit.class, types);
    }

    private static MethodHandle createHandle() {
        // Cell 4: handle to the private create body, typed
        // (MeasureUnit$2,String,String)MeasureUnit once the receiver is prepended.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(MeasureUnit$2.class,
                                "$$robo$$android_icu_util_MeasureUnit_2$create", createType(), MeasureUnit$2.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createType() {
        final Class<?>[] types = new Class<?>[] {String.class, String.class};

        return MethodType.methodType(MeasureUnit.class, types);
    }

    private static Object initializing(final MeasureUnit$2 self) {
        // Cell 5 holds the initializing site, whose bootstrapInit call gets no implementation
        // handle, only lookup, name and type.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Cell 6 holds the bootstrapInit handle, with the same error caching as cell 1.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                initBootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        final Class<?>[] types = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType initSiteType() {
        // The initializing target takes the instance and returns the value kept in __robo_data__.
        final Class<?>[] types = new Class<?>[] {MeasureUnit$2.class};

        return MethodType.methodType(Object.class, types);
    }

    /**
     * Immutable per-cell record holding either a resolved object or its LinkageError; cells 0 to 6
     * are constructor site, bootstrap, constructor body, create site, create body, initializing
     * site and init bootstrap.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first Linkage stored in a cell stays there; the caller gets whatever the cell holds
         * afterwards, which may be another thread's result.
         */
        static Linkage keep(final int id, final Object value, final LinkageError error) {
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        Object get() {
            // A cached error is rethrown on every call instead of linking again.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            // Callers always put the expected site type at args[2], for example createSiteType()
            // for the create site.
            try {
                Object found = handle.invokeWithArguments(args);
                if (!(found instanceof CallSite)) {
                    // Both checks throw non-Error exceptions, which the Throwable catch wraps in
                    // BootstrapMethodError so callers can cache it as a LinkageError.
                    throw new ClassCastException();
                }
                if (!((CallSite) found).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return found;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned directly; otherwise the exception
            // maps by kind to IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling
            // back to IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause, or the reflective exception itself when
            // it has none.
            le.initCause(e.getCause() != null ? e.getCause() : e);
            return le;
        }

        // Rethrows any throwable unchanged, bypassing checked-exception rules.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
