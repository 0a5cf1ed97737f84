/*
 * Runnable that, when run, calls updateClientState on client.this$0, but only if client is still
 * the exact object held in that object's mClient. Construction and run() do not execute their
 * bodies directly: each dispatches through a call site linked on first use with Robolectric's
 * InvokeDynamicSupport bootstrap methods, passing a handle to the matching private $$robo$$
 * method. Every constructor fills client first, then __robo_data__ via the "initializing" site,
 * and only then dispatches "__constructor__". Linked sites, handles and any linking error are
 * cached in the static Linkage.cells, so all instances share one linkage per cell.
 */
package android.media;

import java.lang.invoke.MethodHandle;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaRouter$Static$Client$1 implements Runnable, ShadowedObject {
    /**
     * Assigned by the constructor before any dispatch, so the run body can read it.
     */
    android.media.MediaRouter.Static.Client client;

    /**
     * Empty body; cell 2 binds a handle to this method, so the "__constructor__" site receives it
     * as its target.
     */
    private void $$robo$$android_media_MediaRouter_Static_Client_1$__constructor__(android.media.MediaRouter.Static.Client client) {
    }

    /**
     * Reference comparison: if client.this$0.mClient now holds a different Client, or null, the
     * update is skipped. A null client makes the guard throw NullPointerException.
     */
    private final void $$robo$$android_media_MediaRouter_Static_Client_1$run() {
        if (client == client.this$0.mClient) {
            client.this$0.updateClientState();
        }
    }

    private void
    __constructor__(MediaRouter.Static.Client
                    client) {
        $$robo$$android_media_MediaRouter_Static_Client_1$__constructor__(client);
    }

    /**
     * Order matters: the field and __robo_data__ are set before invokeConstructor, so whatever the
     * site calls already sees both.
     */
    MediaRouter$Static$Client$1(android.media.MediaRouter.Static.Client client) {
        this.client = client;
        $$robo$init();
        invokeConstructor(MediaRouter$Static$Client$1.this, client);
    }

    @Override
    public void run() {
        invokeRun(MediaRouter$Static$Client$1.this);
    }

    /**
     * Leaves client null, so a later dispatch to the run body would fail in its guard.
     */
    public MediaRouter$Static$Client$1() {
        $$robo$init();
    }

    /**
     * Per-instance value returned by the "initializing" site; null until $$robo$init runs, and not
     * serialized.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * The null check makes repeat calls keep the first value. A site that returns null leaves the
     * field null, so the next call asks again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(MediaRouter$Static$Client$1.this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 on first use from the bootstrap handle, a lookup, the name, the exact type, the
     * constructor handle and 0. Racing callers all end up with whichever Linkage keep stored
     * first. A LinkageError is cached too, so later calls rethrow that same error instead of
     * relinking.
     */
    private static void invokeConstructor(final MediaRouter$Static$Client$1 instance, final android.media.MediaRouter.Static.Client client) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the exact type (MediaRouter$Static$Client$1, Client)void, which site()
        // already checked equals constructorType. Any throwable from the target is rethrown
        // unchanged through pass.
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, client);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1. A ReflectiveOperationException is turned into a LinkageError by failure, so it can
     * be cached and later thrown from get() without a checked exception.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (final LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // The parameters Lookup, String, MethodType, MethodHandle and int line up with the five
        // arguments that follow the handle in each site() call.
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, Integer.TYPE);
    }

    private static java.lang.invoke.MethodType constructorType() {
        return java.lang.invoke.MethodType.methodType(Void.TYPE, MediaRouter$Static$Client$1.class, android.media.MediaRouter.Static.Client.class);
    }

    /**
     * findSpecial with this class as caller binds the private instance method without virtual
     * dispatch. The resulting handle takes the receiver first: (MediaRouter$Static$Client$1,
     * Client)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(MediaRouter$Static$Client$1.class, "$$robo$$android_media_MediaRouter_Static_Client_1$__constructor__", constructorTargetType(), MediaRouter$Static$Client$1.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (final LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType constructorTargetType() {
        return java.lang.invoke.MethodType.methodType(Void.TYPE, android.media.MediaRouter.Static.Client.class);
    }

    /**
     * Same scheme as invokeConstructor, using cell 3 for the site and cell 4 for the handle to the
     * private run body.
     */
    private static void invokeRun(final MediaRouter$Static$Client$1 instance) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType runType() {
        return java.lang.invoke.MethodType.methodType(Void.TYPE, MediaRouter$Static$Client$1.class);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(MediaRouter$Static$Client$1.class, "$$robo$$android_media_MediaRouter_Static_Client_1$run", runTargetType(), MediaRouter$Static$Client$1.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(4, null, Linkage.failure(ex));
            } catch (final LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType runTargetType() {
        return java.lang.invoke.MethodType.methodType(Void.TYPE);
    }

    /**
     * Cell 5 uses the three-argument init bootstrap, with no target handle or int. The call site's
     * result becomes __robo_data__.
     */
    private static Object invokeInitializing(final MediaRouter$Static$Client$1 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 6. Failures are handled the same way as in bootstrapHandle.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(6, null, Linkage.failure(ex));
            } catch (final LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class);
    }

    private static java.lang.invoke.MethodType initializingType() {
        return java.lang.invoke.MethodType.methodType(Object.class, MediaRouter$Static$Client$1.class);
    }

    // Holds each linked call site or handle once, or the error that linking it raised.
    private static final class Linkage {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4
         * run handle, 5 initializing site, 6 init bootstrap handle. Static, so every instance
         * shares them.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot. Returning cells.get gives every racer the first
         * stored Linkage, even if it holds an error and theirs held a value.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * The cached error is rethrown on every access, so one linking failure fails all later
         * calls the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * array[2] is the MethodType passed third. For example, a run site whose target type
         * differs from (MediaRouter$Static$Client$1)void fails with WrongMethodTypeException.
         * Errors pass through as they are, and other throwables become BootstrapMethodError, a
         * LinkageError that callers cache.
         */
        static Object site(final MethodHandle target, final Object... array) {
            try {
                final Object made = target.invokeWithArguments(array);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(array[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class) array[2]).invoke(methodHandle.invokeWithArguments(array));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise, for example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message
         * and that exception as its cause. Unlisted kinds become IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <E extends Throwable> RuntimeException pass(final Throwable t) throws E {
            throw (E) t;
        }
    }
}
