/*
 * A Runnable that, when run, tells the callback held by an enclosing
 * TvInputManager.TvInputCallbackRecord that an input was added, passing the captured input id. The
 * constructor stores the record and id, calls $$robo$init, and then sends the constructor body
 * through a call site built by Robolectric's InvokeDynamicSupport.bootstrap. run sends its real
 * body through a separate call site. Call sites and handles are resolved lazily into the fixed
 * slots of Linkage.cells, and the first value stored in a slot, whether a result or a
 * LinkageError, is reused by every later call.
 */
package android.media.tv;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TvInputManager$TvInputCallbackRecord$2 implements Runnable, ShadowedObject {
    /**
     * Input id handed to onInputAdded when the real run body executes.
     */
    String val$inputId;
    /**
     * Record whose mCallback field receives onInputAdded; it must be non-null by the time run
     * reaches the real body.
     */
    TvInputManager.TvInputCallbackRecord this$0;

    /**
     * Target bound by constructorHandle; its empty body adds nothing to the assignments already
     * done in the constructor.
     */
    private void $$robo$$android_media_tv_TvInputManager_TvInputCallbackRecord_2$__constructor__(TvInputManager.TvInputCallbackRecord record, String inputId) {
    }

    /**
     * Target bound by runHandle; a NullPointerException from a null record or callback surfaces
     * unchanged from invokeRun.
     */
    private final void $$robo$$android_media_tv_TvInputManager_TvInputCallbackRecord_2$run() {
        this$0.mCallback.onInputAdded(val$inputId);
    }

    private void __constructor__(TvInputManager.TvInputCallbackRecord record, String inputId) {
        $$robo$$android_media_tv_TvInputManager_TvInputCallbackRecord_2$__constructor__(record, inputId);
    }

    /**
     * Assigning the fields before $$robo$init and invokeConstructor means code reached through
     * either call site already sees the record and id.
     */
    TvInputManager$TvInputCallbackRecord$2(TvInputManager.TvInputCallbackRecord record, String inputId) {
        this$0 = record;
        val$inputId = inputId;
        $$robo$init();
        invokeConstructor(this, record, inputId);
    }

    @Override
    public void run() {
        // Goes through the call site in slot 3 instead of calling the prefixed body directly.
        invokeRun(this);
    }

    /**
     * Sets up only __robo_data__, leaving this$0 and val$inputId null.
     */
    public TvInputManager$TvInputCallbackRecord$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Guarded so that init data is fetched only while the field is still null.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Excluded from Java serialization because it is transient.
     */
    public transient Object __robo_data__;

    /**
     * Slot 0 caches the constructor call site, built on first use from the bootstrap handle, this
     * class's lookup, "__constructor__", constructorType, constructorHandle and 0; a LinkageError
     * during building is cached instead.
     */
    private static void invokeConstructor(TvInputManager$TvInputCallbackRecord$2 self, TvInputManager.TvInputCallbackRecord record, String inputId) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // The exact-invoke signature (this class, TvInputCallbackRecord, String) must equal
        // constructorType, or invokeExact throws WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, record, inputId);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle for InvokeDynamicSupport.bootstrap; a reflective failure is
     * converted by failure and cached as an error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Parameter order matches what Linkage.site passes to the bootstrap: lookup, name, type,
        // target handle, int.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        // The receiver is the leading parameter, because the findSpecial handle takes it
        // explicitly.
        Class[] parameters = new Class[]{TvInputManager$TvInputCallbackRecord$2.class, TvInputManager.TvInputCallbackRecord.class, String.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Using this class as the special caller binds the private body directly; the
                // resulting handle type is constructorSpecialType with the receiver prepended.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputManager$TvInputCallbackRecord$2.class, "$$robo$$android_media_tv_TvInputManager_TvInputCallbackRecord_2$__constructor__", constructorSpecialType(), TvInputManager$TvInputCallbackRecord$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorSpecialType() {
        Class[] parameters = new Class[]{TvInputManager.TvInputCallbackRecord.class, String.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Uses slot 3 and the name "run", with runType and runHandle as type and target.
     */
    private static void invokeRun(TvInputManager$TvInputCallbackRecord$2 self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runType() {
        Class[] parameters = new Class[]{TvInputManager$TvInputCallbackRecord$2.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Slot 4 caches the direct handle to the prefixed run body.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputManager$TvInputCallbackRecord$2.class, "$$robo$$android_media_tv_TvInputManager_TvInputCallbackRecord_2$run", runSpecialType(), TvInputManager$TvInputCallbackRecord$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType runSpecialType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 5 caches the init call site. bootstrapInit receives only a lookup, "initializing" and
     * initType, and the Object the site returns becomes __robo_data__.
     */
    private static Object invokeInit(TvInputManager$TvInputCallbackRecord$2 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                // Slot 6 caches the handle for InvokeDynamicSupport.bootstrapInit.
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class[] parameters = new Class[]{TvInputManager$TvInputCallbackRecord$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each resolved call site or handle, or the error that resolving it raised, in a fixed slot.
    private static final class Linkage {
        /**
         * One slot per cached item, indexes 0 to 6, as used by the static helpers above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // If another thread filled the slot first, this Linkage is dropped and the stored one
            // is returned, so every caller shares one result.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        Object get() {
            // Throws the cached failure again on each use.
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // Checks the site's target type against arguments[2], the requested MethodType.
                // Errors propagate as they are, and other throwables are wrapped in
                // BootstrapMethodError.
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
                // Requires a bootstrap whose first parameter is a Lookup and which has at least
                // two parameters; the result is cast to the class given in arguments[2].
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }

                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Returns a LinkageError cause directly. Otherwise the exception kind picks the error:
            // IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and any other kind
            // gives IncompatibleClassChangeError.
            if ((thrown.getCause() instanceof LinkageError)) {
                return (LinkageError) thrown.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if ((thrown instanceof IllegalAccessException)) {
                error = new IllegalAccessError(thrown.getMessage());
            }

            if ((thrown instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(thrown.getMessage());
            }

            if ((thrown instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(thrown.getMessage());
            }

            Throwable cause;
            // The cause becomes the exception itself when it has none, so the reflective detail is
            // kept in the chain.
            if (thrown.getCause() == null) {
                cause = thrown;
            } else {
                cause = thrown.getCause();
            }

            error.initCause(cause);
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Relies on the erased cast to throw checked exceptions without declaring them.
            throw (T) thrown;
        }
    }
}
