/*
 * Implements the Parcelable.Creator for WifiPasspointDmTree.Credential. Each public entry point
 * (the constructor, createFromParcel and newArray) forwards through a lazily linked CallSite
 * instead of running its body directly. A link* method builds its site once by passing a bootstrap
 * handle from InvokeDynamicSupport, a lookup, a name, the expected site type and a findSpecial
 * handle on the matching private $$robo$$ method to Linkage.site. It then invokes the site's
 * target with the receiver and the arguments. Link results and link errors are cached in one
 * static nine-slot array, so every instance and thread reuses the first outcome.
 */
package android.net.wifi.passpoint;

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
        + "3. If it cannot function on the JVM, adding or enhancing a "
        + "Robolectric Shadow for it"
)
public class WifiPasspointDmTree$Credential$1 implements Parcelable.Creator<WifiPasspointDmTree.Credential>, ShadowedObject {
    
    
    /**
     * Target of constructorHandle; its body is empty, so the constructor's own work is only the
     * init and linking steps.
     */
    private void $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_Credential_1$__constructor__() {}

    /**
     * Target of createFromParcelHandle; all parcel reading is left to the Credential(Parcel)
     * constructor, so the Creator adds no checks of its own on in.
     */
    private final WifiPasspointDmTree.Credential $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_Credential_1$createFromParcel(Parcel in) {
        return new WifiPasspointDmTree.Credential(in);
    }

    /**
     * Target of newArrayHandle; a size of 0 gives an empty array and a negative size throws
     * NegativeArraySizeException, which linkNewArray rethrows unchanged through Linkage.pass.
     */
    private final WifiPasspointDmTree.Credential[] $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_Credential_1$newArray(int size) {
        return new WifiPasspointDmTree.Credential[size];
    }

    /**
     * Forwards straight to the empty constructor body without going through a call site.
     */
    private void __constructor__() {
        $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_Credential_1$__constructor__();
    }

