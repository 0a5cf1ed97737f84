/*
 * Runnable that reports a retuned channel. Its default body calls onChannelRetuned on the outer
 * record's callback with that record's session and the captured channel Uri. run and construction
 * each go through a CallSite from InvokeDynamicSupport.bootstrap, built around a handle to the
 * private body, and invoke the site's target. Construction sets outer and channelUri, fills
 * __robo_data__ through a bootstrapInit site, then runs the constructor site. Handles and sites
 * are linked lazily into seven static Linkage cells, so each is kept once and a failed link is
 * rethrown on later use.
 */
package android.media.tv;

import android.net.Uri;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TvInputManager$SessionCallbackRecord$3 implements Runnable, ShadowedObject {
    /**
     * Filled by initSite during construction. Being transient, it is excluded from Java
     * serialization.
     */
    public transient Object __robo_data__;

    private final void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_3$run() {
        // Reads both fields at call time, so they must be set before run.
        this.outer.mSessionCallback.onChannelRetuned(this.outer.mSession, this.channelUri);
    }

    /**
     * Empty body that the constructor site's handle points at.
     */
    private void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_3$__constructor__(TvInputManager.SessionCallbackRecord record, Uri uri) {
    }

    private void __constructor__(TvInputManager.SessionCallbackRecord record, Uri uri) {
        $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_3$__constructor__(record, uri);
    }

    TvInputManager.SessionCallbackRecord outer;
    /**
     * The Uri passed to the two-argument constructor and forwarded to onChannelRetuned.
     */
    Uri channelUri;

    public void run() {
        runSite(this);
    }

    /**
     * outer and channelUri stay null here; only __robo_data__ is set.
     */
    public TvInputManager$SessionCallbackRecord$3() {
        $$robo$init();
    }

    /**
     * Both fields are stored before $$robo$init and constructorSite run, so anything reached
     * through them sees the values.
     */
    TvInputManager$SessionCallbackRecord$3(TvInputManager.SessionCallbackRecord record, Uri uri) {
        this.outer = record;
        this.channelUri = uri;
        $$robo$init();
        constructorSite(this, record, uri);
    }
    /**
     * Links cell 0 with the name "__constructor__", site type (this class, SessionCallbackRecord,
     * Uri)void, the cell 2 handle and the int 0. It then invokes the target with exactly those
     * static types, as invokeExact requires.
     */
    private static void constructorSite(TvInputManager$SessionCallbackRecord$3 target, TvInputManager.SessionCallbackRecord record, Uri uri) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                // Failures, including a BootstrapMethodError from Linkage.site or a cached error
                // rethrown by bootstrapHandle, are cached in cell 0.
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, record, uri);
        } catch (Throwable thrown) {
            // The original Throwable propagates unchanged, checked or not.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 is shared by the constructor and run sites, so
                // InvokeDynamicSupport.bootstrap is looked up once.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // These match the arguments handed to Linkage.site: lookup, name, site type, target handle
        // and int.
        Class[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType constructorSiteType() {
        Class[] types = new Class[]{TvInputManager$SessionCallbackRecord$3.class, TvInputManager.SessionCallbackRecord.class, Uri.class};
        return MethodType.methodType(Void.TYPE, types);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds to the private body and prepends the
                // receiver, giving (this class, SessionCallbackRecord, Uri)void, equal to
                // constructorSiteType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$3.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_3$__constructor__", constructorType(), TvInputManager$SessionCallbackRecord$3.class), null);
            } catch (ReflectiveOperationException error) {
                // For example, a missing method arrives as NoSuchMethodException and is cached as
                // NoSuchMethodError.
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType constructorType() {
        Class[] types = new Class[]{TvInputManager.SessionCallbackRecord.class, Uri.class};
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * Same pattern as constructorSite, for cell 3: name "run", site type (this class)void, target
     * handle from cell 4.
     */
    private static void runSite(TvInputManager$SessionCallbackRecord$3 target) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runSiteType() {
        Class[] types = new Class[]{TvInputManager$SessionCallbackRecord$3.class};
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * Cell 4 holds a handle to the private run body, called without virtual dispatch.
     */
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$3.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_3$run", runType(), TvInputManager$SessionCallbackRecord$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType runType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * Only a null field triggers initSite. A null return leaves it null, so a later call tries
     * initSite again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    /**
     * Uses bootstrapInit with three arguments only. The target must match (this class)Object.
     */
    private static Object initSite(TvInputManager$SessionCallbackRecord$3 target) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            // The (Object) cast fixes the invokeExact call type to return Object, matching
            // initSiteType.
            return (Object) ((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Parameter list matching the lookup, "initializing" and the site type passed in initSite.
     */
    private static MethodType initBootstrapType() {
        Class[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType initSiteType() {
        Class[] types = new Class[]{TvInputManager$SessionCallbackRecord$3.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * May return null before $$robo$init has stored a value.
     */
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Caches linked call sites and method handles per cell, remembering linkage failures.
    private static final class Linkage {
        /**
         * Indexes: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 run site, 4 run
         * handle, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first stored entry survives. A caller that loses the race gets the winner's
         * entry back.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown each time, so no cell is relinked after failing.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks the bootstrap result is a CallSite whose target type equals arguments[2], the
         * site type. A failed check is not an Error, so it is rethrown wrapped in
         * BootstrapMethodError, while Errors pass through unchanged.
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
         * Rejects a bootstrap without a leading Lookup or with fewer than two parameters. It then
         * converts the bootstrap result to the class in arguments[2] via an identity handle.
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
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts and
         * anything else becomes IncompatibleClassChangeError. The cause is set to the original
         * cause, or to the exception when there is none.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets any Throwable escape undeclared. The RuntimeException
         * return type only lets callers write throw in front of the call.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
