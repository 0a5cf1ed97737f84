/*
 * Holds a keystore helper that copies a Date defensively, in an abstract class whose only
 * constructor is private. cloneIfNotNull does not run its body directly. It links a call site
 * through InvokeDynamicSupport.bootstrapStatic, with the name "cloneIfNotNull" and a static handle
 * to the private body, then invokes that site's target. The constructor and $$robo$init use the
 * same per-instance pattern through bootstrap and bootstrapInit. All handles, call sites and link
 * failures are cached in the nested Linkage slots, and the first entry stored in a slot wins.
 */
package android.security.keystore;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract class Utils implements ShadowedObject {
    /**
     * Private in an abstract class, so only code inside this class could create an instance. Data
     * is set up first, then the linked body runs.
     */
    private Utils() {
        $$robo$init();
        runConstructor(this);
    }

    /**
     * Slot 0 caches a site built with the bootstrap handle from slot 1 and the body handle from
     * slot 2. A linking failure is stored and rethrown on every later call.
     */
    private static void runConstructor(Utils target) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", targetConstructorType(), noArgConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap; reflective failures become
     * LinkageErrors through failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }




    /**
     * Shared by the bootstrap and bootstrapStatic lookups, which findStatic expects to have this
     * same signature.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    /**
     * The receiver is the only parameter, matching the special handle from slot 2.
     */
    private static MethodType targetConstructorType() {
        Class<?>[] parameterTypes = new Class<?>[] { Utils.class };
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Slot 2: special handle to the private no-arg body, of type (Utils)void once the receiver is
     * added.
     */
    private static MethodHandle noArgConstructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(Utils.class, "$$robo$$android_security_keystore_Utils$__constructor__", noArgsType(), Utils.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType noArgsType() {
        Class<?>[] parameterTypes = new Class<?>[0];
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Returns a separate copy of date, or null for null, through whatever target the linked site
     * holds. When that target is the private body below, changing the copy leaves the caller's
     * Date unchanged, and passing null returns null without calling clone.
     */
    static Date cloneIfNotNull(Date date) {
        return cloneSite(date);
    }

    /**
     * Slot 3 caches the site. Unlike the constructor sites it is bootstrapped with bootstrapStatic
     * and a findStatic handle, so its type (Date)Date has no receiver.
     */
    private static Date cloneSite(Date date) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(staticBootstrapHandle(), MethodHandles.lookup(), "cloneIfNotNull", dateType(), cloneHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The (Date) cast sets invokeExact's call type to (Date)Date, which must equal the
            // target's type exactly.
            return (Date) ((CallSite)linked.get()).getTarget().invokeExact(date);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 4 caches the handle to InvokeDynamicSupport.bootstrapStatic, which takes the same
     * signature as bootstrap.
     */
    private static MethodHandle staticBootstrapHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Serves both as the site type and as the static body's type, since a static method adds no
     * receiver.
     */
    private static MethodType dateType() {
        return MethodType.methodType(Date.class, Date.class);
    }

    /**
     * Slot 5: findStatic handle to the private static body, of type (Date)Date.
     */
    private static MethodHandle cloneHandle() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, MethodHandles.lookup().findStatic(Utils.class, "$$robo$$android_security_keystore_Utils$cloneIfNotNull", dateType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(5, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }


    private void __constructor__() {
        $$robo$$android_security_keystore_Utils$__constructor__();
    }


    private void $$robo$$android_security_keystore_Utils$__constructor__() {}

    /**
     * Date.clone returns Object, hence the cast; a null value is returned as null and is never
     * cloned.
     */
    private static final Date $$robo$$android_security_keystore_Utils$cloneIfNotNull(Date value) {
        return value != null ? (Date) value.clone() : null;
    }

    /**
     * Slot 6 caches an "initializing" site from bootstrapInit, with type (Utils)Object and no
     * target handle, so the bootstrap supplies the returned data.
     */
    private static Object initData(Utils target) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return ((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 7 caches the handle to InvokeDynamicSupport.bootstrapInit, looked up only while slot 6
     * is empty.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(7, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, Utils.class);
    }

    /** Lazily resolved call sites and handles, one cell each, remembering a linkage failure once it happens. */
    private static final class Linkage {
        /**
         * Eight slots, indices 0 to 7, one per cached value above. The first entry stored in each
         * is permanent.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        /**
         * Only an empty slot is filled, so racing threads all return the winning entry.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown on every call instead of the lookup being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The result must be a CallSite whose target type equals args[2]. Errors pass through
         * unchanged, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) callSite).getTarget().type().equals(args[2])) {
                    return callSite;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a Lookup-first bootstrap with at least two parameters, and casts its result to
         * the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception kind selects
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError,
         * with e's cause, or e itself, as the cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError linkageError;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            Throwable cause = e.getCause();
            if (cause == null) {
                cause = e;
            }
            linkageError.initCause(cause);
            return linkageError;
        }

        /** Rethrows any throwable unchecked; the return type only lets callers write {@code throw}. */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Erasure removes the cast, so the original throwable propagates unchanged.
            throw (T) thrown;
        }
    }


    /**
     * Data is fetched only while the field is null, so a null result is fetched again on the next
     * call.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initData(this);
        }
    }

    /**
     * Null until $$robo$init stores the init site's result. Being transient, it is skipped by Java
     * serialization.
     */
    public transient Object __robo_data__;

    public Object $$robo$getData() {
        return this.__robo_data__;
    }
}
