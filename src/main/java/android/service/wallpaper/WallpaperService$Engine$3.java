/*
 * Listens for display events on behalf of a WallpaperService.Engine and, when the changed display
 * is the engine's own, asks the engine to recompute its visibility. The constructor and each
 * public callback do not run their bodies directly. Each goes through a static helper that, on
 * first use, links a CallSite from Robolectric's InvokeDynamicSupport bootstrap with a handle to
 * the matching private $$robo$$ method as its target, then invokes the site's current target.
 * Linked sites, handles and link failures are cached per slot in the shared Linkage cells, and
 * only the first stored result of each slot is kept. The per-instance __robo_data__ is created
 * through a separate init call site before the constructor body is dispatched.
 */
package android.service.wallpaper;

import android.hardware.display.DisplayManager;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class WallpaperService$Engine$3 implements DisplayManager.DisplayListener, ShadowedObject {
  /**
   * Per-instance Robolectric data, filled lazily by $$robo$init and returned by $$robo$getData;
   * transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  /**
   * Engine whose display and visibility this listener watches; the one-argument constructor
   * assigns it before any dispatch.
   */
  WallpaperService.Engine engine;

  /**
   * Target of the constructor call site; it is empty because the real constructor has already
   * assigned engine.
   */
  private void $$robo$$android_service_wallpaper_WallpaperService_Engine_3$__constructor__(WallpaperService.Engine engine)
  {
  }

  /**
   * Events for other displays are ignored. Only a change to the id reported by the engine's
   * mDisplay calls reportVisibility: for example, id 0 matches when mDisplay reports 0, and id 1
   * then does nothing.
   */
  private final void $$robo$$android_service_wallpaper_WallpaperService_Engine_3$onDisplayChanged(int displayId)
  {
    if (this.engine.mDisplay.getDisplayId() == displayId) {
      this.engine.reportVisibility();
    }
  }

  /**
   * Removal and addition of displays have no effect; these empty bodies are the targets bound to
   * those call sites.
   */
  private final void $$robo$$android_service_wallpaper_WallpaperService_Engine_3$onDisplayRemoved(int displayId)
  {
  }

  private final void $$robo$$android_service_wallpaper_WallpaperService_Engine_3$onDisplayAdded(int displayId)
  {
  }

  /**
   * Calls the constructor body directly, without going through call-site slot 0.
   */
  private void __constructor__(WallpaperService.Engine engine)
  {
    $$robo$$android_service_wallpaper_WallpaperService_Engine_3$__constructor__(engine);
  }

  /**
   * The order is field, then Robolectric data, then the constructor body dispatched through slot
   * 0.
   */
  WallpaperService$Engine$3(WallpaperService.Engine engine)
  {
    this.engine = engine;

    $$robo$init();
    invokeConstructor(this, engine);
  }

  /**
   * Each public callback passes itself and the id to a static dispatcher, so the call site's
   * target decides what runs.
   */
  @Override
  public void onDisplayChanged(int displayId)
  {
    callOnDisplayChanged(this, displayId);
  }

  @Override
  public void onDisplayRemoved(int displayId)
  {
    callOnDisplayRemoved(this, displayId);
  }

  @Override
  public void onDisplayAdded(int displayId)
  {
    callOnDisplayAdded(this, displayId);
  }

  /**
   * Only sets up the Robolectric data; engine stays null and the constructor call site is not
   * used.
   */
  public WallpaperService$Engine$3()
  {
    $$robo$init();
  }

  /**
   * The null check creates the data at most once per instance, even if this is reached more than
   * once.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initData(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Links slot 0 on the first call, passing the bootstrap the name __constructor__, the site type
   * (self, Engine)void and the handle to the private constructor body. A link failure is stored in
   * the slot and rethrown by get on this call and every later one.
   */
  private static void invokeConstructor(WallpaperService$Engine$3 self, WallpaperService.Engine engine) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
        linked = Linkage.keep(0, site, null);
      } catch (LinkageError le) {
        linked = Linkage.keep(0, null, le);
      }
    }
    // invokeExact requires the static argument types to equal the site type exactly; self and
    // engine are declared with the same classes as constructorType.
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(self, engine);
    }
    catch (Throwable t) {
      // Any throwable from the target, checked or not, escapes unchanged through pass; the throw
      // keyword only ends the statement.
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor site and
   * all three display sites. A reflective lookup failure is turned into the matching LinkageError
   * before it is cached.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        Object handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        linked = Linkage.keep(1, handle, null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(1, null, le);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType() {
    // Bootstrap signature: lookup, name, expected site type, target handle and a trailing int,
    // which every caller here passes as 0.
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(Void.TYPE, WallpaperService$Engine$3.class, WallpaperService.Engine.class);
  }

  /**
   * Slot 2 uses findSpecial, which binds the private body without virtual dispatch and prepends
   * the receiver. constructorTargetType therefore lists only Engine, yet the handle's type is
   * (WallpaperService$Engine$3, Engine)void, equal to constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        Object handle = MethodHandles.lookup().findSpecial(WallpaperService$Engine$3.class, "$$robo$$android_service_wallpaper_WallpaperService_Engine_3$__constructor__", constructorTargetType(), WallpaperService$Engine$3.class);
        linked = Linkage.keep(2, handle, null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(2, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(2, null, le);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType constructorTargetType() {
    return MethodType.methodType(Void.TYPE, WallpaperService.Engine.class);
  }

  /**
   * Same flow as invokeConstructor, on slots 3 and 4: the onDisplayChanged site is linked once,
   * then every event runs the target the site holds at that moment.
   */
  private static void callOnDisplayChanged(WallpaperService$Engine$3 self, int displayId) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDisplayChanged", displayEventType(), onDisplayChangedHandle(), 0);
        linked = Linkage.keep(3, site, null);
      } catch (LinkageError le) {
        linked = Linkage.keep(3, null, le);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(self, displayId);
    }
    catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site type shared by all three display events: receiver plus int display id.
   */
  private static MethodType displayEventType() {
    return MethodType.methodType(Void.TYPE, WallpaperService$Engine$3.class, Integer.TYPE);
  }

  private static MethodHandle onDisplayChangedHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        Object handle = MethodHandles.lookup().findSpecial(WallpaperService$Engine$3.class, "$$robo$$android_service_wallpaper_WallpaperService_Engine_3$onDisplayChanged", displayTargetType(), WallpaperService$Engine$3.class);
        linked = Linkage.keep(4, handle, null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(4, null, le);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Target type without a receiver, for findSpecial; the resulting handle gains the receiver and
   * so matches displayEventType.
   */
  private static MethodType displayTargetType() {
    return MethodType.methodType(Void.TYPE, Integer.TYPE);
  }

  /**
   * Slots 5 and 6 follow the same flow as the changed event.
   */
  private static void callOnDisplayRemoved(WallpaperService$Engine$3 self, int displayId) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDisplayRemoved", displayEventType(), onDisplayRemovedHandle(), 0);
        linked = Linkage.keep(5, site, null);
      } catch (LinkageError le) {
        linked = Linkage.keep(5, null, le);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(self, displayId);
    }
    catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle onDisplayRemovedHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        Object handle = MethodHandles.lookup().findSpecial(WallpaperService$Engine$3.class, "$$robo$$android_service_wallpaper_WallpaperService_Engine_3$onDisplayRemoved", displayTargetType(), WallpaperService$Engine$3.class);
        linked = Linkage.keep(6, handle, null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(6, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(6, null, le);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Slots 7 and 8 follow the same flow as the changed event.
   */
  private static void callOnDisplayAdded(WallpaperService$Engine$3 self, int displayId) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDisplayAdded", displayEventType(), onDisplayAddedHandle(), 0);
        linked = Linkage.keep(7, site, null);
      } catch (LinkageError le) {
        linked = Linkage.keep(7, null, le);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(self, displayId);
    }
    catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle onDisplayAddedHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        Object handle = MethodHandles.lookup().findSpecial(WallpaperService$Engine$3.class, "$$robo$$android_service_wallpaper_WallpaperService_Engine_3$onDisplayAdded", displayTargetType(), WallpaperService$Engine$3.class);
        linked = Linkage.keep(8, handle, null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(8, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(8, null, le);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Slot 9 links the init site through bootstrapInit with only lookup, the name initializing and
   * the type (self)Object, with no target handle; the site's result becomes __robo_data__.
   */
  private static Object initData(WallpaperService$Engine$3 self) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        Object site = Linkage.site(bootstrapInit(), MethodHandles.lookup(), "initializing", initType());
        linked = Linkage.keep(9, site, null);
      } catch (LinkageError le) {
        linked = Linkage.keep(9, null, le);
      }
    }
    try {
      // The Object cast makes the invokeExact return type match initType.
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
    }
    catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 10 holds the bootstrapInit handle, used only by initData.
   */
  private static MethodHandle bootstrapInit() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        Object handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
        linked = Linkage.keep(10, handle, null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(10, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(10, null, le);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initType()
  {
    return MethodType.methodType(Object.class, WallpaperService$Engine$3.class);
  }

  /**
   * Holds one outcome of a link attempt: either a value (a CallSite or MethodHandle) or the
   * LinkageError it failed with. The 11 cells map to indices 0 to 10, one per cached site or
   * handle, so a new site needs a new index and a larger array.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first outcome stored in a slot. If two threads link the same
     * slot at once, the later result is dropped and both get the stored one, so a filled slot
     * never changes, failures included.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return (Linkage)cells.get(i);
    }

    /**
     * A cached failure is rethrown on every access, so a slot that failed to link keeps failing
     * and is never retried.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * args[2] is the expected MethodType each caller passes; a site whose target type differs, or
     * a result that is not a CallSite, is rejected. Those rejections and any other non-Error
     * throwable become a BootstrapMethodError, a LinkageError that callers cache. Other Errors
     * pass through without being cached.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try { Object cs = bootstrap.invokeWithArguments(args);
        if ((cs instanceof CallSite)) {
          if (!((CallSite)cs).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
          return cs;
        }
        throw new ClassCastException();
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try { if ((bootstrap.type().parameterCount() >= 2) && (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class))
          return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
        throw new BootstrapMethodError();
      }
      catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective failure to the linkage error of the same kind: NoSuchMethodException
     * becomes NoSuchMethodError with the same message, and unlisted kinds fall back to
     * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
     * Otherwise the new error's cause is the original cause when present, or the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException roe) {
      if ((roe.getCause() instanceof LinkageError))
        return (LinkageError)roe.getCause();
      LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
      if ((roe instanceof IllegalAccessException)) le = new IllegalAccessError(roe.getMessage());
      if ((roe instanceof NoSuchMethodException)) le = new NoSuchMethodError(roe.getMessage());
      if ((roe instanceof NoSuchFieldException)) le = new NoSuchFieldError(roe.getMessage());
      le.initCause(roe.getCause() == null ? roe : roe.getCause());
      return le;
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is not checked at run time, so t is thrown as it is. The RuntimeException
      // return type lets callers write throw pass(t), but the method never returns.
      throw (T) t;
    }
  }
}
