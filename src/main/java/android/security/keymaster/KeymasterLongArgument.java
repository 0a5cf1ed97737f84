/*
 * Holds one 64-bit value for a keymaster tag and moves it to and from a Parcel, with both
 * constructor bodies and writeValue reached through method-handle call sites instead of direct
 * calls. Public constructors run $$robo$init, then pass their arguments to a static site method
 * that, on first use, gets a CallSite from an InvokeDynamicSupport bootstrap whose target wraps
 * the matching private body. Handles, sites and linkage failures live in the nine-slot
 * Linkage.cells array shared by all instances, so every slot resolves at most once.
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

public class KeymasterLongArgument extends KeymasterArgument implements ShadowedObject {
/**
 * Per-instance data filled by siteInit and returned as is by $$robo$getData; transient, so Java
 * serialization leaves it out.
 */
public transient Object __robo_data__;    
/**
 * Runs only the data setup; value keeps its default 0 and no tag-type check is made.
 */
public KeymasterLongArgument() {
        $$robo$init();
    }
@Override
protected void $$robo$init() {
        // Keeps the first init result; repeated calls do nothing once the field is set.
        if (__robo_data__ == null) {
            __robo_data__ = siteInit(this);
        }
    }
@Override
public Object $$robo$getData() {
        return __robo_data__;
    }
/**
 * Set by the checked body or read from a parcel as a full eight-byte long.
 */
public long value;

    /**
     * Reached only through the cell 0 call site. Example: a tag whose type is KM_ULONG with value
     * 5000000000 stores it unchanged, while a tag of an int type such as KM_UINT throws
     * IllegalArgumentException.
     */
    private void $$robo$$android_security_keymaster_KeymasterLongArgument$__constructor__(int tag, long value) {
        // Only the long-valued tag types are accepted.
        switch (KeymasterDefs.getTagType(tag)) {
            case KeymasterDefs.KM_ULONG_REP:
            case KeymasterDefs.KM_ULONG:
                this.value = value;
                break;
            default:
                throw new IllegalArgumentException("Bad long tag " + tag);
        }
    }

    /**
     * Reads one long with no tag-type check, matching the single writeLong in the writeValue body;
     * the parcel must be positioned just after the tag.
     */
    private void $$robo$$android_security_keymaster_KeymasterLongArgument$__constructor__(int tag, Parcel in) {
        value = in.readLong();
    }

    /**
     * Writes the value as one long, the layout the parcel body expects.
     */
    private final void $$robo$$android_security_keymaster_KeymasterLongArgument$writeValue(Parcel out) {
        out.writeLong(value);
    }
private void __constructor__(int tag, long value) {
        $$robo$$android_security_keymaster_KeymasterLongArgument$__constructor__(tag, value);
    }

    /**
     * super(tag) first, data setup second, then the checked body via siteConstructor with the
     * instance as receiver.
     */
    public KeymasterLongArgument(int tag, long value) {
        super(tag);
        $$robo$init();
        siteConstructor(this, tag, value);
    }
private void __constructor__(int tag, Parcel parcel) {
        $$robo$$android_security_keymaster_KeymasterLongArgument$__constructor__(tag, parcel);
    }

    /**
     * Same order as the long constructor, with the value taken from the parcel through
     * siteParcelConstructor.
     */
    public KeymasterLongArgument(int tag, Parcel parcel) {
        super(tag);
        $$robo$init();
        siteParcelConstructor(this, tag, parcel);
    }
@Override
public void writeValue(Parcel parcel) {
        siteWriteValue(this, parcel);
    }
/**
 * Per slot, holds a resolved object or the LinkageError its resolution raised. Slots: 0
 * constructor site, 1 bootstrap handle, 2 constructor body, 3 parcel constructor site, 4 parcel
 * body, 5 writeValue site, 6 writeValue body, 7 init site, 8 init bootstrap.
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
         * The first thread to compareAndSet from null wins and every caller gets that stored
         * entry; failures are kept as well, so a broken slot is never resolved again.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on each call rather than returning null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] must be the expected MethodType, since the target's type is checked against
         * it. Non-CallSite results and mismatched targets are rejected; Errors pass through and
         * other Throwables become BootstrapMethodError.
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
         * Converts a reflective exception into the LinkageError of matching kind, for example
         * NoSuchFieldException to NoSuchFieldError; unmatched types become
         * IncompatibleClassChangeError, and a LinkageError cause is returned directly.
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
         * Erasure makes the cast a no-op, so checked Throwables are rethrown as they are without
         * being declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Builds cell 0 from the bootstrap, the name __constructor__, constructorType, the body handle
     * and 0; a LinkageError is cached instead.
     */
    private static void siteConstructor(KeymasterLongArgument argument, int tag, long value) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.callSite(bootstrapMethodHandle(), MethodHandles.lookup(),
                            "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the static types to be exactly (receiver, int, long); passing an int
        // value without the long parameter type fails with WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(argument, tag, value);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    /**
     * findSpecial binds the private body directly, adding the receiver as the first parameter so
     * implConstructorType becomes constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(KeymasterLongArgument.class, "$$robo$$android_security_keymaster_KeymasterLongArgument$__constructor__", implConstructorType(), KeymasterLongArgument.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cell 1 is shared by the constructor, parcel constructor and writeValue sites.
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
     * Has to equal the bootstrap's real signature; otherwise failure caches a NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class,
                MethodHandle.class, int.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, KeymasterLongArgument.class, int.class, long.class);
    }

    private static MethodType implConstructorType() {
        return MethodType.methodType(void.class, int.class, long.class);
    }

    /**
     * Mirrors siteConstructor with cells 3 and 4 and a Parcel in place of the long.
     */
    private static void siteParcelConstructor(KeymasterLongArgument argument, int tag, Parcel parcel) {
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
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(KeymasterLongArgument.class, "$$robo$$android_security_keymaster_KeymasterLongArgument$__constructor__", implParcelConstructorType(), KeymasterLongArgument.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType parcelConstructorType() {
        return MethodType.methodType(void.class, KeymasterLongArgument.class, int.class, Parcel.class);
    }

    private static MethodType implParcelConstructorType() {
        return MethodType.methodType(void.class, int.class, Parcel.class);
    }

    /**
     * Uses cells 5 and 6; the target writes through the receiver's writeValue body.
     */
    private static void siteWriteValue(KeymasterLongArgument argument, Parcel parcel) {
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
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(KeymasterLongArgument.class, "$$robo$$android_security_keymaster_KeymasterLongArgument$writeValue", implWriteValueType(), KeymasterLongArgument.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType writeValueType() {
        return MethodType.methodType(void.class, KeymasterLongArgument.class, Parcel.class);
    }

    private static MethodType implWriteValueType() {
        return MethodType.methodType(void.class, Parcel.class);
    }

    /**
     * Links through the three-argument init bootstrap with no body handle; the result is what
     * $$robo$init stores.
     */
    private static Object siteInit(KeymasterLongArgument argument) {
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
     * Kept in cell 8, separate from cell 1, since bootstrapInitType lacks the handle and int
     * parameters.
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
        return MethodType.methodType(Object.class, KeymasterLongArgument.class);
    }
}
