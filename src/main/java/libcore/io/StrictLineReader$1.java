/*
 * Wraps a ByteArrayOutputStream around a StrictLineReader and turns the bytes written so far into
 * a string in that reader's charset, leaving out one trailing carriage-return byte. The
 * constructor and toString do not run their bodies directly. Each goes through a CallSite that is
 * linked on first use from an InvokeDynamicSupport bootstrap method, which is given a findSpecial
 * handle to the matching private $$robo$$ method. Each handle, site or linking error is kept in a
 * slot of Linkage.cells, and the first value stored in a slot is the one every later call uses.
 * $$robo$init fills __robo_data__ from a third call site.
 */
package libcore.io;

import java.io.ByteArrayOutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class StrictLineReader$1 extends ByteArrayOutputStream implements ShadowedObject
{
    /**
     * Set by $$robo$init to whatever the init call site returns, and handed out by $$robo$getData.
     * Null means init has not produced a value yet. It is transient, so Java serialization skips
     * it.
     */
    public transient Object __robo_data__;
    /**
     * Supplies the charset that toString decodes with. The two-argument constructor sets it before
     * either call site runs. The no-argument constructor leaves it null.
     */
    StrictLineReader reader;
    
    /**
     * Empty body. constructorHandle points at this method, and that handle is given to the
     * bootstrap for the constructor call site, so per-instance setup reached through
     * callConstructor belongs here.
     */
    private void $$robo$$libcore_io_StrictLineReader_1$__constructor__(final StrictLineReader reader, final int size) {
    }
    
    /**
     * Decodes buf from index 0 up to length. Example: count 4 with bytes 'a','b','c',13 gives
     * length 3 and "abc". With count 0 the result is an empty string. Only one byte is dropped, so
     * 'a',13,13 keeps one 13.
     */
    private final String $$robo$$libcore_io_StrictLineReader_1$toString() {
        // Leave out a trailing carriage return.
        final int length = (this.count > 0 && this.buf[this.count - 1] == 13) ? (this.count - 1) : this.count;
        // If reader is null, as after the no-argument constructor, the field access throws a
        // NullPointerException.
        return new String(this.buf, 0, length, this.reader.charset);
    }
    
    private void __constructor__(final StrictLineReader reader, final int size) {
        $$robo$$libcore_io_StrictLineReader_1$__constructor__(reader, size);
    }
    
    /**
     * The order matters. super(size) sizes buf, and reader is set so that toString can decode.
     * $$robo$init then fills __robo_data__, and only after that does the constructor call site run
     * with the same arguments.
     */
    StrictLineReader$1(final StrictLineReader reader, final int size) {
        super(size);
        this.reader = reader;
        this.$$robo$init();
        callConstructor(this, reader, size);
    }
    
    @Override
    public String toString() {
        // The result is whatever the target of the call site in slot 3 returns, and that target
        // need not be the private toString body.
        return callToString(this);
    }
    
    /**
     * Leaves reader null and uses ByteArrayOutputStream's default buffer size. Only init runs; the
     * constructor call site is skipped.
     */
    public StrictLineReader$1() {
        this.$$robo$init();
    }
    
    /**
     * Calls init only while __robo_data__ is null. If init returns null, the next call to this
     * method tries again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInit(this);
        }
    }
    
    public Object $$robo$getData() {
        return this.__robo_data__;
    }
    
    /**
     * On first use, links slot 0 by passing the bootstrap handle a lookup, the name
     * "__constructor__", constructorType, constructorHandle and 0. Because the call uses
     * invokeExact, the target's type must equal (StrictLineReader$1, StrictLineReader, int)void
     * exactly, and Linkage.site checks this.
     */
    private static void callConstructor(final StrictLineReader$1 stream, final StrictLineReader reader, final int size) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(stream, reader, size);
        }
        catch (Throwable t) {
            // pass rethrows t unchanged, including checked exceptions, and does not wrap it.
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Keeps a static handle to InvokeDynamicSupport.bootstrap in slot 1. Reflective failures
     * become LinkageErrors through failure, so that get() can rethrow them on every call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    /**
     * Declares the bootstrap as taking a lookup, a name, a call type, an implementation handle and
     * an int, and returning a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] array = new Class<?>[5];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        array[3] = MethodHandle.class;
        array[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, array);
    }
    
    /**
     * The first parameter is the receiver, because the call site receives the stream itself as its
     * first argument.
     */
    private static MethodType constructorType() {
        Class<?>[] array = new Class<?>[3];
        array[0] = StrictLineReader$1.class;
        array[1] = StrictLineReader.class;
        array[2] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, array);
    }
    
    /**
     * findSpecial, with this class as the caller, gives a handle to the private method without
     * virtual dispatch. The handle adds the receiver in front, so constructorImplType
     * (StrictLineReader, int)void becomes (StrictLineReader$1, StrictLineReader, int)void, which
     * matches constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(StrictLineReader$1.class, "$$robo$$libcore_io_StrictLineReader_1$__constructor__", constructorImplType(), StrictLineReader$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType constructorImplType() {
        Class<?>[] parameterArray = new Class<?>[2];
        parameterArray[0] = StrictLineReader.class;
        parameterArray[1] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, parameterArray);
    }
    
    /**
     * Uses the same pattern as callConstructor: the call site in slot 3 is built from the shared
     * bootstrap handle and the toString handle in slot 4, and its type is checked against
     * (StrictLineReader$1)String.
     */
    private static String callToString(final StrictLineReader$1 stream) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), toStringHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(stream);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType toStringType() {
        Class<?>[] array = new Class<?>[1];
        array[0] = StrictLineReader$1.class;
        return MethodType.methodType(String.class, array);
    }
    
    /**
     * Keeps the handle to the private toString body in slot 4. Once the receiver is added, its
     * type is (StrictLineReader$1)String.
     */
    private static MethodHandle toStringHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(StrictLineReader$1.class, "$$robo$$libcore_io_StrictLineReader_1$toString", toStringImplType(), StrictLineReader$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(4, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType toStringImplType() {
        return MethodType.methodType(String.class, new Class<?>[0]);
    }
    
    /**
     * Links slot 5 through bootstrapInit with only a lookup, "initializing" and initType, with no
     * implementation handle. The target takes the stream and returns an Object.
     */
    private static Object callInit(final StrictLineReader$1 stream) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(stream);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Keeps a static handle to InvokeDynamicSupport.bootstrapInit in slot 6, with failures stored
     * the same way as in bootstrapHandle.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(6, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType initBootstrapType() {
        Class<?>[] array = new Class<?>[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, array);
    }
    
    private static MethodType initType() {
        Class<?>[] array = new Class<?>[1];
        array[0] = StrictLineReader$1.class;
        return MethodType.methodType(Object.class, array);
    }
    
    // Holds each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage
    {
        /**
         * Seven slots, indexes 0 to 6, one for each lazily linked value used by the methods above.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet only writes to an empty slot, so the first result stored wins. Returning
         * the slot's contents, rather than the new object, makes threads that link at the same
         * time all use the same value or error.
         */
        static Linkage keep(final int index, final Object value, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(index, null, new Linkage(value, linkageError));
            return Linkage.cells.get(index);
        }
        
        /**
         * A stored error takes precedence, so a failed link is rethrown on every use and never
         * retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Runs the bootstrap with args. The result is not a CallSite, or its target type differs
         * from args[2] (the call type the caller passed). Both throw runtime exceptions, and the
         * catch below wraps them in a BootstrapMethodError. Errors thrown by the bootstrap pass
         * through unchanged.
         */
        static Object site(final MethodHandle methodHandle, final Object... args) {
            try {
                final Object site = methodHandle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType the caller passed in. The site's target must match it
                // exactly, because callers use invokeExact.
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... args) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(methodHandle.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * An existing LinkageError cause is returned as it is. Otherwise: IllegalAccessException
         * becomes IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError. The cause is set to ex's cause if it has one, or else to
         * ex.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            return linkageError;
        }
        
        /**
         * At call sites T is inferred as RuntimeException, so the compiler does not require
         * checked exceptions to be declared. The cast is erased, so t is thrown exactly as it is.
         * The return type lets callers write "throw pass(t)".
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Sized 7 to cover indexes 0 to 6.
            cells = new AtomicReferenceArray<>(7);
        }
    }
}
