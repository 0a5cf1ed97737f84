/*
 * Implements the Parcelable creator for KeymasterBlob, but construction, createFromParcel and
 * newArray do not run their bodies directly: each forwards to a static link method that calls a
 * run-time CallSite. On first use, a link method looks up Robolectric's InvokeDynamicSupport
 * bootstrap and the private method holding the real body, asks the bootstrap for a CallSite,
 * checks the site's type, caches it, and then invokes its target. Link results, errors included,
 * sit in a nine-slot static array shared by every instance, and only the first result stored in a
 * slot is kept. Construction always runs the init site, which fills __robo_data__, before the
 * constructor site.
 */
package android.security.keymaster;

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
 * Apart from __robo_data__, instances hold no state; every behavior method passes this as the
 * first argument to a static link method, matching the receiver-first types built below.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class KeymasterBlob$1 implements Parcelable.Creator<KeymasterBlob>, ShadowedObject
{
  private void __constructor__()
  {
    $$robo$$android_security_keymaster_KeymasterBlob_1$__constructor__();
  }

  @Override
  public KeymasterBlob createFromParcel(Parcel in)
  {
    // The result is whatever the linked site's target returns; that site is built around the
    // handle to the private createFromParcel body.
    return linkCreateFromParcel(this, in);
  }

  @Override
  public KeymasterBlob[] newArray(int size)
  {
    // Forwards to the newArray site, which is built around the handle to the private body that
    // allocates the array.
    return linkNewArray(this, size);
  }

/**
 * The empty body means the constructor site, plus the init step, is all that construction does.
 */
private void $$robo$$android_security_keymaster_KeymasterBlob_1$__constructor__() {  }
/**
 * Builds the blob through the KeymasterBlob(Parcel) constructor; it is reached only through the
 * handle that findSpecial returns.
 */
private final KeymasterBlob $$robo$$android_security_keymaster_KeymasterBlob_1$createFromParcel(Parcel in){  return new KeymasterBlob(in);  }
/**
 * Returns an array of length nulls; a negative length throws NegativeArraySizeException.
 */
private final KeymasterBlob[] $$robo$$android_security_keymaster_KeymasterBlob_1$newArray(int length){  return new KeymasterBlob[length];  }

    /**
     * Assigns only while the field is null, so a second call keeps the first object; if the init
     * site returns null, a later call invokes it again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    /**
     * Per-instance data produced by the init site; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Init runs before the constructor site, so __robo_data__ is already set when the constructor
     * target runs.
     */
    KeymasterBlob$1() { $$robo$init(); linkConstructor(this); }

    public Object $$robo$getData(){
        return __robo_data__;
    }


    /**
     * Holds either a resolved value or the LinkageError that resolving it raised; get() returns
     * the first or throws the second, so a failed link fails the same way on every later call.
     */
    private static final class Linkage {

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Slot use: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 and 4
         * createFromParcel site and body, 5 and 6 newArray site and body, 7 init site, 8 init
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer of an empty slot wins; a thread that loses a race drops its
            // own result and returns the winner's, so all callers see the same Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments are the bootstrap's own parameters, starting with the lookup; the result must
         * be a CallSite whose target type equals the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object site;
            try {
                site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType; for createFromParcel the target must be exactly
                // (KeymasterBlob$1, Parcel)KeymasterBlob, or the later invokeExact would fail, so
                // the mismatch is reported here instead.
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return site;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            Class<?> returnType;
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                returnType = (Class<?>) arguments[2];
                return MethodHandles.identity(returnType).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError, keeping the message
         * each time.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError error;
            // A cause that is already a LinkageError is returned unwrapped.
            if ((cause.getCause() instanceof LinkageError)) {
                return (LinkageError) cause.getCause();
            }
            error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the exception's own cause when there is one, otherwise the
            // exception itself.
            error.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return error;
        }

        /**
         * Rethrows t unchanged, checked or not: the cast to T is erased, and callers bind T to
         * RuntimeException, so no throws clause is needed; the return type lets callers write
         * throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

    // InvokeDynamicSupport.bootstrap(Lookup, String, MethodType, MethodHandle, int)
    private static MethodHandle bootstrapHandle() {
        // All three behavior sites share slot 1, so the first one to link fixes it, and a cached
        // lookup failure makes every site fail with the same error.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                linked = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // (Lookup, String, MethodType, MethodHandle, int)CallSite
    private static MethodType bootstrapType() {
        // Integer.TYPE is primitive int, matching the trailing 0 that each site link passes.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        MethodType result = MethodType.methodType(CallSite.class, parameters);
        return result;
    }

    // __constructor__(KeymasterBlob$1)void
    private static MethodType linkConstructorType() {
        // The receiver comes first because the site is invoked statically with the instance as an
        // argument.
        Class<?>[] parameters = {KeymasterBlob$1.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * While linking, only LinkageError is caught; site() turns other exceptions into
     * BootstrapMethodError, so those link failures are cached too.
     */
    private static void linkConstructor(KeymasterBlob$1 receiver) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = linkConstructorType();
                MethodHandle handle = constructorHandle();
                // Bootstrap arguments are the lookup, the name __constructor__, the receiver-first
                // type, the body handle and 0.
                linked = Linkage.keep(0, Linkage.site(bootstrap, lookup, "__constructor__", type, handle, 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // Any throwable from the target, checked ones included, is rethrown unchanged through
        // pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    // real.__constructor__()void
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch and adds the receiver as a leading parameter, so ()void becomes
                // (KeymasterBlob$1)void, the shape linkConstructorType expects.
                MethodHandle handle = lookup.findSpecial(KeymasterBlob$1.class, "$$robo$$android_security_keymaster_KeymasterBlob_1$__constructor__", constructorHandleType(), KeymasterBlob$1.class);
                linked = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // real.__constructor__()void
    private static MethodType constructorHandleType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Links slot 3 on first use from the bootstrap (slot 1) and the body handle (slot 4), then
     * invokes it.
     */
    private static KeymasterBlob linkCreateFromParcel(KeymasterBlob$1 receiver, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = createFromParcelType();
                MethodHandle handle = createFromParcelHandle();
                linked = Linkage.keep(3, Linkage.site(bootstrap, lookup, "createFromParcel", type, handle, 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The cast is part of the invokeExact call's type, which must equal the target's
            // (KeymasterBlob$1, Parcel)KeymasterBlob exactly.
            return (KeymasterBlob) ((CallSite) linked.get()).getTarget().invokeExact(receiver, parcel);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    // (KeymasterBlob$1, Parcel)KeymasterBlob
    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {KeymasterBlob$1.class, Parcel.class};
        MethodType result = MethodType.methodType(KeymasterBlob.class, parameters);
        return result;
    }

    // real.createFromParcel(Parcel)KeymasterBlob
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // With the receiver added, the handle's type becomes (KeymasterBlob$1,
                // Parcel)KeymasterBlob, equal to createFromParcelType.
                MethodHandle handle = lookup.findSpecial(KeymasterBlob$1.class, "$$robo$$android_security_keymaster_KeymasterBlob_1$createFromParcel", createFromParcelHandleType(), KeymasterBlob$1.class);
                linked = Linkage.keep(4, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // real.createFromParcel(Parcel)KeymasterBlob
    private static MethodType createFromParcelHandleType() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(KeymasterBlob.class, parameters);
    }

    /**
     * Same pattern over slots 5 and 6; length stays a primitive int, so the call type is
     * (KeymasterBlob$1, int)KeymasterBlob[].
     */
    private static KeymasterBlob[] linkNewArray(KeymasterBlob$1 receiver, int length) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = newArrayType();
                MethodHandle handle = newArrayHandle();
                linked = Linkage.keep(5, Linkage.site(bootstrap, lookup, "newArray", type, handle, 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (KeymasterBlob[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    // (KeymasterBlob$1, int)KeymasterBlob[]
    private static MethodType newArrayType() {
        Class<?>[] parameters = {KeymasterBlob$1.class, Integer.TYPE};
        // arrayType() yields KeymasterBlob[].class, the return type of the real body.
        MethodType result = MethodType.methodType(KeymasterBlob.class.arrayType(), parameters);
        return result;
    }

    // real.newArray(int)KeymasterBlob[]
    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // Receiver-added type is (KeymasterBlob$1, int)KeymasterBlob[], matching
                // newArrayType.
                MethodHandle handle = lookup.findSpecial(KeymasterBlob$1.class, "$$robo$$android_security_keymaster_KeymasterBlob_1$newArray", newArrayHandleType(), KeymasterBlob$1.class);
                linked = Linkage.keep(6, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // real.newArray(int)KeymasterBlob[]
    private static MethodType newArrayHandleType() {
        Class<?>[] parameters = {Integer.TYPE};
        return MethodType.methodType(KeymasterBlob.class.arrayType(), parameters);
    }

    // initializing(KeymasterBlob$1)Object
    private static MethodType linkInitType() {
        Class<?>[] parameters = {KeymasterBlob$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Uses the init bootstrap in slot 8, which takes only lookup, name and type, so the site is
     * built from three arguments and no body handle; its target maps the receiver to the object
     * stored in __robo_data__.
     */
    private static Object linkInit(KeymasterBlob$1 receiver) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                MethodHandle bootstrap = initHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = linkInitType();
                linked = Linkage.keep(7, Linkage.site(bootstrap, lookup, "initializing", type), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    // InvokeDynamicSupport.bootstrapInit(Lookup, String, MethodType)
    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                // Cached in slot 8, separate from the behavior bootstrap in slot 1, because its
                // signature has no handle and int parameters.
                MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
                linked = Linkage.keep(8, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // (Lookup, String, MethodType)CallSite
    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType result = MethodType.methodType(CallSite.class, parameters);
        return result;
    }

}
