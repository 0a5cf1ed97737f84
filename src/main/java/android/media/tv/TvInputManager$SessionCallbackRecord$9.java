/*
 * Builds a Runnable that, when run, calls onContentAllowed on the owner record's mSessionCallback,
 * passing the owner's mSession. Both the constructor body and the run body go through call sites
 * that Robolectric's InvokeDynamicSupport bootstrap methods link lazily. The results are cached in
 * seven atomic slots, so each link is attempted at most once. Construction stores owner, fills
 * __robo_data__ through the "initializing" site, and then calls the constructor site. The "run"
 * site is linked on the first run.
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

public class TvInputManager$SessionCallbackRecord$9 implements Runnable, ShadowedObject {

    /**
     * Set once by $$robo$init from the "initializing" call site and returned by $$robo$getData. It
     * is excluded from Java serialization.
     */
    public transient Object __robo_data__;

    TvInputManager.SessionCallbackRecord owner;

    /**
     * Has an empty body. It is bound by constructorHandle and supplied to the bootstrap as the
     * default constructor target.
     */
    private void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_9$__constructor__(
            TvInputManager.SessionCallbackRecord sessionCallbackRecord) {}

    private void __constructor__(TvInputManager.SessionCallbackRecord sessionCallbackRecord) {
        $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_9$__constructor__(sessionCallbackRecord);
    }

    /**
     * owner is assigned before $$robo$init and linkConstructor, so both call sites already see it.
     */
    TvInputManager$SessionCallbackRecord$9(TvInputManager.SessionCallbackRecord sessionCallbackRecord) {
        this.owner = sessionCallbackRecord;
        $$robo$init();
        linkConstructor(this, sessionCallbackRecord);
    }

    // Dispatches through the Robolectric call site so shadows can intercept the original body.
    @Override
    public void run() {
        linkRun(this);
    }

    /**
     * This is the target bound by runHandle. owner's fields are read at run time, so a null owner
     * throws NullPointerException here.
     */
    private final void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_9$run() {
        owner.mSessionCallback.onContentAllowed(owner.mSession);
    }

    /**
     * Leaves owner null and fills only __robo_data__, so running this instance reaches a null
     * owner.
     */
    public TvInputManager$SessionCallbackRecord$9() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes a second call a no-op that keeps the first data and does not invoke
        // the site again.
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Holds either a resolved object or the LinkageError its resolution produced. The slots are 0
     * constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4 run handle, 5
     * initializing site and 6 bootstrapInit handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // Only an empty slot is filled, and the re-read gives every racing thread the same
            // first-stored cell.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is rethrown on every access, so a failed link is never retried.
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals args[2], the requested
         * MethodType. Non-Error failures, including those two checks, come out as
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);

                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to its linkage counterpart, for example IllegalAccessException
         * "x" to IllegalAccessError "x". Anything else becomes IncompatibleClassChangeError, and
         * an existing LinkageError cause is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(e.getMessage());

                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }

                // The cause becomes the underlying cause if one exists, otherwise the reflective
                // exception itself.
                error.initCause(e.getCause() == null ? e : e.getCause());

                return error;
            }
        }

        /**
         * Rethrows any Throwable unchecked through the generic cast. The RuntimeException return
         * type exists only so callers can write "throw pass(t)".
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Uses slot 0. The bootstrap gets the lookup, "__constructor__", the type (self, record)void,
     * the default target and 0.
     */
    private static void linkConstructor(TvInputManager$SessionCallbackRecord$9 self, TvInputManager.SessionCallbackRecord callback) {
       Linkage linkage = Linkage.cells.get(0);
       if (linkage == null) {
           try {
               Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
               linkage = Linkage.keep(0, site, null);
           } catch(LinkageError e) {
               linkage = Linkage.keep(0, null, e);
           }
       }

       try {
           CallSite callSite = (CallSite) linkage.get();
           // The arguments must match constructorType exactly for invokeExact, with no int
           // argument in this class.
           callSite.getTarget().invokeExact(self, callback);
       } catch(Throwable t) {
           throw Linkage.pass(t);
       }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into slot 1, mapping reflective failures
     * through failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                Object result = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                linkage = Linkage.keep(1, result, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch(LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class); }

    private static MethodType constructorType() { return MethodType.methodType(void.class, TvInputManager$SessionCallbackRecord$9.class, TvInputManager.SessionCallbackRecord.class); }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as caller binds the private method directly.
                // Prepending the receiver to (record)void gives constructorType.
                MethodHandle result = MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$9.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_9$__constructor__", constructorHandleType(), TvInputManager$SessionCallbackRecord$9.class);
                linkage = Linkage.keep(2, result, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch(LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorHandleType() { return MethodType.methodType(void.class, TvInputManager.SessionCallbackRecord.class); }

    /**
     * Same shape as linkConstructor, but it uses slot 3 and the "run" name and passes only the
     * instance.
     */
    private static void linkRun(TvInputManager$SessionCallbackRecord$9 self) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                Object result = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0);
                linkage = Linkage.keep(3, result, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }

        try {
            CallSite callSite = (CallSite) linkage.get();
            callSite.getTarget().invokeExact(self);
        } catch(Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType runType() { return MethodType.methodType(void.class, TvInputManager$SessionCallbackRecord$9.class); }

    /**
     * Slot 4. void() plus the receiver equals runType.
     */
    private static MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandle result = MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$9.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_9$run", runHandleType(), TvInputManager$SessionCallbackRecord$9.class);
                linkage = Linkage.keep(4, result, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch(LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType runHandleType() { return MethodType.methodType(void.class); }

    /**
     * Uses slot 5 and bootstrapInit, which is given no default target. The Object cast matches the
     * declared return type that invokeExact requires.
     */
    private static Object linkInitializing(TvInputManager$SessionCallbackRecord$9 self) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                Object result = Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType());
                linkage = Linkage.keep(5, result, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }

        try {
            CallSite callSite = (CallSite) linkage.get();
            return (Object) callSite.getTarget().invokeExact(self);
        } catch(Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit once into slot 6, with the same failure handling
     * as bootstrapHandle.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                Object result = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
                linkage = Linkage.keep(6, result, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch(LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class); }

    private static MethodType initializingType() { return MethodType.methodType(Object.class, TvInputManager$SessionCallbackRecord$9.class); }
}
