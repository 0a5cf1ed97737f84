/*
 * Supplies a Parcelable.Creator for AudioAttributes whose public methods never run their bodies
 * directly. Each call goes through a lazily linked CallSite obtained from InvokeDynamicSupport's
 * bootstrap methods. The bootstrap receives a handle to the private $$robo$$ method that holds the
 * real body, and the site's target decides what actually runs. The constructor first fills
 * __robo_data__ through the initializing site and then runs the constructor site. Sites, handles
 * and link failures are stored in a shared static array in Linkage, one slot each; only the first
 * stored result per slot is kept, and later calls reuse it or rethrow its error.
 */
package android.media;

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

@DoNotMock("This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class AudioAttributes$1 implements Parcelable.Creator<AudioAttributes>,
        ShadowedObject
{
    /**
     * Per-instance data returned by the initializing call site. $$robo$init sets it once, and
     * $$robo$getData exposes it for ShadowedObject.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * Real constructor body, which is empty. It is reached through the handle in slot 2 and
     * through __constructor__.
     */
    private void $$robo$$android_media_AudioAttributes_1$__constructor__() {
    }

    /**
     * Real body of createFromParcel. The site in slot 3 is bootstrapped with a handle to it, so it
     * runs only if the linked target calls that handle.
     */
    private final AudioAttributes $$robo$$android_media_AudioAttributes_1$createFromParcel(Parcel in) {
        return new AudioAttributes(in, null);
    }

    /**
     * Real body of newArray. A negative size makes array creation throw
     * NegativeArraySizeException.
     */
    private final AudioAttributes[] $$robo$$android_media_AudioAttributes_1$newArray(int size) {
        return new AudioAttributes[size];
    }

    private void __constructor__() {
        $$robo$$android_media_AudioAttributes_1$__constructor__();
    }

    /**
     * The order matters: __robo_data__ is already set by the time the constructor site's target
     * runs.
     */
    AudioAttributes$1() {
        $$robo$init();
        callConstructor(this);
    }

    @Override
    public AudioAttributes createFromParcel(Parcel in) {
        // Delegates to the call site in slot 3 instead of calling the private body.
        return createFromParcelSite(this, in);
    }

    @Override
    public AudioAttributes[] newArray(int size) {
        return newArraySite(this, size);
    }

    protected void $$robo$init() {
        // The null check keeps a second call from replacing data that is already set.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    private static void callConstructor(AudioAttributes$1 instance) {
        // Slot 0 holds the constructor CallSite. The first caller links it and caches either the
        // site or the LinkageError, so a failed link is rethrown on every later construction
        // instead of being retried.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The trailing 0 is passed as the bootstrap method's int parameter, matching
                // bootstrapType.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // linked.get() rethrows a cached LinkageError, and any throwable from the target
            // leaves unchanged through pass.
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            target.invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor,
        // createFromParcel and newArray sites.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError subtype, so get() can
                // rethrow them as unchecked errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Bootstrap signature: lookup, name, call type, target handle and an int, returning a
        // CallSite.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType constructorType() {
        // Call type of the constructor site: it takes the instance and returns nothing.
        // Linkage.site checks the linked target against this type.
        return MethodType.methodType(void.class, AudioAttributes$1.class);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial binds the private body to this exact class without virtual dispatch.
                // The receiver becomes the first parameter, which gives the same shape as
                // constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AudioAttributes$1.class, "$$robo$$android_media_AudioAttributes_1$__constructor__", noArgsType(), AudioAttributes$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgsType() {
        return MethodType.methodType(void.class);
    }

    private static AudioAttributes createFromParcelSite(AudioAttributes$1 instance, Parcel in) {
        // Slot 3 holds the createFromParcel site. It is linked with the bootstrap from slot 1 and
        // the body handle from slot 4, and is cached the same way as slot 0.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            // invokeExact needs the static argument types (AudioAttributes$1, Parcel) and the
            // AudioAttributes cast to match createFromParcelType exactly, or it throws
            // WrongMethodTypeException.
            return (AudioAttributes) target.invokeExact(instance, in);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(AudioAttributes.class, AudioAttributes$1.class, Parcel.class);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Slot 4 holds the handle to the private createFromParcel body.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(AudioAttributes$1.class, "$$robo$$android_media_AudioAttributes_1$createFromParcel", parcelType(), AudioAttributes$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType parcelType() {
        // Type of the private body without its receiver; findSpecial adds the receiver itself.
        return MethodType.methodType(AudioAttributes.class, Parcel.class);
    }

    private static AudioAttributes[] newArraySite(AudioAttributes$1 instance, int size) {
        // Slot 5 holds the newArray site, built from slots 1 and 6.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            // For newArray(3), the int 3 and the instance travel through the exact type
            // (AudioAttributes$1, int)AudioAttributes[] to whichever target the site holds.
            return (AudioAttributes[]) target.invokeExact(instance, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(AudioAttributes[].class, AudioAttributes$1.class, int.class);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                // Slot 6 holds the handle to the private newArray body.
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(AudioAttributes$1.class, "$$robo$$android_media_AudioAttributes_1$newArray", sizeType(), AudioAttributes$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType sizeType() {
        return MethodType.methodType(AudioAttributes[].class, int.class);
    }

    private static java.lang.Object initSite(AudioAttributes$1 instance) {
        // Slot 7 holds the initializing site. Unlike the others, it uses bootstrapInit and gets no
        // body handle.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // Only the lookup, name and call type are passed, matching the three parameters of
                // initBootstrapType.
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            return (java.lang.Object) target.invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Slot 8 holds the handle to InvokeDynamicSupport.bootstrapInit.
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

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        // The initializing site takes the instance and returns the object stored in __robo_data__.
        return MethodType.methodType(java.lang.Object.class, AudioAttributes$1.class);
    }

    // Lazily linked call sites and handles, one cell each; a linkage failure is cached and rethrown on every use.
    private static final class Linkage {
        /**
         * Nine slots, 0 to 8, one for each site or handle used above. Each slot is written at most
         * once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;

        /**
         * A non-null error means linking failed, and get() throws it instead of returning value.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            {
                this.value = value;
                this.error = error;
            }
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            {
                // compareAndSet lets only the first writer win. A thread that lost the race
                // returns the stored entry, so all callers share one result.
                cells.compareAndSet(index, null, new Linkage(value, error));
                return cells.get(index);
            }
        }

        Object get() {
            {
                if (error != null) {
                    throw error;
                }
                return value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            {
                try {
                    // args[2] is the call-site type. The bootstrap must return a CallSite whose
                    // target has exactly that type.
                    final Object result = bootstrap.invokeWithArguments(args);
                    if (!(result instanceof CallSite)) {
                        throw new ClassCastException();
                    }
                    if (!((CallSite) result).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return result;
                } catch (Error e) {
                    throw e;
                } catch (Throwable throwable) {
                    throw new BootstrapMethodError(throwable);
                }
            }
        }

        /**
         * Resolves a bootstrap that yields a constant. The bootstrap must take a Lookup first, and
         * its result is converted to the class in args[2] through an identity handle, which throws
         * if the value does not fit.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            {
                try {
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                    }
                    final Class<?> expected = (Class<?>) args[2];
                    return MethodHandles.identity(expected).invoke(bootstrap.invokeWithArguments(args));
                } catch (Error e) {
                    throw e;
                } catch (Throwable throwable) {
                    throw new BootstrapMethodError(throwable);
                }
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            {
                // A LinkageError cause is returned as it is.
                if (e.getCause() instanceof LinkageError) {
                    return (LinkageError) e.getCause();
                }
                // Default for other reflective failures. The checks below pick a closer subtype;
                // for example, a NoSuchMethodException from findSpecial becomes a
                // NoSuchMethodError.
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
                // Keeps the underlying cause, or the exception itself when it has none.
                result.initCause(e.getCause() == null ? e : e.getCause());
                return result;
            }
        }

        // Rethrows any throwable unchanged, checked or not.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased at runtime, so no check happens. The declared
            // RuntimeException return type lets callers write throw pass(...) so the compiler sees
            // the path end.
            throw (T)throwable;
        }
    }
}
