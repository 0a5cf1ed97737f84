/*
 * Only sets up per-instance data: the constructor calls $$robo$init, which stores in __robo_data__
 * what a call site from Robolectric's InvokeDynamicSupport.bootstrapInit returns. The nested
 * Linkage table links that site and its bootstrap handle on first use and keeps them in two shared
 * slots for all instances. A failure to link is kept in the same slot and thrown again by every
 * later construction.
 */
package android.preference;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SwitchPreference$1 implements ShadowedObject {

  /**
   * Filled once per instance from the init site; transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    // Runs the init site only while the field is still null, so repeated calls do not replace the
    // data.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  public SwitchPreference$1() {
    $$robo$init();
  }

  private static Object initSite(SwitchPreference$1 shadowedObject_) {
    // A null cell in slot 0 means the init site is not linked yet; slot 1 supplies the bootstrap
    // handle.
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        // The site must be a CallSite whose target type is (SwitchPreference$1)Object, or
        // Linkage.site throws; the catch below stores that error.
        link = Linkage.keep(0, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        link = Linkage.keep(0, null, error);
      }
    }
    try {
      return (Object) ((CallSite) link.get()).getTarget().invokeExact(shadowedObject_);
    } catch (Throwable t) {
      // Passes the target's throwable on unchanged, including checked exceptions.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                1,
                MethodHandles
                    .lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        // A failed lookup is stored as a LinkageError, so every later call throws it from get.
        link = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] {SwitchPreference$1.class});
  }

  private static final class Linkage {

    /**
     * Slot 0 holds the site and slot 1 the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // The first entry stored for a slot wins, and a thread that loses the race gets the stored
      // one.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle callback, Object... arguments) {
      try {
        Object site = callback.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the site type, coming after the lookup and the name.
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable throwable) {
        // Wrapping as BootstrapMethodError lets initSite's LinkageError handler store the failure.
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle callback, Object... arguments) {
      try {
        if (callback.type().parameterCount() < 2
            || callback.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles
            .identity((Class<?>) arguments[2])
            .invoke(callback.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException exception) {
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
      // Uses the exception's cause when present, otherwise the exception itself, as the new
      // error's cause.
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
