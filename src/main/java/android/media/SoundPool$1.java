/*
 * Acts as an app-ops callback bound to one SoundPool: when the reported op is OP_PLAY_AUDIO, it
 * calls the pool's updateAppOpsPlayAudio while holding the pool's mLock. The constructor and
 * opChanged do not run that logic directly. They dispatch through call sites that
 * InvokeDynamicSupport's bootstrap methods build on first use, and those sites are given the
 * private $$robo$$ methods as targets. Each linked site, handle or linking error is cached in one
 * slot of the static Linkage array, which all instances share. Before the constructor site is
 * called, $$robo$init fills the per-instance __robo_data__ through a separate "initializing" site.
 */
package android.media;

import android.app.AppOpsManager;

import com.android.internal.app.IAppOpsCallback;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SoundPool$1 extends IAppOpsCallback.Stub implements ShadowedObject {
    /**
     * Per-instance data returned by the "initializing" call site; it stays null until $$robo$init
     * runs.
     */
    public transient Object __robo_data__;
    /**
     * Owning pool; the opChanged body locks on its mLock and calls back into it, so it must be set
     * before any callback arrives.
     */
    SoundPool this$0;

    /**
     * Target handle of the constructor call site; its body is empty, so the real constructor's own
     * assignment of this$0 is all the setup there is.
     */
    private void $$robo$$android_media_SoundPool_1$__constructor__(SoundPool soundPool) {}

    /**
     * Holding the pool's mLock orders this update against other code that synchronizes on that
     * lock. Any op other than OP_PLAY_AUDIO is ignored, and packageName is not read.
     */
    private final void $$robo$$android_media_SoundPool_1$opChanged(int op, String packageName) {
        synchronized (this$0.mLock) {
            if (op == AppOpsManager.OP_PLAY_AUDIO) {
                this$0.updateAppOpsPlayAudio();
            }
        }
    }

    private void __constructor__(SoundPool soundPool) {
        $$robo$$android_media_SoundPool_1$__constructor__(soundPool);
    }

    /**
     * The steps run in this order: set this$0, fill the init data, then dispatch. That way any
     * dispatched code already sees the owner and the data.
     */
    SoundPool$1(SoundPool soundPool) {
        super();
        this$0 = soundPool;
        $$robo$init();
        callConstructor(this, soundPool);
    }

    @Override
    public void opChanged(int op, String packageName) {
        // Runs whatever target the linked site in cell 3 holds, which by default is the private
        // opChanged body.
        callOpChanged(this, op, packageName);
    }

    /**
     * Fills only the init data; this$0 is not assigned here.
     */
    public SoundPool$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes init idempotent, so a repeated call keeps the first data object.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Linking is lazy. If cell 0 is empty, a site named "__constructor__" of type (SoundPool$1,
     * SoundPool)void is bootstrapped, with the private constructor handle and 0 as extra
     * arguments. A LinkageError raised while linking is cached too, so later calls rethrow it
     * instead of retrying.
     */
    private static void callConstructor(SoundPool$1 instance, SoundPool soundPool) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the exact static types, which here are (SoundPool$1, SoundPool) with a
        // void result. Any throwable, checked or not, is rethrown unchanged through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, soundPool);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, which the constructor and
     * opChanged sites share. failure turns reflective exceptions into LinkageErrors so they can be
     * cached like any other linking error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This must match the bootstrap method's declared signature exactly, or findStatic throws
     * NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {SoundPool$1.class, SoundPool.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial, with SoundPool$1 as the special caller, gives a non-virtual handle to the
     * private method. The receiver is prepended to it, so (SoundPool)void becomes (SoundPool$1,
     * SoundPool)void, which matches constructorSiteType as Linkage.site requires.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(SoundPool$1.class, "$$robo$$android_media_SoundPool_1$__constructor__",
                        constructorType(), SoundPool$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {SoundPool.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same lazy pattern as callConstructor, using cell 3 for the site and cell 4 for its default
     * target.
     */
    private static void callOpChanged(SoundPool$1 instance, int op, String packageName) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "opChanged", opChangedSiteType(),
                                opChangedHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, op, packageName);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType opChangedSiteType() {
        Class<?>[] parameters = {SoundPool$1.class, int.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The resulting handle type is (SoundPool$1, int, String)void, equal to opChangedSiteType.
     */
    private static MethodHandle opChangedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(SoundPool$1.class, "$$robo$$android_media_SoundPool_1$opChanged",
                        opChangedType(), SoundPool$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType opChangedType() {
        Class<?>[] parameters = {int.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 5 holds this site. Unlike the other sites, its bootstrap gets only the lookup, name and
     * type, with no default target handle. The returned Object becomes __robo_data__.
     */
    private static Object callInitializing(SoundPool$1 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                                initializingSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6 caches the handle to InvokeDynamicSupport.bootstrapInit.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {SoundPool$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Caches each linked call site or handle, or the error from linking it, once per cell. */
    private static final class Linkage {
        /**
         * Slots 0 to 6 hold, in order: the constructor site, the bootstrap handle, the constructor
         * handle, the opChanged site, the opChanged handle, the init site and the init bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored in a cell. If two threads link at
            // once, the loser's result is dropped and both return the winner's, so a cell never
            // changes once it is set.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is thrown again as the same instance on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are passed to the bootstrap as (lookup, name, site type, extras...), so
         * arguments[2] is the requested MethodType. The result must be a CallSite whose target
         * type equals that type. Errors pass through unchanged, and any other throwable is wrapped
         * in BootstrapMethodError.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError that is already the cause is returned as is. Otherwise the error type
            // follows the exception type, with IncompatibleClassChangeError as the fallback. For
            // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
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

        /** Rethrows any throwable unchecked. */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so the original throwable escapes unchecked. Callers write
            // "throw pass(...)" so the compiler sees the path end; no value is ever returned.
            throw (T) thrown;
        }
    }
}
