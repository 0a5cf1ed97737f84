/*
 * Exposes a RippleBackground's opacity as a float property: setting it writes mOpacity and calls
 * invalidateSelf, and reading it returns mOpacity boxed as a Float. The public constructor,
 * setValue and get never run their bodies directly. Each goes through a static call* helper that,
 * on first use, links a CallSite through InvokeDynamicSupport.bootstrap and passes in a handle to
 * the private $$robo$$ body; it then invokes whatever target that site returns. Per-instance data
 * in __robo_data__ is filled by $$robo$init through a separate "initializing" site. Linked sites,
 * handles and link errors are cached in Linkage.cells, which all instances share, so the first
 * stored result for each cell is reused from then on.
 */
package android.graphics.drawable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
  "This class is final. Consider either:\n"
      + "1. Using the real class.\n"
      + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
      + "3. If it cannot function on the JVM, adding or enhancing a "
      + "Robolectric Shadow for it"
)
public class RippleBackground$1 extends RippleBackground.BackgroundProperty implements ShadowedObject
{

    /**
     * Empty body handed to the constructor call site by constructorHandle; the String is not used
     * here because super(name) has already run in the public constructor.
     */
    private void $$robo$$android_graphics_drawable_RippleBackground_1$__constructor__(String name)
    {
    }

    /**
     * Body reached through the setValue call site: writes the field directly, then calls
     * invalidateSelf so the drawable is asked to redraw with the new opacity; e.g. a value of 0.5f
     * leaves object.mOpacity at 0.5.
     */
    private final void $$robo$$android_graphics_drawable_RippleBackground_1$setValue(RippleBackground object, float value)
    {
        object.mOpacity = value;
        object.invalidateSelf();
    }

    /**
     * Body reached through the get call site; the float field is autoboxed to Float to match
     * superGetType.
     */
    private final Float $$robo$$android_graphics_drawable_RippleBackground_1$get(RippleBackground object)
    {
        return object.mOpacity;
    }

    private void __constructor__(String name)
    {
        $$robo$$android_graphics_drawable_RippleBackground_1$__constructor__(name);
    }

    /**
     * Java requires super(name) to come first; $$robo$init then sets __robo_data__ before
     * callConstructor sends the body through its call site.
     */
    RippleBackground$1(String name)
    {
        super(name);
        $$robo$init();
        callConstructor(this, name);

    }

    /**
     * The write to mOpacity happens only if the target of the linked setValue site reaches the
     * private body.
     */
    @Override
    public void setValue(RippleBackground object, float value)
    {
        callSetValue(this, object, value);

    }

    /**
     * Returns whatever Float the target of the linked get site produces.
     */
    @Override
    public Float get(RippleBackground object)
    {
        return callGet(this, object);
    }

    /**
     * Per-instance value returned by the "initializing" call site; transient, so Java
     * serialization skips it.
     */
    public transient Object __robo_data__;

    public RippleBackground$1()
    {
        $$robo$init();
    }

    @Override
    protected void $$robo$init()
    {
        // The null check means repeated calls do nothing once the data is set; only the first call
        // that finds it unset runs callInit.
        if (__robo_data__ == null)
        {
            __robo_data__ = callInit(this);
        }

    }

    @Override
    public Object $$robo$getData()
    {
        return __robo_data__;
    }

