/*
 * Routes construction and both device-list callbacks through call sites linked at runtime by
 * Robolectric's InvokeDynamicSupport, instead of running the class's own bodies directly. Each
 * public entry point calls a static site method. On first use, that method runs the bootstrap with
 * a method name, an exact type and a handle to a private body, and stores the site in a shared
 * nine-cell array. Each later call invokes the stored site's target. The constructor fills the
 * per-instance data slot through a separate init site before it dispatches the constructor body,
 * and $$robo$getData exposes that slot.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract class AudioDeviceCallback implements ShadowedObject {

  /**
   * Holds the value returned by the init call site; it is null until $$robo$init runs, and once
   * set it is kept.
   */
  public transient Object __robo_data__;
  /**
   * These empty private bodies are never called by the public methods; handles to them are passed
   * into the bootstrap, whose returned target is what actually runs.
   */
  private void $$robo$$android_media_AudioDeviceCallback$__constructor__() {
  }

  private final void $$robo$$android_media_AudioDeviceCallback$onAudioDevicesAdded(
      AudioDeviceInfo[] addedDevices) {
  }

  private final void $$robo$$android_media_AudioDeviceCallback$onAudioDevicesRemoved(
      AudioDeviceInfo[] removedDevices) {
  }

  private void __constructor__() {
    $$robo$$android_media_AudioDeviceCallback$__constructor__();
  }

  /**
   * The data slot is filled first, so it is already set whenever the constructor target runs.
   */
  public AudioDeviceCallback() {
    $$robo$init();
    constructorSite(this);
  }

  /**
   * Forwards the receiver and the array exactly as given, with no check for null or empty input.
   */
  public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
    addedSite(this, addedDevices);
  }

  public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
    removedSite(this, removedDevices);
  }

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructorSite(AudioDeviceCallback self) {
    // Cell 0 holds the constructor site, linked with the name "__constructor__", the
    // (AudioDeviceCallback)void type, a handle to the private constructor body and the int 0 as
    // extra bootstrap arguments.
    CallLinkage linked = CallLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(
            0,
            CallLinkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                constructorType(),
                constructorHandle(),
                0),
            null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(0, null, error);
      }
    }
    // site() has already checked that the target type equals constructorType(), so the exact
    // (AudioDeviceCallback)void call matches.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  /**
   * Cell 1 holds one handle to the five-parameter InvokeDynamicSupport.bootstrap; the constructor
   * site and both listener sites share it.
   */
  private static MethodHandle bootstrapHandle() {
    CallLinkage linked = CallLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(
            1,
            MethodHandles.lookup()
                .findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrap",
                    bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      MethodHandle.class,
      int.class,
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {
      AudioDeviceCallback.class,
    };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    // Cell 2 holds the handle to the constructor body. findSpecial with this class as caller binds
    // the private method without virtual dispatch and puts the receiver first, which gives
    // (AudioDeviceCallback)void.
    CallLinkage linked = CallLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(
            2,
            MethodHandles.lookup()
                .findSpecial(
                    AudioDeviceCallback.class,
                    "$$robo$$android_media_AudioDeviceCallback$__constructor__",
                    noArgVoidType(),
                    AudioDeviceCallback.class),
            null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures become LinkageErrors through failure(), so later calls rethrow the
        // same error.
        linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallLinkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgVoidType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  private static void addedSite(AudioDeviceCallback self, AudioDeviceInfo[] addedDevices) {
    // Cell 3 holds the added-devices site. It uses the same bootstrap and extra int 0 as the
    // constructor site, but with listenerType() and the handle from cell 4.
    CallLinkage linked = CallLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(
            3,
            CallLinkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "onAudioDevicesAdded",
                listenerType(),
                addedHandle(),
                0),
            null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, addedDevices);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  /**
   * Both listener sites share this type: receiver, then device array, returning void; site()
   * rejects any target of another type.
   */
  private static MethodType listenerType() {
    Class<?>[] parameters = {
      AudioDeviceCallback.class,
      AudioDeviceInfo[].class,
    };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle addedHandle() {
    // Cell 4 holds the added-devices body. findSpecial puts the receiver before infosType(), which
    // gives (AudioDeviceCallback, AudioDeviceInfo[])void, the same as listenerType() and so the
    // exact shape invokeExact uses.
    CallLinkage linked = CallLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(
            4,
            MethodHandles.lookup()
                .findSpecial(
                    AudioDeviceCallback.class,
                    "$$robo$$android_media_AudioDeviceCallback$onAudioDevicesAdded",
                    infosType(),
                    AudioDeviceCallback.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = CallLinkage.keep(4, null, CallLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallLinkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType infosType() {
    Class<?>[] parameters = {
      AudioDeviceInfo[].class,
    };
    return MethodType.methodType(void.class, parameters);
  }

  private static void removedSite(AudioDeviceCallback self, AudioDeviceInfo[] removedDevices) {
    // Cells 5 and 6 play the same roles for removal that cells 3 and 4 play for addition, and they
    // reuse listenerType() and infosType().
    CallLinkage linked = CallLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(
            5,
            CallLinkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "onAudioDevicesRemoved",
                listenerType(),
                removedHandle(),
                0),
            null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, removedDevices);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static MethodHandle removedHandle() {
    CallLinkage linked = CallLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(
            6,
            MethodHandles.lookup()
                .findSpecial(
                    AudioDeviceCallback.class,
                    "$$robo$$android_media_AudioDeviceCallback$onAudioDevicesRemoved",
                    infosType(),
                    AudioDeviceCallback.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = CallLinkage.keep(6, null, CallLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallLinkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static Object initSite(AudioDeviceCallback self) {
    // Cell 7 holds the init site and cell 8 holds the bootstrapInit handle. The site has three
    // bootstrap arguments and the type (AudioDeviceCallback)Object, with no body handle.
    CallLinkage linked = CallLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(
            7,
            CallLinkage.site(
                bootstrapInitHandle(),
                MethodHandles.lookup(),
                "initializing",
                initType()),
            null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    CallLinkage linked = CallLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(
            8,
            MethodHandles.lookup()
                .findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrapInit",
                    bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = CallLinkage.keep(8, null, CallLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallLinkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = {
      AudioDeviceCallback.class,
    };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * The nine cells are indexed 0 to 8 by the methods above. A new site needs a new index and a
   * larger array, because an index past 8 makes get and compareAndSet throw
   * IndexOutOfBoundsException.
   */
  private static final class CallLinkage {
    static final AtomicReferenceArray<CallLinkage> cells =
        new AtomicReferenceArray<CallLinkage>(9);
    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first non-null write to a cell is kept, and no other code writes to cells; every
     * caller returns whatever the cell holds afterwards.
     */
    static CallLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the expected MethodType, so a bootstrap that returns a site of another shape
     * fails here with WrongMethodTypeException and does not fail later at invokeExact.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
     * message, and that exception is its cause.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
