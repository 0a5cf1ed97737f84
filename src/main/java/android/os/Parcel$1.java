package android.os;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
@SuppressWarnings({"UnusedDeclaration", "unchecked"})
public class Parcel$1 implements Parcelable.Creator<String>, ShadowedObject {
  /**
   * Shadow data attached to this instance.
   */
  public transient java.lang.Object __robo_data__;

  // Body of the constructor that the "__constructor__" site is linked to. It does nothing, so a
  // default handler that calls the target leaves the instance unchanged.
  private void                                $$robo$$android_os_Parcel_1$__constructor__() {
    return;                                                                                                             }
  // Reads one string from the parcel at its current position. Whatever readString returns, null
  // included, is passed through unchanged.
  private final java.lang.String              $$robo$$android_os_Parcel_1$createFromParcel (android.os.Parcel source) {
    return source.readString();                                                                                         }
  // A negative size throws NegativeArraySizeException. A size of 0 gives an empty array.
  private final java.lang.String[]            $$robo$$android_os_Parcel_1$newArray         (int size) {
    return new java.lang.String[size];                                                                                  }

  private void __constructor__() {
    Parcel$1.this.$$robo$$android_os_Parcel_1$__constructor__();
  }

  // Shadow data is set up before the constructor site runs, so a handler that reads
  // $$robo$getData() sees the data and not null.
  Parcel$1() {
    Parcel$1.this.$$robo$init();
    linkConstructor(Parcel$1.this);
  }

  // All calls go through the "createFromParcel" site. The handler chosen when it was linked
  // decides whether the body above runs.
  @java.lang.Override
  public String createFromParcel(android.os.Parcel parcel) {
    return linkCreateFromParcel(Parcel$1.this, parcel);
  }

  @java.lang.Override
  public String[] newArray(int size) {
    return linkNewArray(Parcel$1.this, size);
  }

