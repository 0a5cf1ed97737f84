/*
 * Receives active-session updates as an IActiveSessionsListener.Stub and hands each one to the
 * wrapper's Handler, inside a $1$1 Runnable that later builds MediaController objects for the
 * listener. The constructor stores the SessionsChangedWrapper, fills __robo_data__, then calls the
 * empty $$robo$$ constructor body through a call site. onActiveSessionsChanged goes through its
 * own call site to the private body that posts the Runnable. Call sites and method handles are
 * linked on first use via Robolectric's InvokeDynamicSupport and cached, failures included, in the
 * nested Linkage class's seven slots.
 */
package android.media.session;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaSessionManager$SessionsChangedWrapper$1 extends IActiveSessionsListener.Stub implements ShadowedObject {

    /**
     * Per-instance data from the init call site; set once by $$robo$init and skipped by Java
     * serialization because it is transient.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Supplies mHandler here and, through the $1$1 runnable's outer reference, mContext and
     * mListener.
     */
    MediaSessionManager.SessionsChangedWrapper wrapper;

    /**
     * Empty target of the constructor call site; the constructor itself stores the wrapper.
     */
    private void $$robo$$android_media_session_MediaSessionManager_SessionsChangedWrapper_1$__constructor__(MediaSessionManager.SessionsChangedWrapper wrapper) {
    }

    private void __constructor__(MediaSessionManager.SessionsChangedWrapper wrapper) {
        $$robo$$android_media_session_MediaSessionManager_SessionsChangedWrapper_1$__constructor__(wrapper);
    }

    /**
     * wrapper is set before the init and constructor sites run, so code reached through them sees
     * it.
     */
    MediaSessionManager$SessionsChangedWrapper$1(MediaSessionManager.SessionsChangedWrapper wrapper) {
        this.wrapper = wrapper;
        $$robo$init();
        constructorSite(this, wrapper);
    }

    /**
     * Only posts: no token is read here, so the list object goes to the runnable as is and is read
     * later on the handler's thread. With a null handler, the update is dropped without error.
     */
    private final void $$robo$$android_media_session_MediaSessionManager_SessionsChangedWrapper_1$onActiveSessionsChanged(List<MediaSession.Token> tokens) {
        if (wrapper.mHandler != null) {
            wrapper.mHandler.post(new MediaSessionManager$SessionsChangedWrapper$1$1(this, tokens));
        }

    }

    /**
     * Slot 0 holds the linked constructor site. The first call builds it from bootstrapHandle,
     * constructorType and constructorImplHandle, and the compare-and-set in keep means concurrent
     * first calls all end up with one stored site. A LinkageError is cached too, so each later
     * construction throws it again.
     */
    private static void constructorSite(MediaSessionManager$SessionsChangedWrapper$1 target, MediaSessionManager.SessionsChangedWrapper wrapper) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        // The arguments' static types ($1, SessionsChangedWrapper) must match constructorType
        // exactly for invokeExact; any throwable comes back out unchanged via pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, wrapper);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into slot 1. A failed lookup is converted to a
     * LinkageError and cached, so get() rethrows it on this and later calls.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage bootstrap = Linkage.cells.get(1);
        if (bootstrap == null) {
            try {
                bootstrap = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                bootstrap = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                bootstrap = Linkage.keep(1, null, e);
            }
        }

        return (MethodHandle) bootstrap.get();
    }

    private static MethodType bootstrapType() {

        // Parameter list must be identical to that of InvokeDynamicSupport.bootstrap, or
        // findStatic throws NoSuchMethodException, which failure maps to NoSuchMethodError.
        Class[] constructorParameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};

        return MethodType.methodType(CallSite.class, constructorParameters);
    }

    private static MethodType constructorType() {

        // Includes the receiver first; constructorImplType leaves it out because findSpecial
        // prepends the receiver, so both describe ($1, SessionsChangedWrapper)void.
        Class[] constructorParameters = {MediaSessionManager$SessionsChangedWrapper$1.class, MediaSessionManager.SessionsChangedWrapper.class};

        return MethodType.methodType(void.class, constructorParameters);
    }

    private static MethodHandle constructorImplHandle() {
        Linkage implHandle = Linkage.cells.get(2);
        if (implHandle == null) {
            try {
                // findSpecial with this class as the caller gives a non-virtual handle on the
                // private body.
                implHandle = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaSessionManager$SessionsChangedWrapper$1.class, "$$robo$$android_media_session_MediaSessionManager_SessionsChangedWrapper_1$__constructor__", constructorImplType(), MediaSessionManager$SessionsChangedWrapper$1.class), null);
            } catch (ReflectiveOperationException e) {
                implHandle = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                implHandle = Linkage.keep(2, null, e);
            }
        }

        return (MethodHandle) implHandle.get();
    }

    private static MethodType constructorImplType() {

        Class[] constructorParameters = {MediaSessionManager.SessionsChangedWrapper.class};

        return MethodType.methodType(void.class, constructorParameters);
    }

    /**
     * Same pattern on slots 3 and 4. The linked target must have type ($1, List)void, which
     * Linkage.site checks against onActiveSessionsChangedType.
     */
    private static void onActiveSessionsChangedSite(MediaSessionManager$SessionsChangedWrapper$1 target, List list) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onActiveSessionsChanged", onActiveSessionsChangedType(), onActiveSessionsChangedImplHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, list);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType onActiveSessionsChangedType() {

        Class[] onActiveSessionsChangedParameters = {MediaSessionManager$SessionsChangedWrapper$1.class, List.class};

        return MethodType.methodType(void.class, onActiveSessionsChangedParameters);
    }

    private static MethodHandle onActiveSessionsChangedImplHandle() {
        Linkage implHandle = Linkage.cells.get(4);
        if (implHandle == null) {
            try {
                implHandle = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaSessionManager$SessionsChangedWrapper$1.class, "$$robo$$android_media_session_MediaSessionManager_SessionsChangedWrapper_1$onActiveSessionsChanged", onActiveSessionsChangedImplType(), MediaSessionManager$SessionsChangedWrapper$1.class), null);
            } catch (ReflectiveOperationException e) {
                implHandle = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                implHandle = Linkage.keep(4, null, e);
            }
        }

        return (MethodHandle) implHandle.get();
    }

    private static MethodType onActiveSessionsChangedImplType() {

        // Declares only the token list; with the receiver prepended by findSpecial, this matches
        // onActiveSessionsChangedType.
        Class[] onActiveSessionsChangedParameters = {List.class};

        return MethodType.methodType(void.class, onActiveSessionsChangedParameters);
    }

    /**
     * Overrides the listener method and forwards to the call site, so the posting logic lives in
     * the $$robo$$ body.
     */
    @Override
    public void onActiveSessionsChanged(List<MediaSession.Token> tokens) {
        onActiveSessionsChangedSite(this, tokens);
    }

    /**
     * Leaves wrapper null, so an onActiveSessionsChanged call on such an instance throws
     * NullPointerException at wrapper.mHandler.
     */
    public MediaSessionManager$SessionsChangedWrapper$1() {
        $$robo$init();
    }

    /**
     * The null check makes repeat calls harmless: only the first call fills __robo_data__.
     */
    @Override
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 5 is built with the init bootstrap and initType, ($1)Object, with no implementation
     * handle; its target returns the per-instance data object.
     */
    private static java.lang.Object initSite(MediaSessionManager$SessionsChangedWrapper$1 target) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 6 caches InvokeDynamicSupport.bootstrapInit, looked up with initBootstrapType, (Lookup,
     * String, MethodType)CallSite.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage bootstrap = Linkage.cells.get(6);
        if (bootstrap == null) {
            try {
                bootstrap = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                bootstrap = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                bootstrap = Linkage.keep(6, null, e);
            }
        }

        return (MethodHandle) bootstrap.get();
    }

    private static MethodType initBootstrapType() {

        Class[] constructorParameters = {MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(CallSite.class, constructorParameters);
    }

    private static MethodType initType() {

        Class[] constructorParameters = {MediaSessionManager$SessionsChangedWrapper$1.class};

        return MethodType.methodType(java.lang.Object.class, constructorParameters);
    }

    // Caches linked call sites and handles per slot; a failed link keeps its error.
    private static final class Linkage {

        /**
         * Slots 0 to 6 hold, in order: constructor site, bootstrap handle, constructor body
         * handle, listener site, listener body handle, init site, init bootstrap handle.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object _value, LinkageError _error) {
            value = _value;
            error = _error;
        }

        /**
         * First writer wins: the entry is stored only if slot n is empty, and the method returns
         * the slot's content, which may be another thread's entry.
         */
        static Linkage keep(int n, Object _value, LinkageError _error) {
            cells.compareAndSet(n, null, new Linkage(_value, _error));

            return cells.get(n);
        }

        /**
         * Throws the stored error if linking failed; otherwise returns the cached site or handle.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Invokes the bootstrap and validates the result, which must be a CallSite whose target
         * type equals args[2]; for onActiveSessionsChangedSite, args[2] is ($1, List)void.
         * Non-Error throwables, including the two raised here, are wrapped in BootstrapMethodError
         * so callers can catch them as LinkageError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object found = handle.invokeWithArguments(args);

                if (!(found instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) found).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return found;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects handles with fewer than two parameters or without a Lookup first; otherwise the
         * handle's result is converted through an identity handle on the class in args[2].
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) args[2]).invoke(handle.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError already wrapped as the cause. Otherwise the error type follows the
         * exception type, so an IllegalAccessException gives IllegalAccessError and any unlisted
         * kind gives IncompatibleClassChangeError. The nested cause is attached, or the exception
         * itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError e;

            if (cause.getCause() instanceof LinkageError) {
                e = (LinkageError) cause.getCause();
            } else {
                e = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    e = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    e = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    e = new NoSuchFieldError(cause.getMessage());
                }

                e.initCause(cause.getCause() == null ? cause : cause.getCause());
            }

            return e;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // The cast is unchecked, so the original throwable is thrown as is; the
            // RuntimeException return type exists only so callers can write throw pass(t).
            throw (T) e;
        }
    }
}
