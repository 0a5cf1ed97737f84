/*
 * Holds a keymaster argument whose value is a byte array in the public blob field; it can be built
 * from a tag plus bytes or from a Parcel, and it writes the bytes back to a Parcel. Neither
 * constructor nor writeValue runs its body directly: each one calls super(tag) where it applies,
 * runs the init site that fills __robo_data__, and then forwards to a static link method. That
 * method resolves, on first use, a CallSite from Robolectric's InvokeDynamicSupport around the
 * private body and invokes its target. Resolved sites, handles and link errors are cached in a
 * nine-slot array shared by every instance. The byte-array path checks the tag's type, while the
 * Parcel path reads the bytes without checking the tag.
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

public class KeymasterBlobArgument extends KeymasterArgument implements
    ShadowedObject
{
  /**
   * Set by the bodies of both tag constructors; it stays null after the no-argument constructor or
   * when null is passed in.
   */
  public byte[] blob;

  private void __constructor__(int tag, byte[] blob)
  {
    $$robo$$android_security_keymaster_KeymasterBlobArgument$__constructor__(tag, blob);
  }

  /**
   * Java requires super(tag) to come first; init then runs before the linked body, so
   * __robo_data__ is set when the body's site target runs.
   */
  public KeymasterBlobArgument(int tag, byte[] blob)
  {
    super(tag);
    $$robo$init();
    linkBlobConstructor(this, tag, blob);
  }

  private void __constructor__(int tag, Parcel in)
  {
    $$robo$$android_security_keymaster_KeymasterBlobArgument$__constructor__(tag, in);
  }

  /**
   * Same order as the byte-array constructor; the tag goes to super, but the parcel body does not
   * use it.
   */
  public KeymasterBlobArgument(int tag, Parcel in)
  {
    super(tag);
    $$robo$init();
    linkParcelConstructor(this, tag, in);
  }

  @Override
  public void writeValue(Parcel out)
  {
    // Forwards to the writeValue site, built around the private body handle held in slot 6.
    linkWriteValue(this, out);
  }

/**
 * Accepts only tags whose type is KM_BYTES or KM_BIGNUM; any other type throws
 * IllegalArgumentException naming the tag, after super(tag) has already run.
 */
