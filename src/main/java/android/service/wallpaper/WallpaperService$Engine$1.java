/*
 * Supplies the surface holder a wallpaper engine hands out; its operations read or drive state on
 * the enclosing engine: lock permission from mDrawingAllowed, creation state from mIsCreating,
 * surface updates posted as MSG_UPDATE_SURFACE through engine.mCaller, and a doze-time draw-lock
 * poke before lockCanvas. The holder operations do not run their bodies directly: each goes
 * through a static helper that lazily builds a CallSite via InvokeDynamicSupport.bootstrap, hands
 * it a findSpecial handle to the private $$robo$$ body, then calls the site target with
 * invokeExact. Built sites, handles and linkage errors are cached per numbered cell in the static
 * Linkage table, so each operation bootstraps once. Construction stores engine first, then fills
 * __robo_data__ through the initializing site, then runs the constructor body site.
 */
package android.service.wallpaper;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Message;
import android.os.RemoteException;
import android.view.Display;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class WallpaperService$Engine$1 extends BaseSurfaceHolder implements ShadowedObject {
/**
 * Set by the engine constructor before any site runs, so bodies can reach the engine's caller,
 * session, window and flags; the no-argument constructor leaves it null.
 */
WallpaperService.Engine engine;

 WallpaperService$Engine$1(WallpaperService.Engine engine)
  {
    // Assigned first because the constructor body site and every later body dereference engine.
    this.engine = engine;
    // Order matters: the data object is filled before the constructor body site executes.
    $$robo$init();
    WallpaperService$Engine$1.invokeConstructor(this, engine);
  }

	/**
	 * Holds the object returned by the initializing call site; transient keeps it out of Java
	 * serialization.
	 */
	public transient java.lang.Object __robo_data__; public boolean onAllowLockCanvas() { return WallpaperService$Engine$1.invokeOnAllowLockCanvas(this); }
/**
 * Canvas locking is allowed only while the engine's mDrawingAllowed flag is set.
 */
private final boolean $$robo$$android_service_wallpaper_WallpaperService_Engine_1$onAllowLockCanvas() { return(engine.mDrawingAllowed); }


public void onRelayoutContainer() { WallpaperService$Engine$1.invokeOnRelayoutContainer(this); }

/**
 * Posts MSG_UPDATE_SURFACE to engine.mCaller, so surface work runs wherever that caller handles
 * its messages.
 */
private final void $$robo$$android_service_wallpaper_WallpaperService_Engine_1$onRelayoutContainer() { Message msg;
            msg = engine.mCaller.obtainMessage(WallpaperService.MSG_UPDATE_SURFACE);
            engine.mCaller.sendMessage(msg);
     }


public void onUpdateSurface() { WallpaperService$Engine$1.invokeOnUpdateSurface(this); }

/**
 * Same message as onRelayoutContainer; both paths converge on the engine's MSG_UPDATE_SURFACE
 * handling.
 */
private final void $$robo$$android_service_wallpaper_WallpaperService_Engine_1$onUpdateSurface() { Message msg = engine.mCaller.obtainMessage(WallpaperService.MSG_UPDATE_SURFACE);
            engine.mCaller.sendMessage(msg); }


public boolean isCreating() { return WallpaperService$Engine$1.invokeIsCreating(this); }

/**
 * Creation state is owned by the engine; this holder only reports engine.mIsCreating.
 */
private final boolean $$robo$$android_service_wallpaper_WallpaperService_Engine_1$isCreating() { return engine.mIsCreating; }


public void setFixedSize(int width, int height) { WallpaperService$Engine$1.invokeSetFixedSize(this, width, height); }

/**
 * Rejects every explicit size unless the engine's mFixedSizeAllowed is set; when allowed, it
 * defers to BaseSurfaceHolder.setFixedSize.
 */
private final void $$robo$$android_service_wallpaper_WallpaperService_Engine_1$setFixedSize(int width, int height) {            if (!engine.mFixedSizeAllowed) {
                throw new UnsupportedOperationException(
                        "Wallpapers currently only support sizing from layout");
            }
            super.setFixedSize(width, height); }


public void setKeepScreenOn(boolean screenOn) { WallpaperService$Engine$1.invokeSetKeepScreenOn(this, screenOn); }

/**
 * Throws for both true and false; nothing is recorded.
 */
private final void $$robo$$android_service_wallpaper_WallpaperService_Engine_1$setKeepScreenOn(boolean screenOn) { throw new UnsupportedOperationException(
                    "Wallpapers do not support keep screen on"); }


public Canvas lockCanvas() { return WallpaperService$Engine$1.invokeLockCanvas(this); }

/**
 * In STATE_DOZE or STATE_DOZE_SUSPEND, asks the window session to poke the draw lock for
 * engine.mWindow before locking; other display states go straight to the superclass lock.
 */
private final Canvas $$robo$$android_service_wallpaper_WallpaperService_Engine_1$lockCanvas() { if (engine.mDisplayState == Display.STATE_DOZE
                    || engine.mDisplayState == Display.STATE_DOZE_SUSPEND) {
                try {
                    // A RemoteException is swallowed so a failed poke does not prevent getting the
                    // canvas.
                    engine.mSession.pokeDrawLock(engine.mWindow);
                } catch (RemoteException ex) {
                }
            }
            // The superclass lock runs in every display state, after any poke.
            return super.lockCanvas(); }


	/**
	 * Runs only the data initializer: engine stays null and the body that sets mRequestedFormat
	 * does not run.
	 */
	public WallpaperService$Engine$1() { $$robo$init(); }
	/**
	 * The null check makes this idempotent: a repeat call keeps the first object instead of asking
	 * the initializing site again.
	 */
	protected void $$robo$init() { if (__robo_data__ == null) __robo_data__ = WallpaperService$Engine$1.invokeInitializing(this); }
	public java.lang.Object $$robo$getData() { return __robo_data__; }


	private void __constructor__(WallpaperService.Engine engine) { $$robo$$android_service_wallpaper_WallpaperService_Engine_1$__constructor__(engine); }

	/**
	 * Body behind the __constructor__ site; requests an RGBX_8888 surface format through the
	 * inherited mRequestedFormat field.
	 */
	private void $$robo$$android_service_wallpaper_WallpaperService_Engine_1$__constructor__(WallpaperService.Engine engine)
  { this.mRequestedFormat = PixelFormat.RGBX_8888; }

 /**
  * Resolves InvokeDynamicSupport.bootstrap once into cell 1; every operation site except the
  * initializing one uses it. A lookup failure becomes a LinkageError that is cached, so later
  * calls rethrow that same error from typed().
  */
 private static MethodHandle bootstrapHandle() {	int cell = 1; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
					"bootstrap",
					bootstrapMethodType()),
					null
				);
			} catch (ReflectiveOperationException ex) {
				linked = Linkage.keep(cell, null, Linkage.failure(ex));
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		return (MethodHandle) linked.typed();
	}

 /**
  * Shape the bootstrap must have: lookup, name, call type, target handle and an int flag,
  * returning CallSite. Each site below supplies those five values, always with 0 as the int.
  */
 private static MethodType bootstrapMethodType() { return MethodType.methodType(CallSite.class,
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class,
			MethodHandle.class,
			int.class
		); }

 /**
  * self is passed explicitly because the site type (WallpaperService$Engine$1, Engine)void puts
  * the receiver first.
  */
 private static void invokeConstructor(WallpaperService$Engine$1 self, WallpaperService.Engine engine) { constructorLinkage0(self, engine); }
 private static MethodType constructorMethodType0() { return MethodType.methodType(void.class, WallpaperService$Engine$1.class, WallpaperService.Engine.class); }
