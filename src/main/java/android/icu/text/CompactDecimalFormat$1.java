/*
 * Provides an ordinal-indexed table for switching over CompactDecimalFormat.CompactStyle, with
 * SHORT mapped to 1 and LONG to 2. It also gives each instance Robolectric data through a call
 * site linked on first construction. __staticInitializer__ fills the table. The constructor calls
 * $$robo$init, whose site$0 links through Linkage$ and caches the outcome in a shared two-slot
 * array.
 */
package android.icu.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CompactDecimalFormat$1 
        implements ShadowedObject
    {

        static int[] $SwitchMap$com$ibm$icu$text$CompactDecimalFormat$CompactStyle;

        /**
         * A missing constant throws NoSuchFieldError inside its own try and leaves its slot 0
         * without stopping the other assignment.
         */
        static void __staticInitializer__()
        {
            $SwitchMap$com$ibm$icu$text$CompactDecimalFormat$CompactStyle = new int[CompactDecimalFormat.CompactStyle.values().length];
            try
            {
                $SwitchMap$com$ibm$icu$text$CompactDecimalFormat$CompactStyle[CompactDecimalFormat.CompactStyle.SHORT.ordinal()] = 1;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                $SwitchMap$com$ibm$icu$text$CompactDecimalFormat$CompactStyle[CompactDecimalFormat.CompactStyle.LONG.ordinal()] = 2;
            }
            catch (NoSuchFieldError ignored) { }
        }

        public CompactDecimalFormat$1()
        {
            $$robo$init();
        }

        /**
         * Fetches data only while __robo_data__ is null, so existing data is never overwritten.
         */
        protected void $$robo$init()
        {
            if (__robo_data__ == null)
                __robo_data__ = site$0(this);
        }

        public Object $$robo$getData()
        {
            return __robo_data__;
        }

        /**
         * Links slot 0 on first call through bootstrapInit for type (CompactDecimalFormat$1)
         * Object, stores either the site or the LinkageError, and invokes the target with this
         * instance.
         */
        private static Object site$0(CompactDecimalFormat$1 instance)
        {
            Linkage$ linked;
            linked = Linkage$.cells.get(0);
            if (linked == null)
            {
                try
                {
                    linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "initializing", type$1()), null);
                }
                catch (LinkageError error)
                {
                    linked = Linkage$.keep(0, null, error);
                }
            }
            
            try
            {
            	
                return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
            }
            catch (Throwable thrown)
            {
                throw Linkage$.<RuntimeException> pass(thrown);
            }
        }

        /**
         * Caches the bootstrapInit handle in slot 1, so the reflective lookup runs at most once
         * per successful store.
         */
        private static MethodHandle handle$0()
        {
            Linkage$ linked;
            linked = Linkage$.cells.get(1);
            if (linked == null)
            {
                try
                {
                    linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$0()), null);
                }
                catch (ReflectiveOperationException e)
                {
                    linked = Linkage$.keep(1, null, Linkage$.failure(e));
                }
                catch (LinkageError error)
                {
                    linked = Linkage$.keep(1, null, error);
                }
            }
            
                return (MethodHandle) linked.get();
            
        }

        private static MethodType type$0()
        {
            Class parameters[] = {
                MethodHandles.Lookup.class, String.class, MethodType.class
            };
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType type$1()
        {
            Class parameters[] = {
                CompactDecimalFormat$1.class
            };
            return MethodType.methodType(Object.class, parameters);
        }


        public transient Object __robo_data__;

        /**
         * Notifies RobolectricInternals while the JVM initializes this class.
         */
        static 
        {
            RobolectricInternals.classInitializing(CompactDecimalFormat$1.class);
        }
    
	/**
	 * Per-slot linkage record shared by site$0 and handle$0, holding the linked value or the error
	 * that prevented it.
	 */
	private static final class Linkage$
{

	

	/**
	 * Throws any Throwable without a checked declaration, since the cast to T is erased.
	 */
	static <T extends Throwable> RuntimeException pass(Throwable cause)
		throws  T 
	{
		throw (T)cause;
	}

	/**
	 * A slot that failed keeps failing with the same stored error.
	 */
	Object get()
		throws  LinkageError
	{
		if (error != null)
			throw error;
		else
			return value;
	}

	/**
	 * The result must be a CallSite whose target type equals arguments[2]; non-Error failures are
	 * wrapped in BootstrapMethodError.
	 */
	static Object site(MethodHandle bootstrap, Object... arguments)
	{
		Object site;
		try
		{
			site = bootstrap.invokeWithArguments(arguments);
			if (!(site instanceof CallSite))
				throw new ClassCastException();
			if (!((CallSite) site).getTarget().type().equals(arguments[2]))
				throw new WrongMethodTypeException();
		}
		catch (Error e)
		{
			throw e;
		}
		catch (Throwable cause)
		{
			throw new BootstrapMethodError(cause);
		}
		return site;
	}

	static Object constant(MethodHandle bootstrap, Object... arguments)
	{
		Object result;
		try
		{
			if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
				throw new BootstrapMethodError();
			result = MethodHandles.identity(((Class) (arguments[2]))).invoke(bootstrap.invokeWithArguments(arguments));
		}
		catch (Error e)
		{
			throw e;
		}
		catch (Throwable cause)
		{
			throw new BootstrapMethodError(cause);
		}
		
		
		return result;
	}

	/**
	 * Picks the LinkageError subtype matching the reflective exception, prefers an existing
	 * LinkageError cause, and otherwise chains the cause or the exception itself.
	 */
	static LinkageError failure(ReflectiveOperationException original)
	{
		LinkageError converted = new IncompatibleClassChangeError(original.getMessage());
		if (original instanceof IllegalAccessException)
			converted = new IllegalAccessError(original.getMessage());
		if (original instanceof NoSuchMethodException)
			converted = new NoSuchMethodError(original.getMessage());
		if (original instanceof NoSuchFieldException)
			converted = new NoSuchFieldError(original.getMessage());
		if (original.getCause() instanceof LinkageError)
			return (LinkageError)original.getCause();
		converted.initCause(original.getCause() != null ? original.getCause() : original);
		return converted;
	}

	/**
	 * compareAndSet from null keeps the first stored record when threads race; the return value is
	 * whichever record won.
	 */
	static Linkage$ keep(int index, Object value, LinkageError error)
	{
		cells.compareAndSet(index, null, new Linkage$(value, error));
		return cells.get(index);
	}

	/**
	 * Two slots, used by site$0 (index 0) and handle$0 (index 1).
	 */
	static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);
	final Object value;
	final LinkageError error;

	Linkage$(Object value, LinkageError error)
	{
		this.value = value;
		this.error = error;
	}
}
}
