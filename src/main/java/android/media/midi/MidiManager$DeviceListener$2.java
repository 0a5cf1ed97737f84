/*
 * Runnable that, when run, passes its MidiDeviceInfo to onDeviceRemoved on the mCallback of the
 * DeviceListener it was built with. The constructor, run() and the per-object data hook each
 * dispatch through a CallSite returned by a static InvokeDynamicSupport bootstrap method rather
 * than calling their bodies directly. Each call site and each method handle is resolved lazily on
 * first use and stored in the static Linkage$.cells array, so the lookup happens once per class
 * and later calls reuse it. A failed resolution is cached the same way and rethrown on every later
 * call. __robo_data__ is filled once per object through the "initializing" call site and read back
 * by $$robo$getData.
 */
package android.media.midi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MidiManager$DeviceListener$2 implements Runnable, ShadowedObject {
    /**
     * Enclosing listener whose mCallback receives the event; only the two-argument constructor
     * sets it.
     */
    MidiManager.DeviceListener outer;
    /**
     * Transient, so Java serialization skips it; $$robo$init fills it once and $$robo$getData
     * returns it.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Passed unchanged to onDeviceRemoved when the runnable runs.
     */
    MidiDeviceInfo device;

    private void __constructor__(MidiManager.DeviceListener deviceListener, MidiDeviceInfo device) {
        $$robo$$android_media_midi_MidiManager_DeviceListener_2$__constructor__(deviceListener, device);
    }

    /**
     * Body reached through handle$2. It dereferences outer and outer.mCallback, so both must be
     * non-null when it runs.
     */
    private final void $$robo$$android_media_midi_MidiManager_DeviceListener_2$run() {
        (this.outer.mCallback).onDeviceRemoved(this.device);
    }

    @Override
    public void run() {
        // No logic of its own: the call goes through the site in cell 3, whose target is chosen by
        // the bootstrap, which is given handle$2 as the handle for this body.
        site$1(this);
    }

    private void $$robo$$android_media_midi_MidiManager_DeviceListener_2$__constructor__(MidiManager.DeviceListener deviceListener, MidiDeviceInfo device) {
    }

    MidiManager$DeviceListener$2(MidiManager.DeviceListener deviceListener, MidiDeviceInfo device) {
        // Both fields are assigned before $$robo$init and site$0, so anything those calls reach
        // already sees outer and device set.
        this.outer = deviceListener;
        this.device = device;
        $$robo$init();
        site$0(this, deviceListener, device);
    }

    /**
     * Only sets up the data hook; outer and device stay null.
     */
    public MidiManager$DeviceListener$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps an existing value: a second call on the same object does not run
        // the "initializing" site again.
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Dispatches {@code __constructor__} through a bootstrapped call site.
     */
    private static void site$0(MidiManager$DeviceListener$2 target, MidiManager.DeviceListener listener, MidiDeviceInfo info) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // handle$0() is evaluated inside this try, so a LinkageError from finding the
                // bootstrap is also cached in cell 0 and rethrown on every later construction.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                // The failure is stored permanently; later calls rethrow it instead of retrying
                // the link.
                linked = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the call's static type, (MidiManager$DeviceListener$2, DeviceListener,
        // MidiDeviceInfo)void, to equal the target type, which Linkage$.site already checked
        // against type$1.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, listener, info);
        } catch (Throwable thrown) {
            // Any throwable from the target, checked or not, leaves unwrapped through pass.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 holds the bootstrap handle shared by site$0 and site$1.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted to the matching LinkageError so the cache
                // holds only one error type.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Must match the declared signature of the bootstrap method; otherwise findStatic throws
        // NoSuchMethodException, cached as NoSuchMethodError.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {MidiManager$DeviceListener$2.class, MidiManager.DeviceListener.class,
                MidiDeviceInfo.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * @return {@code MethodHandle} to call {@link #$$robo$$android_media_midi_MidiManager_DeviceListener_2$__constructor__(android.media.midi.MidiManager.DeviceListener, android.media.midi.MidiDeviceInfo)}
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds the private method without virtual
                // dispatch. The handle takes the receiver first, so its type equals type$1.
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(MidiManager$DeviceListener$2.class,
                        "$$robo$$android_media_midi_MidiManager_DeviceListener_2$__constructor__", type$2(),
                        MidiManager$DeviceListener$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {MidiManager.DeviceListener.class, MidiDeviceInfo.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Dispatches {@code run()} through a bootstrapped call site.
     */
    private static void site$1(MidiManager$DeviceListener$2 target) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                // Cell 3 caches the run site. It reuses the cell-1 bootstrap handle with handle$2
                // as the body.
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {MidiManager$DeviceListener$2.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * @return {@code MethodHandle} to call {@link #$$robo$$android_media_midi_MidiManager_DeviceListener_2$run()}
     */
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(MidiManager$DeviceListener$2.class,
                        "$$robo$$android_media_midi_MidiManager_DeviceListener_2$run", type$4(),
                        MidiManager$DeviceListener$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        // Empty because findSpecial adds the receiver itself, giving handle$2 the type
        // (MidiManager$DeviceListener$2)void, the same as type$3.
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object site$2(MidiManager$DeviceListener$2 target) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                // bootstrapInit takes only the lookup, name and type (type$5), so no body handle
                // is passed here.
                linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // The cast to Object makes the call-site type (MidiManager$DeviceListener$2)Object,
            // exactly type$6, as invokeExact requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {MidiManager$DeviceListener$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Caches each resolved call site or method handle, or the linkage error raised while resolving it.
     */
    private static final class Linkage$ {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 run
         * site, 4 run body handle, 5 init site, 6 bootstrapInit handle. Being static, they are
         * shared by every instance.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        /**
         * Each entry is built with either a value and a null error or a null value and an error.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty cell. If two threads resolve the same slot at
            // once, the first entry stored wins, the other is dropped, and both return the winner.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // The same cached error object is thrown on each call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments holds the lookup, the name, the type and then extra values. For run
                // they are {lookup, "run", type$3(), handle$2(), 0}, so arguments[2] is type$3 and
                // the target must be (MidiManager$DeviceListener$2)void.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is reused as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it. For
            // example, NoSuchMethodException from findSpecial becomes NoSuchMethodError with the
            // same message.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the underlying cause when there is one, else the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T erases to Throwable, so the cast checks nothing and the exact throwable
            // propagates. The declared RuntimeException return lets callers write throw pass(...)
            // so the catch block ends the method.
            throw (T) thrown;
        }
    }
}
