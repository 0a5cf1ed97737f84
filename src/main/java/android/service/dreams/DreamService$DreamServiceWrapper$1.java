/*
 * Runnable that, when run, calls attach on the service enclosing the given wrapper, passing the
 * window token and doze flag captured at construction. Construction and run both go through call
 * sites linked by hand: each static *Site method gets a CallSite from the Robolectric
 * InvokeDynamicSupport bootstrap, hands it a direct handle to the matching private $$robo$$ body,
 * and invokes the site's current target. Linked sites, handles and link errors are cached in the
 * seven shared Linkage cells, so each is built once per class and reused by every instance. The
 * constructor stores its fields, then creates the per-instance data, then calls the constructor
 * site.
 */
package android.service.dreams;

import android.os.IBinder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DreamService$DreamServiceWrapper$1 implements Runnable, ShadowedObject {
    /**
     * Per-instance data from the init call site; transient, so Java serialization skips it;
     * returned by $$robo$getData.
     */
    public transient Object __robo_data__;
    DreamService.DreamServiceWrapper wrapper;
    boolean canDoze;
    IBinder windowToken;
    /**
     * Private constructor body given to the constructor call site as its direct handle; it takes
     * the constructor's arguments but does nothing with them.
     */
    private void $$robo$$android_service_dreams_DreamService_DreamServiceWrapper_1$__constructor__(DreamService.DreamServiceWrapper wrapper, IBinder windowToken, boolean canDoze) {
    }
    /**
     * Run body, reached through the run call site by way of the handle from runHandle.
     */
    private final void $$robo$$android_service_dreams_DreamService_DreamServiceWrapper_1$run() {
        // this$0 is the DreamService instance enclosing the wrapper; attach gets the token and
        // flag exactly as the constructor stored them.
        wrapper.this$0.attach(windowToken, canDoze);
    }
    private void __constructor__(DreamService.DreamServiceWrapper wrapper, IBinder windowToken, boolean canDoze) {
        $$robo$$android_service_dreams_DreamService_DreamServiceWrapper_1$__constructor__(wrapper, windowToken, canDoze);
    }
    DreamService$DreamServiceWrapper$1(DreamService.DreamServiceWrapper wrapper, IBinder windowToken, boolean canDoze) {
        // Fields are assigned before any call site runs, so a target reached from constructorSite,
        // or later from run, sees them set.
        this.wrapper = wrapper;
        this.windowToken = windowToken;
        this.canDoze = canDoze;
        // Runs before constructorSite, so __robo_data__ is already set when the constructor site's
        // target is invoked.
        $$robo$init();
        constructorSite(this, wrapper, windowToken, canDoze);
    }
    @Override
    public void run() {
        // Delegates wholly to the linked call site; what executes is the target the bootstrap
        // installed, which was given the private run body as its handle.
        runSite(this);
    }
    /**
     * Only creates the per-instance data: wrapper and windowToken stay null, canDoze stays false,
     * and the constructor site is not called.
     */
    public DreamService$DreamServiceWrapper$1() {
        $$robo$init();
    }
    protected void $$robo$init() {
        // The null check means data is created once per instance; if initSite returns null the
        // field stays empty and the next call asks the site again.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Cell 0. On first use the site is built by calling the bootstrap with lookup, name
     * "__constructor__", type (self, wrapper, IBinder, boolean)void, the private body handle and
     * flag 0; a LinkageError from linking is cached, so every later construction rethrows it
     * without relinking.
     */
    private static void constructorSite(DreamService$DreamServiceWrapper$1 self, DreamService.DreamServiceWrapper wrapper, IBinder windowToken, boolean canDoze) {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage result = cells.get(0);
        if (result == null) {
            try {
                result = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                result = Linkage.keep(0, null, error);
            }
        }
        try {
            CallSite site = ((CallSite) result.get());
            MethodHandle target = site.getTarget();
            // invokeExact requires the static argument types to equal the site type exactly, hence
            // the cast on each argument.
            target.invokeExact((DreamService$DreamServiceWrapper$1) self, (DreamService.DreamServiceWrapper) wrapper, (IBinder) windowToken, (boolean) canDoze);
        } catch (Throwable thrown) {
            // pass rethrows the target's throwable unchanged, checked ones included, instead of
            // wrapping it.
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Cell 1: handle to the static InvokeDynamicSupport.bootstrap with the five-parameter type
     * from bootstrapType, shared by the constructor and run sites.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage result = cells.get(1);
        if (result == null) {
            try {
                result = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into the matching LinkageError, so the
                // cell holds an error that get() throws now and on every later call.
                result = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                result = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) result.get();
    }
    /**
     * Bootstrap signature (Lookup, String, MethodType, MethodHandle, int)CallSite; Linkage.site
     * passes its arguments in exactly this order.
     */
    private static MethodType bootstrapType() {
        Class<?>[] paramTypes = new Class<?>[5];
        paramTypes[0] = MethodHandles.Lookup.class;
        paramTypes[1] = String.class;
        paramTypes[2] = MethodType.class;
        paramTypes[3] = MethodHandle.class;
        paramTypes[4] = int.class;
        return MethodType.methodType(CallSite.class, paramTypes);
    }
    private static MethodType constructorType() {
        Class<?>[] paramTypes = new Class<?>[4];
        paramTypes[0] = DreamService$DreamServiceWrapper$1.class;
        paramTypes[1] = DreamService.DreamServiceWrapper.class;
        paramTypes[2] = IBinder.class;
        paramTypes[3] = boolean.class;
        return MethodType.methodType(void.class, paramTypes);
    }
    /**
     * Cell 2. findSpecial with this class as caller binds the private body non-virtually and
     * prepends the receiver, so the body type (wrapper, IBinder, boolean)void becomes (self,
     * wrapper, IBinder, boolean)void, equal to constructorType.
     */
    private static MethodHandle constructorHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage result = cells.get(2);
        if (result == null) {
            try {
                result = Linkage.keep(2, MethodHandles.lookup().findSpecial(DreamService$DreamServiceWrapper$1.class, "$$robo$$android_service_dreams_DreamService_DreamServiceWrapper_1$__constructor__", constructorBodyType(), DreamService$DreamServiceWrapper$1.class), null);
            } catch (ReflectiveOperationException error) {
                result = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                result = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) result.get();
    }
    private static MethodType constructorBodyType() {
        Class<?>[] paramTypes = new Class<?>[3];
        paramTypes[0] = DreamService.DreamServiceWrapper.class;
        paramTypes[1] = IBinder.class;
        paramTypes[2] = boolean.class;
        return MethodType.methodType(void.class, paramTypes);
    }
    /**
     * Cells 3 and 4 mirror the constructor path for run: the site type is (self)void, and
     * runHandle binds the body of type ()void, which gains the receiver to match it.
     */
    private static void runSite(DreamService$DreamServiceWrapper$1 self) {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage result = cells.get(3);
        if (result == null) {
            try {
                result = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError error) {
                result = Linkage.keep(3, null, error);
            }
        }
        try {
            CallSite site = ((CallSite) result.get());
            MethodHandle target = site.getTarget();
            target.invokeExact((DreamService$DreamServiceWrapper$1) self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static MethodType runType() {
        Class<?>[] paramTypes = new Class<?>[1];
        paramTypes[0] = DreamService$DreamServiceWrapper$1.class;
        return MethodType.methodType(void.class, paramTypes);
    }
    private static MethodHandle runHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage result = cells.get(4);
        if (result == null) {
            try {
                result = Linkage.keep(4, MethodHandles.lookup().findSpecial(DreamService$DreamServiceWrapper$1.class, "$$robo$$android_service_dreams_DreamService_DreamServiceWrapper_1$run", noArgsType(), DreamService$DreamServiceWrapper$1.class), null);
            } catch (ReflectiveOperationException error) {
                result = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                result = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) result.get();
    }
    private static MethodType noArgsType() {
        Class<?>[] paramTypes = new Class<?>[0];
        return MethodType.methodType(void.class, paramTypes);
    }
    /**
     * Cell 5. This site uses the three-argument bootstrapInit with no body handle, and its target
     * returns the Object stored in __robo_data__.
     */
    private static Object initSite(DreamService$DreamServiceWrapper$1 self) {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage result = cells.get(5);
        if (result == null) {
            try {
                result = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                result = Linkage.keep(5, null, error);
            }
        }
        try {
            CallSite site = ((CallSite) result.get());
            MethodHandle target = site.getTarget();
            return (Object) target.invokeExact((DreamService$DreamServiceWrapper$1) self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Cell 6: handle to InvokeDynamicSupport.bootstrapInit with type (Lookup, String,
     * MethodType)CallSite from initBootstrapType.
     */
    private static MethodHandle initBootstrapHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage result = cells.get(6);
        if (result == null) {
            try {
                result = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                result = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                result = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) result.get();
    }
    private static MethodType initBootstrapType() {
        Class<?>[] paramTypes = new Class<?>[3];
        paramTypes[0] = MethodHandles.Lookup.class;
        paramTypes[1] = String.class;
        paramTypes[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, paramTypes);
    }
    private static MethodType initType() {
        Class<?>[] paramTypes = new Class<?>[1];
        paramTypes[0] = DreamService$DreamServiceWrapper$1.class;
        return MethodType.methodType(Object.class, paramTypes);
    }
    // Caches each linked handle or call site, or the error from linking it, once per cell.
    private final static class Linkage {
        /**
         * One slot per cached link, indexes 0 to 6 as used above; each slot starts null and is
         * written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets the first thread to finish linking win; a thread that
            // loses the race drops its own Linkage and returns the stored one, so all callers
            // share one result, success or error.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }
        /**
         * A cached error is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * arguments[2] is the requested MethodType; the check rejects a site whose target type
         * differs, for example a (self)Object target where (self)void was asked. Errors pass
         * through unchanged; any other throwable from the bootstrap is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Rejects a bootstrap with fewer than two parameters or no leading Lookup, then calls it
         * and converts its result to the class in arguments[2] through an identity handle; a
         * result of the wrong type throws ClassCastException, which the catch wraps in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(((Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already held as the cause is returned as is, keeping its own stack
            // trace.
            if (thrown.getCause() instanceof LinkageError) {
                return ((LinkageError) thrown.getCause());
            }
            // Defaults to IncompatibleClassChangeError; the checks below replace it by type, so
            // for example a NoSuchMethodException becomes a NoSuchMethodError with the same
            // message.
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
            // The cause is the reflective exception's own cause when it has one, otherwise the
            // reflective exception itself.
            error.initCause((thrown.getCause() != null ? thrown.getCause() : thrown));
            return error;
        }
        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is erased, so the cast does nothing at run time and the throwable leaves
            // unchanged; the RuntimeException return type only lets callers write throw pass(...).
            throw ((T) thrown);
        }
    }
}
