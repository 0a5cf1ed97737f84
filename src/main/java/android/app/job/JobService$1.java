/*
 * Implements the IJobService binder stub so that startJob and stopJob post each JobParameters to
 * the owning JobService's mHandler. The start path posts message code 0 and the stop path posts
 * code 1. Neither public method runs its body directly. Each goes through a CallSite built lazily
 * by Robolectric's InvokeDynamicSupport bootstrap, which receives the matching $$robo$$ method as
 * a handle. Linked handles, call sites and any linkage errors are cached in nine static cells
 * shared by all instances, and the first value stored in a cell wins. The __robo_data__ field
 * holds per-instance data from the "initializing" site; it is set once and read back through
 * $$robo$getData.
 */
package android.app.job;

import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class JobService$1 extends IJobService.Stub implements ShadowedObject {
    /**
     * The owning service. Both job bodies read its mHandler, so it must be set before any call
     * reaches them.
     */
    JobService jobService;
    /**
     * Set at most once by $$robo$init and returned by $$robo$getData. It is transient, so it is
     * skipped by Java serialization.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_app_job_JobService_1$__constructor__(final JobService jobService) {
    }

    /**
     * Calls ensureHandler before reading mHandler, then obtains a Message with code 0 that carries
     * the parameters. sendToTarget queues it on that handler, so the work runs later on the
     * handler's thread rather than on the binder caller's thread.
     */
    private final void $$robo$$android_app_job_JobService_1$startJob(final JobParameters jobParameters) {
        this.jobService.ensureHandler();
        final Message obtain = Message.obtain(this.jobService.mHandler, 0, jobParameters);
        obtain.sendToTarget();
    }

    /**
     * Same steps as the start body but with message code 1, so the handler can tell a stop from a
     * start by the code alone.
     */
    private final void $$robo$$android_app_job_JobService_1$stopJob(final JobParameters jobParameters) {
        this.jobService.ensureHandler();
        final Message obtain = Message.obtain(this.jobService.mHandler, 1, jobParameters);
        obtain.sendToTarget();
    }

    private void __constructor__(final JobService jobService) {
        $$robo$$android_app_job_JobService_1$__constructor__(jobService);
    }

    /**
     * jobService is assigned before $$robo$init and the constructor site run, so any target those
     * reach already sees the owner.
     */
    JobService$1(final JobService jobService) {
        this.jobService = jobService;
        // Creates the per-instance data before the constructor call site is linked or invoked.
        $$robo$init();
        constructorSite(this, jobService);
    }

    @Override
    public void startJob(final JobParameters jobParameters) {
        // Dispatch goes through call-site cell 3; the first call links it, and later calls reuse
        // the cached site.
        startJobSite(this, jobParameters);
    }

    @Override
    public void stopJob(final JobParameters jobParameters) {
        // Same pattern as startJob, using cell 5 and the stop handle.
        stopJobSite(this, jobParameters);
    }

    @Override
    protected void $$robo$init() {
        // The null check makes this idempotent, so a second call keeps the existing data rather
        // than replacing it.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 caches the linked site. If linking fails, the LinkageError is stored and rethrown on
     * this call and on every later construction.
     */
    private static void constructorSite(final JobService$1 self, final JobService jobService) {
        JobService$1.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = JobService$1.CallSiteLinkage.cells.get(0)) == null) {
            try {
                // Arguments to the bootstrap are the lookup, the name, the expected type
                // (JobService$1, JobService)void, the implementation handle, and the int 0.
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(0, JobService$1.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        // invokeExact needs the exact static type (JobService$1, JobService)void. site has already
        // checked that the target has this type.
        try {
            ((CallSite)callSiteLinkage.get()).getTarget().invokeExact(self, jobService);
        }
        catch (Throwable t) {
            throw JobService$1.CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle, which all three method sites
     * share. A lookup failure is stored as a LinkageError and thrown by get.
     */
    private static MethodHandle bootstrapHandle() {
        JobService$1.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = JobService$1.CallSiteLinkage.cells.get(1)) == null) {
            try {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                // ReflectiveOperationException is not a LinkageError, so failure converts it
                // before it is cached.
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(1, null, JobService$1.CallSiteLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap type is (Lookup, String, MethodType, MethodHandle, int) returning
        // CallSite, matching the five arguments passed through site after the handle itself.
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[] { JobService$1.class, JobService.class });
    }

    private static MethodHandle constructorHandle() {
        JobService$1.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = JobService$1.CallSiteLinkage.cells.get(2)) == null) {
            try {
                // findSpecial binds the private body without virtual dispatch and prepends the
                // receiver. The handle type (JobService$1, JobService)void therefore equals
                // constructorType, which is what site requires of the target.
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(2, MethodHandles.lookup().findSpecial(JobService$1.class, "$$robo$$android_app_job_JobService_1$__constructor__", constructorImplType(), JobService$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(2, null, JobService$1.CallSiteLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class[] { JobService.class });
    }

    /**
     * Cell 3 holds the startJob site, linked with jobActionType and the handle from cell 4.
     */
    private static void startJobSite(final JobService$1 self, final JobParameters jobParameters) {
        JobService$1.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = JobService$1.CallSiteLinkage.cells.get(3)) == null) {
            try {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(3, JobService$1.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "startJob", jobActionType(), startJobHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        // A Throwable from the target is rethrown unchanged through pass, so runtime exceptions
        // from the body reach the binder caller as thrown.
        try {
            ((CallSite)callSiteLinkage.get()).getTarget().invokeExact(self, jobParameters);
        }
        catch (Throwable t) {
            throw JobService$1.CallSiteLinkage.pass(t);
        }
    }

    private static MethodType jobActionType() {
        return MethodType.methodType(Void.TYPE, new Class[] { JobService$1.class, JobParameters.class });
    }

    /**
     * Cell 4 caches a handle to the startJob body. Its (JobParameters)void type becomes
     * (JobService$1, JobParameters)void once the receiver is prepended, which equals
     * jobActionType.
     */
    private static MethodHandle startJobHandle() {
        JobService$1.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = JobService$1.CallSiteLinkage.cells.get(4)) == null) {
            try {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(4, MethodHandles.lookup().findSpecial(JobService$1.class, "$$robo$$android_app_job_JobService_1$startJob", jobParametersType(), JobService$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(4, null, JobService$1.CallSiteLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType jobParametersType() {
        return MethodType.methodType(Void.TYPE, new Class[] { JobParameters.class });
    }

    /**
     * Cell 5 holds the stopJob site, with the same type as startJob and the handle from cell 6.
     */
    private static void stopJobSite(final JobService$1 self, final JobParameters jobParameters) {
        JobService$1.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = JobService$1.CallSiteLinkage.cells.get(5)) == null) {
            try {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(5, JobService$1.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "stopJob", jobActionType(), stopJobHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            ((CallSite)callSiteLinkage.get()).getTarget().invokeExact(self, jobParameters);
        }
        catch (Throwable t) {
            throw JobService$1.CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 6 caches the stopJob body handle, built the same way as cell 4.
     */
    private static MethodHandle stopJobHandle() {
        JobService$1.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = JobService$1.CallSiteLinkage.cells.get(6)) == null) {
            try {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(6, MethodHandles.lookup().findSpecial(JobService$1.class, "$$robo$$android_app_job_JobService_1$stopJob", jobParametersType(), JobService$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(6, null, JobService$1.CallSiteLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * Cell 7 holds the "initializing" site. Unlike the method sites, its bootstrap gets only the
     * lookup, name and type, with no implementation handle.
     */
    private static Object initSite(final JobService$1 self) {
        JobService$1.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = JobService$1.CallSiteLinkage.cells.get(7)) == null) {
            try {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(7, JobService$1.CallSiteLinkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            // The (Object) cast makes the call's symbolic return type Object, matching initType
            // (JobService$1)Object as invokeExact requires.
            return (Object)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(self);
        }
        catch (Throwable t) {
            throw JobService$1.CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 8 caches InvokeDynamicSupport.bootstrapInit, used only by the initializing site.
     */
    private static MethodHandle initBootstrapHandle() {
        JobService$1.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = JobService$1.CallSiteLinkage.cells.get(8)) == null) {
            try {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(8, null, JobService$1.CallSiteLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = JobService$1.CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType initBootstrapType() {
        // This three-argument form is the one site passes for cell 7: the lookup, "initializing"
        // and initType.
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[] { JobService$1.class });
    }

    /**
     * Only sets up the instance data. It leaves jobService unassigned and does not run the
     * constructor call site.
     */
    public JobService$1() {
        this.$$robo$init();
    }

    /**
     * Holds one cached link result, either a value or an error but not both. The static cells
     * array is indexed 0 to 8 by the helper methods above.
     */
    private static final class CallSiteLinkage
    {
        /**
         * Indexes: 0, 3, 5 and 7 are call sites; 1 and 8 are bootstrap handles; 2, 4 and 6 are
         * implementation handles.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(9);
        }

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, and the method then returns whatever the
         * cell holds. If two threads race, both get the first result, even if the loser computed a
         * different one.
         */
        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError linkageError) {
            CallSiteLinkage.cells.compareAndSet(cell, null, new CallSiteLinkage(value, linkageError));
            return CallSiteLinkage.cells.get(cell);
        }

        /**
         * A cached error is thrown again on every get, so a failed link keeps failing rather than
         * being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments[0] is the Lookup, arguments[1] the name and arguments[2] the expected
         * MethodType.
         */
        static Object site(final MethodHandle methodHandle, final Object... arguments) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(arguments);
                // A bootstrap that returns a non-CallSite fails here with ClassCastException. That
                // is not an Error, so the catch below wraps it in BootstrapMethodError.
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the expected type exactly; otherwise the later
                // invokeExact would fail with a less direct error.
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                // BootstrapMethodError extends LinkageError, so the callers' LinkageError catch
                // stores it in the cell.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Runs a bootstrap that produces a plain value instead of a call site. arguments[2] must
         * be the Class the value is converted to.
         */
        static Object constant(final MethodHandle methodHandle, final Object... arguments) {
            try {
                // The handle must take at least two parameters and start with Lookup; otherwise a
                // BootstrapMethodError is thrown before any call.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object invokeWithArguments = methodHandle.invokeWithArguments(arguments);
                // Passing the value through identity of the target class applies invoke's
                // conversions. For example, a boxed Integer becomes an int when arguments[2] is
                // int.class.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(invokeWithArguments);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message
         * and that exception as its cause.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError that is already wrapped is returned as is and gets no new cause.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // IncompatibleClassChangeError is the fallback for ReflectiveOperationException
            // subtypes not tested below.
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the wrapped exception's own cause when there is one, otherwise the
            // exception itself.
            linkageError.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            return linkageError;
        }

        // Rethrows any throwable without the caller having to declare it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The unchecked cast is erased, so t is thrown unchanged and the method never returns.
            // The RuntimeException return type lets callers write throw pass(t), so the compiler
            // sees their paths end there.
            throw (T) t;
        }
    }
}
