/*
 * Gives this media DRM exception a constructor that routes through a call site. After super stores
 * the message, the constructor calls $$robo$init, then a static site that links once through
 * InvokeDynamicSupport and invokes an empty private body, so any added behavior comes from the
 * target the bootstrap installs. The nested Linkage table caches each linked item or its failure
 * per cell, and __robo_data__ holds the per-instance data from the initializing site.
 */
package android.media;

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
    "This class is final. "
        + "Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class NotProvisionedException extends MediaDrmException implements ShadowedObject {
  /**
   * Empty body: the superclass constructor already keeps the message, so the default target does
   * nothing more.
   */
  private void $$robo$$android_media_NotProvisionedException$__constructor__(String detailMessage) {}


  private void __constructor__(String detailMessage) {
    $$robo$$android_media_NotProvisionedException$__constructor__(detailMessage);
  }

  /**
   * Java requires the super call first; $$robo$init follows so __robo_data__ is set before the
   * constructor site runs.
   */
  public NotProvisionedException(String detailMessage) {
    super(detailMessage);
    $$robo$init();
    siteConstructor(this, detailMessage);
  }

  /**
   * Stays null until $$robo$init runs; being transient, it is left out when the exception is
   * serialized.
   */
  public  transient Object __robo_data__;
    @Override
    protected void $$robo$init() {
        // Only the first call stores data; later calls find it set and skip the initializing site.
        if (__robo_data__ == null) {
            this.__robo_data__ = siteInitializing(this);
        }
    }

  /**
   * Runs the superclass's no-argument constructor and the init step only; the constructor site is
   * not entered.
   */
  public NotProvisionedException() {
    $$robo$init();
  }
  @Override
  public Object $$robo$getData() {
    return __robo_data__; 
  }

  // Each site links once through Robolectric's bootstrap, so a shadow can take over the call.
  private static void siteConstructor(NotProvisionedException instance, String detailMessage) {
    // Cell 0 caches the linked site or its LinkageError; the trailing 0 fills the bootstrap's int
    // parameter.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(handleBootstrap(), MethodHandles.lookup(), "__constructor__", typeConstructor(), handleConstructor(), 0), null);
      } catch (LinkageError nonResolution) {
        linked = Linkage.keep(0, null, nonResolution);
      }
    }
    // The call shape must equal typeConstructor, (NotProvisionedException, String) void; anything
    // the target throws is rethrown as is through Linkage.pass.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, detailMessage);
    } catch (Throwable __thrown) {
      throw Linkage.pass(__thrown);
    }
  }

  private static MethodHandle handleBootstrap() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // A failed findStatic is turned into a LinkageError and cached in cell 1, so each later
        // call throws it from get.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", typeBootstrap()), null);
      } catch (ReflectiveOperationException nonResolution) {
        linked = Linkage.keep(1, null, Linkage.failure(nonResolution));
      } catch (LinkageError nonResolution) {
        linked = Linkage.keep(1, null, nonResolution);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType typeBootstrap() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType typeConstructor() {
    Class<?>[] parameters = {NotProvisionedException.class, String.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handleConstructor() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial binds directly to the private body; its handle type puts the receiver in
        // front of typeVoidString's String, which gives the site type.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(NotProvisionedException.class, "$$robo$$android_media_NotProvisionedException$__constructor__", typeVoidString(), NotProvisionedException.class), null);
      } catch (ReflectiveOperationException nonResolution) {
        linked = Linkage.keep(2, null, Linkage.failure(nonResolution));
      } catch (LinkageError nonResolution) {
        linked = Linkage.keep(2, null, nonResolution);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType typeVoidString() {
    Class<?>[] parameters = {String.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static Object siteInitializing(NotProvisionedException instance) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        // bootstrapInit takes no target handle; the site it returns maps an instance to its data
        // object.
        linked = Linkage.keep(3, Linkage.site(handleBootstrapInit(), MethodHandles.lookup(), "initializing", typeInitializing()), null);
      } catch (LinkageError nonResolution) {
        linked = Linkage.keep(3, null, nonResolution);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable __thrown) {
      throw Linkage.pass(__thrown);
    }
  }

  private static MethodHandle handleBootstrapInit() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", typeBootstrapInit()), null);
      } catch (ReflectiveOperationException nonResolution) {
        linked = Linkage.keep(4, null, Linkage.failure(nonResolution));
      } catch (LinkageError nonResolution) {
        linked = Linkage.keep(4, null, nonResolution);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType typeBootstrapInit() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType typeInitializing() {
    Class<?>[] parameters = {NotProvisionedException.class};
    return MethodType.methodType(Object.class, parameters);
  }
  /**
   * Mimics the JVM's linkage resolution.
   *
   * <p>For bootstraps there are two outcomes: the {@link CallSite} or the {@link
   * BootstrapMethodError}. For many constants and fields there's only one outcome: the value.
   *
   * <p>A thread entering a site concurrently is either first and rules the world, or is second and
   * watches the world get ruled.
   */
  private static final class Linkage {
    /**
     * Five slots, indices 0 to 4: constructor site, bootstrap handle, constructor handle,
     * initializing site and init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only an empty slot is filled; a second thread in a race gets back the first thread's
      // Linkage.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // After a failed link, the cached error is thrown again on each call.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the site type; a site whose target type differs is rejected here, before
        // any invokeExact could fail on it.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        // Non-Error failures, including the two thrown above, reach callers wrapped in
        // BootstrapMethodError.
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      // Check the parameter types of the bootstrap method.
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException nonLinked) {
      // A NoSuchMethodException with no cause becomes a NoSuchMethodError carrying that exception
      // as its cause; a LinkageError cause is returned unwrapped.
      if (nonLinked.getCause() instanceof LinkageError) {
        return (LinkageError) nonLinked.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(nonLinked.getMessage());
      if (nonLinked instanceof IllegalAccessException) {
        error = new IllegalAccessError(nonLinked.getMessage());
      }
      if (nonLinked instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(nonLinked.getMessage());
      }
      if (nonLinked instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(nonLinked.getMessage());
      }
      error.initCause(nonLinked.getCause() == null ? nonLinked : nonLinked.getCause());
      return error;
    }

    /**
     * Throws the given Throwable unchanged and unchecked; the return type exists only so callers
     * can write throw.
     */
    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    static <T extends Throwable> RuntimeException pass(Throwable toPass) throws T {
      throw (T) toPass;
    }
  }
}
