/*
 * Pre-draw listener that, on its first pre-draw pass after registration, wires fragment enter and
 * shared-element transitions through BackStackRecord helpers and then lets drawing continue. The
 * constructor stores its twelve arguments in fields. The public onPreDraw, and a follow-up step in
 * the constructor, both dispatch through call sites built by Robolectric's InvokeDynamicSupport
 * bootstraps, which are handed method handles to the private $$robo$$ methods. Handles and call
 * sites are linked lazily and cached in one static array shared by all instances, where the first
 * stored result or linkage error wins.
 */
package android.app;

import android.transition.Transition;
import android.transition.TransitionSet;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BackStackRecord$1 implements ViewTreeObserver.OnPreDrawListener, ShadowedObject {

		/**
		 * Slot use: 0 constructor call site, 1 bootstrap handle, 2 constructor implementation
		 * handle, 3 onPreDraw call site, 4 onPreDraw implementation handle, 5 init call site, 6
		 * bootstrapInit handle.
		 */
		private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
	

		// Lazily linked call sites and method handles, cached per cell index.
		private static final class Linkage {

			/**
			 * Either a linked object with a null error, or a null value with the error that
			 * linking raised.
			 */
			final Object value;
			final LinkageError error;

			Linkage(Object value, LinkageError error) {
				this.value = value;
				this.error = error;
			}

			/**
			 * A cached failure is rethrown on every call, so a slot that failed once is never
			 * linked again.
			 */
			Object get() {
				if (error != null) throw error;
				return value;
			}

			/**
			 * compareAndSet stores only into an empty slot, so when threads race, each one gets
			 * back the same winning Linkage rather than its own.
			 */
			static Linkage keep(int cell, Object value, LinkageError error) {
				cells.compareAndSet(cell, null, new Linkage(value, error));
				return cells.get(cell);
			}

			/**
			 * Arguments arrive as lookup, name, expected type, handle and flag, so arguments[2] is
			 * the MethodType the returned site's target must match exactly; Errors pass through
			 * unchanged, and other throwables are wrapped in BootstrapMethodError.
			 */
			static Object site(MethodHandle bootstrapMethod, Object... arguments) {
				try {
					Object callSite = bootstrapMethod.invokeWithArguments(arguments);
					if (!(callSite instanceof CallSite)) throw new ClassCastException();
					if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
						throw new WrongMethodTypeException();
					}
					return callSite;
				} catch (Error e) {
					throw e;
				} catch (Throwable cause) {
					BootstrapMethodError bootstrapMethodError = new BootstrapMethodError(cause);
					throw bootstrapMethodError;
				}
			}

			/**
			 * Requires a bootstrap whose first of at least two parameters is a Lookup, then runs
			 * the result through an identity handle for the class in arguments[2], which casts it
			 * to that class.
			 */
			static Object constant(MethodHandle bootstrapMethod, Object... arguments) {
				try {
					if (bootstrapMethod.type().parameterCount() < 2
							|| bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
						throw new BootstrapMethodError();
					}
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrapMethod.invokeWithArguments(arguments));
				} catch (Error e) {
					throw e;
				} catch (Throwable cause) {
					BootstrapMethodError bootstrapMethodError = new BootstrapMethodError(cause);
					throw bootstrapMethodError;
				}
			}

			/**
			 * Maps a reflective failure to the matching LinkageError, for example
			 * NoSuchMethodException to NoSuchMethodError, with IncompatibleClassChangeError for
			 * any other kind; an existing LinkageError cause is returned as it is.
			 */
			static LinkageError failure(ReflectiveOperationException e) {
				if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
				LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
				if (e instanceof IllegalAccessException) linkageError = new IllegalAccessError(e.getMessage());
				if (e instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(e.getMessage());
				if (e instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(e.getMessage());
				linkageError.initCause(e.getCause() == null ? e : e.getCause());
				return linkageError;
			}

			/**
			 * The cast to T is erased, so any throwable, checked or not, is rethrown unwrapped;
			 * the RuntimeException return type lets callers write throw pass(e).
			 */
			static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
				throw (T) t;
			}

		}
	

		/**
		 * Set by the twelve-argument constructor and read by the onPreDraw implementation.
		 */
		View container;
	
		Fragment inFragment;
	
		ArrayList hiddenFragmentViews;
	
		Transition overallTransition;
	
		TransitionSet sharedElementTransition;
	
		BackStackRecord.TransitionState state;
	
		boolean isBack;
	
		ArrayList sharedElementTargets;
	
		Fragment outFragment;
	
		Transition enterTransition;
	
		ArrayList enteringViews;
	
		BackStackRecord backStackRecord;
	

		private void $$robo$$android_app_BackStackRecord_1$__constructor__(BackStackRecord backStackRecord, View container, Fragment inFragment, ArrayList<View> hiddenFragmentViews, Transition overallTransition, TransitionSet sharedElementTransition, BackStackRecord.TransitionState state, boolean isBack, ArrayList<View> sharedElementTargets, Fragment outFragment, Transition enterTransition, ArrayList<View> enteringViews) {
        

		}

		/**
		 * Runs the transition setup once, then returns true so the current draw goes ahead.
		 */
		private final boolean $$robo$$android_app_BackStackRecord_1$onPreDraw() {
			// Unregistering first means later frames do not repeat the setup.
			container.getViewTreeObserver().removeOnPreDrawListener(this);
			if (inFragment != null) {
				// Hidden fragment views are excluded only when there is an incoming fragment,
				// using that fragment's container id.
				backStackRecord.excludeHiddenFragments(hiddenFragmentViews, inFragment.mContainerId, overallTransition);
			}
			ArrayMap<String, View> namedViews = null;
			if (sharedElementTransition != null) {
				namedViews = backStackRecord.mapSharedElementsIn(state, isBack, inFragment);
				// Old targets are cleared before the mapped named views are added, so the
				// shared-element transition ends up with only the current set.
				BackStackRecord.removeTargets(sharedElementTransition, sharedElementTargets);
				BackStackRecord.setSharedElementTargets(sharedElementTransition, state.nonExistentView, namedViews, sharedElementTargets);
				backStackRecord.setEpicenterIn(namedViews, state);
				backStackRecord.callSharedElementEnd(state, inFragment, outFragment, isBack, namedViews);
			}
			if (enterTransition != null) {
				// The placeholder view is removed here and appended again after the captured
				// views.
				enterTransition.removeTarget(state.nonExistentView);
				View view = inFragment.getView();
				if (view != null) {
					view.captureTransitioningViews(enteringViews);
					if (namedViews != null) {
						// Views already mapped as shared elements are dropped from the entering
						// list, so they are not also added to the enter transition.
						enteringViews.removeAll(namedViews.values());
					}
					enteringViews.add(state.nonExistentView);
					BackStackRecord.addTargets(enterTransition, enteringViews);
				}
				backStackRecord.setSharedElementEpicenter(enterTransition, state);
			}
			// True tells the view tree to proceed with this drawing pass.
			return true;
		}

		/**
		 * Forwards every argument, in the same order, to the $$robo$$ constructor method.
		 */
		private void __constructor__(BackStackRecord backStackRecord, View container, Fragment inFragment, ArrayList<View> hiddenFragmentViews, Transition overallTransition, TransitionSet sharedElementTransition, BackStackRecord.TransitionState state, boolean isBack, ArrayList<View> sharedElementTargets, Fragment outFragment, Transition enterTransition, ArrayList<View> enteringViews) {
			$$robo$$android_app_BackStackRecord_1$__constructor__(backStackRecord, container, inFragment, hiddenFragmentViews, overallTransition, sharedElementTransition, state, isBack, sharedElementTargets, outFragment, enterTransition, enteringViews);
		}
		/**
		 * Fields are assigned before $$robo$init and the dispatched constructor step, so both see
		 * the captured state.
		 */
		BackStackRecord$1 (BackStackRecord backStackRecord, View container, Fragment inFragment, ArrayList<View> hiddenFragmentViews, Transition overallTransition, TransitionSet sharedElementTransition, BackStackRecord.TransitionState state, boolean isBack, ArrayList<View> sharedElementTargets, Fragment outFragment, Transition enterTransition, ArrayList<View> enteringViews){
			this.backStackRecord=backStackRecord;
this.container=container;
this.inFragment=inFragment;
this.hiddenFragmentViews=hiddenFragmentViews;
this.overallTransition=overallTransition;
this.sharedElementTransition=sharedElementTransition;
this.state=state;
this.isBack=isBack;
this.sharedElementTargets=sharedElementTargets;
this.outFragment=outFragment;
this.enterTransition=enterTransition;
this.enteringViews=enteringViews;

			$$robo$init();
			constructorSite(this, backStackRecord, container, inFragment, hiddenFragmentViews, overallTransition, sharedElementTransition, state, isBack, sharedElementTargets, outFragment, enterTransition, enteringViews);
		}
