/*
 * Runnable carrying a provider and a volume; when run, it passes volume and
 * provider.this$0.mVcb.route to mVcb.vcb.onVolumeSetRequest, provided mVcb is not null.
 * Constructor and run() bodies are reached only through call sites linked lazily by Robolectric's
 * InvokeDynamicSupport bootstrap methods, each given a findSpecial handle to a private $$robo$$
 * method. The constructor sets both fields and __robo_data__ before dispatching "__constructor__".
 * The static Linkage.cells array caches, per slot, the linked site or handle or the error linking
 * raised, and it is shared by all instances.
 */
package android.media;

import java.lang.invoke.MethodHandle;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaRouter$UserRouteInfo$SessionVolumeProvider$1 implements Runnable, ShadowedObject {
    /**
     * Set before dispatch, so the run body can reach provider.this$0.
     */
    android.media.MediaRouter.UserRouteInfo.SessionVolumeProvider provider;

    /**
     * Passed unchanged to onVolumeSetRequest. The no-argument constructor leaves it 0 and provider
     * null.
     */
    int volume;

    /**
     * Empty body; it is the target handle, in cell 2, given to the "__constructor__" site.
     */
    private void $$robo$$android_media_MediaRouter_UserRouteInfo_SessionVolumeProvider_1$__constructor__(android.media.MediaRouter.UserRouteInfo.SessionVolumeProvider provider, int volume) {
    }

    private final void $$robo$$android_media_MediaRouter_UserRouteInfo_SessionVolumeProvider_1$run() {
        // Without this check a missing mVcb would throw NullPointerException; with it, the request
        // is dropped. A null provider still throws here.
        if (provider.this$0.mVcb != null) {
            provider.this$0.mVcb.vcb.onVolumeSetRequest(provider.this$0.mVcb.route, volume);
        }
    }

    private void
    __constructor__(android.media.MediaRouter.UserRouteInfo.SessionVolumeProvider
                    provider, int
                    volume) {
        $$robo$$android_media_MediaRouter_UserRouteInfo_SessionVolumeProvider_1$__constructor__(provider, volume);
    }

    /**
     * Fields, then __robo_data__, then dispatch: anything the constructor site reaches sees a
     * fully set instance.
     */
    MediaRouter$UserRouteInfo$SessionVolumeProvider$1(android.media.MediaRouter.UserRouteInfo.SessionVolumeProvider provider, int volume) {
        this.provider = provider;
        this.volume = volume;
        $$robo$init();
        invokeConstructor(MediaRouter$UserRouteInfo$SessionVolumeProvider$1.this, provider, volume);
    }

    @Override
    public void run() {
        invokeRun(MediaRouter$UserRouteInfo$SessionVolumeProvider$1.this);
    }

    /**
     * Only fills __robo_data__. provider stays null, so running such an instance would fail on the
     * mVcb check.
     */
    public MediaRouter$UserRouteInfo$SessionVolumeProvider$1() {
        $$robo$init();
    }

    /**
     * Per-instance result of the "initializing" site, null until $$robo$init runs, and excluded
     * from serialization as transient.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * Asks the site only while the field is null, so a second call keeps the value from the first.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(MediaRouter$UserRouteInfo$SessionVolumeProvider$1.this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 is linked once from bootstrapHandle, a lookup, "__constructor__", constructorType,
     * constructorHandle and 0. keep lets the first stored result win a race, and a cached
     * LinkageError is rethrown by get() on every later call.
     */
    private static void invokeConstructor(final MediaRouter$UserRouteInfo$SessionVolumeProvider$1 instance, final android.media.MediaRouter.UserRouteInfo.SessionVolumeProvider provider, final int volume) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // The arguments must match constructorType exactly, the primitive int included. Boxing
        // volume would make invokeExact throw WrongMethodTypeException. Target exceptions leave
        // through pass unwrapped.
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, provider, volume);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1. A ReflectiveOperationException from findStatic is turned by failure into a
     * LinkageError, so that it can be cached.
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
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, Integer.TYPE);
    }

    private static java.lang.invoke.MethodType constructorType() {
        // The receiver, then SessionVolumeProvider, then int: the same order invokeConstructor
        // passes and the order of the findSpecial handle's parameters.
        return java.lang.invoke.MethodType.methodType(Void.TYPE, MediaRouter$UserRouteInfo$SessionVolumeProvider$1.class, android.media.MediaRouter.UserRouteInfo.SessionVolumeProvider.class, Integer.TYPE);
    }

    /**
     * findSpecial with this class as the special caller reaches the private method directly. Its
     * handle type is constructorTargetType with the receiver prepended.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(MediaRouter$UserRouteInfo$SessionVolumeProvider$1.class, "$$robo$$android_media_MediaRouter_UserRouteInfo_SessionVolumeProvider_1$__constructor__", constructorTargetType(), MediaRouter$UserRouteInfo$SessionVolumeProvider$1.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (final LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType constructorTargetType() {
        return java.lang.invoke.MethodType.methodType(Void.TYPE, android.media.MediaRouter.UserRouteInfo.SessionVolumeProvider.class, Integer.TYPE);
    }

    /**
     * Mirrors invokeConstructor with cell 3 for the site and runHandle, cell 4, as target. The
     * exact type is runType.
     */
    private static void invokeRun(final MediaRouter$UserRouteInfo$SessionVolumeProvider$1 instance) {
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
        return java.lang.invoke.MethodType.methodType(Void.TYPE, MediaRouter$UserRouteInfo$SessionVolumeProvider$1.class);
    }

    /**
     * Binds the private run body. The handle type becomes
     * (MediaRouter$UserRouteInfo$SessionVolumeProvider$1)void, equal to runType, as site()
     * requires.
     */
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(MediaRouter$UserRouteInfo$SessionVolumeProvider$1.class, "$$robo$$android_media_MediaRouter_UserRouteInfo_SessionVolumeProvider_1$run", runTargetType(), MediaRouter$UserRouteInfo$SessionVolumeProvider$1.class), null);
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
     * Cell 5, linked through the init bootstrap with only a lookup, the name and initializingType.
     * The returned Object is stored by $$robo$init.
     */
    private static Object invokeInitializing(final MediaRouter$UserRouteInfo$SessionVolumeProvider$1 instance) {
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
     * Cell 6. On a linking failure, the error is cached just as it is for the other handles.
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
        return java.lang.invoke.MethodType.methodType(Object.class, MediaRouter$UserRouteInfo$SessionVolumeProvider$1.class);
    }

    // Holds each linked call site or handle once, or the error that linking it raised.
    private static final class Linkage {
        /**
         * Indexes 0 to 6 are fixed per purpose: constructor site, bootstrap, constructor handle,
         * run site, run handle, initializing site, init bootstrap. An index of 7 or above would
         * throw IndexOutOfBoundsException.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * An empty slot is filled once. Callers that lose the race drop their own Linkage and
         * return the stored one, so all threads agree.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns value only when no error was recorded. The callers cast the result, to CallSite
         * or MethodHandle.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap result is a CallSite whose target type equals array[2], the
         * requested MethodType. Errors are rethrown unchanged. Any other throwable is wrapped in
         * BootstrapMethodError so that the caller's LinkageError catch caches it.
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
         * The checks run in order, the later ones replacing the IncompatibleClassChangeError
         * default. For example, an IllegalAccessException without a cause yields
         * IllegalAccessError with that exception as cause. A cause that is already a LinkageError
         * is returned untouched.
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
