/*
 * Holds a table from Bitmap.Config ordinals to case numbers 1 to 4, and gives each instance its
 * per-object data. The static block only reports class initialization to RobolectricInternals, and
 * the table is filled by __staticInitializer__, so the array stays null until that method runs.
 * Each constructed object gets __robo_data__ from an "initializing" call site. That site and its
 * bootstrap handle are linked on first use and cached in the two Linkage cells.
 */
package android.widget;

import android.graphics.Bitmap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteViews$4 implements ShadowedObject {
  /**
   * Indexed by Bitmap.Config.ordinal(): ALPHA_8 maps to 1 and ARGB_8888 to 4, while any unlisted
   * constant keeps 0.
   */
  static int[] $SwitchMap$android$graphics$Bitmap$Config;

  static {
    // The static block fills nothing itself; it only calls classInitializing with this class.
    RobolectricInternals.classInitializing(RemoteViews$4.class);
  }

  // Maps Bitmap.Config ordinals to switch case numbers; missing constants are skipped.
  static void __staticInitializer__() {
    // Sizing by values().length keeps every ordinal in range, including constants that get no case
    // number.
    $SwitchMap$android$graphics$Bitmap$Config = new int[Bitmap.Config.values().length];
    try {
      $SwitchMap$android$graphics$Bitmap$Config[Bitmap.Config.ALPHA_8.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$android$graphics$Bitmap$Config[Bitmap.Config.RGB_565.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$android$graphics$Bitmap$Config[Bitmap.Config.ARGB_4444.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$android$graphics$Bitmap$Config[Bitmap.Config.ARGB_8888.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
  }

  public RemoteViews$4() {
    // Each object's data comes from the shared init site; the class has no other per-object setup.
    $$robo$init();
  }

  /**
   * Per-object data from the initializing site; transient, so Java serialization leaves it out.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    // Once the field holds non-null data, repeated calls keep it.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 caches the site of type (RemoteViews$4)Object. A LinkageError while linking is cached,
   * and later calls rethrow it.
   */
  private static Object initSite(RemoteViews$4 rcvr) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linked.get();
      return (Object) site.getTarget().invokeExact(rcvr);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 1 caches the InvokeDynamicSupport.bootstrapInit handle; a reflective failure is stored as
   * the LinkageError that failure builds.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = {RemoteViews$4.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class Linkage {

    /**
     * Two cells: 0 for the init site, 1 for its bootstrap handle; each one is written once, from
     * null.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // The first Linkage stored wins, so racing threads share one result.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Checks that the bootstrap returns a CallSite whose target type equals the requested type,
     * arguments[2]. Any non-Error throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      Object result;
      try {
        result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (Error rethrown) {
        throw rethrown;
      } catch (Throwable unexpected) {
        throw new BootstrapMethodError(unexpected);
      }
      return result;
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error rethrown) {
        throw rethrown;
      } catch (Throwable unexpected) {
        throw new BootstrapMethodError(unexpected);
      }
    }

    /**
     * Maps IllegalAccess, NoSuchMethod and NoSuchField exceptions to the matching errors, and any
     * other to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      LinkageError error;
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    /**
     * Rethrows a checked throwable unchanged, using erasure; callers write throw
     * Linkage.pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
        throw (T) throwable;
    }
  }

}
