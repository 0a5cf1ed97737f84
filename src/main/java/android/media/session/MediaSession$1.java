/*
 * A VolumeProvider.Callback that reports each volume change to the MediaSession it holds, by
 * calling that session's notifyRemoteVolumeChanged. Its constructor body and onVolumeChanged do
 * not run their $$robo$$-prefixed private bodies directly. They go through call sites built on
 * first use by Robolectric's InvokeDynamicSupport.bootstrap, and the call site's target decides
 * what runs. Each instance first gets its per-instance data from $$robo$init, through a call site
 * built by bootstrapInit, and only then runs callConstructor. Linkage$ keeps every call site,
 * handle or linking error in one static array shared by all instances, so linking happens at most
 * once per cell.
 */
package android.media.session;

import android.media.VolumeProvider;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaSession$1 extends VolumeProvider.Callback implements ShadowedObject {
    /**
     * Holds the object returned by initializing. It is transient, so Java serialization skips it,
     * and $$robo$init sets it only while it is still null.
     */
    public transient Object __robo_data__;

/**
 * The session that volume changes are reported to. The one-argument constructor sets it before any
 * call site runs.
 */
MediaSession mediaSession;
    /**
     * Has an empty body; it is the target of constructorHandle, so the constructor call site runs
     * nothing beyond the field assignment already made.
     */
    private void $$robo$$android_media_session_MediaSession_1$__constructor__(MediaSession mediaSession) {
    }
    /**
     * Reached through callOnVolumeChanged's call site; it hands the provider to the session's
     * notifyRemoteVolumeChanged.
     */
    private final void $$robo$$android_media_session_MediaSession_1$onVolumeChanged(VolumeProvider volumeProvider) {
        mediaSession.notifyRemoteVolumeChanged(volumeProvider);
    }
/**
 * Delegates straight to the empty prefixed constructor body; its name matches the
 * "__constructor__" name given to the constructor call site.
 */
private void __constructor__(MediaSession mediaSession) {
    $$robo$$android_media_session_MediaSession_1$__constructor__(mediaSession);
}

    /**
     * The field is assigned first, and $$robo$init runs before callConstructor, so the instance
     * data exists before the call site dispatches.
     */
    MediaSession$1 (MediaSession mediaSession) {
        this.mediaSession = mediaSession;
        $$robo$init(); callConstructor(this, mediaSession);
    }

    
        /**
         * Dispatches through the call site in cell 3 instead of calling the prefixed
         * implementation directly.
         */
        @Override public void onVolumeChanged(VolumeProvider volumeProvider) {
            callOnVolumeChanged(this, volumeProvider);
    }
/**
 * Only sets up the instance data; callConstructor is not called and mediaSession keeps its default
 * value.
 */
public MediaSession$1()
{
    $$robo$init();
}

  @Override
  protected void $$robo$init() {
    // The null check makes repeated calls keep the first data object.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initializing(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Uses cell 0. On the first call it links a site from the bootstrap handle, the name, the
   * expected type, the implementation handle and a trailing 0. A LinkageError is stored, so later
   * calls rethrow it without retrying. invokeExact needs the exact static types (MediaSession$1,
   * MediaSession)void, which site has already checked against constructorType.
   */
  private static void callConstructor(MediaSession$1 instance, MediaSession session) {
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null) try {
      linkage = Linkage$.keep(0,
                                                  Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
    } catch (LinkageError e) {
      linkage = Linkage$.keep(0, null, e);
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, session);
    } catch (Throwable t) {
      throw Linkage$.<RuntimeException>pass(t);
    }
  }

  /**
   * Uses cell 1 for a static handle to InvokeDynamicSupport.bootstrap, shared by the constructor
   * and onVolumeChanged sites. A ReflectiveOperationException is converted by failure, and the
   * result is stored like any other LinkageError.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null) try {
      linkage = Linkage$.keep(1,
                                                  MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage$.keep(1, null, Linkage$.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage$.keep(1, null, e);
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // Parameter order for bootstrap is lookup, name, type, implementation handle and int, which is
    // the order of the arguments after the handle in each site call.
    Class<?>[] schema = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                                          int.class};
    return MethodType.methodType(CallSite.class, schema);
  }

  private static MethodType constructorType() {
    // The receiver comes first, so the call site's target takes the instance followed by the
    // session.
    Class<?>[] schema = new Class<?>[] {MediaSession$1.class, MediaSession.class};
    return MethodType.methodType(void.class, schema);
  }

  private static MethodHandle constructorHandle() {
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null) try {
      // findSpecial, with MediaSession$1 as the special caller, gives a handle that calls the
      // private method on this class without virtual dispatch. The handle's type puts the receiver
      // first, giving (MediaSession$1, MediaSession)void, which equals constructorType.
      linkage = Linkage$.keep(2,
                                                  MethodHandles.lookup()
                                                      .findSpecial(MediaSession$1.class, "$$robo$$android_media_session_MediaSession_1$__constructor__", constructorImplType(), MediaSession$1.class), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage$.keep(2, null, Linkage$.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage$.keep(2, null, e);
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorImplType() {
    // Lists only the declared parameters; findSpecial adds the receiver.
    Class<?>[] schema = new Class<?>[] {MediaSession.class};
    return MethodType.methodType(void.class, schema);
  }

  /**
   * Follows the same pattern as callConstructor, using cell 3 for the site and cell 4 for the
   * implementation handle.
   */
  private static void callOnVolumeChanged(MediaSession$1 instance, VolumeProvider provider) {
    Linkage$ linkage = Linkage$.cells.get(3);
    if (linkage == null) try {
      linkage = Linkage$.keep(3,
                                                  Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onVolumeChanged", onVolumeChangedType(), onVolumeChangedHandle(), 0), null);
    } catch (LinkageError e) {
      linkage = Linkage$.keep(3, null, e);
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, provider);
    } catch (Throwable t) {
      throw Linkage$.<RuntimeException>pass(t);
    }
  }

  private static MethodType onVolumeChangedType() {
    Class<?>[] schema = new Class<?>[] {MediaSession$1.class, VolumeProvider.class};
    return MethodType.methodType(void.class, schema);
  }

  private static MethodHandle onVolumeChangedHandle() {
    Linkage$ linkage = Linkage$.cells.get(4);
    if (linkage == null) try {
      linkage = Linkage$.keep(4,
                                                  MethodHandles.lookup()
                                                      .findSpecial(MediaSession$1.class, "$$robo$$android_media_session_MediaSession_1$onVolumeChanged", onVolumeChangedImplType(), MediaSession$1.class), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage$.keep(4, null, Linkage$.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage$.keep(4, null, e);
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType onVolumeChangedImplType() {
    Class<?>[] schema = new Class<?>[] {VolumeProvider.class};
    return MethodType.methodType(void.class, schema);
  }

  /**
   * Uses cell 5 and links with initHandle, passing only lookup, name and type, with no
   * implementation handle. Its Object result becomes __robo_data__.
   */
  private static java.lang.Object initializing(MediaSession$1 instance) {
    Linkage$ linkage = Linkage$.cells.get(5);
    if (linkage == null) try {
      linkage = Linkage$.keep(5,
                                                  Linkage$.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
    } catch (LinkageError e) {
      linkage = Linkage$.keep(5, null, e);
    }
    try {
      return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage$.<RuntimeException>pass(t);
    }
  }

  /**
   * Uses cell 6 for a static handle to InvokeDynamicSupport.bootstrapInit.
   */
  private static MethodHandle initHandle() {
    Linkage$ linkage = Linkage$.cells.get(6);
    if (linkage == null) try {
      linkage = Linkage$.keep(6,
                                                  MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage$.keep(6, null, Linkage$.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage$.keep(6, null, e);
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] schema = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, schema);
  }

  private static MethodType initializingType() {
    Class<?>[] schema = new Class<?>[] {MediaSession$1.class};
    return MethodType.methodType(java.lang.Object.class, schema);
  }

  // Lazily linked call sites and method handles, one cell per link; a failed link is kept and rethrown.
  private static final class Linkage$ {
    /**
     * Seven cells: 0 constructor site, 1 bootstrap handle, 2 constructor implementation, 3
     * onVolumeChanged site, 4 its implementation, 5 init site, 6 bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

    /**
     * Set when linking succeeded; keep is called with a null value whenever it gets an error.
     */
    final java.lang.Object value;

    final LinkageError error;

    Linkage$(java.lang.Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, java.lang.Object value, LinkageError error) {
      // compareAndSet installs an entry only into an empty cell, so threads that link the same
      // cell at once all end up with the first stored entry. For example, if two threads both
      // build a cell 0 site, the second one is dropped and both use the first.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    java.lang.Object get() {
      // A stored error is thrown again on every access, so a failed link keeps failing the same
      // way.
      if (error != null) throw error;
      return value;
    }

    static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... args) {
      try {
        // args[2] is the expected MethodType; a result that is not a CallSite, or whose target
        // type differs, fails here. Errors pass through unchanged, while any other throwable is
        // wrapped in BootstrapMethodError.
        java.lang.Object callsite = bootstrap.invokeWithArguments(args);
        if (!(callsite instanceof CallSite)) throw new ClassCastException();
        if (!(((MethodHandle) ((CallSite) callsite).getTarget()).type().equals(args[2])))
          throw new WrongMethodTypeException();
        return callsite;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... args) {
      try {
        // Requires a bootstrap with at least two parameters and a Lookup first. It then passes the
        // bootstrap's result through an identity handle for the class in args[2], which converts
        // it to that type or fails.
        if ((bootstrap.type().parameterCount() < 2)
                || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
        return (java.lang.Object) MethodHandles.identity((Class<?>) args[2])
                                      .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // For example, NoSuchMethodException("m") becomes NoSuchMethodError("m") with the exception
      // as its cause. A reflective exception that is not one of the three listed types becomes
      // IncompatibleClassChangeError, and a cause that is already a LinkageError is returned as
      // is.
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) failure = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) failure = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) failure = new NoSuchFieldError(e.getMessage());
      failure.initCause((e.getCause() == null) ? e : e.getCause());
      return failure;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased, so t leaves unchanged even when checked. The RuntimeException
      // return type lets callers write "throw pass(t)".
      throw (T) t;
    }
  }
}
