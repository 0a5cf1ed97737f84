/*
 * Supplies the Parcelable.Creator for CellInfo: it reads a leading int tag and passes the rest of
 * the parcel to the GSM, CDMA, LTE or WCDMA subclass reader. The tag reading, the array allocation
 * and the constructor body all sit in private $$robo$$ methods. The public entry points reach
 * those methods only through CallSites built by InvokeDynamicSupport from findSpecial handles.
 * Construction runs $$robo$init first, which fills __robo_data__ from a bootstrapInit site, and
 * then the constructor site. Nine Linkage.cells slots cache each site, handle or linking error
 * after its first resolution, and each call reuses the cached entry.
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
public class CellInfo$1 implements Parcelable.Creator<CellInfo>, ShadowedObject {
    /**
     * Receives the per-instance object from the "initializing" call site; transient excludes it
     * from Java serialization, and $$robo$getData exposes it.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_telephony_CellInfo_1$__constructor__() {
    }

    /**
     * Reached through the createFromParcel call site; it consumes exactly one int as the type tag
     * before a subclass reads the remaining fields.
     */
    private final CellInfo $$robo$$android_telephony_CellInfo_1$createFromParcel(Parcel in) {
          // The tag must come first in the parcel; every subclass reader below starts at the
          // position just after it.
          int type = in.readInt();
          switch (type) {
              // Each tag picks the createFromParcelBody of its subclass; for example, a tag equal
              // to CellInfo.TYPE_LTE leaves CellInfoLte to read everything that follows.
              case CellInfo.TYPE_GSM:
                return CellInfoGsm.createFromParcelBody(in);
              case CellInfo.TYPE_CDMA:
                return CellInfoCdma.createFromParcelBody(in);
              case CellInfo.TYPE_LTE:
                return CellInfoLte.createFromParcelBody(in);
              case CellInfo.TYPE_WCDMA:
                return CellInfoWcdma.createFromParcelBody(in);
              default:
                // A tag matching none of the four constants ends the read with this
                // RuntimeException; the tag int has already been consumed by then.
                throw new RuntimeException("Bad CellInfo Parcel");
          }
      }

    /**
     * Reached through the newArray call site; size 0 gives an empty array, and a negative size
     * throws NegativeArraySizeException, which Linkage.pass passes on unchanged.
     */
    private final CellInfo[] $$robo$$android_telephony_CellInfo_1$newArray(int size) {
        return new CellInfo[size];
    }

    private void __constructor__() {
        $$robo$$android_telephony_CellInfo_1$__constructor__();
    }

    /**
     * Dispatches the constructor body through the instrumented call site.
     */
    CellInfo$1() {
        // Must precede invokeConstructor so that __robo_data__ exists before the constructor body
        // is dispatched.
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public CellInfo createFromParcel(Parcel parcel) {
        return invokeCreateFromParcel(this, parcel);
    }

    @Override
    public CellInfo[] newArray(int i) {
        return invokeNewArray(this, i);
    }

    protected void $$robo$init() {
        // The guard makes repeated calls keep the first stored object; if the site returns null,
        // the next call asks again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * The first call links slot 0, and on the way bootstrapHandle fills slot 1 and
     * constructorHandle fills slot 2.
     */
    private static void invokeConstructor(CellInfo$1 creator) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The values match bootstrapType's parameters in order, and the trailing 0 fills
                // its int parameter; site then checks that the site's target type equals
                // constructorType.
                Object callSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
                linkage = Linkage.keep(0, callSite, null);
            } catch (LinkageError error) {
                // Caching the failure means each later construction rethrows this same error from
                // linkage.get instead of linking again.
                linkage = Linkage.keep(0, null, error);
            }
        }

        try {
            Object target = linkage.get();
            ((CallSite)target).getTarget().invokeExact(creator);

        } catch (Throwable thrown) {
            // pass throws the caught throwable itself, so checked exceptions escape undeclared and
            // nothing is wrapped; the throw keyword only marks this path as ending.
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
                // failure turns the reflective exception into a LinkageError, so this slot stores
                // an error that get rethrows on every use.
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linkage.get();
    }

    /**
     * The exact type findStatic must find on InvokeDynamicSupport.bootstrap: Lookup, String,
     * MethodType, MethodHandle, int, returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[]{CellInfo$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with CellInfo$1 as the special caller reaches the private body
                // directly and adds the receiver as the first parameter, so the handle type is
                // (CellInfo$1)void.
                Object handle = MethodHandles.lookup().findSpecial(CellInfo$1.class, "$$robo$$android_telephony_CellInfo_1$__constructor__", noArgVoidType(), CellInfo$1.class);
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

    private static CellInfo invokeCreateFromParcel(CellInfo$1 creator, Parcel parcel) {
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
            // The cast and the argument types make the call type (CellInfo$1, Parcel)CellInfo,
            // equal to createFromParcelType, as invokeExact demands; any mismatch throws
            // WrongMethodTypeException.
            return (CellInfo)((CallSite)target).getTarget().invokeExact(creator, parcel);

        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelType() {
        Class<?>[] parameters = new Class<?>[]{CellInfo$1.class, Parcel.class};
        return MethodType.methodType(CellInfo.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                Object handle = MethodHandles.lookup().findSpecial(CellInfo$1.class, "$$robo$$android_telephony_CellInfo_1$createFromParcel", parcelResultType(), CellInfo$1.class);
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
     * The receiver is missing here because findSpecial prepends it, yielding (CellInfo$1,
     * Parcel)CellInfo.
     */
    private static MethodType parcelResultType() {
        Class<?>[] parameters = new Class<?>[]{Parcel.class};
        return MethodType.methodType(CellInfo.class, parameters);
    }

    private static CellInfo[] invokeNewArray(CellInfo$1 creator, int size) {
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
            // size is passed as a primitive int, so the call type matches (CellInfo$1,
            // int)CellInfo[] from newArrayType.
            return (CellInfo[])((CallSite)target).getTarget().invokeExact(creator, size);

        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = new Class<?>[]{CellInfo$1.class, int.class};
        return MethodType.methodType(CellInfo[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                Object handle = MethodHandles.lookup().findSpecial(CellInfo$1.class, "$$robo$$android_telephony_CellInfo_1$newArray", intArrayResultType(), CellInfo$1.class);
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
        return MethodType.methodType(CellInfo[].class, parameters);
    }

    /**
     * Links slot 7 through bootstrapInit, taken from slot 8, which receives only a lookup, a name
     * and a type; no body handle is involved.
     */
    private static Object invokeInitializing(CellInfo$1 creator) {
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
            // The (Object) cast gives the call an Object return type, matching initializingType
            // for invokeExact.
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
        Class<?>[] parameters = new Class<?>[]{CellInfo$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Caches each lazily linked call site or handle, or the error that linking it raised.
     */
    private static final class Linkage {
        /**
         * Nine slots, one per lazily resolved item: 0, 3, 5 and 7 are call sites, 1 and 8
         * bootstrap handles, and 2, 4 and 6 private body handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        /**
         * Non-null only when linking failed; value is then null, and get throws this error.
         */
        final LinkageError error;

        Linkage(Object value1, LinkageError error1) {
            this.value = value1;
            this.error = error1;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only a null slot is replaced, so after a race the loser's result is discarded and
            // the winner's entry is returned to both threads.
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
         * Calls the bootstrap with all args and accepts only a CallSite whose target type equals
         * args[2], the expected MethodType in every call shown here.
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
         * Requires a bootstrap whose first of at least two parameters is Lookup; the value it
         * returns is passed through identity for the class in args[2], which fails for a value of
         * another class.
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
         * Returns a LinkageError cause directly. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError for the matching reflective exception, or
         * IncompatibleClassChangeError for any other, each with the same message.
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

                // Keeps the reflective detail: the exception's cause if it has one, otherwise the
                // exception itself.
                error.initCause(exception.getCause() == null ? exception : exception.getCause());
                return error;
            }
        }

        /**
         * Rethrows any throwable without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The erased, unchecked cast performs no run-time test; at call sites T is inferred as
            // RuntimeException, so the original throwable leaves unchanged even when checked.
            throw (T) thrown;
        }
    }
}
