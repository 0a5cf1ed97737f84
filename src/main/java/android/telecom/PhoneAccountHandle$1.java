/*
 * Supplies the Parcelable.Creator for PhoneAccountHandle, which builds a handle from a Parcel or
 * an empty array of a given size. Each public entry point is routed through a lazily linked
 * CallSite from Robolectric's InvokeDynamicSupport instead of being run directly. The private
 * $$robo$$ methods hold the actual bodies. Static helpers look up MethodHandles for those bodies,
 * bootstrap a CallSite and invoke its target with exact types. Every handle or site is kept once
 * in a shared nine-slot Linkage table at a fixed index, and a linking failure is kept too and
 * rethrown on each later use.
 */
package android.telecom;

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
 * Implementation of the Parcelable.Creator interface.
 */
@DoNotMock("This class is final. Consider either:\n"
     + "1. Using the real class.\n"
     + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
     + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class PhoneAccountHandle$1 implements Parcelable.Creator<PhoneAccountHandle>, ShadowedObject {
    private void $$robo$$android_telecom_PhoneAccountHandle_1$__constructor__() {
    }
    private final PhoneAccountHandle $$robo$$android_telecom_PhoneAccountHandle_1$createFromParcel(Parcel in) {
        // Builds the handle with PhoneAccountHandle's Parcel constructor and is reached through
        // the call site linked in createFromParcelSite.
        return new PhoneAccountHandle(in, null);
    }
    private final PhoneAccountHandle[] $$robo$$android_telecom_PhoneAccountHandle_1$newArray(int size) {
        // Elements start null. A negative size throws NegativeArraySizeException, which
        // newArraySite rethrows unchanged.
        return new PhoneAccountHandle[size];
    }
    private void __constructor__() {
        $$robo$$android_telecom_PhoneAccountHandle_1$__constructor__();
    }

    /**
     * Per-instance data returned by the initializing call site. It is transient, so Java
     * serialization leaves it out.
     */
    public transient Object __robo_data__;

    /**
     * $$robo$init runs first so that __robo_data__ is already set when the constructor call site
     * runs.
     */
    PhoneAccountHandle$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public PhoneAccountHandle createFromParcel(Parcel in) {
        return createFromParcelSite(this, in);
    }

    @Override
    public PhoneAccountHandle[] newArray(int size) {
        return newArraySite(this, size);
    }

    protected void $$robo$init() {
        // The null check means the data is computed once per instance. If the site returns null,
        // the field stays null and is computed again on the next call.
        if (__robo_data__ == null) __robo_data__ = initializingSite(this);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }


    private static void invokeConstructor(PhoneAccountHandle$1 self) {
        // Reads slot 0 without locking and builds the site only if the slot is empty. keep returns
        // whichever Linkage won a race, so all threads share one site. A LinkageError is stored
        // the same way, so later constructions rethrow it instead of retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments follow bootstrapType in order: lookup, name, site type, target
                // handle, then the int 0.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError failed) {
                linked = Linkage.keep(0, null, failed);
            }
        }
        // The cast gives the call the symbolic type (PhoneAccountHandle$1)void, which must equal
        // the target's type exactly or invokeExact throws WrongMethodTypeException.
        try {
            (( CallSite )linked.get()).getTarget().invokeExact((PhoneAccountHandle$1)self);
        } catch (Throwable thrown) {
            // pass rethrows checked and unchecked throwables as they are. The throw keyword only
            // tells the compiler that control stops here.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The bootstrap handle is shared by the constructor, createFromParcel and newArray
                // sites, so slot 1 is looked up at most once for all three.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException failed) {
                // failure turns the reflective exception into the matching LinkageError, so the
                // stored value has the type that Linkage.get throws.
                linked = Linkage.keep(1, null, Linkage.failure(failed));
            } catch (LinkageError failed) {
                linked = Linkage.keep(1, null, failed);
            }
        }
        return (( MethodHandle )linked.get());
    }

    private static MethodType bootstrapType() {
        // This must match the arguments passed to Linkage.site exactly, with the trailing int
        // matching the literal 0.
        Class<?>[] parameters = {MethodHandles.Lookup .class, String .class, MethodType .class, MethodHandle .class, int .class};
        return MethodType.methodType(CallSite .class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {PhoneAccountHandle$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial adds the receiver as the first parameter, so ()void from
                // constructorType becomes (PhoneAccountHandle$1)void. That matches
                // constructorSiteType, which Linkage.site compares against the bootstrapped
                // target.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(PhoneAccountHandle$1.class, "$$robo$$android_telecom_PhoneAccountHandle_1$__constructor__", constructorType(), PhoneAccountHandle$1.class), null);
            } catch (ReflectiveOperationException failed) {
                linked = Linkage.keep(2, null, Linkage.failure(failed));
            } catch (LinkageError failed) {
                linked = Linkage.keep(2, null, failed);
            }
        }
        return (( MethodHandle )linked.get());
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static PhoneAccountHandle createFromParcelSite(PhoneAccountHandle$1 self, Parcel in) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError failed) {
                linked = Linkage.keep(3, null, failed);
            }
        }
        try {
            // invokeExact also checks the return type, so the result cast to PhoneAccountHandle is
            // part of the required signature, not just a conversion.
            return (PhoneAccountHandle )(( CallSite )linked.get()).getTarget().invokeExact((PhoneAccountHandle$1)self, (Parcel )in);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = {PhoneAccountHandle$1.class, Parcel .class};
        return MethodType.methodType(PhoneAccountHandle .class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // With the receiver added, (Parcel)PhoneAccountHandle becomes
                // (PhoneAccountHandle$1,Parcel)PhoneAccountHandle, the same type as
                // createFromParcelSiteType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(PhoneAccountHandle$1.class, "$$robo$$android_telecom_PhoneAccountHandle_1$createFromParcel", createFromParcelType(), PhoneAccountHandle$1.class), null);
            } catch (ReflectiveOperationException failed) {
                linked = Linkage.keep(4, null, Linkage.failure(failed));
            } catch (LinkageError failed) {
                linked = Linkage.keep(4, null, failed);
            }
        }
        return (( MethodHandle )linked.get());
    }

    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {Parcel .class};
        return MethodType.methodType(PhoneAccountHandle .class, parameters);
    }

    private static PhoneAccountHandle[] newArraySite(PhoneAccountHandle$1 self, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // Follows the same pattern in slot 5: its target handle comes from slot 6 and its
                // type is (PhoneAccountHandle$1,int)PhoneAccountHandle[].
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError failed) {
                linked = Linkage.keep(5, null, failed);
            }
        }
        try {
            // Both the int cast on size and the array cast on the result keep the call type equal
            // to newArraySiteType.
            return (PhoneAccountHandle [])(( CallSite )linked.get()).getTarget().invokeExact((PhoneAccountHandle$1)self, (int)size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = {PhoneAccountHandle$1.class, int .class};
        return MethodType.methodType(PhoneAccountHandle [].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(PhoneAccountHandle$1.class, "$$robo$$android_telecom_PhoneAccountHandle_1$newArray", newArrayType(), PhoneAccountHandle$1.class), null);
            } catch (ReflectiveOperationException failed) {
                linked = Linkage.keep(6, null, Linkage.failure(failed));
            } catch (LinkageError failed) {
                linked = Linkage.keep(6, null, failed);
            }
        }
        return (( MethodHandle )linked.get());
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = {int .class};
        return MethodType.methodType(PhoneAccountHandle [].class, parameters);
    }

    private static Object initializingSite(PhoneAccountHandle$1 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // The three-argument bootstrapInit is used here, so no target handle or int is
                // passed, and the target comes from the CallSite it returns.
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
            } catch (LinkageError failed) {
                linked = Linkage.keep(7, null, failed);
            }
        }
        try {
            return (Object )(( CallSite )linked.get()).getTarget().invokeExact((PhoneAccountHandle$1)self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException failed) {
                linked = Linkage.keep(8, null, Linkage.failure(failed));
            } catch (LinkageError failed) {
                linked = Linkage.keep(8, null, failed);
            }
        }
        return (( MethodHandle )linked.get());
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup .class, String .class, MethodType .class};
        return MethodType.methodType(CallSite .class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {PhoneAccountHandle$1.class};
        return MethodType.methodType(Object .class, parameters);
    }

    private static final class Linkage {
        /**
         * Holds nine slots, indices 0 to 8, one for each handle or site used above. A new site
         * needs both a new index and a larger size.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray< >(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so the first Linkage kept wins and a
            // losing thread's value is dropped. The read-back returns the winner.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown again as the same error object on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite )) throw new ClassCastException();
                // arguments[2] is the site's MethodType, because the arguments are lookup, name,
                // type and so on. A CallSite whose target has a different type is refused.
                if (!(( CallSite )made).getTarget().type().equals((MethodType )arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error failed) {
                throw failed;
            } catch (Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup .class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failed) {
                throw failed;
            } catch (Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        static LinkageError failure(ReflectiveOperationException failed) {
            // For example, a NoSuchMethodException from findSpecial with no cause becomes a
            // NoSuchMethodError whose cause is that exception. A cause that is already a
            // LinkageError is returned as it is.
            if (failed.getCause() instanceof LinkageError ) {
                return (LinkageError )failed.getCause();
            }
            // IncompatibleClassChangeError is the fallback for any other
            // ReflectiveOperationException. The checks below replace it for the three specific
            // kinds.
            LinkageError error = new IncompatibleClassChangeError(failed.getMessage());
            if (failed instanceof IllegalAccessException ) {
                error = new IllegalAccessError(failed.getMessage());
            }
            if (failed instanceof NoSuchMethodException ) {
                error = new NoSuchMethodError(failed.getMessage());
            }
            if (failed instanceof NoSuchFieldException ) {
                error = new NoSuchFieldError(failed.getMessage());
            }
            error.initCause((failed.getCause()==null ?failed: failed.getCause()));
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable failure)
            throws T {
            // The unchecked cast to T is erased, so any Throwable leaves here without the compiler
            // asking the caller to declare it.
            throw (T) failure;
        }
    }
}
