/*
 * Defers a surface-layout notice as a Runnable: the five-argument constructor captures a session
 * callback record and four int edges, and run() later calls the record's
 * mSessionCallback.onLayoutSurface with the record's mSession and those edges in left, top, right,
 * bottom order. Construction and run() both dispatch through call sites that Robolectric's
 * InvokeDynamicSupport bootstraps, each aimed at a private $$robo$$ method holding the real body.
 * Every call site, method handle and linking error is created on first need and parked in the
 * seven-slot Linkage.cells array, where the first stored value wins and is reused afterwards.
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

public class TvInputManager$SessionCallbackRecord$11 implements Runnable, ShadowedObject {
    /**
     * Holds the object produced by the initializing call site; it is set by $$robo$init only while
     * null and returned by $$robo$getData.
     */
    public transient Object __robo_data__;
    int left;
    int top;
    int right;
    int bottom;
    TvInputManager.SessionCallbackRecord sessionCallbackRecord;

    /**
     * Constructor-site target reached through cell 0; the body does nothing, so the edges and
     * record stored by the constructor itself are the whole result of construction.
     */
    private void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_11$__constructor__(TvInputManager.SessionCallbackRecord sessionCallbackRecord, int left, int top, int right, int bottom) {
    }

    /**
     * Run-site target reached through cell 3; edges pass through unchanged, e.g. left 0, top 0,
     * right 1920, bottom 1080 arrive at onLayoutSurface as exactly those four values, while
     * callback and session are read from the record at run time.
     */
    private final void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_11$run() {
        this.sessionCallbackRecord.mSessionCallback.onLayoutSurface(this.sessionCallbackRecord.mSession, this.left, this.top, this.right, this.bottom);
    }

    private void __constructor__(TvInputManager.SessionCallbackRecord sessionCallbackRecord, int left, int top, int right, int bottom) {
        $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_11$__constructor__(sessionCallbackRecord, left, top, right, bottom);
    }

    /**
     * All five fields are assigned before $$robo$init and the constructor site execute, so both
     * see a fully populated instance.
     */
    TvInputManager$SessionCallbackRecord$11(TvInputManager.SessionCallbackRecord sessionCallbackRecord, int left, int top, int right, int bottom) {
        this.sessionCallbackRecord = sessionCallbackRecord;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        $$robo$init();
        constructorSite(this, sessionCallbackRecord, left, top, right, bottom);
    }

    @Override // java.lang.Runnable
    public void run() {
        // Goes through the run call site in cell 3 instead of invoking the private body.
        runSite(this);
    }

    /**
     * Sets up only the data slot; the record stays null and the four edges stay 0.
     */
    public TvInputManager$SessionCallbackRecord$11() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Checking for null makes later calls keep existing data rather than fetching a new object
        // from the init site.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void constructorSite(TvInputManager$SessionCallbackRecord$11 instance, TvInputManager.SessionCallbackRecord sessionCallbackRecord, int left, int top, int right, int bottom) {
        // An empty cell 0 means the constructor site has not been linked; concurrent threads may
        // each link one, and keep settles which survives.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // The error is stored in the cell, so all later constructions fail with this same
                // error instead of relinking.
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact demands the precise (instance, record, int, int, int, int)void shape, which
        // site confirmed against constructorType when linking.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, sessionCallbackRecord, left, top, right, bottom);
        } catch (Throwable th) {
            // pass throws the caught throwable as is, checked or unchecked; writing throw here
            // just tells the compiler the method ends.
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Looks up the static InvokeDynamicSupport.bootstrap using bootstrapType and
                // stores it in cell 1; reflective lookup failures are turned into LinkageErrors by
                // failure.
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
     * The bootstrap takes (Lookup, String, MethodType, MethodHandle, int) and returns a CallSite;
     * the constant 0 supplied in both site calls is the int.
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
     * Receiver-first call-site type: constructorTargetType's (record, int, int, int, int)void
     * gains the instance as a leading parameter, giving the six-parameter shape invokeExact needs.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = new Class[6];
        parameters[0] = TvInputManager$SessionCallbackRecord$11.class;
        parameters[1] = TvInputManager.SessionCallbackRecord.class;
        parameters[2] = Integer.TYPE;
        parameters[3] = Integer.TYPE;
        parameters[4] = Integer.TYPE;
        parameters[5] = Integer.TYPE;
        return MethodType.methodType((Class<?>) Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial named with this class as caller targets the private constructor body
                // without virtual lookup, and the handle expects the receiver as argument zero.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$11.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_11$__constructor__", constructorTargetType(), TvInputManager$SessionCallbackRecord$11.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorTargetType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = TvInputManager.SessionCallbackRecord.class;
        parameters[1] = Integer.TYPE;
        parameters[2] = Integer.TYPE;
        parameters[3] = Integer.TYPE;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType((Class<?>) Void.TYPE, parameters);
    }

    private static void runSite(TvInputManager$SessionCallbackRecord$11 instance) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                // Links the run site the same way: name run, type (instance)void, target handle
                // from cell 4.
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
        return MethodType.methodType((Class<?>) Void.TYPE, TvInputManager$SessionCallbackRecord$11.class);
    }

    private static MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$11.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_11$run", runTargetType(), TvInputManager$SessionCallbackRecord$11.class), null);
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

    private static Object initSite(TvInputManager$SessionCallbackRecord$11 instance) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // bootstrapInit takes just lookup, name and type, so this site is linked without a
                // target handle or int argument.
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            // The returned object becomes __robo_data__; if it is null the slot stays empty and
            // the next $$robo$init call retries.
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
        return MethodType.methodType((Class<?>) Object.class, TvInputManager$SessionCallbackRecord$11.class);
    }

    // Holds each linked call site or method handle once, or the error raised while linking it.
    private static final class Linkage {
        final LinkageError error;
        final Object value;
        /**
         * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4
         * run handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot; whoever calls later, including a
            // thread that lost a race, gets the stored entry back, not its own.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // Every access to a failed entry throws its stored error again, so the failure is
            // stable.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The argument order is lookup, name, type, then extras, which is why arguments[2]
                // below is the expected MethodType.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A target whose type differs from the requested one is refused here, before the
                // later invokeExact would fail on it.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                // Errors are rethrown unchanged; every other throwable, the ClassCastException and
                // WrongMethodTypeException above included, is wrapped in BootstrapMethodError.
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
            // An existing LinkageError cause is returned directly; otherwise the error class
            // follows the exception class, so IllegalAccessException maps to IllegalAccessError,
            // NoSuchFieldException to NoSuchFieldError, and anything else keeps
            // IncompatibleClassChangeError.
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
            // The exception's own cause, when present, becomes the error's cause, otherwise the
            // exception itself, keeping the root reason visible.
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
