/*
 * Gives the abstract webkit ClientCertRequest a constructor whose body runs through a CallSite
 * linked by Robolectric's InvokeDynamicSupport. The constructor first fills __robo_data__ through
 * an initializing site, then calls the constructor site, whose target type is
 * (ClientCertRequest)void. The seven abstract request methods have no bodies here, so only these
 * two paths use the five-slot Linkage table. Sites and handles are linked once per class, and any
 * LinkageError is cached and rethrown on each later use.
 */
package android.webkit;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract class ClientCertRequest implements ShadowedObject {public transient java.lang.Object __robo_data__;private void __constructor__() {
      $$robo$$android_webkit_ClientCertRequest$__constructor__();
    }

  /**
   * Empty body bound by constructorHandle and handed to the bootstrap for slot 0.
   */
  private void $$robo$$android_webkit_ClientCertRequest$__constructor__() {}

  /**
   * Abstract members are left to subclasses and get no call sites; a subclass constructor still
   * runs the routing in ClientCertRequest() below.
   */
  public abstract java.lang.String[] getKeyTypes();
public abstract java.security.Principal[] getPrincipals();
public abstract java.lang.String getHost();
public abstract int getPort();
public abstract void proceed(java.security.PrivateKey privateKey, java.security.cert.X509Certificate[] chain);
public abstract void ignore();
public abstract void cancel();
/**
 * Because it is public, subclasses in any package can reach it; every subclass instance runs
 * $$robo$init and then the slot 0 constructor site on itself.
 */
public ClientCertRequest() {
    $$robo$init();
    invokeConstructor(this);
    
    
  
}
/**
 * Skips the slot 3 site once __robo_data__ is non-null.
 */
protected void $$robo$init() {
        if (__robo_data__ == null) {
          __robo_data__ = initializeRobolectricData(this);
        }
      }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }private static void invokeConstructor(ClientCertRequest clientCertRequest) {
  MethodHandle methodHandle;
  Linkage linkage = Linkage.cells.get(0);
  if(linkage == null) {
    try {
      // Arguments are the lookup, the name, the site type (ClientCertRequest)void, the direct
      // handle to the empty body and 0; a failure from either helper lookup is caught below and
      // cached in slot 0.
      CallSite callSite = (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
  linkage = Linkage.keep(0, callSite, null);} catch (LinkageError error) {
    linkage = Linkage.keep(0, null, error);
  }}
  try {
    CallSite callSite = (CallSite)linkage.get();
    methodHandle = callSite.getTarget();
    // The exact type is (ClientCertRequest)void, so a subclass instance is passed as its abstract
    // ClientCertRequest type.
    methodHandle.invokeExact(clientCertRequest);
  } catch(Throwable thrown) {
    // Throwables from linking or from the target are rethrown as they are.
    throw Linkage.pass(thrown);
  }
  }
  /**
   * Slot 1 caches the bootstrap handle, which in this class only the constructor site uses.
   */
  private static MethodHandle bootstrapHandle(){
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle methodHandle = lookup.findStatic(
          InvokeDynamicSupport.class,
          "bootstrap",
          bootstrapType()
        );
        linkage = Linkage.keep(1, methodHandle, null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }
  private static MethodType bootstrapType(){
    Class[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, types);
  }

private static MethodType constructorType(){Class[] types = {ClientCertRequest.class};return MethodType.methodType(void.class, types);}

  private static MethodHandle constructorHandle(){
      // findSpecial binds the private body directly and prepends the receiver, turning
      // noArgsVoidType's ()void into (ClientCertRequest)void.
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null) {
        try {
          MethodHandles.Lookup lookup = MethodHandles.lookup();
          MethodHandle methodHandle = lookup.findSpecial(
          ClientCertRequest.class,
          "$$robo$$android_webkit_ClientCertRequest$__constructor__",
          noArgsVoidType(),
          ClientCertRequest.class
        );
          linkage = Linkage.keep(2, methodHandle, null);
        } catch (ReflectiveOperationException roe) {
          linkage = Linkage.keep(2, null, Linkage.failure(roe));
        } catch (LinkageError error) {
          linkage = Linkage.keep(2, null, error);
        }
      }
      return (MethodHandle) linkage.get();
    }
	/**
	 * initializeRobolectricData links slot 3 through bootstrapInit with only the lookup, the name
	 * and initType, then calls the target on the instance.
	 */
	private static MethodType noArgsVoidType(){Class[] types = {};return MethodType.methodType(void.class, types);}private static java.lang.Object initializeRobolectricData(ClientCertRequest clientCertRequest) {
  Linkage linkage = Linkage.cells.get(3);
  if(linkage == null) {
    try {
      CallSite callSite = (CallSite) Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType());
  linkage = Linkage.keep(3, callSite, null);} catch (LinkageError error) {
    linkage = Linkage.keep(3, null, error);
  }}
  try {
    CallSite callSite = (CallSite)linkage.get();
    MethodHandle methodHandle = callSite.getTarget();
    // Whatever the target returns becomes __robo_data__ in $$robo$init.
    return (java.lang.Object) methodHandle.invokeExact(clientCertRequest);
  } catch(Throwable thrown) {
    throw Linkage.pass(thrown);
  }
  }
  private static MethodHandle bootstrapInitHandle() {
    // Slot 4 caches bootstrapInit; a failed lookup stays cached here and also makes slot 3 linking
    // fail.
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle methodHandle = lookup.findStatic(
          InvokeDynamicSupport.class,
          "bootstrapInit",
          bootstrapInitType()
        );
        linkage = Linkage.keep(4, methodHandle, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initType() {
    Class<?>[] types = {ClientCertRequest.class};
    return MethodType.methodType(java.lang.Object.class, types);
  }
  // Caches each linked call site or handle, or the linkage error, once per slot.
  private static final class Linkage {
    /**
     * Five slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 initializing site, 4
     * bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    static Linkage keep(int i, Object res, LinkageError error) {
    // compareAndSet from null means the first stored Linkage wins, success or failure; reading the
    // slot back lets threads that lost the race use the winner.
    cells.compareAndSet(i, null, new Linkage(res, error));
    return cells.get(i);
    }
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }
    /**
     * Rethrows the cached error each time, so a class whose linking failed keeps failing the same
     * way.
     */
    Object get() {
        if (error == null) {
            return this.value;
        } else {
            throw this.error;
        }
    }
    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            Object res = bootstrap.invokeWithArguments(args);
            if (!(res instanceof CallSite)) {
                throw new ClassCastException();
            }
            final CallSite site = (CallSite) res;
            // A mismatch with args[2], the site type, raises WrongMethodTypeException, which the
            // Throwable catch below wraps in BootstrapMethodError.
            if (!site.getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return res;
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
      }
      static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
    }
    /**
     * An existing LinkageError cause is reused; otherwise the last matching check picks the error
     * class, and the message is copied from e.
     */
    static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
        }
        LinkageError res = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
            res = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
            res = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
            res = new NoSuchFieldError(e.getMessage());
        }
        res.initCause(e.getCause() == null ? e : e.getCause());
        return res;
      }
      // Rethrows any throwable unchanged, checked or not.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
        throw (T) e;
    }
    
    }}
