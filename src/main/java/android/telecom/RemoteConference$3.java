/*
 * Wraps a deferred call that tells a RemoteConference.Callback a RemoteConnection was added to a
 * conference, as a Runnable. Construction, run and per-object data setup all go through call sites
 * built by Robolectric's InvokeDynamicSupport. The constructor stores the four references, creates
 * the data once, then invokes the constructor call site. run invokes the run call site, whose
 * bootstrap is handed a handle to the private method that calls onConnectionAdded. Sites and
 * handles are resolved on first use and cached in seven static Linkage slots shared by all
 * instances, and a failed resolution is cached and rethrown too.
 */
package android.telecom;

import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConference$3 implements Runnable, ShadowedObject {
    /**
     * Holds what the initializing call site returned for this object; it is set at most once by
     * $$robo$init and read back by $$robo$getData. Being transient, Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;
    android.telecom.RemoteConference.Callback callback;
    android.telecom.RemoteConference conference;
    android.telecom.RemoteConference outer;
    android.telecom.RemoteConnection connection;
    /**
     * Empty body: the constructor call site is handed this method as its body, so routing
     * construction to it adds no work beyond the field assignments the real constructor already
     * made.
     */
    private void $$robo$$android_telecom_RemoteConference_3$__constructor__(android.telecom.RemoteConference outer, android.telecom.RemoteConference.Callback callback, android.telecom.RemoteConference conference, android.telecom.RemoteConnection connection){

    }

    /**
     * Passes the stored conference and connection to the stored callback's onConnectionAdded; in
     * this class it is referenced only by runHandle.
     */
    private final void $$robo$$android_telecom_RemoteConference_3$run(){
        callback.onConnectionAdded(conference , connection);
    }

    private void __constructor__(android.telecom.RemoteConference outer, android.telecom.RemoteConference.Callback callback, android.telecom.RemoteConference conference, android.telecom.RemoteConnection connection){
        $$robo$$android_telecom_RemoteConference_3$__constructor__( outer,  callback,  conference,  connection);
    }

    /**
     * Fields are assigned before $$robo$init and the constructor call site, so anything those
     * sites run already sees callback, conference and connection set.
     */
    RemoteConference$3(android.telecom.RemoteConference outer, android.telecom.RemoteConference.Callback callback, android.telecom.RemoteConference conference, android.telecom.RemoteConnection connection) {
        this.outer = outer;
        this.callback = callback;
        this.conference = conference;
        this.connection = connection;
        $$robo$init();
        invokeConstructor(this, outer, callback, conference, connection);
    }

    @Override
    public void run(){
        invokeRun(this);
    }

    public RemoteConference$3() {
        $$robo$init();
    }

    /**
     * The null check makes a repeated call harmless: the first stored value is kept and the
     * initializing site is not invoked again.
     */
    protected void $$robo$init(){
        if(__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Caches, per numbered slot, either a resolved value or the LinkageError from resolving it: 0
     * constructor site, 1 bootstrap handle, 2 constructor body handle, 3 run site, 4 run body
     * handle, 5 initializing site, 6 initializing bootstrap handle.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot, so when two threads race, the first stored
         * Linkage wins and both callers get that same one back, even if the loser built a
         * different success or failure.
         */
        static Linkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        /**
         * A cached failure is thrown again on every call, so a lookup that failed once is never
         * retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * parameters[2] is the expected MethodType, and the site is accepted only if its target
         * has exactly that type, which lets callers use invokeExact safely on it. Errors pass
         * through unchanged; any other Throwable from the bootstrap is wrapped in
         * BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... parameters) {
            try {
                Object site = bootstrap.invokeWithArguments(parameters);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(parameters[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... parameters) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective lookup failure into a LinkageError. A cause that already is one is
         * returned as is; otherwise, for example, a NoSuchMethodException with message m becomes
         * NoSuchMethodError(m), and any type not listed becomes IncompatibleClassChangeError. The
         * cause is set to the exception's own cause, or to the exception itself when it has none.
         */
        static LinkageError failure(java.lang.ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError mapped = new java.lang.IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof java.lang.IllegalAccessException) {
                mapped = new java.lang.IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof java.lang.NoSuchMethodException) {
                mapped = new java.lang.NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof java.lang.NoSuchFieldException) {
                mapped = new java.lang.NoSuchFieldError(exception.getMessage());
            }
            mapped.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return mapped;
        }

        /**
         * The unchecked cast to T lets any Throwable, checked or not, leave without a throws
         * clause and without wrapping; the RuntimeException return type only lets callers write
         * throw in front.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static void invokeConstructor(RemoteConference$3 instance, android.telecom.RemoteConference outer, android.telecom.RemoteConference.Callback callback, android.telecom.RemoteConference conference, android.telecom.RemoteConnection connection) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs argument and return types equal to constructorType, which site already
        // checked; anything the target throws is rethrown unchanged through pass.
        try {
            ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, outer, callback, conference, connection);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class});
    }

    private static java.lang.invoke.MethodType constructorType() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{RemoteConference$3.class, android.telecom.RemoteConference.class, android.telecom.RemoteConference.Callback.class, android.telecom.RemoteConference.class, android.telecom.RemoteConnection.class});
    }

    private static java.lang.invoke.MethodHandle constructorImplHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(RemoteConference$3.class, "$$robo$$android_telecom_RemoteConference_3$__constructor__", constructorImplType(), RemoteConference$3.class), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                linkage = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType constructorImplType() {
        // No receiver here because findSpecial prepends it, giving (RemoteConference$3,
        // RemoteConference, Callback, RemoteConference, RemoteConnection)void, which equals
        // constructorType.
        return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{android.telecom.RemoteConference.class, android.telecom.RemoteConference.Callback.class, android.telecom.RemoteConference.class, android.telecom.RemoteConnection.class});
    }

    private static void invokeRun(RemoteConference$3 instance) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType runType() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{RemoteConference$3.class});
    }

    private static java.lang.invoke.MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(RemoteConference$3.class, "$$robo$$android_telecom_RemoteConference_3$run", runImplType(), RemoteConference$3.class), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                linkage = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType runImplType() {
        // Empty list: once findSpecial adds the receiver, the handle type is
        // (RemoteConference$3)void, the same as runType.
        return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[0]);
    }

    /**
     * Unlike the other two sites, this bootstrap gets no body handle or int, only lookup, name and
     * initType; its result is what ends up in __robo_data__.
     */
    private static Object invokeInitializing(RemoteConference$3 instance) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                linkage = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
    }

    private static java.lang.invoke.MethodType initType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new Class<?>[]{RemoteConference$3.class});
    }

}
