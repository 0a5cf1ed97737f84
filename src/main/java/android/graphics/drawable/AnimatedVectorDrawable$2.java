/*
 * Forwards an animator's start and end events to the callbacks registered on the owning
 * AnimatedVectorDrawable, with every public entry point routed through a call site linked lazily
 * by Robolectric's InvokeDynamicSupport. The constructor stores the owner, fills the per-instance
 * data through initSite, then runs the constructor site. Each public callback calls its site,
 * which is bootstrapped with a special handle to the matching private body that copies the owner's
 * callback list and notifies each entry. Linkage.cells caches every bootstrap handle, target
 * handle and linked call site, or the LinkageError raised while linking it, so the first stored
 * result is reused by all later calls.
 */
package android.graphics.drawable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AnimatedVectorDrawable$2 extends AnimatorListenerAdapter implements ShadowedObject {
    /**
     * The drawable whose mAnimationCallbacks are read and which is passed to each callback; it
     * stays null when the no-argument constructor is used.
     */
    AnimatedVectorDrawable owner;

    /**
     * Per-instance data produced by initSite; $$robo$init only assigns it while it is null, so it
     * is filled once per object, and being transient it is skipped by serialization.
     */
    @SuppressWarnings({"UnusedDeclaration"}) public transient Object __robo_data__;

    /**
     * Empty body; constructorHandle finds it with findSpecial as the target for the constructor
     * site, and owner is already assigned before that site runs.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    private void $$robo$$android_graphics_drawable_AnimatedVectorDrawable_2$__constructor__(AnimatedVectorDrawable owner) {
    }

    @SuppressWarnings({"UnusedDeclaration"})
	private final void $$robo$$android_graphics_drawable_AnimatedVectorDrawable_2$onAnimationStart(android.animation.Animator animator) {
        // Iterates over a copy so callbacks that add or remove listeners while being notified
        // cannot disturb the loop: with three callbacks where the first removes itself, the copy
        // still holds three and all three are notified.
        ArrayList<Animatable2.AnimationCallback> tmpCallbacks =
                new ArrayList<Animatable2.AnimationCallback>(owner.mAnimationCallbacks);
        // The size is read once from the copy, so the bound cannot change during the loop.
        final int size = tmpCallbacks.size();
        for (int i = 0; i < size; i++) {
            tmpCallbacks.get(i).onAnimationStart(owner);
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
	private final void $$robo$$android_graphics_drawable_AnimatedVectorDrawable_2$onAnimationEnd(android.animation.Animator animator) {
        // Same copy-then-notify pattern as the start handler, so list changes made by a callback
        // during onAnimationEnd only take effect for the next event.
        ArrayList<Animatable2.AnimationCallback> tmpCallbacks =
                new ArrayList<Animatable2.AnimationCallback>(owner.mAnimationCallbacks);
        final int size = tmpCallbacks.size();
        for (int i = 0; i < size; i++) {
            tmpCallbacks.get(i).onAnimationEnd(owner);
        }
    }

    private void __constructor__(AnimatedVectorDrawable owner) {
        this.$$robo$$android_graphics_drawable_AnimatedVectorDrawable_2$__constructor__(owner);
    }

    AnimatedVectorDrawable$2(AnimatedVectorDrawable owner) {
      super();
      // Assigned before any site runs so the init and constructor targets already see the owner.
      this.owner=owner;
      // Per-instance data is set up before the constructor site, which gives that site's target an
      // initialized object.
      $$robo$init();
      constructorSite(this, owner);
    }

    /**
     * Dispatches through the start site rather than calling the private body directly.
     */
    @Override public void onAnimationStart(Animator animator) {
      onAnimationStartSite(this, animator);
    }

    /**
     * Dispatches through the end site; see onAnimationEndSite for how it is linked.
     */
    @Override public void onAnimationEnd(Animator animator) {
      onAnimationEndSite(this, animator);
    }
    
    /**
     * Immutable result of one linking step: either the linked value or the LinkageError it raised,
     * never read until stored in a cell.
     */
    private static final class Linkage {

     	final Object value;
     	
     	final LinkageError error;
     	
     	Linkage(Object value, LinkageError error) {
     		this.value=value;
     		
     		this.error=error;
     	}
     	
     	/**
     	 * Nine slots: 0 constructor site, 1 shared bootstrap handle, 2 constructor target, 3 start
     	 * site, 4 start target, 5 end site, 6 end target, 7 init site, 8 init bootstrap handle.
     	 */
     	private static final AtomicReferenceArray<Linkage> cells;

     	static {
     		cells=new AtomicReferenceArray<Linkage>(9);
     	}
     	
     	/**
     	 * Calls the bootstrap with the given arguments, expects a CallSite whose target type
     	 * equals args[2], rethrows Errors unchanged and wraps any other throwable in
     	 * BootstrapMethodError.
     	 */
     	static Object site(MethodHandle b, Object... args) {
        
     		try {
          final Object result=b.invokeWithArguments(args);

          if(!(result instanceof CallSite)) {
          	throw new ClassCastException();
          }

          // args[2] is the MethodType the caller asked for, such as callbackType(); a mismatch
          // would make the later invokeExact fail, so it is rejected here at link time.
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
    	 * compareAndSet stores only into an empty cell, and the cell is then read back, so threads
    	 * that link at the same time all end up using the first Linkage stored, success or
    	 * failure.
    	 */
    	static Linkage keep(int cell, Object value, LinkageError error) {
    		
    		cells.compareAndSet(cell, null, new Linkage(value,error));
    		
    		 return cells.get(cell);
    	}
    	
    	/**
    	 * Turns a reflective lookup failure into a LinkageError: a LinkageError cause is returned
    	 * as is; otherwise the default IncompatibleClassChangeError is replaced by a more specific
    	 * error when the exception type matches.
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

          // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
          // cause is that exception.
          link.initCause(e.getCause()==null?e:e.getCause());

          return link;
    		
    	}

      @SuppressWarnings("unchecked")
      static <T extends Throwable>RuntimeException pass(Throwable t) throws T {

        throw (T)t;
      }
    	
    	Object get() {
    		// A cached failure is thrown again on every call, so a link that failed once fails the
    		// same way each time.
    		if(error!=null) throw error;
    		
    		return value;
    	}
     }
    
    
    
    /**
     * Leaves owner null and skips the constructor site; only the per-instance data is set up.
     */
    public AnimatedVectorDrawable$2() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Site for {@linkplain #$$robo$init()}.
     *
     * @param $this the receiver
     * @return the instance data
     */
    private static Object initSite(final AnimatedVectorDrawable$2 $this) {
      Object result;
      
      // Cell 7 holds the init call site; a LinkageError from the bootstrap lookup or from site()
      // is cached in the same cell.
      Linkage link=Linkage.cells.get(7);
      
      if(link==null) {
      	try {
        	// The name "initializing" and initType(), which takes the receiver and returns Object,
        	// are handed to bootstrapInit.
        	link=Linkage.keep(7,
        			Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
      				null);
      	}
      	catch(LinkageError e) {
      		link=Linkage.keep(7,null,e);
      	}
      }
      
      try {

      	// invokeExact needs the exact static type (AnimatedVectorDrawable$2)Object, which site()
      	// already checked against initType().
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

      // Cell 8 caches the bootstrapInit handle, which only the init site uses.
      Linkage link=Linkage.cells.get(8);
      
      if(link==null) {
      	try {

      		bootstrap=MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
      		
    			link=Linkage.keep(8,bootstrap,null);
      	}
      	catch(ReflectiveOperationException e) {
    			// Reflective lookup failures are stored as the matching LinkageError so get()
    			// throws them later.
    			link=Linkage.keep(8,null,Linkage.failure(e));
      	}
      	catch(LinkageError e) {
    			link=Linkage.keep(8,null,e);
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

      type = MethodType.methodType(Object.class,
                new Class<?>[] {AnimatedVectorDrawable$2.class});

      return type;
    }


    /**
     * Site for the constructor {@linkplain #AnimatedVectorDrawable$2(AnimatedVectorDrawable)}.
     *
     * The site is called for constructor invocation.
     *
     * @param $this the receiver
     * @param owner the first argument to the constructor
     */
    private static void constructorSite(final AnimatedVectorDrawable$2 $this, final AnimatedVectorDrawable owner) {
			
      // Cell 0 holds the constructor call site, linked on the first construction with an owner.
      Linkage link=Linkage.cells.get(0);
      
      if(link==null) {
      	try {
	        // Besides lookup, name and type, the bootstrap receives the private constructor target
	        // and the int 0, matching the five parameters of bootstrapType().
	        link=Linkage.keep(0,
      			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
      			null);
      	}
      	catch(LinkageError e) {
      		link=Linkage.keep(0,null,e);
      	}
      } 
          
      try {

      	((CallSite)link.get()).getTarget().invokeExact($this, owner);
      }
      catch(Throwable e) {
      	throw Linkage.pass(e);
      }
    }
    
    /**
     * Bootstrap handle for the constructor and callback sites.
     *
     * @return bootstrap handle
     */
    private static MethodHandle bootstrapHandle() {

    	MethodHandle bootstrap;

      // Cell 1 holds the bootstrap handle shared by the constructor, start and end sites.
      Linkage link=Linkage.cells.get(1);
      
      if(link==null) {
      	try {

      		bootstrap=MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
      		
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
     * Bootstrap type for the constructor and callback sites.
     *
     * @return bootstrap type
     */
    private static MethodType bootstrapType() {

      MethodType type;

      type = MethodType.methodType(CallSite.class,
                new Class<?>[] {MethodHandles.Lookup.class, String.class,
                                MethodType.class, MethodHandle.class, int.class});

      return type;
    }
    
    /**
     * Method type for {@linkplain #constructorSite(AnimatedVectorDrawable$2, AnimatedVectorDrawable)}.
     *
     * @return method type
     */
    private static MethodType constructorType() {

      MethodType type;

      // The receiver is the first parameter, so the site type is (AnimatedVectorDrawable$2,
      // AnimatedVectorDrawable)void.
      type = MethodType.methodType(void.class,
                new Class<?>[] {AnimatedVectorDrawable$2.class,
                                AnimatedVectorDrawable.class});

      return type;
    }

      /**
     * Bootstrap target for {@linkplain #constructorSite(AnimatedVectorDrawable$2, AnimatedVectorDrawable)}.
     *
     * @return bootstrap target
     */
    private static MethodHandle constructorHandle() {
    	
    	MethodHandle bootstrap;
  
      // Cell 2 caches the special handle to the private constructor body.
      Linkage link=Linkage.cells.get(2);
      
      if(link==null) {
      	try {

      		// findSpecial with this class as the special caller binds the private method without
      		// virtual dispatch and adds the receiver as the first parameter.
      		bootstrap=MethodHandles.lookup().findSpecial(AnimatedVectorDrawable$2.class,
                                                      "$$robo$$android_graphics_drawable_AnimatedVectorDrawable_2$__constructor__",
                                                      specialConstructorType(),
                                                      AnimatedVectorDrawable$2.class);
  
    			link=Linkage.keep(2,bootstrap,null);
      	}
      	catch(ReflectiveOperationException e) {
    			link=Linkage.keep(2,null,Linkage.failure(e));
      	}
      	catch(LinkageError e) {
    			link=Linkage.keep(2,null,e);
      	}
      }
           
      return (MethodHandle)link.get();
    }
    
    /**
     * Method type of the bootstrap target for {@linkplain #constructorSite(AnimatedVectorDrawable$2, AnimatedVectorDrawable)}.
     *
     * @return method type
     */
    private static MethodType specialConstructorType() {

      MethodType type;

      // No receiver here; findSpecial prepends it, giving the same type as constructorType().
      type = MethodType.methodType(void.class,
                new Class<?>[] {AnimatedVectorDrawable.class});

      return type;
    }
    
  
    /**
     * Site for {@linkplain #onAnimationStart(Animator)}.
     *
     * @param $this the receiver
     * @param animator the animator
     */
    private static void onAnimationStartSite(final AnimatedVectorDrawable$2 $this, final Animator animator) {
      // Cell 3 caches the start site, linked on the first onAnimationStart call.
      Linkage link=Linkage.cells.get(3);
      
      if(link==null) {
      	try {
        	// Bootstrapped with the private start body and 0; site() checks the target against
        	// callbackType().
        	link=Linkage.keep(3,
        			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationStart", callbackType(), onAnimationStartHandle(), 0),
      				null);
      	}
      	catch(LinkageError e) {
      		link=Linkage.keep(3,null,e);
      	}
      }
      
      try {

      	((CallSite)link.get()).getTarget().invokeExact($this, animator);
      }
      catch(Throwable e) {
      	throw Linkage.pass(e);
      }
    }

    /**
     * MethodType for the {@linkplain #onAnimationStart(Animator)} and {@linkplain #onAnimationEnd(Animator)} sites.
     *
     * @return method type
     */
    private static MethodType callbackType() {
      // Shared by both callback sites: receiver plus Animator, returning void.
      return MethodType.methodType(void.class,
          new Class<?>[] {AnimatedVectorDrawable$2.class, android.animation.Animator.class});
    }

    /**
     * MethodHandle for {@linkplain #onAnimationStart(Animator)}.
     *
     * @return method handle
     */
    private static MethodHandle onAnimationStartHandle() {
    	MethodHandle bootstrap;
    	
      // Cell 4 caches the special handle to the private start body.
      Linkage link=Linkage.cells.get(4);
      
      if(link==null) {
      	try {

      		bootstrap=MethodHandles.lookup().findSpecial(AnimatedVectorDrawable$2.class,
                                                      "$$robo$$android_graphics_drawable_AnimatedVectorDrawable_2$onAnimationStart",
                                                      animatorType(),
                                                      AnimatedVectorDrawable$2.class);
  
    			link=Linkage.keep(4,bootstrap,null);
      	}
      	catch(ReflectiveOperationException e) {
    			link=Linkage.keep(4,null,Linkage.failure(e));
      	}
      	catch(LinkageError e) {
    			link=Linkage.keep(4,null,e);
      	}
      }
           
      return (MethodHandle)link.get();
    }

    /**
     * MethodType of the callback targets for {@linkplain #onAnimationStart(Animator)} and {@linkplain #onAnimationEnd(Animator)}.
     *
     * @return method type
     */
    private static MethodType animatorType() {
      // Receiver-free type of the private callback bodies; findSpecial adds the receiver.
      return MethodType.methodType(void.class,
          new Class<?>[] {Animator.class});
    }

    /**
     * Site for {@linkplain #onAnimationEnd(Animator)}.
     *
     * @param $this the receiver
     * @param animator the animator
     */
    private static void onAnimationEndSite(final AnimatedVectorDrawable$2 $this, final Animator animator) {
      // Cell 5 caches the end site, linked on the first onAnimationEnd call.
      Linkage link=Linkage.cells.get(5);
      
      if(link==null) {
      	try {
        	link=Linkage.keep(5,
        			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", callbackType(), onAnimationEndHandle(), 0),
      				null);
      	}
      	catch(LinkageError e) {
      		link=Linkage.keep(5,null,e);
      	}
      }
      
      try {

      	((CallSite)link.get()).getTarget().invokeExact($this, animator);
      }
      catch(Throwable e) {
      	throw Linkage.pass(e);
      }
    }

    /**
     * MethodHandle for {@linkplain #onAnimationEnd(Animator)}.
     *
     * @return method handle
     */
    private static MethodHandle onAnimationEndHandle() {
    	MethodHandle bootstrap;

      // Cell 6 caches the special handle to the private end body.
      Linkage link=Linkage.cells.get(6);
      
      if(link==null) {
      	try {

      		bootstrap=MethodHandles.lookup().findSpecial(AnimatedVectorDrawable$2.class,
                                                      "$$robo$$android_graphics_drawable_AnimatedVectorDrawable_2$onAnimationEnd",
                                                      animatorType(),
                                                      AnimatedVectorDrawable$2.class);
  
    			link=Linkage.keep(6,bootstrap,null);
      	}
      	catch(ReflectiveOperationException e) {
    			link=Linkage.keep(6,null,Linkage.failure(e));
      	}
      	catch(LinkageError e) {
    			link=Linkage.keep(6,null,e);
      	}
      }
           
      return (MethodHandle)link.get();
    }
    
}
