/*
 * Serves as the Parcelable.Creator for VoiceInteractor.PickOptionRequest.Option, but the
 * constructor, createFromParcel and newArray each run through a call site returned by a bootstrap
 * method in Robolectric's InvokeDynamicSupport. The private $$robo$$ bodies are handed to that
 * bootstrap as method handles, and whatever target the returned call site holds is what actually
 * runs. Before the constructor site runs, the constructor fills __robo_data__ from an
 * "initializing" call site. Each call site and handle is linked on first use and stored in one of
 * nine Linkage cells shared by all instances, so later calls reuse the link and a failed link
 * throws the same LinkageError every time.
 */
package android.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject through $$robo$getData, which exposes __robo_data__. The public
 * Creator methods hold no logic of their own and only pass this to the static invoke helpers.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class VoiceInteractor$PickOptionRequest$Option$1
        implements Parcelable.Creator<VoiceInteractor.PickOptionRequest.Option>, ShadowedObject {

    /** Data returned by the "initializing" call site, available through {@link #$$robo$getData}. */
    public transient Object __robo_data__;

    private void __constructor__() {
        $$robo$$android_app_VoiceInteractor_PickOptionRequest_Option_1$__constructor__();
    }

    /**
     * Empty constructor body. constructorHandle binds to this method, so it is the handle given to
     * the "__constructor__" bootstrap.
     */
    private void $$robo$$android_app_VoiceInteractor_PickOptionRequest_Option_1$__constructor__() {}

    /**
     * Body handle for the createFromParcel bootstrap: builds a new Option with Option's Parcel
     * constructor.
     */
    private final VoiceInteractor.PickOptionRequest.Option $$robo$$android_app_VoiceInteractor_PickOptionRequest_Option_1$createFromParcel(Parcel in) {
        return new VoiceInteractor.PickOptionRequest.Option(in);
    }

    /**
     * Allocates an Option array of the given length with every slot null. For example, size 3
     * gives three nulls and size 0 gives an empty array, while a negative size throws
     * NegativeArraySizeException.
     */
    private final VoiceInteractor.PickOptionRequest.Option[] $$robo$$android_app_VoiceInteractor_PickOptionRequest_Option_1$newArray(int size) {
        return new VoiceInteractor.PickOptionRequest.Option[size];
    }

    /**
     * $$robo$init runs first, so __robo_data__ is already set when the "__constructor__" call site
     * target receives this.
     */
    VoiceInteractor$PickOptionRequest$Option$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Forwards to the createFromParcel call site with this as the receiver and does no work
     * itself.
     */
    public VoiceInteractor.PickOptionRequest.Option createFromParcel(Parcel parcel) { return invokeCreateFromParcel(this, parcel); }

    /**
     * Forwards to the newArray call site with this as the receiver; size is passed through
     * unchanged.
     */
    public VoiceInteractor.PickOptionRequest.Option[] newArray(int size) { return invokeNewArray(this, size); }

    /**
     * initSite is called only while __robo_data__ is null, so a second call after a non-null
     * result does nothing. A null result leaves the field null, and the next call runs initSite
     * again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use, cell 0 is resolved by passing Linkage.site the lookup, the name
     * "__constructor__", the site type (instance)void, the body handle and 0, and getting back a
     * checked CallSite. A LinkageError raised while linking, including one rethrown from cell 1 or
     * 2, is stored in cell 0, so every later construction fails the same way.
     */
    private static void invokeConstructor(VoiceInteractor$PickOptionRequest$Option$1 instance) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // get() throws any stored error before the cast. invokeExact needs the call shape
        // (VoiceInteractor$PickOptionRequest$Option$1)void, which site() has already checked
        // against the target's type.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            // pass rethrows whatever the target threw, checked or unchecked, without wrapping it.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the static handle to InvokeDynamicSupport.bootstrap, shared by the constructor,
     * createFromParcel and newArray sites. A failed lookup is turned into a LinkageError and
     * stored, so get() throws it on every call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the five arguments that Linkage.site forwards: Lookup, name, site MethodType, body
     * MethodHandle and the int 0, returning a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {VoiceInteractor$PickOptionRequest$Option$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 2 uses findSpecial with this class as the special caller to reach the private body. The
     * resulting handle gains the receiver as its first parameter, giving
     * (VoiceInteractor$PickOptionRequest$Option$1)void, which equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(VoiceInteractor$PickOptionRequest$Option$1.class, "$$robo$$android_app_VoiceInteractor_PickOptionRequest_Option_1$__constructor__", noArgsType(), VoiceInteractor$PickOptionRequest$Option$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgsType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 3 follows the invokeConstructor pattern under the name "createFromParcel", linking with
     * the bootstrap handle from cell 1 and the body handle from cell 4.
     */
    private static VoiceInteractor.PickOptionRequest.Option invokeCreateFromParcel(VoiceInteractor$PickOptionRequest$Option$1 instance, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The Option cast and the (instance, Parcel) arguments give the call shape
            // (VoiceInteractor$PickOptionRequest$Option$1, Parcel)Option. invokeExact requires
            // this to match the checked target type exactly.
            return (VoiceInteractor.PickOptionRequest.Option) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = {VoiceInteractor$PickOptionRequest$Option$1.class, Parcel.class};
        return MethodType.methodType(VoiceInteractor.PickOptionRequest.Option.class, parameters);
    }

    /**
     * The body's own type (Parcel)Option plus the receiver becomes
     * (VoiceInteractor$PickOptionRequest$Option$1, Parcel)Option, equal to
     * createFromParcelSiteType, so the check in site() can pass.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(VoiceInteractor$PickOptionRequest$Option$1.class, "$$robo$$android_app_VoiceInteractor_PickOptionRequest_Option_1$createFromParcel", createFromParcelType(), VoiceInteractor$PickOptionRequest$Option$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(VoiceInteractor.PickOptionRequest.Option.class, parameters);
    }

    /**
     * Cells 5 and 6 mirror cells 3 and 4 for newArray. size stays a primitive int, so the call
     * shape is (instance, int)Option[] as newArraySiteType requires.
     */
    private static VoiceInteractor.PickOptionRequest.Option[] invokeNewArray(VoiceInteractor$PickOptionRequest$Option$1 instance, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (VoiceInteractor.PickOptionRequest.Option[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = {VoiceInteractor$PickOptionRequest$Option$1.class, int.class};
        return MethodType.methodType(VoiceInteractor.PickOptionRequest.Option[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(VoiceInteractor$PickOptionRequest$Option$1.class, "$$robo$$android_app_VoiceInteractor_PickOptionRequest_Option_1$newArray", newArrayType(), VoiceInteractor$PickOptionRequest$Option$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(VoiceInteractor.PickOptionRequest.Option[].class, parameters);
    }

    /**
     * Cell 7's "initializing" site gets only three bootstrap arguments (lookup, name and type) and
     * no body handle. It is bootstrapped by InvokeDynamicSupport.bootstrapInit from cell 8 and
     * returns the object stored in __robo_data__.
     */
    private static Object initSite(VoiceInteractor$PickOptionRequest$Option$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Has three parameters to match the three arguments that initSite passes through Linkage.site.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {VoiceInteractor$PickOptionRequest$Option$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and handles, one cell each; a link failure is kept and rethrown on every use. */
    private static final class Linkage {
        /**
         * Cell map: 0 is the constructor site, 1 the bootstrap handle and 2 the constructor body
         * handle. Cells 3 and 4 are the createFromParcel site and body, 5 and 6 the newArray site
         * and body, 7 the initializing site and 8 its bootstrap handle, filling all nine slots.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills slot i only while it is null, and the method returns whatever the
         * slot then holds. When two threads link at once, both go on with the first stored
         * Linkage, and the other thread's value or error is dropped.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * A stored error takes precedence over the value, so a failed cell throws the same error
         * object on every call.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args[2] is the site MethodType, for example (VoiceInteractor$PickOptionRequest$Option$1,
         * Parcel)Option for createFromParcel, and a non-CallSite result or a target of any other
         * type is rejected. Errors pass through unchanged, while any other Throwable, including
         * the ClassCastException and WrongMethodTypeException thrown here, is wrapped in
         * BootstrapMethodError, a LinkageError that callers store.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError, and a LinkageError cause is returned
         * as it is. Otherwise NoSuchMethodException becomes NoSuchMethodError with the same
         * message, IllegalAccessException becomes IllegalAccessError, NoSuchFieldException becomes
         * NoSuchFieldError, and any other kind becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof java.lang.IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof java.lang.NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof java.lang.NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself, so the lookup failure stays in the stack trace.
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        /**
         * T is erased, so the cast is unchecked and t is thrown unchanged even when it is a
         * checked exception. The RuntimeException return type only lets callers write throw
         * Linkage.pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