    private static void callConstructor(RippleBackground$1 self, String name)
    {
        // Cell 0 caches the linked constructor site for the whole class; null means no result has
        // been stored yet.
        Linkage linkage = (Linkage) Linkage.cells.get(0);
        if (linkage == null)
        {
            try
            {
                // The bootstrap arguments are the lookup, the name, the expected MethodType, the
                // handle to the private body and a trailing 0. site rejects any target whose type
                // differs from constructorType.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__", constructorType(), constructorHandle(), 0), null);

            }
            catch (LinkageError e)
            {
                // A failed link is stored as well, so every later construction rethrows the same
                // error from linkage.get instead of linking again.
                linkage = Linkage.keep(0, null, e);
            }
        }

        // invokeExact needs the static types (RippleBackground$1, String) with a void return,
        // exactly as in constructorType; any Throwable is rethrown unchanged through pass.
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, name);

        }
        catch (Throwable ex){throw Linkage.pass(ex);}
    }

    /**
     * The method
     * to bootstrap java.lang.invoke for init and shadow method invocations.
     */
    private static MethodHandle bootstrapHandle()
    {
        // Cell 1 holds the single bootstrap handle shared by the constructor, setValue and get
        // sites.
        Linkage linkage = (Linkage) Linkage.cells.get(1);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                        bootstrapType()), null);

            }
            catch (ReflectiveOperationException e)
            {
                // failure maps the reflective exception to a matching LinkageError, so this cell
                // only ever stores errors of that type.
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
    private static MethodType bootstrapType()
    {
        // Lookup, name, type, target handle and int, returning CallSite; this must match
        // bootstrap's declaration or findStatic throws.
        Class<?>[] parameterTypes = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class,java.lang.invoke.MethodHandle.class,int.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    /**
     * The method type for the constructor invocation.
     */
    private static MethodType constructorType()
    {
        // The receiver comes first because the call-site target takes the instance as an explicit
        // argument.
        Class<?>[] parameterTypes = new Class<?>[] {android.graphics.drawable.RippleBackground$1.class,java.lang.String.class};
        return MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * The method handle for the original constructor body.
     */
    private static MethodHandle constructorHandle()
    {
        Linkage linkage = (Linkage) Linkage.cells.get(2);
        if (linkage == null)
        {
            try
            {
                // findSpecial with this class as the caller binds the private body without virtual
                // dispatch and adds the receiver in front, turning (String)void into
                // (RippleBackground$1,String)void, which equals constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.graphics.drawable.RippleBackground$1.class,
                        "$$robo$$android_graphics_drawable_RippleBackground_1$__constructor__", superConstructorType(), android.graphics.drawable.RippleBackground$1.class), null);

            }
            catch (ReflectiveOperationException e)
            {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            }
            catch (LinkageError e)
            {
                linkage = Linkage.keep(2, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * The method type for the original constructor body.
     */
    private static MethodType superConstructorType()
    {
        Class<?>[] parameterTypes = new Class<?>[] {java.lang.String.class};
        return MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * Same link-once-then-invoke pattern as callConstructor, using cell 3 for the site and cell 4
     * for the body handle.
     */
    private static void callSetValue(RippleBackground$1 self, RippleBackground object, float value)
    {
        Linkage linkage = (Linkage) Linkage.cells.get(3);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "setValue", setValueType(), setValueHandle(), 0), null);

            }
            catch (LinkageError e)
            {
                linkage = Linkage.keep(3, null, e);
            }
        }

        // value stays a primitive float so the call matches setValueType exactly for invokeExact.
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, object, value);

        }
        catch (Throwable ex){throw Linkage.pass(ex);}
    }

    /**
     * The method type for the {#setValue} method.
     */
    private static MethodType setValueType()
    {
        Class<?>[] parameterTypes = new Class<?>[] {android.graphics.drawable.RippleBackground$1.class,android.graphics.drawable.RippleBackground.class,float.class};
        return MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * The method handle for the original {#setValue} body.
     */
    private static MethodHandle setValueHandle()
    {
        Linkage linkage = (Linkage) Linkage.cells.get(4);
        if (linkage == null)
        {
            try
            {
                // The added receiver gives (RippleBackground$1,RippleBackground,float)void, the
                // type site checks against setValueType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.graphics.drawable.RippleBackground$1.class,
                        "$$robo$$android_graphics_drawable_RippleBackground_1$setValue", superSetValueType(), android.graphics.drawable.RippleBackground$1.class), null);

            }
            catch (ReflectiveOperationException e)
            {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            }
            catch (LinkageError e)
            {
                linkage = Linkage.keep(4, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * The method type for the original {#setValue} body.
     */
    private static MethodType superSetValueType()
    {
        Class<?>[] parameterTypes = new Class<?>[] {android.graphics.drawable.RippleBackground.class,float.class};
        return MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * Same pattern, with cell 5 for the get site and cell 6 for its body handle.
     */
    private static Float callGet(RippleBackground$1 self, RippleBackground object)
    {
        Linkage linkage = (Linkage) Linkage.cells.get(5);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "get", getValueType(), getHandle(), 0), null);

            }
            catch (LinkageError e)
            {
                linkage = Linkage.keep(5, null, e);
            }
        }

        try
        {
            // The cast to Float gives invokeExact its required return type of Float, as in
            // getValueType().
            return (java.lang.Float)((CallSite) linkage.get()).getTarget().invokeExact(self, object);

        }
        catch (Throwable ex){throw Linkage.pass(ex);}
    }

    /**
     * The method type for the {#get} method.
     */
    private static MethodType getValueType()
    {
        Class<?>[] parameterTypes = new Class<?>[] {android.graphics.drawable.RippleBackground$1.class,android.graphics.drawable.RippleBackground.class};
        // The boxed Float return must match superGetType once the receiver is added, or site
        // throws WrongMethodTypeException.
        return MethodType.methodType(java.lang.Float.class, parameterTypes);
    }

    /**
     * The method handle for the original {#get} body.
     */
    private static MethodHandle getHandle()
    {
        Linkage linkage = (Linkage) Linkage.cells.get(6);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(android.graphics.drawable.RippleBackground$1.class,
                        "$$robo$$android_graphics_drawable_RippleBackground_1$get", superGetType(), android.graphics.drawable.RippleBackground$1.class), null);

            }
            catch (ReflectiveOperationException e)
            {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            }
            catch (LinkageError e)
            {
                linkage = Linkage.keep(6, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * The method type for the original {#get} body.
     */
    private static MethodType superGetType()
    {
        Class<?>[] parameterTypes = new Class<?>[] {android.graphics.drawable.RippleBackground.class};
        return MethodType.methodType(java.lang.Float.class, parameterTypes);
    }

    private static Object callInit(RippleBackground$1 self)
    {
        // Cell 7 uses initBootstrapHandle rather than bootstrapHandle and passes only lookup, name
        // and type, with no body handle.
        Linkage linkage = (Linkage) Linkage.cells.get(7);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(),
                        MethodHandles.lookup(),
                        "initializing", initType()), null);

            }
            catch (LinkageError e)
            {
                linkage = Linkage.keep(7, null, e);
            }
        }

        try
        {
            // The cast to Object gives invokeExact the return type declared in initType.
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
        // Cell 8 holds the bootstrapInit handle used only by callInit.
        Linkage linkage = (Linkage) Linkage.cells.get(8);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()), null);

            }
            catch (ReflectiveOperationException e)
            {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            }
            catch (LinkageError e)
            {
                linkage = Linkage.keep(8, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * The method type to bootstrap java.lang.invoke for init and shadow method invocations.
     */
    private static MethodType initBootstrapType()
    {
        // Three parameters only, matching the three arguments that callInit passes to site.
        Class<?>[] parameterTypes = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    /**
     * The method type for the init invocation.
     */
    private static MethodType initType()
    {
        Class<?>[] parameterTypes = new Class<?>[] {android.graphics.drawable.RippleBackground$1.class};
        return MethodType.methodType(java.lang.Object.class, parameterTypes);
    }

    /**
     * A link between a call site and its target.
     */
    private static final class Linkage
    {
        /**
         * Nine cells, indexed 0 to 8, each written at most once. Each cell holds a Linkage whose
         * value (a CallSite or a MethodHandle) or error is set, never both by the shown callers.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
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
            // If threads race, compareAndSet keeps only the first Linkage stored, and every caller
            // returns that one, so all of them see the same site or the same error.
            cells.compareAndSet(j, null, new Linkage(value, error));
            return cells.get(j);
        }

        Object get()
        {
            // A stored error is thrown again on every get, so a failed link keeps failing.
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
                // invokeWithArguments spreads the varargs array; for callGet it is [lookup, "get",
                // getValueType(), getHandle(), 0].
                Object r = linker.invokeWithArguments(bootstrapArgs);
                if (!(r instanceof CallSite))
                {
                    throw new ClassCastException();
                }

                // bootstrapArgs[2] is always the expected MethodType; a different target type
                // would make the later invokeExact fail, so it is rejected here.
                if (!((CallSite) r).getTarget().type().equals(bootstrapArgs[2]))
                {
                    throw new WrongMethodTypeException();
                }

                return r;
            }
            catch (Error e)
            {
                // Errors pass through unchanged.
                throw e;
            }
            catch (Throwable e)
            {
                // Other throwables, including the ClassCastException and WrongMethodTypeException
                // above, are wrapped in BootstrapMethodError, a LinkageError that the callers'
                // catch blocks store in the cell.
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
            // A LinkageError cause is returned as it is, without wrapping.
            if (e.getCause() instanceof LinkageError)
            {
                return (LinkageError) (e.getCause());
            }

            // IncompatibleClassChangeError is the default, and the checks below replace it by
            // type; e.g. a NoSuchMethodException with message m becomes a NoSuchMethodError with
            // message m.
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

            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            le.initCause(e.getCause() != null ? e.getCause() : e);
            return le;
        }

        /**
         * Always throws t unchanged. The unchecked cast is erased, so checked exceptions pass
         * without being declared; the RuntimeException return type only lets callers write throw
         * pass(ex).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T) t;
        }

    }

}
