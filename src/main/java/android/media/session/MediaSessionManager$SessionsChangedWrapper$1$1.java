/*
 * Delivers a batch of active media session tokens to a listener as MediaController objects,
 * packaged as a Runnable. The constructor stores the owning $1 object and the token list, fills
 * __robo_data__, then passes its arguments through a call site to the empty $$robo$$ constructor
 * body. run() likewise goes through runSite to the private $$robo$$ run body. Each call site and
 * handle is resolved on first use through Robolectric's InvokeDynamicSupport bootstrap methods and
 * cached in the nested Linkage slots, so linking happens once per class and a link failure is
 * rethrown on every later call.
 */
package android.media.session;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaSessionManager$SessionsChangedWrapper$1$1 implements Runnable, ShadowedObject {

    /**
     * Holds whatever the init call site returns; transient, so Java serialization leaves it out,
     * and $$robo$init fills it at most once per instance.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Owning listener object; run() reaches the context and the listener through its wrapper
     * field.
     */
    MediaSessionManager$SessionsChangedWrapper$1 outer;
    /**
     * Each element must be a MediaSession.Token, or run() throws ClassCastException at the cast.
     */
    List tokens;

    /**
     * Target of the constructor call site; it is empty, so the field setup is only the assignments
     * in the constructor itself.
     */
    private void $$robo$$android_media_session_MediaSessionManager_SessionsChangedWrapper_1_1$__constructor__(MediaSessionManager$SessionsChangedWrapper$1 outer, List tokens) {
    }

    private void __constructor__(MediaSessionManager$SessionsChangedWrapper$1 outer, List tokens) {
        $$robo$$android_media_session_MediaSessionManager_SessionsChangedWrapper_1_1$__constructor__(outer, tokens);
    }

    /**
     * Fields are assigned before $$robo$init and the constructor site run, so any code reached
     * through them already sees outer and tokens set.
     */
    MediaSessionManager$SessionsChangedWrapper$1$1(MediaSessionManager$SessionsChangedWrapper$1 outer, List tokens) {
        this.outer = outer;
        this.tokens = tokens;
        $$robo$init();
        constructorSite(this, outer, tokens);
    }

    /**
     * Does nothing when the listener is null, and tokens is not read then; otherwise tokens must
     * be non-null. Builds one controller per token in list order, so three tokens give a list of
     * three controllers, then makes a single onActiveSessionsChanged call with the whole list. An
     * empty token list still calls the listener, with an empty list.
     */
    private final void $$robo$$android_media_session_MediaSessionManager_SessionsChangedWrapper_1_1$run() {
        if (outer.wrapper.mListener != null) {
            ArrayList<MediaController> controllers = new ArrayList<>();
            // Size is read once before the loop, so the loop bound is fixed at the count seen
            // here.
            int size = this.tokens.size();

            for(int i = 0; i < size; ++i) {
                controllers.add(new MediaController(outer.wrapper.mContext, (MediaSession.Token)this.tokens.get(i)));
            }

            outer.wrapper.mListener.onActiveSessionsChanged(controllers);
        }

    }

    /**
     * Links slot 0 on first use, then calls the empty constructor body with the same three
     * arguments. If two threads link at once, both may build a site, but the compare-and-set in
     * keep stores only the first and both use that one. A LinkageError during linking is stored,
     * so every later construction rethrows that error instead of retrying.
     */
    private static void constructorSite(MediaSessionManager$SessionsChangedWrapper$1$1 target, MediaSessionManager$SessionsChangedWrapper$1 outer, List list) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the static argument types to match constructorType exactly, ($1$1, $1,
        // List)void; anything thrown, checked or not, is rethrown unchanged through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, outer, list);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Looks up the static InvokeDynamicSupport.bootstrap with bootstrapType and caches it in slot
     * 1. A missing or inaccessible method is turned into a LinkageError by failure and cached, so
     * get() throws it here and on every later call.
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

        // Must match the parameter list of InvokeDynamicSupport.bootstrap exactly, or findStatic
        // fails: lookup, site name, site type, implementation handle, and an int that every site
        // here passes as 0.
        Class[] constructorParameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};

        return MethodType.methodType(CallSite.class, constructorParameters);
    }

    private static MethodType constructorType() {

        // The receiver is the first parameter here but is absent from constructorImplType, because
        // findSpecial puts the receiver type in front. The impl handle's type therefore equals
        // this one, which Linkage.site checks against the returned target.
        Class[] constructorParameters = {MediaSessionManager$SessionsChangedWrapper$1$1.class, MediaSessionManager$SessionsChangedWrapper$1.class, List.class};

        return MethodType.methodType(void.class, constructorParameters);
    }

    private static MethodHandle constructorImplHandle() {
        Linkage implHandle = Linkage.cells.get(2);
        if (implHandle == null) {
            try {
                // findSpecial with this class as the caller binds the private method without
                // virtual dispatch; the handle's type becomes ($1$1, $1, List)void.
                implHandle = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaSessionManager$SessionsChangedWrapper$1$1.class, "$$robo$$android_media_session_MediaSessionManager_SessionsChangedWrapper_1_1$__constructor__", constructorImplType(), MediaSessionManager$SessionsChangedWrapper$1$1.class), null);
            } catch (ReflectiveOperationException e) {
                implHandle = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                implHandle = Linkage.keep(2, null, e);
            }
        }

        return (MethodHandle) implHandle.get();
    }

    private static MethodType constructorImplType() {

        Class[] constructorParameters = {MediaSessionManager$SessionsChangedWrapper$1.class, List.class};

        return MethodType.methodType(void.class, constructorParameters);
    }

    /**
     * Same linking pattern as constructorSite, using slots 3 and 4, for the run body; the site's
     * target must have type ($1$1)void.
     */
    private static void runSite(MediaSessionManager$SessionsChangedWrapper$1$1 target) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runImplHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType runType() {

        Class[] runParameters = {MediaSessionManager$SessionsChangedWrapper$1$1.class};

        return MethodType.methodType(void.class, runParameters);
    }

    private static MethodHandle runImplHandle() {
        Linkage implHandle = Linkage.cells.get(4);
        if (implHandle == null) {
            try {
                implHandle = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaSessionManager$SessionsChangedWrapper$1$1.class, "$$robo$$android_media_session_MediaSessionManager_SessionsChangedWrapper_1_1$run", runImplType(), MediaSessionManager$SessionsChangedWrapper$1$1.class), null);
            } catch (ReflectiveOperationException e) {
                implHandle = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                implHandle = Linkage.keep(4, null, e);
            }
        }

        return (MethodHandle) implHandle.get();
    }

    private static MethodType runImplType() {

        // Takes no parameters besides the receiver, which findSpecial prepends, giving the
        // ($1$1)void of runType.
        Class[] runParameters = {};

        return MethodType.methodType(void.class, runParameters);
    }

    /**
     * Delegates to runSite, so the listener work executes in the $$robo$$ run body reached through
     * the call site.
     */
    @Override
    public void run() {
        runSite(this);
    }

    /**
     * Leaves outer and tokens null, so calling run() on such an instance throws
     * NullPointerException at outer.wrapper.
     */
    public MediaSessionManager$SessionsChangedWrapper$1$1() {
        $$robo$init();
    }

    /**
     * Only the first call on an instance fills __robo_data__, so calling it from both
     * constructors, or again later, does not replace the data.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    /**
     * Returns null if $$robo$init has not run or the init site returned null.
     */
    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links slot 5 with the three-argument bootstrapInit handle and no implementation handle, then
     * calls the site's target to produce the data object for this instance.
     */
    private static java.lang.Object initSite(MediaSessionManager$SessionsChangedWrapper$1$1 target) {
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
     * Slot 6 caches the InvokeDynamicSupport.bootstrapInit handle, with the same failure caching
     * as bootstrapHandle.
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

        Class[] constructorParameters = {MediaSessionManager$SessionsChangedWrapper$1$1.class};

        return MethodType.methodType(java.lang.Object.class, constructorParameters);
    }

    // Caches linked call sites and handles per slot; a failed link keeps its error.
    private static final class Linkage {

        /**
         * Seven slots, one per cached item: 0 constructor site, 1 bootstrap handle, 2 constructor
         * impl handle, 3 run site, 4 run impl handle, 5 init site, 6 init bootstrap handle.
         */
        final static AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        Linkage(Object _value, LinkageError _error) {
            value = _value;
            error = _error;
        }

        /**
         * Stores only if slot n is still empty, then returns whatever the slot holds. A racing
         * caller that loses gets the winner's entry, and a cached failure is never replaced by a
         * later success.
         */
        static Linkage keep(int n, Object _value, LinkageError _error) {
            cells.compareAndSet(n, null, new Linkage(_value, _error));

            return cells.get(n);
        }

        /**
         * A stored error is rethrown on each call; only when none was stored is the value
         * returned.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Calls the bootstrap handle with the given arguments and accepts only a CallSite whose
         * target type equals args[2], the requested MethodType. Errors pass through as they are.
         * Any other throwable, including the ClassCastException and WrongMethodTypeException
         * raised here, becomes a BootstrapMethodError, which callers catch as a LinkageError and
         * cache.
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
         * Requires a handle taking at least two parameters with a Lookup first. The result of
         * calling it is passed through an identity handle for the class in args[2], so a value not
         * convertible to that class fails and surfaces as a BootstrapMethodError.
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
         * Maps a reflective lookup failure to a LinkageError. A NoSuchMethodException with no
         * cause becomes a NoSuchMethodError whose cause is that exception. A failure not of the
         * three listed kinds becomes IncompatibleClassChangeError. An exception that already wraps
         * a LinkageError yields that error as is.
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
            // The unchecked cast to T lets a checked exception leave without a throws clause; the
            // declared RuntimeException is never returned and only lets callers write throw
            // Linkage.pass(t).
            throw (T) e;
        }

        static {
            // Size 7 covers slots 0 to 6 used by the site and handle methods.
            cells = new AtomicReferenceArray<>(7);
        }
    }
}
