/*
 * Supplies the Parcelable.Creator for CellIdentityWcdma: the private body builds the object with
 * CellIdentityWcdma(Parcel, null), and newArray allocates a typed array. The public constructor,
 * createFromParcel and newArray do not run these bodies themselves. Each one fetches a CallSite
 * that InvokeDynamicSupport.bootstrap builds from a findSpecial handle to the matching private
 * $$robo$$ method, then invokes that site's target. Before the constructor site runs, $$robo$init
 * fills __robo_data__ from a separate site built by bootstrapInit. Call sites, handles and link
 * failures are stored in the nine slots of Linkage.cells, and every later call reuses the first
 * entry stored in a slot.
 */
package android.telephony;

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

@DoNotMock(        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CellIdentityWcdma$1 implements Parcelable.Creator<CellIdentityWcdma>, ShadowedObject {
    /**
     * Holds what the "initializing" call site returned for this instance; $$robo$getData hands it
     * out through ShadowedObject, and transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_telephony_CellIdentityWcdma_1$__constructor__() {
    }

    /**
     * Reached through the createFromParcel call site; it reads nothing itself, leaving all parcel
     * reading to the CellIdentityWcdma constructor, whose second argument is passed as null.
     */
    private final CellIdentityWcdma $$robo$$android_telephony_CellIdentityWcdma_1$createFromParcel(Parcel in) {
        return new CellIdentityWcdma(in, null);
    }

    /**
     * Reached through the newArray call site; size 0 yields an empty array, and a negative size
     * throws NegativeArraySizeException, which Linkage.pass hands to the caller unwrapped.
     */
    private final CellIdentityWcdma[] $$robo$$android_telephony_CellIdentityWcdma_1$newArray(int size) {
        return new CellIdentityWcdma[size];
    }

    private void __constructor__() {
        $$robo$$android_telephony_CellIdentityWcdma_1$__constructor__();
    }

    /**
     * Dispatches the constructor body through the instrumented call site.
     */
    CellIdentityWcdma$1() {
        // Runs first so that __robo_data__ is already set when the constructor call site runs the
        // body.
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public CellIdentityWcdma createFromParcel(Parcel parcel) {
        return invokeCreateFromParcel(this, parcel);
    }

    @Override
    public CellIdentityWcdma[] newArray(int i) {
        return invokeNewArray(this, i);
    }

    protected void $$robo$init() {
        // Only a null field triggers the call, so repeated calls keep the first result; a null
        // result leaves the field null, and the site is called again next time.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 holds the call site; building it on first use also fills slot 1 through
     * bootstrapHandle and slot 2 through constructorHandle.
     */
    private static void invokeConstructor(CellIdentityWcdma$1 creator) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Arguments follow bootstrapType in order: lookup, call name, expected target
                // type, implementation handle and a trailing int 0; site rejects a result whose
                // target type is not constructorType.
                Object callSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
                linkage = Linkage.keep(0, callSite, null);
            } catch (LinkageError error) {
                // The error is cached, not thrown here, so this call and every later construction
                // rethrow the same error from linkage.get without linking again.
                linkage = Linkage.keep(0, null, error);
            }
        }

        try {
            Object target = linkage.get();
            ((CallSite)target).getTarget().invokeExact(creator);

        } catch (Throwable thrown) {
            // pass never returns normally; the throw keyword only marks this path as ending, and
            // the original throwable, checked or not, propagates without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                Object handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                linkage = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException exception) {
                // A failed lookup is turned into the matching LinkageError by failure, so a
                // missing bootstrap method is cached and reported as NoSuchMethodError.
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linkage.get();
    }

    /**
     * findStatic needs this exact type, (Lookup, String, MethodType, MethodHandle, int) returning
     * CallSite, matching the five values that site passes after the handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[]{CellIdentityWcdma$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial, with this class as the special caller, binds the private body
                // without virtual dispatch and prepends the receiver, giving
                // (CellIdentityWcdma$1)void, which equals constructorType.
                Object handle = MethodHandles.lookup().findSpecial(CellIdentityWcdma$1.class, "$$robo$$android_telephony_CellIdentityWcdma_1$__constructor__", noArgVoidType(), CellIdentityWcdma$1.class);
                linkage = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle)linkage.get();
    }

    private static MethodType noArgVoidType() {
        Class<?>[] parameters = new Class<?>[0];
        return MethodType.methodType(void.class, parameters);
    }

    private static CellIdentityWcdma invokeCreateFromParcel(CellIdentityWcdma$1 creator, Parcel parcel) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0);
                linkage = Linkage.keep(3, callSite, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }

        try {
            Object target = linkage.get();
            // invokeExact needs the call's static type to match exactly: the two arguments and the
            // cast give (CellIdentityWcdma$1, Parcel)CellIdentityWcdma, which is
            // createFromParcelType; without the cast the call throws WrongMethodTypeException.
            return (CellIdentityWcdma)((CallSite)target).getTarget().invokeExact(creator, parcel);

        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelType() {
        Class<?>[] parameters = new Class<?>[]{CellIdentityWcdma$1.class, Parcel.class};
        return MethodType.methodType(CellIdentityWcdma.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                Object handle = MethodHandles.lookup().findSpecial(CellIdentityWcdma$1.class, "$$robo$$android_telephony_CellIdentityWcdma_1$createFromParcel", parcelResultType(), CellIdentityWcdma$1.class);
                linkage = Linkage.keep(4, handle, null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle)linkage.get();
    }

    /**
     * Leaves out the receiver because findSpecial adds it, giving (CellIdentityWcdma$1,
     * Parcel)CellIdentityWcdma.
     */
    private static MethodType parcelResultType() {
        Class<?>[] parameters = new Class<?>[]{Parcel.class};
        return MethodType.methodType(CellIdentityWcdma.class, parameters);
    }

    private static CellIdentityWcdma[] invokeNewArray(CellIdentityWcdma$1 creator, int size) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0);
                linkage = Linkage.keep(5, callSite, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }

        try {
            Object target = linkage.get();
            return (CellIdentityWcdma[])((CallSite)target).getTarget().invokeExact(creator, size);

        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = new Class<?>[]{CellIdentityWcdma$1.class, int.class};
        return MethodType.methodType(CellIdentityWcdma[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                Object handle = MethodHandles.lookup().findSpecial(CellIdentityWcdma$1.class, "$$robo$$android_telephony_CellIdentityWcdma_1$newArray", intArrayResultType(), CellIdentityWcdma$1.class);
                linkage = Linkage.keep(6, handle, null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }

        return (MethodHandle)linkage.get();
    }

    private static MethodType intArrayResultType() {
        Class<?>[] parameters = new Class<?>[]{int.class};
        return MethodType.methodType(CellIdentityWcdma[].class, parameters);
    }

    /**
     * This site comes from bootstrapInit, which takes only a lookup, a name and a type, so no
     * implementation handle or trailing int is passed; slot 7 holds the site and slot 8 holds that
     * bootstrap.
     */
    private static Object invokeInitializing(CellIdentityWcdma$1 creator) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType());
                linkage = Linkage.keep(7, callSite, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }

        try {
            Object target = linkage.get();
            // The (Object) cast fixes the call's return type to Object, as initializingType
            // declares, which invokeExact requires.
            return (Object)((CallSite)target).getTarget().invokeExact(creator);

        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                Object handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
                linkage = Linkage.keep(8, handle, null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(8, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }

        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = new Class<?>[]{CellIdentityWcdma$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Caches each lazily linked call site or handle, or the error that linking it raised.
     */
    private static final class Linkage {
        /**
         * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * createFromParcel site, 4 its body handle, 5 newArray site, 6 its body handle, 7
         * initializing site, 8 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value1, LinkageError error1) {
            this.value = value1;
            this.error = error1;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets the first writer win; a thread that loses the race
            // drops its own result and returns the stored one, so all callers share one site or
            // one error per slot.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * In every call shown here, args[2] is the expected MethodType, so a CallSite whose target
         * has a different type is rejected.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object made = handle.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is Lookup; its result
         * goes through an identity handle for the class in args[2], so a result of another class
         * fails.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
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
         * A LinkageError cause is returned as it is; otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError, each keeping the message.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }

                // The cause is the exception's own cause when present, otherwise the exception
                // itself, so the reflective detail stays reachable.
                error.initCause(exception.getCause() == null ? exception : exception.getCause());
                return error;
            }
        }

        /**
         * Rethrows any throwable without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so nothing is tested at run time; where the
            // result is thrown, T is inferred as RuntimeException, letting checked exceptions
            // leave methods that declare none.
            throw (T) thrown;
        }
    }
}
