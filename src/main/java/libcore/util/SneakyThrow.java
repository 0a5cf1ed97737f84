/*
 * Rethrows any Throwable, checked or not, from a method that declares no checked exceptions, and
 * reaches every method body through a CallSite instead of calling it directly. The public
 * sneakyThrow goes through sneakyThrowSite to a body that calls sneakyThrow2. That goes through
 * sneakyThrow2Site to a body that throws the argument after an unchecked cast, and Linkage.pass
 * lets it climb back out of each site unchanged. Sites and handles are built lazily from
 * InvokeDynamicSupport bootstrap methods and cached, with any linkage error, in ten static Linkage
 * cells shared by all instances.
 */
package libcore.util;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SneakyThrow implements ShadowedObject {
    /**
     * Default body for the constructor site; it is empty.
     */
    private void $$robo$$libcore_util_SneakyThrow$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$libcore_util_SneakyThrow$__constructor__();
    }

    /**
     * Private, so only this class can create instances. $$robo$init runs first so __robo_data__ is
     * already set when the constructor site's target runs.
     */
    private SneakyThrow() {
        $$robo$init();
        constructorSite(this);
    }

    /**
     * Cell 2. findSpecial with this class as caller binds the private body non-virtually and
     * prepends the receiver, so the ()void lookup type becomes (SneakyThrow)void, matching
     * constructorType.
     */
    private static MethodHandle constructorImplHandle() {
        Linkage linkage = Linkage.cells.get(2);
        // A null cell means nothing is linked yet; after the first attempt the cell holds either
        // the handle or the error, and get() rethrows that error on every later call instead of
        // retrying.
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(SneakyThrow.class, "$$robo$$libcore_util_SneakyThrow$__constructor__", voidNoArgsType(), SneakyThrow.class), null);
            } catch (ReflectiveOperationException x) {
                // Reflection failures become the matching LinkageError, so a failed lookup
                // surfaces like a failed link.
                linkage = Linkage.keep(2, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linkage = Linkage.keep(2, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType voidNoArgsType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {SneakyThrow.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Five parameters: lookup, name, site type, body handle and an int, the same values each site
     * call passes after the bootstrap handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Cell 1 holds InvokeDynamicSupport.bootstrap, used only by the constructor site; the static
     * sites use bootstrapStatic in cell 4.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException x) {
                linkage = Linkage.keep(1, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linkage = Linkage.keep(1, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Links cell 0 once, then reads getTarget() on each call, so the current target of the site is
     * what runs.
     */
    private static void constructorSite(SneakyThrow me) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
            } catch (LinkageError x) {
                linkage = Linkage.keep(0, null, x);
            }
        }
        // invokeExact needs the static type (SneakyThrow)void exactly; any throwable from the
        // target is rethrown as is by Linkage.pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(me);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType sneakyThrowImplType() {
        Class<?>[] parameters = {Throwable.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Forwards to sneakyThrow2, whose unchecked cast does the throwing.
     */
    private static final void $$robo$$libcore_util_SneakyThrow$sneakyThrow(Throwable t) {
        sneakyThrow2(t);
    }

    /**
     * Cell 5. findStatic adds no receiver, so the handle's (Throwable)void type equals
     * sneakyThrowSiteType.
     */
    private static MethodHandle sneakyThrowImplHandle() {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5,
                        MethodHandles.lookup().findStatic(SneakyThrow.class, "$$robo$$libcore_util_SneakyThrow$sneakyThrow", sneakyThrowImplType()), null);
            } catch (ReflectiveOperationException x) {
                linkage = Linkage.keep(5, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linkage = Linkage.keep(5, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType sneakyThrowSiteType() {
        Class<?>[] parameters = {Throwable.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle bootstrapStaticHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
            } catch (ReflectiveOperationException x) {
                linkage = Linkage.keep(4, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linkage = Linkage.keep(4, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Cell 3. When the body throws e, the catch hands the same object to Linkage.pass, so the
     * caller gets e itself, not a wrapper.
     */
    private static void sneakyThrowSite(Throwable e) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                        Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "sneakyThrow", sneakyThrowSiteType(), sneakyThrowImplHandle(), 0), null);
            } catch (LinkageError x) {
                linkage = Linkage.keep(3, null, x);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(e);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * With the shown bodies, e comes back to the caller: an IOException passed in arrives as that
     * same IOException, though nothing declares it. A null e makes the throw statement raise
     * NullPointerException.
     */
    public static void sneakyThrow(Throwable e) {
        sneakyThrowSite(e);
    }

    private static MethodType sneakyThrow2ImplType() {
        Class<?>[] parameters = {Throwable.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The cast to T is erased at run time, so no check happens and t is thrown whatever its type.
     */
    private static final <T extends Throwable> void $$robo$$libcore_util_SneakyThrow$sneakyThrow2(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 7, typed (Throwable)void like sneakyThrow2SiteType.
     */
    private static MethodHandle sneakyThrow2ImplHandle() {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7,
                        MethodHandles.lookup().findStatic(SneakyThrow.class, "$$robo$$libcore_util_SneakyThrow$sneakyThrow2", sneakyThrow2ImplType()), null);
            } catch (ReflectiveOperationException x) {
                linkage = Linkage.keep(7, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linkage = Linkage.keep(7, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType sneakyThrow2SiteType() {
        Class<?>[] parameters = {Throwable.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern as sneakyThrowSite, on cell 6 with the name sneakyThrow2.
     */
    private static void sneakyThrow2Site(Throwable e) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6,
                        Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "sneakyThrow2", sneakyThrow2SiteType(), sneakyThrow2ImplHandle(), 0), null);
            } catch (LinkageError x) {
                linkage = Linkage.keep(6, null, x);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(e);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Callers that don't name T get it inferred as RuntimeException, so they need no throws
     * clause.
     */
    private static <T extends Throwable> void sneakyThrow2(Throwable e) throws T {
        sneakyThrow2Site(e);
    }

    /**
     * Sets the data only while the field is null, so a second call keeps the first object.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    /**
     * Three parameters only: the init site passes no body handle or int.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException x) {
                linkage = Linkage.keep(9, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linkage = Linkage.keep(9, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initType() {
        Class<?>[] parameters = {SneakyThrow.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 8. The (Object) cast keeps the call's return type exactly Object, as invokeExact
     * requires.
     */
    private static Object initSite(SneakyThrow me) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError x) {
                linkage = Linkage.keep(8, null, x);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(me);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Null until $$robo$init has run.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    private static final class Linkage {
        /**
         * Indexes 0 to 9, one per site or handle method above; adding a site needs a new index and
         * a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        private final Object value;
        private final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * When two threads link one cell at once, only the first compareAndSet stores, and both
         * return that stored Linkage, so all callers share one handle or one error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null){
                throw error;
            }
            return value;
        }

        /**
         * rest is lookup, name, site type, then further bootstrap arguments, so rest[2] is the
         * site type. A result that is not a CallSite, or whose target type differs, raises an
         * exception that is wrapped in BootstrapMethodError; Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... rest) {
            try {
                Object result = bootstrap.invokeWithArguments(rest);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(rest[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first, then converts the
         * bootstrap result to the class in rest[2] through an identity handle; a mismatch is
         * wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... rest) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)rest[2]).invoke(bootstrap.invokeWithArguments(rest));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise NoSuchMethodException gives
         * NoSuchMethodError, IllegalAccessException gives IllegalAccessError, NoSuchFieldException
         * gives NoSuchFieldError, and any other gives IncompatibleClassChangeError, keeping the
         * message and taking the cause, or the exception itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * The RuntimeException return type lets callers write throw Linkage.pass(t), so the
         * compiler sees the path end there.
         */
        static <T extends Throwable>RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