@Override
public boolean onPreDraw(){
			return onPreDrawSite(this);
		}

	/**
	 * Only sets up per-instance data; every captured field stays null or false.
	 */
	public BackStackRecord$1() {
		$$robo$init();
	}

	/**
	 * Per-instance data from the init call site; transient keeps it out of Java serialization.
	 */
	public transient Object __robo_data__;
	/**
	 * Links and calls the init site only while the data is null, so a second call leaves existing
	 * data unchanged.
	 */
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = initSite(this);
		}
	}

	public Object $$robo$getData() {
		return __robo_data__;
	}

/**
 * Links slot 0 on first use, passing the bootstrap the name "__constructor__", the receiver-first
 * constructorType and the implementation handle, then invokes the site's target with invokeExact;
 * any throwable is rethrown unwrapped.
 */
private static void constructorSite(BackStackRecord$1 receiver, BackStackRecord backStackRecord, View container, Fragment inFragment, ArrayList<View> hiddenFragmentViews, Transition overallTransition, TransitionSet sharedElementTransition, BackStackRecord.TransitionState state, boolean isBack, ArrayList<View> sharedElementTargets, Fragment outFragment, Transition enterTransition, ArrayList<View> enteringViews) {Object target;Linkage linked;try { linked = cells.get(0);if (linked == null) {try {linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);} catch (LinkageError e) {linked = Linkage.keep(0, null, e);}}target = ((CallSite)linked.get()).getTarget();((MethodHandle)target).invokeExact(receiver, backStackRecord, container, inFragment, hiddenFragmentViews, overallTransition, sharedElementTransition, state, isBack, sharedElementTargets, outFragment, enterTransition, enteringViews);return;} catch (RuntimeException | Error e) { throw Linkage.pass(e); } catch (Throwable t) { throw Linkage.pass(t); }}

		/**
		 * Resolves the static InvokeDynamicSupport.bootstrap with bootstrapType, caching the
		 * handle or the mapped LinkageError in slot 1.
		 */
		private static MethodHandle bootstrapHandle() {
			Linkage linked = cells.get(1);
			if (linked == null) {
				try {
					linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
				} catch (ReflectiveOperationException e) {
					linked = Linkage.keep(1, null, Linkage.failure(e));
				} catch (LinkageError e) {
					linked = Linkage.keep(1, null, e);
				}
			}
			return (MethodHandle) linked.get();
		}

		/**
		 * Lookup, name, type, implementation handle and an int flag; the call sites pass 0 as the
		 * flag.
		 */
		private static MethodType bootstrapType() {
			return MethodType.methodType(
				CallSite.class,
				MethodHandles.Lookup.class,
				String.class,
				MethodType.class,
				MethodHandle.class,
				int.class
			);
		}

		
			/**
			 * Same parameters as constructorImplType with the receiver in front, matching the type
			 * a findSpecial handle for that method has.
			 */
			private static MethodType constructorType() {
				return MethodType.methodType(
					void.class,
					BackStackRecord$1.class,
					BackStackRecord.class,
					View.class,
					Fragment.class,
					ArrayList.class,
					Transition.class,
					TransitionSet.class,
					BackStackRecord.TransitionState.class,
					boolean.class,
					ArrayList.class,
					Fragment.class,
					Transition.class,
					ArrayList.class
				);
			}

			/**
			 * findSpecial, with this class as caller, binds the private method non-virtually and
			 * puts the receiver first in the handle's type.
			 */
			private static MethodHandle constructorHandle() {
							Linkage linked = cells.get(2);
							if (linked == null) {
								try {
									linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(BackStackRecord$1.class, "$$robo$$android_app_BackStackRecord_1$__constructor__", constructorImplType(), BackStackRecord$1.class), null);
								} catch (ReflectiveOperationException e) {
									linked = Linkage.keep(2, null, Linkage.failure(e));
								} catch (LinkageError e) {
									linked = Linkage.keep(2, null, e);
								}
							}
							return (MethodHandle) linked.get();
						}

			/**
			 * Parameters only, without the receiver, as findSpecial expects.
			 */
			private static MethodType constructorImplType() {
				return MethodType.methodType(
					void.class,
					BackStackRecord.class,
					View.class,
					Fragment.class,
					ArrayList.class,
					Transition.class,
					TransitionSet.class,
					BackStackRecord.TransitionState.class,
					boolean.class,
					ArrayList.class,
					Fragment.class,
					Transition.class,
					ArrayList.class
				);
			}
		
