/*
 * A Runnable that, when run, tells the callback held by an enclosing
 * TvInputManager.TvInputCallbackRecord that an input's state changed, passing the captured input
 * id and state. The constructor and run do not call their bodies directly. The constructor stores
 * the three captured values, calls $$robo$init so __robo_data__ is filled, then sends the
 * constructor body through a call site that Robolectric's InvokeDynamicSupport.bootstrap builds.
 * run sends the real run body through a second call site. Each call site, bootstrap handle and
 * target handle is cached in its own slot of Linkage.cells. The first value stored in a slot wins
 * and later calls reuse it, and a failed resolution is cached as well and rethrown on each later
 * use.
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

public class TvInputManager$TvInputCallbackRecord$1 implements Runnable, ShadowedObject {
    /**
     * Input id handed to onInputStateChanged when the real run body executes.
     */
    String val$inputId;
    /**
     * State value handed unchanged to onInputStateChanged.
     */
    int val$state;
    /**
     * Record whose mCallback field receives the notification; the real run body dereferences it.
     */
    TvInputManager.TvInputCallbackRecord this$0;

    /**
     * Target that constructorHandle binds for the constructor call site; its body is empty,
     * because the fields are already assigned in the constructor before the call site is invoked.
     */
    private void $$robo$$android_media_tv_TvInputManager_TvInputCallbackRecord_1$__constructor__(TvInputManager.TvInputCallbackRecord record, String inputId, int state) {
    }

    /**
     * Target that runHandle binds; a null this$0 or mCallback throws NullPointerException here,
     * which invokeRun rethrows unchanged.
     */
    private final void $$robo$$android_media_tv_TvInputManager_TvInputCallbackRecord_1$run() {
        this$0.mCallback.onInputStateChanged(val$inputId, val$state);
    }

    private void __constructor__(TvInputManager.TvInputCallbackRecord record, String inputId, int state) {
        $$robo$$android_media_tv_TvInputManager_TvInputCallbackRecord_1$__constructor__(record, inputId, state);
    }

    /**
     * The fields are assigned before $$robo$init and invokeConstructor, so they already hold their
     * values by the time any code reached through either call site runs.
     */
    TvInputManager$TvInputCallbackRecord$1(TvInputManager.TvInputCallbackRecord record, String inputId, int state) {
        this$0 = record;
        val$inputId = inputId;
        val$state = state;
        $$robo$init();
        invokeConstructor(this, record, inputId, state);
    }

    @Override
    public void run() {
        // Nothing runs here directly: the call goes through the call site cached in slot 3, whose
        // target is the prefixed run body.
        invokeRun(this);
    }

    /**
     * Only fills __robo_data__; this$0, val$inputId and val$state keep their defaults of null,
     * null and 0.
     */
    public TvInputManager$TvInputCallbackRecord$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check lets both constructors call this without overwriting existing data; if
        // invokeInit returns null, the next call will try again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Slot 0 holds the constructor call site. On first use it is built from bootstrapHandle, this
     * class's lookup, the name "__constructor__", constructorType, constructorHandle and 0. A
     * LinkageError thrown while building it is cached in place of the site.
     */
    private static void invokeConstructor(TvInputManager$TvInputCallbackRecord$1 self, TvInputManager.TvInputCallbackRecord record, String inputId, int state) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact requires the static argument types to be exactly (this class,
        // TvInputCallbackRecord, String, int), which is constructorType; any throwable, checked or
        // not, is rethrown as-is through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, record, inputId, state);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the handle for InvokeDynamicSupport.bootstrap; reflective failures are turned
     * into a LinkageError by failure so they can be cached in the error field.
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
        // The order must match the arguments passed to Linkage.site after the bootstrap handle:
        // lookup, name, type, target handle, then the int 0.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        // The receiver comes first, because the handle from findSpecial takes it as an explicit
        // leading parameter; Linkage.site checks that the target's type equals this one.
        Class[] parameters = new Class[]{TvInputManager$TvInputCallbackRecord$1.class, TvInputManager.TvInputCallbackRecord.class, String.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as the special caller binds the private method
                // without virtual dispatch, and it prepends the receiver to
                // constructorSpecialType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputManager$TvInputCallbackRecord$1.class, "$$robo$$android_media_tv_TvInputManager_TvInputCallbackRecord_1$__constructor__", constructorSpecialType(), TvInputManager$TvInputCallbackRecord$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorSpecialType() {
        // Leaves out the receiver; findSpecial adds it.
        Class[] parameters = new Class[]{TvInputManager.TvInputCallbackRecord.class, String.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same pattern as invokeConstructor, using slot 3, the name "run", runType and runHandle.
     */
    private static void invokeRun(TvInputManager$TvInputCallbackRecord$1 self) {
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
        Class[] parameters = new Class[]{TvInputManager$TvInputCallbackRecord$1.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Slot 4 holds the direct handle to the prefixed run body; its type becomes (this
                // class)void.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputManager$TvInputCallbackRecord$1.class, "$$robo$$android_media_tv_TvInputManager_TvInputCallbackRecord_1$run", runSpecialType(), TvInputManager$TvInputCallbackRecord$1.class), null);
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
     * Slot 5 holds the init call site. It is built by bootstrapInit from only a lookup, the name
     * "initializing" and initType, and takes no target handle and no int.
     */
    private static Object invokeInit(TvInputManager$TvInputCallbackRecord$1 self) {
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
                // Slot 6 holds the handle for InvokeDynamicSupport.bootstrapInit, resolved and
                // cached the same way as slot 1.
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
        Class[] parameters = new Class[]{TvInputManager$TvInputCallbackRecord$1.class};
        // Returns Object, because the call site's result becomes __robo_data__.
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each resolved call site or handle, or the error that resolving it raised, in a fixed slot.
    private static final class Linkage {
        /**
         * Seven slots, 0 to 6: constructor site, bootstrap handle, constructor target, run site,
         * run target, init site, init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so if two threads resolve at the same
            // time, both get back whichever Linkage was stored first; a cached error therefore
            // stays for good.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every call, not resolved afresh.
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // arguments[2] is the expected MethodType, since arguments[0] is the lookup and
                // arguments[1] the name. Errors pass through unchanged, while any other throwable
                // is wrapped in BootstrapMethodError.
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
                // Accepts only bootstrap handles with at least two parameters whose first is a
                // Lookup, then casts the result to the class in arguments[2] through an identity
                // handle.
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
            // A LinkageError cause is returned as it is. Otherwise, for example, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
            // message and that exception as its cause. Kinds not matched below, such as
            // ClassNotFoundException, become IncompatibleClassChangeError.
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
            // The cast to T is erased, so the original throwable is rethrown without wrapping; the
            // RuntimeException return type lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
