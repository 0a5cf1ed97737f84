/*
 * Implements a Parcelable creator for FragmentManagerState whose constructor and public methods do
 * not run their bodies directly. Each one goes through a call site that InvokeDynamicSupport's
 * bootstrap method builds around a findSpecial handle to the matching private $$robo$$ body
 * method. Call sites and handles are linked lazily on first use. Each result, or the LinkageError
 * raised while linking it, is cached in its own slot of CallSiteLinker's shared nine-slot atomic
 * array, so a failed link rethrows the same error on later calls. The constructor runs
 * $$robo$init, which fills __robo_data__ through the bootstrapInit call site, before it invokes
 * the constructor call site.
 */
package android.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class,"
        + " adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or"
        + " enhancing a Robolectric Shadow for it")
public class FragmentManagerState$1 implements Parcelable.Creator<FragmentManagerState>,
    ShadowedObject {
  /**
   * Holds the object returned by the initializing call site. It is written only while null and is
   * exposed through $$robo$getData.
   */
  public transient Object __robo_data__;

  @SuppressWarnings("init") private void $$robo$$android_app_FragmentManagerState_1$__constructor__() {
  }

  /**
   * Body reached through the handle cached in cell 4, which the createFromParcel call site in cell
   * 3 targets.
   */
  private final FragmentManagerState $$robo$$android_app_FragmentManagerState_1$createFromParcel(
      Parcel in) {
    return new FragmentManagerState(in);
  }

  /**
   * Body reached through the handle in cell 6. A negative size makes the array creation throw
   * NegativeArraySizeException.
   */
  private final FragmentManagerState[] $$robo$$android_app_FragmentManagerState_1$newArray(
      int size) {
    return new FragmentManagerState[size];
  }
  
  /**
   * Runs the empty constructor body directly, not through the call site in cell 0.
   */
  private void __constructor__() {
    $$robo$$android_app_FragmentManagerState_1$__constructor__();
  }

  /**
   * $$robo$init runs first, so __robo_data__ is set before the constructor call site in cell 0 is
   * linked or invoked.
   */
  @SuppressWarnings("init") FragmentManagerState$1() {
    $$robo$init();
    
    bootstrapConstructor(this);
  }

  @java.lang.Override
  public FragmentManagerState createFromParcel(Parcel parcel) {
    // Passes this explicitly to the static two-argument overload, which dispatches through the
    // call site in cell 3.
    return createFromParcel(this, parcel);
  }

  @java.lang.Override
  public FragmentManagerState[] newArray(int i) {
    return newArray(this, i);
  }

  /**
   * The null check means repeated calls do not replace data that is already stored.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initializing(this);
    }
  }

  @java.lang.Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use this links cell 0 with the arguments (lookup, "__constructor__", constructorType,
   * constructorHandle, 0). Only LinkageError is cached, because link turns any non-Error failure
   * into BootstrapMethodError, which is a LinkageError. If the cell is already filled, get either
   * returns the call site or rethrows the cached error.
   */
  private static void bootstrapConstructor(FragmentManagerState$1 self) {
    CallSiteLinker value;
    if ((value=CallSiteLinker.cells.get(0)) == null) {
      try {
        value = CallSiteLinker.store(0, CallSiteLinker.link(bootstrapMethod(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch(LinkageError x) {
        value = CallSiteLinker.store(0, null, x);
      }
    }
    try {
      ((CallSite) value.get()).getTarget().invokeExact(self);
    } catch(Throwable x) {
      // rethrow always throws, so this throw statement only satisfies the compiler. Checked
      // exceptions from the target escape unwrapped.
      throw CallSiteLinker.<RuntimeException>rethrow(x);
    }
  }

  /**
   * Cell 1 caches the static bootstrap handle that cells 0, 3 and 5 share. A reflective failure is
   * stored as its LinkageError equivalent.
   */
  private static MethodHandle bootstrapMethod() {
    CallSiteLinker value;
    if ((value=CallSiteLinker.cells.get(1)) == null) {
      try {
        value = CallSiteLinker.store(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch(ReflectiveOperationException x) {
        value = CallSiteLinker.store(1, null, CallSiteLinker.toLinkageError(x));
      } catch(LinkageError x) {
        value = CallSiteLinker.store(1, null, x);
      }
    }
    return (MethodHandle) value.get();
  }

  @SuppressWarnings("OtherObjectTypes")
  private static MethodType bootstrapType() {
    // These five parameter types match the five arguments that link forwards: lookup, name, site
    // type, target handle and the int 0.
    Class<?>[] arr = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, arr);
  }

  @SuppressWarnings("OtherObjectTypes")
  private static MethodType constructorType() {
    Class<?>[] arr = new Class<?>[]{FragmentManagerState$1.class};
    return MethodType.methodType(void.class, arr);
  }

  /**
   * findSpecial with this class as the special caller binds the private body without virtual
   * dispatch. Because the receiver is prepended, the handle's type becomes
   * (FragmentManagerState$1)void, which equals constructorType, so link's type check passes.
   */
  private static MethodHandle constructorHandle() {
    CallSiteLinker value;
    if ((value=CallSiteLinker.cells.get(2)) == null) {
      try {
        value = CallSiteLinker.store(2, MethodHandles.lookup().findSpecial(FragmentManagerState$1.class, "$$robo$$android_app_FragmentManagerState_1$__constructor__", noArgVoidType(), FragmentManagerState$1.class), null);
      } catch(ReflectiveOperationException x) {
        value = CallSiteLinker.store(2, null, CallSiteLinker.toLinkageError(x));
      } catch(LinkageError x) {
        value = CallSiteLinker.store(2, null, x);
      }
    }
    return (MethodHandle) value.get();
  }

  @SuppressWarnings("OtherObjectTypes")
  private static MethodType noArgVoidType() {
    Class<?>[] arr = new Class<?>[]{};
    return MethodType.methodType(void.class, arr);
  }

  /**
   * The pattern is the same as the constructor's, using cell 3. link compares the target type
   * against createFromParcelSiteType, that is (FragmentManagerState$1,
   * Parcel)FragmentManagerState.
   */
  private static FragmentManagerState createFromParcel(
      FragmentManagerState$1 self, Parcel parcel) {
    CallSiteLinker value;
    if ((value=CallSiteLinker.cells.get(3)) == null) {
      try {
        value = CallSiteLinker.store(3, CallSiteLinker.link(bootstrapMethod(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch(LinkageError x) {
        value = CallSiteLinker.store(3, null, x);
      }
    }
    try {
      // The cast makes the invokeExact call-site type exactly match the target's type. Without it,
      // invokeExact would throw WrongMethodTypeException.
      return (FragmentManagerState) ((CallSite) value.get()).getTarget().invokeExact(self, parcel);
    } catch(Throwable x) {
      throw CallSiteLinker.<RuntimeException>rethrow(x);
    }
  }

  @SuppressWarnings("OtherObjectTypes")
  private static MethodType createFromParcelSiteType() {
    Class<?>[] arr = new Class<?>[]{FragmentManagerState$1.class, Parcel.class};
    return MethodType.methodType(FragmentManagerState.class, arr);
  }

  /**
   * Cell 4 holds the body handle. With the receiver prepended its type matches
   * createFromParcelSiteType.
   */
  private static MethodHandle createFromParcelHandle() {
    CallSiteLinker value;
    if ((value=CallSiteLinker.cells.get(4)) == null) {
      try {
        value = CallSiteLinker.store(4, MethodHandles.lookup().findSpecial(FragmentManagerState$1.class, "$$robo$$android_app_FragmentManagerState_1$createFromParcel", parcelToStateType(), FragmentManagerState$1.class), null);
      } catch(ReflectiveOperationException x) {
        value = CallSiteLinker.store(4, null, CallSiteLinker.toLinkageError(x));
      } catch(LinkageError x) {
        value = CallSiteLinker.store(4, null, x);
      }
    }
    return (MethodHandle) value.get();
  }

  @SuppressWarnings("OtherObjectTypes")
  private static MethodType parcelToStateType() {
    Class<?>[] arr = new Class<?>[]{Parcel.class};
    return MethodType.methodType(FragmentManagerState.class, arr);
  }

  /**
   * The same scheme applies with cell 5 for the site and cell 6 for the body. The cast in the
   * return keeps invokeExact's types exact.
   */
  private static FragmentManagerState[] newArray(FragmentManagerState$1 self, int size) {
    CallSiteLinker value;
    if ((value=CallSiteLinker.cells.get(5)) == null) {
      try {
        value = CallSiteLinker.store(5, CallSiteLinker.link(bootstrapMethod(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch(LinkageError x) {
        value = CallSiteLinker.store(5, null, x);
      }
    }
    try {
      return (FragmentManagerState[]) ((CallSite) value.get()).getTarget().invokeExact(self, size);
    } catch(Throwable x) {
      throw CallSiteLinker.<RuntimeException>rethrow(x);
    }
  }

  @SuppressWarnings("OtherObjectTypes")
  private static MethodType newArraySiteType() {
    Class<?>[] arr = new Class<?>[]{FragmentManagerState$1.class, int.class};
    return MethodType.methodType(FragmentManagerState[].class, arr);
  }

  private static MethodHandle newArrayHandle() {
    CallSiteLinker value;
    if ((value=CallSiteLinker.cells.get(6)) == null) {
      try {
        value = CallSiteLinker.store(6, MethodHandles.lookup().findSpecial(FragmentManagerState$1.class, "$$robo$$android_app_FragmentManagerState_1$newArray", intToArrayType(), FragmentManagerState$1.class), null);
      } catch(ReflectiveOperationException x) {
        value = CallSiteLinker.store(6, null, CallSiteLinker.toLinkageError(x));
      } catch(LinkageError x) {
        value = CallSiteLinker.store(6, null, x);
      }
    }
    return (MethodHandle) value.get();
  }

  @SuppressWarnings("OtherObjectTypes")
  private static MethodType intToArrayType() {
    Class<?>[] arr = new Class<?>[]{int.class};
    return MethodType.methodType(FragmentManagerState[].class, arr);
  }

  /**
   * Cell 7 is linked with bootstrapInit and only three arguments, so link checks the target
   * against initType, that is (FragmentManagerState$1)Object.
   */
  private static Object initializing(FragmentManagerState$1 self) {
    CallSiteLinker value;
    if ((value=CallSiteLinker.cells.get(7)) == null) {
      try {
        value = CallSiteLinker.store(7, CallSiteLinker.link(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch(LinkageError x) {
        value = CallSiteLinker.store(7, null, x);
      }
    }
    try {
      return (Object) ((CallSite) value.get()).getTarget().invokeExact(self);
    } catch(Throwable x) {
      throw CallSiteLinker.<RuntimeException>rethrow(x);
    }
  }

  /**
   * Cell 8 caches the bootstrapInit handle, whose three parameters match the arguments passed to
   * link for cell 7.
   */
  private static MethodHandle bootstrapInitHandle() {
    CallSiteLinker value;
    if ((value=CallSiteLinker.cells.get(8)) == null) {
      try {
        value = CallSiteLinker.store(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch(ReflectiveOperationException x) {
        value = CallSiteLinker.store(8, null, CallSiteLinker.toLinkageError(x));
      } catch(LinkageError x) {
        value = CallSiteLinker.store(8, null, x);
      }
    }
    return (MethodHandle) value.get();
  }

  @SuppressWarnings("OtherObjectTypes")
  private static MethodType bootstrapInitType() {
    Class<?>[] arr = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, arr);
  }

  @SuppressWarnings("OtherObjectTypes")
  private static MethodType initType() {
    Class<?>[] arr = new Class<?>[]{FragmentManagerState$1.class};
    return MethodType.methodType(Object.class, arr);
  }

  /** Lazily links call sites and method handles, caching each result or failure in its own cell. */
  @SuppressWarnings("type")
  private static final class CallSiteLinker {
    /**
     * Slots 0 to 8 are each written at most once. Null means the slot is not yet linked.
     */
    @SuppressWarnings("ImmutableMemberCollection")
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker>(9);
    /**
     * Holds the linked call site or handle. It is ignored whenever error is set.
     */
    final Object value;
    final LinkageError error;
    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * compareAndSet lets only the first writer fill a slot. Reading the slot back means racing
     * threads all get the same stored outcome, even if another thread won.
     */
    static CallSiteLinker store(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new CallSiteLinker(value, error));
      return cells.get(i);
    }
    /**
     * A cached error is thrown again on every call, so a failed link never retries.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * args[2] must be the expected site type. For example, for cell 5 the target must be
     * (FragmentManagerState$1, int)FragmentManagerState[]. Errors pass through unchanged and any
     * other throwable becomes BootstrapMethodError.
     */
    static Object link(MethodHandle bootstrapMethod, Object... args) {
      try {
        Object ret = bootstrapMethod.invokeWithArguments(args);
        if (!(ret instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) ret).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return ret;
      } catch (Error rethrow) {
        throw rethrow;
      } catch (Throwable badBootstrap) {
        throw new BootstrapMethodError(badBootstrap);
      }
    }
    /**
     * Requires a bootstrap method with at least two parameters and a Lookup first. Its result is
     * converted through the identity handle of the class in args[2], so a mismatched result raises
     * ClassCastException, which is wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrapMethod, Object... args) {
      try {
        if (bootstrapMethod.type().parameterCount() < 2
            || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class) args[2])
            .invoke(bootstrapMethod.invokeWithArguments(args));
      } catch (Error rethrow) {
        throw rethrow;
      } catch (Throwable badBootstrap) {
        throw new BootstrapMethodError(badBootstrap);
      }
    }
    /**
     * A cause that is already a LinkageError is returned as is. Otherwise the default is
     * IncompatibleClassChangeError, replaced by the error matching the exception subtype. For
     * example, a NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is
     * that exception.
     */
    static LinkageError toLinkageError(ReflectiveOperationException x) {
      if (x.getCause() instanceof LinkageError) {
        return (LinkageError) x.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(x.getMessage());
      if (x instanceof IllegalAccessException) {
        error = new IllegalAccessError(x.getMessage());
      }
      if (x instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(x.getMessage());
      }
      if (x instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(x.getMessage());
      }
      error.initCause(x.getCause()==null ? x : x.getCause());
      return error;
    }

    /**
     * T is erased, so the unchecked cast lets any throwable, checked or not, propagate without
     * wrapping. The method never returns normally.
     */
    static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
      throw (T)x;
    }
  }
}
