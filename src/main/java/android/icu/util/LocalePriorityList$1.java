/*
 * Orders Double values from largest to smallest, but every compare and constructor call is routed
 * through a Robolectric call site instead of running the body directly. The logic sits in private
 * $$robo$$-prefixed methods. The constructor and compare link call sites via
 * InvokeDynamicSupport.bootstrap, handing it findSpecial handles on those private methods.
 * Construction first fills __robo_data__ through a separate bootstrapInit call site and then
 * dispatches the constructor body. Seven Linkage$ slots cache each site, handle or linkage
 * failure, and the first stored outcome is kept for the life of the class.
 */
package android.icu.util;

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

@DoNotMock("This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class LocalePriorityList$1 implements Comparator<Double>, ShadowedObject {
    public transient Object __robo_data__;


    /**
     * Only forwards to the prefixed body. That body has its own name, which is what
     * constructorHandle looks up with findSpecial.
     */
    private void __constructor__() {
        $$robo$$android_icu_util_LocalePriorityList_1$__constructor__();
    }

    private void $$robo$$android_icu_util_LocalePriorityList_1$__constructor__() {
    }

    /**
     * Negating Double.compareTo reverses natural order. compare(1.0, 0.5) gives -(1) = -1, so 1.0
     * sorts first. compareTo returns only -1, 0 or 1, so the negation cannot overflow. NaN ranks
     * above every value and so sorts first, 0.0 sorts before -0.0, and a null argument throws
     * NullPointerException.
     */
    private final int $$robo$$android_icu_util_LocalePriorityList_1$compare(Double o1, Double o2) {
        return -o1.compareTo(o2);
    }


    LocalePriorityList$1() {
        // Init runs before the constructor call site, so __robo_data__ is already set when the
        // constructor is dispatched.
        $$robo$init();
        invokeConstructor(this);
    }
    @Override
    public int compare(Double o1, Double o2) {
        // Each comparison goes through the call site in slot 3, so sorting with this comparator
        // fails whenever that slot holds a linkage error.
        return invokeCompare(this, o1, o2);
    }



    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }





    private static void invokeConstructor(LocalePriorityList$1 instance) {
        // Slot 0 caches the constructor call site. The bootstrap receives, in order, the lookup,
        // the name __constructor__, the (LocalePriorityList$1)void site type, the body handle and
        // a trailing 0. A LinkageError during linking is cached too, so every later construction
        // rethrows it.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(
                        0,
                        Linkage$.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "__constructor__",
                                constructorType(),
                                constructorHandle(),
                                0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        // The site type returns void, so there is no result. invokeExact still needs the exact
        // single-argument shape.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches InvokeDynamicSupport.bootstrap, which the constructor and compare sites
        // share. Init uses the separate bootstrapInit handle in slot 6.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked =
                        Linkage$.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                                null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * These must match bootstrap's declared parameters exactly. Otherwise findStatic throws
     * NoSuchMethodException, which failure turns into a NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            MethodHandle.class,
            int.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver is the first parameter because the site target takes the instance. This matches
     * the handle findSpecial produces for the no-argument body.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {LocalePriorityList$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        // findSpecial with this class as caller binds the private body directly, without virtual
        // dispatch. The handle's type is (LocalePriorityList$1)void.
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked =
                        Linkage$.keep(
                                2,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                LocalePriorityList$1.class,
                                                "$$robo$$android_icu_util_LocalePriorityList_1$__constructor__",
                                                noArgVoidType(),
                                                LocalePriorityList$1.class),
                                null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgVoidType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static int invokeCompare(LocalePriorityList$1 instance, Double first, Double second) {
        // Slot 3 caches the compare call site. It is built like the constructor site, but with the
        // (LocalePriorityList$1, Double, Double)int type and compareHandle as the body.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked =
                        Linkage$.keep(
                                3,
                                Linkage$.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "compare",
                                        compareSiteType(),
                                        compareHandle(),
                                        0),
                                null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            // invokeExact requires the int cast and the exact argument types. Any throwable from
            // the target reaches the caller unchanged through pass.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(instance, first, second);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType compareSiteType() {
        Class<?>[] parameters = {LocalePriorityList$1.class, Double.class, Double.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static MethodHandle compareHandle() {
        // Slot 4 caches a handle of type (LocalePriorityList$1, Double, Double)int on the private
        // compare body, matching compareSiteType.
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked =
                        Linkage$.keep(
                                4,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                LocalePriorityList$1.class,
                                                "$$robo$$android_icu_util_LocalePriorityList_1$compare",
                                                compareType(),
                                                LocalePriorityList$1.class),
                                null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType compareType() {
        Class<?>[] parameters = {Double.class, Double.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static Object invokeInit(LocalePriorityList$1 instance) {
        // Slot 5 holds the init site. Unlike the constructor and compare sites, it uses the
        // three-argument bootstrapInit and passes no body handle.
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked =
                        Linkage$.keep(
                                5,
                                Linkage$.site(
                                        initBootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "initializing",
                                        initSiteType()),
                                null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked =
                        Linkage$.keep(
                                6,
                                MethodHandles.lookup()
                                        .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                                null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {LocalePriorityList$1.class};
        return MethodType.methodType(Object.class, parameters);
    }






    private static final class Linkage$ {
        /**
         * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 compare site, 4 compare
         * handle, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // The first writer wins and losers return the stored entry, so concurrent first calls
            // settle on one outcome.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown as the same instance on every access. Linking is never
            // retried.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the site MethodType. A mismatched target is rejected here rather
                // than failing later in the callers' invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap that cannot take a Lookup first. The result then passes
                // through an identity handle of the requested class, which casts it to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An IllegalAccessException with no cause becomes an IllegalAccessError with the same
            // message and the exception as its cause. Other reflective exceptions without a more
            // specific mapping fall back to IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
