package android.os;

import java.io.ObjectInputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings({"UnusedDeclaration", "ClassEscapesDefinedScope", "unchecked"})
public class Parcel$2 extends ObjectInputStream implements ShadowedObject {
  /**
   * Shadow data attached to this instance.
   */
  public transient java.lang.Object __robo_data__;

  // Class loader used to resolve classes, if any
  java.lang.ClassLoader loader;

  // Parcel this stream reads from
  android.os.Parcel owner;

  private void                $$robo$$android_os_Parcel_2$__constructor__(android.os.Parcel parcel, java.io.InputStream iStream, java.lang.ClassLoader classLoader) {
    return;                                                                                                                                                                                                                                                   }
  // With a loader, the name is looked up there without initializing the class. Class.forName
  // throws ClassNotFoundException and does not return null, so a miss there propagates and does
  // not fall back. Only a null loader uses the default resolution of the superclass.
  private final java.lang.Class<?> $$robo$$android_os_Parcel_2$resolveClass     (java.io.ObjectStreamClass osClass) throws java.io.IOException, java.lang.ClassNotFoundException {
    Class<?> resultClass = null;
    if (loader != null) {
        resultClass = Class.forName(osClass.getName(), false, loader);
        if (resultClass != null) {
            return resultClass;
        }
    }
    return super.resolveClass(osClass);
  }

  private void __constructor__(android.os.Parcel parcel, java.io.InputStream iStream, java.lang.ClassLoader classLoader) {
    Parcel$2.this.$$robo$$android_os_Parcel_2$__constructor__(parcel,iStream,classLoader);
  }

  // ObjectInputStream reads and checks the stream header while the object is being built. A short
  // or wrong header throws here, before the fields are set.
  Parcel$2(android.os.Parcel parcel, java.io.InputStream iStream, java.lang.ClassLoader classLoader)
    throws java.io.IOException,
    java.io.StreamCorruptedException {
    super(iStream);
    // owner and loader are set before the init and constructor sites run, so a handler, or
    // resolveClass during later reads, sees them.
    Parcel$2.this.owner = parcel;
    Parcel$2.this.loader = classLoader;
    Parcel$2.this.$$robo$init();
    // The constructor site receives the same three arguments that were passed to this constructor,
    // after the receiver.
    linkConstructor(Parcel$2.this, parcel, iStream, classLoader);
  }

  // Called by ObjectInputStream for each class descriptor in the stream. It goes through the
  // "resolveClass" site, so the linked handler decides whether the loader lookup above is used.
  @java.lang.Override
  protected java.lang.Class<?> resolveClass(java.io.ObjectStreamClass osc) throws java.io.IOException, java.lang.ClassNotFoundException {
    return linkResolveClass(Parcel$2.this, osc);
  }

  // This constructor uses the no-argument ObjectInputStream constructor and sets up only shadow
  // data. owner and loader stay null, so resolveClass falls back to the default.
  public Parcel$2() throws java.io.IOException {
    Parcel$2.this.$$robo$init();
  }

