/*
 * Window callback tied to one wallpaper Engine that turns resize, move, visibility, offset and
 * command events into Messages sent through the engine's mCaller. None of the public overrides
 * runs its body directly: each calls a static site method that, on first use, asks
 * InvokeDynamicSupport.bootstrap for a CallSite aimed at the matching private $$robo$$ body,
 * caches it in a Linkage cell and calls it with invokeExact. A failure to link is cached in the
 * same cell, so every later call rethrows that same error. Offset events are merged under
 * engine.mLock, so only one offsets message is sent while mOffsetMessageEnqueued stays true.
 */
package android.service.wallpaper;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;

import com.android.internal.view.BaseIWindow;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implementing ShadowedObject means $$robo$getData exposes the per-instance __robo_data__ that
 * $$robo$init fills in.
 */
public class WallpaperService$Engine$2 extends BaseIWindow implements ShadowedObject {

private void __constructor__(WallpaperService.Engine engine) { $$robo$$android_service_wallpaper_WallpaperService_Engine_2$__constructor__(engine); }
/**
 * The body is empty, so the constructor call site's default target does nothing; the engine field
 * is assigned in the constructor itself.
 */
private void $$robo$$android_service_wallpaper_WallpaperService_Engine_2$__constructor__(WallpaperService.Engine engine){}
 /**
  * Set only by the one-argument constructor. Every event body reads engine fields or
  * engine.mCaller without a null check.
  */
 WallpaperService.Engine engine;

/**
 * Steps run in order: super, the field assignment, the data init, and then the constructor call
 * site with the same engine. The field is therefore already set before either hook runs.
 */
WallpaperService$Engine$2(WallpaperService.Engine engine) {
    super();
    this.engine = engine;
    // $$robo$init only fills __robo_data__ while it is null, so siteInit runs at most once per
    // instance.
    $$robo$init();
    WallpaperService$Engine$2.siteConstructor(this, engine);
}

/**
 * All eight arguments go to siteResized, but the body reads only reportDraw and outsets.
 */
@Override
public void resized(Rect frame, Rect overscanInsets, Rect contentInsets, Rect visibleInsets, Rect stableInsets, Rect outsets,
                 boolean reportDraw, Configuration newConfig) { WallpaperService$Engine$2.siteResized(this, frame, overscanInsets, contentInsets, visibleInsets, stableInsets, outsets, reportDraw, newConfig); }
private final void $$robo$$android_service_wallpaper_WallpaperService_Engine_2$resized(Rect frame, Rect overscanInsets, Rect contentInsets, Rect visibleInsets, Rect stableInsets, Rect outsets,
                 boolean reportDraw, Configuration newConfig) {
    // reportDraw becomes the int argument and outsets the object argument; the other rects and
    // newConfig are dropped. For example, reportDraw=true with outsets r builds MSG_WINDOW_RESIZED
    // carrying 1 and r.
    Message msg = engine.mCaller.obtainMessageIO(
            WallpaperService.MSG_WINDOW_RESIZED, reportDraw ? 1 : 0, outsets);
    engine.mCaller.sendMessage(msg);
}

@Override
public void moved(int newX, int newY) { WallpaperService$Engine$2.siteMoved(this, newX, newY); }
private final void $$robo$$android_service_wallpaper_WallpaperService_Engine_2$moved(int newX, int newY) {
    // The new position travels as the two int arguments, so moved(10, 20) sends MSG_WINDOW_MOVED
    // with 10 and 20.
    Message msg = engine.mCaller.obtainMessageII(
            WallpaperService.MSG_WINDOW_MOVED, newX, newY);
    engine.mCaller.sendMessage(msg);
}

@Override
public void dispatchAppVisibility(boolean visible) { WallpaperService$Engine$2.siteDispatchAppVisibility(this, visible); }
private final void $$robo$$android_service_wallpaper_WallpaperService_Engine_2$dispatchAppVisibility(boolean visible) {
    // We don't do this in preview mode.
    if (!engine.mIWallpaperEngine.mIsPreview) {
        // visible is encoded as 1 or 0 in the single int argument.
        Message msg = engine.mCaller.obtainMessageI(
                WallpaperService.MSG_VISIBILITY_CHANGED, visible ? 1 : 0);
        engine.mCaller.sendMessage(msg);
    }
}

@Override
public void dispatchWallpaperOffsets(float x, float y, float xStep, float yStep, boolean sync) { WallpaperService$Engine$2.siteDispatchWallpaperOffsets(this, x, y, xStep, yStep, sync); }
private final void $$robo$$android_service_wallpaper_WallpaperService_Engine_2$dispatchWallpaperOffsets(float x, float y, float xStep, float yStep, boolean sync) {
    // The four pending values and both flags are written under engine.mLock, so any code that
    // reads them under the same lock sees them change as one unit.
    synchronized (engine.mLock) {
        // Each call overwrites the earlier pending values, so only the most recent offsets survive
        // until the message is handled.
        engine.mPendingXOffset = x;
        engine.mPendingYOffset = y;
        engine.mPendingXOffsetStep = xStep;
        engine.mPendingYOffsetStep = yStep;
        // The flag is only ever set here, never cleared: sync=true followed by sync=false still
        // leaves mPendingSync true.
        if (sync) {
            engine.mPendingSync = true;
        }
        // The flag stops duplicate sends. Three calls with x = 0.1, 0.2 and 0.3 made before the
        // flag is cleared send one MSG_WALLPAPER_OFFSETS, with the pending x at 0.3. This method
        // never clears the flag.
        if (!engine.mOffsetMessageEnqueued) {
            engine.mOffsetMessageEnqueued = true;
            Message msg = engine.mCaller.obtainMessage(WallpaperService.MSG_WALLPAPER_OFFSETS);
            engine.mCaller.sendMessage(msg);
        }
    }
}

@Override
public void dispatchWallpaperCommand(String action, int x, int y,
                                           int z, Bundle extras, boolean sync) { WallpaperService$Engine$2.siteDispatchWallpaperCommand(this, action, x, y, z, extras, sync); }
private final void $$robo$$android_service_wallpaper_WallpaperService_Engine_2$dispatchWallpaperCommand(String action, int x, int y,
                                           int z, Bundle extras, boolean sync) {
    // Commands are not merged: every call builds its own WallpaperCommand and sends its own
    // message, even though the lock is held.
    synchronized (engine.mLock) {
        WallpaperService.WallpaperCommand cmd = new WallpaperService.WallpaperCommand();
        cmd.action = action;
        cmd.x = x;
        cmd.y = y;
        cmd.z = z;
        cmd.extras = extras;
        cmd.sync = sync;
        Message msg = engine.mCaller.obtainMessage(WallpaperService.MSG_WALLPAPER_COMMAND);
        // The command travels as msg.obj, not in the int arguments.
        msg.obj = cmd;
        engine.mCaller.sendMessage(msg);
    }
}

/**
 * This constructor only sets up the data. engine stays null and the constructor call site is not
 * invoked.
 */
public WallpaperService$Engine$2() {
	$$robo$init();
}

@Override
protected void $$robo$init() {
    // Testing for null first makes the init idempotent when both a constructor and a caller invoke
    // it.
    if (__robo_data__ == null) {
    	__robo_data__ = WallpaperService$Engine$2.siteInit(this);
    }
}
@Override
public Object $$robo$getData() {
    return __robo_data__;
}

/**
 * transient keeps this field out of Java serialization.
 */
public transient Object __robo_data__;

/**
 * Cell 0 holds the constructor call site. On first use it links through handleBootstrap, with
 * handleConstructor as the target; any LinkageError, including one cached by those helpers, is
 * stored in the cell instead.
 */
private static void siteConstructor(WallpaperService$Engine$2 receiver, WallpaperService.Engine engine) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null){
			try {
				// arguments[2] of Linkage.site is typeConstructor, and site checks the returned
				// target's type against it.
				Object callsite = Linkage.site(handleBootstrap(), MethodHandles.lookup(), "__constructor__", typeConstructor(), handleConstructor(), 0);
				linked = Linkage.keep(0, callsite, null);
			} catch (LinkageError throwable) {
				linked = Linkage.keep(0, null, throwable);
			}
		}
		// invokeExact needs the static call types to match (WallpaperService$Engine$2, Engine)void
		// exactly; any other shape throws WrongMethodTypeException.
		try {((CallSite) linked.get()).getTarget().invokeExact(receiver, engine);
		} catch (Throwable unwrapped) {
			// pass rethrows the original throwable unchanged, checked ones included, rather than
			// wrapping it.
			throw Linkage.pass(unwrapped);
		}
	}
