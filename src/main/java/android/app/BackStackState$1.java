/*
 * Implements the Parcelable.Creator for BackStackState so that each call, including construction,
 * goes through a call site built by Robolectric's InvokeDynamicSupport rather than straight to the
 * body. createFromParcel and newArray hand their arguments to static link methods. On first use, a
 * link method builds a call site from a bootstrap handle, the call name, the expected site type
 * and a handle to the private method holding the plain behavior, then invokes the site's target.
 * The nested Linkage class keeps each built site, handle or link failure in one of nine shared
 * atomic cells, so later calls reuse it. Construction sets the per-instance data through the init
 * site before running the constructor site.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
  "This class is final. Consider either:\n"
      + "1. Using the real class.\n"
      + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
      + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class BackStackState$1 implements Parcelable.Creator<BackStackState>, ShadowedObject {
  /**
   * Per-instance data returned by the init call site; $$robo$init sets it only while it is null,
   * and it is transient so serialization skips it.
   */
  public transient Object __robo_data__;

  @Override
  public BackStackState createFromParcel(final Parcel parcel) {
    // The bootstrap for cell 3 receives a handle to the private method that builds a
    // BackStackState from the parcel, and the target it returns decides what actually runs.
    return linkCreateFromParcel(this, parcel);
  }

  @Override
  public BackStackState[] newArray(final int size) {
    return linkNewArray(this, size);
  }

  protected void $$robo$init() {
    // Only the first call links and runs the init site; a repeat call keeps the existing data.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = linkInit(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Runs the constructor call site in cell 0 with the receiver; the bootstrap gets a handle to the
   * empty private constructor body and the site type (BackStackState$1)void.
   */
  private static void linkConstructor(final BackStackState$1 receiver) {
    CallSite callSite;
    Linkage linkage;
    linkage = (Linkage) Linkage.cells.get(0);

    // A null cell means nothing is linked yet; racing threads may each build a site, but keep
    // stores only the first and every thread then uses the stored one.
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // The link failure is cached, so every later call rethrows the same error instead of
        // retrying.
        linkage = Linkage.keep(0, null, error);
      }
    }

    try {
      callSite = (CallSite) linkage.get();
      callSite.getTarget().invokeExact(receiver);
      return;
    } catch (Throwable thrown) {
      // pass rethrows the throwable unchanged, checked or not; the throw keyword only satisfies
      // the compiler, since pass never returns.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Looks up the static InvokeDynamicSupport.bootstrap once, in cell 1, and shares it among the
   * constructor, createFromParcel and newArray sites.
   */
  private static MethodHandle bootstrapHandle() {
    MethodHandle handle;
    Linkage linkage;
    linkage = (Linkage) Linkage.cells.get(1);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException exception) {
        // Reflective lookup failures become the matching LinkageError so they can be cached and
        // rethrown like any other link error.
        linkage = Linkage.keep(1, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }

    handle = (MethodHandle) linkage.get();
    return handle;
  }

  private static MethodType bootstrapType() {
    // Lookup, call name, site type, target handle and an int, returning a CallSite; findStatic
    // fails unless this matches the method's signature exactly.
    Class[] parameterTypes = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    MethodType type = MethodType.methodType(CallSite.class, parameterTypes);
    return type;
  }

  private static MethodType constructorType() {
    Class[] parameterTypes = new Class[] {BackStackState$1.class};
    MethodType type = MethodType.methodType(void.class, parameterTypes);
    return type;
  }

  private static MethodHandle constructorHandle() {
    MethodHandle handle;
    Linkage linkage;
    linkage = (Linkage) Linkage.cells.get(2);

    if (linkage == null) {
      try {
        // findSpecial with the class itself as caller binds the private method without virtual
        // dispatch and prepends the receiver, giving (BackStackState$1)void, the same as
        // constructorType.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(BackStackState$1.class, "$$robo$$android_app_BackStackState_1$__constructor__", noArgVoidType(), BackStackState$1.class), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(2, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }

    handle = (MethodHandle) linkage.get();
    return handle;
  }

  private static MethodType noArgVoidType() {
    Class[] parameterTypes = new Class[] {};
    MethodType type = MethodType.methodType(void.class, parameterTypes);
    return type;
  }

  private static BackStackState linkCreateFromParcel(final BackStackState$1 receiver, final Parcel parcel) {
    CallSite callSite;
    Linkage linkage;
    linkage = (Linkage) Linkage.cells.get(3);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }

    try {
      callSite = (CallSite) linkage.get();
      // The casts make the call's static types equal the site type, as invokeExact demands; any
      // mismatch throws WrongMethodTypeException.
      return (BackStackState) callSite.getTarget().invokeExact((BackStackState$1) receiver, (Parcel) parcel);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class[] parameterTypes = new Class[] {BackStackState$1.class, Parcel.class};
    MethodType type = MethodType.methodType(BackStackState.class, parameterTypes);
    return type;
  }

  private static MethodHandle createFromParcelHandle() {
    MethodHandle handle;
    Linkage linkage;
    linkage = (Linkage) Linkage.cells.get(4);

    if (linkage == null) {
      try {
        // The handle type is createFromParcelType, (Parcel)BackStackState, with the receiver
        // prepended: (BackStackState$1, Parcel)BackStackState, which equals
        // createFromParcelSiteType, so the type check in Linkage.site passes.
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(BackStackState$1.class, "$$robo$$android_app_BackStackState_1$createFromParcel", createFromParcelType(), BackStackState$1.class), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(4, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }

    handle = (MethodHandle) linkage.get();
    return handle;
  }

  private static MethodType createFromParcelType() {
    Class[] parameterTypes = new Class[] {Parcel.class};
    MethodType type = MethodType.methodType(BackStackState.class, parameterTypes);
    return type;
  }

  private static BackStackState[] linkNewArray(final BackStackState$1 receiver, final int size) {
    CallSite callSite;
    Linkage linkage;
    linkage = (Linkage) Linkage.cells.get(5);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }

    try {
      callSite = (CallSite) linkage.get();
      return (BackStackState[]) callSite.getTarget().invokeExact((BackStackState$1) receiver, (int) size);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    Class[] parameterTypes = new Class[] {BackStackState$1.class, int.class};
    MethodType type = MethodType.methodType(BackStackState[].class, parameterTypes);
    return type;
  }

  private static MethodHandle newArrayHandle() {
    MethodHandle handle;
    Linkage linkage;
    linkage = (Linkage) Linkage.cells.get(6);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(BackStackState$1.class, "$$robo$$android_app_BackStackState_1$newArray", newArrayType(), BackStackState$1.class), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(6, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }

    handle = (MethodHandle) linkage.get();
    return handle;
  }

  private static MethodType newArrayType() {
    Class[] parameterTypes = new Class[] {int.class};
    MethodType type = MethodType.methodType(BackStackState[].class, parameterTypes);
    return type;
  }

  /**
   * Links the init site in cell 7 through bootstrapInit with the name "initializing" and no target
   * handle, then returns whatever object its target produces for the receiver.
   */
  private static Object linkInit(final BackStackState$1 receiver) {
    CallSite callSite;
    Linkage linkage;
    linkage = (Linkage) Linkage.cells.get(7);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(7, null, error);
      }
    }

    try {
      callSite = (CallSite) linkage.get();
      return (Object) callSite.getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    MethodHandle handle;
    Linkage linkage;
    linkage = (Linkage) Linkage.cells.get(8);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(8, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(8, null, error);
      }
    }

    handle = (MethodHandle) linkage.get();
    return handle;
  }

  private static MethodType bootstrapInitType() {
    Class[] parameterTypes = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    MethodType type = MethodType.methodType(CallSite.class, parameterTypes);
    return type;
  }

  private static MethodType initSiteType() {
    Class[] parameterTypes = new Class[] {BackStackState$1.class};
    MethodType type = MethodType.methodType(Object.class, parameterTypes);
    return type;
  }

  private void $$robo$$android_app_BackStackState_1$__constructor__() {
  }

  private final BackStackState $$robo$$android_app_BackStackState_1$createFromParcel(final Parcel parcel) {
    // Plain behavior reached through the createFromParcel site; the BackStackState parcel
    // constructor reads the state.
    return new BackStackState(parcel);
  }

  private final BackStackState[] $$robo$$android_app_BackStackState_1$newArray(final int i) {
    // A negative i throws NegativeArraySizeException, which reaches the caller unchanged through
    // pass.
    return new BackStackState[i];
  }

  private void __constructor__() {
    $$robo$$android_app_BackStackState_1$__constructor__();
  }

  /**
   * The data is set before the constructor site runs, so anything reached through that site can
   * already read it via $$robo$getData.
   */
  BackStackState$1() {
    this.$$robo$init();
    linkConstructor(this);
  }

  /* Lazily linked call sites and method handles, one cell per index; link failures are cached too. */
  private static final class Linkage {
    /**
     * Nine slots, indexed 0 to 8, one per call site or handle; each goes from null to a Linkage at
     * most once.
     */
    static final AtomicReferenceArray cells;
    final Object value;
    /**
     * When error is non-null, get throws it and value is ignored.
     */
    final LinkageError error;

    static {
      cells = new AtomicReferenceArray(9);
    }

    static Linkage keep(final int cell, final Object value, final LinkageError linkageError) {
      // compareAndSet succeeds only on an empty cell, so the first Linkage stored wins, and the
      // re-read returns it even when this call lost the race.
      cells.compareAndSet(cell, null, new Linkage(value, linkageError));
      return (Linkage) cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }

      return this.value;
    }

    /**
     * Runs a bootstrap with (lookup, name, site type, extra arguments) and accepts the returned
     * site only if its target type equals the requested site type, the third argument.
     */
    static Object site(final MethodHandle bootstrap, final Object... objectArray) {
      CallSite callSite;

      try {
        callSite = (CallSite) bootstrap.invokeWithArguments(objectArray);

        // A null result fails this test. The ClassCastException and WrongMethodTypeException
        // thrown here are not Errors, so the last catch wraps them in BootstrapMethodError.
        if (callSite instanceof CallSite) {

          if (callSite.getTarget().type().equals(objectArray[2])) {
            return callSite;
          }

          throw new WrongMethodTypeException();
        }

        throw new ClassCastException();
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Runs a bootstrap that must take at least two parameters with a Lookup first, then passes its
     * result through an identity handle of the type given as the third argument, so invoke
     * converts it to that type or throws.
     */
    static Object constant(final MethodHandle methodHandle, final Object... objectArray) {

      try {

        if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(final ReflectiveOperationException exception) {

      // A LinkageError already carried as the cause is reused as is.
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }

      // IncompatibleClassChangeError is the default, replaced below for three known exception
      // kinds; for example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
      // whose cause is that exception.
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

      error.initCause(exception.getCause() != null ? exception.getCause() : exception);
      return error;
    }

    /* Rethrows any throwable without declaring it. */
    static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
      throw (T) thrown;
    }

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }
  }
}
