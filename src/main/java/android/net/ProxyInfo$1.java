/*
 * Rebuilds ProxyInfo objects from a Parcel and creates ProxyInfo arrays, as a Parcelable.Creator
 * whose public createFromParcel and newArray do not run their logic directly. Each forwards to a
 * static invoke method that links, once per class, a call site from InvokeDynamicSupport.bootstrap
 * whose target is a private $$robo$$ method holding the actual reading or allocation. The
 * constructor likewise calls $$robo$init for per-instance data and then an empty constructor body
 * through its own call site. All handles, sites and link errors live in the nine slots of
 * Linkage.cells, each filled once and then reused.
 */
package android.net;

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
 * Error Prone checks this annotation when code mocks the type, and the message lists the
 * alternatives it offers.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ProxyInfo$1 implements Parcelable.Creator<ProxyInfo>, ShadowedObject{
        /**
         * Empty, so constructing through the call site sets no state beyond __robo_data__.
         */
        private void $$robo$$android_net_ProxyInfo_1$__constructor__() {}

        /**
         * Reads fields in a fixed order that has to match how the parcel was written. Reading out
         * of order misaligns every later value.
         */
        private final ProxyInfo $$robo$$android_net_ProxyInfo_1$createFromParcel(Parcel in) {
            // A non-zero first byte selects the PAC form: a Uri followed by an int local port, and
            // nothing else.
            if (in.readByte() != 0) {
                Uri pacFileUrl = Uri.CREATOR.createFromParcel(in);
                int localPort = in.readInt();
                return new ProxyInfo(pacFileUrl, localPort);
            } else {
                // Otherwise a second flag byte says whether host and port follow; when it is zero
                // they stay null and 0. For example, bytes 0 and 1 followed by "h" and 8080 give
                // host "h" and port 8080.
                String host = null;
                int port = 0;
                if (in.readByte() != 0) {
                    host = in.readString();
                    port = in.readInt();
                }
                // The exclusion string and its parsed array are read whichever way the second flag
                // went.
                String exclList = in.readString();
                String[] parsedExclList = in.readStringArray();
                ProxyInfo proxyProperties =
                        new ProxyInfo(host, port, exclList, parsedExclList, null);
                return proxyProperties;
            }
        }

        /**
         * Only allocates: newArray(3) returns an array of three null elements, and a negative size
         * throws NegativeArraySizeException.
         */
        private final ProxyInfo[] $$robo$$android_net_ProxyInfo_1$newArray(int size) {return new ProxyInfo[size];}

    private void __constructor__() {
      $$robo$$android_net_ProxyInfo_1$__constructor__();
    }

    /**
     * Package-private. Initialization data is fetched before the constructor call site runs.
     */
    ProxyInfo$1() {$$robo$init();invokeConstructor(this);}

    /**
     * Both overrides delegate to static helpers, so the linked call site, not this method, decides
     * what runs.
     */
    @Override public ProxyInfo createFromParcel(Parcel parcel ){ return invokeCreateFromParcel(this, parcel);}
    @Override public ProxyInfo[] newArray(int i ){ return invokeNewArray(this, i);}
    protected void $$robo$init() {
          // Only the first call per instance fetches data, and the null check keeps later calls
          // from replacing it.
          if (__robo_data__ == null) {
            __robo_data__ = initData(this);
          }
        }
            public Object $$robo$getData() {
        return __robo_data__;
    }

  /**
   * Returned as is by $$robo$getData, and null until $$robo$init has run.
   */
  public transient Object __robo_data__;
  /** direct constructor */
  private static void invokeConstructor(android.net.ProxyInfo$1 type) {
    // Slot 0 caches the constructor call site. The bootstrap receives the name, the exact call
    // type, the target handle and a trailing 0.
    int index = 0;
    Linkage linked = Linkage.cells.get(index);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                index,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorTarget(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(index, null, error);
      }
    }
    // invokeExact passes only the instance, matching the call type (ProxyInfo$1)void.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(type);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    int index = 1;
    Linkage linked = Linkage.cells.get(index);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                index,
                MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException roe) {
        // A failed reflective lookup is converted to a LinkageError and cached, so bootstrapHandle
        // throws it on this call and every later one.
        linked = Linkage.keep(index, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linked = Linkage.keep(index, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    java.lang.Class<?>[] params = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, params);
  }

  private static MethodType constructorType() {
    // The receiver is the only parameter because the constructor body takes no arguments.
    java.lang.Class<?>[] params = {android.net.ProxyInfo$1.class};
    return MethodType.methodType(void.class, params);
  }

  /**
   * Slot 2 holds a special handle on the private constructor body, with the type ()void given by
   * robotConstructorType.
   */
  private static MethodHandle constructorTarget() {
    int index = 2;
    Linkage linked = Linkage.cells.get(index);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                index,
                MethodHandles.lookup().findSpecial(
                    android.net.ProxyInfo$1.class,
                    "$$robo$$android_net_ProxyInfo_1$__constructor__",
                    robotConstructorType(),
                    android.net.ProxyInfo$1.class),
                null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(index, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linked = Linkage.keep(index, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType robotConstructorType() {
    java.lang.Class<?>[] params = {};
    return MethodType.methodType(void.class, params);
  }

  /**
   * Slot 3 holds the createFromParcel site. Its call type puts the receiver in front of the
   * target's (Parcel)ProxyInfo, giving (ProxyInfo$1, Parcel)ProxyInfo.
   */
  private static android.net.ProxyInfo invokeCreateFromParcel(android.net.ProxyInfo$1 type, android.os.Parcel parcel) {
    int index = 3;
    Linkage linked = Linkage.cells.get(index);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                index,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelType(),
                    createFromParcelTarget(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(index, null, error);
      }
    }
    try {
      // The cast to ProxyInfo makes the call's return type match exactly. Without it, invokeExact
      // would see Object and throw WrongMethodTypeException.
      return (android.net.ProxyInfo) ((CallSite) linked.get()).getTarget().invokeExact(type, parcel);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType createFromParcelType() {
    java.lang.Class<?>[] params = {
      android.net.ProxyInfo$1.class, android.os.Parcel.class
    };
    return MethodType.methodType(android.net.ProxyInfo.class, params);
  }

  /**
   * Slot 4: findSpecial binds the private reading method to this class and makes the receiver its
   * first parameter, which is why the site type starts with ProxyInfo$1.
   */
  private static MethodHandle createFromParcelTarget() {
    int index = 4;
    Linkage linked = Linkage.cells.get(index);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                index,
                MethodHandles.lookup().findSpecial(
                    android.net.ProxyInfo$1.class,
                    "$$robo$$android_net_ProxyInfo_1$createFromParcel",
                    robotCreateFromParcelType(),
                    android.net.ProxyInfo$1.class),
                null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(index, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linked = Linkage.keep(index, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType robotCreateFromParcelType() {
    java.lang.Class<?>[] params = {android.os.Parcel.class};
    return MethodType.methodType(android.net.ProxyInfo.class, params);
  }

  /**
   * Slot 5 holds the newArray site, and the int size is passed unchanged to the target.
   */
  private static android.net.ProxyInfo[] invokeNewArray(android.net.ProxyInfo$1 type, int size) {
    int index = 5;
    Linkage linked = Linkage.cells.get(index);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                index,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    newArrayType(),
                    newArrayTarget(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(index, null, error);
      }
    }
    try {
      // The cast keeps the exact return type ProxyInfo[] that invokeExact requires.
      return (android.net.ProxyInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(type, size);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType newArrayType() {
    java.lang.Class<?>[] params = {
      android.net.ProxyInfo$1.class, int.class
    };
    return MethodType.methodType(android.net.ProxyInfo[].class, params);
  }

  /**
   * Slot 6 caches the special handle for the private allocation method.
   */
  private static MethodHandle newArrayTarget() {
    int index = 6;
    Linkage linked = Linkage.cells.get(index);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                index,
                MethodHandles.lookup().findSpecial(
                    android.net.ProxyInfo$1.class,
                    "$$robo$$android_net_ProxyInfo_1$newArray",
                    robotNewArrayType(),
                    android.net.ProxyInfo$1.class),
                null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(index, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linked = Linkage.keep(index, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType robotNewArrayType() {
    java.lang.Class<?>[] params = {int.class};
    return MethodType.methodType(android.net.ProxyInfo[].class, params);
  }

  /**
   * Slot 7 is bootstrapped through bootstrapInit with only a lookup, a name and a type, unlike the
   * method sites, which also pass a target handle and 0.
   */
  private static Object initData(android.net.ProxyInfo$1 type) {
    int index = 7;
    Linkage linked = Linkage.cells.get(index);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                index,
                Linkage.site(
                    initBootstrapHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initDataType()),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(index, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(type);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 8 caches the bootstrapInit handle, looked up once by its three-parameter signature.
   */
  private static MethodHandle initBootstrapHandle() {
    int index = 8;
    Linkage linked = Linkage.cells.get(index);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                index,
                MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(index, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linked = Linkage.keep(index, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    java.lang.Class<?>[] params = {
      MethodHandles.Lookup.class, String.class, MethodType.class
    };
    return MethodType.methodType(CallSite.class, params);
  }

  private static MethodType initDataType() {
    java.lang.Class<?>[] params = {android.net.ProxyInfo$1.class};
    return MethodType.methodType(Object.class, params);
  }

  /** Immutable handle with optional linkage failure. */
  private static final class Linkage {
    /**
     * Nine slots, indices 0 to 8, one per linked item in this class.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // The first Linkage stored at an index is permanent, so racing threads all end up using it.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Returns the cached value or throws the cached error, so a link failure repeats identically
     * on each use.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrapHandle, Object... args) {
      Object value;
      try {
        // The bootstrap must return a CallSite whose target type equals args[2], the requested
        // type. Anything else ends as a BootstrapMethodError.
        value = bootstrapHandle.invokeWithArguments(args);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) value).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
      return value;
    }

    static Object constant(MethodHandle bootstrapHandle, Object... args) {
      Object value;
      try {
        // Checks the bootstrap's shape before calling it, then converts the result to the Class in
        // args[2] through an identity handle.
        if (bootstrapHandle.type().parameterCount() < 2
            || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        value = bootstrapHandle.invokeWithArguments(args);
        value = MethodHandles.identity((Class<?>) args[2]).invoke(value);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
      return value;
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned directly. Otherwise the exception type picks
      // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
      // IncompatibleClassChangeError as the default.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError le = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        le = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        le = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        le = new NoSuchFieldError(e.getMessage());
      }
      // The cause is the underlying one when present, otherwise the reflective exception itself,
      // so the stack trace keeps the lookup failure.
      le.initCause(e.getCause() == null ? e : e.getCause());
      return le;
    }

    /**
     * Rethrows the given throwable unchecked. The RuntimeException return type lets callers
     * write {@code throw Linkage.pass(t)}.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The unchecked cast to the type variable lets any throwable, checked or not, leave without
      // being declared or wrapped.
      throw (T) t;
    }
  }

}
