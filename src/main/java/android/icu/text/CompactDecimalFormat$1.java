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
         * Labels SHORT as 1 and LONG as 2 by ordinal. A constant that does not resolve leaves its
         * slot 0.
         */
        static void __staticInitializer__()
        {
            $SwitchMap$com$ibm$icu$text$CompactDecimalFormat$CompactStyle = new int[CompactDecimalFormat.CompactStyle.values().length];
            try
            {
                // Guarding each entry on its own means a missing SHORT does not stop LONG from
                // being mapped.
                $SwitchMap$com$ibm$icu$text$CompactDecimalFormat$CompactStyle[CompactDecimalFormat.CompactStyle.SHORT.ordinal()] = 1;
            }
            catch (NoSuchFieldError nosuchfielderror) { }
            try
            {
                $SwitchMap$com$ibm$icu$text$CompactDecimalFormat$CompactStyle[CompactDecimalFormat.CompactStyle.LONG.ordinal()] = 2;
            }
            catch (NoSuchFieldError nosuchfielderror) { }
        }

        public CompactDecimalFormat$1()
        {
            // The shadow data is created eagerly, so $$robo$getData never returns null for
            // instances built here.
            $$robo$init();
        }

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
         * Lazily links the init call site in cell 0. After the first attempt, the handle or the
         * error is reused.
         */
        private static Object site$0(CompactDecimalFormat$1 instance)
        {
            Linkage$ btsm;
            btsm = Linkage$.cells.get(0);
            if (btsm == null)
            {
                try
                {
                    btsm = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "initializing", type$1()), null);
                }
                catch (LinkageError linkageerror)
                {
                    btsm = Linkage$.keep(0, null, linkageerror);
                }
            }
            
            try
            {
            	
                return (Object) ((CallSite) btsm.get()).getTarget().invokeExact(instance);
            }
            catch (Throwable throwable)
            {
                throw Linkage$.<RuntimeException> pass(throwable);
            }
        }

        private static MethodHandle handle$0()
        {
            Linkage$ btsm;
            btsm = Linkage$.cells.get(1);
            if (btsm == null)
            {
                try
                {
                    // bootstrapInit takes (Lookup, String, MethodType), which must stay in step
                    // with type$0.
                    btsm = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$0()), null);
                }
                catch (ReflectiveOperationException reflectiveoperationexception)
                {
                    btsm = Linkage$.keep(1, null, Linkage$.failure(reflectiveoperationexception));
                }
                catch (LinkageError linkageerror)
                {
                    btsm = Linkage$.keep(1, null, linkageerror);
                }
            }
            
                return (MethodHandle) btsm.get();
            
        }

        private static MethodType type$0()
        {
            Class aclass[] = {
                MethodHandles.Lookup.class, String.class, MethodType.class
            };
            return MethodType.methodType(CallSite.class, aclass);
        }

        private static MethodType type$1()
        {
            Class aclass[] = {
                CompactDecimalFormat$1.class
            };
            return MethodType.methodType(Object.class, aclass);
        }


        public transient Object __robo_data__;

        static 
        {
            // Robolectric is notified first, so it can run __staticInitializer__ itself and later
            // rerun it.
            RobolectricInternals.classInitializing(CompactDecimalFormat$1.class);
        }
    
	private static final class Linkage$
{

	

	static <T extends Throwable> RuntimeException pass(Throwable throwable)
		throws  T 
	{
		throw (T)throwable;
	}

	Object get()
		throws  LinkageError
	{
		if (error != null)
			throw error;
		else
			return value;
	}

	/**
	 * Errors pass through and other throwables become BootstrapMethodError. A site whose target
	 * type differs from arguments[2] is refused.
	 */
	static Object site(MethodHandle bootstrap, Object... arguments)
	{
		Object object;
		try
		{
			object = ((Object) (bootstrap.invokeWithArguments(arguments)));
			if (!(object instanceof CallSite))
				throw new ClassCastException();
			if (!((CallSite) object).getTarget().type().equals(arguments[2]))
				throw new WrongMethodTypeException();
		}
		catch (Error error1)
		{
			throw error1;
		}
		catch (Throwable throwable)
		{
			throw new BootstrapMethodError(throwable);
		}
		return object;
	}

	static Object constant(MethodHandle bootstrap, Object... arguments)
	{
		Object object;
		try
		{
			if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
				throw new BootstrapMethodError();
			object = MethodHandles.identity(((Class) (arguments[2]))).invoke(bootstrap.invokeWithArguments(arguments));
		}
		catch (Error error1)
		{
			throw error1;
		}
		catch (Throwable throwable)
		{
			throw new BootstrapMethodError(throwable);
		}
		
		
		return object;
	}

	/**
	 * An existing LinkageError cause wins. Otherwise the most specific error type is chosen, and
	 * its cause is the original cause or the exception itself.
	 */
	static LinkageError failure(ReflectiveOperationException reflectiveoperationexception)
	{
		LinkageError linkageerror = new IncompatibleClassChangeError(((String) (reflectiveoperationexception.getMessage())));
		if (reflectiveoperationexception instanceof IllegalAccessException)
			linkageerror = new IllegalAccessError(((String) (reflectiveoperationexception.getMessage())));
		if (reflectiveoperationexception instanceof NoSuchMethodException)
			linkageerror = new NoSuchMethodError(((String) (reflectiveoperationexception.getMessage())));
		if (reflectiveoperationexception instanceof NoSuchFieldException)
			linkageerror = new NoSuchFieldError(((String) (reflectiveoperationexception.getMessage())));
		if (reflectiveoperationexception.getCause() instanceof LinkageError)
			return (LinkageError)reflectiveoperationexception.getCause();
		linkageerror.initCause(reflectiveoperationexception.getCause() != null ? reflectiveoperationexception.getCause() : reflectiveoperationexception);
		return linkageerror;
	}

	/**
	 * Only the first cell stored at an index survives, so every thread gets the same handle or
	 * error.
	 */
	static Linkage$ keep(int i, Object obj, LinkageError linkageerror)
	{
		cells.compareAndSet(i, null, new Linkage$(obj, linkageerror));
		return cells.get(i);
	}

	static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);
	final Object value;
	final LinkageError error;

	Linkage$(Object obj, LinkageError linkageerror)
	{
		value = obj;
		error = linkageerror;
	}
}
}
