/*
 * A Runnable that, when run, reports failure for one media id by calling onError(mediaId) on the
 * stored MediaBrowser.ItemCallback; it never loads an item. The constructor stores browser,
 * callback and id, runs $$robo$init, and then invokes a call site. run also goes through a call
 * site, which is linked on first use from a Robolectric InvokeDynamicSupport bootstrap method.
 * Linked sites, target handles and link failures live in seven static Linkage slots shared by all
 * instances, so linking happens on the first call and is reused afterwards.
 */
package android.media.browse;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaBrowser$4 implements Runnable, ShadowedObject  {
    /**
     * Assigned by the constructor before its call site runs; run reads cb and mediaId.
     */
    MediaBrowser browser;
    MediaBrowser.ItemCallback cb;
    String mediaId;
    /**
     * Filled once per instance by the init call site and handed out by $$robo$getData.
     */
    public transient Object __robo_data__;


    /**
     * Empty body: the three fields get their values only from the direct assignments in the
     * constructor.
     */
    private void $$robo$$android_media_browse_MediaBrowser_4$__constructor__(  MediaBrowser browser,   MediaBrowser.ItemCallback cb,   String mediaId) {
    }


    /**
     * Reports an error unconditionally; whether a Handler posts this Runnable is decided by its
     * caller.
     */
    private final void $$robo$$android_media_browse_MediaBrowser_4$run() {
        cb.onError(mediaId);
    }


    /**
     * Passes its three arguments straight to the prefixed constructor body.
     */
    private void __constructor__(  MediaBrowser browser,   MediaBrowser.ItemCallback cb,   String mediaId) {
        $$robo$$android_media_browse_MediaBrowser_4$__constructor__( browser, cb, mediaId);
    }


    /**
     * The fields and __robo_data__ are set before slot 0's site is invoked, so the site's target
     * sees a complete object.
     */
    MediaBrowser$4(  MediaBrowser browser,   MediaBrowser.ItemCallback cb,   String mediaId) {
        MediaBrowser$4.this.browser = browser;
        MediaBrowser$4.this.cb = cb;
        MediaBrowser$4.this.mediaId = mediaId;
        $$robo$init();
        constructorSite(this, browser, cb, mediaId);
    }


    @java.lang.Override()
    public   void run() {
        // The prefixed body runs only through the slot 3 site's target.
        runSite(this);
    }


    protected void $$robo$init() {
        // Guarded so repeated calls keep the first value.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }


    public Object $$robo$getData() {
        return __robo_data__;
    }


    /**
     * Slot 0 holds the constructor site. Its first use links it, and a link failure is cached and
     * rethrown on every later construction.
     */
    private static  void constructorSite(MediaBrowser$4 shadowedObject,   MediaBrowser browser,   MediaBrowser.ItemCallback cb,   String mediaId) {
        Linkage site = Linkage.cells.get(0);
        if (site==null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                // Argument order follows bootstrapType: lookup, "__constructor__", site type,
                // target handle, and 0.
                site = Linkage.keep(0, Linkage.site(bootstrap, MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError le) {
                site = Linkage.keep(0, null, le);
            }
        }
        // invokeExact demands exactly the types in constructorType: MediaBrowser$4, MediaBrowser,
        // ItemCallback, String, returning void.
        try {
            ((CallSite) site.get()).getTarget().invokeExact(shadowedObject, browser, cb, mediaId);
        } catch (Throwable throwable) {
            // Any throwable from the target propagates unchanged.
            throw Linkage.pass(throwable);
        }
    }


    /**
     * Slot 1 is shared by the constructor and run sites. Reflective lookup failures become
     * LinkageErrors through Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage site = Linkage.cells.get(1);
        if (site==null) {
            try {
                site = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MediaBrowser$4.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError le) {
                site = Linkage.keep(1, null, le);
            }
        }
        return (MethodHandle) site.get();
    }


    private static MethodType bootstrapType() {
        // Must mirror the five arguments handed to Linkage.site, returning CallSite.
        Class[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, (Class[]) paramTypes);
    }


    private static MethodType constructorType() {
        // Receiver first, then the three constructor arguments.
        Class[] paramTypes = {MediaBrowser$4.class, MediaBrowser.class, MediaBrowser.ItemCallback.class, String.class};
        return MethodType.methodType(Void.TYPE, (Class[]) paramTypes);
    }


    /**
     * Slot 2 binds the private prefixed constructor body with findSpecial. The receiver is
     * prepended, so the handle type equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage site = Linkage.cells.get(2);
        if (site==null) {
            try {
                site = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaBrowser$4.class, "$$robo$$android_media_browse_MediaBrowser_4$__constructor__", MediaBrowser$4.constructorTargetType(), MediaBrowser$4.class), null);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError le) {
                site = Linkage.keep(2, null, le);
            }
        }
        return (MethodHandle) site.get();
    }


    private static MethodType constructorTargetType() {
        // The receiver is left out; findSpecial supplies it.
        Class[] paramTypes = {MediaBrowser.class, MediaBrowser.ItemCallback.class, String.class};
        return MethodType.methodType(Void.TYPE, (Class[]) paramTypes);
    }


    /**
     * Uses slot 3 for the site and slot 4 for the run body handle, linking both on first use.
     */
    private static  void runSite(MediaBrowser$4 shadowedObject) {
        Linkage site = Linkage.cells.get(3);
        if (site==null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                site = Linkage.keep(3, Linkage.site(bootstrap, MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError le) {
                site = Linkage.keep(3, null, le);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(shadowedObject);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }


    private static MethodType runType() {
        // Only the receiver, because runTargetType is empty and findSpecial adds the receiver.
        Class[] paramTypes = {MediaBrowser$4.class};
        return MethodType.methodType(Void.TYPE, (Class[]) paramTypes);
    }


    /**
     * Resolves the private prefixed run body once and caches the handle or the error.
     */
    private static MethodHandle runHandle() {
        Linkage site = Linkage.cells.get(4);
        if (site==null) {
            try {
                site = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaBrowser$4.class, "$$robo$$android_media_browse_MediaBrowser_4$run", MediaBrowser$4.runTargetType(), MediaBrowser$4.class), null);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError le) {
                site = Linkage.keep(4, null, le);
            }
        }
        return (MethodHandle) site.get();
    }


    private static MethodType runTargetType() {
        Class[] paramTypes = {};
        return MethodType.methodType(Void.TYPE, (Class[]) paramTypes);
    }


    /**
     * Leaves browser, cb and mediaId null and skips the constructor site; run on such an object
     * would use the null cb.
     */
    public MediaBrowser$4() {
        $$robo$init();
    }


    /**
     * Slot 5 links the init site through bootstrapInit, passing only lookup, name and type.
     */
    private static  Object initSite(MediaBrowser$4 shadowedObject) {
        Linkage site = Linkage.cells.get(5);
        if (site==null) {
            try {
                MethodHandle bootstrap = initBootstrapHandle();
                site = Linkage.keep(5, Linkage.site(bootstrap, MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError le) {
                site = Linkage.keep(5, null, le);
            }
        }
        try {
            // The cast keeps the invokeExact return type at Object, matching initType.
            return (Object) ((CallSite) site.get()).getTarget().invokeExact(shadowedObject);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }


    /**
     * Slot 6 caches the bootstrapInit handle, including any lookup failure.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage site = Linkage.cells.get(6);
        if (site==null) {
            try {
                site = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MediaBrowser$4.initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError le) {
                site = Linkage.keep(6, null, le);
            }
        }
        return (MethodHandle) site.get();
    }


    private static MethodType initBootstrapType() {
        // Matches the three arguments initSite passes.
        Class[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, (Class[]) paramTypes);
    }


    private static MethodType initType() {
        // Takes the instance and returns the per-instance data.
        Class[] paramTypes = {MediaBrowser$4.class};
        return MethodType.methodType(Object.class, (Class[]) paramTypes);
    }

    // Per-slot cache of linked call sites and handles; a linkage failure is cached too and rethrown on use.
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Indexes 0 to 6 correspond to constructor site, bootstrap handle, constructor target, run
         * site, run target, init site, and init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored in a slot survives; racing callers all return that one.
         */
        static Linkage keep(int site, Object value, LinkageError error) {
            cells.compareAndSet(site, null, new Linkage(value, error));
            return cells.get(site);
        }

        Object get() {
            // Once a slot holds an error, each later call rethrows the same error object.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] is the expected site type; the check makes a type mismatch surface during
         * linking instead.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            Object site;
            try {
                site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                // Wrapping in BootstrapMethodError makes the failure a LinkageError, which the
                // calling slot caches.
                throw new BootstrapMethodError(throwable);
            }
            return site;
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Prefers an existing LinkageError cause; otherwise maps IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions to their error counterparts, with IncompatibleClassChangeError
         * for anything else.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                failure = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(cause.getMessage());
            }
            // The cause is the wrapped exception's own cause when present, otherwise the exception
            // itself.
            failure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return failure;
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T{
            // The unchecked cast lets a checked throwable escape without being declared.
            throw (T) t;
        }
    }

}