/**
 * Omits the receiver on purpose: findSpecial prepends WallpaperService$Engine$1, so the handle
 * becomes (WallpaperService$Engine$1, Engine)void, matching constructorMethodType0.
 */
private static MethodType constructorHandleType0() { return MethodType.methodType(void.class, WallpaperService.Engine.class); }

 /**
  * findSpecial with this class as special caller binds the private body directly, without virtual
  * dispatch, and caches the handle in cell 2 for the bootstrap of the cell 0 site.
  */
 private static MethodHandle constructorLinkage1() {	int cell = 2; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, MethodHandles.lookup().findSpecial(WallpaperService$Engine$1.class,
					"$$robo$$android_service_wallpaper_WallpaperService_Engine_1$__constructor__",
					constructorHandleType0(),
					WallpaperService$Engine$1.class),
					null
				);
			} catch (ReflectiveOperationException ex) {
				linked = Linkage.keep(cell, null, Linkage.failure(ex));
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		return (MethodHandle) linked.typed();
	}

 /**
  * Links cell 0 on first use. Only LinkageError is caught around site(), which covers
  * BootstrapMethodError and errors rethrown by the nested bootstrapHandle() and
  * constructorLinkage1() calls, so a failed link is cached in cell 0 as well.
  */
 private static void constructorLinkage0(WallpaperService$Engine$1 self, WallpaperService.Engine engine) {
		int cell = 0; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"__constructor__",
					constructorMethodType0(),
					constructorLinkage1(),
					0
				), null);
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		// invokeExact needs the exact (self, engine)void shape; any Throwable from the target,
		// checked or not, is rethrown unchanged by pass rather than wrapped.
		try {
			((CallSite) linked.typed()).getTarget().invokeExact(self, engine);
		} catch (Throwable __t) {
			throw Linkage.<RuntimeException>pass(__t);
		}
	}

   /**
    * The __robo_data__ object comes from a separate bootstrap, bootstrapInit, whose handle and
    * site live in cells 18 and 17.
    */
   private static Object invokeInitializing(WallpaperService$Engine$1 self) { return initLinkage0(self); }
 		
 private static MethodHandle initBootstrapHandle() { return initLinkage1(); }
 /**
  * Same lazy caching as bootstrapHandle, but resolving bootstrapInit with its three-argument
  * shape.
  */
 private static MethodHandle initLinkage1() {	int cell = 18; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
					"bootstrapInit",
					initBootstrapMethodType()),
					null
				);
			} catch (ReflectiveOperationException ex) {
				linked = Linkage.keep(cell, null, Linkage.failure(ex));
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		return (MethodHandle) linked.typed();
	}
	
 /**
  * bootstrapInit takes only lookup, name and type, with no target handle or flag.
  */
 private static MethodType initBootstrapMethodType() { return MethodType.methodType(CallSite.class,
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class
		); }
	
	/**
	 * The site type is (WallpaperService$Engine$1)Object; site() checks the returned target
	 * against exactly that type and fails with BootstrapMethodError otherwise.
	 */
	private static Object initLinkage0(WallpaperService$Engine$1 self) {
		int cell = 17; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, Linkage.site(
					initBootstrapHandle(),
					MethodHandles.lookup(),
					"initializing",
					MethodType.methodType(Object.class, WallpaperService$Engine$1.class)
				), null);
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		try {
			// The cast sets the expected return type to Object, which matches the site type.
			return (Object) ((CallSite) linked.typed()).getTarget().invokeExact(self);
		} catch (Throwable __t) {
			throw Linkage.<RuntimeException>pass(__t);
		}
	}

 /**
  * Cells 3 and 4 hold the site and body handle for onAllowLockCanvas, following the constructor
  * cells' pattern.
  */
 private static boolean invokeOnAllowLockCanvas(WallpaperService$Engine$1 self) { return onAllowLockCanvasLinkage0(self); }
 private static MethodType onAllowLockCanvasMethodType0() { return MethodType.methodType(boolean.class, WallpaperService$Engine$1.class); }
