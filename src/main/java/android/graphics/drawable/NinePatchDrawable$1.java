/*
 * Keeps per-instance data obtained through a call site that Robolectric's InvokeDynamicSupport
 * links lazily, and has no other behavior. Construction runs $$robo$init, which calls initSite
 * only while __robo_data__ is null. Linkage.cells has two slots: 0 for the linked init call site
 * and 1 for the bootstrapInit handle, each holding the value or the LinkageError raised while
 * obtaining it.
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

public class NinePatchDrawable$1 implements ShadowedObject {

    /**
     * Assigned once by $$robo$init and skipped by serialization because it is transient.
     */
    @SuppressWarnings({"UnusedDeclaration"}) public transient Object __robo_data__;
    
    private static final class Linkage {

     	final Object value;
     	
     	final LinkageError error;
     	
     	Linkage(Object value, LinkageError error) {
     		this.value=value;
     		
     		this.error=error;
     	}
     	
     	/**
     	 * Two cells: index 0 is the call site, index 1 is the bootstrap method handle.
     	 */
     	private static final AtomicReferenceArray<Linkage> cells;
        
     	static {
     		cells=new AtomicReferenceArray<Linkage>(2);
     	}
     	
     	/**
     	 * Bootstrap result must be a CallSite whose target has exactly the type in args[2]; Errors
     	 * propagate unchanged and anything else is wrapped in BootstrapMethodError.
     	 */
     	static Object site(MethodHandle b, Object... args) {
        
     		try {
          final Object result=b.invokeWithArguments(args);

          if(!(result instanceof CallSite)) {
          	throw new ClassCastException();
          }

          if(!((CallSite)result).getTarget().type().equals(args[2])) {

              throw new WrongMethodTypeException();
          }

          return result;
        }
        catch(Error e) {
        	throw e;
        }
        catch(Throwable t) {
        	throw new BootstrapMethodError(t);
        }
      }

      static Object constant(MethodHandle b, Object... args) {
        
        Object result;
        
        try {

          if(b.type().parameterCount()<2||b.type().parameterType(0)!=MethodHandles.Lookup.class) {
        		throw new BootstrapMethodError();
          }

          result=MethodHandles.identity((Class<?>)args[2]).invoke(b.invokeWithArguments(args));

          return result;
        }
        catch(Error e) {
        	throw e;
        }
        catch(Throwable t) {
        	throw new BootstrapMethodError(t);
        }
      }
      
    	/**
    	 * compareAndSet against null keeps the first Linkage stored, and the read-back hands that
    	 * same Linkage to any thread that raced.
    	 */
    	static Linkage keep(int cell, Object value, LinkageError error) {
    		
    		cells.compareAndSet(cell, null, new Linkage(value,error));
    		
    		 return cells.get(cell);
    	}
    	
    	/**
    	 * A LinkageError cause is returned directly; otherwise the exception type picks
    	 * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
    	 * IncompatibleClassChangeError.
    	 */
    	static LinkageError failure(ReflectiveOperationException e) {
    		
        LinkageError link;
          
        if(e.getCause() instanceof LinkageError) {
            link = (LinkageError)e.getCause();
            return link;
          }
          else {

            link = new IncompatibleClassChangeError(e.getMessage());
          }

          if(e instanceof IllegalAccessException) {

            link = new IllegalAccessError(e.getMessage());
          }

          if(e instanceof NoSuchMethodException) {

            link = new NoSuchMethodError(e.getMessage());
          }

          if(e instanceof NoSuchFieldException) {

            link = new NoSuchFieldError(e.getMessage());
          }

          // For example, an IllegalAccessException without a cause yields an IllegalAccessError
          // whose cause is that exception.
          link.initCause(e.getCause()==null?e:e.getCause());

          return link;
    		
    	}

      @SuppressWarnings("unchecked")
      static <T extends Throwable>RuntimeException pass(Throwable t) throws T {

        throw (T)t;
      }
    	
    	Object get() {
    		// A stored error is thrown every time, so one failed link makes each later call fail
    		// identically.
    		if(error!=null) throw error;
    		
    		return value;
    	}
     }
    
    public NinePatchDrawable$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes this idempotent; the data is produced at most once per object.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Site for {@linkplain #$$robo$init()}.
     *
     * @param $this the receiver
     * @return the instance data
     */
    private static Object initSite(final NinePatchDrawable$1 $this) {
      Object result;
      
      // Slot 0 is empty until the first successful or failed link; after that it is only read.
      Linkage link=Linkage.cells.get(0);
      
      if(link==null) {
      	try {
        	// The name "initializing" and initType() go to bootstrapInit, and the returned site is
        	// type-checked by site().
        	link=Linkage.keep(0,
        			Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
      				null);
      	}
      	catch(LinkageError e) {
      		link=Linkage.keep(0,null,e);
      	}
      }
      
      try {

      	// invokeExact requires the static types (NinePatchDrawable$1)Object to match the target
      	// exactly.
      	result=((CallSite)link.get()).getTarget().invokeExact($this);

      	return result;
      }
      catch(Throwable e) {
      	throw Linkage.pass(e);
      }
    }

    /**
     * Bootstrap handle for {@linkplain #$$robo$init()}.
     *
     * @return bootstrap handle
     */
    private static MethodHandle bootstrapInitHandle() {
    	
    	MethodHandle bootstrap;

      // Slot 1 caches the bootstrapInit handle, or the LinkageError from failing to find it.
      Linkage link=Linkage.cells.get(1);
      
      if(link==null) {
      	try {

      		bootstrap=MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
      		
    			link=Linkage.keep(1,bootstrap,null);
      	}
      	catch(ReflectiveOperationException e) {
    			link=Linkage.keep(1,null,Linkage.failure(e));
      	}
      	catch(LinkageError e) {
    			link=Linkage.keep(1,null,e);
      	}
      }

      return (MethodHandle)link.get();
    }

    /**
     * Bootstrap type for {@linkplain #$$robo$init()}.
     *
     * @return bootstrap type
     */
    private static MethodType bootstrapInitType() {

      MethodType type;

      // Lookup, name and type parameters returning CallSite, as findStatic needs to locate
      // bootstrapInit.
      type = MethodType.methodType(CallSite.class,
                new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});

      return type;
    }

    /**
     * Method type for {@linkplain #$$robo$init()}.
     *
     * @return method type
     */
    private static MethodType initType() {

      MethodType type;

      // Takes the receiver and returns the per-instance data; initSite's invokeExact depends on
      // this exact type.
      type = MethodType.methodType(Object.class,
                new Class<?>[] {NinePatchDrawable$1.class});

      return type;
    }
}
