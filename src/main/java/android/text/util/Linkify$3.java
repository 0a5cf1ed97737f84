/*
 * Supplies a transform filter whose transformUrl result is whatever Patterns.digitsAndPlusOnly
 * builds from the matcher; the url argument is never read. The constructor and transformUrl do not
 * run that logic directly. Each goes through a CallSite made by Robolectric's InvokeDynamicSupport
 * bootstrap methods, whose target is bound to the matching private $$robo$$ method. Every method
 * handle, call site or link error is built on first use and cached in one of the seven static
 * Linkage.cells slots, which all instances share. Construction fills __robo_data__ through the
 * initializing call site before it invokes the constructor call site.
 */
package android.text.util;

import android.util.Patterns;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
  "This class is final. Consider either:\n" +
    "1. Using the real class.\n" +
    "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
    "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public  class Linkify$3 implements Linkify.TransformFilter, ShadowedObject {
    /**
     * Per-instance data returned by the initializing call site. It is transient, so Java
     * serialization skips it, and $$robo$init assigns it only while it is still null.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_text_util_Linkify_3$__constructor__() {}

    /**
     * Target of the transformUrl call site: the result depends only on the matcher's state, so
     * callers get the same string for any url passed in.
     */
    private final String $$robo$$android_text_util_Linkify_3$transformUrl(final Matcher matcher, String url) {
        return Patterns.digitsAndPlusOnly(matcher);
    }

    private void __constructor__() {
        $$robo$$android_text_util_Linkify_3$__constructor__();
    }

    /**
     * The order matters: $$robo$init must store the instance data before callConstructor invokes
     * the constructor call site, so that data already exists when the constructor target runs.
     */
    Linkify$3() {
        this.$$robo$init();
        callConstructor(this);
    }

    @Override
    public String transformUrl(final Matcher matcher, String url) {
        // Delegates to callTransformUrl, which links slot 3 on the first call and then invokes the
        // cached call site with this receiver, matcher and url.
        return callTransformUrl(this, matcher, url);
    }

    protected void $$robo$init() {
        // The null check makes the initializing call site run at most once per instance, even if
        // $$robo$init is called again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links slot 0 lazily. The bootstrap receives a lookup, the name __constructor__, the type
     * (Linkify$3)void, the handle to the private empty constructor body and 0. If linking throws a
     * LinkageError, that error is cached instead, and every later construction rethrows it from
     * linkage.get() without retrying.
     */
    private static void callConstructor(Linkify$3 recv) {
        Linkage<CallSite> linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the caller's type to match the target exactly, and Linkage.site has
        // already checked that it equals constructorType. Anything the target throws is rethrown
        // unchanged by pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(recv);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap into slot 1 once. A reflective failure becomes the
     * matching LinkageError through Linkage.failure and is cached, so get() throws it now and on
     * each later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage<MethodHandle> linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException thunk) {
                linkage = Linkage.keep(1, null, Linkage.failure(thunk));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return ((MethodHandle) linkage.get());
    }

    private static MethodType bootstrapType() {
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType constructorType() {
        Class<?>[] ptypes = {Linkify$3.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * findSpecial with Linkify$3 as the caller gives a handle whose first parameter is the
     * receiver. The ()void of noArgsType therefore becomes (Linkify$3)void, which equals
     * constructorType; if the types differed, Linkage.site would reject the site.
     */
    private static MethodHandle constructorHandle() {
        Linkage<MethodHandle> linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(Linkify$3.class, "$$robo$$android_text_util_Linkify_3$__constructor__", noArgsType(), Linkify$3.class), null);
            } catch (ReflectiveOperationException thunk) {
                linkage = Linkage.keep(2, null, Linkage.failure(thunk));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return ((MethodHandle) linkage.get());
    }

    private static MethodType noArgsType() {
        Class<?>[] ptypes = new Class<?>[0];
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Same lazy scheme as callConstructor, using slot 3 and the private transformUrl body from
     * slot 4. The String cast on the result is part of the exact call type
     * (Linkify$3,Matcher,String)String that invokeExact checks.
     */
    private static String callTransformUrl(Linkify$3 recv, Matcher match, String url) {
        Linkage<CallSite> linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "transformUrl", transformUrlType(), transformUrlHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(recv, match, url));
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    private static MethodType transformUrlType() {
        Class<?>[] ptypes = {Linkify$3.class, Matcher.class, String.class};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Slot 4 holds a handle of type (Linkify$3,Matcher,String)String: findSpecial prepends the
     * receiver to matcherStringType.
     */
    private static MethodHandle transformUrlHandle() {
        Linkage<MethodHandle> linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(Linkify$3.class, "$$robo$$android_text_util_Linkify_3$transformUrl", matcherStringType(), Linkify$3.class), null);
            } catch (ReflectiveOperationException thunk) {
                linkage = Linkage.keep(4, null, Linkage.failure(thunk));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return ((MethodHandle) linkage.get());
    }

    private static MethodType matcherStringType() {
        Class<?>[] ptypes = {Matcher.class, String.class};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Links slot 5 through InvokeDynamicSupport.bootstrapInit, which takes only a lookup, a name
     * and a type, unlike the five-argument bootstrap the other sites use. The object it returns
     * becomes __robo_data__.
     */
    private static Object callInitializing(Linkify$3 recv) {
        Linkage<CallSite> linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initializingHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((Object) ((CallSite) linkage.get()).getTarget().invokeExact(recv));
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    private static MethodHandle initializingHandle() {
        Linkage<MethodHandle> linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType()), null);
            } catch (ReflectiveOperationException thunk) {
                linkage = Linkage.keep(6, null, Linkage.failure(thunk));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return ((MethodHandle) linkage.get());
    }

    private static MethodType initializingBootstrapType() {
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType initializingType() {
        Class<?>[] ptypes = {Linkify$3.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * Cached outcome of one linking step: a value, or the LinkageError raised while producing it,
     * which is never retried once stored. The slots are 0 constructor site, 1 bootstrap handle, 2
     * constructor body handle, 3 transformUrl site, 4 transformUrl body handle, 5 initializing
     * site and 6 bootstrapInit handle.
     */
    private static final class Linkage<T> {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        static <T> Linkage<T> keep(int i, Object value, LinkageError error) {
            // compareAndSet writes only into an empty slot. When two threads link at once, the
            // first stored entry wins and both return it; the other thread's value or error is
            // discarded.
            Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
            return (Linkage<T>) Linkage.cells.get(i);
        }

        /**
         * Rethrows the cached error on every call, so a failed link fails the same way each time.
         */
        T get() {
            if (this.error != null) {
                throw this.error;
            }
            return (T) this.value;
        }

        /**
         * args holds a lookup, a name, a type and any extra bootstrap arguments, so args[2] is the
         * expected MethodType. A call site whose target type differs is rejected, which lets
         * callers rely on invokeExact. Errors pass through as they are; any other throwable,
         * including the exceptions from these checks, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            }
            catch (Error error) { throw error; }
            catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. Its result goes
         * through an identity handle for the class in args[2], so a result of another class raises
         * an exception that ends up wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return (Object) MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            }
            catch (Error error) { throw error; }
            catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
        }

        /**
         * Maps a reflective failure to the LinkageError a JVM link would raise. A LinkageError
         * cause is returned as it is. Otherwise the error type is picked by exception class, with
         * IncompatibleClassChangeError as the default, and its cause is the exception's own cause
         * or, if there is none, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError wrapped = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) wrapped = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) wrapped = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) wrapped = new NoSuchFieldError(ex.getMessage());
            wrapped.initCause(ex.getCause() == null ? ex : ex.getCause());
            return wrapped;
        }

        // Rethrows any throwable without declaring it as checked.
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T { throw (T) exception; }
    }
}
