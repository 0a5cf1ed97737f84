/*
 * Runs a check scheduled against a MediaBrowser. If the ServiceConnection captured at construction
 * is still the browser's current mServiceConnection, it force-closes the browser and reports
 * onConnectionFailed; otherwise it does nothing. The constructor body and run are not called
 * directly. Each goes through a call site that Robolectric's InvokeDynamicSupport bootstrap builds
 * on first use, and that bootstrap is handed a findSpecial handle on the private method holding
 * the real body. Linkage$ keeps each linked handle or call site, or the error from linking it, in
 * seven static cells shared by all instances. The first stored result per cell is reused by every
 * later call.
 */
package android.media.browse;

import android.content.ServiceConnection;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaBrowser$1 implements Runnable, ShadowedObject {
    /**
     * The browser whose current mServiceConnection is compared against, and which is closed and
     * notified when the check passes.
     */
    MediaBrowser browser;

    /**
     * The connection in place when this task was built. The reference comparison in the run body
     * tells whether the browser has since switched to another connection or cleared it.
     */
    ServiceConnection thisConnection;

    MediaBrowser$1(MediaBrowser browser, ServiceConnection thisConnection) {
        this.browser = browser;

        this.thisConnection = thisConnection;
        // The fields are already set and __robo_data__ is filled before the constructor call site
        // runs, so whatever that site dispatches to can read both.
        $$robo$init();
        linkConstructor(this, browser, thisConnection);
    }

    @Override
    public void run() {
        // Goes through call site cell 3 rather than straight to the run body, so the bootstrap's
        // chosen target decides what actually runs.
        linkRun(this);
    }

    private final void $$robo$$android_media_browse_MediaBrowser_1$run() {
        // Identity check, not equals. If mServiceConnection was replaced or set to null after this
        // task was created, the task returns, so it cannot close a newer connection.
        if (this.thisConnection != this.browser.mServiceConnection) {
            return;
        }
        // Closing comes first, so the connection is already torn down by the time
        // onConnectionFailed is called.
        this.browser.forceCloseConnection();
        this.browser.mCallback.onConnectionFailed();
    }

    /**
     * Empty target of the constructor call site; the fields were assigned in the public
     * constructor before linkConstructor is reached.
     */
    private void $$robo$$android_media_browse_MediaBrowser_1$__constructor__(MediaBrowser browser, ServiceConnection thisConnection) {
    }

    private void __constructor__(MediaBrowser browser, ServiceConnection thisConnection) {
        // Forwards to the private body; "__constructor__" is also the name passed to the bootstrap
        // in linkConstructor.
        $$robo$$android_media_browse_MediaBrowser_1$__constructor__(browser, thisConnection);
    }

    public MediaBrowser$1() {
        // Only sets up __robo_data__; browser and thisConnection stay null.
        $$robo$init();
    }

    protected void $$robo$init() {
        // Links only while __robo_data__ is null, so repeated calls keep the first value for this
        // instance.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Filled by linkInit and returned by $$robo$getData. transient keeps it out of Java
     * serialization.
     */
    public transient Object __robo_data__;

    private static void linkConstructor(MediaBrowser$1 receiver, MediaBrowser browser, ServiceConnection thisConnection) {
        // Cell 0 holds the constructor call site. The bootstrap gets a Lookup, the name, the type
        // (MediaBrowser$1, MediaBrowser, ServiceConnection)void, the handle from constructorHandle
        // and 0. A LinkageError raised while linking is stored, so later calls rethrow it through
        // get instead of relinking.
        Linkage$ linkage = Linkage$.cells.get(0);
        if ((linkage == null)) {
            try {
                linkage = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs an exact type match, which site has already checked against
        // constructorType. Anything thrown, checked or not, leaves unchanged through pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, browser, thisConnection);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 caches the static handle to InvokeDynamicSupport.bootstrap; the three call-site
        // methods share it. A lookup failure is turned into a LinkageError by failure, so get
        // rethrows an Error.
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
        // The three standard bootstrap parameters, plus a MethodHandle and an int matching the
        // extra arguments that linkConstructor and linkRun pass to site.
        return MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] { lookupType, nameType, methodTypeType, java.lang.invoke.MethodHandle.class, int.class });
    }

    private static java.lang.invoke.MethodType constructorType() {
        Class<?> receiverType = MediaBrowser$1.class;
        Class<?> browserType = MediaBrowser.class;
        Class<?> connectionType = ServiceConnection.class;
        // The receiver is an explicit first parameter, so this type is one longer than
        // constructorTargetType.
        return MethodType.methodType(void.class, new Class<?>[] { receiverType, browserType, connectionType });
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage$ linkage = Linkage$.cells.get(2);
        if ((linkage == null)) {
            try {
                // findSpecial with this class as the caller gives a non-virtual handle to the
                // private body. Its type gains the receiver as a leading parameter and so equals
                // constructorType.
                linkage = Linkage$.keep(2, MethodHandles.lookup().findSpecial(MediaBrowser$1.class, "$$robo$$android_media_browse_MediaBrowser_1$__constructor__", constructorTargetType(), MediaBrowser$1.class), null);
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
        Class<?> connectionType = ServiceConnection.class;
        return MethodType.methodType(void.class, new Class<?>[] { browserType, connectionType });
    }

    private static void linkRun(MediaBrowser$1 receiver) {
        // Same scheme as linkConstructor, using cell 3 for the site and cell 4 for the handle,
        // under the name "run" with type (MediaBrowser$1)void.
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
        Class<?> receiverType = MediaBrowser$1.class;
        return MethodType.methodType(void.class, new Class<?>[] { receiverType });
    }

    private static java.lang.invoke.MethodHandle runHandle() {
        Linkage$ linkage = Linkage$.cells.get(4);
        if ((linkage == null)) {
            try {
                linkage = Linkage$.keep(4, MethodHandles.lookup().findSpecial(MediaBrowser$1.class, "$$robo$$android_media_browse_MediaBrowser_1$run", runTargetType(), MediaBrowser$1.class), null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage$.keep(4, null, Linkage$.failure(ex));
            } catch (LinkageError error) {
                linkage = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType runTargetType() {
        // No parameters; findSpecial adds the receiver, giving (MediaBrowser$1)void, the same as
        // runType.
        return MethodType.methodType(void.class, new Class<?>[0]);
    }

    private static Object linkInit(MediaBrowser$1 receiver) {
        Linkage$ linkage = Linkage$.cells.get(5);
        if ((linkage == null)) {
            try {
                // Cell 5 holds a site from bootstrapInit, which takes only the three standard
                // arguments. Its target maps the receiver to the Object stored in __robo_data__.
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
        Class<?> receiverType = MediaBrowser$1.class;
        return MethodType.methodType(Object.class, new Class<?>[] { receiverType });
    }

    // Holds a linked call site or handle per cell, or the error raised while linking it.
    private static final class Linkage$ {
        /**
         * Indexes 0 to 6, one per linked item above, shared by every instance of this class.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int index, Object value, LinkageError failure) {
            // compareAndSet from null means only the first Linkage$ for a cell is kept. If two
            // threads link the same cell at once, both get back the stored one and the other
            // result is dropped.
            cells.compareAndSet(index, null, new Linkage$(value, failure));
            return cells.get(index);
        }

        Object get() {
            // A cell that failed to link throws the same LinkageError object on every use.
            if ((error != null)) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // Calls the bootstrap with all args and requires a CallSite whose target type
                // equals args[2]. For linkRun, args[2] is runType(), so a site typed differently
                // raises WrongMethodTypeException. That exception is not an Error, so the last
                // catch wraps it in BootstrapMethodError; Errors pass through unchanged.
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
                // Needs at least two bootstrap parameters with a Lookup first. The bootstrap's
                // result then goes through an identity handle of type args[2], which converts it
                // to that type or throws.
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
            // A cause that is already a LinkageError is returned as is. Otherwise
            // IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
            // NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
            // becomes IncompatibleClassChangeError. The new error's cause is the exception's
            // cause, or the exception itself when there is none.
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
