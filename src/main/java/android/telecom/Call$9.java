/*
 * Builds a Runnable that, when run, passes a Call and the outer Call's
 * mUnmodifiableConferenceableCalls to a Call.Callback's onConferenceableCallsChanged. The
 * constructor, run and per-instance data setup are each routed through Robolectric's
 * InvokeDynamicSupport bootstrap methods rather than running their bodies directly. Each route
 * looks in a static array of seven Linkage cells, links once on first use, and caches either the
 * linked value or the LinkageError. The cells are 0 for the constructor site, 1 for the bootstrap
 * handle, 2 for the constructor handle, 3 for the run site, 4 for the run handle, 5 for the init
 * site and 6 for the init handle.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Notifies a {@link Call.Callback} that the conferenceable calls of a {@link Call} changed.
 */
public class Call$9 implements Runnable, ShadowedObject {

         /**
          * The list passed to the callback is read from this object when run executes, not when
          * the task is built.
          */
         Call outer;
         Call.Callback callback;
         Call call;
     /**
      * Its body is empty, so the constructor assigns the fields itself before dispatching here
      * through cell 0.
      */
     private void $$robo$$android_telecom_Call_9$__constructor__(Call outer,  Call.Callback callback,  Call call) {
     }


     /**
      * Reached through the call site cached in cell 3, whose handle from cell 4 points at this
      * private method.
      */
     private final void $$robo$$android_telecom_Call_9$run() {
       callback.onConferenceableCallsChanged(call, outer.mUnmodifiableConferenceableCalls);
     }

   private void __constructor__(Call outer, Call.Callback callback, Call call) {
    $$robo$$android_telecom_Call_9$__constructor__(outer, callback, call);
  }

    /**
     * The fields are set before $$robo$init and linkConstructor, so the instance handed to both
     * already carries its outer, callback and call.
     */
    Call$9(Call outer, Call.Callback callback, Call call) {
      this.outer = outer;
      this.callback = callback;
      this.call = call;
      $$robo$init();
      // Dispatches the constructor body through Robolectric's invokedynamic bootstrap
      linkConstructor(this, outer, callback, call);
    }

    /**
     * {@inheritDoc}
     */
    @Override
   public void run() {
    // The first call links cell 3, and later calls on any instance reuse that cached call site.
    linkRun(this);
  }


  /* LINKING INFRASTRUCTURE */

  public Call$9() {
    // Leaves outer, callback and call null and only attaches the Robolectric data.
    $$robo$init();
  }

  /**
    * Robolectric data attached to this instance.
    **/
  public transient Object __robo_data__;

