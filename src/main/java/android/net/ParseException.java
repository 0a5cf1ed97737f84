/*
 * Defines an unchecked exception carrying a response string, whose one-argument constructor does
 * not set the field directly but routes through a lazily linked call site. Each constructor first
 * calls $$robo$init, which fetches per-instance data through a second call site built by
 * InvokeDynamicSupport.bootstrapInit. The String constructor then links, once per class, a call
 * site from InvokeDynamicSupport.bootstrap whose target is a private method that stores the
 * response. Every looked-up handle, call site or linkage failure is cached in a fixed slot of the
 * shared Linkage.cells array, so later calls reuse it or rethrow the same error.
 */
package android.net;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ParseException extends RuntimeException implements ShadowedObject{
/**
 * Set only by the one-argument constructor path; it stays null after the no-argument constructor.
 */
public String response;

        /**
         * Target reached through the constructor call site, and the only place that assigns
         * response.
         */
        private void $$robo$$android_net_ParseException$__constructor__(String response) {
            this.response = response;
        }

    /**
     * Forwards to the $$robo$$ method with the same argument, so the value is passed on unchanged.
     */
    private void __constructor__(String response) {
      $$robo$$android_net_ParseException$__constructor__(response);
    }

    /**
     * $$robo$init runs before invokeConstructor so that __robo_data__ is already present when the
     * call site's target executes.
     */
    ParseException(String response) {$$robo$init();invokeConstructor(this, response);}

    
        public ParseException() {$$robo$init();}
        /**
         * Assigns the data once per instance, and a second call sees a non-null value and does
         * nothing. There is no locking, so it relies on running from the constructor before the
         * object is shared.
         */
        protected void $$robo$init() {
          if (__robo_data__ == null) {
            __robo_data__ = initData(this);
          }
        }
            public Object $$robo$getData() {
        return __robo_data__;
    }

  /**
   * Transient, so Java serialization of this Serializable exception skips it and a deserialized
   * copy holds null here.
   */
  public transient Object __robo_data__;
  /** direct constructor */
  private static void invokeConstructor(android.net.ParseException type, java.lang.String response) {
    int index = 0;
    Linkage linked = Linkage.cells.get(index);
    // Linking happens only while slot 0 is still empty. If two threads race, keep retains
    // whichever Linkage landed first and both use that one.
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
        // The failure is cached, so every later construction rethrows this same error from get()
        // instead of retrying the link.
        linked = Linkage.keep(index, null, error);
      }
    }
    // invokeExact needs the static types to be exactly (ParseException, String)void. That is
    // constructorType, which site already checked against the target's type.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(type, response);
    } catch (Throwable throwable) {
      // pass rethrows the throwable as it is, so checked exceptions from the target escape without
      // being wrapped.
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
    java.lang.Class<?>[] params = {android.net.ParseException.class, java.lang.String.class};
    return MethodType.methodType(void.class, params);
  }

  /**
   * findSpecial with this class as caller binds the private method without virtual dispatch. The
   * lookup can reach it because the lookup is created inside this class.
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
                    android.net.ParseException.class,
                    "$$robo$$android_net_ParseException$__constructor__",
                    robotConstructorType(),
                    android.net.ParseException.class),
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
    java.lang.Class<?>[] params = {java.lang.String.class};
    return MethodType.methodType(void.class, params);
  }

  private static Object initData(android.net.ParseException type) {
    int index = 3;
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

  private static MethodHandle initBootstrapHandle() {
    int index = 4;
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
    java.lang.Class<?>[] params = {android.net.ParseException.class};
    return MethodType.methodType(Object.class, params);
  }

  /** Immutable handle with optional linkage failure. */
  private static final class Linkage {
    /**
     * One slot per linked item: 0 is the constructor site, 1 the bootstrap handle, 2 the
     * constructor target, 3 the init-data site and 4 the init bootstrap handle. Any new slot index
     * needs a larger length.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet leaves an existing entry untouched, so the first stored result, success or
      // error, wins, and the return reads back that winner.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrapHandle, Object... args) {
      Object value;
      try {
        value = bootstrapHandle.invokeWithArguments(args);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the requested MethodType, so a site whose target has another signature is
        // rejected here rather than failing later at invokeExact.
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
        // Rejects a bootstrap whose first parameter is not a Lookup or that takes fewer than two
        // parameters. args[2] must then be a Class, and identity(...).invoke casts the result to
        // it.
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
      // Maps a reflective failure to the matching LinkageError. For example, a
      // NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message and
      // the exception as its cause; unmatched types fall back to IncompatibleClassChangeError.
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
      le.initCause(e.getCause() == null ? e : e.getCause());
      return le;
    }

    /**
     * Rethrows the given throwable unchecked. The RuntimeException return type lets callers
     * write {@code throw Linkage.pass(t)}.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

}
