/*
 * Implements a one-shot pre-draw listener: on the next pre-draw pass it unregisters itself from
 * the decor view's observer, calls the coordinator's setGhostVisibility with the captured int, and
 * returns true so the frame still draws. The constructor and onPreDraw bodies live in private
 * $$robo$$ methods and are reached only through call sites. Those sites are linked lazily with
 * Robolectric's InvokeDynamicSupport bootstrap methods and findSpecial handles. This class's seven
 * Linkage cells cache each linked object or its LinkageError, so linking happens once and a
 * failure is rethrown on each later use.
 */
package android.app;

import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActivityTransitionCoordinator$2 implements ViewTreeObserver.OnPreDrawListener, ShadowedObject{
	   /**
	    * Filled only by the three-argument constructor; val$visibility is the int that the
	    * listener body hands to setGhostVisibility.
	    */
	   ActivityTransitionCoordinator this$0;
	    int val$visibility;
	    View val$decorView;
	    ActivityTransitionCoordinator$2(ActivityTransitionCoordinator coordinator, View decorView, int visibility) {
	        super();
	        this.this$0 = coordinator;
	        this.val$decorView = decorView;
	        this.val$visibility = visibility;
	        // Runs after the field stores and before the constructor dispatch, so __robo_data__ is
	        // already set when the cell 0 target runs.
	        $$robo$init();
	        dispatchConstructor(this, coordinator, decorView, visibility);
	    }

	    /**
	     * All captured fields keep their defaults: null references and a visibility of 0.
	     */
	    public ActivityTransitionCoordinator$2() {
	        $$robo$init();
	    }
	    
	    @Override
	    public boolean onPreDraw() {
	        // Returns the boolean produced by the target linked in cell 3.
	        return dispatchOnPreDraw(this);
	    }
	    /**
	     * Caches dispatchInit's result for $$robo$getData. Being transient, it is left out of Java
	     * serialization.
	     */
	    public transient Object __robo_data__;
	      private final boolean $$robo$$android_app_ActivityTransitionCoordinator_2$onPreDraw(){
	    	  // Unregistering first makes this a single-shot listener, so later pre-draw passes do
	    	  // not repeat the visibility change.
	    	  this.val$decorView.getViewTreeObserver().removeOnPreDrawListener(this);
		        this.this$0.setGhostVisibility(this.val$visibility);
		        return true;
	      }
	      // The fields are already assigned by the constructor before this is dispatched.
	      private void $$robo$$android_app_ActivityTransitionCoordinator_2$__constructor__(ActivityTransitionCoordinator coordinator, View decorView, int visibility) {
	      }
	 
	    /**
	     * Both constructors call this, and the null check keeps a non-null result from being
	     * replaced.
	     */
	    protected void $$robo$init() {
	        if (__robo_data__ == null) {
	    		__robo_data__ = dispatchInit(this);
	    }
	    }
	    @Override
	    public Object $$robo$getData() {
	    	return __robo_data__;
	    }
	    

		private void __constructor__(ActivityTransitionCoordinator coordinator, View decorView, int visibility) {
			$$robo$$android_app_ActivityTransitionCoordinator_2$__constructor__(coordinator, decorView, visibility);
		}

		/**
		 * Cell 0 of this class's own Linkage table. The CallSite target must equal
		 * constructorType(), here (ActivityTransitionCoordinator$2, ActivityTransitionCoordinator,
		 * View, int)void, or Linkage.site rejects it.
		 */
		private static final void dispatchConstructor(ActivityTransitionCoordinator$2 target, ActivityTransitionCoordinator coordinator, View decorView, int visibility) {
			Linkage linked = Linkage.cells.get(0);
	        if (linked == null) {
	            try {
	                // A LinkageError rethrown by either handle helper is also caught below and
	                // cached in cell 0.
	                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), ActivityTransitionCoordinator$2.originalConstructorHandle(), 0), null);
	            } catch (LinkageError e) {
	                linked = Linkage.keep(0, null, e);
	            }
	        }
	        try {
	            ((CallSite) linked.get()).getTarget().invokeExact(target, coordinator, decorView, visibility);
	        } catch (Throwable t) {
	            // pass always throws; the throw statement only tells the compiler that no value
	            // follows.
	            throw Linkage.pass(t);
	        }
		}
		 private static final MethodHandle bootstrapHandle () {
		        Linkage linked = Linkage.cells.get(1);
		        if (linked == null) {
		            try {
		                // Looks up InvokeDynamicSupport.bootstrap with bootstrapType(); a
		                // reflective failure is converted by Linkage.failure and kept in cell 1.
		                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
		            } catch (ReflectiveOperationException e) {
		                linked = Linkage.keep(1, null, Linkage.failure(e));
		            } catch (LinkageError e) {
		                linked = Linkage.keep(1, null, e);
		            }
		        }
		        return (MethodHandle) linked.get();
		    }
		    private static final MethodType bootstrapType() {
		        // Matches the five values Linkage.site forwards after the bootstrap handle, ending
		        // with the body handle and the int 0.
		        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
		    }
		private static final MethodType constructorType() {
			return MethodType.methodType(void.class, ActivityTransitionCoordinator$2.class, ActivityTransitionCoordinator.class, View.class, int.class);
	                }
		private static final MethodHandle originalConstructorHandle() {
			Linkage linked = Linkage.cells.get(2);
	        if (linked == null) {
	            try {
	                // findSpecial with this class as caller adds the receiver as a leading
	                // parameter. That makes originalConstructorType() agree with constructorType()
	                // for the exact invocation.
	                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActivityTransitionCoordinator$2.class, "$$robo$$android_app_ActivityTransitionCoordinator_2$__constructor__", originalConstructorType(), ActivityTransitionCoordinator$2.class), null);
	            } catch (ReflectiveOperationException e) {
	                linked = Linkage.keep(2, null, Linkage.failure(e));
	            } catch (LinkageError e) {
	                linked = Linkage.keep(2, null, e);
	            }
	        }
	        return (MethodHandle) linked.get();
		}
		private static final MethodType originalConstructorType() {
			return MethodType.methodType(void.class, ActivityTransitionCoordinator.class, View.class, int.class);
		           	}
		/**
		 * Uses cell 3 and follows the same pattern as dispatchConstructor, checking the site type
		 * against onPreDrawType().
		 */
		private static final boolean dispatchOnPreDraw(ActivityTransitionCoordinator$2 target) {
			Linkage linked = Linkage.cells.get(3);
	        if (linked == null) {
	            try {
	                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPreDraw", ActivityTransitionCoordinator$2.onPreDrawType(), ActivityTransitionCoordinator$2.originalOnPreDrawHandle(), 0), null);
	            } catch (LinkageError e) {
	                linked = Linkage.keep(3, null, e);
	            }
	        }
	        try {
	            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target);
	        } catch (Throwable t) {
	            throw Linkage.pass(t);
	        }
		}
		private static final MethodType onPreDrawType() {
			return MethodType.methodType(boolean.class, ActivityTransitionCoordinator$2.class);
		              	}
		private static final MethodHandle originalOnPreDrawHandle() {
			Linkage linked = Linkage.cells.get(4);
	        if (linked == null) {
	            try {
	                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActivityTransitionCoordinator$2.class, "$$robo$$android_app_ActivityTransitionCoordinator_2$onPreDraw", originalOnPreDrawType(), ActivityTransitionCoordinator$2.class), null);
	            } catch (ReflectiveOperationException e) {
	                linked = Linkage.keep(4, null, Linkage.failure(e));
	            } catch (LinkageError e) {
	                linked = Linkage.keep(4, null, e);
	            }
	        }
	        return (MethodHandle) linked.get();
		}
		private static final MethodType originalOnPreDrawType() {
			return MethodType.methodType(boolean.class);
	       	}
		/**
		 * Cell 5 links through bootstrapInit, which takes only lookup, name and type; the site
		 * must produce an Object from an ActivityTransitionCoordinator$2.
		 */
		private static final Object dispatchInit(ActivityTransitionCoordinator$2 target) {
			Linkage linked = Linkage.cells.get(5);
	        if (linked == null) {
	            try {
	                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", ActivityTransitionCoordinator$2.initType()), null);
	            } catch (LinkageError e) {
	                linked = Linkage.keep(5, null, e);
	            }
	        }
	        try {
	            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
	        } catch (Throwable t) {
	            throw Linkage.pass(t);
	        }
		}
		private static final MethodHandle bootstrapInitHandle() {
	        Linkage linked = Linkage.cells.get(6);
	        if (linked == null) {
	            try {
	                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
	            } catch (ReflectiveOperationException e) {
	                linked = Linkage.keep(6, null, Linkage.failure(e));
	            } catch (LinkageError e) {
	                linked = Linkage.keep(6, null, e);
	            }
	        }
	        return (MethodHandle) linked.get();
	    }
		private static final MethodType bootstrapInitType() {
			return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
		                   	}
		private static final MethodType initType() {
			return MethodType.methodType(Object.class, ActivityTransitionCoordinator$2.class);
	               }

		// Lazily linked call sites and method handles, one cell each; a link failure is kept and rethrown.
		private static final class Linkage {
			/**
			 * Indices: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 onPreDraw
			 * site, 4 onPreDraw body, 5 init site, 6 bootstrapInit handle.
			 */
			static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
			final Object value;
			final LinkageError error;

			Linkage(Object value, LinkageError error) {
				this.value = value;
				this.error = error;
			}

			static Linkage keep(int cell, Object value, LinkageError error) {
				// Only the first Linkage stored in a cell survives. A thread that loses the race
				// reads and returns the stored one instead of its own.
				cells.compareAndSet(cell, null, new Linkage(value, error));
				return cells.get(cell);
			}

			Object get() {
				// A cell holding an error throws that same error on every read.
				if (error != null) {
					throw error;
				}
				return value;
			}

			/**
			 * Rejects a non-CallSite result or a target whose type differs from arguments[2].
			 * Non-Error throwables are wrapped in BootstrapMethodError so that callers only see
			 * LinkageErrors or other Errors.
			 */
			static Object site(MethodHandle bootstrap, Object... arguments) {
				try {
					Object made = bootstrap.invokeWithArguments(arguments);
					if (!(made instanceof CallSite)) {
						throw new ClassCastException();
					}
					if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
						throw new WrongMethodTypeException();
					}
					return made;
				} catch (Error e) {
					throw e;
				} catch (Throwable t) {
					throw new BootstrapMethodError(t);
				}
			}

			/**
			 * Checks that the bootstrap takes at least two parameters and starts with a Lookup. It
			 * then invokes it and casts the result to the class in arguments[2] through an
			 * identity handle.
			 */
			static Object constant(MethodHandle bootstrap, Object... arguments) {
				try {
					if (bootstrap.type().parameterCount() < 2
							|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
						throw new BootstrapMethodError();
					}
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				} catch (Error e) {
					throw e;
				} catch (Throwable t) {
					throw new BootstrapMethodError(t);
				}
			}

			/**
			 * An IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
			 * NoSuchMethodError, and NoSuchFieldException to NoSuchFieldError. Anything else
			 * becomes IncompatibleClassChangeError. The cause is the inner cause when one exists,
			 * otherwise the exception itself.
			 */
			static LinkageError failure(ReflectiveOperationException thrown) {
				if (thrown.getCause() instanceof LinkageError) {
					return (LinkageError) thrown.getCause();
				}
				LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
				if (thrown instanceof IllegalAccessException) {
					error = new IllegalAccessError(thrown.getMessage());
				}
				if (thrown instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(thrown.getMessage());
				}
				if (thrown instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(thrown.getMessage());
				}
				error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
				return error;
			}

			// Rethrows any throwable unchecked.
			@SuppressWarnings("unchecked")
			static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
				throw (T) thrown;
			}
		}

}
