/*
 * Implements Parcelable.Creator<Bitmap>. Its constructor body, createFromParcel and newArray are
 * not run directly: each goes through a call site linked by InvokeDynamicSupport.bootstrap. Each
 * public entry calls an invoke helper. On first use that helper finds the matching private
 * $$robo$$ method as a handle, passes it to the bootstrap with the name, site type and 0, caches
 * the site in a Linkage cell, and calls its target with the receiver and arguments. Per-instance
 * data comes from a separate "initializing" site linked through bootstrapInit. Each of the nine
 * cells holds one site or handle, or the error raised while linking it.
 */
package android.graphics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Bitmap$1 implements Parcelable.Creator<Bitmap>, ShadowedObject {
	public transient Object __robo_data__;

	/**
	 * This runs only while __robo_data__ is null, so a second call keeps the data from the first.
	 */
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = initialize(this);
		}
	}

	@Override
	public Object $$robo$getData() {
		return __robo_data__;
	}

	/**
	 * Cell 0 holds the constructor site, whose target type is (Bitmap$1)void.
	 */
	private static void invokeConstructor(Bitmap$1 self) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				// The bootstrap gets five arguments: lookup, name, site type, the handle to the
				// real constructor body, and the int 0.
				linkage = Linkage.keep(0, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(0, null, error);
			}
		}
		// The invokeExact call below is a statement, so its call shape returns void, matching
		// constructorSiteType exactly.
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(self);
		} catch (Throwable throwable) {
			throw Linkage.rethrow(throwable);
		}
	}

	/**
	 * Cell 1 holds the five-parameter bootstrap shared by the constructor, createFromParcel and
	 * newArray sites. The init site uses the three-parameter bootstrapInit, cached in cell 8.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				MethodHandle mh = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
				linkage = Linkage.keep(1, mh, null);
			} catch (ReflectiveOperationException roe) {
				linkage = Linkage.keep(1, null, Linkage.toLinkageError(roe));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
	}

	private static MethodType constructorSiteType() {
		return MethodType.methodType(void.class, Bitmap$1.class);
	}

	private static MethodHandle constructorHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				// findSpecial with Bitmap$1 as caller can reach the private method. The handle
				// takes the receiver first, so its type is (Bitmap$1)void, the same as the
				// constructor site.
				MethodHandle mh = MethodHandles.lookup().findSpecial(Bitmap$1.class, "$$robo$$android_graphics_Bitmap_1$__constructor__", noArgsType(), Bitmap$1.class);
				linkage = Linkage.keep(2, mh, null);
			} catch (ReflectiveOperationException roe) {
				linkage = Linkage.keep(2, null, Linkage.toLinkageError(roe));
			} catch (LinkageError error) {
				linkage = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType noArgsType() {
		return MethodType.methodType(void.class);
	}

	@Override
	public Bitmap createFromParcel(Parcel in) {
		// This passes the receiver explicitly because the helper is static.
		return invokeCreateFromParcel(this, in);
	}

	private static Bitmap invokeCreateFromParcel(Bitmap$1 self, Parcel in) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				// Cell 3 caches the site. Cell 4 holds its handle, whose type becomes
				// (Bitmap$1,Parcel)Bitmap once the receiver is prepended, so it matches
				// createFromParcelSiteType.
				linkage = Linkage.keep(3, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(3, null, error);
			}
		}
		try {
			// The (Bitmap) cast sets the exact call shape to (Bitmap$1,Parcel)Bitmap. Any other
			// result type throws WrongMethodTypeException.
			return (Bitmap) ((CallSite) linkage.get()).getTarget().invokeExact(self, in);
		} catch (Throwable throwable) {
			// Exceptions from the target, such as the RuntimeException for a failed unparcel,
			// reach the caller unchanged.
			throw Linkage.rethrow(throwable);
		}
	}

	private static MethodType createFromParcelSiteType() {
		return MethodType.methodType(Bitmap.class, Bitmap$1.class, Parcel.class);
	}

	private static MethodHandle createFromParcelHandle() {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				// The handle is cached in cell 4, or the LinkageError if the lookup fails.
				MethodHandle mh = MethodHandles.lookup().findSpecial(Bitmap$1.class, "$$robo$$android_graphics_Bitmap_1$createFromParcel", createFromParcelType(), Bitmap$1.class);
				linkage = Linkage.keep(4, mh, null);
			} catch (ReflectiveOperationException roe) {
				linkage = Linkage.keep(4, null, Linkage.toLinkageError(roe));
			} catch (LinkageError error) {
				linkage = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType createFromParcelType() {
		return MethodType.methodType(Bitmap.class, Parcel.class);
	}

	@Override
	public Bitmap[] newArray(int size) {
		return invokeNewArray(this, size);
	}

	private static Bitmap[] invokeNewArray(Bitmap$1 self, int size) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				// Cell 5 caches the site and cell 6 its handle.
				linkage = Linkage.keep(5, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(5, null, error);
			}
		}
		try {
			// size goes in as a primitive int, so the shape is (Bitmap$1,int)Bitmap[]. Boxing it
			// would break the exact match.
			return (Bitmap[]) ((CallSite) linkage.get()).getTarget().invokeExact(self, size);
		} catch (Throwable throwable) {
			throw Linkage.rethrow(throwable);
		}
	}

	private static MethodType newArraySiteType() {
		return MethodType.methodType(Bitmap[].class, Bitmap$1.class, int.class);
	}

	private static MethodHandle newArrayHandle() {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				// The handle's type, (Bitmap$1,int)Bitmap[] with the receiver, is the same as
				// newArraySiteType.
				MethodHandle mh = MethodHandles.lookup().findSpecial(Bitmap$1.class, "$$robo$$android_graphics_Bitmap_1$newArray", newArrayType(), Bitmap$1.class);
				linkage = Linkage.keep(6, mh, null);
			} catch (ReflectiveOperationException roe) {
				linkage = Linkage.keep(6, null, Linkage.toLinkageError(roe));
			} catch (LinkageError error) {
				linkage = Linkage.keep(6, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType newArrayType() {
		return MethodType.methodType(Bitmap[].class, int.class);
	}

	private static Object initialize(Bitmap$1 self) {
		// Cells 7 and 8 keep the init site and its bootstrap apart from the method sites, which
		// use a different bootstrap signature.
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				// initSiteType requires the init site to return Object for a Bitmap$1 receiver.
				linkage = Linkage.keep(7, Linkage.linkCallSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(7, null, error);
			}
		}
		try {
			return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
		} catch (Throwable throwable) {
			throw Linkage.rethrow(throwable);
		}
	}

	private static MethodHandle initBootstrapHandle() {
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null) {
			try {
				MethodHandle mh = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
				linkage = Linkage.keep(8, mh, null);
			} catch (ReflectiveOperationException roe) {
				linkage = Linkage.keep(8, null, Linkage.toLinkageError(roe));
			} catch (LinkageError error) {
				linkage = Linkage.keep(8, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType initBootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType initSiteType() {
		return MethodType.methodType(Object.class, Bitmap$1.class);
	}

	/**
	 * The real constructor body is empty, so any work at construction comes from the linked
	 * constructor site's target.
	 */
	private void $$robo$$android_graphics_Bitmap_1$__constructor__() {
	}

	private void __constructor__() {
		$$robo$$android_graphics_Bitmap_1$__constructor__();
	}

  private final Bitmap $$robo$$android_graphics_Bitmap_1$createFromParcel(Parcel parcel){
  // If nativeCreateFromParcel yields null, this throws instead of returning, so callers never
  // receive a null Bitmap.
  Bitmap bm = Bitmap.nativeCreateFromParcel(parcel);  if (bm == null) {      throw new RuntimeException("Failed to unparcel Bitmap");  }  return bm;}
  /**
   * A size of 0 gives an empty array; a negative size throws NegativeArraySizeException.
   */
  private final Bitmap[] $$robo$$android_graphics_Bitmap_1$newArray(int size) { return new Bitmap[size]; }




    Bitmap$1() {
        // $$robo$init runs first, so __robo_data__ is already set when the constructor site is
        // invoked.
        $$robo$init(); invokeConstructor(this);
        
    }


	
  // Caches linked call sites and method handles per cell, or the error raised while linking them.
  private static final class Linkage {
		/**
		 * Nine slots: the constructor site and handle in 0 and 2, createFromParcel in 3 and 4,
		 * newArray in 5 and 6, the shared bootstrap in 1, and the init site and its bootstrap in 7
		 * and 8. An empty slot means not yet linked.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

		final Object value;
		final LinkageError error;
			
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
			
		static Linkage keep(int cell, Object value, LinkageError error) {
			// Racing threads may each link, but only the first stored entry survives, and all of
			// them return it.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
	
		Object get() {
			if (error != null) {
				// A cached error is thrown again on every use.
				throw error;
			}
			return value;
		}
	
		static Object linkCallSite(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				// This compares against args[2], the site type passed by the caller.
				if (!((CallSite)site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
	
		static Object linkConstant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() >= 2
						&& bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					Object value = bootstrap.invokeWithArguments(args);
					return MethodHandles.identity((Class<?>) args[2]).invoke(value);
				}
			 } catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
			throw new BootstrapMethodError();
		}
	
		static LinkageError toLinkageError(ReflectiveOperationException roe) {
			// A LinkageError cause is reused; other exceptions map to the matching error type,
			// with IncompatibleClassChangeError as the fallback.
			if (roe.getCause() instanceof LinkageError) {
				return (LinkageError)roe.getCause();
			}
			LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
			if (roe instanceof IllegalAccessException) le = new IllegalAccessError(roe.getMessage());
			if (roe instanceof NoSuchMethodException) le = new NoSuchMethodError(roe.getMessage());
			if (roe instanceof NoSuchFieldException) le = new NoSuchFieldError(roe.getMessage());
			le.initCause(roe.getCause() != null ? roe.getCause() : roe);
			return le;
		}
	
		private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
			throw (T)t;
		}
	}
}
