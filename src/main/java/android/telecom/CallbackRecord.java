/*
 * Pairs a callback of type T with a Handler and hands each back on request, with the two-argument
 * constructor and both getters routed through dynamically linked call sites. Each of these calls a
 * static *Site helper. On first use, that helper has InvokeDynamicSupport.bootstrap build a
 * CallSite aimed at the matching private $$robo$$ body and stores it in the static Linkage.cells
 * slots, and later calls reuse the stored site. Construction fills __robo_data__ from the
 * bootstrapInit site before the constructor site stores the two fields. Because the slots are
 * static, one linking serves every instance and every T.
 */
package android.telecom;

import android.os.Handler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Only fills __robo_data__. The $$robo$$ constructor body never runs, so mCallback and mHandler
 * keep their default null.
 */
public class CallbackRecord<T> implements ShadowedObject {public CallbackRecord() {$$robo$init();
        }

    /**
     * Stores both references exactly as given; a null for either is accepted here.
     */
    private void $$robo$$android_telecom_CallbackRecord$__constructor__(T callback,Handler handler) {
        mCallback=callback;
            mHandler=handler;
}

        /**
         * Returns the stored field; findSpecial binds to this body, so it is reached only through
         * the getCallback site.
         */
        private final T $$robo$$android_telecom_CallbackRecord$getCallback() {
        return mCallback;
    }

        private final Handler $$robo$$android_telecom_CallbackRecord$getHandler() {
        return mHandler;
    }

    private void __constructor__(T callback, Handler handler) {
        $$robo$$android_telecom_CallbackRecord$__constructor__(callback, handler);
    }

    /**
     * Fills __robo_data__ before the constructor site runs, so the data is in place before the
     * fields are set.
     */
    public CallbackRecord(T callback,Handler handler) {$$robo$init();
        constructorSite(this, callback, handler);
    }

    /**
     * The site returns Object because T erases to Object. The cast to T is unchecked, so a value
     * of the wrong type only fails where the caller uses it.
     */
    @SuppressWarnings("unchecked")
    public T getCallback() {
        return (T) getCallbackSite( this);
    }

