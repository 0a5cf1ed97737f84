/*
 * Declares the abstract job scheduling API: schedule a job, cancel one or all, and list pending
 * jobs, plus two integer result codes. Its constructor, run by every subclass, first fills
 * __robo_data__ through a lazily linked initializing call site and then runs the constructor site
 * built around the empty private body. The nested Linkage class caches each linked site and handle
 * in one of five shared cells, so the first outcome, success or failure, is reused by every later
 * instance.
 */
package android.app.job;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract class JobScheduler implements ShadowedObject {

  public static int RESULT_FAILURE = 0;
  public static int RESULT_SUCCESS = 1;

  private void $$robo$$android_app_job_JobScheduler$__constructor__() {}

  /**
   * Implemented by subclasses; unlike the constructor, these do not go through a call site.
   */
  public abstract int schedule(JobInfo job);
  public abstract void cancel(int jobId);
  public abstract void cancelAll();
  public abstract List<JobInfo> getAllPendingJobs();

  private void __constructor__() {
    $$robo$$android_app_job_JobScheduler$__constructor__();
  }

  /**
   * Subclass constructors run this first: init before the constructor site, so __robo_data__ is
   * set when that site's target runs.
   */
  public JobScheduler() {
    $$robo$init();
    constructorSite(this);
  }

  public transient Object __robo_data__;

  protected void $$robo$init() {
    // Fills the field once; a null result leaves it empty, so the next call runs the init site
    // again.
    if (__robo_data__ == null) { 
      __robo_data__ = initSite(this); 
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /** bytecode site "<init>()V" with 0 */
  private static void constructorSite(JobScheduler receiver) {
    // Cell 0; a race may run the bootstrap twice, but keep stores only the first result and every
    // caller uses it.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
         // After the lookup: site name, site type (JobScheduler)void, the handle to the private
         // empty body, and int 0.
         linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", 
               constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
         // Failures are cached as well, so later constructions rethrow this error without
         // relinking.
         linked = Linkage.keep(0, null, error);
      }
    }
    try {
       ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
       // Rethrows whatever the target threw, unchanged and unwrapped.
       throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /** method for registered bootstrap "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;I)Ljava/lang/invoke/CallSite;" */
  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the bootstrap handle, which in this class only the constructor site uses.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
         linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, 
               "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
         linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
         linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /** method type of registered bootstrap */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  /** method type for "__constructor__" */
  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[]{JobScheduler.class});
  }

  /** method handle for "$$robo$$android_app_job_JobScheduler$__constructor__" */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
         // findSpecial binds the private method without virtual dispatch and prepends the
         // receiver: ()void becomes (JobScheduler)void, equal to constructorType.
         linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(JobScheduler.class, 
               "$$robo$$android_app_job_JobScheduler$__constructor__", noArgType(), 
               JobScheduler.class), null);
      } catch (ReflectiveOperationException error) {
         linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
         linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /** method type without arguments or return type */
  private static MethodType noArgType() {
    return MethodType.methodType(void.class, new Class<?>[]{});
  }

  /** bytecode site "org.robolectric.internal.bytecode.ShadowedObject.initializing()Ljava/lang/Object;" */
  private static Object initSite(JobScheduler receiver) {
    // Cell 3 links the initializing site with bootstrapInit, which takes only lookup, name and
    // type.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
         linked = Linkage.keep(3, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), 
               "initializing", initSiteType()), null);
      } catch (LinkageError error) {
         linked = Linkage.keep(3, null, error);
      }
    }
    try {
       // invokeExact requires the (JobScheduler)Object shape, hence the receiver's declared type
       // and the Object cast.
       return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
       throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /** method for registered init bootstrap "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;" */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
         linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, 
               "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
         linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
         linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /** method type of registered init bootstrap */
  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  /** site type for "initializing" */
  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[]{JobScheduler.class});
  }

  /**
   * Five cells, indexes 0 to 4, each holding one site or handle written once; a new site needs a
   * new index and a larger array.
   */
  private static final class Linkage {
    @SuppressWarnings("unchecked")
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // Only an empty cell is written, so racing threads all end up with the first stored Linkage.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached failure is rethrown on every access.
      if (error != null)
        throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      Object site;
      try {
         site = bootstrap.invokeWithArguments(arguments);
         if (! (site instanceof CallSite)) throw new ClassCastException();
         // arguments[2] is the site type; a target of any other type fails here and is wrapped
         // below.
         if (! ((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
      } catch(Error error) {
         throw error;
      } catch(Throwable thrown) {
         // Becomes a BootstrapMethodError, a LinkageError, which the site methods catch and cache.
         throw new BootstrapMethodError(thrown);
      }
      return site;
    }

    /**
     * Checks the bootstrap takes a Lookup first and at least two parameters, then converts its
     * result to the class in arguments[2].
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      Object constant;
      try {
         if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
           throw new BootstrapMethodError();
         constant = MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch(Error error) {
         throw error;
      } catch(Throwable thrown) {
         throw new BootstrapMethodError(thrown);
      }
      return constant;
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      LinkageError error;
      // A LinkageError cause is reused directly.
      if (thrown.getCause() instanceof LinkageError) error = (LinkageError) thrown.getCause();
      else {
         // Otherwise picks the error by kind, so an IllegalAccessException from findSpecial
         // becomes IllegalAccessError with the same message; the cause is the exception's own
         // cause or, if none, the exception.
         error = new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
         if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
         if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      }
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Erased cast: throws any Throwable unchanged while callers declare no checked exceptions.
      throw (T) thrown;
    }
  }
}
