/*
 * Builds an animation listener tied to one FastScroller that flips that scroller's mShowingPrimary
 * flag each time an animation ends. The constructor and onAnimationEnd do not run their private
 * $$robo$$ bodies themselves; linkConstructor and linkAnimationEnd obtain a CallSite from the
 * InvokeDynamicSupport bootstrap on first use and invoke its target. A static seven-cell array of
 * Linkage entries caches each bootstrap handle, private-body handle and call site, or the
 * LinkageError met while making it, so later calls reuse the result. Each instance also receives
 * its __robo_data__ from the "initializing" call site before its constructor body is dispatched.
 */
package android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FastScroller$2 extends AnimatorListenerAdapter
    implements ShadowedObject
{

    /**
     * Flip, not set: two animation ends in a row return the flag to its first value, e.g. true,
     * then false, then true.
     */
    private final void $$robo$$android_widget_FastScroller_2$onAnimationEnd(Animator animation)
    {
        fastScroller.mShowingPrimary = !fastScroller.mShowingPrimary;
    }

    /**
     * Empty target of the constructor call site; the scroller field is already assigned by the
     * constructor.
     */
    private void $$robo$$android_widget_FastScroller_2$__constructor__(FastScroller fastscroller)
    {
    }

    private void __constructor__(FastScroller fastscroller)
    {
        $$robo$$android_widget_FastScroller_2$__constructor__(fastscroller);
    }

    /**
     * Stores the scroller, then fills __robo_data__, then dispatches the body, so the target sees
     * both fields set.
     */
    FastScroller$2(FastScroller fastscroller)
    {
        super();
        fastScroller = fastscroller;
        $$robo$init();
        // Cell 0 is shared by all instances, so a cached LinkageError makes every later
        // construction throw.
        linkConstructor(this, fastscroller);
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        // The listener and the Animator are passed together as (FastScroller$2, Animator), the
        // site type's exact shape.
        linkAnimationEnd(this, animation);
    }

    /**
     * No scroller is stored here; only __robo_data__ is filled.
     */
    public FastScroller$2()
    {
        $$robo$init();
    }

    @Override
    protected void $$robo$init()
    {
        // Skips linkInit when data is already set, so it runs once per instance.
        if(__robo_data__ == null)
            __robo_data__ = linkInit(this);
    }

    @Override
    public Object $$robo$getData()
    {
        return __robo_data__;
    }

    FastScroller fastScroller;
    /**
     * Holds the value returned by the "initializing" call site; transient, so Java serialization
     * leaves it out.
     */
    public transient Object __robo_data__;

    private static void linkConstructor(FastScroller$2 listener, FastScroller fastscroller)
    {
        // Reads the cached entry first; only on a miss is the site built, and keep makes racing
        // threads share whichever entry was stored first.
        Linkage linked = Linkage.cells.get(0);
        if(linked == null)
        {
            try
            {
                // Passes lookup, name, site type, the findSpecial handle and the int 0 to the
                // bootstrap through Linkage.site.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), Integer.valueOf(0)), null);
            }
            catch(LinkageError error)
            {
                // The error is cached so the bootstrap is never retried for this slot.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact demands exactly (FastScroller$2, FastScroller)void; a mismatch throws
        // WrongMethodTypeException.
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, fastscroller);
        }
        catch(Throwable throwable)
        {
            // pass rethrows the target's throwable unchanged, checked or not.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null)
        {
            try
            {
                // Cell 1 caches the static bootstrap handle used by both the constructor and
                // onAnimationEnd sites.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch(ReflectiveOperationException exception)
            {
                // Reflective lookup failures become the matching LinkageError before caching, e.g.
                // NoSuchMethodException becomes NoSuchMethodError.
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType()
    {
        return MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE
        });
    }

    private static MethodType constructorSiteType()
    {
        return MethodType.methodType(Void.TYPE, new Class<?>[] {
            FastScroller$2.class, FastScroller.class
        });
    }

    private static MethodHandle constructorHandle()
    {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null)
        {
            try
            {
                // findSpecial with FastScroller$2 as caller binds this exact private body; the
                // handle gains the receiver, giving (FastScroller$2, FastScroller)void.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(FastScroller$2.class, "$$robo$$android_widget_FastScroller_2$__constructor__", constructorHandleType(), FastScroller$2.class), null);
            }
            catch(ReflectiveOperationException exception)
            {
                linked = Linkage.keep(2, null, Linkage.failure(exception));
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorHandleType()
    {
        return MethodType.methodType(Void.TYPE, new Class<?>[] {
            FastScroller.class
        });
    }

    private static void linkAnimationEnd(FastScroller$2 listener, Animator animation)
    {
        Linkage linked = Linkage.cells.get(3);
        if(linked == null)
        {
            try
            {
                // Cell 3 caches the onAnimationEnd site; it fails to link if the bootstrap's
                // target does not have animationEndSiteType.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", animationEndSiteType(), animationEndHandle(), Integer.valueOf(0)), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(3, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, animation);
        }
        catch(Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType animationEndSiteType()
    {
        return MethodType.methodType(Void.TYPE, new Class<?>[] {
            FastScroller$2.class, Animator.class
        });
    }

    private static MethodHandle animationEndHandle()
    {
        Linkage linked = Linkage.cells.get(4);
        if(linked == null)
        {
            try
            {
                // The receiver is prepended to animationEndHandleType, so the handle's type is
                // (FastScroller$2, Animator)void.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(FastScroller$2.class, "$$robo$$android_widget_FastScroller_2$onAnimationEnd", animationEndHandleType(), FastScroller$2.class), null);
            }
            catch(ReflectiveOperationException exception)
            {
                linked = Linkage.keep(4, null, Linkage.failure(exception));
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType animationEndHandleType()
    {
        return MethodType.methodType(Void.TYPE, new Class<?>[] {
            Animator.class
        });
    }

    private static Object linkInit(FastScroller$2 listener)
    {
        Linkage linked = Linkage.cells.get(5);
        if(linked == null)
        {
            try
            {
                // bootstrapInit takes only lookup, name and type, so no target handle is passed;
                // the site must have type (FastScroller$2)Object.
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(5, null, error);
            }
        }
        try
        {
            // The cast sets the invokeExact return type to Object, as initSiteType requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(listener);
        }
        catch(Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(6);
        if(linked == null)
        {
            try
            {
                // Cell 6 caches the bootstrapInit handle used only by the init site.
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch(ReflectiveOperationException exception)
            {
                linked = Linkage.keep(6, null, Linkage.failure(exception));
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType()
    {
        return MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class, String.class, MethodType.class
        });
    }

    private static MethodType initSiteType()
    {
        return MethodType.methodType(Object.class, new Class<?>[] {
            FastScroller$2.class
        });
    }

    // Caches each linked call site or method handle, or the error met while linking it.
    private static final class Linkage
    {

        static Linkage keep(int index, Object value, LinkageError error)
        {
            // compareAndSet fills only an empty cell, so an entry made by a thread that lost the
            // race is thrown away.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get()
        {
            // Error entries rethrow the same cached LinkageError on each call.
            if(error != null)
                throw error;
            else
                return value;
        }

        static Object site(MethodHandle bootstrap, Object... args)
        {
            try
            {
                // args[0] is the lookup, args[1] the name, args[2] the expected site type.
                Object made = bootstrap.invokeWithArguments(args);
                if(!(made instanceof CallSite))
                    throw new ClassCastException();
                // The target's type must equal the requested type, e.g. (FastScroller$2,
                // Animator)void for the onAnimationEnd site.
                if(!((CallSite) made).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                else
                    return made;
            } catch (Error e) {
                // Errors escape unwrapped; any other throwable, including the two exceptions
                // thrown above, is wrapped in BootstrapMethodError so callers can cache it as a
                // LinkageError.
                throw e;
            } 
            catch(Throwable cause)
            {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args)
        {
            try
            {
                // Rejects a bootstrap with fewer than two parameters or without Lookup first;
                // args[2] is then used as a Class to convert the result.
                if(!(bootstrap.type().parameterCount() >= 2) || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                else
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } 
            catch(Throwable cause)
            {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException e)
        {
            // Reuses a LinkageError cause directly.
            if(e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            // Default for reflective failures other than access, method or field lookups, such as
            // a missing class.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if(e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if(e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            // Keeps the deepest known cause: the exception's own cause if set, else the exception.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            // T is erased, so the cast never checks anything and checked exceptions escape without
            // a throws clause.
            throw (T) t;
        }

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        final Object value;
        final LinkageError error;
        /**
         * One slot per linked item: 0 constructor site, 1 bootstrap, 2 constructor handle, 3
         * animation-end site, 4 animation-end handle, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    }
}
