/*
 * Supplies the Parcelable.Creator for IntentFilter, but all three entry points (construction,
 * createFromParcel and newArray) run through a java.lang.invoke CallSite obtained from
 * InvokeDynamicSupport instead of calling their bodies directly. The bodies sit in private
 * $$robo$$ methods. findSpecial handles to them are passed to the bootstrap method, and the target
 * of the returned site is invoked exactly. Each bootstrap handle, body handle and call site is
 * linked on first use and cached in one of nine Linkage cells, failures included, so later calls
 * reuse the first outcome. The constructor fills __robo_data__ from a separate init call site
 * before it dispatches its own body.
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
 * Implements the creator as a ShadowedObject, exposing the per-instance data filled at
 * construction through $$robo$getData.
 */
@DoNotMock(value = "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a"
        + " Robolectric Shadow for it")
public class IntentFilter$1 implements Parcelable.Creator<IntentFilter>, ShadowedObject {
  
    /**
     * Empty body that the constructor call site is linked against through constructorHandle; the
     * constructor reaches it only through that site.
     */
    private void $$robo$$android_content_IntentFilter_1$__constructor__() {}
    /**
     * Body reached by createFromParcel through the handle in cell 4; builds the filter from the
     * parcel with the two-argument IntentFilter constructor, passing null as its second argument.
     */
    private final IntentFilter $$robo$$android_content_IntentFilter_1$createFromParcel(Parcel source) { return new IntentFilter(source, null); }
    /**
     * Body reached by newArray through the handle in cell 6; a size of 0 gives an empty array and
     * a negative size throws NegativeArraySizeException.
     */
    private final IntentFilter[] $$robo$$android_content_IntentFilter_1$newArray(int size) { return new IntentFilter[size]; }

    private void __constructor__() {
        $$robo$$android_content_IntentFilter_1$__constructor__();
    }

    /**
     * Order matters: $$robo$init runs first, so __robo_data__ is already set when the target of
     * the constructor call site runs with this instance.
     */
    IntentFilter$1() {
        $$robo$init();
        invokeConstructor(IntentFilter$1.this);
    }

    @Override
    public IntentFilter createFromParcel(Parcel parcel) {
        // Delegates to the cached call site in cell 3 rather than to the body method, so whatever
        // target the bootstrap returned is what runs.
        return invokeCreateFromParcel(IntentFilter$1.this, parcel);
    }

    @Override
    public IntentFilter[] newArray(int size) {
        // Same dispatch as createFromParcel, through the newArray call site in cell 5.
        return invokeNewArray(IntentFilter$1.this, size);
    }

