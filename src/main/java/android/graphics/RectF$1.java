/*
 * Acts as the Parcelable.Creator for RectF. Its two public methods and its constructor do not run
 * their bodies directly: each one goes through a CallSite built on first use, and the body is only
 * the default target of that CallSite. A static helper per entry point asks InvokeDynamicSupport
 * to build the CallSite, then calls whatever target that CallSite holds at the time. The nested
 * Linkage class keeps every built site, resolved handle and linking error in nine shared static
 * cells, so linking happens once per class and later calls reuse it. Construction fills the
 * per-instance data field before the constructor call site runs.
 */
package android.graphics;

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
 * Both Creator methods are routed through call sites, and the instance exposes its data field
 * through ShadowedObject.
 */
@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
            + " it")
public class RectF$1 implements Parcelable.Creator<RectF>, ShadowedObject {
  /**
   * Does not read the parcel here; the result is whatever the current target of the call site in
   * cell 3 returns, which by default is the private body below.
   */
  @Override
  public RectF createFromParcel(Parcel parcel) {
    return callCreateFromParcel(this, parcel);
  }

  private void $$robo$$android_graphics_RectF_1$__constructor__() {
  }

  /**
   * Default target for createFromParcel. It builds a new, unshared RectF on each call and has
   * readFromParcel fill it from the parcel.
   */
  private final RectF $$robo$$android_graphics_RectF_1$createFromParcel(Parcel p) {
    RectF r = new RectF();
    r.readFromParcel(p);
    return r;
  }

  /**
   * Dispatched through the call site in cell 5, whose default target is the private method below.
   */
  @Override
  public RectF[] newArray(int size) {
    return callNewArray(this, size);
  }

  /**
   * A negative size makes this throw NegativeArraySizeException, which reaches the caller
   * unchanged through Linkage.pass. Every element starts as null.
   */
  private final RectF[] $$robo$$android_graphics_RectF_1$newArray(int size) {
    return new RectF[size];
  }

  private void __constructor__() {
    $$robo$$android_graphics_RectF_1$__constructor__();
  }

  /**
   * Order matters here: $$robo$init stores __robo_data__ first, so the value is already in place
   * when callConstructor dispatches the empty constructor body through cell 0.
   */
  RectF$1() {
    $$robo$init();
    callConstructor(this);
  }

