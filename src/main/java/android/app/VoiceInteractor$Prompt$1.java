/*
 * Serves as the Parcelable.Creator for VoiceInteractor.Prompt, routing its constructor,
 * createFromParcel and newArray through call sites produced by Robolectric's InvokeDynamicSupport.
 * The private $$robo$$ bodies are passed to the bootstrap as handles, and the target of the
 * returned call site is what runs. Construction first stores the result of an "initializing" site
 * in __robo_data__ and then invokes the "__constructor__" site. Every site and handle is linked
 * lazily into one of nine Linkage cells shared across instances, so a link is made once and a link
 * failure is rethrown unchanged on each later call.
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
 * Satisfies ShadowedObject with $$robo$getData. The public createFromParcel and newArray only pass
 * this, plus their argument, to the static invoke helpers.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class VoiceInteractor$Prompt$1 implements Parcelable.Creator<VoiceInteractor.Prompt>, ShadowedObject {

    /** Data returned by the "initializing" call site, available through {@link #$$robo$getData}. */
    public transient Object __robo_data__;

    private void __constructor__() {
        $$robo$$android_app_VoiceInteractor_Prompt_1$__constructor__();
    }

    /**
     * Empty constructor body; constructorHandle resolves to this method for the "__constructor__"
     * bootstrap.
     */
    private void $$robo$$android_app_VoiceInteractor_Prompt_1$__constructor__() {}

    /**
     * Body handle for the createFromParcel bootstrap: constructs a Prompt with Prompt's Parcel
     * constructor.
     */
    private final VoiceInteractor.Prompt $$robo$$android_app_VoiceInteractor_Prompt_1$createFromParcel(Parcel in) {
        return new VoiceInteractor.Prompt(in);
    }

    /**
     * Returns a Prompt array of length size with every slot null. For example, size 2 gives two
     * nulls, 0 gives an empty array, and a negative size throws NegativeArraySizeException.
     */
    private final VoiceInteractor.Prompt[] $$robo$$android_app_VoiceInteractor_Prompt_1$newArray(int size) {
        return new VoiceInteractor.Prompt[size];
    }

    /**
     * __robo_data__ is filled before invokeConstructor, so the constructor site's target sees this
     * with its data already in place.
     */
    VoiceInteractor$Prompt$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    public VoiceInteractor.Prompt createFromParcel(Parcel parcel) { return invokeCreateFromParcel(this, parcel); }

    public VoiceInteractor.Prompt[] newArray(int size) { return invokeNewArray(this, size); }

    /**
     * Runs initSite only while the field is null. A non-null result is kept for later calls, while
     * a null result makes the next call link-check and run initSite again.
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
     * Cell 0 is linked from the lookup, "__constructor__", the type
     * (VoiceInteractor$Prompt$1)void, the body handle from cell 2 and the int 0. Any LinkageError
     * during linking, including one rethrown from cell 1 or 2, is stored, so each later
     * construction throws that same error.
     */
    private static void invokeConstructor(VoiceInteractor$Prompt$1 instance) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // get() throws a stored error before the cast. Otherwise the target is called with exactly
        // the one receiver argument that invokeExact requires.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            // Propagates the target's Throwable as it is, even a checked one, through pass.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, reused by three sites
     * (constructor, createFromParcel and newArray). A ReflectiveOperationException is first
     * converted by failure(), then stored like any other LinkageError.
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
     * Lists the five bootstrap arguments in the order Linkage.site passes them: Lookup, String
     * name, MethodType, MethodHandle and int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {VoiceInteractor$Prompt$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 2: findSpecial, with this class as the special caller, can reach the private body. The
     * handle's type becomes (VoiceInteractor$Prompt$1)void once the receiver is prepended,
     * matching constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(VoiceInteractor$Prompt$1.class, "$$robo$$android_app_VoiceInteractor_Prompt_1$__constructor__", noArgsType(), VoiceInteractor$Prompt$1.class), null);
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
     * Cell 3 links the "createFromParcel" site from the cell 1 bootstrap and the cell 4 body
     * handle, storing either the CallSite or the LinkageError.
     */
    private static VoiceInteractor.Prompt invokeCreateFromParcel(VoiceInteractor$Prompt$1 instance, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The (instance, Parcel) arguments and the Prompt cast make the exact shape
            // (VoiceInteractor$Prompt$1, Parcel)Prompt that the checked target has.
            return (VoiceInteractor.Prompt) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = {VoiceInteractor$Prompt$1.class, Parcel.class};
        return MethodType.methodType(VoiceInteractor.Prompt.class, parameters);
    }

    /**
     * Cell 4: the body type (Parcel)Prompt plus the receiver gives (VoiceInteractor$Prompt$1,
     * Parcel)Prompt, equal to createFromParcelSiteType.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(VoiceInteractor$Prompt$1.class, "$$robo$$android_app_VoiceInteractor_Prompt_1$createFromParcel", createFromParcelType(), VoiceInteractor$Prompt$1.class), null);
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
        return MethodType.methodType(VoiceInteractor.Prompt.class, parameters);
    }

    /**
     * Cell 5 links "newArray" from cells 1 and 6. The int is passed unboxed, so the shape stays
     * (VoiceInteractor$Prompt$1, int)Prompt[].
     */
    private static VoiceInteractor.Prompt[] invokeNewArray(VoiceInteractor$Prompt$1 instance, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (VoiceInteractor.Prompt[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = {VoiceInteractor$Prompt$1.class, int.class};
        return MethodType.methodType(VoiceInteractor.Prompt[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(VoiceInteractor$Prompt$1.class, "$$robo$$android_app_VoiceInteractor_Prompt_1$newArray", newArrayType(), VoiceInteractor$Prompt$1.class), null);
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
        return MethodType.methodType(VoiceInteractor.Prompt[].class, parameters);
    }

    /**
     * Cell 7: the "initializing" site uses bootstrapInit from cell 8 with three arguments (lookup,
     * name and type) and no body handle, and returns the object kept in __robo_data__.
     */
    private static Object initSite(VoiceInteractor$Prompt$1 instance) {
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
     * Three parameters, one for each argument initSite forwards through Linkage.site.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {VoiceInteractor$Prompt$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and handles, one cell each; a link failure is kept and rethrown on every use. */
    private static final class Linkage {
        /**
         * Nine cells: 0 to 2 hold the constructor site, the shared bootstrap and the constructor
         * body. Cells 3 and 4 hold createFromParcel, 5 and 6 newArray, and 7 and 8 the
         * initializing site and its bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage written into slot i is kept. A thread that loses the race gets
         * the winner's Linkage back, so all threads use one result.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * The error is checked first, so a failed cell never returns its null value.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals args[2], e.g.
         * (VoiceInteractor$Prompt$1, int)Prompt[] for newArray. Errors propagate unchanged, and
         * every other Throwable, including the ClassCastException and WrongMethodTypeException
         * raised here, becomes a BootstrapMethodError, which callers catch and store as a
         * LinkageError.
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
         * A LinkageError cause is returned directly. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become IllegalAccessError,
         * NoSuchMethodError and NoSuchFieldError, and any other kind becomes
         * IncompatibleClassChangeError, each keeping the message.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof java.lang.IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof java.lang.NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof java.lang.NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
            // The exception's cause is attached if it has one, otherwise the exception itself, so
            // the reason for the failed lookup stays visible.
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        /**
         * Erasure makes the cast to T unchecked, so t is rethrown as it is without being declared.
         * The RuntimeException return type only allows the throw pass(...) form at call sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