  /**
   * Sets up the shadow data once, if it is not there yet.
   */
  protected void $$robo$init() {
    // Unsynchronized null check. The data is made once for each instance, unless two threads race
    // on the first call.
    if (Parcel$2.this.__robo_data__ == null) {
      Parcel$2.this.__robo_data__ = linkInit(Parcel$2.this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return Parcel$2.this.__robo_data__;
  }

  /*
   * A box for linked values. Each linkage site has a pointer to an
   * instance of this class; it is set with compareAndSet to a non-null
   * value the first time, then is never changed again.
   */
  private final static class Linkage {

    // Links, one slot per indy site.
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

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
      // The first store into a cell wins. Later stores are ignored, and callers get the stored box
      // back.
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
        // args[2] is the site type. invokeExact later needs the target's type to equal it exactly.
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
        // The bootstrap must begin with a Lookup and have at least two parameters.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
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
      // A LinkageError cause is passed on as it is. Otherwise the error type follows the
      // reflective exception type, with IncompatibleClassChangeError as the fallback.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      } else {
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
      // Throws t as given, checked or not. The return type exists only so callers can write it as
      // a throw.
      throw (T) t;

    }
  }

  /*
   * Create an invocation
   */
  private static void linkConstructor(Parcel$2 self, android.os.Parcel parcel, java.io.InputStream iStream, java.lang.ClassLoader classLoader) {
    // Cell layout: 0 constructor site, 1 bootstrap, 2 constructor target, 3 resolveClass site, 4
    // its target, 5 init site, 6 init bootstrap. That gives the array size of 7.
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      } catch (LinkageError e1) {
        site = Linkage.keep(0, null, e1);
      }
    }
    try {
      ((CallSite)site.get()).getTarget().invokeExact(self, parcel, iStream, classLoader);
    } catch (Throwable t) {
      // IOException and ClassNotFoundException from the handler pass through unwrapped, matching
      // the declared throws of callers.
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
      Parcel$2.class,
      android.os.Parcel.class,
      java.io.InputStream.class,
      java.lang.ClassLoader.class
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
        // The private body is bound with findSpecial, so the handle takes the receiver first. That
        // matches constructorSiteType with Parcel$2 in front of the three parameters.
        site = Linkage.keep(2, MethodHandles.lookup().findSpecial(Parcel$2.class, "$$robo$$android_os_Parcel_2$__constructor__", constructorTargetType(), Parcel$2.class), null);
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
      android.os.Parcel.class,
      java.io.InputStream.class,
      java.lang.ClassLoader.class
    };
    return MethodType.methodType(void.class, classes);
  }

  /*
   * Create an invocation
   */
  private static java.lang.Class linkResolveClass(Parcel$2 self, java.io.ObjectStreamClass osClass) {
    Linkage site = Linkage.cells.get(3);
    if (site == null) {
      try {
        // The site is linked once. A failure is kept in cell 3 and thrown again on every later
        // resolveClass call.
        site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "resolveClass", resolveClassSiteType(), resolveClassHandle(), 0), null);
      } catch (LinkageError e1) {
        site = Linkage.keep(3, null, e1);
      }
    }
    try {
      // The raw Class cast must match resolveClassSiteType's return type for invokeExact.
      return ((java.lang.Class)((CallSite)site.get()).getTarget().invokeExact(self, osClass));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * The call site type.
   */
  private static MethodType resolveClassSiteType() {
    Class<?>[] classes = {
      Parcel$2.class,
      java.io.ObjectStreamClass.class
    };
    return MethodType.methodType(java.lang.Class.class, classes);
  }

  /**
   * The underlying shadowed object method handle
   */
  private static MethodHandle resolveClassHandle() {
    Linkage site = Linkage.cells.get(4);
    if (site == null) {
      try {
        site = Linkage.keep(4, MethodHandles.lookup().findSpecial(Parcel$2.class, "$$robo$$android_os_Parcel_2$resolveClass", resolveClassType(), Parcel$2.class), null);
      } catch (ReflectiveOperationException e2) {
        site = Linkage.keep(4, null, Linkage.failure(e2));
      } catch (LinkageError e3) {
        site = Linkage.keep(4, null, e3);
      }
    }
    return (MethodHandle)site.get();
  }

  private static MethodType resolveClassType() {
    Class<?>[] classes = {
      java.io.ObjectStreamClass.class
    };
    return MethodType.methodType(java.lang.Class.class, classes);
  }

  /*
   * Links the "initializing" site and returns the shadow data it makes for the object.
   */
  private static Object linkInit(Parcel$2 self) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        // Init sites pass no target handle or int, only lookup, name and type, as in
        // bootstrapInitType.
        site = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError e1) {
        site = Linkage.keep(5, null, e1);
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
    Linkage site = Linkage.cells.get(6);
    if (site == null) {
      try {
        site = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        site = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e1) {
        site = Linkage.keep(6, null, e1);
      }
    }
    return (MethodHandle)site.get();
  }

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
      Parcel$2.class
    };
    return MethodType.methodType(Object.class, classes);
  }
}