    public Handler getHandler() {
        return getHandlerSite(this);
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    
/**
 * The parameter types match constructorType exactly, as invokeExact requires. The generic callback
 * appears as Object because that is the erasure of T. Slot 0 is linked once, and a cached failure
 * is rethrown on every later construction.
 */
private static void constructorSite(CallbackRecord instance, Object callback, Handler handler) {
    final AtomicReferenceArray<Linkage> siteLinkage = Linkage.cells;
  
    Linkage linkage = siteLinkage.get(0);
    if (linkage == null) {
      try {
        // The trailing implementation handle and 0 fill the MethodHandle and int parameters that
        // bootstrapType adds after Lookup, String and MethodType.
        Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0);
        linkage = Linkage.keep(0, value, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
    }
  
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, callback, handler);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  }
  
  /**
   * Resolves InvokeDynamicSupport.bootstrap once into slot 1; a lookup failure is converted by
   * failure and then rethrown by every later get.
   */
  private static MethodHandle bootstrapHandle() {
    final AtomicReferenceArray<Linkage> siteLinkage = Linkage.cells;
  
    Linkage linkage = siteLinkage.get(1);
    if (linkage == null) {
      try {
        MethodHandle value = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        linkage = Linkage.keep(1, value, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
  
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[] { Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[] { CallbackRecord.class, Object.class, Handler.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * Binds the private body with findSpecial. The resulting handle takes the receiver first, giving
   * (CallbackRecord, Object, Handler)void to match constructorType. It is cached in slot 2.
   */
  private static MethodHandle constructorImplHandle() {
    final AtomicReferenceArray<Linkage> siteLinkage = Linkage.cells;
  
    Linkage linkage = siteLinkage.get(2);
    if (linkage == null) {
      try {
        MethodHandle value = MethodHandles.lookup().findSpecial(CallbackRecord.class, "$$robo$$android_telecom_CallbackRecord$__constructor__", constructorImplType(), CallbackRecord.class);
        linkage = Linkage.keep(2, value, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(2, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
  
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType constructorImplType() {
    Class<?>[] parameters = new Class<?>[] { Object.class, Handler.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * Uses slot 3 for the site and slot 4 for the body handle. The (Object) cast on the result sets
   * the return type invokeExact expects, matching getCallbackSiteType.
   */
  private static Object getCallbackSite(CallbackRecord instance) {
    final AtomicReferenceArray<Linkage> siteLinkage = Linkage.cells;
  
    Linkage linkage = siteLinkage.get(3);
    if (linkage == null) {
      try {
        Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getCallback", getCallbackSiteType(), getCallbackImplHandle(), 0);
        linkage = Linkage.keep(3, value, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
  
    Object result;
    try {
      result = (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  
    return result;
  }
  
  private static MethodType getCallbackSiteType() {
    Class<?>[] parameters = new Class<?>[] { CallbackRecord.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static MethodHandle getCallbackImplHandle() {
    final AtomicReferenceArray<Linkage> siteLinkage = Linkage.cells;
  
    Linkage linkage = siteLinkage.get(4);
    if (linkage == null) {
      try {
        MethodHandle value = MethodHandles.lookup().findSpecial(CallbackRecord.class, "$$robo$$android_telecom_CallbackRecord$getCallback", getCallbackImplType(), CallbackRecord.class);
        linkage = Linkage.keep(4, value, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
  
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType getCallbackImplType() {
    Class<?>[] parameters = new Class<?>[] {  };
    return MethodType.methodType(Object.class, parameters);
  }
  
  /**
   * Uses slots 5 and 6 in the same way, and the (Handler) cast must match the Handler return in
   * getHandlerSiteType.
   */
  private static Handler getHandlerSite(CallbackRecord instance) {
    final AtomicReferenceArray<Linkage> siteLinkage = Linkage.cells;
  
    Linkage linkage = siteLinkage.get(5);
    if (linkage == null) {
      try {
        Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getHandler", getHandlerSiteType(), getHandlerImplHandle(), 0);
        linkage = Linkage.keep(5, value, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
  
    Handler result;
    try {
      result = (Handler) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  
    return result;
  }
  
  private static MethodType getHandlerSiteType() {
    Class<?>[] parameters = new Class<?>[] { CallbackRecord.class };
    return MethodType.methodType(Handler.class, parameters);
  }
  
  private static MethodHandle getHandlerImplHandle() {
    final AtomicReferenceArray<Linkage> siteLinkage = Linkage.cells;
  
    Linkage linkage = siteLinkage.get(6);
    if (linkage == null) {
      try {
        MethodHandle value = MethodHandles.lookup().findSpecial(CallbackRecord.class, "$$robo$$android_telecom_CallbackRecord$getHandler", getHandlerImplType(), CallbackRecord.class);
        linkage = Linkage.keep(6, value, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(6, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
  
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType getHandlerImplType() {
    Class<?>[] parameters = new Class<?>[] {  };
    return MethodType.methodType(Handler.class, parameters);
  }
  
  /**
   * Links slot 7 through bootstrapInit using getCallbackSiteType, whose (CallbackRecord)Object
   * shape is what the init site needs: the receiver goes in and the data comes out.
   */
  private static Object initSite(CallbackRecord instance) {
    final AtomicReferenceArray<Linkage> siteLinkage = Linkage.cells;
  
    Linkage linkage = siteLinkage.get(7);
    if (linkage == null) {
      try {
        Object value = Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", getCallbackSiteType());
        linkage = Linkage.keep(7, value, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(7, null, error);
      }
    }
  
    Object result;
    try {
      result = (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  
    return result;
  }
  
  /**
   * Cached in slot 8 like bootstrapHandle, but it resolves bootstrapInit, whose type has no
   * trailing MethodHandle or int.
   */
  private static MethodHandle bootstrapInitHandle() {
    final AtomicReferenceArray<Linkage> siteLinkage = Linkage.cells;
  
    Linkage linkage = siteLinkage.get(8);
    if (linkage == null) {
      try {
        MethodHandle value = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
        linkage = Linkage.keep(8, value, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(8, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(8, null, error);
      }
    }
  
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = new Class<?>[] { Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  /**
   * Holds one linking result per numbered slot: a value or the LinkageError thrown while linking.
   * The slots are 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 and 4 getCallback,
   * 5 and 6 getHandler, 7 init site, 8 bootstrapInit handle. No entry is ever cleared, so failures
   * stay cached too.
   */
  private static final class Linkage {

    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
  
    final Object value;
    final LinkageError error;
  
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
  
    /**
     * compareAndSet from null keeps the first entry written. A thread that loses a race discards
     * its own result and returns the stored one, so concurrent first calls still share one call
     * site.
     */
    static Linkage keep(int number, Object value, LinkageError error) {
      cells.compareAndSet(number, null, new Linkage(value, error));
      return cells.get(number);
    }
  
    /**
     * Throws the stored error on every call; a slot is never left holding both a value and an
     * error.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
  
    /**
     * Requires the bootstrap to return a CallSite whose target type equals arguments[2], the
     * requested MethodType. Errors pass through as they are. Any other throwable, including the
     * two thrown here, becomes a BootstrapMethodError, which callers catch and cache as a
     * LinkageError.
     */
    static Object site(MethodHandle method, Object... arguments) {
      try {
        Object result = method.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
  
        CallSite cs = (CallSite) result;
        if (!cs.getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();  
        }      
        
        return result;
  
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }
    
    /**
     * Accepts only a bootstrap with Lookup first and at least two parameters. Its result goes
     * through an identity handle for the class in arguments[2], which converts or casts it to that
     * type.
     */
    static Object constant(MethodHandle method, Object... arguments) {
      try {
        if (method.type().parameterCount() < 2 || method.type().parameterType(0) != Lookup.class) {
          throw new BootstrapMethodError();
        }
        MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);
        return identity.invoke(method.invokeWithArguments(arguments));
        
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }
    
    /**
     * Returns a wrapped LinkageError directly when there is one. Otherwise it picks
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by the exception's kind, falling
     * back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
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
        
        // Keeps the deepest cause when present, and otherwise the reflective exception itself.
        error.initCause(cause.getCause() == null ? cause : cause.getCause());
        return error;
     }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
      throw (T) ex;
    }
  }
  
/**
 * Holds the per-instance data from the init site; transient keeps it out of Java serialization.
 */
public transient Object __robo_data__;

/**
 * Written only by the $$robo$$ constructor body and read only by the $$robo$$ getter bodies; both
 * fields stay null for an instance built with the no-argument constructor.
 */
private T mCallback;
        private Handler mHandler; }
