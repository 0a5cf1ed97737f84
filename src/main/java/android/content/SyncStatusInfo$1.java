/*
 * Supplies the Parcelable.Creator for SyncStatusInfo, routing construction, createFromParcel and
 * newArray through java.lang.invoke CallSites from InvokeDynamicSupport rather than running their
 * bodies directly. Each body lives in a private $$robo$$ method. A findSpecial handle to it is
 * given to the bootstrap, and the returned site's target is invoked with invokeExact. Bootstrap
 * handles, body handles and call sites are linked lazily and cached, success or failure, in nine
 * Linkage cells, so the first outcome sticks. Construction first stores the result of an init call
 * site in __robo_data__, then dispatches the constructor site.
 */
package android.content;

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
 * Acts as a ShadowedObject whose per-instance data, filled in the constructor, is read back
 * through $$robo$getData.
 */
@DoNotMock(value = "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a"
        + " Robolectric Shadow for it")
public class SyncStatusInfo$1 implements Parcelable.Creator<SyncStatusInfo>, ShadowedObject {
  
    /**
     * No-op constructor body, reached only through the call site in cell 0 via constructorHandle.
     */
    private void $$robo$$android_content_SyncStatusInfo_1$__constructor__() {}
    /**
     * createFromParcel body, bound through cell 4; it reads a SyncStatusInfo from the parcel with
     * its one-argument constructor.
     */
    private final SyncStatusInfo $$robo$$android_content_SyncStatusInfo_1$createFromParcel(Parcel in) { return new SyncStatusInfo(in); }
    /**
     * newArray body, bound through cell 6; size 0 yields an empty array, and a negative size
     * throws NegativeArraySizeException.
     */
    private final SyncStatusInfo[] $$robo$$android_content_SyncStatusInfo_1$newArray(int size) { return new SyncStatusInfo[size]; }

    private void __constructor__() {
        $$robo$$android_content_SyncStatusInfo_1$__constructor__();
    }

    /**
     * $$robo$init must come before invokeConstructor so that __robo_data__ is set before the
     * constructor site's target sees this instance.
     */
    SyncStatusInfo$1() {
        $$robo$init();
        invokeConstructor(SyncStatusInfo$1.this);
    }

    @Override
    public SyncStatusInfo createFromParcel(Parcel parcel) {
        // Goes through the call site cached in cell 3, so the bootstrap-supplied target decides
        // what runs, not a direct call to the body.
        return invokeCreateFromParcel(SyncStatusInfo$1.this, parcel);
    }

    @Override
    public SyncStatusInfo[] newArray(int size) {
        // Dispatches through the newArray call site in cell 5, the same way.
        return invokeNewArray(SyncStatusInfo$1.this, size);
    }

