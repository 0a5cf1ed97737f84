/*
 * Implements the Parcelable.Creator for TransceiveResult, with its constructor, createFromParcel
 * and newArray all routed through lazily linked CallSites from Robolectric's InvokeDynamicSupport
 * instead of running their bodies directly. The real bodies are the private $$robo$$-prefixed
 * methods. findSpecial handles to them are handed to the bootstrap, which returns the CallSite
 * whose target is then invoked. The nested Linkage class caches each handle or CallSite, or the
 * LinkageError met while resolving it, in one of nine shared slots. Only the first stored result
 * per slot is kept, so a failure is rethrown on every later call. Construction runs $$robo$init
 * before the constructor site so that __robo_data__ is set first.
 */
package android.nfc;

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

@DoNotMock(
  value =
      "This class is final. Consider either:\n"
          + "1. Using the real class.\n"
          + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
          + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class TransceiveResult$1 implements Parcelable.Creator<TransceiveResult>, ShadowedObject {
  /**
   * Holds what the init call site returns for this instance. It is null until $$robo$init fills
   * it, and transient so Java serialization skips it.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_nfc_TransceiveResult_1$__constructor__() {}

  private final TransceiveResult
      $$robo$$android_nfc_TransceiveResult_1$createFromParcel(Parcel in) {
    // Reads an int result code first. The length and the bytes follow only for RESULT_SUCCESS, so
    // for any other code responseData stays null and nothing more is consumed from the parcel.
    int result = in.readInt();
    byte[] responseData = null;
    // Response data is only present when the result code is RESULT_SUCCESS
    if (result == TransceiveResult.RESULT_SUCCESS) {
      int responseLength = in.readInt();
      // A negative length makes this allocation throw NegativeArraySizeException. A length of 4
      // allocates four bytes, which readByteArray then fills.
      responseData = new byte[responseLength];
      in.readByteArray(responseData);
    }
    return new TransceiveResult(result, responseData);
  }

  private final TransceiveResult[] $$robo$$android_nfc_TransceiveResult_1$newArray(int size) {
    return new TransceiveResult[size];
  }

  private void __constructor__() {
    $$robo$$android_nfc_TransceiveResult_1$__constructor__();
  }

  /**
   * The order matters: __robo_data__ is initialised before the constructor body is dispatched, so
   * the body never runs while it is still null.
   */
  TransceiveResult$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public TransceiveResult createFromParcel(Parcel in) {
    // Goes through call-site cell 3 rather than the private body, so the result comes from
    // whatever target the bootstrap installed.
    return invokeCreateFromParcel(this, in);
  }

  @Override
  public TransceiveResult[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  /**
   * Idempotent once __robo_data__ is non-null, so the init site runs at most once per instance
   * unless it returns null.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use this resolves cell 0 by passing the bootstrap handle, a lookup, the name, the
   * expected type (TransceiveResult$1)void and the body handle to Linkage.site. A LinkageError is
   * cached in place of the site, so every later call rethrows it from get().
   */
  private static void invokeConstructor(final TransceiveResult$1 instance) {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }

    try {
      CallSite cs = (CallSite) linked.get();
      (cs.getTarget()).invokeExact(instance);
      return;

    } catch (Throwable t) {
      // Linkage.pass rethrows any Throwable unchecked, so checked exceptions from the target
      // propagate unwrapped.
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 1 holds the static bootstrap handle that all three method sites share. Reflective
   * failures are turned into the matching LinkageError by Linkage.failure before being cached.
   */
  private static MethodHandle bootstrapHandle() {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Must match the bootstrap's parameter list exactly, or findStatic fails with
   * NoSuchMethodException.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[]{TransceiveResult$1.class});
  }

  /**
   * With this class as the caller, findSpecial binds to the private body without virtual dispatch.
   * The handle takes the receiver as its first argument, giving (TransceiveResult$1)void to match
   * constructorType.
   */
  private static MethodHandle constructorHandle() {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup().findSpecial(TransceiveResult$1.class, "$$robo$$android_nfc_TransceiveResult_1$__constructor__", noArgsType(), TransceiveResult$1.class),
                null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(2, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsType() {
    return MethodType.methodType(void.class, new Class<?>[]{});
  }

  private static TransceiveResult invokeCreateFromParcel(TransceiveResult$1 instance, Parcel in) {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }

    try {
      CallSite cs = (CallSite) linked.get();
      // invokeExact needs the exact type (TransceiveResult$1, Parcel)TransceiveResult, which
      // site() already verified. The casts fix the static call type to match it.
      return (TransceiveResult) (cs.getTarget()).invokeExact(instance, (Parcel) in);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(TransceiveResult.class, new Class<?>[]{TransceiveResult$1.class, Parcel.class});
  }

  private static MethodHandle createFromParcelHandle() {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup().findSpecial(TransceiveResult$1.class, "$$robo$$android_nfc_TransceiveResult_1$createFromParcel", parcelType(), TransceiveResult$1.class),
                null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Leaves out the receiver, since findSpecial adds it as the leading parameter.
   */
  private static MethodType parcelType() {
    return MethodType.methodType(TransceiveResult.class, new Class<?>[]{Parcel.class});
  }

  private static TransceiveResult[] invokeNewArray(TransceiveResult$1 instance, int size) {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }

    try {
      CallSite cs = (CallSite) linked.get();
      // The (int) cast and the array cast keep the call type exactly (TransceiveResult$1,
      // int)TransceiveResult[] for invokeExact.
      return (TransceiveResult[]) (cs.getTarget()).invokeExact(instance, (int) size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(TransceiveResult[].class, new Class<?>[]{TransceiveResult$1.class, int.class});
  }

  private static MethodHandle newArrayHandle() {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup().findSpecial(TransceiveResult$1.class, "$$robo$$android_nfc_TransceiveResult_1$newArray", newArrayTargetType(), TransceiveResult$1.class),
                null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(6, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayTargetType() {
    return MethodType.methodType(TransceiveResult[].class, new Class<?>[]{int.class});
  }

  /**
   * Uses a separate bootstrap from cell 8 that receives only the lookup, name and type, so no
   * target handle from this class is supplied. The Object result becomes __robo_data__.
   */
  private static Object invokeInit(final TransceiveResult$1 instance) {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(7);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                7,
                Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }

    try {
      CallSite cs = (CallSite) linked.get();
      return (cs.getTarget()).invokeExact(instance);

    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linked = cells.get(8);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                8,
                MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(8, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(
        CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class<?>[]{TransceiveResult$1.class});
  }

  /**
   * The nine slots are: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3
   * createFromParcel site, 4 its body, 5 newArray site, 6 its body, 7 init site, 8 init bootstrap
   * handle.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<Linkage>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs only into an empty slot. When two threads race, the loser's result is
     * dropped and both return the Linkage that won.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the cached error on each call, so a failed link keeps failing the same way and is
     * never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the expected MethodType. A result that is not a CallSite, or whose target
     * type differs, is rejected. Errors pass through unchanged and other throwables are wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Prefers a LinkageError cause when there is one. Otherwise it maps the exception kind, so
     * NoSuchMethodException becomes NoSuchMethodError and unlisted kinds become
     * IncompatibleClassChangeError, and it chains the cause, or the exception itself when there is
     * no cause.
     */
    static LinkageError failure(ReflectiveOperationException roe) {
      if (roe.getCause() instanceof LinkageError) {
        return (LinkageError) roe.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(roe.getMessage());
      if (roe instanceof IllegalAccessException) {
        result = new IllegalAccessError(roe.getMessage());
      }
      if (roe instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(roe.getMessage());
      }
      if (roe instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(roe.getMessage());
      }
      result.initCause(roe.getCause() == null ? roe : roe.getCause());
      return result;
    }

    /**
     * The generic throws T lets any Throwable escape undeclared. The RuntimeException return type
     * lets callers write throw Linkage.pass(t), so the compiler treats the branch as ending.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
