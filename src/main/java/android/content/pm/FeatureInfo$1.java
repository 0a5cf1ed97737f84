/*
 * Supplies the Parcelable.Creator that rebuilds FeatureInfo objects from a Parcel and allocates
 * FeatureInfo arrays, but routes each public entry point and the constructor through call sites
 * returned by InvokeDynamicSupport bootstrap methods instead of calling its private bodies
 * directly. The constructor first fills __robo_data__ through the "initializing" site and then
 * runs the "__constructor__" site, for which the empty private constructor body is handed to the
 * bootstrap as the target handle. createFromParcel and newArray reach their private $$robo$$
 * bodies the same way. Every call site, bootstrap handle and target handle is linked on first use
 * and kept in a shared nine-cell Linkage table, so a linkage failure is remembered and rethrown on
 * each later use.
 */
package android.content.pm;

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
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class FeatureInfo$1 implements Parcelable.Creator<FeatureInfo>, ShadowedObject {
  /**
   * Per-instance data produced by the "initializing" call site and exposed through $$robo$getData;
   * transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  FeatureInfo$1() {
    // $$robo$init runs before constructSite, so __robo_data__ is already set when the constructor
    // call site is invoked.
    $$robo$init();
    constructSite(this);
  }

  private void $$robo$$android_content_pm_FeatureInfo_1$__constructor__() {
  }

  private final FeatureInfo $$robo$$android_content_pm_FeatureInfo_1$createFromParcel(
      Parcel source) {
    // Target handle passed to the bootstrap for the "createFromParcel" site, linked through
    // createFromParcelHandle; what actually runs is decided by the CallSite the bootstrap returns.
    return new FeatureInfo(source, null);
  }

  private final FeatureInfo[] $$robo$$android_content_pm_FeatureInfo_1$newArray(int size) {
    // Target handle for the "newArray" site; a negative size throws NegativeArraySizeException,
    // which Linkage.pass lets through unchanged.
    return new FeatureInfo[size];
  }

  private void __constructor__() {
    // Calls the same private body that constructorHandle links as the constructor site's target.
    $$robo$$android_content_pm_FeatureInfo_1$__constructor__();
  }

  protected void $$robo$init() {
    // The guard stops a second call from replacing existing data; only a null result from the site
    // leaves room for a later call to try again.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }
  

  private static void constructSite(FeatureInfo$1 receiver) {
    // Cell 0 holds the "__constructor__" call site, built once from the bootstrap handle, this
    // class's lookup, the call type (FeatureInfo$1)void, the target handle and a trailing 0.
    Linkage linked = Linkage.cells.get(0);

    if (linked == null) {
      try {
        linked = Linkage.keep(
            0, Linkage
            .site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // A bootstrap failure is cached as well, so every later construction rethrows the same
        // error from linked.get() instead of linking again.
        linked = Linkage.keep(0, null, error);
      }
    }

    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver);

    } catch (Throwable thrown) {
      // pass never returns normally; the throw keyword only ends this path for flow analysis.
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the static InvokeDynamicSupport.bootstrap handle that the three ordinary call
    // sites share.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
      try {
        linked = Linkage.keep(1, MethodHandles.lookup()
            .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException exception) {
        // A reflective failure such as NoSuchMethodException is turned into the matching
        // LinkageError before it is stored.
        linked = Linkage.keep(1, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // The bootstrap method must have exactly the shape (Lookup, String, MethodType, MethodHandle,
    // int)CallSite, or findStatic fails.
    Class[] parameters = new Class[5];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    parameters[3] = MethodHandle.class;
    parameters[4] = int.class;

    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class[] {FeatureInfo$1.class});
  }

  private static MethodHandle constructorHandle() {
    // Cell 2: findSpecial binds the private constructor body without virtual dispatch and prepends
    // the receiver, giving type (FeatureInfo$1)void, which matches constructorType.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null)
      try {
        linked = Linkage.keep(2, MethodHandles.lookup()
            .findSpecial(FeatureInfo$1.class,
                "$$robo$$android_content_pm_FeatureInfo_1$__constructor__",
                noArgsType(), FeatureInfo$1.class), null);
      } catch (ReflectiveOperationException exception) {
        linked = Linkage.keep(2, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsType() {
    return MethodType.methodType(void.class, new Class[0]);
  }

  private static FeatureInfo createFromParcelSite(
      FeatureInfo$1 receiver, Parcel parcel) {
    // Cell 3 holds the "createFromParcel" site; Linkage.site checks that its target type is
    // exactly (FeatureInfo$1, Parcel)FeatureInfo, as invokeExact below requires.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null)
      try {
        linked = Linkage.keep(
            3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel",
                createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    try {
      // invokeExact needs the call's static shape to equal the target type, hence the cast on the
      // result and the FeatureInfo$1 and Parcel argument types.
      return (FeatureInfo) ((CallSite) linked.get()).getTarget()
          .invokeExact(receiver, parcel);
    } catch (Throwable thrown) {
      throw (RuntimeException) Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class[] parameters = new Class[2];
    parameters[0] = FeatureInfo$1.class;
    parameters[1] = Parcel.class;
    return MethodType.methodType(FeatureInfo.class, parameters);
  }

  private static MethodHandle createFromParcelHandle() {
    // Cell 4: the body's type (Parcel)FeatureInfo gains the FeatureInfo$1 receiver as first
    // parameter through findSpecial, matching createFromParcelSiteType.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null)
      try {
        linked = Linkage.keep(4, MethodHandles.lookup()
            .findSpecial(FeatureInfo$1.class,
                "$$robo$$android_content_pm_FeatureInfo_1$createFromParcel",
                createFromParcelType(), FeatureInfo$1.class), null);
      } catch (ReflectiveOperationException exception) {
        linked = Linkage.keep(4, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelType() {
    Class[] parameters = new Class[1];
    parameters[0] = Parcel.class;
    return MethodType.methodType(FeatureInfo.class, parameters);
  }

  private static FeatureInfo[] newArraySite(FeatureInfo$1 receiver,
      int size) {
    // Cell 5 holds the "newArray" site, linked and type-checked like cell 3 but with type
    // (FeatureInfo$1, int)FeatureInfo[].
    Linkage linked = Linkage.cells.get(5);
    if (linked == null)
      try {
        linked = Linkage.keep(
            5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray",
                newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    try {
      return (FeatureInfo[]) ((CallSite) linked.get()).getTarget()
          .invokeExact(receiver, size);
    } catch (Throwable thrown) {
      throw (RuntimeException) Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    Class[] parameters = new Class[2];
    parameters[0] = FeatureInfo$1.class;
    parameters[1] = int.class;
    return MethodType.methodType(FeatureInfo[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    // Cell 6: special handle for the private newArray body, typed (FeatureInfo$1,
    // int)FeatureInfo[] once the receiver is prepended.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null)
      try {
        linked = Linkage.keep(6, MethodHandles.lookup()
            .findSpecial(FeatureInfo$1.class,
                "$$robo$$android_content_pm_FeatureInfo_1$newArray", newArrayType(),
                FeatureInfo$1.class), null);
      } catch (ReflectiveOperationException exception) {
        linked = Linkage.keep(6, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    Class[] parameters = new Class[1];
    parameters[0] = int.class;
    return MethodType.methodType(FeatureInfo[].class, parameters);
  }

  private static Object initSite(FeatureInfo$1 receiver) {
    // Cell 7 holds the "initializing" site; unlike the others it uses bootstrapInit and passes
    // only lookup, name and type, with no target handle.
    Linkage linked = Linkage.cells.get(7);

    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles
            .lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error); }
    }

    try {
      Object data = ((CallSite) linked.get()).getTarget().invokeExact(receiver);

      return data;
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    // Cell 8 caches InvokeDynamicSupport.bootstrapInit, whose shape is (Lookup, String,
    // MethodType)CallSite.
    Linkage linked = Linkage.cells.get(8);
    if (linked == null)
      try {
        linked = Linkage.keep(8, MethodHandles.lookup()
            .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException exception) {
        linked = Linkage.keep(8, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class[] parameters = new Class[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;

    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class[] {FeatureInfo$1.class});
  }

  

  @Override
  public FeatureInfo createFromParcel(Parcel parcel) {
    // Runs whatever target the "createFromParcel" CallSite currently holds, passing this creator
    // as the receiver.
    return createFromParcelSite(this, parcel);
  }

  @Override
  public FeatureInfo[] newArray(int size) {
    return newArraySite(this, size);
  }

  /** Lazily linked call sites and handles, one cell each, keeping either the value or the linkage error. */
  private static final class Linkage {
    /**
     * Nine cells, indexes 0 to 8, one for each site or handle above; a null cell means not yet
     * linked.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps only the first result when threads race, and the read returns
      // whichever won, so all callers share one site or one error per cell.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is rethrown on every access, the same instance each time.
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        // With args of (lookup, name, type, handle, 0) or (lookup, name, type), args[2] is the
        // requested MethodType, and the returned CallSite's target must have exactly that type.
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Requires a bootstrap taking Lookup first with at least two parameters, then passes its
        // result through identity on the Class in args[2], so a value of another type fails the
        // conversion and is wrapped.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException exception) {
      LinkageError result;
      // A LinkageError cause is reused directly; otherwise IllegalAccessException gives
      // IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
      // gives NoSuchFieldError, and anything else IncompatibleClassChangeError.
      if (exception.getCause() instanceof LinkageError) {
        result = (LinkageError) exception.getCause();
      } else {
        result = new IncompatibleClassChangeError(exception.getMessage());
        if (exception instanceof IllegalAccessException)
          result = new IllegalAccessError(exception.getMessage());
        if (exception instanceof NoSuchMethodException)
          result = new NoSuchMethodError(exception.getMessage());
        if (exception instanceof NoSuchFieldException)
          result = new NoSuchFieldError(exception.getMessage());
        // The new error's cause is the exception's own cause when it has one, else the exception
        // itself.
        result.initCause(exception.getCause() == null ? exception : exception.getCause());
      }
      return result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The unchecked cast to T lets even a checked Throwable escape without a throws clause; the
      // declared RuntimeException is never actually returned.
      throw (T) t;
    }

  }
}