  /**
   * Per-instance value returned by the initializing call site. It is transient, so Java
   * serialization skips it, and non-final, so $$robo$init can fill it after construction has
   * begun.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Only asks the call site when the field is still null, so a stored value is never replaced. If
   * the call site returns null, the next call asks again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      this.__robo_data__ = callInitializing(this);
    }
  }

  /**
   * Returns null until $$robo$init has stored a value.
   */
  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }
  /**
   * Links cell 0 on first use. The bootstrap receives the lookup, the name "__constructor__", the
   * exact type (RectF$1)void, the handle to the empty private body and a trailing 0. Any
   * LinkageError raised while linking is stored in the cell, so every later construction rethrows
   * it without retrying. This includes a BootstrapMethodError from Linkage.site and a cached error
   * rethrown by bootstrapHandle or constructorHandle.
   */
  private static void callConstructor(RectF$1 self) {
     Linkage linked = Linkage.cells.get(0);
     if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                0,
                Linkage.site(
                    RectF$1.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    RectF$1.constructorType(),
                    RectF$1.constructorHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the static call type to match the target type exactly. This statement form
    // gives (RectF$1)void, which Linkage.site has already checked against constructorType(). Any
    // throwable from the target, checked or not, is rethrown unchanged.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap with the five-parameter type below and caches it in
   * cell 1, where all three call sites that use it share it. A failed lookup becomes a
   * LinkageError through Linkage.failure and is cached, so it fails the same way on every call.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class, "bootstrap", RectF$1.bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The parameter order must match how the call helpers pass arguments through Linkage.site:
   * lookup, name, type, target handle, then an int.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters =
        new Class<?>[] {
          MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
        };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[] {RectF$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with RectF$1 as the special caller gives a handle that runs the private method on
   * the given instance without virtual dispatch. MethodHandles.lookup() called inside this class
   * has the private access that this requires. The receiver becomes the first parameter, so the
   * handle type is (RectF$1)void, which matches constructorType().
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        RectF$1.class,
                        "$$robo$$android_graphics_RectF_1$__constructor__",
                        RectF$1.noArgVoidType(),
                        RectF$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgVoidType() {
    Class<?>[] parameters = new Class<?>[] {};
    return MethodType.methodType(void.class, parameters);
  }
  /**
   * Follows the same linking scheme as callConstructor, with cell 3 holding the site and cell 4
   * its default target. The (RectF) cast makes the invokeExact call type exactly
   * (RectF$1,Parcel)RectF.
   */
  private static RectF callCreateFromParcel(RectF$1 self, Parcel parcel) {
     Linkage linked = Linkage.cells.get(3);
     if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                3,
                Linkage.site(
                    RectF$1.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    RectF$1.createFromParcelSiteType(),
                    RectF$1.createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      return (RectF) ((CallSite) linked.get()).getTarget().invokeExact(self, parcel);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters =
        new Class<?>[] {RectF$1.class, Parcel.class};
    return MethodType.methodType(RectF.class, parameters);
  }

  /**
   * Cell 4 caches the handle to the private createFromParcel body. Its type is the receiver
   * followed by createFromParcelType(), that is (RectF$1,Parcel)RectF.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        RectF$1.class,
                        "$$robo$$android_graphics_RectF_1$createFromParcel",
                        RectF$1.createFromParcelType(),
                        RectF$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] parameters = new Class<?>[] {Parcel.class};
    return MethodType.methodType(RectF.class, parameters);
  }
  /**
   * Cells 5 and 6 hold the site and its default target. The int stays primitive, so invokeExact
   * matches (RectF$1,int)RectF[] without boxing.
   */
  private static RectF[] callNewArray(RectF$1 self, int size) {
     Linkage linked = Linkage.cells.get(5);
     if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                5,
                Linkage.site(
                    RectF$1.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    RectF$1.newArraySiteType(),
                    RectF$1.newArrayHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      return (RectF[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters =
        new Class<?>[] {RectF$1.class, int.class};
    return MethodType.methodType(RectF[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        RectF$1.class,
                        "$$robo$$android_graphics_RectF_1$newArray",
                        RectF$1.newArrayType(),
                        RectF$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] parameters = new Class<?>[] {int.class};
    return MethodType.methodType(RectF[].class, parameters);
  }
  /**
   * Unlike the other sites, this one uses bootstrapInit with only lookup, name and type. No
   * default target handle is passed, so the bootstrap alone chooses the target. The site is cached
   * in cell 7.
   */
  private static Object callInitializing(RectF$1 self) {
     Linkage linked = Linkage.cells.get(7);
     if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                7,
                Linkage.site(
                    RectF$1.bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    RectF$1.initializingType()),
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

  /**
   * Cell 8 caches the three-parameter bootstrapInit handle, and failures are mapped and cached as
   * in bootstrapHandle.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked
        == null) {
      try {
        linked
            = Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        RectF$1.bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters =
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingType() {
    Class<?>[] parameters = new Class<?>[] {RectF$1.class};
    return MethodType.methodType(java.lang.Object.class, parameters);
  }

  // Caches each lazily linked call site or handle, or the error raised while linking it.
  private static final class Linkage {
    /**
     * Nine slots, one per linked item: 0 constructor site, 1 bootstrap handle, 2 constructor
     * target, 3 and 4 createFromParcel site and target, 5 and 6 newArray site and target, 7
     * initializing site, 8 bootstrapInit handle. The array is static, so all instances share it.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<Linkage>(9);

    /**
     * After a success the value is set and error is null. After a failure the value is null and
     * the error is set.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * First writer wins. compareAndSet only fills an empty slot, and the read that follows returns
     * whatever the slot holds. Threads that link at the same time all end up using the one stored
     * entry, and a cached error is never replaced by a later success.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Rethrows the stored error on every call, so a linking failure is reported again at each use
     * rather than retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with the args spread as its parameters. It then checks that the result
     * is a CallSite whose target type equals args[2], which is the MethodType at every call.
     * Example: for createFromParcel the target must be exactly (RectF$1,Parcel)RectF, and any
     * other type fails here instead of at invokeExact.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!(((CallSite) site)
                .getTarget()
                .type()
                .equals(args[2]))) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error t) {
        // Errors pass through unchanged. Any other throwable, including the two exceptions thrown
        // above, is wrapped in BootstrapMethodError, a LinkageError that the caller then caches.
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as is.
     * Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
     * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
     * IncompatibleClassChangeError, each keeping the message. Example: a NoSuchMethodException
     * with no cause yields a NoSuchMethodError whose cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException failed) {
      Throwable cause = failed.getCause();
      if (cause instanceof LinkageError) {
        return (LinkageError) cause;
      }

      LinkageError mapped =
          new IncompatibleClassChangeError(failed.getMessage());
      if (failed instanceof IllegalAccessException) {
        mapped = new IllegalAccessError(failed.getMessage());
      }
      if (failed instanceof NoSuchMethodException) {
        mapped = new NoSuchMethodError(failed.getMessage());
      }
      if (failed instanceof NoSuchFieldException) {
        mapped = new NoSuchFieldError(failed.getMessage());
      }
      // The new error's cause is the exception's own cause when it has one, and otherwise the
      // exception itself, so the lookup failure's trace is kept.
      mapped.initCause(failed.getCause() == null ? failed : failed.getCause());
      return mapped;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable cause)
        throws T {
      // The cast to T is erased, so the throwable leaves unchanged. The RuntimeException return
      // type lets callers write throw Linkage.pass(t) so the compiler sees the path end, although
      // this method never returns.
      throw (T) cause;
    }
  }

}
