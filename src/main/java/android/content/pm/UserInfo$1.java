/*
 * Implements a Parcelable.Creator for UserInfo whose public methods do not run their bodies
 * directly but dispatch through call sites built by Robolectric's InvokeDynamicSupport bootstrap
 * methods. The constructor first fills __robo_data__ through an "initializing" site, then runs the
 * constructor body through a "__constructor__" site. createFromParcel and newArray go through
 * sites built by handing the bootstrap a handle to the matching private $$robo$$ body. Every site,
 * bootstrap handle and body handle is linked on first use and cached in one of nine slots of the
 * nested Linkage table, shared by all instances. A failed link is cached too and rethrown on each
 * later call.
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

/**
 * All instances share the static Linkage table, so each slot is linked once for the class rather
 * than once per instance.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class UserInfo$1 implements Parcelable.Creator<UserInfo>, ShadowedObject {
  /**
   * Per-instance value produced by the "initializing" call site and set by $$robo$init before the
   * constructor body is dispatched; being transient, ordinary Java serialization skips it.
   */
  public transient Object __robo_data__;

  /**
   * Empty constructor body. constructorHandle looks it up by this exact name, so renaming it makes
   * slot 2 cache a NoSuchMethodError.
   */
  private void $$robo$$android_content_pm_UserInfo_1$__constructor__() {
  }

  /**
   * Body of createFromParcel: builds a UserInfo from the parcel with its two-argument constructor,
   * passing null as the second argument.
   */
  private final UserInfo $$robo$$android_content_pm_UserInfo_1$createFromParcel(Parcel source) {
    return new UserInfo(source, null);
  }

  /**
   * Body of newArray: size 0 gives an empty array, and a negative size throws
   * NegativeArraySizeException back through the call site.
   */
  private final UserInfo[] $$robo$$android_content_pm_UserInfo_1$newArray(int size) {
    return new UserInfo[size];
  }

  /**
   * Calls the constructor body directly, without the call site that the real constructor uses.
   */
  private void __constructor__() {
    $$robo$$android_content_pm_UserInfo_1$__constructor__();
  }

  /**
   * Order matters: the data is set before runConstructor dispatches the body.
   */
  UserInfo$1() {
    $$robo$init();
    runConstructor(this);
  }

  @Override
  public UserInfo createFromParcel(Parcel parcel) {
    // Goes through the cached createFromParcel site in slot 3 rather than calling the private
    // body.
    return callCreateFromParcel(this, parcel);
  }

  @Override
  public UserInfo[] newArray(int i) {
    // Goes through the cached newArray site in slot 5.
    return callNewArray(this, i);
  }

  /**
   * The null check keeps a second call from replacing data already set; if the site returned null,
   * the next call asks it again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initializeData(this);
    }
  }

  /**
   * Returns null until $$robo$init has stored a non-null value.
   */
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links slot 0 on first use: the bootstrap from slot 1 gets a lookup, the name
   * "__constructor__", the site type (UserInfo$1)void, the body handle from slot 2 and the int 0.
   * Any LinkageError, including one rethrown from slot 1 or 2, is stored in slot 0, so later calls
   * rethrow it instead of retrying.
   */
  private static void runConstructor(UserInfo$1 receiver) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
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
        linkage = Linkage.keep(0, null, e);
      }
    }
    // pass rethrows whatever the target throws without wrapping it.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, which the sites in slots 0, 3 and
   * 5 share. A lookup failure becomes a LinkageError through Linkage.failure and is cached, so get
   * rethrows it on every call.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * The five parameters line up with the five arguments each dispatcher passes to Linkage.site:
   * lookup, name, site type, body handle and 0.
   */
  private static MethodType bootstrapType() {
    final Class<?>[] parameters = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * Linkage.site compares the site target's type with this value and refuses the site if they
   * differ.
   */
  private static MethodType constructorSiteType() {
    final Class<?>[] parameters = {UserInfo$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with this class as both lookup class and caller gives a handle that calls the
   * private body without virtual dispatch, typed (UserInfo$1)void because the receiver becomes the
   * first parameter.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        UserInfo$1.class,
                        "$$robo$$android_content_pm_UserInfo_1$__constructor__",
                        noArgVoidType(),
                        UserInfo$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Only the declared parameters of the body; findSpecial prepends the receiver itself.
   */
  private static MethodType noArgVoidType() {
    final Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Same linking scheme as runConstructor, in slot 3, with the body handle from slot 4.
   */
  private static UserInfo callCreateFromParcel(UserInfo$1 receiver, Parcel parcel) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage =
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
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      // The cast makes the call's return type UserInfo, which invokeExact requires to match the
      // site type (UserInfo$1, Parcel)UserInfo exactly.
      return (UserInfo) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, parcel);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    final Class<?>[] parameters = {UserInfo$1.class, Parcel.class};
    return MethodType.methodType(UserInfo.class, parameters);
  }

  /**
   * Slot 4 holds the handle to the private createFromParcel body, typed (UserInfo$1,
   * Parcel)UserInfo once the receiver is prepended.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        UserInfo$1.class,
                        "$$robo$$android_content_pm_UserInfo_1$createFromParcel",
                        createFromParcelType(),
                        UserInfo$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createFromParcelType() {
    final Class<?>[] parameters = {Parcel.class};
    return MethodType.methodType(UserInfo.class, parameters);
  }

  /**
   * Slot 5, same scheme; size is passed as an unboxed int to match the site type (UserInfo$1,
   * int)UserInfo[].
   */
  private static UserInfo[] callNewArray(UserInfo$1 receiver, int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage =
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
        linkage = Linkage.keep(5, null, e);
      }
    }
    try {
      return (UserInfo[]) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    final Class<?>[] parameters = {UserInfo$1.class, int.class};
    return MethodType.methodType(UserInfo[].class, parameters);
  }

  /**
   * Slot 6 holds the handle to the private newArray body.
   */
  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        UserInfo$1.class,
                        "$$robo$$android_content_pm_UserInfo_1$newArray",
                        newArrayType(),
                        UserInfo$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayType() {
    final Class<?>[] parameters = {int.class};
    return MethodType.methodType(UserInfo[].class, parameters);
  }

  /**
   * Slot 7 uses the bootstrapInit handle from slot 8 and passes only the lookup, the name
   * "initializing" and the site type, with no body handle or int.
   */
  private static Object initializeData(UserInfo$1 receiver) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                7,
                Linkage.site(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initSiteType()),
                null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(7, null, e);
      }
    }
    try {
      // The (Object) cast keeps the call's return type equal to the Object return of the site
      // type, as invokeExact needs.
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 8 caches the handle to InvokeDynamicSupport.bootstrapInit, with the same failure handling
   * as slot 1.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    final Class<?>[] parameters = {UserInfo$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Holds a lazily linked call site or handle per slot, or the error raised while linking it.
  private static final class Linkage {

    /**
     * Nine slots, indexed 0 to 8 by the static methods above; a slot stays null until its first
     * link attempt and then never changes.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    /**
     * The linked CallSite or MethodHandle; null when linking failed.
     */
    final Object value;

    /**
     * Set when linking failed; get throws it instead of returning value.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    // The first result stored for a slot wins; later ones are discarded.
    static Linkage keep(int i, Object value, LinkageError error) {
      // If two threads link the same slot at once, both may run the lookup, but compareAndSet
      // stores just the first result and both return that stored entry, so all callers use the
      // same site.
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    /**
     * A failed slot throws the same error object on every call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] is the requested site type, so a site whose target type differs is refused. Errors,
     * including a LinkageError from the bootstrap, pass through unchanged; any other throwable,
     * such as the ClassCastException or WrongMethodTypeException raised here, is wrapped in
     * BootstrapMethodError, which is itself a LinkageError that callers can cache.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object callSite = bootstrap.invokeWithArguments(args);
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Requires a bootstrap taking at least two parameters with Lookup first, invokes it, and
     * passes the result through an identity handle for the type in args[2], which converts it to
     * that type; failures are handled as in site.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned as it
     * is; otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
     * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
     * IncompatibleClassChangeError. For example, a renamed body method makes findSpecial throw
     * NoSuchMethodException, which becomes a NoSuchMethodError with the same message.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // Keeps the underlying cause when there is one, else the exception itself, so the stack
      // trace still shows the reflective failure.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(t)".
    @SuppressWarnings(value = {"unchecked"})
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased, so checked exceptions from a target leave the dispatchers
      // unwrapped.
      throw (T) t;
    }
  }
}
