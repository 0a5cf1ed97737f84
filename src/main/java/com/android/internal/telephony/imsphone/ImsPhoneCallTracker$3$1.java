/*
 * A Runnable that, for a merged ImsCall, looks up its ImsPhoneConnection in the outer tracker,
 * logs the connection's video provider, reassigns it through setVideoCallProvider and logs it
 * again, reporting any exception through loge. The public constructor and run do not execute their
 * bodies directly. Each dispatches through a CallSite produced by a bootstrap method of
 * Robolectric's InvokeDynamicSupport. Those call sites, their bootstrap handles and their target
 * handles are linked lazily and cached in a seven-slot AtomicReferenceArray. Each slot keeps its
 * first stored result, value or LinkageError, and a stored error is rethrown on every later use.
 * Per-instance data comes from the "initializing" call site and is stored once in __robo_data__.
 */
package com.android.internal.telephony.imsphone;

import com.android.ims.ImsCall;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ImsPhoneCallTracker$3$1 implements Runnable, ShadowedObject {
    /**
     * Holds the object returned by the "initializing" call site; transient, so Java serialization
     * skips it.
     */
    public transient Object __robo_data__;
    /**
     * Gives run access to the outer tracker through this$0, which supplies findConnection, log,
     * loge and setVideoCallProvider.
     */
    ImsPhoneCallTracker$3 parent;
    ImsCall call;
    private void $$robo$$com_android_internal_telephony_imsphone_ImsPhoneCallTracker_3_1$__constructor__(ImsPhoneCallTracker$3 parent, ImsCall call) {
    }
    private final void $$robo$$com_android_internal_telephony_imsphone_ImsPhoneCallTracker_3_1$run() {
try {
                    // If no connection matches, conn is null and the next getVideoProvider call
                    // throws NullPointerException, which the catch below turns into a log line.
                    ImsPhoneConnection conn = parent.this$0.findConnection(call);
                    parent.this$0.log("onCallMerged: ImsPhoneConnection=" + conn);
                    parent.this$0.log("onCallMerged: CurrentVideoProvider=" +
                            conn.getVideoProvider());
                    // The provider is logged on both sides of this call so the two log lines show
                    // whether the merge changed it.
                    parent.this$0.setVideoCallProvider(conn, call);
                    parent.this$0.log("onCallMerged: CurrentVideoProvider=" +
                            conn.getVideoProvider());
                } catch (Exception e) {
                    // Catching Exception keeps any failure inside this runnable, so run returns
                    // normally after logging.
                    parent.this$0.loge("onCallMerged: exception " + e);
                }
    }
    private void __constructor__(ImsPhoneCallTracker$3 parent, ImsCall call) {
        $$robo$$com_android_internal_telephony_imsphone_ImsPhoneCallTracker_3_1$__constructor__(parent, call);
    }

/**
 * parent and call are assigned before $$robo$init and the linked constructor run, so they are
 * already set when the dispatched constructor or a later run reads them.
 */
ImsPhoneCallTracker$3$1(ImsPhoneCallTracker$3 parent, ImsCall call) { this.parent = parent; this.call = call; this.$$robo$init();ImsPhoneCallTracker$3$1.linkConstructor(this, parent, call); }

public void run() { ImsPhoneCallTracker$3$1.linkRun(this); }

public ImsPhoneCallTracker$3$1() { $$robo$init(); }

/**
 * The null check means repeated calls, from either constructor, fetch the data only once per
 * instance.
 */
protected void $$robo$init() { if (__robo_data__ == null) __robo_data__ = linkInitializing(this); }

public Object $$robo$getData() { return __robo_data__; }
    private static void linkConstructor(final ImsPhoneCallTracker$3$1 instance, final ImsPhoneCallTracker$3 parent, final ImsCall call) {
        // Slot 0 caches the constructor's CallSite. A LinkageError raised while linking, including
        // one rethrown from slots 1 or 2, is stored here too, so later constructions fail the same
        // way.
        Linkage current = Linkage.cells.get(0);
        if (current == null) {
            try {
                // The five arguments (lookup, name, type, target handle, 0) match the five
                // parameters of bootstrapType, in that order.
                current = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (final LinkageError cause) {
                current = Linkage.keep(0, null, cause);
            }
        }
        try {
            ((CallSite) current.get()).getTarget().invokeExact(instance, parent, call);
        } catch (final Throwable throwable) {
            // pass rethrows the original throwable unchanged, so the constructor's exceptions
            // reach the caller without wrapping.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage current = Linkage.cells.get(1);
        if (current == null) {
            try {
                // Resolves InvokeDynamicSupport.bootstrap with type (Lookup, String, MethodType,
                // MethodHandle, int)CallSite; slot 1 is shared by linkConstructor and linkRun.
                current = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (final ReflectiveOperationException cause) {
                current = Linkage.keep(1, null, Linkage.failure(cause));
            } catch (final LinkageError cause) {
                current = Linkage.keep(1, null, cause);
            }
        }
        return (MethodHandle) current.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        // The first parameter is the receiver, so this type is the target handle's type:
        // findSpecial prepends ImsPhoneCallTracker$3$1 to constructorHandleType's
        // (ImsPhoneCallTracker$3, ImsCall)void.
        final Class<?>[] parameters = { ImsPhoneCallTracker$3$1.class, ImsPhoneCallTracker$3.class, ImsCall.class };
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage current = Linkage.cells.get(2);
        if (current == null) {
            try {
                // findSpecial with this class as caller binds to the private method of this exact
                // class, which is possible only because the lookup is created here.
                current = Linkage.keep(2, MethodHandles.lookup().findSpecial(ImsPhoneCallTracker$3$1.class, "$$robo$$com_android_internal_telephony_imsphone_ImsPhoneCallTracker_3_1$__constructor__", constructorHandleType(), ImsPhoneCallTracker$3$1.class), null);
            } catch (final ReflectiveOperationException cause) {
                current = Linkage.keep(2, null, Linkage.failure(cause));
            } catch (final LinkageError cause) {
                current = Linkage.keep(2, null, cause);
            }
        }
        return (MethodHandle) current.get();
    }

    private static MethodType constructorHandleType() {
        final Class<?>[] parameters = { ImsPhoneCallTracker$3.class, ImsCall.class };
        return MethodType.methodType(void.class, parameters);
    }

    private static void linkRun(final ImsPhoneCallTracker$3$1 instance) {
        // Slot 3 caches run's CallSite on the same first-result-wins terms as slot 0.
        Linkage current = Linkage.cells.get(3);
        if (current == null) {
            try {
                current = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (final LinkageError cause) {
                current = Linkage.keep(3, null, cause);
            }
        }
        try {
            ((CallSite) current.get()).getTarget().invokeExact(instance);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType runType() {
        final Class<?>[] parameters = { ImsPhoneCallTracker$3$1.class };
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle runHandle() {
        Linkage current = Linkage.cells.get(4);
        if (current == null) {
            try {
                current = Linkage.keep(4, MethodHandles.lookup().findSpecial(ImsPhoneCallTracker$3$1.class, "$$robo$$com_android_internal_telephony_imsphone_ImsPhoneCallTracker_3_1$run", noArgsType(), ImsPhoneCallTracker$3$1.class), null);
            } catch (final ReflectiveOperationException cause) {
                current = Linkage.keep(4, null, Linkage.failure(cause));
            } catch (final LinkageError cause) {
                current = Linkage.keep(4, null, cause);
            }
        }
        return (MethodHandle) current.get();
    }

    private static MethodType noArgsType() {
        final Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object linkInitializing(final ImsPhoneCallTracker$3$1 instance) {
        // Slot 5 caches the "initializing" call site, which takes the instance and returns the
        // Object stored in __robo_data__.
        Linkage current = Linkage.cells.get(5);
        if (current == null) {
            try {
                // This bootstrap takes only lookup, name and type, matching the three parameters
                // of initBootstrapType.
                current = Linkage.keep(5, Linkage.site(ImsPhoneCallTracker$3$1.initBootstrapHandle(), MethodHandles.lookup(), "initializing", ImsPhoneCallTracker$3$1.initType()), null);
            } catch (final LinkageError cause) {
                current = Linkage.keep(5, null, cause);
            }
        }
        try {
            return (Object) ((CallSite) current.get()).getTarget().invokeExact(instance);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage current = Linkage.cells.get(6);
        if (current == null) {
            try {
                current = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (final ReflectiveOperationException cause) {
                current = Linkage.keep(6, null, Linkage.failure(cause));
            } catch (final LinkageError cause) {
                current = Linkage.keep(6, null, cause);
            }
        }
        return (MethodHandle) current.get();
    }

    private static MethodType initBootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        final Class<?>[] parameters = { ImsPhoneCallTracker$3$1.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Lazily linked call sites and method handles, one slot each; the first stored result
     * (value or linkage error) wins.
     */
    private static final class Linkage {
        /**
         * Seven slots, indexed 0 to 6: constructor site, bootstrap handle, constructor handle, run
         * site, run handle, init site, init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet writes only into an empty slot, and the read that follows returns
            // whichever entry won. Threads racing to link therefore all use the same entry.
            Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
            return Linkage.cells.get(index);
        }

        /**
         * An entry holding an error rethrows that same error object on every access instead of
         * retrying the link.
         */
        private Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed as the third bootstrap argument. For
                // example, linkRun passes runType(), so a site whose target is not
                // (ImsPhoneCallTracker$3$1)void is rejected here rather than failing later in
                // invokeExact.
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Class<?> type = (Class<?>) arguments[2];
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        private static LinkageError failure(final ReflectiveOperationException cause) {
            // A LinkageError that is already the cause is returned as is. Otherwise the exception
            // type picks the error: for example, NoSuchMethodException "x" becomes
            // NoSuchMethodError "x", and any unlisted type falls back to
            // IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause((cause.getCause() != null) ? cause.getCause() : cause);
            return error;
        }

        /**
         * The unchecked cast to T throws the value as is, checked or not. The declared
         * RuntimeException return lets callers write throw Linkage.pass(...), though pass itself
         * never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable value) throws T {
            throw (T) value;
        }

        static {
            cells = new AtomicReferenceArray<Linkage>(7);
        }
    }
}