/**
 * Cell 1 is shared by every event site. If finding bootstrap fails, each site that links later
 * rethrows the same cached LinkageError.
 */
private static MethodHandle handleBootstrap() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null){
			try {
				MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", typeBootstrap());
				linked = Linkage.keep(1, handle, null);
			} catch (ReflectiveOperationException throwable) {
				linked = Linkage.keep(1, null, Linkage.failure(throwable));
			} catch (LinkageError throwable) {
				linked = Linkage.keep(1, null, throwable);
			}
		}
		return (MethodHandle) linked.get();
	}
private static MethodType typeBootstrap() {
		// These parameters match the five arguments each event site gives Linkage.site: a lookup,
		// a name, a type, a target handle and an int.
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
	}
/**
 * The receiver is the first parameter here, while the target type at typeConstructorTarget leaves
 * it out, because findSpecial puts the receiver in front.
 */
private static MethodType typeConstructor() {
		return MethodType.methodType(void.class, WallpaperService$Engine$2.class, WallpaperService.Engine.class);
	}
private static MethodHandle handleConstructor() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null){
			try {
				// findSpecial with this class as the caller binds this exact private method
				// without virtual dispatch. The handle's type becomes (WallpaperService$Engine$2,
				// Engine)void, which equals typeConstructor.
				MethodHandle handle = MethodHandles.lookup().findSpecial(WallpaperService$Engine$2.class, "$$robo$$android_service_wallpaper_WallpaperService_Engine_2$__constructor__", typeConstructorTarget(), WallpaperService$Engine$2.class);
				linked = Linkage.keep(2, handle, null);
			} catch (ReflectiveOperationException throwable) {
				linked = Linkage.keep(2, null, Linkage.failure(throwable));
			} catch (LinkageError throwable) {
				linked = Linkage.keep(2, null, throwable);
			}
		}
		return (MethodHandle) linked.get();
	}
