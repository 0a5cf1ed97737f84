/*
 * Holds one 64-bit-free 32-bit integer value for a keymaster tag and moves it to and from a
 * Parcel, with both constructor bodies and writeValue reached through method-handle call sites
 * rather than called directly. Each public entry point first runs $$robo$init, then hands its
 * arguments to a static site method. On first use that method asks an InvokeDynamicSupport
 * bootstrap for a CallSite whose target wraps the matching private body. Handles, call sites and
 * any linkage failure are cached in the nine-slot Linkage.cells array shared by all instances, so
 * each slot is resolved at most once.
 */
package android.security.keymaster;

import android.os.Parcel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class KeymasterIntArgument extends KeymasterArgument implements ShadowedObject {
/**
 * Per-instance data produced by siteInit and handed out unchanged by $$robo$getData; transient, so
 * Java serialization skips it.
 */
public transient Object __robo_data__;    
/**
 * Only sets up the data: the tag comes from the superclass no-arg constructor, value stays 0 and
 * no tag-type check runs.
 */
public KeymasterIntArgument() {
        $$robo$init();
    }
@Override
protected void $$robo$init() {
        // The null test lets init be called more than once: the first result is kept and later
        // calls skip the call site.
        if (__robo_data__ == null) {
            __robo_data__ = siteInit(this);
        }
    }
@Override
public Object $$robo$getData() {
        return __robo_data__;
    }
/**
 * Written by the checked constructor body or read from a parcel; the no-arg constructor leaves it
 * at 0.
 */
public int value;

    /**
     * Target of the call site built in siteConstructor, reached only through its MethodHandle.
     * Example: a tag whose type is KM_UINT with value 7 stores 7, while a tag of any type not
     * listed throws IllegalArgumentException naming the tag, so the public constructor fails.
     */
    private void $$robo$$android_security_keymaster_KeymasterIntArgument$__constructor__(int tag, int value) {
        // Only the int-valued tag types are accepted.
        switch (KeymasterDefs.getTagType(tag)) {
            case KeymasterDefs.KM_ENUM:
            case KeymasterDefs.KM_ENUM_REP:
            case KeymasterDefs.KM_UINT:
            case KeymasterDefs.KM_UINT_REP:
                this.value = value;
                break;
            default:
                throw new IllegalArgumentException("Bad int tag " + tag);
        }
    }

    /**
     * Reads exactly one int with no tag-type check, so the parcel must already sit just past the
     * tag; this mirrors the single writeInt in the writeValue body.
     */
    private void $$robo$$android_security_keymaster_KeymasterIntArgument$__constructor__(int tag, Parcel in) {
        value = in.readInt();
    }

    /**
     * Writes the value as one int, the layout the parcel constructor body reads back.
     */
    private final void $$robo$$android_security_keymaster_KeymasterIntArgument$writeValue(Parcel out) {
        out.writeInt(value);
    }
private void __constructor__(int tag, int value) {
        $$robo$$android_security_keymaster_KeymasterIntArgument$__constructor__(tag, value);
    }

    /**
     * super(tag) runs first, then data setup, so the instance is initialized before
     * siteConstructor passes it as the receiver to the checked body.
     */
    public KeymasterIntArgument(int tag, int value) {
        super(tag);
        $$robo$init();
        siteConstructor(this, tag, value);
    }
private void __constructor__(int tag, Parcel parcel) {
        $$robo$$android_security_keymaster_KeymasterIntArgument$__constructor__(tag, parcel);
    }

    /**
     * Same order as the int constructor, but the value is read from the parcel through
     * siteParcelConstructor.
     */
    public KeymasterIntArgument(int tag, Parcel parcel) {
        super(tag);
        $$robo$init();
        siteParcelConstructor(this, tag, parcel);
    }
@Override
public void writeValue(Parcel parcel) {
        siteWriteValue(this, parcel);
    }
/**
 * Caches one resolved object or the LinkageError raised while resolving it. Cells by index: 0
 * constructor site, 1 bootstrap handle, 2 constructor body handle, 3 parcel constructor site, 4
 * parcel body handle, 5 writeValue site, 6 writeValue body handle, 7 init site, 8 init bootstrap
 * handle.
 */
private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first thread to store wins; a racing thread drops its
         * own result and returns the stored one. Failures are stored too, so a failed slot never
         * retries and rethrows the same error each time.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a failed slot never yields a null value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Expects arguments as lookup, name, MethodType, then extras, because arguments[2] is
         * compared with the target's type. A result that is not a CallSite, or whose target type
         * differs, is rejected; Errors propagate as they are and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object callSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2)
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError: NoSuchMethodException
         * becomes NoSuchMethodError, IllegalAccessException becomes IllegalAccessError, other
         * types fall back to IncompatibleClassChangeError, and a cause that is already a
         * LinkageError is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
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
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * The cast to T is erased, so any Throwable, checked ones included, is rethrown unchanged
         * without a throws clause; the return type only lets callers write throw before the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Builds the site from the bootstrap handle, the name __constructor__, constructorType, the
     * body handle and the int 0; a LinkageError from any step is cached in cell 0. Exceptions from
     * the body, such as IllegalArgumentException, pass through unwrapped.
     */
    private static void siteConstructor(KeymasterIntArgument argument, int tag, int value) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.callSite(bootstrapMethodHandle(), MethodHandles.lookup(),
                            "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the static argument types to equal constructorType exactly (receiver,
        // int, int); changing one side alone fails with WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(argument, tag, value);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    /**
     * findSpecial with this class as caller binds the private body without virtual dispatch; the
     * handle takes the receiver first, turning implConstructorType into constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(KeymasterIntArgument.class, "$$robo$$android_security_keymaster_KeymasterIntArgument$__constructor__", implConstructorType(), KeymasterIntArgument.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * One bootstrap handle in cell 1 serves the constructor, parcel constructor and writeValue
     * sites.
     */
    private static MethodHandle bootstrapMethodHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the static bootstrap signature exactly; a mismatch is reported as missing and
     * cached as NoSuchMethodError through failure.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class,
                MethodHandle.class, int.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, KeymasterIntArgument.class, int.class, int.class);
    }

    private static MethodType implConstructorType() {
        return MethodType.methodType(void.class, int.class, int.class);
    }

    /**
     * Same scheme as siteConstructor using cells 3 and 4; the target takes receiver, tag and
     * parcel.
     */
    private static void siteParcelConstructor(KeymasterIntArgument argument, int tag, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.callSite(bootstrapMethodHandle(), MethodHandles.lookup(),
                            "__constructor__", parcelConstructorType(), parcelConstructorHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(argument, tag, parcel);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    private static MethodHandle parcelConstructorHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(KeymasterIntArgument.class, "$$robo$$android_security_keymaster_KeymasterIntArgument$__constructor__", implParcelConstructorType(), KeymasterIntArgument.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType parcelConstructorType() {
        return MethodType.methodType(void.class, KeymasterIntArgument.class, int.class, Parcel.class);
    }

    private static MethodType implParcelConstructorType() {
        return MethodType.methodType(void.class, int.class, Parcel.class);
    }

    /**
     * Links cell 5 to the writeValue body held in cell 6; the target takes the receiver and the
     * parcel.
     */
    private static void siteWriteValue(KeymasterIntArgument argument, Parcel parcel) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.callSite(bootstrapMethodHandle(), MethodHandles.lookup(),
                            "writeValue", writeValueType(), writeValueHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(argument, parcel);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    private static MethodHandle writeValueHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(KeymasterIntArgument.class, "$$robo$$android_security_keymaster_KeymasterIntArgument$writeValue", implWriteValueType(), KeymasterIntArgument.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType writeValueType() {
        return MethodType.methodType(void.class, KeymasterIntArgument.class, Parcel.class);
    }

    private static MethodType implWriteValueType() {
        return MethodType.methodType(void.class, Parcel.class);
    }

    /**
     * Uses the separate init bootstrap with only lookup, name and initType, no body handle; the
     * target maps an instance to the Object that $$robo$init stores.
     */
    private static Object siteInit(KeymasterIntArgument argument) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.callSite(bootstrapInitMethodHandle(), MethodHandles.lookup(), "initializing",
                            initType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    /**
     * Cached in cell 8, apart from cell 1, because bootstrapInitType has three parameters, not
     * five.
     */
    private static MethodHandle bootstrapInitMethodHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, KeymasterIntArgument.class);
    }
}
