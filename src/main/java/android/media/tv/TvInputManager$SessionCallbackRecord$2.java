/*
 * Runnable that reports a released session. Its default body calls onSessionReleased on the
 * callback held by the outer SessionCallbackRecord, passing that record's session. Neither run nor
 * the constructor calls its private body directly: each builds a CallSite through
 * InvokeDynamicSupport.bootstrap, hands it a handle to the private body, and invokes whatever
 * target the site holds. Construction stores outer, fills __robo_data__ through a site from
 * InvokeDynamicSupport.bootstrapInit, and then runs the constructor site. Every handle and site is
 * linked lazily into one of seven Linkage cells shared by all instances, so each is kept once and
 * a failed link is rethrown on every later use.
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

public class TvInputManager$SessionCallbackRecord$2 implements Runnable, ShadowedObject {
    /**
     * Per-instance data returned by initSite. Being transient, it is left out of Java
     * serialization.
     */
    public transient Object __robo_data__;

    /**
     * Default run body. It reads outer at call time, so outer must be set before run is invoked.
     */
    private final void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_2$run() {
        this.outer.mSessionCallback.onSessionReleased(this.outer.mSession);
    }

    /**
     * Constructor body reached through the constructor call site. It is empty, so whatever the
     * site's target does is all the site adds.
     */
    private void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_2$__constructor__(TvInputManager.SessionCallbackRecord record) {
    }

    private void __constructor__(TvInputManager.SessionCallbackRecord record) {
        $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_2$__constructor__(record);
    }

    /**
     * Set only by the one-argument constructor. The no-argument constructor leaves it null.
     */
    TvInputManager.SessionCallbackRecord outer;

    /**
     * outer is assigned before $$robo$init and constructorSite, so anything those calls reach
     * already sees it.
     */
    TvInputManager$SessionCallbackRecord$2(TvInputManager.SessionCallbackRecord record) {
        this.outer = record;
        $$robo$init();
        constructorSite(this, record);
    }

    /**
     * Runs through the call site in cell 3 instead of calling the private body, so the site's
     * target decides what happens.
     */
    public void run()
    {
        runSite(this);
    }

    /**
     * Only __robo_data__ is set here. outer stays null.
     */
    public TvInputManager$SessionCallbackRecord$2() {
        $$robo$init();
    }

    /**
     * Links cell 0 once, using the name "__constructor__", the site type (this class,
     * SessionCallbackRecord)void, the handle from cell 2 and the int 0. It then invokes the site's
     * target with exactly those argument types.
     */
    private static void constructorSite(TvInputManager$SessionCallbackRecord$2 target, TvInputManager.SessionCallbackRecord record) {
        // Holds the site or the cached LinkageError. A BootstrapMethodError from Linkage.site is
        // also a LinkageError, so it gets cached too.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, record);
        } catch (Throwable thrown) {
            // Linkage.pass rethrows the Throwable unchanged, even a checked one. The throw keyword
            // only satisfies the compiler.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handle to InvokeDynamicSupport.bootstrap, cached in cell 1 and shared by the constructor and
     * run sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                // A failed lookup, such as NoSuchMethodException, becomes a NoSuchMethodError via
                // Linkage.failure. It is cached, so later calls rethrow it instead of looking up
                // again.
                linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // These five parameters match the five arguments given to Linkage.site: lookup, name, site
        // type, target handle and the int.
        Class[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType constructorSiteType() {
        Class[] types = new Class[]{TvInputManager$SessionCallbackRecord$2.class, TvInputManager.SessionCallbackRecord.class};
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * findSpecial with this class as caller binds straight to the private method. The resulting
     * handle takes the receiver first, giving (this class, SessionCallbackRecord)void, which
     * equals constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$2.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_2$__constructor__", constructorType(), TvInputManager$SessionCallbackRecord$2.class), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType constructorType() {
        // Only the declared parameter is listed; findSpecial prepends the receiver type.
        Class[] types = new Class[]{TvInputManager.SessionCallbackRecord.class};
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * Same scheme as constructorSite, for cell 3 with name "run", site type (this class)void and
     * the handle from cell 4.
     */
    private static void runSite(TvInputManager$SessionCallbackRecord$2 target) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runSiteType() {
        Class[] types = new Class[]{TvInputManager$SessionCallbackRecord$2.class};
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * Cached in cell 4. Points at the private run body, reached without virtual dispatch.
     */
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$2.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_2$run", runType(), TvInputManager$SessionCallbackRecord$2.class), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType runType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * A non-null result is kept, so later calls do nothing. A null result leaves the field null,
     * so the next call invokes initSite again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }

    }

    /**
     * Links cell 5 through bootstrapInit with only three arguments: no target handle and no int.
     * The site must return Object, matching initSiteType.
     */
    private static Object initSite(TvInputManager$SessionCallbackRecord$2 target) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            // The (Object) cast is required so invokeExact's call type ends in Object, exactly as
            // initSiteType declares.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * These three parameters match the lookup, name and type passed for "initializing".
     */
    private static MethodType initBootstrapType() {
        Class[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType initSiteType() {
        Class[] types = new Class[]{TvInputManager$SessionCallbackRecord$2.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Returns null if $$robo$init has not stored anything yet.
     */
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Caches linked call sites and method handles per cell, remembering linkage failures.
    private static final class Linkage {
        /**
         * Cells are 0 constructor site, 1 bootstrap, 2 constructor handle, 3 run site, 4 run
         * handle, 5 init site and 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win. A racing thread's result is dropped, and every
         * thread returns the same stored entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed cell is never relinked.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the site type. Example: for run, the target type must equal (this
         * class)void, or a WrongMethodTypeException results. That exception and the
         * ClassCastException are not Errors, so both come out wrapped in BootstrapMethodError.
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
         * Requires a bootstrap taking a Lookup first and at least two parameters. Its result is
         * passed through an identity handle of the class in arguments[2], which converts it to
         * that type.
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
         * Maps reflective failures to the matching LinkageError. Example: NoSuchFieldException
         * becomes NoSuchFieldError, and any other unlisted type becomes
         * IncompatibleClassChangeError. The cause is set to the original cause, or to the
         * exception itself when there is none.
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
         * The unchecked cast to T makes the compiler allow throwing any Throwable without
         * declaring it. The method never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