private static MethodType typeConstructorTarget() {
		return MethodType.methodType(void.class, WallpaperService.Engine.class);
	}
/**
 * Follows the siteConstructor pattern, with cell 3 for the call site and cell 4 for the target
 * handle.
 */
private static void siteResized(WallpaperService$Engine$2 receiver, Rect frame, Rect overscanInsets, Rect contentInsets, Rect visibleInsets, Rect stableInsets, Rect outsets, boolean reportDraw, Configuration newConfig) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null){
			try {
				Object callsite = Linkage.site(handleBootstrap(), MethodHandles.lookup(), "resized", typeResized(), handleResized(), 0);
				linked = Linkage.keep(3, callsite, null);
			} catch (LinkageError throwable) {
				linked = Linkage.keep(3, null, throwable);
			}
		}
		try {((CallSite) linked.get()).getTarget().invokeExact(receiver, frame, overscanInsets, contentInsets, visibleInsets, stableInsets, outsets, reportDraw, newConfig);
		} catch (Throwable unwrapped) {
			throw Linkage.pass(unwrapped);
		}
	}
private static MethodType typeResized() {
		return MethodType.methodType(void.class, WallpaperService$Engine$2.class, Rect.class, Rect.class, Rect.class, Rect.class, Rect.class, Rect.class, boolean.class, Configuration.class);
	}
