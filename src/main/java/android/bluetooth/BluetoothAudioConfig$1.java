/*
 * Implements a Parcelable.Creator that rebuilds a BluetoothAudioConfig from three ints read from a
 * Parcel, and creates arrays of that type. Each public method and the constructor do not run their
 * body directly: they call a static site method that links a CallSite on first use, through
 * InvokeDynamicSupport, and then invokes that site's target. The private $$robo$$ methods hold the
 * bodies and are passed to the bootstrap as method handles. The nested Linkage class keeps each
 * linked handle, call site or linkage failure in a shared nine-slot array, so linking happens at
 * most once per slot and a failure is rethrown on every later call.
 */
package android.bluetooth;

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
 * DoNotMock is an Error Prone annotation that marks the type as one that should not be mocked; the
 * text is the message reported when it is.
 */
@DoNotMock(
    value = "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class BluetoothAudioConfig$1 implements android.os.Parcelable.Creator<BluetoothAudioConfig>, ShadowedObject {
    /**
     * Holds the object returned by initSite; it is set once by $$robo$init and handed out by
     * $$robo$getData. Being transient, it is left out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * The constructor body is empty; it is reached only through the handle built in
     * constructorHandle and the call site in constructorSite.
     */
    private void $$robo$$android_bluetooth_BluetoothAudioConfig_1$__constructor__() {
    }

    /**
     * Creates an instance from a Parcel.
     * @param in A Parcel containing a BluetoothAudioConfig's properties.
     * @return A new BluetoothAudioConfig constructed from the Parcel.
     */
    private final BluetoothAudioConfig $$robo$$android_bluetooth_BluetoothAudioConfig_1$createFromParcel(Parcel in) {
        // The three ints are read in a fixed order (sample rate, channel config, audio format), so
        // the Parcel must hold them in that same order, or the fields come out swapped.
        int sampleRateHz = in.readInt();
        int channelConfig = in.readInt();
        int audioFormat = in.readInt();
        return new BluetoothAudioConfig(sampleRateHz, channelConfig, audioFormat);
    }

    /**
     * Provides a way to create arrays of BluetoothAudioConfig objects.
     * @param size The size of the resulting array.
     * @return A new array.
     */
    private final BluetoothAudioConfig[] $$robo$$android_bluetooth_BluetoothAudioConfig_1$newArray(int size) {
        // Elements start as null; a negative size throws NegativeArraySizeException.
        return new BluetoothAudioConfig[size];
    }

    private void __constructor__() {
        $$robo$$android_bluetooth_BluetoothAudioConfig_1$__constructor__();
    }

    /**
     * $$robo$init runs first, so __robo_data__ is set before the constructor body runs through its
     * call site.
     */
    BluetoothAudioConfig$1() {
        $$robo$init();
        constructorSite(this);
    }

    @Override
    public BluetoothAudioConfig createFromParcel(Parcel in) {
        return createFromParcelSite(this, in);
    }

    @Override
    public BluetoothAudioConfig[] newArray(int size) {
        return newArraySite(this, size);
    }

    protected void $$robo$init() {
        // The null check keeps the data from being replaced if $$robo$init is called again on the
        // same instance.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void constructorSite(BluetoothAudioConfig$1 $robo$receiver) {
        // Slot 0 caches the constructor call site. When the slot is empty, it is linked here; a
        // LinkageError is stored instead, so every later call rethrows the same error through get.
        Linkage cachedResult = Linkage.cells.get(0);

        if (cachedResult == null) {
            try {
                // The arguments are lookup, name, type, target handle and 0. Building them calls
                // bootstrapHandle and constructorHandle, which fill slots 1 and 2. If either slot
                // holds a failure, its get throws that LinkageError, which is caught below and
                // stored in slot 0 as well.
                cachedResult = Linkage.keep(0, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                cachedResult = Linkage.keep(0, null, error);
            }
        }

        try {
            ((CallSite) cachedResult.get()).getTarget().invokeExact($robo$receiver);
            return;
        } catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, checked or not; the throw keyword only
            // satisfies the compiler, because pass never returns.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage cachedResult = Linkage.cells.get(1);

        if (cachedResult == null) {
            try {
                // The bootstrap type (Lookup, String, MethodType, MethodHandle, int)CallSite
                // matches the five arguments the site methods pass to bootstrapSite.
                cachedResult = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                // failure turns the reflective exception into a LinkageError so it can be cached
                // and rethrown like any other linkage failure.
                cachedResult = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (java.lang.LinkageError error) {
                cachedResult = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) cachedResult.get();
    }

    private static MethodType bootstrapType() {
        Class[] types = {MethodHandles.Lookup.class,
                                                             String.class,
                                                             MethodType.class,
                                                             MethodHandle.class,
                                                             int.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType constructorType() {
        Class[] types = {BluetoothAudioConfig$1.class};
        return MethodType.methodType(void.class, types);
    }

    private static MethodHandle constructorHandle() {
        Linkage cachedResult = Linkage.cells.get(2);

        if (cachedResult == null) {
            try {
                // findSpecial binds the private body without virtual dispatch and adds the
                // receiver as the first parameter, so the handle's type ()void becomes
                // (BluetoothAudioConfig$1)void, which equals constructorType.
                cachedResult = Linkage.keep(2, MethodHandles.lookup().findSpecial(BluetoothAudioConfig$1.class, "$$robo$$android_bluetooth_BluetoothAudioConfig_1$__constructor__", voidNoArgsType(), BluetoothAudioConfig$1.class), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                cachedResult = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (java.lang.LinkageError error) {
                cachedResult = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle) cachedResult.get();
    }

    private static MethodType voidNoArgsType() {
        Class[] types = {};
        return MethodType.methodType(void.class, types);
    }

    private static BluetoothAudioConfig createFromParcelSite(BluetoothAudioConfig$1 $robo$receiver, android.os.Parcel in) {
        Linkage cachedResult = Linkage.cells.get(3);

        if (cachedResult == null) {
            try {
                // Same pattern as constructorSite, using slot 3. The handle from slot 4 has type
                // (Parcel)BluetoothAudioConfig plus the receiver, which matches
                // createFromParcelSiteType.
                cachedResult = Linkage.keep(3, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                cachedResult = Linkage.keep(3, null, error);
            }
        }

        try {
            // The cast to BluetoothAudioConfig is needed so the call's type matches the target
            // exactly for invokeExact.
            return (BluetoothAudioConfig) ((CallSite) cachedResult.get()).getTarget().invokeExact($robo$receiver, in);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class[] types = {BluetoothAudioConfig$1.class,
                                                               android.os.Parcel.class};
        return MethodType.methodType(BluetoothAudioConfig.class, types);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage cachedResult = Linkage.cells.get(4);

        if (cachedResult == null) {
            try {
                cachedResult = Linkage.keep(4, MethodHandles.lookup().findSpecial(BluetoothAudioConfig$1.class, "$$robo$$android_bluetooth_BluetoothAudioConfig_1$createFromParcel", createFromParcelHandleType(), BluetoothAudioConfig$1.class), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                cachedResult = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (java.lang.LinkageError error) {
                cachedResult = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle) cachedResult.get();
    }

    private static MethodType createFromParcelHandleType() {
        Class[] types = {android.os.Parcel.class};
        return MethodType.methodType(BluetoothAudioConfig.class, types);
    }

    private static BluetoothAudioConfig[] newArraySite(BluetoothAudioConfig$1 $robo$receiver, int size) {
        Linkage cachedResult = Linkage.cells.get(5);

        if (cachedResult == null) {
            try {
                // Slot 5 holds the newArray site, linked with the handle from slot 6; the int size
                // stays primitive so the exact type is (BluetoothAudioConfig$1,
                // int)BluetoothAudioConfig[].
                cachedResult = Linkage.keep(5, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                cachedResult = Linkage.keep(5, null, error);
            }
        }

        try {
            return (BluetoothAudioConfig[]) ((CallSite) cachedResult.get()).getTarget().invokeExact($robo$receiver, size);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType newArraySiteType() {
        Class[] types = {BluetoothAudioConfig$1.class,
                                                               int.class};
        return MethodType.methodType(BluetoothAudioConfig[].class, types);
    }

    private static MethodHandle newArrayHandle() {
        Linkage cachedResult = Linkage.cells.get(6);

        if (cachedResult == null) {
            try {
                cachedResult = Linkage.keep(6, MethodHandles.lookup().findSpecial(BluetoothAudioConfig$1.class, "$$robo$$android_bluetooth_BluetoothAudioConfig_1$newArray", newArrayHandleType(), BluetoothAudioConfig$1.class), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                cachedResult = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (java.lang.LinkageError error) {
                cachedResult = Linkage.keep(6, null, error);
            }
        }

        return (MethodHandle) cachedResult.get();
    }

    private static MethodType newArrayHandleType() {
        Class[] types = {int.class};
        return MethodType.methodType(BluetoothAudioConfig[].class, types);
    }

    private static Object initSite(BluetoothAudioConfig$1 $robo$receiver) {
        Linkage cachedResult = Linkage.cells.get(7);

        if (cachedResult == null) {
            try {
                // Unlike the other sites, no target handle or int is passed: bootstrapInit
                // receives only lookup, name and type. The CallSite it returns must have the
                // target type (BluetoothAudioConfig$1)Object.
                cachedResult = Linkage.keep(7, Linkage.bootstrapSite(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                cachedResult = Linkage.keep(7, null, error);
            }
        }

        try {
            return (Object) ((CallSite) cachedResult.get()).getTarget().invokeExact($robo$receiver);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage cachedResult = Linkage.cells.get(8);

        if (cachedResult == null) {
            try {
                cachedResult = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                cachedResult = Linkage.keep(8, null, Linkage.failure(exception));
            } catch (java.lang.LinkageError error) {
                cachedResult = Linkage.keep(8, null, error);
            }
        }

        return (MethodHandle) cachedResult.get();
    }

    private static MethodType bootstrapInitType() {
        Class[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType initSiteType() {
        Class[] types = {BluetoothAudioConfig$1.class};
        return MethodType.methodType(Object.class, types);
    }

    private static final class Linkage {
        /**
         * Slot indices are 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4
         * createFromParcel, 5 and 6 newArray, 7 init site, 8 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // Only the first writer wins. If two threads link the same slot at once, both compute
            // a value, but each returns what is stored. An entry is never replaced, so a stored
            // failure stays for good.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // Exactly one of value and error is set by every keep call in this class; an error
            // takes precedence and is thrown again on each access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object bootstrapSite(MethodHandle bootstrap, Object... args) {
            try {
                // args[0] is the Lookup, args[1] the name and args[2] the expected MethodType. The
                // result must be a CallSite whose target type equals args[2].
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, the first being a Lookup, or a
                // BootstrapMethodError is thrown before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                // An identity handle on the class in args[2] converts the result to that type
                // through invoke, so a mismatched result fails here.
                return MethodHandles.identity((Class)args[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error: for example, a NoSuchMethodException with message m becomes a
            // NoSuchMethodError with message m, and a type not listed falls back to
            // IncompatibleClassChangeError.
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

                // The new error's cause is the original exception's cause when there is one,
                // otherwise the exception itself.
                error.initCause((exception.getCause() == null ? exception : exception.getCause()));
                return error;
            }
        }

        /**
         * T is inferred as RuntimeException at the call sites, so a checked throwable escapes
         * without being declared or wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
