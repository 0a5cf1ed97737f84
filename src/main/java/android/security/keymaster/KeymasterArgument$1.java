/*
 * Reads KeymasterArgument objects back out of a Parcel. The first int read is the tag, and
 * KeymasterDefs.getTagType maps it to a concrete argument subclass, which then reads its own value
 * from the same parcel. The public constructor, createFromParcel and newArray do not run their
 * bodies directly. Each one calls a static callX helper that lazily links a CallSite through
 * InvokeDynamicSupport.bootstrap, aimed at the matching private $$robo$$-prefixed method, and
 * invokes it with the instance as first argument. Linked sites, handles and linkage errors are
 * cached per slot in the nested Linkage array, which all instances share, so the first stored
 * result for each slot serves every later call.
 */
package android.security.keymaster;

import android.os.Parcel;
import android.os.ParcelFormatException;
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

@DoNotMock(value =
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class KeymasterArgument$1 implements Parcelable.Creator<KeymasterArgument>, ShadowedObject {
    /**
     * Constructor body, reached through call-site slot 0. It sets no fields, so __robo_data__ is
     * the only per-instance state.
     */
    private void $$robo$$android_security_keymaster_KeymasterArgument_1$__constructor__() {
        ;
    }
    /**
     * Records the data position before reading the tag, so a failure can report where the bad
     * argument began. The parcel must sit at the start of an argument, with the tag int first as
     * KeymasterArgument.writeToParcel writes it. The chosen subclass constructor then consumes the
     * value bytes that follow the tag.
     */
    private final KeymasterArgument $$robo$$android_security_keymaster_KeymasterArgument_1$createFromParcel(Parcel in) {
        int pos = in.dataPosition();
        int tag = in.readInt();
        // Several tag types share one class: BIGNUM and BYTES both read as blobs, ULONG and
        // ULONG_REP as longs, and the plain and repeated ENUM and UINT forms as ints. The full tag
        // is passed on, so the built object keeps it unchanged.
        switch (KeymasterDefs.getTagType(tag)) {
            case KeymasterDefs.KM_BIGNUM:
            case KeymasterDefs.KM_BYTES:
                return new KeymasterBlobArgument(tag, in);
            case KeymasterDefs.KM_ULONG_REP:
            case KeymasterDefs.KM_ULONG:
                return new KeymasterLongArgument(tag, in);
            case KeymasterDefs.KM_ENUM:
            case KeymasterDefs.KM_ENUM_REP:
            case KeymasterDefs.KM_UINT:
            case KeymasterDefs.KM_UINT_REP:
                return new KeymasterIntArgument(tag, in);
            case KeymasterDefs.KM_DATE:
                return new KeymasterDateArgument(tag, in);
            case KeymasterDefs.KM_BOOL:
                return new KeymasterBooleanArgument(tag, in);
            default:
                // Any tag type not listed above ends here. The message carries the raw tag and the
                // start position: a tag read at offset 16 reports "at 16", although the read
                // pointer has already moved past the 4-byte tag to 20.
                throw new ParcelFormatException("Bad tag: " + tag + " at " + pos);
        }
    }
    /**
     * Returns an array of nulls of the given length. A negative size throws
     * NegativeArraySizeException from the allocation itself.
     */
    private final KeymasterArgument[] $$robo$$android_security_keymaster_KeymasterArgument_1$newArray(int size) {
        return new KeymasterArgument[size];
    }
    private void __constructor__() {
        $$robo$$android_security_keymaster_KeymasterArgument_1$__constructor__();
    }

    /**
     * The order matters: $$robo$init fills __robo_data__ first, then callConstructor runs the body
     * through slot 0.
     */
    KeymasterArgument$1() {
        $$robo$init();
        callConstructor(this);
    }
    @Override
    public KeymasterArgument createFromParcel(Parcel in) {
        // Dispatches through slot 3. A ParcelFormatException thrown by the body comes back out
        // unchanged through Linkage.pass.
        return callCreateFromParcel(this, in);
    }
    @Override
    public KeymasterArgument[] newArray(int size) {
        // Dispatches through slot 5 to the private newArray body.
        return callNewArray(this, size);
    }


    /**
     * Calls callInit only while __robo_data__ is still null, so a second call keeps the first
     * stored object.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callInit(this);
        }
    }

    /**
     * Holds the object returned by the "initializing" call site. Being transient, Java
     * serialization skips it.
     */
    public transient java.lang.Object __robo_data__;

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use, slot 0 asks the bootstrap for a call site named __constructor__ of type
     * (KeymasterArgument$1)void, aimed at constructorHandle, with 0 as the trailing int. A
     * LinkageError raised while linking is stored in the slot, so every later call rethrows that
     * same error instead of retrying.
     */
    private static void callConstructor(KeymasterArgument$1 __instance) {
        Linkage __cell = Linkage.cells.get(0);
        if (__cell == null) {
            try {
                __cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError __error) {
                __cell = Linkage.keep(0, null, __error);
            }
        }
        try {
            ((CallSite) __cell.get()).getTarget().invokeExact(__instance);
        } catch (Throwable __throwable) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.<RuntimeException>pass(__throwable);
        }
    }

    /**
     * Slot 1 caches the static InvokeDynamicSupport.bootstrap handle that the constructor,
     * createFromParcel and newArray sites all use.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage __cell = Linkage.cells.get(1);
        if (__cell == null) {
            try {
                __cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException __exception) {
                __cell = Linkage.keep(1, null, Linkage.failure(__exception));
            } catch (LinkageError __error) {
                __cell = Linkage.keep(1, null, __error);
            }
        }
        return (MethodHandle) __cell.get();
    }

    private static MethodType bootstrapType() {
        // Parameter order is Lookup, name, call-site type, target handle, int. Linkage.site passes
        // its arguments in exactly this order.
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
    }

    private static MethodType constructorType() {
        // The receiver is an explicit first parameter because the site is invoked from a static
        // helper that is given the instance.
        return MethodType.methodType(void.class, new Class<?>[] { KeymasterArgument$1.class });
    }

    private static MethodHandle constructorHandle() {
        Linkage __cell = Linkage.cells.get(2);
        if (__cell == null) {
            try {
                // findSpecial with this class as caller binds the private method without virtual
                // dispatch. The handle takes the receiver first, so its type equals
                // constructorType, which Linkage.site checks.
                __cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(KeymasterArgument$1.class, "$$robo$$android_security_keymaster_KeymasterArgument_1$__constructor__", constructorTargetType(), KeymasterArgument$1.class), null);
            } catch (ReflectiveOperationException __exception) {
                __cell = Linkage.keep(2, null, Linkage.failure(__exception));
            } catch (LinkageError __error) {
                __cell = Linkage.keep(2, null, __error);
            }
        }
        return (MethodHandle) __cell.get();
    }

    private static MethodType constructorTargetType() {
        // Target type without the receiver; findSpecial adds it in front.
        return MethodType.methodType(void.class, new Class<?>[] {  });
    }

    /**
     * Same lazy scheme as callConstructor: slot 3 holds the site, and slot 4 holds the handle it
     * targets.
     */
    private static KeymasterArgument callCreateFromParcel(KeymasterArgument$1 __instance, Parcel in) {
        Linkage __cell = Linkage.cells.get(3);
        if (__cell == null) {
            try {
                __cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError __error) {
                __cell = Linkage.keep(3, null, __error);
            }
        }
        try {
            // invokeExact needs the cast to match the site's return type exactly. Casting to any
            // other type would throw WrongMethodTypeException at the call.
            return (KeymasterArgument) ((CallSite) __cell.get()).getTarget().invokeExact(__instance, in);
        } catch (Throwable __throwable) {
            throw Linkage.<RuntimeException>pass(__throwable);
        }
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(KeymasterArgument.class, new Class<?>[] { KeymasterArgument$1.class, Parcel.class });
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage __cell = Linkage.cells.get(4);
        if (__cell == null) {
            try {
                __cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(KeymasterArgument$1.class, "$$robo$$android_security_keymaster_KeymasterArgument_1$createFromParcel", createFromParcelTargetType(), KeymasterArgument$1.class), null);
            } catch (ReflectiveOperationException __exception) {
                __cell = Linkage.keep(4, null, Linkage.failure(__exception));
            } catch (LinkageError __error) {
                __cell = Linkage.keep(4, null, __error);
            }
        }
        return (MethodHandle) __cell.get();
    }

    private static MethodType createFromParcelTargetType() {
        return MethodType.methodType(KeymasterArgument.class, new Class<?>[] { Parcel.class });
    }

    /**
     * Slot 5 holds the newArray site, and slot 6 holds its target handle. The int size is passed
     * through unchanged.
     */
    private static KeymasterArgument[] callNewArray(KeymasterArgument$1 __instance, int size) {
        Linkage __cell = Linkage.cells.get(5);
        if (__cell == null) {
            try {
                __cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
            } catch (LinkageError __error) {
                __cell = Linkage.keep(5, null, __error);
            }
        }
        try {
            return (KeymasterArgument[]) ((CallSite) __cell.get()).getTarget().invokeExact(__instance, size);
        } catch (Throwable __throwable) {
            throw Linkage.<RuntimeException>pass(__throwable);
        }
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(KeymasterArgument[].class, new Class<?>[] { KeymasterArgument$1.class, int.class });
    }

    private static MethodHandle newArrayHandle() {
        Linkage __cell = Linkage.cells.get(6);
        if (__cell == null) {
            try {
                __cell = Linkage.keep(6, MethodHandles.lookup().findSpecial(KeymasterArgument$1.class, "$$robo$$android_security_keymaster_KeymasterArgument_1$newArray", newArrayTargetType(), KeymasterArgument$1.class), null);
            } catch (ReflectiveOperationException __exception) {
                __cell = Linkage.keep(6, null, Linkage.failure(__exception));
            } catch (LinkageError __error) {
                __cell = Linkage.keep(6, null, __error);
            }
        }
        return (MethodHandle) __cell.get();
    }

    private static MethodType newArrayTargetType() {
        return MethodType.methodType(KeymasterArgument[].class, new Class<?>[] { int.class });
    }

    /**
     * Slot 7 links through bootstrapInit, which gets only the lookup, the name "initializing" and
     * initType, with no target handle. So InvokeDynamicSupport alone decides which object is
     * returned.
     */
    private static java.lang.Object callInit(KeymasterArgument$1 __instance) {
        Linkage __cell = Linkage.cells.get(7);
        if (__cell == null) {
            try {
                __cell = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError __error) {
                __cell = Linkage.keep(7, null, __error);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) __cell.get()).getTarget().invokeExact(__instance);
        } catch (Throwable __throwable) {
            throw Linkage.<RuntimeException>pass(__throwable);
        }
    }

    /**
     * Slot 8 caches the bootstrapInit handle, whose three-parameter type differs from bootstrap's.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage __cell = Linkage.cells.get(8);
        if (__cell == null) {
            try {
                __cell = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException __exception) {
                __cell = Linkage.keep(8, null, Linkage.failure(__exception));
            } catch (LinkageError __error) {
                __cell = Linkage.keep(8, null, __error);
            }
        }
        return (MethodHandle) __cell.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class<?>[] { KeymasterArgument$1.class });
    }

    /**
     * Caches, per slot, a linked call site or method handle, or the linkage error raised
     * while resolving it.
     */
    private static final class Linkage {
        /**
         * Nine slots, numbered 0 to 8: constructor site, bootstrap handle, constructor handle,
         * createFromParcel site and handle, newArray site and handle, init site, and init
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        /**
         * Either value or error is the stored result; get throws error whenever it is non-null.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int at, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot. When two threads link at once the
            // first result wins, and both return the stored cell rather than their own copy.
            cells.compareAndSet(at, null, new Linkage(value, error));
            return cells.get(at);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap, then rejects a result that is not a CallSite, or one whose target
         * type differs from arguments[2], the expected MethodType. Errors pass through as they
         * are; any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with a Lookup first. The bootstrap's result is
                // then sent through identity for the class in arguments[2], which casts or unboxes
                // it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError. The cause, or the exception itself when there is
            // no cause, is attached to the error.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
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
                return error;
            }
        }

        // Rethrows any throwable without declaring it as checked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            // The cast to T is unchecked, so nothing is checked at run time. The RuntimeException
            // return type lets callers write "throw pass(e)".
            throw (T) exception;
        }
    }
}
