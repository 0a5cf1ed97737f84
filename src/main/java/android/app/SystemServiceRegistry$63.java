/*
 * Builds a JobScheduler by looking up the job scheduler binder in ServiceManager and wrapping it
 * in JobSchedulerImpl, but routes both the empty constructor body and the parameterless
 * createService through call sites bootstrapped by Robolectric's InvokeDynamicSupport, so the
 * bound target decides what runs. Construction first fills __robo_data__ through invokeInit and
 * then calls the constructor call site. Every call site, bootstrap handle and target handle is
 * resolved once into a fixed cell of the static Linkage.cells, shared by all instances. A
 * resolution failure is stored in its cell and rethrown on each later use, with no retry.
 */
package android.app;

import android.app.job.IJobScheduler;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$63 extends SystemServiceRegistry.StaticServiceFetcher<JobScheduler> implements ShadowedObject {
  /**
   * Holds what the init call site's target returns for this instance, null until $$robo$init runs;
   * transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

    private void $$robo$$android_app_SystemServiceRegistry_63$__constructor__() { }

    /**
     * Holds the real body: asInterface turns the binder found under JOB_SCHEDULER_SERVICE into an
     * IJobScheduler for JobSchedulerImpl. The code here reaches this only through the handle in
     * cell 4.
     */
    private final JobScheduler $$robo$$android_app_SystemServiceRegistry_63$createService() {
      IBinder b = ServiceManager.getService(Context.JOB_SCHEDULER_SERVICE);
      return new JobSchedulerImpl(IJobScheduler.Stub.asInterface(b));
    }

    private void __constructor__() {
      $$robo$$android_app_SystemServiceRegistry_63$__constructor__();
    }

    /**
     * Init comes first so __robo_data__ is already set when the constructor call site's target
     * runs.
     */
    SystemServiceRegistry$63() {
      $$robo$init();
      invokeConstructor(this);
    }

    @Override
    public JobScheduler createService() {
      return invokeCreateService(this);
    }

    @Override
    protected void $$robo$init() {
      // Keeps the first result if init is called again, rather than asking the init call site a
      // second time.
      if (__robo_data__ == null) {
        __robo_data__ = invokeInit(this);
      }
    }

    @Override
    public Object $$robo$getData() {
      return __robo_data__;
    }

    /**
     * Cell 0 caches the __constructor__ call site of type (SystemServiceRegistry$63)void, built by
     * the bootstrap in cell 1 from a lookup, the name, the type, the target handle in cell 2 and
     * the int 0. A LinkageError from linking is stored, so each later call rethrows the same
     * error.
     */
    private static void invokeConstructor(SystemServiceRegistry$63 self) {
        Linkage linkage =  Linkage.cells.get(0);
        if (linkage==null) {
        try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch(LinkageError error){
        linkage = Linkage.keep(0, null, error);
        }
        }
        // get rethrows a stored error; anything the target throws, checked or not, leaves through
        // pass as it is.
        try {
        ((CallSite)linkage.get()).getTarget().invokeExact(self);
        } catch(Throwable thrown){
        throw Linkage.pass(thrown);
        }
  }

    /**
     * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle shared by the constructor and
     * createService sites; reflective failures are mapped to a LinkageError by failure and cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage =  Linkage.cells.get(1);
        if (linkage==null) {
        try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch(ReflectiveOperationException error){
        linkage = Linkage.keep(1, null, Linkage.failure(error));
        } catch(LinkageError error){
        linkage = Linkage.keep(1, null, error);
        }
        }
        return (MethodHandle) linkage.get();
  }

    private static MethodType bootstrapType() {
        Class<?>[] parameters =  new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
  }

    private static MethodType constructorType() {
        Class<?>[] parameters =  new Class<?>[]{SystemServiceRegistry$63.class};
        return MethodType.methodType(void.class, parameters);
  }

    /**
     * findSpecial with this class as caller gives a handle that runs the private empty constructor
     * body on the instance passed as its first argument.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage =  Linkage.cells.get(2);
        if (linkage==null) {
        try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$63.class, "$$robo$$android_app_SystemServiceRegistry_63$__constructor__", noArgType(), SystemServiceRegistry$63.class), null);
        } catch(ReflectiveOperationException error){
        linkage = Linkage.keep(2, null, Linkage.failure(error));
        } catch(LinkageError error){
        linkage = Linkage.keep(2, null, error);
        }
        }
        return (MethodHandle) linkage.get();
  }

    private static MethodType noArgType() {
        Class<?>[] parameters =  new Class<?>[]{};
        return MethodType.methodType(void.class, parameters);
  }

    /**
     * Cell 3 links like cell 0 but with the name createService, the type
     * (SystemServiceRegistry$63)JobScheduler and the target handle from cell 4.
     */
    private static JobScheduler invokeCreateService(SystemServiceRegistry$63 self) {
        Linkage linkage =  Linkage.cells.get(3);
        if (linkage==null) {
        try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceType(), createServiceHandle(), 0), null);
        } catch(LinkageError error){
        linkage = Linkage.keep(3, null, error);
        }
        }
        try {
        // The JobScheduler cast is part of the invokeExact call type, which must match the site's
        // target type exactly.
        return (JobScheduler) ((CallSite)linkage.get()).getTarget().invokeExact(self);
        } catch(Throwable thrown){
        throw Linkage.pass(thrown);
        }
  }

    private static MethodType createServiceType() {
        Class<?>[] parameters =  new Class<?>[]{SystemServiceRegistry$63.class};
        return MethodType.methodType(JobScheduler.class, parameters);
  }

    private static MethodHandle createServiceHandle() {
        Linkage linkage =  Linkage.cells.get(4);
        if (linkage==null) {
        try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$63.class, "$$robo$$android_app_SystemServiceRegistry_63$createService", createServiceTargetType(), SystemServiceRegistry$63.class), null);
        } catch(ReflectiveOperationException error){
        linkage = Linkage.keep(4, null, Linkage.failure(error));
        } catch(LinkageError error){
        linkage = Linkage.keep(4, null, error);
        }
        }
        return (MethodHandle) linkage.get();
  }

    private static MethodType createServiceTargetType() {
        Class<?>[] parameters =  new Class<?>[]{};
        return MethodType.methodType(JobScheduler.class, parameters);
  }

    /**
     * Cell 5 is linked through bootstrapInit from cell 6, given only the name initializing and the
     * type (SystemServiceRegistry$63)Object, with no target handle.
     */
    private static Object invokeInit(SystemServiceRegistry$63 self) {
        Linkage linkage =  Linkage.cells.get(5);
        if (linkage==null) {
        try {
        linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
        } catch(LinkageError error){
        linkage = Linkage.keep(5, null, error);
        }
        }
        try {
        return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(self);
        } catch(Throwable thrown){
        throw Linkage.pass(thrown);
        }
  }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage =  Linkage.cells.get(6);
        if (linkage==null) {
        try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        } catch(ReflectiveOperationException error){
        linkage = Linkage.keep(6, null, Linkage.failure(error));
        } catch(LinkageError error){
        linkage = Linkage.keep(6, null, error);
        }
        }
        return (MethodHandle) linkage.get();
  }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters =  new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
  }

    private static MethodType initType() {
        Class<?>[] parameters =  new Class<?>[]{SystemServiceRegistry$63.class};
        return MethodType.methodType(Object.class, parameters);
  }

    /**
     * Seven cells: 0 constructor site, 1 bootstrap, 2 constructor target, 3 createService site, 4
     * createService target, 5 init site, 6 init bootstrap.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        /**
         * get throws error when it is non-null, so value counts only when linking succeeded.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
        this.value=value;
        this.error=error;
        }

        /**
         * Only the first Linkage stored in a cell survives compareAndSet; a racing thread gets
         * back the stored entry, not the one it just built.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
        }

        Object get() {
        if (error!=null) throw error;
        return value;
        }

        /**
         * The site must be a CallSite whose target type equals arguments[2], the requested
         * MethodType. Errors are rethrown as they are; other throwables become a
         * BootstrapMethodError, which callers store as a LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments){
        try {
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return site;
        } catch(Error error){
        throw error;
        } catch(Throwable thrown){
        throw new BootstrapMethodError(thrown);
        }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments){
        try {
        if (bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class){
        throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch(Error error){
        throw error;
        } catch(Throwable thrown){
        throw new BootstrapMethodError(thrown);
        }
        }

        /**
         * Returns a wrapped LinkageError directly; otherwise maps IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError and any other exception to IncompatibleClassChangeError, keeping the
         * message and using the wrapped cause, or else the exception itself, as the cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
        if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
        if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
        if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
        }

        /**
         * Casting to the inferred T lets checked throwables escape undeclared; the method never
         * returns, and the RuntimeException return type only lets callers write throw pass(...).
         */
        static<T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T) thrown;
        }
    }
    }
