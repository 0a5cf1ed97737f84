/*
 * Implements a Parcelable.Creator that builds a SignalStrength from a Parcel and allocates
 * SignalStrength arrays, but each public entry point, the constructor included, reaches its
 * private $$robo$$ implementation only through a call site linked lazily via InvokeDynamicSupport
 * bootstrap methods. The nested Linkage class caches, in nine shared static cells, either each
 * resolved call site or method handle or the LinkageError raised while resolving it, so linking
 * happens at most once per cell. Construction first fills __robo_data__ through the "initializing"
 * site, then dispatches the constructor site.
 */
package android.telephony;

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
public class SignalStrength$1 implements Parcelable.Creator, ShadowedObject {

  /**
   * The body is empty, so when the constructor site dispatches here no further state is set up.
   */
  private void $$robo$$android_telephony_SignalStrength_1$__constructor__() {
  }

  @Override
  public SignalStrength createFromParcel(Parcel in) {
    // Goes through the call site in cell 3 rather than calling the private implementation
    // directly, so whatever target the bootstrap installed decides the result.
    return callCreateFromParcel(this, in);
  }

  private final SignalStrength $$robo$$android_telephony_SignalStrength_1$createFromParcel(Parcel in) {
    return new SignalStrength(in);
  }

  @Override
  public SignalStrength[] newArray(int size) {
    return callNewArray(this, size);
  }

  private final SignalStrength[] $$robo$$android_telephony_SignalStrength_1$newArray(int size) {
    // A negative size throws NegativeArraySizeException from the array creation itself.
    return new SignalStrength[size];
  }

  private void __constructor__() {
    this.$$robo$$android_telephony_SignalStrength_1$__constructor__();
  }

  SignalStrength$1() {
    // Init runs before the constructor site, so __robo_data__ is already set when that site's
    // target is invoked with this instance.
    $$robo$init();
    callConstructor(this);
  }

  protected void $$robo$init() {
    // The null check keeps the first data object if init is reached more than once.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = callInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Transient, so Java serialization skips it; it holds whatever the init site returned and is
   * exposed through $$robo$getData.
   */
  public transient Object __robo_data__;
  private static void callConstructor(SignalStrength$1 self) {
    // Cell 0 holds the constructor call site; null means no thread has tried to link it yet.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            0,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                constructorSiteType(),
                constructorHandle(),
                0),
            null);
      } catch (LinkageError e) {
        // A failed link is cached as well, so every later construction rethrows the same error
        // instead of retrying.
        linked = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the call's static type, (SignalStrength$1)void, to match the target's type
    // exactly.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      // Rethrows the original throwable unchanged, even a checked one, since pass only casts it.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the one bootstrap handle shared by the constructor, createFromParcel and
    // newArray sites.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Lists the bootstrap parameters in the order Linkage.site passes them: lookup, name, site
    // type, fallback handle and the trailing int.
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {
          MethodHandles.Lookup.class,
          String.class,
          MethodType.class,
          MethodHandle.class,
          int.class,
        });
  }

  private static MethodType constructorSiteType() {
    return MethodType.methodType(void.class, new Class<?>[] {SignalStrength$1.class});
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        SignalStrength$1.class,
                        "$$robo$$android_telephony_SignalStrength_1$__constructor__",
                        noArgsVoidType(),
                        SignalStrength$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsVoidType() {
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  private static SignalStrength callCreateFromParcel(SignalStrength$1 self, Parcel in) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelSiteType(),
                    createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // The cast gives invokeExact a SignalStrength return type; without it the expected type
      // would be Object and the exact call would fail with WrongMethodTypeException.
      return (SignalStrength) ((CallSite) linked.get()).getTarget().invokeExact(self, in);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(
        SignalStrength.class, new Class<?>[] {SignalStrength$1.class, Parcel.class});
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        SignalStrength$1.class,
                        "$$robo$$android_telephony_SignalStrength_1$createFromParcel",
                        parcelToSignalStrengthType(),
                        SignalStrength$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType parcelToSignalStrengthType() {
    // With findSpecial adding the receiver, this type yields a handle of
    // (SignalStrength$1,Parcel)SignalStrength, the same as createFromParcelSiteType.
    return MethodType.methodType(SignalStrength.class, new Class<?>[] {Parcel.class});
  }

  private static SignalStrength[] callNewArray(SignalStrength$1 self, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    newArraySiteType(),
                    newArrayHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      // size stays a primitive int so the call type matches (SignalStrength$1,int)SignalStrength[]
      // exactly.
      return (SignalStrength[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(
        SignalStrength[].class, new Class<?>[] {SignalStrength$1.class, int.class});
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        SignalStrength$1.class,
                        "$$robo$$android_telephony_SignalStrength_1$newArray",
                        intToArrayType(),
                        SignalStrength$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intToArrayType() {
    return MethodType.methodType(SignalStrength[].class, new Class<?>[] {int.class});
  }

  private static Object callInit(SignalStrength$1 self) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // This site's bootstrap takes only lookup, name and type, with no fallback handle or int.
        linked =
            Linkage.keep(
                7,
                Linkage.site(
                    initBootstrapHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initSiteType()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        initBootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {
          MethodHandles.Lookup.class,
          String.class,
          MethodType.class,
        });
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] {SignalStrength$1.class});
  }

  /**
   * Lazily resolved call sites and method handles, one cell per index, holding either the
   * resolved value or the linkage error raised while resolving it.
   */
  private static final class Linkage {
    /**
     * Cell layout: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4
     * createFromParcel site and handle, 5 and 6 newArray site and handle, 7 init site, 8 init
     * bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int id, Object value, LinkageError error) {
      // First writer wins so a raced slot holds exactly one Linkage.
      cells.compareAndSet(id, null, new Linkage(value, error));
      // Reads the cell back instead of returning the new object, so a thread that lost the race
      // uses the winner's entry.
      return cells.get(id);
    }

    Object get() {
      if (error != null) {
        // A stored error is thrown again on each access, so any later use of that cell fails the
        // same way.
        throw error;
      }
      return value;
    }

    /** Runs a bootstrap method and checks that it yields a call site of the requested type. */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // args[2] is always the site's MethodType, because every caller passes lookup, name and
        // type first.
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // For example, the createFromParcel site must have a target of type
        // (SignalStrength$1,Parcel)SignalStrength or linking fails.
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Requires the bootstrap to take a Lookup first and at least two parameters.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Passing the bootstrap's result through an identity handle of the requested class
        // converts it to that class, failing if it can't be converted.
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // An underlying LinkageError is returned as is rather than wrapped again.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // Defaults to IncompatibleClassChangeError, then picks a closer match by exception type,
      // e.g. NoSuchMethodException becomes NoSuchMethodError.
      LinkageError t = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        t = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        t = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        t = new NoSuchFieldError(e.getMessage());
      }
      // The cause chain keeps the root problem: the cause when one exists, otherwise the
      // reflective exception itself.
      t.initCause((e.getCause() == null) ? e : e.getCause());
      return t;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
