/*
 * Holds a name and score pair and prints as its name. The two-argument constructor and toString
 * run private bodies that are reached through CallSites. On first use, each resolves a handle to
 * InvokeDynamicSupport.bootstrap and a findSpecial handle to the body, asks the bootstrap for a
 * CallSite of the expected type, and invokes its target. Every construction first calls
 * $$robo$init, which fills __robo_data__ through a bootstrapInit site, and the nested Linkage
 * caches each resolved handle, site or failure in a fixed cell.
 */
package android.gesture;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Prediction implements ShadowedObject {
    /**
     * The name associated with the predicted gesture.
     */
    public String name;

    /**
     * The prediction score.
     */
    public double score;
	/**
	 * Only assigns the two fields. The name is stored as given, so a null name makes toString
	 * return null.
	 */
	private void $$robo$$android_gesture_Prediction$__constructor__(String aName, double aScore) {
		name = aName;
        score = aScore;
	}
	private void __constructor__(String aName, double aScore) {
		$$robo$$android_gesture_Prediction$__constructor__(aName, aScore);
	}
	/**
	 * Filled once by $$robo$init and read by $$robo$getData; transient keeps Java serialization
	 * from writing it.
	 */
	public transient Object __robo_data__;
	
	
	/**
	 * $$robo$init runs before the constructor CallSite, so the data is set before name and score
	 * are assigned.
	 */
	Prediction(String aName, double aScore){
		$$robo$init();
		invokeConstructor(this,aName,aScore);
	}
	
	 
	 /**
	  * Cell 0 caches the CallSite for type (Prediction, String, double)void. A LinkageError raised
	  * while building it is cached as well, so each later construction rethrows it rather than
	  * retrying.
	  */
	 private static void invokeConstructor(Prediction self, String aName, double aScore) {
		Linkage mhLinkage0 = Linkage.cells.get(0);
		if (mhLinkage0 == null) {
			try {
				mhLinkage0 = Linkage
						.keep(
								0,
								Linkage.site(bootstrapHandle(),
										MethodHandles.lookup(), "__constructor__", constructorType(),
										constructorHandle(), 0), null);
			} catch (LinkageError e) {
				mhLinkage0 = Linkage.keep(0, null, e);
			}
		}
		try {
			((CallSite) mhLinkage0.get()).getTarget().invokeExact(self, aName,aScore);
		} catch (Throwable e) {
			// Rethrows whatever the body threw, unchanged and unwrapped.
			throw Linkage.pass(e);
		}
	}

	 
	 /**
	  * Resolves InvokeDynamicSupport.bootstrap into cell 1 with type (Lookup, String, MethodType,
	  * MethodHandle, int)CallSite. That type matches the five arguments each site passes: lookup,
	  * name, expected type, body handle and 0.
	  */
	 private static MethodHandle bootstrapHandle() {
		Linkage mhLinkage = Linkage.cells
				.get(1);
		if (mhLinkage == null) {
			try {
				mhLinkage = Linkage
						.keep(
								1,
								MethodHandles
										.lookup()
										.findStatic(InvokeDynamicSupport.class,
												"bootstrap",
												bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				mhLinkage = Linkage.keep(1, null,
						Linkage.failure(e));
			} catch (LinkageError e) {
				mhLinkage = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) mhLinkage.get();
	}

	 private static MethodType bootstrapType() {
		Class<?>[] p = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
		return MethodType.methodType(CallSite.class, p);
	}

	 private static MethodType constructorType() {
		Class<?>[] p = {  Prediction.class, String.class, double.class};
		return MethodType.methodType(void.class, p);
	}

	 /**
	  * findSpecial binds the private body without dispatch and adds the receiver as the first
	  * parameter. This turns constructorImplType (String, double)void into the (Prediction,
	  * String, double)void that constructorType expects.
	  */
	 private static MethodHandle constructorHandle() {
		Linkage mhLinkage = Linkage.cells
				.get(2);
		if (mhLinkage == null) {
			try {
				mhLinkage = Linkage
						.keep(
								2,
								MethodHandles
										.lookup()
										.findSpecial(
												Prediction.class,
												"$$robo$$android_gesture_Prediction$__constructor__",
												constructorImplType(),
												Prediction.class), null);
			} catch (ReflectiveOperationException e) {
				mhLinkage = Linkage.keep(2, null,
						Linkage.failure(e));
			} catch (LinkageError e) {
				mhLinkage = Linkage.keep(2, null, e);
			}
		}
		return (MethodHandle) mhLinkage.get();
	}

	 private static MethodType constructorImplType() {
		Class<?>[] p = { String.class, double.class };
		return MethodType.methodType(void.class, p);
	}
	 
	
	/**
	 * Returns only the name field, through the cell 3 CallSite; the score does not appear in the
	 * text.
	 */
	@Override
	public String toString() {
			return invokeToString(this);
	}
	
	private final String $$robo$$android_gesture_Prediction$toString() {
		 return name;
	}
	/**
	 * Follows invokeConstructor, with cell 3 for the site and cell 4 for the body handle. The site
	 * must report type (Prediction)String, which the findSpecial handle has once the receiver is
	 * prepended.
	 */
	private static String invokeToString(Prediction instance){
		Linkage mhLinkage = Linkage.cells
				.get(3);
		if (mhLinkage == null) {
			try {
				mhLinkage = Linkage
						.keep(
								3,
								Linkage.site(bootstrapHandle(),
										MethodHandles.lookup(), "toString", toStringType(),
										toStringHandle(), 0), null);
			} catch (LinkageError e) {
				mhLinkage = Linkage.keep(3, null, e);
			}
		}
		try {

			return (String) ((CallSite) mhLinkage.get()).getTarget()
					.invokeExact(instance);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	 private static MethodType toStringType() {
		Class<?>[] p = {  Prediction.class };
		return MethodType.methodType(String.class, p);
	}

	 private static MethodHandle toStringHandle() {
		Linkage mhLinkage = Linkage.cells
				.get(4);
		if (mhLinkage == null) {
			try {
				mhLinkage = Linkage
						.keep(
								4,
								MethodHandles
										.lookup()
										.findSpecial(
												Prediction.class,
												"$$robo$$android_gesture_Prediction$toString",
												toStringImplType(),
												Prediction.class), null);
			} catch (ReflectiveOperationException e) {
				mhLinkage = Linkage.keep(4, null,
						Linkage.failure(e));
			} catch (LinkageError e) {
				mhLinkage = Linkage.keep(4, null, e);
			}
		}
		return (MethodHandle) mhLinkage.get();
	}

	 private static MethodType toStringImplType() {
		Class<?>[] p = {  };
		return MethodType.methodType(String.class, p);
	}
	 /**
	  * Leaves name null and score 0.0, and only runs $$robo$init.
	  */
	 public Prediction() {
		 $$robo$init();
	 }
		/**
		 * Assigns only while __robo_data__ is null, so a second call keeps the first value.
		 */
		protected void $$robo$init( ) {
	        	if (__robo_data__==null) __robo_data__ = invokeInit(this);
	}
	public Object $$robo$getData() {
		return __robo_data__;
	}
	/**
	 * Cell 5 holds a site built by bootstrapInit from the lookup, the name "initializing" and the
	 * type (Prediction)Object. The value its target returns becomes the instance data.
	 */
	private static Object invokeInit( Prediction self) {
			Linkage mhLinkage5 = Linkage.cells.get(5);
			if (mhLinkage5 == null) {
				try {
					mhLinkage5 = Linkage.keep(5,
							Linkage.site(initHandle(),
									MethodHandles.lookup(), "initializing",
									initType()), null);
				} catch (LinkageError e) {
					mhLinkage5 = Linkage.keep(5, null, e);
				}
			}
			try {
				return (Object) ((CallSite) mhLinkage5.get()).getTarget().invokeExact(self);
			} catch (Throwable e) {
				throw Linkage.pass(e);
			}
		}
	/**
	 * Resolves InvokeDynamicSupport.bootstrapInit with a three-parameter type into cell 6;
	 * reflective failures are converted through Linkage.failure and cached.
	 */
	private static MethodHandle initHandle(){
		
		Linkage mhLinkage6 = Linkage.cells.get(6);
		if (mhLinkage6 == null) {
			try {
				mhLinkage6 = Linkage.keep(6,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
								initBootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				mhLinkage6 = Linkage.keep(6, null, Linkage.failure(e));
			} catch (LinkageError e) {
				mhLinkage6 = Linkage.keep(6, null, e);
			}
		}
		
		return (MethodHandle) mhLinkage6.get();
	}
	 private static MethodType initBootstrapType() {
			Class<?>[] p = { MethodHandles.Lookup.class, String.class, MethodType.class };
			return MethodType.methodType(java.lang.invoke.CallSite.class, p);
		}
		 private static MethodType initType(){
			 Class<?>[] p = { Prediction.class };
			 return  MethodType.methodType(Object.class, p);
			
		   }

	/**
	 * Caches each resolved call site or method handle by cell index, or the
	 * linkage error raised while resolving it.
	 */
	private static final class Linkage {
		/**
		 * Seven cells, indices 0 to 6, shared by every Prediction.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * The first stored result wins, and a thread that lost a race reads back the winner, so
		 * every caller shares one site or one cached error.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Rejects a bootstrap result that is not a CallSite, or whose target type differs from
		 * arguments[2], the expected MethodType. Non-Error failures are wrapped in
		 * BootstrapMethodError, and Errors are rethrown as they are.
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
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned directly. Otherwise the exception type selects
		 * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
		 * IncompatibleClassChangeError as the default. Each carries the message and the cause, or
		 * the exception itself when there is no cause.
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

		/**
		 * The cast to T is unchecked after erasure, so the Throwable leaves as is without a
		 * checked-exception declaration. The RuntimeException return type lets callers write throw
		 * Linkage.pass(e).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
