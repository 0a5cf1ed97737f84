/*
 * Holds ordinal-indexed lookup tables that let switches over CompactDecimalDataCache's QuoteState
 * and UResFlags enums branch on small case numbers. It also attaches Robolectric per-instance data
 * through a linked call site. __staticInitializer__ fills both tables, and the static block
 * reports class initialization to RobolectricInternals. The constructor runs $$robo$init, which
 * links the initializing site once through Linkage$ and stores its result in __robo_data__.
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

public class CompactDecimalDataCache$1 
        implements ShadowedObject
    {

        /**
         * Indexed by UResFlags ordinal: NOT_ROOT maps to 1 and ANY to 2, and every other slot
         * stays 0.
         */
        static int[] $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$UResFlags;
        /**
         * Indexed by QuoteState ordinal: OUTSIDE maps to 1, INSIDE_EMPTY to 2 and INSIDE_FULL to
         * 3.
         */
        static int[] $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$QuoteState;

        /**
         * Each assignment sits in its own try, so a constant missing at run time throws
         * NoSuchFieldError for that entry alone; its slot stays 0 and the others are still filled.
         * Example: if INSIDE_EMPTY were absent, OUTSIDE would still hold 1 and INSIDE_FULL 3.
         */
        static void __staticInitializer__()
        {
            // Sized from values(), so every ordinal of the loaded enum has a slot, including
            // constants with no case.
            $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$QuoteState = new int[CompactDecimalDataCache.QuoteState.values().length];
            try
            {
                $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$QuoteState[CompactDecimalDataCache.QuoteState.OUTSIDE.ordinal()] = 1;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$QuoteState[CompactDecimalDataCache.QuoteState.INSIDE_EMPTY.ordinal()] = 2;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$QuoteState[CompactDecimalDataCache.QuoteState.INSIDE_FULL.ordinal()] = 3;
            }
            catch (NoSuchFieldError ignored) { }
            $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$UResFlags = new int[CompactDecimalDataCache.UResFlags.values().length];
            try
            {
                $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$UResFlags[CompactDecimalDataCache.UResFlags.NOT_ROOT.ordinal()] = 1;
            }
            catch (NoSuchFieldError ignored) { }
            try
            {
                $SwitchMap$com$ibm$icu$text$CompactDecimalDataCache$UResFlags[CompactDecimalDataCache.UResFlags.ANY.ordinal()] = 2;
            }
            catch (NoSuchFieldError ignored) { }
        }

        public CompactDecimalDataCache$1()
        {
            $$robo$init();
        }

        /**
         * The null check keeps existing data when this runs a second time.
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
         * Links slot 0 once through bootstrapInit with call-site type (CompactDecimalDataCache$1)
         * Object, caching a LinkageError instead if linking fails, then invokes the target with
         * this instance.
         */
        private static Object site$0(CompactDecimalDataCache$1 instance)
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
            	
                // invokeExact requires the Object cast and the single argument to match type$1
                // exactly; anything thrown by the target leaves through pass unchanged.
                return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
            }
            catch (Throwable thrown)
            {
                
                throw Linkage$.<RuntimeException> pass(thrown);
            }
            
        }

        /**
         * Handle for bootstrapInit, cached in slot 1; lookup failures are converted by failure and
         * cached, so they are rethrown on every call.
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
            return MethodType.methodType((CallSite.class), parameters);
        }

        private static MethodType type$1()
        {
            Class parameters[] = {
                CompactDecimalDataCache$1.class
            };
            return MethodType.methodType(Object.class, parameters);
        }


        /**
         * Per-instance result of the initializing site; transient, so serialization leaves it out.
         */
        public transient Object __robo_data__;

        
        static 
        {
            // Runs when the JVM initializes this class, before any static member is used, and
            // passes the class to RobolectricInternals.
            RobolectricInternals.classInitializing(CompactDecimalDataCache$1.class);
        }
    
	

 /**
  * One cached linkage outcome per slot, a value or a LinkageError; each slot is written once.
  */
 private static final class Linkage$
    {

        

        /**
         * Rethrows cause unchecked by casting to an erased type; the return type only lets callers
         * write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause)
            throws  T 
        {
            throw (T)cause;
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
         * Rejects a bootstrap result that is not a CallSite or whose target type differs from
         * arguments[2]. Errors propagate as they are, and other throwables become
         * BootstrapMethodError.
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
         * Later instanceof checks override earlier ones, and an existing LinkageError cause is
         * returned directly. Otherwise the new error's cause is the original cause, or the
         * exception itself when it has none.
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
         * Only the first entry stored in a slot survives; callers always receive what the slot
         * holds after the attempt.
         */
        static Linkage$ keep(int index, Object value, LinkageError error)
        {
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        /**
         * Two slots: 0 for the initializing call site and 1 for the bootstrap handle.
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
