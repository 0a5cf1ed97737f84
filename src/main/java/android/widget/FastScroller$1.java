/*
 * Builds a Runnable tied to one FastScroller whose real work, in the private $$robo$$ run method,
 * is to call setState(0) on that scroller. The public constructor and run never call their bodies
 * directly: linkConstructor and linkRun build a CallSite on first use from the
 * InvokeDynamicSupport bootstrap, a site type and a findSpecial handle to the private body, then
 * invoke its target. Every handle, call site, or LinkageError met while making one is cached in a
 * seven-cell array of Linkage entries shared by all instances, so linking happens once per slot.
 * Each instance also gets a per-object data value from the "initializing" call site before its
 * constructor body is linked.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FastScroller$1 implements Runnable, ShadowedObject 
{

    /**
     * Body reached only through the run call site built in linkRun, by way of the findSpecial
     * handle from runHandle.
     */
    private final void $$robo$$android_widget_FastScroller_1$run()
    {
        fastScroller.setState(0);
    }

    /**
     * Body that the constructor call site targets; it does nothing because the constructor already
     * stored the scroller.
     */
    private void $$robo$$android_widget_FastScroller_1$__constructor__(FastScroller fastscroller)
    {
    }

    private void __constructor__(FastScroller fastscroller)
    {
        $$robo$$android_widget_FastScroller_1$__constructor__(fastscroller);
    }

    /**
     * Order matters: the scroller is stored first, then __robo_data__ is filled through linkInit,
     * and only then is the body dispatched, so the call site sees a fully set instance.
     */
    FastScroller$1(FastScroller fastscroller)
    {
        fastScroller = fastscroller;
        $$robo$init();
        // A LinkageError cached in cell 0 is rethrown here on every later construction, not just
        // the first.
        linkConstructor(this, fastscroller);
    }

    @Override
    public void run()
    {
        // Exceptions thrown by the call site's target come back unchanged through Linkage.pass,
        // not wrapped.
        linkRun(this);
    }

    /**
     * Leaves fastScroller null and links no constructor body; it only fills __robo_data__.
     */
    public FastScroller$1()
    {
        $$robo$init();
    }

    protected void $$robo$init()
    {
        // The null check means linkInit runs once per instance, even though both constructors call
        // this method.
        if(__robo_data__ == null)
            __robo_data__ = linkInit(this);
    }

    public Object $$robo$getData()
    {
        return __robo_data__;
    }

    FastScroller fastScroller;
    /**
     * Per-instance value returned by the "initializing" call site; transient, so Java
     * serialization skips it.
     */
    public transient Object __robo_data__;

    private static void linkConstructor(FastScroller$1 runnable, FastScroller fastscroller)
    {
        // On a miss the site is built and stored with keep; if threads race, keep installs only
        // the first entry, so every caller ends up using the same site or the same error.
        Linkage linked = Linkage.cells.get(0);
        if(linked == null)
        {
            try
            {
                // args[2] of site is constructorSiteType, which site checks against the target's
                // type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), Integer.valueOf(0)), null);
            }
            catch(LinkageError error)
            {
                // Caching the error means later calls rethrow it instead of retrying the
                // bootstrap.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the exact (FastScroller$1, FastScroller)void shape given by
        // constructorSiteType; any other static argument types would throw
        // WrongMethodTypeException.
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(runnable, fastscroller);
        }
        catch(Throwable throwable)
        {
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
                // Cell 1 holds this bootstrap handle, shared by the constructor and run sites.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch(ReflectiveOperationException exception)
            {
                // failure turns the reflective exception into the matching LinkageError so only
                // LinkageError is ever cached.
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
        // Shape (Lookup, String, MethodType, MethodHandle, int) to CallSite, matching the five
        // arguments passed to site after the bootstrap handle.
        return MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE
        });
    }

    private static MethodType constructorSiteType()
    {
        return MethodType.methodType(Void.TYPE, new Class<?>[] {
            FastScroller$1.class, FastScroller.class
        });
    }

    private static MethodHandle constructorHandle()
    {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null)
        {
            try
            {
                // findSpecial with FastScroller$1 as caller binds exactly this private method with
                // no virtual dispatch; the handle's type gains the receiver, becoming
                // (FastScroller$1, FastScroller)void.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(FastScroller$1.class, "$$robo$$android_widget_FastScroller_1$__constructor__", constructorHandleType(), FastScroller$1.class), null);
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

    private static void linkRun(FastScroller$1 runnable)
    {
        Linkage linked = Linkage.cells.get(3);
        if(linked == null)
        {
            try
            {
                // Cell 3 caches the run site; name "run" and runSiteType go to the bootstrap along
                // with the run handle.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), Integer.valueOf(0)), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(3, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(runnable);
        }
        catch(Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType runSiteType()
    {
        return MethodType.methodType(Void.TYPE, new Class<?>[] {
            FastScroller$1.class
        });
    }

    private static MethodHandle runHandle()
    {
        Linkage linked = Linkage.cells.get(4);
        if(linked == null)
        {
            try
            {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(FastScroller$1.class, "$$robo$$android_widget_FastScroller_1$run", runHandleType(), FastScroller$1.class), null);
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

    private static MethodType runHandleType()
    {
        // Empty parameter list: findSpecial prepends the receiver, giving (FastScroller$1)void to
        // match runSiteType.
        return MethodType.methodType(Void.TYPE, new Class<?>[0]);
    }

    private static Object linkInit(FastScroller$1 runnable)
    {
        Linkage linked = Linkage.cells.get(5);
        if(linked == null)
        {
            try
            {
                // Uses the three-argument bootstrapInit, so no target handle or int is passed; the
                // site must have type (FastScroller$1)Object.
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(5, null, error);
            }
        }
        try
        {
            // The (Object) cast fixes the invokeExact call's return type to Object, matching
            // initSiteType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(runnable);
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
            FastScroller$1.class
        });
    }

    // Caches each linked call site or method handle, or the error met while linking it.
    private static final class Linkage
    {

        static Linkage keep(int index, Object value, LinkageError error)
        {
            // compareAndSet installs only into an empty cell; a losing thread's new entry is
            // dropped and the stored winner is returned.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get()
        {
            // An error entry throws the same LinkageError instance on every get.
            if(error != null)
                throw error;
            else
                return value;
        }

        static Object site(MethodHandle bootstrap, Object... args)
        {
            try
            {
                // invokeWithArguments spreads args: lookup, name, site type, then any extras.
                Object made = bootstrap.invokeWithArguments(args);
                if(!(made instanceof CallSite))
                    throw new ClassCastException();
                // For the run site, args[2] is (FastScroller$1)void; a target of any other type is
                // refused.
                if(!((CallSite) made).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                else
                    return made;
            } catch (Error e) {
                // Errors pass through as they are; other throwables, including the
                // ClassCastException and WrongMethodTypeException above, become a
                // BootstrapMethodError, a LinkageError that callers cache.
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
                // Needs a bootstrap whose first of at least two parameters is Lookup; args[2] must
                // be a Class, and the identity handle's invoke converts the bootstrap result to
                // it.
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
            // A LinkageError already present as cause is returned as it is.
            if(e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            // IncompatibleClassChangeError is the default; the checks below replace it for access,
            // method and field lookups.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if(e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if(e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the exception's own cause when present, else the exception.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            // The cast to T is unchecked at run time, so checked throwables escape undeclared; the
            // RuntimeException return type lets callers write throw.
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
         * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 run site, 4 run handle,
         * 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    }
}
