/*
 * Routes port() and the two argument-taking constructors of an audio device port configuration
 * through Robolectric's invokedynamic support instead of running their bodies directly. Each one
 * hands off to a static helper that takes a CallSite from a shared nine-slot cache. On first use
 * the helper links the site through InvokeDynamicSupport.bootstrap, passing a handle to the
 * matching private $$robo$$ body, and then invokes the site's target. Constructors run $$robo$init
 * to fill the per-instance data before their call site runs. Link results, failures included, are
 * cached per slot, so later calls reuse the same site or rethrow the same error.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AudioDevicePortConfig extends AudioPortConfig implements ShadowedObject {
    /**
     * Per-instance data from the initializing call site; $$robo$init assigns it only while it is
     * still null, and transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Invokes the call site in cell 5 instead of the cast body; that body's handle only reaches
     * the bootstrap as an argument when the site is linked.
     */
    @Override
    public AudioDevicePort port() {
        return portSite(this);
    }

    /**
     * Empty body matching the five-argument constructor; its special handle, cached in cell 2, is
     * handed to the bootstrap when the construct site is linked.
     */
    private void $$robo$$android_media_AudioDevicePortConfig$__constructor__(AudioDevicePort devicePort,
                                                                             int samplingRate, int channelMask, int format, AudioGainConfig gain) {
    }

    /**
     * Empty body matching the copy constructor; its handle is cached in cell 4 for linking the
     * copy site.
     */
    private void $$robo$$android_media_AudioDevicePortConfig$__constructor__(AudioDevicePortConfig config) {
    }

    /**
     * Narrows the inherited mPort to AudioDevicePort; the cast throws ClassCastException if the
     * field holds another port type, and a null field yields null.
     */
    private final AudioDevicePort $$robo$$android_media_AudioDevicePortConfig$port() {
        return (AudioDevicePort) this.mPort;
    }

    /**
     * Forwards unchanged to the $$robo$$ body, as does the one-argument overload below.
     */
    private void __constructor__(AudioDevicePort devicePort, int samplingRate, int channelMask, int format, AudioGainConfig gain) {
        $$robo$$android_media_AudioDevicePortConfig$__constructor__(devicePort, samplingRate, channelMask, format, gain);
    }

    private void __constructor__(AudioDevicePortConfig config) {
        $$robo$$android_media_AudioDevicePortConfig$__constructor__(config);
    }

    /**
     * Order matters: the superclass constructor runs first, then $$robo$init fills __robo_data__,
     * and only then is the construct site invoked with the receiver and the same five arguments.
     */
    AudioDevicePortConfig(AudioDevicePort devicePort, int samplingRate, int channelMask, int format, AudioGainConfig gain) {
        super(devicePort, samplingRate, channelMask, format, gain);
        this.$$robo$init();
        constructSite(this, devicePort, samplingRate, channelMask, format, gain);
    }

    /**
     * this(...) already runs $$robo$init and the five-argument construct site with values read
     * from config, and config.port() itself goes through the port site. The repeated $$robo$init
     * does nothing because of its null check, and then the copy site receives the source. A null
     * config throws NullPointerException at the first read.
     */
    AudioDevicePortConfig(AudioDevicePortConfig config) {
        this(config.port(), config.samplingRate(), config.channelMask(), config.format(), config.gain());
        this.$$robo$init();
        constructFromConfigSite(this, config);
    }

    /**
     * Only fills the per-instance data; no construct call site is invoked here.
     */
    public AudioDevicePortConfig() {
        this.$$robo$init();
    }

    /**
     * The null check keeps the first data object on repeat calls, such as the second call in the
     * copy constructor.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initializingSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Reads cell 0, linking it on first use, and calls the target with invokeExact, whose static
     * types here must equal constructorType() exactly or WrongMethodTypeException is thrown. Any
     * throwable is rethrown unchanged through sneakyThrow.
     */
    private static void constructSite(AudioDevicePortConfig config, AudioDevicePort devicePort, int samplingRate, int channelMask, int format, AudioGainConfig gain) {
        try {
            ((CallSite) (CacheAccess.cells.get(0) != null ? CacheAccess.cells.get(0) : linkConstructSite()).get()).getTarget().invokeExact(config, devicePort, samplingRate, channelMask, format, gain);
        } catch (Throwable thrown) {
            throw CacheAccess.sneakyThrow(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap; get() rethrows a cached linkage
     * error instead of retrying the lookup.
     */
    private static MethodHandle bootstrapSite() {
        return (MethodHandle) (CacheAccess.cells.get(1) != null ? CacheAccess.cells.get(1) : linkBootstrapSite()).get();
    }

    /**
     * Bootstrap signature: lookup, name, call site type, the private body's handle, and an int
     * that every linking method in this class passes as 0.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
    }

    /**
     * Type of the construct site: the receiver, then the five constructor arguments, returning
     * void.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, AudioDevicePortConfig.class, AudioDevicePort.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, AudioGainConfig.class);
    }

    private static MethodHandle constructorSite() {
        return (MethodHandle) (CacheAccess.cells.get(2) != null ? CacheAccess.cells.get(2) : linkConstructorSite()).get();
    }

    /**
     * The initializing bootstrap takes only lookup, name and type, with no body handle.
     */
    private static MethodType initializingBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, AudioDevicePortConfig.class);
    }

    /**
     * Same pattern as constructSite, using cell 3 and the (target, source) type from
     * copyConstructorType().
     */
    private static void constructFromConfigSite(AudioDevicePortConfig target, AudioDevicePortConfig config) {
        try {
            ((CallSite) (CacheAccess.cells.get(3) != null ? CacheAccess.cells.get(3) : linkConstructFromConfigSite()).get()).getTarget().invokeExact(target, config);
        } catch (Throwable thrown) {
            throw CacheAccess.sneakyThrow(thrown);
        }
    }

    private static MethodType copyConstructorType() {
        return MethodType.methodType(Void.TYPE, AudioDevicePortConfig.class, AudioDevicePortConfig.class);
    }

    private static MethodHandle copyConstructorSite() {
        return (MethodHandle) (CacheAccess.cells.get(4) != null ? CacheAccess.cells.get(4) : linkCopyConstructorSite()).get();
    }

    private static MethodType copyRobolectricType() {
        return MethodType.methodType(Void.TYPE, AudioDevicePortConfig.class);
    }

    private static AudioDevicePort portSite(AudioDevicePortConfig config) {
        try {
            // The cast to AudioDevicePort belongs to the invokeExact call, so the call type is
            // exactly portType().
            return (AudioDevicePort) ((CallSite) (CacheAccess.cells.get(5) != null ? CacheAccess.cells.get(5) : linkPortSite()).get()).getTarget().invokeExact(config);
        } catch (Throwable thrown) {
            throw CacheAccess.sneakyThrow(thrown);
        }
    }

    private static MethodType portType() {
        return MethodType.methodType(AudioDevicePort.class, AudioDevicePortConfig.class);
    }

    /**
     * This no-argument overload returns the cell 6 handle to the private port body, which
     * linkPortSite passes to the bootstrap.
     */
    private static MethodHandle portSite() {
        return (MethodHandle) (CacheAccess.cells.get(6) != null ? CacheAccess.cells.get(6) : linkPortSite1()).get();
    }

    private static Object initializingSite(AudioDevicePortConfig config) {
        try {
            // The result of the cell 7 site becomes __robo_data__.
            return (Object) ((CallSite) (CacheAccess.cells.get(7) != null ? CacheAccess.cells.get(7) : linkInitializingSite1()).get()).getTarget().invokeExact(config);
        } catch (Throwable thrown) {
            throw CacheAccess.sneakyThrow(thrown);
        }
    }

    /**
     * A missing or inaccessible bootstrap method becomes a LinkageError cached in cell 1, so each
     * later use rethrows that same error.
     */
    private static CacheAccess linkBootstrapSite() {
        try {
            MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
            return CacheAccess.keep(1, handle, null);
        } catch (ReflectiveOperationException thrown) {
            return CacheAccess.keep(1, null, wrapInLinkageError(thrown));
        } catch (LinkageError error) {
            return CacheAccess.keep(1, null, error);
        }
    }

    private static CacheAccess linkConstructSite() {
        try {
            // site() treats arguments[2], here constructorType(), as the type the new target must
            // have, so the argument order matters. Linkage errors from bootstrapSite() or
            // constructorSite() reach the catch and are cached in cell 0 too.
            return CacheAccess.keep(0, CacheAccess.site(bootstrapSite(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorSite(), 0), null);
        } catch (LinkageError error) {
            return CacheAccess.keep(0, null, error);
        }
    }

    private static CacheAccess linkConstructorSite() {
        try {
            // findSpecial with this class as caller gives a non-virtual handle to the private body
            // and prepends the receiver. So (AudioDevicePort, int, int, int, AudioGainConfig)void
            // becomes a six-parameter handle equal to constructorType().
            MethodHandle handle = MethodHandles.lookup().findSpecial(AudioDevicePortConfig.class, "$$robo$$android_media_AudioDevicePortConfig$__constructor__", robolectricConstructorType(), AudioDevicePortConfig.class);
            return CacheAccess.keep(2, handle, null);
        } catch (ReflectiveOperationException thrown) {
            return CacheAccess.keep(2, null, wrapInLinkageError(thrown));
        } catch (LinkageError error) {
            return CacheAccess.keep(2, null, error);
        }
    }

    private static CacheAccess linkInitializingSite() {
        try {
            // Stored in cell 8 but looked up only when cell 7 is linked.
            MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType());
            return CacheAccess.keep(8, handle, null);
        } catch (ReflectiveOperationException thrown) {
            return CacheAccess.keep(8, null, wrapInLinkageError(thrown));
        } catch (LinkageError error) {
            return CacheAccess.keep(8, null, error);
        }
    }

    private static CacheAccess linkConstructFromConfigSite() {
        try {
            return CacheAccess.keep(3, CacheAccess.site(bootstrapSite(), MethodHandles.lookup(), "__constructor__", copyConstructorType(), copyConstructorSite(), 0), null);
        } catch (LinkageError error) {
            return CacheAccess.keep(3, null, error);
        }
    }

    private static CacheAccess linkCopyConstructorSite() {
        try {
            // copyRobolectricType() is (AudioDevicePortConfig)void; with the receiver prepended it
            // equals copyConstructorType().
            MethodHandle handle = MethodHandles.lookup().findSpecial(AudioDevicePortConfig.class, "$$robo$$android_media_AudioDevicePortConfig$__constructor__", copyRobolectricType(), AudioDevicePortConfig.class);
            return CacheAccess.keep(4, handle, null);
        } catch (ReflectiveOperationException thrown) {
            return CacheAccess.keep(4, null, wrapInLinkageError(thrown));
        } catch (LinkageError error) {
            return CacheAccess.keep(4, null, error);
        }
    }

    private static CacheAccess linkPortSite() {
        try {
            return CacheAccess.keep(5, CacheAccess.site(bootstrapSite(), MethodHandles.lookup(), "port", portType(), portSite(), 0), null);
        } catch (LinkageError error) {
            return CacheAccess.keep(5, null, error);
        }
    }

    private static CacheAccess linkPortSite1() {
        try {
            // robolectricPortType() is ()AudioDevicePort; findSpecial prepends the receiver,
            // giving (AudioDevicePortConfig)AudioDevicePort, equal to portType().
            MethodHandle handle = MethodHandles.lookup().findSpecial(AudioDevicePortConfig.class, "$$robo$$android_media_AudioDevicePortConfig$port", AudioDevicePortConfig.robolectricPortType(), AudioDevicePortConfig.class);
            return CacheAccess.keep(6, handle, null);
        } catch (ReflectiveOperationException thrown) {
            return CacheAccess.keep(6, null, wrapInLinkageError(thrown));
        } catch (LinkageError error) {
            return CacheAccess.keep(6, null, error);
        }
    }

    private static CacheAccess linkInitializingSite1() {
        try {
            // Only three bootstrap arguments are passed, so arguments[2] is initializingType() and
            // the target must be (AudioDevicePortConfig)Object.
            return CacheAccess.keep(7, CacheAccess.site(initializingBootstrapSite(), MethodHandles.lookup(), "initializing", initializingType()), null);
        } catch (LinkageError error) {
            return CacheAccess.keep(7, null, error);
        }
    }

    private static MethodHandle initializingBootstrapSite() {
        return (MethodHandle) (CacheAccess.cells.get(8) != null ? CacheAccess.cells.get(8) : linkInitializingSite()).get();
    }

    private static MethodType robolectricConstructorType() {
        return MethodType.methodType(Void.TYPE, AudioDevicePort.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, AudioGainConfig.class);
    }

    private static MethodType robolectricPortType() {
        return MethodType.methodType(AudioDevicePort.class);
    }

    // Caches each linked call site or method handle, or the error that linking it raised.
    private static final class CacheAccess {
        /**
         * Slots 0, 3, 5 and 7 hold call sites, 1 and 8 bootstrap handles, and 2, 4 and 6 body
         * handles. keep() fills a slot only while it is null, so once set it never changes.
         */
        private static final AtomicReferenceArray<CacheAccess> cells = new AtomicReferenceArray<>(9);

        private final Object value;
        private final LinkageError error;

        private CacheAccess(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CacheAccess keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored, so two threads linking one slot both
            // return the winner. If thread A caches an error first, B's good handle is dropped and
            // B also gets A's error.
            cells.compareAndSet(cell, null, new CacheAccess(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a failed link fails the same way each time.
         */
        private Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Accepts only a CallSite whose target type equals arguments[2], the requested MethodType.
         * Errors pass through as they are, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        private static Object site(MethodHandle bootstrap, Object... arguments) {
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
         * Requires a bootstrap with at least two parameters starting with Lookup, then casts its
         * result through an identity handle for the class in arguments[2]; a failed cast surfaces
         * as BootstrapMethodError.
         */
        private static Object constant(MethodHandle bootstrap, Object... arguments) {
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

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased, so checked exceptions reach the caller unwrapped; the
            // RuntimeException return type only lets callers write throw sneakyThrow(...).
            throw (T) thrown;
        }
    }

    /**
     * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as it
     * is; otherwise NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
     * NoSuchFieldError, IllegalAccessException becomes IllegalAccessError, and anything else
     * becomes IncompatibleClassChangeError.
     */
    private static LinkageError wrapInLinkageError(ReflectiveOperationException thrown) {
        if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
        }
        LinkageError error;
        if (thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
        } else if (thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
        } else if (thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
        } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
        }
        // The cause is the original cause when present, otherwise the reflective exception itself,
        // so the underlying failure stays in the stack trace.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
    }
}