/**
 * The empty parameter list is right: findSpecial adds the receiver, giving
 * (WallpaperService$Engine$1)boolean as onAllowLockCanvasMethodType0 requires.
 */
private static MethodType onAllowLockCanvasHandleType0() { return MethodType.methodType(boolean.class); }

 private static MethodHandle onAllowLockCanvasLinkage1() {	int cell = 4; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, MethodHandles.lookup().findSpecial(WallpaperService$Engine$1.class,
					"$$robo$$android_service_wallpaper_WallpaperService_Engine_1$onAllowLockCanvas",
					onAllowLockCanvasHandleType0(),
					WallpaperService$Engine$1.class),
					null
				);
			} catch (ReflectiveOperationException ex) {
				linked = Linkage.keep(cell, null, Linkage.failure(ex));
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		return (MethodHandle) linked.typed();
	}

 private static boolean onAllowLockCanvasLinkage0(WallpaperService$Engine$1 self) {
		int cell = 3; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"onAllowLockCanvas",
					onAllowLockCanvasMethodType0(),
					onAllowLockCanvasLinkage1(),
					0
				), null);
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		try {
			// The boolean cast is required: without it the symbolic return type would be Object,
			// and invokeExact would throw WrongMethodTypeException against the boolean target.
			return (boolean) ((CallSite) linked.typed()).getTarget().invokeExact(self);
		} catch (Throwable __t) {
			throw Linkage.<RuntimeException>pass(__t);
		}
	}
 /**
  * Cells 5 and 6 for onRelayoutContainer; the void target is invoked only for its effect.
  */
 private static void invokeOnRelayoutContainer(WallpaperService$Engine$1 self) { onRelayoutContainerLinkage0(self); }
 private static MethodType onRelayoutContainerMethodType0() { return MethodType.methodType(void.class, WallpaperService$Engine$1.class); }
