/*
 * Builds a subtitle controller for a MediaPlayer and then stops a HandlerThread's looper, with the
 * constructor and run routed through call sites rather than calling their bodies directly. The
 * constructor stores the player and thread, fills __robo_data__, then runs site$0; run goes
 * through site$1, whose target is linked from a findSpecial handle to the private run body. That
 * body installs a MediaPlayer$1$1 anchor holding this object, so the anchor reaches the same
 * player and thread. Linked call sites and handles live in the seven Linkage$ cells, shared by all
 * instances and set once each.
 */
package android.media;

import android.app.ActivityThread;
import android.content.Context;
import android.os.HandlerThread;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaPlayer$1 implements Runnable, ShadowedObject {
    /**
     * Thread whose looper the run body quits; null for instances built with no arguments.
     */
    HandlerThread thread;
    /**
     * The run body dereferences this player, so a null player fails there with
     * NullPointerException.
     */
    MediaPlayer player;
    /**
     * Empty body bound by handle$1; the fields are set by the constructor before the call site
     * runs.
     */
    private void $$robo$$android_media_MediaPlayer_1$__constructor__(MediaPlayer player, HandlerThread thread) {
    }
    /**
     * The controller is built from the current application context, the player's time provider and
     * the player itself, and given its anchor, all before the thread's looper is told to quit.
     */
    private final void $$robo$$android_media_MediaPlayer_1$run() {
        Context context = ActivityThread.currentApplication();
        this.player.mSubtitleController = new SubtitleController(
                context,
                this.player.mTimeProvider,
                this.player
        );
        // The anchor keeps this object as its outer field, and through it the player and thread.
        this.player.mSubtitleController.setAnchor(new MediaPlayer$1$1(this));
        // quitSafely lets messages already due be handled and drops later ones, so the thread's
        // loop ends after current work; the controller is already assigned by this point.
        this.thread.getLooper().quitSafely();
    }

    
    private void __constructor__(android.media.MediaPlayer player, android.os.HandlerThread thread) {
        $$robo$$android_media_MediaPlayer_1$__constructor__(player, thread);
    }
    
    
    /**
     * Fields are assigned before $$robo$init and site$0, so both the data hook and the constructor
     * site target see player and thread set.
     */
    MediaPlayer$1(MediaPlayer player, HandlerThread thread) {
        this.player = player;
        this.thread = thread;
        $$robo$init();
        site$0(this, player, thread);
    }
    
    
    /**
     * Forwards to site$1, which links cell 3 once and invokes its target with this instance.
     */
    public void run() {
        site$1(this);
    }
    
    
    /**
     * Holds the result of the initializing site in cell 5, read back through $$robo$getData.
     */
    public transient Object __robo_data__;
    /**
     * Leaves player and thread null and never reaches the constructor call site.
     */
    public MediaPlayer$1() {
        $$robo$init();
    }
    protected void $$robo$init() {
        // Only a null field is filled, so the first non-null value is kept for the life of the
        // instance.
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }
    
    // Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown on every use.
    private final static class Linkage$ {
        
        /**
         * Seven cells: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 run site, 4
         * run body, 5 initializing site, 6 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        
        final Object value;
        
        final LinkageError error;
        
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // The first stored result wins; a thread that lost the race returns the entry already
            // in the cell.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }
        
        Object get() {
            // Stored errors are rethrown on each access; a cell is never relinked.
            if (this.error != null) throw this.error;
            return this.value;
        }
        
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object ref = bootstrap.invokeWithArguments(arguments);
                if (!(ref instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the call-site MethodType, so a target of any other type is
                // rejected before it can be cached.
                if (!(((CallSite)ref).getTarget().type()).equals(arguments[2])) throw new WrongMethodTypeException();
                return ref;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                // Non-Error throwables are wrapped so every failure leaving here is a
                // LinkageError.
                throw new BootstrapMethodError(throwable);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)  
                    throw new BootstrapMethodError();
                // The bootstrap result is passed through an identity handle for the class in
                // arguments[2], which rejects a value of another type.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            // An IllegalAccessException becomes IllegalAccessError and a NoSuchFieldException
            // becomes NoSuchFieldError; the new error's cause is the exception's own cause if
            // present, otherwise the exception itself.
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause: cause.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            // Generic cast lets a checked throwable leave without a throws clause.
            throw (T)cause;
        }
    }
    private static void site$0(final MediaPlayer$1 self, final android.media.MediaPlayer player, final android.os.HandlerThread thread) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Links "__constructor__" with type (MediaPlayer$1, MediaPlayer,
                // HandlerThread)void and the body handle from handle$1.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            } catch(LinkageError failure) {
                linked = Linkage$.keep(0, null, failure);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact((android.media.MediaPlayer$1)self, (android.media.MediaPlayer)player, (android.os.HandlerThread)thread);
        } catch (Throwable cause) {
            // Exceptions from the constructor target reach the caller unchanged.
            throw Linkage$.pass(cause);
        }
    }
    
    
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // Bootstrap handle in cell 1, shared by site$0 and site$1.
                linked = Linkage$.keep(1, ((MethodHandles.Lookup)MethodHandles.lookup()).findStatic((java.lang.Class)InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage$.keep(1, null, Linkage$.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage$.keep(1, null, failure);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    
    private static MethodType type$0() {
        final Class[] parameters = (Class[])new Class[]{(java.lang.Class)java.lang.invoke.MethodHandles.Lookup.class, (java.lang.Class)java.lang.String.class, (java.lang.Class)java.lang.invoke.MethodType.class, (java.lang.Class)java.lang.invoke.MethodHandle.class, (java.lang.Class)Integer.TYPE};
        return MethodType.methodType((java.lang.Class)CallSite.class, parameters);
    }
    
    
    /**
     * Receiver first, then player and thread, matching the casts used with invokeExact in site$0.
     */
    private static MethodType type$1() {
        final Class[] parameters = (Class[])new Class[]{(java.lang.Class)android.media.MediaPlayer$1.class, (java.lang.Class)android.media.MediaPlayer.class, (java.lang.Class)android.os.HandlerThread.class};
        return MethodType.methodType((java.lang.Class)Void.TYPE, parameters);
    }
    
    
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial adds the receiver, turning (MediaPlayer, HandlerThread)void into
                // (MediaPlayer$1, MediaPlayer, HandlerThread)void, equal to type$1 as
                // Linkage$.site requires.
                linked = Linkage$.keep(2, ((MethodHandles.Lookup)MethodHandles.lookup()).findSpecial((java.lang.Class)android.media.MediaPlayer$1.class, "$$robo$$android_media_MediaPlayer_1$__constructor__", type$2(), (java.lang.Class)android.media.MediaPlayer$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage$.keep(2, null, Linkage$.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage$.keep(2, null, failure);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    
    private static MethodType type$2() {
        final Class[] parameters = (Class[])new Class[]{(java.lang.Class)android.media.MediaPlayer.class, (java.lang.Class)android.os.HandlerThread.class};
        return MethodType.methodType((java.lang.Class)Void.TYPE, parameters);
    }
    
    
    private static void site$1(final MediaPlayer$1 self) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                // Links "run" with type (MediaPlayer$1)void and the body handle from handle$2.
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2(), 0), null);
            } catch(LinkageError failure) {
                linked = Linkage$.keep(3, null, failure);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact((android.media.MediaPlayer$1)self);
        } catch (Throwable cause) {
            // Exceptions raised while running the target, such as from SubtitleController, pass
            // through unchanged.
            throw Linkage$.pass(cause);
        }
    }
    
    
    private static MethodType type$3() {
        final Class[] parameters = (Class[])new Class[]{(java.lang.Class)android.media.MediaPlayer$1.class};
        return MethodType.methodType((java.lang.Class)Void.TYPE, parameters);
    }
    
    
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                // Binds the private run body; with the added receiver its type is
                // (MediaPlayer$1)void, equal to type$3.
                linked = Linkage$.keep(4, ((MethodHandles.Lookup)MethodHandles.lookup()).findSpecial((java.lang.Class)android.media.MediaPlayer$1.class, "$$robo$$android_media_MediaPlayer_1$run", type$4(), (java.lang.Class)android.media.MediaPlayer$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage$.keep(4, null, Linkage$.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage$.keep(4, null, failure);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    
    private static MethodType type$4() {
        final Class[] parameters = (Class[])new Class[0];
        return MethodType.methodType((java.lang.Class)Void.TYPE, parameters);
    }
    
    
    private static java.lang.Object site$2(final MediaPlayer$1 self) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                // The initializing site uses bootstrapInit, which receives only lookup, name and
                // type.
                linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
            } catch (LinkageError ex) {
                linked = Linkage$.keep(5, null, ex);
            }
        }
        try {
            // The result becomes __robo_data__ in $$robo$init.
            return (Object)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self);
        } catch (java.lang.Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    
    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, ((MethodHandles.Lookup)MethodHandles.lookup()).findStatic((java.lang.Class)InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage$.keep(6, null, Linkage$.failure(ex));
            } catch (LinkageError ex) {
                linked = Linkage$.keep(6, null, ex);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    
    /**
     * Signature bootstrapInit must have, (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType type$5() {
        final Class[] parameters = (Class[])new Class[]{(java.lang.Class)java.lang.invoke.MethodHandles.Lookup.class, (java.lang.Class)java.lang.String.class, (java.lang.Class)java.lang.invoke.MethodType.class};
        return MethodType.methodType((java.lang.Class)CallSite.class, parameters);
    }
    
    
    /**
     * The initializing site takes the instance and returns Object.
     */
    private static MethodType type$6() {
        final Class[] parameters = (Class[])new Class[]{(java.lang.Class)android.media.MediaPlayer$1.class};
        return MethodType.methodType((java.lang.Class)Object.class, parameters);
    }

}
