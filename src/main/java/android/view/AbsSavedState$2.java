/*
 * Implements Parcelable.Creator for AbsSavedState, with construction, createFromParcel and
 * newArray each routed through a call site that Robolectric's InvokeDynamicSupport links lazily.
 * Each public method calls a static invoke helper, which links its site on first use by handing
 * the bootstrap a special handle to the matching private $$robo$$ method, then calls the site's
 * target with the receiver and arguments. The reading logic accepts only a parcel whose super
 * state is null and answers with the shared AbsSavedState.EMPTY_STATE. Linked sites, handles and
 * linking errors live in nine cells of Linkage.cells, shared by all instances, and the
 * initializing site runs before the constructor site.
 */
package android.view;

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

@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
                + " it"
)
public class AbsSavedState$2 implements Parcelable.Creator<AbsSavedState>, ShadowedObject {
    /**
     * Filled with whatever the initializing call site returns and exposed through $$robo$getData;
     * being transient, Java serialization leaves it out.
     */
    public transient Object __robo_data__;

    /**
     * Empty target of the handle in cell 2, so the constructor site is given a method that does
     * nothing by itself.
     */
    private void $$robo$$android_view_AbsSavedState_2$__constructor__() {}

    /**
     * Reads one Parcelable with a null class loader and rejects any non-null super state with
     * IllegalStateException. A parcel holding a null parcelable yields the shared EMPTY_STATE, so
     * every successful read returns that same instance, not a new object.
     */
    private final AbsSavedState $$robo$$android_view_AbsSavedState_2$createFromParcel(Parcel in) {
        Parcelable superState = in.readParcelable((ClassLoader)null);
        if (superState != null) {
            throw new IllegalStateException("superState must be null");
        } else {
            return AbsSavedState.EMPTY_STATE;
        }
    }

    /**
     * The array's slots all start null; a negative size throws NegativeArraySizeException.
     */
    private final AbsSavedState[] $$robo$$android_view_AbsSavedState_2$newArray(int size) {
        return new AbsSavedState[size];
    }

    private void __constructor__() {
        $$robo$$android_view_AbsSavedState_2$__constructor__();
    }