private static MethodType onRelayoutContainerHandleType0() { return MethodType.methodType(void.class); }

 private static MethodHandle onRelayoutContainerLinkage1() {	int cell = 6; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, MethodHandles.lookup().findSpecial(WallpaperService$Engine$1.class,
					"$$robo$$android_service_wallpaper_WallpaperService_Engine_1$onRelayoutContainer",
					onRelayoutContainerHandleType0(),
					WallpaperService$Engine$1.class),
					null
				);
			} catch (ReflectiveOperationException ex) {
				linked = Linkage.keep(cell, null, Linkage.failure(ex));
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		return (MethodHandle) linked.typed();
	}

 private static void onRelayoutContainerLinkage0(WallpaperService$Engine$1 self) {
		int cell = 5; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"onRelayoutContainer",
					onRelayoutContainerMethodType0(),
					onRelayoutContainerLinkage1(),
					0
				), null);
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		try {
			((CallSite) linked.typed()).getTarget().invokeExact(self);
		} catch (Throwable __t) {
			throw Linkage.<RuntimeException>pass(__t);
		}
	}
 /**
  * Cells 7 and 8 for onUpdateSurface, with the same shapes as onRelayoutContainer.
  */
 private static void invokeOnUpdateSurface(WallpaperService$Engine$1 self) { onUpdateSurfaceLinkage0(self); }
 private static MethodType onUpdateSurfaceMethodType0() { return MethodType.methodType(void.class, WallpaperService$Engine$1.class); }
private static MethodType onUpdateSurfaceHandleType0() { return MethodType.methodType(void.class); }

 private static MethodHandle onUpdateSurfaceLinkage1() {	int cell = 8; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, MethodHandles.lookup().findSpecial(WallpaperService$Engine$1.class,
					"$$robo$$android_service_wallpaper_WallpaperService_Engine_1$onUpdateSurface",
					onUpdateSurfaceHandleType0(),
					WallpaperService$Engine$1.class),
					null
				);
			} catch (ReflectiveOperationException ex) {
				linked = Linkage.keep(cell, null, Linkage.failure(ex));
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		return (MethodHandle) linked.typed();
	}

 private static void onUpdateSurfaceLinkage0(WallpaperService$Engine$1 self) {
		int cell = 7; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"onUpdateSurface",
					onUpdateSurfaceMethodType0(),
					onUpdateSurfaceLinkage1(),
					0
				), null);
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		try {
			((CallSite) linked.typed()).getTarget().invokeExact(self);
		} catch (Throwable __t) {
			throw Linkage.<RuntimeException>pass(__t);
		}
	}
 /**
  * Cells 9 and 10 for isCreating; the boolean result needs the exact cast as in
  * onAllowLockCanvasLinkage0.
  */
 private static boolean invokeIsCreating(WallpaperService$Engine$1 self) { return isCreatingLinkage0(self); }
 private static MethodType isCreatingMethodType0() { return MethodType.methodType(boolean.class, WallpaperService$Engine$1.class); }
private static MethodType isCreatingHandleType0() { return MethodType.methodType(boolean.class); }

 private static MethodHandle isCreatingLinkage1() {	int cell = 10; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, MethodHandles.lookup().findSpecial(WallpaperService$Engine$1.class,
					"$$robo$$android_service_wallpaper_WallpaperService_Engine_1$isCreating",
					isCreatingHandleType0(),
					WallpaperService$Engine$1.class),
					null
				);
			} catch (ReflectiveOperationException ex) {
				linked = Linkage.keep(cell, null, Linkage.failure(ex));
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		return (MethodHandle) linked.typed();
	}

 private static boolean isCreatingLinkage0(WallpaperService$Engine$1 self) {
		int cell = 9; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"isCreating",
					isCreatingMethodType0(),
					isCreatingLinkage1(),
					0
				), null);
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		try {
			return (boolean) ((CallSite) linked.typed()).getTarget().invokeExact(self);
		} catch (Throwable __t) {
			throw Linkage.<RuntimeException>pass(__t);
		}
	}
 /**
  * Cells 11 and 12; width and height travel unchanged to the body, where the mFixedSizeAllowed
  * check runs.
  */
 private static void invokeSetFixedSize(WallpaperService$Engine$1 self,int width, int height) { setFixedSizeLinkage0(self, width, height); }
 private static MethodType setFixedSizeMethodType0() { return MethodType.methodType(void.class, WallpaperService$Engine$1.class,int.class, int.class); }
