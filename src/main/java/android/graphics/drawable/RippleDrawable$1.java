/*
 * Carries no behaviour beyond per-instance data: the constructor calls $$robo$init, which fills
 * __robo_data__ once through an "initializing" call site linked by
 * InvokeDynamicSupport.bootstrapInit. Linkage keeps two shared cells, 0 for that site and 1 for
 * the bootstrap handle, and the first result stored in each cell, whether a link or an error, is
 * reused by every instance.
 */
package android.graphics.drawable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RippleDrawable$1 implements ShadowedObject
{

    /**
     * Holds whatever the init call site's target returned for this instance; transient, so Java
     * serialization skips it.
     */
    public transient Object __robo_data__;

    public RippleDrawable$1()
    {
        $$robo$init();
    }

    protected void $$robo$init()
    {
        // Guarding on null makes later calls a no-op once the data has been set.
        if (__robo_data__ == null)
        {
            __robo_data__ = callInit(this);
        }

    }

    public Object $$robo$getData()
    {
        return __robo_data__;
    }

    private static Object callInit(RippleDrawable$1 self)
    {
        // The site is linked on first use; later calls read the cached Linkage.
        Linkage linkage = (Linkage) Linkage.cells.get(0);
        if (linkage == null)
        {
            try
            {
                // site checks that the returned target has exactly initType,
                // (RippleDrawable$1)Object.
                linkage = Linkage.keep(0, Linkage.site(initBootstrapHandle(),
                        MethodHandles.lookup(),
                        "initializing", initType()), null);

            }
            catch (LinkageError e)
            {
                // The error is cached, so later constructions rethrow it from linkage.get.
                linkage = Linkage.keep(0, null, e);
            }
        }

        try
        {
            // The cast to Object matches initType's return for invokeExact; pass rethrows failures
            // unchanged.
            return (Object)((CallSite) linkage.get()).getTarget().invokeExact(self);

        }
        catch (Throwable ex){throw Linkage.pass(ex);}
    }

    /**
     * The method
     * to bootstrap java.lang.invoke for init and shadow method invocations.
     */
    private static MethodHandle initBootstrapHandle()
    {
        Linkage linkage = (Linkage) Linkage.cells.get(1);
        if (linkage == null)
        {
            try
            {
                // findStatic needs initBootstrapType to match bootstrapInit's declared signature.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()), null);

            }
            catch (ReflectiveOperationException e)
            {
                // Reflective failures are turned into LinkageErrors before they are stored.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            }
            catch (LinkageError e)
            {
                linkage = Linkage.keep(1, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * The method type to bootstrap java.lang.invoke for init and shadow method invocations.
     */
    private static MethodType initBootstrapType()
    {
        Class<?>[] parameterTypes = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    /**
     * The method type for the init invocation.
     */
    private static MethodType initType()
    {
        Class<?>[] parameterTypes = new Class<?>[] {android.graphics.drawable.RippleDrawable$1.class};
        return MethodType.methodType(java.lang.Object.class, parameterTypes);
    }

    /**
     * A link between a call site and its target.
     */
    private static final class Linkage
    {
        /**
         * Two cells, indexes 0 and 1, the only indexes used in this class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        // only one of these is non-null
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * Store the existing link, or create and store a new one.
         * The first link stored in a cell is kept.
         */
        static Linkage keep(int j, Object value, LinkageError error)
        {
            // compareAndSet keeps the first Linkage stored, so racing threads all return the same
            // one.
            cells.compareAndSet(j, null, new Linkage(value, error));
            return cells.get(j);
        }

        Object get()
        {
            // Stored errors are rethrown on each call.
            if (error != null)
            {
                throw error; // an old error
            }

            return value;
        }

        static Object site(MethodHandle linker, Object... bootstrapArgs)
        {
            try
            {
                Object r = linker.invokeWithArguments(bootstrapArgs);
                if (!(r instanceof CallSite))
                {
                    throw new ClassCastException();
                }

                // Compares the target type with the MethodType passed as the third argument.
                if (!((CallSite) r).getTarget().type().equals(bootstrapArgs[2]))
                {
                    throw new WrongMethodTypeException();
                }

                return r;
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable e)
            {
                // Wrapping in BootstrapMethodError, a LinkageError, lets callInit's catch block
                // cache the failure.
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle linker, Object... bootstrapArgs)
        {
            try
            {
                if (linker.type().parameterCount() < 2
                    || linker.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }

                return java.lang.invoke.MethodHandles.identity((Class<?>) bootstrapArgs[2]).invoke(linker.invokeWithArguments(bootstrapArgs));
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable e)
            {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e)
        {
            if (e.getCause() instanceof LinkageError)
            {
                return (LinkageError) (e.getCause());
            }

            // IncompatibleClassChangeError is the default, replaced by IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError to match the exception's type.
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
            {
                le = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException)
            {
                le = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException)
            {
                le = new NoSuchFieldError(e.getMessage());
            }

            le.initCause(e.getCause() != null ? e.getCause() : e);
            return le;
        }

        /**
         * Throws t as it is; the generic cast lets checked exceptions escape undeclared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T) t;
        }

    }

}
