/*
 * Runs a CallbackRecord's onStop notification as a Runnable whose construction, run and per-object
 * data setup each go through a call site built by Robolectric's InvokeDynamicSupport. The
 * one-argument constructor stores the record, fills the data slot, then calls the
 * "__constructor__" site; run calls the "run" site. Each of these two sites is built by handing
 * the generic bootstrap the call type and a findSpecial handle to a private body method, while the
 * data slot uses bootstrapInit. Every handle and site, or the error met linking it, lives in
 * static Linkage cells shared by all instances, so each is linked at most once and a failure is
 * rethrown on later calls.
 */
package android.media.projection;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaProjection$CallbackRecord$1 implements Runnable, ShadowedObject {
    public transient Object __robo_data__;
    /**
     * Assigned only by the one-argument constructor; the run body reads it to reach the callback.
     */
    MediaProjection.CallbackRecord owner;

    /**
     * Holds no statements; constructorHandle looks it up by this exact name, so renaming it makes
     * linking fail with NoSuchMethodError.
     */
    private void $$robo$$android_media_projection_MediaProjection_CallbackRecord_1$__constructor__(MediaProjection.CallbackRecord record) {
    }

    /**
     * runHandle finds this body by its exact name and passes its handle to the bootstrap rather
     * than calling it directly.
     */
    private final void $$robo$$android_media_projection_MediaProjection_CallbackRecord_1$run() {
        this.owner.mCallback.onStop();
    }

    /**
     * Calls the constructor body directly, without going through any call site.
     */
    private void __constructor__(MediaProjection.CallbackRecord record) {
        $$robo$$android_media_projection_MediaProjection_CallbackRecord_1$__constructor__(record);
    }

    MediaProjection$CallbackRecord$1(MediaProjection.CallbackRecord record) {
        // owner is stored before $$robo$init and constructorSite so it is already set by the time
        // the call-site target runs.
        this.owner = record;
        $$robo$init();
        constructorSite(this, record);
    }

    public void run() {
        runSite(this);
    }

    /**
     * Sets up only the data slot: owner stays null and the constructor call site is not used.
     */
    public MediaProjection$CallbackRecord$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Asks initSite only while the slot is null; a non-null value is kept for the object's
        // lifetime.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void constructorSite(MediaProjection$CallbackRecord$1 instance, MediaProjection.CallbackRecord record) {
        // Links the "__constructor__" site once, handing the bootstrap the lookup, the name, the
        // call type, the handle to the constructor body and the int 0.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                Object site = Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
                linked = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // The call's declared types, (MediaProjection$CallbackRecord$1, CallbackRecord)void, must
        // equal constructorType exactly or invokeExact throws WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, record);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodType type = bootstrapType();
                Object handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type);
                linked = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failureOf(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Arguments reach the bootstrap in this order through callSite, which is why arguments[2]
        // there is always the call type it checks.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MediaProjection$CallbackRecord$1.class, MediaProjection.CallbackRecord.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodType type = recordType();
                // findSpecial with this class as caller reaches the private body without virtual
                // dispatch and prepends the receiver, so recordType (CallbackRecord)void becomes
                // (MediaProjection$CallbackRecord$1, CallbackRecord)void, the same as
                // constructorType.
                Object handle = MethodHandles.lookup().findSpecial(MediaProjection$CallbackRecord$1.class, "$$robo$$android_media_projection_MediaProjection_CallbackRecord_1$__constructor__", type, MediaProjection$CallbackRecord$1.class);
                linked = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failureOf(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType recordType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MediaProjection.CallbackRecord.class});
    }

    private static void runSite(MediaProjection$CallbackRecord$1 instance) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Same linking as the constructor site, here for "run" with the run body's handle,
                // cached in cell 3.
                Object site = Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0);
                linked = Linkage.keep(3, site, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        // No result is taken, so the call's type is (MediaProjection$CallbackRecord$1)void,
        // matching runType.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MediaProjection$CallbackRecord$1.class});
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                MethodType type = noArgType();
                // In the same way, noArgType ()void becomes (MediaProjection$CallbackRecord$1)void
                // once the receiver is prepended, matching runType.
                Object handle = MethodHandles.lookup().findSpecial(MediaProjection$CallbackRecord$1.class, "$$robo$$android_media_projection_MediaProjection_CallbackRecord_1$run", type, MediaProjection$CallbackRecord$1.class);
                linked = Linkage.keep(4, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failureOf(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    private static Object initSite(MediaProjection$CallbackRecord$1 instance) {
        Object data;
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // The initializing site uses bootstrapInit, whose three-parameter signature
                // differs from the generic bootstrap, so it has its own handle cell and type.
                Object site = Linkage.callSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType());
                linked = Linkage.keep(5, site, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            data = ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
        return data;
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                MethodType type = initBootstrapType();
                Object handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type);
                linked = Linkage.keep(6, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failureOf(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[]{MediaProjection$CallbackRecord$1.class});
    }

    // Caches each linked call site or method handle, or the error met while linking it.
    private static final class Linkage {
        /**
         * Seven cells: 0 constructor site, 1 generic bootstrap handle, 2 constructor body handle,
         * 3 run site, 4 run body handle, 5 initializing site, 6 bootstrapInit handle; each linked
         * item needs its own index below the array length.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
        final Object value;

        static Object callSite(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap's result must be a CallSite whose target type equals the requested
                // type in arguments[2]; other failures besides Errors end up as
                // BootstrapMethodError, which callers cache as a LinkageError.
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

        static Object constantValue(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // Accepts only a bootstrap whose first of at least two parameters is a Lookup,
                    // then converts its result to the Class in arguments[2], failing if it does
                    // not fit.
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first stored Linkage stay, and the reread hands any
            // losing thread that same instance.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Once a failure is cached, every call rethrows the same error object instead of
            // linking again.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static LinkageError failureOf(ReflectiveOperationException thrown) {
            // An IllegalAccessException, for example, becomes an IllegalAccessError carrying its
            // message, with the exception's cause, or the exception itself when it has none, as
            // the cause.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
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

        final LinkageError error;

        // Rethrows any throwable without the compiler requiring it to be declared.
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // T is inferred as RuntimeException where this is called, so checked throwables escape
            // undeclared, and callers write throw on the result so the compiler treats the branch
            // as ending.
            throw (T) thrown;
        }
    }
}
