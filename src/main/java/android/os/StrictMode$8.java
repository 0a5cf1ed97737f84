/*
 * A ThreadLocal holding one StrictMode.ThreadSpanState per thread, whose construction and
 * initialValue() are dispatched through lazily linked call sites. Construction fills a per-object
 * data slot through the "initializing" site and then runs the "__constructor__" site. A thread's
 * first get() reaches initialValue(), which runs the "initialValue" site. Each site is
 * bootstrapped once through Robolectric's InvokeDynamicSupport with a fallback handle to the
 * private real body, and its result or link failure is cached in a seven-slot table shared by all
 * instances.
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
public class StrictMode$8 extends ThreadLocal<StrictMode.ThreadSpanState> implements ShadowedObject {
    /**
     * Data object produced by the "initializing" site for this instance; it is null until
     * $$robo$init stores one, and Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Empty real constructor body, reachable as the cell 2 fallback.
     */
    private void $$robo$$android_os_StrictMode_8$__constructor__() {
    }

    /**
     * Real initial value: a fresh ThreadSpanState on each call, so each thread that reaches the
     * fallback gets its own state.
     */
    private final StrictMode.ThreadSpanState $$robo$$android_os_StrictMode_8$initialValue() {
        return new StrictMode.ThreadSpanState(null);
    }

    private void __constructor__() {
        $$robo$$android_os_StrictMode_8$__constructor__();
    }

    /**
     * $$robo$init runs before the constructor site, so the data slot is already set when that
     * site's target executes.
     */
    StrictMode$8() {
        $$robo$init();
        siteConstructor(this);
    }

    @Override
    protected StrictMode.ThreadSpanState initialValue() {
        return siteInitialValue(this);
    }

    protected void $$robo$init() {
        // Runs the initializing site once per instance; a null result leaves the slot empty, so a
        // later call tries again. It is declared here rather than overridden, since ThreadLocal
        // has no such method.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = siteInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 is bootstrapped with lookup, "__constructor__", the (StrictMode$8)void type, the
     * fallback and 0. A LinkageError during linking is cached in place of the site, so every later
     * construction rethrows it.
     */
    private static void siteConstructor(StrictMode$8 $$self) {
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
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the handle to the five-argument static bootstrap, shared by the constructor and
     * initialValue sites. Reflective lookup errors become LinkageErrors through failure().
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

    private static MethodType constructorType() {
        MethodType result = MethodType.methodType(Void.TYPE, new Class[]{StrictMode$8.class});
        return result;
    }

    /**
     * findSpecial adds the receiver in front of the ()void type, yielding (StrictMode$8)void. That
     * equals constructorType() and so passes the type check in site().
     */
    private static MethodHandle constructorType$FallbackHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(StrictMode$8.class, "$$robo$$android_os_StrictMode_8$__constructor__", noArgVoidType(), StrictMode$8.class), null);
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
     * Cell 3 links "initialValue" with the type (StrictMode$8)ThreadSpanState. The cast on
     * invokeExact must name that exact return type, or the call throws WrongMethodTypeException.
     */
    private static StrictMode.ThreadSpanState siteInitialValue(StrictMode$8 $$self) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(siteConstructor$bootstrap(), MethodHandles.lookup(), "initialValue", siteInitialValue$solvedInitialValueSiteType(), siteInitialValue$solvedInitialValueSiteFallbackHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }

        try {
            return (StrictMode.ThreadSpanState)((CallSite)linkage.get()).getTarget().invokeExact($$self);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType siteInitialValue$solvedInitialValueSiteType() {
        MethodType result = MethodType.methodType(StrictMode.ThreadSpanState.class, new Class[]{StrictMode$8.class});
        return result;
    }

    /**
     * Cell 4: with the receiver prepended, the ()ThreadSpanState type becomes
     * (StrictMode$8)ThreadSpanState, matching the solved site type.
     */
    private static MethodHandle siteInitialValue$solvedInitialValueSiteFallbackHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(StrictMode$8.class, "$$robo$$android_os_StrictMode_8$initialValue", threadSpanStateType(), StrictMode$8.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle)linkage.get();
    }

    private static MethodType threadSpanStateType() {
        MethodType result = MethodType.methodType(StrictMode.ThreadSpanState.class, new Class[0]);
        return result;
    }

    /**
     * Cell 5 is linked with only lookup, name and type, because bootstrapInit takes three
     * arguments. Its target maps the instance to its data object.
     */
    private static Object siteInitializing(StrictMode$8 $$self) {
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
     * Cell 6 caches bootstrapInit; as with cell 1, a lookup failure is cached and rethrown on each
     * use.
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
        MethodType result = MethodType.methodType(Object.class, new Class[]{StrictMode$8.class});
        return result;
    }

    // Lazily linked call sites and handles, one slot each; the first stored result wins.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap, 2 constructor fallback, 3 initialValue site, 4
         * initialValue fallback, 5 initializing site, 6 bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        /**
         * Each caller sets either value or error; get() checks error first.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so racing threads all get back whichever
         * Linkage landed first and discard their own.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        /**
         * A cached LinkageError is rethrown every time; linking is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals args[2], the
         * requested type. ClassCastException and WrongMethodTypeException are not Errors, so they
         * are wrapped in BootstrapMethodError, while Errors escape as they are.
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
         * For example, an IllegalAccessException with no cause becomes an IllegalAccessError with
         * its message and the exception itself as cause. If the exception already wraps a
         * LinkageError, that error is returned instead. Types that match none of the checks map to
         * IncompatibleClassChangeError.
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
         * Throws any Throwable, checked or not, unchanged. The RuntimeException return type only
         * lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
