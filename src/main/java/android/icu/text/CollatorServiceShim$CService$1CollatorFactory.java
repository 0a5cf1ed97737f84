/*
 * Builds collators for a locale service resource factory, routing both its constructor body and
 * handleCreate through call sites linked by Robolectric's InvokeDynamicSupport. The actual bodies
 * live in the two private $$robo$$ methods. The public entry points call static site$ helpers,
 * which resolve a CallSite once, cache it in a fixed slot of Linkage$.cells and invoke its target.
 * Construction runs $$robo$init before the constructor site, so __robo_data__ is set before that
 * site is linked. A failed linkage is cached and rethrown on every later call.
 */
package android.icu.text;

import android.icu.impl.ICULocaleService;
import android.icu.impl.ICUService;
import android.icu.util.ULocale;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CollatorServiceShim$CService$1CollatorFactory
extends ICULocaleService.ICUResourceBundleFactory implements ShadowedObject {
	 /**
	  * Private constructor body, reached through the call site in site$0; it does nothing with
	  * cservice, because the constructor assigns the field itself.
	  */
	 private void 
	$$robo$$android_icu_text_CollatorServiceShim_CService_1CollatorFactory$__constructor__(CollatorServiceShim.CService cservice)
	{
	}

	 /**
	  * Body behind handleCreate: kind and icuservice are ignored and the collator is built from
	  * the locale alone by CollatorServiceShim.makeInstance.
	  */
	 private final Object 
	$$robo$$android_icu_text_CollatorServiceShim_CService_1CollatorFactory$handleCreate(ULocale uloc, int kind, ICUService icuservice)
	{
		return CollatorServiceShim.makeInstance(uloc);
	}

	private void __constructor__(android.icu.text.CollatorServiceShim.CService cservice){ $$robo$$android_icu_text_CollatorServiceShim_CService_1CollatorFactory$__constructor__(cservice); }

				/**
				 * Owning service passed at construction; it stays null when the no-argument
				 * constructor is used.
				 */
				CollatorServiceShim.CService cService;
	
	CollatorServiceShim$CService$1CollatorFactory(CollatorServiceShim.CService cservice)
	{
	// Passes the collation resource path to ICUResourceBundleFactory; it has to be the first
	// statement of the constructor.
	super("android/icu/impl/data/icudt55b/coll");
	cService = cservice;
	// Fills __robo_data__ before site$0, so per-instance data exists before the constructor call
	// site is linked and invoked.
	$$robo$init();
	site$0(this, cservice);
	}

	/**
	 * Goes through site$1 rather than calling the private body directly, so the target held by the
	 * linked call site decides the returned object.
	 */
	@Override
	protected Object 
	handleCreate(ULocale uloc, int kind, ICUService icuservice) {
		return site$1(this, uloc, kind, icuservice);
	}

	/**
	 * Runs only the per-instance setup and never invokes the constructor call site.
	 */
	public CollatorServiceShim$CService$1CollatorFactory()
	{
		$$robo$init();
	}


	/**
	 * Result of the initializing call site for this instance; transient, so Java serialization
	 * leaves it out.
	 */
	public transient Object __robo_data__;
	/**
	 * The null check makes repeated calls harmless: both constructors call this, and a value
	 * already present is never replaced.
	 */
	protected void $$robo$init()
    {
             if (__robo_data__ == null) {
                 __robo_data__ = site$2(this);
             }
    }
	public Object $$robo$getData()
{
	return __robo_data__;
}

	   /**
	    * On first use, links slot 0 by asking InvokeDynamicSupport.bootstrap (through handle$0)
	    * for a site named __constructor__ of type (factory, CService) void, passing the private
	    * body handle and 0 as extra arguments. A LinkageError is stored in place of the site, so
	    * later calls rethrow it without retrying.
	    */
	   private static void site$0(android.icu.text.CollatorServiceShim$CService$1CollatorFactory instance, android.icu.text.CollatorServiceShim.CService cservice)
    {
        Linkage$ linked;
        linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            } catch (LinkageError error) {                
                linked = Linkage$.keep(0, null, error);
            }
        }
        
        // invokeExact needs the argument and return types to match type$1 exactly; any Throwable
        // from the target is rethrown unchanged through pass.
        try {        	
                ((CallSite) linked.get()).getTarget().invokeExact(instance, cservice);
        } catch (Throwable thrown) {
            
                throw Linkage$.<RuntimeException> pass(thrown);
            
        }
    }
	
	    /**
	     * Looks up the static bootstrap method once and caches it in slot 1; reflective lookup
	     * failures are turned into LinkageErrors by failure and cached the same way.
	     */
	    private static MethodHandle handle$0() {
        Linkage$ linked;
        linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (LinkageError error) {
               
                linked = Linkage$.keep(1, null, error);
            } catch (ReflectiveOperationException e) {
               
                linked = Linkage$.keep(1, null, Linkage$.failure(e));
            }
        }
        
            return (MethodHandle) linked.get();
        
    }
	 /**
	  * Signature the bootstrap method must have, (Lookup, String, MethodType, MethodHandle, int)
	  * returning CallSite; findStatic fails if it differs.
	  */
	 private static MethodType type$0() {
        Class parameters[] = {
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
        };
        return MethodType.methodType((CallSite.class), parameters);
    }
	    /**
	     * Call-site type for the constructor, with the receiver first and then the service,
	     * returning void; Linkage$.site rejects a site whose target has any other type.
	     */
	    private static MethodType type$1()
    {
        Class parameters[] = {
            android.icu.text.CollatorServiceShim$CService$1CollatorFactory.class, android.icu.text.CollatorServiceShim.CService.class
        };
        return MethodType.methodType(Void.TYPE, parameters);
    }

 /**
  * findSpecial with this class as caller gives a non-virtual handle to the private constructor
  * body, cached in slot 2.
  */
 private static MethodHandle handle$1()
    {
        Linkage$ linked;
        linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(android.icu.text.CollatorServiceShim$CService$1CollatorFactory.class, "$$robo$$android_icu_text_CollatorServiceShim_CService_1CollatorFactory$__constructor__", type$2(), android.icu.text.CollatorServiceShim$CService$1CollatorFactory.class), null);
            } catch (LinkageError error) {                
                linked = Linkage$.keep(2, null, error);
            } catch (ReflectiveOperationException e) {                
                linked = Linkage$.keep(2, null, Linkage$.failure(e));
            }
        }
        
            return (MethodHandle) linked.get();
        
    }
	 
	    /**
	     * Type of the private body without its receiver; findSpecial adds the receiver as the
	     * first parameter.
	     */
	    private static MethodType type$2()
    {
        Class parameters[] = {
            android.icu.text.CollatorServiceShim.CService.class
        };
        return MethodType.methodType(Void.TYPE, parameters);
    }


  /**
   * Same linking pattern as site$0, in slot 3, for handleCreate with type (factory, ULocale, int,
   * ICUService) Object; handle$0 is shared, so the bootstrap lookup happens once for both sites.
   */
  private static Object site$1(android.icu.text.CollatorServiceShim$CService$1CollatorFactory instance, android.icu.util.ULocale uloc, int kind, android.icu.impl.ICUService icuservice)
    {
        Linkage$ linked;
        linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "handleCreate", type$3(), handle$2(), 0), null);
            } catch (LinkageError error) {                
                linked = Linkage$.keep(3, null, error);
            }                                       
        }
        try {
        	
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance, uloc, kind, icuservice);
        } catch (Throwable thrown) {            
            throw Linkage$.<RuntimeException> pass(thrown);
        }
    }

	    /**
	     * Receiver-first call-site type for handleCreate; Linkage$.site checks the linked target
	     * against exactly this type.
	     */
	    private static MethodType type$3()
    {
        Class parameters[] = {
            android.icu.text.CollatorServiceShim$CService$1CollatorFactory.class, android.icu.util.ULocale.class, int.class, android.icu.impl.ICUService.class
        };
        return MethodType.methodType(Object.class, parameters);
    }
	
  /**
   * Direct handle to the private handleCreate body, cached in slot 4 and handed to the bootstrap
   * as an extra argument.
   */
  private static MethodHandle handle$2()
    {
        Linkage$ linked;
        linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(android.icu.text.CollatorServiceShim$CService$1CollatorFactory.class, "$$robo$$android_icu_text_CollatorServiceShim_CService_1CollatorFactory$handleCreate", type$4(), android.icu.text.CollatorServiceShim$CService$1CollatorFactory.class), null);
            } catch (LinkageError error) {                
                linked = Linkage$.keep(4, null, error);
            } catch (ReflectiveOperationException e) {                
                linked = Linkage$.keep(4, null, Linkage$.failure(e));
            }
        }
        
            return (MethodHandle) linked.get();
        
    }

  private static MethodType type$4()
    {
        Class parameters[] = {
            android.icu.util.ULocale.class, int.class, android.icu.impl.ICUService.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

  /**
   * Links the initializing site in slot 5 through bootstrapInit, which takes only lookup, name and
   * type; the target maps an instance to its data object.
   */
  private static Object site$2(android.icu.text.CollatorServiceShim$CService$1CollatorFactory instance)
    {
        Linkage$ linked;
        linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
            } catch (LinkageError error) {                
                linked = Linkage$.keep(5, null, error);
            }                                       
        }
        try {
        	
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {            
            throw Linkage$.<RuntimeException> pass(thrown);
        }
    }


 /**
  * Handle for bootstrapInit, cached in slot 6, the last of the seven cells.
  */
 private static MethodHandle handle$3()
    {
        Linkage$ linked;
        linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {            	
                linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", (type$5())), null);
            } catch (LinkageError error) {                
                linked = Linkage$.keep(6, null, error);
            } catch (ReflectiveOperationException e) {                
                linked = Linkage$.keep(6, null, Linkage$.failure(e));
            }
        }
       
            return (MethodHandle) linked.get();
        
    }

  private static MethodType type$5()
    {
        Class parameters[] = {
            MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

 private static MethodType type$6()
    {
        Class parameters[] = {
            android.icu.text.CollatorServiceShim$CService$1CollatorFactory.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

 /**
  * Holds one linkage outcome, either a value or the LinkageError that stopped it; the shared cells
  * array keeps one entry per slot index, and each entry is written once.
  */
 private static final class Linkage$
    {

        /**
         * Throws cause unchecked: T is erased at run time, so the cast does nothing. The
         * RuntimeException return type lets callers write throw pass(...), and the method never
         * returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause)
            throws  T 
        {
            throw (T)cause;
        }

        /**
         * Throws the stored error when linking failed, so every caller of a failed slot gets the
         * same error object.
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
         * arguments[0..2] are the lookup, name and MethodType, and the result must be a CallSite
         * whose target type equals arguments[2] exactly. An Error passes through as it is. Any
         * other Throwable, including the ClassCastException and WrongMethodTypeException thrown
         * here, is wrapped in BootstrapMethodError.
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
        

        /**
         * The bootstrap must take at least two parameters with Lookup first; its result is passed
         * through an identity handle of the Class in arguments[2], which converts it to that type.
         */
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
         * Maps a reflective lookup failure to the matching LinkageError, with
         * IncompatibleClassChangeError as the default. If the cause is already a LinkageError,
         * that cause is returned itself. Example: a NoSuchMethodException without a cause becomes
         * a NoSuchMethodError whose cause is that exception.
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
         * compareAndSet installs an entry only while the slot is still null. If two threads link
         * at once, the first entry wins and both return it, and the other thread's result is
         * dropped.
         */
        static Linkage$ keep(int index, Object value, LinkageError error)
        {
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        /**
         * Seven slots, indices 0 to 6, one for each site$ and handle$ helper in this class.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }
    }

}
