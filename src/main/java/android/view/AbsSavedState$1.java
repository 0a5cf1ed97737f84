/*
 * Builds an AbsSavedState subclass whose setup goes through call sites that Robolectric's
 * InvokeDynamicSupport links at run time, not through direct calls. The constructor first calls
 * $$robo$init, which links an "initializing" site once and stores what that site returns in
 * __robo_data__. It then calls invokeConstructor, which links a "__constructor__" site whose
 * bootstrap is handed a handle to the empty private method below. Every site and handle is fetched
 * lazily and kept in one of five numbered cells of Linkage.cells, shared by all instances. Linking
 * therefore happens once per class, and a linking failure is rethrown on every later use.
 */
package android.view;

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
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
                + " it"
)
public class AbsSavedState$1 extends AbsSavedState implements ShadowedObject {
    /**
     * Holds the object returned by the initializing call site; $$robo$getData hands it out, and
     * because it is transient, Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Target of the handle kept in cell 2; its body is empty, so the method given to the
     * constructor site does nothing on its own.
     */
    private void $$robo$$android_view_AbsSavedState_1$__constructor__() {}

    private void __constructor__() {
        $$robo$$android_view_AbsSavedState_1$__constructor__();
    }

    AbsSavedState$1() {
        // The cast to AbsSavedState$1 fixes which AbsSavedState constructor overload Java
        // resolves, since a bare null literal could match more than one reference parameter type.
        super((AbsSavedState$1)null);

        // Init runs before the constructor site, so __robo_data__ is already filled when the
        // site's target is invoked.
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    protected void $$robo$init() {
        // The null check makes init run at most once per instance: a second call keeps the stored
        // value and neither links nor invokes again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use, links cell 0 by passing the bootstrap handle, a lookup of this class, the
     * name, the site type (AbsSavedState$1)void, the target handle and a trailing 0. A
     * LinkageError from linking is stored in the cell, so every later construction throws that
     * same error without retrying.
     */
    private static void invokeConstructor(final AbsSavedState$1 instance) {
        Linkage linked = (Linkage)Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        0,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "__constructor__",
                                constructorType(),
                                constructorHandle(),
                                0
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        // invokeExact needs the target type to equal (AbsSavedState$1)void exactly, which
        // Linkage.site has already checked; anything the target throws, checked or not, leaves
        // through pass unchanged.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to the static InvokeDynamicSupport.bootstrap used to link the
     * constructor site; a reflective lookup failure is turned into the matching LinkageError by
     * failure and cached like any other error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = (Linkage)Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * The five parameter types and the CallSite return type must equal bootstrap's declared
     * signature, or findStatic throws NoSuchMethodException, which failure maps to
     * NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                MethodHandle.class,
                int.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class[] parameters = new Class[]{AbsSavedState$1.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with AbsSavedState$1 as caller yields a non-virtual handle to the private
     * method; the receiver becomes a leading parameter, so the handle's type is
     * (AbsSavedState$1)void, matching constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = (Linkage)Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        2,
                        MethodHandles.lookup()
                                .findSpecial(
                                        AbsSavedState$1.class,
                                        "$$robo$$android_view_AbsSavedState_1$__constructor__",
                                        noArgsType(),
                                        AbsSavedState$1.class
                                ),
                        null
                );
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType noArgsType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 3 holds the initializing site, linked with the three-argument bootstrapInit and the
     * type (AbsSavedState$1)Object; its result is what $$robo$init stores, and errors are cached
     * and rethrown as in invokeConstructor.
     */
    private static Object invokeInitializing(final AbsSavedState$1 instance) {
        Linkage linked = (Linkage)Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        3,
                        Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initializingBootstrapHandle() {
        Linkage linked = (Linkage)Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        4,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType initializingBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class[] parameters = new Class[]{AbsSavedState$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the linkage error it failed with.
    private static final class Linkage {
        /**
         * Five cells: 0 constructor site, 1 bootstrap handle, 2 constructor target handle, 3
         * initializing site, 4 bootstrapInit handle; a null cell means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty cell, and the method returns whatever the cell then
         * holds. If two threads link cell 0 at once, the second store fails and both get the first
         * thread's Linkage, so a single call site is used.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage)cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the requested MethodType, so a site whose target has another type is
         * refused. The ClassCastException and WrongMethodTypeException thrown inside the try are
         * caught by the Throwable clause and come out wrapped in BootstrapMethodError, while an
         * Error from the bootstrap passes through as is.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is a Lookup, then
         * feeds its result through an identity handle for the class in arguments[2], which throws
         * if the result has another type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the message is kept and the
         * exception is mapped: IllegalAccessException to IllegalAccessError, NoSuchMethodException
         * to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The new error's cause is the exception's own cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        /**
         * The cast to T is erased, so any Throwable, checked ones included, is rethrown unchanged;
         * the RuntimeException return type lets callers write throw pass(...) so Java treats the
         * catch block as ending there.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