  /**
    * Initializes the Robolectric data of this instance once.
    */
  protected void $$robo$init() {
    // The null check gives one initialization per instance; if linkInit returns null, the next
    // call runs it again.
    if(this.__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Caches one linking result; the cells array is static, so all instances share each link and
   * each cached failure.
   */
  private static final class Linkage {

    /**
     * Linkage cells for each infrastructure site
     **/
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    /**
     * Stores either a linked value, or null in the case the linking operation threw an exception.
     **/
    final Object value;
    /**
     * Stores the exception thrown by the linking operation, else null on success. 
     */
    final LinkageError error;

    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Sets the linkage for this callsite. In the case of concurrent initialization, 
     * only the first stored linkage is retained.
     */
    static Linkage keep(int site, Object value, LinkageError error) {
      // compareAndSet writes only into an empty cell, so if two threads link cell 3 at once, both
      // return the first stored Linkage and use the same call site or error.
      cells.compareAndSet(site, null, new Linkage(value, error));
      return cells.get(site);
    }

    /**
     * Returns the value of the linkage operation, where an exception thrown by the linkage
     * operation is yielded at each successive attempt to re-link.
     */
    Object get() {
      // Returning the same stored error each time means a failed link is not retried, and every
      // later call fails the same way.
      if (error != null) {
        throw error;
      }
      return this.value;
    }

    /**
     * argv holds the lookup, the name, the expected MethodType and any extra bootstrap arguments;
     * a CallSite whose target type differs from argv[2] is rejected.
     */
    static Object site(MethodHandle bootstrap, Object... argv) {
      try {
        Object value = bootstrap.invokeWithArguments(argv);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        if(!((CallSite) value).getTarget().type().equals(argv[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch(Error e) {
          throw e;
      } catch (Throwable t) {
          throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... argv) {
      try {
        // Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
        // parameters, then casts its result through an identity handle of the class in argv[2].
        if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) argv[2]).invoke(bootstrap.invokeWithArguments(argv));  
      } catch(Error e) {
        throw e;
      } catch (Throwable t) {
          throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective lookup failure to the matching error, e.g. NoSuchMethodException to
     * NoSuchMethodError; other kinds become IncompatibleClassChangeError, and a LinkageError cause
     * is returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      } else {
        LinkageError cause = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          cause = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          cause = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          cause = new NoSuchFieldError(e.getMessage());
        }
        // The chained cause is the exception's own cause when present, otherwise the exception
        // itself.
        cause.initCause(e.getCause() == null? e : e.getCause());
        return cause;
      }
    }

    /**
     * The cast to T is erased, so any throwable, checked ones included, is rethrown unwrapped; the
     * RuntimeException return type only lets callers write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  
  }


  private static void linkConstructor(Call$9 instance, Call outer, Call.Callback callback, Call call) {
    Linkage result = Linkage.cells.get(0);
    if (result == null) {
      try {
        // Cached errors thrown by bootstrapHandle or constructorHandle are LinkageErrors too, so
        // they land in cell 0 as well.
        result = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch(LinkageError e) {
        result = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the exact type (Call$9, Call, Call.Callback, Call)void, which the CallSite
    // cast and the static argument types supply.
    try {
      ((CallSite) result.get()).getTarget().invokeExact(instance, outer, callback, call);
    } catch(Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage result = Linkage.cells.get(1);
    if(result == null) {
      try {
        // The bootstrap type ends in an int, which the trailing 0 passed by linkConstructor and
        // linkRun fills.
        result = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        result = Linkage.keep(1,  null, Linkage.failure(e));
      } catch (LinkageError e) {
        result = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) result.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorType() {
    return MethodType.methodType(Void.TYPE, new Class<?>[]{Call$9.class, Call.class, Call.Callback.class, Call.class});
  }

  private static MethodHandle constructorHandle() {
    Linkage result = Linkage.cells.get(2);
    if(result == null) {
      try {
        // findSpecial prepends the receiver, so the (Call, Call.Callback, Call)void target type
        // becomes (Call$9, Call, Call.Callback, Call)void, matching constructorType.
        result = Linkage.keep(2, MethodHandles.lookup().findSpecial(Call$9.class, "$$robo$$android_telecom_Call_9$__constructor__", constructorTargetType(), Call$9.class), null);
      } catch(ReflectiveOperationException e) {
        result = Linkage.keep(2, null, Linkage.failure(e));
      } catch(LinkageError e) {
        result = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) result.get();
  }

  private static MethodType constructorTargetType() {
    return MethodType.methodType(Void.TYPE, new Class<?>[]{Call.class, Call.Callback.class, Call.class});
  }


  private static void linkRun(Call$9 instance) {
    Linkage result = Linkage.cells.get(3);
    if (result == null) {
      try {
        // Same steps as linkConstructor, using cell 3 for the site and cell 4 for the target
        // handle.
        result = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
      } catch(LinkageError e) {
        result = Linkage.keep(3, null, e);
      }
    }
    try {
      ((CallSite) result.get()).getTarget().invokeExact(instance);
    } catch(Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType runType() {
    return MethodType.methodType(Void.TYPE, new Class<?>[]{Call$9.class});
  }

  private static MethodHandle runHandle() {
    Linkage result = Linkage.cells.get(4);
    if(result == null) {
      try {
        // The receiver turns runTargetType's ()void into (Call$9)void, which equals runType.
        result = Linkage.keep(4, MethodHandles.lookup().findSpecial(Call$9.class, "$$robo$$android_telecom_Call_9$run", runTargetType(), Call$9.class), null);
      } catch(ReflectiveOperationException e) {
        result = Linkage.keep(4, null, Linkage.failure(e));
      } catch(LinkageError e) {
        result = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) result.get();
  }

  private static MethodType runTargetType() {
    return MethodType.methodType(Void.TYPE, new Class<?>[]{});
  }


  private static Object linkInit(Call$9 instance) {
    Linkage result = Linkage.cells.get(5);
    if(result == null) {
      try {
        // bootstrapInit takes only the lookup, name and type, so site gets three arguments and
        // argv[2] is initType.
        result = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        result = Linkage.keep(5, null, e);
      }
    }
    try {
      // The cast to Object sets the call type to (Call$9)Object, matching initType, and the result
      // becomes __robo_data__.
      return (Object) ((CallSite) result.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
          throw Linkage.pass(t);
    }
  }

  private static MethodHandle initHandle() {
    Linkage result = Linkage.cells.get(6);
    if (result == null) {
      try {
        result = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch(ReflectiveOperationException e) {
        result = Linkage.keep(6, null, Linkage.failure(e));
      } catch(LinkageError e) {
        result = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) result.get();
  }

  private static MethodType initBootstrapType() {
   return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class<?>[]{Call$9.class});
  }

}
