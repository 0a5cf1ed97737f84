/*
 * Rebuilds SparseRectFArray objects from a Parcel and allocates arrays of them, as a
 * Parcelable.Creator that also implements Robolectric's ShadowedObject. Each public method
 * forwards to a static link method. On first use that method bootstraps a CallSite through
 * InvokeDynamicSupport, bound to a private body, then invokes the site's target with exact types.
 * Results and linkage errors are kept in the nine-slot CallSiteLinkage table, so linking happens
 * once per slot. Construction fills the per-instance data before it runs the linked constructor
 * body.
 */
package android.view.inputmethod;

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
 * The ShadowedObject interface requires the data accessor backed by __robo_data__; the annotation
 * carries advice text for the Error Prone checker.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SparseRectFArray$1
    implements android.os.Parcelable.Creator<SparseRectFArray>, ShadowedObject {
  /**
   * constructorHandle finds this empty body by its exact name; a rename makes slot 2, and through
   * it slot 0, cache a NoSuchMethodError.
   */
  private void $$robo$$android_view_inputmethod_SparseRectFArray_1$__constructor__() {
    // Does nothing.
  }

  /**
   * Decoding is done by the SparseRectFArray Parcel constructor; this body runs through the slot 3
   * call site rather than by a direct call.
   */
  private final SparseRectFArray $$robo$$android_view_inputmethod_SparseRectFArray_1$createFromParcel(
      android.os.Parcel parcel) {
    return new SparseRectFArray(parcel);
  }

  /**
   * A negative size throws NegativeArraySizeException, which pass rethrows unchanged to the
   * caller.
   */
  private final SparseRectFArray[] $$robo$$android_view_inputmethod_SparseRectFArray_1$newArray(
      int size) {
    return new SparseRectFArray[size];
  }

  private void __constructor__() {
    $$robo$$android_view_inputmethod_SparseRectFArray_1$__constructor__();
  }

  /**
   * The data field is filled before the linked constructor site runs.
   */
  SparseRectFArray$1() {
    $$robo$init();
    linkConstructor(this);
  }

  /**
   * Forwards to the slot 3 call site; its target is the one the bootstrap returned after its type
   * was checked.
   */
  @Override
  public SparseRectFArray createFromParcel(android.os.Parcel parcel) {
    return linkCreateFromParcel(this, parcel);
  }

  /**
   * Forwards to the slot 5 call site in the same way.
   */
  @Override
  public SparseRectFArray[] newArray(int size) {
    return linkNewArray(this, size);
  }

  /**
   * Null until $$robo$init stores the init site's result; transient, so Java serialization leaves
   * it out.
   */
  public transient Object __robo_data__;

  /**
   * The init site is invoked only while the field is null, so a stored value is never replaced
   * here.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * First use links slot 0 to a CallSite of type (SparseRectFArray$1)void; any LinkageError is
   * cached there and rethrown by each later construction.
   */
  private static void linkConstructor(SparseRectFArray$1 instance) {
    CallSiteLinkage site = CallSiteLinkage.cells.get(0);
    if (site == null) {
      try {
        site = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      CallSite callsite = (CallSite) site.get();
      MethodHandle target = callsite.getTarget();
      // The static call type must match the target exactly, which site() verified against
      // constructorType.
      target.invokeExact(instance);
    } catch (Throwable thrown) {
      // Checked and unchecked throwables alike are rethrown without wrapping.
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Slot 1 holds the bootstrap handle; a failed lookup is stored as a LinkageError and rethrown on
   * each read.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage site = CallSiteLinkage.cells.get(1);
    if (site == null) {
      try {
        site = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        site = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodType bootstrapType() {
    // Matches the five bootstrap arguments: lookup, name, site type, target handle and the int 0.
    Class[] params = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, params);
  }

  private static MethodType constructorType() {
    Class[] params = { SparseRectFArray$1.class };
    return MethodType.methodType(void.class, params);
  }

  /**
   * With this class as special caller the private body is bound non-virtually; adding the receiver
   * turns ()void into (SparseRectFArray$1)void, which equals constructorType.
   */
  private static MethodHandle constructorHandle() {
    CallSiteLinkage site = CallSiteLinkage.cells.get(2);
    if (site == null) {
      try {
        site = CallSiteLinkage.keep(2, MethodHandles.lookup().findSpecial(SparseRectFArray$1.class, "$$robo$$android_view_inputmethod_SparseRectFArray_1$__constructor__", emptyVoidType(), SparseRectFArray$1.class), null);
      } catch (ReflectiveOperationException error) {
        site = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(2, null, error);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodType emptyVoidType() {
    Class[] params = { };
    return MethodType.methodType(void.class, params);
  }

  /**
   * Links slot 3 the same way as slot 0, with site type (SparseRectFArray$1,
   * Parcel)SparseRectFArray.
   */
  private static SparseRectFArray linkCreateFromParcel(SparseRectFArray$1 instance, android.os.Parcel parcel) {
    CallSiteLinkage site = CallSiteLinkage.cells.get(3);
    if (site == null) {
      try {
        site = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      CallSite callsite = (CallSite) site.get();
      MethodHandle target = callsite.getTarget();
      // The cast fixes the call's return type; any other type fails with WrongMethodTypeException.
      return (SparseRectFArray) target.invokeExact(instance, parcel);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class[] params = { SparseRectFArray$1.class, android.os.Parcel.class };
    return MethodType.methodType(SparseRectFArray.class, params);
  }

  /**
   * (Parcel)SparseRectFArray plus the receiver gives (SparseRectFArray$1, Parcel)SparseRectFArray,
   * the type site() checks for slot 3.
   */
  private static MethodHandle createFromParcelHandle() {
    CallSiteLinkage site = CallSiteLinkage.cells.get(4);
    if (site == null) {
      try {
        site = CallSiteLinkage.keep(4, MethodHandles.lookup().findSpecial(SparseRectFArray$1.class, "$$robo$$android_view_inputmethod_SparseRectFArray_1$createFromParcel", createFromParcelType(), SparseRectFArray$1.class), null);
      } catch (ReflectiveOperationException error) {
        site = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(4, null, error);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodType createFromParcelType() {
    Class[] params = { android.os.Parcel.class };
    return MethodType.methodType(SparseRectFArray.class, params);
  }

  /**
   * Slot 5 links a site typed (SparseRectFArray$1, int)SparseRectFArray[], bound to the handle in
   * slot 6.
   */
  private static SparseRectFArray[] linkNewArray(SparseRectFArray$1 instance, int size) {
    CallSiteLinkage site = CallSiteLinkage.cells.get(5);
    if (site == null) {
      try {
        site = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(5, null, error);
      }
    }
    try {
      CallSite callsite = (CallSite) site.get();
      MethodHandle target = callsite.getTarget();
      // The int is passed unboxed, so the call type matches newArraySiteType.
      return (SparseRectFArray[]) target.invokeExact(instance, size);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    Class[] params = { SparseRectFArray$1.class, int.class };
    return MethodType.methodType(SparseRectFArray[].class, params);
  }

  private static MethodHandle newArrayHandle() {
    CallSiteLinkage site = CallSiteLinkage.cells.get(6);
    if (site == null) {
      try {
        site = CallSiteLinkage.keep(6, MethodHandles.lookup().findSpecial(SparseRectFArray$1.class, "$$robo$$android_view_inputmethod_SparseRectFArray_1$newArray", newArrayType(), SparseRectFArray$1.class), null);
      } catch (ReflectiveOperationException error) {
        site = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(6, null, error);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodType newArrayType() {
    Class[] params = { int.class };
    return MethodType.methodType(SparseRectFArray[].class, params);
  }

  /**
   * Slot 7 goes through bootstrapInit with no target handle; its site type
   * (SparseRectFArray$1)Object yields the per-instance data.
   */
  private static Object linkInit(SparseRectFArray$1 instance) {
    CallSiteLinkage site = CallSiteLinkage.cells.get(7);
    if (site == null) {
      try {
        site = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(7, null, error);
      }
    }
    try {
      CallSite callsite = (CallSite) site.get();
      MethodHandle target = callsite.getTarget();
      return (Object) target.invokeExact(instance);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Slot 8 caches the bootstrapInit handle, with the same error mapping as slot 1.
   */
  private static MethodHandle bootstrapInitHandle() {
    CallSiteLinkage site = CallSiteLinkage.cells.get(8);
    if (site == null) {
      try {
        site = CallSiteLinkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        site = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(8, null, error);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodType bootstrapInitType() {
    Class[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, params);
  }

  private static MethodType initSiteType() {
    Class[] params = { SparseRectFArray$1.class };
    return MethodType.methodType(Object.class, params);
  }

  /**
   * One entry per slot, each either a value or a LinkageError; the table is static and shared by
   * all instances.
   */
  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first stored entry wins; rereading after compareAndSet hands a thread that lost a race
     * the entry already stored.
     */
    static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
      cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
      return cells.get(idx);
    }

    /**
     * Throwing the stored error on each read keeps a failed slot failed.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The bootstrap result must be a CallSite whose target type equals arguments[2]; a mismatch
     * throws WrongMethodTypeException, which is wrapped in BootstrapMethodError so callers cache
     * it as a LinkageError.
     */
    static Object site(MethodHandle bootstrapMethod, Object... arguments) {
      try {
        Object result = bootstrapMethod.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (! ((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrapMethod, Object... arguments) {
      try {
        if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class) arguments[2]).invoke(bootstrapMethod.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * A LinkageError cause is returned directly; otherwise the exception type chooses
     * NoSuchMethodError, IllegalAccessError, NoSuchFieldError, or IncompatibleClassChangeError by
     * default.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      // Chains the underlying cause when present, else the reflective exception.
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    /**
     * T infers as RuntimeException, letting any Throwable escape without a throws clause; the
     * method never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
      throw (T) value;
    }

  }
}
