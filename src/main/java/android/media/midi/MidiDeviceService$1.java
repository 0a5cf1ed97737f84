/*
 * Adapts a MidiDeviceService to MidiDeviceServer.Callback. Status changes and close events are
 * forwarded to the service's onDeviceStatusChanged and onClose, and the server argument is
 * dropped. The constructor and both public callbacks do not run their logic directly. Each calls
 * through a call site built once by Robolectric's InvokeDynamicSupport.bootstrap, which is handed
 * a findSpecial handle on the matching private $$robo$$ method. The static Linkage cells cache
 * these sites and handles, or the error hit while making them, for all instances. Construction
 * sets service, then fills __robo_data__ through a second bootstrap, bootstrapInit, and only after
 * that links and invokes the constructor site.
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

public class MidiDeviceService$1 implements MidiDeviceServer.Callback, ShadowedObject {

    /**
     * Target of both forwarding methods. The one-argument constructor sets it before any linking
     * runs; the public no-argument constructor leaves it null.
     */
    MidiDeviceService service;
    /**
     * Holds the value returned by the initializing call site for this instance. It is transient,
     * so Java serialization skips it, and $$robo$init fills it only while it is still null.
     */
    public transient Object __robo_data__;

    /**
     * Direct target of the onDeviceStatusChanged call site; only the status reaches the service.
     */
    private final void $$robo$$android_media_midi_MidiDeviceService_1$onDeviceStatusChanged(MidiDeviceServer server, MidiDeviceStatus status) {
        service.onDeviceStatusChanged(status);
    }

    private final void $$robo$$android_media_midi_MidiDeviceService_1$onClose() {
        service.onClose();
    }

    /**
     * Empty body because the field assignment happens in the constructor itself, so this target
     * has nothing left to do.
     */
    private void $$robo$$android_media_midi_MidiDeviceService_1$__constructor__(MidiDeviceService service) {
    }

    private void __constructor__(MidiDeviceService service) {
        $$robo$$android_media_midi_MidiDeviceService_1$__constructor__(service);
    }

    /**
     * Order matters here: service is assigned first, then __robo_data__ is filled, and only then
     * is the constructor call site linked and invoked.
     */
    MidiDeviceService$1(MidiDeviceService service) {
        this.service = service;
        $$robo$init();
        linkConstructor(this, service);
    }
    private static void linkConstructor(MidiDeviceService$1 self , MidiDeviceService service) {
        // Cell 0 holds the constructor call site. A non-null cell means linking already ran,
        // whether it succeeded or failed, so it is never retried.
        Object linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The arguments are lookup, name, call-site type, target handle and a trailing 0.
                // Linkage.site checks the returned site's target type against the third one,
                // constructorType().
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError __robo_throwable) {
                // A linking failure is cached in the cell, so every later construction rethrows
                // that same error from get() instead of linking again.
                linkage = Linkage.keep(0, null, __robo_throwable);
            }
        }
        // invokeExact needs the symbolic type (MidiDeviceService$1, MidiDeviceService)void to
        // match the site exactly. No result is taken because the site returns void.
        try {
            ((CallSite) ((Linkage) linkage).get()).getTarget().invokeExact(self, service);
        } catch (Throwable __robo_throwable) {
            // Throwables from invokeExact, checked or not, leave unwrapped. The throw keyword only
            // tells the compiler that this branch ends.
            throw Linkage.pass(__robo_throwable);
        }
    }
    /**
     * Cell 1 caches the bootstrap handle shared by the constructor site and both callback sites.
     */
    private static MethodHandle bootstrapHandle() {
        Object linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Looks up the static bootstrap under the five-parameter type from
                // bootstrapType(). A missing or inaccessible method surfaces as a
                // ReflectiveOperationException.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException __robo_throwable) {
                // Reflective failures are converted to a LinkageError so the cell's error field
                // can hold them.
                linkage = Linkage.keep(1, null, Linkage.failure(__robo_throwable));
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(1, null, __robo_throwable);
            }
        }
        return (MethodHandle) ((Linkage) linkage).get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class , MethodHandles.Lookup.class , String.class , MethodType.class , MethodHandle.class , int.class);
    }
    private static MethodType constructorType() {
        return MethodType.methodType(void.class , MidiDeviceService$1.class , MidiDeviceService.class);
    }
    /**
     * Cell 2 caches a handle on the private constructor target. Passing this class as the special
     * caller binds exactly that private method, with no virtual dispatch.
     */
    private static MethodHandle constructorHandle() {
        Object linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial prepends the receiver, so robotConstructorType(), which is
                // (MidiDeviceService)void, yields a handle of type (MidiDeviceService$1,
                // MidiDeviceService)void, equal to constructorType().
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(MidiDeviceService$1.class, "$$robo$$android_media_midi_MidiDeviceService_1$__constructor__", robotConstructorType(), MidiDeviceService$1.class), null);
            } catch (ReflectiveOperationException __robo_throwable) {
                linkage = Linkage.keep(2, null, Linkage.failure(__robo_throwable));
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(2, null, __robo_throwable);
            }
        }
        return (MethodHandle) ((Linkage) linkage).get();
    }
    private static MethodType robotConstructorType() {
        return MethodType.methodType(void.class , MidiDeviceService.class);
    }
    /**
     * Fills __robo_data__ but neither sets service nor runs the constructor call site.
     */
    public MidiDeviceService$1() {
        $$robo$init();
    }
    /**
     * The null check means repeated calls keep the first value stored.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }
    /**
     * Cell 7 holds the initializing site. Its bootstrap, cached in cell 8, takes only lookup, name
     * and type, unlike the five-parameter bootstrap in cell 1.
     */
    private static Object linkInitializing(MidiDeviceService$1 self) {
        Object linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(7, null, __robo_throwable);
            }
        }
        try {
            // The (Object) cast gives invokeExact the type (MidiDeviceService$1)Object, which
            // matches initializingType(). Without the cast the call type would differ and the
            // exact invocation would fail.
            return (Object) ((CallSite) ((Linkage) linkage).get()).getTarget().invokeExact(self);
        } catch (Throwable __robo_throwable) {
            throw Linkage.pass(__robo_throwable);
        }
    }
    private static MethodHandle initializingBootstrapHandle() {
        Object linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType()), null);
            } catch (ReflectiveOperationException __robo_throwable) {
                linkage = Linkage.keep(8, null, Linkage.failure(__robo_throwable));
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(8, null, __robo_throwable);
            }
        }
        return (MethodHandle) ((Linkage) linkage).get();
    }
    private static MethodType initializingBootstrapType() {
        return MethodType.methodType(CallSite.class , MethodHandles.Lookup.class , String.class , MethodType.class);
    }
    private static MethodType initializingType() {
        return MethodType.methodType(Object.class , MidiDeviceService$1.class);
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }
    @Override
    public void onDeviceStatusChanged(MidiDeviceServer server, MidiDeviceStatus status) {
        // Every status change goes through the site in cell 3, whose target handle in cell 4 is
        // the private $$robo$$ forwarding method.
        linkDeviceStatusChanged(this, server, status);
    }
    private static void linkDeviceStatusChanged(MidiDeviceService$1 self , MidiDeviceServer server , MidiDeviceStatus status) {
        Object linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                // deviceStatusChangedHandle() is evaluated only on first linking; later calls read
                // the cached site straight from cell 3.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDeviceStatusChanged", deviceStatusChangedType(), deviceStatusChangedHandle(), 0), null);
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(3, null, __robo_throwable);
            }
        }
        try {
            ((CallSite) ((Linkage) linkage).get()).getTarget().invokeExact(self, server, status);
        } catch (Throwable __robo_throwable) {
            throw Linkage.pass(__robo_throwable);
        }
    }
    private static MethodType deviceStatusChangedType() {
        return MethodType.methodType(void.class , MidiDeviceService$1.class , MidiDeviceServer.class , MidiDeviceStatus.class);
    }
    /**
     * Example: robotDeviceStatusChangedType() is (MidiDeviceServer, MidiDeviceStatus)void, and
     * findSpecial prepends the receiver. That gives (MidiDeviceService$1, MidiDeviceServer,
     * MidiDeviceStatus)void, the same as deviceStatusChangedType().
     */
    private static MethodHandle deviceStatusChangedHandle() {
        Object linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(MidiDeviceService$1.class, "$$robo$$android_media_midi_MidiDeviceService_1$onDeviceStatusChanged", robotDeviceStatusChangedType(), MidiDeviceService$1.class), null);
            } catch (ReflectiveOperationException __robo_throwable) {
                linkage = Linkage.keep(4, null, Linkage.failure(__robo_throwable));
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(4, null, __robo_throwable);
            }
        }
        return (MethodHandle) ((Linkage) linkage).get();
    }
    private static MethodType robotDeviceStatusChangedType() {
        return MethodType.methodType(void.class , MidiDeviceServer.class , MidiDeviceStatus.class);
    }
    @Override
    public void onClose() {
        // Close events go through the site in cell 5, which is backed by the private handle in
        // cell 6.
        linkClose(this);
    }
    private static void linkClose(MidiDeviceService$1 self) {
        Object linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onClose", closeType(), closeHandle(), 0), null);
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(5, null, __robo_throwable);
            }
        }
        try {
            ((CallSite) ((Linkage) linkage).get()).getTarget().invokeExact(self);
        } catch (Throwable __robo_throwable) {
            throw Linkage.pass(__robo_throwable);
        }
    }
    private static MethodType closeType() {
        return MethodType.methodType(void.class , MidiDeviceService$1.class);
    }
    private static MethodHandle closeHandle() {
        Object linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // robotCloseType() is ()void, so the handle becomes (MidiDeviceService$1)void,
                // equal to closeType().
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(MidiDeviceService$1.class, "$$robo$$android_media_midi_MidiDeviceService_1$onClose", robotCloseType(), MidiDeviceService$1.class), null);
            } catch (ReflectiveOperationException __robo_throwable) {
                linkage = Linkage.keep(6, null, Linkage.failure(__robo_throwable));
            } catch (LinkageError __robo_throwable) {
                linkage = Linkage.keep(6, null, __robo_throwable);
            }
        }
        return (MethodHandle) ((Linkage) linkage).get();
    }
    private static MethodType robotCloseType() {
        return MethodType.methodType(void.class);
    }

    // Caches each linked call site or method handle, or the error hit while linking it.
    private static final class Linkage {
        /**
         * Nine cells, indexed 0 to 8 by the link methods above. The array is static and a set cell
         * is never cleared, so every instance shares one result per cell.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first Linkage into an empty cell. A racing thread's
            // object is dropped, and that thread returns the winner read back from the cell, so
            // all callers see one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every access; otherwise returns the linked site or handle.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the call-site MethodType, coming after the lookup and the name. The
         * bootstrap result must be a CallSite whose target has exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Works like site, but for a bootstrap that yields a plain value. The bootstrap must take
         * at least two parameters, starting with a Lookup, and its result is passed through an
         * identity handle on the class in arguments[2].
         */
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

        /**
         * Maps a reflective lookup failure to the matching LinkageError, and returns a cause that
         * is already a LinkageError as is. Example: a NoSuchMethodException with no cause becomes
         * a NoSuchMethodError whose cause is that exception. IncompatibleClassChangeError covers
         * any other kind.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // Keeps the deeper cause when there is one, else the exception itself, so the trace
            // still shows the lookup that failed.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so any throwable leaves as is. At each call site T is
            // inferred as RuntimeException.
            throw (T) thrown;
        }
    }
}
