/*
 * Gives TvView a SurfaceView that, after each window update, lays out again the session overlay of
 * the TvView that owns it. Its constructor and updateWindow are routed through method-handle call
 * sites that InvokeDynamicSupport bootstraps. Each entry point calls a static invoke helper. The
 * helper builds its CallSite once, by running a bootstrap handle with a name, an exact MethodType
 * and a direct handle to the private $$robo$$ body, then invokes the site's target. Built sites,
 * handles and linkage errors are cached in the seven shared Linkage.cells slots, so an error from
 * the first link is rethrown on every later call.
 */
package android.media.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TvView$3 extends SurfaceView implements ShadowedObject{
/**
 * Per-instance data from the "initializing" call site, filled lazily by $$robo$init; transient, so
 * it is not serialized.
 */
public transient java.lang.Object __robo_data__;
/**
 * Owning TvView, whose overlay is relaid out after each window update.
 */
android.media.tv.TvView this$0;

private void __constructor__(android.media.tv.TvView tvView,android.content.Context context,android.util.AttributeSet attrs,int defStyleAttr)
{
  $$robo$$android_media_tv_TvView_3$__constructor__(tvView, context, attrs, defStyleAttr);
}

TvView$3(android.media.tv.TvView tvView,android.content.Context context,android.util.AttributeSet attrs,int defStyleAttr)
{
  // The superclass is built first, then this$0 is set and __robo_data__ is filled, and only then
  // is the constructor call site dispatched, so the dispatched code already sees both fields.
  super(context, attrs, defStyleAttr);
  this.this$0 = tvView;
  $$robo$init();
  invokeConstructor(this, tvView, context, attrs, defStyleAttr);
}

/**
 * Delegates to the updateWindow call site, whose target starts as the $$robo$$ body below.
 */
protected void updateWindow(boolean force,boolean redrawNeeded)
{
  invokeUpdateWindow(this, force, redrawNeeded);
}

private void $$robo$$android_media_tv_TvView_3$__constructor__(android.media.tv.TvView tvView,android.content.Context context,android.util.AttributeSet attrs,int defStyleAttr) {
}

/**
 * Order matters: the surface window is updated by the superclass before the overlay is relaid out
 * against it.
 */
private final void $$robo$$android_media_tv_TvView_3$updateWindow(boolean force,boolean redrawNeeded) {
    super.updateWindow(force, redrawNeeded);
    this.this$0.relayoutSessionOverlayView();
}

public TvView$3() { $$robo$init(); }
/**
 * Runs only while __robo_data__ is null, so a second call on the same instance keeps the existing
 * data.
 */
protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initializingSite(this); } }

public java.lang.Object $$robo$getData() {
    return __robo_data__;
}
/**
 * Slot 0 holds the constructor CallSite; slots 1 and 2 hold the handles used to build it.
 */
private static void invokeConstructor(TvView$3 instance, android.media.tv.TvView tvView, android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
        try {
            // Bootstrap arguments are lookup, name, type, body handle and 0; Linkage.site checks
            // the target against that type, which invokeExact needs.
            linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup() ,"__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch (LinkageError e) {
            // The error is cached, so every later construction rethrows it without trying to link
            // again.
            linkage = Linkage.keep(0, null, e);
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact(instance, tvView, context, attrs, defStyleAttr);
    } catch (Throwable t) {
        // Rethrows any Throwable, checked or not, without wrapping it.
        throw Linkage.<RuntimeException>pass(t);
    }
}
/**
 * Looks up InvokeDynamicSupport.bootstrap once and caches the handle, or the mapped error, in slot
 * 1.
 */
private static MethodHandle bootstrapHandle() {
    final Linkage linkage = Linkage.cells.get(1);
    if (linkage != null) {
        return (MethodHandle)linkage.get();
    } else {
        try {
            return (MethodHandle)(Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null).get());
        } catch (ReflectiveOperationException e) {
            return (MethodHandle)(Linkage.keep(1, null, Linkage.failure(e)).get());
        } catch (LinkageError e) {
            return (MethodHandle)(Linkage.keep(1, null, e).get());
        }
    }
}
private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
}
private static MethodType constructorType() {
    return MethodType.methodType(Void.TYPE, TvView$3.class, android.media.tv.TvView.class, android.content.Context.class, android.util.AttributeSet.class, int.class);
}
/**
 * findSpecial adds TvView$3 as the receiver to superConstructorType, giving (TvView$3, TvView,
 * Context, AttributeSet, int)void, which equals constructorType().
 */
