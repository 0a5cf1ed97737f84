/*
 * Orders LinkSpec values by ascending start, and for equal starts by descending end, so a longer
 * span sorts ahead of a shorter one that starts at the same place. compare and the constructor
 * reach that logic only through CallSites made by Robolectric's InvokeDynamicSupport bootstrap
 * methods, each targeting a private $$robo$$ method. Method handles, call sites and link errors
 * are built on first use and cached in the seven static Linkage.cells slots shared by every
 * instance. Construction first fills __robo_data__ through the initializing call site, then
 * invokes the constructor call site.
 */
package android.text.util;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
  "This class is final. Consider either:\n" +
    "1. Using the real class.\n" +
    "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
    "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public  class Linkify$4 implements Comparator<LinkSpec>, ShadowedObject {
    /**
     * Instance data from the initializing call site. It is transient, and $$robo$init assigns it
     * only while it is still null.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_text_util_Linkify_4$__constructor__() {}

    /**
     * Target of the compare call site. Example: a=(1,9) against b=(2,3) gives -1 on start alone;
     * a=(2,5) against b=(2,8) has equal starts and a.end<b.end, so it gives 1 and puts b first.
     * Only an identical start and end give 0. Both fields are read directly, so a null argument
     * throws NullPointerException.
     */
    private final int $$robo$$android_text_util_Linkify_4$compare(LinkSpec a, LinkSpec b) {
        if (a.start < b.start) {
            return -1;
        }

        if (a.start > b.start) {
            return 1;
        }

        // The end test is reversed relative to start: the smaller end yields 1, so the shorter
        // span sorts later.
        if (a.end < b.end) {
            return 1;
        }

        if (a.end > b.end) {
            return -1;
        }

        return 0;
    }

    private void __constructor__() {
        $$robo$$android_text_util_Linkify_4$__constructor__();
    }

    /**
     * $$robo$init must run first so the instance data exists before callConstructor invokes the
     * constructor call site.
     */
    Linkify$4() {
        this.$$robo$init();
        callConstructor(this);
    }

    @Override
    public int compare(LinkSpec a, LinkSpec b) {
        // Delegates to callCompare, which links slot 3 on the first call and then invokes the
        // cached call site with this receiver and both specs.
        return callCompare(this, a, b);
    }

    protected void $$robo$init() {
        // The null check limits the initializing call site to one run per instance.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links slot 0 on first use, passing the bootstrap a lookup, the name __constructor__, the
     * type (Linkify$4)void, the constructor body handle and 0. A LinkageError during linking is
     * cached in place of the site, so later constructions rethrow it without retrying.
     */
    private static void callConstructor(Linkify$4 recv) {
        Linkage<CallSite> linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact is safe here only because Linkage.site checked that the target type equals
        // constructorType. pass rethrows the target's exception unchanged.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(recv);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once into slot 1. Reflective failures are converted
     * by Linkage.failure, and that error is cached so each later call throws the same one.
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
        Class<?>[] ptypes = {Linkify$4.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * findSpecial on Linkify$4 adds the receiver as the first parameter, turning ()void into
     * (Linkify$4)void, which equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage<MethodHandle> linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(Linkify$4.class, "$$robo$$android_text_util_Linkify_4$__constructor__", noArgsType(), Linkify$4.class), null);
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
     * Same lazy scheme, using slot 3. The (int) cast gives invokeExact the return type int
     * required by compareType (Linkify$4,LinkSpec,LinkSpec)int; a cast to Integer would not match
     * exactly and would throw WrongMethodTypeException.
     */
    private static int callCompare(Linkify$4 recv, LinkSpec a, LinkSpec b) {
        Linkage<CallSite> linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "compare", compareType(), compareHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(recv, a, b);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    private static MethodType compareType() {
        Class<?>[] ptypes = {Linkify$4.class, LinkSpec.class, LinkSpec.class};
        return MethodType.methodType(int.class, ptypes);
    }

    /**
     * Slot 4 caches a handle of type (Linkify$4,LinkSpec,LinkSpec)int, built by findSpecial
     * prepending the receiver to specPairType.
     */
    private static MethodHandle compareHandle() {
        Linkage<MethodHandle> linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(Linkify$4.class, "$$robo$$android_text_util_Linkify_4$compare", specPairType(), Linkify$4.class), null);
            } catch (ReflectiveOperationException thunk) {
                linkage = Linkage.keep(4, null, Linkage.failure(thunk));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return ((MethodHandle) linkage.get());
    }

    private static MethodType specPairType() {
        Class<?>[] ptypes = {LinkSpec.class, LinkSpec.class};
        return MethodType.methodType(int.class, ptypes);
    }

    /**
     * Links slot 5 through InvokeDynamicSupport.bootstrapInit, which takes only a lookup, a name
     * and a type. The object the site returns is stored as __robo_data__.
     */
    private static Object callInitializing(Linkify$4 recv) {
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
        Class<?>[] ptypes = {Linkify$4.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * One linking outcome held per slot, either a value or a LinkageError, never replaced once
     * stored. The slots are 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
     * compare site, 4 compare body handle, 5 initializing site and 6 bootstrapInit handle.
     */
    private static final class Linkage<T> {
        final Object value;
        final LinkageError error;
        /**
         * Static, so all Linkify$4 instances share the seven slots and link each one at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        static <T> Linkage<T> keep(int i, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot: under a race the first entry stored wins,
            // and every thread returns that entry rather than its own.
            Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
            return (Linkage<T>) Linkage.cells.get(i);
        }

        T get() {
            // A cached error is thrown again on each call, so a failed link fails consistently.
            if (this.error != null) {
                throw this.error;
            }
            return (T) this.value;
        }

        /**
         * args[2] is the MethodType the caller expects, after the lookup and the name. A result
         * that is not a CallSite, or whose target type differs, is rejected. Errors propagate
         * unchanged; other throwables are wrapped in BootstrapMethodError.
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
         * Rejects a bootstrap with fewer than two parameters or without a Lookup first. The
         * bootstrap result passes through an identity handle of the class in args[2], so a
         * mismatched result raises an exception that is wrapped in BootstrapMethodError.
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
         * Converts a reflective failure to a LinkageError. An existing LinkageError cause is
         * returned as it is. Otherwise the later instanceof checks override the
         * IncompatibleClassChangeError default, and the cause is set to the exception's cause or
         * to the exception itself.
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
