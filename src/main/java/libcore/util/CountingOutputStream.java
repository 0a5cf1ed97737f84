/*
 * Wraps an output stream and keeps a running total of the bytes written, forwarding each write to
 * the wrapped stream and then adding its length to a long counter. The public constructor, both
 * writes and getCount each go through a CallSite built by Robolectric's InvokeDynamicSupport
 * bootstrap, whose target is given a private method holding the actual logic. Call sites and
 * handles are linked on first use and cached in the shared static Linkage cells, one slot per
 * helper; a failure to link is cached as well and rethrown on every later call. Each instance also
 * carries an opaque data object obtained once through the bootstrapInit call site.
 */
package libcore.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CountingOutputStream extends FilterOutputStream implements ShadowedObject {
    /**
     * Bytes forwarded so far; it is increased only after the wrapped write returns, so a write
     * that throws is not counted.
     */
    private long count;
/**
 * Body of the public constructor, reached through invokeConstructor; super(output) has already
 * stored the stream in out, so only the counter is set here.
 */
private void $$robo$$libcore_util_CountingOutputStream$__constructor__(OutputStream output) {
        count = 0;
    }


    /**
     * Adds the requested length, not the offset or array size: write(buf, 2, 5) on a 10-byte array
     * adds 5. If out.write throws, count is left unchanged.
     */
    private final void $$robo$$libcore_util_CountingOutputStream$write(byte[] buffer, int offset,
            int length) throws IOException {
        out.write(buffer, offset, length);
        count += length;
    }


    /**
     * Counts one per call whatever int is passed; the wrapped stream writes only the low eight
     * bits, so write(0x1FF) still adds 1.
     */
    private final void $$robo$$libcore_util_CountingOutputStream$write(int oneByte) throws IOException {
        out.write(oneByte);
        count += 1;
    }


    /**
     * Example: after write(new byte[10], 2, 5) and write(7) on a new stream, this returns 6.
     */
    private final long $$robo$$libcore_util_CountingOutputStream$getCount() {
        return count;
    }
/**
 * Delegates straight to the private constructor body; the linked constructor handle targets that
 * body directly, not this method.
 */
private void __constructor__(OutputStream output) {
        $$robo$$libcore_util_CountingOutputStream$__constructor__(output);
    }

/**
 * Order matters: super(output) sets the wrapped stream, $$robo$init attaches the data object, and
 * only then does the call site run the body that zeroes count.
 */
public CountingOutputStream(OutputStream output) {
        super(output);
        $$robo$init();
        invokeConstructor(this, output);
    }


    /**
     * Runs through call site slot 3, whose target is the private array write above, so the
     * counting happens there.
     */
    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        invokeWriteArray(this, buffer, offset, length);
    }


    /**
     * Runs through call site slot 5, targeting the private single-byte write.
     */
    @Override
    public void write(int oneByte) throws IOException {
        invokeWriteByte(this, oneByte);
    }


    /**
     * Runs through call site slot 7, targeting the private getter.
     */
    public long getCount() {
        return invokeGetCount(this);
    }

 /**
  * Passes a null stream and attaches the data object but does not run the constructor body, so
  * count keeps its default 0.
  */
 public CountingOutputStream() {
        super(null);
        $$robo$init();
    }
/**
 * The null check means repeated calls keep the first data object instead of replacing it.
 */
protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }
public Object $$robo$getData() {
        return this.__robo_data__;
    }
    /**
     * Opaque per-instance data from the initializing call site; being transient, Java
     * serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Reads slot 0 and, on first use, links it by passing the lookup, name, call type, target
     * handle and int 0 to the bootstrap. A failure resolving the bootstrap or target handle
     * surfaces as a LinkageError from get(), so it is cached in slot 0 too.
     */
    private static void invokeConstructor(CountingOutputStream stream, OutputStream output) {
        Linkage linked = (Linkage) Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream, output);
        } catch (Throwable thrown) {
            // Any throwable from the target, including an IOException from the wrapped stream, is
            // rethrown unchanged, which is how the public write keeps its declared IOException.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap into slot 1; reflective failures are turned into a
     * LinkageError by Linkage.failure so every caller sees the same kind of error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = (Linkage) Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match the bootstrap's signature: lookup, name, call type, target handle and an int,
        // returning a CallSite.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, CountingOutputStream.class, OutputStream.class);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = (Linkage) Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch; the handle takes the receiver first, so its type
                // (CountingOutputStream, OutputStream)void equals constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CountingOutputStream.class, "$$robo$$libcore_util_CountingOutputStream$__constructor__", superConstructorType(), CountingOutputStream.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Parameters of the private constructor body without the receiver, which findSpecial prepends.
     */
    private static MethodType superConstructorType() {
        return MethodType.methodType(Void.TYPE, OutputStream.class);
    }

    /**
     * Same pattern as invokeConstructor, using slot 3 for the call site and slot 4 for its target
     * handle.
     */
    private static void invokeWriteArray(CountingOutputStream stream, byte[] buffer, int offset, int length) {
        Linkage linked = (Linkage) Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "write", writeArrayType(), writeArrayHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream, buffer, offset, length);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType writeArrayType() {
        return MethodType.methodType(Void.TYPE, CountingOutputStream.class, byte[].class, Integer.TYPE, Integer.TYPE);
    }

    private static MethodHandle writeArrayHandle() {
        Linkage linked = (Linkage) Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Both private write bodies share one name, so the parameter list from
                // privateWriteArrayType selects the array version.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CountingOutputStream.class, "$$robo$$libcore_util_CountingOutputStream$write", privateWriteArrayType(), CountingOutputStream.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType privateWriteArrayType() {
        return MethodType.methodType(Void.TYPE, byte[].class, Integer.TYPE, Integer.TYPE);
    }

    /**
     * Same pattern, using slot 5 for the call site and slot 6 for the single-byte target.
     */
    private static void invokeWriteByte(CountingOutputStream stream, int oneByte) {
        Linkage linked = (Linkage) Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "write", writeByteType(), writeByteHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream, oneByte);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType writeByteType() {
        return MethodType.methodType(Void.TYPE, CountingOutputStream.class, Integer.TYPE);
    }

    private static MethodHandle writeByteHandle() {
        Linkage linked = (Linkage) Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(CountingOutputStream.class, "$$robo$$libcore_util_CountingOutputStream$write", privateWriteByteType(), CountingOutputStream.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType privateWriteByteType() {
        return MethodType.methodType(Void.TYPE, Integer.TYPE);
    }

    private static long invokeGetCount(CountingOutputStream stream) {
        Linkage linked = (Linkage) Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getCount", getCountType(), getCountHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            // The (long) cast makes invokeExact's return type long, matching getCountType; any
            // other cast fails with WrongMethodTypeException.
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getCountType() {
        return MethodType.methodType(Long.TYPE, CountingOutputStream.class);
    }

    private static MethodHandle getCountHandle() {
        Linkage linked = (Linkage) Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(CountingOutputStream.class, "$$robo$$libcore_util_CountingOutputStream$getCount", privateGetCountType(), CountingOutputStream.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType privateGetCountType() {
        return MethodType.methodType(Long.TYPE);
    }

    /**
     * Links slot 9 through bootstrapInit, which takes no target handle or int, so the site's type
     * is just (CountingOutputStream)Object.
     */
    private static Object invokeInitializing(CountingOutputStream stream) {
        Linkage linked = (Linkage) Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(9, null, e);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit into slot 10, with the same failure handling as
     * bootstrapHandle.
     */
    private static MethodHandle initHandle() {
        Linkage linked = (Linkage) Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(10, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, CountingOutputStream.class);
    }

    // Lazily linked call sites and handles; a linkage failure is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * Eleven slots, indexes 0 to 10, one per linked value; a slot stays null until its first
         * Linkage is stored and is never overwritten afterwards.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(11);

        /**
         * The linked call site or handle; null when error is set.
         */
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever Linkage was stored first, so when two threads link the
         * same slot both continue with that stored result and the other one is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage) cells.get(cell);
        }

        /**
         * Throws the cached error on every call, so a slot that failed once never retries linking.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the call type, given the (lookup, name, type, ...) order. A non-CallSite
         * result or a mismatched target type is thrown inside the try and reaches the caller as
         * BootstrapMethodError; Errors from the bootstrap pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                        return made;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup; the result is
         * passed through an identity handle for the class in arguments[2], so a result of another
         * type fails the cast and ends as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle identity = MethodHandles.identity((Class) arguments[2]);
                    Object result = bootstrap.invokeWithArguments(arguments);
                    return identity.invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by
         * that exception, while one whose cause is a LinkageError yields that cause itself.
         * Exception types not checked below become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        // Rethrows any throwable without the caller having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so the throwable leaves as is; the RuntimeException return
            // type lets callers write throw pass(...) to end the path.
            throw (T) thrown;
        }
    }
}