    /**
     * Holds what the init call site returned; it is transient, so Java serialization leaves it
     * out, and it stays null until $$robo$init has run.
     */
    public transient Object __robo_data__;
    /**
     * Fills the field only while it is null, so a repeat call after a non-null result does not hit
     * the init site again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(IntentFilter$1.this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Lazy, thread-safe indy linkage traps.
    private static final class Linkage {
        /**
         * One slot per linked item, indexed 0 to 8: call sites for the constructor (0),
         * createFromParcel (3), newArray (5) and init (7), bootstrap handles (1, 8) and body
         * handles (2, 4, 6). A null slot means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        /**
         * Only one of value and error is meaningful: a non-null error means linking failed, and
         * value is then null.
         */
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores an outcome for slot i only if the slot is still empty, then returns whatever the
         * slot holds. When two threads link at once, both use the first entry stored and the other
         * is discarded.
         */
        static Linkage keep(final int i, final Object value, final LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * Rethrows a stored failure on every call, so a slot that failed once keeps failing the
         * same way and is never relinked.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Calls the bootstrap with args laid out as lookup, name, expected MethodType, then
         * extras, and checks the result before it is cached. The ClassCastException and
         * WrongMethodTypeException thrown here are not Errors, so the catch below wraps them in
         * BootstrapMethodError, a LinkageError that callers cache.
         */
        static Object site(final MethodHandle bsm, Object... args) {
            try {
                Object value = bsm.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType each caller passes, and the target must match it
                // exactly because callers use invokeExact with that shape.
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                // Errors, LinkageErrors included, pass through unwrapped.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Links a constant rather than a call site. The bootstrap must take at least two
         * parameters with a Lookup first, and args[2] is the Class that the result is converted to
         * through an identity handle of that type.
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
         * Turns a reflective lookup failure into the matching LinkageError. A LinkageError cause
         * is returned as is; otherwise the specific checks override the
         * IncompatibleClassChangeError default, so a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception.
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
         * Rethrows any Throwable unchanged: the cast to T is erased, so checked exceptions escape
         * unwrapped, and the RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Links cell 0 by bootstrapping the name __constructor__ with type (IntentFilter$1)void and
     * the body handle, then invokes the target on the receiver. Only LinkageError is caught while
     * linking, which covers a cached failure rethrown by bootstrapHandle or constructorHandle and
     * a BootstrapMethodError from site. Any other error leaves the cell empty, so the next call
     * tries again.
     */
    private static void invokeConstructor(IntentFilter$1 robolectricInternalReceiver) {
        Linkage result = Linkage.cells.get(0);
        if (result == null) {
            try {
                result = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                result = Linkage.keep(0, null, e);
            }
        }
        // Whatever the target throws reaches the caller unchanged through pass.
        try {
            ((CallSite) result.get()).getTarget().invokeExact(robolectricInternalReceiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once and shares it among the constructor,
     * createFromParcel and newArray sites; a lookup failure is stored as the LinkageError built by
     * failure.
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
     * Bootstrap shape is lookup, name, call site type, body handle and an int, matching the five
     * arguments passed to site.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    /**
     * The receiver is the first parameter because a findSpecial handle to an instance method takes
     * it that way.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, IntentFilter$1.class);
    }

    private static MethodHandle constructorHandle() {
        Linkage result = Linkage.cells.get(2);
        if (result == null) {
            try {
                // findSpecial with this class as caller binds the private body non-virtually, and
                // its type ()void becomes (IntentFilter$1)void, which site compares with
                // constructorType.
                result = Linkage.keep(2, MethodHandles.lookup().findSpecial(IntentFilter$1.class, "$$robo$$android_content_IntentFilter_1$__constructor__", noArgsVoidType(), IntentFilter$1.class), null);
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
     * Same linking scheme as invokeConstructor, using cell 3 and the createFromParcel body handle
     * from cell 4.
     */
    private static IntentFilter invokeCreateFromParcel(IntentFilter$1 robolectricInternalReceiver, Parcel parcel) {
        Linkage result = Linkage.cells.get(3);
        if (result == null) {
            try {
                result = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError e) {
                result = Linkage.keep(3, null, e);
            }
        }
        try {
            // The IntentFilter cast is part of the invokeExact call shape; without it the shape
            // would return Object and fail to match the target type
            // (IntentFilter$1,Parcel)IntentFilter.
            return (IntentFilter) ((CallSite) result.get()).getTarget().invokeExact(robolectricInternalReceiver, parcel);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(IntentFilter.class, IntentFilter$1.class, Parcel.class);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage result = Linkage.cells.get(4);
        if (result == null) {
            try {
                result = Linkage.keep(4, MethodHandles.lookup().findSpecial(IntentFilter$1.class, "$$robo$$android_content_IntentFilter_1$createFromParcel", createFromParcelImplType(), IntentFilter$1.class), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                result = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType createFromParcelImplType() {
        return MethodType.methodType(IntentFilter.class, Parcel.class);
    }

    /**
     * Links cell 5 from the newArray body handle in cell 6, following the same scheme.
     */
    private static IntentFilter[] invokeNewArray(IntentFilter$1 robolectricInternalReceiver, int size) {
        Linkage result = Linkage.cells.get(5);
        if (result == null) {
            try {
                result = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
            } catch (LinkageError e) {
                result = Linkage.keep(5, null, e);
            }
        }
        try {
            // size goes in as a primitive int and the result is cast to IntentFilter[], giving the
            // exact shape (IntentFilter$1,int)IntentFilter[].
            return (IntentFilter[]) ((CallSite) result.get()).getTarget().invokeExact(robolectricInternalReceiver, size);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(IntentFilter[].class, IntentFilter$1.class, int.class);
    }

    private static MethodHandle newArrayHandle() {
        Linkage result = Linkage.cells.get(6);
        if (result == null) {
            try {
                result = Linkage.keep(6, MethodHandles.lookup().findSpecial(IntentFilter$1.class, "$$robo$$android_content_IntentFilter_1$newArray", newArrayImplType(), IntentFilter$1.class), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                result = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType newArrayImplType() {
        return MethodType.methodType(IntentFilter[].class, int.class);
    }

    /**
     * Produces the value stored in __robo_data__. Unlike the other sites it uses bootstrapInit
     * from cell 8 and passes only lookup, name and type, with no body handle.
     */
    private static Object invokeInit(IntentFilter$1 robolectricInternalReceiver) {
        Linkage result = Linkage.cells.get(7);
        if (result == null) {
            try {
                result = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                result = Linkage.keep(7, null, e);
            }
        }
        try {
            // The Object cast keeps the invokeExact shape at (IntentFilter$1)Object, matching
            // initType.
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
     * Three-parameter shape for bootstrapInit, matching the three arguments that invokeInit hands
     * to site.
     */
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, IntentFilter$1.class);
    }
}