    /**
     * Result of the init call site; it is transient, so Java serialization skips it, and it is
     * null before $$robo$init runs.
     */
    public transient Object __robo_data__;
    /**
     * The null check means that once a non-null value is stored, later calls do not invoke the
     * init site again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(SyncStatusInfo$1.this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Lazy, thread-safe indy linkage traps.
    private static final class Linkage {
        /**
         * Nine slots: call sites at 0, 3, 5 and 7, bootstrap handles at 1 and 8, and body handles
         * at 2, 4 and 6. An empty slot means linking has not happened yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        /**
         * Either value holds the linked object and error is null, or error holds the failure and
         * value is null.
         */
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, and reading the slot back afterwards makes
         * racing threads agree on the first stored entry; later entries are dropped.
         */
        static Linkage keep(final int i, final Object value, final LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * A cached failure is thrown again on each call, so failed linking is never retried for
         * that slot.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name, expected type and extras, then validates the
         * result. The two checks throw RuntimeExceptions, which the Throwable catch wraps in
         * BootstrapMethodError; as a LinkageError it is then cached by the caller.
         */
        static Object site(final MethodHandle bsm, Object... args) {
            try {
                Object value = bsm.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target must equal the MethodType in args[2] exactly, since each caller
                // invokes it with invokeExact in that shape.
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                // Errors are rethrown as they are, without wrapping.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Produces a constant value instead of a call site. It rejects a bootstrap that has fewer
         * than two parameters or does not take a Lookup first, then converts the bootstrap result
         * to the Class in args[2] through an identity handle.
         */
        static Object constant(final MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective lookup failures to LinkageErrors. A LinkageError cause is returned
         * unchanged; otherwise the later instanceof checks replace the
         * IncompatibleClassChangeError default. For example, an IllegalAccessException without a
         * cause becomes an IllegalAccessError caused by that exception.
         */
        @SuppressWarnings("ThrowableResultIgnored")
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }

            result.initCause(e.getCause() == null ? e : e.getCause());

            return result;
        }

        /**
         * Because T is erased, the cast does nothing at runtime and t escapes unwrapped, checked
         * or not; the RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Links cell 0 with name __constructor__, type (SyncStatusInfo$1)void and the body handle,
     * then runs the target on the receiver. The LinkageError catch also captures cached failures
     * rethrown by the handle getters and BootstrapMethodError from site; other errors leave the
     * slot null so linking is attempted again.
     */
    private static void invokeConstructor(SyncStatusInfo$1 robolectricInternalReceiver) {
        Linkage result = Linkage.cells.get(0);
        if (result == null) {
            try {
                result = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                result = Linkage.keep(0, null, e);
            }
        }
        // Exceptions from the target reach the caller unchanged through pass.
        try {
            ((CallSite) result.get()).getTarget().invokeExact(robolectricInternalReceiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap a single time for the constructor, createFromParcel
     * and newArray sites; a lookup failure is kept as a LinkageError from failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage result = Linkage.cells.get(1);
        if (result == null) {
            try {
                result = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                result = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) result.get();
    }

    /**
     * Five parameters (lookup, name, site type, body handle, int), in the order site receives
     * them.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    /**
     * The leading receiver parameter matches how a findSpecial handle to an instance method is
     * typed.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, SyncStatusInfo$1.class);
    }

    private static MethodHandle constructorHandle() {
        Linkage result = Linkage.cells.get(2);
        if (result == null) {
            try {
                // findSpecial with this class as the special caller reaches the private body
                // without virtual dispatch; its type becomes (SyncStatusInfo$1)void, matching
                // constructorType in site's check.
                result = Linkage.keep(2, MethodHandles.lookup().findSpecial(SyncStatusInfo$1.class, "$$robo$$android_content_SyncStatusInfo_1$__constructor__", noArgsVoidType(), SyncStatusInfo$1.class), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                result = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType noArgsVoidType() {
        return MethodType.methodType(void.class);
    }

    /**
     * Follows the invokeConstructor pattern with cell 3 and the body handle from cell 4.
     */
    private static SyncStatusInfo invokeCreateFromParcel(SyncStatusInfo$1 robolectricInternalReceiver, Parcel parcel) {
        Linkage result = Linkage.cells.get(3);
        if (result == null) {
            try {
                result = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError e) {
                result = Linkage.keep(3, null, e);
            }
        }
        try {
            // Casting to SyncStatusInfo fixes the invokeExact return type; without the cast the
            // shape would return Object and would not match
            // (SyncStatusInfo$1,Parcel)SyncStatusInfo.
            return (SyncStatusInfo) ((CallSite) result.get()).getTarget().invokeExact(robolectricInternalReceiver, parcel);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(SyncStatusInfo.class, SyncStatusInfo$1.class, Parcel.class);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage result = Linkage.cells.get(4);
        if (result == null) {
            try {
                result = Linkage.keep(4, MethodHandles.lookup().findSpecial(SyncStatusInfo$1.class, "$$robo$$android_content_SyncStatusInfo_1$createFromParcel", createFromParcelImplType(), SyncStatusInfo$1.class), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                result = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType createFromParcelImplType() {
        return MethodType.methodType(SyncStatusInfo.class, Parcel.class);
    }

    /**
     * Links cell 5 with the body handle from cell 6, in the same pattern.
     */
    private static SyncStatusInfo[] invokeNewArray(SyncStatusInfo$1 robolectricInternalReceiver, int size) {
        Linkage result = Linkage.cells.get(5);
        if (result == null) {
            try {
                result = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
            } catch (LinkageError e) {
                result = Linkage.keep(5, null, e);
            }
        }
        try {
            // The primitive int and the SyncStatusInfo[] cast make the exact shape
            // (SyncStatusInfo$1,int)SyncStatusInfo[].
            return (SyncStatusInfo[]) ((CallSite) result.get()).getTarget().invokeExact(robolectricInternalReceiver, size);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(SyncStatusInfo[].class, SyncStatusInfo$1.class, int.class);
    }

    private static MethodHandle newArrayHandle() {
        Linkage result = Linkage.cells.get(6);
        if (result == null) {
            try {
                result = Linkage.keep(6, MethodHandles.lookup().findSpecial(SyncStatusInfo$1.class, "$$robo$$android_content_SyncStatusInfo_1$newArray", newArrayImplType(), SyncStatusInfo$1.class), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                result = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType newArrayImplType() {
        return MethodType.methodType(SyncStatusInfo[].class, int.class);
    }

    /**
     * Supplies the value for __robo_data__. This site uses bootstrapInit from cell 8 and only
     * lookup, name and type, so no body handle is passed.
     */
    private static Object invokeInit(SyncStatusInfo$1 robolectricInternalReceiver) {
        Linkage result = Linkage.cells.get(7);
        if (result == null) {
            try {
                result = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                result = Linkage.keep(7, null, e);
            }
        }
        try {
            // The Object cast keeps the exact shape (SyncStatusInfo$1)Object, equal to initType.
            return (Object) ((CallSite) result.get()).getTarget().invokeExact(robolectricInternalReceiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initHandle() {
        Linkage result = Linkage.cells.get(8);
        if (result == null) {
            try {
                result = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                result = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) result.get();
    }

    /**
     * Matches the three arguments invokeInit passes to site for bootstrapInit.
     */
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, SyncStatusInfo$1.class);
    }
}
