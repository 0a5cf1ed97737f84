/*
 * Builds the PrintManager for a context: the print binder is looked up in ServiceManager, wrapped
 * as IPrintManager, and combined with the caller's user id and app id and the context's outer
 * context. Under Robolectric, construction, createService and shadow-data setup each run through a
 * CallSite that InvokeDynamicSupport bootstraps lazily; the real bodies are in the private
 * $$robo$$-prefixed methods. All instances share the static Linkage.cells slots, where each slot
 * keeps the first handle, site or error stored in it. The constructor fills __robo_data__ before
 * the constructor call site is invoked.
 */
package android.app;

import android.content.Context;
import android.os.IBinder;
import android.os.Process;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.print.IPrintManager;
import android.print.PrintManager;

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
 * Linkage state is static and per class, while __robo_data__ belongs to each fetcher instance.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$54 extends SystemServiceRegistry.CachedServiceFetcher<PrintManager>
    implements ShadowedObject {
  /**
   * This body is bound only by name string in createServiceImplHandle, so a change to its name or
   * parameter list shows up as a link error at first use.
   */
  private final PrintManager $$robo$$android_app_SystemServiceRegistry_54$createService(ContextImpl ctx) {
    IBinder iBinder = ServiceManager.getService(Context.PRINT_SERVICE);
    IPrintManager service = IPrintManager.Stub.asInterface(iBinder);
    // The user id and app id are computed on every call, from the calling process's own identity.
    int userId = UserHandle.myUserId();
    // UserHandle.getAppId removes the user part of the process uid, leaving the per-app id that
    // PrintManager receives alongside userId.
    int appId = UserHandle.getAppId(Process.myUid());

    // The manager gets ctx.getOuterContext() and not the ContextImpl itself.
    return new PrintManager(ctx.getOuterContext(),service,userId,appId);
  }

  private void $$robo$$android_app_SystemServiceRegistry_54$__constructor__() {}

  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_54$__constructor__();
  }

  /**
   * Shadow data is created first, so it already exists when invokeConstructor runs this object
   * through the constructor call site.
   */
  SystemServiceRegistry$54() {$$robo$init(); invokeConstructor(this);}

  /**
   * Slot 0 is linked on first use with the lookup, "__constructor__",
   * (SystemServiceRegistry$54)void, the empty-body handle and 0, which are the five parameters of
   * bootstrapType.
   */
  private static void invokeConstructor(final SystemServiceRegistry$54 fetcher) {
    // Lazy linkage
    Linkage linked = Linkage.cells.get(0);

    if (linked == null) {
      try {
        Object linkageResult = Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorImplHandle(),0);
        // When threads race, keep returns the winner's Linkage, so every thread then calls the
        // same site.
        linked = Linkage.keep(0,linkageResult,null);

      } catch (LinkageError ex) {
        // Storing the error means later calls rethrow it from get() and never relink.
        linked = Linkage.keep(0,null,ex);
      }
    }

    // Invocation
    try {
      ((CallSite)linked.get()).getTarget()
                               .invokeExact(fetcher);

    } catch (Throwable ex) {
      // The throwable leaves unchanged and unwrapped; writing it as a throw tells the compiler the
      // method ends here.
      throw Linkage.pass(ex);
    }
  }

  /**
   * Slot 1 holds the one bootstrap handle that both the constructor site and the createService
   * site use.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);

    if (linked == null) {
      try {
        MethodHandle methodHandle =
            MethodHandles.lookup()
                         .findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType());

        linked = Linkage.keep(1,methodHandle,null);

      } catch (ReflectiveOperationException ex) {
        // A reflective failure is converted to a LinkageError so that it is stored like any other
        // link error.
        linked = Linkage.keep(1,null,Linkage.failure(ex));

      } catch (LinkageError ex) {
        linked = Linkage.keep(1,null,ex);
      }
    }

    return (MethodHandle)linked.get();
  }

  /**
   * The list must match InvokeDynamicSupport.bootstrap exactly, or findStatic fails.
   */
  private static MethodType bootstrapType() {
    Class[] paramVec = new Class[5];
    paramVec[0] = MethodHandles.Lookup.class;
    paramVec[1] = String.class;
    paramVec[2] = MethodType.class;
    paramVec[3] = MethodHandle.class;
    paramVec[4] = int.class;

    return MethodType.methodType(CallSite.class,paramVec);
  }

  /**
   * The receiver is an explicit first parameter here; site checks the target against this type.
   */
  private static MethodType constructorType() {
    Class[] paramVec = new Class[1];
    paramVec[0] = SystemServiceRegistry$54.class;

    return MethodType.methodType(void.class,paramVec);
  }

  /**
   * findSpecial binds the private body directly, and its ()void type gains the receiver to become
   * (SystemServiceRegistry$54)void.
   */
  private static MethodHandle constructorImplHandle() {
    Linkage linked = Linkage.cells.get(2);

    if (linked == null) {
      try {
        MethodHandle methodHandle =
            MethodHandles.lookup()
                         .findSpecial(SystemServiceRegistry$54.class,"$$robo$$android_app_SystemServiceRegistry_54$__constructor__",noArgType(),SystemServiceRegistry$54.class);

        linked = Linkage.keep(2,methodHandle,null);

      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(2,null,Linkage.failure(ex));

      } catch (LinkageError ex) {
        linked = Linkage.keep(2,null,ex);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType noArgType() {
    Class[] paramVec = new Class[0];

    return MethodType.methodType(void.class,paramVec);
  }

  /**
   * The PrintManager returned is whatever the target installed at the slot-3 call site produces.
   */
  @Override
  public PrintManager createService(
      final ContextImpl ctx
  ) {
    // Invocation
    return invokeCreateService(this,ctx);
  }

  /**
   * Slot 3 is linked like slot 0, under the name "createService" with the createService handles.
   */
  private static PrintManager invokeCreateService(
      final SystemServiceRegistry$54 fetcher,
      final ContextImpl ctx
  ) {
    // Lazy linkage
    Linkage linked = Linkage.cells.get(3);

    if (linked == null) {
      try {
        Object linkageResult = Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"createService",createServiceSiteType(),createServiceImplHandle(),0);
        linked = Linkage.keep(3,linkageResult,null);

      } catch (LinkageError ex) {
        linked = Linkage.keep(3,null,ex);
      }
    }

    // Invocation
    try {
      // The cast to PrintManager belongs to the exact invocation type (SystemServiceRegistry$54,
      // ContextImpl)PrintManager; without it invokeExact throws WrongMethodTypeException.
      return (PrintManager)((CallSite)linked.get()).getTarget()
                                                    .invokeExact(fetcher,ctx);

    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodType createServiceSiteType() {
    Class[] paramVec = new Class[2];
    paramVec[0] = SystemServiceRegistry$54.class;
    paramVec[1] = ContextImpl.class;

    return MethodType.methodType(PrintManager.class,paramVec);
  }

  private static MethodHandle createServiceImplHandle() {
    Linkage linked = Linkage.cells.get(4);

    if (linked == null) {
      try {
        MethodHandle methodHandle =
            MethodHandles.lookup()
                         .findSpecial(SystemServiceRegistry$54.class,"$$robo$$android_app_SystemServiceRegistry_54$createService",createServiceType(),SystemServiceRegistry$54.class);

        linked = Linkage.keep(4,methodHandle,null);

      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(4,null,Linkage.failure(ex));

      } catch (LinkageError ex) {
        linked = Linkage.keep(4,null,ex);
      }
    }

    return (MethodHandle)linked.get();
  }

  /**
   * The receiver is omitted because findSpecial prepends it, so the bound handle matches
   * createServiceSiteType.
   */
  private static MethodType createServiceType() {
    Class[] paramVec = new Class[1];
    paramVec[0] = ContextImpl.class;

    return MethodType.methodType(PrintManager.class,paramVec);
  }

  /** Shadow container data */
  public transient Object __robo_data__;

  /**
   * Lazy initialization for __robo_data__
   */
  @Override
  protected void $$robo$init() {
    // Later calls keep the data the constructor already set.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  /**
   * Accessor for __robo_data__
   */
  @Override
  public Object $$robo$getData() {
    // The result stays null until $$robo$init has run.
    return __robo_data__;
  }

  /**
   * Slot 5 goes through bootstrapInit with three arguments: the lookup, "initializing" and
   * (SystemServiceRegistry$54)Object. The value it returns is stored as __robo_data__.
   */
  private static Object invokeInitializing(
      final SystemServiceRegistry$54 fetcher
  ) {
    // Lazy linkage
    Linkage linked = Linkage.cells.get(5);

    if (linked == null) {
      try {
        Object linkageResult = Linkage.site(initHandle(),MethodHandles.lookup(),"initializing",initType());
        linked = Linkage.keep(5,linkageResult,null);

      } catch (LinkageError ex) {
        linked = Linkage.keep(5,null,ex);
      }
    }

    // Invocation
    try {
      return (Object)((CallSite)linked.get()).getTarget()
                                              .invokeExact(fetcher);

    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  /**
   * bootstrapInit takes three parameters instead of five, so its handle gets its own slot 6.
   */
  private static MethodHandle initHandle() {
    Linkage linked = Linkage.cells.get(6);

    if (linked == null) {
      try {
        MethodHandle methodHandle =
            MethodHandles.lookup()
                         .findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType());

        linked = Linkage.keep(6,methodHandle,null);

      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(6,null,Linkage.failure(ex));

      } catch (LinkageError ex) {
        linked = Linkage.keep(6,null,ex);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType initBootstrapType() {
    Class[] paramVec = new Class[3];
    paramVec[0] = MethodHandles.Lookup.class;
    paramVec[1] = String.class;
    paramVec[2] = MethodType.class;

    return MethodType.methodType(CallSite.class,paramVec);
  }

  private static MethodType initType() {
    Class[] paramVec = new Class[1];
    paramVec[0] = SystemServiceRegistry$54.class;

    return MethodType.methodType(Object.class,paramVec);
  }
  /**
   * Each entry holds either a linked value or the error that linking raised; slot numbers run 0 to
   * 6, as used by the methods above.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value,LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only an empty slot is written, and reading it back gives every caller the first stored
     * Linkage.
     */
    static Linkage keep(int serial,Object value,LinkageError error) {
      cells.compareAndSet(serial,null,new Linkage(value,error));

      return cells.get(serial);
    }

    /**
     * Throwing the stored error on each read keeps a failed slot failing.
     */
    Object get() {
      if (error != null) throw error;

      return value;
    }

    /**
     * args[2] is the expected MethodType; a target of any other type, for example one not
     * returning PrintManager for createService, is rejected.
     */
    static Object site(final MethodHandle bootstrap,final Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();

        if (!((CallSite)site).getTarget()
                             .type()
                             .equals(args[2])) throw new WrongMethodTypeException();

        return site;

      } catch (Error ex) {
        throw ex;

      } catch (Throwable ex) {
        // The ClassCastException and WrongMethodTypeException above, and any other non-Error,
        // become a BootstrapMethodError, which callers store as a LinkageError.
        throw new BootstrapMethodError(ex);
      }
    }

    static Object constant(final MethodHandle bootstrap,final Object... args) {
      try {
        if (bootstrap.type()
                     .parameterCount() < 2 || bootstrap.type()
                                                       .parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();

        MethodHandle identity = MethodHandles.identity((Class)args[2]);

        return identity.invoke(bootstrap.invokeWithArguments(args));

      } catch (Error ex) {
        throw ex;

      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * An existing LinkageError cause is returned as it is; otherwise the exception type picks the
     * error, with IncompatibleClassChangeError as the default, and the cause chain is kept.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();

      LinkageError err = new IncompatibleClassChangeError(ex.getMessage());

      if (ex instanceof IllegalAccessException) err = new IllegalAccessError(ex.getMessage());

      if (ex instanceof NoSuchMethodException) err = new NoSuchMethodError(ex.getMessage());

      if (ex instanceof NoSuchFieldException) err = new NoSuchFieldError(ex.getMessage());

      err.initCause((ex.getCause() == null) ? ex : ex.getCause());

      return err;
    }

    /**
     * T is inferred as RuntimeException, so a checked throwable passes through with no wrapping
     * and no throws clause.
     */
    static <T extends java.lang.Throwable>
    RuntimeException pass(Throwable ex) throws T {
      throw (T)ex;
    }
  }
}
