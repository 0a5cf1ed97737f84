/*
 * Routes construction and finish() of a StrictMode.Span subclass through lazily linked call sites
 * rather than running their bodies directly. The constructor first fills a per-object data slot
 * through the "initializing" site, then dispatches the "__constructor__" site, and finish()
 * dispatches the "finish" site. Each site is built once by a static bootstrap method from
 * Robolectric's InvokeDynamicSupport, is given a fallback handle to the private, empty real body,
 * and is cached in a seven-slot table shared by all instances. Link failures are cached too, so
 * every later call fails with the same error.
 */
package android.os;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
   value = "This class is final. Consider either:\n"
         + "1. Using the real class.\n"
         + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
         + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class StrictMode$7 extends StrictMode.Span implements ShadowedObject {
    /**
     * Per-object value returned by the "initializing" site; it stays null until $$robo$init stores
     * a non-null result, and Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Empty real constructor body, exposed as the fallback handle in cell 2.
     */
    private void $$robo$$android_os_StrictMode_7$__constructor__() {
    }

    /**
     * Empty real finish body, exposed as the fallback handle in cell 4, so a site that falls back
     * does nothing.
     */
    private final void $$robo$$android_os_StrictMode_7$finish() {
    }

    private void __constructor__() {
        $$robo$$android_os_StrictMode_7$__constructor__();
    }

    /**
     * Order matters: the data slot is filled before the constructor site runs, so whatever that
     * site dispatches to can already read $$robo$getData().
     */
    StrictMode$7() {
        $$robo$init();
        siteConstructor(this);
    }

    @Override
    public void finish() {
        // Dispatches through the cell 3 site; its bootstrap decides whether the empty body from
        // cell 4 or another target runs.
        siteFinish(this);
    }

    @Override
    protected void $$robo$init() {
        // The null check makes initialization run once per object; if the site returns null, the
        // next call runs it again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = siteInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        // Null until $$robo$init has stored a non-null value.
        return this.__robo_data__;
    }

    /**
     * Cell 0 holds the linked site. On first use it is bootstrapped with (lookup,
     * "__constructor__", (StrictMode$7)void, fallback, 0), and a LinkageError is stored in its
     * place so later calls rethrow it from get(). invokeExact needs the argument and the void
     * result to match the site type exactly, which site() has already checked.
     */
    private static void siteConstructor(StrictMode$7 $$self) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(siteConstructor$bootstrap(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorType$FallbackHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }

        try {
            ((CallSite)linkage.get()).getTarget().invokeExact($$self);
        } catch (Throwable throwable) {
            // pass rethrows any Throwable unchanged, including checked ones, without wrapping it.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle to the static bootstrap(Lookup, String, MethodType, MethodHandle,
     * int) method, which both the constructor and finish sites use. A reflective failure is turned
     * into the matching LinkageError by failure() and cached.
     */
    private static MethodHandle siteConstructor$bootstrap() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", siteConstructor$bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linkage.get();
    }

    private static MethodType siteConstructor$bootstrapType() {
        MethodType result = MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
        return result;
    }

    /**
     * The site type (StrictMode$7)void takes the receiver as an explicit first argument; the
     * constructor and finish sites both use it.
     */
    private static MethodType constructorType() {
        MethodType result = MethodType.methodType(Void.TYPE, new Class[]{StrictMode$7.class});
        return result;
    }

    /**
     * findSpecial binds the private method with StrictMode$7 as caller and prepends the receiver.
     * The no-argument void type therefore becomes (StrictMode$7)void, which matches
     * constructorType() as site() requires.
     */
    private static MethodHandle constructorType$FallbackHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(StrictMode$7.class, "$$robo$$android_os_StrictMode_7$__constructor__", noArgVoidType(), StrictMode$7.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle)linkage.get();
    }

    private static MethodType noArgVoidType() {
        MethodType result = MethodType.methodType(Void.TYPE, new Class[0]);
        return result;
    }

    /**
     * Same pattern as siteConstructor, on cell 3. It reuses the cell 1 bootstrap and the same
     * (StrictMode$7)void type, with the empty finish body as fallback.
     */
    private static void siteFinish(StrictMode$7 $$self) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(siteConstructor$bootstrap(), MethodHandles.lookup(), "finish", constructorType(), finishType$FallbackHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }

        try {
            ((CallSite)linkage.get()).getTarget().invokeExact($$self);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle finishType$FallbackHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(StrictMode$7.class, "$$robo$$android_os_StrictMode_7$finish", noArgVoidType(), StrictMode$7.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle)linkage.get();
    }

    /**
     * The cell 5 site is linked with only lookup, "initializing" and the type, because
     * bootstrapInit takes no fallback or int. Its target maps the instance to the object stored in
     * __robo_data__.
     */
    private static Object siteInitializing(StrictMode$7 $$self) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(siteInitializing$bootstrap(), MethodHandles.lookup(), "initializing", siteInitializing$objectType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }

        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact($$self);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 6 caches the handle to the three-argument bootstrapInit method and maps failures the
     * same way as cell 1.
     */
    private static MethodHandle siteInitializing$bootstrap() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", siteInitializing$bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }

        return (MethodHandle)linkage.get();
    }

    private static MethodType siteInitializing$bootstrapType() {
        MethodType result = MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
        return result;
    }

    private static MethodType siteInitializing$objectType() {
        MethodType result = MethodType.methodType(Object.class, new Class[]{StrictMode$7.class});
        return result;
    }

    // Lazily linked call sites and handles, one slot each; the first stored result wins.
    private static final class Linkage {
        /**
         * Slot use: 0 constructor site, 1 bootstrap handle, 2 constructor fallback, 3 finish site,
         * 4 finish fallback, 5 initializing site, 6 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        /**
         * Callers pass either a value or an error; get() checks the error first.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * If two threads race, compareAndSet lets only the first store succeed. Both then return
         * that stored cell, so every caller sees one shared result even when its own work lost.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        /**
         * A cached failure is thrown again on every call, so a site that failed to link never
         * retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args[2] is the expected MethodType, after the lookup and the name. A result that is not
         * a CallSite, or a target of another type, raises an exception that is not an Error, so it
         * ends up wrapped in BootstrapMethodError. Errors from the bootstrap pass through
         * unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                CallSite site = (CallSite)result;
                Object expected = args[2];
                if (!site.getTarget().type().equals(expected)) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class<?> type = (Class<?>)args[2];
                    MethodHandle identity = MethodHandles.identity(type);
                    Object result = bootstrap.invokeWithArguments(args);
                    return identity.invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError already carried as the cause is returned as is. Otherwise the exception
         * type picks the error: IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, and anything else gives IncompatibleClassChangeError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message,
         * whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            } else {
                LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    result = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(cause.getMessage());
                }

                result.initCause(cause.getCause() == null ? cause : cause.getCause());
                return result;
            }
        }

        /**
         * The unchecked cast to T lets a checked Throwable escape without a throws clause. The
         * RuntimeException return type lets callers write throw pass(t), so the calling branch
         * ends in a throw statement.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
