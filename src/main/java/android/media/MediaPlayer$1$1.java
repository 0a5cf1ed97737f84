/*
 * Supplies a subtitle anchor whose widget setter does nothing and whose looper is the main looper,
 * with each public entry routed through a call site instead of calling its body directly. The
 * constructor and both interface methods hand their arguments to site$0, site$1 and site$2. Each
 * of these links a call site once through InvokeDynamicSupport.bootstrap, passing a findSpecial
 * handle to the matching $$robo$$ private body, then invokes the site's target with invokeExact.
 * The Linkage$ cells array is the only shared state; each site or handle has its own cell, and the
 * first value stored in a cell is reused by every later call on any thread.
 */
package android.media;

import android.os.Looper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaPlayer$1$1 implements SubtitleController.Anchor, ShadowedObject {
    /**
     * Enclosing Runnable; assigned before any call site runs, and left null by the no-argument
     * constructor.
     */
    MediaPlayer$1 outer;
    /**
     * Empty body that handle$1 binds for the constructor call site; the outer field is set by the
     * constructor itself, not here.
     */
    private void $$robo$$android_media_MediaPlayer_1_1$__constructor__(MediaPlayer$1 outer) {
    }
    /**
     * Body behind handle$2; it ignores the widget, so nothing is kept or drawn.
     */
    private final void $$robo$$android_media_MediaPlayer_1_1$setSubtitleWidget(SubtitleTrack.RenderingWidget subtitleWidget) {
        return;
    }
    /**
     * Body behind handle$3; it answers with the process main looper whichever thread calls.
     */
    private final Looper $$robo$$android_media_MediaPlayer_1_1$getSubtitleLooper() {
        return Looper.getMainLooper();
    }

    
    private void __constructor__(android.media.MediaPlayer$1 outer) {
        $$robo$$android_media_MediaPlayer_1_1$__constructor__(outer);
    }
    
    
    /**
     * Order matters here: outer is stored first, then __robo_data__ is filled, and only then does
     * the constructor call site run, so its target sees both already set.
     */
    MediaPlayer$1$1(MediaPlayer$1 outer) {
        this.outer = outer;
        $$robo$init();
        site$0(this, outer);
    }
    
    
    /**
     * Forwards to site$1, which links cell 3 on first use and then invokes its target with this
     * instance and the widget.
     */
    public void setSubtitleWidget(SubtitleTrack.RenderingWidget widget) {
        site$1(this, widget);
    }
    
    
    /**
     * Returns whatever the cell 5 call site target returns, typed as Looper by site$2.
     */
    public Looper getSubtitleLooper() {
        return site$2(this);
    }
    
    
    /**
     * Per-instance value produced by site$3 and exposed through $$robo$getData; transient, so Java
     * serialization leaves it out.
     */
    public transient Object __robo_data__;
    /**
     * The no-argument path fills only __robo_data__; outer stays null and the constructor call
     * site is never reached.
     */
    public MediaPlayer$1$1() {
        $$robo$init();
    }
    protected void $$robo$init() {
        // A non-null value is never replaced, while a null result from site$3 leaves the field
        // open for another attempt on the next call.
        if (__robo_data__ == null) {
            __robo_data__ = site$3(this);
        }
    }
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }
    
    // Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown on every use.
    private final static class Linkage$ {
        
        /**
         * Nine cells: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 and 4
         * setSubtitleWidget, 5 and 6 getSubtitleLooper, 7 initializing site, 8 bootstrapInit
         * handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
        
        final Object value;
        
        /**
         * Non-null only for a failed link, in which case value is null.
         */
        final LinkageError error;
        
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet against null means the first stored result wins; a racing thread that
            // linked its own copy drops it and returns the cell's existing entry, so all callers
            // share one outcome.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }
        
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }
        
        /**
         * Expects arguments as lookup, name, call-site type, then any extra bootstrap arguments,
         * because the type check reads arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object ref = bootstrap.invokeWithArguments(arguments);
                if (!(ref instanceof CallSite)) throw new ClassCastException();
                // The target must match the requested type exactly, e.g. (MediaPlayer$1$1,
                // MediaPlayer$1)void for the constructor, since callers invoke it with invokeExact
                // under that type.
                if (!(((CallSite)ref).getTarget().type()).equals(arguments[2])) throw new WrongMethodTypeException();
                return ref;
            } catch (Error e) {
                // Errors, LinkageError included, pass through as they are; any other throwable,
                // such as the ClassCastException above, is wrapped in BootstrapMethodError, so
                // callers only need to catch LinkageError.
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        
        /**
         * Resolves a constant instead of a call site: the bootstrap must take at least two
         * parameters with a Lookup first, and its result goes through an identity handle for the
         * class at arguments[2], which rejects a value of the wrong type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)  
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already underneath the reflective exception is returned unchanged.
            if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            // The checks run in order and the last match wins; IncompatibleClassChangeError
            // remains for other reflective exceptions. Example: a NoSuchMethodException without a
            // cause becomes a NoSuchMethodError with the same message, caused by that exception.
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause: cause.getCause());
            return error;
        }
        
        /**
         * Rethrows any throwable unchecked: T is inferred as RuntimeException at call sites, so
         * checked exceptions escape without a throws clause, and the declared return type lets
         * callers write throw pass(...) to end the branch.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T)cause;
        }
    }
    private static void site$0(final MediaPlayer$1$1 self, final MediaPlayer$1 outer) {
        // A null cell means not yet linked; linking runs outside any lock, so two threads may both
        // build a call site before keep settles on one.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Bootstrap arguments are the lookup, the name "__constructor__", the call-site
                // type from type$1, the body handle from handle$1, and the int 0.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            } catch(LinkageError failure) {
                // Every failure out of Linkage$.site is a LinkageError, including one rethrown
                // from handle$0, so it is stored here and thrown again on later calls.
                linked = Linkage$.keep(0, null, failure);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact((android.media.MediaPlayer$1$1)self, (android.media.MediaPlayer$1)outer);
        } catch (Throwable cause) {
            // Exceptions from the target, checked or not, reach the constructor's caller
            // unchanged.
            throw Linkage$.pass(cause);
        }
    }
    
    
    /**
     * Bootstrap handle shared by all three method call sites; once cell 1 is set, later sites
     * reuse it.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, ((MethodHandles.Lookup)MethodHandles.lookup()).findStatic((java.lang.Class)InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException failure) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // being stored.
                linked = Linkage$.keep(1, null, Linkage$.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage$.keep(1, null, failure);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    
    /**
     * Signature InvokeDynamicSupport.bootstrap must have, (Lookup, String, MethodType,
     * MethodHandle, int) returning CallSite, matching the five arguments each site passes.
     */
    private static MethodType type$0() {
        final Class[] parameters = (Class[])new Class[]{(java.lang.Class)java.lang.invoke.MethodHandles.Lookup.class, (java.lang.Class)java.lang.String.class, (java.lang.Class)java.lang.invoke.MethodType.class, (java.lang.Class)java.lang.invoke.MethodHandle.class, (java.lang.Class)Integer.TYPE};
        return MethodType.methodType((java.lang.Class)CallSite.class, parameters);
    }
    
    
    /**
     * The call-site type puts the receiver first, so it has one more parameter than the body type
     * from type$2.
     */
    private static MethodType type$1() {
        final Class[] parameters = (Class[])new Class[]{(java.lang.Class)android.media.MediaPlayer$1$1.class, (java.lang.Class)android.media.MediaPlayer$1.class};
        return MethodType.methodType((java.lang.Class)Void.TYPE, parameters);
    }
    
    
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch and adds the receiver as a leading parameter, so (MediaPlayer$1)void
                // becomes (MediaPlayer$1$1, MediaPlayer$1)void, equal to type$1.
                linked = Linkage$.keep(2, ((MethodHandles.Lookup)MethodHandles.lookup()).findSpecial((java.lang.Class)android.media.MediaPlayer$1$1.class, "$$robo$$android_media_MediaPlayer_1_1$__constructor__", type$2(), (java.lang.Class)android.media.MediaPlayer$1$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage$.keep(2, null, Linkage$.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage$.keep(2, null, failure);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    
    private static MethodType type$2() {
        final Class[] parameters = (Class[])new Class[]{(java.lang.Class)android.media.MediaPlayer$1.class};
        return MethodType.methodType((java.lang.Class)Void.TYPE, parameters);
    }
    
    
    /**
     * Same linking pattern as site$0, using cell 3 and the body handle from handle$2.
     */
    private static void site$1(final MediaPlayer$1$1 self, final SubtitleTrack.RenderingWidget widget) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "setSubtitleWidget", type$3(), handle$2(), 0), null);
            } catch(LinkageError failure) {
                linked = Linkage$.keep(3, null, failure);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact((android.media.MediaPlayer$1$1)self, (SubtitleTrack.RenderingWidget)widget);
        } catch (Throwable cause) {
            throw Linkage$.pass(cause);
        }
    }
    
    
    /**
     * The casts in site$1 give invokeExact exactly this type; without them the call would throw
     * WrongMethodTypeException.
     */
    private static MethodType type$3() {
        final Class[] parameters = (Class[])new Class[]{(java.lang.Class)android.media.MediaPlayer$1$1.class, (java.lang.Class)SubtitleTrack.RenderingWidget.class};
        return MethodType.methodType((java.lang.Class)Void.TYPE, parameters);
    }
    
    
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, ((MethodHandles.Lookup)MethodHandles.lookup()).findSpecial((java.lang.Class)android.media.MediaPlayer$1$1.class, "$$robo$$android_media_MediaPlayer_1_1$setSubtitleWidget", type$4(), (java.lang.Class)android.media.MediaPlayer$1$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage$.keep(4, null, Linkage$.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage$.keep(4, null, failure);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    
    private static MethodType type$4() {
        final Class[] parameters = (Class[])new Class[]{(java.lang.Class)SubtitleTrack.RenderingWidget.class};
        return MethodType.methodType((java.lang.Class)Void.TYPE, parameters);
    }
    
    
    /**
     * Cell 5 holds the getSubtitleLooper site; its body handle comes from handle$3.
     */
    private static android.os.Looper site$2(final MediaPlayer$1$1 self) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "getSubtitleLooper", type$5(), handle$3(), 0), null);
            } catch(LinkageError failure) {
                linked = Linkage$.keep(5, null, failure);
            }
        }
        try {
            // The Looper cast is part of the invokeExact type, so the symbolic return type matches
            // type$5.
            return (android.os.Looper)((CallSite)linked.get()).getTarget().invokeExact((android.media.MediaPlayer$1$1)self);
        } catch (Throwable cause) {
            throw Linkage$.pass(cause);
        }
    }
    
    
    private static MethodType type$5() {
        final Class[] parameters = (Class[])new Class[]{(java.lang.Class)android.media.MediaPlayer$1$1.class};
        return MethodType.methodType((java.lang.Class)android.os.Looper.class, parameters);
    }
    
    
    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, ((MethodHandles.Lookup)MethodHandles.lookup()).findSpecial((java.lang.Class)android.media.MediaPlayer$1$1.class, "$$robo$$android_media_MediaPlayer_1_1$getSubtitleLooper", type$6(), (java.lang.Class)android.media.MediaPlayer$1$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage$.keep(6, null, Linkage$.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage$.keep(6, null, failure);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    
    /**
     * Empty parameter list; findSpecial adds the receiver, giving (MediaPlayer$1$1)Looper to match
     * type$5.
     */
    private static MethodType type$6() {
        final Class[] parameters = (Class[])new Class[0];
        return MethodType.methodType((java.lang.Class)android.os.Looper.class, parameters);
    }
    
    
    private static java.lang.Object site$3(final android.media.MediaPlayer$1$1 self) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                // InvokeDynamicSupport.bootstrapInit takes only lookup, name and type, so no body
                // handle or int is passed here.
                linked = Linkage$.keep(7, Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$8()), null);
            } catch (LinkageError ex) {
                linked = Linkage$.keep(7, null, ex);
            }
        }
        try {
            // The returned object becomes __robo_data__ in $$robo$init.
            return (Object)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self);
        } catch (java.lang.Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    
    private static MethodHandle handle$4() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, ((MethodHandles.Lookup)MethodHandles.lookup()).findStatic((java.lang.Class)InvokeDynamicSupport.class, "bootstrapInit", type$7()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage$.keep(8, null, Linkage$.failure(ex));
            } catch (LinkageError ex) {
                linked = Linkage$.keep(8, null, ex);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    
    /**
     * Three-parameter bootstrap signature returning CallSite, used only for cell 8.
     */
    private static MethodType type$7() {
        final Class[] parameters = (Class[])new Class[]{(java.lang.Class)java.lang.invoke.MethodHandles.Lookup.class, (java.lang.Class)java.lang.String.class, (java.lang.Class)java.lang.invoke.MethodType.class};
        return MethodType.methodType((java.lang.Class)CallSite.class, parameters);
    }
    
    
    private static MethodType type$8() {
        final Class[] parameters = (Class[])new Class[]{(java.lang.Class)android.media.MediaPlayer$1$1.class};
        return MethodType.methodType((java.lang.Class)Object.class, parameters);
    }

}
