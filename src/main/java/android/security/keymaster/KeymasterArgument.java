/*
 * Base for typed keymaster arguments that travel through a Parcel as a tag int followed by a value
 * that each subclass writes in writeValue. writeToParcel writes the tag and then calls writeValue.
 * The static CREATOR, a KeymasterArgument$1 assigned by __staticInitializer__, reads arguments
 * back and picks the subclass from the tag's type. The public describeContents, writeToParcel and
 * tag constructor run their bodies through call sites that Linkage links lazily through
 * InvokeDynamicSupport and caches in nine slots. CREATOR stays null until __staticInitializer__
 * has run.
 */
package android.security.keymaster;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract class KeymasterArgument implements Parcelable, ShadowedObject {
    /**
     * Public and mutable. On reading, CREATOR builds whichever subclass this tag's type selects,
     * so a tag whose type does not match the writing subclass is read back with a different value
     * layout.
     */
    public int tag;

    static {
        // Runs when the class initializes. CREATOR is assigned only by __staticInitializer__, not
        // by this block.
        RobolectricInternals.classInitializing(KeymasterArgument.class);
    }

    /**
     * Writes only the value, because the tag is already written. What this writes must be exactly
     * what the subclass's (tag, Parcel) constructor reads back in CREATOR.
     */
    public abstract void writeValue(Parcel parcel);
    private final int $$robo$$android_security_keymaster_KeymasterArgument$describeContents() {
        // Zero flags no special contents for the parcel.
        return 0;
    }
    private final void $$robo$$android_security_keymaster_KeymasterArgument$writeToParcel(Parcel out, int flags) {
        // The tag goes first because the creator reads it to choose the class before any value
        // bytes. Swapping these two writes would make reading misparse the data.
        out.writeInt(tag);
        writeValue(out);
    }
    private void __constructor__(int tag) {
        $$robo$$android_security_keymaster_KeymasterArgument$__constructor__(tag);
    }
    private void $$robo$$android_security_keymaster_KeymasterArgument$__constructor__(int tag) {
        // The only state the base class sets; the value fields belong to subclasses.
        this.tag = tag;
    }

    static void __staticInitializer__() {
        // Until this runs, CREATOR is null, and unparceling through it would fail.
        CREATOR = new KeymasterArgument$1();
    }

    /**
     * For subclasses: $$robo$init first, then tag is set through call-site slot 0.
     */
    protected KeymasterArgument(int tag) {
        $$robo$init();
        callConstructor(this, tag);
    }
    @Override
    public int describeContents() {
        return callDescribeContents(this);
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        callWriteToParcel(this, out, flags);
    }
    /**
     * Runs only $$robo$init, so tag keeps its default of 0.
     */
    public KeymasterArgument() {
        $$robo$init();
    }


    /**
     * Skips callInit once __robo_data__ is set. A subclass calling this again therefore keeps the
     * first object.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callInit(this);
        }
    }

    /**
     * Per-instance result of the "initializing" site. Being transient, Java serialization skips
     * it.
     */
    public transient java.lang.Object __robo_data__;

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 is linked on first use as a __constructor__ site of type (KeymasterArgument,int)void,
     * aimed at constructorHandle. A linking failure is cached in the slot and rethrown on every
     * later call.
     */
    private static void callConstructor(KeymasterArgument __instance, int tag) {
        Linkage __cell = Linkage.cells.get(0);
        if (__cell == null) {
            try {
                __cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError __error) {
                __cell = Linkage.keep(0, null, __error);
            }
        }
        try {
            ((CallSite) __cell.get()).getTarget().invokeExact(__instance, tag);
        } catch (Throwable __throwable) {
            // Target exceptions, including checked ones, come out unwrapped.
            throw Linkage.<RuntimeException>pass(__throwable);
        }
    }

    /**
     * Slot 1 holds the one bootstrap handle that all three method sites share.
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
        // Lookup, name, site type, target handle, int: the order in which Linkage.site supplies
        // them.
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
    }

    private static MethodType constructorType() {
        // The receiver comes first, followed by the tag, because the site is invoked statically
        // with the instance.
        return MethodType.methodType(void.class, new Class<?>[] { KeymasterArgument.class, int.class });
    }

    private static MethodHandle constructorHandle() {
        Linkage __cell = Linkage.cells.get(2);
        if (__cell == null) {
            try {
                // findSpecial binds the private body without virtual dispatch, giving
                // (KeymasterArgument,int)void to match constructorType.
                __cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(KeymasterArgument.class, "$$robo$$android_security_keymaster_KeymasterArgument$__constructor__", constructorTargetType(), KeymasterArgument.class), null);
            } catch (ReflectiveOperationException __exception) {
                __cell = Linkage.keep(2, null, Linkage.failure(__exception));
            } catch (LinkageError __error) {
                __cell = Linkage.keep(2, null, __error);
            }
        }
        return (MethodHandle) __cell.get();
    }

    private static MethodType constructorTargetType() {
        return MethodType.methodType(void.class, new Class<?>[] { int.class });
    }

    /**
     * Slot 3 holds the describeContents site and slot 4 its target. The (int) cast must match the
     * site's return type, or invokeExact throws.
     */
    private static int callDescribeContents(KeymasterArgument __instance) {
        Linkage __cell = Linkage.cells.get(3);
        if (__cell == null) {
            try {
                __cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "describeContents", describeContentsType(), describeContentsHandle(), 0), null);
            } catch (LinkageError __error) {
                __cell = Linkage.keep(3, null, __error);
            }
        }
        try {
            return (int) ((CallSite) __cell.get()).getTarget().invokeExact(__instance);
        } catch (Throwable __throwable) {
            throw Linkage.<RuntimeException>pass(__throwable);
        }
    }

    private static MethodType describeContentsType() {
        return MethodType.methodType(int.class, new Class<?>[] { KeymasterArgument.class });
    }

    private static MethodHandle describeContentsHandle() {
        Linkage __cell = Linkage.cells.get(4);
        if (__cell == null) {
            try {
                // The target takes no arguments and returns int; findSpecial adds the receiver.
                __cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(KeymasterArgument.class, "$$robo$$android_security_keymaster_KeymasterArgument$describeContents", noArgIntType(), KeymasterArgument.class), null);
            } catch (ReflectiveOperationException __exception) {
                __cell = Linkage.keep(4, null, Linkage.failure(__exception));
            } catch (LinkageError __error) {
                __cell = Linkage.keep(4, null, __error);
            }
        }
        return (MethodHandle) __cell.get();
    }

    private static MethodType noArgIntType() {
        return MethodType.methodType(int.class, new Class<?>[] {  });
    }

    /**
     * Slot 5 holds the writeToParcel site and slot 6 its target handle. out and flags are passed
     * through to the body unchanged.
     */
    private static void callWriteToParcel(KeymasterArgument __instance, Parcel out, int flags) {
        Linkage __cell = Linkage.cells.get(5);
        if (__cell == null) {
            try {
                __cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "writeToParcel", writeToParcelType(), writeToParcelHandle(), 0), null);
            } catch (LinkageError __error) {
                __cell = Linkage.keep(5, null, __error);
            }
        }
        try {
            ((CallSite) __cell.get()).getTarget().invokeExact(__instance, out, flags);
        } catch (Throwable __throwable) {
            throw Linkage.<RuntimeException>pass(__throwable);
        }
    }

    private static MethodType writeToParcelType() {
        return MethodType.methodType(void.class, new Class<?>[] { KeymasterArgument.class, Parcel.class, int.class });
    }

    private static MethodHandle writeToParcelHandle() {
        Linkage __cell = Linkage.cells.get(6);
        if (__cell == null) {
            try {
                // Binds the private body that writes the tag and then calls the subclass's
                // writeValue.
                __cell = Linkage.keep(6, MethodHandles.lookup().findSpecial(KeymasterArgument.class, "$$robo$$android_security_keymaster_KeymasterArgument$writeToParcel", writeToParcelTargetType(), KeymasterArgument.class), null);
            } catch (ReflectiveOperationException __exception) {
                __cell = Linkage.keep(6, null, Linkage.failure(__exception));
            } catch (LinkageError __error) {
                __cell = Linkage.keep(6, null, __error);
            }
        }
        return (MethodHandle) __cell.get();
    }

    private static MethodType writeToParcelTargetType() {
        return MethodType.methodType(void.class, new Class<?>[] { Parcel.class, int.class });
    }

    /**
     * Public, static and non-final. Within this class only __staticInitializer__ assigns it.
     */
    public static Parcelable.Creator<KeymasterArgument> CREATOR;

    /**
     * Slot 7 links through bootstrapInit with just the name "initializing" and initType;
     * InvokeDynamicSupport supplies the target.
     */
    private static java.lang.Object callInit(KeymasterArgument __instance) {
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
     * Slot 8 caches bootstrapInit, whose type has three parameters, unlike bootstrap's five.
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
        return MethodType.methodType(Object.class, new Class<?>[] { KeymasterArgument.class });
    }

    /**
     * Caches, per slot, a linked call site or method handle, or the linkage error raised
     * while resolving it.
     */
    private static final class Linkage {
        /**
         * Nine slots, numbered 0 to 8: constructor site, bootstrap, constructor handle,
         * describeContents site and handle, writeToParcel site and handle, init site, and
         * bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        /**
         * Only one of these carries the result; a non-null error makes get throw.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int at, Object value, LinkageError error) {
            // Only an empty slot is filled. A thread that loses the race returns the winner's
            // cell, so all callers see one result.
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
         * arguments[2] is the expected MethodType. A bootstrap returning a non-CallSite, or a site
         * of another type, is rejected. Errors propagate as they are, and other throwables are
         * wrapped in BootstrapMethodError.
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
                // Rejects a bootstrap that lacks a leading Lookup parameter. The result is cast or
                // unboxed through identity for the class given in arguments[2].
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
            // Returns a LinkageError cause directly. Otherwise the exception is mapped by type to
            // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
            // IncompatibleClassChangeError, with the cause, or the exception itself, attached.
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
            // No check happens at run time, so the original throwable leaves unchanged even when
            // it is checked.
            throw (T) exception;
        }
    }
}