private static MethodHandle handleResized() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null){
			try {
				MethodHandle handle = MethodHandles.lookup().findSpecial(WallpaperService$Engine$2.class, "$$robo$$android_service_wallpaper_WallpaperService_Engine_2$resized", typeResizedTarget(), WallpaperService$Engine$2.class);
				linked = Linkage.keep(4, handle, null);
			} catch (ReflectiveOperationException throwable) {
				linked = Linkage.keep(4, null, Linkage.failure(throwable));
			} catch (LinkageError throwable) {
				linked = Linkage.keep(4, null, throwable);
			}
		}
		return (MethodHandle) linked.get();
	}
private static MethodType typeResizedTarget() {
		return MethodType.methodType(void.class, Rect.class, Rect.class, Rect.class, Rect.class, Rect.class, Rect.class, boolean.class, Configuration.class);
	}
/**
 * Cells 5 and 6; the two ints pass through unboxed because the types match exactly.
 */
private static void siteMoved(WallpaperService$Engine$2 receiver, int newX, int newY) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null){
			try {
				Object callsite = Linkage.site(handleBootstrap(), MethodHandles.lookup(), "moved", typeMoved(), handleMoved(), 0);
				linked = Linkage.keep(5, callsite, null);
			} catch (LinkageError throwable) {
				linked = Linkage.keep(5, null, throwable);
			}
		}
		try {((CallSite) linked.get()).getTarget().invokeExact(receiver, newX, newY);
		} catch (Throwable unwrapped) {
			throw Linkage.pass(unwrapped);
		}
	}
private static MethodType typeMoved() {
		return MethodType.methodType(void.class, WallpaperService$Engine$2.class, int.class, int.class);
	}
private static MethodHandle handleMoved() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null){
			try {
				MethodHandle handle = MethodHandles.lookup().findSpecial(WallpaperService$Engine$2.class, "$$robo$$android_service_wallpaper_WallpaperService_Engine_2$moved", typeMovedTarget(), WallpaperService$Engine$2.class);
				linked = Linkage.keep(6, handle, null);
			} catch (ReflectiveOperationException throwable) {
				linked = Linkage.keep(6, null, Linkage.failure(throwable));
			} catch (LinkageError throwable) {
				linked = Linkage.keep(6, null, throwable);
			}
		}
		return (MethodHandle) linked.get();
	}
private static MethodType typeMovedTarget() {
		return MethodType.methodType(void.class, int.class, int.class);
	}
/**
 * Cells 7 and 8 hold the visibility call site and its target.
 */
private static void siteDispatchAppVisibility(WallpaperService$Engine$2 receiver, boolean visible) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null){
			try {
				Object callsite = Linkage.site(handleBootstrap(), MethodHandles.lookup(), "dispatchAppVisibility", typeDispatchAppVisibility(), handleDispatchAppVisibility(), 0);
				linked = Linkage.keep(7, callsite, null);
			} catch (LinkageError throwable) {
				linked = Linkage.keep(7, null, throwable);
			}
		}
		try {((CallSite) linked.get()).getTarget().invokeExact(receiver, visible);
		} catch (Throwable unwrapped) {
			throw Linkage.pass(unwrapped);
		}
	}
private static MethodType typeDispatchAppVisibility() {
		return MethodType.methodType(void.class, WallpaperService$Engine$2.class, boolean.class);
	}
private static MethodHandle handleDispatchAppVisibility() {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null){
			try {
				MethodHandle handle = MethodHandles.lookup().findSpecial(WallpaperService$Engine$2.class, "$$robo$$android_service_wallpaper_WallpaperService_Engine_2$dispatchAppVisibility", typeDispatchAppVisibilityTarget(), WallpaperService$Engine$2.class);
				linked = Linkage.keep(8, handle, null);
			} catch (ReflectiveOperationException throwable) {
				linked = Linkage.keep(8, null, Linkage.failure(throwable));
			} catch (LinkageError throwable) {
				linked = Linkage.keep(8, null, throwable);
			}
		}
		return (MethodHandle) linked.get();
	}
