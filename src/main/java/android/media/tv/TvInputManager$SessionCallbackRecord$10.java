/*
 * Defers a content-blocked notice as a Runnable: the two-argument constructor captures a session
 * callback record and a TvContentRating, and run() later calls the record's
 * mSessionCallback.onContentBlocked with the record's mSession and that rating. Neither the
 * constructor body nor run() executes directly; each goes through a call site that Robolectric's
 * InvokeDynamicSupport bootstraps and that targets one of the private $$robo$$ methods. Call
 * sites, method handles and linking errors are built lazily and kept in the shared Linkage.cells
 * array, one slot per item, and the first value stored in a slot is the one every later call uses.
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

public class TvInputManager$SessionCallbackRecord$10 implements Runnable, ShadowedObject {
    /**
     * Per-instance object returned by the initializing call site; $$robo$init fills it while it is
     * still null, and $$robo$getData hands it out.
     */
    public transient Object __robo_data__;
    TvContentRating rating;
    TvInputManager.SessionCallbackRecord sessionCallbackRecord;

    /**
     * Target of the constructor call site in cell 0; its body is empty, so the field stores made
     * directly in the constructor are the only state construction leaves.
     */
    private void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_10$__constructor__(TvInputManager.SessionCallbackRecord sessionCallbackRecord, TvContentRating rating) {
    }

    /**
     * Target of the run call site in cell 3; mSessionCallback and mSession are read from the
     * record when this runs, so changes made to the record after construction are seen here.
     */
    private final void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_10$run() {
        this.sessionCallbackRecord.mSessionCallback.onContentBlocked(this.sessionCallbackRecord.mSession, this.rating);
    }

    private void __constructor__(TvInputManager.SessionCallbackRecord sessionCallbackRecord, TvContentRating contentRating) {
        $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_10$__constructor__(sessionCallbackRecord, contentRating);
    }

    /**
     * Fields are stored before $$robo$init and the constructor call site run, so anything those
     * sites reach already sees the record and rating.
     */
    TvInputManager$SessionCallbackRecord$10(TvInputManager.SessionCallbackRecord sessionCallbackRecord, TvContentRating contentRating) {
        this.sessionCallbackRecord = sessionCallbackRecord;
        this.rating = contentRating;
        $$robo$init();
        constructorSite(this, sessionCallbackRecord, contentRating);
    }

    @Override // java.lang.Runnable
    public void run() {
        // Dispatches through the call site in cell 3 rather than calling the private run body
        // directly.
        runSite(this);
    }

    /**
     * Only prepares the data slot; rating and sessionCallbackRecord stay null.
     */
    public TvInputManager$SessionCallbackRecord$10() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Repeated calls keep the first non-null data instead of asking the init site for a new
        // object.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void constructorSite(TvInputManager$SessionCallbackRecord$10 instance, TvInputManager.SessionCallbackRecord sessionCallbackRecord, TvContentRating contentRating) {
        // Cell 0 caches the constructor call site; a null slot means nothing is linked yet, and if
        // two threads both link, keep decides whose result survives.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // A linking failure is cached like a success, so every later construction rethrows
                // the same error from get() without retrying.
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the exact (instance, record, rating)void shape; site already checked
        // that the target has constructorType, so the types line up.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, sessionCallbackRecord, contentRating);
        } catch (Throwable th) {
            // pass rethrows the throwable unchanged, checked or not; the throw keyword only
            // satisfies the compiler, since pass never returns.
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Resolves the static InvokeDynamicSupport.bootstrap with the signature from
                // bootstrapType and caches it in cell 1; reflective failures become LinkageErrors
                // through failure.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Bootstrap signature (Lookup, String, MethodType, MethodHandle, int) returning CallSite; the
     * trailing 0 passed by both site calls fills the int slot.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType((Class<?>) CallSite.class, parameters);
    }

    /**
     * Call-site type with the receiver first: the target type (record, rating)void from
     * constructorTargetType becomes (instance, record, rating)void here, the shape invokeExact
     * uses.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = TvInputManager$SessionCallbackRecord$10.class;
        parameters[1] = TvInputManager.SessionCallbackRecord.class;
        parameters[2] = TvContentRating.class;
        return MethodType.methodType((Class<?>) Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as caller binds the private $$robo$$ constructor
                // body exactly, with no virtual dispatch, and the handle takes the receiver as its
                // first argument.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$10.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_10$__constructor__", constructorTargetType(), TvInputManager$SessionCallbackRecord$10.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorTargetType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = TvInputManager.SessionCallbackRecord.class;
        parameters[1] = TvContentRating.class;
        return MethodType.methodType((Class<?>) Void.TYPE, parameters);
    }

    private static void runSite(TvInputManager$SessionCallbackRecord$10 instance) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                // Same linking pattern as the constructor site, named run with type (instance)void
                // and targeting the private run body through the handle in cell 4.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType((Class<?>) Void.TYPE, TvInputManager$SessionCallbackRecord$10.class);
    }

    private static MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$10.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_10$run", runTargetType(), TvInputManager$SessionCallbackRecord$10.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType runTargetType() {
        return MethodType.methodType((Class<?>) Void.TYPE, new Class[0]);
    }

    private static Object initSite(TvInputManager$SessionCallbackRecord$10 instance) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // The initializing site uses bootstrapInit, which takes only lookup, name and
                // type, so no target handle or int is passed.
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            // Whatever the site returns becomes __robo_data__; a null result leaves the slot
            // empty, so the next $$robo$init call asks again.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType((Class<?>) CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType((Class<?>) Object.class, TvInputManager$SessionCallbackRecord$10.class);
    }

    // Holds each linked call site or method handle once, or the error raised while linking it.
    private static final class Linkage {
        final LinkageError error;
        final Object value;
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4 run
         * handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // Only the first keep for an index stores; later callers, including the losers of a
            // race, get back the stored entry, not the one they passed.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is rethrown on every access, so a failed link keeps failing the same
            // way.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments holds lookup, name, type and any extras in that order, so arguments[2]
                // below is the requested MethodType.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested type, which would
                // otherwise make the later invokeExact fail.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                // Errors such as LinkageError pass through untouched; any other throwable,
                // including the two checks above, is wrapped in BootstrapMethodError.
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is; otherwise the exception
            // type picks the error, e.g. NoSuchMethodException becomes NoSuchMethodError with the
            // same message, and anything unmatched stays IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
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
            // The cause is the exception's own cause when present, else the exception itself, so
            // the underlying reason stays in the stack trace.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without the caller having to declare it.
        @SuppressWarnings("unchecked")
        static <X extends Throwable> RuntimeException pass(Throwable thrown) throws X {
            throw (X) thrown;
        }
    }
}
