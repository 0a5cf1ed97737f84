/*
 * Implements a Parcelable.Creator for UserHandle in which the constructor, createFromParcel and
 * newArray do not run their bodies directly: each hands its receiver and arguments to a static
 * call method that invokes the target of a lazily linked CallSite. On first use, each call method
 * asks InvokeDynamicSupport.bootstrap for a CallSite, passing a special handle to the matching
 * private $$robo$$ body, and later calls reuse that CallSite. Construction first fills
 * __robo_data__ through a second CallSite built by bootstrapInit, then dispatches the constructor
 * body. Every handle, CallSite and linkage failure is stored once per index in the static Linkage
 * table, which all instances share.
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

@DoNotMock("This class is final. Consider either:\n" + 
        "1. Using the real class.\n" + 
        "2. If it's a pure data class, adding a Robolectric Builder for it.\n" + 
        "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class UserHandle$1 implements Parcelable.Creator<UserHandle>, ShadowedObject {
    /**
     * Holds the object returned by the initializing CallSite; it stays null until $$robo$init runs
     * and is read back through $$robo$getData.
     */
    public transient Object __robo_data__;

    /**
     * __robo_data__ is filled before the constructor body is dispatched, so that body's CallSite
     * target runs with the data already set.
     */
    UserHandle$1() {
        $$robo$init();
        callConstructor(this);
    }

    /**
     * Calls the empty body directly and does not go through the CallSite that callConstructor
     * uses.
     */
    private void __constructor__() {
        $$robo$$android_os_UserHandle_1$__constructor__();
    }

    @Override
    public UserHandle createFromParcel(Parcel in) {
        // The result comes from whatever target the bootstrap put in the CallSite for cell 3; the
        // handle it is given builds new UserHandle(in).
        return callCreateFromParcel(this, in);
    }

    @Override
    public UserHandle[] newArray(int size) {
        // size is passed on unchanged; if the target runs the private body, a negative size throws
        // NegativeArraySizeException there.
        return callNewArray(this, size);
    }

    protected void $$robo$init() {
        // The null check skips the call once data is set, so repeated calls do not reinitialize;
        // if the CallSite returns null, the next call tries again.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private void $$robo$$android_os_UserHandle_1$__constructor__() {
    }

    private final UserHandle $$robo$$android_os_UserHandle_1$createFromParcel(Parcel in) {
        return new UserHandle(in);
    }

    private final UserHandle[] $$robo$$android_os_UserHandle_1$newArray(int size) {
        return new UserHandle[size];
    }

    /**
     * Each call method follows the same pattern: read its cell, and build and store the CallSite
     * only if the cell is empty. A LinkageError thrown while building is stored too, so if
     * bootstrap fails on the first construction, every later construction rethrows that same error
     * without retrying.
     */
    private static void callConstructor(UserHandle$1 from_constructor) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments line up with bootstrapType: a Lookup, the name, the site type, the
                // target handle and a trailing int.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(from_constructor);
        } catch (Throwable __rethrow) {
            // pass rethrows any Throwable from invokeExact unwrapped, checked ones included; the
            // throw keyword is there only because pass never returns normally.
            throw Linkage.pass(__rethrow);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 holds the one bootstrap handle shared by the CallSites in cells 0, 3 and
                // 5.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into the matching LinkageError, so
                // callers see one kind of failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // These types must match bootstrap's declared signature exactly, or findStatic fails.
        Class<?>[] parameterList = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameterList);
    }

    /**
     * The receiver appears as an explicit first parameter; site() rejects any CallSite whose
     * target type differs from this.
     */
    private static MethodType constructorType() {
        Class<?>[] parameterList = {UserHandle$1.class};
        return MethodType.methodType(void.class, parameterList);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial prepends the receiver to voidNoArgsType, giving (UserHandle$1)void,
                // which equals constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(UserHandle$1.class, "$$robo$$android_os_UserHandle_1$__constructor__", voidNoArgsType(), UserHandle$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType voidNoArgsType() {
        Class<?>[] parameterList = {};
        return MethodType.methodType(void.class, parameterList);
    }

    private static UserHandle callCreateFromParcel(UserHandle$1 from_createFromParcel, Parcel in) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (UserHandle$1, Parcel)UserHandle, so the cast to
            // UserHandle is required; without it the call throws WrongMethodTypeException.
            return (UserHandle) ((CallSite) linked.get()).getTarget().invokeExact(from_createFromParcel, in);
        } catch (Throwable __rethrow) {
            throw Linkage.pass(__rethrow);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameterList = {UserHandle$1.class, Parcel.class};
        return MethodType.methodType(UserHandle.class, parameterList);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(UserHandle$1.class, "$$robo$$android_os_UserHandle_1$createFromParcel", createFromParcelType(), UserHandle$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        Class<?>[] parameterList = {Parcel.class};
        return MethodType.methodType(UserHandle.class, parameterList);
    }

    /**
     * Uses cell 5 for the CallSite and cell 6 for the handle to the private newArray body.
     */
    private static UserHandle[] callNewArray(UserHandle$1 from_newArray, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (UserHandle[]) ((CallSite) linked.get()).getTarget().invokeExact(from_newArray, size);
        } catch (Throwable __rethrow) {
            throw Linkage.pass(__rethrow);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameterList = {UserHandle$1.class, int.class};
        return MethodType.methodType(UserHandle[].class, parameterList);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(UserHandle$1.class, "$$robo$$android_os_UserHandle_1$newArray", newArrayType(), UserHandle$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] parameterList = {int.class};
        return MethodType.methodType(UserHandle[].class, parameterList);
    }

    private static Object callInitializing(UserHandle$1 from_init) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // Unlike the other sites, this bootstrap gets only a lookup, a name and a type,
                // with no target handle.
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(from_init);
        } catch (Throwable __rethrow) {
            throw Linkage.pass(__rethrow);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameterList = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterList);
    }

    private static MethodType initializingType() {
        Class<?>[] parameterList = {UserHandle$1.class};
        return MethodType.methodType(Object.class, parameterList);
    }

    // Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * There are nine cells for indices 0 to 8; a new CallSite or handle needs its own index
         * and a larger array.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        private final Object value;

        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry. Reading the cell back means a thread
            // that lost the race uses the winner's value rather than its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        private Object get() {
            // A stored failure is thrown again on every use rather than linking again.
            if (error != null) { throw error; }
            return value;
        }

        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                // args holds (lookup, name, type, ...), so args[2] is the expected site type; for
                // callNewArray that is (UserHandle$1,int)UserHandle[].
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
            throw e;
            } catch (Throwable t) {
            throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. It then calls
         * the bootstrap and passes the result through an identity handle of the class in args[2],
         * which converts the value to that type.
         */
        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
            throw e;
            } catch (Throwable t) {
            throw new BootstrapMethodError(t);
            }
        }

        private static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error: NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
            // NoSuchFieldError and IllegalAccessException becomes IllegalAccessError, each with
            // the same message and with the cause attached. Any other exception becomes
            // IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError le = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) le = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) le = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) le = new NoSuchFieldError(cause.getMessage());
            le.initCause(cause.getCause() == null ? cause : cause.getCause());
            return le;
        }

        /**
         * The unchecked cast to T means the compiler demands no throws clause, so checked
         * exceptions leave the call methods unchanged.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
