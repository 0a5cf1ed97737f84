/*
 * Implements JobScheduler by forwarding schedule, cancel, cancelAll and getAllPendingJobs to an
 * IJobScheduler binder. The binder-taking constructor and every public method do not call their
 * private $$robo$$ bodies directly; they go through a CallSite built by
 * InvokeDynamicSupport.bootstrap. Each public method calls a static *Site helper, which links its
 * CallSite once, stores it in a shared Linkage cell and invokes the site's target with the
 * receiver and arguments. The bootstrap receives a findSpecial handle to the matching private
 * body, so whatever the bootstrap returns decides what actually runs. Per-instance data from
 * InvokeDynamicSupport.bootstrapInit is stored in __robo_data__ during construction.
 */
package android.app;

import android.app.job.IJobScheduler;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class JobSchedulerImpl extends JobScheduler implements ShadowedObject {
   /**
    * Holds the object returned by the initializing call site; $$robo$init fills it at most once
    * per instance, and transient keeps it out of Java serialization.
    */
   public transient Object __robo_data__;

   /**
    * Body reached through the schedule call site (handle in cell 4); a RemoteException from the
    * binder yields 0 instead of propagating.
    */
   private final int $$robo$$android_app_JobSchedulerImpl$schedule(JobInfo job) {
      try {
         return this.mBinder.schedule(job);
      } catch (RemoteException e) {
         return 0;
      }
   }

   /**
    * Binder failures are dropped silently, so cancel returns normally whether or not the call
    * reached the service.
    */
   private final void $$robo$$android_app_JobSchedulerImpl$cancel(int jobId) {
      try {
         this.mBinder.cancel(jobId);
      } catch (RemoteException e) {
         ;
      }

   }

   private final void $$robo$$android_app_JobSchedulerImpl$cancelAll() {
      try {
         this.mBinder.cancelAll();
      } catch (RemoteException e) {
         ;
      }

   }

   /**
    * Returns null, not an empty list, when the binder throws RemoteException, so callers must
    * check for null.
    */
   private final List<JobInfo> $$robo$$android_app_JobSchedulerImpl$getAllPendingJobs() {
      try {
         return this.mBinder.getAllPendingJobs();
      } catch (RemoteException e) {
         return null;
      }
   }


   /**
    * Assigned only by the private constructor body below; after the no-arg constructor it stays
    * null.
    */
   IJobScheduler mBinder;

   /**
    * Constructor body kept as a plain method so that a findSpecial handle (cell 2) can reach it
    * from the constructor call site.
    */
   private void $$robo$$android_app_JobSchedulerImpl$__constructor__(IJobScheduler binder) {
      this.mBinder = binder;
   }

   /**
    * Runs the constructor body directly, without going through constructorSite.
    */
   private void __constructor__(IJobScheduler scheduler) {
      this.$$robo$$android_app_JobSchedulerImpl$__constructor__(scheduler);
   }

   /**
    * Initializes __robo_data__ first, then sends the binder through the constructor call site;
    * what assigns mBinder is whatever target the bootstrap gave that site.
    */
   JobSchedulerImpl(IJobScheduler scheduler) {
      this.$$robo$init();
      constructorSite(this, scheduler);
   }

   /**
    * Each public override is a one-line hop to its static site helper, which takes this as its
    * first argument.
    */
   @Override
   public int schedule(JobInfo info) {
      return scheduleSite(this, info);
   }

   @Override
   public void cancel(int jobId) {
      cancelSite(this, jobId);
   }

   @Override
   public void cancelAll() {
      cancelAllSite(this);
   }

   @Override
   public List<JobInfo> getAllPendingJobs() {
      return getAllPendingJobsSite(this);
   }

   /**
    * Only sets up __robo_data__; mBinder is left null.
    */
   public JobSchedulerImpl() {
      this.$$robo$init();
   }

   /**
    * The null check means a repeated call keeps the first data object instead of asking the init
    * site again.
    */
   @Override
   protected void $$robo$init() {
      if(this.__robo_data__ == null) {
         this.__robo_data__ = initSite(this);
      }

   }

   @Override
   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * On first use, links cell 0 by calling the bootstrap with this class's lookup, the name
    * "__constructor__", the (JobSchedulerImpl, IJobScheduler)void site type, the handle to the
    * private body and 0. A LinkageError during linking is stored in the cell, so every later call
    * rethrows that same error instead of retrying.
    */
   private static void constructorSite(JobSchedulerImpl target, IJobScheduler scheduler) {
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorImplHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }


      // invokeExact needs static argument types and a void result that exactly match
      // constructorSiteType; a checked throwable from the target is rethrown unchanged through
      // pass.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(target, scheduler);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Looks up the static InvokeDynamicSupport.bootstrap once and caches it in cell 1, shared by
    * all five non-init sites; a reflective failure is turned into the matching LinkageError by
    * failure.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Signature (Lookup, String, MethodType, MethodHandle, int) returning CallSite, matching the
    * five arguments each site helper passes after the bootstrap handle.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorSiteType() {
      Class<?>[] parameters = new Class[]{JobSchedulerImpl.class, IJobScheduler.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * findSpecial with JobSchedulerImpl as caller binds the private body without virtual dispatch;
    * the handle takes the receiver first, so its type is (JobSchedulerImpl, IJobScheduler)void
    * even though constructorImplType lists only the binder.
    */
   private static MethodHandle constructorImplHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(JobSchedulerImpl.class, "$$robo$$android_app_JobSchedulerImpl$__constructor__", constructorImplType(), JobSchedulerImpl.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType constructorImplType() {
      Class<?>[] parameters = new Class[]{IJobScheduler.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Same link-once pattern as constructorSite, using cell 3 for the site and cell 4 for the
    * target handle.
    */
   private static int scheduleSite(JobSchedulerImpl target, JobInfo job) {
      Linkage linked = (Linkage)Linkage.cells.get(3);
      if(linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "schedule", scheduleSiteType(), scheduleImplHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }


      try {
         // The (int) cast is part of the invokeExact call: without it the call's return type would
         // not match scheduleSiteType and the call would throw WrongMethodTypeException.
         return (int)((CallSite)linked.get()).getTarget().invokeExact(target, job);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType scheduleSiteType() {
      Class<?>[] parameters = new Class[]{JobSchedulerImpl.class, JobInfo.class};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static MethodHandle scheduleImplHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(4);
      if(linked == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(JobSchedulerImpl.class, "$$robo$$android_app_JobSchedulerImpl$schedule", scheduleImplType(), JobSchedulerImpl.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType scheduleImplType() {
      Class<?>[] parameters = new Class[]{JobInfo.class};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   /**
    * Cell 5 holds the site and cell 6 the handle; jobId stays a primitive int to match
    * Integer.TYPE in cancelSiteType.
    */
   private static void cancelSite(JobSchedulerImpl target, int jobId) {
      Linkage linked = (Linkage)Linkage.cells.get(5);
      if(linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "cancel", cancelSiteType(), cancelImplHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }


      try {
         ((CallSite)linked.get()).getTarget().invokeExact(target, jobId);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType cancelSiteType() {
      Class<?>[] parameters = new Class[]{JobSchedulerImpl.class, Integer.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle cancelImplHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(6);
      if(linked == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(JobSchedulerImpl.class, "$$robo$$android_app_JobSchedulerImpl$cancel", cancelImplType(), JobSchedulerImpl.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType cancelImplType() {
      Class<?>[] parameters = new Class[]{Integer.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Cells 7 and 8; the site type takes only the receiver, since cancelAll has no arguments.
    */
   private static void cancelAllSite(JobSchedulerImpl target) {
      Linkage linked = (Linkage)Linkage.cells.get(7);
      if(linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "cancelAll", cancelAllSiteType(), cancelAllImplHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }


      try {
         ((CallSite)linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType cancelAllSiteType() {
      Class<?>[] parameters = new Class[]{JobSchedulerImpl.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle cancelAllImplHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(8);
      if(linked == null) {
         try {
            linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(JobSchedulerImpl.class, "$$robo$$android_app_JobSchedulerImpl$cancelAll", cancelAllImplType(), JobSchedulerImpl.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(8, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Empty parameter list; the findSpecial handle still adds the receiver in front.
    */
   private static MethodType cancelAllImplType() {
      Class<?>[] parameters = new Class[0];
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Cells 9 and 10; the raw List cast on invokeExact must match the List return type in
    * getAllPendingJobsSiteType exactly.
    */
   private static List getAllPendingJobsSite(JobSchedulerImpl target) {
      Linkage linked = (Linkage)Linkage.cells.get(9);
      if(linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getAllPendingJobs", getAllPendingJobsSiteType(), getAllPendingJobsImplHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }


      try {
         return (List)((CallSite)linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType getAllPendingJobsSiteType() {
      Class<?>[] parameters = new Class[]{JobSchedulerImpl.class};
      return MethodType.methodType(List.class, parameters);
   }

   private static MethodHandle getAllPendingJobsImplHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(10);
      if(linked == null) {
         try {
            linked = Linkage.keep(10, MethodHandles.lookup().findSpecial(JobSchedulerImpl.class, "$$robo$$android_app_JobSchedulerImpl$getAllPendingJobs", getAllPendingJobsImplType(), JobSchedulerImpl.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(10, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType getAllPendingJobsImplType() {
      Class<?>[] parameters = new Class[0];
      return MethodType.methodType(List.class, parameters);
   }

   /**
    * Links cell 11 through bootstrapInit with the name "initializing" and type
    * (JobSchedulerImpl)Object. Unlike the method sites, it passes no implementation handle and no
    * trailing int. Its result becomes __robo_data__.
    */
   private static Object initSite(JobSchedulerImpl target) {
      Linkage linked = (Linkage)Linkage.cells.get(11);
      if(linked == null) {
         try {
            linked = Linkage.keep(11, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
         }
      }


      try {
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Caches InvokeDynamicSupport.bootstrapInit in cell 12, using the same failure handling as
    * bootstrapHandle.
    */
   private static MethodHandle bootstrapInitHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(12);
      if(linked == null) {
         try {
            linked = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(12, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapInitType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initSiteType() {
      Class<?>[] parameters = new Class[]{JobSchedulerImpl.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Lazily linked call sites and handles, one cell per index; a link failure is kept and rethrown on use.
   private static final class Linkage {

      /**
       * Thirteen slots, indices 0 to 12 as used by the helpers above; a slot stays null until its
       * first link attempt.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(13);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets the first result stored win: a thread that loses a race drops its own
       * Linkage and returns the stored one, so all threads share one CallSite or one error per
       * cell even if linking ran twice.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      /**
       * Rethrows the stored error on every access, so a failed link makes each later call fail in
       * the same way.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap and checks the result: it must be a CallSite whose target type equals
       * arguments[2], the requested site type. For the schedule site, arguments[2] is
       * (JobSchedulerImpl, JobInfo)int, and a target of any other type fails with
       * WrongMethodTypeException. Errors pass through unchanged; any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only bootstraps with at least two parameters whose first is Lookup, then passes
       * the bootstrap's result through an identity handle for the class in arguments[2], which
       * casts it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective lookup failure onto a LinkageError. A LinkageError cause is returned as
       * it is. Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
       * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
       * else becomes IncompatibleClassChangeError. The new error's cause is the original cause, or
       * the exception itself when it has none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      // Rethrows any throwable without declaring it.
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The cast to T is erased at run time, so the original throwable escapes unchanged; the
         // RuntimeException return type only lets callers write throw pass(...).
         throw (T)thrown;
      }
   }
}
