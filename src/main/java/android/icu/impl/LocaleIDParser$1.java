/*
 * Provides a String comparator tied to a LocaleIDParser; its constructor and compare calls are
 * routed through lazily linked call sites instead of running directly. Each entry point gets or
 * builds a CallSite from a bootstrap method of Robolectric's InvokeDynamicSupport. It passes a
 * direct handle to the matching private $$robo$$ body and invokes the site's target with exact
 * types. The nested Linkage class caches each handle, call site or linking error in one slot of a
 * shared atomic array. The first stored result wins, and a stored error is rethrown on every later
 * call.
 */
package android.icu.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implementing ShadowedObject lets outside code read the per-instance data held in __robo_data__
 * through $$robo$getData.
 */
public class LocaleIDParser$1 implements Comparator<String>, ShadowedObject {
    /**
     * Filled once by $$robo$init from the init call site; a non-null value is never replaced.
     */
    public transient Object __robo_data__;
    /**
     * Assigned only by the one-argument constructor; the compare body never reads it.
     */
    LocaleIDParser parser;

    /**
     * Empty body that the constructor handle points at; the parser field is already set in the
     * public constructor before this runs.
     */
    private void $$robo$$android_icu_impl_LocaleIDParser_1$__constructor__(LocaleIDParser parser) {
    }

    /**
     * Plain lexicographic String.compareTo, e.g. "en" against "en_US" gives 2 - 5 = -3 because
     * "en" is a prefix; a null o1 throws NullPointerException.
     */
    private final int $$robo$$android_icu_impl_LocaleIDParser_1$compare(String o1, String o2) {
        return o1.compareTo(o2);
    }

    private void __constructor__(LocaleIDParser parser) {
        $$robo$$android_icu_impl_LocaleIDParser_1$__constructor__(parser);
    }

    /**
     * The field is set first, then instance data is created, and only then does the constructor
     * call site run, so its target sees both.
     */
    LocaleIDParser$1(LocaleIDParser parser) {
        this.parser = parser;
        $$robo$init();
        invokeConstructor(this, parser);
    }

    /**
     * The result is whatever the compare call site's target returns; that site is built from a
     * handle to the private compare body.
     */
    @Override // java.util.Comparator
    public int compare(String o1, String o2) {
        return invokeCompare(this, o1, o2);
    }