    AbsSavedState$2() {
        // Filling __robo_data__ first means the constructor site's target runs with the data
        // already in place.
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public AbsSavedState createFromParcel(final Parcel parcel) {
        // The parcel reaches the private reading method only through the site in cell 3, whose
        // target the bootstrap chooses.
        return invokeCreateFromParcel(this, parcel);
    }

    @Override
    public AbsSavedState[] newArray(final int i) {
        // Takes the same route as createFromParcel, through the site in cell 5.
        return invokeNewArray(this, i);
    }

    protected void $$robo$init() {
        // Guarded so init links and runs at most once per instance; a second call keeps the stored
        // value.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0: on first use, links the constructor site with the shared bootstrap, the name
     * "__constructor__", the type (AbsSavedState$2)void, the handle from cell 2 and a trailing 0.
     * A LinkageError is stored instead, so later constructions rethrow it without relinking.
     */
    private static void invokeConstructor(final AbsSavedState$2 instance) {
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

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, used to link the constructor,
     * createFromParcel and newArray sites alike, so a failure here breaks all three.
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
     * These five parameter types and the CallSite return must equal bootstrap's declared
     * signature, or findStatic fails and failure reports NoSuchMethodError.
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
        Class[] parameters = new Class[]{AbsSavedState$2.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 2: findSpecial with AbsSavedState$2 as caller gives a non-virtual handle to the private
     * empty method, its receiver becoming the first parameter.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = (Linkage)Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        2,
                        MethodHandles.lookup()
                                .findSpecial(
                                        AbsSavedState$2.class,
                                        "$$robo$$android_view_AbsSavedState_2$__constructor__",
                                        noArgsType(),
                                        AbsSavedState$2.class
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
     * Cell 3: links the createFromParcel site with type (AbsSavedState$2,Parcel)AbsSavedState and
     * the handle from cell 4; linking errors are cached in cell 3 and rethrown on every later
     * read.
     */
    private static AbsSavedState invokeCreateFromParcel(final AbsSavedState$2 instance, final Parcel parcel) {
        Linkage linked = (Linkage)Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        3,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "createFromParcel",
                                createFromParcelSiteType(),
                                createFromParcelHandle(),
                                0
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            // The cast to AbsSavedState makes the call's symbolic type match the site type
            // exactly, as invokeExact demands; an IllegalStateException from the reading method
            // passes through pass unwrapped.
            return (AbsSavedState)((CallSite)linked.get()).getTarget().invokeExact(instance, parcel);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Includes the receiver as first parameter, while createFromParcelHandleType leaves it out;
     * findSpecial adds it, so the handle and site types end up equal, which Linkage.site requires.
     */
    private static MethodType createFromParcelSiteType() {
        Class[] parameters = new Class[]{AbsSavedState$2.class, Parcel.class};
        return MethodType.methodType(AbsSavedState.class, parameters);
    }

    /**
     * Cell 4 caches the special handle to the private reading method, or the LinkageError from
     * failing to find it.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = (Linkage)Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        4,
                        MethodHandles.lookup()
                                .findSpecial(
                                        AbsSavedState$2.class,
                                        "$$robo$$android_view_AbsSavedState_2$createFromParcel",
                                        createFromParcelHandleType(),
                                        AbsSavedState$2.class
                                ),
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

    /**
     * Receiver-free type for findSpecial; with AbsSavedState$2 prepended it becomes
     * (AbsSavedState$2,Parcel)AbsSavedState.
     */
    private static MethodType createFromParcelHandleType() {
        Class[] parameters = new Class[]{Parcel.class};
        return MethodType.methodType(AbsSavedState.class, parameters);
    }

    /**
     * Cell 5: links the newArray site with type (AbsSavedState$2,int)AbsSavedState[] and the
     * handle from cell 6, caching any LinkageError for reuse.
     */
    private static AbsSavedState[] invokeNewArray(final AbsSavedState$2 instance, final int size) {
        Linkage linked = (Linkage)Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        5,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "newArray",
                                newArraySiteType(),
                                newArrayHandle(),
                                0
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            // size stays a primitive int so the call's type is exactly
            // (AbsSavedState$2,int)AbsSavedState[]; for example size 3 returns a three-slot array
            // of nulls from the private method.
            return (AbsSavedState[])((CallSite)linked.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        Class[] parameters = new Class[]{AbsSavedState$2.class, int.class};
        return MethodType.methodType(AbsSavedState[].class, parameters);
    }

    /**
     * Cell 6 caches the special handle to the private array method, or the error from looking it
     * up.
     */
    private static MethodHandle newArrayHandle() {
        Linkage linked = (Linkage)Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        6,
                        MethodHandles.lookup()
                                .findSpecial(
                                        AbsSavedState$2.class,
                                        "$$robo$$android_view_AbsSavedState_2$newArray",
                                        newArrayHandleType(),
                                        AbsSavedState$2.class
                                ),
                        null
                );
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * With the receiver prepended by findSpecial this becomes
     * (AbsSavedState$2,int)AbsSavedState[], equal to newArraySiteType.
     */
    private static MethodType newArrayHandleType() {
        Class[] parameters = new Class[]{int.class};
        return MethodType.methodType(AbsSavedState[].class, parameters);
    }

    /**
     * Cell 7: links the initializing site through the three-argument bootstrapInit with type
     * (AbsSavedState$2)Object; its return value is what $$robo$init stores.
     */
    private static Object invokeInitializing(final AbsSavedState$2 instance) {
        Linkage linked = (Linkage)Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        7,
                        Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8 holds the static bootstrapInit handle; reflective failures become LinkageErrors
     * through failure and are cached.
     */
    private static MethodHandle initializingBootstrapHandle() {
        Linkage linked = (Linkage)Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Must match bootstrapInit's declared (Lookup,String,MethodType)CallSite signature for
     * findStatic to succeed.
     */
    private static MethodType initializingBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class[] parameters = new Class[]{AbsSavedState$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the linkage error it failed with.
    private static final class Linkage {
        /**
         * Nine cells: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4
         * createFromParcel site and handle, 5 and 6 newArray site and handle, 7 initializing site,
         * 8 bootstrapInit; null means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet into an empty cell succeeds, and the method returns the
         * cell's current content, so threads racing to link one cell all end up with the same
         * entry.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage)cells.get(cell);
        }

        /**
         * Rethrows a cached error on each call, so a cell that failed to link stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the site's MethodType; a mismatching target type or a non-CallSite
         * result is thrown inside the try and therefore reaches the caller wrapped in
         * BootstrapMethodError, while Errors from the bootstrap pass through untouched.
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
         * Requires at least two bootstrap parameters, the first a Lookup, and passes the result
         * through an identity handle typed by the class in arguments[2], which throws on a
         * mismatch.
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
         * Returns a LinkageError cause directly; otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError to match the exception, defaulting to
         * IncompatibleClassChangeError, and chains the original cause or the exception itself.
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
         * Erasure turns the cast to T into a no-op, so any Throwable, checked or not, is rethrown
         * unchanged; the return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