    /**
     * Links the init site at most once per instance: a later call finds __robo_data__ non-null and
     * skips it, while a null result from the init site leaves the field null and lets the next
     * call try again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    /**
     * Returns whatever the init site produced, or null before $$robo$init has run.
     */
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 holds the constructor call site; building it also fills slots 1 and 2 through
     * bootstrapHandle and constructorHandle. A LinkageError raised while linking is stored in the
     * slot, so each later construction rethrows that same error from get() instead of retrying.
     */
    private static void linkConstructor(WifiPasspointDmTree$Credential$1 instance) {
        Linkage linked = (Linkage)Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The final 0 fills the int parameter of bootstrapType, after the lookup, the
                // name, the site type and the target handle.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        // invokeExact needs the call's static type to match the target exactly, which Linkage.site
        // checked against constructorSiteType when linking; any Throwable from the target, checked
        // or not, is rethrown as is through pass.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the static handle to InvokeDynamicSupport.bootstrap, shared by the
     * constructor, createFromParcel and newArray sites; a ReflectiveOperationException from
     * findStatic is turned into a LinkageError by failure so the slot can store it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = (Linkage)Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Gives (Lookup, String, MethodType, MethodHandle, int)CallSite, the order in which the
        // link methods pass their arguments to Linkage.site.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver is the only parameter because the constructor takes no arguments; Linkage.site
     * requires the site target to have exactly this type.
     */
    private static MethodType constructorSiteType() {
        Class[] parameters = new Class[]{WifiPasspointDmTree$Credential$1.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = (Linkage)Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as special caller binds the private method without
                // virtual dispatch, and the handle gains the receiver as its first parameter,
                // giving (WifiPasspointDmTree$Credential$1)void to match constructorSiteType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiPasspointDmTree$Credential$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_Credential_1$__constructor__", noArgsVoidType(), WifiPasspointDmTree$Credential$1.class), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType noArgsVoidType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same scheme as linkConstructor, with slot 3 for the site and slot 4 for its target handle.
     */
    private static WifiPasspointDmTree.Credential linkCreateFromParcel(WifiPasspointDmTree$Credential$1 instance, Parcel in) {
        Linkage linked = (Linkage)Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        // The cast to Credential is part of the exact call type and matches the return type of
        // createFromParcelSiteType.
        try {
            return (WifiPasspointDmTree.Credential)((CallSite)linked.get()).getTarget().invokeExact(instance, in);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The target handle type with the receiver prepended: (WifiPasspointDmTree$Credential$1,
     * Parcel)Credential.
     */
    private static MethodType createFromParcelSiteType() {
        Class[] parameters = new Class[]{WifiPasspointDmTree$Credential$1.class, Parcel.class};
        return MethodType.methodType(WifiPasspointDmTree.Credential.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = (Linkage)Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiPasspointDmTree$Credential$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_Credential_1$createFromParcel", createFromParcelType(), WifiPasspointDmTree$Credential$1.class), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType createFromParcelType() {
        Class[] parameters = new Class[]{Parcel.class};
        return MethodType.methodType(WifiPasspointDmTree.Credential.class, parameters);
    }

    /**
     * Slots 5 and 6 hold the newArray site and its target; size stays a primitive int, so the
     * exact call type (WifiPasspointDmTree$Credential$1, int)Credential[] matches
     * newArraySiteType.
     */
    private static WifiPasspointDmTree.Credential[] linkNewArray(WifiPasspointDmTree$Credential$1 instance, int size) {
        Linkage linked = (Linkage)Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (WifiPasspointDmTree.Credential[])((CallSite)linked.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        Class[] parameters = new Class[]{WifiPasspointDmTree$Credential$1.class, Integer.TYPE};
        return MethodType.methodType(WifiPasspointDmTree.Credential[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = (Linkage)Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(WifiPasspointDmTree$Credential$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_Credential_1$newArray", newArrayType(), WifiPasspointDmTree$Credential$1.class), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType newArrayType() {
        Class[] parameters = new Class[]{Integer.TYPE};
        return MethodType.methodType(WifiPasspointDmTree.Credential[].class, parameters);
    }

    /**
     * Slot 7 holds the init site, built with the separate bootstrapInit handle from slot 8 and
     * only three bootstrap arguments, with no target handle; the site target takes the instance
     * and returns the Object kept in __robo_data__.
     */
    private static Object linkInit(WifiPasspointDmTree$Credential$1 instance) {
        Linkage linked = (Linkage)Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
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

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = (Linkage)Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(8, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Three parameters only, matching the shorter argument list that linkInit passes to site.
     */
    private static MethodType initBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class[] parameters = new Class[]{WifiPasspointDmTree$Credential$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, cached once per slot.
    private static final class Linkage {
        /**
         * Nine slots, one for each index 0 to 8 used by the link and handle methods; a slot is
         * written only through compareAndSet from null, so it stays null until its first link
         * attempt.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        /**
         * keep is called either with a value and a null error or with a null value and an error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new entry only if the slot is still empty, and the slot is
         * then read back, so threads racing on one slot all return the first stored entry and a
         * losing thread's result is dropped.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return (Linkage)cells.get(index);
        }

        /**
         * Rethrows the cached error on each call, so a failed link fails every later use the same
         * way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args runs (lookup, name, type, ...), so args[2] is the expected site type. A
         * non-CallSite result or a wrongly typed target raises ClassCastException or
         * WrongMethodTypeException; these are not Errors, so the second catch wraps them in
         * BootstrapMethodError, while Errors from the bootstrap pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is a Lookup; its
         * result goes through an identity handle of the class in args[2], so a result that cannot
         * convert to that class fails and is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object result = bootstrap.invokeWithArguments(args);
                    return MethodHandles.identity((Class)args[2]).invoke(result);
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
         * IncompatibleClassChangeError is the default, replaced for IllegalAccessException,
         * NoSuchMethodException or NoSuchFieldException. For example, a NoSuchMethodException with
         * no cause becomes a NoSuchMethodError with the same message and the exception itself as
         * cause.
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

                error.initCause(exception.getCause() == null ? exception : exception.getCause());
                return (LinkageError)error;
            }
        }

        /**
         * The cast to T is erased, so the Throwable leaves unchanged and unwrapped; the
         * RuntimeException return type only lets callers write throw pass(...) so the compiler
         * sees the path end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
    /**
     * Set by $$robo$init from the init site and read by $$robo$getData; being transient, Java
     * serialization skips it.
     */
    public transient Object __robo_data__;
/**
 * $$robo$init runs before linkConstructor, so __robo_data__ is already filled when the constructor
 * site's target is invoked with this.
 */
WifiPasspointDmTree$Credential$1() { $$robo$init(); linkConstructor(this); }

/**
 * Creator entry point; it forwards to the slot 3 call site rather than calling the private body
 * directly.
 */
@Override public WifiPasspointDmTree.Credential createFromParcel(
        Parcel in) { return linkCreateFromParcel(this, in); }

/**
 * Creator entry point; it forwards to the slot 5 call site, so the array comes from the private
 * newArray body.
 */
@Override public WifiPasspointDmTree.Credential[] newArray(
        int size) { return linkNewArray(this, size); }
}