private static MethodType typeDispatchAppVisibilityTarget() {
		return MethodType.methodType(void.class, boolean.class);
	}
/**
 * Cells 9 and 10; the floats and sync are passed in the same order as typeDispatchWallpaperOffsets
 * lists them.
 */
private static void siteDispatchWallpaperOffsets(WallpaperService$Engine$2 receiver, float x, float y, float xStep, float yStep, boolean sync) {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null){
			try {
				Object callsite = Linkage.site(handleBootstrap(), MethodHandles.lookup(), "dispatchWallpaperOffsets", typeDispatchWallpaperOffsets(), handleDispatchWallpaperOffsets(), 0);
				linked = Linkage.keep(9, callsite, null);
			} catch (LinkageError throwable) {
				linked = Linkage.keep(9, null, throwable);
			}
		}
		try {((CallSite) linked.get()).getTarget().invokeExact(receiver, x, y, xStep, yStep, sync);
		} catch (Throwable unwrapped) {
			throw Linkage.pass(unwrapped);
		}
	}
private static MethodType typeDispatchWallpaperOffsets() {
		return MethodType.methodType(void.class, WallpaperService$Engine$2.class, float.class, float.class, float.class, float.class, boolean.class);
	}
private static MethodHandle handleDispatchWallpaperOffsets() {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null){
			try {
				MethodHandle handle = MethodHandles.lookup().findSpecial(WallpaperService$Engine$2.class, "$$robo$$android_service_wallpaper_WallpaperService_Engine_2$dispatchWallpaperOffsets", typeDispatchWallpaperOffsetsTarget(), WallpaperService$Engine$2.class);
				linked = Linkage.keep(10, handle, null);
			} catch (ReflectiveOperationException throwable) {
				linked = Linkage.keep(10, null, Linkage.failure(throwable));
			} catch (LinkageError throwable) {
				linked = Linkage.keep(10, null, throwable);
			}
		}
		return (MethodHandle) linked.get();
	}
private static MethodType typeDispatchWallpaperOffsetsTarget() {
		return MethodType.methodType(void.class, float.class, float.class, float.class, float.class, boolean.class);
	}
/**
 * Cells 11 and 12; action and extras go through as references, with no copy made here.
 */
private static void siteDispatchWallpaperCommand(WallpaperService$Engine$2 receiver, String action, int x, int y, int z, Bundle extras, boolean sync) {
		Linkage linked = Linkage.cells.get(11);
		if (linked == null){
			try {
				Object callsite = Linkage.site(handleBootstrap(), MethodHandles.lookup(), "dispatchWallpaperCommand", typeDispatchWallpaperCommand(), handleDispatchWallpaperCommand(), 0);
				linked = Linkage.keep(11, callsite, null);
			} catch (LinkageError throwable) {
				linked = Linkage.keep(11, null, throwable);
			}
		}
		try {((CallSite) linked.get()).getTarget().invokeExact(receiver, action, x, y, z, extras, sync);
		} catch (Throwable unwrapped) {
			throw Linkage.pass(unwrapped);
		}
	}
private static MethodType typeDispatchWallpaperCommand() {
		return MethodType.methodType(void.class, WallpaperService$Engine$2.class, String.class, int.class, int.class, int.class, Bundle.class, boolean.class);
	}
