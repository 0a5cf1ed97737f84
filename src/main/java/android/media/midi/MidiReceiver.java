/*
 * An abstract receiver of MIDI byte data whose public constructors and methods never run their
 * bodies directly: each calls a static helper that fetches or builds a CallSite and invokes its
 * target with the same arguments. A site is built by passing a bootstrap handle from
 * InvokeDynamicSupport a findSpecial handle to the matching private $$robo$$ body. Those bodies
 * carry the behaviour: the constructors set mMaxMessageSize, flush calls onFlush, and the
 * four-argument send cuts the data into chunks for the subclass's onSend. Both constructors call
 * $$robo$init first so __robo_data__ is set before any constructor site runs. The Linkage slots
 * are static, so every instance shares them, and each slot is written at most once.
 */
package android.media.midi;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract class MidiReceiver implements ShadowedObject {

    /**
     * Upper bound on the count passed to onSend by the four-argument send; the no-argument
     * constructor body sets it to Integer.MAX_VALUE, which no positive int count exceeds, so
     * nothing is split.
     */
    private int mMaxMessageSize;

    public MidiReceiver() {
        // $$robo$init must come first so __robo_data__ exists before the constructor site in slot
        // 0 is linked and invoked.
        $$robo$init();
        callConstructor(this);
    }

    public MidiReceiver(int maxMessageSize) {
        // Same order as the no-argument form; the site in slot 3 carries maxMessageSize through to
        // the body that stores it as given, with no range check.
        $$robo$init();
        callConstructor(this, maxMessageSize);
    }

    /**
     * Receives each chunk that the four-argument send produces, with count at most
     * getMaxMessageSize() and every chunk carrying the caller's timestamp.
     */
    public abstract void onSend(byte[] msg, int offset, int count, long timestamp)
            throws IOException ;

    public void flush() throws IOException {
        // Goes through the site in slot 5; the body calls the public onFlush, so a subclass
        // override runs.
        callFlush(this);
    }

    public void onFlush() throws IOException {
        // Goes through the site in slot 7; the base body it reaches is empty.
        callOnFlush(this);
    }

    public int getMaxMessageSize() {
        // Goes through the site in slot 9, whose body returns mMaxMessageSize.
        return callGetMaxMessageSize(this);
    }

    /**
     * Writes a byte array containing a MIDI message to the receiver.
     * The msg byte array may contain multiple MIDI messages.
     *
     * @param msg byte array containing the message
     * @param offset offset of first byte of the message in msg
     * @param count number of bytes in the message
     * @throws IOException
     */
    public void send(byte[] msg, int offset, int count) throws IOException {
        // Goes through the site in slot 11; the body forwards with timestamp 0L to the
        // four-argument send, so it gets the same chunking.
        callSend(this, msg, offset, count);
    }

    /**
     * Writes a byte array containing a MIDI message to the receiver.
     * The low-level device driver will not receive a MIDI message larger than {@link #getMaxMessageSize}.
     * This method will split larger messages and send them separately.
     * The msg byte array may contain multiple MIDI messages.
     *
     * @param msg byte array containing the message
     * @param offset offset of first byte of the message in msg
     * @param count number of bytes in the message
     * @param timestamp future time to execute the message
     * @throws IOException
     */
    public void send(byte[] msg, int offset, int count, long timestamp) throws IOException {
        // Goes through the site in slot 13 to the chunking body.
        callSend(this, msg, offset, count, timestamp);
    }

    private void $$robo$$android_media_midi_MidiReceiver$__constructor__() {
        mMaxMessageSize = Integer.MAX_VALUE;
    }

    private void $$robo$$android_media_midi_MidiReceiver$__constructor__(int maxMessageSize) {
        mMaxMessageSize = maxMessageSize;
    }

    private final void $$robo$$android_media_midi_MidiReceiver$flush() throws IOException {
        // Calls the public onFlush rather than its private body, so dispatch is virtual and passes
        // through the slot 7 call site.
        onFlush();
    }

    private final void $$robo$$android_media_midi_MidiReceiver$onFlush() throws IOException {
    }

    private final int $$robo$$android_media_midi_MidiReceiver$getMaxMessageSize() {
        return mMaxMessageSize;
    }

    private final void $$robo$$android_media_midi_MidiReceiver$send(byte[] msg, int offset, int count)
            throws IOException {
        // Calls the public four-argument send, so this path also passes through the slot 13 call
        // site.
        send(msg, offset, count, 0L);
    }

    private final void $$robo$$android_media_midi_MidiReceiver$send(byte[] msg, int offset, int count, long timestamp)
            throws IOException {
        // Read once through the public getter, so an override of getMaxMessageSize applies and the
        // limit stays fixed for the whole loop.
        int maxSize = getMaxMessageSize();
        // Example: count 10 with maxSize 4 gives onSend calls for (offset, 4), (offset + 4, 4) and
        // (offset + 8, 2); a count of zero or less makes no onSend call.
        while (count > 0) {
            int length = count;
            if (length > maxSize) {
                length = maxSize;
            }
            // Chunks are cut purely by byte count, so a chunk edge can fall inside a MIDI message.
            onSend(msg, offset, length, timestamp);
            offset += length;
            count -= length;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private void __constructor__() {
        // Forwards to the no-argument constructor body under the plain __constructor__ name.
        $$robo$$android_media_midi_MidiReceiver$__constructor__();
    }

    @SuppressWarnings("UnusedDeclaration")
    private void __constructor__(int maxMessageSize) {
        // Forwards to the int constructor body under the plain __constructor__ name.
        $$robo$$android_media_midi_MidiReceiver$__constructor__(maxMessageSize);
    }

    protected void $$robo$init() {
        // The null check makes this run once per instance; later calls keep the first value
        // returned by the initializing site.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        // Null until $$robo$init has run for this instance.
        return __robo_data__;
    }

    /**
     * Transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    private static Object callInitializing(final MidiReceiver receiver) {
        // Slot 15 holds the "initializing" site; unlike the others, its bootstrap gets no
        // implementation handle or trailing int.
        Linkage site = Linkage.cells.get(15);
        if (site == null) {
            try {
                // A LinkageError while building the site is stored in the slot, so later calls
                // rethrow that same error instead of retrying the link.
                site = Linkage.keep(15, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, MidiReceiver.class)), null);
            } catch (LinkageError error) {
                site = Linkage.keep(15, null, error);
            }
        }
        try {
            // get throws the stored LinkageError when linking failed, before any invocation.
            final CallSite call = (CallSite) site.get();
            return (Object) call.getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            // pass rethrows t unchanged, checked exceptions included, with no wrapping.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Slot 16 caches the handle to InvokeDynamicSupport.bootstrapInit, taking (Lookup, String,
        // MethodType) and returning a CallSite.
        Linkage handle = Linkage.cells.get(16);
        if (handle == null) {
            try {
                handle = Linkage.keep(16, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class)), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into the matching LinkageError so it can
                // be cached and rethrown like any other link failure.
                handle = Linkage.keep(16, null, Linkage.failure(error));
            } catch (LinkageError error) {
                handle = Linkage.keep(16, null, error);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static void callConstructor(final MidiReceiver receiver) {
        // Bootstrap arguments are lookup, name, site type, implementation handle and 0;
        // Linkage.site then checks the returned target's type against the MethodType built here.
        Linkage site = Linkage.cells.get(0);
        if (site == null) {
            try {
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, MidiReceiver.class), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                site = Linkage.keep(0, null, error);
            }
        }
        try {
            final CallSite call = (CallSite) site.get();
            call.getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the five-parameter bootstrap shared by every site except the initializing
        // one.
        Linkage handle = Linkage.cells.get(1);
        if (handle == null) {
            try {
                handle = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class)), null);
            } catch (ReflectiveOperationException error) {
                handle = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                handle = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static MethodHandle constructorHandle() {
        final Class<?> cls = MidiReceiver.class;
        Linkage handle = Linkage.cells.get(2);
        if (handle == null) {
            try {
                // findSpecial with cls as caller binds exactly this class's private body with no
                // virtual dispatch; the resulting handle takes the MidiReceiver receiver first,
                // matching the site type.
                handle = Linkage.keep(2, MethodHandles.lookup().findSpecial(cls, "$$robo$$android_media_midi_MidiReceiver$__constructor__", MethodType.methodType(void.class), cls), null);
            } catch (ReflectiveOperationException error) {
                handle = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                handle = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static void callConstructor(final MidiReceiver receiver, final int maxMessageSize) {
        // Slot 3 pairs with constructorHandle1 in slot 4; the site type adds the int parameter.
        Linkage site = Linkage.cells.get(3);
        if (site == null) {
            try {
                site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, MidiReceiver.class, int.class), constructorHandle1(), 0), null);
            } catch (LinkageError error) {
                site = Linkage.keep(3, null, error);
            }
        }
        try {
            final CallSite call = (CallSite) site.get();
            call.getTarget().invokeExact(receiver, maxMessageSize);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle constructorHandle1() {
        final Class<?> cls = MidiReceiver.class;
        Linkage handle = Linkage.cells.get(4);
        if (handle == null) {
            try {
                // Slot 4 caches the handle to the int constructor body.
                handle = Linkage.keep(4, MethodHandles.lookup().findSpecial(cls, "$$robo$$android_media_midi_MidiReceiver$__constructor__", MethodType.methodType(void.class, int.class), cls), null);
            } catch (ReflectiveOperationException error) {
                handle = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                handle = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static void callFlush(final MidiReceiver receiver) {
        // Slot 5 pairs with flushHandle in slot 6.
        Linkage site = Linkage.cells.get(5);
        if (site == null) {
            try {
                site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "flush", MethodType.methodType(void.class, MidiReceiver.class), flushHandle(), 0), null);
            } catch (LinkageError error) {
                site = Linkage.keep(5, null, error);
            }
        }
        try {
            final CallSite call = (CallSite) site.get();
            call.getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle flushHandle() {
        final Class<?> cls = MidiReceiver.class;
        Linkage handle = Linkage.cells.get(6);
        if (handle == null) {
            try {
                // Slot 6 caches the handle to the private flush body.
                handle = Linkage.keep(6, MethodHandles.lookup().findSpecial(cls, "$$robo$$android_media_midi_MidiReceiver$flush", MethodType.methodType(void.class), cls), null);
            } catch (ReflectiveOperationException error) {
                handle = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                handle = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static void callOnFlush(final MidiReceiver receiver) {
        // Slot 7 pairs with onFlushHandle in slot 8.
        Linkage site = Linkage.cells.get(7);
        if (site == null) {
            try {
                site = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onFlush", MethodType.methodType(void.class, MidiReceiver.class), onFlushHandle(), 0), null);
            } catch (LinkageError error) {
                site = Linkage.keep(7, null, error);
            }
        }
        try {
            final CallSite call = (CallSite) site.get();
            call.getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle onFlushHandle() {
        final Class<?> cls = MidiReceiver.class;
        Linkage handle = Linkage.cells.get(8);
        if (handle == null) {
            try {
                // Slot 8 caches the handle to the empty onFlush body.
                handle = Linkage.keep(8, MethodHandles.lookup().findSpecial(cls, "$$robo$$android_media_midi_MidiReceiver$onFlush", MethodType.methodType(void.class), cls), null);
            } catch (ReflectiveOperationException error) {
                handle = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                handle = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static int callGetMaxMessageSize(final MidiReceiver receiver) {
        // Slot 9 pairs with getMaxMessageSizeHandle in slot 10.
        Linkage site = Linkage.cells.get(9);
        if (site == null) {
            try {
                site = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getMaxMessageSize", MethodType.methodType(int.class, MidiReceiver.class), getMaxMessageSizeHandle(), 0), null);
            } catch (LinkageError error) {
                site = Linkage.keep(9, null, error);
            }
        }
        try {
            final CallSite call = (CallSite) site.get();
            // The (int) cast is required for invokeExact to match the int return type exactly;
            // without it the call throws WrongMethodTypeException.
            return (int) call.getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle getMaxMessageSizeHandle() {
        final Class<?> cls = MidiReceiver.class;
        Linkage handle = Linkage.cells.get(10);
        if (handle == null) {
            try {
                // Slot 10 caches the handle to the body that returns mMaxMessageSize.
                handle = Linkage.keep(10, MethodHandles.lookup().findSpecial(cls, "$$robo$$android_media_midi_MidiReceiver$getMaxMessageSize", MethodType.methodType(int.class), cls), null);
            } catch (ReflectiveOperationException error) {
                handle = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                handle = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static void callSend(final MidiReceiver receiver, final byte[] msg, final int offset, final int count) {
        // Slot 11 pairs with sendHandle in slot 12, for the three-argument send.
        Linkage site = Linkage.cells.get(11);
        if (site == null) {
            try {
                site = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "send", MethodType.methodType(void.class, MidiReceiver.class, byte[].class, int.class, int.class), sendHandle(), 0), null);
            } catch (LinkageError error) {
                site = Linkage.keep(11, null, error);
            }
        }
        try {
            final CallSite call = (CallSite) site.get();
            call.getTarget().invokeExact(receiver, msg, offset, count);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle sendHandle() {
        final Class<?> cls = MidiReceiver.class;
        Linkage handle = Linkage.cells.get(12);
        if (handle == null) {
            try {
                // Slot 12 caches the handle to the three-argument body, which supplies the 0L
                // timestamp.
                handle = Linkage.keep(12, MethodHandles.lookup().findSpecial(cls, "$$robo$$android_media_midi_MidiReceiver$send", MethodType.methodType(void.class, byte[].class, int.class, int.class), cls), null);
            } catch (ReflectiveOperationException error) {
                handle = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                handle = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static void callSend(final MidiReceiver receiver, final byte[] msg, final int offset, final int count, final long timestamp) {
        // Slot 13 pairs with sendHandle1 in slot 14, for the chunking send.
        Linkage site = Linkage.cells.get(13);
        if (site == null) {
            try {
                site = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "send", MethodType.methodType(void.class, MidiReceiver.class, byte[].class, int.class, int.class, long.class), sendHandle1(), 0), null);
            } catch (LinkageError error) {
                site = Linkage.keep(13, null, error);
            }
        }
        try {
            final CallSite call = (CallSite) site.get();
            call.getTarget().invokeExact(receiver, msg, offset, count, timestamp);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle sendHandle1() {
        final Class<?> cls = MidiReceiver.class;
        Linkage handle = Linkage.cells.get(14);
        if (handle == null) {
            try {
                // Slot 14 caches the handle to the four-argument body that does the chunking.
                handle = Linkage.keep(14, MethodHandles.lookup().findSpecial(cls, "$$robo$$android_media_midi_MidiReceiver$send", MethodType.methodType(void.class, byte[].class, int.class, int.class, long.class), cls), null);
            } catch (ReflectiveOperationException error) {
                handle = Linkage.keep(14, null, Linkage.failure(error));
            } catch (LinkageError error) {
                handle = Linkage.keep(14, null, error);
            }
        }
        return (MethodHandle) handle.get();
    }

    // Lazily linked call sites and method handles, one per cell; a failed link is kept and rethrown on use.
    @SuppressWarnings({"unchecked", "unused"})
    private static final class Linkage {
        // Seventeen cells, indexed 0 to 16, one for each site or handle used above; any new slot
        // must fit inside this size.
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(final int slot, final Object value, final LinkageError error) {
            // compareAndSet installs only into an empty slot, so when threads race the first
            // stored Linkage wins and every caller returns it from cells.get, even if its own
            // attempt differed.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }
        Object get() {
            // A stored error is rethrown on every use, which keeps a failed link failing the same
            // way.
            if (error != null) throw error;
            return value;
        }
        // args[0] is the Lookup, args[1] the name and args[2] the expected MethodType; a
        // non-CallSite result or a target of another type is rejected.
        static Object site(final MethodHandle bsm, final Object... args) {
            try {
                final Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(final MethodHandle bsm, final Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(final ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is; otherwise the exception
            // type picks the error, with IncompatibleClassChangeError as the fallback.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
            // Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The cast to T is erased at run time, so t is thrown as is, and a checked IOException
            // from onSend can leave callSend even though callSend declares none.
            throw (T) t;
        }
    }
}
