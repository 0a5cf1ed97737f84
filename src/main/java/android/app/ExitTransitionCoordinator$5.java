/*
 * A Handler whose messages mark the held ExitTransitionCoordinator as canceled and then call its
 * finish(). The constructor, handleMessage and the init hook do not run their bodies directly.
 * Each one fetches a CallSite, linked on first use by Robolectric's InvokeDynamicSupport
 * bootstrap, whose target is given a private handle to the real body, and calls it with
 * invokeExact. Linked sites, bootstrap handles and linkage errors are kept in the static
 * Linkage.cells array, one slot per item and shared by every instance, so later calls reuse
 * whatever the first call stored.
 */
package android.app;

import android.os.Handler;
import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ExitTransitionCoordinator$5 extends Handler implements ShadowedObject {
    /**
     * Holds the object returned by the init call site. It is filled at most once per instance by
     * $$robo$init and handed out unchanged by $$robo$getData.
     */
    public transient Object __robo_data__;
    /**
     * The coordinator that the message body acts on; it is assigned before any call site runs, so
     * the body sees it.
     */
    ExitTransitionCoordinator coordinator;

    /**
     * Body of the constructor call site. It is empty, so constructing only stores the coordinator
     * and sets up __robo_data__.
     */
    private void $$robo$$android_app_ExitTransitionCoordinator_5$__constructor__(ExitTransitionCoordinator coordinator) {}

    /**
     * Real message body, reached through cell 3. The msg argument is ignored, and the cancel flag
     * is already true when finish() runs.
     */
    private final void $$robo$$android_app_ExitTransitionCoordinator_5$handleMessage(Message msg) {
        coordinator.mIsCanceled = true;
        coordinator.finish();
    }

    private void __constructor__(ExitTransitionCoordinator coordinator) { $$robo$$android_app_ExitTransitionCoordinator_5$__constructor__(coordinator); }
    /**
     * Stores the coordinator, then fills __robo_data__, then invokes the constructor call site, so
     * the site's target runs with both already set.
     */
    ExitTransitionCoordinator$5(ExitTransitionCoordinator coordinator) { this.coordinator = coordinator; $$robo$init(); bindConstructor(this, coordinator); }
    @Override
    public void handleMessage(Message msg) { bindHandleMessage(this, msg); }

    /**
     * Sets up __robo_data__ only; it runs no constructor call site and stores no coordinator.
     */
    public ExitTransitionCoordinator$5() { $$robo$init(); }

    @Override
    protected void $$robo$init() {
        // The null check means bindInit runs only while no data is stored, so repeat calls do
        // nothing.
        if (__robo_data__ == null) {
            __robo_data__ = bindInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Reads cell 0. If it is empty, builds the call site from the bootstrap handle with the name
     * "__constructor__", the expected type and the private body handle, and stores it with keep. A
     * LinkageError raised while building is stored in the same cell, so later constructions
     * rethrow it without linking again.
     */
    private static void bindConstructor(ExitTransitionCoordinator$5 recv, ExitTransitionCoordinator coordinator) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact needs the static argument and return types to match the site type exactly,
        // here (ExitTransitionCoordinator$5, ExitTransitionCoordinator)void, which Linkage.site
        // has already checked.
        try {
            ((CallSite) linked.get())
                    .getTarget().invokeExact(recv, coordinator);
        } catch (Throwable throwable) {
            // Any throwable from the target, checked or not, leaves unchanged through pass.
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Finds the static InvokeDynamicSupport.bootstrap method once and shares it through cell 1
     * with both call sites that carry a body handle. A failed lookup is turned into a LinkageError
     * and stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the five values Linkage.site passes to the bootstrap: lookup, name, site type,
     * body handle and the int 0.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class,
                        MethodType.class, MethodHandle.class, int.class });
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class<?>[] { ExitTransitionCoordinator$5.class, ExitTransitionCoordinator.class
                });
    }

    /**
     * findSpecial with this class as the special caller binds the private body without virtual
     * dispatch and puts the receiver first. The (ExitTransitionCoordinator)void impl type thus
     * becomes (ExitTransitionCoordinator$5, ExitTransitionCoordinator)void, the same as
     * constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ExitTransitionCoordinator$5.class,
                        "$$robo$$android_app_ExitTransitionCoordinator_5$__constructor__",
                        constructorImplType(), ExitTransitionCoordinator$5.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(void.class, new Class<?>[] { ExitTransitionCoordinator.class });
    }

    /**
     * Follows the same linking pattern as bindConstructor, but on cells 3 and 4, with the site
     * named "handleMessage" and typed (ExitTransitionCoordinator$5, Message)void.
     */
    private static void bindHandleMessage(ExitTransitionCoordinator$5 recv, Message msg) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "handleMessage", handleMessageType(), handleMessageHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get())
                    .getTarget().invokeExact(recv, msg);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    private static MethodType handleMessageType() {
        return MethodType.methodType(void.class, new Class<?>[] { ExitTransitionCoordinator$5.class, Message.class });
    }

    private static MethodHandle handleMessageHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ExitTransitionCoordinator$5.class,
                        "$$robo$$android_app_ExitTransitionCoordinator_5$handleMessage",
                        handleMessageImplType(), ExitTransitionCoordinator$5.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType handleMessageImplType() {
        return MethodType.methodType(void.class, new Class<?>[] { Message.class });
    }

    /**
     * Links the init site in cell 5 through the three-argument bootstrapInit, with no body handle.
     * Its target takes the instance and returns the object kept in __robo_data__.
     */
    private static Object bindInit(ExitTransitionCoordinator$5 recv) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(),
                        MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            // The (Object) cast makes the call's return type match initType's Object exactly, as
            // invokeExact requires.
            return (Object)
                    ((CallSite) linked.get())
                    .getTarget().invokeExact(recv);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class,
                        MethodType.class });
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class<?>[] { ExitTransitionCoordinator$5.class });
    }

    // One lazily linked cell per call site; a linkage failure is kept and rethrown on each use.
    private static final class Linkage {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 handleMessage
         * site, 4 handleMessage body, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Only the first value stored in a slot wins. Because the slot is read back afterwards,
         * two threads linking at once both use the first Linkage, even when their own attempts
         * differed.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * arguments[0] is the lookup, [1] the name and [2] the expected site type. An Error passes
         * through as is; anything else, including the ClassCastException and
         * WrongMethodTypeException raised here, becomes a BootstrapMethodError, which callers
         * catch as a LinkageError and store. For example, a target typed (Object, Message)void for
         * the handleMessage site fails the equals check.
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
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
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
         * Turns a reflective lookup failure into the matching LinkageError. A LinkageError cause
         * is returned as is; otherwise NoSuchMethodException gives NoSuchMethodError,
         * IllegalAccessException gives IllegalAccessError, NoSuchFieldException gives
         * NoSuchFieldError, and any other kind gives IncompatibleClassChangeError.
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
            // The cause is the original cause when there is one, else the exception itself. For
            // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by
            // that exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
