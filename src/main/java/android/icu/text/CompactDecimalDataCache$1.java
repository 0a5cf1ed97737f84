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

public class CompactDecimalDataCache$1 
        implements ShadowedObject
    {

        /**
         * Each array maps an enum ordinal to a dense switch label starting at 1. Entries for
         * constants that are absent stay 0, which switch code treats as no match.
         */
        static int[] $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$UResFlags;
        static int[] $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$QuoteState;

        /**
         * Robolectric runs this in place of a plain static initializer, so the tables are filled
         * when the class is reset as well as on first load.
         */
        static void __staticInitializer__()
        {
            $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$QuoteState = new int[CompactDecimalDataCache.QuoteState.values().length];
            try
            {
                // Each constant is guarded separately, so a missing enum field leaves only its own
                // slot 0. The other labels are still filled.
                $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$QuoteState[CompactDecimalDataCache.QuoteState.OUTSIDE.ordinal()] = 1;
            }
            catch (NoSuchFieldError nosuchfielderror) { }
            try
            {
                $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$QuoteState[CompactDecimalDataCache.QuoteState.INSIDE_EMPTY.ordinal()] = 2;
            }
            catch (NoSuchFieldError nosuchfielderror) { }
            try
            {
                $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$QuoteState[CompactDecimalDataCache.QuoteState.INSIDE_FULL.ordinal()] = 3;
            }
            catch (NoSuchFieldError nosuchfielderror) { }
            // The array length follows the current enum size, so added constants get slots. They
            // keep 0 until they are mapped here.
            $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$UResFlags = new int[CompactDecimalDataCache.UResFlags.values().length];
            try
            {
                $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$UResFlags[CompactDecimalDataCache.UResFlags.NOT_ROOT.ordinal()] = 1;
            }
            catch (NoSuchFieldError nosuchfielderror) { }
            try
            {
                $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$UResFlags[CompactDecimalDataCache.UResFlags.ANY.ordinal()] = 2;
            }
            catch (NoSuchFieldError nosuchfielderror) { }
        }

        public CompactDecimalDataCache$1()
        {
            // Ensures the shadow data exists for every instance made through this constructor.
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
         * Cell 0 caches the bootstrapInit call site. A link failure is stored and rethrown on
         * every later call, not retried.
         */
        private static Object site$0(CompactDecimalDataCache$1 instance)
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
                    // Failure order matches the shared pattern: reflective errors are converted by
                    // failure(), and LinkageErrors are kept as is.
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
            return MethodType.methodType((CallSite.class), aclass);
        }

        private static MethodType type$1()
        {
            Class aclass[] = {
                CompactDecimalDataCache$1.class
            };
            return MethodType.methodType(Object.class, aclass);
        }


        public transient Object __robo_data__;

        
        static 
        {
            // Tells Robolectric the class is initializing, so it can run __staticInitializer__
            // under its own control.
            RobolectricInternals.classInitializing(CompactDecimalDataCache$1.class);
        }
    
	

 private static final class Linkage$
    {

        

        /**
         * Rethrows any Throwable without wrapping, so exceptions from the shadow reach callers
         * unchanged.
         */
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

        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            Object object;
            try
            {
                object = ((Object) (bootstrap.invokeWithArguments(arguments)));
                if (!(object instanceof CallSite))
                    throw new ClassCastException();
                // The target must match the requested type exactly, or invokeExact in site$0 would
                // fail later with a less clear error.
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

        static Linkage$ keep(int i, Object obj, LinkageError linkageerror)
        {
            // The compareAndSet keeps the first stored cell, so concurrent linkers all see the
            // same handle or error.
            cells.compareAndSet(i, null, new Linkage$(obj, linkageerror));
            return cells.get(i);
        }

        /**
         * Two slots: 0 for the init call site and 1 for its bootstrap handle.
         */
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
