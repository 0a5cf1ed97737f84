/*
 * Supplies the Parcelable.Creator for JobParameters, but the constructor and both public methods
 * do not run their bodies directly: each is sent through a call site linked lazily on first use.
 * createFromParcel and newArray forward to a static site method, which asks
 * InvokeDynamicSupport.bootstrap for a CallSite built around a handle to the matching private
 * $$robo$$ body and then invokes that site's target. Construction first fills __robo_data__
 * through the bootstrapInit site, then runs the constructor site, in that order. The nested
 * Linkage class holds one shared cell per site or handle, so every instance reuses the first link
 * result, success or failure.
 */
package android.app.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone's DoNotMock check reports any attempt to mock this type and shows this message.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class JobParameters$1 implements Parcelable.Creator<JobParameters>, ShadowedObject {

  /**
   * Empty body; a handle to it is passed to the bootstrap in constructorSite, and nothing here
   * calls it directly.
   */
  private void $$robo$$android_app_job_JobParameters_1$__constructor__() {}

  /**
   * Builds a JobParameters from the parcel with the two-argument constructor; reached only through
   * the handle passed to the createFromParcel site.
   */
  private final JobParameters $$robo$$android_app_job_JobParameters_1$createFromParcel(Parcel in) {
    return new JobParameters(in, null);
  }

  /**
   * Allocates an array of size null slots; a negative size throws NegativeArraySizeException,
   * which leaves newArray unchanged through Linkage.pass if the site's target calls this body.
   */
  private final JobParameters[] $$robo$$android_app_job_JobParameters_1$newArray(int size) {
    return new JobParameters[size];
  }

  /**
   * Its name matches the "__constructor__" site name given to the bootstrap in constructorSite.
   */
  private void __constructor__() {
    $$robo$$android_app_job_JobParameters_1$__constructor__();
  }

  /**
   * Init runs before the constructor site, so __robo_data__ is already set when that site's target
   * runs.
   */
  JobParameters$1() {
    $$robo$init();
    constructorSite(this);
  }

  @Override
  public JobParameters createFromParcel(Parcel parcel) {
    // Does no decoding itself; the result and any exception come from the target of the site
    // cached in cell 3.
    return createFromParcelSite(this, parcel);
  }

  @Override
  public JobParameters[] newArray(int i) {
    return newArraySite(this, i);
  }

  /**
   * Per-instance data returned by the initializing site; transient excludes it from default Java
   * serialization.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    // Runs the init site only while the field is null, so repeated calls keep the first value; a
    // null result leaves it unset and the next call tries again.
    if (__robo_data__ == null) { 
      __robo_data__ = initSite(this); 
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /** bytecode site "<init>()V" with 0 */
  private static void constructorSite(JobParameters$1 receiver) {
    // Cell 0 caches the linked site. If two threads race here both may run the bootstrap, but keep
    // stores only the first result and both use it.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
         // After the lookup the arguments follow bootstrapType: site name, site type
         // (JobParameters$1)void, the handle to the private body, and a trailing int 0.
         linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", 
               constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
         // A failed link is stored too, so later calls rethrow this same error without rerunning
         // the bootstrap; Errors that are not LinkageErrors escape uncached.
         linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the exact site type, so the receiver is passed with its declared type
    // JobParameters$1 and no result is taken.
    try {
       ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
       // pass rethrows the Throwable unchanged; the leading throw only marks that this path never
       // returns normally.
       throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /** method for registered bootstrap "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;I)Ljava/lang/invoke/CallSite;" */
  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by the constructor,
    // createFromParcel and newArray sites.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
         linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, 
               "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
         // failure turns the reflective lookup exception into the matching LinkageError before it
         // is cached.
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
    return MethodType.methodType(void.class, new Class<?>[]{JobParameters$1.class});
  }

  /** method handle for "$$robo$$android_app_job_JobParameters_1$__constructor__" */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
         // findSpecial with JobParameters$1 as caller binds the private method without virtual
         // dispatch and prepends the receiver, so noArgType ()void becomes (JobParameters$1)void,
         // which equals constructorType.
         linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(JobParameters$1.class, 
               "$$robo$$android_app_job_JobParameters_1$__constructor__", noArgType(), 
               JobParameters$1.class), null);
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

  /** bytecode site "createFromParcel(Landroid/os/Parcel;)Landroid/app/job/JobParameters;" with 0 */
  private static JobParameters createFromParcelSite(JobParameters$1 receiver, Parcel parcel) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
         linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), 
               "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError error) {
         linked = Linkage.keep(3, null, error);
      }
    }
    try {
       // The cast is part of the invokeExact shape: with it the call matches the
       // (JobParameters$1,Parcel)JobParameters site type exactly.
       return (JobParameters) ((CallSite) linked.get()).getTarget().invokeExact(receiver, parcel);
    } catch (Throwable thrown) {
       throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /** site type for "createFromParcel" */
  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(JobParameters.class, new Class<?>[]{JobParameters$1.class, Parcel.class});
  }

  /** method handle for "$$robo$$android_app_job_JobParameters_1$createFromParcel" */
  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
         // The receiver is prepended again: (Parcel)JobParameters becomes
         // (JobParameters$1,Parcel)JobParameters, equal to createFromParcelSiteType, the type
         // Linkage.site requires of the site's target.
         linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(JobParameters$1.class, 
               "$$robo$$android_app_job_JobParameters_1$createFromParcel", createFromParcelType(), 
               JobParameters$1.class), null);
      } catch (ReflectiveOperationException error) {
         linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
         linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /** method type for "createFromParcel" */
  private static MethodType createFromParcelType() {
    return MethodType.methodType(JobParameters.class, new Class<?>[]{Parcel.class});
  }

  /** bytecode site "newArray(I)[Landroid/app/job/JobParameters;" with 0 */
  private static JobParameters[] newArraySite(JobParameters$1 receiver, int size) {
    // Cell 5, linked like the other sites; size stays a primitive int so the call matches
    // (JobParameters$1,int)JobParameters[] exactly.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
         linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", 
               newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError error) {
         linked = Linkage.keep(5, null, error);
      }
    }
    try {
       return (JobParameters[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, size);
    } catch (Throwable thrown) {
       throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /** site type for "newArray" */
  private static MethodType newArraySiteType() {
    return MethodType.methodType(JobParameters[].class, new Class<?>[]{JobParameters$1.class, int.class});
  }

  /** method handle for "$$robo$$android_app_job_JobParameters_1$newArray" */
  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
         linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(JobParameters$1.class, 
               "$$robo$$android_app_job_JobParameters_1$newArray", newArrayType(), 
               JobParameters$1.class), null);
      } catch (ReflectiveOperationException error) {
         linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
         linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /** method type for "newArray" */
  private static MethodType newArrayType() {
    return MethodType.methodType(JobParameters[].class, new Class<?>[]{int.class});
  }

  /** bytecode site "org.robolectric.internal.bytecode.ShadowedObject.initializing()Ljava/lang/Object;" */
  private static Object initSite(JobParameters$1 receiver) {
    // Cell 7 links the initializing site through bootstrapInit, which takes only lookup, name and
    // type, with no handle or int.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
         linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), 
               "initializing", initSiteType()), null);
      } catch (LinkageError error) {
         linked = Linkage.keep(7, null, error);
      }
    }
    try {
       return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
       throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /** method for registered init bootstrap "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;" */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
         linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, 
               "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
         linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
         linked = Linkage.keep(8, null, error);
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
    return MethodType.methodType(Object.class, new Class<?>[]{JobParameters$1.class});
  }

  /**
   * Each index in cells holds one site or handle, written once and never replaced. The length 9
   * must exceed the highest index used, 8; a new site needs a new index and a larger array.
   */
  private static final class Linkage {
    @SuppressWarnings("unchecked")
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet writes only into an empty cell, so a losing thread drops its own Linkage and
      // returns the winner's.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached failure is rethrown on every access, the same error object each time.
      if (error != null)
        throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      Object site;
      try {
         site = bootstrap.invokeWithArguments(arguments);
         if (! (site instanceof CallSite)) throw new ClassCastException();
         // arguments[2] is the site type, after the lookup and the name; a target typed
         // (Object)Object for the (JobParameters$1)Object initializing site would fail this check.
         if (! ((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
      } catch(Error error) {
         throw error;
      } catch(Throwable thrown) {
         // Checked and runtime exceptions, including the ClassCastException and
         // WrongMethodTypeException above, become a BootstrapMethodError, a LinkageError that the
         // site methods catch and cache.
         throw new BootstrapMethodError(thrown);
      }
      return site;
    }

    /**
     * Requires a bootstrap with at least two parameters and a Lookup first, then converts its
     * result to the class in arguments[2] through an identity handle.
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
      // A LinkageError already carried as the cause is reused as is.
      if (thrown.getCause() instanceof LinkageError) error = (LinkageError) thrown.getCause();
      else {
         // Defaults to IncompatibleClassChangeError, then narrows by kind: a NoSuchMethodException
         // from findSpecial becomes NoSuchMethodError with the same message.
         error = new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
         if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
         if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
         // The cause is the exception's own cause if it has one, else the exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      }
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is erased, so any Throwable, checked or not, is thrown as is; callers fix T
      // as RuntimeException and so need no throws clause.
      throw (T) thrown;
    }
  }
}
