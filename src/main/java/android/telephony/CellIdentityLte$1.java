/*
 * Supplies the Parcelable.Creator for CellIdentityLte: createFromParcel builds a CellIdentityLte
 * from a Parcel, and newArray allocates a typed array. Neither public method runs its body
 * directly. Each calls a CallSite made by Robolectric's InvokeDynamicSupport.bootstrap, which is
 * handed a handle to the private $$robo$$ body, so the site's target decides what actually runs.
 * The constructor first fills __robo_data__ through bootstrapInit and only then links its own
 * body. Every site and handle is built once and cached in Linkage.cells, which all instances
 * share, together with any LinkageError raised while building it.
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

@DoNotMock("This class is final. Consider either:\n" +
        "1. Using the real class.\n" +
        "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
        "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CellIdentityLte$1 implements Parcelable.Creator<CellIdentityLte>, ShadowedObject {
    /**
     * Per-instance data returned by the init call site. It is transient, so Java serialization
     * skips it, and it is read back through $$robo$getData.
     */
    public transient java.lang.Object __robo_data__;
    private void $$robo$$android_telephony_CellIdentityLte_1$__constructor__() {
    }
    /**
     * Real createFromParcel body, reached only through the handle cached in slot 4. It reads the
     * parcel through the CellIdentityLte constructor, passing null as the second argument.
     */
    private final CellIdentityLte $$robo$$android_telephony_CellIdentityLte_1$createFromParcel(Parcel in) {
        return new CellIdentityLte(in, null);
    }
    /**
     * Real newArray body, reached through slot 6. A size of zero gives an empty array, and a
     * negative size throws NegativeArraySizeException.
     */
    private final CellIdentityLte[] $$robo$$android_telephony_CellIdentityLte_1$newArray(int size) {
        return new CellIdentityLte[size];
    }
    private void __constructor__() {
        $$robo$$android_telephony_CellIdentityLte_1$__constructor__();
    }
    /**
     * Order matters here: $$robo$init runs first, so __robo_data__ is already set when the linked
     * constructor target runs with this receiver.
     */
    CellIdentityLte$1() {
        $$robo$init();
        linkConstructor(this);
    }
    @Override
    public CellIdentityLte createFromParcel(Parcel in) {
        // Goes through the call site in slot 3 rather than the private body, so whatever target
        // the bootstrap installed is what runs.
        return linkCreateFromParcel(this, in);
    }
    @Override
    public CellIdentityLte[] newArray(int size) {
        // Goes through the call site in slot 5, in the same way as createFromParcel.
        return linkNewArray(this, size);
    }
    protected void $$robo$init() {
        // Only assigns while the field is null, so repeated calls keep the first data. If linkInit
        // returns null, the next call asks again.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }
    private static void linkConstructor(CellIdentityLte$1 receiver) {
        // Slot 0 holds the constructor call site. When the slot is empty the site is built and
        // stored. If building throws a LinkageError, that error is stored instead, so later
        // constructions rethrow it without retrying. Any other Error propagates and leaves the
        // slot empty.
        Linkage gate0 = Linkage.cells.get(0);
        if (gate0 == null) {
            try {
                // The bootstrap receives the lookup, the name, the exact site type, the handle of
                // the private body and the int 0. site() then checks the returned target against
                // constructorType.
                gate0 = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError failure) {
                gate0 = Linkage.keep(0, null, failure);
            }
        }
        // invokeExact needs the call's type to equal the target's type exactly, here
        // (CellIdentityLte$1)void, which site() has already verified. Any throwable from the
        // target, checked or not, is rethrown unchanged through pass.
        try {
            ((CallSite) gate0.get()).getTarget().invokeExact(receiver);
        } catch (Throwable unexpected) {
            throw Linkage.pass(unexpected);
        }
    }
    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, which the constructor,
        // createFromParcel and newArray sites share. A reflective failure is first converted to
        // the matching LinkageError and then cached.
        Linkage gate1 = Linkage.cells.get(1);
        if (gate1 == null) {
            try {
                gate1 = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                gate1 = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                gate1 = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) gate1.get();
    }
    private static MethodType bootstrapType() {
        // Gives (Lookup, String, MethodType, MethodHandle, int)CallSite, one parameter for each of
        // the five arguments passed to site().
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[] {CellIdentityLte$1.class};
        return MethodType.methodType(void.class, parameters);
    }
    private static MethodHandle constructorHandle() {
        // Slot 2: findSpecial, with this class as the special caller, binds exactly the private
        // body, not a virtual lookup. The receiver is added as the first parameter, so ()void
        // becomes (CellIdentityLte$1)void, which equals constructorType.
        Linkage gate2 = Linkage.cells.get(2);
        if (gate2 == null) {
            try {
                gate2 = Linkage.keep(2, MethodHandles.lookup()
                        .findSpecial(CellIdentityLte$1.class, "$$robo$$android_telephony_CellIdentityLte_1$__constructor__", noArgsType(), CellIdentityLte$1.class), null);
            } catch (ReflectiveOperationException failure) {
                gate2 = Linkage.keep(2, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                gate2 = Linkage.keep(2, null, failure);
            }
        }
        return (MethodHandle) gate2.get();
    }
    private static MethodType noArgsType() {
        Class<?>[] parameters = new Class<?>[] {};
        return MethodType.methodType(void.class, parameters);
    }
    private static CellIdentityLte linkCreateFromParcel(CellIdentityLte$1 receiver, Parcel in) {
        // Slot 3 caches the createFromParcel site in the same way slot 0 does. Its type
        // (CellIdentityLte$1, Parcel)CellIdentityLte must match the target exactly.
        Linkage gate3 = Linkage.cells.get(3);
        if (gate3 == null) {
            try {
                gate3 = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError failure) {
                gate3 = Linkage.keep(3, null, failure);
            }
        }
        try {
            // The cast makes the call's return type CellIdentityLte rather than Object, which
            // invokeExact requires. Without the cast the call would throw
            // WrongMethodTypeException.
            return (CellIdentityLte) ((CallSite) gate3.get()).getTarget().invokeExact(receiver, in);
        } catch (Throwable unexpected) {
            throw Linkage.pass(unexpected);
        }
    }
    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = new Class<?>[] {CellIdentityLte$1.class, Parcel.class};
        return MethodType.methodType(CellIdentityLte.class, parameters);
    }
    private static MethodHandle createFromParcelHandle() {
        // Slot 4 is the body handle for createFromParcel. With the receiver added first,
        // (Parcel)CellIdentityLte becomes (CellIdentityLte$1, Parcel)CellIdentityLte.
        Linkage gate4 = Linkage.cells.get(4);
        if (gate4 == null) {
            try {
                gate4 = Linkage.keep(4, MethodHandles.lookup()
                        .findSpecial(CellIdentityLte$1.class, "$$robo$$android_telephony_CellIdentityLte_1$createFromParcel", createFromParcelType(), CellIdentityLte$1.class), null);
            } catch (ReflectiveOperationException failure) {
                gate4 = Linkage.keep(4, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                gate4 = Linkage.keep(4, null, failure);
            }
        }
        return (MethodHandle) gate4.get();
    }
    private static MethodType createFromParcelType() {
        Class<?>[] parameters = new Class<?>[] {Parcel.class};
        return MethodType.methodType(CellIdentityLte.class, parameters);
    }
    private static CellIdentityLte[] linkNewArray(CellIdentityLte$1 receiver, int size) {
        // Slot 5 caches the newArray site. size is passed as a primitive int, so the call type
        // stays (CellIdentityLte$1, int)CellIdentityLte[] with no boxing.
        Linkage gate5 = Linkage.cells.get(5);
        if (gate5 == null) {
            try {
                gate5 = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError failure) {
                gate5 = Linkage.keep(5, null, failure);
            }
        }
        try {
            return (CellIdentityLte[]) ((CallSite) gate5.get()).getTarget().invokeExact(receiver, size);
        } catch (Throwable unexpected) {
            throw Linkage.pass(unexpected);
        }
    }
    private static MethodType newArraySiteType() {
        Class<?>[] parameters = new Class<?>[] {CellIdentityLte$1.class, int.class};
        return MethodType.methodType(CellIdentityLte[].class, parameters);
    }
    private static MethodHandle newArrayHandle() {
        // Slot 6 is the body handle for newArray, with type (CellIdentityLte$1,
        // int)CellIdentityLte[] once the receiver is added.
        Linkage gate6 = Linkage.cells.get(6);
        if (gate6 == null) {
            try {
                gate6 = Linkage.keep(6, MethodHandles.lookup()
                        .findSpecial(CellIdentityLte$1.class, "$$robo$$android_telephony_CellIdentityLte_1$newArray", newArrayType(), CellIdentityLte$1.class), null);
            } catch (ReflectiveOperationException failure) {
                gate6 = Linkage.keep(6, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                gate6 = Linkage.keep(6, null, failure);
            }
        }
        return (MethodHandle) gate6.get();
    }
    private static MethodType newArrayType() {
        Class<?>[] parameters = new Class<?>[] {int.class};
        return MethodType.methodType(CellIdentityLte[].class, parameters);
    }
    private static java.lang.Object linkInit(CellIdentityLte$1 receiver) {
        // Slot 7 holds the init site, built by bootstrapInit from only the lookup, the name and
        // initType. No body handle is passed to it.
        Linkage gate7 = Linkage.cells.get(7);
        if (gate7 == null) {
            try {
                gate7 = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError failure) {
                gate7 = Linkage.keep(7, null, failure);
            }
        }
        try {
            // This runs during construction, before slot 0 is linked. A LinkageError cached here
            // makes every later construction of this creator fail.
            return (java.lang.Object) ((CallSite) gate7.get()).getTarget().invokeExact(receiver);
        } catch (Throwable unexpected) {
            throw Linkage.pass(unexpected);
        }
    }
    private static MethodHandle bootstrapInitHandle() {
        // Slot 8 caches the handle to InvokeDynamicSupport.bootstrapInit, which only slot 7 uses.
        Linkage gate8 = Linkage.cells.get(8);
        if (gate8 == null) {
            try {
                gate8 = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException failure) {
                gate8 = Linkage.keep(8, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                gate8 = Linkage.keep(8, null, failure);
            }
        }
        return (MethodHandle) gate8.get();
    }
    private static MethodType bootstrapInitType() {
        // The three-parameter bootstrap shape, (Lookup, String, MethodType)CallSite, used for the
        // init site.
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType initType() {
        Class<?>[] parameters = new Class<?>[] {CellIdentityLte$1.class};
        return MethodType.methodType(java.lang.Object.class, parameters);
    }
    // Caches each linked value, or the linkage error that occurred, per call-site slot.
    private static final class Linkage {
        /**
         * Indices 0 to 8, one for each site or handle above. The callers fix these indices, so
         * each must stay distinct.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int cellId, Object value, LinkageError error) {
            // The first writer wins: compareAndSet only fills an empty slot, and the re-read
            // returns whatever is stored. Threads racing on one slot therefore all end up with the
            // same value or the same error.
            cells.compareAndSet(cellId, null, new Linkage(value, error));
            return cells.get(cellId);
        }
        Object get() {
            // A cached failure is thrown again as the same error object on every use.
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name, the type and then any extras, so
                // arguments[2] is the expected MethodType checked below.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap that takes fewer than two parameters or whose first
                // parameter is not a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Here arguments[2] is a Class. Passing the bootstrap result through an identity
                // handle of that class casts or unboxes it, so a value of the wrong type fails and
                // is wrapped as a BootstrapMethodError.
                MethodHandle target = MethodHandles.identity((Class<?>) arguments[2]);
                Object made = bootstrap.invokeWithArguments(arguments);
                return target.invoke(made);
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }
        static LinkageError failure(ReflectiveOperationException reflective) {
            // A LinkageError already present as the cause is returned unchanged.
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            // This is the default for any other reflective failure. The checks below replace it
            // for three subclasses; for example, a NoSuchMethodException from findSpecial becomes
            // a NoSuchMethodError.
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflective.getMessage());
            }
            // Keeps the underlying cause for diagnostics, or the reflective exception itself when
            // it has no cause.
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }
        // Rethrows any throwable without wrapping it, checked or not.
        static <T extends Throwable> RuntimeException pass(Throwable raised) throws T {
            // T is inferred as RuntimeException at each call, and the cast is unchecked at
            // runtime, so a checked throwable also escapes. Callers write throw pass(...) so the
            // compiler treats the catch block as ending there.
            throw (T) raised;
        }
    }
}