/**
 * Example: (int,int)void becomes (WallpaperService$Engine$1,int,int)void once findSpecial adds the
 * receiver, which site() compares with setFixedSizeMethodType0 by MethodType.equals.
 */
private static MethodType setFixedSizeHandleType0() { return MethodType.methodType(void.class, int.class, int.class); }

 private static MethodHandle setFixedSizeLinkage1() {	int cell = 12; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, MethodHandles.lookup().findSpecial(WallpaperService$Engine$1.class,
					"$$robo$$android_service_wallpaper_WallpaperService_Engine_1$setFixedSize",
					setFixedSizeHandleType0(),
					WallpaperService$Engine$1.class),
					null
				);
			} catch (ReflectiveOperationException ex) {
				linked = Linkage.keep(cell, null, Linkage.failure(ex));
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		return (MethodHandle) linked.typed();
	}

 private static void setFixedSizeLinkage0(WallpaperService$Engine$1 self, int width, int height) {
		int cell = 11; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"setFixedSize",
					setFixedSizeMethodType0(),
					setFixedSizeLinkage1(),
					0
				), null);
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		// An UnsupportedOperationException from the body reaches the caller unchanged through
		// pass.
		try {
			((CallSite) linked.typed()).getTarget().invokeExact(self, width, height);
		} catch (Throwable __t) {
			throw Linkage.<RuntimeException>pass(__t);
		}
	}
 /**
  * Cells 13 and 14 for setKeepScreenOn; its body always throws, and pass delivers that exception
  * as is.
  */
 private static void invokeSetKeepScreenOn(WallpaperService$Engine$1 self,boolean screenOn) { setKeepScreenOnLinkage0(self, screenOn); }
 private static MethodType setKeepScreenOnMethodType0() { return MethodType.methodType(void.class, WallpaperService$Engine$1.class,boolean.class); }
private static MethodType setKeepScreenOnHandleType0() { return MethodType.methodType(void.class, boolean.class); }

 private static MethodHandle setKeepScreenOnLinkage1() {	int cell = 14; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, MethodHandles.lookup().findSpecial(WallpaperService$Engine$1.class,
					"$$robo$$android_service_wallpaper_WallpaperService_Engine_1$setKeepScreenOn",
					setKeepScreenOnHandleType0(),
					WallpaperService$Engine$1.class),
					null
				);
			} catch (ReflectiveOperationException ex) {
				linked = Linkage.keep(cell, null, Linkage.failure(ex));
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		return (MethodHandle) linked.typed();
	}

 private static void setKeepScreenOnLinkage0(WallpaperService$Engine$1 self, boolean screenOn) {
		int cell = 13; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"setKeepScreenOn",
					setKeepScreenOnMethodType0(),
					setKeepScreenOnLinkage1(),
					0
				), null);
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		try {
			((CallSite) linked.typed()).getTarget().invokeExact(self, screenOn);
		} catch (Throwable __t) {
			throw Linkage.<RuntimeException>pass(__t);
		}
	}
 /**
  * Cells 15 and 16 for lockCanvas; the Canvas from the body is returned without change.
  */
 private static Canvas invokeLockCanvas(WallpaperService$Engine$1 self) { return lockCanvasLinkage0(self); }
 private static MethodType lockCanvasMethodType0() { return MethodType.methodType(Canvas.class, WallpaperService$Engine$1.class); }