/**
 * Same link-then-invoke pattern as constructorSite on slot 3; invokeExact needs the exact
 * boolean(BackStackRecord$1) shape, so the result is cast to boolean.
 */
private static boolean onPreDrawSite(BackStackRecord$1 receiver) {Object target;Linkage linked;try { linked = cells.get(3);if (linked == null) {try {linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPreDraw", onPreDrawType(), onPreDrawHandle(), 0), null);} catch (LinkageError e) {linked = Linkage.keep(3, null, e);}}target = ((CallSite)linked.get()).getTarget();boolean result = (boolean)((MethodHandle)target).invokeExact(receiver);return result;} catch (RuntimeException | Error e) { throw Linkage.pass(e); } catch (Throwable t) { throw Linkage.pass(t); }}

		
			private static MethodType onPreDrawType() {
				return MethodType.methodType(
					boolean.class,
					BackStackRecord$1.class
				);
			}

			/**
			 * Slot 4 holds the handle to the private onPreDraw implementation.
			 */
			private static MethodHandle onPreDrawHandle() {
							Linkage linked = cells.get(4);
							if (linked == null) {
								try {
									linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(BackStackRecord$1.class, "$$robo$$android_app_BackStackRecord_1$onPreDraw", noArgsType(), BackStackRecord$1.class), null);
								} catch (ReflectiveOperationException e) {
									linked = Linkage.keep(4, null, Linkage.failure(e));
								} catch (LinkageError e) {
									linked = Linkage.keep(4, null, e);
								}
							}
							return (MethodHandle) linked.get();
						}
		        /**
		         * findSpecial prepends the receiver, turning ()boolean into
		         * (BackStackRecord$1)boolean, which equals onPreDrawType and passes the type check
		         * in site.
		         */
		        private static MethodType noArgsType() {
		        return MethodType.methodType(boolean.class);
		    }

			
				/**
				 * Slot 5 is linked with only lookup, name "initializing" and initType, with no
				 * implementation handle, so it needs the three-parameter bootstrapInit.
				 */
				private static Object initSite(BackStackRecord$1 receiver) {
					Object target;
					Linkage linked = cells.get(5);
					try {
						if (linked == null) {
							try {
								linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
							} catch (LinkageError e) {
								linked = Linkage.keep(5, null, e);
							}
						}
						target = ((CallSite) linked.get()).getTarget();
						return (Object) ((MethodHandle) target).invokeExact(receiver);
					} catch (RuntimeException | Error e) { throw Linkage.pass(e); } catch (Throwable t) { throw Linkage.pass(t); }
				}

				/**
				 * Like bootstrapHandle, but resolves bootstrapInit into slot 6.
				 */
				private static MethodHandle initBootstrapHandle() {
					Linkage linked = cells.get(6);
					if (linked == null) {
						try {
							linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
						} catch (ReflectiveOperationException e) {
							linked = Linkage.keep(6, null, Linkage.failure(e));
						} catch (LinkageError e) {
							linked = Linkage.keep(6, null, e);
						}
					}
					return (MethodHandle) linked.get();
				}

				/**
				 * Matches the three arguments initSite passes to site.
				 */
				private static MethodType initBootstrapType() {
					return MethodType.methodType(
						CallSite.class,
						MethodHandles.Lookup.class,
						String.class,
						MethodType.class
					);
				}

				/**
				 * Takes the receiver and returns the object stored in __robo_data__.
				 */
				private static MethodType initType() {
					return MethodType.methodType(
						Object.class,
						BackStackRecord$1.class
					);
				}
			
}