private static MethodHandle constructorHandle() {
    final Linkage linkage = Linkage.cells.get(2);
    if (linkage != null) {
        { return (MethodHandle)linkage.get(); }
    } else {
        try {
            return (MethodHandle)(Linkage.keep(2, MethodHandles.lookup().findSpecial(TvView$3.class, "$$robo$$android_media_tv_TvView_3$__constructor__", superConstructorType(), TvView$3.class), null).get());
        } catch (ReflectiveOperationException e) {
            return (MethodHandle)(Linkage.keep(2, null, Linkage.failure(e)).get());
        } catch (LinkageError e) {
            return (MethodHandle)(Linkage.keep(2, null, e).get());
        }
    }
}
private static MethodType superConstructorType() {
    return MethodType.methodType(Void.TYPE, android.media.tv.TvView.class, android.content.Context.class, android.util.AttributeSet.class, int.class);
}
/**
 * Same linking pattern as invokeConstructor, using slot 3 for the site and slot 4 for the body
 * handle.
 */
private static void invokeUpdateWindow(android.media.tv.TvView$3 instance,boolean force,boolean redrawNeeded)
{
  Linkage linkage = Linkage.cells.get(3);
  if (linkage == null) {
      try {
          linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "updateWindow", updateWindowType(), updateWindowHandle(), 0), null);
      } catch (LinkageError e) {
          linkage = Linkage.keep(3, null, e);
      }
  }
  try {
      ((CallSite)linkage.get()).getTarget().invokeExact(instance, force, redrawNeeded);
  } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
  }
}
private static MethodType updateWindowType() {
    return MethodType.methodType(Void.TYPE, TvView$3.class, boolean.class, boolean.class);
}
/**
 * The handle type is (TvView$3, boolean, boolean)void once findSpecial adds the receiver, which
 * matches updateWindowType().
 */
private static MethodHandle updateWindowHandle() {
    final Linkage linkage = Linkage.cells.get(4);
    if (linkage != null) {
        return (MethodHandle)linkage.get();
    } else try {
        return (MethodHandle)(Linkage.keep(4, MethodHandles.lookup().findSpecial(TvView$3.class, "$$robo$$android_media_tv_TvView_3$updateWindow", superUpdateWindowType(), TvView$3.class), null).get());
    } catch (ReflectiveOperationException e) {
        return (MethodHandle)(Linkage.keep(4, null, Linkage.failure(e)).get());
    } catch (LinkageError e) {
        return (MethodHandle)(Linkage.keep(4, null, e).get());
    }
}
private static MethodType superUpdateWindowType() {
    return MethodType.methodType(Void.TYPE, boolean.class, boolean.class);
}

/**
 * Bootstrap arguments are lookup, "initializing" and initType(), with no body handle; the result
 * is whatever the target returns for this instance.
 */
private static Object initializingSite(TvView$3 instance) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
        } catch (LinkageError e) {
            linkage = Linkage.keep(5, null, e);
        }
    }
    try {
        return (Object)((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
        throw Linkage.<RuntimeException>pass(t);
    }
}
/**
 * Slot 6 caches InvokeDynamicSupport.bootstrapInit, whose three-parameter type is given by
 * initBootstrapType.
 */
private static MethodHandle initHandle() {
    final Linkage linkage = Linkage.cells.get(6);
    if (linkage != null) {
        return (MethodHandle)linkage.get();
    } else {
        try {
            return (MethodHandle)
                    (Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null).get());
        } catch (ReflectiveOperationException e) {
            return (MethodHandle)(Linkage.keep(6, null, Linkage.failure(e)).get());
        } catch (LinkageError e) {
            return (MethodHandle)(Linkage.keep(6, null, e).get());
        }
    }
}
private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
}
private static MethodType initType() {
    return MethodType.methodType(Object.class, TvView$3.class);
}
    // One cell per linked call site or handle; the first stored value or error wins.
    private static final class Linkage {
        /**
         * Slots: 0/3/5 call sites, 1/6 bootstrap handles, 2/4 body handles.
         */
        private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet stores only into an empty slot; if another thread won the race, its entry
         * is returned instead, so every caller ends up sharing one result.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }
        /**
         * A cached error is thrown on every call, never just on the first.
         */
        Object get() { if (error != null) throw error; return value; }
        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType; if the site's target type differs, a
                // WrongMethodTypeException is thrown, which the next catch wraps in a
                // BootstrapMethodError.
                if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Maps reflective failures to linkage errors. For example, NoSuchMethodException becomes
         * NoSuchMethodError, IllegalAccessException becomes IllegalAccessError, and any other type
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is, with no new wrapper.
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The cause of the new error is the exception's own cause if it has one, otherwise the
            // exception itself.
            error.initCause(e.getCause() != null? e.getCause() : e);
            return error;
        }
        /**
         * The unchecked cast erases to Throwable, so t is thrown unchanged. The RuntimeException
         * return type lets callers write "throw pass(t)", so the compiler sees the path end.
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }}