private static MethodType lockCanvasHandleType0() { return MethodType.methodType(Canvas.class); }

 private static MethodHandle lockCanvasLinkage1() {	int cell = 16; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, MethodHandles.lookup().findSpecial(WallpaperService$Engine$1.class,
					"$$robo$$android_service_wallpaper_WallpaperService_Engine_1$lockCanvas",
					lockCanvasHandleType0(),
					WallpaperService$Engine$1.class),
					null
				);
			} catch (ReflectiveOperationException ex) {
				linked = Linkage.keep(cell, null, Linkage.failure(ex));
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		return (MethodHandle) linked.typed();
	}

 private static Canvas lockCanvasLinkage0(WallpaperService$Engine$1 self) {
		int cell = 15; Linkage linked = Linkage.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"lockCanvas",
					lockCanvasMethodType0(),
					lockCanvasLinkage1(),
					0
				), null);
			} catch (LinkageError lerr) {
				linked = Linkage.keep(cell, null, lerr);
			}
		}
		try {
			return (Canvas) ((CallSite) linked.typed()).getTarget().invokeExact(self);
		} catch (Throwable __t) {
			throw Linkage.<RuntimeException>pass(__t);
		}
	}
  
  /**
   * Lock-free static cache of linkage results indexed by cell number; each entry holds either a
   * resolved value or the LinkageError its resolution raised, and a filled cell is never
   * overwritten.
   */
  private final static class Linkage {
	/**
	 * Slots 0 through 18 are used. Each cell below must stay unique and under 19, or get() and keep()
	 * throw IndexOutOfBoundsException. Call sites use odd k and their target handles the next even
	 * k, apart from 17 and 18.
	 */
	final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(19);
	/**
	 * A MethodHandle or CallSite; null when error is set.
	 */
	final Object value;
	final LinkageError error;

	Linkage(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}

	/**
	 * First writer wins: compareAndSet only fills an empty cell, and the cell is re-read so a
	 * thread that lost a race returns the winner's entry. Two threads may both run a bootstrap,
	 * but all callers end up with one entry.
	 */
	static Linkage keep(int i, Object value, LinkageError error) {
		cells.compareAndSet(i, null, new Linkage(value, error));
		return cells.get(i);
	}

	/**
	 * Replays a cached failure by throwing the same LinkageError object on every call; otherwise
	 * returns the value for the caller to cast.
	 */
	Object typed() {
		if (error != null) throw error;
		return value;
	}

	static Linkage get(int i) {
		return cells.get(i);
	}
	
	/**
	 * args follow the bootstrap parameter order, so args[2] is the requested MethodType. A
	 * non-CallSite result or a target type unequal to it is rejected; those exceptions, like any
	 * non-Error throwable, are wrapped in BootstrapMethodError, while Errors pass unchanged.
	 */
	static Object site(MethodHandle bootstrap, Object... args) {
		try {
			Object result = bootstrap.invokeWithArguments(args);
			if (result instanceof CallSite) {
				if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return result;
			} else throw new ClassCastException();
		} catch (Error e) {
			throw e;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}

	static Object constant(MethodHandle bootstrap, Object... args) {
		try {
			MethodType t = bootstrap.type();
			if (t.parameterCount() < 2 || t.parameterType(0) != MethodHandles.Lookup.class)
				throw new BootstrapMethodError();
			return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
		} catch (Error e) {
			throw e;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}

	/**
	 * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned as is;
	 * otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
	 * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and anything else
	 * IncompatibleClassChangeError, each keeping the message.
	 */
	static LinkageError failure(ReflectiveOperationException err) {
		if (err.getCause() instanceof LinkageError) return (LinkageError)err.getCause();
		LinkageError lerr = new IncompatibleClassChangeError(err.getMessage());
		if (err instanceof IllegalAccessException) {
			lerr = new IllegalAccessError(err.getMessage());
		}
		if (err instanceof NoSuchMethodException) {
			lerr = new NoSuchMethodError(err.getMessage());
		}
		if (err instanceof NoSuchFieldException) {
			lerr = new NoSuchFieldError(err.getMessage());
		}
		// The cause is the original cause when present, else the exception itself; a
		// NoSuchMethodException with no cause yields a NoSuchMethodError caused by that exception.
		lerr.initCause(err.getCause() == null ? err : err.getCause());
		return lerr;
	}

	/**
	 * Rethrows any Throwable without wrapping: T erases to Throwable, so the unchecked cast lets
	 * checked exceptions escape. The RuntimeException return type only lets callers write throw
	 * pass(t); it never returns.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
		throw (T)t;
	}
}

}
