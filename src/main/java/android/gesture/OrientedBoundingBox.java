/*
 * Holds an oriented rectangle (centre, width, height, rotation angle and a squareness ratio) and
 * turns it into a closed Path through its four corners. The five-argument constructor and toPath
 * both do their work in private bodies that are reached only through CallSites. On first use, each
 * entry point resolves a handle to InvokeDynamicSupport.bootstrap and a findSpecial handle to the
 * body, asks the bootstrap for a CallSite, then invokes that site's target. Every construction
 * first calls $$robo$init, which fills __robo_data__ through a separate bootstrapInit site. The
 * nested Linkage keeps each resolved handle, site or failure in a fixed cell, so resolution
 * happens once per class.
 */
package android.gesture;

import android.graphics.Matrix;
import android.graphics.Path;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class OrientedBoundingBox implements ShadowedObject {
    /**
     * squareness is the shorter side divided by the longer, so it lies in (0, 1] for positive
     * sizes. orientation is passed to Matrix.setRotate in toPath and is therefore in degrees.
     */
    public float squareness, width, height, orientation, centerY, centerX;
	private void $$robo$$android_gesture_OrientedBoundingBox$__constructor__(float angle, float cx, float cy,
			float w, float h) {
		orientation = angle;
        width = w;
        height = h;
        centerX = cx;
        centerY = cy;
     
        // Example: w = 4 and h = 2 give ratio 2, so squareness = 0.5; w = 2 and h = 4 give ratio
        // 0.5 and the same squareness. With h = 0 and w > 0 the float ratio is Infinity and
        // squareness becomes 0; with both zero the ratio is NaN, and so is squareness.
        float ratio = w / h;

        if (ratio > 1) {
            squareness = 1 / ratio;
        } else {
            squareness = ratio;
        }
	}
	private void __constructor__(float angle, float cx, float cy, float w, float h) {
		$$robo$$android_gesture_OrientedBoundingBox$__constructor__(angle, cx, cy, w, h);
	}
	/**
	 * Set once by $$robo$init from the init CallSite and returned by $$robo$getData; being
	 * transient, Java serialization does not write it.
	 */
	public transient Object __robo_data__;
	
	
	/**
	 * $$robo$init runs before the constructor CallSite, so __robo_data__ is already in place when
	 * the body assigns the fields.
	 */
	OrientedBoundingBox(float angle, float cx, float cy, float w, float h){
		$$robo$init();
		invokeConstructor(this,angle,cx,cy,w,h);
	}
	
	 
	 /**
	  * Cell 0 caches the CallSite, built on first use by calling the bootstrap with the lookup,
	  * the name "__constructor__", the expected type (receiver plus five floats), the handle to
	  * the private body and 0. A LinkageError raised while building it is cached too, so each
	  * later construction rethrows that error instead of retrying.
	  */
	 private static void invokeConstructor(OrientedBoundingBox self, float angle, float cx, float cy, float w, float h) {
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
			((CallSite) mhLinkage0.get()).getTarget().invokeExact(self, angle,cx,cy,w,h);
		} catch (Throwable e) {
			// pass rethrows the body's Throwable unchanged, checked or not, so callers see the
			// original exception rather than a wrapper.
			throw Linkage.pass(e);
		}
	}

	 
	 /**
	  * Resolves InvokeDynamicSupport.bootstrap with the five-parameter bootstrapType into cell 1.
	  * A missing or inaccessible method is turned into the matching LinkageError by
	  * Linkage.failure and cached.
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
		Class<?>[] p = {  OrientedBoundingBox.class, float.class, float.class, float.class, float.class, float.class};
		return MethodType.methodType(void.class, p);
	}

	 /**
	  * findSpecial with this class as caller binds the private body without virtual dispatch and
	  * prepends the receiver. The handle's type therefore becomes (OrientedBoundingBox, five
	  * floats)void, matching constructorType even though constructorImplType lists only the
	  * floats.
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
												OrientedBoundingBox.class,
												"$$robo$$android_gesture_OrientedBoundingBox$__constructor__",
												constructorImplType(),
												OrientedBoundingBox.class), null);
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
		Class<?>[] p = {  float.class, float.class, float.class, float.class, float.class};
		return MethodType.methodType(void.class, p);
	}
	 
	
	/**
	 * Compute the rectangle path
	 * 
	 * @return A path representing the bounding box as a rectangle
	 */
	 
	public Path toPath() {
			 
		return invokeToPath(this);
	}
	/**
	 * Compute the rectangle path
	 * 
	 * @return A path representing the bounding box as a rectangle
	 */
	 
	private final Path $$robo$$android_gesture_OrientedBoundingBox$toPath() {
		// Lays out the four corners around the origin and maps each through one matrix, which
		// rotates by orientation and then translates to the centre. The corners are linked in
		// order and the path is closed. Example: orientation 0, centre (10, 20), width 4 and
		// height 2 give (8, 21), (8, 19), (12, 19), (12, 21).
		Path rectangle = new Path();

		float[] point = new float[2];
		point[0] = -width / 2;
		point[1] = height / 2;
		Matrix matrix = new Matrix();
		matrix.setRotate(orientation);
		// postTranslate applies the shift after the rotation, so the box turns about its own
		// centre rather than about the origin.
		matrix.postTranslate(centerX, centerY);
		// mapPoints overwrites the array in place, which is why point is reloaded with local
		// coordinates before each later mapping.
		matrix.mapPoints(point);

		rectangle.moveTo(point[0], point[1]);

		point[0] = -width / 2;
		point[1] = -height / 2;
		matrix.mapPoints(point);

		rectangle.lineTo(point[0], point[1]);

		point[0] = width / 2;
		point[1] = -height / 2;
		matrix.mapPoints(point);

		rectangle.lineTo(point[0], point[1]);

		point[0] = width / 2;
		point[1] = height / 2;
		matrix.mapPoints(point);

		rectangle.lineTo(point[0], point[1]);

		// close adds the last edge, from the fourth corner back to the first.
		rectangle.close();

		return rectangle;
	}
	/**
	 * Uses the same scheme as invokeConstructor, with cell 3 for the site and cell 4 for the body
	 * handle. The site's target must have type (OrientedBoundingBox)Path, which the
	 * receiver-prepending findSpecial handle provides.
	 */
	private static Path invokeToPath(OrientedBoundingBox instance){
		Linkage mhLinkage = Linkage.cells
				.get(3);
		if (mhLinkage == null) {
			try {
				mhLinkage = Linkage
						.keep(
								3,
								Linkage.site(bootstrapHandle(),
										MethodHandles.lookup(), "toPath", toPathType(),
										toPathHandle(), 0), null);
			} catch (LinkageError e) {
				mhLinkage = Linkage.keep(3, null, e);
			}
		}
		try {

			return (Path) ((CallSite) mhLinkage.get()).getTarget()
					.invokeExact(instance);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	 private static MethodType toPathType() {
		Class<?>[] p = {  OrientedBoundingBox.class };
		return MethodType.methodType(Path.class, p);
	}

	 private static MethodHandle toPathHandle() {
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
												OrientedBoundingBox.class,
												"$$robo$$android_gesture_OrientedBoundingBox$toPath",
												toPathImplType(),
												OrientedBoundingBox.class), null);
			} catch (ReflectiveOperationException e) {
				mhLinkage = Linkage.keep(4, null,
						Linkage.failure(e));
			} catch (LinkageError e) {
				mhLinkage = Linkage.keep(4, null, e);
			}
		}
		return (MethodHandle) mhLinkage.get();
	}

	 private static MethodType toPathImplType() {
		Class<?>[] p = {  };
		return MethodType.methodType(Path.class, p);
	}
	 public OrientedBoundingBox() {
		 $$robo$init();
	 }
		/**
		 * Assigns only while __robo_data__ is null, so repeated calls keep the first result; both
		 * constructors call it before anything else.
		 */
		protected void $$robo$init( ) {
	        	if (__robo_data__==null) __robo_data__ = invokeInit(this);
	}
	public Object $$robo$getData() {
		return __robo_data__;
	}
	/**
	 * This site is bootstrapped by bootstrapInit with only the lookup, the name "initializing" and
	 * the type (OrientedBoundingBox)Object. Cell 5 holds the site and cell 6 holds the bootstrap
	 * handle.
	 */
	private static Object invokeInit( OrientedBoundingBox self) {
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
			 Class<?>[] p = { OrientedBoundingBox.class };
			 return  MethodType.methodType(Object.class, p);
			
		   }

	/**
	 * Caches each resolved call site or method handle by cell index, or the
	 * linkage error raised while resolving it.
	 */
	private static final class Linkage {
		/**
		 * One cell per resolved item, indices 0 to 6. Being static in this nested class, the cells
		 * are shared by every OrientedBoundingBox.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps whichever result is stored first, and a thread that lost the race
		 * reads back the stored one. All callers therefore share one CallSite or one cached error.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A cached failure is rethrown as the same error object on every call.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * The bootstrap result must be a CallSite whose target type equals arguments[2], the
		 * expected MethodType every caller passes. Otherwise a ClassCastException or
		 * WrongMethodTypeException is wrapped in BootstrapMethodError, while Errors pass through
		 * untouched.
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
		 * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException map to their matching errors, and
		 * anything else maps to IncompatibleClassChangeError. The result carries the message and
		 * the original cause, or the exception itself when it has no cause.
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
		 * Erasure makes the cast to T unchecked, so any Throwable escapes unwrapped with no
		 * checked-exception declaration. The RuntimeException return type only lets callers write
		 * throw Linkage.pass(e).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