    /**
     * Sets up instance data but leaves parser null and does not pass through the constructor call
     * site.
     */
    public LocaleIDParser$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes repeated calls harmless; if the init target returns null, the next
        // call asks again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInit(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void invokeConstructor(LocaleIDParser$1 receiver, LocaleIDParser parser) {
        // Slot 0 holds the linked constructor site; concurrent first calls may both link, but keep
        // makes them share whichever result was stored first.
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                // The bootstrap receives lookup, name, expected type, implementation handle and
                // the int 0; site() rejects a target whose type differs from constructorType.
                cached = Linkage.keep(0, Linkage.site(LocaleIDParser$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), LocaleIDParser$1.constructorHandle(), 0), null);
            } catch (LinkageError previous) {
                // Storing the error means later calls rethrow the same LinkageError instead of
                // trying to link again.
                cached = Linkage.keep(0, null, previous);
            }
        }
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(receiver, parser);
        } catch (Throwable mapped) {
            // Any Throwable from the target, checked or not, is rethrown as is without wrapping.
            throw Linkage.pass(mapped);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                // Slot 1: a handle to InvokeDynamicSupport.bootstrap with type (Lookup, String,
                // MethodType, MethodHandle, int)CallSite.
                cached = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", LocaleIDParser$1.bootstrapType()), null);
            } catch (ReflectiveOperationException reason) {
                // Reflective lookup failures are turned into LinkageErrors so they can be cached
                // and rethrown like other linking failures.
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
        Class<?>[] parameters = {LocaleIDParser$1.class, LocaleIDParser.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                // findSpecial binds the private body without virtual dispatch and prepends the
                // receiver. The handle type becomes (LocaleIDParser$1, LocaleIDParser)void, which
                // is exactly constructorType.
                cached = Linkage.keep(2, MethodHandles.lookup().findSpecial(LocaleIDParser$1.class, "$$robo$$android_icu_impl_LocaleIDParser_1$__constructor__", LocaleIDParser$1.parserType(), LocaleIDParser$1.class), null);
            } catch (ReflectiveOperationException reason) {
                cached = Linkage.keep(2, null, Linkage.failure(reason));
            } catch (LinkageError previous) {
                cached = Linkage.keep(2, null, previous);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType parserType() {
        Class<?>[] parameters = {LocaleIDParser.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static int invokeCompare(LocaleIDParser$1 receiver, String o1, String o2) {
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                // Slot 3 holds the compare site, whose expected type is (LocaleIDParser$1, String,
                // String)int.
                cached = Linkage.keep(3, Linkage.site(LocaleIDParser$1.bootstrapHandle(), MethodHandles.lookup(), "compare", compareSiteType(), LocaleIDParser$1.compareHandle(), 0), null);
            } catch (LinkageError previous) {
                cached = Linkage.keep(3, null, previous);
            }
        }
        try {
            return (int) ((CallSite) cached.get()).getTarget().invokeExact(receiver, o1, o2);
        } catch (Throwable mapped) {
            throw Linkage.pass(mapped);
        }
    }

    private static MethodType compareSiteType() {
        Class<?>[] parameters = {LocaleIDParser$1.class, String.class, String.class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    private static MethodHandle compareHandle() {
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                // Slot 4: after findSpecial prepends the receiver to (String, String)int, the
                // handle matches compareSiteType.
                cached = Linkage.keep(4, MethodHandles.lookup().findSpecial(LocaleIDParser$1.class, "$$robo$$android_icu_impl_LocaleIDParser_1$compare", LocaleIDParser$1.compareType(), LocaleIDParser$1.class), null);
            } catch (ReflectiveOperationException reason) {
                cached = Linkage.keep(4, null, Linkage.failure(reason));
            } catch (LinkageError previous) {
                cached = Linkage.keep(4, null, previous);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType compareType() {
        Class<?>[] parameters = {String.class, String.class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    private static Object invokeInit(LocaleIDParser$1 receiver) {
        Linkage cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                // The init site uses bootstrapInit, which takes only lookup, name and type, so no
                // implementation handle is passed.
                cached = Linkage.keep(5, Linkage.site(LocaleIDParser$1.initBootstrapHandle(), MethodHandles.lookup(), "initializing", LocaleIDParser$1.initType()), null);
            } catch (LinkageError previous) {
                cached = Linkage.keep(5, null, previous);
            }
        }
        try {
            return (Object) ((CallSite) cached.get()).getTarget().invokeExact(receiver);
        } catch (Throwable mapped) {
            throw Linkage.pass(mapped);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage cached = Linkage.cells.get(6);
        if (cached == null) {
            try {
                cached = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", LocaleIDParser$1.initBootstrapType()), null);
            } catch (ReflectiveOperationException reason) {
                cached = Linkage.keep(6, null, Linkage.failure(reason));
            } catch (LinkageError previous) {
                cached = Linkage.keep(6, null, previous);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {LocaleIDParser$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * One shared slot cache for this class. Slots 0 to 6 hold the constructor site, bootstrap
     * handle, constructor handle, compare site, compare handle, init site and init bootstrap
     * handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot; the caller then reads the slot back, so
         * a thread that loses a race drops its own value or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the cached value, or throws the cached error again on every call.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        /**
         * arguments[2] is the expected MethodType. A non-CallSite result or a target of another
         * type gets its exception wrapped in BootstrapMethodError, while Errors thrown by the
         * bootstrap pass through unchanged.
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
         * A LinkageError cause is reused directly. Otherwise the exception type picks the error,
         * e.g. a NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is
         * that exception.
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
            translated.initCause(reason.getCause() == null ? reason : reason.getCause());
            return translated;
        }

        /**
         * T is inferred as an unchecked type at each call, so checked throwables escape without a
         * throws clause. The method never returns, and the declared return type only lets callers
         * write throw pass(...).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
