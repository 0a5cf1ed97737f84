/*
 * A ResultReceiver that turns the reply to one media-item lookup into a call on the stored
 * MediaBrowser.ItemCallback. It calls onItemLoaded only when the result code is 0 and the Bundle
 * holds a MediaBrowser.MediaItem under "media_item"; otherwise it calls onError(mediaId). The
 * constructor and onReceiveResult do not run their prefixed bodies directly. Each goes through a
 * call site built by a Robolectric InvokeDynamicSupport bootstrap method and invokes that site's
 * target. Sites and handles are linked on first use and stored in the seven static Linkage slots,
 * so every instance reuses the first stored result.
 */
package android.media.browse;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaBrowser$3 extends ResultReceiver implements ShadowedObject  {
    /**
     * Set directly by the constructor before any call site runs; cb and mediaId are what
     * onReceiveResult reports to.
     */
    MediaBrowser browser;
    MediaBrowser.ItemCallback cb;
    String mediaId;
    /**
     * Per-instance data returned by the init call site; filled once by $$robo$init and exposed
     * through $$robo$getData.
     */
    public transient Object __robo_data__;


    /**
     * The body is empty, so the field values come only from the assignments in the public
     * constructor, not from the constructor call site.
     */
    private void $$robo$$android_media_browse_MediaBrowser_3$__constructor__(  MediaBrowser browser,   Handler handler,   MediaBrowser.ItemCallback cb,   String mediaId) {
    }


    /**
     * Every failure path reports the same mediaId through onError. For example, resultCode 1 gives
     * onError, a null Bundle gives onError, and code 0 with "media_item" holding a MediaItem gives
     * onItemLoaded.
     */
    private final void $$robo$$android_media_browse_MediaBrowser_3$onReceiveResult( int resultCode,  Bundle resultData) {
        if ( resultCode != 0 || resultData == null || !resultData.containsKey("media_item")) {
            cb.onError(mediaId);
            return;
        }
        Parcelable item = resultData.getParcelable("media_item");
        // Also covers a key mapped to null, since null instanceof anything is false, and a
        // Parcelable of some other type; neither reaches the cast.
        if (!(item instanceof MediaBrowser.MediaItem)) {
            cb.onError(mediaId);
            return;
        }
        cb.onItemLoaded((MediaBrowser.MediaItem) item);
    }


    /**
     * Forwards the same four arguments unchanged to the prefixed constructor body.
     */
    private void __constructor__(  MediaBrowser browser,   Handler handler,   MediaBrowser.ItemCallback cb,   String mediaId) {
        $$robo$$android_media_browse_MediaBrowser_3$__constructor__( browser, handler, cb, mediaId);
    }


    /**
     * Order matters: fields are assigned and __robo_data__ is initialised before the constructor
     * call site runs, so whatever that site's target does sees a populated object.
     */
    MediaBrowser$3(  MediaBrowser browser,   Handler handler,   MediaBrowser.ItemCallback cb,   String mediaId) {
        super(handler);
        MediaBrowser$3.this.browser = browser;
        MediaBrowser$3.this.cb = cb;
        MediaBrowser$3.this.mediaId = mediaId;
        $$robo$init();
        constructorSite(this, browser, handler, cb, mediaId);
    }


    @java.lang.Override()
    protected   void onReceiveResult( int resultCode,  Bundle resultData) {
        // Routes through slot 3; the prefixed body runs only if the linked site's target leads
        // there.
        receiveResultSite(this, resultCode, resultData);
    }


    @java.lang.Override()
    protected void $$robo$init() {
        // The null check makes initialisation happen once per instance even if $$robo$init is
        // reached again.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }


    @java.lang.Override()
    public Object $$robo$getData() {
        return __robo_data__;
    }


    /**
     * Slot 0 caches the constructor call site. The first caller links it, and a LinkageError is
     * stored instead so that every later call rethrows it without retrying.
     */
    private static  void constructorSite(MediaBrowser$3 shadowedObject,   MediaBrowser browser,   Handler handler,   MediaBrowser.ItemCallback cb,   String mediaId) {
        Linkage site = Linkage.cells.get(0);
        if (site==null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                // The arguments line up with bootstrapType: lookup, name "__constructor__", the
                // site type, the target handle, and the int 0.
                site = Linkage.keep(0, Linkage.site(bootstrap, MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError le) {
                site = Linkage.keep(0, null, le);
            }
        }
        // invokeExact needs the static argument types to match constructorType exactly, which is
        // why the parameters are declared with those precise types.
        try {
            ((CallSite) site.get()).getTarget().invokeExact(shadowedObject, browser, handler, cb, mediaId);
        } catch (Throwable throwable) {
            // Rethrows anything from the target unchanged, checked or not, so the constructor
            // declares no throws clause.
            throw Linkage.pass(throwable);
        }
    }


    /**
     * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap and is shared by the constructor
     * and onReceiveResult sites. A lookup failure is turned into a LinkageError and cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage site = Linkage.cells.get(1);
        if (site==null) {
            try {
                site = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MediaBrowser$3.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError le) {
                site = Linkage.keep(1, null, le);
            }
        }
        return (MethodHandle) site.get();
    }


    private static MethodType bootstrapType() {
        // Must match the five arguments passed to Linkage.site after the bootstrap handle itself,
        // with CallSite as the return type.
        Class[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, (Class[]) paramTypes);
    }


    private static MethodType constructorType() {
        // The receiver comes first because the call site takes the object as an explicit argument.
        Class[] paramTypes = {MediaBrowser$3.class, MediaBrowser.class, Handler.class, MediaBrowser.ItemCallback.class, String.class};
        return MethodType.methodType(Void.TYPE, (Class[]) paramTypes);
    }


    /**
     * findSpecial with MediaBrowser$3 as caller binds exactly this private method without virtual
     * dispatch. It prepends the receiver to constructorTargetType, giving precisely
     * constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage site = Linkage.cells.get(2);
        if (site==null) {
            try {
                site = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaBrowser$3.class, "$$robo$$android_media_browse_MediaBrowser_3$__constructor__", MediaBrowser$3.constructorTargetType(), MediaBrowser$3.class), null);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError le) {
                site = Linkage.keep(2, null, le);
            }
        }
        return (MethodHandle) site.get();
    }


    private static MethodType constructorTargetType() {
        // No receiver here; findSpecial adds it.
        Class[] paramTypes = {MediaBrowser.class, Handler.class, MediaBrowser.ItemCallback.class, String.class};
        return MethodType.methodType(Void.TYPE, (Class[]) paramTypes);
    }


    /**
     * Same scheme as constructorSite, using slot 3 for the site and slot 4 for its target handle.
     */
    private static  void receiveResultSite(MediaBrowser$3 shadowedObject,   int resultCode,   Bundle resultData) {
        Linkage site = Linkage.cells.get(3);
        if (site==null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                site = Linkage.keep(3, Linkage.site(bootstrap, MethodHandles.lookup(), "onReceiveResult", receiveResultType(), receiveResultHandle(), 0), null);
            } catch (LinkageError le) {
                site = Linkage.keep(3, null, le);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(shadowedObject, resultCode, resultData);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }


    private static MethodType receiveResultType() {
        // The receiver prepended to receiveResultTargetType, which keeps it equal to the handle
        // type that Linkage.site checks.
        Class[] paramTypes = {MediaBrowser$3.class, Integer.TYPE, Bundle.class};
        return MethodType.methodType(Void.TYPE, (Class[]) paramTypes);
    }


    private static MethodHandle receiveResultHandle() {
        // Slot 4 caches the handle to the prefixed onReceiveResult body, so it is looked up only
        // once.
        Linkage site = Linkage.cells.get(4);
        if (site==null) {
            try {
                site = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaBrowser$3.class, "$$robo$$android_media_browse_MediaBrowser_3$onReceiveResult", MediaBrowser$3.receiveResultTargetType(), MediaBrowser$3.class), null);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError le) {
                site = Linkage.keep(4, null, le);
            }
        }
        return (MethodHandle) site.get();
    }


    private static MethodType receiveResultTargetType() {
        Class[] paramTypes = {Integer.TYPE, Bundle.class};
        return MethodType.methodType(Void.TYPE, (Class[]) paramTypes);
    }


    /**
     * Runs only initialisation; browser, cb and mediaId stay null and no constructor call site is
     * invoked.
     */
    public MediaBrowser$3() {
        $$robo$init();
    }


    /**
     * Slot 5 caches the init site. It uses the three-argument bootstrapInit with no target handle
     * and no int flag.
     */
    private static  Object initSite(MediaBrowser$3 shadowedObject) {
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
            // The (Object) cast gives invokeExact the Object return type that initType declares.
            return (Object) ((CallSite) site.get()).getTarget().invokeExact(shadowedObject);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }


    private static MethodHandle initBootstrapHandle() {
        Linkage site = Linkage.cells.get(6);
        if (site==null) {
            try {
                // Slot 6 holds the handle to InvokeDynamicSupport.bootstrapInit; a lookup failure
                // is cached as a LinkageError, like the other slots.
                site = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MediaBrowser$3.initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError le) {
                site = Linkage.keep(6, null, le);
            }
        }
        return (MethodHandle) site.get();
    }


    private static MethodType initBootstrapType() {
        // Matches the three arguments initSite passes: lookup, "initializing", and initType.
        Class[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, (Class[]) paramTypes);
    }


    private static MethodType initType() {
        // Takes the instance and returns the Object stored in __robo_data__.
        Class[] paramTypes = {MediaBrowser$3.class};
        return MethodType.methodType(Object.class, (Class[]) paramTypes);
    }

    // Per-slot cache of linked call sites and handles; a linkage failure is cached too and rethrown on use.
    private static final class Linkage {
        /**
         * A successfully linked CallSite or MethodHandle; it is null whenever error is set.
         */
        final Object value;
        final LinkageError error;
        /**
         * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor target, 3
         * onReceiveResult site, 4 its target, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot. If two threads link at once, both get back
         * whichever Linkage landed first, so every caller ends up sharing one result.
         */
        static Linkage keep(int site, Object value, LinkageError error) {
            cells.compareAndSet(site, null, new Linkage(value, error));
            return cells.get(site);
        }

        Object get() {
            // A cached failure is rethrown on every access; it is never cleared and linking is
            // never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] is the MethodType the caller expects. Checking the target's type against it
         * moves a mismatch from invokeExact time to link time.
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
                // A non-Error such as the ClassCastException or WrongMethodTypeException thrown
                // above becomes a BootstrapMethodError. That is a LinkageError, so the calling
                // slot caches it.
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
         * A LinkageError already present as the cause is returned as is. Otherwise the exception
         * is mapped to its matching error type, with IncompatibleClassChangeError as the default;
         * for example, NoSuchMethodException("x") becomes NoSuchMethodError("x").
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
            // Chains the underlying cause if there is one, else the reflective exception itself.
            failure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return failure;
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T{
            // The RuntimeException return type lets callers write throw Linkage.pass(t), which
            // satisfies definite-return rules; the method itself always throws.
            throw (T) t;
        }
    }

}
