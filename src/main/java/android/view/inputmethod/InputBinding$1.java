/*
 * Implements the Parcelable.Creator for InputBinding, but each public method only forwards to a
 * static site helper. That helper lazily links a CallSite through a bootstrap handle looked up on
 * InvokeDynamicSupport, then invokes the site's target. The real method bodies live in private
 * $$robo$$ methods, which are passed to the bootstrap as method handles. Linked sites, handles and
 * linkage failures are cached in nine indexed cells shared by every instance. Construction first
 * fills the per-instance data through the "initializing" site and only then runs the constructor
 * site.
 */
package android.view.inputmethod;

import android.os.Parcel;
import android.os.Parcelable;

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
 * Error Prone reports any mocking of this type and shows this string as its message.
 */
@DoNotMock("This class is final. Consider either:\n" +
            "1. Using the real class.\n" +
            "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
            "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class InputBinding$1 implements Parcelable.Creator<InputBinding>, ShadowedObject {

    /**
     * Holds the object returned by the "initializing" call site; $$robo$init sets it only while it
     * is null, and transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    InputBinding$1() {
        // Runs before constructorSite so the instance data already exists when the constructor
        // site's target receives this instance.
        $$robo$init();
        constructorSite(this);
    }

    @Override
    public InputBinding createFromParcel(Parcel parcel) {
        // The site's target receives this instance as its first argument; which code it finally
        // runs is decided by the bootstrap, which is given the handle to the private body.
        return createFromParcelSite(this, parcel);
    }

    @Override
    public InputBinding[] newArray(int size) {
        return newArraySite(this, size);
    }

    protected void $$robo$init() {
        // The null check makes repeated calls keep the first data object rather than linking and
        // replacing it.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Uses cell 0; only LinkageError is caught while linking because Linkage.site turns every
     * other Throwable into BootstrapMethodError, so each failure is cached and rethrown by get on
     * later calls.
     */
    private static void constructorSite(InputBinding$1 instance) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The arguments follow bootstrapType's five parameters in order: lookup, name,
                // call type, implementation handle and an int flag of 0.
                linkage = Linkage.keep(0, Linkage.site($$robo$bootstrap(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle for the constructor, createFromParcel and newArray sites;
     * a failed lookup is stored as a LinkageError so every later site rethrows that same error.
     */
    private static java.lang.invoke.MethodHandle $$robo$bootstrap() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error_reflective) {
                linkage = Linkage.keep(1, null, Linkage.failure(error_reflective));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
    }

    private void __constructor__() {
        // Calls the body directly, without going through the call site.
        $$robo$$android_view_inputmethod_InputBinding_1$__constructor__();
    }

    private static java.lang.invoke.MethodType constructorType() {
        return MethodType.methodType(void.class, new Class[] { InputBinding$1.class });
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as caller gives a non-virtual handle to the private
                // body; the receiver becomes its first parameter, so the handle's type is
                // (InputBinding$1)void, the same as constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(InputBinding$1.class, "$$robo$$android_view_inputmethod_InputBinding_1$__constructor__", constructorImplType(), InputBinding$1.class), null);
            } catch (ReflectiveOperationException error_reflective) {
                linkage = Linkage.keep(2, null, Linkage.failure(error_reflective));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType constructorImplType() {
        return MethodType.methodType(void.class, new Class[] {  });
    }

    /**
     * Empty body: the creator has no fields of its own to set up.
     */
    private void $$robo$$android_view_inputmethod_InputBinding_1$__constructor__() {
    }

    /**
     * Same pattern as constructorSite, using cell 3 for the site and cell 4 for the body handle.
     */
    private static InputBinding createFromParcelSite(InputBinding$1 instance, Parcel parcel) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site($$robo$bootstrap(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            // The cast and invokeExact depend on createFromParcelType exactly: (InputBinding$1,
            // Parcel) returning InputBinding.
            return (InputBinding) ((CallSite) linkage.get()).getTarget().invokeExact(instance, parcel);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelType() {
        return MethodType.methodType(InputBinding.class, new Class[] { InputBinding$1.class, Parcel.class });
    }

    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(InputBinding$1.class, "$$robo$$android_view_inputmethod_InputBinding_1$createFromParcel", createFromParcelImplType(), InputBinding$1.class), null);
            } catch (ReflectiveOperationException error_reflective) {
                linkage = Linkage.keep(4, null, Linkage.failure(error_reflective));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType createFromParcelImplType() {
        return MethodType.methodType(InputBinding.class, new Class[] { Parcel.class });
    }

    private final InputBinding $$robo$$android_view_inputmethod_InputBinding_1$createFromParcel(Parcel source) {
        // Every field is read inside InputBinding's Parcel constructor, so the parcel must be
        // positioned where the matching write began.
        return new InputBinding(source);
    }

    /**
     * Uses cell 5 for the site and cell 6 for the body handle; the int size reaches the target
     * unboxed because invokeExact keeps the primitive type.
     */
    private static InputBinding[] newArraySite(InputBinding$1 instance, int size) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site($$robo$bootstrap(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (InputBinding[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    private static java.lang.invoke.MethodType newArrayType() {
        return MethodType.methodType(InputBinding[].class, new Class[] { InputBinding$1.class, int.class });
    }

    private static java.lang.invoke.MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(InputBinding$1.class, "$$robo$$android_view_inputmethod_InputBinding_1$newArray", newArrayImplType(), InputBinding$1.class), null);
            } catch (ReflectiveOperationException error_reflective) {
                linkage = Linkage.keep(6, null, Linkage.failure(error_reflective));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType newArrayImplType() {
        return MethodType.methodType(InputBinding[].class, new Class[] { int.class });
    }

    private final InputBinding[] $$robo$$android_view_inputmethod_InputBinding_1$newArray(int size) {
        // Elements start as null; a negative size throws NegativeArraySizeException from the body,
        // and pass propagates it unchanged.
        return new InputBinding[size];
    }

    /**
     * Links through a separate three-parameter bootstrap with no implementation handle, in cells 7
     * and 8; the returned object becomes __robo_data__.
     */
    private static Object initSite(InputBinding$1 instance) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                // With only three arguments, args[2] is initType, which Linkage.site compares
                // against the target's type.
                linkage = Linkage.keep(7, Linkage.site($$robo$initBootstrap(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    private static java.lang.invoke.MethodHandle $$robo$initBootstrap() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error_reflective) {
                linkage = Linkage.keep(8, null, Linkage.failure(error_reflective));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static java.lang.invoke.MethodType initType() {
        return MethodType.methodType(Object.class, new Class[] { InputBinding$1.class });
    }

    // Caches each linked call site or handle once, remembering linkage failures so they are rethrown on every use.
    private static final class Linkage {
        /**
         * Cell indexes: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4
         * createFromParcel, 5 and 6 newArray, 7 init site, 8 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer for a cell wins; if two threads link cell 3 at once, both
            // build a site, but each then reads back the single stored entry, so all callers share
            // one site or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure throws the same error instance on every use instead of retrying the
            // lookup.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the given arguments and accepts the result only if it is a
         * CallSite whose target type equals args[2], the requested call type.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                // Errors, including linkage errors, propagate unchanged; any other Throwable is
                // wrapped in BootstrapMethodError so the callers' LinkageError handlers cache it.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup; its result is
         * passed through an identity handle of class args[2], so a mismatched result throws and is
         * wrapped as BootstrapMethodError.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError; for example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is, without wrapping.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the fallback for any reflective exception not
            // matched by the checks below.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The unchecked cast lets T be inferred as RuntimeException, so checked throwables from
         * invokeExact are rethrown unchanged; the return type lets callers write throw so the
         * compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