  /**
   * Sets up the shadow data once, if it is not there yet.
   */
  protected void $$robo$init() {
    // A plain null check with no lock. Two threads starting on the same object could both call
    // linkInit, and the last write wins.
    if (Parcel$1.this.__robo_data__ == null) {
      Parcel$1.this.__robo_data__ = linkInit(Parcel$1.this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return Parcel$1.this.__robo_data__;
  }

  /*
   * A box for linked values. Each linkage site has a pointer to an
   * instance of this class; it is set with compareAndSet to a non-null
   * value the first time, then is never changed again.
   */
  private final static class Linkage {

    // Links, one slot per indy site.
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    // Actual value
    final Object value;

    // Deferred exception
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /*
     * Save the linkage value for later use or the exception that was thrown.
     *
     * cell - the call site id
     * value - the value created by the bootstrap
     * error - exception thrown from linkage
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first Linkage stored in a cell is kept. A thread that loses the race drops its
      // own box and gets back the winner's. So every caller sees the same value, or the same
      // error, for that cell.
      Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
      return Linkage.cells.get(cell);
    }

    /**
     * Retrieve a linkage value.
     *
     * If a LinkageError was deferred, then rethrow it. Otherwise,
     * return the linkage value.
     */
    Object get() {
      // A stored failure is thrown again on every call. A cell that failed once is never linked
      // again.
      if (this.error != null) throw this.error;
      return this.value;
    }

    /**
     * Call site linkage; the bootstrap must produce a call site of the requested type.
     *
     * Arguments: lookup, name, type, further bootstrap arguments.
     *
     * Errors pass through; any other exception becomes a BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        // args[2] is the requested site type. The target must match it exactly, because callers
        // use invokeExact. Otherwise they would fail at call time with a less clear error.
        if (!((CallSite)made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Constant linkage; the bootstrap's result is cast to the requested type.
     *
     * Arguments: lookup, name, type, further bootstrap arguments.
     *
     * Errors pass through; any other exception becomes a BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // The bootstrap must take at least a lookup and a name, with the Lookup first.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        // Passing the result through an identity handle of the requested class casts it. A wrong
        // type raises ClassCastException, which is wrapped below as BootstrapMethodError.
        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /*
     * Make a linkage error from the reflective exception we were passed.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned as it is, without wrapping.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      } else {
        // IncompatibleClassChangeError is the default. The checks below replace it with the nearer
        // error type. The cause is the original cause if there is one, else the exception itself.
        LinkageError t = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) t = new IllegalAccessError(e.getMessage());
        if (e instanceof NoSuchMethodException) t = new NoSuchMethodError(e.getMessage());
        if (e instanceof NoSuchFieldException) t = new NoSuchFieldError(e.getMessage());
        t.initCause(e.getCause()==null ? e : e.getCause());
        return t;
      }
    }

    /*
     * Erasure hack to throw checked exceptions that are not listed in
     * the method signature.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // Throws t unchanged, checked exceptions included. It never returns. The RuntimeException
      // return type only lets callers write "throw pass(t)".
      throw (T) t;

    }
  }

  /*
   * Create an invocation
   */
  private static void linkConstructor(Parcel$1 self) {
    // Cell layout: 0 constructor site, 1 bootstrap, 2 constructor target, 3 createFromParcel site,
    // 4 its target, 5 newArray site, 6 its target, 7 init site, 8 init bootstrap. The array size
    // of 9 must cover every index.
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        // The arguments follow bootstrapType(): lookup, name, site type, target handle, then the
        // int 0. A failure in bootstrapHandle() or constructorHandle() surfaces here as a
        // LinkageError and is cached in cell 0.
        site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      } catch (LinkageError e1) {
        site = Linkage.keep(0, null, e1);
      }
    }
    try {
      ((CallSite)site.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      // Whatever the handler throws reaches the caller unwrapped, checked exceptions included.
      throw Linkage.pass(t);
    }
  }

  /*
   * Get the handle that implements the bootstrap call for
   * an invocation.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage site = Linkage.cells.get(1);
    if (site == null) {
      try {
        site = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        site = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e1) {
        site = Linkage.keep(1, null, e1);
      }
    }
    return (MethodHandle)site.get();
  }

  // This must match the parameters of the "bootstrap" method exactly, or findStatic fails with
  // NoSuchMethodException. That is kept in cell 1 as NoSuchMethodError.
  private static MethodType bootstrapType() {
    Class<?>[] classes = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      MethodHandle.class,
      int.class
    };
    return MethodType.methodType(CallSite.class, classes);
  }

  /**
   * The call site type.
   */
  private static MethodType constructorSiteType() {
    Class<?>[] classes = {
      Parcel$1.class
    };
    return MethodType.methodType(void.class, classes);
  }

  /**
   * The underlying shadowed object method handle
   */
  private static MethodHandle constructorHandle() {
    Linkage site = Linkage.cells.get(2);
    if (site == null) {
      try {
        // findSpecial with this class as caller binds the private body without virtual dispatch.
        // The handle takes the receiver first, so the site type is the target type with Parcel$1
        // in front.
        site = Linkage.keep(2, MethodHandles.lookup().findSpecial(Parcel$1.class, "$$robo$$android_os_Parcel_1$__constructor__", constructorTargetType(), Parcel$1.class), null);
      } catch (ReflectiveOperationException e2) {
        site = Linkage.keep(2, null, Linkage.failure(e2));
      } catch (LinkageError e3) {
        site = Linkage.keep(2, null, e3);
      }
    }
    return (MethodHandle)site.get();
  }

  private static MethodType constructorTargetType() {
    Class<?>[] classes = {
    };
    return MethodType.methodType(void.class, classes);
  }

  /*
   * Create an invocation
   */
  private static java.lang.String linkCreateFromParcel(Parcel$1 self, android.os.Parcel in) {
    Linkage site = Linkage.cells.get(3);
    if (site == null) {
      try {
        // Same cell pattern as the constructor: the site is built once, or its error is cached in
        // cell 3.
        site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError e1) {
        site = Linkage.keep(3, null, e1);
      }
    }
    try {
      return ((java.lang.String)((CallSite)site.get()).getTarget().invokeExact(self, in));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * The call site type.
   */
  private static MethodType createFromParcelSiteType() {
    Class<?>[] classes = {
      Parcel$1.class,
      android.os.Parcel.class
    };
    return MethodType.methodType(java.lang.String.class, classes);
  }

  /**
   * The underlying shadowed object method handle
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage site = Linkage.cells.get(4);
    if (site == null) {
      try {
        site = Linkage.keep(4, MethodHandles.lookup().findSpecial(Parcel$1.class, "$$robo$$android_os_Parcel_1$createFromParcel", createFromParcelType(), Parcel$1.class), null);
      } catch (ReflectiveOperationException e2) {
        site = Linkage.keep(4, null, Linkage.failure(e2));
      } catch (LinkageError e3) {
        site = Linkage.keep(4, null, e3);
      }
    }
    return (MethodHandle)site.get();
  }

  // No receiver here; findSpecial adds it. Compare createFromParcelSiteType, which lists Parcel$1
  // first.
  private static MethodType createFromParcelType() {
    Class<?>[] classes = {
      android.os.Parcel.class
    };
    return MethodType.methodType(java.lang.String.class, classes);
  }

  /*
   * Create an invocation
   */
  private static java.lang.String[] linkNewArray(Parcel$1 self, int size) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        // The newArray site uses cells 5 and 6. The int argument keeps its primitive type for
        // invokeExact.
        site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError e1) {
        site = Linkage.keep(5, null, e1);
      }
    }
    try {
      return ((java.lang.String[])((CallSite)site.get()).getTarget().invokeExact(self, size));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * The call site type.
   */
  private static MethodType newArraySiteType() {
    Class<?>[] classes = {
      Parcel$1.class,
      int.class
    };
    return MethodType.methodType(java.lang.String[].class, classes);
  }

  /**
   * The underlying shadowed object method handle
   */
  private static MethodHandle newArrayHandle() {
    Linkage site = Linkage.cells.get(6);
    if (site == null) {
      try {
        site = Linkage.keep(6, MethodHandles.lookup().findSpecial(Parcel$1.class, "$$robo$$android_os_Parcel_1$newArray", newArrayType(), Parcel$1.class), null);
      } catch (ReflectiveOperationException e2) {
        site = Linkage.keep(6, null, Linkage.failure(e2));
      } catch (LinkageError e3) {
        site = Linkage.keep(6, null, e3);
      }
    }
    return (MethodHandle)site.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] classes = {
      int.class
    };
    return MethodType.methodType(java.lang.String[].class, classes);
  }

  /*
   * Links the "initializing" site and returns the shadow data it makes for the object.
   */
  private static Object linkInit(Parcel$1 self) {
    Linkage site = Linkage.cells.get(7);
    if (site == null) {
      try {
        // The init bootstrap takes only lookup, name and type, so no target handle or int is
        // passed. Its result is the object that is stored as __robo_data__.
        site = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError e1) {
        site = Linkage.keep(7, null, e1);
      }
    }
    try {
      return ((java.lang.Object)((CallSite)site.get()).getTarget().invokeExact(self));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /*
   * Get the handle that implements the bootstrap call for
   * object initialization.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage site = Linkage.cells.get(8);
    if (site == null) {
      try {
        site = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        site = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e1) {
        site = Linkage.keep(8, null, e1);
      }
    }
    return (MethodHandle)site.get();
  }

  // This must match the "bootstrapInit" method's parameters exactly. Otherwise cell 8 stores
  // NoSuchMethodError, and each new instance throws it from $$robo$init.
  private static MethodType bootstrapInitType() {
    Class<?>[] classes = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class
    };
    return MethodType.methodType(CallSite.class, classes);
  }

  /**
   * The bootstrap call site type.
   */
  private static MethodType initSiteType() {
    Class<?>[] classes = {
      Parcel$1.class
    };
    return MethodType.methodType(Object.class, classes);
  }
}