private static MethodHandle handleDispatchWallpaperCommand() {
		Linkage linked = Linkage.cells.get(12);
		if (linked == null){
			try {
				MethodHandle handle = MethodHandles.lookup().findSpecial(WallpaperService$Engine$2.class, "$$robo$$android_service_wallpaper_WallpaperService_Engine_2$dispatchWallpaperCommand", typeDispatchWallpaperCommandTarget(), WallpaperService$Engine$2.class);
				linked = Linkage.keep(12, handle, null);
			} catch (ReflectiveOperationException throwable) {
				linked = Linkage.keep(12, null, Linkage.failure(throwable));
			} catch (LinkageError throwable) {
				linked = Linkage.keep(12, null, throwable);
			}
		}
		return (MethodHandle) linked.get();
	}
private static MethodType typeDispatchWallpaperCommandTarget() {
		return MethodType.methodType(void.class, String.class, int.class, int.class, int.class, Bundle.class, boolean.class);
	}
/**
 * Cell 13 links through bootstrapInit, which takes no target handle or int argument, and its
 * target returns the Object stored as __robo_data__.
 */
private static Object siteInit(WallpaperService$Engine$2 receiver) {
		Linkage linked = Linkage.cells.get(13);
		if (linked == null){
			try {
				// The requested type is (WallpaperService$Engine$2)Object, and site checks the
				// returned target against it.
				Object callsite = Linkage.site(handleInitBootstrap(), MethodHandles.lookup(), "initializing", typeInit());
				linked = Linkage.keep(13, callsite, null);
			} catch (LinkageError throwable) {
				linked = Linkage.keep(13, null, throwable);
			}
		}
		try {
			return (Object)((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable unwrapped) {
			throw Linkage.pass(unwrapped);
		}
	}
/**
 * Cell 14 caches the bootstrapInit handle, or the LinkageError from failing to find it.
 */
private static MethodHandle handleInitBootstrap() {
		Linkage linked = Linkage.cells.get(14);
		if (linked == null){
			try {
				MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", typeInitBootstrap());
				linked = Linkage.keep(14, handle, null);
			} catch (ReflectiveOperationException throwable) {
				linked = Linkage.keep(14, null, Linkage.failure(throwable));
			} catch (LinkageError throwable) {
				linked = Linkage.keep(14, null, throwable);
			}
		}
		return (MethodHandle) linked.get();
	}
private static MethodType typeInitBootstrap() {
		// Three parameters, matching the lookup, name and type that siteInit passes.
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}
private static MethodType typeInit() {
		return MethodType.methodType(Object.class, WallpaperService$Engine$2.class);
	}

// Lazily linked call sites and method handles, cached per cell along with any linkage failure.
private static final class Linkage {
		/**
		 * The fixed size of 15 covers indexes 0 to 14. Any new cell index needs a larger array, or
		 * get and compareAndSet throw IndexOutOfBoundsException.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
		/**
		 * Every keep call here passes either a linked value or an error, never both.
		 */
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		/**
		 * compareAndSet only installs into an empty cell, then the stored entry is read back. Two
		 * threads that link at the same time therefore both use the winner's entry, and the
		 * loser's object is dropped.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}
		Object get() {
			// The cached error instance is rethrown on every call, so a failed link never retries.
			if (error != null) throw error;
			return value;
		}

		/**
		 * arguments holds the lookup, name and type, and optionally a target and an int. The
		 * result must be a CallSite whose target type equals arguments[2]. Errors pass through as
		 * they are; any other throwable is wrapped in BootstrapMethodError, a LinkageError, so
		 * callers' catch blocks cache it.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				final Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		/**
		 * The bootstrap must take at least two parameters with a Lookup first. Its result is
		 * passed through an identity handle for the class in arguments[2], which casts or unboxes
		 * the value to that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Object value = bootstrap.invokeWithArguments(arguments);

				return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}
		/**
		 * A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
		 * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
		 * NoSuchFieldError, and anything else to IncompatibleClassChangeError. The cause chain is
		 * kept via initCause.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());

			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}
		/**
		 * T is inferred as RuntimeException at each call, so Java's checked-exception rule is
		 * satisfied. The cast is erased at runtime, so the original throwable propagates, and no
		 * value is ever returned.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T)throwable;
		}
	}
}
