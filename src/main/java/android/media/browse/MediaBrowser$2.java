/*
 * Reports an item error when run: it calls onError on the ItemCallback with the media id captured
 * at construction. The constructor body and run do not execute directly. Each is reached through a
 * call site that Robolectric's InvokeDynamicSupport bootstrap builds on first use, given a
 * findSpecial handle on the private method with the real body. $$robo$init fills __robo_data__
 * through a third site from bootstrapInit. Linkage$ keeps every linked handle or site, or the
 * error from linking it, in seven static cells shared by all instances, and the first stored
 * result per cell is reused from then on.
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

public class MediaBrowser$2 implements Runnable, ShadowedObject {
    /**
     * Receives onError in the run body; it must be non-null by then or run throws
     * NullPointerException.
     */
    MediaBrowser.ItemCallback callback;

    /**
     * Passed as is to onError; the run body neither checks nor changes it.
     */
    String mediaId;

    /**
     * Stored with the other arguments and passed on to the constructor call site.
     */
    MediaBrowser browser;

    MediaBrowser$2(MediaBrowser browser, MediaBrowser.ItemCallback callback, String mediaId) {
        this.browser = browser;

        this.callback = callback;

        this.mediaId = mediaId;
        // The three fields are assigned, then __robo_data__ is filled, and only then does the
        // constructor call site run, so its target sees a fully set instance.
        $$robo$init();
        linkConstructor(this, browser, callback, mediaId);
    }

    @Override
    public void run() {
        // Dispatches through call site cell 3, so the run body executes only if the bootstrapped
        // target leads to it.
        linkRun(this);
    }

    private final void $$robo$$android_media_browse_MediaBrowser_2$run() {
        this.callback.onError(this.mediaId);
    }

    /**
     * Empty target for the constructor call site, since the public constructor has already stored
     * all three arguments.
     */
    private void $$robo$$android_media_browse_MediaBrowser_2$__constructor__(MediaBrowser browser, MediaBrowser.ItemCallback callback, String mediaId) {
    }

    private void __constructor__(MediaBrowser browser, MediaBrowser.ItemCallback callback, String mediaId) {
        // Forwards to the private body; "__constructor__" is also the name linkConstructor passes
        // to the bootstrap.
        $$robo$$android_media_browse_MediaBrowser_2$__constructor__(browser, callback, mediaId);
    }

    public MediaBrowser$2() {
        // Sets up __robo_data__ only; callback, mediaId and browser remain null.
        $$robo$init();
    }

    protected void $$robo$init() {
        // Links only while __robo_data__ is null, keeping the first value for this instance across
        // repeated calls.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Set by linkInit and read back through $$robo$getData; transient leaves it out of Java
     * serialization.
     */
    public transient Object __robo_data__;

    private static void linkConstructor(MediaBrowser$2 receiver, MediaBrowser browser, MediaBrowser.ItemCallback callback, String mediaId) {
        // Cell 0 is the constructor call site. The bootstrap receives a Lookup, "__constructor__",
        // the type (MediaBrowser$2, MediaBrowser, ItemCallback, String)void, the handle from
        // constructorHandle and 0. A LinkageError from linking is kept, so later calls rethrow it
        // through get rather than relinking.
        Linkage$ linkage = Linkage$.cells.get(0);
        if ((linkage == null)) {
            try {
                linkage = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the exact four-argument type that site verified against
        // constructorType. Any throwable, checked or not, is rethrown unchanged through pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, browser, callback, mediaId);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 caches the static handle to InvokeDynamicSupport.bootstrap for both call sites. A
        // failed lookup becomes a LinkageError via failure, which get rethrows.
        Linkage$ linkage = Linkage$.cells.get(1);
        if ((linkage == null)) {
            try {
                linkage = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage$.keep(1, null, Linkage$.failure(ex));
            } catch (LinkageError error) {
                linkage = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?> lookupType = MethodHandles.Lookup.class;
        Class<?> nameType = String.class;
        Class<?> methodTypeType = MethodType.class;
        // The Lookup, name and MethodType every bootstrap receives, plus the MethodHandle and int
        // that linkConstructor and linkRun supply.
        return MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] { lookupType, nameType, methodTypeType, java.lang.invoke.MethodHandle.class, int.class });
    }

    private static java.lang.invoke.MethodType constructorType() {
        Class<?> receiverType = MediaBrowser$2.class;
        Class<?> browserType = MediaBrowser.class;
        Class<?> callbackType = MediaBrowser.ItemCallback.class;
        Class<?> mediaIdType = String.class;
        // The receiver comes first, so this has four parameters against three in
        // constructorTargetType.
        return MethodType.methodType(void.class, new Class<?>[] { receiverType, browserType, callbackType, mediaIdType });
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage$ linkage = Linkage$.cells.get(2);
        if ((linkage == null)) {
            try {
                // findSpecial called from this class yields a non-virtual handle to the private
                // body. Its type gets the receiver prepended, so it equals constructorType.
                linkage = Linkage$.keep(2, MethodHandles.lookup().findSpecial(MediaBrowser$2.class, "$$robo$$android_media_browse_MediaBrowser_2$__constructor__", constructorTargetType(), MediaBrowser$2.class), null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage$.keep(2, null, Linkage$.failure(ex));
            } catch (LinkageError error) {
                linkage = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType constructorTargetType() {
        Class<?> browserType = MediaBrowser.class;
        Class<?> callbackType = MediaBrowser.ItemCallback.class;
        Class<?> mediaIdType = String.class;
        return MethodType.methodType(void.class, new Class<?>[] { browserType, callbackType, mediaIdType });
    }

    private static void linkRun(MediaBrowser$2 receiver) {
        // Mirrors linkConstructor, with cell 3 for the site and cell 4 for the handle, name "run"
        // and type (MediaBrowser$2)void.
        Linkage$ linkage = Linkage$.cells.get(3);
        if ((linkage == null)) {
            try {
                linkage = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType runType() {
        Class<?> receiverType = MediaBrowser$2.class;
        return MethodType.methodType(void.class, new Class<?>[] { receiverType });
    }

    private static java.lang.invoke.MethodHandle runHandle() {
        Linkage$ linkage = Linkage$.cells.get(4);
        if ((linkage == null)) {
            try {
                linkage = Linkage$.keep(4, MethodHandles.lookup().findSpecial(MediaBrowser$2.class, "$$robo$$android_media_browse_MediaBrowser_2$run", runTargetType(), MediaBrowser$2.class), null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage$.keep(4, null, Linkage$.failure(ex));
            } catch (LinkageError error) {
                linkage = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType runTargetType() {
        // Empty parameter list; findSpecial adds the receiver, producing (MediaBrowser$2)void,
        // which matches runType.
        return MethodType.methodType(void.class, new Class<?>[0]);
    }

    private static Object linkInit(MediaBrowser$2 receiver) {
        // Cell 5 is a site from bootstrapInit, which takes only the three standard arguments.
        // Invoking its target on the receiver yields the Object kept in __robo_data__.
        Linkage$ linkage = Linkage$.cells.get(5);
        if ((linkage == null)) {
            try {
                linkage = Linkage$.keep(5, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage$ linkage = Linkage$.cells.get(6);
        if ((linkage == null)) {
            try {
                linkage = Linkage$.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage$.keep(6, null, Linkage$.failure(ex));
            } catch (LinkageError error) {
                linkage = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        Class<?> lookupType = MethodHandles.Lookup.class;
        Class<?> nameType = String.class;
        Class<?> methodTypeType = MethodType.class;
        return MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] { lookupType, nameType, methodTypeType });
    }

    private static java.lang.invoke.MethodType initType() {
        Class<?> receiverType = MediaBrowser$2.class;
        return MethodType.methodType(Object.class, new Class<?>[] { receiverType });
    }

    // Holds a linked call site or handle per cell, or the error raised while linking it.
    private static final class Linkage$ {
        /**
         * Seven slots, indexes 0 through 6, one per linked item; all instances of this class share
         * them.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int index, Object value, LinkageError failure) {
            // Only the first Linkage$ stored in a cell survives. Threads that link the same cell
            // concurrently all receive the stored entry, and any other result is discarded.
            cells.compareAndSet(index, null, new Linkage$(value, failure));
            return cells.get(index);
        }

        Object get() {
            // A failed cell rethrows the same stored LinkageError object each time it is used.
            if ((error != null)) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // Invokes the bootstrap with all args and demands a CallSite whose target type
                // equals args[2]. For linkConstructor, args[2] is constructorType(), so a site of
                // another type raises WrongMethodTypeException. That exception is not an Error and
                // is wrapped in BootstrapMethodError; Errors are rethrown as they are.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                MethodType type = bootstrap.type();
                // Rejects a bootstrap with fewer than two parameters or without a Lookup first.
                // Otherwise its result is passed through an identity handle of type args[2], which
                // converts it to that type or throws.
                if ((type.parameterCount() < 2) || (type.parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned directly. Otherwise
            // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and the rest to
            // IncompatibleClassChangeError. The new error's cause is the original cause, or the
            // exception itself if that is null.
            if ((ex.getCause() instanceof LinkageError)) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if ((ex instanceof IllegalAccessException)) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if ((ex instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if ((ex instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            Throwable cause = ex.getCause();
            if ((cause == null)) {
                cause = ex;
            }
            error.initCause(cause);
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
