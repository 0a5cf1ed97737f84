/*
 * Rebuilds CallAudioState objects from a Parcel and makes typed arrays of them, acting as the
 * Parcelable.Creator for that class. Each public entry point goes through a dynamically linked
 * call site rather than calling its body directly. A public method such as createFromParcel calls
 * a static *Site helper. On first use, that helper has InvokeDynamicSupport.bootstrap build a
 * CallSite aimed at the matching private $$robo$$ body and caches it in a Linkage slot, and later
 * calls reuse that slot. Construction first fills __robo_data__ through the bootstrapInit site and
 * then runs the constructor site; all nine slots live in the static Linkage.cells array, so they
 * are shared by every instance.
 */
package android.telecom;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    "This class is final. Consider either:\n"
      + "1. Using the real class.\n"
      + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
      + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public
 class CallAudioState$1  implements android.os.Parcelable.Creator<CallAudioState>, ShadowedObject  {private void $$robo$$android_telecom_CallAudioState_1$__constructor__() {
    }

        /**
         * Reads the fields positionally in a fixed order: one byte for the mute flag, then the
         * route int, then the supported-route mask int. Any nonzero byte counts as muted, so a
         * byte of 1 or of 2 both give true and only 0 gives false. Because route and mask are both
         * plain ints read by position, a parcel laid out in another order would swap them
         * silently.
         */
        private final CallAudioState $$robo$$android_telecom_CallAudioState_1$createFromParcel(android.os.Parcel in) {
        boolean isMuted=(in.readByte()!=0);
            int route=in.readInt();
            int supportedRouteMask=in.readInt();
            return new CallAudioState(isMuted,route,supportedRouteMask);

}

        /**
         * Every slot of the new array starts null. A size of 0 gives an empty array, and a
         * negative size throws NegativeArraySizeException.
         */
        private final CallAudioState[] $$robo$$android_telecom_CallAudioState_1$newArray(int size) {
        return new CallAudioState[size];
    }

    /**
     * Forwards to the $$robo$$ constructor body, which has an empty body here.
     */
    private void __constructor__() {
        $$robo$$android_telecom_CallAudioState_1$__constructor__();
    }

    /**
     * Fills __robo_data__ before running the constructor site, so the per-instance data exists
     * before any constructor body executes.
     */
    CallAudioState$1() {$$robo$init();
        constructorSite(this);
    }

  /**
   * Delegates to the linked call site in slot 3 instead of the body, so whatever target
   * InvokeDynamicSupport bound is what reads the parcel.
   */
  @Override
  public CallAudioState createFromParcel(Parcel parcel) {
    return createFromParcelSite(this, parcel);
  }

  /**
   * Takes the same route as createFromParcel, through the newArray site in slot 5.
   */
  @Override
  public CallAudioState[] newArray(int size) {
    return newArraySite(this, size);
  }

    /**
     * Runs the init site only while __robo_data__ is still null, so later calls keep data already
     * stored; if the site returns null, the next call tries again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    
/**
 * Links slot 0 on first use, then invokes the bound target with this instance. A failed bootstrap
 * is cached too, so each later construction rethrows the same LinkageError instead of retrying.
 * The (CallSite) cast and the single instance argument must match constructorType exactly, because
 * invokeExact compares the call's static shape with the target type.
 */
private static void constructorSite(CallAudioState$1 instance) {
    final AtomicReferenceArray<Linkage> siteLinkage = Linkage.cells;
  
    Linkage linkage = siteLinkage.get(0);
    if (linkage == null) {
      try {
        // The trailing implementation handle and 0 are the extra bootstrap arguments that
        // bootstrapType declares after Lookup, String and MethodType.
        Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0);
        linkage = Linkage.keep(0, value, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
    }
  
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable error) {
      // pass rethrows the throwable unchanged, checked ones included, so callers see the target's
      // own exception rather than a wrapper.
      throw Linkage.pass(error);
    }
  }
  
  /**
   * Resolves InvokeDynamicSupport.bootstrap once and caches it in slot 1. A lookup failure becomes
   * a cached LinkageError via failure, so every later call throws it from get.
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
    Class<?>[] parameters = new Class<?>[] { CallAudioState$1.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * findSpecial with this class as caller binds straight to the private body. The handle it
   * returns takes the receiver as its first parameter, giving (CallAudioState$1)void to match
   * constructorType. It is cached in slot 2.
   */
  private static MethodHandle constructorImplHandle() {
    final AtomicReferenceArray<Linkage> siteLinkage = Linkage.cells;
  
    Linkage linkage = siteLinkage.get(2);
    if (linkage == null) {
      try {
        MethodHandle value = MethodHandles.lookup().findSpecial(CallAudioState$1.class, "$$robo$$android_telecom_CallAudioState_1$__constructor__", emptyVoidType(), CallAudioState$1.class);
        linkage = Linkage.keep(2, value, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(2, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
  
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType emptyVoidType() {
    Class<?>[] parameters = new Class<?>[] {  };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * Follows the same pattern as constructorSite, with slot 3 for the call site and slot 4 for the
   * body handle. The body handle's (Parcel)CallAudioState type gains the receiver from
   * findSpecial, which is why the site type starts with CallAudioState$1.
   */
  private static CallAudioState createFromParcelSite(CallAudioState$1 instance, Parcel in) {
    final AtomicReferenceArray<Linkage> siteLinkage = Linkage.cells;
  
    Linkage linkage = siteLinkage.get(3);
    if (linkage == null) {
      try {
        Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelImplHandle(), 0);
        linkage = Linkage.keep(3, value, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
  
    CallAudioState result;
    try {
      // The cast sets the return type that invokeExact expects. If the call were typed as
      // returning Object instead, it would not match the site type and would throw
      // WrongMethodTypeException.
      result = (CallAudioState) ((CallSite) linkage.get()).getTarget().invokeExact(instance, in);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  
    return result;
  }
  
  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = new Class<?>[] { CallAudioState$1.class, Parcel.class };
    return MethodType.methodType(CallAudioState.class, parameters);
  }
  
  private static MethodHandle createFromParcelImplHandle() {
    final AtomicReferenceArray<Linkage> siteLinkage = Linkage.cells;
  
    Linkage linkage = siteLinkage.get(4);
    if (linkage == null) {
      try {
        MethodHandle value = MethodHandles.lookup().findSpecial(CallAudioState$1.class, "$$robo$$android_telecom_CallAudioState_1$createFromParcel", createFromParcelImplType(), CallAudioState$1.class);
        linkage = Linkage.keep(4, value, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
  
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType createFromParcelImplType() {
    Class<?>[] parameters = new Class<?>[] { Parcel.class };
    return MethodType.methodType(CallAudioState.class, parameters);
  }
  
  /**
   * Slots 5 and 6 hold the newArray site and its body handle; the size int is passed through
   * unchanged.
   */
  private static CallAudioState[] newArraySite(CallAudioState$1 instance, int i) {
    final AtomicReferenceArray<Linkage> siteLinkage = Linkage.cells;
  
    Linkage linkage = siteLinkage.get(5);
    if (linkage == null) {
      try {
        Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayImplHandle(), 0);
        linkage = Linkage.keep(5, value, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
  
    CallAudioState[] result;
    try {
      result = (CallAudioState[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, i);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  
    return result;
  }
  
  private static MethodType newArraySiteType() {
    Class<?>[] parameters = new Class<?>[] { CallAudioState$1.class, int.class };
    return MethodType.methodType(CallAudioState[].class, parameters);
  }
  
  private static MethodHandle newArrayImplHandle() {
    final AtomicReferenceArray<Linkage> siteLinkage = Linkage.cells;
  
    Linkage linkage = siteLinkage.get(6);
    if (linkage == null) {
      try {
        MethodHandle value = MethodHandles.lookup().findSpecial(CallAudioState$1.class, "$$robo$$android_telecom_CallAudioState_1$newArray", newArrayImplType(), CallAudioState$1.class);
        linkage = Linkage.keep(6, value, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(6, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
  
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType newArrayImplType() {
    Class<?>[] parameters = new Class<?>[] { int.class };
    return MethodType.methodType(CallAudioState[].class, parameters);
  }
  
  /**
   * Links slot 7 through bootstrapInit with only a name and a type, and no implementation handle.
   * It returns whatever the bound target yields for this instance, which becomes its per-instance
   * data.
   */
  private static Object initSite(CallAudioState$1 instance) {
    final AtomicReferenceArray<Linkage> siteLinkage = Linkage.cells;
  
    Linkage linkage = siteLinkage.get(7);
    if (linkage == null) {
      try {
        Object value = Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType());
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
   * Cached in slot 8 like bootstrapHandle, but it resolves bootstrapInit, whose three-parameter
   * type has no trailing MethodHandle or int.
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
  
  private static MethodType initSiteType() {
    Class<?>[] parameters = new Class<?>[] { CallAudioState$1.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  /**
   * Holds one linking result per numbered slot of the static cells array: either a value, or the
   * LinkageError that linking threw. The slots are 0 constructor site, 1 bootstrap handle, 2
   * constructor body, 3 and 4 createFromParcel, 5 and 6 newArray, 7 init site, 8 bootstrapInit
   * handle. No entry is ever cleared, so both success and failure stay fixed for the class.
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
     * compareAndSet from null keeps only the first entry written to a slot. A thread that loses a
     * race drops its own result and returns the winner's, so all callers share one call site.
     */
    static Linkage keep(int number, Object value, LinkageError error) {
      cells.compareAndSet(number, null, new Linkage(value, error));
      return cells.get(number);
    }
  
    /**
     * Rethrows the stored error on every call, so a slot holding an error never yields a value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
  
    /**
     * Calls the bootstrap with the given arguments and checks that it returned a CallSite whose
     * target type equals arguments[2], the requested MethodType. Errors propagate unchanged. Any
     * other throwable, including the ClassCastException or WrongMethodTypeException thrown here,
     * is wrapped in BootstrapMethodError, which callers then cache as a LinkageError.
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
     * Requires a bootstrap whose first parameter is Lookup and that takes at least two parameters.
     * It then passes the bootstrap's result through an identity handle for the class in
     * arguments[2], which converts or casts it to that type. Failures are wrapped as in site.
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
     * Maps a reflective lookup failure to a matching LinkageError: IllegalAccessException to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError. If the exception
     * already wraps a LinkageError, that error is returned as is.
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
        
        // Chains the underlying cause when there is one, and otherwise the reflective exception
        // itself, so the trace of the real failure is kept.
        error.initCause(cause.getCause() == null ? cause : cause.getCause());
        return error;
     }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
      throw (T) ex;
    }
  }
  
/**
 * Holds the per-instance data from the init site; transient keeps it out of Java serialization,
 * and $$robo$getData returns it.
 */
public transient Object __robo_data__;

}