private void $$robo$$android_security_keymaster_KeymasterBlobArgument$__constructor__(int tag, byte[] blob)
{
    switch (KeymasterDefs.getTagType(tag))
    {
      case KeymasterDefs.KM_BYTES:
      case KeymasterDefs.KM_BIGNUM:
        // Stores the caller's array reference itself, so later changes to that array show through
        // blob; null is accepted.
        this.blob = blob;
        return;
      default:
        throw new IllegalArgumentException("Bad blob tag " + tag);
    }
}
private void $$robo$$android_security_keymaster_KeymasterBlobArgument$__constructor__(int tag, Parcel in)
{
    // Reads the payload from the parcel's current position; the tag is not checked on this path.
    this.blob = in.createByteArray();
}
private final void $$robo$$android_security_keymaster_KeymasterBlobArgument$writeValue(Parcel out)
{
    // Writes only the bytes; this method does not write the tag.
    out.writeByteArray(this.blob);
}


    /**
     * Has the same shape as the holder in KeymasterBlob$1 but is a separate class, so this class's
     * slots are independent of that class's slots.
     */
    private static final class Linkage {

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Slot use: 0 byte-array constructor site, 1 bootstrap handle, 2 its body handle, 3 and 4
         * parcel constructor site and body, 5 and 6 writeValue site and body, 7 init site, 8 init
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins; a thread that loses a race returns the stored Linkage and
            // drops its own.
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
         * The bootstrap must return a CallSite whose target type equals the requested MethodType
         * passed as arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object site;
            try {
                site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // For writeValue the target must be exactly (KeymasterBlobArgument, Parcel)void,
                // the type the later invokeExact uses.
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
         * Turns a reflective lookup failure into the matching LinkageError subtype, keeping the
         * message; IncompatibleClassChangeError is the fallback.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError error;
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
            // The cause is the exception's own cause if present, otherwise the exception itself.
            error.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return error;
        }

        /**
         * Rethrows any throwable unchanged without a throws clause, because T is erased and
         * callers bind it to RuntimeException.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

    /**
     * Runs only init after the implicit super(); no body is linked, so blob stays null.
     */
    public KeymasterBlobArgument() { $$robo$init(); }

    /**
     * Assigns only while null, so repeated calls from the constructors keep the first init result.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    /**
     * Per-instance data from the init site; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    public Object $$robo$getData(){
        return __robo_data__;
    }


    // InvokeDynamicSupport.bootstrap(Lookup, String, MethodType, MethodHandle, int)
    private static MethodHandle bootstrapHandle() {
        // Shared by all three behavior sites; a lookup failure cached here fails each of them with
        // the same error.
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
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        MethodType result = MethodType.methodType(CallSite.class, parameters);
        return result;
    }

    // __constructor__(KeymasterBlobArgument, int, byte[])void
    private static MethodType blobConstructorType() {
        // new byte[0].getClass() is byte[].class, so the type is (KeymasterBlobArgument, int,
        // byte[])void.
        Class<?>[] parameters = {KeymasterBlobArgument.class, Integer.TYPE, new byte[0].getClass()};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Links slot 0 on first use from the bootstrap (slot 1) and the body handle (slot 2), then
     * invokes it with the receiver, tag and array.
     */
    private static void linkBlobConstructor(KeymasterBlobArgument receiver, int tag, byte[] blob) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = blobConstructorType();
                MethodHandle handle = blobConstructorHandle();
                // Bootstrap arguments are the lookup, the name __constructor__, the receiver-first
                // type, the body handle and 0.
                linked = Linkage.keep(0, Linkage.site(bootstrap, lookup, "__constructor__", type, handle, 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // Exceptions from the body, such as the IllegalArgumentException for a bad tag, reach the
        // caller unchanged through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, tag, blob);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    // real.__constructor__(int, byte[])void
    private static MethodHandle blobConstructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // Both private bodies share one name; findSpecial picks this one by its (int,
                // byte[])void type and adds the receiver, giving (KeymasterBlobArgument, int,
                // byte[])void.
                MethodHandle handle = lookup.findSpecial(KeymasterBlobArgument.class, "$$robo$$android_security_keymaster_KeymasterBlobArgument$__constructor__", blobConstructorHandleType(), KeymasterBlobArgument.class);
                linked = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // real.__constructor__(int, byte[])void
    private static MethodType blobConstructorHandleType() {
        Class<?>[] parameters = {Integer.TYPE, new byte[0].getClass()};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    // __constructor__(KeymasterBlobArgument, int, Parcel)void
    private static MethodType parcelConstructorType() {
        Class<?>[] parameters = {KeymasterBlobArgument.class, Integer.TYPE, Parcel.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Uses the same name __constructor__ as slot 0, but the distinct type keeps the two sites
     * apart.
     */
    private static void linkParcelConstructor(KeymasterBlobArgument receiver, int tag, Parcel in) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = parcelConstructorType();
                MethodHandle handle = parcelConstructorHandle();
                linked = Linkage.keep(3, Linkage.site(bootstrap, lookup, "__constructor__", type, handle, 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, tag, in);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    // real.__constructor__(int, Parcel)void
    private static MethodHandle parcelConstructorHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // The (int, Parcel)void type selects the parcel body over the byte-array body of
                // the same name.
                MethodHandle handle = lookup.findSpecial(KeymasterBlobArgument.class, "$$robo$$android_security_keymaster_KeymasterBlobArgument$__constructor__", parcelConstructorHandleType(), KeymasterBlobArgument.class);
                linked = Linkage.keep(4, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // real.__constructor__(int, Parcel)void
    private static MethodType parcelConstructorHandleType() {
        Class<?>[] parameters = {Integer.TYPE, Parcel.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    // writeValue(KeymasterBlobArgument, Parcel)void
    private static MethodType writeValueType() {
        Class<?>[] parameters = {KeymasterBlobArgument.class, Parcel.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Links slot 5 from the bootstrap and the writeValue body handle in slot 6, then invokes it
     * with the receiver and parcel.
     */
    private static void linkWriteValue(KeymasterBlobArgument receiver, Parcel out) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = writeValueType();
                MethodHandle handle = writeValueHandle();
                linked = Linkage.keep(5, Linkage.site(bootstrap, lookup, "writeValue", type, handle, 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, out);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    // real.writeValue(Parcel)void
    private static MethodHandle writeValueHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // With the receiver added, the type becomes (KeymasterBlobArgument, Parcel)void,
                // equal to writeValueType.
                MethodHandle handle = lookup.findSpecial(KeymasterBlobArgument.class, "$$robo$$android_security_keymaster_KeymasterBlobArgument$writeValue", writeValueHandleType(), KeymasterBlobArgument.class);
                linked = Linkage.keep(6, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // real.writeValue(Parcel)void
    private static MethodType writeValueHandleType() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    // initializing(KeymasterBlobArgument)Object
    private static MethodType initType() {
        Class<?>[] parameters = {KeymasterBlobArgument.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Built from the init bootstrap with only lookup, name and type; its target returns the object
     * stored in __robo_data__.
     */
    private static Object linkInit(KeymasterBlobArgument receiver) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                MethodHandle bootstrap = initHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = initType();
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
                // Kept in slot 8, apart from the behavior bootstrap, because bootstrapInit takes
                // neither a handle nor an int.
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
