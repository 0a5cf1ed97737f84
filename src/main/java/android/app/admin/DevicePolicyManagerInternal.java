/*
 * Declares abstract methods for subclasses to implement and routes its own constructor through
 * bootstrapped call sites. Construction first fills __robo_data__ from the "initializing" call
 * site, then runs the "__constructor__" site, whose default target is an empty private body.
 * Resolved sites and method handles live in five Linkage cells shared by every instance. Each cell
 * is filled at most once, and a resolution error is cached in place of the value.
 */
package android.app.admin;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InstrumentedInterface;
import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Internal device policy manager API. */
public abstract class DevicePolicyManagerInternal implements ShadowedObject {

  /**
   * Subclass constructors run this first, so __robo_data__ is set before the __constructor__ call
   * site sees the instance.
   */
  public DevicePolicyManagerInternal() {
    $$robo$init();
    linkConstructor(this);
  }

  public abstract boolean isActiveAdminWithPolicy(int uid, int reqPolicy);

  private void $$robo$$android_app_admin_DevicePolicyManagerInternal$__constructor__() {}

  private void __constructor__() {
    $$robo$$android_app_admin_DevicePolicyManagerInternal$__constructor__();
  }

  /** A listener for changes to the list of cross-profile widget providers. */
  public interface OnCrossProfileWidgetProvidersChangeListener extends InstrumentedInterface {
    /**
     * Called when the cross-profile widget providers change.
     *
     * @param profileId the id of the profile on which the change happened.
     * @param packages The new list of cross-profile widget providers.
     */
    void onCrossProfileWidgetProvidersChanged(int profileId, List<String> packages);
  }

  /** Adds the given listener. */
  public abstract void addOnCrossProfileWidgetProvidersChangeListener(
      OnCrossProfileWidgetProvidersChangeListener listener);

  /** Returns the list of cross-profile widget providers for the given profile */
  public abstract List<String> getCrossProfileWidgetProviders(int profileId);

  /**
   * Assigns only while __robo_data__ is null, so the first value from the initializing site is
   * kept.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Holds what the initializing call site returned for this instance; transient, so Java
   * serialization leaves it out.
   */
  public transient Object __robo_data__;

  /**
   * Slot 0 is built once from the bootstrap handle in slot 1 and the empty-body handle in slot 2.
   * A LinkageError during bootstrapping is stored and rethrown on every later construction.
   */
  private static void linkConstructor(DevicePolicyManagerInternal $instance) {
    final AtomicReferenceArray<Linkage> linkageHolder = Linkage.cells;
    Linkage cell = linkageHolder.get(0);
    if (cell == null) {
      try {
        // Arguments are lookup, name, the site type (DevicePolicyManagerInternal)void, the default
        // target and 0. site rejects a target whose type differs from arguments[2].
        cell = Linkage.keep(0, (CallSite) Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch(LinkageError e) {
        cell = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) cell.get()).getTarget().invokeExact((DevicePolicyManagerInternal) $instance);
    } catch (Throwable t) {
      // The target's exception, checked or not, is rethrown without wrapping.
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 1 is the five-parameter InvokeDynamicSupport.bootstrap. Lookup failures become
   * LinkageErrors and stay cached.
   */
  private static MethodHandle bootstrapHandle() {
    final AtomicReferenceArray<Linkage> linkageHolder = Linkage.cells;
    Linkage cell = linkageHolder.get(1);
    if (cell == null) {
      try {
        cell = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch(ReflectiveOperationException e) {
        cell = Linkage.keep(1, null, Linkage.failure(e));
      } catch(LinkageError e) {
        cell = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, DevicePolicyManagerInternal.class);
  }

  private static MethodHandle constructorHandle() {
    final AtomicReferenceArray<Linkage> linkageHolder = Linkage.cells;
    Linkage cell = linkageHolder.get(2);
    if (cell == null) {
      try {
        // findSpecial binds the private empty body without virtual dispatch, so a subclass cannot
        // redirect it.
        cell = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(DevicePolicyManagerInternal.class, "$$robo$$android_app_admin_DevicePolicyManagerInternal$__constructor__", voidType(), DevicePolicyManagerInternal.class), null);
      } catch(ReflectiveOperationException e) {
        cell = Linkage.keep(2, null, Linkage.failure(e));
      } catch(LinkageError e) {
        cell = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType voidType() {
    return MethodType.methodType(void.class);
  }

  /**
   * Slot 3 uses bootstrapInit from slot 4 with only lookup, name and type; no default target
   * handle is passed.
   */
  private static Object linkInitializing(DevicePolicyManagerInternal $instance) {
    final AtomicReferenceArray<Linkage> linkageHolder = Linkage.cells;
    Linkage cell = linkageHolder.get(3);
    if (cell == null) {
      try {
        cell = Linkage.keep(3, (CallSite) Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch(LinkageError e) {
        cell = Linkage.keep(3, null, e);
      }
    }
    try {
      return (Object) ((CallSite) cell.get()).getTarget().invokeExact((DevicePolicyManagerInternal) $instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    final AtomicReferenceArray<Linkage> linkageHolder = Linkage.cells;
    Linkage cell = linkageHolder.get(4);
    if (cell == null) {
      try {
        cell = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch(ReflectiveOperationException e) {
        cell = Linkage.keep(4, null, Linkage.failure(e));
      } catch(LinkageError e) {
        cell = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, DevicePolicyManagerInternal.class);
  }

  /**
   * Five slots: 0 and 3 hold call sites, and 1, 2 and 4 hold method handles.
   */
  private static final class Linkage {
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    private Linkage(Object value, LinkageError error) {
      this.value = value; this.error = error;
    }

    /**
     * Only the first Linkage stored in an empty slot survives, and the re-read returns it to every
     * racing caller.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is thrown again on every access instead of retrying resolution.
      if (error != null) throw error;
      return value;
    }

    /**
     * An Error from bootstrapping or from the checks below propagates unchanged. Any other
     * throwable is wrapped in a BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters whose first is a Lookup. Its result is
     * then converted through an identity handle for the class in arguments[2].
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned directly. Otherwise the exception type picks
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError
     * for all other cases.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        failure = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(e.getMessage());
      }
      // The cause is the original exception's cause when present, otherwise the exception itself.
      failure.initCause(e.getCause() == null ? e : e.getCause());
      return failure;
    }

    /**
     * Because T is inferred as RuntimeException, checked throwables escape undeclared; callers
     * write throw only to satisfy flow analysis.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
