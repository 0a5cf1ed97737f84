/*
 * Builds ChooserTarget objects from a Parcel and allocates ChooserTarget arrays through a
 * Parcelable.Creator that sends every entry point through a lazily bound call site. The
 * constructor, createFromParcel and newArray each resolve a CallSite from
 * InvokeDynamicSupport.bootstrap on first use, handing it a handle to the matching private
 * $$robo$$ method, then invoke the site's target. Sites, handles and any LinkageError are kept in
 * nine static Linkage$ cells shared by all instances, and the first stored entry wins. The
 * constructor runs $$robo$init before its site so __robo_data__ exists first.
 */
package android.service.chooser;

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
 * Each instance carries only __robo_data__, exposed through ShadowedObject. Everything used to
 * reach the real methods is held statically in Linkage$.
 */
@DoNotMock(
  value =
      "This class is final. Consider either:\n"
          + "1. Using the real class.\n"
          + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
          + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ChooserTarget$1 implements Parcelable.Creator<ChooserTarget>, ShadowedObject {
  /**
   * Empty real constructor body, run only as the target reached through the handle in cell 2.
   */
  private void $$robo$$android_service_chooser_ChooserTarget_1$__constructor__() {
  }

  /**
   * All field reading is left to the ChooserTarget(Parcel) constructor. This method adds no checks
   * of its own.
   */
  private final ChooserTarget $$robo$$android_service_chooser_ChooserTarget_1$createFromParcel(Parcel in) {
    return new ChooserTarget(in);
  }

  /**
   * Produces a null-filled array of the given length. A negative size throws
   * NegativeArraySizeException.
   */
  private final ChooserTarget[] $$robo$$android_service_chooser_ChooserTarget_1$newArray(int size) {
    return new ChooserTarget[size];
  }

  private void __constructor__() {
    $$robo$$android_service_chooser_ChooserTarget_1$__constructor__();
  }

  /**
   * __robo_data__ is filled before the constructor site runs. The real constructor body is reached
   * only as that site's target.
   */
  ChooserTarget$1() {
    $$robo$init();
    siteConstructor(this);
  }

  @Override()
  public ChooserTarget createFromParcel(Parcel in) {
    // Result comes from the cell 3 call site's target, not from a direct call to the private
    // method.
    return siteCreateFromParcel(this, in);
  }

  @Override()
  public ChooserTarget[] newArray(int size) {
    return siteNewArray(this, size);
  }

  /**
   * Resolves cell 0 once, passing the bootstrap the lookup, the name, the (ChooserTarget$1)void
   * site type, the constructor handle and 0. If linking throws a LinkageError, that error is
   * cached and thrown again on each later construction.
   */
  private static void siteConstructor(ChooserTarget$1 creator) {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(0);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(0, Linkage$.site(handleBootstrap(), MethodHandles.lookup(), "__constructor__", typeConstructorSite(), handleConstructor(), 0), null);
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(0, null, error);
      }
    }
    // The exact invocation works because creator is statically ChooserTarget$1 and nothing is
    // returned, matching the site type. Any throwable from the target is rethrown by pass without
    // wrapping.
    try {
      ((CallSite) linkage$.get()).getTarget().invokeExact(creator);
    } catch (Throwable throwable$) {
      throw Linkage$.<RuntimeException> pass(throwable$);
    }
  }

  /**
   * One bootstrap handle in cell 1 serves the three method sites. Reflective failures are turned
   * into LinkageErrors and cached like successes.
   */
  private static MethodHandle handleBootstrap() {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(1);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", typeBootstrap()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  /**
   * This parameter list has to equal the bootstrap's declared one, since findStatic matches the
   * full type.
   */
  private static MethodType typeBootstrap() {
    Class<?>[] parameterArray$ = {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class
    };
    return MethodType.methodType(CallSite.class, parameterArray$);
  }

  /**
   * The receiver appears as a leading parameter because targets take the creator as an ordinary
   * argument.
   */
  private static MethodType typeConstructorSite() {
    Class<?>[] parameterArray$ = {ChooserTarget$1.class};
    return MethodType.methodType(void.class, parameterArray$);
  }

  /**
   * findSpecial called from ChooserTarget$1 binds the private method without dispatch. The
   * receiver it prepends turns the empty typeConstructor into (ChooserTarget$1)void, equal to the
   * site type.
   */
  private static MethodHandle handleConstructor() {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(2);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ChooserTarget$1.class, "$$robo$$android_service_chooser_ChooserTarget_1$__constructor__", typeConstructor(), ChooserTarget$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(2, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType typeConstructor() {
    Class<?>[] parameterArray$ = {};
    return MethodType.methodType(void.class, parameterArray$);
  }

  private static ChooserTarget siteCreateFromParcel(ChooserTarget$1 creator, Parcel parcel) {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(3);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(3, Linkage$.site(handleBootstrap(), MethodHandles.lookup(), "createFromParcel", typeCreateSite(), handleCreateFromParcel(), 0), null);
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(3, null, error);
      }
    }
    try {
      // Casting to ChooserTarget makes the exact call's type (ChooserTarget$1,
      // Parcel)ChooserTarget. Any other static type here would throw WrongMethodTypeException.
      return (ChooserTarget) ((CallSite) linkage$.get()).getTarget().invokeExact(creator, parcel);
    } catch (Throwable throwable$) {
      throw Linkage$.<RuntimeException> pass(throwable$);
    }
  }

  private static MethodType typeCreateSite() {
    Class<?>[] parameterArray$ = {
        ChooserTarget$1.class,
        Parcel.class
    };
    return MethodType.methodType(ChooserTarget.class, parameterArray$);
  }

  private static MethodHandle handleCreateFromParcel() {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(4);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ChooserTarget$1.class, "$$robo$$android_service_chooser_ChooserTarget_1$createFromParcel", typeCreate(), ChooserTarget$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(4, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType typeCreate() {
    Class<?>[] parameterArray$ = {Parcel.class};
    return MethodType.methodType(ChooserTarget.class, parameterArray$);
  }

  /**
   * This follows the same first-use resolution, on cell 5 for the site and cell 6 for the real
   * newArray handle.
   */
  private static ChooserTarget[] siteNewArray(ChooserTarget$1 creator, int size) {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(5);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(5, Linkage$.site(handleBootstrap(), MethodHandles.lookup(), "newArray", typeNewArraySite(), handleNewArray(), 0), null);
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(5, null, error);
      }
    }
    try {
      return (ChooserTarget[]) ((CallSite) linkage$.get()).getTarget().invokeExact(creator, size);
    } catch (Throwable throwable$) {
      throw Linkage$.<RuntimeException> pass(throwable$);
    }
  }

  private static MethodType typeNewArraySite() {
    Class<?>[] parameterArray$ = {
        ChooserTarget$1.class,
        int.class
    };
    return MethodType.methodType(ChooserTarget[].class, parameterArray$);
  }

  private static MethodHandle handleNewArray() {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(6);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(6, MethodHandles.lookup().findSpecial(ChooserTarget$1.class, "$$robo$$android_service_chooser_ChooserTarget_1$newArray", typeNewArray(), ChooserTarget$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(6, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType typeNewArray() {
    Class<?>[] parameterArray$ = {int.class};
    return MethodType.methodType(ChooserTarget[].class, parameterArray$);
  }

  /**
   * Writes the field only while it is null, so a repeated call leaves the first value in place.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = siteInit(this);
    }
  }

  /**
   * Relies on the three-argument bootstrapInit in cell 8. Because site checks arguments$[2], the
   * type must stay third here too.
   */
  private static Object siteInit(ChooserTarget$1 creator) {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(7);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(7, Linkage$.site(handleInitBootstrap(), MethodHandles.lookup(), "initializing", typeInitSite()), null);
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linkage$.get()).getTarget().invokeExact(creator);
    } catch (Throwable throwable$) {
      throw Linkage$.<RuntimeException> pass(throwable$);
    }
  }

  private static MethodHandle handleInitBootstrap() {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(8);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", typeBootstrapInit()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(8, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(8, null, error);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType typeBootstrapInit() {
    Class<?>[] parameterArray$ = {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class
    };
    return MethodType.methodType(CallSite.class, parameterArray$);
  }

  private static MethodType typeInitSite() {
    Class<?>[] parameterArray$ = {ChooserTarget$1.class};
    return MethodType.methodType(Object.class, parameterArray$);
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Transient, so serialization skips it. It is null until $$robo$init assigns it.
   */
  public transient Object __robo_data__;

  /**
   * Immutable holder for one cell: either the linked value or the LinkageError that prevented
   * linking.
   */
  private static final class Linkage$ {
    final Object value;

    final LinkageError error;

    /**
     * Fixed at nine slots. Cell ids 0 to 8 are hard-coded in the site and handle methods above.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(9);

    Linkage$(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only an empty slot is written. Whatever lands first is what every caller gets back, so
     * concurrent first calls converge on one entry.
     */
    static Linkage$ keep(final int cellId, final Object value, final LinkageError error) {
      cells.compareAndSet(cellId, null, new Linkage$(value, error));
      return cells.get(cellId);
    }

    /**
     * Throws the stored error each time it is read, rather than returning null.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return this.value;
    }

    /**
     * Checks that the bootstrap produced a CallSite whose target type equals arguments$[2], the
     * requested site type. Errors propagate unchanged, and other throwables become
     * BootstrapMethodError.
     */
    static Object site(final MethodHandle bootstrap, final Object... arguments$) {
      try {
        final Object callSite = bootstrap.invokeWithArguments(arguments$);
        if (callSite instanceof CallSite) {
          if (!((CallSite) callSite).getTarget().type().equals(arguments$[2])) {
            throw new WrongMethodTypeException();
          }
          return callSite;
        } else {
          throw new ClassCastException();
        }
      } catch (final Error e) {
        throw e;
      } catch (final Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Rejects bootstraps with fewer than two parameters or without a leading Lookup. Otherwise it
     * converts the bootstrap's result to the class in arguments$[2] through an identity handle.
     */
    static Object constant(final MethodHandle bootstrap, final Object... arguments$) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments$[2]).invoke(bootstrap.invokeWithArguments(arguments$));
      } catch (final Error e) {
        throw e;
      } catch (final Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Converts a reflective exception into the closest LinkageError. For example,
     * IllegalAccessException becomes IllegalAccessError, and an unlisted type becomes
     * IncompatibleClassChangeError. A LinkageError cause is returned directly.
     */
    static LinkageError failure(final ReflectiveOperationException exception) {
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
      // The new error's cause is the reflective exception's own cause if present, or else that
      // exception.
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it as checked.
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // The unchecked cast is erased, so any throwable leaves as is. The return type only lets
      // call sites use throw pass(...).
      throw (T) throwable;
    }
  }
}
