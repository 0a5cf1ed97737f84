/*
 * Implements Parcelable.Creator for AudioPolicyConfig, but the constructor, createFromParcel and
 * newArray each run through a call site from Robolectric's InvokeDynamicSupport.bootstrap instead
 * of calling their bodies directly. For each site the bootstrap receives the lookup, a name, the
 * site type, a findSpecial handle to the matching private $$robo$$ method and 0. Those private
 * methods do the real work, such as building an AudioPolicyConfig from a parcel. Construction
 * fills the per-object data slot through bootstrapInit before running the constructor site. Every
 * resolved site, handle or resolution error is kept once in Linkage.cells and shared by all
 * instances.
 */
package android.media.audiopolicy;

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

@DoNotMock("This class is final. Consider either:\n1. "
    + "Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for "
    + "it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class AudioPolicyConfig$1 implements Parcelable.Creator<AudioPolicyConfig>, ShadowedObject {
    /**
     * Stays null until $$robo$init sets it; transient keeps it out of default Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Empty body, reached only through the handle that constructorHandle passes to the constructor
     * site.
     */
    private void $$robo$$android_media_audiopolicy_AudioPolicyConfig_1$__constructor__() {
    }

    /**
     * Reached through the handle kept in cell 4; it passes null as the second constructor
     * argument.
     */
    private final AudioPolicyConfig $$robo$$android_media_audiopolicy_AudioPolicyConfig_1$createFromParcel(Parcel parcel) {
        return new AudioPolicyConfig(parcel, null);
    }

    /**
     * A size of 0 gives an empty array and a negative size throws NegativeArraySizeException; the
     * elements start as null.
     */
    private final AudioPolicyConfig[] $$robo$$android_media_audiopolicy_AudioPolicyConfig_1$newArray(int size) {
        return new AudioPolicyConfig[size];
    }

    private void __constructor__() {
        $$robo$$android_media_audiopolicy_AudioPolicyConfig_1$__constructor__();
    }

    /**
     * $$robo$init runs first so the data slot is set before the constructor body runs through its
     * call site.
     */
    AudioPolicyConfig$1() {



        $$robo$init();
        constructorSite(this);
    }

    /**
     * The first call bootstraps the site in cell 3; later calls from any instance reuse it.
     */
    public AudioPolicyConfig createFromParcel(Parcel parcel) {
        return createFromParcelSite(this, parcel);
    }

    public AudioPolicyConfig[] newArray(int i) {
        return newArraySite(this, i);
    }

    protected void $$robo$init() {
        // The null check keeps a value already set, so calling $$robo$init again does not replace
        // it.
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 holds the site. The bootstrap gets the lookup, "__constructor__", the type
     * (AudioPolicyConfig$1)void, the handle from constructorHandle and 0. constructorHandle is
     * evaluated before site runs, so a failure to find the private method is thrown from here as a
     * LinkageError and kept in cell 0 as well as cell 2.
     */
    private static void constructorSite(AudioPolicyConfig$1 self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(0, null, thrown);
            }
        }
        // The call has no cast because its type (AudioPolicyConfig$1)void must exactly match the
        // void target that site checked.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One bootstrap handle, kept in cell 1, serves the constructor, createFromParcel and newArray
     * sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linked = Linkage.keep(1, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The five parameters line up with the five arguments each site call passes: lookup, name,
     * type, target handle and the int 0.
     */
    private static MethodType bootstrapType() {
        Class<?>[] arguments = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, arguments);
    }

    private static MethodType constructorType() {
        Class<?>[] arguments = new Class<?>[]{AudioPolicyConfig$1.class};
        return MethodType.methodType(Void.TYPE, arguments);
    }

    /**
     * findSpecial with this class as both owner and caller binds the private method without
     * virtual dispatch. It adds the receiver as the first parameter, so ()void becomes
     * (AudioPolicyConfig$1)void, which equals constructorType and passes the type check in site.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AudioPolicyConfig$1.class, "$$robo$$android_media_audiopolicy_AudioPolicyConfig_1$__constructor__", noArgVoidType(), AudioPolicyConfig$1.class), null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(2, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linked = Linkage.keep(2, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgVoidType() {
        Class<?>[] arguments = new Class<?>[0];
        return MethodType.methodType(Void.TYPE, arguments);
    }

    /**
     * Works like constructorSite, using cell 3 for the site and cell 4 for the handle to the
     * private createFromParcel body.
     */
    private static AudioPolicyConfig createFromParcelSite(AudioPolicyConfig$1 self, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0),
                    null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(3, null, thrown);
            }
        }
        try {
            // The cast gives invokeExact the type (AudioPolicyConfig$1, Parcel)AudioPolicyConfig,
            // the same as createFromParcelSiteType; with any other cast invokeExact would throw
            // WrongMethodTypeException.
            return (AudioPolicyConfig) ((CallSite) linked.get()).getTarget()
                    .invokeExact(self, parcel);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] arguments = new Class<?>[]{AudioPolicyConfig$1.class, Parcel.class};
        return MethodType.methodType(AudioPolicyConfig.class, arguments);
    }

    /**
     * With the receiver added, the handle's type (Parcel)AudioPolicyConfig becomes
     * (AudioPolicyConfig$1, Parcel)AudioPolicyConfig, matching the site type.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                        AudioPolicyConfig$1.class, "$$robo$$android_media_audiopolicy_AudioPolicyConfig_1$createFromParcel",
                        createFromParcelType(), AudioPolicyConfig$1.class), null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(4, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linked = Linkage.keep(4, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        Class<?>[] arguments = new Class<?>[]{Parcel.class};
        return MethodType.methodType(AudioPolicyConfig.class, arguments);
    }

    /**
     * Uses cell 5 for the site and cell 6 for the handle; size stays a primitive int so the call
     * type (AudioPolicyConfig$1, int)AudioPolicyConfig[] matches exactly.
     */
    private static AudioPolicyConfig[] newArraySite(AudioPolicyConfig$1 self, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(5, null, thrown);
            }
        }
        try {
            return (AudioPolicyConfig[]) ((CallSite) linked.get()).getTarget()
                    .invokeExact(self, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] arguments = new Class<?>[]{AudioPolicyConfig$1.class, Integer.TYPE};
        return MethodType.methodType(AudioPolicyConfig[].class, arguments);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(AudioPolicyConfig$1.class, "$$robo$$android_media_audiopolicy_AudioPolicyConfig_1$newArray", newArrayType(), AudioPolicyConfig$1.class), null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(6, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linked = Linkage.keep(6, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] arguments = new Class<?>[]{Integer.TYPE};
        return MethodType.methodType(AudioPolicyConfig[].class, arguments);
    }

    /**
     * Uses cell 7 for the site and cell 8 for its bootstrap handle. Unlike the other sites, it
     * passes bootstrapInit only the lookup, the name "initializing" and the type
     * (AudioPolicyConfig$1)Object.
     */
    private static Object initializingSite(AudioPolicyConfig$1 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(7, null, thrown);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(8, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linked = Linkage.keep(8, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] arguments = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, arguments);
    }

    private static MethodType initializingType() {
        Class<?>[] arguments = new Class<?>[]{AudioPolicyConfig$1.class};
        return MethodType.methodType(Object.class, arguments);
    }

    private static final class Linkage {
        /**
         * Nine slots: sites at 0, 3, 5 and 7, the two bootstrap handles at 1 and 8, and the
         * private-method handles at 2, 4 and 6.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first Linkage stored at an index wins and is never replaced; every caller gets that
         * winner back, even one whose own result lost the race.
         */
        static Linkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new Linkage(value, error));
            return cells.get(idx);
        }

        /**
         * A stored error is thrown on every call, so one failed resolution fails all later uses
         * the same way.
         */
        Object get() {
            LinkageError error = this.error;
            if (error == null) {
                return this.value;
            }
            throw error;
        }

        /**
         * linkage[2] must be the expected MethodType. A non-CallSite result or a target of another
         * type raises a runtime exception, which is wrapped in BootstrapMethodError; Errors pass
         * through as they are.
         */
        static Object site(MethodHandle handle, Object... linkage) {
            try {
                Object callSite = handle.invokeWithArguments(linkage);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(linkage[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object... linkage) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) linkage[2])
                        .invoke(handle.invokeWithArguments(linkage));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise it maps missing methods, missing fields
         * and access failures to the matching Error and anything else to
         * IncompatibleClassChangeError, attaching the cause, or the exception itself when it has
         * none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError thrown =
                    new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                thrown = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                thrown = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                thrown = new NoSuchFieldError(exception.getMessage());
            }
            thrown.initCause(
                    exception.getCause() == null ? exception : exception.getCause());
            return thrown;
        }

        /**
         * The erased cast throws the original Throwable, checked or not, without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
