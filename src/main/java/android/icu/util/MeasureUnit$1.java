/*
 * MeasureUnit$1 is a MeasureUnit.Factory whose create call yields a MeasureUnit built from the
 * given type and subtype, but neither the constructor nor create runs its body directly. Each goes
 * through a CallSite returned by a bootstrap method in Robolectric's InvokeDynamicSupport, which
 * is handed a MethodHandle to the matching private body method; the site's target is what actually
 * runs. Before the constructor site runs, $$robo$init fills __robo_data__ from a third site built
 * by bootstrapInit. Each bootstrap, handle and site is resolved on first use and cached, along
 * with any LinkageError, in the seven-slot Linkage.cells array shared by all instances.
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
public class MeasureUnit$1 implements MeasureUnit.Factory, ShadowedObject {
    /**
     * Per-instance value returned by the initializing call site; transient, so Java serialization
     * skips it, and $$robo$init assigns it only while it is still null.
     */
    public transient Object __robo_data__;

    /**
     * Empty constructor body, reached only through constructorHandle and the constructor call
     * site, whose bootstrap receives a handle to it.
     */
    private void $$robo$$android_icu_util_MeasureUnit_1$__constructor__() {}

    /**
     * Create body: passes type and subType unchanged to the MeasureUnit constructor; reached only
     * through createHandle and the create call site.
     */
    private final MeasureUnit $$robo$$android_icu_util_MeasureUnit_1$create(String type, String subType) {
        return new MeasureUnit(type, subType);
    }

    /**
     * Delegates to the prefixed body; none of the shown methods call it.
     */
    private void __constructor__() {
        $$robo$$android_icu_util_MeasureUnit_1$__constructor__();
    }

    /**
     * $$robo$init runs first, so __robo_data__ is already set by the time the constructor call
     * site executes.
     */
    MeasureUnit$1() {
        $$robo$init();
        constructorSite(this);
    }

    @Override
    public MeasureUnit create(String type, String subType) {
        // For example, create("length", "meter") becomes createSite(this, "length", "meter"), and
        // the result is whatever the linked site's target returns.
        return createSite(this, type, subType);
    }

    protected void $$robo$init() {
        // The null guard keeps an already assigned value; initializing runs only while the field
        // is empty.
        if (__robo_data__ == null) {
            __robo_data__ = initializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        // Returns the field as stored, which is null if the initializing target returned null.
        return __robo_data__;
    }

    private static void constructorSite(final MeasureUnit$1 self) {
        // Cell 0 holds the constructor call site; the site is built once, and a LinkageError from
        // building it is cached, so later constructions rethrow that same error instead of
        // retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Arguments to the bootstrap are lookup, name, site type (MeasureUnit$1)void, the
                // body handle and 0; keep stores by compareAndSet, so racing threads all end up
                // using whichever Linkage landed first.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call's shape to equal the site type exactly: one MeasureUnit$1
        // argument and no result.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // pass itself throws; the throw keyword here only tells the compiler the method cannot
            // continue.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by the constructor
        // and create sites; a reflective failure is turned into a LinkageError by failure so it
        // can be cached.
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
        // The parameters must match what Linkage.site passes after the handle: lookup, site name,
        // site MethodType, implementation handle and an int.
        final Class<?>[] types = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class,
                MethodHandle.class, int.class};

        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType constructorSiteType() {
        final Class<?>[] types = new Class<?>[] {MeasureUnit$1.class};

        return MethodType.methodType(void.class, types);
    }

    private static MethodHandle constructorHandle() {
        // Cell 2: findSpecial with MeasureUnit$1 as caller calls the private body without virtual
        // dispatch, and prepending the receiver turns noArgsType into (MeasureUnit$1)void,
        // matching constructorSiteType.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(MeasureUnit$1.class,
                                "$$robo$$android_icu_util_MeasureUnit_1$__constructor__", noArgsType(),
                                MeasureUnit$1.class),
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

    private static MeasureUnit createSite(final MeasureUnit$1 self, final String type, final String subType) {
        // Cell 3 holds the create call site, linked like cell 0 but named "create" and typed
        // (MeasureUnit$1,String,String)MeasureUnit.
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
            // The MeasureUnit cast sets invokeExact's expected return type; without it the call
            // would expect Object and fail to match createSiteType.
            return (MeasureUnit) ((CallSite) linked.get()).getTarget().invokeExact(self, type, subType);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createSiteType() {
        final Class<?>[] types = new Class<?>[] {MeasureUnit$1.class, String.class, String.class};

        return MethodType.methodType(MeasureUnit.class, types);
    }

    private static MethodHandle createHandle() {
        // Cell 4: handle to the private create body, whose type becomes
        // (MeasureUnit$1,String,String)MeasureUnit once the receiver is prepended.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(MeasureUnit$1.class,
                                "$$robo$$android_icu_util_MeasureUnit_1$create", createType(), MeasureUnit$1.class),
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

    private static Object initializing(final MeasureUnit$1 self) {
        // Cell 5 holds the initializing site; unlike the other two sites, bootstrapInit gets only
        // lookup, name and type, with no implementation handle.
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
        // Cell 6 caches the handle to InvokeDynamicSupport.bootstrapInit, with the same error
        // caching as cell 1.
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
        // The initializing target takes the instance and returns the object stored in
        // __robo_data__.
        final Class<?>[] types = new Class<?>[] {MeasureUnit$1.class};

        return MethodType.methodType(Object.class, types);
    }

    /**
     * One immutable record per cell, holding either the resolved object or the error that stopped
     * it; cells 0 to 6 are constructor site, bootstrap, constructor body, create site, create
     * body, initializing site and init bootstrap.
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
         * The stored Linkage is never replaced, so an early error is not overwritten by a later
         * success, nor the reverse; the caller gets whatever is in the cell afterwards.
         */
        static Linkage keep(final int id, final Object value, final LinkageError error) {
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        Object get() {
            // A cached error is thrown again on every call, so a failed link fails each later use
            // the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            // Every caller passes the expected site MethodType at args[2]; for the initializing
            // site the args are lookup, "initializing" and initSiteType().
            try {
                Object found = handle.invokeWithArguments(args);
                if (!(found instanceof CallSite)) {
                    // A non-CallSite result or a target type that differs from args[2] throws a
                    // non-Error exception, which the Throwable catch wraps in
                    // BootstrapMethodError, a LinkageError that callers cache.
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
            // Maps reflective failures to the matching LinkageError: IllegalAccessException to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and any other to IncompatibleClassChangeError; a cause that is
            // already a LinkageError is returned as is.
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
            // The cause becomes the exception's own cause when present, otherwise the exception
            // itself, so the reflective stack trace stays reachable.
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
