/*
 * Listens for new camera frames on a SurfaceTexture and wakes the CameraSource it was built with,
 * running both construction and each frame callback through call sites linked with Robolectric's
 * InvokeDynamicSupport. The public onFrameAvailable and the one-argument constructor pass their
 * arguments to static site methods. On first use, each site method links a CallSite from a
 * bootstrap handle, a method type and a findSpecial handle to the matching private body, then
 * invokes its target. Every linked site, handle or linking error is stored once in the shared
 * Linkage.cells array and reused by later calls. $$robo$init runs in each constructor so
 * __robo_data__ is filled on creation.
 */
package android.filterpacks.videosrc;

import android.graphics.SurfaceTexture;
import android.util.Log;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CameraSource$1  implements SurfaceTexture.OnFrameAvailableListener, ShadowedObject  {

  /**
   * Per-object data returned by the initializing call site; transient, so Java serialization
   * leaves it out, and null until $$robo$init fills it.
   */
  public transient java.lang.Object __robo_data__;
/**
 * Empty body for the constructor call site; the constructor's only real work is the field
 * assignment made before the site runs.
 */
private void $$robo$$android_filterpacks_videosrc_CameraSource_1$__constructor__(CameraSource cameraSource) {
}

    /**
     * Frame body reached through onFrameAvailableSite; it ignores the SurfaceTexture and only
     * signals the outer CameraSource, so it relies on cameraSource having been set by the
     * one-argument constructor.
     */
    private final void $$robo$$android_filterpacks_videosrc_CameraSource_1$onFrameAvailable(SurfaceTexture surfaceTexture) {
      if (this.cameraSource.mLogVerbose) Log.v("CameraSource", "New frame from camera");
        // The flag is set and notify is called while holding the CameraSource monitor, because
        // notify without that lock throws IllegalMonitorStateException. Setting the flag under the
        // same lock lets a thread that checks mNewFrameAvailable before waiting on this monitor
        // still see a frame that arrived earlier; notify wakes at most one waiting thread.
        synchronized(this.cameraSource) {
            this.cameraSource.mNewFrameAvailable = true;
            this.cameraSource.notify();
        }
    }

  private void __constructor__(CameraSource cameraSource) {
    $$robo$$android_filterpacks_videosrc_CameraSource_1$__constructor__( cameraSource);
  }

  /**
   * The outer source is stored before $$robo$init and the constructor site run, so anything they
   * reach already sees it.
   */
  CameraSource$1(CameraSource cameraSource) {
    this.cameraSource = cameraSource;
      $$robo$init();
      constructorSite(this, cameraSource);
  }

  @Override
    public  void onFrameAvailable(
              SurfaceTexture surfaceTexture) {
        // Each frame goes through the call site in cell 3 rather than straight to the private
        // body; if linking failed, the cached LinkageError is thrown here on every frame.
        onFrameAvailableSite(this, surfaceTexture);
    }

  /**
   * Source whose flag and monitor the frame body uses; stays null when the no-argument constructor
   * is used.
   */
  CameraSource cameraSource;

  /** Construct a new {@code CameraSource$1} instance. */
  public CameraSource$1() {
    // This path skips constructorSite and leaves cameraSource null; only data initialization runs.
    $$robo$init();
  }

  /** Fills {@link #__robo_data__} on first call. */
  protected void $$robo$init() {
    // The null check makes initialization happen once per object, even though both constructors
    // call this.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initializingSite(this);
    }
  }

  /** Returns the data set by {@link #$$robo$init}. */
  public java.lang.Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Links cell 0 on first use, then invokes the site's target with the exact call type
   * (CameraSource$1, CameraSource)void. If two threads link at once, keep stores only the first
   * result, and both then read that same cell.
   */
  private static void constructorSite(CameraSource$1 thisObject, CameraSource cameraSource) {
    if (Linkage.cells.get(0) == null) {
      try {
        Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError e) {
        // A failed link is cached, so each later construction rethrows the same error through get
        // instead of linking again.
        Linkage.keep(0, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite) Linkage.cells.get(0).get()).getTarget().invokeExact(thisObject, cameraSource);
    } catch (Throwable t) {
      // pass rethrows t unchanged, checked or not; the throw keyword only satisfies Java's rule
      // that this path must end.
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap into cell 1; reflective exceptions are turned into
   * LinkageErrors by failure, so every cached error has the same type.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    if (Linkage.cells.get(1) == null) {
      try {
        Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
            null);
      } catch (ReflectiveOperationException e) {
        Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        Linkage.keep(1, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) Linkage.cells.get(1).get();
  }

  private static MethodType bootstrapType() {
    // Matches the five arguments site hands the bootstrap: the Lookup, the method name, the
    // MethodType, the target handle and the int 0.
    return MethodType.methodType(java.lang.invoke.CallSite.class, MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class);
  }

  private static MethodType constructorType() {
    // Type the constructor site's target must have; site compares the target's type against this
    // value, receiver included.
    return MethodType.methodType(void.class, CameraSource$1.class, CameraSource.class);
  }

  /**
   * findSpecial with CameraSource$1 as caller binds the private body without virtual dispatch. The
   * lookup type void(CameraSource) gains the receiver, giving (CameraSource$1, CameraSource)void,
   * the same shape as constructorType.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    if (Linkage.cells.get(2) == null) {
      try {
        Linkage.keep(2,
            MethodHandles.lookup()
            .findSpecial(CameraSource$1.class, "$$robo$$android_filterpacks_videosrc_CameraSource_1$__constructor__",
                superConstructorType(), CameraSource$1.class),
            null);
      } catch (ReflectiveOperationException e) {
        Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        Linkage.keep(2, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) Linkage.cells.get(2).get();
  }

  private static MethodType superConstructorType() {
    return MethodType.methodType(void.class, CameraSource.class);
  }

  /**
   * Same linking scheme as constructorSite, using cell 3 for the site and cell 4 for the target
   * handle, with call type (CameraSource$1, SurfaceTexture)void.
   */
  private static void onFrameAvailableSite(CameraSource$1 thisObject, SurfaceTexture surfaceTexture) {
    if (Linkage.cells.get(3) == null) {
      try {
        Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onFrameAvailable", onFrameAvailableType(), onFrameAvailableHandle(), 0),
            null);
      } catch (LinkageError e) {
        Linkage.keep(3, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite) Linkage.cells.get(3).get()).getTarget().invokeExact(thisObject, surfaceTexture);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType onFrameAvailableType() {
    return MethodType.methodType(void.class, CameraSource$1.class, SurfaceTexture.class);
  }

  private static java.lang.invoke.MethodHandle onFrameAvailableHandle() {
    if (Linkage.cells.get(4) == null) {
      try {
        Linkage.keep(4,
            MethodHandles.lookup()
            .findSpecial(CameraSource$1.class, "$$robo$$android_filterpacks_videosrc_CameraSource_1$onFrameAvailable",
                superOnFrameAvailableType(), CameraSource$1.class),
            null);
      } catch (ReflectiveOperationException e) {
        Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        Linkage.keep(4, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) Linkage.cells.get(4).get();
  }

  private static MethodType superOnFrameAvailableType() {
    return MethodType.methodType(void.class, SurfaceTexture.class);
  }

  /**
   * Links through bootstrapInit with only the lookup, name and type, so no target handle is
   * supplied. The (Object) cast makes invokeExact's call type (CameraSource$1)Object, which
   * matches initializingType exactly.
   */
  private static java.lang.Object initializingSite(CameraSource$1 thisObject) {
    if (Linkage.cells.get(5) == null) {
      try {
        Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError e) {
        Linkage.keep(5, null, e);
      }
    }
    try {
      return (java.lang.Object) ((java.lang.invoke.CallSite) Linkage.cells.get(5).get()).getTarget().invokeExact(thisObject);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    if (Linkage.cells.get(6) == null) {
      try {
        Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
            null);
      } catch (ReflectiveOperationException e) {
        Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        Linkage.keep(6, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) Linkage.cells.get(6).get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(java.lang.invoke.CallSite.class, MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(java.lang.Object.class, CameraSource$1.class);
  }

  /** Caches each linked call site or handle, or the error from linking it, in its own cell. */
  private static final class Linkage {
    /**
     * Seven cells: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 frame site, 4
     * frame handle, 5 initializing site, 6 init bootstrap handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
          new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);

    final java.lang.Object value;
    final LinkageError error;

    Linkage(java.lang.Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet fills only an empty cell, so the first value or error stored wins, and the
     * cell returned may hold another thread's result.
     */
    static Linkage keep(int index, java.lang.Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Throws the cached error on each read, so a failed link fails every later call in the same
     * way.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * In every call here args[2] is the expected MethodType, so a site whose target has any other
     * type is rejected. Errors pass through unchanged; other throwables, including the
     * ClassCastException for a non-CallSite result and the WrongMethodTypeException, are wrapped
     * in BootstrapMethodError.
     */
    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        java.lang.Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (java.lang.Error e) {
        throw e;
      } catch (Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }

    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (java.lang.Error e) {
        throw e;
      } catch (Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the exception maps to the closest
     * LinkageError, with IncompatibleClassChangeError as the fallback. For example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
     * exception.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError result;
      result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }
}
